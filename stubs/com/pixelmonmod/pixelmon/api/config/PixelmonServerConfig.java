// Stand-in for Pixelmon's server config: the level cap at its default.
package com.pixelmonmod.pixelmon.api.config;

public final class PixelmonServerConfig {
    public static int maxLevel = 100;

    private PixelmonServerConfig() {}

    /** Whether wild Pokémon show their level over their heads. */
    public static boolean renderWildLevels = true;
}
