package com.telvivel.mod.cutscene.theater;

import com.telvivel.mod.cutscene.scene.Scene;

/**
 * The tale's lights: the scene's torches and animated lights are gathered as
 * candidates every frame and the {@link #MAX} strongest are kept.
 */
final class TaleLights {

    /** The most lights kept per frame. */
    static final int MAX = 8;

    /** The most candidates considered per frame. */
    private static final int CANDIDATES = 64;

    /** Kept lights, {@code xyz = position, w = falloff range}, linear. */
    final float[] pos = new float[MAX * 4];
    /** Kept lights, {@code rgb = color, w = the decay exponent}, linear. */
    final float[] col = new float[MAX * 4];
    /**
     * Number of valid entries in pos and col; slots past it hold stale data from earlier frames.
     */
    int count;

    // Fixed-size candidate scratch, rebuilt every frame.
    private final float[] candPos = new float[CANDIDATES * 4];
    private final float[] candCol = new float[CANDIDATES * 4];
    private final double[] strength = new double[CANDIDATES];
    private final double[] lp = new double[3];

    /**
     * The kept lights for the frame at {@code t}. Lights whose intensity is
     * currently zero or below are not candidates.
     */
    TaleLights at(Scene scene, double t) {
        int n = 0;
        for (Scene.Torch tc : scene.torches()) {
            // Torches fill candidates first, so once 64 is reached, later torches and every
            // animated light are skipped.
            if (n == CANDIDATES) {
                break;
            }
            double intensity = tc.intensity().sample(t);
            if (intensity <= 0.0) {
                continue;
            }
            // A torch's light sits at its block center, 0.85 up from the block origin.
            n = candidate(n, tc.at()[0] + 0.5, tc.at()[1] + 0.85, tc.at()[2] + 0.5, tc.distance(), TaleColor.light(tc.color(), intensity), tc.decay());
        }
        for (Scene.Light l : scene.lights()) {
            if (n == CANDIDATES) {
                break;
            }
            double intensity = l.intensity().sample(t);
            if (intensity <= 0.0) {
                continue;
            }
            l.pos().sample(t, lp);
            n = candidate(n, lp[0], lp[1], lp[2], l.distance(), TaleColor.light(l.color(), intensity), l.decay());
        }
        // A picked candidate is marked negative in place so it is not picked again.
        count = 0;
        // With at most MAX candidates all are kept in gathering order, skipping the selection.
        if (n <= MAX) {
            for (int i = 0; i < n; i++) {
                keep(i);
            }
            return this;
        }
        for (int k = 0; k < MAX; k++) {
            int best = -1;
            for (int i = 0; i < n; i++) {
                // Strength is luminance and never negative, so -1 safely marks a candidate already
                // taken; ties go to the earlier index.
                if (strength[i] >= 0.0 && (best < 0 || strength[i] > strength[best])) {
                    best = i;
                }
            }
            keep(best);
            strength[best] = -1.0;
        }
        return this;
    }

    private int candidate(int i, double x, double y, double z, double distance, float[] c, double decay) {
        candPos[i * 4] = (float) x;
        candPos[i * 4 + 1] = (float) y;
        candPos[i * 4 + 2] = (float) z;
        candPos[i * 4 + 3] = (float) distance;
        candCol[i * 4] = c[0];
        candCol[i * 4 + 1] = c[1];
        candCol[i * 4 + 2] = c[2];
        candCol[i * 4 + 3] = (float) decay;
        // Rec. 709 luminance weights, so green-heavy lights rank stronger than blue ones of equal
        // channel values.
        strength[i] = 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
        return i + 1;
    }

    private void keep(int i) {
        System.arraycopy(candPos, i * 4, pos, count * 4, 4);
        System.arraycopy(candCol, i * 4, col, count * 4, 4);
        count++;
    }

    /**
     * Adds each kept light's contribution, weighted by {@code share}, at a
     * point: a power-law falloff by the light's decay exponent, smoothly cut
     * to zero at its range when it has one.
     */
    void addAt(double x, double y, double z, double share, float[] sum) {
        for (int i = 0; i < count; i++) {
            double dx = pos[i * 4] - x, dy = pos[i * 4 + 1] - y, dz = pos[i * 4 + 2] - z;
            // A floor on distance avoids dividing by zero when the point sits on the light.
            double dist = Math.max(Math.sqrt(dx * dx + dy * dy + dz * dz), 1.0e-4);
            // The 0.01 floor caps a light's gain at 100 close in, whatever the decay exponent.
            double falloff = 1.0 / Math.max(Math.pow(dist, col[i * 4 + 3]), 0.01);
            double cutoff = pos[i * 4 + 3];
            // A range of zero or below means no cutoff: the falloff is pure power law.
            if (cutoff > 0) {
                // Window is 1 at the light and 0 at the range; squared so it fades smoothly, e.g.
                // half range gives (1-0.0625)^2 ≈ 0.88.
                double r = Math.min(1.0, Math.max(0.0, 1.0 - Math.pow(dist / cutoff, 4.0)));
                falloff *= r * r;
            }
            for (int c = 0; c < 3; c++) {
                sum[c] += (float) (col[i * 4 + c] * falloff * share);
            }
        }
    }
}
