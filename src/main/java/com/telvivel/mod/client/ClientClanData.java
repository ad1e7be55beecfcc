/*
 * Caches each player's clan tag and chat colour by UUID in two plain HashMaps that setClan updates
 * together. A null or empty tag clears both entries.
 */
package com.telvivel.mod.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.player.Player;

public final class ClientClanData {

    private static final Map<UUID, String> NAMES = new HashMap<>();
    private static final Map<UUID, ChatFormatting> COLORS = new HashMap<>();

    public static void setClan(UUID id, String tag, String colorName) {
        if (tag == null || tag.isEmpty()) {
            NAMES.remove(id);
            COLORS.remove(id);
        } else {
            NAMES.put(id, tag);
            // An unknown or null colour name falls back to GRAY.
            ChatFormatting fmt = ChatFormatting.getByName(colorName);
            COLORS.put(id, fmt != null ? fmt : ChatFormatting.GRAY);
        }
    }

    /**
     * Returns null for players without a clan.
     */
    public static String getClanName(Player player) { return NAMES.get(player.getUUID()); }
    /**
     * Returns GRAY when no colour is stored.
     */
    public static ChatFormatting getClanColor(Player player) { return COLORS.getOrDefault(player.getUUID(), ChatFormatting.GRAY); }
}
