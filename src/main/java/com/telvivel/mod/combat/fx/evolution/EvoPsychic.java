package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.rig.BodyVolume;

/**
 * The Psychic evolution effect. Rune glyphs are anchored on the target's
 * measured body (or a fallback ellipsoid). IDLE draws a faint aura and a few
 * self-drawing runes on their seats. BUILD draws the runes in a sweep along
 * the sun direction, lifts them off the body on the beats with holes and
 * threads back to the surface, then implodes them to white. REVEAL flashes,
 * lifts and turns the runes toward the camera, then releases rising motes.
 */
public final class EvoPsychic {

    private static final int P_WHITE   = 0xFFFFF4FA;
    private static final int P_PINK    = 0xFFFF7EC8;
    private static final int P_ROSE    = 0xFFFF8FB9;
    private static final int P_MAGENTA = 0xFFD84BFF;
    private static final int P_BLUSH   = 0xFFFFE0EF;
    private static final int P_INK     = 0xFFFFE9A8;
    private static final int P_REST    = EvoShared.mix(P_WHITE, P_PINK, 0.35);

    private static final int  ANCHORS     = 48;
    private static final int  IDLE_RUNES  = 5;
    private static final int  FALLBACK    = 9;
    private static final int  MAX_SPHERES = 96;
    private static final double BANDS     = 9.4;

    /** A glyph stroke: a polyline in glyph space, or a single dot. */
    private static final class Stroke {
        final double[] u, v;
        final double dot;      // > 0 -> a dot of this radius at u[0], v[0]
        Stroke(double[] u, double[] v, double dot) { this.u = u; this.v = v; this.dot = dot; }
    }

    /** The six rune glyphs; each knot picks one by hash. */
    private static final Stroke[][] GLYPHS = {
        { arc(0, 0, 0.72, 120, 420, 9), bar(0, -0.95, 0, 0.4, 4), dot(0, 0.95, 0.16) },   // drop
        { bar(-0.42, -0.85, -0.42, 0.45, 3), bar(0.42, -0.85, 0.42, 0.45, 3),
          arc(0, 0.45, 0.42, 0, 180, 5) },                                                 // vault
        { arc(0, 0, 0.8, 70, 290, 9), arc(0.18, 0, 0.42, 100, 260, 5),
          dot(0.55, 0, 0.15) },                                                            // eye
        { bar(-0.85, -0.15, 0.85, -0.15, 4), arc(0, 0.42, 0.3, 0, 360, 9),
          bar(0, -0.15, 0, -0.9, 3) },                                                     // ring on a bar
        { coil(), bar(-0.85, -0.95, 0.85, -0.95, 3) },                                     // coil
        { bar(0, -0.9, 0, 0.9, 4), arc(0, 0.3, 0.5, 90, 270, 5),
          arc(0, -0.3, 0.5, 270, 450, 5) }                                                 // two turns
    };

    // per-activation sample, refreshed by render() and measure()
    private static long id;
    private static double height, radius, scale;
    private static double cxP, czP, baseY, reach;
    private static double focusX, focusY, focusZ;
    private static boolean dual;
    private static int st2Core, st2Accent;
    private static boolean measured;
    private static int sampleCount;

    private static final double[] SX = new double[MAX_SPHERES], SY = new double[MAX_SPHERES],
                                  SZ = new double[MAX_SPHERES], SR = new double[MAX_SPHERES];
    private static final double[] PX = new double[ANCHORS], PY = new double[ANCHORS],
                                  PZ = new double[ANCHORS];      // surface anchor position
    private static final double[] NX = new double[ANCHORS], NY = new double[ANCHORS],
                                  NZ = new double[ANCHORS];      // outward normal
    private static final double[] CX = new double[ANCHORS], CY = new double[ANCHORS],
                                  CZ = new double[ANCHORS];      // home sphere center
    private static final double[] RHO = new double[ANCHORS], EXP = new double[ANCHORS],
                                  GK = new double[ANCHORS], LIFT = new double[ANCHORS],
                                  WS = new double[ANCHORS];
    private static final double[] SEAT = new double[ANCHORS];   // resting offset off the surface
    private static final double[] SIG = new double[ANCHORS];    // 0..1 position along the sun direction
    // stable tangent frame per anchor; the glyph strokes are laid out in it
    private static final double[] E1X = new double[ANCHORS], E1Y = new double[ANCHORS],
                                  E1Z = new double[ANCHORS];
    private static final double[] E2X = new double[ANCHORS], E2Y = new double[ANCHORS],
                                  E2Z = new double[ANCHORS];

    // scratch (single-threaded render path)
    private static double tnx, tny, tnz;                // turned normal
    private static double f1x, f1y, f1z, f2x, f2y, f2z; // turned frame
    private static double qx, qy, qz;                   // last point() result
    private static final double[] WT = new double[12];  // per-vertex widths for look()

    private EvoPsychic() { }

    public static void render(EvoCtx c) {
        id = c.id;
        height = c.h;
        // The radius is at least 0.3 * height, so thin bodies still get a usable anchor shell.
        // scale is at least 1.6 * radius.
        radius = Math.max(c.w * 0.5, 0.3 * height);
        scale = Math.max(height, 1.6 * radius);
        cxP = c.at.x; czP = c.at.z; baseY = c.at.y;
        reach = 0.3 * height + 0.45 * radius;
        dual = c.dual;
        st2Core = c.st2.core();
        st2Accent = c.st2.accent();

        // the focus: the body center pulled toward the camera by at most the
        // radius and at most half the distance
        double vx = EvoShared.cam.x - cxP, vy = EvoShared.cam.y - (baseY + 0.55 * height), vz = EvoShared.cam.z - czP;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // pull is the fraction of the camera vector to move. It is min(radius, half the distance)
        // / distance, so the focus never passes the midpoint to the camera. When the camera sits
        // on the center, pull is 0 to avoid dividing by zero.
        double pull = vl < 1e-4 ? 0 : Math.min(radius, 0.5 * vl) / vl;
        focusX = cxP + vx * pull;
        focusY = baseY + 0.55 * height + vy * pull;
        focusZ = czP + vz * pull;

        measure(c);

        switch (c.phase) {
            case IDLE   -> idle(c, 1.0);
            case BUILD  -> build(c);
            case REVEAL -> reveal(c);
            default -> { }
        }
    }

    // ======================================================================
    // IDLE -- a faint aura and a few self-drawing runes on their seats.
    // ======================================================================
    private static void idle(EvoCtx c, double fade) {
        // Arrival fades the idle effect in over 1 s. Below the alpha floor, nothing is drawn.
        double k0 = (c.arriving ? EvoShared.smooth(c.t / 1.0) : 1) * fade;
        if (k0 <= 0.003) return;
        double br = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);
        double ao = (0.05 + 0.04 * br) * k0;
        outline(1.22, P_PINK, ao, 6);

        for (int j = 0; j < IDLE_RUNES; j++) {
            // Each idle rune cycles with its own period of 2.4 to 3.2 s. The lap number picks a
            // fresh anchor every cycle.
            double life = 2.4 + 0.8 * EvoShared.hash(id, 5500 + j);
            double run = EvoShared.fsec / life + EvoShared.hash(id, 5510 + j);
            double q = EvoShared.frac(run);
            long lap = (long) Math.floor(run);
            // The min guards against the hash returning exactly 1.0.
            int k = Math.min(ANCHORS - 1,
                (int) (ANCHORS * EvoShared.hash(lap * 31 + id, 5520 + j)));
            double a = 0.8 * EvoShared.bell(q, 0.0, 0.3, 1.0) * EXP[k] * k0;
            if (a <= 0.003) continue;
            double seat = SEAT[k];
            double rpx = PX[k] + NX[k] * seat;
            double rpy = PY[k] + NY[k] * seat;
            double rpz = PZ[k] + NZ[k] * seat;
            turn(k, rpx, rpy, rpz, 0);   // idle keeps the untilted frame
            // The glyph draws itself over the first 0.3 s of each cycle. The ink colour then fades
            // to rest over the next part of the cycle.
            rune(k, rpx, rpy, rpz, GK[k],
                EvoShared.TAU * EvoShared.hash(id, 5310 + k), 0.0,
                EvoShared.smooth(q * life / 0.3),
                EvoShared.mix(P_INK, P_REST, EvoShared.smooth((q - 0.3) / 0.3)),
                under(k),
                a * near(rpx, rpy, rpz), seat, 1.0);
        }
    }

    // ======================================================================
    // BUILD (7 s) -- runes draw in along the sun sweep, lift off the body on
    // the beats, then collapse back and flash white on beats 10-12.
    // ======================================================================
    private static void build(EvoCtx c) {
        double t = c.t;
        double u = EvoShared.clamp01(t / 7.0);
        double b = EvoShared.beats(t);
        double since = EvoShared.sinceBeat(t);
        double thump = EvoShared.hb(t);
        int nb = (int) Math.floor(b);

        double pulse = Math.exp(-since / 0.12);          // per-beat transient
        double step = nb + EvoShared.easeOut(Math.min(1.0, since / 0.25));

        double show = EvoShared.smooth(t / 0.2);
        double implode = EvoShared.smooth((u - 0.86) / 0.14);
        double rays = EvoShared.smooth((t - 3.15) / 1.2);
        double strain = EvoShared.smooth((t - 4.4) / 1.6) * (1 - implode);
        // 0 before beat 1 and 1 from beat 9 on. step eases across each beat over 0.25 s, so the
        // lift climbs in steps rather than linearly.
        double lifted = EvoShared.clamp01((step - 1) / 8);   // lift progress over the beats

        // --- beats 10-12: collapse (0.35 s ramp each) and white flashes ---
        double g = 0, flash = 0, clicks = 0;
        for (int j = 10; j <= 12; j++) {
            // Each of beats 10, 11 and 12 adds a third of the collapse. easeOutBack can overshoot,
            // so the sum is capped at 1 below.
            g += EvoShared.easeOutBack((b - j) / 0.35) / 3.0;
            if (t >= EvoShared.BEAT_T[j]) flash = Math.max(flash, Math.exp(-(t - EvoShared.BEAT_T[j]) / 0.08));
        }
        g = Math.min(1.0, g);
        // every passed beat clicks each rune a quarter turn
        for (int j = 1; j <= 12 && t >= EvoShared.BEAT_T[j]; j++)
            clicks += EvoShared.easeOutBack(Math.min(1.0, (t - EvoShared.BEAT_T[j]) / 0.3));

        // During the first 0.25 s, idle runes cross-fade out under the build.
        if (t < 0.25) idle(c, 1 - EvoShared.smooth(t / 0.25));   // idle runes fade out
        double shell = reach * (0.1 + 0.9 * Math.pow(lifted, 0.8))
            * (1 + 0.16 * thump * (1 - implode));        // lift distance, swelling on the heartbeat
        double tremble = 0.04 * reach * strain;
        double turnW = 0.6 * lifted * (0.35 + 0.65 * rays) * (1 - g);  // how far knots turn toward the camera
        double grow = 1 + 0.35 * lifted * (1 - g);       // glyph scale while lifted

        double white = Math.max(0.6 * implode, flash);
        double aBase = Math.min(1.0, 0.7 + 0.15 * u + 0.25 * thump + 0.6 * flash) * show;
        double wmul = 1.0 + 0.25 * thump + 0.4 * flash;
        double holeR = 1.0 + 0.3 * pulse;
        double holeA = 0.85 * (0.65 + 0.35 * pulse);
        double threadA = (0.14 + 0.26 * rays) * (1 - g);
        double threadW = 0.8 + 0.2 * rays;

        for (int k = 0; k < ANCHORS; k++) {
            double e = EXP[k];
            if (e < 0.02) continue;
            // d measures how far the sun sweep has passed this knot, in beat-steps. SIG 0 is born
            // at step 0 and SIG 1 at step 9.4. Birth, self-draw, ink fade and lift all key off d,
            // so they ripple across the body in sun order.
            double d = step - BANDS * SIG[k];
            double born = EvoShared.smooth(d / 0.7);
            if (born <= 0.003) continue;
            double q = EvoShared.clamp01(d / 0.6);       // glyph self-draw
            double ink = 1.0 - EvoShared.smooth((d - 0.6) / 0.8);   // ink color fades once drawn
            double liftIn = EvoShared.smooth((d - 0.8) / 0.8);      // rise eases in after birth

            double seat = SEAT[k];
            double lk = LIFT[k];
            double full = (shell + tremble * Math.sin(37.0 * EvoShared.fsec + 7 * k)) * lk;
            // The lift never drops below the seat. When g (the collapse) reaches 1, every knot is
            // back on its seat regardless of shell.
            double L = Math.max(seat, seat + (full - seat) * liftIn * (1 - g));
            double rpx = PX[k] + NX[k] * L, rpy = PY[k] + NY[k] * L, rpz = PZ[k] + NZ[k] * L;

            double nr = near(rpx, rpy, rpz);
            turn(k, rpx, rpy, rpz, turnW * liftIn);

            double phi = EvoShared.TAU * EvoShared.hash(id, 5310 + k)
                + (EvoShared.hash(id, 5300 + k) < 0.5 ? -1 : 1) * 1.5707963267948966 * clicks;
            rune(k, rpx, rpy, rpz, GK[k] * (1 + (grow - 1) * liftIn), phi, 0.0, q,
                EvoShared.mix(EvoShared.mix(P_REST, P_INK, ink), 0xFFFFFFFF, white),
                EvoShared.mix(under(k), P_PINK, implode),
                aBase * born * e * nr, L, wmul);

            // a hole opens on the surface once the knot has lifted off
            double lift = L - seat;
            // The hole opening is scaled to the knot's own lift range. A knot with LIFT 0.5 opens
            // its hole after half the absolute lift of a LIFT 1 knot.
            double open = EvoShared.smooth((lift - 0.01) / (0.25 * reach * lk));
            if (open <= 0.003) continue;
            double off = 0.02 + 0.05 * RHO[k];
            double hx = PX[k] + NX[k] * off, hy = PY[k] + NY[k] * off, hz = PZ[k] + NZ[k] * off;
            double hn = near(hx, hy, hz);
            EvoShared.puff(hx, hy, hz, 0.45 * GK[k] * holeR, P_WHITE, P_PINK,
                holeA * born * e * open * hn, 8);
            // ... and a thread ties the knot back to its hole
            double ta = threadA * born * e * EvoShared.smooth(lift / (0.3 * reach * lk))
                * Math.min(nr, hn);
            if (ta > 0.003) thread(hx, hy, hz, rpx, rpy, rpz,
                (0.022 + 0.02 * RHO[k]) * threadW, ta);
        }

        // --- aura over the body ---
        double oR = (1.22 + 0.3 * lifted + 0.25 * rays + 0.18 * thump) * (1 - 0.35 * g);
        int oC = EvoShared.mix(P_PINK, 0xFFFFFFFF, implode);
        double oA = (0.08 + 0.1 * u + 0.1 * pulse + 0.1 * rays) * show * (1 + 0.8 * flash);
        // Bodies with many spheres get cheaper 6-sided puffs.
        outline(oR, oC, oA, sampleCount > 48 ? 6 : 8);

        // focus glow, swelling with the heartbeat and the implosion
        EvoShared.puff(focusX, focusY, focusZ,
            scale * (0.12 + 0.08 * u + 0.3 * implode) * (1 + 0.15 * thump),
            P_WHITE, P_PINK, Math.min(1.0, (0.18 + 0.22 * u + 0.25 * pulse) * show + implode), 20);
        // opening burst, gone within half a second
        EvoShared.puff(focusX, focusY, focusZ, scale * (0.6 + 1.2 * EvoShared.easeOut(t / 0.4)),
            P_PINK, P_MAGENTA,
            0.6 * (1 - EvoShared.smooth(t / 0.5)) * EvoShared.smooth(t / 0.03), 24);
    }

    // ======================================================================
    // REVEAL -- a white flash, then each rune (in sun-sweep order) flares,
    // lifts, flips and turns toward the camera with a hole and a thread, and
    // finally releases two rising motes as it fades.
    // ======================================================================
    private static void reveal(EvoCtx c) {
        double v = c.v;
        // tt is 3 * v, so the cues below run on a 3-unit timeline while v spans 0..1.
        double tt = 3.0 * v;
        double fl = 1 - EvoShared.smooth(tt / 0.4);
        EvoShared.puff(focusX, focusY, focusZ, scale * (1.0 + 2.4 * (1 - fl)),
            0xFFFFFFFF, P_PINK, fl, 32);
        EvoShared.puff(focusX, focusY, focusZ, scale * (2.0 + 3.0 * (1 - fl)),
            P_PINK, P_MAGENTA, 0.5 * fl, 32);

        double Lr = 0.36 * height + 0.48 * radius;
        int skin = EvoShared.mix(0xFFFFFFFF, P_REST, EvoShared.smooth(tt / 0.5));
        double end = 1 - EvoShared.smooth((tt - 2.45) / 0.35);
        double moteEnd = 1 - EvoShared.smooth((v - 0.85) / 0.15);
        double moteR = 0.03 + 0.02 * height;

        for (int k = 0; k < ANCHORS; k++) {
            double e = EXP[k];
            if (e < 0.02) continue;
            // timing follows the sun sweep
            double sg = SIG[k];
            // Lift-off is staggered by SIG over 0.675 s of tt, and fade-out over 0.6 s.
            double tau = tt - (0.05 + 0.675 * sg);     // lift start per rune
            double tu = 1.25 + 0.6 * sg;               // fade and mote launch per rune
            double qU = 1 - EvoShared.smooth((tt - tu) / 0.45);

            // before its lift the rune rests on its seat
            double seat = SEAT[k];
            double L = seat;
            double psi = 0, turnW = 0, gg = GK[k], wm = 1;
            int core = skin;
            if (tau >= 0) {
                // The lift approaches Lr * LIFT exponentially, reaching about 63% after 0.16 s of
                // tau.
                L = seat + Lr * LIFT[k] * (1 - Math.exp(-tau / 0.16));
                psi = Math.PI * EvoShared.easeOut(tau / 0.3);
                turnW = 0.6 * EvoShared.easeOut(tau / 0.3);
                gg = GK[k] * (1 + 0.6 * EvoShared.easeOut(tau / 0.35));
                // A width spike: it rises within 0.04 s, decays with 0.12 s, and peaks at about
                // 1.4x.
                wm = 1 + 0.6 * EvoShared.smooth(tau / 0.04) * Math.exp(-tau / 0.12);
                core = EvoShared.mix(0xFFFFFFFF, skin, EvoShared.smooth((tau - 0.15) / 0.25));
            }
            double rpx = PX[k] + NX[k] * L, rpy = PY[k] + NY[k] * L, rpz = PZ[k] + NZ[k] * L;
            double nr = near(rpx, rpy, rpz);
            turn(k, rpx, rpy, rpz, turnW);

            if (qU > 0) {
                // qU also un-draws the glyph as it fades
                rune(k, rpx, rpy, rpz, gg, EvoShared.TAU * EvoShared.hash(id, 5310 + k),
                    psi, qU, core, under(k),
                    0.9 * e * (0.4 + 0.6 * qU) * end * nr, L, wm);
            }

            if (tau >= 0) {
                // a brief hole flare on the surface at lift-off
                double off = 0.02 + 0.05 * RHO[k];
                double hx = PX[k] + NX[k] * off, hy = PY[k] + NY[k] * off, hz = PZ[k] + NZ[k] * off;
                double hn = near(hx, hy, hz);
                EvoShared.puff(hx, hy, hz, 0.5 * GK[k], P_WHITE, P_PINK,
                    0.9 * (1 - EvoShared.smooth(tau / 0.6)) * EvoShared.smooth(tau / 0.03) * e * hn, 8);
                // thread from the hole to the rune, dimming after the first beat
                double ta = 0.4 * EvoShared.smooth(tau / 0.06)
                    * (0.35 + 0.65 * (1 - EvoShared.smooth((tau - 0.25) / 0.4)))
                    * qU * e * end * Math.min(nr, hn);
                if (ta > 0.003) thread(hx, hy, hz, rpx, rpy, rpz,
                    0.022 + 0.02 * RHO[k], ta);
            }

            // two motes per rune rise from it as it fades
            for (int m = 0; m < 2; m++) {
                double tm = tt - tu - 0.1 * m;
                if (tm < 0) continue;
                double ma = 0.9 * EvoShared.bell(tm / 1.3, 0.0, 0.15, 1.0) * moteEnd * e;
                if (ma <= 0.003) continue;
                double rise = 0.5 * height * (1 - Math.exp(-1.4 * tm));
                double out = 0.08 * height * tm;
                double mx = rpx + tnx * out, my = rpy + rise + tny * out, mz = rpz + tnz * out;
                // In dual mode every fourth mote across the knots (2k + m ≡ 3 mod 4) takes the
                // second accent colour.
                int mc = (dual && (2 * k + m) % 4 == 3) ? st2Accent
                    : (m == 0 ? P_BLUSH : P_PINK);
                EvoShared.puff(mx, my, mz, moteR, mc, m == 0 ? P_PINK : P_MAGENTA,
                    ma * near(mx, my, mz), 6);
            }
        }

        // expanding aura, fading out
        double oA = 0.2 * (1 - EvoShared.smooth(tt / 0.7));
        if (oA > 0.003) {
            double oR = 1.3 + 0.7 * EvoShared.easeOut(tt / 0.6);
            outline(oR, EvoShared.mix(0xFFFFFFFF, P_PINK, EvoShared.smooth(tt / 0.4)),
                oA, sampleCount > 48 ? 6 : 8);
        }
        EvoShared.puff(focusX, focusY, focusZ, 0.7 * scale, P_ROSE, P_MAGENTA,
            0.35 * (1 - EvoShared.smooth(v)), 24);
    }

    // ======================================================================
    // Measurement: body spheres (or a fallback ellipsoid), the anchors with
    // their normals and tangent frames, and each anchor's place along the sun.
    // ======================================================================
    private static void measure(EvoCtx c) {
        BodyVolume.Shape s = BodyVolume.body(c.id);
        int n = s == null ? 0 : Math.min(s.count(), MAX_SPHERES);
        // Fewer than 3 spheres counts as unmeasured, and the fallback ellipsoid is used instead.
        measured = n >= 3;
        // any non-finite sphere rejects the whole shape
        for (int i = 0; i < n && measured; i++) {
            double cx = s.cx(i), cy = s.cy(i), cz = s.cz(i), cr = s.radius(i);
            if (!Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(cz)
                    || !Double.isFinite(cr)) { measured = false; break; }
            // Sphere radii are floored at 0.01 so that anchor offsets, the seat-wrap divisor and
            // the aura never collapse to zero.
            SX[i] = cx; SY[i] = cy; SZ[i] = cz; SR[i] = Math.max(0.01, cr);
        }
        if (measured) sampleCount = n;
        else {
            // fallback: a vertical stack of spheres, widest in the middle
            sampleCount = FALLBACK;
            for (int j = 0; j < FALLBACK; j++) {
                // q runs from -1 to 1 over the 9 fallback spheres. The sqrt term is 1 at the
                // middle sphere (j = 4) and 0 at the ends. The end spheres are therefore 0.45 as
                // wide as the middle one, before the 0.06 * height added to all.
                double q = j / 4.0 - 1.0;
                SX[j] = cxP; SY[j] = baseY + height * (0.12 + 0.76 * j / 8.0);
                SZ[j] = czP;
                SR[j] = 0.92 * radius * (0.45 + 0.55 * Math.sqrt(Math.max(0, 1 - q * q)))
                    + 0.06 * height;
            }
        }

        double ex = 0.92 * radius, ey = 0.5 * height, ecy = baseY + 0.5 * height;
        double gMin = 0.06 + 0.04 * height, gMax = 0.16 + 0.1 * height;
        for (int k = 0; k < ANCHORS; k++) {
            // zz is uniform in -1..1 and az is a uniform angle, which gives a uniformly
            // distributed direction on the unit sphere. The same id always yields the same
            // anchors.
            double zz = 2.0 * EvoShared.hash(id, 5100 + k) - 1.0;
            double az = EvoShared.TAU * EvoShared.hash(id, 5200 + k);
            double ring = Math.sqrt(Math.max(0, 1 - zz * zz));
            double dx = ring * Math.cos(az), dy = zz, dz = ring * Math.sin(az);
            double rho, nx, ny, nz;
            if (measured) {
                // The min guards against the hash returning exactly 1.0, which would index one
                // past the last sphere.
                int i = Math.min(sampleCount - 1, (int) (EvoShared.hash(id, 5000 + k) * sampleCount));
                rho = SR[i];
                CX[k] = SX[i]; CY[k] = SY[i]; CZ[k] = SZ[i];
                PX[k] = SX[i] + dx * rho; PY[k] = SY[i] + dy * rho; PZ[k] = SZ[i] + dz * rho;
                nx = dx; ny = dy; nz = dz;
                // exposure: clearance just outside the anchor, so anchors buried
                // inside other parts of the body are dimmed
                double out = 0.04 + 0.06 * rho;
                double e = s.clearance(PX[k] + dx * out, PY[k] + dy * out, PZ[k] + dz * out,
                    0.0, 0.05 + 0.25 * rho);
                // A negative clearance is treated as fully exposed.
                EXP[k] = e < 0.0 ? 1.0 : e;
            } else {
                rho = 0.45 * radius + 0.12 * height;
                CX[k] = cxP; CY[k] = ecy; CZ[k] = czP;
                PX[k] = cxP + dx * ex; PY[k] = ecy + dy * ey; PZ[k] = czP + dz * ex;
                // The normal of the ellipsoid is the gradient, with each component divided by the
                // axis length. Dividing by ex and ey once is enough here because the point is
                // already the unit direction scaled by the axes.
                double gx = dx / ex, gy = dy / ey, gz = dz / ex;
                double gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
                nx = gx / gl; ny = gy / gl; nz = gz / gl;
                // anchors at the feet fade out
                EXP[k] = EvoShared.smooth((PY[k] - baseY - 0.03 * height) / (0.04 * height));
            }
            NX[k] = nx; NY[k] = ny; NZ[k] = nz;
            RHO[k] = rho;
            // The glyph size follows the sphere radius but is clamped. For height 2, GK lies in
            // 0.14..0.36.
            GK[k] = EvoShared.clamp(0.75 * rho, gMin, gMax);
            WS[k] = Math.max(0.022, 0.17 * GK[k]);     // stroke width
            // resting offset off the surface, scaled by the sphere radius
            SEAT[k] = 0.03 + 0.08 * rho;
            // Small spheres lift only half as far, and spheres of 0.22 * height or larger lift
            // fully. Fallback anchors always lift fully.
            LIFT[k] = measured ? 0.5 + 0.5 * EvoShared.smooth(rho / (0.22 * height)) : 1.0;

            // tangent frame perpendicular to the normal
            double ux, uy, uz;
            // Near-vertical normals cross with X instead of Y, so the tangent never degenerates.
            // E2 = n x E1 completes a right-handed orthonormal frame. The frame depends only on
            // the normal, so it stays stable from frame to frame.
            if (Math.abs(ny) > 0.95) { ux = 0; uy = nz; uz = -ny; }
            else                     { ux = -nz; uy = 0; uz = nx; }
            double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
            ux /= ul; uy /= ul; uz /= ul;
            E1X[k] = ux; E1Y[k] = uy; E1Z[k] = uz;
            E2X[k] = ny * uz - nz * uy;
            E2Y[k] = nz * ux - nx * uz;
            E2Z[k] = nx * uy - ny * ux;
        }

        // anchors ordered along the horizontal sun direction; an overhead sun
        // falls back to the X axis
        double al = Math.sqrt(c.sunX * c.sunX + c.sunZ * c.sunZ);
        // A sun less than half horizontal counts as overhead and sweeps along +X.
        double ax = al < 0.5 ? 1 : c.sunX / al, az2 = al < 0.5 ? 0 : c.sunZ / al;
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (int k = 0; k < ANCHORS; k++) {
            double p = (PX[k] - cxP) * ax + (PZ[k] - czP) * az2;
            SIG[k] = p;
            lo = Math.min(lo, p); hi = Math.max(hi, p);
        }
        // With a floor of a quarter radius, a very narrow body maps into part of 0..1 instead of
        // spreading a tiny spread over the full range.
        double span = Math.max(hi - lo, 0.25 * radius);   // narrow bodies still get a spread
        for (int k = 0; k < ANCHORS; k++) SIG[k] = EvoShared.clamp01((SIG[k] - lo) / span);
    }

    // ------------------------------------------------------------------
    // turn() rotates the anchor frame toward the camera by the fraction w
    // (slerp of the normal); point() places glyph-space (u,v) points in it.
    // ------------------------------------------------------------------
    private static void turn(int k, double px, double py, double pz, double w) {
        double nx = NX[k], ny = NY[k], nz = NZ[k];
        tnx = nx; tny = ny; tnz = nz;
        f1x = E1X[k]; f1y = E1Y[k]; f1z = E1Z[k];
        f2x = E2X[k]; f2y = E2Y[k]; f2z = E2Z[k];
        if (w <= 1e-4) return;
        double vx = EvoShared.cam.x - px, vy = EvoShared.cam.y - py, vz = EvoShared.cam.z - pz;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl < 1e-6) return;
        vx /= vl; vy /= vl; vz /= vl;
        double cs = EvoShared.clamp(nx * vx + ny * vy + nz * vz, -1.0, 1.0);
        double sn = Math.sqrt(Math.max(0.0, 1 - cs * cs));
        // When the normal faces away from the camera, the slerp weight is scaled down as sin
        // approaches 0. At cs = -1 the great-circle direction is undefined, and without this the
        // frame would flip unpredictably frame to frame.
        if (cs < 0) w *= EvoShared.smooth((sn - 0.03) / 0.3);   // knots facing directly away barely turn
        if (w <= 1e-4 || sn < 1e-6) return;
        double ang = Math.atan2(sn, cs);
        // Slerp weights between n and the unit view vector. For w = 0.5 and ang = 90 degrees, a0 =
        // a1 = sin(45)/1 ≈ 0.707, so m comes out at 45 degrees and already unit length. It is
        // still renormalised below to absorb rounding.
        double a0 = Math.sin((1 - w) * ang) / sn, a1 = Math.sin(w * ang) / sn;
        double mx = a0 * nx + a1 * vx, my = a0 * ny + a1 * vy, mz = a0 * nz + a1 * vz;
        double ml = Math.sqrt(mx * mx + my * my + mz * mz);
        if (ml < 1e-9) return;
        mx /= ml; my /= ml; mz /= ml;
        // Rodrigues: rotate the frame by the rotation taking n to m
        double ux = ny * mz - nz * my, uy = nz * mx - nx * mz, uz = nx * my - ny * mx;
        // Rodrigues form for the rotation taking n to m: u = n x m, co = n.m, and inv = 1/(1+co)
        // stands in for (1-cos)/sin^2. It is finite here because m lies between n and the camera
        // direction with w < 1, so co > -1. A knot facing straight away never reaches this line.
        double co = nx * mx + ny * my + nz * mz, inv = 1 / (1 + co);
        double d1 = ux * f1x + uy * f1y + uz * f1z, d2 = ux * f2x + uy * f2y + uz * f2z;
        double r1x = f1x * co + (uy * f1z - uz * f1y) + ux * d1 * inv;
        double r1y = f1y * co + (uz * f1x - ux * f1z) + uy * d1 * inv;
        double r1z = f1z * co + (ux * f1y - uy * f1x) + uz * d1 * inv;
        double r2x = f2x * co + (uy * f2z - uz * f2y) + ux * d2 * inv;
        double r2y = f2y * co + (uz * f2x - ux * f2z) + uy * d2 * inv;
        double r2z = f2z * co + (ux * f2y - uy * f2x) + uz * d2 * inv;
        f1x = r1x; f1y = r1y; f1z = r1z; f2x = r2x; f2y = r2y; f2z = r2z;
        tnx = mx; tny = my; tnz = mz;
    }

    /**
     * Draws knot k's glyph at (px, py, pz) in the current turned frame. q
     * draws the strokes in order, each partially by its share of q. phi
     * rotates the glyph about the normal; psi tilts its v axis toward the
     * normal.
     */
    private static void rune(int k, double px, double py, double pz, double g,
                             double phi, double psi, double q,
                             int core, int under, double alpha, double L, double wmul) {
        if (alpha <= 0.003 || q <= 0.0) return;
        double cp = Math.cos(phi), sp = Math.sin(phi);
        double ax = f1x * cp + f2x * sp, ayy = f1y * cp + f2y * sp, az = f1z * cp + f2z * sp;
        double bx = -f1x * sp + f2x * cp, byy = -f1y * sp + f2y * cp, bz = -f1z * sp + f2z * cp;
        double cf = Math.cos(psi), sf = Math.sin(psi);
        double bpx = bx * cf + tnx * sf, bpy = byy * cf + tny * sf, bpz = bz * cf + tnz * sf;
        // Six glyphs; the min guards a hash of exactly 1.0.
        Stroke[] st = GLYPHS[Math.min(5, (int) (6 * EvoShared.hash(id, 5400 + k)))];
        int m = st.length;
        double ws = WS[k] * wmul;
        // near the seat the glyph wraps onto its home sphere; lifted, it stays flat
        double seatW = measured ? 1 - EvoShared.smooth((L - SEAT[k]) / (0.35 * RHO[k] + 0.05)) : 0;
        double wrapR = RHO[k] + SEAT[k];
        for (int j = 0; j < m; j++) {
            // The q range is split evenly across strokes. With 3 strokes and q = 0.5, stroke 0 is
            // complete, stroke 1 is half drawn (0.5 * 3 - 1 = 0.5), and stroke 2 is not started.
            // The loop breaks at the first untouched stroke, so strokes always appear in array
            // order.
            double qj = EvoShared.clamp01(q * m - j);   // strokes draw in order
            if (qj <= 0) break;
            Stroke s = st[j];
            if (s.dot > 0) {
                point(k, px, py, pz, g, s.u[0], s.v[0], ax, ayy, az, bpx, bpy, bpz, seatW, wrapR);
                EvoShared.puff(qx, qy, qz, s.dot * g * 1.6, core, under, alpha * qj, 6);
                continue;
            }
            int n = s.u.length;
            // pos is measured in vertex units. With n = 9 and qj = 0.3, pos = 2.4, so vertices
            // 0..2 are copied and a fourth point is interpolated 40% of the way to vertex 3.
            double pos = qj * (n - 1);
            int i0 = Math.min(n - 1, (int) Math.floor(pos)), cnt = i0 + 1;
            double fr = pos - i0;
            // The interpolated tip is skipped when it would sit on vertex i0, which would
            // otherwise produce a zero-length segment.
            if (i0 < n - 1 && fr > 0.001) cnt++;
            // A strand needs at least two points; a stroke that has only just started draws
            // nothing.
            if (cnt < 2) continue;
            EvoShared.Strand sd = EvoShared.strand(cnt);
            for (int i = 0; i < cnt; i++) {
                double gu, gv, mi;
                if (i <= i0) { gu = s.u[i]; gv = s.v[i]; mi = i; }
                else { gu = EvoShared.lerp(s.u[i0], s.u[i0 + 1], fr);
                       gv = EvoShared.lerp(s.v[i0], s.v[i0 + 1], fr); mi = pos; }
                point(k, px, py, pz, g, gu, gv, ax, ayy, az, bpx, bpy, bpz, seatW, wrapR);
                // mi is fractional for the interpolated tip, so width keeps varying smoothly as
                // the tip advances. Width ranges from 0.6 * ws at the ends to 1.0 * ws at
                // mid-stroke. Every glyph polyline has at least 3 vertices, so n - 1 is never 0.
                double w = ws * (0.6 + 0.4 * Math.sin(Math.PI * mi / (n - 1))); // thickest mid-stroke
                // WT holds 12 entries, which covers the longest glyph stroke (9 vertices) plus the
                // tip point.
                WT[i] = w;
                sd.set(i, qx, qy, qz, 2.8 * w, under, 0.38 * alpha);
            }
            EvoShared.soft(sd);
            // wide soft underlay first, then the narrow core pass
            for (int i = 0; i < cnt; i++) sd.look(i, WT[i], core, alpha);
            EvoShared.hard(sd);
        }
    }

    /**
     * Places glyph-space (u,v) on the plane through (px, py, pz) spanned by
     * the given axes, then blends it by seatW onto the home sphere of radius
     * wrapR. The result goes to qx, qy, qz.
     */
    private static void point(int k, double px, double py, double pz, double g,
                              double gu, double gv,
                              double ax, double ayy, double az,
                              double bx, double byy, double bz, double seatW, double wrapR) {
        qx = px + g * (gu * ax + gv * bx);
        qy = py + g * (gu * ayy + gv * byy);
        qz = pz + g * (gu * az + gv * bz);
        if (seatW <= 0) return;
        double dx = qx - CX[k], dy = qy - CY[k], dz = qz - CZ[k];
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl < 1e-6) return;
        double s = wrapR / dl;
        qx = EvoShared.lerp(qx, CX[k] + dx * s, seatW);
        qy = EvoShared.lerp(qy, CY[k] + dy * s, seatW);
        qz = EvoShared.lerp(qz, CZ[k] + dz * s, seatW);
    }

    /** Thread from A to B: a three-point soft strand, blush at A, pink toward B. */
    private static void thread(double ax, double ay, double az, double bx, double by, double bz,
                               double w, double alpha) {
        EvoShared.Strand s = EvoShared.strand(3);
        s.set(0, ax, ay, az, w, P_BLUSH, alpha);
        s.set(1, 0.5 * (ax + bx), 0.5 * (ay + by), 0.5 * (az + bz), w, P_PINK, alpha);
        s.set(2, bx, by, bz, w, P_PINK, alpha);
        EvoShared.soft(s);
    }

    /** The aura: one puff per body sphere, scaled up. */
    private static void outline(double scale, int color, double alpha, int sides) {
        if (alpha <= 0.003) return;
        for (int i = 0; i < sampleCount; i++) {
            // fade spheres the camera is close to or inside
            double dx = SX[i] - EvoShared.cam.x, dy = SY[i] - EvoShared.cam.y, dz = SZ[i] - EvoShared.cam.z;
            // The sphere is fully visible once the camera is at least 0.6 radius + 1.0 away from
            // its center, and it fades toward the 0.6 radius + 0.2 mark.
            double nr = EvoShared.smooth((Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.6 * SR[i] - 0.2) / 0.8);
            EvoShared.puff(SX[i], SY[i], SZ[i], SR[i] * scale, color, P_MAGENTA,
                alpha * nr, sides);
        }
    }

    /** Underlay color of a stroke: magenta, mixed with the second core color on
     *  every third knot in dual mode. */
    private static int under(int k) {
        // Checks only k % 3 == 2, so dual mode changes every third knot.
        return dual && (k % 3 == 2) ? EvoShared.mix(P_MAGENTA, st2Core, 0.5) : P_MAGENTA;
    }

    /** Fades out points close to the camera. */
    private static double near(double px, double py, double pz) {
        double dx = px - EvoShared.cam.x, dy = py - EvoShared.cam.y, dz = pz - EvoShared.cam.z;
        // The point is invisible within 0.25 of the camera and fully visible from 0.85 on.
        return EvoShared.smooth((Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.25) / 0.6);
    }

    // ------------------------------------------------------------------
    // Glyph stroke builders: straight bars, circular arcs, an inward coil
    // and single dots, in glyph space.
    // ------------------------------------------------------------------
    private static Stroke bar(double x0, double y0, double x1, double y1, int n) {
        double[] u = new double[n], v = new double[n];
        for (int i = 0; i < n; i++) {
            // n must be at least 2, otherwise this divides by zero.
            double f = (double) i / (n - 1);
            u[i] = EvoShared.lerp(x0, x1, f);
            v[i] = EvoShared.lerp(y0, y1, f);
        }
        return new Stroke(u, v, 0);
    }

    private static Stroke arc(double cx, double cy, double rad, double a0, double a1, int n) {
        double[] u = new double[n], v = new double[n];
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(EvoShared.lerp(a0, a1, (double) i / (n - 1)));
            u[i] = cx + rad * Math.cos(a);
            v[i] = cy + rad * Math.sin(a);
        }
        return new Stroke(u, v, 0);
    }

    private static Stroke coil() {
        double[] u = new double[9], v = new double[9];
        for (int m = 0; m < 9; m++) {
            // Starts at 90 degrees (the top) and turns 450 degrees (1.25 turns) over the 9 points,
            // with the radius shrinking from 0.80 to 0.18.
            double a = Math.toRadians(90 + 450 * m / 8.0);   // start at the top, 1.25 turns
            double rad = 0.80 - 0.62 * (m / 8.0);            // spiralling inward
            u[m] = rad * Math.cos(a);
            v[m] = rad * Math.sin(a);
        }
        return new Stroke(u, v, 0);
    }

    private static Stroke dot(double cx, double cy, double rad) {
        return new Stroke(new double[]{ cx }, new double[]{ cy }, rad);
    }
}
