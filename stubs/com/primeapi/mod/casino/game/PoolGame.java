// Stand-in for PrimeAPI's pool games by number.
package com.primeapi.mod.casino.game;

public final class PoolGame {
    private static final String[] NAMES = {"Practice", "Eight-ball", "Eight-ball doubles", "Cutthroat"};

    private PoolGame() {}

    public static String name(int game) {
        return game >= 0 && game < NAMES.length ? NAMES[game] : "Pool";
    }
}
