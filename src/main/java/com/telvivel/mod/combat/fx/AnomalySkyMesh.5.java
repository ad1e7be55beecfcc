package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

final class AnomalySkyMesh {

    /** Stroke node scratch, filled before each {@link #streak} call. */
    private static final float[] LX;
    private static final float[] LY;
    private static final float[] LZ;
    private static final float[] LW;
    private static final float[] LA;

    /** Generation salt mixed into the per-artefact seeds. */
    private static long gen;

    /*
     * Direction written by dir() (q) and the tangent basis written by basis() (e, n).
     */
    private static float qx;
    private static float qy;
    private static float qz;
    private static float ex;
    private static float ey;
    private static float ez;
    private static float nx;
    private static float ny;
    private static float nz;

    /** Murk banks, rising bubbles and ripple strokes. */
    private static final class Water {

        static final int BANKS   = 12;
        static final int BUBBLES = 160;
        static final int RIPPLES = 18;

        /** Ripple stroke colour. */
        static final float[] RIPPLE = {0.50f, 0.90f, 0.95f};

        static void murk(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(14960L, k, 0);
                float period = hf(s, 1, 60.0f, 100.0f);
                float age = cycle(s, period);
                long q = seed(14961L, k, gen);

                float u = age / period;
                // Ramps up over the first 20% of the period and down over the last 20%.
                float env = smooth(u / 0.2f) * (1 - smooth((u - 0.8f) / 0.2f));

                // Even-numbered banks drift one way and odd-numbered banks the other, at 0.15 to
                // 0.45 degrees per unit of age.
                float az = hf(q, 1, 0, 360) + (((k & 1) == 0) ? 1 : -1)
                        * hf(q, 2, 0.15f, 0.45f) * age;
                float el = hf(q, 3, -12, 22);
                /*
                 * Banks are built wide and low and drift slowly in azimuth,
                 * alternating direction from one bank to the next.
                 */
                float w = hf(q, 4, 18, 36);
                float h = hf(q, 5, 4, 9);
                bank(out, az, el, w, h, MURK_LOW, MURK_HIGH,
                        hf(q, 6, 0.25f, 0.42f) * env,
                        hf(q, 7, 0, 50), age * 0.03f);
            }
        }

        static final float[] MURK_LOW  = {0.020f, 0.090f, 0.120f};
        static final float[] MURK_HIGH = {0.060f, 0.200f, 0.250f};
        static final float[] BUBBLE    = {0.780f, 0.960f, 1.000f};
        static final float[] SHINE     = {0.950f, 1.000f, 1.000f};

        static void bubbles(SpiritSkyMesh.Sink out) {
            // 0.034906585 is 2 degrees in radians.
            float limit = cosLimit(0.034906585f);
            for (int k = 0; k < BUBBLES; k++) {
                // Timing seeds use salt 0, so periods stay the same across generations. Placement
                // seeds mix in gen, so bumping gen reshuffles positions without changing the
                // rhythm.
                long s = seed(45233L, k, 0);
                // About 15% of bubbles are near ones. They rise faster (4.5 to 7 degrees per unit
                // of age against 1.4 to 3.6), are drawn larger and use a fixed, higher alpha.
                boolean near = h01(s, 1) < 0.15;
                float rate = near ? hf(s, 2, 4.5f, 7.0f) : hf(s, 2, 1.4f, 3.6f);
                float age = cycle(s, 120.0f / rate);
                long q = seed(45234L, k, gen);

                float az = hf(q, 1, 0, 360)
                        + hf(q, 2, 0.3f, 1.1f)
                                * Mth.sin(6.2831855f * hf(q, 3, 0.3f, 0.7f) * age
                                        + hf(q, 4, 0, 6.2831855f));
                // With the cycle length set to 120/rate, an age running from 0 to 120/rate lifts
                // the bubble exactly 120 degrees, from -42 to 78. Anything past 78 is dropped
                // rather than wrapped.
                float el = -42.0f + rate * age;
                if (el > 78.0f) continue;

                dir(az * 0.017453292f, el * 0.017453292f);
                if (!seen(qx, qy, qz, limit)) continue;

                // Fades in over the first 10 degrees above -42 and out over the last 12 degrees
                // below 78.
                float edge = smooth((el + 42.0f) / 10.0f) * smooth((78.0f - el) / 12.0f);
                float rad = near ? hf(q, 5, 0.35f, 0.60f) : hf(q, 5, 0.12f, 0.30f);
                rad *= 0.017453292f;
                float alpha = (near ? 0.60f : hf(q, 6, 0.30f, 0.50f)) * edge;

                // dir() and basis() write shared statics, so the centre is copied into locals
                // before basis() runs.
                float cx = qx;
                float cy = qy;
                float cz = qz;
                basis(cx, cy, cz);
                hoop(out, 100.0f, cx, cy, cz, ex, ey, ez, nx, ny, nz, rad, rad * 0.35f, 8, BUBBLE, alpha);
                /* The bead's highlight, offset from its centre. */
                float o = rad * 0.4f;
                fan(out, 100.0f, cx + (nx - ex) * o, cy + (ny - ey) * o, cz + (nz - ez) * o,
                        ex, ey, ez, nx, ny, nz, rad * 0.3f, rad * 0.3f, 8, SHINE, alpha);
            }
        }

        static void ripples(SpiritSkyMesh.Sink out) {
            int nodes = 12;
            for (int k = 0; k < RIPPLES; k++) {
                long s = seed(51717L, k, 0);
                float life = hf(s, 1, 7.0f, 12.0f);
                float age = cycle(s, life);
                long q = seed(51718L, k, gen);

                /* Fades in at the start of the cycle and out towards its end. */
                float u = age / life;
                // Strokes too faint to matter are skipped entirely.
                float a = hf(q, 7, 0.10f, 0.20f) * smooth(u / 0.3f) * (1 - smooth((u - 0.6f) / 0.4f));
                if (a < 0.004f) continue;

                float az0 = hf(q, 1, 0, 360) + 1.2f * age;
                float el0 = hf(q, 2, 28, 66);
                float len = hf(q, 3, 18, 34);
                float tilt = hf(q, 4, 0, 6.2831855f);
                float amp = hf(q, 5, 1.0f, 2.4f);
                float ph = hf(q, 6, 0, 6.2831855f);
                float w = hf(q, 8, 0.25f, 0.50f) * 0.017453292f;

                dir(az0 * 0.017453292f, el0 * 0.017453292f);
                // Culls with a radius of 0.6 of the stroke length, which covers the half-length of
                // 0.5 plus the wobble.
                if (!visible(qx, qy, qz, 0.6f * len * 0.017453292f)) continue;

                /*
                 * Each node is shifted sideways by a wave running along the
                 * stroke, which is tilted by the given angle.
                 */
                float cp = Mth.cos(tilt), sp = Mth.sin(tilt);
                for (int i = 0; i < nodes; i++) {
                    // t runs from -0.5 to 0.5 across the 12 nodes in steps of 1/11. Node 6, for
                    // example, gets 6/11 - 0.5, about 0.045.
                    float t = (float) i / (nodes - 1) - 0.5f;
                    // 8.796459 is 2.8 pi, so the wave completes 1.4 cycles along the stroke. The
                    // 1.7 * age term makes it travel over time.
                    float wob = amp * Mth.sin(8.796459f * t + ph + 1.7f * age);
                    float n = el0 + t * len * sp + wob * cp;
                    // Elevation is capped at 86 degrees so that the cosine used for the azimuth
                    // spread below stays well above zero.
                    float el = Math.min(86.0f, n);
                    // The sideways offset is divided by cos(elevation) so that it keeps its
                    // angular size as the meridians converge. The 0.25 floor limits this to at
                    // most a 4x stretch near the zenith.
                    float az = az0 + (t * len * cp - wob * sp) / Math.max(0.25f, Mth.cos(el * 0.017453292f));
                    dir(az * 0.017453292f, el * 0.017453292f);
                    LX[i] = qx;
                    LY[i] = qy;
                    LZ[i] = qz;
                    /* Constant width; alpha fades towards the ends. */
                    LW[i] = w;
                    // bump receives 2t, which spans -1 to 1 over the stroke.
                    LA[i] = a * bump(2.0f * t);
                }
                streak(out, nodes, RIPPLE);
            }
        }

    }

    /** Storm cloud banks, billows, lightning flashes and sparkles. */
    private static final class Electric {

        static final int BANKS    = 14;
        static final int BILLOWS  = 12;
        static final int FLASHES  = 4;
        static final int SPARKLES = 40;

        static final float[] CLOUD_LOW  = {0.060f, 0.070f, 0.100f};
        static final float[] CLOUD_HIGH = {0.190f, 0.210f, 0.260f};

        static void clouds(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(49421L, k, 0);
                float period = hf(s, 1, 50.0f, 90.0f);
                float age = cycle(s, period);
                long q = seed(49422L, k, gen);

                float u = age / period;
                float env = smooth(u / 0.2f) * (1 - smooth((u - 0.8f) / 0.2f));

                // Storm banks drift only westward, at 0.5 to 1.1 degrees per unit of age.
                float az = hf(q, 1, 0, 360) - hf(q, 2, 0.5f, 1.1f) * age;
                float el = hf(q, 3, -8, 26);
                float w = hf(q, 4, 22, 44);
                float h = hf(q, 5, 5, 11);
                bank(out, az, el, w, h, CLOUD_LOW, CLOUD_HIGH,
                        hf(q, 6, 0.4f, 0.6f) * env,
                        hf(q, 7, 0, 50), age * 0.05f);
            }
        }

        static final float[] BILLOW_LOW  = {0.080f, 0.090f, 0.120f};
        static final float[] BILLOW_HIGH = {0.170f, 0.190f, 0.240f};
        static final float[] FLASH      = {1.000f, 0.930f, 0.600f};
        static final float[] FLASH_CORE = {1.000f, 0.980f, 0.860f};

        static void billows(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BILLOWS; k++) {
                long s = seed(45329L, k, 0);
                float life = hf(s, 1, 40.0f, 70.0f);
                float age = cycle(s, life);
                long q = seed(45330L, k, gen);

                float u = age / life;
                float env = smooth(u / 0.25f) * (1 - smooth((u - 0.7f) / 0.3f));
                float ra = hf(q, 4, 10, 18) * 0.017453292f;

                // Drifts westward at 0.9 degrees per unit of age, in the opposite sense to the
                // water ripples.
                dir((hf(q, 1, 0, 360) - 0.9f * age) * 0.017453292f, hf(q, 3, 20, 62) * 0.017453292f);
                if (!visible(qx, qy, qz, ra)) continue;

                float cx = qx;
                float cy = qy;
                float cz = qz;
                basis(cx, cy, cz);
                puff(out, 100.0f, cx, cy, cz, ex, ey, ez, nx, ny, nz,
                        ra, ra * hf(q, 5, 0.55f, 0.8f), 16, BILLOW_LOW, BILLOW_HIGH,
                        hf(q, 6, 0.35f, 0.55f) * env);
            }
        }

        /*
         * Per-flash direction, radius, cone cosine, intensity and seed, filled
         * by update() and read by lightAt() and flashes().
         */
        static final float[] FX = new float[FLASHES];
        static final float[] FY = new float[FLASHES];
        static final float[] FZ = new float[FLASHES];
        static final float[] FR = new float[FLASHES];
        static final float[] FCOS = new float[FLASHES];
        static final float[] FI = new float[FLASHES];
        static final long[] FQ = new long[FLASHES];

        static float peak;

        /**
         * This must run before lightAt() and flashes() in each frame, because both read only the
         * arrays written here. FI is reset first, so a skipped flash contributes nothing.
         */
        static void update() {
            peak = 0.0f;
            for (int k = 0; k < FLASHES; k++) {
                long s = seed(57824L, k, 0);
                float age = cycle(s, hf(s, 1, 5.0f, 11.0f));
                FI[k] = 0.0f;
                // A flash is dark for the rest of its cycle once age reaches 0.9.
                if (age >= 0.90f) continue;
                long q = seed(57825L, k, gen);

                float p0 = pulse(age, 0.0f, 1.0f);
                float p1 = pulse(age, hf(q, 4, 0.07f, 0.15f), 0.7f);
                // The third stroke occurs in about 60% of flashes.
                float p2 = (h01(q, 6) < 0.6) ? pulse(age, hf(q, 5, 0.24f, 0.42f), 0.9f) : 0.0f;
                // The brightest pulse sets the level, plus an afterglow of 0.18 * e^(-age/0.3).
                // The sum is capped at 1.
                float in = Math.min(1.0f, Math.max(p0, Math.max(p1, p2)) + 0.18f * (float) Math.exp(-age / 0.3f));

                dir(hf(q, 1, 0, 360) * 0.017453292f, hf(q, 2, 4, 34) * 0.017453292f);
                FX[k] = qx;
                FY[k] = qy;
                FZ[k] = qz;
                FR[k] = hf(q, 3, 10, 20) * 0.017453292f;
                FCOS[k] = Mth.cos(FR[k]);
                FI[k] = in;
                FQ[k] = q;

                // peak is the largest intensity among this frame's flashes, and 0 when none is
                // lit.
                peak = Math.max(peak, in);
            }
        }

        /** Exponentially decaying pulse that starts at {@code t}. */
        static float pulse(float age, float t, float strength) {
            // The time constant is 0.07. At age t + 0.07 the pulse has fallen to about 37% of
            // strength, and before t it is 0.
            return (age < t) ? 0.0f : strength * (float) Math.exp(-(age - t) / 0.07f);
        }

        /* Summed flash light towards the given direction, capped at 1. */
        static float lightAt(float x, float y, float z) {
            float lit = 0.0f;
            for (int k = 0; k < FLASHES; k++) {
                // Flashes with negligible intensity are skipped before the dot product is
                // computed.
                if (FI[k] <= 0.01f) continue;
                float cos = x * FX[k] + y * FY[k] + z * FZ[k];
                // Only directions strictly inside the cone count, which also keeps the following
                // division positive. FR is at least 10 degrees, so FCOS is below 1 and 1 - FCOS is
                // never zero.
                if (cos <= FCOS[k]) continue;
                // The contribution ramps from 0 at the cone edge to FI at the cone axis.
                lit += FI[k] * smooth((cos - FCOS[k]) / (1 - FCOS[k]));
            }
            return Math.min(1.0f, lit);
        }

        static void flashes(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < FLASHES; k++) {
                float a = FI[k];
                if (a < 0.01f) continue;
                float px = FX[k];
                float py = FY[k];
                float pz = FZ[k];
                float fr = FR[k];
                if (!visible(px, py, pz, fr)) continue;

                long q = FQ[k];
                // basis() rewrites e and n, so they are copied out before the loop places the
                // inner puffs.
                basis(px, py, pz);
                float bx = ex;
                float by = ey;
                float bz = ez;
                float ux = nx;
                float uy = ny;
                float uz = nz;
                puff(out, 100.0f, px, py, pz, bx, by, bz, ux, uy, uz, fr, fr * 0.6f, 16, FLASH,
                        FLASH, a * 0.26f);
                /* Brighter puffs scattered inside the glow. */
                for (int j = 0; j < 4; j++) {
                    // Offsets are drawn from fixed slots of the flash's seed, so the inner puffs
                    // keep their positions for the whole flash.
                    float ox = hf(q, 10 + j, -0.6f, 0.6f) * fr;
                    float oy = hf(q, 20 + j, -0.35f, 0.35f) * fr;
                    float r = hf(q, 30 + j, 0.3f, 0.55f) * fr;
                    puff(out, 100.0f, px + bx * ox + ux * oy, py + by * ox + uy * oy,
                            pz + bz * ox + uz * oy, bx, by, bz, ux, uy, uz, r, r * 0.7f, 16, FLASH, FLASH_CORE,
                            a * 0.3f);
                }
            }
        }

        private static final int SPARKLES_SEGMENTS = 8;

        static final float[] SPARK   = {1.000f, 0.920f, 0.400f};
        static final float[] SPARK_CORE = {1.000f, 1.000f, 0.880f};

        /* Each sparkle is a faint halo dot with a small bright core. */
        static void sparkles(SpiritSkyMesh.Sink out) {
            float limit = cosLimit(0.034906585f);
            for (int k = 0; k < SPARKLES; k++) {
                long s = seed(22439L, k, 0);
                float age = cycle(s, hf(s, 1, 2.0f, 5.0f));
                // A sparkle is lit only while age is below 0.18, a short blink at the start of
                // each 2 to 5 unit cycle.
                if (age >= 0.18f) continue;
                long q = seed(22440L, k, gen);

                dir(hf(q, 1, 0, 360) * 0.017453292f, hf(q, 2, -10, 50) * 0.017453292f);
                if (!seen(qx, qy, qz, limit)) continue;

                /* Dimmed briefly in the middle of the flash. */
                float a = (age < 0.06f || age > 0.11f ? 1.0f : 0.30f) * hf(q, 3, 0.5f, 0.9f);
                float cx = qx;
                float cy = qy;
                float cz = qz;
                // The halo radius is 0.00785 radians, about 0.45 degrees. The core radius is about
                // 0.06 degrees.
                dot(out, cx, cy, cz, 0.007853981f, SPARKLES_SEGMENTS, SPARK, a * 0.22f);
                dot(out, cx, cy, cz, 0.0010471975f, SPARKLES_SEGMENTS, SPARK_CORE, a);
            }
        }
    }
}
