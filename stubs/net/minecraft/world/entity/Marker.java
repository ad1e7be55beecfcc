// Stand-in for Minecraft's Marker entity: an invisible point in the world.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Marker extends Entity {
    public Marker(EntityType<?> type, Level level) {
        super(type, level);
    }
}
