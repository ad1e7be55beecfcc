package com.telvivel.mod.combat.fx;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * A looping ambient hum placed at the rift, whose volume can be changed while it plays.
 */
final class SpiritRiftHum extends AbstractTickableSoundInstance {

    private float target;

    SpiritRiftHum(SoundEvent event, double x, double y, double z, float volume) {
        // An unseeded random is passed, so volume and pitch come only from the fields set here.
        super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
        this.looping = true;
        this.delay = 0;
        this.attenuation = Attenuation.LINEAR;
        this.relative = false;
        this.x = x; this.y = y; this.z = z;
        this.volume = volume;
        this.target = volume;
    }

    /** Volume to apply on the next tick. */
    void target(float volume) { this.target = volume; }

    /** Stops the sound. */
    void end() { this.stop(); }

    /**
     * Allowed to start at zero volume, so a hum can be created silent and raised later through
     * target.
     */
    @Override
    public boolean canStartSilent() { return true; }

    /**
     * The volume jumps to the target on the next tick, so any fade has to come from the caller
     * stepping target over several ticks.
     */
    @Override
    public void tick() {
        // Applied directly, without smoothing.
        this.volume = target;
    }
}
