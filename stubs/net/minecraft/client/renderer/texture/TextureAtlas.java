// Stand-in for Minecraft's TextureAtlas: the block atlas location, and the atlas a texture (blank) of its own.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    /** A sprite of the atlas: every sprite is a blank placeholder here. */
    public TextureAtlasSprite getSprite(ResourceLocation name) { return new TextureAtlasSprite(); }
}
