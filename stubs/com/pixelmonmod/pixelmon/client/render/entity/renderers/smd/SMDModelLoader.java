// Stand-in for Pixelmon's SMD model loader: the scenes it has loaded, cached by model and by file.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.smd;

import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class SMDModelLoader {
    private final Map<ModelData, Scene> pokemonCache = new HashMap<>();
    private final Map<ResourceLocation, Scene> nonPokemonCache = new HashMap<>();

    public void cache(ModelData model, Scene scene) { pokemonCache.put(model, scene); }

    public void cache(ResourceLocation file, Scene scene) { nonPokemonCache.put(file, scene); }

    public Scene get(ModelData model) { return pokemonCache.get(model); }

    public Scene get(ResourceLocation file) { return nonPokemonCache.get(file); }

    public void clearCache() {
        pokemonCache.clear();
        nonPokemonCache.clear();
    }
}
