package com.telvivel.mod.casino;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

import org.slf4j.Logger;

/**
 * A non-positional music sound that streams a radio station from its URL.
 *
 * <p>It starts silent; its volume is set from outside through {@link #loudness(float)}. It counts as over once it has
 * been ended or when no loudness has been set for a while.
 */
final class RadioSound extends AbstractTickableSoundInstance {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How long without a loudness update before the sound is no longer wanted. */
    private static final long UNWANTED_NANOS = 1_500_000_000L;

    private final String url;

    /**
     * Written from loudness() and read by over(), possibly on different threads, hence volatile.
     */
    private volatile long wanted = System.nanoTime();
    private volatile boolean ended;

    RadioSound(String url) {
        super(SoundEvent.createVariableRangeEvent(DjSound.ID), SoundSource.MUSIC, SoundInstance.createUnseededRandom());
        this.url = url;
        // Relative and without attenuation, the stream plays at the same level wherever the
        // listener stands.
        this.relative = true;
        this.attenuation = Attenuation.NONE;
        this.looping = false;
        this.volume = 0.0F;
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        // Builds a one-entry sound list pointing at DjSound.ID marked as streamed, so the engine
        // calls getStream instead of loading a file buffer.
        WeighedSoundEvents events = new WeighedSoundEvents(DjSound.ID, null);
        this.sound = new Sound(DjSound.ID, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, true,
            false, 16);
        events.addSound(sound);
        return events;
    }

    @Override
    public boolean canStartSilent() {
        // Lets the sound start at volume 0 before any loudness is set.
        return true;
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
        // Opening the connection blocks, so it runs on the IO pool; a failure completes the future
        // exceptionally and the sound does not play.
        return CompletableFuture.supplyAsync(() -> {
            try {
                RadioStream stream = RadioStream.open(url, this);
                LOGGER.info("TelviVel: tuned in to {} ({})", url, stream.getFormat());
                return stream;
            } catch (IOException | RuntimeException | LinkageError e) {
                LOGGER.warn("TelviVel: the radio station {} could not be played", url, e);
                throw new CompletionException(e);
            }
        }, Util.ioPool());
    }

    /** Sets the volume and marks the sound as still wanted. */
    void loudness(float loudness) {
        this.volume = loudness;
        this.wanted = System.nanoTime();
    }

    /** Stops the sound for good. */
    void end() {
        this.ended = true;
        stop();
    }

    /** Whether the sound was ended or has not been given a loudness recently. */
    boolean over() {
        // Over once ended, or once more than 1.5 seconds pass without a loudness call.
        return ended || System.nanoTime() - wanted > UNWANTED_NANOS;
    }

    String url() {return url;}

    /**
     * Volume is changed only through loudness(), so there is nothing to do per tick.
     */
    @Override
    public void tick() {
    }
}
