package com.telvivel.mod.combat.anim;

/**
 * Authors combat animation clips as plain data: length, blend weight, and keyframes
 * per pose channel.
 */
public final class CombatAnimations {

    /** NPC clips: strike, bolt, gap close, ward and ultimate. */
    private static void registerNpcClips() {
        // Every channel in these clips starts at 0 at time 0 and ends at 0 at the clip length, so
        // the pose returns to rest when the clip ends. Each channel's last keyframe time equals
        // the length passed to builder; keep them equal when changing a length. Here the arm
        // swings to -1.9 by tick 3 and eases to -1.5 by tick 5, with a small body twist over the
        // same span.
        register("type.npc_strike", AnimationClip.builder(10).blend(1.5F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(3.0F, -1.9F),
                AnimationClip.kf(5.0F, -1.5F),
                AnimationClip.kf(10.0F, 0.0F))
            .channel(AnimationClip.Channel.BODY_Y,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(3.0F, -0.3F),
                AnimationClip.kf(10.0F, 0.0F))
            .build());
        // The arm holds close to -1.5 between ticks 4 and 8 (it drifts from -1.55 to -1.5) while
        // the body leans slightly forward, then both return to 0 at tick 12.
        register("type.npc_bolt", AnimationClip.builder(12).blend(1.5F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(4.0F, -1.55F),
                AnimationClip.kf(8.0F, -1.5F),
                AnimationClip.kf(12.0F, 0.0F))
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(4.0F, 0.15F),
                AnimationClip.kf(12.0F, 0.0F))
            .build());
        // Body and both arms share the same key times (5 and 12), so they move as one. The arms
        // use positive pitch here, unlike the strike and bolt.
        register("type.npc_gap_close", AnimationClip.builder(12).blend(1.5F)
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(5.0F, 0.5F),
                AnimationClip.kf(12.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(5.0F, 0.6F),
                AnimationClip.kf(12.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(5.0F, 0.6F),
                AnimationClip.kf(12.0F, 0.0F))
            .build());
        // Each channel holds its value from tick 4 to tick 12, giving an eight-tick held pose
        // inside a 16-tick clip. The arm Y values mirror each other (-0.7 and 0.7). This clip uses
        // the largest blend of the NPC set.
        register("type.npc_ward", AnimationClip.builder(16).blend(2.5F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(4.0F, -1.3F),
                AnimationClip.kf(12.0F, -1.3F),
                AnimationClip.kf(16.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Y,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(4.0F, -0.7F),
                AnimationClip.kf(12.0F, -0.7F),
                AnimationClip.kf(16.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(4.0F, -1.3F),
                AnimationClip.kf(12.0F, -1.3F),
                AnimationClip.kf(16.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_Y,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(4.0F, 0.7F),
                AnimationClip.kf(12.0F, 0.7F),
                AnimationClip.kf(16.0F, 0.0F))
            .build());
        // Both arms first pull back to 0.6 at tick 6, then swing through to -2.6 at tick 10, a
        // change of 3.2 in four ticks. The Z rolls mirror each other (1.1 and -1.1), and the body
        // lean follows the same wind-up and swing.
        register("type.npc_ultimate", AnimationClip.builder(18).blend(2.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, 0.6F),
                AnimationClip.kf(10.0F, -2.6F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, 0.6F),
                AnimationClip.kf(10.0F, -2.6F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, 1.1F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, -1.1F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, 0.4F),
                AnimationClip.kf(10.0F, -0.2F),
                AnimationClip.kf(18.0F, 0.0F))
            .build());
    }

    /** Eighteen unison clips, one per element type. */
    private static void registerUnisonClips() {
        // The arms peak at different times (tick 9 for the right, tick 11 for the left), which
        // staggers the swing. The body draws back to -0.2 before leaning to 0.5.
        register("type.uni_fighting", AnimationClip.builder(18).blend(2.0F)
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(5.0F, -0.2F),
                AnimationClip.kf(9.0F, 0.5F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(9.0F, -2.1F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(11.0F, -1.6F),
                AnimationClip.kf(18.0F, 0.0F))
            .build());
        // Right-arm pitch holds at -2.4 from tick 8 to tick 16. Only the right arm, its roll and
        // the head move in this clip.
        register("type.uni_psychic", AnimationClip.builder(22).blend(3.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -2.4F),
                AnimationClip.kf(16.0F, -2.4F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, 0.3F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.HEAD_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -0.3F),
                AnimationClip.kf(22.0F, 0.0F))
            .build());
        // Both arms rise to -3.0 and then swing past rest to 1.0 at tick 12 before settling back
        // to 0.
        register("type.uni_flying", AnimationClip.builder(20).blend(2.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(7.0F, -3.0F),
                AnimationClip.kf(12.0F, 1.0F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(7.0F, -3.0F),
                AnimationClip.kf(12.0F, 1.0F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(12.0F, 0.4F),
                AnimationClip.kf(20.0F, 0.0F))
            .build());
        // This clip has the same arm shape as ice, except ice uses 0.7 at tick 10 and has no body
        // channel.
        register("type.uni_ground", AnimationClip.builder(20).blend(2.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, -1.4F),
                AnimationClip.kf(10.0F, 0.6F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, -1.4F),
                AnimationClip.kf(10.0F, 0.6F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, 0.4F),
                AnimationClip.kf(20.0F, 0.0F))
            .build());
        // The arms wind back to 0.5 first and then swing to -1.7, like a shorter form of the NPC
        // ultimate.
        register("type.uni_rock", AnimationClip.builder(18).blend(2.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, 0.5F),
                AnimationClip.kf(10.0F, -1.7F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, 0.5F),
                AnimationClip.kf(10.0F, -1.7F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, 0.3F),
                AnimationClip.kf(18.0F, 0.0F))
            .build());
        // The arm Z values mirror each other at each key (1.2 against -1.2, and 0.3 against -0.3).
        register("type.uni_ghost", AnimationClip.builder(22).blend(3.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.5F),
                AnimationClip.kf(16.0F, -1.1F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, 1.2F),
                AnimationClip.kf(16.0F, 0.3F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.5F),
                AnimationClip.kf(16.0F, -1.1F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.2F),
                AnimationClip.kf(16.0F, -0.3F),
                AnimationClip.kf(22.0F, 0.0F))
            .build());
        // Both arms hold -1.6 from tick 8 to tick 16.
        register("type.uni_fire", AnimationClip.builder(20).blend(2.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.6F),
                AnimationClip.kf(16.0F, -1.6F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.6F),
                AnimationClip.kf(16.0F, -1.6F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, 0.2F),
                AnimationClip.kf(20.0F, 0.0F))
            .build());
        // The body twists one way to 0.5 and then the other way to -0.5 before settling, so BODY_Y
        // passes through 0 mid-clip.
        register("type.uni_water", AnimationClip.builder(20).blend(2.5F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.9F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, 0.9F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.BODY_Y,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(5.0F, 0.5F),
                AnimationClip.kf(14.0F, -0.5F),
                AnimationClip.kf(20.0F, 0.0F))
            .build());
        // The arm Z values mirror each other. Every channel peaks at tick 10 of 22.
        register("type.uni_grass", AnimationClip.builder(22).blend(3.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, -2.5F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, -2.5F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, 1.2F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, -1.2F),
                AnimationClip.kf(22.0F, 0.0F))
            .build());
        // This clip has the same key values as the NPC bolt, stretched to 18 ticks with keys at 8
        // and 14.
        register("type.uni_electric", AnimationClip.builder(18).blend(2.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.55F),
                AnimationClip.kf(14.0F, -1.5F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, 0.15F),
                AnimationClip.kf(18.0F, 0.0F))
            .build());
        // The arms swing past rest to 0.7 after pitching to -1.4.
        register("type.uni_ice", AnimationClip.builder(20).blend(2.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, -1.4F),
                AnimationClip.kf(10.0F, 0.7F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, -1.4F),
                AnimationClip.kf(10.0F, 0.7F),
                AnimationClip.kf(20.0F, 0.0F))
            .build());
        // The arms hold -1.1 from tick 8 to tick 16, while the roll has a single peak at tick 8.
        register("type.uni_poison", AnimationClip.builder(20).blend(3.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.1F),
                AnimationClip.kf(16.0F, -1.1F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, 1.4F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.1F),
                AnimationClip.kf(16.0F, -1.1F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.4F),
                AnimationClip.kf(20.0F, 0.0F))
            .build());
        // Both arms ease from -1.7 to -1.0 rather than holding.
        register("type.uni_bug", AnimationClip.builder(20).blend(2.5F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(7.0F, -1.7F),
                AnimationClip.kf(14.0F, -1.0F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(7.0F, -1.7F),
                AnimationClip.kf(14.0F, -1.0F),
                AnimationClip.kf(20.0F, 0.0F))
            .build());
        // The arms and body pitch positive while the Z rolls mirror each other, and every channel
        // peaks at tick 8.
        register("type.uni_dragon", AnimationClip.builder(20).blend(2.5F)
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, 0.5F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, 0.8F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, 1.2F),
                AnimationClip.kf(20.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.2F),
                AnimationClip.kf(20.0F, 0.0F))
            .build());
        // The roll flips sign between ticks 8 and 15 (1.4 to -0.7 on the right, and the mirror on
        // the left), while arm pitch holds at -1.3.
        register("type.uni_dark", AnimationClip.builder(22).blend(3.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.3F),
                AnimationClip.kf(15.0F, -1.3F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, 1.4F),
                AnimationClip.kf(15.0F, -0.7F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.3F),
                AnimationClip.kf(15.0F, -1.3F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -1.4F),
                AnimationClip.kf(15.0F, 0.7F),
                AnimationClip.kf(22.0F, 0.0F))
            .build());
        // This clip has the steepest pitch in the set, reaching -3.0 at tick 8 and holding near it
        // until tick 14.
        register("type.uni_steel", AnimationClip.builder(18).blend(2.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -3.0F),
                AnimationClip.kf(14.0F, -2.9F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.HEAD_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(8.0F, -0.4F),
                AnimationClip.kf(18.0F, 0.0F))
            .build());
        // This clip has the highest blend of all the clips here.
        register("type.uni_fairy", AnimationClip.builder(22).blend(3.5F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, -2.7F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, -2.7F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, 0.8F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, -0.8F),
                AnimationClip.kf(22.0F, 0.0F))
            .channel(AnimationClip.Channel.HEAD_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, -0.3F),
                AnimationClip.kf(22.0F, 0.0F))
            .build());
        // Both arms follow the same wind-up and swing shape as the NPC ultimate, with a smaller
        // swing (-1.9) and a smaller roll.
        register("type.uni_normal", AnimationClip.builder(18).blend(2.0F)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, 0.6F),
                AnimationClip.kf(10.0F, -1.9F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(6.0F, 0.6F),
                AnimationClip.kf(10.0F, -1.9F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, 0.8F),
                AnimationClip.kf(18.0F, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_Z,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf(10.0F, -0.8F),
                AnimationClip.kf(18.0F, 0.0F))
            .build());
    }

    /** Per-aura clips: a wake and a nova, shaped by the given tempo, blend and peak. */
    private static void registerAuraClips(String auraId, int tempo, float blend, float peak) {
        // The wake clip runs tempo + 2 ticks, and every keyframe time is a fraction of that same
        // length, so changing the tempo stretches the whole clip evenly. For example, tempo 10
        // gives a length of 12, with right-arm keys at 3.6 and 6.6 and the final key at 12.
        // Keyframe times can be fractional. The left arm's keys sit 0.05 of the length later than
        // the right arm's (0.35 and 0.60 against 0.30 and 0.55), so the left arm trails the right.
        // Arm pitch only reaches 0.4 and then 0.75 of peak before falling back to 0, so the wake
        // never reaches the full peak. The Y channels and the body lean use fixed values that do
        // not depend on peak.
        register("aura." + auraId + ".wake", AnimationClip.builder(tempo + 2).blend(blend)
            .channel(AnimationClip.Channel.RIGHT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf((tempo + 2) * 0.30F, peak * 0.4F),
                AnimationClip.kf((tempo + 2) * 0.55F, peak * 0.75F),
                AnimationClip.kf(tempo + 2, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf((tempo + 2) * 0.35F, peak * 0.4F),
                AnimationClip.kf((tempo + 2) * 0.60F, peak * 0.75F),
                AnimationClip.kf(tempo + 2, 0.0F))
            .channel(AnimationClip.Channel.RIGHT_ARM_Y,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf((tempo + 2) * 0.55F, -0.5F),
                AnimationClip.kf(tempo + 2, 0.0F))
            .channel(AnimationClip.Channel.LEFT_ARM_Y,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf((tempo + 2) * 0.60F, 0.5F),
                AnimationClip.kf(tempo + 2, 0.0F))
            .channel(AnimationClip.Channel.BODY_X,
                AnimationClip.kf(0.0F, 0.0F),
                AnimationClip.kf((tempo + 2) * 0.55F, 0.25F),
                AnimationClip.kf(tempo + 2, 0.0F))
            .build());
        // The nova is built by ClipPrimitives.burst rather than by hand, with a length of tempo +
        // 8, six ticks longer than the wake for the same tempo. It takes the same blend and peak
        // as the wake. Both ids start with "aura." plus auraId, so each aura id gets its own wake
        // and nova.
        register("aura." + auraId + ".nova", ClipPrimitives.burst(tempo + 8, blend, peak, 0.55F));
    }

}
