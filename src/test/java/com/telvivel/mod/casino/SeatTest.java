/*
 * Checks that seating at a triple_crown station opens SlotScreen, turns on the seat camera and
 * sets the core. The Leave button sends exactly one Leave packet, and the stood hook then closes
 * the screen and clears the seat. A seat with no station opens nothing.
 */
package com.telvivel.mod.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.casino.net.CasinoNet;
import com.telvivel.TestClient;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SeatTest {
    @BeforeEach
    void join() {
        Casino.join();
    }

    @AfterEach
    void leave() {
        Casino.leave();
    }

    @Test
    void seatedOpensTheGameScreenAndLeaveStandsUp() {
        Casino.station("triple_crown", Map.of());
        Casino.seat();
        assertInstanceOf(SlotScreen.class, TestClient.MC.screen);
        assertTrue(SeatCamera.on());
        assertEquals(Casino.CORE, CasinoClient.core());

        // Settling comes before the screen is read or clicked, as in TablesTest.sit.
        Casino.settle();
        PlayScreen screen = (PlayScreen) TestClient.MC.screen;
        // The Leave button sits 58 pixels in from the right edge and 26 up from the bottom. The +4
        // lands inside it: on a 400×240 screen the click is at 346, 218.
        screen.mouseClicked(screen.width - 58 + 4, screen.height - 26 + 4, 0);
        assertEquals(1, TestClient.sent(CasinoNet.Leave.class).size());

        // The screen closes and the seat clears on the stood hook.
        CasinoHooks.CLIENT.stood();
        assertNull(TestClient.MC.screen);
        assertFalse(CasinoClient.seated());
    }

    @Test
    void aSeatAtNoStationIsIgnored() {
        Casino.seat();
        assertNull(TestClient.MC.screen);
        assertFalse(CasinoClient.seated());
    }
}
