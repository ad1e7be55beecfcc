/*
 * Tests the casino cabinets and the telescope on a freshly joined client. The sit helper places a
 * station with the CABINET anchors, seats the player and settles the camera, then hands back the
 * play screen. Slot states are fed through the View message. The tests check the acts that space
 * presses and clicks send, the pay card texts, and that no spin is sent while the jackpot phase
 * waits. They also check that a telescope placed where a slot stood gets a sky view, that a
 * machine round replays frame by frame and renders, and that dragging the sky and joining a
 * figure's stars sends one act.
 */
package com.telvivel.mod.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.primeapi.mod.casino.game.Round;
import com.primeapi.mod.casino.net.MachineState;
import com.primeapi.mod.casino.net.SkyState;
import com.primeapi.mod.casino.net.SlotState;
import com.primeapi.mod.casino.station.StationBlockEntity;
import com.telvivel.TestClient;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The slots, the machines and the telescope: spins sent, results played back, figures joined. */
class MachinesTest {
    /**
     * Passed in every state; the first spin act is expected to carry 5, its first entry.
     */
    private static final long[] STEPS = {5, 25, 100};
    /**
     * Anchors shared by every cabinet station these tests place; nothing here reads the values.
     */
    private static final Map<String, double[]> CABINET = Map.of("window", new double[] {2, 6, 14, 14, 3},
            "reels", new double[] {3.2, 0.4}, "lever", new double[] {15, 8, 6, 5}, "wheel_view", new double[] {8, 12, 4, 180, 10, 60}, "tray", new double[] {3, 2, 1, 13, 3, 4});

    @BeforeEach
    void join() {
        Casino.join();
    }

    @AfterEach
    void leave() {
        Casino.leave();
    }

    /**
     * The cast fails with ClassCastException if seating opened any other screen.
     */
    private static PlayScreen sit(String game) {
        Casino.station(game, CABINET);
        Casino.seat();
        Casino.settle();
        return (PlayScreen) TestClient.MC.screen;
    }

    /**
     * Only seq, phase, stops and win vary between calls; every other field stays fixed.
     */
    private static void slot(int seq, int phase, int[] stops, long win) {
        // an old state: shown at rest, as a late joiner sees it
        Casino.view(new SlotState(seq, 100, phase, stops, 7, 0, -1, 1000, 5, win, 0, false, STEPS)::write);
        // Drawing once lets the screen take in the new state before the next key press is judged
        // against it.
        TestClient.draw();
    }

    @Test
    void tripleCrownSpinsHoldsNudgesCollectsAndShowsItsPayCard() {
        PlayScreen screen = sit("triple_crown");
        slot(1, 0, new int[] {0, 3, 5}, 0);
        // This first press must send verb 1 with a=5, the first step.
        screen.keyPressed(GLFW.GLFW_KEY_SPACE, 0, 0);
        slot(2, 1, new int[] {1, 1, 3}, 0);     // two cherries: hold them and spin the third
        // After the hold state, space sends verb 2 with a=3.
        screen.keyPressed(GLFW.GLFW_KEY_SPACE, 0, 0);
        slot(3, 1, new int[] {1, 7, 0}, 0);     // the third reel a step down makes three cherries
        // After the nudge state, space sends verb 3 with a=2 and b=1.
        screen.keyPressed(GLFW.GLFW_KEY_SPACE, 0, 0);
        slot(4, 1, new int[] {0, 3, 5}, 0);     // nothing to play for: keep
        // With nothing to play for, space sends verb 4 with a=0.
        screen.keyPressed(GLFW.GLFW_KEY_SPACE, 0, 0);
        assertEquals(List.of(List.of(1L, 5L, 0L), List.of(2L, 3L, 0L), List.of(3L, 2L, 1L), List.of(4L, 0L, 0L)),
                Casino.acts().stream().map(a -> List.of(a[0], a[1], a[2])).toList());

        // The pay card button sits 12 px from the left and 26 px above the bottom; the click lands
        // 4 px inside it.
        screen.mouseClicked(12 + 4, screen.height - 26 + 4, 0);
        String card = TestClient.draw().text();
        assertTrue(card.contains("pay 100 times") && card.contains("any three bars: 3 times"), card);
    }

    @Test
    void spaceSendsNoSpinWhileTheJackpotSpinIsAwaited() {
        PlayScreen screen = sit("triple_crown");
        slot(1, 2, new int[] {12, 12, 26}, 0);  // three crowns: the jackpot spin is the server's
        screen.keyPressed(GLFW.GLFW_KEY_SPACE, 0, 0);
        // Not a single act may be sent, not even one of another verb.
        assertTrue(Casino.acts().isEmpty());
    }

    @Test
    void aTelescopeBuiltWhereASlotStoodTakesItsOwnState() {
        // The slot's state is sent first, and then a telescope block replaces the slot at the same
        // CORE.
        Casino.station("triple_crown", CABINET);
        Casino.view(new SlotState(1, 100, 0, new int[] {0, 3, 5}, 7, 0, -1, 1000, 5, 0, 0, false, STEPS)::write);
        Casino.station("telescope", Map.of());
        Casino.view(new SkyState(1, 0, -1, new int[] {2}, new float[] {170, 34, 20, 0}, 0,
                new UUID[] {TestClient.MC.player.getUUID()}, new int[] {-1}, new int[] {0})::write);
        // Views are looked up by position, so the sky view must exist at CORE once the slot has
        // been replaced.
        assertNotNull(Views.sky(Casino.CORE));
    }

    @Test
    void primeWheelPayCardShowsTheWheelRange() {
        PlayScreen screen = sit("prime_wheel");
        slot(1, 0, new int[] {0, 0, 0}, 0);
        screen.mouseClicked(12 + 4, screen.height - 26 + 4, 0);
        assertTrue(TestClient.draw().text().contains("2 to 20 times, or 25 on its gold slice"));
    }

    @Test
    void machineSpinsAndReplaysTheRoundFrameByFrame() {
        PlayScreen screen = sit("anomaly_rift");
        // A state with no round; the spin button is then clicked 4 px inside its corner at width /
        // 2 - 55, height - 34.
        Casino.view(new MachineState(1, 100, null, 1000, 0, 0, STEPS)::write);
        TestClient.draw();
        screen.mouseClicked(screen.width / 2 - 55 + 4, screen.height - 34 + 4, 0);
        assertArrayEquals(new long[] {1, 5, 0}, Casino.acts().get(0));

        // a spin that opened the rift: the base spin and two free spins
        Round round = new Round(List.of(new int[] {0, 0, 0, 0, 0}, new int[] {3, 4, 5, 6, 7}, new int[] {1, 2, 3, 4, 5}),
                new long[] {0, 200, 0}, new int[] {1, 1, 2}, -1);
        // The round has three result grids, so three frames are expected, and the replay has only
        // just begun.
        Casino.view(new MachineState(2, 0, round, 995, 5, 0, STEPS)::write);
        assertEquals(3, CasinoClient.roundFrames());
        assertFalse(CasinoClient.roundOver());
        MachineView view = Views.machine(Casino.CORE);
        // At the current clock the view is on frame 0, and view.start(2) gives a time whose frame
        // is 2.
        assertEquals(0, view.frame(view.tick(SlotView.clock())));
        assertEquals(2, view.frame(view.start(2)));

        StationBlockEntity se = (StationBlockEntity) TestClient.MC.level.getBlockEntity(Casino.CORE);
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // Rendering the station with a null context must still produce vertices for the machine.
        new StationRenderer(null).render(se, 0, new PoseStack(), buffers, LightTexture.FULL_BRIGHT, 0);
        assertTrue(buffers.vertices() > 0);
    }

    @Test
    void telescopeDragsTheSkyAndAJoinedFigureSendsItsAct() {
        Casino.station("telescope", Map.of());
        Casino.seat();
        Casino.settle();
        SkyScreen screen = (SkyScreen) TestClient.MC.screen;
        UUID me = TestClient.MC.player.getUUID();
        // Eevee's three stars, 20 degrees across, ten degrees left of where the telescope points
        Casino.view(new SkyState(1, 0, -1, new int[] {2}, new float[] {170, 34, 20, 0}, 0, new UUID[] {me}, new int[] {-1},
                new int[] {0})::write);
        TestClient.draw();
        // The test treats scale as pixels per degree, so 10 * scale is ten degrees: 40 px on a
        // 400-px-wide screen.
        float scale = screen.width / 100f;
        float cx = screen.width / 2f, cy = screen.height / 2f;
        screen.mouseClicked(cx, cy, 0);
        // Dragging right by ten degrees with a matching delta brings the figure, which sat ten
        // degrees left, to the centre.
        screen.mouseDragged(cx + 10 * scale, cy, 0, 10 * scale, 0);
        screen.mouseReleased(cx + 10 * scale, cy, 0);
        // the figure now stands in the middle; join its stars one to the next
        float[][] stars = {{-0.5F, -0.5F}, {0.5F, -0.5F}, {0, 0.7F}};
        for (float[] s : stars) {
            // Star offsets are in tens of degrees, and y is subtracted because screen y grows
            // downward: (0, 0.7) lands at cy - 7 * scale.
            float x = cx + s[0] * 10 * scale, y = cy - s[1] * 10 * scale;
            screen.mouseClicked(x, y, 0);
            screen.mouseReleased(x, y, 0);
        }
        // Joining the three stars sends exactly one act, verb 1 with a=0 and b=0.
        assertEquals(1, Casino.acts().size());
        assertArrayEquals(new long[] {1, 0, 0}, Casino.acts().get(0));
    }
}
