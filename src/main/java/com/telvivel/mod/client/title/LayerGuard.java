package com.telvivel.mod.client.title;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Runs one scene layer as a unit that cannot take the others down: a layer that throws
 * partway through would otherwise leave a half-set render state and a half-popped matrix
 * stack behind.
 *
 * <p>An exception marks the layer {@linkplain #disabled() disabled} for the rest of the run:
 * the matrix stack is popped back to the pose saved before the layer ran, and the render
 * state a layer may touch is put back to a default.
 */
public final class LayerGuard {
    /** One self-contained draw layer over a {@link SceneLayout}. */
    @FunctionalInterface
    public interface Layer {
        void draw(SceneLayout scene);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private final String name;
    private boolean disabled;
    private Runnable onFailure;

    public LayerGuard(String name) {
        this.name = name;
    }

    /** A callback fired once, when the layer fails. */
    public LayerGuard onFailure(Runnable r) {
        this.onFailure = r;
        return this;
    }

    public boolean disabled() {
        return disabled;
    }

    /** Draws the layer unless disabled; on an exception, disables it and re-forces state. */
    public boolean run(Layer layer, SceneLayout s) {
        // A null layer counts as not drawn, but it does not disable the guard.
        if (disabled || layer == null) return false;
        // The pose is compared by identity in recover, so this must be the live top entry, not a
        // copy.
        PoseStack.Pose saved = s.g.pose().last();
        try {
            layer.draw(s);
            return true;
        } catch (Throwable t) {
            // Marked disabled before recovery, so an exception in recovery or the hook cannot let
            // the layer run again.
            disabled = true;
            LOGGER.warn("[TelviVel] Title scene layer '{}' failed and was disabled", name, t);
            recover(s, saved);
            if (onFailure != null) {
                try {
                    onFailure.run();
                } catch (Throwable ignored) {
                    // The recovery hook must never mask the original failure.
                }
            }
            return false;
        }
    }

    /**
     * Pops the matrix stack back to the pose captured before the layer ran, then puts the
     * render state a layer may touch back to a default.
     */
    static void recover(SceneLayout s, PoseStack.Pose saved) {
        // Pop back to the layer's entry pose, at most 64 levels.
        try {
            PoseStack ps = s.g.pose();
            int guard = 0;
            while (ps.last() != saved && guard++ < 64) ps.popPose();
        } catch (Throwable ignored) {
            // Nothing to pop onto — leave the stack alone this frame.
        }
        // Re-force the state a layer may touch; a failure here must not escape run().
        try {
            // Forces scissor off, a white shader colour, default blending, depth test off and
            // depth writes off, whatever the layer left set.
            RenderSystem.disableScissor();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
        } catch (Throwable ignored) {}
    }
}
