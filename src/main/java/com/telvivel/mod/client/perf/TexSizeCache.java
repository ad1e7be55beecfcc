package com.telvivel.mod.client.perf;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.lwjgl.opengl.GL11;

/**
 * Serves width and height queries of a bound texture from a cache instead of reading
 * them back from the GPU each time. Cleared on every resource reload.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class TexSizeCache {

    /** Keyed by the texture instance. */
    private static final Map<AbstractTexture, int[]> SIZES = new WeakHashMap<>();

    /** Sizes of the texture most recently bound through {@link #bind}. */
    private static int[] current;

    private TexSizeCache() {
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // Texture objects may be recreated with new sizes after a reload, so all cached sizes
            // and the current pair are dropped.
            SIZES.clear();
            current = null;
        });
    }

    /**
     * Binds the texture and remembers its level-0 width and height, reading them from GL
     * only the first time the texture is seen.
     */
    public static void bind(TextureManager manager, ResourceLocation texture) {
        manager.bindForSetup(texture);
        // The size is keyed by the texture object, so a re-registered texture under the same
        // location is read again.
        AbstractTexture loaded = manager.getTexture(texture);
        int[] size = SIZES.get(loaded);
        if (size == null) {
            size = new int[] {
                    GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH),
                    GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT)
            };
            SIZES.put(loaded, size);
        }
        current = size;
    }

    /**
     * {@code _getTexLevelParameter} replacement: answers the width and height of level 0
     * of the texture bound through {@link #bind} from the cache, everything else from GL.
     */
    public static int param(int target, int level, int pname) {
        int[] size = current;
        // Only level 0 of a 2D target is served from cache, and only while a pair is pending.
        if (size == null || target != GL11.GL_TEXTURE_2D || level != 0) {
            return GlStateManager._getTexLevelParameter(target, level, pname);
        }
        // Width must be read before height; reading height first ends the pair and a later width
        // goes to GL.
        if (pname == GL11.GL_TEXTURE_WIDTH) {
            return size[0];
        }
        if (pname == GL11.GL_TEXTURE_HEIGHT) {
            current = null; // the height read ends the cached pair
            return size[1];
        }
        return GlStateManager._getTexLevelParameter(target, level, pname);
    }
}
