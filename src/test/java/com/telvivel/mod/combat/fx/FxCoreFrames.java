package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.TestClient;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

/** Test helper: one rendered frame as the game posts it, and what it drew by render type. */
final class FxCoreFrames {
    private FxCoreFrames() {}

    /** A frame with the camera at the point: the camera angles, then the level's particle stage. */
    static MultiBufferSource.BufferSource frame(Vec3 at) {
        // A fresh camera each frame, placed before the angles event so listeners see this frame's
        // position.
        Camera camera = new Camera();
        camera.setPosition(at);
        // The angles event comes first because it opens a new frame; a stage event without new
        // angles draws nothing more (see FxEngineJobTest).
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 0, 0, 0, 0));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(),
                new Matrix4f(), new Matrix4f(), DeltaTracker.ONE, camera, new Frustum()));
        return TestClient.MC.renderBuffers().bufferSource();
    }

    /** Vertices drawn so far into the buffer of a render type. */
    static int drawn(RenderType type) {
        BufferBuilder b = TestClient.MC.renderBuffers().bufferSource().buffers.get(type);
        // A render type that has not been drawn yet has no buffer, and counts as 0.
        return b == null ? 0 : b.vertices;
    }

    /** Vertices a frame at the point adds to the buffer of the render type. */
    static int drawnInFrame(RenderType type, Vec3 at) {
        int before = drawn(type);
        frame(at);
        // The buffer keeps earlier vertices, so only the difference belongs to this frame.
        return drawn(type) - before;
    }

    /** The wall clock the effects run on, stepped by the tests: 50 ms a tick. */
    private static final java.util.concurrent.atomic.AtomicLong CLOCK = new java.util.concurrent.atomic.AtomicLong(1_000_000_000L);

    static void useTestClock() {
        // Util.timeSource is static; every test that calls this must restore it with useWallClock.
        net.minecraft.Util.timeSource = CLOCK::get;
    }

    static void useWallClock() {
        net.minecraft.Util.timeSource = System::nanoTime;
    }

    /** Game ticks, with the clock moving 50 ms before each. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // 50_000_000 ns is 50 ms, one tick at 20 ticks a second. The clock moves before the
            // tick so the tick sees the new time.
            CLOCK.addAndGet(50_000_000L);
            TestClient.MC.runTick();
        }
    }

    static void logOut() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
    }
}
