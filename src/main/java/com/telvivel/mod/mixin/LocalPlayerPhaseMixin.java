/*
 * While ghost phasing is on, noPhysics is set at the head of each local-player aiStep, before that
 * step's movement, so the player passes through blocks. This hook only sets the flag and never
 * clears it.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.TelviVelEvents;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public class LocalPlayerPhaseMixin {

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void prime$forcePhaseNoclip(CallbackInfo ci) {
        if (TelviVelEvents.isGhostPhasing()) {
            ((LocalPlayer)(Object)this).noPhysics = true;
        }
    }
}
