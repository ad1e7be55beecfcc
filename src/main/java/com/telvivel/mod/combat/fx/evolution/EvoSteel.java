package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.rig.BodyVolume;

/**
 * <b>Steel — the quenching of the iron.</b>
 *
 * <p>IDLE: a few glints wink over the body above a quiet floor disc, with a
 * soft warm glow at the head.
 *
 * <p>BUILD: every beat strikes the body. Heat patches spread from each strike
 * and climb with the heat level, strikes flash and throw spark fans, a
 * grinding spray runs off the silhouette edges, and at the end filings and
 * sparks are drawn into the head as the body implodes.
 *
 * <p>REVEAL: the quench. A white flash, steam clouds and jets off the body,
 * tempering colours running over the patches from the centre outward, a
 * white glint sweeping across the body, a glint and halo at its top, last
 * sparks falling to the floor and a few cooling glints.
 */
public final class EvoSteel {

    private EvoSteel() {
    }

    // ═════════════════════════════ palette ═════════════════════════════════
    private static final int H_CHERRY = 0xFF9E1A16, H_RED  = 0xFFD8381A;
    private static final int H_ORANGE = 0xFFFF7E26, H_YELLOW = 0xFFFFCF55;
    private static final int H_WHITE  = 0xFFFFF7E6;
    private static final int SP_HOT   = 0xFFFFF5CC, SP_GOLD  = 0xFFFFC24A;
    private static final int SP_RED   = 0xFFFF6418, SILVER   = 0xFFD9E0EA;
    private static final int STEEL_BLUE = 0xFF7F9CC4, GLINT  = 0xFFF5FAFF;
    private static final int PALE_BLUE  = 0xFFA2C8F2;
    private static final int STEAM      = 0xFFEEF3F8;

    // tempering colours, hot to cool
    private static final int[] TEMPER = {
            H_WHITE, 0xFFF2DE8C, 0xFFE3AE48, 0xFFC27A42, 0xFF9B5BC4,
            0xFF4E6EE6, PALE_BLUE, SILVER };

    // ═════════════════════════════ structure ════════════════════════════════
    /** End of the grinding phase: filings start here and magnet sparks stop their clock. */
    private static final double CAVE = 6.02;
    private static final int PATCHES = 56;     // heat-patch anchors
    private static final int RANKS   = 10;     // strike sites
    private static final int TAPS    = 6;      // tap sites
    private static final int FAN     = 26;     // sparks per strike fan
    private static final int TAP_FAN = 8;      // sparks per tap fan
    private static final int EDGES   = 24;     // grinding edge sites
    private static final int PER_STREAM = 6;   // spray heads per edge
    private static final int FILINGS = 20;
    private static final int WINKS   = 4;
    private static final int STEAM_N = 40, JETS = 16, LAST_SPARKS = 22;
    private static final int COOLING = 12, SHINE_NODES = 13;

    // seed salts
    private static final int SALT_HEAT = 8000, SALT_STRIKE = 8100;
    private static final int SALT_TAP  = 8150, SALT_EDGE   = 8300;
    private static final int SALT_WINK = 8500, SALT_STEAM  = 8600;
    private static final int SALT_LAST = 8650, SALT_COOL   = 8700;

    // glint and jet profiles
    private static final double[] GLINT_W = {0.02, 0.06, 0.12, 0.06, 0.02};
    private static final double[] GLINT_A = {0.0, 0.6, 1.0, 0.6, 0.0};
    private static final double[] JET_A   = {0.2, 1.0, 0.7, 0.0};

    /** Spark velocity drag. */
    private static final double DRAG = 1.4;

    // ═══════════════════════ body volume (per frame) ═══════════════════════
    private static final int MAX_SPHERES = 96;
    private static final double[] CUM_R2  = new double[MAX_SPHERES];

    // heat-patch anchors
    private static final double[] ANCHOR_X = new double[PATCHES];
    private static final double[] ANCHOR_Y = new double[PATCHES];
    private static final double[] ANCHOR_Z = new double[PATCHES];
    private static final double[] ANCHOR_NX = new double[PATCHES];
    private static final double[] ANCHOR_NY = new double[PATCHES];
    private static final double[] ANCHOR_NZ = new double[PATCHES];
    private static final double[] ANCHOR_RI = new double[PATCHES];

    // strike sites
    private static final double[] STRIKE_X = new double[RANKS];
    private static final double[] STRIKE_Y = new double[RANKS];
    private static final double[] STRIKE_Z = new double[RANKS];
    private static final double[] STRIKE_NX = new double[RANKS];
    private static final double[] STRIKE_NY = new double[RANKS];
    private static final double[] STRIKE_NZ = new double[RANKS];
    private static final double[] STRIKE_RI = new double[RANKS];

    // tap sites
    private static final double[] TAP_X = new double[TAPS];
    private static final double[] TAP_Y = new double[TAPS];
    private static final double[] TAP_Z = new double[TAPS];
    private static final double[] TAP_NX = new double[TAPS];
    private static final double[] TAP_NY = new double[TAPS];
    private static final double[] TAP_NZ = new double[TAPS];
    private static final double[] TAP_RI = new double[TAPS];

    private static BodyVolume.Shape shape;
    private static int spheres;

    // ═══════════════════════════ per-frame flags ════════════════════════════
    private static long id;
    private static boolean dual;
    private static int accent;

    // ═══════════════════════════ avatar standard ════════════════════════════
    private static double height, radius, scale;
    private static double refRadius;
    private static double anchorX, anchorY, anchorZ;
    private static double groundY, bodyX, bodyY, bodyZ; // body centre
    private static double viewX = 1, viewZ;            // body->camera (heading)
    private static double headX, headY, headZ;

    // per-frame scratch
    private static double clock, heatLevel, implode;
    private static double pointX, pointY, pointZ;      // hide() output
    private static double normalX, normalY, normalZ;
    private static double pointRadius;
    private static double eyeX, eyeY, eyeZ;            // toEye() output
    private static double sparkX, sparkY, sparkZ;      // sparkAt() output

    // ════════════════════════════════ dispatch ══════════════════════════════
    public static void render(EvoCtx c) {
        measure(c);
        switch (c.phase) {
            case IDLE   -> idle(c);
            case BUILD  -> build(c);
            case REVEAL -> reveal(c);
        }
    }

    /** No solid pass; everything here is particles. */
    public static void renderSolid(EvoCtx c) {
    }

    // ═══════════════════════════════ measure ════════════════════════════════
    private static void measure(EvoCtx c) {
        id = c.id;
        dual = c.dual;
        // Dual form takes the second style's core colour when its luma is at least 0.35, otherwise
        // its accent, so dim cores do not tint the glints.
        accent = !dual ? PALE_BLUE
                : luma(c.st2.core()) >= 0.35 ? c.st2.core() : c.st2.accent();
        height = c.h;
        // The radius is at least 0.3 of the height, so thin bodies still get a usable column.
        // scale then covers whichever of height or 1.4·radius is larger.
        radius = Math.max(c.w * 0.5, 0.30 * height);
        scale = Math.max(height, 1.4 * radius);
        refRadius = Math.max(0.55 * height, 1.05 * Math.max(radius, c.reach));
        anchorX = c.at.x;
        anchorY = c.at.y;
        anchorZ = c.at.z;
        groundY = anchorY + 0.03;
        // face horizontally toward the camera
        double dx = EvoShared.cam.x - anchorX, dz = EvoShared.cam.z - anchorZ;
        double dl = Math.sqrt(dx * dx + dz * dz);
        // When the camera is straight above the anchor there is no horizontal heading, so the view
        // direction falls back to +X.
        if (dl < 1.0E-4) {
            viewX = 1;
            viewZ = 0;
        } else {
            viewX = dx / dl;
            viewZ = dz / dl;
        }
        body(c.id);
        if (shape == null) {
            toEye(anchorX, anchorY + 0.55 * height, anchorZ, radius);
        } else {
            toEye(bodyX, bodyY, bodyZ,
                    Math.max(0.5 * radius, 0.05 + depthToHide(bodyX, bodyY, bodyZ)));
        }
        headX = eyeX;
        headY = eyeY;
        headZ = eyeZ;
    }

    // ══════════════════════════════════ idle ════════════════════════════════
    private static void idle(EvoCtx c) {
        double breath = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);
        double arrive = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1;
        winks(arrive);
        EvoShared.floorDisc(anchorX, groundY, anchorZ, 1.4 * radius, 36,
                SILVER, STEEL_BLUE, (0.12 + 0.06 * breath) * arrive);
        // the patient Steel glows softly from within — almost warm, almost not
        EvoShared.puff(headX, headY, headZ, 0.16 * height,
                H_RED, H_CHERRY, (0.10 + 0.08 * breath) * arrive, 16);
    }

    /** Little glints wink over the body. */
    private static void winks(double fade) {
        if (fade <= 0.003) {
            return;
        }
        for (int k = 0; k < WINKS; k++) {
            double life = 2.3 + 0.9 * EvoShared.hash(id, SALT_WINK + 10 + k);
            double run = EvoShared.fsec / life + EvoShared.hash(id, SALT_WINK + 20 + k);
            double a = EvoShared.bell(EvoShared.frac(run), 0.00, 0.06, 0.22) * fade;
            if (a <= 0.003) {
                continue;
            }
            // floorMod keeps the salt bounded and non-negative, so the spots repeat every 1000
            // laps.
            long lap = (long) Math.floor(run);
            // each lap moves the wink to another seeded spot
            hide(k, SALT_WINK + 37 * (int) Math.floorMod(lap, 1000L), 0.06, true);
            toEye(pointX, pointY, pointZ, 0.6 * pointRadius + 0.05);
            glint(eyeX, eyeY, eyeZ, 0.35 * scale,
                    (k & 1) == 0 ? GLINT : PALE_BLUE, 0.9 * a);
        }
    }

    // ══════════════════════════════ build ═══════════════════════════════════
    private static void build(EvoCtx c) {
        clock = c.t;
        double u = EvoShared.clamp01(clock / 7.0);
        double b = EvoShared.beats(clock);
        int nb = (int) Math.floor(b);
        double since = EvoShared.sinceBeat(clock);
        double leap = EvoShared.hb(clock);
        // heat level from the eased beat count: it only climbs, full after nine beats
        double stepB = nb + EvoShared.easeOut(Math.min(1.0, since / 0.2));
        heatLevel = 0.1 + 0.8 * Math.min(1.0, stepB / 9.0);
        // Implosion runs over the last 14% of the 7 s build, from 6.02 s to 7 s, which matches
        // CAVE.
        implode = EvoShared.smooth((u - 0.86) / 0.14);
        double show = EvoShared.smooth(clock / 0.2);
        double tFree = Math.min(clock, CAVE);
        // the last three beats pull the heat patches inward
        double g3 = 0;
        // Indexes 10 to 12 assume EvoShared.BEAT_T holds at least 13 entries. These are the three
        // head strikes that blows() handles as big.
        for (int j = 10; j <= 12; j++) {
            double tj = clock - EvoShared.BEAT_T[j];
            if (tj >= 0) {
                g3 += EvoShared.easeOut(tj / 0.12);
            }
        }

        // Anchors and sites are recomputed every frame because the body spheres can move. The
        // seeds keep them fixed relative to the body.
        anchors(PATCHES);
        // seeded strike and tap sites
        for (int n = 0; n < RANKS; n++) {
            hide(n, SALT_STRIKE, 0.06, true);
            STRIKE_X[n] = pointX; STRIKE_Y[n] = pointY; STRIKE_Z[n] = pointZ;
            STRIKE_NX[n] = normalX; STRIKE_NY[n] = normalY; STRIKE_NZ[n] = normalZ;
            STRIKE_RI[n] = pointRadius;
        }
        for (int n = 0; n < TAPS; n++) {
            hide(n, SALT_TAP, 0.06, true);
            TAP_X[n] = pointX; TAP_Y[n] = pointY; TAP_Z[n] = pointZ;
            TAP_NX[n] = normalX; TAP_NY[n] = normalY; TAP_NZ[n] = normalZ;
            TAP_RI[n] = pointRadius;
        }
        winks(1.0 - EvoShared.smooth(clock / 0.3));

        heat(nb, show, g3);
        blows(nb);
        // spark fans of the last few strikes; their clock stops at the end of the grinding
        int nbF = (int) Math.floor(EvoShared.beats(tFree));
        // Only the last four strikes' fans are drawn. Older sparks have outlived their 0.9 to 1.4
        // s life.
        for (int n = Math.max(0, nbF - 3); n <= Math.min(RANKS - 1, nbF); n++) {
            // Separate seeds per rank. The tap fan offsets by 5003 so it does not replay the
            // strike's spark pattern.
            long seed = (long) n * 71 + id;
            fan(STRIKE_X[n], STRIKE_Y[n], STRIKE_Z[n], STRIKE_NX[n], STRIKE_NY[n], STRIKE_NZ[n],
                    EvoShared.BEAT_T[n], FAN, seed, true, 1.0);
            // Only the first TAPS ranks have tap sites, so taps beyond index 5 would read past the
            // TAP arrays.
            if (n <= TAPS - 1) {
                fan(TAP_X[n], TAP_Y[n], TAP_Z[n], TAP_NX[n], TAP_NY[n], TAP_NZ[n],
                        EvoShared.BEAT_T[n] + 0.17, TAP_FAN, seed + 5003, true, 1.0);
            }
        }

        grinding(clock);

        // ground heat glow, lit in the heat's colors
        EvoShared.floorDisc(anchorX, groundY, anchorZ,
                radius * (1.3 + 0.9 * heatLevel) * (1.0 - 0.5 * implode), 40,
                heatC(heatLevel), H_CHERRY, (0.22 + 0.25 * heatLevel) * show + 0.30 * Math.exp(-since / 0.08));

        if (clock >= CAVE) {
            filings(clock - CAVE);
        }

        // hot metal breathing at the head
        EvoShared.puff(headX, headY, headZ,
                height * (0.12 + 0.06 * leap + 0.30 * implode),
                H_WHITE, heatC(heatLevel), Math.min(1.0, 0.22 + 0.3 * u + 0.3 * leap + implode), 20);
    }

    /** Heat patches on the body, lit by the heat level and by each strike's
     *  hot spot and travelling wave. */
    private static void heat(int nb, double show, double g3) {
        // g3 reaches at most 3, so the patches shrink toward the centre by up to 18%.
        double pull = 1.0 - 0.06 * g3;
        double wFront = 2.4 * refRadius, wWidth = 0.16 * refRadius;
        double spotR = 0.45 * refRadius;
        for (int k = 0; k < PATCHES; k++) {
            double spot = 0, wave = 0;
            // Only strikes up to the current beat and within the RANKS strike sites contribute;
            // head strikes 10 to 12 add no hot spot.
            for (int n = 0; n <= Math.min(RANKS - 1, nb); n++) {
                double tau = clock - EvoShared.BEAT_T[n];
                if (tau < 0) {
                    continue;
                }
                double cool = Math.exp(-tau / 0.90);      // strike heat cools off
                // Strikes older than about 5.6 s (e^(-tau/0.9) < 0.002) are skipped.
                if (cool < 0.002) {
                    continue;
                }
                double dx = ANCHOR_X[k] - STRIKE_X[n];
                double dy = ANCHOR_Y[k] - STRIKE_Y[n];
                double dz = ANCHOR_Z[k] - STRIKE_Z[n];
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                spot = Math.max(spot, Math.exp(-sq(d / spotR)) * cool);
                // The ring front expands toward 2.4·refRadius with a 0.14 s time constant, and its
                // brightness decays over 0.4 s.
                double front = wFront * (1.0 - Math.exp(-tau / 0.14));
                wave = Math.max(wave, Math.exp(-sq((d - front) / wWidth)) * Math.exp(-tau / 0.40));
            }
            // patches light up in seeded order as the heat level climbs, or
            // wherever a strike's hot spot reaches
            double live = Math.max(
                    EvoShared.smooth((1.7 * heatLevel - EvoShared.hash(id, SALT_HEAT + 50 + k)) / 0.12),
                    EvoShared.smooth(2.0 * spot));
            double a = Math.min(1.0, (0.22 + 0.45 * heatLevel + 0.55 * wave + 0.45 * spot) * live * show
                    * (1.0 + 0.6 * implode));
            if (a <= 0.003) {
                continue;
            }
            double hk = Math.min(1.0, heatLevel + 0.45 * spot + 0.35 * wave);
            // light lives ON the plate, slightly thinned toward the body
            toEye(bodyX + (ANCHOR_X[k] - bodyX) * pull,
                    bodyY + (ANCHOR_Y[k] - bodyY) * pull,
                    bodyZ + (ANCHOR_Z[k] - bodyZ) * pull,
                    0.6 * ANCHOR_RI[k] + 0.05);
            EvoShared.puff(eyeX, eyeY, eyeZ, rad((0.075 + 0.045 * EvoShared.hash(id, SALT_HEAT + 60 + k))
                    * scale * (1.0 + 0.35 * wave + 0.25 * implode)),
                    // the implosion whitens the patches
                    EvoShared.mix(heatC(hk), H_WHITE, implode), heatC(hk - 0.25), a, 8);
        }
    }

    /** Strikes: a puff and a quick glint at each recent strike site, plus a
     *  smaller tap echo. The last three beats strike at the head. */
    private static void blows(int nb) {
        // Upper bound 12 lets the head strikes through; indexes at or above RANKS never touch the
        // strike arrays.
        for (int n = Math.max(0, nb - 3); n <= Math.min(12, nb); n++) {
            double tau = clock - EvoShared.BEAT_T[n];
            if (tau < 0 || tau > 0.70) {
                continue;
            }
            // Beats 10 to 12 hit the head at a larger size instead of a seeded strike site.
            boolean big = n >= RANKS;
            double x, y, z;
            if (big) {
                x = headX;
                y = headY;
                z = headZ;
            } else {
                // the strike site, pulled toward the camera
                toEye(STRIKE_X[n], STRIKE_Y[n], STRIKE_Z[n],
                        0.6 * STRIKE_RI[n] + 0.05);
                x = eyeX;
                y = eyeY;
                z = eyeZ;
            }
            double base = scale * (0.20 + 0.10 * heatLevel);
            EvoShared.puff(x, y, z, base * (1.0 + 1.5 * (1.0 - Math.exp(-tau / 0.05))) * (big ? 2.2 : 1.0),
                    -1, heatC(heatLevel), Math.exp(-tau / 0.07), 16);
            glint(x, y, z, scale * (0.55 + 0.25 * heatLevel) * (big ? 1.8 : 1.0),
                    GLINT, Math.exp(-tau / 0.1));
            // the tap echo, 0.17 s after the strike
            double tap = tau - 0.17;
            if (n <= TAPS - 1 && tap >= 0) {
                toEye(TAP_X[n], TAP_Y[n], TAP_Z[n], 0.6 * TAP_RI[n] + 0.05);
                EvoShared.puff(eyeX, eyeY, eyeZ, 0.6 * base * (1.0 + 1.5 * (1.0 - Math.exp(-tap / 0.05))),
                        -1, heatC(heatLevel), 0.6 * Math.exp(-tap / 0.06), 16);
            }
        }
    }

    /** Upward spark fan from a strike point, spread around its normal. */
    private static void fan(double sx, double sy, double sz, double snx, double sny, double snz, double td,
                                   int count, long seed, boolean magnet, double fade) {
        for (int m = 0; m < count; m++) {
            double z1 = 2.0 * EvoShared.hash(seed, m + 30) - 1.0;
            double a1 = EvoShared.TAU * EvoShared.hash(seed, m + 60);
            double ring = Math.sqrt(Math.max(0, 1.0 - z1 * z1));
            double dx = snx + 0.75 * ring * Math.cos(a1);
            double dy = sny + 0.75 * z1 + 0.45;
            double dz = snz + 0.75 * ring * Math.sin(a1);
            double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dl < 1.0E-6) {
                dx = 0;
                dy = 1;
                dz = 0;
                dl = 1;
            }
            double sp = scale * (2.0 + 2.2 * EvoShared.hash(seed, m)) / dl;
            // The spark starts 0.05 out along the normal, off the surface.
            spark(sx + snx * 0.05, sy + sny * 0.05, sz + snz * 0.05,
                    dx * sp, dy * sp, dz * sp,
                    td, 0.9 + 0.5 * EvoShared.hash(seed, m + 120), m, seed, magnet, clock, fade);
        }
    }

    /** Grinding-wheel spray: spark streams running off the body's silhouette
     *  edges from 3.15 s until the end of the grinding phase. */
    private static void grinding(double time) {
        // Spray ramps in from 3.15 s, swells from 4.4 s and is cut off over 0.2 s at 6.02, the
        // same moment as CAVE.
        double grindK = EvoShared.smooth((time - 3.15) / 0.9) * (1.0 + 0.8 * EvoShared.smooth((time - 4.4) / 1.2))
                * (1.0 - EvoShared.smooth((time - 6.02) / 0.2));
        if (grindK <= 0.003) {
            return;
        }
        double run = 0.9 * EvoShared.ramp(time, 1.6, 3.4);
        for (int c = 0; c < EDGES; c++) {
            hide(c, SALT_EDGE, 0.06, false);
            double vx = EvoShared.cam.x - pointX, vy = EvoShared.cam.y - pointY, vz = EvoShared.cam.z - pointZ;
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (vl < 1.0E-4) {
                continue;
            }
            vx /= vl;
            vy /= vl;
            vz /= vl;
            // Edge weight peaks where the surface normal is nearly perpendicular to the view, i.e.
            // on the silhouette. It is zero once |n·v| ≥ 0.42.
            double wc = EvoShared.smooth((0.42 - Math.abs(normalX * vx + normalY * vy + normalZ * vz)) / 0.22);
            double open = 1.0;
            if (shape != null) {
                // A negative clearance is ignored and the stream stays fully open.
                float cl = shape.clearance(
                        pointX + normalX * 0.04,
                        pointY + normalY * 0.04,
                        pointZ + normalZ * 0.04,
                        0.0,
                        0.08);
                if (cl >= 0) {
                    open = cl;
                }
            }
            double w = wc * grindK * open;
            if (w < 0.01) {
                continue;
            }
            // The stream's tangent is normal × view, so the spray runs along the silhouette. The
            // seeded sign picks a direction for each edge.
            double tx = normalY * vz - normalZ * vy, ty = normalZ * vx - normalX * vz;
            double tz = normalX * vy - normalY * vx;
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            if (tl < 1.0E-6) {
                continue;
            }
            double sign = EvoShared.hash(id, SALT_EDGE + 50 + c) < 0.5 ? 1 : -1;
            tx *= sign / tl;
            ty *= sign / tl;
            tz *= sign / tl;
            toEye(pointX, pointY, pointZ, 0.6 * pointRadius + 0.05);
            EvoShared.puff(eyeX, eyeY, eyeZ, rad(0.10 * scale), SP_HOT, SP_GOLD, 0.85 * w, 8);

            double ox = pointX, oy = pointY, oz = pointZ, onx = normalX, ony = normalY, onz = normalZ;
            for (int j = 0; j < PER_STREAM; j++) {
                // Six heads are spaced evenly in phase along the stream, offset per edge so the
                // streams do not pulse in step.
                double q = EvoShared.frac(run + j / (double) PER_STREAM + EvoShared.hash(id, SALT_EDGE + 60 + c));
                double a = 0.95 * EvoShared.bell(q, 0, 0.06, 1) * w;
                if (a <= 0.003) {
                    continue;
                }
                EvoShared.Strand s = EvoShared.strand(3);
                for (int k = 0; k < 3; k++) {
                    double qk = Math.max(0, q - 0.035 * k);
                    // Positions follow a parabola: out along the tangent and the normal, and down
                    // by scale·qk².
                    s.set(k, ox + tx * 1.5 * scale * qk + onx * 0.35 * scale * qk, oy + ty * 1.5 * scale * qk + ony * 0.35 * scale * qk - 1.0 * scale * qk * qk,
                            oz + tz * 1.5 * scale * qk + onz * 0.35 * scale * qk,
                            k == 0 ? 0.022 * scale : k == 1 ? 0.015 * scale : 0, k == 0 ? SP_HOT : k == 1 ? SP_GOLD : SP_RED,
                            k == 0 ? a : k == 1 ? 0.5 * a : 0);
                }
                EvoShared.soft(s);
            }
        }
    }

    /** Filings drawn in toward the body while it implodes. */
    private static void filings(double tc) {
        for (int i = 0; i < FILINGS; i++) {
            // Phase accelerates (1.5·tc + 0.9·tc²) so filings rush faster toward the body as the
            // implosion proceeds.
            double ph = EvoShared.frac(EvoShared.hash(id, SALT_LAST + 150 + i) + 1.5 * tc + 0.9 * tc * tc);
            double a = 0.8 * implode * EvoShared.bell(ph, 0, 0.3, 1.0);
            if (a <= 0.003) {
                continue;
            }
            double ang = EvoShared.TAU * EvoShared.hash(id, SALT_LAST + 200 + i) + 1.4 * ph;
            double el = (EvoShared.hash(id, SALT_LAST + 250 + i) - 0.3) * 1.2;
            double ce = Math.cos(el), se = Math.sin(el);
            EvoShared.Strand s = EvoShared.strand(5);
            for (int k = 0; k < 5; k++) {
                double q = k / 4.0;
                double dd = 3.0 * scale * (1.0 - ph) + 0.5 * scale * (1.0 - q) + 0.6 * radius;
                // Clamped above the floor so filings never dip below ground.
                double x = bodyX + Math.cos(ang) * ce * dd, y = Math.max(groundY + 0.04, bodyY + 0.7 * se * dd);
                double z = bodyZ + Math.sin(ang) * ce * dd;
                double ex0 = x - EvoShared.cam.x, ey0 = y - EvoShared.cam.y, ez0 = z - EvoShared.cam.z;
                // fade out close to the camera
                double nearEye = EvoShared.smooth((Math.sqrt(ex0 * ex0 + ey0 * ey0 + ez0 * ez0) - 0.5) / 1.5);
                s.set(k, x, y, z, (0.012 + 0.04 * q) * scale, q > 0.6 ? -1 : STEEL_BLUE, a * q * nearEye);
            }
            EvoShared.soft(s);
        }
    }

    // ═════════════════════════════ reveal ════════════════════════════════════
    private static void reveal(EvoCtx c) {
        double v = c.v;
        // Maps the reveal progress v to seconds, assuming a 3 s reveal.
        double tt = 3.0 * v;
        anchors(PATCHES);

        // the quench flash
        double fl = 1.0 - EvoShared.smooth(tt / 0.35);
        EvoShared.puff(headX, headY, headZ, scale * (0.9 + 2.2 * (1.0 - fl)),
                -1, H_WHITE, fl, 32);
        EvoShared.puff(headX, headY, headZ, scale * (1.7 + 3.0 * (1.0 - fl)),
                SILVER, STEEL_BLUE, 0.5 * fl, 32);

        // steam clouds rising off the body, plus short early jets along the normals
        double steamA = 0.55 * EvoShared.smooth(tt / 0.04) * (1.0 - EvoShared.smooth((tt - 0.25) / 1.45));
        double jetA = 0.7 * EvoShared.smooth(tt / 0.03) * (1.0 - EvoShared.smooth(tt / 0.6));
        if (steamA > 0.003 || jetA > 0.003) {
            double e = EvoShared.easeOut(tt / 1.3);
            int steamC = EvoShared.mix(-1, STEAM, EvoShared.smooth(tt / 0.6));
            double jetLen = scale * (0.15 + 0.90 * EvoShared.easeOut(tt / 0.4));
            for (int k = 0; k < STEAM_N; k++) {
                hide(k, SALT_STEAM, 0.06, false);
                if (steamA > 0.003) {
                    toEye(pointX, pointY, pointZ, (0.6 * pointRadius + 0.05) * (1 - e));
                    double out = scale * (0.15 + 0.85 * e);
                    EvoShared.puff(eyeX + normalX * out, eyeY + normalY * out + 0.90 * scale * tt, eyeZ + normalZ * out,
                            rad((0.10 + 0.45 * e) * scale * (0.8 + 0.4 * EvoShared.hash(id, SALT_STEAM + 10 + k))),
                            steamC, STEEL_BLUE, steamA, 10);
                }
                if (k < JETS && jetA > 0.003) {
                    EvoShared.Strand s = EvoShared.strand(4);
                    for (int j = 0; j < 4; j++) {
                        double q = j / 3.0;
                        s.set(j, pointX + normalX * jetLen * q, pointY + normalY * jetLen * q,
                                pointZ + normalZ * jetLen * q, (0.05 + 0.10 * q) * scale,
                                EvoShared.mix(-1, STEAM, q), jetA * JET_A[j]);
                    }
                    EvoShared.soft(s);
                }
            }
        }

        // tempering colours run over the patches, centre first, with a pulse per beat
        double temperA = 0.6 * EvoShared.smooth(tt / 0.05) * (1.0 - EvoShared.smooth((tt - 0.85) / 0.55));
        if (temperA > 0.003) {
            double bp = 0;
            for (int i = 0; i < RANKS; i++) {
                // Ten tempering pulses, one every 75 ms, starting at 50 ms.
                double tb = 0.05 + 0.075 * i;
                if (tt >= tb) {
                    bp += Math.exp(-(tt - tb) / 0.05);
                }
            }
            double a = temperA * (0.8 + 0.25 * Math.min(1, bp));
            for (int k = 0; k < PATCHES; k++) {
                double dx = ANCHOR_X[k] - bodyX, dy = ANCHOR_Y[k] - bodyY, dz = ANCHOR_Z[k] - bodyZ;
                double rho = Math.min(1, Math.sqrt(dx * dx + dy * dy + dz * dz) / refRadius);
                // Patches farther from the centre start up to 0.10 s later and cover the 7 colour
                // steps in 0.72 s. The clamp plus min(7) keep i0 and i1 within TEMPER.
                double tk = 7.0 * EvoShared.clamp01((tt - 0.05 - 0.10 * rho) / 0.72);
                int i0 = Math.min(7, (int) Math.floor(tk)), i1 = Math.min(7, i0 + 1);
                toEye(ANCHOR_X[k], ANCHOR_Y[k], ANCHOR_Z[k], 0.6 * ANCHOR_RI[k] + 0.05);
                EvoShared.puff(eyeX, eyeY, eyeZ,
                        rad((0.08 + 0.04 * EvoShared.hash(id, SALT_HEAT + 60 + k)) * scale),
                        EvoShared.mix(TEMPER[i0], TEMPER[i1], tk - i0), TEMPER[i0], a, 8);
            }
        }

        // a white glint sweeps across the body
        double env = EvoShared.bell(tt, 0.48, 0.70, 1.00);
        if (env > 0.003) {
            shine(EvoShared.smooth((tt - 0.50) / 0.45), env);
        }

        // glint and halo at the top of the body
        double ringA = EvoShared.bell(tt, 0.92, 1.02, 1.55);
        double haloA = 0.35 * EvoShared.bell(tt, 0.92, 1.05, 1.60);
        if (ringA > 0.003 || haloA > 0.003) {
            // crown() leaves its point in eye*, which the glint and halo below read.
            crown();
            glint(eyeX, eyeY, eyeZ, scale * (0.9 + 0.5 * EvoShared.bell(tt, 0.95, 1.05, 1.50)),
                    GLINT, ringA);
            EvoShared.puff(eyeX, eyeY, eyeZ, 0.5 * scale, PALE_BLUE, STEEL_BLUE, haloA, 16);
        }

        // last ground sparks
        double lastFade = 1.0 - EvoShared.smooth((tt - 0.90) / 0.30);
        if (lastFade > 0.003) {
            // Distinct from the per-rank seeds used in build, so these sparks get their own
            // directions.
            long seed = id * 31 + SALT_LAST;
            for (int m = 0; m < LAST_SPARKS; m++) {
                hide(m, SALT_LAST, 0.06, true);
                double z1 = 2.0 * EvoShared.hash(seed, m + 30) - 1.0;
                double a1 = EvoShared.TAU * EvoShared.hash(seed, m + 60);
                double ring = Math.sqrt(Math.max(0, 1.0 - z1 * z1));
                double dx = normalX + 0.75 * ring * Math.cos(a1);
                double dy = normalY + 0.75 * z1 + 0.45;
                double dz = normalZ + 0.75 * ring * Math.sin(a1);
                double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Unlike fan(), a degenerate direction skips the spark rather than firing it
                // straight up.
                if (dl < 1.0E-6) {
                    continue;
                }
                double sp = scale * (2.0 + 2.2 * EvoShared.hash(seed, m)) / dl;
                spark(pointX + normalX * 0.05, pointY + normalY * 0.05, pointZ + normalZ * 0.05,
                        dx * sp, dy * sp, dz * sp, 0, 0.8 + 0.4 * EvoShared.hash(id, SALT_LAST + 10 + m),
                        m, seed, false, tt, lastFade);
            }
        }
        // cooling glints, seeded in time
        for (int i = 0; i < COOLING; i++) {
            double tb = 1.10 + 1.5 * EvoShared.hash(id, SALT_COOL + 10 + i);
            double a = EvoShared.bell(tt, tb, tb + 0.06, tb + 0.30);
            if (a <= 0.003) {
                continue;
            }
            hide(i, SALT_COOL, 0.06, true);
            toEye(pointX, pointY, pointZ, 0.6 * pointRadius + 0.05);
            // every third glint wears the accent
            glint(eyeX, eyeY, eyeZ, 0.3 * scale,
                    i % 3 == 0 ? accent : (i & 1) == 0 ? GLINT : PALE_BLUE, 0.9 * a);
        }

        // ground rest: steel standing on a quenched floor
        EvoShared.floorDisc(anchorX, groundY, anchorZ,
                radius * (1.3 + 1.6 * EvoShared.easeOut(tt / 0.9)), 40,
                SILVER, STEEL_BLUE, 0.4 * (1 - EvoShared.smooth(tt / 2.2)));
        EvoShared.puff(headX, headY, headZ, 0.7 * scale, SILVER, STEEL_BLUE,
                0.35 * (1.0 - EvoShared.smooth(v)), 24);
    }

    /** A white glint sweeping diagonally across the body, drawn only where it
     *  covers the body. */
    private static void shine(double sweepK, double env) {
        // sweep direction and its cross axis, tilted off the view axes
        double dsx = EvoShared.LEFT.x * 0.82 + EvoShared.UP.x * 0.57;
        double dsy = EvoShared.LEFT.y * 0.82 + EvoShared.UP.y * 0.57;
        double dsz = EvoShared.LEFT.z * 0.82 + EvoShared.UP.z * 0.57;
        double dsl = Math.sqrt(dsx * dsx + dsy * dsy + dsz * dsz);
        double bxx = -EvoShared.LEFT.x * 0.57 + EvoShared.UP.x * 0.82;
        double bxy = -EvoShared.LEFT.y * 0.57 + EvoShared.UP.y * 0.82;
        double bxz = -EvoShared.LEFT.z * 0.57 + EvoShared.UP.z * 0.82;
        double bxl = Math.sqrt(bxx * bxx + bxy * bxy + bxz * bxz);
        if (dsl < 1.0E-6 || bxl < 1.0E-6) {
            return;
        }
        double Rs = Math.max(0.60 * height, 1.2 * radius);
        double along = Rs * (-1.25 + 2.5 * sweepK);
        double cx = bodyX + dsx / dsl * along;
        double cy = bodyY + dsy / dsl * along;
        double cz = bodyZ + dsz / dsl * along;
        int haloC = EvoShared.mix(GLINT, accent, 0.25); // tinted with the accent
        EvoShared.Strand halo = EvoShared.strand(SHINE_NODES);
        boolean any = false;
        for (int j = 0; j < SHINE_NODES; j++) {
            // Nodes span ±1.3·Rs across the sweep axis, so the stroke reaches past the body on
            // both sides and onBody() trims it.
            double o = Rs * (-1.3 + 2.6 * j / (SHINE_NODES - 1));
            double x = cx + bxx / bxl * o, y = cy + bxy / bxl * o, z = cz + bxz / bxl * o;
            double m = onBody(x, y, z);      // the light only lives on him
            if (m > 0.003) {
                any = true;
            }
            toEye(x, y, z, shape == null ? 1.2 * radius
                    : Math.max(0.8 * radius, 0.05 + depthToHide(x, y, z)));
            halo.set(j, eyeX, eyeY, eyeZ, 0.30 * scale * m, haloC, 0.35 * m * env);
        }
        // A stroke with no node on the body is not drawn at all.
        if (!any) {
            return; // the whole stroke is off-body this tick
        }
        EvoShared.soft(halo);
        for (int j = 0; j < SHINE_NODES; j++) {
            // Recovers each node's coverage m from the width stored in the first pass, then
            // redraws the same strand as a thin bright core.
            double m = halo.w[j] / (0.30 * scale);
            halo.look(j, 0.08 * scale * m, GLINT, 0.95 * m * env);
        }
        EvoShared.soft(halo);
    }

    /** How much the view ray toward the point is covered by the body (0 open,
     *  1 fully covered), softened at sphere edges; without a shape, a soft
     *  ellipse around the body centre. */
    private static double onBody(double x, double y, double z) {
        if (shape == null) {
            double ux = x - bodyX, uy = y - bodyY, uz = z - bodyZ;
            double lx = ux * EvoShared.LEFT.x + uy * EvoShared.LEFT.y + uz * EvoShared.LEFT.z;
            double uy2 = ux * EvoShared.UP.x + uy * EvoShared.UP.y + uz * EvoShared.UP.z;
            double q = Math.sqrt(sq(lx / (1.10 * radius)) + sq(uy2 / (0.55 * height)));
            return 1.0 - EvoShared.smooth((q - 0.85) / 0.25);
        }
        double vx = x - EvoShared.cam.x, vy = y - EvoShared.cam.y, vz = z - EvoShared.cam.z;
        double d = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (d < 1.0E-4) {
            return 0;
        }
        vx /= d;
        vy /= d;
        vz /= d;
        double margin = 0.06 * scale, soft = 0.20 * scale, keep = 1.0;
        // Stops early once some sphere fully covers the ray. Only spheres in front of the camera
        // count.
        for (int i = 0; i < spheres && keep > 0; i++) {
            double ox = shape.cx(i) - EvoShared.cam.x, oy = shape.cy(i) - EvoShared.cam.y;
            double oz = shape.cz(i) - EvoShared.cam.z;
            double along = ox * vx + oy * vy + oz * vz;
            if (along <= 0) {
                continue;
            }
            double perp = Math.sqrt(Math.max(0, ox * ox + oy * oy + oz * oz - along * along));
            double rr = shape.radius(i) + margin;
            if (perp >= rr) {
                continue;
            }
            double inner = rr - Math.min(soft, rr);
            // Coverage is full within inner of the ray and falls off linearly over the outer soft
            // band, up to the sphere radius plus margin.
            keep = Math.min(keep, perp <= inner ? 0 : (perp - inner) / (rr - inner));
        }
        return 1.0 - keep;
    }

    /** Places eye* at the top of the body: the highest sphere, or above the
     *  anchor without a shape. */
    private static void crown() {
        if (shape == null) {
            toEye(anchorX, anchorY + 0.88 * height, anchorZ, 0.8 * radius);
            return;
        }
        // Highest sphere by its top (cy + r). The glint sits at 0.6·r above that sphere's centre.
        int top = 0;
        double best = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < spheres; i++) {
            double y = shape.cy(i) + shape.radius(i);
            if (y > best) {
                best = y;
                top = i;
            }
        }
        double rr = shape.radius(top);
        double x = shape.cx(top), y = shape.cy(top) + 0.60 * rr, z = shape.cz(top);
        toEye(x, y, z, Math.max(0.6 * rr + 0.05, 0.05 + depthToHide(x, y, z)));
    }

    /** One spark: a short strand along a dragged ballistic path that bounces
     *  along the floor after landing. In magnet mode its clock stops at CAVE
     *  and it is pulled into the head as the body implodes. */
    private static void spark(double p0x, double p0y, double p0z, double v0x, double v0y, double v0z,
                                     double td, double life, int m, long seed, boolean magnet, double now, double fade) {
        // In magnet mode the flight clock freezes at CAVE. The spark then holds its position while
        // pull() draws it into the head.
        double tau = (magnet ? Math.min(now, CAVE) : now) - td;
        if (tau < 0 || tau > life) {
            return;
        }
        double land = landing(p0y, v0y, life);
        // landed sparks fade out within 0.25 s
        double alive = land >= 0 ? 1.0 - EvoShared.smooth((tau - land) / 0.25) : 1.0;
        double lam = tau / life;
        double a = 0.95 * (1.0 - EvoShared.smooth((lam - 0.55) / 0.45)) * alive * fade;
        if (a <= 0.003) {
            return;
        }
        int headC = lam < 0.4 ? EvoShared.mix(SP_HOT, SP_GOLD, lam / 0.4)
                : EvoShared.mix(SP_GOLD, SP_RED, (lam - 0.4) / 0.6);
        // in dual form a quarter of the tails take the accent
        int tailC = dual && (m & 3) == 3 ? accent : headC;
        // Per-spark delay into the implosion pull, so sparks reach the head at staggered times
        // rather than together.
        double lag = 0.35 * EvoShared.hash(seed, m + 150); // sparks sink at different times
        EvoShared.Strand s = EvoShared.strand(3);
        double headPull = 0;
        for (int k = 0; k < 3; k++) {
            // The three strand nodes sample 25 ms apart to form the tail. Clamping tauK at 0 keeps
            // tail nodes from reading times before launch.
            double tk = now - 0.025 * k;
            double tauK = Math.max(0, (magnet ? Math.min(tk, CAVE) : tk) - td);
            sparkAt(p0x, p0y, p0z, v0x, v0y, v0z, tauK, land);
            double pull = magnet ? pull(tk, lag) : 0;
            double x = sparkX, y = sparkY, z = sparkZ;
            if (pull > 0) {     // drawn toward the head during the implosion
                x += (headX - x) * pull;
                y += (headY - y) * pull;
                z += (headZ - z) * pull;
            }
            if (k == 0) {
                headPull = pull;
            }
            s.set(k, x, y, z, k == 0 ? 0.026 * scale : k == 1 ? 0.017 * scale : 0,
                    EvoShared.mix(k == 0 ? headC : tailC, SP_HOT, pull),
                    (k == 0 ? a : k == 1 ? 0.55 * a : 0) * (1 + 0.4 * pull));
        }
        EvoShared.soft(s);
        // head flare; about a third of the sparks fork once mid-flight
        EvoShared.puff(s.p[0], 0.024 * scale, s.c[0], s.c[0], s.a[0], 6);
        if (EvoShared.hash(seed, m + 90) < 0.30) {
            double tb = 0.30 + 0.25 * EvoShared.hash(seed, m + 91);
            double ds = tau - tb;
            // Forks fade as the spark is pulled into the head, so none flare inside the implosion.
            double ba = 0.90 * (1.0 - EvoShared.smooth(ds / 0.18)) * (1.0 - headPull) * alive * fade;
            if (ds >= 0 && tb < life && ba > 0.003) {
                sparkAt(p0x, p0y, p0z, v0x, v0y, v0z, tb, land);
                double len = 0.16 * scale * EvoShared.smooth(ds / 0.12);
                EvoShared.Strand f = EvoShared.strand(2);
                // Three fork twigs reuse one two-node strand. Each is set and drawn before the
                // next overwrites it.
                for (int j = 0; j < 3; j++) {
                    double z1 = 2.0 * EvoShared.hash(seed, m + 93 + 2 * j) - 1.0;
                    double a1 = EvoShared.TAU * EvoShared.hash(seed, m + 94 + 2 * j);
                    double ring = Math.sqrt(Math.max(0, 1.0 - z1 * z1));
                    f.set(0, sparkX, sparkY, sparkZ, 0.012 * scale, SP_HOT, ba);
                    f.set(1, sparkX + ring * Math.cos(a1) * len,
                            sparkY + z1 * len,
                            sparkZ + ring * Math.sin(a1) * len,
                            0, SP_HOT, 0.0);
                    EvoShared.soft(f);
                }
            }
        }
    }

    /** Spark position at tau, written into (sparkX,Y,Z). Before landing it
     *  follows the dragged ballistic path; after landing it slides on and
     *  hops just above the floor. */
    private static void sparkAt(double p0x, double p0y, double p0z, double v0x, double v0y, double v0z,
                                       double tau, double land) {
        if (land < 0 || tau <= land) {
            // Drag integral: distance travelled per unit of initial speed, (1 -
            // e^(-DRAG·tau))/DRAG. It tends to 1/1.4 ≈ 0.71, so the horizontal reach is bounded.
            double go = (1.0 - Math.exp(-DRAG * tau)) / DRAG;
            sparkX = p0x + v0x * go;
            sparkY = p0y + v0y * go - 1.6 * scale * tau * tau;
            sparkZ = p0z + v0z * go;
            return;
        }
        double go = (1.0 - Math.exp(-DRAG * land)) / DRAG;
        double keep = Math.exp(-DRAG * land);
        // Vertical speed at impact: dragged launch speed plus gravity. The derivative of
        // 1.6·scale·tau² is 3.2·scale·tau.
        double vy = v0y * keep - 3.2 * scale * land;
        double s = tau - land;
        sparkX = p0x + v0x * go + 0.55 * v0x * keep * s;
        // After landing the spark hops with 0.3 of its impact speed and is clamped just above the
        // floor, so it never sinks below groundY + 0.02.
        sparkY = Math.max(groundY + 0.02,
                groundY + 0.02 + 0.3 * Math.abs(vy) * s - 1.6 * scale * s * s);
        sparkZ = p0z + v0z * go + 0.55 * v0z * keep * s;
    }

    /** Time of ground contact found by bisection (12 iterations), 0 if the
     *  spark starts at or below the floor, or -1 if it stays airborne for its
     *  whole life. */
    private static double landing(double p0y, double v0y, double life) {
        // A spark that starts at or below the floor counts as landed at once.
        if (p0y <= groundY) {
            return 0;
        }
        // If it is still above the floor at the end of its life it never lands, and sparkAt keeps
        // it ballistic throughout.
        if (flightY(p0y, v0y, life) > groundY) {
            return -1;
        }
        // Twelve halvings narrow the contact time to about life/4096; for a 1.4 s life that is
        // roughly 0.3 ms.
        double lo = 0, hi = life;
        for (int i = 0; i < 12; i++) {
            double mid = 0.5 * (lo + hi);
            if (flightY(p0y, v0y, mid) > groundY) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return 0.5 * (lo + hi);
    }

    /**
     * Must stay the same formula as sparkAt's airborne branch, or the landing time would not match
     * where the drawn spark touches the floor.
     */
    private static double flightY(double p0y, double v0y, double tau) {
        return p0y + v0y * (1.0 - Math.exp(-DRAG * tau)) / DRAG - 1.6 * scale * tau * tau;
    }

    /** Pull of a spark into the head during the implosion, delayed by its lag. */
    private static double pull(double time, double lag) {
        // Same implosion curve as build()'s implode, recomputed from an arbitrary time because
        // tail nodes sample earlier times than the frame clock.
        double im = EvoShared.smooth((EvoShared.clamp01(time / 7.0) - 0.86) / 0.14);
        return EvoShared.smooth((im - lag) / 0.50);
    }

    /** Anamorphic glint: a horizontal streak, a shorter vertical one and a centre puff. */
    private static void glint(double x, double y, double z, double len, int color, double alpha) {
        if (alpha <= 0.003 || len <= 1.0E-4) {
            return;
        }
        EvoShared.Strand s = EvoShared.strand(5);
        for (int i = 0; i < 5; i++) {
            // Nodes at -1, -0.5, 0, 0.5 and 1 times len. The vertical streak is half that length.
            double o = (-1.0 + i / 2.0) * len;
            s.set(i, x + EvoShared.LEFT.x * o, y + EvoShared.LEFT.y * o, z + EvoShared.LEFT.z * o,
                    GLINT_W[i] * len, color, alpha * GLINT_A[i]);
        }
        EvoShared.soft(s);
        for (int i = 0; i < 5; i++) {
            double o = (-1.0 + i / 2.0) * 0.5 * len;
            s.set(i, x + EvoShared.UP.x * o, y + EvoShared.UP.y * o, z + EvoShared.UP.z * o,
                    0.8 * GLINT_W[i] * len, color, 0.8 * alpha * GLINT_A[i]);
        }
        EvoShared.soft(s);
        EvoShared.puff(x, y, z, 0.18 * len, -1, color, alpha, 10);
    }

    /** Heat ramp over hand-placed stops: cherry → red → orange → yellow → white. */
    private static int heatC(double k) {
        k = EvoShared.clamp01(k);
        // Stops at 0.28, 0.52 and 0.78. Input is clamped, so a heat above 1 stays white.
        if (k < 0.28) {
            return EvoShared.mix(H_CHERRY, H_RED, k / 0.28);
        }
        if (k < 0.52) {
            return EvoShared.mix(H_RED, H_ORANGE, (k - 0.28) / 0.24);
        }
        if (k < 0.78) {
            return EvoShared.mix(H_ORANGE, H_YELLOW, (k - 0.52) / 0.26);
        }
        return EvoShared.mix(H_YELLOW, H_WHITE, (k - 0.78) / 0.22);
    }

    // ══════════════════════════ geometry helpers ═══════════════════════════════

    private static void body(int entity) {
        // Reset first so an early return leaves a consistent shapeless state: centre at half
        // height above the anchor and no spheres.
        shape = null;
        spheres = 0;
        bodyX = anchorX;
        bodyY = anchorY + 0.5 * height;
        bodyZ = anchorZ;
        BodyVolume.Shape s = BodyVolume.body(entity);
        if (s == null) {
            return;
        }
        // Only the first MAX_SPHERES spheres are used, because CUM_R2 has that length. Fewer than
        // three spheres falls back to the shapeless column.
        int n = Math.min(s.count(), MAX_SPHERES);
        if (n < 3) {
            return;
        }
        double sx = 0, sy = 0, sz = 0, run = 0;
        for (int i = 0; i < n; i++) {
            double rr = s.radius(i);
            sx += s.cx(i);
            sy += s.cy(i);
            sz += s.cz(i);
            run += rr * rr;
            CUM_R2[i] = run;
        }
        // A zero, NaN or infinite radius sum or centre leaves shape null, so every later helper
        // takes its shapeless branch instead of dividing by a bad total.
        if (run <= 1.0E-9 || !Double.isFinite(run) || !Double.isFinite(sx + sy + sz)) {
            return;
        }
        // shape and spheres are only published once the sums are known to be good; pick() and
        // depthToHide() read them together.
        shape = s;
        spheres = n;
        bodyX = sx / n;
        bodyY = sy / n;
        bodyZ = sz / n;
    }

    private static void anchors(int n) {
        for (int k = 0; k < n; k++) {
            hide(k, SALT_HEAT, 0.06, false);
            ANCHOR_X[k] = pointX;
            ANCHOR_Y[k] = pointY;
            ANCHOR_Z[k] = pointZ;
            ANCHOR_NX[k] = normalX;
            ANCHOR_NY[k] = normalY;
            ANCHOR_NZ[k] = normalZ;
            ANCHOR_RI[k] = pointRadius;
        }
    }

    /** Seeded surface point for (k, salt), written into point*, normal* and
     *  pointRadius. With a shape: a sphere picked by r² weight, a seeded
     *  direction (biased toward the camera when facing) leaned outward from
     *  the body centre, lifted by lift above the sphere. Without a shape: a
     *  point on a rough rounded column around the anchor. */
    private static void hide(int k, int salt, double lift, boolean facing) {
        double h1 = EvoShared.hash(id, salt + k + 300);
        double h2 = EvoShared.hash(id, salt + k + 600);
        if (shape == null) {
            double th = facing ? Math.atan2(viewZ, viewX) + 1.6 * (h1 - 0.5)
                    : EvoShared.TAU * h1;
            // eta stays in [0.12, 0.88] of the height, keeping points off the feet and the top.
            // The column is widest at mid-height.
            double eta = 0.12 + 0.76 * h2;
            double rho = radius * (0.4 + 0.6 * Math.sin(Math.PI * eta));
            double ct = Math.cos(th), st = Math.sin(th);
            pointX = anchorX + ct * rho;
            pointY = anchorY + eta * height;
            pointZ = anchorZ + st * rho;
            double nyRaw = 1.4 * (eta - 0.5);
            // The normal tilts upward above mid-height and downward below it.
            double nl = Math.sqrt(1.0 + nyRaw * nyRaw);
            normalX = ct / nl;
            normalY = nyRaw / nl;
            normalZ = st / nl;
            pointRadius = 0.45 * radius;
            return;
        }
        int i = pick(EvoShared.hash(id, salt + k));
        double cx = shape.cx(i), cy = shape.cy(i), cz = shape.cz(i), rr = shape.radius(i);
        double z1 = 2.0 * h1 - 1.0;
        double a1 = EvoShared.TAU * h2;
        double ring = Math.sqrt(Math.max(0, 1.0 - z1 * z1));
        double dx = ring * Math.cos(a1), dy = z1, dz = ring * Math.sin(a1);
        if (facing) {
            dx += 1.2 * viewX;
            dz += 1.2 * viewZ;
            double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dl > 1.0E-6) {
                dx /= dl;
                dy /= dl;
                dz /= dl;
            }
        }
        double vx = cx - bodyX, vy = cy - bodyY, vz = cz - bodyZ;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        double oxx, oyy, ozz;
        if (vl < 1.0E-4) {
            oxx = dx;
            oyy = dy;
            ozz = dz;
        } else {
            oxx = vx / vl;
            oyy = vy / vl;
            ozz = vz / vl;
        }
        // Spheres far from the body centre (at least 1.5 radii away) have their direction fully
        // biased outward, so points avoid the inner faces between spheres.
        double lean = EvoShared.clamp01(vl / (1.5 * rr + 1.0E-6));
        double sx = dx + lean * oxx, sy = dy + lean * oyy, sz = dz + lean * ozz;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // If the seeded direction exactly cancels the outward lean, the outward direction is used
        // as the normal.
        if (sl < 1.0E-6) {
            normalX = oxx;
            normalY = oyy;
            normalZ = ozz;
        } else {
            normalX = sx / sl;
            normalY = sy / sl;
            normalZ = sz / sl;
        }
        pointX = cx + normalX * (rr + lift);
        pointY = cy + normalY * (rr + lift);
        pointZ = cz + normalZ * (rr + lift);
        pointRadius = rr;
    }

    /**
     * Binary search over the running r² sums: returns the first sphere whose cumulative sum
     * exceeds u01 times the total, so larger spheres are picked more often. Example with radii 1,
     * 2, 1: sums 1, 5, 6; u01 = 0.5 gives 3, which picks sphere 1. Needs spheres ≥ 1, which holds
     * whenever shape is set.
     */
    private static int pick(double u01) {
        // Relies on CUM_R2 having been filled by body() this frame for exactly `spheres` entries;
        // entries past that are stale from earlier frames.
        double at = u01 * CUM_R2[spheres - 1];
        int lo = 0, hi = spheres - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (at < CUM_R2[mid]) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        return lo;
    }

    /** How far the point lies behind the nearest body surface along the view
     *  ray (0 if nothing is in front of it). */
    private static double depthToHide(double x, double y, double z) {
        double vx = x - EvoShared.cam.x, vy = y - EvoShared.cam.y, vz = z - EvoShared.cam.z;
        double d = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (d < 1.0E-4) {
            return 0;
        }
        vx /= d;
        vy /= d;
        vz /= d;
        // Starting at d means only spheres whose entry lies in front of the point count; with
        // none, d - best is 0.
        double best = d;
        for (int i = 0; i < spheres; i++) {
            double ox = shape.cx(i) - EvoShared.cam.x, oy = shape.cy(i) - EvoShared.cam.y;
            double oz = shape.cz(i) - EvoShared.cam.z;
            double along = ox * vx + oy * vy + oz * vz;
            double rr = shape.radius(i);
            // perp is the squared distance from the sphere centre to the view ray, compared
            // against rr² so no square root is needed for misses.
            double perp = ox * ox + oy * oy + oz * oz - along * along;
            if (perp >= rr * rr) {
                continue;
            }
            // The near intersection along the ray. A sphere behind the camera gives a negative
            // entry, which can still become best and inflate the depth.
            double entry = along - Math.sqrt(rr * rr - perp);
            if (entry < best) {
                best = entry;
            }
        }
        return Math.max(0, d - best);
    }

    /** Moves the point toward the camera by `by`, at most half the way.
     *  Results land in the eye* fields. */
    private static void toEye(double x, double y, double z, double by) {
        double dx = EvoShared.cam.x - x, dy = EvoShared.cam.y - y, dz = EvoShared.cam.z - z;
        double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A point on the camera, or a non-positive shift, is returned unchanged, which avoids
        // dividing by a near-zero length.
        if (m < 1.0E-4 || by <= 0) {
            eyeX = x;
            eyeY = y;
            eyeZ = z;
            return;
        }
        // Caps the shift at half the distance to the camera, so a point never passes the eye.
        // Example: point 1.0 away, by 0.8 gives k = 0.5 and the point ends 0.5 from the camera.
        double k = Math.min(by, 0.5 * m) / m;
        eyeX = x + dx * k;
        eyeY = y + dy * k;
        eyeZ = z + dz * k;
    }

    /** Radius floored at 0.03. */
    private static double rad(double radius) {
        return Math.max(0.03, radius);
    }

    private static double luma(int color) {
        // Rec. 601 weights on the RGB bytes; alpha is ignored.
        return 0.299 * (color >> 16 & 0xff) / 255.0 + 0.587 * (color >> 8 & 0xff) / 255.0
                + 0.114 * (color & 0xff) / 255.0;
    }

    private static double sq(double x) {
        return x * x;
    }
}
