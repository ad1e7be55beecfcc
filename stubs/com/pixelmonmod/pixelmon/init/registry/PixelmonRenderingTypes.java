// Stand-in for Pixelmon's model renderer types.
package com.pixelmonmod.pixelmon.init.registry;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.EntityRenderer;

public final class PixelmonRenderingTypes {
    public static final EntityRenderer SMD = new EntityRenderer("smd");

    private PixelmonRenderingTypes() {}
}
