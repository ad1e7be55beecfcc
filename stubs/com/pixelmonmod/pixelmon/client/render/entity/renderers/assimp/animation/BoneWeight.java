// Stand-in for Pixelmon's bone weight: which bone moves a vertex, and how much.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation;

public record BoneWeight(int boneId, float weight) {}
