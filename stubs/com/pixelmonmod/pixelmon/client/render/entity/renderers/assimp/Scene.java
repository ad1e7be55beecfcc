// Stand-in for Pixelmon's assimp scene.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Scene {
}
