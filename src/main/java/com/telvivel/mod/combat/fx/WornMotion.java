package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.casino.Ragdolls;
import com.telvivel.mod.emote.EmoteRoot;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Vertex consumer that applies a body's {@link EmoteRoot.Motion} rotation to the vertices and
 * normals passing through it. Near the feet the rotation is eased out, so geometry close to the
 * ground stays in place and blends smoothly into the rotated geometry above.
 */
final class WornMotion implements VertexConsumer {
    /** Height above the feet over which the rotation fades in */
    private static final double GROUND_SPAN = 0.6;

    /**
     * Every vertex and normal passes through this to inner; colour, UV and light pass straight
     * through unchanged.
     */
    private final VertexConsumer inner;
    private final Matrix3d basis;
    /**
     * Shared scratch vector, so one instance must not be used from several threads at once.
     */
    private final Vector3d scratch = new Vector3d();
    /** Height of the transformed camera above the feet */
    private final double heightOffset;
    /** Offset that maps a vertex to its unrotated position for the ground blend */
    private final double groundX;
    private final double groundY;
    private final double groundZ;
    final Vec3 cam;
    /** Billboard axes carried into the unrotated frame */
    final Vector3f left;
    final Vector3f up;

    WornMotion(VertexConsumer inner, EmoteRoot.Motion motion, Vec3 origin, Vec3 look, Vector3f left, Vector3f up) {
        this.inner = inner;
        basis = motion.basis();
        // Camera position and axes expressed in the body's unrotated frame
        Matrix3d inverse = new Matrix3d(basis).invert();
        // Look minus origin, less the motion shift, taken back through the inverse basis gives the
        // camera in the unrotated body frame.
        Vector3d toCam = inverse.transform(
                new Vector3d(look.x - origin.x, look.y - origin.y, look.z - origin.z).sub(motion.shift()));
        cam = new Vec3(
                origin.x + toCam.x,
                origin.y + toCam.y,
                origin.z + toCam.z
        );
        // Not normalized
        this.left = inverse.transform(new Vector3d(left.x, left.y, left.z)).get(new Vector3f());
        this.up = inverse.transform(new Vector3d(up.x, up.y, up.z)).get(new Vector3f());
        // Added to a vertex y in place, so a vertex's height above the feet is y plus this.
        heightOffset = cam.y - origin.y;
        // Adding these to the local vertex gives its unrotated ground position; x and z also carry
        // the waist offset.
        groundX = cam.x + motion.waist().x - look.x;
        groundY = (cam.y - look.y);
        groundZ = cam.z + motion.waist().z - look.z;
    }

    /**
     * Builds the rotated consumer for one body, or null when it has no motion. The emote motion is
     * used first; players without one fall back to their ragdoll motion.
     */
    static WornMotion of(VertexConsumer inner, LivingEntity body, Vec3 origin, Vec3 look,
                         Vector3f left, Vector3f up, float partialTick) {
        EmoteRoot.Motion motion = EmoteRoot.worldMotion(body, partialTick);
        if (motion == null && body instanceof Player player) {
            motion = Ragdolls.motion(player, partialTick);
        }
        // With neither an emote nor a ragdoll motion the caller gets null and draws unrotated.
        return motion == null ? null : new WornMotion(inner, motion, origin, look, left, up);
    }

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        place(x, y, z);
        inner.addVertex(pose, (float) scratch.x, (float) scratch.y, (float) scratch.z);
        return this;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        place(x, y, z);
        inner.addVertex((float) scratch.x, (float) scratch.y, (float) scratch.z);
        return this;
    }

    /**
     * Writes the placed vertex into {@code scratch}: a blend between the unrotated ground position
     * and the rotated position, weighted by the vertex's height above the feet.
     */
    private void place(float x, float y, float z) {
        // Height is clamped to [0, 1] over GROUND_SPAN: feet get t 0, and 0.3 above them gets t
        // 0.5.
        double t = Math.min(1, Math.max(0, (y + heightOffset) / GROUND_SPAN));
        // Smoothstep has zero slope at both ends, so the blend has no crease at the feet or at
        // GROUND_SPAN. At t 0.5, k is 0.5.
        double k = t * t * (3 - 2 * t); // smoothstep
        basis.transform(x, y, z, scratch);
        double gx = x + groundX;
        double gy = y + groundY;
        double gz = z + groundZ;
        // k 0 keeps the ground position and k 1 the fully rotated one.
        scratch.set(gx + (scratch.x - gx) * k, gy + (scratch.y - gy) * k, gz + (scratch.z - gz) * k);
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        inner.setColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        inner.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        inner.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        inner.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        // Normals get the rotation only, with no ground blend or offset, so lighting follows the
        // rotated body even near the feet.
        basis.transform(x, y, z, scratch);
        inner.setNormal(pose, (float) scratch.x, (float) scratch.y, (float) scratch.z);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        basis.transform(x, y, z, scratch);
        inner.setNormal((float) scratch.x, (float) scratch.y, (float) scratch.z);
        return this;
    }
}
