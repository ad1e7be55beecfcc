// Stand-in for Minecraft's Transformation: an affine transform held as a JOML matrix.
package com.mojang.math;

import org.joml.Matrix4f;

public final class Transformation {
    private final Matrix4f matrix;

    public Transformation(Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public Matrix4f getMatrix() { return new Matrix4f(matrix); }
}
