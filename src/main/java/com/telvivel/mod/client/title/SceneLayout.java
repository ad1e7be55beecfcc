package com.telvivel.mod.client.title;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared mutable state for one frame of the scene: canvas size, eased
 * mouse input, the scene clock and the camera.
 *
 * Mouse parallax drives the camera with a 1:1 gain that is the same at
 * every resolution and window size and in every direction.
 */
public final class SceneLayout {
    /** Mouse gain in [-1, 1] screen space. */
    public static final float MOUSE_PARALLAX = 1.0f;

    public GuiGraphics g;
    public float w;
    public float h;

    /** Shared scene clock for the current frame: see {@link WorldClock}. */
    public float t;
    public float dt;

    public float mouseX, mouseY;
    /** The valley's camera. See {@link ValleyCamera}. */
    public final ValleyCamera camera = new ValleyCamera();

    /** The Minecraft main-target FBO id, the viewport to restore. */
    public int target;
    public final int[] viewport = new int[4];

    private boolean mouseInit;

    /** Prepare the per-frame scratch state. */
    void update(GuiGraphics g, float w, float h, float mx, float my) {
        this.g = g;
        this.w = w;
        this.h = h;
        this.t = WorldClock.seconds();
        this.dt = WorldClock.dt();

        // Maps the cursor to [-1, 1] with +x to the right and +y up (screen y is flipped). For
        // example, mx=480 on w=640 gives 0.5. Math.max(1, w) keeps a zero-size canvas from
        // dividing by zero.
        float tx = Math.max(-1f, Math.min(1f, (mx / Math.max(1f, w)) * 2f - 1f)) * MOUSE_PARALLAX;
        float ty = Math.max(-1f, Math.min(1f, 1f - (my / Math.max(1f, h)) * 2f)) * MOUSE_PARALLAX;
        // The first sample snaps to the target, so the camera doesn't sweep in from the centre.
        if (!mouseInit) {
            mouseX = tx;
            mouseY = ty;
            mouseInit = true;
        } else {
            // Frame-rate-independent exponential easing. At dt=1/60 the value closes about 4% of
            // the gap per frame, and about 92% after one second.
            float k = 1f - (float) Math.exp(-2.5f * dt);
            mouseX += (tx - mouseX) * k;
            mouseY += (ty - mouseY) * k;
        }

        // Advance the valley camera with the eased mouse input
        camera.update(t, mouseX, mouseY);

        // Resolve the restore target once per frame: the main framebuffer
        target = Minecraft.getInstance().getMainRenderTarget().frameBufferId;
        // Take the viewport from GlStateManager's mirror rather than querying GL
        viewport[0] = GlStateManager.Viewport.x();
        viewport[1] = GlStateManager.Viewport.y();
        viewport[2] = GlStateManager.Viewport.width();
        viewport[3] = GlStateManager.Viewport.height();
    }
}
