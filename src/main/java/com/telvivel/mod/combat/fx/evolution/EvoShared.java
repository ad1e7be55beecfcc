/*
 * Holds per-frame drawing state and math helpers for the Evolution effect's world geometry. A
 * frame calls begin first to store the vertex consumer, camera position, camera left/up vectors
 * and time in static fields. Each drawing helper then reads these fields and forwards to
 * FxGeometry, skipping work when alpha is near zero or the shape is degenerate, and clamping alpha
 * to 0..1. The beat functions describe a beat rate that ramps from 0.9 to 3.6 beats per second
 * over the first 7 seconds and then holds steady. The beat times are computed once, when the class
 * loads.
 */
package com.telvivel.mod.combat.fx.evolution;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared world-FX toolkit for the Evolution attack.
 */
public final class EvoShared {
    private EvoShared() {}

    /**
     * Distance band from the camera, in world units, over which shaded quads fade in; see near.
     */
    private static final double NEAR_FROM = 0.30;
    private static final double NEAR_TO = 1.20;

    public static final double TAU = Math.PI * 2.0;
    public static final float PRE_SECONDS = 7.0F;
    public static final float POST_SECONDS = 3.0F;
    public static final double BEAT_FROM = 0.9;
    public static final double BEAT_TO = 3.6;
    /**
     * Times of beats 0 to 13, filled by the static initializer and read by beatTime.
     */
    public static final double[] BEAT_T = new double[14];
    public static final double GOLDEN = 2.39996323;
    public static final int WHITE = 0xFFFFFFFF;
    public static final Vec3 UP_AXIS = new Vec3(0.0, 1.0, 0.0);

    /**
     * Per-frame state shared by every helper below; begin must set it before any drawing call
     * runs.
     */
    public static VertexConsumer out;
    public static Vec3 cam;
    public static final Vector3f LEFT = new Vector3f();
    public static final Vector3f UP = new Vector3f();
    public static double fsec;

    public static void begin(VertexConsumer b, Vec3 camPos, Vector3f camLeft, Vector3f camUp,
                             double seconds) {
        out = b;
        cam = camPos;
        // Copies the components, so the caller may reuse its vectors after begin returns.
        LEFT.set(camLeft);
        UP.set(camUp);
        fsec = seconds;
    }

    static {
        // Newton iterations solving beats(t) = n for the first beat times
        for (int n = 0; n < 13; n++) {
            // Starting guess n/1.8; the divisor is the derivative of beats below t = 7, which is
            // where every root for n up to 12 lies, since beats(7) = 12.6.
            double t = n / 1.8;
            for (int k = 0; k < 6; k++) {
                t -= (beats(t) - n) / (BEAT_FROM + (BEAT_TO - BEAT_FROM) * t * t / 49.0);
            }
            BEAT_T[n] = t;
        }
        // Beat 13 falls after t = 7, where the rate is a constant 3.6, so it lands at 7 + 0.4/3.6
        // ≈ 7.11 s.
        BEAT_T[13] = 7.0 + (13.0 - beats(7.0)) / BEAT_TO;
    }

    /**
     * Beats elapsed by time t: the integral of a rate 0.9 + 2.7·t²/49 up to t = 7, which gives
     * 12.6 beats, then 3.6 per second after that. Example: t = 8 gives 12.6 + 3.6 = 16.2.
     */
    public static double beats(double t) {
        double k = Math.min(t, 7.0);
        return BEAT_FROM * k + (BEAT_TO - BEAT_FROM) * k * k * k / 147.0
            + Math.max(0.0, t - 7.0) * BEAT_TO;
    }

    /**
     * Integral of a rate that rises linearly from from to to over the first 7 seconds and then
     * stays at to; at t = 7 the result is 3.5·(from + to).
     */
    public static double ramp(double t, double from, double to) {
        double k = Math.min(t, 7.0);
        return from * t + (to - from) * (k * k / 14.0 + Math.max(0.0, t - 7.0));
    }

    /**
     * Approximate seconds since the last beat: the fractional beat count divided by the current
     * beat rate. Example: t = 0.5 gives about 0.452 beats at a rate of 0.914, so about 0.49 s.
     */
    public static double sinceBeat(double t) {
        double k = Math.min(t, 7.0) / 7.0;
        return frac(beats(t)) / (BEAT_FROM + (BEAT_TO - BEAT_FROM) * k * k);
    }

    public static double beatTime(int n) {
        // A negative n reads beat 0; an n above 13 extrapolates at the constant 3.6 rate, e.g. n =
        // 20 gives 7 + 7.4/3.6 ≈ 9.06 s.
        return n <= 13 ? BEAT_T[Math.max(0, n)]
            : 7.0 + (n - beats(7.0)) / BEAT_TO;
    }

    public static double beatL(double s) {
        // Single pulse with a fast 0.025 s rise and a 0.16 s decay; zero before the beat.
        return s < 0.0 ? 0.0 : 1.58 * (1.0 - Math.exp(-s / 0.025)) * Math.exp(-s / 0.16);
    }

    public static double hb(double t) {
        double since = sinceBeat(t);
        // While fewer than six whole beats have passed, a half-strength echo pulse 0.17 s after
        // each beat is added.
        return beatL(since) + (Math.floor(beats(t)) <= 5.0 ? 0.5 * beatL(since - 0.17) : 0.0);
    }

    public static double clamp01(double x) {
        return x <= 0.0 ? 0.0 : x >= 1.0 ? 1.0 : x;
    }

    public static double clamp(double x, double lo, double hi) {
        return x < lo ? lo : (x > hi ? hi : x);
    }

    public static double smooth(double x) {
        double k = clamp01(x);
        return k * k * (3.0 - 2.0 * k);
    }

    public static double easeOut(double x) {
        double k = 1.0 - clamp01(x);
        return 1.0 - k * k * k;
    }

    /**
     * Runs from 0 to 1 but overshoots above 1 before settling, e.g. x = 0.8 gives about 1.047.
     */
    public static double easeOutBack(double x) {
        double k = clamp01(x) - 1.0;
        return 1.0 + 2.70158 * k * k * k + 1.70158 * k * k;
    }

    /**
     * Needs a < peak < b. Rises by smoothstep from 0 at a to 1 at peak, falls back to 0 at b, and
     * is zero outside (a, b).
     */
    public static double bell(double t, double a, double peak, double b) {
        if (t <= a || t >= b) {
            return 0.0;
        }
        return t < peak ? smooth((t - a) / (peak - a))
            : 1.0 - smooth((t - peak) / (b - peak));
    }

    public static double frac(double x) {
        return x - Math.floor(x);
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    public static int mix(int c0, int c1, double t) {
        return FxGeometry.lerpColor(c0, c1, (float) t);
    }

    public static float phase(double radians) {
        // Java's % keeps the sign of the dividend, so negative angles give results in (-TAU, 0].
        return (float) (radians % TAU);
    }

    /**
     * Deterministic value in [0, 1) for a seed and an index: the two are mixed by multiplication,
     * scrambled by three shift-xor-multiply rounds, and the top 53 bits become the fraction.
     */
    public static double hash(long seed, long n) {
        long k = seed * 0x9E3779B97F4A7C15L + n * 0xC2B2AE3D27D4EB4FL;
        k = (k ^ (k >>> 30)) * 0xBF58476D1CE4E5B9L;
        k = (k ^ (k >>> 27)) * 0x94D049BB133111EBL;
        k = k ^ (k >>> 31);
        return (k >>> 11) * 0x1.0p-53;
    }

    public static Vec3 front(Vec3 p, double by) {
        Vec3 d = cam.subtract(p);
        double m = d.length();
        // Moves p toward the camera by by, capped at half the distance; a point sitting at the
        // camera is returned unchanged. Example: a point 1.0 away with by = 0.8 moves 0.5.
        return m < 1.0e-4 ? p : p.add(d.scale(Math.min(by, m * 0.5) / m));
    }

    public static void puff(double x, double y, double z, double radius, int color, int rim,
                            double alpha, int sides) {
        // Near-invisible or tiny puffs are skipped; alpha above 1 is clamped before drawing, as in
        // the other wrappers here.
        if (alpha <= 0.003 || radius <= 1.0e-4) {
            return;
        }
        FxGeometry.puff(out, cam, LEFT, UP, x, y, z, (float) radius, color, rim, (float) clamp01(alpha), sides);
    }

    public static void puff(Vec3 p, double radius, int color, int rim, double alpha, int sides) {
        puff(p.x, p.y, p.z, radius, color, rim, alpha, sides);
    }

    public static void floorDisc(double x, double y, double z, double radius, int sides,
                                 int center, int rim, double alpha) {
        if (alpha <= 0.003 || radius <= 0.001) {
            return;
        }
        // Lies flat around the vertical axis and passes zero rim alpha, so the disc fades out
        // toward its edge.
        FxGeometry.disc(out, cam, new Vec3(x, y, z), UP_AXIS, (float) radius, sides, center, rim,
            (float) clamp01(alpha), 0.0F);
    }

    public static void disc(Vec3 center, Vec3 axis, double radius, int sides, int centerColor,
                            int rimColor, double alphaCenter, double alphaRim) {
        if ((alphaCenter <= 0.003 && alphaRim <= 0.003) || radius <= 1.0e-4) {
            return;
        }
        FxGeometry.disc(out, cam, center, axis, (float) radius, sides, centerColor, rimColor,
            (float) clamp01(alphaCenter), (float) clamp01(alphaRim));
    }

    public static void sphereBand(Vec3 center, Vec3 axis, double radius, double latFrom, double latTo,
                                  int rings, int sides, int colorLow, int colorHigh,
                                  double alphaLow, double alphaHigh) {
        if ((alphaLow <= 0.003 && alphaHigh <= 0.003) || radius <= 1.0e-4) {
            return;
        }
        FxGeometry.sphereBand(out, cam, center, axis, (float) radius, (float) latFrom, (float) latTo,
            rings, sides, colorLow, colorHigh, (float) clamp01(alphaLow), (float) clamp01(alphaHigh));
    }

    public static void cylinder(Vec3 a, Vec3 b, double ra, double rb, int sides, int colorA,
                                int colorB, double alphaA, double alphaB) {
        // Also skips segments of near-zero length.
        if ((alphaA <= 0.003 && alphaB <= 0.003) || a.distanceToSqr(b) < 1.0e-8) {
            return;
        }
        FxGeometry.cylinder(out, cam, a, b, (float) ra, (float) rb, sides, colorA, colorB,
            (float) clamp01(alphaA), (float) clamp01(alphaB));
    }

    public static void flameLick(double x, double y, double z, double height, double baseWidth,
                                 double curlX, double curlZ, int base, int mid, int tip,
                                 double alpha, double flick, int segs) {
        if (alpha <= 0.003 || height <= 0.001) {
            return;
        }
        FxGeometry.flameLick(out, cam, LEFT, UP, x, y, z, (float) height, (float) baseWidth, (float) curlX,
            (float) curlZ, base, mid, tip, (float) clamp01(alpha), phase(flick), segs);
    }

    public static void shaded(double x0, double y0, double z0, int c0, double a0,
                              double x1, double y1, double z1, int c1, double a1,
                              double x2, double y2, double z2, int c2, double a2,
                              double x3, double y3, double z3, int c3, double a3) {
        // Each corner is faded by its distance from the camera before the visibility test, so
        // quads close to the camera vanish.
        a0 *= near(x0, y0, z0);
        a1 *= near(x1, y1, z1);
        a2 *= near(x2, y2, z2);
        a3 *= near(x3, y3, z3);
        if (a0 <= 0.003 && a1 <= 0.003 && a2 <= 0.003 && a3 <= 0.003) {
            return;
        }
        FxGeometry.quadShaded(out, cam, x0, y0, z0, c0, (float) clamp01(a0), x1, y1, z1, c1, (float) clamp01(a1),
            x2, y2, z2, c2, (float) clamp01(a2), x3, y3, z3, c3, (float) clamp01(a3));
    }

    private static double near(double x, double y, double z) {
        double dx = x - cam.x;
        double dy = y - cam.y;
        double dz = z - cam.z;
        // Smoothstep of distance: 0 within 0.30, 1 beyond 1.20; at a distance of 0.75 it gives
        // 0.5.
        return smooth((Math.sqrt(dx * dx + dy * dy + dz * dz) - NEAR_FROM) / (NEAR_TO - NEAR_FROM));
    }

    /**
     * Point list for strand and sheet drawing, kept as parallel arrays with one entry per point.
     * set and look clamp width to at least 0 and alpha to 0..1; neither writes side, which sheet
     * reads.
     */
    public static final class Strand {
        public final Vec3[] p;
        public final float[] w;
        public final int[] c;
        public final float[] a;
        public final Vec3[] side;

        Strand(int n) {
            p = new Vec3[n];
            w = new float[n];
            c = new int[n];
            a = new float[n];
            side = new Vec3[n];
        }

        public void set(int i, double x, double y, double z, double width, int color, double alpha) {
            p[i] = new Vec3(x, y, z);
            w[i] = (float) Math.max(0.0, width);
            c[i] = color;
            a[i] = (float) clamp01(alpha);
        }

        public void set(int i, Vec3 point, double width, int color, double alpha) {
            p[i] = point;
            w[i] = (float) Math.max(0.0, width);
            c[i] = color;
            a[i] = (float) clamp01(alpha);
        }

        /**
         * Restyles point i without moving it.
         */
        public void look(int i, double width, int color, double alpha) {
            w[i] = (float) Math.max(0.0, width);
            c[i] = color;
            a[i] = (float) clamp01(alpha);
        }
    }

    /**
     * One cached Strand per point count, for lengths 0 to 63.
     */
    private static final Strand[] STRANDS = new Strand[64];

    public static Strand strand(int n) {
        // Returns the same instance for every call with the same n, so old points remain until
        // overwritten, and two strands of one length cannot be held at once.
        Strand s = STRANDS[n];
        if (s == null) {
            s = STRANDS[n] = new Strand(n);
        }
        return s;
    }

    public static void soft(Strand s) {
        FxGeometry.softStrand(out, cam, LEFT, UP, s.p, s.w, s.c, s.a);
    }

    public static void hard(Strand s) {
        FxGeometry.strand(out, cam, LEFT, UP, s.p, s.w, s.c, s.a);
    }

    public static void sheet(Strand s) {
        FxGeometry.sheet(out, cam, s.p, s.side, s.w, s.c, s.a);
    }
}
