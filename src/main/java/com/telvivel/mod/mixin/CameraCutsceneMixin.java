/*
 * Runs after Camera.setup and, when one of five camera owners is active, overwrites the rotation
 * and position vanilla just computed. The owners are checked in a fixed order: WickTheater,
 * AscensionCutscene, DuelCutscene, PastureDrawScreen, AtlasCamera. The earliest active one wins
 * and the rest are not consulted. It applies whether or not the camera is detached, and whatever
 * entity it follows.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.city.atlas.AtlasCamera;
import com.telvivel.mod.combat.ui.PastureDrawScreen;
import com.telvivel.mod.cutscene.AscensionCutscene;
import com.telvivel.mod.cutscene.DuelCutscene;
import com.telvivel.mod.cutscene.theater.WickTheater;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the end of camera setup, sets the camera's rotation and position from the first active cutscene or
 * camera-controlling screen.
 */
@Mixin(Camera.class)
public abstract class CameraCutsceneMixin {

    @Shadow protected abstract void setPosition(Vec3 pos);
    @Shadow protected abstract void setRotation(float yRot, float xRot);
    @Shadow(remap = false) protected abstract void setRotation(float yRot, float xRot, float roll);

    @Inject(method = "setup", at = @At("TAIL"))
    private void prime$cutsceneCamera(BlockGetter area, Entity entity, boolean detached, boolean thirdPersonReverse,
                                      float partialTicks, CallbackInfo ci) {
        if (WickTheater.controlsCamera()) {
            // WickTheater fills these out-arrays: angles with yaw, pitch and roll, and pos with x,
            // y and z.
            float[] angles = new float[3];
            double[] pos = new double[3];
            // If placeCamera returns false, the camera keeps vanilla's values even though the
            // theater claimed control, and the later owners are not tried.
            if (WickTheater.placeCamera(angles, pos)) {
                // This uses the three-argument setRotation, shadowed with remap = false, which
                // also carries roll.
                setRotation(angles[0], angles[1], angles[2]);
                setPosition(new Vec3(pos[0], pos[1], pos[2]));
            }
        } else if (AscensionCutscene.controlsCamera()) {
            setRotation(AscensionCutscene.cameraYaw(partialTicks), AscensionCutscene.cameraPitch(partialTicks));
            setPosition(AscensionCutscene.cameraPosition(partialTicks));
        } else if (DuelCutscene.controlsCamera()) {
            setRotation(DuelCutscene.cameraYaw(partialTicks), DuelCutscene.cameraPitch(partialTicks));
            setPosition(DuelCutscene.cameraPosition(partialTicks));
        } else if (PastureDrawScreen.controlsCamera()) {
            // PastureDrawScreen's angles take no partial tick; only its position is given
            // partialTicks.
            setRotation(PastureDrawScreen.cameraYaw(), PastureDrawScreen.cameraPitch());
            setPosition(PastureDrawScreen.cameraPosition(partialTicks));
        } else if (AtlasCamera.controlsCamera()) {
            setRotation(AtlasCamera.cameraYaw(partialTicks), AtlasCamera.cameraPitch(partialTicks));
            setPosition(AtlasCamera.cameraPosition(partialTicks));
        }
    }
}
