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
}
