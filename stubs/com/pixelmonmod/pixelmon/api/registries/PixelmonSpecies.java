// Stand-in for Pixelmon's species registry: the species loaded, by name; a test adds them.
package com.pixelmonmod.pixelmon.api.registries;

import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class PixelmonSpecies {
    /** The loaded species, by lower-case name. */
    public static final Map<String, Species> LOADED = new HashMap<>();

    private PixelmonSpecies() {}

    public static Optional<RegistryValue<Species>> get(String name) {
        return Optional.of(new RegistryValue<>(Optional.ofNullable(LOADED.get(name))));
    }
}
