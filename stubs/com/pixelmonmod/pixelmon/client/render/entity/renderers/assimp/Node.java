// Stand-in for Pixelmon's assimp scene node.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Node {
}
