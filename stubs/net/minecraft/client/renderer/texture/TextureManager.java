// Stand-in for Minecraft's TextureManager: the textures registered by id, the block atlas among them
// from the start; a texture named before it is registered is loaded from the resource packs on first
// use (or is the missing texture), a blank placeholder like the rest. Registering under an id in use
// replaces (and closes) the one held there, releasing closes and forgets it.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new LinkedHashMap<>(Map.of(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas()));

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation id) { return textures.computeIfAbsent(id, TextureManager::load); }

    private static AbstractTexture load(ResourceLocation id) {
        SimpleTexture texture = new SimpleTexture(id);
        try {
            texture.load(Minecraft.getInstance().getResourceManager());
            return texture;
        } catch (IOException e) {
            return MissingTextureAtlasSprite.getTexture();
        }
    }

    /** Binds the texture for setup (here: makes it the bound texture), loading it on first use. */
    public void bindForSetup(ResourceLocation id) {
        com.mojang.blaze3d.platform.GlStateManager._bindTexture(getTexture(id).getId());
    }

    /** The texture registered under that id, or the given default. */
    public AbstractTexture getTexture(ResourceLocation id, AbstractTexture defaultTexture) {
        return textures.getOrDefault(id, defaultTexture);
    }
}
