// Stand-in for Minecraft's tickable sound instance: a sound that the engine ticks while it plays,
// until it stops itself.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance implements SoundInstance {

    protected final net.minecraft.resources.ResourceLocation location;
    protected final net.minecraft.sounds.SoundSource source;
    protected final net.minecraft.util.RandomSource random;
    protected Sound sound;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected boolean relative;
    protected Attenuation attenuation = Attenuation.LINEAR;
    private boolean stopped;

    protected AbstractTickableSoundInstance(net.minecraft.sounds.SoundEvent event, net.minecraft.sounds.SoundSource source,
            net.minecraft.util.RandomSource random) {
        this.location = event.getLocation();
        this.source = source;
        this.random = random;
    }

    @Override public net.minecraft.resources.ResourceLocation getLocation() { return location; }

    @Override public net.minecraft.sounds.SoundSource getSource() { return source; }

    /**
     * Returns the stored volume as is; Minecraft scales it by a sample of the chosen Sound's own
     * volume, and scales pitch the same way.
     */
    @Override public float getVolume() { return volume; }

    @Override public float getPitch() { return pitch; }

    public Sound getSound() { return sound; }

    protected final void stop() { stopped = true; }

    /** Called each tick while the sound plays. */
    public abstract void tick();
}
