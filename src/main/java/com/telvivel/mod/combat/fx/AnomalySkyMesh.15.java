package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

/**
 * Ambient air particles drawn in view space around the camera: fireflies,
 * toxic spore puffs, wind gusts, battle sparks and drifting fluff.
 *
 * <p>Positions are a pure function of the seeded parameters and elapsed time,
 * wrapped into a box around the camera, so the population is rebuilt each
 * frame and never runs out. Everything is emitted into one shared sink.
 */
final class AnomalySkyMesh {
    private static double now, camX, camY, camZ;
    private static float leftX = 1, leftY, leftZ, upX, upY = 1, upZ;
    private static int quads;

    private static final class Air {
        static final float[] FIREFLY_HALO = {0.7F, 0.92F, 0.22F};
        static final float[] FIREFLY_CORE = {0.97F, 1.0F, 0.62F};
        static final float[] TOXIC_LOW = {0.2F, 0.3F, 0.08F};
        static final float[] TOXIC_HIGH = {0.36F, 0.22F, 0.42F};
        static final float[] GUST_COL = {0.62F, 0.32F, 0.18F};
        static final float[] BATTLE_SPARK_GLOW = {1.0F, 0.48F, 0.18F};
        static final float[] BATTLE_SPARK_CORE = {1.0F, 0.88F, 0.66F};
        static final float[] FLUFF_COL = {1.0F, 0.99F, 0.95F};
        static final float[] FIREFLY_P = params(41904L, 90, 11);
        static final float[] TOXIC_P = params(41920L, 34, 10);
        static final float[] GUST_P = params(41952L, 60, 11);
        static final float[] BATTLE_SPARK_P = params(41968L, 50, 9);
        static final float[] FLUFF_P = params(41984L, 80, 11);

        static void fireflies(SpiritSkyMesh.Sink out) {
            int count = 90; float half = 13, cosLim = cosLimit(0.13962634F);
            for (int i = 0; i < count; i++) {
                int b = i * 11;
                double ph = FIREFLY_P[b + 3] * 6.283185307179586;
                double f = lp(FIREFLY_P, b + 2, 0.05F, 0.14F);
                double dx = FIREFLY_P[b + 4] * 26 + lp(FIREFLY_P, b, -0.15F, 0.15F) * now + 0.8 * wave(f, ph);
                double dy = FIREFLY_P[b + 5] * 26 + 0.4 * wave(f * 1.4, ph + 2.2);
                double dz = FIREFLY_P[b + 6] * 26 + lp(FIREFLY_P, b + 1, -0.15F, 0.15F) * now + 0.8 * wave(f * 0.8, ph + 4.1);
                float period = lp(FIREFLY_P, b + 7, 2.5F, 5F), on = lp(FIREFLY_P, b + 8, 0.7F, 1.3F);
                // Time within this particle's blink cycle, offset by a per-particle phase so the
                // fireflies do not flash in unison. The particle glows only during the first `on`
                // seconds of each period.
                float t = (float) SpiritStrip.frac(now / period + FIREFLY_P[b + 9]) * period;
                if (t >= on) continue;
                // Wrapping keeps every particle inside a 26-unit box centred on the camera. The
                // population therefore follows the player with no spawning or despawning.
                float rx = wrap(dx, camX, 26), ry = wrap(dy, camY, 26), rz = wrap(dz, camZ, 26);
                float dist = rx * rx + ry * ry + rz * rz;
                // The check rejects particles outside the visible radius, particles closer than
                // one unit (which would fill the screen), and particles outside the view cone.
                if (dist > half * half || dist < 1 || !airSeen(rx, ry, rz, (float) Math.sqrt(dist), cosLim)) continue;
                // A half sine over the lit window, rising from 0 to 1 and back to 0. It is
                // multiplied by 1.6 and then capped at 1, giving a flatter peak.
                float glow = Mth.sin(3.1415927F * t / on);
                float a = Math.min(1, glow * 1.6F) * fade((float) Math.sqrt(dist), half, 1.2F);
                if (a < 0.01F) continue;
                float s = lp(FIREFLY_P, b + 10, 0.025F, 0.04F);
                // Three concentric spots, a wide faint halo, a mid halo and the bright core, build
                // a soft glow. Each one costs quads from the shared budget.
                spot(out, rx, ry, rz, s * 7, 8, FIREFLY_HALO, a * 0.16F);
                spot(out, rx, ry, rz, s * 2.5F, 8, FIREFLY_HALO, a * 0.4F);
                spot(out, rx, ry, rz, s, 8, FIREFLY_CORE, a);
            }
        }

        /** Toxic spore puffs that rise slowly and swell over their lifetime. */
        static void toxic(SpiritSkyMesh.Sink out) {
            int count = 34; float half = 18, cosLim = cosLimit(0.43633232F);
            for (int i = 0; i < count; i++) {
                int b = i * 10;
                double ph = TOXIC_P[b + 1] * 6.283185307179586;
                double dx = TOXIC_P[b + 2] * 36 + 0.12 * now + 0.6 * wave(0.04, ph);
                double dy = TOXIC_P[b + 3] * 36 + lp(TOXIC_P, b, 0.12F, 0.3F) * now;
                double dz = TOXIC_P[b + 5] * 36 + 0.05 * now + 0.6 * wave(0.05, ph + 0.6);
                float rx = wrap(dx, camX, 36), ry = wrap(dy, camY, 36), rz = wrap(dz, camZ, 36);
                float dist = rx * rx + ry * ry + rz * rz;
                if (dist > half * half || dist < 2.25F || !airSeen(rx, ry, rz, (float) Math.sqrt(dist), cosLim)) continue;
                float u = (float) SpiritStrip.frac(now / lp(TOXIC_P, b + 7, 5F, 10F) + TOXIC_P[b + 8]);
                float env = Mth.sin(3.1415927F * u);
                // The radius grows from 70% to 120% of its base over the lifetime u in 0..1, so
                // puffs swell as they age.
                float r = lp(TOXIC_P, b + 6, 0.8F, 1.6F) * (0.7F + 0.5F * u);
                float am = lp(TOXIC_P, b + 9, 0.14F, 0.24F) * env * env * fade((float) Math.sqrt(dist), half, 1.5F);
                // Fades a puff as the camera enters it. The value is zero once the distance falls
                // below half the radius and ramps up over one further radius.
                am *= smooth(((float) Math.sqrt(dist) - r * 0.5F) / r);
                if (am < 0.004F) continue;
                puff(out, 1, rx, ry, rz, leftX, leftY, leftZ, upX, upY, upZ, r * 1.2F, r, 16, TOXIC_LOW, TOXIC_HIGH, am);
            }
        }

        /**
         * Wind streaks: wavy lines drifting diagonally across the ground plane,
         * fading in and out.
         */
        static void gusts(SpiritSkyMesh.Sink out) {
            int count = 60; float half = 15, cosLim = cosLimit(0.34906584F);
            int nodes = 5;
            for (int i = 0; i < count; i++) {
                int b = i * 11;
                double spd = lp(GUST_P, b, 5F, 9F);
                float ph = GUST_P[b + 3] * 6.2831855F;
                // The drift direction is (0.6, -0.8), a unit vector in the horizontal plane. The
                // streak geometry below repeats the same direction, so the two must change
                // together.
                double dx = GUST_P[b + 4] * 30 + 0.6F * spd * now, dz = GUST_P[b + 6] * 30 + -0.8F * spd * now;
                double dy = GUST_P[b + 5] * 30 + 0.3 * wave(lp(GUST_P, b + 1, 0.05F, 0.12F), ph);
                float rx = wrap(dx, camX, 30), ry = wrap(dy, camY, 30), rz = wrap(dz, camZ, 30);
                float dist = rx * rx + ry * ry + rz * rz;
                if (dist > half * half || dist < 4 || !airSeen(rx, ry, rz, (float) Math.sqrt(dist), cosLim)) continue;
                float u = (float) SpiritStrip.frac(now / lp(GUST_P, b + 7, 1.8F, 3.4F) + GUST_P[b + 8]);
                float env = Mth.sin(3.1415927F * u);
                float a = 0.30F * env * env * fade((float) Math.sqrt(dist), half, 2.5F);
                if (a < 0.01F) continue;
                float len = lp(GUST_P, b + 9, 1.5F, 3.5F), w = lp(GUST_P, b + 10, 0.05F, 0.1F);
                // The first node carries only a fraction of the alpha, sin(0.377) ≈ 0.37, so the
                // tail of the streak starts faint.
                float px = rx, py = ry + 0.1F * Mth.sin(ph), pz = rz, pa = a * Mth.sin(0.37699112F);
                for (int n = 1; n < nodes; n++) {
                    float t = n / (float) (nodes - 1);
                    // Nodes step back along the drift direction. Subtracting -0.8 moves z forward,
                    // the reverse of the travel direction.
                    float cx = rx - 0.6F * len * t, cz = rz - -0.8F * len * t;
                    float cy = ry + 0.1F * Mth.sin(9.424778F * t + ph);
                    // Alpha peaks at about t = 0.45 and falls to sin(π) = 0 at the last node,
                    // which tapers the streak.
                    float ca = a * Mth.sin(3.1415927F * (0.12F + 0.88F * t));
                    line(out, px, py, pz, cx, cy, cz, w, GUST_COL, pa, ca);
                    px = cx; py = cy; pz = cz; pa = ca;
                }
            }
        }

        /** Short glowing spark streaks rising as they fly with the wind. */
        static void battleSparks(SpiritSkyMesh.Sink out) {
            int count = 50; float half = 11, cosLim = cosLimit(0.17453292F);
            for (int i = 0; i < count; i++) {
                int b = i * 9;
                double spd = lp(BATTLE_SPARK_P, b, 4F, 7F);
                double dx = BATTLE_SPARK_P[b + 4] * 22 + 0.6F * spd * now, dz = BATTLE_SPARK_P[b + 6] * 22 + -0.8F * spd * now;
                double dy = BATTLE_SPARK_P[b + 5] * 22 + lp(BATTLE_SPARK_P, b + 1, 0.4F, 1.2F) * now;
                float rx = wrap(dx, camX, 22), ry = wrap(dy, camY, 22), rz = wrap(dz, camZ, 22);
                float dist = rx * rx + ry * ry + rz * rz;
                if (dist > half * half || dist < 2.56F || !airSeen(rx, ry, rz, (float) Math.sqrt(dist), cosLim)) continue;
                float u = (float) SpiritStrip.frac(now / lp(BATTLE_SPARK_P, b + 7, 1.2F, 2.6F) + BATTLE_SPARK_P[b + 8]);
                // A quick fade in over the first 10% of the life, then a linear fade out to zero
                // at u = 1.
                float a = smooth(u / 0.1F) * (1 - u) * fade((float) Math.sqrt(dist), half, 1.6F);
                if (a < 0.01F) continue;
                float len = 0.05F * (float) spd; // streak length scales with speed, not camera distance
                // The spark tail trails opposite the wind direction and sits 0.08 lower, so the
                // streak slopes upward toward the head.
                float bx = rx - 0.6F * len, by = ry - 0.08F, bz = rz - -0.8F * len;
                line(out, bx, by, bz, rx, ry, rz, 0.05F, BATTLE_SPARK_GLOW, 0, a * 0.35F);
                line(out, bx, by, bz, rx, ry, rz, 0.016F, BATTLE_SPARK_CORE, 0, a);
                spot(out, rx, ry, rz, 0.07F, 8, BATTLE_SPARK_GLOW, a * 0.3F);
            }
        }

        /** Six-petalled tufts that wander on a slow path and spin gently. */
        static void fluff(SpiritSkyMesh.Sink out) {
            int count = 80; float half = 12, cosLim = cosLimit(0.13962634F);
            for (int i = 0; i < count; i++) {
                int b = i * 11;
                double amp = lp(FLUFF_P, b + 1, 0.3F, 0.8F), f = lp(FLUFF_P, b + 2, 0.06F, 0.16F), ph = FLUFF_P[b + 3] * 6.283185307179586;
                double dx = FLUFF_P[b + 4] * 24 + 0.25 * now + amp * wave(f, ph);
                double dy = FLUFF_P[b + 5] * 24 + lp(FLUFF_P, b, -0.08F, 0.06F) * now + 0.3 * wave(f * 1.3, ph + 1.1);
                double dz = FLUFF_P[b + 6] * 24 + 0.1 * now + amp * 0.6 * wave(f * 0.8, ph + 2.3);
                float rx = wrap(dx, camX, 24), ry = wrap(dy, camY, 24), rz = wrap(dz, camZ, 24);
                float dist = rx * rx + ry * ry + rz * rz;
                if (dist > half * half || dist < 1 || !airSeen(rx, ry, rz, (float) Math.sqrt(dist), cosLim)) continue;
                float a = lp(FLUFF_P, b + 7, 0.6F, 0.9F) * fade((float) Math.sqrt(dist), half, 1.2F);
                if (a < 0.01F) continue;
                float r = lp(FLUFF_P, b + 8, 0.05F, 0.09F);
                // A signed rate gives each tuft its own spin direction. frac keeps the angle in
                // one turn so float precision holds as time grows.
                float spin = (float) (6.283185307179586 * SpiritStrip.frac(lp(FLUFF_P, b + 9, -0.1F, 0.1F) * now + FLUFF_P[b + 10]));
                for (int petal = 0; petal < 6; petal++) {
                    float p0 = spin + petal * 6.2831855F / 6;
                    float qx = Mth.cos(p0), qy = Mth.sin(p0);
                    // Petal directions are built in the camera's left/up plane, so the tufts
                    // always face the viewer.
                    float wx = leftX * qx + upX * qy, wy = leftY * qx + upY * qy, wz = leftZ * qx + upZ * qy;
                    line(out, rx, ry, rz, rx + wx * r, ry + wy * r, rz + wz * r, 0.008F, FLUFF_COL, a * 0.8F, a * 0.25F);
                }
                spot(out, rx, ry, rz, r * 0.9F, 8, FLUFF_COL, a * 0.18F); // soft halo over the petals
                spot(out, rx, ry, rz, 0.012F, 8, FLUFF_COL, a);
            }
        }

        /**
         * Thin ribbon from a to b, widened across the view direction so it faces
         * the camera, opaque along its centre and fading to zero at both edges.
         */
        static void line(SpiritSkyMesh.Sink out, float ax, float ay, float az, float bx, float by, float bz, float w, float[] c, float a0, float a1) {
            // The quad budget of 9000 is shared by every emitter in the sink. Once it is reached,
            // further lines are dropped silently rather than partly written.
            if (a0 < 0.004F && a1 < 0.004F || quads + 2 > 9000) return;
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            float px = ax + bx, py = ay + by, pz = az + bz;
            // The cross product of the segment direction with the sum a+b (twice the midpoint, a
            // view ray from the camera at the origin) gives a side vector perpendicular to both,
            // so the ribbon faces the camera. Scaling the midpoint by two does not change this
            // direction.
            float sx = dy * pz - dz * py, sy = dz * px - dx * pz, sz = dx * py - dy * px;
            float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            // If the segment points straight along the view ray, the side vector collapses to
            // zero. The ribbon would have no width, so nothing is drawn.
            if (len < 1.0E-6F) return;
            // Normalises the side vector to half the width, so each edge sits w/2 from the centre
            // line. For example, w = 0.05 puts each edge 0.025 away.
            float k = 0.5F * w / len; sx *= k; sy *= k; sz *= k;
            // Two quads share the centre line. The centre vertices carry a0 and a1 and the outer
            // edges carry alpha 0, so the blend fades across the ribbon.
            put(out, 1, ax - sx, ay - sy, az - sz, c[0], c[1], c[2], 0);
            put(out, 1, ax, ay, az, c[0], c[1], c[2], a0);
            put(out, 1, bx, by, bz, c[0], c[1], c[2], a1);
            put(out, 1, bx - sx, by - sy, bz - sz, c[0], c[1], c[2], 0);
            put(out, 1, ax, ay, az, c[0], c[1], c[2], a0);
            put(out, 1, ax + sx, ay + sy, az + sz, c[0], c[1], c[2], 0);
            put(out, 1, bx + sx, by + sy, bz + sz, c[0], c[1], c[2], 0);
            put(out, 1, bx, by, bz, c[0], c[1], c[2], a1);
            quads += 2;
        }

        /** One tapered leaf as 3 quads; LEAF_U and LEAF_W are its length and half-width taper templates. */
        static final float[] LEAF_U = {-1, -0.40F, 0.35F, 1}, LEAF_W = {0, 0.90F, 0.80F, 0};
        static void leaf(SpiritSkyMesh.Sink out, float x, float y, float z, float ax, float ay, float az, float sx, float sy, float sz, float len, float wid, float[] c, float a) {
            // Three quads are reserved up front, so a leaf is drawn whole or not at all.
            if (a < 0.004F || quads + 3 > 9000) return;
            float h = 0.5F * len, hw = 0.5F * wid;
            for (int q = 0; q < 3; q++) {
                // Segment q runs between template stations q and q+1. LEAF_W is zero at both ends,
                // so the first and last quads taper to a point. The half-length h scales LEAF_U
                // from -1..1 to -len/2..len/2.
                float u0 = LEAF_U[q] * h, u1 = LEAF_U[q + 1] * h, w0 = LEAF_W[q] * hw, w1 = LEAF_W[q + 1] * hw;
                float ax0 = ax * u0, ay0 = ay * u0, az0 = az * u0, ax1 = ax * u1, ay1 = ay * u1, az1 = az * u1;
                put(out, 1, x + ax0 - sx * w0, y + ay0 - sy * w0, z + az0 - sz * w0, c[0], c[1], c[2], a);
                put(out, 1, x + ax0 + sx * w0, y + ay0 + sy * w0, z + az0 + sz * w0, c[0], c[1], c[2], a);
                put(out, 1, x + ax1 + sx * w1, y + ay1 + sy * w1, z + az1 + sz * w1, c[0], c[1], c[2], a);
                put(out, 1, x + ax1 - sx * w1, y + ay1 - sy * w1, z + az1 - sz * w1, c[0], c[1], c[2], a);
            }
            quads += 3;
        }

    }

}
