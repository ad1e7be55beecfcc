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
        // Each call goes straight through when a painter asks, so the wrapped source sees only the
        // types actually drawn into.
        return wrapped.getBuffer(type);
    }
}
