/*
 * Runs the screen a seated blackjack player sees, turning the table's latest state into buttons,
 * labels and key shortcuts. lay() builds one group of buttons chosen by phase and turn, paint()
 * projects hand counts, results and names onto the table and adds the balance and a status line,
 * and keyPressed() offers shortcuts for two moves. All three read the state through view() and
 * stop early when there is none. Every action goes out through CasinoClient.act, with the same
 * codes whether sent by a button or a key.
 */
package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Blackjack;
import com.primeapi.mod.casino.net.BlackjackState;
import com.primeapi.mod.casino.station.Place;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;

/** One blackjack table, sat at. */
final class BlackjackScreen extends PlayScreen {

    /**
     * Null whenever the player is not seated, so callers need only one null check.
     */
    private BlackjackView view() {
        return CasinoClient.seated() ? Views.blackjack(CasinoClient.core()) : null;
    }

    /**
     * Shortens only round amounts: 2_500_000 gives "2.5M", 1_234_000 fails the million test but
     * gives "1234K", 1_200 gives "1.2K", and 1_250 stays "1250".
     */
    private static String shortly(long amount) {
        if (amount >= 1_000_000 && amount % 100_000 == 0) {
            return (amount % 1_000_000 == 0 ? amount / 1_000_000 + "" : amount / 1_000_000.0 + "") + "M";
        }
        if (amount >= 1_000 && amount % 100 == 0) {
            return (amount % 1_000 == 0 ? amount / 1_000 + "" : amount / 1_000.0 + "") + "K";
        }
        return Long.toString(amount);
    }

    private static List<Integer> list(int[] cards) {
        List<Integer> out = new ArrayList<>();
        // Face-down cards are -1 and are dropped, so a count covers only what the player can see.
        for (int card : cards) if (card != -1) out.add(card);
        return out;
    }

    private static String count(int[] cards) {
        List<Integer> open = list(cards);
        // An empty string makes over() draw nothing, so a hand with no open cards gets no label.
        if (open.isEmpty()) return "";
        int total = Blackjack.total(open);
        // A soft hand under 21 shows both totals.
        return Blackjack.soft(open) && total < 21 ? (total - 10) + " or " + total : Integer.toString(total);
    }

    @Override
    boolean slams() {
        return true;
    }

    private void typed(BlackjackState state, BlackjackState.Seat mine, int mid, int y) {
        // Declared before the field that runs it and filled in afterwards, so the field and the
        // Bet button place the same bet.
        final Runnable[] place = new Runnable[1];

        // The lambda reads place[0] only when it runs, after it has been filled in below.
        long amount = amount(mid - 166, y, 120, 16, "Type a bet", () -> place[0].run());
        place[0] = () -> {
            // Does nothing below the table's least, above the balance, or on the bet already down.
            if (amount < state.least() || amount > state.balance() || amount == mine.bet()) return;
            // Lowering first sends the same call as Clear, then the typed amount.
            if (amount < mine.bet()) CasinoClient.act(1, 0, 0);
            CasinoClient.act(1, amount, 0);
            clearAmount();
        };

        Button bet = button(mid - 42, y, 56, 16, "Bet", place[0]);
        // Enabled under the same three tests that place[0] checks, so the button is never lit for
        // a bet that would be ignored.
        bet.enabled = amount >= state.least() && amount <= state.balance() && amount != mine.bet();

        if (mine.lastBet() > 0) {
            // Twice the last bet, capped at the table's most.
            long twice = mine.lastBet() > state.most() / 2 ? state.most() : mine.lastBet() * 2;
            Button doubled = button(mid + 18, y, 148, 16, "Double last bet " + shortly(twice), () -> {
                // Replaces any bet already down rather than adding to it.
                if (mine.bet() > 0) CasinoClient.act(1, 0, 0);
                CasinoClient.act(1, twice, 0);
            });
            doubled.enabled = state.balance() >= twice && mine.bet() != twice;
        }
    }

    @Override
    void lay() {
        BlackjackView view = view();
        if (view == null || view.state == null) return;
        BlackjackState state = view.state;
        int you = state.you();
        if (you < 0 || you >= state.seats().length) return;
        BlackjackState.Seat mine = state.seats()[you];

        int mid = width / 2;
        int base = height - 30;

        if (state.phase() <= 1 && mine.hands().length == 0) {
            long[] steps = state.steps();
            // Each chip raises the bet by its step, up to the table's most.
            int each = 34;
            // The chips and their 2-pixel gaps make one row: four steps give 4 × 36 − 2 = 142
            // pixels, starting 71 left of centre.
            int row = steps.length * (each + 2) - 2;
            int x = mid - row / 2;
            for (long step : steps) {
                long to = Math.min(state.most(), mine.bet() + step);
                Button chip = button(x, base - 22, each, 16, "+" + shortly(step), () -> CasinoClient.act(1, to, 0));
                // The balance must cover only the increase: with a bet of 40, a step of 25 and a
                // most of 50, the target is 50 and 10 is enough.
                chip.enabled = mine.bet() < state.most() && state.balance() >= to - mine.bet();
                x += each + 2;
            }
            // No-limit tables also take a typed amount.
            if (state.noLimit()) typed(state, mine, mid, base - 70);
            // With a bet down the player may clear or deal; with none, the last bet can be
            // repeated in one press.
            if (mine.bet() > 0) {
                button(mid - 78, base, 50, 18, "Clear", () -> CasinoClient.act(1, 0, 0));
                button(mid - 24, base, 102, 18, "DEAL", () -> CasinoClient.act(3, 0, 0)).lit = true;
            } else if (mine.lastBet() > 0) {
                Button again = button(mid - 60, base, 120, 18, "Same again " + money(mine.lastBet()),
                        () -> CasinoClient.act(2, 0, 0));
                again.lit = true;
            }
            return;
        }

        // The insurance question stays until this seat has answered it.
        if (state.phase() == 3 && mine.hands().length > 0 && !mine.answered()) {
            button(mid - 82, base, 80, 18, "Insure", () -> CasinoClient.act(9, 1, 0));
            button(mid + 2, base, 80, 18, "No", () -> CasinoClient.act(9, 0, 0)).lit = true;
            return;
        }

        if (state.phase() == 4 && state.turnSeat() == you) {
            // Only the moves the state allows, laid out in one centred row.
            List<Button> row = new ArrayList<>();
            // Buttons are made at x 0 and placed once the row's width is known.
            row.add(button(0, base, 58, 18, "HIT", () -> CasinoClient.act(4, 0, 0)));
            row.add(button(0, base, 58, 18, "STAND", () -> CasinoClient.act(5, 0, 0)));
            if (state.mayDouble()) row.add(button(0, base, 58, 18, "DOUBLE", () -> CasinoClient.act(6, 0, 0)));
            if (state.maySplit()) row.add(button(0, base, 58, 18, "SPLIT", () -> CasinoClient.act(7, 0, 0)));
            if (state.maySurrender()) row.add(button(0, base, 72, 18, "SURRENDER", () -> CasinoClient.act(8, 0, 0)));
            // Starting at −4 drops the gap after the last button: HIT, STAND and DOUBLE give 3 ×
            // 62 − 4 = 182.
            int wide = -4;
            for (Button b : row) wide += b.w + 4;
            int x = mid - wide / 2;
            for (Button b : row) {
                b.x = x;
                x += b.w + 4;
            }
            // HIT leads the row and is lit.
            row.get(0).lit = true;
        }
    }

    /** A label at a point on the table, projected onto the screen rather than painted at a fixed place. */
    private void over(GuiGraphics g, double[] point, int above, String text, int rgb) {
        if (text.isEmpty()) return;
        Place place = CasinoClient.place();
        // Table points are in sixteenths of a block, scaled down before being placed in the world.
        double[] world = place.point(point[0] / 16.0, point[1] / 16.0, point[2] / 16.0);
        float[] on = SeatCamera.onScreen(world[0], world[1], world[2], width, height);
        // No screen point means no label this frame.
        if (on == null) return;

        int x = Math.round(on[0]);
        int y = Math.round(on[1]) - above;
        int half = font.width(text) / 2 + 3;
        // The backdrop is 3 pixels wider than the text on each side.
        g.fill(x - half, y - 2, x + half, y + 10, tint(0x150A22, 170));
        centered(g, text, x, y, rgb);
    }

    /** A point 2.6 back from the hand along its near axis, so a label sits off the cards it counts. */
    private static double[] far(double[] middle, float[] near) {
        return new double[]{middle[0] - near[0] * 2.6, middle[1], middle[2] - near[2] * 2.6};
    }

    private String ended(BlackjackState.Hand hand) {
        return switch (hand.result()) {
            // The amount shown is the gain, what was paid back less the stake.
            case 1 -> "Won " + money(hand.paid() - hand.bet());
            case 4 -> "Blackjack! " + money(hand.paid() - hand.bet());
            case 3 -> "Push";
            case 2 -> "Lost";
            case 6 -> "Bust";
            case 5 -> "Surrendered";
            // Any other result gives an empty string, so paint() shows the count instead.
            default -> "";
        };
    }

    @Override
    void paint(GuiGraphics g, int mx, int my) {
        BlackjackView view = view();
        if (view == null || view.state == null) return;
        BlackjackState state = view.state;
        int you = state.you();
        int mid = width / 2;
        int base = height - 30;
        PitLayout at = new PitLayout(CasinoClient.kind());

        for (int seat = 0; seat < state.seats().length; seat++) {
            BlackjackState.Seat s = state.seats()[seat];
            for (int hand = 0; hand < s.hands().length; hand++) {
                BlackjackState.Hand h = s.hands()[hand];
                double[] middle = at.hand(seat, hand, s.hands().length);
                boolean turn = state.phase() == 4 && state.turnSeat() == seat && state.turnHand() == hand;
                // The result once the hand has one, otherwise its count.
                String done = ended(h);
                // A count is gold on the hand being played and white otherwise; a result is gold
                // when more came back than was bet, and muted otherwise.
                over(g, far(middle, at.near(seat)), 12, done.isEmpty() ? count(h.cards()) : done,
                        done.isEmpty() ? (turn ? 0xFFD23A : 0xFFFFFF) : (h.paid() > h.bet() ? 0xFFD23A : 0xD8C8E8));
            }

            // Other players are labelled by name.
            if (!s.name().isEmpty() && seat != you) over(g, at.ring(seat), -8, s.name(), 0xB8A8D0);
        }

        // The dealer's label is pushed along the same fixed near axis the painter lays the
        // dealer's cards on.
        if (state.dealer().length > 0) {
            // Counts only the dealer's face-up cards.
            over(g, far(at.dealerCard(0, 1), new float[]{0f, 0f, -1f}), 12, count(state.dealer()), 0xFFFFFF);
        }

        // The balance, in the lower left corner.
        words(g, "BALANCE", 12, height - 34, 0xFFD23A);
        // Clamped at zero for display only.
        words(g, money(Math.max(0, state.balance())), 12, height - 22, 0xFFF0B0);

        // A line telling the seated player what is going on.
        if (you < 0 || you >= state.seats().length) return;
        BlackjackState.Seat mine = state.seats()[you];
        String line = "";
        if (state.phase() <= 1 && mine.hands().length == 0) {
            line = mine.bet() > 0
                    ? "Your bet: " + money(mine.bet())
                    + (state.phase() == 1 ? "    Dealing in " + ((state.clock() + 19) / 20) : "")
                    // A no-limit table names only its least.
                    : state.phase() == 1
                            ? "Place your bet. Dealing in " + ((state.clock() + 19) / 20)
                            : state.noLimit()
                                    ? "Place your bet: " + money(state.least()) + " or more, no limit"
                                    : "Place your bet: " + money(state.least()) + " to " + money(state.most());
            centered(g, line, mid, base - 36, 0xFFFFFF);
            return;
        }
        if (mine.hands().length == 0) {
            // Seated during a round with no hand in it.
            centered(g, "A round is on. You are in the next one.", mid, base - 12, 0xD8C8E8);
            return;
        }
        if (state.phase() == 3 && !mine.answered()) {
            // Half of the first hand's bet, by integer division, so a bet of 25 shows 12.
            line = "The dealer shows an ace. Insurance costs " + money(mine.hands()[0].bet() / 2) + " and pays 2 to 1 if the dealer has blackjack.";
        } else if (state.phase() == 4 && state.turnSeat() == you) {
            line = "Your play. " + ((state.clock() + 19) / 20);
        } else if (state.phase() == 4 && state.turnSeat() >= 0) {
            // Names the seat whose turn it is by its index in the seats.
            line = state.seats()[state.turnSeat()].name() + " is playing.";
        }
        if (!line.isEmpty()) centered(g, line, mid, base - 14, 0xFFFFFF);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        BlackjackView view = view();
        // The shortcuts work only on this player's own turn; any other key, or any key at another
        // time, goes to the base screen.
        if (view != null && view.state != null && view.state.phase() == 4
                && view.state.turnSeat() == view.state.you()) {
            // H and S send the same codes as the HIT and STAND buttons.
            if (key == GLFW.GLFW_KEY_H) { CasinoClient.act(4, 0, 0); return true; }
            if (key == GLFW.GLFW_KEY_S) { CasinoClient.act(5, 0, 0); return true; }
        }
        return super.keyPressed(key, scan, modifiers);
    }
}
