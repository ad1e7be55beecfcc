// Stand-in for Pixelmon's assimp mesh face.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Face {
}
