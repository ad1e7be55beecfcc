// Stand-in for Minecraft's block particle options.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
