// Stand-in for Pixelmon's tree renderer: draws a tree block's model within the block entity view
// distance.
package com.pixelmonmod.pixelmon.client.render.tileEntities;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.blocks.tileentity.TreeTileEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

public class RenderTileEntityTree implements BlockEntityRenderer<TreeTileEntity> {
    public int drawn;

    @Override
    public void render(TreeTileEntity tile, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Counts the call instead of drawing the tree model, as Pixelmon's renderer does.
        drawn++;
    }
}
