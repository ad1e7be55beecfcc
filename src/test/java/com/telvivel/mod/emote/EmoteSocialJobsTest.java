/*
 * Exercises the social side of emotes through the test client. It covers the menu's paging, tabs,
 * favourites and prompt toggle, join prompts, right-click joining and tagging, mark markers, the
 * paired minigames, fx cues, props and music, and partner Pokémon gestures. join() places a second
 * player, "Mate", at (1, 0, 0), so session packets can name two real entities. The static helpers
 * load, session, now and ticks build definitions and sessions the same way for each test. Effects
 * and props are measured by the vertices a single frame adds, through frameAt, fxDrawn and
 * propDrawn.
 */
package com.telvivel.mod.emote;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.TestClient;
import com.telvivel.mod.combat.fx.FxRenderTypes;
import com.telvivel.mod.emote.net.C2S_EmoteInputPacket;
import com.telvivel.mod.emote.net.C2S_EmoteRequestPacket;
import com.telvivel.mod.emote.net.S2C_EmoteDefsPacket;
import com.telvivel.mod.emote.net.S2C_EmoteEventPacket;
import com.telvivel.mod.emote.net.S2C_EmoteMarkPacket;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;
import com.telvivel.mod.emote.net.S2C_EmoteStatePacket;
import com.telvivel.mod.emote.partner.EmotePartnerGestures;
import com.telvivel.mod.emote.ui.EmoteLayouts;
import com.telvivel.mod.emote.ui.EmoteMenuScreen;
import com.telvivel.mod.emote.ui.RpsPickScreen;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 4 and 6–9 of the emotes: the menu, joining, the partner games, cues and props, the partner Pokémon. */
public class EmoteSocialJobsTest {
    LocalPlayer player;
    /**
     * A remote player added to the level in each join; tests put it in sessions as starter or
     * joiner.
     */
    RemotePlayer mate;

    @BeforeEach
    void join() {
        TestClient.join();
        player = TestClient.MC.player;
        player.setOnGround(true);
        mate = new RemotePlayer(TestClient.MC.level, new GameProfile(UUID.randomUUID(), "Mate"));
        mate.setPos(1, 0, 0);
        TestClient.MC.level.addEntity(mate);
    }

    /**
     * Wraps the comma-separated emote objects into one {"emotes": [...]} document and receives the
     * packets that EmoteDefinitionsTest.chunks makes from it with an argument of 1.
     */
    public static void load(String emotes) {
        for (S2C_EmoteDefsPacket p : EmoteDefinitionsTest.chunks("{\"emotes\": [" + emotes + "]}", 1)) TestClient.receive(p);
    }

    /**
     * The first entity becomes the "starter" and every later one a "joiner". partner is a partner
     * entity id, and callers pass -1 when there is none.
     */
    public static S2C_EmoteSessionPacket session(int id, String emote, int phase, long start, boolean canJoin, int partner,
                                          int... entities) {
        List<S2C_EmoteSessionPacket.Participant> list = new ArrayList<>();
        for (int i = 0; i < entities.length; i++)
            list.add(new S2C_EmoteSessionPacket.Participant(entities[i], i == 0 ? "starter" : "joiner", 0, 0, 0, 0));
        // start fills both time fields and 100 the slot after them, where EmoteJobsTest.playing
        // puts 0.
        return S2C_EmoteSessionPacket.snapshot(id, new S2C_EmoteSessionPacket.Snapshot(emote, phase, start, start, 100,
                canJoin, list, partner, Map.of()));
    }

    static long now() {
        return (long) EmoteClient.now();
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) TestClient.MC.runTick();
    }

    /**
     * Left-clicks the centre of a layout rect on whatever screen is open; a null screen throws.
     */
    static void click(EmoteLayouts.Rect r) {
        TestClient.MC.screen.mouseClicked(r.centerX(), r.centerY(), 0);
    }

    /**
     * All emote requests sent since the join, in order, so tests index them by position.
     */
    static List<C2S_EmoteRequestPacket> requests() {
        return TestClient.sent(C2S_EmoteRequestPacket.class);
    }

    @Test
    void theMenuPagesSwitchesTabsPlaysAssignsAndClearsFavouritesAndTogglesPrompts() {
        // Jig is the only "dance" emote. The 25 others, e00 to e24, have no category, and the
        // assertion below counts them as greetings. At 24 to a page, the second page holds only
        // E24.
        StringBuilder doc = new StringBuilder("{\"id\": \"jig\", \"name\": \"Jig\", \"category\": \"dance\", \"roles\": {\"starter\": {\"length\": 20}}}");
        for (int i = 0; i < 25; i++)
            doc.append(String.format(", {\"id\": \"e%02d\", \"name\": \"E%02d\", \"roles\": {\"starter\": {\"length\": 20}}}", i, i));
        load(doc.toString());
        // Owns jig, has no favourites yet, and flag 2 opens the menu.
        TestClient.receive(new S2C_EmoteStatePacket(List.of("jig"), List.of(), 2));
        EmoteMenuScreen menu = assertInstanceOf(EmoteMenuScreen.class, TestClient.MC.screen);
        // The layout is computed from the screen's own size, so the clicks land on its rects.
        EmoteLayouts.Menu layout = EmoteLayouts.menu(menu.width, menu.height);
        assertTrue(TestClient.draw().text().contains("Page 1 of 2"), "25 greetings fill two pages of 24");
        click(layout.next());
        assertTrue(TestClient.draw().text().contains("E24"));
        click(layout.tabs()[7]);
        String dances = TestClient.draw().text();
        assertTrue(dances.contains("Page 1 of 1") && dances.contains("Jig"), "a new tab opens on its first page");

        // Selecting jig's cell first turns the favourite click below into an assignment: action 2,
        // "jig", slot index 2.
        click(layout.cells()[0]);
        click(layout.favorites()[2]);
        assertEquals(new C2S_EmoteRequestPacket(2, "jig", 2), requests().get(0), "the selected emote goes to slot 3");
        // The server echo puts jig in the third favourite slot, so clicking that slot again now
        // clears it.
        TestClient.receive(new S2C_EmoteStatePacket(List.of("jig"), List.of("", "", "jig"), 0));
        click(layout.favorites()[2]);
        assertEquals(new C2S_EmoteRequestPacket(2, "", 2), requests().get(1), "the slot that holds it clears");
        // The prompt toggle sends action 3 with value 1.
        click(layout.prompts());
        assertEquals(new C2S_EmoteRequestPacket(3, "", 1), requests().get(2), "prompts shown: the toggle hides them");
        // Play closes the menu and requests action 0 for the selected jig. It is the fourth
        // request, after the two favourite clicks and the toggle.
        click(layout.play());
        assertNull(TestClient.MC.screen);
        assertEquals(new C2S_EmoteRequestPacket(0, "jig", 0), requests().get(3));
    }

    @Test
    void joinPromptsShowOverAWaitingStarterRightClickJoinsOrTagsAndTheWaitCountsDown() {
        load("""
                {"id": "hug", "name": "Hug", "kind": "paired", "prompt": "Hug back",
                 "roles": {"starter": {"length": 40}, "joiner": {"length": 40}}}""");
        // Session 20 waits in phase 0, open to joining, with Mate as its starter.
        TestClient.receive(session(20, "hug", 0, now(), true, -1, mate.getId()));
        // A frame, three ticks and a second frame let the prompt fade in before the text drawn in
        // the world is read.
        frameAt(RenderLevelStageEvent.Stage.AFTER_ENTITIES);
        ticks(3);
        frameAt(RenderLevelStageEvent.Stage.AFTER_ENTITIES);
        assertTrue(TestClient.MC.font.drawnInWorld.stream().anyMatch(s -> s.endsWith(" Hug back")),
                "the prompt fades in above the starter");

        assertTrue(rightClick(mate), "a right-click on the waiting starter is the join");
        RemotePlayer other = new RemotePlayer(TestClient.MC.level, new GameProfile(UUID.randomUUID(), "Other"));
        TestClient.MC.level.addEntity(other);
        // Other is in no session, so no emote listener claims the click.
        assertFalse(rightClick(other), "a player in no session keeps the ordinary interaction");
        // Once the local player carries MARK_TAG, a right-click on Other is claimed as a tag.
        TestClient.receive(new S2C_EmoteMarkPacket(player.getId(), S2C_EmoteMarkPacket.MARK_TAG));
        assertTrue(rightClick(other), "the mark tags by right-click");

        // A waiting session started by the local player posts the countdown message to its chat.
        TestClient.receive(session(21, "hug", 0, now(), true, -1, player.getId()));
        assertEquals("Waiting for a partner (5s)", player.sentMessages.get(player.sentMessages.size() - 1).getString());
    }

    /**
     * True only when an emote listener cancelled the interaction with SUCCESS. An uncancelled
     * event leaves the game's own handling to go ahead.
     */
    boolean rightClick(RemotePlayer target) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, target);
        NeoForge.EVENT_BUS.post(event);
        return event.isCanceled() && event.getCancellationResult() == InteractionResult.SUCCESS;
    }

    @Test
    void aMarkRaisedAgainWhileTheOldMarkerFadesGoesWhenTheFlagDropsAgain() {
        // Tag, clear, tag again: the second marker is raised while the first is still fading out.
        // After the final clear and twenty ticks, both must be gone.
        TestClient.receive(new S2C_EmoteMarkPacket(player.getId(), S2C_EmoteMarkPacket.MARK_TAG));
        TestClient.receive(new S2C_EmoteMarkPacket(player.getId(), S2C_EmoteMarkPacket.MARK_NONE));
        TestClient.receive(new S2C_EmoteMarkPacket(player.getId(), S2C_EmoteMarkPacket.MARK_TAG));
        assertTrue(fxDrawn() > 0, "the marker shows over the mark");
        TestClient.receive(new S2C_EmoteMarkPacket(player.getId(), S2C_EmoteMarkPacket.MARK_NONE));
        ticks(20);
        assertEquals(0, fxDrawn(), "both markers wind down and go");
    }

    @Test
    void rockPaperScissorsOpensThePickScreenAndArmWrestleMashesUnderItsHud() {
        load("""
                {"id": "rps", "name": "RPS", "kind": "paired", "minigame": {"type": "rps", "reveal_at": 40},
                 "roles": {"starter": {"length": 60}}},
                {"id": "wrestle", "name": "Wrestle", "kind": "paired", "minigame": {"type": "arm_wrestle", "mash_ticks": 100},
                 "roles": {"starter": {"length": 120}}}""");
        // Phase 2 with both players opens the pick screen for the local player.
        TestClient.receive(session(30, "rps", 2, now(), false, -1, player.getId(), mate.getId()));
        RpsPickScreen pick = assertInstanceOf(RpsPickScreen.class, TestClient.MC.screen);
        // The second pick button sends input value 1 for session 30, with 0 in the middle slot;
        // the assertion names it Paper.
        click(EmoteLayouts.rps(pick.width, pick.height).buttons()[1]);
        assertEquals(List.of(new C2S_EmoteInputPacket(30, 0, 1)), TestClient.sent(C2S_EmoteInputPacket.class), "Paper");
        assertNull(TestClient.MC.screen);

        TestClient.receive(session(31, "wrestle", 2, now(), false, -1, player.getId(), mate.getId()));
        InputEvent.InteractionKeyMappingTriggered use =
                new InputEvent.InteractionKeyMappingTriggered(1, TestClient.MC.options.keyUse, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(use);
        assertTrue(use.isCanceled(), "the use key mashes instead of using the item");
        // Index 1, because the Paper pick was the first input sent. The mash goes out with 1 in
        // the middle slot and 0 as its value.
        assertEquals(new C2S_EmoteInputPacket(31, 1, 0), TestClient.sent(C2S_EmoteInputPacket.class).get(1));
        // A bar event of 50 reads as 0.5 from bar() once two ticks have passed.
        TestClient.receive(S2C_EmoteEventPacket.bar(31, now(), 50));
        ticks(2);
        assertEquals(0.5, EmoteSessionsClient.get(31).bar(EmoteClient.now()), 1e-9);
        // A 400 by 300 canvas. The HUD must draw text containing "Mash" and at least four fills.
        GuiGraphics g = new GuiGraphics(400, 300);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, DeltaTracker.ONE));
        assertTrue(g.text().contains("Mash") && g.fills >= 4, "the HUD draws its bar, marker and prompt");
    }

    @Test
    void socialAndShowpieceCuesAndPropsPlayForTheEmoteAndItsMusicStopsWithIt() {
        // The music must be known to the sound manager before it can show up in played.
        TestClient.MC.getSoundManager().provide(EmoteSounds.location("music_jig"));
        load("""
                {"id": "show", "name": "Show", "roles": {"starter": {"length": 200,
                  "cues": [{"t": 1, "fx": "spark_burst", "at": "right_hand"}, {"t": 20, "fx": "gold_dust"}],
                  "props": [{"id": "top_hat", "at": "head", "from": 0, "to": 10}],
                  "music": {"id": "music_jig"}}}}""");
        TestClient.receive(session(40, "show", 2, now() + 1, false, -1, player.getId()));
        // After two ticks the spark cue at t 1 is running and the top hat is inside its span from
        // 0 to 10.
        ticks(2);
        assertTrue(fxDrawn() > 0, "the social cue draws at its time");
        assertTrue(propDrawn() > 0, "the prop draws within its span");
        // Twelve ticks in, the spark has run out, the hat is past tick 10, and the gold dust at t
        // 20 has not started. Ten more ticks bring the gold dust in.
        ticks(10);
        assertEquals(0, fxDrawn(), "the spark burst ran its course, the showpiece is not due yet");
        assertEquals(0, propDrawn(), "past its span the prop is gone");
        ticks(10);
        assertTrue(fxDrawn() > 0, "the showpiece cue draws at its time");

        // The first played instance of the music; orElseThrow fails the test if it never started.
        var music = TestClient.MC.getSoundManager().played.stream()
                .filter(s -> s.getLocation().equals(EmoteSounds.location("music_jig"))).findFirst().orElseThrow();
        assertTrue(TestClient.MC.getSoundManager().isActive(music));
        // REASON_STOP ends the session, and the music must be inactive within ten ticks.
        TestClient.receive(S2C_EmoteSessionPacket.end(40, S2C_EmoteSessionPacket.REASON_STOP, now()));
        ticks(10);
        assertFalse(TestClient.MC.getSoundManager().isActive(music), "the music stops with the emote");
    }

    @Test
    void partnerGesturesMoveThePokemonWithTheEmoteAndReleaseWhenItEnds() {
        // One hop gesture at t 2, 1 block high over 10 ticks.
        load("""
                {"id": "pet", "name": "Pet", "category": "partner", "partner": {},
                 "roles": {"starter": {"length": 100,
                   "partner": [{"t": 2, "gesture": "hop", "p": {"height": 1, "ticks": 10}}]}}}""");
        PixelmonEntity mon = new PixelmonEntity(TestClient.MC.level, null);
        Vec3 seat = EmoteAnchors.forward(0);
        // The Pokémon stands 0.5 east of the point from EmoteAnchors.forward(0). The drawn x
        // offset of -0.5 moves it back onto that point.
        mon.setPos(seat.x + 0.5, seat.y, seat.z);
        TestClient.MC.level.addEntity(mon);
        TestClient.receive(session(50, "pet", 2, now(), false, mon.getId(), player.getId()));
        // Seven ticks put the hop at tick 5 of its 10, the midpoint, where its height should be
        // near 1.
        ticks(7);
        Vec3 offset = EmotePartnerGestures.visualOffset(mon.getId(), 1);
        assertEquals(-0.5, offset.x, 1e-6, "the partner is drawn at its slot beside the owner");
        assertEquals(1, offset.y, 0.2, "the hop peaks halfway through");
        // After the end packet, the offset must be back to zero within 12 ticks.
        TestClient.receive(S2C_EmoteSessionPacket.end(50, S2C_EmoteSessionPacket.REASON_COMPLETE, now()));
        ticks(12);
        assertEquals(Vec3.ZERO, EmotePartnerGestures.visualOffset(mon.getId(), 1), "released, the partner eases back");
    }

    /** A frame's level stage, with the camera near the player. */
    static void frameAt(RenderLevelStageEvent.Stage stage) {
        // The camera-angles event is posted before the stage event, with the same camera in both.
        Camera camera = new Camera();
        camera.setPosition(new Vec3(0, 1.6, 4));
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 0, 0, 0, 0));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), new Matrix4f(), new Matrix4f(),
                DeltaTracker.ONE, camera, new Frustum()));
    }

    /** Vertices one frame adds to the additive effect pass. */
    static int fxDrawn() {
        var buffers = TestClient.MC.renderBuffers().bufferSource().buffers;
        // Counts what the additive buffer already holds, or 0 when no buffer of that type exists
        // yet, so the return is only this frame's vertices.
        int before = buffers.containsKey(FxRenderTypes.FX_ADDITIVE) ? buffers.get(FxRenderTypes.FX_ADDITIVE).vertices : 0;
        frameAt(RenderLevelStageEvent.Stage.AFTER_PARTICLES);
        return buffers.get(FxRenderTypes.FX_ADDITIVE).vertices - before;
    }

    /** Vertices the player's emote prop layer draws. */
    int propDrawn() {
        // Takes the renderer for the player's skin model and finds the prop layer among its
        // layers. Drawing into a fresh buffer source keeps the count to that layer alone.
        var renderer = TestClient.MC.getEntityRenderDispatcher().playerRenderers.get(player.getSkin().model());
        var layer = renderer.layers.stream().filter(EmotePropLayer.class::isInstance).findFirst().orElseThrow();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        layer.render(new PoseStack(), buffers, 0, player, 0, 0, 0, 0, 0, 0);
        return buffers.vertices();
    }
}
