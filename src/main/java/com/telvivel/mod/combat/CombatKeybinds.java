/*
 * Registers the mod's combat key mappings on the client, keeps each one in a public static field
 * and in an ordered list, and offers helpers that build chat labels and detect clashes with attack
 * or use. Every field stays null until onRegisterKeys runs, which is why name and
 * sharesKeyWithAttackOrUse accept null. onClientTick is a one-time migration of the toggle key,
 * remembered across sessions by a marker file in the config directory.
 */
package com.telvivel.mod.combat;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class CombatKeybinds {

    /**
     * Null until onRegisterKeys assigns it, like every mapping field here.
     */
    public static KeyMapping COMBAT_TOGGLE_KEY;
    public static KeyMapping OPEN_TREE_KEY;
    public static KeyMapping OPEN_POKEMON_TREE_KEY;
    public static KeyMapping GIVE_UP_KEY;
    public static KeyMapping OVERDRIVE_KEY;
    public static KeyMapping SIGIL_MENU_KEY;
    public static KeyMapping UNISON_KEY;
    public static KeyMapping FREE_ROAM_KEY;
    public static KeyMapping LINK_KEY;
    /**
     * Index i holds the mapping with id "slot" + (i + 1) and default SLOT_DEFAULTS[i], so both
     * arrays must keep the same length.
     */
    public static final KeyMapping[] SLOT_KEYS = new KeyMapping[6];

    /** Defaults: 1-6 on the top number row. */
    private static final int[] SLOT_DEFAULTS = {GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3,
            GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_5, GLFW.GLFW_KEY_6};

    /**
     * Filled only by bind, so its order is the order of the bind calls in onRegisterKeys.
     */
    private static final List<KeyMapping> ALL = new ArrayList<>();

    /** Every combat keybind, in registration order. */
    public static List<KeyMapping> all() { return ALL; }

    /**
     * Builds the mapping, hands it to the registration event and records it in ALL, so all() and
     * the public fields refer to the same objects.
     */
    private static KeyMapping bind(RegisterKeyMappingsEvent event, String id, int key) {
        KeyMapping k = new KeyMapping(id, key, "key.categories.primecombat");
        event.register(k);
        ALL.add(k);
        return k;
    }

    /** Localized, upper-cased key label for chat text; "?" when the mapping is missing. */
    public static String name(KeyMapping key) {
        if (key == null) return "?";
        // Locale.ROOT keeps the upper-casing the same on every machine, whatever the default
        // locale is.
        return key.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
    }

    /** True when this keybind is bound to the same key as attack or use. */
    public static boolean sharesKeyWithAttackOrUse(KeyMapping key) {
        // Unbound mappings are excluded, so an unbound slot never counts as a clash with an
        // unbound attack or use.
        if (key == null || key.isUnbound()) return false;
        Options o = Minecraft.getInstance().options;
        // Compares only the bound key, not the key modifier.
        return key.getKey().equals(o.keyAttack.getKey()) || key.getKey().equals(o.keyUse.getKey());
    }

    /** Compact keycap line for the slot keys, e.g. "1-6" or "Q W E R T Y". */
    public static String slotKeysLabel() {
        StringBuilder sb = new StringBuilder();
        boolean defaults = true;
        for (int i = 0; i < SLOT_KEYS.length; i++) {
            String n = name(SLOT_KEYS[i]);
            // The default labels are "1" through "6", matching i + 1. If slot 3 is rebound to E,
            // defaults turns false and the method returns "1 2 E 4 5 6".
            if (!n.equals(String.valueOf(i + 1))) defaults = false;
            if (i > 0) sb.append(' ');
            sb.append(n);
        }
        return defaults ? "1-6" : sb.toString();
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        COMBAT_TOGGLE_KEY = bind(event, "key.telvivel.combat.toggle", GLFW.GLFW_KEY_MINUS);
        OPEN_TREE_KEY = bind(event, "key.telvivel.combat.opentree", GLFW.GLFW_KEY_K);
        OPEN_POKEMON_TREE_KEY = bind(event, "key.telvivel.combat.openpokemontree", GLFW.GLFW_KEY_SEMICOLON);
        GIVE_UP_KEY = bind(event, "key.telvivel.combat.giveup", GLFW.GLFW_KEY_G);
        OVERDRIVE_KEY = bind(event, "key.telvivel.combat.overdrive", GLFW.GLFW_KEY_C);
        SIGIL_MENU_KEY = bind(event, "key.telvivel.combat.sigilmenu", GLFW.GLFW_KEY_N);
        UNISON_KEY = bind(event, "key.telvivel.combat.unison", GLFW.GLFW_KEY_B);
        FREE_ROAM_KEY = bind(event, "key.telvivel.combat.freeroam", GLFW.GLFW_KEY_Y);
        LINK_KEY = bind(event, "key.telvivel.combat.link", GLFW.GLFW_KEY_L);
        for (int i = 0; i < SLOT_KEYS.length; i++) {
            SLOT_KEYS[i] = bind(event, "key.telvivel.combat.slot" + (i + 1), SLOT_DEFAULTS[i]);
        }
    }

    // slot keys are consumed in CombatModeEvents

    private static boolean toggleKeyChecked;

    /** One-time migration: COMBAT_TOGGLE moved X → "-". Reset it to "-" ONLY while it's
     *  still the old X default — a custom binding must survive. */
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs its body at most once per session, and not before registration has set the toggle
        // field.
        if (toggleKeyChecked || COMBAT_TOGGLE_KEY == null) return;
        // The flag is set before the file work, so an exception below does not cause a retry on
        // later calls.
        toggleKeyChecked = true;
        Path marker = FMLPaths.CONFIGDIR.get()
                .resolve("telvivel-combat-key-moved.txt");
        // The marker means an earlier run already handled the migration.
        if (Files.exists(marker)) return;
        InputConstants.Key key = COMBAT_TOGGLE_KEY.getKey();
        // Only a plain X with no modifier counts as the old default. Ctrl+X, a mouse button or any
        // other key is left alone.
        if (key.getType() == InputConstants.Type.KEYSYM
                && key.getValue() == GLFW.GLFW_KEY_X
                && COMBAT_TOGGLE_KEY.getKeyModifier()
                        == KeyModifier.NONE) {
            COMBAT_TOGGLE_KEY.setKeyModifierAndCode(
                    KeyModifier.NONE,
                    InputConstants.Type.KEYSYM
                            .getOrCreate(GLFW.GLFW_KEY_MINUS));
            // Rebuilds the key lookup so the new key takes effect at once; save then writes it to
            // the options file.
            KeyMapping.resetMapping();
            Minecraft.getInstance().options.save();
        }
        // The marker is written whether or not a reset happened, so a later deliberate X binding
        // is never overwritten. If the write fails, the error is swallowed and the check runs
        // again next session.
        try { Files.writeString(marker, "moved"); } catch (Exception ignored) {}
    }
}
