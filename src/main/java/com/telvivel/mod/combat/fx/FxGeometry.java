package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Primitive shapes for combat effects. Positions are emitted camera-relative
 * through the matrix set via {@link #begin}.
 */
public final class FxGeometry {
    /**
     * Used unchanged wherever it is referenced; at 0.0 no drop is applied.
     */
    public static final double GROUND_DECAL_DROP = 0.0;

    private FxGeometry() {}

    private static Matrix4f matrix = new Matrix4f();
    private static Frustum frustum;
    private static final int TRIG_CAP = 128;

    /** Sets the frustum that {@link #visible} tests against. */
    public static void frustum(Frustum view) {
        frustum = view;
    }

    /**
     * Is this box inside the view frustum? Always true while no frustum is set.
     */
    public static boolean visible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        Frustum view = frustum;
        // A fresh AABB is allocated on each call.
        return view == null || view.isVisible(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /** Sets the matrix every emitted vertex is transformed by. */
    public static void begin(Matrix4f viewMatrix) {
        matrix = viewMatrix;
    }

    public static Matrix4f viewMatrix() {
        return matrix;
    }

    public static float red(int argb) {
        return ((argb >> 16) & 0xFF) / 255f;
    }

    public static float green(int argb) {
        return ((argb >> 8) & 0xFF) / 255f;
    }

    public static float blue(int argb) {
        return (argb & 0xFF) / 255f;
    }

    private static void vertex(VertexConsumer buffer, Vec3 cam, double x, double y, double z, int color, float alpha) {
        // Subtracting the camera in doubles before the cast to float keeps precision far from the
        // origin.
        buffer.addVertex(matrix, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z))
              .setColor(red(color), green(color), blue(color), alpha);
    }

    // --- billboards ---------------------------------------------------------
    // `left`/`up` are the camera axes, so these quads face the screen.

    /** Two-toned point: a bright core quad over a wider faint halo. */
    public static void spark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             double x, double y, double z, float size, int color, int haloColor, float alpha) {
        // The halo goes first, 2.6x larger at 30% alpha; the core is drawn over it.
        quad(buffer, cam, camLeft, camUp, x, y, z, size * 2.6f, haloColor, alpha * 0.30f);
        quad(buffer, cam, camLeft, camUp, x, y, z, size, color, alpha);
    }

    private static void quad(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                             double x, double y, double z, float s, int color, float alpha) {
        vertex(buffer, cam, x - left.x * s - up.x * s, y - left.y * s - up.y * s, z - left.z * s - up.z * s, color, alpha);
        vertex(buffer, cam, x - left.x * s + up.x * s, y - left.y * s + up.y * s, z - left.z * s + up.z * s, color, alpha);
        vertex(buffer, cam, x + left.x * s + up.x * s, y + left.y * s + up.y * s, z + left.z * s + up.z * s, color, alpha);
        vertex(buffer, cam, x + left.x * s - up.x * s, y + left.y * s - up.y * s, z + left.z * s - up.z * s, color, alpha);
    }

    /** A quad with four explicit corners in one colour. */
    public static void quadFace(VertexConsumer buffer, Vec3 cam,
                                double x0, double y0, double z0, double x1, double y1, double z1,
                                double x2, double y2, double z2, double x3, double y3, double z3,
                                int color, float alpha) {
        vertex(buffer, cam, x0, y0, z0, color, alpha);
        vertex(buffer, cam, x1, y1, z1, color, alpha);
        vertex(buffer, cam, x2, y2, z2, color, alpha);
        vertex(buffer, cam, x3, y3, z3, color, alpha);
    }

    public static void quadShaded(VertexConsumer buffer, Vec3 cam,
                                  double x0, double y0, double z0, int c0, float a0,
                                  double x1, double y1, double z1, int c1, float a1,
                                  double x2, double y2, double z2, int c2, float a2,
                                  double x3, double y3, double z3, int c3, float a3) {
        vertex(buffer, cam, x0, y0, z0, c0, a0);
        vertex(buffer, cam, x1, y1, z1, c1, a1);
        vertex(buffer, cam, x2, y2, z2, c2, a2);
        vertex(buffer, cam, x3, y3, z3, c3, a3);
    }

    /** Cached cosine/sine rows per segment count (1..128), built on demand. */
    private static final double[][] COS = new double[129][];
    private static final double[][] SIN = new double[129][];

    private static double[] cosTable(int n) {
        // Counts outside 1..128 return null and callers compute trig directly; this keeps the
        // cache at 129 rows.
        if (n < 1 || n > TRIG_CAP) return null;
        if (COS[n] == null) buildTrig(n);
        return COS[n];
    }

    private static double[] sinTable(int n) {
        if (n < 1 || n > TRIG_CAP) return null;
        if (SIN[n] == null) buildTrig(n);
        return SIN[n];
    }

    private static void buildTrig(int n) {
        double[] c = new double[n + 1];
        double[] s = new double[n + 1];
        // One extra sample closes the loop, so consecutive entries cover the
        // whole circle.
        for (int i = 0; i <= n; i++) {
            // Each row has n+1 entries, so index i+1 is valid for the last segment i=n-1 and
            // equals the first angle.
            double a = (Math.PI * 2 / n) * i;
            c[i] = Math.cos(a);
            s[i] = Math.sin(a);
        }
        // SIN is stored before COS; a row exists only once built, and nothing here guards
        // concurrent builds.
        SIN[n] = s;
        COS[n] = c;
    }

    /**
     * A billboarded impact puff: a bright centre collapsing to a faint rim.
     */
    public static void puff(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                            double x, double y, double z, float radius, int color, int rimColor,
                            float alpha, int sides) {
        // Fewer than 4 sides would give a triangle or worse, so the side count is raised.
        if (sides < 4) sides = 4;
        // Table lookup when the side count is cached, direct trig otherwise.
        final double[] cos = cosTable(sides);
        final double[] sin = sinTable(sides);
        for (int i = 0; i < sides; i++) {
            final double c0, s0, c1, s1;
            if (cos != null) {
                c0 = cos[i] * radius; s0 = sin[i] * radius;
                c1 = cos[i + 1] * radius; s1 = sin[i + 1] * radius;
            } else {
                double a0 = (Math.PI * 2 / sides) * i;
                double a1 = (Math.PI * 2 / sides) * (i + 1);
                c0 = Math.cos(a0) * radius; s0 = Math.sin(a0) * radius;
                c1 = Math.cos(a1) * radius; s1 = Math.sin(a1) * radius;
            }
            // core -> rim1 -> rim2: a fan from the centre outward.
            vertex(buffer, cam, x, y, z, color, alpha);
            vertex(buffer, cam, x + left.x * c0 + up.x * s0, y + left.y * c0 + up.y * s0,
                   z + left.z * c0 + up.z * s0, rimColor, 0f);
            vertex(buffer, cam, x + left.x * c1 + up.x * s1, y + left.y * c1 + up.y * s1,
                   z + left.z * c1 + up.z * s1, rimColor, 0f);
            vertex(buffer, cam, x, y, z, color, alpha);
        }
    }

    // --- bands and rings (built from segments so the ribbon keeps width) -----

    /**
     * A vertical blade arc of radius {@code r}, swept from {@code angFrom} to
     * {@code angTo} around {@code yawRad}, fading toward both ends.
     */
    public static void arc(VertexConsumer buffer, Vec3 cam, double x, double y, double z,
                           float yawRad, float angFrom, float angTo, float r,
                           float bladeHeight, int color, float alpha, int segments) {
        // segments must be at least 1; zero divides to an infinite step and draws nothing.
        float step = (angTo - angFrom) / segments;
        for (int i = 0; i < segments; i++) {
            float a0 = yawRad + angFrom + step * i;
            float a1 = a0 + step;
            // edgeFade is 0 at both ends and 1 in the middle, e.g. with 4 segments the factors are
            // 0, 0.71, 1, 0.71, 0.
            float f0 = edgeFade(i, segments);
            float f1 = edgeFade(i + 1, segments);
            // The angle is measured from +Z toward -X, matching the yaw sign in use here.
            double x0 = x - Math.sin(a0) * r, z0 = z + Math.cos(a0) * r;
            double x1 = x - Math.sin(a1) * r, z1 = z + Math.cos(a1) * r;
            vertex(buffer, cam, x0, y - bladeHeight / 2f, z0, color, alpha * f0);
            vertex(buffer, cam, x0, y + bladeHeight / 2f, z0, color, alpha * f0);
            vertex(buffer, cam, x1, y + bladeHeight / 2f, z1, color, alpha * f1);
            vertex(buffer, cam, x1, y - bladeHeight / 2f, z1, color, alpha * f1);
        }
    }

    /** The two edges of the arc glow less than its body. */
    private static float edgeFade(int i, int segments) {
        float t = (float) i / segments;
        return (float) Math.sin(t * Math.PI);
    }

    /**
     * A flat annulus on the XZ plane swept over [aFrom, aTo], fading toward its
     * outer edge.
     */
    public static void ringArc(VertexConsumer buffer, Vec3 cam, double x, double y, double z,
                               float radius, float thickness, double aFrom, double aTo,
                               int color, float alpha, int segments) {
        // The inner radius never falls below 0.05, so a ring thicker than twice its radius keeps a
        // small hole and does not invert.
        float rIn = Math.max(0.05f, radius - thickness / 2f);
        float rOut = radius + thickness / 2f;
        double step = (aTo - aFrom) / segments;
        for (int i = 0; i < segments; i++) {
            double a0 = aFrom + step * i;
            double a1 = a0 + step;
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            vertex(buffer, cam, x + c0 * rIn, y, z + s0 * rIn, color, alpha);
            vertex(buffer, cam, x + c0 * rOut, y, z + s0 * rOut, color, alpha * 0.3f);
            vertex(buffer, cam, x + c1 * rOut, y, z + s1 * rOut, color, alpha * 0.3f);
            vertex(buffer, cam, x + c1 * rIn, y, z + s1 * rIn, color, alpha);
        }
    }

    public static void ring(VertexConsumer buffer, Vec3 cam, double x, double y, double z,
                            float radius, float thickness, int color, float alpha, int segments) {
        float rIn = Math.max(0.05f, radius - thickness / 2f);
        float rOut = radius + thickness / 2f;
        // Counts of 1..128 use the cached rows; others fall back to direct trig.
        double[] cos = cosTable(segments);
        double[] sin = sinTable(segments);
        for (int i = 0; i < segments; i++) {
            final double c0, s0, c1, s1;
            if (cos != null) {
                c0 = cos[i]; s0 = sin[i];
                c1 = cos[i + 1]; s1 = sin[i + 1];
            } else {
                double a0 = (Math.PI * 2 / segments) * i;
                double a1 = (Math.PI * 2 / segments) * (i + 1);
                c0 = Math.cos(a0); s0 = Math.sin(a0);
                c1 = Math.cos(a1); s1 = Math.sin(a1);
            }
            vertex(buffer, cam, x + c0 * rIn, y, z + s0 * rIn, color, alpha);
            vertex(buffer, cam, x + c0 * rOut, y, z + s0 * rOut, color, alpha * 0.25f);
            vertex(buffer, cam, x + c1 * rOut, y, z + s1 * rOut, color, alpha * 0.25f);
            vertex(buffer, cam, x + c1 * rIn, y, z + s1 * rIn, color, alpha);
        }
    }

    /**
     * {@link #ring} around an arbitrary axis instead of flat on the XZ plane.
     * The outer edge runs dimmer than the inner one.
     */
    public static void ringDir(VertexConsumer buffer, Vec3 cam, double x, double y, double z,
                               Vec3 axis, float radius, float thickness, int color, float alpha,
                               int segments) {
        hoopSpan(buffer, cam, new Vec3(x, y, z), axis, radius, thickness,
                 0.0, Math.PI * 2, color, alpha, 0.25f, segments);
    }

    /** An arc of {@link #ringDir} over [aFrom, aTo]. */
    public static void ringArcDir(VertexConsumer buffer, Vec3 cam, double x, double y, double z,
                                  Vec3 axis, float radius, float thickness, double aFrom, double aTo,
                                  int color, float alpha, int segments) {
        hoopSpan(buffer, cam, new Vec3(x, y, z), axis, radius, thickness, aFrom, aTo,
                 color, alpha, 0.30f, segments);
    }

    /**
     * The one ribbon that both {@link #ringDir} and {@link #ringArcDir} draw.
     */
    private static void hoopSpan(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                 float radius, float thickness, double aFrom, double aTo,
                                 int color, float alpha, float rimFade, int segments) {
        // Fewer than 3 segments are raised to 3, unlike ring and ringArc, which take the count as
        // given.
        if (segments < 3) segments = 3;
        float rIn = Math.max(0.05f, radius - thickness / 2f);
        float rOut = radius + thickness / 2f;
        Vec3[] f = planeBasis(axis);
        double step = (aTo - aFrom) / segments;
        for (int i = 0; i < segments; i++) {
            double a0 = aFrom + step * i, a1 = a0 + step;
            Vec3 d0 = f[0].scale(Math.cos(a0)).add(f[1].scale(Math.sin(a0)));
            Vec3 d1 = f[0].scale(Math.cos(a1)).add(f[1].scale(Math.sin(a1)));
            Vec3 i0 = center.add(d0.scale(rIn)), o0 = center.add(d0.scale(rOut));
            Vec3 i1 = center.add(d1.scale(rIn)), o1 = center.add(d1.scale(rOut));
            vertex(buffer, cam, i0.x, i0.y, i0.z, color, alpha);
            vertex(buffer, cam, o0.x, o0.y, o0.z, color, alpha * rimFade);
            vertex(buffer, cam, o1.x, o1.y, o1.z, color, alpha * rimFade);
            vertex(buffer, cam, i1.x, i1.y, i1.z, color, alpha);
        }
    }

    /**
     * A tapering spiral ribbon rising {@code height} that unwinds over
     * {@code reveal} (0..1).
     */
    public static void spiral(VertexConsumer buffer, Vec3 cam, double x, double y, double z,
                              float baseRadius, float height, float turns, float phase,
                              float ribbonWidth, int color, float alpha, int segments, float reveal) {
        // At least one segment is drawn even when reveal is 0; reveal above 1 is clamped.
        int visible = Math.max(1, (int) (segments * Math.min(1f, reveal)));
        for (int i = 0; i < visible; i++) {
            // Steps divide by the full segment count, not the visible one, so a partial reveal
            // draws the lower part of the whole spiral and does not compress it.
            float t0 = (float) i / segments, t1 = (float) (i + 1) / segments;
            double a0 = phase + t0 * turns * Math.PI * 2, a1 = phase + t1 * turns * Math.PI * 2;
            // Tapers toward the top.
            float r0 = baseRadius * (1f - t0 * 0.45f), r1 = baseRadius * (1f - t1 * 0.45f);
            double y0 = y + t0 * height, y1 = y + t1 * height;
            float fade0 = 1f - t0 * 0.6f, fade1 = 1f - t1 * 0.6f;
            vertex(buffer, cam, x + Math.cos(a0) * r0, y0, z + Math.sin(a0) * r0, color, alpha * fade0);
            vertex(buffer, cam, x + Math.cos(a0) * r0, y0 + ribbonWidth, z + Math.sin(a0) * r0, color, alpha * fade0 * 0.35f);
            vertex(buffer, cam, x + Math.cos(a1) * r1, y1 + ribbonWidth, z + Math.sin(a1) * r1, color, alpha * fade1 * 0.35f);
            vertex(buffer, cam, x + Math.cos(a1) * r1, y1, z + Math.sin(a1) * r1, color, alpha * fade1);
        }
    }

    /** {@link #spiral} rising along {@code rise} instead of world +Y. */
    public static void spiralDir(VertexConsumer buffer, Vec3 cam, double x, double y, double z,
                                 Vec3 rise, float baseRadius, float height, float turns,
                                 float phase, float ribbonWidth, int color, float alpha,
                                 int segments, float reveal) {
        // A zero rise falls back to world +Y.
        Vec3 up = rise.lengthSqr() < 1e-9 ? WORLD_UP : rise.normalize();
        Vec3[] f = planeBasis(up);
        Vec3 base = new Vec3(x, y, z);
        int visible = Math.max(1, (int) (segments * Math.min(1f, reveal)));
        for (int i = 0; i < visible; i++) {
            float t0 = (float) i / segments, t1 = (float) (i + 1) / segments;
            double a0 = phase + t0 * turns * Math.PI * 2, a1 = phase + t1 * turns * Math.PI * 2;
            float r0 = baseRadius * (1f - t0 * 0.45f), r1 = baseRadius * (1f - t1 * 0.45f);
            float fade0 = 1f - t0 * 0.6f, fade1 = 1f - t1 * 0.6f;
            Vec3 p0 = base.add(up.scale(t0 * height))
                          .add(f[0].scale(Math.cos(a0) * r0)).add(f[1].scale(Math.sin(a0) * r0));
            Vec3 p1 = base.add(up.scale(t1 * height))
                          .add(f[0].scale(Math.cos(a1) * r1)).add(f[1].scale(Math.sin(a1) * r1));
            // The ribbon is widened along the spiral's axis.
            Vec3 w0 = p0.add(up.scale(ribbonWidth)), w1 = p1.add(up.scale(ribbonWidth));
            vertex(buffer, cam, p0.x, p0.y, p0.z, color, alpha * fade0);
            vertex(buffer, cam, w0.x, w0.y, w0.z, color, alpha * fade0 * 0.35f);
            vertex(buffer, cam, w1.x, w1.y, w1.z, color, alpha * fade1 * 0.35f);
            vertex(buffer, cam, p1.x, p1.y, p1.z, color, alpha * fade1);
        }
    }

    // --- lines as camera-facing ribbons --------------------------------------

    /**
     * A jagged bolt from {@code from} to {@code to} with a faint wide glow under
     * a solid core, its joints scattered by {@code seed}.
     */
    public static void bolt(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Vec3 from, Vec3 to, long seed, float width, int color, float alpha, int joints) {
        Random random = new Random(seed);
        Vec3 prev = from;
        for (int i = 1; i <= joints; i++) {
            float t = (float) i / joints;
            Vec3 straight = from.lerp(to, t);
            // The jitter envelope is 0 at both ends and 0.45 at the midpoint, so the bolt stays
            // pinned to from and to.
            double jag = (1f - Math.abs(t * 2f - 1f)) * 0.45;
            // The last joint lands exactly on 'to'; the random calls for it are skipped, so the
            // sequence stays the same for any given seed.
            Vec3 next = i == joints ? to : straight.add(
                    (random.nextDouble() - 0.5) * jag * 2,
                    (random.nextDouble() - 0.5) * jag * 2,
                    (random.nextDouble() - 0.5) * jag * 2);
            segment(buffer, cam, camLeft, camUp, prev, next, width * 2.4f, color, alpha * 0.30f);
            segment(buffer, cam, camLeft, camUp, prev, next, width, color, alpha);
            prev = next;
        }
    }

    /**
     * A jagged bolt from {@code from} to {@code to}. {@code jag} is how far a
     * joint may stray off the chord; {@code minAspect} drops any segment whose
     * length has fallen below that many widths.
     */
    public static void bolt(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Vec3 from, Vec3 to, long seed, float width, int color, float alpha,
                            int joints, double jag, double minAspect) {
        Random random = new Random(seed);
        Vec3 prev = from;
        for (int i = 1; i <= joints; i++) {
            float t = (float) i / joints;
            Vec3 straight = from.lerp(to, t);
            // Pinned at both ends, straying most in the middle, so the strike
            // lands where it was aimed.
            double j = (1f - Math.abs(t * 2f - 1f)) * jag;
            Vec3 next = i == joints ? to : straight.add(
                    (random.nextDouble() - 0.5) * j * 2,
                    (random.nextDouble() - 0.5) * j * 2,
                    (random.nextDouble() - 0.5) * j * 2);
            double len = next.distanceTo(prev);
            // The glow is 2.4x wider, so it needs a 2.4x longer segment to pass the same aspect
            // check and drops out first.
            if (len >= minAspect * width * 2.4) {
                segment(buffer, cam, camLeft, camUp, prev, next, width * 2.4f, color, alpha * 0.30f);
            }
            if (len >= minAspect * width) {
                segment(buffer, cam, camLeft, camUp, prev, next, width, color, alpha);
            }
            prev = next;
        }
    }

    public static void segment(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                               Vec3 a, Vec3 b, float width, int color, float alpha) {
        segment(buffer, cam, camLeft, camUp, a.x, a.y, a.z, b.x, b.y, b.z, width, color, alpha);
    }

    /**
     * Quad between two points, widened perpendicular to the line in the
     * camera-facing plane.
     */
    private static void segment(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                double ax, double ay, double az, double bx, double by, double bz,
                                float width, int color, float alpha) {
        // Widening direction: cross(delta, camera forward), inlined to doubles.
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double lx = camLeft.x, ly = camLeft.y, lz = camLeft.z;
        double ux = camUp.x, uy = camUp.y, uz = camUp.z;
        // Camera forward is cross(left, up), computed inline in doubles.
        double fx = ly * uz - lz * uy, fy = lz * ux - lx * uz, fz = lx * uy - ly * ux;
        double sx = dy * fz - dz * fy, sy = dz * fx - dx * fz, sz = dx * fy - dy * fx;
        double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // A near-zero cross zeroes the side, which then triggers the camera-up fallback below.
        if (len < 1e-4) sx = sy = sz = 0; else { sx /= len; sy /= len; sz /= len; }
        double half = width / 2f;
        sx *= half; sy *= half; sz *= half;
        // A line along the view axis collapses the cross; fall back on the
        // camera's up vector.
        if (sx * sx + sy * sy + sz * sz < 1e-6) {
            sx = ux * half; sy = uy * half; sz = uz * half;
        }
        vertex(buffer, cam, ax - sx, ay - sy, az - sz, color, alpha);
        vertex(buffer, cam, ax + sx, ay + sy, az + sz, color, alpha);
        vertex(buffer, cam, bx + sx, by + sy, bz + sz, color, alpha);
        vertex(buffer, cam, bx - sx, by - sy, bz - sz, color, alpha);
    }

    /**
     * A camera-facing triangle from a base {@code halfWidth} wide on each side to
     * a point at {@code tip}, shading from {@code color} to {@code tipColor}.
     */
    public static void spike(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             Vec3 base, Vec3 tip, float halfWidth, int color, int tipColor, float alpha) {
        // Inlined cross(delta, camera forward), as in segment().
        double dx = tip.x - base.x, dy = tip.y - base.y, dz = tip.z - base.z;
        double lx = camLeft.x, ly = camLeft.y, lz = camLeft.z;
        double ux = camUp.x, uy = camUp.y, uz = camUp.z;
        double fx = ly * uz - lz * uy, fy = lz * ux - lx * uz, fz = lx * uy - ly * ux;
        double sx = dy * fz - dz * fy, sy = dz * fx - dx * fz, sz = dx * fy - dy * fx;
        double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (len < 1e-4) sx = sy = sz = 0; else { sx /= len; sy /= len; sz /= len; }
        sx *= halfWidth; sy *= halfWidth; sz *= halfWidth;
        // Edge-on view collapses the cross; lean on the camera's left vector.
        if (sx * sx + sy * sy + sz * sz < 1e-6) { sx = lx * halfWidth; sy = ly * halfWidth; sz = lz * halfWidth; }
        vertex(buffer, cam, base.x - sx, base.y - sy, base.z - sz, color, alpha);
        vertex(buffer, cam, base.x + sx, base.y + sy, base.z + sz, color, alpha);
        // The tip is sent twice, turning the quad into a triangle.
        vertex(buffer, cam, tip.x, tip.y, tip.z, tipColor, alpha);
        vertex(buffer, cam, tip.x, tip.y, tip.z, tipColor, alpha);
    }

    /**
     * A flame tongue rising {@code height} above {@code (x,y,z)}: the spine eases
     * upward, curls toward {@code (curlX, curlZ)} near the tip and licks sideways
     * along camera-left with {@code flick}. Drawn as a soft wide halo under a
     * solid core ribbon.
     */
    public static void flameLick(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                 double x, double y, double z, float height, float baseWidth,
                                 float curlX, float curlZ, int base, int mid, int tip, float alpha,
                                 float flick, int segs) {
        if (segs < 3) segs = 3;
        double lx = camLeft.x, ly = camLeft.y, lz = camLeft.z;
        double ux = camUp.x, uy = camUp.y, uz = camUp.z;
        double fx = ly * uz - lz * uy, fy = lz * ux - lx * uz, fz = lx * uy - ly * ux;
        // Camera forward is cross(left, up); if the axes are parallel, +Z stands in so the ribbon
        // still has a facing.
        if (fx * fx + fy * fy + fz * fz < 1e-9) { fx = 0; fy = 0; fz = 1; }
        flameCamL(camLeft);
        // The spine scratch is shared and static, so this and flameRibbon must run on one thread
        // and without interleaving another flame draw.
        ensureFlamePoints(segs + 1);
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            // Smoothstep: 0 at t=0, 0.5 at t=0.5, 1 at t=1, so the spine leaves and reaches its
            // ends with zero vertical speed.
            float ease = t * t * (3f - 2f * t);
            double cy = y + ease * height;
            double curlF = t * t;
            // Scaled by t, so the base never moves sideways and only the upper spine licks.
            double lick = Math.sin(flick + t * 5.2) * baseWidth * 0.5 * t;
            flameX[i] = x + curlX * curlF + flameLx * lick;
            flameY[i] = cy;
            flameZ[i] = z + curlZ * curlF + flameLz * lick;
        }
        // The soft halo goes first, 1.7x wider at 0.28 alpha; the core is drawn over it.
        flameRibbon(buffer, cam, fx, fy, fz, segs + 1, baseWidth * 1.7f, base, mid, tip, alpha * 0.28f, segs, true);
        flameRibbon(buffer, cam, fx, fy, fz, segs + 1, baseWidth, base, mid, tip, alpha, segs, false);
    }

    // Scratch shared by the flame ribbons.
    // The spine, one slot per point; widened on demand.
    private static double[] flameX = new double[16], flameY = new double[16], flameZ = new double[16];
    // Camera-left flattened to the horizontal plane, unit length.
    private static double flameLx, flameLy, flameLz;
    // The last side unit written by sideOf.
    private static double sideX, sideY, sideZ;

    private static void ensureFlamePoints(int n) {
        if (flameX.length < n) {
            flameX = new double[n]; flameY = new double[n]; flameZ = new double[n];
        }
    }

    /**
     * Stores camera-left, flattened to the XZ plane and normalised, in the flame
     * scratch; falls back to +X when camera-left is vertical.
     */
    private static void flameCamL(Vector3f camLeft) {
        // y is forced to 0, so the lick always stays horizontal even when the camera pitches.
        double x = camLeft.x, y = 0, z = camLeft.z;
        if (x * x + y * y + z * z < 1e-9) {
            flameLx = 1f; flameLy = 0; flameLz = 0;
            return;
        }
        double len = Math.sqrt(x * x + y * y + z * z);
        // The flattened length is at least about 3.2e-5 here, so this branch leaves a zero
        // direction only for lengths between 3.2e-5 and 1e-4.
        if (len < 1e-4) { flameLx = flameLy = flameLz = 0; }
        else { flameLx = x / len; flameLy = y / len; flameLz = z / len; }
    }

    /**
     * Strokes the flame spine as one ribbon facing {@code (ax, ay, az)}, tapering
     * by {@link #flameProfile} and ramping base -> mid -> tip colour.
     */
    private static void flameRibbon(VertexConsumer buffer, Vec3 cam,
                                    double ax, double ay, double az, int n,
                                    float radius, int base, int mid, int tip,
                                    float alpha, int segs, boolean soft) {
        // The soft outer pass is slightly dimmer.
        float soften = soft ? 0.85f : 1f;
        for (int i = 0; i < segs; i++) {
            float k0 = (float) i / segs, k1 = (float) (i + 1) / segs;
            double w0 = radius * 0.5f * flameProfile(k0);
            double w1 = radius * 0.5f * flameProfile(k1);
            ribbonSide(i, n, ax, ay, az);
            double s0x = sideX * w0, s0y = sideY * w0, s0z = sideZ * w0;
            ribbonSide(i + 1, n, ax, ay, az);
            double s1x = sideX * w1, s1y = sideY * w1, s1z = sideZ * w1;
            int c0 = flameColor(base, mid, tip, k0);
            int c1 = flameColor(base, mid, tip, k1);
            // Dimmer toward the tip.
            float a0 = alpha * soften * (1f - k0 * 0.30f), a1 = alpha * soften * (1f - k1 * 0.30f);
            double ax0 = flameX[i], ay0 = flameY[i], az0 = flameZ[i];
            double bx0 = flameX[i + 1], by0 = flameY[i + 1], bz0 = flameZ[i + 1];
            vertex(buffer, cam, ax0 - s0x, ay0 - s0y, az0 - s0z, c0, a0);
            vertex(buffer, cam, ax0 + s0x, ay0 + s0y, az0 + s0z, c0, a0);
            vertex(buffer, cam, bx0 + s1x, by0 + s1y, bz0 + s1z, c1, a1);
            vertex(buffer, cam, bx0 - s1x, by0 - s1y, bz0 - s1z, c1, a1);
        }
    }

    /**
     * The side unit for spine point {@code i}: perpendicular to its tangent
     * (from the neighbours), falling back on the flattened camera-left on zero
     * tangent.
     */
    private static void ribbonSide(int i, int n, double ax, double ay, double az) {
        int pa, pb;
        // An interior point uses its two neighbours (central difference); the first and last fall
        // back to the one adjacent span, so n must be at least 2.
        if (i == 0) { pa = 0; pb = 1; }
        else if (i >= n - 1) { pa = n - 2; pb = n - 1; }
        else { pa = i - 1; pb = i + 1; }
        sideOf(flameX[pb] - flameX[pa], flameY[pb] - flameY[pa], flameZ[pb] - flameZ[pa],
               ax, ay, az, flameLx, flameLy, flameLz);
    }

    /**
     * cross(tangent, forward), normalised into the side scratch. Falls back on
     * the given vector when the tangent is parallel to forward.
     */
    private static void sideOf(double tx, double ty, double tz,
                               double vx, double vy, double vz,
                               double fb1x, double fb1y, double fb1z) {
        double cx = ty * vz - tz * vy;
        double cy = tz * vx - tx * vz;
        double cz = tx * vy - ty * vx;
        // The fallback is taken as given, not normalised; callers pass unit vectors (flattened
        // camera-left, camera-up).
        if (cx * cx + cy * cy + cz * cz < 1e-9) {
            sideX = fb1x; sideY = fb1y; sideZ = fb1z;
            return;
        }
        double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // Reached only when the squared length lies between 1e-9 and 1e-8; the side is then zero
        // and the ribbon collapses to a line.
        if (len < 1e-4) { sideX = sideY = sideZ = 0; }
        else { sideX = cx / len; sideY = cy / len; sideZ = cz / len; }
    }

    /**
     * Width factor at progress {@code k} in [0..1]: full at the base, bulging
     * slightly mid-way and narrowing to nothing at the tip.
     */
    private static float flameProfile(float k) {
        // taper is sin(pi/2)=1 at k=0 and 0 at k=1; bulge is 0.82 at both ends and 1.0 at k=0.5,
        // e.g. k=0.5 gives about 0.707.
        double taper = Math.sin((1f - k) * Math.PI * 0.5);
        double bulge = 0.82 + 0.18 * Math.sin(k * Math.PI);
        return (float) (taper * bulge);
    }

    /**
     * Interpolates base -> mid -> tip by {@code k} in [0..1].
     */
    private static int flameColor(int base, int mid, int tip, float k) {
        // Each half uses its own 0..1 range: k=0.25 is halfway from base to mid, k=0.75 halfway
        // from mid to tip.
        return k < 0.5f ? lerpColor(base, mid, k * 2f) : lerpColor(mid, tip, (k - 0.5f) * 2f);
    }

    public static int lerpColor(int c0, int c1, float t) {
        // t is clamped to [0,1], so callers may pass values slightly out of range.
        t = t < 0f ? 0f : (t > 1f ? 1f : t);
        int r0 = (c0 >> 16) & 0xFF, g0 = (c0 >> 8) & 0xFF, b0 = c0 & 0xFF;
        int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        // Each channel truncates toward zero; e.g. 0x00 to 0xFF at t=0.5 gives 127.
        int r = (int) (r0 + (r1 - r0) * t);
        int g = (int) (g0 + (g1 - g0) * t);
        int b = (int) (b0 + (b1 - b0) * t);
        // Input alpha bytes are dropped and the result is always opaque; alpha goes separately to
        // each vertex.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * A single upward flame tongue: {@link #flameLick} with six segments and no
     * curl. {@code height} is how far it reaches; {@code width} scales its base.
     */
    public static void flameTongue(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                   double x, double y, double z, float height, float width,
                                   int base, int tip, float alpha, float flick) {
        flameLick(buffer, cam, camLeft, camUp, x, y, z, height, width * 2.4f, 0f, 0f,
                  base, lerpColor(base, tip, 0.5f), tip, alpha, flick, 6);
    }

    /**
     * A {@link #flameTongue} rising along an arbitrary axis instead of world +Y.
     */
    public static void flameTongueDir(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                      double x, double y, double z, Vec3 rise, float height, float width,
                                      int base, int tip, float alpha, float flick) {
        final int segs = 6;
        // Camera forward; +Z when degenerate.
        Vec3 fwd = new Vec3(camLeft.x, camLeft.y, camLeft.z).cross(new Vec3(camUp.x, camUp.y, camUp.z));
        if (fwd.lengthSqr() < 1e-9) fwd = new Vec3(0, 0, 1);
        Vec3 up = rise.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : rise.normalize();
        // The lick axis is perpendicular to both rise and the view, so the lick reads as sideways
        // on screen.
        Vec3 lickAxis = up.cross(fwd);
        lickAxis = lickAxis.lengthSqr() < 1e-9 ? new Vec3(camLeft.x, camLeft.y, camLeft.z) : lickAxis.normalize();
        float baseWidth = width * 2.4f;
        int mid = lerpColor(base, tip, 0.5f);
        Vec3[] pts = new Vec3[segs + 1];
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            float ease = t * t * (3f - 2f * t);
            double lick = Math.sin(flick + t * 5.2) * baseWidth * 0.5 * t;
            pts[i] = new Vec3(x, y, z).add(up.scale(ease * height)).add(lickAxis.scale(lick));
        }
        // Copy the spine into the scratch the ribbon reads.
        flameCamL(camLeft);
        ensureFlamePoints(segs + 1);
        for (int i = 0; i <= segs; i++) {
            flameX[i] = pts[i].x; flameY[i] = pts[i].y; flameZ[i] = pts[i].z;
        }
        flameRibbon(buffer, cam, fwd.x, fwd.y, fwd.z,
                    segs + 1, baseWidth * 1.7f, base, mid, tip, alpha * 0.28f, segs, true);
        flameRibbon(buffer, cam, fwd.x, fwd.y, fwd.z,
                    segs + 1, baseWidth, base, mid, tip, alpha, segs, false);
    }

    /**
     * A billboarded star of {@code points} spikes, bright at the core and fading
     * toward the tips; {@code rotation} turns it in the screen plane.
     */
    public static void starBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                 double x, double y, double z, float outer, float inner,
                                 int points, int color, int coreColor, float alpha, float rotation) {
        for (int i = 0; i < points; i++) {
            double a0 = rotation + (Math.PI * 2 / points) * i;
            // The inner vertex sits halfway between two outer points, giving each spike its notch.
            double aMid = a0 + Math.PI / points;
            double a1 = a0 + Math.PI * 2 / points;
            Vec3 pOut0 = billboardPoint(x, y, z, camLeft, camUp, a0, outer);
            Vec3 pIn = billboardPoint(x, y, z, camLeft, camUp, aMid, inner);
            Vec3 pOut1 = billboardPoint(x, y, z, camLeft, camUp, a1, outer);
            vertex(buffer, cam, x, y, z, coreColor, alpha);
            vertex(buffer, cam, pOut0.x, pOut0.y, pOut0.z, color, alpha * 0.15f);
            vertex(buffer, cam, pIn.x, pIn.y, pIn.z, color, alpha * 0.70f);
            vertex(buffer, cam, pOut1.x, pOut1.y, pOut1.z, color, alpha * 0.15f);
        }
    }

    private static Vec3 billboardPoint(double x, double y, double z, Vector3f left, Vector3f up,
                                       double angle, float radius) {
        double cx = Math.cos(angle) * radius;
        double cy = Math.sin(angle) * radius;
        return new Vec3(x + left.x * cx + up.x * cy, y + left.y * cx + up.y * cy, z + left.z * cx + up.z * cy);
    }

    // --- glyph: horizontal magic circle ----------------------------------------

    /**
     * A flat magic-circle glyph on the XZ plane: a {@code sides}-gon band, with
     * optional spokes from the centre to its inner edge.
     */
    public static void glyph(VertexConsumer buffer, Vec3 cam, double x, double y, double z,
                             float radius, int sides, float thickness, double rotation,
                             int color, float alpha, boolean spokes) {
        float rIn = radius - thickness / 2f;
        float rOut = radius + thickness / 2f;
        for (int i = 0; i < sides; i++) {
            double a0 = rotation + (Math.PI * 2 / sides) * i;
            double a1 = rotation + (Math.PI * 2 / sides) * (i + 1);
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            // ring band.
            vertex(buffer, cam, x + c0 * rIn, y, z + s0 * rIn, color, alpha);
            vertex(buffer, cam, x + c0 * rOut, y, z + s0 * rOut, color, alpha * 0.30f);
            vertex(buffer, cam, x + c1 * rOut, y, z + s1 * rOut, color, alpha * 0.30f);
            vertex(buffer, cam, x + c1 * rIn, y, z + s1 * rIn, color, alpha);
            // spoke from the centre out to the inner edge of the band.
            if (spokes) {
                double hw = thickness * 0.4;
                // The spoke is half-width hw=0.4*thickness, perpendicular to the radial direction
                // (cos,sin) in XZ.
                vertex(buffer, cam, x - s0 * hw, y, z + c0 * hw, color, alpha * 0.5f);
                vertex(buffer, cam, x + s0 * hw, y, z - c0 * hw, color, alpha * 0.5f);
                vertex(buffer, cam, x + c0 * rIn + s0 * hw, y, z + s0 * rIn - c0 * hw, color, alpha * 0.10f);
                vertex(buffer, cam, x + c0 * rIn - s0 * hw, y, z + s0 * rIn + c0 * hw, color, alpha * 0.10f);
            }
        }
    }

    // --- a living tendril rising from a point ----------------------------

    /**
     * A tentacle rising from {@code (x,y,z)} up {@code height} blocks and swaying
     * by {@code wobble}. {@code phase} animates the writhe. The colour switches
     * to {@code tipColor} over the top 40%.
     */
    public static void tendril(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                               double x, double y, double z, float height, float wobble, float phase,
                               float width, int color, int tipColor, float alpha, int segs) {
        double px = x, py = y, pz = z;
        for (int i = 1; i <= segs; i++) {
            float t = (float) i / segs;
            // Two crossed sine waves so the tendril writhes in 3D rather than weaving
            // in a single flat plane.
            double sway = wobble * Math.sin(phase + t * 6.28318);
            double sway2 = wobble * 0.60 * Math.cos(phase * 1.4 + t * 9.4);
            // sway2 is added to x only, so the second wave is fixed along world X and does not
            // follow the camera.
            double nx = x + camLeft.x * sway + sway2;
            double ny = y + t * height;
            double nz = z + camLeft.z * sway;
            // The colour switches hard at t>0.6 and does not blend.
            int c = t > 0.6f ? tipColor : color;
            // Width drops to 30% and alpha to 50% at the tip.
            segment(buffer, cam, camLeft, camUp, px, py, pz, nx, ny, nz, width * (1f - t * 0.7f), c, alpha * (1f - t * 0.5f));
            px = nx; py = ny; pz = nz;
        }
    }

    /**
     * A tendril writhing along an arbitrary axis instead of world +Y; the writhe
     * plane is perpendicular to that axis.
     */
    public static void tendrilDir(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                  double x, double y, double z, Vec3 rise, float height, float wobble,
                                  float phase, float width, int color, int tipColor, float alpha, int segs) {
        Vec3 up = rise.lengthSqr() < 1e-9 ? WORLD_UP : rise.normalize();
        Vec3[] f = frame(up);
        Vec3 base = new Vec3(x, y, z);
        Vec3 prev = base;
        for (int i = 1; i <= segs; i++) {
            float t = (float) i / segs;
            double sway = wobble * Math.sin(phase + t * 6.28318);
            double sway2 = wobble * 0.60 * Math.cos(phase * 1.4 + t * 9.4);
            Vec3 next = base.add(up.scale(t * height))
                            .add(f[0].scale(sway)).add(f[1].scale(sway2));
            int c = t > 0.6f ? tipColor : color;
            segment(buffer, cam, camLeft, camUp, prev, next, width * (1f - t * 0.7f), c, alpha * (1f - t * 0.5f));
            prev = next;
        }
    }

    // --- fixed world-axis basis -------------------------------------------------
    // Orthonormal frames around an axis, built from fixed world axes rather than
    // camera axes.

    /** Reused (read-only) for every {@link #frame} call -- no per-frame allocation. */
    private static final Vec3 WORLD_UP = new Vec3(0, 1, 0);
    private static final Vec3 WORLD_SIDE = new Vec3(1, 0, 0);

    /**
     * Orthonormal basis {@code [u, v]} perpendicular to {@code axis}. Falls back to
     * world +X when {@code axis} is near-vertical, so a vertical axis still yields a
     * stable, non-degenerate basis.
     */
    private static Vec3[] frame(Vec3 axis) {
        return frame(axis, null);
    }

    /**
     * {@link #frame}, but with {@code u} taken perpendicular to {@code roll} when
     * one is given and not parallel to the axis.
     */
    private static Vec3[] frame(Vec3 axis, Vec3 roll) {
        Vec3 a = axis.lengthSqr() < 1e-9 ? WORLD_UP : axis.normalize();
        // Below |y|=0.9 world up is the reference; near-vertical axes use world +X so the cross
        // product stays well away from zero.
        Vec3 world = Math.abs(a.y) < 0.9 ? WORLD_UP : WORLD_SIDE;
        Vec3 ref = roll == null || roll.lengthSqr() < 1e-9 ? world : roll.normalize();
        Vec3 u = a.cross(ref);
        // Reached when roll is nearly parallel to the axis; world is never nearly parallel, so u
        // becomes non-zero.
        if (u.lengthSqr() < 1e-8) u = a.cross(world); // ref ~ parallel to axis
        u = u.normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] {u, v};
    }

    /**
     * Orthonormal basis {@code [u, v]} for a disc whose normal is {@code axis}: the
     * {@link #frame} axes swapped and sign-flipped, so for a {@code +Y} axis the rim
     * {@code u*cos + v*sin} reduces to the classic {@code (cos, 0, sin)} ring.
     */
    private static Vec3[] planeBasis(Vec3 axis) {
        Vec3[] f = frame(axis);
        // Swapping and negating makes a +Y axis give u=(0,0,1)... reducing to the (cos,0,sin)
        // layout that ring uses, so ringDir with +Y matches ring.
        return new Vec3[] {f[1].scale(-1), f[0].scale(-1)};
    }

    // --- solid shapes -------------------------------------------------------

    /**
     * A tapered tube from {@code a} (radius {@code ra}) to {@code b} (radius
     * {@code rb}), open at both ends, shading {@code colorA -> colorB} along the
     * axis.
     */
    public static void cylinder(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b,
                                float ra, float rb, int sides,
                                int colorA, int colorB, float alphaA, float alphaB) {
        if (sides < 3) sides = 3;
        Vec3[] f = frame(b.subtract(a));
        for (int i = 0; i < sides; i++) {
            double t0 = (Math.PI * 2 / sides) * i, t1 = (Math.PI * 2 / sides) * (i + 1);
            Vec3 r0 = f[0].scale(Math.cos(t0)).add(f[1].scale(Math.sin(t0)));
            Vec3 r1 = f[0].scale(Math.cos(t1)).add(f[1].scale(Math.sin(t1)));
            Vec3 a0 = a.add(r0.scale(ra)), a1 = a.add(r1.scale(ra));
            Vec3 b0 = b.add(r0.scale(rb)), b1 = b.add(r1.scale(rb));
            vertex(buffer, cam, a0.x, a0.y, a0.z, colorA, alphaA);
            vertex(buffer, cam, a1.x, a1.y, a1.z, colorA, alphaA);
            vertex(buffer, cam, b1.x, b1.y, b1.z, colorB, alphaB);
            vertex(buffer, cam, b0.x, b0.y, b0.z, colorB, alphaB);
        }
    }

    /**
     * A flat filled disc of {@code radius} at {@code center}, normal along
     * {@code axis}, fanning from {@code centerColor} to {@code rimColor}.
     */
    public static void disc(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                            float radius, int sides,
                            int centerColor, int rimColor, float alphaCenter, float alphaRim) {
        if (sides < 3) sides = 3;
        Vec3[] f = frame(axis);
        for (int i = 0; i < sides; i++) {
            double t0 = (Math.PI * 2 / sides) * i, t1 = (Math.PI * 2 / sides) * (i + 1);
            Vec3 p0 = center.add(f[0].scale(Math.cos(t0) * radius)).add(f[1].scale(Math.sin(t0) * radius));
            Vec3 p1 = center.add(f[0].scale(Math.cos(t1) * radius)).add(f[1].scale(Math.sin(t1) * radius));
            vertex(buffer, cam, center.x, center.y, center.z, centerColor, alphaCenter);
            vertex(buffer, cam, p0.x, p0.y, p0.z, rimColor, alphaRim);
            vertex(buffer, cam, p1.x, p1.y, p1.z, rimColor, alphaRim);
            // Repeat the centre so each fan triangle fills a whole quad.
            vertex(buffer, cam, center.x, center.y, center.z, centerColor, alphaCenter);
        }
    }

    /**
     * A latitude band of a sphere of {@code radius} at {@code center}, laid out in
     * the shared {@link #frame} basis. {@code axis} is the pole axis; {@code rings}
     * latitude strips between {@code latFrom} and {@code latTo} (radians, within
     * [-pi/2, pi/2]); {@code sides} longitude segments. Vertices blend
     * {@code colorLow -> colorHigh} and {@code alphaLow -> alphaHigh} along the
     * sweep.
     */
    public static void sphereBand(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                  float radius, float latFrom, float latTo, int rings, int sides,
                                  int colorLow, int colorHigh, float alphaLow, float alphaHigh) {
        if (rings < 1) rings = 1;
        if (sides < 3) sides = 3;
        Vec3 up = axis.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3[] f = frame(up);
        for (int r = 0; r < rings; r++) {
            // Latitudes are split evenly between latFrom and latTo; latitude 0 is the equator and
            // +-pi/2 the poles.
            float l0 = latFrom + (latTo - latFrom) * r / rings;
            float l1 = latFrom + (latTo - latFrom) * (r + 1) / rings;
            // The blend runs along the sweep, from latFrom to latTo.
            float k0 = (float) r / rings, k1 = (float) (r + 1) / rings;
            int c0 = lerpColor(colorLow, colorHigh, k0), c1 = lerpColor(colorLow, colorHigh, k1);
            float a0 = alphaLow + (alphaHigh - alphaLow) * k0, a1 = alphaLow + (alphaHigh - alphaLow) * k1;
            double h0 = Math.sin(l0) * radius, h1 = Math.sin(l1) * radius;
            double w0 = Math.cos(l0) * radius, w1 = Math.cos(l1) * radius;
            for (int i = 0; i < sides; i++) {
                double t0 = (Math.PI * 2 / sides) * i, t1 = (Math.PI * 2 / sides) * (i + 1);
                Vec3 d0 = f[0].scale(Math.cos(t0)).add(f[1].scale(Math.sin(t0)));
                Vec3 d1 = f[0].scale(Math.cos(t1)).add(f[1].scale(Math.sin(t1)));
                Vec3 p00 = center.add(up.scale(h0)).add(d0.scale(w0));
                Vec3 p01 = center.add(up.scale(h0)).add(d1.scale(w0));
                Vec3 p11 = center.add(up.scale(h1)).add(d1.scale(w1));
                Vec3 p10 = center.add(up.scale(h1)).add(d0.scale(w1));
                vertex(buffer, cam, p00.x, p00.y, p00.z, c0, a0);
                vertex(buffer, cam, p01.x, p01.y, p01.z, c0, a0);
                vertex(buffer, cam, p11.x, p11.y, p11.z, c1, a1);
                vertex(buffer, cam, p10.x, p10.y, p10.z, c1, a1);
            }
        }
    }

    // --- low-poly crystal geometry (flat-shaded facets) ---

    /** Shade of each of the four side facets. */
    private static final float[] SHARD_FACE = {0.74f, 0.48f, 0.26f, 0.48f};
    /** Shade of the base cap. */
    private static final float SHARD_CAP = 0.20f;
    /** Corner radius of the base square per unit width. */
    private static final double SHARD_BASE_R = 0.894;
    /** Shade of the back face of a ridge. */
    private static final float RIDGE_SHADE = 0.58f;
    /** Minimum soft strand width per block of distance from the camera. */
    private static final double LINE_FLOOR = 0.0021;

    /**
     * Scales the RGB of a colour by {@code k}; the result is opaque.
     */
    private static int facet(int color, float k) {
        return 0xFF000000
                | ((int) (((color >> 16) & 0xFF) * k) << 16)
                | ((int) (((color >> 8) & 0xFF) * k) << 8)
                | (int) ((color & 0xFF) * k);
    }

    /**
     * A four-sided pyramid from a square around {@code base} to a point at
     * {@code tip}, with flat-shaded facets and a closed base cap. {@code w}
     * scales the base.
     */
    public static void shard(VertexConsumer buffer, Vec3 cam, Vec3 base, Vec3 tip, float w,
                             int baseColor, int tipColor, float alpha) {
        shard(buffer, cam, base, tip, w, null, baseColor, tipColor, alpha);
    }

    /** {@link #shard} with an explicit roll reference (see {@link #frame(Vec3, Vec3)}). */
    public static void shard(VertexConsumer buffer, Vec3 cam, Vec3 base, Vec3 tip, float w,
                             Vec3 roll, int baseColor, int tipColor, float alpha) {
        Vec3[] f = frame(tip.subtract(base), roll);
        // With corners on the diagonals, radius 0.894*w sets the half-side to about 0.632*w.
        double r = w * SHARD_BASE_R;
        Vec3[] corner = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            // Corners sit at 0, 90, 180, 270 degrees in the frame plane.
            double t = (Math.PI / 2) * i;
            corner[i] = base.add(f[0].scale(Math.cos(t) * r)).add(f[1].scale(Math.sin(t) * r));
        }
        // One shade per facet.
        for (int i = 0; i < 4; i++) {
            // Wraps to corner 0 to close the fourth facet.
            Vec3 c0 = corner[i], c1 = corner[(i + 1) % 4];
            int side = facet(baseColor, SHARD_FACE[i]);
            int point = facet(tipColor, SHARD_FACE[i]);
            vertex(buffer, cam, c0.x, c0.y, c0.z, side, alpha);
            vertex(buffer, cam, c1.x, c1.y, c1.z, side, alpha);
            // The tip is sent twice so each side facet is a degenerate quad.
            vertex(buffer, cam, tip.x, tip.y, tip.z, point, alpha);
            vertex(buffer, cam, tip.x, tip.y, tip.z, point, alpha);
        }
        int cap = facet(baseColor, SHARD_CAP);
        for (int i = 0; i < 4; i++) {
            vertex(buffer, cam, corner[i].x, corner[i].y, corner[i].z, cap, alpha);
        }
    }

    /**
     * A ridge from {@code a} to {@code b}: a crest raised by the rise vectors,
     * with a lit and a shaded skirt falling to transparent edges on either side.
     */
    public static void ridgeSpan(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 offA, Vec3 offB,
                                 Vec3 riseA, Vec3 riseB, int crestColor, int skirtColor,
                                 float alphaA, float alphaB) {
        // Two quads: the lit skirt on the +off side and the shaded one on the -off side, each
        // fading to zero alpha at the outer edge.
        Vec3 ca = a.add(riseA), cb = b.add(riseB);
        Vec3 la = a.add(offA), lb = b.add(offB);
        Vec3 ra = a.subtract(offA), rb = b.subtract(offB);
        int shaded = facet(crestColor, RIDGE_SHADE);
        vertex(buffer, cam, la.x, la.y, la.z, skirtColor, 0f);
        vertex(buffer, cam, lb.x, lb.y, lb.z, skirtColor, 0f);
        vertex(buffer, cam, cb.x, cb.y, cb.z, crestColor, alphaB);
        vertex(buffer, cam, ca.x, ca.y, ca.z, crestColor, alphaA);
        vertex(buffer, cam, ca.x, ca.y, ca.z, shaded, alphaA);
        vertex(buffer, cam, cb.x, cb.y, cb.z, shaded, alphaB);
        vertex(buffer, cam, rb.x, rb.y, rb.z, skirtColor, 0f);
        vertex(buffer, cam, ra.x, ra.y, ra.z, skirtColor, 0f);
    }

    /**
     * A rough box of half-extents {@code hx, hy, hz} at {@code center}, turned by
     * {@code yaw}; each corner is jittered by up to {@code rough} (seeded), and
     * each face gets its own shade between {@code darkColor} and {@code color}.
     */
    public static void boulder(VertexConsumer buffer, Vec3 cam, Vec3 center, float hx, float hy, float hz,
                               float rough, long seed, double yaw, int color, int darkColor, float alpha) {
        Random random = new Random(seed);
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 picks the x sign, bit 1 y and bit 2 z; each half-extent is scaled by a factor
            // in [1-rough, 1+rough].
            double x = ((i & 1) == 0 ? -hx : hx) * (1 + (random.nextDouble() - 0.5) * 2 * rough);
            double y = ((i & 2) == 0 ? -hy : hy) * (1 + (random.nextDouble() - 0.5) * 2 * rough);
            double z = ((i & 4) == 0 ? -hz : hz) * (1 + (random.nextDouble() - 0.5) * 2 * rough);
            // Rotation is about world Y only, so y is not changed by yaw.
            p[i] = center.add(x * cy - z * sy, y, x * sy + z * cy);
        }
        // Face order: -X, +X, -Z, +Z, +Y, -Y, using the bit layout above.
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}};
        // The top face (+Y) is the lightest at 1.0 and the bottom the darkest at 0.2.
        float[] shade = {0.55f, 0.35f, 0.8f, 0.45f, 1.0f, 0.2f};
        for (int face = 0; face < 6; face++) {
            int c = lerpColor(darkColor, color, shade[face]);
            for (int k : faces[face]) {
                vertex(buffer, cam, p[k].x, p[k].y, p[k].z, c, alpha);
            }
        }
    }

    /**
     * A camera-facing ribbon through {@code pts}, ramping width, colour and alpha
     * from the start values to the end values.
     */
    public static void ribbon(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3[] pts,
                              float widthStart, float widthEnd, int colorStart, int colorEnd,
                              float alphaStart, float alphaEnd) {
        if (pts == null || pts.length < 2) return;
        double lx = camLeft.x, ly = camLeft.y, lz = camLeft.z;
        double ux = camUp.x, uy = camUp.y, uz = camUp.z;
        double fx = ly * uz - lz * uy, fy = lz * ux - lx * uz, fz = lx * uy - ly * ux;
        int n = pts.length - 1;
        for (int i = 0; i < n; i++) {
            float k0 = (float) i / n, k1 = (float) (i + 1) / n;
            // The start side of span i takes the chord from the previous to the next point; the
            // first span uses pts[0]..pts[1] since it has no previous point.
            Vec3 from0 = i == 0 ? pts[0] : pts[i - 1];
            Vec3 to0 = i == 0 ? pts[1] : pts[i + 1];
            // The end side of span i is the start side of span i+1, so neighbouring quads share
            // edges; the last span reuses the final chord pts[n-1]..pts[n].
            Vec3 from1 = i + 1 >= n ? pts[n - 1] : pts[i];
            Vec3 to1 = i + 1 >= n ? pts[n] : pts[i + 2];
            // Fallback is camera-up, so a path running straight into the view still gets a width;
            // sideX/Y/Z are overwritten by each call and must be read before the next one.
            sideOf(to0.x - from0.x, to0.y - from0.y, to0.z - from0.z, fx, fy, fz, ux, uy, uz);
            double h0 = (widthStart + (widthEnd - widthStart) * k0) / 2f;
            double s0x = sideX * h0, s0y = sideY * h0, s0z = sideZ * h0;
            sideOf(to1.x - from1.x, to1.y - from1.y, to1.z - from1.z, fx, fy, fz, ux, uy, uz);
            double h1 = (widthStart + (widthEnd - widthStart) * k1) / 2f;
            double s1x = sideX * h1, s1y = sideY * h1, s1z = sideZ * h1;
            int c0 = lerpColor(colorStart, colorEnd, k0);
            int c1 = lerpColor(colorStart, colorEnd, k1);
            float a0 = alphaStart + (alphaEnd - alphaStart) * k0;
            float a1 = alphaStart + (alphaEnd - alphaStart) * k1;
            Vec3 a = pts[i], b = pts[i + 1];
            vertex(buffer, cam, a.x - s0x, a.y - s0y, a.z - s0z, c0, a0);
            vertex(buffer, cam, a.x + s0x, a.y + s0y, a.z + s0z, c0, a0);
            vertex(buffer, cam, b.x + s1x, b.y + s1y, b.z + s1z, c1, a1);
            vertex(buffer, cam, b.x - s1x, b.y - s1y, b.z - s1z, c1, a1);
        }
    }

    /** A vertical wall of {@code height} standing on the line from {@code a} to {@code b}. */
    public static void wall(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, float height,
                            int bottomColor, int topColor, float alphaBottom, float alphaTop) {
        vertex(buffer, cam, a.x, a.y, a.z, bottomColor, alphaBottom);
        vertex(buffer, cam, b.x, b.y, b.z, bottomColor, alphaBottom);
        vertex(buffer, cam, b.x, b.y + height, b.z, topColor, alphaTop);
        vertex(buffer, cam, a.x, a.y + height, a.z, topColor, alphaTop);
    }

    /**
     * A camera-facing strip through {@code pts} with per-point width, colour and
     * alpha; spans that are invisible at both ends are skipped.
     */
    public static void strand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3[] pts,
                              float[] widths, int[] colors, float[] alphas) {
        int n = pts.length - 1;
        if (n < 1) return;
        double[] s = faceSides(pts, widths, camLeft, camUp);
        for (int i = 0; i < n; i++) {
            // Both end alphas must be near zero to skip; one visible end keeps the span so its
            // fade still draws.
            if (alphas[i] <= 0.002f && alphas[i + 1] <= 0.002f) continue;
            Vec3 p = pts[i], q = pts[i + 1];
            int a = i * 3, b = a + 3;
            vertex(buffer, cam, p.x - s[a], p.y - s[a + 1], p.z - s[a + 2], colors[i], alphas[i]);
            vertex(buffer, cam, p.x + s[a], p.y + s[a + 1], p.z + s[a + 2], colors[i], alphas[i]);
            vertex(buffer, cam, q.x + s[b], q.y + s[b + 1], q.z + s[b + 2], colors[i + 1], alphas[i + 1]);
            vertex(buffer, cam, q.x - s[b], q.y - s[b + 1], q.z - s[b + 2], colors[i + 1], alphas[i + 1]);
        }
    }

    /** {@link #strand} with both edges fading to transparent. */
    public static void softStrand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3[] pts,
                                  float[] widths, int[] colors, float[] alphas) {
        softStrandSpans(buffer, cam, camLeft, camUp, pts, widths, colors, alphas, null);
    }

    /**
     * {@link #softStrand} drawing only the spans where {@code spanOn} is true (all
     * when null). Widths below a floor that grows with distance are widened to it
     * and dimmed in proportion.
     */
    public static void softStrandSpans(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                       Vec3[] pts, float[] widths, int[] colors, float[] alphas,
                                       boolean[] spanOn) {
        int n = pts.length - 1;
        if (n < 1) return;
        float[] w = new float[n + 1];
        float[] al = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            Vec3 p = pts[i];
            // Floor grows with distance from the camera, e.g. 10 blocks away gives a width of
            // 0.021.
            double floor = LINE_FLOOR * Math.sqrt((p.x - cam.x) * (p.x - cam.x) + (p.y - cam.y) * (p.y - cam.y)
                    + (p.z - cam.z) * (p.z - cam.z));
            if (widths[i] < floor) {
                // Alpha drops in proportion to the widening, e.g. width 0.01 raised to 0.021 keeps
                // about 48% of alpha, so thin far strands do not brighten.
                al[i] = floor > 0 ? (float) (alphas[i] * widths[i] / floor) : alphas[i];
                w[i] = (float) floor;
            } else {
                al[i] = alphas[i];
                w[i] = widths[i];
            }
        }
        // Sides are built from the widened widths, so the floor applies to geometry too.
        double[] s = faceSides(pts, w, camLeft, camUp);
        for (int i = 0; i < n; i++) {
            if (spanOn != null && !spanOn[i]) continue;
            float a0 = al[i], a1 = al[i + 1];
            if (a0 <= 0.003f && a1 <= 0.003f) continue;
            softSpan(buffer, cam, pts[i], pts[i + 1], s, i, colors[i], colors[i + 1], a0, a1);
        }
    }

    /**
     * A soft strip whose side directions and half-widths are given per point.
     */
    public static void sheet(VertexConsumer buffer, Vec3 cam, Vec3[] pts, Vec3[] sides, float[] halfWidths,
                             int[] colors, float[] alphas) {
        int n = pts.length - 1;
        if (n < 1) return;
        // Side offsets are scaled by halfWidths without normalising; sides should hold unit
        // vectors for the half-width to hold.
        double[] s = new double[(n + 1) * 3];
        for (int i = 0; i <= n; i++) {
            Vec3 d = sides[i];
            s[i * 3] = d.x * halfWidths[i];
            s[i * 3 + 1] = d.y * halfWidths[i];
            s[i * 3 + 2] = d.z * halfWidths[i];
        }
        for (int i = 0; i < n; i++) {
            float a0 = alphas[i], a1 = alphas[i + 1];
            if (a0 <= 0.002f && a1 <= 0.002f) continue;
            softSpan(buffer, cam, pts[i], pts[i + 1], s, i, colors[i], colors[i + 1], a0, a1);
        }
    }

    /** Two quads per span, each fading from the spine out to one transparent edge. */
    private static void softSpan(VertexConsumer buffer, Vec3 cam, Vec3 p, Vec3 q, double[] s, int i,
                                 int c0, int c1, float a0, float a1) {
        int a = i * 3, b = a + 3;
        // The first quad runs from the -side edge (alpha 0) to the spine and the second from the
        // spine to the +side edge, so alpha peaks along the centre line.
        vertex(buffer, cam, p.x - s[a], p.y - s[a + 1], p.z - s[a + 2], c0, 0f);
        vertex(buffer, cam, p.x, p.y, p.z, c0, a0);
        vertex(buffer, cam, q.x, q.y, q.z, c1, a1);
        vertex(buffer, cam, q.x - s[b], q.y - s[b + 1], q.z - s[b + 2], c1, 0f);
        vertex(buffer, cam, p.x, p.y, p.z, c0, a0);
        vertex(buffer, cam, p.x + s[a], p.y + s[a + 1], p.z + s[a + 2], c0, 0f);
        vertex(buffer, cam, q.x + s[b], q.y + s[b + 1], q.z + s[b + 2], c1, 0f);
        vertex(buffer, cam, q.x, q.y, q.z, c1, a1);
    }

    /**
     * Per-point side offsets as x, y, z triples: perpendicular to the path and to
     * the camera forward, scaled to half the width. Falls back on camera-up where
     * the path runs along the view.
     */
    private static double[] faceSides(Vec3[] pts, float[] widths, Vector3f camLeft, Vector3f camUp) {
        int n = pts.length - 1;
        double[] s = new double[(n + 1) * 3];
        double cx = camLeft.y * camUp.z - camLeft.z * camUp.y;
        double cy = camLeft.z * camUp.x - camLeft.x * camUp.z;
        double cz = camLeft.x * camUp.y - camLeft.y * camUp.x;
        for (int i = 0; i <= n; i++) {
            // Interior points use central differences; endpoints use their one adjacent span.
            Vec3 a = i == 0 ? pts[0] : i == n ? pts[n - 1] : pts[i - 1];
            Vec3 b = i == 0 ? pts[1] : i == n ? pts[n] : pts[i + 1];
            double tx = b.x - a.x, ty = b.y - a.y, tz = b.z - a.z;
            double sx = ty * cz - tz * cy, sy = tz * cx - tx * cz, sz = tx * cy - ty * cx;
            double l2 = sx * sx + sy * sy + sz * sz;
            // A path running along the view falls back on camera-up, which is already unit length.
            if (l2 < 1e-12) {
                sx = camUp.x; sy = camUp.y; sz = camUp.z;
            } else {
                double l = Math.sqrt(l2);
                sx /= l; sy /= l; sz /= l;
            }
            double h = widths[i] / 2.0;
            s[i * 3] = sx * h;
            s[i * 3 + 1] = sy * h;
            s[i * 3 + 2] = sz * h;
        }
        return s;
    }

    /**
     * {@code points} spikes fanned around {@code center} in the screen plane,
     * starting along {@code axis}; every other spike is {@code ratio} times as
     * long.
     */
    public static void star(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 center,
                            Vec3 axis, float length, float halfWidth, int color, int tipColor, float alpha,
                            int points, float ratio) {
        double cx = camLeft.y * camUp.z - camLeft.z * camUp.y;
        double cy = camLeft.z * camUp.x - camLeft.x * camUp.z;
        double cz = camLeft.x * camUp.y - camLeft.y * camUp.x;
        double l2 = axis.lengthSqr();
        double ax, ay, az;
        if (l2 > 1e-12) {
            double l = Math.sqrt(l2);
            ax = axis.x / l; ay = axis.y / l; az = axis.z / l;
        } else {
            ax = camUp.x; ay = camUp.y; az = camUp.z;
        }
        // Project the axis into the screen plane.
        double d = ax * cx + ay * cy + az * cz;
        double px = ax - cx * d, py = ay - cy * d, pz = az - cz * d;
        double p2 = px * px + py * py + pz * pz;
        if (p2 > 1e-12) {
            double l = Math.sqrt(p2);
            ax = px / l; ay = py / l; az = pz / l;
        } else {
            ax = camUp.x; ay = camUp.y; az = camUp.z;
        }
        // ox, oy, oz is the screen-plane direction 90 degrees from the axis.
        double ox = cy * az - cz * ay, oy = cz * ax - cx * az, oz = cx * ay - cy * ax;
        double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
        if (ol > 1e-12) { ox /= ol; oy /= ol; oz /= ol; }
        for (int k = 0; k < points; k++) {
            double ang = Math.PI * 2 * k / points;
            double c = Math.cos(ang), s = Math.sin(ang);
            // Even spikes are full length and odd ones ratio times as long; an odd point count
            // puts two short-or-long spikes next to each other at the seam.
            double ln = length * (k % 2 == 0 ? 1.0 : ratio);
            Vec3 tip = new Vec3(center.x + (ax * c + ox * s) * ln, center.y + (ay * c + oy * s) * ln,
                                center.z + (az * c + oz * s) * ln);
            spike(buffer, cam, camLeft, camUp, center, tip, halfWidth, color, tipColor, alpha);
        }
    }

    /**
     * A crescent sheet of {@code arcDeg} degrees around {@code center} in the
     * plane normal to {@code axis}, centred on {@code fwd} and thickest in the
     * middle.
     */
    public static void crescentBlade(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis, Vec3 fwd,
                                     float radius, float thickness, float arcDeg, int color, float alpha) {
        Vec3 n = axis.lengthSqr() < 1e-9 ? WORLD_UP : axis.normalize();
        // fwd is projected onto the plane normal to the axis; if it is parallel to the axis, the
        // frame's u is used.
        Vec3 f = fwd.subtract(n.scale(fwd.dot(n)));
        if (f.lengthSqr() < 1e-9) f = frame(n)[0];
        f = f.normalize();
        Vec3 g = n.cross(f).normalize();
        // About one segment per 6 degrees with a floor of 8, e.g. 120 degrees gives 20.
        int segs = Math.max(8, (int) (arcDeg / 6f));
        double arc = Math.toRadians(arcDeg);
        Vec3[] pts = new Vec3[segs + 1];
        Vec3[] sides = new Vec3[segs + 1];
        float[] hw = new float[segs + 1];
        int[] colors = new int[segs + 1];
        float[] alphas = new float[segs + 1];
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            double ang = -arc / 2 + arc * t;
            Vec3 dir = f.scale(Math.cos(ang)).add(g.scale(Math.sin(ang)));
            // The exponent 0.7 widens the middle; the ends go to 0, held at 2% thickness by the
            // clamp below.
            float taper = (float) Math.pow(Math.sin(Math.PI * t), 0.7);
            pts[i] = center.add(dir.scale(radius));
            sides[i] = dir;
            hw[i] = thickness * 0.5f * Math.max(0.02f, taper);
            colors[i] = color;
            // Ends keep 35% alpha even where the taper is zero.
            alphas[i] = alpha * (0.35f + 0.65f * taper);
        }
        sheet(buffer, cam, pts, sides, hw, colors, alphas);
    }

    /**
     * A curved fang from {@code base} to {@code tip}, bowed by {@code curve}: four
     * overlapping shards along a quadratic curve, narrowing toward a paler tip.
     */
    public static void fang(VertexConsumer buffer, Vec3 cam, Vec3 base, Vec3 tip, Vec3 curve, float w0,
                            int color, float alpha) {
        Vec3 mid = base.add(tip).scale(0.5).add(curve);
        Vec3 roll = curve.lengthSqr() < 1e-9 ? null : curve;
        // Toward white.
        int tipColor = lerpColor(color, 0xFFFFFFFF, 0.35f);
        int segs = 4;
        Vec3 prev = base;
        for (int i = 1; i <= segs; i++) {
            double t = (double) i / segs;
            double u = 1 - t;
            Vec3 next = base.scale(u * u).add(mid.scale(2 * u * t)).add(tip.scale(t * t));
            // Inner shards overshoot so they overlap the next one.
            Vec3 end = i == segs ? next : prev.add(next.subtract(prev).scale(1.35));
            // Shard widths step w0, 0.75w0, 0.5w0, 0.25w0.
            float w = w0 * (1f - (float) (i - 1) / segs);
            shard(buffer, cam, prev, end, w, roll, color, i == segs ? tipColor : color, alpha);
            prev = next;
        }
    }

    /**
     * Fills {@code out} with unit side vectors for {@code count} points packed in
     * {@code pts} as x, y, z triples: perpendicular to the path and to the ray
     * from the camera, kept on a consistent side from point to point.
     */
    public static void eyeSides(double[] pts, int count, Vec3 cam, double[] out) {
        for (int i = 0; i < count; i++) {
            int o = i * 3;
            // Neighbours are clamped to the array, so the ends use one-sided differences.
            int i0 = Math.max(i - 1, 0) * 3;
            int i1 = Math.min(i + 1, count - 1) * 3;
            double tx = pts[i1] - pts[i0], ty = pts[i1 + 1] - pts[i0 + 1], tz = pts[i1 + 2] - pts[i0 + 2];
            double vx = pts[o] - cam.x, vy = pts[o + 1] - cam.y, vz = pts[o + 2] - cam.z;
            double sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx;
            double ln = Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (ln < 1e-6) {
                // Degenerate: reuse the previous side, or a horizontal one at the start.
                if (i > 0) {
                    out[o] = out[o - 3];
                    out[o + 1] = out[o - 2];
                    out[o + 2] = out[o - 1];
                    continue;
                }
                // The horizontal side is perpendicular to the tangent in XZ; a vertical tangent
                // leaves ln at 1e-9, so the side is near zero.
                sx = -tz; sy = 0; sz = tx;
                ln = Math.max(1e-9, Math.sqrt(sx * sx + sz * sz));
            }
            sx /= ln; sy /= ln; sz /= ln;
            // Flipping to agree with the previous side stops the band twisting where the cross
            // product changes sign.
            if (i > 0 && sx * out[o - 3] + sy * out[o - 2] + sz * out[o - 1] < 0) {
                sx = -sx; sy = -sy; sz = -sz;
            }
            out[o] = sx;
            out[o + 1] = sy;
            out[o + 2] = sz;
        }
    }

    /**
     * A band along {@code pts} split into lanes across its width: {@code lanes}
     * are offsets in half-widths, {@code gains} scale alpha at each lane edge and
     * {@code rimMix} blends toward {@code rims}. {@code shifts}, {@code rims} and
     * {@code rimMix} may be null.
     */
    public static void eyeBand(VertexConsumer b, Vec3 cam, double[] pts, double[] sides, int count, float[] widths,
                               double[] shifts, int[] colors, int[] rims, float[] alphas, float[] lanes,
                               float[] gains, float[] rimMix) {
        for (int i = 0; i + 1 < count; i++) {
            float a0 = alphas[i], a1 = alphas[i + 1];
            if (a0 <= 0.003f && a1 <= 0.003f) continue;
            int p = i * 3, q = p + 3;
            double h0 = widths[i] * 0.5, h1 = widths[i + 1] * 0.5;
            double o0 = shifts == null ? 0 : shifts[i];
            double o1 = shifts == null ? 0 : shifts[i + 1];
            // Each pair of neighbouring lanes forms one quad across the band; lanes and gains must
            // be equally long.
            for (int k = 0; k + 1 < lanes.length; k++) {
                float g0 = gains[k], g1 = gains[k + 1];
                if (g0 <= 0f && g1 <= 0f) continue;
                double p0 = o0 + lanes[k] * h0, p1 = o0 + lanes[k + 1] * h0;
                double q0 = o1 + lanes[k] * h1, q1 = o1 + lanes[k + 1] * h1;
                // Rim blending runs only when both rimMix and rims are given; otherwise the base
                // colours are used.
                float m0 = rimMix != null && rims != null ? rimMix[k] : 0f;
                float m1 = rimMix != null && rims != null ? rimMix[k + 1] : 0f;
                int cp0 = m0 > 0f ? lerpColor(colors[i], rims[i], m0) : colors[i];
                int cp1 = m1 > 0f ? lerpColor(colors[i], rims[i], m1) : colors[i];
                int cq0 = m0 > 0f ? lerpColor(colors[i + 1], rims[i + 1], m0) : colors[i + 1];
                int cq1 = m1 > 0f ? lerpColor(colors[i + 1], rims[i + 1], m1) : colors[i + 1];
                quadShaded(b, cam,
                           pts[p] + sides[p] * p0, pts[p + 1] + sides[p + 1] * p0, pts[p + 2] + sides[p + 2] * p0, cp0, a0 * g0,
                           pts[p] + sides[p] * p1, pts[p + 1] + sides[p + 1] * p1, pts[p + 2] + sides[p + 2] * p1, cp1, a0 * g1,
                           pts[q] + sides[q] * q1, pts[q + 1] + sides[q + 1] * q1, pts[q + 2] + sides[q + 2] * q1, cq1, a1 * g1,
                           pts[q] + sides[q] * q0, pts[q + 1] + sides[q + 1] * q0, pts[q + 2] + sides[q + 2] * q0, cq0, a1 * g0);
            }
        }
    }

    /**
     * A double-sided faceted plate: a {@code sides}-gon rim around {@code center}
     * rising to a nose {@code fore} along {@code axis} and falling to a darker tail
     * {@code aft} behind it.
     */
    public static void plate(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis, Vec3 roll, float radius,
                             float fore, float aft, int sides, int rimColor, int apexColor, float alpha) {
        if (sides < 3) sides = 3;
        Vec3[] f = frame(axis, roll);
        // The nose/tail axis is normalised separately; frame falls back to +Y on a zero axis in
        // the same way.
        Vec3 a = axis.lengthSqr() < 1e-9 ? WORLD_UP : axis.normalize();
        Vec3 nose = center.add(a.scale(fore));
        Vec3 tail = center.subtract(a.scale(aft));
        for (int i = 0; i < sides; i++) {
            double t0 = (Math.PI * 2 / sides) * i, t1 = (Math.PI * 2 / sides) * (i + 1);
            Vec3 p0 = center.add(f[0].scale(Math.cos(t0) * radius)).add(f[1].scale(Math.sin(t0) * radius));
            Vec3 p1 = center.add(f[0].scale(Math.cos(t1) * radius)).add(f[1].scale(Math.sin(t1) * radius));
            // The shades cycle every four sides, using the shard facet pattern.
            float shade = SHARD_FACE[i & 3];
            int edge = facet(rimColor, shade);
            int point = facet(apexColor, shade);
            int back = facet(rimColor, shade * 0.6f);
            vertex(buffer, cam, p0.x, p0.y, p0.z, edge, alpha);
            vertex(buffer, cam, p1.x, p1.y, p1.z, edge, alpha);
            vertex(buffer, cam, nose.x, nose.y, nose.z, point, alpha);
            vertex(buffer, cam, nose.x, nose.y, nose.z, point, alpha);
            // The back half uses 60% of the rim shade for all three vertices, so the tail reads
            // darker.
            vertex(buffer, cam, p0.x, p0.y, p0.z, back, alpha);
            vertex(buffer, cam, p1.x, p1.y, p1.z, back, alpha);
            vertex(buffer, cam, tail.x, tail.y, tail.z, back, alpha);
            vertex(buffer, cam, tail.x, tail.y, tail.z, back, alpha);
        }
    }

    /** The rim points of {@link #plate}, with the first repeated at the end to close the loop. */
    public static Vec3[] plateRim(Vec3 center, Vec3 axis, Vec3 roll, float radius, int sides) {
        if (sides < 3) sides = 3;
        Vec3[] f = frame(axis, roll);
        Vec3[] pts = new Vec3[sides + 1];
        for (int i = 0; i < sides; i++) {
            double t = (Math.PI * 2 / sides) * i;
            pts[i] = center.add(f[0].scale(Math.cos(t) * radius)).add(f[1].scale(Math.sin(t) * radius));
        }
        // The closing point is the same instance as pts[0], not a copy.
        pts[sides] = pts[0];
        return pts;
    }
}
