package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.telvivel.mod.city.CityInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Let {@link CityInventory} handle forgetting a move when the delete-move warning
 * screen is confirmed. If {@link CityInventory#forgetMove} handles it, Pixelmon's
 * own confirm action is cancelled; otherwise it runs untouched.
 */
@Mixin(targets = "com.pixelmonmod.pixelmon.client.gui.pokechecker.PokeCheckerWarningDeleteMoveScreen",
        remap = false)
public abstract class PokeCheckerForgetMoveCityMixin {

    /**
     * Shadowed fields must match the target's names and types exactly, or the mixin fails to
     * apply.
     */
    @Shadow
    private Pokemon pokemon;

    @Shadow
    private int moveToDelete;

    @Inject(method = "confirmAction", at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$guardianForgetsMove(CallbackInfo ci) {
        // forgetMove returns true when it took over; then the stock confirm must not also delete
        // the move.
        if (CityInventory.forgetMove(pokemon, moveToDelete)) {
            ci.cancel();
        }
    }
}
