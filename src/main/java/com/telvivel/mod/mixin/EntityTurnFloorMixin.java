/*
 * While PlayerFloor reports the local player as down, the player's turn call is handed to
 * PlayerFloor.turn with the yaw and pitch deltas, and the vanilla rotation is cancelled.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.combat.boss.PlayerFloor;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityTurnFloorMixin {

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void prime$floorTurn(double yRot, double xRot, CallbackInfo ci) {
        Object self = this;
        // Any other entity, or the player when not down, turns normally.
        if (self instanceof LocalPlayer player && PlayerFloor.isLocalDown()) {
            PlayerFloor.turn(player, yRot, xRot);
            ci.cancel();
        }
    }
}
