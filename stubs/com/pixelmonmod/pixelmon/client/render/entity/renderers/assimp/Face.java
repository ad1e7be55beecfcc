// Stand-in for Pixelmon's assimp mesh face: the vertex indices it joins.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Face {
    private final int[] vertices;

    public Face(int[] vertices) {
        this.vertices = vertices;
    }

    public int[] vertices() { return vertices; }
}
