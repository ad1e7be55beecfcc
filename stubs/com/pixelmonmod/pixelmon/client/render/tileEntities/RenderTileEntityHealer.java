// Stand-in for Pixelmon's healer renderer: draws each placed ball turned by the healer's rotation
// (the stand-in keeps the angle each ball was drawn at).
package com.pixelmonmod.pixelmon.client.render.tileEntities;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.blocks.tileentity.HealerTileEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

public class RenderTileEntityHealer implements BlockEntityRenderer<HealerTileEntity> {
    /** The angle each ball was drawn at, in order. */
    public final List<Float> ballAngles = new ArrayList<>();

    @Override
    public void render(HealerTileEntity tile, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        for (int i = 0; i < tile.pokeballType.length; i++) {
            if (tile.pokeballType[i] != null) renderPokeball(pose, buffers, light, overlay, i, tile);
        }
    }

    public void renderPokeball(PoseStack matrix, MultiBufferSource buffer, int light, int overlay, int type, HealerTileEntity tile) {
        // Only records the angle here; Pixelmon's renderer draws the ball.
        ballAngles.add(tile.rotation);
    }
}
