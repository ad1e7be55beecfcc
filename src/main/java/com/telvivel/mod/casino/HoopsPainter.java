package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.game.Hoops;
import com.primeapi.mod.casino.net.HoopsState;
import com.primeapi.mod.casino.station.StationBlockEntity;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * Draws the arcade hoops station: the backboard, the hoop where it slides to, and the balls in
 * flight, each along the path its throw takes. Also draws the ball that hoops and the alley
 * roller share. The pose is in sixteenths of a block, in the station's own frame.
 */
final class HoopsPainter {

    /**
     * Station positions are in blocks; multiplying by 16 gives the pose's sixteenths.
     */
    private static final float PX = 16f;
    private static final int BOARD = 0xFFF4F2EA, EDGE = 0xFFE0543C, RIM = 0xFFFF7A1A, BALL = 0xFFE07020;
    /**
     * 0.12 block, so 1.92 sixteenths.
     */
    private static final float BALL_R = 0.12f * PX;

    private HoopsPainter() {}

    static void draw(StationBlockEntity se, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        if (se.getLevel() == null) return;
        HoopsState s = Views.hoopsAt(se.getBlockPos());
        long tick = se.getLevel().getGameTime();
        // With no state, or one not started (startedAt negative), the hoop is drawn where it
        // starts. Math.max also holds a start still in the future at tick 0.
        long into = s != null && s.startedAt() >= 0 ? tick - s.startedAt() : 0;
        double hoopX = Hoops.hoopX(Math.max(0, into));
        VertexConsumer white = buffers.getBuffer(Draw.lit(Draw.WHITE));
        Matrix4f m = pose.last().pose();

        // The backboard stands just behind the hoop, with a red edge round it.
        float back = (float) (Hoops.HOOP_Z + Hoops.HOOP_R + 0.12) * PX;
        // The board is one block wide round FROM[0] and 0.8 block tall, from 0.2 below the hoop to
        // 0.6 above.
        float x0 = (float) (Hoops.FROM[0] - 0.5) * PX, x1 = (float) (Hoops.FROM[0] + 0.5) * PX;
        float y0 = (float) (Hoops.HOOP_Y - 0.2) * PX, y1 = (float) (Hoops.HOOP_Y + 0.6) * PX;
        // The edge is drawn half a sixteenth larger each way and 0.01 further along z, so the
        // board covers all of it but a rim.
        Draw.fill(pose, white, x0 - 0.5f, y0 - 0.5f, x1 + 0.5f, y1 + 0.5f, back + 0.01f, EDGE, EDGE, light);
        Draw.fill(pose, white, x0, y0, x1, y1, back, BOARD, BOARD, light);

        // The hoop, a flat ring, at wherever it has slid to.
        ring(white, m, (float) (Hoops.FROM[0] + hoopX) * PX, (float) Hoops.HOOP_Y * PX, (float) Hoops.HOOP_Z * PX,
                (float) Hoops.HOOP_R * PX, RIM, light);

        // Balls in flight, between the ticks of their paths.
        if (s == null) return;
        for (HoopsState.Shot shot : s.shots()) {
            double t = tick - shot.at() + partial;
            // The path is rebuilt from the shot every frame.
            List<double[]> path = Hoops.flight(shot.yaw(), shot.pitch(), shot.strength());
            // Skips a shot not yet thrown or past its last segment. Keeping t below size - 1 keeps
            // i + 1 in the path, so a path of fewer than two points never draws.
            if (t < 0 || t >= path.size() - 1) continue;
            int i = (int) Math.floor(t);
            // For example, t = 3.25 puts the ball a quarter of the way from point 3 to point 4.
            double k = t - i;
            double[] a = path.get(i), b = path.get(i + 1);
            ball(white, m, (float) (a[0] + (b[0] - a[0]) * k) * PX, (float) (a[1] + (b[1] - a[1]) * k) * PX,
                    (float) (a[2] + (b[2] - a[2]) * k) * PX, BALL_R, BALL);
        }
    }

    private static void ring(VertexConsumer to, Matrix4f m, float cx, float y, float cz, float r, int argb, int light) {
        // 24 segments of 15 degrees each.
        int around = 24;
        // Half the band's width: the ring spans r - 0.35 to r + 0.35 sixteenths.
        float w = 0.35f;
        for (int i = 0; i < around; i++) {
            double a0 = Math.PI * 2 * i / around, a1 = Math.PI * 2 * (i + 1) / around;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0), c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // One flat quad per segment, all at height y.
            to.addVertex(m, cx + c0 * (r - w), y, cz + s0 * (r - w)).setColor(argb).setUv(0, 0).setLight(light);
            to.addVertex(m, cx + c0 * (r + w), y, cz + s0 * (r + w)).setColor(argb).setUv(0, 1).setLight(light);
            to.addVertex(m, cx + c1 * (r + w), y, cz + s1 * (r + w)).setColor(argb).setUv(1, 1).setLight(light);
            to.addVertex(m, cx + c1 * (r - w), y, cz + s1 * (r - w)).setColor(argb).setUv(1, 0).setLight(light);
        }
    }

    /** A ball of radius r round x, y, z: a sphere of quads, lit full. */
    static void ball(VertexConsumer to, Matrix4f m, float x, float y, float z, float r, int argb) {
        // 6 bands of 30 degrees by 8 slices of 45 degrees gives 48 quads and 192 vertices.
        int rings = 6, around = 8;
        for (int i = 0; i < rings; i++) {
            double p0 = Math.PI * i / rings - Math.PI / 2, p1 = Math.PI * (i + 1) / rings - Math.PI / 2;
            // the upper half a little lighter, so the ball reads round without shading
            int shade = i >= rings / 2 ? argb : (argb & 0xFF000000) | (argb & 0xFEFEFE) >> 1 | (argb & 0x808080);
            for (int j = 0; j < around; j++) {
                double a0 = Math.PI * 2 * j / around, a1 = Math.PI * 2 * (j + 1) / around;
                vertex(to, m, x, y, z, r, p0, a0, shade);
                vertex(to, m, x, y, z, r, p1, a0, shade);
                vertex(to, m, x, y, z, r, p1, a1, shade);
                vertex(to, m, x, y, z, r, p0, a1, shade);
            }
        }
    }

    private static void vertex(VertexConsumer to, Matrix4f m, float x, float y, float z, float r, double pitch, double yaw,
            int argb) {
        // cos(pitch) shrinks the circle towards the poles, where the quads close to points.
        float c = (float) Math.cos(pitch);
        // Full brightness whatever light was passed to draw, and one texture point for every
        // vertex.
        to.addVertex(m, x + r * c * (float) Math.cos(yaw), y + r * (float) Math.sin(pitch), z + r * c * (float) Math.sin(yaw))
                .setColor(argb).setUv(0.5f, 0.5f).setLight(Draw.BRIGHT);
    }
}
