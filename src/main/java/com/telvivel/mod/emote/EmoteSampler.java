package com.telvivel.mod.emote;

/**
 * Keyframe sampling and the small pieces of math the emote pose is made of: easing codes, the
 * length and time folding of looped timelines, the blend envelope, the torso pivot and the
 * composition of head and arms onto a turned torso.
 *
 * <p>Rotations follow the model part convention: angles in radians, applied z, then y, then x
 * ({@code R = Rz * Ry * Rx}); pivots are in model pixels.
 */
public final class EmoteSampler {

    /** Easing codes by name; the index is the code. 1 holds the value, 15 is Catmull-Rom. */
    static final String[] EASINGS = {
        "linear", "hold", "smooth", "in_quad", "out_quad", "in_out_sine",
        "in_cubic", "out_cubic", "in_out_cubic", "in_back", "out_back",
        "in_out_back", "out_elastic", "out_bounce", "in_out_quad", "catmull",
    };
    /**
     * These must match the positions of "hold" and "catmull" in EASINGS.
     */
    public static final int HOLD = 1, CATMULL = 15;

    /** The torso turns about the hips: model pixels below the neck. */
    static final double HIP_Y = 12.0;

    private EmoteSampler() {}

    /** The code of an easing name, or -1 for a name that is not known. */
    public static int easing(String name) {
        if (name == null) return -1;
        for (int i = 0; i < EASINGS.length; i++) if (EASINGS[i].equals(name)) return i;
        return -1;
    }

    /** Eased progress for {@code u} in 0..1. Hold gives 0; unknown codes and Catmull-Rom are linear. */
    public static double ease(int code, double u) {
        // The input is clamped, but the back and elastic curves still overshoot 0..1 inside it.
        u = Math.max(0.0, Math.min(1.0, u));
        switch (code) {
            // The value stays at 0 until u reaches 1.
            case HOLD: return u >= 1.0 ? 1.0 : 0.0;
            case 2: return u * u * (3 - 2 * u);
            case 3: return u * u;
            case 4: return 1 - (1 - u) * (1 - u);
            case 5: return 0.5 - 0.5 * Math.cos(Math.PI * u);
            case 6: return u * u * u;
            case 7: return 1 - Math.pow(1 - u, 3);
            case 8: return u < 0.5 ? 4 * u * u * u : 1 - Math.pow(-2 * u + 2, 3) / 2;
            // This dips below 0 first. Example: u = 0.5 gives 0.3377 - 0.4254 ≈ -0.088.
            case 9: return 2.70158 * u * u * u - 1.70158 * u * u;
            case 10: return 1 + 2.70158 * Math.pow(u - 1, 3) + 1.70158 * Math.pow(u - 1, 2);
            case 11: {
                double c = 1.70158 * 1.525;
                return u < 0.5
                        ? (Math.pow(2 * u, 2) * ((c + 1) * 2 * u - c)) / 2
                        : (Math.pow(2 * u - 2, 2) * ((c + 1) * (u * 2 - 2) + c) + 2) / 2;
            }
            case 12:
                // The endpoints are returned exactly, because the formula only approaches them.
                if (u == 0 || u == 1) return u;
                return Math.pow(2, -10 * u) * Math.sin((u * 10 - 0.75) * (2 * Math.PI / 3)) + 1;
            case 13: return bounce(u);
            case 14: return u < 0.5 ? 2 * u * u : 1 - Math.pow(-2 * u + 2, 2) / 2;
            default: return u;
        }
    }

    private static double bounce(double u) {
        double n = 7.5625, d = 2.75;
        if (u < 1 / d) return n * u * u;
        if (u < 2 / d) return n * (u -= 1.5 / d) * u + 0.75;
        if (u < 2.5 / d) return n * (u -= 2.25 / d) * u + 0.9375;
        return n * (u -= 2.625 / d) * u + 0.984375;
    }

    /** Smoothstep of {@code x} clamped to 0..1. */
    public static double smooth(double x) {
        double u = Math.max(0.0, Math.min(1.0, x));
        return u * u * (3 - 2 * u);
    }

    /** A ramp that rises smoothly from 0 at {@code elapsed} 0 to 1 at {@code span}. */
    public static double envelope(double elapsed, double span) {
        // A zero span turns the ramp into a step at elapsed 0.
        if (span <= 0) return elapsed >= 0 ? 1.0 : 0.0;
        return smooth(elapsed / span);
    }

    /**
     * One channel at timeline time {@code tau}: values hold before the first and after the last
     * key; each segment eases by its first key's code, or {@code defaultEase} when it has none.
     */
    public static double sample(double[] t, double[] v, int[] ease, int defaultEase, double tau) {
        int n = t.length;
        // This needs at least one key, times ascending, and ease at least n - 1 long. Empty arrays
        // throw.
        if (tau <= t[0]) return v[0];
        if (tau >= t[n - 1]) return v[n - 1];
        // The scan stops at n - 2, so s + 1 is always a valid key.
        int s = 0;
        while (s < n - 2 && tau >= t[s + 1]) s++;
        int e = ease[s] >= 0 ? ease[s] : defaultEase;
        if (e == HOLD) return v[s];
        double u = (tau - t[s]) / (t[s + 1] - t[s]);
        if (e == CATMULL) {
            // At the ends the missing neighbour repeats the edge value. The curve still passes
            // through v[s] at u = 0 and through v[s + 1] at u = 1.
            double prev = s == 0 ? v[s] : v[s - 1];
            double next = s + 2 >= n ? v[s + 1] : v[s + 2];
            double u2 = u * u, u3 = u2 * u;
            return 0.5 * (2 * v[s] + (-prev + v[s + 1]) * u
                    + (2 * prev - 5 * v[s] + 4 * v[s + 1] - next) * u2
                    + (-prev + 3 * v[s] - 3 * v[s + 1] + next) * u3);
        }
        return v[s] + (v[s + 1] - v[s]) * ease(e, u);
    }

    /**
     * Playing length of a timeline: with a loop, the span from {@code start} to {@code end} is
     * played {@code count} more times; a count of 0 loops until the emote is stopped.
     */
    public static double duration(double length, boolean looped, double start, double end, int count) {
        if (!looped) return length;
        if (count <= 0) return Double.POSITIVE_INFINITY;
        // Example: length 40, a loop from 10 to 30 and a count of 2 gives 40 + 20 * 2 = 80.
        return length + (end - start) * count;
    }

    /** Timeline time for {@code elapsed} wall time, folding the repeats of the loop span. */
    public static double loopTau(double length, boolean looped, double start, double end, int count,
                                 double elapsed) {
        if (elapsed <= 0) return 0;
        double span = end - start;
        // Time runs unfolded until it first reaches the loop end.
        if (!looped || span <= 0 || elapsed < end) return Math.min(elapsed, length);
        // Example: start 10, end 30, count 2. Elapsed 45 gives 10 + 35 % 20 = 25. From 70 on, the
        // tail plays, so elapsed 75 gives 35.
        if (count <= 0 || elapsed < end + span * count) return start + (elapsed - start) % span;
        return Math.min(length, elapsed - span * count);
    }

    /**
     * Moves a turned torso's pivot so it turns about the hips instead of the neck: adds
     * {@code H - R * H} for the hip point H to {@code pivot}.
     */
    public static void bodyPivot(double[] rot, double[] pivot) {
        double[] m = matrix(rot);
        // R * (0, HIP_Y, 0) is the middle column times HIP_Y.
        pivot[0] += -m[1] * HIP_Y;
        pivot[1] += HIP_Y - m[4] * HIP_Y;
        pivot[2] += -m[7] * HIP_Y;
    }

    /**
     * Carries a part on the turned torso: its rotation becomes torso times its own, and its pivot
     * follows its resting joint {@code rest} as the torso turns about the hips. Any offset of the
     * part's pivot from rest (such as sneaking) is kept.
     */
    public static void composeOnTorso(double[] body, double[] local, double[] rest,
                                      double[] composedOut, double[] pivotOut) {
        double[] b = matrix(body);
        double[] m = mul(b, matrix(local));
        eulerZYX(m, composedOut);
        // The rest joint is taken relative to the hip, turned with the torso, and then moved back
        // by the hip height.
        double rx = rest[0], ry = rest[1] - HIP_Y, rz = rest[2];
        pivotOut[0] += b[0] * rx + b[1] * ry + b[2] * rz - rest[0];
        pivotOut[1] += HIP_Y + b[3] * rx + b[4] * ry + b[5] * rz - rest[1];
        pivotOut[2] += b[6] * rx + b[7] * ry + b[8] * rz - rest[2];
    }

    /** From one angle (radians) toward another by {@code w}, the short way round. */
    public static double blendRotation(double from, double to, double w) {
        // The difference is reduced to -π..π. Example: going from 350° to 10° turns +20°, not
        // -340°.
        double d = Math.IEEEremainder(to - from, Math.PI * 2);
        return from + d * w;
    }

    public static double blendPivot(double from, double to, double w) {
        return from + (to - from) * w;
    }

    /** Row-major {@code Rz * Ry * Rx} for angles {x, y, z} in radians. */
    static double[] matrix(double[] rot) {
        double cx = Math.cos(rot[0]), sx = Math.sin(rot[0]);
        double cy = Math.cos(rot[1]), sy = Math.sin(rot[1]);
        double cz = Math.cos(rot[2]), sz = Math.sin(rot[2]);
        return new double[] {
            cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx,
            sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx,
            -sy, cy * sx, cy * cx,
        };
    }

    private static double[] mul(double[] a, double[] b) {
        double[] out = new double[9];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                out[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
        return out;
    }

    /**
     * Splits a row-major rotation matrix into angles {x, y, z} (radians) with
     * {@code m = Rz(z) * Ry(y) * Rx(x)}, the order model parts apply them in. At the poles
     * (y = ±90°) z is taken as 0.
     */
    public static void eulerZYX(double[] m, double[] out) {
        // The clamp keeps asin defined when rounding pushes the value just past ±1.
        double sy = Math.max(-1.0, Math.min(1.0, -m[6]));
        out[1] = Math.asin(sy);
        // Near the poles, x and z turn about the same axis, so the whole turn goes into x.
        if (Math.abs(sy) < 0.999999) {
            out[0] = Math.atan2(m[7], m[8]);
            out[2] = Math.atan2(m[3], m[0]);
        } else {
            out[0] = Math.atan2(-m[5], m[4]);
            out[2] = 0.0;
        }
    }
}
