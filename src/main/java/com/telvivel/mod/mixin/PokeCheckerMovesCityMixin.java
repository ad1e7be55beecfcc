package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.gui.pokechecker.PokeCheckerMovesScreen;
import com.telvivel.mod.city.CityInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Let {@link CityInventory} handle a move swap on the Summary's Moves screen.
 *
 * <p>If {@link CityInventory#swapMoves} handles the swap, the selection is cleared
 * and Pixelmon's own {@code switchMoves} is cancelled; otherwise it runs untouched.
 * The screen's Pokémon is read through {@link PokeCheckerScreenAccessor}.
 */
@Mixin(value = PokeCheckerMovesScreen.class, remap = false)
public abstract class PokeCheckerMovesCityMixin {

    @Shadow
    private int selectedNumber;

    @Inject(method = "switchMoves", at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$guardianSwapsMoves(int number, CallbackInfo ci) {
        // selectedNumber is the first picked slot and number the second; a false result leaves the
        // original switchMoves to do the swap.
        if (!CityInventory.swapMoves(((PokeCheckerScreenAccessor) (Object) this).telvivel$pokemon(), selectedNumber, number)) {
            return;
        }
        // Clearing to -1 mirrors ending the selection, so the next click starts a new pick instead
        // of swapping again.
        selectedNumber = -1;
        ci.cancel();
    }
}
