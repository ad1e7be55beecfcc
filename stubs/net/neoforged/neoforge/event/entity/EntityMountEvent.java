// Stand-in for NeoForge's entity mount event (game bus): an entity getting on or off another.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Offers no getEntityMounting, isDismounting or getLevel, which NeoForge's event has.
 */
public class EntityMountEvent extends Event implements ICancellableEvent {
    private final Entity entityMounting;
    private final Entity entityBeingMounted;
    private final boolean mounting;

    public EntityMountEvent(Entity entityMounting, Entity entityBeingMounted, boolean mounting) {
        this.entityMounting = entityMounting;
        this.entityBeingMounted = entityBeingMounted;
        this.mounting = mounting;
    }

    public Entity getEntityBeingMounted() { return entityBeingMounted; }

    public boolean isMounting() { return mounting; }
}
