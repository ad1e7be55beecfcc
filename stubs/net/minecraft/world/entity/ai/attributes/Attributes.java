// Stand-in for Minecraft's Attributes.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final net.minecraft.core.Holder<Attribute> MAX_HEALTH =
            net.minecraft.core.Holder.direct(new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0));
}
