package com.telvivel.mod.emote.fx.showpiece;

import net.minecraft.world.phys.Vec3;

/**
 * Seeded ice-shell crystal geometry: {@value #CRYSTALS} crystal placements on the body surface,
 * all derived from one seed.
 */
final class IceShell {

    /**
     * Must be at least IceShatter.SHARDS, which reads length and width by the same index.
     */
    static final int CRYSTALS = 44;

    private final int[] limb = new int[CRYSTALS];
    private final double[] along = new double[CRYSTALS];
    private final double[] angle = new double[CRYSTALS];
    private final double[] lean = new double[CRYSTALS];
    final double[] length = new double[CRYSTALS];
    final double[] width = new double[CRYSTALS];

    IceShell(long seed) {
        for (int k = 0; k < CRYSTALS; k++) {
            limb[k] = Body.limbFor(Kit.hash(seed, k));
            // Keeping along within 0.05–0.95 keeps crystals off the very ends of a limb.
            along[k] = 0.05 + Kit.hash(seed, k + 100) * 0.90;
            angle[k] = Kit.hash(seed, k + 200) * Math.PI * 2;
            lean[k] = Kit.signed(seed, k + 300) * 0.30;
            // Lengths range from 0.15 to 0.33 and widths from 0.05 to 0.085.
            length[k] = 0.15 + Kit.hash(seed, k + 400) * 0.18;
            width[k] = 0.05 + Kit.hash(seed, k + 500) * 0.035;
        }
    }

    /** The root (limb-skin) point of crystal {@code k}; writes its outward direction to {@code dirOut[0]}. */
    Vec3 root(Body body, int k, Vec3[] dirOut) {
        // A separate buffer lets a caller pass any array as dirOut without it being overwritten
        // mid-call.
        Vec3[] normalBuf = new Vec3[1];
        Vec3 p = body.surface(limb[k], along[k], angle[k], 0, normalBuf);
        Vec3 n = normalBuf[0];
        // A vertical normal gives a zero cross product, so the body's right is the fallback side.
        Vec3 side = Kit.unit(n.cross(Kit.UP), body.right);
        Vec3 dir = n.scale(0.75).add(Kit.UP.scale(0.45)).add(side.scale(lean[k]));
        // Mostly outward with an upward tilt, then leaned sideways by up to ±0.30 of the side
        // vector.
        dirOut[0] = Kit.unit(dir, Kit.UP);
        return p;
    }
}
