/*
 * Builds the seated poker player's controls and readouts from the table's latest state each frame.
 * lay() offers buy-in controls while the player is outside a hand and short of the largest buy-in.
 * On the player's own turn in phases 2 to 5 it offers fold, check or call, and a bet or raise with
 * quick sizes, and each action goes to CasinoClient.act as a code and an amount. paint() pins a
 * plate over each other named seat by projecting its table point through the seat camera. It also
 * draws the board and pot along the top, and the balance, chips, hole cards and a prompt along the
 * bottom. bring and raiseTo persist between frames and are clamped again to the current limits
 * every frame.
 */
package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Cards;
import com.primeapi.mod.casino.net.PokerState;
import com.primeapi.mod.casino.station.Place;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The poker table's controls. Other players' plates hang over their seats;
 * the buy-in and betting controls sit along the bottom.
 */
final class PokerScreen extends PlayScreen {
    private static final ResourceLocation CARDS = Draw.game("cards");
    /**
     * Indexed by a seat's last move code; the read clamps the index, and code 0 shows nothing.
     */
    private static final String[] MOVES = {"", "Fold", "Check", "Call", "Bet", "Raise", "All in", "Blind"};
    /** How far above a seat's spot its plate hangs, in table pixels. */
    private static final double PLATE_OVER = 23.0D;
    /**
     * Plates are never drawn above this y, which keeps them below the board cards (y 6 to 42) and
     * the pot line at y 46.
     */
    private static final int PLATES_FROM = 58;

    /** The chips you are bringing to the table. */
    private long bring;
    /** The raise target; clamped to the rules each frame. */
    private long raiseTo;
    /** The spot the typed box is for: {@code hand<<40 ^ phase<<36 ^ toMatch}. */
    private long asked = Long.MIN_VALUE;

    /**
     * Null whenever the player is not seated.
     */
    private PokerView view() {
        return CasinoClient.seated() ? Views.poker(CasinoClient.core()) : null;
    }

    /**
     * The sheet is 13 columns by 5 rows of 40x56 cells in a 520x280 texture; card -1 takes column
     * 0 of row 4.
     */
    private void card(GuiGraphics g, int card, int x, int y, int w, int h) {
        int column = card == -1 ? 0 : Cards.rank(card);
        int row = card == -1 ? 4 : Cards.suit(card);
        g.blit(CARDS, x, y, w, h, column * 40, row * 56, 40, 56, 520, 280);
    }

    @Override
    boolean slams() {
        return true;
    }

    @Override
    void lay() {
        PokerView view = view();
        if (view == null || view.state == null) {
            return;
        }
        PokerState state = view.state;
        int you = state.you();
        if (you < 0 || you >= state.seats().length) {
            return;
        }
        PokerState.Seat mine = state.seats()[you];
        int mid = width / 2;
        int base = height - 30;
        // A seat counts as playing when it is in the hand and the phase is 2 through 6.
        boolean playing = mine.in() && state.phase() >= 2
                && state.phase() <= 6;
        if (!playing && mine.stack() < state.mostBuyIn()) {
            // Buy-in controls, while not in a hand.
            long least = Math.max(state.big(), state.leastBuyIn() - mine.stack());
            long most = state.mostBuyIn() - mine.stack();
            // Keeps the chosen amount between frames; starts at 50 big blinds.
            bring = Mth.clamp(bring == 0 ? Math.min(most, Math.max(least, state.big() * 50 - mine.stack())) : bring,
                    least, most);
            long step = state.big() * 5;
            // Someone under a big blind is making a first buy-in, shown lit at the bottom; a
            // top-up sits near the top at y 26.
            boolean first = mine.stack() < state.big();
            int y = first ? base : 26;
            if (state.noLimit()) {
                long typed = amount(mid - 60, y + (first ? -22 : 22), 120, 16, "Type an amount", () -> {
                    // Enter sends the buy-in only when the balance covers it, and only then clears
                    // the box.
                    if (state.balance() >= bring) {
                        CasinoClient.act(1, bring, 0);
                        clearAmount();
                    }
                });
                // An empty box reads 0 and leaves the amount chosen with the - and + buttons
                // alone.
                if (typed > 0) {
                    bring = Mth.clamp(typed, least, most);
                }
            }
            // Steps are 5 big blinds; the enabled flags are set from this frame's values.
            button(mid - 116, y, 16, 18, "-", () -> bring = Math.max(least, bring - step))
                    .enabled = bring > least;
            button(mid + 100, y, 16, 18, "+", () -> bring = Math.min(most, bring + step))
                    .enabled = bring < most;
            Button go = button(mid - 96, y, 192, 18,
                    (first ? "Bring " : "Add ") + money(bring) + " to the table",
                    () -> CasinoClient.act(1, bring, 0));
            go.lit = first;
            go.enabled = state.balance() >= bring;
        }
        // The betting controls appear only on your own turn in phases 2 to 5.
        if (state.phase() < 2 || state.phase() > 5
                || state.turn() != you) {
            return;
        }
        long owes = state.toMatch() - mine.bet();
        long all = mine.bet() + mine.stack();
        // Packs the hand, phase and amount to match into one key, so the box and the raise target
        // reset at each new decision.
        long asking = (long) state.hand() << 40 ^ (long) state.phase() << 36 ^ state.toMatch();
        if (asking != asked || raiseTo < state.leastRaiseTo()) {
            if (asking != asked) {
                clearAmount();
            }
            asked = asking;
            // The raise target is capped at everything you have: with a bet of 0, a stack of 150
            // and a least raise of 200, it becomes 150, and the button reads ALL IN.
            raiseTo = Math.min(all, state.leastRaiseTo());
        }
        // The typed box appears only when you can put in more than the amount to match.
        if (state.noLimit() && all > state.toMatch()) {
            long typed = amount(mid - 36, base - 38, 158, 16, "Type a bet", () -> {
                CasinoClient.act(5, raiseTo, 0);
                clearAmount();
            });
            if (typed > 0) {
                raiseTo = typed;
            }
        }
        // The - and + presses change raiseTo without bounds; this clamp pulls the value back into
        // range on the next frame.
        raiseTo = Mth.clamp(raiseTo, Math.min(all, state.leastRaiseTo()), all);
        button(mid - 190, base, 60, 18, "FOLD", () -> CasinoClient.act(2, 0, 0));
        if (owes <= 0) {
            button(mid - 126, base, 86, 18, "CHECK", () -> CasinoClient.act(3, 0, 0)).lit = true;
        } else {
            // A call for more than the stack shows the stack.
            button(mid - 126, base, 86, 18, "CALL " + money(Math.min(owes, mine.stack())),
                    () -> CasinoClient.act(4, 0, 0)).lit = true;
        }
        if (all > state.toMatch()) {
            long step = state.big();
            button(mid - 36, base, 14, 18, "-", () -> raiseTo -= step);
            button(mid - 20, base, 126, 18,
                    (raiseTo >= all ? "ALL IN " : state.toMatch() == 0 ? "BET " : "RAISE TO ") + money(raiseTo),
                    () -> CasinoClient.act(5, raiseTo, 0));
            button(mid + 108, base, 14, 18, "+", () -> raiseTo += step);
            // The pot counts your call; with a pot of 300 and a toMatch of 100 you owe 100, so
            // Half sets 100 + 200 = 300 and Pot sets 500.
            long pot = state.pot() + owes;
            button(mid - 36, base - 18, 36, 14, "Least", () -> raiseTo = state.leastRaiseTo());
            button(mid + 2, base - 18, 38, 14, "Half", () -> raiseTo = state.toMatch() + pot / 2);
            button(mid + 42, base - 18, 34, 14, "Pot", () -> raiseTo = state.toMatch() + pot);
            button(mid + 78, base - 18, 44, 14, "All in", () -> raiseTo = all);
        }
    }

    /** A name plate: name, stack, move and made hand, one line each. */
    private void plate(GuiGraphics g, int x, int y, String[] lines, int[] colors) {
        int wide = 0;
        for (String line : lines) {
            wide = Math.max(wide, font.width(line));
        }
        // Clamping keeps the plate 2 px inside the screen edges; the max keeps the range valid
        // when a plate is wider than the screen.
        int half = wide / 2 + 4;
        x = Mth.clamp(x, half + 2, Math.max(half + 2, width - half - 2));
        y = Math.max(y, PLATES_FROM);
        g.fill(x - half, y - 2, x + half, y + lines.length * 10, tint(INK, 175));
        for (int i = 0; i < lines.length; i++) {
            // Lines beyond the colour array reuse its last colour.
            centered(g, lines[i], x, y + i * 10, colors[Math.min(i, colors.length - 1)]);
        }
    }

    @Override
    void paint(GuiGraphics g, int mx, int my) {
        PokerView view = view();
        if (view == null || view.state == null) {
            return;
        }
        PokerState state = view.state;
        int you = state.you();
        int mid = width / 2;
        int base = height - 30;
        OvalLayout at = new OvalLayout(CasinoClient.kind());
        Place place = CasinoClient.place();

        // The other players' plates, pinned over their seats.
        for (int seat = 0; seat < state.seats().length; seat++) {
            PokerState.Seat s = state.seats()[seat];
            if (s.name().isEmpty() || seat == you) {
                continue;
            }
            double[] where = at.seat(seat);
            // Table pixels become blocks by dividing by 16, raised PLATE_OVER above the seat.
            double[] world = place.point(where[0] / 16.0D, (where[1] + PLATE_OVER) / 16.0D, where[2] / 16.0D);
            float[] on = SeatCamera.onScreen(world[0], world[1], world[2], width, height);
            // A point with no screen position gives null, and its plate is skipped.
            if (on == null) {
                continue;
            }
            boolean turn = seat == state.turn();
            // (clock + 19) / 20 rounds up, so 21 shows 2 and 20 shows 1.
            String doing = state.phase() == 6 && s.won() > 0 ? "Wins " + money(s.won())
                    : turn ? "To act: " + (state.clock() + 19) / 20
                    : MOVES[Mth.clamp(s.last(), 0, MOVES.length - 1)];
            String[] lines = s.made().isEmpty()
                    ? new String[]{s.name(), money(s.stack()), doing}
                    : new String[]{s.name(), money(s.stack()), doing, s.made()};
            plate(g, Math.round(on[0]), Math.round(on[1]), lines,
                    new int[]{turn ? GOLD : 0xFFFFFF, GOLD_PALE, s.won() > 0 ? GOLD : s.folded() ? 0x8A7A9A : 0xD8C8E8,
                            0xFFFFFF});
        }

        // The board and the pot along the top.
        int count = state.board().length;
        for (int n = 0; n < count; n++) {
            // The board is centred on a 28 px pitch; five cards start 70 px left of the middle.
            card(g, state.board()[n], mid - count * 14 + n * 28, 6, 26, 36);
        }
        // The pot line drops to y 46 under the board when there are board cards, and otherwise
        // sits at y 14.
        centered(g, state.pot() > 0 ? "Pot " + money(state.pot())
                : state.phase() == 1 ? "The next hand in " + (state.clock() + 19) / 20
                : state.phase() == 0 ? "Waiting for two players with chips" : "",
                mid, count > 0 ? 46 : 14, GOLD);

        // Your balance, chips, cards, and a line on what to do next.
        words(g, "BALANCE", 12, height - 34, GOLD);
        // A negative balance shows as $0.
        words(g, money(Math.max(0, state.balance())), 12, height - 22, GOLD_PALE);
        if (you < 0 || you >= state.seats().length) {
            return;
        }
        PokerState.Seat mine = state.seats()[you];
        words(g, "YOUR CHIPS", 12, height - 58, GOLD);
        words(g, money(mine.stack()), 12, height - 46, 0xFFFFFF);
        if (mine.cards().length == 2) {
            int x = width - 104;
            int y = height - 96;
            card(g, mine.cards()[0], x, y, 40, 56);
            card(g, mine.cards()[1], x + 44, y, 40, 56);
            if (state.phase() == 6 && !mine.made().isEmpty()) {
                words(g, mine.made(), x, y - 12, GOLD);
            }
        }
        String line = "";
        // Only one prompt shows: a win first, then your move with its countdown, then the blinds
        // and buy-in hint when you are short of a big blind.
        if (state.phase() == 6 && mine.won() > 0) {
            line = "You win " + money(mine.won());
        } else if (state.turn() == you && state.phase() >= 2
                && state.phase() <= 5) {
            line = "Your move. " + (state.clock() + 19) / 20;
        } else if (mine.stack() < state.big() && (!mine.in() || state.phase() < 2)) {
            line = "Blinds " + money(state.big() / 2) + " and " + money(state.big()) + ". Bring "
                    + money(state.leastBuyIn()) + (state.noLimit() ? " or more; no limit." : " to "
                    + money(state.mostBuyIn()) + ".");
        }
        if (!line.isEmpty()) {
            centered(g, line, mid, base - 34, state.phase() == 6 ? GOLD : 0xFFFFFF);
        }
    }
}
