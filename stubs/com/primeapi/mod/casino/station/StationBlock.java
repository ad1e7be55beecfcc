// Stand-in for PrimeAPI's station block: a block of one station kind, facing one of four ways.
package com.primeapi.mod.casino.station;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class StationBlock extends Block {
    public static final Property<Direction> FACING = new Property<>("facing");

    private final StationKind kind;

    public StationBlock(StationKind kind) {
        this.kind = kind;
    }

    public StationKind kind() { return kind; }

    /** Where the station with its core here stands: turned by the way its state faces. */
    public Place place(BlockPos core, BlockState state) {
        return new Place(core.getX(), core.getY(), core.getZ(), state.getValue(FACING).get2DDataValue());
    }
}
