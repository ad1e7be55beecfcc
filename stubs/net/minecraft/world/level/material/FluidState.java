// Stand-in for Minecraft's FluidState: the stand-in level holds no fluids, so every state is empty.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() { return this == EMPTY; }

    /** Surface height within the block: none for an empty state. */
    public float getHeight(Level level, BlockPos pos) { return 0.0F; }
}
