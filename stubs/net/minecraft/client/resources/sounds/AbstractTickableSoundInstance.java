// Stand-in for Minecraft's tickable sound instance.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance {
}
