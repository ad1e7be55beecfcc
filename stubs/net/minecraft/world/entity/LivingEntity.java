// Stand-in for Minecraft's LivingEntity: health and body/head rotation fields.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    private float health = 20.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = health; }

    public float getMaxHealth() { return 20.0F; }

    public boolean isDeadOrDying() { return health <= 0; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0; }

    public boolean isSleeping() { return false; }

    public boolean isFallFlying() { return false; }

    public void setYHeadRot(float yaw) { yHeadRot = yaw; }
}
