// Stand-in for Pixelmon's assimp model bone.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Bone {
    private final String name;
    private final org.joml.Matrix4f offset;

    public Bone(String name, org.joml.Matrix4f offset) {
        this.name = name;
        this.offset = offset;
    }

    public String name() { return name; }

    /** From model space into the bone's space. */
    public org.joml.Matrix4f offset() { return offset; }
}
