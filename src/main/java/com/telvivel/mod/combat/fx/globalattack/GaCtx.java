package com.telvivel.mod.combat.fx.globalattack;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Live per-frame state every callback reads: buffers, camera, timebase and scene
 *  geometry, plus helpers for the cylindrical space around the world axis. */
public final class GaCtx {
    // Render buffers the effect types draw into.
    public VertexConsumer fogBefore;
    /**
     * Additive layer; violet glows are drawn here while ink layers go to fogAfter, so the dark
     * colors occlude instead of brightening.
     */
    public VertexConsumer add;
    public VertexConsumer fogAfter;
    public Vec3 cam;
    public Vector3f camLeft, camUp;
    public float partial;
    /** Animation clock, ticks. */
    public double t;
    public int ga;
    /**
     * Single-letter members are used as they stand; only fields whose code is shown get a stated
     * meaning.
     */
    public char mode;
    public long seed;
    /** Scene origin. */
    public double ox, oy, oz;
    /** Horizontal position of the world axis. */
    public double axisX, axisZ;
    // --- effect-context geometry ---
    public Vec3 giant = Vec3.ZERO;
    public Vec3 facing = new Vec3(0, 0, 1);
    public double H = 14.0;
    public double boxW = 8.0;
    public double crown = 81.0;
    /**
     * Read-only here; fields in this block default to the values shown until something assigns
     * them.
     */
    public double rc = 1.19;
    public double lineScale = 1.0;
    public int giantId = -1;
    /** Emitter points on the giant. */
    public List<Vec3> heads;
    /** Release point. */
    public Vec3 release = Vec3.ZERO;
    /**
     * Empty immutable list by default, so iterating targets before assignment does nothing and
     * adding throws.
     */
    public List<GaTarget> targets = List.of();

    // ---- shared scene geometry ----
    public static final double Y_FLOOR = 64.02, Y_PLINTH = 65.02, Y_ALTAR = 67.02;
    public static final double R_NEXUS = 10.2, R_DRUM = 12.6, R_PLINTH = 15.5;
    public static final double SHELL_TOP = 87.0;
    /** Flash gold -12454. */
    public static final int GOLD = -12454;
    public static final int VIOLET = 0xFFA64BFF, PINK = 0xFFFF6BEC;

    /** World y of the basin floor: oy + Y_FLOOR. */
    public double yFloor() { return oy + Y_FLOOR; }
    public double yPlinth() { return oy + Y_PLINTH; }
    public double yAltar() { return oy + Y_ALTAR; }

    /** Point at a ring azimuth (degrees, 0=+Z) and radius around the world axis. */
    public Vec3 atAz(double r, double azDeg, double y) {
        double a = Math.toRadians(azDeg);
        // Azimuth 0 maps to +Z and 90 to +X, e.g. r=10, az=90 gives (axisX+10, y, axisZ); this
        // must match azOf, whose atan2 uses (dx, dz) in that order.
        return new Vec3(axisX + r * Math.sin(a), y, axisZ + r * Math.cos(a));
    }

    /** Ring azimuth (degrees, 0 = +Z, in [0, 360)) of a world position around the axis. */
    public double azOf(Vec3 p) {
        double a = Math.toDegrees(Math.atan2(p.x - axisX, p.z - axisZ));
        // atan2 returns (-180, 180], so negatives shift up, e.g. -90 becomes 270.
        return a < 0 ? a + 360 : a;
    }

    /** Horizontal distance from the world axis (the visual ring radius). */
    public double radialOf(Vec3 p) {
        double dx = p.x - axisX, dz = p.z - axisZ;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Unit outward radial direction at a point; falls back to {@link #facing} on the axis. */
    public Vec3 radialDir(Vec3 p) {
        double dx = p.x - axisX, dz = p.z - axisZ;
        double l = Math.sqrt(dx * dx + dz * dz);
        // Below 1e-6 the direction is undefined, so facing is returned as is; callers get a unit
        // vector only if facing itself is one.
        return l < 1e-6 ? facing : new Vec3(dx / l, 0, dz / l);
    }

    /** Points inside the 10x10 column centred on the origin block, between oy+87.5 and
     *  oy+93.5, are pushed out to the nearest face of that column. */
    public Vec3 keepOut(Vec3 p) {
        double py = p.y - oy;
        if (py <= 87.5 || py >= 93.5) return p;
        // Block centre is origin + 0.5, so the column spans ox-4.5 to ox+5.5 on x.
        double lx = p.x - ox - 0.5, lz = p.z - oz - 0.5; // column is centered on the block, not corner-anchored
        if (Math.abs(lx) >= 5.0 || Math.abs(lz) >= 5.0) return p;
        // Project to the nearest face, not the nearest corner; ties go to the z face.
        double px = 5.0 - Math.abs(lx), pz = 5.0 - Math.abs(lz);
        // copySign keeps the point on its own side; an exact 0 offset is sent to the positive
        // face.
        if (px < pz) return new Vec3(ox + 0.5 + Math.copySign(5.0, lx == 0 ? 1 : lx), p.y, p.z);
        return new Vec3(p.x, p.y, oz + 0.5 + Math.copySign(5.0, lz == 0 ? 1 : lz));
    }

    /** Points in the obelisk band (radius 40-57 around the axis) are lifted to at
     *  least oy+82. */
    public Vec3 overObelisks(Vec3 p) {
        double r = radialOf(p);
        // Both band limits are inclusive; points already at or above oy+82 are returned unchanged.
        if (r >= 40.0 && r <= 57.0 && p.y < oy + 82.0) {
            return new Vec3(p.x, oy + 82.0, p.z);
        }
        return p;
    }

    /** Room left between a center and the shell top (oy + SHELL_TOP). */
    public double shellCap(Vec3 center) { return oy + SHELL_TOP - center.y; }

    /** Camera distance, for emitters with budget branches. */
    public double dist(Vec3 p) { return p.distanceTo(cam); }

    /** Scaled visual line: width * zoom. */
    public double w(double design) { return design * lineScale; }
}
