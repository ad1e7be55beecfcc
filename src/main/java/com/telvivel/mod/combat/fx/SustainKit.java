package com.telvivel.mod.combat.fx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared helpers for sustain motifs: finding the floor, stable hashing, and finding
 * nearby foes.
 */
final class SustainKit {

    private SustainKit() {}

    /**
     * The ground under a point, walking down from two blocks above {@code nearY} in
     * this column only. A solid surface counts as floor only once open space has been
     * passed above it, so a ceiling is not taken for the floor.
     *
     * <p>NaN means no floor was found: nothing within range, fluid sitting on the
     * floor, or an unloaded chunk.
     */
    static double groundNear(ClientLevel level, double x, double nearY, double z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int top = Mth.floor(nearY) + 2;
        boolean passedAir = false;
        // Scans six blocks, from two above nearY down to three below it.
        for (int y = top; y >= top - 5; y--) {
            cursor.set(Mth.floor(x), y, Mth.floor(z));
            // An unloaded column ends the search at once.
            if (!level.hasChunkAt(cursor)) return Double.NaN; // unknown ground, not assumed solid
            BlockState state = level.getBlockState(cursor);
            VoxelShape shape = state.getCollisionShape(level, cursor);
            if (shape.isEmpty()) { passedAir = true; continue; }
            // Only a surface with open space above it is a floor.
            if (!passedAir) continue;
            cursor.setY(y + 1);
            // Fluid resting on the surface also gives NaN.
            if (!level.getFluidState(cursor).isEmpty()) return Double.NaN;
            // Uses the top of the collision shape, so slabs give y+0.5.
            return y + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /**
     * A value in 0..1 that depends only on the three integers, so the same inputs give
     * the same result on every frame without any stored state.
     */
    static float hash(int i, int seed, int tag) {
        // Int multiplies wrap silently; that overflow is part of the mixing.
        int h = i * 0x9E3779B1 + seed * 0x85EBCA6B + tag * 0xC2B2AE35;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // Keeps the top 24 bits, so the result is in [0, 1) and never reaches 1.
        return (h >>> 8) / 16777216f;
    }

    /**
     * Living enemies within {@code reach} of {@code at}, nearest first. The distance is
     * measured to each foe's hitbox, not its position. At most {@code cap} are returned.
     */
    static List<LivingEntity> foesNear(ClientLevel level, Entity body, Vec3 at, double reach, int cap) {
        // The broad box is padded by 2 so that foes with large hitboxes whose position lies
        // outside reach are still found; the exact check comes next.
        double pad = reach + 2.0;
        AABB box = new AABB(at.x - pad, at.y - pad, at.z - pad, at.x + pad, at.y + pad, at.z + pad);
        List<LivingEntity> near = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != body && e.isAlive() && e instanceof Enemy && toHitbox(e.getBoundingBox(), at) <= reach));
        // Sorting uses distance to the foe's position, not the hitbox distance used for filtering.
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        // subList is a view on the sorted list; a cap of zero or more is expected.
        return near.size() > cap ? near.subList(0, cap) : near;
    }

    /** Distance from a point to an axis-aligned hull; 0 inside it. */
    static double toHitbox(AABB box, Vec3 p) {
        double dx = Math.max(Math.max(box.minX - p.x, 0), p.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - p.y, 0), p.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - p.z, 0), p.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
