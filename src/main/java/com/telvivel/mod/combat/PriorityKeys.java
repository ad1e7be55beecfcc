package com.telvivel.mod.combat;

import com.mojang.blaze3d.platform.InputConstants;
import com.telvivel.mod.emote.EmoteKeybinds;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * PRIME binds that claim their key ahead of other bindings: a fixed priority set, plus
 * combat-only binds that claim their key only while combat mode is on.
 */
public final class PriorityKeys {

    private static final String SPRITE_TOGGLE = "key.pixelsprites.toggle";

    private static Set<KeyMapping> priority;

    /** Combat-gated binds: claimed only while combat mode is on (claims() below). */
    private static Set<KeyMapping> combatOnly;

    private PriorityKeys() {}

    /** True when PRIME should beat vanilla for this combination. */
    public static boolean claims(InputConstants.Key key) {
        // Fixed priority binds win at all times. Combat-only binds are checked only after
        // priority() has filled combatOnly.
        for (KeyMapping km : priority()) if (km.isActiveAndMatches(key)) return true;
        // combat-only binds claim their key only in combat mode
        if (CombatClientState.combatMode && combatOnly != null)
            for (KeyMapping km : combatOnly) if (km.isActiveAndMatches(key)) return true;
        return false;
    }

    /** Which binds PRIME owns at all: ours, or the sprite binds. */
    public static boolean isPrime(KeyMapping km) {
        String n = km.getName();
        return n.startsWith("key.telvivel.") || n.startsWith("key.pixelsprites.");
    }

    private static Set<KeyMapping> priority() {
        if (priority == null) {
            // The empty result is not cached, so the sets are built on the first call after
            // registration.
            if (CombatKeybinds.COMBAT_TOGGLE_KEY == null) return Set.of(); // registration pending
            Set<KeyMapping> s = Collections.newSetFromMap(new IdentityHashMap<>());
            s.add(CombatKeybinds.COMBAT_TOGGLE_KEY);
            s.add(CombatKeybinds.OPEN_TREE_KEY);
            s.add(CombatKeybinds.OPEN_POKEMON_TREE_KEY);
            s.add(CombatKeybinds.GIVE_UP_KEY);
            s.add(CombatKeybinds.SIGIL_MENU_KEY);
            s.add(EmoteKeybinds.WHEEL);
            // The sprite toggle belongs to another mod and is found by name. If it is absent it is
            // simply skipped.
            for (KeyMapping km : Minecraft.getInstance().options.keyMappings)
                if (SPRITE_TOGGLE.equals(km.getName())) s.add(km);
            s.remove(null);
            Set<KeyMapping> co = Collections.newSetFromMap(new IdentityHashMap<>());
            co.add(CombatKeybinds.OVERDRIVE_KEY);
            co.add(CombatKeybinds.UNISON_KEY);
            co.add(CombatKeybinds.FREE_ROAM_KEY);
            co.add(CombatKeybinds.LINK_KEY);
            co.remove(null);
            combatOnly = co;
            // priority is assigned last, so a non-null priority always means combatOnly is built
            // too.
            priority = s;
        }
        return priority;
    }
}
