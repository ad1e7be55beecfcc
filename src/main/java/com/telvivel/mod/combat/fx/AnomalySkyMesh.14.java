package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

final class AnomalySkyMesh {

    private static double now;

    private static double camX;
    private static double camY;
    private static double camZ;

    /**
     * `left` and `up` start as a perpendicular pair of unit vectors. The in-plane rotations below
     * rely on that pair staying perpendicular and of unit length.
     */
    private static float leftX = 1f;
    private static float leftY = 0f;
    private static float leftZ = 0f;
    private static float upX = 0f;
    private static float upY = 1f;
    private static float upZ = 0f;

    // Emits the airborne shadow, petal, glitter, flare, flake and rubble effects.
    private static final class Air {
        static final float[] SHADOW_LOW = { 0.010f, 0.004f, 0.008f };
        static final float[] SHADOW_HIGH = { 0.050f, 0.020f, 0.030f };

        static final float[][] PETAL_COLS = {
            { 1.00f, 0.78f, 0.88f },
            { 0.98f, 0.64f, 0.82f },
            { 1.00f, 0.90f, 0.95f },
            { 0.86f, 0.74f, 0.96f }
        };

        static final float[] GLITTER_HALO = { 1.00f, 0.66f, 0.90f };
        static final float[] GLITTER_CORE = { 1.00f, 0.97f, 1.00f };

        static final float[] FLARE_GLOW = { 0.50f, 0.40f, 1.00f };
        static final float[] FLARE_CORE = { 0.84f, 0.88f, 1.00f };

        static final float[] FLAKE_COL = { 0.56f, 0.61f, 0.67f };
        static final float[] FLAKE_HALO = { 0.70f, 0.86f, 1.00f };
        static final float[] FLAKE_CORE = { 1.00f, 1.00f, 1.00f };

        /**
         * The last two arguments must match the loop count and per-item stride used below. Here
         * shadows read up to index 39*10+9 = 399, so `params(..., 40, 10)` must provide at least
         * 400 values. Change the loop bound or offsets together with these arguments.
         */
        static final float[] SHADOW_P = params(41684L, 40, 10);
        static final float[] PETAL_P = params(41712L, 90, 12);
        static final float[] GLITTER_P = params(41713L, 70, 9);
        static final float[] FLARE_P = params(41687L, 160, 11);
        static final float[] FLAKE_P = params(41701L, 140, 11);
        static final float[] RUBBLE_P = params(41888L, 260, 9);

        static void shadows(SpiritSkyMesh.Sink out) {
            float half = 18f;
            float lim = cosLimit(25f * ((float) Math.PI / 180f));
            for (int k = 0; k < 40; k++) {
                int o = k * 10;
                double speed = lp(SHADOW_P, o, 0.20f, 0.45f);
                double ph = SHADOW_P[o + 1] * Math.PI * 2.0;
                // Positions drift with `now` and are then wrapped into a cell 36 wide around the
                // camera, so the field repeats as the camera moves instead of running out.
                double x = SHADOW_P[o + 2] * (half * 2.0) - 0.8f * speed * now + 0.8 * wave(0.04, ph);
                double y = SHADOW_P[o + 3] * (half * 2.0) + 0.5 * wave(lp(SHADOW_P, o + 4, 0.03f, 0.07f), ph + 1.7);
                double z = SHADOW_P[o + 5] * (half * 2.0) - 0.6f * speed * now + 0.8 * wave(0.05, ph + 0.6);
                float dx = wrap(x, camX, half * 2f);
                float dy = wrap(y, camY, half * 2f);
                float dz = wrap(z, camZ, half * 2f);
                float r2 = dx * dx + dy * dy + dz * dz;
                // This keeps shadows inside a sphere of radius `half` and drops any closer than
                // 1.5, since 2.25 = 1.5 squared.
                if (r2 > half * half || r2 < 2.25f) {
                    continue;
                }
                float r = (float) Math.sqrt(r2);
                float rad = lp(SHADOW_P, o + 6, 0.8f, 1.6f);
                if (!airSeen(dx, dy, dz, r, lim)) {
                    continue;
                }
                // `u` runs over [0,1) once per period of 6 to 12. sin(pi*u) is zero at both ends,
                // so squaring it fades each shadow in and out with no pop when the cycle wraps.
                float u = (float) SpiritStrip.frac(now / lp(SHADOW_P, o + 7, 6f, 12f) + SHADOW_P[o + 8]);
                float env = Mth.sin((float) Math.PI * u);
                float a = lp(SHADOW_P, o + 9, 0.18f, 0.32f) * env * env * fade(r, half, 1.5f)
                    * smooth((r - rad * 0.5f) / rad);
                if (a < 0.004f) {
                    continue;
                }
                // Rotating `left` and `up` together by `tilt` in their own plane keeps the basis
                // perpendicular. This rocks the puff by at most 0.25 radians over one cycle.
                float tilt = 0.25f * Mth.sin((float) ph + (float) (Math.PI * 2.0) * u);
                float cs = Mth.cos(tilt);
                float sn = Mth.sin(tilt);
                float rx = cs * leftX + sn * upX;
                float ry = cs * leftY + sn * upY;
                float rz = cs * leftZ + sn * upZ;
                float uxb = cs * upX - sn * leftX;
                float uyb = cs * upY - sn * leftY;
                float uzb = cs * upZ - sn * leftZ;
                puff(out, 1f, dx, dy, dz, rx, ry, rz, uxb, uyb, uzb, 2.0f * rad, 0.55f * rad, 16, SHADOW_LOW, SHADOW_HIGH, a);
            }
        }

        static void petals(SpiritSkyMesh.Sink out) {
            float half = 13f;
            float lim = cosLimit(8f * ((float) Math.PI / 180f));
            for (int k = 0; k < 90; k++) {
                int o = k * 12;
                double amp = lp(PETAL_P, o + 1, 0.4f, 1.0f);
                double f = lp(PETAL_P, o + 2, 0.12f, 0.3f);
                double ph = PETAL_P[o + 3] * Math.PI * 2.0;
                double x = PETAL_P[o + 4] * (half * 2.0) + 0.12 * now + amp * wave(f, ph);
                double y = PETAL_P[o + 5] * (half * 2.0) - lp(PETAL_P, o, 0.25f, 0.60f) * now;
                double z = PETAL_P[o + 6] * (half * 2.0) + 0.05 * now + amp * 0.6 * wave(f * 0.8, ph + 1.4);
                float dx = wrap(x, camX, half * 2f);
                float dy = wrap(y, camY, half * 2f);
                float dz = wrap(z, camZ, half * 2f);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 1f) {
                    continue;
                }
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) {
                    continue;
                }
                float spin = (float) (Math.PI * 2.0 * SpiritStrip.frac(lp(PETAL_P, o + 7, 0.20f, 0.60f) * now + PETAL_P[o + 8]));
                float flip = Math.abs(wave(lp(PETAL_P, o + 9, 0.3f, 0.9f), ph));
                float len = lp(PETAL_P, o + 10, 0.060f, 0.110f);
                float cs = Mth.cos(spin);
                float sn = Mth.sin(spin);
                float rx = cs * leftX + sn * upX;
                float ry = cs * leftY + sn * upY;
                float rz = cs * leftZ + sn * upZ;
                float sx = cs * upX - sn * leftX;
                float sy = cs * upY - sn * leftY;
                float sz = cs * upZ - sn * leftZ;
                // `min` stops the index from reaching the array length if the stored value times 4
                // comes to exactly 4.
                float[] col = PETAL_COLS[Math.min(PETAL_COLS.length - 1, (int) (PETAL_P[o + 11] * PETAL_COLS.length))];
                leaf(out, dx, dy, dz, rx, ry, rz, sx, sy, sz, len, len * 0.8f * (0.2f + 0.8f * flip), col,
                    0.90f * fade(r, half, 1.4f));
            }
        }

        static void glitter(SpiritSkyMesh.Sink out) {
            float half = 9f;
            float lim = cosLimit(8f * ((float) Math.PI / 180f));
            for (int k = 0; k < 70; k++) {
                int o = k * 9;
                float per = lp(GLITTER_P, o, 1.5f, 3.5f);
                double cyc = now / per + GLITTER_P[o + 1];
                // `g` counts completed cycles and `u` is time into the current cycle in the same
                // units as `per`. A glint shows only during the first 0.45 of each cycle. For
                // example, with per = 2, offset 0 and now = 5.3: cyc = 2.65, g = 2, u = 1.3, so it
                // is skipped.
                long g = (long) Math.floor(cyc);
                float u = (float) (cyc - g) * per;
                if (u > 0.45f) {
                    continue;
                }
                // Seeding with `k` and the cycle number `g` gives every appearance a new position,
                // while keeping that position fixed for the whole flash.
                long q = seed(41714L, k, g);
                float dx = wrap(h01(q, 1L) * half * 2.0, camX, half * 2f);
                float dy = wrap(h01(q, 2L) * half * 2.0, camY, half * 2f);
                float dz = wrap(h01(q, 3L) * half * 2.0, camZ, half * 2f);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 1f) {
                    continue;
                }
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) {
                    continue;
                }
                // `f` rises from 0 to 1 and back to 0 across the 0.45 window, so alpha and arm
                // length peak mid-flash.
                float f = Mth.sin((float) Math.PI * u / 0.45f);
                float a = f * f * fade(r, half, 1.2f) * lp(GLITTER_P, o + 2, 0.6f, 1.0f);
                if (a < 0.01f) {
                    continue;
                }
                float len = lp(GLITTER_P, o + 3, 0.08f, 0.16f) * (0.5f + 0.5f * f);
                float w = 0.014f;
                // The four arms lie along the camera's `left` and `up` axes, so the cross always
                // faces the viewer.
                line(out, dx, dy, dz, dx + leftX * len, dy + leftY * len, dz + leftZ * len, w, GLITTER_CORE, a, 0f);
                line(out, dx, dy, dz, dx - leftX * len, dy - leftY * len, dz - leftZ * len, w, GLITTER_CORE, a, 0f);
                line(out, dx, dy, dz, dx + upX * len, dy + upY * len, dz + upZ * len, w, GLITTER_CORE, a, 0f);
                line(out, dx, dy, dz, dx - upX * len, dy - upY * len, dz - upZ * len, w, GLITTER_CORE, a, 0f);
                spot(out, dx, dy, dz, len * 0.9f, 8, GLITTER_HALO, a * 0.20f);
                spot(out, dx, dy, dz, 0.015f, 8, GLITTER_CORE, a);
            }
        }

        static void flares(SpiritSkyMesh.Sink out) {
            float half = 14f;
            float lim = cosLimit(10f * ((float) Math.PI / 180f));
            for (int k = 0; k < 160; k++) {
                int o = k * 11;
                double amp = lp(FLARE_P, o + 1, 0.25f, 0.8f);
                double f = lp(FLARE_P, o + 2, 0.15f, 0.4f);
                double ph = FLARE_P[o + 3] * Math.PI * 2.0;
                double x = FLARE_P[o + 4] * (half * 2.0) + 0.12 * now + amp * wave(f, ph);
                double y = FLARE_P[o + 5] * (half * 2.0) + lp(FLARE_P, o, 0.5f, 1.30f) * now;
                double z = FLARE_P[o + 6] * (half * 2.0) - 0.06 * now + amp * wave(f * 0.77, ph + 1.3);
                float dx = wrap(x, camX, half * 2f);
                float dy = wrap(y, camY, half * 2f);
                float dz = wrap(z, camZ, half * 2f);
                float r2 = dx * dx + dy * dy + dz * dz;
                // The inner cutoff is 1.6, since 2.56 = 1.6 squared.
                if (r2 > half * half || r2 < 2.56f) {
                    continue;
                }
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) {
                    continue;
                }
                float per = lp(FLARE_P, o + 7, 2.6f, 5.5f);
                float u = (float) SpiritStrip.frac(now / per + FLARE_P[o + 8]);
                float env = Mth.sin((float) Math.PI * u);
                env *= env;
                // `flicker` stays within 0.5 to 1.0 if `wave` stays within -1 to 1.
                float flicker = 0.75f + 0.25f * wave(lp(FLARE_P, o + 9, 2.0f, 5.0f), ph);
                float a = fade(r, half, 1.6f) * env * flicker;
                if (a < 0.01f) {
                    continue;
                }
                float core = lp(FLARE_P, o + 10, 0.022f, 0.040f);
                spot(out, dx, dy, dz, core * 5.0f, 8, FLARE_GLOW, a * 0.24f);
                spot(out, dx, dy, dz, core, 8, FLARE_CORE, a);
            }
        }

        /**
         * These are shared scratch outputs of `flake`. Each call overwrites them, so a caller must
         * read them before calling `flake` again.
         */
        static float fdx;
        static float fdy;
        static float fdz;
        static float fr;

        // Places flake k; leaves its camera offset in fdx/fdy/fdz and its distance in fr.
        static boolean flake(int k, float half, float lim) {
            int o = k * 11;
            double amp = lp(FLAKE_P, o + 1, 0.3f, 0.7f);
            double f = lp(FLAKE_P, o + 2, 0.10f, 0.25f);
            double ph = FLAKE_P[o + 3] * Math.PI * 2.0;
            double x = FLAKE_P[o + 4] * (half * 2.0) + 0.10 * now + amp * wave(f, ph);
            double y = FLAKE_P[o + 5] * (half * 2.0) - lp(FLAKE_P, o, 0.15f, 0.40f) * now;
            double z = FLAKE_P[o + 6] * (half * 2.0) + 0.04 * now + amp * 0.6 * wave(f * 0.8, ph + 1.9);
            fdx = wrap(x, camX, half * 2f);
            fdy = wrap(y, camY, half * 2f);
            fdz = wrap(z, camZ, half * 2f);
            float r2 = fdx * fdx + fdy * fdy + fdz * fdz;
            if (r2 > half * half || r2 < 1f) {
                return false;
            }
            fr = (float) Math.sqrt(r2);
            return airSeen(fdx, fdy, fdz, fr, lim);
        }

        static void flakes(SpiritSkyMesh.Sink out) {
            float half = 11f;
            float lim = cosLimit(8f * ((float) Math.PI / 180f));
            for (int k = 0; k < 140; k++) {
                if (!flake(k, half, lim)) {
                    continue;
                }
                int o = k * 11;
                float spin = (float) (Math.PI * 2.0 * SpiritStrip.frac(lp(FLAKE_P, o + 7, 0.20f, 0.70f) * now + FLAKE_P[o + 8]));
                // The phase is rebuilt from index o+3 so it matches the `ph` used inside `flake`.
                // Keep both in step.
                float flip = Math.abs(wave(lp(FLAKE_P, o + 9, 0.3f, 0.9f), FLAKE_P[o + 3] * Math.PI * 2.0));
                float len = lp(FLAKE_P, o + 10, 0.050f, 0.090f);
                float cs = Mth.cos(spin);
                float sn = Mth.sin(spin);
                float rx = cs * leftX + sn * upX;
                float ry = cs * leftY + sn * upY;
                float rz = cs * leftZ + sn * upZ;
                float sx = cs * upX - sn * leftX;
                float sy = cs * upY - sn * leftY;
                float sz = cs * upZ - sn * leftZ;
                leaf(out, fdx, fdy, fdz, rx, ry, rz, sx, sy, sz, len, len * 0.6f * (0.15f + 0.85f * flip), FLAKE_COL,
                    0.85f * fade(fr, half, 1.2f));
            }
        }

        static void flakeGlints(SpiritSkyMesh.Sink out) {
            float half = 11f;
            float lim = cosLimit(8f * ((float) Math.PI / 180f));
            for (int k = 0; k < 140; k++) {
                if (!flake(k, half, lim)) {
                    continue;
                }
                int o = k * 11;
                float flip = Math.abs(wave(lp(FLAKE_P, o + 9, 0.3f, 0.9f), FLAKE_P[o + 3] * Math.PI * 2.0));
                // Only flakes turned nearly face-on, with `flip` at least 0.9, get a glint.
                if (flip < 0.90f) {
                    continue;
                }
                // This maps `flip` from 0.9–1.0 onto 0–1. For example, flip = 0.95 gives f = 0.5
                // and a = 0.25 times fade.
                float f = (flip - 0.90f) * 10f;
                float a = f * f * fade(fr, half, 1.2f);
                if (a < 0.01f) {
                    continue;
                }
                float len = 0.14f;
                // The two halves pass their trailing alpha values in opposite order, so both
                // halves are brightest at the flake and fade out at the tips.
                line(out, fdx - leftX * len, fdy - leftY * len, fdz - leftZ * len, fdx, fdy, fdz, 0.012f, FLAKE_HALO, 0f, a * 0.8f);
                line(out, fdx, fdy, fdz, fdx + leftX * len, fdy + leftY * len, fdz + leftZ * len, 0.012f, FLAKE_HALO, a * 0.8f, 0f);
                spot(out, fdx, fdy, fdz, 0.09f, 8, FLAKE_HALO, a * 0.25f);
                spot(out, fdx, fdy, fdz, 0.014f, 8, FLAKE_CORE, a);
            }
        }

        static final float[] RUBBLE_COL = { 0.66f, 0.57f, 0.43f };
        static final float[] PEBBLE_COL = { 0.30f, 0.26f, 0.20f };

        static void rubble(SpiritSkyMesh.Sink out) {
            float half = 12f;
            float lim = cosLimit(8f * ((float) Math.PI / 180f));
            for (int k = 0; k < 260; k++) {
                int o = k * 9;
                double amp = lp(RUBBLE_P, o + 1, 0.05f, 0.20f);
                double ph = RUBBLE_P[o + 3] * Math.PI * 2.0;
                float fall = lp(RUBBLE_P, o, 2.5f, 5.0f);
                double x = RUBBLE_P[o + 4] * (half * 2.0) + 0.08 * now + amp * wave(0.30, ph);
                double y = RUBBLE_P[o + 5] * (half * 2.0) - fall * now;
                double z = RUBBLE_P[o + 6] * (half * 2.0) + 0.04 * now + amp * wave(0.25, ph + 1.2);
                float dx = wrap(x, camX, half * 2f);
                float dy = wrap(y, camY, half * 2f);
                float dz = wrap(z, camZ, half * 2f);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 1f) {
                    continue;
                }
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) {
                    continue;
                }
                float a = lp(RUBBLE_P, o + 8, 0.5f, 0.8f) * fade(r, half, 1.2f);
                // Items whose value at o+2 is below 0.08 are drawn as round pebbles. All other
                // items are drawn as vertical streaks.
                boolean pebble = RUBBLE_P[o + 2] < 0.08f;
                if (pebble) {
                    float rad = lp(RUBBLE_P, o + 7, 0.030f, 0.050f);
                    spot(out, dx, dy, dz, rad, 8, PEBBLE_COL, a);
                } else {
                    // Streak length scales with fall speed relative to 3.5. For example, fall = 5
                    // lengthens the base value by about 1.43, and fall = 2.5 shortens it to about
                    // 0.71.
                    float len = lp(RUBBLE_P, o + 7, 0.080f, 0.200f) * fall / 3.5f;
                    // The streak extends upward from the current position, which trails behind a
                    // piece that is falling.
                    line(out, dx, dy, dz, dx, dy + len, dz, 0.025f, RUBBLE_COL, a, 0f);
                }
            }
        }
    }
}
