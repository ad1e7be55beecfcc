// Stand-in for Pixelmon's assimp scene.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Scene {
    private final java.util.List<Mesh> meshes;
    private final Node rootNode;
    private final java.util.List<Material> materials;
    private final java.util.List<com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.Animation> animations;

    public Scene(java.util.List<Mesh> meshes, Node rootNode, java.util.List<Material> materials,
            java.util.List<com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.Animation> animations) {
        this.meshes = meshes;
        this.rootNode = rootNode;
        this.materials = materials;
        this.animations = animations;
    }

    public java.util.List<Mesh> meshes() { return meshes; }

    public Node rootNode() { return rootNode; }

    public java.util.List<Material> materials() { return materials; }

    public java.util.List<com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.Animation> animations() { return animations; }

    /** The animation of that name (any case), or null. */
    public com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.Animation getAnimation(String name) {
        for (var a : animations) if (a.name().equalsIgnoreCase(name)) return a;
        return null;
    }

    /** A node's transform in model space: its own times its ancestors', or null for an unknown node. */
    public org.joml.Matrix4f getGlobalTransform(String node) {
        return rootNode == null ? null : find(rootNode, node, new org.joml.Matrix4f());
    }

    private static org.joml.Matrix4f find(Node at, String node, org.joml.Matrix4f parent) {
        org.joml.Matrix4f global = new org.joml.Matrix4f(parent).mul(at.transformation());
        if (at.name().equals(node)) return global;
        for (Node child : at.children()) {
            org.joml.Matrix4f found = find(child, node, global);
            if (found != null) return found;
        }
        return null;
    }
}
