/*
 * Shared math helpers and drawing wrappers for a timed global-attack effect. The low-level
 * wrappers pass geometry to FxGeometry, but first skip shapes that are too faint or too small and
 * widen lines to a minimum based on camera distance. The higher-level routines read the effect
 * time c.t from GaCtx, draw only inside their own time window, and emit into the context's vertex
 * consumers. Before 128 they build up the central effect; after that they move each GaTarget along
 * a path and draw its impact. solveP1 caches a Bezier control point on the target, and callers set
 * tg.m before helpers that read it.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class GaShared {
    /**
     * Default reference axis for hemispheres, hoops and perp, and the fallback view axis in
     * rimShell.
     */
    public static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * ARGB colour for the ward shell and its cracks in ward().
     */
    public static final int WARD = -3619624;
    /**
     * ARGB colour for the hoop drawn after a target endures, in impactBase.
     */
    public static final int ENDURE = -5720;
    /**
     * All bits set, which is opaque white in ARGB; also inflow's ring colour when no colours are
     * passed.
     */
    public static final int WHITE = -1;

    /**
     * Minimum line width per unit of c.dist. At a distance of 50 the floor is 0.105, so thinner
     * lines there are widened and dimmed instead of shrinking to sub-pixel size.
     */
    private static final double LINE_FLOOR = 0.0021;
    /**
     * A segment shorter than this many widths is skipped; bolt passes the same ratio on to
     * FxGeometry.bolt.
     */
    private static final double MIN_ASPECT = 2.5;

    private GaShared() {}

    /**
     * Smoothstep from a to b. The result is 0 at or below a, 1 at or above b, and eases in and out
     * between. For example, ss(0, 2, 1) gives k = 0.5 and 0.25 * 2 = 0.5, while ss(0, 2, 0.5)
     * gives 0.0625 * 2.5 = 0.156.
     */
    public static double ss(double a, double b, double x) {
        // Equal bounds would divide by zero, so this case becomes a hard step at a.
        if (b == a) return x < a ? 0 : 1;
        double k = (x - a) / (b - a);
        k = k <= 0 ? 0 : k >= 1 ? 1 : k;
        return k * k * (3 - 2 * k);
    }

    public static double clamp01(double x) {
        return x <= 0 ? 0 : x >= 1 ? 1 : x;
    }

    /**
     * t is not clamped, so values outside [0, 1] extrapolate past a or b.
     */
    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    // Deterministic hash of (seed, i) mapped to [0, 1).
    public static double rnd(long seed, int i) {
        // Using i + 1 keeps index 0 from dropping out of the state, so seed 0 with index 0 still
        // gives a nonzero value.
        long z = seed * -7046029254386353131L + (i + 1L) * -4658895280553007687L;
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        z = z ^ (z >>> 31);
        // The top 53 bits are scaled by 2^-53. The largest result is (2^53 - 1) / 2^53, so 1.0
        // cannot be returned.
        return (z >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Same hash spread to [-1, 1) for signed jitter.
     */
    public static double srnd(long seed, int i) {
        return rnd(seed, i) * 2 - 1;
    }

    /**
     * t is clamped first, so any t below 0 or above 1 gives exactly a or b.
     */
    public static int mix(int a, int b, double t) {
        return FxGeometry.lerpColor(a, b, (float) clamp01(t));
    }

    /**
     * Moves each channel toward the pixel's luma by k: 0 leaves the colour unchanged and 1 gives
     * full grey. Input alpha is dropped and the result is opaque. For pure red with k = 0.5, luma
     * is 76 and red becomes 255 + (76 - 255) * 0.5 = 165, while green and blue become 38.
     */
    public static int desat(int c, double k) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        int l = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        return 0xFF000000
            | ((int) (r + (l - r) * k) << 16)
            | ((int) (g + (l - g) * k) << 8)
            | (int) (b + (l - b) * k);
    }

    /**
     * Quadratic Bezier point. u = 0 gives a and u = 1 gives c; b only pulls the curve. At u = 0.5
     * the weights are 0.25, 0.5 and 0.25.
     */
    public static Vec3 bez2(Vec3 a, Vec3 b, Vec3 c, double u) {
        double v = 1 - u;
        return a.scale(v * v).add(b.scale(2 * v * u)).add(c.scale(u * u));
    }

    /**
     * Returns a unit vector perpendicular to d. It crosses with UP unless d is nearly vertical
     * (|y| >= 0.9), where that cross would be tiny, and then uses the X axis. A zero d falls back
     * to the X axis.
     */
    public static Vec3 perp(Vec3 d) {
        Vec3 ref = Math.abs(d.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 p = d.cross(ref);
        return p.lengthSqr() < 1.0E-10 ? new Vec3(1, 0, 0) : p.normalize();
    }

    /**
     * Rotates about the Y axis by rad. (1, 0, 0) turned by PI/2 becomes (0, 0, -1).
     */
    public static Vec3 rotY(Vec3 v, double rad) {
        double c = Math.cos(rad), s = Math.sin(rad);
        return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }

    /**
     * Rodrigues rotation. The axis is not normalized here, so it gives a pure rotation only when
     * the caller passes a unit axis.
     */
    public static Vec3 rotAxis(Vec3 v, Vec3 axis, double rad) {
        double c = Math.cos(rad), s = Math.sin(rad);
        Vec3 k = axis;
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1 - c)));
    }

    /**
     * Tapered line. Width, alpha and colour run linearly from the first point (k = 0) to the last
     * (k = 1). Each point is then held at the distance floor. Arrays of fewer than two points draw
     * nothing.
     */
    public static void strand(VertexConsumer vc, GaCtx c, Vec3[] pts,
                              double w0, double w1, int c0, int c1, double a0, double a1) {
        int n = pts.length;
        if (n < 2) return;
        float[] w = new float[n];
        int[] col = new int[n];
        float[] al = new float[n];
        for (int i = 0; i < n; i++) {
            double k = i / (double) (n - 1);
            double width = lerp(w0, w1, k);
            double alpha = lerp(a0, a1, k);
            double floor = LINE_FLOOR * c.dist(pts[i]);
            // A width below the floor is raised to it and alpha drops by the same ratio, so thin
            // far lines fade instead of flickering. With width 0.05 at distance 50, the floor is
            // 0.105 and alpha is scaled by about 0.48.
            if (width < floor) {
                alpha *= width / floor;
                width = floor;
            }
            w[i] = (float) width;
            al[i] = (float) alpha;
            col[i] = mix(c0, c1, k);
        }
        FxGeometry.strand(vc, c.cam, c.camLeft, c.camUp, pts, w, col, al);
    }

    /**
     * Per-point variant of strand. widths, colors and alphas must each hold at least pts.length
     * entries, and colors reach FxGeometry unchanged.
     */
    public static void strandN(VertexConsumer vc, GaCtx c, Vec3[] pts,
                               double[] widths, int[] colors, double[] alphas) {
        int n = pts.length;
        if (n < 2) return;
        float[] w = new float[n];
        float[] al = new float[n];
        for (int i = 0; i < n; i++) {
            double width = widths[i];
            double alpha = alphas[i];
            double floor = LINE_FLOOR * c.dist(pts[i]);
            if (width < floor) {
                alpha *= width / floor;
                width = floor;
            }
            w[i] = (float) width;
            al[i] = (float) alpha;
        }
        FxGeometry.strand(vc, c.cam, c.camLeft, c.camUp, pts, w, colors, al);
    }

    /**
     * Like strand but drawn through FxGeometry.softStrand, with no distance floor, so thin far
     * lines keep their width and alpha.
     */
    public static void soft(VertexConsumer vc, GaCtx c, Vec3[] pts,
                            double w0, double w1, int c0, int c1, double a0, double a1) {
        int n = pts.length;
        if (n < 2) return;
        float[] w = new float[n];
        int[] col = new int[n];
        float[] al = new float[n];
        for (int i = 0; i < n; i++) {
            double k = i / (double) (n - 1);
            w[i] = (float) lerp(w0, w1, k);
            al[i] = (float) lerp(a0, a1, k);
            col[i] = mix(c0, c1, k);
        }
        FxGeometry.softStrand(vc, c.cam, c.camLeft, c.camUp, pts, w, col, al);
    }

    /**
     * Per-point soft strand with no width floor. The caller's arrays must be at least pts.length
     * long.
     */
    public static void softN(VertexConsumer vc, GaCtx c, Vec3[] pts,
                             double[] widths, int[] colors, double[] alphas) {
        int n = pts.length;
        if (n < 2) return;
        float[] w = new float[n];
        float[] al = new float[n];
        for (int i = 0; i < n; i++) {
            w[i] = (float) widths[i];
            al[i] = (float) alphas[i];
        }
        FxGeometry.softStrand(vc, c.cam, c.camLeft, c.camUp, pts, w, colors, al);
    }

    /**
     * Width is raised to the distance floor before the length test. A line only 0.2 long with
     * width 0.1 fails 0.2 < 0.25 and is skipped, as is anything with alpha at or below 0.003.
     */
    public static void segment(VertexConsumer vc, GaCtx c, Vec3 a, Vec3 b,
                               double width, int color, double alpha) {
        double w = Math.max(width, LINE_FLOOR * c.dist(a));
        if (a.distanceTo(b) < MIN_ASPECT * w || alpha <= 0.003) return;
        FxGeometry.segment(vc, c.cam, c.camLeft, c.camUp, a, b, (float) w, color, (float) alpha);
    }

    /**
     * No distance floor here. A spike shorter than five half-widths, or nearly transparent, is
     * dropped.
     */
    public static void spike(VertexConsumer vc, GaCtx c, Vec3 base, Vec3 tip,
                             double halfWidth, int color, int tipColor, double alpha) {
        if (base.distanceTo(tip) < 5 * halfWidth || alpha <= 0.003) return;
        FxGeometry.spike(vc, c.cam, c.camLeft, c.camUp, base, tip,
            (float) halfWidth, color, tipColor, (float) alpha);
    }

    /**
     * Arm length is half of across, with across capped at 0.35, so at most 0.175. Glints narrower
     * than 0.04 across are skipped, and the half-width is a fifth of the arm.
     */
    public static void glint(VertexConsumer vc, GaCtx c, Vec3 at, double across, Vec3 axis,
                             int color, int tipColor, double alpha) {
        double len = Math.min(0.35, across) * 0.5;
        if (alpha <= 0.003 || len < 0.02) return;
        double hw = len / 5.0;
        FxGeometry.star(vc, c.cam, c.camLeft, c.camUp, at, axis,
            (float) len, (float) hw, color, tipColor, (float) alpha, 4, 0.6f);
    }

    /**
     * Only alpha is culled here; width gets the distance floor. Length culling is left to
     * FxGeometry.bolt through the MIN_ASPECT argument.
     */
    public static void bolt(VertexConsumer vc, GaCtx c, Vec3 a, Vec3 b, long seed,
                            double width, int color, double alpha, int joints, double jag) {
        if (alpha <= 0.003) return;
        double w = Math.max(width, LINE_FLOOR * c.dist(a));
        FxGeometry.bolt(vc, c.cam, c.camLeft, c.camUp, a, b, seed,
            (float) w, color, (float) alpha, joints, jag, MIN_ASPECT);
    }

    public static void shard(VertexConsumer vc, GaCtx c, Vec3 base, Vec3 tip, double w,
                             int baseColor, int tipColor, double alpha) {
        // Skips very thin shards and those whose base and tip are within 0.001 of each other,
        // since the squared distance is compared to 1e-6.
        if (alpha <= 0.003 || w <= 0.002 || base.distanceToSqr(tip) < 1.0e-6) return;
        FxGeometry.shard(vc, c.cam, base, tip, (float) w, baseColor, tipColor, (float) alpha);
    }

    /**
     * Full sphere around axis, from latitude -PI/2 to PI/2. It is skipped if r is at most 0.01 or
     * both end alphas are at most 0.003.
     */
    public static void shell(VertexConsumer vc, GaCtx c, Vec3 center, Vec3 axis, double r,
                             int rings, int sides, int c0, int c1, double a0, double a1) {
        if (r <= 0.01 || (a0 <= 0.003 && a1 <= 0.003)) return;
        FxGeometry.sphereBand(vc, c.cam, center, axis, (float) r,
            (float) -(Math.PI / 2), (float) (Math.PI / 2),
            rings, sides, c0, c1, (float) a0, (float) a1);
    }

    /**
     * Partial sphere between latitudes lat0 and lat1 (radians) about axis, with the same culling
     * as shell.
     */
    public static void band(VertexConsumer vc, GaCtx c, Vec3 center, Vec3 axis, double r,
                            double lat0, double lat1, int rings, int sides,
                            int c0, int c1, double a0, double a1) {
        if (r <= 0.01 || (a0 <= 0.003 && a1 <= 0.003)) return;
        FxGeometry.sphereBand(vc, c.cam, center, axis, (float) r, (float) lat0, (float) lat1,
            rings, sides, c0, c1, (float) a0, (float) a1);
    }

    /**
     * Sphere drawn as two hemispheres whose axis points at the camera, so latitude 0 is the
     * outline the viewer sees. rim is passed for the latitude-0 end of both bands and inner for
     * the poles.
     */
    public static void rimShell(VertexConsumer vc, GaCtx c, Vec3 center, double r,
                                int rings, int sides, int inner, int rim, double alpha) {
        if (r <= 0.01 || alpha <= 0.003) return;
        Vec3 view = c.cam.subtract(center);
        // A camera sitting at the centre leaves no view direction, so UP is used instead.
        Vec3 axis = view.lengthSqr() < 1.0E-6 ? UP : view.normalize();
        // The camera-facing half gets rings - 1 rings (at least one) and the far half the rest.
        // With rings = 3 that is 2 and 1; with rings = 1 the far half gets 0.
        int front = Math.max(1, rings - 1);
        FxGeometry.sphereBand(vc, c.cam, center, axis, (float) r, 0, (float) (Math.PI / 2),
            front, sides, rim, inner, (float) alpha, (float) alpha);
        FxGeometry.sphereBand(vc, c.cam, center, axis, (float) r, (float) -(Math.PI / 2), 0,
            rings - front, sides, inner, rim, (float) alpha, (float) alpha);
    }

    /**
     * Flat ring at the centre's height; skipped for r at most 0.02 or nearly transparent.
     */
    public static void ringFlat(VertexConsumer vc, GaCtx c, Vec3 center, double r, double thick,
                                int color, double alpha, int segs) {
        if (r <= 0.02 || alpha <= 0.003) return;
        FxGeometry.ring(vc, c.cam, center.x, center.y, center.z,
            (float) r, (float) thick, color, (float) alpha, segs);
    }

    /**
     * Like ringFlat but only the angular span a0 to a1, in radians.
     */
    public static void arcFlat(VertexConsumer vc, GaCtx c, Vec3 center, double r, double thick,
                               double a0, double a1, int color, double alpha, int segs) {
        if (r <= 0.02 || alpha <= 0.003) return;
        FxGeometry.ringArc(vc, c.cam, center.x, center.y, center.z,
            (float) r, (float) thick, a0, a1, color, (float) alpha, segs);
    }

    /**
     * Ring in the plane normal to axis instead of flat, with the same culling.
     */
    public static void hoop(VertexConsumer vc, GaCtx c, Vec3 center, Vec3 axis, double r,
                            double thick, int color, double alpha, int segs) {
        if (r <= 0.02 || alpha <= 0.003) return;
        FxGeometry.ringDir(vc, c.cam, center.x, center.y, center.z, axis,
            (float) r, (float) thick, color, (float) alpha, segs);
    }

    /**
     * Arc of a hoop about axis, covering angles a0 to a1.
     */
    public static void hoopArc(VertexConsumer vc, GaCtx c, Vec3 center, Vec3 axis, double r,
                               double thick, double a0, double a1, int color, double alpha, int segs) {
        if (r <= 0.02 || alpha <= 0.003) return;
        FxGeometry.ringArcDir(vc, c.cam, center.x, center.y, center.z, axis,
            (float) r, (float) thick, a0, a1, color, (float) alpha, segs);
    }

    /**
     * Flat annulus built from segs quads. The inner edge has full alpha and the outer edge a
     * quarter, so it fades outward. Colour swings between two fixed colours twice per turn because
     * of the 2a term, and phase slides that pattern around the ring.
     */
    public static void sweepRing(VertexConsumer vc, GaCtx c, Vec3 center,
                                 double r, double thick, double alpha, int segs, double phase) {
        if (r <= 0.05 || alpha <= 0.003) return;
        // The inner radius is kept at least 0.05. With r = 0.3 and thick = 0.5, r - thick/2 = 0.05
        // is exactly that minimum.
        double rin = Math.max(0.05, r - thick / 2);
        double rout = r + thick / 2;
        for (int i = 0; i < segs; i++) {
            double a0 = 2 * Math.PI * i / segs;
            double a1 = 2 * Math.PI * (i + 1) / segs;
            // The mix weight 0.5 - 0.5cos(...) is 0 where 2a + phase is a multiple of 2PI and 1
            // halfway between, giving two colour lobes around the ring.
            int k0 = mix(-5878785, -37908, 0.5 - 0.5 * Math.cos(2 * a0 + phase));
            int k1 = mix(-5878785, -37908, 0.5 - 0.5 * Math.cos(2 * a1 + phase));
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            FxGeometry.quadShaded(vc, c.cam,
                center.x + c0 * rin, center.y, center.z + s0 * rin, k0, (float) alpha,
                center.x + c0 * rout, center.y, center.z + s0 * rout, k0, (float) (alpha * 0.25),
                center.x + c1 * rout, center.y, center.z + s1 * rout, k1, (float) (alpha * 0.25),
                center.x + c1 * rin, center.y, center.z + s1 * rin, k1, (float) alpha);
        }
    }

    /**
     * Horizontal tapered quad from 'from' to 'to', w0 wide at the start and w1 at the end, with
     * alpha dropping to 60% at 'to'.
     */
    public static void tick(VertexConsumer vc, GaCtx c, Vec3 from, Vec3 to,
                            double w0, double w1, int color, double alpha) {
        Vec3 d = to.subtract(from);
        // The side vector is the direction turned 90 degrees in the XZ plane. A purely vertical
        // direction gives zero and the tick is skipped.
        Vec3 s = new Vec3(-d.z, 0, d.x);
        if (s.lengthSqr() < 1.0E-10) return;
        s = s.normalize();
        Vec3 a = s.scale(w0 * 0.5), b = s.scale(w1 * 0.5);
        FxGeometry.quadShaded(vc, c.cam,
            from.x - a.x, from.y, from.z - a.z, color, (float) alpha,
            from.x + a.x, from.y, from.z + a.z, color, (float) alpha,
            to.x + b.x, to.y, to.z + b.z, color, (float) (alpha * 0.6),
            to.x - b.x, to.y, to.z - b.z, color, (float) (alpha * 0.6));
    }

    /**
     * Ribbon with a caller-supplied side direction and half-width at each point, instead of one
     * facing the camera. All arrays must be at least pts.length long.
     */
    public static void sheet(VertexConsumer vc, GaCtx c, Vec3[] pts, Vec3[] sides,
                             double[] halfWidths, int[] colors, double[] alphas) {
        int n = pts.length;
        if (n < 2) return;
        float[] hw = new float[n];
        float[] al = new float[n];
        for (int i = 0; i < n; i++) {
            hw[i] = (float) halfWidths[i];
            al[i] = (float) alphas[i];
        }
        FxGeometry.sheet(vc, c.cam, pts, sides, hw, colors, al);
    }

    /**
     * Outward ripple over age 0 to 30. Alpha starts at 0.32 and decays as (1 - age/30)^1.2.
     */
    public static void ripple(GaCtx c, double age) {
        if (age < 0 || age >= 30) return;
        double alpha = 0.32 * Math.pow(1 - age / 30.0, 1.2);
        double phase = c.t * 0.02 + age * 0.05;
        // For the first 4 age units, a ring at altar height grows from 10.2 to 12.5 using 32
        // segments.
        if (age < 4) {
            double r = lerp(10.2, 12.5, age / 4.0);
            sweepRing(c.add, c, new Vec3(c.axisX, c.yAltar(), c.axisZ), r, 0.5, alpha, 32, phase);
        } else {
            // After that, the ring jumps to floor height and grows from 15.5 to 30, eased between
            // ages 4 and 22. At age 13, ss gives 0.5, so r = 22.75.
            double r = lerp(15.5, 30, ss(4, 22, age));
            sweepRing(c.add, c, new Vec3(c.axisX, c.yFloor(), c.axisZ), r, 0.5, alpha, 64, phase);
        }
    }

    /**
     * Reverse of ripple, over t 0 to 18. The ring closes from 30 to 15.5 on the floor by t = 14,
     * then from 15.5 to 12.6 at plinth height, fading as 1 - k squared to zero at t = 18.
     */
    public static void hushRing(GaCtx c) {
        double t = c.t;
        if (t < 0 || t > 18) return;
        double phase = c.t * 0.02;
        // Both stages give 15.5 at t = 14, so the radius does not jump when the ring changes
        // height.
        if (t < 14) {
            double r = lerp(30, 15.5, ss(0, 14, t));
            sweepRing(c.add, c, new Vec3(c.axisX, c.yFloor(), c.axisZ), r, 0.7, 0.4, 64, phase);
        } else {
            double k = (t - 14) / 4.0;
            double r = lerp(15.5, 12.6, k);
            sweepRing(c.add, c, new Vec3(c.axisX, c.yPlinth(), c.axisZ), r, 0.7, 0.4 * (1 - k * k), 64, phase);
        }
    }

    /**
     * Streams along the altar from radius 10.2 inward, one per lit source. lit[i] is the time
     * source i started, and NaN means it has not been lit. Each front moves inward 1.2 per time
     * unit until it reaches rf. Everything fades out between t 100 and 108. count must not exceed
     * the length of any array.
     */
    public static void inflow(GaCtx c, double[] az, double[] lit, int[] color, int[] hot,
                              int count, double rf) {
        double t = c.t;
        double fade = 1 - ss(100, 108, t);
        if (fade <= 0.003) return;
        int arrived = 0;
        // Stays as the starting colour only while no stream has arrived; otherwise it takes the
        // colour of the last arrived stream in index order.
        int ringColor = color.length > 0 ? color[0] : WHITE;
        for (int i = 0; i < count; i++) {
            if (Double.isNaN(lit[i]) || t < lit[i]) continue;
            // For lit = 50 at t = 55 the front is at 10.2 - 6 = 4.2. Once it would pass rf it is
            // held at rf and counted as arrived.
            double front = 10.2 - 1.2 * (t - lit[i]);
            if (front <= rf) { arrived++; ringColor = color[i]; front = rf; }
            int nodes = 9;
            Vec3[] pts = new Vec3[nodes];
            Vec3[] sides = new Vec3[nodes];
            double[] hw = new double[nodes];
            int[] col = new int[nodes];
            double[] al = new double[nodes];
            double a = Math.toRadians(az[i]);
            // The same side vector is used at all nine nodes, so each sheet lies flat along its
            // own azimuth.
            Vec3 tan = new Vec3(Math.cos(a), 0, -Math.sin(a));
            for (int k = 0; k < nodes; k++) {
                double f = (double) k / (nodes - 1);
                double r = lerp(10.2, front, f);
                pts[k] = c.atAz(r, az[i], c.yAltar());
                sides[k] = tan;
                hw[k] = 0.45;
                // Brightness stripes repeat every 5 units of radius and shift by 2.2 * t, so they
                // appear to travel along the stream.
                double band = Math.pow(0.5 + 0.5 * Math.cos(2 * Math.PI * (r + 2.2 * t) / 5.0), 1.6);
                // Only the leading node of a stream still in motion uses the hot colour at full
                // alpha. Arrived streams, and the other nodes, use the base colour at 85%.
                col[k] = (k == nodes - 1 && front > rf) ? hot[i] : color[i];
                al[k] = (0.45 + 0.35 * band) * fade * ((k == nodes - 1 && front > rf) ? 1.0 : 0.85);
            }
            sheet(c.add, c, pts, sides, hw, col, al);
        }
        // The ring at rf brightens with the number of arrived streams and reaches full strength at
        // six.
        if (arrived > 0) {
            hoop(c.add, c, new Vec3(c.axisX, c.yAltar() + 0.02, c.axisZ),
                UP, rf, 0.35, ringColor, 0.6 * fade * Math.min(1.0, arrived / 6.0), 24);
        }
    }

    /**
     * Spiral strands climbing from the feet to the core over t 62 to 108. The growth front is ((t
     * - 62)/18)^2, so it reaches the core at t = 80, and everything fades between t 100 and 108.
     */
    public static void climb(GaCtx c, Vec3 core, Vec3[] feet, int strands, int[] colors,
                             int[] hots, double rf) {
        double t = c.t;
        if (t < 62 || t > 108) return;
        double front = Math.pow(clamp01((t - 62) / 18.0), 2);
        double fade = 1 - ss(100, 108, t);
        BodyVolume.Shape shape = c.giantId >= 0 ? BodyVolume.body(c.giantId) : null;
        // Facing as a compass angle using atan2(x, z), which matches the sin/cos pairing for x/z
        // used for the start points and the spiral below.
        double facingAz = Math.toDegrees(Math.atan2(c.facing.x, c.facing.z));
        int spans = 16;
        for (int j = 0; j < strands; j++) {
            // Strands are evenly spaced and begin 90 degrees to the side of the facing direction.
            double az0 = facingAz + 90 + 360.0 * j / strands;
            // Foot positions are cycled with j % length. A missing or null foot falls back to a
            // point on radius rf around the giant at altar height.
            Vec3 start = (feet != null && feet.length > 0 && feet[j % feet.length] != null)
                ? feet[j % feet.length]
                : new Vec3(c.giant.x + rf * Math.sin(Math.toRadians(az0)), c.yAltar(),
                    c.giant.z + rf * Math.cos(Math.toRadians(az0)));
            // At t = 71 the front is 0.25, so 4 of 16 spans show. The points are s = 0, 1/16,
            // 2/16, 3/16 and a last point clipped to 0.25.
            int visible = (int) Math.ceil(front * spans);
            if (visible < 1) continue;
            Vec3[] pts = new Vec3[visible + 1];
            double[] w = new double[visible + 1];
            int[] col = new int[visible + 1];
            double[] al = new double[visible + 1];
            for (int i = 0; i <= visible; i++) {
                double s = Math.min(front, i / (double) spans);
                double y = lerp(start.y, core.y, s);
                // Over the full climb a strand turns 450 degrees, one and a quarter times around.
                double az = Math.toRadians(az0 + 450 * s);
                double dx = Math.sin(az), dz = Math.cos(az);
                double rad = -1;
                // The radius comes from the body volume's extent plus a 0.25 gap when a shape
                // exists and reports a positive extent.
                if (shape != null) {
                    double e = shape.extent(c.giant.x, y, c.giant.z, dx, 0, dz, null);
                    if (e > 0) rad = e + 0.25;
                }
                // Otherwise the radius narrows from 0.42 to 0.25 of c.boxW with height. The
                // max(0.001, ...) avoids division by zero when the core is at the giant's base
                // height.
                if (rad < 0) {
                    double k = clamp01((y - c.giant.y) / Math.max(0.001, core.y - c.giant.y));
                    rad = lerp(0.42, 0.25, k) * c.boxW;
                }
                Vec3 skin = new Vec3(c.giant.x + dx * rad, y, c.giant.z + dz * rad);
                // The first 5% of the climb blends from the foot to the body surface, and the last
                // quarter (ss 0.75 to 1) pulls in to the core.
                Vec3 base = s < 0.05 ? start.lerp(skin, s / 0.05) : skin;
                pts[i] = base.lerp(core, ss(0.75, 1.0, s));
                double band = Math.pow(0.5 + 0.5 * Math.cos(2 * Math.PI * (s * 6 - 0.12 * (t - 62))), 2);
                // After t = 80 a band pattern running along the strand pulses the alpha. The
                // pattern fades out between t 96 and 100, leaving a steady 0.55; before t = 80 the
                // level is 0.75.
                double pulse = t > 80 ? (0.55 + 0.45 * band * (1 - ss(96, 100, t))) : 0.75;
                w[i] = c.w(0.34) * (1 - 0.35 * s);
                col[i] = mix(colors[j % colors.length], hots[j % hots.length], s * 0.8);
                // The tip point uses 60% alpha so the growing end looks softer.
                al[i] = 0.8 * pulse * fade * (i == visible ? 0.6 : 1.0);
            }
            softN(c.add, c, pts, w, col, al);
        }
    }

    /**
     * Core seed sphere over t 62 to 86. Its radius grows from 15% to 45% of rc by t = 80. It fades
     * in over t 62 to 66 and out over t 80 to 86, with the second end at 80% of the first.
     */
    public static void seed(GaCtx c, Vec3 core, double rc, GaPalette p) {
        double t = c.t;
        if (t < 62 || t > 86) return;
        double r = rc * (0.15 + 0.3 * ss(62, 80, t));
        double a = 0.85 * ss(62, 66, t) * (1 - ss(80, 86, t));
        shell(c.add, c, core, UP, r, 2, 8, p.hot(), p.core(), a, a * 0.8);
    }

    /**
     * Burst shell over t 120 to 126. The radius eases from rc to 3rc but is capped by
     * c.shellCap(core), and alpha falls from 0.8 to 0. At t = 123, r = 2rc and alpha = 0.4.
     */
    public static void eruptionShell(GaCtx c, Vec3 core, double rc, GaPalette a, GaPalette b,
                                     Vec3 splitAxis) {
        double t = c.t;
        if (t < 120 || t > 126) return;
        double x = (t - 120) / 6.0;
        double r = Math.min(lerp(rc, 3 * rc, ss(0, 1, x)), c.shellCap(core));
        double alpha = 0.8 * (1 - x);
        if (r <= 0.05) return;
        // With one palette, a camera-facing rim sphere is drawn. With two, the sphere splits along
        // splitAxis, or c.facing when that axis is near zero: palette a on the negative-latitude
        // half and palette b on the positive one.
        if (b == null) {
            rimShell(c.add, c, core, r, 3, 12, a.hot(), mix(a.core(), -12454, 0.25), alpha);
        } else {
            Vec3 ax = splitAxis.lengthSqr() < 1.0E-8 ? c.facing : splitAxis.normalize();
            band(c.add, c, core, ax, r, -Math.PI / 2, 0, 2, 12,
                mix(a.core(), -12454, 0.25), a.hot(), alpha, alpha);
            band(c.add, c, core, ax, r, 0, Math.PI / 2, 1, 12,
                b.hot(), mix(b.core(), -12454, 0.25), alpha, alpha);
        }
    }

    /**
     * Two-palette merge over t 110 to 121. For the first six time units, opposite hemispheres
     * about the line grow from 1.65rc to 2.2rc (within shellCap) while fading from 0.7.
     */
    public static void fusion(GaCtx c, Vec3 core, double rc, Vec3 line, GaPalette a, GaPalette b) {
        double t = c.t;
        if (t < 110 || t > 121) return;
        Vec3 ax = line.lengthSqr() < 1.0E-8 ? c.facing : line.normalize();
        if (t < 116) {
            double x = (t - 110) / 6.0;
            double r = Math.min(2.2 * rc * (0.75 + 0.25 * x), c.shellCap(core));
            double alpha = 0.7 * (1 - x);
            band(c.add, c, core, ax, r, -Math.PI / 2, 0, 2, 12, a.core(), a.hot(), alpha, alpha * 0.8);
            band(c.add, c, core, ax, r, 0, Math.PI / 2, 1, 12, b.hot(), b.core(), alpha * 0.8, alpha);
        }
        // The seam ring at 1.3rc is drawn as 24 separate arcs so each can get its own alpha.
        // cos(2(a - spin)) gives two bright lobes that turn at 0.3 radians per time unit.
        double spin = 0.3 * (t - 110);
        // Seam alpha falls from 0.8 to 0.4 over t 110 to 120 and is then faded to zero by ss over
        // t 119 to 121.
        double seamA = lerp(0.8, 0.4, clamp01((t - 110) / 10.0)) * (1 - ss(119, 121, t));
        int segs = 24;
        for (int i = 0; i < segs; i++) {
            double a0 = 2 * Math.PI * i / segs;
            double a1 = 2 * Math.PI * (i + 1) / segs;
            double lobe = 0.55 + 0.45 * Math.cos(2 * (a0 - spin));
            hoopArc(c.add, c, core, ax, 1.3 * rc, 0.08 * rc + 0.04, a0, a1, -12454, seamA * lobe, 1);
        }
    }

    /**
     * Ground lock marker under a target for t 86 to 124. It fades in over t 86 to 90 and out over
     * t 120 to 124. Its radius shrinks from 0.9w + 1.6 to 0.55w + 0.5 by t = 116.
     */
    public static void lock(GaCtx c, GaTarget tg, GaPalette a, GaPalette b, boolean minimal) {
        double t = c.t;
        if (t < 86 || t > 124) return;
        double alpha = 0.3 * ss(86, 90, t) * (1 - ss(120, 124, t));
        double r = lerp(0.9 * tg.w + 1.6, 0.55 * tg.w + 0.5, ss(86, 116, t));
        Vec3 at = tg.feet.add(0, 0.03, 0);
        Vec3 radial = c.radialDir(tg.feet);
        // Angle of the radial direction in the XZ plane. With two palettes, b takes the
        // half-circle from here to +PI and a takes the opposite half.
        double ar = Math.atan2(radial.z, radial.x);
        // Minimal mode draws only the ring, with fewer segments, and returns before the ticks.
        if (minimal) {
            if (b == null) arcFlat(c.add, c, at, r, 0.12, 0, 2 * Math.PI, a.glow(), alpha, 8);
            else {
                arcFlat(c.add, c, at, r, 0.12, ar + Math.PI, ar + 2 * Math.PI, a.glow(), alpha, 4);
                arcFlat(c.add, c, at, r, 0.12, ar, ar + Math.PI, b.glow(), alpha, 4);
            }
            return;
        }
        if (b == null) arcFlat(c.add, c, at, r, 0.12, 0, 2 * Math.PI, a.glow(), alpha, 12);
        else {
            arcFlat(c.add, c, at, r, 0.12, ar + Math.PI, ar + 2 * Math.PI, a.glow(), alpha, 6);
            arcFlat(c.add, c, at, r, 0.12, ar, ar + Math.PI, b.glow(), alpha, 6);
        }
        // tg.index offsets each target's phase so neighbouring markers do not turn together.
        double spin = 0.03 * t + tg.index * 0.7;
        for (int k = 0; k < 3; k++) {
            double ang = spin + 2 * Math.PI * k / 3.0;
            Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            int col = (b == null) ? a.hot() : (k == 0 ? a.hot() : b.hot());
            // Each tick points inward from 0.35 outside the ring to 0.25 inside it, with the inner
            // end kept at least 0.1 from the centre.
            tick(c.add, c, at.add(d.scale(r + 0.35)), at.add(d.scale(Math.max(0.1, r - 0.25))),
                0.12, 0.03, col, alpha * 1.4);
        }
    }

    /**
     * Path progress for heads leaving the core: 0 before t = 122, then rises to 1 at t = 128 with
     * a slight ease-in from the 1.15 power. At t = 125 it is about 0.45.
     */
    public static double fromCoreU(double t) {
        if (t < 122) return 0;
        return Math.pow(clamp01((t - 122) / 6.0), 1.15);
    }

    /**
     * Computes and caches on the target the control point for the Bezier path from tg.src to
     * tg.center(). It returns early once p1Solved is set and p1 is non-null. A path starts only
     * after this has run, so later calls reuse the same curve.
     */
    public static void solveP1(GaCtx c, GaTarget tg) {
        if (tg.p1Solved && tg.p1 != null) return;
        Vec3 p0 = tg.src, p3 = tg.center();
        Vec3 l = p0.lerp(p3, 0.45);
        double dist = p3.distanceTo(p0);
        Vec3 toT = new Vec3(p3.x - c.giant.x, 0, p3.z - c.giant.z);
        // ang is the horizontal angle between giant-to-target and c.facing. A target straight
        // above the giant counts as 0 degrees, which also keeps toT nonzero in the else branch.
        double ang = toT.lengthSqr() < 1.0E-8 ? 0
            : Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, toT.normalize().dot(c.facing)))));
        Vec3 p1;
        // Targets within 70 degrees of facing get a lift over the 45% point of 1.5 plus 12% of the
        // distance. A target 20 away gets a lift of 3.9.
        if (ang <= 70) {
            p1 = l.add(0, 1.5 + 0.12 * dist, 0);
        } else {
            // Targets further round must clear the crown by 2 and are pushed out horizontally to
            // at least half the box width plus 2 from the giant.
            double lift = Math.max(1.5 + 0.12 * dist, c.crown + 2.0 - l.y);
            p1 = l.add(0, lift, 0);
            double min = 0.5 * c.boxW + 2.0;
            Vec3 rad = new Vec3(p1.x - c.giant.x, 0, p1.z - c.giant.z);
            double rr = rad.length();
            if (rr < min) {
                // If p1 sits exactly over the giant, it is pushed toward the target, whose
                // direction is nonzero in this branch.
                Vec3 dir = rr < 1.0E-6 ? new Vec3(toT.x, 0, toT.z).normalize() : rad.scale(1.0 / rr);
                p1 = new Vec3(c.giant.x + dir.x * min, p1.y, c.giant.z + dir.z * min);
            }
        }
        BodyVolume.Shape shape = c.giantId >= 0 ? BodyVolume.body(c.giantId) : null;
        if (shape != null) {
            boolean clear = false;
            // Samples 12 interior curve points at i/13 against the body. Each blocked attempt
            // raises p1 by 1.5. When the fifth attempt is blocked, p1 moves to directly above the
            // giant at crown + 3.
            for (int attempt = 0; attempt < 5 && !clear; attempt++) {
                clear = true;
                for (int i = 1; i <= 12; i++) {
                    Vec3 q = bez2(p0, p1, p3, i / 13.0);
                    if (shape.clearance(q.x, q.y, q.z, 0.3, 0) == 0.0f) { clear = false; break; }
                }
                if (!clear) p1 = attempt < 4 ? p1.add(0, 1.5, 0) : new Vec3(c.giant.x, c.crown + 3.0, c.giant.z);
            }
        }
        tg.p1 = c.keepOut(p1);
        tg.p1Solved = true;
    }

    /**
     * End of the path. Any m other than 0 ends at the target centre; m = 0 stops on the ward
     * surface facing 'from'. With 'from' 10 away and a ward radius of 1, the end is 1.4 from the
     * centre toward 'from'.
     */
    public static Vec3 arrival(GaTarget tg, Vec3 from) {
        Vec3 ctr = tg.center();
        if (tg.m != 0) return ctr;
        Vec3 d = from.subtract(ctr);
        double l = d.length();
        if (l < 1.0E-6) return ctr;
        return ctr.add(d.scale((tg.wardR() + 0.4) / l));
    }

    /**
     * Head position along the path at time t, or null before t = 122 or without a source. The path
     * is solved lazily here, and keepOut is applied to the point.
     */
    public static Vec3 fromCore(GaCtx c, GaTarget tg, double t) {
        if (t < 122 || tg.src == null) return null;
        solveP1(c, tg);
        Vec3 end = arrival(tg, tg.p1);
        double u = fromCoreU(t);
        Vec3 p = c.keepOut(bez2(tg.src, tg.p1, end, u));
        // For m = 1 between t 125 and 128, the head makes one full loop around the approach
        // direction with a radius shrinking from 0.4 * max(w, h) to 0. At x = 0.25 the offset is
        // straight up by 0.3 * max(w, h).
        if (tg.m == 1 && t > 125 && t < 128) {
            double x = (t - 125) / 3.0;
            Vec3 d = end.subtract(tg.p1);
            Vec3 s = perp(d.lengthSqr() < 1.0E-8 ? UP : d.normalize());
            double r = 0.4 * Math.max(tg.w, tg.h) * (1 - x);
            p = p.add(s.scale(Math.cos(x * Math.PI * 2) * r))
                .add(UP.scale(Math.sin(x * Math.PI * 2) * r));
        }
        return p;
    }

    /**
     * Trail samples running from parameter u - back up to the head at u, clamped at 0 so the tail
     * stays at the source. Unlike fromCore, it has no loop. With back 0.2, u 0.5 and 5 points, the
     * parameters are 0.3, 0.35, 0.4, 0.45 and 0.5.
     */
    public static Vec3[] fromCoreTrail(GaCtx c, GaTarget tg, double t, double back, int count) {
        if (t < 122 || tg.src == null) return null;
        solveP1(c, tg);
        Vec3 end = arrival(tg, tg.p1);
        double u = fromCoreU(t);
        // At least two points are returned, so a count below 2 still gives a drawable line.
        Vec3[] out = new Vec3[Math.max(2, count)];
        for (int i = 0; i < out.length; i++) {
            double k = i / (double) (out.length - 1);
            double uu = Math.max(0, u - back * (1 - k));
            out[i] = c.keepOut(bez2(tg.src, tg.p1, end, uu));
        }
        return out;
    }

    /**
     * Like fromCoreTrail, but the trail length is given in blocks. Curve length is estimated from
     * 16 chords and converted to a parameter step. With a total of 20 and blocks 4, du = 0.2; the
     * result is approximate because Bezier parameter is not proportional to distance.
     */
    public static Vec3[] fromCoreBack(GaCtx c, GaTarget tg, double t, double blocks, int count) {
        if (t < 122 || tg.src == null) return null;
        solveP1(c, tg);
        Vec3 end = arrival(tg, tg.p1);
        double total = 0;
        Vec3 prev = tg.src;
        for (int i = 1; i <= 16; i++) {
            Vec3 q = bez2(tg.src, tg.p1, end, i / 16.0);
            total += q.distanceTo(prev);
            prev = q;
        }
        double u = fromCoreU(t);
        double du = blocks / Math.max(0.001, total);
        Vec3[] out = new Vec3[Math.max(2, count)];
        for (int i = 0; i < out.length; i++) {
            double k = i / (double) (out.length - 1);
            out[i] = c.keepOut(bez2(tg.src, tg.p1, end, Math.max(0, u - du * (1 - k))));
        }
        return out;
    }

    /**
     * Rising arc for t 120 to 124. It starts at the source and bends 2 along facing, 6 outward and
     * 3 up. It ends 14 out from the axis at height c.oy + 101, eased by smoothstep.
     */
    public static Vec3 skyRise(GaCtx c, GaTarget tg, double t) {
        if (t < 120 || t > 124 || tg.src == null) return null;
        Vec3 radial = c.radialDir(tg.feet);
        Vec3 ctl = tg.src.add(c.facing.scale(2.0)).add(radial.scale(6.0)).add(0, 3.0, 0);
        Vec3 end = new Vec3(c.axisX + radial.x * 14, c.oy + 101, c.axisZ + radial.z * 14);
        return c.keepOut(bez2(tg.src, ctl, end, ss(0, 1, (t - 120) / 4.0)));
    }

    /**
     * Falling point that starts height above the target top at t = 122 and lands at t = 128. The 1
     * - x squared term starts slow, so 75% of the height is left at x = 0.5. For m = 0 it lands on
     * top of the ward sphere.
     */
    public static Vec3 skyFall(GaCtx c, GaTarget tg, double t, double height) {
        if (t < 122) return null;
        double x = clamp01((t - 122) / 6.0);
        Vec3 top = tg.top();
        if (tg.m == 0) top = tg.center().add(0, tg.wardR() + 0.4, 0);
        return c.keepOut(top.add(0, height * (1 - x * x), 0));
    }

    /**
     * Total ground path length matching the legs in ground(): 2 rising, 2.9 along the plinth and 1
     * down, plus the run beyond radius 15.5 to the target.
     */
    public static double groundLength(GaCtx c, GaTarget tg) {
        double r = c.radialOf(tg.feet);
        return 5.9 + Math.max(0, r - 15.5);
    }

    /**
     * Position after distance s along a fixed ground route at the target's azimuth. The legs are a
     * climb at radius 12.65 from altar to plinth height, a run along the plinth, a drop at 15.55
     * to the floor, and a run outward to the target radius.
     */
    public static Vec3 ground(GaCtx c, GaTarget tg, double s) {
        double az = c.azOf(tg.feet);
        double r = c.radialOf(tg.feet);
        double y0 = c.yAltar(), y1 = c.yPlinth(), y2 = c.yFloor();
        if (s <= 2) return c.atAz(12.65, az, lerp(y0, y1, s / 2.0));
        s -= 2;
        double plinth = 2.9000000000000004;
        // The plinth leg runs from 12.6, reaching 15.5 at its end. For s = 3 the point is at
        // radius 13.6 on the plinth.
        if (s <= plinth) return c.atAz(12.6 + s, az, y1);
        s -= plinth;
        if (s <= 1) return c.atAz(15.55, az, lerp(y1, y2, s));
        s -= 1;
        double out = Math.max(0, r - 15.5);
        Vec3 p = c.atAz(15.5 + Math.min(s, out), az, y2);
        // Once the outward run is used up, the route snaps to just above the target's feet, so its
        // last point is the target itself.
        if (s >= out) return new Vec3(tg.feet.x, tg.feet.y + 0.02, tg.feet.z);
        return p;
    }

    /**
     * -1 means the ground head has not started. After that it covers groundLength linearly over
     * six time units.
     */
    public static double groundHead(GaCtx c, GaTarget tg, double t) {
        if (t < 122) return -1;
        return groundLength(c, tg) * clamp01((t - 122) / 6.0);
    }

    /**
     * Drops the core over t 120 to 122.5 onto the altar, at most 9 from the axis along the core's
     * horizontal direction. It eases in quadratically and holds at the landing point after t =
     * 122. A core above the axis lands on the axis.
     */
    public static Vec3 dive(GaCtx c, Vec3 core, double t) {
        if (t < 120 || t > 122.5) return null;
        double x = clamp01((t - 120) / 2.0);
        Vec3 dir = new Vec3(core.x - c.axisX, 0, core.z - c.axisZ);
        double r = Math.min(9.0, dir.length());
        Vec3 land = dir.lengthSqr() < 1.0E-8 ? new Vec3(c.axisX, c.yAltar(), c.axisZ)
            : new Vec3(c.axisX + dir.x / dir.length() * r, c.yAltar(), c.axisZ + dir.z / dir.length() * r);
        return core.lerp(land, x * x);
    }

    /**
     * Flat flash at radius 10.2 on the altar over t 122 to 125. Alpha starts at 0.75 * density and
     * falls linearly to 0.
     */
    public static void nexusFlare(GaCtx c, int color, double density) {
        double t = c.t;
        if (t < 122 || t > 125) return;
        double a = 0.75 * (1 - (t - 122) / 3.0) * density;
        ringFlat(c.add, c, new Vec3(c.axisX, c.yAltar() + 0.03, c.axisZ), 10.2, 0.9, color, a, 48);
    }

    /**
     * Size scale chosen by m; any value not listed uses 1.0.
     */
    public static double matchK(int m) {
        switch (m) {
            case 2: return 0.65;
            case 3: return 0.80;
            case 5: return 1.25;
            case 6: return 1.45;
            default: return 1.0;
        }
    }

    /**
     * Desaturation amount for desat() by m; values other than 2 and 3 get 0.
     */
    public static double matchDesat(int m) {
        return m == 3 ? 0.25 : m == 2 ? 0.45 : 0;
    }

    /**
     * Radial direction turned 90 degrees in the XZ plane, (x, z) to (-z, x); it sets the split
     * axis for two-sided impacts.
     */
    public static Vec3 rightOf(GaCtx c, GaTarget tg) {
        Vec3 r = c.radialDir(tg.feet);
        return new Vec3(-r.z, 0, r.x);
    }

    /**
     * Impact visuals over t 128 to 142. The flag arguments choose which of three layers to draw:
     * flash, floor ring and hoop. half picks the full shape (0) or one side of it (negative or
     * positive). tg.m must already be set because it drives the scale, desaturation and ring
     * strength.
     */
    public static void impactBase(GaCtx c, GaTarget tg, GaPalette p, int half,
                                  boolean darkFlash,
                                  boolean flash, boolean ring, boolean hoopOn,
                                  int hoopAltColor) {
        double t = c.t;
        double dt = t - 128;
        if (dt < 0 || dt > 14) return;
        int m = tg.m;
        double k = matchK(m);
        double ds = matchDesat(m);
        double rf = tg.flashR() * k;
        Vec3 ctr = tg.center();
        Vec3 right = rightOf(c, tg);
        // NaN in faintedAt means the target has not fainted.
        boolean fainted = !Double.isNaN(tg.faintedAt) && t >= tg.faintedAt;

        if (flash) {
            // Once fainted, the flash is a 1.3x shell fading over five units from the faint time.
            // After that no flash is drawn, even while dt is still at most 8.
            if (fainted && t - tg.faintedAt <= 5) {
                double x = (t - tg.faintedAt) / 5.0;
                halfShell(c, darkFlash ? c.fogAfter : c.add, ctr, right, rf * 1.3, 2, 8,
                    darkFlash ? -16317430 : p.hot(), darkFlash ? -16317430 : p.hot(),
                    (darkFlash ? 0.85 : 0.9) * (1 - x), half);
            } else if (!fainted && dt <= 8) {
                double grow = dt < 2 ? lerp(0.4, 1.0, ss(0, 2, dt)) : 1.0;
                // The flash grows from 40% to full size over 2 units, then fades to 0 by dt = 8.
                // Matches with k below 1 are also dimmed; at dt = 5 with k = 1, alpha is 0.45.
                double alpha = (dt < 2 ? 0.9 : 0.9 * (1 - (dt - 2) / 6.0)) * Math.min(1.0, 0.75 + 0.25 * k);
                int c0 = desat(p.hot(), ds), c1 = desat(p.core(), ds);
                // darkFlash draws into c.fogAfter instead of the additive buffer, using fixed dark
                // colours in place of the palette.
                if (darkFlash) halfShell(c, c.fogAfter, ctr, right, rf * grow, 2, 8,
                    -16317430, -15069148, alpha * 0.95, half);
                else {
                    halfShell(c, c.add, ctr, right, rf * grow, 2, 8, c0, c1, alpha, half);
                    if (m == 6 && dt < 4) shell(c.add, c, ctr, UP, rf * grow * 0.4, 1, 8, WHITE, WHITE, alpha, alpha);
                }
            }
        }

        double rx = clamp01(dt / 10.0);
        double ringR = lerp(0.5, 0.9 * tg.w + 2.0, rx);
        // The ring expands over 10 units and fades with a 1.5 power; m = 0 draws it at half
        // strength. A faint replaces this with a 1.4x larger ring timed from the faint.
        double ringA = 0.75 * Math.pow(1 - rx, 1.5) * (m == 0 ? 0.5 : 1.0);
        Vec3 floor = tg.feet.add(0, 0.02, 0);
        if (fainted) {
            double x = clamp01((t - tg.faintedAt) / 10.0);
            ringR = lerp(0.5, 0.9 * tg.w + 2.0, x) * 1.4;
            ringA = 0.8 * Math.pow(1 - x, 1.5);
        }
        if (ring) halfRing(c, floor, ringR, 0.45, desat(p.core(), ds), ringA, 16, half, c.radialDir(tg.feet));

        if (!hoopOn) return;
        boolean endured = !Double.isNaN(tg.enduredAt) && t >= tg.enduredAt;
        double hx = clamp01(dt / 8.0);
        // An endure within the last 10 units replaces the normal hoop with a larger fixed-colour
        // one at 60% of height. Otherwise the hoop rises to that height and widens 45% over 8
        // units while fading.
        if (endured && t - tg.enduredAt <= 10) {
            double x = (t - tg.enduredAt) / 10.0;
            hoopHalf(c, tg.feet.add(0, 0.6 * tg.h, 0), (0.45 * tg.w + 0.25) * 1.45, ENDURE, ENDURE, 0.7 * (1 - x), half, right);
        } else if (hx < 1) {
            double y = 0.6 * tg.h * ss(0, 1, hx);
            double r = (0.45 * tg.w + 0.25) * (1 + 0.45 * hx);
            hoopHalf(c, tg.feet.add(0, y, 0), r, desat(p.glow(), ds), hoopAltColor, 0.7 * (1 - hx), half, right);
        }
    }

    /**
     * half 0 draws the whole sphere. A negative half draws the negative-latitude hemisphere about
     * 'right' and a positive half the positive one. The argument order puts c0 at the splitting
     * plane in both halves. Rings are halved, rounding up, so 2 becomes 1 and 3 becomes 2.
     */
    private static void halfShell(GaCtx c, VertexConsumer vc, Vec3 ctr, Vec3 right, double r,
                                  int rings, int sides, int c0, int c1, double alpha, int half) {
        if (half == 0) shell(vc, c, ctr, UP, r, rings, sides, c0, c1, alpha, alpha * 0.8);
        else if (half < 0) band(vc, c, ctr, right, r, -Math.PI / 2, 0, rings / 2 + rings % 2, sides,
            c1, c0, alpha * 0.8, alpha);
        else band(vc, c, ctr, right, r, 0, Math.PI / 2, rings / 2 + rings % 2, sides,
            c0, c1, alpha, alpha * 0.8);
    }

    /**
     * For half > 0 the arc runs from the radial angle through +PI, and for half < 0 it covers the
     * other half. Each half gets half the segments.
     */
    private static void halfRing(GaCtx c, Vec3 floor, double r, double thick, int color,
                                 double alpha, int segs, int half, Vec3 radial) {
        if (half == 0) { ringFlat(c.add, c, floor, r, thick, color, alpha, segs); return; }
        double ar = Math.atan2(radial.z, radial.x);
        if (half > 0) arcFlat(c.add, c, floor, r, thick, ar, ar + Math.PI, color, alpha, segs / 2);
        else arcFlat(c.add, c, floor, r, thick, ar + Math.PI, ar + 2 * Math.PI, color, alpha, segs / 2);
    }

    /**
     * Full hoop when half is 0, split into 12 alternating-colour arcs when alt is nonzero. For a
     * half, every other arc is drawn: even indices for negative, odd for positive. The two sides
     * therefore interleave as dashes. Thickness is at least 0.12 or 12% of r.
     */
    private static void hoopHalf(GaCtx c, Vec3 at, double r, int color, int alt,
                                 double alpha, int half, Vec3 right) {
        if (half == 0) {
            if (alt == 0) hoop(c.add, c, at, UP, r, Math.max(0.12, r * 0.12), color, alpha, 12);
            else {
                for (int i = 0; i < 12; i++) {
                    double a0 = 2 * Math.PI * i / 12.0, a1 = 2 * Math.PI * (i + 1) / 12.0;
                    hoopArc(c.add, c, at, UP, r, Math.max(0.12, r * 0.12), a0, a1, (i & 1) == 0 ? color : alt, alpha, 1);
                }
            }
            return;
        }
        for (int i = (half < 0 ? 0 : 1); i < 12; i += 2) {
            double a0 = 2 * Math.PI * i / 12.0, a1 = 2 * Math.PI * (i + 1) / 12.0;
            hoopArc(c.add, c, at, UP, r, Math.max(0.12, r * 0.12), a0, a1, color, alpha, 1);
        }
    }

    /**
     * Ward hit over t 128 to 136. The ward sphere fades from 0.35, and three cracks spread across
     * its surface at the point facing the incoming path.
     */
    public static void ward(GaCtx c, GaTarget tg, int half, Vec3 from) {
        double dt = c.t - 128;
        if (dt < 0 || dt > 8) return;
        double x = dt / 8.0;
        Vec3 ctr = tg.center();
        double r = tg.wardR();
        Vec3 right = rightOf(c, tg);
        halfShell(c, c.add, ctr, right, r, 2, 10, WARD, WARD, 0.35 * (1 - x), half);
        // Without a source point, the hit comes from the negated radial direction, toward the
        // axis.
        Vec3 in = from == null ? c.radialDir(tg.feet).scale(-1) : ctr.subtract(from).normalize();
        Vec3 hit = ctr.subtract(in.scale(r + 0.05));
        Vec3 t1 = perp(in);
        // t1 and t2 span the plane tangent to the hit point. tg.index rotates the three crack
        // directions so each target's pattern differs.
        Vec3 t2 = in.cross(t1).normalize();
        for (int k = 0; k < 3; k++) {
            double ang = 2 * Math.PI * k / 3.0 + tg.index;
            Vec3 tan = t1.scale(Math.cos(ang)).add(t2.scale(Math.sin(ang)));
            Vec3 a = hit.add(tan.scale(0.15 + 1.4 * x));
            // The outer end is pulled back against the incoming direction, so the cracks bend away
            // from the sphere as they grow.
            Vec3 b = hit.add(tan.scale(0.6 + 2.2 * x)).subtract(in.scale(0.3 * x));
            segment(c.add, c, a, b, 0.07, WARD, 0.55 * (1 - x));
        }
    }

    /**
     * Absorb effect over t 128 to 140. A shell swells 15% while fading from 0.45, and a hoop rises
     * from 0.4r to 1.3r above the centre while widening.
     */
    public static void drink(GaCtx c, GaTarget tg, GaPalette p, int half) {
        double dt = c.t - 128;
        if (dt < 0 || dt > 12) return;
        double x = dt / 12.0;
        Vec3 ctr = tg.center();
        double r = 0.55 * Math.max(tg.w, tg.h) * lerp(1.0, 1.15, ss(0, 1, x));
        halfShell(c, c.add, ctr, rightOf(c, tg), r, 2, 10, p.core(), p.hot(), 0.45 * (1 - x), half);
        hoop(c.add, c, ctr.add(0, r * 0.4 + x * r * 0.9, 0),
            UP, r * (0.75 + 0.35 * x), 0.1, p.hot(), 0.5 * (1 - x), 12);
    }

    /**
     * Draws one target according to its tier. Tier 1 becomes tier 2 unless liteOk is set, and tier
     * 4 draws nothing. Travel effects run at every time; impact effects start at t = 128.
     */
    public static void drawTarget(GaCtx c, char mode, GaType ta, GaType tb,
                                  GaTarget tg, boolean liteOk) {
        int tier = tg.tier;
        if (tier == 1 && !liteOk) tier = 2;
        if (tier == 4) return;
        double t = c.t;
        boolean dual = mode == 'd' && tb != null;

        if (tier == 0 || tier == 1) {
            // tg.m is set before each type call because the shared path and impact helpers read
            // it. After a dual strike it is left at mB. Dual mode 'd' draws both types at 0.6
            // weight.
            if (dual) {
                tg.m = tg.mA; ta.strike(c, tg, 0.6);
                tg.m = tg.mB; tb.strike(c, tg, 0.6);
            } else {
                tg.m = tg.mA; ta.strike(c, tg, 1.0);
                // Only mode 'o' at tier 0 adds the second wave.
                if (mode == 'o' && tier == 0) ta.secondWave(c, tg);
            }
        } else if (tier == 2) {
            tg.m = tg.mA;
            Vec3[] h = ta.head(c, tg);
            if (h != null) silhouette(c, h[0], h[1], ta.p);
        }
        if (t < 128) return;

        switch (tier) {
            case 0:
                if (dual) {
                    half(c, ta, tg, tg.mA, -1, true);
                    half(c, tb, tg, tg.mB, 1, true);
                } else {
                    half(c, ta, tg, tg.mA, 0, false);
                }
                break;
            case 1:
                tg.m = tg.mA;
                // Tier 1 draws only the flash layer of impactBase, and only when GaTarget.lands
                // accepts the match, plus the expanding tier ring.
                if (GaTarget.lands(tg.mA)) {
                    impactBase(c, tg, ta.basePalette(), 0, ta.darkFlash(),
                        true, false, false, 0);
                }
                tierRing(c, tg, ta.p);
                break;
            case 2:
                tierRing(c, tg, ta.p);
                break;
            case 3:
                trace(c, tg, ta.p);
                break;
            default:
                break;
        }
    }

    /**
     * m = 0 draws the ward hit and a floor ring with no flash or hoop, and m = 1 draws only the
     * absorb effect. Any other m draws the full base plus the type's own impact. In dual mode that
     * impact is shifted 0.25w to its side and drawn at 0.6 weight.
     */
    public static void half(GaCtx c, GaType ty, GaTarget tg, int m, int side, boolean dual) {
        tg.m = m;
        if (m == 0) {
            ward(c, tg, side, tg.src);
            impactBase(c, tg, ty.basePalette(), side, false, false, true, false, 0);
        } else if (m == 1) {
            drink(c, tg, ty.p, side);
        } else {
            impactBase(c, tg, ty.basePalette(), side, ty.darkFlash(), true, true, true, 0);
            Vec3 off = side == 0 ? Vec3.ZERO : rightOf(c, tg).scale(side * 0.25 * tg.w);
            ty.impact(c, tg, dual ? 0.6 : 1.0, off);
        }
    }

    /**
     * Glowing outline of a travelling head. A wide faint glow spans the whole body, a wider core
     * layer spans its front 60%, and a thin bright core line runs the full length. A spike extends
     * 0.6 past the head along the direction of travel.
     */
    public static void silhouette(GaCtx c, Vec3 head, Vec3 back, GaPalette p) {
        if (head == null || back == null) return;
        Vec3 d = head.subtract(back);
        if (d.lengthSqr() < 1.0E-6) return;
        Vec3 tip = head.add(d.normalize().scale(0.6));
        segment(c.add, c, back, head, 0.22, p.glow(), 0.25);
        segment(c.add, c, back.lerp(head, 0.4), head, 0.36, p.core(), 0.15);
        segment(c.add, c, back, head, 0.09, p.core(), 0.8);
        spike(c.add, c, head, tip, 0.11, p.hot(), p.hot(), 0.9);
    }

    /**
     * Floor ring growing from 0.5 to 0.9w + 2 over 10 units, fading with a 1.5 power.
     */
    public static void tierRing(GaCtx c, GaTarget tg, GaPalette p) {
        double dt = c.t - 128;
        if (dt < 0 || dt > 10) return;
        double x = dt / 10.0;
        ringFlat(c.add, c, tg.feet.add(0, 0.02, 0), lerp(0.5, 0.9 * tg.w + 2.0, x), 0.4,
            p.core(), 0.7 * Math.pow(1 - x, 1.5), 10);
    }

    /**
     * Shorter, smaller floor ring for tier 3. It grows to 0.6w + 1.2 over 6 units with a linear
     * fade.
     */
    public static void trace(GaCtx c, GaTarget tg, GaPalette p) {
        double dt = c.t - 128;
        if (dt < 0 || dt > 6) return;
        double x = dt / 6.0;
        ringFlat(c.add, c, tg.feet.add(0, 0.02, 0), lerp(0.4, 0.6 * tg.w + 1.2, x), 0.45,
            p.hot(), 0.8 * (1 - x), 6);
    }
}
