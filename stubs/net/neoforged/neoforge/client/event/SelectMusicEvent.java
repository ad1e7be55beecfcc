// Stand-in for NeoForge's event (game bus) in which the music to play is chosen each tick.
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;

public class SelectMusicEvent extends Event {
    private final Music originalMusic;
    private Music music;

    public SelectMusicEvent(Music music) {
        this.originalMusic = music;
        this.music = music;
    }

    public Music getMusic() { return music; }

    /**
     * Only sets the music; NeoForge's overrideMusic also cancels the event so later listeners
     * cannot change it.
     */
    public void overrideMusic(Music music) { this.music = music; }
}
