// Stand-in for Pixelmon's assimp mesh.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Mesh {
}
