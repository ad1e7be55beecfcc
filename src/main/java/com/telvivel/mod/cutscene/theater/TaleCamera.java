package com.telvivel.mod.cutscene.theater;

import com.telvivel.mod.cutscene.scene.Scene;
import com.telvivel.mod.cutscene.scene.SceneMath;

/**
 * Scene camera math, kept free of GL and Minecraft. The view axes are
 * {@code {right, up, back}} rows, back pointing from the look-at point to
 * the camera; roll spins right and up about back.
 */
public final class TaleCamera {
    /** The picture's aspect: 16:9. */
    public static final double ASPECT = 16.0 / 9.0;

    /** Frames within one percent of the picture's aspect draw full-bleed. */
    private static final double ASPECT_SLACK = 0.01;

    private TaleCamera() {
    }

    /** The picture's pixel rect for a frame: pillarboxed when the frame
     *  is wider than the picture, letterboxed when taller. Returns
     *  {@code {x, y, w, h}}. */
    public static int[] picture(final int w, final int h) {
        final double aspect = (double) w / h;
        // Within one percent counts as a match, so 1366x768 draws full-bleed instead of a
        // one-pixel bar.
        if (Math.abs(aspect / ASPECT - 1) <= ASPECT_SLACK) return new int[] {0, 0, w, h};
        if (aspect > ASPECT) {
            // The bar width is split evenly, with any odd pixel going to the right side.
            final int pw = (int) Math.round(h * ASPECT);
            return new int[] {(w - pw) / 2, 0, pw, h};
        }
        final int ph = (int) Math.round(w / ASPECT);
        return new int[] {0, (h - ph) / 2, w, ph};
    }

    /** A sampled camera: position, look-at point, field of view and roll. */
    public record Shot(double[] pos, double[] at, double fov, double roll) {
    }

    /** Samples every camera channel at {@code t} seconds into the shot. */
    public static Shot sample(final Scene.Camera cam, final double t) {
        final double[] pos = new double[3], at = new double[3];
        cam.pos().sample(t, pos);
        cam.at().sample(t, at);
        return new Shot(pos, at, cam.fov().sample(t), cam.roll().sample(t));
    }

    /** Converts a shot from the scene's anchor frame to world space; field
     *  of view and roll pass through. */
    public static Shot toWorld(final Shot s, final double[] anchor, final double yawDeg) {
        final double[] pos = new double[3], at = new double[3];
        SceneMath.anchorToWorld(s.pos(), anchor, yawDeg, pos);
        SceneMath.anchorToWorld(s.at(), anchor, yawDeg, at);
        return new Shot(pos, at, s.fov(), s.roll());
    }

    /** The view axes into {@code out} rows {right, up, back}; roll spins
     *  right and up about back (right' = cos*right + sin*up). A camera on
     *  its look-at point looks along +Z; a vertical look is nudged off
     *  vertical so the axes never degenerate. */
    public static void axes(final double[] pos, final double[] at, final double roll, final double[] out) {
        double zx = pos[0] - at[0], zy = pos[1] - at[1], zz = pos[2] - at[2];
        final double zl = Math.sqrt(zx * zx + zy * zy + zz * zz);
        if (zl == 0) {
            // Camera at the look-at point: fall back to +Z.
            zx = 0;
            zy = 0;
            zz = 1;
        } else {
            zx /= zl;
            zy /= zl;
            zz /= zl;
        }
        // Right is world up crossed with back, so it is always horizontal and roll starts from a
        // level camera.
        double xx = zz, xy = 0, xz = -zx;
        double xl = Math.sqrt(xx * xx + xz * xz);
        if (xl == 0) {
            // Looking exactly up or down: nudge back off the vertical.
            zz += 1e-4;
            final double n = Math.sqrt(zx * zx + zy * zy + zz * zz);
            zx /= n;
            zy /= n;
            zz /= n;
            xx = zz;
            xz = -zx;
            xl = Math.sqrt(xx * xx + xz * xz);
        }
        xx /= xl;
        xz /= xl;
        // up = back x right.
        double yx = zy * xz - zz * xy, yy = zz * xx - zx * xz, yz = zx * xy - zy * xx;
        final double c = Math.cos(roll), s = Math.sin(roll);
        out[0] = c * xx + s * yx;
        out[1] = c * xy + s * yy;
        out[2] = c * xz + s * yz;
        // Rows stay orthonormal: the roll is a rotation within the right-up plane.
        out[3] = -s * xx + c * yx;
        out[4] = -s * xy + c * yy;
        out[5] = -s * xz + c * yz;
        out[6] = zx;
        out[7] = zy;
        out[8] = zz;
    }

    /** Roll in degrees, in the game's opposite sense. */
    public static float gameRoll(final double roll) {
        return (float) -Math.toDegrees(roll);
    }
}
