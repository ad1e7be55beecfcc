/*
 * Plays each table game through its screen. sit places a station with the given anchors, seats the
 * player and settles, then returns the open PlayScreen. Each test feeds a state through
 * Casino.view, draws it, and clicks buttons at fixed offsets from the screen's centre and bottom.
 * It then checks Casino.acts, where element 0 of each act is the verb. A change to a screen's
 * button layout needs the matching offsets changed here.
 */
package com.telvivel.mod.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.primeapi.mod.casino.net.BlackjackState;
import com.primeapi.mod.casino.net.PokerState;
import com.primeapi.mod.casino.net.RouletteState;
import com.primeapi.mod.casino.game.Roulette;
import com.primeapi.mod.casino.station.Place;
import com.telvivel.TestClient;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The card and wheel tables: Blackjack, roulette and Hold'em, each told its state and played through its screen. */
class TablesTest {
    /**
     * These are the anchor arrays shared by the blackjack and Hold'em stations. They are handed to
     * the station as they are, and none of them is checked.
     */
    private static final Map<String, double[]> PIT = Map.of("arc", new double[] {8, 8, 14, 0, 20, 12},
            "angles", new double[] {90, 60}, "dealer", new double[] {8, 14, -2}, "shoe", new double[] {14, 14, -2},
            "oval", new double[] {8, 8, 14, 24, 16, 14, 10, 10, 7});
    /**
     * The chip steps sent in each state; the chip row has one button per step, so three here.
     */
    private static final long[] STEPS = {5, 25, 100};

    @BeforeEach
    void join() {
        Casino.join();
    }

    @AfterEach
    void leave() {
        Casino.leave();
    }

    /**
     * The order matters: the station must exist before seating, and the screen is read only after
     * settling.
     */
    private static PlayScreen sit(String game, Map<String, double[]> anchors) {
        Casino.station(game, anchors);
        Casino.seat();
        Casino.settle();
        return (PlayScreen) TestClient.MC.screen;
    }

    @Test
    void blackjackShowsHandsTotalsAndBalanceAndSendsItsVerbs() {
        PlayScreen screen = sit("blackjack", PIT);
        // ace of spades and six of hearts: a soft 17; the dealer shows a ten
        BlackjackState.Hand hand = new BlackjackState.Hand(new int[] {0, 18}, 100, 0, 0);
        // Tester is the local player's seat. Ash sits with an empty hand, so only a name plate is
        // drawn for him.
        BlackjackState.Seat mine = new BlackjackState.Seat("Tester", 100, 50, new BlackjackState.Hand[] {hand}, 0, true);
        BlackjackState.Seat other = new BlackjackState.Seat("Ash", 0, 0, new BlackjackState.Hand[0], 0, false);
        Casino.view(new BlackjackState(4, 7, 200, new int[] {9, -1}, new BlackjackState.Seat[] {mine, other}, 0, 0, 0, 5, 500,
                1234, STEPS, false, true, false, false)::write);
        String text = TestClient.draw().text();
        // A soft hand is shown with both totals, counting the ace as 1 and as 11.
        assertTrue(text.contains("7 or 17"), text);
        assertTrue(text.contains("10"), text);
        // The balance from the state, 1234, is drawn with a dollar sign and a thousands separator.
        assertTrue(text.contains("$1,234"), text);
        assertTrue(text.contains("Ash"), text);
        assertTrue(text.contains("DOUBLE") && !text.contains("SPLIT"), text);

        // The button row starts 91 left of centre, and the buttons sit 62 apart. On a 400-wide
        // screen x is 109, so STAND is clicked at 175 and DOUBLE at 237.
        int x = screen.width / 2 - 91, y = screen.height - 30 + 4;
        screen.mouseClicked(x + 62 + 4, y, 0);          // STAND
        screen.mouseClicked(x + 124 + 4, y, 0);         // DOUBLE
        screen.keyPressed(GLFW.GLFW_KEY_H, 0, 0);       // hit
        // Acts are recorded in input order: STAND 5, DOUBLE 6, then the H key gives hit 4.
        assertEquals(List.of(5L, 6L, 4L), Casino.acts().stream().map(a -> a[0]).toList());
    }

    @Test
    void blackjackBetsChipsUpToTheTableMost() {
        PlayScreen screen = sit("blackjack", PIT);
        // The seat already has 450 down and no cards, so the screen offers chips and DEAL.
        BlackjackState.Seat mine = new BlackjackState.Seat("Tester", 450, 0, new BlackjackState.Hand[0], 0, false);
        Casino.view(new BlackjackState(1, 1, 100, new int[0], new BlackjackState.Seat[] {mine}, 0, -1, -1, 5, 500,
                1000, STEPS, false, false, false, false)::write);
        TestClient.draw();
        // The chip row is centred: three chips 36 apart take 106 pixels. On a 400-wide screen x is
        // 147 and the +100 chip is clicked at 223, 22 pixels above the button row.
        int x = screen.width / 2 - (STEPS.length * 36 - 2) / 2;
        screen.mouseClicked(x + 2 * 36 + 4, screen.height - 30 - 22 + 4, 0);   // +100 on 450 stops at 500
        screen.mouseClicked(screen.width / 2 - 24 + 4, screen.height - 30 + 4, 0); // DEAL
        // The bet act is verb 1. The amount is capped at the table's most, 500, from the state,
        // rather than 450 + 100 = 550.
        assertArrayEquals(new long[] {1, 500, 0}, Casino.acts().get(0));
        // DEAL is verb 3.
        assertEquals(3, Casino.acts().get(1)[0]);
    }

    @Test
    void rouletteClickOnTheFeltBetsTheSpotThenClearAndSpin() {
        Map<String, double[]> anchors = Map.of("layout", new double[] {14, 12, 0.9, 14}, "wheel", new double[] {4, 14, 4, 3},
                "dealer", new double[] {8, 14, -4}, "wheel_view", new double[] {4, 16, 4, 180, 40, 60});
        PlayScreen screen = sit("roulette", anchors);
        // The seat holds one 25 bet on 17.
        RouletteState.Seat mine = new RouletteState.Seat(new int[] {17}, new long[] {25}, 25, 0, false, false);
        Casino.view(new RouletteState(1, 3, 0, 200, 5, 500, 975, new int[] {32, 15}, -1, new RouletteState.Seat[] {mine}, STEPS,
                0)::write);
        TestClient.draw();
        // where the middle of straight-up 17 lies on the felt, as the screen would see it
        double[] layout = anchors.get("layout");
        Roulette.Spot spot = Roulette.layout().get(17);
        Place place = CasinoClient.place();
        // Felt coordinates are in sixteenths of a block. x is layout[0] minus the spot's x scaled
        // by layout[2], z uses layout[1] with the spot's y, and the height is layout[3]. Each is
        // divided by 16, then place.point turns the station-local point into world space for
        // SeatCamera to project.
        double[] w = place.point((layout[0] - spot.x() * layout[2]) / 16, layout[3] / 16, (layout[1] - spot.y() * layout[2]) / 16);
        float[] at = SeatCamera.onScreen(w[0], w[1], w[2], screen.width, screen.height);
        screen.mouseClicked(at[0], at[1], 0);
        // A felt click bets verb 1 on spot 17 with 5, the first chip step.
        assertArrayEquals(new long[] {1, 17, 5}, Casino.acts().get(0));

        int middle = screen.width / 2, bottom = screen.height - 30;
        // CLEAR is 104 left of centre and SPIN 50 left of centre, giving verbs 2 and 4.
        screen.mouseClicked(middle - 104 + 4, bottom + 4, 0);
        screen.mouseClicked(middle - 50 + 4, bottom + 4, 0);
        assertEquals(List.of(2L, 4L), Casino.acts().subList(1, 3).stream().map(a -> a[0]).toList());
        // The 32 from the state's number list must appear in the drawn text.
        assertTrue(TestClient.draw().text().contains("32"));
    }

    @Test
    void holdemBuysInThenFoldsCallsAndRaisesAndShowsNamePlates() {
        PlayScreen screen = sit("holdem", PIT);
        // With no chips the seat can only buy in, so the first button is the buy-in.
        PokerState.Seat broke = new PokerState.Seat("Tester", 0, 0, new int[0], false, false, 0, 0, "");
        Casino.view(new PokerState(1, 0, new int[0], new PokerState.Seat[] {broke}, -1, 0, 0, 0, 10, 0, 0, 0, 200, 2000, 5000,
                false)::write);
        TestClient.draw();
        int mid = screen.width / 2, base = screen.height - 30;
        screen.mouseClicked(mid - 96 + 4, base + 4, 0);
        // The 500 is 50 times the 10 given in the state.
        assertArrayEquals(new long[] {1, 500, 0}, Casino.acts().get(0));   // 50 big blinds

        // In the second state both players hold cards. Ash's cards are -1, so only their backs are
        // drawn.
        PokerState.Seat mine = new PokerState.Seat("Tester", 490, 10, new int[] {0, 13}, true, false, 0, 0, "");
        PokerState.Seat ash = new PokerState.Seat("Ash", 960, 20, new int[] {-1, -1}, true, false, 5, 0, "");
        Casino.view(new PokerState(2, 2, new int[0], new PokerState.Seat[] {mine, ash}, 0, 0, 1, 300, 10, 30, 20, 40, 200, 2000,
                4500, false)::write);
        String text = TestClient.draw().text();
        assertTrue(text.contains("Ash") && text.contains("$960"), text);
        assertTrue(text.contains("CALL $10") && text.contains("RAISE TO $40"), text);
        // FOLD, CALL and RAISE sit 190, 126 and 20 left of centre, giving verbs 2, 4 and 5.
        screen.mouseClicked(mid - 190 + 4, base + 4, 0);
        screen.mouseClicked(mid - 126 + 4, base + 4, 0);
        screen.mouseClicked(mid - 20 + 4, base + 4, 0);
        assertEquals(List.of(2L, 4L, 5L), Casino.acts().subList(1, 4).stream().map(a -> a[0]).toList());
        // The raise carries the raise-to amount, 40, the same figure the button shows.
        assertEquals(40, Casino.acts().get(3)[1]);
    }
}
