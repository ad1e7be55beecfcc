/*
 * A record of seven colour ints (hot, core, glow, deep and three extras), whose of overloads fill
 * in any extras not passed.
 */
package com.telvivel.mod.combat.fx.globalattack;

public record GaPalette(int hot, int core, int glow, int deep, int x1, int x2, int x3) {
    /** 4-tone: up to 3 extras fall back through core/glow/deep. */
    public static GaPalette of(int hot, int core, int glow, int deep) {
        return new GaPalette(hot, core, glow, deep, core, glow, deep);
    }

    /**
     * Omitted x2 and x3 take glow and deep, matching the fallbacks of the four-tone form.
     */
    public static GaPalette of(int hot, int core, int glow, int deep, int x1) {
        return new GaPalette(hot, core, glow, deep, x1, glow, deep);
    }

    public static GaPalette of(int hot, int core, int glow, int deep, int x1, int x2) {
        return new GaPalette(hot, core, glow, deep, x1, x2, deep);
    }

    public static GaPalette of(int hot, int core, int glow, int deep, int x1, int x2, int x3) {
        return new GaPalette(hot, core, glow, deep, x1, x2, x3);
    }
}
