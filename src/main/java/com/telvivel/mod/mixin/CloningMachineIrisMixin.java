package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.render.tileEntities.RenderTileEntityCloningMachine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * When the cloning-machine renderer builds its own GuiGraphics, hand it a vanilla
 * buffer source unless the one passed in already is one (e.g. a shader pack's wrapped buffer).
 */
@Mixin(value = RenderTileEntityCloningMachine.class, remap = false)
public abstract class CloningMachineIrisMixin {

    /**
     * Replaces the buffer argument right before GuiGraphics is constructed, so everything built
     * from that point on draws into the chosen buffer.
     */
    @ModifyVariable(
            method = "render(Lcom/pixelmonmod/pixelmon/blocks/tileentity/CloningMachineTileEntity;Lnet/minecraft/world/level/block/state/BlockState;DDDFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "NEW", target = "net/minecraft/client/gui/GuiGraphics"),
            argsOnly = true,
            require = 0
    )
    private MultiBufferSource prime$vanillaBuffer(MultiBufferSource original) {
        // A BufferSource passes through unchanged; any other MultiBufferSource is swapped for the
        // shared vanilla one.
        return original instanceof MultiBufferSource.BufferSource
                ? original
                : Minecraft.getInstance().renderBuffers().bufferSource();
    }
}
