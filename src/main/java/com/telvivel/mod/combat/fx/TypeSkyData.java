/*
 * Defines eighteen sky themes as static data, plus the shared numeric tables and integer codes
 * that go with them. Each private factory method builds one Type. It sets the Type's colours and
 * scalar values, then attaches a Field array and two Layer arrays, `layers` and `heart`, whose
 * entries are subclasses of Layer. TYPES runs those factories once during class initialisation, in
 * the same order as ORDER, so the number index() returns for a key is also that key's slot in
 * TYPES and CONDUIT_AZ. Colours and packed tuples come from rgb() and the small array helpers, so
 * every field receives an array allocated for it alone. All fields are package-private and
 * mutable, and nothing here draws anything.
 */
package com.telvivel.mod.combat.fx;

/**
 * Holds only static members. The final modifier and the private constructor below stop it from
 * being extended or instantiated, and package-private access limits the tables to
 * com.telvivel.mod.combat.fx.
 */
final class TypeSkyData {

    private TypeSkyData() {
    }

    /**
     * Finds type's position in ORDER by a linear scan with case-sensitive String.equals, and
     * returns -1 for null or for any key not in ORDER. For example, "ice" gives 5 and "Ice" gives
     * -1. TYPES and CONDUIT_AZ share ORDER's layout, so the result can index either one once -1
     * has been ruled out; using -1 directly throws ArrayIndexOutOfBoundsException.
     */
    static int index(String type) {
        // A null key returns -1 at once instead of scanning. ORDER holds no null entries, so
        // ORDER[i].equals never throws inside the loop.
        if (type == null) {
            return -1;
        }
        // ORDER holds eighteen distinct keys, so the first match is the only match and the scan
        // makes at most eighteen comparisons.
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One cloud or fill field of a Type. In every factory, `el` gets four ascending numbers and
     * `scale` gets three. `col` and `lit` are rgb() triples.
     */
    static final class Field {
        /**
         * Factories set kind to the plain literals "cirrus", "billow", "fill", "caustics",
         * "canopy", "strata", "fumes", "cloudsea" or "haze". No named constants exist for these,
         * so the compiler does not catch a misspelt kind.
         */
        String kind;
        boolean add;
        boolean heart;
        double[] col;
        double[] lit;
        double litK;
        /**
         * Each Field gets its own {0, 30} array from this initializer. Only the normal and poison
         * fields replace it.
         */
        double[] litEl = {0, 30};
        double[] under;
        double rimK;
        boolean rimToHeart;
        /**
         * rimP starts at 3. Grass sets 9 and fighting sets 4; these are also the only two fields
         * that set rimK and rimToHeart.
         */
        double rimP = 3;
        double[] scale;
        double drift;
        double swirl;
        double rise;
        double lo;
        double hi;
        double amp;
        double[] el;
        /**
         * flash, flashSigma and flashAmp are set together, and only on electric's field.
         * Everywhere else flash stays null and the other two stay 0.
         */
        double[] flash;
        double flashSigma;
        double flashAmp;
    }

    /**
     * Common base for every layer kind. The subclasses add fields but no methods, so code that
     * holds a Layer can only tell them apart with a type test such as instanceof.
     */
    abstract static class Layer {
        /**
         * pass holds the value of GLOW, VEIL or BOTH (0, 1, 2). Factories write the literal, and
         * only rock's sky belt uses 2.
         */
        int pass;
        /**
         * In every factory, energy is true on exactly one layer per Type, and it is the same layer
         * that Type.energy() returns.
         */
        boolean energy;
        /**
         * part stays 0 (SKY) on every entry of Type.layers. Heart entries use 1 (CORE) on Discs
         * and 2 (CROWN) on everything else.
         */
        int part;
        /**
         * bloom holds two numbers, or five where three n/255 channels follow. The five-entry form
         * appears on flying's two ribbon layers and fairy's first petal Rays, so indices 2 to 4
         * exist only there.
         */
        double[] bloom;
        /**
         * hot stays 0 unless a factory sets it. The values set in this file run from 0.10 to 0.35.
         */
        double hot;
    }

    /**
     * Particle layer of n motes. In every factory, life, el, vEl, vAz, size, width, len and spin
     * hold two numbers with the first never larger than the second; swirl holds three.
     */
    static final class Motes extends Layer {
        /**
         * Takes one of the mote-shape codes SPARK to LEAF (0 to 7).
         */
        int shape;
        int n;
        int petals = 5;
        double[] life;
        double[] el;
        double[] vEl;
        double[] vAz;
        double[] swirl;
        double[] len;
        double[] width;
        double[] size;
        /**
         * thermals (four numbers) and flicker (two numbers) are set only on fire's SPARK layer.
         */
        double[] thermals;
        double[] flicker;
        double[] spin;
        /**
         * fixedAz is set only on normal's two heart motes, with one entry per mote (n is 2).
         */
        double[] fixedAz;
        /**
         * Each Motes gets a fresh {0.1, 0.2}. Several factories replace it, including {0, 0} on
         * normal's fixed motes.
         */
        double[] fade = {0.1, 0.2};
        /**
         * trail, twinkle, steps and flash start as Double.NaN, whereas the other numbers start at
         * 0, so "unset" differs from a set 0. NaN compares false with everything, so Double.isNaN
         * is the only reliable test.
         */
        double trail = Double.NaN;
        double alpha;
        double twinkle = Double.NaN;
        double steps = Double.NaN;
        double flash = Double.NaN;
        /**
         * cols holds one to three rgb() triples, depending on the layer.
         */
        double[][] cols;
    }

    /**
     * Curtain layer of n strips. arc, base, height, lean, drift and breath are two-number ranges,
     * smaller value first. wave, fold and rays hold three numbers where they are set, and segDeg
     * is a single value.
     */
    static final class Curtains extends Layer {
        int style;
        int n;
        /**
         * even is true on every Curtains in the file except ground's sky WALL layer.
         */
        boolean even;
        double[] arc;
        double[] base;
        double[] height;
        double[] lean;
        double[] drift;
        double[] breath;
        double[] wave;
        double[] fold;
        double[] rays;
        double segDeg;
        /**
         * Each row is {f, r, g, b, a} built by row(). In every factory, f climbs from 0.00 to 1.00
         * and the last row has alpha 0. For example, fire's middle row {0.35, ..., 0.45} sits
         * between its 0.00 and 1.00 rows.
         */
        double[][] rows;
    }

    /**
     * Ribbon layer whose fields depend on mode. In the factories, WIND uses tilt, heading, turn
     * and bend; LANE, SWARM and WISP use elC, amp and wl; INK uses base; COIL uses node, center,
     * sway, coilAk, spine and scales; SPIRAL uses th, wind, spin, hwK and flow. hw always holds
     * three numbers.
     */
    static final class Ribbons extends Layer {
        int mode;
        int n;
        boolean even;
        boolean flutter;
        boolean oneWay;
        double[] len;
        double[] tilt;
        double[] speed;
        double[] hw;
        double[] life;
        double[] dash;
        double[] elC;
        double[] amp;
        double[] wl;
        double[] dots;
        double[] curl;
        double[] base;
        double[] node;
        double[] alpha;
        double segDeg;
        double heading;
        double turn;
        double slither;
        double twistWl;
        /**
         * Defaults are morph 0.05, curlR 2.4 and jitter 0.9. Bug's SWARM overrides morph with
         * 0.25, and ghost's WISP layers override curlR with 7.5 and 6.0.
         */
        double morph = 0.05;
        double curlR = 2.4;
        double jitter = 0.9;
        double[] col;
        double[] edge;
        /**
         * Each Ribbons gets its own {1.0, 0.95, 1.0}. Dragon's COIL layers replace it with rgb()
         * triples.
         */
        double[] spine = {1.0, 0.95, 1.0};
        double[] bend;
        /**
         * Layout {r, g, b, alpha, width}, as built by rim().
         */
        double[] rim;
        /**
         * Layout {r, g, b, spacing, len, alpha}, as built by scales().
         */
        double[] scales;
        double[] center;
        /**
         * A jagged 2-D array whose rows need not match in length. Dragon's sky coils use a
         * three-number row and a two-number row.
         */
        double[][] sway;
        /**
         * Default {0.30, 0.62, 0.8}, fresh for each instance. Both COIL layers replace it.
         */
        double[] coilAk = {0.30, 0.62, 0.8};
        double[] orbitR;
        double[] th;
        double wind;
        double spin;
        double hwK;
        /**
         * Three numbers, set on the two SPIRAL layers (flying and dark).
         */
        double[] flow;
        double[] wobble;
    }

    /**
     * Ring set whose fields depend on mode. HALO (7) uses radii with matching width and alpha,
     * plus optional cols, haloWave and breath. PULSE (8) uses period, dur, minR, maxR, grow,
     * fadePow, trail and segs. RIPPLE (9) uses n, cap, period, maxR and segs. MANDALA (10) uses
     * radii, ticks, tickLen, spin, wave and segs.
     */
    static final class Rings extends Layer {
        int mode;
        int n;
        int segs;
        double[] col;
        double[] radii;
        double[] ticks;
        double[] tickLen;
        double[] spin;
        double[] width;
        double[] alpha;
        double[] period;
        double[] maxR;
        /**
         * Where cols is set (normal and fairy HALO rings), it has the same length as radii, and
         * col is set as well.
         */
        double[][] cols;
        double[] haloWave;
        double breath;
        double dur;
        double cap;
        double wave;
        double minR;
        double grow = 1.0;
        /**
         * Defaults are grow 1.0 and fadePow 1.5. Both PULSE rings override them: normal uses 1.6
         * and 0.4, fighting uses 1.2 and 1.0.
         */
        double fadePow = 1.5;
        /**
         * Rows of {x, y} pairs. In both uses the first row is {0, 1}, and normal adds rows that
         * lower y to 0.45 and then 0.20.
         */
        double[][] trail;
    }

    /**
     * Bolts layer. n, period, el, arc, joints and branches are set on both uses, with the
     * two-number fields as ranges. The downPeriod, downEl and downJoints trio is set only on
     * electric's sky layer.
     */
    static final class Bolts extends Layer {
        int n;
        double[] period;
        double[] el;
        double[] bias;
        double[] arc;
        double[] joints;
        double[] branches;
        double[] downPeriod;
        double[] downEl;
        double[] downJoints;
        double crawl;
        double hold;
        double fade;
        double restrike;
        /**
         * heading stays NaN unless set. Only electric's heart bolts set it, together with
         * headingSpread.
         */
        double heading = Double.NaN;
        double headingSpread;
        /**
         * elDrop defaults to 4, elMax to 80 and branchLen to 3. The sky bolts override only
         * branchLen (4); the heart bolts override all three.
         */
        double elDrop = 4.0;
        double elMax = 80.0;
        double branchLen = 3.0;
        /**
         * deck starts true, and only electric's heart bolts turn it off.
         */
        boolean deck = true;
        /**
         * core, glow and halo come from stroke(), so each is {r, g, b, width, alpha}.
         */
        double[] core;
        double[] glow;
        double[] halo;
    }

    /**
     * Heart disc chosen by style. In the factories: SUN (4) takes some of glare, pulse, halo and
     * bars; MOON (5) takes halo and pulse; ECLIPSE (6) takes corona, glowRing, beads and diamond;
     * EYE (7) takes lens, blink, lid, iris, pupil and look; SHATTERED (8) takes nCracks, cracks
     * and halo.
     */
    static final class Disc extends Layer {
        int style;
        double r;
        double alpha;
        double soft;
        double pupil;
        int nCracks;
        double[] core;
        double[] edge;
        double[] halo;
        /**
         * glare always has five numbers, pulse two and halo three in the factories that set them.
         */
        double[] glare;
        double[] pulse;
        double[] bars;
        double[] corona;
        double[] glowRing;
        double[] beads;
        double[] diamond;
        double[] lens;
        double[] blink;
        double[] lid;
        double[] iris;
        double[] look;
        /**
         * Ten numbers in two groups of five, each group being three n/255 channels followed by two
         * values. Only rock's SHATTERED disc sets it.
         */
        double[] cracks;
    }

    /**
     * Ray layer of n rays over spread (360 in every factory). A ray set uses either one col or
     * several cols. The two that use cols (fire and dark) also set flicker and bend, and their w0
     * is larger than w1; the col-based ones have w1 larger than w0.
     */
    static final class Rays extends Layer {
        int n;
        double[] len;
        double[] col;
        double[] flicker;
        double[] bend;
        double[][] cols;
        double w0;
        double w1;
        double spread;
        double alpha;
        double beat;
        double surgeSpeed;
        double surgeW;
        double surgeA;
        double wobble;
        double turn;
        /**
         * Defaults are fadeIn 2.0, r0 3.5, fadePow 1.2 and seg 1.5. Every factory sets its own r0,
         * fadeIn and fadePow, and only fire sets seg (1.0).
         */
        double fadeIn = 2.0;
        double r0 = 3.5;
        double fadePow = 1.2;
        double seg = 1.5;
        /**
         * Set only on fairy's two ray sets.
         */
        boolean petal;
    }

    /**
     * Belt of n pieces with size and spin ranges, a dark and a lit colour, and their alphas darkA
     * and litA. Rock uses it twice: the sky belt sets tilt, node and litByHeart, and the heart
     * belt sets ringR instead.
     */
    static final class Belt extends Layer {
        int n;
        double tilt;
        double node;
        double band;
        double drift;
        double darkA;
        double litA;
        /**
         * NaN until set. Only rock's heart belt sets it (14).
         */
        double ringR = Double.NaN;
        boolean litByHeart;
        double[] size;
        double[] spin;
        double[] dark;
        double[] lit;
    }

    /**
     * Set once in the file, on bug's heart. r0 is below r1, and col and fillCol are rgb() triples.
     */
    static final class Lattice extends Layer {
        double cell;
        double r0;
        double r1;
        double spin;
        double wavePeriod;
        double waveLen;
        double width;
        double base;
        double crest;
        double fill;
        double[] col;
        double[] fillCol;
    }

    /**
     * One entry of TYPES. key and name are fixed when the object is built; the factory fills
     * everything else afterwards. Colour fields are three-entry rgb() arrays.
     */
    static final class Type {
        /**
         * Equals the ORDER entry at the same slot for every factory, so index(t.key) finds t's own
         * position.
         */
        final String key;
        final String name;
        double[] top;
        double[] mid;
        double[] horizon;
        double[] bottom;
        double h0;
        double hb;
        double m0;
        double m1;
        double bb;
        double glowEl;
        double p1;
        double a1;
        double p2;
        double a2;
        double[] glowCol;
        /**
         * Seven numbers in every factory: three colour channels (often written n/255) and then
         * four values.
         */
        double[] heartGlow;
        /**
         * Five numbers: three channels and then two values. It stays null for water, electric,
         * ice, flying and ghost.
         */
        double[] horizonBand;
        /**
         * stars is 0 for ten types. starClear is set on exactly the eight types whose stars is
         * above 0; elsewhere it stays 0.
         */
        double stars;
        double starClear;
        double[] seamCol;
        /**
         * Never null after a factory runs. Six types use an empty array, so the array can be
         * looped over without a null check.
         */
        Field[] fields;
        Layer[] layers;
        Layer[] heart;
        /**
         * Together, energyLayer and energyInHeart choose which list energy() reads and at which
         * index.
         */
        int energyLayer;
        boolean energyInHeart;
        /**
         * Set only by water, poison, ground and ghost; every other Type leaves it null.
         */
        double[] fog;
        double[] fogDist;
        double[] lightTint;
        double lightLevel;
        double[] ambient;

        /**
         * Only key and name are set here. All other fields are null or 0 until the factory
         * returns, so a Type is complete only once it is in TYPES.
         */
        Type(String key, String name) {
            this.key = key;
            this.name = name;
        }

        /**
         * Returns heart[energyLayer] or layers[energyLayer] without checking bounds or nulls. In
         * each factory this is the single layer with energy true; for example, water gives heart
         * index 3, the SHAFT curtains. An energyLayer past the end of the chosen array throws
         * ArrayIndexOutOfBoundsException.
         */
        Layer energy() {
            return energyInHeart ? heart[energyLayer] : layers[energyLayer];
        }
    }

    /**
     * Splits a 0xRRGGBB int into three channels in 0..1. Each shift brings one byte to the bottom
     * and & 0xFF drops the bits above it, so any top byte is ignored. Example: 0xFF8000 gives
     * {1.0, 128/255 ≈ 0.502, 0.0}. Each call returns a new array.
     */
    static double[] rgb(int c) {
        return new double[]{((c >> 16) & 0xFF) / 255.0, ((c >> 8) & 0xFF) / 255.0, (c & 0xFF) / 255.0};
    }

    /**
     * Packs one Curtains row as {f, r, g, b, a}. c needs at least three entries. Example:
     * row(0.35, rgb(0xFF8000), 0.45) gives {0.35, 1.0, ≈0.502, 0.0, 0.45}.
     */
    private static double[] row(double f, double[] c, double a) {
        return new double[]{f, c[0], c[1], c[2], a};
    }

    /**
     * Layout {r, g, b, a, w}: alpha comes before width in this helper.
     */
    private static double[] rim(double[] c, double a, double w) {
        return new double[]{c[0], c[1], c[2], a, w};
    }

    /**
     * Layout {r, g, b, w, a}: width comes before alpha, the reverse of rim(). So stroke(c, 0.5,
     * 0.62) stores 0.5 at index 3 and 0.62 at index 4, and using the wrong helper swaps what those
     * two slots mean.
     */
    private static double[] stroke(double[] c, double w, double a) {
        return new double[]{c[0], c[1], c[2], w, a};
    }

    /**
     * Six entries {r, g, b, spacing, len, a}; used only for dragon's COIL ribbons.
     */
    private static double[] scales(double[] c, double spacing, double len, double a) {
        return new double[]{c[0], c[1], c[2], spacing, len, a};
    }

    /**
     * Six entries {r, g, b, len, r, drop}. Index 4 is the parameter named r, not the red channel.
     */
    private static double[] under(double[] c, double len, double r, double drop) {
        return new double[]{c[0], c[1], c[2], len, r, drop};
    }

    /**
     * Global counts and factors; no factory reads or overrides them.
     */
    static final int N_STARS = 3200;
    static final int FLARE_TICKS = 30;
    static final double FLARE_GAIN = 0.8;
    static final double FLARE_POW = 1.5;
    /**
     * The IDLE_ values form a palette that no Type refers to. They are written as 0..1 decimals
     * rather than through rgb().
     */
    static final double[] IDLE_TOP = {0.075, 0.045, 0.17};
    static final double[] IDLE_MID = {0.30, 0.15, 0.40};
    static final double[] IDLE_HORIZON = {0.93, 0.50, 0.46};
    static final double[] IDLE_BOTTOM = {0.17, 0.09, 0.23};
    /**
     * Its length is sqrt(0.7225 + 0.0036 + 0.2704) ≈ 0.998, close to 1 but not exactly 1.
     */
    static final double[] IDLE_GLOW_DIR = {-0.85, 0.06, 0.52};
    static final double[] IDLE_GLOW_COL = {0.95, 0.42, 0.26};
    static final double IDLE_STARS = 0.35;
    static final double[] IDLE_SKY_TINT = {0.86, 0.74, 1.0};
    static final double IDLE_LEVEL = 0.50;
    static final double[] IDLE_BLOCK_TINT = {1.0, 0.93, 0.88};
    static final double[] IDLE_FOG = {0.45, 0.27, 0.42};

    static final double[] IDLE_STAR_COL = {0.9, 0.85, 1.0};

    // Layer passes
    static final int GLOW = 0;
    /**
     * Factories assign pass with bare literals, so these values must stay 0, 1 and 2 for the
     * tables to keep their meaning.
     */
    static final int VEIL = 1;
    static final int BOTH = 2;

    // Mote shapes
    static final int SPARK = 0;
    /**
     * Motes.shape codes. Every code from 0 to 7 is used by at least one factory.
     */
    static final int STAR4 = 1;
    static final int GLINT = 2;
    static final int PAPPUS = 3;
    static final int DASH = 4;
    static final int BUBBLE = 5;
    static final int PETAL = 6;
    static final int LEAF = 7;

    // Curtain and disc styles
    static final int SHAFT = 0;
    /**
     * Curtains.style uses codes 0 to 3 and Disc.style uses 4 to 8 in the factories, so the two
     * fields share one numbering without overlap.
     */
    static final int AURORA = 1;
    static final int WALL = 2;
    static final int BANK = 3;
    static final int SUN = 4;
    static final int MOON = 5;
    static final int ECLIPSE = 6;
    static final int EYE = 7;
    static final int SHATTERED = 8;

    // Ribbon and ring modes
    static final int WIND = 0;
    /**
     * Ribbons.mode uses 0 to 6 and 11, and Rings.mode uses 7 to 10, so one sequence names both
     * fields.
     */
    static final int LANE = 1;
    static final int SWARM = 2;
    static final int WISP = 3;
    static final int INK = 4;
    static final int COIL = 5;
    static final int BAND = 6;
    static final int HALO = 7;
    static final int PULSE = 8;
    static final int RIPPLE = 9;
    static final int MANDALA = 10;
    static final int SPIRAL = 11;

    // Layer parts
    static final int SKY = 0;
    /**
     * Factories set part to 1 on each heart Disc and to 2 on every other heart layer. Entries of
     * layers keep the default 0.
     */
    static final int CORE = 1;
    static final int CROWN = 2;

    /**
     * Slot order is shared with TYPES and CONDUIT_AZ. Reordering one of the three without the
     * others breaks index() lookups.
     */
    static final String[] ORDER = {"normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"};
    /**
     * Eighteen values parallel to ORDER. Together they are every odd multiple of 10 from 10 to
     * 350, each used once, so neighbours in sorted order are 20 apart. For example, index("water")
     * is 2, which maps to 30.
     */
    static final double[] CONDUIT_AZ = {350, 230, 30, 250, 330, 10, 210, 130, 270, 50, 170, 310, 290, 110, 70, 150, 90, 190};

    static final double MIN_HW_HARD = 0.1;
    static final double MIN_HW_SOFT = 0.16;
    static final double TYPE_STAR_SIZE = 1.7;
    static final double[] TYPE_STAR_COL = {0.92, 0.9, 1.0};

    static final double HOLO_R = 4.0;
    static final double HOLO_K = 0.55;
    static final double HOLO_HEART_K = 0.0;
    static final double HOLO_IN = 1.0;
    static final double HOLO_OUT = 2.0;

    static final double HEART_GROW_A = 0.15;
    static final double HEART_GROW_LO = 0.05;
    static final double HEART_GROW_HI = 0.85;

    static final double HEART_CAP_IN = 32;
    static final double HEART_CAP_OUT = 46;
    static final double HEART_CAP_EL = 27;

    static final double TWIN_ARMS = 3.0;
    static final double TWIN_TWIST = 1.15;
    static final double TWIN_SPIN = 0.06;
    static final double TWIN_SOFT = 0.42;
    /**
     * Three rows of four numbers. Down the rows the first value shrinks (0.55, 0.30, 0.18) while
     * the second grows (4, 9, 15).
     */
    static final double[][] TWIN_WOB = {
            {0.55, 4.0, -0.31, 1.0},
            {0.30, 9.0, 0.47, -2.0},
            {0.18, 15.0, -0.83, 4.0}
    };

    static final double TWIN_SEAM = 0.42;
    static final double TWIN_SEAM_W = 0.30;

    static final double TWIN_DENS = 0.75;

    static final double SEC_CROWN = 0.7;

    static final double BEACON_Y = 76.0;
    static final double BEACON_R = 5.0;
    static final double BEACON_K = 0.35;

    /**
     * Four rows of five numbers. Row 0 is all 1.0, and the fourth column falls 1.00, 1.00, 0.80,
     * 0.0 from row to row.
     */
    static final double[][] STAGES = {
            {1.0, 1.0, 1.00, 1.00, 1.00},
            {1.15, 1.1, 1.00, 1.00, 1.00},
            {1.30, 1.2, 0.90, 0.80, 0.95},
            {1.45, 0.55, 0.32, 0.0, 0.55},
    };

    /**
     * Forty values in strictly ascending order from -90 to 90. Steps are 1.5 between 0 and 10.5
     * and widen to 10 at both ends.
     */
    static final double[] EDGES = {
            -90, -80, -70, -60, -50, -40, -32, -26, -20, -16, -12, -9, -6, -4, -2, 0, 1.5, 3, 4.5, 6, 7.5,
            9, 10.5, 12, 14, 16, 18, 21, 24, 28, 32, 36, 41, 46, 52, 58, 65, 72, 80, 90};

    static final int COLS = 128;
    static final double FRONT_SOFT = 0.62;
    static final double SEAM_WIDTH = 1.4;
    static final double SEAM_ALPHA = 0.55;
    /**
     * Filled by rgb() during class initialisation. A static method can be called from a field
     * initializer no matter where the method is declared.
     */
    static final double[] SEAM_C0 = rgb(0xA64BFF);
    static final double[] SEAM_C1 = rgb(0xFF6BEC);

    /**
     * Runs each factory once during class initialisation, in ORDER's order. Each call allocates
     * new arrays, so no two Types share an array, but every reader of TYPES shares these instances
     * and sees any change made to them.
     */
    static final Type[] TYPES = {normal(), fire(), water(), electric(), grass(), ice(),
            fighting(), poison(), ground(), flying(), psychic(), bug(), rock(), ghost(), dragon(),
            dark(), steel(), fairy()};

    /**
     * Builds normal. It has one cirrus field and a sky STAR4 mote layer with twinkle set. Its
     * heart is a SUN disc, a six-ring HALO set, two fixed STAR4 motes and the PULSE ring that
     * serves as the energy layer.
     */
    private static Type normal() {
        Type t = new Type("normal", "The Pearl Halo");
        t.top = rgb(0x18192A);
        t.mid = rgb(0x3E3C4A);
        t.horizon = rgb(0xF2DEC0);
        t.bottom = rgb(0x2E2C34);
        t.h0 = 0.03;
        t.hb = 0.28;
        t.m0 = 0.15;
        t.m1 = 0.82;
        t.bb = 0.35;
        t.glowEl = 9;
        t.glowCol = rgb(0xFFE8C0);
        t.p1 = 6;
        t.a1 = 0.24;
        t.p2 = 40;
        t.a2 = 0.45;
        // 240/255 ≈ 0.941 and 212/255 ≈ 0.831 fill the channel slots; the last four entries are
        // plain values.
        t.heartGlow = new double[]{1.0, 240.0 / 255, 212.0 / 255, 7.0, 0.08, 26.0, 0.5};
        // Three channels (220/255 ≈ 0.863, 168/255 ≈ 0.659) followed by two values.
        t.horizonBand = new double[]{1.0, 220.0 / 255, 168.0 / 255, 0.18, 7.0};
        t.stars = 0.18;
        t.starClear = 28;
        t.seamCol = rgb(0xFFF0D2);

        Field f0 = new Field();
        f0.kind = "cirrus";
        f0.add = false;
        f0.col = rgb(0xA49C98);
        f0.lit = rgb(0xFFD49A);
        f0.litK = 0.85;
        f0.litEl = new double[]{0, 46};
        f0.scale = new double[]{3, 14, 3};
        f0.drift = 1.1;
        f0.lo = 0.52;
        f0.hi = 0.78;
        f0.amp = 0.6;
        // Four ascending values, 4 < 12 < 74 < 88, as with every Field.el in the file.
        f0.el = new double[]{4, 12, 74, 88};
        t.fields = new Field[]{f0};

        // shape 1 is STAR4 and pass 0 is GLOW. Because these are bare literals, renumbering a
        // constant above would change every type without a compile error.
        Motes l0 = new Motes();
        l0.pass = 0;
        l0.bloom = new double[]{2.4, 0.28};
        l0.shape = 1;
        l0.n = 140;
        l0.life = new double[]{2.5, 6.0};
        l0.el = new double[]{10, 82};
        l0.vEl = new double[]{-0.2, 0.2};
        l0.vAz = new double[]{-0.3, 0.3};
        l0.swirl = new double[]{0.3, 0.1, 0.2};
        l0.size = new double[]{0.5, 1.0};
        l0.width = new double[]{0.07, 0.09};
        l0.cols = new double[][]{rgb(0xFFF8EC)};
        l0.alpha = 0.8;
        l0.fade = new double[]{0.3, 0.3};
        l0.twinkle = 0.9;
        t.layers = new Layer[]{l0};

        // style 4 is SUN and part 1 is CORE. This disc sets glare (five numbers) but no pulse or
        // halo.
        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 4;
        h0.r = 4.6;
        h0.core = rgb(0xFFFFFF);
        h0.edge = rgb(0xFFE6BC);
        h0.alpha = 1.0;
        h0.soft = 3.2;
        h0.glare = new double[]{22.0, 0.32, 0.65, 2.0, 1.5};
        // mode 7 is HALO. radii, width, cols and alpha each hold six entries, one per radius, so
        // adding a radius needs a matching entry in all four.
        Rings h1 = new Rings();
        h1.pass = 0;
        h1.part = 2;
        h1.bloom = new double[]{2.4, 0.30};
        h1.mode = 7;
        h1.radii = new double[]{21.2, 22.0, 22.8, 45.4, 46.0, 46.8};
        h1.width = new double[]{0.55, 0.75, 0.65, 0.80, 1.00, 0.90};
        h1.cols = new double[][]{
                rgb(0xFF9A5A), rgb(0xFFF6E2), rgb(0xA8C8FF),
                rgb(0xFFA870), rgb(0xFFF4E0), rgb(0xB0CCFF)
        };
        h1.col = rgb(0xFFF1D8);
        h1.alpha = new double[]{0.75, 0.70, 0.62, 0.40, 0.36, 0.32};
        h1.breath = 4.0;
        // n is 2 to match the two fixedAz entries 90 and 270. Both ends of life are 1000, fade is
        // {0, 0} and both speed ranges are zero.
        Motes h2 = new Motes();
        h2.pass = 0;
        h2.part = 2;
        h2.bloom = new double[]{3.2, 0.42};
        h2.hot = 0.35;
        h2.shape = 1;
        h2.n = 2;
        h2.life = new double[]{1000.0, 1000.0};
        h2.el = new double[]{68, 68};
        h2.vEl = new double[]{0, 0};
        h2.vAz = new double[]{0, 0};
        h2.swirl = new double[]{0, 0.1, 0.1};
        h2.size = new double[]{4.2, 4.2};
        h2.width = new double[]{0.5, 0.5};
        h2.cols = new double[][]{rgb(0xFFF2D8)};
        h2.alpha = 1.0;
        h2.fade = new double[]{0.0, 0.0};
        h2.fixedAz = new double[]{90, 270};
        // Energy layer of normal (energyLayer 3 with energyInHeart). mode 8 is PULSE, and it sets
        // the same group of fields as fighting's PULSE ring.
        Rings h3 = new Rings();
        h3.pass = 0;
        h3.energy = true;
        h3.part = 2;
        h3.bloom = new double[]{2.8, 0.32};
        h3.mode = 8;
        h3.period = new double[]{4.0};
        h3.dur = 6.5;
        h3.minR = 6.0;
        h3.maxR = new double[]{165.0};
        h3.width = new double[]{1.0};
        h3.grow = 1.6;
        h3.col = rgb(0xFFF4E2);
        h3.alpha = new double[]{0.70};
        h3.fadePow = 0.4;
        // The first pair is {0, 1}; the later pairs lower the second value to 0.45 and then 0.20.
        h3.trail = new double[][]{{0, 1}, {1.4, 0.45}, {3.0, 0.20}};
        h3.segs = 144;
        // Heart order is Disc, Rings, Motes, Rings, so energyLayer 3 selects h3.
        t.heart = new Layer[]{h0, h1, h2, h3};
        t.energyLayer = 3;
        t.energyInHeart = true;

        t.fog = rgb(0x8E8A86);
        t.lightTint = new double[]{0.96, 0.92, 0.86};
        t.lightLevel = 0.54;
        t.ambient = rgb(0x5A5866);
        return t;
    }

    /**
     * Builds fire. It has a billow field with an under array, a 1300-mote SPARK energy layer and
     * 28 SHAFT curtains. Its heart is a pulsing SUN disc plus 44 Rays graded across three cols.
     */
    private static Type fire() {
        Type t = new Type("fire", "The Burning Eye");
        t.top = rgb(0x170405);
        t.mid = rgb(0x48110A);
        t.horizon = rgb(0xFF7A26);
        t.bottom = rgb(0x5A1206);
        t.h0 = 0.05;
        t.hb = 0.26;
        t.m0 = 0.12;
        t.m1 = 0.70;
        t.bb = 0.50;
        t.glowEl = 1;
        t.glowCol = rgb(0xFF4A14);
        t.p1 = 4;
        t.a1 = 0.45;
        t.p2 = 30;
        t.a2 = 0.40;
        t.heartGlow = new double[]{1.0, 106.0 / 255, 26.0 / 255, 8.0, 0.08, 20.0, 0.55};
        t.horizonBand = new double[]{1.0, 90.0 / 255, 26.0 / 255, 0.30, 8.0};
        t.stars = 0.0;
        t.seamCol = rgb(0xFF6A22);

        Field f0 = new Field();
        f0.kind = "billow";
        f0.add = false;
        f0.heart = true;
        f0.col = rgb(0x0A0202);
        f0.lit = rgb(0x5E160C);
        // Gives {r, g, b, 0.72, 4, 30}. Only fire, electric and ground set under, and ground's r
        // is negative.
        f0.under = under(rgb(0xFF5A1A), 0.72, 4, 30);
        f0.scale = new double[]{2.4, 3.0, 2.4};
        f0.drift = 4.0;
        f0.swirl = 1.4;
        f0.lo = 0.36;
        f0.hi = 0.80;
        f0.amp = 0.9;
        f0.el = new double[]{-80, -60, 74, 82};
        t.fields = new Field[]{f0};

        Motes l0 = new Motes();
        l0.pass = 0;
        l0.energy = true;
        l0.bloom = new double[]{3.0, 0.28};
        l0.hot = 0.10;
        l0.shape = 0;
        // 1300 is the largest mote count in the file; fairy's 650 comes next. Like every Motes
        // that sets trail, this one uses len and leaves size null.
        l0.n = 1300;
        l0.life = new double[]{3.0, 7.0};
        l0.el = new double[]{-16, 62};
        l0.vEl = new double[]{4.0, 10.0};
        l0.vAz = new double[]{-2.0, 4.0};
        l0.swirl = new double[]{8.0, 0.10, 0.28};
        l0.trail = 0.34;
        l0.len = new double[]{1.4, 4.2};
        l0.width = new double[]{0.12, 0.20};
        l0.thermals = new double[]{12.0, 0.70, 10.0, 0.50};
        l0.flicker = new double[]{7.0, 0.35};
        l0.fade = new double[]{0.10, 0.35};
        l0.cols = new double[][]{rgb(0xD8381E), rgb(0xFF9A30), rgb(0xFFF4C8)};
        l0.alpha = 1.0;

        // style 0 is SHAFT. The range arrays put the smaller value first, as in every Curtains
        // here.
        Curtains l1 = new Curtains();
        l1.pass = 0;
        l1.style = 0;
        l1.n = 28;
        l1.even = true;
        l1.arc = new double[]{8.0, 16.0};
        l1.base = new double[]{-5, -1};
        l1.height = new double[]{7.0, 16.0};
        l1.lean = new double[]{-3.0, 3.0};
        l1.drift = new double[]{0.4, 1.0};
        l1.breath = new double[]{1.6, 3.2};
        l1.segDeg = 1.0;
        l1.rows = new double[][]{
                row(0.00, rgb(0xFFD070), 0.55), row(0.35, rgb(0xFF8A30), 0.45), row(1.0, rgb(0xC02010), 0.0)
        };
        t.layers = new Layer[]{l0, l1};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 4;
        h0.r = 6.0;
        h0.core = rgb(0xFFFAE4);
        h0.edge = rgb(0xFF9A30);
        h0.alpha = 1.0;
        h0.soft = 2.6;
        h0.pulse = new double[]{0.12, 1.7};
        // cols-based Rays also set flicker and bend. w0 is 1.8 and w1 is 0.30.
        Rays h1 = new Rays();
        h1.pass = 0;
        h1.part = 2;
        h1.bloom = new double[]{2.6, 0.30};
        h1.n = 44;
        h1.spread = 360;
        h1.len = new double[]{11.0, 30.0};
        h1.r0 = 6.4;
        h1.w0 = 1.8;
        h1.w1 = 0.30;
        h1.cols = new double[][]{rgb(0xFFF4D0), rgb(0xFF9A30), rgb(0xE0401A)};
        h1.alpha = 0.85;
        h1.fadePow = 0.8;
        h1.fadeIn = 1.0;
        h1.beat = 2.4;
        h1.surgeSpeed = 14.0;
        h1.surgeW = 5.0;
        h1.surgeA = 0.20;
        h1.wobble = 2.5;
        h1.turn = -3.0;
        h1.flicker = new double[]{3.5, 0.45};
        h1.bend = new double[]{2.4, 7.0, 3.0};
        h1.seg = 1.0;
        // energyLayer 0 with energyInHeart false makes energy() return the sky SPARK layer l0.
        t.heart = new Layer[]{h0, h1};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x3A1410);
        t.lightTint = new double[]{1.0, 0.70, 0.55};
        t.lightLevel = 0.48;
        t.ambient = rgb(0x5A2418);
        return t;
    }

    /**
     * Builds water. It has a fill field, an additive caustics field and a BUBBLE mote layer. Its
     * heart is a SUN disc, one HALO ring with haloWave, eight RIPPLE rings and 22 SHAFT curtains,
     * with the curtains as the energy layer.
     */
    private static Type water() {
        Type t = new Type("water", "Snell's Window");
        t.top = rgb(0x08344E);
        t.mid = rgb(0x052438);
        t.horizon = rgb(0x22A0D2);
        t.bottom = rgb(0x06253A);
        t.h0 = 0.04;
        t.hb = 0.26;
        t.m0 = 0.30;
        t.m1 = 0.90;
        t.bb = 0.45;
        t.glowEl = 8;
        t.glowCol = rgb(0x9AF0FF);
        t.p1 = 6;
        t.a1 = 0.18;
        t.p2 = 40;
        t.a2 = 0.30;
        t.heartGlow = new double[]{200.0 / 255, 1.0, 1.0, 8.0, 0.06, 30.0, 0.6};
        t.stars = 0.0;
        t.seamCol = rgb(0x7AE6FF);

        Field f0 = new Field();
        f0.kind = "fill";
        f0.add = false;
        f0.heart = true;
        f0.col = rgb(0x5ACCE8);
        f0.lit = rgb(0x5ACCE8);
        f0.scale = new double[]{1, 1, 1};
        f0.drift = 0;
        f0.lo = 0;
        f0.hi = 1;
        f0.amp = 0.8;
        // These el values run past 90 (91, 92). The two water fields share the upper three values
        // and differ only in the first (43 versus 45).
        f0.el = new double[]{43.0, 54.0, 91.0, 92.0};
        Field f1 = new Field();
        f1.kind = "caustics";
        f1.add = true;
        f1.heart = true;
        f1.col = rgb(0xB8FAFF);
        f1.lit = rgb(0xB8FAFF);
        f1.scale = new double[]{8, 8, 8};
        f1.drift = 3.0;
        f1.rise = 0.05;
        f1.lo = 0.45;
        f1.hi = 0.80;
        f1.amp = 0.48;
        f1.el = new double[]{45.0, 54.0, 91.0, 92.0};
        t.fields = new Field[]{f0, f1};

        Motes l0 = new Motes();
        l0.pass = 0;
        l0.shape = 5;
        l0.n = 120;
        l0.life = new double[]{4.0, 8.0};
        l0.el = new double[]{-12, 40};
        l0.vEl = new double[]{4.0, 9.0};
        l0.vAz = new double[]{-0.5, 0.5};
        l0.swirl = new double[]{1.4, 0.3, 0.6};
        l0.size = new double[]{0.35, 0.8};
        l0.width = new double[]{0.12, 0.16};
        l0.cols = new double[][]{rgb(0xC8F8FF)};
        l0.alpha = 0.8;
        l0.fade = new double[]{0.15, 0.10};

        t.layers = new Layer[]{l0};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 4;
        h0.r = 2.6;
        h0.core = rgb(0xFFFFFF);
        h0.edge = rgb(0xC8FFFF);
        h0.alpha = 1.0;
        h0.soft = 3.2;
        h0.glare = new double[]{14.0, 0.32, 0.75, 3.0, 2.0};
        h0.halo = new double[]{8.0, 0.80, 0.30};
        // haloWave is set only here, with three numbers. radii, width and alpha each hold one
        // entry for this single ring.
        Rings h1 = new Rings();
        h1.pass = 0;
        h1.part = 2;
        h1.bloom = new double[]{2.6, 0.32};
        h1.mode = 7;
        h1.radii = new double[]{41.0};
        h1.width = new double[]{1.6};
        h1.col = rgb(0xDCFFFF);
        h1.alpha = new double[]{0.75};
        h1.breath = 5.0;
        h1.haloWave = new double[]{0.9, 7.0, 1.3};
        // mode 9 is RIPPLE, with n 8, cap 34 and segs 40; period and maxR are two-number ranges.
        // Poison's RIPPLE uses the same fields with smaller values.
        Rings h2 = new Rings();
        h2.pass = 0;
        h2.part = 2;
        h2.bloom = new double[]{2.4, 0.25};
        h2.mode = 9;
        h2.n = 8;
        h2.cap = 34;
        h2.period = new double[]{2.5, 4.5};
        h2.maxR = new double[]{7.0, 14.0};
        h2.width = new double[]{0.36};
        h2.col = rgb(0xE0FFFF);
        h2.alpha = new double[]{0.55};
        h2.segs = 40;
        // Energy layer of water, at heart index 3. base lies well below zero (-48 to -30) and
        // height runs from 78 to 88.
        Curtains h3 = new Curtains();
        h3.pass = 0;
        h3.energy = true;
        h3.part = 2;
        h3.style = 0;
        h3.n = 22;
        h3.even = true;
        h3.arc = new double[]{2.0, 4.2};
        h3.base = new double[]{-48, -30};
        h3.height = new double[]{78, 88};
        h3.lean = new double[]{-6.0, 6.0};
        h3.drift = new double[]{0.5, 1.1};
        h3.breath = new double[]{5, 11};
        h3.segDeg = 0.9;
        h3.rows = new double[][]{
                row(0.00, rgb(0x2FA8C8), 0.0),
                row(0.30, rgb(0x6FE0F0), 0.22),
                row(0.80, rgb(0xB8FFFF), 0.42),
                row(1.00, rgb(0xE0FFFF), 0.0)
        };
        t.heart = new Layer[]{h0, h1, h2, h3};
        t.energyLayer = 3;
        t.energyInHeart = true;
        t.fog = rgb(0x0F3A52);
        // Because fogDist stays null in fourteen types, anything reading it must test for null
        // first.
        t.fogDist = new double[]{40, 260};
        t.lightTint = new double[]{0.62, 0.92, 1.0};
        t.lightLevel = 0.52;
        t.ambient = rgb(0x1A4E66);
        return t;
    }

    /**
     * Builds electric. It has a billow field with under and flash values, a sky Bolts energy
     * layer, and a heart of a pulsing SUN disc with halo plus a second Bolts set with deck off.
     */
    private static Type electric() {
        Type t = new Type("electric", "The Storm Eye");
        t.top = rgb(0x080912);
        t.mid = rgb(0x161A2A);
        t.horizon = rgb(0xD8B858);
        t.bottom = rgb(0x12131E);
        t.h0 = 0.00;
        t.hb = 0.10;
        t.m0 = 0.10;
        t.m1 = 0.60;
        t.bb = 0.40;
        t.glowEl = 2;
        t.glowCol = rgb(0xFFE07A);
        t.p1 = 5;
        t.a1 = 0.30;
        t.p2 = 30;
        t.a2 = 0.32;
        t.heartGlow = new double[]{184.0 / 255, 200.0 / 255, 1.0, 8.0, 0.05, 30.0, 0.5};
        t.stars = 0.0;
        t.seamCol = rgb(0xC8D0FF);

        Field f0 = new Field();
        f0.kind = "billow";
        f0.add = false;
        f0.heart = true;
        f0.col = rgb(0x05060C);
        f0.lit = rgb(0x282E48);
        f0.under = under(rgb(0x6A5A38), 0.35, 6, 22);
        f0.scale = new double[]{2.4, 3.4, 2.4};
        f0.drift = 3.0;
        f0.swirl = 2.6;
        f0.lo = 0.32;
        f0.hi = 0.74;
        f0.amp = 0.92;
        f0.el = new double[]{-70, -50, 78, 84};
        // flash, flashSigma and flashAmp appear on this field alone.
        f0.flash = rgb(0xA8B0E8);
        f0.flashSigma = 12;
        f0.flashAmp = 0.20;
        t.fields = new Field[]{f0};

        // Energy layer of electric. Following stroke()'s layout: core is 0.16 wide at alpha 1.0,
        // glow 0.5 at 0.62, halo 1.6 at 0.24.
        Bolts l0 = new Bolts();
        l0.pass = 0;
        l0.energy = true;
        l0.n = 12;
        l0.period = new double[]{1.8, 3.4};
        l0.el = new double[]{8, 55};
        l0.arc = new double[]{30, 70};
        l0.joints = new double[]{12, 18};
        l0.branches = new double[]{3, 5};
        l0.branchLen = 4.0;
        l0.crawl = 0.30;
        l0.hold = 0.16;
        l0.fade = 0.4;
        l0.restrike = 0.5;
        l0.core = stroke(rgb(0xFFFFFF), 0.16, 1.0);
        l0.glow = stroke(rgb(0xFFF06A), 0.5, 0.62);
        l0.halo = stroke(rgb(0xE8B028), 1.6, 0.24);
        l0.downPeriod = new double[]{3, 6};
        // downEl is written high to low, {30, -3}, unlike this layer's other two-number fields.
        l0.downEl = new double[]{30, -3};
        l0.downJoints = new double[]{9, 13};
        t.layers = new Layer[]{l0};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 4;
        h0.r = 3.2;
        h0.core = rgb(0xFFFFFF);
        h0.edge = rgb(0x9CC8FF);
        h0.alpha = 1.0;
        h0.soft = 3.0;
        h0.pulse = new double[]{0.25, 0.6};
        h0.halo = new double[]{9.0, 2.2, 0.35};
        // deck false, heading 180 with spread 50, and overrides of elDrop (60), elMax (84) and
        // branchLen (3.5).
        Bolts h1 = new Bolts();
        h1.pass = 0;
        h1.part = 2;
        h1.deck = false;
        h1.n = 7;
        h1.period = new double[]{0.8, 1.6};
        h1.el = new double[]{76, 82};
        h1.heading = 180;
        h1.headingSpread = 50;
        h1.elDrop = 60;
        h1.elMax = 84;
        h1.arc = new double[]{30, 60};
        h1.joints = new double[]{10, 14};
        h1.branches = new double[]{2, 4};
        h1.branchLen = 3.5;
        h1.crawl = 0.22;
        h1.hold = 0.12;
        h1.fade = 0.30;
        h1.restrike = 0.40;
        h1.core = stroke(rgb(0xFFFFFF), 0.16, 1.0);
        h1.glow = stroke(rgb(0xB8D8FF), 0.5, 0.65);
        h1.halo = stroke(rgb(0x6A8CFF), 1.4, 0.26);
        t.heart = new Layer[]{h0, h1};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x22242E);
        t.lightTint = new double[]{0.84, 0.86, 1.0};
        t.lightLevel = 0.46;
        t.ambient = rgb(0x2A2E44);
        return t;
    }

    /**
     * Builds grass. It has a canopy field lit only through its rim values, LEAF and PAPPUS mote
     * layers with spin, and a heart of a SUN disc plus 22 wide Rays.
     */
    private static Type grass() {
        Type t = new Type("grass", "The Sunburst Canopy");
        t.top = rgb(0x06180E);
        t.mid = rgb(0x184222);
        t.horizon = rgb(0xDCE476);
        t.bottom = rgb(0x0B2414);
        t.h0 = 0.03;
        t.hb = 0.26;
        t.m0 = 0.14;
        t.m1 = 0.78;
        t.bb = 0.40;
        t.glowEl = 10;
        t.glowCol = rgb(0xFFE9A0);
        t.p1 = 6;
        t.a1 = 0.20;
        t.p2 = 40;
        t.a2 = 0.35;
        t.heartGlow = new double[]{1.0, 240.0 / 255, 160.0 / 255, 8.0, 0.06, 24.0, 0.55};
        t.horizonBand = new double[]{232.0 / 255, 240.0 / 255, 128.0 / 255, 0.10, 6.0};
        t.stars = 0.0;
        t.seamCol = rgb(0xD8F07A);

        Field f0 = new Field();
        f0.kind = "canopy";
        f0.add = false;
        f0.heart = true;
        f0.col = rgb(0x010603);
        f0.lit = rgb(0xB8D860);
        // litK 0 with rimK 0.9, rimToHeart true and rimP 9. That rimP is the larger of the two
        // overrides; fighting uses 4.
        f0.litK = 0.0;
        f0.rimK = 0.9;
        f0.rimToHeart = true;
        f0.rimP = 9.0;
        f0.scale = new double[]{6, 6, 6};
        f0.drift = 0.5;
        f0.lo = 0.28;
        f0.hi = 0.48;
        f0.amp = 0.96;
        f0.el = new double[]{-90, -80, 46, 54};
        t.fields = new Field[]{f0};

        Motes l0 = new Motes();
        l0.pass = 0;
        l0.energy = true;
        l0.bloom = new double[]{2.2, 0.26};
        // shape 7 is LEAF and the energy layer. spin is set on grass's two mote layers and fairy's
        // PETAL layer.
        l0.shape = 7;
        l0.n = 380;
        l0.life = new double[]{7.0, 12.0};
        l0.el = new double[]{-6, 60};
        l0.vEl = new double[]{-0.6, 1.2};
        l0.vAz = new double[]{3.5, 7.5};
        l0.swirl = new double[]{2.2, 0.15, 0.3};
        l0.size = new double[]{0.7, 1.2};
        l0.width = new double[]{0.22, 0.32};
        l0.cols = new double[][]{rgb(0xB8F060), rgb(0xFFE070)};
        l0.alpha = 0.85;
        l0.fade = new double[]{0.15, 0.25};
        l0.spin = new double[]{40, 120};

        Motes l1 = new Motes();
        l1.pass = 0;
        // shape 3 is PAPPUS. With no energy flag here, energy() keeps pointing at l0.
        l1.shape = 3;
        l1.n = 70;
        l1.life = new double[]{8.0, 14.0};
        l1.el = new double[]{0, 50};
        l1.vEl = new double[]{0.3, 1.2};
        l1.vAz = new double[]{3.0, 6.0};
        l1.swirl = new double[]{1.8, 0.15, 0.3};
        l1.size = new double[]{0.5, 0.8};
        l1.width = new double[]{0.05, 0.06};
        l1.cols = new double[][]{rgb(0xF8FFDC)};
        l1.alpha = 0.7;
        l1.fade = new double[]{0.15, 0.25};
        l1.spin = new double[]{5, 20};
        t.layers = new Layer[]{l0, l1};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 4;
        h0.r = 5.0;
        h0.core = rgb(0xFFFFF0);
        h0.edge = rgb(0xFFE070);
        h0.alpha = 1.0;
        h0.soft = 3.2;
        // Uses a single col with no cols, flicker or bend, and widens from w0 0.8 to w1 6.5.
        Rays h1 = new Rays();
        h1.pass = 0;
        h1.part = 2;
        h1.n = 22;
        h1.spread = 360;
        h1.len = new double[]{36.0, 72.0};
        h1.r0 = 5.5;
        h1.w0 = 0.8;
        h1.w1 = 6.5;
        h1.col = rgb(0xFFF6B0);
        h1.alpha = 0.26;
        h1.fadePow = 1.0;
        h1.fadeIn = 4.0;
        h1.beat = 6.0;
        h1.surgeSpeed = 30;
        h1.surgeW = 10;
        h1.surgeA = 0.14;
        h1.wobble = 1.5;
        h1.turn = 0.8;
        t.heart = new Layer[]{h0, h1};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x1E3420);
        t.lightTint = new double[]{0.82, 1.0, 0.74};
        t.lightLevel = 0.52;
        t.ambient = rgb(0x244A2A);
        return t;
    }

    /**
     * Builds ice. It has no fields, an AURORA curtain energy layer, and STAR4 motes with twinkle
     * 2.2. Its heart is a MOON disc with halo plus a second AURORA set.
     */
    private static Type ice() {
        Type t = new Type("ice", "The Crown Aurora");
        t.top = rgb(0x030716);
        t.mid = rgb(0x0A1E3E);
        t.horizon = rgb(0xA8D8EC);
        t.bottom = rgb(0x0A1426);
        t.h0 = 0.02;
        t.hb = 0.24;
        t.m0 = 0.12;
        t.m1 = 0.75;
        t.bb = 0.40;
        t.glowEl = 8;
        t.glowCol = rgb(0xD8F4FF);
        t.p1 = 8;
        t.a1 = 0.12;
        t.p2 = 40;
        t.a2 = 0.20;
        t.heartGlow = new double[]{122.0 / 255, 1.0, 216.0 / 255, 8.0, 0.05, 26.0, 0.3};
        t.stars = 0.70;
        t.starClear = 8;
        t.seamCol = rgb(0x9AFFE8);
        // An empty array rather than null, which keeps the fields field non-null for every Type.
        t.fields = new Field[0];

        // style 1 is AURORA. Among the curtain layers in Type.layers, only this one carries fold
        // and rays, each with three numbers.
        Curtains l0 = new Curtains();
        l0.pass = 0;
        l0.energy = true;
        l0.style = 1;
        l0.n = 9;
        l0.arc = new double[]{70, 120};
        l0.base = new double[]{6, 16};
        l0.height = new double[]{28, 44};
        l0.lean = new double[]{-2, 2};
        l0.drift = new double[]{1.2, 2.2};
        l0.even = true;
        l0.wave = new double[]{6.0, 34.0, 6.0};
        l0.fold = new double[]{6.0, 22.0, 7.0};
        l0.rays = new double[]{1.6, 3.0, 0.50};
        l0.rows = new double[][]{
                row(0.00, rgb(0x6FE8D0), 0.0), row(0.06, rgb(0xE8FFFF), 0.72),
                row(0.30, rgb(0x5FE8C8), 0.52), row(0.65, rgb(0x46B4E8), 0.26),
                row(1.00, rgb(0x9070FF), 0.0)
        };
        l0.breath = new double[]{8.0, 16.0};
        l0.segDeg = 1.6;
        Motes l1 = new Motes();
        l1.pass = 0;
        l1.bloom = new double[]{2.6, 0.30};
        l1.shape = 1;
        l1.n = 200;
        l1.life = new double[]{2.0, 5.0};
        l1.el = new double[]{4, 70};
        l1.vEl = new double[]{-0.4, -0.1};
        l1.vAz = new double[]{-0.3, 0.3};
        l1.swirl = new double[]{0.4, 0.2, 0.4};
        l1.size = new double[]{0.35, 0.7};
        l1.width = new double[]{0.07, 0.09};
        l1.cols = new double[][]{rgb(0xF0FFFF)};
        l1.alpha = 0.9;
        l1.fade = new double[]{0.4, 0.4};
        l1.twinkle = 2.2;
        t.layers = new Layer[]{l0, l1};

        // style 5 is MOON, with a three-number halo and no pulse.
        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 5;
        h0.r = 3.6;
        h0.core = rgb(0xF8FDFF);
        h0.edge = rgb(0xC8E8F8);
        h0.alpha = 1.0;
        h0.soft = 1.6;
        h0.halo = new double[]{9.0, 0.7, 0.42};
        // Uses the same five colours and f positions as the sky curtains, but the middle alphas
        // are higher: 0.80, 0.58, 0.32 against 0.72, 0.52, 0.26.
        Curtains h1 = new Curtains();
        h1.pass = 0;
        h1.part = 2;
        h1.style = 1;
        h1.n = 16;
        h1.arc = new double[]{18, 30};
        h1.base = new double[]{20, 34};
        h1.height = new double[]{36, 48};
        h1.lean = new double[]{-3.0, 3.0};
        h1.drift = new double[]{2.0, 3.0};
        h1.even = true;
        h1.wave = new double[]{2.5, 14.0, 5.0};
        h1.fold = new double[]{3.0, 9.0, 6.0};
        h1.rays = new double[]{2.0, 3.0, 0.55};
        h1.rows = new double[][]{
                row(0.00, rgb(0x6FE8D0), 0.0), row(0.06, rgb(0xE8FFFF), 0.80),
                row(0.30, rgb(0x5FE8C8), 0.58), row(0.65, rgb(0x46B4E8), 0.32),
                row(1.00, rgb(0x9070FF), 0.0)
        };
        h1.breath = new double[]{6, 12};
        h1.segDeg = 1.2;
        t.heart = new Layer[]{h0, h1};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x14243A);
        t.lightTint = new double[]{0.72, 0.90, 1.0};
        t.lightLevel = 0.52;
        t.ambient = rgb(0x1E3656);
        return t;
    }

    /**
     * Builds fighting. It has a strata field lit through its rim values and a SPARK mote layer.
     * Its heart is a SUN disc with bars, energy Rays and a PULSE ring.
     */
    private static Type fighting() {
        Type t = new Type("fighting", "The War Sun");
        t.top = rgb(0x190809);
        t.mid = rgb(0x4C1810);
        t.horizon = rgb(0xFFA060);
        t.bottom = rgb(0x240A08);
        t.h0 = 0.04;
        t.hb = 0.26;
        t.m0 = 0.12;
        t.m1 = 0.70;
        t.bb = 0.40;
        t.glowEl = 3;
        t.glowCol = rgb(0xFF8A44);
        t.p1 = 5;
        t.a1 = 0.22;
        t.p2 = 24;
        t.a2 = 0.36;
        t.heartGlow = new double[]{1.0, 138.0 / 255, 68.0 / 255, 8.0, 0.07, 18.0, 0.55};
        t.horizonBand = new double[]{1.0, 128.0 / 255, 64.0 / 255, 0.2, 8.0};
        t.stars = 0.0;
        t.seamCol = rgb(0xFF9A50);

        Field f0 = new Field();
        f0.kind = "strata";
        f0.add = false;
        f0.col = rgb(0x14070A);
        f0.lit = rgb(0xFF7A3A);
        f0.litK = 0.0;
        f0.rimK = 0.55;
        f0.rimToHeart = true;
        f0.rimP = 4.0;
        f0.scale = new double[]{1.3, 10, 1.3};
        f0.drift = 0.8;
        f0.lo = 0.50;
        f0.hi = 0.68;
        f0.amp = 0.80;
        f0.el = new double[]{8, 13, 46, 60};
        t.fields = new Field[]{f0};

        Motes l0 = new Motes();
        l0.pass = 0;
        l0.bloom = new double[]{2.8, 0.25};
        l0.shape = 0;
        l0.n = 360;
        l0.life = new double[]{2.0, 4.5};
        l0.el = new double[]{-10, 40};
        l0.vEl = new double[]{5.0, 11.0};
        l0.vAz = new double[]{-3.0, 3.0};
        l0.swirl = new double[]{3.0, 0.2, 0.4};
        l0.trail = 0.25;
        l0.len = new double[]{1.0, 2.6};
        l0.width = new double[]{0.10, 0.16};
        l0.fade = new double[]{0.10, 0.40};
        l0.cols = new double[][]{rgb(0xB8401E), rgb(0xFFA050), rgb(0xFFE8C8)};
        l0.alpha = 0.95;
        t.layers = new Layer[]{l0};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 4;
        h0.r = 9.0;
        h0.core = rgb(0xFFF2D8);
        h0.edge = rgb(0xFF6A30);
        h0.alpha = 1.0;
        h0.soft = 3.0;
        h0.pulse = new double[]{0.10, 1.2};
        // Eight numbers: one value, three n/255 channels (≈0.141, ≈0.031, ≈0.024), then four
        // values. Only this disc sets bars.
        h0.bars = new double[]{3.0, 36.0 / 255, 8.0 / 255, 6.0 / 255, 0.88, 0.55, 1.05, 0.8};
        // Energy layer of fighting, at heart index 1. Its surgeSpeed of 120 is far above the other
        // Rays, which range from 8 to 30.
        Rays h1 = new Rays();
        h1.pass = 0;
        h1.energy = true;
        h1.part = 2;
        h1.n = 36;
        h1.spread = 360;
        h1.len = new double[]{45.0, 110.0};
        h1.r0 = 9.5;
        h1.w0 = 0.9;
        h1.w1 = 7.0;
        h1.col = rgb(0xFFC090);
        h1.alpha = 0.22;
        h1.fadePow = 1.1;
        h1.fadeIn = 6.0;
        h1.beat = 1.2;
        h1.surgeSpeed = 120;
        h1.surgeW = 9;
        h1.surgeA = 0.38;
        h1.wobble = 2.0;
        h1.turn = 0.6;
        // PULSE ring with a single trail row {0, 1.0}. minR 10 lies just beyond the disc's r of 9
        // and the Rays' r0 of 9.5.
        Rings h2 = new Rings();
        h2.pass = 0;
        h2.part = 2;
        h2.bloom = new double[]{2.6, 0.30};
        h2.mode = 8;
        h2.period = new double[]{1.2};
        h2.dur = 1.0;
        h2.minR = 10.0;
        h2.maxR = new double[]{110.0};
        h2.width = new double[]{0.9};
        h2.grow = 1.2;
        h2.col = rgb(0xFFD0A8);
        h2.alpha = new double[]{0.55};
        h2.fadePow = 1.0;
        h2.trail = new double[][]{{0, 1.0}};
        h2.segs = 120;
        t.heart = new Layer[]{h0, h1, h2};
        // energyLayer 1 with energyInHeart true selects the Rays h1.
        t.energyLayer = 1;
        t.energyInHeart = true;
        t.fog = rgb(0x34140F);
        t.lightTint = new double[]{1.0, 0.76, 0.62};
        t.lightLevel = 0.52;
        t.ambient = rgb(0x5A2A1E);
        return t;
    }

    /**
     * Builds poison. It has a fumes field with its own litEl, an energy BUBBLE layer and LANE
     * ribbons on the VEIL pass. Its heart is a MOON disc, INK ribbons and RIPPLE rings.
     */
    private static Type poison() {
        Type t = new Type("poison", "The Toxic Bloom");
        t.top = rgb(0x12041A);
        t.mid = rgb(0x300E3C);
        t.horizon = rgb(0xB4E050);
        t.bottom = rgb(0x18081E);
        t.h0 = 0.03;
        t.hb = 0.26;
        t.m0 = 0.12;
        t.m1 = 0.72;
        t.bb = 0.40;
        t.glowEl = 2;
        t.glowCol = rgb(0xB6FF5C);
        t.p1 = 4;
        t.a1 = 0.32;
        t.p2 = 30;
        t.a2 = 0.28;
        t.heartGlow = new double[]{166.0 / 255, 1.0, 76.0 / 255, 8.0, 0.06, 24.0, 0.45};
        t.horizonBand = new double[]{166.0 / 255, 240.0 / 255, 90.0 / 255, 0.16, 7.0};
        t.stars = 0.0;
        t.seamCol = rgb(0xB6FF5C);

        Field f0 = new Field();
        f0.kind = "fumes";
        f0.add = false;
        f0.heart = true;
        f0.col = rgb(0x34103E);
        f0.lit = rgb(0x8CE048);
        f0.litK = 0.45;
        f0.litEl = new double[]{1, 22};
        f0.scale = new double[]{2.6, 3.4, 2.6};
        f0.drift = 2.5;
        f0.swirl = 1.8;
        f0.rise = 0.008;
        f0.lo = 0.40;
        f0.hi = 0.72;
        f0.amp = 0.82;
        f0.el = new double[]{-60, -40, 72, 80};
        t.fields = new Field[]{f0};

        Motes l0 = new Motes();
        l0.pass = 0;
        l0.energy = true;
        l0.shape = 5;
        l0.n = 200;
        l0.life = new double[]{4.0, 9.0};
        l0.el = new double[]{-8, 60};
        l0.vEl = new double[]{1.5, 4.0};
        l0.vAz = new double[]{-0.6, 0.6};
        l0.swirl = new double[]{1.0, 0.2, 0.5};
        l0.size = new double[]{0.5, 1.3};
        l0.width = new double[]{0.14, 0.18};
        l0.cols = new double[][]{rgb(0xB6FF5C), rgb(0xE8FF8A)};
        l0.alpha = 0.85;
        // fade is {0.15, 0.00}; unlike the range fields, fade need not be in ascending order.
        l0.fade = new double[]{0.15, 0.00};

        // pass 1 is VEIL and mode 1 is LANE. Following rim()'s layout, 0.45 is alpha and 0.24 is
        // width.
        Ribbons l1 = new Ribbons();
        l1.pass = 1;
        l1.bloom = new double[]{2.6, 0.30};
        l1.mode = 1;
        l1.n = 10;
        l1.len = new double[]{30, 60};
        l1.elC = new double[]{6, 30};
        l1.amp = new double[]{2.0, 5.0};
        l1.wl = new double[]{25, 45};
        l1.speed = new double[]{1.0, 2.2};
        l1.hw = new double[]{1.4, 2.6, 1.2};
        l1.col = rgb(0x34103E);
        l1.alpha = new double[]{0.50};
        l1.life = new double[]{12.0, 20.0};
        l1.segDeg = 2.0;
        l1.rim = rim(rgb(0xA6F05A), 0.45, 0.24);
        t.layers = new Layer[]{l0, l1};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 5;
        h0.r = 5.0;
        h0.core = rgb(0xEAFFB4);
        h0.edge = rgb(0x7CD02C);
        h0.alpha = 0.95;
        h0.soft = 3.0;
        h0.pulse = new double[]{0.30, 2.2};
        h0.halo = new double[]{7.5, 0.80, 0.45};
        // mode 4 is INK with speed {0, 0}. It uses base instead of elC, as dark's INK layer also
        // does.
        Ribbons h1 = new Ribbons();
        h1.pass = 1;
        h1.part = 2;
        h1.bloom = new double[]{2.6, 0.30};
        h1.hot = 0.20;
        h1.mode = 4;
        h1.n = 12;
        h1.even = true;
        h1.len = new double[]{40, 60};
        h1.base = new double[]{6, 22};
        h1.amp = new double[]{1.4, 3.0};
        h1.wl = new double[]{12, 20};
        h1.speed = new double[]{0, 0};
        h1.hw = new double[]{2.6, 1.6, 0.3};
        h1.col = rgb(0x22082C);
        h1.alpha = new double[]{0.82};
        h1.life = new double[]{8.0, 14.0};
        h1.segDeg = 1.5;
        h1.rim = rim(rgb(0xA6F05A), 0.8, 0.26);
        // RIPPLE with n 6, cap 12 and maxR {4, 8}, smaller than water's {7, 14}.
        Rings h2 = new Rings();
        h2.pass = 0;
        h2.part = 2;
        h2.bloom = new double[]{2.4, 0.25};
        h2.mode = 9;
        h2.n = 6;
        h2.cap = 12;
        h2.period = new double[]{1.8, 3.0};
        h2.maxR = new double[]{4.0, 8.0};
        h2.width = new double[]{0.30};
        h2.col = rgb(0xC8FF7A);
        h2.alpha = new double[]{0.60};
        h2.segs = 40;
        t.heart = new Layer[]{h0, h1, h2};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x241830);
        t.fogDist = new double[]{36, 230};
        t.lightTint = new double[]{0.86, 0.94, 0.80};
        t.lightLevel = 0.48;
        t.ambient = rgb(0x3A2244);
        return t;
    }

    /**
     * Builds ground. It has a billow field whose under has a negative r, a WALL curtain layer on
     * VEIL and WIND ribbons as the energy layer. Its heart is a SUN disc, Rays and a second WALL
     * set.
     */
    private static Type ground() {
        Type t = new Type("ground", "The Haboob");
        t.top = rgb(0x1C130A);
        t.mid = rgb(0x3A2814);
        t.horizon = rgb(0xE6B86C);
        t.bottom = rgb(0x2A1C10);
        t.h0 = 0.03;
        t.hb = 0.24;
        t.m0 = 0.20;
        t.m1 = 0.80;
        t.bb = 0.40;
        t.glowEl = 14;
        t.glowCol = rgb(0xFFD9A0);
        t.p1 = 5;
        t.a1 = 0.12;
        t.p2 = 30;
        t.a2 = 0.22;
        t.heartGlow = new double[]{1.0, 200.0 / 255, 128.0 / 255, 8.0, 0.06, 22.0, 0.45};
        t.horizonBand = new double[]{240.0 / 255, 192.0 / 255, 112.0 / 255, 0.12, 7.0};
        t.stars = 0.0;
        t.seamCol = rgb(0xF0C070);

        Field f0 = new Field();
        f0.kind = "billow";
        f0.add = false;
        f0.heart = true;
        f0.col = rgb(0x241608);
        f0.lit = rgb(0x8A6438);
        // Gives {r, g, b, 0.45, -4, 20}.
        f0.under = under(rgb(0xE6B470), 0.45, -4, 20);
        f0.scale = new double[]{2.2, 3.0, 2.2};
        f0.drift = 2.6;
        f0.swirl = 1.6;
        f0.rise = 0.01;
        f0.lo = 0.30;
        f0.hi = 0.76;
        f0.amp = 0.78;
        f0.el = new double[]{-70, -50, 78, 84};
        t.fields = new Field[]{f0};

        // style 2 is WALL on pass 1. lean is {0, 0}, and this is the one Curtains that leaves even
        // false.
        Curtains l0 = new Curtains();
        l0.pass = 1;
        l0.style = 2;
        l0.n = 7;
        l0.arc = new double[]{60, 110};
        l0.base = new double[]{-8, -4};
        l0.height = new double[]{14.0, 24.0};
        l0.lean = new double[]{0.0, 0.0};
        l0.drift = new double[]{1.5, 2.8};
        l0.wave = new double[]{3.0, 18.0, 6.0};
        l0.rows = new double[][]{
                row(0.00, rgb(0x3E2A18), 0.78), row(0.45, rgb(0x4A3420), 0.58), row(1.00, rgb(0x5A4028), 0.0)
        };
        l0.breath = new double[]{10, 18};
        l0.segDeg = 2.0;
        // mode 0 is WIND, and this is the energy layer (energyLayer 1 in layers). It sets dash {8,
        // 3}, heading 300, turn 600 and a five-number bend, whereas flying's WIND uses heading
        // 140, turn 300 and flutter instead of dash.
        Ribbons l1 = new Ribbons();
        l1.pass = 0;
        l1.energy = true;
        l1.bloom = new double[]{2.4, 0.22};
        l1.mode = 0;
        l1.n = 42;
        l1.len = new double[]{30, 70};
        l1.tilt = new double[]{12, 75};
        l1.speed = new double[]{22, 36};
        l1.hw = new double[]{0.5, 1.2, 0.3};
        l1.col = rgb(0xF4D8A0);
        l1.alpha = new double[]{0.58};
        l1.life = new double[]{3.5, 6.0};
        l1.segDeg = 2.0;
        l1.dash = new double[]{8, 3};
        l1.heading = 300;
        l1.turn = 600;
        l1.bend = new double[]{1.5, 4.0, 25, 45, 0.9};
        t.layers = new Layer[]{l0, l1};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 4;
        h0.r = 6.0;
        h0.core = rgb(0xFFE8B8);
        h0.edge = rgb(0xD88A40);
        h0.alpha = 0.90;
        h0.soft = 4.5;
        Rays h1 = new Rays();
        h1.pass = 0;
        h1.part = 2;
        h1.n = 18;
        h1.spread = 360;
        h1.len = new double[]{34.0, 64.0};
        h1.r0 = 6.5;
        h1.w0 = 1.0;
        h1.w1 = 7.5;
        h1.col = rgb(0xFFD890);
        h1.alpha = 0.20;
        h1.fadePow = 1.0;
        h1.fadeIn = 4.0;
        h1.beat = 7.0;
        h1.surgeSpeed = 26;
        h1.surgeW = 10;
        h1.surgeA = 0.10;
        h1.wobble = 2.0;
        h1.turn = 1.2;
        Curtains h2 = new Curtains();
        h2.pass = 1;
        h2.part = 2;
        h2.style = 2;
        h2.n = 9;
        h2.even = true;
        h2.arc = new double[]{44, 64};
        h2.base = new double[]{36, 44};
        h2.height = new double[]{24.0, 32.0};
        h2.lean = new double[]{-4.0, 4.0};
        h2.drift = new double[]{4.0, 6.0};
        h2.wave = new double[]{3.0, 14.0, 6.0};
        h2.rows = new double[][]{
                row(0.00, rgb(0x241608), 0.85), row(0.55, rgb(0x7A5630), 0.62), row(1.00, rgb(0xFFD890), 0.0)
        };
        h2.breath = new double[]{8, 14};
        h2.segDeg = 2.0;
        t.heart = new Layer[]{h0, h1, h2};
        t.energyLayer = 1;
        t.energyInHeart = false;
        t.fog = rgb(0x5E4630);
        t.fogDist = new double[]{28, 200};
        t.lightTint = new double[]{1.0, 0.88, 0.70};
        t.lightLevel = 0.50;
        t.ambient = rgb(0x5E4630);
        return t;
    }

    /**
     * Builds flying. It has a low cloudsea field, an additive cirrus field and WIND ribbons as the
     * energy layer. Its heart is two CORE discs plus SPIRAL ribbons.
     */
    private static Type flying() {
        Type t = new Type("flying", "The Eye of the Gale");
        t.top = rgb(0x0E1A48);
        t.mid = rgb(0x2C468E);
        t.horizon = rgb(0xECEAFF);
        t.bottom = rgb(0xCCC8F0);
        t.h0 = 0.02;
        t.hb = 0.26;
        t.m0 = 0.16;
        t.m1 = 0.80;
        t.bb = 0.06;
        t.glowEl = 5;
        t.glowCol = rgb(0xFFF4DE);
        t.p1 = 5;
        t.a1 = 0.22;
        t.p2 = 40;
        t.a2 = 0.50;
        t.heartGlow = new double[]{221.0 / 255, 235.0 / 255, 1.0, 8.0, 0.06, 26.0, 0.42};
        t.stars = 0.0;
        t.seamCol = rgb(0xE8E6FF);

        Field f0 = new Field();
        f0.kind = "cloudsea";
        f0.add = false;
        f0.col = rgb(0x7A7AA6);
        f0.lit = rgb(0xF8F6FF);
        f0.litK = 1.0;
        f0.scale = new double[]{5, 9, 5};
        f0.drift = 1.4;
        f0.lo = 0.25;
        f0.hi = 0.75;
        f0.amp = 1.0;
        // el reaches -91, below -90, and tops out at -0.5.
        f0.el = new double[]{-91, -90, -3, -0.5};
        Field f1 = new Field();
        f1.kind = "cirrus";
        f1.add = true;
        f1.heart = true;
        f1.col = rgb(0x7890D8);
        f1.lit = rgb(0x7890D8);
        f1.scale = new double[]{2.6, 7, 2.6};
        f1.drift = 5.0;
        f1.swirl = 2.2;
        f1.lo = 0.48;
        f1.hi = 0.80;
        f1.amp = 0.60;
        f1.el = new double[]{-30, -10, 76, 84};
        t.fields = new Field[]{f0, f1};

        Ribbons l0 = new Ribbons();
        l0.pass = 0;
        l0.energy = true;
        // Five entries: the last three are channels 156/255 ≈ 0.612, 144/255 ≈ 0.565 and 232/255 ≈
        // 0.910.
        l0.bloom = new double[]{2.4, 0.34, 156.0 / 255, 144.0 / 255, 232.0 / 255};
        l0.mode = 0;
        l0.n = 32;
        l0.len = new double[]{34, 80};
        l0.tilt = new double[]{14, 80};
        l0.speed = new double[]{20, 34};
        l0.hw = new double[]{0.8, 2.0, 0.4};
        l0.col = rgb(0xF6F4FF);
        l0.alpha = new double[]{0.38};
        l0.life = new double[]{4.0, 8.0};
        l0.segDeg = 2.0;
        l0.heading = 140;
        l0.turn = 300;
        l0.flutter = true;
        l0.bend = new double[]{2.0, 5.0, 40, 70, 0.6};
        t.layers = new Layer[]{l0};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 5;
        h0.r = 6.5;
        h0.core = rgb(0xF8FCFF);
        h0.edge = rgb(0xA8CCFF);
        h0.alpha = 0.45;
        h0.soft = 4.0;
        // A second Disc, also with part 1. glare ends in 0.0 here, against 1.2 to 2.0 on the other
        // glare arrays.
        Disc h1 = new Disc();
        h1.pass = 0;
        h1.part = 1;
        h1.style = 4;
        h1.r = 1.8;
        h1.core = rgb(0xFFFFFF);
        h1.edge = rgb(0xFFF4DE);
        h1.alpha = 1.0;
        h1.soft = 1.2;
        h1.glare = new double[]{14.0, 0.22, 0.60, 2.0, 0.0};
        // mode 11 is SPIRAL. segDeg 6 is the largest segDeg in the file and is shared only with
        // dark's SPIRAL.
        Ribbons h2 = new Ribbons();
        h2.pass = 0;
        h2.part = 2;
        h2.bloom = new double[]{2.4, 0.32, 156.0 / 255, 168.0 / 255, 240.0 / 255};
        h2.mode = 11;
        h2.n = 7;
        h2.th = new double[]{50, 7};
        h2.wind = 330;
        h2.spin = 9;
        h2.hwK = 0.06;
        h2.hw = new double[]{0.5, 1.0, 0.7};
        h2.flow = new double[]{16, 14, 0.55};
        h2.col = rgb(0xF6F4FF);
        h2.alpha = new double[]{0.48};
        h2.segDeg = 6;
        t.heart = new Layer[]{h0, h1, h2};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x8E8AB8);
        t.lightTint = new double[]{0.88, 0.90, 1.0};
        t.lightLevel = 0.56;
        t.ambient = rgb(0x5A6496);
        return t;
    }

    /**
     * Builds psychic. It has no fields and a sky DASH layer with steps set. Its heart is an EYE
     * disc plus a seven-ring MANDALA energy layer.
     */
    private static Type psychic() {
        Type t = new Type("psychic", "The Third Eye");
        t.top = rgb(0x16051F);
        t.mid = rgb(0x4A1452);
        t.horizon = rgb(0xFFB0D8);
        t.bottom = rgb(0x200826);
        t.h0 = 0.03;
        t.hb = 0.24;
        t.m0 = 0.13;
        t.m1 = 0.75;
        t.bb = 0.40;
        t.glowEl = 5;
        t.glowCol = rgb(0xFFCCE4);
        t.p1 = 5;
        t.a1 = 0.2;
        t.p2 = 30;
        t.a2 = 0.30;
        t.heartGlow = new double[]{1.0, 138.0 / 255, 208.0 / 255, 8.0, 0.06, 24.0, 0.45};
        t.horizonBand = new double[]{1.0, 144.0 / 255, 200.0 / 255, 0.14, 7.0};
        t.stars = 0.35;
        t.starClear = 30;
        t.seamCol = rgb(0xFF9AD0);
        t.fields = new Field[0];

        Motes l0 = new Motes();
        l0.pass = 0;
        l0.bloom = new double[]{2.6, 0.25};
        // shape 4 is DASH, and this is the only Motes with steps. vAz is {0, 0}.
        l0.shape = 4;
        l0.n = 260;
        l0.life = new double[]{5.0, 9.0};
        l0.el = new double[]{-6, 60};
        l0.vEl = new double[]{1.4, 2.8};
        l0.vAz = new double[]{0, 0};
        l0.swirl = new double[]{0.0, 0.1, 0.1};
        l0.size = new double[]{0.4, 0.8};
        l0.width = new double[]{0.10, 0.12};
        l0.cols = new double[][]{rgb(0xFF8FB9), rgb(0xFFE0EF)};
        l0.alpha = 0.8;
        l0.fade = new double[]{0.15, 0.30};
        l0.steps = 0.9;

        t.layers = new Layer[]{l0};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.bloom = new double[]{2.8, 0.32};
        h0.hot = 0.20;
        // style 7 is EYE, and r, core, edge, alpha and soft stay at their defaults. lid's first
        // entry, 0xFF / 255.0, equals 1.0.
        h0.style = 7;
        h0.lens = new double[]{11.0, 5.2};
        h0.blink = new double[]{7.0, 0.40};
        h0.lid = new double[]{0xFF / 255.0, 232 / 255.0, 246 / 255.0, 0.95, 0.42};
        h0.iris = new double[]{4.6, 1, 230 / 255.0, 246 / 255.0, 216 / 255.0, 60 / 255.0, 160 / 255.0, 1, 1};
        h0.pupil = 1.9;
        h0.look = new double[]{1.6, 0.8};
        // mode 10 is MANDALA. radii, width, ticks, tickLen and spin each hold seven entries, one
        // per radius, and spin alternates sign: 7, -5, 3.6, and so on.
        Rings h1 = new Rings();
        h1.pass = 0;
        h1.energy = true;
        h1.part = 2;
        h1.bloom = new double[]{2.6, 0.28};
        h1.mode = 10;
        h1.radii = new double[]{8.0, 13.0, 19.0, 26.0, 34.0, 44.0, 56.0};
        h1.width = new double[]{0.26, 0.28, 0.30, 0.32, 0.34, 0.36, 0.38};
        h1.ticks = new double[]{8, 12, 18, 24, 30, 36, 48};
        h1.tickLen = new double[]{1.2, 1.5, 1.8, 2.1, 2.5, 2.8, 3.2};
        h1.spin = new double[]{7, -5, 3.6, -2.8, 2.0, -1.5, 1.1};
        h1.col = rgb(0xFFE0EF);
        h1.alpha = new double[]{0.62};
        h1.wave = 3.0;
        h1.segs = 160;
        t.heart = new Layer[]{h0, h1};
        t.energyLayer = 1;
        t.energyInHeart = true;
        t.fog = rgb(0x34122E);
        t.lightTint = new double[]{1.0, 0.80, 0.94};
        t.lightLevel = 0.52;
        t.ambient = rgb(0x5A2256);
        return t;
    }

    /**
     * Builds bug. It has a low haze field, SWARM ribbons as the energy layer, and a heart of a
     * pulsing SUN disc plus the file's only Lattice.
     */
    private static Type bug() {
        Type t = new Type("bug", "The Hive");
        t.top = rgb(0x0C1206);
        t.mid = rgb(0x283210);
        t.horizon = rgb(0xE0DC66);
        t.bottom = rgb(0x121806);
        t.h0 = 0.03;
        t.hb = 0.24;
        t.m0 = 0.14;
        t.m1 = 0.78;
        t.bb = 0.40;
        t.glowEl = 6;
        t.glowCol = rgb(0xF2FFC2);
        t.p1 = 5;
        t.a1 = 0.28;
        t.p2 = 30;
        t.a2 = 0.30;
        t.heartGlow = new double[]{1.0, 224.0 / 255, 112.0 / 255, 8.0, 0.06, 24.0, 0.45};
        t.horizonBand = new double[]{232.0 / 255, 224.0 / 255, 112.0 / 255, 0.12, 7.0};
        t.stars = 0.0;
        t.seamCol = rgb(0xE8F070);

        Field f0 = new Field();
        f0.kind = "haze";
        f0.add = false;
        f0.col = rgb(0x4A5218);
        f0.lit = rgb(0xC8C850);
        f0.litK = 0.0;
        f0.scale = new double[]{2.0, 4, 2.0};
        f0.drift = 0.9;
        f0.lo = 0.35;
        f0.hi = 0.75;
        f0.amp = 0.35;
        f0.el = new double[]{-6, 0, 16, 30};
        t.fields = new Field[]{f0};

        Ribbons l0 = new Ribbons();
        l0.pass = 0;
        l0.energy = true;
        l0.bloom = new double[]{2.6, 0.26};
        // mode 2 is SWARM, and morph 0.25 replaces the 0.05 default. dots holds three numbers,
        // {120, 0.70, 0.15}, and is set only here.
        l0.mode = 2;
        l0.n = 10;
        l0.even = true;
        l0.len = new double[]{60, 110};
        l0.elC = new double[]{8, 50};
        l0.amp = new double[]{6, 14};
        l0.wl = new double[]{26, 42};
        l0.speed = new double[]{8, 14};
        l0.morph = 0.25;
        l0.dots = new double[]{120, 0.70, 0.15};
        l0.col = rgb(0xF4FFA0);
        l0.edge = rgb(0xC9D84A);
        l0.alpha = new double[]{0.95};
        l0.life = new double[]{14, 24};
        l0.segDeg = 1.0;
        t.layers = new Layer[]{l0};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 4;
        h0.r = 4.2;
        h0.core = rgb(0xFFFFE0);
        h0.edge = rgb(0xF0C030);
        h0.alpha = 1.0;
        h0.soft = 2.6;
        h0.pulse = new double[]{0.28, 1.4};
        // Lattice with r0 7 below r1 46 and cell 3.4.
        Lattice h1 = new Lattice();
        h1.pass = 0;
        h1.part = 2;
        h1.bloom = new double[]{2.6, 0.30};
        h1.cell = 3.4;
        h1.r0 = 7.0;
        h1.r1 = 46.0;
        h1.spin = 1.5;
        h1.wavePeriod = 2.8;
        h1.waveLen = 16.0;
        h1.width = 0.20;
        h1.base = 0.22;
        h1.crest = 0.75;
        h1.fill = 0.30;
        h1.col = rgb(0xFFE070);
        h1.fillCol = rgb(0xFFB820);
        t.heart = new Layer[]{h0, h1};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x262C10);
        t.lightTint = new double[]{0.92, 1.0, 0.74};
        t.lightLevel = 0.50;
        t.ambient = rgb(0x3E4618);
        return t;
    }

    /**
     * Builds rock. It has no fields, a falling SPARK energy layer and a sky Belt on the BOTH pass.
     * Its heart is a SHATTERED disc plus a Belt with ringR set.
     */
    private static Type rock() {
        Type t = new Type("rock", "The Shattered Moon");
        t.top = rgb(0x0E0B08);
        t.mid = rgb(0x32281F);
        t.horizon = rgb(0xE0C694);
        t.bottom = rgb(0x1A1612);
        t.h0 = 0.03;
        t.hb = 0.24;
        t.m0 = 0.14;
        t.m1 = 0.78;
        t.bb = 0.40;
        t.glowEl = 12;
        t.glowCol = rgb(0xFFE6BA);
        t.p1 = 5;
        t.a1 = 0.16;
        t.p2 = 30;
        t.a2 = 0.26;
        t.heartGlow = new double[]{1.0, 216.0 / 255, 160.0 / 255, 8.0, 0.05, 26.0, 0.4};
        t.horizonBand = new double[]{240.0 / 255, 208.0 / 255, 152.0 / 255, 0.12, 7.0};
        t.stars = 0.45;
        t.starClear = 24;
        t.seamCol = rgb(0xF0B060);
        t.fields = new Field[0];

        // Energy layer of 40 SPARK motes. vEl {-40, -22} is negative at both ends, and the layer
        // uses len {8, 18} with size left null.
        Motes l0 = new Motes();
        l0.pass = 0;
        l0.energy = true;
        l0.bloom = new double[]{3.0, 0.30};
        l0.hot = 0.15;
        l0.shape = 0;
        l0.n = 40;
        l0.life = new double[]{0.8, 1.8};
        l0.el = new double[]{20, 80};
        l0.vEl = new double[]{-40, -22};
        l0.vAz = new double[]{-8.0, 8.0};
        l0.swirl = new double[]{0.0, 0.1, 0.1};
        l0.trail = 0.32;
        l0.len = new double[]{8, 18};
        l0.width = new double[]{0.25, 0.35};
        l0.cols = new double[][]{rgb(0x7A6A3A), rgb(0xFF9A40), rgb(0xFFF0C8)};
        l0.alpha = 1.0;
        l0.fade = new double[]{0.10, 0.35};

        // pass 2 is BOTH, and this is the only layer on that pass. ringR keeps its NaN default
        // here.
        Belt l1 = new Belt();
        l1.pass = 2;
        l1.n = 600;
        l1.tilt = 26.0;
        l1.node = 200;
        l1.band = 3.4;
        l1.size = new double[]{0.3, 1.1};
        l1.spin = new double[]{8, 40};
        l1.drift = 0.9;
        l1.dark = rgb(0x17130F);
        l1.darkA = 0.90;
        l1.lit = rgb(0xF0D098);
        l1.litA = 0.65;
        l1.litByHeart = true;
        t.layers = new Layer[]{l0, l1};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        // style 8 is SHATTERED. nCracks is 9 and cracks follows the ten-number layout.
        h0.style = 8;
        h0.r = 7.0;
        h0.core = rgb(0xFFF4E2);
        h0.edge = rgb(0xC0AE92);
        h0.alpha = 1.0;
        h0.soft = 1.2;
        h0.nCracks = 9;
        h0.cracks = new double[]{
                26.0 / 255, 18.0 / 255, 12.0 / 255, 0.92, 0.32,
                255.0 / 255, 160.0 / 255, 64.0 / 255, 1.0, 0.3
        };
        h0.halo = new double[]{10.0, 0.90, 0.34};
        // The heart belt sets ringR 14 and leaves tilt, node and litByHeart at their defaults.
        Belt h1 = new Belt();
        h1.pass = 0;
        h1.part = 2;
        h1.n = 260;
        h1.ringR = 14.0;
        h1.band = 3.5;
        h1.size = new double[]{0.4, 1.4};
        h1.spin = new double[]{10.0, 60.0};
        h1.drift = 3.0;
        h1.dark = rgb(0x1A140F);
        h1.darkA = 0.92;
        h1.lit = rgb(0xFFD8A0);
        h1.litA = 0.8;
        t.heart = new Layer[]{h0, h1};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x2E2620);
        t.lightTint = new double[]{1.0, 0.92, 0.78};
        t.lightLevel = 0.52;
        t.ambient = rgb(0x4A4034);
        return t;
    }

    /**
     * Builds ghost. It has two billow fields, a BANK curtain layer on VEIL and WISP ribbons as the
     * energy layer. Its heart is a MOON disc plus a second WISP set with oneWay.
     */
    private static Type ghost() {
        Type t = new Type("ghost", "The Wraith Moon");
        t.top = rgb(0x08060F);
        t.mid = rgb(0x1C1530);
        t.horizon = rgb(0xA096C2);
        t.bottom = rgb(0x3E3454);
        t.h0 = 0.02;
        t.hb = 0.20;
        t.m0 = 0.15;
        t.m1 = 0.78;
        t.bb = 0.60;
        t.glowEl = 8;
        t.glowCol = rgb(0xDCD2FF);
        t.p1 = 4;
        t.a1 = 0.1;
        t.p2 = 40;
        t.a2 = 0.26;
        t.heartGlow = new double[]{202.0 / 255, 190.0 / 255, 1.0, 8.0, 0.05, 30.0, 0.42};
        t.stars = 0.08;
        t.starClear = 20;
        t.seamCol = rgb(0xC8B8FF);

        // f0 sits low (el -90 to 6) without the heart flag; f1 is the heart field, higher up.
        Field f0 = new Field();
        f0.kind = "billow";
        f0.add = false;
        f0.col = rgb(0x5A5078);
        f0.lit = rgb(0xD0C6EE);
        f0.scale = new double[]{2.4, 5, 2.4};
        f0.drift = 1.2;
        f0.rise = 0.01;
        f0.lo = 0.30;
        f0.hi = 0.80;
        f0.amp = 0.88;
        f0.el = new double[]{-90, -89, -2, 6};
        Field f1 = new Field();
        f1.kind = "billow";
        f1.add = false;
        f1.heart = true;
        f1.col = rgb(0x0E0A1A);
        f1.lit = rgb(0x3A3258);
        f1.scale = new double[]{2.0, 3, 2.0};
        f1.drift = 1.6;
        f1.swirl = 1.2;
        f1.rise = 0.004;
        f1.lo = 0.38;
        f1.hi = 0.82;
        f1.amp = 0.60;
        f1.el = new double[]{-30, -10, 74, 82};
        t.fields = new Field[]{f0, f1};

        // style 3 is BANK on pass 1, with drift {-1.5, 1.5} spanning zero.
        Curtains l0 = new Curtains();
        l0.pass = 1;
        l0.style = 3;
        l0.n = 9;
        l0.arc = new double[]{50, 100};
        l0.base = new double[]{-14, -6};
        l0.height = new double[]{12.0, 18.0};
        l0.lean = new double[]{0.0, 0.0};
        l0.drift = new double[]{-1.5, 1.5};
        l0.wave = new double[]{4.0, 20.0, 5.0};
        l0.even = true;
        l0.rows = new double[][]{
                row(0.00, rgb(0xC8C0E4), 0.72), row(0.60, rgb(0xE0DAF6), 0.58), row(1.00, rgb(0xECE8FA), 0.0)
        };
        l0.breath = new double[]{12, 20};
        l0.segDeg = 2.0;
        // mode 3 is WISP and the energy layer (energyLayer 1 in layers). curl is {0.40, 0.70} and
        // curlR is 7.5.
        Ribbons l1 = new Ribbons();
        l1.pass = 0;
        l1.energy = true;
        l1.bloom = new double[]{1.9, 0.30};
        l1.mode = 3;
        l1.n = 24;
        l1.even = true;
        l1.len = new double[]{20, 44};
        l1.elC = new double[]{10, 60};
        l1.amp = new double[]{2.0, 4.0};
        l1.wl = new double[]{18, 30};
        l1.speed = new double[]{3.0, 6.0};
        l1.hw = new double[]{0.6, 2.4, 0.4};
        l1.col = rgb(0xE2D8FF);
        l1.edge = rgb(0x7A5CC4);
        l1.alpha = new double[]{0.46};
        l1.life = new double[]{12.0, 20.0};
        l1.segDeg = 0.6;
        l1.curl = new double[]{0.40, 0.70};
        l1.curlR = 7.5;
        t.layers = new Layer[]{l0, l1};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 5;
        h0.r = 5.5;
        h0.core = rgb(0xF2EEFF);
        h0.edge = rgb(0xB0A4DC);
        h0.alpha = 0.92;
        h0.soft = 3.4;
        h0.halo = new double[]{12.0, 2.6, 0.24};
        Ribbons h1 = new Ribbons();
        h1.pass = 0;
        h1.part = 2;
        h1.bloom = new double[]{1.9, 0.32};
        h1.mode = 3;
        h1.n = 10;
        h1.even = true;
        h1.len = new double[]{34, 60};
        h1.elC = new double[]{58, 72};
        h1.amp = new double[]{1.2, 2.6};
        h1.wl = new double[]{24, 40};
        h1.speed = new double[]{5.0, 9.0};
        // oneWay is set only on this layer. The layer otherwise resembles l1, with elC at 58 to 72
        // and curlR 6.0.
        h1.oneWay = true;
        h1.hw = new double[]{0.6, 2.0, 0.4};
        h1.col = rgb(0xEEE6FF);
        h1.edge = rgb(0x7A5CC4);
        h1.alpha = new double[]{0.60};
        h1.life = new double[]{10.0, 16.0};
        h1.segDeg = 1.0;
        h1.curl = new double[]{0.40, 0.70};
        h1.curlR = 6.0;
        t.heart = new Layer[]{h0, h1};
        t.energyLayer = 1;
        t.energyInHeart = false;
        t.fog = rgb(0x3A3052);
        t.fogDist = new double[]{24, 200};
        t.lightTint = new double[]{0.82, 0.80, 1.0};
        t.lightLevel = 0.46;
        t.ambient = rgb(0x3A3256);
        return t;
    }

    /**
     * Builds dragon. It has no fields and two sky COIL ribbons as the energy layer. Its heart is a
     * SUN disc with halo and pulse plus an orbiting COIL pair.
     */
    private static Type dragon() {
        Type t = new Type("dragon", "The Dragon's Pearl");
        t.top = rgb(0x070419);
        t.mid = rgb(0x1E1450);
        t.horizon = rgb(0xF0BC6E);
        t.bottom = rgb(0x100A2A);
        t.h0 = 0.04;
        t.hb = 0.27;
        t.m0 = 0.12;
        t.m1 = 0.74;
        t.bb = 0.40;
        t.glowEl = 3;
        t.glowCol = rgb(0xFFCF5A);
        t.p1 = 5;
        t.a1 = 0.24;
        t.p2 = 30;
        t.a2 = 0.36;
        t.heartGlow = new double[]{1.0, 200.0 / 255, 96.0 / 255, 8.0, 0.05, 26.0, 0.45};
        t.horizonBand = new double[]{1.0, 192.0 / 255, 96.0 / 255, 0.16, 7.0};
        t.stars = 0.55;
        t.starClear = 22;
        t.seamCol = rgb(0xC8A0FF);
        t.fields = new Field[0];

        // mode 5 is COIL with n 2. len, tilt, node, amp, wl, speed, center, sway and alpha each
        // hold two entries to match.
        Ribbons l0 = new Ribbons();
        l0.pass = 0;
        l0.energy = true;
        l0.mode = 5;
        l0.n = 2;
        l0.len = new double[]{150, 110};
        l0.tilt = new double[]{21, 60};
        l0.node = new double[]{90, 40};
        l0.amp = new double[]{6, 5};
        l0.wl = new double[]{52, 40};
        l0.speed = new double[]{0, 9};
        // Mixes a number with Double.NaN. NaN fails every comparison, so Double.isNaN is the test.
        l0.center = new double[]{90, Double.NaN};
        l0.slither = 2.2;
        l0.twistWl = 38.0;
        // Jagged: the first row has three numbers, the second has two.
        l0.sway = new double[][]{{0, 32, 180}, {1.0, 200.0}};
        l0.hw = new double[]{3.4, 7.0, 1.2};
        l0.col = rgb(0xA888FF);
        l0.edge = rgb(0x5A30E0);
        l0.spine = rgb(0xF0E8FF);
        l0.alpha = new double[]{0.8, 0.55};
        // coilAk replaces its default, spine becomes an rgb() triple, and scales() gives {r, g, b,
        // 2.4, 1.5, 0.85}.
        l0.coilAk = new double[]{0.40, 0.75, 1.0};
        l0.segDeg = 1.0;
        l0.scales = scales(rgb(0xFFC048), 2.4, 1.5, 0.85);

        t.layers = new Layer[]{l0};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 4;
        h0.r = 4.2;
        h0.core = rgb(0xFFF8E0);
        h0.edge = rgb(0xFFB838);
        h0.alpha = 1.0;
        h0.soft = 2.6;
        h0.halo = new double[]{7.0, 0.90, 0.45};
        h0.pulse = new double[]{0.15, 2.0};
        // tilt is {0, 0}, node is 0 and 180, orbitR is 16 and 18 (set nowhere else), and center is
        // NaN in both entries.
        Ribbons h1 = new Ribbons();
        h1.pass = 0;
        h1.part = 2;
        h1.mode = 5;
        h1.n = 2;
        h1.len = new double[]{135, 135};
        h1.tilt = new double[]{0.0, 0.0};
        h1.node = new double[]{0.0, 180};
        h1.orbitR = new double[]{16.0, 18.0};
        h1.amp = new double[]{2.0, 2.0};
        h1.wl = new double[]{60, 60};
        h1.speed = new double[]{24, 24};
        h1.center = new double[]{Double.NaN, Double.NaN};
        h1.slither = 2.6;
        h1.twistWl = 30.0;
        // Both rows are {1.0, 1e9}.
        h1.sway = new double[][]{{1.0, 1e9}, {1.0, 1e9}};
        h1.hw = new double[]{2.4, 3.6, 0.6};
        h1.col = rgb(0xB898FF);
        h1.edge = rgb(0x5A30E0);
        h1.spine = rgb(0xF4ECFF);
        h1.alpha = new double[]{0.85, 0.85};
        h1.coilAk = new double[]{0.45, 0.80, 1.0};
        h1.segDeg = 1.5;
        h1.scales = scales(rgb(0xFFC048), 3.0, 1.3, 0.9);
        t.heart = new Layer[]{h0, h1};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x18103A);
        t.lightTint = new double[]{0.86, 0.82, 1.0};
        t.lightLevel = 0.52;
        t.ambient = rgb(0x2C2266);
        return t;
    }

    /**
     * Builds dark. It has an additive billow field and INK ribbons as the energy layer. Its heart
     * is an ECLIPSE disc, cols-based Rays, a HALO ring and SPIRAL ribbons with rim.
     */
    private static Type dark() {
        Type t = new Type("dark", "The Black Sun");
        t.top = rgb(0x020106);
        t.mid = rgb(0x0B0618);
        t.horizon = rgb(0xA060E0);
        t.bottom = rgb(0x0A0614);
        t.h0 = 0.02;
        t.hb = 0.14;
        t.m0 = 0.10;
        t.m1 = 0.60;
        t.bb = 0.30;
        t.glowEl = 6;
        t.glowCol = rgb(0xC08CFF);
        t.p1 = 6;
        t.a1 = 0.22;
        t.p2 = 40;
        t.a2 = 0.30;
        t.heartGlow = new double[]{138.0 / 255, 76.0 / 255, 1.0, 8.0, 0.07, 34.0, 0.5};
        t.horizonBand = new double[]{122.0 / 255, 60.0 / 255, 200.0 / 255, 0.2, 6.0};
        t.stars = 0.45;
        t.starClear = 16;
        t.seamCol = rgb(0xB070FF);

        Field f0 = new Field();
        f0.kind = "billow";
        // add is true; water's caustics and flying's cirrus are the other additive fields.
        f0.add = true;
        f0.heart = true;
        f0.col = rgb(0x000000);
        f0.lit = rgb(0x3A1468);
        f0.scale = new double[]{2.0, 2.6, 2.0};
        f0.drift = 1.2;
        f0.swirl = 1.6;
        f0.lo = 0.48;
        f0.hi = 0.86;
        f0.amp = 0.5;
        f0.el = new double[]{-60, -40, 76, 84};
        t.fields = new Field[]{f0};

        // INK on pass 1 and the energy layer. base runs from -12 to -4, and the rim has alpha 0.85
        // and width 0.30.
        Ribbons l0 = new Ribbons();
        l0.pass = 1;
        l0.energy = true;
        l0.bloom = new double[]{3.0, 0.35};
        l0.hot = 0.25;
        l0.mode = 4;
        l0.n = 16;
        l0.even = true;
        l0.len = new double[]{24, 55};
        l0.base = new double[]{-12, -4};
        l0.amp = new double[]{1.6, 3.4};
        l0.wl = new double[]{14, 24};
        l0.speed = new double[]{0, 0};
        l0.hw = new double[]{3.4, 2.4, 0.3};
        l0.col = rgb(0x030106);
        l0.alpha = new double[]{0.92};
        l0.life = new double[]{8.0, 14.0};
        l0.segDeg = 1.0;
        l0.rim = rim(rgb(0xB070FF), 0.85, 0.30);
        t.layers = new Layer[]{l0};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.bloom = new double[]{3.2, 0.30};
        // style 6 is ECLIPSE. corona (five numbers), glowRing (five), beads (seven) and diamond
        // (six) each start with three channels, while core, edge, alpha and soft stay unset.
        h0.style = 6;
        h0.r = 7.5;
        h0.corona = new double[]{244.0 / 255, 232.0 / 255, 1.0, 0.55, 1.0};
        h0.glowRing = new double[]{176.0 / 255, 112.0 / 255, 1.0, 3.2, 0.55};
        h0.beads = new double[]{1.0, 216.0 / 255, 112.0 / 255, 5.0, 0.9, 0.85, 4.0};
        h0.diamond = new double[]{1.0, 240.0 / 255, 192.0 / 255, 5.5, 1.0, 9.0};
        Rays h1 = new Rays();
        h1.pass = 0;
        h1.part = 2;
        h1.bloom = new double[]{2.8, 0.30};
        h1.n = 30;
        h1.spread = 360;
        h1.len = new double[]{16.0, 42.0};
        h1.r0 = 7.8;
        h1.w0 = 1.1;
        h1.w1 = 0.25;
        h1.cols = new double[][]{rgb(0xF0E0FF), rgb(0xB070FF), rgb(0x5A20B0)};
        h1.alpha = 0.75;
        h1.fadePow = 1.0;
        h1.fadeIn = 1.5;
        h1.beat = 4.0;
        h1.surgeSpeed = 18;
        h1.surgeW = 6;
        h1.surgeA = 0.25;
        h1.wobble = 3.0;
        h1.turn = 1.5;
        h1.flicker = new double[]{0.35, 0.25};
        h1.bend = new double[]{2.2, 14.0, 0.6};
        Rings h2 = new Rings();
        h2.pass = 0;
        h2.part = 2;
        h2.bloom = new double[]{2.4, 0.30};
        h2.mode = 7;
        h2.radii = new double[]{24.0};
        h2.width = new double[]{1.4};
        h2.col = rgb(0x9A5CFF);
        h2.alpha = new double[]{0.35};
        h2.breath = 4.0;
        Ribbons h3 = new Ribbons();
        h3.pass = 1;
        h3.part = 2;
        h3.bloom = new double[]{2.6, 0.30};
        // Second SPIRAL layer, on pass 1 and with rim; compared with flying's, it uses n 5, wind
        // 190 and spin 4.
        h3.mode = 11;
        h3.n = 5;
        h3.th = new double[]{44, 9};
        h3.wind = 190;
        h3.spin = 4;
        h3.hwK = 0.1;
        h3.hw = new double[]{0.6, 1.0, 0.5};
        h3.flow = new double[]{18, 6, 0.4};
        h3.col = rgb(0x050208);
        h3.alpha = new double[]{0.60};
        h3.rim = rim(rgb(0xC080FF), 0.4, 0.22);
        h3.segDeg = 6;
        // Four heart layers. energyLayer 0 with energyInHeart false still selects the sky INK
        // layer.
        t.heart = new Layer[]{h0, h1, h2, h3};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x0A0710);
        t.lightTint = new double[]{0.76, 0.70, 1.0};
        t.lightLevel = 0.40;
        t.ambient = rgb(0x1C1430);
        return t;
    }

    /**
     * Builds steel. It has no fields, BAND ribbons as the energy layer and GLINT motes with flash.
     * Its heart is a SUN disc with glare and halo plus a four-ring MANDALA.
     */
    private static Type steel() {
        Type t = new Type("steel", "The Forge Star");
        t.top = rgb(0x0A0C12);
        t.mid = rgb(0x2A3040);
        t.horizon = rgb(0xD0D6E2);
        t.bottom = rgb(0x14161E);
        t.h0 = 0.03;
        t.hb = 0.24;
        t.m0 = 0.14;
        t.m1 = 0.78;
        t.bb = 0.40;
        t.glowEl = 16;
        t.glowCol = rgb(0xF4F8FF);
        t.p1 = 10;
        t.a1 = 0.12;
        t.p2 = 40;
        t.a2 = 0.36;
        t.heartGlow = new double[]{240.0 / 255, 246.0 / 255, 1.0, 8.0, 0.05, 30.0, 0.5};
        t.horizonBand = new double[]{224.0 / 255, 232.0 / 255, 248.0 / 255, 0.12, 7.0};
        t.stars = 0.0;
        t.seamCol = rgb(0xE8EEFF);
        t.fields = new Field[0];

        Ribbons l0 = new Ribbons();
        l0.pass = 0;
        l0.energy = true;
        // mode 6 is BAND. It is shaped by len, tilt, speed and hw, and sets neither life nor rim.
        l0.mode = 6;
        l0.n = 6;
        l0.len = new double[]{150, 200};
        l0.tilt = new double[]{18, 62};
        l0.speed = new double[]{3.0, 5.0};
        l0.hw = new double[]{2.0, 4.5, 2.0};
        l0.col = rgb(0xE8EEFF);
        l0.alpha = new double[]{0.28};
        l0.segDeg = 2.0;

        Motes l1 = new Motes();
        l1.pass = 0;
        l1.bloom = new double[]{3.0, 0.30};
        // shape 2 is GLINT. flash 0.30 is set only here, and both speed ranges are zero.
        l1.shape = 2;
        l1.n = 60;
        l1.life = new double[]{0.9, 2.6};
        l1.el = new double[]{4, 76};
        l1.vEl = new double[]{0, 0};
        l1.vAz = new double[]{0, 0};
        l1.swirl = new double[]{0.0, 0.1, 0.1};
        l1.size = new double[]{1.6, 3.5};
        l1.width = new double[]{0.08, 0.10};
        l1.cols = new double[][]{rgb(0xFFFFFF)};
        l1.alpha = 1.0;
        l1.flash = 0.30;
        t.layers = new Layer[]{l0, l1};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 4;
        h0.r = 2.5;
        h0.core = rgb(0xFFFFFF);
        h0.edge = rgb(0xE0E8FF);
        h0.alpha = 1.0;
        h0.soft = 1.6;
        h0.glare = new double[]{30.0, 0.35, 0.80, 4.0, 1.2};
        h0.halo = new double[]{6.0, 0.60, 0.40};
        // MANDALA with four radii. width, ticks, tickLen and spin each hold four entries, and spin
        // alternates sign as in psychic.
        Rings h1 = new Rings();
        h1.pass = 0;
        h1.part = 2;
        h1.bloom = new double[]{2.6, 0.28};
        h1.mode = 10;
        h1.radii = new double[]{10.0, 16.0, 24.0, 34.0};
        h1.width = new double[]{0.34, 0.36, 0.40, 0.44};
        h1.ticks = new double[]{24, 36, 48, 60};
        h1.tickLen = new double[]{1.4, 1.8, 2.2, 2.6};
        h1.spin = new double[]{4, -3, 2.2, -1.6};
        h1.col = rgb(0xE8EEFF);
        h1.alpha = new double[]{0.62};
        h1.wave = 4.0;
        h1.segs = 160;
        t.heart = new Layer[]{h0, h1};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x2A2E38);
        t.lightTint = new double[]{0.88, 0.92, 1.0};
        t.lightLevel = 0.54;
        t.ambient = rgb(0x3E4458);
        return t;
    }

    /**
     * Builds fairy. It has no fields, a large STAR4 energy layer and PETAL motes. Its heart is a
     * MOON disc, two petal Rays and a HALO ring pair.
     */
    private static Type fairy() {
        Type t = new Type("fairy", "The Moon Blossom");
        t.top = rgb(0x1C0C2C);
        t.mid = rgb(0x452A56);
        t.horizon = rgb(0xF0C4D8);
        t.bottom = rgb(0x281434);
        t.h0 = 0.03;
        t.hb = 0.24;
        t.m0 = 0.14;
        t.m1 = 0.78;
        t.bb = 0.40;
        t.glowEl = 8;
        t.glowCol = rgb(0xFFEEF8);
        t.p1 = 6;
        t.a1 = 0.12;
        t.p2 = 40;
        t.a2 = 0.26;
        t.heartGlow = new double[]{1.0, 200.0 / 255, 232.0 / 255, 8.0, 0.06, 26.0, 0.45};
        t.horizonBand = new double[]{1.0, 200.0 / 255, 224.0 / 255, 0.12, 7.0};
        t.stars = 0.6;
        t.starClear = 22;
        t.seamCol = rgb(0xFFB8D4);
        t.fields = new Field[0];

        Motes l0 = new Motes();
        l0.pass = 0;
        l0.energy = true;
        l0.bloom = new double[]{2.8, 0.30};
        l0.shape = 1;
        // n is 650, second only to fire's 1300, with twinkle 0.8.
        l0.n = 650;
        l0.life = new double[]{3.0, 7.0};
        l0.el = new double[]{4, 86};
        l0.vEl = new double[]{-0.15, 0.0};
        l0.vAz = new double[]{-0.2, 0.2};
        l0.swirl = new double[]{0.3, 0.1, 0.2};
        l0.size = new double[]{0.5, 1.3};
        l0.width = new double[]{0.07, 0.09};
        l0.cols = new double[][]{rgb(0xFFF6E0), rgb(0xFFB8D4)};
        l0.alpha = 0.9;
        l0.fade = new double[]{0.3, 0.3};
        l0.twinkle = 0.8;
        Motes l1 = new Motes();
        l1.pass = 0;
        l1.bloom = new double[]{2.2, 0.22};
        // shape 6 is PETAL, and vEl is negative from -1.2 to -0.4.
        l1.shape = 6;
        l1.n = 36;
        l1.life = new double[]{8.0, 14.0};
        l1.el = new double[]{8, 62};
        l1.vEl = new double[]{-1.2, -0.4};
        l1.vAz = new double[]{0.6, 1.6};
        l1.swirl = new double[]{1.2, 0.15, 0.3};
        l1.size = new double[]{0.7, 1.1};
        l1.width = new double[]{0.14, 0.18};
        l1.cols = new double[][]{rgb(0xFFB8D4)};
        l1.alpha = 0.55;
        l1.fade = new double[]{0.2, 0.3};
        l1.spin = new double[]{10, 30};
        t.layers = new Layer[]{l0, l1};

        Disc h0 = new Disc();
        h0.pass = 0;
        h0.part = 1;
        h0.style = 5;
        h0.r = 6.2;
        h0.core = rgb(0xFFFAFD);
        h0.edge = rgb(0xFFCCE4);
        h0.alpha = 1.0;
        h0.soft = 2.6;
        // Two petal Rays share r0 6.6 and beat 5.0. This one has len 30 to 34; the second has 19
        // to 22 and wobble 15.
        Rays h1 = new Rays();
        h1.pass = 0;
        h1.part = 2;
        h1.bloom = new double[]{1.6, 0.30, 232.0 / 255, 144.0 / 255, 1.0};
        h1.n = 12;
        h1.spread = 360;
        h1.len = new double[]{30, 34};
        h1.r0 = 6.6;
        h1.w0 = 0.6;
        h1.w1 = 7.0;
        h1.petal = true;
        h1.col = rgb(0xFFB8DC);
        h1.alpha = 0.30;
        h1.fadePow = 0.35;
        h1.fadeIn = 2.0;
        h1.beat = 5.0;
        h1.surgeSpeed = 10;
        h1.surgeW = 8;
        h1.surgeA = 0.18;
        h1.wobble = 0;
        h1.turn = 2.0;
        Rays h2 = new Rays();
        h2.pass = 0;
        h2.part = 2;
        h2.bloom = new double[]{1.6, 0.30};
        h2.n = 12;
        h2.spread = 360;
        h2.len = new double[]{19, 22};
        h2.r0 = 6.6;
        h2.w0 = 0.5;
        h2.w1 = 5.0;
        h2.petal = true;
        h2.col = rgb(0xFFE6F2);
        h2.alpha = 0.34;
        h2.fadePow = 0.35;
        h2.fadeIn = 1.5;
        h2.beat = 5.0;
        h2.surgeSpeed = 8;
        h2.surgeW = 6;
        h2.surgeA = 0.20;
        h2.wobble = 15;
        h2.turn = -2.6;
        Rings h3 = new Rings();
        h3.pass = 0;
        h3.part = 2;
        h3.bloom = new double[]{2.4, 0.28};
        h3.mode = 7;
        h3.radii = new double[]{36.0, 37.0};
        h3.width = new double[]{0.7, 0.8};
        // HALO rings at radii 36 and 37. cols, width and alpha each hold two entries, one per
        // radius.
        h3.cols = new double[][]{rgb(0xFFB0D8), rgb(0xC8B8FF)};
        h3.col = rgb(0xFFC8E8);
        h3.alpha = new double[]{0.55, 0.45};
        h3.breath = 5.0;
        // Heart order is Disc, Rays, Rays, Rings, and energy() returns layers[0], the sky STAR4
        // layer.
        t.heart = new Layer[]{h0, h1, h2, h3};
        t.energyLayer = 0;
        t.energyInHeart = false;
        t.fog = rgb(0x3E2848);
        t.lightTint = new double[]{1.0, 0.88, 0.95};
        t.lightLevel = 0.54;
        t.ambient = rgb(0x5E4270);
        return t;
    }
}
