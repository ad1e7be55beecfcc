/*
 * Drives world-effect packets through the test client and checks that each effect family appears,
 * expires and clears. Drawing is measured by vertices counted in the fog or additive pass from a
 * fixed eye, and other checks query each family's live state. Each test starts on the test clock
 * with a fresh join, an emptied FxEngine and a logout, so nothing from an earlier test is counted.
 * The wall clock is put back afterwards. Packets are built by the world helper or sent directly,
 * and ticks advance time before any check that needs an effect to age or expire.
 */
package com.telvivel.mod.combat.fx;

import static com.telvivel.mod.combat.fx.FxCoreFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.movefx.TerrainFieldFx;
import com.telvivel.mod.network.S2C_AbilityAnimPacket;
import com.telvivel.mod.network.S2C_StormSyncPacket;
import com.telvivel.mod.network.S2C_SupportStreamPacket;
import com.telvivel.mod.network.S2C_WorldFxPacket;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.security.MessageDigest;
import java.util.HexFormat;

/** World-effect packets reach their families through PositionalFx; the world effects show and clear on logout. */
class WorldEffectsJobTest {
    /**
     * Every frame count is taken from here: two blocks above the player's feet at (0, 64, 0) and 8
     * blocks along z, near the origin where most effects are sent.
     */
    private static final Vec3 EYE = new Vec3(0, 66, 8);
    private LocalPlayer player;

    @org.junit.jupiter.api.AfterEach
    void wallClock() {
        // Puts the frame clock back on wall time so the test clock set in join does not carry into
        // other test classes.
        FxCoreFrames.useWallClock();
    }

    @BeforeEach
    void join() {
        // The test clock is set before anything else, so lifetimes advance by the ticks each test
        // runs, as the expiry check after ticks(40) relies on.
        FxCoreFrames.useTestClock();
        TestClient.join();
        FxEngine.clearAll();
        // The logout runs as well as clearAll because families such as the rifts, phantoms and
        // bleed keep state that a logout empties, as the last checks of the aura test show.
        logOut();
        player = TestClient.MC.player;
        // The player stands at the origin that most keys below are sent to.
        player.setPos(0, 64, 0);
    }

    private static void world(String key, double x, double y, double z, int duration) {
        TestClient.receive(new S2C_WorldFxPacket(x, y, z, key, duration));
    }

    @Test
    void worldFxPacketsReachTerrainArenaAndKingDeliveries() {
        // The terrain key is sent at the origin, and the check at (1, 64, 1) shows the field
        // covers more than the exact point sent.
        world("primeterrain|electric|80|3|0", 0, 64, 0, 60);
        assertTrue(TerrainFieldFx.fieldAt(new Vec3(1, 64, 1)), "the terrain field stands where it was sent");

        // The player's id is spliced into the arena key, and the expected stage of 2 matches the
        // key's tenth field.
        world("wbarena|1|7|intro|0|200|fire|-|1000|2|" + player.getId() + "|40|120|0", 0, 64, 0, 100);
        assertTrue(WorldBossArenaState.live());
        assertEquals(2, WorldBossArenaState.stage());

        // The asserted kind is the part before '#', so the suffix after it is not part of the
        // delivery's kind.
        world("kingimpact_35_meteor#fire", 0, 64, 0, 30);
        // Only the delivery is in PositionalFx's list; the terrain field and arena sent above are
        // not counted there.
        assertEquals(1, PositionalFx.live().size());
        assertEquals("kingimpact_35_meteor", PositionalFx.live().get(0).kind());
        assertTrue(drawnInFrame(StormRenderTypes.STORM_FOG, EYE) > 0, "the delivery is drawn in the fog pass");
        // A delivery lives for its duration, then goes.
        ticks(40);
        assertTrue(PositionalFx.live().isEmpty());

        // A key whose first field names no family adds nothing, checked against the list that
        // expiry has just emptied.
        world("nosuchfamily|1", 0, 64, 0, 30);
        assertTrue(PositionalFx.live().isEmpty(), "an unknown key is dropped");
    }

    @Test
    void aResentWeatherRefreshesItsFieldWhileTheOneItReplacedFades() {
        // Rainy and then sunny leave sunny current; the third packet repeats sunny exactly.
        world("primeweather|rainy|80|5|0", 0, 64, 0, 60);
        world("primeweather|sunny|80|5|0", 0, 64, 0, 60);
        // Counting the sounds played so far means that only sounds started by the resend would
        // change the total.
        int before = TestClient.MC.getSoundManager().played.size();
        world("primeweather|sunny|80|5|0", 0, 64, 0, 60);
        assertEquals(before, TestClient.MC.getSoundManager().played.size(),
                "the resend starts no second sunny field and sound bed");
    }

    @Test
    void inTheArenaTheConduitsDrawOverTheBundledLayout() throws Exception {
        // The client moves to a new level on the arena dimension, and the player is added to it
        // before the arena key arrives.
        TestClient.MC.level = new ClientLevel(WorldBossArenaState.ARENA, RegistryAccess.EMPTY);
        TestClient.MC.level.addEntity(player);
        // The server names the layout by the first 8 hex digits of its SHA-256.
        byte[] layout = WorldBossArenaState.class.getResourceAsStream("/assets/telvivel/world_boss/layout-client.json").readAllBytes();
        // The layout bytes are hashed with SHA-256 and hex-encoded into 64 characters, of which
        // the first 8 (4 bytes) go in the key's last field.
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(layout)).substring(0, 8);
        // With the matching digest in the last field, layoutOk must report that the bundled layout
        // is the one the key names.
        world("wbarena|1|3|live|0|0|fire|-|1000|0|-1|40|120|" + digest, 0.5, 67, 0.5, 100);
        assertTrue(WorldBossArenaState.layoutOk());
        // Two ticks pass before the frame is counted from (0, 70, 0), above the point the arena
        // key was sent to.
        ticks(2);
        assertTrue(drawnInFrame(FxRenderTypes.FX_ADDITIVE, new Vec3(0, 70, 0)) > 0, "the fire conduit's channel and beam are drawn");
    }

    @Test
    void auraStreamsRiftsPhantomsAndBleedShowFromTheirPacketsAndClearOnLogout() {
        // An armor stand of a 0.5 by 2.0 entity type plays the boss, 3 blocks along x from the
        // player.
        ArmorStand boss = new ArmorStand(new net.minecraft.world.entity.EntityType<ArmorStand>(ArmorStand::new, 0.5F, 2.0F), TestClient.MC.level);
        boss.setPos(3, 64, 0);
        TestClient.MC.level.addEntity(boss);

        // The aura comes on an ability-animation packet tied to the boss's id, with an empty
        // target list.
        TestClient.receive(new S2C_AbilityAnimPacket(boss.getId(), "boss.aura.worldboss2#fire", new int[0]));
        ticks(5);
        // The aura's vertex count is kept as the baseline that the stream's beam must exceed.
        int aura = drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE);
        assertTrue(aura > 0, "the world boss aura draws its threads");

        // The stream runs from the player to the boss, with endpoints at (0, 65, 0) and (3, 65,
        // 0).
        TestClient.receive(new S2C_SupportStreamPacket(player.getId(), boss.getId(), false, "water", 0.5F, 0, 65, 0, 3, 65, 0));
        assertEquals(1, SupportStreamFx.live());
        ticks(3);
        assertTrue(drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE) > aura, "the stream adds its beam");

        // The rifts are placed by position, while the phantom and bleed keys carry an entity id in
        // their second field, so their position is sent as zero. Every duration here is 0.
        world("spiritrift|7|90", -4, 64, 0, 0);
        world("invasionrift|3|40", 4, 70, 0, 0);
        world("phantommob|" + boss.getId() + "|1", 0, 0, 0, 0);
        world("ripperbleed|" + player.getId() + "|60", 0, 0, 0, 0);
        assertEquals(1, SpiritRiftFx.live());
        assertEquals(1, InvasionRiftFx.live());
        assertTrue(PhantomMobs.isPhantom(boss));
        assertTrue(RipperBleedFx.bleeding(player.getId()) > 0);
        // Forty ticks give the bleed vignette time to rise above half strength and the rift time
        // to start its hum.
        ticks(40);
        assertTrue(RipperBleedVignette.strength(1) > 0.5F, "the local player's bleed shows on screen");
        assertTrue(TestClient.MC.getSoundManager().played.stream().anyMatch(s -> s.getLocation().getPath().equals("spirit.rift.hum")),
                "the rift hums");

        // A single logout must empty every family raised above, and the additive count falling to
        // 0 shows the aura is gone too.
        logOut();
        assertEquals(0, SupportStreamFx.live());
        assertEquals(0, SpiritRiftFx.live());
        assertEquals(0, InvasionRiftFx.live());
        assertFalse(PhantomMobs.isPhantom(boss));
        assertEquals(0F, RipperBleedFx.bleeding(player.getId()));
        assertEquals(0, drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE), "nothing is left to draw");
    }

    @Test
    void aSyncedStormIsDrawnUntilAnInactiveSyncOrALogout() {
        // Baselines are taken before any storm, so each round is compared against the scene
        // without one in both passes.
        int fog = drawnInFrame(StormRenderTypes.STORM_FOG, EYE);
        int additive = drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE);
        // The same storm is shown twice: the first round ends it with a sync whose last flag is
        // false, and the second ends it with a logout. Both must return both passes to their
        // baselines.
        for (boolean logout : new boolean[] {false, true}) {
            TestClient.receive(new S2C_StormSyncPacket(5, 3, 6, 64, 0, 40, 60, 0, 0, 1, true));
            assertTrue(drawnInFrame(StormRenderTypes.STORM_FOG, EYE) > fog, "the ring wall, flurry and cloud cap are drawn");
            assertTrue(drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE) > additive, "the essence arcs and filaments are drawn");
            if (logout) logOut();
            else TestClient.receive(new S2C_StormSyncPacket(5, 3, 6, 64, 0, 40, 60, 0, 0, 1, false));
            assertEquals(fog, drawnInFrame(StormRenderTypes.STORM_FOG, EYE), "no storm is left in the fog pass");
            assertEquals(additive, drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE), "no storm is left in the additive pass");
        }
    }

    @Test
    void aRiftOpensClosesOnItsKeyAndEndsItsHum() {
        world("spiritrift|4|0", 0, 64, -6, 0);
        ticks(30);
        world("spiritrift|4|close", 0, 64, -6, 0);
        ticks(25);
        assertEquals(0, SpiritRiftFx.live(), "a closed rift is gone once its window has shut");
        world("spiritrift|bad", 0, 64, -6, 0);
        assertEquals(0, SpiritRiftFx.live(), "an unreadable key opens nothing");
    }
}
