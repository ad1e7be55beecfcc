// Stand-in for PrimeAPI's pasture field shape: a stall's grazing ground and the rules the client
// and server share. Kind 0 is a circle of radius size, kind 1 a square of width 2 * size, both
// around the stall; kind 2 an outline drawn by hand, its corners in half-blocks from the stall
// block's corner (x0, z0, x1, z1, ...). The field gives at most nine chunks of ground.
package com.primeapi.mod.pasture;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public record PastureFieldShape(int kind, int size, int[] points) {
    public static final int CIRCLE = 0, SQUARE = 1, DRAWN = 2;
    /** Nine chunks of ground, in blocks. */
    public static final int MAX_AREA = 9 * 16 * 16;
    /** The most corners a drawn outline may send. */
    public static final int MAX_CORNERS = 120;

    /** A column's key, from its block x and z. */
    public static long key(int x, int z) { return (long) x << 32 | z & 0xFFFFFFFFL; }

    public static int cellX(long key) { return (int) (key >> 32); }

    public static int cellZ(long key) { return (int) key; }

    /** The keys of the columns the field covers around a stall at base. */
    public List<Long> columns(BlockPos base, Direction facing) {
        List<Long> out = new ArrayList<>();
        if (kind == DRAWN) {
            if (points == null || points.length < 6) return out;
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (int i = 0; i + 1 < points.length; i += 2) {
                minX = Math.min(minX, points[i]);
                maxX = Math.max(maxX, points[i]);
                minZ = Math.min(minZ, points[i + 1]);
                maxZ = Math.max(maxZ, points[i + 1]);
            }
            for (int dx = Math.floorDiv(minX, 2); dx * 2 <= maxX; dx++) {
                for (int dz = Math.floorDiv(minZ, 2); dz * 2 <= maxZ; dz++) {
                    if (inside(dx * 2 + 1, dz * 2 + 1)) out.add(key(base.getX() + dx, base.getZ() + dz));
                }
            }
            return out;
        }
        for (int dx = -size; dx <= size; dx++) {
            for (int dz = -size; dz <= size; dz++) {
                boolean in = kind == CIRCLE ? dx * dx + dz * dz <= size * size : dx < size && dz < size;
                if (in) out.add(key(base.getX() + dx, base.getZ() + dz));
            }
        }
        return out;
    }

    /** Whether a point, in half-blocks, lies inside the drawn outline (even-odd rule). */
    private boolean inside(int x, int z) {
        boolean in = false;
        int n = points.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int xi = points[i * 2], zi = points[i * 2 + 1], xj = points[j * 2], zj = points[j * 2 + 1];
            if (zi > z != zj > z && x < (double) (xj - xi) * (z - zi) / (zj - zi) + xi) in = !in;
        }
        return in;
    }

    /** How many blocks of ground the field gives. */
    public int area() { return columns(BlockPos.ZERO, Direction.NORTH).size(); }

    /** The largest size of this kind whose ground stays within MAX_AREA; an outline has no size to step. */
    public int maxSize() {
        if (kind == DRAWN) return size;
        int s = 1;
        while (new PastureFieldShape(kind, s + 1, points).area() <= MAX_AREA) s++;
        return s;
    }

    /** The middle of the field on the ground: the stall for a circle or square, the corners' mean for an outline. */
    public Vec3 center(BlockPos base, Direction facing) {
        if (kind != DRAWN || points == null || points.length < 2) return new Vec3(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
        double x = 0, z = 0;
        int n = points.length / 2;
        for (int i = 0; i < n; i++) {
            x += points[i * 2];
            z += points[i * 2 + 1];
        }
        return new Vec3(base.getX() + x / n / 2, base.getY(), base.getZ() + z / n / 2);
    }

    /** Why an outline cannot be used as a field, or null when it can. */
    public static String problem(int[] points) {
        int corners = points == null ? 0 : points.length / 2;
        if (corners < 3) return "Draw a loop around the ground";
        if (corners > MAX_CORNERS) return "Too many corners";
        int area = new PastureFieldShape(DRAWN, 0, points).area();
        if (area == 0) return "Too small to graze on";
        if (area > MAX_AREA) return "Too big: at most " + MAX_AREA + " blocks";
        return null;
    }

    /** An outline's corners as the action's text: "x0,z0,x1,z1,...". */
    public static String format(int[] points) {
        StringJoiner out = new StringJoiner(",");
        for (int p : points) out.add(Integer.toString(p));
        return out.toString();
    }
}
