// Stand-in for Minecraft's Mob: a living entity with goals. Goals are kept, not run.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected int xpReward;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // Called on every side here, unlike Minecraft's Mob, which registers goals only on a
        // server level.
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.STEP_HEIGHT).add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {}

    public void setPersistenceRequired() { persistenceRequired = true; }

    public boolean canBeLeashed() { return true; }

    public boolean isAffectedByPotions() { return true; }
}
