/*
 * Joins the test client, looks up the GUI layer registered under telvivel:warband_hud, stores one
 * mate row through WarbandState.accept, and checks two things: a render draws that mate's name,
 * and a render with the options' hideGui flag set draws nothing.
 */
package com.telvivel.mod.combat.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.combat.WarbandState;
import com.telvivel.mod.network.S2C_WarbandPacket;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import org.junit.jupiter.api.Test;

/** The warband layer as the start joins it, fed the rows the warband packet's handler stores. */
class WarbandHudTest {
    @Test
    void theWarbandLayerListsItsMatesAndHidesWhenTheGuiIsHidden() {
        TestClient.join();
        var layer = RegisterGuiLayersEvent.GUI_LAYERS.get(ResourceLocation.fromNamespaceAndPath("telvivel", "warband_hud"));
        // The row is built the way the warband packet carries it, and the trailing 0 is passed
        // alongside the list.
        WarbandState.accept(List.of(new S2C_WarbandPacket.Mate(UUID.randomUUID(), "Misty", 60, 10, false,
                ResourceLocation.withDefaultNamespace("empty"), 0, 0)), 0);
        GuiGraphics g = new GuiGraphics();
        layer.render(g, DeltaTracker.ONE);
        assertTrue(g.text().contains("Misty"), g.text());

        // hideGui lives on the shared client's options, so the finally clears it even when the
        // assertion fails.
        TestClient.MC.options.hideGui = true;
        try {
            GuiGraphics hidden = new GuiGraphics();
            layer.render(hidden, DeltaTracker.ONE);
            assertTrue(hidden.drawn.isEmpty());
        } finally {
            TestClient.MC.options.hideGui = false;
        }
    }
}
