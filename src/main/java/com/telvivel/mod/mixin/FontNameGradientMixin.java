/*
 * As the font's string output accepts each glyph, the glyph's style color and the current x
 * position go to NameGradients.colorAt. A non-negative result replaces the color for that glyph
 * only.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.combat.ui.NameGradients;

import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.minecraft.client.gui.Font$StringRenderOutput")
public abstract class FontNameGradientMixin {

    /**
     * Pen x position, read at the head of accept and so before this glyph moves it on.
     */
    @Shadow float x;

    @ModifyVariable(
            method = "accept(ILnet/minecraft/network/chat/Style;I)Z",
            at = @At("HEAD"),
            argsOnly = true,
            require = 0)
    private Style prime$nameGradient(Style style) {
        TextColor color = style.getColor();
        // Uncolored text is left as it is.
        if (color == null) return style;
        int stamped = NameGradients.colorAt(color.getValue(), x);
        // A negative result means keep the style unchanged.
        if (stamped < 0) return style;
        return style.withColor(TextColor.fromRgb(stamped));
    }
}
