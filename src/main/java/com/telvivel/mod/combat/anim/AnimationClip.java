package com.telvivel.mod.combat.anim;

import java.util.EnumMap;
import java.util.Map;

/**
 * An animation clip: a small set of {@link Keyframe}s per biped rotation channel, lerped
 * over a fixed tick duration and enveloped by a blend-in/blend-out ramp so stances
 * never pop into or out of the clip. Output is an additive rotation in radians.
 */
public final class AnimationClip {

    /** The biped rotation channels a clip can drive. */
    public enum Channel {
        RIGHT_ARM_X, RIGHT_ARM_Y, RIGHT_ARM_Z,
        LEFT_ARM_X, LEFT_ARM_Y, LEFT_ARM_Z,
        RIGHT_LEG_X, LEFT_LEG_X,
        BODY_X, BODY_Y,
        HEAD_X
    }

    private final int durationTicks;
    /** Blend window at each end, in ticks — the stance eases in/out over this. */
    private final float blendTicks;
    private final Map<Channel, Keyframe[]> channels;

    public record Keyframe(float tick, float radians) {}

    private AnimationClip(int durationTicks, float blendTicks, Map<Channel, Keyframe[]> channels) {
        this.durationTicks = durationTicks;
        this.blendTicks = blendTicks;
        this.channels = channels;
    }

    public int durationTicks() {
        return durationTicks;
    }

    /** Additive rotation for {@code channel} at {@code time} ticks (0 outside [0, duration]). */
    public float sample(Channel channel, float time) {
        Keyframe[] frames = channels.get(channel);
        // Outside [0, duration] the clip contributes no rotation at all.
        if (frames == null || time < 0 || time > durationTicks) return 0f;
        return interpolate(frames, time) * envelope(time);
    }

    /** Smoothstep blend-in at the start, blend-out at the end — no authored edge pops. */
    private float envelope(float time) {
        // Example with duration 20 and blend 2: at time 1, in = 0.5 and smoothstep gives 0.5; at
        // time 10, in and out are both 1, so the weight is 1. At either end the weight is 0.
        float in = Math.min(1f, time / blendTicks);
        float out = Math.min(1f, (durationTicks - time) / blendTicks);
        float t = Math.min(in, out);
        return t * t * (3f - 2f * t);
    }

    private static float interpolate(Keyframe[] frames, float time) {
        // Before the first key the first value is held; past the last key, the last value. Keys
        // are read as ascending by tick.
        if (time <= frames[0].tick()) return frames[0].radians();
        for (int i = 1; i < frames.length; i++) {
            if (time <= frames[i].tick()) {
                Keyframe a = frames[i - 1];
                Keyframe b = frames[i];
                // Linear fraction between the two keys: with keys at 5 and 9 and time 7, the
                // fraction is 0.5.
                float t = (time - a.tick()) / (b.tick() - a.tick());
                return a.radians() + (b.radians() - a.radians()) * t;
            }
        }
        return frames[frames.length - 1].radians();
    }

    public static Builder builder(int durationTicks) {
        return new Builder(durationTicks);
    }

    /** Authoring endpoint: chain {@code channel(...)} keyframes, then {@code build()}. */
    public static final class Builder {
        private final int durationTicks;
        /**
         * Blend window used when blend() is never called.
         */
        private float blendTicks = 2f;
        private final Map<Channel, Keyframe[]> channels = new EnumMap<>(Channel.class);

        private Builder(int durationTicks) {
            this.durationTicks = durationTicks;
        }

        public Builder blend(float ticks) {
            this.blendTicks = ticks;
            return this;
        }

        public Builder channel(Channel channel, Keyframe... frames) {
            // The given frames array is stored as is, and a second call for the same channel
            // replaces it.
            channels.put(channel, frames);
            return this;
        }

        public AnimationClip build() {
            return new AnimationClip(durationTicks, blendTicks, channels);
        }
    }

    public static Keyframe kf(float tick, float radians) {
        return new Keyframe(tick, radians);
    }
}
