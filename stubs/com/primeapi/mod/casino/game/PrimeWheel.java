// Stand-in for PrimeAPI's Prime Wheel slot rules. Each reel has its own 36-stop strip; symbols:
// 0 blank, 1 cherry, 2 to 4 the bars, 5 and 6 the two sevens, 7 the wheel (third reel only),
// which spins the bonus wheel. A seven on the first reel makes the wheel's gold slice the jackpot.
package com.primeapi.mod.casino.game;

public final class PrimeWheel {
    private static final int[][] STRIPS = {
            {0, 1, 2, 0, 3, 0, 4, 1, 0, 5, 0, 2, 6, 0, 3, 1, 0, 4, 0, 2, 0, 5, 1, 0, 3, 0, 6, 2, 0, 4, 1, 0, 3, 0, 5, 2},
            {0, 2, 1, 0, 4, 0, 3, 5, 0, 1, 0, 6, 2, 0, 4, 0, 1, 3, 0, 5, 0, 2, 1, 0, 6, 0, 3, 4, 0, 1, 2, 0, 5, 0, 3, 1},
            {0, 3, 1, 7, 2, 0, 4, 1, 0, 5, 7, 2, 0, 6, 3, 0, 1, 4, 7, 0, 2, 5, 0, 1, 3, 0, 6, 7, 2, 0, 4, 1, 0, 3, 7, 5}};
    /** The multipliers of the wheel's wedges; the gold slice (25, or the jackpot) is apart from them. */
    private static final int[] WEDGES = {2, 3, 4, 5, 6, 8, 10, 12, 15, 20};
    private static final int[] THREE = {0, 10, 20, 30, 40, 100, 200};

    private PrimeWheel() {}

    public static int symbol(int reel, int stop) {
        int[] strip = STRIPS[reel];
        return strip[Math.floorMod(stop, strip.length)];
    }

    /** What a line pays, in times the bet: threes, any sevens, any bars, then cherries from the left. */
    public static int pays(int a, int b, int c) {
        if (a == b && b == c && a < THREE.length) return THREE[a];
        if (seven(a) && seven(b) && seven(c)) return 50;
        if (bar(a) && bar(b) && bar(c)) return 5;
        if (a == 1 && b == 1) return 3;
        if (a == 1) return 1;
        return 0;
    }

    private static boolean seven(int symbol) {
        return symbol == 5 || symbol == 6;
    }

    private static boolean bar(int symbol) {
        return symbol >= 2 && symbol <= 4;
    }

    public static int wedges() {
        return WEDGES.length;
    }

    public static int wedge(int wedge) {
        return WEDGES[wedge];
    }

    /** Whether the jackpot is live on these stops: a seven on the first reel. */
    public static boolean live(int[] stops) {
        return seven(symbol(0, stops[0]));
    }
}
