// Stand-in for Minecraft's KeyMapping. Pressing works as in the game: KeyMapping.click(key)
// counts a click on every mapping bound to that key, and KeyMapping.set(key, down) holds it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        ALL.put(name, this);
    }

    public static List<KeyMapping> all() { return new ArrayList<>(ALL.values()); }

    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL.values()) if (m.key == key) ++m.clickCount;
    }

    public static void set(InputConstants.Key key, boolean down) {
        if (key.getType() == InputConstants.Type.KEYSYM) InputConstants.setHeld(key.getValue(), down);
        for (KeyMapping m : ALL.values()) if (m.key == key) m.setDown(down);
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.release();
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        --clickCount;
        return true;
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { isDown = down; }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public InputConstants.Key getKey() { return key; }

    public net.minecraft.network.chat.Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    private net.neoforged.neoforge.client.settings.KeyModifier keyModifier = net.neoforged.neoforge.client.settings.KeyModifier.NONE;

    public net.neoforged.neoforge.client.settings.KeyModifier getKeyModifier() { return keyModifier; }

    public void setKeyModifierAndCode(net.neoforged.neoforge.client.settings.KeyModifier modifier, InputConstants.Key key) {
        this.keyModifier = modifier;
        this.key = key;
    }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isUnbound() { return key == InputConstants.UNKNOWN; }

    public boolean same(KeyMapping other) { return key == other.key; }

    public boolean isActiveAndMatches(InputConstants.Key key) {
        // This only compares the key; NeoForge also requires the mapping's conflict context to be
        // active and its modifier to be held.
        return key != InputConstants.UNKNOWN && key == this.key;
    }

    /**
     * This is empty here, while the game's resetMapping rebuilds its key-to-mapping lookup after
     * keys change; click and set in this stub scan every mapping instead.
     */
    public static void resetMapping() {}

    @Override
    public int compareTo(KeyMapping o) {
        return category.equals(o.category) ? name.compareTo(o.name) : category.compareTo(o.category);
    }

    @Override
    public String toString() { return name + " [" + key + ", " + category + "]"; }

    /** Whether a key event (GLFW key code and scan code) is this mapping's key. */
    public boolean matches(int keyCode, int scanCode) {
        // scanCode is ignored here, while the game, given an unknown key code, matches a mapping
        // bound to a scan code by scanCode.
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public boolean isDefault() { return key == defaultKey; }
}
