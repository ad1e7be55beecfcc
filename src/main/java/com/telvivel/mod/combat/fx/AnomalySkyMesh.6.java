package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

/**
 * Sky geometry for the three anomaly acts: haze and dust banks, canopy and
 * fog puffs, light shafts, heat fans and pollen motes.
 *
 * <p>Every element runs on an age/period/seed cycle: the static seed picks the
 * element's period, while the generation-dependent seed re-rolls its look each
 * cycle, and an envelope fades it in and out at the ends of the cycle.
 */
final class AnomalySkyMesh {
    private static double now;
    private static long gen;
    // Scratch output of dir(): the current direction.
    private static float qx;
    private static float qy;
    private static float qz;
    // Scratch output of basis(): the two tangent axes around a direction.
    private static float ex;
    private static float ey;
    private static float ez;
    private static float nx;
    private static float ny;
    private static float nz;
    // Node buffers filled before streak(): position, width and alpha per node.
    private static final float[] LX;
    private static final float[] LY;
    private static final float[] LZ;
    private static final float[] LW;
    private static final float[] LA;

    /* ------------------------------------------------------------------ *
     * Grass Flat — undulating green and yellow haze with rolling-canopy puffs.
     * ------------------------------------------------------------------ */
    private static final class Grass {
        static final int HAZE = 10;
        static final int CLUMPS = 22;
        static final int SHAFTS = 9;
        static final int POLLEN = 220;

        static final float[] HAZE_LOW = {0.42F, 0.52F, 0.24F};
        static final float[] HAZE_HIGH = {0.62F, 0.72F, 0.36F};
        static final float[] LEAF_LOW = {0.05F, 0.12F, 0.05F};
        static final float[] LEAF_HIGH = {0.12F, 0.22F, 0.09F};
        static final float[] SHAFT = {0.80F, 0.90F, 0.45F};
        static final float[] POLLEN_GLOW = {1.00F, 0.90F, 0.42F};
        static final float[] POLLEN_CORE = {1.00F, 0.97F, 0.72F};

        /** Broad undulating green and yellow strokes — horizon bands. */
        static void haze(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < HAZE; k++) {
                long s = seed(27182, k, 0);
                // The period comes from the static seed only. Re-rolling it with gen would move
                // the cycle boundary that cycle() measures age against.
                float period = hf(s, 1, 60, 100);
                float age = cycle(s, period);

                // Mixing gen into the seed re-rolls position, drift and colour each cycle, while s
                // keeps the period fixed so the cycle length never changes.
                long q = seed(27183, k, gen);
                float u = age / period;
                // Fades in over the first 20% of the cycle and out over the last 20%. For example,
                // u = 0.1 gives smooth(0.5) on the way in, and u = 0.9 gives 1 - smooth(0.5) on
                // the way out.
                float env = smooth(u / 0.2F) * (1.0F - smooth((u - 0.8F) / 0.2F));

                // The azimuth drifts backward by rate * age. The rate is at most 0.30 deg/s, so
                // over a 100 s period the bank moves at most 30 degrees.
                bank(out, hf(q, 1, 0, 360) - hf(q, 2, 0.10F, 0.30F) * age,
                        hf(q, 3, -6, 10), hf(q, 4, 20, 36), hf(q, 5, 3, 6),
                        HAZE_LOW, HAZE_HIGH,
                        hf(q, 6, 0.18F, 0.30F) * env, hf(q, 7, 0, 50), age * 0.03F);
            }
        }

        /** Rolling-canopy puffs: one main puff with three smaller puffs around it. */
        static void canopy(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < CLUMPS; k++) {
                long s = seed(51824, k, 0);
                // This uses the absolute clock rather than a cycle age, so canopy puffs never
                // re-roll. They only drift slowly westward and are never faded out.
                float az = (float) ((hf(s, 1, 0, 360) - 0.08 * now) % 360.0);
                float el = hf(s, 2, 36, 82) + 0.6F * wave(hf(s, 6, 0.05F, 0.12F), hf(s, 7, 0, 6.2831855F));
                float ra = hf(s, 3, 8, 15) * Mth.DEG_TO_RAD;

                dir(az * Mth.DEG_TO_RAD, el * Mth.DEG_TO_RAD);
                // The cull radius is padded 1.6x so that satellite puffs, which sit up to 1.05 ra
                // from the centre plus their own radius, are not clipped at the view edge.
                if (!visible(qx, qy, qz, ra * 1.6F)) {
                    continue;
                }
                // These are copied out of the scratch fields, because the dir() and basis()
                // scratch state would be overwritten by later calls.
                float px = qx;
                float py = qy;
                float pz = qz;
                basis(px, py, pz);
                // The tangent axes are saved as well, because the puff() calls below may reuse the
                // scratch basis.
                float bx = ex;
                float by = ey;
                float bz = ez;
                float ux = nx;
                float uy = ny;
                float uz = nz;

                float a = hf(s, 5, 0.32F, 0.50F);
                puff(out, 100.0F, px, py, pz, bx, by, bz, ux, uy, uz, ra, ra * hf(s, 4, 0.6F, 0.85F),
                        16, LEAF_LOW, LEAF_HIGH, a);
                for (int j = 0; j < 3; j++) {
                    float ang = hf(s, 10 + j, 0, 6.2831855F);
                    float off = hf(s, 20 + j, 0.7F, 1.05F) * ra;
                    float ox = Mth.cos(ang) * off;
                    // The vertical offset is squashed to 0.7 so the satellites spread wider than
                    // they stand tall, matching the flattened main puff.
                    float oy = Mth.sin(ang) * off * 0.7F;
                    float r = hf(s, 30 + j, 0.3F, 0.5F) * ra;
                    puff(out, 100.0F, px + bx * ox + ux * oy, py + by * ox + uy * oy,
                            pz + bz * ox + uz * oy, bx, by, bz, ux, uy, uz, r, r * 0.8F,
                            8, LEAF_LOW, LEAF_HIGH, a * 0.9F);
                }
            }
        }

        /** Slanted light shafts from high up down to the horizon, widening toward the foot. */
        static void shafts(SpiritSkyMesh.Sink out) {
            final int nodes = 10;
            for (int k = 0; k < SHAFTS; k++) {
                long s = seed(23280, k, 0);
                float period = hf(s, 1, 24, 40);
                float age = cycle(s, period);

                long q = seed(23281, k, gen);
                float u = age / period;
                // The fade is asymmetric: 30% to fade in, and a fade out starting at 60% that
                // lasts to the end. The envelope therefore peaks briefly around u = 0.3 to 0.6.
                float env = smooth(u / 0.3F) * (1.0F - smooth((u - 0.6F) / 0.4F));
                float shimmer = 0.8F + 0.2F * (float) Mth.sin(6.2831855F * hf(q, 7, 0.08F, 0.20F) * age
                        + hf(q, 9, 0, 6.2831855F));
                float a = hf(q, 8, 0.06F, 0.12F) * env * shimmer;
                // Nearly invisible shafts are skipped before the ten-node direction loop is spent
                // on them.
                if (a < 0.004F) {
                    continue;
                }

                float az0 = hf(q, 1, 0, 360) + 0.15F * age;
                float slant = hf(q, 2, -8, 8);
                float top = hf(q, 3, 60, 78);
                float foot = hf(q, 4, -3, 5);

                float wTop = hf(q, 5, 0.8F, 1.6F);
                float wFoot = hf(q, 6, 4.0F, 7.5F);
                // The cull test uses the shaft midpoint and half its elevation span as radius. For
                // example, top 70 and foot 0 give a centre at 35 degrees and a radius of 35
                // degrees.
                dir((az0 + 0.5F * slant) * Mth.DEG_TO_RAD, 0.5F * (top + foot) * Mth.DEG_TO_RAD);
                if (!visible(qx, qy, qz, 0.5F * (top - foot) * Mth.DEG_TO_RAD)) {
                    continue;
                }

                for (int i = 0; i < nodes; i++) {
                    // t runs 0 to 1 inclusive from top to foot. This requires nodes to be at least
                    // 2, or the division is by zero.
                    float t = (float) i / (nodes - 1);
                    dir((az0 + slant * t) * Mth.DEG_TO_RAD, (top + (foot - top) * t) * Mth.DEG_TO_RAD);
                    LX[i] = qx;
                    LY[i] = qy;
                    LZ[i] = qz;
                    LW[i] = (wTop + (wFoot - wTop) * t) * Mth.DEG_TO_RAD;
                    // Along the length, alpha ramps up over the first 20% and fades from 55% to
                    // the foot, so both ends taper to zero.
                    LA[i] = a * smooth(t / 0.20F) * (1.0F - smooth((t - 0.55F) / 0.45F));
                }
                // streak() reads the first nodes entries of LX..LA. Those buffers must be at least
                // that long and are shared scratch, so they are not reentrant.
                streak(out, nodes, SHAFT);
            }
        }

        /** Pollen motes rising and twinkling: a faint glow around a bright core. */
        static void pollen(SpiritSkyMesh.Sink out) {
            // The cone-cosine limit is precomputed once for the 2 degree mote margin rather than
            // per mote.
            final float lim = cosLimit(2.0F * Mth.DEG_TO_RAD);
            for (int k = 0; k < POLLEN; k++) {
                long s = seed(36881, k, 0);
                float period = hf(s, 1, 40, 80);
                float age = cycle(s, period);

                long q = seed(36882, k, gen);
                float u = age / period;

                // Elevation rises linearly with age plus a small bob. A mote starting at 55
                // degrees and rising at 0.4 deg/s over 80 s can climb to about 87 degrees.
                float el = hf(q, 2, -20, 55) + hf(q, 3, 0.10F, 0.40F) * age
                        + 0.8F * (float) Mth.sin(6.2831855F * hf(q, 4, 0.05F, 0.15F) * age
                        + hf(q, 5, 0, 6.2831855F));
                float az = hf(q, 1, 0, 360) + hf(q, 6, -0.8F, 0.8F) * age;

                dir(az * Mth.DEG_TO_RAD, el * Mth.DEG_TO_RAD);
                if (!seen(qx, qy, qz, lim)) {
                    continue;
                }
                float tw = 0.65F + 0.35F * (float) Mth.sin(6.2831855F * hf(q, 7, 0.4F, 1.2F) * age
                        + hf(q, 8, 0, 6.2831855F));
                float a = smooth(u / 0.15F) * (1.0F - smooth((u - 0.8F) / 0.2F)) * tw * hf(q, 9, 0.5F, 0.9F);
                float size = hf(q, 10, 0.06F, 0.12F) * Mth.DEG_TO_RAD;

                float px = qx;
                float py = qy;
                float pz = qz;
                // The glow is drawn first at 4x size and 18% alpha, then the core on top.
                dot(out, px, py, pz, size * 4.0F, 8, POLLEN_GLOW, a * 0.18F);
                dot(out, px, py, pz, size, 8, POLLEN_CORE, a);
            }
        }
    }

    /* ------------------------------------------------------------------ *
     * Earth Flat — sand and dust sheets, low heat haze.
     * ------------------------------------------------------------------ */
    private static final class Earth {
        static final int BANDS = 16;
        static final int HEAT = 6;

        static final float[] DUST_LOW = {0.42F, 0.27F, 0.13F};
        static final float[] DUST_HIGH = {0.70F, 0.50F, 0.28F};
        static final float[] STREAK = {0.86F, 0.66F, 0.40F};
        static final float[] HEAT_COL = {1.00F, 0.60F, 0.26F};

        /** Broad dust sheets drifting sideways. */
        static void bands(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANDS; k++) {
                long s = seed(53335, k, 0);
                float period = hf(s, 1, 14, 24);
                float age = cycle(s, period);

                long q = seed(53336, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2F) * (1.0F - smooth((u - 0.75F) / 0.25F));

                // Dust drifts fast, at up to 9 deg/s. With a period of up to 24 s, a sheet can
                // travel more than 200 degrees in one cycle.
                bank(out, hf(q, 1, 0, 360) - hf(q, 2, 4, 9) * age,
                        hf(q, 3, -6, 36), hf(q, 4, 26, 50), hf(q, 5, 1.6F, 3.6F),
                        DUST_LOW, DUST_HIGH,
                        hf(q, 6, 0.22F, 0.40F) * env, hf(q, 7, 0, 50), age * 0.40F);
            }
        }

        /** Heat haze fans near the horizon, clustered around the azimuth of the heat anchor. */
        static void heat(SpiritSkyMesh.Sink out) {
            // The fan bearing is taken from the anchor's horizontal offset. atan2(x, -z) measures
            // azimuth from the -Z axis toward +X.
            float base = (float) Math.toDegrees(Math.atan2(Dome.HEAT_X, -Dome.HEAT_Z));
            for (int k = 0; k < HEAT; k++) {
                long s = seed(20135, k, 0);
                // Heat fans have no cycle. They sway only about ±4 degrees around a fixed offset
                // within ±50 degrees of the anchor bearing.
                float az = base + hf(s, 1, -50, 50) + 4.0F * wave(hf(s, 2, 0.01F, 0.03F), hf(s, 3, 0, 6.2831855F));
                float el = hf(s, 4, -2, 4);
                float ra = hf(s, 5, 14, 24) * Mth.DEG_TO_RAD;
                float rb = hf(s, 6, 3, 6) * Mth.DEG_TO_RAD;

                dir(az * Mth.DEG_TO_RAD, el * Mth.DEG_TO_RAD);
                // The cull uses ra, the larger half-extent, so a fan is dropped only when entirely
                // outside the view.
                if (!visible(qx, qy, qz, ra)) {
                    continue;
                }
                float px = qx;
                float py = qy;
                float pz = qz;
                basis(px, py, pz);
                float a = hf(s, 7, 0.06F, 0.10F) * (0.8F + 0.2F * wave(hf(s, 8, 0.08F, 0.15F),
                        hf(s, 9, 0, 6.2831855F)));
                fan(out, 100.0F, px, py, pz, ex, ey, ez, nx, ny, nz, ra, rb, 16, HEAT_COL, a);
            }
        }
    }

    /* ------------------------------------------------------------------ *
     * Flying Flat — cloud banks and sea fog.
     * ------------------------------------------------------------------ */
    private static final class Flying {
        static final int CLOUDS = 18;
        static final int SEA = 14;

        static final float[] CLOUD_LOW = {0.82F, 0.88F, 0.94F};
        static final float[] CLOUD_HIGH = {1.00F, 1.00F, 1.00F};
        static final float[] SEA_LOW = {0.74F, 0.82F, 0.90F};
        static final float[] SEA_HIGH = {0.98F, 0.99F, 1.00F};
        static final float[] STREAK = {1.00F, 1.00F, 1.00F};

        /** Cloud banks drifting around the horizon. */
        static void clouds(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < CLOUDS; k++) {
                long s = seed(61888, k, 0);
                float period = hf(s, 1, 30, 50);
                float age = cycle(s, period);

                long q = seed(61889, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2F) * (1.0F - smooth((u - 0.8F) / 0.2F));

                bank(out, hf(q, 1, 0, 360) - hf(q, 2, 1.5F, 3.5F) * age,
                        hf(q, 3, -24, 12), hf(q, 4, 18, 40), hf(q, 5, 3, 8),
                        CLOUD_LOW, CLOUD_HIGH,
                        hf(q, 6, 0.45F, 0.70F) * env, hf(q, 7, 0, 50), age * 0.06F);
            }
        }

        /** Sea fog: puffs drifting below the horizon. */
        static void cloudSea(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < SEA; k++) {
                long s = seed(24224, k, 0);
                float period = hf(s, 1, 24, 40);
                float age = cycle(s, period);

                long q = seed(24225, k, gen);
                float u = age / period;
                float env = smooth(u / 0.25F) * (1.0F - smooth((u - 0.7F) / 0.3F));
                float ra = hf(q, 4, 8, 15) * Mth.DEG_TO_RAD;

                // Elevation is always between -30 and -8 degrees, so sea fog stays below the
                // horizon.
                dir((hf(q, 1, 0, 360) - hf(q, 2, 2.0F, 4.0F) * age) * Mth.DEG_TO_RAD,
                        hf(q, 3, -30, -8) * Mth.DEG_TO_RAD);
                if (!visible(qx, qy, qz, ra)) {
                    continue;
                }
                float px = qx;
                float py = qy;
                float pz = qz;
                basis(px, py, pz);
                puff(out, 100.0F, px, py, pz, ex, ey, ez, nx, ny, nz, ra, ra * hf(q, 5, 0.45F, 0.65F),
                        16, SEA_LOW, SEA_HIGH, hf(q, 6, 0.5F, 0.75F) * env);
            }
        }

    }
}
