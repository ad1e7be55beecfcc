/*
 * Draws an ice-crystal effect around a body in three phases: idle, a seven-second build and a
 * reveal burst. Each call to render or renderSolid first runs measure, which rebuilds all shared
 * static state from the context: body scale, a sphere list taken from BodyVolume, and up to 28
 * bone crystals, each with an orthonormal frame. During the build, the clocks turn the beat count
 * into a rising frost height, and crustState converts that height into per-bone growth, size and
 * flash arrays that the crust drawers read. Every crystal is drawn in two steps: shape fills the
 * shared vertex arrays, then faces, edges or inner read them.
 */
package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.world.phys.Vec3;

/**
 * GLACIAL WHITEOUT. Frost walks the avatar upward and crystallizes; every kick lands as a concussion thump; the final flash is an implosion to a crystal nucleus that shatters into facets, then snow and a frozen aftermath.
 */
public final class EvoIce {

    private EvoIce() {}

    private static final int ICE_CLEAR = 0xFFD2F2FF;
    private static final int ICE_DEEP = 0xFF2C7CB8;
    private static final int ICE_SHADOW = 0xFF173F66;
    private static final int FROST = 0xFFF0FBFF;
    private static final int CYAN = 0xFF8FE6FF;
    private static final int GLACIER = 0xFF4FB4E6;
    private static final int PALE = 0xFFBFEFFF;

    /**
     * Unit key-light direction used by face for highlight and shading.
     */
    private static final double KEY_X, KEY_Y, KEY_Z;

    static {
        // 0.42² + 0.78² + 0.46² = 0.9964, so dividing each component by its square root makes the
        // key vector unit length.
        double l = Math.sqrt(0.9964000000000001);
        KEY_X = -0.42 / l;
        KEY_Y = 0.78 / l;
        KEY_Z = 0.46 / l;
    }

    private static final double DEEP_FREEZE = 6.02;

    /**
     * Caps and particle counts; BONES also sizes every per-bone array below.
     */
    private static final int SPHERES = 48;
    private static final int BONES = 28;
    private static final int GLINTS = 16;
    private static final int REVEAL_GLINTS = 12;
    private static final int BREATH_IDLE = 14;
    private static final int BREATH = 20;
    private static final int GLITTER = 14;
    private static final int BLOOM_GLITTER = 18;
    private static final int FRONTIER = 24;
    private static final int DUST = 32;
    private static final int STREAMS = 16;
    private static final int SNOW = 100;

    /**
     * Gap between anchor indexes of successive breath laps; it must be at least the slot count so
     * laps never reuse an index.
     */
    private static final int BREATH_STRIDE = 20;

    /**
     * Girth factors for the four fallback bones, from bottom to top.
     */
    private static final double[] AXIS_GIRTH = {0.55, 0.70, 0.66, 0.50};

    private static final double[] BX = new double[SPHERES];
    private static final double[] BY = new double[SPHERES];
    private static final double[] BZ = new double[SPHERES];
    private static final double[] BR = new double[SPHERES];
    /**
     * Running sums of squared radii, filled by spheres and searched by anchor.
     */
    private static final double[] AR = new double[SPHERES];
    /**
     * bn is the number of valid entries in the sphere arrays; measured is true only when a real
     * body shape passed the bounds checks.
     */
    private static int bn;
    private static int shapeN;
    private static boolean measured;

    /**
     * Centroid of the spheres, weighted by squared radius.
     */
    private static double cx, cy, cz;

    /**
     * Body height above ay, used by yn to normalise heights to 0..1.
     */
    private static double hT;

    /**
     * Outputs of anchor: surface point, outward direction and a visibility factor from 0 to 1.
     */
    private static double apx, apy, apz;
    private static double anx, any, anz;
    private static double avis;

    /**
     * Per-bone frame: midpoint M, unit axis A, cross-section basis E1/E2, the random reference
     * direction RF, and hex roll.
     */
    private static final double[] MX = new double[BONES];
    private static final double[] MY = new double[BONES];
    private static final double[] MZ = new double[BONES];
    private static final double[] AX = new double[BONES];
    private static final double[] AY = new double[BONES];
    private static final double[] AZ = new double[BONES];
    private static final double[] E1X = new double[BONES];
    private static final double[] E1Y = new double[BONES];
    private static final double[] E1Z = new double[BONES];
    private static final double[] E2X = new double[BONES];
    private static final double[] E2Y = new double[BONES];
    private static final double[] E2Z = new double[BONES];
    private static final double[] RFX = new double[BONES];
    private static final double[] RFY = new double[BONES];
    private static final double[] RFZ = new double[BONES];
    private static final double[] ROLL = new double[BONES];
    private static final double[] YMID = new double[BONES];
    private static final double[] GIRTH = new double[BONES];
    /**
     * R0 and L0 are the full-grown crystal radius and half-length; the crust scales them each
     * frame.
     */
    private static final double[] R0 = new double[BONES];
    private static final double[] L0 = new double[BONES];
    private static int kb;

    /**
     * Per-frame crust state written by crustState: freeze level, growth, growth alpha, front glow,
     * flash, current radius and current half-length.
     */
    private static final double[] FZ = new double[BONES];
    private static final double[] GK = new double[BONES];
    private static final double[] GAK = new double[BONES];
    private static final double[] FRONT_K = new double[BONES];
    private static final double[] FLASH = new double[BONES];
    private static final double[] RK = new double[BONES];
    private static final double[] LK = new double[BONES];

    /**
     * Crystal vertices from shape: 0–5 top hex ring, 6–11 bottom ring, 12 and 13 the two tips.
     */
    private static final double[] VX = new double[14];
    private static final double[] VY = new double[14];
    private static final double[] VZ = new double[14];

    /**
     * Radial directions of the six ring corners, read by edges for its rim term.
     */
    private static final double[] DJX = new double[6];
    private static final double[] DJY = new double[6];
    private static final double[] DJZ = new double[6];
    /**
     * Centre of the current crystal, used by face to point normals outward.
     */
    private static double vcx, vcy, vcz;

    private static long id;
    private static double h;
    private static double rB, reachB, S;
    private static double ax, ay, az, gy;
    private static double hx, hy, hz;
    private static boolean dual;
    private static int tint;

    /**
     * Animation clocks, set by idleClocks or buildClocks and read by every drawer.
     */
    private static double t, tRun, u, since, pulse, thump, step, implode, show, frost, coat, white, squeeze;
    private static int nb;

    /**
     * Draws the glow pass for the current phase. IDLE and BUILD must set their clocks before
     * crustState, because crustState reads frost, coat, implode and squeeze. REVEAL uses only what
     * measure computed plus c.v.
     */
    public static void render(EvoCtx c) {
        measure(c);
        switch (c.phase) {
            case IDLE -> {
                idleClocks();
                // Idle passes false, which keeps FLASH at zero; the build passes true so beat
                // flashes travel up the crust.
                crustState(false);
                idle(c);
            }
            case BUILD -> {
                buildClocks(c.t);
                crustState(true);
                build();
            }
            case REVEAL -> reveal(c);
        }
    }

    /**
     * Draws the shaded solid pass of the same crystals and floor. It recomputes everything through
     * measure, so it can be called on its own. The BUILD branch uses crustState(false) because
     * solid faces ignore the flash values.
     */
    public static void renderSolid(EvoCtx c) {
        measure(c);
        switch (c.phase) {
            case IDLE -> {
                idleClocks();
                crustState(false);
                // Fades the effect in over the first second of an arrival; otherwise it is fully
                // on.
                double intro = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1;
                EvoShared.disc(new Vec3(ax, gy + 0.005, az), EvoShared.UP_AXIS,
                        1.15 * rB, 32, ICE_CLEAR, ICE_DEEP, 0.16 * intro, 0);
                crustSolid(intro);
            }
            case BUILD -> {
                buildClocks(c.t);
                crustState(false);
                double hand = EvoShared.smooth(t / 0.3);
                // While hand rises to 1 by t = 0.3, the radius crossfades from the idle 1.15·rB to
                // 0.9 of the growing build floor.
                EvoShared.disc(new Vec3(ax, gy + 0.005, az), EvoShared.UP_AXIS,
                        EvoShared.lerp(1.15 * rB, 0.9 * floorRadius(), hand), 36, ICE_CLEAR, ICE_DEEP,
                        EvoShared.lerp(0.16, 0.18 * (1 - 0.4 * implode), hand), 0);
                // The solid crust thins as the frost coat and the implosion progress: at coat = 1
                // and implode = 1 its alpha scale is 0.55 × 0.35 ≈ 0.19.
                crustSolid((1 - 0.45 * coat) * (1 - 0.65 * implode));
            }
            case REVEAL -> {
                double v = c.v;
                // tt scales reveal progress by 3, so every reveal and burst timing (0.6, 0.85 and
                // so on) is in these units; v from 0 to 1 gives tt from 0 to 3.
                double tt = 3.0 * v;
                EvoShared.disc(new Vec3(ax, gy + 0.005, az), EvoShared.UP_AXIS,
                        rB * (1 + 2.2 * EvoShared.easeOut(tt / 0.6)), 40, ICE_CLEAR, ICE_DEEP,
                        0.22 * (1 - EvoShared.smooth((v - 0.5) / 0.45)), 0);
                for (int k = 0; k < kb; k++) burst(k, tt, true);
            }
        }
    }

    /**
     * Derives body scale, focus point, tint and both shape tables from the context. Example: h =
     * 1.8, w = 0.6 and no reach give rB = max(0.3, 0.54) = 0.54, reachB = 0.54 and S = max(1.8,
     * 0.756) = 1.8.
     */
    private static void measure(EvoCtx c) {
        id = c.id;
        // The 0.1 floor keeps h, and every size and division derived from it, positive.
        h = Math.max(0.1, c.h);
        rB = Math.max(c.w * 0.5, 0.30 * h);
        // A positive reach is clamped into [rB, 3·rB]: with rB = 0.54, a reach of 5 becomes 1.62.
        reachB = c.reach > 0 ? Math.max(rB, Math.min(c.reach, 3.0 * rB)) : rB;
        S = Math.max(h, 1.4 * reachB);

        ax = c.at.x;
        ay = c.at.y;
        az = c.at.z;
        gy = ay + 0.03;
        // The focus point hx/hy/hz sits 0.55·h up the body and is pulled toward the camera by up
        // to rB.
        toward(ax, ay + 0.55 * h, az, rB);
        hx = fwx;
        hy = fwy;
        hz = fwz;

        dual = c.dual && c.st2 != null;
        int core = dual ? c.st2.core() : CYAN;
        // In dual mode the core colour is used when its luma is at least 0.35; darker cores fall
        // back to the accent colour.
        tint = !dual ? CYAN : luma(core) >= 0.35 ? core : c.st2.accent();

        BodyVolume.Shape s = BodyVolume.body(c.id);
        // spheres must run before bones, because bones reads measured and shapeN.
        spheres(s);
        bones(s);
    }

    /**
     * Copies up to 48 spheres, sampling evenly when there are more: with n = 96, slot 0 takes
     * sphere 1 and slot 47 takes sphere 95. A single sphere with a non-positive radius, or one
     * farther than lim from the anchor point, rejects the whole shape and the fallback column is
     * used.
     */
    private static void spheres(BodyVolume.Shape s) {
        int n = s == null ? 0 : s.count();
        shapeN = n;
        measured = false;
        // Fewer than three spheres is treated as having no shape.
        if (n >= 3) {
            int count = Math.min(n, SPHERES);
            double lim = 8 * S + 16;
            boolean ok = true;
            for (int k = 0; k < count && ok; k++) {
                int i = n <= SPHERES ? k : Math.min(n - 1, (int) ((k + 0.5) * n / SPHERES));
                double x = s.cx(i), y = s.cy(i), z = s.cz(i), r = s.radius(i);
                ok = r > 0 && r < lim && Math.abs(x - ax) < lim && Math.abs(y - ay) < lim && Math.abs(z - az) < lim;
                BX[k] = x;
                BY[k] = y;
                BZ[k] = z;
                BR[k] = r;
            }
            if (ok) {
                bn = count;
                measured = true;
            }
        }
        // Fallback column of seven spheres at heights 0.10 h to 0.88 h, widest at mid-height: slot
        // 0 gets radius rB·(0.5 + 0.4·sin 0.1π) ≈ 0.62·rB.
        if (!measured) {
            bn = 7;
            for (int k = 0; k < 7; k++) {
                double f = 0.10 + 0.13 * k;
                BX[k] = ax;
                BY[k] = ay + h * f;
                BZ[k] = az;
                BR[k] = rB * (0.5 + 0.4 * Math.sin(Math.PI * f));
            }
        }
        // Weighting by r² makes big spheres dominate both the centroid and anchor's random picks.
        double sum = 0, sx = 0, sy = 0, sz = 0, top = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < bn; k++) {
            double w = BR[k] * BR[k];
            sum += w;
            AR[k] = sum;
            sx += w * BX[k];
            sy += w * BY[k];
            sz += w * BZ[k];
            top = Math.max(top, BY[k] + BR[k]);
        }
        cx = sx / sum;
        cy = sy / sum;
        cz = sz / sum;
        // The top is the highest sphere surface for a measured shape, otherwise h; it is floored
        // at 0.3.
        hT = Math.max(0.3, (measured ? top : ay + h) - ay);
    }

    /**
     * Picks a deterministic point near the body surface for index salt + j. A sphere is chosen
     * with probability proportional to r², and the direction is random but pushed outward from the
     * centroid. The point then lifts off that sphere, and avis drops when the point sinks into a
     * neighbouring sphere.
     */
    private static void anchor(int salt, int j) {
        // Binary search for the first running sum above want. With weights 1, 4, 1 the sums are 1,
        // 5, 6, so sphere 1 wins whenever 1 ≤ want < 5, which is two thirds of the picks.
        double want = EvoShared.hash(id, salt + j) * AR[bn - 1];
        int lo = 0, hi = bn - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (want < AR[mid]) hi = mid;
            else lo = mid + 1;
        }
        int k = lo;
        // A uniform z and a uniform azimuth give a uniformly random direction on the unit sphere.
        double zz = 2 * EvoShared.hash(id, salt + j + 7919) - 1;
        double a = EvoShared.TAU * EvoShared.hash(id, salt + j + 15485);
        double ring = Math.sqrt(Math.max(0, 1 - zz * zz));
        double dx = ring * Math.cos(a), dy = zz, dz = ring * Math.sin(a);
        double ox = BX[k] - cx, oy = BY[k] - cy, oz = BZ[k] - cz;
        double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
        // The outward bias is skipped when the sphere centre lies on the centroid, since that
        // offset has no direction.
        if (ol > 1e-4) {
            dx += 0.9 * ox / ol;
            dy += 0.9 * oy / ol;
            dz += 0.9 * oz / ol;
            double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= l;
            dy /= l;
            dz /= l;
        }
        anx = dx;
        any = dy;
        anz = dz;
        double lift = 1.6 * BR[k] + 0.03 * S;
        apx = BX[k] + dx * lift;
        apy = BY[k] + dy * lift;
        apz = BZ[k] + dz * lift;
        avis = 1;
        // Fallback spheres are a simple stack, so their anchors keep full visibility.
        if (!measured) return;
        // The clearance is the distance from the point to the nearest other sphere's surface; it
        // is negative inside one and reaches full visibility at 0.5·r + 0.02.
        double clear = Double.MAX_VALUE;
        for (int m = 0; m < bn; m++) {
            if (m == k) continue;
            double ex = apx - BX[m], ey = apy - BY[m], ez = apz - BZ[m];
            double d = Math.sqrt(ex * ex + ey * ey + ez * ez) - BR[m];
            if (d < clear) clear = d;
        }
        avis = EvoShared.clamp01(clear / (0.5 * BR[k] + 0.02));
    }

    /**
     * Builds crystal bones from a measured shape. Spheres with a non-null node start a bone, and
     * the following node-less spheres extend it. When there are more starts than slots, ordinal
     * spreads the picks. If nothing valid remains, four stacked bones stand in.
     */
    private static void bones(BodyVolume.Shape s) {
        kb = 0;
        if (measured && s != null) {
            int n = shapeN, anchors = 0;
            for (int i = 0; i < n; i++) if (s.node(i) != null) anchors++;

            int take = Math.min(anchors, BONES);
            int ord = -1;
            // want is the anchor ordinal to take next; -1 means no more are wanted.
            int want = take > 0 ? ordinal(0, anchors) : -1;

            for (int i = 0; i < n && kb < take; i++) {
                if (s.node(i) == null) continue;
                ord++;
                if (ord != want) continue;
                double p0x = s.cx(i), p0y = s.cy(i), p0z = s.cz(i), rb = s.radius(i);
                int last = -1;
                // The bone's girth becomes the largest radius among its trailing spheres, and its
                // end is the last of them.
                for (int j = i + 1; j < n && s.node(j) == null; j++) {
                    last = j;
                    rb = Math.max(rb, s.radius(j));
                }
                // With no trailing spheres, the bone points straight up by 0.9 of its radius.
                double p1x = p0x, p1y = p0y + 0.9 * rb, p1z = p0z;
                if (last >= 0) {
                    p1x = s.cx(last);
                    p1y = s.cy(last);
                    p1z = s.cz(last);
                }
                double lim = 8 * S + 16;
                // The comparisons are negated so that NaN coordinates or radii fail the check as
                // well.
                if (!(rb > 0) || !(rb < lim)
                        || !(Math.abs(p0x - ax) < lim) || !(Math.abs(p0y - ay) < lim) || !(Math.abs(p0z - az) < lim)
                        || !(Math.abs(p1x - ax) < lim) || !(Math.abs(p1y - ay) < lim) || !(Math.abs(p1z - az) < lim)) {
                    // One bad bone discards all bones already picked and forces the fallback.
                    kb = 0;
                    break;
                }
                bone(kb++, p0x, p0y, p0z, p1x, p1y, p1z, rb);
                want = kb < take ? ordinal(kb, anchors) : -1;
            }
        }
        // Fallback bones each span 0.25·h, starting at 0.04 h, 0.275 h, 0.51 h and 0.745 h, so the
        // top one ends at 0.995 h.
        if (kb == 0) {
            for (int m = 0; m < 4; m++) {
                double y0 = ay + h * (0.04 + 0.235 * m);
                bone(m, ax, y0, az, ax, y0 + 0.25 * h, az, rB * AXIS_GIRTH[m]);
            }
            kb = 4;
        }
    }

    /** Spreads the bone picks evenly across all anchors when there are more anchors than bone slots. */
    private static int ordinal(int m, int anchors) {
        // Example: with 56 anchors, m = 0 gives 1 and m = 1 gives 3, so every second anchor is
        // used.
        return anchors > BONES ? (int) ((m + 0.5) * anchors / BONES) : m;
    }

    /**
     * Stores bone k's midpoint, axis and a seeded cross-section frame, then sets its full-grown
     * size.
     */
    private static void bone(int k, double p0x, double p0y, double p0z, double p1x, double p1y, double p1z, double rb) {
        MX[k] = 0.5 * (p0x + p1x);
        MY[k] = 0.5 * (p0y + p1y);
        MZ[k] = 0.5 * (p0z + p1z);
        // The bone freezes when the frost height passes this normalised midpoint height.
        YMID[k] = yn(MY[k]);
        double dx = p1x - p0x, dy = p1y - p0y, dz = p1z - p0z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double axx = 0, axy = 1, axz = 0;
        // Bones shorter than 1e-3 cannot define an axis, so they point up.
        if (len >= 1e-3) {
            axx = dx / len;
            axy = dy / len;
            axz = dz / len;
        }
        AX[k] = axx;
        AY[k] = axy;
        AZ[k] = axz;

        // The random roll turns each hex prism differently about its axis.
        ROLL[k] = EvoShared.TAU * EvoShared.hash(id, 900 + k);
        double zz = 2 * EvoShared.hash(id, 910 + k) - 1;
        double a = EvoShared.TAU * EvoShared.hash(id, 920 + k);
        double ring = Math.sqrt(Math.max(0, 1 - zz * zz));
        double rx = ring * Math.cos(a), ry = zz, rz = ring * Math.sin(a);
        double along = axx * rx + axy * ry + axz * rz;
        // A reference direction almost parallel to the axis would give a degenerate frame. The
        // components are first rotated as (x, y, z) → (y, z, x). If that still fails, the unit
        // vector on the axis's smallest component is used.
        if (Math.abs(along) > 0.985) {
            double nx = rz, ny = rx, nz = ry;
            rx = nx;
            ry = ny;
            rz = nz;
            along = axx * rx + axy * ry + axz * rz;
            if (Math.abs(along) > 0.985) {
                double qx = Math.abs(axx), qy = Math.abs(axy), qz = Math.abs(axz);
                rx = qx <= qy && qx <= qz ? 1 : 0;
                ry = rx == 0 && qy <= qz ? 1 : 0;
                rz = rx == 0 && ry == 0 ? 1 : 0;
                along = axx * rx + axy * ry + axz * rz;
            }
        }
        RFX[k] = rx;
        RFY[k] = ry;
        RFZ[k] = rz;
        // Removes the along-axis part to get E1, which is perpendicular to the axis.
        double e1x = rx - along * axx, e1y = ry - along * axy, e1z = rz - along * axz;
        double l1 = Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
        e1x /= l1;
        e1y /= l1;
        e1z /= l1;
        E1X[k] = e1x;
        E1Y[k] = e1y;
        E1Z[k] = e1z;
        // E2 = axis × E1 completes a right-handed frame.
        E2X[k] = axy * e1z - axz * e1y;
        E2Y[k] = axz * e1x - axx * e1z;
        E2Z[k] = axx * e1y - axy * e1x;

        GIRTH[k] = rb;
        // Example: girth 0.1 and S = 1.8 give R0 = max(0.155, 0.226) = 0.226, and a half-length of
        // half the bone plus 0.9·R0.
        R0[k] = Math.max(1.55 * rb, rb + 0.07 * S);
        L0[k] = 0.5 * len + 0.9 * R0[k];
    }

    /**
     * Resting values: frost at 0.14 keeps the lowest crust grown, and show = 1 keeps the core puff
     * at its idle strength.
     */
    private static void idleClocks() {
        tRun = 0;
        t = 0;
        u = 0;
        nb = 0;
        since = 1;
        pulse = 0;
        thump = 0;
        step = 0;
        implode = 0;
        show = 1;
        frost = 0.14;
        coat = 0;
        white = 0;
        squeeze = 0;
    }

    private static void buildClocks(double time) {
        tRun = time;
        // t and u stop at 7; tRun keeps counting so that twinkles can run past the end.
        t = Math.min(time, 7.0);
        u = EvoShared.clamp01(t / 7.0);
        nb = (int) Math.floor(EvoShared.beats(t));
        since = EvoShared.sinceBeat(t);
        // Beat pulse decay: 0.14 after a beat it is e⁻¹ ≈ 0.37.
        pulse = Math.exp(-since / 0.14);
        thump = EvoShared.hb(t);
        // step counts beats, and each new beat's increment eases in over 0.22.
        step = nb + EvoShared.easeOut(Math.min(1, since / 0.22));
        // The implosion starts at u = 0.86, which is t = 6.02 (DEEP_FREEZE), and completes at t =
        // 7.
        implode = EvoShared.smooth((u - 0.86) / 0.14);
        show = EvoShared.smooth(t / 0.2);

        // Frost height climbs one step per beat: step 0 stays at the 0.14 floor, and step 7 gives
        // 0.05 + 7/6.5 ≈ 1.13, past the top of the body.
        frost = Math.max(0.14, 0.05 + Math.min(step, 7) / 6.5);
        // The coat thickens from step 7 to step 10.
        coat = EvoShared.clamp01((step - 7) / 3);
        white = Math.min(1, 0.25 * EvoShared.smooth((u - 0.45) / 0.55) + 0.3 * pulse * u + implode);
        squeeze = 0;
        // Beats 10 to 12 each add a squeeze that decays with a 0.1 time constant.
        for (int n = 10; n <= 12; n++)
            if (t >= EvoShared.BEAT_T[n]) squeeze += Math.exp(-(t - EvoShared.BEAT_T[n]) / 0.1);
    }

    /**
     * Converts the frost height into per-bone growth and sizes. Growth must run before any crust
     * drawer, because those drawers read these arrays.
     */
    private static void crustState(boolean flashes) {
        for (int k = 0; k < kb; k++) {

            // fz goes from 0 to 1 as frost passes from YMID − 0.07 to YMID + 0.07: with YMID = 0.5
            // and frost = 0.5 it is the midpoint of that ramp.
            double fz = EvoShared.smooth((frost - YMID[k] + 0.07) / 0.14);
            double g = EvoShared.easeOutBack(fz);
            FZ[k] = fz;
            GK[k] = g;
            // Alpha reaches full once growth is one third done, so crystals show before they reach
            // full size.
            GAK[k] = Math.min(1, 3 * g);
            // 4·fz·(1 − fz) is 0 at both ends and peaks at 1 when fz = 0.5, lighting only bones at
            // the frost front.
            FRONT_K[k] = 4 * fz * (1 - fz);
            // Height is measured relative to the frost line; the 0.25 floor stops low frost from
            // stretching the scale.
            FLASH[k] = flashes ? flash(YMID[k] / Math.max(frost, 0.25)) : 0;

            // The radius never drops below 1.12 × girth × GAK, so a grown crystal always covers
            // its limb. The implosion shrinks it by up to 33%.
            RK[k] = Math.max(1.12 * GIRTH[k] * GAK[k],
                    R0[k] * (0.30 + 0.70 * g) * (1 + 0.28 * coat) * (1 - 0.33 * implode) * (1 - 0.06 * squeeze));
            LK[k] = L0[k] * (0.45 + 0.55 * g) * (1 - 0.15 * implode);
        }
    }

    /**
     * Sums the flash bands at normalised height yh. Only the current and previous beats rise, up
     * to beat 9, and beats 0 to 5 add a half-strength echo 0.17 later. Beats 10 to 12 send a band
     * downward from the top over 0.25.
     */
    private static double flash(double yh) {
        double fl = 0;
        for (int n = Math.max(0, nb - 1); n <= Math.min(nb, 9); n++) {
            fl += rise(t - EvoShared.BEAT_T[n], yh);
            if (n <= 5) fl += 0.5 * rise(t - EvoShared.BEAT_T[n] - 0.17, yh);
        }
        for (int n = 10; n <= 12; n++) {
            double tau = t - EvoShared.BEAT_T[n];
            if (tau < 0) continue;
            fl += Math.exp(-sq((yh - (1 - tau / 0.25)) / 0.16)) * (1 - EvoShared.smooth(tau / 0.4));
        }
        return fl;
    }

    private static double rise(double tau, double yh) {
        return tau < 0 ? 0 : Math.exp(-sq((yh - tau / 0.30) / 0.16)) * (1 - EvoShared.smooth(tau / 0.5));
    }

    private static void idle(EvoCtx c) {
        // Sine breathing at 3 radians per fsec unit, a period of about 2.09.
        double breath = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);
        double intro = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1;
        EvoShared.floorDisc(ax, gy, az, rB * (1.30 + 0.10 * breath), 40, FROST, GLACIER,
                (0.26 + 0.12 * breath) * intro);
        crustLight(intro);
        glints(GLINTS, intro);
        breath(BREATH_IDLE, intro, 14);
        glitter(GLITTER, 0.95, 1, intro);
        EvoShared.puff(hx, hy, hz, 0.10 * S, -1, CYAN, (0.16 + 0.08 * breath) * intro, 14);
    }

    /**
     * Build-phase glow layers; crustState must already have run for this frame.
     */
    private static void build() {
        double breath = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);
        frostFloor(breath);
        crustLight(1);
        frontier();
        twinkles();
        // Vapour blends toward 0.7 + 0.5·u during the first 0.4 and is gone once implode reaches
        // 0.4.
        double vapor = EvoShared.lerp(1, 0.7 + 0.5 * u, EvoShared.smooth(t / 0.4)) * (1 - EvoShared.smooth(implode / 0.4));
        breath(BREATH, vapor, 14 + 6 * EvoShared.smooth((t - 0.4) / 1.5));

        // The idle glints fade out by t = 0.4.
        glints(GLINTS, 1 - EvoShared.smooth(t / 0.4));
        dust();
        streams();

        // seed equals the idle puff alpha, so the puff blends smoothly from idle as show rises
        // over the first 0.2.
        double seed = 0.16 + 0.08 * breath;
        EvoShared.puff(hx, hy, hz,
                S * (0.10 + 0.10 * u * (1 - implode) + 0.36 * implode) * (1 + 0.15 * thump),
                -1, CYAN,
                Math.min(1, (0.16 + 0.24 * u + 0.30 * pulse) * show + seed * (1 - show) + implode),
                20);
    }

    /**
     * Example: step 0 gives 1.3·rB and step 7 gives 2.3·rB; a full implosion shrinks that to 2.3 ×
     * 0.45 ≈ 1.04·rB.
     */
    private static double floorRadius() {
        return rB * (1.30 + 1.00 * Math.min(1, step / 7)) * (1 - 0.55 * implode);
    }

    private static void frostFloor(double breath) {
        double pf = floorRadius();
        double hand = EvoShared.smooth(t / 0.3);
        EvoShared.floorDisc(ax, gy, az, EvoShared.lerp(rB * (1.30 + 0.10 * breath), pf, hand), 44,
                FROST, GLACIER, EvoShared.lerp(0.26 + 0.12 * breath, (0.34 + 0.16 * u + 0.25 * pulse) * (1 - 0.4 * implode), hand));
        // A ring flashes on each beat, decaying with a 0.12 time constant.
        EvoShared.floorDisc(ax, gy + 0.01, az, 1.04 * pf, 44, -1, FROST, 0.45 * Math.exp(-since / 0.12));
        // An opening shock ring expands to 2.4·rB by t = 0.30 and is gone by 0.45.
        EvoShared.floorDisc(ax, gy + 0.02, az, rB * (1 + 1.4 * EvoShared.easeOut(t / 0.30)), 40, -1, CYAN,
                0.8 * (1 - EvoShared.smooth(t / 0.45)));
        // Glitter spreads with the floor: at the start pf equals 1.3·rB, so the scale is 1.
        glitter(GLITTER, 0.95, pf / (1.30 * rB), 1);
    }

    /**
     * Sparkles along the frost line that climbs the body, fading once frost passes 1.0.
     */
    private static void frontier() {
        double fade = 0.9 * show * (1 - EvoShared.smooth((frost - 1) / 0.1));
        if (fade <= 3e-3) return;
        for (int j = 0; j < FRONTIER; j++) {
            anchor(1500, j);
            // Weight is a Gaussian of width 0.06 in normalised height, centred on the frost line.
            double w = Math.exp(-sq((yn(apy) - frost) / 0.06));
            EvoShared.puff(apx, apy, apz, rad(0.032 * S), -1, FROST,
                    fade * w * avis * (0.6 + 0.4 * Math.sin(9 * EvoShared.fsec + j)), 6);
        }
    }

    /**
     * Brief sparks from a crystal corner to its top tip. Event m fires at time tm, and the loop
     * checks only the newest six events.
     */
    private static void twinkles() {
        double e = EvoShared.ramp(tRun, 3, 25);
        int top = (int) Math.floor(e);
        for (int m = Math.max(0, top - 5); m <= top; m++) {
            // Example: m = 0 gives tm = 0, and m = 98 gives 7·(√625 − 3)/22 = 7, matching the
            // linear branch that then adds one event every 1/25.
            double tm = m <= 98 ? 7 * (Math.sqrt(9 + 44 * m / 7.0) - 3) / 22.0 : 7 + (m - 98) / 25.0;
            double age = tRun - tm;
            if (age < 0 || age >= 0.16) continue;
            // Events land on a seeded bone and are skipped unless that bone is at least 0.6
            // frozen.
            int k = Math.min(kb - 1, (int) (EvoShared.hash(id, 7000 + m) * kb));
            if (FZ[k] < 0.6) continue;
            int j = Math.min(5, (int) (6 * EvoShared.hash(id, 7100 + m)));
            // Fills the vertex arrays for this bone so the spark can run from ring corner j to tip
            // 12.
            shapeAtRest(k);

            double life = 1 - age / 0.16;
            EvoShared.Strand s = EvoShared.strand(2);
            s.set(0, VX[j], VY[j], VZ[j], 0.035 * S * life, -1, 0.95 * life);
            s.set(1, VX[12], VY[12], VZ[12], 0.035 * S * life, -1, 0.95 * life);
            EvoShared.soft(s);
            EvoShared.puff(VX[12], VY[12], VZ[12], rad(0.07 * S * (1 - 0.5 * age / 0.16)), -1, CYAN, 0.9 * life, 8);
        }
    }

    private static void dust() {
        // on counts the active motes: at on = 16.0, motes 0 to 15 are fully on, and at on = 15.5
        // mote 15 is half on.
        double on = DUST * EvoShared.smooth((t - 3.15) / 1.4);
        if (on <= 0) return;
        for (int i = 0; i < DUST; i++) {
            double act = EvoShared.clamp(on - i, 0, 1);
            if (act <= 3e-3) continue;
            // Each mote's per-mote lag of up to 0.35 staggers its pull into the centre.
            double lag = 0.35 * EvoShared.hash(id, 8200 + i);
            double pull = EvoShared.smooth((implode - lag) / 0.5);
            double gone = 1 - EvoShared.smooth((pull - 0.85) / 0.15);
            if (gone <= 3e-3) continue;
            double tw = 0.35 + 0.65 * Math.pow(Math.max(0, Math.sin(EvoShared.TAU
                    * (EvoShared.fsec * (0.9 + 0.7 * EvoShared.hash(id, 8150 + i)) + EvoShared.hash(id, 8160 + i)))), 6);
            int col = EvoShared.mix(dual && i % 4 == 0 ? tint : (i % 3 == 0 ? -1 : i % 3 == 1 ? FROST : CYAN), -1, pull);

            anchor(8300, i);
            double a = 0.9 * tw * act * gone * (1 + 0.4 * pull) * avis;
            double off = S * (0.10 + 0.30 * EvoShared.hash(id, 8050 + i));
            double turn = EvoShared.TAU * EvoShared.hash(id, 8000 + i);
            double sgn = EvoShared.hash(id, 8010 + i) < 0.5 ? 1 : -1;

            // A three-point trail is drawn only once the mote starts pulling in.
            EvoShared.Strand s = pull > 0.003 ? EvoShared.strand(3) : null;
            double px = 0, py = 0, pz = 0;
            for (int k = 0; k < (s != null ? 3 : 1); k++) {
                // Each trail point re-evaluates the motion 0.04·k earlier, so the tail follows the
                // head.
                double dt = 0.04 * k, tk = t - dt;
                double settle = EvoShared.smooth((tk - 3.15) / 3.0);
                double lift = off * (1 - 0.8 * settle), wob = 0.05 * S * (1 - 0.6 * settle);
                double ang = turn + 0.9 * (EvoShared.fsec - dt) * sgn;
                double qx = apx + anx * lift + wob * Math.cos(ang);
                double qy = apy + any * lift + 0.6 * wob * Math.sin(0.7 * (EvoShared.fsec - dt) + i);
                double qz = apz + anz * lift + wob * Math.sin(ang);
                // Recomputes implode at the earlier time tk with the same formula as buildClocks,
                // so trail points trail the pull.
                double pk = EvoShared.smooth((EvoShared.smooth((EvoShared.clamp01(tk / 7.0) - 0.86) / 0.14) - lag) / 0.5);
                qx = EvoShared.lerp(qx, cx, pk);
                qy = EvoShared.lerp(qy, cy, pk);
                qz = EvoShared.lerp(qz, cz, pk);
                if (k == 0) {
                    px = qx;
                    py = qy;
                    pz = qz;
                }
                if (s != null)
                    s.set(k, qx, qy, qz, k == 0 ? 0.030 * S : (k == 1 ? 0.018 * S : 0), col, k == 0 ? a : (k == 1 ? 0.5 * a : 0));
            }
            if (s != null) EvoShared.soft(s);
            EvoShared.puff(px, py, pz, rad(0.026 * S * (0.7 + 0.6 * tw)), col, CYAN, a, 6);
        }
    }

    /**
     * Spiral streams drawn into the centroid during the implosion window.
     */
    private static void streams() {
        // The streams fade in from t = 6.02 over 0.2 and fade out between 6.85 and 7.0.
        double on = EvoShared.smooth((t - DEEP_FREEZE) / 0.2) * (1 - EvoShared.smooth((t - 6.85) / 0.15));
        if (on <= 3e-3) return;
        for (int i = 0; i < STREAMS; i++) {
            // Each stream loops with a seeded offset, 1.5 cycles per time unit.
            double ph = EvoShared.frac(EvoShared.hash(id, 600 + i) + 1.5 * (t - DEEP_FREEZE));
            double fade = on * EvoShared.bell(ph, 0.0, 0.3, 1.0);
            if (fade <= 3e-3) continue;
            double a0 = EvoShared.TAU * EvoShared.hash(id, 650 + i) + 2.5 * ph;
            double y = EvoShared.lerp(ay + h * (0.1 + 0.9 * EvoShared.hash(id, 700 + i)), cy, ph);
            EvoShared.Strand s = EvoShared.strand(6);
            for (int m = 0; m < 6; m++) {
                double q = m / 5.0;
                // Example at the head (q = 1): ph = 0 gives 2.9·reachB, and ph = 1 gives
                // 0.3·reachB. The tail sits 0.5·reachB farther out and at an earlier angle.
                double rr = reachB * (2.6 * (1 - ph) + 0.5 * (1 - q)) + 0.30 * reachB;
                double ang = a0 - 0.5 * (1 - q);
                s.set(m, cx + Math.cos(ang) * rr, y, cz + Math.sin(ang) * rr, S * (0.012 + 0.045 * q),
                        q > 0.6 ? -1 : (i % 2 == 1 ? FROST : CYAN), q * fade);
            }
            EvoShared.soft(s);
        }
    }

    /**
     * Reveal glow: a fading flash, crystal bursts, snow, a shock ring, glitter and late vapour,
     * all timed by tt or v.
     */
    private static void reveal(EvoCtx c) {
        double v = c.v;
        double tt = 3.0 * v;

        // The flash is gone by tt = 0.4, while its puffs grow as it fades.
        double fl = 1 - EvoShared.smooth(tt / 0.4);
        EvoShared.puff(hx, hy, hz, S * (0.9 + 2.4 * (1 - fl)), -1, FROST, fl, 32);
        EvoShared.puff(hx, hy, hz, S * (1.8 + 3.0 * (1 - fl)), CYAN, GLACIER, 0.5 * fl, 32);

        for (int k = 0; k < kb; k++) burst(k, tt, false);
        snow(tt, v);
        EvoShared.floorDisc(ax, gy + 0.02, az, rB * (1.2 + 4.6 * EvoShared.easeOut(tt / 0.8)),
                48, -1, GLACIER, 0.65 * (1 - EvoShared.smooth(tt / 0.95)));
        glitter(BLOOM_GLITTER, 2.3, 1, 1 - EvoShared.smooth((v - 0.7) / 0.25));

        breath(BREATH_IDLE, EvoShared.smooth(tt / 0.3) * (1 - EvoShared.smooth((tt - 1.5) / 1.0)), 14);
        glints(REVEAL_GLINTS, 1 - EvoShared.smooth((tt - 1.6) / 0.8));
        EvoShared.puff(hx, hy, hz, 0.7 * S, FROST, GLACIER, 0.35 * (1 - EvoShared.smooth(v)), 24);
    }

    /**
     * Bone k waits out a seeded delay of 0.06 to 0.11, drawn whole, then flies outward and upward
     * with spin and gravity while shrinking. At tau = 0.85 it is gone.
     */
    private static void burst(int k, double tt, boolean solid) {
        // These are the full-build sizes: 1.28 × 0.67 equals (1 + 0.28·coat)(1 − 0.33·implode) at
        // coat = implode = 1, and 0.85 is 1 − 0.15.
        double rk = Math.max(1.12 * GIRTH[k], R0[k] * 1.28 * 0.67);
        double lk = 0.85 * L0[k];

        double tau = tt - (0.06 + 0.05 * EvoShared.hash(id, 950 + k));
        if (tau < 0) {
            shape(MX[k], MY[k], MZ[k], AX[k], AY[k], AZ[k], E1X[k], E1Y[k], E1Z[k], E2X[k], E2Y[k], E2Z[k], ROLL[k], rk, lk);
            if (solid) faces(true, 0.19, 0, 0, 0);
            else {
                faces(false, 1, 0, 1, 1);
                edges(1, 0, 1, 1, rk);
                inner(0.6, 0, 1, rk, lk);
            }
            return;
        }
        double sigma = 1 - EvoShared.smooth(tau / 0.85);
        if (sigma <= 3e-3) return;

        double ox = MX[k] - cx, oy = MY[k] - cy, oz = MZ[k] - cz;
        // The upward bias equals 0.35 of the distance from the centroid, so fragments arc upward.
        oy += 0.35 * Math.sqrt(ox * ox + oy * oy + oz * oz);
        double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
        if (ol < 1e-6) {
            ox = 0;
            oy = 1;
            oz = 0;
        } else {
            ox /= ol;
            oy /= ol;
            oz /= ol;
        }
        // Travel eases toward S·(1.6 to 3.6)/3.2.
        double go = S * (1.6 + 2.0 * EvoShared.hash(id, 960 + k)) * (1 - Math.exp(-3.2 * tau)) / 3.2;
        double mx = MX[k] + ox * go;
        // Gravity pulls fragments down by 0.8·S·tau².
        double my = MY[k] + oy * go - 0.8 * S * tau * tau;
        double mz = MZ[k] + oz * go;

        // The spin axis is outward × reference; if they are parallel, E1 is used.
        double wx = oy * RFZ[k] - oz * RFY[k], wy = oz * RFX[k] - ox * RFZ[k], wz = ox * RFY[k] - oy * RFX[k];
        double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
        if (wl < 1e-6) {
            wx = E1X[k];
            wy = E1Y[k];
            wz = E1Z[k];
        } else {
            wx /= wl;
            wy /= wl;
            wz /= wl;
        }
        double ang = (4.0 + 6.0 * EvoShared.hash(id, 970 + k)) * tau;
        double ca = Math.cos(ang), sa = Math.sin(ang);
        double d = wx * AX[k] + wy * AY[k] + wz * AZ[k];
        // Rotates axis, E1 and E2 about w by ang with Rodrigues' formula: v·cos + (w × v)·sin +
        // w(w·v)(1 − cos).
        double rax = AX[k] * ca + (wy * AZ[k] - wz * AY[k]) * sa + wx * d * (1 - ca);
        double ray = AY[k] * ca + (wz * AX[k] - wx * AZ[k]) * sa + wy * d * (1 - ca);
        double raz = AZ[k] * ca + (wx * AY[k] - wy * AX[k]) * sa + wz * d * (1 - ca);
        d = wx * E1X[k] + wy * E1Y[k] + wz * E1Z[k];
        double r1x = E1X[k] * ca + (wy * E1Z[k] - wz * E1Y[k]) * sa + wx * d * (1 - ca);
        double r1y = E1Y[k] * ca + (wz * E1X[k] - wx * E1Z[k]) * sa + wy * d * (1 - ca);
        double r1z = E1Z[k] * ca + (wx * E1Y[k] - wy * E1X[k]) * sa + wz * d * (1 - ca);
        d = wx * E2X[k] + wy * E2Y[k] + wz * E2Z[k];
        double r2x = E2X[k] * ca + (wy * E2Z[k] - wz * E2Y[k]) * sa + wx * d * (1 - ca);
        double r2y = E2Y[k] * ca + (wz * E2X[k] - wx * E2Z[k]) * sa + wy * d * (1 - ca);
        double r2z = E2Z[k] * ca + (wx * E2Y[k] - wy * E2X[k]) * sa + wz * d * (1 - ca);
        shape(mx, my, mz, rax, ray, raz, r1x, r1y, r1z, r2x, r2y, r2z, ROLL[k], rk * sigma, lk * sigma);

        if (solid) {
            faces(true, (0.19 + 0.45 * EvoShared.smooth(tau / 0.2)) * sigma, 0, 0, 0);
            return;
        }
        double wh = 1 - EvoShared.smooth(tau / .5);
        double keep = Math.sqrt(sigma);
        faces(false, keep, 0, 1, wh);
        edges(keep, 0, 1, wh, rk * sigma);
        // The inner glow lasts only the first 0.15 after the break.
        if (tau < 0.15) inner(0.6 * (1 - tau / 0.15), 0, wh, rk * sigma, lk * sigma);
    }

    /**
     * Snow: 100 flakes are dealt round-robin to bones, and each starts with its bone's burst.
     * Flakes fly out from the crystal's surface sphere, drift sideways, fall after tau = 0.8 and
     * fade near the floor.
     */
    private static void snow(double tt, double v) {
        double end = 1 - EvoShared.smooth((v - 0.8) / 0.18);
        if (end <= 3e-3) return;
        for (int i = 0; i < SNOW; i++) {
            int k = i % kb;
            double tau = tt - (0.06 + 0.05 * EvoShared.hash(id, 950 + k));
            if (tau < 0) continue;
            double rk = Math.max(1.12 * GIRTH[k], R0[k] * 1.28 * 0.67);

            double zz = 2 * EvoShared.hash(id, 9000 + i) - 1;
            double a0 = EvoShared.TAU * EvoShared.hash(id, 9100 + i);
            double ring = Math.sqrt(Math.max(0, 1 - zz * zz));
            double p0x = MX[k] + ring * Math.cos(a0) * rk, p0y = MY[k] + zz * rk, p0z = MZ[k] + ring * Math.sin(a0) * rk;
            double ox = p0x - cx, oy = p0y - cy, oz = p0z - cz;
            oy += 0.4 * Math.sqrt(ox * ox + oy * oy + oz * oz);
            double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
            if (ol < 1e-6) {
                ox = 0;
                oy = 1;
                oz = 0;
            } else {
                ox /= ol;
                oy /= ol;
                oz /= ol;
            }
            // Travel eases toward S·(0.7 to 2.3)/2.6.
            double go = S * (0.7 + 1.6 * EvoShared.hash(id, 9200 + i)) * (1 - Math.exp(-2.6 * tau)) / 2.6;
            double drift = Math.min(1, tau);
            double px = p0x + ox * go + 0.07 * S * Math.sin(1.3 * EvoShared.fsec + i) * drift;
            double py = p0y + oy * go - 0.20 * S * Math.pow(Math.max(0, tau - 0.8), 1.5);
            double pz = p0z + oz * go + 0.07 * S * Math.cos(1.1 * EvoShared.fsec + 2 * i) * drift;

            // Flakes fade as they come within 0.04·S + 0.02 of the floor.
            double ground = EvoShared.smooth((py - (gy + 0.02)) / (0.04 * S + 0.02));
            if (ground <= 3e-3) continue;
            double tw = Math.pow(Math.max(0, Math.sin(EvoShared.TAU
                    * (EvoShared.fsec * (1.1 + 0.9 * EvoShared.hash(id, 9300 + i)) + EvoShared.hash(id, 9400 + i)))), 8);

            // Flares are staggered by i % 10, at 0.05, 0.125, up to 0.725.
            double tm = 0.05 + 0.075 * (i % 10);
            double flare = tt >= tm ? Math.exp(-(tt - tm) / 0.18) : 0;
            int col = dual && i % 4 == 0 ? tint : (i % 3 == 0 ? -1 : i % 3 == 1 ? FROST : CYAN);
            EvoShared.puff(px, py, pz, rad(0.022 * S * (0.8 + 0.6 * tw) + 0.035 * S * flare), col, CYAN,
                    EvoShared.smooth(tau / 0.05) * (0.35 + 0.65 * Math.max(tw, flare)) * end * ground, 6);
        }
    }

    /**
     * Draws each grown bone's glow crystal; the mul factor scales its alpha.
     */
    private static void crustLight(double mul) {
        for (int k = 0; k < kb; k++) {
            double gA = GAK[k] * mul;
            if (gA <= 3e-3) continue;
            shapeAtRest(k);
            faces(false, gA, FLASH[k], coat, white);
            edges(gA, FLASH[k], coat, white, RK[k]);
            // The inner glow brightens with build progress, flashes, the frost front and the
            // implosion.
            inner(gA * (0.14 + 0.18 * u + 0.55 * FLASH[k] + 0.35 * FRONT_K[k] + 0.55 * implode), FRONT_K[k], white, RK[k], LK[k]);
        }
    }

    private static void crustSolid(double ms) {
        if (ms <= 3e-3) return;
        for (int k = 0; k < kb; k++) {
            double base = GAK[k] * ms;
            if (base <= 3e-3) continue;
            shapeAtRest(k);
            faces(true, base, 0, 0, 0);
        }
    }

    /**
     * Fills the vertex arrays for bone k at its current crust size.
     */
    private static void shapeAtRest(int k) {
        shape(MX[k], MY[k], MZ[k], AX[k], AY[k], AZ[k], E1X[k], E1Y[k], E1Z[k], E2X[k], E2Y[k], E2Z[k], ROLL[k], RK[k], LK[k]);
    }

    /**
     * Builds a hex prism with pointed tips: two rings of six corners at ±half along the axis, and
     * tips at ±lk. Because cp ≤ 0.95·lk, half is at least 0.05·lk.
     */
    private static void shape(double mx, double my, double mz,
                              double axx, double axy, double axz,
                              double e1x, double e1y, double e1z,
                              double e2x, double e2y, double e2z,
                              double roll, double rk, double lk) {
        double cp = Math.min(0.95 * lk, 1.05 * rk);
        double half = lk - cp;
        for (int j = 0; j < 6; j++) {
            double a = roll + j * Math.PI / 3.0;
            double ca = Math.cos(a), sa = Math.sin(a);
            double dx = e1x * ca + e2x * sa, dy = e1y * ca + e2y * sa, dz = e1z * ca + e2z * sa;
            DJX[j] = dx;
            DJY[j] = dy;
            DJZ[j] = dz;
            VX[j] = mx + axx * half + dx * rk;
            VY[j] = my + axy * half + dy * rk;
            VZ[j] = mz + axz * half + dz * rk;
            VX[6 + j] = mx - axx * half + dx * rk;
            VY[6 + j] = my - axy * half + dy * rk;
            VZ[6 + j] = mz - axz * half + dz * rk;
        }
        VX[12] = mx + axx * lk;
        VY[12] = my + axy * lk;
        VZ[12] = mz + axz * lk;
        VX[13] = mx - axx * lk;
        VY[13] = my - axy * lk;
        VZ[13] = mz - axz * lk;
        // The centre stored here lets face orient each normal outward.
        vcx = mx;
        vcy = my;
        vcz = mz;
    }

    /**
     * Draws 18 faces: six side quads, and six triangles at each tip made by repeating the tip
     * index as the fourth vertex.
     */
    private static void faces(boolean solid, double base, double fl, double coatV, double whiteV) {
        if (base <= 3e-3) return;
        for (int j = 0; j < 6; j++) {
            int j1 = (j + 1) % 6;
            face(solid, 6 + j, 6 + j1, j1, j, base, fl, coatV, whiteV);
            face(solid, j, j1, 12, 12, base, fl, coatV, whiteV);
            face(solid, 6 + j1, 6 + j, 13, 13, base, fl, coatV, whiteV);
        }
    }

    /**
     * Shades one face. The normal comes from the first three vertices and is flipped outward. fr
     * rises toward 1 at grazing view, and kf is the key-light term.
     */
    private static void face(boolean solid, int i0, int i1, int i2, int i3, double base, double fl,
                             double coatV, double whiteV) {
        double ux = VX[i1] - VX[i0], uy = VY[i1] - VY[i0], uz = VZ[i1] - VZ[i0];
        double wx = VX[i2] - VX[i0], wy = VY[i2] - VY[i0], wz = VZ[i2] - VZ[i0];
        double nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Faces of zero area have no normal, so they are skipped.
        if (nl < 1e-12) return;
        nx /= nl;
        ny /= nl;
        nz /= nl;
        double fcx, fcy, fcz;
        // Repeated tip indexes mark a triangle, which needs a three-point centroid.
        if (i2 == i3) {
            fcx = (VX[i0] + VX[i1] + VX[i2]) / 3;
            fcy = (VY[i0] + VY[i1] + VY[i2]) / 3;
            fcz = (VZ[i0] + VZ[i1] + VZ[i2]) / 3;
        } else {
            fcx = 0.25 * (VX[i0] + VX[i1] + VX[i2] + VX[i3]);
            fcy = 0.25 * (VY[i0] + VY[i1] + VY[i2] + VY[i3]);
            fcz = 0.25 * (VZ[i0] + VZ[i1] + VZ[i2] + VZ[i3]);
        }
        if (nx * (fcx - vcx) + ny * (fcy - vcy) + nz * (fcz - vcz) < 0) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        double vx = EvoShared.cam.x - fcx, vy = EvoShared.cam.y - fcy, vz = EvoShared.cam.z - fcz;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        double fr = vl < 1e-9 ? 0 : EvoShared.clamp01(1 - Math.abs(nx * vx + ny * vy + nz * vz) / vl);
        double kf = Math.max(0, nx * KEY_X + ny * KEY_Y + nz * KEY_Z);

        int col;
        double a;
        if (solid) {
            col = EvoShared.mix(EvoShared.mix(ICE_CLEAR, ICE_DEEP, Math.pow(fr, 0.8)), ICE_SHADOW, 0.3 * (1 - kf));
            // Solid alpha runs from 0.07·base face-on up to 0.43·base at grazing view.
            a = base * (0.07 + 0.36 * Math.pow(fr, 1.5));
        } else {
            // The cubed key term keeps highlights tight on faces facing the light.
            double k3 = kf * kf * kf;
            col = EvoShared.mix(EvoShared.mix(CYAN, -1, Math.min(1, 0.6 * k3)), -1, whiteV);
            a = base * (0.05 + 0.24 * k3 + 0.16 * fr * fr) * (1 + 1.3 * fl) * (1 + 0.5 * coatV);
        }
        if (a <= 3e-3) return;
        EvoShared.shaded(VX[i0], VY[i0], VZ[i0], col, a, VX[i1], VY[i1], VZ[i1], col, a,
                VX[i2], VY[i2], VZ[i2], col, a, VX[i3], VY[i3], VZ[i3], col, a);
    }

    /**
     * Draws the six lateral prism edges as strands, brightest where a corner's radial direction is
     * perpendicular to the view (rim near 1).
     */
    private static void edges(double base, double fl, double coatV, double whiteV, double rk) {
        if (base <= 3e-3) return;
        double width = 0.012 * S + 0.07 * rk;
        for (int j = 0; j < 6; j++) {
            double mx = 0.5 * (VX[j] + VX[6 + j]), my = 0.5 * (VY[j] + VY[6 + j]), mz = 0.5 * (VZ[j] + VZ[6 + j]);
            double vx = EvoShared.cam.x - mx, vy = EvoShared.cam.y - my, vz = EvoShared.cam.z - mz;
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            double dv = vl < 1e-9 ? 0 : (DJX[j] * vx + DJY[j] * vy + DJZ[j] * vz) / vl;
            double rim = EvoShared.clamp01(1 - dv * dv);
            double a = base * (0.18 + 0.62 * rim) * (1 + fl) * (1 + 0.5 * coatV);
            if (a <= 3e-3) continue;
            int col = EvoShared.mix(EvoShared.mix(CYAN, -1, 0.4 + 0.6 * rim), -1, whiteV);
            EvoShared.Strand s = EvoShared.strand(2);
            s.set(0, VX[6 + j], VY[6 + j], VZ[6 + j], width, col, a);
            s.set(1, VX[j], VY[j], VZ[j], width, col, a);
            EvoShared.soft(s);
        }
    }

    /**
     * A central glow puff sized to the larger of rk and 0.6·lk. In dual mode it takes 22% of tint,
     * then blends toward frost at the front and toward whiteV.
     */
    private static void inner(double alpha, double front, double whiteV, double rk, double lk) {
        if (alpha <= 3e-3) return;
        int col = EvoShared.mix(EvoShared.mix(EvoShared.mix(CYAN, tint, dual ? 0.22 : 0), FROST, front), -1, whiteV);
        EvoShared.puff(vcx, vcy, vcz, 1.25 * Math.max(rk, 0.6 * lk), col, GLACIER, alpha, 10);
    }

    private static void glints(int count, double alpha) {
        if (alpha <= 3e-3) return;
        for (int j = 0; j < count; j++) {
            // Sparse twinkles: sin raised to the 8th power is near zero most of the time.
            double tw = Math.pow(Math.max(0, Math.sin(EvoShared.TAU
                    * (EvoShared.fsec / (1.6 + 0.9 * EvoShared.hash(id, 1250 + j)) + EvoShared.hash(id, 1270 + j)))), 8);
            double a = 0.95 * tw * alpha;
            if (a <= 3e-3) continue;
            // The same salt and j give the same anchor on every frame, so glints stay fixed on the
            // body.
            anchor(1200, j);
            EvoShared.puff(apx, apy, apz, rad(0.030 * S * (0.6 + 0.6 * tw)), -1, CYAN, a * avis, 6);
        }
    }

    /**
     * Vapour puffs that spill outward and sink to the floor. Slot i turns on as slotsOn passes i:
     * 14.5 turns slot 14 half on.
     */
    private static void breath(int slots, double fade, double slotsOn) {
        if (fade <= 3e-3) return;
        for (int i = 0; i < slots; i++) {
            double on = EvoShared.clamp(slotsOn - i, 0, 1);
            if (on <= 3e-3) continue;
            double run = EvoShared.fsec / (2.4 + 0.9 * EvoShared.hash(id, 1300 + i)) + EvoShared.hash(id, 1330 + i);
            double q = EvoShared.frac(run);
            double a = 0.17 * EvoShared.bell(q, 0.0, 0.18, 1.0) * fade * on;
            if (a <= 3e-3) continue;
            // Each lap moves the slot to another anchor, cycling through 8 anchors.
            long lap = (long) Math.floor(run);
            anchor(1400, i + BREATH_STRIDE * Math.floorMod(lap, 8));

            double rx = apx - cx, rz = apz - cz;
            double rl = Math.sqrt(rx * rx + rz * rz);
            if (rl < 1e-6) {
                rx = 1;
                rz = 0;
            } else {
                rx /= rl;
                rz /= rl;
            }
            // Spill grows from 0.10·S to 0.65·S over a cycle, while the puff sinks toward the
            // floor.
            double spill = S * (0.10 + 0.55 * Math.pow(q, 1.2));
            int col = dual && i % 5 == 0 ? tint : EvoShared.mix(FROST, PALE, q);
            EvoShared.puff(apx + rx * spill, EvoShared.lerp(apy, gy + 0.06 * S, Math.pow(q, 1.4)),
                    apz + rz * spill, S * (0.08 + 0.22 * q), col, PALE, a * avis, 10);
        }
    }

    /**
     * Floor sparkles laid out on a sunflower spiral: √((i + 0.5)/count) spaces them evenly by
     * area, and 2.39996323 is the golden angle in radians.
     */
    private static void glitter(int count, double span, double scale, double alpha) {
        if (alpha <= 3e-3) return;
        double turn = EvoShared.TAU * EvoShared.hash(id, 1699L);
        for (int i = 0; i < count; i++) {
            double tw = Math.pow(Math.max(0, Math.sin(EvoShared.TAU
                    * (EvoShared.fsec / (1.2 + 0.8 * EvoShared.hash(id, 1700 + i)) + EvoShared.hash(id, 1720 + i)))), 10);
            double a = 0.9 * tw * alpha;
            if (a <= 3e-3) continue;
            double rho = rB * (0.3 + span * Math.sqrt((i + 0.5) / count) * (0.92 + 0.16 * EvoShared.hash(id, 1600 + i))) * scale;
            double phi = 2.39996323 * i + 0.7 * EvoShared.hash(id, 1650 + i) + turn;
            EvoShared.puff(ax + Math.cos(phi) * rho, gy + 0.015, az + Math.sin(phi) * rho, rad(0.022 * S), -1, CYAN, a,
                    6);
        }
    }

    /**
     * Normalised height: 0 at ay and 1 at hT above it.
     */
    private static double yn(double y) {
        return EvoShared.clamp01((y - ay) / hT);
    }

    private static double fwx, fwy, fwz;

    /**
     * Moves a point toward the camera by `by`, but never more than half the distance. With `by` =
     * 0.54, a camera 4 away moves it 0.54 and one 0.6 away moves it 0.3.
     */
    private static void toward(double px, double py, double pz, double by) {
        double dx = EvoShared.cam.x - px, dy = EvoShared.cam.y - py, dz = EvoShared.cam.z - pz;
        double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // With the camera on the point there is no direction, so the point is returned as is.
        if (m < 1e-4) {
            fwx = px;
            fwy = py;
            fwz = pz;
            return;
        }
        double k = Math.min(by, 0.5 * m) / m;
        fwx = px + dx * k;
        fwy = py + dy * k;
        fwz = pz + dz * k;
    }

    /**
     * A minimum radius of 0.025 keeps small puffs visible.
     */
    private static double rad(double radius) {
        return Math.max(0.025, radius);
    }

    /**
     * Brightness from 0 to 1, a weighted sum of the red, green and blue bytes.
     */
    private static double luma(int color) {
        return 0.299 * ((color >> 16) & 0xFF) / 255 + 0.587 * ((color >> 8) & 0xFF) / 255 + 0.114 * (color & 0xFF) / 255;
    }

    private static double sq(double x) {
        return x * x;
    }
}
