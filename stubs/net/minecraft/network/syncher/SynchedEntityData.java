// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by slot. Slot ids are
// handed out per class, after those of its superclasses; set tells the entity what changed.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Object[] values;

    private SynchedEntityData(Entity entity, Object[] values) {
        this.entity = entity;
        this.values = values;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner,
                                                                EntityDataSerializer<T> serializer) {
        int id = NEXT_ID.computeIfAbsent(owner, SynchedEntityData::firstIdOf);
        // Ids grow without limit in this stub, unlike Minecraft, which throws once an id would
        // pass 254.
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int firstIdOf(Class<?> owner) {
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
            Integer next = NEXT_ID.get(c);
            if (next != null) return next;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values[accessor.id()];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!java.util.Objects.equals(values[accessor.id()], value)) {
            values[accessor.id()] = accessor.serializer().copy(value);
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.putIfAbsent(accessor.id(), value) != null) throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            return this;
        }

        public SynchedEntityData build() {
            // Ids never defined stay null in this stub, unlike Minecraft's build, which throws if
            // any of the class's ids was not defined.
            int size = values.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
            Object[] array = new Object[size];
            values.forEach((id, v) -> array[id] = v);
            return new SynchedEntityData(entity, array);
        }
    }
}
