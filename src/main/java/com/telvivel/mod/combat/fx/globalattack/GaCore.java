package com.telvivel.mod.combat.fx.globalattack;

import net.minecraft.world.phys.Vec3;

/**
 * Pure-geometry view of one core, shared by every core-geometry method:
 * where it is, which way it's pointing, how big it is right now, and its
 * animation values.
 *
 * <p><b>{@link #alpha} is not {@link #grow}.</b> A core can be fully grown
 * yet fully transparent, so alpha and grow live on separate fields and a
 * method should never conflate them.
 */
public final class GaCore {

    /** Center + orientation frame. out = outward axis,
     *  {u, v} = the equatorial frame in the plane perpendicular to out. */
    public Vec3 c = Vec3.ZERO, out = new Vec3(0.0, 0.0, 1.0),
        u = new Vec3(1.0, 0.0, 0.0), v = new Vec3(0.0, 1.0, 0.0);
    /** Current radius - the thing to multiply geometry extents by. */
    public double r;
    /** Overall size factor. */
    public double full;
    /** How tightly the core is clenched. */
    public double clench;
    /** Beat brightness. */
    public double bright = 1.0;
    /** Multiplier on the core geometry's alpha. */
    public double alpha = 1.0;
    /** How formed the core is. Gate on {@code grow > 0}, not on alpha
     *  (see class doc). */
    public double grow;
    /** Detail level used to scale element counts, see {@link #n(int)}. */
    public double detail = 1.0;
    /** Whether the core is overcharged. */
    public boolean overcharged;
    public long seed;
    public double t;

    /** Sets the outward axis and rebuilds the planar frame deterministically
     *  from pole-safe reference vectors (so {@link #u}/{@link #v} never
     *  depend on the previous frame's orientation). */
    public void axis(Vec3 outward) {
        // A near-zero outward vector falls back to +Z instead of normalizing zero.
        Vec3 o = outward.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : outward.normalize();
        out = o;
        // The reference switches to +X when out is within about 25 degrees of vertical, keeping
        // the cross product well-conditioned.
        Vec3 ref = Math.abs(o.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        u = o.cross(ref).normalize();
        // u, v and out form a right-handed orthonormal frame with u x v = out.
        v = u.cross(o).normalize();
    }

    /** The in-plane circle through parameter {@code a}: center + rr*cos(a)*u
     *  + rr*sin(a)*v. */
    public Vec3 ring(double rr, double a) {
        return c.add(u.scale(Math.cos(a) * rr)).add(v.scale(Math.sin(a) * rr));
    }

    /** Unit direction inside the equatorial plane at angle {@code a}
     *  (no radius). */
    public Vec3 inPlane(double a) {
        return u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
    }

    /** Element count scaled by {@link #detail}, floored at 1 so geometry
     *  never divides by zero or samples nothing. */
    public int n(int count) {
        // For example, count 50 at detail 0.3 gives 15; detail 0 still gives 1.
        return Math.max(1, (int) Math.round(count * detail));
    }
}
