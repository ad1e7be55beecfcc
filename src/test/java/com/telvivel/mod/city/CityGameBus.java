package com.telvivel.mod.city;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.TestClient;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

/** Test helper: joins a level, posts level render stages and logs out, as the host does. */
public final class CityGameBus {
    /**
     * Key in the "dimension" registry for prime:primecity, the level the city features look for.
     */
    public static final ResourceKey<Level> CITY = new ResourceKey<>(ResourceLocation.withDefaultNamespace("dimension"),
            ResourceLocation.fromNamespaceAndPath("prime", "primecity"));

    private CityGameBus() {}

    /** Joins through TestClient, then moves the player into the given level. */
    public static void join(ResourceKey<Level> dimension) {
        TestClient.join();
        LocalPlayer player = TestClient.MC.player;
        // A fresh level with empty registries replaces the old one, so entities added before this
        // call are gone.
        TestClient.MC.level = new ClientLevel(dimension, RegistryAccess.EMPTY);
        // The player is added again so it exists in the new level.
        TestClient.MC.level.addEntity(player);
    }

    /** Posts one level render stage with the camera at the given point; returns the buffers drawn into. */
    public static MultiBufferSource.BufferSource renderStage(RenderLevelStageEvent.Stage stage, Vec3 at) {
        Camera camera = new Camera();
        camera.setPosition(at);
        // Handlers get a fresh pose stack and identity matrices; only the camera position differs
        // between calls.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), new Matrix4f(), new Matrix4f(),
                DeltaTracker.ONE, camera, new Frustum()));
        // The client's shared buffer source comes back, so vertex counts add up across calls and
        // callers compare before and after.
        return TestClient.MC.renderBuffers().bufferSource();
    }

    public static void logOut() {
        // Only the event is posted; the level and player stay in place.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
    }
}
