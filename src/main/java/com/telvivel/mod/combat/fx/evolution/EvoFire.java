package com.telvivel.mod.combat.fx.evolution;

import net.minecraft.world.phys.Vec3;

/** Fire evolution effect: a breathing coal bed while idle, a climbing flame pillar during build, and a flare with ember spray on reveal. */
public final class EvoFire {

    // Fire palette: hot -> gold -> orange -> deep -> red.
    private static final int F_HOT = 0xFFFFF6D8;
    private static final int F_GOLD = 0xFFFFC63C;
    private static final int F_ORANGE = 0xFFFF7A1E;
    private static final int F_DEEP = 0xFFE1350C;
    private static final int F_RED = 0xFF9E1B06;

    // Time after which inhale sparks and the updraft stop advancing.
    private static final double INHALE = 6.02;
    // Element counts per effect layer.
    private static final int COALS = 18;
    private static final int FIELD = 26;
    private static final int TONGUES = 12;
    private static final int CROWN_PUFFS = 3;
    private static final int SPRAY = 12;
    private static final int UPDRAFT = 40;
    private static final int WIND = 32;
    private static final int FLARE_TONGUES = 8;
    private static final int FLARE_SPRAY = 20;
    private static final int EMBERS = 90;
    private static final int HEARTH_FLAMES = 5;

    // Width and alpha weights along a climbing tongue.
    private static final double[] TONGUE_W = {0.35, 0.85, 1.00, 0.82, 0.60, 0.38, 0.17, 0.0};
    private static final double[] TONGUE_A = {0.30, 0.90, 1.00, 1.00, 0.92, 0.75, 0.45, 0.0};
    // Width and alpha weights along pocket and crown flames.
    private static final double[] POCKET_W = {0.00, 0.70, 1.00, 0.90, 0.65, 0.38, 0.15, 0.0};
    private static final double[] POCKET_A = {0.50, 0.95, 1.00, 1.00, 0.90, 0.70, 0.40, 0.0};

    // Scratch ring-grid buffers for the Shell mesh, two rows of up to 33 vertices.
    private static final double[] ROW_X = new double[66];
    private static final double[] ROW_Y = new double[66];
    private static final double[] ROW_Z = new double[66];
    private static final double[] ROW_A = new double[66];

    // Flame shells: the pillar body, its halo, and a scratch shell for past flare poses.
    private static final Shell BODY = new Shell();
    private static final Shell HALO = new Shell();
    private static final Shell PAST = new Shell();

    private static long id;
    private static double h, r, S, Hk, x, z, gy;
    private static Vec3 heartF = Vec3.ZERO; // heart point in front of the entity, target of the inhale pull
    private static double lx = 1, lz; // unit horizontal direction of EvoShared.LEFT

    private EvoFire() {}

    /** Dispatch to the renderer of the current phase. */
    public static void render(EvoCtx c) {
        id = c.id;
        h = c.h;
        // Radius is never under 0.3h, so thin mobs still get a visible pillar.
        r = Math.max(c.w * 0.5, h * 0.3);
        S = Math.max(h, r * 1.6);
        // Peak height factor shrinks as the overall scale grows.
        Hk = 2.95 - 0.55 * EvoShared.smooth((S - 2.0) / 4.0);
        x = c.at.x;
        z = c.at.z;
        gy = c.at.y + 0.04;
        heartF = EvoShared.front(new Vec3(x, c.at.y + 0.55 * h, z), r);
        // Only the horizontal part of LEFT counts; a near-vertical LEFT falls back to +x.
        double l = Math.sqrt(EvoShared.LEFT.x * EvoShared.LEFT.x + EvoShared.LEFT.z * EvoShared.LEFT.z);
        lx = l < 1e-6 ? 1 : EvoShared.LEFT.x / l;
        lz = l < 1e-6 ? 0 : EvoShared.LEFT.z / l;
        switch (c.phase) {
            case IDLE: idle(c); break;
            case BUILD: build(c); break;
            case REVEAL: reveal(c); break;
        }
    }

    // ---------------- IDLE: breathing coal bed with rising embers ----------------

    private static void idle(EvoCtx c) {
        double breath = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);
        // An arriving entity fades in over its first second.
        double intro = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1.0;

        // Breathing floor glow and coal bed.
        EvoShared.floorDisc(x, gy, z, r * 1.8, 40, F_ORANGE, F_RED, (0.28 + 0.16 * breath) * intro);
        for (int i = 0; i < 18; i++) {
            double g = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec + 1.2 * (EvoShared.hash(id, 4200 + i) - 0.5));
            double rad = rad((0.035 + 0.02 * EvoShared.hash(id, 4300 + i)) * S * (0.85 + 0.3 * g));
            double rho = vogelRho(i, 18, 0.45 * r, 1.75 * r, 4000);
            double phi = vogelPhi(i, 4000);
            double cx = x + Math.cos(phi) * rho, cy = gy + 0.4 * rad, cz = z + Math.sin(phi) * rho;
            // Coal glowing between deep and gold with the breath.
            EvoShared.puff(cx, cy, cz, rad, EvoShared.mix(F_DEEP, F_GOLD, g), F_RED, 0.90 * intro, 8);
            // The first four coals carry a small flame.
            if (i < 4) {
                EvoShared.flameLick(cx, cy, cz,
                        S * (0.15 + 0.08 * EvoShared.hash(id, 4400 + i)) * (0.8 + 0.4 * g), 0.09 * S,
                        (EvoShared.hash(id, 4410 + i) - 0.5) * 0.06 * S,
                        (EvoShared.hash(id, 4420 + i) - 0.5) * 0.06 * S,
                        F_GOLD, F_ORANGE, F_DEEP, 0.75 * intro, 4.5 * EvoShared.fsec + 2 * i, 5);
            }

            // Each coal periodically releases a rising ember.
            double life = 2.2 + 0.9 * EvoShared.hash(id, 4500 + i);
            double q = EvoShared.frac(EvoShared.fsec / life + EvoShared.hash(id, 4550 + i));
            double a = 0.95 * EvoShared.bell(q, 0.0, 0.12, 1.0) * (0.75 + 0.25 * Math.sin(13.0 * EvoShared.fsec + i)) * intro;
            // Skips the invisible part of each ember cycle; bell is near zero late in its life.
            if (a <= 0.003) continue;
            EvoShared.Strand s = EvoShared.strand(3);
            for (int k = 0; k < 3; k++) {
                double qk = Math.max(0.0, q - 0.025 * k);
                s.set(k, cx + 0.14 * S * Math.sin(1.3 * EvoShared.fsec + i) * qk,
                        cy + 1.6 * S * qk,
                        cz + 0.14 * S * Math.cos(1.1 * EvoShared.fsec + 2 * i) * qk,
                        k == 0 ? 0.035 * S : k == 1 ? 0.020 * S : 0.0,
                        k == 0 ? F_GOLD : k == 1 ? F_ORANGE : F_DEEP,
                        k == 0 ? a : k == 1 ? a * 0.5 : 0.0);
            }
            EvoShared.soft(s);
            EvoShared.puff(s.p[0], rad(0.028 * S), EvoShared.mix(F_GOLD, F_DEEP, q), F_DEEP, a, 8);
        }
    }

    // ---------------- BUILD: pillar climb, tongues, pocket flames, crown, sparks, updraft, inhale ----------------

    private static void build(EvoCtx c) {
        double t = c.t;
        double u = EvoShared.clamp01(t / 7.0);
        double b = EvoShared.beats(t);
        double since = EvoShared.sinceBeat(t);
        double leap = EvoShared.hb(t); // beat pulse
        double f = EvoShared.frac(b);
        // Rises through the second half of each beat gap and decays right after the beat.
        double draw = f >= 0.5 ? EvoShared.smooth((f - 0.5) / 0.5) : Math.exp(-since / 0.05);
        // Eases each beat's increment over 0.22 s rather than jumping the count.
        double step = Math.floor(b) + EvoShared.easeOut(Math.min(1.0, since / 0.22)); // eased beat count
        double grow = Math.min(1.0, step / 10.0);
        double rung = Math.min(1.0, step / 9.0); // reaches 1 one beat before grow
        // Implosion occupies the last 14% of the 7 s build, from t 6.02 to 7, which is also
        // INHALE.
        double implode = EvoShared.smooth((u - 0.86) / 0.14);
        double show = EvoShared.smooth(t / 0.2); // fade in, no pop

        // The climbing pillar: grows with the beat steps, pulses on each beat, breathes with draw, then shrinks as it implodes.
        double tFree = Math.min(t, INHALE);
        double bend = 0.45 + (Hk - 0.45) * Math.pow(grow, 0.9); // height fraction growing with the step
        double H = S * bend * (1.0 + 0.24 * leap * (1.0 - implode) - 0.06 * draw) * (1.0 - 0.62 * implode);
        double Rf = r * (1.25 + 0.40 * grow) * (1.0 + 0.12 * leap * (1.0 - implode) - 0.04 * draw) * (1.0 - 0.33 * implode);
        double leanX = Rf * (0.20 * Math.sin(1.9 * EvoShared.fsec) + 0.08 * Math.sin(4.3 * EvoShared.fsec + 1.0)) * (1.0 - implode);
        double leanZ = Rf * (0.20 * Math.cos(1.6 * EvoShared.fsec + 0.5) + 0.08 * Math.cos(3.7 * EvoShared.fsec + 2.0)) * (1.0 - implode);
        // A bulge travels up after each beat; during the implosion it runs back down.
        double bulgeAt, bulge;
        // While the implosion is small, the bulge rides up at a speed of 1/0.26 s; past 0.3 it
        // runs down from the top and grows.
        if (implode < 0.3) {
            bulgeAt = since / 0.26;
            bulge = 0.22 * Math.exp(-since / 0.45) * (1.0 - implode / 0.3);
        } else {
            bulgeAt = 1.0 - since / 0.2;
            bulge = 0.20 * EvoShared.smooth((implode - 0.3) / 0.3);
        }
        double white = Math.min(1.0, 0.22 * leap + 0.30 * EvoShared.smooth((u - 0.7) / 0.3) + implode);
        double alphaB = Math.min(0.62 + 0.30 * implode, (0.34 + 0.16 * u + 0.18 * leap) * (1.0 - 0.10 * draw) * (1.0 + 0.5 * implode)) * show;

        // The clamp on the widest point k0 keeps small mobs from a flat bulb on tall pillars.
        BODY.place(x, gy, z, H, Rf, EvoShared.clamp(0.6 * h / H, 0.16, 0.42), 0.62, leanX, leanZ);
        BODY.burn((0.08 + 0.05 * u + 0.06 * leap) * (1.0 - 0.6 * implode), EvoShared.ramp(t, 5, 11), bulgeAt, bulge, 0.22 * (1.0 - rung), white, alphaB);
        // Thinning starts once the pillar is taller than 1.3h, letting the entity show through
        // near its top.
        BODY.thinning(0.5 * EvoShared.smooth((H - 1.30 * h) / (0.6 * h)) * (1.0 - implode), gy + 0.95 * h, 0.35 * h);
        BODY.mesh(14, 20);
        HALO.haloOf(BODY, 0.22 + 0.22 * (1.0 - rung));
        HALO.draw();
        BODY.draw();

        // Climbing tongues: count grows with the pillar, root colour whitens with it.
        double tongues = Math.min(TONGUES, 5 + 7.0 * grow);
        double tongueRun = EvoShared.ramp(t, 0.9, 2.1);
        int tongueRoot = EvoShared.mix(F_GOLD, F_HOT, 0.5 * white);
        double tongueFade = 0.72 * show * (1.0 - implode);
        for (int i = 0; i < tongues && tongueFade > 0.003; i++) {
            climbingTongue(BODY, i, EvoShared.hash(id, 3050 + i) + (0.8 + 0.45 * EvoShared.hash(id, 3000 + i)) * tongueRun,
                    leap, tongueRoot, tongueFade * EvoShared.clamp(tongues - i, 0.0, 1.0));
        }

        // Pocket flames: after each recent beat a flame detaches from the top and rises, shrinking.
        int nb = (int) Math.floor(b);
        double sink = EvoShared.smooth(implode / 0.5);
        double pocketFade = 1.0 - EvoShared.smooth(implode / 0.6);
        // Only the last four beats up to beat 9 can have live pocket flames; each lasts 0.8 s.
        for (int n = Math.max(0, nb - 3); n <= Math.min(9, nb) && pocketFade > 0.003; n++) {
            double td = EvoShared.BEAT_T[n] + 0.24;
            double tau = t - td;
            // Beats launched at or after INHALE get no pocket flame.
            if (td >= INHALE || tau < 0 || tau > 0.8) continue;
            double sz = 1.0 - EvoShared.smooth(tau / 0.8);
            long seed = n * 37L + id;
            double px = x + 0.6 * leanX + 0.3 * S * (EvoShared.hash(seed, 1) - 0.5) * tau;
            double pz = z + 0.6 * leanZ + 0.3 * S * (EvoShared.hash(seed, 2) - 0.5) * tau;
            // The flame rises quadratically, and sink pulls it back to its release height as the
            // pillar implodes.
            double py = EvoShared.lerp(gy + 0.8 * H + S * (tau + 1.3 * tau * tau), gy + 0.8 * H, sink);
            double len = Rf * 1.1 * (0.45 + 0.55 * sz);
            EvoShared.Strand s = EvoShared.strand(8);
            for (int m = 0; m < 8; m++) {
                double sp = m / 7.0;
                double sway = 0.08 * Rf * Math.sin(7.0 * EvoShared.fsec + 5.0 * sp + n);
                s.p[m] = new Vec3(px + lx * sway, py + len * sp, pz + lz * sway);
            }
            tongue(s, Rf * 0.6 * (0.4 + 0.6 * sz), 0.90 * Math.pow(sz, 0.7) * pocketFade,
                    F_GOLD, F_ORANGE, F_DEEP, POCKET_W, POCKET_A);
            // Glow around the middle of the pocket flame.
            double mid = 0.08 * Rf * Math.sin(7.0 * EvoShared.fsec + 2.5 + n);
            EvoShared.puff(px + lx * mid, py + 0.5 * len, pz + lz * mid, rad(0.7 * Rf * sz),
                    F_ORANGE, F_DEEP, 0.30 * sz * pocketFade, 12);
        }

        // Small flames rising off the crown.
        double crownRun = EvoShared.ramp(t, 1.2, 2.6);
        double crownFade = grow * (1.0 - implode);
        for (int i = 0; i < CROWN_PUFFS && crownFade > 0.003; i++) {
            double run = EvoShared.hash(id, 3310 + i) + (0.85 + 0.3 * EvoShared.hash(id, 3300 + i)) * crownRun;
            double q = EvoShared.frac(run);
            // lap changes per cycle, so each rebirth drifts in a new direction.
            long lap = (long) Math.floor(run);
            double a = 0.6 * EvoShared.bell(q, 0.0, 0.15, 1.0) * crownFade;
            if (a <= 0.003) continue;
            double bx = x + 0.6 * leanX + 0.35 * S * (EvoShared.hash(lap * 13 + id, 3320 + i) - 0.5) * q;
            double by = gy + 0.82 * H + 1.1 * S * q;
            double bz = z + 0.6 * leanZ + 0.35 * S * (EvoShared.hash(lap * 13 + id, 3330 + i) - 0.5) * q;
            double len = Rf * 0.6 * (1.0 - q);
            EvoShared.Strand s = EvoShared.strand(8);
            for (int m = 0; m < 8; m++) s.p[m] = new Vec3(bx, by + len * m / 7.0, bz);
            tongue(s, Rf * 0.35 * (1.0 - 0.6 * q), a, F_GOLD, F_ORANGE, F_DEEP, POCKET_W, POCKET_A);
        }

        // Spark sprays fired from the crown on the last beats, pulled into the heart during the implosion.
        int nbF = (int) Math.floor(EvoShared.beats(tFree));
        for (int n = Math.max(0, nbF - 2); n <= nbF; n++) {
            double td = EvoShared.BEAT_T[n] + 0.22;
            // This must match the bend formula with grow at beat n+1, so the spray launches from
            // that beat's height.
            double Hn = S * (0.45 + (Hk - 0.45) * Math.pow(Math.min(1.0, (n + 1) / 10.0), 0.9));
            long seed = n * 53L + id;
            for (int m = 0; m < 12; m++) {
                double az = 2 * Math.PI * EvoShared.hash(seed, m);
                spark(az, S * (1.8 + 1.6 * EvoShared.hash(seed, m + 20)),
                        S * (0.5 + 1.1 * EvoShared.hash(seed, m + 40)),
                        0.85 + 0.35 * EvoShared.hash(seed, m + 60), td,
                        x + 0.6 * leanX, gy + 0.85 * Hn, z + 0.6 * leanZ, t, true,
                        0.35 * EvoShared.hash(seed, m + 80), m);
            }
        }

        // Updraft embers: count grows over the first five seconds; pulled into the heart during the implosion.
        int risers = Math.min(UPDRAFT, (int) Math.round(10 + 30 * EvoShared.smooth(t / 5.0)));
        double upRun = EvoShared.ramp(tFree, 1.0, 1.7);
        double topScale = (0.55 + 0.45 * grow) * (Hk / 2.95);
        for (int j = 0; j < risers; j++) {
            double life = 1.3 + 0.8 * EvoShared.hash(id, 6600 + j);
            double run = EvoShared.hash(id, 6650 + j) + upRun / life;
            double q = EvoShared.frac(run);
            // Reseeding per cycle gives every reborn ember a new path.
            long seed = (long) Math.floor(run) * 41L + id;
            double a = 0.9 * EvoShared.bell(q, 0.0, 0.12, 1.0) * (0.7 + 0.3 * Math.sin(17.0 * EvoShared.fsec + 3 * j)) * show;
            if (a <= 0.003) continue;
            double rho0 = r * (0.3 + 2.3 * Math.sqrt(EvoShared.hash(seed, j)));
            double a0 = 2 * Math.PI * EvoShared.hash(seed, j + 50);
            double top = S * (1.5 + 4.5 * EvoShared.hash(seed, j + 100)) * topScale;
            double lag = 0.35 * EvoShared.hash(seed, j + 80);
            int headC = j % 5 == 0 ? F_HOT : EvoShared.mix(F_GOLD, F_DEEP, q);
            EvoShared.Strand s = EvoShared.strand(3);
            for (int k = 0; k < 3; k++) {
                double qk = Math.max(0.0, q - 0.02 * k);
                double rho = rho0 * (1.0 - 0.45 * qk);
                double ang = a0 + 0.6 * qk;
                Vec3 p = new Vec3(x + Math.cos(ang) * rho + 0.18 * S * Math.sin(1.7 * EvoShared.fsec + j) * qk,
                        gy + qk * top, z + Math.sin(ang) * rho);
                double pull = pull(t - 0.05 * k, lag);
                if (pull > 0) p = p.lerp(heartF, pull);
                s.set(k, p, k == 0 ? 0.035 * S : k == 1 ? 0.020 * S : 0,
                        EvoShared.mix(k == 0 ? headC : k == 1 ? F_ORANGE : F_DEEP, F_HOT, pull),
                        (k == 0 ? a : k == 1 ? a * 0.5 : 0.0) * (1.0 + 0.4 * pull));
            }
            EvoShared.soft(s);
            EvoShared.puff(s.p[0], rad(0.026 * S), s.c[0], F_DEEP, s.a[0], 8);
        }

        // Floor glow: a brief flash at the start, the heat field widening with the steps, and a disc under the pillar.
        double Rfield0 = r * (1.45 + 1.35 * Math.min(1.0, step / 7.0));
        double Rfield = Rfield0 * (1.0 - 0.75 * implode);
        EvoShared.floorDisc(x, gy + 0.02, z, r * (1.0 + 1.6 * EvoShared.easeOut(t / 0.3)), 40,
                F_HOT, F_GOLD, 0.85 * (1.0 - EvoShared.smooth(t / 0.45)));
        EvoShared.floorDisc(x, gy, z, 1.12 * Rfield, 48, F_ORANGE, F_RED,
                Math.min(1.0, (0.42 + 0.25 * u) * (1.0 + 0.3 * leap + 0.25 * draw)) * show);
        EvoShared.floorDisc(x, gy + 0.01, z, 1.05 * Rf, 32, EvoShared.mix(F_GOLD, F_HOT, implode),
                F_ORANGE, 0.5 * (1.0 + 0.3 * leap) * show);
        // Flames across the heat field, leaning inward and drawn to the centre as it implodes.
        double fieldFade = 0.82 * show * (1.0 - EvoShared.smooth((implode - 0.6) / 0.4));
        for (int i = 0; i < FIELD && fieldFade > 0.003; i++) {
            double rho = vogelRho(i, FIELD, 1.1 * r, 2.8 * r, 5000);
            double phi = vogelPhi(i, 5000);
            // Field flames light up only inside the current heat-field radius, with a 0.35r soft
            // edge.
            double lit = EvoShared.smooth((Rfield0 - rho) / (0.35 * r));
            if (lit <= 0.003) continue;
            // Staggered per element by up to 0.15 so the field collapses unevenly; it reaches 10%
            // of the radius.
            double rhoP = rho * (1.0 - 0.9 * EvoShared.smooth((implode - 0.15 * EvoShared.hash(id, 5300 + i)) / 0.75));
            double hl = S * (0.2 + 0.3 * EvoShared.hash(id, 5100 + i)) * (1.25 - 0.55 * (rho / r - 1.1) / 1.7)
                    * (0.45 + 0.55 * grow) * (1.0 + 0.45 * leap - 0.15 * draw) * (1.0 - 0.7 * implode);
            double lean = hl * (0.22 + 0.3 * u + 0.35 * draw + 0.60 * implode);
            double cx = Math.cos(phi), cz = Math.sin(phi);
            EvoShared.flameLick(x + cx * rhoP, gy + 0.02, z + cz * rhoP, hl,
                    S * (0.09 + 0.05 * EvoShared.hash(id, 5200 + i)), -cx * lean, -cz * lean,
                    F_GOLD, F_ORANGE, F_DEEP, fieldFade * lit,
                    (4.5 + EvoShared.hash(id, 5250 + i)) * EvoShared.fsec + i, 5);
        }

        // Coal bed glowing with the beat and drawn inward as it implodes.
        double g = EvoShared.clamp01(0.45 + 0.35 * draw + 0.25 * leap);
        double coalA = 0.75 * (1.0 - implode);
        for (int i = 0; i < COALS && coalA > 0.003; i++) {
            double rho = vogelRho(i, COALS, 0.45 * r, 1.75 * r, 4000);
            double phi = vogelPhi(i, 4000);
            double rhoP = rho * (1.0 - 0.9 * EvoShared.smooth((implode - 0.15 * EvoShared.hash(id, 4600 + i)) / 0.75));
            double rad = rad((0.035 + 0.02 * EvoShared.hash(id, 4300 + i)) * S * (0.85 + 0.3 * g));
            EvoShared.puff(x + Math.cos(phi) * rhoP, gy + 0.4 * rad, z + Math.sin(phi) * rhoP,
                    rad, EvoShared.mix(F_DEEP, F_GOLD, g), F_RED, coalA, 8);
        }

        // Wind streaks spiralling in from outside toward the pillar; the gust surges them during the implosion.
        double winds = Math.min(WIND, 24 * EvoShared.smooth((t - 0.9) / 2.5) + 8 * implode);
        double windRun = EvoShared.ramp(t, 0.35, 1.25);
        // The implosion term grows past one run cycle, so streaks race inward faster.
        double gust = 0.045 * Math.sin(2 * Math.PI * (b + 0.25)) + 1.6 * implode * implode;
        double y0 = gy + 0.04 * S, Rfar = 3.4 * r + 1.1 * S, Rnear = 0.9 * r;
        double windA = 0.8 * (0.8 + 0.4 * draw);
        for (int i = 0; i < winds; i++) {
            double run = EvoShared.hash(id, 6050 + i) + (0.65 + 0.5 * EvoShared.hash(id, 6000 + i)) * windRun + gust;
            double q = EvoShared.frac(run);
            double a = windA * EvoShared.smooth(q / 0.12) * (1.0 - EvoShared.smooth((q - 0.88) / 0.12))
                    * EvoShared.clamp(winds - i, 0.0, 1.0);
            if (a <= 0.003) continue;
            long seed = (long) Math.floor(run) * 17L + id;
            double a0 = 2 * Math.PI * EvoShared.hash(seed, 6100 + i);
            double y0i = S * (0.05 + 0.18 * EvoShared.hash(seed, 6150 + i));
            EvoShared.Strand s = EvoShared.strand(6);
            for (int k = 0; k < 6; k++) {
                // Trail points lag the head by 0.045 each; k 5 is the hot head.
                double qq = Math.max(0.0, q - (5 - k) * 0.045);
                double d = Rfar + (Rnear - Rfar) * Math.pow(qq, 1.5);
                double ang = a0 + 0.85 * qq;
                s.set(k, x + Math.cos(ang) * d, y0 + y0i * (1.0 - qq), z + Math.sin(ang) * d,
                        (0.012 + 0.04 * k / 5.0) * S, k == 5 ? F_HOT : k >= 3 ? F_GOLD : F_ORANGE,
                        a * k / 5.0);
            }
            EvoShared.soft(s);
        }

        // The heart: small bloom that peaks with the implosion.
        EvoShared.puff(heartF, S * (0.16 + 0.12 * u + 0.36 * implode), F_HOT, F_GOLD,
                Math.min(1.0, (0.2 + 0.25 * u + 0.2 * leap) * show + implode), 20);
        // Wide warm glow in front of the pillar.
        EvoShared.puff(EvoShared.front(new Vec3(x, gy + 0.45 * H, z), Rf), Math.max(0.55 * H, 1.8 * Rf),
                F_ORANGE, F_RED, (0.10 + 0.08 * leap) * show * (1.0 - 0.6 * implode), 24);
    }

    // ---------------- REVEAL: flash, flare lift-off, climbing tongues, spark spray, embers, cooling coals ----------------

    private static void reveal(EvoCtx c) {
        double v = c.v;
        // The reveal clock runs at three times v; all tt thresholds below are in that scaled time.
        double tt = 3 * v; // scaled reveal clock

        // Flash and expanding bloom from the heart, plus a floor shock ring.
        double fl = 1.0 - EvoShared.smooth(tt / 0.45);
        EvoShared.puff(heartF, S * (1.0 + 2.6 * (1.0 - fl)), 0xFFFFFFFF, F_GOLD, fl, 32);
        EvoShared.puff(heartF, S * (2.0 + 3.4 * (1.0 - fl)), F_GOLD, F_ORANGE, 0.55 * fl, 32);
        EvoShared.floorDisc(x, gy + 0.02, z, r * (1.3 + 5.6 * EvoShared.easeOut(tt / 0.7)), 48,
                F_HOT, F_ORANGE, 0.7 * (1.0 - EvoShared.smooth(tt / 0.85)));

        // The pillar rears up and lifts off, cooling from white.
        double tongueA;
        double white = 1.0 - 0.55 * EvoShared.smooth(tt / 0.5);
        flareAt(BODY, tt);
        // The body fades out around tt 1.5 to 1.8, after the dissolve has taken most of it.
        BODY.burn(0.12, 9.0 * EvoShared.fsec, 0, 0, 0, white, 0.85 * (1.0 - EvoShared.smooth((tt - 1.5) / 0.3)));
        BODY.mesh(14, 20);
        HALO.haloOf(BODY, 0.22);
        HALO.draw();
        BODY.draw();

        // Tongues keep climbing the flare until it lifts off.
        tongueA = 0.75 * (1.0 - EvoShared.smooth((tt - 0.9) / 0.5));
        int root = EvoShared.mix(F_GOLD, F_HOT, 0.5 * white);
        for (int i = 0; i < FLARE_TONGUES && tongueA > 0.003; i++) {
            climbingTongue(BODY, i, EvoShared.hash(id, 3050 + i)
                    + (0.8 + 0.45 * EvoShared.hash(id, 3000 + i)) * 1.8 * EvoShared.fsec, 0.0, root, tongueA);
        }

        // Spark spray fired from the top of the early flare.
        flareAt(PAST, 0.12);
        double sprayY = gy + 0.80 * PAST.H;
        for (int m = 0; m < FLARE_SPRAY; m++) {
            double az = 2 * Math.PI * EvoShared.hash(id, 7100 + m);
            double vy = S * (2.5 + 2.0 * EvoShared.hash(id, 7120 + m));
            double vh = S * (0.4 + 0.8 * EvoShared.hash(id, 7140 + m));
            spark(az, vy, vh, 1.0 + 0.4 * EvoShared.hash(id, 7160 + m), 0.12,
                    x, sprayY, z, tt, false, 0, m);
        }

        // Embers shed from the dissolving flare shell at their birth time, falling as they cool.
        boolean dual = c.dual;
        int accent = c.st2.accent();
        for (int i = 0; i < EMBERS; i++) {
            double tb = 0.9 + 0.8 * EvoShared.hash(id, 7000 + i);
            double tau = tt - tb;
            if (tau < 0) continue;
            // Each ember dies at a tt of 2.25 to 2.85, fading over 0.45.
            double tau0 = tt - (2.25 + 0.6 * EvoShared.hash(id, 7800 + i));
            double a = (0.7 + 0.3 * Math.sin(10.0 * EvoShared.fsec + 1.3 * i)) * EvoShared.smooth(tau / 0.08)
                    * (1.0 - EvoShared.smooth(tau0 / 0.45)) * (1.0 - EvoShared.smooth((v - 0.9) / 0.1));
            if (a <= 0.003) continue;
            // Each ember is placed on the flare shell as it was at its birth time tb, not as it is
            // now.
            flareAt(PAST, tb);
            // Embers leave just above the dissolve front; the clamp keeps them within the shell
            // height.
            double kb = EvoShared.clamp(PAST.dissolve + 0.12 * EvoShared.hash(id, 7200 + i), 0.02, 0.95);
            double thb = 2 * Math.PI * EvoShared.hash(id, 7300 + i);
            double rhob = PAST.R * PAST.prof(kb) * Math.sqrt(EvoShared.hash(id, 7400 + i));
            double p0x = x + Math.cos(thb) * rhob, p0y = PAST.y0 + kb * PAST.H, p0z = z + Math.sin(thb) * rhob;
            double vr = S * (0.6 + 0.9 * EvoShared.hash(id, 7500 + i));
            double vy = S * (0.3 + 0.8 * EvoShared.hash(id, 7600 + i));
            boolean typed = dual && i % 4 == 0; // every fourth ember carries the secondary accent
            EvoShared.Strand s = EvoShared.strand(3);
            for (int k = 0; k < 3; k++) {
                double tk = Math.max(0, tau - 0.06 * k);
                double go = (1.0 - Math.exp(-1.6 * tk)) / 1.6; // outward travel that eases off
                double drift = Math.min(1.0, tk);
                s.set(k, p0x + Math.cos(thb) * vr * go + 0.12 * S * Math.sin(2.3 * EvoShared.fsec + 1.7 * i) * drift,
                        p0y + vy * go - 0.7 * S * tk * EvoShared.smooth(tk / 0.6),
                        p0z + Math.sin(thb) * vr * go + 0.12 * S * Math.cos(1.9 * EvoShared.fsec + 2.3 * i) * drift,
                        k == 0 ? 0.040 * S : k == 1 ? 0.025 * S : 0, typed ? accent : ember(tk / 1.6),
                        k == 0 ? a : k == 1 ? a * 0.5 : 0.0);
            }
            EvoShared.soft(s);
            EvoShared.puff(s.p[0], rad((0.035 + 0.02 * EvoShared.hash(id, 7700 + i)) * S), s.c[0],
                    typed ? accent : F_ORANGE, a, 8);
        }

        // Fading floor glow.
        EvoShared.floorDisc(x, gy, z, 1.7 * r, 40, F_ORANGE, F_RED, 0.5 * (1.0 - EvoShared.smooth(tt / 2.8)));
        // Coal bed cooling from gold to deep, with a few flames dying down.
        int coalC = EvoShared.mix(F_GOLD, F_DEEP, EvoShared.smooth(tt / 2.4));
        double coalA = 0.9 * (1.0 - EvoShared.smooth((tt - 1.8) / 1.2));
        double flameH = 1.0 - EvoShared.smooth(tt / 1.5);
        for (int i = 0; i < COALS && coalA > 0.003; i++) {
            double rho = vogelRho(i, COALS, 0.45 * r, 1.75 * r, 4000);
            double phi = vogelPhi(i, 4000);
            double rad = rad(0.04 * S * (0.85 + 0.3 * (0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec + i))));
            double cx = x + Math.cos(phi) * rho, cy = gy + 0.4 * rad, cz = z + Math.sin(phi) * rho;
            EvoShared.puff(cx, cy, cz, rad, coalC, F_RED, coalA, 8);
            if (i < 5 && flameH > 0.003) {
                EvoShared.flameLick(cx, cy, cz, S * 0.32 * (0.8 + 0.4 * EvoShared.hash(id, 7900 + i)) * flameH,
                        0.10 * S, 0.0, 0.0, F_GOLD, F_ORANGE, F_DEEP,
                        0.75 * Math.min(1.0, 4.0 * flameH), 5.0 * EvoShared.fsec + i, 5);
            }
        }

        EvoShared.puff(heartF, 0.7 * S, F_GOLD, F_ORANGE, 0.35 * (1.0 - EvoShared.smooth(v)), 24);
    }

    /** Places the shell in its flare pose at reveal time tt. */
    private static void flareAt(Shell s, double tt) {
        // The rise completes in 0.3 of reveal time, the lift-off runs 0.22 to 1.12, and the ascent
        // 0.9 to 1.8.
        double rise = EvoShared.easeOut(tt / 0.3);          // rears up to its full height
        double lift = EvoShared.smooth((tt - 0.22) / 0.9);   // lifts off the ground
        double ascend = EvoShared.smooth((tt - 0.9) / 0.9);
        // At rise 1 the height is S*(Hk+1.05), above the build peak S*Hk, then shrinks by a third
        // as it lifts.
        double H = S * (1.12 + (Hk + 1.05 - 1.12) * rise) * (1.0 - 0.33 * lift);
        double R = r * (1.1 + 0.35 * rise) * (1.0 - 0.2 * ascend);
        double sway = 0.6 * R;
        // Sways like the build pillar.
        s.place(x, gy + S * (1.3 * lift + 0.9 * ascend), z, H, R,
                EvoShared.lerp(EvoShared.clamp(0.6 * h / H, 0.16, 0.42), 0.3, lift), 0.62 * (1.0 - lift),
                sway * (0.2 * Math.sin(1.9 * EvoShared.fsec) + 0.08 * Math.sin(4.3 * EvoShared.fsec + 1.0)),
                sway * (0.2 * Math.cos(1.6 * EvoShared.fsec + 0.5) + 0.08 * Math.cos(3.7 * EvoShared.fsec + 2.0)));
        // The dissolve front starts below the base at -0.25 and reaches 0.95 by tt 1.7, eating the
        // shell upward.
        s.dissolve = -0.25 + 1.2 * EvoShared.smooth((tt - 0.9) / 0.8);
    }

    // ---------------- shared helpers ----------------

    private static void climbingTongue(Shell sh, int i, double run, double leap, int rootC, double alpha) {
        double q = EvoShared.frac(run);
        long lap = (long) Math.floor(run);
        double kr = 0.05 + 0.55 * q;
        // Fades tongues inside the thinned band and by the shell's envelope where the root sits.
        double a = alpha * EvoShared.bell(q, 0.0, 0.2, 1.0) * sh.att(sh.y0 + kr * sh.H);
        if (a <= 0.003) return;
        double th = 2 * Math.PI * EvoShared.hash(lap * 29 + id, 3100 + i);
        double Lk = (0.16 + 0.10 * EvoShared.hash(id, 3150 + i)) * (1.0 + 0.3 * leap);
        double twist = 0.3 * (EvoShared.hash(id, 3200 + i) - 0.5);
        EvoShared.Strand s = EvoShared.strand(8);
        for (int m = 0; m < 8; m++) {
            double sp = m / 7.0;
            // Capped at 0.98 so the tongue never reaches the shell tip, where prof is zero.
            double k = Math.min(0.98, kr + Lk * sp);
            double rho = sh.R * sh.prof(k) * (0.9 + 0.16 * Math.sin(Math.PI * sp))
                    + 0.05 * sh.R * Math.sin(6.0 * EvoShared.fsec + i + 4 * sp);
            double thp = th + twist * sp;
            s.p[m] = new Vec3(sh.x + sh.leanX * k * k + rho * Math.cos(thp),
                    sh.y0 + k * sh.H,
                    sh.z + sh.leanZ * k * k + rho * Math.sin(thp));
        }
        tongue(s, sh.R * (0.42 - 0.18 * q) * (1.0 + 0.25 * leap), a, rootC, F_ORANGE, F_DEEP, TONGUE_W, TONGUE_A);
    }

    private static void tongue(EvoShared.Strand s, double width, double alpha, int rootC, int midC, int tipC,
                                double[] wp, double[] ap) {
        // Skips both passes for invisible or zero-width tongues.
        if (alpha <= 0.003 || width <= 1e-4) return;
        for (int m = 0; m < 8; m++) {
            double sm = m / 7.0;
            // First pass draws a wide, faint soft glow at 1.9 times the width and 0.32 times the
            // alpha; the second pass overwrites widths and alphas for the hard core.
            s.look(m, 1.9 * width * wp[m],
                    sm < 0.5 ? EvoShared.mix(rootC, midC, 2 * sm) : EvoShared.mix(midC, tipC, 2 * sm - 1),
                    0.32 * alpha * ap[m]);
        }
        EvoShared.soft(s);
        for (int m = 0; m < 8; m++) {
            s.w[m] = (float) (width * wp[m]);
            s.a[m] = (float) EvoShared.clamp01(alpha * ap[m]);
        }
        EvoShared.hard(s);
    }

    /**
     * A single spark on a ballistic arc with a short trail. Inhale sparks stop advancing
     * at INHALE and are pulled into the heart during the implosion.
     */
    private static void spark(double az, double vy, double vh, double life, double td,
                               double cx, double baseY, double cz, double t, boolean inhale, double lag, int m) {
        // Inhale sparks freeze their own clock at INHALE, so they hang in place until the pull
        // takes them.
        double tau = (inhale ? Math.min(t, INHALE) : t) - td;
        if (tau < 0 || tau > life) return;
        double a = 0.95 * (1.0 - EvoShared.smooth((tau - 0.5 * life) / (0.5 * life)))
                * (0.75 + 0.25 * Math.sin(19.0 * EvoShared.fsec + m));
        if (a <= 0.003) return;
        double lam = tau / life;
        int headC = lam < 0.35 ? EvoShared.mix(F_HOT, F_GOLD, lam / 0.35)
                : EvoShared.mix(F_GOLD, F_ORANGE, (lam - 0.35) / 0.65);
        EvoShared.Strand s = EvoShared.strand(3);
        double headPull = 0;
        for (int k = 0; k < 3; k++) {
            double tk = t - 0.05 * k;
            // Each trail point samples 0.05 s earlier; clamping at 0 pins a not-yet-launched tail
            // to the origin.
            double tauK = Math.max(0, (inhale ? Math.min(tk, INHALE) : tk) - td);
            // Horizontal travel approaches vh/2; for example at tauK 1 it is about 0.43 vh.
            double out = vh * (1.0 - Math.exp(-2.0 * tauK)) / 2.0;
            Vec3 p = new Vec3(cx + Math.cos(az) * out, baseY + vy * tauK - 0.55 * S * tauK * tauK,
                    cz + Math.sin(az) * out);
            double pull = inhale ? pull(tk, lag) : 0.0;
            if (pull > 0) p = p.lerp(heartF, pull);
            if (k == 0) headPull = pull;
            s.set(k, p, k == 0 ? 0.045 * S : k == 1 ? 0.030 * S : 0.005 * S,
                    EvoShared.mix(k == 0 ? F_GOLD : k == 1 ? F_ORANGE : F_DEEP, F_HOT, pull),
                    (k == 0 ? a : k == 1 ? a * 0.55 : 0.0) * (1.0 + 0.4 * pull));
        }
        EvoShared.soft(s);
        EvoShared.puff(s.p[0], rad(0.032 * S), EvoShared.mix(headC, F_HOT, headPull), F_ORANGE,
                a * (1.0 + 0.4 * headPull), 8);
    }

    /** Inhale pull fraction at build time t: zero until the implosion, then ramping in after lag. */
    private static double pull(double t, double lag) {
        // This must track the implode formula in build(), so the pull starts as the pillar
        // implodes.
        double implode = EvoShared.smooth((EvoShared.clamp01(t / 7.0) - 0.86) / 0.14);
        // lag in 0..0.35 staggers when each particle starts its pull.
        return EvoShared.smooth((implode - lag) / 0.5);
    }

    /** Ember colour over its life: hot -> gold -> orange -> deep. */
    private static int ember(double lam) {
        if (lam < 0.25) return EvoShared.mix(F_HOT, F_GOLD, lam / 0.25);
        if (lam < 0.60) return EvoShared.mix(F_GOLD, F_ORANGE, (lam - 0.25) / 0.35);
        return EvoShared.mix(F_ORANGE, F_DEEP, (lam - 0.60) / 0.30);
    }

    /** Body heat colour scale: hot -> gold -> orange -> deep -> red. */
    private static int heat(double k) {
        k = EvoShared.clamp01(k);
        if (k < 0.22) return EvoShared.mix(F_HOT, F_GOLD, k / 0.22);
        if (k < 0.50) return EvoShared.mix(F_GOLD, F_ORANGE, (k - 0.22) / 0.28);
        if (k < 0.78) return EvoShared.mix(F_ORANGE, F_DEEP, (k - 0.50) / 0.28);
        return EvoShared.mix(F_DEEP, F_RED, (k - 0.78) / 0.22);
    }

    /** Vogel (golden-angle) spiral disc radius with deterministic per-entity jitter. */
    private static double vogelRho(int i, int n, double rIn, double rOut, int salt) {
        // The sqrt spacing gives roughly equal area per element; jitter scales the radius by 0.92
        // to 1.08.
        return rIn + (rOut - rIn) * Math.sqrt((i + 0.5) / n) * (0.92 + 0.16 * EvoShared.hash(id, salt + i));
    }

    /** Vogel spiral azimuth: golden-angle progression with per-index jitter and a per-entity rotation. */
    private static double vogelPhi(int i, int salt) {
        // 2.39996323 is the golden angle in radians; the salt + 99 term rotates the whole spiral
        // per entity.
        return 2.39996323 * i + 0.7 * EvoShared.hash(id, salt + 50 + i) + 2 * Math.PI * EvoShared.hash(id, salt + 99);
    }

    /** Puff radius with a lower bound. */
    private static double rad(double radius) {
        // Keeps puffs at least 0.03 across, so small entities still show visible coals and embers.
        return Math.max(0.03, radius);
    }

    // ---------------- flame shell ----------------

    /** Tessellated flame shell: a ring mesh with a flame profile, curl ripples, bulge, lean and fading. */
    private static final class Shell {
        double x, y0, z, H, R, k0, foot, leanX, leanZ;
        double ripple, flow, bulgeAt, bulge;
        double cool, white, alpha;
        double dissolve = -1;
        double thin, thinTop, thinBand = 1.0;
        int rings = 14, sides = 20;

        void place(double x, double y0, double z, double H, double R, double k0, double foot, double lx, double lz) {
            this.x = x; this.y0 = y0; this.z = z; this.H = H; this.R = R;
            this.k0 = k0; this.foot = foot; this.leanX = lx; this.leanZ = lz;
            // Placing resets dissolve and thinning, so a caller that wants them must set them
            // after place().
            dissolve = -1; thin = 0; thinTop = y0; thinBand = 1.0;
        }

        void burn(double ripple, double flow, double bulgeAt, double bulge,
                   double cool, double white, double alpha) {
            this.ripple = ripple; this.flow = flow; this.bulgeAt = bulgeAt; this.bulge = bulge;
            this.cool = cool; this.white = white; this.alpha = alpha;
        }

        void thinning(double thin, double top, double band) {
            this.thin = thin; this.thinTop = top; this.thinBand = Math.max(0.001, band);
        }

        /**
         * The 32 cap matches the 33-vertex rows in ROW_*; a larger value would overrun them.
         */
        void mesh(int rings, int sides) { this.rings = rings; this.sides = Math.min(32, sides); }

        /** Halo mesh derived from a body: enlarged outline, cooler heat, faint alpha, coarser tessellation. */
        void haloOf(Shell b, double cool) {
            x = b.x; y0 = b.y0; z = b.z; H = 1.12 * b.H; R = 1.32 * b.R; k0 = 0.95 * b.k0;
            // 0.8064516129032259 is 1/1.24.
            foot = b.foot * 0.8064516129032259;
            leanX = 1.15 * b.leanX; leanZ = 1.15 * b.leanZ;
            ripple = 1.4 * b.ripple; flow = 0.85 * b.flow + 1.3;
            bulgeAt = b.bulgeAt; bulge = 0.6 * b.bulge;
            this.cool = cool; white = 0.60 * b.white;
            // The halo copies the body's dissolve and thinning, so haloOf must run after those are
            // set on the body.
            dissolve = b.dissolve; thin = b.thin; thinTop = b.thinTop; thinBand = b.thinBand;
            alpha = 0.42 * b.alpha;
            rings = 12; sides = 16;
        }

        /**
         * Radius fraction at relative height k: an elliptical rise from the foot width up to
         * k0, then a cosine taper to a point at the tip.
         */
        double prof(double k) {
            // Below the base the radius stays at the foot width, so the slope probe at k = 0 stays
            // finite.
            if (k <= 0) return foot;
            if (k < k0) {
                double q = 1.0 - k / k0;
                // Ellipse from foot at k = 0 to 1 at k0; for example foot 0.62, k0 0.3, k 0.15
                // gives q 0.5 and about 0.90.
                return Math.sqrt(Math.max(0.0, 1.0 - q * q * (1.0 - foot * foot)));
            }
            if (k >= 1.0) return 0.0;
            // Cosine taper reaches 0 at k = 1; the 1.3 power sharpens the tip.
            return Math.pow(Math.max(0.0, Math.cos(Math.PI / 2 * (k - k0) / (1.0 - k0))), 1.3);
        }

        /**
         * Alpha is cut by thin below thinTop and eases back to 1 over thinBand above it; band is
         * kept at least 0.001 so the division never blows up.
         */
        double att(double y) { return 1.0 - thin * (1.0 - EvoShared.smooth((y - thinTop) / thinBand)); }

        /** Draws the shell as quads between successive rings, each ring coloured by heat and faded by height and dissolve. */
        void draw() {
            if (alpha <= 0.003 || H <= 0.001 || R <= 0.001) return;
            double d = 0.5 / rings;
            // Two 33-slot rows in the shared ROW_* buffers alternate roles each ring; sides is
            // capped at 32 in mesh(), so a ring's sides+1 vertices always fit in 33 slots.
            int prev = 0, cur = 33, prevColor = 0;
            for (int j = 0; j <= rings; j++) {
                double k = (double) j / rings;
                double y = y0 + k * H;
                double pk = prof(k);
                // Profile slope by central difference over half a ring step; prof clamps outside
                // 0..1, so the foot and tip rings still get a finite slope.
                double slope = R * (prof(k + d) - prof(k - d)) / (2 * d * H);
                // Normalises the outward surface normal (ct, -slope, st), which keeps the facing
                // term in 0..1.
                double inv = 1.0 / Math.sqrt(1.0 + slope * slope);
                // Narrow Gaussian band around bulgeAt; with the 0.012 divisor it falls to about
                // 1/e at 0.11 of the height either side.
                double gauss = bulge * Math.exp(-(k - bulgeAt) * (k - bulgeAt) / 0.012);
                double cx = x + leanX * k * k, cz = z + leanZ * k * k;
                // Fades in over the first 6% of height only when the shell has a visible foot,
                // always fades out over the top 20%, and cuts off below the dissolve front with a
                // 0.25-wide edge.
                double fadeK = (foot > 0.05 ? EvoShared.smooth(k / 0.06) : 1.0)
                        * (1.0 - EvoShared.smooth((k - 0.8) / 0.2))
                        * EvoShared.smooth((k - dissolve) / 0.25);
                double ringA = alpha * fadeK * att(y) * (1.0 + 4.0 * gauss);
                // cool shifts the heat lookup toward the red end; heat() clamps, so cool + k
                // beyond 1 stays red.
                int color = EvoShared.mix(heat(k + cool), 0xFFFFFFFF, white);

                for (int i = 0; i <= sides; i++) {
                    double th = 2 * Math.PI * i / sides;
                    double ct = Math.cos(th), st = Math.sin(th);
                    // Two-harmonic curl displacement growing with altitude.
                    double lobe = 0.6 * Math.sin(3.0 * th + 13.8 * k - flow)
                            + 0.4 * Math.sin(-5.0 * th + 19.5 * k - 1.37 * flow + 1.1);
                    double rho = R * pk * (1.0 + ripple * lobe * (0.35 + 0.65 * k))
                            * (1.0 + gauss);
                    double px = cx + rho * ct, pz = cz + rho * st;
                    int o = cur + i;
                    ROW_X[o] = px; ROW_Y[o] = y; ROW_Z[o] = pz;
                    // Positions are still stored for zero-alpha rings so the next band has valid
                    // lower vertices.
                    if (ringA <= 0) { ROW_A[o] = 0; continue; }
                    // Two-sided shading: vertices facing the camera are brighter, the silhouette fades out.
                    double vx = EvoShared.cam.x - px, vy = EvoShared.cam.y - y, vz = EvoShared.cam.z - pz;
                    double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
                    double face = vl < 1e-6 ? 1.0
                            : Math.abs((ct * vx - slope * vy + st * vz) * inv) / vl;
                    ROW_A[o] = ringA * Math.pow(face, 1.6)
                            * Math.max(0.0, 0.72 + (0.4 * lobe) * (0.3 + 0.7 * k));
                }
                if (j > 0) {
                    for (int i = 0; i < sides; i++) {
                        EvoShared.shaded(ROW_X[prev + i], ROW_Y[prev + i], ROW_Z[prev + i], prevColor, ROW_A[prev + i],
                                ROW_X[prev + i + 1], ROW_Y[prev + i + 1], ROW_Z[prev + i + 1], prevColor, ROW_A[prev + i + 1],
                                ROW_X[cur + i + 1], ROW_Y[cur + i + 1], ROW_Z[cur + i + 1], color, ROW_A[cur + i + 1],
                                ROW_X[cur + i], ROW_Y[cur + i], ROW_Z[cur + i], color, ROW_A[cur + i]);
                    }
                }
                // Swapping the row offsets makes the ring just written become the previous row, so
                // each ring is computed once and reused as the lower edge of the next band.
                int swap = prev;
                prev = cur;
                cur = swap;
                prevColor = color;
            }
        }
    }
}
