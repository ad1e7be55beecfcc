// Stand-in for Minecraft's dust particle options.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
