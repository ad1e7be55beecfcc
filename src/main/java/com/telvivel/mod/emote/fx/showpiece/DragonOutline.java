package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flex / Power Pose — a luminous dragon silhouette behind the emoter, drawn
 * as glowing strokes: head with frill, brow, horns and spur, neck, chest, a
 * tail, wings with membranes, eyes, and two strands twisting up the spine.
 * <ol>
 *   <li>(0–~14) the silhouette rises into place and fades in.</li>
 *   <li>(~6..20) the wings fan open.</li>
 *   <li>(~16..) a slow wing flap.</li>
 *   <li>(last 12 ticks, unless held) it lifts away and fades out.</li>
 * </ol>
 */
final class DragonOutline extends Showpiece {

    /**
     * Samples per control segment: a 9-point stroke such as HEAD becomes 8 × 4 + 1 = 33 points.
     */
    private static final int SUB = 4;

    /** Half-outline landmarks (x, y), mirrored by side on x; +y up. */
    private static final double[][] HEAD = {
            {0.00, 1.50}, {0.08, 1.53}, {0.14, 1.63}, {0.17, 1.78},
            {0.28, 1.87}, {0.20, 1.96}, {0.16, 2.06}, {0.07, 2.12}, {0.00, 2.13},
    };
    private static final double[][] FRILL = { {0.20, 1.84}, {0.36, 1.80}, {0.48, 1.70} };
    private static final double[][] BROW  = { {0.03, 1.93}, {0.11, 1.95}, {0.19, 1.99} };
    private static final double[][] HORN  = {
            {0.10, 2.08}, {0.26, 2.30}, {0.46, 2.42}, {0.62, 2.42}, {0.72, 2.55},
    };
    private static final double[][] SPUR  = { {0.15, 2.02}, {0.30, 2.12}, {0.44, 2.10} };
    private static final double[][] NECK  = { {0.08, 0.85}, {0.13, 1.15}, {0.12, 1.40}, {0.10, 1.60} };
    private static final double[][] CHEST = { {0.08, 0.85}, {0.28, 0.65}, {0.30, 0.30}, {0.20, -0.05}, {0.04, -0.35} };
    private static final double[][] TAIL  = {
            {0.00, -0.35}, {-0.10, -0.60}, {0.15, -0.86}, {0.55, -0.82}, {0.76, -0.56}, {0.64, -0.34},
    };
    /** Wing pivot: wing points rotate and scale about this point. */
    private static final double[] SHOULDER = {0.28, 0.65};
    private static final double[][][] WING_EDGES = {
            { {0.28, 0.65}, {0.75, 1.15}, {1.30, 1.75} },     // leading edge
            { {1.30, 1.75}, {1.75, 1.95}, {2.10, 1.85} },     // top edge
            { {1.30, 1.75}, {1.75, 1.35}, {2.05, 0.90} },
            { {1.30, 1.75}, {1.45, 1.00}, {1.40, 0.30} },
            { {2.10, 1.85}, {1.85, 1.45}, {2.05, 0.90} },
            { {2.05, 0.90}, {1.65, 0.75}, {1.40, 0.30} },
            { {1.40, 0.30}, {0.90, 0.35}, {0.30, 0.30} },     // root bar
    };
    /** Membrane triangles, each drawn as a quad with a mid-point on its far side. */
    private static final double[][][] MEMBRANE = {
            { {1.30, 1.75}, {2.10, 1.85}, {2.05, 0.90} },
            { {1.30, 1.75}, {2.05, 0.90}, {1.40, 0.30} },
            { {0.28, 0.65}, {1.30, 1.75}, {1.40, 0.30} },
    };

    private final FxStyle style = FxStyle.of("dragon");
    private final int line;

    DragonOutline(EmoteCueContext cue) {
        super(cue, 50);
        // The stroke core color sits 45% of the way from the style's core to its accent.
        this.line = FxGeometry.lerpColor(style.core(), style.accent(), 0.45F);
    }

    /** Drawing plane: origin, right axis and up axis. */
    private record Frame(Vec3 o, Vec3 r, Vec3 u) {
        Vec3 at(double x, double y) {
            return o.add(r.scale(x)).add(u.scale(y));
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Vec3 back = ctx.anchor(pt);
        Vec3 fwd = ctx.forward(pt);
        float t = time(pt);

        // Rises into place, then lifts away while leaving.
        float leaving = held ? 0.0F : Kit.smooth((t - (span - 12)) / 12.0F);
        // Starts 1.4 blocks low and rises to 0 by tick 14, then climbs up to 0.8 while leaving.
        double lift = -1.4 * (1.0F - Kit.easeOut(t / 14.0F)) + 0.8 * leaving;
        // The plane sits 0.7 blocks behind the anchor, with x along the body's right and y
        // straight up.
        Frame f = new Frame(back.subtract(fwd.scale(0.7)).add(0, lift, 0), ctx.right(pt), Kit.UP);
        if (!Kit.onScreen(f.at(0, 0.9), 3.0)) return;

        float a = Kit.smooth(t / 10.0F) * (1.0F - leaving) * fade;
        if (a <= 0.01F) return;
        float roar = Kit.bump(Kit.ramp(t, 2.0F, 13.0F), 0.2F, 0.6F);
        float bright = Math.min(1.1F, a * (1.0F + 0.3F * roar));
        // Wings open, then flap.
        float spread = 0.25F + 0.75F * Kit.smooth((t - 6.0F) / 14.0F);
        // ±0.08 rad with a period of about 25 ticks, eased in over ticks 16 to 22.
        double flap = 0.08 * Math.sin(t * 0.25) * Kit.smooth((t - 16.0F) / 6.0F);

        // s = -1 and s = 1 mirror every half-outline to both sides.
        for (int s = -1; s <= 1; s += 2) {
            stroke(out, cam, left, up, f, HEAD, s, bright);
            stroke(out, cam, left, up, f, FRILL, s, bright);
            stroke(out, cam, left, up, f, BROW, s, bright);
            stroke(out, cam, left, up, f, HORN, s, bright);
            stroke(out, cam, left, up, f, SPUR, s, bright);
            stroke(out, cam, left, up, f, NECK, s, bright);
            stroke(out, cam, left, up, f, CHEST, s, bright);
            for (double[][] edge : WING_EDGES) {
                wing(out, cam, left, up, f, edge, s, spread, flap, bright);
            }
            for (double[][] pan : MEMBRANE) {
                // Membranes use the plain alpha, so the roar does not brighten them.
                membrane(out, cam, f, pan, s, spread, flap, a);
            }

            // Eyes: a short glowing slit with a twinkle that swells with the roar.
            Vec3 eye0 = f.at(s * 0.05, 1.875);
            Vec3 eye1 = f.at(s * 0.16, 1.915);
            Kit.beam(out, cam, left, up, new Vec3[]{eye0, eye1}, new float[]{0.6F, 1.0F}, 0.10F,
                    style.glow(), 0.45F * a, 0.035F, -1, 0.95F * a);
            Kit.twinkle(out, cam, left, up, Kit.lerp(eye0, eye1, 0.5),
                    0.07F + 0.08F * roar, -1, style.accent(), 0.95F * a, 0);
        }
        // The tail is drawn once with s = 1; its points already cross to negative x.
        stroke(out, cam, left, up, f, TAIL, 1, bright);

        // Two strands twisting up the spine.
        for (int k = 0; k < 2; k++) {
            int n = 24;
            Vec3[] pts = new Vec3[n];
            float[] w = new float[n];
            for (int i = 0; i < n; i++) {
                // The strands span y from -0.35 (tail root) to 1.55 (head base).
                double y = -0.35 + 1.90 * i / (n - 1.0);
                // The k × π phase puts the two strands on opposite sides of the helix.
                double ph = y * 6.0 + t * 0.30 + k * Math.PI;
                pts[i] = f.at(0.12 * Math.sin(ph), y).subtract(fwd.scale(0.12 * Math.cos(ph)));
                // The weight is 0 at both ends, so each strand tapers to a point.
                w[i] = (float) Math.sin(Math.PI * i / (n - 1.0));
            }
            Kit.beam(out, cam, left, up, pts, w, 0.12F, style.glow(), 0.3F * bright, 0.035F, style.accent(), 0.8F * bright);
        }
    }

    /** Rotates and scales a wing point about the shoulder, then mirrors it to the side. */
    private static double[] tipPoint(double[] p, int s, float spread, double flap) {
        double dx = p[0] - SHOULDER[0];
        double dy = p[1] - SHOULDER[1];
        // At the minimum spread of 0.25 the wing is scaled to 0.51 and swung 0.675 rad clockwise;
        // fully open it is unscaled and moved by the flap alone.
        double k = 0.35 + 0.65 * spread;                 // tighter fold when shut
        double ang = -(1.0F - spread) * 0.9 + flap;      // sweep open + flap
        double x = (dx * Math.cos(ang) - dy * Math.sin(ang)) * k;
        double y = (dx * Math.sin(ang) + dy * Math.cos(ang)) * k;
        // Mirroring happens after the rotation, so both wings fold and flap symmetrically.
        return new double[]{s * (SHOULDER[0] + x), SHOULDER[1] + y};
    }

    private void wing(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, Frame f,
                      double[][] edge, int s, float spread, double flap, float a) {
        double[][] pts = new double[edge.length][];
        for (int i = 0; i < edge.length; i++) pts[i] = tipPoint(edge[i], s, spread, flap);
        stroke(out, cam, left, up, f, pts, 1, a);           // x already carries s
    }

    private void membrane(VertexConsumer out, Vec3 cam, Frame f, double[][] pan,
                          int s, float spread, double flap, float a) {
        double[] w0 = tipPoint(pan[0], s, spread, flap);
        double[] w1 = tipPoint(pan[1], s, spread, flap);
        double[] w2 = tipPoint(pan[2], s, spread, flap);
        Vec3 a0 = f.at(w0[0], w0[1]);
        Vec3 a1 = f.at(w1[0], w1[1]);
        Vec3 a2 = f.at(w2[0], w2[1]);
        // The mid-point lies on the a1–a2 side, so the glow at a0 fades toward the far side.
        Vec3 mid = Kit.lerp(a1, a2, 0.5);
        FxGeometry.quadShaded(out, cam, a0.x, a0.y, a0.z, style.glow(), 0.10F * a,
                a1.x, a1.y, a1.z, style.core(), 0.03F * a,
                mid.x, mid.y, mid.z, style.core(), 0.05F * a,
                a2.x, a2.y, a2.z, style.core(), 0.03F * a);
    }

    private void stroke(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, Frame f,
                        double[][] ctrl, int s, float a) {
        int segs = ctrl.length - 1;
        int n = segs * SUB + 1;
        Vec3[] pts = new Vec3[n];
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            // Plain i / SUB would pick segment segs for the last sample, one past the end.
            int seg = Math.min(segs - 1, i / SUB);
            double u = (i - seg * SUB) / (double) SUB;
            // The last sample is pinned to the exact end of the final segment.
            if (i == n - 1) {
                seg = segs - 1;
                u = 1;
            }
            // Clamping repeats the end control points, so the curve still begins at the first
            // landmark and ends at the last.
            double[] c0 = ctrl[Math.max(0, seg - 1)];
            double[] c1 = ctrl[seg];
            double[] c2 = ctrl[seg + 1];
            double[] c3 = ctrl[Math.min(segs, seg + 2)];
            double x = catmull(c0[0], c1[0], c2[0], c3[0], u);
            double y = catmull(c0[1], c1[1], c2[1], c3[1], u);
            pts[i] = f.at(s * x, y);
            // Width tapers toward both ends of the stroke.
            double k = i / (double) (n - 1);
            // Width is 0.55 at both ends and 1.0 midway.
            w[i] = (float) (0.55 + 0.45 * Math.sin(Math.PI * k));
        }
        Kit.beam(out, cam, left, up, pts, w, 0.17F, style.glow(), 0.35F * a, 0.05F, line, 0.9F * a);
    }

    /**
     * Uniform Catmull-Rom: returns p1 at t = 0 and p2 at t = 1.
     */
    private static double catmull(double p0, double p1, double p2, double p3, double t) {
        return 0.5 * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t * t * t);
    }
}
