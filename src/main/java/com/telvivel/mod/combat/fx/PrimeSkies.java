package com.telvivel.mod.combat.fx;

/** The sky passes that can paint over shader packs, queried and painted together. */
public final class PrimeSkies {
    private PrimeSkies() {}

    /**
     * True if any one of the sky passes wants to paint over the shader output.
     */
    public static boolean paintsOverShaders() {
        return SpiritSky.paintsOverShaders()
                || BossArenaSky.paintsOverShaders()
                || AnomalySky.paintsOverShaders();
    }

    /**
     * All three are always called in a fixed order, so later skies paint over earlier ones.
     */
    public static void paintOverShaders() {
        SpiritSky.paintOverShaders();
        BossArenaSky.paintOverShaders();
        AnomalySky.paintOverShaders();
    }
}
