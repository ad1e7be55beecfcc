/*
 * Draws a two-band coil effect around one entity's body, reshaped by phase: a faint breathing seam
 * display while idle, coils that wind up beat by beat during the build, and coils that swell, sink
 * and crumble into motes during the reveal. Every draw entry first runs measure, which reads the
 * context, samples the body volume into a radius table and sets the phase clocks. The draw
 * routines then call point or seamPoint, which write shared point fields that facing, glint and
 * the EvoShared calls read straight away. All of this state is static and rewritten on each call,
 * so calls from several threads at once would overwrite each other's fields. Each draw also
 * depends on its own preceding measure.
 */
package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.rig.BodyVolume;

/**
 * Dragon evolution effect: two bands coil up around the body volume, built
 * up beat by beat with seams and glints, then shed into crumbling motes on
 * reveal.
 */
public final class EvoDragon {

    // palette
    private static final int D_INK = 0xFF22104F, D_SCALE = 0xFF3A1E86,
            D_SHEEN = 0xFF6A48D8, D_RIM = 0xFFC9B4FF,
            D_VIOLET = 0xFF8F6AF7, D_DEEP = 0xFF5028C8,
            D_LILAC = 0xFFD0BFFF, D_ROSE = 0xFFE0A8FF,
            SEAM_HOT = 0xFFF4EEFF;

    // geometry
    private static final double TURN = 6.02; // build time after which the glints stop following the clock
    /**
     * AZ azimuth columns by LV height levels make up the hull table; a radius is stored at index
     * level * AZ + azimuth, which gives 288 entries.
     */
    private static final int AZ = 24, LV = 12;
    /**
     * SEG is the number of samples along each band and each seam. NS is the number of rims per rim
     * row, MOTES is the glints spawned per beat, and CRUMBS is the number of reveal motes, which
     * alternate between the two bands.
     */
    private static final int SEG = 48, SEAM_NODES = 48, NS = 28, IDLE_GLINTS = 4,
            MOTES = 8, CRUMBS = 64;
    private static final double KEY_X, KEY_Y, KEY_Z;
    private static final double TILT = 0.55, TILT_N;
    static {
        // 0.9964 is (-0.42)² + 0.78² + 0.46², so dividing by its root makes the key light
        // direction unit length.
        final double l = Math.sqrt(0.9964000000000001);
        KEY_X = -0.42 / l;
        KEY_Y = 0.78 / l;
        KEY_Z = 0.46 / l;
        // The glint normal is (cos θ, TILT, sin θ), and its length is sqrt(1 + TILT²) for every θ,
        // so TILT_N normalizes it.
        TILT_N = 1.0 / Math.sqrt(1 + TILT * TILT);
    }

    // per-entity silhouette built off the body volume
    private static final double[] HULL = new double[AZ * LV];
    /**
     * Scratch table for the smoothing passes in hull, which read from HULL and write here before
     * copying back.
     */
    private static final double[] TMP = new double[AZ * LV];
    /**
     * Cosine and sine of azimuth i at angle 2πi/AZ, which is a 15° step; hull uses them as
     * horizontal probe directions.
     */
    private static final double[] COS = new double[AZ], SIN = new double[AZ];
    static {
        for (int i = 0; i < AZ; i++) {
            COS[i] = Math.cos(2 * Math.PI * i / AZ);
            SIN[i] = Math.sin(2 * Math.PI * i / AZ);
        }
    }

    /**
     * Per-entity shape and placement, all rewritten by measure before any drawing.
     */
    private static long id;
    private static double height, radius, reachRadius, scale, cx, cz, baseY, groundY,
            centerY, headX, headY, headZ, theta0;
    private static double bottomY, levelStep, pitch;
    private static boolean dual, reveal;
    private static int st2Core, st2Accent;

    // ---- per-frame clocks ---------------------------------------------
    private static double time, build, ignite, show; // BUILD
    /**
     * Build clocks, derived from the build time in buildClocks. Idle and reveal pin them to fixed
     * values.
     */
    private static double thump, pulse, tFree, turns, topFrac, fill, sheen,
            waveY, sparkle, shiver;
    /**
     * beatCount -1 empties the beat loop in wave, so idle and reveal add no traveling wave.
     */
    private static int beatCount, beatCountFree;
    private static double revealTime, endFade; // REVEAL
    /**
     * Reveal deformation read by point and seamPoint. crumbs temporarily replaces it with earlier
     * values and then puts it back.
     */
    private static double kRadial, slide, dissolve;

    // last evaluated surface point, view/toward vectors, scratch rings
    private static double pointX, pointY, pointZ, pointTheta, viewX, viewY,
            viewZ, towardX, towardY, towardZ;
    /**
     * PX..PA hold the previous row of three band samples and CX..CA the current row. band stitches
     * each pair of rows into two quads.
     */
    private static final double[] PX = new double[3], PY = new double[3],
            PZ = new double[3], PA = new double[3],
            CX = new double[3], CY = new double[3], CZ = new double[3], CA = new double[3];
    private static final int[] PC = new int[3], CC = new int[3];
    // seam-mask row, valid between a seam's mask and core passes
    private static final double[] MASK = new double[SEG];

    private EvoDragon() {
    }

    // ------------------------------------------------------------------

    /** Draws the translucent pass for the current phase. */
    public static void render(EvoCtx ctx) {
        // Must run first, because every helper below reads the fields it sets.
        measure(ctx);
        switch (ctx.phase) {
            case IDLE -> idle(ctx);
            case BUILD -> build();
            case REVEAL -> shed();
            default -> {}
        }
    }

    /** Draws the solid bands and their rims; nothing while idle. */
    public static void renderSolid(EvoCtx ctx) {
        // The solid pass also needs fresh fields, since render may have run for another entity in
        // between.
        measure(ctx);
        if (ctx.phase == EvoCtx.Phase.IDLE) return;
        // Band 1 is offset half a turn from band 0, so the two bands interleave.
        for (int k = 0; k < 2; k++) {
            band(k, true);
            rims(k);
        }
    }

    // ==================================================================
    // IDLE
    // ==================================================================

    private static void idle(EvoCtx ctx) {
        // breath swings between 0 and 1 at 3 rad/s, about a 2.1 s period. arrive ramps from 0 to 1
        // over the first second while the effect is arriving.
        final double breath = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);
        final double arrive = ctx.arriving ? EvoShared.smooth(ctx.t / 1.0) : 1;

        // faint breathing seams
        final double a = (0.2 + 0.10 * breath) * arrive;
        for (int k = 0; k < 2; k++) {
            // hot 0 leaves the seam without the traveling wave, and the core alpha follows the
            // haze alpha at 35%.
            seam(k, a, 0, 0.05 * scale, D_LILAC, 0.012 * scale, a * 0.35);
        }
        idleGlints(arrive);
        EvoShared.floorDisc(cx, groundY, cz, 1.4 * radius + 0.3 * scale, 36,
                D_VIOLET, D_DEEP, (0.12 + 0.06 * breath) * arrive);
        EvoShared.puff(headX, headY, headZ, 0.1 * scale, 0xFFFFFFFF, D_VIOLET,
                (0.16 + 0.08 * breath) * arrive, 14);
    }

    /**
     * Each glint cycles with its own period, 0.9 to 1.4 s, and its own phase offset, taken from
     * the entity hash.
     */
    private static void idleGlints(double a) {
        // Skips all work once the caller's fade has made glints invisible.
        if (a <= 0.003) return;
        for (int i = 0; i < IDLE_GLINTS; i++) {
            final double dur = 0.9 + 0.5 * EvoShared.hash(id, 920 + i);
            final double t = EvoShared.fsec / dur + EvoShared.hash(id, 930 + i);
            final double u = EvoShared.frac(t);
            // Brightness peaks early in each cycle and stays dark for the rest of it.
            final double s = 0.9 * EvoShared.bell(u, 0, 0.1, 0.4) * a;
            if (s <= 0.003) continue;
            // Seeding with floor(t), the cycle count, puts each new cycle at a fresh position.
            // Even glints use the upper seam and odd glints the lower seam.
            seamPoint(i % 2, EvoShared.hash((long) Math.floor(t) * 31 + id, 940 + i));
            // Pulled 0.04 scale toward the camera so the puff sits in front of the coil surface.
            toward(pointX, pointY, pointZ, 0.04 * scale);
            EvoShared.puff(towardX, towardY, towardZ, 0.07 * scale, 0xFFFFFFFF,
                    D_LILAC, s, 8);
        }
    }

    // ==================================================================
    // BUILD
    // ==================================================================

    private static void build() {
        // Non-solid pass: only the translucent centre-row glow of each band.
        band(0, false);
        band(1, false);

        // the seams brighten, widen and heat up as the ignition rises
        final double hot = ignite;
        // Seam alpha, width and colour all climb with ignite. For example, at build 0.5 and ignite
        // 0 the alpha is 0.325, the width 0.05 scale and the colour 40% of the way to SEAM_HOT.
        // hot 0.5 enables the wave.
        for (int k = 0; k < 2; k++) {
            seam(k, 0.2 + 0.25 * build + 0.7 * hot, 0.5,
                    scale * (0.05 + 0.10 * hot),
                    EvoShared.mix(D_LILAC, SEAM_HOT, 0.4 + 0.6 * hot),
                    0.015 * scale, (0.3 + 0.7 * hot) * 0.95);
        }
        // Beat glints are drawn after the seams, so they layer over them.
        glints();
        // glow gathering at the body's centre
        toward(cx, centerY, cz, 0.5 * scale);
        // The centre glow swells on each heartbeat thump and dims by up to 40% as ignition takes
        // over.
        EvoShared.puff(towardX, towardY, towardZ, 1.35 * scale * (1 + 0.12 * thump),
                D_VIOLET, D_DEEP,
                (0.07 + 0.09 * build + 0.08 * pulse) * (1 - 0.4 * hot) * show, 24);
        // The floor glow widens up to 25% with the build and shrinks again with ignition.
        EvoShared.floorDisc(cx, groundY, cz,
                (1.4 * radius + 0.3 * scale) * (1 + 0.25 * build) * (1 - 0.4 * hot),
                40, D_VIOLET, D_DEEP, (0.16 + 0.14 * build + 0.22 * pulse) * show);
        // opening ring spreading over the floor
        EvoShared.floorDisc(cx, groundY + 0.01, cz,
                radius * (1 + 1.40 * EvoShared.easeOut(time / 0.3)), 32,
                D_LILAC, D_VIOLET, 0.7 * (1 - EvoShared.smooth(time / 0.45)));
        // glow at the head point
        EvoShared.puff(headX, headY, headZ,
                scale * (0.10 + 0.05 * build + 0.06 * thump + 0.30 * hot),
                0xFFFFFFFF, dual ? st2Accent : D_VIOLET,
                Math.min(1.0, 0.30 + 0.30 * build + 0.35 * pulse + hot), 20);
        // white core at the head point
        EvoShared.puff(headX, headY, headZ, 0.05 * scale * (1 + 2 * hot), 0xFFFFFFFF,
                0xFFFFFFFF, 0.6 + 0.4 * hot, 10);
        // the idle glints and floor glow fade out as the build starts
        final double linger = 1 - EvoShared.smooth(time / 0.3);
        // linger falls from 1 at build start to 0 by 0.3 s, cross-fading the idle glints and floor
        // glow into the build visuals.
        if (linger > 0.003) {
            idleGlints(linger);
            EvoShared.floorDisc(cx, groundY, cz, 1.4 * radius + 0.3 * scale, 36,
                    D_VIOLET, D_DEEP, 0.15 * linger);
        }
    }

    /**
     * Glints of the latest beats: each is born on the wound coil, arcs
     * outward and up as a short trailing strand, and is drawn toward the
     * head as the ignition rises.
     */
    private static void glints() {
        // Only the last two beats spawn glints, and beat 0 never does. tFree stops at TURN, so
        // after that the glint clock no longer advances.
        for (int b = Math.max(1, beatCountFree - 1); b <= beatCountFree; b++) {
            // Each glint is born 0.05 s after its beat and lives 0.9 s.
            final double t0 = EvoShared.BEAT_T[b] + 0.05;
            final double u = tFree - t0;
            if (u < 0 || u > 0.9) continue;
            // coverB and turnsB repeat the topFrac and turns formulas of buildClocks at 0.05 s
            // after beat b: 0.05/0.25 = 0.2, and 0.05/0.18 is the easeOutBack argument. Glints
            // therefore land on the coil as it was at their birth.
            final double coverB = Math.min(1, 0.10 + 0.90 * (b + EvoShared.easeOut(0.2)) / 8.0);
            final double turnsB = 1.25 + 0.06 * Math.min(10, b + EvoShared.easeOutBack(0.2777777777777778));
            for (int i = 0; i < MOTES; i++) {
                // Seed unique per beat and mote, shifted by the entity id.
                final long s = b * 71L + i + id;
                // Each mote starts toward the head once ignite passes its own random threshold, 0
                // to 0.35, and is fully there 0.5 of ignite later.
                final double into = EvoShared.smooth((ignite - 0.35 * EvoShared.hash(s, 2)) / 0.5);
                // Brightness follows a bell over the 0.9 s life, up to 40% brighter while being
                // pulled in.
                final double s2 = 0.9 * EvoShared.bell(u / 0.9, 0, 0.12, 1) * (1 + 0.4 * into);
                if (s2 <= 0.003) continue;
                final int k = i % 2;
                final double node = EvoShared.hash(s, 1);
                // A random spot on the part of the coil wound so far, from 0 to coverB.
                final double fresh = node * coverB;
                // Same angle formula as point, with π added for band 1.
                final double th = theta0 + Math.PI * k + 2 * Math.PI * turnsB * fresh;
                final double hy = ys(fresh);
                // born just outside the coil surface, trailing as a two-node strand
                final double gr = rd(th, hy) + 0.035 * scale;
                final double gx = Math.cos(th), gz = Math.sin(th);
                // Every third mote is white. With dual on, motes with i % 3 == 1 take the
                // secondary core colour instead of lilac.
                final int col = dual && i % 3 == 1 ? st2Core
                        : i % 3 == 0 ? 0xFFFFFFFF : D_LILAC;
                final EvoShared.Strand tail = EvoShared.strand(2);
                for (int j = 0; j < 2; j++) {
                    // The tail node trails the head by 0.05 s of flight, clamped at the birth
                    // point.
                    final double tk = Math.max(0, u - 0.05 * j);
                    // Outward drift is 0.35 scale per second. The rise follows 0.8tk - 0.15tk²,
                    // which slows as it climbs.
                    final double ox = cx + gx * (gr + 0.35 * scale * tk);
                    final double oy = hy + scale * (0.8 * tk - 0.15 * tk * tk);
                    final double oz = cz + gz * (gr + 0.35 * scale * tk);
                    // the ignition pulls them toward the head
                    tail.set(j, EvoShared.lerp(ox, headX, into),
                            EvoShared.lerp(oy, headY, into),
                            EvoShared.lerp(oz, headZ, into),
                            j == 0 ? 0.03 * scale : 0, col, j == 0 ? s2 : 0);
                }
                // Drawn as a soft strand that narrows to zero width and alpha at the tail, with a
                // small puff on the head node.
                EvoShared.soft(tail);
                EvoShared.puff(tail.p[0], 0.03 * scale, col, D_VIOLET, s2, 6);
            }
        }
    }

    // ==================================================================
    // REVEAL
    // ==================================================================

    private static void shed() {
        // The reveal flash fades from 1 to 0 over 0.4 s of reveal time while both flash puffs
        // grow.
        final double m0 = 1 - EvoShared.smooth(revealTime / 0.40);
        // Same head point that measure computes, recomputed into fx, fy, fz.
        toward(cx, baseY + 0.55 * height, cz, radius);
        final double fx = towardX, fy = towardY, fz = towardZ;
        EvoShared.puff(fx, fy, fz, height * (0.9 + 2.2 * (1 - m0)), 0xFFFFFFFF,
                SEAM_HOT, m0, 32);
        EvoShared.puff(fx, fy, fz, height * (1.8 + 2.8 * (1 - m0)), D_VIOLET, D_DEEP,
                0.5 * m0, 32);
        // the seams flare, contract and fade
        final double seamA = 1 - EvoShared.smooth(revealTime / 0.35);
        // Seams flare at 0.16 scale wide and shrink to 0.05 scale while fading out over 0.35 s.
        if (seamA > 0.003) {
            for (int k = 0; k < 2; k++) {
                seam(k, seamA, 0, scale * (0.16 - 0.11 * EvoShared.smooth(revealTime / 0.35)),
                        SEAM_HOT, 0.02 * scale, seamA * 0.95);
            }
        }
        // Glow pass of the bands. band itself selects the reveal colouring and fade.
        band(0, false);
        band(1, false);
        crumbs();
        // Shock ring spreading from 1.3 to 5.5 radii over 0.8 s and fading by 0.9 s.
        EvoShared.floorDisc(cx, groundY + 0.02, cz,
                radius * (1.3 + 4.2 * EvoShared.easeOut(revealTime / 0.8)), 44,
                D_LILAC, D_VIOLET, 0.5 * (1 - EvoShared.smooth(revealTime / 0.9)));
        // Lingering floor glow over 2.6 s, also cut by endFade at the end of the reveal.
        EvoShared.floorDisc(cx, groundY, cz, 1.6 * radius + 0.3 * scale, 40, D_VIOLET,
                D_DEEP, 0.30 * (1 - EvoShared.smooth(revealTime / 2.6)) * endFade);
        EvoShared.puff(fx, fy, fz, 0.7 * height, D_VIOLET, D_DEEP,
                0.35 * (1 - EvoShared.smooth(revealTime / 3.0)), 24);
    }

    /** Motes that crumble off the coil during the reveal and drift upward. */
    private static void crumbs() {
        // endFade multiplies every mote's alpha, so once it is gone nothing is drawn.
        if (endFade <= 0.003) return;
        // Saves the current deformation because revealAt below overwrites the shared fields.
        final double kn = kRadial, n = turns, sl = slide;
        for (int i = 0; i < CRUMBS; i++) {
            // Mote pairs share one of 32 coil slots at (slot + 0.5) / 32, jittered by ±0.005. For
            // example, i = 0 and 1 both sit near s = 0.0156, on bands 0 and 1 via i % 2.
            final double s = ((i >> 1) + 0.5) / (CRUMBS / 2.0) + 0.01 * (EvoShared.hash(id, 960 + i) - 0.5);
            // Each mote leaves when its part of the coil crumbles, plus up to 0.05 s of jitter.
            final double tb = crumbleTime(s) + 0.05 * EvoShared.hash(id, 970 + i);
            final double u = revealTime - tb;
            if (u < 0) continue;
            // Life is 1.2 to 1.6 s. Alpha rises over 0.06 s, flickers, and fades during the last
            // 40% of life.
            final double life = 1.2 + 0.4 * EvoShared.hash(id, 990 + i);
            final double a = (0.75 + 0.25 * Math.sin(10 * EvoShared.fsec + i))
                    * EvoShared.smooth(u / 0.06) * (1 - EvoShared.smooth((u - 0.6 * life) / (0.4 * life))) * endFade;
            if (a <= 0.003) continue;
            // Samples the coil as it was deformed at time tb, so the mote starts where that part
            // of the coil was when it broke off. The restore lets later samples this frame see the
            // current shape.
            revealAt(tb);
            point(i % 2, s, 0, 0);
            revealRestore(kn, n, sl);
            final double p0x = pointX, p0y = pointY, p0z = pointZ;
            // Horizontal outward direction at the mote's start angle.
            final double gx = Math.cos(pointTheta), gz = Math.sin(pointTheta);
            final double rise = scale * (0.5 + 0.6 * EvoShared.hash(id, 980 + i));
            final int col = i % 3 == 0 ? D_LILAC : i % 3 == 1 ? 0xFFFFFFFF
                    : dual ? st2Core : D_ROSE;
            final EvoShared.Strand st = EvoShared.strand(2);
            for (int j = 0; j < 2; j++) {
                // As with glints, the tail node lags 0.05 s. wob adds a sideways sway that grows
                // over the first second.
                final double tk = Math.max(0, u - 0.05 * j);
                final double wob = 0.06 * scale * Math.min(1, tk);
                // Outward drift is 0.25 scale per second. The rise slows as tk grows, since it is
                // scaled by 1 - 0.2tk.
                st.set(j, p0x + gx * 0.25 * scale * tk
                                + wob * Math.sin(2.1 * EvoShared.fsec + i),
                        p0y + rise * tk * (1 - 0.2 * tk),
                        p0z + gz * 0.25 * scale * tk
                                + wob * Math.cos(1.7 * EvoShared.fsec + i),
                        j == 0 ? 0.03 * scale : 0, col, j == 0 ? a : 0);
            }
            EvoShared.soft(st);
            EvoShared.puff(st.p[0], 0.032 * scale, col, D_VIOLET, a, 6);
        }
    }

    /** Reveal time at which the coil crumbles at position s. */
    private static double crumbleTime(double s) {
        // s maps linearly to y, and the clamp keeps asin's argument within [-1, 1]. y = 0 gives
        // 1.5 - sin(π/6) = 1.0 and y = 1 gives 2.0. s = 0.5 gives y ≈ 0.48 and a time of about
        // 1.49 s. The top therefore crumbles first and the bottom last, between 1.0 and 2.0 s.
        final double y = EvoShared.clamp01((1.125 - s) / 1.3);
        return 1.5 - Math.sin(Math.asin(1 - 2 * y) / 3.0);
    }

    // ==================================================================
    // shared — the coil
    // ==================================================================

    /**
     * One coiled body band sampled bottom-up in three rows. The solid pass
     * draws the scaled body; the other pass draws a translucent glow along
     * the band's centre row.
     */
    private static void band(int k, boolean solid) {
        // Rows cover s up to topFrac. The epsilon stops exact multiples from rounding up: topFrac
        // 0.5 gives 24 segments, while 0.51 gives 25, with the last row clamped to s = topFrac.
        final int segs = (int) Math.ceil(topFrac * SEG - 1e-9);
        // Nothing is drawn until some of the coil is wound.
        if (segs <= 0) return;
        final double a2;
        // In the reveal, the solid body fades between 1.1 and 1.9 s and with endFade, and the glow
        // fades from 0.35 to 0 over 1.2 s. Otherwise show fades both in.
        if (reveal) {
            a2 = solid ? (1 - EvoShared.smooth((revealTime - 1.1) / 0.8)) * endFade
                    : 0.35 * (1 - EvoShared.smooth(revealTime / 1.2));
        } else a2 = show;
        if (a2 <= 0.003) return;

        // Edge rows sit at ±kap·waveY from the centre line. The glow spreads wider, at 1.7, and
        // floats 0.03 scale off the surface.
        final double kap = solid ? 1.0 : 1.7;
        final double extra = solid ? 0 : 0.03 * scale;
        // In the reveal the centre row starts white-hot, fading over 0.5 s, and then cools toward
        // the scale colour.
        final double hot = reveal ? 1 - EvoShared.smooth(revealTime / 0.5) : 0;
        final double cool = reveal ? EvoShared.smooth((revealTime - 0.3) / 0.8) : 0;
        for (int i = 0; i <= segs; i++) {
            final double s = Math.min(topFrac, (double) i / SEG);
            final double tp = taper(s);
            final double wv = reveal ? 0 : wave(s, false);
            // The reveal erases the band above s = dissolve with a 0.15 soft edge. As dissolve
            // drops to -0.1, the whole band goes.
            final double dis = reveal ? EvoShared.smooth((dissolve - s) / 0.15) : 1;
            // Rows j = 0, 1, 2 are the lower edge, the centre and the upper edge of the band.
            for (int j = 0; j < 3; j++) {
                point(k, s, (j - 1) * kap, extra);
                final double fa = facing();
                final int col;
                final double al;
                if (solid) {
                    // centre row carries the sheen and wave, edge rows stay dark
                    final double a = 0.7 * (0.55 + 0.45 * fa) * tp * (1 - 0.25 * sheen) * dis * a2;
                    if (j == 1) {
                        col = reveal ? EvoShared.mix(EvoShared.mix(D_SHEEN, 0xFFFFFFFF, hot), D_SCALE, cool)
                                : EvoShared.mix(EvoShared.mix(D_SCALE, D_SHEEN,
                                0.35 * fa + 0.40 * wv), D_LILAC, 0.8 * sheen);
                        al = a;
                    } else {
                        col = EvoShared.mix(EvoShared.mix(D_INK, D_SCALE, 0.5),
                                D_VIOLET, reveal ? hot : 0.6 * sheen);
                        al = 0.3 * a;
                    }
                } else {
                    col = reveal ? EvoShared.mix(D_VIOLET, D_LILAC, hot)
                            : EvoShared.mix(EvoShared.mix(D_DEEP, D_VIOLET, 0.5 + 0.5 * wv),
                            D_LILAC, ignite);
                    // Only the centre row of the glow has alpha, so each glow quad fades out
                    // toward both edges.
                    if (j != 1) al = 0;
                    else al = (reveal ? 1.0 : 0.18 + 0.12 * build
                            + 0.35 * wv + 0.4 * ignite) * fa * tp * dis * a2;
                }
                CX[j] = pointX;
                CY[j] = pointY;
                CZ[j] = pointZ;
                CC[j] = col;
                CA[j] = al;
            }
            // From the second row on, two quads join the previous and current rows: the lower half
            // (j = 0 to 1) and the upper half (j = 1 to 2).
            if (i > 0) {
                for (int j = 0; j < 2; j++) {
                    EvoShared.shaded(
                            PX[j], PY[j], PZ[j], PC[j], PA[j],
                            PX[j + 1], PY[j + 1], PZ[j + 1], PC[j + 1], PA[j + 1],
                            CX[j + 1], CY[j + 1], CZ[j + 1], CC[j + 1], CA[j + 1],
                            CX[j], CY[j], CZ[j], CC[j], CA[j]);
                }
            }
            // The current row becomes the previous row for the next step.
            for (int j = 0; j < 3; j++) {
                PX[j] = CX[j];
                PY[j] = CY[j];
                PZ[j] = CZ[j];
                PC[j] = CC[j];
                PA[j] = CA[j];
            }
        }
    }

    /**
     * Two rows of scale rims along band k, brightened by the wave and the
     * key-light glint, shivering late in the build.
     */
    private static void rims(int k) {
        // Reveal rims appear between 0.2 and 0.5 s and fade between 1.1 and 1.9 s. Build rims dim
        // to 20% as ignition completes.
        final double base = reveal
                ? 0.7 * (1 - EvoShared.smooth((revealTime - 1.1) / 0.8))
                * EvoShared.smooth((revealTime - 0.2) / 0.3) * endFade
                : 0.85 * (1 - 0.8 * ignite) * show;
        if (base <= 0.003) return;
        final int rim = dual ? EvoShared.mix(D_RIM, st2Core, 0.5) : D_RIM;
        for (int row = 0; row < 2; row++) {
            // Two rim rows, below and above the band centre.
            final double kr = row == 0 ? -0.45 : 0.45;
            for (int q = 0; q < NS; q++) {
                // Row 1 is shifted half a slot along the coil. For example, q = 0 puts row 0 at s
                // ≈ 0.018 and row 1 at s ≈ 0.036.
                final double s0 = (q + 0.5 + 0.5 * row) / NS;
                // During the build, rims appear only where topFrac has passed s0. The shiver term,
                // sin - 1 in [-2, 0], dims them by up to 30% at a fast flicker. In the reveal they
                // follow dissolve.
                final double a = base * (reveal
                        ? EvoShared.smooth((dissolve - s0) / 0.15)
                        : EvoShared.smooth((topFrac - s0) / 0.03)
                        * (1 + shiver * 0.15 * (Math.sin(40 * EvoShared.fsec + q) - 1)));
                if (a <= 0.003) continue;
                final EvoShared.Strand st = EvoShared.strand(3);
                double glint = 0, wv = 0;
                for (int j = 0; j < 3; j++) {
                    // The end nodes sit 0.42/NS along the coil on either side. The middle node is
                    // 0.32 lower in kap units, which gives each rim a bent shape.
                    final double s = j == 1 ? s0 : s0 + (j == 0 ? -0.42 : 0.42) / NS;
                    point(k, s, j == 1 ? kr - 0.42 : kr - 0.1, 0.004 * scale);
                    final double fa = facing();
                    if (j == 1) {
                        // Must follow facing on the same node, because glint reads the view vector
                        // that facing just computed.
                        glint = glint();
                        wv = reveal ? 0 : wave(s, false);
                    }
                    st.set(j, pointX, pointY, pointZ, (j == 1 ? 0.045 : 0.035) * scale,
                            rim, a * (reveal ? 1 : 0.6 + 0.4 * fa));
                }
                // One colour for the whole rim, taken from the middle node's wave and glint.
                final int col = EvoShared.mix(rim, 0xFFFFFFFF, 0.4 * wv + 0.6 * glint);
                for (int j = 0; j < 3; j++) {
                    st.c[j] = col;
                }
                EvoShared.soft(st);
            }
        }
    }

    /**
     * One of the two seams: a soft haze strand along a coil edge under a hard
     * white core. A positive {@code hot} adds the traveling wave to width and
     * alpha.
     */
    private static void seam(int k, double a, double hot, double width, int col,
                             double coreW, double coreA) {
        // A faded-out seam draws neither pass.
        if (a <= 0.003) return;
        final EvoShared.Strand st = EvoShared.strand(SEG);
        for (int i = 0; i < SEG; i++) {
            // Unlike band, s runs over the full 0 to 1 in SEG - 1 steps, so seams span the whole
            // coil whatever topFrac is.
            final double s = (double) i / (SEG - 1);
            seamPoint(k, s);
            final double fa = facing();
            // Ends taper over 0.04 and 0.05 of s. Outside the reveal, surfaces seen edge-on keep
            // 55% of their alpha.
            final double mask = EvoShared.smooth(s / 0.04) * EvoShared.smooth((1 - s) / 0.05)
                    * (reveal ? 1 : 0.55 + 0.45 * fa);
            final double wv = hot > 0 ? wave(s, true) : 0;
            st.set(i, pointX, pointY, pointZ, width + 0.12 * hot * scale * wv,
                    col, (a + hot * wv) * mask);
            // The mask is saved because the core pass restyles the same nodes after the haze draw.
            MASK[i] = mask;
        }
        EvoShared.soft(st);
        // The core pass reuses the strand's nodes with width coreW, white, and alpha coreA times
        // the saved mask.
        for (int i = 0; i < SEG; i++) {
            st.look(i, coreW, 0xFFFFFFFF, coreA * MASK[i]);
        }
        EvoShared.hard(st);
    }

    /**
     * Position on seam k at s: the upper (k = 0) or lower edge of the coil,
     * a quarter of the per-turn pitch off the centre line.
     */
    private static void seamPoint(int k, double s) {
        // pitch/n is the rise per turn, so the seams sit a quarter of that above and below the
        // centre line. This equals the band edges when fill is 1 (see waveY in measure). For
        // example, pitch 1.8 and n 1.25 give ±0.36.
        final double n = turns;
        final double th = theta0 + 2 * Math.PI * n * s;
        final double y0 = ys(s) + (k == 0 ? 1 : -1) * 0.25 * pitch / n;
        if (!reveal) {
            place(th, y0, rd(th, y0) * squeeze(s) + 0.04 * scale);
            return;
        }
        // Same reveal deformation as point: height pulled up to 55% of the way toward bottomY, and
        // radius scaled by kRadial and pushed outward.
        final double kn = kRadial, m = slide;
        place(th, bottomY + (y0 - bottomY) * (1 - 0.55 * m),
                (rd(th, y0) * kn + 0.04 * scale + 0.12 * scale * m) * (1 + 0.3 * m));
    }

    /**
     * One surface point of band k at s∈[0,1] (the two bands are half a turn
     * apart), offset vertically by kap. REVEAL swells the radius and sinks
     * the coil toward the bottom.
     */
    private static void point(int k, double s, double kap, double extra) {
        final double tp = taper(s);
        // Band k is offset by π·k, so the two bands are opposite each other at every s.
        final double th = theta0 + Math.PI * k + 2 * Math.PI * turns * s;
        if (!reveal) {
            final double y = ys(s) + kap * waveY * tp;
            place(th, y, rd(th, y) * squeeze(s) + 0.035 * scale + extra);
            return;
        }
        // The radius is looked up at the undeformed height y0, so a sinking coil keeps the hull
        // width of the place it started from. The band thickness also shrinks by up to 40% as it
        // slides.
        final double kn = kRadial, m = slide;
        final double y0 = ys(s) + kap * waveY * tp;
        final double y = bottomY + (ys(s) + kap * waveY * (1 - 0.4 * m) * tp - bottomY) * (1 - 0.55 * m);
        place(th, y, (rd(th, y0) * kn + 0.035 * scale + 0.12 * scale * m) * (1 + 0.3 * m) + extra);
    }

    /**
     * Writes the shared point fields. pointTheta is also kept, because facing and glint use it as
     * the surface normal direction.
     */
    private static void place(double th, double y, double rho) {
        pointTheta = th;
        pointX = cx + rho * Math.cos(th);
        pointY = y;
        pointZ = cz + rho * Math.sin(th);
    }

    /** View-facing both-sided shading for the tube's two faces. */
    private static double facing() {
        // Also fills viewX, viewY, viewZ for this point. The normal is horizontal and radial, and
        // abs() shades both faces alike: 1 seen head-on and 0 edge-on.
        view(pointX, pointY, pointZ);
        return Math.abs(Math.cos(pointTheta) * viewX + Math.sin(pointTheta) * viewZ);
    }

    /** Specular glint of the key light on the current sample. */
    private static double glint() {
        if (sparkle <= 0.003) return 0;
        // Half-vector between the key light and the view. hl vanishes only when the two point in
        // opposite directions.
        final double hx = KEY_X + viewX, hy = KEY_Y + viewY, hz = KEY_Z + viewZ;
        final double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (hl < 1e-6) return 0;
        final double d = (Math.cos(pointTheta) * hx + TILT * hy
                + Math.sin(pointTheta) * hz) * TILT_N / hl;
        // A power of 24 makes a tight highlight, scaled by the sparkle clock.
        return d <= 0 ? 0 : sparkle * Math.pow(d, 24);
    }

    // ==================================================================
    // geometry / helpers — coil → world
    // ==================================================================

    /** Bottom-up y along the coil pitch. */
    private static double ys(double s) {
        // Linear climb: s = 0 starts 0.03·height above bottomY, and s = 1 is pitch higher.
        return bottomY + 0.03 * height + pitch * s;
    }

    /** End taper: zero at both tips so band and seams terminate in a point. */
    private static double taper(double s) {
        // Reaches full thickness within 0.04 of the base and 0.05 below topFrac.
        return EvoShared.smooth(s / 0.04) * EvoShared.smooth((topFrac - s) / 0.05);
    }

    /**
     * BUILD's traveling wave: each of the latest beats sends a swell climbing
     * the coil, with a fainter echo 0.17 s later for the early beats, and
     * beats 10 to 12 roll a wave down from the tip.
     */
    private static double wave(double s, boolean seam) {
        double w = 0;
        // Swell speed follows the wound length but never drops below 0.3.
        final double fade = Math.max(topFrac, 0.3);
        // Only the last two beats up to beat 9 contribute. Beat 0 is 30% stronger, and beats 0 to
        // 5 add a half-strength echo 0.17 s later.
        for (int b = Math.max(0, beatCount - 1); b <= Math.min(9, beatCount); b++) {
            final double u = time - EvoShared.BEAT_T[b];
            // On beat 0 the seam uses a fixed speed instead of the topFrac-based one.
            final double sc = seam && b == 0 ? 1.2857142857142858 : fade;
            final double a = b == 0 ? 1.3 : 1.0;
            w += a * climb(s, u, sc) + (b <= 5 ? 0.5 * climb(s, u - 0.17, sc) : 0);
        }
        // ignition: one wave, tip → bottom
        for (int b = 10; b <= 12; b++) {
            final double u = time - EvoShared.BEAT_T[b];
            if (u < 0 || u > 0.5) continue;
            final double q = 1.0 - u / 0.25;
            w += 1.2 * Math.exp(-sq((s - q) / 0.07))
                    * EvoShared.smooth(u / 0.03) * (1 - EvoShared.smooth(u / 0.5));
        }
        return w;
    }

    /**
     * A Gaussian of width 0.07 centred at u/0.45·scale. With scale 1 it is centred at 0.5 when u =
     * 0.225 s. It fades in over 0.04 s and out by 0.6 s. The parameter scale hides the field of
     * the same name.
     */
    private static double climb(double s, double u, double scale) {
        if (u < 0) return 0;
        return Math.exp(-sq((s - u / 0.45 * scale) / 0.07))
                * EvoShared.smooth(u / 0.04) * (1 - EvoShared.smooth(u / 0.6));
    }

    /** The ignition waves pinch the coil radius slightly where they pass. */
    private static double squeeze(double s) {
        // Follows the same ignition swells as wave, but wider. The sum is capped at 1, giving at
        // most a 6% pinch.
        if (reveal) return 1;
        double q = 0;
        for (int b = 10; b <= 12; b++) {
            final double u = time - EvoShared.BEAT_T[b];
            if (u < 0 || u > 0.5) continue;
            final double c = 1.0 - u / 0.25;
            q += Math.exp(-sq((s - c) / 0.12)) * EvoShared.smooth(u / 0.03)
                    * (1 - EvoShared.smooth(u / 0.5));
        }
        return 1.0 - 0.06 * Math.min(1, q);
    }

    // ------------------------------------------------------------------

    private static void measure(EvoCtx ctx) {
        id = ctx.id;
        height = ctx.h;
        // Radius is at least 0.3·height. A positive reach widens reachRadius up to 3× radius, and
        // scale covers both height and reach. For example, h = 2, w = 0.6 and no reach give radius
        // 0.6 and scale 2.
        radius = Math.max(ctx.w * 0.5, 0.30 * height);
        reachRadius = ctx.reach > 0 ? Math.max(radius, Math.min(ctx.reach, 3.0 * radius)) : radius;
        scale = Math.max(height, 1.4 * reachRadius);
        cx = ctx.at.x;
        cz = ctx.at.z;
        baseY = ctx.at.y;
        groundY = baseY + 0.03;
        centerY = baseY + 0.5 * height;
        // The head point is pulled up to one radius toward the camera, but never more than
        // halfway.
        toward(cx, baseY + 0.55 * height, cz, radius); // head point, pulled toward the camera
        headX = towardX;
        headY = towardY;
        headZ = towardZ;
        // The start angle comes from the entity id, so it stays fixed for a given entity.
        theta0 = 2 * Math.PI * EvoShared.hash(id, 900);
        dual = ctx.dual;
        st2Core = ctx.st2.core();
        st2Accent = ctx.st2.accent();
        reveal = ctx.phase == EvoCtx.Phase.REVEAL;
        // Must come after baseY, height, reachRadius, cx and cz are set, because hull and ra read
        // them.
        hull(BodyVolume.body(ctx.id), BodyVolume.top(ctx.id));
        switch (ctx.phase) {
            case IDLE -> {
                time = 0;
                build = 0;
                ignite = 0;
                show = 1;
                // Idle holds the coil at its starting 1.25 turns, fully shown, with no wave, sheen
                // or sparkle.
                beatCount = -1;
                turns = 1.25;
                topFrac = 1;
                fill = 0;
                sheen = 0;
                sparkle = 0;
                shiver = 0;
            }
            case BUILD -> buildClocks(ctx.t);
            case REVEAL -> revealClocks(ctx.v);
            default -> {}
        }
        // Must follow both hull and the clocks, since it reads pitch, fill and turns. With fill 1,
        // 0.5·0.5/turns·pitch puts the band edges a quarter of the per-turn rise from the centre,
        // the same offset seamPoint uses.
        waveY = reveal ? 0.115 * pitch : 0.5 * fill * (0.5 / turns) * pitch;
    }

    private static void buildClocks(double t) {
        time = t;
        // build spans 7 s. Ignition starts when build reaches 0.86, that is 6.02 s, the same value
        // as TURN, and completes at 7 s.
        build = EvoShared.clamp01(time / 7.0);
        beatCount = (int) Math.floor(EvoShared.beats(time));
        final double since = EvoShared.sinceBeat(time);
        thump = EvoShared.hb(time);
        pulse = Math.exp(-since / 0.14);
        ignite = EvoShared.smooth((build - 0.86) / 0.14);
        show = EvoShared.smooth(time / 0.20);
        tFree = Math.min(time, TURN);
        beatCountFree = (int) Math.floor(EvoShared.beats(tFree));
        // the coil gains turns with each beat and once more with the ignition
        final double bi = beatCount + EvoShared.easeOut(Math.min(1, since / 0.25));
        // Each beat adds 0.06 turns, with an overshoot, for up to 10 beats, and ignition adds
        // 0.25. Ignoring the overshoot, turns ends at 2.1.
        turns = 1.25 + 0.06 * Math.min(10.0, beatCount + EvoShared.easeOutBack(Math.min(1, since / 0.18))) + 0.25 * ignite;
        topFrac = Math.min(1.0, 0.10 + 0.90 * bi / 8.0);
        // Band thickness grows from 0.4 to 0.9 between 0.3 and 5.5 s, and ignition adds the last
        // 0.1.
        fill = Math.min(1.0, 0.40 + 0.50 * EvoShared.smooth((time - 0.3) / 5.2) + 0.10 * ignite);
        sheen = EvoShared.smooth((time - 5.6) / 1.4);
        // Rim glints switch on between 3.15 and 4.35 s and are cut out again by ignition. The
        // shiver rises between 4.4 and 5.0 s.
        sparkle = EvoShared.smooth((time - 3.15) / 1.2) * (1 - ignite);
        shiver = EvoShared.smooth((time - 4.4) / 0.6);
    }

    private static void revealClocks(double v) {
        // Reveal time is 3·v seconds. endFade removes everything between v = 0.8 and 0.98.
        revealTime = 3.0 * v;
        endFade = 1 - EvoShared.smooth((v - 0.8) / 0.18);
        // build clocks held at their finished state
        time = 0;
        build = 1;
        ignite = 0;
        show = 1;
        beatCount = -1;
        topFrac = 1;
        fill = 0.92;
        sheen = 0;
        sparkle = 1;
        shiver = 0;
        revealAt(revealTime);
        // dissolve starts at 1.2, which is past s = 1 plus the 0.15 edge, so nothing is erased
        // before 1.0 s. By 2.0 s it reaches -0.1 and everything is gone.
        dissolve = 1.2 - 1.3 * EvoShared.smooth((revealTime - 1.0) / 1.0);
    }

    private static void revealAt(double r) {
        // The radius overshoots up to 1.3× over 0.25 s. Turns unwind from 2 to 1 between 0.15 and
        // 1.15 s, and the sink runs from 0.35 to 1.45 s.
        kRadial = 1 + 0.30 * EvoShared.easeOutBack(Math.min(1, r / 0.25));
        turns = 2.0 * (1 - 0.5 * EvoShared.smooth((r - 0.15) / 1.0));
        slide = EvoShared.smooth((r - 0.35) / 1.1);
    }

    /**
     * Counterpart to revealAt, used by crumbs to put back the values it saved.
     */
    private static void revealRestore(double k, double n, double m) {
        kRadial = k;
        turns = n;
        slide = m;
    }

    /**
     * Measure the body volume onto 12 bottom-up levels × 24 azimuths, then
     * smooth circumferentially and vertically. If the shape yields almost no
     * extent, every level falls back to the ellipsoid radius.
     */
    private static void hull(BodyVolume.Shape shape, double top) {
        bottomY = baseY + 0.03;
        // A NaN top falls back to the full height. Otherwise the top is kept between 0.6 and 1.6
        // heights above the base.
        final double bodyTop = Double.isNaN(top) ? baseY + height
                : EvoShared.clamp(top, baseY + 0.6 * height, baseY + 1.6 * height);
        // The floor keeps rd's division by levelStep finite.
        levelStep = Math.max(1e-4, (bodyTop - bottomY) / (LV - 1));
        // vertical reach of the coil
        pitch = Math.max(0.05 * height, bodyTop - bottomY - 0.05 * height);
        double most = 0;
        for (int l = 0; l < LV; l++) {
            final double y = bottomY + levelStep * l;
            final double ra = ra(y);
            // Caps each measured extent at 1.8× the larger of the ellipsoid radius and 0.4·reach.
            final double cap = 1.8 * Math.max(ra, 0.4 * reachRadius);
            for (int a = 0; a < AZ; a++) {
                double r = ra;
                if (shape != null) {
                    // Horizontal probe from the axis at level y toward azimuth a. A non-positive
                    // extent is stored as 0.
                    final double e = shape.extent(cx, y, cz, COS[a], 0, SIN[a], null);
                    r = e > 0 ? Math.min(e, cap) : 0;
                }
                HULL[l * AZ + a] = r;
                most = Math.max(most, r);
            }
        }
        // Written as !(most >= ...) so that a NaN maximum also falls back to the ellipsoid.
        if (shape != null && !(most >= 0.05 * reachRadius)) {
            for (int l = 0; l < LV; l++) {
                final double r = ra(bottomY + levelStep * l);
                for (int a = 0; a < AZ; a++) {
                    HULL[l * AZ + a] = r;
                }
            }
        }
        // Two passes of 1/4, 1/2, 1/4 weights around each ring, wrapping from the last azimuth to
        // the first.
        for (int p = 0; p < 2; p++) { // circumferential binomial
            for (int l = 0; l < LV; l++) {
                final int o = l * AZ;
                for (int a = 0; a < AZ; a++) {
                    TMP[o + a] = 0.25 * HULL[o + (a + AZ - 1) % AZ] + 0.5 * HULL[o + a]
                            + 0.25 * HULL[o + (a + 1) % AZ];
                }
            }
            System.arraycopy(TMP, 0, HULL, 0, AZ * LV);
        }
        // One vertical pass of the same weights. The end levels reuse themselves as the missing
        // neighbour.
        for (int l = 0; l < LV; l++) { // vertical binomial
            final int lo = Math.max(0, l - 1) * AZ, mid = l * AZ, hi = Math.min(LV - 1, l + 1) * AZ;
            for (int a = 0; a < AZ; a++) {
                TMP[mid + a] = 0.25 * HULL[lo + a] + 0.5 * HULL[mid + a] + 0.25 * HULL[hi + a];
            }
        }
        System.arraycopy(TMP, 0, HULL, 0, AZ * LV);
    }

    /** Ellipsoid fallback radius at height y. */
    private static double ra(double y) {
        // An ellipsoid centred at mid-height with vertical half-axis 0.55·height. For example, at
        // the base dy ≈ -0.91, giving about 0.42·reachRadius, and above ±0.55·height it gives 0.
        final double dy = (y - baseY - 0.5 * height) / (0.55 * height);
        return reachRadius * Math.sqrt(Math.max(0, 1 - dy * dy));
    }

    /** Surface radius along (theta, y): bilinear hull sample, floored at a fraction of the envelope. */
    private static double rd(double th, double y) {
        // The floor-modulo wraps negative angles. For example, θ = -π/12 gives fi = -1, which
        // becomes 23.
        double fi = th / (2 * Math.PI) * AZ;
        fi -= Math.floor(fi / AZ) * AZ;
        // The min stops rounding from producing index AZ. l0 is capped at LV - 2 so that level l0
        // + 1 exists, and at the top fb becomes 1.
        final int a0 = Math.min(AZ - 1, (int) fi);
        final double fa = fi - a0;
        final int a1 = (a0 + 1) % AZ;
        final double fl = EvoShared.clamp((y - bottomY) / levelStep, 0, LV - 1);
        final int l0 = Math.min(LV - 2, (int) fl);
        final double fb = fl - l0;
        final int o0 = l0 * AZ, o1 = o0 + AZ;
        final double hull = EvoShared.lerp(
                EvoShared.lerp(HULL[o0 + a0], HULL[o0 + a1], fa),
                EvoShared.lerp(HULL[o1 + a0], HULL[o1 + a1], fa), fb);
        // The floor keeps the coil at least 0.35 ellipsoid plus 0.1 reach from the axis, even
        // where the hull is thin or 0.
        return Math.max(hull, 0.35 * ra(y) + 0.1 * reachRadius);
    }

    private static double sq(double v) {
        return v * v;
    }

    /** Normalized direction from (px,py,pz) toward the camera. */
    private static void view(double px, double py, double pz) {
        double dx = EvoShared.cam.x - px, dy = EvoShared.cam.y - py, dz = EvoShared.cam.z - pz;
        final double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // If the camera sits on the point, the view falls back to straight up instead of dividing
        // by zero.
        if (l < 1e-9) {
            viewX = 0;
            viewY = 1;
            viewZ = 0;
        } else {
            viewX = dx / l;
            viewY = dy / l;
            viewZ = dz / l;
        }
    }

    /** A world point a fixed distance toward the camera from (px,py,pz). */
    private static void toward(double px, double py, double pz, double dist) {
        final double dx = EvoShared.cam.x - px, dy = EvoShared.cam.y - py, dz = EvoShared.cam.z - pz;
        final double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (m < 1e-4) {
            towardX = px;
            towardY = py;
            towardZ = pz;
            return;
        }
        // Moves dist toward the camera, but at most halfway. For example, a dist of 0.6 gives 0.6
        // with the camera 4 away and 0.5 with it 1 away.
        final double k = Math.min(dist, m * 0.5) / m;
        towardX = px + dx * k;
        towardY = py + dy * k;
        towardZ = pz + dz * k;
    }
}
