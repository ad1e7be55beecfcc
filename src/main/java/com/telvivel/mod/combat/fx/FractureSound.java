package com.telvivel.mod.combat.fx;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * A looping positional sound for a fracture. Each tick its volume eases toward a target while
 * pitch and position follow the values given to {@link #target} directly.
 */
final class FractureSound extends AbstractTickableSoundInstance {

    /**
     * Each tick closes 20% of the remaining gap, so about 89% of a volume change is covered within
     * 10 ticks (1 - 0.8^10).
     */
    private static final float VOLUME_EASE = 0.2F;
    private float targetVolume;
    private float targetPitch;
    private double targetX;
    private double targetY;
    private double targetZ;

    FractureSound(SoundEvent event, double x, double y, double z, float volume, float pitch) {
        super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
        // Looping with no delay, played at a world position with linear falloff by distance.
        this.looping = true;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.relative = false;
        this.targetX = x;
        this.x = x;
        this.targetY = y;
        this.y = y;
        this.targetZ = z;
        this.z = z;
        this.volume = volume;
        this.targetVolume = volume;
        this.pitch = pitch;
        this.targetPitch = pitch;
    }

    /**
     * Only stores the targets; they take effect on the next tick.
     */
    void target(float volume, float pitch, double x, double y, double z) {
        this.targetVolume = volume;
        this.targetPitch = pitch;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
    }

    /**
     * Stopping marks the instance as finished, so a stopped sound is not restarted; a replacement
     * needs a new instance.
     */
    void end() {
        this.stop();
    }

    /** Allowed to start while its volume is zero. */
    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        // Ease the volume toward its target; pitch and position follow at once.
        volume += (targetVolume - volume) * VOLUME_EASE;
        pitch = targetPitch;
        x = targetX;
        y = targetY;
        z = targetZ;
    }
}
