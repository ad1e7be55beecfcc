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
}
