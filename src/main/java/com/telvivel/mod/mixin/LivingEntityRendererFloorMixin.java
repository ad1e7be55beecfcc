package com.telvivel.mod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.telvivel.mod.combat.boss.PlayerFloor;
import com.telvivel.mod.emote.EmoteRoot;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lays a floored player on the ground, or tumbles a flung one. Injected after
 * {@code setupRotations} so the lie is layered on top of the body's normal
 * facing-yaw turn rather than replacing it. Players without a floor pose get
 * their emote applied instead.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererFloorMixin {

    /**
     * Runs at TAIL so the lie or tumble is added after the stock facing rotation.
     */
    @Inject(method = "setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V",
            at = @At("TAIL"))
    private void prime$lieDown(LivingEntity entity, PoseStack poseStack, float bob, float bodyYaw,
                               float partialTick, float scale, CallbackInfo ci) {
        if (!(entity instanceof AbstractClientPlayer)) {
            return;
        }
        PlayerFloor.Pose pose = PlayerFloor.poseOf(entity);
        if (pose == null) {
            // not on the floor: let an active emote pose the body
            EmoteRoot.apply(entity, poseStack, partialTick);
            return;
        }
        if (pose.flung()) {
            // flung: tumble the body around its middle toward its landing side
            float spin = PlayerFloor.tumble(pose, partialTick);
            // Shift up 0.9, rotate, shift back: the tumble pivots around the body's middle instead
            // of its feet.
            poseStack.translate(0.0F, 0.9F, 0.0F);
            switch (pose.landing()) {
                case BACK -> poseStack.mulPose(Axis.XP.rotationDegrees(spin));
                case FACE -> poseStack.mulPose(Axis.XP.rotationDegrees(-spin));
                case LEFT -> poseStack.mulPose(Axis.ZP.rotationDegrees(spin));
                case RIGHT -> poseStack.mulPose(Axis.ZP.rotationDegrees(-spin));
                default -> {
                }
            }
            poseStack.translate(0.0F, -0.9F, 0.0F);
            return;
        }
        float lie = PlayerFloor.lie(pose, partialTick);
        // A lie of zero or less means not yet fallen, so the pose is left upright.
        if (lie <= 0.0F) {
            return;
        }

        // lift up so a fallen body settles on the ground instead of through it
        poseStack.translate(0.0F, 0.28F * lie, 0.0F);

        // Lie scales the fall: 0.5 gives 45 degrees and a 0.14 lift, 1.0 gives flat at 90 degrees
        // and a 0.28 lift.
        float angle = 90.0F * lie;
        switch (pose.landing()) {
            case BACK -> poseStack.mulPose(Axis.XP.rotationDegrees(angle));
            case FACE -> poseStack.mulPose(Axis.XP.rotationDegrees(-angle));
            case LEFT -> poseStack.mulPose(Axis.ZP.rotationDegrees(angle));
            case RIGHT -> poseStack.mulPose(Axis.ZP.rotationDegrees(-angle));
            default -> {
            }
        }
    }
}
