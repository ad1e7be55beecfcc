// Stand-in for Pixelmon's entity render context.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.entity;

public class RenderContext {

    private RenderableEntity entity;
    private com.mojang.blaze3d.vertex.PoseStack poseStack;
    private BoneTransformSupplier boneTransformSupplier;

    public RenderContext(RenderableEntity entity, com.mojang.blaze3d.vertex.PoseStack poseStack, BoneTransformSupplier boneTransformSupplier) {
        this.entity = entity;
        this.poseStack = poseStack;
        this.boneTransformSupplier = boneTransformSupplier;
    }

    public RenderableEntity entity() { return entity; }

    public com.mojang.blaze3d.vertex.PoseStack poseStack() { return poseStack; }

    public BoneTransformSupplier boneTransformSupplier() { return boneTransformSupplier; }
}
