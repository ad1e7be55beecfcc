package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Shared drawing helpers for the move effects. */
final class MoveFxDraw {
    private MoveFxDraw() {}

    /**
     * A ring in the camera's left/up plane around {@code center}, like
     * {@link FxGeometry#ring} but always face-on.
     */
    static void camRing(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                        Vec3 center, float radius, float thickness, int rgb, float alpha, int segments) {
        camArc(buf, cam, camLeft, camUp, center, radius, thickness, rgb, alpha, segments, 0, Math.PI * 2);
    }

    /** A camera-facing arc of {@link #camRing}'s ring, sweeping {@code a0}..{@code a1} (rad). */
    static void camArc(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                       Vec3 center, float radius, float thickness, int rgb, float alpha,
                       int segments, double a0, double a1) {
        Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
        Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
        // Splits the sweep into equal angle steps. Drawing segments + 1 points this way closes a
        // full 2π circle.
        double step = (a1 - a0) / segments;
        Vec3 prev = onRing(center, left, up, radius, a0);
        for (int i = 1; i <= segments; i++) {
            Vec3 next = onRing(center, left, up, radius, a0 + step * i);
            FxGeometry.segment(buf, cam, camLeft, camUp, prev, next, thickness, rgb, alpha);
            prev = next;
        }
    }

    static Vec3 onRing(Vec3 center, Vec3 left, Vec3 up, float radius, double angle) {
        // Cosine runs along camera-left and sine along camera-up, so the ring lies in the view
        // plane.
        return center.add(left.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
    }

    /** A point on a flat (XZ-plane) ring around {@code center}, at angle {@code a}. */
    static Vec3 onFlatRing(Vec3 center, float radius, double a) {
        // Angle 0 points toward +X and π/2 toward +Z. With radius 1 around Vec3.ZERO this gives a
        // unit horizontal direction.
        return center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
    }
}
