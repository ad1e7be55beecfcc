// Stand-in for PrimeAPI's station block entity: the core of a station, which the renderer draws.
package com.primeapi.mod.casino.station;

import com.primeapi.mod.casino.block.CasinoBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StationBlockEntity extends BlockEntity {
    public StationBlockEntity(BlockPos pos, BlockState state) {
        super(CasinoBlocks.STATION.get(), pos, state);
    }

    public StationKind kind() {
        return ((StationBlock) getBlockState().getBlock()).kind();
    }

    public Place place() {
        return ((StationBlock) getBlockState().getBlock()).place(worldPosition, getBlockState());
    }
}
