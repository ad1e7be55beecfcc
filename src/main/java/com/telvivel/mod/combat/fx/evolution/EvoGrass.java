/*
 * Draws a grass-themed evolution effect in one of three phases, idle, build or reveal, chosen from
 * an EvoCtx. Each entry point first runs measure, which copies sizes, position, colours and the
 * phase clocks from the context into static fields; every drawing method then reads those fields.
 * spine lays out one leaf into shared node arrays and colors tints them, so each leaf's arrays
 * must be drawn before the next spine call overwrites them. render draws the translucent parts
 * such as roots, motes, shafts, halos and floret glows, while renderSolid draws the leaf bodies
 * and, on the reveal, the floret petals. Layout choices such as yaws, lengths and tilts come from
 * EvoShared.hash keyed by the context id and a fixed seed number.
 */
package com.telvivel.mod.combat.fx.evolution;

import net.minecraft.world.phys.Vec3;

/* Evolution effect for grass.
 * Roots spread over the floor while leaves sprout one per beat and close
 * into a bud around the mob. On the reveal the leaves open outward, a sun
 * shaft and a pollen fountain burst out, and florets spring up at the root
 * ends.
 */
public final class EvoGrass {

    /**
     * The class has only static members and is never instantiated.
     */
    private EvoGrass() {}

    // ═══ palette ═══
    private static final int LEAF       = 0xFF2E8B2E;
    private static final int LEAF_DEEP  = 0xFF1B5E1B;
    private static final int LEAF_LIT   = 0xFF7ED957;
    private static final int VEIN       = 0xFFCFF3A0;
    private static final int INNER      = 0xFFB4E58A;
    private static final int SAP        = 0xFFE2FFB4;
    private static final int LANTERN    = 0xFFFFF8D2;
    private static final int LANTERN_EDGE = 0xFFE9F7A0;
    private static final int SEAM       = 0xFFFFF4C0;
    private static final int LIME       = 0xFF9BE843;
    private static final int ROOT_HALO  = 0xFF4FB838;
    private static final int ROOT_CORE  = 0xFFC8F26A;
    private static final int GOLD       = 0xFFFFD24A;
    private static final int POLLEN     = 0xFFFFE680;
    private static final int BLOSSOM    = 0xFFFFF7EC;
    private static final int HEART_GOLD = 0xFFFFD067;
    private static final int SUN        = 0xFFFFE070;
    private static final int SUN_PALE   = 0xFFFFF8D2;
    private static final int BLUSH      = 0xFFFF9CC2;
    private static final int WHITE      = 0xFFFFFFFF;

    /**
     * One full turn in radians, used for seeded angles and sine periods.
     */
    private static final double TAU = 2.0 * Math.PI;
    private static final double GOLDEN = 2.39996323;   // golden angle in radians

    // ═══ counts and reveal order ═══
    private static final int[] RANK = {0, 4, 7, 2, 5, 8, 3, 6, 1};
    /**
     * LEAVES must equal the length of RANK, which holds each index 0 to 8 exactly once; spine and
     * bloom look up RANK[k] to stagger each leaf's opening and wilting on the reveal, so the
     * leaves open in that shuffled order rather than by index.
     */
    private static final int LEAVES = 9;
    /**
     * Number of sample points along each leaf's midrib; every per-node scratch array below has
     * this length.
     */
    private static final int NODES  = 11;
    /**
     * Root and leaf yaws both step by the golden angle per index, so neighbouring roots and leaves
     * spread around the circle without lining up.
     */
    private static final int ROOTS  = 7;
    private static final int DRAWN_IN = 16;
    private static final int STREAKS  = 18;
    private static final int FOUNTAIN = 64;
    /**
     * Each root gives three florets, its own end and the ends of its two forks, so 7 roots give
     * 21; rootEnds fills END_X and END_Z at exactly these 21 slots.
     */
    private static final int FLORETS  = 21;

    // ═══ per-leaf scratch, filled by spine() and colors() ═══
    private static final double[] MX = new double[NODES], MY = new double[NODES], MZ = new double[NODES];
    /**
     * Side direction is horizontal and perpendicular to the leaf's radial direction at the node,
     * so its length is always 1.
     */
    private static final double[] SX = new double[NODES], SZ = new double[NODES];  // unit side direction
    private static final double[] NX = new double[NODES], NY = new double[NODES], NZ = new double[NODES]; // surface normal
    private static final double[] WD = new double[NODES];                          // body half-width
    /**
     * Build-time sap glow per node, set by spine and read by colors and halo; the reveal branch of
     * spine sets it to zero.
     */
    private static final double[] SAP_AT = new double[NODES];                      // sap glow at each node
    private static final int[] RIB_O = new int[NODES], EDGE_O = new int[NODES];    // outer face colours
    private static final int[] RIB_I = new int[NODES], EDGE_I = new int[NODES];    // inner face colours
    private static final int[] MID = new int[NODES], VEINS = new int[NODES], RIMS = new int[NODES];
    /**
     * Tip positions are stored by build for each sprouted leaf and read later in the same frame by
     * breath, which only uses entries whose TIP_ON flag is set.
     */
    private static final double[] TIP_X = new double[LEAVES], TIP_Y = new double[LEAVES], TIP_Z = new double[LEAVES];
    private static final boolean[] TIP_ON = new boolean[LEAVES];
    /**
     * Floret centres on the floor, written by rootEnds and read by meadow in the same call.
     */
    private static final double[] END_X = new double[FLORETS], END_Z = new double[FLORETS];

    // ═══ per-phase globals (set by measure) ═══
    private static long id;
    private static boolean reveal;
    /**
     * Sizes taken from the recorded build-time dimensions during the reveal when they exist, so
     * the leaf layout stays the same as at the end of the build.
     */
    private static double hB, H, rB, Rb, rho0, Ytop, rhoTipO, Wh, Rr, Rmax; // build-time size
    /**
     * Sizes from the mob's current dimensions, which can differ from the build-time ones on the
     * reveal.
     */
    private static double hN, rN, HB, Lb, rho0B;          // current size, used by the reveal
    private static double gx, gy, gz, br;
    /**
     * The sun direction defaults to +x until the first measure call copies it from the context.
     */
    private static double sunX = 1, sunZ;
    /**
     * Colour used for blushing petals and motes, chosen in measure.
     */
    private static int blush;
    private static int stCore, stGlow;
    // build clocks
    private static double t, u, B, phiB, pulse, P, lan, rimFlash, retract, implode, cs;
    // reveal clocks
    private static double tt, v, flash, flush, lanP, leafG, leafWilt, leafTh;

    /**
     * Returns a yaw for the sun. With a trainer at a horizontal distance above 1e-4 from the mob,
     * it takes the unit direction from trainer to mob and blends 0.85 of a perpendicular (side
     * chosen by a seeded sign) with 0.53 along it. Example: trainer at the origin, mob at (1,0,0),
     * sign +1 gives (0.53, 0.85), about 58°, so the sun sits mostly to one side and slightly
     * beyond the mob. Without a usable trainer the yaw is a seeded random angle.
     */
    public static double sunYaw(int id, Vec3 at, Vec3 trainer) {
        if (trainer != null) {
            double ox = at.x - trainer.x, oz = at.z - trainer.z, l = Math.sqrt(ox * ox + oz * oz);
            if (l > 1e-4) {
                double tx1 = ox / l, tz1 = oz / l, sgn = EvoShared.hash(id, 3900) < 0.5 ? 1 : -1;
                double sx = 0.85 * -tz1 * sgn + 0.53 * tx1, sz = 0.85 * tx1 * sgn + 0.53 * tz1;
                return Math.atan2(sz, sx);
            }
        }
        return TAU * EvoShared.hash(id, 3901);
    }

    // ─────────────────────────────── entry ───────────────────────────────
    public static void render(EvoCtx c) {
        // measure has to run first because every phase method reads the static fields it sets.
        measure(c);
        switch (c.phase) {
            case IDLE   -> idle();
            case BUILD  -> build();
            case REVEAL -> bloom();
        }
    }

    // Opaque pass: the leaves and, during the reveal, the florets.
    public static void renderSolid(EvoCtx c) {
        // In the idle phase nothing is opaque. Otherwise each leaf that has sprouted is laid out,
        // coloured and drawn in that order, and because the shared arrays are reused, each leaf is
        // drawn before the next spine call.
        measure(c);
        if (c.phase == EvoCtx.Phase.IDLE) return;
        for (int k = 0; k < LEAVES; k++) {
            if (spine(k)) {
                colors();
                leafSolid();
            }
        }
        if (reveal) meadow(true);
    }

    // ─────────────────────────── measurement ─────────────────────────────
    // During the reveal the build-time size (preH/preW/preReach) is used for
    // the leaf shape when it was recorded.
    private static void measure(EvoCtx c) {
        // Copies the context into the static fields and advances the clocks of the current phase.
        id = c.id;
        reveal = c.phase == EvoCtx.Phase.REVEAL;
        // held is true only on the reveal when a positive build-time height was recorded. Its
        // absence falls back to the current size.
        final boolean held = reveal && c.preH > 0;
        hB = held ? c.preH : c.h;
        double wB = held ? c.preW : c.w, reachB = held ? c.preReach : c.reach;
        // The height is floored at 0.85 so that very small mobs still get an effect of usable
        // size.
        H = Math.max(hB, 0.85);
        // The body radius is at least 0.30 of the effective height, which keeps thin mobs from
        // getting a needle-thin bud.
        rB = Math.max(wB * 0.5, 0.30 * H);
        final double r0 = 1.30 * rB + 0.06 * H;
        // The leaf reach follows 1.15 times the mob's reach but is clamped between r0 and 1.8 r0;
        // with no reach it is r0. Example: H = 1 and width 0.6 give rB = 0.3 and r0 = 0.45, so a
        // reach of 1 gives min(1.15, 0.81) = 0.81, and Rb = 0.81.
        Rb = reachB > 0 ? Math.max(r0, Math.min(1.15 * reachB, 1.80 * r0)) : r0;
        rho0 = 0.60 * rB;                                        // leaf base radius
        Ytop = 1.40 * H;                                         // height of the closed bud
        rhoTipO = 1.40 * Rb + 0.12 * H;                          // tip radius of an open leaf while building
        Wh = 0.44 * Rb;                                          // leaf half-width
        Rr = rB + 0.35 * H;                                      // root length scale
        Rmax = 0.35 * rB + 2.45 * Rr;                            // outer edge of the meadow
        // Current-size radius uses the same 0.30 floor as rB, but it is applied to the raw current
        // height.
        hN = c.h; rN = Math.max(c.w * 0.5, 0.30 * hN);
        // Opened-leaf height scale: the current height, floored at 0.85, clamped into [H, 2.2 H].
        // Example: build height 1 and current height 3 give HB = max(1, min(3, 2.2)) = 2.2.
        HB = Math.max(H, Math.min(Math.max(hN, 0.85), 2.2 * H));
        Lb = 1.61 * HB;                                          // leaf length when opened
        // Open leaves never start inside the build-time base radius, even if the mob shrank.
        rho0B = Math.max(rho0, 0.60 * rN);
        // Drawing is lifted 0.03 above the given position so floor pieces do not sit exactly on
        // the ground plane.
        gx = c.at.x; gy = c.at.y + 0.03; gz = c.at.z;
        // Slow breathing factor between 0 and 1 used by the idle and build glows.
        br = 0.5 + 0.5 * Math.sin(2.6 * EvoShared.fsec);
        sunX = c.sunX; sunZ = c.sunZ;
        stCore = c.st.core(); stGlow = c.st.glow();
        // A single-style mob uses BLUSH. A dual-style mob uses its second style's core colour
        // unless that colour's luma is below 0.35, in which case the second style's accent is used
        // so the blush is not too dark.
        blush = !c.dual ? BLUSH : luma(c.st2.core()) < 0.35 ? c.st2.accent() : c.st2.core();
        // In the idle phase neither clock set is refreshed, so those fields keep their last
        // values; idle only reads br and sizes.
        if (c.phase == EvoCtx.Phase.BUILD)  buildClocks(c.t);
        else if (reveal)                    revealClocks(c.v);
    }

    private static void buildClocks(double time) {
        // u is build progress over the first 7 s, clamped to 0..1; B counts beats and phiB is the
        // fraction of the current beat.
        t = time; u = EvoShared.clamp01(t / 7.0); B = EvoShared.beats(t); phiB = EvoShared.frac(B);
        final double fp = EvoShared.sinceBeat(t);
        // Pulse decays with time since the last beat, falling by a factor of e every 0.12 s.
        pulse = Math.exp(-fp / 0.12);
        // Sap strength rises from 0.55 to 1 with progress and is cut by smooth of (t − 5.95)/0.30,
        // whose argument reaches 1 at t = 6.25 s.
        P = (0.55 + 0.45 * u) * (1 - EvoShared.smooth((t - 5.95) / 0.30));
        lan = EvoShared.smooth((t - 5.70) / 1.30);
        // The rim flash exists only from beat 10 on, the beats on which the leaves close into the
        // bud.
        rimFlash = B >= 10 ? Math.exp(-fp / 0.10) : 0;
        retract = EvoShared.smooth((t - 6.0) / 0.95);
        implode = EvoShared.smooth((u - 0.86) / 0.14);
        // Closure is a 0.18 ramp starting at t = 5.85 plus an 0.82/3 step through easeOutBack on
        // each of beats 10, 11 and 12. The sum is capped at 1 so the three steps and the ramp
        // never push the leaves past full closure.
        double c = 0.18 * EvoShared.smooth((t - 5.85) / 0.35);               // leaves close into the bud
        for (int k = 10; k <= 12; k++) c += 0.82 / 3.0 * EvoShared.easeOutBack((B - k) / 0.55);
        cs = Math.min(c, 1.0);
    }

    private static void revealClocks(double progress) {
        // Reveal progress is scaled so a progress of 1 corresponds to 3 s of reveal time, the unit
        // all reveal timings below use.
        v = progress; tt = 3.0 * v;                                          // reveal time in seconds
        flash = 1 - EvoShared.smooth(tt / 0.45);
        flush = EvoShared.smooth(tt / 0.32);
        lanP = 1 - EvoShared.smooth(tt / 0.35);
        // Build-only lantern and rim flash are zeroed so the shared rimWidth, leafAlpha and halo
        // code sees no leftover build values.
        lan = 0;   rimFlash = 0;
    }

    // ════════════════════════════════ idle ════════════════════════════════
    private static void idle() {
        // Idle draws short pulsing roots, a breathing floor disc, the inward motes and a glow at
        // the heart.
        roots(true);
        EvoShared.floorDisc(gx, gy, gz, 2.0 * rB + 0.5 * H, 40, LIME, ROOT_HALO, 0.20 + 0.10 * br);
        drawnIn(1.0);
        EvoShared.puff(EvoShared.front(heartPoint(), rB), 0.12 * H, WHITE, stCore, 0.22 + 0.10 * br, 16);
    }

    // Motes spiralling in from around the base up to the heart.
    private static void drawnIn(double fade) {
        // Each mote has its own life of 2.6 to 3.5 s and phase offset. q cycles from 0 to 1: the
        // radius shrinks from dist toward 0.25 rB and the height moves from a seeded low point to
        // 0.55 hB, while the angle turns 1.9 rad, giving a spiral. Example: hash 0.5 gives dist =
        // 2.0 Rr and a start height of 0.285 H.
        if (fade <= 0.003) return;
        for (int i = 0; i < DRAWN_IN; i++) {
            final double life = 2.6 + 0.9 * EvoShared.hash(id, 3200 + i);
            final double q = EvoShared.frac(EvoShared.fsec / life + EvoShared.hash(id, 3220 + i));
            final double a = 0.85 * EvoShared.bell(q, 0, 0.25, 0.92) * fade;
            if (a <= 0.003) continue;
            final double dist = Rr * (1.6 + 0.8 * EvoShared.hash(id, 3240 + i));
            final double ang = TAU * EvoShared.hash(id, 3260 + i) + 1.9 * q;
            final double rad = dist * Math.pow(1 - q, 1.3) + 0.25 * rB * q;
            // This reuses seed 3240 + i from dist, so motes that start farther out also start
            // higher.
            double py = gy + H * (0.06 + 0.45 * EvoShared.hash(id, 3240 + i)) * (1 - q) + 0.55 * hB * q;
            final int col = i % 3 == 0 ? POLLEN : i % 3 == 1 ? ROOT_CORE : WHITE;
            EvoShared.puff(gx + Math.cos(ang) * rad, py, gz + Math.sin(ang) * rad, 0.045 + 0.02 * H, col, col, a, 8);
        }
    }

    // ═══════════════════════════════ build ════════════════════════════════
    private static void build() {
        // ground ring: grows with the build, shrinks as the roots retract.
        EvoShared.floorDisc(gx, gy, gz, (2.0 * rB + 0.5 * H) * (1 + 0.35 * u) * (1 - 0.35 * retract), 48,
                LIME, ROOT_HALO, EvoShared.lerp(0.2 + 0.1 * br, (0.22 + 0.30 * u) * (1 - 0.4 * cs),
                        EvoShared.smooth(t / 0.5)));
        // Build layers roots, the idle motes fading out, sprout bursts, leaf halos, heart glow,
        // pollen, sun shafts, lantern and inward streaks.
        roots(false);
        // Idle motes fade out over the first 0.4 s so the switch from idle does not pop.
        drawnIn(1 - EvoShared.smooth(t / 0.4));
        // a sap burst at each leaf's base as it sprouts.
        for (int k = 0; k < LEAVES; k++) {
            // x is beats since leaf k sprouts at beat k + 1; the burst lasts 0.45 beat and fades
            // linearly. Example: B = 3.2 gives x = 0.2 for leaf 1, alpha 0.85 × (1 − 0.444) ≈
            // 0.47.
            final double x = B - (k + 1);
            if (x < 0 || x >= 0.45) continue;
            final double th = leafYaw(k);
            EvoShared.puff(gx + Math.cos(th) * 1.1 * rho0, gy + 0.08 * H, gz + Math.sin(th) * 1.1 * rho0,
                    0.24 * H, SAP, stCore, 0.85 * (1 - x / 0.45), 14);
        }
        for (int k = 0; k < LEAVES; k++) {
            // The tip is the last midrib node. It is recorded right after spine, before the next
            // leaf overwrites the arrays; breath reads it after this loop.
            TIP_ON[k] = spine(k);
            if (TIP_ON[k]) { TIP_X[k] = MX[NODES - 1]; TIP_Y[k] = MY[NODES - 1]; TIP_Z[k] = MZ[NODES - 1]; halo(); }
        }
        final Vec3 heart = heartPoint();
        // The heart grows and brightens with progress, pulse and implosion; alpha is capped at 1
        // because the terms can sum past it.
        EvoShared.puff(EvoShared.front(heart, rB), H * (0.14 + 0.08 * EvoShared.hb(t) + 0.30 * implode),
                WHITE, stCore, Math.min(1.0, 0.30 + 0.30 * u + 0.35 * pulse + implode), 20);
        breath();
        sunbeams();
        if (lan > 0.003) {
            // lantern glow around the closing bud.
            final Vec3 bud = new Vec3(gx, gy + 0.55 * Ytop, gz);
            EvoShared.puff(bud, 1.90 * Rb + 0.25 * H, LANTERN, stCore, 0.60 * lan * (0.85 + 0.15 * rimFlash), 28);
            EvoShared.puff(bud, 1.10 * Rb, WHITE, LANTERN, 0.45 * lan, 24);
        }
        drawnBack();
    }

    // After each beat, pollen drifts up from the tips of the leaves grown so
    // far; near the end of the build it is pulled in to the bud.
    private static void breath() {
        // Only the last three beats can still have live pollen, since each emission lasts 1.1 s;
        // beat n emits from the tips of leaves 0 to n − 1, the ones sprouted by then.
        final int nb = (int) Math.floor(B);
        final double fade = 0.9 * (0.55 + 0.45 * u) * (1 - EvoShared.smooth((t - 6.5) / 0.35));
        final double back = EvoShared.smooth((t - 6.0) / 0.7);
        for (int n = Math.max(1, nb - 2); n <= Math.min(LEAVES, nb) && fade > 0.003; n++) {
            // Emission for beat n starts 55% of the way through that beat's span.
            final double tE = EvoShared.beatTime(n) + 0.55 * (EvoShared.beatTime(n + 1) - EvoShared.beatTime(n));
            final double a = t - tE;
            if (a < 0 || a > 1.1) continue;
            final double alpha = fade * EvoShared.bell(a / 1.1, 0, 0.12, 1.0);
            if (alpha <= 0.003) continue;
            // Rise eases toward 0.42 H and keeps creeping up by 0.10 H per second.
            final double up = 0.42 * H * (1 - Math.exp(-1.8 * a)) + 0.10 * H * a;
            for (int k = 0; k <= n - 1 && k < LEAVES; k++) {
                if (!TIP_ON[k]) continue;
                final double th = leafYaw(k);
                for (int m = 0; m < 2; m++) {
                    // Two motes per tip start half a turn apart and wander round as they age.
                    final double wander = th + 1.3 * a + m * Math.PI
                            + TAU * EvoShared.hash(id, 3300 + (31 * n + 2 * k + m) % 97);
                    final double spread = 0.07 * H * Math.min(1.0, 2.0 * a);
                    double px = TIP_X[k] + Math.cos(th) * 0.1 * H * a + Math.cos(wander) * spread;
                    double py = TIP_Y[k] + up;
                    double pz = TIP_Z[k] + Math.sin(th) * 0.1 * H * a + Math.sin(wander) * spread;
                    // From t = 6 every mote is pulled toward the bud centre at 0.8 of the bud
                    // height.
                    px = EvoShared.lerp(px, gx, back); py = EvoShared.lerp(py, gy + 0.8 * Ytop, back); pz = EvoShared.lerp(pz, gz, back);
                    EvoShared.puff(px, py, pz, 0.035 + 0.022 * H, m == 0 ? POLLEN : WHITE, GOLD, alpha, 6);
                }
            }
        }
    }

    // Sun shafts slanting down onto the set; near the end of the build they
    // converge on the bud.
    private static void sunbeams() {
        // Shafts fade in from t = 3.15 and cut out in the 0.15 s after t = 6.85.
        final double sun = EvoShared.smooth((t - 3.15) / 1.20) * (1 - EvoShared.smooth((t - 6.85) / 0.15));
        if (sun <= 0.003) return;
        final double conv = EvoShared.smooth((t - 6.0) / 0.7);
        // With (sunX, sunZ) a unit vector, the shaft direction (0.53 sunX, 1, 0.53 sunZ) has
        // squared length 1 + 0.53² = 1.2809, so dividing by tl normalises it.
        final double tl = Math.sqrt(1.2809);
        // high is chosen so the top of the shaft is 4 H above the landing point.
        final double tx = 0.53 * sunX / tl, ty = 1.0 / tl, tz = 0.53 * sunZ / tl, high = 4.0 * H / ty;
        final double yaw = Math.atan2(sunZ, sunX);
        final double budY = gy + 0.55 * Ytop;
        // Shafts narrow by up to 40% as they converge on the bud.
        final double wBase = (0.20 * H + 0.08) * (1 - 0.4 * conv);
        for (int i = 0; i < 4; i++) {
            // 0-1 land on the body, 2-3 on the floor around it.
            double lx, ly, lz;
            // Body shafts land on the sun side of the mob at 0.75 and 0.90 of its height.
            if (i < 2) { lx = gx + sunX * 0.35 * rB; ly = gy + (0.75 + 0.15 * i) * hB; lz = gz + sunZ * 0.35 * rB; }
            else {
                // Floor shafts land 0.7 rad to one side of the sun yaw and 0.9 rad to the other,
                // at a seeded 1.6 to 2.2 Rb.
                final double a = yaw + (i == 2 ? 0.7 : -0.9);
                final double d = (1.6 + 0.6 * EvoShared.hash(id, 3910 + i)) * Rb;
                lx = gx + Math.cos(a) * d; ly = gy; lz = gz + Math.sin(a) * d;
            }
            // Shafts flicker per index, brighten on beats and grow up to 60% brighter while
            // converging.
            final double sunA = sun * (0.85 + 0.15 * Math.sin(1.3 * EvoShared.fsec + i)) * (1 + 0.5 * pulse) * (1 + 0.6 * conv);
            if (i >= 2)
                EvoShared.floorDisc(lx, ly, lz, 0.32 * Rb, 12, SUN_PALE, SUN, 0.35 * sunA * (1 - conv));
            // ── the shaft: a wide faint strand with a brighter core inside ──
            final double dx = EvoShared.lerp(lx, gx, conv), dy = EvoShared.lerp(ly, budY, conv), dz = EvoShared.lerp(lz, gz, conv);
            final double topX = dx + tx * high, topY = dy + ty * high, topZ = dz + tz * high;
            // The same three-point strand is drawn twice: a wide faint pass with set and a
            // narrower brighter core with look. The top point has alpha 0 so each shaft fades out
            // toward the sky.
            final EvoShared.Strand s = EvoShared.strand(3);
            s.set(0, topX, topY, topZ, 0.78 * wBase, SUN, 0);
            s.set(1, EvoShared.lerp(topX, dx, 0.6), EvoShared.lerp(topY, dy, 0.6), EvoShared.lerp(topZ, dz, 0.6),
                    0.80 * 0.78 * wBase, SUN_PALE, 0.126 * sunA);
            s.set(2, dx, dy, dz, 0.60 * 0.78 * wBase, SUN_PALE, 0.186 * sunA);
            EvoShared.soft(s);
            s.look(0, 0.30 * wBase, SUN, 0);
            s.look(1, 0.24 * wBase, SUN_PALE, 0.42 * sunA);
            s.look(2, 0.18 * wBase, SUN_PALE, 0.62 * sunA);
            EvoShared.soft(s);
            // motes sliding down the shaft
            final int df = 2;
            for (int m = 0; m < df; m++) {
                // Each mote moves down the whole shaft in about 5.6 s (1/0.18), fading in over the
                // first 15% and out over the last 15%.
                final double f = EvoShared.frac(EvoShared.hash(id, 3920 + 2 * i + m) + 0.18 * EvoShared.fsec);
                EvoShared.puff(EvoShared.lerp(topX, dx, f), EvoShared.lerp(topY, dy, f), EvoShared.lerp(topZ, dz, f),
                        0.030 + 0.015 * H, SUN_PALE, GOLD,
                        0.70 * sunA * EvoShared.smooth(f / 0.15) * (1 - EvoShared.smooth((f - 0.85) / 0.15)), 6);
            }
        }
    }

    // Streaks spiralling in from far around toward the bud at the end of the build.
    private static void drawnBack() {
        // Streaks show only between t = 6.0 and 7.0.
        final double fade = EvoShared.smooth((t - 6.0) / 0.25) * (1 - EvoShared.smooth((t - 6.92) / 0.08));
        if (fade <= 0.003) return;
        final double far = 2.4 * Rr + 0.5 * H;
        final double cy = gy + 0.62 * Ytop;
        for (int i = 0; i < STREAKS; i++) {
            // x advances by 1 every 0.55 s; ph is the phase within a pass and lap counts passes,
            // so each new lap reseeds the start angle and elevation.
            final double x = EvoShared.hash(id, 3400 + i) + (t - 6.0) / 0.55;
            final double ph = EvoShared.frac(x);
            final long lap = (long) Math.floor(x);
            final double a = fade * EvoShared.bell(ph, 0, 0.30, 1.0);
            if (a <= 0.003) continue;
            final double a0 = TAU * EvoShared.hash(17L * lap + id, 3420 + i);
            // Elevation spans about −0.33 to 0.77 rad, so most streaks come from above the bud.
            final double el = (EvoShared.hash(17L * lap + id, 3440 + i) - 0.30) * 1.1;
            final EvoShared.Strand s = EvoShared.strand(6);
            for (int n = 0; n < 6; n++) {
                final double q = n / 5.0;
                // Trailing nodes lag the head by up to 0.10 of a pass, which gives each streak its
                // length; the head at q = 1 is widest, brightest and white.
                final double pq = Math.max(0, ph - (1 - q) * 0.10);
                // Distance falls from far along a 1.5 power curve but stops at 0.35 Rb, just
                // outside the bud.
                final double d = far * Math.pow(1 - pq, 1.5) + 0.35 * Rb;
                final double ang = a0 + 2.2 * pq;
                s.set(n, gx + Math.cos(ang) * Math.cos(el) * d, cy + Math.sin(el) * d * 0.70,
                        gz + Math.sin(ang) * Math.cos(el) * d,
                        (0.018 + 0.050 * q) * (0.5 + 0.5 * H), q > 0.6 ? WHITE : i % 2 == 0 ? POLLEN : ROOT_CORE,
                        q * a);
            }
            EvoShared.soft(s);
        }
    }

    // ═════════════════════════════ reveal bloom ═══════════════════════════
    private static void bloom() {
        // the lantern bursts open in front of the mob's face.
        final Vec3 face = EvoShared.front(new Vec3(gx, gy + 0.55 * hN, gz), rN);
        // Both flash puffs grow as flash falls, so the light bursts outward while fading.
        EvoShared.puff(face, hN * (1 + 2.6 * (1 - flash)), WHITE, LANTERN, flash, 32);
        EvoShared.puff(face, hN * (2.2 + 3.2 * (1 - flash)), POLLEN, stCore, 0.55 * flash, 32);
        // During the reveal spine always returns true, so every leaf gets a halo.
        for (int k = 0; k < LEAVES; k++) if (spine(k)) halo();
        // warm glow at the centre, with a flare as the leaves settle.
        final double hA = EvoShared.smooth(tt / 0.10) * (1 - EvoShared.smooth((tt - 0.90) / 1.60));
        // The flare peaks at tt = 0.725 and decays by a factor of e every 0.15 s.
        final double flare = tt >= 0.725 ? Math.exp(-(tt - 0.725) / 0.15) : 0;
        EvoShared.puff(EvoShared.front(new Vec3(gx, gy + 0.10 * H, gz), 0.5 * Rb), (0.5 * Rb + 0.25 * H) * (1 + 0.6 * flare),
                HEART_GOLD, GOLD, 0.85 * hA, 24);
        EvoShared.floorDisc(gx, gy + 0.02, gz, 0.95 * Rb, 28, HEART_GOLD, GOLD, 0.45 * hA);
        // a single sun shaft rising from the centre, tilted toward the sun side.
        final double beam = EvoShared.smooth(tt / 0.08) * (1 - EvoShared.smooth((tt - 0.95) / 0.55));
        final double tl = Math.sqrt(1.2809);
        // The shaft uses the same tilt as the build shafts and is 4.5 HB long.
        final double tx = 0.53 * sunX / tl, ty = 1.0 / tl, tz = 0.53 * sunZ / tl, length = 4.5 * HB;
        final double inner = 0.75 * rN + 0.15 * hN, outer = 1.6 * rN + 0.3 * hN;
        if (beam > 0.003) {
            final EvoShared.Strand s = EvoShared.strand(3);
            for (int i = 0; i < 3; i++) {
                // Points sit at 0, 0.5 and 1 of the length; width grows 40% toward the top and
                // alpha falls to 0 there.
                final double k = i / 2.0;
                s.set(i, gx + tx * length * k, gy + ty * length * k, gz + tz * length * k,
                        2.0 * outer * (1 + 0.40 * k), i == 2 ? SUN : SUN_PALE, 0.30 * beam * (1 - k));
            }
            EvoShared.soft(s);
            for (int i = 0; i < 3; i++) {
                final double k = i / 2.0;
                s.look(i, 2.0 * inner * (1 + 0.40 * k), i == 0 ? WHITE : SUN_PALE, 0.62 * beam * (1 - k));
            }
            EvoShared.soft(s);
        }
        // pollen fountain; motes inside the shaft's core are brightened.
        final double pollenA = EvoShared.smooth(tt / 0.06) * (1 - EvoShared.smooth((v - 0.62) / 0.38));
        // Each mote flies out with a seeded azimuth, an upward elevation of 0.85 to 1.45 rad and a
        // seeded speed. Its distance eases toward sp/1.6, and a −0.20 tt² term pulls it back down.
        for (int i = 0; i < FOUNTAIN && pollenA > 0.003; i++) {
            final double az = TAU * EvoShared.hash(id, 3500 + i);
            final double el = 0.85 + 0.60 * EvoShared.hash(id, 3600 + i);
            final double sp = (2.0 + 2.4 * EvoShared.hash(id, 3700 + i)) * (0.55 + 0.45 * hN);
            final double dist = sp * (1 - Math.exp(-1.6 * tt)) / 1.6;
            final double px = gx + Math.cos(az) * Math.cos(el) * dist;
            final double py = gy + 0.85 * hN + Math.sin(el) * dist - 0.20 * tt * tt;
            final double pz = gz + Math.sin(az) * Math.cos(el) * dist;
            double a = pollenA * (0.7 + 0.3 * Math.sin(9.0 * EvoShared.fsec + i));
            // A mote is brightened when its projection onto the shaft axis lies between 0 and the
            // length and its distance from the axis is less than the core radius, which widens by
            // 40% along the shaft.
            if (beam > 0) {
                final double rx = px - gx, ry = py - gy, rz = pz - gz;
                final double along = rx * tx + ry * ty + rz * tz;
                final double ox = rx - tx * along, oy = ry - ty * along, oz = rz - tz * along;
                if (along >= 0 && along <= length
                        && ox * ox + oy * oy + oz * oz < sq(inner * (1 + 0.40 * along / length))) a *= 1 + 0.6 * beam;
            }
            // Colours cycle through four choices by index, the fourth being the blush.
            final int col = i % 4 == 0 ? WHITE : i % 4 == 1 ? POLLEN : i % 4 == 2 ? GOLD : blush;
            EvoShared.puff(px, py, pz, 0.045 + 0.025 * hN, col, col, a, 6);
        }
        // ── the meadow: an expanding floor glow, then the florets ──
        EvoShared.floorDisc(gx, gy, gz, Rb + (1.1 * Rmax - Rb) * EvoShared.easeOut(tt / 1.2), 56,
                POLLEN, LIME, 0.45 * (1 - EvoShared.smooth(tt / 1.9)));
        meadow(false);
        // ── blossom motes rising off each leaf as it wilts ──
        for (int k = 0; k < LEAVES; k++) {
            // spine runs at most once per leaf here and only if one of its motes is live, since
            // the motes need its midrib and leafTh.
            boolean grown = false;
            for (int m = 0; m < 6; m++) {
                // Mote m of leaf k starts at the same 1.35 + 0.05 RANK[k] offset that starts the
                // leaf's wilting in spine, a further 0.1 s per mote, and lives 1.3 s.
                final double a = tt - (1.35 + 0.05 * RANK[k] + 0.1 * m);
                if (a < 0 || a > 1.3) continue;
                if (!grown) { spine(k); grown = true; }
                // Motes sit at 30% to 90% of the midrib; for example m = 2 gives 5.4, between
                // nodes 5 and 6 at f = 0.4.
                final double at = (0.30 + 0.12 * m) * (NODES - 1);
                final int i0 = (int) Math.floor(at), i1 = Math.min(NODES - 1, i0 + 1);
                final double f = at - i0;
                final double drift = leafTh + 2.0 * EvoShared.hash(id, 4000 + 6 * k + m);
                final double rise = 0.45 * H * (1 - Math.exp(-1.6 * a));
                EvoShared.puff(EvoShared.lerp(MX[i0], MX[i1], f) + Math.cos(drift) * 0.08 * H * a,
                        EvoShared.lerp(MY[i0], MY[i1], f) + rise,
                        EvoShared.lerp(MZ[i0], MZ[i1], f) + Math.sin(drift) * 0.08 * H * a,
                        0.040 + 0.022 * H, m % 3 == 0 ? BLOSSOM : m % 3 == 1 ? blush : POLLEN, GOLD,
                        0.85 * EvoShared.bell(a / 1.3, 0, 0.15, 1.0) * (1 - EvoShared.smooth((v - 0.85) / 0.15)), 6);
            }
        }
        // A glow in the mob's style colours fades over the whole reveal.
        EvoShared.puff(face, 0.70 * hN, stCore, stGlow, 0.40 * (1 - EvoShared.smooth(v)), 24);
    }

    // ═════════════════════════════ shared: roots ═══════════════════════════
    private static void roots(boolean idle) {
        // Idle roots have a dim breathing halo and no tip glows; build roots brighten with
        // progress.
        final double haloA = idle ? 0.16 + 0.06 * br : 0.30 + 0.20 * u;
        final double tipA = idle ? 0 : 0.90;
        for (int k = 0; k < ROOTS; k++) {
            // Extent is fixed at 0.28 when idle. While building it grows from 0.28 to 1 with a
            // 0.06 s stagger per root, then shrinks to 0 as retract rises.
            final double e = idle ? 0.28 : (0.28 + 0.72 * EvoShared.easeOut((t - 0.06 * k) / 0.95)) * (1 - retract);
            if (e <= 0.005) continue;
            final double len = rootLen(k);
            // Tip glows fade from t = 0.65 plus the root's stagger, once the root has mostly
            // grown.
            final double tipFade = tipA * (1 - EvoShared.smooth((t - 0.65 - 0.06 * k) / 0.30));
            final EvoShared.Strand s = EvoShared.strand(12);
            for (int i = 0; i < 12; i++) {
                // sn runs from 0 to the extent, and the root starts 0.35 rB from the centre.
                final double sn = e * i / 11.0, psi = rootPsi(k, sn), d = 0.35 * rB + len * sn;
                // The alpha term smooth((e − sn)/(0.12 e + 0.02)) fades the growing end over the
                // last part of its length instead of ending it abruptly.
                s.set(i, gx + Math.cos(psi) * d, gy, gz + Math.sin(psi) * d,
                        (0.070 + 0.045 * H) * (1 - 0.7 * sn), ROOT_HALO,
                        haloA * EvoShared.smooth((e - sn) / (0.12 * e + 0.02)));
            }
            EvoShared.soft(s);
            // The second pass draws the narrower sap core over the same points, its colour and
            // alpha following the sap brightness.
            for (int i = 0; i < 12; i++) {
                final double sn = e * i / 11.0, bv = rootSap(k, sn, idle);
                s.look(i, (0.026 + 0.018 * H) * (1 - 0.6 * sn),
                        rootCore(bv), rootCoreA(bv, idle) * EvoShared.smooth((e - sn) / (0.12 * e + 0.02)));
            }
            EvoShared.soft(s);
            // p[11] is the last point of the strand, the current end of the root.
            if (tipFade > 0.003) EvoShared.puff(s.p[11], 0.05 + 0.035 * H, WHITE, ROOT_CORE, tipFade, 10);
            for (int j = 0; j < 2; j++) {
                final double sb = branchStart(k, j);
                // A fork grows only once the root's extent passes the fork's start, and reaches
                // full length when the root does.
                final double qe = EvoShared.clamp01((e - sb) / (1 - sb));
                if (qe < 0.02) continue;
                final double sg = branchSide(k, j);
                // Later forks are shorter: a fork starting at 0.6 reaches 0.42 × 0.7 = 0.294 of
                // the root length.
                final double reach = 0.42 * len * (1 - 0.5 * sb);
                final double psiB = rootPsi(k, sb);
                final double dB = 0.35 * rB + len * sb;
                final double bx = gx + Math.cos(psiB) * dB, bz = gz + Math.sin(psiB) * dB;
                final double spread = psiB + sg * (0.55 + 0.35 * EvoShared.hash(id, 3160 + 2 * k + j));
                final EvoShared.Strand b = EvoShared.strand(7);
                for (int i = 0; i < 7; i++) {
                    final double q = qe * i / 6.0;
                    // seq maps a point on the fork back to an equivalent position along the root,
                    // so the width taper and sap pulses line up with the parent.
                    final double ang = spread + 0.25 * sg * q, seq = sb + q * reach / len;
                    b.set(i, bx + Math.cos(ang) * reach * q, gy, bz + Math.sin(ang) * reach * q,
                            0.65 * (0.070 + 0.045 * H) * (1 - 0.7 * seq), ROOT_HALO,
                            haloA * EvoShared.smooth((qe - q) / (0.12 * qe + 0.02)));
                }
                EvoShared.soft(b);
                for (int i = 0; i < 7; i++) {
                    final double q = qe * i / 6.0, seq = sb + q * reach / len, bv = rootSap(k, seq, idle);
                    b.look(i, 0.65 * (0.026 + 0.018 * H) * (1 - 0.6 * seq), rootCore(bv), rootCoreA(bv, idle) * EvoShared.smooth((qe - q) / (0.12 * qe + 0.02)));
                }
                EvoShared.soft(b);
                if (tipFade > 0.003) EvoShared.puff(b.p[6], 0.05 + 0.035 * H, WHITE, ROOT_CORE, tipFade, 10);
            }
        }
    }

    // Sap brightness at position s along root k. Idle sends a pulse toward the
    // centre; while building, each beat sends one outward, and from t = 6
    // sin^4 waves run back inward with rising speed.
    private static double rootSap(int k, double s, boolean idle) {
        // Idle sends a Gaussian pulse from the tip (s = 1) toward the base every 1.7 s, offset
        // 0.11 of a cycle per root.
        if (idle) return 0.6 * Math.exp(-sq((s - (1 - EvoShared.frac(EvoShared.fsec / 1.7 + 0.11 * k))) / 0.12));
        // While building, each beat's pulse crosses the root in the first 45% of the beat; later
        // in the beat its centre lies past s = 1 and off the root.
        final double out = P * Math.exp(-sq((s - phiB / 0.45) / 0.10));
        final double tr = t - 6.0;
        // run is 3 tr before t = 6, when the smooth gate keeps home at 0; afterwards its rate
        // grows as 3 + 5 tr.
        final double run = 3 * tr + 2.5 * Math.max(0, tr) * tr;
        // Crests of sin⁴ sit where 2.5 s + run is constant, so as run grows they move toward
        // smaller s, that is inward; there are 2.5 waves along a full root.
        final double home = EvoShared.smooth((t - 5.95) / 0.25) * Math.pow(Math.max(0, Math.sin(TAU * (2.5 * s + run))), 4.0);
        return Math.max(out, home);
    }

    private static int rootCore(double bv) {
        // Brightness 0 gives the root core colour, 0.6 gives sap and 1 gives white, blended
        // linearly in two pieces.
        return bv < 0.6 ? EvoShared.mix(ROOT_CORE, SAP, bv / 0.6) : EvoShared.mix(SAP, WHITE, (bv - 0.6) / 0.4);
    }

    private static double rootCoreA(double bv, boolean idle) {
        // During the build the alpha is capped at 1, since the terms can exceed it.
        return idle ? 0.38 + 0.12 * br + 0.3 * bv : Math.min(1, 0.6 + 0.3 * u + 0.45 * bv);
    }

    /**
     * Root lengths are a seeded 1.55 to 2.45 Rr.
     */
    private static double rootLen(int k) { return Rr * (1.55 + 0.9 * EvoShared.hash(id, 3100 + k)); }

    private static double rootPsi(int k, double s) {
        // The base yaw uses the same seed as leafYaw plus 0.7 rad, so roots fan out offset from
        // the leaves. The bend grows with s through a seeded linear drift and a sine wiggle.
        double yaw = TAU * EvoShared.hash(id, 3000) + 0.7 + k * GOLDEN;
        return yaw + (EvoShared.hash(id, 3110 + k) - 0.5) * 0.9 * s
                + 0.16 * Math.sin(5.2 * s + TAU * EvoShared.hash(id, 3120 + k)) * s;
    }

    private static double branchStart(int k, int j) {
        // The first fork starts between 0.30 and 0.40 of the root and the second between 0.56 and
        // 0.66.
        return j == 0 ? 0.30 + 0.10 * EvoShared.hash(id, 3130 + k) : 0.56 + 0.10 * EvoShared.hash(id, 3140 + k);
    }

    /**
     * The two forks always leave on opposite sides; a seeded flip chooses which goes left.
     */
    private static double branchSide(int k, int j) { return (j == 0 ? 1 : -1) * (EvoShared.hash(id, 3150 + k) < 0.5 ? 1 : -1); }

    // End points of every root and its two forks, where the florets open.
    private static void rootEnds() {
        // This repeats the fork geometry of roots at full extent (e = 1, q = 1), so each floret
        // lands where a fully grown root or fork ended; f reaches 21 after the loop.
        int f = 0;
        for (int k = 0; k < ROOTS; k++) {
            final double len = rootLen(k), psi = rootPsi(k, 1.0), d = 0.35 * rB + len;
            END_X[f] = gx + Math.cos(psi) * d; END_Z[f++] = gz + Math.sin(psi) * d;
            for (int j = 0; j < 2; j++) {
                final double sb = branchStart(k, j), sg = branchSide(k, j);
                final double reach = 0.42 * len * (1 - 0.5 * sb);
                final double psiB = rootPsi(k, sb), dB = 0.35 * rB + len * sb;
                final double ang = psiB + sg * (0.55 + 0.35 * EvoShared.hash(id, 3160 + 2 * k + j)) + 0.25 * sg;
                END_X[f] = gx + Math.cos(psiB) * dB + Math.cos(ang) * reach;
                END_Z[f++] = gz + Math.sin(psiB) * dB + Math.sin(ang) * reach;
            }
        }
    }

    // ════════════════════════ shared: leaf spine ══════════════════════════
    // Lays out leaf k's midrib, side direction, normal and half-width. While
    // building, leaf k sprouts at beat k+1 and closes into the bud as cs
    // rises; on the reveal it opens outward and later wilts. Returns false
    // while the leaf has not sprouted yet.
    private static boolean spine(int k) {
        // Per-leaf seeded factors close to 1 vary length, height and width slightly.
        final double Lk = 0.92 + 0.16 * EvoShared.hash(id, 3010 + k);
        final double ak = 0.96 + 0.08 * EvoShared.hash(id, 3020 + k);
        final double wk = 0.90 + 0.20 * EvoShared.hash(id, 3030 + k);
        // These defaults are the reveal values: full growth and width, no opening and no sway
        // until set below.
        double g = 1, wg = 1, openq = 0, sway = 0;
        // Reset on every call, so after a build call leafAlpha sees no wilt.
        leafWilt = 0;
        if (!reveal) {
            // Leaf k shows only after beat k + 1, so leaf 0 appears after the first beat and leaf
            // 8 after the ninth.
            if (B <= k + 1) return false;
            // Growth eases in over 0.8 beat, and width follows 0.08 beat later over 0.6 beat, so a
            // leaf pushes out as a thin spike before it widens.
            g = EvoShared.easeOutBack((B - k - 1.0) / 0.8);
            wg = EvoShared.smooth((B - k - 1.0 - 0.08) / 0.6);
        } else {
            // Opening starts between tt = 0.05 and 0.65 in RANK order and eases over 0.4 s.
            final double start = 0.05 + 0.075 * RANK[k];
            openq = tt <= start ? 0 : EvoShared.easeOutBack((tt - start) / 0.4);
            leafWilt = EvoShared.smooth((tt - 1.35 - 0.05 * RANK[k]) / 1.1);
            // The sway is weighted by a bell on tt with 0.3, 0.8 and 2.6 as its arguments.
            sway = 0.03 * Math.sin(1.7 * EvoShared.fsec + k) * EvoShared.bell(tt, 0.3, 0.8, 2.6);
        }
        // leafG and leafTh are kept for leafAlpha and for bloom's blossom motes.
        leafG = g; leafTh = leafYaw(k);
        for (int i = 0; i < NODES; i++) {
            final double s = i / (NODES - 1.0);
            // In the closed bud the radius bulges from rho0 to Rb at mid-leaf and then closes to 0
            // at the tip, since cos(π/2) = 0 at s = 1, so all tips meet on the axis.
            final double rhoC = s <= 0.5 ? rho0 + (Rb - rho0) * Math.sin(Math.PI * s)
                    : Rb * Math.pow(Math.max(0, Math.cos(Math.PI * (s - 0.5))), 0.6);
            // The bud height rises almost linearly to Ytop scaled by the leaf's height factor.
            final double yC = Ytop * ak * Math.pow(s, 0.95);
            double rho, y, tau;
            if (!reveal) {
                final double rhoO = rho0 + (rhoTipO - rho0) * Math.pow(s, 1.1) * Lk;
                final double yO = H * (0.44 + 0.18 * u) * (1 - Math.pow(1 - s, 1.7)) * Lk;
                // The open and closed shapes are blended by cs, then scaled outward from the base
                // radius by the growth g, so at g = 0 every node sits at rho0 and height 0.
                rho = rho0 + g * (EvoShared.lerp(rhoO, rhoC, cs) - rho0);
                y = g * EvoShared.lerp(yO, yC, cs);
                // The twist tau is applied as tau × s^1.5 to the yaw, so tips curl farther around
                // the bud when closed (0.62 rad) than when open (0.12 rad).
                tau = EvoShared.lerp(0.12, 0.62, cs);
                rho *= (1 + 0.07 * pulse * (1 - cs)) * (1 - 0.05 * rimFlash);
                y *= 1 + 0.03 * pulse * (1 - cs);
                // This build sap pulse crosses the leaf in the first 55% of each beat.
                SAP_AT[i] = P * Math.exp(-sq((s - phiB / 0.55) / 0.13));
            } else {
                // Open leaves run straight outward from the base, 0.92 of the opened leaf length
                // times the leaf factor at the tip.
                final double rhoBl = rho0B + 0.92 * Lb * Lk * s;
                // The open leaf arches up and then down, floored at 0.015 HB so it never sinks
                // below the floor.
                final double yBl = Math.max(0.015 * HB,
                        Lb * Lk * (0.40 * Math.sin(0.9 * Math.PI * s) - 0.14 * s * s) + 0.03 * HB);
                // Wilting pushes nodes outward by up to 0.10 Lb at the tip and lowers them by up
                // to 55%.
                rho = EvoShared.lerp(rhoC, rhoBl, openq) + 0.10 * Lb * leafWilt * s;
                y = Math.max(0.015 * HB, EvoShared.lerp(yC, yBl, openq)) * (1 - 0.55 * leafWilt);
                // Opening reverses the twist to −0.18 rad, so open leaves curl the opposite way.
                tau = EvoShared.lerp(0.62, -0.18, openq);
                SAP_AT[i] = 0;
            }
            final double th = leafTh + tau * Math.pow(s, 1.5) + sway;
            final double cs2 = Math.cos(th), sn = Math.sin(th);
            MX[i] = gx + cs2 * rho; MY[i] = gy + y; MZ[i] = gz + sn * rho;
            // The side direction is the radial direction turned 90° horizontally.
            SX[i] = -sn; SZ[i] = cs2;
            // The half-width profile is 0.12 at the base, rises along a sine to 1 at mid-leaf and
            // closes along an ellipse to 0 at the tip; wg scales it during growth.
            WD[i] = Wh * wk * wg * (s < 0.5 ? 0.12 + 0.88 * Math.sin(Math.PI * s) : Math.sqrt(Math.max(0, 1 - sq((s - 0.5) / 0.5))));
        }
        // normals: side direction crossed with the central-difference tangent.
        for (int i = 0; i < NODES; i++) {
            // The end nodes use one-sided differences.
            final int a = Math.max(0, i - 1), b = Math.min(NODES - 1, i + 1);
            final double tx = MX[b] - MX[a], ty = MY[b] - MY[a], tz = MZ[b] - MZ[a];
            // This is the cross product of (SX, 0, SZ) with the tangent, written out with the zero
            // term dropped.
            final double nx = -SZ[i] * ty, ny = SZ[i] * tx - SX[i] * tz, nz = SX[i] * ty;
            final double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate normal falls back to straight up.
            if (l < 1e-9) { NX[i] = 0; NY[i] = 1; NZ[i] = 0; }
            else { NX[i] = nx / l; NY[i] = ny / l; NZ[i] = nz / l; }
        }
        return true;
    }

    private static void colors() {
        // The white drain only runs while building, from t = 6.1; it is a Gaussian that crosses
        // the leaf from tip to base in the first half of each beat.
        final double drain = reveal ? 0 : EvoShared.smooth((t - 6.1) / 0.1);
        for (int i = 0; i < NODES; i++) {
            final double s = i / (NODES - 1.0);
            // Resting colours grow lighter toward the tip.
            final int rest = EvoShared.mix(EvoShared.mix(LEAF, VEIN, 0.45), LEAF_LIT, 0.25 * s);
            final int restEdge = EvoShared.mix(LEAF_DEEP, LEAF, 0.55 + 0.30 * s);
            if (!reveal) {
                final double b = SAP_AT[i];
                final double dr = drain * Math.exp(-sq((s - (1 - phiB / 0.50)) / 0.13));
                // Layers for the build: sap brightens by pulse strength, then the lantern tint,
                // then the white drain on the rib and midrib.
                RIB_O[i]  = EvoShared.mix(EvoShared.mix(EvoShared.mix(rest, SAP, b), LANTERN, 0.9 * lan), WHITE, 0.8 * dr);
                EDGE_O[i] = EvoShared.mix(EvoShared.mix(restEdge, LEAF_LIT, 0.5 * b), LANTERN_EDGE, 0.8 * lan);
                RIB_I[i]  = EvoShared.mix(EvoShared.mix(INNER, SAP, 0.8 * b), LANTERN, 0.9 * lan);
                EDGE_I[i] = EvoShared.mix(EvoShared.mix(INNER, LEAF, 0.35), LANTERN_EDGE, 0.8 * lan);
                MID[i]    = EvoShared.mix(EvoShared.mix(EvoShared.mix(VEIN, SAP, b), LANTERN, 0.9 * lan), WHITE, 0.8 * dr);
                VEINS[i]  = EvoShared.mix(EvoShared.mix(EvoShared.mix(LEAF, VEIN, 0.6), SAP, b), LANTERN, 0.9 * lan);
                RIMS[i]   = EvoShared.mix(EvoShared.mix(LEAF_LIT, SAP, 0.6 * b), SEAM, lan);
            } else {
                // Petal colour goes from heart gold at the base to blossom by s = 0.18, then
                // blushes up to 70% toward the tip after s = 0.55.
                final int petal = s < 0.18 ? EvoShared.mix(HEART_GOLD, BLOSSOM, s / 0.18)
                        : EvoShared.mix(BLOSSOM, blush, 0.7 * EvoShared.smooth((s - 0.55) / 0.45));
                // On the reveal the outer face and midrib keep leaf colours and lose the lantern
                // tint as lanP falls; the inner face flushes to the petal gradient.
                RIB_O[i]  = EvoShared.mix(rest, LANTERN, 0.9 * lanP);
                EDGE_O[i] = EvoShared.mix(restEdge, LANTERN_EDGE, 0.8 * lanP);
                RIB_I[i]  = EvoShared.mix(EvoShared.mix(INNER, petal, flush), LANTERN, 0.9 * lanP);
                EDGE_I[i] = EvoShared.mix(EvoShared.mix(INNER, LEAF, 0.35), EvoShared.mix(petal, blush, 0.25), flush);
                MID[i]    = EvoShared.mix(VEIN, LANTERN, 0.9 * lanP);
                VEINS[i]  = EvoShared.mix(EvoShared.mix(LEAF, VEIN, 0.6), LANTERN, 0.9 * lanP);
                RIMS[i]   = EvoShared.mix(EvoShared.mix(LEAF_LIT, BLOSSOM, flush), SEAM, lanP);
            }
        }
    }

    private static double leafAlpha() {
        // On the reveal leaves fade with wilting. While building they fade in, reaching full alpha
        // once growth reaches 0.2, and dim by up to 17% under the lantern.
        return reveal ? 0.95 * (1 - 0.17 * lanP) * (1 - leafWilt)
                : 0.95 * Math.min(1, 5 * leafG) * (1 - 0.17 * lan);
    }

    private static double rimWidth() {
        final double L = reveal ? lanP : lan;
        // The rim thickens with the lantern glow and the closing beat flash.
        return (0.022 * H + 0.008) * (1 + 1.3 * L + 0.8 * rimFlash);
    }

    private static void leafSolid() {
        // Draws one leaf from the current node arrays; spine and colors must have run for it.
        final double A = leafAlpha();
        if (A <= 0.003) return;
        // On the reveal the midrib and veins fade by up to 80% as the petal flush rises.
        final double detail = reveal ? 1 - 0.8 * flush : 1;
        final double rimA = reveal ? 0.75 * A * (1 - 0.5 * flush) : 0.75 * A;
        final double in = 0.008 * H + 0.006;             // inner face offset along the normal
        final double lift = 0.004 * H + 0.003;           // midrib, veins and rim offset against the normal

        // ── leaf body: outer and inner faces on each side, then the midrib ──
        for (int i = 0; i < NODES - 1; i++) {
            final int j = i + 1;
            for (int side = -1; side <= 1; side += 2) {
                // Edge points are raised along the normal by 0.3 of the half-width, so each half
                // of the leaf is cupped.
                final double ex0 = MX[i] + side * SX[i] * WD[i] + NX[i] * 0.3 * WD[i];
                final double ey0 = MY[i] + NY[i] * 0.3 * WD[i];
                final double ez0 = MZ[i] + side * SZ[i] * WD[i] + NZ[i] * 0.3 * WD[i];
                final double ex1 = MX[j] + side * SX[j] * WD[j] + NX[j] * 0.3 * WD[j];
                final double ey1 = MY[j] + NY[j] * 0.3 * WD[j];
                final double ez1 = MZ[j] + side * SZ[j] * WD[j] + NZ[j] * 0.3 * WD[j];
                // The +1 side keeps its colour and the −1 side is darkened through STEP, which
                // gives the two halves different shades.
                final boolean lit = side > 0;
                EvoShared.shaded(MX[i], MY[i], MZ[i], STEP(RIB_O[i], lit), A,
                        MX[j], MY[j], MZ[j], STEP(RIB_O[j], lit), A,
                        ex1, ey1, ez1, STEP(EDGE_O[j], lit), A,
                        ex0, ey0, ez0, STEP(EDGE_O[i], lit), A);
                final double ix = NX[i] * in, iy = NY[i] * in, iz = NZ[i] * in;
                final double jx = NX[j] * in, jy = NY[j] * in, jz = NZ[j] * in;
                // The inner face is offset by in along the normal from the outer face and uses the
                // inner colours without the STEP darkening.
                EvoShared.shaded(MX[i] + ix, MY[i] + iy, MZ[i] + iz, RIB_I[i], A,
                        MX[j] + jx, MY[j] + jy, MZ[j] + jz, RIB_I[j], A,
                        ex1 + jx, ey1 + jy, ez1 + jz, EDGE_I[j], A,
                        ex0 + ix, ey0 + iy, ez0 + iz, EDGE_I[i], A);
            }
            // The midrib strip is 0.010 H plus 8% of the local half-width on each side.
            final double h0 = 0.010 * H + 0.08 * WD[i], h1 = 0.010 * H + 0.08 * WD[j];
            final double mx0 = MX[i] - NX[i] * lift, my0 = MY[i] - NY[i] * lift, mz0 = MZ[i] - NZ[i] * lift;
            final double mx1 = MX[j] - NX[j] * lift, my1 = MY[j] - NY[j] * lift, mz1 = MZ[j] - NZ[j] * lift;
            final double midA = A * detail;
            // The midrib strip sits on the side opposite the inner face, offset by lift against
            // the normal.
            EvoShared.shaded(mx0 - SX[i] * h0, my0, mz0 - SZ[i] * h0, MID[i], midA,
                    mx0 + SX[i] * h0, my0, mz0 + SZ[i] * h0, MID[i], midA,
                    mx1 + SX[j] * h1, my1, mz1 + SZ[j] * h1, MID[j], midA,
                    mx1 - SX[j] * h1, my1, mz1 - SZ[j] * h1, MID[j], midA);
        }

        // ── veins: from the midrib at every other node out toward the edge ──
        double veinA = 0.9 * A * detail;
        final double vw = 0.005 * H + 0.002;
        // With 11 nodes, veins start at nodes 1, 3, 5 and 7 and run to 78% of the half-width at
        // the next node, on both sides.
        for (int i = 1; i <= NODES - 4; i += 2) {
            final int j = i + 1;
            for (int side = -1; side <= 1; side += 2) {
                final double qx = MX[j] + side * SX[j] * 0.78 * WD[j] + NX[j] * 0.23 * WD[j];
                final double qy = MY[j] + NY[j] * 0.23 * WD[j];
                final double qz = MZ[j] + side * SZ[j] * 0.78 * WD[j] + NZ[j] * 0.23 * WD[j];
                final double dx = qx - MX[i], dy = qy - MY[i], dz = qz - MZ[i];
                // The vein direction crossed with the start normal gives an across direction lying
                // on the leaf surface, used for the vein's width.
                double sx = dy * NZ[i] - dz * NY[i], sy = dz * NX[i] - dx * NZ[i], sz = dx * NY[i] - dy * NX[i];
                final double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
                // A degenerate across direction skips that vein.
                if (sl < 1e-9) continue;
                sx /= sl; sy /= sl; sz /= sl;
                final double ax = MX[i] - NX[i] * lift, ay = MY[i] - NY[i] * lift, az = MZ[i] - NZ[i] * lift;
                final double bx = qx - NX[j] * lift, by = qy - NY[j] * lift, bz = qz - NZ[j] * lift;
                // Veins taper to 40% of their width at the outer end.
                final double w1 = 0.4 * vw;
                EvoShared.shaded(ax - sx * vw, ay - sy * vw, az - sz * vw, VEINS[i], veinA,
                        ax + sx * vw, ay + sy * vw, az + sz * vw, VEINS[i], veinA,
                        bx + sx * w1, by + sy * w1, bz + sz * w1, VEINS[j], veinA,
                        bx - sx * w1, by - sy * w1, bz - sz * w1, VEINS[j], veinA);
            }
        }

        // ── rim strand along both edges ──
        final double rimW = rimWidth();
        // One strand is filled and drawn for each side in turn; soft has to run before the second
        // side overwrites the points.
        final EvoShared.Strand s = EvoShared.strand(NODES);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < NODES; i++) {
                // The rim follows the cupped edge but is pulled back by lift toward the midrib
                // side.
                final double cup = 0.30 * WD[i] - lift;
                s.set(i, MX[i] + side * SX[i] * WD[i] + NX[i] * cup, MY[i] + NY[i] * cup,
                        MZ[i] + side * SZ[i] * WD[i] + NZ[i] * cup, rimW, RIMS[i], rimA);
            }
            EvoShared.soft(s);
        }
    }

    // Wide translucent glow along both leaf edges.
    private static void halo() {
        // The halo uses the leaf's alpha and is skipped when the leaf is invisible.
        final double A = leafAlpha();
        if (A <= 0.003) return;
        // The halo is 3.2 times the rim width.
        final double w = 3.2 * rimWidth();
        final EvoShared.Strand s = EvoShared.strand(NODES);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < NODES; i++) {
                // On the reveal SAP_AT holds zeros, and the halo uses its own reveal colour and
                // alpha branch.
                final double b = SAP_AT[i];
                final double cup = 0.30 * WD[i];
                s.set(i, MX[i] + side * SX[i] * WD[i] + NX[i] * cup, MY[i] + NY[i] * cup,
                        MZ[i] + side * SZ[i] * WD[i] + NZ[i] * cup, w,
                        reveal ? EvoShared.mix(LIME, BLOSSOM, flush) : EvoShared.mix(LEAF_LIT, SAP, b),
                        (reveal ? 0.22 + 0.50 * lanP : 0.22 + 0.60 * b + 0.50 * lan + 0.40 * rimFlash) * A);
            }
            EvoShared.soft(s);
        }
    }

    private static int STEP(int fill, boolean lit) {   // the unlit side is slightly darkened
        // The unlit side is mixed 18% toward black.
        return lit ? fill : EvoShared.mix(fill, 0xFF000000, 0.18);
    }

    // ═════════════════════════════════ meadow ═══════════════════════════════
    private static void meadow(boolean solid) {
        // Floret positions are recomputed on every call from the root geometry.
        rootEnds();
        final double wave = 1.10 * Rmax;
        for (int f = 0; f < FLORETS; f++) {
            final double dx = END_X[f] - gx, dz = END_Z[f] - gz;
            final double dist = Math.sqrt(dx * dx + dz * dz);
            // reach is 0 at Rb and 1 at the front of the spreading floor glow, 1.1 Rmax; the
            // denominator is floored at 0.001 to avoid division by zero.
            final double reach = EvoShared.clamp01((dist - Rb) / Math.max(0.001, wave - Rb));
            // The opening delay is 1.2 (1 − cbrt(1 − reach)) seconds: reach 0.5 opens at about
            // 0.25 s and reach 1 at 1.2 s, so most florets open early and the far ones trail
            // behind.
            final double df = 1.2 * (1 - Math.cbrt(1 - reach));             // farther florets open later
            final double open = tt <= df ? 0 : EvoShared.easeOutBack((tt - df) / 0.28);
            // Florets fade from tt = 2.0, later by up to 0.30 s for florets farther out.
            final double fade = 1 - EvoShared.smooth((tt - 2.0 - 0.30 * dist / Rmax) / 0.55);
            if (open <= 0.003 || fade <= 0.003) continue;
            // Each floret is raised slightly above the floor.
            floret(f, END_X[f], gy + 0.03 + 0.03 * H, END_Z[f], open, fade, solid);
        }
    }

    // A five-petal floret; the translucent pass draws only its glow.
    private static void floret(int f, double cx, double cy, double cz, double open, double fade, boolean solid) {
        // the face tilts up to ~17° off vertical in a seeded direction.
        final double tilt = Math.tan(0.30 * EvoShared.hash(id, 3801 + 8 * f));
        // The lean direction of the face is a seeded yaw.
        final double lean = TAU * EvoShared.hash(id, 3800 + 8 * f);
        // Normalising (cos·tilt, 1, sin·tilt) tilts the face atan(tilt) off vertical.
        double fx = Math.cos(lean) * tilt, fy = 1, fz = Math.sin(lean) * tilt;
        final double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl; fy /= fl; fz /= fl;                 // face normal (mostly world-UP)
        // Radius scales with the mob's height, a seeded ±15% and the opening curve.
        final double R = (0.09 + 0.06 * H) * (0.85 + 0.30 * EvoShared.hash(id, 3802 + 8 * f)) * open;

        // The translucent pass draws only the centre glow and halo, then returns.
        if (!solid) {
            // centre glow and a soft halo around the floret.
            EvoShared.puff(cx + fx * 0.05 * R, cy + fy * 0.05 * R, cz + fz * 0.05 * R,
                    0.45 * R, HEART_GOLD, GOLD, 0.85 * fade * open, 8);
            EvoShared.puff(cx, cy, cz, 1.7 * R, POLLEN, LIME, 0.22 * fade * open, 10);
            return;
        }

        // in-plane basis: a ⟂ face normal, b = normal × a.
        double ax = fy, ay = -fx, al = Math.sqrt(ax * ax + ay * ay);
        ax /= al; ay /= al;
        // b is the normal crossed with a, written out with a's zero z term dropped.
        final double bx = -fz * ay, by = fz * ax, bz = fx * ay - fy * ax;
        final double alpha = 0.95 * fade;
        final int tipC = EvoShared.mix(BLOSSOM, blush, 0.6);
        final double turn = TAU * EvoShared.hash(id, 3803 + 8 * f);
        // Five petals sit 72° apart from a seeded turn, each jittered by up to ±0.11 rad.
        for (int p = 0; p < 5; p++) {
            final double a = turn + p * TAU / 5.0 + 0.22 * (EvoShared.hash(id, 3804 + 8 * f + p) - 0.5);
            final double ox = Math.cos(a) * ax + Math.sin(a) * bx;          // outward
            final double oy = Math.cos(a) * ay + Math.sin(a) * by;
            // Only b has a z part, since a's z component is zero.
            final double oz = Math.sin(a) * bz;
            // The normal crossed with the outward direction gives the direction across the petal.
            final double cx2 = fy * oz - fz * oy, cy2 = fz * ox - fx * oz, cz2 = fx * oy - fy * ox; // across the petal
            // The hub point sits just above the centre along the face normal.
            final double thX = cx + fx * 0.06 * R, thY = cy + fy * 0.06 * R, thZ = cz + fz * 0.06 * R;
            // The petal's middle tip lies a full radius out and slightly raised.
            final double mx = cx + ox * 1.0 * R + fx * 0.08 * R, my = cy + oy * 1.0 * R + fy * 0.08 * R, mz = cz + oz * 1.0 * R + fz * 0.08 * R;
            for (int side = -1; side <= 1; side += 2) {
                // The side bulge is at half radius, 0.3 R to the side and raised 0.16 R, so each
                // petal is cupped upward.
                final double bxs = cx + ox * 0.5 * R + side * cx2 * 0.3 * R + fx * 0.16 * R, bys = cy + oy * 0.5 * R + side * cy2 * 0.3 * R + fy * 0.16 * R, bzs = cz + oz * 0.5 * R + side * cz2 * 0.3 * R + fz * 0.16 * R;
                final double tx = cx + ox * 0.92 * R + side * cx2 * 0.14 * R + fx * 0.10 * R, ty = cy + oy * 0.92 * R + side * cy2 * 0.14 * R + fy * 0.10 * R, tz = cz + oz * 0.92 * R + side * cz2 * 0.14 * R + fz * 0.10 * R;
                // each half-petal is one quad from the hub to the tip.
                if (side > 0) EvoShared.shaded(thX, thY, thZ, HEART_GOLD, alpha, bxs, bys, bzs, BLOSSOM, alpha,
                        tx, ty, tz, tipC, alpha, mx, my, mz, tipC, alpha);
                else EvoShared.shaded(thX, thY, thZ, HEART_GOLD, alpha, mx, my, mz, tipC, alpha, tx, ty, tz, tipC, alpha,
                        bxs, bys, bzs, BLOSSOM, alpha);
            }
        }
    }

    // ════════════════════════════ misc ════════════════════════════════════
    private static double leafYaw(int k) { return TAU * EvoShared.hash(id, 3000) + k * GOLDEN; }

    /**
     * The heart point uses the build-time height, so it stays put even if the mob's current size
     * differs.
     */
    private static Vec3 heartPoint() { return new Vec3(gx, gy + 0.55 * hB, gz); }

    /**
     * Luma uses the 0.299, 0.587 and 0.114 weights on red, green and blue scaled to 0..1.
     */
    private static double luma(int c) { return 0.299 * (c >> 16 & 255) / 255.0 + 0.587 * (c >> 8 & 255) / 255.0 + 0.114 * (c & 255) / 255.0; }

    private static double sq(double x) { return x * x; }
}
