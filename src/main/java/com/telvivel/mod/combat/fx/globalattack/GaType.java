/*
 * Defines the abstract base for one global-attack visual type: subclasses implement the per-phase
 * drawing hooks, and this base holds their fixed settings, locates the leading stream segment for
 * each route, and offers shared geometry helpers (ribbons, petals, spikes, chevrons, helices, ring
 * bands). Most helpers read the camera, time and line scale from a GaCtx and emit quads through
 * FxGeometry or GaShared. A static map resolves a string key to a shared instance. A per-instance
 * cache holds rendering cost: on first request it builds a fixed synthetic scene and steps it
 * through time into a vertex-counting consumer.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A global-attack type: palette, reaction, sound pitch, delivery {@link #route} and per-phase drawing hooks.
 *
 * <p>{@code head} returns the stream's leading two nodes at time t, or null when nothing is drawn.
 */
public abstract class GaType {
    public final String key;
    public final GaPalette p;
    public final RigGestures.Reaction reaction;
    public final float pitch;
    /**
     * Selects the branch taken in head; BEAM shares the sky path and CHAIN shares the core path.
     */
    public final Route route;
    /** Per-phase quality values, one per drawing hook. */
    public final int qStream, qCore, qOver, qErupt, qCarrier, qStrike, qImpact, qSecond, qResidue;

    public enum Route { FROM_CORE, FROM_SKY, FROM_GROUND, RING, CHAIN, BEAM }

    public abstract void bloom(GaCtx c, GaStream s, double theta);
    public abstract void stream(GaCtx c, GaStream s, double me);
    public abstract void core(GaCtx c, GaCore core);
    public abstract void overcharge(GaCtx c, GaCore core);
    public abstract void erupt(GaCtx c, GaCore core, double a);
    public abstract void carrier(GaCtx c, GaRing r, double p);
    public abstract void strike(GaCtx c, GaTarget tg, double me);
    public abstract void impact(GaCtx c, GaTarget tg, double d, Vec3 dir);
    public abstract void secondWave(GaCtx c, GaTarget tg);
    public abstract void residue(GaCtx c, GaTarget tg, double d);

    /**
     * The nine quality arguments are assigned in the same order as the drawing hooks are declared,
     * stream through residue.
     */
    protected GaType(String key, GaPalette p, RigGestures.Reaction reaction, float pitch, Route route, int qs, int qc, int qo, int qe, int qca, int qst, int qi, int qsw, int qr) {
        this.key = key;
        this.p = p;
        this.reaction = reaction;
        this.pitch = pitch;
        this.route = route;
        this.qStream = qs;
        this.qCore = qc;
        this.qOver = qo;
        this.qErupt = qe;
        this.qCarrier = qca;
        this.qStrike = qst;
        this.qImpact = qi;
        this.qSecond = qsw;
        this.qResidue = qr;
    }

    /** Stream head and tail for one target at time t, or null outside its draw window (hidden after 128.5). */
    public Vec3[] head(GaCtx c, GaTarget tg) {
        // Time is read once, and every branch hides the stream once t passes 128.5.
        double t = c.t;
        switch (route) {
            case FROM_CORE, CHAIN -> {
                // The head is the core-path point at t, and the tail is that path sampled 1.5
                // earlier but never before 122.0. At t = 123 the tail is sampled at 122.0; at t =
                // 127 it is sampled at 125.5. If the tail sample is null, the target's src is used
                // instead.
                Vec3 h = GaShared.fromCore(c, tg, t);
                // The null check comes before the time cutoff, so a missing head hides the stream
                // at any time.
                if (h == null || t > 128.5) return null;
                Vec3 b = GaShared.fromCore(c, tg, Math.max(122.0, t - 1.5));
                return new Vec3[]{h, b == null ? tg.src : b};
            }
            case FROM_SKY, BEAM -> {
                // The tail is always 2.5 straight above the falling head, so this route draws a
                // vertical segment whatever the fall direction.
                Vec3 h = GaShared.skyFall(c, tg, t, 26.0);
                if (h == null || t > 128.5) return null;
                return new Vec3[]{h, h.add(0, 2.5, 0)};
            }
            case FROM_GROUND -> {
                double s = GaShared.groundHead(c, tg, t);
                // A negative ground position means no head yet. The tail sits 2.5 back along the
                // same ground parameter, clamped at 0, and both ends are lifted 0.15.
                if (s < 0 || t > 128.5) return null;
                return new Vec3[]{GaShared.ground(c, tg, s).add(0, 0.15, 0),
                        GaShared.ground(c, tg, Math.max(0, s - 2.5)).add(0, 0.15, 0)};
            }
            case RING -> {
                // The ring route shows only in the window 126.0 to 128.5.
                if (t < 126.0 || t > 128.5) return null;
                Vec3 f = tg.feet.add(0, 0.6, 0);
                Vec3 r = c.radialDir(tg.feet);
                // The head's distance from the feet point is back = 2 per time unit left before
                // 128. At t = 126 it is 4.0, at t = 127 it is 2.0, and from 128 to 128.5 it is 0,
                // so the head rests at feet + 0.6. The tail always trails 2.0 further out along
                // the same axis.
                double back = (128.0 - Math.min(t, 128.0)) * 2.0;
                return new Vec3[]{f.subtract(r.scale(back)), f.subtract(r.scale(back + 2.0))};
            }
            default -> { return null; }
        }
    }

    /**
     * Public and non-final, so subclasses may return a palette other than the constructor's p.
     */
    public GaPalette basePalette() { return p; }

    /**
     * Defaults to false; subclasses may override it.
     */
    public boolean darkFlash() {
        return false;
    }

    // ---- shared helpers ----------------------------------------------------------------------

    protected static double ss(double a, double b, double x) {
        return GaShared.ss(a, b, x);
    }

    protected static double lerp(double a, double b, double t) {
        return GaShared.lerp(a, b, t);
    }

    protected static double clamp01(double x) {
        return GaShared.clamp01(x);
    }

    protected static double rnd(long s, int i) {
        return GaShared.rnd(s, i);
    }

    protected static double srnd(long s, int i) {
        return GaShared.srnd(s, i);
    }

    protected static int mix(int a, int b, double t) {
        return GaShared.mix(a, b, t);
    }

    /** Residue opacity: full until 160, down to 0.15 by 190, then gone by 220. */
    protected static double resFade(double t) {
        // The curve is continuous at 190, where both pieces give 0.15. At t = 175 it gives lerp(1,
        // 0.15, 0.5) = 0.575, at t = 205 it gives 0.15 * 0.5 = 0.075, and from 220 on it gives 0.
        if (t < 160.0) return 1.0;
        if (t < 190.0) return lerp(1.0, 0.15, (t - 160.0) / 30.0);
        return Math.max(0.0, 0.15 * (1.0 - (t - 190.0) / 30.0));
    }

    /** Scales a count by density; at least 1. */
    protected static int dn(int n, double dens) {
        // With n = 5 and dens = 0.3, round(1.5) = 2. A zero or negative density still yields 1.
        return Math.max(1, (int) Math.round(n * dens));
    }

    /** Tapered ribbon along the stream's sampled points. */
    protected static void streamRibbon(VertexConsumer vc, GaCtx c, GaStream s, int n, double w0, double w1,
                                       int c0, int c1, double alpha, boolean soft) {
        // Alpha at or below 0.003 is treated as invisible, so nothing is sampled or emitted.
        if (alpha <= 0.003) return;
        Vec3[] pts = s.points(n);
        streamNodes(vc, c, pts, w0, w1, c0, c1, alpha, soft);
    }

    /** Tapered ribbon along the given nodes, soft or stranded, fading toward the tail. */
    protected static void streamNodes(VertexConsumer vc, GaCtx c, Vec3[] pts, double w0, double w1,
                                      int c0, int c1, double alpha, boolean soft) {
        int n = pts.length;
        double[] w = new double[n];
        int[] col = new int[n];
        double[] al = new double[n];
        // f runs from 0 at the head to 1 at the tail. For 5 points it takes 0, 0.25, 0.5, 0.75, 1,
        // so the width goes from w0 to w1 scaled by c.lineScale, the colour from c0 to c1, and
        // alpha is attenuated by GaStream.tailFade.
        for (int i = 0; i < n; i++) {
            double f = i / (n - 1.0);
            w[i] = lerp(w0, w1, f) * c.lineScale;
            col[i] = mix(c0, c1, f);
            al[i] = alpha * GaStream.tailFade(f);
        }
        // The soft flag picks between the two GaShared multi-node emitters; both get the same
        // per-node width, colour and alpha arrays.
        if (soft) GaShared.softN(vc, c, pts, w, col, al);
        else GaShared.strandN(vc, c, pts, w, col, al);
    }

    /** Stream points pushed sideways (perpendicular to the tangent and the hint) by off(position). */
    protected static Vec3[] bent(GaStream s, int n, DoubleUnaryOperator off, Vec3 hint) {
        // At least two points are made, so the divisor pts.length - 1 is never zero.
        Vec3[] pts = new Vec3[Math.max(2, n)];
        for (int i = 0; i < pts.length; i++) {
            double f = i / (pts.length - 1.0);
            Vec3 at = s.at(f), tan = s.tangent(f);
            // The sideways axis is tangent x hint. When the two are near-parallel the cross
            // product vanishes, and a perpendicular of the tangent is used instead.
            Vec3 side = tan.cross(hint);
            side = side.lengthSqr() < 1.0e-8 ? GaShared.perp(tan) : side.normalize();
            pts[i] = at.add(side.scale(off.applyAsDouble(f)));
        }
        return pts;
    }

    /** The target's sky-rise point at the current time. */
    protected static Vec3 rise(GaCtx c, GaTarget tg) {
        // Samples GaShared.skyRise at the context's current time.
        return GaShared.skyRise(c, tg, c.t);
    }

    /** Filled petal/drop shape from base to tip, widest a little before the middle. */
    protected static void petal(VertexConsumer vc, GaCtx c, Vec3 base, Vec3 tip, Vec3 side,
                                double w, int cBase, int cTip, double a) {
        // Skips near-invisible alpha like the other emitters.
        if (a <= 0.003) return;
        Vec3 d = tip.subtract(base);
        Vec3 s = side.lengthSqr() < 1.0e-8 ? GaShared.perp(d.normalize()) : side.normalize();
        // The widest point lies 42% of the way from base to tip, and the side vertices carry 85%
        // alpha and a colour 45% toward cTip.
        Vec3 mid = base.add(d.scale(0.42));
        Vec3 l = mid.add(s.scale(w * 0.5)), r = mid.subtract(s.scale(w * 0.5));
        int cm = mix(cBase, cTip, 0.45);
        float af = (float) a;
        // Each quad repeats the tip as its last two vertices, so the two quads draw the triangles
        // base-left-tip and base-right-tip.
        FxGeometry.quadShaded(vc, c.cam, base.x, base.y, base.z, cBase, af, l.x, l.y, l.z, cm, af * 0.85f,
                tip.x, tip.y, tip.z, cTip, af, tip.x, tip.y, tip.z, cTip, af);
        FxGeometry.quadShaded(vc, c.cam, base.x, base.y, base.z, cBase, af, r.x, r.y, r.z, cm, af * 0.85f,
                tip.x, tip.y, tip.z, cTip, af, tip.x, tip.y, tip.z, cTip, af);
    }

    /** Two spikes pointing out both ways from the middle along dir. */
    protected static void sliver(VertexConsumer vc, GaCtx c, Vec3 mid, Vec3 dir, double len,
                                 double hw, int col, int tip, double a) {
        // A zero-length dir falls back to GaShared.UP. The total length len is split evenly, half
        // on each side of mid.
        Vec3 d = dir.lengthSqr() < 1.0e-8 ? GaShared.UP : dir.normalize();
        GaShared.spike(vc, c, mid, mid.add(d.scale(len * 0.5)), hw, col, tip, a);
        GaShared.spike(vc, c, mid, mid.subtract(d.scale(len * 0.5)), hw, col, tip, a);
    }

    /** Chevron (^): two limbs meeting at a tip, spread across the view. */
    protected static void chevron(VertexConsumer vc, GaCtx c, Vec3 at, Vec3 dir, double len, double w,
                                  int col, double a) {
        Vec3 d = dir.lengthSqr() < 1.0e-8 ? GaShared.UP : dir.normalize();
        Vec3 view = c.cam.subtract(at);
        // Crossing dir with the vector to the camera spreads the limbs sideways on screen. When
        // dir points at the camera the cross product vanishes, and a perpendicular of dir is used.
        Vec3 s = d.cross(view);
        s = s.lengthSqr() < 1.0e-8 ? GaShared.perp(d) : s.normalize();
        // With len = 2, the tip is 1 ahead of at, and the limb ends are 1 behind and 1.2 to either
        // side.
        Vec3 tip = at.add(d.scale(len * 0.5));
        Vec3 a1 = at.subtract(d.scale(len * 0.5)).add(s.scale(len * 0.6));
        Vec3 a2 = at.subtract(d.scale(len * 0.5)).subtract(s.scale(len * 0.6));
        GaShared.segment(vc, c, a1, tip, w, col, a);
        GaShared.segment(vc, c, a2, tip, w, col, a);
    }

    /** Helix points between two ends, radius going from r0 to r1. */
    protected static Vec3[] helix(Vec3 a, Vec3 b, double r0, double r1, double turns, double phase, int n) {
        Vec3 d = b.subtract(a);
        // If a equals b, the axis falls back to UP and the points circle around a without
        // advancing.
        Vec3 dir = d.lengthSqr() < 1.0e-8 ? GaShared.UP : d.normalize();
        Vec3 u = GaShared.perp(dir);
        Vec3 v = dir.cross(u).normalize();
        Vec3[] out = new Vec3[Math.max(2, n)];
        for (int i = 0; i < out.length; i++) {
            double k = i / (out.length - 1.0);
            // k runs from 0 to 1, so the angle sweeps turns full revolutions from phase while the
            // radius moves linearly from r0 to r1. For turns = 1 and n = 5, the points land at
            // quarter turns.
            double ang = phase + k * turns * Math.PI * 2;
            double r = lerp(r0, r1, k);
            out[i] = a.add(d.scale(k)).add(u.scale(Math.cos(ang) * r)).add(v.scale(Math.sin(ang) * r));
        }
        return out;
    }

    /** Flat horizontal band along the ring's front at height y; stops at the first undefined radius. */
    protected static void ringFront(VertexConsumer vc, GaCtx c, GaRing ring, double t, double y,
                                    double band, int col, double a, int n) {
        if (a <= 0.003) return;
        for (int i = 0; i < n; i++) {
            // Divides the full circle into n equal azimuth segments; with n = 36 each spans 10
            // degrees.
            double az0 = 360.0 * i / n, az1 = 360.0 * (i + 1) / n;
            double r0 = ring.radius(az0, t), r1 = ring.radius(az1, t);
            // A NaN radius at either end stops the whole band there; later segments are not drawn.
            if (Double.isNaN(r0) || Double.isNaN(r1)) return;
            // Each end's alpha is scaled by ring.fade at its own radius, and a segment is skipped
            // when both ends are near-invisible.
            double a0 = a * ring.fade(r0), a1 = a * ring.fade(r1);
            if (a0 <= 0.003 && a1 <= 0.003) continue;
            // The inner edge radius is kept at 0.1 or more. Inner vertices get 35% of the end
            // alpha, so the band brightens toward its outer rim.
            Vec3 i0 = c.atAz(Math.max(0.1, r0 - band / 2), az0, y), o0 = c.atAz(r0 + band / 2, az0, y);
            Vec3 i1 = c.atAz(Math.max(0.1, r1 - band / 2), az1, y), o1 = c.atAz(r1 + band / 2, az1, y);
            FxGeometry.quadShaded(vc, c.cam, i0.x, i0.y, i0.z, col, (float) (a0 * 0.35),
                    o0.x, o0.y, o0.z, col, (float) a0, o1.x, o1.y, o1.z, col, (float) a1,
                    i1.x, i1.y, i1.z, col, (float) (a1 * 0.35));
        }
    }

    /** Flat ring on the altar that widens from r0 to r1 and fades out over [t0, t0 + dur]. */
    protected static void daisRing(VertexConsumer vc, GaCtx c, double t0, double dur, double r0, double r1,
                                   double band, int col, double a, int n) {
        double t = c.t;
        // Outside [t0, t0 + dur] nothing is drawn.
        if (t < t0 || t > t0 + dur) return;
        double x = (t - t0) / dur;
        // Centred on the attack axis just above altar height. The radius is eased by ss, and alpha
        // falls as 1 - x squared: at x = 0.5 the alpha is 0.75a, and at the end it is 0.
        GaShared.ringFlat(vc, c, new Vec3(c.axisX, c.yAltar() + 0.03, c.axisZ),
                lerp(r0, r1, ss(0, 1, x)), band, col, a * (1 - x * x), n);
    }

    // ================================================================================ registry
    public static final Map<String, GaType> TYPES = Map.ofEntries(
            Map.entry("normal", new GaNormal()),
            Map.entry("fire", new GaFire()),
            Map.entry("water", new GaWater()),
            Map.entry("electric", new GaElectric()),
            Map.entry("grass", new GaGrass()),
            Map.entry("ice", new GaIce()),
            Map.entry("fighting", new GaFighting()),
            Map.entry("poison", new GaPoison()),
            Map.entry("ground", new GaGround()),
            Map.entry("flying", new GaFlying()),
            Map.entry("psychic", new GaPsychic()),
            Map.entry("bug", new GaBug()),
            Map.entry("rock", new GaRock()),
            Map.entry("ghost", new GaGhost()),
            Map.entry("dragon", new GaDragon()),
            Map.entry("dark", new GaDark()),
            Map.entry("steel", new GaSteel()),
            Map.entry("fairy", new GaFairy()));

    public static GaType of(String key) {
        // A null key returns null directly, since the immutable map from Map.ofEntries throws on
        // get(null). An unknown key also returns null.
        return key == null ? null : TYPES.get(key);
    }

    // ---- measured primitive cost -------------------------------------------------
    /** Cost scenarios: the densest per-step quad count drawn into a counting VertexConsumer. */
    public static final int COST_NORMAL = 0, COST_OVER = 1, COST_DUAL = 2;
    /** Same scene as normal, with targets on tier 1. */
    public static final int COST_LITE = 3;
    /**
     * Caches the COST_NORMAL, COST_OVER, COST_DUAL and COST_LITE results by index. -1 means not
     * yet measured.
     */
    private final int[] cost = {-1, -1, -1, -1};

    /**
     * Measures on the first call for an index and then returns the cached value. An index outside
     * 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public int cost(int which) {
        int v = cost[which];
        if (v < 0) cost[which] = v = measure(which);
        return v;
    }

    private int measure(int which) {
        // One counter backs the fog-after, additive and fog-before consumers, so quads on every
        // layer are counted together.
        Counter vc = new Counter();
        GaCtx c = new GaCtx();
        c.fogAfter = vc;
        c.add = vc;
        c.fogBefore = vc;
        c.axisX = 0.5;
        c.axisZ = 0.5;
        c.giant = new Vec3(0.5, 67.0, 0.5);
        c.facing = new Vec3(0, 0, 1);
        c.H = 14.0;
        c.boxW = 8.0;
        c.crown = 81.0;
        c.rc = 1.19;
        c.lineScale = 1.0;
        // COST_OVER maps to mode 'o' and COST_DUAL to 'd'. COST_NORMAL and COST_LITE both use 'n';
        // LITE differs only in target tier.
        c.mode = which == 1 ? 'o' : which == 2 ? 'd' : 'n';
        // The camera sits 30 out at azimuth 0 and height 65.6, looking at (0.5, 72, 0.5). Left and
        // up are built from UP x look, as for an upright view.
        c.cam = c.atAz(30, 0, 65.6);
        Vec3 look = new Vec3(0.5, 72.0, 0.5).subtract(c.cam).normalize();
        Vec3 left = GaShared.UP.cross(look).normalize();
        Vec3 up = look.cross(left).normalize();
        c.camLeft = new Vector3f((float) left.x, (float) left.y, (float) left.z);
        c.camUp = new Vector3f((float) up.x, (float) up.y, (float) up.z);

        // Targets get ids 1 and 2, and their seeds are 77 and 154. Their feet stand 26 out at
        // azimuths 20 and 60, height 64.
        GaTarget tg = new GaTarget(1), next = new GaTarget(2);
        tg.feet = c.atAz(26, 20, 64);
        next.feet = c.atAz(26, 60, 64);
        for (GaTarget x : new GaTarget[]{tg, next}) {
            x.w = 1.6;
            x.h = 1.8;
            x.mB = 6;
            x.mA = 6;
            x.src = new Vec3(0.5, 77.5, 2.7);
            x.seed = 77L * x.eid;
            x.tier = which == COST_LITE ? 1 : 0;
        }
        // The second target is placed in the context's target list but only tg is drawn below.
        next.index = 1;
        c.targets = List.of(tg, next);
        c.release = tg.src;
        int peak = 0;
        // Step through the whole attack and keep the largest quad count of any single step.
        for (double t = 118.0; t <= 192.0; t += 0.5) {
            c.t = t;
            int before = vc.quads();
            // The dual scenario calls strike directly on tg up to t = 190, and from t = 128 it
            // also calls GaShared.half. The other scenarios draw tg through GaShared.drawTarget.
            if (which == COST_DUAL) {
                if (t <= 190.0) {
                    tg.m = 6;
                    strike(c, tg, 0.6);
                    if (t >= 128.0) GaShared.half(c, this, tg, 6, -1, true);
                }
            } else {
                GaShared.drawTarget(c, c.mode, this, null, tg, true);
            }
            // Only the quads added during this step count, so the result is the busiest single
            // step, not the total.
            peak = Math.max(peak, vc.quads() - before);
        }
        return Math.max(peak, 16); // never report less than 16 quads
    }

    /**
     * Counts vertices and ignores every attribute setter, returning itself so chained vertex calls
     * still work. quads() assumes four vertices per quad.
     */
    private static final class Counter implements VertexConsumer {
        private int verts;

        int quads() {
            return verts / 4;
        }

        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            verts++;
            return this;
        }

        public VertexConsumer addVertex(float x, float y, float z) {
            verts++;
            return this;
        }

        public VertexConsumer setColor(float r, float g, float b, float a) {
            return this;
        }

        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
