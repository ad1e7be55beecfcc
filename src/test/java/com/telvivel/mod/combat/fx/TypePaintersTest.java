/*
 * Checks the cast, sustain and evolution painters of the newer types, both through the game's
 * frame path and by direct calls into BufferBuilders. The cast tables list every move key each
 * type's painter takes, and the sustain list holds every held key SustainLooks sends to the new
 * painters. Setup joins, puts the player at the origin and clears both FxEngine and
 * SustainedAbilities, so each test starts with nothing drawn. Direct calls share one camera at CAM
 * with fixed left and up vectors, while the frame helper posts camera angles and then the particle
 * stage, as a game frame does.
 */
package com.telvivel.mod.combat.fx;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.TestClient;
import com.telvivel.mod.combat.fx.evolution.EvoBug;
import com.telvivel.mod.combat.fx.evolution.EvoCtx;
import com.telvivel.mod.combat.fx.evolution.EvoFighting;
import com.telvivel.mod.combat.fx.evolution.EvoRock;
import com.telvivel.mod.combat.fx.evolution.EvoShared;
import com.telvivel.mod.network.S2C_AbilityAnimPacket;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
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

/** The cast, sustain and evolution painters of the bug, dark, grass, ground, poison and steel kinds. */
class TypePaintersTest {
    /**
     * The camera sits 6 blocks back and 2 up from the origin, where the player and the effects are
     * placed. LEFT and UP are the billboard axes handed to every direct painter call.
     */
    private static final Vec3 CAM = new Vec3(0, 2, -6);
    private static final Vector3f LEFT = new Vector3f(-1, 0, 0);
    private static final Vector3f UP = new Vector3f(0, 1, 0);

    /** Every look key each new cast painter takes, by type. */
    private static final Map<String, List<String>> CASTS = Map.of(
            "bug", List.of("dart_swarm", "devour", "chitin_guard", "infestation", "locust_plague", "swarm_nest",
                    "reflex_carapace", "broodlord", "venom_fang", "cocoon", "web_shot"),
            "dark", List.of("umbral_bolt", "death_sentence", "executioners_call", "oblivion", "eclipse", "curse_ward",
                    "umbral_ascension", "nightfall", "shadow_pact", "nightmare_brand"),
            "grass", List.of("thorn_whip", "seed_dart", "bloom", "bramble_guard", "overgrowth", "world_tree",
                    "gaia_communion", "bramble_snare", "thornmail", "primordial_grove", "grove_blessing"),
            "ground", List.of("sand_shot", "ground_pound", "earthen_wall", "resonance_slam", "continental_rift",
                    "epicenter", "tremor_field", "unshakable", "sandstorm", "bastion", "fault_collapse"),
            "poison", List.of("spit_toxin", "toxic_burst", "miasma_veil", "plague_bearer", "pandemic", "miasma_bog",
                    "noxious_carapace", "plague_incarnate", "corrode"),
            "steel", List.of("hammerfall", "molten_core", "blast_furnace", "magnetic_field", "riot_shield",
                    "sovereign_bastion", "reinforce", "guillotine"));

    /** Every held key SustainLooks routes to the new sustain painters. */
    private static final List<String> HELD = List.of(
            "dark.curse_ward", "dark.umbral_ascension", "dark.nightfall", "dark.midnight_reign", "dark.veil_of_night",
            "dark.shadow_pact", "dark.nightmare_brand", "dark.eclipse",
            "dragon.molten_scales", "dragon.true_dragon", "dragon.eternal_ascendance", "dragon.draconic_judgment",
            "mon.dragon_ascend", "mon.dragon_guard", "dragon.dragons_boon", "mon.dragon_covenant",
            "fairy.glamour_shield", "fairy.fae_sovereign", "fairy.loves_ruin", "fairy.dazzling_gleam",
            "flying.cyclone_shield", "flying.gale_guardian", "flying.sky_sovereign", "mon.flying_tailwind",
            "flying.wind_walker", "flying.feather_guard", "flying.updraft",
            "ghost.grave_chill", "ghost.wraith_form", "ghost.poltergeist", "ghost.soul_harvest", "mon.ghost_phase",
            "ghost.shroud",
            "normal.parry", "normal.overdrive", "normal.perfect_focus", "normal.ascendant", "mon.normal_rally",
            "mon.normal_guard", "normal.encourage", "normal.disarming_strike",
            "poison.noxious_carapace", "poison.plague_incarnate", "poison.venom_overload", "poison.antidote",
            "poison.corrode",
            "mon.anomalous_coronal_mass_ejection", "mon.anomalous_photosphere_mantle",
            "mon.anomalous_deepcurrent_renewal", "mon.anomalous_ion_storm_cell", "mon.anomalous_faraday_shroud",
            "mon.anomalous_verdant_detonation", "mon.anomalous_bramblewall_aegis",
            "mon.anomalous_permafrost_carapace", "mon.anomalous_ironwill_stance", "mon.anomalous_second_breath",
            "mon.anomalous_venomspit", "mon.anomalous_contagion_burst", "mon.anomalous_bedrock_bastion",
            "mon.anomalous_geothermal_mend", "mon.anomalous_windshear_veil", "mon.anomalous_gravity_well",
            "mon.anomalous_telekinetic_suspension", "mon.anomalous_devouring_swarm", "mon.anomalous_hive_reflex",
            "mon.anomalous_royal_jelly_font", "mon.anomalous_aftershock_guard", "mon.anomalous_phase_shroud",
            "mon.anomalous_ephemeral_mend", "mon.anomalous_drakefang", "mon.anomalous_wyrmfear_roar",
            "mon.anomalous_shadowmeld", "mon.anomalous_bastion_protocol", "mon.anomalous_nanite_repair",
            "mon.anomalous_starwish_reprise", "mon.anomalous_bulwark_instinct",
            "mon.phantom_possession", "mon.phantom_unfinished_business", "mon.phantom_danse_macabre",
            "mon.volcanic_obsidian_vitrification", "mon.volcanic_geothermal_vent", "mon.volcanic_caldera_genesis");

    @BeforeEach
    void join() {
        TestClient.join();
        TestClient.MC.player.setPos(0, 0, 0);
        FxEngine.clearAll();
        SustainedAbilities.clearAll();
    }

    /** One rendered frame, as the game runs it; the vertices it added. */
    static int frame() {
        // Counting the shared buffer source before and after gives only the vertices this frame
        // added.
        MultiBufferSource.BufferSource source = TestClient.MC.renderBuffers().bufferSource();
        int before = source.vertices();
        Camera camera = new Camera();
        camera.setPosition(CAM);
        // Camera angles are posted before the stage event, in the order the game posts them within
        // one frame.
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 0, 0, 0, 0));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(),
                new Matrix4f(), new Matrix4f(), DeltaTracker.ONE, camera, new Frustum()));
        return source.vertices() - before;
    }

    @Test
    void aCastPacketOfEachTypeDrawsItsLook() {
        int caster = TestClient.MC.player.getId();
        // Each type is cleared and measured on its own, so the map's order does not matter. Only
        // the first move of each list is sent as a packet.
        for (String type : CASTS.keySet()) {
            FxEngine.clearAll();
            int idle = frame();
            TestClient.receive(new S2C_AbilityAnimPacket(caster, type + "." + CASTS.get(type).get(0), new int[0]));
            assertTrue(frame() > idle, type);
        }
    }

    @Test
    void eachCastKeyIsDrawnByItsTypeAndNoOtherTypeTakesIt() {
        for (Map.Entry<String, List<String>> type : CASTS.entrySet()) {
            for (String move : type.getValue()) {
                String key = type.getKey() + "." + move;
                BufferBuilder b = new BufferBuilder();
                // CastLooks picks the painter from the key's type prefix. It must return true and
                // write vertices for every listed move.
                assertTrue(CastLooks.draw(key, FxStyle.of(type.getKey()), b, CAM, LEFT, UP, Vec3.ZERO, 0.3F, 1F, 0.4F, 0.8F, 6F), key);
                assertTrue(b.vertices > 0, key);
            }
        }
        BufferBuilder b = new BufferBuilder();
        // These four refusals share one buffer: a key of another type, an unknown move, and keys
        // left to dedicated looks. The final check shows that none of them wrote a vertex.
        assertFalse(CastBug.draw("dark.oblivion", FxStyle.of("bug"), b, CAM, LEFT, UP, Vec3.ZERO, 0F, 1F, 0.4F, 0.8F, 6F));
        assertFalse(CastSteel.draw("steel.no_such_move", FxStyle.of("steel"), b, CAM, LEFT, UP, Vec3.ZERO, 0F, 1F, 0.4F, 0.8F, 6F));
        // Keys with a dedicated FxAbilities look are left to it rather than shadowed.
        assertFalse(CastBug.draw("bug.mandible_bite", FxStyle.of("bug"), b, CAM, LEFT, UP, Vec3.ZERO, 0F, 1F, 0.4F, 0.8F, 6F));
        assertFalse(CastDark.draw("dark.shadow_slash", FxStyle.of("dark"), b, CAM, LEFT, UP, Vec3.ZERO, 0F, 1F, 0.4F, 0.8F, 6F));
        assertEquals(0, b.vertices);
    }

    @Test
    void aSustainPulseOfTheNewTypesDrawsItsFrameUntilTheHoldEnds() {
        int caster = TestClient.MC.player.getId();
        // The sustain key is pipe-separated: a prefix, the type, the move and 200. The frame 12
        // ticks later must draw more than idle.
        TestClient.MC.level.setGameTime(100);
        int idle = frame();
        TestClient.receive(new S2C_AbilityAnimPacket(caster, "primesustain|dark|eclipse|200", new int[0]));
        TestClient.MC.level.setGameTime(112);
        assertTrue(frame() > idle);
        // Long after the hold ran out and no pulse came, the frame is gone.
        TestClient.MC.level.setGameTime(400);
        TestClient.MC.runTick();
        assertEquals(idle, frame());
    }

    @Test
    void everyHeldKeyOfTheNewSustainPaintersDraws() {
        for (String key : HELD) {
            BufferBuilder b = new BufferBuilder();
            // Every held key must write vertices with the argument after 40F at 1. The fading case
            // below sets it to 0.
            SustainLooks.draw(key, new SustainFrame(b, CAM, LEFT, UP, TestClient.MC.level, TestClient.MC.player, Vec3.ZERO,
                    0F, 40F, 1F, 0.2F, 3F, true));
            assertTrue(b.vertices > 0, key);
        }
        // A fading hold draws nothing once its strength is gone.
        BufferBuilder b = new BufferBuilder();
        SustainLooks.draw("dark.eclipse", new SustainFrame(b, CAM, LEFT, UP, TestClient.MC.level, TestClient.MC.player,
                Vec3.ZERO, 0F, 40F, 0F, 1F, 30F, true));
        assertEquals(0, b.vertices);
    }

    @Test
    void swarmImpactAndStoneEvolutionsDrawEachPhase() {
        // Each kind has a translucent and a solid pass. Three kinds × two phases × two passes give
        // 12 buffers, and each must get vertices.
        Map<String, List<Consumer<EvoCtx>>> kinds = Map.of(
                "bug", List.of(EvoBug::render, EvoBug::renderSolid),
                "fighting", List.of(EvoFighting::render, EvoFighting::renderSolid),
                "rock", List.of(EvoRock::render, EvoRock::renderSolid));
        for (Map.Entry<String, List<Consumer<EvoCtx>>> kind : kinds.entrySet()) {
            FxStyle style = FxStyle.of(kind.getKey());
            for (EvoCtx.Phase phase : List.of(EvoCtx.Phase.BUILD, EvoCtx.Phase.REVEAL)) {
                for (Consumer<EvoCtx> pass : kind.getValue()) {
                    BufferBuilder b = new BufferBuilder();
                    // EvoShared.begin binds the buffer and camera before the pass draws. A fresh
                    // buffer each time keeps the vertex check to that single pass.
                    EvoShared.begin(b, CAM, LEFT, UP, 12.5);
                    EvoCtx c = new EvoCtx();
                    c.phase = phase;
                    c.id = 7;
                    c.h = 1.2F;
                    c.w = 0.8F;
                    c.t = 5.5F;
                    c.v = 0.3F;
                    c.st = style;
                    c.st2 = style;
                    pass.accept(c);
                    assertTrue(b.vertices > 0, kind.getKey() + " " + phase);
                }
            }
        }
    }
}
