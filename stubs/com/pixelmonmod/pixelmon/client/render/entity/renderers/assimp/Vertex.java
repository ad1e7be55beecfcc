// Stand-in for Pixelmon's assimp vertex: position, normal and texture coordinates.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

import org.joml.Vector2f;
import org.joml.Vector3f;

public record Vertex(Vector3f pos, Vector3f normal, Vector2f uv) {}
