// Stand-in for Minecraft's baked entity model layers: each layer bakes to a model part.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart();
    }
}
