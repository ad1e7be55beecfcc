/*
 * Raises the upper bound of the registered MAX_HEALTH attribute by reflection. It scans every
 * double field of RangedAttribute and overwrites each one holding exactly 1024 with CEILING, and
 * any failure is caught and logged.
 */
package com.telvivel.mod.combat;

import java.lang.reflect.Field;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class AttributeUncap {

    private static final double CEILING = 1.0E8;

    private AttributeUncap() {
    }

    public static void apply() {
        try {
            // Returns without doing anything when the attribute is not a RangedAttribute, because
            // its bounds are only searched for on that class.
            if (!(Attributes.MAX_HEALTH.value() instanceof RangedAttribute ranged)) return;
            // Raise the vanilla 1024 upper bound of MAX_HEALTH wherever it is stored.
            for (Field field : RangedAttribute.class.getDeclaredFields()) {
                if (field.getType() == double.class) {
                    field.setAccessible(true);
                    // Fields are matched by value rather than by name, so every double field equal
                    // to 1024.0 on this instance is rewritten.
                    if (field.getDouble(ranged) == 1024.0D) field.setDouble(ranged, CEILING);
                }
            }
        } catch (Throwable t) {
            System.err.println("[TelviVel] MAX_HEALTH uncap failed - boss pools will clamp at 1024: " + t);
        }
    }
}
