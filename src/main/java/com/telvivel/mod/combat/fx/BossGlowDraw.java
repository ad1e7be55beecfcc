package com.telvivel.mod.combat.fx;

import org.joml.Matrix4f;

/** A held glow draw; {@link BossTierGlowFx} calls it back to paint over shaders. */
public interface BossGlowDraw {
    /**
     * Called with the projection recorded at hold time while the recorded model-view is in force.
     */
    void prime$drawBossGlow(Matrix4f projection);
}
