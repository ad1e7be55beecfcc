/*
 * For the local player in first person, while SpiderClimbRenderHandler has both a gravity frame
 * and an up vector set, the block pick is replaced so targeting follows the rotated view. The ray
 * starts at the eye, lifted by CAMERA_LIFT along the up vector. It then runs range blocks along
 * the look vector, turned by the frame's quaternion.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.client.SpiderClimbRenderHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public class EntityPickMixin {

    @Inject(method = "pick(DFZ)Lnet/minecraft/world/phys/HitResult;",
            at = @At("HEAD"), cancellable = true)
    private void prime$climbPick(double range, float partialTick, boolean clipGlass,
                                 CallbackInfoReturnable<HitResult> cir) {
        Entity self = (Entity) (Object) this;
        Minecraft mc = Minecraft.getInstance();
        // Other entities, including other players, keep the vanilla pick.
        if (self != mc.player) return;
        Quaternionf qTarget = SpiderClimbRenderHandler.gravityFrame;
        Vector3f vUp = SpiderClimbRenderHandler.gravityUp;
        // If either value is null, the vanilla pick runs.
        if (qTarget == null || vUp == null) return;
        if (!mc.options.getCameraType().isFirstPerson()) return;

        // Ray from the eye lifted along the gravity up vector, in the look direction
        // rotated into the gravity frame.
        double lift = SpiderClimbRenderHandler.CAMERA_LIFT;
        Vec3 origin = self.getEyePosition(partialTick)
                .add(vUp.x() * lift, vUp.y() * lift, vUp.z() * lift);
        Vec3 look = self.getViewVector(partialTick);
        Vector3f d = new Vector3f((float) look.x, (float) look.y, (float) look.z);
        // Rotates d in place; a rotation keeps the length of the look vector.
        qTarget.transform(d);
        Vec3 worldDir = new Vec3(d.x(), d.y(), d.z());
        // The look vector has unit length, so a range of 5 gives an end point 5 blocks from the
        // lifted eye.
        Vec3 end = origin.add(worldDir.x * range, worldDir.y * range, worldDir.z * range);

        // Only block outlines stop the ray, and fluids count only when clipGlass is true.
        HitResult hit = self.level().clip(new ClipContext(
                origin, end,
                ClipContext.Block.OUTLINE,
                clipGlass ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE,
                self));
        // Setting the return value cancels the vanilla pick, so this hit is the result.
        cir.setReturnValue(hit);
    }
}
