package com.telvivel.mod.combat.fx;

import static com.telvivel.mod.combat.fx.FxCoreFrames.drawnInFrame;
import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.network.S2C_AbilityAnimPacket;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** An ability packet spawns its effect through FxEngine, which draws on the level stage. */
class FxEngineJobTest {
    private static final Vec3 EYE = new Vec3(0, 66, 6);
    private LocalPlayer caster;

    @org.junit.jupiter.api.AfterEach
    void wallClock() {
        FxCoreFrames.useWallClock();
    }

    @BeforeEach
    void join() {
        FxCoreFrames.useTestClock();
        TestClient.join();
        // Clears effects from earlier tests so the vertex counts are this test's alone.
        FxEngine.clearAll();
        caster = TestClient.MC.player;
        caster.setPos(0, 64, 0);
    }

    @Test
    void abilityPacketSpawnsAnEffectThatDrawsOnTheParticleStage() {
        TestClient.receive(new S2C_AbilityAnimPacket(caster.getId(), "fire.core.blast", new int[0]));
        assertTrue(drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE) > 0, "the nova is drawn in the additive pass");
        // The caster's nova shakes its own camera.
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(new net.minecraft.client.Camera(), 0, 0, 0, 0);
        // A fresh camera starts at zero angles, so any nonzero sum comes from the caster's shake.
        NeoForge.EVENT_BUS.post(angles);
        assertNotEquals(0f, angles.getYaw() + angles.getPitch() + angles.getRoll());
    }

    @Test
    void unknownKeysFallBackAsTheEngineSays() {
        // No dot: no type/move split, so the key is dropped.
        TestClient.receive(new S2C_AbilityAnimPacket(caster.getId(), "nodots", new int[0]));
        assertEquals(0, drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE));
        // A caster that is not loaded shows nothing.
        TestClient.receive(new S2C_AbilityAnimPacket(caster.getId() + 999, "fire.core.blast", new int[0]));
        // Assumes no entity holds an id 999 above the player's.
        assertEquals(0, drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE));
        // An unknown type takes the normal style and still plays.
        TestClient.receive(new S2C_AbilityAnimPacket(caster.getId(), "nosuchtype.core.blast", new int[0]));
        assertTrue(drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE) > 0);
    }

    @Test
    void aFrameDrawsOnceEvenWhenBothLateStagesFire() {
        TestClient.receive(new S2C_AbilityAnimPacket(caster.getId(), "water.core.blast", new int[0]));
        int first = drawnInFrame(FxRenderTypes.FX_ADDITIVE, EYE);
        // Taken after the particle stage, so the comparison covers the weather stage alone.
        int before = FxCoreFrames.drawn(FxRenderTypes.FX_ADDITIVE);
        // The weather stage of the same frame (no new camera angles) draws nothing more.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(
                net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_WEATHER, new com.mojang.blaze3d.vertex.PoseStack(),
                new org.joml.Matrix4f(), new org.joml.Matrix4f(), net.minecraft.client.DeltaTracker.ONE, new net.minecraft.client.Camera(),
                new net.minecraft.client.renderer.culling.Frustum()));
        assertTrue(first > 0);
        assertEquals(before, FxCoreFrames.drawn(FxRenderTypes.FX_ADDITIVE));
    }
}
