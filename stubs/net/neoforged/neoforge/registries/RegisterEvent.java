// Stand-in for NeoForge's RegisterEvent (mod bus): each register call fills the game's registry of
// that key, kept in REGISTRIES across posts.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    /** The registries filled so far, by key. */
    public static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new LinkedHashMap<>();

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation id, T value);
    }

    /**
     * Runs every registrar; NeoForge's skips those whose key is not the event's.
     */
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> registrar) {
        Registry<T> registry = registry(key);
        registrar.accept((id, value) -> Registry.register(registry, id, value));
    }

    /** The registry of that key: the game's built-in one where it has it, else one empty until something registers into it. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> Stream.<Registry<?>>of(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.DATA_COMPONENT_TYPE).filter(r -> r.key().equals(k)).findFirst().orElseGet(() -> new Registry<>(key)));
    }
}
