// Stand-in for Minecraft's Sound: one sound file of an event, and how it is played.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

public class Sound {
    public enum Type { FILE, SOUND_EVENT }

    private final ResourceLocation location;
    private final Type type;
    private final boolean stream;

    /**
     * Drops volume, pitch, weight, preload and attenuation distance, which Minecraft's Sound
     * keeps.
     */
    public Sound(ResourceLocation location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type, boolean stream,
            boolean preload, int attenuationDistance) {
        this.location = location;
        this.type = type;
        this.stream = stream;
    }

    public ResourceLocation getLocation() { return location; }
}
