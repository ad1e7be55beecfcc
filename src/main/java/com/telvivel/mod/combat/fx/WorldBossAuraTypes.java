/*
 * Holds the aura table and the point arithmetic that sizes an aura. A static initializer fills
 * TYPES with one AuraType per name through Builder. qThread, poolQ and perLobe price threads, the
 * pool and lobes in points. maxCount and stageThreads fit a thread count under THREAD_CAP and
 * MAX_THREADS, and stageLobes fits a lobe count under SPILL_CAP. placeLobes turns that lobe count
 * into Lobe records from a caller's Random, using keepClear to steer lobes away from the angles
 * inletThetas makes, while hsh maps a list of longs to a repeatable value in [0, 1).
 */
package com.telvivel.mod.combat.fx;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

// Per-type palette and motion data for world boss auras, one row per type,
// plus the stage ladder and the point budgets that size threads and spill lobes.
final class WorldBossAuraTypes {
    private WorldBossAuraTypes() {}

    // How a type's threads are drawn.
    enum Form { BREATH, FLICKER, BEADED, CRACKLE, VINE, RIME, PULSE, FUME,
        GRIT, PENNANT, LEVITATE, MOTES, RUBBLE, SMOKE, COIL, INK, TEMPER, GLIMMER }

    // How a type's secondary bodies fall.
    enum Spill { MIST, EMBERS, WATERFALL, STATIC, CREEP, COLDFOG, LURCH, OOZE,
        SANDFALL, GUST, UPFALL, PROCESSION, TUMBLE, GRAVEFOG, INK, MIRROR, GLITTER }

    // Shape of a thread's side-to-side wobble.
    enum Wobble { NONE, WAVE, SERPENT, HELIX, CURL }

    // Per-stage scales; column 0 multiplies the thread count, column 4 caps
    // the lobe count.
    static final double[][] STAGES = {
        {1.0, 1.0, 1.0, 1.0, 12.0},
        {1.1, 1.12, 1.05, 1.2, 12.0},
        {1.2, 1.25, 1.2, 1.4, 14.0},
        {1.2, 1.4, 1.2, 2.0, 14.0}
    };

    // MAX_THREADS — upper bound on threads per aura.
    static final int MAX_THREADS = 26;

    // THREAD_CAP — point budget shared by all threads of one aura.
    static final int THREAD_CAP = 1800;

    // SPILL_CAP — point budget for the pool and its spill lobes.
    static final int SPILL_CAP = 600;

    // MAJORS — number of major threads, always granted.
    static final int MAJORS = 4;

    // PUDDLE_SECTORS — theta keys per pool (Q = 4 x this).
    static final int PUDDLE_SECTORS = 12;

    // TRUNK_KEEP_OUT — minimum angular gap, in degrees, between a lobe and a
    // trunk inlet.
    static final double TRUNK_KEEP_OUT = 14;

    // MAJOR_NODES — node multiplier for major threads.
    static final double MAJOR_NODES = 1.5;

    /**
     * Immutable row of type data; its component order must match the positional argument list in
     * Builder.build, since many neighbouring components share a type and a swap would still
     * compile.
     */
    record AuraType(
        String name, int core, int body, int fade, int tip, int pool, int fall, int seep, int fog,
        int accent, int emit, double climb, double drag, double sway, double eddy, double laminar,
        double wind, double windTurn, double wobble, double wobbleRate, Wobble wobbleMode,
        int lifeLo, int lifeHi, double alpha, double w0, double w1,
        Form form, Spill spill, int nodes, int threads, double spacing, double bias, double glint,
        double fallPale, double fadeFrom, double coreIn, double rootCap, double crestFade,
        double droopOut, double droopDown, int under, double underA, boolean tongue,
        int halo0, int halo1, int halo2, int mantle0, int mantle1, int mantle2, double sinkShare) {}

    /**
     * Filled once by the static initializer when the class is initialised, keyed by each builder's
     * name; a second put with the same name would replace the first row.
     */
    static final Map<String, AuraType> TYPES = new HashMap<>();

    // Fluent builder for AuraType; unset fields keep the defaults below.
    private static final class Builder {
        final String name;
        /**
         * Only accent has an initialiser on this line, so every type gets opaque white as accent
         * unless accent() is called, while the other seven colours start at 0.
         */
        int core, body, fade, tip, pool, fall, seep, fog, accent = 0xFFFFFFFF;
        int emit;
        double climb, drag, sway, eddy, laminar, wind, windTurn;
        double wobble, wobbleRate;
        Wobble mode = Wobble.NONE;
        int lifeLo, lifeHi;
        double alpha, w0, w1;
        /**
         * Both stay null until kind() is called; every row below calls it, and qThread, poolQ and
         * perLobe switch on or compare these values.
         */
        Form form; Spill spill;
        /**
         * Nodes default to 16, which sets thread cost through threadNodes; threads defaults to 0
         * and only the ghost row sets it.
         */
        int nodes = 16, threads;
        double spacing = 0.09, bias = 1.4, glint = 1;
        /**
         * fadeFrom has no setter, so every built type carries 0.7.
         */
        double fallPale, fadeFrom = 0.7;
        double coreIn, rootCap, crestFade;
        double droopOut, droopDown;
        int under;
        double underA;
        boolean tongue;
        int halo0, halo1, halo2, mantle0, mantle1, mantle2;
        double sinkShare;

        Builder(String name) { this.name = name; }

        Builder colors(int core, int body, int fade, int tip, int pool, int fall, int seep) {
            this.core = core; this.body = body; this.fade = fade; this.tip = tip;
            this.pool = pool; this.fall = fall; this.seep = seep; return this; }
        Builder fog(int fog) { this.fog = fog; return this; }
        Builder accent(int accent) { this.accent = accent; return this; }
        Builder motion(int emit, double climb, double drag, double sway, double eddy,
                double laminar, double wind) {
            this.emit = emit; this.climb = climb; this.drag = drag; this.sway = sway;
            this.eddy = eddy; this.laminar = laminar; this.wind = wind; return this; }
        Builder windTurn(double v) { this.windTurn = v; return this; }
        /**
         * Sets the wobble mode as well as its amplitude and rate, so a type keeps Wobble.NONE
         * unless this is called.
         */
        Builder wobble(double amp, double rate, Wobble mode) {
            this.wobble = amp; this.wobbleRate = rate; this.mode = mode; return this; }
        Builder droop(double out, double down) { this.droopOut = out; this.droopDown = down; return this; }
        Builder life(int lo, int hi) { this.lifeLo = lo; this.lifeHi = hi; return this; }
        Builder look(double alpha, double w0, double w1) {
            this.alpha = alpha; this.w0 = w0; this.w1 = w1; return this; }
        Builder kind(Form form, Spill spill) { this.form = form; this.spill = spill; return this; }
        Builder nodes(int nodes) { this.nodes = nodes; return this; }
        Builder threads(int threads) { this.threads = threads; return this; }
        Builder roots(double spacing, double bias) { this.spacing = spacing; this.bias = bias; return this; }
        Builder glint(double glint) { this.glint = glint; return this; }
        Builder fallPale(double v) { this.fallPale = v; return this; }
        Builder water(double coreIn, double rootCap, double crestFade) {
            this.coreIn = coreIn; this.rootCap = rootCap; this.crestFade = crestFade; return this; }
        Builder under(int colour, double alpha) { this.under = colour; this.underA = alpha; return this; }
        /**
         * Can only switch the flag on; types that never call it build with false.
         */
        Builder tongue() { this.tongue = true; return this; }
        Builder umbral(int h0, int h1, int h2, int m0, int m1, int m2, double sinkShare) {
            this.halo0 = h0; this.halo1 = h1; this.halo2 = h2;
            this.mantle0 = m0; this.mantle1 = m1; this.mantle2 = m2;
            this.sinkShare = sinkShare; return this; }

        /**
         * Copies the fields in record order; a field the chain never set goes in at its default,
         * such as under = 0 for the dark row.
         */
        AuraType build() {
            return new AuraType(name, core, body, fade, tip, pool, fall, seep, fog, accent,
                emit, climb, drag, sway, eddy, laminar, wind, windTurn,
                wobble, wobbleRate, mode, lifeLo, lifeHi, alpha, w0, w1, form, spill,
                nodes, threads, spacing, bias, glint, fallPale, fadeFrom,
                coreIn, rootCap, crestFade, droopOut, droopDown, under, underA, tongue,
                halo0, halo1, halo2, mantle0, mantle1, mantle2, sinkShare);
        }
    }

    /**
     * Builds the row at once and keys it by the builder's name, so the builder is not kept.
     */
    private static void put(Builder b) { TYPES.put(b.name, b.build()); }

    /**
     * Major threads get 1.5 times the node count, rounded: 16 nodes give 24, and the dragon's 18
     * give 27.
     */
    static int threadNodes(AuraType p, boolean major) {
        return (int) Math.round(major ? p.nodes() * MAJOR_NODES : p.nodes());
    }

    /**
     * Halves with rounding up, plus one more when n is even: 5 gives 3, 4 gives 3, 16 gives 9, and
     * 0 gives 1 because (-1) % 2 is -1 in Java.
     */
    static int decimated(int n) {
        return (n + 1) / 2 + ((n - 1) % 2 != 0 ? 1 : 0);
    }

    // Points one thread of this type costs against THREAD_CAP.
    static int qThread(AuraType p, boolean major) {
        // Worked case for a default-form type with 16 nodes: a minor thread costs 32 + 32 + 16 =
        // 80, and a major one with 24 nodes costs 48 + 48 + 24 = 120.
        int nodes = threadNodes(p, major);
        int stem = 2 * nodes;
        int downfall = 2 * (((nodes + 1) / 2));   // same as 2 * (decimated(nodes + 1) - 1)

        return switch (p.form()) {
            case VINE -> stem + stem + downfall + 4;
            case RIME -> stem + stem + downfall + 5;
            case LEVITATE -> stem + stem + downfall + 8;
            // Rubble pays five points per half node instead of a second stem: with 16 nodes, 32 +
            // 8 × 5 + 16 = 88.
            case RUBBLE -> stem + ((nodes + 1) / 2) * 5 + downfall;
            case MOTES -> nodes + 1 + stem + downfall;
            case COIL -> stem + stem + downfall + 2;
            case GLIMMER -> stem + stem + downfall + 13;
            // Ink has no downfall term and costs three stems, which is 6 points per node: 96 for a
            // minor thread and 144 for a major one.
            case INK -> stem * 2 + stem;
            case TEMPER -> stem + stem + downfall + 4;
            default -> stem + stem + downfall;                  // BREATH/FLICKER/BEADED/CRACKLE/PULSE/FUME/GRIT/PENNANT/SMOKE
        };
    }

    // Pool points; GRAVEFOG and INK use a coarser pool.
    static int poolQ(AuraType p) {
        // GRAVEFOG and INK cost 36 points; every other spill costs 4 × 12 = 48.
        return p.spill() == Spill.GRAVEFOG || p.spill() == Spill.INK ? 36 : 4 * PUDDLE_SECTORS;
    }

    // Points per spill lobe.
    static int perLobe(AuraType p) {
        return switch (p.spill()) {
            case GLITTER -> 24;
            case WATERFALL, STATIC -> 24;
            case TUMBLE, SANDFALL -> 26;
            case GUST -> 36;
            case MIST, COLDFOG, CREEP, LURCH -> 20;
            case PROCESSION -> 16;
            case UPFALL -> 10;
            case INK -> 38;
            default -> 20;
        };
    }

    // Most threads that fit THREAD_CAP: the majors first, minors share the rest.
    // Dark threads are priced at no less than six points per node.
    static int maxCount(AuraType p, String type) {
        // Worked case, the normal row: (1800 − 4 × 120) / 80 = 16 minors by integer division,
        // giving 20 threads in all. If four majors ever cost more than THREAD_CAP, the max with 0
        // leaves only the four majors.
        int qMajor = qThread(p, true), qMinor = qThread(p, false);
        // For the dark row the floor changes nothing, since ink already costs 6 × 16 = 96 per
        // minor thread; dark then fits 4 + 1224 / 96 = 16 threads.
        if ("dark".equals(type)) qMinor = Math.max(qMinor, 6 * threadNodes(p, false));
        return MAJORS + Math.max(0, (THREAD_CAP - MAJORS * qMajor) / qMinor);
    }

    // Thread count for a stage: base scaled by the stage, capped by the budget
    // and MAX_THREADS.
    static int stageThreads(AuraType p, int base, int stage, String type) {
        // The stage index must be 0 to 3, since STAGES has four rows. Example: base 20 at stage 2
        // rounds to 24, but the normal row's budget of 20 wins.
        return (int) Math.min(MAX_THREADS,
            Math.min(Math.round(base * STAGES[stage][0]),
                maxCount(p, type)));
    }

    // Lobe count for a stage, capped by what SPILL_CAP leaves after the pool.
    static int stageLobes(AuraType p, int stage) {
        // For every spill value the budget term is at least 14 (INK: 564 / 38 = 14, GUST: 552 / 36
        // = 15), so with the present STAGES the stage column sets the count: 12 at stages 0 and 1,
        // and 14 at stages 2 and 3.
        return (int) Math.min(STAGES[stage][4], (SPILL_CAP - poolQ(p)) / perLobe(p));
    }

    // Lobe — one spill lobe's azimuth and animation parameters.
    record Lobe(double theta, double phase, double period, double bend, double pulse,
                double width, double wav, int born, int k) {}

    static double[] inletThetas(int[] trunkAz) {
        double[] out = new double[trunkAz.length];
        // Maps each degree value a to the radian angle of 90 − a: 0 becomes π/2 and 90 becomes 0,
        // so the direction of rotation flips.
        for (int i = 0; i < out.length; i++) out[i] = Math.toRadians(90 - trunkAz[i]);
        return out;
    }

    // Pushes an azimuth that lies within gap of an inlet out to the nearer edge,
    // at most three passes.
    static double keepClear(double theta, double[] inlets, double gap) {
        for (int pass = 0; pass < 3; pass++) {
            boolean moved = false;
            for (double a : inlets) {
                // atan2 of sin and cos wraps the difference into (−π, π], so angles either side of
                // the 0/2π seam compare correctly.
                double d = Math.atan2(Math.sin(theta - a), Math.cos(theta - a));
                // A lobe on an inlet or to its left goes to a + gap, and one to its right goes to
                // a − gap. With a 14° gap (0.244 rad) and an inlet at 0, theta 0.1 becomes 0.244.
                if (Math.abs(d) < gap) { theta = a + (d >= 0 ? gap : -gap); moved = true; }
            }
            // Further passes are needed because a push away from one inlet can land inside
            // another's gap. After three passes the result may still sit inside a gap when inlets
            // crowd together.
            if (!moved) break;
        }
        return theta;
    }

    // Spreads the stage's lobes by the golden angle from a random start, kept
    // clear of the trunk inlets.
    static Lobe[] placeLobes(java.util.Random rng, AuraType p, int stage, double[] inlets) {
        // Every value in a lobe comes from rng in a fixed order: the start, then per lobe the
        // jitter, phase, period, bend, sign, pulse, width, wav and born. Reordering or adding a
        // draw changes every lobe a seeded Random gives.
        int lobes = stageLobes(p, stage);
        double a = rng.nextDouble() * 6.28;
        // Ooze periods span 256 to 416 ticks, gust periods about 53 to 87, and the rest 160 to
        // 260.
        double periodMul = p.spill() == Spill.OOZE ? 1.6
            : p.spill() == Spill.GUST ? 1 / 3.0 : 1;
        Lobe[] out = new Lobe[lobes];
        // This is the same 14 degrees held in TRUNK_KEEP_OUT, written here as a literal.
        double gap = Math.toRadians(14.0);
        for (int k = 0; k < lobes; k++) {
            // 2.399963 rad is the golden angle, about 137.5°, so successive lobes never line up.
            // The ±0.25 jitter then moves each by up to about 14°.
            double th = a + k * 2.399963 + uniform(rng, -0.25, 0.25);
            th = keepClear(th, inlets, gap);
            double phase = rng.nextDouble() * 6.28;
            double period = uniform(rng, 160, 260) * periodMul;
            double bend = uniform(rng, 0.14, 0.26) * (rng.nextDouble() < 0.5 ? 1 : -1);
            double pulse = rng.nextDouble(), width = uniform(rng, 0.85, 1.2);
            double wav = uniform(rng, 2.0, 2.8);
            // nextInt(201) gives 0 to 200, so born lies between −200 and 0.
            int born = -rng.nextInt(201);              // staggered start
            out[k] = new Lobe(th, phase, period, bend, pulse, width, wav, born, k);
        }
        return out;
    }

    /** Uniform draw in [lo, hi). */
    static double uniform(java.util.Random rng, double lo, double hi) {
        // Used with symmetric bounds, as in the ±0.25 jitter, the mean draw is the midpoint.
        return lo + (hi - lo) * rng.nextDouble();
    }

    /**
     * hsh() — deterministic hash of the given values to [0, 1), using FNV-1a
     * over the low 32 bits of each value followed by a final mix.
     */
    static double hsh(long... v) {
        long h = 2166136261L;
        // The FNV offset basis and prime act on one whole 32-bit word per value, not byte by byte,
        // and the mask keeps h within 32 bits after each multiply. The order of the values changes
        // the result.
        for (long x : v) h = ((h ^ (x & 0xFFFFFFFFL)) * 16777619L) & 0xFFFFFFFFL;
        h ^= h >>> 15; h = (h * 2246822519L) & 0xFFFFFFFFL; h ^= h >>> 13;
        // The low 24 bits are divided by 2^24, so the result lies in [0, 1). With no arguments it
        // returns one fixed value.
        return (h & 0xFFFFFF) / 16777216.0;
    }

    static {
        // motion takes emit, climb, drag, sway, eddy, laminar and wind in that order, and colors
        // takes core, body, fade, tip, pool, fall and seep. Each setter writes its own fields, so
        // call order in a chain matters only when one setter is called twice.
        put(new Builder("normal")
            .colors(0xFFFFFBF0, 0xFFF2EBD9, 0xFFC4BAA2, 0xFF7A7264, 0xFFEDE5D0, 0xFFD8CFB8, 0xFFFFF6E0)
            .accent(0xFFFFFFFF)
            .motion(5, 1.9, 0.05, 0.25, 3.4, 1.8, 0.10)
            .life(200, 320)
            .look(0.66, 0.34, 1.04)
            .under(0xFF6E6452, 0.41)
            .kind(Form.BREATH, Spill.MIST));

        put(new Builder("fire")
            .colors(0xFFFFF3CC, 0xFFFF9A36, 0xFFE2482A, 0xFF5E1634, 0xFFFF7424, 0xFFF05A22, 0xFFFFD27A)
            .accent(0xFFFFE9B0)
            .motion(4, 2.9, 0.06, 0.70, 2.8, 0.90, 0.06)
            .life(140, 240)
            .look(0.74, 0.30, 0.94)
            .under(0xFF7A1E14, 0.41).tongue()
            .kind(Form.FLICKER, Spill.EMBERS));

        put(new Builder("water")
            .colors(0xFFC4F1FF, 0xFF55BEFF, 0xFF2A9FD6, 0xFF1C6E9A, 0xFF3A94F2, 0xFF6CC4FF, 0xFFBFEFFF)
            .accent(0xFFCFF2FF)
            .motion(5, 2.4, 0.05, 0.12, 3.8, 1.6, 0.05)
            .wobble(0.40, 0.05, Wobble.WAVE)
            .droop(2.0, 3.0)
            .life(220, 340)
            .look(0.74, 0.28, 0.88)
            .glint(0)
            .water(0.60, 0.60, 1.20)
            .under(0xFF0E3C78, 0.35)
            .kind(Form.BEADED, Spill.WATERFALL));

        put(new Builder("electric")
            .colors(0xFFFFFFFF, 0xFFFFE45A, 0xFFF2B21E, 0xFF8A5A0C, 0xFFFFD43A, 0xFFFFE680, 0xFFFFF6B0)
            .accent(0xFFFFFFFF)
            .motion(3, 3.2, 0.08, 0.30, 1.6, 0.40, 0.00)
            .life(30, 70)
            .look(0.79, 0.20, 0.48)
            .under(0xFF5A3C00, 0.22).tongue()
            .kind(Form.CRACKLE, Spill.STATIC));

        put(new Builder("grass")
            .colors(0xFFF2FFD8, 0xFF7EE058, 0xFF34A040, 0xFF1A4E26, 0xFF5CC644, 0xFF52B43E, 0xFFD9FFB8)
            .accent(0xFFE4FFC9)
            .motion(5, 1.5, 0.05, 0.15, 3.0, 2.0, 0.04)
            .wobble(0.35, 0.10, Wobble.CURL)
            .life(260, 380)
            .look(0.66, 0.32, 0.88)
            .under(0xFF0E3E1A, 0.35)
            .kind(Form.VINE, Spill.CREEP));

        put(new Builder("ice")
            .colors(0xFFFFFFFF, 0xFFBDEFFF, 0xFF74C8EA, 0xFF3C6CA8, 0xFFD6F6FF, 0xFFE8FAFF, 0xFFF0FCFF)
            .accent(0xFFFFFFFF)
            .motion(6, 1.2, 0.05, 0.08, 4.0, 2.4, 0.03)
            .life(260, 400)
            .look(0.67, 0.26, 0.73)
            .under(0xFF1E4C80, 0.35).tongue()
            .kind(Form.RIME, Spill.COLDFOG));

        put(new Builder("fighting")
            .colors(0xFFFFE8D8, 0xFFFF7442, 0xFFC8322A, 0xFF5A1620, 0xFFEA5A34, 0xFFDA4A2C, 0xFFFFC2A0)
            .accent(0xFFFFD9C2)
            .motion(4, 2.6, 0.07, 0.10, 2.6, 2.0, 0)
            .life(160, 260)
            .look(0.70, 0.32, 0.77)
            .under(0xFF5A1010, 0.38).tongue()
            .kind(Form.PULSE, Spill.LURCH));

        put(new Builder("poison")
            .colors(0xFFF6DBFF, 0xFFC862EE, 0xFF7A2A9E, 0xFF35104A, 0xFFA444D4, 0xFF8E38BC, 0xFFE9B8FF)
            .accent(0xFFEFC9FF)
            .fallPale(0.80)
            .motion(5, 1.3, 0.06, 0.30, 2.4, 1.0, 0.04)
            .life(220, 340)
            .look(0.66, 0.42, 1.21)
            .under(0xFF3A0E52, 0.41)
            .kind(Form.FUME, Spill.OOZE));

        put(new Builder("ground")
            .colors(0xFFFFF2CC, 0xFFE8C272, 0xFFA8803E, 0xFF5E4424, 0xFFD2A45A, 0xFFDEB66E, 0xFFFFE6B0)
            .accent(0xFFF7E9C2)
            .motion(4, 2.4, 0.06, 0.20, 2.0, 0.80, 0.06)
            .wobble(0.30, 0.30, Wobble.HELIX)
            .life(180, 300)
            .look(0.66, 0.30, 0.81)
            .under(0xFF5A4220, 0.43)
            .kind(Form.GRIT, Spill.SANDFALL));

        // Only this row sets windTurn, and its wind of 2.4 is far above every other row.
        put(new Builder("flying")
            .colors(0xFFFFFFFF, 0xFFD0C8FF, 0xFF9488E6, 0xFF5A50B0, 0xFFDCD6FF, 0xFFE6E2FF, 0xFFF4F2FF)
            .accent(0xFFFFFFFF)
            .motion(5, 1.0, 0.04, 0.12, 4.0, 0.80, 2.4)
            .windTurn(0.0015)
            .life(200, 320)
            .look(0.60, 0.30, 1.32)
            .under(0xFF3A3486, 0.35)
            .kind(Form.PENNANT, Spill.GUST));

        put(new Builder("psychic")
            .colors(0xFFFFE8F3, 0xFFFF7CB4, 0xFFD23E86, 0xFF6E1A4A, 0xFFF582BC, 0xFFFF9CC8, 0xFFFFD0E6)
            .accent(0xFFFFE0EF)
            .motion(5, 1.8, 0.05, 0.0, 3.0, 9.0, 0)
            .life(240, 360)
            .look(0.70, 0.32, 0.92)
            .under(0xFF5A0E36, 0.35).tongue()
            .kind(Form.LEVITATE, Spill.UPFALL));

        put(new Builder("bug")
            .colors(0xFFFAFFD2, 0xFFD0E244, 0xFF86A420, 0xFF44580F, 0xFFB0C838, 0xFFC4DA4C, 0xFFF0FFB0)
            .accent(0xFFF2FFC2)
            .motion(4, 2.2, 0.06, 0.35, 1.8, 0.60, 0.00)
            .life(180, 300)
            .look(0.72, 0.20, 0.44)
            .under(0xFF34440C, 0.35).kind(Form.MOTES, Spill.PROCESSION));

        put(new Builder("rock")
            .colors(0xFFFFF4D6, 0xFFD6BA74, 0xFF957F44, 0xFF4E4024, 0xFFBCA468, 0xFFCAB274, 0xFFFFE9B8)
            .accent(0xFFE9DDBB)
            .motion(6, 0.9, 0.05, 0.10, 3.0, 1.2, 0.0)
            .life(240, 360)
            .look(0.74, 0.40, 0.62)
            .under(0xFF4A3C22, 0.46)
            .kind(Form.RUBBLE, Spill.TUMBLE));

        // Only this row sets fog, threads and roots; its 20 threads becomes the base number that
        // stageThreads scales.
        put(new Builder("ghost")
            .colors(0xFFF0E8FF, 0xFFAE92F0, 0xFF6A4CB4, 0xFF2A1E50, 0xFF9278E0, 0xFF8A70D8, 0xFFDCD0FF)
            .fog(0xFF5C4E86)
            .accent(0xFFD9CFFF)
            .threads(20)
            .motion(6, 1.7, 0.045, 0.55, 5.5, 1.0, 0.04)
            .life(260, 420)
            .look(0.70, 0.36, 0.95)
            .roots(0.14, 0.80)
            .glint(0)
            .under(0xFF1E1240, 0.46)
            .kind(Form.SMOKE, Spill.GRAVEFOG));

        // Eighteen nodes raise coil costs to 92 per minor thread and 138 per major one, so at most
        // 4 + 1248 / 92 = 17 threads fit.
        put(new Builder("dragon")
            .colors(0xFFF1E8FF, 0xFF8C62FF, 0xFF4C28CC, 0xFF1E0E5E, 0xFF7048F2, 0xFF7E58FF, 0xFFD8C8FF)
            .accent(0xFFD0BFFF)
            .nodes(18)
            .motion(4, 2.7, 0.07, 0.08, 3.0, 0.60, 0.04)
            .wobble(0.95, 0.13, Wobble.SERPENT)
            .life(220, 340)
            .look(0.78, 0.34, 0.92)
            .under(0xFF160A4A, 0.41).tongue()
            .kind(Form.COIL, Spill.MIST));

        // With no under() call, under and underA stay 0. Only this row sets the halo and mantle
        // colours and sinkShare through umbral, and maxCount gives its minor threads the ink floor
        // when the type string is "dark".
        put(new Builder("dark")
            .colors(0xFF0A0610, 0xFF140C1E, 0xFF1E1232, 0xFF0A0610,
                    0xFF0E0914, 0xFF120C1A, 0xFF9A5CF0)
            .accent(0xFFB08FD8)
            .motion(5, 1.6, 0.05, 0.40, 3.2, 1.0, 0)
            .life(240, 360)
            .glint(0)
            .look(0.80, 0.36, 0.95)
            .tongue()
            .umbral(0xFFB888FF, 0xFF9050F0, 0xFF6028C8, 0xFF9050F0, 0xFF5A28B8, 0xFF28105A, 0.25)
            .kind(Form.INK, Spill.INK));

        put(new Builder("steel")
            .colors(0xFFFFFFFF, 0xFFD6DCEE, 0xFF98A0BC, 0xFF4E5670, 0xFFC2C8DE, 0xFFDADFF0, 0xFFF4F7FF)
            .accent(0xFFFFFFFF)
            .motion(4, 2.8, 0.05, 0.02, 4.0, 9.0, 0)
            .life(220, 340)
            .look(0.74, 0.16, 0.31)
            .under(0xFF2A3044, 0.35).tongue()
            .kind(Form.TEMPER, Spill.MIRROR));

        put(new Builder("fairy")
            .colors(0xFFFFF6FB, 0xFFFFB8DA, 0xFFEE84B2, 0xFFA04A74,
                    0xFFFFC8E2, 0xFFFFD8EA, 0xFFFFE6F2)
            .accent(0xFFFFFFE0)
            .wobble(0.42, 0.10, Wobble.HELIX)
            .motion(5, 1.8, 0.05, 0.15, 3.0, 1.2, 0)
            .life(220, 340)
            .look(0.66, 0.26, 0.73)
            .under(0xFF6A2A4C, 0.32)
            .kind(Form.GLIMMER, Spill.GLITTER));
    }
}
