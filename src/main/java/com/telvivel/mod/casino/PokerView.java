package com.telvivel.mod.casino;

import com.primeapi.mod.casino.net.PokerState;

import java.util.Arrays;

import net.minecraft.core.BlockPos;

/**
 * What the client remembers about one poker table: the last state it sent,
 * when the hole cards were dealt and when each board card turned.
 */
final class PokerView {
    /** "Already done": a card first appearing settles at rest, not from zero. */
    private static final double LONG_AGO = 60.0D;

    PokerState state;
    private int hand = Integer.MIN_VALUE;
    private int board;
    private double dealt = -LONG_AGO;
    /** When each board card turned; new cards are staggered one after another. */
    private final double[] street = {-LONG_AGO, -LONG_AGO, -LONG_AGO, -LONG_AGO, -LONG_AGO};

    void accept(PokerState next, BlockPos core) {
        double now = SlotView.clock();
        boolean first = state == null;
        if (!first) {
            heard(state, next, core);
        }
        if (next.hand() != hand) {
            hand = next.hand();
            board = 0;
            // When first joining, the cards are treated as dealt long ago so they appear at rest.
            dealt = first ? now - LONG_AGO : now;
            Arrays.fill(street, -LONG_AGO);
        }
        // Only cards not seen before get a time; the five-card array bounds any longer board.
        for (int card = board; card < next.board().length && card < street.length; card++) {
            // New board cards turn 0.12 s apart; eg a flop turns at now, +0.12, +0.24.
            street[card] = first ? now - LONG_AGO : now + (card - board) * 0.12D;
        }
        // Never shrinks within a hand, so a card already turned is not restarted.
        board = Math.max(board, next.board().length);
        state = next;
    }

    private void heard(PokerState was, PokerState next, BlockPos core) {
        boolean playing = next.phase() >= 2 && next.phase() <= 5;
        // Hand is still the previous value here, since heard() runs before accept() updates it.
        if (next.hand() != hand && playing) {
            // A new hand is dealt.
            TableSounds.card(core);
            TableSounds.chips(core);
        } else if (next.board().length > board) {
            // A board card comes out.
            TableSounds.card(core);
        }
        int moved = was.turn();
        // The seat that was to act moved if the turn passed or the phase changed within the same
        // hand.
        if (next.hand() == was.hand() && moved >= 0 && moved < next.seats().length
                && (next.turn() != moved || next.phase() != was.phase())) {
            switch (next.seats()[moved].last()) {
                case 1 -> TableSounds.fold(core);
                case 2 -> TableSounds.knock(core);
                case 3, 4, 5, 6 ->
                        TableSounds.chips(core);
                default -> {
                }
            }
        }
        int you = next.you();
        if (you < 0 || you >= next.seats().length) {
            return;
        }
        // Sounds once when the turn reaches you, or again when a new hand begins on your turn.
        if (playing && next.turn() == you && (was.turn() != you || was.hand() != next.hand())) {
            TableSounds.yourMove();
        }
        if (next.phase() == 6 && was.phase() != 6
                && next.seats()[you].won() > 0) {
            TableSounds.win(core);
        }
    }

    double dealtFor(double now) {
        return now - dealt;
    }

    double turnedFor(int card, double now) {
        return now - street[card];
    }
}
