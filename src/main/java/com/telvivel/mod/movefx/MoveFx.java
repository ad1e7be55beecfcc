package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Presentation-only combat move effect, ticked and rendered on its own until it finishes.
 */
public interface MoveFx {

    /** Advances the effect by one tick. */
    boolean tick();

    /** Draws the effect's camera-facing world geometry. */
    void render(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float alpha);

    /** Draws the effect's dark particles into the fog pass. */
    void renderFog(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float alpha);

    /** Begins an early fade-out of the effect. */
    void fadeOut();

    /**
     * The move's hit was rejected by its victim. The default ignores it.
     *
     * @param dodged the rejection was an evasion rather than a block
     */
    default void miss(boolean dodged) {}
}
