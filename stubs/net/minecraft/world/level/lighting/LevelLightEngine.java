// Stand-in for Minecraft's LevelLightEngine: it lights nothing here.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {}
}
