package com.telvivel.mod.combat.fx.evolution;

import static com.telvivel.mod.combat.fx.evolution.EvoShared.*;

import com.telvivel.mod.rig.BodyVolume;

/**
 * ELECTRIC — lightning veins along a minimum spanning tree over the body
 * spheres (or a stick figure when no body is available), with ferns on the
 * thicker limbs, and arcs, corona, strikes and sparks at the branch tips.
 */
public final class EvoElectric {

    private EvoElectric() {}

    private static final int VOLT_HOT = 0xFFFFFBE6;
    private static final int VOLT = 0xFFFFF06A;
    private static final int AMBER = 0xFFE8B028;
    private static final int ARC_BLUE = 0xFFB8D8FF;
    private static final int VIOLET = 0xFF9C7CFF;
    private static final int VIOLET_DEEP = 0xFF5A3CC8;
    private static final double TURN = 6.02;

    private static final int MAX = 96;
    private static final int TIPS = 8;
    private static final int FERNS = 48;
    private static final int PRICKLES = 3;
    private static final int FALL = 36;
    private static final double CAPACITY = 6.0;
    /** Stick-figure fallback: parent of each sphere, -1 for the root.
     *   0 pelvis, 1 spine_lo, 2 spine_hi, 3/4 arm_l/arm_r, 5/6 hand_l/hand_r,
     *   7/8 leg_l/leg_r, 9/10 foot_l/foot_r, 11 tail, 12 tail_b. */
    private static final int[] STICK_PARENT =
            {-1, 0, 1, 0, 0, 3, 4, 0, 0, 7, 8, 0, 11};
    private static final double COS35 = Math.cos(Math.toRadians(35.0));
    private static final double SIN35 = Math.sin(Math.toRadians(35.0));

    // ---- live measures + camera basis ----
    private static final double[] CX = new double[MAX], CY = new double[MAX], CZ = new double[MAX];
    private static final double[] RAD = new double[MAX];
    private static final double[] FX = new double[MAX], FY = new double[MAX], FZ = new double[MAX];
    private static final double[] BEST = new double[MAX], LEAF_D = new double[MAX], VIS = new double[MAX];
    private static final double[] JOLT = new double[MAX], AE = new double[MAX];
    private static final double[] CLEAR = new double[MAX], WEIGHT = new double[MAX];
    private static final int[] PARENT = new int[MAX], DEPTH = new int[MAX];
    private static final int[] FROM = new int[MAX];
    private static final int[] EDGES = new int[MAX], LEAF = new int[MAX];
    private static final boolean[] IN = new boolean[MAX];
    private static final int[] TIP = new int[TIPS], TIP_DEPTH = new int[TIPS];
    private static final double[] PX = new double[TIPS], PY = new double[TIPS], PZ = new double[TIPS];
    private static final double[] OX = new double[TIPS], OY = new double[TIPS], OZ = new double[TIPS];
    private static final double[] TW = new double[TIPS];
    private static final double[] QX = new double[9], QY = new double[9], QZ = new double[9], QA = new double[9];

    private static long id;
    private static int n, root, dmax, edges, nt;
    private static double h, r, S;
    private static double x, z, atY, gy, c0y, lift, rMax;
    private static double hx, hy, hz;
    private static long ep16, ep20, ep24, ep30;
    private static boolean dual;
    private static int st2Core, st2Accent;
    private static double vx, vy, vz, tx, ty, tz, lx, ly, lz, inside;

    public static void render(EvoCtx c) {
        measure(c);
        switch (c.phase) {
            case IDLE -> idle(c);
            case BUILD -> build(c);
            case REVEAL -> reveal(c);
        }
    }

    // ================================================================ IDLE ==

    /** Idle: a breathing floor glow, random vein prickles, sparks rising from
     *  the tips and a small glow at the gem. */
    private static void idle(EvoCtx c) {
        double breath = 0.5 + 0.5 * Math.sin(3.0 * fsec);
        double intro = c.arriving ? smooth(c.t / 1.0) : 1;
        floorDisc(x, gy, z, r * 1.5 + 0.2 * S, 36, VOLT, AMBER, (0.14 + 0.06 * breath) * intro);
        prickles(0.85 * intro);
        idleSparks(intro);
        puff(hx, hy, hz, 0.1 * S, 0xFFFFFFFF, VOLT, (0.18 + 0.08 * breath) * intro, 14);
    }

    /** PRICKLES random veins flash in turn, each on its own cycle; veins on
     *  thick enough spheres also get two ferns. */
    private static void prickles(double a0) {
        if (a0 <= 0.003 || edges == 0) return;
        for (int k = 0; k < PRICKLES; k++) {
            double period = 0.55 + 0.35 * hash(id, 500 + k);
            double run = fsec / period + hash(id, 510 + k);
            double q = frac(run);
            long lap = (long) Math.floor(run);
            double a = a0 * bell(q, 0.0, 0.06, 0.42);
            if (a <= 0.003) continue;
            // The vein choice changes once per lap of each prickle's cycle. Clamping to edges − 1
            // covers a hash value of 1.
            int j = EDGES[Math.min(edges - 1, (int) (hash(lap * 29L + id, 520 + k) * edges))];
            vein(j, 1, 0, 0.8, a, 0.8, 0, 0);
            if (RAD[j] >= rMax * 0.18) {
                fern(j, 0, 1, 0, a, 0.8, 0, 0);
                fern(j, 1, 1, 0, a, 0.8, 0, 0);
            }
        }
    }

    /** A small spark rising off each tip on its own cycle. */
    private static void idleSparks(double i0) {
        if (i0 <= 0.003) return;
        for (int m = 0; m < nt; m++) {
            double life = 1.4 + 0.6 * hash(id, 540 + TIP[m]);
            double q = frac(fsec / life + hash(id, 550 + TIP[m]));
            double a = 0.9 * bell(q, 0.0, 0.1, 0.6) * i0 * TW[m];
            if (a <= 0.003) continue;
            Strand s = strand(3);
            for (int k = 0; k < 3; k++) {
                double qk = Math.max(0.0, q - 0.03 * k);
                double up = 0.45 * S * qk * qk;                 // accelerating rise
                double out = 0.25 * S * qk;                     // outward drift
                s.set(k, PX[m] + OX[m] * out, PY[m] + OY[m] * out + up, PZ[m] + OZ[m] * out,
                        k == 0 ? 0.03 * S : k == 1 ? 0.018 * S : 0,
                        k == 0 ? VOLT_HOT : k == 1 ? VOLT : AMBER,
                        k == 0 ? a : k == 1 ? 0.5 * a : 0);
            }
            soft(s);
            puff(s.p[0], 0.028 * S, VOLT_HOT, VOLT, a, 6);
        }
    }

    // ================================================================ BUILD ==

    private static void build(EvoCtx c) {
        double t = c.t;
        double u = clamp01(t / 7.0);
        double b = beats(t);
        int nb = (int) Math.floor(b);
        double since = sinceBeat(t);
        double thump = hb(t);
        double pulse = Math.exp(-since / 0.14);
        double I1 = smooth((u - 0.86) / 0.14);                  // wind-up
        double show = smooth(t / 0.2);
        // tip sparks only follow the beats up to TURN
        double tFree = Math.min(t, TURN);
        int nbF = (int) Math.floor(beats(tFree));
        // Growth steps forward once per beat, easing over 0.3 s after each beat. It is complete
        // after CAPACITY beats.
        double step = nb + easeOut(Math.min(1, since / 0.3));
        double grown = Math.min(1, step / CAPACITY);
        double sweep = smooth((t - 4.4) / 1.2) * (1 - I1);
        for (int e = 0; e < edges; e++) {
            int j = EDGES[e];
            double df = (double) DEPTH[j] / dmax;
            double jolt = 0;
            // Only the current beat and the one before can still be sounding, because outward()
            // dies out by 0.55 s. Beats above 9 are skipped here and handled by the loop below.
            for (int bn = Math.max(0, nb - 1); bn <= Math.min(9, nb); bn++) {
                double tau = t - BEAT_T[bn];
                // Beat 0 hits 1.3× harder, and beats 0–5 get an echo pulse 0.17 s later.
                jolt += (bn == 0 ? 1.3 : 1.0) * outward(df, tau)
                        + (bn <= 5 ? 0.5 * outward(df, tau - 0.17) : 0);
            }
            for (int bn = 10; bn <= 12; bn++) {
                double tau = t - BEAT_T[bn];
                if (tau < 0 || tau > 0.5) continue;
                // Beats 10–12 send a pulse back toward the root: the front starts at the tips (df
                // = 1) and reaches the root at 0.3 s.
                double spot = 1.0 - tau / 0.3;                   // back up the tree
                jolt += 1.2 * Math.exp(-sq((df - spot) / 0.12))
                        * smooth(tau / 0.04) * (1 - smooth(tau / 0.5));
            }
            JOLT[j] = jolt;
            // A vein shows once the growth front reaches its depth. Example: grown·dmax = 2.4
            // fully shows depth 1 and 2 veins, shows depth 3 at 0.4 and hides depth 4.
            VIS[j] = clamp01(grown * dmax - DEPTH[j] + 1);
            AE[j] = show * Math.min(1, 0.3 + 0.35 * u + 0.9 * jolt + 0.5 * I1);
        }
        double jaBase = (0.55 + 0.45 * thump) * (1 - 0.85 * I1);
        for (int e = 0; e < edges; e++) {
            int j = EDGES[e];
            double ja = jaBase * (1 + 0.35 * sweep * (hash(ep30 * 19L + j, id) - 0.5));
            vein(j, VIS[j], JOLT[j], ja, AE[j], 1, u, I1);
        }
        double tg = smooth((t - 1.0) / 3.0) * (1 - smooth((I1 - 0.2) / 0.5));
        if (tg > 0.001) {
            int count = 0;
            // count goes up even for sides skipped while fg ≈ 0. The FERNS budget therefore keeps
            // the same slot order as veins grow, not just sprigs drawn so far.
            for (int e = 0; e < edges && count < FERNS; e++) {
                int j = EDGES[e];
                if (RAD[j] < rMax * 0.18) continue;              // no ferns on thin spheres
                int sides = RAD[j] >= rMax * 0.3 ? 4 : 2;
                double fg = smooth((VIS[j] - 0.6) / 0.4);
                for (int side = 0; side < sides && count < FERNS; side++, count++) {
                    if (fg <= 0.001) continue;
                    fern(j, side, tg * fg, JOLT[j], AE[j] * fg, 1, u, I1);
                }
            }
        }
        leapArcs(t, nb, u, I1);
        corona(smooth((t - 3.15) / 1.2) * (1 - smooth(I1 / 0.6)), thump);
        tipSparks(tFree, nbF, I1);
        // violet haze and amber glow at the body center, slightly toward the camera
        toward(x, c0y, z, 0.6 * S);
        puff(tx, ty, tz, 1.5 * S * (1 + 0.15 * thump), VIOLET, VIOLET_DEEP,
                (0.06 + 0.1 * smooth((t - 3.15) / 1.2) + 0.05 * pulse) * (1 - 0.5 * I1) * show, 24);
        toward(x, c0y, z, 0.4 * S);
        puff(tx, ty, tz, 0.8 * S, VOLT, AMBER, (0.08 + 0.06 * u + 0.1 * pulse) * show, 20);
        floorDisc(x, gy, z, (r * 1.5 + 0.3 * S) * (1 + 0.25 * u) * (1 - 0.4 * I1),
                40, VOLT, AMBER, (0.18 + 0.15 * u + 0.25 * pulse) * show);
        // opening ring on the floor
        floorDisc(x, gy + 0.01, z, r * (1 + 1.4 * easeOut(t / 0.25)), 32,
                0xFFFFFFFF, VOLT, 0.8 * (1 - smooth(t / 0.4)));
        // gem: grows and brightens through the wind-up
        puff(hx, hy, hz, S * (0.1 + 0.05 * u + 0.06 * thump + 0.3 * I1), 0xFFFFFFFF,
                dual ? st2Accent : VOLT, Math.min(1, 0.3 + 0.3 * u + 0.35 * pulse + I1), 20);
        puff(hx, hy, hz, 0.05 * S * (1 + 2.0 * I1), 0xFFFFFFFF, 0xFFFFFFFF,
                0.6 + 0.4 * I1, 10);
        // the idle effect fades out as the build starts
        double off = 1 - smooth(t / 0.3);
        if (off > 0.003) {
            floorDisc(x, gy, z, r * 1.5 + 0.2 * S, 36, VOLT, AMBER, 0.17 * off);
            prickles(0.85 * off);
            idleSparks(off);
        }
    }

    /** Pulse travelling out along the tree depth (front at tau / 0.32), tau
     *  seconds past a beat: rises over 0.04s, gone by 0.55s. */
    private static double outward(double df, double tau) {
        if (tau < 0) return 0;
        return Math.exp(-sq((df - tau / 0.32) / 0.12))
                * smooth(tau / 0.04) * (1 - smooth(tau / 0.55));
    }

    /** Arcs leaping between two tips on each beat from beat 2 on (two per beat
     *  from beat 7), fading out with the wind-up. */
    private static void leapArcs(double t, int nb, double u, double I1) {
        // Arcs need two tips. When I1 reaches 1 they are fully faded, so the work is skipped.
        if (nt < 2 || I1 >= 1) return;
        int halo = dual ? mix(VIOLET, st2Core, 0.35) : VIOLET;
        for (int bn = Math.max(2, nb - 1); bn <= Math.min(9, nb); bn++) {
            int arcs = bn >= 7 ? 2 : 1;
            long seed = bn * 17L + id;
            for (int m = 0; m < arcs; m++) {
                double tau = t - BEAT_T[bn] - 0.04 * m;
                if (tau < 0 || tau > 0.3) continue;
                double la = smooth(tau / 0.02) * (1 - smooth(tau / 0.3)) * (0.8 + 0.2 * u) * (1 - I1);
                if (la <= 0.003) continue;
                // the three highest-keyed tips; the third shares the arc when its key is close to the second
                int a = -1, b = -1, c = -1;
                double ka = -1, kb = -1, kc = -1;
                for (int q = 0; q < nt; q++) {
                    double key = hash(seed + 31L * m, TIP[q]) * (0.25 + 0.75 * TW[q]);
                    if (key > ka) {
                        kc = kb; c = b; kb = ka; b = a; ka = key; a = q;
                    } else if (key > kb) {
                        kc = kb; c = b; kb = key; b = q;
                    } else if (key > kc) {
                        kc = key; c = q;
                    }
                }
                if (a < 0 || b < 0) continue;
                // held is 1 when the third key is well below the second. Otherwise the arc's
                // brightness is shared between tips b and c, and the two fade across each other
                // instead of switching.
                double held = c < 0 ? 1 : smooth((kb - kc) / (0.15 * kb + 1e-9));
                // Ordering the tip pair keeps the arc pointing the same way whichever key ranks
                // higher.
                arc(Math.min(a, b), Math.max(a, b), bn, m,
                        la * Math.min(TW[a], TW[b]) * (0.5 + 0.5 * held), halo);
                if (held < 1) arc(Math.min(a, c), Math.max(a, c), bn, m,
                        la * Math.min(TW[a], TW[c]) * (0.5 - 0.5 * held), halo);
            }
        }
    }

    /** One leap strand tip(a)->tip(b): bowed outward and up, jagged across the
     *  view and pushed clear of the body, with a halo and a white-to-hot core. */
    private static void arc(int a, int b, int bn, int m, double la, int halo) {
        double ax = PX[a], ay = PY[a], az = PZ[a];
        double dx = PX[b] - ax, dy = PY[b] - ay, dz = PZ[b] - az;
        double span = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (span < 0.001) return;
        // bow away from the body axis and upward
        double mx = ax + 0.5 * dx - x, mz = az + 0.5 * dz - z;
        double ml = Math.sqrt(mx * mx + mz * mz);
        double reach = Math.min(1, ml / (0.25 * S));
        // A midpoint on the body axis has no outward direction, so the bow there is purely upward.
        double bx = ml < 1e-6 ? 0 : mx / ml * reach;
        double by = 0.4;
        double bz = ml < 1e-6 ? 0 : mz / ml * reach;
        double bl = Math.sqrt(bx * bx + by * by + bz * bz);
        // The bow is 0.35 × span, so longer arcs bend further. bl is never zero because by = 0.4.
        double bow = 0.35 * span / bl;
        bx *= bow; by *= bow; bz *= bow;
        long seed = ep24 * 41L + bn * 5L + m;
        for (int i = 0; i <= 8; i++) {
            double s = i / 8.0;
            double sn = Math.sin(Math.PI * s);
            double px = ax + dx * s + bx * sn;
            double py = ay + dy * s + by * sn;
            double pz = az + dz * s + bz * sn;
            if (i > 0 && i < 8) {                                   // jog-kink perpendicular to travel
                // The derivative of the bowed path gives the local travel direction; the jag
                // offsets across it rather than across the straight chord.
                double cs = Math.PI * Math.cos(Math.PI * s);
                sideOf(dx + bx * cs, dy + by * cs, dz + bz * cs, px, py, pz);
                double jag = 0.24 * span * (hash(seed, i) - 0.5);
                liftAll(px + tx * jag, py + ty * jag, pz + tz * jag);
                px = lx; py = ly; pz = lz;
            }
            QX[i] = px; QY[i] = py; QZ[i] = pz;
        }
        Strand s = strand(9);
        for (int i = 0; i <= 8; i++) s.set(i, QX[i], QY[i], QZ[i], 0.12 * S, halo, 0.5 * la);
        soft(s);
        for (int i = 0; i <= 8; i++)
            s.look(i, 0.03 * S, mix(0xFFFFFFFF, VOLT_HOT, Math.abs(2 * i / 8.0 - 1)), 0.95 * la);
        hard(s);
        puff(PX[a], PY[a], PZ[a], 0.1 * S, 0xFFFFFFFF, VOLT, 0.8 * la, 8);
        puff(PX[b], PY[b], PZ[b], 0.1 * S, 0xFFFFFFFF, VOLT, 0.8 * la, 8);
    }

    /** Five short flickering flares fanning up and out from each tip, with a
     *  blue-violet glow at the tip. */
    private static void corona(double co, double thump) {
        if (co <= 0.003) return;
        int blue = dual ? mix(ARC_BLUE, st2Core, 0.4) : ARC_BLUE;
        int vio = dual ? mix(VIOLET, st2Core, 0.4) : VIOLET;
        for (int m = 0; m < nt; m++) {
            double ox = OX[m], oy = OY[m], oz = OZ[m];
            double e1x = -oz, e1y = 0, e1z = ox;
            double e1l = Math.sqrt(e1x * e1x + e1z * e1z);
            // A straight-up or straight-down tip direction has no horizontal perpendicular.
            // player-left is used instead, then the world X axis.
            if (e1l < 1e-4) {
                double d = LEFT.x * ox + LEFT.y * oy + LEFT.z * oz;
                e1x = LEFT.x - d * ox; e1y = LEFT.y - d * oy; e1z = LEFT.z - d * oz;
                e1l = Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
                if (e1l < 1e-4) {
                    e1x = 1; e1y = 0; e1z = 0; e1l = 1;
                }
            }
            e1x /= e1l; e1y /= e1l; e1z /= e1l;
            double e2x = e1y * oz - e1z * oy, e2y = e1z * ox - e1x * oz, e2z = e1x * oy - e1y * ox;
            for (int f = 0; f < 5; f++) {
                // The five flares are spread evenly around the tip, each nudged by up to 0.3 of a
                // slot.
                double psi = 2 * Math.PI * (f + 0.3 * hash(id, 600L + TIP[m] * 5L + f)) / 5;
                double cp = 0.3 * Math.cos(psi), sp = 0.3 * Math.sin(psi);
                double dx = ox + cp * e1x + sp * e2x;
                double dy = oy + cp * e1y + sp * e2y + 0.45; // upward bias
                double dz = oz + cp * e1z + sp * e2z;
                double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
                dx /= dl; dy /= dl; dz /= dl;
                long sd = ep20 * 7L + f + 13L * TIP[m];
                double lf = S * (0.14 + 0.14 * hash(sd, id)) * co * (1 + 0.35 * thump);
                double j1 = 0.12 * lf * (hash(sd, id + 1) - 0.5);
                double j2 = 0.12 * lf * (hash(sd, id + 2) - 0.5);
                Strand s = strand(3);
                s.set(0, PX[m], PY[m], PZ[m], 0.06 * S, blue, 0.7 * co * TW[m]);
                s.set(1, PX[m] + dx * 0.5 * lf + e1x * j1 + e2x * j2,
                        PY[m] + dy * 0.5 * lf + e1y * j1 + e2y * j2,
                        PZ[m] + dz * 0.5 * lf + e1z * j1 + e2z * j2,
                        0.045 * S, vio, 0.45 * co * TW[m]);
                s.set(2, PX[m] + dx * lf, PY[m] + dy * lf, PZ[m] + dz * lf, 0.025 * S, vio, 0);
                soft(s);
            }
            toward(PX[m], PY[m], PZ[m], 0.05 * S);
            puff(tx, ty, tz, 0.14 * S * (0.6 + 0.4 * co), blue, vio, 0.5 * co * TW[m], 10);
        }
    }

    /** Two sparks thrown from each tip on each beat up to TURN; during the
     *  wind-up they are pulled into the gem. */
    private static void tipSparks(double tFree, int nbF, double I1) {
        // Beat 0 throws no tip sparks.
        for (int bn = Math.max(1, nbF - 1); bn <= nbF; bn++) {
            double tau = tFree - BEAT_T[bn] - 0.03;
            if (tau < 0 || tau > 0.6) continue;
            for (int m = 0; m < nt; m++) {
                for (int q = 0; q < 2; q++) {
                    long seed = bn * 53L + TIP[m] * 7L + q + id;
                    double sp = S * (1.2 + 0.8 * hash(seed, 1L));
                    // Each spark starts being pulled into the gem at its own point in the wind-up,
                    // offset by up to 0.35.
                    double pull = smooth((I1 - 0.35 * hash(seed, 2L)) / 0.5);
                    double a = 0.95 * smooth(tau / 0.03) * (1 - smooth(tau / 0.6)) * (1 + 0.4 * pull) * TW[m];
                    if (a <= 0.003) continue;
                    int head = mix(VOLT_HOT, 0xFFFFFFFF, pull);
                    Strand s = strand(3);
                    for (int k = 0; k < 3; k++) {
                        double tk = Math.max(0.0, tau - 0.04 * k);
                        // go slows down over time (its derivative is 1 − tk) and peaks at tk = 1,
                        // longer than the 0.6 s lifetime.
                        double go = tk * (1 - 0.5 * tk);
                        double px = PX[m] + OX[m] * sp * go;
                        double py = PY[m] + (OY[m] * sp + 0.6 * S) * go - 1.4 * S * tk * tk; // hard gravity
                        double pz = PZ[m] + OZ[m] * sp * go;
                        s.set(k, lerp(px, hx, pull), lerp(py, hy, pull), lerp(pz, hz, pull),
                                k == 0 ? 0.035 * S : k == 1 ? 0.02 * S : 0,
                                k == 0 ? head : k == 1 ? VOLT : AMBER,
                                k == 0 ? a : k == 1 ? 0.5 * a : 0);
                    }
                    soft(s);
                    puff(s.p[0], 0.03 * S, head, VOLT, a, 6);
                }
            }
        }
    }

    // ================================================================= REVEAL ==

    private static void reveal(EvoCtx c) {
        double v = c.v;
        // Three times v is used as the reveal time, so reveal timings are in those units.
        double tt = 3.0 * v;
        double end = 1 - smooth((v - 0.8) / 0.18);

        double fl = 1 - smooth(tt / 0.4);
        toward(x, atY + 0.55 * h, z, r);                        // the flash sits at the gem
        double fx = tx, fy = ty, fz = tz;
        puff(fx, fy, fz, h * (0.9 + 2.2 * (1 - fl)), 0xFFFFFFFF, VOLT_HOT, fl, 32);
        puff(fx, fy, fz, h * (1.8 + 2.8 * (1 - fl)), VOLT, VIOLET, 0.5 * fl, 32);

        // one front running out over the tree depth, a fading residue behind
        // it and a glow ahead of it
        double fo = tt / 0.45;
        double residue = 0.25 * (1 - smooth((tt - 0.5) / 1.6));
        double ja = lerp(1.0, 0.4, smooth(tt / 1.0));          // branch-scale waver
        for (int e = 0; e < edges; e++) {
            int j = EDGES[e];
            double df = (double) DEPTH[j] / dmax;
            double val = 1.4 * Math.exp(-sq((df - fo) / 0.12))               // outbound front
                    + residue * smooth((fo - df) / 0.12)                    // residue behind
                    + 0.55 * smooth((df - fo) / 0.12);                      // glow ahead
            JOLT[j] = val;
            AE[j] = Math.min(1, val) * end;
            vein(j, 1, val, ja, AE[j], 1, 1, 0);
        }
        double tg = 1 - smooth((tt - 0.4) / 0.8);
        if (tg > 0.001) {
            int count = 0;
            for (int e = 0; e < edges && count < FERNS; e++) {
                int j = EDGES[e];
                if (RAD[j] < rMax * 0.18) continue;
                int sides = RAD[j] >= rMax * 0.3 ? 4 : 2;
                for (int side = 0; side < sides && count < FERNS; side++, count++)
                    fern(j, side, tg, JOLT[j], AE[j], 1, 1, 0);
            }
        }

        strikes(tt, end);
        prickles(0.8 * smooth((tt - 0.45) / 0.2) * (1 - smooth((tt - 1.2) / 1.2)));
        fallingSparks(tt, end);

        // ground splash + slow settle at amber
        floorDisc(x, gy + 0.02, z, r * (1.4 + 4.0 * easeOut(tt / 0.6)), 44, 0xFFFFFFFF, VOLT,
                0.6 * (1 - smooth(tt / 0.8)));
        floorDisc(x, gy, z, r * 1.6 + 0.3 * S, 40, VOLT, AMBER,
                0.35 * (1 - smooth(tt / 2.6)) * end);
        puff(fx, fy, fz, 0.7 * h, VOLT, AMBER,
                0.35 * (1 - smooth(v)), 24);
        toward(x, c0y, z, 0.5 * S);
        puff(tx, ty, tz, 1.2 * S, VIOLET, VIOLET_DEEP, 0.12 * (1 - smooth(tt / 1.5)), 20);
    }

    /** Up to two strikes from each tip, timed by the tip's depth in the tree:
     *  tips low on the body bolt down to a scorch on the ground, the others
     *  fork up into the air. */
    private static void strikes(double tt, double end) {
        for (int m = 0; m < nt; m++) {
            double arrive = 0.45 * TIP_DEPTH[m] / dmax;
            // A tip's first strike is on the beat slot at or just after the front reaches its
            // depth, limited to slots 0–9.
            int first = (int) clamp(Math.ceil((arrive - 0.05) / 0.075), 0, 9);
            // Tips less than 0.3 h above the anchor strike the ground; higher tips fork into the
            // air.
            boolean earth = PY[m] - atY < 0.3 * h;
            // ground point outward along the tip direction, falling back to
            // the direction from the center, then to player-left
            double gx = 0, gz = 0;
            if (earth) {
                double hxo = OX[m], hzo = OZ[m];
                double hl = Math.sqrt(hxo * hxo + hzo * hzo);
                if (hl < 1e-4) {
                    hxo = PX[m] - x; hzo = PZ[m] - z;
                    hl = Math.sqrt(hxo * hxo + hzo * hzo);
                    if (hl < 1e-4) {
                        hxo = LEFT.x; hzo = LEFT.z;
                        hl = Math.max(1e-4, Math.sqrt(hxo * hxo + hzo * hzo));
                    }
                }
                double drop = PY[m] - gy;
                double far = Math.min(S * (0.8 + 0.6 * hash(id, 880 + TIP[m])),
                        Math.sqrt(Math.max(0.09 * S * S, 1.96 * S * S - drop * drop)));
                gx = PX[m] + hxo / hl * far;
                gz = PZ[m] + hzo / hl * far;
                double tau0 = tt - (0.05 + 0.075 * first);
                if (tau0 >= 0 && tau0 <= 1.2)
                    floorDisc(gx, gy, gz, 0.22 * S, 20, AMBER, VIOLET_DEEP,
                            0.35 * smooth(tau0 / 0.05) * (1 - smooth(tau0 / 1.2)) * end * TW[m]);
            }
            for (int strike = 0; strike < 2; strike++) {
                // The second strike comes three slots after the first and is dropped if that goes
                // past slot 9.
                int bell = first + 3 * strike;
                if (bell > 9) break;
                double tau = tt - (0.05 + 0.075 * bell);
                if (tau < 0 || tau > 0.32) continue;
                double k = smooth(tau / 0.02) * (1 - smooth(tau / 0.32))
                        * (strike == 0 ? 1.0 : 0.7) * TW[m];
                if (k <= 0.003) continue;
                toward(PX[m], PY[m], PZ[m], 0.06 * S);
                puff(tx, ty, tz, 0.3 * S * (1 + 0.4 * k), 0xFFFFFFFF, VOLT, 0.95 * k, 12);
                bolt(m, strike, k, earth, gx, gz);
                if (earth) floorDisc(gx, gy + 0.01, gz, 0.35 * S, 20, 0xFFFFFFFF, VOLT, 0.7 * k);
            }
        }
    }

    /** One strike from tip m: a jagged arch down to the ground point, or a
     *  jagged bolt up and away with a side fork from its middle. */
    private static void bolt(int m, int strike, double k, boolean earth, double gx, double gz) {
        long seed = ep30 * 23L + TIP[m] * 3L + strike;
        double ax = PX[m], ay = PY[m], az = PZ[m];
        if (earth) {
            double dx = gx - ax, dy = gy - ay, dz = gz - az;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len < 1e-4) return;
            for (int i = 0; i < 8; i++) {
                double s = i / 7.0;
                double arch = 0.25 * len * Math.sin(Math.PI * s);
                double px = ax + dx * s, py = ay + dy * s + arch, pz = az + dz * s;
                if (i > 0 && i < 7) {
                    sideOf(dx, dy + 0.25 * len * Math.PI * Math.cos(Math.PI * s), dz, px, py, pz);
                    double jag = 0.2 * len * (hash(seed, i) - 0.5);
                    px += tx * jag; py += ty * jag; pz += tz * jag;
                }
                // Bolt points are kept above the floor so the arch never dips below it.
                QX[i] = px; QY[i] = Math.max(gy + 0.01, py); QZ[i] = pz;
            }
            boltStrand(8, k, 1.0);
            return;
        }
        double dx = OX[m], dy = OY[m] + 0.6, dz = OZ[m];        // up and away
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= dl; dy /= dl; dz /= dl;
        double len = S * (0.9 + 0.5 * hash(id, 890 + TIP[m]));
        sideOf(dx, dy, dz, ax, ay, az);                         // side vector of the main bolt
        double sx = tx, sy = ty, sz = tz;
        for (int i = 0; i < 8; i++) {
            double s = i / 7.0;
            double jag = i > 0 && i < 7 ? 0.2 * len * (hash(seed, i) - 0.5) : 0;
            QX[i] = ax + dx * len * s + sx * jag;
            QY[i] = ay + dy * len * s + sy * jag;
            QZ[i] = az + dz * len * s + sz * jag;
        }
        // The fork point is read before boltStrand, because the fork's points overwrite
        // QX/QY/QZ[0..3].
        double fx0 = QX[4], fy0 = QY[4], fz0 = QZ[4];          // the fork takes off mid-bolt
        boltStrand(8, k, 1.0);
        double sg = hash(id, 895 + TIP[m]) < 0.5 ? 1 : -1;
        double fdx = dx * COS35 + sg * sx * SIN35, fdy = dy * COS35 + sg * sy * SIN35, fdz = dz * COS35 + sg * sz * SIN35;
        double flen = 0.4 * len;
        for (int i = 0; i < 4; i++) {
            double s = i / 3.0;
            double jag = i > 0 && i < 3 ? 0.2 * flen * (hash(seed, 20 + i) - 0.5) : 0;
            QX[i] = fx0 + fdx * flen * s + sx * jag;
            QY[i] = fy0 + fdy * flen * s + sy * jag;
            QZ[i] = fz0 + fdz * flen * s + sz * jag;
        }
        boltStrand(4, k, 0.75);
    }

    /** Violet halo and white core through the first count points of QX/QY/QZ,
     *  the last point dimmed. */
    private static void boltStrand(int count, double k, double w) {
        Strand s = strand(count);
        for (int i = 0; i < count; i++) {
            double fade = i == count - 1 ? 0.4 : 1.0;
            s.set(i, QX[i], QY[i], QZ[i], 0.14 * S * w, VIOLET, 0.5 * k * fade);
        }
        soft(s);
        for (int i = 0; i < count; i++) {
            double fade = i == count - 1 ? 0.4 : 1.0;
            s.look(i, 0.035 * S * w, 0xFFFFFFFF, 0.95 * k * fade);
        }
        hard(s);
    }

    /** FALL sparks thrown up and out from random vein ends, falling back
     *  under gravity. */
    private static void fallingSparks(double tt, double end) {
        if (edges == 0 || end <= 0.003) return;
        for (int i = 0; i < FALL; i++) {
            // Each spark starts at its own time between 0.1 and 1.0, and its alpha fades over the
            // second half of its life.
            double tau = tt - (0.1 + 0.9 * hash(id, 7000 + i));
            if (tau < 0) continue;
            double life = 0.9 + 0.5 * hash(id, 7200 + i);
            double a = (0.7 + 0.3 * Math.sin(13.0 * fsec + i)) * smooth(tau / 0.06)
                    * (1 - smooth((tau - 0.5 * life) / (0.5 * life))) * end;
            if (a <= 0.003) continue;
            int j = EDGES[Math.min(edges - 1, (int) (hash(id, 7050 + i) * edges))];
            double ox = FX[j] - x, oy = FY[j] - c0y, oz = FZ[j] - z;
            double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
            // A vein end at the body center throws its sparks straight up.
            if (ol < 1e-6) { ox = 0; oy = 1; oz = 0; } else { ox /= ol; oy /= ol; oz /= ol; }
            double sp = S * (0.3 + 0.5 * hash(id, 7100 + i));
            double up = S * (0.6 + 0.6 * hash(id, 7150 + i));
            int col = dual && i % 4 == 0 ? st2Core : VOLT_HOT;
            Strand s = strand(3);
            for (int k = 0; k < 3; k++) {
                double tk = Math.max(0.0, tau - 0.04 * k);
                s.set(k, FX[j] + ox * sp * tk, FY[j] + (oy * sp + up) * tk - 1.5 * S * tk * tk,
                        FZ[j] + oz * sp * tk, k == 0 ? 0.03 * S : k == 1 ? 0.018 * S : 0,
                        k == 0 ? col : k == 1 ? VOLT : AMBER,
                        k == 0 ? a : k == 1 ? 0.5 * a : 0);
            }
            soft(s);
            puff(s.p[0], 0.028 * S, col, VOLT, a, 6);
        }
    }

    // ============================================================ primitives ==

    /** One vein from sphere j's parent to j: 4 points — both lifted ends and
     *  two jittered samples between them, pushed clear of the two spheres. A
     *  partial vis cuts the strand short at the growing front. Halo and core
     *  widen and brighten with jolt; hot blends the halo toward VOLT_HOT. */
    private static void vein(int j, double vis, double jolt, double ja,
                             double a, double wk, double u, double hot) {
        if (a <= 0.003 || vis <= 0.001) return;
        int p = PARENT[j];
        double ex = CX[j] - CX[p], ey = CY[j] - CY[p], ez = CZ[j] - CZ[p];
        double len = Math.sqrt(ex * ex + ey * ey + ez * ez);
        QX[0] = FX[p]; QY[0] = FY[p]; QZ[0] = FZ[p];
        QX[3] = FX[j]; QY[3] = FY[j]; QZ[3] = FZ[j];
        long seed = ep16 * 131L + j * 7L + id;
        for (int k = 1; k <= 2; k++) {
            double s = k / 3.0;
            double bx = CX[p] + ex * s, by = CY[p] + ey * s, bz = CZ[p] + ez * s;
            sideOf(ex, ey, ez, bx, by, bz);                     // view-plane perpendicular
            double jag = ja * len * 0.44 * (hash(seed, k) - 0.5); // jitter across the view
            liftOut(bx + tx * jag, by + ty * jag, bz + tz * jag, p, j);
            QX[k] = lx; QY[k] = ly; QZ[k] = lz;
        }
        int count = 4;
        if (vis < 1) {                                         // partly grown: cut the strand at the front
            // vis runs over three segments. Example: vis = 0.5 gives f = 1.5, so segment 1 is cut
            // halfway and the strand keeps 3 points.
            double f = vis * 3; int k = Math.min(2, (int) Math.floor(f)); double g = f - k;
            QX[k + 1] = QX[k] + (QX[k + 1] - QX[k]) * g;
            QY[k + 1] = QY[k] + (QY[k + 1] - QY[k]) * g;
            QZ[k + 1] = QZ[k] + (QZ[k + 1] - QZ[k]) * g;
            count = k + 2;
        }
        // The width boost stops at jolt = 2, while the halo colour reaches full strength at jolt =
        // 1.
        double jw = clamp(jolt, 0, 2), rr = RAD[j] / rMax;
        double wH = S * (0.1 + 0.05 * u) * (0.55 + 0.45 * rr) * (1 + 0.6 * jw) * wk;
        double wC = 0.022 * S * (0.6 + 0.4 * rr) * (1 + 0.5 * jw) * wk;
        int cH = mix(mix(VIOLET, VOLT, 0.4 + 0.6 * clamp01(jolt)), VOLT_HOT, hot);
        // The mix fraction can go above 1 (0.35 + jolt + hot); this relies on mix accepting a
        // fraction past 1.
        int cC = mix(VOLT, 0xFFFFFFFF, 0.35 + jolt + hot);
        Strand s = strand(count);
        for (int i = 0; i < count; i++) s.set(i, QX[i], QY[i], QZ[i], wH, cH,
                0.45 * a * (i == count - 1 ? vis : 1.0));
        soft(s);
        for (int i = 0; i < count; i++) s.look(i, wC, cC,
                0.95 * a * (i == count - 1 ? vis : 1.0));
        hard(s);
    }

    /** One fern sprig off vein j: from the vein's middle (sides 0/1) or three
     *  quarters (sides 2/3), angled sideways across the view and a little
     *  along the vein, with a kink in the middle. Visible only where it lies
     *  over the two spheres of the vein (liftOut reports how deep). */
    private static void fern(int j, int side, double tg, double jolt, double a,
                             double wk, double u, double hot) {
        a *= smooth(tg / 0.2);                 // fade in with growth
        if (a <= 0.003 || tg <= 0.001) return;
        double lt = (0.7 + 0.5 * hash(id, 800L + j * 4L + side)) * RAD[j] * tg;
        if (lt < 1e-4) return;
        int p = PARENT[j];
        double ex = CX[j] - CX[p], ey = CY[j] - CY[p], ez = CZ[j] - CZ[p];
        double len = Math.sqrt(ex * ex + ey * ey + ez * ez);
        double at = side < 2 ? 0.5 : 0.75;
        double sg = (side & 1) == 0 ? 1 : -1;
        double mx = CX[p] + ex * at, my = CY[p] + ey * at, mz = CZ[p] + ez * at;
        sideOf(ex, ey, ez, mx, my, mz);
        // A zero-length vein (coincident spheres) uses straight up as its axis.
        double ux = len < 1e-9 ? 0 : ex / len, uy = len < 1e-9 ? 1 : ey / len, uz = len < 1e-9 ? 0 : ez / len;
        double dx = sg * 0.9 * tx + 0.42 * ux, dy = sg * 0.9 * ty + 0.42 * uy, dz = sg * 0.9 * tz + 0.42 * uz;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl < 1e-9) return;
        dx /= dl; dy /= dl; dz /= dl;
        sideOf(dx, dy, dz, mx, my, mz);          // side vector across the sprig
        double jag = 0.5 * lt * (hash(ep16 * 57L + (long) j * 4 + side, 9L) - 0.5);
        double alive = 1;                                       // fade of the whole sprig
        for (int i = 0; i < 3; i++) {
            double f = i == 0 ? 0 : i == 1 ? 0.55 : 1;
            double qx = mx + dx * lt * f, qy = my + dy * lt * f, qz = mz + dz * lt * f;
            if (i == 1) { qx += tx * jag; qy += ty * jag; qz += tz * jag; }
            liftOut(qx, qy, qz, p, j);
            // alive only decreases along the sprig, so once a point leaves the spheres, every
            // later point stays faded.
            alive = Math.min(alive, smooth(inside / 0.25));
            QX[i] = lx; QY[i] = ly; QZ[i] = lz;
            QA[i] = alive * (i == 2 ? 0.5 : 1.0);
        }
        // QA[0] is 0 only when the root point lies completely off the spheres, which makes the
        // whole sprig invisible.
        if (QA[0] <= 0) return;                 // root of the sprig is off the spheres: nothing visible
        double jw = clamp(jolt, 0, 2), rr = RAD[j] / rMax;
        double wH = 0.6 * S * (0.1 + 0.05 * u) * (0.55 + 0.45 * rr) * (1 + 0.6 * jw) * wk;
        double wC = 0.022 * 0.6 * S * (0.6 + 0.4 * rr) * (1 + 0.5 * jw) * wk;
        int cH = mix(mix(VIOLET, VOLT, 0.4 + 0.6 * clamp01(jolt)), VOLT_HOT, hot);
        int cC = mix(VOLT, 0xFFFFFFFF, 0.35 + jolt + hot);
        Strand s = strand(3);
        for (int i = 0; i < 3; i++) s.set(i, QX[i], QY[i], QZ[i], wH * (i == 2 ? 0.6 : 1),
                cH, 0.45 * 0.85 * a * QA[i]);
        soft(s);
        for (int i = 0; i < 3; i++) s.look(i, wC * (i == 2 ? 0.6 : 1), cC, 0.95 * 0.85 * a * QA[i]);
        hard(s);
    }

    // =============================================================== frame ==

    private static void measure(EvoCtx c) {
        id = c.id;
        h = c.h;
        // r is at least 0.3 h, and S at least 1.6 r, so thin or tiny shapes still get a usable
        // effect size. Example: w = 0.4, h = 2 gives r = 0.6 and S = 2.
        r = Math.max(c.w * 0.5, 0.3 * h);
        S = Math.max(h, 1.6 * r);
        x = c.at.x; z = c.at.z; atY = c.at.y; gy = atY + 0.03; c0y = atY + 0.5 * h;
        lift = 0.03 + 0.025 * S;
        toward(x, atY + 0.55 * h, z, r);                        // gem point
        hx = tx; hy = ty; hz = tz;
        dual = c.dual;
        st2Core = c.st2.core();
        st2Accent = c.st2.accent();

        // Jitter seeds change 16, 20, 24 and 30 times per second. Within one tick a vein's shape
        // stays fixed, giving stepped, flickering lightning rather than smooth motion.
        ep16 = (long) Math.floor(fsec * 16.0);
        ep20 = (long) Math.floor(fsec * 20.0);
        ep24 = (long) Math.floor(fsec * 24.0);
        ep30 = (long) Math.floor(fsec * 30.0);

        // body spheres from BodyVolume, lifted toward the camera past each sphere
        skeleton(BodyVolume.body(c.id), 4.0 * Math.max(S, c.reach));
        for (int i = 0; i < n; i++) {
            view(CX[i], CY[i], CZ[i]);
            // The vein anchor is moved from the sphere center toward the camera by radius + lift,
            // so it sits in front of the sphere's silhouette rather than inside it.
            double k = RAD[i] + lift;
            FX[i] = CX[i] + vx * k; FY[i] = CY[i] + vy * k; FZ[i] = CZ[i] + vz * k;
        }
        tips();
    }

    /** Takes up to MAX body spheres, keeping those within limit of the center.
     *  Any non-finite value, or nothing kept, falls back to the stick figure.
     *  Every non-root sphere becomes a vein end. */
    private static void skeleton(BodyVolume.Shape s, double limit) {
        int count = s != null ? Math.min(s.count(), MAX) : 0;
        boolean ok = count > 0;
        int kept = 0;
        // A single non-finite value rejects the whole shape, not just that sphere. Spheres kept
        // before it are overwritten by stick(), which rebuilds every array.
        for (int i = 0; i < count && ok; i++) {
            double cx = s.cx(i), cy = s.cy(i), cz = s.cz(i), rad = s.radius(i);
            if (!Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(cz) || !Double.isFinite(rad)) {
                ok = false;
                break;
            }
            // The far limit is measured to the sphere surface (limit + rad), so a large sphere
            // whose center is just outside still counts.
            if (len(cx - x, cy - c0y, cz - z) > limit + rad) continue;
            // Radii are floored at 0.001, which keeps later divisions by RAD and 0.5 * RAD
            // nonzero.
            CX[kept] = cx; CY[kept] = cy; CZ[kept] = cz; RAD[kept] = Math.max(0.001, rad);
            kept++;
        }
        if (ok && kept > 0) {
            n = kept;
            prim();
        } else {
            stick();
        }
        edges = 0;
        // EDGES lists every non-root sphere in index order. Each one owns the vein from PARENT[j]
        // to j, so there are n − 1 veins.
        for (int j = 0; j < n; j++) if (j != root) EDGES[edges++] = j;
    }

    /** Prim minimum spanning tree over the surface gaps between spheres,
     *  rooted at the sphere that is largest relative to its distance from
     *  the center. */
    private static void prim() {
        // rMax starts just above zero so that the divisions RAD / rMax in vein() and fern() stay
        // finite even if every radius were tiny.
        rMax = 1.0e-6;
        root = 0;
        double best = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            rMax = Math.max(rMax, RAD[i]);
            // Larger spheres near the center score higher; each unit of distance costs 0.35 of
            // radius. The root therefore tends to be a big central sphere, not the farthest one.
            double score = RAD[i] - 0.35 * len(CX[i] - x, CY[i] - c0y, CZ[i] - z);
            if (score > best) {
                best = score;
                root = i;
            }
            IN[i] = false;
            PARENT[i] = -1;
            DEPTH[i] = 0;
        }
        IN[root] = true;
        // Initial candidate edges run from the root. Each BEST[j] is the smallest surface gap from
        // j to any node already in the tree, and FROM[j] is that node.
        for (int j = 0; j < n; j++) if (j != root) { BEST[j] = gap(root, j); FROM[j] = root; }
        // dmax is at least 1 because build() and reveal() divide DEPTH by dmax; a single-sphere
        // body would otherwise divide by zero.
        dmax = 1;
        for (int it = 1; it < n; it++) {
            int pick = -1;
            double low = Double.POSITIVE_INFINITY;
            // The first unvisited node is always taken, even when its BEST is +infinity. A pick
            // therefore always exists for the remaining iterations and the tree spans every
            // sphere.
            for (int j = 0; j < n; j++) if (!IN[j] && (pick < 0 || BEST[j] < low)) { low = BEST[j]; pick = j; }
            if (pick < 0) break;
            IN[pick] = true;
            int from = FROM[pick];
            PARENT[pick] = from;
            // DEPTH follows insertion order, and a parent is always inserted before its child, so
            // the parent's depth is already final here.
            DEPTH[pick] = DEPTH[from] + 1;
            dmax = Math.max(dmax, DEPTH[pick]);
            for (int k = 0; k < n; k++) if (!IN[k]) {
                double g = gap(pick, k);
                if (g < BEST[k]) { BEST[k] = g; FROM[k] = pick; }
            }
        }
    }

    /** Stick figure around the anchor: arms and legs spread along
     *  player-left, the tail pointing back and away from the camera. */
    private static void stick() {
        double llx = LEFT.x, llz = LEFT.z;                      // horizontal player-left
        double ll = Math.sqrt(llx * llx + llz * llz);
        if (ll < 1e-6) { llx = 1; llz = 0; } else { llx /= ll; llz /= ll; }
        double fx = cam.x - x, fz = cam.z - z;                  // horizontal to camera
        double fl = Math.sqrt(fx * fx + fz * fz);
        // If the camera is straight above the anchor, the direction toward it is taken as
        // perpendicular to player-left.
        if (fl < 1e-6) { fx = -llz; fz = llx; } else { fx /= fl; fz /= fl; }
        // The tail points mostly away from the camera and partly to player-right.
        double tlx = -0.5 * llx - 0.85 * fx, tlz = -0.5 * llz - 0.85 * fz; // tail direction
        double tl = Math.sqrt(tlx * tlx + tlz * tlz);
        // A degenerate tail direction falls back to pointing straight away from the camera.
        if (tl < 1e-6) { tlx = -fx; tlz = -fz; } else { tlx /= tl; tlz /= tl; }
        n = STICK_PARENT.length;
        put(0, 0, 0, 0.5, 0.42);
        put(1, 0, 0, 0.74, 0.30);
        put(2, 0, 0, 0.9, 0.30);
        put(3, 0.55 * r * llx, 0.55 * r * llz, 0.64, 0.26);
        put(4, -0.55 * r * llx, -0.55 * r * llz, 0.64, 0.26);
        put(5, 1.1 * r * llx, 1.1 * r * llz, 0.48, 0.18);
        put(6, -1.1 * r * llx, -1.1 * r * llz, 0.48, 0.18);
        put(7, 0.4 * r * llx, 0.4 * r * llz, 0.30, 0.26);
        put(8, -0.4 * r * llx, -0.4 * r * llz, 0.30, 0.26);
        put(9, 0.6 * r * llx, 0.6 * r * llz, 0.06, 0.18);
        put(10, -0.6 * r * llx, -0.6 * r * llz, 0.06, 0.18);
        put(11, 0.45 * r * tlx, 0.45 * r * tlz, 0.32, 0.2);
        put(12, 1.15 * r * tlx, 1.15 * r * tlz, 0.6, 0.15);
        root = 0;
        // 0.42 r matches the pelvis radius below, the largest radius in the stick figure.
        rMax = 0.42 * r;
        dmax = 1;
        for (int i = 0; i < n; i++) {
            PARENT[i] = STICK_PARENT[i];
            // This relies on every STICK_PARENT entry pointing to a lower index, so the parent's
            // depth is always set before the child's.
            DEPTH[i] = i == 0 ? 0 : DEPTH[PARENT[i]] + 1;
            dmax = Math.max(dmax, DEPTH[i]);
        }
    }

    /** How much sphere j stands out as an extremity: its outer surface point
     *  is clear of the other spheres, no touching neighbour sits further out,
     *  and it lies away from the center. */
    private static double extremity(int j) {
        double ox = CX[j] - x, oy = CY[j] - c0y, oz = CZ[j] - z;
        double ol = len(ox, oy, oz);
        if (ol < 1e-6) {
            return 0;
        }
        ox /= ol; oy /= ol; oz /= ol;
        double px = CX[j] + ox * RAD[j];
        double py = CY[j] + oy * RAD[j];
        double pz = CZ[j] + oz * RAD[j];
        double gapMin = Double.POSITIVE_INFINITY;
        double end = 1;
        for (int k = 0; k < n; k++) if (k != j) {
            gapMin = Math.min(gapMin, len(px - CX[k], py - CY[k], pz - CZ[k]) - RAD[k]);
            double dx = CX[k] - CX[j], dy = CY[k] - CY[j], dz = CZ[k] - CZ[j];
            // touch is 1 for spheres that overlap or touch j and fades to 0 once the gap reaches
            // 0.1 S.
            double touch = 1 - smooth((len(dx, dy, dz) - RAD[j] - RAD[k]) / (0.1 * S));
            // A touching neighbour that lies outward of j, along the direction from the center,
            // cancels j's end weight. A neighbour further inward leaves it alone.
            if (touch > 0) end *= 1 - touch * smooth((dx * ox + dy * oy + dz * oz) / (0.5 * RAD[j]));
        }
        // The weight needs the outer point clear of other spheres (a gap above −0.02 S, full at
        // +0.04 S) and the sphere's inner edge at least 0.1 S from the center.
        return smooth((gapMin + 0.02 * S) / (0.06 * S))
                * end * smooth((ol - RAD[j]) / (0.1 * S));
    }

    private static void put(int i, double dx, double dz, double up, double rad) {
        CX[i] = x + dx; CY[i] = atY + up * h; CZ[i] = z + dz; RAD[i] = rad * r;
    }

    /** Picks up to TIPS branch tips among the extremities (the farthest sphere
     *  always competes), weighting one down when a farther extremity sits
     *  close by. Weights above CAPACITY in total are scaled down, tips near the
     *  first one left out fade, and the result is sorted by sphere index with
     *  outward direction and lifted surface point per tip. */
    private static void tips() {
        int cn = 0;
        int farthest = -1;
        double far = -1;
        for (int j = 0; j < n; j++) {
            double d = len(CX[j] - x, CY[j] - c0y, CZ[j] - z);
            if (d > far) { far = d; farthest = j; }
        }
        for (int j = 0; j < n; j++) {
            double w = extremity(j);
            // The farthest sphere always enters the candidate list, even with zero extremity
            // weight, so at least one tip exists whenever n > 0.
            if (w <= 0.001 && j != farthest) continue;
            LEAF[cn] = j;
            LEAF_D[cn] = len(CX[j] - x, CY[j] - c0y, CZ[j] - z);
            CLEAR[cn] = w;
            cn++;
        }
        double others = 0;
        int farIndex = -1;
        for (int a = 0; a < cn; a++) {
            int ja = LEAF[a];
            double w = CLEAR[a];
            for (int b = 0; b < cn && w > 1e-4; b++) {
                if (b == a) continue;
                int jb = LEAF[b];
                double close = 1 - smooth((len(CX[ja] - CX[jb], CY[ja] - CY[jb], CZ[ja] - CZ[jb])
                        - 0.26 * S) / (0.08 * S));
                if (close <= 0) continue;
                // Another close candidate lowers this one's weight only if it is farther out; at
                // equal distance half of the effect applies. Close means the centers are within
                // 0.26 S, fading out by 0.34 S.
                w *= 1 - close * CLEAR[b] * smooth((LEAF_D[b] - LEAF_D[a]) / (0.08 * S) + 0.5);
            }
            WEIGHT[a] = w;
            if (ja == farthest) farIndex = a; else others += w;
        }
        // the farthest sphere keeps a tip while the other extremities carry little weight
        if (farIndex >= 0) WEIGHT[farIndex] = Math.max(WEIGHT[farIndex], 1 - smooth(others / 0.5));
        double total = 0;
        for (int a = 0; a < cn; a++) total += WEIGHT[a];
        // Example: weights totalling 9 are scaled by 6/9, so the total effect stays at CAPACITY.
        double share = total > CAPACITY ? CAPACITY / total : 1;
        nt = 0;
        double next = 0;
        // the heaviest TIPS leaves; the weight of the first one left out becomes the fade threshold
        for (int pick = 0; pick <= TIPS; pick++) {
            int best = -1;
            double bw = 0.001;
            for (int a = 0; a < cn; a++) if (WEIGHT[a] > bw) { bw = WEIGHT[a]; best = a; }
            if (best < 0) break;
            if (pick == TIPS) { next = bw; break; }
            // Taken weights are negated so the search skips them; they are negated back when read
            // below.
            WEIGHT[best] = -WEIGHT[best];                       // mark as taken
            TIP[nt++] = best;
        }
        int kept = 0;
        for (int m = 0; m < nt; m++) {
            int a = TIP[m];
            double w = -WEIGHT[a];
            // A kept tip whose weight is within 0.15 of the first left-out one fades. This stops
            // tips popping when two candidates swap rank.
            double e = w * share * smooth((w - next) / 0.15);
            if (e <= 0.001) continue;
            TIP[kept] = LEAF[a];
            TW[kept] = smooth(e / 0.4);
            kept++;
        }
        nt = kept;
        // insertion sort by sphere index
        for (int a = 1; a < nt; a++) {
            int v = TIP[a];
            double vw = TW[a];
            int k = a;
            for (; k > 0 && TIP[k - 1] > v; k--) { TIP[k] = TIP[k - 1]; TW[k] = TW[k - 1]; }
            TIP[k] = v;
            TW[k] = vw;
        }
        for (int m = 0; m < nt; m++) {
            int j = TIP[m];
            TIP_DEPTH[m] = DEPTH[j];
            double ox = CX[j] - x, oy = CY[j] - c0y, oz = CZ[j] - z;
            double ol = len(ox, oy, oz);
            if (ol < 1e-6) { ox = 0; oy = 1; oz = 0; } else { ox /= ol; oy /= ol; oz /= ol; }
            OX[m] = ox; OY[m] = oy; OZ[m] = oz;
            double px = CX[j] + ox * RAD[j], py = CY[j] + oy * RAD[j], pz = CZ[j] + oz * RAD[j];
            view(px, py, pz);
            PX[m] = px + vx * lift; PY[m] = py + vy * lift; PZ[m] = pz + vz * lift;
        }
    }

    /** Surface gap between spheres i and j. */
    private static double gap(int i, int j) {
        return len(CX[i] - CX[j], CY[i] - CY[j], CZ[i] - CZ[j]) - RAD[i] - RAD[j];
    }

    private static double len(double dx, double dy, double dz) {
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double sq(double v) {
        return v * v;
    }

    private static void view(double px, double py, double pz) {
        double dx = cam.x - px, dy = cam.y - py, dz = cam.z - pz;
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A point at the camera gets straight up as its view direction, so later divisions and
        // cross products always see a unit vector.
        if (l < 1e-9) { vx = 0; vy = 1; vz = 0; } else { vx = dx / l; vy = dy / l; vz = dz / l; }
    }

    private static void toward(double px, double py, double pz, double by) {
        double dx = cam.x - px, dy = cam.y - py, dz = cam.z - pz;
        double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A point at the camera has no direction to push along, so it stays where it is.
        if (m < 1e-4) { tx = px; ty = py; tz = pz; return; }
        // The push is capped at half the distance to the camera, so the point never reaches or
        // passes the eye. Example: by = 0.6 with the camera 0.8 away moves the point 0.4, not 0.6.
        double k = Math.min(by, m * 0.5) / m;
        tx = px + dx * k; ty = py + dy * k; tz = pz + dz * k;
    }

    private static void sideOf(double dx, double dy, double dz,
                               double px, double py, double pz) {
        view(px, py, pz);
        double sx = dy * vz - dz * vy, sy = dz * vx - dx * vz, sz = dx * vy - dy * vx;
        double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (l < 1e-9) { tx = UP.x; ty = UP.y; tz = UP.z; } else { tx = sx / l; ty = sy / l; tz = sz / l; }
    }

    /** Pushes a point toward the camera until it clears spheres a and b in
     *  view; inside reports how far it lay over them (0 = not at all). */
    private static void liftOut(double qx, double qy, double qz, int a, int b) {
        inside = 0;
        for (int pass = 0; pass < 2; pass++) {
            // Only the vein's own two spheres are tested. view() is called again on the second
            // pass because the first pass may have moved the point.
            int k = pass == 0 ? a : b;
            view(qx, qy, qz);
            double ox = qx - CX[k], oy = qy - CY[k], oz = qz - CZ[k];
            double al = ox * vx + oy * vy + oz * vz;
            // pe2 is the squared distance from the sphere center to the view ray through the
            // point. Only points whose ray passes within RAD + lift of the center are covered by
            // that sphere.
            double pe2 = ox * ox + oy * oy + oz * oz - al * al;
            double R = RAD[k] + lift;
            if (pe2 >= R * R) continue;
            // inside is 1 when the ray hits the sphere center and falls to 0 at the rim. fern()
            // uses it to fade sprigs that hang off the spheres.
            inside = Math.max(inside, 1 - pe2 / (R * R));
            double near = Math.sqrt(R * R - pe2);
            // The point only moves when it lies less than the near-surface depth along the ray
            // from the center; points already in front are left alone, so a second pass cannot
            // pull a point backward.
            if (al < near) { qx += vx * (near - al); qy += vy * (near - al); qz += vz * (near - al); }
        }
        lx = qx; ly = qy; lz = qz;
    }

    /** Same push toward the camera, over all spheres (used by the leap arcs). */
    private static void liftAll(double qx, double qy, double qz) {
        view(qx, qy, qz);
        // The view direction is taken once, before the loop. Later pushes move the point along
        // that same ray, so later spheres are tested against the ray as it was at the start.
        for (int k = 0; k < n; k++) {
            double ox = qx - CX[k], oy = qy - CY[k], oz = qz - CZ[k];
            double al = ox * vx + oy * vy + oz * vz;
            double pe2 = ox * ox + oy * oy + oz * oz - al * al;
            double R = RAD[k] + lift;
            if (pe2 >= R * R) continue;
            double near = Math.sqrt(R * R - pe2);
            if (al < near) { qx += vx * (near - al); qy += vy * (near - al); qz += vz * (near - al); }
        }
        lx = qx; ly = qy; lz = qz;
    }
}
