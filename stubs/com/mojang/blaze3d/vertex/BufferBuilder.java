// Stand-in for Blaze3D's BufferBuilder: draws nothing, counts the vertices it gets and keeps the
// last vertex's position and colour, so a run shows what an effect emitted.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    public int vertices;
    public float lastX;
    public float lastY;
    public float lastZ;
    public int lastColor;
    /** False once a buffer source has ended this builder's batch. */
    public boolean building = true;
    private final VertexFormat.Mode mode;

    public BufferBuilder() {
        this(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    }

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
    }

    /** The finished mesh, or null when no vertex was added. */
    public MeshData build() {
        return vertices == 0 ? null : new MeshData(vertices, mode);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        vertices++;
        lastX = x;
        lastY = y;
        lastZ = z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        lastColor = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) { return this; }

    @Override
    public VertexConsumer setUv1(int u, int v) { return this; }

    @Override
    public VertexConsumer setUv2(int u, int v) { return this; }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
