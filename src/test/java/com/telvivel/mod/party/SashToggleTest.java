/*
 * Checks the sash toggle button that is added to the inventory screen through NeoForge screen
 * events: posting a render event draws its symbol, and a click on it is canceled and sends one
 * toggle packet.
 */
package com.telvivel.mod.party;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.network.C2S_SashTogglePacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

class SashToggleTest {
    @Test
    void theInventorySashButtonDrawsAndItsClickSendsTheToggle() {
        TestClient.join();
        InventoryScreen screen = new InventoryScreen(TestClient.MC.player);
        TestClient.MC.setScreen(screen);
        // The inventory panel is 176 by 166 and centred, so x is 10 pixels past its right edge;
        // for a width of 400 this is 112 + 176 + 6 + 4 = 298.
        int x = (screen.width - 176) / 2 + 176 + 6 + 4;
        // For a height of 300, y is 67 + 72 + 4 = 143, inside the button's area.
        int y = (screen.height - 166) / 2 + 72 + 4;

        GuiGraphics g = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, x, y, 1F));
        assertTrue(g.text().contains("◉"));

        ScreenEvent.MouseButtonPressed.Pre elsewhere = new ScreenEvent.MouseButtonPressed.Pre(screen, 1, 1, 0);
        NeoForge.EVENT_BUS.post(elsewhere);
        // A click far from the button is not canceled, so other inventory clicks pass through.
        assertFalse(elsewhere.isCanceled());
        ScreenEvent.MouseButtonPressed.Pre press = new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 0);
        NeoForge.EVENT_BUS.post(press);
        // Canceling the press keeps the inventory from handling the same click after the toggle
        // packet is sent.
        assertTrue(press.isCanceled());
        assertEquals(1, TestClient.sent(C2S_SashTogglePacket.class).size());
    }
}
