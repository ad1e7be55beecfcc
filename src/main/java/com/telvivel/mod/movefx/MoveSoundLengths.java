package com.telvivel.mod.movefx;

import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * How long the game's clip behind a sound event lasts at pitch 1, in seconds (the longest of
 * its variants), for the long clips the move effects play: a sound at or past two seconds is
 * tracked and can be stopped with its effect, and a field's sound bed restarts on its length.
 * Sounds not listed are short one-shots and read 0.
 */
final class MoveSoundLengths {
    private MoveSoundLengths() {}

    /**
     * Map.ofEntries fails at class load on a duplicate or null entry, and the map is immutable.
     * Entries at exactly 2.0 still count as long clips to track.
     */
    private static final Map<SoundEvent, Float> SECONDS = Map.ofEntries(
            Map.entry(SoundEvents.AMETHYST_BLOCK_CHIME, 2.2f),
            Map.entry(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.5f),
            Map.entry(SoundEvents.BEACON_ACTIVATE, 3.2f),
            Map.entry(SoundEvents.BEACON_AMBIENT, 6.9f),
            Map.entry(SoundEvents.BEACON_DEACTIVATE, 3.0f),
            Map.entry(SoundEvents.BEEHIVE_WORK, 2.6f),
            Map.entry(SoundEvents.BELL_RESONATE, 4.5f),
            Map.entry(SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 2.0f),
            Map.entry(SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, 2.0f),
            Map.entry(SoundEvents.CONDUIT_ACTIVATE, 4.1f),
            Map.entry(SoundEvents.CONDUIT_AMBIENT, 7.0f),
            Map.entry(SoundEvents.CONDUIT_DEACTIVATE, 3.2f),
            Map.entry(SoundEvents.FIRE_AMBIENT, 3.0f),
            Map.entry(SoundEvents.LAVA_AMBIENT, 3.0f),
            Map.entry(SoundEvents.PORTAL_TRAVEL, 4.6f),
            Map.entry(SoundEvents.SCULK_SHRIEKER_SHRIEK, 2.6f),
            Map.entry(SoundEvents.VAULT_AMBIENT, 2.5f),
            Map.entry(SoundEvents.BREEZE_IDLE_AIR, 2.4f),
            Map.entry(SoundEvents.BREEZE_IDLE_GROUND, 2.4f),
            Map.entry(SoundEvents.ELDER_GUARDIAN_CURSE, 2.6f),
            Map.entry(SoundEvents.ENDER_DRAGON_GROWL, 4.0f),
            Map.entry(SoundEvents.LIGHTNING_BOLT_THUNDER, 6.5f),
            Map.entry(SoundEvents.WARDEN_ROAR, 4.2f),
            Map.entry(SoundEvents.WITHER_SPAWN, 6.6f),
            Map.entry(SoundEvents.ELYTRA_FLYING, 10.0f),
            Map.entry(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 3.5f),
            Map.entry(SoundEvents.WEATHER_RAIN, 4.8f),
            Map.entry(SoundEvents.WEATHER_RAIN_ABOVE, 4.8f));

    /** The clip's length in seconds at pitch 1, or 0 for a short or unknown sound. */
    static float seconds(SoundEvent event) {
        // Maps from Map.ofEntries throw on a null lookup key, so null has to be answered here
        // before the lookup.
        if (event == null) return 0f;
        return SECONDS.getOrDefault(event, 0f);
    }
}
