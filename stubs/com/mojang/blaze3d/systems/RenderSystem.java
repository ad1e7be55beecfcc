// Stand-in for Blaze3D's RenderSystem: the GL state the mod sets and reads is kept here (no GL).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f TEXTURE_MATRIX = new Matrix4f();
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};
    private static final float[] FOG_COLOR = {0, 0, 0, 0};
    private static float fogStart;
    private static ShaderInstance shader;
    public static boolean blend;
    public static boolean cull = true;
    public static boolean depthTest = true;
    public static boolean depthMask = true;

    private RenderSystem() {}

    /**
     * Every thread counts as the render thread here; the game checks which thread is calling.
     */
    public static boolean isOnRenderThread() { return true; }

    public static boolean isOnRenderThreadOrInit() { return true; }

    public static void assertOnRenderThread() {}

    /**
     * Runs the call at once here; the game queues it to run later on the render thread.
     */
    public static void recordRenderCall(Runnable call) { call.run(); }

    public static Matrix4f getProjectionMatrix() { return projection; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        vertexSorting = savedSorting;
    }

    public static VertexSorting getVertexSorting() { return vertexSorting; }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }

    public static void applyModelViewMatrix() { MODEL_VIEW.set(MODEL_VIEW_STACK); }

    public static void setTextureMatrix(Matrix4f matrix) { TEXTURE_MATRIX.set(matrix); }

    public static void resetTextureMatrix() { TEXTURE_MATRIX.identity(); }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderFogColor() { return FOG_COLOR; }

    public static float getShaderFogStart() { return fogStart; }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static ShaderInstance getShader() { return shader; }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    public static void setShaderLights(Vector3f first, Vector3f second) {}

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    /**
     * Blend factors are not kept or applied here; the game passes them to GL.
     */
    public static void defaultBlendFunc() {}

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {}

    public static void enableCull() { cull = true; }

    public static void enableDepthTest() { depthTest = true; }

    public static void disableDepthTest() { depthTest = false; }

    public static void depthMask(boolean mask) { depthMask = mask; }

    private static final int[] SHADER_TEXTURES = new int[12];
    public static boolean scissor;

    public static void setShaderTexture(int unit, int texture) { SHADER_TEXTURES[unit] = texture; }

    public static int getShaderTexture(int unit) { return SHADER_TEXTURES[unit]; }

    /**
     * The rectangle is dropped and only the on/off flag is kept here, where the game sets GL's
     * scissor box.
     */
    public static void enableScissor(int x, int y, int width, int height) { scissor = true; }

    public static void disableScissor() { scissor = false; }

    public static void clear(int mask, boolean checkError) {}

    /** Binds the texture registered under that id to a shader unit (0 when none is). */
    public static void setShaderTexture(int unit, net.minecraft.resources.ResourceLocation texture) {
        net.minecraft.client.renderer.texture.AbstractTexture loaded =
                net.minecraft.client.Minecraft.getInstance().getTextureManager().getTexture(texture);
        SHADER_TEXTURES[unit] = loaded == null ? 0 : loaded.getId();
    }

    public static int activeTexture;

    public static void activeTexture(int texture) { activeTexture = texture; }

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceRgb, GlStateManager.DestFactor destRgb,
                                         GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {}

    /** A shared index buffer that draws a mode's primitives from sequential vertices, grown as asked. */
    public static final class AutoStorageIndexBuffer {
        private int indexCount;

        /**
         * Only the largest count asked for is kept; no index data is built, uploaded or bound, as
         * the game does.
         */
        public void bind(int indexCount) { this.indexCount = Math.max(this.indexCount, indexCount); }

        public com.mojang.blaze3d.vertex.VertexFormat.IndexType type() { return indexCount > 65535 ? com.mojang.blaze3d.vertex.VertexFormat.IndexType.INT : com.mojang.blaze3d.vertex.VertexFormat.IndexType.SHORT; }
    }

    private static final java.util.Map<com.mojang.blaze3d.vertex.VertexFormat.Mode, AutoStorageIndexBuffer> SEQUENTIAL = new java.util.EnumMap<>(com.mojang.blaze3d.vertex.VertexFormat.Mode.class);

    public static AutoStorageIndexBuffer getSequentialBuffer(com.mojang.blaze3d.vertex.VertexFormat.Mode mode) {
        return SEQUENTIAL.computeIfAbsent(mode, m -> new AutoStorageIndexBuffer());
    }
}
