package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

final class AnomalySkyMesh {
    /** Generation mixed into the per-element placement seeds. */
    private static long gen;
    /** Scratch direction written by dir(). */
    private static float qx, qy, qz;
    /** Scratch local basis axes written by basis() for the puff/fan projection. */
    private static float ex, ey, ez, nx, ny, nz;

    /**
     * Rock stratum: slow drifting dust banks, spinning pebbles and brief warm dust motes.
     */
    private static final class Rock {
        static final int BANKS = 14;          // drifting dust banks
        static final int PEBBLES = 80;        // spinning rubble
        static final int MOTES = 40;          // dust motes
        static final float[] DUST_LOW = {0.36F, 0.30F, 0.22F};
        static final float[] DUST_HIGH = {0.66F, 0.57F, 0.43F};
        static final float[] PEBBLE_LOW = {0.12F, 0.10F, 0.08F};
        static final float[] PEBBLE_HIGH = {0.40F, 0.34F, 0.26F};
        static final float[] MOTE_HALO = {0.88F, 0.78F, 0.60F};
        static final float[] MOTE_CORE = {1.00F, 0.95F, 0.84F};

        static void banks(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                // Seed s takes generation 0, so life and cycle phase never change between
                // generations; only the placement seed q below mixes in gen.
                final long s = seed(32960L, k, 0);
                final float life = hf(s, 1, 60F, 100F);
                final float a = cycle(s, life);
                final long q = seed(32961L, k, gen);
                // u runs from 0 to 1 over one life, e.g. life 80 and a 40 gives u 0.5, which is
                // full envelope.
                final float u = a / life;
                // Fade in over the first fifth of the cycle, out over the last fifth.
                final float env = smooth(u / 0.20F) * (1F - smooth((u - 0.80F) / 0.20F));
                bank(out,
                        hf(q, 1, 0F, 360F) - hf(q, 2, 0.15F, 0.40F) * a, // slow scroll
                        hf(q, 3, -8F, 20F),
                        hf(q, 4, 20F, 40F),
                        hf(q, 5, 4F, 9F),
                        DUST_LOW, DUST_HIGH,
                        hf(q, 6, 0.26F, 0.42F) * env,
                        hf(q, 7, 0F, 50F),
                        a * 0.03F);
            }
        }

        static void pebbles(SpiritSkyMesh.Sink out) {
            // The 0.034906585 rad margin widens the culling cone so small sprites near the edge
            // are not dropped a frame early.
            final float lim = cosLimit(0.034906585F);
            for (int k = 0; k < PEBBLES; k++) {
                final long s = seed(32976L, k, 0);
                final float life = hf(s, 1, 50F, 90F);
                final float a = cycle(s, life);
                final long q = seed(32977L, k, gen);
                final float u = a / life;
                // Elevation drifts slowly and bobs gently.
                float el = hf(q, 1, -25F, 50F) + hf(q, 2, -0.08F, 0.08F) * a;
                el += 0.4F * Mth.sin(6.2831855F * hf(q, 3, 0.03F, 0.08F) * a
                        + hf(q, 4, 0F, 6.2831855F));
                final float az = hf(q, 5, 0F, 360F) - hf(q, 6, 0.15F, 0.5F) * a;
                // Azimuth and elevation are in degrees up to here and become radians only at this
                // call.
                dir(az * 0.017453292F, el * 0.017453292F);
                // Culling happens before the envelope and size draws, so pebbles out of view cost
                // only the direction.
                if (!seen(qx, qy, qz, lim)) continue;
                final float env = smooth(u / 0.15F) * (1F - smooth((u - 0.85F) / 0.15F));
                final boolean high = h01(s, 2L) < 0.15;             // larger, brighter fraction
                final float r = (high ? hf(q, 7, 0.35F, 0.60F) : hf(q, 7, 0.12F, 0.28F))
                        * 0.017453292F;                              // stone width
                final float spin = hf(q, 8, 0F, 6.2831855F) + hf(q, 9, -0.6F, 0.6F) * a;
                // dir() and basis() write shared static scratch, so the direction is copied into
                // locals before basis() is called.
                final float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                final float cs = Mth.cos(spin), sn = Mth.sin(spin);
                // Tangent axes are the basis rotated by spin, so the stone turns in place around
                // its viewing direction.
                final float tx = ex * cs + nx * sn, ty = ey * cs + ny * sn, tz = ez * cs + nz * sn;
                final float sx = nx * cs - ex * sn, sy = ny * cs - ey * sn, sz = nz * cs - ez * sn;
                final float ca = (high ? 0.95F : 0.75F) * env;
                // The second radius is 55 to 85 percent of the first, e.g. r 0.4 degrees gives
                // 0.22 to 0.34 degrees.
                final float rb = r * hf(q, 10, 0.55F, 0.85F);        // off-round
                // A puff for the body plus a smaller fan over it.
                puff(out, 100F, px, py, pz, tx, ty, tz, sx, sy, sz, r, rb, 8, PEBBLE_LOW, PEBBLE_HIGH, ca);
                // The fan uses only the low color and 60 percent radii, so it sits as a darker
                // centre over the body.
                fan(out, 100F, px, py, pz, tx, ty, tz, sx, sy, sz, r * 0.6F, rb * 0.6F, 8, PEBBLE_LOW, ca);
            }
        }

        static void motes(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(0.034906585F);
            for (int k = 0; k < MOTES; k++) {
                final long s = seed(32992L, k, 0);
                // Cycles last 3 to 7, and the mote is drawn only for the first 1.2 of each, so it
                // is dark most of the time.
                float a = cycle(s, hf(s, 1, 3F, 7F));
                if (a >= 1.2F) continue;
                final long q = seed(32993L, k, gen);
                final float az = hf(q, 1, 0F, 360F) - 0.3F * a;
                final float el = hf(q, 2, -8F, 30F);
                dir(az * 0.017453292F, el * 0.017453292F);
                if (!seen(qx, qy, qz, lim)) continue;
                // Over 0 to 1.2 the sine goes 0 to 1 and back to 0, and squaring it below sharpens
                // the flash.
                final float f = Mth.sin(3.1415927F * a / 1.2F);     // brief flash at the start of the cycle
                final float al = f * f * hf(q, 3, 0.4F, 0.75F);
                final float px = qx, py = qy, pz = qz;
                // Soft halo and small bright core.
                dot(out, px, py, pz, 0.007853981F, 8, MOTE_HALO, al * 0.20F);
                // The core radius is 0.07 degrees against a 0.45 degree halo, and the halo gets a
                // fifth of the alpha.
                dot(out, px, py, pz, 0.0012217305F, 8, MOTE_CORE, al);
            }
        }
    }

    /**
     * Bug stratum: warm amber and cool moss haze bands, faint canopy light overhead,
     * and fireflies wandering low in the sky.
     */
    private static final class Bug {
        static final int HAZE = 14;          // warm/cool drifting bands
        static final int CANOPY = 10;        // faint light high overhead
        static final int FIREFLIES = 160;
        static final float[] AMBER_LOW = {0.36F, 0.38F, 0.12F};
        static final float[] AMBER_HIGH = {0.62F, 0.62F, 0.26F};
        static final float[] MOSS_LOW = {0.14F, 0.22F, 0.07F};
        static final float[] MOSS_HIGH = {0.32F, 0.42F, 0.15F};
        static final float[] CANOPY_LOW = {0.030F, 0.060F, 0.020F};
        static final float[] CANOPY_HIGH = {0.080F, 0.130F, 0.040F};
        static final float[] FLY_HALO = {0.70F, 0.92F, 0.22F};
        static final float[] FLY_CORE = {0.97F, 1.00F, 0.62F};

        static void haze(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < HAZE; k++) {
                final long s = seed(45152L, k, 0);
                final float life = hf(s, 1, 70F, 110F);
                final float a = cycle(s, life);
                final long q = seed(45153L, k, gen);
                final float u = a / life;
                final float env = smooth(u / 0.20F) * (1F - smooth((u - 0.80F) / 0.20F));
                // k modulo 3 gives warm, warm, cool, so 14 bands are 10 amber and 4 moss.
                final boolean amber = (k % 3) != 2;   // two warm bands per cool moss band
                // Drift direction alternates from band to band.
                final float way = (k & 1) == 0 ? 1F : -1F;
                bank(out,
                        hf(q, 1, 0F, 360F) + way * hf(q, 2, 0.08F, 0.25F) * a,
                        hf(q, 3, -10F, 14F),
                        hf(q, 4, 20F, 38F),
                        hf(q, 5, 3.5F, 8F),
                        amber ? AMBER_LOW : MOSS_LOW, amber ? AMBER_HIGH : MOSS_HIGH,
                        hf(q, 6, 0.22F, 0.36F) * env,
                        hf(q, 7, 0F, 50F),
                        a * 0.03F);
            }
        }

        static void canopy(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < CANOPY; k++) {
                final long s = seed(45168L, k, 0);
                final float life = hf(s, 1, 60F, 100F);
                final float a = cycle(s, life);
                final long q = seed(45169L, k, gen);
                final float u = a / life;
                // The fade-in takes a quarter of the cycle and the fade-out starts at 70 percent,
                // so a band never holds full strength very long.
                final float env = smooth(u / 0.25F) * (1F - smooth((u - 0.70F) / 0.30F));
                // Broad and faint.
                final float ra = hf(q, 4, 12F, 20F) * 0.017453292F;
                dir((hf(q, 1, 0F, 360F) - 0.1F * a) * 0.017453292F,
                        hf(q, 3, 34F, 80F) * 0.017453292F);
                // Culling uses the puff radius itself, since canopy puffs span 12 to 20 degrees
                // and can be seen while their centre is out of view.
                if (!visible(qx, qy, qz, ra)) continue;
                final float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                // The unrotated basis is passed as the tangent axes, so canopy puffs do not spin.
                puff(out, 100F, px, py, pz, ex, ey, ez, nx, ny, nz, ra,
                        ra * hf(q, 5, 0.6F, 0.85F), 16, CANOPY_LOW, CANOPY_HIGH,
                        hf(q, 6, 0.35F, 0.55F) * env);
            }
        }

        static void fireflies(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(0.034906585F);
            for (int k = 0; k < FIREFLIES; k++) {
                final long s = seed(45184L, k, 0);
                // Fireflies use only the generation-independent seed, so their paths are the same
                // in every generation; the two waves give a slow wide drift plus a fast small
                // jitter.
                float az = hf(s, 1, 0F, 360F) + 2.5F * wave(hf(s, 2, 0.01F, 0.03F), hf(s, 3, 0F, 6.2831855F))
                        + 0.6F * wave(hf(s, 4, 0.08F, 0.2F), hf(s, 5, 0F, 6.2831855F));
                float el = hf(s, 6, -16F, 32F) + 1.5F * wave(hf(s, 7, 0.01F, 0.025F), hf(s, 8, 0F, 6.2831855F))
                        + 0.4F * wave(hf(s, 9, 0.1F, 0.25F), hf(s, 10, 0F, 6.2831855F));
                final float on = hf(s, 11, 0.7F, 1.3F);
                final float a = cycle(s, hf(s, 12, 2.5F, 5.5F));
                // Each firefly is lit for 0.7 to 1.3 of a 2.5 to 5.5 cycle, and when on exceeds
                // the cycle length it never goes dark.
                if (a >= on) continue;
                dir(az * 0.017453292F, el * 0.017453292F);
                if (!seen(qx, qy, qz, lim)) continue;
                final float f = Mth.sin(3.1415927F * a / on);
                // Scaling by 1.6 and clamping at 1 keeps the flash at full brightness for most of
                // the lit time instead of peaking only at the middle.
                final float al = Math.min(1F, f * 1.6F) * hf(s, 13, 0.6F, 1.0F);
                final float n = el < 6F ? 1.3F : 1F;           // low ones drawn larger
                final float px = qx, py = qy, pz = qz;
                // Wide faint halo, inner halo and bright core.
                dot(out, px, py, pz, 0.015707962F * n, 8, FLY_HALO, al * 0.20F);
                dot(out, px, py, pz, 0.0052359877F * n, 8, FLY_HALO, al * 0.45F);
                dot(out, px, py, pz, 0.0013962634F * n, 8, FLY_CORE, al);
            }
        }
    }

    /**
     * Poison stratum: green and purple miasma banks, rising purple billows, and glowing
     * spores climbing up the sky.
     */
    private static final class Poison {
        static final int BANKS = 16;
        static final int BILLOWS = 10;
        static final int SPORES = 170;
        static final float[] GREEN_LOW = {0.16F, 0.24F, 0.05F};
        static final float[] GREEN_HIGH = {0.42F, 0.58F, 0.15F};
        static final float[] PURPLE_LOW = {0.09F, 0.03F, 0.13F};
        static final float[] PURPLE_HIGH = {0.30F, 0.13F, 0.38F};
        static final float[] SPORE_HALO = {0.55F, 0.90F, 0.20F};
        static final float[] SPORE_CORE = {0.86F, 1.00F, 0.56F};

        static void miasma(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                final long s = seed(28753L, k, 0);
                final float life = hf(s, 1, 70F, 120F);
                final float a = cycle(s, life);
                final long q = seed(28754L, k, gen);
                final float u = a / life;
                final float env = smooth(u / 0.20F) * (1F - smooth((u - 0.80F) / 0.20F));
                // k modulo 3 gives green, purple, green, so 16 banks are 11 green and 5 purple.
                final boolean green = (k % 3) != 1;
                final float way = (k & 1) == 0 ? 1F : -1F;
                bank(out,
                        hf(q, 1, 0F, 360F) + way * hf(q, 2, 0.10F, 0.30F) * a,
                        hf(q, 3, -10F, 24F) + 0.03F * a,           // climbing bank
                        hf(q, 4, 20F, 40F),
                        hf(q, 5, 4F, 10F),
                        green ? GREEN_LOW : PURPLE_LOW, green ? GREEN_HIGH : PURPLE_HIGH,
                        hf(q, 6, 0.26F, 0.42F) * env,
                        hf(q, 7, 0F, 50F),
                        a * 0.04F);
            }
        }

        static void billows(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BILLOWS; k++) {
                final long s = seed(28769L, k, 0);
                final float life = hf(s, 1, 50F, 90F);
                final float a = cycle(s, life);
                final long q = seed(28770L, k, gen);
                final float u = a / life;
                final float env = smooth(u / 0.25F) * (1F - smooth((u - 0.70F) / 0.30F));
                // Rising: they widen as they climb.
                final float ra = hf(q, 4, 10F, 18F) * 0.017453292F * (0.85F + 0.30F * u);
                dir((hf(q, 1, 0F, 360F) + 0.2F * a) * 0.017453292F,
                        (hf(q, 3, 22F, 66F) + 0.06F * a) * 0.017453292F);
                if (!visible(qx, qy, qz, ra)) continue;
                final float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                puff(out, 100F, px, py, pz, ex, ey, ez, nx, ny, nz, ra,
                        ra * hf(q, 5, 0.55F, 0.80F), 16, PURPLE_LOW, PURPLE_HIGH,
                        hf(q, 6, 0.30F, 0.50F) * env);
            }
        }

        static void spores(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(0.034906585F);
            for (int k = 0; k < SPORES; k++) {
                final long s = seed(28785L, k, 0);
                final float life = hf(s, 1, 30F, 60F);
                final float a = cycle(s, life);
                final long q = seed(28786L, k, gen);
                final float u = a / life;
                // Spores start as low as -30 degrees and rise 0.6 to 1.4 degrees per unit, e.g. up
                // to 84 degrees of climb over a 60 long cycle.
                float el = hf(q, 1, -30F, 12F) + hf(q, 2, 0.6F, 1.4F) * a;   // rising
                // Spores that have climbed above 70 degrees are skipped for the rest of their
                // cycle.
                if (el > 70F) continue;
                final float az = hf(q, 3, 0F, 360F) + hf(q, 4, -0.3F, 0.3F) * a
                        + 0.7F * Mth.sin(6.2831855F * hf(q, 5, 0.06F, 0.16F) * a
                        + hf(q, 6, 0F, 6.2831855F));
                dir(az * 0.017453292F, el * 0.017453292F);
                if (!seen(qx, qy, qz, lim)) continue;
                // Quick fade-in, fade-out over the last 30% of the cycle, with a pulse.
                final float pulse = 0.6F + 0.4F * Mth.sin(6.2831855F * hf(q, 7, 0.3F, 0.8F) * a
                        + hf(q, 8, 0F, 6.2831855F));
                final float al = smooth(u / 0.12F) * (1F - smooth((u - 0.70F) / 0.30F))
                        * pulse * hf(q, 9, 0.5F, 0.95F);
                // Fully faded spores are skipped so nearly transparent dots are not emitted.
                if (al < 0.01F) continue;
                final float sz = hf(q, 10, 0.07F, 0.13F) * 0.017453292F;
                final float px = qx, py = qy, pz = qz;
                // Wide faint halo and tight bright core.
                dot(out, px, py, pz, sz * 4.5F, 8, SPORE_HALO, al * 0.20F);
                dot(out, px, py, pz, sz, 8, SPORE_CORE, al);
            }
        }
    }
}
