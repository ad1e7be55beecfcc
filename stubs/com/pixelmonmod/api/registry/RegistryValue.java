// Stand-in for Pixelmon's registry lookup result: the value, if one is registered.
package com.pixelmonmod.api.registry;

import java.util.Optional;

public record RegistryValue<T>(Optional<T> value) {
    public Optional<T> getValue() { return value; }
}
