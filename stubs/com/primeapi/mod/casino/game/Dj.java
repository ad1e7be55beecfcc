// Stand-in for PrimeAPI's DJ rules: a track id is its library number after a letter prefix.
package com.primeapi.mod.casino.game;

public final class Dj {
    private Dj() {}

    /** The number of a track id ("t42" is 42), or -1 when it holds none. */
    public static long number(String id) {
        String digits = id.replaceAll("\\D", "");
        return digits.isEmpty() ? -1 : Long.parseLong(digits);
    }
}
