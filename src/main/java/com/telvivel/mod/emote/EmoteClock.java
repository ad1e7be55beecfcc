package com.telvivel.mod.emote;

/**
 * Client emote clock kept in step with the server's game time.
 *
 * <p>Counts client ticks plus an offset. Small measured errors are folded into
 * the offset gradually; large ones, or an explicit snap, re-anchor it at once.
 */
public final class EmoteClock {

    /** Errors larger than this many ticks snap instead of easing. */
    static final double SNAP_TICKS = 10.0;
    /** Fraction of the pending error folded into the offset each client tick. */
    static final double EASE = 0.10;

    private static long ticks;
    /** Server time minus client ticks. */
    private static double offset;
    /** Measured server time not yet folded into {@link #offset}. */
    private static double pending;

    private EmoteClock() {}

    /** Current emote time; pass {@code partialTick} for render-rate interpolation. */
    public static double now() {
        // Ticks and offset are kept apart so easing never changes the tick count.
        return ticks + offset;
    }

    public static double now(float partialTick) {
        return ticks + offset + partialTick;
    }

    /** One client tick elapsed: age the clock and ease toward the server. */
    static void tick() {
        // Each tick moves 10% of the remaining error into the offset: an error of 5 eases by 0.5,
        // then 0.45, and so on.
        ticks++;
        double step = pending * EASE;
        offset += step;
        pending -= step;
    }

    public static void sync(long gameTime, boolean snap) {
        // Error against where the clock will be once pending correction is applied.
        double error = gameTime - (ticks + offset + pending);
        // Over 10 ticks of error, or an explicit snap, re-anchors now() to gameTime immediately
        // and drops pending.
        if (snap || Math.abs(error) > SNAP_TICKS) {
            offset = gameTime - ticks;
            pending = 0;
            return;
        }
        pending += error;
    }
}
