package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

final class AnomalySkyMesh {
    private static int style = -1;
    private static double now;

    /**
     * Sky dome built from latitude bands whose elevations (degrees) come from EDGE.
     * Vertex layout is band-major with 97 columns per band (column 96 repeats the
     * position of column 0), so the ring closes without a seam.
     */
    private static final class Dome {
        /**
         * The elevations in EDGE become band edges, so EDGE.length - 1 bands lie between them.
         */
        static final int BANDS = EDGE.length - 1;
        /**
         * Each edge row has 97 columns: columns 0..95 plus column 96, which sits at 2π and so
         * repeats column 0.
         */
        static final int VERTS = (BANDS + 1) * 97;
        static final float[] VX = new float[VERTS], VY = new float[VERTS], VZ = new float[VERTS];
        static final float[] CR = new float[VERTS], CG = new float[VERTS], CB = new float[VERTS];
        static final boolean[] VIS = new boolean[VERTS];
        static int stamp = 0;

        // Each stop: elevation in degrees, packed RGB, fog weight, then two terminator weights.
        static final float[][] DRAGON_STOPS = {
            {-90, 0x080618, 0.00f, 0.30f, 0.20f}, {-60, 0x09071C, 0.00f, 0.40f, 0.30f},
            {-34, 0x0C0A26, 0.00f, 0.60f, 0.50f}, {-18, 0x18145A, 0.10f, 0.80f, 0.80f},
            { -8, 0x2C2486, 0.35f, 1.00f, 1.00f}, { -3, 0x3E32A4, 0.35f, 1.00f, 1.00f},
            {  0, 0x4A3AB0, 0.25f, 1.00f, 0.90f}, {  3, 0x40329C, 0.20f, 1.00f, 0.70f},
            {  8, 0x2E2478, 0.12f, 1.00f, 0.45f}, { 17, 0x1E1852, 0.04f, 1.00f, 0.20f},
            { 32, 0x140F3A, 0.00f, 0.90f, 0.05f}, { 58, 0x100C30, 0.00f, 0.80f, 0.00f},
            { 90, 0x0E0A2A, 0.00f, 0.70f, 0.00f}
        };

        static final float[][] STEEL_STOPS = {
            {-90, 0x1A1E22, 0.00f, 0.50f, 0.00f}, {-60, 0x1C2126, 0.00f, 0.60f, 0.00f},
            {-34, 0x242A30, 0.00f, 0.70f, 0.00f}, {-18, 0x3A444C, 0.15f, 0.85f, 0.10f},
            { -8, 0x5E6A74, 0.45f, 1.00f, 0.30f}, { -3, 0x7A8894, 0.50f, 1.00f, 0.50f},
            {  0, 0x8A98A4, 0.35f, 1.00f, 0.60f}, {  3, 0x7E8C98, 0.30f, 1.00f, 0.75f},
            {  8, 0x6A7782, 0.15f, 1.00f, 0.90f}, { 17, 0x525D66, 0.05f, 1.00f, 1.00f},
            { 32, 0x3E474F, 0.00f, 0.90f, 1.00f}, { 58, 0x31383F, 0.00f, 0.80f, 1.00f},
            { 90, 0x2A3036, 0.00f, 0.70f, 0.90f}
        };

        static final float[][] ROCK_STOPS = {
            {-90, 0x1A1610, 0.00f, 0.30f, 0.00f}, {-60, 0x1E1913, 0.00f, 0.40f, 0.00f},
            {-34, 0x2A2319, 0.00f, 0.60f, 0.00f}, {-18, 0x463A2A, 0.15f, 0.80f, 0.20f},
            { -8, 0x705E46, 0.45f, 1.00f, 0.60f}, { -3, 0x8E7A5C, 0.45f, 1.00f, 0.90f},
            {  0, 0xA08A6A, 0.30f, 1.00f, 1.00f}, {  3, 0x948062, 0.25f, 1.00f, 0.90f},
            {  8, 0x7C6A50, 0.15f, 1.00f, 0.60f}, { 17, 0x5C4E3A, 0.05f, 0.90f, 0.30f},
            { 32, 0x40362A, 0.00f, 0.80f, 0.10f}, { 58, 0x312A20, 0.00f, 0.70f, 0.00f},
            { 90, 0x2A241C, 0.00f, 0.60f, 0.00f}
        };

        static final float[][] BUG_STOPS = {
            {-90, 0x10180A, 0.00f, 0.00f, 0.00f}, {-60, 0x121B0B, 0.00f, 0.05f, 0.00f},
            {-34, 0x1A260F, 0.00f, 0.15f, 0.00f}, {-18, 0x2E4018, 0.15f, 0.40f, 0.00f},
            { -8, 0x5A7228, 0.45f, 0.80f, 0.05f}, { -3, 0x7A9236, 0.40f, 1.00f, 0.10f},
            {  0, 0x8AA040, 0.25f, 1.00f, 0.20f}, {  3, 0x7E963A, 0.20f, 0.90f, 0.40f},
            {  8, 0x667E30, 0.10f, 0.65f, 0.60f}, { 17, 0x485E24, 0.03f, 0.35f, 0.80f},
            { 32, 0x2E401A, 0.00f, 0.12f, 1.00f}, { 58, 0x1E2C12, 0.00f, 0.03f, 1.00f},
            { 90, 0x1A2610, 0.00f, 0.00f, 1.00f}
        };

        static final float[][] POISON_STOPS = {
            {-90, 0x120818, 0.00f, 0.20f, 0.30f}, {-60, 0x140919, 0.00f, 0.30f, 0.40f},
            {-34, 0x1C0E20, 0.00f, 0.50f, 0.60f}, {-18, 0x2E2A22, 0.10f, 0.80f, 0.80f},
            { -8, 0x4E6E26, 0.35f, 1.00f, 1.00f}, { -3, 0x5E8A28, 0.35f, 1.00f, 1.00f},
            {  0, 0x6A9A2A, 0.25f, 1.00f, 1.00f}, {  3, 0x5C8228, 0.20f, 1.00f, 1.00f},
            {  8, 0x485A28, 0.10f, 0.90f, 1.00f}, { 17, 0x36302C, 0.03f, 0.80f, 1.00f},
            { 32, 0x26182C, 0.00f, 0.70f, 0.90f}, { 58, 0x200F2B, 0.00f, 0.60f, 0.80f},
            { 90, 0x1E0E2A, 0.00f, 0.50f, 0.70f}
        };

        static final float[][] FIGHTING_STOPS = {
            {-90, 0x1A0806, 0.00f, 0.00f, 0.30f}, {-60, 0x1C0907, 0.00f, 0.00f, 0.40f},
            {-34, 0x260C08, 0.00f, 0.05f, 0.60f}, {-18, 0x4A180E, 0.15f, 0.20f, 0.80f},
            { -8, 0x8E3618, 0.45f, 0.60f, 1.00f}, { -3, 0xC04E24, 0.40f, 0.90f, 1.00f},
            {  0, 0xD85A2A, 0.25f, 1.00f, 1.00f}, {  3, 0xC45026, 0.20f, 0.85f, 1.00f},
            {  8, 0x9A3C1C, 0.10f, 0.55f, 1.00f}, { 17, 0x6A2614, 0.03f, 0.25f, 1.00f},
            { 32, 0x441710, 0.00f, 0.08f, 0.90f}, { 58, 0x30100C, 0.00f, 0.00f, 0.80f},
            { 90, 0x2A0E0A, 0.00f, 0.00f, 0.70f}
        };

        static final float[][] NORMAL_STOPS = {
            {-90, 0x4A463E, 0.00f, 0.30f, 0.00f}, {-60, 0x504B42, 0.00f, 0.40f, 0.00f},
            {-34, 0x625C50, 0.00f, 0.60f, 0.00f}, {-18, 0x8A8474, 0.15f, 0.80f, 0.10f},
            { -8, 0xC0B8A4, 0.40f, 1.00f, 0.40f}, { -3, 0xDAD2BC, 0.35f, 1.00f, 0.80f},
            {  0, 0xE8DFC8, 0.25f, 1.00f, 1.00f}, {  3, 0xDCD3BD, 0.20f, 1.00f, 0.80f},
            {  8, 0xC4BCA8, 0.10f, 1.00f, 0.50f}, { 17, 0xA29A88, 0.03f, 0.90f, 0.20f},
            { 32, 0x847E70, 0.00f, 0.80f, 0.05f}, { 58, 0x726C60, 0.00f, 0.70f, 0.00f},
            { 90, 0x6A6458, 0.00f, 0.60f, 0.00f}
        };

        static final float[][] STARRY_STOPS = {
            {-90, 0x010104, 0.00f, 0.00f, 0.00f}, {-34, 0x020208, 0.00f, 0.00f, 0.00f},
            {-12, 0x05061A, 0.15f, 0.20f, 0.20f}, { -3, 0x0C0E2E, 0.35f, 0.60f, 0.60f},
            {  0, 0x121540, 0.30f, 0.80f, 0.80f}, {  6, 0x0C0F34, 0.15f, 1.00f, 1.00f},
            { 17, 0x070926, 0.04f, 1.00f, 1.00f}, { 40, 0x04061C, 0.00f, 1.00f, 1.00f},
            { 90, 0x030414, 0.00f, 1.00f, 1.00f}
        };

        // ---- per-style, per-band values baked by fill() ----
        static final float[][] OWN_R = new float[19][BANDS + 1];
        static final float[][] OWN_G = new float[19][BANDS + 1];
        static final float[][] OWN_B = new float[19][BANDS + 1];
        static final float[][] FOGW = new float[19][BANDS + 1];
        static final float[][] TERM_A = new float[19][BANDS + 1];
        static final float[][] TERM_B = new float[19][BANDS + 1];

        // ---- per-style pattern parameters, indexed by style ----
        static final float[] F_SCALE   = {2.3f, 1.9f, 2.1f, 2.0f, 2.6f, 2.2f, 2.0f, 1.8f, 2.0f, 2.4f, 1.9f, 2.4f, 2.0f, 2.2f, 2.2f, 2.0f, 2.2f, 1.8f, 2.4f};
        static final float[] F_STRETCH = {1.25f, 1.7f, 3.4f, 1.6f, 2.2f, 1.4f, 5.0f, 2.8f, 1.3f, 2.6f, 1.8f, 2.0f, 3.0f, 3.0f, 1.5f, 1.6f, 3.6f, 2.2f, 1.4f};
        static final float[] F_DRIFT   = {0.55f, 0.40f, -0.35f, 0.25f, 0.90f, 0.15f, 2.20f, 1.80f, 0.30f, -0.12f, 0.20f, 0.50f, 0.35f, 0.50f, 0.12f, 0.18f, 1.40f, 0.30f, 0.06f};
        static final float[] F_EVOLVE  = {0.045f, 0.025f, 0.03f, 0.03f, 0.05f, 0.02f, 0.08f, 0.04f, 0.035f, 0.02f, 0.02f, 0.035f, 0.02f, 0.03f, 0.02f, 0.03f, 0.06f, 0.02f, 0.012f};
        // rate at which each style's pattern rises over time; 0 for styles without it
        static final float[] F_RISE    = {0.03f, 0, 0, 0.012f, 0, 0, 0, 0, 0, 0, 0, 0.010f, 0, 0, 0.006f, 0.012f, 0, 0, 0};

        static final float[] COAL       = {0.40f, 0.095f, 0.022f};
        static final float[] COAL_HOT   = {0.20f, 0.075f, 0.015f};
        static final float[] UNDERLIT   = {0.40f, 0.15f, 0.055f};
        static final float[] MIST_LIFT  = {0.06f, 0.065f, 0.07f};
        static final float[] FOG_LIGHT  = {0.21f, 0.20f, 0.26f};
        static final float[] CAUSTIC    = {0.30f, 0.54f, 0.57f};
        static final float[] FLASH_LIGHT = {0.78f, 0.72f, 0.42f};
        static final float[] STORM_LIFT = {0.05f, 0.055f, 0.07f};
        static final float[] CANOPY_GAP = {0.34f, 0.40f, 0.12f};
        static final float[] GRASS_HAZE = {0.08f, 0.09f, 0.02f};
        static final float[] DUST_HOT   = {0.26f, 0.13f, 0.03f};
        static final float[] NEBULA     = {0.34f, 0.08f, 0.28f};
        static final float[] NEBULA_DEEP = {0.06f, 0.02f, 0.12f};
        static final float   NEBULA_TWIST = 2.2f;
        static final float[] BRUISE     = {0.20f, 0.025f, 0.05f};
        static final float[] TWILIGHT_CLOUD = {1.0f, 0.87f, 0.94f};
        static final float[] TWILIGHT_GLOW  = {0.06f, 0.03f, 0.05f};
        static final float[] DRAKE_GLOW = {0.12f, 0.10f, 0.34f};
        static final float[] SHEEN      = {0.30f, 0.36f, 0.42f};
        static final float[] ROCK_DUST  = {0.16f, 0.13f, 0.08f};
        static final float[] BUG_HAZE   = {0.12f, 0.10f, 0.02f};
        static final float[] MIASMA     = {0.12f, 0.20f, 0.03f};
        static final float[] MIASMA_DEEP = {0.08f, 0.02f, 0.10f};
        static final float[] BATTLE_GLOW = {0.30f, 0.10f, 0.03f};
        static final float[] CREAM      = {0.97f, 0.95f, 0.89f};
        static final float[] GALAXY     = {0.16f, 0.17f, 0.34f};
        static final float[] GALAXY_DUST = {0.03f, 0.03f, 0.05f};

        // ---- direction constants ----
        static final float SHEEN_X = (float) Math.sin(Math.toRadians(60.0));
        static final float SHEEN_Z = (float) -Math.cos(Math.toRadians(60.0));
        static final float HEAT_X = (float) Math.sin(Math.toRadians(205.0));
        static final float HEAT_Z = (float) -Math.cos(Math.toRadians(205.0));

        // ---- per-frame state ----
        static float cosA = 1, sinA, off1, off2, off3, rise, breath = 1;
        static float cauX1, cauZ1, cauX2, cauZ2, cauT;   // caustic scroll offsets (style 3)
        static float sheenPh;                            // sheen phase (style 12)

        static {
            for (int b = 0; b <= BANDS; b++) {
                double el = EDGE[b] * Math.PI / 180.0;
                // c runs to 96 inclusive, so the ring closes on a vertex at th = 2π.
                for (int c = 0; c <= 96; c++) {
                    double th = (Math.PI * 2.0) * c / 96.0;
                    // Band-major index: b * 97 + c. build relies on i + 1 being the next column
                    // and i + 97 being the same column one band up.
                    int i = b * 97 + c;
                    VX[i] = (float) (Math.cos(el) * Math.sin(th));
                    VY[i] = (float) Math.sin(el);
                    VZ[i] = (float) (-Math.cos(el) * Math.cos(th));
                }
            }
            // Style numbers passed to fill must match the style indices used in build (3, 4 and 12
            // have special phases there) and the order of the per-style parameter arrays.
            fill(0, FIRE_STOPS); fill(1, ICE_STOPS); fill(2, GHOST_STOPS);
            fill(3, WATER_STOPS); fill(4, ELECTRIC_STOPS); fill(5, GRASS_STOPS);
            fill(6, GROUND_STOPS); fill(7, FLYING_STOPS); fill(8, PSYCHIC_STOPS);
            fill(9, DARK_STOPS); fill(10, FAIRY_STOPS); fill(11, DRAGON_STOPS);
            fill(12, STEEL_STOPS); fill(13, ROCK_STOPS); fill(14, BUG_STOPS);
            fill(15, POISON_STOPS); fill(16, FIGHTING_STOPS); fill(17, NORMAL_STOPS);
            fill(18, STARRY_STOPS);
        }

        /**
         * Bakes the colour, fog weight and two terminator weights of style s at each band edge.
         * The stops are used only here, so edits to a stop table take effect only through this
         * call in the static initialiser.
         */
        static void fill(int s, float[][] stops) {
            for (int b = 0; b <= BANDS; b++) {
                float el = EDGE[b];
                int k = 0; // stop segment containing this elevation
                while (k + 2 < stops.length && stops[k + 1][0] < el) k++;
                // Elevations outside the first or last stop clamp to that stop's values. Example:
                // -5° in DRAGON_STOPS lies between -8 and -3, so u = (-5 - -8) / 5 = 0.6.
                float u = clamp01((el - stops[k][0]) / (stops[k + 1][0] - stops[k][0]));
                float[] c0 = rgb((int) stops[k][1]), c1 = rgb((int) stops[k + 1][1]);
                OWN_R[s][b] = Mth.lerp(u, c0[0], c1[0]);
                OWN_G[s][b] = Mth.lerp(u, c0[1], c1[1]);
                OWN_B[s][b] = Mth.lerp(u, c0[2], c1[2]);
                FOGW[s][b] = Mth.lerp(u, stops[k][2], stops[k + 1][2]);
                TERM_A[s][b] = Mth.lerp(u, stops[k][3], stops[k + 1][3]);
                TERM_B[s][b] = Mth.lerp(u, stops[k][4], stops[k + 1][4]);
            }
        }

        /** Advances the animation state and emits every dome quad with at least one visible corner. */
        static void build(SpiritSkyMesh.Sink out, float fogR, float fogG, float fogB) {
            // stamp counts calls to build.
            stamp++;
            // The style must already be in 0..18 before build runs. The initial value -1 would
            // index out of bounds here.
            double ang = Math.toRadians((now * F_DRIFT[style]) % 360.0);
            cosA = (float) Math.cos(ang);
            sinA = (float) Math.sin(ang);
            // Every phase is reduced modulo 4096 before the cast to float. Without this, a large
            // elapsed time would lose fractional precision and the animation would step.
            double clk = now * F_EVOLVE[style]; // trig domain kept small for float precision
            off1 = (float) (clk % 4096.0);
            off2 = (float) (clk * 0.61 % 4096.0) + 37.1f;
            off3 = (float) (clk * 0.83 % 4096.0) - 21.7f;
            rise = (float) (now * F_RISE[style] % 4096.0);
            breath = 1.0f + 0.12f * wave(0.136986301369863, 0.0) + 0.05f * wave(0.3448275862068966, 1.3);
            // Only the active style's extra phases are advanced. The others keep their last values
            // until that style is drawn again.
            if (style == 3) {
                cauX1 = (float) (now * 0.050 % 4096.0);
                cauZ1 = (float) (now * 0.030 % 4096.0);
                cauX2 = 17.3f - (float) (now * 0.040 % 4096.0);
                cauZ2 = (float) (now * 0.045 % 4096.0) - 9.1f;
                cauT  = (float) (now * 0.060 % 4096.0);
            } else if (style == 4) {
                Electric.update();
            } else if (style == 12) {
                sheenPh = (float) (Math.PI * 2.0 * SpiritStrip.frac(now * 0.020));
            }
            // 0.2617994 radians is 15 degrees.
            float lim = cosLimit(0.2617994f);

            // Visibility is computed for every vertex before any quad is emitted. A quad tests the
            // vertices of the next band and column, and those must already hold this frame's
            // result.
            for (int i = 0; i < VERTS; i++) {
                VIS[i] = seen(VX[i], VY[i], VZ[i], lim);
            }
            for (int b = 0; b < BANDS; b++) {
                for (int c = 0; c < 96; c++) {
                    int i00 = b * 97 + c, i01 = i00 + 1, i10 = i00 + 97, i11 = i10 + 1;
                    // A quad is skipped only when all four corners are hidden. If one corner is
                    // visible the whole quad is kept, so its edge does not pop at the border of
                    // the view.
                    if (!(VIS[i00] || VIS[i01] || VIS[i10] || VIS[i11])) continue;
                    color(i00, b, fogR, fogG, fogB);
                    color(i01, b, fogR, fogG, fogB);
                    // The upper corners take their colour from band b + 1, because a vertex row's
                    // index equals the index of its band edge. Shared vertices are recoloured by
                    // each quad that touches them, and the last write is the one emitted.
                    color(i11, b + 1, fogR, fogG, fogB);
                    color(i10, b + 1, fogR, fogG, fogB);
                    // Corners are emitted in the order 00, 01, 11, 10, going around the quad
                    // rather than in zigzag order. The positions are scaled to a dome of radius
                    // 100.
                    out.vertex(100 * VX[i00], 100 * VY[i00], 100 * VZ[i00], CR[i00], CG[i00], CB[i00], 1f);
                    out.vertex(100 * VX[i01], 100 * VY[i01], 100 * VZ[i01], CR[i01], CG[i01], CB[i01], 1f);
                    out.vertex(100 * VX[i11], 100 * VY[i11], 100 * VZ[i11], CR[i11], CG[i11], CB[i11], 1f);
                    out.vertex(100 * VX[i10], 100 * VY[i10], 100 * VZ[i10], CR[i10], CG[i10], CB[i10], 1f);
                }
            }
        }

    }
}
