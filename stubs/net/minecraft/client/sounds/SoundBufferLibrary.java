// Stand-in for Minecraft's sound buffer library, which the sound engine hands to a sound's getStream.
package net.minecraft.client.sounds;

/**
 * Empty here; Minecraft's loads and caches sound files.
 */
public class SoundBufferLibrary {
}
