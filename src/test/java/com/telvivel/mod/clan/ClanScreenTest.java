/*
 * Opens the clan screen from a server packet, checks its text, and clicks at fixed offsets within
 * its 380 by 236 panel, which is centred on the screen, to see which clicks send action packets. A
 * page packet received while the screen is open refills that same screen, and its Back button asks
 * for the clan page.
 */
package com.telvivel.mod.clan;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClanScreenTest {
    @BeforeEach
    void join() {
        TestClient.join();
    }

    private static S2C_ClanScreenPacket clanPage() {
        // Two buttons, Members enabled and War disabled, so one test can click both and see that
        // only the enabled one sends.
        return new S2C_ClanScreenPacket("clan", 0x3366FF, List.of("The Tidecallers"),
                List.of(new S2C_ClanScreenPacket.Button("members", "Members", "See who is in", true),
                        new S2C_ClanScreenPacket.Button("war", "War", "Not yet", false)),
                List.of(), List.of(), List.of(), "Level 3");
    }

    @Test
    void clanPageOpensAndItsButtonsAndTabsSendActions() {
        TestClient.receive(clanPage());
        ClanScreen screen = assertInstanceOf(ClanScreen.class, TestClient.MC.screen);
        String drawn = TestClient.draw().text();
        assertTrue(drawn.contains("The Tidecallers") && drawn.contains("Members") && drawn.contains("Level 3"));
        // Clearing the sent list first leaves only the packets the clicks below send.
        TestClient.MC.getConnection().sent.clear();

        int left = (screen.width - 380) / 2, top = (screen.height - 236) / 2;
        screen.mouseClicked(left + 22, top + 68, 0);                     // Members
        screen.mouseClicked(left + 190 + 3 + 4, top + 62 + 100 + 4, 0);   // War, disabled: nothing
        screen.mouseClicked(left + 190 - 132 + 180 + 4, top + 10, 0);     // the Gyms tab
        assertEquals(List.of(new C2S_ClanScreenActionPacket("press", "members"), new C2S_ClanScreenActionPacket("page", "gyms")),
                TestClient.sent(C2S_ClanScreenActionPacket.class));
    }

    @Test
    void subPageOpensOverTheOpenScreenAndBackAsksForTheClanPage() {
        TestClient.receive(clanPage());
        ClanScreen screen = (ClanScreen) TestClient.MC.screen;
        TestClient.receive(new S2C_ClanPagePacket("members", 0x3366FF, List.of("Members"), "Members", List.of(),
                3, List.of(), List.of(new S2C_ClanPagePacket.Button("clan", "Back", "", true, false)), ""));
        assertSame(screen, TestClient.MC.screen);
        TestClient.draw();
        TestClient.MC.getConnection().sent.clear();
        // The Back button is 80 wide and centred, its top 34 above the panel's bottom edge; the
        // click lands 4 pixels inside it.
        screen.mouseClicked((screen.width - 80) / 2 + 4, (screen.height - 236) / 2 + 236 - 34 + 4, 0);
        assertEquals(List.of(new C2S_ClanScreenActionPacket("page", "clan")), TestClient.sent(C2S_ClanScreenActionPacket.class));
    }
}
