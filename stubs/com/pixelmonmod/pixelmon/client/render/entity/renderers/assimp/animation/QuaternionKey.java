// Stand-in for Pixelmon's rotation keyframe.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation;

import org.joml.Quaternionf;

public record QuaternionKey(double time, Quaternionf value) {}
