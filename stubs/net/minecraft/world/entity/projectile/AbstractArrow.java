// Stand-in for Minecraft's AbstractArrow: a shot projectile, its owner and whether it stuck.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Entity {
    private Entity owner;
    public boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /**
     * Always null here; Minecraft gives the shooter.
     */
    public Entity getOwner() { return owner; }

    /** Stuck in a block. */
    public boolean isInWall() { return inGround; }
}
