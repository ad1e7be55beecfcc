// Stand-in for Pixelmon's cloning machine block entity: the Pokémon inside, if any.
package com.pixelmonmod.pixelmon.blocks.tileentity;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CloningMachineTileEntity extends BlockEntity {
    /**
     * The type is built here rather than taken from Pixelmon's block entity registry.
     */
    public static final BlockEntityType<CloningMachineTileEntity> TYPE = new BlockEntityType<>(CloningMachineTileEntity::new);

    public Pokemon pokemon;

    public CloningMachineTileEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
