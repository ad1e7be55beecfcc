/*
 * Builds, each frame, the vertex geometry for a distant landscape seen through the rift, all
 * driven by time t, a seed, a strength k and a detail level lod. build is the only entry point. It
 * returns early when k is tiny. Otherwise it tags feed and through, then emits sky layers (storm
 * clouds and the horizon band) on a sphere of radius R, then ground layers (mist grid, pools) and
 * souls with feed.finite set true, and finally an occasional bolt through SpiritStrip. Every quad
 * goes out as four feed.vertex calls, and fans are sent as quads that repeat their centre. Static
 * scratch arrays (SA, the grid arrays, V) are overwritten on every call, so calls must not
 * overlap.
 */
package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A distant realm seen through the rift: a landscape below the rim, with sky layers above.
 *
 * <p>Layers, top of the frame to bottom:</p>
 * <ul>
 *   <li><b>storm</b> — noisy cloud bands on the sky sphere above the horizon</li>
 *   <li><b>shoreline</b> — a soft band on the sky sphere around the horizon, with a
 *       slowly banded bright core</li>
 *   <li><b>undermist</b> — drifting noise on a ground grid below the rim, limited to the
 *       view cone so it never rings the screen edges</li>
 *   <li><b>pools</b> — glowing hollows on the ground</li>
 *   <li><b>souls</b> — rising trails with a halo and a bright core, plus far discs rising
 *       in the distance</li>
 * </ul>
 *
 * <p>Now and then a bolt crosses the sky, with a branch and a soft flash behind it.</p>
 */
final class RealmVista {

    /**
     * Radius of the sky sphere: every sky vertex is placed this far from the camera.
     */
    private static final float R = 100f;
    /**
     * Degrees-to-radians factor; the elevation tables and the bolt angles are kept in degrees.
     */
    private static final float FD = (float) (Math.PI / 180);
    private static final double TAU = Math.PI * 2;

    /**
     * Packed colours, read back through FxGeometry.red/green/blue and blended with
     * FxGeometry.lerpColor.
     */
    private static final int DEEP = 0x2C4E8A;
    private static final int GLOW = 0x6FB8FF;
    private static final int PALE = 0xBFEAFF;
    private static final int HEAD = 0xE8F8FF;
    private static final int MIST = 0xA9D2F2;
    private static final int STORM = 0x3F6FB0;

    // ===== shoreline =====
    private static final float[] SHORE_EDGE = {-14, -7, -2.5f, 0, 2.5f, 7, 14, 24};
    /**
     * Weights per elevation edge in SHORE_EDGE (degrees, −14 to 24). The zeros at both ends let
     * the band fade out at its top and bottom rows.
     */
    private static final float[] SHORE_W =    {0, 0.30f, 0.80f, 1.0f, 0.75f, 0.30f, 0.10f, 0};
    /**
     * The core is non-zero only from −2.5° to 2.5°, and only this part is scaled by the moving
     * bank factor.
     */
    private static final float[] SHORE_CORE = {0, 0,     0.55f, 1.0f, 0.45f, 0,    0,    0};
    /**
     * At 0° a vertex gets alpha 0.12·1 + 0.15·1·bank, all times k.
     */
    private static final float SHORE_A = 0.12f, SHORE_CORE_A = 0.15f;
    /**
     * Number of azimuth columns across the visible span.
     */
    private static final int SHORE_COLS = 14;

    /**
     * Cloud row elevations in degrees. STORM_W is zero at 3° and 82°, so the bands fade in above
     * the horizon and fade out near the zenith.
     */
    private static final float[] STORM_EL = {3, 9, 16, 25, 36, 50, 66, 82};
    private static final float[] STORM_W =  {0, 0.70f, 1.0f, 1.0f, 0.85f, 0.60f, 0.30f, 0};
    private static final float STORM_A = 0.11f;
    private static final int STORM_COLS = 14;
    /**
     * Colour per storm row, filled in the static block.
     */
    private static final int[] STORM_C = new int[STORM_EL.length];
    /**
     * Alpha per grid corner, stored column by column as c*rows+m. It holds STORM_COLS+1 columns so
     * that neighbouring quads share their edge values.
     */
    private static final float[] SA = new float[(STORM_COLS + 1) * STORM_EL.length];

    // ===== undermist (rows grow away from the viewer) =====
    private static final float UNDER_B = -2.5f;
    /**
     * Row depths grow geometrically: z = 5·1.4^i, giving 5, 7, 9.8 … and about 556 at row 14.
     */
    private static final float UNDER_Z0 = 5f, UNDER_GROW = 1.4f;
    private static final float UNDER_A = 0.26f;
    /**
     * Cell sizes of the coarse and fine noise octaves.
     */
    private static final float UNDER_CELL = 13f, UNDER_FINE = 5f;
    /**
     * UNDER_FLOW sets scroll speed per unit of t. UNDER_SPREAD sets the lateral half-width: a row
     * at depth z spans ±2.2·z.
     */
    private static final float UNDER_FLOW = 0.6f, UNDER_SPREAD = 2.2f;
    /**
     * Depths that control the near fade-in and the far fade-out of each row.
     */
    private static final float UNDER_NEAR = 7f, UNDER_FAR = 240f;
    private static final int UNDER_ROWS = 14, UNDER_COLS = 14;
    private static final float[] UNDER_Z = new float[UNDER_ROWS + 1];
    /**
     * Grid corners in camera-relative space, indexed row-major as i*(UNDER_COLS+1)+j. GA holds
     * each corner's alpha and GIN whether it lies inside the widened view cone.
     */
    private static final float[] GX = new float[(UNDER_ROWS + 1) * (UNDER_COLS + 1)];
    private static final float[] GY = new float[GX.length];
    private static final float[] GZ = new float[GX.length];
    private static final float[] GA = new float[GX.length];
    private static final boolean[] GIN = new boolean[GX.length];
    private static final int[] UNDER_C = new int[UNDER_ROWS + 1];
    /**
     * Extra radians added to the cone half-angle for the in-cone test.
     */
    private static final float UNDER_MARGIN = 0.5f;

    // ===== pools =====
    // cam-space center (across, depth, height) + ground radius
    private static final float[][] POOLS = {
            {-6, 24, -3.2f, 3.5f}, {7, 40, -3.6f, 5f}, {-15, 66, -4.0f, 7f}, {12, 105, -4.5f, 9f}};
    /**
     * Pool count per lod: lod 0 draws all four POOLS entries, lod 2 draws none. A lod outside 0..2
     * throws.
     */
    private static final int[] LOD_POOLS = {4, 2, 0};
    /**
     * Also sizes the ring tables. Discs and the flash step through those tables by
     * POOL_SEG/SOUL_SEG and POOL_SEG/FLASH_SEG.
     */
    private static final int POOL_SEG = 16;
    private static final float POOL_A = 0.34f;
    /** Unit circle cos/sin, shared by the pools, the discs and the flash. */
    private static final float[] RING_C = new float[POOL_SEG + 1];
    /**
     * Holds POOL_SEG+1 entries, so the j+1 lookup in the last segment is valid and closes the
     * ring.
     */
    private static final float[] RING_S = new float[POOL_SEG + 1];

    // ===== the souls =====
    private static final int[] LOD_SOULS = {9, 5, 0};
    /**
     * Points per soul trail, and segments per soul disc. With 16/8 = 2, a disc uses every second
     * ring entry.
     */
    private static final int SOUL_TRAIL = 8, SOUL_SEG = 8;
    /**
     * Each soul's life length lies between 13 and 19 units of t, fixed by seed and index.
     */
    private static final float SOUL_LIFE_MIN = 13f, SOUL_LIFE_SPAN = 6f;
    /**
     * Soul depth lies between 10 and 60.
     */
    private static final float SOUL_Z_MIN = 10f, SOUL_Z_SPAN = 50f;
    /**
     * A soul climbs from height −3 to 16 over one life.
     */
    private static final float SOUL_FROM = -3f, SOUL_RISE = 19f;
    /**
     * Radii of the bright core disc and the dim halo disc at a soul's head.
     */
    private static final float SOUL_CORE = 0.38f, SOUL_HALO = 1.3f;
    /**
     * Cycle fraction between trail points: 8 points span 7·0.012 = 0.084 of a life.
     */
    private static final float SOUL_STEP = 0.012f;
    /**
     * Far-disc count per lod, indexed like LOD_SOULS.
     */
    private static final int[] LOD_FAR_SOULS = {14, 6, 0};
    /**
     * Far discs sit at depths 60 to 220 and live 24 to 38 units of t.
     */
    private static final float FAR_Z_MIN = 60f, FAR_Z_SPAN = 160f;
    private static final float FAR_LIFE_MIN = 24f, FAR_LIFE_SPAN = 14f;
    /**
     * Far discs rise from −4 to 30 over a life.
     */
    private static final float FAR_FROM = -4f, FAR_RISE = 34f, FAR_R = 0.9f;

    // ===== the bolt =====
    private static final double BOLT_SLOT = 4.5, BOLT_LIFE = 0.6, BOLT_CHANCE = 0.85;
    /**
     * FLASH_SEG equals POOL_SEG, so the flash uses every ring entry.
     */
    private static final int BOLT_POINTS = 22, BRANCH_POINTS = 8, FLASH_SEG = 16;
    private static final float FLASH_R = 24f;

    static {
        for (int i = 0; i <= UNDER_ROWS; i++) {
            // Row depth table, computed once.
            UNDER_Z[i] = UNDER_Z0 * (float) Math.pow(UNDER_GROW, i);
            // Row colour moves from GLOW toward MIST as depth nears 160.
            UNDER_C[i] = FxGeometry.lerpColor(GLOW, MIST, SpiritStrip.smooth(UNDER_Z[i] / 160f));
        }
        for (int m = 0; m < STORM_EL.length; m++) {
            // Storm rows darken toward DEEP with elevation, measured against 40°.
            STORM_C[m] = FxGeometry.lerpColor(MIST, DEEP, SpiritStrip.smooth(STORM_EL[m] / 40f));
        }
        for (int j = 0; j <= POOL_SEG; j++) {
            // The angle TAU·j/POOL_SEG reaches TAU at j = POOL_SEG, which repeats the first point.
            RING_C[j] = (float) Math.cos(TAU * j / POOL_SEG);
            RING_S[j] = (float) Math.sin(TAU * j / POOL_SEG);
        }
    }

    /**
     * Scratch space for one quad: four corners of x, y, z, r, g, b, a.
     */
    private static final float[] V = new float[4 * 7];

    private RealmVista() {
    }

    /**
     * Entry point, called once per frame. It tags feed and through with region 2 and layer 1, then
     * draws the layers back to front: sky, ground, souls, then the bolt.
     */
    static void build(RiftWindow.Feed feed, RiftWindow.Through through, SpiritStrip strip,
                      Vec3 cam, double t, long seed, float k, int lod) {
        // Nothing is drawn and no feed state is changed when the strength is this small. k also
        // scales every alpha below.
        if (k <= 0.003f) return;
        feed.region = 2;
        feed.layer = 1;
        feed.lift = 1f;
        feed.fade = 1f;
        through.region = 2;
        through.layer = 1;

        // storm and shore set feed.finite to false themselves when they draw. The flag is switched
        // on only for the ground and soul layers, and switched off again before the bolt.
        storm(feed, t, k);
        shore(feed, t, k);
        feed.finite = true;
        undermist(feed, t, k);
        pools(feed, t, k, lod);
        souls(feed, strip, through, cam, t, seed, k, lod);
        farSouls(feed, t, seed, k, lod);
        feed.finite = false;
        bolt(feed, strip, through, cam, t, seed, k);
    }

    /* ------------------------------------------------------------ shoreline -------- */

    // horizon band on the sky sphere, soft-edged in elevation
    private static void shore(RiftWindow.Feed feed, double t, float k) {
        float cx = RiftWindow.coneX, cy = RiftWindow.coneY, cz = RiftWindow.coneZ;
        // Elevation of the view-cone axis in radians. The clamp keeps asin defined if the axis
        // component drifts just past ±1.
        float el = (float) Math.asin(Mth.clamp(cy, -1f, 1f));
        // Skips the band when the cone's nearest edge is over 24° from the horizon. For example,
        // el = 60° and a 30° half-angle leaves 30° > 24°.
        if (Math.abs(el) - RiftWindow.coneHalf > SHORE_EDGE[SHORE_EDGE.length - 1] * FD) return;
        feed.finite = false;
        // Azimuth measured from −z toward +x. This matches the vertex mapping x = sin(az), z =
        // −cos(az) below.
        double az = Math.atan2(cx, -cz);
        // Azimuth half-span of the drawn band, widened by 1/cos(el) as the view tilts. The cosine
        // is floored at 0.2, 4° is added, and the total is capped at π. Example: half-angle 0.5
        // rad at el = 0 gives about 0.57 rad.
        double span = Math.min(Math.PI, RiftWindow.coneHalf / Math.max(0.2f, Mth.cos(el)) + Math.toRadians(4));
        float mr = FxGeometry.red(MIST), mg = FxGeometry.green(MIST), mb = FxGeometry.blue(MIST);
        for (int c = 0; c < SHORE_COLS; c++) {
            double ang0 = az - span + 2 * span * c / SHORE_COLS;
            double ang1 = az - span + 2 * span * (c + 1) / SHORE_COLS;
            // slow banding along the bright core
            float bank0 = 0.65f + 0.35f * SpiritStrip.sin(3 * ang0 + t / 47.0) * SpiritStrip.sin(7 * ang0 - t / 31.0);
            float bank1 = 0.65f + 0.35f * SpiritStrip.sin(3 * ang1 + t / 47.0) * SpiritStrip.sin(7 * ang1 - t / 31.0);
            float s0 = (float) Math.sin(ang0), c0 = (float) Math.cos(ang0);
            float s1 = (float) Math.sin(ang1), c1 = (float) Math.cos(ang1);
            // Seven elevation bands, between consecutive SHORE_EDGE entries.
            for (int m = 0; m + 1 < SHORE_EDGE.length; m++) {
                float e0 = SHORE_EDGE[m] * FD, e1 = SHORE_EDGE[m + 1] * FD;
                float ce0 = R * Mth.cos(e0), se0 = R * Mth.sin(e0);
                float ce1 = R * Mth.cos(e1), se1 = R * Mth.sin(e1);
                float w00 = SHORE_A * SHORE_W[m] + SHORE_CORE_A * SHORE_CORE[m] * bank0;
                float w01 = SHORE_A * SHORE_W[m] + SHORE_CORE_A * SHORE_CORE[m] * bank1;
                float w10 = SHORE_A * SHORE_W[m + 1] + SHORE_CORE_A * SHORE_CORE[m + 1] * bank0;
                float w11 = SHORE_A * SHORE_W[m + 1] + SHORE_CORE_A * SHORE_CORE[m + 1] * bank1;
                // Corner order is (e0,a0), (e0,a1), (e1,a1), (e1,a0). The storm and mist quads use
                // the same winding.
                feed.vertex(ce0 * s0, se0, -ce0 * c0, mr, mg, mb, w00 * k);
                feed.vertex(ce0 * s1, se0, -ce0 * c1, mr, mg, mb, w01 * k);
                feed.vertex(ce1 * s1, se1, -ce1 * c1, mr, mg, mb, w11 * k);
                feed.vertex(ce1 * s0, se1, -ce1 * c0, mr, mg, mb, w10 * k);
            }
        }
    }

    // noisy cloud bands on the sky sphere above the horizon
    private static void storm(RiftWindow.Feed feed, double t, float k) {
        float cx = RiftWindow.coneX, cy = RiftWindow.coneY, cz = RiftWindow.coneZ;
        float el = (float) Math.asin(Mth.clamp(cy, -1f, 1f));
        // Skips all clouds when even the top of the cone stays below the lowest cloud row at 3°.
        if (el + RiftWindow.coneHalf < STORM_EL[0] * FD) return;
        feed.finite = false;
        double az = Math.atan2(cx, -cz);
        double span = Math.min(Math.PI, RiftWindow.coneHalf / Math.max(0.2f, Mth.cos(el)) + Math.toRadians(6));
        // Drift wraps at 4096 so that the float keeps its precision as t grows.
        float drift = (float) ((t / 90.0) % 4096.0);
        int rows = STORM_EL.length;
        // First pass: computes alpha at every grid corner once.
        for (int c = 0; c <= STORM_COLS; c++) {
            double p = az - span + 2 * span * c / STORM_COLS;
            for (int m = 0; m < rows; m++) SA[c * rows + m] = stormAlpha(p, STORM_EL[m], m, drift) * k;
        }
        for (int c = 0; c < STORM_COLS; c++) {
            double ang0 = az - span + 2 * span * c / STORM_COLS;
            double ang1 = az - span + 2 * span * (c + 1) / STORM_COLS;
            float s0 = (float) Math.sin(ang0), c0 = (float) Math.cos(ang0);
            float s1 = (float) Math.sin(ang1), c1 = (float) Math.cos(ang1);
            for (int m = 0; m + 1 < rows; m++) {
                float a00 = SA[c * rows + m], a10 = SA[(c + 1) * rows + m];
                float a01 = SA[c * rows + m + 1], a11 = SA[(c + 1) * rows + m + 1];
                // Cells whose four corner alphas together are almost zero are not emitted.
                if (a00 + a10 + a01 + a11 <= 0.004f) continue;
                float e0 = STORM_EL[m] * FD, e1 = STORM_EL[m + 1] * FD;
                float ce0 = R * Mth.cos(e0), se0 = R * Mth.sin(e0);
                float ce1 = R * Mth.cos(e1), se1 = R * Mth.sin(e1);
                put(feed, ce0 * s0, se0, -ce0 * c0, STORM_C[m], a00);
                put(feed, ce0 * s1, se0, -ce0 * c1, STORM_C[m], a10);
                put(feed, ce1 * s1, se1, -ce1 * c1, STORM_C[m + 1], a11);
                put(feed, ce1 * s0, se1, -ce1 * c0, STORM_C[m + 1], a01);
            }
        }
    }

    /**
     * Two octaves of value noise that drift in opposite directions. The threshold maps n = 0.30 to
     * input 0 and n = 0.85 to input 1 of smooth, and the row weight then shapes the result by
     * elevation.
     */
    private static float stormAlpha(double az, float el, int row, float drift) {
        float n = 0.65f * noise((float) (az / 0.30) + drift, el / 9f, 31)
                + 0.35f * noise((float) (az / 0.12) - drift, el / 4f, 37);
        return STORM_A * STORM_W[row] * SpiritStrip.smooth((n - 0.30f) / 0.55f);
    }

    /* ------------------------------------------------------------ undermist -------- */

    private static void undermist(RiftWindow.Feed feed, double t, float k) {
        // Scroll offset, wrapped at 65536 to keep float precision.
        float flow = (float) ((t * UNDER_FLOW) % 65536.0);
        float cx = RiftWindow.coneX, cy = RiftWindow.coneY, cz = RiftWindow.coneZ;
        // cone test widened by a margin so cells at the view edge still draw
        float limit = RiftWindow.coneHalf + UNDER_MARGIN >= Math.PI ? -2f : Mth.cos(RiftWindow.coneHalf + UNDER_MARGIN);
        for (int i = 0; i <= UNDER_ROWS; i++) {
            float z = UNDER_Z[i];
            // Row fade: rises as z passes UNDER_NEAR and falls as z passes UNDER_FAR.
            float rows = SpiritStrip.smooth((z - UNDER_NEAR) / UNDER_NEAR)
                    * (1f - SpiritStrip.smooth((z - UNDER_FAR) / UNDER_FAR));
            for (int j = 0; j <= UNDER_COLS; j++) {
                // Lateral position spans ±UNDER_SPREAD·z. At z = 5, j = 0 gives −11 and j = 14
                // gives +11.
                float a = ((float) j / UNDER_COLS - 0.5f) * 2f * UNDER_SPREAD * z;
                int o = i * (UNDER_COLS + 1) + j;
                // The ground coordinates and the fixed height UNDER_B become the camera-relative
                // corner position.
                float x = RiftWindow.relX(a, z), y = RiftWindow.relY(UNDER_B), w = RiftWindow.relZ(a, z);
                GX[o] = x;
                GY[o] = y;
                GZ[o] = w;
                // disc-in-cone floor: never ring the frame's edges
                GIN[o] = x * cx + y * cy + w * cz > limit * (float) Math.sqrt(x * x + y * y + w * w);
                // Corners outside the cone, or in faded rows, keep their position but get alpha 0,
                // because neighbouring cells still use them.
                if (!GIN[o] || rows <= 0f) {
                    GA[o] = 0f;
                    continue;
                }
                // Coarse octave scrolls in depth with flow. The fine octave scrolls 1.6 times as
                // fast in depth and also drifts sideways.
                float n = 0.65f * noise(a / UNDER_CELL, (z - flow) / UNDER_CELL, 11)
                        + 0.35f * noise(a / UNDER_FINE + 0.37f * flow / UNDER_FINE,
                        (z - 1.6f * flow) / UNDER_FINE, 23);
                // n = 0.34 maps to input 0 and n = 0.66 to input 1 of smooth.
                GA[o] = UNDER_A * k * rows * SpiritStrip.smooth((n - 0.34f) / 0.32f);
            }
        }
        for (int i = 0; i < UNDER_ROWS; i++) {
            int c0 = UNDER_C[i], c1 = UNDER_C[i + 1];
            for (int j = 0; j < UNDER_COLS; j++) {
                int o00 = i * (UNDER_COLS + 1) + j, o01 = o00 + 1;
                int o10 = o00 + UNDER_COLS + 1, o11 = o10 + 1;
                // A cell with any corner inside the cone is drawn whole; its outside corners fade
                // it to zero.
                if (!GIN[o00] && !GIN[o01] && !GIN[o10] && !GIN[o11]) continue;
                if (GA[o00] + GA[o01] + GA[o10] + GA[o11] <= 0.004f) continue;
                // Corner order matches the sky quads. The near row takes colour c0 and the far row
                // c1.
                corner(0, o00, c0);
                corner(1, o01, c0);
                corner(2, o11, c1);
                corner(3, o10, c1);
                flush(feed);
            }
        }
    }

    /**
     * Copies grid corner o and colour c into quad slot 0–3 of V.
     */
    private static void corner(int slot, int o, int c) {
        int v = slot * 7;
        V[v] = GX[o];
        V[v + 1] = GY[o];
        V[v + 2] = GZ[o];
        V[v + 3] = FxGeometry.red(c);
        V[v + 4] = FxGeometry.green(c);
        V[v + 5] = FxGeometry.blue(c);
        V[v + 6] = GA[o];
    }

    /**
     * Emits the four slots of V in slot order as one quad.
     */
    private static void flush(RiftWindow.Feed feed) {
        for (int s = 0; s < 4; s++) {
            int v = s * 7;
            feed.vertex(V[v], V[v + 1], V[v + 2], V[v + 3], V[v + 4], V[v + 5], V[v + 6]);
        }
    }

    /* ------------------------------------------------------------ pools ------------- */

    private static void pools(RiftWindow.Feed feed, double t, float k, int lod) {
        // lod selects how many of the POOLS entries are drawn.
        int n = LOD_POOLS[lod];
        for (int p = 0; p < n; p++) {
            float[] pool = POOLS[p];
            // Each pool shimmers with a period of 7 units of t, offset in phase by 1.7 rad per
            // pool.
            float shimmer = 0.75f + 0.25f * SpiritStrip.sin(TAU * t / 7.0 + p * 1.7);
            float a = POOL_A * k * shimmer;
            float ca = pool[0], cz = pool[1], cb = pool[2], radius = pool[3];
            // Camera-relative centre. Ring points reuse the centre height cy, so each pool lies
            // flat.
            float cx = RiftWindow.relX(ca, cz), cy = RiftWindow.relY(cb), czr = RiftWindow.relZ(ca, cz);
            // Each segment emits an inner fan triangle (a quad whose fourth vertex repeats the
            // centre) and an outer quad. The inner part runs from the centre at full alpha to a
            // mid ring at 0.45·radius with half alpha. The outer quad runs from the mid ring to
            // the rim at alpha 0. For pool 0, the mid ring has radius 1.575.
            for (int j = 0; j < POOL_SEG; j++) {
                float ma0 = ca + 0.45f * radius * RING_C[j], mz0 = cz + 0.45f * radius * RING_S[j];
                float ma1 = ca + 0.45f * radius * RING_C[j + 1], mz1 = cz + 0.45f * radius * RING_S[j + 1];
                float ra0 = ca + radius * RING_C[j], rz0 = cz + radius * RING_S[j];
                float ra1 = ca + radius * RING_C[j + 1], rz1 = cz + radius * RING_S[j + 1];
                put(feed, cx, cy, czr, PALE, a); // bright core
                put(feed, RiftWindow.relX(ma0, mz0), cy, RiftWindow.relZ(ma0, mz0), GLOW, 0.5f * a);
                put(feed, RiftWindow.relX(ma1, mz1), cy, RiftWindow.relZ(ma1, mz1), GLOW, 0.5f * a);
                put(feed, cx, cy, czr, PALE, a);
                put(feed, RiftWindow.relX(ma0, mz0), cy, RiftWindow.relZ(ma0, mz0), GLOW, 0.5f * a);
                put(feed, RiftWindow.relX(ra0, rz0), cy, RiftWindow.relZ(ra0, rz0), DEEP, 0f); // rim fades out
                put(feed, RiftWindow.relX(ra1, rz1), cy, RiftWindow.relZ(ra1, rz1), DEEP, 0f);
                put(feed, RiftWindow.relX(ma1, mz1), cy, RiftWindow.relZ(ma1, mz1), GLOW, 0.5f * a);
            }
        }
    }

    /**
     * Unpacks a packed colour and sends one vertex.
     */
    private static void put(RiftWindow.Feed feed, float x, float y, float z, int c, float a) {
        feed.vertex(x, y, z, FxGeometry.red(c), FxGeometry.green(c), FxGeometry.blue(c), a);
    }

    /* ------------------------------------------------------------ the souls --------- */

    private static void souls(RiftWindow.Feed feed, SpiritStrip strip, RiftWindow.Through through,
                              Vec3 cam, double t, long seed, float k, int lod) {
        int n = LOD_SOULS[lod];
        for (int i = 0; i < n; i++) {
            // Life length and phase offset are fixed per soul index, so souls do not rise in step.
            float life = SOUL_LIFE_MIN + SOUL_LIFE_SPAN * (float) SpiritStrip.hash01(seed, 40 + i);
            double cycle = (t + life * SpiritStrip.hash01(seed, 50 + i)) / life;
            // g counts the lives completed so far, and q is the progress through the current life,
            // from 0 up to 1.
            long g = (long) Math.floor(cycle);
            float q = (float) (cycle - g);
            // Fades in over the first 12% of a life and fades out from 78% to the end.
            float fade = SpiritStrip.smooth(q / 0.12f) * (1f - SpiritStrip.smooth((q - 0.78f) / 0.22f)) * k;
            if (fade <= 0.004f) continue;
            // Reseeds for each new life, so every rise gets a fresh depth, side position and sway.
            long s = seed + 977L * i + 20949L * g;
            float z = SOUL_Z_MIN + SOUL_Z_SPAN * (float) SpiritStrip.hash01(s, 1);
            // Side offset grows with depth: at z = 10 it lies within ±3.5.
            float across = ((float) SpiritStrip.hash01(s, 2) - 0.5f) * 0.5f * (z + 4f);
            float sway = (float) SpiritStrip.hash01(s, 3);
            for (int j = 0; j < SOUL_TRAIL; j++) {
                // Point j samples the path 0.012·j earlier, so j = 0 is the head. Near the start
                // of a life the clamp stacks the tail points at the starting spot.
                float qj = Math.max(0f, q - SOUL_STEP * j);
                float a = across + 0.5f * SpiritStrip.sin(TAU * (1.4 * qj + sway));
                float b = SOUL_FROM + SOUL_RISE * qj;
                // The strip takes world positions, while the feed takes camera-relative ones. That
                // is why the head position is shifted back by cam below.
                strip.put(j, RiftWindow.worldX(a, z), RiftWindow.worldY(b), RiftWindow.worldZ(a, z));
                float u = (float) j / (SOUL_TRAIL - 1);
                strip.bandW[j] = SpiritStrip.floored(0.3f + 0.25f * u, strip.floorAt(j, cam));
                strip.bandC[j] = GLOW;
                // Tail alpha falls to zero at u = 1 through the (1−u)^1.6 factor.
                strip.bandA[j] = 0.22f * fade * SpiritStrip.smooth(u / 0.15f) * (float) Math.pow(1f - u, 1.6);
            }
            strip.softStrip(through, cam, SOUL_TRAIL, false, strip.bandW, strip.bandC, strip.bandA);
            // the head: wide dim halo and a small bright core
            float hx = (float) (strip.x[0] - cam.x), hy = (float) (strip.y[0] - cam.y), hz = (float) (strip.z[0] - cam.z);
            // Halo drawn before core, so the bright core is laid over it.
            disc(feed, hx, hy, hz, SOUL_HALO, GLOW, 0.20f * fade, GLOW, 0f);
            disc(feed, hx, hy, hz, SOUL_CORE, HEAD, 0.85f * fade, PALE, 0f);
        }
    }

    private static void farSouls(RiftWindow.Feed feed, double t, long seed, float k, int lod) {
        int n = LOD_FAR_SOULS[lod];
        for (int i = 0; i < n; i++) {
            // Same life scheme as the near souls, but with other hash salts and seed multipliers,
            // so far discs do not follow the near souls.
            float life = FAR_LIFE_MIN + FAR_LIFE_SPAN * (float) SpiritStrip.hash01(seed, 140 + i);
            double cycle = (t + life * SpiritStrip.hash01(seed, 150 + i)) / life;
            long g = (long) Math.floor(cycle);
            float q = (float) (cycle - g);
            float fade = SpiritStrip.smooth(q / 0.15f) * (1f - SpiritStrip.smooth((q - 0.7f) / 0.3f)) * k;
            if (fade <= 0.004f) continue;
            long s = seed + 1553L * i + 31293L * g;
            float z = FAR_Z_MIN + FAR_Z_SPAN * (float) SpiritStrip.hash01(s, 1);
            float a = ((float) SpiritStrip.hash01(s, 2) - 0.5f) * 0.6f * z;
            float b = FAR_FROM + FAR_RISE * q;
            // Only a disc is drawn, with no trail. It rises from −4 to 30 at depth z, with side
            // offset within ±0.3·z.
            disc(feed, RiftWindow.relX(a, z), RiftWindow.relY(b), RiftWindow.relZ(a, z),
                    FAR_R, PALE, 0.55f * fade, GLOW, 0f);
        }
    }

    /**
     * A small camera-facing disc: center colour and alpha fading to the rim colour and alpha.
     */
    private static void disc(RiftWindow.Feed feed, float x, float y, float z, float radius,
                             int c, float a, int rc, float ra) {
        float len = (float) Math.sqrt(x * x + z * z);
        // Skipped directly above or below the camera, where the horizontal axis of the disc is
        // undefined.
        if (len < 1e-4f) return;
        float ux = -z / len, uz = x / len; // in-plane horizontal
        float dl = (float) Math.sqrt(x * x + y * y + z * z);
        // v is perpendicular to both the view direction and u, and has unit length. This holds
        // because len² = x² + z², so the disc faces the camera.
        float vx = -y * x / (len * dl), vy = len / dl, vz = -y * z / (len * dl); // in-plane up
        for (int j = 0; j < SOUL_SEG; j++) {
            // Index j·POOL_SEG/SOUL_SEG steps through the ring table two entries at a time. At the
            // last segment it reads entry 16.
            float c0 = RING_C[j * POOL_SEG / SOUL_SEG], s0 = RING_S[j * POOL_SEG / SOUL_SEG];
            float c1 = RING_C[(j + 1) * POOL_SEG / SOUL_SEG], s1 = RING_S[(j + 1) * POOL_SEG / SOUL_SEG];
            put(feed, x, y, z, c, a);
            put(feed, x + radius * (c0 * ux + s0 * vx), y + radius * s0 * vy, z + radius * (c0 * uz + s0 * vz), rc, ra);
            put(feed, x + radius * (c1 * ux + s1 * vx), y + radius * s1 * vy, z + radius * (c1 * uz + s1 * vz), rc, ra);
            put(feed, x, y, z, c, a);
        }
    }

    /* ------------------------------------------------------------ the bolt ---------- */

    private static void bolt(RiftWindow.Feed feed, SpiritStrip strip, RiftWindow.Through through,
                             Vec3 cam, double t, long seed, float k) {
        long slot = (long) Math.floor(t / BOLT_SLOT);
        long s = seed + 32791L * slot;
        // About 15% of slots have no bolt.
        if (SpiritStrip.hash01(s, 1) > BOLT_CHANCE) return;
        double start = slot * BOLT_SLOT + 3.5 * SpiritStrip.hash01(s, 2);
        float tau = (float) (t - start);
        // Outside its 0.6-unit life the bolt draws nothing.
        if (tau < 0f || tau >= BOLT_LIFE) return;
        // fast rise, flicker, then decay
        float env = SpiritStrip.smooth(tau / 0.05f)
                * (0.68f + 0.32f * SpiritStrip.cos(TAU * tau * 9f))
                * (1f - SpiritStrip.smooth((tau - 0.22f) / 0.36f)) * k;
        if (env <= 0.004f) return;
        // Angles in degrees relative to the rift's deep axis. Start azimuth lies within ±18°,
        // start elevation 9°–22°, the sweep 10°–22° either way, and the end elevation within ±6°
        // of the start.
        float az0 = ((float) SpiritStrip.hash01(s, 3) - 0.5f) * 36f;
        float el0 = 9f + 13f * (float) SpiritStrip.hash01(s, 4);
        float sweep = (10f + 12f * (float) SpiritStrip.hash01(s, 5)) * (SpiritStrip.hash01(s, 6) < 0.5 ? -1f : 1f);
        float az1 = az0 + sweep;
        float el1 = el0 + ((float) SpiritStrip.hash01(s, 7) - 0.5f) * 12f;
        // main arc, bowed sideways
        float bow = (2f + 2f * (float) SpiritStrip.hash01(s, 8)) * (SpiritStrip.hash01(s, 9) < 0.5 ? -1f : 1f);
        float da = az1 - az0, de = el1 - el0;
        float dl = (float) Math.sqrt(da * da + de * de);
        // Unit normal to the arc in azimuth-elevation space. dl is at least 10, because |sweep| ≥
        // 10, so the division is defined.
        float pa = -de / dl, pe = da / dl; // perpendicular for the bow
        through.region = 2;
        through.layer = 1;
        for (int j = 0; j < BOLT_POINTS; j++) {
            float u = (float) j / (BOLT_POINTS - 1);
            // Bow offset is zero at both ends and full at u = 0.5. Two jitter octaves (5 and 13
            // knots along the arc) add the crackle.
            float off = bow * (float) Math.sin(Math.PI * u)
                    + 0.9f * jitter(u * 5f, s, 10) + 0.35f * jitter(u * 13f, s, 11);
            float az = az0 + da * u + pa * off;
            float el = el0 + de * u + pe * off;
            skyPoint(strip, j, cam, az, el);
            // Width taper: 0.35 at the ends, 1.0 at the middle.
            float taper = 0.35f + 0.65f * (float) Math.sqrt(Math.sin(Math.PI * u));
            strip.coreW[j] = 0.20f * taper;
            strip.coreC[j] = HEAD;
            strip.coreA[j] = 0.95f * env;
            strip.bandW[j] = 1.6f * taper;
            strip.bandC[j] = GLOW;
            strip.bandA[j] = 0.35f * env;
        }
        // The wide dim band is drawn first and the narrow bright core on top, both along the same
        // points.
        strip.softStrip(through, cam, BOLT_POINTS, false, strip.bandW, strip.bandC, strip.bandA);
        strip.softStrip(through, cam, BOLT_POINTS, false, strip.coreW, strip.coreC, strip.coreA);

        // one short jittered branch off the arc
        float bu = 0.4f + 0.2f * (float) SpiritStrip.hash01(s, 12);
        float boff = bow * (float) Math.sin(Math.PI * bu);
        float ba = az0 + da * bu + pa * boff, be = el0 + de * bu + pe * boff;
        // Branch direction is the arc direction turned by 0.6–1.1 rad, toward a random side.
        float turn = (SpiritStrip.hash01(s, 13) < 0.5 ? -1f : 1f) * (0.6f + 0.5f * (float) SpiritStrip.hash01(s, 14));
        float ca = (float) Math.cos(turn), sa = (float) Math.sin(turn);
        float bda = (da * ca - de * sa) * 0.30f, bde = (da * sa + de * ca) * 0.30f;
        // Rotation keeps length, so bl is the branch's length. (−bde, bda)/bl is then its unit
        // normal, used to place the jitter.
        float bl = 0.30f * dl;
        for (int j = 0; j < BRANCH_POINTS; j++) {
            float u = (float) j / (BRANCH_POINTS - 1);
            float jit = 0.4f * jitter(u * 6f, s, 15);
            skyPoint(strip, j, cam, ba + bda * u - bde / bl * jit, be + bde * u + bda / bl * jit);
            // Width and alpha fall linearly to zero at the branch tip.
            strip.coreW[j] = 0.12f * (1f - u);
            strip.coreC[j] = PALE;
            strip.coreA[j] = 0.7f * env * (1f - u);
            strip.bandW[j] = 0.9f * (1f - u);
            strip.bandC[j] = GLOW;
            strip.bandA[j] = 0.25f * env * (1f - u);
        }
        strip.softStrip(through, cam, BRANCH_POINTS, false, strip.bandW, strip.bandC, strip.bandA);
        strip.softStrip(through, cam, BRANCH_POINTS, false, strip.coreW, strip.coreC, strip.coreA);

        // Flash centre equals the un-jittered arc midpoint, since at u = 0.5 the bow term is the
        // full bow.
        flash(feed, 0.5f * (az0 + az1) + pa * bow, 0.5f * (el0 + el1) + pe * bow, 0.30f * env);
    }

    /**
     * One-dimensional value noise. Hashed values at integer knots are mapped through hash01·2−1
     * and blended with smoothstep. Example: x = 2.25 gives weight 0.15625 toward knot 3.
     */
    private static float jitter(float x, long seed, int salt) {
        int i = Mth.floor(x);
        float f = x - i;
        float a = (float) SpiritStrip.hash01(seed + salt, i) * 2f - 1f;
        float b = (float) SpiritStrip.hash01(seed + salt, i + 1) * 2f - 1f;
        return a + (b - a) * f * f * (3f - 2f * f);
    }

    private static void skyPoint(SpiritStrip strip, int i, Vec3 cam, float az, float el) {
        // The direction is built from the rift's deep and right axes, with world Y as up. It is
        // placed R from the camera in world coordinates, as the strip expects.
        float ce = Mth.cos(el * FD), se = Mth.sin(el * FD);
        float ca = Mth.cos(az * FD), sa = Mth.sin(az * FD);
        double dx = ce * (ca * RiftWindow.deepX + sa * RiftWindow.rightX);
        double dz = ce * (ca * RiftWindow.deepZ + sa * RiftWindow.rightZ);
        strip.put(i, cam.x + R * dx, cam.y + R * se, cam.z + R * dz);
    }

    // soft glow disc on the sky sphere behind the bolt
    private static void flash(RiftWindow.Feed feed, float az, float el, float a) {
        // Same direction mapping as skyPoint, but kept camera-relative for the feed.
        float ce = Mth.cos(el * FD), se = Mth.sin(el * FD);
        float ca = Mth.cos(az * FD), sa = Mth.sin(az * FD);
        float mx = (float) (ce * (ca * RiftWindow.deepX + sa * RiftWindow.rightX));
        float my = se;
        float mz = (float) (ce * (ca * RiftWindow.deepZ + sa * RiftWindow.rightZ));
        float hl = (float) Math.sqrt(mx * mx + mz * mz);
        if (hl < 1e-4f) return;
        float ux = -mz / hl, uz = mx / hl;
        // Same in-plane up vector as in disc, with the direction's length taken as 1.
        float vx = -my * mx / hl, vy = hl, vz = -my * mz / hl;
        float cx = R * mx, cy = R * my, cz = R * mz;
        for (int j = 0; j < FLASH_SEG; j++) {
            float c0 = RING_C[j * POOL_SEG / FLASH_SEG], s0 = RING_S[j * POOL_SEG / FLASH_SEG];
            float c1 = RING_C[(j + 1) * POOL_SEG / FLASH_SEG], s1 = RING_S[(j + 1) * POOL_SEG / FLASH_SEG];
            put(feed, cx, cy, cz, STORM, a);
            put(feed, cx + FLASH_R * (c0 * ux + s0 * vx), cy + FLASH_R * s0 * vy, cz + FLASH_R * (c0 * uz + s0 * vz), DEEP, 0f);
            put(feed, cx + FLASH_R * (c1 * ux + s1 * vx), cy + FLASH_R * s1 * vy, cz + FLASH_R * (c1 * uz + s1 * vz), DEEP, 0f);
            put(feed, cx, cy, cz, STORM, a);
        }
    }

    private static float noise(float x, float y, int salt) {
        int i = Mth.floor(x), j = Mth.floor(y);
        float fx = x - i, fy = y - j;
        float sx = fx * fx * (3f - 2f * fx), sy = fy * fy * (3f - 2f * fy);
        float a = lattice(i, j, salt), b = lattice(i + 1, j, salt);
        float c = lattice(i, j + 1, salt), d = lattice(i + 1, j + 1, salt);
        return a + (b - a) * sx + ((c + (d - c) * sx) - (a + (b - a) * sx)) * sy;
    }

    private static float lattice(int i, int j, int salt) {
        // Both lattice coordinates are mixed into one long key, multiplied as longs because the
        // constants are long literals. The salt shifts the seed so that each octave gets its own
        // lattice.
        return (float) SpiritStrip.hash01(0x2F6B1L + salt, i * 0x1F1F1F1FL + j * 0x5BD1E995L);
    }
}
