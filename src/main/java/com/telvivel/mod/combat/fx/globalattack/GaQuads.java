package com.telvivel.mod.combat.fx.globalattack;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import org.joml.Matrix4f;

/**
 * Captures position + colour of emitted quads so they can be re-emitted later through another
 * consumer under a given matrix ({@link #replay}). Capture is limited per quad by a shared
 * {@link Budget} and an optional sub-budget; quads over either limit are dropped.
 */
public final class GaQuads implements VertexConsumer {

    /** Mutable quad budget, drawn down as quads are captured. */
    public static final class Budget {
        public int used, limit;
        public boolean exceeded;
        public void reset(int cap) { used = 0; limit = cap; exceeded = false; }

        /**
         * Returns false without consuming when the limit is reached, and marks the budget exceeded
         * so callers can tell quads were lost.
         */
        boolean take() {
            if (used >= limit) { exceeded = true; return false; }
            used++; return true;
        }
    }

    /**
     * Seven floats per vertex (x, y, z, r, g, b, a), sized for 1024 quads up front; it doubles
     * when full.
     */
    private float[] vertices = new float[4 * 7 * 1024];
    private int verts;
    private int seen;
    private boolean drop;
    /** Captured quads are skipped once this is spent. */
    public Budget budget;
    /** Optional sub-budget checked before {@link #budget}; cleared by {@link #reset()}. */
    public Budget sub;
    /** Multiplies every captured vertex alpha as it is recorded. */
    public float alphaMul = 1f;

    /**
     * Keeps the buffer and its grown size; only the counts and the per-call sub-budget are
     * cleared.
     */
    public void reset() { verts = 0; seen = 0; drop = false; sub = null; }

    public int quads() { return verts / 4; }

    /** Re-emit all captured quads through {@code out} under {@code view}. */
    public void replay(VertexConsumer out, Matrix4f view) {
        if (verts == 0) return;
        // Trailing vertices of an unfinished quad are left out so the output consumer only ever
        // sees whole quads.
        int whole = verts - (verts % 4);
        for (int i = 0; i < whole; i++) {
            int o = i * 7;
            out.addVertex(view, vertices[o], vertices[o + 1], vertices[o + 2])
                    .setColor(vertices[o + 3], vertices[o + 4], vertices[o + 5], vertices[o + 6]);
        }
    }

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        return addVertex(x, y, z);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // keep/drop is decided once per quad, on its first vertex
        if (seen % 4 == 0) {
            // The sub-budget is checked without consuming it, so a quad refused by the shared
            // budget does not count against the sub-budget.
            boolean keep = (sub == null || sub.used < sub.limit);
            if (!keep && sub != null) sub.exceeded = true;
            if (keep && budget != null) keep = budget.take(); // consumed only on a KEPT quad
            if (keep && sub != null) sub.used++;
            drop = !keep;
        }
        // Counted even for dropped vertices so the per-quad decision stays aligned to groups of
        // four.
        seen++;
        if (drop) return this;
        int o = verts * 7;
        if (o + 7 > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
        vertices[o] = x; vertices[o + 1] = y; vertices[o + 2] = z;
        // Default colour is white with zero alpha, so a vertex that never gets setColor replays
        // invisible.
        vertices[o + 3] = 1f; vertices[o + 4] = 1f; vertices[o + 5] = 1f; vertices[o + 6] = 0f;
        verts++;
        return this;
    }

    @Override public VertexConsumer setColor(float r, float g, float b, float a) {
        // Colour applies to the most recent kept vertex; colour after a dropped vertex must not
        // overwrite the previous quad.
        if (this.drop || verts == 0) return this;
        int o = (verts - 1) * 7;
        vertices[o + 3] = Math.max(0f, Math.min(1f, r));
        vertices[o + 4] = Math.max(0f, Math.min(1f, g));
        vertices[o + 5] = Math.max(0f, Math.min(1f, b));
        // a NaN alpha is stored as fully transparent
        float aa = a * alphaMul;
        vertices[o + 6] = Float.isNaN(aa) ? 0f : Math.max(0f, Math.min(1f, aa));
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        // Byte channels map to 0..1, e.g. 255 → 1.0 and 128 → about 0.502.
        return setColor(r / 255f, g / 255f, b / 255f, a / 255f);
    }

    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
