package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.emote.api.EmoteCueContext;
import com.telvivel.mod.emote.api.EmoteCueInstance;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Base for the showpiece emote cues. {@link #renderFog} is the fog pass,
 * {@link #render} the additive pass. After {@link #stop} every effect winds
 * down over WIND_DOWN ticks. A cue whose duration is 0 or less is a held
 * loop (runs until {@link #stop}); a positive duration is that exact length,
 * otherwise the subclass default applies.
 */
abstract class Showpiece implements EmoteCueInstance {
    /** Ticks over which an effect fades out after stop(). */
    static final int WIND_DOWN = 8;

    final int span;            // effect length, ticks
    final boolean held;        // duration <= 0: loop until stop()
    int life;                  // context age, published each tick
    private int stopLife = -1; // life at stop(); -1 = not stopped

    Showpiece(EmoteCueContext ctx, int defaultTicks) {
        int d = ctx.duration();
        // Any zero or negative duration means a held loop, and span then falls back to the
        // subclass default for envelope and timing.
        held = d <= 0;
        span = d > 0 ? d : defaultTicks;
    }

    /** Publishes the age, runs {@link #update}, and reports whether the
     *  effect is still alive: WIND_DOWN ticks past stop(), otherwise
     *  forever when held or until span + {@link #linger}. */
    @Override
    public final boolean tick(EmoteCueContext ctx) {
        life = ctx.age();
        update(ctx);
        // Once stopped, only the wind-down counts: a held or long cue still ends WIND_DOWN ticks
        // after stop().
        if (stopLife >= 0) return life - stopLife < WIND_DOWN;
        return held || life < span + linger();
    }

    /** Per-tick hook: advance effect state by age. */
    void update(EmoteCueContext ctx) {}

    /** Extra ticks past span before a non-held effect ends. */
    int linger() {
        return 0;
    }

    @Override
    public final void stop(EmoteCueContext ctx) {
        // Only the first stop counts; repeated calls do not restart the wind-down.
        if (stopLife < 0) stopLife = life;
    }

    @Override
    public final void render(VertexConsumer additive, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float partialTick, EmoteCueContext ctx) {
        float k = windDown(partialTick);
        // A fully wound-down effect skips drawing, which keeps the draw() promise that fade is
        // positive.
        if (k <= 0) return;
        draw(additive, cam, camLeft, camUp, partialTick, ctx, k);
    }

    @Override
    public final void renderFog(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                                Vector3f camUp, float partialTick, EmoteCueContext ctx) {
        float k = windDown(partialTick);
        if (k <= 0) return;
        drawFog(fog, cam, camLeft, camUp, partialTick, ctx, k);
    }

    /** Additive pass — sprays, rings, sparks and glow. Honor {@code fade}
     *  (the stop-settle scale, 1 -> 0 over 8 ticks) on emitted alpha and size;
     *  fade greater than 0 is guaranteed here. */
    abstract void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
                       float pt, EmoteCueContext ctx, float fade);

    /** Fog pass. Honor {@code fade} like draw(). Layers that emit only
     *  additive geometry leave the default. */
    void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up,
                 float pt, EmoteCueContext ctx, float fade) {}

    /** Float age: {@code life} plus the partial tick. */
    final float time(float pt) {
        return life + pt;
    }

    /** True once the stop wind-down has begun. */
    final boolean stopped() {
        return stopLife >= 0;
    }

    /** Scale for the stop wind-down — 1 while alive, ramping 1 -> 0 across
     *  WIND_DOWN ticks from stop(). */
    final float windDown(float pt) {
        if (stopLife < 0) return 1f;
        // Includes the partial tick, so the fade stays smooth between ticks. For example, 4.5
        // ticks after stop gives 1 - 4.5/8 = 0.4375.
        return Kit.clamp01(1f - ((life - stopLife) + pt) / WIND_DOWN);
    }

    /** Smooth fade-in over {@code in} ticks and, unless held, fade-out over
     *  the last {@code out} ticks of span; a value of 0 or less disables
     *  that side. */
    final float envelope(float pt, float in, float out) {
        float t = time(pt);
        float a = in <= 0 ? 1f : Kit.smooth(t / in);
        // Held effects have no known end, so only the fade-in applies.
        if (held || out <= 0) return a;
        return Math.min(a, Kit.smooth((span - t) / out));
    }
}
