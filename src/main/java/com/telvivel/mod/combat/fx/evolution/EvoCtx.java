package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.combat.fx.FxStyle;

import net.minecraft.world.phys.Vec3;

/**
 * Per-rig frame context for the evolution effect, handed to the renderer that draws that
 * rig's aura (for example {@link EvoGhost}).
 */
public final class EvoCtx {

    /** The three ritual phases. */
    public enum Phase { IDLE, BUILD, REVEAL }

    /**
     * Starts in IDLE, so an untouched context draws only the idle aura.
     */
    public Phase phase = Phase.IDLE;
    public boolean arriving;
    public int id;
    public Vec3 at = Vec3.ZERO;

    /** Phase time: t in seconds for BUILD (and the arrival fade in IDLE), v as 0..1 progress for REVEAL. */
    public float t;
    public float v;

    /** Body height and width. */
    public float h;
    public float w;
    /**
     * Negative means not set; the pre-evolution fields below use the same -1 default.
     */
    public double reach = -1.0;

    /** The rig's pre-evolution height. */
    public float preH = -1.0f;

    /** The rig's pre-evolution width. */
    public float preW = -1.0f;

    /** The rig's pre-evolution reach. */
    public double preReach = -1.0;

    /** Sun direction on the XZ plane. */
    public double sunX = 1.0;
    /**
     * Defaults to (1, 0), so the sun points along +X until a caller sets it.
     */
    public double sunZ = 0.0;

    /** Resolved style. */
    public FxStyle st;
    /** Secondary style. */
    public FxStyle st2;
    /** True when the secondary style's color is mixed in. */
    public boolean dual;
}
