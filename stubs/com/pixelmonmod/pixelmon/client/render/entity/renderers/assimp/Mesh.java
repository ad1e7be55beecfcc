// Stand-in for Pixelmon's assimp mesh.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Mesh {
    private final java.util.List<Vertex> vertices;
    private final java.util.List<Bone> bones;
    private final com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight[][] boneWeights;
    private final int materialId;
    private RenderedObject renderedObject;

    public Mesh(java.util.List<Vertex> vertices, java.util.List<Bone> bones,
            com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight[][] boneWeights, int materialId) {
        this.vertices = vertices;
        this.bones = bones;
        this.boneWeights = boneWeights;
        this.materialId = materialId;
    }

    public java.util.List<Vertex> vertices() { return vertices; }

    public java.util.List<Bone> bones() { return bones; }

    /** Per vertex, the bones that move it. */
    public com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight[][] boneWeights() { return boneWeights; }

    public int materialId() { return materialId; }

    /** The uploaded form, or null before upload. */
    public RenderedObject renderedObject() { return renderedObject; }

    public void setRenderedObject(RenderedObject renderedObject) { this.renderedObject = renderedObject; }
}
