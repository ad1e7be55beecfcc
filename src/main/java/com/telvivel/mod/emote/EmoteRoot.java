package com.telvivel.mod.emote;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * The whole-body part of an emote: the {@code root.*} channels move and turn the body about the
 * role's root pivot. {@link #apply} lays it onto the render pose after the body's facing turn;
 * {@link #worldMotion} gives the same motion in world space, for geometry drawn apart from the
 * model (worn effects).
 *
 * <p>Root channels are in the model's frame like the part channels: translation in model pixels,
 * rotation in degrees, and the pivot in model pixels (y down from the neck, the feet at 24).
 */
public final class EmoteRoot {

    /**
     * A body's motion: a point {@code p} relative to the feet goes to {@code basis * p + shift};
     * {@code waist} is how far the waist moved.
     */
    public record Motion(Matrix3d basis, Vector3d shift, Vector3d waist) {}

    /** The root of a body's running emote at a partial tick: the frame's weight, its six root
     *  channels (tx, ty, tz, rx, ry, rz) and the role's root pivot. */
    public record Sample(double weight, double[] channels, double[] pivot) {}

    /** Answers a body's root sample, or null when it has none; playback installs it. */
    public interface Source {
        Sample sample(LivingEntity body, float partialTick);
    }

    /** Blocks per model pixel, at the player model's render scale. */
    static final double PIXEL = 0.9375 / 16.0;
    /** Model height of the feet below the neck, in pixels. */
    static final double FEET_Y = 24.0;
    /** The waist in model pixels below the neck. */
    static final double WAIST_Y = 12.0;

    /**
     * This answers null until playback installs a source, so by default there is no root motion.
     */
    static Source source = (body, partialTick) -> null;

    private EmoteRoot() {}

    /** The body's root motion in its own facing frame (x right, y up, z back), or null. */
    static Motion localMotion(LivingEntity body, float partialTick) {
        Sample s = source.sample(body, partialTick);
        // A weight of 0 or less means no motion. Weights above 1 are clamped, and every channel is
        // scaled by the weight.
        if (s == null || s.weight() <= 0) return null;
        double w = Math.min(1.0, s.weight());
        double[] c = s.channels();
        // Model space is the facing frame turned half round the z axis: x and y flip sign, so
        // turns about x and y flip too.
        Matrix3d basis = new Matrix3d().rotationZYX(
                Math.toRadians(c[5] * w), Math.toRadians(-c[4] * w), Math.toRadians(-c[3] * w));
        Vector3d pivot = toFacing(s.pivot()[0], s.pivot()[1], s.pivot()[2]);
        // Example: tx = 16 at full weight moves -0.9375 blocks along the facing frame's x.
        Vector3d move = new Vector3d(-c[0], -c[1], c[2]).mul(PIXEL * w);
        // Turning about the pivot: p -> R (p - P) + P + T, so the shift is P - R P + T.
        Vector3d shift = new Vector3d(pivot).sub(basis.transform(new Vector3d(pivot))).add(move);
        Vector3d waist = toFacing(0, WAIST_Y, 0);
        Vector3d waistMoved = basis.transform(new Vector3d(waist)).add(shift).sub(waist);
        return new Motion(basis, shift, waistMoved);
    }

    /** A model-space point (pixels) in the facing frame (blocks above the feet). */
    private static Vector3d toFacing(double x, double y, double z) {
        // Example: the feet (y = 24) map to 0, and the neck (y = 0) maps to 24 * PIXEL = 1.40625
        // blocks up.
        return new Vector3d(-x * PIXEL, (FEET_Y - y) * PIXEL, z * PIXEL);
    }

    /** The body's root motion in world axes, about its rendered feet; null when it has none. */
    public static Motion worldMotion(LivingEntity body, float partialTick) {
        Motion local = localMotion(body, partialTick);
        if (local == null) return null;
        // The renderer turns the body by 180 - body yaw about y.
        float yaw = Mth.rotLerp(partialTick, body.yBodyRotO, body.yBodyRot);
        Matrix3d facing = new Matrix3d().rotationY(Math.toRadians(180.0 - yaw));
        Matrix3d back = new Matrix3d(facing).transpose();
        // Conjugating by the facing turn expresses the local rotation in world axes. The shift and
        // waist vectors only need turning.
        Matrix3d basis = new Matrix3d(facing).mul(local.basis()).mul(back);
        return new Motion(basis, facing.transform(new Vector3d(local.shift())),
                facing.transform(new Vector3d(local.waist())));
    }

    /** Lays the body's root motion onto the pose, which is at the feet in the facing frame. */
    public static void apply(LivingEntity entity, PoseStack poseStack, float partialTick) {
        Motion m = localMotion(entity, partialTick);
        if (m == null) return;
        // Translating before rotating matches p → basis * p + shift.
        poseStack.translate(m.shift().x, m.shift().y, m.shift().z);
        // The quaternion comes from the normalized rotation, so any scale in the matrix is
        // ignored.
        Quaterniond q = m.basis().getNormalizedRotation(new Quaterniond());
        poseStack.mulPose(new Quaternionf((float) q.x, (float) q.y, (float) q.z, (float) q.w));
    }
}
