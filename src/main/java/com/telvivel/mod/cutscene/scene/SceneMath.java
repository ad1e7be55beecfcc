package com.telvivel.mod.cutscene.scene;

import com.telvivel.mod.emote.EmoteSampler;

/**
 * Rotation, facing and anchor helpers for scene playback. No Minecraft types.
 */
public final class SceneMath {

    private SceneMath() {
    }

    /**
     * The rotation matrix for the Euler triple (x, y, z) in radians, written into {@code out}
     * as nine doubles, row-major.
     */
    public static void kitMatrix(double x, double y, double z, double[] out) {
        double cx = Math.cos(x), sx = Math.sin(x), cy = Math.cos(y), sy = Math.sin(y),
                cz = Math.cos(z), sz = Math.sin(z);
        double cxcz = cx * cz, cxsz = cx * sz, sxcz = sx * cz, sxsz = sx * sz;
        // Row-major result of Rx·Ry·Rz. With all angles zero the matrix is the identity.
        out[0] = cy * cz;  out[1] = -cy * sz;          out[2] = sy;
        out[3] = cxsz + sxcz * sy; out[4] = cxcz - sxsz * sy; out[5] = -sx * cy;
        out[6] = sxsz - cxcz * sy;  out[7] = sxcz + cxsz * sy;  out[8] = cx * cy;
    }

    /**
     * Part angles for the triple: builds {@link #kitMatrix}, flips the sign of elements 1, 2, 3
     * and 6, and decomposes the result with {@link EmoteSampler#eulerZYX}.
     */
    public static void partAngles(double x, double y, double z, double[] out) {
        double[] m = new double[9];
        kitMatrix(x, y, z, m);
        // Negating these four entries changes the handedness of the rotation before it is split
        // into Euler angles.
        m[1] = -m[1];
        m[2] = -m[2];
        m[3] = -m[3];
        m[6] = -m[6];
        EmoteSampler.eulerZYX(m, out);
    }

    /** The body yaw in degrees for a yaw in radians, with the sign flipped. */
    public static float bodyYaw(double kitYaw) {
        return (float) -Math.toDegrees(kitYaw);
    }

    /** The yaw and pitch (degrees) looking from {@code from} toward {@code at}, written into out[0..1]. */
    public static void lookAngles(double[] from, double[] at, double[] out) {
        double dx = at[0] - from[0], dy = at[1] - from[1], dz = at[2] - from[2];
        // Yaw is 0 toward +z and 90 toward -x; a target 1 unit along +x gives -90.
        out[0] = Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch is positive when looking down, because of the -dy.
        out[1] = Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));
    }

    /** The facing yaw (degrees) from one point toward another; when the points are nearly
     *  coincident horizontally the fallback yaw is returned. */
    public static double facingToward(double fromX, double fromZ, double toX, double toZ, double fallbackYawDeg) {
        double dx = toX - fromX;
        double dz = toZ - fromZ;
        // Below 0.01 blocks of horizontal separation atan2 gives an unstable angle, so the
        // fallback yaw is used.
        if (dx * dx + dz * dz < 0.0001) return fallbackYawDeg;
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Head yaw relative to the body yaw and head pitch toward a target, both clamped to
     * ±limitDeg.
     */
    public static void headToward(double[] eye, double[] at, double bodyYawDeg, double limitDeg, double[] out) {
        lookAngles(eye, at, out);
        // Wraps the difference into [-180,180): a look yaw of 170 with a body yaw of -170 gives
        // -20, not 340.
        double rel = ((out[0] - bodyYawDeg) % 360.0 + 540.0) % 360.0 - 180.0;
        out[0] = Math.max(-limitDeg, Math.min(limitDeg, rel));
        out[1] = Math.max(-limitDeg, Math.min(limitDeg, out[1]));
    }

    /** Rotates the local horizontal offset by the anchor yaw and adds the anchor position;
     *  the local height is added unrotated. */
    public static void anchorToWorld(double[] local, double[] anchor, double anchorYawDeg, double[] out) {
        // The sign is negated to match the yaw convention above. At yaw 90, local (1,0,0) maps to
        // an offset of (0,0,1).
        double t = -Math.toRadians(anchorYawDeg);
        double c = Math.cos(t);
        double s = Math.sin(t);
        double x = c * local[0] + s * local[2];
        double z = -s * local[0] + c * local[2];
        out[0] = anchor[0] + x;
        out[1] = anchor[1] + local[1];
        out[2] = anchor[2] + z;
    }
}
