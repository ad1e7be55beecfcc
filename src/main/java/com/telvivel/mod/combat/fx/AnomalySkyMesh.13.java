package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

final class AnomalySkyMesh {

    /** Where the ground sits under a world column, so dust only clings above real terrain. */
    interface Ground {
        /** The top-surface Y at (x, z), or NaN where there is none. */
        float top(int x, int z);
    }

    // ──────────────────────────── the per-frame state ───────────────────────────────────

    /** Camera frame + clock, read by the renderers below. */
    private static double now, camX, camY, camZ;
    private static float leftX = 1f, leftY = 0f, leftZ = 0f;   // camera's left axis
    private static float upX = 0f, upY = 1f, upZ = 0f;

    // ═══════════════════════════════════ AIR — the dancing things ═══════════════════════════
    //
    // Crackles, leaves, dust, grit, wind streaks and rune glyphs. Each mote is a pure function of
    // the clock and its seeded parameters, wrapped into a box around the camera.
    private static final class Air {
        /** Gem-mountain crackle: a warm gold glow around a pale core. */
        static final float[] CRACKLE_GLOW = {1f, 0.86f, 0.30f}, CRACKLE_CORE = {1f, 0.97f, 0.70f};
        /** Blightwood leaf: dull summer greens through rot gold. */
        static final float[][] LEAF_COLS = {
                {0.30f, 0.52f, 0.16f}, {0.44f, 0.62f, 0.20f}, {0.62f, 0.66f, 0.22f}, {0.72f, 0.52f, 0.18f}};
        /** Desert grit: a warm sand tan. */
        static final float[] GRIT_COL = {0.60f, 0.45f, 0.27f};
        /** Drifting dust: two warm sand tones the puff blends between. */
        static final float[] DUST_LOW = {0.55f, 0.40f, 0.24f}, DUST_HIGH = {0.70f, 0.54f, 0.34f};
        /** Wind streak: white. */
        static final float[] WIND_COL = {1f, 1f, 1f};
        /** Rune mote: magenta halo to a near-white core. */
        static final float[] GLYPH_HALO = {1f, 0.42f, 0.86f}, GLYPH_BODY = {1f, 0.60f, 0.92f},
                              GLYPH_CORE = {1f, 0.92f, 1f};

        static final float[] CRACKLE_P = params(0xA1C4, 48, 3);
        static final float[] LEAF_P = params(0xA11F, 110, 12);
        static final float[] GRIT_P = params(0xA16A, 320, 9);
        static final float[] DUST_P = params(0xA1D0, 22, 9);
        static final float[] WIND_P = params(0xA1F1, 70, 11);
        static final float[] GLYPH_P = params(0xA2A1, 70, 11);

        /**
         * Little lightning forks in the air. Each crackle is indexed by id (id × 3 → lifetime,
         * phase) and is a pure function of (id, epoch), so every frame of one epoch shows the
         * identical fork.
         *
         * A single full-width line is too bright and too square to be worth looking at; four short
         * segments with ±0.07-block kicks at their joints is what makes it jagged without turning
         * it into a brush stroke.
         */
        static void crackles(SpiritSkyMesh.Sink out) {
            float half = 10f;
            // Every air effect is culled by airSeen against a cone angle turned into a cosine; 8°
            // is used for small motes, and wider cones are used for large puffs and long streaks.
            float limit = cosLimit(0.13962634f);                            // 8°
            for (int id = 0; id < 48; id++) {
                int o = id * 3;
                float life = lp(CRACKLE_P, o, 1.4f, 3.2f);                  // ~1.4–3.2 s a cycle
                // The per-id phase offset in CRACKLE_P[o + 1] staggers the strikes, so the 48
                // crackles never all fire on the same tick.
                double t = now / life + CRACKLE_P[o + 1];
                long epoch = (long) Math.floor(t);
                // This converts the position within the cycle back into seconds, so the 0.22 s
                // window holds whatever the lifetime is; a 2 s life shows for 11% of each cycle.
                float frac = (float) (t - epoch) * life;
                if (frac > 0.22f) continue;                                 // visible only the first 0.22 s
                long s = seed(0xC4AC, id, epoch);

                // a NEW point in the sky each strike — it is a jump, not a swaying line
                float nx = wrap(h01(s, 1) * 20.0, camX, 20.0);
                float ny = wrap(h01(s, 2) * 20.0, camY, 20.0);
                float nz = wrap(h01(s, 3) * 20.0, camZ, 20.0);
                float nh0 = nx * nx + ny * ny + nz * nz;
                // This skips anything past the 10-block radius, and anything within 1 block, where
                // a fork would fill the view.
                if (nh0 > half * half || nh0 < 1f) continue;
                float nh = Mth.sqrt(nh0);
                if (!airSeen(nx, ny, nz, nh, limit)) continue;

                // flicker: every third 35 ms step drops to 30% brightness
                int sub = (int) (frac / 0.035f);
                float alpha = (sub % 3 == 1 ? 0.30f : 1f)
                        * fade(nh, half, 1.2f) * hf(s, 9, 0.6f, 1f);
                if (alpha < 0.01f) continue;

                // the fork points in a random direction, 0.25–0.5 blocks long
                float rawX = hf(s, 4, -1f, 1f), rawY = hf(s, 5, -1f, 1f), rawZ = hf(s, 6, -1f, 1f);
                float rawLen = Mth.sqrt(rawX * rawX + rawY * rawY + rawZ * rawZ);
                // A direction shorter than 0.1 is too short to normalise stably, so the fork is
                // skipped for this epoch.
                if (rawLen < 0.1f) continue;
                float bolt = hf(s, 7, 0.25f, 0.5f);
                rawX *= bolt / rawLen; rawY *= bolt / rawLen; rawZ *= bolt / rawLen;

                // per-sub joint kicks are seeded by the sub too — two strands in one epoch are two
                // different zigzags, not the same line drawn twice
                long js = seed(0xC4AD, id, epoch * 16 + sub);
                // Drawing starts half a fork length behind the centre, so the fork is centred on
                // (nx, ny, nz).
                float ax = nx - 0.5f * rawX, ay = ny - 0.5f * rawY, az = nz - 0.5f * rawZ;
                for (int i = 1; i <= 4; i++) {
                    float along = (i / 4f) - 0.5f;
                    float kick = i == 4 ? 0f : 0.07f;   // ends clean
                    float bx = nx + along * rawX + hf(js, i * 3, -kick, kick);
                    float by = ny + along * rawY + hf(js, i * 3 + 1, -kick, kick);
                    float bz = nz + along * rawZ + hf(js, i * 3 + 2, -kick, kick);
                    // The wide dim glow pass is drawn before the thin bright core, so the core
                    // lands on top.
                    line(out, ax, ay, az, bx, by, bz, 0.070f, CRACKLE_GLOW, alpha * 0.3f, alpha * 0.3f);
                    line(out, ax, ay, az, bx, by, bz, 0.022f, CRACKLE_CORE, alpha, alpha);
                    // Each segment starts where the last one ended, so the kicks bend one
                    // connected line rather than leaving gaps.
                    ax = bx; ay = by; az = bz;
                }
                // a soft glow around the fork
                spot(out, nx, ny, nz, 0.2f, 8, CRACKLE_GLOW, alpha * 0.16f);
            }
        }

        /**
         * Blightwood leaves tumble down past the camera. Each has a carried spin AND a tilt that
         * narrows the blade on a cycle, so much of what you see is a sliver — a falling leaf must
         * never read as a card.
         */
        static void leaves(SpiritSkyMesh.Sink out) {
            float half = 13f;
            float limit = cosLimit(0.13962634f);                            // 8°
            for (int id = 0; id < 110; id++) {
                int o = id * 12;
                float fallRate = lp(LEAF_P, o, 0.5f, 1.1f);
                double fall = now * fallRate;
                // a slow sideways drift plus a per-leaf swirl
                double swirlPhase = LEAF_P[o + 3] * 6.283185307179586;
                double swirlAmp = lp(LEAF_P, o + 1, 0.4f, 0.9f);
                double swirlRate = lp(LEAF_P, o + 2, 0.15f, 0.35f);

                // The slow 0.15 and 0.06 block/s drift moves the whole leaf field sideways on top
                // of the fall.
                double wx = LEAF_P[o + 4] * 26.0 + 0.15 * now + swirlAmp * wave(swirlRate, swirlPhase);
                double wy = LEAF_P[o + 5] * 26.0 - fall;
                double wz = LEAF_P[o + 6] * 26.0 + 0.06 * now + swirlAmp * 0.6 * wave(swirlRate * 0.8, swirlPhase + 1.4);
                float nx = wrap(wx, camX, 26.0), ny = wrap(wy, camY, 26.0), nz = wrap(wz, camZ, 26.0);
                float nh0 = nx * nx + ny * ny + nz * nz;
                if (nh0 > half * half || nh0 < 1f) continue;
                float nh = Mth.sqrt(nh0);
                if (!airSeen(nx, ny, nz, nh, limit)) continue;

                // the spin wraps through frac so there is no snap when phase hits 2π
                float turn = (float) (6.283185307179586 * SpiritStrip.frac(lp(LEAF_P, o + 7, 0.3f, 0.9f) * now + LEAF_P[o + 8]));
                float tilt = Math.abs(wave(lp(LEAF_P, o + 9, 0.4f, 1.1f), swirlPhase));   // 0 = edge-on, 1 = flat
                float length = lp(LEAF_P, o + 10, 0.09f, 0.16f);
                float cos = Mth.cos(turn), sin = Mth.sin(turn);
                // carry the blade in the camera plane, then narrow its width by `tilt`
                float ax = leftX * cos + upX * sin, ay = leftY * cos + upY * sin, az = leftZ * cos + upZ * sin;
                float bx = upX * cos - leftX * sin, by = upY * cos - leftY * sin, bz = upZ * cos - leftZ * sin;

                leaf(out, nx, ny, nz, ax, ay, az, bx, by, bz,
                        length, length * 0.5f * (0.2f + 0.8f * tilt),
                        LEAF_COLS[Math.min(LEAF_COLS.length - 1, (int) (LEAF_P[o + 11] * LEAF_COLS.length))],
                        0.9f * fade(nh, half, 1.4f));
            }
        }

        /**
         * Sand blowing across the ground. Each mote rides a lane placed just above the surface it
         * sits over, drawn as a puff — a soft camera-facing cluster blending two sand tones.
         * Unlike grit it is never edge-on, so it cannot read as rails.
         */
        static void dust(SpiritSkyMesh.Sink out, Ground ground) {
            float half = 22f;
            float limit = cosLimit(0.43633232f);   // 25°
            for (int id = 0; id < 22; id++) {
                int o = id * 9;
                double ws = lp(DUST_P, o, 1.5f, 2.6f);
                double ph = DUST_P[o + 1] * 6.283185307179586;
                // blown along a fixed heading ~20° off +x (cos 20°, sin 20°), with a slow sway
                double bx = DUST_P[o + 2] * 44.0 + 0.94f * ws * now + 0.8 * wave(0.05, ph);
                double bz = DUST_P[o + 3] * 44.0 + 0.342f * ws * now + 0.8 * wave(0.04, ph + 1.1);
                float nx = wrap(bx, camX, 44.0), nz = wrap(bz, camZ, 44.0);
                float hh = nx * nx + nz * nz;
                if (hh > half * half) continue;

                // The ground is sampled in world coordinates, because nx and nz are offsets from
                // the camera.
                float top = ground.top(Mth.floor(camX + nx), Mth.floor(camZ + nz));
                // Where there is no surface under the column, the puff is skipped rather than
                // floated at an arbitrary height.
                if (Float.isNaN(top)) continue;
                float puffR = lp(DUST_P, o + 4, 1.2f, 2.6f);
                // lifted by part of its radius so it sits on the ground rather than in it
                float ny = (float) (top - camY) + puffR * 0.45f;
                float nh = Mth.sqrt(hh + ny * ny);
                // Culling uses the true 3D distance, but the range limit above used only the
                // horizontal distance, so a puff far below is still drawn when it is in range.
                if (nh < 0.5f || !airSeen(nx, ny, nz, nh, limit)) continue;

                float rh = Mth.sqrt(hh);
                // a slow shimmer in brightness
                float glimmer = 0.7f + 0.3f * wave(lp(DUST_P, o + 6, 0.10f, 0.25f), DUST_P[o + 7] * 6.283185307179586);
                float alpha = lp(DUST_P, o + 8, 0.07f, 0.13f)
                        * (1f - smooth((rh - half * 0.55f) / (half * 0.45f)))   // fades toward the edge of the range…
                        * smooth((nh - puffR * 0.6f) / (puffR * 1.2f))          // …and when close to the camera
                        * glimmer;
                puff(out, 1f, nx, ny, nz, leftX, leftY, leftZ, upX, upY, upZ,
                        puffR * 1.6f, puffR, 16, DUST_LOW, DUST_HIGH, alpha);
            }
        }

        /** Wind-driven desert grit: thin short streaks trailing behind each grain. */
        static void grit(SpiritSkyMesh.Sink out) {
            float half = 12f;
            float limit = cosLimit(0.13962634f);                            // 8°
            for (int id = 0; id < 320; id++) {
                int o = id * 9;
                double ws = lp(GRIT_P, o, 3.5f, 6.5f);              // whipped across the dunes hard
                double ph = GRIT_P[o + 3] * 6.283185307179586;
                double bx = GRIT_P[o + 4] * 24.0 + 0.94f * ws * now;          // along the wind, ~20°
                double bz = GRIT_P[o + 6] * 24.0 + 0.342f * ws * now;
                // Only the vertical bob here is periodic; the horizontal motion is unbounded, and
                // wrap keeps it inside the box.
                double by = GRIT_P[o + 5] * 24.0 + 0.30 * wave(lp(GRIT_P, o + 1, 0.3f, 0.8f), ph);

                float nx = wrap(bx, camX, 24.0), ny = wrap(by, camY, 24.0), nz = wrap(bz, camZ, 24.0);
                float nh0 = nx * nx + ny * ny + nz * nz;
                if (nh0 > half * half || nh0 < 1f) continue;
                float nh = Mth.sqrt(nh0);
                if (!airSeen(nx, ny, nz, nh, limit)) continue;

                float streak = lp(GRIT_P, o + 7, 0.12f, 0.3f);
                float alpha = lp(GRIT_P, o + 8, 0.5f, 0.75f) * fade(nh, half, 1.2f);
                // The streak trails opposite to the wind heading and fades to zero alpha at its
                // tail.
                line(out, nx, ny, nz, nx - 0.94f * streak, ny, nz - 0.342f * streak,
                        lp(GRIT_P, o + 2, 0.02f, 0.035f), GRIT_COL, alpha, 0f);
            }
        }

        /**
         * Wind across the lands. Each streak is a THIN curve of points that races along the wind
         * and waves along its length, so it arrives as a kinked filament instead of a plank. Alpha
         * follows a sine along the streak so it feathers at both ends, and fades with range.
         */
        static void wind(SpiritSkyMesh.Sink out) {
            float half = 15f;
            float limit = cosLimit(0.34906584f);   // 20°
            int nodes = 6;
            for (int id = 0; id < 70; id++) {
                int o = id * 11;
                double ws = lp(WIND_P, o, 9f, 15f);              // storm wind, fast
                float ph = WIND_P[o + 3] * 6.2831855f;
                // The wind heading is (-0.53, 0.848), roughly unit length, so it matches the
                // heading used below for the streak's trail.
                double bx = WIND_P[o + 4] * 30.0 + -0.53f * ws * now;
                double bz = WIND_P[o + 6] * 30.0 + 0.848f * ws * now;
                double by = WIND_P[o + 5] * 30.0 + 0.4 * wave(lp(WIND_P, o + 1, 0.05f, 0.12f), ph);

                float nx = wrap(bx, camX, 30.0), ny = wrap(by, camY, 30.0), nz = wrap(bz, camZ, 30.0);
                float nh0 = nx * nx + ny * ny + nz * nz;
                // The 2-block inner cutoff is larger than for the motes, because a streak up to 5
                // blocks long would sweep across the view at close range.
                if (nh0 > half * half || nh0 < 4f) continue;
                float nh = Mth.sqrt(nh0);
                if (!airSeen(nx, ny, nz, nh, limit)) continue;

                float su = (float) SpiritStrip.frac(now / lp(WIND_P, o + 7, 1.6f, 3.2f) + WIND_P[o + 8]);
                // The sine squared of the cycle position makes each streak rise and fall smoothly
                // over its 1.6–3.2 s cycle.
                float env = Mth.sin((float) Math.PI * su);
                float alpha = 0.32f * env * env * fade(nh, half, 2.5f);
                if (alpha < 0.01f) continue;

                float len = lp(WIND_P, o + 9, 2f, 5f);
                float wid = lp(WIND_P, o + 10, 0.02f, 0.04f);
                // The first node uses the same vertical wave as the later nodes at u = 0, so the
                // curve starts without a step.
                float prevX = nx, prevY = ny + 0.12f * Mth.sin(ph), prevZ = nz;
                // The start alpha matches the sine envelope at u = 0 so the first segment blends
                // into the rest.
                float prevA = alpha * Mth.sin(0.37699112f);   // sin(0.12π)
                for (int k = 1; k < nodes; k++) {
                    float u = (float) k / (nodes - 1);
                    // Subtracting the negative heading trails the streak behind its head, along
                    // the direction of travel.
                    float xx = nx - -0.53f * len * u, zz = nz - 0.848f * len * u;
                    float yy = ny + 0.12f * Mth.sin(6.2831855f * u + ph);
                    // peaks mid-streak, so the ends fade into the air and the segments don't butt
                    float a = alpha * Mth.sin((float) Math.PI * (0.12f + 0.88f * u));
                    line(out, prevX, prevY, prevZ, xx, yy, zz, wid, WIND_COL, prevA, a);
                    prevX = xx; prevY = yy; prevZ = zz; prevA = a;
                }
            }
        }

        /**
         * Rune motes drifting upward with a gentle weave. Each is a pulsing halo, a body and a
         * core, plus two small satellite points along its spinning cross axis.
         */
        static void glyphs(SpiritSkyMesh.Sink out) {
            float half = 12f;
            float limit = cosLimit(0.13962634f);                            // 8°
            for (int id = 0; id < 70; id++) {
                int o = id * 11;
                double ph = GLYPH_P[o + 3] * 6.283185307179586;
                double swirlRate = lp(GLYPH_P, o + 2, 0.05f, 0.12f);
                double wx = GLYPH_P[o + 4] * 24.0 + 0.35 * wave(swirlRate, ph);
                // The rise speed is 0.15–0.35 blocks/s; wrap keeps the climbing column inside the
                // 24-block box.
                double wy = GLYPH_P[o + 5] * 24.0 + lp(GLYPH_P, o, 0.15f, 0.35f) * now;
                // the column weaves as it climbs
                double wz = GLYPH_P[o + 6] * 24.0 + 0.35 * wave(swirlRate * 0.8, ph + 2.3);
                float nx = wrap(wx, camX, 24.0), ny = wrap(wy, camY, 24.0), nz = wrap(wz, camZ, 24.0);
                float nh0 = nx * nx + ny * ny + nz * nz;
                // 1.44 is 1.2 squared, so glyphs within 1.2 blocks of the camera are skipped.
                if (nh0 > half * half || nh0 < 1.44f) continue;
                float nh = Mth.sqrt(nh0);
                if (!airSeen(nx, ny, nz, nh, limit)) continue;

                // the glyph brightens on a pulse, and turns in place so neighbouring motes don't
                // line up into a repeat pattern
                float pulse = 0.5f + 0.5f * wave(lp(GLYPH_P, o + 7, 0.3f, 0.8f), GLYPH_P[o + 8] * 6.283185307179586);
                float alpha = fade(nh, half, 1.4f) * (0.35f + 0.65f * pulse);
                if (alpha < 0.01f) continue;

                float size = lp(GLYPH_P, o + 9, 0.035f, 0.06f) * (0.8f + 0.2f * pulse);
                // Spin rate can be negative, so glyphs turn either way, and wrapping through frac
                // avoids a snap.
                float spin = (float) (6.283185307179586 * SpiritStrip.frac(lp(GLYPH_P, o + 1, -0.15f, 0.15f) * now + GLYPH_P[o + 10]));
                float cs = Mth.cos(spin), sn = Mth.sin(spin);
                // the glyph's axes: the camera's left/up turned by `spin`
                float tx = leftX * cs + upX * sn, ty = leftY * cs + upY * sn, tz = leftZ * cs + upZ * sn;
                float sx = upX * cs - leftX * sn, sy = upY * cs - leftY * sn, sz = upZ * cs - leftZ * sn;

                // halo, body and core, all centred on the mote
                spot(out, nx, ny, nz, size * 5f, 8, GLYPH_HALO, alpha * 0.12f);      // the bloom — round
                fan(out, 1f, nx, ny, nz, tx, ty, tz, sx, sy, sz,
                        size, size * 1.7f, 4, GLYPH_BODY, alpha * 0.8f);             // the body
                fan(out, 1f, nx, ny, nz, tx, ty, tz, sx, sy, sz, size * 0.45f, size * 0.80f, 4, GLYPH_CORE, alpha); // the core
                // two small points either side along the spin axis, brightest while the pulse is low
                float g = size * 2.8f, d = size * 0.35f;
                // The satellites are inversely tied to the pulse, so they glow brightest as the
                // core dims.
                float retreat = alpha * (0.4f + 0.6f * (1f - pulse));
                fan(out, 1f, nx + g * sx, ny + g * sy, nz + g * sz, tx, ty, tz, sx, sy, sz, d, d, 4, GLYPH_CORE, retreat);
                fan(out, 1f, nx - g * sx, ny - g * sy, nz - g * sz, tx, ty, tz, sx, sy, sz, d, d, 4, GLYPH_CORE, retreat);
            }
        }
    }
}
