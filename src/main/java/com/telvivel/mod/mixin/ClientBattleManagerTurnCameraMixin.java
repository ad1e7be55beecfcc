package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.ClientProxy;
import com.pixelmonmod.pixelmon.client.camera.CameraEntity;
import com.pixelmonmod.pixelmon.client.camera.CameraMode;
import com.pixelmonmod.pixelmon.client.camera.target.CameraTarget;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the battle camera on the player's own pokemon when a move pick starts,
 * instead of switching back to the player, and resets the pick wait in that case.
 */
@Mixin(value = ClientBattleManager.class, remap = false)
public abstract class ClientBattleManagerTurnCameraMixin {

    @Shadow int ticksSincePicked;
    @Shadow public boolean isSpectating;
    @Shadow public boolean freeToMoveDuringBattle;

    @Shadow public abstract PixelmonEntity getUserPokemon();

    /**
     * Only the camera switch inside startPicking is replaced; any other call to setCameraToPlayer
     * keeps running as before.
     */
    @Redirect(
            method = "startPicking",
            at = @At(value = "INVOKE", target = "Lcom/pixelmonmod/pixelmon/client/gui/battles/ClientBattleManager;setCameraToPlayer()V"),
            require = 0
    )
    private void prime$stayOnPokemon(ClientBattleManager self) {
        // Falls back to the original call whenever the camera is not already tracking the user's
        // pokemon, so spectating and free movement are unchanged.
        if (!prime$onOwnPokemon()) self.setCameraToPlayer();
    }

    @Inject(method = "startPicking", at = @At("TAIL"), require = 0)
    private void prime$noWait(CallbackInfo ci) {
        // Already on the own pokemon: no need to wait out the pick timer.
        if (prime$onOwnPokemon()) ticksSincePicked = 0;
    }

    @Unique
    private boolean prime$onOwnPokemon() {
        // Spectators and free-moving players never count as on their own pokemon, so both the
        // redirect and the wait reset are skipped for them.
        if (isSpectating || freeToMoveDuringBattle) return false;
        CameraEntity camera = ClientProxy.camera;
        if (camera == null || camera.isRemoved() || camera.mode != CameraMode.Battle) return false;
        CameraTarget target = camera.getCameraTarget();
        PixelmonEntity mine = getUserPokemon();
        // Compared by identity: the target must hold the same entity instance that getUserPokemon
        // returns, which is null once that pokemon is recalled or fainted.
        return target != null && mine != null && target.getTargetData() == mine;
    }
}
