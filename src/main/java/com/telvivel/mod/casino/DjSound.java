package com.telvivel.mod.casino;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

/** The booth's current track, streamed from a file and started partway in. */
final class DjSound extends AbstractTickableSoundInstance {

    static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("telvivel", "casino.dj");

    private final Path file;
    private final double from;
    /** When the sound was cued, in nanoseconds. */
    private final long cued = System.nanoTime();

    DjSound(Path file, double from) {
        super(SoundEvent.createVariableRangeEvent(ID), SoundSource.MUSIC, SoundInstance.createUnseededRandom());
        this.file = file;
        this.from = from;
        // Relative with no attenuation, so the music sounds the same wherever the listener stands.
        this.relative = true;
        this.attenuation = Attenuation.NONE;
        this.looping = false;
        // Starts silent; loudness() raises it, which canStartSilent allows.
        this.volume = 0;
    }

    /** Resolves to a single streamed file sound, so the engine asks getStream for its audio. */
    @Override
    public WeighedSoundEvents resolve(SoundManager soundManager) {
        WeighedSoundEvents sounds = new WeighedSoundEvents(ID, null);
        // A streamed FILE sound, so the engine calls getStream instead of loading a whole buffer.
        this.sound = new Sound(ID, ConstantFloat.of(1), ConstantFloat.of(1), 1, Sound.Type.FILE, true, false, 16);
        sounds.addSound(sound);
        return sounds;
    }

    /** Plays even while the volume is still zero. */
    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
        // Opening and decoding run off the sound thread; an IO failure surfaces as a failed
        // future.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Seeking stream = new Seeking(
                    new JOrbisAudioStream(new BufferedInputStream(Files.newInputStream(file), 65536)), this);
                stream.placed = true;
                stream.skip();
                return (AudioStream) stream;
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.backgroundExecutor());
    }

    void loudness(float loudness) {
        this.volume = loudness;
    }

    void end() {
        stop();
    }

    @Override
    public void tick() {
        // Nothing to update per tick; the volume is set through loudness().
    }

    private double now() {
        // The track position now: the start offset plus real time since cueing, so delay in
        // opening the stream is skipped too.
        return from + (System.nanoTime() - cued) / 1_000_000_000.0;
    }

    /** Skips a freshly opened stream ahead to the current playback position. */
    private static final class Seeking implements AudioStream {
        private final JOrbisAudioStream in;
        private final DjSound sound;
        private boolean placed;

        Seeking(JOrbisAudioStream in, DjSound sound) {
            this.in = in;
            this.sound = sound;
        }

        @Override
        public AudioFormat getFormat() {
            return in.getFormat();
        }

        @Override
        public ByteBuffer read(int size) throws IOException {
            // The skip runs once, before the first read; getStream normally performs it in the background.
            if (!placed) {
                placed = true;
                skip();
            }
            return in.read(size);
        }

        /** The decoder will not jump, but it will count: advance the samples we must pass and throw them away. */
        private void skip() throws IOException {
            AudioFormat format = in.getFormat();
            // Decoded floats arrive one per channel, so a second is rate times channels samples:
            // 44100 Hz stereo is 88200.
            double perSecond = format.getSampleRate() * format.getChannels();
            long[] passed = { 0 };
            FloatConsumer count = sample -> passed[0]++;
            // The target is re-read each chunk, so it keeps up with time spent decoding; running
            // out of file just stops the skip.
            while (passed[0] < sound.now() * perSecond) {
                if (!in.readChunk(count)) return;
            }
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
