// Stand-in for Minecraft's SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    /** How a sound fades with distance. */
    enum Attenuation { NONE, LINEAR }

    static net.minecraft.util.RandomSource createUnseededRandom() {
        return net.minecraft.util.RandomSource.create();
    }

    /** The sounds this instance can play; the engine picks one. */
    default net.minecraft.client.sounds.WeighedSoundEvents resolve(net.minecraft.client.sounds.SoundManager manager) {
        return null;
    }

    /** Whether the sound may start while its volume is 0. */
    default boolean canStartSilent() {
        return false;
    }

    /** The streamed audio of a file sound, as the engine asks for it. */
    default java.util.concurrent.CompletableFuture<net.minecraft.client.sounds.AudioStream> getStream(
            net.minecraft.client.sounds.SoundBufferLibrary buffers, Sound sound, boolean looping) {
        // Fails at once here, unlike Minecraft, which asks the buffer library for the file's
        // stream.
        return java.util.concurrent.CompletableFuture.failedFuture(new java.io.IOException("No stream for " + getLocation()));
    }
}
