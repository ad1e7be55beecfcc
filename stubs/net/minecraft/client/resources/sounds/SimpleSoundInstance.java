// Stand-in for Minecraft's SimpleSoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    public final double x;
    public final double y;
    public final double z;

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        this.location = sound.getLocation();
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        // Keeps only the origin position; Minecraft's UI sound is also marked relative and
        // unattenuated.
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, 0, 0, 0);
    }

    @Override
    public ResourceLocation getLocation() { return location; }

    @Override
    public SoundSource getSource() { return source; }

    @Override
    public float getVolume() { return volume; }

    @Override
    public float getPitch() { return pitch; }

    /**
     * The random is ignored; in Minecraft it drives the sampling of volume and pitch.
     */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch,
                               net.minecraft.util.RandomSource random, double x, double y, double z) {
        this(sound, source, volume, pitch, x, y, z);
    }
}
