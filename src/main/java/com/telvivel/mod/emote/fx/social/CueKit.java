package com.telvivel.mod.emote.fx.social;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.EmoteClock;
import com.telvivel.mod.emote.api.EmoteCueContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Shared math, world-lookup and geometry helpers for the social emote effects.
 * Drawing goes through {@link FxGeometry}.
 */
final class CueKit {

    private CueKit() {}

    // ------------------------------------------------------------------ vectors

    static final Vec3 UP = new Vec3(0, 1, 0);
    static final double TAU = Math.PI * 2;
    static final double GRAVITY = 0.04;

    // ------------------------------------------------------------------ maths

    static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    static float smooth(float x) {
        x = clamp01(x);
        return x * x * (3 - 2 * x);
    }

    static float outCubic(float u) {
        float v = 1 - clamp01(u);
        return 1 - v * v * v;
    }

    static float outQuad(float u) {
        float v = 1 - clamp01(u);
        return 1 - v * v;
    }

    static float backOut(float u) {
        // Standard back-out easing: overshoots past 1 near the end, then settles exactly to 1 at u
        // = 1.
        float c1 = 1.70158f, c3 = c1 + 1, t = clamp01(u) - 1;
        return 1 + c3 * t * t * t + c1 * t * t;
    }

    /**
     * Trapezoidal envelope: ramps 0->1 over {@code in}, holds, 1->0 over {@code out},
     * zeroing at {@code end}.
     */
    static float window(float t, float in, float end, float out) {
        // A zero or negative ramp length means no ramp, avoiding a division by zero.
        float a = in <= 0 ? 1 : clamp01(t / in);
        float b = out <= 0 ? 1 : clamp01((end - t) / out);
        return Math.min(a, b);
    }

    /** Deterministic per-{@code n} value in [0,1) from a splitmix64-style mix. */
    static double hash(long seed, long n) {
        // Golden-ratio and second odd constant spread seed and n so nearby pairs land far apart
        // before the avalanche steps.
        long x = seed * 0x9E3779B97F4A7C15L + n * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 30;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 27;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 31;
        // Keeps the top 53 bits and scales by 2^-53, so the result fits a double mantissa exactly
        // and never reaches 1.0.
        return (x >>> 11) * 0x1.0p-53;
    }

    static float range(RandomSource r, float lo, float hi) {
        return lo + r.nextFloat() * (hi - lo);
    }

    /** Opaque ARGB from an RGB value (forces alpha to 0xff). */
    static int argb(int rgb) {
        return 0xff000000 | (rgb & 0x00ffffff);
    }

    static int mix(int a, int b, float t) {
        return FxGeometry.lerpColor(a, b, t);
    }

    static Vec3 vec(Vector3f v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** World direction toward the screen's right edge. */
    static Vec3 screenRight(Vector3f camLeft) {
        return new Vec3(-camLeft.x(), -camLeft.y(), -camLeft.z());
    }

    /** World direction from the camera into the scene (screen-forward). */
    static Vec3 viewDir(Vector3f camLeft, Vector3f camUp) {
        // Left cross up gives the forward view axis for a right-handed camera basis.
        return vec(camLeft).cross(vec(camUp));
    }

    /** Projects a (horizontal) direction onto the ground plane, normalised. */
    static Vec3 flat(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        // Straight-up or straight-down input has no horizontal part; falls back to +Z instead of
        // normalising a zero vector.
        return h.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : h.normalize();
    }

    /** A uniformly random unit direction. */
    static Vec3 randomUnit(RandomSource r) {
        // Uniform cos(phi) in [-1,1] makes directions uniform over the sphere; a uniform angle
        // would bunch at the poles.
        double cosPhi = r.nextDouble() * 2 - 1;
        double theta = r.nextDouble() * TAU;
        // Radius of the horizontal circle at that height, so the result always has unit length.
        double s = Math.sqrt(1 - cosPhi * cosPhi);
        return new Vec3(s * Math.cos(theta), cosPhi, s * Math.sin(theta));
    }

    /** Uniform direction within a cone of half-angle {@code spreadRad} around {@code axis}. */
    static Vec3 cone(RandomSource r, Vec3 axis, double spreadRad) {
        Vec3 a = axis.normalize();
        // Picks a reference not nearly parallel to the axis so the cross product stays well
        // defined.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 p = a.cross(ref).normalize();
        Vec3 q = a.cross(p).normalize();
        double cosMax = Math.cos(spreadRad);
        // Taking cos uniformly in [cosMax, 1] gives equal area per direction on the sphere cap,
        // not crowding near the axis.
        double c = 1 - r.nextDouble() * (1 - cosMax); // uniform in solid angle about axis
        // Clamped at 0 so rounding cannot push 1 - c*c negative and make sqrt return NaN.
        double s = Math.sqrt(Math.max(0, 1 - c * c));
        double phi = r.nextDouble() * TAU;
        return a.scale(c).add(p.scale(s * Math.cos(phi))).add(q.scale(s * Math.sin(phi)));
    }

    /** Rotates {@code v} about unit {@code k} by {@code angle} (Rodrigues). */
    static Vec3 rotate(Vec3 v, Vec3 k, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1 - c)));
    }

    /** Analytic projectile position (gravity, optional linear drag) at time {@code t}. */
    static Vec3 ballistic(Vec3 start, Vec3 v0, double drag, double gravity, double t) {
        // Below this drag the exponential form divides by a near-zero value, so the drag-free
        // parabola is used instead.
        if (drag < 1.0e-4) {
            return start.add(v0.scale(t)).add(0, -0.5 * gravity * t * t, 0);
        }
        // With linear drag, velocity decays as e^(-drag*t); s is its integral, the distance a unit
        // velocity covers by time t.
        double e = Math.exp(-drag * t);
        double s = (1 - e) / drag;
        // Falling part is gravity/drag times (t - s): at drag 0.1, t 10 gives s about 6.32 and a
        // drop of about 36.8 times gravity.
        return start.add(v0.scale(s)).add(0, -gravity * (t - s) / drag, 0);
    }

    // ------------------------------------------------------------------ world

    /**
     * Walks the block column under {@code p} down to {@code maxDown} blocks and returns
     * the first fluid surface, or the first collision top no higher than 0.6 above
     * {@code p}. Falls back to {@code p.y} if nothing is hit or no level is loaded.
     */
    static double groundY(Vec3 p, double maxDown) {
        ClientLevel level = level();
        if (level == null) return p.y;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x = Mth.floor(p.x), z = Mth.floor(p.z);
        // Starts half a block above p so a surface just over the point is still found.
        int top = Mth.floor(p.y + 0.5), bot = Mth.floor(p.y - maxDown);
        for (int y = top; y >= bot; y--) {
            m.set(x, y, z);
            // Fluid counts as ground: its surface is returned before any solid below it.
            FluidState fs = level.getFluidState(m);
            // Returns the fluid's own surface height within the block, not the block's top.
            if (!fs.isEmpty()) return y + fs.getHeight(level, m);
            VoxelShape shape = level.getBlockState(m).getCollisionShape(level, m);
            if (!shape.isEmpty()) {
                double surface = y + shape.max(Direction.Axis.Y);
                // Tops more than 0.6 above p are ignored (e.g. a ceiling), and the walk keeps
                // going down.
                if (surface <= p.y + 0.6) return surface;
            }
        }
        return p.y;
    }

    /** Current emote clock time, or 0 when no level is loaded. */
    static double gameTime() {
        ClientLevel level = level();
        return level == null ? 0 : EmoteClock.now();
    }

    private static ClientLevel level() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? null : mc.level;
    }

    /**
     * Dedup of cues that should play once per emote session. Each {@code cue#session}
     * key holds a claim by one owner; other owners are refused while the claim is
     * fresh. A claim older than {@code CLAIM_TTL} (or seen in the future after a clock
     * reset) can be taken over. When the map is full, the least recently taken claim
     * is evicted. A negative session marks a one-shot/preview - always fires.
     */
    static final class SessionOnce {
        private SessionOnce() {}

        /** Failsafe bounds. */
        private static final int CLAIMS_MAX = 64;
        private static final double CLAIM_TTL = 2.0;

        /** {owner claiming it, game-time it was taken} keyed by {@code cue#session}. */
        private static final Map<String, Claim> CLAIMS = new HashMap<>();

        private record Claim(Object owner, double seen) {}

        /**
         * @return true if {@code owner} should play this {@code cue} now for
         *         {@code session}; the claim is then (re)taken by {@code owner}.
         */
        static boolean hold(String cue, int session, Object owner) {
            if (session < 0) return true; // one-shot / preview: no session, always play
            double now = gameTime();
            String key = cue + "#" + session;
            Claim c = CLAIMS.get(key);
            // Refusal needs all three: a claim exists, another owner holds it, and it is neither
            // older than the TTL nor stamped after now.
            if (c != null && c.owner != owner && !(now - c.seen > CLAIM_TTL || now < c.seen)) {
                return false; // another owner already claimed this cue this session
            }
            // Evicts only when inserting a new key; refreshing an existing key never grows the map
            // past CLAIMS_MAX.
            if (c == null && CLAIMS.size() >= CLAIMS_MAX) evictStalest();
            CLAIMS.put(key, new Claim(owner, now));
            return true;
        }

        /**
         * Releases the claim on {@code cue} for {@code session}, but only if it is
         * held by {@code owner}.
         */
        static void release(String cue, int session, Object owner) {
            if (session < 0) return;
            String key = cue + "#" + session;
            Claim c = CLAIMS.get(key);
            // Only the current holder removes it; a claim taken over by another owner stays.
            if (c != null && c.owner == owner) CLAIMS.remove(key);
        }

        /** Failsafe: drop the least-recently-taken claim. */
        private static void evictStalest() {
            String stalest = null;
            // Starting at MAX_VALUE makes any stored claim older; on an empty map nothing is
            // removed.
            double seen = Double.MAX_VALUE;
            Iterator<Map.Entry<String, Claim>> it = CLAIMS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Claim> e = it.next();
                if (e.getValue().seen < seen) {
                    seen = e.getValue().seen;
                    stalest = e.getKey();
                }
            }
            if (stalest != null) CLAIMS.remove(stalest);
        }
    }

    // ------------------------------------------------------------------ geometry

    /**
     * A bright comet streak from {@code tail} to {@code head}: a wide dim shaft,
     * a brighter core, and a glowing head.
     */
    static void streak(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u,
                       Vec3 tail, Vec3 head, float width, int core, int glow, float alpha) {
        if (alpha <= 0.003f || width <= 0.0005f) return;
        // Middle point sits 60% toward the head so the ribbon tapers along the longer tail side.
        Vec3 mid = tail.lerp(head, 0.6);
        Vec3[] pts = {tail, mid, head};
        // outer halo, then the bright core, then a glowing head.
        FxGeometry.ribbon(b, cam, l, u, pts, 0, width * 2.6f, glow, glow, 0, alpha * 0.32f);
        FxGeometry.ribbon(b, cam, l, u, pts, 0, width, glow, core, alpha * 0.35f, alpha);
        FxGeometry.puff(b, cam, l, u, head.x, head.y, head.z, width * 0.55f,
                core, glow, alpha, 8);
    }

    /**
     * A {@code points}-point star rotated by {@code rot} in the view plane, plus a
     * soft round glow behind it.
     */
    static void glint(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, Vec3 c,
                      float size, float rot, int core, int glow, float alpha,
                      int points, float pinch) {
        if (alpha <= 0.003f || size <= 0.002f) return;
        double cr = Math.cos(rot), sr = Math.sin(rot);
        // Rotating the up axis toward left by rot turns the star within the view plane.
        Vec3 axis = new Vec3(
                u.x() * cr + l.x() * sr,
                u.y() * cr + l.y() * sr,
                u.z() * cr + l.z() * sr);
        FxGeometry.puff(b, cam, l, u, c.x, c.y, c.z, size * 0.5f, glow, glow, alpha * 0.42f, 10);
        FxGeometry.star(b, cam, l, u, c, axis, size, size * 0.13f, core, glow, alpha, points, pinch);
    }

    /** Four-point sparkle, with a smaller one rotated 45 degrees on top when large enough. */
    static void sparkle(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, Vec3 c,
                        float size, float rot, int core, int glow, float alpha) {
        glint(b, cam, l, u, c, size, rot, core, glow, alpha, 4, 1f);
        if (size > 0.05f) {
            glint(b, cam, l, u, c, size * 0.42f, rot + (float) (Math.PI / 4), core, glow, alpha * 0.6f, 4, 1f);
        }
    }

    /**
     * A kite-shaped petal: from {@code base} out to two flanks, then a tip.
     */
    static void kite(VertexConsumer b, Vec3 cam, Vec3 base, Vec3 along, Vec3 side,
                     float len, float wid, int baseColor, int tipColor, float alpha) {
        if (alpha <= 0.003f) return;
        Vec3 tip = base.add(along.scale(len));
        Vec3 mid = base.add(along.scale(len * 0.42));
        Vec3 s = side.scale(wid * 0.5);
        Vec3 m1 = mid.add(s), m2 = mid.subtract(s);
        int mc = CueKit.mix(baseColor, tipColor, 0.45f);
        // Slightly fainter at the tip.
        FxGeometry.quadShaded(b, cam,
                base.x, base.y, base.z, baseColor, alpha,
                m1.x, m1.y, m1.z, mc, alpha,
                tip.x, tip.y, tip.z, tipColor, alpha * 0.85f,
                m2.x, m2.y, m2.z, mc, alpha);
    }

    /** Unit lateral for petal {@code i}: alternates the two, flattened against {@code along}. */
    static Vec3 petalSide(int i, Vec3 along, Vec3 first, Vec3 second) {
        Vec3 pick = (i & 1) == 0 ? first : second;
        // Removes the component along along, so the side is perpendicular to the petal direction.
        Vec3 side = pick.subtract(along.scale(pick.dot(along)));
        // Fallbacks for a pick parallel to along; the second covers along itself being vertical.
        if (side.lengthSqr() < 1.0e-6) side = along.cross(UP);
        if (side.lengthSqr() < 1.0e-6) side = along.cross(new Vec3(1, 0, 0));
        return side.normalize();
    }

    // ------------------------------------------------------------------ flash

    /**
     * A flash at {@code p}: one billboarded puff, radius capped at 1.5 and strength
     * capped at 0.8, scaled by the context's flash scale.
     */
    static void flash(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
                      float radius, int color, float strength, EmoteCueContext ctx) {
        float a = Math.min(0.8f, strength) * ctx.flashScale();
        if (a <= 0.003f) return;
        FxGeometry.puff(b, cam, l, u, p.x, p.y, p.z, Math.min(1.5f, radius), color, color, a, 16);
    }

    // ------------------------------------------------------------------ droplet

    /**
     * A teardrop droplet: a rounded cap at the bulb plus a cone tapering to a point
     * along {@code dir}.
     *
     * @param bulb  the bulb centre.
     * @param dir   unit direction the pointed end extends along.
     * @param r     bulb radius; the point lies {@code 2.4 * r} from the bulb.
     */
    static void teardrop(VertexConsumer b, Vec3 cam, Vec3 bulb, Vec3 dir,
                         float r, int core, int glow, float alpha) {
        if (alpha <= 0.003f) return;
        // Rounded cap at the bulb, then the tapering cone.
        FxGeometry.sphereBand(b, cam, bulb, dir, r, -(float) Math.PI / 2, 0f,
                2, 7, glow, core, alpha, alpha);
        FxGeometry.cylinder(b, cam, bulb, bulb.add(dir.scale(r * 2.4)),
                r, 0f, 7, core, glow, alpha, alpha * 0.7f);
    }

    // ------------------------------------------------------------------ heart

    // Heart silhouette in normalized (x, y) offsets, sampled once from the classic
    // parametric heart curve, scaled by 1/17 and shifted up by 0.22.
    private static final int HEART_N = 26;
    /**
     * One extra entry repeats the first point, so segment i to i+1 closes the outline without
     * wrapping.
     */
    private static final double[] HX = new double[HEART_N + 1];
    private static final double[] HY = new double[HEART_N + 1];

    static {
        for (int i = 0; i <= HEART_N; i++) {
            double t = TAU * i / HEART_N;
            double s = Math.sin(t);
            HX[i] = 16 * s * s * s / 17.0;
            HY[i] = (13 * Math.cos(t) - 5 * Math.cos(2 * t)
                    - 2 * Math.cos(3 * t) - Math.cos(4 * t)) / 17.0 + 0.22;
        }
    }

    /**
     * A 3D heart: two face plates {@code depth} apart joined by a band around the rim.
     *
     * @param face       colour of the face plates' rims
     * @param heartCore  colour at the centre of each face
     * @param band       colour of the band joining the faces
     * @param size       scale of the outline
     * @param depth      distance between the two faces
     */
    static void heart(VertexConsumer b, Vec3 cam, Vec3 c, Vec3 side, Vec3 up, float size,
                      float depth, int face, int heartCore, int band, float alpha) {
        if (alpha <= 0.003f || size <= 0.002f) return;
        // Face normal from side and up, scaled to half depth so the two plates sit either side of
        // c.
        Vec3 n = side.cross(up).normalize().scale(depth * 0.5);
        Vec3 cf = c.add(n), cb = c.subtract(n);
        for (int i = 0; i < HEART_N; i++) {
            Vec3 o0 = side.scale(HX[i] * size).add(up.scale(HY[i] * size));
            Vec3 o1 = side.scale(HX[i + 1] * size).add(up.scale(HY[i + 1] * size));
            Vec3 f0 = cf.add(o0), f1 = cf.add(o1);
            Vec3 b0 = cb.add(o0), b1 = cb.add(o1);
            // Faces: core colour at the centre easing to the face colour at the rim.
            FxGeometry.quadShaded(b, cam, cf.x, cf.y, cf.z, heartCore, alpha,
                    f0.x, f0.y, f0.z, face, alpha, f1.x, f1.y, f1.z, face, alpha,
                    f1.x, f1.y, f1.z, face, alpha);
            FxGeometry.quadShaded(b, cam, cb.x, cb.y, cb.z, heartCore, alpha,
                    b0.x, b0.y, b0.z, face, alpha, b1.x, b1.y, b1.z, face, alpha,
                    b1.x, b1.y, b1.z, face, alpha);
            // Band: a quad connecting the two faces' rims.
            FxGeometry.quadShaded(b, cam, f0.x, f0.y, f0.z, band, alpha,
                    f1.x, f1.y, f1.z, band, alpha, b1.x, b1.y, b1.z, band, alpha,
                    b0.x, b0.y, b0.z, band, alpha);
        }
    }

    /** World points along the heart's outline in the (side, up) plane at {@code c}. */
    static Vec3[] heartOutline(Vec3 c, Vec3 side, Vec3 up, float size) {
        Vec3[] pts = new Vec3[HEART_N + 1];
        for (int i = 0; i <= HEART_N; i++) {
            pts[i] = c.add(side.scale(HX[i] * size)).add(up.scale(HY[i] * size));
        }
        return pts;
    }

    /**
     * A point INSIDE the heart: {@code a} in [0,1] picks the outline sample,
     * {@code r} in [0,1] scales toward it from the centre (via sqrt).
     */
    static Vec3 heartInside(Vec3 c, Vec3 side, Vec3 up, float size, double a, double r) {
        // Clamped so a = 1 picks the last real sample instead of the closing duplicate.
        int i = (int) Math.min(HEART_N - 1, Math.floor(a * HEART_N));
        // sqrt spreads points evenly over the area; 0.86 keeps them off the rim.
        double k = Math.sqrt(r) * 0.86; // stay just inside the rim
        return c.add(side.scale(HX[i] * k * size)).add(up.scale(HY[i] * k * size));
    }

    /** Catmull-Rom smoothing: subdivides each segment into {@code sub} points. */
    static Vec3[] smooth(List<Vec3> pts, int sub) {
        int n = pts.size();
        // Fewer than three points get no smoothing and are returned as they are.
        if (n < 3) return pts.toArray(new Vec3[0]);
        List<Vec3> out = new ArrayList<>((n - 1) * sub + 1);
        for (int i = 0; i < n - 1; i++) {
            // End control points are clamped to the first and last entries, so the curve passes
            // through both ends.
            Vec3 p0 = pts.get(Math.max(0, i - 1));
            Vec3 p1 = pts.get(i);
            Vec3 p2 = pts.get(i + 1);
            Vec3 p3 = pts.get(Math.min(n - 1, i + 2));
            for (int s = 0; s < sub; s++) {
                double t = (double) s / sub, t2 = t * t, t3 = t2 * t;
                out.add(p1.scale(2)
                        .add(p2.subtract(p0).scale(t))
                        .add(p0.scale(2).subtract(p1.scale(5)).add(p2.scale(4)).subtract(p3).scale(t2))
                        .add(p0.scale(-1).add(p1.scale(3)).subtract(p2.scale(3)).add(p3).scale(t3))
                        .scale(0.5));
            }
        }
        // Each segment emits t in [0,1), so the final point is added once here.
        out.add(pts.get(n - 1));
        return out.toArray(new Vec3[0]);
    }

}
