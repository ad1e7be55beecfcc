// Stand-in for Minecraft's music manager: each tick it starts the music the game chose, replacing
// what plays when that music says so (nothing is heard; what plays is kept).
package net.minecraft.client.sounds;

import net.minecraft.sounds.Music;

public class MusicManager {
    private Music playing;

    public void tick(Music wanted) {
        if (wanted == null || wanted == playing) return;
        if (playing == null || wanted.replaceCurrentMusic()) startPlaying(wanted);
    }

    public void startPlaying(Music music) { playing = music; }

    public void stopPlaying() { playing = null; }

    public boolean isPlayingMusic(Music music) { return playing == music; }

    /** The music playing now, or null. */
    public Music playing() { return playing; }

    /** Ticks to wait before the next song starts. */
    private int nextSongDelay = 100;

    /**
     * Stays at 100 here; Minecraft counts it down each tick.
     */
    public int nextSongDelay() { return nextSongDelay; }
}
