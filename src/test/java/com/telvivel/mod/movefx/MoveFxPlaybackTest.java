/*
 * Tests the move effect pipeline end to end. Battle animation actions are decoded from JSON into
 * PrimeFxAction or PrimeLungeAction and played through a ClientBattleAnimationContext, and effects
 * are also spawned from FxEngine keys. Drawing is checked by counting the vertices MoveFxRenderer
 * writes, and sounds by reading the test sound manager's played list. join() runs before each
 * test: it registers the prime actions if they are missing, clears the renderer and screen-field
 * state, drops any battle manager, and places a user at (0, 64, 0) and a target at (4, 64, 0).
 * tick moves the level clock and the client together, one step at a time.
 */
package com.telvivel.mod.movefx;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.api.battles.animation.BattleAnimationSubject;
import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationAction;
import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationActionType;
import com.pixelmonmod.pixelmon.api.battles.animation.client.ClientBackedBattleAnimationAction;
import com.pixelmonmod.pixelmon.api.battles.animation.client.ClientBattleAnimationContext;
import com.pixelmonmod.pixelmon.api.battles.animation.client.ClientBattleAnimationPlayback;
import com.pixelmonmod.pixelmon.client.ClientProxy;
import com.pixelmonmod.pixelmon.client.camera.CameraEntity;
import com.pixelmonmod.pixelmon.client.camera.CameraMode;
import com.pixelmonmod.pixelmon.client.camera.movement.PlayerControlledMovement;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.TestClient;
import com.telvivel.mod.combat.fx.FxEngine;
import com.telvivel.mod.network.S2C_MoveMissPacket;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MoveFxPlaybackTest {
    private PixelmonEntity user;
    private PixelmonEntity target;

    @BeforeEach
    void join() {
        TestClient.join();
        // TelviVel's constructor adds PrimeFxActions.onRegister to the mod bus; until the mod class
        // is in the build, the registration is run here the same way.
        if (!RegisterEvent.registry(BattleAnimationActionType.REGISTRY).containsKey(ResourceLocation.parse("prime:battle_fx"))) {
            PrimeFxActions.onRegister(new RegisterEvent());
        }
        // Both effect stores are static, so they are cleared before each test to keep effects from
        // one test out of the next.
        MoveFxRenderer.clearAll();
        ScreenFieldFx.clearAll();
        ClientProxy.battleManager = null;
        // The user stands at (0, 64, 0), which is the position the find and miss calls below pass.
        user = mon(0, 0);
        target = mon(4, 0);
    }

    static PixelmonEntity mon(double x, double z) {
        PixelmonEntity e = new PixelmonEntity(PixelmonEntity.TYPE, TestClient.MC.level);
        e.setPos(x, 64, z);
        TestClient.MC.level.addEntity(e);
        return e;
    }

    /** One game tick: the level's clock and the client tick. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            // The level's game time is advanced before each client tick, so code reading level
            // time sees it move in step with the ticks.
            TestClient.MC.level.setGameTime(TestClient.MC.level.getGameTime() + 1);
            TestClient.MC.runTick();
        }
    }

    static int drawn() {
        BufferBuilder buffer = new BufferBuilder();
        // Renders from a camera at (0, 66, -6) with right and up axes along x and y at partial
        // tick 0.5, and returns how many vertices were written.
        MoveFxRenderer.render(buffer, new Vec3(0, 66, -6), new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), 0.5f);
        return buffer.vertices;
    }

    static BattleAnimationAction decode(String json) {
        return BattleAnimationAction.decode(JsonParser.parseString(json).getAsJsonObject());
    }

    ClientBattleAnimationPlayback play(String json) {
        ClientBattleAnimationContext ctx = new ClientBattleAnimationContext()
                .entity(BattleAnimationSubject.USER, user).entity(BattleAnimationSubject.TARGET, target);
        // The decoded action is cast to the client-backed type, so a JSON action without a client
        // playback fails here with a ClassCastException.
        return ctx.play((ClientBackedBattleAnimationAction) decode(json));
    }

    static List<ResourceLocation> sounds() {
        return TestClient.MC.getSoundManager().played.stream().map(SoundInstance::getLocation).toList();
    }

    @Test
    void battleFxActionFromJsonPlaysTicksDrawsAndEnds() {
        PrimeFxAction action = assertInstanceOf(PrimeFxAction.class,
                decode("{\"type\":\"prime:battle_fx\",\"fx\":\"thunderbolt\",\"duration_ticks\":30}"));
        // The JSON gives no scale, so the decoded action must fall back to 1.
        assertEquals(1.0f, action.scale(), "scale defaults to 1");
        assertSame(PrimeFxActions.BATTLE_FX, action.type());

        // A battle manager is present, so the playback is registered as an active battle
        // animation.
        ClientProxy.battleManager = new ClientBattleManager();
        ClientBattleAnimationPlayback playback = play("{\"type\":\"prime:battle_fx\",\"fx\":\"thunderbolt\",\"duration_ticks\":30}");
        assertInstanceOf(PrimeFxPlayback.class, playback);
        assertTrue(ClientProxy.battleManager.hasActiveBattleAnimations());
        tick(8);
        assertTrue(drawn() > 0, "the bolt draws while it runs");
        // 8 + 30 = 38 ticks after the start, past the 30-tick duration.
        tick(30);
        assertTrue(playback.isFinished());
        assertFalse(ClientProxy.battleManager.hasActiveBattleAnimations(), "the finished playback is dropped");
        tick(60);
        assertEquals(0, drawn(), "the effect has ended");
    }

    @Test
    void maxMoveOpensWithTheSurgeAndTheMoveWaitsForIt() {
        play("{\"type\":\"prime:battle_fx\",\"fx\":\"max_lightning\",\"duration_ticks\":60}");
        // Two ticks short of SURGE_TICKS the surge sound has played but the lightning impact must
        // not have.
        tick(PrimeFxPlayback.SURGE_TICKS - 2);
        assertTrue(sounds().contains(SoundEvents.RESPAWN_ANCHOR_CHARGE.getLocation()), "the Dynamax surge plays first");
        assertFalse(sounds().contains(SoundEvents.LIGHTNING_BOLT_IMPACT.getLocation()), "the move is held back during the surge");
        tick(40);
        assertTrue(sounds().contains(SoundEvents.LIGHTNING_BOLT_IMPACT.getLocation()), "then the move plays");
    }

    @Test
    void blizzardStreaksNeverDrawPastFullAlpha() {
        play("{\"type\":\"prime:battle_fx\",\"fx\":\"blizzard\"}");
        int[] top = new int[1];
        // The subclass records the highest alpha ever passed to setColor while the blizzard draws.
        BufferBuilder buffer = new BufferBuilder() {
            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                top[0] = Math.max(top[0], a);
                return super.setColor(r, g, b, a);
            }
        };
        for (int i = 0; i < 20; i++) {
            tick(1);
            MoveFxRenderer.render(buffer, new Vec3(0, 66, -6), new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), 0.5f);
        }
        assertTrue(top[0] <= 255, "alpha " + top[0] + " is past full");
    }

    @Test
    void aShortNaturePowerStillReachesItsTake() {
        // Earlier sounds are cleared, so only this cast's sounds count.
        TestClient.MC.getSoundManager().played.clear();
        play("{\"type\":\"prime:battle_fx\",\"fx\":\"nature_power\",\"duration_ticks\":22}");
        // Thirty ticks run past the cast's 22-tick duration, so the take has to fire within the
        // short cast.
        tick(30);
        assertTrue(sounds().contains(SoundEvents.BEACON_POWER_SELECT.getLocation()), "the take flashes inside a short cast");
    }

    @Test
    void longMoveSoundsAreTrackedAndStoppedWithTheirEffect() {
        Object owner = new Object();
        Vec3 at = user.position();
        List<SoundInstance> played = TestClient.MC.getSoundManager().played;
        int before = played.size();
        // The same owner starts the long beacon sound twice and a glass hit once. The repeat is
        // skipped, so exactly two sounds play, and the first of them is the long one.
        MoveSounds.play(owner, at, SoundEvents.BEACON_AMBIENT, 1f, 0.5f);
        MoveSounds.play(owner, at, SoundEvents.BEACON_AMBIENT, 1f, 0.5f);
        MoveSounds.play(owner, at, SoundEvents.GLASS_HIT, 1f, 1f);
        assertEquals(before + 2, played.size(), "a long sound already running for its owner is not started again");
        SoundInstance bed = played.get(before);
        assertEquals(SoundEvents.BEACON_AMBIENT.getLocation(), bed.getLocation());
        assertTrue(TestClient.MC.getSoundManager().isActive(bed));
        // One renderer tick with no live effect for the owner stops the tracked long sound.
        MoveFxRenderer.tick();
        assertFalse(TestClient.MC.getSoundManager().isActive(bed), "with no live effect owning it, the long sound stops");
    }

    @Test
    void telekinesisPulsesWhileTheColumnHolds() {
        play("{\"type\":\"prime:battle_fx\",\"fx\":\"telekinesis\",\"duration_ticks\":60}");
        tick(60);
        assertTrue(sounds().contains(SoundEvents.NOTE_BLOCK_HARP.value().getLocation()), "the hold pulses");
    }

    @Test
    void transformLightsItsFaceOnceTheFaceEdgeHasFilled() {
        play("{\"type\":\"prime:battle_fx\",\"fx\":\"transform\",\"duration_ticks\":54}");
        tick(56);
        assertTrue(sounds().contains(SoundEvents.FIREWORK_ROCKET_TWINKLE.getLocation()), "the face lights up");
    }

    @Test
    void unknownKeyPlaysNothingAndMalformedActionsFailToDecode() {
        // An unknown fx key plays the NONE playback and draws nothing.
        assertSame(ClientBattleAnimationPlayback.NONE, play("{\"type\":\"prime:battle_fx\",\"fx\":\"no_such_move\"}"));
        assertEquals(0, drawn());
        // Decoding fails with IllegalArgumentException when fx is missing, when fx is not a
        // string, or when the type is unregistered.
        assertThrows(IllegalArgumentException.class, () -> decode("{\"type\":\"prime:battle_fx\",\"duration_ticks\":30}"));
        assertThrows(IllegalArgumentException.class, () -> decode("{\"type\":\"prime:battle_fx\",\"fx\":7}"));
        assertThrows(IllegalArgumentException.class, () -> decode("{\"type\":\"prime:no_such_action\"}"));
        PrimeLungeAction lunge = assertInstanceOf(PrimeLungeAction.class, decode("{\"type\":\"prime:lunge\"}"));
        // A bare lunge decodes to the defaults 30, 0.35 and 0.55.
        assertEquals(new PrimeLungeAction(30, 0.35f, 0.55f), lunge, "every lunge field has a default");
    }

    @Test
    void broadcastBuildsTheEffectAndARepeatWithinTenTicksIsDropped() {
        Vec3 at = user.position();
        // The key has four '|' fields: prefix, effect name and two numbers. The target ids go in
        // the array.
        FxEngine.spawn(user.getId(), "primemovefx|flame_cone|40|150", new int[] {target.getId()});
        assertEquals(1, PrimeFxPlayback.findAll(user.getId(), target.getId(), at.x, at.y, at.z, "flame_cone").size());
        // A repeat 10 ticks later is merged into the first cast; one more tick, 11 in all, and the
        // same key makes a second cast.
        tick(10);
        FxEngine.spawn(user.getId(), "primemovefx|flame_cone|40|150", new int[] {target.getId()});
        assertEquals(1, PrimeFxPlayback.findAll(user.getId(), target.getId(), at.x, at.y, at.z, "flame_cone").size(),
                "a repeat ten ticks on is the same cast");
        assertTrue(drawn() > 0);
        tick(1);
        FxEngine.spawn(user.getId(), "primemovefx|flame_cone|40|150", new int[] {target.getId()});
        assertEquals(2, PrimeFxPlayback.findAll(user.getId(), target.getId(), at.x, at.y, at.z, "flame_cone").size());
        // The text "forty" where a number belongs drops the whole key, so no psychic effect
        // exists.
        FxEngine.spawn(user.getId(), "primemovefx|psychic|forty|100", new int[] {target.getId()});
        assertTrue(PrimeFxPlayback.findAll(user.getId(), target.getId(), at.x, at.y, at.z, "psychic").isEmpty(),
                "a key with a non-numeric field is dropped");
    }

    @Test
    void theBattleActionAdoptsARecentBroadcastOfTheSameCast() {
        FxEngine.spawn(user.getId(), "primemovefx|thunderbolt|40|100", new int[] {target.getId()});
        // Found at the user's position (0, 64, 0) by user, target and effect name.
        PrimeFxPlayback broadcast = PrimeFxPlayback.find(user.getId(), target.getId(), 0, 64, 0, "thunderbolt");
        assertNotNull(broadcast);
        assertSame(broadcast, play("{\"type\":\"prime:battle_fx\",\"fx\":\"thunderbolt\"}"));
        // The broadcast is adopted once; a second play of the same cast gets a new playback.
        assertNotSame(broadcast, play("{\"type\":\"prime:battle_fx\",\"fx\":\"thunderbolt\"}"), "an adopted playback is not adopted twice");
    }

    @Test
    void aMissPacketMarksTheLiveCastAndAnEarlyMissWaitsForIt() {
        play("{\"type\":\"prime:battle_fx\",\"fx\":\"ice_beam\"}");
        // A miss for a live cast marks it, and find no longer returns a marked cast.
        TestClient.receive(new S2C_MoveMissPacket(user.getId(), target.getId(), 0, 64, 0, "ice_beam", 1));
        assertNull(PrimeFxPlayback.find(user.getId(), target.getId(), 0, 64, 0, "ice_beam"), "the missed cast is marked");

        // This miss arrives before any psychic cast, so it is held until the cast below claims it.
        TestClient.receive(new S2C_MoveMissPacket(user.getId(), target.getId(), 0, 64, 0, "psychic", 0));
        play("{\"type\":\"prime:battle_fx\",\"fx\":\"psychic\"}");
        assertNull(PrimeFxPlayback.find(user.getId(), target.getId(), 0, 64, 0, "psychic"), "the held miss is claimed by its cast");
        play("{\"type\":\"prime:battle_fx\",\"fx\":\"dark_pulse\"}");
        // The held miss matches only its own effect name, so dark_pulse stays findable.
        assertNotNull(PrimeFxPlayback.find(user.getId(), target.getId(), 0, 64, 0, "dark_pulse"), "other casts are untouched");
    }

    @Test
    void statusReactionHazardBiteAndRecallCuePlay() {
        // An unknown status key spawns nothing, even after two ticks.
        FxEngine.spawn(target.getId(), "prime.status.no_such_status");
        tick(2);
        assertEquals(0, drawn(), "an unknown status plays nothing");
        for (String key : List.of("prime.status.paralysis", "prime.status.burn", "primehazardbite|spikes|3")) {
            // The renderer is cleared before each key, so each vertex count belongs to that key
            // alone.
            MoveFxRenderer.clearAll();
            FxEngine.spawn(target.getId(), key);
            tick(6);
            assertTrue(drawn() > 0, key + " draws on the body");
        }
        // A recall aimed at a Pokémon does not start; aimed at the player it does.
        FxEngine.spawn(target.getId(), "prime.recall", new int[] {user.getId()});
        assertFalse(MoveFxCues.recalling(target.getId()), "a recall beam runs only to a trainer");
        FxEngine.spawn(target.getId(), "prime.recall", new int[] {TestClient.MC.player.getId()});
        assertTrue(MoveFxCues.recalling(target.getId()));
    }

    @Test
    void theBattleCameraReturnsBehindOurPokemonWhenTheAnimationsEnd() {
        ClientBattleManager manager = new ClientBattleManager();
        // battling and userPokemon are set so the camera has a Pokémon to return behind once the
        // animations end.
        manager.battling = true;
        manager.userPokemon = user;
        ClientProxy.battleManager = manager;
        CameraEntity camera = new CameraEntity(CameraEntity.TYPE, TestClient.MC.level);
        camera.mode = CameraMode.Battle;
        ClientProxy.camera = camera;
        // The finally block resets the static camera even if an assertion fails.
        try {
            play("{\"type\":\"prime:battle_fx\",\"fx\":\"thunderbolt\",\"duration_ticks\":20}");
            tick(5);
            assertNull(manager.viewEntity, "nothing is touched while the animation plays");
            // 5 + 40 = 45 ticks, well past the 20-tick cast. By then the view is the camera, which
            // sits on the Pokémon under player-controlled movement.
            tick(40);
            assertSame(camera, manager.viewEntity);
            assertTrue(manager.cameraOnPokemon);
            assertInstanceOf(PlayerControlledMovement.class, camera.getMovement());
        } finally {
            ClientProxy.camera = null;
        }
    }

    @Test
    void ironTailTollsTheDeepBellAfterTheSlam() {
        List<SoundInstance> played = TestClient.MC.getSoundManager().played;
        int before = played.size();
        play("{\"type\":\"prime:battle_fx\",\"fx\":\"iron_tail\",\"duration_ticks\":40}");
        tick(40);
        assertTrue(played.subList(before, played.size()).stream()
                .anyMatch(s -> s.getLocation().equals(SoundEvents.BELL_RESONATE.getLocation())), "the deep bell tolls after the slam");
    }

    @Test
    void lightScreenReflectAndAuroraVeilRaiseTheirField() {
        // standingScreen writes into this six-slot array when it finds a field; index 2 is checked
        // below.
        double[] field = new double[6];
        Vec3 front = user.position().add(0, 0, 1.5);
        // Before any cast, there is no light screen in front of the user.
        assertFalse(ScreenFieldFx.standingScreen(front, new Vec3(0, 0, 1), "lightscreen", field));
        for (String[] move : new String[][] {{"light_screen", "lightscreen"}, {"reflect", "reflect"}, {"aurora_veil", "auroraveil"}}) {
            play("{\"type\":\"prime:battle_fx\",\"fx\":\"" + move[0] + "\",\"duration_ticks\":30}");
            // Three ticks after each cast, its field must already stand.
            tick(3);
            assertTrue(ScreenFieldFx.standingScreen(front, new Vec3(0, 0, 1), move[1], field), move[0] + " raises its field");
            assertEquals(1.0, field[2], 1.0, "the field stands in front of the user");
        }
        // Eighty more ticks run past every 30-tick cast, and the fields must still render.
        tick(80);
        BufferBuilder buffer = new BufferBuilder();
        ScreenFieldFx.render(buffer, new Vec3(0, 66, -6), new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), 0f);
        assertTrue(buffer.vertices > 0, "the fields stand on after their moves end");
        // The same probe 20 blocks along x finds no field.
        assertFalse(ScreenFieldFx.standingScreen(front.add(20, 0, 0), new Vec3(0, 0, 1), "reflect", field), "only a near field counts");
        // Casting an unknown screen kind leaves nothing standing for it.
        ScreenFieldFx.castingScreen(front, new Vec3(0, 0, 1), "no_such_screen");
        assertFalse(ScreenFieldFx.standingScreen(front, new Vec3(0, 0, 1), "no_such_screen", field));
    }
}
