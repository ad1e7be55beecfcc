package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * The buffers a station's painters draw through. A painter asks for a render type's buffer
 * only when it draws into it, so the wrapped source is asked late, type by type, and never
 * for a type nothing is drawn with.
 */
final class LateBuffers implements MultiBufferSource {

    private final MultiBufferSource wrapped;

    LateBuffers(MultiBufferSource wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // Each vertex asks the wrapped source again, so a type asked for in between (text, say)
        // never leaves this one writing into a batch the source has already ended.
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) { return wrapped.getBuffer(type).addVertex(x, y, z); }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) { return wrapped.getBuffer(type).setColor(r, g, b, a); }

            @Override
            public VertexConsumer setUv(float u, float v) { return wrapped.getBuffer(type).setUv(u, v); }

            @Override
            public VertexConsumer setUv1(int u, int v) { return wrapped.getBuffer(type).setUv1(u, v); }

            @Override
            public VertexConsumer setUv2(int u, int v) { return wrapped.getBuffer(type).setUv2(u, v); }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) { return wrapped.getBuffer(type).setNormal(x, y, z); }
        };
    }
}
