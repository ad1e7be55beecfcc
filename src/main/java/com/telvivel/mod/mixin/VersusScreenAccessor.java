/*
 * Mixin-generated getters that read VersusScreen's leftX and topY fields from any VersusScreen
 * cast to this interface.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.gui.battles.VersusScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = VersusScreen.class, remap = false)
public interface VersusScreenAccessor {
    @Accessor("leftX")
    int telvivel$leftX();

    @Accessor("topY")
    int telvivel$topY();
}
