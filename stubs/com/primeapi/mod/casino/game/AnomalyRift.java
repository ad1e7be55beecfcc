// Stand-in for PrimeAPI's Anomaly Rift rules: five reels of 30 stops, three rows shown (a reel's
// stop is its middle row), 20 lines paid from the left. Symbols: 0 the wild (reels 2 to 4 only),
// 1 the rift (scatter: three or more open the free spins), 2 to 9 the pictures.
package com.primeapi.mod.casino.game;

public final class AnomalyRift {
    /** The row each line crosses on each reel. */
    public static final int[][] LINE_ROWS = {
            {1, 1, 1, 1, 1}, {0, 0, 0, 0, 0}, {2, 2, 2, 2, 2}, {0, 1, 2, 1, 0}, {2, 1, 0, 1, 2},
            {1, 0, 0, 0, 1}, {1, 2, 2, 2, 1}, {0, 0, 1, 2, 2}, {2, 2, 1, 0, 0}, {1, 2, 1, 0, 1},
            {1, 0, 1, 2, 1}, {0, 1, 1, 1, 0}, {2, 1, 1, 1, 2}, {0, 1, 0, 1, 0}, {2, 1, 2, 1, 2},
            {1, 1, 0, 1, 1}, {1, 1, 2, 1, 1}, {0, 0, 2, 0, 0}, {2, 2, 0, 2, 2}, {0, 2, 2, 2, 0}};
    /** Line pays for three, four and five of a picture (2 to 9), in twentieths of the bet. */
    private static final int[][] PAYS = {
            {50, 200, 1000}, {25, 100, 400}, {20, 75, 250}, {15, 50, 150},
            {10, 30, 100}, {8, 20, 75}, {5, 15, 50}, {5, 10, 40}};
    private static final int[][] STRIPS = new int[5][30];

    static {
        for (int reel = 0; reel < 5; reel++) {
            for (int stop = 0; stop < 30; stop++) {
                int s = (stop * 7 + reel * 3) % 10;
                // the wild only stands on reels 2 to 4
                if (s == 0 && (reel == 0 || reel == 4)) s = 9;
                STRIPS[reel][stop] = s;
            }
        }
    }

    private AnomalyRift() {}

    /** A line that paid: which, the picture, how many reels from the left, and its pay. */
    public record Win(int line, int symbol, int run, int pays) {}

    public static int symbol(int reel, int stop) {
        return STRIPS[reel][Math.floorMod(stop, 30)];
    }

    /** The symbol in a row (0 to 2) of a reel stopped at stop. */
    public static int shown(int reel, int stop, int row) {
        return symbol(reel, stop - 1 + row);
    }

    /** What a run of a picture pays, in twentieths of the bet; nothing under three. */
    public static int pays(int symbol, int run) {
        if (symbol < 2 || run < 3) return 0;
        return PAYS[symbol - 2][Math.min(run, 5) - 3];
    }

    /** The win on one line of these stops: the run from the left, wilds standing in. */
    public static Win line(int[] stops, int line) {
        int symbol = -1;
        int run = 0;
        for (int reel = 0; reel < 5; reel++) {
            int s = shown(reel, stops[reel], LINE_ROWS[line][reel]);
            if (s == 1) break;
            if (s != 0) {
                if (symbol < 0) symbol = s;
                else if (s != symbol) break;
            }
            run++;
        }
        if (symbol < 0) return new Win(line, 0, run, 0);
        return new Win(line, symbol, run, pays(symbol, run));
    }

    /** How many rifts show on the grid. */
    public static int rifts(int[] stops) {
        int n = 0;
        for (int reel = 0; reel < 5; reel++) {
            for (int row = 0; row < 3; row++) if (shown(reel, stops[reel], row) == 1) n++;
        }
        return n;
    }

    /** Whether this many rifts open the free spins. */
    public static boolean opens(int rifts) {
        return rifts >= 3;
    }

    /** What this many rifts pay, in times the bet. */
    public static int riftsPay(int rifts) {
        return switch (Math.min(rifts, 5)) {
            case 3 -> 2;
            case 4 -> 10;
            case 5 -> 50;
            default -> 0;
        };
    }
}
