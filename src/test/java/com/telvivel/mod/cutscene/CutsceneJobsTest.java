/*
 * Tests the ascension and duel cutscenes as world-fx packets start, end or resend them. Every test
 * first posts a logout, which ends any running scene, and sets the camera to first person, so each
 * scene starts from the same view. A scene is directed by the key string of a world-fx packet, and
 * ticks are run between steps. The tests read whether a scene holds, whether it controls the
 * camera, whether a GUI layer is hidden and how many fills the fade layer draws.
 */
package com.telvivel.mod.cutscene;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.network.S2C_WorldFxPacket;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ascension and duel cutscenes, directed by world-fx packets, as the start joins them. */
class CutsceneJobsTest {
    /**
     * GUI layer ids: the vanilla hotbar and the two fade layers the scenes draw through.
     */
    static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    static final ResourceLocation ASCENSION_FADE = ResourceLocation.fromNamespaceAndPath("telvivel", "cutscene_fade");
    static final ResourceLocation DUEL_FADE = ResourceLocation.fromNamespaceAndPath("telvivel", "duel_cutscene_fade");

    @BeforeEach
    void join() {
        TestClient.join();
        // A logout ends any scene left running by an earlier test.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
        TestClient.MC.options.setCameraType(CameraType.FIRST_PERSON);
    }

    static void direct(String key) {
        // Only the key string varies; the position 10, 64, 10 and the last value 0 stay fixed.
        TestClient.receive(new S2C_WorldFxPacket(10, 64, 10, key, 0));
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) TestClient.MC.runTick();
    }

    static boolean hidden(ResourceLocation layer) {
        // A layer counts as hidden when its pre-render event comes back canceled.
        return NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer)).isCanceled();
    }

    static int fills(ResourceLocation layer) {
        // Renders the layer once into a fresh graphics and returns how many fills it made.
        GuiGraphics g = new GuiGraphics();
        RegisterGuiLayersEvent.GUI_LAYERS.get(layer).render(g, DeltaTracker.ONE);
        return g.fills;
    }

    @Test
    void ascensionFadesTakesTheCameraFiltersKeysAndEndsOnLogout() {
        var attack = TestClient.MC.options.keyAttack;
        // Attack is held before the scene starts so the test can see the scene let it go.
        attack.setDown(true);
        direct("cutscene_ascension_0_20_40_0_900");
        assertTrue(AscensionCutscene.isHeld());
        assertFalse(attack.isDown(), "held keys other than chat, commands and screenshots are let go");
        assertFalse(AscensionCutscene.allowsKey(attack));
        assertTrue(AscensionCutscene.allowsKey(TestClient.MC.options.keyChat));

        // The fade out takes 16 ticks before the camera is taken; 8 is halfway.
        ticks(8);
        assertFalse(AscensionCutscene.controlsCamera(), "still fading out");
        assertTrue(hidden(HOTBAR));
        assertFalse(hidden(ASCENSION_FADE), "the fade layer itself draws");
        assertEquals(1, fills(ASCENSION_FADE), "half faded: the fade only");

        // Eight more make 16: the camera goes third person and two letterbox bars join the fade
        // fill.
        ticks(8);
        assertTrue(AscensionCutscene.controlsCamera());
        assertEquals(CameraType.THIRD_PERSON_BACK, TestClient.MC.options.getCameraType());
        assertEquals(3, fills(ASCENSION_FADE), "two letterbox bars over the fade in");

        // A logout mid-scene ends it at once and puts first person back.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
        assertFalse(AscensionCutscene.isHeld());
        assertFalse(hidden(HOTBAR));
        assertEquals(CameraType.FIRST_PERSON, TestClient.MC.options.getCameraType(), "the player's camera is back");
    }

    @Test
    void theAscensionEndMarkerFadesBackAndAWaitingSceneDropsAtOnce() {
        direct("cutscene_ascension_0_20_40_0_900");
        ticks(16);
        // Sent once the camera is held, the end marker first fades out over 14 ticks and then
        // hands the camera back.
        direct("cutscene_end");
        assertTrue(AscensionCutscene.isHeld(), "the scene fades out before it lets go");
        ticks(14);
        assertEquals(CameraType.FIRST_PERSON, TestClient.MC.options.getCameraType());
        assertFalse(AscensionCutscene.isHeld());
        // Twenty-four more ticks fade the screen back in.
        ticks(24);
        assertEquals(0, fills(ASCENSION_FADE), "faded back in: nothing drawn");

        // With 100 in place of 0 the scene is still waiting when the end arrives, so it is dropped
        // at once.
        direct("cutscene_ascension_100_20_40_0_900");
        direct("cutscene_end");
        assertFalse(AscensionCutscene.isHeld(), "nothing had moved yet");
        direct("cutscene_ascension_bad");
        assertFalse(AscensionCutscene.isHeld(), "a malformed direction is ignored");
    }

    @Test
    void anAscensionMarkerResentMidSceneKeepsTheShotRunning() {
        direct("cutscene_ascension_0_20_40_0_900");
        // Sixteen ticks of fade and 24 more leave the scene playing with only the letterbox.
        ticks(16 + 24);
        assertEquals(2, fills(ASCENSION_FADE), "playing: the letterbox only");
        // The same marker with its fourth number at 40 keeps the shot running, and no fade
        // replays.
        direct("cutscene_ascension_0_20_40_40_900");
        ticks(1);
        assertTrue(AscensionCutscene.controlsCamera());
        assertEquals(2, fills(ASCENSION_FADE), "no fade replays");
    }

    @Test
    void theDuelDetachesTheCameraHidesTheHudAndHandsItBack() {
        // A duel with 0 in the middle slot and 94 last.
        direct("cutscene_kingduel_999_0_94");
        assertTrue(DuelCutscene.isHeld());
        assertTrue(hidden(HOTBAR));
        assertFalse(hidden(DUEL_FADE));
        // The camera is detached after 33 ticks: not at 32, but at 33.
        ticks(32);
        assertFalse(DuelCutscene.controlsCamera(), "the camera stays with the player at first");
        ticks(1);
        assertTrue(DuelCutscene.controlsCamera());
        assertEquals(CameraType.THIRD_PERSON_BACK, TestClient.MC.options.getCameraType());

        // 94 + 14 - 34 = 74 more ticks, 107 in all, end with the camera restored after the fade
        // out; 24 more release the scene.
        ticks(94 + 14 - 34);
        assertFalse(DuelCutscene.controlsCamera(), "restored after the fade out");
        assertEquals(CameraType.FIRST_PERSON, TestClient.MC.options.getCameraType());
        ticks(24);
        assertFalse(DuelCutscene.isHeld());
        assertFalse(hidden(HOTBAR));
    }

    @Test
    void loggingOutEndsTheDuel() {
        // A middle value of 40 starts the duel 40 ticks in, past the 33-tick detach, so one tick
        // is enough to take the camera.
        direct("cutscene_kingduel_999_40_94");
        ticks(1);
        assertTrue(DuelCutscene.controlsCamera(), "elapsed ticks skip ahead past the detach");
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
        assertFalse(DuelCutscene.isHeld());
        assertEquals(CameraType.FIRST_PERSON, TestClient.MC.options.getCameraType());
    }
}
