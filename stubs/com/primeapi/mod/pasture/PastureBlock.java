// Stand-in for PrimeAPI's pasture stall block: a block facing one of four ways.
package com.primeapi.mod.pasture;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class PastureBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The way a stall's state faces; north for a state that is not a stall's. */
    public static Direction facingOf(BlockState state) {
        return state.getOptionalValue(FACING).orElse(Direction.NORTH);
    }
}
