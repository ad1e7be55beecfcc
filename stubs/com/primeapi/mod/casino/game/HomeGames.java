// Stand-in for PrimeAPI's home games: the casino's games also stand outside the city, at home.
package com.primeapi.mod.casino.game;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class HomeGames {
    private HomeGames() {}

    /** Whether the dimension is the city. */
    public static boolean inCity(ResourceKey<Level> dimension) {
        return "primecity".equals(dimension.location().getPath());
    }
}
