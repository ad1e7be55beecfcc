/*
 * Builds lazily, on the first allows call, an identity set of vanilla movement, interaction and
 * chat mappings, the mod's movement and type-ability mappings, every combat mapping, the emote
 * wheel, and certain other mods' mappings found by name. The set is built only once, so a mapping
 * that is null or not yet registered at that moment stays excluded for the session.
 */
package com.telvivel.mod.combat;

import com.telvivel.mod.TelviVelSetup;
import com.telvivel.mod.emote.EmoteKeybinds;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

/**
 * The key mappings that stay live while combat input is being swallowed. Membership is
 * by KeyMapping object (identity), so it follows the mapping whatever key it's bound to.
 */
public final class InputWhitelist {

    private InputWhitelist() {}

    /**
     * Null until the first allows call builds it.
     */
    private static Set<KeyMapping> allowed;

    public static boolean allows(KeyMapping mapping) {
        if (allowed == null) allowed = build();
        return allowed.contains(mapping);
    }

    private static Set<KeyMapping> build() {
        Options o = Minecraft.getInstance().options;
        // An IdentityHashMap-backed set accepts null entries, which lets the build add fields that
        // may be unset and drop them at the end.
        Set<KeyMapping> s = Collections.newSetFromMap(new IdentityHashMap<>());
        s.add(o.keyUp);
        s.add(o.keyDown);
        s.add(o.keyLeft);
        s.add(o.keyRight);
        s.add(o.keyJump);
        s.add(o.keyShift);
        s.add(o.keySprint);
        s.add(o.keyInventory);
        s.add(o.keyAttack);
        s.add(o.keyUse);
        s.add(o.keyPickItem);
        s.add(o.keyChat);
        s.add(o.keyCommand);
        s.add(o.keyDrop);
        // movement abilities
        s.add(TelviVelSetup.AQUA_JET_KEY);
        s.add(TelviVelSetup.SUPER_JUMP_KEY);
        s.add(TelviVelSetup.KICK_DASH_KEY);
        s.add(TelviVelSetup.DOUBLE_JUMP_KEY);
        s.add(TelviVelSetup.WALL_KICK_KEY);
        s.add(TelviVelSetup.GROUND_SLAM_KEY);
        // type abilities
        s.add(TelviVelSetup.FLYING_SLOWFALL_KEY);
        s.add(TelviVelSetup.FLYING_GLIDE_KEY);
        s.add(TelviVelSetup.FLYING_HOVER_KEY);
        s.add(TelviVelSetup.FLYING_DASH_KEY);
        s.add(TelviVelSetup.FIRE_IGNITION_KEY);
        s.add(TelviVelSetup.GHOST_ANCHOR_KEY);
        s.add(TelviVelSetup.GHOST_PHASE_KEY);
        s.add(TelviVelSetup.ELECTRIC_SURGE_KEY);
        s.add(TelviVelSetup.ELECTRIC_DYNAMO_KEY);
        s.add(TelviVelSetup.ICE_SCULPT_KEY);
        s.add(TelviVelSetup.ICE_GLACIATE_KEY);
        s.add(TelviVelSetup.PSYCHIC_TELEPORT_KEY);
        s.add(TelviVelSetup.PSYCHIC_CLAIRVOYANCE_KEY);
        s.add(TelviVelSetup.DARK_SHADOWSTEP_KEY);
        s.add(TelviVelSetup.DARK_MATTER_KEY);
        s.add(TelviVelSetup.FAIRY_WISH_KEY);
        s.add(TelviVelSetup.DRAGON_RUSH_KEY);
        s.add(TelviVelSetup.DRAGON_OUTRAGE_KEY);
        s.add(TelviVelSetup.STEEL_METALSENSE_KEY);
        s.add(TelviVelSetup.STEEL_MAGNETRISE_KEY);
        s.add(TelviVelSetup.POISON_SLUDGEBOMB_KEY);
        s.add(TelviVelSetup.ROCK_STONEPATH_KEY);
        s.add(TelviVelSetup.ROCK_BOULDER_KEY);
        s.add(TelviVelSetup.GROUND_DIG_KEY);
        s.add(TelviVelSetup.GROUND_EARTHQUAKE_KEY);
        s.add(TelviVelSetup.BUG_SPIDERCLIMB_KEY);
        s.add(TelviVelSetup.BUG_QUIVERDANCE_KEY);
        s.add(TelviVelSetup.NORMAL_EXTREMESPEED_KEY);
        s.add(TelviVelSetup.NORMAL_METRONOME_KEY);
        s.add(TelviVelSetup.GRASS_SWEET_SCENT_KEY);
        // Adds nothing if the build runs before the combat mappings are registered.
        s.addAll(CombatKeybinds.all());
        s.add(EmoteKeybinds.WHEEL);
        // camera + pokémon send/cycle binds from other mods, matched by mapping name
        Set<String> byName = Set.of("key.sendpokemon", "key.nextpokemon", "key.previouspokemon",
                "key.togglePerspective");
        // keyMappings holds mappings from every mod. Names must match exactly, so an absent mod
        // adds nothing.
        for (KeyMapping km : o.keyMappings) {
            if (byName.contains(km.getName())) s.add(km);
        }
        // Drops the single null left by any field that was still unset.
        s.remove(null);
        return s;
    }
}
