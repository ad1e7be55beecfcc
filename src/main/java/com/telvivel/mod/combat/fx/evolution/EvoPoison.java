/*
 * Draws a poison effect around a body in two passes per frame: render draws the glowing layer and
 * renderSolid the opaque one. Each pass first calls measure, which rebuilds the body-fitted
 * geometry and clocks, and then dispatches on the phase. Geometry comes from BodyVolume when a
 * shape exists, else from an ellipsoid sized by the context's height, width and reach. Ten springs
 * sit on that surface, and each gets a run of ten nodes that follows the surface down. The phase
 * drawers read these arrays and clocks from static fields, and several helpers return extra
 * results through shared static fields, so calls must stay single-threaded and follow the order
 * measure sets up.
 */
package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.world.phys.Vec3;

/**
 * Poison: idle beads form on the body and slide down it; in the build the
 * springs open beat by beat and run down the body, dripping onto the floor;
 * the reveal pops every spring into flung globs, mist and sparks.
 */
public final class EvoPoison {
    /**
     * ARGB palette; each colour here has a full 0xFF alpha byte, and per-primitive transparency is
     * passed separately as an alpha argument.
     */
    private static final int INK = 0xFF1A0726, VIOLET_DEEP = 0xFF3E1258, VIOLET = 0xFF6A1F8C;
    private static final int SLICK = 0xFF8E3AB0, GLOSS = 0xFFF0C8FF, ORCHID = 0xFFC66AE0, MAGENTA = 0xFFFF5CD6;
    private static final int TOXIC = 0xFFB6FF5C, TOXIC_HOT = 0xFFEAFFC4;
    private static final int FUME = 0xFF7A4A9A, FUME_GREEN = 0xFF9AD86A;

    /**
     * Loop and array sizes. Several places hard-code 9 in step with NODES - 1 and SPRINGS - 1 (the
     * min(9, …) spring picks, the run length in gushBuild and fizz, beat indices up to 9), so a
     * change here must reach those spots too.
     */
    private static final int SPRINGS = 10, NODES = 10, BEADS = 12, CURLS = 4, VAPOURS = 14, SHEENS = 5;
    private static final int FIZZ = 24, GLOBS = 5, SPARKS = 16, SPLASH = 6;

    /**
     * Reveal pop order, a permutation of 0..9: spring k pops at tb = 0.05 + 0.075 * RANK[k], so
     * spring 0 goes first at 0.05 and spring 5 (rank 9) goes last at 0.725.
     */
    private static final int[] RANK = {0, 4, 8, 2, 6, 9, 3, 7, 1, 5};
    /**
     * Angular offsets in radians from the camera's bearing around the body, one per sheen band.
     */
    private static final double[] SHEEN_AT = {-0.9, -0.45, 0.0, 0.45, 0.9};
    /**
     * Mound ring latitudes measured from the spring's tangent plane; the last is the pole, so its
     * ring shrinks to a point and the top band closes the cap.
     */
    private static final double[] LATS = {0.2, 0.62, 1.05, Math.PI / 2.0};
    /**
     * Build time in seconds when the springs drain back: rev ramps from here, drips timed after it
     * are skipped, and I's ramp starts at u = 0.86, which is the same 6.02 s.
     */
    private static final double DRINK = 6.02;

    private static final double KX, KY, KZ;
    static {
        // Fixed light direction for gloss(), normalised once: the length is sqrt(0.9964) ≈ 0.998,
        // giving about (-0.421, 0.781, 0.461).
        double l = Math.sqrt(0.42 * 0.42 + 0.78 * 0.78 + 0.46 * 0.46);
        KX = -0.42 / l;
        KY = 0.78 / l;
        KZ = 0.46 / l;
    }

    // per-spring geometry, rebuilt every frame in measure()
    private static final double[] SPX = new double[SPRINGS], SPY = new double[SPRINGS], SPZ = new double[SPRINGS];
    /**
     * Outward surface normal at each spring, taken from hide3.
     */
    private static final double[] SNX = new double[SPRINGS], SNY = new double[SPRINGS], SNZ = new double[SPRINGS];
    /**
     * E1 and E2 complete an orthonormal frame with the spring normal; splash, glob and mound use
     * them to tilt or wrap around the normal.
     */
    private static final double[] E1X = new double[SPRINGS], E1Y = new double[SPRINGS], E1Z = new double[SPRINGS];
    private static final double[] E2X = new double[SPRINGS], E2Y = new double[SPRINGS], E2Z = new double[SPRINGS];
    /**
     * STH is each spring's bearing around the vertical body axis and RM its unscaled mound radius.
     */
    private static final double[] STH = new double[SPRINGS], RM = new double[SPRINGS];
    /**
     * Run nodes per spring: position, bearing RTH, surface radius RRHO and outward normal, filled
     * by runs() for all NODES entries, including those past a run's end.
     */
    private static final double[][] RX = new double[SPRINGS][NODES], RY = new double[SPRINGS][NODES];
    private static final double[][] RZ = new double[SPRINGS][NODES], RTH = new double[SPRINGS][NODES];
    private static final double[][] RRHO = new double[SPRINGS][NODES];
    private static final double[][] RNX = new double[SPRINGS][NODES], RNY = new double[SPRINGS][NODES], RNZ = new double[SPRINGS][NODES];
    /**
     * LK is the last usable node of each run, and GROUND marks runs that reach the floor under a
     * standing body; OPEN and HEAD are the build's opening scale and head node per spring, set in
     * clocks().
     */
    private static final int[] LK = new int[SPRINGS];
    private static final boolean[] GROUND = new boolean[SPRINGS];
    private static final double[] OPEN = new double[SPRINGS], HEAD = new double[SPRINGS];

    // drawing scratch
    private static final double[][] MX = new double[LATS.length][11], MY = new double[LATS.length][11];
    /**
     * Mound scratch grid: one row per latitude and 11 points per ring, so the tenth slice closes
     * back on the first; NRM receives the shape normal from extent().
     */
    private static final double[][] MZ = new double[LATS.length][11], MA = new double[LATS.length][11];
    private static final int[][] MC = new int[LATS.length][11];
    private static final double[] NRM = new double[3];

    /**
     * Per-frame state written by measure() and read by every drawing method, so none of it is
     * valid for the current call until measure runs.
     */
    private static long id;
    private static BodyVolume.Shape shape;
    /**
     * Body frame: r and A are the tight and wide horizontal radii, B is the vertical semi-axis
     * centred at cbY, Hs is the body height, S scales most sizes, and gy is the floor just above
     * the anchor.
     */
    private static double h, r, A, x, z, ay, gy, yTop, yBot, Hs, S, B, cbY, breath;
    private static Vec3 heartF = Vec3.ZERO;
    private static boolean dual;
    /**
     * c2 is the second colour for dual bodies; inner is the bright core colour, tinted toward c2
     * only when dual.
     */
    private static int c2, inner;
    /**
     * Outputs of hide3(): surface point and unit normal.
     */
    private static double hx, hy, hz, hnx, hny, hnz;
    /**
     * Set by hideH() to say whether the shape was hit; runs() reads it straight after the call.
     */
    private static boolean hideHit;
    /**
     * Outputs of node(): interpolated position, bearing and unit normal.
     */
    private static double nx0, ny0, nz0, nth, nnx, nny, nnz;
    /**
     * Output point of splatSite(), globSite() and landing(), also written directly by fizz() and
     * sparks() when no site is found.
     */
    private static double sx, sy, sz;

    // per-frame clocks
    private static double t, u, b, since, thump, pulse, I, kindle, boil, coat, rev, gulp;
    /**
     * show fades the build in; lifeOut and crawl end the drips around the drink; W is the build
     * run width.
     */
    private static double show, lifeOut, crawl, W;
    private static int nb;
    /**
     * Reveal clock: v is the context's progress and tt = 3v, so tt reaches 3 when v reaches 1.
     */
    private static double tt, v;

    private EvoPoison() {}

    /**
     * Glow pass. Like renderSolid it rebuilds all geometry through measure before drawing, so each
     * pass stands on its own.
     */
    public static void render(EvoCtx c) {
        measure(c);
        switch (c.phase) {
            case IDLE -> idle(c, false);
            case BUILD -> build(false);
            case REVEAL -> reveal(false);
            default -> {}
        }
    }

    /**
     * Opaque pass: the same phase drawers with solid set, which draw mounds, beads, stains and
     * drops in place of halos and vapour.
     */
    public static void renderSolid(EvoCtx c) {
        measure(c);
        switch (c.phase) {
            case IDLE -> idle(c, true);
            case BUILD -> build(true);
            case REVEAL -> reveal(true);
            default -> {}
        }
    }

    private static void measure(EvoCtx c) {
        id = c.id;
        dual = c.dual;
        // The core colour is used only when its luma is at least 0.35; otherwise the accent is.
        c2 = luma(c.st2.core()) < 0.35 ? c.st2.accent() : c.st2.core();
        inner = dual ? EvoShared.mix(TOXIC, c2, 0.35) : TOXIC;
        h = c.h;
        // r is at least 0.3 h. A is reach clamped to [r, 3r], so r = 0.5 with reach 2.0 gives A =
        // 1.5, and a reach of 0 or less leaves A = r.
        r = Math.max(c.w * 0.5, h * 0.3);
        A = c.reach > 0 ? Math.max(r, Math.min(c.reach, r * 3.0)) : r;
        x = c.at.x;
        z = c.at.z;
        ay = c.at.y;
        gy = ay + 0.04;
        shape = BodyVolume.body(c.id);
        // The bottom is the lowest sphere bottom (centre y minus radius) in the shape, but never
        // below the anchor; an empty shape leaves m infinite, so the anchor stands.
        double low = ay;
        if (shape != null) {
            double m = Double.POSITIVE_INFINITY;
            int n = shape.count();
            for (int i = 0; i < n; i++) m = Math.min(m, shape.cy(i) - shape.radius(i));
            if (Double.isFinite(m)) low = Math.max(ay, m);
        }
        double top = BodyVolume.top(c.id);
        // With a finite top, the height above the bottom is clamped to [h, 1.6 h]; otherwise h
        // itself is used.
        yTop = Double.isFinite(top) ? low + EvoShared.clamp(top - low, h, h * 1.6) : low + h;
        yBot = low;
        // Hs is floored at 0.4 h, and S is at least 1.6 r, so a squat, wide body scales by its
        // width.
        Hs = Math.max(h * 0.4, yTop - yBot);
        S = Math.max(Hs, r * 1.6);
        B = Hs * 0.5;
        cbY = yBot + B;
        heartF = EvoShared.front(new Vec3(x, yBot + Hs * 0.55, z), r);
        // breath swings between 0 and 1 as sin(fsec * 3).
        breath = 0.5 + 0.5 * Math.sin(EvoShared.fsec * 3.0);

        // springs() must come before runs(), which starts each run at a spring, and it needs B,
        // cbY, r, A and shape from above. Idle returns here because beads, curls and its floor
        // disc use at most the spring positions.
        springs();
        if (c.phase == EvoCtx.Phase.IDLE) return;
        runs();

        // Build derives its clocks from the phase time; reveal needs only v and tt.
        if (c.phase == EvoCtx.Phase.BUILD) clocks(c.t);
        else { v = c.v; tt = v * 3.0; }
    }

    private static void clocks(double time) {
        t = Math.max(0, time);
        u = EvoShared.clamp01(t / 7.0);
        b = EvoShared.beats(t);
        nb = (int) Math.floor(b);
        since = EvoShared.sinceBeat(t);
        thump = EvoShared.hb(t);
        // pulse decays from 1 at each beat; 0.14 s after a beat it is e^-1 ≈ 0.37.
        pulse = Math.exp(-since / 0.14);
        I = EvoShared.smooth((u - 0.86) / 0.14);
        // kindle, boil and coat start at 3.15, 4.4 and 3.0 s, and their ramp arguments reach 1
        // after 1.2, 1.0 and 2.8 s more.
        kindle = EvoShared.smooth((t - 3.15) / 1.2);
        boil = EvoShared.smooth((t - 4.4) / 1.0);
        coat = EvoShared.smooth((t - 3.0) / 2.8);
        rev = EvoShared.smooth((t - DRINK) / 0.8);
        // gulp averages three ramps starting at beats 10, 11 and 12, so it climbs in thirds and
        // reaches 1 after beat 12; mound radius and glow scale by 1 - gulp, so the springs shrink
        // in three gulps.
        gulp = (EvoShared.smooth((b - 10.0) / 0.35) + EvoShared.smooth((b - 11.0) / 0.35)
            + EvoShared.smooth((b - 12.0) / 0.35)) / 3.0;
        show = EvoShared.smooth(t / 0.2);
        // lifeOut fades the drips from DRINK + 0.28 s, and crawl pulls splats toward the body from
        // DRINK + 0.03 s.
        lifeOut = 1.0 - EvoShared.smooth((t - (DRINK + 0.28)) / 0.35);
        crawl = EvoShared.smooth((t - (DRINK + 0.03)) / 0.45);
        // Run width grows with u and coat and halves as rev completes; at u = 1, coat = 1 and rev
        // = 0 it is S * 0.07 * 2.2 ≈ 0.154 S.
        W = S * (0.03 + 0.04 * u) * (1.0 + 1.2 * coat) * (1.0 - 0.5 * rev);
        for (int k = 0; k < SPRINGS; k++) {
            // A spring opens at its beat time over 0.30 s. Before that OPEN is 0 and every drawer
            // skips the spring, and callers that need at most 1 wrap it in min(1, …).
            OPEN[k] = t < EvoShared.BEAT_T[k] ? 0.0 : EvoShared.easeOutBack((t - EvoShared.BEAT_T[k]) / 0.30);
            // The head starts 0.05 s after the beat and slides toward node 9 over 0.9 s, capped at
            // LK; rev then pulls it back to 0 as the springs drain.
            double head = Math.min(LK[k], 9.0 * EvoShared.easeOut(EvoShared.clamp01((t - EvoShared.BEAT_T[k] - 0.05) / 0.9)));
            HEAD[k] = Math.min(head, LK[k] * (1.0 - rev));
        }
    }

    // ------------------------------------------------------------------ phases

    private static void idle(EvoCtx c, boolean solid) {
        // When arriving, the idle layers fade in over the first second of the context time.
        double intro = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1.0;
        for (int i = 0; i < BEADS; i++) bead(i, intro, solid);
        // The solid pass stops after the beads; curls and the floor disc are glow only.
        if (solid) return;
        curls(intro);
        EvoShared.floorDisc(x, gy, z, 1.3 * r, 32, ORCHID, FUME, (0.10 + 0.05 * breath) * intro);
    }

    // idle bead: forms on the body, slides a little way down it and soaks away
    private static void bead(int i, double fade, boolean solid) {
        // Each bead has its own 2.2 to 3.0 s cycle and a hashed phase, so the twelve beads run out
        // of step.
        double L = 2.2 + 0.8 * EvoShared.hash(id, 3110 + i);
        double q = EvoShared.frac(EvoShared.fsec / L + EvoShared.hash(id, 3120 + i));
        // Within a cycle q, the bead swells over 0..0.35, slides over 0.35..0.85 and soaks away
        // over 0.7..1.0; a also fades it in over the first 0.12 and skips beads that are nearly
        // invisible.
        double sw = EvoShared.smooth(q / 0.35);
        double sl = EvoShared.smooth((q - 0.35) / 0.5);
        double soak = 1.0 - EvoShared.smooth((q - 0.7) / 0.3);
        double a = soak * fade * EvoShared.smooth(q / 0.12);
        if (a <= 0.003) return;

        // Bead direction heights step from y = 0.7875 for i = 0 down to -0.5875 for i = 11, spun
        // around the body by a fixed angular step from a hashed start.
        double el = Math.asin(EvoShared.clamp(0.85 - 1.5 * (i + 0.5) / BEADS, -1, 1));
        double az = 2 * Math.PI * EvoShared.hash(id, 3100) + 2.39996323 * i;
        hide3(Math.cos(el) * Math.cos(az), Math.sin(el), Math.cos(el) * Math.sin(az));
        double pix = hx, piy = hy, piz = hz;
        double th = Math.atan2(piz - z, pix - x), ct = Math.cos(th), st = Math.sin(th);

        // Once sliding starts, the bead blends off the hide3 point onto the hideH profile over the
        // first 15% of the slide, so it does not jump; it drops at most 0.14 S.
        double on = EvoShared.smooth(sl / 0.15);
        double yb = piy - 0.14 * S * sl;
        double rb = hideH(yb, th) + 0.06;
        double bx = EvoShared.lerp(pix, x + ct * rb, on);
        double by = EvoShared.lerp(piy, yb, on);
        double bz = EvoShared.lerp(piz, z + st * rb, on);

        // The radius grows with the swell and shrinks to 70% as the bead soaks; the 0.030 floor
        // applies before the soak factor, so the smallest radius is 0.021.
        double rad = Math.max(0.030, 0.045 * S * sw * (0.8 + 0.4 * EvoShared.hash(id, 3130 + i))) * (0.7 + 0.3 * soak);
        if (solid) {
            EvoShared.puff(bx, by, bz, rad, EvoShared.mix(SLICK, GLOSS, 0.5), INK, 0.95 * a, 8);
            if (sl > 0.003) {
                // The trail is a three-point sheet from the formation point, through a midpoint
                // pushed onto the surface, to the bead, all facing along the horizontal tangent.
                double ym = 0.5 * (piy + by), rm = hideH(ym, th) + 0.06;
                EvoShared.Strand s = EvoShared.strand(3);
                s.set(0, pix, piy, piz, 0.5 * rad, VIOLET, 0.7 * a);
                s.set(1, EvoShared.lerp(0.5 * (pix + bx), x + ct * rm, on), ym,
                    EvoShared.lerp(0.5 * (piz + bz), z + st * rm, on), 0.5 * rad, VIOLET, 0.7 * a);
                s.set(2, bx, by, bz, 0.5 * rad, VIOLET, 0.7 * a);
                Vec3 side = new Vec3(-st, 0.0, ct);
                s.side[0] = side;
                s.side[1] = side;
                s.side[2] = side;
                EvoShared.sheet(s);
            }
        } else {
            // Glow: a small highlight above the bead centre and a wide faint halo pulsing with
            // breath.
            EvoShared.puff(bx, by + 0.4 * rad, bz, 0.35 * rad, 0xFFFFFFFF, MAGENTA, 0.85 * a, 6);
            EvoShared.puff(bx, by, bz, 1.6 * rad, TOXIC, ORCHID, 0.18 * a * (0.7 + 0.3 * breath), 8);
        }
    }

    /**
     * Four vapour curls rise over the first four springs, each on its own 2.4 to 3.2 s cycle; each
     * rises 0.9 S per cycle and grows from 0.10 S to 0.32 S.
     */
    private static void curls(double fade) {
        for (int k = 0; k < CURLS; k++) {
            double L = 2.4 + 0.8 * EvoShared.hash(id, 3150 + k);
            double q = EvoShared.frac(EvoShared.fsec / L + EvoShared.hash(id, 3160 + k));
            vapour(SPX[k] + 0.10 * S * Math.sin(EvoShared.fsec * 1.7 + k) * q,
                SPY[k] + 0.9 * S * q,
                SPZ[k] + 0.10 * S * Math.cos(EvoShared.fsec * 1.3 + 2 * k) * q,
                S * (0.10 + 0.22 * q), 0.14 * EvoShared.bell(q, 0, 0.3, 1.0) * fade, 0.2);
        }
    }

    // ---------------------------------------------------------------- build

    private static void build(boolean solid) {
        // the idle beads fade out over the first half second
        double hand = 1.0 - EvoShared.smooth(t / 0.5);
        // Once hand is negligible, about half a second in, the idle handover is skipped.
        if (hand > 0.003) {
            for (int i = 0; i < BEADS; i++) bead(i, hand, solid);
            if (!solid) {
                curls(hand);
                EvoShared.floorDisc(x, gy, z, 1.3 * r, 32, ORCHID, FUME, (0.10 + 0.05 * breath) * hand);
            }
        }
        for (int k = 0; k < SPRINGS; k++) {
            double open = OPEN[k];
            // A spring its beat has not reached draws nothing, not even its run.
            if (open <= 0) continue;
            double R = RM[k] * open * (1.0 + 0.22 * thump * (1.0 - I)) * (1.0 - gulp);
            if (solid) {
                // The mound alpha also fades as 1 - gulp drops below 0.15, so the mound is gone
                // before its radius reaches 0.
                mound(k, R, kindle, 0.95 * show * Math.min(1.0, 4.0 * open)
                    * EvoShared.smooth((1.0 - gulp) / 0.15), boil);
                // Droplets fly only during the first 0.35 s after the spring's beat.
                splash(k, t - EvoShared.BEAT_T[k]);
            } else {
                EvoShared.puff(SPX[k] + SNX[k] * 0.3 * R, SPY[k] + SNY[k] * 0.3 * R, SPZ[k] + SNZ[k] * 0.3 * R,
                    Math.max(0.05, 1.9 * R), EvoShared.mix(ORCHID, inner, 0.5 + 0.5 * kindle),
                    FUME, (0.30 + 0.30 * kindle + 0.35 * pulse) * open * (1.0 - gulp) * show, 12);
                EvoShared.puff(SPX[k] + SNX[k] * 0.04, SPY[k] + SNY[k] * 0.04, SPZ[k] + SNZ[k] * 0.04,
                    Math.max(0.04, 0.07 * S) * (1.0 + 1.2 * I), TOXIC_HOT, inner,
                    0.95 * I * Math.min(1.0, open), 10);
            }
            // tb = -1 selects the build gush in run().
            run(k, 0.0, HEAD[k], W, kindle, solid, -1);
        }
        // Both passes draw the drops; vapours, sheens, fizz and the floor and heart glows are glow
        // only.
        drops(solid);
        if (solid) return;
        vapours();
        sheens();
        fizz();
        EvoShared.floorDisc(x, gy, z, r * (1.3 + 0.7 * u) * (1.0 - 0.5 * I), 40,
            EvoShared.mix(ORCHID, inner, 0.4 * kindle), FUME, (0.14 + 0.14 * u) * (1.0 + 0.5 * pulse) * (1.0 - 0.5 * I) * show);
        EvoShared.puff(heartF, S * (0.10 + 0.05 * u + 0.32 * I), TOXIC_HOT, EvoShared.mix(ORCHID, inner, 0.5),
            Math.min(1.0, 0.12 + 0.18 * u + 0.25 * pulse + I), 18);
    }

    // a short burst of droplets thrown off a spring as it opens
    private static void splash(int k, double tau) {
        // Each of six droplets leaves along the normal, tilted by 0.8 toward a hashed side. It
        // moves 1.4 S per second along that unit direction and falls 3 S tau²; at tau = 0.2 it is
        // 0.28 S out and 0.12 S lower, and its alpha fades to 0 at 0.35.
        if (tau < 0 || tau > 0.35) return;
        for (int j = 0; j < SPLASH; j++) {
            double psi = 2 * Math.PI * EvoShared.hash(id * 7L + k, 40 + j);
            double cp = 0.8 * Math.cos(psi), sp = 0.8 * Math.sin(psi);
            double dx = SNX[k] + cp * E1X[k] + sp * E2X[k];
            double dy = SNY[k] + cp * E1Y[k] + sp * E2Y[k];
            double dz = SNZ[k] + cp * E1Z[k] + sp * E2Z[k];
            double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double go = 1.4 * S * tau / dl;
            EvoShared.puff(SPX[k] + dx * go, SPY[k] + dy * go - 3.0 * S * tau * tau, SPZ[k] + dz * go,
                Math.max(0.03, 0.030 * S), SLICK, INK,
                0.9 * (1.0 - tau / 0.35) * EvoShared.smooth(tau / 0.04), 8);
        }
    }

    // gush strength on run k at node m from the latest beats: beats up to 9
    // travel down the run, later ones travel back up it
    private static double gushBuild(int k, double m) {
        double g = 0;
        // at is the node's fraction along the run; an LK of 0 counts as 1, so the division is
        // defined.
        double at = m / Math.max(1, LK[k]);
        // Only the latest two beats (nb - 1 and nb) count, only beats after spring k's own, and
        // only up to beat 12, so BEAT_T must hold at least 13 entries.
        for (int n = Math.max(k + 1, nb - 1); n <= Math.min(12, nb); n++) {
            double tau = t - EvoShared.BEAT_T[n];
            if (tau < 0) continue;
            // A beat up to 9 puts a peak at fraction tau / 0.35, reaching the run's end 0.35 s
            // after the beat; at = 0.5 peaks at tau = 0.175. Beats 10 to 12 start at the end and
            // climb back to the top over 0.30 s, squashed toward 0 as rev completes.
            double sp = n <= 9 ? tau / 0.35 : (1.0 - tau / 0.30) * (1.0 - rev);
            // Each peak is a Gaussian of width 0.12 in run fraction, weighted 0.9 for the upward
            // beats and faded out over 0.6 s.
            g += (n <= 9 ? 1.0 : 0.9) * Math.exp(-sq((at - sp) / 0.12))
                * (1.0 - EvoShared.smooth(tau / 0.6));
        }
        return g;
    }

    // spring k drips on every later beat of the same parity, 0.35 s after it,
    // up to the drink; each drop lives 1.7 s
    private static void drops(boolean solid) {
        for (int k = 0; k < SPRINGS; k++) {
            if (OPEN[k] <= 0) continue;
            long seed = id * 7L + k;
            // A spring drips only on later beats with the same parity: k = 0 on beats 2, 4, 6 and
            // 8, and k = 3 on 5, 7 and 9.
            for (int n = k + 1; n <= 9; n++) {
                if (((n + k) & 1) != 0) continue;
                double tr = EvoShared.BEAT_T[n] + 0.35;
                // tr rises with n as long as BEAT_T does, so the first drip past DRINK ends the
                // loop.
                if (tr > DRINK) break; // seed times are sorted
                double tau = t - tr;
                if (tau < 0 || tau > 1.7) continue;
                // Every third spring/beat pairing on a dual body takes the second colour.
                int fz = (k + n) % 3 == 0 && dual ? c2 : TOXIC;
                double sz = 0.9 + 0.3 * EvoShared.hash(seed, 100 + n);
                // A grounded run already touches the floor, so its drip splats at the last node;
                // the others fall from the run's tip.
                if (GROUND[k]) splatHome(RX[k][NODES - 1], RZ[k][NODES - 1],
                    tau, sz, fz, seed * 31L + n, solid);
                else fallAndSplat(k, tau, Math.max(0.03, (0.045 + 0.020 * EvoShared.hash(seed, n)) * S),
                    sz, fz, seed * 31L + n, lifeOut, solid, true);
            }
        }
    }

    // a drop swells at the run's tip, falls to the floor and splats there
    private static void fallAndSplat(int k, double tau, double rad, double sz, int fz, long seed,
                                     double out, boolean solid, boolean home) {
        if (tau < 0) return;
        int L = LK[k];
        double gx = RX[k][L], gyy = RY[k][L], gz = RZ[k][L];
        // For 0.08 s the drop swells at the tip, and only the solid pass draws it.
        if (tau < 0.08) {
            if (solid) EvoShared.puff(gx, gyy, gz, Math.max(0.03, 0.050 * S)
                    * EvoShared.smooth(tau / 0.08), EvoShared.mix(SLICK, GLOSS, 0.5), INK, 0.95 * out, 8);
            return;
        }
        double tf = tau - 0.08;
        // After the swell, the drop drifts outward along the tip's bearing at 0.25 S per second
        // and falls 2.25 S tf².
        double ox = Math.cos(RTH[k][L]) * 0.25 * S, oz = Math.sin(RTH[k][L]) * 0.25 * S;
        // tl solves gyy - 2.25 S tl² = gy for the landing time: 0.9 above the floor with S = 1
        // gives tl = sqrt(0.4) ≈ 0.63 s. A tip at or below the floor gives tl = 0 and splats at
        // once.
        double tl = Math.sqrt(Math.max(0, gyy - gy) / (2.25 * S));
        if (tf < tl) {
            // Tail points trail the head by 0.03 and 0.06 s and are held at the release point
            // early in the fall.
            double t1 = Math.max(0, tf - 0.03), t2 = Math.max(0, tf - 0.06);
            drop(gx + ox * tf, gyy - 2.25 * S * tf * tf, gz + oz * tf,
                gx + ox * t1, gyy - 2.25 * S * t1 * t1, gz + oz * t1,
                gx + ox * t2, gyy - 2.25 * S * t2 * t2, gz + oz * t2, rad, out, solid);
        } else if (home) {
            // home splats follow splatHome's crawl and lifeOut; the others fade on their own from
            // 0.35 s after landing.
            splatHome(gx + ox * tl, gz + oz * tl, tf - tl, sz, fz, seed, solid);
        } else {
            splat(gx + ox * tl, gz + oz * tl, tf - tl, sz, fz, out,
                1.0 - EvoShared.smooth((tf - tl - 0.35) / 0.45), seed, solid, true);
        }
    }

    // a build splat, creeping in toward the body once the drink begins
    private static void splatHome(double px, double pz, double age, double sz, int fz,
                                  long seed, boolean solid) {
        // Pulls the splat toward a ring of radius r/2 around the body axis, along its own bearing;
        // at crawl = 1 it sits on that ring.
        if (crawl > 0) {
            double th = Math.atan2(pz - z, px - x);
            px = EvoShared.lerp(px, x + r * 0.5 * Math.cos(th), crawl);
            pz = EvoShared.lerp(pz, z + r * 0.5 * Math.sin(th), crawl);
        }
        // Fades from 0.35 s after landing, reaching 0 at 0.8 s, and lifeOut also scales it.
        splat(px, pz, age, sz, fz, lifeOut, 1.0 - EvoShared.smooth((age - 0.35) / 0.45), seed, solid, true);
    }

    private static void vapours() {
        double base = (0.10 + 0.14 * boil) * (1.0 - I);
        if (base <= 0.003) return;
        for (int i = 0; i < VAPOURS; i++) {
            double L = 1.6 + 0.6 * EvoShared.hash(id, 3200 + i);
            // Each slot cycles every 1.6 to 2.2 s, and the whole-lap count reseeds which spring
            // the next puff rises from, so puffs hop between springs.
            double run = EvoShared.fsec / L + EvoShared.hash(id, 3210 + i);
            double q = EvoShared.frac(run);
            long lap = (long) Math.floor(run) * 11L + id;
            // min(9, …) keeps the pick inside the spring arrays if the product reaches 10.
            int k = Math.min(9, (int) Math.floor(SPRINGS * EvoShared.hash(lap, 3220 + i)));
            // A spring that has not opened gives zero strength, so its vapour is skipped.
            double a = base * EvoShared.bell(q, 0, 0.25, 1.0) * Math.min(1.0, OPEN[k]);
            if (a <= 0.003) continue;
            vapour(SPX[k] + SNX[k] * 0.08 * S + 0.12 * S * Math.sin(EvoShared.fsec * 2.1 + i) * q,
                SPY[k] + SNY[k] * 0.08 * S + S * (0.5 + 0.7 * EvoShared.hash(lap, 3230 + i)) * q,
                SPZ[k] + SNZ[k] * 0.08 * S + 0.12 * S * Math.cos(EvoShared.fsec * 1.7 + 2 * i) * q,
                S * (0.08 + 0.26 * q), a, 0.4 * kindle);
        }
    }

    // glossy bands sweeping down the camera side of the body
    private static void sheens() {
        // Sheen strength grows with coat and drains with rev.
        double base = (0.08 + 0.40 * coat) * (1.0 - rev) * show;
        if (base <= 0.003) return;
        // bc is the camera's bearing around the body, so the bands stay on the side facing the
        // view.
        double bc = Math.atan2(EvoShared.cam.z - z, EvoShared.cam.x - x);
        double y0 = yTop - 0.05 * Hs, y1 = yBot + 0.10 * Hs;
        for (int i = 0; i < SHEENS; i++) {
            // Each band sweeps from top to bottom once every 1 / 0.35 ≈ 2.9 s, fading in over the
            // first tenth of the sweep and out over the last.
            double ph = EvoShared.frac(0.35 * t + EvoShared.hash(id, 3300 + i));
            double env = base * EvoShared.smooth(ph / 0.10) * (1.0 - EvoShared.smooth((ph - 0.90) / 0.10));
            if (env <= 0.003) continue;
            double th = bc + SHEEN_AT[i], ct = Math.cos(th), st = Math.sin(th);
            EvoShared.Strand s = EvoShared.strand(8);
            for (int j = 0; j < 8; j++) {
                double q = j / 7.0, y = EvoShared.lerp(y0, y1, q);
                // Samples sit 0.07 outside the hideH profile, from 0.05 Hs below the top to 0.10
                // Hs above the bottom.
                double rr = hideH(y, th) + 0.07;
                double band = Math.exp(-sq((q - ph) / 0.18));
                s.set(j, x + ct * rr, y, z + st * rr, 0.07 * S,
                    EvoShared.mix(GLOSS, MAGENTA, band), env * band);
            }
            EvoShared.soft(s);
        }
    }

    // bubbles popping along the runs, or on a fresh splat when there is one
    private static void fizz() {
        double fade = 1.0 - I;
        if (fade <= 0.003) return;
        // the bubble rate rises over the build
        double run0 = EvoShared.ramp(t, 0.12, 1.05);
        // rate0 climbs from 0.12 to 1.05 between t = 0 and 7 s; born divides the bubble's phase q
        // by its current rate to estimate when it started.
        double rate0 = 0.12 + 0.93 * Math.min(t, 7.0) / 7.0;
        for (int i = 0; i < FIZZ; i++) {
            double sp = 0.8 + 0.4 * EvoShared.hash(id, 3410 + i);
            double run = EvoShared.hash(id, 3400 + i) + sp * run0;
            double q = EvoShared.frac(run);
            // A bubble shows only in the first 10% of each lap.
            if (q >= 0.10) continue;
            long lap = (long) Math.floor(run) * 13L + id;
            // Each lap reseeds which spring the bubble belongs to.
            int k = Math.min(9, (int) Math.floor(SPRINGS * EvoShared.hash(lap, 3420 + i)));
            double open = Math.min(1.0, OPEN[k]);
            if (open <= 0.003) continue;
            double born = t - q / (sp * rate0);
            // If a splat from that run was under 0.8 s old at the bubble's birth, the bubble sits
            // on it 65% of the time. Otherwise it goes to a hashed point between the spring and
            // the run's head, just past one edge.
            if (!splatSite(k, born) || EvoShared.hash(lap, 3440 + i) < 0.35) {
                double m = HEAD[k] * EvoShared.hash(lap, 3430 + i);
                node(k, m);
                // half repeats run()'s width profile, so the bubble lands 10% beyond the sheet's
                // edge; keep the two in step.
                double half = W * (0.75 + 0.25 * Math.sin(Math.PI * m / 9.0 + 0.4))
                    * (1.0 + 0.5 * Math.pow(m / Math.max(1, LK[k]), 4));
                double off = 1.1 * half * (EvoShared.hash(lap, 3450 + i) < 0.5 ? 1 : -1);
                sx = nx0 - Math.sin(nth) * off;
                sy = ny0;
                sz = nz0 + Math.cos(nth) * off;
            }
            EvoShared.puff(sx, sy, sz, Math.max(0.03, 0.03 * S) * (1.0 - q / 0.10), TOXIC_HOT, inner,
                0.95 * EvoShared.bell(q, 0, 0.02, 0.10) * fade * open, 6);
        }
    }

    // is the newest splat from run k at time `when` at most 0.8 s old? on a
    // hit, sx/sy/sz are set just above it
    private static boolean splatSite(int k, double when) {
        if (when < 0) return false;
        // Searches newest beat first on the drops() schedule, so the first landed splat found is
        // the newest; if it is already over 0.8 s old, the older ones are too and the answer is
        // no.
        for (int n = 9; n > k; n--) {
            if (((n + k) & 1) != 0) continue;
            double tr = EvoShared.BEAT_T[n] + 0.35;
            if (tr > DRINK || tr > when) continue;
            double tau = when - tr;
            int L = LK[k];
            double age, px, pz;
            // Age and position repeat the motion in fallAndSplat and the crawl in splatHome;
            // change them together.
            if (GROUND[k]) { age = tau; px = RX[k][NODES - 1]; pz = RZ[k][NODES - 1]; }
            else {
                double tl = Math.sqrt(Math.max(0, RY[k][L] - gy) / (2.25 * S));
                age = tau - 0.08 - tl;
                px = RX[k][L] + Math.cos(RTH[k][L]) * 0.25 * S * tl;
                pz = RZ[k][L] + Math.sin(RTH[k][L]) * 0.25 * S * tl;
            }
            if (age < 0) continue;
            if (age > 0.80) return false;
            if (crawl > 0) {
                double th = Math.atan2(pz - z, px - x);
                px = EvoShared.lerp(px, x + r * 0.5 * Math.cos(th), crawl);
                pz = EvoShared.lerp(pz, z + r * 0.5 * Math.sin(th), crawl);
            }
            sx = px;
            sy = gy + 0.03;
            sz = pz;
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- reveal

    private static void reveal(boolean solid) {
        // end fades the reveal's debris out over the last 15% of v.
        double end = 1.0 - EvoShared.smooth((v - 0.85) / 0.15);
        if (!solid) {
            // opening flash
            double fl = 1.0 - EvoShared.smooth(tt / 0.4);
            // Two flashes grow as fl falls over the first 0.4 s of tt: a white core from S to 3.4
            // S and a wider orchid shell from 2 S to 5 S.
            flash(S * (1.0 + 2.4 * (1.0 - fl)), 0xFFFFFFFF, TOXIC_HOT, fl);
            flash(S * (2.0 + 3.0 * (1.0 - fl)), ORCHID, VIOLET, 0.5 * fl);
        }
        for (int k = 0; k < SPRINGS; k++) {
            // Springs pop in RANK order, 0.075 s apart; each mound swells to 1.3 times its radius,
            // scaled by pop.
            double tb = 0.05 + 0.075 * RANK[k];
            double pop = EvoShared.bell(tt, tb - 0.04, tb + 0.06, tb + 0.45);
            double R = 1.30 * RM[k] * pop;
            if (solid) {
                mound(k, R, 1.0, 0.95 * EvoShared.smooth(pop / 0.25), 1.0);
            } else if (pop > 0.003) {
                EvoShared.puff(SPX[k] + SNX[k] * 0.3 * R, SPY[k] + SNY[k] * 0.3 * R, SPZ[k] + SNZ[k] * 0.3 * R,
                    Math.max(0.05, 1.9 * R), inner, FUME, 0.9 * pop, 12);
            }
            // Five globs per spring leave 0.02 s apart, starting at tb.
            for (int j = 0; j < GLOBS; j++) glob(k, j, tb, end, solid);
            if (tt > tb) {
                // the run shoots down, then clears from the top
                double mHead = LK[k] * EvoShared.easeOut(EvoShared.clamp01((tt - tb) / 0.4));
                // The head reaches the run's end 0.4 s after tb. The top starts clearing at tb +
                // 0.6 and has cleared the whole run 1.2 s later, at which point run() stops
                // drawing.
                double mTop = LK[k] * EvoShared.smooth((tt - (tb + 0.6)) / 1.2);
                // Width starts at 0.085 S and narrows to 40% between tt = 0.5 and 1.7.
                run(k, mTop, mHead, 0.085 * S * (1.0 - 0.6 * EvoShared.smooth((tt - 0.5) / 1.2)),
                    1.0, solid, tb);
                // A run that ends above the floor lets one last drop go 0.45 s after the pop; home
                // is false, so its splat fades on its own timer in place of the crawl.
                if (!GROUND[k]) fallAndSplat(k, tt - (tb + 0.45),
                    Math.max(0.03, (0.045 + 0.020 * EvoShared.hash(id * 7L + k, 90)) * S),
                    0.9 + 0.3 * EvoShared.hash(id * 7L + k, 91),
                    k % 3 == 0 && dual ? c2 : TOXIC, id * 53L + k, end, solid, false);
            }
        }
        if (solid) return;
        mist();
        sparks(end);
        EvoShared.floorDisc(x, gy, z, r * (1.2 + 2.6 * EvoShared.easeOut(tt / 0.7)), 48,
            EvoShared.mix(ORCHID, inner, 0.5), FUME, 0.50 * (1.0 - EvoShared.smooth(tt / 0.9)));
        EvoShared.puff(heartF, 0.7 * S, ORCHID, VIOLET, 0.35 * (1.0 - EvoShared.smooth(v)), 24);
    }

    /**
     * Alpha is scaled by smooth(camera distance / rad), so the flash thins as its radius grows
     * toward and past the camera's distance.
     */
    private static void flash(double rad, int color, int rim, double alpha) {
        if (alpha <= 0.003) return;
        EvoShared.puff(heartF, rad, color, rim,
            alpha * EvoShared.smooth(EvoShared.cam.distanceTo(heartF) / rad), 32);
    }

    // a glob flung off spring k on a ballistic arc, splatting where it lands
    private static void glob(int k, int j, double tb, double end, boolean solid) {
        double tau = tt - (tb + 0.02 * j);
        if (tau < 0) return;
        long seed = id * 13L + k;
        // Launch direction is the spring normal tilted 0.45 toward a hashed side and lifted by
        // 0.9; the speed is S times 2.0 to 3.4 along that unit direction.
        double psi = 2 * Math.PI * EvoShared.hash(seed, 50 + j);
        double cp = 0.45 * Math.cos(psi), sp = 0.45 * Math.sin(psi);
        double dx = SNX[k] + cp * E1X[k] + sp * E2X[k];
        double dy = SNY[k] + 0.9 + cp * E1Y[k] + sp * E2Y[k];
        double dz = SNZ[k] + cp * E1Z[k] + sp * E2Z[k];
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double v0 = S * (2.0 + 1.4 * EvoShared.hash(seed, 60 + j)) / dl;
        double vx = dx * v0, vy = dy * v0, vz = dz * v0;
        // land solves SPY + vy t - g t² / 2 = gy for the later root; a spring below the floor is
        // treated as level with it.
        double g = 5.0 * S;
        double land = (vy + Math.sqrt(vy * vy + 2 * g * Math.max(0, SPY[k] - gy))) / g;
        if (tau < land) {
            double t1 = Math.max(0, tau - 0.03), t2 = Math.max(0, tau - 0.06);
            drop(SPX[k] + vx * tau, SPY[k] + vy * tau - 0.5 * g * tau * tau, SPZ[k] + vz * tau,
                SPX[k] + vx * t1, SPY[k] + vy * t1 - 0.5 * g * t1 * t1, SPZ[k] + vz * t1,
                SPX[k] + vx * t2, SPY[k] + vy * t2 - 0.5 * g * t2 * t2, SPZ[k] + vz * t2,
                Math.max(0.035, (0.06 + 0.03 * EvoShared.hash(seed, 70 + j)) * S), end, solid);
        } else {
            double age = tau - land;
            // The splat lasts until about 1.6 s after landing, and only globs 0 and 1 may throw
            // beads. The seed (seed * 17 + j) is shifted left, so it is even and splat's low-bit
            // test always passes; j <= 1 alone decides the beads.
            splat(SPX[k] + vx * land, SPZ[k] + vz * land, age,
                1.0 + 0.3 * EvoShared.hash(seed, 80 + j),
                dual && j == 2 ? c2 : TOXIC, end,
                1.0 - EvoShared.smooth((age - 0.9) / 0.7), seed * 17L + j << 1, solid, j <= 1);
        }
    }

    // landing time of spring k's first glob; its landing point is left in sx/sy/sz
    private static double landing(int k) {
        // Repeats glob()'s launch for j = 0, so its landing time and point match the drawn glob; a
        // change to glob's launch must be copied here and into globSite().
        double tb = 0.05 + 0.075 * RANK[k];
        long seed = id * 13L + k;
        double psi = 2 * Math.PI * EvoShared.hash(seed, 50);
        double cp = 0.45 * Math.cos(psi), sp = 0.45 * Math.sin(psi);
        double dx = SNX[k] + cp * E1X[k] + sp * E2X[k];
        double dy = SNY[k] + 0.9 + cp * E1Y[k] + sp * E2Y[k];
        double dz = SNZ[k] + cp * E1Z[k] + sp * E2Z[k];
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double v0 = S * (2.0 + 1.4 * EvoShared.hash(seed, 60)) / dl;
        double vy = dy * v0;
        double g = 5.0 * S;
        double land = (vy + Math.sqrt(vy * vy + 2 * g * Math.max(0, SPY[k] - gy))) / g;
        sx = SPX[k] + dx * v0 * land;
        // The point is left at floor height, not just above it as in globSite().
        sy = gy;
        sz = SPZ[k] + dz * v0 * land;
        return tb + land;
    }

    // vapour rising from the glob landings and from the springs themselves
    private static void mist() {
        double out = 1.0 - EvoShared.smooth((v - 0.80) / 0.20);
        if (out <= 0.003) return;
        // Twenty puffs: the first ten rise from each spring's first glob landing, the next ten
        // from the springs themselves at their pop time; each lives 1.6 s.
        for (int i = 0; i < 20; i++) {
            int k = i % SPRINGS;
            double born;
            if (i < SPRINGS) born = landing(k);
            else { born = 0.05 + 0.075 * RANK[k]; sx = SPX[k]; sy = SPY[k]; sz = SPZ[k]; }
            double a = tt - born;
            if (a < 0 || a > 1.6) continue;
            vapour(sx + 0.08 * S * Math.sin(EvoShared.fsec * 1.3 + i) * a,
                sy + 0.35 * S * a,
                sz + 0.08 * S * Math.cos(EvoShared.fsec * 1.1 + 2 * i) * a,
                S * (0.20 + 0.30 * Math.min(1.0, a / 1.6)),
                0.20 * EvoShared.bell(a / 1.6, 0, 0.2, 1.0) * out, 0.5);
        }
    }

    // cumulative spark count over the reveal clock
    private static double twinkles(double time) {
        // The count is 9 k - 3 k² / 2.54 with k = time - 0.36, so the rate falls from 9 to 3 per
        // second. At time 2.9 (k = 2.54) the count reaches 22.86 - 7.62 = 15.24 and holds there.
        if (time < 0.36) return 0;
        if (time < 2.9) {
            double k = time - 0.36;
            return 9.0 * k - 3.0 * k * k / 2.54;
        }
        return 15.24;
    }

    // inverse of twinkles()
    private static double twinkleTime(double count) {
        // Solves the quadratic for k and takes the smaller root, with 6 / 2.54 ≈ 2.3622; a count
        // of 15.24 gives sqrt(81 - 72) = 3 and k = 6 / 2.3622 = 2.54, i.e. time 2.9.
        if (count <= 0) return 0.36;
        if (count >= 15.24) return 2.9;
        return 0.36 + (9.0 - Math.sqrt(Math.max(0, 81.0 - 12.0 * count / 2.54))) / 2.3622047244094486;
    }

    // sparks at the rate of twinkles(): each sits on a landed glob, or on the
    // glob's run when that glob is not down
    private static void sparks(double end) {
        if (end <= 0.003) return;
        double rz = twinkles(tt);
        for (int i = 0; i < SPARKS; i++) {
            double sp = (0.8 + 0.4 * EvoShared.hash(id, 3510 + i)) / SPARKS;
            // Each slot advances by its own share sp of the cumulative count, about a sixteenth. A
            // lap begins each time run passes an integer, and the spark shows in the first 6% of
            // the lap.
            double run = EvoShared.hash(id, 3500 + i) + rz * sp;
            double q = EvoShared.frac(run);
            if (q >= 0.06) continue;
            long lap = (long) Math.floor(run);
            // born maps the count at which this lap began back to reveal time through twinkleTime.
            double born = twinkleTime((lap - EvoShared.hash(id, 3500 + i)) / sp);
            // Picks one of the fifty globs; if that glob is not down, the spark falls back to a
            // hashed point on the glob's run, provided the run's head has started.
            int pick = Math.min(SPRINGS * GLOBS - 1,
                (int) Math.floor(SPRINGS * GLOBS * EvoShared.hash(lap * 17L + id, 3520 + i)));
            int k = pick / GLOBS;
            if (!globSite(k, pick % GLOBS, born)) {
                double tb = 0.05 + 0.075 * RANK[k];
                double mHead = LK[k] * EvoShared.easeOut(EvoShared.clamp01((tt - tb) / 0.4));
                if (mHead <= 0.05) continue;
                double m = mHead * EvoShared.hash(lap * 17L + id, 3530 + i);
                node(k, m);
                // The offset is 0.085 S to one side, the run's starting width in reveal().
                double off = 0.085 * S * (EvoShared.hash(lap * 17L + id, 3540 + i) < 0.5 ? 1 : -1);
                sx = nx0 - Math.sin(nth) * off;
                sy = ny0;
                sz = nz0 + Math.cos(nth) * off;
            }
            EvoShared.puff(sx, sy, sz, Math.max(0.03, 0.03 * S), TOXIC_HOT, inner,
                0.95 * EvoShared.bell(q, 0, 0.012, 0.06) * end, 6);
        }
    }

    // has glob (k, j) landed no more than 1.6 s before `when`? on a hit,
    // sx/sy/sz are set just above its landing point
    private static boolean globSite(int k, int j, double when) {
        // Same launch as glob(k, j), including the 0.02 j release delay; keep it in step with
        // glob().
        double tb = 0.05 + 0.075 * RANK[k];
        long seed = id * 13L + k;
        double psi = 2 * Math.PI * EvoShared.hash(seed, 50 + j);
        double cp = 0.45 * Math.cos(psi), sp = 0.45 * Math.sin(psi);
        double dx = SNX[k] + cp * E1X[k] + sp * E2X[k];
        double dy = SNY[k] + 0.9 + cp * E1Y[k] + sp * E2Y[k];
        double dz = SNZ[k] + cp * E1Z[k] + sp * E2Z[k];
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double v0 = S * (2.0 + 1.4 * EvoShared.hash(seed, 60 + j)) / dl;
        double vy = dy * v0;
        double g = 5.0 * S;
        double land = (vy + Math.sqrt(vy * vy + 2 * g * Math.max(0, SPY[k] - gy))) / g;
        double age = when - (tb + 0.02 * j + land);
        // A site counts for 1.6 s after landing, when the glob's splat life reaches 0.
        if (age < 0 || age > 1.6) return false;
        sx = SPX[k] + dx * v0 * land;
        sy = gy + 0.03;
        sz = SPZ[k] + dz * v0 * land;
        return true;
    }

    // ----------------------------------------------------------------- runs

    private static void springs() {
        for (int k = 0; k < SPRINGS; k++) {
            // Spring direction heights step from y = 0.8675 for k = 0 down to about -0.08 for k =
            // 9, with small hashed jitter, and spin around the body by a fixed angular step from a
            // hashed start.
            double el = Math.asin(0.92 - 1.05 * (k + 0.5) / SPRINGS)
                + 0.10 * (EvoShared.hash(id, 3000 + k) - 0.5);
            double az = 2 * Math.PI * EvoShared.hash(id, 3010) + 2.39996323 * k
                + 0.35 * (EvoShared.hash(id, 3020 + k) - 0.5);
            hide3(Math.cos(el) * Math.cos(az), Math.sin(el), Math.cos(el) * Math.sin(az));
            SPX[k] = hx;
            SPY[k] = hy;
            SPZ[k] = hz;
            SNX[k] = hnx;
            SNY[k] = hny;
            SNZ[k] = hnz;
            // STH is the spring's bearing around the vertical body axis and the starting angle of
            // its run.
            STH[k] = Math.atan2(hz - z, hx - x);
            // Mound radius is 0.10 to 0.15 S, floored at 0.035.
            RM[k] = Math.max(0.035, (0.10 + 0.05 * EvoShared.hash(id, 3030 + k)) * S);

            double ex, ey, ez;
            // E1 is perpendicular to the normal. It is the horizontal tangent (-nz, 0, nx) unless
            // the normal is within about 26° of vertical, where that vector grows short, and then
            // it is (0, nz, -ny). E2 = N × E1 completes the frame.
            if (Math.abs(hny) < 0.9) { ex = -hnz; ey = 0; ez = hnx; }
            else { ex = 0; ey = hnz; ez = -hny; }
            double el1 = Math.sqrt(ex * ex + ey * ey + ez * ez);
            ex /= el1; ey /= el1; ez /= el1;
            E1X[k] = ex; E1Y[k] = ey; E1Z[k] = ez;
            E2X[k] = hny * ez - hnz * ey;
            E2Y[k] = hnz * ex - hnx * ez;
            E2Z[k] = hnx * ey - hny * ex;
        }
    }

    // each run follows the body surface down from its spring; it ends early
    // where the surface pulls in sharply or the body is missed, and is
    // grounded when it reaches the bottom of a standing body
    private static void runs() {
        // bottom is the floor or the body bottom, whichever is higher; a body whose bottom is
        // within 0.05 of the floor counts as standing.
        double bottom = Math.max(gy, yBot);
        boolean standing = yBot <= gy + 0.05;
        for (int k = 0; k < SPRINGS; k++) {
            // Nodes are spaced evenly in height from the spring down to bottom, at least 0.02
            // apart; a spring 2.0 above a bottom at 0.2 gives dk = 0.2.
            double dk = Math.max(0.02, (SPY[k] - bottom) / (NODES - 1));
            double ph = 2 * Math.PI * EvoShared.hash(id, 3040 + k);
            RX[k][0] = SPX[k]; RY[k][0] = SPY[k]; RZ[k][0] = SPZ[k];
            RTH[k][0] = STH[k];
            // Node 0's radius is the spring's horizontal distance less 0.06, matching the offset
            // the later nodes sit outside hideH.
            RRHO[k][0] = Math.sqrt(sq(SPX[k] - x) + sq(SPZ[k] - z)) - 0.06;
            int L = NODES - 1;
            for (int m = 1; m < NODES; m++) {
                double y = SPY[k] - m * dk;
                // The bearing wanders by up to 0.10 rad, more toward the bottom, with a per-run
                // phase.
                double th = STH[k] + 0.10 * (m / (double) (NODES - 1)) * Math.sin(2.3 * m + ph);
                // hideH also sets hideHit, which the test below reads, so no other hideH call may
                // come between them.
                double rr = hideH(y, th);
                RTH[k][m] = th;
                RRHO[k][m] = rr;
                RX[k][m] = x + Math.cos(th) * (rr + 0.06);
                RY[k][m] = y;
                RZ[k][m] = z + Math.sin(th) * (rr + 0.06);
                // The run ends at the node before the first sharp inward step (radius falling by
                // more than 1.4 dk from the node above) or the first miss of an existing shape;
                // later nodes are still filled for the normal pass.
                if (L == NODES - 1 && (rr < RRHO[k][m - 1] - 1.4 * dk
                    || shape != null && !hideHit)) L = m - 1;
            }
            LK[k] = L;
            // A run is grounded only if it kept all ten nodes and the body stands on the floor.
            GROUND[k] = L == NODES - 1 && standing;
            for (int m = 0; m < NODES; m++) {
                int ma = Math.max(0, m - 1), mb = Math.min(NODES - 1, m + 1);
                // A central difference of radius against height, one-sided at the ends. The normal
                // is (cos, -slope, sin) normalised, so a body that widens downward tilts it
                // upward.
                double slope = (RRHO[k][ma] - RRHO[k][mb]) / ((mb - ma) * dk);
                double ct = Math.cos(RTH[k][m]), st = Math.sin(RTH[k][m]);
                double nl = Math.sqrt(1 + slope * slope);
                RNX[k][m] = ct / nl; RNY[k][m] = -slope / nl; RNZ[k][m] = st / nl;
            }
        }
    }

    // position, angle and normal of run k at node m
    private static void node(int k, double m) {
        // m is clamped to [0, 9], and i0 stops at 8, so m = 9 takes node 9 with f = 1; m = 3.25
        // blends nodes 3 and 4 a quarter of the way.
        m = EvoShared.clamp(m, 0, NODES - 1);
        int i0 = Math.min(NODES - 2, (int) Math.floor(m));
        double f = m - i0;
        nx0 = EvoShared.lerp(RX[k][i0], RX[k][i0 + 1], f);
        ny0 = EvoShared.lerp(RY[k][i0], RY[k][i0 + 1], f);
        nz0 = EvoShared.lerp(RZ[k][i0], RZ[k][i0 + 1], f);
        nth = EvoShared.lerp(RTH[k][i0], RTH[k][i0 + 1], f);
        double ax = EvoShared.lerp(RNX[k][i0], RNX[k][i0 + 1], f);
        double ayy = EvoShared.lerp(RNY[k][i0], RNY[k][i0 + 1], f);
        double az = EvoShared.lerp(RNZ[k][i0], RNZ[k][i0 + 1], f);
        double l = Math.sqrt(ax * ax + ayy * ayy + az * az);
        nnx = ax / l; nny = ayy / l; nnz = az / l;
    }

    // surface point and normal along (dx, dy, dz) from the body centre, into
    // hx/hy/hz and hnx/hny/hnz; an ellipsoid stands in where the shape misses
    private static void hide3(double dx, double dy, double dz) {
        // For a unit direction, own and wide are the distances to ellipsoids with horizontal
        // radius r or A and vertical semi-axis B; straight up, both equal B.
        double own = 1.0 / Math.sqrt((dx * dx + dz * dz) / (r * r) + dy * dy / (B * B));
        double wide = 1.0 / Math.sqrt((dx * dx + dz * dz) / (A * A) + dy * dy / (B * B));
        double rho = shape != null ? shape.extent(x, cbY, z, dx, dy, dz, NRM) : -1;
        if (rho > 0) {
            // A shape hit is kept between 0.45 times the tight ellipsoid's distance and 1.8 times
            // the wide one's, and its normal comes from NRM.
            rho = EvoShared.clamp(rho, own * 0.45, wide * 1.8);
            hnx = NRM[0]; hny = NRM[1]; hnz = NRM[2];
        } else {
            // On a miss the tight ellipsoid is used when a shape exists and the wide one when none
            // does, and the normal is the ellipsoid gradient.
            double ea = shape != null ? r : A;
            rho = shape != null ? own : wide;
            double nx = dx / (ea * ea), ny = dy / (B * B), nz = dz / (ea * ea);
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            hnx = nx / nl; hny = ny / nl; hnz = nz / nl;
        }
        // The point is lifted 0.06 off the surface along the normal.
        hx = x + dx * rho + hnx * 0.06;
        hy = cbY + dy * rho + hny * 0.06;
        hz = z + dz * rho + hnz * 0.06;
    }

    // body radius at height y toward angle th; hideHit tells whether the
    // shape was hit
    private static double hideH(double y, double th) {
        // q is height from the body centre in units of 0.58 Hs, so the profile factor k falls to 0
        // just beyond the top and bottom (at 0.5 Hs) and stays 0 outside; at the top q ≈ 0.86 and
        // k ≈ 0.51.
        double q = (y - cbY) / (0.58 * Hs);
        double k = Math.sqrt(Math.max(0, 1 - q * q));
        if (shape == null) {
            hideHit = true;
            return A * k;
        }
        // A horizontal ray from the axis at height y; a hit is clamped between 0.45 r k and 1.8 A
        // k, and a miss falls back to r k.
        double e = shape.extent(x, y, z, Math.cos(th), 0, Math.sin(th), null);
        hideHit = e > 0;
        return e > 0 ? EvoShared.clamp(e, r * 0.45 * k, A * 1.8 * k) : r * k;
    }

    // Blinn specular toward the fixed light direction K
    private static double gloss(double nx, double ny, double nz, double px, double py, double pz) {
        // v is the unit vector toward the camera and the half vector is K plus v; the result is
        // the cosine between it and the unit normal, raised to the 18th power, 0 when facing away
        // or when a length degenerates.
        double vx = EvoShared.cam.x - px, vy = EvoShared.cam.y - py, vz = EvoShared.cam.z - pz;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl < 1e-6) return 0;
        double hxx = KX + vx / vl, hyy = KY + vy / vl, hzz = KZ + vz / vl;
        double hl = Math.sqrt(hxx * hxx + hyy * hyy + hzz * hzz);
        if (hl < 1e-6) return 0;
        double d = (nx * hxx + ny * hyy + nz * hzz) / hl;
        return d <= 0 ? 0 : Math.pow(d, 18);
    }

    // ------------------------------------------------------------- drawing

    // a domed cap over spring k, wobbling as it boils, with a specular highlight
    private static void mound(int k, double R, double kin, double alpha, double boiling) {
        if (alpha <= 0.003 || R <= 1e-4) return;
        // The dome's centre sits 0.45 R below the spring along the normal, so the cap rises about
        // 0.55 R above the spring and its lowest ring, at latitude 0.2, sits below the spring
        // point.
        double cx = SPX[k] - SNX[k] * 0.45 * R, cy = SPY[k] - SNY[k] * 0.45 * R,
            cz = SPZ[k] - SNZ[k] * 0.45 * R;
        for (int a = 0; a < LATS.length; a++) {
            double cl = Math.cos(LATS[a]), sl = Math.sin(LATS[a]);
            for (int p = 0; p <= 10; p++) {
                double phi = 2 * Math.PI * p / 10;
                double cp = Math.cos(phi), sp = Math.sin(phi);
                // Boiling ripples the radius by up to 6%, with a three-lobed wave around the rim.
                double wob = 1.0 + 0.06 * boiling * Math.sin(17.0 * EvoShared.fsec + 5 * k + phi * 3.0);
                double dx = cl * (cp * E1X[k] + sp * E2X[k]) + sl * SNX[k];
                double dy = cl * (cp * E1Y[k] + sp * E2Y[k]) + sl * SNY[k];
                double dz = cl * (cp * E1Z[k] + sp * E2Z[k]) + sl * SNZ[k];
                double px = cx + R * wob * dx, py = cy + R * wob * dy, pz = cz + R * wob * dz;
                // Colour shades from deep violet at the rim to slick at the top, tints toward
                // inner near the top as kin grows, and is then mixed toward GLOSS by the specular
                // term.
                int col = EvoShared.mix(EvoShared.mix(VIOLET_DEEP, SLICK, sl), inner, 0.55 * kin * sl * sl);
                MX[a][p] = px; MY[a][p] = py; MZ[a][p] = pz;
                MC[a][p] = EvoShared.mix(col, GLOSS, gloss(dx, dy, dz, px, py, pz));
                // The lowest ring gets 0.45 of the alpha and the rest get 0.95, so the cap's edge
                // is softer.
                MA[a][p] = alpha * (a == 0 ? 0.45 : 0.95);
            }
        }
        // Quads join ring a to ring a + 1 over ten slices, three bands in all; the pole ring has
        // zero radius, so the top band closes as a fan.
        for (int a = 0; a < LATS.length - 1; a++) for (int p = 0; p < 10; p++)
            EvoShared.shaded(
                MX[a][p], MY[a][p], MZ[a][p], MC[a][p], MA[a][p],
                MX[a][p + 1], MY[a][p + 1], MZ[a][p + 1], MC[a][p + 1], MA[a][p + 1],
                MX[a + 1][p + 1], MY[a + 1][p + 1], MZ[a + 1][p + 1], MC[a + 1][p + 1], MA[a + 1][p + 1],
                MX[a + 1][p], MY[a + 1][p], MZ[a + 1][p], MC[a + 1][p], MA[a + 1][p]);
    }

    // run k as a sheet from mTop down to mHead; tb < 0 takes the build gush,
    // otherwise the reveal wave starting at tb
    private static void run(int k, double mTop, double mHead, double width,
                            double kin, boolean solid, double tb) {
        int L = LK[k];
        // Nothing is drawn for a run with no length, a head barely out of the spring, or zero
        // width.
        mHead = Math.min(mHead, L);
        if (L < 1 || mHead <= 0.05 || width <= 1e-4) return;
        // Samples are whole nodes from 0.3 before mTop, with the head itself as the last; mTop = 0
        // and mHead = 4.4 give samples at 0, 1, 2, 3, 4 and 4.4.
        int m0 = Math.max(0, (int) Math.floor(mTop - 0.3));
        int m1 = (int) Math.ceil(mHead);
        if (m1 <= m0 || mTop >= mHead) return;
        int count = m1 - m0 + 1;
        EvoShared.Strand s = EvoShared.strand(count);
        for (int a = 0; a < count; a++) {
            double m = a == count - 1 ? mHead : m0 + a;
            node(k, m);
            double g;
            if (tb < 0) g = gushBuild(k, m);
            else {
                double tau = tt - tb;
                // Reveal wave: a peak at fraction tau / 0.30 down the run, width 0.12, faded out
                // over 0.6 s.
                g = Math.exp(-sq((m / L - tau / 0.30) / 0.12)) * (1.0 - EvoShared.smooth(tau / 0.6));
            }
            // The half-width bulges mid-run through the sine and widens by up to 50% toward the
            // tip.
            double half = width * (0.75 + 0.25 * Math.sin(Math.PI * m / (NODES - 1) + 0.4))
                * (1.0 + 0.5 * Math.pow(m / L, 4));
            // mask fades the sheet over 0.6 node at the head and at the top; at m = mTop the top
            // ramp's argument is already 0.5.
            double mask = EvoShared.smooth((mHead - m) / 0.6)
                * EvoShared.smooth((m - mTop) / 0.6 + 0.5);
            if (solid) {
                // Solid: a violet-slick base with a specular term, pushed toward the gush colour
                // where g is high; the gush also widens the sheet by 70% per unit of g.
                int col = EvoShared.mix(EvoShared.mix(VIOLET, SLICK, 0.35), GLOSS, gloss(nnx, nny, nnz, nx0, ny0, nz0));
                s.set(a, nx0, ny0, nz0, half * (1.0 + 0.7 * g),
                    EvoShared.mix(col, EvoShared.mix(SLICK, inner, kin), 0.85 * EvoShared.clamp01(g)),
                    0.92 * mask);
            } else {
                // Glow: a sheet 2.4 times wider, brighter where the gush passes.
                s.set(a, nx0, ny0, nz0, 2.4 * half,
                    EvoShared.mix(EvoShared.mix(ORCHID, inner, 0.6 * kin), TOXIC_HOT, EvoShared.clamp01(g)),
                    (0.20 + 0.18 * kin + 0.60 * g) * mask);
            }
            // Each sample faces sideways along the horizontal tangent at its bearing.
            s.side[a] = new Vec3(-Math.sin(nth), 0.0, Math.cos(nth));
        }
        EvoShared.sheet(s);
    }

    // a falling drop with a short tail through its two earlier positions
    private static void drop(double px, double py, double pz, double ax, double ayy, double az,
                             double bx, double by, double bz, double rad, double fade, boolean solid) {
        if (fade <= 0.003) return;
        if (solid) {
            // Solid: a glossy body plus a soft tail thinning from 1.6 rad at the head to 0.2 rad
            // and zero alpha at the oldest point; glow draws only a small highlight.
            EvoShared.puff(px, py, pz, rad, EvoShared.mix(SLICK, GLOSS, 0.55), INK, 0.95 * fade, 8);
            EvoShared.Strand s = EvoShared.strand(3);
            s.set(0, px, py, pz, 1.6 * rad, VIOLET, 0.85 * fade);
            s.set(1, ax, ayy, az, 1.0 * rad, VIOLET_DEEP, 0.45 * fade);
            s.set(2, bx, by, bz, 0.2 * rad, INK, 0.0);
            EvoShared.soft(s);
        } else {
            EvoShared.puff(px, py + 0.35 * rad, pz, 0.35 * rad, 0xFFFFFFFF, MAGENTA, 0.9 * fade, 6);
        }
    }

    // a floor splat: a dark spreading stain, a fading bright disc and, for
    // some seeds, two beads thrown up from it
    private static void splat(double px, double pz, double age, double size, int fz, double out,
                              double life, long seed, boolean solid, boolean beads) {
        if (age < 0 || out <= 0.003) return;
        // The stain radius grows from 0.06 to 0.16 S size through easeOut over the first 0.12 s.
        double rs = S * size * (0.060 + 0.100 * EvoShared.easeOut(age / 0.12));
        if (solid) {
            double a = life * out;
            if (a <= 0.003) return;
            // A second, smaller stain is offset by 0.55 rs in a hashed direction and drawn a hair
            // higher than the first.
            double psi = 2 * Math.PI * EvoShared.hash(seed, 1);
            EvoShared.floorDisc(px, gy + 0.012, pz, rs, 10, INK, VIOLET_DEEP, 0.85 * a);
            EvoShared.floorDisc(px + 0.55 * rs * Math.cos(psi), gy + 0.013, pz + 0.55 * rs * Math.sin(psi),
                0.55 * rs, 8, INK, VIOLET_DEEP, 0.75 * a);
        } else {
            // Glow: a bright disc 1.5 rs wide, fading over 0.6 s; life is not applied here.
            EvoShared.floorDisc(px, gy + 0.02, pz, 1.5 * rs, 10, TOXIC_HOT, fz,
                0.55 * (1.0 - EvoShared.smooth(age / 0.6)) * out);
            // Beads fly only for even seeds and in the first 0.25 s. They leave in opposite
            // directions at 0.6 S size per second, rise at 1.6 S size per second and fall as 6 S
            // size age², peaking at age ≈ 0.13.
            if (beads && (seed & 1) == 0 && !(age > 0.25)) {
                double psi = 2 * Math.PI * EvoShared.hash(seed, 1);
                for (int j = 0; j < 2; j++) {
                    double d = psi + Math.PI * j;
                    EvoShared.puff(px + Math.cos(d) * 0.6 * S * size * age,
                        gy + 1.6 * S * size * age - 6.0 * S * size * age * age,
                        pz + Math.sin(d) * 0.6 * S * size * age, Math.max(0.03, 0.02 * S), TOXIC_HOT, fz,
                        0.9 * (1.0 - age / 0.25) * out, 6);
                }
            }
        }
    }

    /**
     * A fume puff whose colour leans toward FUME_GREEN by g.
     */
    private static void vapour(double px, double py, double pz, double rad, double a, double g) {
        EvoShared.puff(px, py, pz, rad, EvoShared.mix(FUME, FUME_GREEN, g), FUME, a, 12);
    }

    /**
     * Luma of the RGB bytes with the standard 0.299 / 0.587 / 0.114 weights, in 0..1; all three
     * channels at 128 give 0.502.
     */
    private static double luma(int argb) {
        return 0.299 * ((argb >> 16) & 255) / 255.0 + 0.587 * ((argb >> 8) & 255) / 255.0
            + 0.114 * (argb & 255) / 255.0;
    }

    private static double sq(double v) { return v * v; }
}
