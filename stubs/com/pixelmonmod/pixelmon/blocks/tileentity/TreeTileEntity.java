// Stand-in for Pixelmon's apricorn/berry tree block entity.
package com.pixelmonmod.pixelmon.blocks.tileentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TreeTileEntity extends BlockEntity {
    public static final BlockEntityType<TreeTileEntity> TYPE = new BlockEntityType<>(TreeTileEntity::new);

    public TreeTileEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
