// Stand-in for Minecraft's baked model manager (no models are baked here).
package net.minecraft.client.resources.model;

public class ModelManager {

    public net.minecraft.client.renderer.texture.TextureAtlas getAtlas(net.minecraft.resources.ResourceLocation location) {
        return new net.minecraft.client.renderer.texture.TextureAtlas();
    }
}
