// Stand-in for Pixelmon's arcanery particle effect: what a particle looks like. An effect with its
// own renderer draws the particle itself; the others are drawn as a textured quad.
package com.pixelmonmod.pixelmon.client.particle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.MultiBufferSource;

public interface ParticleEffect {
    default boolean customRenderer() { return false; }

    default void preRender(ParticleArcanery particle, float partialTick) {}

    default void render(PoseStack matrix, ParticleArcanery particle, Tesselator tesselator,
                        MultiBufferSource.BufferSource buffers, float partialTick) {}

    default void postRender(ParticleArcanery particle, float partialTick) {}
}
