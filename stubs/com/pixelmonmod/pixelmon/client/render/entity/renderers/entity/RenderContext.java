// Stand-in for Pixelmon's entity render context.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.entity;

public class RenderContext {
}
