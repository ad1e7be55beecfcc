// Stand-in for Pixelmon's cloning machine renderer: draws the machine's screen through its own
// GuiGraphics over the buffer it is given (the stand-in keeps that buffer).
package com.pixelmonmod.pixelmon.client.render.tileEntities;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.blocks.tileentity.CloningMachineTileEntity;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class RenderTileEntityCloningMachine {
    /** The buffer the screen was last drawn into. */
    public MultiBufferSource screenBuffer;
    public GuiGraphics screen;

    public void render(CloningMachineTileEntity machine, BlockState state, double x, double y, double z, float partialTicks,
                       PoseStack matrix, MultiBufferSource buffer, int light, int overlay) {
        screen = new GuiGraphics();
        screenBuffer = buffer;
    }
}
