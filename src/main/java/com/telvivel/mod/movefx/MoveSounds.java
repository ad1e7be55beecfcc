package com.telvivel.mod.movefx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-owned move sound playback. Short sounds play as plain one-shots; long ones are tracked against the
 * object that owns them and stopped once an owning {@link MoveFx} is no longer live.
 *
 * <p>The split is by the length heard once pitch is applied: the same clip at a lower pitch lasts longer.
 */
final class MoveSounds {

    /** At or above this perceived length (in seconds) a sound is tracked as sustained. */
    private static final float SUSTAINED_SECONDS = 2.0f;

    /** A tracked sustained sound and the tick it ends on. */
    private record Sustained(Object owner, String path, SimpleSoundInstance instance, int endsAtTick) {}

    private static final List<Sustained> LIVE = new ArrayList<>();

    /** Play under the neutral sound category. */
    static void play(Object owner, Vec3 at, SoundEvent event, float volume, float pitch) {
        play(owner, at, event, SoundSource.NEUTRAL, volume, pitch);
    }

    /** Play under the given sound category. */
    static void play(Object owner, Vec3 at, SoundEvent event, SoundSource category, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // The clamped pitch both sizes the length and is what the tracked instance plays at.
        // Example: a 1.2 s clip at pitch 0.5 lasts 2.4 s and is sustained; at 1.0 it is a
        // one-shot.
        float played = Mth.clamp(pitch, 0.5f, 2.0f);
        float seconds = MoveSoundLengths.seconds(event) / played;
        if (seconds < SUSTAINED_SECONDS) {
            // One-shots get the unclamped pitch and are not tracked, so they are never stopped
            // early.
            mc.level.playLocalSound(at.x, at.y, at.z, event, category, volume, pitch, false);
            return;
        }
        /// Keyed by owner and path: a copy still running for the same owner is not started again.
        String path = event.getLocation().getPath();
        for (Sustained s : LIVE) {
            // Compared against this class's own tick counter, not game time.
            if (s.owner == owner && s.path.equals(path) && s.endsAtTick > now) return;
        }
        SimpleSoundInstance instance = new SimpleSoundInstance(event, category, volume, played,
                RandomSource.create(mc.level.random.nextLong()), at.x, at.y, at.z);
        mc.getSoundManager().play(instance);

        // Caps tracked sounds at 64; the oldest is stopped, not just forgotten.
        if (LIVE.size() >= 64) mc.getSoundManager().stop(LIVE.remove(0).instance);
        // Seconds become ticks at 20 per second, rounded up: 2.4 s ends 48 ticks from now.
        LIVE.add(new Sustained(owner, path, instance, now + Mth.ceil(seconds * 20.0f)));
    }

    /// Tick counter the sustained-sound expiries are kept on.
    private static int now;

    /** Drop sounds that have run out. A sound whose owning effect is no longer live is dropped too, and
     *  stopped unless no more than 50 ticks of it remain. */
    static void tick() {
        // Counts calls to tick, advancing once per renderer tick regardless of level state.
        now++;
        if (LIVE.isEmpty()) return;
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        LIVE.removeIf(s -> {
            if (s.endsAtTick <= now) return true;
            Object owner = s.owner;
            // Owners that are not MoveFx are never considered live, so their sound is dropped from
            // tracking on the next tick.
            if (owner instanceof MoveFx fx && MoveFxRenderer.isLive(fx)) return false;
            // With 50 ticks or less left the sound is let finish untracked rather than cut off.
            if (s.endsAtTick - now > 50) sounds.stop(s.instance);
            return true;
        });
    }

    /** World teardown: stop every sustained sound. */
    static void clear() {
        if (LIVE.isEmpty()) return;
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (Sustained s : LIVE) sounds.stop(s.instance);
        LIVE.clear();
    }
}
