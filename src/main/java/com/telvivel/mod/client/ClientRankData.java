/*
 * Caches each player's rank id and tier by UUID in a plain HashMap.
 */
package com.telvivel.mod.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class ClientRankData {

    private static final Map<UUID, RankInfo> RANKS = new HashMap<>();

    /**
     * Each call replaces any rank previously stored for that UUID.
     */
    public static void setRank(UUID id, String rankId, int tier) {
        RANKS.put(id, new RankInfo(rankId, tier));
    }

    /**
     * Returns null for players whose rank was never set.
     */
    public static RankInfo getRank(Player player) { return RANKS.get(player.getUUID()); }

    public record RankInfo(String id, int tier) {}
}
