/*
 * Tests the casino bar on a client that each test joins fresh through Casino.join and leaves
 * again, so screens, seats and drink state do not carry over between tests. The ordering test
 * seats the player and feeds a bar state in through the View message. It clicks the first menu
 * entry and checks the act sent, then feeds a second state and holds attack over ticks to send a
 * sip. The other two tests hand Tipsy messages straight to the client hook and check sway,
 * stagger, the ragdoll fall and the Stumbled report, and that a zero report drops the drunk
 * record.
 */
package com.telvivel.mod.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.casino.net.BarState;
import com.primeapi.mod.casino.net.CasinoNet;
import com.telvivel.TestClient;
import java.util.Map;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The bar: ordering and sipping at a stool, and what drink does to the player. */
class BarTest {
    /**
     * The anchor map given to the bar's station kind; nothing in these tests reads its values
     * back.
     */
    private static final Map<String, double[]> STOOL = Map.of("glass", new double[] {8, 17, 2}, "lane", new double[] {0, 17, 4, 12},
            "tender", new double[] {8, 0, -8}, "board", new double[] {2, 20, -10, 14, 30});

    @BeforeEach
    void join() {
        Casino.join();
    }

    @AfterEach
    void leave() {
        Casino.leave();
    }

    @Test
    void orderFromTheMenuThenSipWhileTheGlassIsInHand() {
        Casino.station("bar", STOOL);
        Casino.seat();
        int me = TestClient.MC.player.getId();
        // Casino.view writes the state with BarState.write and sends the bytes in a View through
        // its codec; the player's own entity id is part of the state.
        Casino.view(new BarState(0, -1, me, 0, 0, false, 500, false, false, false, 4)::write);
        // Waits out the seat camera and renders once, so menu.width and menu.height are laid out
        // before the click point is worked out from them.
        Casino.settle();
        BarScreen menu = assertInstanceOf(BarScreen.class, TestClient.MC.screen);
        String card = TestClient.draw().text();
        assertTrue(card.contains("CLASSICS") && card.contains("Lager"), card);
        // the first classic, Lager, at the top of the left column
        int left = (menu.width - 392) / 2, top = Math.max(4, (menu.height - 168 - 30) / 2);
        // Clicks 4 px inside the entry's corner; the first act sent must be verb 1 with a=0 and
        // b=0.
        menu.mouseClicked(left + 12 + 4, top + 63 + 4, 0);
        assertArrayEquals(new long[] {1, 0, 0}, Casino.acts().get(0));

        Casino.view(new BarState(3, 0, me, 0, 1000, false, 460, false, false, false, 4)::write);
        // With the menu closed, the held attack key goes to game input rather than to a screen.
        TestClient.MC.setScreen(null);
        TestClient.MC.options.keyAttack.setDown(true);
        TestClient.MC.runTick();
        TestClient.MC.runTick();
        TestClient.MC.options.keyAttack.setDown(false);
        // Any act with verb 2 and a=1 passes, so the check does not depend on which of the two
        // ticks sent it.
        assertTrue(Casino.acts().stream().anyMatch(a -> a[0] == 2 && a[1] == 1), "sipping was sent");
    }

    @Test
    void tipsyPlayerSwaysStaggersAndToppplesIntoARagdollOnWalkingIntoAWall() {
        LocalPlayer me = TestClient.MC.player;
        // The Tipsy message goes through its codec first, so the test also fails if decoding
        // leaves bytes unread.
        CasinoHooks.CLIENT.tipsy(Casino.wire(CasinoNet.Tipsy.STREAM_CODEC, new CasinoNet.Tipsy(me.getId(), 70, 0, 0)));
        assertTrue(Tipsy.sway(70) > 0 && Tipsy.stagger(me) > 0);
        me.setOnGround(true);
        TestClient.MC.runTick();
        // A 0.3-block step with horizontalCollision set looks to the client like walking into a
        // wall.
        me.setPos(me.getX() + 0.3, me.getY(), me.getZ());
        me.horizontalCollision = true;
        TestClient.MC.runTick();   // the step is measured
        TestClient.MC.runTick();   // and the fall follows from it
        assertTrue(Ragdolls.active(me.getId()));
        // Exactly one Stumbled report, so the fall is reported once and not on every tick.
        assertEquals(1, TestClient.sent(Stumbles.Stumbled.class).size());
    }

    @Test
    void aSoberReportForgetsTheDrunk() {
        int me = TestClient.MC.player.getId();
        CasinoHooks.CLIENT.tipsy(new CasinoNet.Tipsy(me, 30, 0, 0));
        assertNotNull(BarClient.drunk(me));
        // A report with 0 in the second field is what clears the record checked below.
        CasinoHooks.CLIENT.tipsy(new CasinoNet.Tipsy(me, 0, 0, 0));
        assertNull(BarClient.drunk(me));
    }
}
