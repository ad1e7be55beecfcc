// Stand-in for PrimeAPI's eight-ball rules: group 1 the solids (1 to 7), 2 the stripes (9 to 15).
package com.primeapi.mod.casino.game;

public final class EightBall {
    private EightBall() {}

    /** How many balls of the group are still on the table. */
    public static int left(Pool.Rack rack, int group) {
        int from = group == 2 ? 9 : 1;
        int n = 0;
        for (int b = from; b < from + 7; b++) if (!rack.down[b]) n++;
        return n;
    }
}
