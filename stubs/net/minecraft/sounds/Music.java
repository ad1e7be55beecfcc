// Stand-in for Minecraft's Music: a track's sound event, delays and whether it cuts off what plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class Music {
    private final Holder<SoundEvent> event;
    private final int minDelay;
    private final int maxDelay;
    private final boolean replaceCurrentMusic;

    public Music(Holder<SoundEvent> event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
        this.event = event;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.replaceCurrentMusic = replaceCurrentMusic;
    }

    public Holder<SoundEvent> getEvent() { return event; }

    public int getMinDelay() { return minDelay; }

    public int getMaxDelay() { return maxDelay; }

    public boolean replaceCurrentMusic() { return replaceCurrentMusic; }
}
