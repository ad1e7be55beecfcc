/*
 * Makes the client battle manager's user-pokemon lookup return null once that pokemon is dead, has
 * no health left, or is marked as recalling by MoveFxCues.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.camera.CameraMode;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.mod.movefx.MoveFxCues;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ClientBattleManager.class, remap = false)
public abstract class ClientBattleManagerRecallMixin {

    // A dead, fainted or currently recalling pokemon no longer counts as the user's pokemon.
    @Inject(method = "getUserPokemon(Lcom/pixelmonmod/pixelmon/client/camera/CameraMode;)Lcom/pixelmonmod/pixelmon/entities/pixelmon/PixelmonEntity;",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void prime$goneOnceRecalled(CameraMode mode, CallbackInfoReturnable<PixelmonEntity> cir) {
        PixelmonEntity pokemon = cir.getReturnValue();
        // A null result passes through unchanged, so only a pokemon that was actually found gets
        // checked.
        if (pokemon == null) return;
        // Health at or below zero counts even while the entity is still alive, so a fainting
        // pokemon drops out before it is removed.
        if (!pokemon.isAlive() || pokemon.getHealth() <= 0.0F || MoveFxCues.recalling(pokemon.getId())) {
            cir.setReturnValue(null);
        }
    }
}
