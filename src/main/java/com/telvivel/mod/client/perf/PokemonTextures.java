package com.telvivel.mod.client.perf;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

/**
 * Tracks Pokemon model textures and releases those that have not been used for a while,
 * and all of them on logout.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class PokemonTextures {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Only the model textures, not the sprites. */
    private static final String ROOT = "textures/pokemon/";
    private static final String SPRITES = "/sprites/";

    /** Drop a texture if nothing has fetched it for this many ticks (5 minutes). */
    private static final long IDLE_TICKS = 6_000L;
    private static final int SWEEP_EVERY = 20;

    /** Live tracked Pokemon textures. */
    private static final Map<ResourceLocation, TrackedPokemonTexture> TRACKED = new HashMap<>();

    private static long tick;

    private PokemonTextures() {
    }

    public static boolean tracks(ResourceLocation location) {
        String path = location.getPath();
        // Sprites under the same root are excluded and left to the normal manager.
        return path.startsWith(ROOT) && !path.contains(SPRITES);
    }

    /**
     * The mip level count for an image of this size: the configured level, capped by what
     * the size allows.
     */
    static int mipLevels(int width, int height) {
        int wanted = Minecraft.getInstance().options.mipmapLevels().get();
        int max = ClientHooks.getMaxMipmapLevel(width, height);
        // Clamped at 0 so a negative cap never yields a negative level count.
        return Math.max(0, Math.min(wanted, max));
    }

    static long now() {
        return tick;
    }

    /** Stops tracking and releases a texture whose file could not be read. */
    static void evict(ResourceLocation location, IOException cause) {
        LOGGER.warn("Pokemon texture {} vanished in a reload: {}", location, cause.toString());
        TRACKED.remove(location);
        Minecraft.getInstance().getTextureManager().release(location);
    }

    public static AbstractTexture get(TextureManager manager, ResourceLocation location) {
        // Look up without registering a default.
        AbstractTexture existing = manager.getTexture(location, null);
        if (existing instanceof TrackedPokemonTexture tracked) {
            // Each fetch refreshes the idle timer; this is what keeps a texture in use alive.
            tracked.lastUse = tick;
            return tracked;
        }
        if (tracks(location)
                && (existing == null || existing.getClass() == SimpleTexture.class)) {
            TrackedPokemonTexture created = new TrackedPokemonTexture(location);
            created.lastUse = tick;
            manager.register(location, created);
            AbstractTexture registered = manager.getTexture(location, null);
            // Tracked only if the register call really left this instance in place.
            if (registered == created) {
                TRACKED.put(location, created);
            }
            // If something else ended up registered, return that.
            return registered != null ? registered : manager.getTexture(location);
        }
        return manager.getTexture(location);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        tick++;
        // Sweeps once every 20 ticks, so an idle texture is released within about a second past
        // the limit.
        if (tick % SWEEP_EVERY != 0 || TRACKED.isEmpty()) {
            return;
        }
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        Iterator<Map.Entry<ResourceLocation, TrackedPokemonTexture>> it =
                TRACKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ResourceLocation, TrackedPokemonTexture> entry = it.next();
            TrackedPokemonTexture texture = entry.getValue();
            // Replaced or released elsewhere: just stop tracking it.
            if (manager.getTexture(entry.getKey(), null) != texture) {
                it.remove();
                continue;
            }
            // Strictly greater, so at least 6001 idle ticks pass before release.
            if (tick - texture.lastUse > IDLE_TICKS) {
                it.remove();
                manager.release(entry.getKey());
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        releaseAll();
    }

    /** Releases every tracked texture that is still registered, and clears the tracking. */
    public static void releaseAll() {
        if (TRACKED.isEmpty()) {
            return;
        }
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        for (Map.Entry<ResourceLocation, TrackedPokemonTexture> entry : TRACKED.entrySet()) {
            // Textures replaced by another instance are not released, only untracked.
            if (manager.getTexture(entry.getKey(), null) == entry.getValue()) {
                manager.release(entry.getKey());
            }
        }
        TRACKED.clear();
    }
}
