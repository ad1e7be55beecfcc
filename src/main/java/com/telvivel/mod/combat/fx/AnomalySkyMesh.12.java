package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

/**
 * CPU mesh builder for the anomaly sky shows - emits world-space, camera-relative, alpha-weighted
 * shapes into a {@link SpiritSkyMesh.Sink}: small glowing points drifting upward (embers),
 * points drifting down (ash, snow), low puffs resting on the ground (grave mist) and rising
 * bubbles. Particle positions come from hashed per-particle parameters and the clock, wrapped
 * into a tile around the camera.
 */
final class AnomalySkyMesh {
    /**
     * Surface lookup for a block column; {@code NaN} means no surface.
     */
    interface Ground {
        float top(int blockX, int blockZ);
    }

    private static double now;
    private static double camX;
    private static double camY;
    private static double camZ;
    private static float leftX = 1F;
    private static float leftY;
    private static float leftZ;
    private static float upX;
    private static float upY = 1F;
    private static float upZ;

    private static final class Air {
        static final float[] EMBER_GLOW = {1F, 0.55F, 0.18F};
        static final float[] EMBER_CORE = {1F, 0.85F, 0.55F};
        static final float[] ASH_COL = {0.62F, 0.57F, 0.53F};
        static final float[] SNOW_COL = {0.98F, 0.99F, 1F};
        static final float[] MIST_LOW = {0.50F, 0.48F, 0.60F};
        static final float[] MIST_HIGH = {0.66F, 0.64F, 0.76F};
        static final float[] BUBBLE_COL = {0.80F, 0.97F, 1F};
        static final float[] BUBBLE_SHINE = {0.96F, 1F, 1F};

        static final float[] EMBER_P = params(0xA1E0L, 180, 11);
        static final float[] ASH_P = params(0xA1A5L, 150, 9);
        static final float[] SNOW_P = params(0xA15EL, 2000, 9);
        static final float[] MIST_P = params(0xA16FL, 64, 9);
        static final float[] BUBBLE_P = params(0xA1B0L, 140, 9);

        static final int PETALS = 90;
        static final int GLITTER = 70;
        static final int FLARES = 160;
        static final int FLAKES = 140;
        static final double GLYPH_TILE = 24D;
        static final double SHADOW_TILE = 36D;
        static final double PETAL_TILE = 26D;
        static final double GLITTER_TILE = 18D;
        static final double FLARE_TILE = 28D;
        static final double FLAKE_TILE = 22D;

        static final float[] GLYPH_HALO = {1F, 0.42F, 0.86F};
        static final float[] GLYPH_BODY = {1F, 0.60F, 0.92F};
        static final float[] GLYPH_CORE = {1F, 0.92F, 1F};
        static final float[] SHADOW_LOW = {0.010F, 0.004F, 0.008F};
        static final float[] SHADOW_HIGH = {0.050F, 0.020F, 0.030F};
        static final float[][] PETAL_COLS = {
                {1F, 0.78F, 0.88F},
                {0.98F, 0.64F, 0.82F},
                {1F, 0.90F, 0.95F},
                {0.86F, 0.74F, 0.96F}
        };
        static final float[] GLITTER_HALO = {1F, 0.66F, 0.90F};
        static final float[] GLITTER_CORE = {1F, 0.97F, 1F};
        static final float[] FLARE_GLOW = {0.50F, 0.40F, 1F};
        static final float[] FLARE_CORE = {0.84F, 0.88F, 1F};
        static final float[] FLAKE_COL = {0.56F, 0.61F, 0.67F};
        static final float[] FLAKE_HALO = {0.70F, 0.86F, 1F};
        static final float[] FLAKE_CORE = {1F, 1F, 1F};

        static final float CREEP_X = -0.80F;
        static final float CREEP_Z = -0.60F;

        static final float[] GLYPH_P = params(0xA2A1L, 70, 11);
        static final float[] SHADOW_P = params(0xA2D4L, 40, 10);
        static final float[] PETAL_P = params(0xA2F0L, PETALS, 12);
        static final float[] GLITTER_P = params(0xA2F1L, GLITTER, 9);
        static final float[] FLARE_P = params(0xA2D7L, FLARES, 11);
        static final float[] FLAKE_P = params(0xA2E5L, FLAKES, 11);

        static final int RUBBLE = 260;
        static final int FIREFLIES = 90;
        static final int TOXIC = 34;
        static final int SPORES = 120;
        static final int GUSTS = 60;
        static final int BATTLE_SPARKS = 50;
        static final int FLUFF = 80;
        static final double RUBBLE_TILE = 24D;
        static final double FIREFLY_TILE = 26D;
        static final double TOXIC_TILE = 36D;
        static final double SPORE_TILE = 24D;
        static final double GUST_TILE = 30D;
        static final double BATTLE_SPARK_TILE = 22D;
        static final double FLUFF_TILE = 24D;

        static final float[] RUBBLE_COL = {0.66F, 0.57F, 0.43F};
        static final float[] PEBBLE_COL = {0.30F, 0.26F, 0.20F};
        static final float[] FIREFLY_HALO = {0.70F, 0.92F, 0.22F};
        static final float[] FIREFLY_CORE = {0.97F, 1F, 0.62F};
        static final float[] TOXIC_LOW = {0.20F, 0.30F, 0.08F};
        static final float[] TOXIC_HIGH = {0.36F, 0.22F, 0.42F};
        static final float[] SPORE_GLOW = {0.58F, 0.92F, 0.22F};
        static final float[] SPORE_CORE = {0.86F, 1F, 0.56F};
        static final float[] GUST_COL = {0.62F, 0.32F, 0.18F};
        static final float[] BATTLE_SPARK_GLOW = {1F, 0.48F, 0.18F};
        static final float[] BATTLE_SPARK_CORE = {1F, 0.88F, 0.66F};
        static final float[] FLUFF_COL = {1F, 0.99F, 0.95F};

        static final float BLOW_X = 0.60F;
        static final float BLOW_Z = -0.80F;

        static final float[] RUBBLE_P = params(0xA3A0L, 260, 9);
        static final float[] FIREFLY_P = params(0xA3B0L, 90, 11);
        static final float[] TOXIC_P = params(0xA3C0L, 34, 10);
        static final float[] SPORE_P = params(0xA3D0L, 120, 11);
        static final float[] GUST_P = params(0xA3E0L, 60, 11);
        static final float[] BATTLE_SPARK_P = params(0xA3F0L, 50, 9);
        static final float[] FLUFF_P = params(0xA400L, 80, 11);

        static float fdx;
        static float fdy;
        static float fdz;
        static float fr;

        /** Precomputes k hashed values in [0, 1) for each of n particles. */
        static float[] params(long salt, int n, int k) {
            // The array is flat: particle i owns slots i*k through i*k+k-1. Every reader must step
            // by the same k that built it, and n*k must fit in an int.
            float[] p = new float[n * k];
            for (int i = 0; i < n; i++) {
                // One seed per particle, with k values drawn from it, so particle i's parameters
                // depend only on the salt and i and are the same on every run.
                long s = seed(salt, i, 0);
                for (int j = 0; j < k; j++) {
                    p[i * k + j] = (float) h01(s, j);
                }
            }
            return p;
        }

        /**
         * Maps a stored value in [0, 1) linearly onto [lo, hi). For example, p = 0.5 with lo 0.25
         * and hi 0.80 gives 0.525.
         */
        static float lp(float[] p, int i, float lo, float hi) {
            return lo + (hi - lo) * p[i];
        }

        /**
         * The first factor's smooth input runs from 0 at r = half/2 to 1 at r = half. With half
         * 14, that is r 7 to 14. The second factor's input is 0 at r = lens and 1 at lens + 1.8.
         */
        static float fade(float r, float half, float lens) {
            return (1F - smooth((r - half * 0.5F) / (half * 0.5F))) * smooth((r - lens) / 1.8F);
        }

        static void embers(SpiritSkyMesh.Sink out) {
            float half = 14F;
            // 0.17453292 rad is 10 degrees. Other callers pass 8 degrees (0.13962634) and 25
            // degrees (0.43633232).
            float lim = cosLimit(0.17453292F);
            // The stride 11 must match the k given to params for EMBER_P. A mismatch silently
            // mixes the parameters of neighbouring particles.
            for (int k = 0; k < EMBER_P.length / 11; k++) {
                int o = k * 11;
                double amp = lp(EMBER_P, o + 1, 0.25F, 0.80F);
                double f = lp(EMBER_P, o + 2, 0.18F, 0.50F);
                // The stored value times 2π gives a phase in [0, 2π).
                double ph = EMBER_P[o + 3] * 6.283185307179586;
                // The 28 here must equal the tile passed to wrap, or the seeded spread would not
                // cover the tile evenly.
                double x = EMBER_P[o + 4] * 28D + 0.20D * now + amp * wave(f, ph);
                double y = EMBER_P[o + 5] * 28D + lp(EMBER_P, o, 0.60F, 1.50F) * now;
                double z = EMBER_P[o + 6] * 28D + 0.08D * now + amp * wave(f * 0.77D, ph + 1.3D);
                float dx = (float) wrap(x, camX, 28D);
                float dy = (float) wrap(y, camY, 28D);
                float dz = (float) wrap(z, camZ, 28D);
                float r2 = dx * dx + dy * dy + dz * dz;
                // The near cut of 2.56 is r < 1.6, the same as the lens value passed to fade, so
                // points inside the lens are skipped instead of drawn at zero alpha. The far cut
                // at half keeps only a sphere inscribed in the tile.
                if (r2 > half * half || r2 < 2.56F) continue;
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) continue;
                float per = lp(EMBER_P, o + 7, 2.4F, 5.0F);
                // u is the particle's phase within its own period per, offset by a seeded start so
                // embers do not pulse together.
                float u = (float) SpiritStrip.frac(now / per + EMBER_P[o + 8]);
                float env = Mth.sin(3.1415927F * u);
                // Squaring sin(πu) keeps the envelope in [0, 1] and zero at both ends of the
                // cycle, so each ember fades in and out instead of popping.
                env *= env;
                float flicker = 0.75F + 0.25F * wave(lp(EMBER_P, o + 9, 3F, 7F), ph);
                float a = fade(r, half, 1.6F) * env * flicker;
                // Near-invisible points are dropped to save vertices.
                if (a < 0.01F) continue;
                float core = lp(EMBER_P, o + 10, 0.022F, 0.040F);
                // The wide, faint halo is drawn before the small core, with 5x the radius and
                // 0.22x the alpha.
                spot(out, dx, dy, dz, core * 5F, 8, EMBER_GLOW, a * 0.22F);
                spot(out, dx, dy, dz, core, 8, EMBER_CORE, a);
            }
        }

        static void ash(SpiritSkyMesh.Sink out) {
            float half = 14F;
            float lim = cosLimit(0.13962634F);
            for (int k = 0; k < ASH_P.length / 9; k++) {
                int o = k * 9;
                double amp = lp(ASH_P, o + 1, 0.20F, 0.60F);
                double f = lp(ASH_P, o + 2, 0.12F, 0.35F);
                double ph = ASH_P[o + 3] * 6.283185307179586;
                double x = ASH_P[o + 4] * 28D + 0.18D * now + amp * wave(f, ph);
                // y is subtracted, so ash falls. x and z also drift with time, so the whole field
                // slides sideways.
                double y = ASH_P[o + 5] * 28D - lp(ASH_P, o, 0.22F, 0.55F) * now;
                double z = ASH_P[o + 6] * 28D + 0.07D * now + amp * wave(f * 0.83D, ph + 2.1D);
                float dx = (float) wrap(x, camX, 28D);
                float dy = (float) wrap(y, camY, 28D);
                float dz = (float) wrap(z, camZ, 28D);
                float r2 = dx * dx + dy * dy + dz * dz;
                // 1.96 is r < 1.4, matching the lens 1.4 in fade below.
                if (r2 > half * half || r2 < 1.96F) continue;
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) continue;
                spot(out, dx, dy, dz, lp(ASH_P, o + 7, 0.025F, 0.050F), 8, ASH_COL,
                        lp(ASH_P, o + 8, 0.30F, 0.50F) * fade(r, half, 1.4F));
            }
        }

        static void snow(SpiritSkyMesh.Sink out) {
            float half = 16F;
            float lim = cosLimit(0.13962634F);
            for (int k = 0; k < SNOW_P.length / 9; k++) {
                int o = k * 9;
                double amp = lp(SNOW_P, o + 1, 0.15F, 0.55F);
                double f = lp(SNOW_P, o + 2, 0.14F, 0.38F);
                double ph = SNOW_P[o + 3] * 6.283185307179586;
                double x = SNOW_P[o + 4] * 32D + 0.30D * now + amp * wave(f, ph);
                // The snow tile is 32 with half 16, so the kept sphere again just fits the tile.
                double y = SNOW_P[o + 5] * 32D - lp(SNOW_P, o, 1.00F, 2.00F) * now;
                double z = SNOW_P[o + 6] * 32D + 0.12D * now + amp * wave(f * 0.80D, ph + 1.7D);
                float dx = (float) wrap(x, camX, 32D);
                float dy = (float) wrap(y, camY, 32D);
                float dz = (float) wrap(z, camZ, 32D);
                float r2 = dx * dx + dy * dy + dz * dz;
                // 2.56 is r < 1.6, matching the lens 1.6.
                if (r2 > half * half || r2 < 2.56F) continue;
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) continue;
                spot(out, dx, dy, dz, lp(SNOW_P, o + 7, 0.040F, 0.085F), 8, SNOW_COL,
                        lp(SNOW_P, o + 8, 0.70F, 0.90F) * fade(r, half, 1.6F));
            }
        }

        /**
         * Grave mist: pale puffs resting a little above the ground surface at their own drifting
         * XZ, bobbing gently and fading out toward the edge of the patch.
         */
        static void gravemist(SpiritSkyMesh.Sink out, Ground ground) {
            float half = 22F;
            float lim = cosLimit(0.43633232F);
            for (int k = 0; k < MIST_P.length / 9; k++) {
                int o = k * 9;
                // A large wander value gives a low frequency (1/wander), so the puff's XZ sway of
                // ±1.6 is slow.
                double wander = lp(MIST_P, o, 40F, 75F);
                double ph = MIST_P[o + 1] * 6.283185307179586;
                double x = MIST_P[o + 2] * 44D + 0.22D * now + 1.6D * wave(1D / wander, ph);
                double z = MIST_P[o + 3] * 44D + 0.09D * now + 1.6D * wave(1D / (wander * 1.3D), ph + 0.9D);
                float dx = (float) wrap(x, camX, 44D);
                float dz = (float) wrap(z, camZ, 44D);
                float rh2 = dx * dx + dz * dz;
                // Only the horizontal distance is tested here, because dy is not known until the
                // ground is sampled.
                if (rh2 > half * half) continue;
                // The column is taken from the particle's world position, camera plus offset,
                // floored to block coordinates.
                float top = ground.top(Mth.floor(camX + dx), Mth.floor(camZ + dz));
                // NaN means the column has no surface, so no mist is drawn there.
                if (Float.isNaN(top)) continue;
                float rad = lp(MIST_P, o + 4, 1.8F, 3.4F);
                // The puff centre rests rad*0.4 above the surface, plus a ±0.2 bob.
                float dy = (float) (top - camY) + rad * 0.4F
                        + 0.2F * wave(1D / lp(MIST_P, o + 5, 7F, 13F), ph);
                float r = (float) Math.sqrt(rh2 + dy * dy);
                // This skips puffs almost at the eye, where a camera-facing shape of radius up to
                // 3.4 would fill the view.
                if (r < 0.5F || !airSeen(dx, dy, dz, r, lim)) continue;
                float rh = (float) Math.sqrt(rh2);
                // The edge fade runs over horizontal distance, from 0.55*half (12.1) to half (22).
                // The near fade scales with the puff's own radius.
                float a = lp(MIST_P, o + 8, 0.05F, 0.10F)
                        * (1F - smooth((rh - half * 0.55F) / (half * 0.45F)))
                        * smooth((r - rad * 0.6F) / (rad * 1.2F))
                        * (0.7F + 0.3F * wave(1D / lp(MIST_P, o + 6, 9F, 16F), MIST_P[o + 7] * 6.283185307179586));
                // The camera's left and up axes are passed so each puff faces the viewer. The
                // static defaults are left = +X and up = +Y.
                puff(out, 1F, dx, dy, dz, leftX, leftY, leftZ, upX, upY, upZ,
                        rad * 1.5F, rad, 16, MIST_LOW, MIST_HIGH, a);
            }
        }

        static void bubbles(SpiritSkyMesh.Sink out) {
            float half = 12F;
            float lim = cosLimit(0.13962634F);
            for (int k = 0; k < BUBBLE_P.length / 9; k++) {
                int o = k * 9;
                double amp = lp(BUBBLE_P, o + 1, 0.12F, 0.35F);
                double f = lp(BUBBLE_P, o + 2, 0.30F, 0.70F);
                double ph = BUBBLE_P[o + 3] * 6.283185307179586;
                // Bubbles have no time drift on x or z, only a wobble, so they rise straight up.
                double x = BUBBLE_P[o + 4] * 24D + amp * wave(f, ph);
                double y = BUBBLE_P[o + 5] * 24D + lp(BUBBLE_P, o, 0.60F, 1.50F) * now;
                double z = BUBBLE_P[o + 6] * 24D + amp * wave(f * 0.9D, ph + 1.9D);
                float dx = (float) wrap(x, camX, 24D);
                float dy = (float) wrap(y, camY, 24D);
                float dz = (float) wrap(z, camZ, 24D);
                float r2 = dx * dx + dy * dy + dz * dz;
                // r2 < 1 is r < 1, slightly inside the 1.2 lens used in fade.
                if (r2 > half * half || r2 < 1F) continue;
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) continue;
                float rad = lp(BUBBLE_P, o + 7, 0.050F, 0.110F);
                float a = lp(BUBBLE_P, o + 8, 0.40F, 0.60F) * fade(r, half, 1.2F);
                // The ring's thickness is 0.35 of its radius.
                hoop(out, 1F, dx, dy, dz, leftX, leftY, leftZ, upX, upY, upZ, rad, rad * 0.35F, 8, BUBBLE_COL, a);
                // small highlight offset toward the upper left of the ring
                float g = rad * 0.4F;
                fan(out, 1F, dx + (leftX + upX) * g, dy + (leftY + upY) * g, dz + (leftZ + upZ) * g,
                        leftX, leftY, leftZ, upX, upY, upZ, rad * 0.3F, rad * 0.3F, 8, BUBBLE_SHINE, a);
            }
        }

        /** Shared body for slowly wandering glowing motes - a seeded field that drifts on all three axes. */
        static void motes(SpiritSkyMesh.Sink out, float[] p, int count, double tile,
                          float[] glow, float[] core) {
            // The kept sphere's radius is half the tile, so the cull radius follows whatever tile
            // is passed.
            float half = (float) (tile * 0.5D);
            float lim = cosLimit(0.13962634F);
            // count drives the loop, but the stride is fixed at 11. p must be built with k of at
            // least 11 and n of at least count, or slot o+10 reads past the end.
            for (int k = 0; k < count; k++) {
                int o = k * 11;
                double ph = p[o + 3] * 6.283185307179586;
                double f = lp(p, o + 2, 0.04F, 0.12F);
                // The drift speeds are signed, so different motes wander in opposite directions.
                // The vertical range of -0.04 to 0.08 leans slightly upward.
                double x = p[o + 4] * tile + lp(p, o, -0.12F, 0.12F) * now
                        + 0.30D * wave(f, ph);
                double y = p[o + 5] * tile + lp(p, o + 1, -0.04F, 0.08F) * now
                        + 0.25D * wave(f * 1.3D, ph + 2.2D);
                double z = p[o + 6] * tile + lp(p, o + 7, -0.12F, 0.12F) * now
                        + 0.30D * wave(f * 0.8D, ph + 4.1D);
                float dx = (float) wrap(x, camX, tile);
                float dy = (float) wrap(y, camY, tile);
                float dz = (float) wrap(z, camZ, tile);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 1F) continue;
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) continue;
                // The twinkle keeps alpha between 0.2 and 1.0 of the faded value, never fully
                // dark.
                float tw = 0.6F + 0.4F * wave(lp(p, o + 8, 0.2F, 0.6F), p[o + 9] * 6.283185307179586);
                float a = fade(r, half, 1.2F) * tw;
                if (a < 0.01F) continue;
                float c = lp(p, o + 10, 0.020F, 0.040F);
                // The glow has 4x the core's radius at 0.18 alpha and is drawn before the core.
                spot(out, dx, dy, dz, c * 4F, 8, glow, a * 0.18F);
                spot(out, dx, dy, dz, c, 8, core, a * 0.85F);
            }
        }
    }
}
