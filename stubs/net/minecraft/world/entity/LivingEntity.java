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

    private float absorptionAmount;

    public float getAbsorptionAmount() { return absorptionAmount; }

    /**
     * Stores any value as given, unlike Minecraft's, which clamps health to between zero and the
     * maximum health.
     */
    public void setHealth(float health) { this.health = health; }

    /**
     * A fixed 20 in this stub, unlike Minecraft's, which reads the entity's max health attribute.
     */
    public float getMaxHealth() { return 20.0F; }

    public boolean isDeadOrDying() { return health <= 0; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0; }

    /**
     * Always false in this stub, unlike Minecraft's, which is true while the entity has a sleeping
     * position; isFallFlying below is likewise always false here.
     */
    public boolean isSleeping() { return false; }

    public boolean isFallFlying() { return false; }

    public void setYHeadRot(float yaw) { yHeadRot = yaw; }

    public int hurtDuration = 10;

    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    public net.minecraft.world.InteractionHand swingingArm = net.minecraft.world.InteractionHand.MAIN_HAND;

    public float attackAnim;

    public float oAttackAnim;

    private net.minecraft.world.damagesource.DamageSource lastDamageSource;

    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    private boolean baby;

    private float scale = 1.0F;

    private net.minecraft.world.InteractionHand usedItemHand;

    /** How many ticks the item in use has been used. */
    public int ticksUsingItem;

    private final java.util.EnumMap<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);

    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, Integer> effects = new java.util.HashMap<>();

    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes = new java.util.HashMap<>();

    public net.minecraft.world.damagesource.DamageSource getLastDamageSource() { return lastDamageSource; }

    public HumanoidArm getMainArm() { return mainArm; }

    public float getAttackAnim(float partialTick) {
        float diff = attackAnim - oAttackAnim;
        if (diff < 0.0F) diff++;
        return oAttackAnim + diff * partialTick;
    }

    public boolean isBaby() { return baby; }

    public float getScale() { return isBaby() ? 0.5F * scale : scale; }

    public float getYHeadRot() { return yHeadRot; }

    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) { equipment.put(slot, stack); }

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return getItemBySlot(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public net.minecraft.world.item.ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public boolean isUsingItem() { return usedItemHand != null; }

    public net.minecraft.world.InteractionHand getUsedItemHand() { return usedItemHand == null ? net.minecraft.world.InteractionHand.MAIN_HAND : usedItemHand; }

    public net.minecraft.world.item.ItemStack getUseItem() { return isUsingItem() ? getItemInHand(usedItemHand) : net.minecraft.world.item.ItemStack.EMPTY; }

    public int getTicksUsingItem() { return isUsingItem() ? ticksUsingItem : 0; }

    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return effects.containsKey(effect); }

    /** The entity's instance of the attribute, made at its default value on first ask. */
    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        // Never null here, unlike Minecraft's, which returns null for an attribute the entity's
        // type does not have.
        return attributes.computeIfAbsent(attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance::new);
    }

    public boolean swinging;

    /** Starts swinging an arm, as attacking or using does. */
    public void swing(net.minecraft.world.InteractionHand hand) {
        swingingArm = hand;
        swinging = true;
    }

    /** One movement step: the entity moves by its motion. */
    public void aiStep() {
        // Minecraft's aiStep also handles jumping, travel and pushing other entities; this stub
        // only moves by the current motion.
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
    }
}
