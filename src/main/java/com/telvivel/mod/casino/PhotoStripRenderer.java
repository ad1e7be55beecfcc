/*
 * Draws the photo strip item as a thin two-sided card in the item's unit box: a front quad at z
 * 0.505 showing the strip's picture, or a plain card colour while none is loaded, and a back quad
 * at z 0.495 in darker stock.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.photo.PhotoStripItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws a photo strip item as a thin card: the picture on the front, plain stock behind. */
final class PhotoStripRenderer extends BlockEntityWithoutLevelRenderer {

    private static final int CARD = 0xFFF4EEDC;  // shown while the picture is not loaded
    private static final int BACK = 0xFFE6DCC4;

    PhotoStripRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        String id = PhotoStripItem.photo(stack);
        // An item with no photo id never asks the server and just shows the blank card.
        ResourceLocation picture = id.isEmpty() ? null : PhotoStrips.texture(id);

        // The strip is tall; the model face is a square. Keep the card's proportions (284 by 1114).
        float wide = 0.25493717f;
        float x0 = 0.5f - wide / 2;
        float x1 = 0.5f + wide / 2;

        PoseStack.Pose at = pose.last();
        // Without a picture the white texture is tinted with CARD; with one, the tint is opaque
        // white so the photo shows unchanged.
        VertexConsumer front = buffers.getBuffer(RenderType.entityCutoutNoCull(picture != null ? picture : Draw.WHITE));
        int color = picture != null ? 0xFFFFFFFF : CARD;
        front.addVertex(at, x0, 1.0f, 0.505f).setColor(color).setUv(0, 0).setOverlay(overlay).setLight(light).setNormal(at, 0, 0, 1);
        front.addVertex(at, x0, 0.0f, 0.505f).setColor(color).setUv(0, 1).setOverlay(overlay).setLight(light).setNormal(at, 0, 0, 1);
        front.addVertex(at, x1, 0.0f, 0.505f).setColor(color).setUv(1, 1).setOverlay(overlay).setLight(light).setNormal(at, 0, 0, 1);
        front.addVertex(at, x1, 1.0f, 0.505f).setColor(color).setUv(1, 0).setOverlay(overlay).setLight(light).setNormal(at, 0, 0, 1);

        // The back face, slightly behind the front and facing the other way.
        VertexConsumer rear = buffers.getBuffer(RenderType.entityCutoutNoCull(Draw.WHITE));
        // Vertices run in reverse order from the front's with the normal flipped, so this face
        // points backward; the 0.01 gap in z keeps the two faces from fighting for the same depth.
        rear.addVertex(at, x1, 1.0f, 0.495f).setColor(BACK).setUv(1, 0).setOverlay(overlay).setLight(light).setNormal(at, 0, 0, -1);
        rear.addVertex(at, x1, 0.0f, 0.495f).setColor(BACK).setUv(1, 1).setOverlay(overlay).setLight(light).setNormal(at, 0, 0, -1);
        rear.addVertex(at, x0, 0.0f, 0.495f).setColor(BACK).setUv(0, 1).setOverlay(overlay).setLight(light).setNormal(at, 0, 0, -1);
        rear.addVertex(at, x0, 1.0f, 0.495f).setColor(BACK).setUv(0, 0).setOverlay(overlay).setLight(light).setNormal(at, 0, 0, -1);
    }
}
