/*
 * Builds one fixed table of named combat animation clips when the class first loads, and answers
 * lookups into it by id. The static initializer fills a single shared HashMap through register. It
 * runs the overdrive, unison and NPC helpers first, then the inline element clips, then two
 * generated clips per element from registerAuraClips. Each clip is either hand-keyed through
 * AnimationClip's builder (a length, a blend, then per-channel keyframes of tick and value) or
 * produced by a ClipPrimitives helper. Nothing writes the map once initialization ends. get is the
 * only public method: it trims a '#' suffix, tries the exact id, then tries a
 * first-and-last-segment fallback.
 */
package com.telvivel.mod.combat.anim;

import static com.telvivel.mod.combat.anim.AnimationClip.kf;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and static methods. Every clip is created once, during class
 * initialization, which the JVM runs on the first use of the class, for example the first call to
 * get. After that, lookups only read the map.
 */
public final class CombatAnimations {

    /**
     * Maps a dotted id such as "fire.cinder_jab" or "aura.fire.wake" to its clip. This field must
     * stay declared above the static block: Java runs static initializers in source order, so a
     * map declared later would still be null when register is first called, and the put would
     * throw. A repeated id replaces the earlier clip, because put overwrites.
     */
    private static final Map<String, AnimationClip> CLIPS = new HashMap<>();

    static {
        // The three group helpers run before any inline element clip. Since register overwrites, a
        // later call using an id that one of these helpers already registered would replace that
        // clip. The order of these calls therefore decides which clip wins on a clash.
        registerOverdriveClips();
        // Unison ids such as "type.uni_fire" have a single dot, so get never rewrites them. A
        // longer id still reaches them through the fallback: "type.extra.uni_fire" keeps its first
        // segment "type" and its last ".uni_fire", and so resolves to "type.uni_fire".
        registerUnisonClips();
        // NPC, unison and odult ids all share the "type." prefix in one flat namespace. A new
        // type.* id must not reuse a name from the other two helpers, or one clip will silently
        // replace the other.
        registerNpcClips();

        // ─── Aura clips ──────
        register("aura.rock.sturdy", ClipPrimitives.guard(14, 2f, -1.35f, 0.65f));

        // ─── FIRE ────────────── lunging strikes, raised arms
        register("fire.cinder_jab", AnimationClip.builder(8).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(2, -1.65f), kf(4, -1.5f), kf(8, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(2, -0.15f), kf(8, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(2, -0.35f), kf(5, -0.25f), kf(8, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(2, -0.5f), kf(8, 0)).build());
        // Mirrors cinder_jab onto the other side. The left arm leads, reaching -2.2 at tick 3 of
        // 10. The right arm swings the opposite way, to +0.4. BODY_Y turns positive (0.3) where
        // cinder_jab turned negative. With length 10, the arm takes 3 ticks to reach its peak and
        // 7 ticks to return.
        register("fire.ember_flick", AnimationClip.builder(10).blend(2f)
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(3, -2.2f), kf(5, -1.4f), kf(10, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(3, -0.35f), kf(10, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(3, 0.3f), kf(10, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(3, 0.4f), kf(10, 0)).build());
        // Arms and legs share a wind-up key at tick 5: both arms go to +0.6, the opposite sign to
        // their later -2.6 peak, while both legs go to -0.4. At tick 8 the arms snap to -2.6 and
        // the legs are back at 0. The arm Z channels mirror each other (+0.9 right, -0.9 left);
        // keep that sign pairing when editing either side.
        register("fire.flame_burst", AnimationClip.builder(16).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(5, 0.6f), kf(8, -2.6f), kf(12, -2.2f), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(5, 0.6f), kf(8, -2.6f), kf(12, -2.2f), kf(16, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(8, 0.9f), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(8, -0.9f), kf(16, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(5, 0.35f), kf(8, -0.15f), kf(16, 0))
                .channel(AnimationClip.Channel.RIGHT_LEG_X, kf(0, 0), kf(5, -0.4f), kf(8, 0), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_LEG_X, kf(0, 0), kf(5, -0.4f), kf(8, 0), kf(16, 0)).build());
        // On every channel, the values at ticks 4 and 16 match. This marks a 12-tick held pose
        // between a 4-tick rise and a 4-tick release; how the ticks in between are filled is up to
        // AnimationClip. The arm Y values mirror each other (-0.7 right, +0.7 left).
        register("fire.heat_shroud", AnimationClip.builder(20).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(4, -1.3f), kf(16, -1.3f), kf(20, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(4, -0.7f), kf(16, -0.7f), kf(20, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(4, -1.3f), kf(16, -1.3f), kf(20, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(4, 0.7f), kf(16, 0.7f), kf(20, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(4, 0.25f), kf(16, 0.25f), kf(20, 0)).build());
        // Both arms go positive (1.4 at tick 3), the opposite sign to the raised-arm clips above,
        // while BODY_X leans to 0.55. Between ticks 3 and 9 the arms and body stay near their peak
        // (1.1 and 0.45), then all channels return to 0 over the last 3 ticks.
        register("fire.blazing_dash", AnimationClip.builder(12).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(3, 1.4f), kf(9, 1.1f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(3, 1.4f), kf(9, 1.1f), kf(12, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(3, 0.5f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(3, -0.5f), kf(12, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(3, 0.55f), kf(9, 0.45f), kf(12, 0)).build());
        // A single overhead swing. The right arm reaches -3.1 by tick 6, drops almost to rest
        // (-0.3) three ticks later, then settles at -0.6 before returning at tick 18. BODY_X
        // answers the swing: it leans to -0.2 at tick 6 and to +0.5 at tick 9, the same tick the
        // arm comes down.
        register("fire.pyre_chain", AnimationClip.builder(18).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(6, -3.1f), kf(9, -0.3f), kf(12, -0.6f), kf(18, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(6, 0.25f), kf(18, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(6, -0.8f), kf(9, 0.5f), kf(18, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(6, -0.2f), kf(9, 0.5f), kf(13, 0.4f), kf(18, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(9, 0.4f), kf(18, 0)).build());
        // Both arms share one X curve: up to -2.4 at tick 5, nearly down at tick 10, past rest to
        // +0.35 at tick 14, then 0 at tick 18. The arm Z values are mirrored in sign. BODY_X keys
        // sit one tick after the arm keys (6 and 11 against 5 and 10), so the lean trails the
        // arms.
        register("fire.wall_of_fire", AnimationClip.builder(18).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(5, -2.4f), kf(10, -0.2f), kf(14, 0.35f), kf(18, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(5, -2.4f), kf(10, -0.2f), kf(14, 0.35f), kf(18, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(5, 0.35f), kf(10, 0.15f), kf(18, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(5, -0.35f), kf(10, -0.15f), kf(18, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(6, -0.15f), kf(11, 0.4f), kf(18, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(10, 0.3f), kf(18, 0)).build());
        // At 30 ticks this is the longest fire clip. Tick 8 is a crouch: arms pulled to +0.8, legs
        // keyed to -0.9 and -0.5. From tick 14 to tick 20 the arms hold at -3.1. At tick 24 the
        // arm Z values jump from ±0.3 to ±1.2 while arm X comes down to -1.6. Because the two legs
        // use different depths, the clip is not left-right symmetric below the waist.
        register("fire.solar_flare", AnimationClip.builder(30).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(8, 0.8f), kf(14, -3.1f), kf(20, -3.1f), kf(24, -1.6f), kf(30, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(8, 0.8f), kf(14, -3.1f), kf(20, -3.1f), kf(24, -1.6f), kf(30, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(14, 0.3f), kf(20, 0.3f), kf(24, 1.2f), kf(30, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(14, -0.3f), kf(20, -0.3f), kf(24, -1.2f), kf(30, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(8, 0.5f), kf(14, -0.25f), kf(24, -0.1f), kf(30, 0))
                .channel(AnimationClip.Channel.RIGHT_LEG_X, kf(0, 0), kf(8, -0.9f), kf(14, 0f), kf(30, 0))
                .channel(AnimationClip.Channel.LEFT_LEG_X, kf(0, 0), kf(8, -0.5f), kf(14, 0f), kf(30, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(14, -0.5f), kf(20, -0.5f), kf(30, 0)).build());
        // Rises over 10 ticks, holds from tick 10 to tick 19 (matching values on every channel),
        // and releases over 5 ticks. Blend 4 is the highest in the fire group. Blend values across
        // this file range from 1 to 4.5.
        register("fire.eternal_pyre", AnimationClip.builder(24).blend(4f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(10, -2.9f), kf(19, -2.9f), kf(24, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(10, -2.9f), kf(19, -2.9f), kf(24, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(10, 0.45f), kf(19, 0.45f), kf(24, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(10, -0.45f), kf(19, -0.45f), kf(24, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(10, -0.6f), kf(19, -0.6f), kf(24, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(10, -0.12f), kf(19, -0.12f), kf(24, 0)).build());

        // ─── WATER ────────────── sweeping lashes, undulating body
        register("water.tide_lash", AnimationClip.builder(12).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(4, -1.3f), kf(8, -1.1f), kf(12, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(4, -0.9f), kf(8, 0.7f), kf(12, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(4, -0.45f), kf(8, 0.4f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(4, 0.35f), kf(12, 0)).build());
        // The left arm runs the same values as the right arm one tick later (keys at 5 and 10
        // against 4 and 9), giving a staggered two-handed pull. Both arms still reach 0 together
        // at tick 14.
        register("water.current_pull", AnimationClip.builder(14).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(4, -1.9f), kf(9, -0.7f), kf(14, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(5, -1.9f), kf(10, -0.7f), kf(14, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(7, -0.25f), kf(14, 0)).build());
        // The same stagger with a two-tick lag: left arm keys at 7 and 12 against the right's 5
        // and 10. BODY_Y swings from -0.5 at tick 5 to +0.5 at tick 11, a full reversal within six
        // ticks. The arm Z channels peak together at tick 8 with mirrored signs.
        register("water.riptide_crash", AnimationClip.builder(16).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(5, -2.2f), kf(10, -1f), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(7, -2.2f), kf(12, -1f), kf(16, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(8, 1.1f), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(8, -1.1f), kf(16, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(5, -0.5f), kf(11, 0.5f), kf(16, 0)).build());
        // Every channel holds from tick 6 to tick 14, with a 6-tick rise and a 4-tick release. Arm
        // Z is mirrored at ±0.55. In the water group, only king_tide's blend of 4 is higher than
        // this clip's 3.5.
        register("water.undertow", AnimationClip.builder(18).blend(3.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(6, -0.9f), kf(14, -0.9f), kf(18, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(6, -0.9f), kf(14, -0.9f), kf(18, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(6, 0.55f), kf(14, 0.55f), kf(18, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(6, -0.55f), kf(14, -0.55f), kf(18, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(6, 0.15f), kf(14, 0.15f), kf(18, 0)).build());
        // Similar layout to fire.blazing_dash at the same 12-tick length: positive arm X, a
        // forward BODY_X lean, and spread arm Z. This clip peaks one tick later (tick 4 against
        // 3), spreads the arms wider (0.7 against 0.5), and leans the body less (0.35 against
        // 0.55).
        register("water.surf", AnimationClip.builder(12).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(4, 1.1f), kf(9, 0.9f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(4, 1.1f), kf(9, 0.9f), kf(12, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(4, 0.7f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(4, -0.7f), kf(12, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(4, 0.35f), kf(9, 0.3f), kf(12, 0)).build());
        // Arm Z peaks early (±1.5 at tick 6) while arm X peaks late (-1.6 at tick 12), so the arms
        // spread before they rise. BODY_Y has turning keys at ticks 5, 10 and 15, a back-and-forth
        // twist that shrinks from ±0.7 to -0.3 before reaching 0 at tick 20.
        register("water.maelstrom", AnimationClip.builder(20).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(6, 1.5f), kf(12, 0.3f), kf(20, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(6, -1.5f), kf(12, -0.3f), kf(20, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(12, -1.6f), kf(20, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(12, -1.6f), kf(20, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(5, -0.7f), kf(10, 0.7f), kf(15, -0.3f), kf(20, 0)).build());
        // Only BODY_Y comes back to 0 at tick 20. The arms finish at -1.4 in X and ±0.8 in Z, so
        // the last tick is not the rest pose. What the model shows after the clip ends is decided
        // by whatever plays the AnimationClip, not here.
        register("water.whirlpool", AnimationClip.builder(20).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(6, -1.6f), kf(20, -1.4f))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(6, -1.6f), kf(20, -1.4f))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(5, 0.6f), kf(10, 1.0f), kf(15, 0.6f), kf(20, 0.8f))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(5, -0.6f), kf(10, -1.0f), kf(15, -0.6f), kf(20, -0.8f))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(6, -0.3f), kf(12, 0.3f), kf(20, 0)).build());
        // Wind-up at tick 9 (arms +0.9, body +0.45, both legs keyed), then release at tick 15 with
        // the arms at -2.8. The legs differ: the right leg goes from -0.5 to +0.2, while the left
        // leg has only the tick-9 key, so it moves straight from -0.3 back to 0 over 19 ticks.
        register("water.tsunami", AnimationClip.builder(28).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(9, 0.9f), kf(15, -2.8f), kf(21, -2.4f), kf(28, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(9, 0.9f), kf(15, -2.8f), kf(21, -2.4f), kf(28, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(9, 0.45f), kf(15, -0.3f), kf(28, 0))
                .channel(AnimationClip.Channel.RIGHT_LEG_X, kf(0, 0), kf(9, -0.5f), kf(15, 0.2f), kf(28, 0))
                .channel(AnimationClip.Channel.LEFT_LEG_X, kf(0, 0), kf(9, -0.3f), kf(28, 0)).build());
        // Same timing as fire.eternal_pyre: a 10-tick rise, a hold to tick 19, and 24 ticks in
        // total, also at blend 4. The held pose has the arms at -1.6 in X, spread ±1.3 in Z, and
        // the head at -0.35.
        register("water.king_tide", AnimationClip.builder(24).blend(4f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(10, -1.6f), kf(19, -1.6f), kf(24, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(10, -1.6f), kf(19, -1.6f), kf(24, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(10, 1.3f), kf(19, 1.3f), kf(24, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(10, -1.3f), kf(19, -1.3f), kf(24, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(10, -0.35f), kf(19, -0.35f), kf(24, 0)).build());

        // ─── ELECTRIC ────────────── sharp zaps, twitchy reversals
        register("electric.spark_bolt", AnimationClip.builder(6).blend(1f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(1, -1.6f), kf(4, -1.5f), kf(6, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(1, -0.1f), kf(6, 0)).build());
        // RIGHT_ARM_Y flips sign between ticks 2 and 4 (0.9 to -0.8), and BODY_Y flips with it
        // (0.3 to -0.3). Blend 1 puts this among the few clips with the smallest blend used in the
        // file.
        register("electric.volt_lash", AnimationClip.builder(8).blend(1f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(2, -1.4f), kf(4, -1.2f), kf(8, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(2, 0.9f), kf(4, -0.8f), kf(8, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(2, 0.3f), kf(4, -0.3f), kf(8, 0)).build());
        // Both arms reach their pose in 2 ticks (-1.6 in X, ±1.4 in Z), stay almost unchanged
        // until tick 7 (-1.5 and ±1.3), then return to 0 in the last 3 ticks.
        register("electric.arc_surge", AnimationClip.builder(10).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(2, -1.6f), kf(7, -1.5f), kf(10, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(2, -1.6f), kf(7, -1.5f), kf(10, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(2, 1.4f), kf(7, 1.3f), kf(10, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(2, -1.4f), kf(7, -1.3f), kf(10, 0)).build());
        // An 8-tick hold between ticks 3 and 11: arms at -2.0 in X with mirrored Y values (-0.5
        // right, +0.5 left). The rise takes 3 ticks and the release takes 3.
        register("electric.capacitor_shell", AnimationClip.builder(14).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(3, -2.0f), kf(11, -2.0f), kf(14, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(3, -2.0f), kf(11, -2.0f), kf(14, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(3, -0.5f), kf(11, -0.5f), kf(14, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(3, 0.5f), kf(11, 0.5f), kf(14, 0)).build());
        // At tick 2 both arms go to +1.2 and the body leans 0.6. By tick 4 both reverse (arms
        // -0.6, body -0.2). Only the right leg is keyed: -0.8 at tick 2 and back to 0 at tick 4,
        // where its repeated 0 at tick 8 keeps it still for the rest of the clip.
        register("electric.lightning_step", AnimationClip.builder(8).blend(1f)
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(2, 0.6f), kf(4, -0.2f), kf(8, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(2, 1.2f), kf(4, -0.6f), kf(8, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(2, 1.2f), kf(4, -0.6f), kf(8, 0))
                .channel(AnimationClip.Channel.RIGHT_LEG_X, kf(0, 0), kf(2, -0.8f), kf(4, 0), kf(8, 0)).build());
        // The arms reach -3.0 at tick 3, the steepest arm X peak in the electric group after
        // storm_lord's -3.05. They fall to -0.4 by tick 6 as the body swings from -0.2 to +0.4 and
        // the head tilts 0.35.
        register("electric.chain_reaction", AnimationClip.builder(12).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(3, -3.0f), kf(6, -0.4f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(3, -3.0f), kf(6, -0.4f), kf(12, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(3, -0.2f), kf(6, 0.4f), kf(12, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(6, 0.35f), kf(12, 0)).build());
        // At 46 ticks this is the longest clip in the file after overdrive.grow's 58. The arms
        // reach -1.6 at tick 8 and -3.05 at tick 14, hold to tick 30, then swing past rest to +0.9
        // at tick 34. Arm Z spikes from ±0.35 at tick 28 to ±0.9 at tick 30, a two-tick flare just
        // before the downswing. The leg keys at tick 38 bring both legs back to 0 eight ticks
        // before the end.
        register("electric.storm_lord", AnimationClip.builder(46).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(8, -1.6f), kf(14, -3.05f), kf(30, -3.05f), kf(34, 0.9f), kf(40, 0.3f), kf(46, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(8, -1.6f), kf(14, -3.05f), kf(30, -3.05f), kf(34, 0.9f), kf(40, 0.3f), kf(46, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(14, 0.55f), kf(28, 0.35f), kf(30, 0.9f), kf(34, 0.1f), kf(46, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(14, -0.55f), kf(28, -0.35f), kf(30, -0.9f), kf(34, -0.1f), kf(46, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(14, -0.7f), kf(30, -0.7f), kf(34, 0.35f), kf(46, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(14, -0.18f), kf(30, -0.15f), kf(34, 0.12f), kf(46, 0))
                .channel(AnimationClip.Channel.RIGHT_LEG_X, kf(0, 0), kf(14, -0.35f), kf(30, -0.3f), kf(38, 0f), kf(46, 0))
                .channel(AnimationClip.Channel.LEFT_LEG_X, kf(0, 0), kf(14, -0.25f), kf(30, -0.2f), kf(38, 0f), kf(46, 0)).build());
        // The right arm stays near -2.6 to -2.7 from tick 8 to tick 12, then drops to -1.5 by tick
        // 14. Over the same ticks BODY_Y turns from +0.6 to -0.5. BODY_X has a single key, 0.25 at
        // tick 14, so the forward lean peaks exactly when the arm drops.
        register("electric.gigavolt_lance", AnimationClip.builder(22).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(8, -2.6f), kf(12, -2.7f), kf(14, -1.5f), kf(22, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(8, 0.4f), kf(14, -0.2f), kf(22, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(8, -1.2f), kf(14, -0.3f), kf(22, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(8, 0.6f), kf(14, -0.5f), kf(22, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(14, 0.25f), kf(22, 0)).build());

        // ─── POISON ────────────── slick jabs, sickly sways
        register("poison.venom_strike", AnimationClip.builder(11).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(3, -0.6f), kf(6, -1.9f), kf(11, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(3, 0.7f), kf(6, -0.5f), kf(11, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(3, 0.35f), kf(6, 0.05f), kf(11, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(3, 0.4f), kf(6, -0.35f), kf(11, 0)).build());
        // Head and body share the same timing: both go negative at tick 3 (-0.4 and -0.15) and
        // snap positive at tick 5 (0.5 and 0.35). Both arms move only toward their single +0.5 key
        // at tick 5.
        register("poison.spit_toxin", AnimationClip.builder(10).blend(2f)
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(3, -0.4f), kf(5, 0.5f), kf(10, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(3, -0.15f), kf(5, 0.35f), kf(10, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(5, 0.5f), kf(10, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(5, 0.5f), kf(10, 0)).build());
        // The arm Y values are opposite in sign at each key: the right arm goes -0.6 then +0.7,
        // the left arm +0.6 then -0.7. Both arm X curves rise in two steps, -1.1 at tick 5 and
        // -1.8 at tick 9.
        register("poison.toxic_burst", AnimationClip.builder(15).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(5, -1.1f), kf(9, -1.8f), kf(15, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(5, -1.1f), kf(9, -1.8f), kf(15, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(5, -0.6f), kf(9, 0.7f), kf(15, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(5, 0.6f), kf(9, -0.7f), kf(15, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(5, 0.25f), kf(9, -0.1f), kf(15, 0)).build());
        // On the way in, the left arm lags the right by two ticks (keys at 9 against 7). Both arms
        // meet at tick 14 and release together at tick 18, so the left arm's rise takes 9 ticks
        // and the right arm's 7.
        register("poison.miasma_veil", AnimationClip.builder(18).blend(3.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(7, -1.1f), kf(14, -1.1f), kf(18, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(9, -1.1f), kf(14, -1.1f), kf(18, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(7, -1.0f), kf(14, -1.0f), kf(18, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(9, 1.0f), kf(14, 1.0f), kf(18, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(7, 0.3f), kf(14, -0.2f), kf(18, 0)).build());
        // The arms go opposite ways in X, right to -1.5 and left to +1.0, while the body leans
        // 0.7. The keys at ticks 3 and 9 are close in value, so the lunge pose lasts about 6 of
        // the 12 ticks.
        register("poison.pestilent_lunge", AnimationClip.builder(12).blend(2f)
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(3, 0.7f), kf(9, 0.55f), kf(12, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(3, -1.5f), kf(9, -1.2f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(3, 1.0f), kf(9, 0.8f), kf(12, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(3, -0.3f), kf(12, 0)).build());
        // A wind-up and throw on the right arm: RIGHT_ARM_X goes from +0.9 at tick 5 to -2.3 at
        // tick 10. Over the same five ticks BODY_Y swings from +0.55 to -0.55.
        register("poison.plague_bearer", AnimationClip.builder(16).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(5, 0.9f), kf(10, -2.3f), kf(16, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(10, 0.9f), kf(16, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(5, 0.55f), kf(10, -0.55f), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(10, -0.6f), kf(16, 0)).build());
        // The left-side keys trail the right by two ticks (10 and 18 against 8 and 16) until both
        // sides meet at tick 22, where the hold ends and the arms return to 0 over 6 ticks. BODY_Y
        // is keyed 0 at tick 22 and again at tick 28, so the twist is finished before the arms
        // come down.
        register("poison.pandemic", AnimationClip.builder(28).blend(3.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(8, -1.3f), kf(16, -2.6f), kf(22, -2.6f), kf(28, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(10, -1.3f), kf(18, -2.6f), kf(22, -2.6f), kf(28, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(16, 0.9f), kf(22, 0.9f), kf(28, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(18, -0.9f), kf(22, -0.9f), kf(28, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(8, 0.5f), kf(16, -0.5f), kf(22, 0), kf(28, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(16, -0.4f), kf(22, -0.4f), kf(28, 0)).build());
        // Two staged holds: the arms hold from tick 6 to tick 12, then the head and body hold from
        // tick 12 to tick 18 at -0.8 and -0.2. The arms are already lowering during the head's
        // hold, since their next key is 0 at tick 22.
        register("poison.venom_overload", AnimationClip.builder(22).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(6, -1.6f), kf(12, -1.6f), kf(22, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(6, -1.6f), kf(12, -1.6f), kf(22, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(6, -0.8f), kf(12, -0.8f), kf(22, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(6, 0.8f), kf(12, 0.8f), kf(22, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(12, -0.8f), kf(18, -0.8f), kf(22, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(12, -0.2f), kf(18, -0.2f), kf(22, 0)).build());

        // ─── ICE ────────────── straight jabs, snapping reversals
        register("ice.frost_jab", AnimationClip.builder(9).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(2, -1.55f), kf(6, -1.55f), kf(9, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(2, -0.3f), kf(6, -0.3f), kf(9, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(2, 0.6f), kf(6, 0.6f), kf(9, 0)).build());
        // Both arms rise to -1.5 by tick 4 and hold to tick 7. Only the right arm pushes on to
        // -1.7 at tick 9, so the two sides differ for the last five ticks. BODY_Y holds 0.5 from
        // tick 4 to tick 9, two ticks longer than the left arm's hold.
        register("ice.ice_shard", AnimationClip.builder(12).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(4, -1.5f), kf(7, -1.5f), kf(9, -1.7f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(4, -1.5f), kf(7, -1.5f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(4, 0.4f), kf(7, 0.4f), kf(12, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(4, 0.5f), kf(9, 0.5f), kf(12, 0)).build());
        // The arms go to -2.8 at tick 4, drop to -0.5 within three ticks, and stay there until
        // tick 11. The body holds its 0.35 lean over the same window from tick 7 to tick 11.
        register("ice.glacial_spike", AnimationClip.builder(14).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(4, -2.8f), kf(7, -0.5f), kf(11, -0.5f), kf(14, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(4, -2.8f), kf(7, -0.5f), kf(11, -0.5f), kf(14, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(4, -0.15f), kf(7, 0.35f), kf(11, 0.35f), kf(14, 0)).build());
        // A nine-tick hold (tick 4 to tick 13) with a 4-tick rise and a 3-tick release. The arm
        // pose is close to fire.heat_shroud, but with wider Y (±0.9 against ±0.7), slightly lower
        // X (-1.2 against -1.3) and a smaller head value.
        register("ice.rime_ward", AnimationClip.builder(16).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(4, -1.2f), kf(13, -1.2f), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(4, -1.2f), kf(13, -1.2f), kf(16, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(4, -0.9f), kf(13, -0.9f), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(4, 0.9f), kf(13, 0.9f), kf(16, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(4, 0.2f), kf(13, 0.2f), kf(16, 0)).build());
        // The arms split in X as in poison.pestilent_lunge (right -0.9, left +1.0) while the body
        // both leans (0.3 in X) and turns (-0.35 in Y). The keys at ticks 4 and 9 are close in
        // value, keeping the pose nearly steady for five ticks.
        register("ice.crystal_slide", AnimationClip.builder(12).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(4, -0.9f), kf(9, -0.8f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(4, 1.0f), kf(9, 0.9f), kf(12, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(4, 0.3f), kf(9, 0.25f), kf(12, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(4, -0.35f), kf(9, -0.3f), kf(12, 0)).build());
        // The right arm holds -2.4 from tick 5 to tick 8, then eases to -2.1 at tick 10 while its
        // Y value crosses from -0.3 to 0.2. The head is back at 0 by tick 10 and keyed 0 again at
        // tick 14, so it stays still for the last four ticks.
        register("ice.shatterpoint", AnimationClip.builder(14).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(5, -2.4f), kf(8, -2.4f), kf(10, -2.1f), kf(14, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(5, -0.3f), kf(10, 0.2f), kf(14, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(5, -0.3f), kf(10, 0), kf(14, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(5, 0.4f), kf(14, 0)).build());
        // Arm Z keeps widening after arm X starts to drop: at tick 12, X is already back to -0.4
        // while Z is at its widest, ±1.3. Z ends at ±0.4 rather than 0 at tick 20.
        register("ice.blizzard", AnimationClip.builder(20).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(6, -1.4f), kf(12, -0.4f), kf(20, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(6, -1.4f), kf(12, -0.4f), kf(20, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(6, 0.9f), kf(12, 1.3f), kf(20, 0.4f))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(6, -0.9f), kf(12, -1.3f), kf(20, -0.4f))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(8, 0.2f), kf(20, 0)).build());
        // Same structure as ground.resonance_slam. The arms go to -2.6 at tick 6, snap past rest
        // to +0.6 at tick 10, and hold to tick 20 while the body holds a 0.85 lean. Here both legs
        // are keyed (-0.9 right, -0.5 left), whereas resonance_slam keys only the right leg.
        register("ice.absolute_zero", AnimationClip.builder(26).blend(2.5f)
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(6, 0.2f), kf(10, 0.85f), kf(20, 0.85f), kf(26, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(6, -2.6f), kf(10, 0.6f), kf(20, 0.6f), kf(26, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(6, -2.6f), kf(10, 0.6f), kf(20, 0.6f), kf(26, 0))
                .channel(AnimationClip.Channel.RIGHT_LEG_X, kf(0, 0), kf(10, -0.9f), kf(20, -0.9f), kf(26, 0))
                .channel(AnimationClip.Channel.LEFT_LEG_X, kf(0, 0), kf(10, -0.5f), kf(20, -0.5f), kf(26, 0)).build());
        // No arm X channel is keyed: only arm Z (±1.5), head and body move, so arm X is left to
        // AnimationClip's handling of unkeyed channels. All four channels hold from tick 9 to tick
        // 19.
        register("ice.eternal_winter", AnimationClip.builder(24).blend(4f)
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(9, 1.5f), kf(19, 1.5f), kf(24, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(9, -1.5f), kf(19, -1.5f), kf(24, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(9, -0.3f), kf(19, -0.3f), kf(24, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(9, -0.08f), kf(19, -0.08f), kf(24, 0)).build());

        // ─── GRASS ────────────── whipping vines, leafy flourishes
        register("grass.thorn_whip", ClipPrimitives.strike(13, 3f, -1.5f, 0.5f));
        // The grass set, apart from none, is built through ClipPrimitives. Its strike, shot,
        // burst, guard, dash and slam helpers take four arguments; channel takes five. A change
        // inside a helper reshapes every element clip built with it, across all groups.
        register("grass.seed_dart", ClipPrimitives.shot(12, 2.5f, -1.9f, 0.1f));
        // burst is used across many groups, and the aura nova clips call it too. Blends in the
        // grass group run from 2.5 to 4.5, higher than in the fighting or electric groups.
        register("grass.bloom", ClipPrimitives.burst(18, 3.5f, -2.4f, 0.5f));
        // Uses the same guard helper as aura.rock.sturdy at the top of the block. Because the id
        // sits in the grass namespace, get("grass.anything.bramble_guard") also lands here through
        // the fallback.
        register("grass.bramble_guard", ClipPrimitives.guard(18, 3.5f, -1.1f, 0.6f));
        // Every dash call in this file passes a positive third argument, 0.4 here. Every call to
        // the other helpers passes a negative one.
        register("grass.vine_surge", ClipPrimitives.dash(13, 3f, 0.4f, 1.0f));
        // Across the file, slam's third argument runs from -2.4 (grass.bramble_snare) to -3.1
        // (fighting.final_bell, ground.continental_rift, normal.limit_break). The -2.7 here sits
        // in the middle of that range.
        register("grass.overgrowth", ClipPrimitives.slam(20, 3f, -2.7f, 0.5f));
        // channel's fifth argument is -0.6 here. Across the file it is negative in most calls and
        // positive only in four: fighting.eye_of_the_storm, ground.epicenter, ghost.poltergeist
        // and dark.midnight_reign.
        register("grass.world_tree", ClipPrimitives.channel(30, 4f, -3f, 0.6f, -0.6f));
        // Blend 4.5 ties psychic.transcendence as the largest blend passed anywhere in this file.
        register("grass.gaia_communion", ClipPrimitives.channel(24, 4.5f, -2.6f, 0.9f, -0.4f));

        // ─── FIGHTING ────────────── combos, guards, slips
        register("fighting.jab_cross", ClipPrimitives.strike(7, 1.2f, -1.7f, 0.45f));
        // The only hand-keyed fighting clip that keys a leg. RIGHT_LEG_X reaches -1.9 in 3 ticks
        // while both arms swing to +0.8 on the same tick and the body goes to -0.15. The leg then
        // eases to -1.6 at tick 6 before returning at tick 9.
        register("fighting.rising_knee", AnimationClip.builder(9).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_LEG_X, kf(0, 0), kf(3, -1.9f), kf(6, -1.6f), kf(9, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(3, -0.15f), kf(9, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(3, 0.8f), kf(9, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(3, 0.8f), kf(9, 0)).build());
        // Same helper as fighting.jab_cross (7, 1.2, -1.7, 0.45). The haymaker doubles the length
        // to 14 and raises the blend and both shape arguments, so the two clips differ only in
        // these numbers.
        register("fighting.haymaker", ClipPrimitives.strike(14, 1.5f, -2.4f, 0.9f));
        // Same length and blend as aura.rock.sturdy (14 and 2), with slightly different third and
        // fourth arguments (-1.5 and 0.5 against -1.35 and 0.65).
        register("fighting.iron_guard", ClipPrimitives.guard(14, 2f, -1.5f, 0.5f));
        // Length 9 is shared by four dash calls (this one, bug.skitter, psychic.astral_shift and
        // dark.shadowstep). Only normal.quickstep, at 8, is shorter.
        register("fighting.slip_step", ClipPrimitives.dash(9, 1.5f, 0.35f, 0.8f));
        // The right arm punches at ticks 2, 6 and 10 and the left at 3, 7 and 11, each pulling
        // back to -0.4 in between, so the punches alternate one tick apart. BODY_Y swings ±0.3 on
        // a four-tick rhythm, and both arms take their last five ticks to return to 0 at tick 16.
        register("fighting.hundred_fists", AnimationClip.builder(16).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(2, -1.6f), kf(4, -0.4f), kf(6, -1.7f), kf(8, -0.4f), kf(10, -1.6f), kf(12, -0.4f), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(3, -1.6f), kf(5, -0.4f), kf(7, -1.7f), kf(9, -0.4f), kf(11, -1.6f), kf(16, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(4, -0.3f), kf(8, 0.3f), kf(12, -0.3f), kf(16, 0)).build());
        // The same alternating punch pattern as hundred_fists, squeezed into 12 ticks. The right
        // arm hits -1.7 at ticks 2 and 6 and is at -1.6 on the final tick 12. The left arm's last
        // key is -0.3 at tick 11.
        register("fighting.rushing_barrage", AnimationClip.builder(12).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(2, -1.7f), kf(4, -0.3f), kf(6, -1.7f), kf(9, -0.3f), kf(12, -1.6f))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(3, -1.7f), kf(5, -0.3f), kf(8, -1.7f), kf(11, -0.3f))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(3, -0.2f), kf(6, 0.2f), kf(9, -0.2f), kf(12, 0)).build());
        // A slam of length 22 whose third argument, -3.1, is the deepest slam value in the file,
        // shared with ground.continental_rift and normal.limit_break.
        register("fighting.final_bell", ClipPrimitives.slam(22, 2f, -3.1f, 0.65f));
        // One of the four channel calls with a positive fifth argument (0.15). Its fourth
        // argument, 1.2, is exceeded only by flying.hurricane and ghost.poltergeist at 1.4.
        register("fighting.eye_of_the_storm", ClipPrimitives.channel(22, 3f, -1.4f, 1.2f, 0.15f));

        // ─── GROUND ────────────── heavy slams, boulder motions
        register("ground.stone_fist", ClipPrimitives.strike(13, 2.5f, -1.9f, 0.6f));
        // shot's fourth argument stays small across the file, from -0.1 (ghost.terror_grip) to
        // 0.2; it is 0.15 here.
        register("ground.sand_shot", ClipPrimitives.shot(12, 2.5f, -1.7f, 0.15f));
        // At 16 ticks, tied with steel.hammerfall, this is one tick longer than
        // dark.death_sentence, the shortest slam in the file.
        register("ground.ground_pound", ClipPrimitives.slam(16, 2f, -2.8f, 0.8f));
        // guard's third argument stays between -0.9 and -1.5 across the file. The -1.0 here is
        // near the mild end, paired with a fourth argument of 0.8.
        register("ground.earthen_wall", ClipPrimitives.guard(18, 3f, -1.0f, 0.8f));
        // A third argument of 0.7 is the second largest among the dash calls, after
        // rock.boulder_roll's 0.8.
        register("ground.burrow_dash", ClipPrimitives.dash(13, 2.5f, 0.7f, 1.1f));
        // Hand-keyed rather than built with slam. The arms reach -2.8 at tick 6, snap to +0.5 at
        // tick 10 and hold there to tick 15 alongside a 0.9 body lean; only the right leg is
        // keyed.
        register("ground.resonance_slam", AnimationClip.builder(20).blend(2f)
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(6, 0.25f), kf(10, 0.9f), kf(15, 0.9f), kf(20, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(6, -2.8f), kf(10, 0.5f), kf(15, 0.5f), kf(20, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(6, -2.8f), kf(10, 0.5f), kf(15, 0.5f), kf(20, 0))
                .channel(AnimationClip.Channel.RIGHT_LEG_X, kf(0, 0), kf(10, -0.8f), kf(15, -0.8f), kf(20, 0)).build());
        // At 28 ticks, the longest slam in the file, with the same -3.1 third argument as
        // fighting.final_bell.
        register("ground.continental_rift", ClipPrimitives.slam(28, 3f, -3.1f, 0.95f));
        // A fifth argument of 0.3 is the largest positive value passed to channel in this file.
        register("ground.epicenter", ClipPrimitives.channel(24, 3.5f, -1.8f, 0.4f, 0.3f));
        // The arms go to -2.6 at tick 6, then +0.3 at tick 11. BODY_X goes -0.3 then +0.5 on the
        // same ticks and is still 0.3 at tick 15. The right leg's 0 key at tick 11 returns it to
        // rest while the body is still leaning.
        register("ground.tremor_field", AnimationClip.builder(20).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(6, -2.6f), kf(11, 0.3f), kf(20, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(6, -2.6f), kf(11, 0.3f), kf(20, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(6, -0.3f), kf(11, 0.5f), kf(15, 0.3f), kf(20, 0))
                .channel(AnimationClip.Channel.RIGHT_LEG_X, kf(0, 0), kf(6, -0.5f), kf(11, 0f), kf(20, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(11, 0.4f), kf(20, 0)).build());

        // ─── ROCK ────────────── hammer strikes, stone guards
        register("rock.stone_jab", ClipPrimitives.strike(14, 3f, -1.7f, 0.4f));
        // The rock calls pass longer lengths and higher blends than most groups: this shot uses
        // length 13 and blend 3, against normal.swift_throw's 10 and 1.5.
        register("rock.pebble_volley", ClipPrimitives.shot(13, 3f, -1.8f, 0.2f));
        // A slam whose third argument, -2.9, is between ground.ground_pound's -2.8 and the -3.1
        // extreme.
        register("rock.plate_crash", ClipPrimitives.slam(18, 2.5f, -2.9f, 0.75f));
        // Identical arguments to rock.seismic_bastion further down (20, 3.5, -1.2, 0.7), so the
        // two ids produce the same shape unless one call is changed.
        register("rock.bulwark_stance", ClipPrimitives.guard(20, 3.5f, -1.2f, 0.7f));
        // Third argument 0.8 is the largest among the dash calls, and length 15 makes it the
        // longest dash in the file.
        register("rock.boulder_roll", ClipPrimitives.dash(15, 3f, 0.8f, 0.9f));
        // avalanche and landslide below both use burst. landslide is longer (26 against 20) and
        // has a deeper third argument (-2.9 against -2.5).
        register("rock.avalanche", ClipPrimitives.burst(20, 3f, -2.5f, 0.6f));
        // A channel call with a fifth argument of -0.3, one of the smaller negative values among
        // the channel calls.
        register("rock.mountain_heart", ClipPrimitives.channel(26, 4f, -2.2f, 0.5f, -0.3f));
        // Same length (26) and blend (3) as steel.blast_furnace, with a slightly deeper third
        // argument (-2.9 against -2.8).
        register("rock.landslide", ClipPrimitives.burst(26, 3f, -2.9f, 0.7f));

        // ─── STEEL ────────────── precise, mechanical 
        register("steel.iron_strike", ClipPrimitives.strike(11, 2f, -1.8f, 0.5f));
        // Length 10 is the shortest shot in the file, shared with bug.dart_swarm and
        // normal.swift_throw.
        register("steel.rivet_shot", ClipPrimitives.shot(10, 2f, -1.6f, 0.2f));
        // A slam with third argument -3.0, second only to the -3.1 calls.
        register("steel.hammerfall", ClipPrimitives.slam(16, 2f, -3.0f, 0.7f));
        // A guard between the ground and rock values: length 16, blend 2.5, third argument -1.3.
        register("steel.polished_guard", ClipPrimitives.guard(16, 2.5f, -1.3f, 0.6f));
        // A fourth argument of 1.2 is near the top of the dash range, which reaches 1.3 at
        // flying.swoop.
        register("steel.piston_lunge", ClipPrimitives.dash(11, 2f, 0.5f, 1.2f));
        // Same length (18) as grass.bloom, with a lower blend (2.5 against 3.5) and a slightly
        // shallower third argument (-2.3 against -2.4).
        register("steel.molten_core", ClipPrimitives.burst(18, 2.5f, -2.3f, 0.5f));
        // The second steel channel-style call, alongside steel.magnetic_field further down; the
        // two differ in every argument.
        register("steel.perfect_alloy", ClipPrimitives.channel(24, 3.5f, -2.8f, 0.5f, -0.5f));
        // At 26 ticks and blend 3, this burst matches rock.landslide except for its third argument
        // (-2.8).
        register("steel.blast_furnace", ClipPrimitives.burst(26, 3f, -2.8f, 0.8f));

        // ─── FLYING ────────────── swooping slashes, drifting dodges
        register("flying.wing_slash", ClipPrimitives.strike(10, 2f, -1.6f, 0.6f));
        // A third argument of -2.0; only psychic.mindspike (-2.5) and normal.swift_throw (-2.2) go
        // further among shots.
        register("flying.gust_shot", ClipPrimitives.shot(11, 2f, -2.0f, 0.1f));
        // The right arm pulls back to +0.8 at tick 4, then drives to -3.0 at tick 8. BODY_Y turns
        // +0.6, then -0.8, then settles at 0.2 at tick 11. The left arm moves only in Z, reaching
        // -1.2 on the same tick as the right arm's swing.
        register("flying.cyclone_uppercut", AnimationClip.builder(14).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(4, 0.8f), kf(8, -3.0f), kf(14, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(4, 0.6f), kf(8, -0.8f), kf(11, 0.2f), kf(14, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(8, -1.2f), kf(14, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(4, 0.3f), kf(8, -0.25f), kf(14, 0)).build());
        // A guard with the mildest third argument in the file (-0.9, shared with fairy.pixie_ward)
        // and a large fourth argument (0.9).
        register("flying.feather_guard", ClipPrimitives.guard(16, 3f, -0.9f, 0.9f));
        // A fourth argument of 1.3 is the largest among the dash calls.
        register("flying.swoop", ClipPrimitives.dash(12, 2.5f, 0.45f, 1.3f));
        // No arm X channel is keyed. The pose is body 0.9, arms spread ±1.6 in Z and head 0.5, all
        // held from tick 4 to tick 10. After that BODY_X passes 0.2 at tick 13 before reaching 0.
        register("flying.tempest_dive", AnimationClip.builder(16).blend(2f)
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(4, 0.9f), kf(10, 0.9f), kf(13, 0.2f), kf(16, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(4, 1.6f), kf(10, 1.6f), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(4, -1.6f), kf(10, -1.6f), kf(16, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(4, 0.5f), kf(10, 0.5f), kf(16, 0)).build());
        // Neither arm returns to 0: both end at -1.0 on tick 12, and the head ends at -0.2. The
        // left arm's keys sit one tick after the right's (4, 7, 10) until both meet at tick 12.
        register("flying.aerial_rush", AnimationClip.builder(12).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(3, -2.6f), kf(6, -1.0f), kf(9, -2.6f), kf(12, -1.0f))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(4, -2.6f), kf(7, -1.0f), kf(10, -2.6f), kf(12, -1.0f))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(6, -0.3f), kf(12, -0.2f)).build());
        // A fourth argument of 1.4 ties ghost.poltergeist as the largest passed to channel. Length
        // 28 is near the top of the channel range.
        register("flying.hurricane", ClipPrimitives.channel(28, 3f, -2f, 1.4f, -0.3f));
        // Blend 4 with a deep third argument (-2.9); among the channel calls only
        // grass.world_tree, psychic.transcendence and dragon.eternal_ascendance go deeper.
        register("flying.wind_walker", ClipPrimitives.channel(24, 4f, -2.9f, 0.8f, -0.6f));

        // ─── BUG ────────────── snappy, skittering
        register("bug.mandible_bite", ClipPrimitives.strike(9, 1.5f, -1.5f, 0.55f));
        // Ties for the shortest shot at 10 ticks, with a low blend of 1.5 that matches the snappy
        // lengths used across the bug group.
        register("bug.dart_swarm", ClipPrimitives.shot(10, 1.5f, -1.8f, 0.1f));
        // The shortest burst in the bug group (15 ticks), with third argument -2.
        register("bug.devour", ClipPrimitives.burst(15, 2f, -2f, 0.45f));
        // A fourth argument of 0.75 falls in the middle of the guard range, between 0.5 and 0.9.
        register("bug.chitin_guard", ClipPrimitives.guard(15, 2.5f, -1.2f, 0.75f));
        // Length 9 and blend 1.5 put this among the shortest, lowest-blend dash calls.
        register("bug.skitter", ClipPrimitives.dash(9, 1.5f, 0.55f, 0.9f));
        // Longer than bug.devour (18 against 15) with a deeper third argument (-2.6 against -2).
        register("bug.infestation", ClipPrimitives.burst(18, 2f, -2.6f, 0.55f));
        // A fourth argument of 1.1 and fifth of -0.25 with length 26; bug.hive_ascendant below is
        // shorter and deeper.
        register("bug.locust_plague", ClipPrimitives.channel(26, 3f, -2.4f, 1.1f, -0.25f));
        // Length 22 with the deeper third argument of the two bug channel calls (-2.7 against
        // -2.4).
        register("bug.hive_ascendant", ClipPrimitives.channel(22, 3.5f, -2.7f, 0.6f, -0.45f));

        // ─── GHOST ──────────────
        register("ghost.spectral_claw", AnimationClip.builder(12).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(5, -1.9f), kf(9, -1.6f), kf(12, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(5, -0.6f), kf(9, 0.4f), kf(12, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(5, 0.3f), kf(12, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(5, -0.25f), kf(12, 0)).build());
        // The shortest channel call in the file at 14 ticks; the other channel calls run from 18
        // to 30.
        register("ghost.wail", ClipPrimitives.channel(14, 2.5f, -1.4f, 0.9f, -0.5f));
        // One of two shot calls with a negative fourth argument (-0.1); the other is
        // psychic.mindspike at -0.05.
        register("ghost.terror_grip", ClipPrimitives.shot(14, 3f, -1.9f, -0.1f));
        // A fourth argument of 0.85 is among the largest in the guard range, below only
        // flying.feather_guard and dark.veil_of_night at 0.9.
        register("ghost.shroud", ClipPrimitives.guard(16, 3.5f, -1.0f, 0.85f));
        // A dash with blend 3 but a third argument of only 0.25; only psychic.astral_shift (0.15)
        // is smaller.
        register("ghost.phase_step", ClipPrimitives.dash(10, 3f, 0.25f, 0.6f));
        // A burst with the smallest fourth argument in the ghost group (0.4).
        register("ghost.haunting", ClipPrimitives.burst(18, 3f, -2.2f, 0.4f));
        // A fifth argument of -0.7 ties psychic.transcendence and dragon.eternal_ascendance as the
        // most negative value passed to channel.
        register("ghost.banshee_hour", ClipPrimitives.channel(28, 3f, -2.6f, 1.2f, -0.7f));
        // One of the four channel calls with a positive fifth argument (0.2). Its fourth argument,
        // 1.4, ties flying.hurricane as the largest.
        register("ghost.poltergeist", ClipPrimitives.channel(24, 4f, -1.9f, 1.4f, 0.2f));

        // ─── PSYCHIC ────────────── pulsing gestures, hand motions
        register("psychic.mind_lash",  AnimationClip.builder(11).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(4, -2.3f), kf(8, -2.1f), kf(11, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(4, 0.25f), kf(11, 0)).build());
        // Both arms rise together to -1.4 by tick 5 and stay near that until tick 9 (-1.3). The
        // head dips to -0.3 at tick 5 and returns over the following 8 ticks.
        register("psychic.psy_pulse", AnimationClip.builder(13).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(5, -1.4f), kf(9, -1.3f), kf(13, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(5, -1.4f), kf(9, -1.3f), kf(13, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(5, -0.3f), kf(13, 0)).build());
        // The deepest shot third argument in the file (-2.5), paired with a slightly negative
        // fourth (-0.05).
        register("psychic.mindspike", ClipPrimitives.shot(13, 2.5f, -2.5f, -0.05f));
        // A guard whose fourth argument, 0.5, ties fighting.iron_guard for the smallest in the
        // guard range.
        register("psychic.kinetic_barrier", ClipPrimitives.guard(15, 3f, -1.1f, 0.5f));
        // The smallest third (0.15) and fourth (0.4) arguments of any dash call, at a relatively
        // high blend of 3.
        register("psychic.astral_shift", ClipPrimitives.dash(9, 3f, 0.15f, 0.4f));
        // Both arms hold -2.6 from tick 6 to tick 9, then drop to -0.8 by tick 11. Over those same
        // two ticks the head flips from -0.4 to +0.3.
        register("psychic.cascade", AnimationClip.builder(16).blend(2f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(6, -2.6f), kf(9, -2.6f), kf(11, -0.8f), kf(16, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(6, -2.6f), kf(9, -2.6f), kf(11, -0.8f), kf(16, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(9, -0.4f), kf(11, 0.3f), kf(16, 0)).build());
        // Ties grass.world_tree as the longest channel call at 30 ticks, with a fifth argument of
        // -0.6.
        register("psychic.psychic_storm", ClipPrimitives.channel(30, 3.5f, -2.8f, 1.0f, -0.6f));
        // Blend 4.5 ties grass.gaia_communion as the largest in the file, and the fifth argument
        // of -0.7 is the most negative passed to channel.
        register("psychic.transcendence", ClipPrimitives.channel(24, 4.5f, -3.0f, 0.4f, -0.7f));
        // The arms rise to -1.9 by tick 8 and -2.2 by tick 14, and end at -0.2 rather than 0 on
        // tick 22. fairy.fae_blessing registers an identical keyframe set as a separate builder
        // chain, so editing one does not change the other.
        register("psychic.empathic_bond", AnimationClip.builder(22).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(8, -1.9f), kf(14, -2.2f), kf(18, -2.1f), kf(22, -0.2f))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(8, -1.9f), kf(14, -2.2f), kf(18, -2.1f), kf(22, -0.2f))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(8, -0.5f), kf(14, -0.85f), kf(22, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(8, 0.5f), kf(14, 0.85f), kf(22, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(10, -0.35f), kf(18, -0.35f), kf(22, 0)).build());

        // ─── DARK ────────────── ruthless forward motion
        register("dark.shadow_slash", ClipPrimitives.strike(10, 2f, -1.8f, 0.7f));
        // A shot with third argument -1.9 and fourth 0.1, the same pair as grass.seed_dart at a
        // shorter length (11 against 12).
        register("dark.umbral_bolt", ClipPrimitives.shot(11, 2f, -1.9f, 0.1f));
        // At 15 ticks, the shortest slam in the file.
        register("dark.death_sentence", ClipPrimitives.slam(15, 2f, -2.6f, 0.6f));
        // Shares the largest guard fourth argument in the file (0.9) with flying.feather_guard.
        register("dark.veil_of_night", ClipPrimitives.guard(15, 3f, -1.0f, 0.9f));
        // A dash whose third argument, 0.5, is shared with steel.piston_lunge and
        // dragon.wing_rush.
        register("dark.shadowstep", ClipPrimitives.dash(9, 2.5f, 0.5f, 0.7f));
        // A burst at blend 2.5 with third argument -2.4, the same third as grass.bloom and
        // bug.swarm_nest.
        register("dark.executioners_call", ClipPrimitives.burst(18, 2.5f, -2.4f, 0.5f));
        // A 28-tick burst, tied with dragon.wrath_incarnate as the longest burst in the file.
        register("dark.oblivion", ClipPrimitives.burst(28, 3f, -2.9f, 0.75f));
        // One of the four channel calls with a positive fifth argument (0.25).
        register("dark.midnight_reign", ClipPrimitives.channel(24, 3.5f, -2.3f, 1.0f, 0.25f));

        // ─── FAIRY ────────────── delicate flicks and waltzing dances
        register("fairy.glitter_strike", ClipPrimitives.strike(11, 2.5f, -1.4f, 0.5f));
        // The shot with the smallest positive fourth argument (0.05).
        register("fairy.fae_bolt", ClipPrimitives.shot(11, 2.5f, -1.9f, 0.05f));
        // Both arms hold -2.1 from tick 5 to tick 9 and fall to -0.6 by tick 11. The arm Y values
        // cross sign across the same window (right -0.7 to +0.5, left +0.7 to -0.5).
        register("fairy.heartbreak", AnimationClip.builder(15).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(5, -2.1f), kf(9, -2.1f), kf(11, -0.6f), kf(15, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(5, -2.1f), kf(9, -2.1f), kf(11, -0.6f), kf(15, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(5, -0.7f), kf(9, 0.5f), kf(15, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(5, 0.7f), kf(9, -0.5f), kf(15, 0)).build());
        // Ties flying.feather_guard for the mildest guard third argument (-0.9).
        register("fairy.pixie_ward", ClipPrimitives.guard(16, 3f, -0.9f, 0.8f));
        // A dash with blend 3 and small third (0.3) and fourth (0.7) arguments.
        register("fairy.flutter_dance", ClipPrimitives.dash(12, 3f, 0.3f, 0.7f));
        // The smallest fourth argument of any burst in the file (0.35).
        register("fairy.mass_infatuation", ClipPrimitives.burst(18, 3f, -2.2f, 0.35f));
        // A 28-tick channel with fourth argument 1.2 and fifth -0.4.
        register("fairy.eternal_masquerade", ClipPrimitives.channel(28, 3.5f, -2.5f, 1.2f, -0.4f));
        // Blend 4 with fifth argument -0.5; shorter than eternal_masquerade (24 against 28).
        register("fairy.loves_ruin", ClipPrimitives.channel(24, 4f, -2.7f, 0.7f, -0.5f));
        // The same keyframes as psychic.empathic_bond, tick for tick and value for value,
        // registered as an independent builder chain.
        register("fairy.fae_blessing", AnimationClip.builder(22).blend(3f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(8, -1.9f), kf(14, -2.2f), kf(18, -2.1f), kf(22, -0.2f))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(8, -1.9f), kf(14, -2.2f), kf(18, -2.1f), kf(22, -0.2f))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(8, -0.5f), kf(14, -0.85f), kf(22, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Y, kf(0, 0), kf(8, 0.5f), kf(14, 0.85f), kf(22, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(10, -0.35f), kf(18, -0.35f), kf(22, 0)).build());

        // ─── DRAGON ──────────────
        register("dragon.talon_rake", ClipPrimitives.strike(11, 2f, -2.0f, 0.75f));
        // The head leads: -0.5 at tick 4, +0.4 at tick 7, and still 0.35 at tick 11. The arms move
        // only once (+0.6 at tick 7), and the body follows the head's sign change over the same
        // ticks.
        register("dragon.breath_lash", AnimationClip.builder(14).blend(2f)
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(4, -0.5f), kf(7, 0.4f), kf(11, 0.35f), kf(14, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(4, -0.2f), kf(7, 0.25f), kf(14, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(7, 0.6f), kf(14, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(7, 0.6f), kf(14, 0)).build());
        // A burst at the low blend of 2, with length 16 and third argument -2.3.
        register("dragon.rampage", ClipPrimitives.burst(16, 2f, -2.3f, 0.5f));
        // A guard at length 16 and blend 2.5 with third argument -1.2, shared with
        // rock.bulwark_stance and bug.chitin_guard.
        register("dragon.scaled_hide", ClipPrimitives.guard(16, 2.5f, -1.2f, 0.65f));
        // A fourth argument of 1.25 is second only to flying.swoop's 1.3 among the dash calls.
        register("dragon.wing_rush", ClipPrimitives.dash(12, 2f, 0.5f, 1.25f));
        // At 18 ticks, the shortest channel call after ghost.wail, with the lowest blend of any
        // channel call (2).
        register("dragon.cataclysm_roar", ClipPrimitives.channel(18, 2f, -1.7f, 1.1f, -0.65f));
        // The left arm repeats the right arm's X and Z curve three ticks later (keys at 6 and 9
        // against 3 and 6) with the Z sign flipped, so the two slashes alternate. Both arms finish
        // together at tick 12, and the body holds 0.2 from tick 4 to tick 8.
        register("dragon.draconic_onslaught", AnimationClip.builder(12).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(3, -1.4f), kf(6, 0.4f), kf(12, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Z, kf(0, 0), kf(3, 0.8f), kf(6, -0.3f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(6, -1.4f), kf(9, 0.4f), kf(12, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_Z, kf(0, 0), kf(6, -0.8f), kf(9, 0.3f), kf(12, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(4, 0.2f), kf(8, 0.2f), kf(12, 0)).build());
        // Ties dark.oblivion as the longest burst (28 ticks), with the deepest burst third
        // argument in the file (-3.0).
        register("dragon.wrath_incarnate", ClipPrimitives.burst(28, 3f, -3.0f, 0.85f));
        // The deepest channel third argument in the file (-3.05), with fifth argument -0.7.
        register("dragon.eternal_ascendance", ClipPrimitives.channel(26, 4f, -3.05f, 0.9f, -0.7f));

        // ─── Further element clips ───
        register("grass.bramble_snare", ClipPrimitives.slam(18, 3f, -2.4f, 0.5f));
        // Registered after the main poison section but into the same poison.* namespace. Position
        // in the block does not affect lookup as long as the id is new.
        register("poison.miasma_bog", ClipPrimitives.burst(18, 3f, -2.2f, 0.5f));
        // A burst at blend 2.5 with third argument -2.4, between bug.devour and bug.infestation.
        register("bug.swarm_nest", ClipPrimitives.burst(18, 2.5f, -2.4f, 0.55f));
        // The same four arguments as rock.bulwark_stance, producing an identical shape under a
        // second id.
        register("rock.seismic_bastion", ClipPrimitives.guard(20, 3.5f, -1.2f, 0.7f));
        // Its fifth argument, -0.1, is the closest to zero among the negative values passed to
        // channel.
        register("steel.magnetic_field", ClipPrimitives.channel(22, 3f, -1.8f, 0.9f, -0.1f));
        // A channel with a deep third argument (-2.8), the same as steel.perfect_alloy.
        register("dark.eclipse", ClipPrimitives.channel(26, 3.5f, -2.8f, 0.6f, -0.5f));
        // A channel with fourth argument 1.0 and fifth -0.4.
        register("ghost.reaping", ClipPrimitives.channel(24, 3.5f, -2.4f, 1.0f, -0.4f));

        // ─── NORMAL ────────────── the universal form
        register("normal.precise_strike", ClipPrimitives.strike(9, 1.5f, -1.65f, 0.4f));
        // A shot with third argument -2.2, deeper than any shot except psychic.mindspike.
        register("normal.swift_throw", ClipPrimitives.shot(10, 1.5f, -2.2f, 0.15f));
        // A strike with length 14 and fourth argument 0.85, longer and wider than
        // normal.precise_strike (9 and 0.4). fighting.haymaker (14, 1.5, -2.4, 0.9) is the closest
        // other strike.
        register("normal.perfect_form", ClipPrimitives.strike(14, 2f, -2.2f, 0.85f));
        // A guard with length 15, blend 2.5 and third argument -1.3, the same third as
        // steel.polished_guard.
        register("normal.center_guard", ClipPrimitives.guard(15, 2.5f, -1.3f, 0.55f));
        // At 8 ticks, the shortest dash call in the file.
        register("normal.quickstep", ClipPrimitives.dash(8, 1.5f, 0.4f, 0.85f));
        // The same alternating pattern as fighting.hundred_fists, with peaks at -1.7 and
        // pull-backs to -0.3. The right arm's last punch is at tick 10, after which both arms take
        // five ticks to return to 0 at tick 15.
        register("normal.flurry", AnimationClip.builder(15).blend(1.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(2, -1.7f), kf(4, -0.3f), kf(6, -1.7f), kf(8, -0.3f), kf(10, -1.7f), kf(15, 0))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(3, -1.7f), kf(5, -0.3f), kf(7, -1.7f), kf(9, -0.3f), kf(15, 0))
                .channel(AnimationClip.Channel.BODY_Y, kf(0, 0), kf(4, -0.35f), kf(8, 0.35f), kf(12, -0.2f), kf(15, 0)).build());
        // A slam with the deepest third argument (-3.1), at blend 2.
        register("normal.limit_break", ClipPrimitives.slam(24, 2f, -3.1f, 0.7f));
        // Blend 4 with a mild third argument (-1.5) and a small fourth (0.3).
        register("normal.perfect_focus", ClipPrimitives.channel(22, 4f, -1.5f, 0.3f, -0.35f));
        // The right arm rises in steps to -2.5 at tick 12 and ends at -0.2 rather than 0. The left
        // arm only rises to -0.6 and is back at 0 by tick 20. The head holds -0.4 from tick 10 to
        // tick 16.
        register("normal.rallying_cry", AnimationClip.builder(20).blend(2.5f)
                .channel(AnimationClip.Channel.RIGHT_ARM_X, kf(0, 0), kf(6, -2.4f), kf(12, -2.5f), kf(16, -2.3f), kf(20, -0.2f))
                .channel(AnimationClip.Channel.LEFT_ARM_X, kf(0, 0), kf(7, -0.6f), kf(20, 0))
                .channel(AnimationClip.Channel.RIGHT_ARM_Y, kf(0, 0), kf(6, -0.3f), kf(12, -0.5f), kf(20, 0))
                .channel(AnimationClip.Channel.BODY_X, kf(0, 0), kf(8, -0.2f), kf(20, 0))
                .channel(AnimationClip.Channel.HEAD_X, kf(0, 0), kf(10, -0.4f), kf(16, -0.4f), kf(20, 0)).build());

        // ─── Aura clips, one set per element ──────
        registerAuraClips("fire", 12, 2f, -2.2f);
        // Water's tempo of 16 gives an 18-tick wake and a 24-tick nova, passing blend 3 and peak
        // -1.9 to both.
        registerAuraClips("water", 16, 3f, -1.9f);
        // Tempo 8 is the lowest of the eighteen calls, giving a 10-tick wake and a 16-tick nova.
        // Its peak, -2.4, ties dragon as the most negative.
        registerAuraClips("electric", 8, 1f, -2.4f);
        // Tempo 18 is the highest, giving a 20-tick wake and a 26-tick nova. The right arm keys
        // land at ticks 6.0 and 11.0, with values -0.72 and -1.35 (0.4 and 0.75 of -1.8).
        registerAuraClips("grass", 18, 3.5f, -1.8f);
        // Tempo 13 gives a 15-tick wake with right arm keys at 4.5 and 8.25, and a 21-tick nova.
        registerAuraClips("ice", 13, 1.8f, -2.0f);
        // Tempo 9 and blend 1.2 give a short, low-blend pair: an 11-tick wake and a 17-tick nova.
        registerAuraClips("fighting", 9, 1.2f, -2.3f);
        // A 16-tick wake and 22-tick nova at blend 2.5 with peak -1.9.
        registerAuraClips("poison", 14, 2.5f, -1.9f);
        // A 17-tick wake and 23-tick nova with peak -2.1.
        registerAuraClips("ground", 15, 2.2f, -2.1f);
        // A 13-tick wake and 19-tick nova at blend 2 with peak -2.0.
        registerAuraClips("flying", 11, 2f, -2.0f);
        // A 16-tick wake and 22-tick nova at blend 2.8 with peak -2.2.
        registerAuraClips("psychic", 14, 2.8f, -2.2f);
        // Same tempo as fighting (9), giving 11 and 17 ticks, with a slightly higher blend of 1.5.
        registerAuraClips("bug", 9, 1.5f, -1.9f);
        // A 19-tick wake and 25-tick nova. These are aura.rock.wake and aura.rock.nova, distinct
        // ids from the aura.rock.sturdy clip registered at the top of the block, so all three
        // remain.
        registerAuraClips("rock", 17, 3f, -2.1f);
        // A 17-tick wake and 23-tick nova at blend 3.2.
        registerAuraClips("ghost", 15, 3.2f, -2.0f);
        // A 15-tick wake and 21-tick nova; peak -2.4 ties electric as the deepest.
        registerAuraClips("dragon", 13, 2f, -2.4f);
        // A 13-tick wake and 19-tick nova with peak -2.2.
        registerAuraClips("dark", 11, 2f, -2.2f);
        // The same parameters as fire (12, 2, -2.2), so aura.steel.* and aura.fire.* produce
        // identical clips.
        registerAuraClips("steel", 12, 2f, -2.2f);
        // A 16-tick wake and 22-tick nova. Peak -1.8 ties grass as the mildest.
        registerAuraClips("fairy", 14, 2.8f, -1.8f);
        // A 12-tick wake and 18-tick nova at blend 1.5.
        registerAuraClips("normal", 10, 1.5f, -2.0f);
    }

    /**
     * The class is a static holder, so no instance is ever created.
     */
    private CombatAnimations() {
    }

    /** Looks up a clip by id. Anything from a {@code #} on is stripped first.
     *  An id with no clip of its own and at least two dots falls back to its
     *  first and last segments: {@code a.b.c} resolves as {@code a.c}. */
    public static AnimationClip get(String id) {
        // A null id returns null immediately rather than failing at indexOf, so callers can pass
        // an absent id and simply test the result.
        if (id == null) {
            return null;
        }
        // Everything from the first '#' onward is dropped, so "fire.cinder_jab#2" looks up
        // "fire.cinder_jab". An id that starts with '#' becomes the empty string, which matches no
        // clip and has no dot, so it ends in null.
        int hash = id.indexOf('#');
        if (hash >= 0) {
            id = id.substring(0, hash);
        }
        // The exact id is always tried first, and the segment fallback runs only on a miss. A
        // registered three-segment id such as "aura.fire.wake" is therefore never rewritten.
        AnimationClip clip = CLIPS.get(id);
        if (clip != null) {
            return clip;
        }
        // first and last are the outermost dots. With one dot they are equal and the fallback is
        // skipped; with no dot both are -1 and the test also fails.
        int first = id.indexOf('.');
        int last = id.lastIndexOf('.');
        // Example: "fire.boss.cinder_jab" gives first=4 and last=9, so the rebuilt id is "fire" +
        // ".cinder_jab" = "fire.cinder_jab". substring(last) keeps the dot, which is why no
        // separator is added. Only one fallback step is tried: "aura.fire.x.wake" becomes
        // "aura.wake", which is not registered, so the result is null rather than
        // "aura.fire.wake".
        if (first >= 0 && last > first) {
            // The second lookup's result is returned as is, so a miss here also yields null.
            return CLIPS.get(id.substring(0, first) + id.substring(last));
        }
        // Reached for ids with fewer than two dots that failed the exact lookup.
        return null;
    }

    /**
     * Called only during class initialization, by the static block and the three group helpers.
     * HashMap.put replaces any earlier clip under the same id without warning, so ids must be
     * unique across all groups.
     */
    private static void register(String id, AnimationClip clip) {
        CLIPS.put(id, clip);
    }

    /**
     * Registers overdrive.grow plus eighteen type.odult_* clips, all hand-keyed, with kf written
     * in its qualified form. overdrive.grow is the only clip in this method whose channels end
     * away from 0 (arms at -2.70, head at -0.52, legs at ±0.08). Every odult channel returns to 0
     * on its final tick. overdrive.grow's 58 ticks make it the longest clip in the file; the odult
     * clips run from 24 to 30 ticks.
     */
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

    /**
     * Authors combat animation clips as plain data: length, blend weight, and keyframes
     * per pose channel.
     */
    /** NPC clips: strike, bolt, gap close, ward and ultimate. */
    private static void registerNpcClips() {
        // Ticks here are float literals, like the fractional ticks registerAuraClips computes. The
        // right arm reaches -1.9 at tick 3 and eases to -1.5 at tick 5, while BODY_Y turns to -0.3
        // at tick 3.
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
        // The same arm curve as type.uni_electric compressed from 18 ticks to 12: -1.55 at tick 4
        // and -1.5 at tick 8, against 8 and 14 there. Both clips add the same 0.15 BODY_X lean.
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
        // Arms and body share one key at tick 5 (arms +0.6, body 0.5), five ticks in and seven
        // ticks out, with nothing keyed in between.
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
        // The same arm pose as fire.heat_shroud (-1.3 in X, -0.7 and +0.7 in Y), held from tick 4
        // to tick 12 instead of to tick 16, with no head channel, over 16 ticks.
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
        // Both arms pull back to +0.6 at tick 6 and swing to -2.6 at tick 10 while the body goes
        // from 0.4 to -0.2. type.uni_normal and type.uni_rock use the same back-then-up timing (6
        // then 10) with smaller peaks of -1.9 and -1.7.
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
        // BODY_X goes to -0.2 at tick 5, then +0.5 at tick 9 as the right arm peaks at -2.1. The
        // left arm peaks two ticks later, at tick 11, and less far, at -1.6.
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
        // A one-arm raise held from tick 8 to tick 16 at -2.4, with the head at -0.3. The left arm
        // is not keyed.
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
        // Arms up to -3.0 by tick 7, then five ticks later past rest at +1.0 with the body leaning
        // 0.4. This is a shorter version of type.odult_judgment's raise-and-drop (-3.05 at tick 9,
        // +0.9 at tick 21).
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
        // Arms -1.4 at tick 6, then +0.6 at tick 10. type.uni_ice has the same timing but a larger
        // follow-through (+0.7) and no body channel.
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
        // Arms go back to +0.5 at tick 6 and up to -1.7 at tick 10, with the body leaning 0.3 on
        // the upswing.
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
        // Arm Z spreads to ±1.2 at tick 8 and narrows to ±0.3 by tick 16, while arm X only eases
        // from -1.5 to -1.1. Over that span, the spread changes far more than the arm X value.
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
        // Both arms hold -1.6 from tick 8 to tick 16. BODY_X peaks at 0.2 on tick 10, inside the
        // hold.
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
        // BODY_Y twists to +0.5 at tick 5 and -0.5 at tick 14, a nine-tick sweep. The right arm
        // peaks at tick 8, between those two keys.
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
        // Both arms rise to -2.5 and spread to ±1.2 by tick 10, then return over 12 ticks with no
        // hold.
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
        // The right arm reaches -1.55 at tick 8 and stays near it (-1.5) until tick 14. Only this
        // arm and BODY_X are keyed.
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
        // Arms -1.4 at tick 6 snap past rest to +0.7 at tick 10, then spend ten ticks returning to
        // 0.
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
        // Arm Z peaks at ±1.4 on tick 8 and goes straight back to 0 at tick 20, while arm X holds
        // -1.1 until tick 16, so the spread decreases before the arms lower.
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
        // Only arm X channels are keyed, identical on both sides: -1.7 at tick 7, then -1.0 at
        // tick 14.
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
        // The right arm goes positive (0.8) with the body at 0.5 on tick 8. The left arm is keyed
        // only in Z (-1.2), so the two sides are not mirror images.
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
        // Arm Z crosses sign between ticks 8 and 15 (right +1.4 to -0.7, left -1.4 to +0.7) while
        // arm X holds -1.3. type.odult_eventide uses the same spread-then-cross pattern over a
        // longer span.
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
        // The right arm reaches -3.0 at tick 8 and holds near it (-2.9) until tick 14, with the
        // head at -0.4.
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
        // Blend 3.5 is the largest among the unison clips. The other seventeen use between 2 and
        // 3.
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
        // Arms go back to +0.6 at tick 6, then up to -1.9 with ±0.8 spread at tick 10. Except for
        // the added Z channels, this is the same timing as type.uni_rock.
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
        // Every key time is a fraction of tempo+2, so the wake scales with tempo. For fire (tempo
        // 12) the length is 14: the right arm keys fall at 4.2 and 7.7 with values -0.88 and -1.65
        // (0.4 and 0.75 of peak -2.2), and the left arm keys at 4.9 and 8.4, a 0.7-tick lag. The
        // arm Y (±0.5) and BODY_X (0.25) values do not depend on any parameter.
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
        // The nova is a burst 6 ticks longer than the wake (tempo+8 against tempo+2), for example
        // 20 ticks for fire. Blend and peak pass through unchanged and the last argument is fixed
        // at 0.55. Its three-segment id matches exactly in get, so the fallback never rewrites it.
        register("aura." + auraId + ".nova", ClipPrimitives.burst(tempo + 8, blend, peak, 0.55F));
    }

}
