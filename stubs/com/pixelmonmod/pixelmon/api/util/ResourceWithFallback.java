// Stand-in for Pixelmon's resource reference with fallbacks: here, the one location it names.
package com.pixelmonmod.pixelmon.api.util;

import net.minecraft.resources.ResourceLocation;

public record ResourceWithFallback(ResourceLocation location) {
    public static ResourceWithFallback from(ResourceLocation location) { return new ResourceWithFallback(location); }

    /** The same reference, used as a texture. */
    public ResourceWithFallback ensureTexture() { return this; }
}
