package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.rig.BodyVolume;

/**
 * Ghost-style evolution aura: soul shells drawn from the body's measured spheres, wisps
 * rising from anchors on the body surface, and a pale mist on the floor, driven per phase.
 */
public final class EvoGhost {
    private EvoGhost() {}

    private static final int SOUL_WHITE = 0xFFF4F1FF, SPECTRE = 0xFFCFC4FF, LAVENDER = 0xFFAE92F0;
    private static final int VIOLET = 0xFF6A4CB4, DEEP = 0xFF3A2C6E, SOULFIRE = 0xFF8FF5E8;
    private static final int TEAL = 0xFF3FC2B8;
    private static final int ANCHORS = 48, FALLBACK = 9, MAX_SPHERES = 96;
    private static final int IDLE_WISPS = 8, RISERS = 40, GASPS = 8, GREAT = 10, STORM = 40;
    // build time after which the spawned shells and wisps stop advancing
    private static final double RETURN = 6.02;
    // wisp modes
    private static final int RISE = 0, GASP = 1, GREAT_WISP = 2, STORM_WISP = 3;

    // ── per-render state shared by the drivers below ──
    private static long id;
    /**
     * Half-width r is kept at no less than 0.3 h, and scale S at no less than 1.6 r, so very thin
     * rigs still get a visible aura.
     */
    private static double h, r, S, x, z, ay, gy;
    private static double hfx, hfy, hfz, fx, fy, fz;
    private static boolean dual;
    private static int st2Core;
    private static int ns;

    // body spheres, remeasured each render from BodyVolume (or a fallback stack)
    private static final double[] SX = new double[MAX_SPHERES], SY = new double[MAX_SPHERES],
            SZ = new double[MAX_SPHERES], SR = new double[MAX_SPHERES], HF = new double[MAX_SPHERES];
    // anchor points on the body surface, their outward unit normals and their exposure
    private static final double[] PX = new double[ANCHORS], PY = new double[ANCHORS], PZ = new double[ANCHORS],
        NX = new double[ANCHORS], NY = new double[ANCHORS], NZ = new double[ANCHORS],
        EXP = new double[ANCHORS];

    /** Path parameters read by at(mode, s), and its result. */
    private static int pk;
    private static double pReach, pRise, pSwirl, pTh0, pDir;
    private static double wx, wy, wz;

    // ───────────────────────── render ─────────────────────────

    public static void renderSolid(EvoCtx c) {}

    public static void render(EvoCtx c) {
        // Set before measure(), which uses x, z, ay, h and r to build the fallback spheres and the
        // anchors.
        id = c.id; h = c.h; r = Math.max(c.w * 0.5, 0.3 * h); S = Math.max(h, 1.6 * r);
        x = c.at.x; z = c.at.z; ay = c.at.y; gy = ay + 0.04;
        dual = c.dual;
        st2Core = c.st2.core();
        // Results arrive in fx/fy/fz, which build() overwrites later, so the chest point is copied
        // into hfx/hfy/hfz.
        front(x, ay + 0.55 * h, z, r); // chest focal point
        hfx = fx; hfy = fy; hfz = fz;
        measure(c);
        switch (c.phase) {
            case IDLE   -> idle(c, 1);
            case BUILD  -> build(c);
            case REVEAL -> reveal(c);
            default -> {}
        }
    }

    /** IDLE: a faint soul glow, a few wisps rising in slow succession and a pale mist at the
     *  feet; {@code fade} scales all of it. */
    private static void idle(EvoCtx c, double fade) {
        // During arrival the idle glow fades in over the first second of t; fade then scales it
        // further.
        double k0 = (c.arriving ? EvoShared.smooth(c.t / 1.0) : 1) * fade;
        if (k0 <= 0.003) return;
        double br = 0.5 + 0.5 * Math.sin(EvoShared.fsec * 3.0);
        soul(h * (0.03 + 0.025 * br), 1.03, 0.02 * h, (0.06 + 0.04 * br) * k0, 0, 6, 1);
        for (int j = 0; j < IDLE_WISPS; j++) {
            double life = 2.6 + 0.8 * EvoShared.hash(id, 6300 + j);
            double run = EvoShared.fsec / life + EvoShared.hash(id, 6310 + j);
            double q = EvoShared.frac(run);
            // The seed changes once per lifecycle, so each new rise picks a fresh anchor and
            // swirl; for example run 3.4 gives seed 3*23 + id.
            long seed = (long) Math.floor(run) * 23L + id;
            // Clamped because a hash of exactly 1 would index ANCHORS, past the end of the array.
            int k = Math.min(ANCHORS - 1, (int) (ANCHORS * EvoShared.hash(seed, 6320 + j)));
            double a = 0.75 * EvoShared.bell(q, 0, 0.15, 1) * EXP[k] * k0;
            if (a <= 0.003) continue;
            risePath(k, 1.1 * h, seed, j);
            wisp(6, RISE, q, 0.035, 0.045 * h + 0.02, SPECTRE, a, 0);
        }
        EvoShared.floorDisc(x, gy, z, 1.5 * r + 0.3 * h, 24, SPECTRE, DEEP, (0.1 + 0.05 * br) * k0);
    }

    /**
     * BUILD: the soul shell grows and lifts beat by beat, echo shells rise off each beat,
     * rising wisps multiply, each beat releases a burst of gasp wisps, a ray glow appears in
     * front of the raised soul, and near the end everything is pulled back into the body.
     */
    private static void build(EvoCtx c) {
        double t = c.t;
        double u = EvoShared.clamp01(t / 7.0);
        double b = EvoShared.beats(t);
        double since = EvoShared.sinceBeat(t);
        double thump = EvoShared.hb(t);
        // nb counts completed beats, and step eases from nb to nb+1 over the 0.22 s after each
        // beat, so the shell grows in steps.
        int nb = (int) Math.floor(b);
        double pulse = Math.exp(-since / 0.14);          // flash decay after each beat
        double step = nb + EvoShared.easeOut(Math.min(1.0, since / 0.22));
        double show = EvoShared.smooth(t / 0.2);
        // The implode spans the last 14% of the 7 s build, from t = 6.02 to t = 7.0, which is
        // where RETURN comes from.
        double implode = EvoShared.smooth((u - 0.86) / 0.14);
        double rays = EvoShared.smooth((t - 3.15) / 1.2);
        double strain = EvoShared.smooth((t - 4.4) / 1.5) * (1.0 - implode);
        // spawned shells and wisps stop advancing after RETURN
        double tFree = Math.min(t, RETURN);

        // the shell grows by completed beats, then drops back down over beats 10..12
        double out = 0.100 + 0.900 * Math.pow(Math.min(1.0, step / 9.0), 0.85);
        double dn = 0, wrench = 0;
        for (int j = 10; j <= 12; j++) {
            dn += EvoShared.smooth((t - EvoShared.BEAT_T[j]) / 0.14) / 3.0;
            // wrench is an exponential spike with a 0.1 s decay after each of beats 10 to 12, and
            // it briefly brightens the soul.
            if (t >= EvoShared.BEAT_T[j]) wrench = Math.max(wrench, Math.exp(-(t - EvoShared.BEAT_T[j]) / 0.1));
        }
        // Each of the three drop beats adds a third, so dn reaches 1 only after beat 12 and the
        // shell is then back at the body.
        dn = Math.min(1.0, dn);
        double Ly = cap(h * (0.05 + 0.33 * out + 0.08 * strain)
            * (1 + 0.3 * thump * (1 - implode)), 0.48 * h) * (1 - dn);
        double sig = 1.0 + (0.22 * out + 0.06 * thump) * (1 - dn);
        double aw = h * (0.04 + 0.06 * out + 0.05 * strain) * (1 - dn);
        double As = (0.10 + 0.10 * out + 0.10 * pulse + 0.06 * rays)
            * show * (1.0 + 0.8 * wrench);

        if (t < 0.25) idle(c, 1.0 - EvoShared.smooth(t / 0.25)); // idle glow fades out
        soul(Ly, sig, aw, As, 0.5 * implode, 8, 1);
        // echo shells from the last few beats rise and fade
        int nbF = (int) Math.floor(EvoShared.beats(tFree));
        // Only beats 0 to 9 spawn echoes, and only the last three of those, because each echo
        // lives at most 1.1 s.
        for (int n = Math.max(0, nbF - 2); n <= Math.min(9, nbF); n++) {
            if (tFree < EvoShared.BEAT_T[n]) continue;
            double tau = tFree - EvoShared.BEAT_T[n];
            if (tau > 1.1) continue;
            double outN = 0.100 + 0.900 * Math.pow(Math.min(1.0, (n + 1) / 9.0), 0.85);
            double pullE = EvoShared.smooth((implode - 0.2 * EvoShared.hash(id, 6400 + n)) / 0.5);
            double LyE = (h * (0.05 + 0.33 * outN) * 1.15 + 0.34 * h * EvoShared.easeOut(tau / 1.1))
                * (1 - pullE);
            double sigE = EvoShared.lerp((1.0 + 0.22 * outN) * (1 + 0.25 * tau), 1.0, pullE);
            double aE = 0.55 * As * (1 - EvoShared.smooth(tau / 1.1)) * EvoShared.smooth(tau / 0.08)
                * (1 + 0.5 * pullE);
            soul(LyE, sigE, 1.5 * aw, aE, 0.5 * pullE, 6, 2);
        }
        // rising wisps; the active count grows over the build
        double nW = 10 + 26 * EvoShared.smooth(t / 5.0);
        double runBase = EvoShared.ramp(tFree, 0.5, 1.3); // wisp clock
        double w0 = (0.05 * h + 0.02) * (1.0 + 0.3 * thump);
        for (int j = 0; j < RISERS; j++) {
            // slot fades wisp j in partially while nW passes j; the break is valid because slot
            // never grows as j grows.
            double slot = EvoShared.clamp(nW - j, 0, 1);
            if (slot <= 0) break;
            double life = 1.5 + 0.7 * EvoShared.hash(id, 6500 + j);
            double run = EvoShared.hash(id, 6510 + j) + runBase / life;
            double q = EvoShared.frac(run);
            long seed = (long) Math.floor(run) * 29L + id;
            int k = Math.min(ANCHORS - 1, (int) (ANCHORS * EvoShared.hash(seed, 6520 + j)));
            // Each wisp gets a hashed delay of up to 0.35 in implode, so they are pulled back at
            // staggered times instead of all together.
            double pull = EvoShared.smooth((implode - 0.35 * EvoShared.hash(id, 6540 + j)) / 0.5);
            double a = 0.85 * EvoShared.bell(q, 0, 0.15, 1) * EXP[k] * show * (0.75 + 0.25 * Math.sin(EvoShared.fsec * 11.0 + j))
                    * slot * (1 + 0.4 * pull) * (1 - EvoShared.smooth((pull - 0.85) / 0.15));
            if (a <= 0.003) continue;
            // In dual mode every fourth wisp takes the secondary core colour. Heads start as
            // SOULFIRE and blend fully to SPECTRE, moving toward SOULFIRE as the rays come in.
            int head = EvoShared.mix(dual && j % 4 == 3 ? st2Core : SOULFIRE, SPECTRE, 1 - rays);
            risePath(k, 1.5 * h * (0.8 + 0.4 * EvoShared.hash(seed, 6530 + j)), seed, j);
            wisp(7, RISE, q, 0.035, w0, head, a, pull);
        }
        // each beat releases eight wisps from body anchors; the implode pulls them back in
        for (int n = Math.max(0, nbF - 2); n <= Math.min(9, nbF); n++) {
            double tau = tFree - EvoShared.BEAT_T[n];
            if (tau < 0 || tau > 0.9) continue;
            // The seed depends only on the beat and the rig, so a beat's burst stays the same from
            // frame to frame.
            long seed = n * 41L + id;
            for (int m = 0; m < GASPS; m++) {
                int k = Math.min(ANCHORS - 1, (int) (ANCHORS * EvoShared.hash(seed, 6600 + m)));
                double pull = EvoShared.smooth((implode - 0.35 * EvoShared.hash(seed, 6650 + m)) / 0.5);
                double a = 0.90 * (1 - EvoShared.smooth(tau / 0.9)) * EvoShared.smooth(tau / 0.04)
                    * EXP[k] * (1 + 0.4 * pull) * (1 - EvoShared.smooth((pull - 0.85) / 0.15));
                if (a <= 0.003) continue;
                pk = k;
                pTh0 = EvoShared.TAU * EvoShared.hash(seed, 6610 + m);
                wisp(5, GASP, tau, 0.040, 0.06 * h + 0.02, SOUL_WHITE, a, pull);
            }
        }
        // ray glow in front of the raised soul
        if (rays > 0.003 && dn < 1) {
            front(x, ay + 0.55 * h * sig + Ly, z, 0.5 * r);
            int rim = dual ? EvoShared.mix(TEAL, st2Core, 0.35) : SOULFIRE;
            EvoShared.puff(fx, fy, fz, S * (0.100 + 0.100 * rays + 0.060 * thump)
                * (1 - 0.5 * dn), SOUL_WHITE, rim, 0.75 * rays * (1 - dn), 16);
            EvoShared.puff(fx, fy, fz, S * (0.28 + 0.12 * rays), SOULFIRE, TEAL, 0.30 * rays * (1 - dn), 20);
        }

        // chest glow, swelling into the implode, and the floor mist breathing under it
        EvoShared.puff(hfx, hfy, hfz, S * (0.100 + 0.060 * u + 0.320 * implode), SOUL_WHITE, SPECTRE,
            Math.min(1, (0.12 + 0.15 * u) * show + implode), 20);
        double breathA = (0.12 + 0.10 * u) * (1 - 0.5 * implode);
        EvoShared.floorDisc(x, gy, z, (1.5 * r + 0.3 * h) * (1 + 0.5 * out), 32, SPECTRE, DEEP, breathA * show);
    }

    /** REVEAL: a white flash at the chest, an expanding soul, great wisps spiraling up, a
     *  storm of smaller wisps, a widening floor ring, then a small glow as it settles. */
    private static void reveal(EvoCtx c) {
        double v = c.v;
        // The reveal lasts 3 s, and v is its 0 to 1 progress.
        double tt = 3.0 * v;                                  // reveal time in seconds
        double end = 1 - EvoShared.smooth((v - 0.85) / 0.15);
        double fl = 1 - EvoShared.smooth(tt / 0.4);          // flash fade
        // flash around the chest
        EvoShared.puff(hfx, hfy, hfz, S * (1.0 + 2.4 * (1 - fl)), SOUL_WHITE, SPECTRE, fl, 32);
        EvoShared.puff(hfx, hfy, hfz, S * (2.0 + 3.0 * (1 - fl)), LAVENDER, VIOLET, 0.5 * fl, 32);
        // the soul expands and rises, whitened at first
        soul(h * (0.08 + 0.55 * EvoShared.easeOut(tt / 0.55)),
                1.05 + 0.45 * EvoShared.easeOut(tt / 0.6), 0.06 * h,
                0.42 * (1 - EvoShared.smooth((tt - 0.15) / 0.75)), 0.6 * (1 - EvoShared.smooth(tt / 0.4)), 8, 1);
        // great wisps, staggered
        for (int i = 0; i < GREAT; i++) {
            // Great wisps start 75 ms apart from 50 ms on; wisp 9 starts at tt = 0.725.
            double tau = tt - (0.05 + 0.075 * i);
            if (tau < 0) continue;
            int k = Math.min(ANCHORS - 1, (int) (ANCHORS * EvoShared.hash(id, 6700 + i)));
            double a = 0.95 * EvoShared.smooth(tau / 0.06) * (1 - EvoShared.smooth((tt - (1.9 + 0.05 * i)) / 0.5))
                    * EXP[k] * end;
            if (a <= 0.003) continue;
            pk = k;
            pTh0 = EvoShared.TAU * EvoShared.hash(id, 6710 + i);
            pDir = EvoShared.hash(id, 6720 + i) < 0.5 ? -1 : 1;
            wisp(9, GREAT_WISP, tau, 0.050, 0.1 * h + 0.03, SOULFIRE, a, 0);
        }
        // storm wisps with hashed start times
        for (int m = 0; m < STORM; m++) {
            double emit = 0.03 + 0.40 * EvoShared.hash(id, 6800 + m);
            double tau = tt - emit;
            if (tau < 0) continue;
            int k = Math.min(ANCHORS - 1, (int) (ANCHORS * EvoShared.hash(id, 6810 + m)));
            double a = 0.85 * EvoShared.smooth(tau / 0.05) * (1 - EvoShared.smooth((tau - 0.4) / (1.0 + 0.4
                    * EvoShared.hash(id, 6820 + m)))) * EXP[k] * end;
            if (a <= 0.003) continue;
            pk = k;
            pTh0 = EvoShared.TAU * EvoShared.hash(id, 6815 + m);
            wisp(6, STORM_WISP, tau, 0.050, 0.05 * h + 0.02,
                    dual && m % 4 == 3 ? st2Core : SPECTRE, a, 0);
        }
        // widening floor ring
        EvoShared.floorDisc(x, gy, z, r * (1.2 + 4.0 * EvoShared.easeOut(tt / 0.8)), 40,
                SPECTRE, LAVENDER, 0.35 * (1 - EvoShared.smooth(tt / 1.0)));
        // small lingering soul as the reveal settles
        soul(0.03 * h, 1.04, 0.02 * h, 0.10 * EvoShared.smooth((tt - 0.6) / 0.4)
            * (1 - EvoShared.smooth((v - 0.7) / 0.3)), 0, 6, 1);
        EvoShared.puff(hfx, hfy, hfz, 0.7 * S, LAVENDER, VIOLET, 0.35 * (1 - EvoShared.smooth(v)), 24);
    }

    // ───────────────────────── shared drivers ─────────────────────────

    /**
     * Loads the body spheres from BodyVolume (at least three, all finite) or falls back to a
     * stack of nine, then places the surface anchors with their normals and exposure.
     */
    private static void measure(EvoCtx c) {
        BodyVolume.Shape s = BodyVolume.body(c.id);
        int n = s == null ? 0 : Math.min(s.count(), MAX_SPHERES);
        boolean measured = n >= 3;
        // A single non-finite sphere rejects the whole measurement, and the code falls back to the
        // stack.
        for (int i = 0; measured && i < n; i++) {
            double cx = s.cx(i), cy = s.cy(i), cz = s.cz(i), cr = s.radius(i);
            if (!Double.isFinite(cx) || !Double.isFinite(cy)
                    || !Double.isFinite(cz) || !Double.isFinite(cr)) {
                measured = false;
            } else {
                SX[i] = cx;
                SY[i] = cy;
                SZ[i] = cz;
                // The radius is floored at 0.01 so anchors and puffs never collapse to a point.
                SR[i] = Math.max(0.01, cr);
            }
        }
        // Entries left over from a larger previous count stay in the arrays but are ignored,
        // because ns bounds every loop.
        if (measured) ns = n;
        else {
            // fallback: nine spheres stacked along the body axis, widest in the middle
            ns = FALLBACK;
            for (int j = 0; j < FALLBACK; j++) {
                // q runs from -1 to 1 over the nine spheres, so the radii follow a semicircle
                // profile that peaks at j = 4.
                double q = j / 4.0 - 1.0;
                SX[j] = x;
                SY[j] = ay + h * (0.12 + 0.76 * j / 8.0);
                SZ[j] = z;
                SR[j] = 0.92 * r * (0.45 + 0.55 * Math.sqrt(Math.max(0, 1 - q * q))) + 0.06 * h;
            }
        }
        // HF holds the height fraction from 0 at the feet to 1 at the head; a zero h would make
        // this NaN.
        for (int i = 0; i < ns; i++) HF[i] = EvoShared.clamp01((SY[i] - ay) / h);

        double ex = 0.92 * r, ey = 0.5 * h, ecy = ay + 0.5 * h;
        for (int k = 0; k < ANCHORS; k++) {
            // Uniform direction on the unit sphere: a uniform z in [-1, 1] with a uniform azimuth.
            double zz = 2 * EvoShared.hash(id, 6000 + k) - 1, az = EvoShared.TAU * EvoShared.hash(id, 6050 + k);
            double ring = Math.sqrt(Math.max(0, 1 - zz * zz));
            double dx = ring * Math.cos(az), dy = zz, dz = ring * Math.sin(az);
            if (measured) {
                // each anchor sits on a hashed sphere, in a hashed direction
                int best = Math.min(ns - 1, (int) (EvoShared.hash(id, 6100 + k) * ns));
                double rho = SR[best];
                PX[k] = SX[best] + dx * rho;
                PY[k] = SY[best] + dy * rho;
                PZ[k] = SZ[best] + dz * rho;
                NX[k] = dx;
                NY[k] = dy;
                NZ[k] = dz;
                double out = 0.04 + 0.06 * rho;
                // exposure: clearance just outside the anchor, fully exposed when unknown
                double e = s.clearance(
                        PX[k] + dx * out, PY[k] + dy * out, PZ[k] + dz * out,
                        0.0, 0.05 + 0.25 * rho);
                // A negative clearance means unknown, and the anchor is treated as fully exposed.
                EXP[k] = e < 0 ? 1 : e;
            } else {
                PX[k] = x + dx * ex;
                PY[k] = ecy + dy * ey;
                PZ[k] = z + dz * ex;
                // The ellipsoid normal is its gradient (x/a², ...); since d is already divided
                // once, dividing by the axes again gives that direction.
                double gx = dx / ex, gy = dy / ey, gz = dz / ex,
                        gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
                NX[k] = gx / gl;
                NY[k] = gy / gl;
                NZ[k] = gz / gl;
                // In the fallback, exposure only hides anchors within a few percent of h of the
                // floor.
                EXP[k] = EvoShared.smooth((PY[k] - ay - 0.03 * h) / (0.04 * h));
            }
        }
    }

    /**
     * Moves the point (px, py, pz) toward the camera by up to {@code by}, at most halfway;
     * the result lands in fx/fy/fz.
     */
    private static void front(double px, double py, double pz, double by) {
        double dx = EvoShared.cam.x - px, dy = EvoShared.cam.y - py, dz = EvoShared.cam.z - pz;
        double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Capping at half the distance keeps the point from reaching or passing the camera; a
        // camera sitting on the point leaves it in place.
        double k = m < 1.0E-4 ? 0 : Math.min(by, 0.5 * m) / m;
        fx = px + dx * k;
        fy = py + dy * k;
        fz = pz + dz * k;
    }

    /**
     * Soft limit: unchanged up to 75% of {@code limit}, then easing toward {@code limit}.
     */
    private static double cap(double v, double limit) {
        double knee = 0.75 * limit, room = limit - knee;
        // Continuous at the knee, with slope 1 there. Example: with limit 1 and v = 2, the result
        // is 0.75 + 0.25(1 - e^-5), about 0.998.
        return v <= knee ? v : knee + room * (1 - Math.exp(-(v - knee) / room));
    }

    /**
     * soul — one puff per body sphere (every {@code stride}-th), spread by {@code sig} about the
     * body axis, lifted by {@code Ly} and swayed sideways by up to {@code aw}; {@code whiten}
     * blends the color toward white.
     */
    private static void soul(double Ly, double sig, double aw, double A, double whiten, int n, int stride) {
        if (A <= 0.003) return;
        // Phase from the rig id only, so different rigs sway out of step while each one stays
        // steady between frames.
        double ph = EvoShared.TAU * EvoShared.hash(id, 6200);
        for (int i = 0; i < ns; i += stride) {
            double f = HF[i];
            double sw = aw * Math.pow(f, 1.5); // bases barely swing, the top sways most
            double qx = x + (SX[i] - x) * sig + sw * Math.sin(1.3 * EvoShared.fsec + 2.1 * f + ph);
            double qy = ay + (SY[i] - ay) * sig + Ly;
            double qz = z + (SZ[i] - z) * sig + sw * Math.cos(1.1 * EvoShared.fsec + 1.7 * f + ph);
            double rho = 1.12 * SR[i] * sig;
            // fade out when the camera is inside or close to the shell
            double dx = qx - EvoShared.cam.x, dy = qy - EvoShared.cam.y, dz = qz - EvoShared.cam.z;
            double a = A * (0.55 + 0.75 * f)
                * EvoShared.smooth((Math.sqrt(dx * dx + dy * dy + dz * dz)
                - rho - 0.2) / 0.8);
            EvoShared.puff(qx, qy, qz, 1.15 * rho,
                    EvoShared.mix(EvoShared.mix(SPECTRE, SOUL_WHITE, 0.3 + 0.4 * f), 0xFFFFFFFF, whiten),
                    LAVENDER, a, n);
        }
    }

    /** Publishes a RISE path from anchor k: out along its normal, up by {@code rise}, with a
     *  hashed swirl start and direction. */
    private static void risePath(int k, double rise, long seed, int j) {
        pk = k;
        pRise = rise;
        pReach = 0.18 * h + 0.2 * r;
        pSwirl = 0.10 * h + 0.2 * r;
        pTh0 = EvoShared.TAU * EvoShared.hash(seed, 6330 + j);
        pDir = EvoShared.hash(seed, 6340 + j) < 0.5 ? -1 : 1;
    }

    /** Evaluates the published path for MODE at parameter s into wx/wy/wz. Modes: 0 RISE,
     *  1 GASP, 2 GREAT, 3 STORM. */
    private static void at(int mode, double s) {
        // Reads the shared pk/p* fields, so the caller must set them for this mode before calling.
        int k = pk;
        double out, up, rad, th;
        switch (mode) {
            case 0 -> {
                out = pReach * Math.pow(s, 0.7);
                up = pRise * Math.pow(s, 1.25);
                rad = pSwirl * s;
                th = pTh0 + 5.5 * s * pDir;
            }
            case 1 -> {
                out = (0.30 * h + 0.25 * r) * (1 - Math.exp(-3.0 * s));
                up = 0.55 * h * s;
                rad = 0.15 * h * s;
                th = pTh0;
            }
            case 2 -> {
                out = (0.25 * h + 0.25 * r) * (1 - Math.exp(-2.0 * s));
                up = 3.2 * h * (1 - Math.exp(-1.1 * s));
                rad = (0.20 * h + 0.30 * r) * (1 - Math.exp(-2.5 * s)) + 0.6 * h * (1 - Math.exp(-1.2 * s));
                th = pTh0 + pDir * (2.2 * s + 0.8 * s * s);
            }
            default -> {
                out = (0.45 * h + 0.30 * r) * (1 - Math.exp(-2.5 * s));
                up = 0.9 * h * Math.pow(s, 1.1);
                rad = 0.25 * h * s;
                th = pTh0;
            }
        }
        wx = PX[k] + NX[k] * out + Math.cos(th) * rad;
        wy = PY[k] + NY[k] * out + up;
        wz = PZ[k] + NZ[k] * out + Math.sin(th) * rad;
    }

    /** One wisp: an n-point trail along the path from {@code s0} back in {@code ds} steps,
     *  plus a head glow; {@code swirl} pulls the trail back toward its anchor. */
    private static void wisp(int n, int mode, double s0, double ds, double w0, int head, double alpha, double swirl) {
        at(mode, s0);
        double dx = wx - EvoShared.cam.x, dy = wy - EvoShared.cam.y, dz = wz - EvoShared.cam.z;
        double a = alpha * EvoShared.smooth((Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.3) / 0.8);
        if (a <= 0.003) return;
        int k = pk;
        EvoShared.Strand s = EvoShared.strand(n);
        for (int m = 0; m < n; m++) {
            // Clamped at 0 so the tail of a young wisp bunches at the anchor instead of extending
            // backwards past it.
            at(mode, Math.max(0, s0 - m * ds));
            double px = wx, py = wy, pz = wz;
            if (swirl > 0) {
                px = EvoShared.lerp(px, PX[k], swirl);
                py = EvoShared.lerp(py, PY[k], swirl);
                pz = EvoShared.lerp(pz, PZ[k], swirl);
            }
            // n must be at least 2, or this divides by zero; every caller passes 5 or more.
            double f = (double) m / (n - 1); // 0 = head .. 1 = tail
            int col = f <= 0.3333333333333333 ? EvoShared.mix(head, SPECTRE, 3 * f)
                    : f <= 0.6666666666666666 ? EvoShared.mix(SPECTRE, LAVENDER, 3 * f - 1)
                    : EvoShared.mix(LAVENDER, VIOLET, 3 * f - 2);
            if (swirl > 0) col = EvoShared.mix(col, SOUL_WHITE, swirl); // reabsorbing wisps glow
            s.set(m, px, py, pz, w0 * Math.pow(1.0 - f, 0.8) + 0.006, col, a * Math.pow(1.0 - f, 1.2));
        }
        // The head puff reads s.p[0], so it uses the position after soft() has run.
        EvoShared.soft(s);
        // the head itself is a second, brighter glow at the front of the trail
        EvoShared.puff(s.p[0].x, s.p[0].y, s.p[0].z, 0.9 * w0, SOUL_WHITE,
                swirl > 0 ? EvoShared.mix(head, SOUL_WHITE, swirl) : head, a, 6);
    }
}
