// Stand-in for PrimeAPI's casino registrations: the station block entity type.
package com.primeapi.mod.casino.block;

import com.primeapi.mod.casino.station.StationBlockEntity;
import java.util.function.Supplier;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class CasinoBlocks {
    private static final BlockEntityType<StationBlockEntity> STATION_TYPE = new BlockEntityType<>(StationBlockEntity::new);
    public static final Supplier<BlockEntityType<StationBlockEntity>> STATION = () -> STATION_TYPE;

    private CasinoBlocks() {}
}
