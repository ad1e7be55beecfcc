// Stand-in for Minecraft's Util: the clock the game reads (a test may set it).
package net.minecraft;

import java.util.UUID;
import java.util.function.LongSupplier;

public class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    public static LongSupplier timeSource = System::nanoTime;

    /**
     * Each worker here is named Worker-Main in an unbounded cached pool, while the game's
     * background pool is bounded by the processor count.
     */
    private static final java.util.concurrent.ExecutorService BACKGROUND = java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    public static java.util.concurrent.ExecutorService backgroundExecutor() { return BACKGROUND; }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return timeSource.getAsLong();
    }

    private static final java.util.concurrent.ExecutorService IO = java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker");
        t.setDaemon(true);
        return t;
    });

    public static java.util.concurrent.ExecutorService ioPool() { return IO; }
}
