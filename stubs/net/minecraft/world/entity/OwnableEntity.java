// Stand-in for Minecraft's OwnableEntity: an entity with an owner (a tamed pet).
package net.minecraft.world.entity;

public interface OwnableEntity {
    java.util.UUID getOwnerUUID();

    /** The owner among the level's players, or null. */
    default LivingEntity getOwner() {
        java.util.UUID id = getOwnerUUID();
        if (id == null || !(this instanceof Entity self)) return null;
        return self.level().getPlayerByUUID(id);
    }
}
