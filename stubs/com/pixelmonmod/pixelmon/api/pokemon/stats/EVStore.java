// Stand-in for Pixelmon's EV store: effort values by stat, all 0 until set.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

public class EVStore {
    private final int[] values = new int[BattleStatsType.values().length];

    public int getStat(BattleStatsType type) { return values[type.ordinal()]; }
}
