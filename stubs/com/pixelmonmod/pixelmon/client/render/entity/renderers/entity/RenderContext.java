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

    /** The shader the draw uses, the model it is parented to, the point it is attached at and its model data. */
    public com.pixelmonmod.pixelmon.client.render.shader.ShaderParameters shaderParameters;

    public com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData parentModel;

    public String attachmentPoint;

    public com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData modelData;

    public com.pixelmonmod.pixelmon.client.render.shader.ShaderParameters shaderParameters() { return shaderParameters; }

    public com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData parentModel() { return parentModel; }

    public String attachmentPoint() { return attachmentPoint; }

    public com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData modelData() { return modelData; }
}
