package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.station.StationBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * The speaker stack: two woofer cones that push out and swell on the beat of what the DJ plays.
 */
final class SpeakerPainter {
    /** How far a cone travels at a full hit, and how much it swells. */
    private static final float THROW = 0.7f, SWELL = 0.07f;

    private SpeakerPainter() {}

    static void draw(StationBlockEntity se, PoseStack pose, MultiBufferSource buffers, int light) {
        // The woofers anchor holds x,y for each of two cones at indices 0 to 3, and the cone
        // radius at 4.
        double[] w = se.kind().anchor("woofers");
        float r0 = (float) w[4];
        // With nothing heard, the pulse is OFF and the cones stand still.
        DjClient.Pulse hit = DjClient.heard() != null ? DjClient.pulse(0f) : DjClient.Pulse.OFF;
        // The hit scaled by energy: a full hit at zero energy gives 0.6, at full energy 1.0.
        float beat = hit.on() ? hit.hit() * (0.6f + 0.4f * hit.energy()) : 0f;

        VertexConsumer cutout = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite cone = Draw.sprite("woofer");
        for (int i = 0; i < 2; i++) {
            float x = (float) w[i * 2], y = (float) w[i * 2 + 1];
            // the second cone moves a little less than the first
            float s = i == 0 ? beat : beat * 0.8f;
            // At a full beat the radius grows by 7%.
            float r = r0 * (1f + SWELL * s);
            pose.pushPose();
            // The origin is offset by the radius, and the cone comes forward by up to THROW as the
            // beat rises.
            Draw.wall(pose, x + r, y + r, 1.95f - THROW * s);
            face(pose, cutout, 2 * r, cone, light);
            pose.popPose();
        }
    }

    /** A square quad of the given side, bearing the whole sprite. */
    private static void face(PoseStack pose, VertexConsumer out, float side, TextureAtlasSprite sprite, int light) {
        var pose0 = pose.last();
        float u0 = sprite.getU0(), v0 = sprite.getV0(), u1 = sprite.getU1(), v1 = sprite.getV1();
        // Vertices go counter-clockwise facing +z so the cutout quad shows the whole sprite.
        out.addVertex(pose0, 0, 0, 0).setColor(0xFFFFFFFF).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose0, 0, 0, 1);
        out.addVertex(pose0, 0, side, 0).setColor(0xFFFFFFFF).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose0, 0, 0, 1);
        out.addVertex(pose0, side, side, 0).setColor(0xFFFFFFFF).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose0, 0, 0, 1);
        out.addVertex(pose0, side, 0, 0).setColor(0xFFFFFFFF).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose0, 0, 0, 1);
    }

}
