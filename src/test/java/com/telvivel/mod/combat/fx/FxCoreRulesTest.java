/*
 * Checks the rules that the aura masks and support streams follow. Every test runs on the stepped
 * test clock, which is set before the join and swapped back to System.nanoTime afterwards. Logging
 * out before each test clears state left by earlier ones. Streams are read from SupportStreamFx's
 * private list by reflection.
 */
package com.telvivel.mod.combat.fx;

import static com.telvivel.mod.combat.fx.FxCoreFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.network.S2C_PokeAuraPacket;
import com.telvivel.mod.network.S2C_SupportStreamPacket;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the core's effects rest on: aura piece masks and how support streams travel and land. */
class FxCoreRulesTest {

    @BeforeEach
    void join() {
        // The clock must be in place before joining, so that every tick the test runs moves time
        // by exactly 50 ms.
        useTestClock();
        TestClient.join();
        // As the first test shows, logging out clears per-entity masks, so each test starts from
        // none.
        logOut();
    }

    @AfterEach
    void wallClock() {
        useWallClock();
    }

    @Test
    void auraPiecesHideByTheirMaskAndClearOnLogout() {
        int id = TestClient.MC.player.getId();
        // Bit i set hides piece i. 0b1010 has bits 1 and 3 set, so piece 0 shows and pieces 1 and
        // 3 are hidden.
        TestClient.receive(new S2C_PokeAuraPacket(id, 0b1010));
        int hidden = PokeAuraPieces.hidden(id);
        assertTrue(PokeAuraPieces.shows(hidden, 0));
        assertFalse(PokeAuraPieces.shows(hidden, 1));
        assertFalse(PokeAuraPieces.shows(hidden, 3));
        assertEquals(0, PokeAuraPieces.hidden(id + 1), "an entity without a mask shows every piece");
        logOut();
        assertEquals(0, PokeAuraPieces.hidden(id));
    }

    @Test
    void aStreamTravelsLandsAndIsReplacedByTheNextFromTheSameSource() {
        int me = TestClient.MC.player.getId();
        TestClient.MC.player.setPos(0, 64, 0);
        TestClient.MC.player.yo = 64;
        // The stream runs from (0, 65, 0) to (10, 65, 0). Receiving the same non-ward packet twice
        // leaves one stream, and the ward version of the pair adds a second, which makes 2.
        S2C_SupportStreamPacket plain = new S2C_SupportStreamPacket(me, me + 50, false, "fire", 1F, 0, 65, 0, 10, 65, 0);
        TestClient.receive(plain);
        TestClient.receive(plain);
        TestClient.receive(new S2C_SupportStreamPacket(me, me + 50, true, "fire", 1F, 0, 65, 0, 10, 65, 0));
        assertEquals(2, SupportStreamFx.live(), "a repeat replaces its stream; a ward of the same pair stands beside it");

        // Four ticks are 200 ms on the test clock. Sixteen ticks in total (800 ms) are enough for
        // landing, and 40 more (2 s) let the landed stream end.
        ticks(4);
        frame(new Vec3(5, 66, 12));
        SupportStreamFx.Stream s = stream(false);
        assertTrue(s.landT() < 0, "still on its way");
        assertNotNull(s.station(s.headS * 0.5), "the flown part has stations");
        assertNull(s.station(s.headS + 1), "ahead of the head there is nothing yet");

        ticks(12);
        frame(new Vec3(5, 66, 12));
        assertTrue(stream(false).landT() >= 0, "it has landed");
        ticks(40);
        assertEquals(0, SupportStreamFx.live(), "a landed stream plays out and goes");
    }

    private static SupportStreamFx.Stream stream(boolean ward) {
        try {
            // The first stream whose ward flag matches is returned. A missing field or no match
            // fails the test.
            java.lang.reflect.Field f = SupportStreamFx.class.getDeclaredField("STREAMS");
            f.setAccessible(true);
            for (Object o : (java.util.List<?>) f.get(null)) {
                SupportStreamFx.Stream s = (SupportStreamFx.Stream) o;
                if (s.ward == ward) return s;
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no stream");
    }
}
