// Stand-in for PrimeAPI's Triple Crown slot rules. One 36-stop strip for every reel; symbols:
// 0 blank, 1 cherry, 2 to 4 the bars, 5 seven, 6 crown. The line is the three stops shown. After a
// losing spin the player may hold reels and spin again, or nudge one reel a step: best gives the
// play that wins most (a hold mask below 7, 7 for none, or a nudge from 8 up).
package com.primeapi.mod.casino.game;

public final class TripleCrown {
    private static final int[] STRIP = {0, 1, 2, 0, 3, 0, 4, 1, 0, 5, 0, 2, 6, 0, 3, 1, 0, 4,
            0, 2, 0, 5, 1, 0, 3, 0, 6, 2, 0, 4, 1, 0, 3, 0, 5, 2};
    private static final int[] THREE = {0, 5, 10, 15, 20, 50, 100};

    private TripleCrown() {}

    public static int symbol(int stop) {
        return STRIP[Math.floorMod(stop, STRIP.length)];
    }

    /** What a line of these three symbols pays, in times the bet. */
    public static int pays(int a, int b, int c) {
        if (a == b && b == c) return THREE[a];
        if (bar(a) && bar(b) && bar(c)) return 3;
        return 0;
    }

    private static boolean bar(int symbol) {
        return symbol >= 2 && symbol <= 4;
    }

    private static int pays(int[] stops) {
        return pays(symbol(stops[0]), symbol(stops[1]), symbol(stops[2]));
    }

    /** The nudge of reel one step up (-1) or down (+1). */
    public static int nudge(int reel, int step) {
        return 8 + reel * 2 + (step > 0 ? 1 : 0);
    }

    public static int nudgedReel(int nudge) {
        return (nudge - 8) / 2;
    }

    public static int nudgedStep(int nudge) {
        return ((nudge - 8) & 1) == 1 ? 1 : -1;
    }

    /** The best second go for these stops: a nudge that wins, else a hold of a matching pair, else 7. */
    public static int best(int[] stops) {
        int bestNudge = 7;
        int most = 0;
        for (int reel = 0; reel < 3; reel++) {
            for (int step = -1; step <= 1; step += 2) {
                int[] moved = stops.clone();
                moved[reel] += step;
                int win = pays(moved);
                if (win > most) {
                    most = win;
                    bestNudge = nudge(reel, step);
                }
            }
        }
        if (bestNudge != 7) return bestNudge;
        for (int a = 0; a < 3; a++) {
            for (int b = a + 1; b < 3; b++) {
                int s = symbol(stops[a]);
                if (s != 0 && s == symbol(stops[b])) return 1 << a | 1 << b;
            }
        }
        return 7;
    }
}
