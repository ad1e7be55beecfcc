package com.telvivel.mod.combat.fx.sovereign;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxEngine;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared state + drawing vocabulary for the Sovereign FX modules.
 *
 * <h3>Coordinate contract</h3>
 * A call site hands us the attack <em>origin</em>, the defender's <em>position</em>,
 * and the defender's <em>yaw</em> — all captured the tick the attack was seen.
 * Every module derives a local frame from those three with the helpers below; nothing
 * here reads the defender's head rotation, so a flinch or a knockback never smears an
 * effect across the ground.
 *
 * <p>Mostly maths and geometry helpers that the render classes compose; the only
 * client/engine touches are the live defender refresh and the camera trauma push.
 */
final class SovereignFxKit {
    private SovereignFxKit() {}

    // ── screen-shake weights (per tier) ─────────────────────────────
    static final float TRAUMA_PULSE = 0.00f, TRAUMA_LIGHT = 0.12f, TRAUMA_STRONG = 0.22f;
    static final float TRAUMA_HEAVY = 0.35f, TRAUMA_SIGNATURE = 0.60f;
    /** Impacts within this range push the camera; beyond it they are silent. */
    static final double TRAUMA_RANGE = 16.0;
    /** Ticks after contact during which {@link #hot} stays at full strength. */
    static final float HOT_TICKS = 4f;
    /** Minimum stroke thickness used by {@link #core}. */
    static final float MIN_CORE = 0.35f;
    /** Reach multiplier used by {@link #reach}. */
    static final float MAX_REACH = 1.25f;

    /** A single cast, captured once and handed to every module that draws part of it. */
    static final class Shot {
        final String type, act, part;
        final SovereignPalette.Pal pal;
        Vec3 at, from;
        float r, yaw;
        int flight;
        long seed;
        int phase;
        boolean bonus;

        /** Live defender track — {@code eid} is an entity id, or negative to stay on {@link #at}. */
        int eid;
        int life;
        long bornMs, bornTick;

        /** Live frame, refreshed every render frame by {@link #refresh}. */
        float age;
        float H = 4f, hw = 1.2f;
        Vec3 king;
        float kingYaw;

        /** Render-tier switch: whether the full detail is drawn. */
        boolean full = true;

        /** Precomputed waypoints for effects that travel between several points. */
        Vec3[] targets = new Vec3[0];

        Shot(String type, String act, String part) {
            this.type = type;
            this.act = act;
            this.part = part;
            this.pal = SovereignPalette.of(type);
        }

        float p() {
            // A life of zero or less counts as finished.
            return life <= 0 ? 1f : Math.min(1f, age / life);
        }
        /** The body a point should cling to: the live centroid if we have it. */
        Vec3 body() {
            return king != null ? king : at;
        }
    }

    static void refresh(Shot s, float pt) {
        // Age is in ticks (50 ms each) from the wall clock, not the tick counter, so it advances
        // smoothly between ticks and is capped at life so p() never passes 1.
        s.age = Math.min(s.life, (Util.getMillis() - s.bornMs) / 50f);
        Minecraft mc = Minecraft.getInstance();
        // With no level or a negative eid the shot stays on the captured position; king stays null
        // and body() falls back to at.
        if (mc.level == null || s.eid < 0) return;
        Entity e = mc.level.getEntity(s.eid);
        if (e == null) return;
        // Partial-tick interpolated position, so the effect tracks the defender without stepping
        // at tick boundaries.
        s.king = e.getPosition(pt);
        // Entity yaw is in degrees; stored in radians to match fwd, side and dirAt.
        s.kingYaw = (float) (e.getYRot() * Math.PI / 180.0);
        // Floors keep small or flat hitboxes from shrinking effects below a readable size (at
        // least 1.5 tall, 0.5 half-width).
        s.H = Math.max(1.5f, e.getBbHeight());
        s.hw = Math.max(0.5f, e.getBbWidth() * 0.5f);
    }

    // ── tiny math ───────────────────────────────────────────────────

    static float ease(float t) {
        t = clamp01(t);
        return 1f - (1f - t) * (1f - t) * (1f - t); // ease-out cubic
    }

    static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3f - 2f * t);
    }

    static float clamp01(float t) {
        return t < 0f ? 0f : t > 1f ? 1f : t;
    }

    /** Ramp-in / ramp-out envelope: fades up over {@code in} ticks, down over {@code out} ticks. */
    static float env(float age, int life, float in, float out) {
        float rise = in <= 0f ? 1f : clamp01(age / in);
        float fall = out <= 0f ? 1f : clamp01((life - age) / out);
        return Math.min(rise, fall);
    }

    /** 1 on contact → 0 once the plate has cooled ({@link #HOT_TICKS}). */
    static float hot(float age) {
        // Stays at 1 for HOT_TICKS, then falls linearly over the next 6 ticks: 1 at age 4, 0.5 at
        // age 7, 0 from age 10.
        return age < HOT_TICKS ? 1f : clamp01(1f - (age - HOT_TICKS) / 6f);
    }

    /** A hard pop on contact that eases out — used for impact rings / flashes. */
    static float burst(float age) {
        // Reaches 1 after 4 ticks and holds there, since ease clamps its input.
        return ease(age / 4f);
    }

    // ── frame helpers ───────────────────────────────────────────────

    static final Vec3 UP = new Vec3(0, 1, 0);

    /** Horizontal facing direction for a yaw (radians). */
    static Vec3 fwd(float yaw) {
        // Yaw 0 faces +Z and increasing yaw turns toward -X; yawTo uses atan2(-dx, dz) so the two
        // stay inverse to each other.
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Perpendicular to fwd in the horizontal plane.
     */
    static Vec3 side(float yaw) {
        return new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
    }

    /**
     * A horizontal direction {@code angle} radians off the facing axis. 0 = straight
     * ahead, ±π/2 = the flanks, ±π = behind.
     */
    static Vec3 dirAt(float yaw, double angle) {
        return fwd((float) (yaw + angle));
    }

    /** A point on a circle of radius {@code r} around {@code c} at {@code angle}. */
    static Vec3 around(Vec3 c, double angle, double r, double height) {
        return new Vec3(c.x + Math.cos(angle) * r, c.y + height, c.z + Math.sin(angle) * r);
    }

    /** Flattened copy — drops the vertical component and renormalises horizontally. */
    static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A vertical or zero vector has no horizontal heading, so +Z is returned instead of
        // normalising a zero vector.
        return f.lengthSqr() < 1.0e-9 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /** Yaw pointing from {@code a} toward {@code b}, in the same radians convention as {@link #fwd}. */
    static float yawTo(Vec3 a, Vec3 b) {
        double dx = b.x - a.x, dz = b.z - a.z;
        return (float) Math.atan2(-dx, dz);
    }

    /** Stamp thickness used for readability — never collapse to an invisible hairline. */
    static float core(float w) {
        return Math.max(MIN_CORE, w);
    }

    /** Scaled reach for a radius. */
    static float reach(float r) {
        return r * MAX_REACH;
    }

    /** Deterministic random per seed and index. */
    static Random rng(long seed, int i) {
        // Mixing in the index gives each element its own stream, so the same seed redraws
        // identical shapes every frame.
        return new Random(seed * 31L + i * 7919L);
    }

    /**
     * Parabolic arc (y-only lift) from {@code a} to {@code b}. {@code bow} lifts the
     * midpoint — a stream stays low if you keep this small, climbs if you raise it.
     */
    static Vec3 arc(Vec3 a, Vec3 b, float t, double bow) {
        t = clamp01(t);
        Vec3 lin = a.lerp(b, t);
        // 4t(1-t) peaks at 1 when t=0.5, so bow is exactly the midpoint lift and the ends stay on
        // a and b.
        return new Vec3(lin.x, lin.y + 4f * t * (1f - t) * bow, lin.z);
    }

    /**
     * Apex lift for an {@link #arc}: the height of {@code peakY} above the anchors'
     * mean, never negative.
     */
    static double bowFor(Vec3 a, Vec3 b, double peakY) {
        return Math.max(0, peakY - (a.y + b.y) * 0.5);
    }

    /** The last {@code n} points of the same arc, for a trailing wake. */
    static Vec3[] trail(Vec3 a, Vec3 b, float t, double bow, int n, float span) {
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Each wake point lags the head by span/(n-1) in arc parameter, clamped at the start;
            // with t=0.5, span=0.3, n=4 the points sit at 0.5, 0.4, 0.3, 0.2. n must be at least
            // 2, or the divisor is zero.
            float u = Math.max(0f, t - span * i / (n - 1));
            pts[i] = arc(a, b, u, bow);
        }
        return pts;
    }

    /** 0 at cast → 1 at impact. */
    static float flightT(Shot s) {
        return s.flight <= 0 ? 1f : clamp01(s.age / s.flight);
    }

    /** Ticks since impact (negative before it lands). */
    static float sinceImpact(Shot s) {
        // A flight of zero or less means the hit lands at cast, so this equals age.
        return s.age - Math.max(0, s.flight);
    }

    /**
     * Strike-shake at an arbitrary world point, faded by the player's distance from it.
     * Pass the real contact point, not the body's feet.
     */
    static void trauma(Vec3 at, float amount) {
        if (amount <= 0f || at == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        double d = Math.sqrt(mc.player.distanceToSqr(at));
        if (d >= TRAUMA_RANGE) return;
        // Falls off linearly with distance: amount 0.6 at 8 blocks pushes 0.3, and nothing at 16
        // or beyond.
        FxEngine.addTrauma((float) (amount * (1.0 - d / TRAUMA_RANGE)));
    }

    /** Per-tier trauma. */
    static float traumaFor(int tier) {
        // Tiers 2 and 3 share one weight; any tier outside 1-5 maps to the zero pulse, so trauma()
        // returns without shaking.
        return switch (tier) {
            case 1 -> TRAUMA_LIGHT;
            case 2, 3 -> TRAUMA_STRONG;
            case 4 -> TRAUMA_HEAVY;
            case 5 -> TRAUMA_SIGNATURE;
            default -> TRAUMA_PULSE;
        };
    }

    // ── drawing ─────────────────────────────────────────────────────

    /**
     * Draw one wide, tapering, coloured band through a polyline — the kit's "stream".
     * {@code side} is fixed for the whole band (cheap: one basis for the span), and the
     * alpha follows {@code a0 → a1} so a beam can fade out at whichever end is tail.
     */
    static void band(VertexConsumer b, Ctx c, Vec3[] pts, Vec3 side,
                    float hw0, float hw1, int c0, int c1, float a0, float a1) {
        int n = pts.length;
        Vec3[] sides = new Vec3[n];
        float[] hw = new float[n];
        int[] cols = new int[n];
        float[] al = new float[n];
        for (int i = 0; i < n; i++) {
            // A single point would otherwise divide by zero; it takes the start width, colour and
            // alpha.
            float k = n == 1 ? 0f : (float) i / (n - 1);
            sides[i] = side;
            hw[i] = hw0 + (hw1 - hw0) * k;
            cols[i] = FxGeometry.lerpColor(c0, c1, k);
            al[i] = a0 + (a1 - a0) * k;
        }
        FxGeometry.sheet(b, c.cam, pts, sides, hw, cols, al);
    }

    /** Lay a band flat on the ground by taking the horizontal perpendicular of its tangent per point. */
    static void groundBand(VertexConsumer b, Ctx c, Vec3[] pts,
                          float hw0, float hw1, int c0, int c1, float a0, float a1) {
        int n = pts.length;
        // A tangent needs two points, so shorter polylines draw nothing.
        if (n < 2) return;
        Vec3[] sides = new Vec3[n];
        float[] hw = new float[n];
        int[] cols = new int[n];
        float[] al = new float[n];
        for (int i = 0; i < n; i++) {
            // Central difference inside, one-sided at the ends, so each end still gets a tangent.
            Vec3 t = pts[Math.min(n - 1, i + 1)].subtract(pts[Math.max(0, i - 1)]);
            Vec3 f = flat(t);
            sides[i] = new Vec3(-f.z, 0, f.x); // perpendicular, world flat
            float k = (float) i / (n - 1);
            hw[i] = hw0 + (hw1 - hw0) * k;
            cols[i] = FxGeometry.lerpColor(c0, c1, k);
            al[i] = a0 + (a1 - a0) * k;
        }
        FxGeometry.sheet(b, c.cam, pts, sides, hw, cols, al);
    }

    /** Camera-facing strand using the engine's billboard basis. */
    static void strand(VertexConsumer b, Ctx c, Vec3[] pts,
                      float w0, float w1, int c0, int c1, float a0, float a1) {
        int n = pts.length;
        if (n < 2) return;
        float[] w = new float[n];
        int[] cols = new int[n];
        float[] al = new float[n];
        for (int i = 0; i < n; i++) {
            float k = (float) i / (n - 1);
            w[i] = w0 + (w1 - w0) * k;
            cols[i] = FxGeometry.lerpColor(c0, c1, k);
            al[i] = a0 + (a1 - a0) * k;
        }
        FxGeometry.softStrand(b, c.cam, c.L, c.U, pts, w, cols, al);
    }

    /** A sub-shot sharing everything but act/part/r — one parent cast, several ribbons. */
    static Shot as(Shot s, String act, String part, float r) {
        // Built through the constructor so the palette is looked up again from the shared type.
        Shot o = new Shot(s.type, act, part);
        o.at = s.at;
        o.from = s.from;
        o.r = r;
        o.yaw = s.yaw;
        o.flight = s.flight;
        o.seed = s.seed;
        o.phase = s.phase;
        o.bonus = s.bonus;
        o.eid = s.eid;
        o.life = s.life;
        o.bornMs = s.bornMs;
        o.bornTick = s.bornTick;
        o.age = s.age;
        o.H = s.H;
        o.hw = s.hw;
        // Arrays and vectors are shared by reference, not copied; kingYaw is not carried over and
        // stays 0 until refresh runs on the copy.
        o.king = s.king;
        o.full = s.full;
        o.targets = s.targets;
        return o;
    }

    /**
     * Sweep an arc from {@code a0}→{@code a1} radians off {@code fwdYaw}, {@code radius}
     * out from {@code center} — a crescent blade plus a tapered flat stroke along the arc.
     */
    static void sweep(VertexConsumer b, Ctx c, Vec3 center, float fwdYaw, double a0, double a1,
                     float radius, float width, int color, float alpha) {
        // Empty or reversed arcs and near-invisible alpha are skipped before any geometry is
        // built.
        if (a1 - a0 < 0.001 || alpha <= 0.002f) return;
        // a leading crescent for impact
        double mid = (a0 + a1) * 0.5;
        FxGeometry.crescentBlade(b, c.cam, center, UP,
                dirAt(fwdYaw, mid), radius, width, (float) Math.toDegrees(a1 - a0),
                color, alpha);
        // and a tapered stroke along the arc
        int n = Math.max(8, (int) (Math.toDegrees(a1 - a0) / 8));
        Vec3[] pts = new Vec3[n + 1];
        Vec3[] sides = new Vec3[n + 1];
        float[] hw = new float[n + 1];
        int[] cols = new int[n + 1];
        float[] al = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            // The sine raised to 0.7 is zero at both ends and fuller through the middle than a
            // plain sine, giving pointed tips.
            float t = (float) i / n, taper = (float) Math.pow(Math.sin(Math.PI * t), 0.7);
            Vec3 d = dirAt(fwdYaw, a0 + (a1 - a0) * t);
            pts[i] = center.add(d.scale(radius + width * 0.25));
            sides[i] = UP;
            // The floor keeps the tips from collapsing to zero width.
            hw[i] = Math.max(0.02f, width * 0.4f * taper);
            cols[i] = color;
            al[i] = alpha * (0.30f + 0.60f * taper);
        }
        FxGeometry.sheet(b, c.cam, pts, sides, hw, cols, al);
    }

    /** A radial burst of crystal/fibre shards thrown outward and upward from {@code at}. */
    static void shardBurst(VertexConsumer b, Ctx c, Vec3 at, int n, float dist,
                          float len, float w, int c0, int c1, float alpha, long seed, float t, float lift) {
        if (alpha <= 0.002f) return;
        t = clamp01(t);
        for (int i = 0; i < n; i++) {
            Random r = rng(seed, i);
            // The random offset of up to 0.6 of a slot staggers shards while keeping them spread
            // evenly around the circle.
            double a = (2 * Math.PI) * (i + r.nextDouble() * 0.6) / n;
            double d = dist * (0.6 + 0.4 * r.nextDouble());
            double up = lift * (0.6 + 0.8 * r.nextDouble());
            double e = ease(t);
            // Radius eases out; height follows a parabola peaking at t=0.5 plus a 0.2 floor off
            // the ground.
            Vec3 p = around(at, a, d * e, up * 4.0 * t * (1f - t) + 0.2);
            // Derivative of the height parabola, so each shard points along its own path: up at
            // first, level at the apex, down after.
            double vy = up * 4.0 * (1f - 2f * t);
            Vec3 dir = new Vec3(Math.cos(a) * d, vy, Math.sin(a) * d).normalize();
            Vec3 lp = p.subtract(dir.scale(len * 0.5)), hp = p.add(dir.scale(len * 0.5));
            FxGeometry.shard(b, c.cam, lp, hp, w, c0, c1, alpha);
        }
    }

    /** A wide crest + skirt span between two known ridge poses. */
    static void ridge(VertexConsumer b, Ctx c, Vec3 from, Vec3 to, float riseA, float riseB,
                     float hw, int crest, int skirt, float alphaA, float alphaB) {
        Vec3 f = flat(to.subtract(from));
        Vec3 off = new Vec3(-f.z, 0, f.x).scale(hw);
        FxGeometry.ridgeSpan(b, c.cam, from, to, off, off,
                new Vec3(0, riseA, 0), new Vec3(0, riseB, 0), crest, skirt, alphaA, alphaB);
    }

    /**
     * A jagged polyline from {@code a} to {@code b} — the kit's lightning.
     * Each interior vertex is displaced sideways by ±{@code amp}; {@code seed} makes the
     * shape deterministic so the bolt flickers in place rather than redrawing randomly.
     */
    static Vec3[] jag(Vec3 a, Vec3 b, int n, double amp, long seed, boolean flat) {
        Random r = new Random(seed);
        Vec3 d = b.subtract(a);
        Vec3 f = flat(d);
        Vec3 sideV = new Vec3(-f.z, 0, f.x); // across the bolt's length
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double t = (double) i / (n - 1);
            double env = Math.sin(Math.PI * t); // pinch the ends
            // Endpoints get no sideways offset so the bolt stays pinned to a and b; the draw still
            // happens so the random sequence is the same for every vertex.
            double s = (r.nextDouble() - 0.5) * 2.0 * amp * (i == 0 || i == n - 1 ? 0 : 1);
            double y = flat ? 0 : (r.nextDouble() - 0.5) * amp * env;
            pts[i] = a.add(d.scale(t)).add(sideV.scale(s)).add(0, y, 0);
        }
        return pts;
    }

    /** A straight polyline between two points with an optional constant lift. */
    static Vec3[] line(Vec3 a, Vec3 b, int n, double lift) {
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            pts[i] = a.lerp(b, (double) i / (n - 1)).add(0, lift, 0);
        }
        return pts;
    }

    /** A horizontal arc of {@code n} points from {@code a0} to {@code a1} radians off {@code fwdYaw} at {@code radius}. */
    static Vec3[] arcPts(Vec3 c, float fwdYaw, double a0, double a1, double radius, int n, double lift) {
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double a = a0 + (a1 - a0) * i / (n - 1);
            Vec3 d = dirAt(fwdYaw, a);
            pts[i] = new Vec3(c.x + d.x * radius, c.y + lift, c.z + d.z * radius);
        }
        return pts;
    }

    /** Mutable per-render context: the additive and fog vertex sinks, the camera basis, and the frame. */
    static final class Ctx {
        VertexConsumer add, fog;
        Vec3 cam;
        Vector3f L, U;
        float pt;
        boolean fogPass;
    }

    // ── camera-inside fading ────────────────────────────────────────

    /** Alpha cap applied when the camera sits inside an effect's volume. */
    static final float VEIL_INSIDE_ALPHA = 0.08f;

    /** Caps alpha when the camera is within {@code baseRadius} (plus a margin) of {@code center}. */
    static float clearInside(Ctx c, Vec3 center, double baseRadius, float alpha) {
        // The 0.5 margin starts the fade just before the camera crosses the radius.
        return c.cam != null && c.cam.distanceTo(center) < baseRadius + 0.5 ? Math.min(alpha, VEIL_INSIDE_ALPHA) : alpha;
    }

    static float clearInside(Ctx c, Vec3 a, Vec3 b, double radius, float alpha) {
        if (c.cam == null) return alpha;
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // a zero-length segment would otherwise divide by zero
        double t = len2 < 1.0e-6 ? 0
            : Math.max(0, Math.min(1, c.cam.subtract(a).dot(ab) / len2));
        return c.cam.distanceTo(a.add(ab.scale(t))) < radius + 0.5 ? Math.min(alpha, VEIL_INSIDE_ALPHA) : alpha;
    }
}
