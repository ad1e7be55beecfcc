package com.telvivel.mod.combat.fx;

import net.minecraft.Util;
import net.minecraft.util.Mth;

/**
 * A render clock read from the wall clock, so animations advance every
 * frame instead of stepping at tick boundaries.
 */
final class FxClock {

    private static long lastTickMs = Util.getMillis();

    private FxClock() { }

    /** Called once per client tick so a render can estimate the fraction since. */
    static void onTick() {
        lastTickMs = Util.getMillis();
    }

    /**
     * The animation clock in ticks from the wall clock. {@code % 2^23}
     * keeps it within float precision.
     */
    static float ticks() {
        // Taking the modulus at 2^23 milliseconds keeps the integer part exact in a float; the
        // clock wraps roughly every 2.3 hours, so anything animated from it jumps once then.
        return (Util.getMillis() % 8_388_608L) / 50f;
    }

    /** 0–1 fraction of the current tick, for anything that must be steady per-tick. */
    static float subTick() {
        // Clamped to 1 so a late tick holds the fraction at the tick's end instead of running past
        // it.
        return Mth.clamp((Util.getMillis() - lastTickMs) / 50f, 0, 1);
    }
}
