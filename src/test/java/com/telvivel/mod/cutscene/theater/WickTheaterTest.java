/*
 * Drives the wicktale theater end to end through S2C_WorldFxPacket keys on a test client whose
 * clock is an AtomicLong, so each at(seconds) call sets the time and runs one tick. Each test
 * joins first, which captures the commands the client sends back. Afterwards the client logs out
 * and the real nanosecond clock is restored. Tests that need mixins or a GL context load a nested
 * Runnable through MixinClassLoader and run it there on a client of its own. The checks cover
 * start, subtitles, skipping, the end report, music hold-off, voice chat muting and the settle
 * wait before a start.
 */
package com.telvivel.mod.cutscene.theater;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.telvivel.TestClient;
import com.telvivel.launch.mixin.MixinClassLoader;
import com.telvivel.mod.network.S2C_WorldFxPacket;
import de.maxhenkel.voicechat.VoicechatClient;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Musics;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** Wick's Tale, directed by world-fx packets and played from the shipped scene files. */
class WickTheaterTest {
    /**
     * Sent as the packet key that starts the tale; every test that starts one reuses this exact
     * string.
     */
    static final String START = "cutscene_wicktale_100_640_-50_90";
    /**
     * Nanoseconds read by Util.timeSource once join points it here; JUnit makes a new instance per
     * test, so each test's clock starts at zero.
     */
    final AtomicLong clock = new AtomicLong();
    List<String> commands;

    @BeforeEach
    void join() {
        // The clock is installed before join so the client reads the test time from its first
        // tick.
        Util.timeSource = clock::get;
        commands = TestClient.join().commands;
        // The camera and hideGui are reset because the tale switches both and the tests assert
        // they come back.
        TestClient.MC.options.setCameraType(CameraType.FIRST_PERSON);
        TestClient.MC.options.hideGui = false;
    }

    @AfterEach
    void leave() {
        // Posts the client's logout event, then restores the real clock so nothing after this test
        // reads the frozen time.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
        Util.timeSource = System::nanoTime;
    }

    /**
     * Only the key matters to these tests; the position and trailing number are passed as zero.
     */
    static void direct(String key) {
        TestClient.receive(new S2C_WorldFxPacket(0, 0, 0, key, 0));
    }

    void at(double seconds) {
        // Seconds become nanoseconds: at(1.6) sets 1_600_000_000, the same value the nested
        // runnables write directly.
        clock.set((long) (seconds * 1e9));
        TestClient.MC.runTick();
    }

    @Test
    void aTalePlaysItsSceneAndSubtitlesThenSkipsOnTheHeldKeyAndEnds() {
        direct(START);
        assertTrue(WickTheater.isActive());
        assertInstanceOf(TheaterScreen.class, TestClient.MC.screen);
        assertTrue(TestClient.MC.options.hideGui);
        // A cancelled RenderGuiEvent.Pre means the normal HUD is suppressed while the tale runs.
        assertTrue(NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(new net.minecraft.client.gui.GuiGraphics(), net.minecraft.client.DeltaTracker.ONE)).isCanceled());
        assertEquals(List.of("wicktale started"), commands);

        // By 1.6 seconds the tale has taken the camera into third person behind the player and its
        // first subtitle is drawn.
        at(1.6);
        assertTrue(WickTheater.controlsCamera());
        assertEquals(CameraType.THIRD_PERSON_BACK, TestClient.MC.options.getCameraType());
        // No pack here provides the soundtrack: the tale plays on without it (see the next test).
        assertFalse(TestClient.MC.getSoundManager().played.stream().anyMatch(TaleMusic.class::isInstance));
        String drawn = TestClient.draw().text().replace('\n', ' ');
        assertTrue(drawn.contains("Sit a while. The lantern has a tale to tell."), drawn);

        // The press begins the hold; the skip command, numbered 1, appears only once ticks at 1.7
        // and 2.8 have passed, about 1.1 seconds later.
        TestClient.MC.screen.keyPressed(TheaterKeys.SKIP.getKey().getValue(), 0, 0);
        at(1.7);
        at(2.8);
        assertEquals(List.of("wicktale started", "wicktale skip 1"), commands);
        assertFalse(WickTheater.controlsCamera(), "the camera comes back at once");
        assertEquals(CameraType.FIRST_PERSON, TestClient.MC.options.getCameraType());
        assertFalse(TestClient.MC.options.hideGui);
        assertTrue(WickTheater.isActive(), "the closing fade still plays");

        // One second after the skip registers, the closing fade is over, the theater is inactive
        // and its screen is closed.
        at(3.8);
        assertFalse(WickTheater.isActive());
        assertNull(TestClient.MC.screen);
    }

    /**
     * The soundtrack: the song after it waits through MusicManagerAccessor, a mixin, so this runs
     * in the start's mixin loader (a client of its own, as the host's loader gives).
     */
    @Test
    void theSoundtrackHoldsOffTheGameMusicAndTheNextSongWaits() throws ReflectiveOperationException {
        // Class.forName with initialize set loads and initializes the nested class in the mixin
        // loader, and its private constructor needs setAccessible before newInstance.
        Constructor<?> soundtrack = Class.forName(Soundtrack.class.getName(), true, MixinClassLoader.get()).getDeclaredConstructor();
        soundtrack.setAccessible(true);
        ((Runnable) soundtrack.newInstance()).run();
    }

    static final class Soundtrack implements Runnable {
        @Override
        public void run() {
            // This copy keeps its own clock, since the outer test's field belongs to the class as
            // loaded by the other loader.
            AtomicLong clock = new AtomicLong();
            Util.timeSource = clock::get;
            TestClient.join();
            // Provides the wicktale sound so the tale's music can start, unlike in the first test,
            // where none is provided.
            TestClient.MC.getSoundManager().provide(ResourceLocation.fromNamespaceAndPath("telvivel", "wicktale"));
            direct(START);
            clock.set(1_600_000_000L);
            TestClient.MC.runTick();
            TaleMusic music = (TaleMusic) TestClient.MC.getSoundManager().played.stream()
                    .filter(TaleMusic.class::isInstance).findFirst().orElseThrow();
            assertEquals("telvivel:wicktale", music.getLocation().toString());
            assertNull(TestClient.MC.getMusicManager().playing(), "no game music over the tale");

            // Reads the music manager's countdown before the end so the test can show that the end
            // rewrites it.
            int before = TestClient.MC.getMusicManager().nextSongDelay();
            direct("cutscene_wicktale_end");
            TestClient.MC.runTick();
            int delay = TestClient.MC.getMusicManager().nextSongDelay();
            assertNotEquals(before, delay);
            // The new delay lies within the game music's own minimum and maximum rather than
            // staying at the value held during the tale.
            assertTrue(delay >= Musics.GAME.getMinDelay() && delay <= Musics.GAME.getMaxDelay(), "the game's own gap before its next song");
        }
    }

    /**
     * The set scene (s02) builds its set from the scene file's blocks and the stage draws it with
     * the renderer's own GL programs, on a real OpenGL context (Mesa's software renderer under
     * Xvfb), in the start's mixin loader: a client of its own, whose stage no earlier test
     * without a context has switched off.
     */
    @Test
    void theSetSceneBuildsItsSetAndTheStageDrawsIt() throws ReflectiveOperationException {
        Constructor<?> scene = Class.forName(SetScene.class.getName(), true, MixinClassLoader.get()).getDeclaredConstructor();
        scene.setAccessible(true);
        ((Runnable) scene.newInstance()).run();
    }

    static final class SetScene implements Runnable {
        @Override
        public void run() {
            // The window comes first because GL.createCapabilities needs a current context; it
            // stays hidden and 16 by 16 since only draw-call counts are checked.
            assertTrue(GLFW.glfwInit(), "GLFW needs a display: run the tests under xvfb-run, as the README says");
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            long window = GLFW.glfwCreateWindow(16, 16, "stage", 0L, 0L);
            assertNotEquals(0L, window, "no OpenGL context");
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
            AtomicLong clock = new AtomicLong();
            Util.timeSource = clock::get;
            try {
                TestClient.join();
                direct(START);
                // Ticks at 1.6 and then 7 seconds move the tale on far enough that the set's
                // blocks are expected to draw.
                clock.set(1_600_000_000L);
                TestClient.MC.runTick();
                clock.set(7_000_000_000L);
                TestClient.MC.runTick();
                // The set is built off the render thread: frames show black until it is ready.
                int before = GlStateManager.drawCalls;
                // Keeps drawing until the draw-call counter moves, giving up after ten seconds of
                // real time, since the set is built on another thread.
                long until = System.nanoTime() + 10_000_000_000L;
                while (GlStateManager.drawCalls == before && System.nanoTime() < until) TestClient.draw();
                assertEquals(before + 2, GlStateManager.drawCalls, "the set's blocks, drawn in the shadow pass and the scene pass");
                TestClient.draw();
                assertEquals(before + 4, GlStateManager.drawCalls, "the next frame draws them again: no failure switched the stage off");
            } finally {
                // The tale is ended and the clock restored before the window and GLFW are torn
                // down, and the finally runs this even when an assertion fails.
                direct("cutscene_wicktale_end");
                Util.timeSource = System::nanoTime;
                GLFW.glfwDestroyWindow(window);
                GLFW.glfwTerminate();
            }
        }
    }

    @Test
    void anUnskippedTaleReportsItsEndAndAKeyHeldUnderAnotherScreenDoesNotSkip() {
        direct(START);
        at(1.0);
        // The hold starts over the tale's screen, then setScreen(null) shows that the next tick
        // brings the theater screen back instead of stopping the tale.
        TestClient.MC.screen.keyPressed(TheaterKeys.SKIP.getKey().getValue(), 0, 0);
        TestClient.MC.setScreen(null);
        at(1.1);
        assertInstanceOf(TheaterScreen.class, TestClient.MC.screen, "closing the tale's screen does not stop it");
        // With chat open, ticks through 2.5 seconds cover the span that produced a skip in the
        // first test, yet no skip is sent.
        TestClient.MC.setScreen(new net.minecraft.client.gui.screens.ChatScreen(""));
        at(1.2);
        at(2.5);
        assertFalse(commands.stream().anyMatch(c -> c.startsWith("wicktale skip")), "held over chat: no skip");

        TestClient.MC.setScreen(null);
        // Left unskipped, the tale has reported finished by 12.3 seconds and is inactive by 13.1.
        at(12.3);
        assertEquals("wicktale finished", commands.get(commands.size() - 1));
        at(13.1);
        assertFalse(WickTheater.isActive());
    }

    @Test
    void voiceChatIsHushedWhileATalePlays() {
        // Any short samples serve; the muted case is compared against a zero array of the same
        // length, three.
        short[] audio = {3, -7, 12};
        assertArrayEquals(audio, VoicechatClient.receive(new VoicechatClient.EntitySound(audio, true)));
        direct(START);
        // While the tale plays, a locational sound comes back null and a static sound comes back
        // as zeros.
        assertNull(VoicechatClient.receive(new VoicechatClient.LocationalSound(audio, true)), "cancelled");
        assertArrayEquals(new short[3], VoicechatClient.receive(new VoicechatClient.StaticSound(audio, false)),
                "what cannot be cancelled plays as silence");
        direct("cutscene_wicktale_end");
        assertFalse(WickTheater.isActive());
        assertArrayEquals(audio, VoicechatClient.receive(new VoicechatClient.StaticSound(audio, false)));
    }

    @Test
    void anAskIsAnsweredOnceTheScreensSettleAndABlockedStartWaitsForThem() {
        // The ask is answered hello at once and ready after SETTLE_TICKS - 1 more ticks: the
        // loop's SETTLE_TICKS - 2 ticks leave one command, and the next tick adds the second.
        direct("cutscene_wicktale_ask");
        assertEquals(List.of("wicktale hello"), commands);
        for (int i = 0; i < WickTheater.SETTLE_TICKS - 2; i++) TestClient.MC.runTick();
        assertEquals(1, commands.size());
        TestClient.MC.runTick();
        assertEquals(List.of("wicktale hello", "wicktale ready"), commands);

        // An open chat blocks the start, which reports waiting instead; once the screen closes it
        // starts only after SETTLE_TICKS ticks, SETTLE_TICKS - 1 in the loop and one more.
        TestClient.MC.setScreen(new net.minecraft.client.gui.screens.ChatScreen(""));
        direct(START);
        assertFalse(WickTheater.isActive());
        assertEquals("wicktale waiting", commands.get(2));
        TestClient.MC.setScreen(null);
        for (int i = 0; i < WickTheater.SETTLE_TICKS - 1; i++) TestClient.MC.runTick();
        assertFalse(WickTheater.isActive());
        TestClient.MC.runTick();
        assertTrue(WickTheater.isActive());
        assertEquals("wicktale started", commands.get(3));
    }
}
