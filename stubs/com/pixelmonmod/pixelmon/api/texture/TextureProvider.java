// Stand-in for Pixelmon's texture provider: where a model's texture comes from.
package com.pixelmonmod.pixelmon.api.texture;

import com.pixelmonmod.pixelmon.api.util.ResourceWithFallback;

public interface TextureProvider {
    ResourceWithFallback texture();

    static TextureProvider resource(ResourceWithFallback resource) { return () -> resource; }
}
