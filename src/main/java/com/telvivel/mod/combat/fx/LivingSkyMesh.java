/*
 * Builds a procedural backdrop as coloured vertices pushed into a SpiritSkyMesh.Sink. The backdrop
 * is a sky dome with sun, moon, stars and a twilight fan, plus clouds resampled from the game's
 * cloud texture, ring ridges, a Nether lava plain, terraced land in nested square bands, trees and
 * End pillars. The static initialiser fills the fixed tables once. Per-frame colours and view data
 * live in static fields, so setHome, then setView, then setDoor must run before buildSky, spill or
 * buildLand read them. Land, lava, trees, pillars and crystals pass through a scratch polygon
 * clipped against the door plane, while dome, ridge and cloud vertices go straight to the sink.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Procedural sky, clouds and distant terrain for the home dimension, emitted
 * as quads. The sky is built from direction only; the land is shifted by the
 * offset between the base and the camera, and clipped against the plane in
 * front of the door.
 */
final class LivingSkyMesh {

    /**
     * Holds only static tables and helpers, so it is never instantiated.
     */
    private LivingSkyMesh() {
    }

    /**
     * Dimension codes for setHome; any other code is stored as OVERWORLD.
     */
    static final int OVERWORLD = 1;
    static final int NETHER = 2;
    static final int END = 3;

    /**
     * Used only to report a cloud texture that cannot be read.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Sky dome radius. */
    private static final float R = 100F;

    /** Degrees to radians. */
    private static final float FD = 0.017453292F;
    /**
     * Float forms of pi and two pi, so the angle maths stays in float.
     */
    private static final float FPI = 3.1415927F;
    private static final float FTAU = 6.2831855F;

    // ---- the Overworld dome --------------------------------------------------

    /** Day zenith colour. */
    private static final float[] SKY = rgb(0x78A7FF);

    /** Day horizon colour. */
    private static final float[] FOG = rgb(0xC0D8FF);

    /** How far the horizon colour is pulled toward the zenith colour. */
    private static final float SKY_PULL = 1 - (float) Math.pow(0.53125D, 0.25D);

    /**
     * dome() turns an elevation e into a pseudo distance d = DISC + DISC_SLOPE / tan(e). At 45
     * degrees d is 31.5; at 5 degrees it is about 193, just past FOG_END, so the low sky takes the
     * horizon colour.
     */
    private static final float DISC = 16F;

    private static final float DISC_SLOPE = 15.5F;

    /**
     * Per-channel factors that darken the horizon colour toward 30 degrees below the horizon.
     */
    private static final float[] VALLEY = {0.80F, 0.86F, 0.84F};

    /** Distance over which the dome fades from the zenith colour to the horizon colour. */
    private static final float FOG_END = 192F;

    /**
     * Night colours, weighted by 1 - bright in setHome and added to the scaled day colours.
     */
    private static final float[] NIGHT_HORIZON = {0.07F, 0.10F, 0.21F};

    private static final float[] NIGHT_ZENITH = {0.015F, 0.022F, 0.060F};

    /**
     * Colours of the sun and moon discs and their glows, drawn by body().
     */
    private static final float[] SUN_CORE = rgb(0xFFF6DD);

    private static final float[] SUN_GLOW = rgb(0xFFE6B0);

    private static final float[] MOON_CORE = rgb(0xE4ECFF);

    /**
     * Tints of direct sun and moon light, mixed into the result of spill().
     */
    private static final float[] SUN_LIGHT = rgb(0xFFF1D6);

    private static final float[] MOON_LIGHT = rgb(0xBFD3FF);

    /**
     * Disc and glow radii in dome units, where the dome radius R is 100.
     */
    private static final float SUN_R = 5F;

    private static final float SUN_GLOW_R = 16F;

    private static final float MOON_R = 3.2F;

    private static final float MOON_GLOW_R = 9F;

    /**
     * Segment count for the sun, moon and crystal discs.
     */
    private static final int DISC_SEG = 24;

    /**
     * Cosine and sine tables hold DISC_SEG + 1 entries, so segment j can read entry j + 1 without
     * wrapping; the last entry repeats angle 0.
     */
    private static final float[] DISC_C = new float[DISC_SEG + 1];

    private static final float[] DISC_S = new float[DISC_SEG + 1];

    // ---- the Nether roof and the End ------------------------------------------

    private static final float[] END_ZENITH = rgb(0x0B0B12);

    private static final float[] END_FLOOR = rgb(0x050508);

    private static final float[] END_LAND = rgb(0xDBDE9E);

    private static final float[] END_GLOW = rgb(0x6B3F8F);

    /**
     * Glow added to the Nether sky just below the horizon.
     */
    private static final float[] LAVA_GLOW = rgb(0xE8641A);

    // ---- the mesh --------------------------------------------------------------

    private static final float[] EDGE = {
            -90, -60, -45, -30, -15, -8, -4, -2, 0, 2, 4, 6, 9, 13, 18, 25, 35, 50, 65, 80, 90,
    };

    /**
     * 21 rows; each adjacent pair forms one band of quads.
     */
    private static final int ROWS = EDGE.length;

    /**
     * Azimuth segments around the dome.
     */
    private static final int COLS = 48;

    /**
     * Nodes per row. Column 0 and column COLS share azimuth 0, so quad c..c+1 never wraps.
     */
    private static final int ROW = COLS + 1;

    /** Unit directions of the dome nodes, in model space. */
    private static final float[] DX = new float[ROWS * ROW];

    /**
     * Y and Z parts of the node directions; Z is negated so that azimuth 0 points along -Z.
     */
    private static final float[] DY = new float[ROWS * ROW];

    private static final float[] DZ = new float[ROWS * ROW];

    /**
     * Per-node flag, set in buildSky, for nodes inside the widened view cone.
     */
    private static final boolean[] DVIS = new boolean[ROWS * ROW];

    /**
     * Per-row sky colour cache, refilled by dome() at the start of each buildSky.
     */
    private static final float[] ROW_R = new float[ROWS];

    private static final float[] ROW_G = new float[ROWS];

    private static final float[] ROW_B = new float[ROWS];

    /**
     * Fills the star tables from a fixed seed, so the field is the same on every run. Candidate
     * points come from the cube [-1,1]^3. Those whose squared length lies outside (0.01, 1) are
     * rejected, which makes the surviving directions uniform and keeps normalisation away from
     * zero. Each survivor is pushed out to the dome radius and given a randomly spun tangent
     * frame. That frame yields two half-diagonals for its quad.
     */
    private static void buildStars() {
        RandomSource random = RandomSource.create(10842L);
        Quaternionf q = new Quaternionf();
        Vector3f p = new Vector3f();
        Vector3f o = new Vector3f();
        Vector3f back = new Vector3f(0F, 0F, -1F);
        int n = 0;
        for (int j = 0; j < STAR_TRIES; j++) {
            float x = random.nextFloat() * 2F - 1F;
            float y = random.nextFloat() * 2F - 1F;
            float z = random.nextFloat() * 2F - 1F;
            float size = 0.15F + random.nextFloat() * 0.10F;
            float len = Mth.lengthSquared(x, y, z);
            // len is the squared length, so kept points lie between radius 0.1 and 1.
            if (len <= 0.010000001F || len >= 1F) {
                continue;
            }
            // normalize(R) scales the point onto the dome, 100 units out.
            p.set(x, y, z).normalize(R);
            float spin = (float) (random.nextDouble() * FPI * 2D);
            // rotateTo maps -Z onto the star direction, so local X and Y lie tangent to the
            // sphere. The random Z spin keeps the quads from lining up.
            q.identity().rotateTo(back, p).rotateZ(spin);
            // The stored centre sits off the dome point by `size` along the rotated X axis.
            o.set(size, 0F, 0F).rotate(q);
            STAR_X[n] = p.x() + o.x();
            STAR_Y[n] = p.y() + o.y();
            STAR_Z[n] = p.z() + o.z();
            // Half-diagonal of the star quad. For example, size 0.2 gives 0.32 units.
            float spread = STAR_SPREAD * size;
            o.set(spread, 0F, 0F).rotate(q);
            STAR_AX[n] = o.x();
            STAR_AY[n] = o.y();
            STAR_AZ[n] = o.z();
            o.set(0F, spread, 0F).rotate(q);
            STAR_BX[n] = o.x();
            STAR_BY[n] = o.y();
            STAR_BZ[n] = o.z();
            n++;
        }
        // The accepted count never exceeds STAR_TRIES, because every array has that length.
        stars = n;
    }

    /**
     * Random candidates drawn. Only those passing the radius test become stars.
     */
    private static final int STAR_TRIES = 1500;

    /**
     * Quad budget for stars(). Each star costs four quads, so at most 400 stars are drawn per
     * frame.
     */
    private static final int STAR_CAP = 1600;

    private static final float STAR_SPREAD = 1.6F;

    /**
     * Star centres in dome space before rotation by the sun angle.
     */
    private static final float[] STAR_X = new float[STAR_TRIES];

    private static final float[] STAR_Y = new float[STAR_TRIES];

    private static final float[] STAR_Z = new float[STAR_TRIES];

    /**
     * First half-diagonal of each star quad.
     */
    private static final float[] STAR_AX = new float[STAR_TRIES];

    private static final float[] STAR_AY = new float[STAR_TRIES];

    private static final float[] STAR_AZ = new float[STAR_TRIES];

    /**
     * Second half-diagonal, perpendicular to the first in the tangent plane.
     */
    private static final float[] STAR_BX = new float[STAR_TRIES];

    private static final float[] STAR_BY = new float[STAR_TRIES];

    private static final float[] STAR_BZ = new float[STAR_TRIES];

    /**
     * Number of valid entries in the star tables.
     */
    private static int stars;

    // ---- the clouds -------------------------------------------------------------

    private static final ResourceLocation CLOUD_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/environment/clouds.png");

    /**
     * Side of the resampled cloud mask. It must be a power of two, because cloudAt wraps with a
     * bit mask.
     */
    private static final int CLOUD_SIZE = 256;

    private static final int CLOUD_REACH = 64;

    /**
     * Cloud quads per frame; the cell loops stop at this count.
     */
    private static final int CLOUD_CAP = 600;

    private static final int CLOUD_RAYS = 16;

    /** Cloud cells are twelve units. */
    private static final float CLOUD_CELL = 12F;

    /**
     * Height of the cloud deck above the base.
     */
    private static final float CLOUD_RISE = 64F;

    /**
     * Cloud drift per unit of `time`. The deck slides toward -X as time grows.
     */
    private static final float CLOUD_DRIFT = 0.03F;

    private static final float CLOUD_ALPHA = 0.80F;

    /**
     * Fixed Z shift of the cloud grid.
     */
    private static final float CLOUD_Z = 3.96F;

    /**
     * Distances from the base over which clouds fade into the horizon colour.
     */
    private static final float CLOUD_FADE_FROM = 320F;

    private static final float CLOUD_FADE_TO = 720F;

    /** Opaque texels of the cloud texture, one bit each. */
    private static long[] cloudBits;

    /**
     * Set before the first read, so a failed load is not retried every frame.
     */
    private static boolean cloudTried;

    // ---- the ridges ---------------------------------------------------------------

    private static final int SAMPLES = 720;

    private static final float DEG = 360F / SAMPLES;

    /**
     * Ring radii, far to near, for the three ridge rings.
     */
    private static final float[] RIDGE_R = {650F, 320F, 170F};

    /**
     * Baseline heights of the rings. Heights are quantised to RIDGE_STEP, so ring 0 climbs in
     * steps of 2.
     */
    private static final float[] RIDGE_BASE = {-4F, -6F, -12F};

    private static final float[] RIDGE_AMP = {34F, 24F, 16F};

    private static final int[] RIDGE_STEP = {2, 3, 2};

    /**
     * Lattice counts for the three octaves of periodic(). They are whole numbers, so each ring's
     * outline closes seamlessly at 360 degrees.
     */
    private static final int[][] RIDGE_LOBES = {{9, 19, 41}, {7, 15, 33}, {7, 16, 35}};

    private static final float[][] RIDGE_C = {rgb(0x5B7480), rgb(0x4F7F45), rgb(0x5E9B3A)};

    /**
     * Quantised ridge heights per ring and sample, filled in the static initialiser.
     */
    private static final int[][] RIDGE_H = new int[3][SAMPLES];

    /** Bottom of the ridge walls. */
    private static final float RIDGE_FOOT = -60F;

    /**
     * Height of the top strip of a ridge wall, which is drawn in the brightened lip colour.
     */
    private static final float LIP = 1.5F;

    private static final float LIP_LIFT = 1.12F;

    /**
     * Haze distance: haze = 1 - exp(-d / AERIAL). At 260 units, about 63% of the colour is
     * horizon.
     */
    private static final float AERIAL = 260F;

    private static final float NETHER_AERIAL = 140F;

    private static final float END_AERIAL = 300F;

    /**
     * Sine and cosine tables hold SAMPLES + 1 entries, so a segment end index of SAMPLES is valid
     * and equals angle 0.
     */
    private static final float[] SAMPLE_SIN = new float[SAMPLES + 1];

    private static final float[] SAMPLE_COS = new float[SAMPLES + 1];

    // ---- the world ------------------------------------------------------------------

    private static final int[] BAND_CELL = {8, 4, 2, 1};

    /**
     * Half the band width in cells; cell indices run from -16 to 15.
     */
    private static final int BAND_HALF = 16;

    /**
     * Heights and brightness factors per band, indexed (i + 16) * 32 + (k + 16).
     */
    private static final int[][] LAND_H = new int[4][1024];

    private static final float[][] LAND_TINT = new float[4][1024];

    /**
     * Builds base-relative block heights at each cell centre. Land within 3 units of the base
     * stays at 0. Beyond that, a gentle roll and a finer bump, each faded in with distance, are
     * added to a fall of one unit per 9 units past radius 18. For example, a centre 36 units out
     * gets a fall of -2 before noise.
     */
    private static void buildLand() {
        for (int band = 0; band < 4; band++) {
            int c = BAND_CELL[band];
            for (int i = -BAND_HALF; i < BAND_HALF; i++) {
                for (int k = -BAND_HALF; k < BAND_HALF; k++) {
                    float x = (i + 0.5F) * c;
                    float z = (k + 0.5F) * c;
                    float d = (float) Math.sqrt(x * x + z * z);
                    float roll = 3F * SpiritStrip.smooth(d / 30F) * (2F * noise(x / 22F, z / 22F, 0x6E1L) - 1F);
                    float bump = 0.7F * SpiritStrip.smooth(d / 12F) * (2F * noise(x / 6F, z / 6F, 0x6E2L) - 1F);
                    float fall = -Math.max(0F, d - 18F) / 9F;
                    int o = (i + BAND_HALF) * 32 + (k + BAND_HALF);
                    LAND_H[band][o] = d < 3F ? 0 : Math.round(fall + roll + bump);
                    // Tint is 0.92 plus 0.13 times a per-cell hash, so neighbouring cells differ
                    // slightly in brightness.
                    LAND_TINT[band][o] = 0.92F + 0.13F * (float) SpiritStrip.hash01(0x7A1L + band, o);
                }
            }
        }
    }

    /**
     * Tree budget, and the ring from 12 to 64 units around the base that trees are placed in, at
     * least 7 units apart.
     */
    private static final int TREE_CAP = 80;

    private static final float TREE_NEAR = 12F;

    private static final float TREE_FAR = 64F;

    private static final float TREE_GAP = 7F;

    /**
     * Tree tables. buildTrees keeps them sorted far to near.
     */
    private static final float[] TREE_X = new float[TREE_CAP];

    private static final float[] TREE_Z = new float[TREE_CAP];

    private static final int[] TREE_TRUNK = new int[TREE_CAP];

    private static final int[] TREE_BAND = new int[TREE_CAP];

    /**
     * True for birch; birch trees use the light log and leaf colours and start with a taller
     * trunk.
     */
    private static final boolean[] TREE_BIRCH = new boolean[TREE_CAP];

    private static int trees;

    private static final float[] OAK_LOG = rgb(0x6B5131);

    private static final float[] OAK_LEAVES = rgb(0x4A8A2A);

    private static final float[] BIRCH_LOG = rgb(0xCFCFC4);

    private static final float[] BIRCH_LEAVES = rgb(0x6E9A40);

    /** Leaf layer widths and heights relative to the trunk top, bottom to top. */
    private static final int[] LEAF_W = {5, 5, 3, 3};

    /**
     * Leaf layer offsets from the trunk top: layers sit at -2, -1, 0 and +1.
     */
    private static final int[] LEAF_Y = {-2, -1, 0, 1};

    /**
     * Scatters up to TREE_CAP trees from 2000 hashed candidates. Each candidate is rejected if it
     * lies within TREE_GAP of an accepted tree. Trees are then sorted by distance, and bands are
     * assigned last.
     */
    private static void buildTrees() {
        int n = 0;
        for (int k = 0; k < 2000 && n < TREE_CAP; k++) {
            double az = Math.PI * 2D * SpiritStrip.hash01(0x7EE1L, k);
            // Taking the square root of a blend of the squared radii spreads trees evenly by area.
            // A hash of 0.5 gives sqrt(144 + 3952 * 0.5), about 46 units.
            double d = Math.sqrt(TREE_NEAR * TREE_NEAR
                    + (TREE_FAR * TREE_FAR - TREE_NEAR * TREE_NEAR) * SpiritStrip.hash01(0x7EE2L, k));
            // Snaps to block centres, with azimuth measured from -Z toward +X, as on the dome.
            float x = Mth.floor(d * Math.sin(az)) + 0.5F;
            float z = Mth.floor(-d * Math.cos(az)) + 0.5F;
            boolean clear = true;
            for (int j = 0; j < n && clear; j++) {
                float dx = TREE_X[j] - x;
                float dz = TREE_Z[j] - z;
                clear = dx * dx + dz * dz >= TREE_GAP * TREE_GAP;
            }
            if (clear) {
                TREE_X[n] = x;
                TREE_Z[n] = z;
                // A tree is birch when its hash is below 0.30. The trunk is 4 (oak) or 5 (birch)
                // plus the integer part of three times another hash.
                TREE_BIRCH[n] = SpiritStrip.hash01(0x7EE3L, k) < 0.30D;
                TREE_TRUNK[n] = (TREE_BIRCH[n] ? 5 : 4) + (int) (3D * SpiritStrip.hash01(0x7EE4L, k));
                n++;
            }
        }
        trees = n;
        // Insertion sort that moves larger distances forward, so the far trees come first and are
        // drawn behind the nearer ones.
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && dist2(j - 1) < dist2(j); j--) {
                swapTrees(j - 1, j);
            }
        }
        // Bands are assigned after the sort, because swapTrees does not move TREE_BAND.
        for (int i = 0; i < n; i++) {
            TREE_BAND[i] = bandOf(TREE_X[i], TREE_Z[i]);
        }
    }

    private static float dist2(int i) {
        return TREE_X[i] * TREE_X[i] + TREE_Z[i] * TREE_Z[i];
    }

    /**
     * Swaps every per-tree field except TREE_BAND.
     */
    private static void swapTrees(int a, int b) {
        float x = TREE_X[a];
        float z = TREE_Z[a];
        int t = TREE_TRUNK[a];
        boolean birch = TREE_BIRCH[a];
        TREE_X[a] = TREE_X[b];
        TREE_Z[a] = TREE_Z[b];
        TREE_TRUNK[a] = TREE_TRUNK[b];
        TREE_BIRCH[a] = TREE_BIRCH[b];
        TREE_X[b] = x;
        TREE_Z[b] = z;
        TREE_TRUNK[b] = t;
        TREE_BIRCH[b] = birch;
    }

    /**
     * Returns the finest band whose square contains the point, by the larger of |x| and |z|, or -1
     * beyond all bands. For (20, -5), m is 20; band 3 reaches only 16, so the result is band 2.
     */
    private static int bandOf(float x, float z) {
        float m = Math.max(Math.abs(x), Math.abs(z));
        for (int band = 3; band >= 0; band--) {
            if (m < BAND_HALF * BAND_CELL[band]) {
                return band;
            }
        }
        return -1;
    }

    /**
     * Height of the cell holding the point in its finest band, or 0 outside every band. For (20.5,
     * -5.5), band 2 has c = 2, i = 10 and k = -3.
     */
    private static int landAt(float x, float z) {
        int band = bandOf(x, z);
        if (band < 0) {
            return 0;
        }
        int c = BAND_CELL[band];
        int i = Mth.floor(x / c);
        int k = Mth.floor(z / c);
        return LAND_H[band][(i + BAND_HALF) * 32 + (k + BAND_HALF)];
    }

    // ---- materials -----------------------------------------------------------------------

    private static final float[] GRASS = rgb(0x5E9B3A);

    private static final float[] DIRT = rgb(0x735A3C);

    private static final float[] GRASS_SIDE = rgb(0x6C7240);

    private static final float[] NETHERRACK = rgb(0x6F3232);

    private static final float[] END_STONE = rgb(0xDBDE9E);

    private static final float[] OBSIDIAN = rgb(0x1B1428);

    private static final float[] CRYSTAL = rgb(0xF0B8FF);

    private static final float[] LAVA_DARK = rgb(0xC2420A);

    private static final float[] LAVA_HOT = rgb(0xFF9A2A);

    /** Face brightness for tops, north/south sides and east/west sides. */
    private static final float SHADE_TOP = 1.00F;

    private static final float SHADE_Z = 0.80F;

    private static final float SHADE_X = 0.60F;

    /**
     * Radius of land kept around the base: 9 in the Nether and 72 in the End. The Overworld uses
     * no limit.
     */
    private static final float NETHER_LEDGE = 9F;

    private static final float END_ISLAND = 72F;

    /** How far a side drops where the land ends. */
    private static final float LEDGE_DROP = 30F;

    /**
     * Flat grey light used outside the Overworld.
     */
    private static final float NETHER_LIGHT = 0.55F;

    private static final float END_LIGHT = 0.62F;

    /**
     * A vertex must sit at least this far on the kept side of the door plane, or emit() clips it.
     */
    private static final float CLIP_DEPTH = 0.02F;

    /**
     * Lava level, 14 below the base. The Nether ridges also stand on it.
     */
    private static final float LAVA_B = -LEDGE_DROP + 16F;

    /**
     * The lava disc starts at radius 8 and grows 1.32 times per ring. After 17 rings the outer
     * edge is about 897 units out.
     */
    private static final float LAVA_R0 = 8F;

    private static final float LAVA_GROW = 1.32F;

    private static final int LAVA_RINGS = 17;

    private static final int LAVA_SECTORS = 48;

    /**
     * Pillar count; the PILLAR tables have one entry per pillar.
     */
    private static final int PILLARS = 10;

    private static final float[] PILLAR_X = new float[PILLARS];

    private static final float[] PILLAR_Z = new float[PILLARS];

    private static final float[] PILLAR_W = new float[PILLARS];

    private static final float[] PILLAR_H = new float[PILLARS];

    static {
        // Dome node directions: elevation comes from EDGE, and azimuth is measured from -Z toward
        // +X.
        for (int b = 0; b < ROWS; b++) {
            double el = EDGE[b] * Math.PI / 180D;
            for (int c = 0; c <= COLS; c++) {
                double az = (Math.PI * 2D) * c / COLS;
                int i = b * ROW + c;
                DX[i] = (float) (Math.cos(el) * Math.sin(az));
                DY[i] = (float) Math.sin(el);
                DZ[i] = (float) (-Math.cos(el) * Math.cos(az));
            }
        }

        for (int j = 0; j <= DISC_SEG; j++) {
            DISC_C[j] = (float) Math.cos(Math.PI * 2D * j / DISC_SEG);
            DISC_S[j] = (float) Math.sin(Math.PI * 2D * j / DISC_SEG);
        }

        for (int k = 0; k <= SAMPLES; k++) {
            double az = Math.toRadians(k * DEG);
            SAMPLE_SIN[k] = (float) Math.sin(az);
            SAMPLE_COS[k] = (float) Math.cos(az);
        }

        // This runs after the star fields above are initialised, because static fields and blocks
        // run in textual order.
        buildStars();

        // Three octaves weighted 0.55, 0.30 and 0.15, which sum to 1. The seeds are offset per
        // ring, so the rings differ.
        long[] seeds = {0x51D3A7L, 0x2B7E15L, 0x6A09E6L};
        float[] weight = {0.55F, 0.30F, 0.15F};
        for (int ring = 0; ring < 3; ring++) {
            for (int k = 0; k < SAMPLES; k++) {
                double u = (double) k / SAMPLES;
                double n = 0D;
                for (int o = 0; o < 3; o++) {
                    n += weight[o] * periodic(u, RIDGE_LOBES[ring][o], seeds[o] + ring * 0x9E37L);
                }
                int step = RIDGE_STEP[ring];
                // Floors to the ring's step. For ring 0 with n = 0.5, -4 + 17 = 13 floors to 12.
                RIDGE_H[ring][k] = step * Mth.floor((RIDGE_BASE[ring] + RIDGE_AMP[ring] * n) / step);
            }
        }

        buildLand();
        buildTrees();

        // Ten pillars at evenly spaced azimuths, each pushed forward by 0.35 of a slot times a
        // hash. Radius is 55 plus 30 times a hash; half-width is 1.5 plus a multiple of 0.5;
        // height is 26 plus 20 times a hash.
        for (int k = 0; k < 10; k++) {
            double az = Math.PI * 2D * (k + 0.35D * SpiritStrip.hash01(0xE5D1L, k)) / 10D;
            double radius = 55D + 30D * SpiritStrip.hash01(0xE5D2L, k);
            PILLAR_X[k] = (float) (radius * Math.sin(az));
            PILLAR_Z[k] = (float) (-radius * Math.cos(az));
            PILLAR_W[k] = 1.5F + (int) (3D * SpiritStrip.hash01(0xE5D3L, k)) * 0.5F;
            PILLAR_H[k] = 26F + 20F * (float) SpiritStrip.hash01(0xE5D4L, k);
        }
    }

    // ---- state ----------------------------------------------------------------------------

    private static int view = OVERWORLD;

    /**
     * World time, used for cloud drift and lava flow.
     */
    private static double time;

    private static float sunAngle;

    /**
     * The sun moves in the X-Y plane, so its direction is (sunX, sunY, 0). The start value 1 puts
     * it straight overhead.
     */
    private static float sunX;

    private static float sunY = 1F;

    /**
     * Moon brightness from the phase: 1 at phase 0 and 0 at phase 4.
     */
    private static float lit;

    /**
     * Daylight from 0 to 1, and star alpha, which peaks at 0.5.
     */
    private static float bright;

    private static float starA;

    /**
     * True while the sun is within about 23.6 degrees of the horizon; twilight colours apply only
     * then.
     */
    private static boolean rising;

    private static float riseR;

    private static float riseG;

    private static float riseB;

    private static float riseA;

    /**
     * Sign of the X side the sun is on, used to place the twilight fan and tint the horizon.
     */
    private static float riseFan;

    private static float fogSide;

    private static float skyR;

    private static float skyG;

    private static float skyB;

    /** Overworld horizon colour. */
    private static float fogR;

    private static float fogG;

    private static float fogB;

    /** Nether and End fog colour. */
    private static float homeR;

    private static float homeG;

    private static float homeB;

    /**
     * Light tint applied by shade() and by the Overworld ridges.
     */
    private static float lightR;

    private static float lightG;

    private static float lightB;

    /**
     * Cloud colour, dimmed at night with slightly more blue kept.
     */
    private static float cloudR;

    private static float cloudG;

    private static float cloudB;

    /** Horizon colour that far land, lava and clouds fade into. */
    private static float hzR;

    private static float hzG;

    private static float hzB;

    /**
     * Look direction, treated as a unit vector by the culling dot products.
     */
    private static float viewX;

    private static float viewY;

    private static float viewZ = -1F;

    /**
     * Half view angle in radians. Pi, the start value, counts every direction as in view until
     * setView runs.
     */
    private static float viewHalf = FPI;

    /**
     * Horizontal normal of the door plane. Geometry is kept on the side it points to.
     */
    private static float deepX;

    private static float deepZ = 1F;

    /**
     * Base minus camera: land, ridges and lava are placed around the base but emitted relative to
     * the camera.
     */
    private static float offX;

    private static float offY;

    private static float offZ;

    /**
     * Set to -(off · deep), so that clipBase + p · deep equals the base-relative position of
     * camera-space point p dotted with deep.
     */
    private static float clipBase;

    private static double baseX;

    private static double baseZ;

    /** Colour written by dome(), mix() and shade(). */
    private static float cr;

    private static float cg;

    private static float cb;

    /** Sets the home dimension, the time of day and the fog colour used outside the Overworld. */
    static void setHome(int home, double dayTime, int fog) {
        view = home;
        time = dayTime;
        if (home == NETHER || home == END) {
            // The fog is read as 0xRRGGBB, and the End fog is cut to 15%. The early return leaves
            // the sun and star fields at their last Overworld values; buildSky does not reach them
            // outside the Overworld.
            float k = home == END ? 0.15F : 1F;
            homeR = ((fog >> 16) & 0xFF) / 255F * k;
            homeG = ((fog >> 8) & 0xFF) / 255F * k;
            homeB = (fog & 0xFF) / 255F * k;
            float light = home == END ? END_LIGHT : NETHER_LIGHT;
            lightR = light;
            lightG = light;
            lightB = light;
            return;
        }
        // Any code other than NETHER or END is treated as the Overworld.
        view = OVERWORLD;

        // Shifts the day by a quarter and blends two thirds linear time with one third cosine
        // ease. Time 6000 gives tod 0 with the sun overhead (sunY 1); 18000 gives tod 0.5 with
        // sunY -1.
        double d0 = SpiritStrip.frac(dayTime / 24000D - 0.25D);
        double d1 = 0.5D - Math.cos(d0 * Math.PI) / 2D;
        float tod = (float) (d0 * 2D + d1) / 3F;
        sunAngle = FTAU * tod;
        float sin = Mth.sin(sunAngle);
        float cos = Mth.cos(sunAngle);
        sunX = -sin;
        sunY = cos;
        long nights = (long) Math.floor(dayTime / 24000D);
        // Phase is the day count mod 8. Phase 0 gives lit 1, phase 2 gives 0.5, and phase 4 gives
        // 0.
        lit = (1F + Mth.cos(Math.floorMod(nights, 8L) * FPI / 4F)) / 2F;

        // bright is 1 once cos reaches 0.25, 0 at cos -0.25 or below, and 0.5 at the horizon.
        bright = Mth.clamp(cos * 2F + 0.5F, 0F, 1F);
        // At cos -0.5 or below the base value is 1, so starA peaks at min(1, 2 * 0.5 * 0.5) = 0.5.
        float star = Mth.clamp(1F - (cos * 2F + 0.25F), 0F, 1F);
        star = star * star * 0.5F;
        starA = Math.min(1F, 2F * star * star);

        rising = cos >= -0.4F && cos <= 0.4F;
        if (rising) {
            // t maps cos from -0.4 to 0.4 onto 0 to 1. riseA is 1 at t = 0.5 and falls to 0.0001
            // at either end. The glow moves from (0.7, 0.2, 0.2) at t = 0 toward (1, 0.9, 0.2) at
            // t = 1.
            float t = cos / 0.4F * 0.5F + 0.5F;
            float fade = 1F - (1F - Mth.sin(t * FPI)) * 0.99F;
            riseA = fade * fade;
            riseR = 0.7F + t * 0.3F;
            riseG = 0.2F + t * t * 0.7F;
            riseB = 0.2F;
        } else {
            riseA = 0F;
        }
        // Both signs follow the side of sunX. At sin exactly 0 they disagree: riseFan is -1 and
        // fogSide is +1.
        riseFan = sin < 0F ? 1F : -1F;
        fogSide = sin > 0F ? -1F : 1F;

        float night = 1F - bright;
        skyR = bright * SKY[0] + night * NIGHT_ZENITH[0];
        skyG = bright * SKY[1] + night * NIGHT_ZENITH[1];
        skyB = bright * SKY[2] + night * NIGHT_ZENITH[2];
        // The day horizon keeps a floor of 6% in red and green and 9% in blue, so at bright 0 the
        // night horizon is 0.06 × FOG plus NIGHT_HORIZON.
        float fw = 0.06F + bright * 0.94F;
        fogR = fw * FOG[0] + night * NIGHT_HORIZON[0];
        fogG = fw * FOG[1] + night * NIGHT_HORIZON[1];
        fogB = FOG[2] * (0.09F + bright * 0.91F) + night * NIGHT_HORIZON[2];
        // Light runs from 0.38 at night to 1 at noon. Red and green drop further, so night light
        // is bluish: at bright 0 it is about (0.24, 0.27, 0.38).
        float light = 0.38F + 0.62F * bright;
        lightR = light * (0.62F + 0.38F * bright);
        lightG = light * (0.72F + 0.28F * bright);
        lightB = light;
        cloudR = 0.10F + 0.90F * bright;
        cloudG = cloudR;
        cloudB = 0.15F + 0.85F * bright;
    }

    // ---- the dome -------------------------------------------------------------------------

    static void setView(float lookX, float lookY, float lookZ, float halfAngle) {
        viewX = lookX;
        viewY = lookY;
        viewZ = lookZ;
        viewHalf = halfAngle;
        horizon();
    }

    /** Sets the horizontal direction of the clip plane in front of the door. */
    static void setDoor(float awayX, float awayZ) {
        deepX = awayX;
        deepZ = awayZ;
    }

    /**
     * Writes hzR/hzG/hzB. Outside the Overworld the horizon is simply the home fog. In the
     * Overworld, the fog is tinted toward the twilight colour by how far the view faces the sun's
     * side, then pulled SKY_PULL toward the zenith. Looking straight at the sun side with riseA 1
     * gives fully twilight-coloured fog before the pull.
     */
    private static void horizon() {
        if (view != OVERWORLD) {
            hzR = homeR;
            hzG = homeG;
            hzB = homeB;
            return;
        }
        float r = fogR;
        float g = fogG;
        float b = fogB;

        if (rising) {
            // Only the X part of the view counts, and only on the sun's side. Looking away from
            // the sun, or along Z, leaves the fog untinted.
            float k = Math.max(0F, viewX * fogSide) * riseA;
            if (k > 0F) {
                r = r * (1F - k) + riseR * k;
                g = g * (1F - k) + riseG * k;
                b = b * (1F - k) + riseB * k;
            }
        }

        hzR = r + (skyR - r) * SKY_PULL;
        hzG = g + (skyG - g) * SKY_PULL;
        hzB = b + (skyB - b) * SKY_PULL;
    }

    /** Sky colour at elevation e in degrees, written to cr/cg/cb. */
    private static void dome(float e) {
        // Each case sets cr/cg/cb through mix() and then, outside the Overworld, adds a Gaussian
        // glow band.
        switch (view) {
            case NETHER -> {
                if (e >= 0F) {
                    // Above the horizon the Nether darkens toward 30% of the fog by 40 degrees;
                    // below it, toward 70% by 30 degrees.
                    mix(homeR, homeG, homeB, homeR * 0.30F, homeG * 0.30F, homeB * 0.30F, smooth(e / 40F));
                } else {
                    mix(homeR, homeG, homeB, homeR * 0.70F, homeG * 0.70F, homeB * 0.70F, smooth(-e / 30F));
                }
                // Lava glow centred 3 degrees below the horizon, 7 degrees wide. At -3 degrees it
                // adds 0.35 × LAVA_GLOW; at +4 degrees, about 0.13 ×.
                float k = 0.35F * (float) Math.exp(-sq((e + 3F) / 7F));
                cr += k * LAVA_GLOW[0];
                cg += k * LAVA_GLOW[1];
                cb += k * LAVA_GLOW[2];
            }
            case END -> {
                if (e >= 0F) {
                    mix(homeR, homeG, homeB, END_ZENITH[0], END_ZENITH[1], END_ZENITH[2], smooth(e / 50F));
                } else {
                    mix(homeR, homeG, homeB, END_FLOOR[0], END_FLOOR[1], END_FLOOR[2], smooth(-e / 20F));
                }
                // End glow centred 2 degrees above the horizon, 9 degrees wide.
                float k = 0.30F * (float) Math.exp(-sq((e - 2F) / 9F));
                cr += k * END_GLOW[0];
                cg += k * END_GLOW[1];
                cb += k * END_GLOW[2];
            }
            default -> {
                // The strict test keeps e = 0 out of this branch, since tan(0) would divide by
                // zero.
                if (e > 0F) {
                    float d = DISC + DISC_SLOPE / (float) Math.tan(e * FD);
                    mix(skyR, skyG, skyB, hzR, hzG, hzB, smooth(d / FOG_END));
                } else {
                    // Below the horizon, the horizon colour darkens toward its VALLEY-tinted form
                    // as the argument -e/30 reaches 1 at 30 degrees down.
                    mix(hzR, hzG, hzB, hzR * VALLEY[0], hzG * VALLEY[1], hzB * VALLEY[2], smooth(-e / 30F));
                }
            }
        }
    }

    /** Writes the light the sky casts in the current view direction. */
    static void spill(float[] rgb) {
        // Nether and End return a fixed brightened fog plus a little glow, whatever the view.
        if (view == NETHER) {
            rgb[0] = clamp01(homeR * 1.30F + LAVA_GLOW[0] * 0.18F);
            rgb[1] = clamp01(homeG * 1.30F + LAVA_GLOW[1] * 0.18F);
            rgb[2] = clamp01(homeB * 1.30F + LAVA_GLOW[2] * 0.18F);
            return;
        }
        if (view == END) {
            rgb[0] = clamp01(homeR * 2.50F + END_GLOW[0] * 0.15F);
            rgb[1] = clamp01(homeG * 2.50F + END_GLOW[1] * 0.15F);
            rgb[2] = clamp01(homeB * 2.50F + END_GLOW[2] * 0.15F);
            return;
        }
        // Takes five dome samples: k = 0, 3 and 4 at the view elevation, so the centre counts
        // three times, plus one sample above and one below. The offset is 0.6 of the half angle in
        // degrees: a half angle of 0.5 radians gives about 17 degrees. dome() overwrites cr/cg/cb
        // on each call.
        float e = (float) Math.toDegrees(Math.asin(Mth.clamp(viewY, -1F, 1F)));
        float off = 0.6F * viewHalf / FD;
        float mr = 0F;
        float mg = 0F;
        float mb = 0F;
        for (int k = 0; k < 5; k++) {
            dome(k == 1 ? e + off : k == 2 ? e - off : e);
            // Desaturated toward luminance except during sunrise.
            float lum = 0.2126F * cr + 0.7152F * cg + 0.0722F * cb;
            mr += lum + (cr - lum) * riseA;
            mg += lum + (cg - lum) * riseA;
            mb += lum + (cb - lum) * riseA;
        }
        // Sun weight rises as sunY goes from 0 to 0.25. The moon weight is a quarter as strong and
        // scaled by phase, from 0.15 at new moon to 1 at full.
        float sun = smooth(sunY / 0.25F);
        float moon = 0.25F * smooth(-sunY / 0.25F) * (0.15F + 0.85F * lit);

        // During twilight the sunlight colour moves toward the glow colour by riseA.
        float k = riseA;
        float lr = sun * (SUN_LIGHT[0] + k * (riseR - SUN_LIGHT[0])) + moon * MOON_LIGHT[0];
        float lg = sun * (SUN_LIGHT[1] + k * (riseG - SUN_LIGHT[1])) + moon * MOON_LIGHT[1];
        float lb = sun * (SUN_LIGHT[2] + k * (riseB - SUN_LIGHT[2])) + moon * MOON_LIGHT[2];
        // The result is 55% the mean sky colour and 45% the direct light, each channel clamped to
        // 0..1.
        rgb[0] = clamp01(0.55F * mr / 5F + 0.45F * lr);
        rgb[1] = clamp01(0.55F * mg / 5F + 0.45F * lg);
        rgb[2] = clamp01(0.55F * mb / 5F + 0.45F * lb);
    }

    // ---- emitting ---------------------------------------------------------------------------

    static void buildSky(SpiritSkyMesh.Sink out, int lod) {
        for (int b = 0; b < ROWS; b++) {
            dome(EDGE[b]);
            ROW_R[b] = cr;
            ROW_G[b] = cg;
            ROW_B[b] = cb;
        }

        // Nodes outside the view widened by 12 degrees are culled.
        float lim = cosLimit(0.20943952F);
        for (int i = 0; i < DVIS.length; i++) {
            DVIS[i] = DX[i] * viewX + DY[i] * viewY + DZ[i] * viewZ > lim;
        }

        for (int b = 0; b + 1 < ROWS; b++) {
            for (int c = 0; c < COLS; c++) {
                int i00 = b * ROW + c;
                int i01 = i00 + 1;
                int i10 = i00 + ROW;
                int i11 = i10 + 1;
                // A quad is dropped only when all four corners are hidden, so quads straddling the
                // cone edge still draw.
                if (!DVIS[i00] && !DVIS[i01] && !DVIS[i10] && !DVIS[i11]) {
                    continue;
                }
                // Row b vertices go left to right, then row b + 1 right to left. Each takes its
                // row's colour, so colour blends vertically only.
                out.vertex(R * DX[i00], R * DY[i00], R * DZ[i00], ROW_R[b], ROW_G[b], ROW_B[b], 1F);
                out.vertex(R * DX[i01], R * DY[i01], R * DZ[i01], ROW_R[b], ROW_G[b], ROW_B[b], 1F);
                out.vertex(R * DX[i11], R * DY[i11], R * DZ[i11], ROW_R[b + 1], ROW_G[b + 1], ROW_B[b + 1], 1F);
                out.vertex(R * DX[i10], R * DY[i10], R * DZ[i10], ROW_R[b + 1], ROW_G[b + 1], ROW_B[b + 1], 1F);
            }
        }

        if (view != OVERWORLD || lod >= 2) {
            return;
        }

        if (rising && riseA > 0.004F) {
            sunrise(out);
        }
        if (lod == 0 && starA > 0.0005F) {
            stars(out);
        }

        // (sunE + 2) / 4 runs from 0 at 2 degrees below the horizon to 1 at 2 degrees above. The
        // moon uses the mirrored value.
        float sunE = (float) Math.toDegrees(Math.asin(Mth.clamp(sunY, -1F, 1F)));
        float sunUp = smooth((sunE + 2F) / 4F);
        float moonUp = smooth((-sunE + 2F) / 4F);
        if (sunUp > 0F) {
            body(out, sunX, sunY, SUN_R, SUN_GLOW_R, SUN_CORE, sunUp, SUN_GLOW, 0.35F * sunUp);
        }
        if (moonUp > 0F) {
            // The moon sits opposite the sun. Its glow reuses MOON_CORE, with alpha scaled by the
            // phase.
            body(out, -sunX, -sunY, MOON_R, MOON_GLOW_R, MOON_CORE, (0.15F + 0.85F * lit) * moonUp, MOON_CORE, 0.22F * lit * moonUp);
        }
    }

    /** Sunrise and sunset glow fan on the horizon at the sun's side. */
    private static void sunrise(SpiritSkyMesh.Sink out) {
        // The fan's centre is the horizon point R units out on the sun's X side. Its rim is a
        // circle of radius 1.2R around the camera, tilted so that it rises 0.4 × R × riseA above
        // the horizon on the sun side and dips as far below it opposite.
        float side = riseFan;
        float a = riseA;
        float cx = R * side;
        float cy = 0F;
        float cz = 0F;
        for (int j = 0; j < FAN; j++) {
            float angle0 = FTAU * j / FAN;
            float angle1 = FTAU * (j + 1) / FAN;
            float c0 = Mth.cos(angle0);
            float s0 = Mth.sin(angle0);
            float c1 = Mth.cos(angle1);
            float s1 = Mth.sin(angle1);
            float x0 = R * 1.2F * side * c0;
            float y0 = R * 0.40F * a * c0;
            float z0 = -R * 1.2F * side * s0;
            float x1 = R * 1.2F * side * c1;
            float y1 = R * 0.40F * a * c1;
            float z1 = -R * 1.2F * side * s1;
            // Whole wedges are culled on their centre and two rim points.
            if (!seenAny(cx, cy, cz, x0, y0, z0, x1, y1, z1)) {
                continue;
            }
            // Each wedge is cut into four strips whose alpha falls linearly from riseA at the
            // centre to 0 at the rim.
            for (int k = 0; k < FAN_STEPS; k++) {
                float u0 = (float) k / FAN_STEPS;
                float u1 = (float) (k + 1) / FAN_STEPS;
                out.vertex(cx + (x0 - cx) * u0, cy + (y0 - cy) * u0, cz + (z0 - cz) * u0, riseR, riseG, riseB, a * (1F - u0));
                out.vertex(cx + (x0 - cx) * u1, cy + (y0 - cy) * u1, cz + (z0 - cz) * u1, riseR, riseG, riseB, a * (1F - u1));
                out.vertex(cx + (x1 - cx) * u1, cy + (y1 - cy) * u1, cz + (z1 - cz) * u1, riseR, riseG, riseB, a * (1F - u1));
                out.vertex(cx + (x1 - cx) * u0, cy + (y1 - cy) * u0, cz + (z1 - cz) * u0, riseR, riseG, riseB, a * (1F - u0));
            }
        }
    }

    /**
     * 16 wedges of 4 strips: at most 64 quads.
     */
    private static final int FAN = 16;

    private static final int FAN_STEPS = 4;

    /**
     * Turns the stored field with the sun. Stored X becomes world Z, and the stored Y-Z pair
     * rotates into the world X-Y plane, the plane the sun moves in. Stars outside the view cone
     * widened by 1 degree are skipped. Each remaining star fades with its approximate elevation,
     * from 2 degrees below to 2 degrees above the horizon, and is drawn as four fading triangles.
     */
    private static void stars(SpiritSkyMesh.Sink out) {
        float sin = Mth.sin(sunAngle);
        float cos = Mth.cos(sunAngle);
        float lim = cosLimit(FD);
        int quads = 0;

        // quads counts only drawn stars, so the cap limits visible stars, not tried ones.
        for (int i = 0; i < stars && quads + 4 <= STAR_CAP; i++) {
            float x = turnX(STAR_Y[i], STAR_Z[i], sin, cos);
            float y = turnY(STAR_Y[i], STAR_Z[i], sin, cos);
            float z = STAR_X[i];
        // Star centres sit roughly R out, so dividing by R gives the cosine to the view direction.
        if ((x * viewX + y * viewY + z * viewZ) / R <= lim) {
                continue;
            }
            // 57.29578 converts radians to degrees. y / R approximates the sine of the elevation,
            // and so the elevation itself near the horizon.
            float up = smooth((y / R * 57.29578F + 2F) / 4F);
        float a = starA * up;
            if (a <= 0.0005F) {
                continue;
            }
            float ax = turnX(STAR_AY[i], STAR_AZ[i], sin, cos);
            float ay = turnY(STAR_AY[i], STAR_AZ[i], sin, cos);
            float az = STAR_AX[i];
            float bx = turnX(STAR_BY[i], STAR_BZ[i], sin, cos);
            float by = turnY(STAR_BY[i], STAR_BZ[i], sin, cos);
            float bz = STAR_BX[i];
            V[0] = x + ax;
            V[1] = y + ay;
            V[2] = z + az;
            V[3] = x + bx;
            V[4] = y + by;
            V[5] = z + bz;
            V[6] = x - ax;
            V[7] = y - ay;
            V[8] = z - az;
            V[9] = x - bx;
            V[10] = y - by;
            V[11] = z - bz;
            // Four quads fading from the centre to the star's corners.
            for (int k = 0; k < 4; k++) {
                int p = k * 3;
                // (k + 1) & 3 wraps corner 3 back to corner 0. The fourth vertex repeats the
                // centre, so each quad is a triangle.
                int q = ((k + 1) & 3) * 3;
                out.vertex(x, y, z, 1F, 1F, 1F, a);
                out.vertex(V[p], V[p + 1], V[p + 2], 1F, 1F, 1F, 0F);
                out.vertex(V[q], V[q + 1], V[q + 2], 1F, 1F, 1F, 0F);
                out.vertex(x, y, z, 1F, 1F, 1F, a);
            }
            quads += 4;
        }
    }

    /** Rotates a star position by the sun angle. */
    private static float turnX(float y, float z, float sin, float cos) {
        return -(y * sin + z * cos);
    }

    private static float turnY(float y, float z, float sin, float cos) {
        return y * cos - z * sin;
    }

    /**
     * Draws a disc and a glow ring centred on the direction (dx, dy, 0) at distance R. The disc
     * plane is spanned by (0, 0, 1) and (dy, -dx, 0); both are perpendicular to the body
     * direction, so the disc faces the camera. The body is culled with a margin of (glow + 2) / R
     * radians, which is 0.18 radians, about 10 degrees, for the sun. Parts with alpha at or below
     * 0.002 are skipped.
     */
    private static void body(SpiritSkyMesh.Sink out, float dx, float dy, float core, float glow, float[] cc, float ca, float[] gc, float ga) {
        if (!seen(dx * R, dy * R, 0F, (glow + 2F) / R)) {
            return;
        }
        float ux = 0F;
        float uy = 0F;
        float uz = 1F;
        float vx = dy;
        float vy = -dx;
        float vz = 0F;
        for (int j = 0; j < DISC_SEG; j++) {
            float c0 = DISC_C[j];
            float s0 = DISC_S[j];
            float c1 = DISC_C[j + 1];
            float s1 = DISC_S[j + 1];
            float ex0 = ux * c0 + vx * s0;
            float ey0 = uy * c0 + vy * s0;
            float ez0 = uz * c0 + vz * s0;
            float ex1 = ux * c1 + vx * s1;
            float ey1 = uy * c1 + vy * s1;
            float ez1 = uz * c1 + vz * s1;

            if (ca > 0.002F) {
                // The core is 24 triangles from the centre, with the last vertex repeating the
                // centre to fill a quad.
                out.vertex(dx * R, dy * R, 0F, cc[0], cc[1], cc[2], ca);
                out.vertex(dx * R + core * ex0, dy * R + core * ey0, core * ez0, cc[0], cc[1], cc[2], ca);
                out.vertex(dx * R + core * ex1, dy * R + core * ey1, core * ez1, cc[0], cc[1], cc[2], ca);
                out.vertex(dx * R, dy * R, 0F, cc[0], cc[1], cc[2], ca);
            }
            if (ga > 0.002F) {
                float inner = core;
                float outer = glow;
                // The glow ring runs from the core radius at alpha ga out to the glow radius at
                // alpha 0.
                out.vertex(dx * R + inner * ex0, dy * R + inner * ey0, inner * ez0, gc[0], gc[1], gc[2], ga);
                out.vertex(dx * R + outer * ex0, dy * R + outer * ey0, outer * ez0, gc[0], gc[1], gc[2], 0F);
                out.vertex(dx * R + outer * ex1, dy * R + outer * ey1, outer * ez1, gc[0], gc[1], gc[2], 0F);
                out.vertex(dx * R + inner * ex1, dy * R + inner * ey1, inner * ez1, gc[0], gc[1], gc[2], ga);
            }
        }
    }

    // ---- the world ----------------------------------------------------------------------------

    static void buildLand(SpiritSkyMesh.Sink out, double camX, double camY, double camZ, double bx, double by, double bz, int lod) {
        if (lod >= 2) {
            return;
        }
        baseX = bx;
        baseZ = bz;
        offX = (float) (bx - camX);
        offY = (float) (by - camY);
        offZ = (float) (bz - camZ);
        // See clipBase: the door plane passes through the base, whatever the camera position.
        clipBase = -(offX * deepX + offZ * deepZ);

        // Far to near: clouds, ridges, then the land.
        if (view == OVERWORLD && lod == 0 && clouds()) {
            clouds(out, camX, camY, camZ);
        }

        // The End draws only the two outer rings, at 650 and 320 units.
        int rings = view == END ? 2 : 3;
        for (int ring = 0; ring < rings; ring++) {
            ridge(out, ring, lod == 0 ? 1 : 2);
        }
        if (view == NETHER) {
            lava(out);
        }
        land(out, lod);
    }

    /**
     * Reads the cloud texture once. It is resampled to 256 by 256 by nearest pixel, and a bit is
     * set wherever alpha is at least 128; 65536 bits fill 1024 longs. try-with-resources closes
     * the stream and the image. Any exception is logged and leaves cloudBits null.
     */
    private static boolean clouds() {
        if (!cloudTried) {
            cloudTried = true;
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(CLOUD_TEXTURE);
                 NativeImage image = NativeImage.read(in)) {
                long[] bits = new long[CLOUD_SIZE * CLOUD_SIZE >> 6];
                int w = image.getWidth();
                int h = image.getHeight();
                for (int v = 0; v < CLOUD_SIZE; v++) {
                    for (int u = 0; u < CLOUD_SIZE; u++) {
                        int pixel = image.getPixelRGBA(u * w / CLOUD_SIZE, v * h / CLOUD_SIZE);
                        if ((pixel >>> 24) >= 128) {
                            bits[(v * CLOUD_SIZE + u) >> 6] |= 1L << (u & 63);
                        }
                    }
                }
                cloudBits = bits;
            } catch (Exception e) {
                LOGGER.warn("Ghostly Rift: vanilla's cloud pattern could not be read, so the home sky has no clouds: {}", e.toString());
            }
        }
        return cloudBits != null;
    }

    /**
     * Masking with 255 tiles the pattern in both directions, including negative cells: n = -1
     * reads column 255. Each row takes four longs, and bit u & 63 sits in word (v × 256 + u) >> 6.
     */
    private static boolean cloudAt(int n, int m) {
        int u = n & (CLOUD_SIZE - 1);
        int v = m & (CLOUD_SIZE - 1);
        return (cloudBits[(v * CLOUD_SIZE + u) >> 6] & (1L << (u & 63))) != 0;
    }

    /** Cloud cover at a mesh corner: the mean of the four texels around it. */
    private static float corner(int n, int m) {
        int k = (cloudAt(n - 1, m - 1) ? 1 : 0) + (cloudAt(n, m - 1) ? 1 : 0)
                + (cloudAt(n - 1, m) ? 1 : 0) + (cloudAt(n, m) ? 1 : 0);
        return CLOUD_ALPHA * k / 4F;
    }

    /**
     * Lays the cloud deck as one textured grid of 12-unit cells at base + 64. It bounds the
     * visible part of the deck, then walks the covering cells. Cells are skipped when they are out
     * of reach, out of view or fully clear. Per-corner cover gives soft edges. Vertices go
     * straight to the sink, so the door plane does not clip clouds.
     */
    private static void clouds(SpiritSkyMesh.Sink out, double camX, double camY, double camZ) {
        // Deck height relative to the camera. Values of 1 or less also cover a camera just under
        // the deck.
        float y = offY + CLOUD_RISE;
        if (y <= 1F) {
            return; // the camera is above the cloud deck
        }

        // Bounds of the deck in view, found by casting rays around the edge of the view cone.
        float reach = 48F * 16F;
        float lo0 = Float.MAX_VALUE;
        float hi0 = -Float.MAX_VALUE;
        float lo1 = Float.MAX_VALUE;
        float hi1 = -Float.MAX_VALUE;
        // u is the horizontal direction perpendicular to the view, with +X used when looking
        // straight up or down. v = u × view completes a frame around the view axis.
        float hx = -viewZ;
        float hz = viewX;
        float hl = (float) Math.sqrt(hx * hx + hz * hz);
        if (hl < 0.0001F) {
            hx = 1F;
            hz = 0F;
            hl = 1F;
        }
        hx /= hl;
        hz /= hl;

                float ux = hx;
                float uy = 0F;
                float uz = hz;
                float vx = uy * viewZ - uz * viewY;
                float vy = uz * viewX - ux * viewZ;
                float vz = ux * viewY - uy * viewX;
                // The view cone is capped at 1.4 radians, about 80 degrees, so edge rays stay
                // short of horizontal.
                float cs = Mth.cos(Math.min(viewHalf, 1.4F));
                float sn = Mth.sin(Math.min(viewHalf, 1.4F));
        for (int k = 0; k <= 16; k++) {
                        float dx;
                        float dy;
                        float dz;
            // The sixteenth ray is the view axis itself; the other sixteen lie on the cone edge.
            if (k == 16) {
                dx = viewX;
                dy = viewY;
                        dz = viewZ;
            } else {
                        float c = Mth.cos(FTAU * k / 16F);
                        float s = Mth.sin(FTAU * k / 16F);
                dx = cs * viewX + sn * (c * ux + s * vx);
                dy = cs * viewY + sn * (c * uy + s * vy);
                        dz = cs * viewZ + sn * (c * uz + s * vz);
            }
            float flat = (float) Math.sqrt(dx * dx + dz * dz);
                        float px;
                        float pz;
            // A ray that climbs steeply enough to meet the deck within 768 units hits at that
            // point. With y = 40, dy = 0.5 and flat = 0.866, it lands 69 units out horizontally.
            // Other rays are clamped to 768 along their horizontal direction, and purely vertical
            // ones are skipped.
            if (dy > 0.02F && y / dy * flat < reach) {
                px = dx * y / dy;
                    pz = dz * y / dy;
            } else if (flat >= 0.0001F) {
                px = dx / flat * reach;
                        pz = dz / flat * reach;
            } else {
                continue;
            }
                    lo0 = Math.min(lo0, px);
            hi0 = Math.max(hi0, px);
                    lo1 = Math.min(lo1, pz);
            hi1 = Math.max(hi1, pz);
        }
        // Happens only when every ray was skipped.
        if (lo0 > hi0) {
            return;
        }

        double drift = time * CLOUD_DRIFT;
        // The box of camera-relative hits becomes texel ranges, widened by one cell on each side.
        // The drift is added here and subtracted when placing each cell, so texel n sits at world
        // x = 12n - drift.
        int n0 = Mth.floor((camX + lo0 + drift) / CLOUD_CELL) - 1;
        int n1 = Mth.floor((camX + hi0 + drift) / CLOUD_CELL) + 1;
        int m0 = Mth.floor((camZ + lo1 + CLOUD_Z) / CLOUD_CELL) - 1;
        int m1 = Mth.floor((camZ + hi1 + CLOUD_Z) / CLOUD_CELL) + 1;
        int quads = 0;
        for (int n = n0; n <= n1 && quads < CLOUD_CAP; n++) {
            for (int m = m0; m <= m1 && quads < CLOUD_CAP; m++) {
                double x0 = n * CLOUD_CELL - drift;
                double z0 = m * CLOUD_CELL - CLOUD_Z;
                float rx0 = (float) (x0 - camX);
                float rz0 = (float) (z0 - camZ);
                float rx1 = rx0 + CLOUD_CELL;
                float rz1 = rz0 + CLOUD_CELL;
                float mx = rx0 + CLOUD_CELL / 2F;
                float mz = rz0 + CLOUD_CELL / 2F;
                // The circular reach is measured from the camera to the cell centre.
                if (mx * mx + mz * mz > reach * reach) {
                    continue;
                }
                float dist = (float) Math.sqrt(mx * mx + y * y + mz * mz);
                // 8.5 units is about half a cell diagonal (16.97 / 2), turned into an angle by the
                // distance.
                if (!seen(mx, y, mz, 17F / 2F / dist)) {
                    continue;
                }
                float c00 = corner(n, m);
                float c10 = corner(n + 1, m);
                float c11 = corner(n + 1, m + 1);
                float c01 = corner(n, m + 1);
                if (c00 + c10 + c11 + c01 <= 0F) {
                    continue; // all four corners are clear
                }
                // Base-relative corner positions, which cloudCorner uses to fade by distance from
                // the base rather than from the camera.
                float bx0 = (float) (x0 - baseX);
                float bz0 = (float) (z0 - baseZ);
                    cloudCorner(out, rx0, y, rz0, bx0, bz0, c00);
                cloudCorner(out, rx1, y, rz0, bx0 + CLOUD_CELL, bz0, c10);
                cloudCorner(out, rx1, y, rz1, bx0 + CLOUD_CELL, bz0 + CLOUD_CELL, c11);
                cloudCorner(out, rx0, y, rz1, bx0, bz0 + CLOUD_CELL, c01);
                    quads++;
            }
        }
    }

    /** Colour is set per corner, fading into the horizon with distance from the base. */
    private static void cloudCorner(SpiritSkyMesh.Sink out, float x, float y, float z, float fromBaseX, float fromBaseZ, float cover) {
        // A corner 520 units from the base gives (520 - 320) / 400 = 0.5 as the fade argument.
        // Colour moves toward the horizon, and cover is scaled by 1 - far.
        float far = smooth((float) (Math.sqrt(fromBaseX * fromBaseX + fromBaseZ * fromBaseZ) - CLOUD_FADE_FROM) / (CLOUD_FADE_TO - CLOUD_FADE_FROM));
        float r = cloudR + (hzR - cloudR) * far;
        float g = cloudG + (hzG - cloudG) * far;
        float b = cloudB + (hzB - cloudB) * far;
        out.vertex(x, y, z, r, g, b, cover * (1F - far));
    }

    /**
     * Draws one ridge ring around the base as a wall of segments. A wall quad runs from the foot
     * to LIP below the top, with foot vertices coloured like the sky at the foot's elevation so
     * the base melts into the dome. A lip strip finishes each segment in a brightened colour.
     * Heights are flat across a segment, taken at its first sample. Vertices go straight to the
     * sink.
     */
    private static void ridge(SpiritSkyMesh.Sink out, int ring, int stride) {
        float radius = RIDGE_R[ring];
        float foot = RIDGE_FOOT;
        float br;
        float bg;
        float bb;
        float lambda;
        if (view == OVERWORLD) {
            br = RIDGE_C[ring][0] * lightR;
            bg = RIDGE_C[ring][1] * lightG;
            bb = RIDGE_C[ring][2] * lightB;
            lambda = AERIAL;
        } else if (view == NETHER) {
            br = 0.45F * NETHERRACK[0];
            bg = 0.45F * NETHERRACK[1];
            bb = 0.45F * NETHERRACK[2];
            lambda = NETHER_AERIAL;
            foot = LAVA_B;
        } else {
            br = 0.30F * END_LAND[0];
            bg = 0.30F * END_LAND[1];
            bb = 0.30F * END_LAND[2];
            lambda = END_AERIAL;
        }
        // Haze comes from the ring radius alone. For Overworld ring 0, 650 / 260 = 2.5 gives k = 1
        // - e^-2.5, about 0.92.
        float k = 1F - (float) Math.exp(-radius / lambda);
        float tr = br + (hzR - br) * k;
        float tg = bg + (hzG - bg) * k;
        float tb = bb + (hzB - bb) * k;
        // The lip is brightened by 12% before hazing, and uses the same haze factor as the wall.
        float lr = br * LIP_LIFT;
        float lg = bg * LIP_LIFT;
        float lb = bb * LIP_LIFT;
        lr += (hzR - lr) * k;
        lg += (hzG - lg) * k;
        lb += (hzB - lb) * k;

        // In the Nether each ring is moved so that its base line sits 6 above the lava. For ring 0
        // the shift is -14 + 4 + 6 = -4.
        float lift = view == NETHER ? LAVA_B - RIDGE_BASE[ring] + 6F : 0F;
        // Elevation of the foot seen from the camera, ignoring the base's horizontal offset.
        // dome() leaves the colour in cr/cg/cb.
        dome((float) Math.toDegrees(Math.atan2(foot + offY, radius)));
        float fr = cr;
        float fg = cg;
        float fb = cb;

        // The cull margin is half a segment's angle plus 3 degrees (0.0524 radians).
        float margin = 0.5F * stride * FD + 0.05235988F;
        for (int s = 0; s < SAMPLES; s += stride) {
            // Clamped to SAMPLES, which the tables hold as a repeat of angle 0.
            int e = Math.min(SAMPLES, s + stride);
            float top = RIDGE_H[ring][s] + lift;
            float x0 = offX + radius * SAMPLE_SIN[s];
            float z0 = offZ - radius * SAMPLE_COS[s];
            float x1 = offX + radius * SAMPLE_SIN[e];
            float z1 = offZ - radius * SAMPLE_COS[e];
            float mx = (x0 + x1) * 0.5F;
            float mz = (z0 + z1) * 0.5F;
            float my = offY + top * 0.5F;
            if (!seen(mx, my, mz, margin)) {
                continue;
            }
            float yFoot = offY + foot;
            float yLip = offY + top - LIP;
            float yTop = offY + top;
            out.vertex(x0, yFoot, z0, fr, fg, fb, 1F);
            out.vertex(x1, yFoot, z1, fr, fg, fb, 1F);
            out.vertex(x1, yLip, z1, tr, tg, tb, 1F);
            out.vertex(x0, yLip, z0, tr, tg, tb, 1F);
            out.vertex(x0, yLip, z0, lr, lg, lb, 1F);
            out.vertex(x1, yLip, z1, lr, lg, lb, 1F);
            out.vertex(x1, yTop, z1, lr, lg, lb, 1F);
            out.vertex(x0, yTop, z0, lr, lg, lb, 1F);
        }
    }

    private static void lava(SpiritSkyMesh.Sink out) {
        // Flat annulus at lava level around the base. It is made of 17 geometric rings of 48
        // sectors, whose colour is noise scrolled by time. Quads go through emit(), so the door
        // plane clips them. The modulo keeps `flow` small enough for float precision.
        float y = offY + LAVA_B;
        float flow = (float) (time * 0.02D % 4096D);
        for (int i = 0; i < LAVA_RINGS; i++) {
            float r0 = LAVA_R0 * (float) Math.pow(LAVA_GROW, i);
            float r1 = r0 * LAVA_GROW;
            // Haze is computed per ring edge, so it changes only between rings.
            float k0 = 1F - (float) Math.exp(-r0 / AERIAL);
            float k1 = 1F - (float) Math.exp(-r1 / AERIAL);
            for (int j = 0; j < LAVA_SECTORS; j++) {
                float a0 = FTAU * j / LAVA_SECTORS;
                float a1 = FTAU * (j + 1) / LAVA_SECTORS;
                float s0 = Mth.sin(a0);
                float c0 = Mth.cos(a0);
                float s1 = Mth.sin(a1);
                float c1 = Mth.cos(a1);
                float mx = offX + 0.5F * (r0 + r1) * Mth.sin(0.5F * (a0 + a1));
                float mz = offZ - 0.5F * (r0 + r1) * Mth.cos(0.5F * (a0 + a1));
                float dist = (float) Math.sqrt(mx * mx + y * y + mz * mz);
                // Margin is the sector's radial depth plus its outer arc length, divided by the
                // distance to its centre.
                if (!seen(mx, y, mz, (r1 - r0 + r1 * FTAU / LAVA_SECTORS) / dist)) {
                    continue;
                }
                lavaCorner(0, offX + r0 * s0, y, offZ - r0 * c0, r0 * s0, r0 * c0, k0, flow);
                lavaCorner(1, offX + r0 * s1, y, offZ - r0 * c1, r0 * s1, r0 * c1, k0, flow);
                lavaCorner(2, offX + r1 * s1, y, offZ - r1 * c1, r1 * s1, r1 * c1, k1, flow);
                lavaCorner(3, offX + r1 * s0, y, offZ - r1 * c0, r1 * s0, r1 * c0, k1, flow);
                emit(out, 4);
            }
        }
    }

    /**
     * Fills scratch slot k with a lava vertex. Colour blends dark to hot by two noise octaves over
     * base-relative position: a broad one at scale 26 drifting in x, and a fine one at scale 9
     * drifting in z. The result is then hazed toward the horizon.
     */
    private static void lavaCorner(int k, float x, float y, float z, float wx, float wz, float haze, float flow) {
        float n = 0.7F * noise(wx / 26F + flow, wz / 26F, 0x1A7AL)
                + 0.3F * noise(wx / 9F, wz / 9F - flow, 0x1A7BL);
        float r = LAVA_DARK[0] + (LAVA_HOT[0] - LAVA_DARK[0]) * n;
        float g = LAVA_DARK[1] + (LAVA_HOT[1] - LAVA_DARK[1]) * n;
        float b = LAVA_DARK[2] + (LAVA_HOT[2] - LAVA_DARK[2]) * n;
        vert(k, x, y, z, r + (hzR - r) * haze, g + (hzG - g) * haze, b + (hzB - b) * haze, 1F);
    }

    /**
     * Draws the terraced land band by band from coarse to fine. Within a band, cells are walked
     * from the far side to the near side along the axis closest to the view direction. After each
     * band come that band's trees (Overworld, lod 0) or pillars (End).
     */
    private static void land(SpiritSkyMesh.Sink out, int lod) {
        float edge = view == NETHER ? NETHER_LEDGE : view == END ? END_ISLAND : Float.MAX_VALUE;
        float[] top = view == NETHER ? NETHERRACK : view == END ? END_STONE : GRASS;
        float[] side = view == OVERWORLD ? DIRT : top;
        float lambda = view == NETHER ? NETHER_AERIAL : view == END ? END_AERIAL : AERIAL;

        // Cells are walked far to near along the axis closest to the view direction.
        boolean alongX = Math.abs(viewX) >= Math.abs(viewZ);
        // Looking toward +X, the far cells have high i, so the walk starts at i = 15.
        int sign = (alongX ? viewX : viewZ) >= 0F ? 1 : -1;

        for (int band = 0; band < 4; band++) {
            int c = BAND_CELL[band];
            // In bands 0 to 2, the central 16 by 16 cells are covered by the next finer band, so
            // they are skipped. Band 3 draws all of its cells.
            int inner = band < 3 ? 8 : 0;
            for (int a = 0; a < 2 * BAND_HALF; a++) {
                int outer = sign > 0 ? BAND_HALF - 1 - a : -BAND_HALF + a;
                for (int b = -BAND_HALF; b < BAND_HALF; b++) {
                    int i = alongX ? outer : b;
                    int k = alongX ? b : outer;
                    if (Math.max(Math.abs(i + 0.5F), Math.abs(k + 0.5F)) < inner) {
                        continue;
                    }
                    cell(out, band, c, i, k, edge, top, side, lambda);
                }
            }
            if (view == OVERWORLD && lod == 0) {
                treesOf(out, band);
            }
            if (view == END) {
                pillarsOf(out, band);
            }
        }
    }

    /**
     * Draws one cell: its top face, plus the sides that step down toward the camera. Corners are
     * base-relative. For band 1 (c = 4), i = -3 and k = 2, the cell spans x from -12 to -8 and z
     * from 8 to 12, at index 13 × 32 + 18 = 434.
     */
    private static void cell(SpiritSkyMesh.Sink out, int band, int c, int i, int k, float edge, float[] top, float[] side, float lambda) {
        float x0 = i * c;
        float z0 = k * c;
        float x1 = x0 + c;
        float z1 = z0 + c;
        float mx = x0 + 0.5F * c;
        float mz = z0 + 0.5F * c;
        float d = (float) Math.sqrt(mx * mx + mz * mz);
        if (d > edge) {
            return;
        }
        // Cells whose centre lies more than 0.75 of a cell behind the door plane are dropped
        // whole. Cells near the plane are trimmed by emit().
        if (clipBase + (offX + mx) * deepX + (offZ + mz) * deepZ < -0.75F * c) {
            return;
        }

        int o = (i + BAND_HALF) * 32 + (k + BAND_HALF);
        float h = LAND_H[band][o];
        float rx = offX + mx;
        float ry = offY + h;
        float rz = offZ + mz;
        float dist = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        // dist below 0.001 would make the margin divide by nearly zero, so such cells are skipped.
        if (dist < 0.001F || !seen(rx, ry, rz, (0.75F * c + LIP) / dist)) {
            return;
        }
        float haze = 1F - (float) Math.exp(-dist / lambda);
        float tint = LAND_TINT[band][o];

        float y = offY + h;
        // The top is drawn only when it lies below the camera's eye.
        if (y < 0F) {
            shade(top, SHADE_TOP * tint, haze);
            face(out, offX + x0, y, offZ + z0, offX + x1, y, offZ + z0, offX + x1, y, offZ + z1, offX + x0, y, offZ + z1);
        }
        // A side is drawn only when the camera is on its outward side. For the +X side, the face's
        // camera-relative x must be negative.
        stepFace(out, band, c, i + 1, k, h, edge, offX + x1, offZ + z0, offX + x1, offZ + z1, offX + x1 < 0F, SHADE_X, side, haze);
        stepFace(out, band, c, i - 1, k, h, edge, offX + x0, offZ + z1, offX + x0, offZ + z0, offX + x0 > 0F, SHADE_X, side, haze);
        stepFace(out, band, c, i, k + 1, h, edge, offX + x1, offZ + z1, offX + x0, offZ + z1, offZ + z1 < 0F, SHADE_Z, side, haze);
        stepFace(out, band, c, i, k - 1, h, edge, offX + x0, offZ + z0, offX + x1, offZ + z0, offZ + z0 > 0F, SHADE_Z, side, haze);
    }

    /** Draws the side of a cell where it steps down to its neighbour or to the land's edge. */
    private static void stepFace(SpiritSkyMesh.Sink out, int band, int c, int ni, int nk, float h, float edge, float ax, float az, float bx, float bz, boolean facing, float shadeK, float[] side, float haze) {
        if (!facing) {
            return;
        }
        float nx = (ni + 0.5F) * c;
        float nz = (nk + 0.5F) * c;
        float low;
        if (nx * nx + nz * nz > edge * edge) {
            low = h - LEDGE_DROP;
        } else if (ni >= -BAND_HALF && ni < BAND_HALF && nk >= -BAND_HALF && nk < BAND_HALF) {
            low = LAND_H[band][(ni + BAND_HALF) * 32 + (nk + BAND_HALF)];
        } else {
            low = h - 2F;
        }
        if (low >= h) {
            return;
        }
        // Overworld sides get a grass strip up to one unit deep under the top, then dirt. With h =
        // 0 and low = -3, grass covers -1 to 0 and dirt -3 to -1; with low = -1 only the grass
        // strip is drawn.
        if (side == DIRT) {
            float fringe = Math.max(low, h - 1F);
            shade(GRASS_SIDE, shadeK, haze);
            face(out, ax, offY + fringe, az, bx, offY + fringe, bz, bx, offY + h, bz, ax, offY + h, az);
            if (fringe <= low) {
                return;
            }
            shade(DIRT, shadeK, haze);
            face(out, ax, offY + low, az, bx, offY + low, bz, bx, offY + fringe, bz, ax, offY + fringe, az);
            return;
        }
        shade(side, shadeK, haze);
        face(out, ax, offY + low, az, bx, offY + low, bz, bx, offY + h, bz, ax, offY + h, az);
    }

    /**
     * Draws the trees of one band after its cells, far to near in sorted order. Each tree is a
     * one-wide trunk from the ground given by landAt, under four leaf layers. A trunk of 4 at
     * ground 0 runs from 0 to 4, with leaf layers starting at 2, 3, 4 and 5. Only the bottom layer
     * shows its underside.
     */
    private static void treesOf(SpiritSkyMesh.Sink out, int band) {
        for (int t = 0; t < trees; t++) {
            if (TREE_BAND[t] != band) {
                continue;
            }
            float x = TREE_X[t];
            float z = TREE_Z[t];
            float ground = landAt(x, z);
            int trunk = TREE_TRUNK[t];
            float rx = offX + x;
            float ry = offY + ground + trunk * 0.5F;
            float rz = offZ + z;
            float dist = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
            // The margin covers the trunk plus the leaf spread, as an angle at this distance.
            if (dist < 0.001F || !seen(rx, ry, rz, (trunk + 3F) / dist)) {
                continue;
            }
            float haze = 1F - (float) Math.exp(-dist / AERIAL);
            boolean birch = TREE_BIRCH[t];

            float hw = 0.5F;
            box(out, x - hw, ground, z - hw, x + hw, ground + trunk, z + hw, birch ? BIRCH_LOG : OAK_LOG, haze, false);
            float[] leaves = birch ? BIRCH_LEAVES : OAK_LEAVES;
            for (int layer = 0; layer < LEAF_W.length; layer++) {
                float half = LEAF_W[layer] * 0.5F;
                float y = ground + trunk + LEAF_Y[layer];
                box(out, x - half, y, z - half, x + half, y + 1F, z + half, leaves, haze, layer == 0);
            }
        }
    }

    /**
     * Draws the End pillars that sit in this band. Pillars outside every band are drawn with band
     * 0. Each pillar is an obsidian box from LEDGE_DROP below the base up to its height, with a
     * crystal disc 1.6 above its top.
     */
    private static void pillarsOf(SpiritSkyMesh.Sink out, int band) {
        for (int p = 0; p < PILLARS; p++) {
            float x = PILLAR_X[p];
            float z = PILLAR_Z[p];
            int at = bandOf(x, z);
            if (at != band && !(band == 0 && at < 0)) {
                continue;
            }
            float hw = PILLAR_W[p];
            float top = PILLAR_H[p];
            float rx = offX + x;
            float ry = offY + top * 0.5F;
            float rz = offZ + z;
            float dist = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (!seen(rx, ry, rz, (top * 0.5F + hw + 2F) / dist)) {
                continue;
            }
            float haze = 1F - (float) Math.exp(-dist / END_AERIAL);
            box(out, x - hw, -LEDGE_DROP, z - hw, x + hw, top, z + hw, OBSIDIAN, haze, true);
            crystal(out, offX + x, offY + top + 1.6F, offZ + z, 2.2F, 0.75F);
        }
    }

    /** A glowing disc above a pillar, facing the camera horizontally. */
    private static void crystal(SpiritSkyMesh.Sink out, float x, float y, float z, float radius, float a) {
        // The disc faces the camera horizontally; with the camera straight above or below, that
        // direction is undefined and the crystal is skipped.
        float len = (float) Math.sqrt(x * x + z * z);
        if (len < 0.0001F) {
            return;
        }
        float ux = -z / len;
        float uz = x / len;
        // 12 wedges, each spanning two DISC_SEG steps, fading from alpha a at the centre to 0 at
        // the rim.
        for (int j = 0; j < 12; j++) {
            int j0 = j * DISC_SEG / 12;
            int j1 = (j + 1) * DISC_SEG / 12;
            vert(0, x, y, z, CRYSTAL[0], CRYSTAL[1], CRYSTAL[2], a);
            vert(1, x + radius * DISC_C[j0] * ux, y + radius * DISC_S[j0], z + radius * DISC_C[j0] * uz, CRYSTAL[0], CRYSTAL[1], CRYSTAL[2], 0F);
            vert(2, x + radius * DISC_C[j1] * ux, y + radius * DISC_S[j1], z + radius * DISC_C[j1] * uz, CRYSTAL[0], CRYSTAL[1], CRYSTAL[2], 0F);
            vert(3, x, y, z, CRYSTAL[0], CRYSTAL[1], CRYSTAL[2], a);
            emit(out, 4);
        }
    }

    /**
     * Draws a base-relative box with only the faces turned toward the camera: at most one X side,
     * one Z side, and either the top or an underside. The underside is drawn only when asked for
     * and when the box bottom is above the eye, at half brightness.
     */
    private static void box(SpiritSkyMesh.Sink out, float x0, float y0, float z0, float x1, float y1, float z1, float[] c, float haze, boolean underside) {
        float ax = offX + x0;
        float bx = offX + x1;
        float ay = offY + y0;
        float by = offY + y1;
        float az = offZ + z0;
        float bz = offZ + z1;
        if (bx < 0F) {
            shade(c, SHADE_X, haze);
            face(out, bx, ay, az, bx, ay, bz, bx, by, bz, bx, by, az);
        } else if (ax > 0F) {
            shade(c, SHADE_X, haze);
            face(out, ax, ay, bz, ax, ay, az, ax, by, az, ax, by, bz);
        }
        if (bz < 0F) {
            shade(c, SHADE_Z, haze);
            face(out, bx, ay, bz, ax, ay, bz, ax, by, bz, bx, by, bz);
        } else if (az > 0F) {
            shade(c, SHADE_Z, haze);
            face(out, ax, ay, az, bx, ay, az, bx, by, az, ax, by, az);
        }
        if (by < 0F) {
            shade(c, SHADE_TOP, haze);
            face(out, ax, by, az, bx, by, az, bx, by, bz, ax, by, bz);
        } else if (underside && ay > 0F) {
            shade(c, 0.5F, haze);
            face(out, ax, ay, bz, bx, ay, bz, bx, ay, az, ax, ay, az);
        }
    }

    /**
     * Multiplies the colour by the light and the face factor, then hazes it toward the horizon. It
     * leaves the result in cr/cg/cb for the next face() call.
     */
    private static void shade(float[] c, float k, float haze) {
        float r = c[0] * lightR * k;
        float g = c[1] * lightG * k;
        float b = c[2] * lightB * k;
        cr = r + (hzR - r) * haze;
        cg = g + (hzG - g) * haze;
        cb = b + (hzB - b) * haze;
    }

    /**
     * Emits one quad in the current cr/cg/cb colour through emit(), so shade() must run first.
     */
    private static void face(SpiritSkyMesh.Sink out, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        vert(0, x0, y0, z0, cr, cg, cb, 1F);
        vert(1, x1, y1, z1, cr, cg, cb, 1F);
        vert(2, x2, y2, z2, cr, cg, cb, 1F);
        vert(3, x3, y3, z3, cr, cg, cb, 1F);
        emit(out, 4);
    }

    // ---- the clip --------------------------------------------------------------------------------

    private static final float[] V = new float[12];

    /**
     * Scratch input polygon for emit(), filled by vert(); colours are stored four floats per
     * vertex.
     */
    private static final float[] CX = new float[8];

    private static final float[] CY = new float[8];

    private static final float[] CZ = new float[8];

    private static final float[] CC = new float[8 * 4];

    private static void vert(int k, float x, float y, float z, float r, float g, float b, float a) {
        CX[k] = x;
        CY[k] = y;
        CZ[k] = z;
        int o = k * 4;
        CC[o] = r;
        CC[o + 1] = g;
        CC[o + 2] = b;
        CC[o + 3] = a;
    }

    /** Clips the polygon against the plane in front of the door and emits what is left as quads. */
    private static void emit(SpiritSkyMesh.Sink out, int n) {
        // Clips one edge at a time against the door plane, keeping a vertex when it lies on the
        // kept side. Where an edge crosses the plane, it adds the crossing point at t = di / (di -
        // dj). A quad crossing the plane can grow to five vertices.
        int m = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1 == n) ? 0 : (i + 1);
            float di = clipBase + CX[i] * deepX + CZ[i] * deepZ - CLIP_DEPTH;
            float dj = clipBase + CX[j] * deepX + CZ[j] * deepZ - CLIP_DEPTH;
            if (di >= 0F) {
                m = keep(m, i, i, 0F);
            }
            if ((di >= 0F) != (dj >= 0F)) {
                m = keep(m, i, j, di / (di - dj));
            }
        }
        // Fewer than three vertices means the polygon lay wholly behind the plane.
        if (m < 3) {
            return;
        }
        // Fan of quads around the first vertex; an odd leftover becomes a degenerate quad.
        for (int i = 1; i + 1 < m; i += 2) {
            send(out, 0);
            send(out, i);
            send(out, i + 1);
            send(out, i + 2 < m ? i + 2 : i + 1);
        }
    }

    /**
     * Appends the point a fraction t from vertex i toward j, blending both position and colour; t
     * = 0 copies i.
     */
    private static int keep(int m, int i, int j, float t) {
        PX[m] = CX[i] + (CX[j] - CX[i]) * t;
        PY[m] = CY[i] + (CY[j] - CY[i]) * t;
        PZ[m] = CZ[i] + (CZ[j] - CZ[i]) * t;
        for (int c = 0; c < 4; c++) {
            PC[m * 4 + c] = CC[i * 4 + c] + (CC[j * 4 + c] - CC[i * 4 + c]) * t;
        }
        return m + 1;
    }

    /**
     * Scratch output polygon of emit(), read back by send().
     */
    private static final float[] PX = new float[12];

    private static final float[] PY = new float[12];

    private static final float[] PZ = new float[12];

    private static final float[] PC = new float[12 * 4];

    private static void send(SpiritSkyMesh.Sink out, int i) {
        int o = i * 4;
        out.vertex(PX[i], PY[i], PZ[i], PC[o], PC[o + 1], PC[o + 2], PC[o + 3]);
    }

    // ---- culling ------------------------------------------------------------------------------------

    /** Cosine of the view half angle widened by margin; -2 when the whole sphere is in view. */
    private static float cosLimit(float margin) {
        // With viewHalf 0.6 and margin 0.2 this returns cos(0.8), about 0.70. At pi or more it
        // returns -2, below any cosine, so every direction passes.
        float a = viewHalf + margin;
        return a >= FPI ? -2F : Mth.cos(a);
    }

    /** Whether a point could be in view, with the view cone widened by margin radians. */
    private static boolean seen(float x, float y, float z, float margin) {
        // Points at the camera itself count as seen.
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len < 1e-6F) {
            return true;
        }
        return (x * viewX + y * viewY + z * viewZ) / len > cosLimit(margin);
    }

    /** Whether any corner or the centre of a triangle could be in view. */
    private static boolean seenAny(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz) {
        // Corners are tested with a 0.2 radian margin. The centroid gets 0.4, to catch large
        // triangles whose corners fall outside the cone on opposite sides.
        if (seen(ax, ay, az, 0.2F) || seen(bx, by, bz, 0.2F) || seen(cx, cy, cz, 0.2F)) {
            return true;
        }
        return seen((ax + bx + cx) / 3F, (ay + by + cy) / 3F, (az + bz + cz) / 3F, 0.4F);
    }

    // ---- maths ----------------------------------------------------------------------------------------

    private static void mix(float r0, float g0, float b0, float r1, float g1, float b1, float k) {
        cr = r0 + (r1 - r0) * k;
        cg = g0 + (g1 - g0) * k;
        cb = b0 + (b1 - b0) * k;
    }

    private static float sq(float v) {
        return v * v;
    }

    private static float smooth(float v) {
        return SpiritStrip.smooth(v);
    }

    private static float clamp01(float v) {
        return SpiritStrip.clamp01(v);
    }

    /** Unpacks 0xRRGGBB into three floats. */
    private static float[] rgb(int c) {
        return new float[]{((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F};
    }

    /**
     * One-dimensional value noise over u from 0 to 1, with `lobes` lattice points. floorMod wraps
     * the lattice index, so the value at u = 1 meets the value at u = 0. With 9 lobes, u = 0.5
     * lands halfway between points 4 and 5, and the last sample blends point 8 with point 0.
     */
    private static double periodic(double u, int lobes, long seed) {
        double x = u * lobes;
        int i = (int) Math.floor(x);
        double f = x - i;
        double a = SpiritStrip.hash01(seed, Math.floorMod(i, lobes));
        double b = SpiritStrip.hash01(seed, Math.floorMod(i + 1, lobes));
        // Smoothstep weight f²(3 − 2f); f = 0.25 gives 0.15625.
        double s = f * f * (3D - 2D * f);
        return a + (b - a) * s;
    }

    /** Smooth value noise. */
    private static float noise(float x, float z, long seed) {
        // Blends the four lattice values around the point with smoothstep weights, first along x
        // and then along z.
        int i = Mth.floor(x);
        int k = Mth.floor(z);
        float fx = x - i;
        float fz = z - k;
        fx = fx * fx * (3F - 2F * fx);
        fz = fz * fz * (3F - 2F * fz);
        float a = lattice(i, k, seed);
        float b = lattice(i + 1, k, seed);
        float c = lattice(i, k + 1, seed);
        float d = lattice(i + 1, k + 1, seed);
        float top = a + (b - a) * fx;
        float bottom = c + (d - c) * fx;
        return top + (bottom - top) * fz;
    }

    /**
     * Folds i and k into one long key for SpiritStrip.hash01 under the given seed.
     */
    private static float lattice(int i, int k, long seed) {
        return (float) SpiritStrip.hash01(seed, i * 0x1F1F1F1FL + k * 0x5BD1E995L);
    }
}
