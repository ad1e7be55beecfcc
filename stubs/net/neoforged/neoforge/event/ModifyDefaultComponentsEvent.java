// Stand-in for NeoForge's event (mod bus) that changes items' default components; it keeps each change.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class ModifyDefaultComponentsEvent extends Event implements IModBusEvent {
    /** The default components set per item, across all posts of this event. */
    public static final Map<Item, Map<DataComponentType<?>, Object>> MODIFIED = new LinkedHashMap<>();

    /**
     * Records into MODIFIED only; NeoForge patches the item's own defaults.
     */
    public void modify(Item item, Consumer<Builder> patch) {
        patch.accept(new Builder(MODIFIED.computeIfAbsent(item, i -> new LinkedHashMap<>())));
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> components;

        private Builder(Map<DataComponentType<?>, Object> components) {
            this.components = components;
        }

        public <T> Builder set(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
