package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.net.BoothState;
import com.primeapi.mod.casino.station.StationBlockEntity;
import com.telvivel.mod.combat.fx.FxRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * The booth pieces drawn on a station: a stack of glowing cylinders with a
 * burst of sparks while a drink is served, and a paper tent card with a
 * "RESERVED" label and the clan name when a clan holds the booth.
 */
final class BoothPainter {

    /** Anchor and size of the main cylinder. */
    private static final float BX = 6.0F;
    private static final float BZ = 6.5F;
    private static final float TOP = 11.0F;
    private static final float R = 1.1F;
    private static final float TALL = 5.2F;
    private static final int SPARKLE = 300;
    private static final int SPARKS = 28;
    private static final int ROUND = 12;

    /** Draws the served drink and the reservation card, if the booth has either. */
    static void draw(StationBlockEntity station, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Stations drawn before a level is attached have no game clock to age the drink against,
        // so nothing is painted.
        if (station.getLevel() == null) {
            return;
        }
        // A null view means no booth data has arrived for this position; the card and drink both
        // depend on it.
        BoothState state = Views.booth(station.getBlockPos());
        if (state == null) {
            return;
        }
        Matrix4f m = pose.last().pose();
        // Age in ticks since the serve, with partialTick smoothing between ticks; servedAt is in
        // the same game-time units.
        double age = station.getLevel().getGameTime() + partialTick - state.servedAt();
        // A negative drink means none is served; the drink shows from 40 ticks after serving until
        // 2440, a 2400-tick window.
        if (state.drink() >= 0 && age >= 40.0 && age < 2440.0) {
            VertexConsumer glow = buffers.getBuffer(Draw.lit(Draw.WHITE));
            // Body, neck, cap band and label band; the cap sits 1.2 above the body top so it
            // overlaps the neck's upper part.
            cylinder(glow, m, BX, TOP, BZ, R, TALL, 0xFF141A16, light);
            cylinder(glow, m, BX, TOP + TALL, BZ, R * 0.45F, 2.2F, 0xFF141A16, light);
            cylinder(glow, m, BX, TOP + TALL + 1.2F, BZ, R * 0.50F, 1.1F, 0xFFF2D27A, light);
            cylinder(glow, m, BX, TOP + 1.6F, BZ, R * 1.02F, 1.8F, 0xFFF2D27A, light);
            /* sparks only for the first stretch after the drink lights up */
            double lit = age - 40.0;
            // Sparks run for the first SPARKLE ticks of the lit window and are timed in seconds at
            // 20 ticks each, so 300 ticks is 15 seconds.
            if (lit < SPARKLE) {
                sparks(buffers.getBuffer(FxRenderTypes.FX_ADDITIVE), m, BX, 18.6F,
                        BZ, lit / 20.0);
            }
        }
        if (!state.clan().isEmpty()) {
            card(pose, buffers, state, light);
        }
    }

    /** Golden sparks thrown out and falling back, each on its own repeating cycle. */
    private static void sparks(VertexConsumer to, Matrix4f m, float x, float y, float z,
            double seconds) {
        for (int i = 0; i < SPARKS; i++) {
            // Five cycle lengths from 0.55 to 0.79 seconds, so neighbouring sparks do not pulse
            // together.
            double cycle = 0.55 + (i % 5) * 0.06;
            // Phase offsets of 0.137 seconds per spark stagger the starts; t runs 0 to 1 across
            // each cycle.
            double t = ((seconds + i * 0.137) % cycle) / cycle;
            // A step of about 2.4 radians per spark spreads directions around the circle without
            // lining up.
            double a = i * 2.39996;
            double up = 0.6 + (i % 3) * 0.25;
            double vx = Math.cos(a) * 3.0;
            double vz = Math.sin(a) * 3.0;
            double vy = 5.0 * up;
            float px = (float) (x + vx * t * 1.2);
            // Height rises with vy and falls with 7 t squared; at up 0.6, vy is 3.0, so the spark
            // peaks near t 0.21 and is below its start by t 0.43.
            float py = (float) (y + vy * t - 7.0 * t * t);
            float pz = (float) (z + vz * t * 1.2);
            float qx = (float) (px - vx * 0.08);
            // The tail trails the head along the current velocity, whose vertical part is vy minus
            // 14 t, the derivative of the height curve.
            float qy = (float) (py - (vy - 14.0 * t) * 0.08);
            float qz = (float) (pz - vz * 0.08);
            // Sparks fade linearly over each cycle, from full at launch to clear at its end.
            float alpha = (float) (1.0 - t);
            streak(to, m, qx, qy, qz, px, py, pz, alpha);
        }
    }

    /** One spark as two crossed thin strips, fainter at the tail. */
    private static void streak(VertexConsumer to, Matrix4f m, float x0, float y0, float z0,
            float x1, float y1, float z1, float alpha) {
        float w = 0.09F;
        float r = 1.0F;
        float g = 0.86F;
        float b = 0.45F;
        // One strip lies along X and one along Z so the streak stays visible from any side; the
        // tail uses 60 percent of the head's alpha.
        to.addVertex(m, x0 - w, y0, z0).setColor(r, g, b, alpha * 0.6F);
        to.addVertex(m, x0 + w, y0, z0).setColor(r, g, b, alpha * 0.6F);
        to.addVertex(m, x1 + w, y1, z1).setColor(r, g, b, alpha);
        to.addVertex(m, x1 - w, y1, z1).setColor(r, g, b, alpha);
        to.addVertex(m, x0, y0, z0 - w).setColor(r, g, b, alpha * 0.6F);
        to.addVertex(m, x0, y0, z0 + w).setColor(r, g, b, alpha * 0.6F);
        to.addVertex(m, x1, y1, z1 + w).setColor(r, g, b, alpha);
        to.addVertex(m, x1, y1, z1 - w).setColor(r, g, b, alpha);
    }

    /** The reservation card: "RESERVED" over the clan name in clan color, on both walls. */
    private static void card(PoseStack pose, MultiBufferSource buffers, BoothState state,
            int light) {
        Font font = Minecraft.getInstance().font;
        VertexConsumer glow = buffers.getBuffer(Draw.lit(Draw.WHITE));
        float cx = 9.5F;
        float cz = 4.0F;
        float half = 2.4F;
        float tall = 2.2F;
        float lean = 0.8F;
        /* tent, drawn in global space, so both walls plot the same seam */
        Matrix4f m = pose.last().pose();
        int paper = 0xFFF6EEDA;
        tent(glow, m, cx, TOP, cz, half, tall, lean, paper, light);
        for (int side = 0; side < 2; side++) {
            // Each side's text transform is pushed and popped so the tent and the other side are
            // unaffected.
            pose.pushPose();
            // Starts at that wall's foot, 0.15 above the table so the text sits clear of the base.
            pose.translate(cx, TOP + 0.15F, cz + (side == 0 ? -lean : lean));
            pose.mulPose(Axis.YP.rotationDegrees(side == 0 ? 0F : 180F));
            /* the wall tilts out to the eaves; follow it */
            pose.mulPose(Axis.XP.rotation((float) Math.atan2(lean, tall)));
            pose.translate(half - 0.2F, tall - 0.3F, -0.04F);
            /* just in front of the paper, scaled down to text size */
            pose.scale(-0.045F, -0.045F, -0.045F);
            String word = "RESERVED";
            // The clan name is cut to the 96-unit width both lines are centred in.
            String name = font.plainSubstrByWidth(state.clan(), 96);
            font.drawInBatch(word, (96 - font.width(word)) / 2F, 0F, 0xFFC9A227, false,
                    pose.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
            font.drawInBatch(name, (96 - font.width(name)) / 2F, 11F,
                    0xFF000000 | state.clanColor(), false, pose.last().pose(), buffers,
                    Font.DisplayMode.POLYGON_OFFSET, 0, light);
            pose.popPose();
        }
    }

    /** Two walls leaning from their feet up to a shared ridge, each drawn from both sides. */
    private static void tent(VertexConsumer to, Matrix4f m, float cx, float y, float cz,
            float half, float tall, float lean, int argb, int light) {
        float x0 = cx - half;
        float x1 = cx + half;
        float ridgeY = y + tall;
        for (int side = 0; side < 2; side++) {
            float foot = side == 0 ? cz - lean : cz + lean;
            quad(to, m, x0, y, foot, x1, y, foot, x1, ridgeY, cz, x0, ridgeY, cz, argb, light);
            // Same wall with reversed winding, so it shows from both faces under back-face
            // culling.
            quad(to, m, x0, ridgeY, cz, x1, ridgeY, cz, x1, y, foot, x0, y, foot, argb, light);
        }
    }

    private static void quad(VertexConsumer to, Matrix4f m, float ax, float ay, float az,
            float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy,
            float dz, int argb, int light) {
        to.addVertex(m, ax, ay, az).setColor(argb).setUv(0, 1).setLight(light);
        to.addVertex(m, bx, by, bz).setColor(argb).setUv(1, 1).setLight(light);
        to.addVertex(m, cx, cy, cz).setColor(argb).setUv(1, 0).setLight(light);
        to.addVertex(m, dx, dy, dz).setColor(argb).setUv(0, 0).setLight(light);
    }

    /** A twelve-sided prism: a top cap in the given color and slightly darker sides. */
    private static void cylinder(VertexConsumer to, Matrix4f m, float x, float y, float z,
            float r, float tall, int argb, int light) {
        // Sides take the color a quarter of the way toward black, with full alpha restored.
        int side = 0xFF000000 | DjPainter.lerp(argb & 0x00FFFFFF, 0x000000, 0.25F);
        for (int i = 0; i < ROUND; i++) {
            double a0 = Math.PI * 2.0 * i / ROUND;
            double a1 = Math.PI * 2.0 * (i + 1) / ROUND;
            float x0 = x + (float) Math.cos(a0) * r;
            float z0 = z + (float) Math.sin(a0) * r;
            float x1 = x + (float) Math.cos(a1) * r;
            float z1 = z + (float) Math.sin(a1) * r;
            // Each top wedge is a quad whose fourth vertex repeats the centre, forming a triangle.
            to.addVertex(m, x, y + tall, z).setColor(argb).setUv(0.5F, 0.5F).setLight(light);
            to.addVertex(m, x1, y + tall, z1).setColor(argb).setUv(1, 0).setLight(light);
            to.addVertex(m, x0, y + tall, z0).setColor(argb).setUv(0, 0).setLight(light);
            to.addVertex(m, x, y + tall, z).setColor(argb).setUv(0.5F, 0.5F).setLight(light);
            // Side quads run bottom to top at angle a0, then top to bottom at a1.
            to.addVertex(m, x0, y, z0).setColor(side).setUv(0, 1).setLight(light);
            to.addVertex(m, x0, y + tall, z0).setColor(side).setUv(0, 0).setLight(light);
            to.addVertex(m, x1, y + tall, z1).setColor(side).setUv(1, 0).setLight(light);
            to.addVertex(m, x1, y, z1).setColor(side).setUv(1, 1).setLight(light);
        }
    }

    private BoothPainter() {
    }
}
