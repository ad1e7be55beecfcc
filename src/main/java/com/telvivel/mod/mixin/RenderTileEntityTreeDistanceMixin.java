package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.blocks.tileentity.TreeTileEntity;
import com.pixelmonmod.pixelmon.client.render.tileEntities.RenderTileEntityTree;
import com.telvivel.mod.client.UltraOptimizer;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Takes the view distance of Pixelmon's tree block models from the optimizer setting.
 */
@Mixin(value = RenderTileEntityTree.class, remap = false)
public abstract class RenderTileEntityTreeDistanceMixin implements BlockEntityRenderer<TreeTileEntity> {

    /**
     * Replaces the renderer's view distance with the optimizer value, read on every call so
     * setting changes apply without reload.
     */
    @Override
    public int getViewDistance() {
        return UltraOptimizer.pixelmonBlockModelBlocks();
    }
}
