// Stand-in for Blaze3D's InputConstants: key and mouse-button codes (GLFW numbering).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    private static final java.util.Set<Integer> HELD = new java.util.HashSet<>();

    /** Whether a key is held; the start or a test presses keys through KeyMapping.set. */
    public static boolean isKeyDown(long window, int key) {
        // Reads the set setHeld fills and ignores the window, unlike the game, which asks GLFW for
        // that window's key state.
        return HELD.contains(key);
    }

    public static void setHeld(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(this, c));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }

        /** The key's label: a printable key shows its character, a mouse button "Button N". */
        public net.minecraft.network.chat.Component getDisplayName() {
            if (type == Type.MOUSE) return net.minecraft.network.chat.Component.literal("Button " + (value + 1));
            if (value >= 32 && value < 97) return net.minecraft.network.chat.Component.literal(String.valueOf((char) value).toLowerCase(java.util.Locale.ROOT));
            return net.minecraft.network.chat.Component.translatable("key.keyboard." + value);
        }

        @Override
        public String toString() { return type + ":" + value; }
    }
}
