/*
 * Checks that BigNoticeScreen.show queues a notice instead of opening it at once. A tick leaves an
 * already open screen in place, and the next tick with no screen open brings up the notice.
 * Pressing its Go button closes it and leaves the button's command as the only one sent. A notice
 * whose tick comes after the level is gone is dropped and does not open after a later join.
 */
package com.telvivel.mod.combat.story;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ChatScreen;
import org.junit.jupiter.api.Test;

/** The tick listener is the one TelviVel adds to the game bus; until TelviVel is built the test adds it the same way. */
class BigNoticeTest {
    private static final String NOTICE = "{\"title\":\"The Vigil Calls\",\"color\":16766566,\"lines\":[\"Wick awaits you.\"],"
            + "\"buttons\":[{\"label\":\"Go\",\"command\":\"quests tale\",\"primary\":true},{\"label\":\"Later\",\"command\":\"\",\"primary\":false}]}";

    @Test
    void aNoticeWaitsForAFreeScreenThenItsButtonRunsTheCommand() {
        TestClient.join();
        // Chat is open first, so the queued notice has to wait.
        TestClient.MC.setScreen(new ChatScreen(""));
        BigNoticeScreen.show(NOTICE);
        TestClient.MC.runTick();
        assertInstanceOf(ChatScreen.class, TestClient.MC.screen, "an open screen is not replaced");

        TestClient.MC.setScreen(null);
        TestClient.MC.runTick();
        BigNoticeScreen notice = assertInstanceOf(BigNoticeScreen.class, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("The Vigil Calls"));
        // The button is found by its label among the screen's children, and onPress triggers it as
        // a click would.
        notice.children().stream().filter(c -> c instanceof Button b && b.getMessage().getString().contains("Go"))
                .map(Button.class::cast).findFirst().orElseThrow().onPress();
        assertNull(TestClient.MC.screen);
        assertEquals(List.of("quests tale"), TestClient.MC.getConnection().commands);
    }

    @Test
    void aNoticeWithoutAWorldIsDropped() {
        TestClient.join();
        BigNoticeScreen.show(NOTICE);
        // The level is cleared before the first tick, and the rejoin and second tick show that the
        // notice was discarded rather than held.
        TestClient.MC.level = null;
        TestClient.MC.runTick();
        TestClient.join();
        TestClient.MC.runTick();
        assertNull(TestClient.MC.screen);
    }
}
