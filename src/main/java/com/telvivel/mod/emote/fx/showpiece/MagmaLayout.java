package com.telvivel.mod.emote.fx.showpiece;

import net.minecraft.world.phys.Vec3;

/**
 * The crack web: nine radial fractures branch outward from the impact
 * centre, and five connectors bridge the gaps between neighbouring ones,
 * so the whole floor ends up netted in lava lines.
 */
final class MagmaLayout {

    static final int RADIAL = 9;
    static final int CROSS = 5;
    static final int NODES = 6;
    static final int CROSS_NODES = 3;

    private final double[][][] cracks = new double[RADIAL + CROSS][][];

    MagmaLayout(long seed) {
        // A random base angle rotates the whole web per seed; each crack is then jittered by up to
        // ±0.25 rad off its even 40° slot.
        double base = Kit.hash(seed, 1) * Math.PI * 2;
        for (int k = 0; k < RADIAL; k++) {
            double a = base + Math.PI * 2 * k / RADIAL
                    + Kit.signed(seed, 10 + k) * 0.25;
            double cx = Math.cos(a), cz = Math.sin(a);
            // Cracks start 0.12–0.22 from the centre and run 1.0–1.9 further, so tips reach at
            // most about 2.1, inside the 2.5 on-screen radius.
            double start = 0.12 + 0.10 * Kit.hash(seed, 20 + k);
            double len = 1.0 + 0.9 * Kit.hash(seed, 30 + k);
            double[][] pts = new double[NODES][];
            for (int i = 0; i < NODES; i++) {
                double s = start + len * i / (double) (NODES - 1);
                // small sideways kinks, so the break isn't laser-straight
                double kink = i == 0 ? 0 : Kit.signed(seed, 40 + k * 16 + i) * 0.08;
                // The kink is applied perpendicular to the ray: (cx, cz) is rotated by 90° and
                // scaled by kink.
                pts[i] = new double[] { cx * s - cz * kink, cz * s + cx * kink };
            }
            cracks[k] = pts;
        }
        // connectors: from a node on one crack over to a node on its neighbour
        for (int c = 0; c < CROSS; c++) {
            // Neighbour k2 wraps, so crack 8 links back to crack 0. Different connectors may pick
            // the same pair.
            int k = (int) (Kit.hash(seed, 200 + c) * RADIAL);
            int k2 = (k + 1) % RADIAL;
            // Node indices 2 or 3 keep connectors in the middle of the six-node cracks.
            int i = 2 + (int) (Kit.hash(seed, 210 + c) * 2);
            int j = 2 + (int) (Kit.hash(seed, 220 + c) * 2);
            double[] a = cracks[k][i];
            double[] b = cracks[k2][j];
            double mx = (a[0] + b[0]) * 0.5, mz = (a[1] + b[1]) * 0.5;
            // nudge the midpoint so the link isn't a straight line
            double kick = Kit.signed(seed, 230 + c) * 0.08;
            // Connectors share endpoint arrays with the radial cracks. Changing a node in place
            // would move both.
            cracks[RADIAL + c] = new double[][] {
                    a, { mx + kick, mz - kick }, b };
        }
    }

    int count() {
        return cracks.length;
    }

    boolean radial(int k) {
        return k < RADIAL;
    }

    /** Radial cracks open one after another out of the centre; the
     *  cross-links fill in later, weaving the web. */
    float opensAt(int k) {
        // Radials start every 0.6 ticks, the last at 4.8. Connectors start at 6, 7, … 10, after
        // all radials have begun.
        return radial(k) ? k * 0.6f : 6f + (k - RADIAL) * 1.0f;
    }

    float opensOver(int k) {
        return radial(k) ? 8f : 6f;
    }

    Vec3[] crack(int k, Vec3 origin) {
        double[][] c = cracks[k];
        Vec3[] o = new Vec3[c.length];
        for (int i = 0; i < c.length; i++) {
            o[i] = origin.add(c[i][0], 0, c[i][1]);
        }
        return o;
    }

    /** A point somewhere on the break web. */
    Vec3 pointOn(Vec3 origin, double crackRoll, double alongRoll) {
        // The clamp keeps a crackRoll of 1.0 inside the array. Segment i is clamped the same way
        // so that i + 1 stays valid.
        double[][] c = cracks[Math.min(cracks.length - 1, (int) (crackRoll * cracks.length))];
        double pos = alongRoll * (c.length - 1);
        int i = Math.min(c.length - 2, (int) pos);
        double f = pos - i;
        return origin.add(c[i][0] + (c[i + 1][0] - c[i][0]) * f, 0,
                c[i][1] + (c[i + 1][1] - c[i][1]) * f);
    }
}
