package com.telvivel.mod.combat.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * State of one fracture: its colours, placement, the tear geometry grown from {@code (x, z)},
 * a cached ground grid and its sound handles.
 */
final class FractureData {

    /** Index 0 is the default. */
    private static final int[] BASE_COLORS = {
            0xA8A878, 0xE24242, 0x4A90E2, 0xFFD700, 0x78C850,
            0x98D8D8, 0xC03028, 0xA040A0, 0xE0C068, 0xA890F0,
            0xF85888, 0xA8B820, 0xB8A038, 0x705898, 0x7038F8,
            0x705848, 0xB8B8D0, 0xEE99AC
    };

    /** The radius at which {@code scale} is 1. */
    static final float REFERENCE_RADIUS = 50.0F;
    /** Lower bound for {@link #weight}. */
    private static final float WEIGHT_FLOOR = 0.3F;
    /** The tear's length as a fraction of the radius. */
    private static final float CRACK_LENGTH = 0.9F;
    /** Half the crack's width at its widest, before scaling. */
    private static final float OPEN_HALF_WIDTH = 3.4F;
    /**
     * Node counts per strand; every strand needs at least 2 nodes, since positions are spread as i
     * / (nodes - 1). The spine needs at least 7, because branch roots are picked from 3 to n - 4.
     */
    private static final int SPINE_NODES = 19;
    private static final int BRANCH_NODES = 6;
    private static final int TWIG_NODES = 4;
    /** The ground grid's spacing in blocks, and how many ticks a sampled grid stays valid. */
    private static final int GRID_CELL = 4;
    private static final int GRID_REFRESH_TICKS = 40;
    /** Columns lower than this below {@code groundY} are ignored. */
    private static final double GROUND_MAX_DROP = 64.0;
    /** Sampled ground is kept at least this far below the crack. */
    private static final double GROUND_CEILING_GAP = 6.0;

    final int id;
    final int typeId;
    final int baseColor;
    final int fogColor;
    /** Saturated, bright variant of the base colour. */
    final int essenceColor;
    /** Muted variant of the base colour. */
    final int groundColor;
    /** The essence colour blended toward white. */
    final int hotColor;

    double x;
    double z;
    double groundY;
    /** Height of the crack's plane. */
    float crackY;
    float radius;
    int openTicks;
    /** {@code radius / REFERENCE_RADIUS}; widths and offsets in the tear scale with it. */
    float scale = 1.0F;
    /** {@link #scale}, but no lower than {@link #WEIGHT_FLOOR}. */
    float weight = 1.0F;
    /** Reference point for {@link #age}, set by {@link #anchor}. */
    private int anchorAge;
    private long anchorTick;
    final long firstSeen;
    long lastSeen;
    long nextWaveAt = -1L;
    /** Tick the seal began, or -1 while not sealing. */
    long sealStart = -1L;
    boolean slamFelt;
    /** The tear's centreline. */
    Strand spine;
    final List<Strand> branches = new ArrayList<>();

    private int gridOx;
    private int gridOz;
    private int gridSpan;
    private float[] grid;
    private long gridStamp;

    double fallClock;
    double fallAtSeal = Double.NaN;
    double pulsePhase;
    float lastFrame = Float.NaN;
    FractureSound hum;
    FractureSound build;
    long humRetry;
    long buildRetry;
    SoundInstance openCue;
    SoundInstance sealCue;

    /**
     * One run of the tear: a polyline with a sideways unit vector and a half-width at every node.
     */
    static final class Strand {
        final Vec3[] pts;
        final Vec3[] sides;
        final float[] half;
        /** Position along the spine (0–1) where this run starts; 0.5 for the spine itself. */
        final float originU;

        Strand(Vec3[] pts, Vec3[] sides, float[] half, float originU) {
            this.pts = pts;
            this.sides = sides;
            this.half = half;
            this.originU = originU;
        }
    }

    /**
     * Colours are derived once from the clamped type, so an out-of-range type id draws with type
     * 0's colours.
     */
    FractureData(int id, int typeId, long now) {
        this.id = id;
        this.typeId = clampType(typeId);
        baseColor = BASE_COLORS[this.typeId];
        fogColor = withHsl(baseColor, -1.0F, 0.14F); // near-black, a faint hint of the type colour
        essenceColor = withHsl(baseColor, 0.95F, 0.6F);
        groundColor = withHsl(baseColor, 0.65F, 0.38F);
        hotColor = FxGeometry.lerpColor(essenceColor, 0xFFFFFF, 0.62F);
        firstSeen = now;
        lastSeen = now;
    }

    static int clampType(int typeId) {
        return typeId >= 0 && typeId < BASE_COLORS.length ? typeId : 0;
    }

    /** The essence colour of a type, for callers that only hold its id. */
    static int essenceOf(int typeId) {
        return withHsl(BASE_COLORS[clampType(typeId)], 0.95F, 0.6F);
    }

    /** The base colour of a type. */
    static int baseOf(int typeId) {
        return BASE_COLORS[clampType(typeId)];
    }

    /**
     * True once no opening ticks remain; zero and negative counts both qualify.
     */
    boolean lesson() {
        return openTicks <= 0;
    }

    boolean sealing() {
        return sealStart >= 0L;
    }

    /**
     * A negative age is stored as 0, so age(now) is never below the time elapsed since the anchor.
     */
    void anchor(int age, long now) {
        anchorAge = Math.max(0, age);
        anchorTick = now;
    }

    /** The anchored age plus the time elapsed since the anchor. */
    double age(double now) {
        return anchorAge + (now - anchorTick);
    }

    Vec3 crackCenter() {
        return new Vec3(x, crackY, z);
    }

    /**
     * Sets the placement. The tear is regrown and the ground grid dropped only when something
     * actually changed.
     */
    void place(double x, double groundY, double z, float crackY, float radius) {
        // A missing spine always counts as moved, so the first call grows the tear even if the
        // values match the field defaults. Changes of 0.01 or less are ignored.
        boolean moved = spine == null
                || Math.abs(x - this.x) > 0.01 || Math.abs(z - this.z) > 0.01
                || Math.abs(groundY - this.groundY) > 0.01 || Math.abs(crackY - this.crackY) > 0.01F
                || Math.abs(radius - this.radius) > 0.01F;
        this.x = x;
        this.z = z;
        this.groundY = groundY;
        this.crackY = crackY;
        // Radius is floored at 1 so scale stays positive; a radius of 25 gives scale 0.5 and
        // weight 0.5, and a radius of 10 gives scale 0.2 and weight 0.3.
        this.radius = Math.max(1.0F, radius);
        this.scale = this.radius / REFERENCE_RADIUS;
        this.weight = Math.max(scale, WEIGHT_FLOOR);
        if (moved) {
            growTear();
            // Dropping the grid makes groundStale report true, so the next refresh samples around
            // the new position.
            grid = null;
        }
    }

    private void growTear() {
        // The seed depends only on the floored x and z and the type, so the same spot regrows the
        // same tear. Moves within one block, or radius and height changes alone, keep its shape
        // but rescale it.
        Random rnd = new Random(seed());
        float len = CRACK_LENGTH * radius;
        // The axis angle only needs 0 to π, since a line looks the same both ways round.
        double theta = rnd.nextDouble() * Math.PI;
        double ax = Math.cos(theta);
        double az = Math.sin(theta);
        double px = -az;
        double pz = ax;

        // The spine: a zigzag centreline across the rift, widest in the middle.
        int n = SPINE_NODES;
        Vec3[] pts = new Vec3[n];
        float[] half = new float[n];
        int zig = rnd.nextBoolean() ? 1 : -1;
        for (int k = 0; k < n; k++) {
            float u = (float) k / (n - 1);
            double along = (u - 0.5) * len;
            double env = Math.sin(Math.PI * u);
            // A flip chance of 0.78 means most neighbouring nodes sit on opposite sides, which
            // gives the zigzag.
            if (rnd.nextFloat() < 0.78F) {
                zig = -zig;
            }
            // Sideways offset is 1.8–6.6% of the length, damped by sqrt(sin) so the tips stay near
            // the axis.
            double lat = zig * (0.018 + 0.048 * rnd.nextDouble()) * len * Math.pow(env, 0.5);
            double dy = (rnd.nextDouble() * 2.0 - 1.0) * 1.3 * scale * env;
            pts[k] = new Vec3(x + ax * along + px * lat, crackY + dy, z + az * along + pz * lat);
            half[k] = (float) (OPEN_HALF_WIDTH * scale * Math.pow(env, 0.8) * (0.72 + 0.56 * rnd.nextDouble()));
        }
        // The tips close to zero width.
        half[0] = 0.0F;
        half[n - 1] = 0.0F;
        spine = new Strand(pts, sidesOf(pts), half, 0.5F);

        branches.clear();
        int count = 5 + rnd.nextInt(2);
        for (int b = 0; b < count; b++) {
            // k0 falls in 3..n-4 (3..15 for 19 nodes), which keeps k0 - 1 and k0 + 1 inside the
            // array and keeps branches away from the pinched tips.
            int k0 = 3 + rnd.nextInt(n - 6);
            // Branches alternate sides, and 30% of them flip so the pattern is not strictly
            // regular.
            int sign = b % 2 == 0 ? 1 : -1;
            if (rnd.nextFloat() < 0.3F) {
                sign = -sign;
            }
            Vec3 side = spine.sides[k0];
            // Starts 85% of the way to the crack's edge on the chosen side.
            Vec3 origin = pts[k0].add(side.scale(sign * half[k0] * 0.85));
            // Forward is the spine's own bearing there, turned part of the way toward the side it
            // leaves from.
            Vec3 tangent = pts[k0 + 1].subtract(pts[k0 - 1]);
            double baseAngle = Math.atan2(tangent.z, tangent.x);
            if (rnd.nextBoolean()) {
                baseAngle += Math.PI;
            }
            double sideAngle = Math.atan2(side.z * sign, side.x * sign);
            double turn = 0.45 + 0.6 * rnd.nextDouble();
            double angle = lerpAngle(baseAngle, sideAngle, turn);
            float blen = (float) ((0.12 + 0.2 * rnd.nextDouble()) * len);
            float startHalf = half[k0] * 0.48F;
            // originU is the branch root's position along the spine; for example k0 = 9 of 19
            // nodes gives 0.5.
            Strand branch = grow(rnd, origin, angle, blen, BRANCH_NODES, startHalf, (float) k0 / (n - 1));
            branches.add(branch);
            if (rnd.nextFloat() < 0.55F) {
                // A twig attaches at node 2 or 3 of its branch's 6 nodes, never at the root or the
                // tip.
                int j = 2 + rnd.nextInt(2);
                double twigAngle = angle + (rnd.nextBoolean() ? 1 : -1) * (0.45 + 0.5 * rnd.nextDouble());
                // The twig inherits its branch's originU, not its own position along the spine.
                branches.add(grow(rnd, branch.pts[j], twigAngle, blen * 0.42F, TWIG_NODES, branch.half[j] * 0.6F, branch.originU));
            }
        }
    }

    private Strand grow(Random rnd, Vec3 origin, double angle, float length, int nodes, float startHalf, float originU) {
        Vec3[] pts = new Vec3[nodes];
        float[] half = new float[nodes];
        double dx = Math.cos(angle);
        double dz = Math.sin(angle);
        double px = -dz;
        double pz = dx;
        for (int i = 0; i < nodes; i++) {
            float s = (float) i / (nodes - 1);
            // The first node stays exactly on the origin so the strand joins its parent without a
            // gap.
            double lat = i == 0 ? 0.0 : (rnd.nextDouble() * 2.0 - 1.0) * 0.07 * length;
            double dy = i == 0 ? 0.0 : (rnd.nextDouble() * 2.0 - 1.0) * 0.6 * scale;
            pts[i] = origin.add(dx * s * length + px * lat, dy, dz * s * length + pz * lat);
            // Width tapers linearly to zero at the last node.
            half[i] = startHalf * (1.0F - s);
        }
        return new Strand(pts, sidesOf(pts), half, originU);
    }

    private static Vec3[] sidesOf(Vec3[] pts) {
        int n = pts.length;
        Vec3[] sides = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // End nodes use a one-sided difference, because the neighbours are clamped to the
            // array.
            Vec3 a = pts[Math.max(0, i - 1)];
            Vec3 b = pts[Math.min(n - 1, i + 1)];
            double tx = b.x - a.x;
            double tz = b.z - a.z;
            double l = Math.sqrt(tx * tx + tz * tz);
            // Sides are the horizontal tangent turned 90°. Coincident neighbours fall back to +x
            // so the result is never NaN.
            sides[i] = l < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(-tz / l, 0.0, tx / l);
        }
        return sides;
    }

    /** Turns from {@code a} toward {@code b} the short way around; {@code t} is capped at 1. */
    private static double lerpAngle(double a, double b, double t) {
        // atan2 of sin and cos wraps the difference into -π..π, so the turn takes the shorter way.
        double d = Math.atan2(Math.sin(b - a), Math.cos(b - a));
        return a + d * Math.min(1.0, t);
    }

    private long seed() {
        // FNV-1a style mixing of the floored coordinates and the type.
        long h = 1469598103934665603L;
        h = (h ^ (long) Math.floor(x)) * 0x100000001B3L;
        h = (h ^ (long) Math.floor(z)) * 0x100000001B3L;
        h = (h ^ typeId) * 0x100000001B3L;
        return h;
    }

    /** Point on the spine at {@code u} in 0–1, interpolated between nodes. */
    Vec3 spineAt(float u) {
        Vec3[] p = spine.pts;
        float f = Math.max(0.0F, Math.min(1.0F, u)) * (p.length - 1);
        // Capping at length - 2 makes u = 1 land on the last segment with a fraction of 1 instead
        // of reading past the end.
        int i = Math.min(p.length - 2, (int) f);
        return p[i].lerp(p[i + 1], f - i);
    }

    Vec3 sideAt(float u) {
        Vec3[] s = spine.sides;
        // Sides are not interpolated; the nearest node's unit vector is returned, so it stays unit
        // length.
        int i = Math.round(Math.max(0.0F, Math.min(1.0F, u)) * (s.length - 1));
        return s[i];
    }

    float halfAt(float u) {
        float[] h = spine.half;
        float f = Math.max(0.0F, Math.min(1.0F, u)) * (h.length - 1);
        int i = Math.min(h.length - 2, (int) f);
        return h[i] + (h[i + 1] - h[i]) * (f - i);
    }

    /**
     * Returns the nearest spine node by horizontal distance, not the nearest point on a segment.
     */
    Vec3 crackNear(double px, double pz) {
        Vec3 best = spine.pts[0];
        double bestD = Double.MAX_VALUE;
        for (Vec3 p : spine.pts) {
            double d = (p.x - px) * (p.x - px) + (p.z - pz) * (p.z - pz);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** True when there is no ground grid yet or it is older than {@link #GRID_REFRESH_TICKS}. */
    boolean groundStale(long now) {
        return grid == null || now - gridStamp >= GRID_REFRESH_TICKS;
    }

    /** Samples the heightmap once per grid cell over the rift's area plus a margin. */
    void refreshGround(ClientLevel level, long now) {
        // One sample per 4 blocks across the diameter, plus 3 for the margin and the far edge. For
        // example, radius 50 gives 100/4 + 3 = 28 columns per axis.
        int span = (int) Math.ceil(radius * 2.0F / GRID_CELL) + 3;
        // The origin sits one cell outside the rift's bounds, so points at the edge still have
        // four surrounding samples.
        int ox = (int) Math.floor(x - radius) - GRID_CELL;
        int oz = (int) Math.floor(z - radius) - GRID_CELL;
        // The old array is reused when the span hasn't changed, to avoid reallocating on each
        // refresh.
        float[] h = grid != null && grid.length == span * span ? grid : new float[span * span];
        for (int i = 0; i < span; i++) {
            for (int j = 0; j < span; j++) {
                h[i * span + j] = sample(level, ox + i * GRID_CELL, oz + j * GRID_CELL);
            }
        }
        gridOx = ox;
        gridOz = oz;
        gridSpan = span;
        grid = h;
        gridStamp = now;
    }

    private float sample(ClientLevel level, int bx, int bz) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // Empty columns and drops of more than 64 below groundY fall back to groundY, so voids and
        // cliffs don't pull the ground down.
        if (y <= level.getMinBuildHeight() + 1 || y < groundY - GROUND_MAX_DROP) {
            return (float) groundY;
        }
        // Ground is capped at 6 below the crack plane, so terrain never rises up to the tear.
        return (float) Math.min(y, crackY - GROUND_CEILING_GAP);
    }

    /** Bilinear between the sampled columns; falls back to {@code groundY} outside the grid. */
    double groundAt(double px, double pz) {
        float[] h = grid;
        if (h == null) {
            return groundY;
        }
        double fx = (px - gridOx) / (double) GRID_CELL;
        double fz = (pz - gridOz) / (double) GRID_CELL;
        int i = (int) Math.floor(fx);
        int j = (int) Math.floor(fz);
        // Cells in the last row or column have no +1 neighbour, so they are treated as outside the
        // grid.
        if (i < 0 || j < 0 || i >= gridSpan - 1 || j >= gridSpan - 1) {
            return groundY;
        }
        double tx = fx - i;
        double tz = fz - j;
        double a = h[i * gridSpan + j];
        double b = h[(i + 1) * gridSpan + j];
        double c = h[i * gridSpan + j + 1];
        double d = h[(i + 1) * gridSpan + j + 1];
        return a + (b - a) * tx + ((c + (d - c) * tx) - (a + (b - a) * tx)) * tz;
    }

    /**
     * Recolours at the source hue. A negative saturation keeps the source's own saturation;
     * lightness is always replaced.
     */
    private static int withHsl(int rgb, float saturation, float lightness) {
        float r = ((rgb >> 16) & 0xFF) / 255.F;
        float g = ((rgb >> 8) & 0xFF) / 255.F;
        float b = (rgb & 0xFF) / 255.F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue = 0F;
        if (delta > 0F) {
            if (max == r) {
                // Java's % keeps the sign, so a negative hue is wrapped by the +360 below.
                hue = ((g - b) / delta) % 6F;
            } else if (max == g) {
                hue = ((b - r) / delta) + 2F;
            } else {
                hue = ((r - g) / delta) + 4F;
            }
            hue *= 60F;
            if (hue < 0F) {
                hue += 360F;
            }
        }
        float l = (max + min) / 2F;
        // With zero delta the colour is grey and saturation is 0, which also avoids dividing by
        // zero at l = 0 or 1.
        float s = delta == 0F ? 0F : delta / (1F - Math.abs(2F * l - 1F));
        if (saturation >= 0F) {
            s = saturation;
        }
        float c = (1F - Math.abs(2F * lightness - 1F)) * s;
        float x = c * (1F - Math.abs((hue / 60F) % 2F - 1F));
        float m = lightness - c / 2F;
        float rr;
        float gg;
        float bb;
        if (hue < 60F) {
            rr = c;
            gg = x;
            bb = 0F;
        } else if (hue < 120F) {
            rr = x;
            gg = c;
            bb = 0F;
        } else if (hue < 180F) {
            rr = 0F;
            gg = c;
            bb = x;
        } else if (hue < 240F) {
            rr = 0F;
            gg = x;
            bb = c;
        } else if (hue < 300F) {
            rr = x;
            gg = 0F;
            bb = c;
        } else {
            rr = c;
            gg = 0F;
            bb = x;
        }
        int ri = Math.round((rr + m) * 255F);
        int gi = Math.round((gg + m) * 255F);
        int bi = Math.round((bb + m) * 255F);
        return (clamp(ri) << 16) | (clamp(gi) << 8) | clamp(bi);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
