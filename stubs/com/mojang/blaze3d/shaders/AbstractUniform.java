// Stand-in for Minecraft's shader uniform: the last value set is kept (no GL here).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    private final String name;
    private final Matrix4f matrix = new Matrix4f();
    /** How many times a value was set. */
    public int sets;

    public AbstractUniform(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void set(Matrix4f value) {
        matrix.set(value);
        sets++;
    }

    public Matrix4f matrix() { return matrix; }
}
