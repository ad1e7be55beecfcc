// Stand-in for Pixelmon's model renderer type, which loads a model's scene. The model files are
// Pixelmon's own and none ship here, so nothing loads (null).
package com.pixelmonmod.pixelmon.client.render.entity.renderers.entity;

import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;

public class EntityRenderer {
    private final String name;

    public EntityRenderer(String name) {
        this.name = name;
    }

    public String name() { return name; }

    public Scene load(ModelData data) { return null; }
}
