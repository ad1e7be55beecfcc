package com.telvivel.mod.combat.fx.evolution;

import net.minecraft.world.phys.Vec3;

/**
 * <b>The water evolution</b> — a pool floods out round the Prime, a globe of
 * water climbs up from its lip and <b>seals</b> over the crown, swells and
 * wobbles on each beat, spins faster and <b>flings spray</b>, then shrinks
 * down onto the body while strands are drawn back in.  While idle, drops rise
 * off the pool.
 * <ul>
 *   <li><b>BUILD</b> — flood rings, the climbing lip, the seal jet, the glass
 *       rim and highlight, spiralling currents, bubbles, spray and the
 *       settle.</li>
 *   <li><b>REVEAL</b> — a bursting shell, a fountain of drops that splash on
 *       the floor, a blooming pool, a double rainbow, drips and mist.</li>
 * </ul>
 */
public final class EvoWater {

    // ---------- palette ----------
    private static final int ABYSS = 0xFF07305F;   // pool deeps
    private static final int DEEPF = 0xFF14619F;   // globe fog body
    private static final int WET   = 0xFF1E262C;   // dark wet floor
    private static final int SEA   = 0xFF1E6BC4;   // sea body
    private static final int WATER = 0xFF3F9BE8;   // mid fill
    private static final int CYAN  = 0xFF4FD3F0;   // bright crest / rim
    private static final int PALE  = 0xFFA8E4FF;   // highlight lines
    private static final int FILM  = 0xFF7FD4F7;   // bubble film
    private static final int FOAM  = 0xFFF0FBFF;   // foam / glints

    /** Rainbow bands, red outer → violet inner. */
    private static final int[] BOW = {
            0xFFFF4D4D, 0xFFFF9A3C, 0xFFFFE45C, 0xFF5CEB7A,
            0xFF4DA6FF, 0xFF6B6BFF, 0xFFB05CFF };

    // ---------- the whole machine ----------
    private static final double LAT_B = -0.8947;        // starting lip latitude ≈ -51.3deg
    /** Key light direction for glints and the specular highlight. */
    private static final Vec3 KEY = new Vec3(-0.42, 0.78, 0.46).normalize();
    /** Sphere resolution: bands × lons. */
    private static final int BANDS = 14;
    private static final int LONS = 28;
    /** Globe / mesh colour modes. */
    private static final int FOG = 0, LIGHT = 1, BURST = 2;

    private static final int RAIN_UP = 14;      // rising droplets (idle and early build)
    private static final int CREST_SPRAY = 18;  // drops thrown off the climbing lip
    private static final int STREAMERS = 22;    // spray flung off the spinning globe
    private static final int INFLOW = 26;       // strands drawn in during the settle
    private static final int FOUNTAIN = 64;     // reveal fountain droplets
    private static final int DRIPS = 18;        // reveal drips
    private static final double FLING_LIFE = 0.55;   // spray droplet lifetime (s)

    // ---------- globe mesh scratch: two ping-pong rows of LONS+1 ----------
    private static final double[] GX = new double[2 * (LONS + 1)];
    private static final double[] GY = new double[2 * (LONS + 1)];
    private static final double[] GZ = new double[2 * (LONS + 1)];
    private static final double[] GA = new double[2 * (LONS + 1)];
    private static final int[] GC = new int[2 * (LONS + 1)];
    /** Per-longitude alpha of the rim ring. */
    private static final double[] RIM_MASK = new double[LONS + 1];

    // ---------- per-frame layout measured from (ctx) ----------
    private static long seed;
    private static double height, bodyR, scale;
    private static double rimR;                 // footing ring radius
    private static double anchorX, anchorY, anchorZ, groundY;
    private static Vec3 center = Vec3.ZERO;     // hover sphere centre
    private static Vec3 head = Vec3.ZERO;
    private static boolean dual;
    private static int st2Core, st2Accent;

    // ---------- build clocks (0-7 s) ----------
    private static double clock, buildP, settle;
    private static double since, pulse, thump, spinAng;
    private static double sealAmt, flingAmt, lipTheta;
    private static double poolR, floodAmt;
    private static int beat;
    // skin shape terms (see clocks())
    private static double squash, swell, wobble, flatten;
    private static double ctrX, ctrY, ctrZ;     // sinking hover centre
    // reveal
    private static double burstK, burstRho;

    private EvoWater() {}

    // ---------- entry ----------

    public static void render(EvoCtx ctx) {
        measure(ctx);
        switch (ctx.phase) {
            case IDLE -> idle(ctx);
            case BUILD -> build();
            case REVEAL -> reveal(ctx);
            default -> { }
        }
    }

    /** Dark <i>opaque</i> pass — the pool disc and, while building, the globe fog. */
    public static void renderSolid(EvoCtx ctx) {
        measure(ctx);
        switch (ctx.phase) {
            case IDLE -> EvoShared.floorDisc(anchorX, anchorY + 0.015, anchorZ,
                    idlePool(ctx), 40, ABYSS, WET, 0.36);
            case BUILD -> {
                // The pool fog fades to 40 % during the settle.
                double fa = 0.36 * (1.0 - 0.6 * settle);
                EvoShared.floorDisc(anchorX, anchorY + 0.015, anchorZ,
                        poolR, 44, ABYSS, WET, fa);
                globe(FOG, lipTheta, 1.0);      // dark interior fog
                // The lip disc is only fogged while the top is still open; once closed (lipTheta ≈
                // π/2) the disc would collapse to a point.
                if (lipTheta < Math.PI * 0.5 - 1e-3) { // open top: fog the lip disc
                    double rho = shape(Math.sin(lipTheta));
                    EvoShared.disc(new Vec3(ctrX, ctrY + rho * Math.sin(lipTheta), ctrZ),
                            EvoShared.UP_AXIS, rho * Math.cos(lipTheta) * 0.99,
                            32, DEEPF, DEEPF, 0.26, 0.2);
                }
            }
            case REVEAL -> {
                double v = ctx.v;
                double tt = v * 3.0;
                // This matches the pool radius in reveal() so the opaque disc and the glowing
                // bloom stay the same size.
                double quard = 3.0 * scale * EvoShared.easeOut(Math.min(1.0, tt / 0.9));
                double puddle = 0.4 * (1.0 - EvoShared.smooth((v - 0.62) / 0.38));
                EvoShared.floorDisc(anchorX, anchorY + 0.015, anchorZ,
                        quard, 44, ABYSS, WET, puddle);
            }
            default -> { }
        }
    }

    // ---------- measurement ----------

    private static void measure(EvoCtx c) {
        seed = c.id;
        height = c.h;
        bodyR = Math.max(c.w * 0.5, 0.3 * height);
        // reach only widens the globe when it is positive, and it is capped at three body radii so
        // a long reach cannot blow up the scene.
        double rb = Math.max(bodyR, c.reach > 0.0 ? Math.min(c.reach, 3.0 * bodyR) : bodyR);
        scale = Math.max(0.9 * height, 1.45 * rb);
        rimR = 0.626 * scale;
        anchorX = c.at.x;
        anchorY = c.at.y;
        anchorZ = c.at.z;
        groundY = anchorY + 0.04;
        center = new Vec3(anchorX, anchorY + 0.78 * scale, anchorZ);
        head = new Vec3(anchorX, anchorY + 0.55 * height, anchorZ);
        dual = c.dual;
        st2Core = c.st2.core();
        st2Accent = c.st2.accent();
        // The build clocks are only computed in BUILD; in other phases they keep their last
        // values, and globe() reads them again in REVEAL.
        if (c.phase == EvoCtx.Phase.BUILD) clocks(c.t);
    }

    // ======================= BUILD (0-7 s) =======================

    private static void clocks(double t) {
        clock = t;
        buildP = EvoShared.clamp01(clock / 7.0);
        // settle ramps in over the last 14 % of the build
        settle = EvoShared.smooth((buildP - 0.86) / 0.14);
        since = EvoShared.sinceBeat(clock);
        // The pulse falls to about 37 % after 0.14 s past each beat.
        pulse = Math.exp(-since / 0.14);
        thump = EvoShared.hb(clock);
        beat = (int) Math.floor(EvoShared.beats(clock));
        spinAng = spin(clock);
        sealAmt = EvoShared.smooth((clock - 1.9) / 0.2);
        // The fling fades in over 1.4 s from t = 4.1 and is gone once settle reaches 0.4.
        flingAmt = EvoShared.smooth((clock - 4.1) / 1.4) * (1.0 - EvoShared.smooth(settle / 0.4));
        lipTheta = lip(clock);
        // the pool spreads out at the start and shrinks back during the settle
        poolR = (2.0 * scale + 1.2 * scale * EvoShared.easeOut(Math.min(1.0, clock / 0.6)))
                * (1.0 - 0.85 * settle);
        floodAmt = 1.0 - EvoShared.smooth((clock - 0.5) / 0.5);
        // the globe shrinks and sinks from its hover centre onto the head
        squash = scale * (1.0 - 0.9 * Math.pow(settle, 1.5));
        ctrX = EvoShared.lerp(center.x, head.x, settle);
        ctrY = EvoShared.lerp(center.y, head.y, settle);
        ctrZ = EvoShared.lerp(center.z, head.z, settle);
        // heart-beat swell, a damped wobble after each beat (stronger on beat 2)
        // and a late flattening of the poles
        swell = 1.0 + (0.03 + 0.04 * buildP) * thump * (1.0 - settle);
        double amp = (0.07 + 0.05 * buildP) * (beat == 2 ? 1.6 : 1.0) * (1.0 - 0.6 * settle);
        // A 0.3 s oscillation that decays with a 0.18 s time constant, so each wobble has mostly
        // died out before the next beat.
        wobble = amp * Math.sin(2.0 * Math.PI * since / 0.3) * Math.exp(-since / 0.18);
        flatten = 0.07 * EvoShared.smooth((clock - 4.1) / 1.8) * (1.0 - settle);
    }

    /** Skin radius at local latitude {@code sinLat}, shared by every part drawn
        on the globe so they all sit on the same surface. */
    private static double shape(double sinLat) {
        // p2 is the second Legendre polynomial in sinLat: +1 at the poles and -0.5 at the equator.
        // A positive wobble - flatten term stretches the poles and pulls in the equator.
        double p2 = 1.5 * sinLat * sinLat - 0.5;
        return squash * swell * (1.0 + (wobble - flatten) * p2);
    }

    // ---------- build schedule ----------

    /** Filling lip latitude: climbs to 27 % of the way before the first beat,
        then the rest of the way to the pole after it. */
    private static double lip(double t) {
        // The lip runs two eased 0.9 s climbs: up to 27 % of the way before BEAT_T[1], then the
        // remaining 73 % starting at that beat, so the top opens in two surges.
        double g = t < EvoShared.BEAT_T[1]
                ? 0.27 * EvoShared.easeOut(t / 0.9)
                : 0.27 + 0.73 * EvoShared.easeOut((t - EvoShared.BEAT_T[1]) / 0.9);
        // g maps from LAT_B (≈ -51.3°) at g = 0 to the north pole π/2 at g = 1; once g hits 1 the
        // globe is closed.
        return LAT_B + g * (Math.PI * 0.5 - LAT_B);
    }

    /** Spin angle: a ramped turn, plus a fast cubic wind-up in the last second. */
    private static double spin(double t) {
        double w1 = EvoShared.ramp(t, 0.12, 1.4);
        double c = EvoShared.clamp01(t - 6.0);
        // The cubic term starts at t = 6 and adds one full extra turn by t = 7.
        return 2.0 * Math.PI * (w1 + c * c * c);
    }

    /** Angular speed matching {@link #spin}, used to throw the spray. */
    private static double omega(double t) {
        double c = EvoShared.clamp01(t - 6.0);
        // This is meant to track the derivative of spin(): 3c² is the derivative of c³, and the
        // middle term stands in for the ramp's speed. If spin() changes, change this too.
        return 2.0 * Math.PI * (0.12 + 1.28 * Math.min(t, 7.0) / 7.0 + 3.0 * c * c);
    }

    private static double idlePool(EvoCtx c) {
        // While arriving, the pool grows from zero to 2·scale over 1.2 s.
        return 2.0 * scale * (c.arriving ? EvoShared.easeOut(c.t / 1.2) : 1.0);
    }

    // ---------- IDLE (hover) ----------

    private static void idle(EvoCtx c) {
        double ps = idlePool(c);
        // a breathing pool, a wavy shore and two ripples running outward
        EvoShared.floorDisc(anchorX, anchorY + 0.03, anchorZ, ps, 40, WATER, SEA,
                0.16 + 0.08 * (0.5 + 0.5 * Math.sin(EvoShared.fsec * 3.0)));
        shore(ps, 0.93, 40, 0.05 * scale, PALE, 0.42);
        for (int k = 0; k < 2; k++) {
            double q = EvoShared.frac(EvoShared.fsec / 1.6 + 0.5 * k);
            // Ripples grow from 0.35·scale to 90 % of the pool, fading in over 8 % of the cycle
            // and out over the rest.
            double rk = 0.35 * scale + (0.9 * ps - 0.35 * scale) * EvoShared.easeOut(q);
            double ak = 0.8 * (1.0 - q) * EvoShared.smooth(q / 0.08);
            loop(anchorX, anchorY + 0.03, anchorZ, rk, 32, 0.035 * scale, FOAM, ak);
            loop(anchorX, anchorY + 0.03, anchorZ, rk - 0.14 * scale, 32, 0.028 * scale, PALE, 0.45 * ak);
        }
        for (int i = 0; i < RAIN_UP; i++) rainUp(i, ps, 0.0);
    }

    /**
     * One droplet rising off the pool, shared by IDLE and the start of BUILD:
     * {@code take} pulls it onto the globe skin and fades it out.
     */
    private static void rainUp(int i, double ps, double take) {
        double period = 2.4 + 0.8 * EvoShared.hash(seed, 3000 + i);
        double q = EvoShared.frac(EvoShared.fsec / period + EvoShared.hash(seed, 3050 + i));
        double up = EvoShared.bell(q, 0.0, 0.12, 1.0);
        double a = up * (1.0 - take);
        if (a <= 0.003) return;
        double ang = 2.0 * Math.PI * EvoShared.hash(seed, 3100 + i) + 0.35 * q;
        double r0 = ps * (0.3 + 0.5 * EvoShared.hash(seed, 3150 + i));
        double r = r0 * (1.0 - 0.35 * q);
        double drift = 0.05 * scale * Math.sin(2.3 * EvoShared.fsec + i);
        Vec3 origin = new Vec3(
                anchorX + Math.cos(ang) * r - Math.sin(ang) * drift,
                anchorY + 0.04 + 1.5 * height * q,
                anchorZ + Math.sin(ang) * r + Math.cos(ang) * drift);
        Vec3 p = origin;
        if (take > 0.0) {
            Vec3 out = origin.subtract(center);
            double d = out.length();
            // If the drop sits on the hover centre there is no direction to push it, so it goes to
            // the centre itself.
            Vec3 inSkin = d < 1e-6 ? center : center.add(out.scale(scale / d));
            // take = 1 puts the drop on a sphere of radius scale about the hover centre; a fade by
            // (1 - take) hides it there.
            p = origin.lerp(inSkin, take);
        }
        double rd = 0.055 * scale * (0.7 + 0.6 * EvoShared.hash(seed, 3200 + i)) * up;
        droplet(p, rd, a);
    }

    // ---------- BUILD ----------

    private static void build() {
        flood();
        globe(LIGHT, lipTheta, 1.0);
        tide();
        seal();
        glass();
        currents();
        bubbles();
        spray();
        pour();
        Vec3 pf = EvoShared.front(head, bodyR);     // glow on the Prime's face
        int rim = dual ? EvoShared.mix(CYAN, st2Accent, 0.35) : CYAN;
        EvoShared.puff(pf, height * (0.16 + 0.45 * settle) * (1.0 + 0.25 * pulse),
                0xFFFFFFFF, rim, Math.min(1.0, 0.25 + 0.35 * buildP + 0.25 * pulse + settle), 20);
        EvoShared.puff(pf, 0.07 * height * (1.0 + 2.0 * settle), 0xFFFFFFFF, 0xFFFFFFFF, 0.6 + 0.4 * settle, 12);

        double take = EvoShared.smooth(clock / 0.45);       // idle drops join the globe
        // The idle drops only carry on until take hits 1 after 0.45 s, which keeps idle and build
        // continuous across the phase switch.
        if (take < 1.0) for (int i = 0; i < RAIN_UP; i++) rainUp(i, 2.0 * scale, take);
    }

    // ---------- flood + lip ----------

    private static void flood() {
        double rim = anchorY + 0.03;
        double aWet = (0.2 + 0.1 * buildP + 0.14 * pulse) * (1.0 - settle);
        EvoShared.floorDisc(anchorX, rim, anchorZ, poolR, 44, WATER, SEA, aWet);
        // the wavy shore, wider while the flood is still spreading
        double kw = EvoShared.lerp(0.06 * scale, 0.1 * scale, floodAmt);
        shore(poolR, 0.93, 40, kw, FOAM, 0.5 + 0.45 * floodAmt + 0.4 * settle);
        // the foam footing ring, its lobes turning against the spin
        floorLoop(anchorX, rim, anchorZ, 1.03 * rimR, 0.0, 28, 0.07 * scale, FOAM,
                0.55 * EvoShared.smooth(clock / 0.4) * (1.0 - settle), 0.6, 0.4, 7, -2.0 * spinAng);
        // foam rings running out from the footing on each recent beat (0.9 s each)
        for (int n = Math.max(0, beat - 2); n <= Math.min(9, beat); n++) {
            double age = clock - EvoShared.BEAT_T[n];
            if (age < 0.0 || age >= 0.9) continue;
            double rw = rimR + (0.95 * poolR - rimR) * EvoShared.easeOut(age / 0.9);
            double aw = (n == 0 ? 1.0 : 0.85) * (1.0 - age / 0.9)
                    * (0.6 + 0.4 * buildP) * (1.0 - settle);
            loop(anchorX, rim, anchorZ, rw, 28, n == 0 ? 0.07 * scale : 0.045 * scale, FOAM, aw);
            loop(anchorX, rim, anchorZ, rw - 0.14 * scale, 28, 0.035 * scale, PALE, 0.45 * aw);
        }
        double sa = (0.55 + 0.3 * buildP) * (1.0 + 0.6 * pulse)
                * EvoShared.smooth((clock - 0.8) / 1.2) * (1.0 - settle);
        if (sa > 0.003) {
            // eight wavy current lines across the pool, each a chord on its own
            // bearing, their waves kicked along on every beat
            double kick = Math.floor(EvoShared.beats(clock)) - 1.0
                    + EvoShared.smooth(Math.min(1.0, since / 0.16));
            for (int k = 0; k < 8; k++) {
                double ang = 2.0 * Math.PI * EvoShared.hash(seed, 3300 + k);
                double dx = Math.cos(ang), dz = Math.sin(ang);
                double perp = (EvoShared.hash(seed, 3350 + k) - 0.5) * 1.1 * poolR;
                // half is the half-length of the chord at offset perp inside the pool; when |perp|
                // > poolR (possible with the 1.1 factor) it is clamped to zero.
                double half = 0.95 * Math.sqrt(Math.max(0.0, poolR * poolR - perp * perp));
                double ph1 = EvoShared.fsec * (0.8 + 0.5 * EvoShared.hash(seed, 3400 + k))
                        + kick * 1.4 * (1.0 + 0.3 * EvoShared.hash(seed, 3450 + k));
                double ph2 = EvoShared.fsec * (1.3 + 0.6 * EvoShared.hash(seed, 3500 + k))
                        + kick * 0.9;
                var s = EvoShared.strand(13);
                for (int j = 0; j <= 12; j++) {
                    double along = -1.0 + j / 6.0;      // chord parameter ∈[-1,1]
                    double m = 0.075 * Math.sin(4.2 * along + ph1)
                            + 0.04 * Math.sin(9.1 * along - ph2);
                    double lx = perp + poolR * m;       // sideways offset with sway
                    double sx = anchorX + dx * along * half - dz * lx;
                    double sz = anchorZ + dz * along * half + dx * lx;
                    double pr = ((sx - anchorX) * (sx - anchorX)
                            + (sz - anchorZ) * (sz - anchorZ)) / (poolR * poolR);
                    s.set(j, sx, anchorY + 0.04, sz,
                            0.035 * poolR + 0.015, PALE,
                            sa * Math.sin(Math.PI * j / 12.0) * Math.max(0.0, 1.0 - pr));
                }
                EvoShared.soft(s);
            }
        }
    }

    private static void tide() {
        // while the top is still open: a pale film over the lip, and a foam
        // ring running out across it just after the first beat
        if (lipTheta < Math.PI * 0.5 - 1e-3) {
            double rhoLip = shape(Math.sin(lipTheta));
            double ly = ctrY + rhoLip * Math.sin(lipTheta);
            double lr = rhoLip * Math.cos(lipTheta) * 0.99;
            EvoShared.disc(new Vec3(ctrX, ly + 0.005, ctrZ), EvoShared.UP_AXIS, lr, 32, PALE, CYAN, 0.16, 0.34);
            double t1 = clock - EvoShared.BEAT_T[1];
            if (t1 >= 0.0 && t1 <= 0.6) {
                loop(ctrX, ly + 0.008, ctrZ, 0.1 * scale + (lr - 0.1 * scale) * EvoShared.easeOut(t1 / 0.6),
                        28, 0.04 * scale, FOAM, 0.8 * (1.0 - t1 / 0.6));
            }
        }
        // the wavy meniscus band along the lip until the seal closes
        if (sealAmt < 1.0) {
            // The loop starts at the bearing facing away from the camera, so the seam of the
            // closed strand sits on the far side.
            double a0 = Math.atan2(ctrZ - EvoShared.cam.z, ctrX - EvoShared.cam.x);
            var n = EvoShared.strand(33);
            for (int k = 0; k <= 32; k++) {
                double ang = a0 + 2.0 * Math.PI * k / 32.0;
                // The meniscus is kept at or below the pole so its wave never crosses over the
                // top.
                double lc = Math.min(Math.PI * 0.5,
                        lipTheta + 0.03 * Math.sin(3.0 * ang + 5.0 * clock)
                                + 0.02 * Math.sin(7.0 * ang - 3.0 * clock + 1.1));
                double cl = Math.cos(lc), sl = Math.sin(lc);
                double shp = 1.02 * shape(sl);
                n.set(k, ctrX + cl * Math.cos(ang) * shp, ctrY + sl * shp,
                        ctrZ + cl * Math.sin(ang) * shp, 0.30 * scale, PALE, 0.30 * (1.0 - sealAmt));
            }
            EvoShared.soft(n);
            for (int k = 0; k <= 32; k++) { // bright foam core over the same path
                n.look(k, 0.11 * scale, FOAM, 0.85 * (1.0 - sealAmt));
            }
            EvoShared.soft(n);
        }
        // drops thrown up and out off the climbing lip, falling back under gravity
        for (int i = 0; i < CREST_SPRAY; i++) {
            double ts = 0.05 + 1.85 * EvoShared.hash(seed, 3600 + i);
            double age = clock - ts;
            if (age < 0.0 || age > 0.8) continue;
            double tE = lip(ts);
            double ang = 2.0 * Math.PI * EvoShared.hash(seed, 3650 + i);
            double cl = Math.cos(tE), sl = Math.sin(tE);
            double hx = Math.cos(ang), hz = Math.sin(ang);
            double ex = center.x + 1.02 * scale * cl * hx;
            double ey = center.y + 1.02 * scale * sl;
            double ez = center.z + 1.02 * scale * cl * hz;
            double vh = 0.5 * scale, vd = (1.3 + 0.9 * EvoShared.hash(seed, 3700 + i)) * scale;
            double fa = 1.0 - age / 0.8;
            var dr = EvoShared.strand(3);
            for (int k = 0; k < 3; k++) {
                // Each trailing point shows where the drop was 0.05 s earlier, giving a short
                // streak.
                double tk = Math.max(0.0, age - 0.05 * k);  // trailing points lag behind
                // Ballistic arc: rising speed vd, gravity term 1.6·scale·t², so the peak comes at
                // t = vd / (3.2·scale).
                dr.set(k, ex + hx * vh * tk, ey + vd * tk - 1.6 * scale * tk * tk,
                        ez + hz * vh * tk, (k == 0 ? 0.05 : k == 1 ? 0.03 : 0.008) * scale,
                        k == 0 ? 0xFFFFFFFF : k == 1 ? PALE : CYAN,
                        (k == 0 ? 0.9 : k == 1 ? 0.55 : 0.0) * fa);
            }
            EvoShared.soft(dr);
            EvoShared.puff(dr.p[0], 0.055 * scale, FOAM, PALE, 0.85 * fa, 6);
        }
    }

    // ---------- the seal jet (beat 2) ----------

    private static void seal() {
        double age = clock - EvoShared.BEAT_T[2];
        if (age < 0.0 || age > 0.75) return;
        // The square root keeps the jet bright for longer, then drops quickly to zero at 0.75 s.
        double fa = Math.sqrt(1.0 - age / 0.75);
        Vec3 top = new Vec3(ctrX, ctrY + shape(1.0), ctrZ);
        // a jet shoots up from the crown and falls back, with a bead on top
        double rise = 1.1 * scale * Math.sin(Math.PI * age / 0.75);
        if (rise > 0.02 * scale) {
            Vec3 top2 = top.add(0.0, rise, 0.0);
            EvoShared.cylinder(top, top2, 0.13 * scale, 0.035 * scale, 10, FOAM, PALE, 0.8 * fa, 0.35 * fa);
            EvoShared.sphereBand(top.add(0.0, rise + 0.06 * scale, 0.0), EvoShared.UP_AXIS,
                    0.075 * scale, -1.5707963267948966, 1.5707963267948966, 2, 8, PALE, FOAM, 0.55 * fa, 0.75 * fa);
        }
        // the seal flash at the crown
        Vec3 pf = EvoShared.front(top, 0.1 * scale);
        EvoShared.puff(pf, 0.65 * scale, 0xFFFFFFFF, CYAN, 0.9 * Math.exp(-age / 0.12), 20);
    }

    // ---------- the glass rim (from t = 1.9) ----------

    /**
     * The sealed globe's glass look: a camera-facing rim ring round the
     * silhouette (skipped when the camera is inside the skin), a specular
     * glint toward {@link #KEY}, a short highlight streak and a curved bright
     * line across the lower face.
     */
    private static void glass() {
        if (sealAmt <= 0.003) return;
        double vxf = EvoShared.cam.x - ctrX, vyf = EvoShared.cam.y - ctrY,
                vzf = EvoShared.cam.z - ctrZ;
        double D = Math.sqrt(vxf * vxf + vyf * vyf + vzf * vzf);
        if (D < 1e-3) return;
        vxf /= D; vyf /= D; vzf /= D;                    // → camera
        // horizontal side axis e₁ and e₂ = e₁ × v span the silhouette plane
        double e1x = -vzf, e1z = vxf;
        double m = Math.sqrt(e1x * e1x + e1z * e1z);
        if (m < 1e-6) { e1x = 1.0; e1z = 0.0; } else { e1x /= m; e1z /= m; }
        double e2x = -e1z * vyf, e2y = e1z * vxf - e1x * vzf, e2z = e1x * vyf;
        boolean occl = true;                              // camera outside the body
        final int K = 28;
        final double OFF = 0.28;                          // highlight cone half-angle
        // The rim dims to half during the settle.
        double Q = sealAmt * (1.0 - 0.5 * settle);        // rim visibility
        var s = EvoShared.strand(K + 1);
        // If any longitude finds the camera inside 1.05 × the skin radius, the whole rim ring is
        // dropped.
        for (int k = 0; k <= K && occl; k++) {
            double lon = Math.PI * 1.5 + 2.0 * Math.PI * k / K;
            double clo = Math.cos(lon), slo = Math.sin(lon);
            double nx = clo * e1x + slo * e2x, ny = slo * e2y, nz = clo * e1z + slo * e2z;
            double rho = shape(ny);
            if (D < 1.05 * rho) {
                occl = false;
            } else {
                // tangent point of the view cone, pushed just outside the skin
                double toward = rho * rho / D;
                double across = rho * Math.sqrt(1.0 - rho * rho / (D * D)) * 1.012;
                // hide the part of the rim above the still-open lip
                RIM_MASK[k] = Q * (lipTheta < Math.PI * 0.5 - 1e-6
                        ? EvoShared.smooth((lipTheta - Math.asin(EvoShared.clamp(ny, -1.0, 1.0))) / 0.12)
                        : 1.0);
                s.set(k, ctrX + vxf * toward + nx * across, ctrY + vyf * toward + ny * across,
                        ctrZ + vzf * toward + nz * across, 0.22 * scale, CYAN, 0.20 * RIM_MASK[k]);
            }
        }
        if (occl) {
            EvoShared.soft(s);
            for (int k = 0; k <= K; k++) {
                double slo = Math.sin(Math.PI * 1.5 + 2.0 * Math.PI * k / K);
                int rj = EvoShared.mix(EvoShared.mix(CYAN, FOAM, 0.5 + 0.5 * slo), 0xFFFFFFFF, settle);
                s.look(k, 0.055 * scale, rj, 0.8 * RIM_MASK[k]);
            }
            EvoShared.soft(s);
        }
        double shine = sealAmt * (1.0 - settle);
        if (shine <= 0.003) return;
        // specular glint halfway between the key light and the camera
        Vec3 hv = KEY.add(vxf, vyf, vzf).normalize();
        Vec3 pg = EvoShared.front(new Vec3(ctrX, ctrY, ctrZ).add(hv.scale(1.01 * shape(hv.y))), 0.04 * scale);
        EvoShared.puff(pg, 0.28 * scale, 0xFFFFFFFF, PALE, 0.4 * shine, 16);
        EvoShared.puff(pg, 0.09 * scale, 0xFFFFFFFF, 0xFFFFFFFF, 0.95 * shine, 10);
        // a short highlight streak on a cone round the glint
        Vec3 up = EvoShared.UP_AXIS.subtract(hv.scale(hv.y));
        // When hv points straight up, subtracting its vertical part leaves a zero vector, so e1 is
        // used as the reference axis instead.
        Vec3 f1 = up.lengthSqr() < 1e-8 ? new Vec3(e1x, 0.0, e1z) : up.normalize();
        Vec3 f2 = hv.cross(f1);
        var w = EvoShared.strand(7);
        for (int k = 0; k <= 6; k++) {
            double beta = -0.55 + 1.1 * k / 6.0;
            Vec3 n = hv.scale(Math.cos(OFF)).add(f1.scale(Math.cos(beta) * Math.sin(OFF)))
                    .add(f2.scale(Math.sin(beta) * Math.sin(OFF))).normalize();
            double rho = 1.012 * shape(n.y);
            w.set(k, ctrX + n.x * rho, ctrY + n.y * rho, ctrZ + n.z * rho,
                    0.06 * scale * Math.pow(Math.sin(Math.PI * k / 6.0), 0.7), 0xFFFFFFFF, 0.75 * shine);
        }
        EvoShared.soft(w);
        // a curved bright line across the lower face
        var cr = EvoShared.strand(11);
        for (int k = 0; k <= 10; k++) {
            double g = Math.toRadians(205.0 + 130 * k / 10.0);
            double cg = Math.cos(g), sg = Math.sin(g);
            double nx = cg * e1x + sg * e2x, ny = sg * e2y, nz = cg * e1z + sg * e2z;
            double rho = shape(ny);
            double sk = Math.sin(Math.PI * k / 10.0);
            cr.set(k, ctrX + vxf * 0.55 * rho + nx * 0.74 * rho, ctrY + vyf * 0.55 * rho + ny * 0.74 * rho,
                    ctrZ + vzf * 0.55 * rho + nz * 0.74 * rho, 0.1 * scale * Math.pow(sk, 0.8),
                    EvoShared.mix(CYAN, PALE, sk), 0.55 * (0.8 + 0.2 * pulse) * shine);
        }
        EvoShared.soft(cr);
    }

    // ---------- the surface currents (from t = 0.8) ----------

    /** Three light bands spiralling down round the skin with the spin, each
        carrying a bright knot after a beat; above the open lip they stay
        blanked until the seal closes. */
    private static void currents() {
        double ca = EvoShared.smooth((clock - 0.8) / 0.6)
                * (1.0 - EvoShared.smooth((settle - 0.8) / 0.2));
        if (ca <= 0.003) return;
        final int MB = 26;
        for (int k = 0; k < 3; k++) {
            // The three bands are spaced about 120° apart, each with a small random offset.
            double phase = 2.0 * Math.PI * (k + 0.3 * EvoShared.hash(seed, 3800 + k)) / 3.0;
            double sway = 0.75 + 0.2 * EvoShared.hash(seed, 3850 + k) + 1.6 * settle;
            var s = EvoShared.strand(MB);
            for (int j = 0; j < MB; j++) {
                double v = j / (double) (MB - 1);
                // Polar angle runs from 2.35 rad (below the equator) up to 0.35 rad near the top.
                double lat = 2.35 - 2.0 * v;                // polar angle
                double lon = spinAng + phase + 2.0 * Math.PI * sway * v;
                double sl = Math.sin(lat), spr = Math.cos(lat);
                double nx = sl * Math.cos(lon), ny = spr, nz = sl * Math.sin(lon);
                double rho = 1.015 * shape(ny);
                double drop = 0.0;              // knot running along the band after a beat
                // Only the last two beats can still carry a knot, and beat 0 is skipped; each knot
                // moves along the band at 1/0.45 of its length per second.
                for (int n = Math.max(1, beat - 1); n <= beat; n++) {
                    double ag = clock - EvoShared.beatTime(n);
                    if (ag < 0.0) continue;
                    double ky = (v - ag / 0.45) / 0.08;
                    drop = Math.max(drop, Math.exp(-(ky * ky))
                            * (1.0 - EvoShared.smooth(ag / 0.6)));
                }
                // Before the seal, band points above the lip (less 0.06 rad) are hidden; gate
                // reaches 1 for every point once sealAmt = 1.
                double gate = sealAmt + (1.0 - sealAmt)
                        * EvoShared.smooth((lipTheta - 0.06 - (Math.PI * 0.5 - lat)) / 0.08);
                s.set(j, ctrX + nx * rho, ctrY + ny * rho, ctrZ + nz * rho,
                        (0.05 + 0.06 * drop) * scale * (0.45 + 0.55 * sl),
                        EvoShared.mix(EvoShared.mix(WATER, FOAM, v), 0xFFFFFFFF, Math.max(drop, settle)),
                        (0.3 + 0.25 * buildP + 0.65 * drop + 0.35 * settle) * ca * gate);
            }
            EvoShared.soft(s);
        }
    }

    // ---------- the rising bubbles (from beat 2) ----------

    /** Bubbles released at the head on each beat, rising with a wobble inside
        the globe and fading out as they near its skin. */
    private static void bubbles() {
        // Bubbles come from beat 2 up to beat 9, and only beats from the last 1.4 s are drawn.
        for (int n = Math.max(2, beat - 3); n <= Math.min(9, beat); n++) {
            double age = clock - EvoShared.BEAT_T[n];
            if (age < 0.0 || age >= 1.4) continue;
            int cnt = n == 2 ? 8 : 5;
            for (int i = 0; i < cnt; i++) {
                // Each beat and bubble index gets its own stable seed, so the bubbles keep the
                // same path from frame to frame.
                long sr = seed * 7L + n * 31L + i;
                double z = 2.0 * EvoShared.hash(sr, 1L) - 1.0;
                double ang = 2.0 * Math.PI * EvoShared.hash(sr, 2L);
                double rr = Math.sqrt(Math.max(0.0, 1.0 - z * z));
                double dx = rr * Math.cos(ang), dy = z, dz = rr * Math.sin(ang);
                double shot = 1.0 - Math.exp(-age / 0.12);
                double st = 0.3 * scale * shot;         // initial burst outward
                double rb = 0.55 * scale * age + 0.85 * scale * age * age; // accelerating rise
                double wob = 9.0 * age + 6.3 * EvoShared.hash(sr, 3L);
                double px = head.x + dx * st + Math.cos(wob) * 0.05 * scale;
                double py = head.y + dy * st + rb;
                double pz = head.z + dz * st + Math.sin(wob) * 0.05 * scale;
                // the settle pulls the bubbles back onto the head
                Vec3 g = new Vec3(px, py, pz).lerp(head, settle * settle);
                double rx = g.x - ctrX, ry = g.y - ctrY, rz = g.z - ctrZ;
                double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
                double budge = 0.9 * shape(rl < 1e-6 ? 0.0 : ry / rl);
                // A bubble outside 90 % of the skin is skipped, and it fades out over the last 14
                // % before that limit.
                if (rl >= budge) continue;
                double a = EvoShared.smooth(age / 0.06)
                        * (1.0 - EvoShared.smooth((rl / budge - 0.86) / 0.14));
                // Bubble radius pulses by ±15 % as it rises.
                bubble(g, scale * (0.035 + 0.04 * EvoShared.hash(sr, 4L))
                        * (1.0 + 0.15 * Math.sin(14.0 * age + 6.3 * EvoShared.hash(sr, 3L))), a);
            }
        }
    }

    // ---------- the fling (from t = 4.1) ----------

    private static void spray() {
        if (flingAmt <= 0.003) return;
        for (int i = 0; i < STREAMERS; i++) {
            double cf = (clock - 4.1) / 0.55 + EvoShared.hash(seed, 3900 + i);
            // rnd counts how many times this streamer has been relaunched since 4.1 s; mixing it
            // into sr gives each relaunch its own longitude, latitude and speed.
            long rnd = (long) Math.floor(cf);
            double age = EvoShared.frac(cf) * FLING_LIFE;
            // ts is the launch time of the current throw, so the position and speed come from the
            // spin at launch, not at the current frame.
            double ts = clock - age;
            // With a hash offset the first cycle can start before 4.1 s; those throws would fall
            // before the fling begins, so they are skipped.
            if (ts < 4.1) continue;                 // not yet thrown
            long sr = rnd * 13L + i;
            double lon = spin(ts) + 2.0 * Math.PI * EvoShared.hash(sr, 1L);
            double lat = (EvoShared.hash(sr, 2L) - 0.5) * 0.5;  // equator ± 0.25 rad
            double cl = Math.cos(lat), sl = Math.sin(lat);
            double hx = Math.cos(lon), hz = Math.sin(lon);
            // launched from just outside the skin
            double ex = center.x + 1.01 * scale * cl * hx;
            double ey = center.y + 1.01 * scale * sl;
            double ez = center.z + 1.01 * scale * cl * hz;
            // thrown along the spin tangent, with a little outward and upward kick
            double speed = Math.min(omega(ts) * scale, 3.6 * scale) * (0.7 + 0.4 * EvoShared.hash(sr, 3L));
            // (-hz, hx) is the horizontal tangent at bearing lon, the direction of increasing spin
            // angle.
            double vx = -hz * speed + 0.4 * scale * hx;
            double vy = 0.5 * scale;
            double vz = hx * speed + 0.4 * scale * hz;
            double fa = flingAmt * Math.sqrt(1.0 - age / FLING_LIFE);
            var s = EvoShared.strand(4);
            for (int k = 0; k < 4; k++) {
                double tk = Math.max(0.0, age - 0.04 * k); // trailing points lag behind
                double py = ey + vy * tk - 1.6 * scale * tk * tk;
                s.set(k, ex + vx * tk, py, ez + vz * tk,
                        (k == 0 ? 0.055 : k == 1 ? 0.04 : k == 2 ? 0.025 : 0.01) * scale,
                        k == 0 ? 0xFFFFFFFF : k == 1 ? FOAM : k == 2 ? PALE : CYAN,
                        py < groundY ? 0.0 : (k == 0 ? 0.85 : k == 1 ? 0.6 : k == 2 ? 0.35 : 0.0) * fa);
            }
            EvoShared.soft(s);
            if (s.p[0].y >= groundY) EvoShared.puff(s.p[0], 0.05 * scale, FOAM, PALE, 0.8 * fa, 6);
        }
    }

    // ---------- the settle ----------

    /**
     * As the globe shrinks onto the Prime, foam rings close in from the pool on
     * beats 10-12 and strands spiral in from far out onto the shrinking globe.
     */
    private static void pour() {
        if (settle <= 0.003) return;
        for (int n = 10; n <= 12; n++) {
            double age = (clock - EvoShared.BEAT_T[n]) / 0.3;
            if (age < 0.0 || age >= 1.0) continue;
            // Cubic easing keeps each ring near the pool edge at first, then snaps it onto the
            // globe at 1.05 × squash.
            double rad = EvoShared.lerp(0.95 * poolR, 1.05 * squash, age * age * age);
            loop(anchorX, anchorY + 0.03, anchorZ, rad, 28, 0.05 * scale, FOAM, 0.8 * (1.0 - 0.5 * age));
        }
        for (int i = 0; i < INFLOW; i++) {
            // Each strand loops every 1/1.6 s, starting from a random phase.
            double ph = EvoShared.frac(EvoShared.hash(seed, 600 + i) + 1.6 * clock);
            double th0 = 2.0 * Math.PI * EvoShared.hash(seed, 650 + i) + 3.0 * ph;
            double yPh = (EvoShared.hash(seed, 700 + i) - 0.35) * 1.4 * height;
            double fa = settle * EvoShared.bell(ph, 0.0, 0.3, 1.0);
            if (fa <= 0.003) continue;
            var s = EvoShared.strand(6);
            for (int k = 0; k < 6; k++) {
                double v = k / 5.0;
                // Every strand ends at the skin radius squash: the head point (v = 1) reaches the
                // skin as ph → 1, and the tail trails 0.6·scale further out.
                double rad = 3.2 * scale * (1.0 - ph) + 0.6 * scale * (1.0 - v) + squash;
                double th = th0 - 0.6 * (1.0 - v);
                s.set(k, ctrX + Math.cos(th) * rad, ctrY + yPh * (1.0 - ph),
                        ctrZ + Math.sin(th) * rad,
                        0.025 * scale + 0.06 * scale * v, v > 0.6 ? 0xFFFFFFFF : v > 0.3 ? FOAM : CYAN, v * fa);
            }
            EvoShared.soft(s);
        }
    }

    // ======================= REVEAL (arrive) =======================

    private static void reveal(EvoCtx c) {
        double v = c.v;
        double tt = v * 3.0;
        Vec3 top = EvoShared.front(head, bodyR);
        // 1. THE FLASH: a white burst off the face, and a lacy shell that
        //    bursts outward and lifts off the head
        double flash = 1.0 - EvoShared.smooth(v / 0.18);
        EvoShared.puff(top, height * (1.0 + 2.4 * (1.0 - flash)), 0xFFFFFFFF, PALE, flash, 32);
        EvoShared.puff(top, height * (2.0 + 3.0 * (1.0 - flash)), CYAN, SEA, 0.6 * flash, 32);
        if (tt < 0.55) {
            // burstK runs 0→1 over the first 0.55 s of the reveal timeline; this also sets the
            // shared centre, so the burst shell rises as it grows.
            burstK = tt / 0.55;
            burstRho = scale * (0.35 + 2.6 * EvoShared.easeOut(burstK));
            ctrX = head.x;
            ctrY = head.y + 0.35 * burstRho * burstK;   // lifts off the head
            ctrZ = head.z;
            globe(BURST, Math.PI * 0.5, 1.3);
        }
        // 2. THE FOUNTAIN: drops arc out from the head under gravity and
        //    splash in rings where they land
        double endG = 1.0 - EvoShared.smooth((v - 0.85) / 0.15);
        double g = 3.6 * scale;
        for (int i = 0; i < FOUNTAIN; i++) {
            if (endG <= 0.003) break;
            double age = tt - 0.04 * EvoShared.hash(seed, 4150 + i);   // staggered launch
            if (age < 0.0) continue;
            double az = 2.0 * Math.PI * EvoShared.hash(seed, 4000 + i);
            double elv = 0.3 + 1.15 * Math.pow(EvoShared.hash(seed, 4050 + i), 0.8);
            double sp = scale * (2.4 + 2.6 * EvoShared.hash(seed, 4100 + i)) * (0.55 + 0.45 * Math.sin(elv));
            double rd = 0.7 + 0.6 * EvoShared.hash(seed, 4200 + i);
            double hx = Math.cos(elv) * Math.cos(az), hy = Math.sin(elv), hz = Math.cos(elv) * Math.sin(az);
            double ex = head.x + 0.3 * scale * hx, ey0 = head.y + 0.3 * scale * hy, ez = head.z + 0.3 * scale * hz;
            double vy = sp * hy;
            // This is the positive root of the landing time for a launch height above groundY;
            // heights below the floor are treated as zero.
            double hit = (vy + Math.sqrt(vy * vy + 2.0 * g * Math.max(0.0, ey0 - groundY))) / g;
            if (age < hit) {
                var s = EvoShared.strand(3);
                double tw = 0.75 + 0.25 * Math.sin(11.0 * EvoShared.fsec + 1.3 * i);  // twinkle
                for (int k = 0; k < 3; k++) {
                    double tk = Math.max(0.0, age - 0.05 * k);   // trailing points lag behind
                    s.set(k, ex + sp * hx * tk, ey0 + vy * tk - 0.5 * g * tk * tk, ez + sp * hz * tk,
                            (k == 0 ? 0.05 : k == 1 ? 0.03 : 0.008) * scale * rd,
                            k == 0 ? 0xFFFFFFFF : k == 1 ? PALE : CYAN,
                            (k == 0 ? 0.95 : k == 1 ? 0.55 : 0.0) * tw * endG);
                }
                EvoShared.soft(s);
                EvoShared.puff(s.p[0], 0.055 * scale * rd, 0xFFFFFFFF, PALE, 0.9 * tw * endG, 6);
            } else if (age - hit < 0.55) {
                double ek = (age - hit) / 0.55;
                // The splash ring is drawn where the horizontal flight ends at the hit time.
                loop(ex + sp * hx * hit, anchorY + 0.03, ez + sp * hz * hit,
                        0.04 * scale + 0.32 * scale * EvoShared.easeOut(ek), 12, 0.025 * scale, FOAM, 0.6 * (1.0 - ek) * endG);
            }
        }
        // 3. BLOOM: the pool swells out over ~0.9 s with a foam lip, then dries
        double pr = 3.0 * scale * EvoShared.easeOut(Math.min(1.0, tt / 0.9));
        double aRev = 1.0 - EvoShared.smooth((v - 0.62) / 0.38);
        // The rim thins from 0.1·scale to 0.05·scale as the pool finishes spreading.
        double rimW = scale * (0.1 - 0.05 * Math.min(1.0, tt / 0.9));   // lip thins as it settles
        EvoShared.floorDisc(anchorX, anchorY + 0.03, anchorZ, pr, 44, CYAN, SEA,
                (0.16 + 0.3 * (1.0 - EvoShared.smooth(tt / 0.6))) * aRev);
        floorLoop(anchorX, anchorY + 0.03, anchorZ, 0.95 * pr, pr, 44, rimW, FOAM,
                (0.35 + 0.55 * (1.0 - EvoShared.smooth((tt - 0.6) / 0.6))) * aRev, 1.0, 0.0, 0, 0.0);

        // 4. THE RAINBOW
        rainbow(v);

        // 5. THE DRIPS, spread across the Prime's width
        drips(tt, v, c.w);

        // 6. THE MIST: soft rising puffs round the pool
        double mist = 0.12 * EvoShared.smooth(tt / 0.4) * (1.0 - EvoShared.smooth((v - 0.5) / 0.5));
        for (int k = 0; k < 8 && mist > 0.003; k++) {
            double ang = 2.0 * Math.PI * (k + 0.6 * EvoShared.hash(seed, 4400 + k)) / 8.0;
            double mr = scale * (0.8 + 1.4 * EvoShared.hash(seed, 4450 + k)) * EvoShared.easeOut(Math.min(1.0, tt / 1.2));
            EvoShared.puff(anchorX + Math.cos(ang) * mr, anchorY + height * (0.15 + 0.45 * EvoShared.hash(seed, 4500 + k)) + 0.1 * scale * tt, anchorZ + Math.sin(ang) * mr, 0.75 * scale * (1.0 + 0.3 * tt), PALE, WATER, mist, 12);
        }
        EvoShared.puff(top, 0.7 * height, CYAN, SEA, 0.4 * (1.0 - EvoShared.smooth(v)), 24);
    }

    // ---------- the rainbow ----------

    /**
     * <b>Double rainbow</b> arching over the Prime, always seen side-on from
     * the camera: a primary bow with red outside and a fainter, wider
     * secondary bow outside it with the colour order reversed.  The arcs are
     * centred a little in front of the Prime and below the floor so their feet
     * land near the pool.
     */
    private static void rainbow(double v) {
        double base = EvoShared.smooth((v - 0.1) / 0.28) * (1.0 - EvoShared.smooth((v - 0.7) / 0.3));
        if (base <= 0.003) return;

        // side axis: horizontal and perpendicular to camera→disc
        double fdx = anchorX - EvoShared.cam.x, fdz = anchorZ - EvoShared.cam.z;
        double fl = Math.sqrt(fdx * fdx + fdz * fdz);
        fdx = fl < 1e-6 ? 1.0 : fdx / fl;
        fdz = fl < 1e-6 ? 0.0 : fdz / fl;
        double rx = -fdz, rz = fdx;

        double foot = 0.35;
        // The 0.6 keeps the rainbow from shrinking below a useful size on very small bodies.
        double R = Math.max(2.4 * height, 2.8 * bodyR) + 0.6;
        double bx = anchorX + fdx * 0.9 * bodyR, bz = anchorZ + fdz * 0.9 * bodyR;
        // The centre is set below the floor by foot·R, so the arcs meet the ground near the pool.
        double by = anchorY + 0.04 - foot * R;
        double bw = 0.10 * R;             // primary bow width
        double secondW = 0.13 * R;        // secondary bow width

        for (int k = 0; k < 7; k++) {
            band(bx, by, bz, rx, rz, R, R - bw * (k + 0.5) / 7.0, BOW[k], 2.2 * bw / 7.0, 0.6 * base);
            // The secondary bow runs at 1.28·R with the colours flipped (BOW[6 - k]) and a third
            // of the primary's alpha.
            band(bx, by, bz, rx, rz, R, 1.28 * R - secondW * (k + 0.5) / 7.0, BOW[6 - k], 2.2 * secondW / 7.0, 0.2 * base);
        }
    }

    /** One rainbow band: an upright arc of radius {@code rr} about (bx,by,bz)
        in the side plane, its feet cut at the height of 0.35·R above the centre. */
    private static void band(double bx, double by, double bz, double rx, double rz, double R, double rr, int col, double w, double alpha) {
        int M = 20;
        double feetOff = 0.35 * R;
        // This is the angle where the arc crosses 0.35·R above the centre; for rr ≤ 0.35·R it is
        // clamped to π/2 and the band shrinks to a point.
        double b0 = Math.asin(Math.min(1.0, feetOff / rr));   // the feet half-angle
        var s = EvoShared.strand(M + 1);
        for (int k = 0; k <= M; k++) {        // φ ∈ [b0, π-b0]
            double phi = b0 + (Math.PI - 2.0 * b0) * k / M;
            double by2 = by + Math.sin(phi) * rr;
            s.set(k, bx + rx * Math.cos(phi) * rr, by2, bz + rz * Math.cos(phi) * rr, w, col,
                    alpha * EvoShared.smooth((by2 - anchorY) / (0.30 * R)));
        }
        EvoShared.soft(s);
    }

    // ---------- the drips ----------

    /** Drops that gather on the camera-facing side of the Prime, spread across
        its width {@code wN}, then fall and splash on the floor. */
    private static void drips(double tt, double v, double wN) {
        double aRev = 1.0 - EvoShared.smooth((v - 0.9) / 0.1);
        double bearing = Math.atan2(EvoShared.cam.z - anchorZ, EvoShared.cam.x - anchorX);
        for (int i = 0; i < DRIPS; i++) {
            if (aRev <= 0.003) break;
            double age = tt - (0.35 + 2.2 * EvoShared.hash(seed, 4300 + i)); // staggered release
            if (age < 0.0) continue;
            double ang = bearing + (EvoShared.hash(seed, 4250 + i) - 0.5) * 2.4;
            double y0 = anchorY + height * (0.3 + 0.55 * EvoShared.hash(seed, 4350 + i));
            // sit on an elliptical body outline at this height
            double yNorm = (y0 - anchorY - 0.5 * height) / (0.6 * height);
            double sEnv = 0.5 * wN * Math.sqrt(Math.max(0.0, 1.0 - yNorm * yNorm));
            double dxw = anchorX + Math.cos(ang) * sEnv;
            double dzw = anchorZ + Math.sin(ang) * sEnv;
            if (age < 0.25) {              // gather at the release height
                EvoShared.puff(dxw, y0, dzw, 0.03 * height * EvoShared.smooth(age / 0.25), FOAM, PALE, 0.85 * aRev, 6);
                continue;
            }
            age -= 0.25;
            // fall time to the floor
            double fall = Math.sqrt(Math.max(0.0, y0 - anchorY) / (1.1 * height));
            if (age < fall) {
                var drp = EvoShared.strand(2);
                drp.set(0, dxw, y0 - 1.1 * height * age * age, dzw, 0.028 * height, FOAM, 0.85 * aRev);
                double tb = Math.max(0.0, age - 0.06);
                drp.set(1, dxw, y0 - 1.1 * height * tb * tb, dzw, 0.006 * height, PALE, 0.0);
                EvoShared.soft(drp);
                EvoShared.puff(drp.p[0], 0.03 * height, 0xFFFFFFFF, PALE, 0.85 * aRev, 6);
            } else if (age - fall < 0.4) {
                double sk = (age - fall) / 0.4;
                loop(dxw, anchorY + 0.03, dzw, 0.02 * height + 0.16 * height * EvoShared.easeOut(sk), 10, 0.02 * height, FOAM, 0.5 * (1.0 - sk) * aRev);
            }
        }
    }

    // ======================= drawing: globe (FOG / LIGHT / BURST) =======================

    /**
     * The globe skin as a latitude/longitude mesh from the south pole up to
     * latitude {@code top}, built two rows at a time in the scratch arrays.
     * {@code mode} picks the dark interior fog (FOG), the lit water skin
     * (LIGHT) or the lacy reveal shell (BURST).  Alpha is per vertex, so the
     * view angle term feathers the silhouette.
     */
    private static void globe(int mode, double top, double ryMul) {
        double glowA = 0.1 + 0.1 * buildP + (0.2 + 0.25 * buildP) * pulse;
        double fade = EvoShared.smooth(clock / 0.3);
        double fogA = fade * (1.0 - settle);
        // prev and cur are the two halves of the scratch arrays, at offsets 0 and LONS+1; each
        // pass fills cur, then joins it to prev as a row of quads and swaps them, so only two rows
        // are ever held.
        int prev = 0, cur = LONS + 1;
        for (int j = 0; j <= BANDS; j++) {
            // The rows run from the south pole (j = 0) up to latitude top; with top < π/2 the mesh
            // stays open above the lip.
            double lat = -Math.PI * 0.5 + (top + Math.PI * 0.5) * j / BANDS;
            double c = Math.cos(lat), sp = Math.sin(lat);
            double rho = mode == BURST ? burstRho : shape(sp);
            // foam band riding the open lip until the seal closes
            double dl = (lipTheta - lat) / 0.1;
            // The foam band is a Gaussian about 0.1 rad wide centred on the lip, and vanishes once
            // sealed.
            double lipBand = mode == BURST ? 0.0 : (1.0 - sealAmt) * Math.exp(-(dl * dl));
            for (int i = 0; i <= LONS; i++) {
                double azm = 2.0 * Math.PI * i / LONS;
                double dx = c * Math.cos(azm), dz = c * Math.sin(azm);
                double x = ctrX + dx * rho, y = ctrY + sp * rho * ryMul, z = ctrZ + dz * rho;
                double nx = EvoShared.cam.x - x, ny = EvoShared.cam.y - y, nz = EvoShared.cam.z - z;
                double nd = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // 0 facing the camera, 1 on the limb
                double F = nd < 1e-6 ? 0.0 : 1.0 - Math.abs(dx * nx + sp * ny + dz * nz) / nd;
                double a;
                int col;
                if (mode == FOG) {
                    col = EvoShared.mix(DEEPF, ABYSS, F);
                    a = fogA * (0.1 + 0.3 * Math.pow(F, 1.5) + 0.08 * Math.max(0.0, -sp)) * (1.0 - 0.8 * lipBand);
                } else if (mode == LIGHT) {
                    int base = EvoShared.mix(SEA, CYAN, Math.min(1.0, 0.35 * F + 0.4 * pulse * buildP));
                    if (dual) base = EvoShared.mix(base, st2Core, 0.2 * pulse);
                    col = EvoShared.mix(EvoShared.mix(base, FOAM, lipBand), 0xFFFFFFFF, settle);
                    a = fade * (glowA * (1.0 - 0.5 * F) + 0.18 * F * F + 0.45 * lipBand + 0.55 * settle);
                } else {
                    // lacy holes opening up as the shell bursts
                    double noise = 0.5 + 0.22 * Math.sin(5.3 * dx + 1.7) * Math.sin(4.1 * dz + 0.6)
                            + 0.18 * Math.sin(6.7 * sp + 3.1 * dx + 2.2) + 0.1 * Math.sin(11.0 * dz - 7.0 * sp);
                    // As burstK rises, more of the noise falls below the threshold, so holes open
                    // and spread until the shell is gone.
                    double lace = EvoShared.smooth((noise - 1.15 * burstK + 0.12) / 0.16);
                    col = EvoShared.mix(EvoShared.mix(0xFFFFFFFF, PALE, burstK), CYAN, F * F);
                    a = Math.pow(1.0 - burstK, 0.7) * lace * (0.22 + 0.6 * F * F);
                }
                int o = cur + i;
                GX[o] = x;
                GY[o] = y;
                GZ[o] = z;
                GA[o] = a;
                GC[o] = col;
            }
            // The first row has no row below it to join, so quads start from j = 1.
            if (j > 0) {
                for (int i = 0; i < LONS; i++) {
                    int a0 = prev + i, a1 = prev + i + 1, b1 = cur + i + 1, b0 = cur + i;
                    EvoShared.shaded(GX[a0], GY[a0], GZ[a0], GC[a0], GA[a0], GX[a1], GY[a1], GZ[a1], GC[a1], GA[a1],
                            GX[b1], GY[b1], GZ[b1], GC[b1], GA[b1], GX[b0], GY[b0], GZ[b0], GC[b0], GA[b0]);
                }
            }
            // After the swap, the row just written becomes prev for the next band.
            int swap = prev;
            prev = cur;
            cur = swap;
        }
    }

    private static void shore(double ps, double w, int steps, double thick, int col, double a) {
        floorLoop(anchorX, anchorY + 0.03, anchorZ, w * ps, ps, steps, thick, col, a,
                0.75, 0.25, 4, 2.0 * EvoShared.fsec);
    }

    // ---------- drawing primitives ----------

    /** A flat ring centred on (cx, y, cz) at {@code r}. */
    private static void loop(double cx, double y, double cz, double r, int steps, double thick, int col, double a) {
        floorLoop(cx, y, cz, r, 0.0, steps, thick, col, a, 1.0, 0.0, 0, 0.0);
    }

    /**
     * A closed flat ribbon round (cx, y, cz): its radius wavers by
     * {@code rimW}, its alpha follows {@code k1 + k2·sin(freq·angle + phase)},
     * and it starts at the bearing facing away from the camera.
     */
    private static void floorLoop(double cx, double y, double cz, double r, double rimW, int steps, double thick, int col, double a, double k1, double k2, int freq, double phase) {
        // A ribbon that is faint, tiny or too thin is skipped before any strand is made.
        if (a <= 0.003 || r <= 1e-3 || thick <= 1e-4) return;
        // The ribbon starts at the bearing facing away from the camera, so its seam is on the far
        // side.
        double ang0 = Math.atan2(cz - EvoShared.cam.z, cx - EvoShared.cam.x);
        var rib = EvoShared.strand(steps + 1);
        for (int k = 0; k <= steps; k++) {
            double an = ang0 + 2.0 * Math.PI * k / steps;
            // rimW scales only a small wave of a few percent; passing 0 gives a true circle.
            double rr = r + rimW * (0.035 * Math.sin(3.0 * an + 1.1 * EvoShared.fsec)
                    + 0.025 * Math.sin(5.0 * an - 0.8 * EvoShared.fsec + 1.7));
            double c = Math.cos(an), sn = Math.sin(an);
            rib.set(k, cx + c * rr, y, cz + sn * rr, thick, col,
                    a * (k1 + k2 * Math.sin(freq * an + phase)));
            // Each point's side is set to the outward radial, so the sheet lies flat on the floor
            // rather than facing the camera.
            rib.side[k] = new Vec3(c, 0, sn);
        }
        EvoShared.sheet(rib);
    }

    /** A round bubble: a lit sphere band + a glint. */
    private static void bubble(Vec3 c, double r, double a) {
        if (a <= 0.003 || r <= 1e-4) return;
        EvoShared.sphereBand(c, EvoShared.UP_AXIS, r, -Math.PI * 0.5, Math.PI * 0.5, 2, 6,
                WATER, FILM, 0.22 * a, 0.45 * a);
        glint(c, r, a);
    }

    /** A droplet — a brighter sphere + glint + a soft halo puff. */
    private static void droplet(Vec3 c, double r, double a) {
        if (a <= 0.003 || r <= 1e-4) return;
        EvoShared.sphereBand(c, EvoShared.UP_AXIS, r, -Math.PI * 0.5, Math.PI * 0.5, 2, 6,
                PALE, FILM, 0.3 * a, 0.5 * a);
        glint(c, r, a);
        EvoShared.puff(c, 2.4 * r, PALE, WATER, 0.3 * a, 8);
    }

    /** A small white glint on the side of a blob between the key light and the camera. */
    private static void glint(Vec3 c, double r, double a) {
        Vec3 toCam = EvoShared.cam.subtract(c);
        double nl = toCam.length();
        // The glint direction mixes 55 % key light and 45 % toward the camera; with the camera at
        // the centre, up is used instead.
        Vec3 n = KEY.scale(0.55)
                .add(nl < 1e-6 ? EvoShared.UP_AXIS.scale(0.45) : toCam.scale(0.45 / nl))
                .normalize();
        Vec3 gp = c.add(n.scale(0.82 * r));
        EvoShared.disc(gp, n, 0.4 * r, 6, 0xFFFFFFFF, PALE, 0.95 * a, 0.0);
    }

}
