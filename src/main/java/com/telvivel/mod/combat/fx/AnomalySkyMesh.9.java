package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

final class AnomalySkyMesh {
    private static long gen;
    private static float qx;
    private static float qy;
    private static float qz;
    private static float ex;
    private static float ey;
    private static float ez;
    private static float nx;
    private static float ny;
    private static float nz;
    private static final float[] COL = new float[3];
    private static final float[] COL2 = new float[3];
    private static final float[] LX;
    private static final float[] LY;
    private static final float[] LZ;
    private static final float[] LW;
    private static final float[] LA;

    private static final class Dragon {
        static final int BANKS = 14, BILLOWS = 12, EMBERS = 220;

        static final float[] STORM_LOW = {0.04f, 0.03f, 0.12f};
        static final float[] STORM_HIGH = {0.14f, 0.11f, 0.32f};
        static final float[] BILLOW_LOW = {0.05f, 0.04f, 0.14f};
        static final float[] BILLOW_HIGH = {0.16f, 0.13f, 0.36f};

        static final float[] HOT = {0.86f, 0.9f, 1f};
        static final float[] VIOLET = {0.56f, 0.46f, 1f};
        static final float[] DEEP = {0.3f, 0.18f, 0.80f};

        /** Slow-drifting dark banks: the storm roiling overhead. */
        static void banks(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                // The period comes from a seed without gen, so each bank's timing stays steady.
                // Its placement is drawn from a gen-dependent seed, so a new gen reshuffles where
                // it sits without restarting its cycle.
                long s = seed(0xD7A0L, k, 0);
                float period = hf(s, 1, 70, 120);
                float age = cycle(s, period);
                long q = seed(0xD7A1L, k, gen);
                float u = age / period;
                // As u runs from 0 to 1, the bank fades in over the first 20% of its cycle and out
                // over the last 20%.
                float env = smooth(u / 0.2f) * (1 - smooth((u - 0.8f) / 0.2f));
                bank(out,
                        hf(q, 1, 0, 360) - hf(q, 2, 0.2f, 0.5f) * age,
                        hf(q, 3, -10, 24),
                        hf(q, 4, 24, 46),
                        hf(q, 5, 5, 12),
                        STORM_LOW, STORM_HIGH,
                        hf(q, 6, 0.45f, 0.62f) * env,
                        hf(q, 7, 0, 50),
                        age * 0.03f);
            }
        }

        /** Rounded thunderheads built from puffs. */
        static void billows(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BILLOWS; k++) {
                long s = seed(0xD7B0L, k, 0);
                float period = hf(s, 1, 50, 80);
                float age = cycle(s, period);
                long q = seed(0xD7B1L, k, gen);
                float u = age / period;
                float env = smooth(u / 0.25f) * (1 - smooth((u - 0.7f) / 0.3f));
                float ra = hf(q, 4, 12, 20) * 0.017453292f;
                // 0.017453292 converts degrees to radians. The azimuth drifts 0.3 degrees per unit
                // of age.
                dir((hf(q, 1, 0, 360) - 0.3f * age) * 0.017453292f, hf(q, 3, 22, 66) * 0.017453292f);
                if (!visible(qx, qy, qz, ra)) continue;
                // qx..qz and ex..nz are shared static scratch that each dir and basis call
                // overwrites. The point is copied into locals first so it stays fixed while basis
                // fills the frame.
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                puff(out, 100, px, py, pz, ex, ey, ez, nx, ny, nz, ra, ra * hf(q, 5, 0.55f, 0.8f), 16,
                        BILLOW_LOW, BILLOW_HIGH, hf(q, 6, 0.38f, 0.55f) * env);
            }
        }

        /** Embers rising and cooling from white through violet as they age. */
        static void embers(SpiritSkyMesh.Sink out) {
            float lim = cosLimit(0.05235988f);
            for (int k = 0; k < EMBERS; k++) {
                long s = seed(0xD7E0L, k, 0);
                float period = hf(s, 1, 8, 14);
                float age = cycle(s, period);
                long q = seed(0xD7E1L, k, gen);
                float life = period * hf(q, 1, 0.72f, 0.96f);
                // An ember lives for 72–96% of its period and is skipped for the rest. With a
                // period of 10 and a factor of 0.8, it shows for 8 time units and leaves a 2-unit
                // gap before it respawns.
                if (age >= life) continue;
                float u = age / life;
                // Elevation rises linearly plus a small quadratic term, so embers speed up as they
                // climb. Anything above 70 degrees is dropped.
                float el = hf(q, 3, -40, 10) + hf(q, 2, 1.2f, 3.0f) * age + 0.05f * age * age;
                if (el > 70) continue;
                float az = hf(q, 6, 0, 360) + hf(q, 7, -0.8f, 0.8f) * age
                        + hf(q, 4, 0.6f, 2.0f) * Mth.sin(6.2831855f
                        * hf(q, 5, 0.12f, 0.4f) * age + hf(q, 8, 0, 6.2831855f));
                dir(az * 0.017453292f, el * 0.017453292f);
                if (!seen(qx, qy, qz, lim)) continue;
                float env = smooth(u / 0.12f) * (1 - smooth((u - 0.55f) / 0.45f));
                float flicker = 0.75f + 0.25f * Mth.sin(6.2831855f
                        * hf(q, 9, 2, 5) * age + hf(q, 10, 0, 6.2831855f));
                float a = env * flicker * hf(q, 11, 0.5f, 1f);
                if (a < 0.01f) continue;
                // Scaling by 1.25 means the colour reaches DEEP at 80% of life and holds there
                // until the ember dies.
                cool(clamp01(u * 1.25f));
                float core = hf(q, 12, 0.11f, 0.20f) * 0.017453292f;
                // The point is copied out of the shared scratch fields before basis runs, as in
                // billows.
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                fan(out, 100, px, py, pz, ex, ey, ez, nx, ny, nz, core * 4.5f, core * 4.5f, 8, COL, a * 0.16f);
                // The bright core sits 1.2 core radii back along n from the glow's centre and uses
                // the swapped axes, so it is elongated the other way.
                fan(out, 100, px - nx * core * 1.2f, py - ny * core * 1.2f, pz - nz * core * 1.2f,
                        nx, ny, nz, ex, ey, ez, core * 2.6f, core, 8, COL2, a);
            }
        }

        /**
         * k is a two-segment gradient: 0 to 0.5 blends HOT into VIOLET, and 0.5 to 1 blends VIOLET
         * into DEEP. For k = 0.75, u = 0.5, which gives COL = {0.43, 0.32, 0.9}.
         */
        static void cool(float k) {
            float[] a = k < 0.5f ? HOT : VIOLET;
            float[] b = k < 0.5f ? VIOLET : DEEP;
            float u = k < 0.5f ? k * 2f : (k - 0.5f) * 2f;
            for (int c = 0; c < 3; c++) {
                COL[c] = a[c] + (b[c] - a[c]) * u;
                // COL2 blends 40% HOT back in so the core stays brighter than the glow, and min
                // caps each channel at 1. For red at k = 0.75: 0.43*0.6 + 0.86*0.4 ≈ 0.60.
                COL2[c] = Math.min(1f, COL[c] * 0.6f + HOT[c] * 0.4f);
            }
        }
    }

    private static final class Steel {
        static final int BANKS = 14, SHEEN_BANDS = 6, GLINTS = 50;

        /** Overcast gunmetal. */
        static final float[] CLOUD_LOW = {0.30f, 0.34f, 0.38f};
        static final float[] CLOUD_HIGH = {0.56f, 0.61f, 0.66f};
        static final float[] SHEEN_COL = {0.8f, 0.9f, 1f};

        static final float[] GLINT_DIM = {0.62f, 0.68f, 0.74f};
        static final float[] GLINT_HALO = {0.62f, 0.82f, 0.96f};
        static final float[] GLINT_CORE = {1, 1, 1};

        /** The overcast roof: broad steel banks drifting under the cloud deck. */
        static void overcast(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(0x57E0L, k, 0);
                float period = hf(s, 1, 60, 100);
                float age = cycle(s, period);
                long q = seed(0x57E1L, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2f) * (1 - smooth((u - 0.8f) / 0.2f));
                bank(out,
                        hf(q, 1, 0, 360) - hf(q, 2, 0.3f, 0.6f) * age,
                        hf(q, 3, -8, 30),
                        hf(q, 4, 22, 44),
                        hf(q, 5, 4, 9),
                        CLOUD_LOW, CLOUD_HIGH,
                        hf(q, 6, 0.3f, 0.45f) * env,
                        hf(q, 7, 0, 50),
                        age * 0.04f);
            }
        }

        /** Faint sheen streaks sweeping across the overcast. */
        static void sheen(SpiritSkyMesh.Sink out) {
            int nodes = 12;
            for (int k = 0; k < SHEEN_BANDS; k++) {
                long s = seed(0x5E10L, k, 0);
                float period = hf(s, 1, 20, 34);
                float age = cycle(s, period);
                long q = seed(0x5E11L, k, gen);
                float u = age / period;
                float a = hf(q, 1, 0.08f, 0.14f) * smooth(u / 0.3f) * (1 - smooth((u - 0.6f) / 0.4f));
                // Streaks whose alpha is below 0.004 are skipped.
                if (a < 0.004f) continue;
                float az0 = hf(q, 2, 0, 360) + 1.2f * age;
                float el0 = hf(q, 3, 14, 50);
                float len = hf(q, 4, 50, 90);
                float slope = hf(q, 5, -0.25f, 0.25f);
                float w = hf(q, 6, 1.2f, 2.4f) * 0.017453292f;
                // Dividing azimuth spans by cos(elevation) keeps the streak's angular length
                // roughly constant. The 0.3 floor bounds that division.
                float ce = Math.max(0.3f, Mth.cos(el0 * 0.017453292f));
                dir(az0 * 0.017453292f, el0 * 0.017453292f);
                if (!visible(qx, qy, qz, 0.6f * len * 0.017453292f / ce)) continue;
                // streak reads the first nodes entries of LX..LA, so those arrays must hold at
                // least 12 entries.
                for (int i = 0; i < nodes; i++) {
                    // t runs evenly from -0.5 to 0.5 across the 12 nodes, so 2t spans -1 to 1 for
                    // the end fade.
                    float t = (float) i / (nodes - 1) - 0.5f;
                    // Node elevation is capped at 80 degrees.
                    float el = Math.min(80, el0 + slope * len * t);
                    dir((az0 + t * len / ce) * 0.017453292f, el * 0.017453292f);
                    LX[i] = qx;
                    LY[i] = qy;
                    LZ[i] = qz;
                    LW[i] = w;
                    LA[i] = a * bump(2 * t);  // fade toward both ends
                }
                streak(out, nodes, SHEEN_COL);
            }
        }

        /** Cloud glint: short diamond flashes that snap on and off. */
        static void glints(SpiritSkyMesh.Sink out) {
            float lim = cosLimit(0.034906585f);
            for (int k = 0; k < GLINTS; k++) {
                long s = seed(0x5E20L, k, 0);
                float period = hf(s, 1, 30, 50);
                float age = cycle(s, period);
                long q = seed(0x5E21L, k, gen);
                float u = age / period;
                float el = hf(q, 1, -5, 55) - hf(q, 2, 0.05f, 0.2f) * age;
                float az = hf(q, 3, 0, 360) - hf(q, 4, 0.3f, 0.8f) * age;
                dir(az * 0.017453292f, el * 0.017453292f);
                if (!seen(qx, qy, qz, lim)) continue;
                float env = smooth(u / 0.10f) * (1 - smooth((u - 0.85f) / 0.15f));
                float turn = Mth.sin(6.2831855f * hf(q, 5, 0.15f, 0.4f) * age
                        + hf(q, 6, 0, 6.2831855f));
                // Only the positive half of the sine counts. Squaring three times raises it to the
                // eighth power, so turn = 0.5 gives about 0.004.
                float flash = turn <= 0 ? 0 : turn * turn;
                flash *= flash;
                flash *= flash;  // near-zero most of the time, so it reads as snapping
                // The point is copied because the later basis call overwrites the shared scratch
                // fields.
                float px = qx, py = qy, pz = qz;
                // The dim dot is drawn before the flash threshold check, so every glint in view
                // keeps a faint presence between flashes.
                dot(out, px, py, pz, 0.0010471975f, 8, GLINT_DIM, 0.35f * env);
                float a = flash * env * hf(q, 7, 0.7f, 1f);
                if (a < 0.01f) continue;
                basis(px, py, pz);
                // soft halo, a horizontal bar, a fainter vertical bar and a bright core
                fan(out, 100, px, py, pz, ex, ey, ez, nx, ny, nz, 0.008726646f, 0.008726646f, 8, GLINT_HALO, a * 0.22f);
                fan(out, 100, px, py, pz, ex, ey, ez, nx, ny, nz, 0.02268928f, 0.0008726646f, 4, GLINT_HALO, a * 0.7f);
                fan(out, 100, px, py, pz, nx, ny, nz, ex, ey, ez, 0.007853981f, 0.0006981317f, 4, GLINT_HALO, a * 0.5f);
                fan(out, 100, px, py, pz, ex, ey, ez, nx, ny, nz, 0.0013962634f, 0.0013962634f, 8, GLINT_CORE, a);
            }
        }
    }
}
