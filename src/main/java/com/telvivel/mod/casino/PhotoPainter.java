package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.game.Photo;
import com.primeapi.mod.casino.net.PhotoNet;
import com.primeapi.mod.casino.station.StationBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/** The face of the photo booth — PHOTO over a lens ring that blinks before each shot. */
final class PhotoPainter {

    private PhotoPainter() {
    }

    static void draw(StationBlockEntity station, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (station.getLevel() == null) {
            return;
        }

        // The label above the lens.
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        // The font is scaled by −0.2, so shifting by a tenth of the text width centres the label
        // on x = 16 in the mirrored space.
        pose.translate(16 + font.width("PHOTO") * 0.1f, 46.5f, -0.05f);
        pose.scale(-0.2f, -0.2f, -0.2f);
        font.drawInBatch("PHOTO", 0, 0, -45096, false, pose.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();

        PhotoNet.State state = Views.photo(station.getBlockPos());
        // −1 when the booth has no started shoot, which keeps the lens loop below from running.
        long t = (state == null || state.startedAt() < 0) ? -1 : station.getLevel().getGameTime() - state.startedAt();

        // The lens: idle colour, blinking red while a shot counts down, then white just after it fires.
        int lens = 0xFF29E3FF;
        for (int shot = 0; shot < 4 && t >= 0; shot++) {
            long until = Photo.shotAt(shot) - t;
            // Blinks only during the last 40 ticks before each shot. A later shot in the loop
            // overrides an earlier one.
            if (until >= 0 && until < 40) {
                // Switches every five ticks.
                lens = (until / 5) % 2 == 0 ? 0xFFFF2E40 : 0xFF401018;
            }
            // White for the three ticks just after a shot fires.
            if (until < 0 && until > -4) {
                lens = 0xFFFFFFFF;
            }
        }

        Matrix4f m = pose.last().pose();
        var glow = buffers.getBuffer(Draw.lit(Draw.WHITE));
        // A lit outer band around a dark disc. The two sit at slightly different depths so they do
        // not fight.
        ring(glow, m, 16, 30, 29.9f, 3.0f, 2.2f, lens);
        ring(glow, m, 16, 30, 29.85f, 2.2f, 0.0f, 0xFF101018);
    }

    /** A flat ring from {@code inner} to {@code outer}, faced out of the front of the machine. */
    private static void ring(VertexConsumer to, Matrix4f m, float x, float y, float z, float outer, float inner, int argb) {
        // Twenty segments per ring, each drawn as a quad between the outer and inner radius.
        int pieces = 20;
        for (int i = 0; i < pieces; i++) {
            double a0 = Math.PI * 2 * i / pieces;
            double a1 = Math.PI * 2 * (i + 1) / pieces;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            to.addVertex(m, x + c0 * outer, y + s0 * outer, z).setColor(argb).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
            to.addVertex(m, x + c0 * inner, y + s0 * inner, z).setColor(argb).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
            to.addVertex(m, x + c1 * inner, y + s1 * inner, z).setColor(argb).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
            to.addVertex(m, x + c1 * outer, y + s1 * outer, z).setColor(argb).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
        }
    }
}
