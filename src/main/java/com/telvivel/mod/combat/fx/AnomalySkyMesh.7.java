package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

final class AnomalySkyMesh {

    private static double now;
    private static long gen;

    private static float qx, qy, qz;

    private static float ex, ey, ez;

    private static float nx, ny, nz;

    // Per-node position, width and alpha of a streak, filled before each streak() call.
    private static final float[] LX;
    private static final float[] LY;
    private static final float[] LZ;
    private static final float[] LW;
    private static final float[] LA;

    private static final class Starry {

        static final int BANKS    = 18;
        static final int STARS    = 1100;
        static final int BRIGHT   = 36;
        static final int FALLING  = 3;

        static final float NX, NY, NZ, UX, UZ, WX, WY, WZ;

        // Band normal N and the two unit axes U, W spanning the band's plane.
        static {
            float ax = 0.88f, ay = 0.18f, az = 0.44f;
            // Normalise the fixed axis so N has unit length, giving near() and along() a true
            // distance from the band's great circle.
            float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            NX = ax / l; NY = ay / l; NZ = az / l;
            // g is the length of N projected onto the horizontal plane; it is nonzero here because
            // NX and NZ are not both zero, so U = (-NZ, 0, NX)/g is a horizontal unit vector
            // perpendicular to N.
            float g = (float) Math.sqrt(NX * NX + NZ * NZ);
            UX = -NZ / g; UZ = NX / g;
            // W = N × U, which completes a right-handed orthonormal frame, so cos(s)·U + sin(s)·W
            // traces the band's great circle.
            WX = NY * UZ; WY = NZ * UX - NX * UZ; WZ = -NY * UX;
        }

        static float near(float ux, float uy, float uz) {
            float s = ux * NX + uy * NY + uz * NZ;
            // Gaussian falloff on the dot product with the band normal: 1 on the band's great
            // circle, about 0.76 at s = 0.1 and about 0.06 at s = 0.3.
            return (float) Math.exp(-s * s * 28f);
        }

        // Sets q to the point at angle s along the band, offset w towards its normal.
        static void along(float s, float w) {
            float c = Mth.cos(s), sn = Mth.sin(s);
            float x = c * UX + sn * WX + w * NX;
            float y = sn * WY + w * NY;
            float z = c * UZ + sn * WZ + w * NZ;
            // Renormalise because the w·N offset lifts the point off the unit sphere; q is always
            // a unit direction.
            float l = (float) Math.sqrt(x * x + y * y + z * z);
            qx = x / l; qy = y / l; qz = z / l;
        }

        static final float[] BAND_LOW  = {0.06f, 0.07f, 0.22f};
        static final float[] BAND_HIGH = {0.30f, 0.34f, 0.70f};

        static final float[] ROSE_LOW  = {0.18f, 0.04f, 0.20f};
        static final float[] ROSE_HIGH = {0.62f, 0.26f, 0.66f};

        static void band(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(22433L, k, 0);
                // Banks are spread evenly over only the half-circle from 0 to -π, with a small
                // jitter of ±0.06 rad; with 18 banks, bank 0 sits at about -0.087 rad.
                float along = -Mth.PI * (k + 0.5f) / BANKS + hf(s, 1, -0.06f, 0.06f);
                float off = hf(s, 2, -0.08f, 0.08f);
                along(along, off);
                float cEl = (float) Math.toDegrees(Math.asin(qy));
                // Azimuth is measured from -Z towards +X, so q = (0, 0, -1) gives 0°.
                float cAz = (float) Math.toDegrees(Math.atan2(qx, -qz));
                boolean rose = k % 4 == 1;
                // The bank pulses between 0.70 and 1.0 of its alpha, with a period of 40 to 70
                // seconds.
                float pul = 0.85f + 0.15f * wave(1.0 / hf(s, 3, 40f, 70f), hf(s, 4, 0f, 6.2831855f));
                bank(out, cAz, cEl,
                        hf(s, 5, 14f, 24f), hf(s, 6, 5f, 10f),
                        rose ? ROSE_LOW : BAND_LOW, rose ? ROSE_HIGH : BAND_HIGH,
                        hf(s, 7, 0.16f, 0.28f) * pul,
                        hf(s, 8, 0f, 50f),
                        (float) (now * 0.01 % 4096.0));
            }
        }

        // Every third star sits near the band, the rest anywhere above a low horizon.
        static void place(long s, int k) {
            if (k % 3 == 0) {
                // Summing two uniforms gives a triangular spread of the normal offset, ±0.18 at
                // most, concentrated near the band.
                along(hf(s, 1, -Mth.PI, 0f),
                        (hf(s, 2, -1f, 1f) + hf(s, 3, -1f, 1f)) * 0.09f);
            } else {
                dir(hf(s, 1, 0f, 6.2831855f),
                        (float) Math.asin(hf(s, 2, -0.12f, 1f)));
            }
        }

        static final float[][] TINTS = {
                {1f, 1f, 1f}, {0.80f, 0.88f, 1f}, {1f, 0.94f, 0.80f}, {0.86f, 0.80f, 1f}};

        static void stars(SpiritSkyMesh.Sink out) {
            float lim = cosLimit(0.017453292f);
            for (int k = 0; k < STARS; k++) {
                long s = seed(22434L, k, 0);
                place(s, k);
                if (!seen(qx, qy, qz, lim)) continue;
                float w = 0.62f + 0.38f * wave(hf(s, 5, 0.15f, 0.9f), hf(s, 6, 0f, 6.2831855f));
                // The trailing modulo keeps the index in range even if h01 returns exactly 1.
                float[] c = TINTS[(int) (h01(s, 9) * TINTS.length) % TINTS.length];
                dot(out, qx, qy, qz, hf(s, 8, 0.045f, 0.11f) * 0.017453292f, 4, c, hf(s, 7, 0.35f, 1f) * w);
            }
            float limBright = cosLimit(0.05235988f);
            for (int k = 0; k < BRIGHT; k++) {
                long s = seed(22435L, k, 0);
                place(s, k);
                if (!seen(qx, qy, qz, limBright)) continue;
                float pul = 0.7f + 0.3f * wave(hf(s, 5, 0.08f, 0.3f), hf(s, 6, 0f, 6.2831855f));
                // A bright star's ray length is 0.5° to 0.9°, scaled by its pulse.
                float len = hf(s, 7, 0.5f, 0.9f) * 0.017453292f * pul;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);

                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, len * 0.9f, len * 0.9f, 8, HALO, 0.16f * pul);

                // The two crossed rays swap the e and n axes to make a four-pointed glint.
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, len, len * 0.08f, 4, RAY, 0.75f * pul);
                fan(out, 100f, px, py, pz, nx, ny, nz, ex, ey, ez, len, len * 0.08f, 4, RAY, 0.75f * pul);

                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, len * 0.14f, len * 0.14f, 8, CORE, pul);
            }

            falling(out);
        }

        static final float[] HALO  = {0.55f, 0.65f, 1.00f};
        static final float[] RAY   = {0.85f, 0.90f, 1.00f};
        static final float[] CORE  = {1.00f, 1.00f, 1.00f};
        static final float[] TRAIL = {0.80f, 0.88f, 1.00f};

        static void falling(SpiritSkyMesh.Sink out) {
            final int nodes = 9;
            final float life = 0.9f;
            for (int k = 0; k < FALLING; k++) {
                long s = seed(22436L, k, 0);
                // Each meteor is active only during the first 0.9 seconds of its 7 to 13 second
                // cycle.
                float t = cycle(s, hf(s, 1, 7f, 13f));
                if (t > life) continue;
                // The per-trip seed mixes in gen, so each pass picks a new path while s keeps the
                // timing stable.
                long q = seed(22437L, k, gen);
                float age = t / life;
                float fade = Mth.sin(Mth.PI * age);
                float a0 = hf(q, 1, 0f, 360f);
                float e0 = hf(q, 2, 25f, 70f);
                float arc = hf(q, 3, 10f, 22f);
                float swe = hf(q, 4, 0.2f, 0.8f);
                float side = h01(q, 5) < 0.5 ? 1f : -1f;
                float head = age * arc;
                // The trail grows with the head until it reaches 45% of the arc, then keeps that
                // length.
                float len = Math.min(head, arc * 0.45f);
                dir(a0 * 0.017453292f, e0 * 0.017453292f);
                // Culling tests the start direction with a margin of the whole arc, so trails that
                // enter the view are kept.
                if (!visible(qx, qy, qz, arc * 0.017453292f)) continue;
                for (int i = 0; i < nodes; i++) {
                    float along = head - len * i / (nodes - 1f);
                    float fd = 1f - i / (nodes - 1f);
                    float el = e0 - Mth.sin(swe) * along;
                    // Dividing by cos(elevation) keeps the sideways step roughly constant in angle
                    // near the zenith; the 0.3 floor caps the stretch at about 3.3×.
                    float az = a0 + side * Mth.cos(swe) * along / Math.max(0.3f, Mth.cos(el * 0.017453292f));
                    dir(az * 0.017453292f, el * 0.017453292f);
                    LX[i] = qx; LY[i] = qy; LZ[i] = qz;
                    LW[i] = 0.0015707964f * (0.3f + 0.7f * fd);
                    // Squaring fd makes the tail fade faster than it narrows.
                    LA[i] = fade * fd * fd;
                }
                streak(out, nodes, TRAIL);
                dot(out, LX[0], LY[0], LZ[0], 0.004363323f, 8, CORE, fade * 0.8f);
            }
        }
    }

    private static final class Psychic {

        static final int BANKS = 14;
        static final int MOTES = 70;

        static final float[] PINK_LOW    = {0.42f, 0.12f, 0.42f};
        static final float[] PINK_HIGH   = {0.86f, 0.38f, 0.72f};
        static final float[] VIOLET_LOW  = {0.14f, 0.04f, 0.22f};
        static final float[] VIOLET_HIGH = {0.36f, 0.12f, 0.50f};
        static final float[] MOTE_HALO   = {1.00f, 0.42f, 0.86f};
        static final float[] MOTE_BODY   = {1.00f, 0.58f, 0.92f};
        static final float[] MOTE_CORE   = {1.00f, 0.90f, 0.99f};

        static void nebula(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(30096L, k, 0);
                float period = hf(s, 1, 60f, 100f);
                float t = cycle(s, period);
                long q = seed(30097L, k, gen);
                float age = t / period;
                // The fade rises over the first 20% of the period and falls over the last 20%.
                float fade = smooth(age / 0.20f) * (1f - smooth((age - 0.80f) / 0.20f));
                float side = (k & 1) == 0 ? 1f : -1f;
                // Every third bank, k = 2, 5, 8, ..., is violet; odd and even banks drift in
                // opposite directions.
                boolean violet = k % 3 == 2;
                float cAz = hf(q, 1, 0f, 360f) + side * hf(q, 2, 0.2f, 0.5f) * t;
                bank(out, cAz, hf(q, 3, -8f, 34f),
                        hf(q, 4, 18f, 34f), hf(q, 5, 4f, 9f),
                        violet ? VIOLET_LOW : PINK_LOW,
                        violet ? VIOLET_HIGH : PINK_HIGH,
                        hf(q, 6, 0.2f, 0.36f) * fade,
                        hf(q, 7, 0f, 50f),
                        t * 0.05f);
            }
        }

        static void motes(SpiritSkyMesh.Sink out) {
            float lim = cosLimit(0.05235988f);
            for (int k = 0; k < MOTES; k++) {
                long s = seed(24949L, k, 0);
                float period = hf(s, 1, 18f, 34f);
                float t = cycle(s, period);
                long q = seed(24950L, k, gen);
                float age = t / period;
                float el = hf(q, 1, -15f, 45f) + hf(q, 2, 0.2f, 0.5f) * t;
                float az = hf(q, 3, 0f, 360f) + hf(q, 4, -0.6f, 0.6f) * t;
                dir(az * 0.017453292f, el * 0.017453292f);
                if (!seen(qx, qy, qz, lim)) continue;
                float pulse = 0.5f + 0.5f * Mth.sin(6.2831855f * hf(q, 5, 0.3f, 0.7f) * t + hf(q, 6, 0f, 6.2831855f));
                float fade = smooth(age / 0.15f) * (1f - smooth((age - 0.75f) / 0.25f));
                float alpha = fade * (0.45f + 0.55f * pulse) * hf(q, 7, 0.55f, 1f);
                // Skip motes too faint to matter, which saves five fans each.
                if (alpha < 0.01f) continue;
                float rad = hf(q, 8, 0.16f, 0.30f) * 0.017453292f * (0.8f + 0.2f * pulse);
                float sp = hf(q, 9, 0f, 6.2831855f) + hf(q, 10, -0.5f, 0.5f) * t;
                float ox = qx, oy = qy, oz = qz;
                basis(ox, oy, oz);
                // Rotate the tangent frame by the mote's spin angle.
                float cs = Mth.cos(sp), sn = Mth.sin(sp);
                float ax = ex * cs + nx * sn, ay = ey * cs + ny * sn, az2 = ez * cs + nz * sn;
                float bx = nx * cs - ex * sn, by = ny * cs - ey * sn, bz = nz * cs - ez * sn;
                fan(out, 100f, ox, oy, oz, ax, ay, az2, bx, by, bz, rad * 6f, rad * 6f, 8, MOTE_HALO, alpha * 0.12f);
                fan(out, 100f, ox, oy, oz, ax, ay, az2, bx, by, bz, rad, rad * 1.7f, 4, MOTE_BODY, alpha * 0.80f);
                fan(out, 100f, ox, oy, oz, ax, ay, az2, bx, by, bz, rad * 0.45f, rad * 0.8f, 4, MOTE_CORE, alpha * 1.0f);
                float fl = rad * 2.8f;
                float thn = rad * 0.35f;
                // Side flares brighten as the pulse dims, partly offsetting the body's pulse.
                float f = alpha * (0.4f + 0.6f * (1f - pulse));
                fan(out, 100f, ox + bx * fl, oy + by * fl, oz + bz * fl, ax, ay, az2, bx, by, bz, thn, thn, 4, MOTE_CORE, f);
                fan(out, 100f, ox - bx * fl, oy - by * fl, oz - bz * fl, ax, ay, az2, bx, by, bz, thn, thn, 4, MOTE_CORE, f);
            }
        }
    }
}
