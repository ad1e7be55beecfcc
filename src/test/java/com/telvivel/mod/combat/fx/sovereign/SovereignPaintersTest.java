/*
 * Checks that the Sovereign painters draw something for brute and mystic abilities, in two ways.
 * One sends a real ability packet on a spawned Sovereign; the other calls SovereignFx.family
 * directly with hand-built shots. Drawing is measured as vertices added. frame() posts a
 * camera-angle event and an after-particles render event, then diffs the shared buffer source.
 * drawn() gives the context fresh additive and fog builders and sums what one call wrote to them.
 * Each test joins and clears FxEngine first, so earlier effects add nothing to a count.
 */
package com.telvivel.mod.combat.fx.sovereign;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.TestClient;
import com.telvivel.mod.combat.boss.geo.SovereignEntity;
import com.telvivel.mod.combat.fx.FxEngine;
import com.telvivel.mod.network.S2C_AbilityAnimPacket;
import java.util.List;
import java.util.Map;
import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The brute and mystic Sovereign painters. */
class SovereignPaintersTest {
    /**
     * The camera sits 14 blocks back along z and 4 up from the origin, where the kings and shots
     * are placed.
     */
    private static final Vec3 CAM = new Vec3(0, 4, -14);

    /** Every ability of the brute and mystic types, as SovereignFx maps them. */
    private static final Map<String, List<String>> ACTS = Map.ofEntries(
            Map.entry("fire", List.of("magmawave", "meteorrain", "cinderrush", "forgeguard", "eruption", "resurgence")),
            Map.entry("normal", List.of("trample", "stampede", "bellow", "gorehook", "wildheart", "guardherd")),
            Map.entry("fighting", List.of("flurryrush", "quadbreaker", "kiai", "ironstance", "risingfury", "sweepingfists")),
            Map.entry("ground", List.of("burrowambush", "fissure", "dustveil", "quakestomp", "sandblast", "tectonicgrip")),
            Map.entry("rock", List.of("avalanche", "boulderhurl", "landslide", "stoneskin", "spirefield", "mountainroar")),
            Map.entry("steel", List.of("verdict", "sentence", "gavelshock", "shieldwall", "magnetgrip", "tribunal")),
            Map.entry("electric", List.of("stormlash", "ionfield", "thundercall", "staticveil", "overcharge", "railburst")),
            Map.entry("ice", List.of("wintersedict", "glacialtomb", "hoarfrostmarch", "mirrorshell", "permafrost", "coldsnap")),
            Map.entry("psychic", List.of("mindspike", "gravitywell", "psywave", "dronesurge", "nullfield", "thoughtsteal")),
            Map.entry("ghost", List.of("spectralgrasp", "soulflay", "hauntwave", "crownveil", "dreadmarch", "gravecall")),
            Map.entry("dark", List.of("crossslash", "shadowstep", "executionersmark", "nightfall", "duskveil", "terrorwail")),
            Map.entry("fairy", List.of("starfall", "charmweave", "pixieburst", "gossamershield", "dreamdust", "radiantdecree")));

    @BeforeEach
    void join() {
        TestClient.join();
        FxEngine.clearAll();
    }

    static int frame() {
        MultiBufferSource.BufferSource source = TestClient.MC.renderBuffers().bufferSource();
        // Counting from the current total means the result is only what this frame added, whatever
        // earlier frames left in the source.
        int before = source.vertices();
        Camera camera = new Camera();
        camera.setPosition(CAM);
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 0, 0, 0, 0));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(),
                new Matrix4f(), new Matrix4f(), DeltaTracker.ONE, camera, new Frustum()));
        return source.vertices() - before;
    }

    static SovereignEntity king(String type) {
        SovereignEntity king = new SovereignEntity(null, TestClient.MC.level);
        // The type is set before the king is added to the level, and the cast's effects are keyed
        // by that type.
        king.setSovType(type);
        king.setPos(0, 0, 0);
        TestClient.MC.level.addEntity(king);
        return king;
    }

    @Test
    void aBruteAndAMysticSovereignCastDrawTheirShots() {
        // Two casts of different types are tried. Each round clears effects and takes an idle
        // count first, so the assertion sees only what the cast adds.
        for (String[] cast : new String[][] {{"rock", "landslide"}, {"ice", "glacialtomb"}}) {
            FxEngine.clearAll();
            int idle = frame();
            SovereignEntity king = king(cast[0]);
            // The ability id is "sovereign." + ability + "#" + type, and the local player is its
            // only target.
            TestClient.receive(new S2C_AbilityAnimPacket(king.getId(), "sovereign." + cast[1] + "#" + cast[0],
                    new int[] {TestClient.MC.player.getId()}));
            assertTrue(frame() > idle, cast[0]);
        }
    }

    @Test
    void everyBruteAndMysticAbilityDrawsItsPartTheLandingAndTheCrown() {
        // A single context serves every call; its camera matches CAM, its L and U vectors are set
        // once, and drawn replaces its builders each time.
        SovereignFxKit.Ctx c = new SovereignFxKit.Ctx();
        c.cam = CAM;
        c.L = new Vector3f(-1, 0, 0);
        c.U = new Vector3f(0, 1, 0);
        for (Map.Entry<String, List<String>> type : ACTS.entrySet()) {
            for (String act : type.getValue()) {
                SovereignFx.Act a = SovereignFx.spec(type.getKey(), act);
                assertNotNull(a, act);
                // Each ability is asked for the one part its kind paints. CONE paints "cone", HOLD
                // and CHANNEL share "hold", and any kind not listed falls to "hit".
                String part = switch (a.kind()) {
                    case CONE -> "cone";
                    case HOLD, CHANNEL -> "hold";
                    case PULSES -> "pulse";
                    case PATH -> "path";
                    default -> "hit";
                };
                assertTrue(drawn(c, shot(type.getKey(), act, part, a), SovereignFx.Mode.PART) > 0, type.getKey() + "." + act);
            }
            // Landing and crown are checked once per type, using the type's first ability as a
            // "hit" shot.
            SovereignFxKit.Shot any = shot(type.getKey(), type.getValue().get(0), "hit", SovereignFx.spec(type.getKey(), type.getValue().get(0)));
            assertTrue(drawn(c, any, SovereignFx.Mode.LAND) > 0, type.getKey() + " landing");
            assertTrue(drawn(c, any, SovereignFx.Mode.CROWN) > 0, type.getKey() + " crown");
        }
        // A hold ability's other parts draw nothing, and an ability of another family is not taken.
        SovereignFx.Act wall = SovereignFx.spec("steel", "shieldwall");
        assertEquals(0, drawn(c, shot("steel", "shieldwall", "cone", wall), SovereignFx.Mode.PART));
        // Only the ability name differs from a valid steel shot here, because the spec passed is
        // still shieldwall's.
        assertEquals(0, drawn(c, shot("steel", "riptide", "hit", wall), SovereignFx.Mode.PART));
    }

    @Test
    void onlyTheMysticHoldsAndChannelsHaveABodyEffect() {
        // Overcharge and gossamershield must report a positive body life, and stormlash and
        // shieldwall must report zero.
        assertTrue(SovereignFxMystics.bodyLife("electric", "overcharge") > 0);
        assertTrue(SovereignFxMystics.bodyLife("fairy", "gossamershield") > 0);
        assertEquals(0, SovereignFxMystics.bodyLife("electric", "stormlash"));
        assertEquals(0, SovereignFxMystics.bodyLife("steel", "shieldwall"));
    }

    private static SovereignFxKit.Shot shot(String type, String act, String part, SovereignFx.Act a) {
        SovereignFxKit.Shot s = new SovereignFxKit.Shot(type, act, part);
        s.at = new Vec3(0, 0, 6);
        s.from = Vec3.ZERO;
        // s.r takes the spec's r when it is positive, and 4 otherwise.
        s.r = a.r() > 0 ? a.r() : 4F;
        // For a CONE, flight carries the spec's half angle in degrees; every other kind gets 6.
        s.flight = a.kind() == SovereignFx.Kind.CONE ? a.halfDeg() : 6;
        s.eid = -1;
        // Life is at least 20, so an age of 8 always falls inside it. The fixed seed gives each
        // run the same shot.
        s.life = Math.max(20, a.life());
        s.age = 8F;
        s.seed = 42L;
        s.bornMs = Util.getMillis();
        return s;
    }

    private static int drawn(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, SovereignFx.Mode mode) {
        BufferBuilder add = new BufferBuilder();
        BufferBuilder fog = new BufferBuilder();
        c.add = add;
        c.fog = fog;
        SovereignFx.family(c, s, mode);
        // Summing both builders counts the shot in whichever pass it draws.
        return add.vertices + fog.vertices;
    }
}
