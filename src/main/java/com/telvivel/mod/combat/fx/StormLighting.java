package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Dims the vanilla world toward the storm's fog tint while the player is inside the veil. Uses
 * vanilla fog hooks when no shader pack is active, and a tinted pane in front of the camera when
 * one is.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class StormLighting {

    private StormLighting() {}

    /** How hard we push the ambient world toward the storm color at full veil. */
    private static final float MAX_TINT = 0.34F;

    private static Boolean irisPresent;
    private static Method shaderPackInUse;
    private static Object irisApi;
    private static boolean shadersActive;
    private static long lastShaderCheck;

    /** Blends the fog color toward the storm's fog tint. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (shadersActive()) return;
        StormData storm = current();
        if (storm == null) return;
        float depth = veil(storm);
        if (depth <= 0.0F) return;
        // The tint weight peaks at MAX_TINT; for example, depth 1 and intensity 0.5 give t = 0.17,
        // moving each channel 17% of the way toward the fog tint.
        float t = depth * MAX_TINT * storm.intensity;
        int tint = storm.fogColor;
        event.setRed(lerp(event.getRed(), FxGeometry.red(tint), t));
        event.setGreen(lerp(event.getGreen(), FxGeometry.green(tint), t));
        event.setBlue(lerp(event.getBlue(), FxGeometry.blue(tint), t));
    }

    /** Pulls the fog planes in toward the camera while inside the veil. */
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (shadersActive()) return;
        StormData storm = current();
        if (storm == null) return;
        float depth = veil(storm);
        if (depth <= 0.0F) return;

        // The fog planes use depth times intensity without MAX_TINT, so at full veil and intensity
        // 1 the far plane sits exactly at 46 blocks.
        float t = depth * storm.intensity;
        float far = lerp(event.getFarPlaneDistance(), 46.0F, t);
        float near = lerp(event.getNearPlaneDistance(), 1.0F, t);
        event.setFarPlaneDistance(far);
        // Keeps the near plane at least one block inside the far plane, so when the far plane is
        // pulled toward 46 a large near value cannot end up past it.
        event.setNearPlaneDistance(Math.min(near, far - 1.0F));
        // Canceling is what makes the changed plane distances take effect in place of the vanilla
        // ones.
        event.setCanceled(true);
    }

    /**
     * World-space veil pane just in front of the camera. Only drawn while a shader pack is active,
     * since shader packs may override the vanilla fog hooks.
     */
    public static void renderTint(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up) {
        if (!shadersActive()) return;
        StormData storm = current();
        if (storm == null) return;
        float depth = veil(storm);
        if (depth <= 0.0F) return;

        float alpha = depth * MAX_TINT * storm.intensity;
        // Skips the pane once its alpha is too faint to see.
        if (alpha <= 0.01F) return;

        // Camera forward direction as left x up.
        Vec3 forward = new Vec3(
                left.y * up.z - left.z * up.y,
                left.z * up.x - left.x * up.z,
                left.x * up.y - left.y * up.x).normalize();
        // The pane sits 1.2 blocks in front of the camera with half-size 3.2, so it spans 6.4
        // blocks along each camera axis.
        double d = 1.2;
        float s = 3.2F;
        double cx = cam.x + forward.x * d;
        double cy = cam.y + forward.y * d;
        double cz = cam.z + forward.z * d;

        int color = storm.fogColor;
        float r = FxGeometry.red(color);
        float g = FxGeometry.green(color);
        float b = FxGeometry.blue(color);

        pane(buffer, cam, left, up, cx, cy, cz, s, r, g, b, alpha);
    }

    private static void pane(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            double x, double y, double z,
            float s, float r, float g, float b, float alpha) {
        // Corners go in order bottom-left, top-left, top-right, bottom-right, one edge after
        // another around the quad.
        vertex(buffer, cam, x - left.x * s - up.x * s, y - left.y * s - up.y * s, z - left.z * s - up.z * s, r, g, b, alpha);
        vertex(buffer, cam, x - left.x * s + up.x * s, y - left.y * s + up.y * s, z - left.z * s + up.z * s, r, g, b, alpha);
        vertex(buffer, cam, x + left.x * s + up.x * s, y + left.y * s + up.y * s, z + left.z * s + up.z * s, r, g, b, alpha);
        vertex(buffer, cam, x + left.x * s - up.x * s, y + left.y * s - up.y * s, z + left.z * s - up.z * s, r, g, b, alpha);
    }

    private static void vertex(VertexConsumer buffer, Vec3 cam, double x, double y, double z,
            float r, float g, float b, float alpha) {
        // Positions are made relative to the camera before they reach the float vertex, which
        // keeps precision at large world coordinates.
        buffer.addVertex(StormFx.matrix(), (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z))
                .setColor(r, g, b, alpha);
    }

    private static StormData current() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        return StormFx.stormAt(mc.player.position());
    }

    /**
     * Returns zero without a player, which every caller reads as being outside the veil.
     */
    private static float veil(StormData storm) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0.0F;
        return StormFx.veilDepth(storm, mc.player.position());
    }

    /** Best-effort Iris detection without a compile-time Iris dependency. */
    public static boolean shadersActive() {
        // The result is cached for one second, so the reflective Iris lookup runs at most once per
        // second however often the render hooks call this; the first call always checks because
        // lastShaderCheck starts at zero.
        long now = System.currentTimeMillis();
        if (now - lastShaderCheck < 1000L) return shadersActive;
        lastShaderCheck = now;
        // Iris presence is resolved only once; after a failed lookup every later call returns
        // false without touching reflection again.
        if (irisPresent == null) {
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                shaderPackInUse = api.getMethod("isShaderPackInUse");
                irisPresent = Boolean.TRUE;
            } catch (Throwable ignored) {
                irisPresent = Boolean.FALSE;
            }
        }
        if (!irisPresent) {
            shadersActive = false;
            return false;
        }
        try {
            // Anything other than a Boolean TRUE, including null, counts as no shader pack in use.
            shadersActive = Boolean.TRUE.equals(shaderPackInUse.invoke(irisApi));
        } catch (Throwable ignored) {
            shadersActive = false;
        }
        return shadersActive;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
