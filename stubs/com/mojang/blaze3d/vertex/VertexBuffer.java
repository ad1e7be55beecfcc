// Stand-in for Blaze3D's VertexBuffer: keeps the last uploaded mesh and counts draws (no GL).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }

    private final Usage usage;
    public MeshData uploaded;
    public int draws;
    /** Draws of every vertex buffer, so a run shows what was drawn through retained meshes. */
    public static int drawsTotal;
    public boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {}

    public static void unbind() {}

    public void upload(MeshData mesh) { uploaded = mesh; }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        draws++;
        drawsTotal++;
    }

    @Override
    public void close() { closed = true; }
}
