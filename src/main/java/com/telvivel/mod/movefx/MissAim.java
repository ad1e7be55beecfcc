package com.telvivel.mod.movefx;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Where a deliberately missed blow lands: a small phantom box placed beside the
 * body, clear of it and a little past it along the line from the source.
 */
final class MissAim {
    /** Gap added beyond half the body's width. */
    private static final double CLEARANCE = 0.9;
    /** Fixed shift forward along the horizontal line from the source. */
    private static final double OVERSHOOT = 0.6;
    /** Horizontal half-width of the phantom box. */
    private static final double HALF_WIDTH = 0.45;
    /** Height of the phantom box above the body's floor. */
    private static final double HEIGHT = 0.7;

    private MissAim() {}

    /** A box off to {@code side} (+1 or -1, perpendicular to the source's line of
     *  approach) of {@code body}, standing on the body's floor. */
    static AABB phantom(AABB body, Vec3 source, int side) {
        Vec3 center = body.getCenter();
        Vec3 ray = center.subtract(source);
        Vec3 flat = new Vec3(ray.x, 0, ray.z);
        // A source directly above or below the body gives no horizontal heading, so +X is used
        // instead.
        Vec3 fwd = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // Rotates the heading 90 degrees in the horizontal plane; side flips which flank the box
        // lands on.
        Vec3 lateral = new Vec3(-fwd.z, 0, fwd.x).scale(side);
        // Only the body's X size is used for the width, so the clearance does not change with its
        // Z size.
        double clear = body.getXsize() * 0.5 + CLEARANCE;
        Vec3 at = new Vec3(center.x, body.minY, center.z)
                .add(lateral.scale(clear))
                .add(fwd.scale(OVERSHOOT));
        return new AABB(at.x - HALF_WIDTH, at.y, at.z - HALF_WIDTH,
                at.x + HALF_WIDTH, at.y + HEIGHT, at.z + HALF_WIDTH);
    }
}
