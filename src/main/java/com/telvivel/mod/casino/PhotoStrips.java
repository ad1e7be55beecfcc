package com.telvivel.mod.casino;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.primeapi.mod.block.PrimeApiBlocks;
import com.primeapi.mod.casino.game.Photo;
import com.primeapi.mod.casino.net.PhotoNet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Client cache of photo strip pictures, fetched from the server by id and kept as textures, and the
 * hookup of the strip item's renderer.
 */
public final class PhotoStrips {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Most strip textures kept at once; the least recently used go first. */
    private static final int KEPT = 48;

    /** Seconds before an unanswered request is sent again. */
    private static final double ASK_AGAIN = 10.0;

    /**
     * Access-ordered map: get() in texture moves an entry to the end, so the first entry is always
     * the least recently used.
     */
    private static final Map<String, ResourceLocation> STRIPS = new LinkedHashMap<>(16, 0.75f, true);
    /** When each pending id was last asked for. */
    private static final Map<String, Double> ASKED = new HashMap<>();
    /** Ids the server answered for and did not have — so we stop asking for those. */
    private static final Set<String> MISSING = new HashSet<>();

    private static PhotoStripRenderer renderer;

    private PhotoStrips() {
    }

    public static void onClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new PhotoStripRenderer();
                return renderer;
            }
        }, PrimeApiBlocks.PHOTO_STRIP.get());
    }

    /**
     * The texture for {@code id}, or null while it has not arrived or once it is known not to exist.
     */
    static ResourceLocation texture(String id) {
        ResourceLocation have = STRIPS.get(id);
        if (have != null) {
            return have;
        }
        if (MISSING.contains(id)) {
            return null;
        }

        // Not loaded and not a known miss: ask the server, at most once every ASK_AGAIN seconds.
        double now = SlotView.clock();
        Double asked = ASKED.get(id);
        // Repeats the request only when the last one is older than ASK_AGAIN, so drawing every
        // frame does not flood the server.
        if (asked == null || now - asked > ASK_AGAIN) {
            ASKED.put(id, now);
            PacketDistributor.sendToServer(new PhotoNet.Ask(id));
        }
        return null;
    }

    static void received(PhotoNet.Picture picture) {
        String id = picture.id();
        // Ignores invalid ids, and duplicate answers for a strip already loaded.
        if (!Photo.id(id) || STRIPS.containsKey(id)) {
            return;
        }
        ASKED.remove(id);

        // An empty picture means the server has no strip with this id.
        if (picture.png().length == 0) {
            MISSING.add(id);
            return;
        }

        NativeImage image;
        try {
            image = NativeImage.read(new ByteArrayInputStream(picture.png()));
        } catch (IOException e) {
            LOGGER.error("A photo strip's picture could not be read", e);
            // Unreadable or wrongly sized pictures are also marked missing, so they are not asked
            // for again until reset.
            MISSING.add(id);
            return;
        }

        // Only 284×1114 images are accepted, matching the card size used everywhere else.
        if (image.getWidth() != 284 || image.getHeight() != 1114) {
            image.close();
            MISSING.add(id);
            return;
        }

        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("telvivel", "photo_strip/" + id);
        Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(image));
        STRIPS.put(id, texture);

        // Evicts the least recently used strips and releases their textures until at most KEPT
        // remain.
        while (STRIPS.size() > KEPT) {
            Map.Entry<String, ResourceLocation> eldest = STRIPS.entrySet().iterator().next();
            Minecraft.getInstance().getTextureManager().release(eldest.getValue());
            STRIPS.remove(eldest.getKey());
        }
    }

    /**
     * Releases every texture and clears the misses, so all ids can be asked for again.
     */
    static void reset() {
        for (ResourceLocation texture : STRIPS.values()) {
            Minecraft.getInstance().getTextureManager().release(texture);
        }
        STRIPS.clear();
        ASKED.clear();
        MISSING.clear();
    }
}
