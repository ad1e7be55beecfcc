package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared math and draw helpers for the emote showpieces: easing curves,
 * seeded hashing, vector helpers and layered draw primitives.
 */
final class Kit {

    private Kit() {}

    static final double TAU = Math.PI * 2.0;
    /** World "up" reference for ground planes and arc frames. */
    static final Vec3 UP = new Vec3(0, 1, 0);
    /** Opaque white. */
    static final int WHITE = 0xFFFFFFFF;
    /** Flash puffs never exceed this radius. */
    static final float FLASH_RADIUS = 1.5f;
    static final float FLASH_ALPHA = 0.8f;

    static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    static float smooth(float x) {
        x = clamp01(x);
        // Smoothstep: 0 at 0, 1 at 1, zero slope at both ends.
        return x * x * (3f - 2f * x);
    }

    static float ramp(float t, float from, float to) {
        // Callers must pass from != to, otherwise the division is by zero.
        return clamp01((t - from) / (to - from));
    }

    /** Cubic ease-out: fast start, gentle settle. */
    static float easeOut(float x) {
        x = clamp01(x);
        float u = 1f - x;
        return 1f - u * u * u;
    }

    /** One-shot 0..1 with a mild overshoot past 1 for "pop into place". */
    static float backOut(float x) {
        x = clamp01(x);
        float c = 1.70158f, u = x - 1f;
        // Gives 0 at x = 0 and exactly 1 at x = 1, overshooting in between.
        return 1f + (c + 1f) * u * u * u + c * u * u;
    }

    /** Envelope on 0..1 phase {@code p}: smooth rise over the first
     *  {@code riseFrac}, smooth fall over the last {@code fallFrac}. */
    static float bump(float p, float riseFrac, float fallFrac) {
        // Zero at and outside both ends, so a wrapped phase never pops.
        if (p <= 0f || p >= 1f) return 0f;
        float r = riseFrac <= 0f ? 1f : smooth(p / riseFrac);
        float f = fallFrac <= 0f ? 1f : smooth((1f - p) / fallFrac);
        // Taking the minimum lets overlapping rise and fall regions cap each other.
        return Math.min(r, f);
    }

    /** Flash brightness shape: full for 2 ticks, 3-tick linear tail to zero. */
    static float flashCurve(float since) {
        if (since < 0f) return 0f;
        if (since < 2f) return 1f;
        return clamp01(1f - (since - 2f) / 3f);
    }

    // --- Seeded randomness ---

    /** Position-indexed hash (splitmix64 finaliser) in [0,1). */
    static double hash(long seed, long n) {
        // Seed and index are mixed with distinct odd multipliers so (seed, n) and (n, seed)
        // differ.
        long h = seed * 0x9E3779B97F4A7C15L + n * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 53 bits fill a double mantissa, so the result is in [0,1) and never 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Position-indexed signed noise in [-1,1). */
    static double signed(long seed, long n) {
        return hash(seed, n) * 2.0 - 1.0;
    }

    /** Seed derived from the session, entity, emote and a per-effect salt. */
    static long seed(EmoteCueContext ctx, long salt) {
        long h = ctx.sessionId() * 0x9E3779B97F4A7C15L;
        h ^= ctx.entityId() * 0xC2B2AE3D27D4EB4FL;
        // A null emoteId hashes to 0 and drops out of the mix.
        h ^= Objects.hashCode(ctx.emoteId()) * 1609587929392839161L;
        h ^= salt * 0x27D4EB2F165667C5L;
        // hash is below 1, so the seed lies in [0, Long.MAX_VALUE).
        return (long) (hash(h, 7) * Long.MAX_VALUE);
    }

    /** Player position at this instant, or the "world" anchor when there is
     *  no player. */
    static Vec3 ground(EmoteCueContext ctx, float pt) {
        AbstractClientPlayer p = ctx.player();
        return p != null ? p.getPosition(pt) : ctx.anchor("world", pt);
    }

    // --- Vector helpers ---

    /** Project onto the ground plane; {@code fallback} when degenerate. */
    static Vec3 flat(Vec3 v, Vec3 fallback) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        // Near-vertical or zero vectors return fallback as given, without normalizing it.
        return h.lengthSqr() < 1e-8 ? fallback : h.normalize();
    }

    static Vec3 unit(Vec3 v, Vec3 fallback) {
        return v.lengthSqr() < 1e-10 ? fallback : v.normalize();
    }

    /** Orthonormal {u, v} spanning the plane through origin with the given
     *  normal; {@code ref} orients u so callers control azimuth phase. */
    static Vec3[] basis(Vec3 normal, Vec3 ref) {
        Vec3 n = unit(normal, UP);
        Vec3 u = n.cross(ref);
        // When ref is parallel to the normal, UP is used, or the x axis if the normal is itself
        // near vertical.
        if (u.lengthSqr() < 1e-8) { // ref parallel to the normal
            u = n.cross(Math.abs(n.y) < 0.9 ? UP : new Vec3(1, 0, 0));
        }
        u = u.normalize();
        return new Vec3[] {u, n.cross(u).normalize()};
    }

    /** Point at azimuth {@code angle}, radius {@code r} around {@code center}
     *  in a plane frame from {@link #basis}. */
    static Vec3 around(Vec3 center, Vec3[] basis, double angle, double r) {
        double c = Math.cos(angle) * r, s = Math.sin(angle) * r;
        return new Vec3(center.x + basis[0].x * c + basis[1].x * s,
                center.y + basis[0].y * c + basis[1].y * s,
                center.z + basis[0].z * c + basis[1].z * s);
    }

    /** Rodrigues rotation of {@code v} about unit {@code axis} by
     *  {@code angle} radians. */
    static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        Vec3 cross = axis.cross(v);
        double dot = axis.dot(v);
        // Correct only for a unit axis. Callers here pass UP.
        return v.scale(c).add(cross.scale(s)).add(axis.scale(dot * (1 - c)));
    }

    static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t,
                a.z + (b.z - a.z) * t);
    }

    /** The leading part of a polyline up to fraction {@code f}: full nodes
     *  plus one interpolated tip. Null at or below 0, the full chain once
     *  the last node is reached. */
    static Vec3[] partial(Vec3[] nodes, float f) {
        if (f <= 0f) return null;
        // Example: 5 nodes with f = 0.5 give pos 2.0, so nodes 0..2 are kept plus a tip equal to
        // node 2.
        double pos = f * (nodes.length - 1);
        int whole = (int) Math.floor(pos);
        // Returns the input array itself, not a copy.
        if (whole >= nodes.length - 1) return nodes;
        Vec3[] out = new Vec3[whole + 2];
        System.arraycopy(nodes, 0, out, 0, whole + 1);
        out[whole + 1] = lerp(nodes[whole], nodes[whole + 1], pos - whole);
        return out;
    }

    static Vec3 camLeft(Vector3f left) {
        return new Vec3(left.x, left.y, left.z);
    }

    /** Visibility cull of a cube of half-size {@code radius} around
     *  {@code center}. */
    static boolean onScreen(Vec3 center, double radius) {
        return FxGeometry.visible(center.x - radius, center.y - radius,
                center.z - radius, center.x + radius, center.y + radius,
                center.z + radius);
    }

    /** 0xRRGGBB forced opaque. */
    static int color(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /** A single shaded diamond quad from {@code base} to {@code tip}, widest
     *  at 42% of its length, spread along {@code side}. */
    static void petal(VertexConsumer out, Vec3 cam, Vec3 base, Vec3 tip,
                      Vec3 side, float halfWidth, int baseColor, int tipColor,
                      float alpha) {
        // Petals this faint are skipped rather than emitted.
        if (alpha <= 0.003f) return;
        double mx = base.x + (tip.x - base.x) * 0.42;
        double my = base.y + (tip.y - base.y) * 0.42;
        double mz = base.z + (tip.z - base.z) * 0.42;
        int mid = FxGeometry.lerpColor(baseColor, tipColor, 0.45f);
        FxGeometry.quadShaded(out, cam,
                base.x, base.y, base.z, baseColor, alpha * 0.85f,
                mx + side.x * halfWidth, my + side.y * halfWidth, mz + side.z * halfWidth, mid, alpha,
                tip.x, tip.y, tip.z, tipColor, alpha * 0.60f,
                mx - side.x * halfWidth, my - side.y * halfWidth, mz - side.z * halfWidth, mid, alpha);
    }

    /**
     * A soft strand through {@code pts}, drawn as a layered pair (a wide soft
     * glow + a narrower core). {@code weight} (per-node, nullable) scales
     * both widths and alphas.
     */
    static void beam(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
                     Vec3[] pts, float[] weight, float glowWidth, int glowColor,
                     float glowAlpha, float coreWidth, int coreColor, float coreAlpha) {
        int n = pts.length;
        if (n < 2) return;
        float[] gw = new float[n];
        float[] cw = new float[n];
        float[] ga = new float[n];
        float[] ca = new float[n];
        int[] gc = new int[n];
        int[] cc = new int[n];
        for (int i = 0; i < n; i++) {
            // A non-null weight must have at least pts.length entries.
            float w = weight == null ? 1f : weight[i];
            gw[i] = glowWidth * w;
            cw[i] = coreWidth * w;
            ga[i] = glowAlpha * w;
            ca[i] = coreAlpha * w;
            gc[i] = glowColor;
            cc[i] = coreColor;
        }
        // Each layer is skipped separately when its base alpha is negligible.
        if (glowAlpha > 0.003f)
            FxGeometry.softStrand(out, cam, left, up, pts, gw, gc, ga);
        if (coreAlpha > 0.003f)
            FxGeometry.softStrand(out, cam, left, up, pts, cw, cc, ca);
    }

    /** A camera-facing 4-point glint at {@code at}: a star rotated by
     *  {@code spin} in the camera plane over a soft puff. */
    static void twinkle(VertexConsumer out, Vec3 cam, Vector3f left,
                        Vector3f up, Vec3 at, float len, int color, int tipColor,
                        float alpha, double spin) {
        if (alpha <= 0.003f || len <= 0.002f) return;
        // Spin 0 gives the camera up axis. The axis turns toward left as spin grows.
        Vec3 axis = new Vec3(up.x * Math.cos(spin) + left.x * Math.sin(spin),
                up.y * Math.cos(spin) + left.y * Math.sin(spin),
                up.z * Math.cos(spin) + left.z * Math.sin(spin));
        FxGeometry.star(out, cam, left, up, at, axis, len, len * 0.11f,
                color, tipColor, alpha, 4, 0.55f);
        FxGeometry.puff(out, cam, left, up, at.x, at.y, at.z, len * 0.45f,
                color, tipColor, alpha * 0.55f, 8);
    }

    /** Flash puff at {@code at}, alpha-capped at {@link #FLASH_ALPHA},
     *  scaled by the context's flash scale, and radius-capped at
     *  {@link #FLASH_RADIUS}. */
    static void flash(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
                      Vec3 at, float radius, int core, int rim, float strength,
                      EmoteCueContext ctx) {
        // The alpha cap applies to strength before the context's flash scale multiplies it.
        float a = Math.min(FLASH_ALPHA, strength) * ctx.flashScale();
        if (a <= 0.003f) return;
        float r = Math.min(radius, FLASH_RADIUS);
        FxGeometry.puff(out, cam, left, up, at.x, at.y, at.z, r, core, rim, a, 20);
    }

    /** Flat band along a centre line: computes the horizontal side
     *  perpendiculars the sheet renderer wants. */
    static void groundBand(VertexConsumer out, Vec3 cam, Vec3[] centerLine,
                           float[] halfWidths, int[] colors, float[] alphas) {
        int n = centerLine.length;
        if (n < 2) return;
        Vec3[] sides = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // The end nodes use a one-sided difference with their single neighbour.
            Vec3 a = centerLine[Math.max(0, i - 1)];
            Vec3 b = centerLine[Math.min(n - 1, i + 1)];
            Vec3 d = new Vec3(b.x - a.x, 0, b.z - a.z);
            // Falls back to the x axis when neighbouring nodes coincide horizontally.
            sides[i] = d.lengthSqr() < 1e-10 ? new Vec3(1, 0, 0)
                    : new Vec3(-d.z, 0, d.x).normalize();
        }
        FxGeometry.sheet(out, cam, centerLine, sides, halfWidths, colors, alphas);
    }

    /** Copy of {@code lane} with every value multiplied by {@code by}. */
    static float[] scaled(float[] lane, float by) {
        float[] o = new float[lane.length];
        for (int i = 0; i < lane.length; i++) o[i] = lane[i] * by;
        return o;
    }

    static float[] fill(int n, float v) {
        float[] a = new float[n];
        Arrays.fill(a, v);
        return a;
    }

    static int[] fill(int n, int v) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }
}
