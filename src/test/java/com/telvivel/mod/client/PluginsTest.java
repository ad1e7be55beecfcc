/*
 * Checks that the JourneyMap plug-in is loaded and turns warband position packets into map
 * markers. There is one marker for each mate and pet in the player's dimension, later packets move
 * or remove them, and logging out clears them all.
 */
package com.telvivel.mod.client;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.combat.WarbandPositions;
import com.telvivel.mod.network.S2C_WarbandPositionsPacket;
import java.util.List;
import java.util.UUID;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.client.JourneymapClient;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The plug-in JourneyMap loads by its annotation: warband mates on the maps. */
class PluginsTest {
    static final String HERE = "minecraft:overworld";

    @BeforeEach
    void join() {
        TestClient.join();
    }

    static S2C_WarbandPositionsPacket.Mate mate(UUID id, double x, String dimension, boolean pet) {
        // Each mate gets the point x, 64, 5 and a second point one block further along x and z;
        // the first test shows a pet flag of true adding a second marker.
        return new S2C_WarbandPositionsPacket.Mate(id, x, 64, 5, dimension, pet, x + 1, 64, 6);
    }

    @Test
    void warbandMatesAndPetsAreMarkedOnTheMapsOfTheirDimension() {
        assertTrue(JourneymapClient.PLUGINS.stream().anyMatch(p -> p.getModId().equals("telvivel")), "loaded by its annotation");
        UUID first = UUID.randomUUID();
        TestClient.receive(new S2C_WarbandPositionsPacket(List.of(
                mate(first, 5, HERE, true), mate(UUID.randomUUID(), 9, "minecraft:the_nether", false))));
        List<MarkerOverlay> shown = JourneymapClient.API.shown.stream().map(MarkerOverlay.class::cast).toList();
        assertEquals(2, shown.size(), "the mate here and its pet; not the mate in the nether");
        // The icon colour is the first warband colour with the alpha byte masked off, since
        // 0xFFFFFF keeps only the low 24 bits.
        assertEquals(WarbandPositions.color(0) & 0xFFFFFF, shown.get(0).getIcon().getColor());
        assertEquals(5, shown.get(0).getPoint().getX());

        // The same mate id, now without a pet and at x 20, leaves a single marker that has moved
        // rather than adding one.
        TestClient.receive(new S2C_WarbandPositionsPacket(List.of(mate(first, 20, HERE, false))));
        shown = JourneymapClient.API.shown.stream().map(MarkerOverlay.class::cast).toList();
        assertEquals(1, shown.size(), "the pet is gone");
        assertEquals(20, shown.get(0).getPoint().getX(), "the marker moved");

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
        assertTrue(JourneymapClient.API.shown.isEmpty());
    }
}
