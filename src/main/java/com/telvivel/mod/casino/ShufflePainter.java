/*
 * Draws a shuffle board station on the client: a textured board quad at the station's "surface"
 * anchor, the weights from the station's ShuffleState, and a preview of where the current shot
 * will stop. draw is the entry point. It emits the board first, then asks ShuffleClient for the
 * board positions at the current game time and partial tick. It places each weight at its board
 * position or in a waiting column beside the board, then hands the stop point to ghost. Every
 * vertex shares one light value, and each position given in blocks is scaled by 16 and signed by
 * the orientation.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.game.Shuffle;
import com.primeapi.mod.casino.net.ShuffleState;
import com.primeapi.mod.casino.station.StationBlockEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

final class ShufflePainter {

    /**
     * Texture for the board quad, drawn untinted because its vertices use colour -1 (opaque
     * white).
     */
    static final ResourceLocation SURFACE = Draw.game("shuffle_board");

    // One colour per group of four weights.
    static final int[] COLORS = {0xFF2EC4, 0x29E3FF, 0x7CFF4F, 0xFF8A2E};
    /**
     * Opaque gold used for every weight's rim ring and for a ghost ring that reaches 1.7 without
     * going out.
     */
    private static final int RIM = 0xFFF2D27A;
    private static final int LAMP = 13;         // minimum block light for the board and weights
    /**
     * Segment count for every circle drawn here, both weights and the ghost ring.
     */
    private static final int ROUND = 16;

    private ShufflePainter() {
    }

    static void draw(StationBlockEntity station, float partialTick, PoseStack pose,
                     MultiBufferSource buffers, int light) {
        Level level = station.getLevel();
        // Without a level nothing is drawn, not even the board.
        if (level == null) return;

        // The anchor is in blocks as [x, z, y]; each value times 16 gives model units, the same
        // units as halfWidth and halfLength.
        double[] anchor = station.kind().anchor("surface");
        float cx = (float) anchor[0] * 16f;
        float cz = (float) anchor[1] * 16f;
        float y = (float) anchor[2] * 16f;
        // 5.76 and 52.8 sixteenths are 0.36 and 3.3 blocks, the same side and far-end bounds that
        // ghost tests against.
        float halfWidth = 5.76f;
        float halfLength = 52.8f;
        // Sky light is kept and block light is raised to at least LAMP, so block light 4 becomes
        // 13 while 15 stays 15.
        int lit = LightTexture.pack(Math.max(LightTexture.block(light), LAMP), LightTexture.sky(light));

        Matrix4f matrix = pose.last().pose();
        VertexConsumer board = buffers.getBuffer(Draw.lit(SURFACE));
        board.addVertex(matrix, cx - halfWidth, y, cz - halfLength).setColor(-1).setUv(0, 0).setLight(lit);
        board.addVertex(matrix, cx - halfWidth, y, cz + halfLength).setColor(-1).setUv(0, 1).setLight(lit);
        board.addVertex(matrix, cx + halfWidth, y, cz + halfLength).setColor(-1).setUv(1, 1).setLight(lit);
        board.addVertex(matrix, cx + halfWidth, y, cz - halfLength).setColor(-1).setUv(1, 0).setLight(lit);

        ShuffleState state = Views.shuffleAt(station.getBlockPos());
        // With no state the bare board has still been drawn.
        if (state == null) return;
        Shuffle.Board shuffle = ShuffleClient.drawn(station.getBlockPos(), state,
                level.getGameTime(), partialTick);
        VertexConsumer weights = buffers.getBuffer(Draw.lit(Draw.WHITE));
        float radius = 1.12f;
        // Reversed stations mirror the board.
        float orientation = state.reversed() ? -1f : 1f;
        // Counts waiting weights so each one gets its own slot.
        int beyond = 0;
        for (int i = 0; i < state.weights(); i++) {
            // COLORS holds RGB only, so the alpha byte is forced opaque; weight i takes COLORS[i /
            // 4], so weights 4 to 7 get the second colour.
            int color = 0xFF000000 | COLORS[i / 4];
            if (shuffle.on(i)) {
                // Board positions are in blocks from the centre, so they are scaled by 16 and
                // signed by orientation.
                weight(weights, matrix, cx + orientation * (float) shuffle.x[i] * 16f, y, cz + orientation * (float) shuffle.y[i] * 16f,
                        radius, color, lit);
            } else if (!shuffle.played[i]) {
                // Unplayed weights wait beside the board, alternating sides.
                float hx = cx + orientation * ((beyond % 2 == 0 ? -1 : 1) * (halfWidth + 1.6f));
                // Even slots go to one side and odd slots to the other, and each pair steps 2.4
                // along the board. Slot 0 sits at x offset -7.36 and z offset -50.8, slot 1 at
                // +7.36 and -50.8, and slot 2 at -7.36 and -48.4. Played weights that are off the
                // board are not drawn.
                float hz = cz + orientation * (-halfLength + 2.0f + (beyond / 2) * 2.4f);
                weight(weights, matrix, hx, y + 0.4f, hz, radius * 0.8f, color, lit);
                beyond++;
            }
        }
        ghost(weights, matrix, ShuffleClient.stopping(station.getBlockPos()), cx, cz, y,
                radius, orientation, lit);
    }

    // Shows where the current shot will stop: a dotted path from the cue and a
    // ring at the stop point, coloured by whether it goes out, falls short or lands.
    private static void ghost(VertexConsumer to, Matrix4f matrix, double[] stop,
                              float cx, float cz, float y, float radius, float orientation, int lit) {
        if (stop == null) return;
        // 0.36 and 3.3 are the board's half width and half length in blocks, so a stop past either
        // side or the far end counts as out.
        boolean gutter = stop[1] > 3.3 || Math.abs(stop[0]) > 0.36;
        boolean clears = stop[1] >= 1.6999999999999997;
        int color = gutter ? 0xFFFF3C3C
                : clears ? RIM : 0xFF9A93A8;
        // Trajectory: dots from the cue to the stop.
        double sx = 0, sz = -3.05;
        double dx = stop[0] - sx, dz = stop[1] - sz;
        double length = Math.hypot(dx, dz);
        // Dots are spaced 0.12 blocks apart and end 0.1 short of the stop; a stop at (0, 1.0)
        // gives length 4.05 and about 32 dots. A zero length never enters the loop, so the
        // division inside never runs.
        for (double d = 0.12; d < length - 0.1; d += 0.12) {
            float px = cx + orientation * (float) (sx + dx / length * d) * 16f;
            float pz = cz + orientation * (float) (sz + dz / length * d) * 16f;
            // The small lifts above the board, 0.02 for dots and 0.03 for the ring, keep these
            // shapes drawn over the board surface.
            square(to, matrix, px, y + 0.02f, pz, 0.12f, 0x90FFFFFF, lit);
        }
        // The stop is clamped to ±0.36 across and 3.35 along, so an out-of-bounds shot shows its
        // ring at the board's edge.
        float px = cx + orientation * (float) Math.max(-0.36, Math.min(0.36, stop[0])) * 16f;
        float pz = cz + orientation * (float) Math.min(3.3499999999999996, stop[1]) * 16f;
        // Each wedge is a quad from 0.75 of the radius out to the full radius, which leaves the
        // ring's centre open.
        for (int v = 0; v < ROUND; v++) {
            double a0 = v * Math.PI * 2.0 / ROUND, a1 = (v + 1) * Math.PI * 2.0 / ROUND;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            to.addVertex(matrix, px + c0 * radius * 0.75f, y + 0.03f, pz + s0 * radius * 0.75f).setColor(color).setUv(0, 0).setLight(lit);
            to.addVertex(matrix, px + c1 * radius * 0.75f, y + 0.03f, pz + s1 * radius * 0.75f).setColor(color).setUv(0, 1).setLight(lit);
            to.addVertex(matrix, px + c1 * radius, y + 0.03f, pz + s1 * radius).setColor(color).setUv(1, 1).setLight(lit);
            to.addVertex(matrix, px + c0 * radius, y + 0.03f, pz + s0 * radius).setColor(color).setUv(1, 0).setLight(lit);
        }
    }

    private static void square(VertexConsumer to, Matrix4f matrix, float x, float y, float z,
                               float half, int argb, int lit) {
        to.addVertex(matrix, x - half, y, z - half).setColor(argb).setUv(0, 0).setLight(lit);
        to.addVertex(matrix, x - half, y, z + half).setColor(argb).setUv(0, 1).setLight(lit);
        to.addVertex(matrix, x + half, y, z + half).setColor(argb).setUv(1, 1).setLight(lit);
        to.addVertex(matrix, x + half, y, z - half).setColor(argb).setUv(1, 0).setLight(lit);
    }

    // A weight is a puck: a coloured top face, a rim ring around it and
    // darker sides.
    private static void weight(VertexConsumer to, Matrix4f matrix, float x, float y, float z,
                               float radius, int argb, int lit) {
        float height = 0.7f;
        int side = 0xFF000000 | DjPainter.lerp(argb & 0xFFFFFF, 0, 0.3f);
        // Each of the 16 wedges emits three four-vertex groups, for the top, rim and side, so one
        // weight makes 48 groups.
        for (int v = 0; v < ROUND; v++) {
            double a0 = v * Math.PI * 2.0 / ROUND;
            double a1 = (v + 1) * Math.PI * 2.0 / ROUND;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // The centre vertex is given twice, so these four vertices form a triangle reaching
            // 0.7 of the radius.
            to.addVertex(matrix, x, y + height, z).setColor(argb).setUv(0.5f, 0.5f).setLight(lit);
            to.addVertex(matrix, x + c1 * radius * 0.7f, y + height, z + s1 * radius * 0.7f).setColor(argb).setUv(1, 0).setLight(lit);
            to.addVertex(matrix, x + c0 * radius * 0.7f, y + height, z + s0 * radius * 0.7f).setColor(argb).setUv(0, 0).setLight(lit);
            to.addVertex(matrix, x, y + height, z).setColor(argb).setUv(0.5f, 0.5f).setLight(lit);
            // The rim band runs from 0.7 of the radius to the full radius at the top height.
            to.addVertex(matrix, x + c0 * radius * 0.7f, y + height, z + s0 * radius * 0.7f).setColor(RIM).setUv(0, 0).setLight(lit);
            to.addVertex(matrix, x + c1 * radius * 0.7f, y + height, z + s1 * radius * 0.7f).setColor(RIM).setUv(1, 0).setLight(lit);
            to.addVertex(matrix, x + c1 * radius, y + height, z + s1 * radius).setColor(RIM).setUv(1, 1).setLight(lit);
            to.addVertex(matrix, x + c0 * radius, y + height, z + s0 * radius).setColor(RIM).setUv(0, 1).setLight(lit);
            // The side wall runs from y up to y + height at the full radius.
            to.addVertex(matrix, x + c0 * radius, y, z + s0 * radius).setColor(side).setUv(0, 1).setLight(lit);
            to.addVertex(matrix, x + c0 * radius, y + height, z + s0 * radius).setColor(side).setUv(0, 0).setLight(lit);
            to.addVertex(matrix, x + c1 * radius, y + height, z + s1 * radius).setColor(side).setUv(1, 0).setLight(lit);
            to.addVertex(matrix, x + c1 * radius, y, z + s1 * radius).setColor(side).setUv(1, 1).setLight(lit);
        }
    }
}
