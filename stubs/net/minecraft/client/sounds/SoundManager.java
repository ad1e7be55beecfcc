// Stand-in for Minecraft's sound manager: plays nothing, keeps what it was asked to play and
// which of those are still playing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** Every sound asked for, in order. */
    public final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        active.add(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public void stop() {
        active.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** The sound events the resource packs provide, by location. */
    private final java.util.Set<net.minecraft.resources.ResourceLocation> provided = new java.util.HashSet<>();

    /** A resource pack provides the sound event at this location. */
    public void provide(net.minecraft.resources.ResourceLocation location) { provided.add(location); }

    /** The provided sound event at a location, or null when no pack provides it. */
    public net.minecraft.resources.ResourceLocation getSoundEvent(net.minecraft.resources.ResourceLocation location) {
        // Gives back the location itself, unlike Minecraft, which returns the event's
        // WeighedSoundEvents.
        return provided.contains(location) ? location : null;
    }

    /** Stops the sounds of a source (any with a null location). */
    public void stop(net.minecraft.resources.ResourceLocation location, net.minecraft.sounds.SoundSource source) {
        active.removeIf(s -> (location == null || location.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }
}
