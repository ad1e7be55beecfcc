// Stand-in for Minecraft's Block: a kind of block, with its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() { return defaultState; }

    private int lightEmission;
    /** The tags the block is in. */
    public final java.util.Set<net.minecraft.tags.TagKey<Block>> tags = new java.util.HashSet<>();

    /** Sets the light the block gives off, 0 to 15. */
    public Block lightLevel(int light) {
        lightEmission = light;
        return this;
    }

    public int getLightEmission() { return lightEmission; }
}
