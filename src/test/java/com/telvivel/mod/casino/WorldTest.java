/*
 * Checks things placed about the casino. A Ferris chair entity is moved by a tick to the seat
 * position computed from the shared wheel motion. The guest list opens from a packet sent through
 * its stream codec; clicking a row sends the guest's UUID as two longs, and Go in sends verb 3 and
 * closes the screen. StationRenderer must draw vertices for every listed game and pop every pose
 * it pushes.
 */
package com.telvivel.mod.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.casino.game.Ferris;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.net.FerrisState;
import com.primeapi.mod.casino.station.StationBlockEntity;
import com.telvivel.TestClient;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The things standing about the casino: the Ferris wheel's riders, the guest list, and the station renderer. */
class WorldTest {
    @BeforeEach
    void join() {
        Casino.join();
    }

    @AfterEach
    void leave() {
        Casino.leave();
    }

    @Test
    void ferrisChairsRideTheWheelWhereTheSharedMotionPutsThem() {
        Casino.station("harbor_wheel", Map.of());
        // A Marker stands in as the chair entity. Its id 4242 is what the chairs array points at.
        Marker chair = new Marker(EntityType.MARKER, TestClient.MC.level);
        chair.setId(4242);
        TestClient.MC.level.addEntity(chair);
        int[] chairs = new int[48];
        chairs[5] = chair.getId();      // car 1, seat 1
        // All-zero motion holds the wheel still, so the expected position does not depend on time.
        Ferris.Motion still = new Ferris.Motion(0, 0, 0, 0, 0);
        Casino.view(new FerrisState(chairs, still)::write);
        // Chairs are positioned on the client tick, not when the state arrives.
        TestClient.MC.runTick();
        double[] s = Ferris.seat(1);
        double[] c = Ferris.inCar(0, 1, 0, s[0], s[1], s[2]);
        // The expected position is the car-relative seat offset added to the block centre: 0.5
        // across and 64.5 up. The tolerance is 0.05 blocks.
        assertEquals(0.5 + c[0], chair.getX(), 0.05);
        assertEquals(64 + 0.5 + c[1], chair.getY(), 0.05);
    }

    @Test
    void guestListOpensAndItsRowsAndGoInSendActs() {
        UUID ash = UUID.randomUUID();
        // The server sends every label the screen shows.
        List<String> words = List.of("The Guest List", "Search", "Guest", "None", "Go in", "Clear", "Online", "Found", "Nobody");
        CasinoNet.GuestList.Found none = new CasinoNet.GuestList.Found("", "", false, "", "");
        // Sending the list through Casino.wire with STREAM_CODEC also checks that the packet
        // survives encoding.
        CasinoHooks.CLIENT.guests(Casino.wire(CasinoNet.GuestList.STREAM_CODEC, new CasinoNet.GuestList(Casino.CORE, words, true, "as",
                none, List.of(new CasinoNet.GuestList.Found(ash.toString(), "Ash", true, "", "")))));
        GuestScreen screen = assertInstanceOf(GuestScreen.class, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("Ash"));
        // The panel is 300×262 and centred: on a 400×300 screen left is 50 and top is 19.
        int left = (screen.width - 300) / 2, top = (screen.height - 262) / 2;
        // Clicking the first row, 118 below the top, records verb 1 with Ash's UUID split into its
        // high and low longs.
        screen.mouseClicked(left + 20, top + 118 + 4, 0);
        // Go in sits 12 + 20 above the panel's bottom edge. It records verb 3 with zeros and
        // closes the screen.
        screen.mouseClicked(left + 150, top + 262 - 12 - 20 + 4, 0);
        assertEquals(List.of(List.of(1L, ash.getMostSignificantBits(), ash.getLeastSignificantBits()), List.of(3L, 0L, 0L)),
                Casino.acts().stream().map(a -> List.of(a[0], a[1], a[2])).toList());
        assertNull(TestClient.MC.screen);
    }

    @Test
    void theStationRendererDrawsEachGameThroughItsPainter() {
        // The ring and slot games get the anchors their painters read; the others draw with none.
        Map<String, Map<String, double[]>> games = Map.of(
                "arcade_hoops", Map.of(),
                "alley_roller", Map.of(),
                "vip_rope", Map.of(),
                "trophy_wall", Map.of(),
                "shuffleboard", Map.of("surface", new double[] {0.5, 0.5, 0.8}),
                "air_hockey", Map.of("rink", new double[] {0.5, 0.5, 0.8}),
                "triple_crown", Map.of("window", new double[] {2, 6, 14, 14, 3}, "reels", new double[] {3.2, 0.4},
                        "lever", new double[] {15, 8, 6, 5}));
        for (var game : games.entrySet()) {
            StationBlockEntity se = Casino.station(game.getKey(), game.getValue());
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            PoseStack pose = new PoseStack();
            // The renderer is built without a context. It renders at half a partial tick, with
            // full-bright light and overlay 0.
            new StationRenderer(null).render(se, 0.5F, pose, buffers, LightTexture.FULL_BRIGHT, 0);
            assertTrue(buffers.vertices() > 0, game.getKey() + " drew nothing");
            // pose.clear() is true only when every push during the render was popped again.
            assertTrue(pose.clear(), game.getKey() + " left the pose pushed");
        }
    }
}
