package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

final class AnomalySkyMesh {
    private static long gen;
    private static float ex;
    private static float ey;
    private static float ez;
    private static float nx;
    private static float ny;
    private static float nz;
    private static float qx;
    private static float qy;
    private static float qz;

    /** ───────────────────────────── dark mode ───────────────────────────── */
    private static final class Dark {
        static final int BANKS = 16;
        static final float[] SHADOW_LOW = {0.004F, 0.002F, 0.003F};
        static final float[] SHADOW_HIGH = {0.050F, 0.014F, 0.024F};
        static final int BILLOWS = 10;
        static final int EMBERS = 26;
        static final float[] EMBER_HALO = {0.75F, 0.06F, 0.16F};
        static final float[] EMBER_CORE = {1.00F, 0.34F, 0.32F};

        /** Slow drifting shadow banks. */
        static void banks(SpiritSkyMesh.Sink out) {
            for (int b = 0; b < BANKS; b++) {
                // The cycle seed uses zero instead of gen so each bank keeps its own life and
                // phase, while the shape seed below takes gen and can change with it.
                long cell = seed(0xDA70L, b, 0);
                float life = hf(cell, 1, 80, 130);
                float age = cycle(cell, life);
                long s = seed(0xDA71L, b, gen);
                // Even banks drift one way and odd banks the other, at 0.06 to 0.20 degrees per
                // unit of age, so neighbouring banks cross rather than move as one sheet.
                float drift = hf(s, 1, 0, 360) + (((b & 1) == 0) ? 1 : -1) * hf(s, 2, 0.06F, 0.20F) * age;
                float elev = hf(s, 3, -12, 22);
                float w = hf(s, 4, 20, 42);
                float h = hf(s, 5, 4, 10);
                float peak = hf(s, 6, 0.45F, 0.70F);
                float progress = age / life;
                // Fades in over the first 20 percent of life and out over the last 20 percent;
                // e.g. progress 0.10 gives smooth(0.5), progress 0.90 gives 1 minus smooth(0.5),
                // all scaled by peak.
                float alpha = smooth(progress / 0.20F) * (1.0F - smooth((progress - 0.80F) / 0.20F)) * peak;
                bank(out, drift, elev, w, h, SHADOW_LOW, SHADOW_HIGH, alpha, hf(s, 7, 0, 50), age * 0.02F);
            }
        }

        /** Faint dark billows drifting overhead. */
        static void billows(SpiritSkyMesh.Sink out) {
            for (int b = 0; b < BILLOWS; b++) {
                long cell = seed(0xDA80L, b, 0);
                float life = hf(cell, 1, 60, 100);
                float age = cycle(cell, life);
                long s = seed(0xDA81L, b, gen);
                float az = hf(s, 1, 0, 360) - 0.15F * age;
                float el = hf(s, 3, 25, 75);
                float r = hf(s, 4, 10, 20) * 0.017453292F;
                float progress = age / life;
                // Fades in over the first quarter and out over the last 30 percent, starting at
                // 0.70 so the two ramps do not overlap.
                float alpha = hf(s, 6, 0.35F, 0.55F) * (smooth(progress / 0.25F) * (1.0F - smooth((progress - 0.70F) / 0.30F)));
                dir(az * 0.017453292F, el * 0.017453292F);
                // dir leaves its result in the shared qx, qy, qz fields, and basis overwrites
                // ex..nz, so the direction is copied into locals before basis is called.
                if (!visible(qx, qy, qz, r)) {
                    continue;
                }
                float fx = qx;
                float fy = qy;
                float fz = qz;
                basis(fx, fy, fz);
                puff(out, 100, fx, fy, fz, ex, ey, ez, nx, ny, nz, r, r * hf(s, 5, 0.55F, 0.80F), 16, SHADOW_LOW, SHADOW_HIGH, alpha);
            }
        }

        /** Small glowing embers that rise and flicker. */
        static void embers(SpiritSkyMesh.Sink out) {
            // The 0.0524 radian (3 degree) margin gives a cosine cut-off that is computed once per
            // frame rather than once per ember.
            float limit = cosLimit(0.05235988F);
            for (int e = 0; e < EMBERS; e++) {
                long cell = seed(0xDAE0L, e, 0);
                float life = hf(cell, 1, 10, 18);
                float age = cycle(cell, life);
                long s = seed(0xDAE1L, e, gen);
                float rise = life * hf(s, 1, 0.6F, 0.85F);
                if (age >= rise) {
                    continue;
                }
                float el = hf(s, 2, -20, 8) + hf(s, 3, 0.6F, 1.4F) * age;
                // A sine sway of plus or minus 0.6 degrees, at 0.1 to 0.3 cycles per unit of age,
                // is added to the linear azimuth drift.
                float az = hf(s, 4, 0, 360) + hf(s, 5, -0.4F, 0.4F) * age + 0.6F * Mth.sin((float) (Math.PI * 2) * hf(s, 6, 0.1F, 0.3F) * age + hf(s, 7, 0, (float) (Math.PI * 2)));
                dir(az * 0.017453292F, el * 0.017453292F);
                if (!seen(qx, qy, qz, limit)) {
                    // Embers are shown only while age is below rise (60 to 85 percent of the
                    // life), so the last part of each cycle draws nothing; progress here runs over
                    // rise, not life.
                    continue;
                }
                float progress = age / rise;
                float flick = 0.7F + 0.3F * Mth.sin((float) (Math.PI * 2) * hf(s, 8, 2, 5) * age + hf(s, 9, 0, (float) (Math.PI * 2)));
                float alpha = smooth(progress / 0.2F) * (1.0F - smooth((progress - 0.5F) / 0.5F)) * flick * hf(s, 10, 0.35F, 0.70F);
                // Very faint embers are skipped so that no geometry is emitted for them.
                if (alpha < 0.01F) {
                    continue;
                }
                float w = hf(s, 11, 0.09F, 0.15F) * 0.017453292F;
                float fx = qx;
                float fy = qy;
                float fz = qz;
                // The halo is five times the core width at 14 percent of its alpha and is drawn
                // before the core, so the core lands on top.
                dot(out, fx, fy, fz, w * 5.0F, 8, EMBER_HALO, alpha * 0.14F);
                dot(out, fx, fy, fz, w, 8, EMBER_CORE, alpha);
            }
        }
    }

    /** ───────────────────────────── fairy mode ───────────────────────────── */
    private static final class Fairy {
        static final int BANKS = 12;
        static final int PUFFS = 12;
        static final int SPARKLES = 90;
        static final float[] PINK_LOW = {0.86F, 0.62F, 0.78F};
        static final float[] PINK_HIGH = {1.00F, 0.90F, 0.96F};
        static final float[] LAVENDER_LOW = {0.62F, 0.50F, 0.78F};
        static final float[] LAVENDER_HIGH = {0.88F, 0.80F, 0.97F};
        static final float[] SPARK_HALO = {1.00F, 0.64F, 0.88F};
        static final float[] SPARK_RAY = {1.00F, 0.86F, 0.96F};
        static final float[] SPARK_CORE = {1.00F, 1.00F, 1.00F};

        /** Soft pink and lavender banks drifting across the sky. */
        static void clouds(SpiritSkyMesh.Sink out) {
            for (int b = 0; b < BANKS; b++) {
                long cell = seed(0xFA10L, b, 0);
                float life = hf(cell, 1, 60, 100);
                float age = cycle(cell, life);
                long s = seed(0xFA11L, b, gen);
                // Banks alternate pink and lavender by index parity.
                boolean pink = (b & 1) == 0;
                float az = hf(s, 1, 0, 360) - hf(s, 2, 0.10F, 0.30F) * age;
                float el = hf(s, 3, -6, 18);
                float w = hf(s, 4, 18, 34);
                float h = hf(s, 5, 3.5F, 7);
                float peak = hf(s, 6, 0.22F, 0.38F);
                float progress = age / life;
                float alpha = smooth(progress / 0.20F) * (1.0F - smooth((progress - 0.80F) / 0.20F)) * peak;
                bank(out, az, el, w, h, pink ? PINK_LOW : LAVENDER_LOW, pink ? PINK_HIGH : LAVENDER_HIGH, alpha, hf(s, 7, 0, 50), age * 0.03F);
            }
        }

        /** Pink and lavender puffs, smaller and fainter than the dark billows. */
        static void puffs(SpiritSkyMesh.Sink out) {
            for (int b = 0; b < PUFFS; b++) {
                long cell = seed(0xFA20L, b, 0);
                float life = hf(cell, 1, 50, 80);
                float age = cycle(cell, life);
                long s = seed(0xFA21L, b, gen);
                float az = hf(s, 1, 0, 360) - 0.12F * age;
                float el = hf(s, 3, 15, 60);
                float r = hf(s, 4, 7, 13) * 0.017453292F;
                float progress = age / life;
                float alpha = hf(s, 6, 0.18F, 0.30F) * (smooth(progress / 0.25F) * (1.0F - smooth((progress - 0.70F) / 0.30F)));
                dir(az * 0.017453292F, el * 0.017453292F);
                if (!visible(qx, qy, qz, r)) {
                    continue;
                }
                float fx = qx;
                float fy = qy;
                float fz = qz;
                basis(fx, fy, fz);
                // Two of every three puffs are pink (b mod 3 equal to 0 or 1); the third is
                // lavender.
                boolean pink = b % 3 != 2;
                puff(out, 100, fx, fy, fz, ex, ey, ez, nx, ny, nz, r, r * hf(s, 5, 0.5F, 0.7F), 16, pink ? PINK_LOW : LAVENDER_LOW, pink ? PINK_HIGH : LAVENDER_HIGH, alpha);
            }
        }

        /** Four-point sparkles that wink in and out. */
        static void sparkles(SpiritSkyMesh.Sink out) {
            // Sparkles test only their centre direction, using a 2 degree (0.0349 radian) margin.
            float limit = cosLimit(0.034906585F);
            for (int s0 = 0; s0 < SPARKLES; s0++) {
                long cell = seed(0xFA30L, s0, 0);
                float life = hf(cell, 1, 1.5F, 4);
                float age = cycle(cell, life);
                // Skipping before the gen-seeded lookup avoids the direction work for sparkles in
                // the dark part of their cycle.
                if (age >= 0.60F) {
                    continue;
                }
                long s = seed(0xFA31L, s0, gen);
                dir(hf(s, 1, 0, 360) * 0.017453292F, hf(s, 2, -5, 70) * 0.017453292F);
                if (!seen(qx, qy, qz, limit)) {
                    continue;
                }
                // Sine-squared flare over the first 0.6 s of each cycle, dark for the rest.
                float flare = Mth.sin((float) Math.PI * age / 0.6F);
                float alpha = flare * flare * hf(s, 3, 0.6F, 1.0F);
                // Ray length grows from 60 percent to full as the flare peaks; e.g. flare 0.5
                // gives 0.8 times the base length.
                float len = hf(s, 4, 0.5F, 0.9F) * 0.017453292F * (0.6F + 0.4F * flare);
                float fx = qx;
                float fy = qy;
                float fz = qz;
                basis(fx, fy, fz);
                // Faint halo, two crossed rays, small bright core.
                fan(out, 100, fx, fy, fz, ex, ey, ez, nx, ny, nz, len * 0.7F, len * 0.7F, 8, SPARK_HALO, alpha * 0.18F);
                fan(out, 100, fx, fy, fz, ex, ey, ez, nx, ny, nz, len, len * 0.1F, 4, SPARK_RAY, alpha);
                // The same ray fan is drawn with its two axes swapped, which makes the second arm
                // of the cross perpendicular to the first.
                fan(out, 100, fx, fy, fz, nx, ny, nz, ex, ey, ez, len, len * 0.1F, 4, SPARK_RAY, alpha);
                fan(out, 100, fx, fy, fz, ex, ey, ez, nx, ny, nz, len * 0.16F, len * 0.16F, 8, SPARK_CORE, alpha);
            }
        }
    }
}
