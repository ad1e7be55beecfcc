package com.telvivel.mod.emote.api;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A live effect started by an {@link EmoteCue}.
 */
public interface EmoteCueInstance {
    /** Advances the effect one tick. */
    boolean tick(EmoteCueContext ctx);

    /** Draws the effect's world geometry. */
    void render(VertexConsumer out, Vec3 camera, Vector3f camLeft, Vector3f camUp,
                float partialTick, EmoteCueContext ctx);

    /** Draws the effect's fog geometry; draws nothing unless overridden. */
    default void renderFog(VertexConsumer fog, Vec3 camera, Vector3f camLeft, Vector3f camUp,
                           float partialTick, EmoteCueContext ctx) {}

    /** Called when the effect stops. */
    default void stop(EmoteCueContext ctx) {}
}
