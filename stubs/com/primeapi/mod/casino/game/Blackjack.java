// Stand-in for PrimeAPI's Blackjack rules: a hand's total, an ace counting 11 while that stays at
// 21 or under.
package com.primeapi.mod.casino.game;

import java.util.List;

public final class Blackjack {
    private Blackjack() {}

    /** The hand's best total. */
    public static int total(List<Integer> cards) {
        int hard = hard(cards);
        return soft(cards) ? hard + 10 : hard;
    }

    /** Whether an ace counts 11 in the total. */
    public static boolean soft(List<Integer> cards) {
        boolean ace = false;
        for (int card : cards) ace |= Cards.rank(card) == 0;
        return ace && hard(cards) + 10 <= 21;
    }

    private static int hard(List<Integer> cards) {
        int sum = 0;
        for (int card : cards) sum += Math.min(10, Cards.rank(card) + 1);
        return sum;
    }
}
