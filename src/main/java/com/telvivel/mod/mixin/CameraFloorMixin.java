/*
 * After Camera.setup, replaces the rotation and position with PlayerFloor's values. This only
 * happens when PlayerFloor controls the camera, the view is first person, and the camera follows
 * the local player.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.combat.boss.PlayerFloor;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When {@link PlayerFloor} controls the camera, overrides vanilla's yaw/pitch and world position
 * for the local player in first person at the tail of {@link Camera#setup}.
 */
@Mixin(Camera.class)
public abstract class CameraFloorMixin {

    @Shadow protected abstract void setPosition(Vec3 pos);
    @Shadow protected abstract void setRotation(float yRot, float xRot);

    @Inject(method = "setup", at = @At("TAIL"))
    private void prime$floorCamera(BlockGetter area, Entity entity, boolean detached, boolean thirdPersonReverse,
                                   float partialTicks, CallbackInfo ci) {
        // A detached (third-person) camera keeps vanilla placement.
        if (detached || !PlayerFloor.controlsCamera()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, or with a camera attached to any other entity, the vanilla values
        // stand.
        if (player == null || entity != player) return;
        // The player and partialTicks are passed to each PlayerFloor getter, so the values are
        // computed for this frame's partial tick.
        setRotation(PlayerFloor.cameraYaw(player, partialTicks), PlayerFloor.cameraPitch(player, partialTicks));
        setPosition(PlayerFloor.cameraPosition(player, partialTicks));
    }
}
