// Stand-in for Pixelmon's renderable entity.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.entity;

public interface RenderableEntity {
}
