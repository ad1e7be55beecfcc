package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Storm world visuals — a ring of fog shells around the footprint, a ground
 * flurry, a dark cloud cap, orbiting essence arcs and flashes in the cap.
 */
public final class StormFx {

    private StormFx() {}

    /**
     * Keyed by server storm id; every access here is unsynchronised, so sync, remove and the
     * render passes are expected to run on one thread.
     */
    private static final Map<Integer, StormData> STORMS = new HashMap<>();

    /** storms farther than this (plus their radius) are not drawn. */
    private static final double CULL_DISTANCE = 340;
    /** nearby storms get denser fog and more motes. */
    private static final double LOD_DISTANCE = 170;

    /** colour of the cloud-cap puffs. */
    private static final int CAP_COLOR = 0x24242b;
    private static final float FOG_REACH = 7f;
    private static final float FOG_FLOW_TICKS = 95f;
    private static final float CHURN = 1.8f;
    private static final float FOG_FADE_START = 0.3f;
    private static final float MAX_SKIRT = 170f;
    private static Matrix4f matrix = new Matrix4f();

    /** Sets the matrix used by the following renderFog/renderEssence calls. */
    public static void begin(Matrix4f viewMatrix) {
        // The reference is stored, not copied, so later changes to viewMatrix affect vertices
        // emitted after this call.
        matrix = viewMatrix;
    }

    static Matrix4f matrix() {
        return matrix;
    }

    public static void sync(int id, int typeId, double x, double y, double z,
                            float radius, float height, float velX, float velZ, float intensity) {
        StormData storm = STORMS.get(id);
        // A storm whose template changes is rebuilt, because its colours are final and derived
        // from the type; its position glide restarts from the new target.
        if (storm == null || storm.typeId != typeId) {
            storm = new StormData(id, typeId);   // new storm or template changed
            STORMS.put(id, storm);
        }
        storm.sync(x, y, z, radius, height, velX, velZ, intensity);
    }

    public static void remove(int id) {
        STORMS.remove(id);
    }

    public static void clearAll() {
        STORMS.clear();
    }

    /**
     * Is this 3-D point INSIDE a live storm's footprint (horizontal distance from
     * the centre within the radius, vertically from 8 blocks below the centre up
     * to the storm height)? Returns the first such storm, or null.
     */
    public static StormData stormAt(Vec3 pos) {
        for (StormData storm : STORMS.values()) {
            Vec3 c = storm.center();
            // vertical band check first
            if (pos.y < c.y - 8 || pos.y > c.y + storm.height) {
                continue;
            }
            double dx = pos.x - c.x;
            double dz = pos.z - c.z;
            if (dx * dx + dz * dz <= storm.radius * storm.radius) {
                return storm;
            }
        }
        return null;
    }

    /**
     * How deep {@code pos} sits inside the storm's edge, horizontally: 0 at or
     * outside the radius, rising to 1 once 12 blocks inside.
     */
    public static float veilDepth(StormData storm, Vec3 pos) {
        Vec3 c = storm.center();
        double dx = pos.x - c.x;
        double dz = pos.z - c.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // width of the edge band, in blocks
        float wall = 12f;
        // Example: radius 40 and distance 34 gives (40-34)/12 = 0.5.
        float t = (float) ((storm.radius - dist) / wall);
        return Math.max(0f, Math.min(1f, t));
    }

    /* ---------------------------------------------------------------- fog */

    /**
     * Fog pass: the ring wall, the ground flurry (skipped in the tutorial
     * dimension) and the cloud cap for every storm within cull distance.
     */
    public static void renderFog(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up) {
        if (STORMS.isEmpty()) {
            return;
        }
        float t = FxClock.ticks();
        boolean tutorial = inTutorial();
        for (StormData storm : STORMS.values()) {
            Vec3 c = storm.center();
            double dist = cam.distanceTo(c);
            // Culling accounts for the radius, so a large storm stays drawn while its edge is
            // still within 340 blocks.
            if (dist > CULL_DISTANCE + storm.radius) {
                continue;
            }
            boolean near = dist < LOD_DISTANCE + storm.radius;
            ringWall(buffer, cam, storm, c, t, near);
            // no ground flurry in the tutorial dimension
            if (!tutorial) {
                groundFlurry(buffer, cam, left, up, storm, c, t, near);
            }
            cloudCap(buffer, cam, left, up, storm, c, t, near);
        }
    }

    /** True when the client is in the primecombat:tutorial dimension. */
    private static boolean inTutorial() {
        ClientLevel level = Minecraft.getInstance().level;
        // Both checks are needed; a matching path in another namespace is still drawn with the
        // flurry.
        return level != null && "primecombat".equals(level.dimension().location().getNamespace())
                && "tutorial".equals(level.dimension().location().getPath());
    }

    /**
     * The mist wall standing just outside the storm radius: several shells
     * that drift outward over time and fade in and out, each a ring of
     * vertical bands running from the ground skirt up to a noisy crown.
     */
    private static void ringWall(VertexConsumer buffer, Vec3 cam, StormData storm,
                                 Vec3 c, float t, boolean near) {
        int segments = near ? 72 : 40;
        int shells = near ? 6 : 3;
        int bands = near ? 5 : 3;
        // The wall starts 6 blocks below the centre so it meets the ground; the skirt then lowers
        // it further to the terrain.
        float base = (float) c.y - 6;
        float top = storm.height;
        float shellAlpha = 0.5f * storm.intensity;

        // One more sample than segments, so segment i can read foot[i + 1] on the closing segment.
        float[] foot = groundSkirt(storm, c, base, segments);

        // weaker storms push the wall further out
        float decay = 1f - storm.intensity;
        float spread = decay * 6f;

        for (int s = 0; s < shells; s++) {
            // Offsetting each shell by s/shells spaces them evenly through the 95-tick cycle, so
            // one shell is always fading in while another fades out.
            float phase = frac(t / FOG_FLOW_TICKS + (float) s / shells);
            float outset = phase * FOG_REACH + spread;

            float spin = t * (0.010f + s * 0.0026f);
            // A shell fades in over the first 10% of its cycle and fades out from 30% to the end.
            float born = smooth(phase / 0.10f);
            float gone = 1f - smooth((phase - FOG_FADE_START) / (1f - FOG_FADE_START));
            float life = born * gone;
            if (life <= 0.01f) {
                continue;
            }

            for (int i = 0; i < segments; i++) {
                float a0 = (float) (Math.PI * 2 / segments) * i;
                float a1 = (float) (Math.PI * 2 / segments) * (i + 1);
                // Churn is scaled by phase, so fresh shells hug the radius and older ones grow
                // ragged as they drift out.
                float churn0 = (noise(a0 * 2.4f + spin * 6f, s * 31 + 3) * 0.5f + 0.5f) * CHURN * phase;
                float churn1 = (noise(a1 * 2.4f + spin * 6f, s * 31 + 3) * 0.5f + 0.5f) * CHURN * phase;
                float r0 = storm.radius + outset + churn0;
                float r1 = storm.radius + outset + churn1;
                // noisy crown height along the ring
                float crown0 = base + top * (0.82f + 0.30f * noise(a0 * 1.7f - spin * 4f, s * 17 + 9));
                float crown1 = base + top * (0.82f + 0.30f * noise(a1 * 1.7f - spin * 4f, s * 17 + 9));

                float foot0 = foot[i];
                float foot1 = foot[i + 1];

                for (int b = 0; b < bands; b++) {
                    float f0 = (float) b / bands;
                    float f1 = (float) (b + 1) / bands;
                    // Upper bands fade toward the crown, down to 45% opacity at the top.
                    float fade0 = 1f - f0 * f0 * 0.55f;
                    float fade1 = 1f - f1 * f1 * 0.55f;
                    // rolling columnar clumps along the height + along the ring
                    float turb = 0.72f + 0.42f * noise(a0 * 3.1f + f0 * 2f + spin * 9f, s * 53 + b);
                    float alpha = shellAlpha * turb * life;

                    // bands interpolate from the ground (foot) to the crown
                    float y0f0 = foot0 + (crown0 - foot0) * f0;
                    float y0f1 = foot0 + (crown0 - foot0) * f1;
                    float y1f0 = foot1 + (crown1 - foot1) * f0;
                    float y1f1 = foot1 + (crown1 - foot1) * f1;

                    // Vertices go bottom, top, top, bottom so quad() gives fade0 to the lower pair
                    // and fade1 to the upper pair.
                    quad(buffer, cam,
                            c.x + Math.cos(a0) * r0, y0f0, c.z + Math.sin(a0) * r0,
                            c.x + Math.cos(a0) * r0, y0f1, c.z + Math.sin(a0) * r0,
                            c.x + Math.cos(a1) * r1, y1f1, c.z + Math.sin(a1) * r1,
                            c.x + Math.cos(a1) * r1, y1f0, c.z + Math.sin(a1) * r1,
                            storm.fogColor, alpha * fade0, alpha * fade1);
                }
            }
        }
    }

    /**
     * Flurry over the terrain — puffs travelling OUT from the centre, growing
     * as they go and fading out near the radius.
     */
    private static void groundFlurry(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                     StormData storm, Vec3 c, float t, boolean near) {
        int count = near ? 84 : 34;
        for (int i = 0; i < count; i++) {
            float seed = hash(i * 7 + 11);
            // Each puff goes from centre to radius in about 238 ticks (1/0.0042), and the seed
            // staggers the puffs.
            float phase = frac(t * 0.0042f + seed);
            float dist = phase * storm.radius;
            float angle = seed * Mth.TWO_PI + noise(phase * 2.2f + i, i * 5) * 0.55f;
            double x = c.x + Math.cos(angle) * dist;
            double z = c.z + Math.sin(angle) * dist;
            double y = c.y + 0.6 + noise(phase * 3f + i, i * 13) * 1.4f;

            // quick fade-in near the centre, fade-out over the last stretch
            float in = Math.min(1f, phase * 6f);
            // The fade-out covers the last 28% of the trip, so puffs vanish just before the rim.
            float out = 1f - smooth(Math.max(0, (phase - 0.72f) / 0.28f));
            float alpha = 0.34f * in * out * storm.intensity;
            if (alpha <= 0.01f) {
                continue;
            }
            float size = 2.2f + phase * 5.4f; // grows as it sweeps out

            puff(buffer, cam, left, up, x, y, z, size, storm.groundColor, alpha);
        }
    }

    private static void cloudCap(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                 StormData storm, Vec3 c, float t, boolean near) {
        int count = near ? 110 : 44;
        float decay = 1f - storm.intensity;
        // the cap overhangs the fog wall, more so (and higher) for weaker storms
        float ringOuter = storm.radius + FOG_REACH;
        // The cap extends past the outermost fog shell, by 8% at full intensity up to 38% at zero.
        float overhang = ringOuter * (1.08f + decay * 0.30f);
        float capBase = (float) c.y + storm.height * 0.92f + decay * 12f;
        float capHeight = 24f + decay * 10f;

        for (int i = 0; i < count; i++) {
            float sa = hash(i * 3 + 1);
            float sr = hash(i * 3 + 2);
            float sy = hash(i * 3 + 3);

            float angle = sa * Mth.TWO_PI + t * 0.0015f;
            // The square root makes the area density even; a plain linear radius would bunch puffs
            // at the centre.
            float radial = (float) Math.sqrt(sr) * overhang;      // uniform over the disc
            double x = c.x + Math.cos(angle) * radial + noise(t * 0.006f + i, i * 3) * 3;
            double z = c.z + Math.sin(angle) * radial + noise(t * 0.006f + i, i * 7) * 3;
            double y = capBase + sy * capHeight; // band above the footprint

            float size = 7.5f + hash(i * 3 + 5) * 8.5f;
            // dark cumulus — large and heavy so the storm can't be missed
            float alpha = 0.42f * storm.intensity * (0.7f + 0.3f * noise(t * 0.01f + i, i * 11));
            puff(buffer, cam, left, up, x, y, z, size, CAP_COLOR, alpha);
        }
    }

    /* ----------------------------------------------------------- essence */

    /**
     * Essence pass: orbiting arcs along the ring, looping filaments inside
     * the storm, and flashes in the cap, all in the storm's essence colour.
     */
    public static void renderEssence(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up) {
        if (STORMS.isEmpty()) {
            return;
        }
        float t = FxClock.ticks();
        for (StormData storm : STORMS.values()) {
            Vec3 c = storm.center();
            double dist = cam.distanceTo(c);
            if (dist > CULL_DISTANCE + storm.radius) {
                continue;
            }
            boolean near = dist < LOD_DISTANCE + storm.radius;
            ringEssence(buffer, cam, left, up, storm, c, t, near);
            interiorEssence(buffer, cam, left, up, storm, c, t, near);

            // Flashes do not use the near/far level of detail and always draw six candidates.
            capFlashes(buffer, cam, left, up, storm, c, t);
        }
    }

    /**
     * Arcs orbiting the storm centre just outside the radius at varied
     * heights, each drawn as a short trailing segment, with a radial wobble
     * and a vertical bob.
     */
    private static void ringEssence(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                    StormData storm, Vec3 c, float t, boolean near) {
        int count = near ? 90 : 30;
        for (int i = 0; i < count; i++) {
            float seed = hash(i * 9 + 5);
            float speed = 0.03f + seed * 0.022f;               // angular velocity
            float angle = seed * Mth.TWO_PI + t * speed;       // orbital phase
            // The trail start lags 3.2 ticks of rotation behind the head, so faster arcs leave
            // longer trails.
            float prev = angle - speed * 3.2f;              // a few ticks of arc -> trail
            float outset = hash(i * 9 + 6) * (FOG_REACH * 0.55f);
            float wob = (noise(angle * 2f + t * 0.02f, i) * 0.5f + 0.5f) * 1.6f;
            float r = storm.radius + outset + wob;
            float h = (0.06f + hash(i * 9 + 7) * 0.86f) * storm.height;
            float bob = noise(t * 0.02f + i, i * 19) * 2.2f;   // vertical meander

            double y = c.y - 4 + h + bob;
            Vec3 a = new Vec3(c.x + Math.cos(prev) * r, y, c.z + Math.sin(prev) * r);
            Vec3 b = new Vec3(c.x + Math.cos(angle) * r, y, c.z + Math.sin(angle) * r);

            float alpha = (0.45f + 0.45f * noise(t * 0.05f + i * 2, i * 23)) * storm.intensity;
            float width = 0.35f + hash(i * 9 + 8) * 0.75f;
            // a wide faint halo under a narrow bright core
            FxGeometry.segment(buffer, cam, left, up, a, b, width * 2.4f,
                    storm.essenceColor, alpha * 0.28f);
            FxGeometry.segment(buffer, cam, left, up, a, b, width,
                    storm.essenceColor, alpha);
        }
    }

    /**
     * Filaments inside the storm: small loops spinning around anchor points
     * scattered through the interior, concentrated toward the centre.
     */
    private static void interiorEssence(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                        StormData storm, Vec3 c, float t, boolean near) {
        int count = near ? 30 : 12;
        Vec3 heading = storm.driftHeading();
        if (heading == null) {
            // A still storm has no heading, so a fixed X axis keeps the loop plane defined.
            heading = new Vec3(1, 0, 0);
        }
        Vec3 axisA = heading;
        // second loop axis: sideways to the drift, tilted upward
        Vec3 axisB = new Vec3(-heading.z, 0.55, heading.x).normalize();
        float interior = storm.radius * 0.82f;

        for (int i = 0; i < count; i++) {
            float sa = hash(i * 11 + 2);
            float sr = hash(i * 11 + 3);
            float sy = hash(i * 11 + 4);

            float wa = sa * Mth.TWO_PI + noise(t * 0.003f + i, i * 29) * 1.2f;
            // The square root spreads anchors evenly by area within 82% of the radius.
            float wr = (float) Math.sqrt(sr) * interior;
            double ax = c.x + Math.cos(wa) * wr;
            double az = c.z + Math.sin(wa) * wr;
            double ay = c.y + 3 + sy * (storm.height * 0.72f);

            float orbitR = 2.4f + hash(i * 11 + 6) * 5.2f;    // loop size around the anchor
            float speed = 0.10f + hash(i * 11 + 7) * 0.09f;   // fast spin: reads as motion
            float ang = hash(i * 11 + 8) * Mth.TWO_PI + t * speed;
            float ang0 = ang - speed * 2.6f;

            Vec3 p1 = orbitPoint(ax, ay, az, axisA, axisB, ang, orbitR);
            Vec3 p0 = orbitPoint(ax, ay, az, axisA, axisB, ang0, orbitR);
            float alpha = (0.20f + 0.28f * noise(t * 0.04f + i, i * 37)) * storm.intensity;
            float width = 0.22f + hash(i * 11 + 9) * 0.4f;
            // same halo + core layering as the ring arcs
            FxGeometry.segment(buffer, cam, left, up, p0, p1, width * 2.8f,
                    storm.essenceColor, alpha * 0.25f);
            FxGeometry.segment(buffer, cam, left, up, p0, p1, width,
                    storm.essenceColor, alpha);
        }
    }

    /** a point on a small loop orbiting around an arbitrary anchor position. */
    private static Vec3 orbitPoint(double ax, double ay, double az, Vec3 axisA, Vec3 axisB,
                                   float angle, float r) {
        double ca = Math.cos(angle) * r;
        double sa = Math.sin(angle) * r;
        return new Vec3(ax + axisA.x * ca + axisB.x * sa,
                ay + axisA.y * ca + axisB.y * sa,
                az + axisA.z * ca + axisB.z * sa);
    }

    /**
     * Flashes in the cap: six independent cycles, each flashing briefly at
     * the start of its period as a bright spark above the storm.
     */
    private static void capFlashes(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                   StormData storm, Vec3 c, float t) {
        float capBase = (float) c.y + storm.height * 0.92f;
        for (int k = 0; k < 6; k++) {
            float period = 90f + hash(k * 17 + 1) * 130f;         // 90-220 ticks per cycle
            // The hash offset desynchronises the six cycles; each flashes only during the first 7%
            // of its period, e.g. about 6 ticks of a 90-tick cycle.
            float phase = frac((t + hash(k * 17 + 2) * period) / period);
            // sharp strike at the head of the cycle, gone the rest of it
            float flash = 1f - smooth(Math.min(1f, phase / 0.07f));
            if (phase > 0.07f || flash <= 0.02f) {
                continue;
            }
            float sa = hash(k * 17 + 3);
            float sr = hash(k * 17 + 4);
            // position spread across the footprint
            float angle = sa * Mth.TWO_PI;
            // The 1.05 factor lets flashes land slightly beyond the radius.
            float radial = (float) Math.sqrt(sr) * storm.radius * 1.05f;
            double x = c.x + Math.cos(angle) * radial;
            double z = c.z + Math.sin(angle) * radial;
            // height spread above the cap base
            double y = capBase + 4.0 + hash(k * 17 + 5) * 16.0;
            float alpha = flash * 0.85f * storm.intensity;
            float size = 9f + hash(k * 17 + 6) * 9f;

            FxGeometry.spark(buffer, cam, left, up, x, y, z, size,
                    storm.essenceColor, storm.essenceColor, alpha);
        }
    }

    /* ------------------------------------------------------------ shapes */

    /** cloud puff: a camera-facing square plus a larger, fainter one around it. */
    private static void puff(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                             double x, double y, double z, float size, int color, float alpha) {
        // The halo is drawn before the core so the core's colour lands on top under ordinary alpha
        // blending.
        billboard(buffer, cam, left, up, x, y, z, size * 1.55f, color, alpha * 0.42f);
        billboard(buffer, cam, left, up, x, y, z, size, color, alpha);
    }

    private static void billboard(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                  double x, double y, double z, float s, int color, float alpha) {
        quad(buffer, cam,
                x - left.x * s - up.x * s, y - left.y * s - up.y * s, z - left.z * s - up.z * s,
                x - left.x * s + up.x * s, y - left.y * s + up.y * s, z - left.z * s + up.z * s,
                x + left.x * s + up.x * s, y + left.y * s + up.y * s, z + left.z * s + up.z * s,
                x + left.x * s - up.x * s, y + left.y * s - up.y * s, z + left.z * s - up.z * s,
                color, alpha, alpha);
    }

    /** One planar quad; per-pair alpha gives vertical fade gradients. */
    private static void quad(VertexConsumer buffer, Vec3 cam,
                             double x0, double y0, double z0, double x1, double y1, double z1,
                             double x2, double y2, double z2, double x3, double y3, double z3,
                             int color, float alphaA, float alphaB) {
        vertex(buffer, cam, x0, y0, z0, color, alphaA);
        vertex(buffer, cam, x1, y1, z1, color, alphaB);
        vertex(buffer, cam, x2, y2, z2, color, alphaB);
        vertex(buffer, cam, x3, y3, z3, color, alphaA);
    }

    private static void vertex(VertexConsumer buffer, Vec3 cam,
                               double x, double y, double z, int color, float alpha) {
        // Positions are made relative to the camera before the float cast, so large world
        // coordinates keep their precision.
        buffer.addVertex(matrix, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z))
                .setColor(FxGeometry.red(color), FxGeometry.green(color), FxGeometry.blue(color), alpha);
    }

    /**
     * Ground height around the rim: the terrain surface where it lies below
     * {@code base} (and no more than MAX_SKIRT below it), otherwise
     * {@code base} itself.
     */
    private static float[] groundSkirt(StormData storm, Vec3 c, float base, int segments) {
        float[] out = new float[segments + 1];
        Level lvl = Minecraft.getInstance().level;
        for (int i = 0; i <= segments; i++) {
            float a = (float) (Math.PI * 2 / segments) * i;
            float g = base;
            if (lvl != null) {
                int gx = (int) Math.floor(c.x + Math.cos(a) * storm.radius);
                int gz = (int) Math.floor(c.z + Math.sin(a) * storm.radius);
                // Floor is used rather than a cast so negative coordinates sample the correct
                // block column.
                int gy = lvl.getHeight(Heightmap.Types.WORLD_SURFACE, gx, gz);
                // samples above the base or too far below it keep the base
                if (gy < base && gy > base - MAX_SKIRT) {
                    g = gy;
                }
            }
            out[i] = g;
        }
        return out;
    }

    /* --------------------------------------------------------------- rng */

    private static float hash(int n) {
        n = (n << 13) ^ n;
        // Integer overflow is intended; the mask clears the sign bit, so dividing by 2^31 gives a
        // value in [0, 1).
        int m = n * (n * n * 15731 + 789221) + 1376312589 & 0x7fffffff;
        return m / 2147483648f;
    }

    /** smooth 1-D value noise in [-1, 1] — gives columns organic breakup. */
    private static float noise(float x, int seed) {
        int i = (int) Math.floor(x);
        float f = x - i;
        // The smoothstep blend removes slope jumps at integer lattice points, so motion through
        // the noise does not kink.
        float u = f * f * (3 - 2 * f);
        // The lattice values span [-1, 1), and the seed offset of 57 per step separates the noise
        // streams for different seeds.
        float a = hash(i + seed * 57) * 2 - 1;
        float b = hash(i + 1 + seed * 57) * 2 - 1;
        return a + (b - a) * u;
    }

    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    private static float smooth(float t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }
}
