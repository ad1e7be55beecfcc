// Stand-in for PrimeAPI's Cutthroat rules: the fifteen balls are split into even sets, one per player.
package com.primeapi.mod.casino.game;

public final class Cutthroat {
    private Cutthroat() {}

    /** The first and last ball of a player's set, of n players. */
    public static int[] set(int player, int players) {
        int each = 15 / players;
        return new int[] {1 + player * each, (player + 1) * each};
    }

    /** How many of a player's set are still on the table. */
    public static int left(Pool.Rack rack, int player, int players) {
        int[] set = set(player, players);
        int n = 0;
        for (int b = set[0]; b <= set[1]; b++) if (!rack.down[b]) n++;
        return n;
    }
}
