package com.telvivel.mod.emote.api;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * Geometry a prop draws itself.
 */
public interface PropMesh {
    /** A box between two corners. */
    void box(PoseStack pose, MultiBufferSource buffers, int light,
             String color, float x0, float y0, float z0, float x1, float y1, float z1, int argb);

    /** A flat quad from four corners. */
    void quad(PoseStack pose, MultiBufferSource buffers, int light,
              String color, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, int argb);

    /**
     * A flag or cloak of {@code columns x rows} vertices across {@code width}
     * and down {@code length}, moved by {@code sway} and {@code flutter}.
     */
    void cloth(PoseStack pose, MultiBufferSource buffers, int light,
               String color, float width, float length, int columns, int rows,
               float sway, float flutter, int argb);
}
