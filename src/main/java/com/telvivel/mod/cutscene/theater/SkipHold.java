package com.telvivel.mod.cutscene.theater;

/**
 * The hold-to-skip timing: pure timestamps in, the skip trigger, ring fill
 * and prompt fade out.
 */
public final class SkipHold {
    /** Key-down time that triggers the skip, in seconds. */
    public static final double HOLD = 1.0;
    /** How long after the key was last released the skip prompt waits
     *  before it starts fading. */
    public static final double PROMPT_SHOW = 4.0;
    /** The prompt's fade after {@link #PROMPT_SHOW}. */
    public static final double PROMPT_FADE = 1.0;

    private double since = -1;
    /** When the key last went up; the prompt lingers from it. Starts at 0,
     *  so the prompt shows at the start. */
    private double touched = 0;
    private boolean fired;

    /** Feed each frame's key state; true once when the hold completes. */
    public boolean update(final boolean down, final double now) {
        // After firing, no further input changes the state.
        if (fired) return false;
        if (!down) {
            // Only a release after a press moves the prompt timer; idle frames with the key up
            // leave it.
            if (since >= 0) touched = now;
            since = -1;
            return false;
        }
        if (since < 0) since = now;
        // Holding exactly HOLD seconds fires: a press at 2.0 fires on the first frame at 3.0 or
        // later.
        if (now - since >= HOLD) {
            fired = true;
            return true;
        }
        return false;
    }

    /** 0..1, what the ring draws. */
    public double progress(final double now) {
        if (fired) return 1;
        if (since < 0) return 0;
        return Math.max(0, Math.min(1, (now - since) / HOLD));
    }

    /** 0..1, what the prompt draws: pinned while the key is down, then
     *  {@link #PROMPT_FADE} after {@link #PROMPT_SHOW} from the
     *  release. */
    public double promptAlpha(final double now) {
        if (since >= 0) return 1;
        // With the key last released at 10, alpha is 1 until 14, 0.5 at 14.5 and 0 from 15.
        return 1 - Math.max(0, Math.min(1, (now - touched - PROMPT_SHOW) / PROMPT_FADE));
    }

    public boolean fired() {
        return fired;
    }
}
