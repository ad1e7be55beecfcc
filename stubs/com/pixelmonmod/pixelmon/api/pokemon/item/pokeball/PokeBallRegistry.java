// Stand-in for Pixelmon's Poké Ball registry: it holds the balls registered with it, by name.
package com.pixelmonmod.pixelmon.api.pokemon.item.pokeball;

import com.pixelmonmod.api.registry.RegistryValue;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class PokeBallRegistry {
    private static final Map<String, PokeBall> BALLS = new LinkedHashMap<>();

    private PokeBallRegistry() {}

    public static void register(PokeBall ball) {
        BALLS.put(ball.getName(), ball);
    }

    public static RegistryValue<PokeBall> getPokeBall(String name) {
        return new RegistryValue<>(Optional.ofNullable(BALLS.get(name)));
    }
}
