/*
 * Drives the plaque editing screen from an edit packet and checks the save packets it sends. Size
 * and look buttons send at once, typed words wait some ticks before going out, Done sends the
 * pending words and closes, and Take down sends a removal. Save packets carry the plaque id,
 * words, width, height, look and a remove flag, in that order.
 */
package com.telvivel.mod.city.plaque;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import java.util.UUID;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlaqueScreenTest {
    private static final UUID PLAQUE = UUID.randomUUID();

    @BeforeEach
    void join() {
        TestClient.join();
    }

    static PlaqueScreen open(String words, float tall) {
        // Every plaque opens 2.0 wide with the stone look; only the words and height vary, and a
        // height of 0 is the case the last test uses for fitting the height to the words.
        TestClient.receive(new S2C_PlaqueEditPacket(PLAQUE, words, 2.0F, tall, "stone"));
        return assertInstanceOf(PlaqueScreen.class, TestClient.MC.screen);
    }

    static void press(PlaqueScreen screen, String label) {
        // Clicks one pixel inside the button's top left corner; a label that no button shows fails
        // the test through orElseThrow.
        Button button = screen.children().stream().filter(b -> b instanceof Button).map(b -> (Button) b)
                .filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
    }

    static C2S_PlaqueSavePacket last() {
        var sent = TestClient.sent(C2S_PlaqueSavePacket.class);
        // Fails with an index error when nothing has been sent yet, so it is only called after a
        // press or after typing has settled.
        return sent.get(sent.size() - 1);
    }

    @Test
    void typedWordsSizeAndLookGoOutAndDoneSendsWhatWasTyped() {
        PlaqueScreen screen = open("Founded", 1.0F);
        press(screen, "Wider");
        // One press widens by 0.25, from 2.0 to 2.25, and sends a save straight away.
        assertEquals(2.25F, last().wide());
        press(screen, "Look: Stone");
        assertEquals("wood", last().look());
        var words = screen.children().stream().filter(w -> w instanceof MultiLineEditBox).findFirst().orElseThrow();
        // Clicking the words box focuses it, so the typed characters append to the existing words.
        screen.mouseClicked(((MultiLineEditBox) words).getX() + 1, ((MultiLineEditBox) words).getY() + 1, 0);
        for (char c : " 1921".toCharArray()) screen.charTyped(c, 0);
        int before = TestClient.sent(C2S_PlaqueSavePacket.class).size();
        press(screen, "Done");
        assertNull(TestClient.MC.screen);
        assertEquals(before + 1, TestClient.sent(C2S_PlaqueSavePacket.class).size(), "the pending words go once, on closing");
        assertEquals(new C2S_PlaqueSavePacket(PLAQUE, "Founded 1921", 2.25F, 1.0F, "wood", false), last());
    }

    @Test
    void typingSettlesBeforeSendingAndTakeDownRemoves() {
        PlaqueScreen screen = open("", 1.0F);
        screen.charTyped('A', 0);
        for (int i = 0; i < 6; i++) TestClient.MC.runTick();
        // The keystroke waits: nothing has gone out six ticks after it, and the seventh tick sends
        // it.
        assertTrue(TestClient.sent(C2S_PlaqueSavePacket.class).isEmpty(), "still settling");
        TestClient.MC.runTick();
        assertEquals("A", last().words());
        press(screen, "Take down");
        assertTrue(last().remove());
        assertNull(TestClient.MC.screen);
    }

    @Test
    void emptyWordsFitToOneLineWhenTheHeightIsNudged() {
        PlaqueScreen screen = open("", 0.0F);
        assertTrue(TestClient.draw().text().contains("Height fits the words"));
        press(screen, "Taller");
        // One line at the largest text scale: 0.25 * 4 + 0.24, rounded to 1.25, then a step taller.
        assertEquals(new C2S_PlaqueSavePacket(PLAQUE, "", 2.0F, 1.5F, "stone", false), last());
    }
}
