// Stand-in for Pixelmon's assimp mesh.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Mesh {
    private final java.util.List<Vertex> vertices;
    private final java.util.List<Bone> bones;
    private final com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight[][] boneWeights;
    private final int materialId;
    private com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render.RenderedObject renderedObject;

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
    public com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render.RenderedObject renderedObject() { return renderedObject; }

    public void setRenderedObject(com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render.RenderedObject renderedObject) { this.renderedObject = renderedObject; }

    /** Uploads a mesh: one vertex array with a buffer each for positions, normals, texture
     *  coordinates and bone weights, and one for the face indices. */
    public static void createVAO(com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render.RenderedObject renderedObject, java.util.List<Vertex> vertexList, java.util.List<Face> faces,
                                 com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight[][] bonesByVertex) {
        org.lwjgl.opengl.GL30.glBindVertexArray(renderedObject.vaoId());
        float[] positions = new float[vertexList.size() * 3];
        for (int i = 0; i < vertexList.size(); i++) {
            positions[i * 3] = vertexList.get(i).pos().x();
            positions[i * 3 + 1] = vertexList.get(i).pos().y();
            positions[i * 3 + 2] = vertexList.get(i).pos().z();
        }
        bindBufferData(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, 0, positions);
        int[] bones = new int[vertexList.size()];
        for (int i = 0; i < bones.length && i < bonesByVertex.length; i++) {
            bones[i] = bonesByVertex[i].length == 0 ? -1 : bonesByVertex[i][0].boneId();
        }
        bindBufferIntData(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, 1, bones);
        int indices = org.lwjgl.opengl.GL15.glGenBuffers();
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER, indices);
    }

    public static int bindBufferData(int target, int attribute, float[] data) {
        int id = org.lwjgl.opengl.GL15.glGenBuffers();
        org.lwjgl.opengl.GL15.glBindBuffer(target, id);
        org.lwjgl.opengl.GL15.glBufferData(target, data, org.lwjgl.opengl.GL15.GL_STATIC_DRAW);
        return id;
    }

    public static int bindBufferIntData(int target, int attribute, int[] data) {
        int id = org.lwjgl.opengl.GL15.glGenBuffers();
        org.lwjgl.opengl.GL15.glBindBuffer(target, id);
        org.lwjgl.opengl.GL15.glBufferData(target, data, org.lwjgl.opengl.GL15.GL_STATIC_DRAW);
        return id;
    }

    private java.util.List<Face> faces = new java.util.ArrayList<>();

    /** The faces the mesh is drawn with. */
    public java.util.List<Face> faces() { return faces; }
}
