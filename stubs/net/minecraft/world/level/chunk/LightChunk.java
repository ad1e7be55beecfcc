// Stand-in for Minecraft's LightChunk: a chunk the light engine reads.
package net.minecraft.world.level.chunk;

public interface LightChunk {
}
