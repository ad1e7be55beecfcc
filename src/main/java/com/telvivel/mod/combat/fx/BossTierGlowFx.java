package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderContext;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.slf4j.Logger;

/**
 * Routes the glow of boss-tier, dynamaxed, terastallized and evolving pokémon while shaders are
 * on: during the world pass the glow is only recorded together with the projection and
 * model-view matrices in force, and {@link #paintOverShaders} draws every recorded glow later
 * into the main render target. In the shadow pass the glow is skipped.
 */
public final class BossTierGlowFx {
    private static final Logger LOGGER = LogUtils.getLogger();

    private BossTierGlowFx() {
    }

    /** What a caller has to do with the glow it intercepted. */
    public static final int DRAW = 0;    // draw it inline as usual
    public static final int SKIP = 1;    // draw nothing
    public static final int HOLD = 2;    // recorded — paint it later

    /** Most glows held per frame; past it, glows are drawn inline. */
    private static final int MAX = 64;

    /** Scale applied to the recorded view so the glow sits slightly nearer the camera than the
     *  body it was recorded on. */
    private static final float PULL = 0.996f;

    private static final BossGlowDraw[] DRAWS = new BossGlowDraw[MAX];
    private static final Matrix4f[] PROJ = new Matrix4f[MAX];
    private static final Matrix4f[] VIEW = new Matrix4f[MAX];
    static {
        for (int i = 0; i < MAX; i++) {
            PROJ[i] = new Matrix4f();
            VIEW[i] = new Matrix4f();
        }
    }
    private static final Matrix4f SAVED_PROJ = new Matrix4f();
    private static int count;
    /** True from {@link #beginFrame} until {@link #paintOverShaders} runs. */
    private static boolean inWorld;
    /** Set for the rest of the session once painting throws; every glow is then drawn inline. */
    private static boolean failed;

    public static void beginFrame() {
        clear();
        inWorld = true;
    }

    /**
     * Decides how an intercepted glow is handled: {@link #DRAW} for anything that is not a
     * glowing boss-tier pokémon or when holding is not possible, {@link #SKIP} in the shadow pass,
     * {@link #HOLD} while the world renders with shaders on.
     */
    public static int route(RenderContext context) {
        if (failed || context == null || context.shaderParameters() == null) {
            return DRAW;
        }
        if (!(context.entity() instanceof AbstractClientEntity bossPokemon)) {
            return DRAW;
        }
        // Only boss-tier, dynamaxed, terastallized or evolving pokémon are routed; all others draw
        // normally.
        if (!bossPokemon.getBossTier().isBoss()
                && !bossPokemon.isDynamaxed() && !bossPokemon.isTerastallized()
                && !com.telvivel.mod.combat.fx.EvolutionFx.glowing(bossPokemon.getId())) {
            return DRAW;
        }
        // The held arrays are touched only on the render thread; off-thread glows draw inline.
        if (!RenderSystem.isOnRenderThread()) {
            return DRAW;
        }
        if (IrisCompat.shadowPass()) {
            return SKIP;
        }
        // Outside the world pass nothing would paint a held glow, so it is drawn inline.
        if (!inWorld || !SpiritSky.shadersOn() || count >= MAX) {
            return DRAW;
        }
        return HOLD;
    }

    /** Records the glow with the current projection and model-view matrices. */
    public static void hold(BossGlowDraw draw) {
        if (count >= MAX) {
            return;
        }
        DRAWS[count] = draw;
        // Copied now because the render system's matrices change before paintOverShaders runs.
        PROJ[count].set(RenderSystem.getProjectionMatrix());
        VIEW[count].set(RenderSystem.getModelViewMatrix());
        count++;
    }

    /**
     * Draws every held glow into the main render target under its own recorded matrices, then
     * restores the projection and vertex sorting and drops the held glows. A runtime error during
     * painting is logged and turns holding off for the session.
     */
    public static void paintOverShaders() {
        // Cleared first, so later glows in the frame draw inline even when nothing was held.
        inWorld = false;
        if (count == 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The projection and sorting are saved before the loop and restored in finally, even if a
        // draw throws.
        SAVED_PROJ.set(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        Matrix4fStack view = RenderSystem.getModelViewStack();
        try {
            mc.getMainRenderTarget().bindWrite(false);
            for (int i = 0; i < count; i++) {
                RenderSystem.setProjectionMatrix(PROJ[i], VertexSorting.DISTANCE_TO_ORIGIN);
                // Put back the view the glow was recorded under.
                view.pushMatrix();
                view.set(VIEW[i]);
                // A scale just under one pulls the glow towards the camera so it wins the depth
                // test over its body.
                view.scale(PULL, PULL, PULL);
                RenderSystem.applyModelViewMatrix();
                try {
                    DRAWS[i].prime$drawBossGlow(PROJ[i]);
                } finally {
                    view.popMatrix();
                    RenderSystem.applyModelViewMatrix();
                }
            }
        } catch (RuntimeException e) {
            // After one failure holding stops for the session, so a broken draw cannot throw every
            // frame.
            failed = true;
            LOGGER.error("Boss glows went back to Pixelmon's own drawing after a render error", e);
        } finally {
            RenderSystem.setProjectionMatrix(SAVED_PROJ, sorting);
            clear();
        }
    }

    /** Drops every held glow. */
    private static void clear() {
        // References are nulled so held draws are not kept alive past the frame.
        for (int i = 0; i < count; i++) {
            DRAWS[i] = null;
        }
        count = 0;
    }

}
