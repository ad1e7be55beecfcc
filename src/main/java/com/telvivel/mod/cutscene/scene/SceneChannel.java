package com.telvivel.mod.cutscene.scene;

import com.telvivel.mod.emote.EmoteSampler;

/**
 * An immutable keyframed (or constant) channel of N doubles. Sampling is a binary search for the
 * bracketing pair plus an eased ({@link EmoteSampler#ease}) or Catmull-Rom interpolation; values
 * hold before the first and after the last key.
 *
 * Procedural sine waves may be layered on top of the keyframes, one component each.
 */
public final class SceneChannel {
    private final int dim;
    /** Key times, strictly increasing; length ≥ 1. */
    private final double[] times;
    /** values[key][component]. */
    private final double[][] values;
    /** Easing per segment; -1 = use {@link #defaultEase}, 1 = hold, 15 = Catmull-Rom. */
    private final int[] ease;
    private final int defaultEase;
    private final Wave[] waves;

    /** One additive term amp·sin(freq·t+phase) on {@code component}; {@code abs} rectifies the
     *  sine, and a non-null {@code envelope} scales the amplitude by its sampled value. */
    public record Wave(int component, double amp, double freq, double phase, boolean abs, SceneChannel envelope) {
    }

    SceneChannel(int dim, double[] times, double[][] values, int[] ease, int defaultEase, Wave[] waves) {
        this.dim = dim;
        this.times = times;
        this.values = values;
        this.ease = ease;
        this.defaultEase = defaultEase;
        this.waves = waves;
    }

    /** A single-key channel holding {@code value} forever. */
    public static SceneChannel constant(double... value) {
        // The value is cloned so later changes to the caller's array do not reach the channel. The
        // single key at time 0 means every t returns this value.
        return new SceneChannel(value.length, new double[]{0}, new double[][]{value.clone()},
                new int[]{-1}, 2, new Wave[0]);
    }

    public int dim() {
        return dim;
    }

    /** True when the channel has more than one key or any wave. */
    public boolean animated() {
        // A single-key channel with no waves returns the same result at every t, so callers may
        // sample it once.
        return times.length > 1 || waves.length > 0;
    }

    /** Convenience for scalar channels: the first component at time t. */
    public double sample(double t) {
        // A fresh array per call; the multi-component overload avoids that allocation.
        double[] out = new double[dim];
        sample(t, out);
        return out[0];
    }

    /** Sample at time t into the first dim slots of {@code out}; waves add on top at any t. */
    public void sample(double t, double[] out) {
        int n = times.length;
        // Before or at the first key the first value holds; with one key this branch covers t up
        // to times[0], and the next branch covers everything after it.
        if (t <= times[0]) {
            System.arraycopy(values[0], 0, out, 0, dim);
        } else if (t > times[n - 1]) {
            System.arraycopy(values[n - 1], 0, out, 0, dim);
        } else {
            // first key index lo with t <= times[lo] → segment [lo-1, lo]
            int lo = 1, hi = n - 1;
            // Search starts at 1 because t is already known to be past times[0], so lo-1 is always
            // a valid segment start.
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (t <= times[mid]) hi = mid;
                else lo = mid + 1;
            }
            int s = lo - 1;
            double[] v0 = values[s], v1 = values[lo];
            // The ease stored on the segment's first key governs that whole segment.
            int e = ease[s] >= 0 ? ease[s] : defaultEase;
            if (e == EmoteSampler.HOLD) {
                System.arraycopy(v0, 0, out, 0, dim);
            } else {
                // Keys must be strictly increasing or this divides by zero. With keys at 2 and 4,
                // t=3 gives u=0.5.
                double u = (t - times[s]) / (times[lo] - times[s]);
                if (e == EmoteSampler.CATMULL) {
                    // At the ends, the missing neighbour is replaced by the endpoint itself, which
                    // flattens the curve's tangent there.
                    double[] prev = s == 0 ? v0 : values[s - 1];
                    double[] next = lo == n - 1 ? v1 : values[lo + 1];
                    for (int j = 0; j < dim; j++) {
                        out[j] = catmullRom(prev[j], v0[j], v1[j], next[j], u);
                    }
                } else {
                    double w = EmoteSampler.ease(e, u);
                    for (int j = 0; j < dim; j++) out[j] = v0[j] + (v1[j] - v0[j]) * w;
                }
            }
        }
        // Waves are added after the key value, so they still move the output before the first key
        // and after the last.
        for (Wave w : waves) {
            double s = Math.sin(w.freq() * t + w.phase());
            double warp = w.abs() ? Math.abs(s) : s;
            // The envelope is sampled as a scalar, so only its first component scales the
            // amplitude.
            double amp = w.envelope() == null ? w.amp() : w.amp() * w.envelope().sample(t);
            out[w.component()] += amp * warp;
        }
    }

    private static double catmullRom(double prev, double from, double to, double next, double u) {
        return 0.5 * (2 * from + (-prev + to) * u
                + (2 * prev - 5 * from + 4 * to - next) * u * u
                + (-prev + 3 * from - 3 * to + next) * u * u * u);
    }
}
