// Stand-in for FancyModLoader's ObfuscationReflectionHelper: a declared field by name, made
// accessible (names are not remapped here).
package net.neoforged.fml.util;

import java.lang.reflect.Field;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {}

    public static Field findField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            // The real helper throws UnableToFindFieldException instead.
            throw new IllegalArgumentException("No field " + name + " in " + type.getName(), e);
        }
    }
}
