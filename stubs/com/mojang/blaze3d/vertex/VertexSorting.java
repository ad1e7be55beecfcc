// Stand-in for Blaze3D's VertexSorting: how translucent primitives are ordered (by distance key).
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = p -> -p.lengthSquared();
    VertexSorting ORTHOGRAPHIC_Z = p -> -p.z();

    /** The sort key of a primitive's centre; smaller keys draw first. */
    float key(Vector3f centre);
}
