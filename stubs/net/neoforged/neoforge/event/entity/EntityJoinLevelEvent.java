// Stand-in for NeoForge's event posted when an entity joins a level.
package net.neoforged.neoforge.event.entity;

/**
 * Not cancellable here, unlike NeoForge's event.
 */
public class EntityJoinLevelEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.world.entity.Entity entity;
    private final net.minecraft.world.level.Level level;

    public EntityJoinLevelEvent(net.minecraft.world.entity.Entity entity, net.minecraft.world.level.Level level) {
        this.entity = entity;
        this.level = level;
    }

    public net.minecraft.world.entity.Entity getEntity() { return entity; }

    public net.minecraft.world.level.Level getLevel() { return level; }
}
