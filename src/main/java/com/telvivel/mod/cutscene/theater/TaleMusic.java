package com.telvivel.mod.cutscene.theater;

import com.telvivel.mod.mixin.MusicManagerAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * The tale's own music. One instance at a time; the client's music is held
 * back while it plays.
 */
public final class TaleMusic extends AbstractTickableSoundInstance {

    private static final RandomSource RANDOM = RandomSource.create();

    private static TaleMusic current;

    /**
     * Set while the client's music was held back for the tale; the next
     * selection afterwards draws a fresh delay before the client's music.
     */
    private static boolean gapOwed;

    private float fadeStep;

    private TaleMusic(ResourceLocation id, float volume) {
        super(SoundEvent.createVariableRangeEvent(id), SoundSource.MUSIC, RANDOM);
        this.volume = volume;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.relative = true;
    }

    @Override
    public void tick() {
        // A step of zero means no fade has been asked for; volume is left alone.
        if (fadeStep <= 0.0f) {
            return;
        }
        volume -= fadeStep;
        if (volume <= 0.0f) {
            volume = 0.0f;
            stop();
        }
    }

    /** Starts the tale's music, replacing any of its own still playing. */
    static void start(Minecraft mc, ResourceLocation id, float volume) {
        // Stopping first keeps only one tale instance alive and tracked in current.
        stop(mc);
        current = new TaleMusic(id, volume);
        // Stop the client's music so it does not play under the tale's.
        mc.getMusicManager().stopPlaying();
        mc.getSoundManager().play(current);
    }

    /** Fades the tale's music out over {@code seconds}. */
    static void fadeOut(double seconds) {
        TaleMusic m = current;
        if (m == null) {
            return;
        }
        // Steps are per tick at 20 ticks per second; 2 seconds from volume 1.0 gives 0.025 per
        // tick. At least one tick is used, so zero or negative seconds fade in one tick.
        float step = (float) (m.volume / Math.max(1.0, seconds * 20.0));
        // A later, slower fade never slows one already under way.
        if (step > m.fadeStep) {
            m.fadeStep = step;
        }
    }

    /** Stops the tale's music now. */
    static void stop(Minecraft mc) {
        if (current != null) {
            mc.getSoundManager().stop(current);
        }
        current = null;
    }

    /** While a tale plays, drops every sound other than the tale's music. */
    public static void onPlaySound(PlaySoundEvent event) {
        // The music itself is let through by identity, so only the current instance survives.
        if (WickTheater.isActive() && event.getSound() != current) {
            event.setSound(null);
        }
    }

    /**
     * Keeps the client's music from being selected while the tale's music
     * plays, and afterwards sets a fresh delay before the next track.
     */
    public static void onSelectMusic(SelectMusicEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Vetoing selection only while the tale's sound is still active lets client music return
        // once it ends or is stopped.
        if (current != null && mc.getSoundManager().isActive(current)) {
            event.overrideMusic(null);
            gapOwed = true;
            return;
        }
        // The tale's music has finished, so the reference is cleared.
        current = null;
        if (!gapOwed) {
            return;
        }
        gapOwed = false;
        Music next = event.getMusic();
        if (next != null) {
            // Guards against a max below min, which nextInt would otherwise receive.
            int max = Math.max(next.getMinDelay(), next.getMaxDelay());
            ((MusicManagerAccessor) mc.getMusicManager()).prime$setNextSongDelay(Mth.nextInt(RANDOM, next.getMinDelay(), max));
        }
    }
}
