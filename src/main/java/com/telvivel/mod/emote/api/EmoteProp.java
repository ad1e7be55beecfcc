package com.telvivel.mod.emote.api;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * A held object an emote may name. The object draws through its
 * {@link EmotePropContext}.
 */
public interface EmoteProp {
    /**
     * Draws the prop into the given buffers at the given packed light, using the context for item
     * and mesh drawing.
     */
    void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx);
}
