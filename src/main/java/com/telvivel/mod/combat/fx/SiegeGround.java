/*
 * Samples terrain around a point into a polar grid of heights (rings by sectors) so effects can
 * lie flat on uneven ground, then draws shaded discs over that grid. The center is found by a
 * downward ray; if none hits, `grounded` is false and the given y is used everywhere. Per-sector
 * lobe factors derived from the seed roughen the disc outline. The `Surface` and `Look` interfaces
 * let the grid be built from any height function, not only a level.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

final class SiegeGround {
    static final int RINGS = 6;
    private static final int SECTORS = 24;
    /**
     * `LIFT` raises every grid point slightly above the surface. Rays run from 2.5 above to 6
     * below the point, with a retry from 0.25 above. Samples more than 3 blocks from the center
     * height are flattened.
     */
    private static final double LIFT = 0.05;
    private static final double LOOK_UP = 2.5;
    private static final double LOOK_DOWN = 6;
    private static final double LOOK_UNDER = 0.25;
    private static final double MAX_STEP = 3;

    interface Surface {
        double at(double x, double y, double z);
    }

    interface Look {
        BlockHitResult down(double x, double fromY, double toY, double z);
    }

    final double x;
    final double y;
    final double z;
    final float reach;
    final boolean grounded;

    /**
     * Indexed as `ring * SECTORS + sector`; every ring-0 entry holds the center height.
     */
    private final double[] heights = new double[(RINGS + 1) * SECTORS];
    private final double[] lobes = new double[SECTORS];

    SiegeGround(ClientLevel level, double x, double y, double z, float reach, long seed) {
        this((px, py, pz) -> surface((lx, from, to, lz) -> look(level, lx, from, to, lz),
                px, py, pz), x, y, z, reach, seed);
    }

    /**
     * Ring radius is `reach * ring / 6`; with reach 3.5, rings are about 0.58 blocks apart. A
     * sample that misses, or differs from the center by more than `MAX_STEP`, is replaced by the
     * center height, so cliffs and gaps flatten instead of spiking the disc.
     */
    SiegeGround(Surface surface, double x, double y, double z, float reach, long seed) {
        this.x = x;
        this.z = z;
        this.reach = reach;
        double center = surface.at(x, y, z);
        this.grounded = !Double.isNaN(center);
        this.y = grounded ? center : y;
        for (int ring = 0; ring <= RINGS; ring++) {
            float r = reach * ring / (float) RINGS;
            for (int s = 0; s < SECTORS; s++) {
                double angle = Math.PI * 2 * s / SECTORS;
                double h = ring == 0 ? this.y
                        : surface.at(x + Math.cos(angle) * r, this.y, z + Math.sin(angle) * r);
                boolean near = !Double.isNaN(h) && Math.abs(h - this.y) <= MAX_STEP;
                heights[ring * SECTORS + s] = (near ? h : this.y) + LIFT;
            }
        }
        for (int s = 0; s < SECTORS; s++) {
            // Each lobe factor comes from the seed and sector index, so the same seed always gives
            // the same outline.
            lobes[s] = 0.84 + 0.16 * SiegeLump.hash01(seed, s);
        }
    }

    /**
     * If the first ray starts inside a block, it is retried from just above the point. The result
     * is the hit height, or NaN if the ray misses or still starts inside a block.
     */
    static double surface(Look look, double x, double y, double z) {
        BlockHitResult hit = look.down(x, y + LOOK_UP, y - LOOK_DOWN, z);
        if (hit.isInside()) {
            hit = look.down(x, y + LOOK_UNDER, y - LOOK_DOWN, z);
        }
        if (hit.getType() != HitResult.Type.MISS && !hit.isInside()) {
            return hit.getLocation().y;
        }
        return Double.NaN;
    }

    private static BlockHitResult look(ClientLevel level, double x, double fromY, double toY,
                                       double z) {
        // Collides with block collision shapes and any fluid, so water surfaces count as ground.
        return level.clip(new ClipContext(new Vec3(x, fromY, z), new Vec3(x, toY, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
    }

    /**
     * Bilinear interpolation between the two nearest rings and sectors. The ring index is clamped
     * just below `RINGS`, so `r0 + 1` stays inside the array. The angle is wrapped into one turn,
     * negative values included. For example, `radius = reach / 2` gives ring 3.0, so only ring 3
     * contributes.
     */
    double heightAt(double radius, double angle) {
        double ring = Math.min(RINGS - 0.000001, Math.max(0, radius / reach * RINGS));
        double around = ((angle / (Math.PI * 2)) % 1 + 1) % 1 * SECTORS;
        int r0 = (int) ring;
        int s0 = ((int) around) % SECTORS;
        int s1 = (s0 + 1) % SECTORS;
        double fr = ring - r0;
        double fs = around - Math.floor(around);
        double inner = heights[r0 * SECTORS + s0] * (1 - fs) + heights[r0 * SECTORS + s1] * fs;
        double outer = heights[(r0 + 1) * SECTORS + s0] * (1 - fs) + heights[(r0 + 1) * SECTORS + s1] * fs;
        return inner * (1 - fr) + outer * fr;
    }

    /**
     * `ringAlpha` needs `RINGS + 1` entries, one per ring edge; rings whose two edges are both
     * nearly transparent are skipped. Lobing scales the radius per sector edge, but heights still
     * come from the unscaled grid.
     */
    void disc(VertexConsumer buffer, Vec3 cam, int color, float[] ringAlpha, boolean lobed) {
        for (int ring = 0; ring < RINGS; ring++) {
            float a0 = ringAlpha[ring];
            float a1 = ringAlpha[ring + 1];
            if (a0 <= 0.003F && a1 <= 0.003F) {
                continue;
            }
            double r0 = (double) reach * ring / RINGS;
            double r1 = (double) reach * (ring + 1) / RINGS;
            for (int s = 0; s < SECTORS; s++) {
                int n = (s + 1) % SECTORS;
                double t0 = Math.PI * 2 * s / SECTORS;
                double t1 = Math.PI * 2 * (s + 1) / SECTORS;
                double l0 = lobed ? lobes[s] : 1;
                double l1 = lobed ? lobes[n] : 1;
                double c0 = Math.cos(t0);
                double s0 = Math.sin(t0);
                double c1 = Math.cos(t1);
                double s1 = Math.sin(t1);
                FxGeometry.quadShaded(buffer, cam,
                        x + c0 * r0 * l0, heights[ring * SECTORS + s], z + s0 * r0 * l0, color, a0,
                        x + c0 * r1 * l0, heights[(ring + 1) * SECTORS + s], z + s0 * r1 * l0, color, a1,
                        x + c1 * r1 * l1, heights[(ring + 1) * SECTORS + n], z + s1 * r1 * l1, color, a1,
                        x + c1 * r0 * l1, heights[ring * SECTORS + n], z + s1 * r0 * l1, color, a0);
            }
        }
    }
}
