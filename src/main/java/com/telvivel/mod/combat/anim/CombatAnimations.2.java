package com.telvivel.mod.combat.anim;

public final class CombatAnimations {

    private static void registerOverdriveClips() {
        // ----- overdrive.grow: slow swell-in -----
        // Head dips, then tilts up; body leans in, then back;
        // arms rise overhead, spread wide and hold high.
        register("overdrive.grow", AnimationClip.builder(58).blend(4F)
                // head dips forward first, then looks up
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, 0.82F),
                        AnimationClip.kf(22, 0.88F), AnimationClip.kf(30, 0.55F),
                        AnimationClip.kf(40, -0.15F), AnimationClip.kf(48, -0.55F),
                        AnimationClip.kf(58, -0.52F))
                // body leans in slightly, then back and holds
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, 0.15F),
                        AnimationClip.kf(24, 0.17F), AnimationClip.kf(34, 0.02F),
                        AnimationClip.kf(46, -0.20F), AnimationClip.kf(58, -0.19F))
                // arms rise overhead, spread and HOLD high
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -0.42F),
                        AnimationClip.kf(25, -0.50F), AnimationClip.kf(34, -1.25F),
                        AnimationClip.kf(42, -2.15F), AnimationClip.kf(50, -2.72F),
                        AnimationClip.kf(58, -2.70F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -0.42F),
                        AnimationClip.kf(25, -0.50F), AnimationClip.kf(34, -1.25F),
                        AnimationClip.kf(42, -2.15F), AnimationClip.kf(50, -2.72F),
                        AnimationClip.kf(58, -2.70F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, 0.50F),
                        AnimationClip.kf(25, 0.55F), AnimationClip.kf(36, 0.34F),
                        AnimationClip.kf(50, 0.60F), AnimationClip.kf(58, 0.58F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -0.50F),
                        AnimationClip.kf(25, -0.55F), AnimationClip.kf(36, -0.34F),
                        AnimationClip.kf(50, -0.60F), AnimationClip.kf(58, -0.58F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(11, -0.34F),
                        AnimationClip.kf(25, -0.36F), AnimationClip.kf(36, 0.00F),
                        AnimationClip.kf(58, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Y,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(11, 0.34F),
                        AnimationClip.kf(25, 0.36F), AnimationClip.kf(36, 0.00F),
                        AnimationClip.kf(58, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_LEG_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(26, 0.20F),
                        AnimationClip.kf(46, -0.10F), AnimationClip.kf(58, -0.08F))
                .channel(AnimationClip.Channel.LEFT_LEG_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(26, -0.20F),
                        AnimationClip.kf(46, 0.10F), AnimationClip.kf(58, 0.08F))
                .build());

        // =====================================================================
        // Odult throw animations.
        // =====================================================================

        // --- odult_supernova -- both arms draw back, then swing up overhead
        // spread wide and come back down, with a body lean and leg bend.
        register("type.odult_supernova", AnimationClip.builder(26).blend(3F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, 0.70F),
                        AnimationClip.kf(13, -2.90F), AnimationClip.kf(20, -2.60F),
                        AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, 0.70F),
                        AnimationClip.kf(13, -2.90F), AnimationClip.kf(20, -2.60F),
                        AnimationClip.kf(26, 0.00F))
                // widest at the top of the swing
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(13, 1.10F),
                        AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(13, -1.10F),
                        AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, 0.40F),
                        AnimationClip.kf(13, -0.20F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_LEG_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, -0.40F),
                        AnimationClip.kf(13, 0.00F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.LEFT_LEG_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, -0.40F),
                        AnimationClip.kf(13, 0.00F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(13, -0.30F),
                        AnimationClip.kf(26, 0.00F))
                .build());

        // --- odult_maelstrom -- both arms raised and spread while the body
        // twists one way, then the other.
        register("type.odult_maelstrom", AnimationClip.builder(28).blend(3F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(10, -2.40F),
                        AnimationClip.kf(20, -2.40F), AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(10, -2.40F),
                        AnimationClip.kf(20, -2.40F), AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(10, 1.30F),
                        AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(10, -1.30F),
                        AnimationClip.kf(28, 0.00F))
                // body twists one way, then the other
                .channel(AnimationClip.Channel.BODY_Y,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, 0.50F),
                        AnimationClip.kf(21, -0.50F), AnimationClip.kf(28, 0.00F))
                .build());

        // --- odult_judgment -- arms held high overhead, then brought down past
        // neutral while the body leans back and then forward.
        register("type.odult_judgment", AnimationClip.builder(30).blend(2.5F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -3.05F),
                        AnimationClip.kf(17, -3.00F), AnimationClip.kf(21, 0.90F),
                        AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -3.05F),
                        AnimationClip.kf(17, -3.00F), AnimationClip.kf(21, 0.90F),
                        AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, 0.30F),
                        AnimationClip.kf(21, 0.10F), AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -0.30F),
                        AnimationClip.kf(21, -0.10F), AnimationClip.kf(30, 0.00F))
                // lean back on the raise, forward on the swing down
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -0.35F),
                        AnimationClip.kf(21, 0.50F), AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -0.50F),
                        AnimationClip.kf(21, 0.30F), AnimationClip.kf(30, 0.00F))
                .build());

        // --- odult_worldtree -- both arms rise slowly overhead, spread wide,
        // hold, and drop back while the head looks up.
        register("type.odult_worldtree", AnimationClip.builder(30).blend(4F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(15, -2.60F),
                        AnimationClip.kf(24, -2.60F), AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(15, -2.60F),
                        AnimationClip.kf(24, -2.60F), AnimationClip.kf(30, 0.00F))
                // spread wide at the top
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(15, 1.40F),
                        AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(15, -1.40F),
                        AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(15, -0.40F),
                        AnimationClip.kf(30, 0.00F))
                .build());

        // --- odult_glacialtomb -- arms rise, then swing down past neutral while
        // the body leans forward and the legs bend.
        register("type.odult_glacialtomb", AnimationClip.builder(24).blend(2.5F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(6, -1.60F),
                        AnimationClip.kf(11, 0.80F), AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(6, -1.60F),
                        AnimationClip.kf(11, 0.80F), AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(11, 0.50F),
                        AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(11, -0.50F),
                        AnimationClip.kf(24, 0.00F))
                // forward lean on the release
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(11, 0.40F),
                        AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_LEG_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(11, -0.35F),
                        AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.LEFT_LEG_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(11, -0.35F),
                        AnimationClip.kf(24, 0.00F))
                .build());

        // --- odult_meteorrush -- fast alternating arm jabs, three per arm, with
        // a small body twist on each.
        register("type.odult_meteorrush", AnimationClip.builder(24).blend(1.5F)
                // RIGHT: three jabs
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(3, -2.00F),
                        AnimationClip.kf(6, 0.00F), AnimationClip.kf(11, -2.00F),
                        AnimationClip.kf(14, 0.00F), AnimationClip.kf(19, -2.00F),
                        AnimationClip.kf(22, 0.00F), AnimationClip.kf(24, 0.00F))
                // LEFT: same jabs, offset by two ticks
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(5, -2.00F),
                        AnimationClip.kf(8, 0.00F), AnimationClip.kf(13, -2.00F),
                        AnimationClip.kf(16, 0.00F), AnimationClip.kf(21, -2.00F),
                        AnimationClip.kf(24, 0.00F))
                // small body twist back and forth with the jabs
                .channel(AnimationClip.Channel.BODY_Y,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(3, 0.25F),
                        AnimationClip.kf(6, -0.25F), AnimationClip.kf(11, 0.25F),
                        AnimationClip.kf(14, -0.25F), AnimationClip.kf(19, 0.20F),
                        AnimationClip.kf(24, 0.00F))
                .build());

        // --- odult_pandemic -- both arms raised forward and spread wide, with a
        // short body lean and a head dip.
        register("type.odult_pandemic", AnimationClip.builder(26).blend(3F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -1.10F),
                        AnimationClip.kf(18, -1.10F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -1.10F),
                        AnimationClip.kf(18, -1.10F), AnimationClip.kf(26, 0.00F))
                // arms flare outward, then ease back in
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, 1.50F),
                        AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -1.50F),
                        AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(6, 0.30F),
                        AnimationClip.kf(14, -0.15F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(13, 0.25F),
                        AnimationClip.kf(26, 0.00F))
                .build());

        // --- odult_continental -- both arms raised high overhead, then slammed
        // down past neutral as the body leans back and then deep forward.
        register("type.odult_continental", AnimationClip.builder(26).blend(2.5F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -3.00F),
                        AnimationClip.kf(14, 1.00F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -3.00F),
                        AnimationClip.kf(14, 1.00F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -0.40F),
                        AnimationClip.kf(14, 0.70F), AnimationClip.kf(20, 0.50F),
                        AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(14, 0.40F),
                        AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_LEG_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(14, -0.30F),
                        AnimationClip.kf(26, 0.00F))
                .build());

        // --- odult_cyclone -- arms raised and spread wide while the body twists
        // one way and then the other.
        register("type.odult_cyclone", AnimationClip.builder(28).blend(3F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -1.50F),
                        AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -1.50F),
                        AnimationClip.kf(28, 0.00F))
                // arms flung out and held wide, then pulled back in
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, 1.50F),
                        AnimationClip.kf(20, 1.50F), AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -1.50F),
                        AnimationClip.kf(20, -1.50F), AnimationClip.kf(28, 0.00F))
                // twist one way, then the other, then back square
                .channel(AnimationClip.Channel.BODY_Y,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, 0.90F),
                        AnimationClip.kf(18, -0.90F), AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(9, -0.30F),
                        AnimationClip.kf(28, 0.00F))
                .build());

        // --- odult_singularity -- right arm raised high, left arm raised
        // partway, head looking up and body leaning slightly back.
        register("type.odult_singularity", AnimationClip.builder(30).blend(3F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(10, -2.20F),
                        AnimationClip.kf(22, -2.40F), AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(10, 0.30F),
                        AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(10, -1.20F),
                        AnimationClip.kf(22, -1.40F), AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(10, -0.35F),
                        AnimationClip.kf(30, 0.00F))  // gaze up
                // slight lean back, then released
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(22, -0.20F),
                        AnimationClip.kf(30, 0.00F))
                .build());

        // --- odult_swarm -- both arms raised and spread wide, then drawn
        // partway back in before settling.
        register("type.odult_swarm", AnimationClip.builder(26).blend(3F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -1.70F),
                        AnimationClip.kf(18, -1.20F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -1.70F),
                        AnimationClip.kf(18, -1.20F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, 1.40F),
                        AnimationClip.kf(18, 0.40F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -1.40F),
                        AnimationClip.kf(18, -0.40F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(18, 0.20F),
                        AnimationClip.kf(26, 0.00F))
                .build());

        // --- odult_stonefall -- two overhead slams: arms raised high, then
        // brought down past neutral, twice, with a forward lean.
        register("type.odult_stonefall", AnimationClip.builder(28).blend(2.5F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(6, -2.70F),
                        AnimationClip.kf(10, 0.60F), AnimationClip.kf(16, -2.70F),
                        AnimationClip.kf(20, 0.60F), AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(6, -2.70F),
                        AnimationClip.kf(10, 0.60F), AnimationClip.kf(16, -2.70F),
                        AnimationClip.kf(20, 0.60F), AnimationClip.kf(28, 0.00F))
                // body leans forward on the slams
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(10, 0.30F),
                        AnimationClip.kf(20, 0.30F), AnimationClip.kf(28, 0.00F))
                .build());

        // --- odult_soulharvest -- right arm sweeps out and across, left arm
        // raised partway, with a body twist.
        register("type.odult_soulharvest", AnimationClip.builder(30).blend(3.5F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -1.60F),
                        AnimationClip.kf(20, -1.20F), AnimationClip.kf(30, 0.00F))
                // right arm out to the side, then swept across
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, 1.20F),
                        AnimationClip.kf(20, -0.40F), AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(14, -1.00F),
                        AnimationClip.kf(30, 0.00F))
                // body twists one way, then the other
                .channel(AnimationClip.Channel.BODY_Y,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, 0.50F),
                        AnimationClip.kf(22, -0.40F), AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -0.20F),
                        AnimationClip.kf(30, 0.00F))
                .build());

        // --- odult_cataclysm -- body leans back, then deep forward while both
        // arms swing back and spread.
        register("type.odult_cataclysm", AnimationClip.builder(26).blend(3F)
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(6, -0.30F),
                        AnimationClip.kf(12, 0.60F), AnimationClip.kf(20, 0.55F),
                        AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, 1.00F),
                        AnimationClip.kf(20, 0.90F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, 1.00F),
                        AnimationClip.kf(20, 0.90F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, 1.20F),
                        AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, -1.20F),
                        AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, -0.30F),
                        AnimationClip.kf(26, 0.00F))
                .build());

        // --- odult_eventide -- both arms held forward and spread wide, then
        // crossed inward with a twist before returning to neutral.
        register("type.odult_eventide", AnimationClip.builder(28).blend(3F)
                // both arms raised forward and held until tick 22
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -1.30F),
                        AnimationClip.kf(18, -1.30F), AnimationClip.kf(22, -1.30F),
                        AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -1.30F),
                        AnimationClip.kf(18, -1.30F), AnimationClip.kf(22, -1.30F),
                        AnimationClip.kf(28, 0.00F))
                // spread wide, then swung inward at tick 22
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, 1.50F),
                        AnimationClip.kf(18, 1.50F), AnimationClip.kf(22, -0.70F),
                        AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -1.50F),
                        AnimationClip.kf(18, -1.50F), AnimationClip.kf(22, 0.70F),
                        AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(22, -0.70F),
                        AnimationClip.kf(28, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Y,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(22, 0.70F),
                        AnimationClip.kf(28, 0.00F))
                .build());

        // --- odult_orbitallance -- one-handed overhead throw: the right arm
        // goes high and comes down past neutral while the left arm points
        // forward.
        register("type.odult_orbitallance", AnimationClip.builder(26).blend(2.5F)
                // right: raised high (-3.05), held, then swung down past
                // neutral (+0.8 follow-through)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -3.05F),
                        AnimationClip.kf(15, -3.00F), AnimationClip.kf(19, 0.80F),
                        AnimationClip.kf(26, 0.00F))
                // left: held forward through the release
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -0.60F),
                        AnimationClip.kf(19, -0.40F), AnimationClip.kf(26, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(8, -0.50F),
                        AnimationClip.kf(19, 0.20F), AnimationClip.kf(26, 0.00F))
                // forward lean on the release
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(19, 0.30F),
                        AnimationClip.kf(26, 0.00F))
                .build());

        // --- odult_reverie -- both arms rise slowly overhead, spread and held,
        // with the head looking up.
        register("type.odult_reverie", AnimationClip.builder(30).blend(4F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, -2.80F),
                        AnimationClip.kf(22, -2.80F), AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, -2.80F),
                        AnimationClip.kf(22, -2.80F), AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, 0.80F),
                        AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, -0.80F),
                        AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.HEAD_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, -0.40F),
                        AnimationClip.kf(30, 0.00F))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, -0.15F),
                        AnimationClip.kf(30, 0.00F))
                .build());

        // --- odult_gambit -- both arms draw back, then swing up overhead spread
        // wide, with a body lean and leg bend.
        register("type.odult_gambit", AnimationClip.builder(24).blend(2.5F)
                .channel(AnimationClip.Channel.RIGHT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, 0.80F),
                        AnimationClip.kf(12, -2.70F), AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, 0.80F),
                        AnimationClip.kf(12, -2.70F), AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, 1.30F),
                        AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.LEFT_ARM_Z,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(12, -1.30F),
                        AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.BODY_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, 0.50F),
                        AnimationClip.kf(12, -0.25F), AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.RIGHT_LEG_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, -0.50F),
                        AnimationClip.kf(12, 0.00F), AnimationClip.kf(24, 0.00F))
                .channel(AnimationClip.Channel.LEFT_LEG_X,
                        AnimationClip.kf(0, 0.00F), AnimationClip.kf(7, -0.50F),
                        AnimationClip.kf(12, 0.00F), AnimationClip.kf(24, 0.00F))
                .build());
    }

}
