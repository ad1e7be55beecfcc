// Stand-in for PrimeAPI's Volcanic Forge rules: a 6 by 5 grid of nine stones (cells column by
// column), eight or more of one stone anywhere pay, shatter and let the rest fall; each cascade
// steps the multiplier up the ladder.
package com.primeapi.mod.casino.game;

public final class VolcanicForge {
    public static final int[] MULTIPLIERS = {1, 2, 3, 5, 8, 10, 15, 20, 25, 50};
    /** Pays for 8 to 9, 10 to 11 and 12 or more of each stone, in hundredths of the bet. */
    private static final int[][] PAYS = {
            {1000, 2500, 5000}, {500, 1000, 2500}, {300, 500, 1500}, {200, 400, 1200}, {150, 300, 1000},
            {100, 250, 800}, {80, 200, 600}, {50, 150, 500}, {25, 100, 300}};

    private VolcanicForge() {}

    /** The index of column c, row r. */
    public static int cell(int c, int r) {
        return c * 5 + r;
    }

    /** What this many of a stone pays, in hundredths of the bet. */
    public static int pays(int stone, int count) {
        if (count < 8) return 0;
        return PAYS[stone][count >= 12 ? 2 : count >= 10 ? 1 : 0];
    }
}
