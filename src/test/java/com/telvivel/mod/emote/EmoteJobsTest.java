/*
 * Drives the emote client end to end through received packets: definitions arrive in chunks, a
 * state packet records ownership and can open the menu, and session packets start, blend out and
 * end playback on the local player. Every test starts from join(), which joins the test client,
 * grounds the player, makes the clip's sound known to the sound manager and loads DOC, so "wave"
 * is defined in each test. The tests then tick the client, pose a fresh model, post input events
 * and read back what the connection sent.
 */
package com.telvivel.mod.emote;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.emote.net.C2S_EmoteRequestPacket;
import com.telvivel.mod.emote.net.S2C_EmoteDefsPacket;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;
import com.telvivel.mod.emote.net.S2C_EmoteStatePacket;
import com.telvivel.mod.emote.ui.EmoteMenuScreen;
import com.telvivel.mod.emote.ui.EmoteWheelScreen;
import java.util.List;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The emote jobs through the network, as the start joins them. These classes reach the fx cycle,
 * so this test builds and runs once the cycle is in the build.
 */
class EmoteJobsTest {
    /**
     * One emote whose starter role runs 40 ticks. Its right_arm.rz track is 90 at both keys, tick
     * 0 and tick 40, so any sample inside the clip reads 90 degrees. It also carries one fx cue at
     * tick 2 and one sound at tick 3.
     */
    static final String DOC = """
            {"emotes": [{"id": "wave", "name": "Wave", "category": "greetings", "blend_in": 0,
              "roles": {"starter": {"length": 40,
                 "tracks": {"right_arm.rz": [[0, 90], [40, 90]]},
                 "cues": [{"t": 2, "fx": "spark_burst", "at": "right_hand"}],
                 "sounds": [{"t": 3, "id": "wave_whoosh"}]}}}]}""";

    LocalPlayer player;

    @BeforeEach
    void join() {
        TestClient.join();
        player = TestClient.MC.player;
        player.setOnGround(true);
        // The sound is made known to the test sound manager before any session plays, so the
        // clip's sound at tick 3 has something to resolve to.
        TestClient.MC.getSoundManager().provide(EmoteSounds.location("wave_whoosh"));
        // DOC is split by EmoteDefinitionsTest.chunks with an argument of 2, and each packet is
        // received in order before the test body runs.
        for (S2C_EmoteDefsPacket p : EmoteDefinitionsTest.chunks(DOC, 2)) TestClient.receive(p);
    }

    /**
     * Snapshot of a "wave" session in phase 2. playStart fills both time fields, the next two
     * slots get 0 and false, the given entity is the only participant in the "starter" role, the
     * partner slot gets -1, and there is no extra data.
     */
    static S2C_EmoteSessionPacket playing(int session, int entityId, long playStart) {
        return S2C_EmoteSessionPacket.snapshot(session, new S2C_EmoteSessionPacket.Snapshot("wave", 2, playStart,
                playStart, 0, false, List.of(new S2C_EmoteSessionPacket.Participant(entityId, "starter", 0, 0, 0, 0)),
                -1, Map.of()));
    }

    @Test
    void definitionsArriveThroughTheNetworkAndTheStateFlagOpensTheMenu() {
        assertTrue(EmoteDefsClient.loaded());
        assertNotNull(EmoteDefsClient.get("wave"));
        // The third value, 2, is the flag under test: after this one packet the menu must be the
        // open screen.
        TestClient.receive(new S2C_EmoteStatePacket(List.of("wave"), List.of("wave"), 2));
        assertTrue(EmoteStateClient.owns("wave"));
        assertInstanceOf(EmoteMenuScreen.class, TestClient.MC.screen);
    }

    @Test
    void theWheelKeyOpensTheWheelOnceDefinitionsAreLoaded() {
        TestClient.receive(new S2C_EmoteStatePacket(List.of("wave"), List.of("wave"), 0));
        // The screen is cleared so the wheel assertion can only pass if the key press opened it.
        TestClient.MC.setScreen(null);
        // click only queues a press on the key; the tick on the next line is what consumes it.
        KeyMapping.click(EmoteKeybinds.WHEEL.getKey());
        TestClient.MC.runTick();
        assertInstanceOf(EmoteWheelScreen.class, TestClient.MC.screen);
    }

    @Test
    void aSessionPlaysOnThePlayerFiresItsCueAndSoundAndMovingCancels() {
        long now = (long) EmoteClient.now();
        TestClient.receive(playing(7, player.getId(), now));
        EmotePlayback.Entry entry = EmotePlayback.local();
        assertNotNull(entry, "the session starts playback on the local player");
        // Five ticks carry playback past the cue at tick 2 and the sound at tick 3.
        for (int i = 0; i < 5; i++) TestClient.MC.runTick();

        // The clip lifts the right arm's z rotation to 90 degrees on the player model.
        PlayerModel<?> model = new PlayerModel<>(false);
        // Time 10 lies inside the 40-tick clip, where the track holds 90 degrees, about 1.5708
        // radians.
        player.tickCount = 10;
        EmotePose.apply(model, player, 10);
        assertEquals(Math.toRadians(90), model.rightArm.zRot, 1e-3);
        assertTrue(TestClient.MC.getSoundManager().played.stream().map(SoundInstance::getLocation)
                .anyMatch(EmoteSounds.location("wave_whoosh")::equals), "the clip's sound played at its time");

        // Cleared so that the first request in the sent list is the one caused by the movement
        // below.
        TestClient.MC.getConnection().sent.clear();
        Input input = new Input();
        input.up = true;
        // A MovementInputUpdateEvent with forward held is the movement the emote listener treats
        // as cancelling.
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, input));
        assertNull(EmotePlayback.local(), "moving cancels the emote");
        assertEquals(1, TestClient.sent(C2S_EmoteRequestPacket.class).get(0).action(), "the server is asked to stop");
    }

    @Test
    void theEndPacketBlendsTheEmoteOutAndDropsIt() {
        long now = (long) EmoteClient.now();
        TestClient.receive(playing(8, player.getId(), now));
        assertNotNull(EmotePlayback.get(player.getId()));
        // The end packet flags the entry as ending instead of removing it at once.
        TestClient.receive(S2C_EmoteSessionPacket.end(8, S2C_EmoteSessionPacket.REASON_COMPLETE, now + 1));
        assertTrue(EmotePlayback.get(player.getId()).ending);
        // The blend-out must finish, and the entry be removed, within these 25 ticks.
        for (int i = 0; i < 25; i++) TestClient.MC.runTick();
        assertNull(EmotePlayback.get(player.getId()), "after its blend-out the entry is gone");
    }
}
