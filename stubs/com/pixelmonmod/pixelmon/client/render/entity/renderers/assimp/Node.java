// Stand-in for Pixelmon's assimp scene node.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Node {
    private final String name;
    private final org.joml.Matrix4f transformation;
    private final java.util.List<Node> children;

    public Node(String name, org.joml.Matrix4f transformation, java.util.List<Node> children) {
        this.name = name;
        this.transformation = transformation;
        this.children = children;
    }

    public String name() { return name; }

    public org.joml.Matrix4f transformation() { return transformation; }

    public java.util.List<Node> children() { return children; }
}
