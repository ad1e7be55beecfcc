// Stand-in for Pixelmon's IV store.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

public class IVStore {
    private final int[] values;

    public IVStore(int[] values) {
        this.values = values;
    }

    public int getStat(BattleStatsType type) { return values[type.ordinal()]; }
}
