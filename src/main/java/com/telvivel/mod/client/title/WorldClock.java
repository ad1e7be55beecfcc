package com.telvivel.mod.client.title;

import net.minecraft.Util;

/**
 * The shared clock of the title-screen world: seconds since its start and the
 * clamped duration of the current frame.
 */
public final class WorldClock {

    // After a gap of more than two seconds, elapsed time is wrapped into one
    // period of this length.
    private static final long REBASE_MS = 2520000L;

    private static long startMs = -1;
    private static long lastMs = -1;
    private static float seconds;
    private static float dt;

    private WorldClock() {}

    /** Advance to this frame. Call once, before anything reads the clock. */
    static void update() {
        long now = Util.getMillis();
        if (startMs < 0) {
            startMs = now;
            lastMs = now;
        }
        // A gap of over two seconds, such as a stall or the screen being away, moves the start
        // forward while keeping the phase within one REBASE_MS period. This keeps the float
        // seconds small and precise.
        if (now - lastMs > 2000) {
            // Rebase by whole periods, keeping the phase within one period.
            startMs = now - ((now - startMs) % REBASE_MS);
        }
        // A negative step is clamped to 0 and a long one to 0.1 seconds, so a hitch cannot make
        // the animation jump.
        dt = Math.min(0.1f, Math.max(0f, (now - lastMs) / 1000f));
        lastMs = now;
        seconds = (now - startMs) / 1000f;
    }

    /** Seconds since the clock's start. */
    public static float seconds() {
        return seconds;
    }

    /** Seconds the current frame took, clamped to [0, 0.1]. */
    public static float dt() {
        return dt;
    }
}
