/*
 * Keeps a thread-safe map from player UUID to a lowercased aura id. A null, empty or "none" id
 * removes the entry instead of storing it.
 */
package com.telvivel.mod.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientAuraVisualData {

    private static final Map<UUID, String> AURAS = new ConcurrentHashMap<>();

    private ClientAuraVisualData() {}

    public static void set(UUID id, String auraId) {
        if (auraId == null || auraId.isEmpty() || "none".equalsIgnoreCase(auraId)) AURAS.remove(id);
        else AURAS.put(id, auraId.toLowerCase());
    }

    /**
     * Players with no entry report "none".
     */
    public static String get(UUID id) { return AURAS.getOrDefault(id, "none"); }

    /**
     * Returns false for players with no entry, because equalsIgnoreCase(null) is false. auraId
     * must not be null.
     */
    public static boolean is(UUID id, String auraId) { return auraId.equalsIgnoreCase(AURAS.get(id)); }
}
