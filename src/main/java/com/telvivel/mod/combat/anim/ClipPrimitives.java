package com.telvivel.mod.combat.anim;

/**
 * Motion primitives shared across the clip library. These are deliberately low-level
 * and generic: callers pick one and fill in their own concrete angles and timings, so
 * the motion vocabulary lives in one place.
 *
 * <p>Every primitive here returns a normal additive pose clip — see
 * {@link AnimationClip} for how clips are sampled and blended.
 */
public final class ClipPrimitives {

    private ClipPrimitives() {}

    /**
     * A melee swing: swings the right arm, counters with the left, and twists the
     * torso through the hit. The impact frame always lands at 45% of the way through.
     */
    public static AnimationClip strike(int duration, float blend, float armPeak, float bodyTwist) {
        // Key times scale with duration: at 20 ticks the windup is at 5 and the impact at 9. Every
        // channel starts and ends at 0, so the pose rests neutral at both ends.
        float windup = duration * 0.25f;
        float impact = duration * 0.45f;
        return AnimationClip.builder(duration).blend(blend)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(windup, armPeak * 0.25f),
                        AnimationClip.kf(impact, armPeak), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.BODY_Y,
                        AnimationClip.kf(0, 0), AnimationClip.kf(windup, bodyTwist * 0.5f),
                        AnimationClip.kf(impact, -bodyTwist), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(impact, -armPeak * 0.25f),
                        AnimationClip.kf(duration, 0))
                .build();
    }

    /**
     * A ranged shot: draw the working arm, hold, release — a brief counter-lean on
     * release sells the recoil.
     */
    public static AnimationClip shot(int duration, float blend, float armPeak, float recoil) {
        // The release is at 35% of the duration; the hold key sits a fixed 2 ticks later. At 20
        // ticks, the release is at 7 and the hold at 9.
        float release = duration * 0.35f;
        return AnimationClip.builder(duration).blend(blend)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(release, armPeak),
                        AnimationClip.kf(release + 2, armPeak * 0.9f), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(release, -recoil),
                        AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(release, armPeak * 0.3f),
                        AnimationClip.kf(duration, 0))
                .build();
    }

    /**
     * A burst: crouch in, then flare both arms up and outward, and settle.
     * Symmetric by construction.
     */
    public static AnimationClip burst(int duration, float blend, float peak, float crouch) {
        // At 20 ticks the gather is at 7 and the flare at 11. Both arms share the same X keys,
        // while the Z keys mirror at ±0.9, which makes the pose symmetric.
        float gather = duration * 0.35f;
        float flare = duration * 0.55f;
        return AnimationClip.builder(duration).blend(blend)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(gather, crouch),
                        AnimationClip.kf(flare, peak), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(gather, crouch),
                        AnimationClip.kf(flare, peak), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0), AnimationClip.kf(flare, 0.9f), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0), AnimationClip.kf(flare, -0.9f), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(gather, crouch * 0.5f),
                        AnimationClip.kf(flare, -0.15f), AnimationClip.kf(duration, 0))
                .build();
    }

    /**
     * A guard raise: arms cross into a block on the set, held, and released on the tail.
     */
    public static AnimationClip guard(int duration, float blend, float crossX, float crossY) {
        // At 20 ticks the set is at 4 and the release at 16. The Y keys take opposite signs per
        // arm, so the arms cross, and every pose is held flat between the set and the release.
        float set = duration * 0.20f;
        float release = duration * 0.80f;
        return AnimationClip.builder(duration).blend(blend)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(set, crossX),
                        AnimationClip.kf(release, crossX), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(set, crossX),
                        AnimationClip.kf(release, crossX), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y,
                        AnimationClip.kf(0, 0), AnimationClip.kf(set, -crossY),
                        AnimationClip.kf(release, -crossY), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y,
                        AnimationClip.kf(0, 0), AnimationClip.kf(set, crossY),
                        AnimationClip.kf(release, crossY), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(set, 0.2f),
                        AnimationClip.kf(release, 0.2f), AnimationClip.kf(duration, 0))
                .build();
    }

    /**
     * A forward dash: lean into it and throw the arms back. Pose only — this never
     * moves the player.
     */
    public static AnimationClip dash(int duration, float blend, float lean, float armsBack) {
        // The commit is at 25% and the carry at 75%. The Z spread is a fixed ±0.5 that ignores the
        // arguments.
        float commit = duration * 0.25f;
        float carry = duration * 0.75f;
        return AnimationClip.builder(duration).blend(blend)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(commit, armsBack),
                        AnimationClip.kf(carry, armsBack * 0.8f), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(commit, armsBack),
                        AnimationClip.kf(carry, armsBack * 0.8f), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0), AnimationClip.kf(commit, 0.5f), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0), AnimationClip.kf(commit, -0.5f), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(commit, lean),
                        AnimationClip.kf(carry, lean * 0.85f), AnimationClip.kf(duration, 0))
                .build();
    }

    /**
     * A two-handed ground slam: raise high, crash down, and a small whole-body
     * follow-through.
     */
    public static AnimationClip slam(int duration, float blend, float windup, float followBody) {
        // The apex is at 35% and the crash at 55%. The arms always drop to a fixed −0.3 at the
        // crash, whatever windup is.
        float apex = duration * 0.35f;
        float crash = duration * 0.55f;
        return AnimationClip.builder(duration).blend(blend)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(apex, windup),
                        AnimationClip.kf(crash, -0.3f), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(apex, windup),
                        AnimationClip.kf(crash, -0.3f), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(apex, -0.2f),
                        AnimationClip.kf(crash, followBody), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(crash, followBody * 0.6f),
                        AnimationClip.kf(duration, 0))
                .build();
    }

    /**
     * A channeled/sustained cast: both arms out and up, held for most of the clip,
     * with a matching head tilt so the caster visibly focuses on the working.
     */
    public static AnimationClip channel(int duration, float blend, float raiseX, float spreadZ, float headTilt) {
        // At 40 ticks, the pose is raised by 16 and held until 32. The Z spread mirrors by sign
        // per arm, and the body lean is a fixed −0.1.
        float raised = duration * 0.40f;
        float hold = duration * 0.80f;
        return AnimationClip.builder(duration).blend(blend)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(raised, raiseX),
                        AnimationClip.kf(hold, raiseX), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(raised, raiseX),
                        AnimationClip.kf(hold, raiseX), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0), AnimationClip.kf(raised, spreadZ),
                        AnimationClip.kf(hold, spreadZ), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0), AnimationClip.kf(raised, -spreadZ),
                        AnimationClip.kf(hold, -spreadZ), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(raised, headTilt),
                        AnimationClip.kf(hold, headTilt), AnimationClip.kf(duration, 0))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0), AnimationClip.kf(raised, -0.1f),
                        AnimationClip.kf(hold, -0.1f), AnimationClip.kf(duration, 0))
                .build();
    }
}
