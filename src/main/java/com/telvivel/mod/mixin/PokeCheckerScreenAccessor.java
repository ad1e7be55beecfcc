/*
 * Mixin generates this getter at load time, so casting a PokeCheckerScreen to this interface
 * returns the screen's pokemon field without reflection.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.client.gui.pokechecker.PokeCheckerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads {@code PokeCheckerScreen.pokemon}; used by {@link PokeCheckerMovesCityMixin}.
 */
@Mixin(value = PokeCheckerScreen.class, remap = false)
public interface PokeCheckerScreenAccessor {

    @Accessor("pokemon")
    Pokemon telvivel$pokemon();
}
