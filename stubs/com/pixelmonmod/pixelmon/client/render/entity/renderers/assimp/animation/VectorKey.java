// Stand-in for Pixelmon's vector keyframe.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation;

import org.joml.Vector3f;

public record VectorKey(double time, Vector3f value) {}
