package com.telvivel.mod.client.title;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The looping title camera. The eye position is kept in kilometres; view matrices are built relative
 * to a caller-given origin (also in kilometres) and scaled to metres, so the values handed to the GPU
 * stay small.
 */
public final class ValleyCamera {
    /** Period of the camera drift, in the same units as the {@code t} passed to {@link #update}. */
    public static final float LOOP = 360f;

    /** Horizontal half-extent (tangent of half the horizontal FOV) of the fixed perspective projection. */
    public static final float TAN_H = 0.66f;

    /**
     * Near and far planes in metres, passed to projection by viewProjection.
     */
    public static final float NEAR_M = 1f;
    public static final float FAR_M = 200_000f;

    private final Vector3f eye = new Vector3f();
    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f forward = new Vector3f();
    private final Matrix4f view = new Matrix4f();

    /**
     * Moves the eye along a small periodic drift (one cycle per {@link #LOOP}) and recomputes the camera
     * basis from a slowly swaying yaw/pitch plus a mouse-driven look offset. Eye values are in km.
     */
    public void update(float t, float mouseX, float mouseY) {
        // p makes one full turn per LOOP. Every term uses sin/cos of p or 2p, so the path ends
        // where it began.
        double p = 2.0 * Math.PI * t / LOOP;
        // Base eye is about 150 m, 1450 m, -900 m. The drift is under a metre (0.5 m at most on
        // z).
        eye.set(
            (float) (0.15 + 0.0003 * Math.sin(p)),
            (float) (1.45 + 0.0002 * Math.sin(2.0 * p)),
            (float) (-0.9 + 0.0005 * (0.5 - 0.5 * Math.cos(p))));
        // slow sway around a slightly downward look, shifted by the mouse
        var yaw = 0.022 * Math.sin(p + 0.6) + mouseX * 0.01;
        // The pitch base of -0.185 rad (about 10.6 degrees) looks slightly down.
        var pitch = -0.185 + 0.006 * Math.sin(2.0 * p + 1.0) + mouseY * 0.006;
        forward.set(
            (float) (Math.sin(yaw) * Math.cos(pitch)),
            (float) Math.sin(pitch),
            (float) (Math.cos(yaw) * Math.cos(pitch))).normalize();
        // (f.z, 0, -f.x) is horizontal and perpendicular to forward; it is degenerate only if
        // forward were vertical.
        right.set(forward.z, 0f, -forward.x).normalize();  // level right; pole-free (|f.y| < 1)
        // up = forward x right, so the three vectors form an orthonormal basis.
        forward.cross(right, up);
    }

    public Vector3f eyeKm(Vector3f dest) {
        return dest.set(eye);
    }

    public Vector3f right(Vector3f dest) {
        return dest.set(right);
    }

    public Vector3f up(Vector3f dest) {
        return dest.set(up);
    }

    /** World direction the camera looks along. */
    public Vector3f forward(Vector3f dest) {
        return dest.set(forward);
    }

    /** Eye relative to a kilometre origin, in metres. */
    public Vector3f eyeLocal(Vector3f originKm, Vector3f dest) {
        return dest.set(eye).sub(originKm).mul(1000f);
    }

    /**
     * View matrix in metres relative to {@code originKm}: the eye offset from the origin is taken in
     * kilometres first and only then scaled to metres.
     */
    public Matrix4f view(Vector3f originKm, Matrix4f dest) {
        // Subtract in kilometres first, then scale, so large world coordinates don't lose float
        // precision in metres.
        float ex = (eye.x - originKm.x) * 1000f, ey = (eye.y - originKm.y) * 1000f, ez = (eye.z - originKm.z) * 1000f;
        // Column-major: basis rows in the upper 3x3, the camera looking down -Z, and translation
        // from the dot products.
        return dest.set(
            right.x, up.x, -forward.x, 0, right.y, up.y, -forward.y, 0, right.z, up.z, -forward.z, 0,
            -(right.x * ex + right.y * ey + right.z * ez),
            -(up.x * ex + up.y * ey + up.z * ez),
            forward.x * ex + forward.y * ey + forward.z * ez,
            1);
    }

    public Matrix4f projection(float width, float height, float near, float far, Matrix4f dest) {
        float sx = 1f / TAN_H;
        // Vertical scale follows the aspect ratio. Example: 1600x900 gives sy = 1/(0.66*0.5625),
        // about 2.69. Width is clamped to at least 1 to avoid dividing by zero.
        float sy = 1f / (TAN_H * height / Math.max(1f, width));
        return dest.set(
            sx, 0, 0, 0,
            0, sy, 0, 0,
            0, 0, -(far + near) / (far - near), -1,
            0, 0, -2f * far * near / (far - near), 0);
    }

    /** Combined projection * view, written into {@code dest}; uses an internal scratch matrix for the view. */
    public Matrix4f viewProjection(Vector3f originKm, float width, float height, Matrix4f dest) {
        // Overwrites the internal view field, so the method is not reentrant across threads.
        return projection(width, height, NEAR_M, FAR_M, dest).mul(view(originKm, view));
    }
}
