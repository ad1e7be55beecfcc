// Stand-in for Minecraft's EntityDataSerializer: a kind of synced value, and how a value is copied
// when it is set.
package net.minecraft.network.syncher;

@FunctionalInterface
public interface EntityDataSerializer<T> {
    T copy(T value);
}
