// Stand-in for PrimeAPI's card rules: a card is suit * 13 + rank, rank 0 the ace up to 12 the king.
package com.primeapi.mod.casino.game;

public final class Cards {
    private Cards() {}

    public static int rank(int card) {
        return card % 13;
    }

    public static int suit(int card) {
        return card / 13;
    }
}
