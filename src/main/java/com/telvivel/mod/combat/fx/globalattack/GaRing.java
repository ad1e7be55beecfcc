package com.telvivel.mod.combat.fx.globalattack;

import java.util.Arrays;
import java.util.List;

/**
 * Outward-travelling ring front. Its azimuthal radius profile r(φ) is built from the
 * (radius, azimuth) pairs of all emitters, smoothed with a Gaussian kernel over azimuth and
 * pulled slightly toward their mean radius.
 */
public final class GaRing {
    public static final double SIGMA = 8.0;      // smoothing kernel width (deg)
    public static final double PULL  = 0.050;    // weight of the mean radius in every bin
    public static final double R0    = 13.0;     // birth radius
    public static final double V_ZONE = 3.4;     // front speed after t = 128
    /**
     * Used both for every bin and for maxR, so fade and alive still have a finite limit with no
     * emitters.
     */
    private static final double EMPTY_R = 25.75; // fallback radius when there are no emitters

    private final double[] rPhi = new double[360];
    private double maxR = EMPTY_R;

    /** (radius, azimuth) from every emitter → smoothed per-degree profile. */
    public void build(List<double[]> radiusAzimuth) {
        int n = radiusAzimuth.size();
        if (n == 0) { Arrays.fill(rPhi, EMPTY_R); maxR = EMPTY_R; return; }
        double mean = 0; maxR = 0;
        for (double[] ra : radiusAzimuth) { mean += ra[0]; maxR = Math.max(maxR, ra[0]); }
        mean /= n;
        for (int d = 0; d < 360; d++) {
            // The mean acts as one extra sample of weight PULL present in every bin, so a bin far
            // from all emitters falls back to the mean instead of dividing by near zero.
            double num = PULL * mean, den = PULL;
            for (double[] ra : radiusAzimuth) {
                // Shortest angle between the bin and the emitter, 0..180; e.g. d = 350 and azimuth
                // 10 gives 20, not 340.
                double dp = Math.abs(((d - ra[1] + 540) % 360) - 180); // wrapping azimuth distance
                double w = Math.exp(-0.5 * (dp / SIGMA) * (dp / SIGMA));
                num += w * ra[0]; den += w;
            }
            rPhi[d] = num / den;
        }
    }

    /** Smoothed radius at azimuth (deg), linearly interpolated between bins. */
    public double profile(double azDeg) {
        // Double modulo maps negative angles into [0, 360), e.g. -30 → 330.
        double a = ((azDeg % 360) + 360) % 360;
        int i = (int) Math.floor(a);
        double f = a - i;
        // The upper neighbour wraps, so azimuth 359.5 blends bins 359 and 0.
        return rPhi[i % 360] * (1 - f) + rPhi[(i + 1) % 360] * f;
    }

    /** Front radius at time t: NaN before t = 122, an eased rise from R₀ to the profile by
     *  t = 128, then linear growth at {@link #V_ZONE}. */
    public double radius(double azDeg, double t) {
        if (t < 122.0) return Double.NaN;
        double rp = profile(azDeg);
        // At t = 128 both branches give the profile value, so the front is continuous where the
        // ease-in hands over to constant speed.
        return t <= 128.0 ? R0 + (rp - R0) * Math.pow((t - 122.0) / 6.0, 1.6) : rp + V_ZONE * (t - 128.0);
    }

    /** 1 up to maxR + 3, smoothly falling to 0 at maxR + 6. */
    public double fade(double r) {
        double k = (r - (maxR + 3.0)) / 3.0;
        k = k <= 0 ? 0 : (k >= 1 ? 1 : k);
        // Smoothstep on k, e.g. r = maxR + 4.5 gives k = 0.5 and fade 0.5.
        return 1 - k * k * (3 - 2 * k);
    }

    /** Largest emitter radius from the last {@link #build}. */
    public double maxR() { return maxR; }

    /** Alive from t = 122 until even the smallest point of the front is beyond maxR + 6. */
    public boolean alive(double t) {
        if (t < 122.0) return false;
        double minR = Double.MAX_VALUE;
        for (double r : rPhi) minR = Math.min(minR, r);
        // Up to t = 128 the front is taken as R0 everywhere; after that the slowest (smallest) bin
        // decides, so every point is past the fade before the ring dies.
        double r = t <= 128.0 ? R0 : minR + V_ZONE * (t - 128.0);
        return r < maxR + 6.0;
    }
}
