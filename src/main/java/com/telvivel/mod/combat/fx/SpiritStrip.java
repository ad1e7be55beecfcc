package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Camera-facing strips along a 3-D polyline, with a distance-based width floor so thin
 * strips keep a roughly constant screen width far away.
 *
 * Every strip's per-point fields carry a pair: {@code coreW/coreA/coreC} for the core
 * layer and {@code bandW/bandA/bandC} for the band layer.
 */
final class SpiritStrip {

    /** Capacity of every per-point array. */
    static final int MAX_POINTS = 128;
    /**
     * One full turn in radians, used to wrap phases in sin and cos.
     */
    static final double TAU = Math.PI * 2;
    /**
     * Example: 100 blocks away, no strip is drawn narrower than 0.17 blocks.
     */
    static final float WIDTH_FLOOR = 0.0017f; // minimum width per block of camera distance

    /**
     * Every index passed to put() or drawn with n must stay below MAX_POINTS.
     */
    final double[] x = new double[MAX_POINTS];
    final double[] y = new double[MAX_POINTS];
    final double[] z = new double[MAX_POINTS];
    final float[] coreW = new float[MAX_POINTS];
    final float[] coreA = new float[MAX_POINTS];
    final int[] coreC = new int[MAX_POINTS];
    final float[] bandW = new float[MAX_POINTS];
    final float[] bandA = new float[MAX_POINTS];
    final int[] bandC = new int[MAX_POINTS];

    /**
     * Per-point half-width side offsets, written by sides() and read by the strip methods in the
     * same call.
     */
    private final double[] ex = new double[MAX_POINTS];
    private final double[] ey = new double[MAX_POINTS];
    private final double[] ez = new double[MAX_POINTS];

    /** One centreline point. */
    void put(int i, double px, double py, double pz) {
        x[i] = px;
        y[i] = py;
        z[i] = pz;
    }

    /** The width floor for a point: WIDTH_FLOOR times its distance from the camera. */
    float floorAt(int i, Vec3 camera) {
        double dx = x[i] - camera.x;
        double dy = y[i] - camera.y;
        double dz = z[i] - camera.z;
        return (float) (WIDTH_FLOOR * Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    /** max(base, floor), except points authored at width 0 or less stay 0. */
    static float floored(float base, float floor) {
        // A width of zero or less marks a deliberate gap, so the distance floor must not widen it.
        return base > 0f ? Math.max(base, floor) : 0f;
    }

    /**
     * The camera-facing side quads. Per point the side vector is tangent ⨯ view, scaled to
     * half the point's width each way. Where the cross product collapses, world-up is used.
     * A segment whose both ends carry alpha <= 0 is skipped.
     */
    void strip(VertexConsumer buffer, Vec3 camera, int n, boolean closed,
               float[] w, int[] color, float[] alpha) {
        // With fewer than two points there is no segment to draw.
        if (n < 2) return;
        sides(camera, n, closed, w);
        for (int i = 0; i < n - 1; i++) {
            int j = i + 1;
            float a0 = clamp01(alpha[i]);
            float a1 = clamp01(alpha[j]);
            if (a0 <= 0f && a1 <= 0f) continue;
            // Corners are listed as i−, i+, j+, j− so that the quad's winding goes round its
            // outline instead of crossing itself.
            FxGeometry.quadShaded(buffer, camera,
                    x[i] - ex[i], y[i] - ey[i], z[i] - ez[i], color[i], a0,
                    x[i] + ex[i], y[i] + ey[i], z[i] + ez[i], color[i], a0,
                    x[j] + ex[j], y[j] + ey[j], z[j] + ez[j], color[j], a1,
                    x[j] - ex[j], y[j] - ey[j], z[j] - ez[j], color[j], a1);
        }
    }

    /**
     * A soft-edged strip: per segment two quads, one on each side of the centreline, fading
     * from the centreline alpha to zero at the outer edge.
     */
    void softStrip(VertexConsumer buffer, Vec3 camera, int n, boolean closed,
                   float[] w, int[] color, float[] alpha) {
        if (n < 2) return;
        sides(camera, n, closed, w);
        for (int i = 0; i < n - 1; i++) {
            int j = i + 1;
            float a0 = clamp01(alpha[i]);
            float a1 = clamp01(alpha[j]);
            if (a0 <= 0f && a1 <= 0f) continue; // both ends invisible (see strip)
            // Plane −1 and plane +1 mirror the fading half onto each side of the centreline.
            for (int plane = -1; plane <= 1; plane += 2) {
                FxGeometry.quadShaded(buffer, camera,
                        x[i], y[i], z[i], color[i], a0,
                        x[i] + plane * ex[i], y[i] + plane * ey[i], z[i] + plane * ez[i], color[i], 0f,
                        x[j] + plane * ex[j], y[j] + plane * ey[j], z[j] + plane * ez[j], color[j], 0f,
                        x[j], y[j], z[j], color[j], a1);
            }
        }
    }

    /**
     * The billboarded side vector per point into ex/ey/ez: tangent ⨯ view scaled so its
     * length is w[i]/2. Closed strips take the end tangents across the seam.
     */
    private void sides(Vec3 camera, int n, boolean closed, float[] w) {
        int last = n - 1;
        for (int i = 0; i < n; i++) {
            // A closed strip assumes its last point repeats the first, so the wrap skips it by
            // stepping to last−1 and to 1. Open ends use a one-sided difference.
            int prev = i > 0 ? i - 1 : (closed ? last - 1 : 0);
            int next = i < last ? i + 1 : (closed ? 1 : last);
            // A central difference smooths the direction at corners compared with using one
            // segment alone.
            double tx = x[next] - x[prev];
            double ty = y[next] - y[prev];
            double tz = z[next] - z[prev];
            double vx = x[i] - camera.x;
            double vy = y[i] - camera.y;
            double vz = z[i] - camera.z;
            double sx = ty * vz - tz * vy;
            double sy = tz * vx - tx * vz;
            double sz = tx * vy - ty * vx;
            double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // The cross product collapses when the tangent is parallel to the view ray, or zero
            // when neighbouring points coincide; world-up then keeps the width finite.
            if (len < 1e-9) {
                sx = 0;
                sy = 1;
                sz = 0;
                len = 1;
            }
            // Dividing by len normalises the side vector and scales it in one step, so each side
            // extends w[i]/2.
            double half = w[i] * 0.5 / len;
            ex[i] = sx * half;
            ey[i] = sy * half;
            ez[i] = sz * half;
        }
    }

    static float clamp01(float v) {
        return v <= 0f ? 0f : (v >= 1f ? 1f : v);
    }

    /** Smoothstep on [0, 1]. */
    static float smooth(float v) {
        if (v <= 0f) return 0f;
        if (v >= 1f) return 1f;
        return v * v * (3f - 2f * v);
    }

    /** Cubic ease-out. */
    static float easeOut3(float v) {
        float k = 1f - clamp01(v);
        return 1f - k * k * k;
    }

    /** Cubic ease-in. */
    static float easeIn3(float v) {
        float k = clamp01(v);
        return k * k * k;
    }

    /** Cubic ease-in-out. */
    static float easeInOut3(float v) {
        float k = clamp01(v);
        if (k < 0.5f) return 4f * k * k * k;
        float m = -2f * k + 2f;
        // This branch meets the first at k = 0.5, where both give 0.5.
        return 1f - m * m * m / 2f;
    }

    static double frac(double v) {
        // Always in [0, 1), including for negatives: frac(-0.25) = 0.75.
        return v - Math.floor(v);
    }

    /** Trig on a phase wrapped into one period first, so large clock values keep float precision. */
    static float sin(double phase) {
        // Java's % keeps the sign, so negative phases stay within (−TAU, 0), which is still a
        // single period.
        return Mth.sin((float) (phase % TAU));
    }

    static float cos(double phase) {
        return Mth.cos((float) (phase % TAU));
    }

    /** A reproducible [0,1) hash of (seed, index). */
    static double hash01(long seed, long n) {
        // Splitmix-style mixing spreads neighbouring indices apart; the same seed and index always
        // give the same value.
        long h = seed + n * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // Keeps the top 53 bits and scales them by 2⁻⁵³, which fills the double mantissa exactly
        // and stays below 1.
        return (h >>> 11) * 0x1.0p-53;
    }
}
