package com.telvivel.mod.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The client's copy of the blocks the server has flipped for climbing, keyed by packed block
 * position. Read on the client thread by the block-entity render mixin; cleared on login.
 */
public final class ClientClimbFlips {

    /**
     * Not synchronized, so only the client thread may touch it.
     */
    private static final Long2ObjectOpenHashMap<Direction> FLIPS = new Long2ObjectOpenHashMap<>();

    private ClientClimbFlips() {}

    /** Stores the flip at {@code pos}: {@code dir} is a direction's 3D data value; any other value removes it. */
    public static void apply(BlockPos pos, int dir) {
        // Valid values are 0 to 5, one per direction; -1 or any larger value clears the flip.
        if (dir >= 0 && dir < Direction.values().length) {
            FLIPS.put(pos.asLong(), Direction.from3DDataValue(dir));
        } else {
            FLIPS.remove(pos.asLong());
        }
    }

    /**
     * A cheap check to run before looking up positions one by one.
     */
    public static boolean any() {
        return !FLIPS.isEmpty();
    }

    /** The direction the block at this packed position is flipped into, or null. */
    public static Direction get(long pos) {
        return FLIPS.get(pos);
    }

    public static void clearAll() {
        FLIPS.clear();
    }
}
