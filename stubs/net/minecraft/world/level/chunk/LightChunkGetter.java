// Stand-in for Minecraft's LightChunkGetter: where a light engine finds its chunks and level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    LightChunk getChunkForLighting(int chunkX, int chunkZ);

    BlockGetter getLevel();
}
