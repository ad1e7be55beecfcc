/*
 * Checks the Guardian Basics card and its notice. S2C_GuardianBasicsPacket sets the step the card
 * draws through the telvivel:guardian_basics GUI layer. The card draws nothing while the GUI is
 * hidden or after logging out. A non-empty notice is read as JSON on the next tick: a valid one
 * opens BigNoticeScreen, whose buttons run their command, while malformed JSON leaves no screen.
 */
package com.telvivel.mod.city.basics;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.city.CityGameBus;
import com.telvivel.mod.combat.story.BigNoticeScreen;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuardianBasicsHudTest {
    @BeforeEach
    void join() {
        CityGameBus.join(Level.OVERWORLD);
        // hideGui is reset here because one test sets it.
        TestClient.MC.options.hideGui = false;
    }

    /**
     * Renders only this layer into a fresh GuiGraphics and returns the text drawn.
     */
    static String card() {
        GuiGraphics g = new GuiGraphics();
        RegisterGuiLayersEvent.GUI_LAYERS.get(ResourceLocation.fromNamespaceAndPath("telvivel", "guardian_basics"))
                .render(g, DeltaTracker.ONE);
        return g.text();
    }

    @Test
    void theCardDrawsTheStepTheServerSetAndHidesWithTheHudAndOnLeaving() {
        TestClient.receive(new S2C_GuardianBasicsPacket(2, 5, "Talk to the caretaker", ""));
        // The title and the "2 of 5" count are separated by two spaces, with the step text on the
        // next line.
        assertEquals("Guardian Basics  2 of 5\nTalk to the caretaker", card());
        assertNull(TestClient.MC.screen, "no notice");

        TestClient.MC.options.hideGui = true;
        assertEquals("", card());
        TestClient.MC.options.hideGui = false;
        CityGameBus.logOut();
        assertEquals("", card());
    }

    @Test
    void aNoticeOpensTheBigNoticeAndItsChoiceRunsTheCommand() {
        // The notice JSON gives the title, the colour as an int, body lines and buttons. Each
        // button has a label, a command and a primary flag.
        String notice = "{\"title\":\"Welcome\",\"color\":16766720,\"lines\":[\"To the city\"],"
                + "\"buttons\":[{\"label\":\"Go\",\"command\":\"warp city\",\"primary\":true}]}";
        TestClient.receive(new S2C_GuardianBasicsPacket(1, 5, "Start", notice));
        // The notice screen opens on the tick after the packet.
        TestClient.MC.runTick();
        BigNoticeScreen screen = assertInstanceOf(BigNoticeScreen.class, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("To the city"));
        // Go is the screen's first child, being the only button given.
        Button go = (Button) screen.children().get(0);
        screen.mouseClicked(go.getX() + 1, go.getY() + 1, 0);
        assertNull(TestClient.MC.screen);
        // The command is sent as written in the JSON, without a slash.
        assertEquals("warp city", TestClient.MC.getConnection().commands.get(0));
    }

    @Test
    void aMalformedNoticeClosesAtOnce() {
        // Unparseable JSON leaves no screen open after the tick.
        TestClient.receive(new S2C_GuardianBasicsPacket(1, 5, "Start", "{not json"));
        TestClient.MC.runTick();
        assertNull(TestClient.MC.screen);
    }
}
