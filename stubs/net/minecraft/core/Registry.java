// Stand-in for Minecraft's Registry: entries by id, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Registration stays open here, while Minecraft's registries refuse new entries once frozen.
     */
    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.put(id, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    private void put(ResourceLocation id, Object value) {
        if (entries.putIfAbsent(id, (T) value) != null) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
    }

    /**
     * Gives null for an unknown id; Minecraft's defaulted registries, such as blocks and items,
     * give their default entry instead.
     */
    public T get(ResourceLocation id) { return entries.get(id); }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(entries.get(id)); }

    public boolean containsKey(ResourceLocation id) { return entries.containsKey(id); }

    public ResourceLocation getKey(T value) {
        for (Map.Entry<ResourceLocation, T> e : entries.entrySet()) if (e.getValue() == value) return e.getKey();
        return null;
    }

    public Set<ResourceLocation> keySet() { return entries.keySet(); }

    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();

    /** The entry under an id as a holder that knows its key (one holder per entry). */
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        T value = entries.get(id);
        if (value == null) return Optional.empty();
        return Optional.of(holders.computeIfAbsent(id, i -> new Holder.Reference<>(ResourceKey.create(key, i), value) {}));
    }

    @Override
    public java.util.Iterator<T> iterator() { return entries.values().iterator(); }

    /** A lookup of the entries by id, as parsers read a registry. */
    public HolderLookup.RegistryLookup<T> asLookup() { return this::getOptional; }
}
