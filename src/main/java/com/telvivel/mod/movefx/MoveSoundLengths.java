package com.telvivel.mod.movefx;

import java.util.Map;

import net.minecraft.sounds.SoundEvent;

/**
 * How long the game's clip behind a sound event lasts at pitch 1, in seconds (the longest of
 * its variants), for the long clips the move effects play: a sound at or past two seconds is
 * tracked and can be stopped with its effect, and a field's sound bed restarts on its length.
 * Sounds not listed are short one-shots and read 0.
 */
final class MoveSoundLengths {
    private MoveSoundLengths() {}

    private static final Map<String, Float> SECONDS = Map.ofEntries(
            Map.entry("block.amethyst_block.chime", 2.2f),
            Map.entry("block.amethyst_block.resonate", 2.5f),
            Map.entry("block.beacon.activate", 3.2f),
            Map.entry("block.beacon.ambient", 6.9f),
            Map.entry("block.beacon.deactivate", 3.0f),
            Map.entry("block.beehive.work", 2.6f),
            Map.entry("block.bell.resonate", 4.5f),
            Map.entry("block.bubble_column.upwards_ambient", 2.0f),
            Map.entry("block.bubble_column.whirlpool_ambient", 2.0f),
            Map.entry("block.conduit.activate", 4.1f),
            Map.entry("block.conduit.ambient", 7.0f),
            Map.entry("block.conduit.deactivate", 3.2f),
            Map.entry("block.fire.ambient", 3.0f),
            Map.entry("block.lava.ambient", 3.0f),
            Map.entry("block.portal.travel", 4.6f),
            Map.entry("block.sculk_shrieker.shriek", 2.6f),
            Map.entry("block.vault.ambient", 2.5f),
            Map.entry("entity.breeze.idle_air", 2.4f),
            Map.entry("entity.breeze.idle_ground", 2.4f),
            Map.entry("entity.elder_guardian.curse", 2.6f),
            Map.entry("entity.ender_dragon.growl", 4.0f),
            Map.entry("entity.lightning_bolt.thunder", 6.5f),
            Map.entry("entity.warden.roar", 4.2f),
            Map.entry("entity.wither.spawn", 6.6f),
            Map.entry("item.elytra.flying", 10.0f),
            Map.entry("ui.toast.challenge_complete", 3.5f),
            Map.entry("weather.rain", 4.8f),
            Map.entry("weather.rain.above", 4.8f));

    /** The clip's length in seconds at pitch 1, or 0 for a short or unknown sound. */
    static float seconds(SoundEvent event) {
        if (event == null) return 0f;
        return SECONDS.getOrDefault(event.getLocation().getPath(), 0f);
    }
}
