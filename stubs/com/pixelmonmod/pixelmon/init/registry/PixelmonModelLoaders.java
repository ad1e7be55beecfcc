// Stand-in for Pixelmon's model loaders. Pixelmon's model files are not here, so the SMD loader
// loads nothing (null).
package com.pixelmonmod.pixelmon.init.registry;

import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;

public final class PixelmonModelLoaders {
    public static final Loader SMD = new Loader();

    private PixelmonModelLoaders() {}

    public static final class Loader {
        public Scene loadModel(ModelData data) { return null; }
    }
}
