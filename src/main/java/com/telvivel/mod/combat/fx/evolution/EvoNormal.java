package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.rig.BodyVolume;

/**
 * Normal-tier evolution effect. The body is approximated by a set of spheres
 * (from the rig, or a seated fallback column); from them it draws glow puffs,
 * expanding silhouette outlines, floor discs, spiralling motes and reveal sparkles.
 *
 * Per-frame state lives in static fields: {@code measure} sets the body and
 * silhouette fields every frame, {@code clocks} sets the build clocks.
 */
public final class EvoNormal {

    private static final int PEARL = -855328;
    private static final int CREAM = -2852;
    private static final int WARM = -6210;
    private static final int HALO = -1514804;
    private static final int SILVER = -4210776;
    private static final int GLINT = -4688;
    private static final double CLOSE = 6.02;
    private static final int SPHERES = 48;
    private static final int ANGLES = 48;
    private static final int MOTES_IDLE = 24;
    private static final int MOTES = 36;
    private static final int SPARKLES = 84;

    // unit circle sampled at ANGLES steps
    private static final double[] COS = new double[ANGLES];
    private static final double[] SIN = new double[ANGLES];

    // body spheres (centre, radius) and cumulative r² weights for area-biased picks
    private static final double[] BX = new double[SPHERES];
    private static final double[] BY = new double[SPHERES];
    private static final double[] BZ = new double[SPHERES];
    private static final double[] BR = new double[SPHERES];
    private static final double[] AR = new double[SPHERES];
    private static int bn;
    private static boolean measured;

    private static double cx, cy, cz, hT;
    // surface anchor for rooted particles: outward point, outward dir, visibility weight
    private static double apx, apy, apz, anx, any, anz, avis;
    // silhouette ray extents, smoothed edge, outline centre and left/up screen frame
    private static final double[] EXT = new double[ANGLES];
    private static final double[] EDGE = new double[ANGLES];
    private static double ocx, ocy, ocz, lx, ly, lz, ux, uy, uz;

    private static long id;
    private static double h, rB, S, ax, ay, az, gy, hx, hy, hz;
    private static boolean dual;
    private static int tint, rimA, underlay;
    private static double t, u, since, pulse, thump, implode, show;
    private static int nb;
    private static double fwx, fwy, fwz;

    static {
        for (int j = 0; j < ANGLES; j++) {
            COS[j] = Math.cos(2 * Math.PI * j / ANGLES);
            SIN[j] = Math.sin(2 * Math.PI * j / ANGLES);
        }
    }

    private EvoNormal() {}

    public static void render(EvoCtx c) {
        measure(c);
        switch (c.phase) {
            case IDLE   -> idle(c);
            case BUILD  -> { clocks(c.t); build(); }
            case REVEAL -> reveal(c);
            default -> {}
        }
    }

    // no solid pass in this tier
    public static void renderSolid(EvoCtx c) {}

    // ============================ measurement ============================

    private static void measure(EvoCtx c) {
        id = c.id;
        h  = Math.max(0.1, c.h);
        rB = Math.max(c.w * 0.5, 0.3 * h);
        // reach widens the effect scale, clamped to at most 3x the body radius
        double reachB = c.reach > 0 ? Math.max(rB, Math.min(c.reach, 3.0 * rB)) : rB;
        S  = Math.max(h, 1.4 * reachB);
        ax = c.at.x; ay = c.at.y; az = c.at.z;
        gy = ay + 0.03;
        toward(ax, ay + 0.55 * h, az, rB);   // heart-height point pulled toward the camera
        hx = fwx; hy = fwy; hz = fwz;   // heart aim point

        dual = c.dual && c.st2 != null;
        int core = dual ? c.st2.core() : HALO;
        tint = !dual ? HALO : (luma(core) >= 0.35 ? core
                                : c.st2.accent());                // dark core colour: use the accent instead
        rimA = dual ? EvoShared.mix(SILVER, tint, 0.25) : SILVER;
        underlay = dual ? EvoShared.mix(HALO, tint, 0.35) : HALO;

        spheres(BodyVolume.body(c.id));
        silhouette();
    }

    // Copies the body spheres (evenly sampled down to SPHERES). If the shape is missing,
    // too small, or any sphere lies outside a loose bound around the body, a seated
    // column of seven spheres is used instead.
    private static void spheres(BodyVolume.Shape s) {
        int n = s == null ? 0 : s.count();
        measured = false;
        if (n >= 3) {
            int count = Math.min(n, SPHERES);
            // With S=2 the bound is 32 units from the anchor point in each axis and for the
            // radius.
            double lim = 8.0 * S + 16.0;  // loose sanity bound
            boolean ok = true;
            for (int k = 0; k < count && ok; k++) {
                // When n exceeds SPHERES, picks index floor((k+0.5)*n/48), the middle of each of
                // 48 equal slices; e.g. n=96 gives 1, 3, 5 … 95, capped at n-1.
                int i = n <= SPHERES ? k
                        : Math.min(n - 1, (int) ((k + 0.5) * n / (double) SPHERES));
                double x = s.cx(i), y = s.cy(i), z = s.cz(i), r = s.radius(i);
                // One bad sphere stops the loop and rejects the whole shape, so a partly filled
                // copy is never used; the fallback below overwrites the first seven slots.
                ok = r > 0 && r < lim && Math.abs(x - ax) < lim && Math.abs(y - ay) < lim
                        && Math.abs(z - az) < lim;
                BX[k] = x; BY[k] = y; BZ[k] = z; BR[k] = r;
            }
            if (ok) { bn = count; measured = true; }
        }
        if (!measured) {
            bn = 7;
            for (int k = 0; k < 7; k++) {
                // f runs 0.10, 0.23 … 0.88 of the height, so the column never touches the floor or
                // the top; radii peak near mid-height where sin(pi*f) is largest.
                double f = 0.10 + 0.13 * k;
                BX[k] = ax; BY[k] = ay + h * f; BZ[k] = az;
                BR[k] = rB * (0.5 + 0.4 * Math.sin(Math.PI * f));
            }
        }
        // AR = cumulative r² weights; the centroid is r²-weighted too
        double sum = 0, sx = 0, sy = 0, sz = 0, top = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < bn; k++) {
            double w = BR[k] * BR[k];
            sum += w;
            AR[k] = sum;
            sx += w * BX[k]; sy += w * BY[k]; sz += w * BZ[k];
            top = Math.max(top, BY[k] + BR[k]);
        }
        // sum is never zero here: measured spheres have r > 0 and fallback radii are at least
        // 0.5*rB.
        cx = sx / sum; cy = sy / sum; cz = sz / sum;
        // hT is at least 0.3 so yn never divides by a tiny height.
        hT = Math.max(0.3, (measured ? top : ay + h) - ay);
    }

    // area-biased surface anchor: picks a sphere by r² weight, then a random direction
    // tilted away from the centroid, and lifts the point off the sphere along it.
    private static void anchor(int salt, int j) {
        // hash is scaled by the total weight, so a sphere with twice the radius is four times as
        // likely; the search below needs AR to be strictly increasing, which holds because every
        // r² is positive.
        double want = EvoShared.hash(id, salt + j) * AR[bn - 1];
        int lo = 0, hi = bn - 1;
        while (lo < hi) {                              // first k with AR[k] > want
            int mid = (lo + hi) >>> 1;
            if (want < AR[mid]) hi = mid; else lo = mid + 1;
        }
        int k = lo;

        // zz uniform in [-1,1] and a uniform angle give a direction spread evenly over the sphere.
        double zz = 2 * EvoShared.hash(id, salt + j + 7919) - 1;
        double a  = 2 * Math.PI * EvoShared.hash(id, salt + j + 15485);
        double ring = Math.sqrt(Math.max(0, 1 - zz * zz));
        double dx = ring * Math.cos(a), dy = zz, dz = ring * Math.sin(a);
        double ox = BX[k] - cx, oy = BY[k] - cy, oz = BZ[k] - cz;
        double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
        // A sphere sitting at the centroid gets no tilt and keeps the purely random direction.
        if (ol > 1e-4) {                               // tilt away from the centroid
            dx += 0.9 * ox / ol; dy += 0.9 * oy / ol; dz += 0.9 * oz / ol;
            double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // l cannot be zero in practice since the tilt has length 0.9 and the random part
            // length 1, so they cannot cancel exactly unless opposite and equal.
            dx /= l; dy /= l; dz /= l;
        }
        anx = dx; any = dy; anz = dz;

        // fade anchors that sit inside or close to another sphere
        double lift = 1.6 * BR[k] + 0.03 * S;
        apx = BX[k] + dx * lift; apy = BY[k] + dy * lift; apz = BZ[k] + dz * lift;
        avis = 1.0;
        // The column spheres overlap heavily, so the test would hide almost every anchor there.
        if (!measured) return;                         // fallback column skips the clearance test
        double clear = Double.MAX_VALUE;
        for (int m = 0; m < bn; m++) {
            if (m == k) continue;
            double ex = apx - BX[m], ey = apy - BY[m], ez = apz - BZ[m];
            double d = Math.sqrt(ex * ex + ey * ey + ez * ez) - BR[m];
            if (d < clear) clear = d;
        }
        // Full visibility once the point is at least half the sphere radius plus 0.02 clear of
        // every other sphere; negative clearance (inside another sphere) gives zero.
        avis = EvoShared.clamp01(clear / (0.5 * BR[k] + 0.02));
    }

    // screen-space silhouette: per-angle extent of the inflated spheres around the
    // centroid, or an ellipse for the fallback column.
    private static void silhouette() {
        lx = EvoShared.LEFT.x; ly = EvoShared.LEFT.y; lz = EvoShared.LEFT.z;
        ux = EvoShared.UP.x;   uy = EvoShared.UP.y;   uz = EvoShared.UP.z;
        if (!measured) {
            ocx = ax; ocy = ay + 0.5 * h; ocz = az;
            double a = 1.15 * rB, b = 0.55 * h;
            for (int j = 0; j < ANGLES; j++)
                EDGE[j] = 1.0 / Math.sqrt(sq(COS[j] / a) + sq(SIN[j] / b));
            return;
        }
        ocx = cx; ocy = cy; ocz = cz;
        for (int j = 0; j < ANGLES; j++) EXT[j] = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < bn; k++) {
            double rx = BX[k] - cx, ry = BY[k] - cy, rz = BZ[k] - cz;
            // Sphere centre projected onto the screen-plane left/up axes relative to the centroid.
            double px = rx * lx + ry * ly + rz * lz, py = rx * ux + ry * uy + rz * uz;
            double rho = 1.6 * BR[k] + 0.03 * S;
            double rho2 = rho * rho, pp = px * px + py * py;
            for (int j = 0; j < ANGLES; j++) {
                double al = px * COS[j] + py * SIN[j];
                double perp2 = pp - al * al;
                // The ray at this angle misses the inflated disc; otherwise ex is the far crossing
                // along the ray.
                if (perp2 >= rho2) continue;
                double ex = al + Math.sqrt(rho2 - perp2);
                if (ex > EXT[j]) EXT[j] = ex;
            }
        }
        // NaN or non-positive extents (no sphere reached that ray) are replaced so the outline
        // stays closed.
        for (int j = 0; j < ANGLES; j++) if (!(EXT[j] > 0)) EXT[j] = 0.3 * rB;
        // light angular smoothing removes single-ray spikes
        for (int j = 0; j < ANGLES; j++) {
            double e = 0.25 * EXT[(j + ANGLES - 1) % ANGLES] + 0.5 * EXT[j]
                    + 0.25 * EXT[(j + 1) % ANGLES];
            // Weights 0.25/0.5/0.25 wrap around, so ray 0 also blends with ray 47.
            EDGE[j] = Math.max(0.25 * rB, e);
        }
    }

    // build clocks for this frame
    private static void clocks(double time) {
        // The build is clamped to 7 s, so u stays within 0..1 and later calls hold the final look.
        t = Math.min(time, 7.0); u = EvoShared.clamp01(t / 7.0);
        nb = (int) Math.floor(EvoShared.beats(t));
        since = EvoShared.sinceBeat(t); pulse = Math.exp(-since / 0.14);
        thump = EvoShared.hb(t);
        // Starts at u=0.86 (about 6.02 s, matching CLOSE) and completes at u=1.
        implode = EvoShared.smooth((u - 0.86) / 0.14);   // final collapse toward the heart
        show  = EvoShared.smooth(t / 0.2);   // eased start
    }

    // ============================= idle ==============================

    private static void idle(EvoCtx c) {
        double breath = 0.5 + 0.5 * Math.sin(EvoShared.fsec * 3.0);
        double intro = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1;

        EvoShared.floorDisc(ax, gy, az, rB * 1.5, 40, CREAM, SILVER,
                (0.20 + 0.10 * breath) * intro);
        glow(0, 0, (0.18 + 0.10 * breath) * intro, EvoShared.mix(CREAM, -1, 0.35));
        breathingOutline(intro);
        for (int i = 0; i < MOTES_IDLE; i++) mote(i, idleRun(i), intro, 0);
        EvoShared.puff(hx, hy, hz, 0.10 * S, -1, CREAM, (0.15 + 0.08 * breath) * intro, 14);
    }

    private static void breathingOutline(double fade) {
        final double seg = 1.1;   // expanding part of each 2.2 s cycle
        double lam = 2.2 * EvoShared.frac(EvoShared.fsec / 2.2) / seg;
        if (lam >= 1 || fade <= 0.003) return;
        double e = EvoShared.easeOut(lam);
        int col = EvoShared.mix(-1, CREAM, lam);
        outline(1 + 0.35 * e, 0.15 * S * e, S * (0.045 + 0.02 * (1 - lam)), col,
                0.4 * EvoShared.smooth(lam / 0.1) * Math.pow(1 - lam, 1.4) * fade,
                S * (0.22 + 0.10 * lam), underlay);
    }

    // idle motes: per-mote phase offset and speed
    private static double idleRun(int i) {
        return EvoShared.hash(id, 4100 + i)
                + EvoShared.fsec / (2.6 + 0.8 * EvoShared.hash(id, 4150 + i));
    }

    // =============================== build ===============================

    private static void build() {
        double breath = 0.5 + 0.5 * Math.sin(EvoShared.fsec * 3.0);
        // swell alternates between 0 and 1 on successive beats
        boolean par = (nb & 1) == 0;
        // On beat 0 the swell starts from 0; afterwards it starts from the opposite of its target,
        // so each beat flips it.
        int prev = nb == 0 ? 0 : 1 - (par ? 1 : 0);
        double swell = EvoShared.lerp(prev, par ? 1 : 0, EvoShared.smooth(since / 0.07));

        double throbA = (0.45 + 0.55 * EvoShared.smooth(t / 2.2)) * (1 - implode);
        // flash from the three closing beats
        double lnd = 0;
        // Relies on BEAT_T holding at least 13 entries.
        for (int n = 10; n <= 12; n++)
            if (t >= EvoShared.BEAT_T[n]) lnd += 0.35 * Math.exp(-(t - EvoShared.BEAT_T[n]) / 0.08);
        // hand-over from the idle look
        double hand = EvoShared.smooth(t / 0.3);
        // floor disc, a ring on every beat, and an opening ring
        EvoShared.floorDisc(ax, gy, az, rB * (1.5 + 0.6 * u) * (1 - 0.5 * implode), 40,
                CREAM, SILVER,
                EvoShared.lerp(0.20 + 0.10 * breath, 0.24 + 0.16 * u + 0.25 * pulse, hand));
        EvoShared.floorDisc(ax, gy + 0.01, az, rB * (1.2 + 1.2 * EvoShared.easeOut(since / 0.3)), 40, -1,
                CREAM, 0.4 * Math.exp(-since / 0.1) * (1 - implode));
        EvoShared.floorDisc(ax, gy + 0.02, az, rB * (1.0 + 1.8 * EvoShared.easeOut(t / 0.30)), 40, -1,
                CREAM, 0.75 * (1 - EvoShared.smooth(t / 0.45)));
        glow(throbA * swell, implode,
                EvoShared.lerp(0.18 + 0.10 * breath, 0.26 + 0.22 * u + 0.30 * pulse + 0.25 * implode + lnd, hand),
                EvoShared.mix(CREAM, -1, 0.35 + 0.65 * u));

        // white front brightening through the build
        whiteFront((0.50 * EvoShared.smooth((u - 0.25) / 0.65) + 0.30 * pulse * u + 0.45 * implode + lnd) * show);

        // outline echoes for recent beats, with a softer second echo on the early ones
        for (int n = Math.max(0, nb - 2); n <= Math.min(nb, 9); n++) {
            echo(t - EvoShared.BEAT_T[n], 1);
            if (n <= 5) echo(t - EvoShared.BEAT_T[n] - 0.17, 0.55);
        }
        // closing beats: outlines that contract onto the silhouette
        for (int n = 10; n <= 12; n++) {
            // lam reaches 1 exactly at the beat, so each contraction starts 0.30 s before its beat
            // and lands on it.
            double lam = EvoShared.clamp01((t - EvoShared.BEAT_T[n] + 0.30) / 0.30);
            double e = 1 - lam * lam * lam;
            outline(1 + 0.9 * e, 0.30 * S * (1 - lam), 0.05 * S, -1,
                    0.9 * EvoShared.smooth(lam / 0.2) * (1 - EvoShared.smooth((lam - 0.85) / 0.15)),
                    0.2 * S, underlay);
        }

        // Idle outline and motes cross-fade out over the first 0.4 s while the build motes fade
        // in.
        double idleFade = 1 - EvoShared.smooth(t / 0.4);
        if (idleFade > 0.003) {
            breathingOutline(idleFade);
            for (int i = 0; i < MOTES_IDLE; i++) mote(i, idleRun(i), idleFade, 0);
        }
        double drawIn = EvoShared.smooth(t / 0.4);
        double on = 20.0 + 16.0 * EvoShared.smooth(t / 4.0);
        double runAll = EvoShared.ramp(Math.min(t, CLOSE), 0.6, 1.6);
        for (int i = 0; i < MOTES; i++) {
            // on grows from 20 to 36 by t=4 s, so motes switch on one by one in index order.
            double act = EvoShared.clamp(on - i, 0, 1) * drawIn;
            if (act <= 0.003) continue;
            // during the implode each mote, staggered by hash, is pulled onto its anchor and fades
            double pull = EvoShared.smooth((implode - 0.35 * EvoShared.hash(id, 4400 + i)) / 0.50);
            // A mote fades completely over the last 15% of its pull, after it has reached the
            // anchor.
            double a2 = act * (1 - EvoShared.smooth((pull - 0.85) / 0.15));
            mote(i, EvoShared.hash(id, 4100 + i) + (0.55 + 0.35 * EvoShared.hash(id, 4150 + i)) * runAll, a2, pull);
        }
        // heart puff: grows with the build and the heartbeat, blends in from the idle seed
        double seed = 0.15 + 0.08 * breath;
        double heart = EvoShared.lerp(0.10 * S, S * (0.12 + 0.10 * u * (1 - implode) + 0.30 * implode) * (1 + 0.18 * thump), show);
        EvoShared.puff(hx, hy, hz, heart, -1, CREAM,
                Math.min(1, (0.18 + 0.25 * u + 0.30 * pulse) * show + seed * (1 - show) + implode), 20);
    }

    // expanding outline echo of one beat
    private static void echo(double tau, double amp) {
        double lam = tau / 0.7;
        if (lam < 0 || lam >= 1) return;
        double e = EvoShared.easeOut(lam);
        int col = EvoShared.mix(-1, CREAM, lam);
        double inten = 0.95 * EvoShared.smooth(lam / 0.06) * Math.pow(1 - lam, 1.4) * (0.8 + 0.2 * u);
        double sc = 1 + (0.55 + 0.25 * u) * e;
        outline(sc, S * (0.04 + 0.30 * e), S * (0.045 + 0.02 * (1 - lam)), col,
                amp * inten, S * (0.22 + 0.10 * lam), underlay);
    }

    // ============================= reveal ============================

    private static void reveal(EvoCtx c) {
        double v = c.v;
        // tt is the reveal time in seconds when v runs 0..1 over three seconds.
        double tt = 3.0 * v;
        double fl = 1 - EvoShared.smooth(tt / 0.4);
        // bright flash plus a wider, quieter afterglow
        EvoShared.puff(hx, hy, hz, S * (1 + 2.6 * (1 - fl)), -1, CREAM, fl, 32);
        EvoShared.puff(hx, hy, hz, S * (2 + 3.2 * (1 - fl)), CREAM, SILVER, 0.5 * fl, 32);

        // main outline bloom
        double lam = tt / 0.9;
        if (lam < 1) {
            double e = EvoShared.easeOut(lam);
            outline(1 + 1.5 * e, S * (0.05 + 0.6 * e), S * (0.07 - 0.03 * lam),
                    EvoShared.mix(-1, CREAM, lam),
                    EvoShared.smooth(tt / 0.04) * Math.pow(1 - lam, 1.2), 0.30 * S, underlay);
        }
        // quieter second outline following the first
        double g = (tt - 0.35) / 0.8;
        if (g >= 0 && g < 1) {
            double e = EvoShared.easeOut(g);
            outline(1 + 1.0 * e, S * (0.04 + 0.40 * e), 0.05 * S, CREAM,
                    0.5 * EvoShared.smooth(g / 0.06) * Math.pow(1 - g, 1.3), 0.24 * S, underlay);
        }

        // body glow and white front fading out from bottom to top
        double swell = 1 - EvoShared.smooth(tt / 0.6);
        for (int k = 0; k < bn; k++) {
            double yk = yn(BY[k]);
            // yk is 0 at the feet and 1 at the top, so lower spheres fade first; the top fades
            // about 0.9 s later than the feet.
            double a = 0.90 * (1 - EvoShared.smooth((tt - 0.15 - 0.9 * yk) / 0.3));
            if (a > 0.003)
                EvoShared.puff(BX[k], BY[k], BZ[k], BR[k] * (2.4 + 1.3 * swell) + S * (0.10 + 0.2 * swell),
                        -1, rimA, a, 10);
            double aw = 0.80 * (1 - EvoShared.smooth((tt - 0.10 - 0.7 * yk) / 0.25));
            if (aw > 0.003) {
                toward(BX[k], BY[k], BZ[k], 2.3 * BR[k] + 0.05 * S);
                EvoShared.puff(fwx, fwy, fwz, 1.5 * BR[k] + 0.04 * S, -1, CREAM, aw, 6);
            }
        }

        sparkles(tt, v);

        // expanding floor ring
        EvoShared.floorDisc(ax, gy + 0.02, az, rB * (1.3 + 5.2 * EvoShared.easeOut(tt / 0.75)),
                48, -1, CREAM, 0.6 * (1 - EvoShared.smooth(tt / 0.9)));
        // soft heart puff fading over the reveal
        EvoShared.puff(hx, hy, hz, 0.7 * S, CREAM, SILVER,
                0.35 * (1 - EvoShared.smooth(v)), 24);
    }

    // sparkles: short two-point strands launched from surface anchors, twinkling and
    // flaring once on a staggered schedule, faded out near the end of the reveal.
    private static void sparkles(double tt, double v) {
        double end = 1 - EvoShared.smooth((v - 0.78) / 0.2);
        if (end <= 0.003) return;

        for (int i = 0; i < SPARKLES; i++) {
            double tau = tt - (0.04 + 0.08 * EvoShared.hash(id, 5100 + i));
            if (tau < 0) continue;
            double tw = Math.pow(Math.max(0, Math.sin(2 * Math.PI * (EvoShared.fsec
                    * (1 + 0.8 * EvoShared.hash(id, 5300 + i)) + EvoShared.hash(id, 5400 + i)))), 6);
            // Flares are spread over ten slots, 0.05 s to 0.725 s, by sparkle index.
            double tm = 0.05 + 0.075 * (i % 10);
            double flare = tt >= tm ? Math.exp(-(tt - tm) / 0.18) : 0;
            anchor(5000, i);
            double a = EvoShared.smooth(tau / 0.05) * (0.4 + 0.6 * Math.max(tw, flare)) * end * avis;
            if (a <= 0.003) continue;

            // The launch direction is biased upward before normalising, so sparkles drift up.
            double dx = anx, dy = any + 0.35, dz = anz;
            double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= l; dy /= l; dz /= l;
            double sp = S * (0.6 + 1.5 * EvoShared.hash(id, 5200 + i));
            int col = (i % 3 == 0) ? -1 : ((i % 3 == 1) ? WARM : (dual ? tint : GLINT));
            EvoShared.Strand s = EvoShared.strand(2);
            for (int k = 0; k < 2; k++) {
                double x = Math.max(0, tau - 0.05 * k);
                // go eases toward sp/2.4 as x grows; the tail point trails 0.05 s behind the head.
                double go = sp * (1 - Math.exp(-2.4 * x)) / 2.4, rise = 0.3 * S * x * EvoShared.smooth(x / 0.6);
                s.set(k, apx + dx * go, apy + dy * go + rise, apz + dz * go,
                        k == 0 ? 0.020 * S : 0, col, k == 0 ? a : 0);
            }
            EvoShared.soft(s);
            EvoShared.puff(s.p[0], rad(0.026 * S * (0.8 + 0.6 * tw) + 0.030 * S * flare),
                    col, CREAM, a, 6);
        }
    }

    // ============================ primitives ============================

    // glow puff around every body sphere, widened by swell and narrowed by tighten
    private static void glow(double swell, double tighten, double alpha, int color) {
        if (alpha <= 0.003) return;
        for (int k = 0; k < bn; k++) {
            EvoShared.puff(BX[k], BY[k], BZ[k],
                    BR[k] * (2.4 + 1.3 * swell) + S * (0.10 + 0.2 * swell) * (1 - 0.5 * tighten),
                    color, rimA, alpha, 10);
        }
    }

    // white puff per body sphere, pulled toward the camera
    private static void whiteFront(double alpha) {
        if (alpha <= 0.003) return;
        for (int k = 0; k < bn; k++) {
            toward(BX[k], BY[k], BZ[k], 2.3 * BR[k] + 0.05 * S);
            EvoShared.puff(fwx, fwy, fwz, 1.5 * BR[k] + 0.04 * S, -1, CREAM, alpha, 6);
        }
    }

    private static void outline(double sigma, double margin, double coreW, int coreC,
                                double a, double glowW, int glowC) {
        if (a <= 0.003) return;
        // the frame scales about floor height, so a larger sigma also lifts the centre
        double ox = ocx, oy = gy + (ocy - gy) * sigma, oz = ocz;

        EvoShared.Strand s = EvoShared.strand(ANGLES + 1);
        for (int i = 0; i <= ANGLES; i++) {
            // 3*ANGLES/4 is 270°, the bottom direction; i runs to ANGLES inclusive so the last
            // point repeats the first and closes the loop.
            int j = (i + (3 * ANGLES / 4)) % ANGLES;   // start at the bottom of the silhouette
            double ext = EDGE[j] * sigma + margin;
            s.set(i, ox + (lx * COS[j] + ux * SIN[j]) * ext,
                    oy + (ly * COS[j] + uy * SIN[j]) * ext,
                    oz + (lz * COS[j] + uz * SIN[j]) * ext,
                    glowW, glowC, 0.32 * a);
        }
        EvoShared.soft(s);
        // Second pass redraws the same path with the thin core width, colour and full alpha over
        // the wide faint glow.
        for (int i = 0; i <= ANGLES; i++) s.look(i, coreW, coreC, a);
        EvoShared.soft(s);
    }

    // one mote: a three-point strand curving in from far away onto a surface anchor,
    // with a wink at the anchor near the end of each lap
    private static void mote(int i, double run, double alpha, double pull) {
        double q = EvoShared.frac(run);
        double a = 0.9 * EvoShared.smooth(q / 0.12) * (1 - EvoShared.smooth((q - 0.92) / 0.08)) * alpha;
        double wink = 0.8 * EvoShared.bell(q, 0.88, 0.95, 1) * alpha;
        if (a <= 0.003 && wink <= 0.003) return;

        // The lap number picks both the anchor slot and the approach seed, so every lap comes from
        // a new direction.
        long lap = (long) Math.floor(run);
        // the anchor cycles through five slots, one per lap
        anchor(4200, i + 37 * (int) Math.floorMod(lap, 5L));
        double tx = apx, ty = apy, tz = apz, vis = avis;

        // The wink uses the anchor visibility, so hidden anchors neither wink nor draw a mote.
        if (wink * vis > 0.003) EvoShared.puff(tx, ty, tz, rad(0.06 * S), -1, CREAM, wink * vis, 6);
        if (a * vis <= 0.003) return;

        long seed = lap * 41L + id;
        double far = S * (1.4 + 1.2 * EvoShared.hash(seed, 4300 + i));
        double zz = 2 * EvoShared.hash(seed, 4310 + i) - 1;
        double az0 = 2 * Math.PI * EvoShared.hash(seed, 4320 + i);
        double ring = Math.sqrt(Math.max(0, 1 - zz * zz));
        // The vertical part is squashed and raised, so motes mostly arrive from above the
        // horizontal.
        double dx = ring * Math.cos(az0), dy = 0.5 * zz + 0.3, dz = ring * Math.sin(az0);
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz); dx /= l; dy /= l; dz /= l;

        // horizontal sideways axis for the curve, perpendicular to the approach
        double sx = -dz, sy = 0, sz2 = dx;
        double sl = Math.sqrt(sx * sx + sz2 * sz2);
        // Only hit when the approach is straight up or down, where the horizontal perpendicular is
        // undefined.
        if (sl < 1e-6) { sx = EvoShared.LEFT.x; sy = EvoShared.LEFT.y; sz2 = EvoShared.LEFT.z; }
        else { sx /= sl; sz2 /= sl; }

        double qx0 = tx + dx * far, qy0 = ty + dy * far, qz0 = tz + dz * far;
        int col = (i % 3 == 0) ? WARM : ((i % 3 == 1) ? -1 : (dual ? tint : PEARL));
        EvoShared.Strand s = EvoShared.strand(3);
        for (int k = 0; k < 3; k++) {
            // f = q² makes the head accelerate into the anchor; sw bows the path sideways, zero at
            // both ends.
            double qk = Math.max(0, q - 0.05 * k), f = qk * qk;
            double sw = 0.25 * S * Math.sin(Math.PI * qk);
            double px = qx0 + (tx - qx0) * f + sx * sw;
            double py = qy0 + (ty - qy0) * f + sy * sw;
            double pz2 = qz0 + (tz - qz0) * f + sz2 * sw;
            if (pull > 0) {   // collapse onto the anchor
                px = EvoShared.lerp(px, tx, pull);
                py = EvoShared.lerp(py, ty, pull);
                pz2 = EvoShared.lerp(pz2, tz, pull);
            }
            s.set(k, px, py, pz2,
                    k == 0 ? 0.030 * S : (k == 1 ? 0.018 * S : 0), col,
                    (k == 0 ? a : (k == 1 ? a * 0.5 : 0)) * vis);
        }
        EvoShared.soft(s);
        EvoShared.puff(s.p[0], rad(0.030 * S), col, CREAM, a * vis, 6);
    }

    // ============================= helpers =============================

    // body height 0=foot..1=top using the measured extent
    private static double yn(double y) { return EvoShared.clamp01((y - ay) / hT); }

    // moves a point toward the camera by up to 'by' (at most half the distance); result in fw*
    private static void toward(double px, double py, double pz, double by) {
        double dx = EvoShared.cam.x - px, dy = EvoShared.cam.y - py, dz = EvoShared.cam.z - pz;
        double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (m < 1e-4) { fwx = px; fwy = py; fwz = pz; return; }
        // Never moves past the midpoint, so the result stays on the camera side of the point
        // without reaching the camera.
        double k = Math.min(by, 0.5 * m) / m;
        fwx = px + dx * k; fwy = py + dy * k; fwz = pz + dz * k;
    }

    // minimum puff radius
    private static double rad(double rr) { return Math.max(0.025, rr); }

    // perceived brightness of an RGB colour, 0..1
    private static double luma(int color) {
        // Uses Rec. 601 weights on the RGB bytes and ignores alpha.
        return 0.299 * (color >> 16 & 0xff) / 255.0 + 0.587 * (color >> 8 & 0xff) / 255.0
                + 0.114 * (color & 0xff) / 255.0;
    }

    private static double sq(double x) { return x * x; }
}
