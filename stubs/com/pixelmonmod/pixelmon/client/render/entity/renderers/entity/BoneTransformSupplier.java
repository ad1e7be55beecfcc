// Stand-in for Pixelmon's bone transform supplier: what a render context asks for a mesh's bones.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.entity;

import org.joml.Matrix4f;

public interface BoneTransformSupplier {
    Matrix4f[] boneTransforms(RenderContext context, int meshIndex);
}
