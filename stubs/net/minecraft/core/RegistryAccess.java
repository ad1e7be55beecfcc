// Stand-in for Minecraft's RegistryAccess (the client's registries; none are read here).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
