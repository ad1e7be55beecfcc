package com.telvivel.mod.combat.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.combat.ArenaLobbyCache;
import com.telvivel.mod.network.C2S_ArenaActionPacket;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The arena lobby screens as the lobby packet's handler leaves them (the handler itself joins with the fx cycle). */
class ArenaScreensTest {
    @Test
    void aSoloPlayerPicksAnArenaTypeByItsCard() {
        TestClient.join();
        ArenaLobbyCache.accept("{\"types\":[{\"id\":\"gauntlet\",\"name\":\"The Gauntlet\",\"map\":\"arena\"}],\"inTeam\":false}");
        ArenaSelectScreen screen = new ArenaSelectScreen();
        TestClient.MC.setScreen(screen);
        assertTrue(TestClient.draw().text().contains("The Gauntlet"));

        for (int y = 0; y < screen.height && TestClient.sent(C2S_ArenaActionPacket.class).isEmpty(); y++) {
            screen.mouseClicked(screen.width / 2.0, y, 0);
        }
        assertEquals(List.of(new C2S_ArenaActionPacket("SELECT", "gauntlet")), TestClient.sent(C2S_ArenaActionPacket.class));
    }
}
