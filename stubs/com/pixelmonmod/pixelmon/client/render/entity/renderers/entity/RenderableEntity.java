// Stand-in for Pixelmon's renderable entity.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.entity;

public interface RenderableEntity {

    /** A model's head: the bones that turn with the look. */
    record HeadProperties(java.util.Set<String> headBoneNames) {}

    default boolean hasHeadProperties() { return getHeadProperties() != null; }

    default HeadProperties getHeadProperties() { return null; }
}
