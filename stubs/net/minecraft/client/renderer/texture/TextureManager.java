// Stand-in for Minecraft's TextureManager: the textures registered by id; registering under an
// id in use replaces (and closes) the one held there, releasing closes and forgets it.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new LinkedHashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation id) { return textures.get(id); }

    /** Binds the texture for setup (here: makes it the bound texture); an unknown id binds none. */
    public void bindForSetup(ResourceLocation id) {
        AbstractTexture texture = textures.get(id);
        com.mojang.blaze3d.platform.GlStateManager._bindTexture(texture == null ? 0 : texture.getId());
    }

    /** The texture registered under that id, or the given default. */
    public AbstractTexture getTexture(ResourceLocation id, AbstractTexture defaultTexture) {
        return textures.getOrDefault(id, defaultTexture);
    }
}
