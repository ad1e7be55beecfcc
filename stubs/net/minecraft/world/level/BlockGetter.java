// Stand-in for Minecraft's BlockGetter: a world whose blocks can be read (the level is one).
package net.minecraft.world.level;

public interface BlockGetter {

    net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos);

    net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos);

    net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos);

    /** The build height, and its bottom. */
    int getHeight();

    int getMinBuildHeight();
}
