// Stand-in for PrimeAPI's Guardians Hoard rules: coins on a 5 by 3 grid carry values in hundredths
// of the bet; 2000, 5000 and 10000 are the MINI, MINOR and MAJOR.
package com.primeapi.mod.casino.game;

public final class GuardiansHoard {
    private static final int[] VALUES = {50, 100, 150, 200, 300, 500, 1000, 2000, 5000, 10000};

    private GuardiansHoard() {}

    public static int[] values() {
        return VALUES.clone();
    }

    /** How many coins the grid holds. */
    public static int coins(int[] marks) {
        int n = 0;
        for (int v : marks) if (v > 0) n++;
        return n;
    }
}
