package com.telvivel.mod.casino;

import com.primeapi.mod.casino.net.BlackjackState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Client-side timing for one blackjack table: when each card appeared, when the hole card turned
 * over and when the latest card went down, plus the sounds to play as new states arrive.
 *
 * <p>Times are kept on the one clock every consumer reads, and handed back as how long ago they were.
 */
final class BlackjackView {

    /** The seat index used for the dealer's cards. */
    static final int DEALER = 5;

    /**
     * A minute back, far longer than any animation, so anything stamped this long ago is drawn
     * settled.
     */
    private static final double LONG_AGO = 60.0;

    BlackjackState state;

    private final Map<Integer, Double> since = new HashMap<>();
    /**
     * Starts below any round so the first state always counts as new.
     */
    private int round = Integer.MIN_VALUE;

    /** When the hole card turned over and when the latest card went down. */
    private double turned = -LONG_AGO;
    private double dealt = -LONG_AGO;

    private static int key(int seat, int hand, int card) {
        // Seat, hand and card each take eight bits or more; card and hand must stay under 256 or
        // keys collide.
        return seat << 16 | hand << 8 | card;
    }

    /** Accept what the server sent and start whatever should animate on it. */
    void accept(BlackjackState next, BlockPos core) {
        double now = SlotView.clock();
        boolean first = state == null;
        double dealtBefore = dealt;
        long stakedBefore = first ? 0 : staked(state);
        // True only on the state where settling begins, so the win sound plays once.
        boolean paying = !first && next.phase() == 6 && state.phase() != 6;

        // A new round forgets the old card stamps.
        if (first || next.round() != round) {
            since.clear();
            round = next.round();
            turned = -LONG_AGO;
        }

        // The hole card gaining a value starts the flip; it is not a new card.
        if (!first && state.dealer().length > 1 && next.dealer().length > 1
                && state.dealer()[1] == -1 && next.dealer()[1] != -1) {
            // Only the change from -1 to a value starts it, so repeated states do not restart the
            // flip.
            turned = now;
        }

        // Set before stamping so later readers see the state the stamps belong to.
        state = next;

        // The first state shows the table as it is, so its stamps are backdated and no deal plays.
        double stamp = first ? now - LONG_AGO : now;
        for (int seat = 0; seat < next.seats().length; seat++) {
            BlackjackState.Hand[] hands = next.seats()[seat].hands();
            for (int hand = 0; hand < hands.length; hand++) {
                for (int card = 0; card < hands[hand].cards().length; card++) {
                    stamp(key(seat, hand, card), stamp);
                }
            }
        }
        for (int card = 0; card < next.dealer().length; card++) {
            stamp(key(DEALER, 0, card), stamp);
        }

        if (first) return;
        // dealt rose only if stamp() recorded a new card, so a state with no new cards makes no
        // sound.
        if (dealt > dealtBefore) TableSounds.card(core);
        // Any rise in what is staked plays chips; a fall, as on a payout, does not.
        if (staked(next) > stakedBefore) TableSounds.chips(core);
        if (paying && won(next)) TableSounds.win(core);
    }

    /** Everything currently bet at the table: seat bets, insurance and hand bets. */
    private static long staked(BlackjackState state) {
        long sum = 0;
        for (BlackjackState.Seat seat : state.seats()) {
            sum += seat.bet() + seat.insurance();
            for (BlackjackState.Hand hand : seat.hands()) sum += hand.bet();
        }
        return sum;
    }

    /** Paid back more than was put in, which is a win and not the money merely coming back. */
    private static boolean won(BlackjackState state) {
        if (state.you() < 0 || state.you() >= state.seats().length) return false;
        for (BlackjackState.Hand hand : state.seats()[state.you()].hands()) {
            if (hand.paid() > hand.bet()) return true;
        }
        return false;
    }

    private void stamp(int key, double when) {
        // putIfAbsent keeps the first time a card was seen, so a card already down does not slide
        // again.
        if (since.putIfAbsent(key, when) == null && when > dealt) dealt = when;
    }

    /** How long ago the card stamped at this key appeared. */
    double shown(int seat, int hand, int card, double now) {
        // An unknown card reads as shown long ago, so it is drawn in place.
        return now - since.getOrDefault(key(seat, hand, card), now - LONG_AGO);
    }

    double turnedFor(double now) {
        return now - turned;
    }

    double dealtFor(double now) {
        return now - dealt;
    }
}
