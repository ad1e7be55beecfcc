package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

// Fire, ice and ghost sky effects: particles placed from seeded random helpers and emitted as
// geometry into a sink.
final class AnomalySkyMesh {

    /** Generation the per-particle placement seeds are keyed to. */
    private static long gen;

    /** Reused direction scratch, set by dir(). */
    private static float qx, qy, qz;

    /** Reused per-puff orientation scratch, set by basis(). */
    private static float ex, ey, ez, nx, ny, nz;
    private static final float[] COL = new float[3];
    private static final float[] COL2 = new float[3];

    // ===== Fire =====

    private static final class Fire {
        // -----------------------------------------------------------------
        // FIRE — slow billowing smoke hanging in the sky, shot through with
        // drifting ash and age-cycled embers that cool as they rise.
        //   • billowing smoke: large slow-drifting puffs
        //   • sifting grey ash flakes along wandering cross-drift paths
        //   • rising embers: bright motes that cool as they climb and wink out
        // -----------------------------------------------------------------

        static final int BILLOWS = 16, ASH = 150, EMBERS = 300;

        static final float[] SMOKE_LOW  = {0.30f, 0.12f, 0.05f};
        static final float[] SMOKE_HIGH = {0.075f, 0.055f, 0.050f};
        static final float[] ASH_COL    = {0.55f, 0.50f, 0.47f};
        static final float[] HOT   = {1.00f, 0.82f, 0.48f};  // birth glow
        static final float[] ORANGE = {1.00f, 0.52f, 0.16f};  // flame orange
        static final float[] DEEP   = {0.78f, 0.20f, 0.07f};  // deep red

        /** Smoke: big puffs billowing slowly, bias-drifting in their lane. */
        static void billows(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BILLOWS; k++) {
                // Lifetime and phase come from a seed that ignores gen, so a cycle keeps its
                // timing when gen changes. Placement comes from the gen-keyed seed on the next
                // use.
                long s = seed(61872L, k, 0);
                float lt = hf(s, 1, 38f, 64f);
                float a = cycle(s, lt);
                // Placement seed keyed to gen, so each generation moves the particle while its
                // timing stays the same.
                long c = seed(61873L, k, gen);
                float cu = a / lt;
                // Fades in over the first quarter of the life and out over the last 30 percent.
                // With smooth clamping to 0..1, lifeF is 1 between cu = 0.25 and cu = 0.70.
                float lifeF = smooth(cu / 0.25f) * (1f - smooth((cu - 0.70f) / 0.30f));
                float sz = hf(c, 4, 9f, 16f) * 0.017453292F;
                float az = hf(c, 1, 0f, 360f) + hf(c, 2, -0.5f, 0.5f) * a;
                float el = hf(c, 3, -12f, 20f) + 0.09f * a; // slow updraft
                dir(az * 0.017453292F, el * 0.017453292F);
                if (!visible(qx, qy, qz, sz)) continue;
                // dir() and basis() share static scratch, so the direction is copied before
                // basis() writes the orientation fields. This also makes the class
                // single-threaded.
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                // The copies px, py, pz are passed alongside the e and n fields that basis() just
                // set; calling dir() again before this call would change the basis.
                puff(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    sz, sz * hf(c, 5, 0.5f, 0.72f), 16, SMOKE_LOW, SMOKE_HIGH,
                    hf(c, 6, 0.32f, 0.52f) * lifeF);
            }
        }

        /** Ash: sparse grey flakes falling slowly along wandering cross-drift
         *  paths, cycle after cycle. */
        static void ash(SpiritSkyMesh.Sink out) {
            float cosLim = cosLimit(0.034906585F);
            for (int i = 0; i < ASH; i++) {
                long s = seed(42304L, i, 0);
                float rate = hf(s, 1, 0.7f, 1.6f);
                float a = cycle(s, 140f / rate);
                long c = seed(42305L, i, gen);
                // Ash falls from 72 degrees at rate degrees per unit. The cycle length 140/rate
                // sets the path to end at 72 - 140 = -68, which is where the lower fade reaches
                // zero.
                float el = 72f - rate * a;
                float az = hf(c, 1, 0f, 360f) + 0.35f * a
                    + hf(c, 2, 0.5f, 1.8f) * Mth.sin(6.2831855F * hf(c, 3, 0.1f, 0.3f) * a + hf(c, 4, 0f, 6.2831855F));
                dir(az * 0.017453292F, el * 0.017453292F);
                if (!seen(qx, qy, qz, cosLim)) continue;
                // Fades over the first 6 degrees below 72 and the last 8 degrees above -68, so
                // each flake appears and disappears at the ends of its path.
                float lifeF = smooth((72f - el) / 6.0f) * smooth((el + 68f) / 8.0f);
                float sz = hf(c, 5, 0.08f, 0.15f) * 0.017453292F;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    sz, sz * hf(c, 6, 0.6f, 1.0f), 8, ASH_COL, hf(c, 7, 0.25f, 0.45f) * lifeF);
            }
        }

        /** Rising embers: birth-hot, cooling to orange then deep red;
         *  wandering drift, winking flicker; fade out before the top. */
        static void embers(SpiritSkyMesh.Sink out) {
            float cosLim = cosLimit(0.05235988F);
            for (int i = 0; i < EMBERS; i++) {
                long s = seed(58289L, i, 0);
                float lt = hf(s, 1, 6f, 12f);
                float a = cycle(s, lt);
                long c = seed(58290L, i, gen);
                float span = lt * hf(c, 1, 0.72f, 0.96f);
                // Particles idle for the rest of the cycle once past span, so they vanish before
                // the cycle wraps rather than jumping back to the start.
                if (a >= span) continue;
                float cu = a / span;
                // Elevation rises linearly and also speeds up through the 0.08 * a * a term. For
                // example, a = 10 adds 8 degrees beyond the linear rise.
                float el = hf(c, 3, -48f, 6f) + hf(c, 2, 1.8f, 4.6f) * a + 0.08f * a * a;
                // Embers above 70 degrees are dropped instead of being drawn near the zenith.
                if (el > 70f) continue;
                float az = hf(c, 6, 0f, 360f) + hf(c, 7, -1.2f, 1.2f) * a
                    + hf(c, 4, 0.6f, 2.2f) * Mth.sin(6.2831855F * hf(c, 5, 0.18f, 0.55f) * a + hf(c, 8, 0f, 6.2831855F));
                dir(az * 0.017453292F, el * 0.017453292F);
                if (!seen(qx, qy, qz, cosLim)) continue;
                float lifeF = smooth(cu / 0.12f) * (1f - smooth((cu - 0.55f) / 0.45f));
                float twinkle = 0.72f + 0.28f * Mth.sin(6.2831855F * hf(c, 9, 3f, 7f) * a + hf(c, 10, 0f, 6.2831855F));
                float alpha = lifeF * twinkle * hf(c, 11, 0.55f, 1.0f);
                // Skips near-invisible embers before the colour and geometry work.
                if (alpha < 0.01f) continue;
                // cu * 1.25 reaches the DEEP end of the ramp at 80 percent of the span. After
                // that, clamp01 holds it at deep red.
                cool(clamp01(cu * 1.25f));
                float sz = hf(c, 12, 0.11f, 0.20f) * 0.017453292F;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                // wide dim halo + bright elongated core, flat to the same basis
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    sz * 4.5f, sz * 4.5f, 8, COL, alpha * 0.16f);
                // The core is offset back along n by 1.2 sizes, and its axes are swapped (n, e) so
                // it stretches 2.6:1 along the drift direction.
                fan(out, 100f, px - nx * sz * 1.2f, py - ny * sz * 1.2f, pz - nz * sz * 1.2f,
                    nx, ny, nz, ex, ey, ez, sz * 2.6f, sz, 8, COL2, alpha);
            }
        }

        /** Fire ramp: HOT → ORANGE → DEEP by k; COL2 is COL brightened toward HOT. */
        static void cool(float k) {
            // Two-segment ramp: k in [0, 0.5) goes from HOT to ORANGE, and k in [0.5, 1] goes from
            // ORANGE to DEEP. At k = 0.5, t resets to 0 on ORANGE, so the ramp has no break.
            float[] lo = k < 0.5f ? HOT : ORANGE;
            float[] hi = k < 0.5f ? ORANGE : DEEP;
            float t = k < 0.5f ? k * 2f : (k - 0.5f) * 2f;
            for (int i = 0; i < 3; i++) {
                COL[i] = lo[i] + (hi[i] - lo[i]) * t;
                // The core colour is mixed 40 percent toward HOT and capped at 1, so it stays
                // brighter than the halo. The results live in shared COL and COL2 and are
                // overwritten on the next call.
                COL2[i] = Math.min(1f, COL[i] * 0.60f + HOT[i] * 0.40f);
            }
        }
    }
    // ===== Ice =====

    private static final class Ice {
        static final int BANKS = 14, FLAKES = 900, GLINTS = 36;
        static final float[] MIST_LOW = {0.80f, 0.85f, 0.89f};
        static final float[] MIST_HIGH = {0.92f, 0.95f, 0.97f};
        static final float[] SNOW = {0.97f, 0.98f, 1.0f};
        static final float[] GLINT_CORE = {0.95f, 0.99f, 1.0f};
        static final float[] GLINT_HALO = {0.62f, 0.85f, 1.0f};

        /** Mist: wide, low, very slow frosted banks. */
        static void banks(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(7403L, k, 0);
                float lt = hf(s, 1, 50f, 90f);
                float a = cycle(s, lt);
                long c = seed(7404L, k, gen);
                float cu = a / lt;
                float lifeF = smooth(cu / 0.20f) * (1f - smooth((cu - 0.80f) / 0.20f));
                bank(out, hf(c, 1, 0f, 360f) + hf(c, 2, -0.6f, 0.6f) * a,
                    hf(c, 3, -6f, 8f), hf(c, 4, 16f, 30f), hf(c, 5, 3.5f, 7.0f),
                    MIST_LOW, MIST_HIGH, hf(c, 6, 0.16f, 0.30f) * lifeF, hf(c, 7, 0f, 50f), a * 0.05f);
            }
        }

        /** Snow: falling flakes along mostly-straight paths at individual
         *  speeds; about one in eight is a near flake, faster, bigger and brighter. */
        static void snow(SpiritSkyMesh.Sink out) {
            float cosLim = cosLimit(0.034906585F);
            for (int i = 0; i < FLAKES; i++) {
                long s = seed(23055L, i, 0);
                // About 12 percent of flakes are near ones. Their rate range of 6 to 9.5 does not
                // overlap the 1.8 to 5 of the far flakes.
                boolean band = h01(s, 1) < 0.12;
                float rate = band ? hf(s, 2, 6f, 9.5f) : hf(s, 2, 1.8f, 5f);
                // The cycle length 160/rate makes every flake travel exactly 160 degrees, from 86
                // down to -74, matching the bottom fade in life.
                float a = cycle(s, 160f / rate);
                long c = seed(23056L, i, gen);
                float el = 86f - rate * a;
                float az = hf(c, 1, 0f, 360f) + 0.6f * a
                    + hf(c, 2, 0.4f, 1.6f) * Mth.sin(6.2831855F * hf(c, 3, 0.12f, 0.35f) * a + hf(c, 4, 0f, 6.2831855F));
                dir(az * 0.017453292F, el * 0.017453292F);
                if (!seen(qx, qy, qz, cosLim)) continue;
                // Fade in at the top and out toward the bottom; flakes near the
                // horizon are dimmed.
                float life = smooth((86f - el) / 6f) * smooth((el + 74f) / 14f);
                // At the horizon alpha is scaled to 0.35. It rises to the full amount at 12
                // degrees or more above or below the horizon.
                float horizon = 0.35f + 0.65f * smooth(Math.abs(el) / 12f);
                float sz = (band ? hf(c, 5, 0.30f, 0.50f) : hf(c, 5, 0.09f, 0.22f)) * 0.017453292F;
                float a0 = (band ? 0.85f : hf(c, 6, 0.45f, 0.80f)) * life * horizon;
                dot(out, qx, qy, qz, sz, 8, SNOW, a0);
            }
        }

        /** Glints: brief sparkles that flash up and fade within 0.4 of each cycle. */
        static void glints(SpiritSkyMesh.Sink out) {
            float cosLim = cosLimit(0.034906585F);
            for (int k = 0; k < GLINTS; k++) {
                long s = seed(24999L, k, 0);
                float lt = hf(s, 1, 2.5f, 6f);
                float a = cycle(s, lt);
                // Only the first 0.40 of each cycle flashes; the rest of the 2.5 to 6 unit cycle
                // is dark.
                if (a >= 0.40f) continue;
                long c = seed(25000L, k, gen);
                dir(hf(c, 1, 0f, 360f) * 0.017453292F, hf(c, 2, -5f, 55f) * 0.017453292F);
                if (!seen(qx, qy, qz, cosLim)) continue;
                // sin(PI * a / 0.40) runs 0 to 1 and back to 0 across the window, and squaring it
                // gives a sharp flash that starts and ends at zero.
                float twinkle = Mth.sin(Mth.PI * a / 0.40f);
                float alpha = twinkle * twinkle * hf(c, 3, 0.6f, 1.0f);
                // Faint halo + bright pin-prick.
                dot(out, qx, qy, qz, 0.008726646F, 8, GLINT_HALO, alpha * 0.25f);
                dot(out, qx, qy, qz, 0.0012217305F, 8, GLINT_CORE, alpha);
            }
        }
    }

    // ===== Ghost =====

    private static final class Ghost {
        static final int BANKS = 18, WISPS = 12;
        static final float[] FOG_LOW = {0.36f, 0.34f, 0.44f};
        static final float[] FOG_HIGH = {0.55f, 0.52f, 0.64f};
        static final float[] WISP_CORE = {0.90f, 0.99f, 1.0f};
        static final float[] WISP_HALO = {0.42f, 0.78f, 1.0f};
        static final float[] WISP_HAZE = {0.36f, 0.40f, 0.92f};

        /** Fog: big dim banks drifting slowly, alternate banks in opposite directions. */
        static void banks(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(27392L, k, 0);
                float lt = hf(s, 1, 60f, 100f);
                float a = cycle(s, lt);
                long c = seed(27393L, k, gen);
                float cu = a / lt;
                float lifeF = smooth(cu / 0.20f) * (1f - smooth((cu - 0.80f) / 0.20f));
                // Even k sway one way and odd k the other, so neighbouring banks drift apart.
                float sway = ((k & 1) == 0 ? 1f : -1f) * hf(c, 2, 0.2f, 0.7f);
                bank(out, hf(c, 1, 0f, 360f) + sway * a, hf(c, 3, -14f, 5f), hf(c, 4, 20f, 40f),
                    hf(c, 5, 2.5f, 5.5f), FOG_LOW, FOG_HIGH,
                    hf(c, 6, 0.18f, 0.34f) * lifeF, hf(c, 7, 0f, 50f), a * 0.04f);
            }
        }

        /** Wisps: dim luminous drifts among the fog — a soft halo with
         *  a small dense core, slowly wandering. */
        static void wisps(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < WISPS; k++) {
                long s = seed(12629L, k, 0);
                float lt = hf(s, 1, 14f, 24f);
                float a = cycle(s, lt);
                long c = seed(12630L, k, gen);
                float span = lt * hf(c, 1, 0.60f, 0.80f);
                if (a >= span) continue;
                // Fades in over 2 units of a and out over the 3 units before span. A short span
                // makes both fades overlap and lowers the peak.
                float lifeF = smooth(a / 2.0f) * smooth((span - a) / 3.0f);
                float az = hf(c, 2, 0f, 360f) + hf(c, 3, -1.2f, 1.2f) * a;
                float el = hf(c, 4, -10f, 12f) + 0.6f * Mth.sin(6.2831855F * hf(c, 5, 0.20f, 0.40f) * a + hf(c, 6, 0f, 6.2831855F));
                dir(az * 0.017453292F, el * 0.017453292F);
                // Culled at the haze radius, which is the largest layer drawn.
                if (!visible(qx, qy, qz, 0.07853982F)) continue;
                float breath = 0.82f + 0.18f * Mth.sin(6.2831855F * hf(c, 7, 3.5f, 5.5f) * a + hf(c, 8, 0f, 6.2831855F))
                    * (0.6f + 0.4f * Mth.sin(4.3982296F * a)); // ~0.7Hz breath
                float alpha = lifeF * breath * hf(c, 9, 0.75f, 1.0f);
                float px = qx, py = qy, pz = qz;
                float szCore = hf(c, 10, 0.26f, 0.40f) * 0.017453292F;
                basis(px, py, pz);
                // Haze (huge, very dim), halo (round, blue), core (small, bright).
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    0.07853982F, 0.07853982F, 16,
                    WISP_HAZE, alpha * 0.10f);
                puff(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    szCore * 6f, szCore * 6f, 16, WISP_HALO, WISP_HALO, alpha * 0.40f);
                fan(out, 100f, px + nx * szCore * 0.45f, py + ny * szCore * 0.45f, pz + nz * szCore * 0.45f,
                    nx, ny, nz, ex, ey, ez, szCore * 1.8f, szCore, 8, WISP_HALO, alpha * 0.80f);
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    szCore * 0.7f, szCore * 0.7f, 8, WISP_CORE, alpha);
            }
        }
    }
}
