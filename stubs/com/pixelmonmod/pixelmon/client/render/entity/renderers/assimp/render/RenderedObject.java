// Stand-in for Pixelmon's uploaded mesh: its vertex array and index count.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render;

public record RenderedObject(int vaoId, int size) {}
