// Stand-in for Minecraft's Attributes.
package net.minecraft.world.entity.ai.attributes;

/**
 * These holders are direct and never registered, unlike Minecraft's attributes, which are registry
 * references.
 */
public class Attributes {
    public static final net.minecraft.core.Holder<Attribute> MAX_HEALTH =
            net.minecraft.core.Holder.direct(new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0));

    public static final net.minecraft.core.Holder<Attribute> MOVEMENT_SPEED =
            net.minecraft.core.Holder.direct(new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0));

    public static final net.minecraft.core.Holder<Attribute> KNOCKBACK_RESISTANCE =
            net.minecraft.core.Holder.direct(new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0));

    public static final net.minecraft.core.Holder<Attribute> FOLLOW_RANGE =
            net.minecraft.core.Holder.direct(new RangedAttribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0));

    public static final net.minecraft.core.Holder<Attribute> ATTACK_DAMAGE =
            net.minecraft.core.Holder.direct(new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0));

    public static final net.minecraft.core.Holder<Attribute> ATTACK_KNOCKBACK =
            net.minecraft.core.Holder.direct(new RangedAttribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0));

    public static final net.minecraft.core.Holder<Attribute> STEP_HEIGHT =
            net.minecraft.core.Holder.direct(new RangedAttribute("attribute.name.generic.step_height", 0.6, 0.0, 10.0));

    public static final net.minecraft.core.Holder<Attribute> ARMOR =
            net.minecraft.core.Holder.direct(new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0));
}
