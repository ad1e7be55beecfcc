package com.telvivel.mod.client.perf;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Rewrites a vertex stream into pairs of vertices on the target consumer, keeping only
 * position, color and light.
 */
final class StripSegments implements VertexConsumer {
    private VertexConsumer out;
    private int seen;
    private float x, y, z;
    private int r, g, b, a;
    /** The previous vertex, paired with the next one. */
    private float lastX, lastY, lastZ;
    private int lastR, lastG, lastB, lastA, lastU, lastV;

    VertexConsumer begin(VertexConsumer out) {
        this.out = out;
        this.seen = 0;
        return this;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        return this;
    }

    /** Completes a vertex: emits it with the previous one, alternating their order. */
    @Override
    public VertexConsumer setUv2(int u, int v) {
        // Vertices v0,v1,v2 produce pairs (v0,v1), (v2,v1), (v2,v3)...; the order flips on each
        // step.
        if (seen > 0) { // the first vertex is only held
            if ((seen & 1) == 1) {
                out.addVertex(lastX, lastY, lastZ).setColor(lastR, lastG, lastB, lastA).setUv2(lastU, lastV);
                out.addVertex(x, y, z).setColor(r, g, b, a).setUv2(u, v);
            } else {
                out.addVertex(x, y, z).setColor(r, g, b, a).setUv2(u, v);
                out.addVertex(lastX, lastY, lastZ).setColor(lastR, lastG, lastB, lastA).setUv2(lastU, lastV);
            }
        }
        lastX = x;
        lastY = y;
        lastZ = z;
        lastR = r;
        lastG = g;
        lastB = b;
        lastA = a;
        lastU = u;
        lastV = v;
        // Resets only through begin(), so a consumer reused without begin() keeps its parity and
        // held vertex.
        seen++;
        return this;
    }

    /**
     * Texture coordinates, overlay and normals are dropped; only position, color and light are
     * forwarded.
     */
    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
