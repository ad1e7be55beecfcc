/*
 * Checks the arena select screen built from a lobby JSON and the PvE prompt that the arena.pveask
 * ability id opens. The select screen is clicked down its centre until one action packet goes out.
 * The prompt opens only for the local player's own entity id and waits while another screen is
 * open. It then sends "pve on" from a click found by sweeping each row from right to left.
 */
package com.telvivel.mod.combat.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.combat.ArenaLobbyCache;
import com.telvivel.mod.network.C2S_ArenaActionPacket;
import com.telvivel.mod.network.S2C_AbilityAnimPacket;
import java.util.List;
import net.minecraft.client.gui.screens.options.ChatOptionsScreen;
import org.junit.jupiter.api.Test;

/** The arena lobby screens as the lobby packet's handler leaves them (the handler itself joins with the fx cycle), and the PvE prompt the arena.pveask id opens. */
class ArenaScreensTest {
    @Test
    void aSoloPlayerPicksAnArenaTypeByItsCard() {
        TestClient.join();
        // The lobby holds one type and no team, so the only card is The Gauntlet.
        ArenaLobbyCache.accept("{\"types\":[{\"id\":\"gauntlet\",\"name\":\"The Gauntlet\",\"map\":\"arena\"}],\"inTeam\":false}");
        ArenaSelectScreen screen = new ArenaSelectScreen();
        TestClient.MC.setScreen(screen);
        assertTrue(TestClient.draw().text().contains("The Gauntlet"));

        // Each row on the centre line is clicked from the top, and the loop stops at the first
        // click that sends an arena action, so exactly one SELECT is expected.
        for (int y = 0; y < screen.height && TestClient.sent(C2S_ArenaActionPacket.class).isEmpty(); y++) {
            screen.mouseClicked(screen.width / 2.0, y, 0);
        }
        assertEquals(List.of(new C2S_ArenaActionPacket("SELECT", "gauntlet")), TestClient.sent(C2S_ArenaActionPacket.class));
    }

    @Test
    void theServersPveQuestionOpensThePromptForTheLocalPlayerOnceTheWayIsClear() throws InterruptedException {
        var connection = TestClient.join();
        int self = TestClient.MC.player.getId();
        // An id one above the player's belongs to some other entity, so nothing opens.
        TestClient.receive(new S2C_AbilityAnimPacket(self + 1, "arena.pveask", new int[0]));
        assertNull(TestClient.MC.screen, "asked of another entity: nothing opens");

        TestClient.MC.setScreen(new ChatOptionsScreen(null, TestClient.MC.options));
        TestClient.receive(new S2C_AbilityAnimPacket(self, "arena.pveask", new int[0]));
        assertInstanceOf(ChatOptionsScreen.class, TestClient.MC.screen, "held while another screen is open");
        TestClient.MC.setScreen(null);
        // Once the screen is closed, a tick lets the held prompt open.
        TestClient.MC.runTick();
        PveEventsScreen prompt = assertInstanceOf(PveEventsScreen.class, TestClient.MC.screen);

        Thread.sleep(1000); // the answers arm 900 ms after the prompt opens
        // Sweeping each row from the right edge stops at the first click that sends a command,
        // which must be "pve on".
        for (int y = 0; y < prompt.height && connection.commands.isEmpty(); y++) {
            for (int x = prompt.width - 1; x >= 0 && connection.commands.isEmpty(); x--) prompt.mouseClicked(x, y, 0);
        }
        assertEquals(List.of("pve on"), connection.commands, "count me in, on the right");
        // A tick after the answer leaves no screen open.
        TestClient.MC.runTick();
        assertNull(TestClient.MC.screen);
    }
}
