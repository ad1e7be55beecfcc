// Stand-in for Minecraft's BlockAndTintGetter: a world the block renderers read, with its light and tints.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    int getBrightness(LightLayer layer, BlockPos pos);

    int getRawBrightness(BlockPos pos, int darkening);

    boolean canSeeSky(BlockPos pos);
}
