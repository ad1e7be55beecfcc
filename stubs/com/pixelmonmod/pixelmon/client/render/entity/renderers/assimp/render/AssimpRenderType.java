// Stand-in for Pixelmon's AssimpRenderType: one Pokémon model's draw. It takes the render
// context's pose when made, uploads each mesh's bones to its shader and draws mesh data with the
// projection (the stand-in keeps the draws and uploads).
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderContext;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class AssimpRenderType {
    private final RenderContext context;
    private final Supplier<ShaderInstance> shader;
    private final Matrix4f pose;
    private final Scene scene;
    /** The bone arrays uploaded, in order. */
    public final List<Matrix4f[]> uploadedBones = new ArrayList<>();
    /** The projection each draw was made with, in order. */
    public final List<Matrix4f> draws = new ArrayList<>();

    public AssimpRenderType(RenderContext context, Scene scene) {
        this.context = context;
        this.scene = scene;
        this.shader = RenderSystem::getShader;
        this.pose = new Matrix4f(context.poseStack().last().pose());
    }

    public void setupBoneUniforms(int meshIndex) {
        if (shader.get() == null) return;
        uploadedBones.add(context.boneTransformSupplier().boneTransforms(context, meshIndex));
    }

    public void draw(MeshData meshData) {
        _drawWithShader(RenderSystem.getProjectionMatrix(), shader.get());
        meshData.close();
    }

    private void _drawWithShader(Matrix4f projectionMatrix, ShaderInstance shader) {
        draws.add(new Matrix4f(projectionMatrix));
    }
}
