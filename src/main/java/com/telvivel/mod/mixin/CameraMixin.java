/*
 * Lifts the first-person camera along SpiderClimbRenderHandler.gravityUp after Camera.setup. It
 * adds an offset to the position vanilla computed rather than replacing it.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.client.SpiderClimbRenderHandler;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow protected abstract void setPosition(Vec3 pos);
    @Shadow public abstract Vec3 getPosition();

    // While spider-climbing, shift the first-person camera along the climb's up vector. Skipped when the
    // camera is detached (third person).
    @Inject(method = "setup", at = @At("TAIL"))
    private void prime$spiderClimbLift(BlockGetter area, Entity entity, boolean detached, boolean thirdPersonReverse,
                                       float partialTicks, CallbackInfo ci) {
        if (detached) return;
        Vector3f up = SpiderClimbRenderHandler.gravityUp;
        // With a null up vector, the position is left as vanilla set it.
        if (up == null) return;
        final double LIFT = SpiderClimbRenderHandler.CAMERA_LIFT;
        // The offset is the up vector scaled by CAMERA_LIFT. Example: up (1, 0, 0) with lift 0.5
        // moves the camera 0.5 blocks along +x.
        setPosition(getPosition().add(up.x() * LIFT, up.y() * LIFT, up.z() * LIFT));
    }
}
