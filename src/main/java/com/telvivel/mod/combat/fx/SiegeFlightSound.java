package com.telvivel.mod.combat.fx;

/**
 * Client-only flight sound that follows a siege shot, rising in pitch with the shot's flight progress,
 * and stops once the shot bursts or is removed.
 */
final class SiegeFlightSound
        extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {

    /** Pitch at launch. */
    private static final float PITCH_FROM = 0.92f;

    /** Pitch added over the full flight. */
    private static final float PITCH_RISE = 0.34f;

    private final com.telvivel.mod.combat.boss.geo.SiegeShotEntity shot;

    SiegeFlightSound(net.minecraft.sounds.SoundEvent sound,
                     com.telvivel.mod.combat.boss.geo.SiegeShotEntity shot, float volume) {
        // Hostile source with a fresh unseeded random.
        super(sound, net.minecraft.sounds.SoundSource.HOSTILE,
                net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
        this.shot = shot;
        // Plays once with no delay; tick only moves it and changes its pitch.
        this.looping = false;
        this.delay = 0;
        // Linear falloff from a world position, not relative to the listener.
        this.attenuation = net.minecraft.client.resources.sounds.SoundInstance.Attenuation.LINEAR;
        this.relative = false;
        this.volume = volume;
        this.pitch = PITCH_FROM;
        // Starts at the shot so the first frame is heard from the right place.
        this.x = shot.getX();
        this.y = shot.getY();
        this.z = shot.getZ();
    }

    /** Stops the sound. */
    void end() {
        stop();
    }

    @Override
    public void tick() {
        // Checked first so the flight is never read once the shot has burst or is gone.
        if (shot.isRemoved() || shot.hasBurst()) {
            stop();
            return;
        }
        this.x = shot.getX();
        this.y = shot.getY();
        this.z = shot.getZ();
        // progress is clamped, so pitch stays between 0.92 and 1.26, passing 1.09 at mid-flight.
        this.pitch = PITCH_FROM
                + PITCH_RISE * (float) shot.flight().progress(shot.flown(0f));
    }
}
