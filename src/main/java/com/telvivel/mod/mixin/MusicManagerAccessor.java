package com.telvivel.mod.mixin;

import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets the client set the {@link MusicManager}'s delay before the next song.
 */
@Mixin(MusicManager.class)
public interface MusicManagerAccessor {

    /**
     * Writing the delay changes how many ticks pass before the music manager starts its next song.
     */
    @Accessor("nextSongDelay")
    void prime$setNextSongDelay(int delay);
}
