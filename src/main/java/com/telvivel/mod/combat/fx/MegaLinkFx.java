package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Mega-evolution link beam from the band to the heart point: three helical prism-coloured
 * strands around a white spine, glow puffs travelling along the strands, short wisps curling off
 * them, and a glow at the band.
 */
final class MegaLinkFx {

    private MegaLinkFx() {
    }

    private static final double TAU = Math.PI * 2.0;
    private static final int WHITE = 0xFFFFFFFF;
    /** Colours cycled along the strands. */
    private static final int[] PRISM = {0xFFFF3DF0, 0xFF3DEBFF, 0xFFFFD43D, 0xFF9B5CFF};
    /** Same number of nodes every frame; only their displacement varies. */
    private static final int NODES = 40;

    static void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
                     Vec3 band, Vec3 heart, float reach, float alpha, double time, long seed) {
        Vec3 d = heart.subtract(band);
        double len = d.length();
        // Nothing is drawn for a degenerate beam, a nearly invisible one or one that has not
        // started to extend; this also keeps the division by len below away from zero.
        if (len < 1e-3 || alpha < 0.01f || reach <= 0f) {
            return;
        }
        Vec3 f = d.scale(1.0 / len);
        // Side axes come from crossing the beam direction with world up; a vertical beam makes
        // that cross product vanish, so the x axis is used instead.
        Vec3 s1 = f.cross(new Vec3(0, 1, 0));
        if (s1.lengthSqr() < 1e-6) {
            s1 = new Vec3(1, 0, 0);
        }
        s1 = s1.normalize();
        // s1 and s2 are unit vectors perpendicular to the beam and to each other, spanning the
        // plane the helix turns in.
        Vec3 s2 = f.cross(s1).normalize();
        /* Strand spread grows with beam length up to a cap; surge is one shared brightness pulse. */
        double spread = Math.min(0.34, 0.12 + len * 0.03);
        // The two sines multiply, so surge stays within 0.64 to 1.0.
        float surge = 0.82f + 0.18f * (float) (Math.sin(time * 23.0) * Math.sin(time * 7.3 + 1.0));

        /* Three strands, each phase-shifted by a third of a turn around the axis. */
        for (int k = 0; k < 3; k++) {
            Vec3[] pts = new Vec3[NODES];
            float[] glowW = new float[NODES];
            float[] coreW = new float[NODES];
            float[] glowA = new float[NODES];
            float[] coreA = new float[NODES];
            int[] glowC = new int[NODES];
            int[] coreC = new int[NODES];
            for (int i = 0; i < NODES; i++) {
                // s runs from 0 at the band to reach at the last node; it is a fraction of d, so a
                // reach of 1 ends exactly at the heart.
                double s = reach * i / (NODES - 1.0);
                pts[i] = strand(band, d, s1, s2, spread, s, k, time);
                // lead fades the growing tip over the last twelfth of a block of parameter, and
                // root fades the band end; at s = 0 root is 0.35, and at s = reach lead is 0.25.
                float lead = (float) Math.min(1.0, (reach - s) * 12.0 + 0.25);
                float root = (float) Math.min(1.0, s * 10.0 + 0.35);
                float taper = Math.min(lead, root);
                /* Colour scrolls along the strand over time; the core is the same hue mixed toward white. */
                int hue = prismAt(s * 3.0 - time * 2.2 + k);
                glowW[i] = 0.160f * taper;
                coreW[i] = 0.055f * taper;
                glowC[i] = hue;
                coreC[i] = FxGeometry.lerpColor(hue, WHITE, 0.55f);
                glowA[i] = 0.42f * alpha * surge * taper;
                coreA[i] = 0.95f * alpha * surge * taper;
            }
            // The wide glow pass is drawn before the narrow core, so the core is laid over it.
            FxGeometry.softStrand(out, cam, left, up, pts, glowW, glowC, glowA);
            FxGeometry.softStrand(out, cam, left, up, pts, coreW, coreC, coreA);
        }

        /* White central spine with a slight wobble. */
        Vec3[] spine = new Vec3[NODES];
        float[] spineW = new float[NODES];
        float[] spineA = new float[NODES];
        int[] spineC = new int[NODES];
        for (int i = 0; i < NODES; i++) {
            double s = reach * i / (NODES - 1.0);
            // The sin(PI * s) envelope pins the wobble to zero at both ends when reach is 1.
            double wobble = 0.04 * Math.sin(Math.PI * s) * Math.sin(TAU * (s * 5.0 + time * 6.1));
            spine[i] = band.add(d.scale(s)).add(s1.scale(wobble)).add(s2.scale(wobble * 0.6));
            spineW[i] = 0.040f;
            spineC[i] = WHITE;
            spineA[i] = 0.9f * alpha * surge * (float) Math.min(1.0, (reach - s) * 12.0 + 0.25);
        }
        FxGeometry.softStrand(out, cam, left, up, spine, spineW, spineC, spineA);

        /* Glow puffs travelling along the strands. */
        for (int k = 0; k < 6; k++) {
            // Six puffs spaced a sixth of a lap apart, two per strand (k % 3), each looping from
            // the band to reach.
            double q = frac(time * 2.8 + k / 6.0) * reach;
            Vec3 p = strand(band, d, s1, s2, spread, q, k % 3, time);
            FxGeometry.puff(out, cam, left, up, p.x, p.y, p.z, 0.10f, WHITE,
                    prismAt(q * 3.0 - time * 2.2 + k), 0.95f * alpha, 12);
        }

        /* Short wisps curling outward from seeded points on the strands, respawning each lap. */
        for (int k = 0; k < 9; k++) {
            // A per-wisp hash offset desynchronises the laps; each lap lasts 0.45 time units.
            double cycle = time / 0.45 + hash(seed, k);
            long lap = (long) Math.floor(cycle);
            double wv = cycle - lap;
            // Mixing the lap into the seed gives a new start point and angle on every lap, while
            // staying the same within a lap.
            double s0 = hash(seed + lap, k) * reach;
            double a = TAU * hash(seed + lap, k + 20);
            Vec3 p0 = strand(band, d, s1, s2, spread, s0, k % 3, time);
            Vec3[] wisp = new Vec3[6];
            float[] ww = new float[6];
            float[] wa = new float[6];
            int[] wc = new int[6];
            for (int i = 0; i < 6; i++) {
                // wv grows from 0 to 1 over the lap, so the wisp extends outward as it ages.
                double q = wv * i / 5.0;
                double turn = a + q * 2.2;
                Vec3 outward = s1.scale(Math.cos(turn)).add(s2.scale(Math.sin(turn)));
                wisp[i] = p0.add(outward.scale(q * 0.75)).add(f.scale(q * 0.25));
                // Width narrows from 0.072 at the root to 0.022 at the last node.
                ww[i] = (float) (0.060 * (1.0 - i / 6.0) + 0.012);
                wc[i] = prismAt(k + q * 2.0);
                /* Brightest at the tip, fading as the wisp ages. */
                wa[i] = (float) ((1.0 - wv) * (i / 5.0)) * 0.85f * alpha;
            }
            FxGeometry.softStrand(out, cam, left, up, wisp, ww, wc, wa);
        }

        /* Bright core puff and a wider halo at the band. */
        FxGeometry.puff(out, cam, left, up, band.x, band.y, band.z,
                0.22f + 0.06f * surge, WHITE, prismAt(time * 3.0), alpha * surge, 16);
        FxGeometry.puff(out, cam, left, up, band.x, band.y, band.z, 0.60f,
                prismAt(time * 3.0 + 1.0), prismAt(time * 3.0 + 2.0), 0.38f * alpha * surge, 18);
    }

    /** Point on strand k at parameter s: the straight line plus a rotating helical offset. */
    private static Vec3 strand(Vec3 band, Vec3 d, Vec3 s1, Vec3 s2, double spread,
                               double s, int k, double time) {
        // The sin(PI * s) envelope keeps the helix on the axis at the band and at s = 1; the
        // second factor breathes between 0.5 and 1.0 of spread.
        double amp = spread * Math.sin(Math.PI * s)
                * (0.75 + 0.25 * Math.sin(time * 11.0 + k * 2.1 + s * 9.0));
        /* Small ripple added to the helix radius. */
        double turbulence = 0.035 * Math.sin(TAU * (s * 6.5 + time * 4.7) + k);
        // Adding k thirds of a turn spaces the three strands 120 degrees apart.
        double ph = TAU * (s * 2.4 - time * 1.9) + TAU * k / 3.0;
        double radius = amp + turbulence * Math.sin(Math.PI * s);
        return band.add(d.scale(s))
                .add(s1.scale(Math.cos(ph) * radius))
                .add(s2.scale(Math.sin(ph) * radius));
    }

    private static int prismAt(double phase) {
        // q is the phase wrapped into [0, 4), also for negative phases; for example, -0.5 gives
        // 3.5, which blends the last colour halfway into the first.
        double q = phase - Math.floor(phase / PRISM.length) * PRISM.length;
        int i = (int) Math.floor(q);
        return FxGeometry.lerpColor(PRISM[i % PRISM.length], PRISM[(i + 1) % PRISM.length],
                (float) (q - i));
    }

    private static double frac(double x) {
        return x - Math.floor(x);
    }

    /**
     * Deterministic hash of (seed, n) giving a double in [0, 1); the top 53 bits fill the mantissa
     * exactly.
     */
    static double hash(long seed, long n) {
        long h = seed * 0x9E3779B97F4A7C15L + n * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // Unsigned shift by 11 keeps 53 bits, so the result is never negative and never reaches 1.
        return (double) (h >>> 11) * 0x1.0p-53;
    }
}
