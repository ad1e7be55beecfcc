// Stand-in for Minecraft's HolderLookup.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }

    /** The entries of one registry, by id. */
    interface RegistryLookup<T> {
        java.util.Optional<T> get(net.minecraft.resources.ResourceLocation id);
    }
}
