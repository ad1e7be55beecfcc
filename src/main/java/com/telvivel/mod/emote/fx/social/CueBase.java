package com.telvivel.mod.emote.fx.social;

import com.telvivel.mod.emote.api.EmoteCueContext;
import com.telvivel.mod.emote.api.EmoteCueInstance;

/**
 * Common lifecycle for the social cues.
 *
 * <p>A cue lives for the context's duration when one is given, otherwise for a
 * fallback life (or indefinitely when persistent). Once stopped, it fades out
 * over {@link #FADE_TICKS} and then ends.
 */
abstract class CueBase implements EmoteCueInstance {

    /**
     * Ticks a stopped cue keeps fading before it ends.
     */
    static final int FADE_TICKS = 8;

    final int life;
    private int stopAge = -1;

    CueBase(EmoteCueContext ctx, int fallback, boolean persistent) {
        int d = ctx.duration();
        // A positive context duration wins; otherwise persistent cues get 0, meaning no end, and
        // others at least 1 tick.
        this.life = d > 0 ? d : (persistent ? 0 : Math.max(1, fallback));
    }

    @Override
    public final boolean tick(EmoteCueContext ctx) {
        int age = ctx.age();
        // Update runs before the life check, so a cue's final tick still updates.
        update(ctx, age);

        boolean alive;
        if (stopAge >= 0) {
            // Stop overrides life: a stopped cue lives exactly FADE_TICKS more ticks even past its
            // life.
            alive = age - stopAge < FADE_TICKS;
        } else {
            alive = life <= 0 || age < life;
        }
        // finish runs once, on the tick that returns false.
        if (!alive) finish(ctx);
        return alive;
    }

    void update(EmoteCueContext ctx, int age) {
    }

    void finish(EmoteCueContext ctx) {
    }

    @Override
    public void stop(EmoteCueContext ctx) {
        // Only the first stop counts; later calls do not restart the fade.
        if (stopAge < 0) stopAge = ctx.age();
    }

    final boolean stopped() {
        return stopAge >= 0;
    }

    /** Ticks elapsed since the cue started, including the partial tick. */
    static float time(EmoteCueContext ctx, float partialTick) {
        // Age is assumed to be 1 on the first tick, so time starts at 0; clamped so it is never
        // negative.
        return Math.max(0.0F, ctx.age() - 1 + partialTick);
    }

    /** 0..1 across the cue's own life, independent of any stop. */
    final float progress(EmoteCueContext ctx, float partialTick) {
        // Persistent cues have no life to measure against, so progress stays at 0.
        if (life <= 0) return 0.0F;
        // Dividing by life - 1 reaches 1 on the last tick: life 8 gives u = 1 at t = 7. Max(1,
        // ...) avoids dividing by zero when life is 1.
        return CueKit.clamp01(time(ctx, partialTick) / Math.max(1, life - 1));
    }

    /** Smoothly ebbs the whole cue to zero over {@link #FADE_TICKS} once stopped. */
    final float wind(EmoteCueContext ctx, float partialTick) {
        if (stopAge < 0) return 1.0F;
        // Linear fade from 1 to 0 over FADE_TICKS after the stop, eased by smooth; 4 ticks in, the
        // input is 0.5.
        return CueKit.smooth(1.0F - (ctx.age() + partialTick - stopAge) / (float) FADE_TICKS);
    }
}
