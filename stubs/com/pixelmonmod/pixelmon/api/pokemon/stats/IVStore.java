// Stand-in for Pixelmon's IV store.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

public class IVStore {
    private final int[] values;

    public IVStore(int[] values) {
        this.values = values;
    }

    public int getStat(BattleStatsType type) { return values[type.ordinal()]; }

    /** The IVs' share of their maximum (31 each), as a percentage with the given decimals. */
    public String getPercentageString(int decimals) {
        int sum = 0;
        for (int v : values) sum += v;
        return String.format(java.util.Locale.ROOT, "%." + decimals + "f", sum * 100.0 / (31.0 * values.length));
    }

    /** The IVs, joined by the separator. */
    public String getShorthand(String separator) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : separator).append(values[i]);
        return out.toString();
    }
}
