// Stand-in for Pixelmon's assimp model bone.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

public class Bone {
}
