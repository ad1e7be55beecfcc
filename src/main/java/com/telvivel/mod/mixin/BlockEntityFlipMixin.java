/*
 * Wraps BlockEntityRenderDispatcher.render so a block entity whose position is registered in
 * ClientClimbFlips is drawn rotated about its block center. The rotation comes from FlippedModel,
 * built from the registered direction and the block state's horizontal facing. Unregistered
 * positions render unchanged.
 */
package com.telvivel.mod.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.mod.client.ClientClimbFlips;
import com.telvivel.mod.client.FlippedModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Renders a clinging block entity (chest, sign, banner, ...) on flipped axes, in step with
 * its block.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public class BlockEntityFlipMixin {

    // Wraps the whole render call. When no flips are registered, block entities pay one boolean check.
    @WrapMethod(method = "render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;)V")
    private void prime$flip(BlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffer,
                             Operation<Void> original) {
        if (!ClientClimbFlips.any()) {
            original.call(be, partialTick, pose, buffer);
            return;
        }
        // The lookup uses the packed long form of the block position. Null means this block entity
        // has no flip.
        Direction into = ClientClimbFlips.get(be.getBlockPos().asLong());
        if (into == null) {
            original.call(be, partialTick, pose, buffer);
            return;
        }
        BlockState state = be.getBlockState();
        Direction facing = FlippedModel.horizontalFacing(state);
        // The push/pop pair confines the rotation to this one render call. Without popPose, later
        // renders would inherit the transform.
        pose.pushPose();
        // Translating to the block center, rotating, then translating back makes the rotation
        // pivot on (0.5, 0.5, 0.5) instead of the block's corner.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(FlippedModel.rotationFor(into, facing));
        pose.translate(-0.5, -0.5, -0.5);
        original.call(be, partialTick, pose, buffer);
        pose.popPose();
    }
}
