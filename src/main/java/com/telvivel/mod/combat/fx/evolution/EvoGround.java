package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.rig.BodyVolume;

/**
 * The sand ground of an evolution — everything around and under the creature:
 * contour bands on every beat, sand streams pouring from under the body, the
 * cave-in, and the reveal burst with its settling aftermath.
 */
public final class EvoGround {

    // Sand palette.
    private static final int SAND_HOT = 0xFFFFF3D0;
    private static final int GOLD = 0xFFFFD36A;
    private static final int OCHRE = 0xFFE0A84A;
    private static final int SIENNA = 0xFFB8743A;
    private static final int UMBER = 0xFF7A4A24;
    private static final int GLITTER = 0xFFFFFBEA;

    /** Time of the cave-in. */
    private static final double CAVE = 6.02;
    private static final int SHELL = 44;

    // Pooled buffers — no allocation in render().
    private static final int BURST = 56;
    private static final int POUR = 12;    // pour streams
    private static final int TRICKLES = 6; // sand strings are thinner than pours
    private static final int MOTES = 24;
    private static final int CASCADES = 14; // cascade streams in the reveal
    private static final int SPECKS = 30;   // sunlit glints
    private static final int STREAKS = 24;
    private static final int SKIRT = 10;    // dust skirt puffs per beat
    private static final int TIDE = 28;     // floor bloom puffs in the reveal
    private static final int RAIN = 70;     // falling glints in the reveal

    // Per-node width, colour and alpha of the idle trickles and the pour streams.
    private static final double[] TRICKLE_W = {0.030, 0.026, 0.022, 0.018, 0.012};
    private static final int[] TRICKLE_C = {GOLD, GOLD, OCHRE, OCHRE, SIENNA};
    private static final double[] TRICKLE_A = {0.30, 1.00, 1.00, 0.80, 0.30};

    private static final double[] POUR_W = {0.040, 0.036, 0.032, 0.028, 0.022, 0.014};
    private static final int[] POUR_C = {GOLD, GOLD, OCHRE, OCHRE, SIENNA, SIENNA};
    private static final double[] POUR_A = {0.35, 1.00, 1.00, 0.85, 0.60, 0.30};

    // Geometry, measured each frame — see body().
    private static final int MAX_SPHERES = 96;
    private static final double[] RUN = new double[MAX_SPHERES]; // Σr² prefix
    private static final double[] AX = new double[BURST];
    private static final double[] AY = new double[BURST];
    private static final double[] AZ = new double[BURST];
    private static final double[] ANX = new double[BURST];
    private static final double[] ANY = new double[BURST];
    private static final double[] ANZ = new double[BURST];
    private static final double[] ARI = new double[BURST]; // radius of the anchor's sphere

    /**
     * Every method here shares these static buffers and scratch fields. Rendering is therefore
     * single-threaded and not re-entrant.
     */
    private static BodyVolume.Shape shape; // null ⇒ synthetic sphere
    private static int spheres;
    private static long id;
    private static double h, r; // body height and radius
    private static double S; // effect scale: max(h, 1.4 r)
    private static double ax, ay, az; // body anchor
    private static double gy;          // ground plane

    private static double mx, my, mz; // body volume centroid
    private static int acc;           // accent colour of some glints
    private static int rimC;          // rim colour of the bands and bursts

    private static double hx, hy, hz; // core glow point, pulled toward the camera out of the body
    // Scratch outputs of hide() and under().
    private static double px, py, pz, nx, ny, nz, ri, ox, oz, dw;

    private static double ex, ey, ez;                         // output of toEye() and streamAt()

    private EvoGround() {
    }

    public static void render(EvoCtx c) {
        measure(c);
        switch (c.phase) {
            case IDLE:
                idle(c);
                break;
            case BUILD:
                build(c);
                break;
            case REVEAL:
                reveal(c);
                break;
            default:
                break;
        }
    }

    /** Reads the frame's size, anchor, colours and body volume, and places the core glow point. */
    private static void measure(EvoCtx c) {
        id = c.id;
        h = c.h;
        // The radius is never below 0.3 h, so a thin entity still gets a usable body. For example
        // w = 0.4 and h = 2 give r = 0.6, and S = max(2, 0.84) = 2.
        r = Math.max(c.w * 0.5, 0.30 * h);
        S = Math.max(h, 1.4 * r);
        ax = c.at.x;
        ay = c.at.y;
        az = c.at.z;
        gy = ay + 0.04;
        // With a dual stage, the core colour is used as the accent only when it is bright enough
        // (luma ≥ 0.35). Otherwise the accent colour is used instead.
        acc = !c.dual ? SAND_HOT
                : luma(c.st2.core()) >= 0.35 ? c.st2.core() : c.st2.accent();
        rimC = c.dual ? EvoShared.mix(SIENNA, acc, 0.35) : SIENNA;
        // body() must run before toEye and depthToHide, which read shape, spheres and the
        // centroid. Its synthetic centroid reads ax, ay, az and h, so those are set above it.
        body(c.id);
        if (shape == null) {
            toEye(ax, ay + 0.55 * h, az, r);
        } else {
            // Pulls the glow toward the camera at least far enough to clear the nearest sphere in
            // front of the centroid, plus 0.05. Without this the core glow would sit inside the
            // body and be hidden.
            toEye(mx, my, mz, Math.max(0.5 * r, 0.05 + depthToHide(mx, my, mz)));
        }
        hx = ex;
        hy = ey;
        hz = ez;
    }

    // ── IDLE: a sand glass in waiting ────────────────────────────────────

    private static void idle(EvoCtx c) {
        final double breath = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);
        // Fades in over the first second while arriving.
        final double k = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1.0;

        // This must come before skinDust, which reads the first MOTES (24) anchors. The count must
        // stay at least MOTES.
        anchors(24);

        // The soft floor disc under the body.
        EvoShared.floorDisc(ax, gy, az, 1.5 * r, 40, GOLD, SIENNA, (0.20 + 0.10 * breath) * k);
        skinDust(0.85 * (0.75 + 0.25 * breath) * k);

        // The under-body sand strings — the same anchors as the live pour,
        // with one falling glint each.
        for (int i = 0; i < TRICKLES; i++) {
            under(i, 5400);
            final double a = 0.4 * k * (0.7 + 0.3 * Math.sin(2.1 * EvoShared.fsec + i)) * dw;
            if (a <= 0.003) {
                continue;
            }
            stream(5, 1.0, TRICKLE_W, TRICKLE_C, TRICKLE_A, 1.0, a, GOLD, 0.0);
            final double q = EvoShared.frac(1.1 * EvoShared.fsec
                    + EvoShared.hash(id, 5700 + i));
            streamAt(q, 1.0);
            EvoShared.puff(ex, ey, ez, rad(0.026 * S), GLITTER, GOLD,
                    0.8 * EvoShared.bell(q, 0.0, 0.10, 1.0) * k * dw, 6);
        }

        // The reservoir — a glow over the core point, breath-paced.
        EvoShared.puff(hx, hy, hz, 0.14 * h, SAND_HOT, GOLD, (0.18 + 0.10 * breath) * k, 16);
    }

    /** Dust rising off the skin anchors, each mote on its own cycle. */
    private static void skinDust(double a) {
        if (a <= 0.003) {
            return;
        }
        for (int i = 0; i < MOTES; i++) {
            final int seed = 5600 + i;
            final double life = 2.4 + 0.9 * EvoShared.hash(id, seed);
            final double q = EvoShared.frac(EvoShared.fsec / life
                    + EvoShared.hash(id, seed + 50));
            final double ga = a * EvoShared.bell(q, 0.0, 0.15, 1.0);
            if (ga <= 0.003) {
                continue;
            }
            final double o = (0.05 + 0.45 * q) * r;
            toEye(AX[i] + ANX[i] * o, AY[i] + ANY[i] * o + 0.25 * S * q * q,
                    AZ[i] + ANZ[i] * o, (0.6 * ARI[i] + 0.05) * (1.0 - q));
            EvoShared.puff(ex, ey, ez, rad(0.045 * S * (0.7 + 0.6 * q)),
                    EvoShared.mix(GOLD, OCHRE, q), SIENNA, ga, 7);
        }
    }

    // ── BUILD: the contour bands, the pour, the cave-in ─────────────────

    private static void build(EvoCtx c) {
        final double t = c.t;
        final double u = EvoShared.clamp01(t / 7.0);
        final double b = EvoShared.beats(t);
        final int nb = (int) Math.floor(b);
        final double since = EvoShared.sinceBeat(t);
        final double leap = EvoShared.hb(t);
        final double step = nb + EvoShared.easeOut(Math.min(1.0, since / 0.22));
        final double grow = Math.min(1.0, step / 10.0);
        final double implode = EvoShared.smooth((u - 0.86) / 0.14);
        final double show = EvoShared.smooth(t / 0.25);

        // The gulp on beats 10–12: each one pulls the bands home and pinches
        // the coat.
        double gulp = 0.0;
        double pinch = 0.0;
        for (int i = 10; i <= 12; i++) {
            final double tb = t - EvoShared.BEAT_T[i];
            if (tb < 0.0) {
                continue;
            }
            // Each of the three gulp beats contributes up to a third, so gulp reaches 1 after all
            // three.
            gulp += EvoShared.easeOut(tb / 0.18) / 3.0;
            pinch += Math.exp(-tb / 0.10);
        }
        // home mixes the gulp with the implosion and is clamped. Many terms are multiplied by (1 −
        // home), so at 1 the bands sit back on the skin.
        final double home = EvoShared.clamp01(0.7 * gulp + 0.3 * implode);

        // 44 = SHELL anchors. contours, glitter and the coat read up to SHELL, and skinDust reads
        // up to MOTES; all of these fit within 44.
        anchors(44);
        final double breath = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);

        // The idle dust runs out.
        skinDust(0.85 * (0.75 + 0.25 * breath) * (1.0 - EvoShared.smooth(t / 0.4)));

        // The contour bands, one per beat.
        contours(t, b, nb, u, show, home);

        // The pour.
        pour(t, u, since, leap, show);

        // The dust skirt at the feet.
        skirt(t, nb, u, implode);

        // The ground disc grows with the beats, then the implosion shrinks it.
        EvoShared.floorDisc(ax, gy, az, r * (1.3 + 1.1 * grow) * (1.0 - 0.7 * implode),
                44, GOLD, SIENNA, Math.min(1.0, (0.30 + 0.25 * u) * (1.0 + 0.35 * leap)));

        // The sand swirling in after the cave-in.
        if (t >= CAVE) {
            desert(t, implode);
        }

        // The sunlit glitter around the body.
        glitter(t, grow, home, show);

        // The sand coat settling on the skin from 5.87 s, pinched by the gulps.
        final double coat = EvoShared.smooth((t - 5.87) / 1.00);
        if (coat > 0.003) {
            final int coatC = EvoShared.mix(GOLD, SAND_HOT, 0.4 + 0.6 * implode);
            final double coatA = Math.min(1.0, 0.85 * coat * (1.0 + 0.3 * pinch));
            for (int i = 0; i < SHELL; i++) {
                toEye(AX[i] + ANX[i] * 0.04, AY[i] + ANY[i] * 0.04,
                        AZ[i] + ANZ[i] * 0.04, 0.6 * ARI[i] + 0.05);
                EvoShared.puff(ex, ey, ez, rad((0.05 + 0.03
                        * EvoShared.hash(id, 5150 + i)) * S * (1.0 + 0.25 * pinch)),
                        coatC, OCHRE, coatA, 7);
            }
        }

        // The core reservoir, brighter on the beats and as the body implodes.
        EvoShared.puff(hx, hy, hz, h * (0.13 + 0.06 * leap + 0.30 * implode),
                SAND_HOT, GOLD, Math.min(1.0, 0.25 + 0.30 * u + 0.30 * leap + implode), 20);
    }

    /** The contour bands: one shell of puffs per beat that swells out from the
     *  skin, sags, and fades three beats later; the gulp pulls them home. */
    private static void contours(double t, double b, int nb, double u,
                                 double show, double home) {
        final double gx = mx, gz = mz;
        // The bands vanish once home passes 0.85, so they are fully gone when the gulp is
        // complete.
        final double end = 1.0 - EvoShared.smooth((home - 0.85) / 0.15);
        // Only bands 0–9 are drawn. Beats 10–12 are the gulp handled in build().
        for (int bk = 0; bk <= Math.min(9, nb); bk++) {
            double tau = t - EvoShared.BEAT_T[bk];
            if (tau < 0.0) {
                continue;
            }
            // Each band fades over 0.6 s starting three beats after its own beat.
            double fadeOld = 1.0 - EvoShared.smooth((t - EvoShared.beatTime(bk + 3)) / 0.60);
            if (fadeOld <= 0.003) {
                continue;
            }
            double e = 1.0 - Math.exp(-tau / 0.20);
            double kEff = 1.0 + 0.09 * (bk + 1) * e * (1.0 - home);
            // bands 0-5 get a second, delayed kick
            double flash = 0.8 * Math.exp(-tau / 0.22)
                    + (bk <= 5 ? 0.35 * EvoShared.beatL(tau - 0.17) : 0.0);
            double a = (flash + (0.20 + 0.10 * u) * show)
                    * EvoShared.smooth(tau / 0.03) * fadeOld * (1.0 + 0.6 * home) * end;
            if (a <= 0.003) {
                continue;
            }
            int col = EvoShared.mix(EvoShared.mix(EvoShared.mix(SAND_HOT, GOLD, EvoShared.smooth(tau / 0.35)),
                    OCHRE, EvoShared.clamp01((b - bk - 1.0) / 2.0)), SAND_HOT, home);
            // pushed out along the normal, and sagging after 0.4 s
            double out = 0.120 * r * e * (1.0 - home);
            double sag = 0.060 * S * Math.min(2.0, sq(Math.max(0.0, tau - 0.40))) * (1.0 - home);
            double onSkin = 1.0 - EvoShared.smooth(e / 0.4);
            double radK = (0.060 + 0.110 * e) * S * Math.sqrt(kEff) * (1.0 - 0.5 * home);
            for (int i = 0; i < SHELL; i++) {
                double rad = rad(radK * (0.85 + 0.30 * EvoShared.hash(id, 5100 + i)));
                double cx = gx + (AX[i] - gx) * kEff + ANX[i] * out;
                // Keeps the sagging band from dropping through the ground, holding it above gy by
                // 0.3 of its radius.
                double cy = Math.max(gy + 0.3 * rad,
                        ay + (AY[i] - ay) * kEff + ANY[i] * out - sag);
                double cz = gz + (AZ[i] - gz) * kEff + ANZ[i] * out;
                toEye(cx, cy, cz, (0.6 * ARI[i] + 0.05) * onSkin);
                EvoShared.puff(ex, ey, ez, rad, col, rimC, a, 6);
            }
        }
    }

    /** The sand pour from under the body, its drips and the heap on the
     *  ground; it reverses briefly after the cave-in. */
    private static void pour(double t, double u, double since, double leap,
                             double show) {
        final double cnt = 6.0 + 6.0 * EvoShared.smooth((t - 0.4) / 3.6);
        final double stammer = 1.0 - 0.6 * Math.min(1.0, EvoShared.beatL(since));
        final double pourK = (0.45 + 0.55 * u) * stammer
                * (1.0 + 0.6 * EvoShared.smooth((t - 4.4) / 1.0))
                * (1.0 - EvoShared.smooth((t - CAVE) / 0.5));
        // The pour runs backward between the cave-in and 6.75 s.
        double reverse = EvoShared.smooth((t - CAVE) / 0.35)
                * (1.0 - EvoShared.smooth((t - 6.75) / 0.12));
        // The streams shorten after the cave-in.
        final double reach = 1.0 - EvoShared.smooth((t - CAVE) / 0.75), fall = EvoShared.ramp(t, 0.9, 1.6);
        final double climb = 1.6 * fall;
        // Streams widen as the build advances.
        final double wScale = 0.7 + 0.5 * u;
        for (int i = 0; i < POUR; i++) {
            // Streams switch on one by one as cnt rises from 6 to 12. The partial value fades in
            // the newest one, and break is valid because later indices are switched off too.
            final double on = EvoShared.clamp(cnt - i, 0.0, 1.0);
            if (on <= 0.0) {
                break;
            }
            under(i, 5400);
            final double w = on * dw * EvoShared.smooth(reach / 0.10);
            if (w <= 0.003) {
                continue;
            }
            // The stream, tinted toward hot sand while it reverses.
            final double aStream = Math.max(0.62 * pourK, 0.75 * reverse) * w;
            stream(6, reach, POUR_W, POUR_C, POUR_A, wScale, aStream, SAND_HOT, reverse);
            // The drips fall down the stream.
            for (int j = 0; j < 2; j++) {
                final double h0 = EvoShared.hash(id, 5710 + 2 * i + j);
                final double qg = EvoShared.frac(fall + h0);
                final double aFall = 0.9 * EvoShared.bell(qg, 0.0, 0.10, 1.0) * pourK * show * w;
                if (aFall > 0.003) {
                    streamAt(qg, 1.0);
                    EvoShared.puff(ex, ey, ez, rad(0.028 * S), GLITTER, GOLD, aFall, 6);
                }
                // While reversing, runlets climb back up the stream.
                final double qc = 1.0 - EvoShared.frac(climb + h0);
                final double aClimb = 0.75 * reverse * EvoShared.bell(qc, 0.0, 0.10, 1.0) * w;
                if (aClimb > 0.003) {
                    streamAt(qc * reach, 1.0);
                    EvoShared.puff(ex, ey, ez, rad(0.028 * S), SAND_HOT, GOLD, aClimb, 6);
                }
            }
            // The heap where the stream meets the ground, swelling on the beats.
            final double heap = 0.5 * pourK * show * w;
            if (heap > 0.003) {
                EvoShared.puff(px + ox * 0.06 * S, gy + 0.05 * S,
                        pz + oz * 0.06 * S, rad((0.10 + 0.06 * u) * S * (1.0 + 0.3 * leap)),
                        OCHRE, SIENNA, heap, 8);
            }
        }
    }

    /** Dust skirt on each of the last few beats: a ring of puffs spreading out
     *  at the feet for 0.9 s, fading as the body implodes. */
    private static void skirt(double t, int nb, double u, double implode) {
        final double fade = (0.6 + 0.4 * u) * (1.0 - implode);
        if (fade <= 0.003) {
            return;
        }
        // Only the last four beats can have a live skirt, since each one lasts 0.9 s.
        for (int bk = Math.max(0, nb - 3); bk <= nb; bk++) {
            final double tau = t - EvoShared.beatTime(bk);
            if (tau < 0.0 || tau > 0.90) {
                continue;
            }
            final double a = 0.40 * EvoShared.smooth(tau / 0.04)
                    * (1.0 - EvoShared.smooth(tau / 0.90)) * fade;
            if (a <= 0.003) {
                continue;
            }
            // The seed combines the beat and the entity, so each beat's ring of puffs lands at
            // fresh angles.
            final long seed = bk * 29L + id;
            final double spread = EvoShared.easeOut(tau / 0.7);
            for (int i = 0; i < SKIRT; i++) {
                final double ang = 2.0 * Math.PI * EvoShared.hash(seed, i);
                final double rad = r * (0.7 + 1.8 * spread)
                        * (0.8 + 0.4 * EvoShared.hash(seed, i + 40));
                EvoShared.puff(ax + Math.cos(ang) * rad,
                        gy + 0.10 * S + 0.060 * S * tau,
                        az + Math.sin(ang) * rad,
                        rad((0.18 + 0.22 * spread) * S),
                        OCHRE, SIENNA, a, 10);
            }
        }
    }

    /** After the cave-in: sand streaks swirling in across the ground toward
     *  the body. */
    private static void desert(double t, double implode) {
        final double tc = t - CAVE;
        // Streaks join in over the first quarter second.
        final double count = 24.0 * EvoShared.smooth(tc / 0.25);
        // Reuses the MOTES count for the streaks, matching the 24 in count above.
        for (int i = 0; i < MOTES; i++) {
            final double on = EvoShared.clamp(count - i, 0.0, 1.0);
            if (on <= 0.0) {
                break;
            }
            // Each streak sweeps in from far out, spiralling, faster over time.
            final double ph = EvoShared.frac(EvoShared.hash(id, 6000 + i)
                    + 1.4 * tc + 0.8 * tc * tc);
            final double a = 0.8 * implode * EvoShared.bell(ph, 0, 0.30, 1.0) * on;
            if (a <= 0.003) {
                continue;
            }
            final double a0 = 2.0 * Math.PI
                    * EvoShared.hash(id, 6050 + i) + 2.2 * ph;
            final double lift = 0.25 * S * (1.0 - ph) * EvoShared.hash(id, 6100 + i);
            final EvoShared.Strand s = EvoShared.strand(5);
            for (int k = 0; k < 5; k++) {
                final double qt = k / 4.0;
                // The distance shrinks as ph goes from 0 to 1, so streaks move inward. The head
                // (qt = 1) is the nearest and widest node.
                final double d = (3.2 * r + 0.9 * S) * (1.0 - ph)
                        + 0.6 * r * (1.0 - qt) + 0.3 * r;
                final double ang = a0 - 0.5 * (1.0 - qt);
                final double x = ax + Math.cos(ang) * d;
                final double y = gy + 0.05 * S + lift;
                final double z = az + Math.sin(ang) * d;
                s.set(k, x, y, z, (0.015 + 0.045 * qt) * S,
                        qt > 0.6 ? SAND_HOT : GOLD, a * qt * nearEye(x, y, z));
            }
            EvoShared.soft(s);
        }
    }

    /** Twinkling sunlit specks around the body. */
    private static void glitter(double t, double grow, double home, double show) {
        final double sun = EvoShared.smooth((t - 3.15) / 1.20)
                * (1.0 - EvoShared.smooth((home - 0.6) / 0.4)) * show;
        if (sun <= 0.003) {
            return;
        }
        final double gx = mx, gz = mz;
        for (int i = 0; i < SPECKS; i++) {
            // Wraps the specks onto the shell anchors, so SPECKS may exceed SHELL.
            final int j = i % SHELL;
            final double kS = 1.0 + (0.09 + 0.81 * EvoShared.hash(id, 6200 + i)) * grow * (1.0 - home);
            final double tw = Math.pow(Math.max(0.0, Math.sin(2.0 * Math.PI
                    * (0.6 + 0.6 * EvoShared.hash(id, 6250 + i)) * EvoShared.fsec
                    + 6.28 * EvoShared.hash(id, 6300 + i))), 6.0);
            EvoShared.puff(gx + (AX[j] - gx) * kS + 0.08 * S * Math.sin(1.3 * EvoShared.fsec + i),
                    ay + (AY[j] - ay) * kS + 0.10 * S * Math.sin(0.9 * EvoShared.fsec + 2 * i),
                    gz + (AZ[j] - gz) * kS + 0.08 * S * Math.cos(1.1 * EvoShared.fsec + 3 * i),
                    rad(0.035 * S * (1.0 + tw)), i % 4 == 3 ? acc : GLITTER, GOLD, (0.25 + 0.75 * tw) * sun, 6);
        }
    }

    // ── REVEAL: the sand bursts outward from the body ───────────────────

    private static void reveal(EvoCtx c) {
        final double v = c.v;
        // tt runs from 0 to 3 over the reveal, assuming v spans 0 to 1.
        final double tt = 3.0 * v;
        // The reveal reads all BURST anchors, and RAIN wraps onto them with i % BURST.
        anchors(BURST);
        final double gx = mx, gz = mz;

        // The flash at the core point.
        final double fl = 1.0 - EvoShared.smooth(tt / 0.4);
        EvoShared.puff(hx, hy, hz, S * (0.9 + 2.4 * (1.0 - fl)), 0xFFFFFFFF, GOLD, fl, 32);
        EvoShared.puff(hx, hy, hz, S * (1.8 + 3.2 * (1.0 - fl)), GOLD, OCHRE, 0.55 * fl, 32);

        // The main burst flies outward from the centroid and rises.
        final double bo = EvoShared.easeOut(tt / 0.85);
        final double burstA = 0.9 * EvoShared.smooth(tt / 0.03)
                * (1.0 - EvoShared.smooth((tt - 0.25) / 1.45));
        if (burstA > 0.003) {
            final int col = EvoShared.mix(EvoShared.mix(SAND_HOT, GOLD,
                    EvoShared.smooth(tt / 0.35)), OCHRE,
                    EvoShared.smooth((tt - 0.5) / 0.9));
            final double k = 1.0 + 2.0 * bo;
            final double rise = 0.35 * S * tt - 0.10 * S
                    * sq(Math.max(0.0, tt - 0.9));
            // Pulled toward the eye only while still near the skin.
            final double onSkin = 1.0 - EvoShared.smooth(bo / 0.30);
            for (int i = 0; i < BURST; i++) {
                toEye(gx + (AX[i] - gx) * k + ANX[i] * 0.45 * S * bo,
                        ay + (AY[i] - ay) * k + ANY[i] * 0.45 * S * bo + rise,
                        gz + (AZ[i] - gz) * k + ANZ[i] * 0.45 * S * bo,
                        (0.6 * ARI[i] + 0.05) * onSkin);
                EvoShared.puff(ex, ey, ez, rad((0.08 + 0.30 * bo) * S
                        * (0.8 + 0.4 * EvoShared.hash(id, 5200 + i))),
                        col, rimC, burstA, 8);
            }
        }

        // A second, smaller burst just behind the first.
        final double bo2 = EvoShared.easeOut((tt - 0.12) / 0.7);
        final double innerA = 0.7 * EvoShared.smooth((tt - 0.12) / 0.03)
                * (1.0 - EvoShared.smooth((tt - 0.30) / 1.00));
        if (innerA > 0.003) {
            final int col = EvoShared.mix(SAND_HOT, GOLD,
                    EvoShared.smooth((tt - 0.12) / 0.5));
            final double k = 1.0 + 1.1 * bo2;
            final double rise = 0.30 * S * Math.max(0.0, tt - 0.12);
            final double onSkin = 1.0 - EvoShared.smooth(bo2 / 0.30);
            for (int i = 0; i < BURST; i++) {
                toEye(gx + (AX[i] - gx) * k + ANX[i] * 0.25 * S * bo2,
                        ay + (AY[i] - ay) * k + ANY[i] * 0.25 * S * bo2 + rise,
                        gz + (AZ[i] - gz) * k + ANZ[i] * 0.25 * S * bo2,
                        (0.6 * ARI[i] + 0.05) * onSkin);
                EvoShared.puff(ex, ey, ez, rad((0.06 + 0.18 * bo2) * S),
                        col, GOLD, innerA, 8);
            }
        }

        // The sand coat sheds off the skin.
        final double shedA = 0.85 * (1.0 - EvoShared.smooth(tt / 0.35));
        if (shedA > 0.003) {
            final double off = 0.04 + 0.25 * S * EvoShared.easeOut(tt / 0.35);
            for (int i = 0; i < SHELL; i++) {
                toEye(AX[i] + ANX[i] * off, AY[i] + ANY[i] * off,
                        AZ[i] + ANZ[i] * off, 0.6 * ARI[i] + 0.05);
                EvoShared.puff(ex, ey, ez, rad((0.05 + 0.03
                        * EvoShared.hash(id, 5150 + i)) * S), SAND_HOT, OCHRE, shedA, 7);
            }
        }

        // Sand cascades pouring from under the body.
        final double cascA = 0.72 * EvoShared.smooth((tt - 0.08) / 0.15)
                * (1.0 - EvoShared.smooth((tt - 1.20) / 1.00));
        if (cascA > 0.003) {
            final double wScale = 1.2 - 0.6 * EvoShared.smooth((tt - 0.6) / 1.4);
            for (int i = 0; i < CASCADES; i++) {
                under(i, 5800);
                final double a = cascA * dw;
                if (a <= 0.003) {
                    continue;
                }
                stream(6, 1.0, POUR_W, POUR_C, POUR_A, wScale, a, SAND_HOT, 0.0);
                for (int j = 0; j < 2; j++) {
                    final double qg = EvoShared.frac(1.6 * tt
                            + EvoShared.hash(id, 5810 + 2 * i + j));
                    streamAt(qg, 1.0);
                    EvoShared.puff(ex, ey, ez, rad(0.028 * S), GLITTER, GOLD,
                            0.9 * EvoShared.bell(qg, 0.0, 0.10, 1.0) * a, 6);
                }
            }
        }

        // The floor bloom shifts OCHRE → SIENNA over its life.
        final double tideA = 0.48 * EvoShared.smooth(tt / 0.05)
                * (1.0 - EvoShared.smooth((tt - 0.45) / 1.25));
        if (tideA > 0.003) {
            final double spread = EvoShared.easeOut(tt / 1.6);
            final int col = EvoShared.mix(OCHRE, SIENNA, EvoShared.smooth(tt / 1.4));
            for (int i = 0; i < TIDE; i++) {
                final double ang = 2.0 * Math.PI
                        * EvoShared.hash(id, 5900 + i) + 0.35 * Math.sin(2.1 * tt + i);
                final double rad = r * (0.8 + 4.6 * spread)
                        * (0.8 + 0.4 * EvoShared.hash(id, 5950 + i));
                EvoShared.puff(ax + Math.cos(ang) * rad, gy + 0.12 * S * (1.0 + 1.2 * tt),
                        az + Math.sin(ang) * rad, rad((0.22 + 0.40 * spread) * S),
                        col, UMBER, tideA, 10);
            }
        }

        // Glints thrown off the body, falling back to the ground from 0.04.
        final double tau = tt - 0.04;
        if (tau >= 0.0) {
            // An exponentially slowing outward drift; it tends to 1/1.8 as tau grows.
            final double drag = (1.0 - Math.exp(-1.8 * tau)) / 1.8;
            for (int i = 0; i < RAIN; i++) {
                final double tb = 0.05 + 0.075 * (i % 10);
                // Groups of ten glints flash at staggered times, 0.075 s apart.
                final double fb = tt >= tb ? Math.exp(-(tt - tb) / 0.12) : 0.0;
                final double tw = 0.7 + 0.3 * Math.sin(11.0 * EvoShared.fsec + 1.3 * i);
                final double a = (0.65 * tw + 0.35 * fb)
                        * EvoShared.smooth(tau / 0.05)
                        * (1.0 - EvoShared.smooth((tt - (2.2 + 0.5 * EvoShared.hash(id, 6500 + i))) / 0.3));
                if (a <= 0.003) {
                    continue;
                }
                final int j = i % BURST;
                final double sp = S * (1.2 + 1.4 * EvoShared.hash(id, 6400 + i));
                final double up = S * (0.8 + 1.0 * EvoShared.hash(id, 6450 + i));
                final double x = AX[j] + ANX[j] * sp * drag;
                // The glints never fall below just above the ground plane.
                final double y = Math.max(gy + 0.03,
                        AY[j] + (ANY[j] * sp + up) * drag - 0.45 * S * tau * tau);
                final double z = AZ[j] + ANZ[j] * sp * drag;
                EvoShared.puff(x, y, z, rad(0.035 * S * (1.0 + 1.2 * fb)),
                        i % 4 == 3 ? acc : GLITTER, GOLD, a, 6);
            }
        }

        // The floor disc spreads and fades.
        EvoShared.floorDisc(ax, gy, az, r * (1.4 + 2.2 * EvoShared.easeOut(tt / 1.0)),
                44, GOLD, SIENNA, 0.45 * (1.0 - EvoShared.smooth(tt / 2.2)));

        // A last glow at the core, fading over the reveal.
        EvoShared.puff(hx, hy, hz, 0.7 * S, GOLD, OCHRE,
                0.35 * (1.0 - EvoShared.smooth(v)), 24);
    }

    // ── Geometry ─────────────────────────────────────────────────────────

    /** Bind the entity's body volume when it has at least three usable
     *  spheres, null otherwise (synthetic shape around ax/ay/az+0.5h). */
    private static void body(int entity) {
        // Reset first, so every early return below leaves a consistent synthetic state: no shape,
        // no spheres, and the centroid at mid-height over the anchor.
        shape = null;
        spheres = 0;
        mx = ax;
        my = ay + 0.5 * h;
        mz = az;
        BodyVolume.Shape s = BodyVolume.body(entity);
        if (s == null) {
            return;
        }
        // Only the first MAX_SPHERES spheres are used, since RUN has no room for more. Fewer than
        // three are treated as no body volume.
        final int n = Math.min(s.count(), MAX_SPHERES);
        if (n < 3) {
            return;
        }
        double sx = 0, sy = 0, sz = 0, run = 0;
        for (int i = 0; i < n; ++i) {
            final double rr = s.radius(i);
            sx += s.cx(i);
            sy += s.cy(i);
            sz += s.cz(i);
            run += rr * rr;
            RUN[i] = run;
        }
        // A zero total radius would make pick() divide the unit range over nothing, and a NaN or
        // infinite sum would poison every anchor. Either case falls back to the synthetic shape,
        // with the centroid already reset above.
        if (run <= 1e-9 || !Double.isFinite(run) || !Double.isFinite(sx + sy + sz)) {
            return;
        }
        shape = s;
        spheres = n;
        mx = sx / n;
        my = sy / n;
        mz = sz / n;
    }

    /**
     * Places {@code n} anchors on the body's skin with their outward normals
     * and sphere radii.
     */
    private static void anchors(int n) {
        for (int i = 0; i < n; ++i) {
            hide(i, 5000, 0.06);
            AX[i] = px;
            AY[i] = py;
            AZ[i] = pz;
            ANX[i] = nx;
            ANY[i] = ny;
            ANZ[i] = nz;
            ARI[i] = ri;
        }
    }

    /** One skin point on a picked body sphere, lifted by {@code lift}, with
     *  its normal leaning away from the centroid. */
    private static void hide(int i, int salt, double lift) {
        final double h1 = EvoShared.hash(id, salt + i + 300);
        final double h2 = EvoShared.hash(id, salt + i + 600);
        if (shape == null) { // no body volume: a synthetic shape around the anchor
            final double th = 2.0 * Math.PI * h1;
            // Keeps points off the very bottom and top of the height. At the waist the radius is
            // r, and it narrows to about 0.49 r at the ends.
            final double eta = 0.1 + 0.8 * h2; // 0.1 margin at both ends of the height
            final double rho = r * (0.4 + 0.6 * Math.sin(Math.PI * eta));
            final double ct = Math.cos(th), st = Math.sin(th);
            px = ax + ct * rho;
            py = ay + eta * h;
            pz = az + st * rho;
            final double nyRaw = 1.4 * (eta - 0.5);
            final double nl = Math.sqrt(1.0 + nyRaw * nyRaw);
            nx = ct / nl;
            ny = nyRaw / nl;
            nz = st / nl;
            ri = 0.45 * r;
            ox = ct;
            oz = st;
            return;
        }
        final int s = pick(EvoShared.hash(id, salt + i));
        final double cx = shape.cx(s), cy = shape.cy(s), cz = shape.cz(s);
        final double rr = shape.radius(s);
        // A uniform z in [-1, 1] together with a uniform angle gives points spread uniformly over
        // the sphere surface.
        final double z1 = 2.0 * h1 - 1.0; // Archimedes uniform on the sphere
        final double a1 = 2.0 * Math.PI * h2;
        final double ring = Math.sqrt(Math.max(0.0, 1.0 - z1 * z1));
        final double dx = ring * Math.cos(a1), dy = z1, dz = ring * Math.sin(a1);
        double vx = cx - mx, vy = cy - my, vz = cz - mz;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // With no outward direction from the centroid, the sampled surface direction stands in for
        // it. This keeps ox and oz finite.
        if (vl < 0.0001) { // sphere at the centroid: take the sampled direction
            vx = dx;
            vy = dy;
            vz = dz;
        } else {
            vx /= vl;
            vy /= vl;
            vz /= vl;
        }
        // The normal leans outward from the centroid more for spheres that sit far from it
        // relative to their own size. A sphere at 1.5 radii or more away gets the full lean.
        final double lean = EvoShared.clamp01(vl / (1.5 * rr + 1e-6));
        double nxx = dx + lean * vx, nyy = dy + lean * vy, nzz = dz + lean * vz;
        final double nl = Math.sqrt(nxx * nxx + nyy * nyy + nzz * nzz);
        // A sampled direction exactly opposite the full lean sums to zero length. In that case the
        // outward direction is used alone.
        if (nl < 1e-6) {
            nx = vx;
            ny = vy;
            nz = vz;
        } else {
            nx = nxx / nl;
            ny = nyy / nl;
            nz = nzz / nl;
        }
        px = cx + nx * (rr + lift);
        py = cy + ny * (rr + lift);
        pz = cz + nz * (rr + lift);
        ri = rr;
        ox = vx;
        oz = vz;
    }

    /** A stream root under a picked body sphere, with dw fading streams whose
     *  root is too close to the ground; a ring at 0.80r without a body volume. */
    private static void under(int i, int salt) {
        if (shape == null) {
            final double th = 2.0 * Math.PI * EvoShared.hash(id, salt + i + 300);
            final double ct = Math.cos(th), st = Math.sin(th);
            px = ax + ct * 0.80 * r;
            py = ay + (0.25 + 0.45 * EvoShared.hash(id, salt + i + 900)) * h;
            pz = az + st * 0.80 * r;
            ox = ct;
            oz = st;
            dw = 1.0;
            return;
        }
        final int s = pick(EvoShared.hash(id, salt + i));
        final double cx = shape.cx(s), cy = shape.cy(s), cz = shape.cz(s);
        final double rr = shape.radius(s);
        double vx = cx - mx, vy = cy - my, vz = cz - mz;
        final double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl < 0.0001) {
            final double z1 = 2.0 * EvoShared.hash(id, salt + i + 300) - 1.0;
            final double a1 = 2.0 * Math.PI * EvoShared.hash(id, salt + i + 600);
            final double ring = Math.sqrt(Math.max(0.0, 1.0 - z1 * z1));
            ox = ring * Math.cos(a1);
            oz = ring * Math.sin(a1);
        } else {
            ox = vx / vl;
            oz = vz / vl;
        }
        px = cx + ox * 0.35 * rr;
        // The root sits just under the sphere's bottom, at 0.92 of its radius down, and is nudged
        // outward by 0.35 of the radius.
        py = cy - 0.92 * rr;
        pz = cz + oz * 0.35 * rr;
        // dw goes to 0 when the stream root is within 0.10 h of the ground, and to 1 by 0.16 h.
        // This fades out streams that would have nowhere to fall.
        dw = EvoShared.smooth((py - gy - 0.10 * h) / (0.06 * h));
    }

    /** Maps a fraction to a sphere index, weighted by squared radius (binary search). */
    private static int pick(double u) {
        // Draws a point on the running Σr² total; the first index whose prefix exceeds it wins, so
        // a sphere's chance grows with its squared radius. For radii 1, 1, 2 the prefix is 1, 2, 6
        // and u = 0.5 gives v = 3, which lands on index 2 (two thirds of draws). Requires spheres
        // ≥ 1 and RUN filled by body() this frame.
        final double v = u * RUN[spheres - 1];
        int lo = 0, hi = spheres - 1;
        // Finds the lowest index whose prefix is greater than v. Zero-radius spheres add nothing
        // to the prefix, so they are never picked unless u lands exactly on a boundary.
        while (lo < hi) {
            final int mid = (lo + hi) >>> 1;
            if (v < RUN[mid]) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        return lo;
    }

    /**
     * How far the point ({@code x},{@code y},{@code z}) lies behind the first
     * body sphere that the camera ray toward it enters; 0 when no sphere is in
     * front of it.
     */
    private static double depthToHide(double x, double y, double z) {
        double vx = x - EvoShared.cam.x, vy = y - EvoShared.cam.y, vz = z - EvoShared.cam.z;
        final double d = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (d < 0.0001) {
            return 0.0;
        }
        vx /= d;
        vy /= d;
        vz /= d;
        double best = d;
        for (int i = 0; i < spheres; ++i) {
            final double qx = shape.cx(i) - EvoShared.cam.x;
            final double qy = shape.cy(i) - EvoShared.cam.y;
            final double qz = shape.cz(i) - EvoShared.cam.z;
            final double along = qx * vx + qy * vy + qz * vz;
            final double rr = shape.radius(i);
            // Squared distance from the sphere centre to the unit ray, by Pythagoras. If it is at
            // least r², the ray misses the sphere.
            final double perp = qx * qx + qy * qy + qz * qz - along * along;
            if (perp >= rr * rr) {
                continue;
            }
            // The distance along the ray at which it enters the sphere. It can be negative when
            // the camera is inside the sphere, in which case the result grows beyond d; the caller
            // caps the pull at half the distance.
            final double entry = along - Math.sqrt(rr * rr - perp);
            if (entry < best) {
                best = entry;
            }
        }
        // best starts at d, so a point with no sphere in front of it yields 0.
        return Math.max(0.0, d - best);
    }

    /** A stream from the current root down toward the ground: it drifts out
     *  along (ox,oz) and falls with q², cut short by {@code reach}. */
    private static void stream(int n, double reach, double[] w, int[] c,
                               double[] ba, double wScale, double a,
                               int tint, double tintK) {
        if (a <= 0.003) {
            return;
        }
        final EvoShared.Strand s = EvoShared.strand(n);
        // A root below the ground gives zero drop, so the stream never climbs.
        final double drop = Math.max(0.0, py - gy);
        for (int k = 0; k < n; ++k) {
            // reach shortens the stream from the root end. It must match the reach passed to
            // streamAt for the glints to sit on it.
            final double qt = reach * k / (n - 1);
            s.set(k, px + ox * 0.06 * S * qt, py - drop * qt * qt,
                    pz + oz * 0.06 * S * qt, w[k] * S * wScale,
                    EvoShared.mix(c[k], tint, tintK), a * ba[k]);
        }
        EvoShared.soft(s);
    }

    /** The position at parameter q along the current stream. */
    private static void streamAt(double q, double reach) {
        final double k = q * reach;
        ex = px + ox * 0.06 * S * k;
        // Follows the same drift and q² fall as stream(), so glints lie on the drawn curve.
        ey = py - Math.max(0.0, py - gy) * k * k;
        ez = pz + oz * 0.06 * S * k;
    }

    /** Moves a point toward the camera by {@code by}, at most half the way. */
    private static void toEye(double x, double y, double z, double by) {
        double dx = EvoShared.cam.x - x, dy = EvoShared.cam.y - y, dz = EvoShared.cam.z - z;
        final double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A point at the camera, or a non-positive amount, leaves the point unmoved. This also
        // covers onSkin reaching 0 once a burst has left the skin.
        if (m < 0.0001 || by <= 0.0) {
            ex = x;
            ey = y;
            ez = z;
            return;
        }
        // The move is capped at half the distance to the camera, so a point never crosses to or
        // past the eye. For m = 4 and by = 3 it moves 2.
        final double k = Math.min(by, 0.5 * m) / m;
        ex = x + dx * k;
        ey = y + dy * k;
        ez = z + dz * k;
    }

    /** Fades points out as they come within two blocks of the camera. */
    private static double nearEye(double x, double y, double z) {
        final double dx = x - EvoShared.cam.x, dy = y - EvoShared.cam.y, dz = z - EvoShared.cam.z;
        return EvoShared.smooth((Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.5) / 1.5);
    }

    private static double rad(double w) {
        // Every puff radius has a floor of 0.03, so shrinking terms never reach zero.
        return Math.max(0.03, w);
    }

    private static double luma(int c) {
        // Rec. 601 luma of an ARGB colour, in the range 0 to 1. Alpha is ignored.
        return 0.299 * ((c >> 16) & 0xFF) / 255.0
                + 0.587 * ((c >> 8) & 0xFF) / 255.0
                + 0.114 * (c & 0xFF) / 255.0;
    }

    private static double sq(double q) {
        return q * q;
    }
}
