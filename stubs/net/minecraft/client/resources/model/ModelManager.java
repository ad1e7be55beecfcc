// Stand-in for Minecraft's baked model manager: the baked models by id, as the model loading left them
// (no model files ship here, so each is a blank placeholder unless a mod replaced it).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelManager {
    private static final BakedModel MISSING = (state, side, rand) -> List.of();

    /** The baked models by id, kept after the model loading's ModifyBakingResult. */
    public final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation id) { return models.getOrDefault(id, MISSING); }

    /** The blank placeholder that stands for a model not baked. */
    public BakedModel getMissingModel() { return MISSING; }

    /**
     * A fresh blank atlas each call; Minecraft keeps one stitched.
     */
    public net.minecraft.client.renderer.texture.TextureAtlas getAtlas(net.minecraft.resources.ResourceLocation location) {
        return new net.minecraft.client.renderer.texture.TextureAtlas();
    }
}
