/*
 * Turns a battle animation request or a broadcast cast into a running move effect on the client.
 * The effect class is picked from a string key, and the effect is placed from the caster's and
 * target's positions. Two entry points feed one builder. begin serves the battle animation system
 * and first tries to adopt an unclaimed playback built from a broadcast for the same cast a few
 * ticks earlier. fromBroadcast builds only when no matching recent playback exists, so both paths
 * for one cast end up sharing a single effect. Keys starting with max_ or gmax_ get a surge effect
 * in front, and their own effect is shortened and delayed by the surge length.
 */
package com.telvivel.mod.movefx;

import com.pixelmonmod.pixelmon.api.battles.animation.BattleAnimationSubject;
import com.pixelmonmod.pixelmon.api.battles.animation.client.ClientBattleAnimationContext;
import com.pixelmonmod.pixelmon.api.battles.animation.client.ClientBattleAnimationPlayback;
import com.pixelmonmod.pixelmon.client.ClientProxy;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;
import com.pixelmonmod.pixelmon.client.gui.battles.PixelmonClientData;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractBaseEntity;
import com.telvivel.mod.combat.fx.WorldBossArenaState;
import com.telvivel.mod.combat.fx.WorldBossGiant;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * One playback per cast: it holds the effect, the ids and position that lookups match against, and
 * its lifecycle flags. Instances come only from build through the private constructor. begin hands
 * them to the animation system. Package-level code reaches them through find, findAll or
 * findRecent, and marks misses with markMissed.
 */
public final class PrimeFxPlayback implements ClientBattleAnimationPlayback {

    /**
     * Shared registry of every playback that build has made, used by all the static lookups.
     * Finished entries are pruned at the start of each lookup and just before each insert, and
     * stop removes its own entry. Between those calls the list can briefly still hold finished
     * playbacks. clearAll empties the list without stopping any effect.
     */
    private static final List<PrimeFxPlayback> LIVE = new ArrayList<>();
    /**
     * Squared distance, in blocks squared, within which a query point counts as this cast's user
     * position when the ids cannot be compared; 1 means a one-block radius. Example: a stored
     * (0,64,0) against (0.6,64,0.6) gives 0.72 and matches, but against (1,64,0.5) gives 1.25 and
     * does not.
     */
    private static final double CAST_POINT_SLOP_SQ = 1D;

    /**
     * Length in ticks of the surge that opens max and gmax moves. build also subtracts it from the
     * move's own duration and delays the move by the same amount. It has package access, so other
     * classes in this package can read it.
     */
    static final int SURGE_TICKS = 22;

    /**
     * The effect as handed to the renderer. For max and gmax keys this is the DelayedMoveFx
     * wrapper, not the inner effect, so miss, fadeOut and the liveness check in isFinished all go
     * through the wrapper.
     */
    private final MoveFx fx;
    /**
     * Duration as the caller asked for it, before the surge subtraction that build applies to max
     * moves. A max move's playback therefore counts ticks against the full requested length.
     */
    private final int durationTicks;
    /**
     * Key this playback was built from. castBy demands an exact string match, so every lookup must
     * pass the same spelling that build received.
     */
    private final String fxKey;
    /**
     * Entity id of the caster, or -1 when build had no user entity. A negative value makes castBy
     * fall back to comparing positions instead of ids.
     */
    private final int userId;
    /**
     * Entity id of the target, or -1 when none was known. aimedAt and the giant check in castBy
     * treat a negative value as matching any target.
     */
    private final int targetId;
    /**
     * Caster position as passed to build. This is the feet position u, not the raised launch
     * point, and castBy's distance fallback measures against it.
     */
    private final Vec3 userPos;
    /**
     * Number of tick calls so far. It starts at 0, and only tick changes it.
     */
    private int ticks;
    /**
     * Set by stop. Once true, isFinished reports true for good.
     */
    private boolean stopped;

    /**
     * Set once by markMissed. A missed playback is skipped by find and findAll but can still be
     * returned by findRecent.
     */
    private boolean missed;

    /**
     * Level game time when the playback was built, or 0 if no level was loaded. findRecent
     * compares it with the current time against SAME_CAST_TICKS.
     */
    private final long bornAt;

    /**
     * True once begin has returned this playback, whether begin built it or adopted it from a
     * broadcast. begin adopts only playbacks where this is still false, so a broadcast playback
     * goes to the animation system at most once.
     */
    private boolean owned;

    /**
     * Whether the caster was a giant at build time, per WorldBossGiant.isGiant. When true, castBy
     * also requires the target ids to agree, which keeps one giant's separate casts against
     * different targets apart.
     */
    private final boolean giantCaster;

    /**
     * Identity token for this cast, shared with the renderer. build registers the effect, and for
     * max moves the surge too, under this object, and begin passes it to MoveFxRenderer.markOwn
     * when it adopts the playback. It is a bare Object, so only reference identity matters.
     */
    private final Object cast;

    // Casts born within this many ticks of each other count as the same cast.
    private static final long SAME_CAST_TICKS = 10L;

    /**
     * Stores what build worked out and stamps bornAt with the current game time. owned, missed,
     * stopped and ticks start as false or 0. Only build calls this, after the effect has already
     * been added to the renderer.
     */
    private PrimeFxPlayback(MoveFx fx, int durationTicks, String fxKey, int userId, int targetId, Vec3 userPos,
            boolean giantCaster, Object cast) {
        this.fx = fx;
        this.durationTicks = durationTicks;
        this.fxKey = fxKey;
        this.userId = userId;
        this.targetId = targetId;
        this.userPos = userPos;
        this.bornAt = now();
        this.giantCaster = giantCaster;
        this.cast = cast;
    }

    /**
     * Current level game time, or 0 with no level loaded. Both entry points return early without a
     * level, so during their lookups this is always a real game time.
     */
    private static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Serves the battle animation system. It resolves user and target positions, then either
     * adopts a recent, unowned broadcast playback for the same cast or builds a new owned one. It
     * returns NONE when there is no level, no user position, a named target Pokémon without a
     * position, or an unknown key.
     */
    static ClientBattleAnimationPlayback begin(PrimeFxAction action, ClientBattleAnimationContext ctx) {
        // Without a level nothing can be placed or timed, since entity lookups and now() both
        // depend on it.
        if (Minecraft.getInstance().level == null) {
            return ClientBattleAnimationPlayback.NONE;
        }

        // entity() swallows lookup failures and can substitute the giant for a displayed enemy, so
        // either result may be null even while the context still supplies positions.
        Entity userEntity = entity(ctx, BattleAnimationSubject.USER);
        Entity targetEntity = entity(ctx, BattleAnimationSubject.TARGET);
        // For a giant, the entity's own position replaces what the context reports for that
        // subject. Otherwise the context must supply a user position.
        Optional<Vec3> user = WorldBossGiant.isGiant(userEntity) ? Optional.of(userEntity.position())
                : ctx.position(BattleAnimationSubject.USER);
        // No user position means there is no launch point, so the cast is dropped with NONE rather
        // than drawn from an arbitrary spot.
        if (user.isEmpty()) {
            return ClientBattleAnimationPlayback.NONE;
        }
        Vec3 u = user.get();

        Vec3 t;
        // Same giant override for the target: a giant's real entity position takes priority over
        // the context's aim position.
        if (WorldBossGiant.isGiant(targetEntity)) {
            t = targetEntity.position();
        } else {
            Optional<Vec3> aim = ctx.position(BattleAnimationSubject.TARGET);

            // A missing target position is allowed only when the context names no target Pokémon
            // at all. If a Pokémon is named but cannot be located, the cast is dropped rather than
            // aimed at an invented point.
            if (aim.isEmpty() && pokemonId(ctx, BattleAnimationSubject.TARGET).isPresent()) {
                return ClientBattleAnimationPlayback.NONE;
            }
            // With no target, the effect aims two blocks along +X from the user, so a move without
            // a target still gets a direction. Example: a user at (10,64,5) aims at (12,64,5).
            t = aim.orElse(u.add(2, 0, 0));
        }

        // Adoption is tried only when there is a user entity, because its id is what findRecent
        // matches on. With no entity, a new playback is always built.
        if (userEntity != null) {
            // The target id is -1 when there is no target entity, which castBy's giant check
            // treats as a wildcard. u is the same position build would use, so the position
            // fallback lines up too.
            PrimeFxPlayback early = findRecent(userEntity.getId(), targetEntity != null ? targetEntity.getId() : -1,
                    u.x, u.y, u.z, action.fx());
            // A broadcast-built playback with the same key and caster (and, for giants, target),
            // born within SAME_CAST_TICKS, is taken over instead of drawing a duplicate. If the
            // match is already owned, this falls through and a fresh playback is built below.
            if (early != null && !early.owned) {
                early.owned = true;
                // The renderer learns of the adoption through the cast token, the same object
                // build registered the effect and any surge under.
                MoveFxRenderer.markOwn(early.cast);
                return early;
            }
        }
        // Owned build: own=true means replaceBattle is not called, and the renderer entries carry
        // a null battle key.
        PrimeFxPlayback playback = build(action.fx(), action.durationTicks(), action.scale(), u, t, userEntity,
                targetEntity, true, null);
        // build returns null for a key with no case in its switch. Only a non-null playback is
        // marked as owned.
        if (playback != null) {
            playback.owned = true;
        }
        // An unknown key becomes NONE, so the animation system never receives null.
        return playback == null ? ClientBattleAnimationPlayback.NONE : playback;
    }

    /**
     * Builds an unowned playback for a cast reported by broadcast, using the current positions of
     * the entities found by id. Nothing is drawn if a matching playback, owned or not, was born in
     * the last SAME_CAST_TICKS ticks. The result stays only in LIVE, where a later begin can adopt
     * it.
     */
    public static void fromBroadcast(String fxKey, int userId, int targetId, int duration, float scale) {
        Minecraft mc = Minecraft.getInstance();
        // Null or empty keys stop here, before build, whose startsWith calls and string switch
        // both need a non-null key.
        if (mc.level == null || fxKey == null || fxKey.isEmpty()) {
            return;
        }
        // The user must be loaded in the client level. Unlike begin, there is no context position
        // to fall back on, so an unknown user id means nothing is drawn.
        Entity userEntity = mc.level.getEntity(userId);
        if (userEntity == null) {
            return;
        }
        // A negative targetId skips the lookup. A non-negative id that resolves to nothing also
        // leaves targetEntity null, and the +X fallback below then applies.
        Entity targetEntity = targetId >= 0 ? mc.level.getEntity(targetId) : null;
        Vec3 u = userEntity.position();

        // Checked before any placement, so a cast that begin or an earlier broadcast already built
        // is not drawn twice. Owned playbacks count here, unlike in begin's adoption check.
        if (findRecent(userId, targetId, u.x, u.y, u.z, fxKey) != null) {
            return;
        }
        // Same two-block +X fallback as begin when there is no target entity. Example: a user at
        // (0,70,0) aims at (2,70,0).
        Vec3 t = targetEntity != null ? targetEntity.position() : u.add(2, 0, 0);

        // The cast gets a battle key only while WorldBossArenaState.inArena is true for the level.
        // build then passes the key to replaceBattle and to MoveFxRenderer.add; elsewhere it is
        // null.
        Object battle = WorldBossArenaState.inArena(mc.level) ? battleOf(userEntity, targetEntity) : null;
        // The returned playback is not kept here. It stays reachable through LIVE, and an unknown
        // key simply draws nothing.
        build(fxKey, duration, scale, u, t, userEntity, targetEntity, false, battle);
    }

    /**
     * Keys a broadcast cast to the non-giant side: the target when the user is a giant, otherwise
     * the user. A Pokémon entity with an owner yields the owner's UUID, so casts involving any of
     * one trainer's Pokémon share a key. Any other entity yields its id, boxed as Integer. Returns
     * null when the chosen side is missing, for example a giant casting with no target entity.
     * Example: a giant hitting an owned Pokémon gives that owner's UUID.
     */
    private static Object battleOf(Entity user, Entity target) {
        Entity side = WorldBossGiant.isGiant(user) ? target : user;
        if (side == null) {
            return null;
        }
        // Only AbstractBaseEntity exposes an owner. Wild or unowned Pokémon, and other entities,
        // fall through to the id.
        if (side instanceof AbstractBaseEntity mon && mon.getOwnerUUID() != null) {
            return mon.getOwnerUUID();
        }
        return side.getId();
    }

    private static PrimeFxPlayback build(String fxKey, int durationTicks, float fxScale, Vec3 u, Vec3 t,
            Entity userEntity, Entity targetEntity, boolean own, Object battle) {
        // Only the horizontal part of the user-to-target direction is kept below, so aiming up or
        // down never moves the launch point vertically.
        Vec3 dir = t.subtract(u);
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the target is straight above or below the user, or at the same spot, the flat
        // vector is near zero and cannot be normalized, so +X is used instead. 1e-6 is a squared
        // length, about 0.001 blocks.
        Vec3 fwd = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // growth multiplies the bounding box size used for reach and height. With no user entity,
        // the fixed offsets 0.7 and 1.05 apply instead.
        float growth = userEntity != null ? AbstractMoveFx.bodyGrowth(userEntity) : 1F;
        // Reach is 55% of the scaled width plus 0.2, which puts the launch point just past the
        // front of the box. Example: width 0.6 with growth 1 gives 0.53 blocks; width 2 with
        // growth 1.5 gives 1.85.
        double reach = userEntity != null ? userEntity.getBbWidth() * growth * 0.55 + 0.2 : 0.7;
        // Height is 72% of the scaled body height. Example: height 1.0 with growth 1 gives 0.72
        // blocks above the feet.
        double height = userEntity != null ? userEntity.getBbHeight() * growth * 0.72 : 1.05;
        // Launch point = feet + reach along fwd + height straight up. Example: a user at (0,64,0)
        // aiming at (5,64,0) with width 1, height 1 and growth 1 has fwd (1,0,0), reach 0.75 and
        // height 0.72, so the source is (0.75,64.72,0).
        Vec3 source = u.add(fwd.scale(reach)).add(0, height, 0);
        // Aim point for effects whose target entity is null: 0.75 above the target position t,
        // which may itself be the +X fallback.
        Vec3 targetFallback = t.add(0, 0.75, 0);
        float scale = fxScale;
        int duration = durationTicks;
        // This prefix test alone decides both the shortened duration and the surge wrapper. Keys
        // such as dynamax_surge or dynamax_cannon start with neither prefix, so they get neither.
        boolean maxMove = fxKey.startsWith("max_") || fxKey.startsWith("gmax_");
        if (maxMove) {
            // The move runs after a SURGE_TICKS surge, so its own length is cut by that much but
            // never below 20. Example: 60 gives 38, so surge plus move fill 60. 30 gives max(20,
            // 8) = 20, so surge plus move run 42 ticks while the playback still counts to 30.
            duration = Math.max(20, durationTicks - SURGE_TICKS);
        }
        // Maps the key to its effect class. Three constructor shapes recur. The target shape takes
        // launch point, target entity, aim fallback, scale and duration. The user-and-target shape
        // adds userEntity after the launch point. The user-and-feet shape takes userEntity and u
        // and gets neither the launch point nor any target data. userEntity can be null only on
        // begin's path.
        MoveFx fx = switch (fxKey) {
            // flame_cone builds FlamethrowerFx, which gets the attacker id through its own
            // instanceof check after the switch. Every key from flame_cone to dragon_pulse uses
            // the target shape.
            case "flame_cone" -> new FlamethrowerFx(source, targetEntity, targetFallback, scale, duration);
            case "thunderbolt" -> new ThunderboltFx(source, targetEntity, targetFallback, scale, duration);
            case "thunder" -> new ThunderFx(source, targetEntity, targetFallback, scale, duration);
            case "ice_beam" -> new IceBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "hydro_pump" -> new HydroPumpFx(source, targetEntity, targetFallback, scale, duration);
            // solar_beam and solar_gather share SolarBeamFx and differ only in the last flag: true
            // for solar_beam, false for solar_gather.
            case "solar_beam" -> new SolarBeamFx(source, targetEntity, targetFallback, scale, duration, true);
            case "solar_gather" -> new SolarBeamFx(source, targetEntity, targetFallback, scale, duration, false);
            case "shadow_ball" -> new ShadowBallFx(source, targetEntity, targetFallback, scale, duration);
            case "earthquake" -> new EarthquakeFx(source, targetEntity, targetFallback, scale, duration);
            case "psychic" -> new PsychicFx(source, targetEntity, targetFallback, scale, duration);
            case "dark_pulse" -> new DarkPulseFx(source, targetEntity, targetFallback, scale, duration);
            case "aura_sphere" -> new AuraSphereFx(source, targetEntity, targetFallback, scale, duration);
            case "energy_ball" -> new EnergyBallFx(source, targetEntity, targetFallback, scale, duration);
            case "flash_cannon" -> new FlashCannonFx(source, targetEntity, targetFallback, scale, duration);
            case "dragon_pulse" -> new DragonPulseFx(source, targetEntity, targetFallback, scale, duration);
            // Every key from flare_blitz to ice_hammer uses the user-and-target shape, so these
            // effects also receive the caster entity, or null when begin could not resolve one.
            case "flare_blitz" -> new FlareBlitzFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "close_combat" -> new CloseCombatFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "play_rough" -> new PlayRoughFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "iron_head" -> new IronHeadFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "foul_play" -> new FoulPlayFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "shadow_sneak" -> new ShadowSneakFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "hammer_arm" -> new HammerArmFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "ice_hammer" -> new IceHammerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            // Twenty-four keys share PunchFx. The variant comes from PunchFx.style applied to the
            // exact key, so a key added to this list also reaches style.
            case "fire_punch", "ice_punch", "thunder_punch", "shadow_punch", "dynamic_punch", "focus_punch",
                    "mega_punch", "mach_punch", "bullet_punch", "sucker_punch", "drain_punch", "comet_punch",
                    "dizzy_punch", "power_up_punch", "sky_uppercut", "plasma_fists", "jet_punch", "rage_fist",
                    "meteor_mash", "double_iron_bash", "surging_strikes", "wicked_blow", "thunderous_kick",
                    "poison_jab" ->
                new PunchFx(source, userEntity, targetEntity, targetFallback, scale, duration, PunchFx.style(fxKey));
            // extreme_speed and quick_attack share DashStrikeFx: true for extreme_speed, false for
            // quick_attack.
            case "extreme_speed" -> new DashStrikeFx(source, userEntity, targetEntity, targetFallback, scale, duration,
                    true);
            case "quick_attack" -> new DashStrikeFx(source, userEntity, targetEntity, targetFallback, scale, duration,
                    false);
            // volt_switch returns to the target shape and does not receive the caster entity.
            case "volt_switch" -> new VoltSwitchFx(source, targetEntity, targetFallback, scale, duration);

            // Target shape throughout, except meteor_gather, which uses the user-and-feet shape
            // and so never sees the target. meteor_gather and meteor_beam are separate keys with
            // separate classes.
            case "draco_meteor" -> new DracoMeteorFx(source, targetEntity, targetFallback, scale, duration);
            case "focus_blast" -> new FocusBlastFx(source, targetEntity, targetFallback, scale, duration);
            case "moonblast" -> new MoonblastFx(source, targetEntity, targetFallback, scale, duration);
            case "sludge_bomb" -> new SludgeBombFx(source, targetEntity, targetFallback, scale, duration);
            case "overheat" -> new OverheatFx(source, targetEntity, targetFallback, scale, duration);
            case "fire_blast" -> new FireBlastFx(source, targetEntity, targetFallback, scale, duration);
            case "heat_wave" -> new HeatWaveFx(source, targetEntity, targetFallback, scale, duration);
            case "psyshock" -> new PsyshockFx(source, targetEntity, targetFallback, scale, duration);
            case "extrasensory" -> new ExtrasensoryFx(source, targetEntity, targetFallback, scale, duration);
            case "confusion" -> new ConfusionFx(source, targetEntity, targetFallback, scale, duration);
            case "seed_bomb" -> new SeedBombFx(source, targetEntity, targetFallback, scale, duration);
            case "stone_edge" -> new StoneEdgeFx(source, targetEntity, targetFallback, scale, duration);
            case "meteor_gather" -> new MeteorGatherFx(userEntity, u, scale, duration);
            case "meteor_beam" -> new MeteorBeamFx(source, targetEntity, targetFallback, scale, duration);

            // Every key from bite to triple_axel uses the user-and-target shape.
            case "bite" -> new BiteFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "blaze_kick" -> new BlazeKickFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "body_press" -> new BodyPressFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "brick_break" -> new BrickBreakFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "cross_chop" -> new CrossChopFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "crunch" -> new CrunchFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "double_kick" -> new DoubleKickFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "fire_fang" -> new FireFangFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "high_jump_kick" ->
                new HighJumpKickFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "hyper_fang" -> new HyperFangFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "ice_fang" -> new IceFangFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "jump_kick" -> new JumpKickFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "karate_chop" -> new KarateChopFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "low_sweep" -> new LowSweepFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "mega_kick" -> new MegaKickFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "poison_fang" -> new PoisonFangFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "psychic_fangs" ->
                new PsychicFangsFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "rolling_kick" -> new RollingKickFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "thunder_fang" -> new ThunderFangFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "triple_axel" -> new TripleAxelFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // shadow_vanish is the only user-and-feet key in this block. brave_bird,
            // darkest_lariat, iron_tail, leaf_blade, liquidation, megahorn, outrage, shadow_force,
            // waterfall, wild_charge and zen_headbutt add userEntity, and the rest use the target
            // shape.
            case "blizzard" -> new BlizzardFx(source, targetEntity, targetFallback, scale, duration);
            case "brave_bird" -> new BraveBirdFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "bug_buzz" -> new BugBuzzFx(source, targetEntity, targetFallback, scale, duration);
            case "darkest_lariat" ->
                new DarkestLariatFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "dazzling_gleam" -> new DazzlingGleamFx(source, targetEntity, targetFallback, scale, duration);
            case "discharge" -> new DischargeFx(source, targetEntity, targetFallback, scale, duration);
            case "earth_power" -> new EarthPowerFx(source, targetEntity, targetFallback, scale, duration);
            case "gunk_shot" -> new GunkShotFx(source, targetEntity, targetFallback, scale, duration);
            case "hyper_beam" -> new HyperBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "icicle_crash" -> new IcicleCrashFx(source, targetEntity, targetFallback, scale, duration);
            case "iron_tail" -> new IronTailFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "leaf_blade" -> new LeafBladeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "liquidation" -> new LiquidationFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "megahorn" -> new MegahornFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "night_daze" -> new NightDazeFx(source, targetEntity, targetFallback, scale, duration);
            case "outrage" -> new OutrageFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "power_whip" -> new PowerWhipFx(source, targetEntity, targetFallback, scale, duration);
            case "rock_slide" -> new RockSlideFx(source, targetEntity, targetFallback, scale, duration);
            case "scald" -> new ScaldFx(source, targetEntity, targetFallback, scale, duration);
            case "shadow_vanish" -> new ShadowVanishFx(userEntity, u, scale, duration);
            case "shadow_force" -> new ShadowForceFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "surf" -> new SurfFx(source, targetEntity, targetFallback, scale, duration);
            case "waterfall" -> new WaterfallFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "wild_charge" -> new WildChargeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "zen_headbutt" -> new ZenHeadbuttFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // Every key in this block starts with max_, so all are shortened and preceded by the
            // surge. max_knuckle and max_strike add userEntity. max_guard uses the user-and-feet
            // shape, so it and its surge are built from the same userEntity and u.
            case "max_lightning" -> new MaxLightningFx(source, targetEntity, targetFallback, scale, duration);
            case "max_hailstorm" -> new MaxHailstormFx(source, targetEntity, targetFallback, scale, duration);
            case "max_rockfall" -> new MaxRockfallFx(source, targetEntity, targetFallback, scale, duration);
            case "max_starfall" -> new MaxStarfallFx(source, targetEntity, targetFallback, scale, duration);
            case "max_quake" -> new MaxQuakeFx(source, targetEntity, targetFallback, scale, duration);
            case "max_overgrowth" -> new MaxOvergrowthFx(source, targetEntity, targetFallback, scale, duration);
            case "max_steelspike" -> new MaxSteelspikeFx(source, targetEntity, targetFallback, scale, duration);
            case "max_geyser" -> new MaxGeyserFx(source, targetEntity, targetFallback, scale, duration);
            case "max_flare" -> new MaxFlareFx(source, targetEntity, targetFallback, scale, duration);
            case "max_darkness" -> new MaxDarknessFx(source, targetEntity, targetFallback, scale, duration);
            case "max_ooze" -> new MaxOozeFx(source, targetEntity, targetFallback, scale, duration);
            case "max_flutterby" -> new MaxFlutterbyFx(source, targetEntity, targetFallback, scale, duration);
            case "max_airstream" -> new MaxAirstreamFx(source, targetEntity, targetFallback, scale, duration);
            case "max_wyrmwind" -> new MaxWyrmwindFx(source, targetEntity, targetFallback, scale, duration);
            case "max_mindstorm" -> new MaxMindstormFx(source, targetEntity, targetFallback, scale, duration);
            case "max_phantasm" -> new MaxPhantasmFx(source, targetEntity, targetFallback, scale, duration);
            case "max_knuckle" -> new MaxKnuckleFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "max_strike" -> new MaxStrikeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "max_guard" -> new MaxGuardFx(userEntity, u, scale, duration);

            // dynamax_surge builds the same class that build uses for the max-move surge, but with
            // the caller's unreduced duration, since the key has no max_ or gmax_ prefix. The gmax
            // keys after it do get the surge.
            case "dynamax_surge" -> new DynamaxSurgeFx(userEntity, u, scale, duration);
            case "gmax_wildfire" -> new GmaxWildfireFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_centiferno" -> new GmaxCentifernoFx(source, targetEntity, targetFallback, scale, duration);

            // Every key here starts with gmax_, so each is shortened by SURGE_TICKS (floored at
            // 20) and wrapped to start after the surge. gmax_chi_strike, gmax_one_blow and
            // gmax_rapid_flow add userEntity; the rest use the target shape.
            case "gmax_fireball" -> new GmaxFireballFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_volcalith" -> new GmaxVolcalithFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_cannonade" -> new GmaxCannonadeFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_foam_burst" -> new GmaxFoamBurstFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_hydrosnipe" -> new GmaxHydrosnipeFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_stonesurge" -> new GmaxStonesurgeFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_vine_lash" -> new GmaxVineLashFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_drum_solo" -> new GmaxDrumSoloFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_sweetness" -> new GmaxSweetnessFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_tartness" -> new GmaxTartnessFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_volt_crash" -> new GmaxVoltCrashFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_stun_shock" -> new GmaxStunShockFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_steelsurge" -> new GmaxSteelsurgeFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_meltdown" -> new GmaxMeltdownFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_chi_strike" -> new GmaxChiStrikeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "gmax_one_blow" -> new GmaxOneBlowFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "gmax_rapid_flow" -> new GmaxRapidFlowFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "gmax_replenish" -> new GmaxReplenishFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_snooze" -> new GmaxSnoozeFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_terror" -> new GmaxTerrorFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_gravitas" -> new GmaxGravitasFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_smite" -> new GmaxSmiteFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_wind_rage" -> new GmaxWindRageFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_resonance" -> new GmaxResonanceFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_befuddle" -> new GmaxBefuddleFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_depletion" -> new GmaxDepletionFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_cuddle" -> new GmaxCuddleFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_gold_rush" -> new GmaxGoldRushFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_finale" -> new GmaxFinaleFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_malodor" -> new GmaxMalodorFx(source, targetEntity, targetFallback, scale, duration);
            case "gmax_sandblast" -> new GmaxSandblastFx(source, targetEntity, targetFallback, scale, duration);

            // Target shape, except sunsteel_strike, behemoth_blade and dragon_ascent, which add
            // userEntity. None of these keys has a max prefix, so their durations are used as
            // given.
            case "dark_void" -> new DarkVoidFx(source, targetEntity, targetFallback, scale, duration);
            case "photon_geyser" -> new PhotonGeyserFx(source, targetEntity, targetFallback, scale, duration);
            case "roar_of_time" -> new RoarOfTimeFx(source, targetEntity, targetFallback, scale, duration);
            case "spacial_rend" -> new SpacialRendFx(source, targetEntity, targetFallback, scale, duration);
            case "eternabeam" -> new EternabeamFx(source, targetEntity, targetFallback, scale, duration);
            case "fleur_cannon" -> new FleurCannonFx(source, targetEntity, targetFallback, scale, duration);
            case "moongeist_beam" -> new MoongeistBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "sunsteel_strike" -> new SunsteelStrikeFx(source, userEntity, targetEntity, targetFallback, scale,
                    duration);
            case "glacial_lance" -> new GlacialLanceFx(source, targetEntity, targetFallback, scale, duration);
            case "astral_barrage" -> new AstralBarrageFx(source, targetEntity, targetFallback, scale, duration);
            case "behemoth_blade" -> new BehemothBladeFx(source, userEntity, targetEntity, targetFallback, scale,
                    duration);
            case "sacred_fire" -> new SacredFireFx(source, targetEntity, targetFallback, scale, duration);
            case "prismatic_laser" -> new PrismaticLaserFx(source, targetEntity, targetFallback, scale, duration);
            case "sacred_lightning" -> new SacredLightningFx(source, targetEntity, targetFallback, scale, duration);
            case "thousand_arrows" -> new ThousandArrowsFx(source, targetEntity, targetFallback, scale, duration);
            case "mind_blown" -> new MindBlownFx(source, targetEntity, targetFallback, scale, duration);
            case "seed_flare" -> new SeedFlareFx(source, targetEntity, targetFallback, scale, duration);
            case "dragon_ascent" -> new DragonAscentFx(source, userEntity, targetEntity, targetFallback, scale,
                    duration);
            case "origin_pulse" -> new OriginPulseFx(source, targetEntity, targetFallback, scale, duration);
            case "precipice_blades" -> new PrecipiceBladesFx(source, targetEntity, targetFallback, scale, duration);
            case "judgment" -> new JudgmentFx(source, targetEntity, targetFallback, scale, duration);

            // User-and-feet effects that never see the target. light_screen and reflect share
            // LightScreenFx: false for light_screen, true for reflect.
            case "protect" -> new ProtectFx(userEntity, u, scale, duration);
            case "substitute" -> new SubstituteFx(userEntity, u, scale, duration);
            case "recover" -> new RecoverFx(userEntity, u, scale, duration);
            case "light_screen" -> new LightScreenFx(userEntity, u, scale, duration, false);
            case "reflect" -> new LightScreenFx(userEntity, u, scale, duration, true);

            // toxic to sandstorm use the target shape. spikes and toxic_spikes share SpikesFx:
            // false for spikes, true for toxic_spikes.
            case "toxic" -> new ToxicFx(source, targetEntity, targetFallback, scale, duration);
            case "will_o_wisp" -> new WillOWispFx(source, targetEntity, targetFallback, scale, duration);
            case "thunder_wave" -> new ThunderWaveFx(source, targetEntity, targetFallback, scale, duration);
            case "leech_seed" -> new LeechSeedFx(source, targetEntity, targetFallback, scale, duration);
            case "stealth_rock" -> new StealthRockFx(source, targetEntity, targetFallback, scale, duration);
            case "spikes" -> new SpikesFx(source, targetEntity, targetFallback, scale, duration, false);
            case "toxic_spikes" -> new SpikesFx(source, targetEntity, targetFallback, scale, duration, true);
            case "sandstorm" -> new SandstormFx(source, targetEntity, targetFallback, scale, duration);
            // The five weather keys share WeatherCallFx and differ only by Mode: RAIN for
            // rain_dance, SUN for sunny_day, HAIL for hail, SNOW for snowscape and CHILL for
            // chilly_reception.
            case "rain_dance" ->
                new WeatherCallFx(userEntity, u, scale, duration, WeatherCallFx.Mode.RAIN);
            case "sunny_day" ->
                new WeatherCallFx(userEntity, u, scale, duration, WeatherCallFx.Mode.SUN);
            case "hail" ->
                new WeatherCallFx(userEntity, u, scale, duration, WeatherCallFx.Mode.HAIL);
            case "snowscape" ->
                new WeatherCallFx(userEntity, u, scale, duration, WeatherCallFx.Mode.SNOW);
            case "chilly_reception" ->
                new WeatherCallFx(userEntity, u, scale, duration, WeatherCallFx.Mode.CHILL);
            // agility, bulk_up, iron_defense, trick_room and baton_pass use the user-and-feet
            // shape. taunt and explosion use the target shape.
            case "agility" -> new AgilityFx(userEntity, u, scale, duration);
            case "bulk_up" -> new BulkUpFx(userEntity, u, scale, duration);
            case "iron_defense" -> new IronDefenseFx(userEntity, u, scale, duration);
            case "taunt" -> new TauntFx(source, targetEntity, targetFallback, scale, duration);
            case "explosion" -> new ExplosionFx(source, targetEntity, targetFallback, scale, duration);
            case "trick_room" -> new TrickRoomFx(userEntity, u, scale, duration);
            // heal_bell and aromatherapy build HealBellFx with identical arguments, so the two
            // keys draw the same effect.
            case "heal_bell" -> new HealBellFx(userEntity, u, scale, duration);
            case "aromatherapy" -> new HealBellFx(userEntity, u, scale, duration);
            case "baton_pass" -> new BatonPassFx(userEntity, u, scale, duration);

            // No user-and-feet keys here. aerial_ace, aqua_jet, flip_turn, fury_swipes, knock_off,
            // night_slash, sacred_sword, shadow_claw, triple_dive, u_turn and x_scissor add
            // userEntity; the others use the target shape.
            case "aerial_ace" -> new AerialAceFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "air_slash" -> new AirSlashFx(source, targetEntity, targetFallback, scale, duration);
            case "ancient_power" -> new AncientPowerFx(source, targetEntity, targetFallback, scale, duration);
            case "aqua_jet" -> new AquaJetFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "bullet_seed" -> new BulletSeedFx(source, targetEntity, targetFallback, scale, duration);
            case "flip_turn" -> new FlipTurnFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "fury_swipes" -> new FurySwipesFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "hurricane" -> new HurricaneFx(source, targetEntity, targetFallback, scale, duration);
            case "ice_shard" -> new IceShardFx(source, targetEntity, targetFallback, scale, duration);
            case "icicle_spear" -> new IcicleSpearFx(source, targetEntity, targetFallback, scale, duration);
            case "knock_off" -> new KnockOffFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "leaf_storm" -> new LeafStormFx(source, targetEntity, targetFallback, scale, duration);
            case "night_slash" -> new NightSlashFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "pin_missile" -> new PinMissileFx(source, targetEntity, targetFallback, scale, duration);
            case "power_gem" -> new PowerGemFx(source, targetEntity, targetFallback, scale, duration);
            case "psycho_cut" -> new PsychoCutFx(source, targetEntity, targetFallback, scale, duration);
            case "rock_blast" -> new RockBlastFx(source, targetEntity, targetFallback, scale, duration);
            case "sacred_sword" -> new SacredSwordFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "scale_shot" -> new ScaleShotFx(source, targetEntity, targetFallback, scale, duration);
            case "shadow_claw" -> new ShadowClawFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "sludge_wave" -> new SludgeWaveFx(source, targetEntity, targetFallback, scale, duration);
            case "triple_dive" -> new TripleDiveFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "u_turn" -> new UTurnFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "x_scissor" -> new XScissorFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // Target shape, with userEntity added for bitter_blade, ceaseless_edge,
            // collision_course, electro_drift, gigaton_hammer, ice_spinner, ivy_cudgel,
            // population_bomb and spin_out.
            case "armor_cannon" -> new ArmorCannonFx(source, targetEntity, targetFallback, scale, duration);
            case "bitter_blade" -> new BitterBladeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "bleakwind_storm" -> new BleakwindStormFx(source, targetEntity, targetFallback, scale, duration);
            case "blood_moon" -> new BloodMoonFx(source, targetEntity, targetFallback, scale, duration);
            case "ceaseless_edge" ->
                new CeaselessEdgeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "collision_course" ->
                new CollisionCourseFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "electro_drift" ->
                new ElectroDriftFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "gigaton_hammer" ->
                new GigatonHammerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "ice_spinner" -> new IceSpinnerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "infernal_parade" -> new InfernalParadeFx(source, targetEntity, targetFallback, scale, duration);
            case "ivy_cudgel" -> new IvyCudgelFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "last_respects" -> new LastRespectsFx(source, targetEntity, targetFallback, scale, duration);
            case "make_it_rain" -> new MakeItRainFx(source, targetEntity, targetFallback, scale, duration);
            case "malignant_chain" -> new MalignantChainFx(source, targetEntity, targetFallback, scale, duration);
            case "mountain_gale" -> new MountainGaleFx(source, targetEntity, targetFallback, scale, duration);
            case "population_bomb" ->
                new PopulationBombFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "ruination" -> new RuinationFx(source, targetEntity, targetFallback, scale, duration);
            case "salt_cure" -> new SaltCureFx(source, targetEntity, targetFallback, scale, duration);
            case "sandsear_storm" -> new SandsearStormFx(source, targetEntity, targetFallback, scale, duration);
            case "spin_out" -> new SpinOutFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "springtide_storm" -> new SpringtideStormFx(source, targetEntity, targetFallback, scale, duration);
            case "thunderclap" -> new ThunderclapFx(source, targetEntity, targetFallback, scale, duration);
            case "triple_arrows" -> new TripleArrowsFx(source, targetEntity, targetFallback, scale, duration);
            case "wildbolt_storm" -> new WildboltStormFx(source, targetEntity, targetFallback, scale, duration);

            // bolt_strike, double_edge, giga_impact, head_smash, sky_attack, solar_blade,
            // superpower, v_create and wood_hammer add userEntity. The others here use the target
            // shape.
            case "blast_burn" -> new BlastBurnFx(source, targetEntity, targetFallback, scale, duration);
            case "blue_flare" -> new BlueFlareFx(source, targetEntity, targetFallback, scale, duration);
            case "bolt_strike" -> new BoltStrikeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "boomburst" -> new BoomburstFx(source, targetEntity, targetFallback, scale, duration);
            case "double_edge" -> new DoubleEdgeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "eruption" -> new EruptionFx(source, targetEntity, targetFallback, scale, duration);
            case "freeze_shock" -> new FreezeShockFx(source, targetEntity, targetFallback, scale, duration);
            case "frenzy_plant" -> new FrenzyPlantFx(source, targetEntity, targetFallback, scale, duration);
            case "giga_impact" -> new GigaImpactFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "head_smash" -> new HeadSmashFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "hydro_cannon" -> new HydroCannonFx(source, targetEntity, targetFallback, scale, duration);
            case "ice_burn" -> new IceBurnFx(source, targetEntity, targetFallback, scale, duration);
            case "light_of_ruin" -> new LightOfRuinFx(source, targetEntity, targetFallback, scale, duration);
            case "poltergeist" -> new PoltergeistFx(source, targetEntity, targetFallback, scale, duration);
            case "psycho_boost" -> new PsychoBoostFx(source, targetEntity, targetFallback, scale, duration);
            case "self_destruct" -> new SelfDestructFx(source, targetEntity, targetFallback, scale, duration);
            case "sky_attack" -> new SkyAttackFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "solar_blade" -> new SolarBladeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "steam_eruption" -> new SteamEruptionFx(source, targetEntity, targetFallback, scale, duration);
            case "superpower" -> new SuperpowerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "v_create" -> new VCreateFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "water_spout" -> new WaterSpoutFx(source, targetEntity, targetFallback, scale, duration);
            case "wood_hammer" -> new WoodHammerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "zap_cannon" -> new ZapCannonFx(source, targetEntity, targetFallback, scale, duration);

            // Four gather keys, all in the user-and-feet shape. Keys and class names do not line
            // up one to one: burn_gather builds IceBurnGatherFx and blade_gather builds
            // SolarBladeGatherFx, so trace these by key.
            case "sky_gather" -> new SkyGatherFx(userEntity, u, scale, duration);
            case "freeze_gather" -> new FreezeGatherFx(userEntity, u, scale, duration);
            case "burn_gather" -> new IceBurnGatherFx(userEntity, u, scale, duration);
            case "blade_gather" -> new SolarBladeGatherFx(userEntity, u, scale, duration);

            // skull_guard is the only user-and-feet key in this block. The others are split
            // between the two shapes that take a target.
            case "aura_wheel" -> new AuraWheelFx(source, targetEntity, targetFallback, scale, duration);
            case "axe_kick" -> new AxeKickFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "burn_up" -> new BurnUpFx(source, targetEntity, targetFallback, scale, duration);
            case "clanging_scales" -> new ClangingScalesFx(source, targetEntity, targetFallback, scale, duration);
            case "crush_grip" -> new CrushGripFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "doom_desire" -> new DoomDesireFx(source, targetEntity, targetFallback, scale, duration);
            case "dragon_rush" -> new DragonRushFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "dream_eater" -> new DreamEaterFx(source, targetEntity, targetFallback, scale, duration);
            case "egg_bomb" -> new EggBombFx(source, targetEntity, targetFallback, scale, duration);
            case "flying_press" ->
                new FlyingPressFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "fusion_bolt" -> new FusionBoltFx(source, targetEntity, targetFallback, scale, duration);
            case "fusion_flare" -> new FusionFlareFx(source, targetEntity, targetFallback, scale, duration);
            case "future_sight" -> new FutureSightFx(source, targetEntity, targetFallback, scale, duration);
            case "head_charge" -> new HeadChargeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "hyper_drill" -> new HyperDrillFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "hyperspace_fury" -> new HyperspaceFuryFx(source, targetEntity, targetFallback, scale, duration);
            case "last_resort" -> new LastResortFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "magma_storm" -> new MagmaStormFx(source, targetEntity, targetFallback, scale, duration);
            case "petal_dance" -> new PetalDanceFx(source, targetEntity, targetFallback, scale, duration);
            case "psystrike" -> new PsystrikeFx(source, targetEntity, targetFallback, scale, duration);
            case "searing_shot" -> new SearingShotFx(source, targetEntity, targetFallback, scale, duration);
            case "shell_trap" -> new ShellTrapFx(source, targetEntity, targetFallback, scale, duration);
            case "skull_bash" -> new SkullBashFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "skull_guard" -> new SkullGuardFx(userEntity, u, scale, duration);
            case "volt_tackle" -> new VoltTackleFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // From aeroblast to uproar every key takes a target, split between the target shape
            // and the user-and-target shape.
            case "aeroblast" -> new AeroblastFx(source, targetEntity, targetFallback, scale, duration);
            case "beak_blast" -> new BeakBlastFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "behemoth_bash" -> new BehemothBashFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "core_enforcer" -> new CoreEnforcerFx(source, targetEntity, targetFallback, scale, duration);
            case "crabhammer" -> new CrabhammerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "diamond_storm" -> new DiamondStormFx(source, targetEntity, targetFallback, scale, duration);
            case "dragon_energy" -> new DragonEnergyFx(source, targetEntity, targetFallback, scale, duration);
            case "glaive_rush" -> new GlaiveRushFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "high_horsepower" ->
                new HighHorsepowerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "inferno" -> new InfernoFx(source, targetEntity, targetFallback, scale, duration);
            case "luster_purge" -> new LusterPurgeFx(source, targetEntity, targetFallback, scale, duration);
            case "meteor_assault" ->
                new MeteorAssaultFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "mighty_cleave" -> new MightyCleaveFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "mist_ball" -> new MistBallFx(source, targetEntity, targetFallback, scale, duration);
            case "pyro_ball" -> new PyroBallFx(source, targetEntity, targetFallback, scale, duration);
            case "relic_song" -> new RelicSongFx(source, targetEntity, targetFallback, scale, duration);
            case "rock_wrecker" -> new RockWreckerFx(source, targetEntity, targetFallback, scale, duration);
            case "sparkling_aria" -> new SparklingAriaFx(source, targetEntity, targetFallback, scale, duration);
            case "spectral_thief" ->
                new SpectralThiefFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "steel_beam" -> new SteelBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "strange_steam" -> new StrangeSteamFx(source, targetEntity, targetFallback, scale, duration);
            case "supercell_slam" ->
                new SupercellSlamFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "thousand_waves" -> new ThousandWavesFx(source, targetEntity, targetFallback, scale, duration);
            case "uproar" -> new UproarFx(source, targetEntity, targetFallback, scale, duration);

            // phantom_vanish uses the user-and-feet shape, while phantom_force is a separate key
            // using the user-and-target shape. Each key maps only to its own class.
            case "belch" -> new BelchFx(source, targetEntity, targetFallback, scale, duration);
            case "bolt_beak" -> new BoltBeakFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "chloroblast" -> new ChloroblastFx(source, targetEntity, targetFallback, scale, duration);
            case "double_shock" -> new DoubleShockFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "dynamax_cannon" -> new DynamaxCannonFx(source, targetEntity, targetFallback, scale, duration);
            case "electro_shot" -> new ElectroShotFx(source, targetEntity, targetFallback, scale, duration);
            case "first_impression" ->
                new FirstImpressionFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "fishious_rend" -> new FishiousRendFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "headlong_rush" -> new HeadlongRushFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "kowtow_cleave" -> new KowtowCleaveFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "lumina_crash" -> new LuminaCrashFx(source, targetEntity, targetFallback, scale, duration);
            case "misty_explosion" -> new MistyExplosionFx(source, targetEntity, targetFallback, scale, duration);
            case "multi_attack" -> new MultiAttackFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "phantom_force" -> new PhantomForceFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "phantom_vanish" -> new PhantomVanishFx(userEntity, u, scale, duration);
            case "raging_bull" -> new RagingBullFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "raging_fury" -> new RagingFuryFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "secret_sword" -> new SecretSwordFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "steel_roller" -> new SteelRollerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "synchronoise" -> new SynchronoiseFx(source, targetEntity, targetFallback, scale, duration);
            case "techno_blast" -> new TechnoBlastFx(source, targetEntity, targetFallback, scale, duration);
            case "tera_starstorm" -> new TeraStarstormFx(source, targetEntity, targetFallback, scale, duration);
            case "thrash" -> new ThrashFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "torch_song" -> new TorchSongFx(source, targetEntity, targetFallback, scale, duration);
            case "wave_crash" -> new WaveCrashFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // From attack_order to water_pledge every key takes a target, with or without
            // userEntity.
            case "attack_order" -> new AttackOrderFx(source, targetEntity, targetFallback, scale, duration);
            case "body_slam" -> new BodySlamFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "dragon_hammer" -> new DragonHammerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "drill_peck" -> new DrillPeckFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "drill_run" -> new DrillRunFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "eerie_spell" -> new EerieSpellFx(source, targetEntity, targetFallback, scale, duration);
            case "esper_wing" -> new EsperWingFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "fiery_dance" -> new FieryDanceFx(source, targetEntity, targetFallback, scale, duration);
            case "fire_pledge" -> new FirePledgeFx(source, targetEntity, targetFallback, scale, duration);
            case "freezing_glare" -> new FreezingGlareFx(source, targetEntity, targetFallback, scale, duration);
            case "grass_pledge" -> new GrassPledgeFx(source, targetEntity, targetFallback, scale, duration);
            case "hyper_voice" -> new HyperVoiceFx(source, targetEntity, targetFallback, scale, duration);
            case "hyperspace_hole" -> new HyperspaceHoleFx(source, targetEntity, targetFallback, scale, duration);
            case "lands_wrath" -> new LandsWrathFx(source, targetEntity, targetFallback, scale, duration);
            case "lava_plume" -> new LavaPlumeFx(source, targetEntity, targetFallback, scale, duration);
            case "muddy_water" -> new MuddyWaterFx(source, targetEntity, targetFallback, scale, duration);
            case "oblivion_wing" -> new OblivionWingFx(source, targetEntity, targetFallback, scale, duration);
            case "petal_blizzard" -> new PetalBlizzardFx(source, targetEntity, targetFallback, scale, duration);
            case "psyblade" -> new PsybladeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "shadow_bone" -> new ShadowBoneFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "spirit_shackle" -> new SpiritShackleFx(source, targetEntity, targetFallback, scale, duration);
            case "take_down" -> new TakeDownFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "tri_attack" -> new TriAttackFx(source, targetEntity, targetFallback, scale, duration);
            case "water_pledge" -> new WaterPledgeFx(source, targetEntity, targetFallback, scale, duration);

            // Some keys extend another key's name: bounce_rise, dig_burrow, dive_submerge,
            // fly_rise, geomancy_gather and razor_gather. Each builds its own user-and-feet class,
            // separate from the effect of the key it extends. geomancy itself is also
            // user-and-feet.
            case "ancient_shadow_force" ->
                new AncientShadowForceFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "aqua_tail" -> new AquaTailFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "bounce" -> new BounceFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "bounce_rise" -> new BounceRiseFx(userEntity, u, scale, duration);
            case "dig" -> new DigFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "dig_burrow" -> new DigBurrowFx(userEntity, u, scale, duration);
            case "dive" -> new DiveFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "dive_submerge" -> new DiveSubmergeFx(userEntity, u, scale, duration);
            case "fiery_wrath" -> new FieryWrathFx(source, targetEntity, targetFallback, scale, duration);
            case "fly" -> new FlyFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "fly_rise" -> new FlyRiseFx(userEntity, u, scale, duration);
            case "geomancy" -> new GeomancyFx(userEntity, u, scale, duration);
            case "geomancy_gather" -> new GeomancyGatherFx(userEntity, u, scale, duration);
            case "leech_life" -> new LeechLifeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "pollen_puff" -> new PollenPuffFx(source, targetEntity, targetFallback, scale, duration);
            case "razor_gather" -> new RazorGatherFx(userEntity, u, scale, duration);
            case "razor_wind" -> new RazorWindFx(source, targetEntity, targetFallback, scale, duration);
            case "revelation_dance" -> new RevelationDanceFx(source, targetEntity, targetFallback, scale, duration);
            case "rock_climb" -> new RockClimbFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "shell_side_arm" -> new ShellSideArmFx(source, targetEntity, targetFallback, scale, duration);
            case "sky_drop" -> new SkyDropFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "sky_grab" -> new SkyGrabFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "throat_chop" -> new ThroatChopFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "thunder_cage" -> new ThunderCageFx(source, targetEntity, targetFallback, scale, duration);

            // From alluring_voice to zing_zap every key takes a target; the claw, kick and slash
            // style keys here pass userEntity.
            case "alluring_voice" -> new AlluringVoiceFx(source, targetEntity, targetFallback, scale, duration);
            case "anchor_shot" -> new AnchorShotFx(source, targetEntity, targetFallback, scale, duration);
            case "apple_acid" -> new AppleAcidFx(source, targetEntity, targetFallback, scale, duration);
            case "aqua_step" -> new AquaStepFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "crush_claw" -> new CrushClawFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "dire_claw" -> new DireClawFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "dragon_claw" -> new DragonClawFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "giga_drain" -> new GigaDrainFx(source, targetEntity, targetFallback, scale, duration);
            case "grav_apple" -> new GravAppleFx(source, targetEntity, targetFallback, scale, duration);
            case "horn_leech" -> new HornLeechFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "lash_out" -> new LashOutFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "mystical_fire" -> new MysticalFireFx(source, targetEntity, targetFallback, scale, duration);
            case "psychic_noise" -> new PsychicNoiseFx(source, targetEntity, targetFallback, scale, duration);
            case "razor_shell" -> new RazorShellFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "scorching_sands" -> new ScorchingSandsFx(source, targetEntity, targetFallback, scale, duration);
            case "slash" -> new SlashFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "smart_strike" -> new SmartStrikeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "steel_wing" -> new SteelWingFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "stomping_tantrum" ->
                new StompingTantrumFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "submission" -> new SubmissionFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "temper_flare" -> new TemperFlareFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "trop_kick" -> new TropKickFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "vital_throw" -> new VitalThrowFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "zing_zap" -> new ZingZapFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // Mostly user-and-feet. charm, confuse_ray, disable, encore, pain_split, screech and
            // trick use the target shape, and no key here uses the user-and-target shape.
            case "aurora_veil" -> new AuroraVeilFx(userEntity, u, scale, duration);
            case "baneful_bunker" -> new BanefulBunkerFx(userEntity, u, scale, duration);
            case "charm" -> new CharmFx(source, targetEntity, targetFallback, scale, duration);
            case "confuse_ray" -> new ConfuseRayFx(source, targetEntity, targetFallback, scale, duration);
            case "court_change" -> new CourtChangeFx(userEntity, u, scale, duration);
            case "curse" -> new CurseFx(userEntity, u, scale, duration);
            case "defog" -> new DefogFx(userEntity, u, scale, duration);
            case "destiny_bond" -> new DestinyBondFx(userEntity, u, scale, duration);
            case "detect" -> new DetectFx(userEntity, u, scale, duration);
            case "disable" -> new DisableFx(source, targetEntity, targetFallback, scale, duration);
            case "electric_terrain" -> new ElectricTerrainFx(userEntity, u, scale, duration);
            case "encore" -> new EncoreFx(source, targetEntity, targetFallback, scale, duration);
            case "grassy_terrain" -> new GrassyTerrainFx(userEntity, u, scale, duration);
            case "haze" -> new HazeFx(userEntity, u, scale, duration);
            case "healing_wish" -> new HealingWishFx(userEntity, u, scale, duration);
            case "misty_terrain" -> new MistyTerrainFx(userEntity, u, scale, duration);
            case "pain_split" -> new PainSplitFx(source, targetEntity, targetFallback, scale, duration);
            case "psychic_terrain" -> new PsychicTerrainFx(userEntity, u, scale, duration);
            case "roost" -> new RoostFx(userEntity, u, scale, duration);
            case "safeguard" -> new SafeguardFx(userEntity, u, scale, duration);
            case "screech" -> new ScreechFx(source, targetEntity, targetFallback, scale, duration);
            case "tailwind" -> new TailwindFx(userEntity, u, scale, duration);
            case "trick" -> new TrickFx(source, targetEntity, targetFallback, scale, duration);
            case "wish" -> new WishFx(userEntity, u, scale, duration);

            // block, heal_pulse, mean_look, memento, roar, spit_up, sticky_web, strength_sap and
            // whirlwind use the target shape. Every other key here is user-and-feet.
            case "belly_drum" -> new BellyDrumFx(userEntity, u, scale, duration);
            case "block" -> new BlockFx(source, targetEntity, targetFallback, scale, duration);
            case "heal_pulse" -> new HealPulseFx(source, targetEntity, targetFallback, scale, duration);
            case "jungle_healing" -> new JungleHealingFx(userEntity, u, scale, duration);
            case "kings_shield" -> new KingsShieldFx(userEntity, u, scale, duration);
            case "lunar_dance" -> new LunarDanceFx(userEntity, u, scale, duration);
            case "mean_look" -> new MeanLookFx(source, targetEntity, targetFallback, scale, duration);
            case "memento" -> new MementoFx(source, targetEntity, targetFallback, scale, duration);
            case "obstruct" -> new ObstructFx(userEntity, u, scale, duration);
            case "perish_song" -> new PerishSongFx(userEntity, u, scale, duration);
            case "quiver_dance" -> new QuiverDanceFx(userEntity, u, scale, duration);
            case "rest" -> new RestFx(userEntity, u, scale, duration);
            case "roar" -> new RoarFx(source, targetEntity, targetFallback, scale, duration);
            case "shell_smash" -> new ShellSmashFx(userEntity, u, scale, duration);
            case "shift_gear" -> new ShiftGearFx(userEntity, u, scale, duration);
            case "silk_trap" -> new SilkTrapFx(userEntity, u, scale, duration);
            case "spiky_shield" -> new SpikyShieldFx(userEntity, u, scale, duration);
            case "spit_up" -> new SpitUpFx(source, targetEntity, targetFallback, scale, duration);
            case "sticky_web" -> new StickyWebFx(source, targetEntity, targetFallback, scale, duration);
            case "stockpile" -> new StockpileFx(userEntity, u, scale, duration);
            case "strength_sap" -> new StrengthSapFx(source, targetEntity, targetFallback, scale, duration);
            case "swallow" -> new SwallowFx(userEntity, u, scale, duration);
            case "teleport" -> new TeleportFx(userEntity, u, scale, duration);
            case "whirlwind" -> new WhirlwindFx(source, targetEntity, targetFallback, scale, duration);

            // counter is the only key here using the user-and-target shape. coaching, comeuppance,
            // doodle, dragon_cheer, forests_curse, mimic, octolock, soak, tar_shot and
            // trick_or_treat use the target shape; the rest are user-and-feet.
            case "acid_armor" -> new AcidArmorFx(userEntity, u, scale, duration);
            case "autotomize" -> new AutotomizeFx(userEntity, u, scale, duration);
            case "charge" -> new ChargeFx(userEntity, u, scale, duration);
            case "clangorous_soul" -> new ClangorousSoulFx(userEntity, u, scale, duration);
            case "coaching" -> new CoachingFx(source, targetEntity, targetFallback, scale, duration);
            case "comeuppance" -> new ComeuppanceFx(source, targetEntity, targetFallback, scale, duration);
            case "conversion" -> new ConversionFx(userEntity, u, scale, duration);
            case "copycat" -> new CopycatFx(userEntity, u, scale, duration);
            case "cotton_guard" -> new CottonGuardFx(userEntity, u, scale, duration);
            case "counter" -> new CounterFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "defense_curl" -> new DefenseCurlFx(userEntity, u, scale, duration);
            case "doodle" -> new DoodleFx(source, targetEntity, targetFallback, scale, duration);
            case "dragon_cheer" -> new DragonCheerFx(source, targetEntity, targetFallback, scale, duration);
            case "forests_curse" -> new ForestsCurseFx(source, targetEntity, targetFallback, scale, duration);
            case "magic_coat" -> new MagicCoatFx(userEntity, u, scale, duration);
            case "metronome" -> new MetronomeFx(userEntity, u, scale, duration);
            case "mimic" -> new MimicFx(source, targetEntity, targetFallback, scale, duration);
            case "no_retreat" -> new NoRetreatFx(userEntity, u, scale, duration);
            case "octolock" -> new OctolockFx(source, targetEntity, targetFallback, scale, duration);
            case "snatch" -> new SnatchFx(userEntity, u, scale, duration);
            case "soak" -> new SoakFx(source, targetEntity, targetFallback, scale, duration);
            case "tar_shot" -> new TarShotFx(source, targetEntity, targetFallback, scale, duration);
            case "transform" -> new TransformFx(userEntity, u, scale, duration);
            case "trick_or_treat" -> new TrickOrTreatFx(source, targetEntity, targetFallback, scale, duration);

            // Every key takes a target. cross_poison, facade, false_surrender, headbutt, order_up,
            // psyshield_bash, slam, smelling_salts, spirit_break, stomp, stone_axe, strength and
            // wake_up_slap add userEntity.
            case "aqua_cutter" -> new AquaCutterFx(source, targetEntity, targetFallback, scale, duration);
            case "cross_poison" -> new CrossPoisonFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "expanding_force" -> new ExpandingForceFx(source, targetEntity, targetFallback, scale, duration);
            case "facade" -> new FacadeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "false_surrender" ->
                new FalseSurrenderFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "fickle_beam" -> new FickleBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "flame_burst" -> new FlameBurstFx(source, targetEntity, targetFallback, scale, duration);
            case "freeze_dry" -> new FreezeDryFx(source, targetEntity, targetFallback, scale, duration);
            case "headbutt" -> new HeadbuttFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "hydro_steam" -> new HydroSteamFx(source, targetEntity, targetFallback, scale, duration);
            case "matcha_gotcha" -> new MatchaGotchaFx(source, targetEntity, targetFallback, scale, duration);
            case "mystical_power" -> new MysticalPowerFx(source, targetEntity, targetFallback, scale, duration);
            case "order_up" -> new OrderUpFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "psyshield_bash" ->
                new PsyshieldBashFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "rising_voltage" -> new RisingVoltageFx(source, targetEntity, targetFallback, scale, duration);
            case "signal_beam" -> new SignalBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "slam" -> new SlamFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "smelling_salts" ->
                new SmellingSaltsFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "spirit_break" -> new SpiritBreakFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "stomp" -> new StompFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "stone_axe" -> new StoneAxeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "strength" -> new StrengthFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "venoshock" -> new VenoshockFx(source, targetEntity, targetFallback, scale, duration);
            case "wake_up_slap" -> new WakeUpSlapFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // Every key takes a target. endeavor, fire_lash, flail, guillotine, gyro_ball,
            // heat_crash, heavy_slam, horn_drill, jaw_lock, low_kick and lunge add userEntity.
            case "bitter_malice" -> new BitterMaliceFx(source, targetEntity, targetFallback, scale, duration);
            case "drum_beating" -> new DrumBeatingFx(source, targetEntity, targetFallback, scale, duration);
            case "endeavor" -> new EndeavorFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "fire_lash" -> new FireLashFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "fissure" -> new FissureFx(source, targetEntity, targetFallback, scale, duration);
            case "flail" -> new FlailFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "grass_knot" -> new GrassKnotFx(source, targetEntity, targetFallback, scale, duration);
            case "guillotine" -> new GuillotineFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "gyro_ball" -> new GyroBallFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "heat_crash" -> new HeatCrashFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "heavy_slam" -> new HeavySlamFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "horn_drill" -> new HornDrillFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "jaw_lock" -> new JawLockFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "lock_on" -> new LockOnFx(source, targetEntity, targetFallback, scale, duration);
            case "low_kick" -> new LowKickFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "lunge" -> new LungeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "magnitude" -> new MagnitudeFx(source, targetEntity, targetFallback, scale, duration);
            case "metal_burst" -> new MetalBurstFx(source, targetEntity, targetFallback, scale, duration);
            case "mirror_coat" -> new MirrorCoatFx(source, targetEntity, targetFallback, scale, duration);
            case "natural_gift" -> new NaturalGiftFx(source, targetEntity, targetFallback, scale, duration);
            case "night_shade" -> new NightShadeFx(source, targetEntity, targetFallback, scale, duration);
            case "overdrive" -> new OverdriveFx(source, targetEntity, targetFallback, scale, duration);
            case "snipe_shot" -> new SnipeShotFx(source, targetEntity, targetFallback, scale, duration);
            case "tera_blast" -> new TeraBlastFx(source, targetEntity, targetFallback, scale, duration);

            // spark is the only key here using the user-and-target shape. The others are either
            // user-and-feet or use the target shape.
            case "amnesia" -> new AmnesiaFx(userEntity, u, scale, duration);
            case "aqua_ring" -> new AquaRingFx(userEntity, u, scale, duration);
            case "barrier" -> new BarrierFx(userEntity, u, scale, duration);
            case "brine" -> new BrineFx(source, targetEntity, targetFallback, scale, duration);
            case "bubble_beam" -> new BubbleBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "chatter" -> new ChatterFx(source, targetEntity, targetFallback, scale, duration);
            case "double_team" -> new DoubleTeamFx(userEntity, u, scale, duration);
            case "fake_tears" -> new FakeTearsFx(source, targetEntity, targetFallback, scale, duration);
            case "focus_energy" -> new FocusEnergyFx(userEntity, u, scale, duration);
            case "glare" -> new GlareFx(source, targetEntity, targetFallback, scale, duration);
            case "gravity" -> new GravityFx(userEntity, u, scale, duration);
            case "harden" -> new HardenFx(userEntity, u, scale, duration);
            case "heal_block" -> new HealBlockFx(source, targetEntity, targetFallback, scale, duration);
            case "hex" -> new HexFx(source, targetEntity, targetFallback, scale, duration);
            case "hypnosis" -> new HypnosisFx(source, targetEntity, targetFallback, scale, duration);
            case "imprison" -> new ImprisonFx(userEntity, u, scale, duration);
            case "ingrain" -> new IngrainFx(userEntity, u, scale, duration);
            case "leaf_tornado" -> new LeafTornadoFx(source, targetEntity, targetFallback, scale, duration);
            case "leer" -> new LeerFx(source, targetEntity, targetFallback, scale, duration);
            case "meditate" -> new MeditateFx(userEntity, u, scale, duration);
            case "minimize" -> new MinimizeFx(userEntity, u, scale, duration);
            case "mirror_shot" -> new MirrorShotFx(source, targetEntity, targetFallback, scale, duration);
            case "psybeam" -> new PsybeamFx(source, targetEntity, targetFallback, scale, duration);
            case "spark" -> new SparkFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // All three shapes appear. bone_club, thief and wing_attack add userEntity. coil,
            // cosmic_power, heal_order, hone_claws, laser_focus, magnet_rise, milk_drink,
            // moonlight, morning_sun and work_up are user-and-feet.
            case "aurora_beam" -> new AuroraBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "bone_club" -> new BoneClubFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "coil" -> new CoilFx(userEntity, u, scale, duration);
            case "cosmic_power" -> new CosmicPowerFx(userEntity, u, scale, duration);
            case "embargo" -> new EmbargoFx(source, targetEntity, targetFallback, scale, duration);
            case "feather_dance" -> new FeatherDanceFx(source, targetEntity, targetFallback, scale, duration);
            case "gastro_acid" -> new GastroAcidFx(source, targetEntity, targetFallback, scale, duration);
            case "growl" -> new GrowlFx(source, targetEntity, targetFallback, scale, duration);
            case "heal_order" -> new HealOrderFx(userEntity, u, scale, duration);
            case "hone_claws" -> new HoneClawsFx(userEntity, u, scale, duration);
            case "laser_focus" -> new LaserFocusFx(userEntity, u, scale, duration);
            case "magnet_rise" -> new MagnetRiseFx(userEntity, u, scale, duration);
            case "metal_sound" -> new MetalSoundFx(source, targetEntity, targetFallback, scale, duration);
            case "milk_drink" -> new MilkDrinkFx(userEntity, u, scale, duration);
            case "moonlight" -> new MoonlightFx(userEntity, u, scale, duration);
            case "morning_sun" -> new MorningSunFx(userEntity, u, scale, duration);
            case "mud_bomb" -> new MudBombFx(source, targetEntity, targetFallback, scale, duration);
            case "noble_roar" -> new NobleRoarFx(source, targetEntity, targetFallback, scale, duration);
            case "octazooka" -> new OctazookaFx(source, targetEntity, targetFallback, scale, duration);
            case "swift" -> new SwiftFx(source, targetEntity, targetFallback, scale, duration);
            case "thief" -> new ThiefFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "water_pulse" -> new WaterPulseFx(source, targetEntity, targetFallback, scale, duration);
            case "wing_attack" -> new WingAttackFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "work_up" -> new WorkUpFx(userEntity, u, scale, duration);

            // lovely_kiss, revenge and storm_throw add userEntity, teeter_dance is user-and-feet,
            // and the rest use the target shape.
            case "attract" -> new AttractFx(source, targetEntity, targetFallback, scale, duration);
            case "flash" -> new FlashFx(source, targetEntity, targetFallback, scale, duration);
            case "flatter" -> new FlatterFx(source, targetEntity, targetFallback, scale, duration);
            case "frost_breath" -> new FrostBreathFx(source, targetEntity, targetFallback, scale, duration);
            case "lovely_kiss" -> new LovelyKissFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "magical_leaf" -> new MagicalLeafFx(source, targetEntity, targetFallback, scale, duration);
            case "nightmare" -> new NightmareFx(source, targetEntity, targetFallback, scale, duration);
            case "ominous_wind" -> new OminousWindFx(source, targetEntity, targetFallback, scale, duration);
            case "poison_powder" -> new PoisonPowderFx(source, targetEntity, targetFallback, scale, duration);
            case "revenge" -> new RevengeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "rock_tomb" -> new RockTombFx(source, targetEntity, targetFallback, scale, duration);
            case "sand_attack" -> new SandAttackFx(source, targetEntity, targetFallback, scale, duration);
            case "shock_wave" -> new ShockWaveFx(source, targetEntity, targetFallback, scale, duration);
            case "silver_wind" -> new SilverWindFx(source, targetEntity, targetFallback, scale, duration);
            case "sleep_powder" -> new SleepPowderFx(source, targetEntity, targetFallback, scale, duration);
            case "smokescreen" -> new SmokescreenFx(source, targetEntity, targetFallback, scale, duration);
            case "spore" -> new SporeFx(source, targetEntity, targetFallback, scale, duration);
            case "storm_throw" -> new StormThrowFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "stun_spore" -> new StunSporeFx(source, targetEntity, targetFallback, scale, duration);
            case "supersonic" -> new SupersonicFx(source, targetEntity, targetFallback, scale, duration);
            case "swagger" -> new SwaggerFx(source, targetEntity, targetFallback, scale, duration);
            case "sweet_scent" -> new SweetScentFx(source, targetEntity, targetFallback, scale, duration);
            case "teeter_dance" -> new TeeterDanceFx(userEntity, u, scale, duration);
            case "torment" -> new TormentFx(source, targetEntity, targetFallback, scale, duration);

            // From spite to soul_stealing_7_star_strike every key uses the target shape except
            // extreme_evoboost, which is user-and-feet. None starts with max_ or gmax_, so none is
            // shortened or preceded by a surge.
            case "spite" -> new SpiteFx(source, targetEntity, targetFallback, scale, duration);
            case "acid_downpour" -> new AcidDownpourFx(source, targetEntity, targetFallback, scale, duration);
            case "all_out_pummeling" -> new AllOutPummelingFx(source, targetEntity, targetFallback, scale, duration);
            case "black_hole_eclipse" -> new BlackHoleEclipseFx(source, targetEntity, targetFallback, scale, duration);
            case "corkscrew_crash" -> new CorkscrewCrashFx(source, targetEntity, targetFallback, scale, duration);
            case "devastating_drake" -> new DevastatingDrakeFx(source, targetEntity, targetFallback, scale, duration);
            case "gigavolt_havoc" -> new GigavoltHavocFx(source, targetEntity, targetFallback, scale, duration);
            case "hydro_vortex" -> new HydroVortexFx(source, targetEntity, targetFallback, scale, duration);
            case "inferno_overdrive" -> new InfernoOverdriveFx(source, targetEntity, targetFallback, scale, duration);
            case "never_ending_nightmare" -> new NeverEndingNightmareFx(source, targetEntity, targetFallback, scale, duration);
            case "bloom_doom" -> new BloomDoomFx(source, targetEntity, targetFallback, scale, duration);
            case "breakneck_blitz" -> new BreakneckBlitzFx(source, targetEntity, targetFallback, scale, duration);
            case "continental_crush" -> new ContinentalCrushFx(source, targetEntity, targetFallback, scale, duration);
            case "splintered_stormshards" -> new SplinteredStormshardsFx(source, targetEntity, targetFallback, scale, duration);
            case "stoked_sparksurfer" -> new StokedSparksurferFx(source, targetEntity, targetFallback, scale, duration);
            case "supersonic_skystrike" -> new SupersonicSkystrikeFx(source, targetEntity, targetFallback, scale, duration);
            case "tectonic_rage" -> new TectonicRageFx(source, targetEntity, targetFallback, scale, duration);
            case "twinkle_tackle" -> new TwinkleTackleFx(source, targetEntity, targetFallback, scale, duration);
            case "savage_spin_out" -> new SavageSpinOutFx(source, targetEntity, targetFallback, scale, duration);
            case "shattered_psyche" -> new ShatteredPsycheFx(source, targetEntity, targetFallback, scale, duration);
            case "subzero_slammer" -> new SubzeroSlammerFx(source, targetEntity, targetFallback, scale, duration);
            case "lets_snuggle_forever" -> new LetsSnuggleForeverFx(source, targetEntity, targetFallback, scale, duration);
            case "light_that_burns_the_sky" -> new LightThatBurnsTheSkyFx(source, targetEntity, targetFallback, scale, duration);
            case "malicious_moonsault" -> new MaliciousMoonsaultFx(source, targetEntity, targetFallback, scale, duration);
            case "menacing_moonraze_maelstrom" -> new MenacingMoonrazeMaelstromFx(source, targetEntity, targetFallback, scale, duration);
            case "oceanic_operetta" -> new OceanicOperettaFx(source, targetEntity, targetFallback, scale, duration);
            case "pulverizing_pancake" -> new PulverizingPancakeFx(source, targetEntity, targetFallback, scale, duration);
            // This key begins with digits. Matching is exact, so callers must send it character
            // for character.
            case "10000000_volt_thunderbolt" -> new TenMillionVoltThunderboltFx(source, targetEntity, targetFallback, scale, duration);
            case "catastropika" -> new CatastropikaFx(source, targetEntity, targetFallback, scale, duration);
            case "clangorous_soulblaze" -> new ClangorousSoulblazeFx(source, targetEntity, targetFallback, scale, duration);
            case "extreme_evoboost" -> new ExtremeEvoboostFx(userEntity, u, scale, duration);
            case "genesis_supernova" -> new GenesisSupernovaFx(source, targetEntity, targetFallback, scale, duration);
            case "guardian_of_alola" -> new GuardianOfAlolaFx(source, targetEntity, targetFallback, scale, duration);
            case "searing_sunraze_smash" -> new SearingSunrazeSmashFx(source, targetEntity, targetFallback, scale, duration);
            case "sinister_arrow_raid" -> new SinisterArrowRaidFx(source, targetEntity, targetFallback, scale, duration);
            case "soul_stealing_7_star_strike" -> new SoulStealing7StarStrikeFx(source, targetEntity, targetFallback, scale, duration);

            // bug_bite, circle_throw, dragon_tail, feint_attack and flame_wheel add userEntity.
            // The rest of this block uses the target shape.
            case "bug_bite" -> new BugBiteFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "bulldoze" -> new BulldozeFx(source, targetEntity, targetFallback, scale, duration);
            case "circle_throw" -> new CircleThrowFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "dragon_breath" -> new DragonBreathFx(source, targetEntity, targetFallback, scale, duration);
            case "dragon_tail" -> new DragonTailFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "feint_attack" -> new FeintAttackFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "flame_wheel" -> new FlameWheelFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "guard_split" -> new GuardSplitFx(source, targetEntity, targetFallback, scale, duration);
            case "guard_swap" -> new GuardSwapFx(source, targetEntity, targetFallback, scale, duration);
            case "heart_swap" -> new HeartSwapFx(source, targetEntity, targetFallback, scale, duration);
            case "incinerate" -> new IncinerateFx(source, targetEntity, targetFallback, scale, duration);
            case "magnet_bomb" -> new MagnetBombFx(source, targetEntity, targetFallback, scale, duration);
            case "power_split" -> new PowerSplitFx(source, targetEntity, targetFallback, scale, duration);
            case "power_swap" -> new PowerSwapFx(source, targetEntity, targetFallback, scale, duration);
            case "role_play" -> new RolePlayFx(source, targetEntity, targetFallback, scale, duration);
            case "round" -> new RoundFx(source, targetEntity, targetFallback, scale, duration);
            case "scary_face" -> new ScaryFaceFx(source, targetEntity, targetFallback, scale, duration);
            case "simple_beam" -> new SimpleBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "skill_swap" -> new SkillSwapFx(source, targetEntity, targetFallback, scale, duration);
            case "speed_swap" -> new SpeedSwapFx(source, targetEntity, targetFallback, scale, duration);
            case "string_shot" -> new StringShotFx(source, targetEntity, targetFallback, scale, duration);
            case "tail_whip" -> new TailWhipFx(source, targetEntity, targetFallback, scale, duration);
            case "tickle" -> new TickleFx(source, targetEntity, targetFallback, scale, duration);
            case "worry_seed" -> new WorrySeedFx(source, targetEntity, targetFallback, scale, duration);

            // dragon_dance, swords_dance, nasty_plot and calm_mind are user-and-feet. chip_away
            // and flower_trick use the target shape. steamroller and upper_hand add userEntity.
            case "dragon_dance" -> new DragonDanceFx(userEntity, u, scale, duration);
            case "swords_dance" -> new SwordsDanceFx(userEntity, u, scale, duration);
            case "nasty_plot" -> new NastyPlotFx(userEntity, u, scale, duration);
            case "calm_mind" -> new CalmMindFx(userEntity, u, scale, duration);
            case "chip_away" -> new ChipAwayFx(source, targetEntity, targetFallback, scale, duration);
            case "flower_trick" -> new FlowerTrickFx(source, targetEntity, targetFallback, scale, duration);
            case "steamroller" -> new SteamrollerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "upper_hand" -> new UpperHandFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // From assurance to scratch, across the small blocks that follow, every key uses the
            // user-and-target shape.
            case "assurance" -> new AssuranceFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "retaliate" -> new RetaliateFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "secret_power" -> new SecretPowerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "skitter_smack" -> new SkitterSmackFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // ancient_ceaseless_edge and ancient_stone_axe are keys of their own with their own
            // classes, separate from ceaseless_edge and stone_axe above.
            case "ancient_ceaseless_edge" -> new AncientCeaselessEdgeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "ancient_stone_axe" -> new AncientStoneAxeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "horn_attack" -> new HornAttackFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "tackle" -> new TackleFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "fury_cutter" -> new FuryCutterFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "dual_chop" -> new DualChopFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "dual_wingbeat" -> new DualWingbeatFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "fury_attack" -> new FuryAttackFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "metal_claw" -> new MetalClawFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "force_palm" -> new ForcePalmFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "heart_stamp" -> new HeartStampFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "needle_arm" -> new NeedleArmFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "pluck" -> new PluckFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "acrobatics" -> new AcrobaticsFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "grassy_glide" -> new GrassyGlideFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "vise_grip" -> new ViseGripFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "cut" -> new CutFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "peck" -> new PeckFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "pound" -> new PoundFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "rock_smash" -> new RockSmashFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "scratch" -> new ScratchFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // rock_throw is the only key from avalanche to rock_throw built without userEntity.
            case "avalanche" -> new AvalancheFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "breaking_swipe" -> new BreakingSwipeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "brutal_swing" -> new BrutalSwingFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "covet" -> new CovetFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "rock_throw" -> new RockThrowFx(source, targetEntity, targetFallback, scale, duration);

            // bone_rush to mud_slap, and the single keys burning_jealousy, water_gun, gust and
            // bubble after them, all use the target shape.
            case "bone_rush" -> new BoneRushFx(source, targetEntity, targetFallback, scale, duration);
            case "ember" -> new EmberFx(source, targetEntity, targetFallback, scale, duration);
            case "absorb" -> new AbsorbFx(source, targetEntity, targetFallback, scale, duration);
            case "mega_drain" -> new MegaDrainFx(source, targetEntity, targetFallback, scale, duration);
            case "mud_slap" -> new MudSlapFx(source, targetEntity, targetFallback, scale, duration);

            case "burning_jealousy" -> new BurningJealousyFx(source, targetEntity, targetFallback, scale, duration);

            case "water_gun" -> new WaterGunFx(source, targetEntity, targetFallback, scale, duration);
            case "gust" -> new GustFx(source, targetEntity, targetFallback, scale, duration);

            case "bubble" -> new BubbleFx(source, targetEntity, targetFallback, scale, duration);

            // take_heart and shelter are user-and-feet. shelter_ancient, much further down, is a
            // separate key with a different class.
            case "take_heart" -> new TakeHeartFx(userEntity, u, scale, duration);

            case "shelter" -> new ShelterFx(userEntity, u, scale, duration);

            // From fell_stinger to triple_kick every key uses the user-and-target shape, with bide
            // below as the only break in the run.
            case "fell_stinger" -> new FellStingerFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "flame_charge" -> new FlameChargeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "gear_grind" -> new GearGrindFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "payback" -> new PaybackFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "fake_out" -> new FakeOutFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "false_swipe" -> new FalseSwipeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "hold_back" -> new HoldBackFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "pursuit" -> new PursuitFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "clamp" -> new ClampFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "double_hit" -> new DoubleHitFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "snap_trap" -> new SnapTrapFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "astonish" -> new AstonishFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "poison_tail" -> new PoisonTailFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "pounce" -> new PounceFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "rapid_spin" -> new RapidSpinFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "struggle" -> new StruggleFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "rollout" -> new RolloutFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "ice_ball" -> new IceBallFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "lick" -> new LickFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "mortal_spin" -> new MortalSpinFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "trailblaze" -> new TrailblazeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "vine_whip" -> new VineWhipFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "accelerock" -> new AccelerockFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "branch_poke" -> new BranchPokeFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "hard_press" -> new HardPressFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "punishment" -> new PunishmentFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            // The key return is just a string label; being a Java keyword has no effect inside a
            // string case.
            case "return" -> new ReturnFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "reversal" -> new ReversalFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "tail_slap" -> new TailSlapFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "nuzzle" -> new NuzzleFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "power_trip" -> new PowerTripFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "rage" -> new RageFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "arm_thrust" -> new ArmThrustFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "bind" -> new BindFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "wrap" -> new WrapFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "constrict" -> new ConstrictFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "double_slap" -> new DoubleSlapFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "triple_kick" -> new TripleKickFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // bide is user-and-feet, so it is built from the caster's entity and feet position and
            // never sees the target.
            case "bide" -> new BideFx(userEntity, u, scale, duration);

            case "frustration" -> new FrustrationFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // bonemerang, dragon_darts, smack_down and leafage use the target shape.
            case "bonemerang" -> new BonemerangFx(source, targetEntity, targetFallback, scale, duration);
            case "dragon_darts" -> new DragonDartsFx(source, targetEntity, targetFallback, scale, duration);
            case "smack_down" -> new SmackDownFx(source, targetEntity, targetFallback, scale, duration);

            case "leafage" -> new LeafageFx(source, targetEntity, targetFallback, scale, duration);

            // seismic_toss and super_fang add userEntity.
            case "seismic_toss" -> new SeismicTossFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "super_fang" -> new SuperFangFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // barb_barrage to beat_up all use the target shape.
            case "barb_barrage" -> new BarbBarrageFx(source, targetEntity, targetFallback, scale, duration);
            case "razor_leaf" -> new RazorLeafFx(source, targetEntity, targetFallback, scale, duration);
            case "spike_cannon" -> new SpikeCannonFx(source, targetEntity, targetFallback, scale, duration);
            case "barrage" -> new BarrageFx(source, targetEntity, targetFallback, scale, duration);
            case "poison_sting" -> new PoisonStingFx(source, targetEntity, targetFallback, scale, duration);
            case "beat_up" -> new BeatUpFx(source, targetEntity, targetFallback, scale, duration);

            // fling, present, wring_out and the draining_kiss key below use the user-and-target
            // shape.
            case "fling" -> new FlingFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "present" -> new PresentFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "wring_out" -> new WringOutFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "draining_kiss" -> new DrainingKissFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            // hidden_power, and syrup_bomb to parabolic_charge, use the target shape.
            case "hidden_power" -> new HiddenPowerFx(source, targetEntity, targetFallback, scale, duration);

            case "syrup_bomb" -> new SyrupBombFx(source, targetEntity, targetFallback, scale, duration);
            case "electroweb" -> new ElectrowebFx(source, targetEntity, targetFallback, scale, duration);
            case "icy_wind" -> new IcyWindFx(source, targetEntity, targetFallback, scale, duration);
            case "glaciate" -> new GlaciateFx(source, targetEntity, targetFallback, scale, duration);
            case "parabolic_charge" -> new ParabolicChargeFx(source, targetEntity, targetFallback, scale, duration);

            // pay_day is the only key from sludge to sand_tomb that adds userEntity.
            case "sludge" -> new SludgeFx(source, targetEntity, targetFallback, scale, duration);
            case "air_cutter" -> new AirCutterFx(source, targetEntity, targetFallback, scale, duration);
            case "pay_day" -> new PayDayFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "sand_tomb" -> new SandTombFx(source, targetEntity, targetFallback, scale, duration);

            // feint and twineedle add userEntity. trump_card, infestation and the two ancient_
            // keys after them use the target shape.
            case "feint" -> new FeintFx(source, userEntity, targetEntity, targetFallback, scale, duration);
            case "twineedle" -> new TwineedleFx(source, userEntity, targetEntity, targetFallback, scale, duration);

            case "trump_card" -> new TrumpCardFx(source, targetEntity, targetFallback, scale, duration);

            case "infestation" -> new InfestationFx(source, targetEntity, targetFallback, scale, duration);

            case "ancient_mud_bomb" -> new AncientMudBombFx(source, targetEntity, targetFallback, scale, duration);
            case "ancient_octazooka" -> new AncientOctazookaFx(source, targetEntity, targetFallback, scale, duration);

            // From acid to ancient_mud_slap every key uses the target shape.
            case "acid" -> new AcidFx(source, targetEntity, targetFallback, scale, duration);
            case "acid_spray" -> new AcidSprayFx(source, targetEntity, targetFallback, scale, duration);
            case "terrain_pulse" -> new TerrainPulseFx(source, targetEntity, targetFallback, scale, duration);
            case "weather_ball" -> new WeatherBallFx(source, targetEntity, targetFallback, scale, duration);

            case "mud_shot" -> new MudShotFx(source, targetEntity, targetFallback, scale, duration);

            case "snarl" -> new SnarlFx(source, targetEntity, targetFallback, scale, duration);

            case "charge_beam" -> new ChargeBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "chilling_water" -> new ChillingWaterFx(source, targetEntity, targetFallback, scale, duration);
            case "clear_smog" -> new ClearSmogFx(source, targetEntity, targetFallback, scale, duration);
            case "snore" -> new SnoreFx(source, targetEntity, targetFallback, scale, duration);
            case "struggle_bug" -> new StruggleBugFx(source, targetEntity, targetFallback, scale, duration);
            case "tachyon_cutter" -> new TachyonCutterFx(source, targetEntity, targetFallback, scale, duration);

            case "disarming_voice" -> new DisarmingVoiceFx(source, targetEntity, targetFallback, scale, duration);
            case "echoed_voice" -> new EchoedVoiceFx(source, targetEntity, targetFallback, scale, duration);
            case "fairy_wind" -> new FairyWindFx(source, targetEntity, targetFallback, scale, duration);
            case "powder_snow" -> new PowderSnowFx(source, targetEntity, targetFallback, scale, duration);
            case "thunder_shock" -> new ThunderShockFx(source, targetEntity, targetFallback, scale, duration);
            case "twin_beam" -> new TwinBeamFx(source, targetEntity, targetFallback, scale, duration);
            case "twister" -> new TwisterFx(source, targetEntity, targetFallback, scale, duration);
            case "vacuum_wave" -> new VacuumWaveFx(source, targetEntity, targetFallback, scale, duration);

            case "fire_spin" -> new FireSpinFx(source, targetEntity, targetFallback, scale, duration);
            case "whirlpool" -> new WhirlpoolFx(source, targetEntity, targetFallback, scale, duration);
            case "smog" -> new SmogFx(source, targetEntity, targetFallback, scale, duration);

            case "ancient_mud_slap" -> new AncientMudSlapFx(source, targetEntity, targetFallback, scale, duration);

            // From here to the end of the switch, no key uses the user-and-target shape; each one
            // is either user-and-feet or uses the target shape.
            case "bestow" -> new BestowFx(source, targetEntity, targetFallback, scale, duration);
            case "burning_bulwark" -> new BurningBulwarkFx(userEntity, u, scale, duration);
            case "camouflage" -> new CamouflageFx(userEntity, u, scale, duration);
            case "captivate" -> new CaptivateFx(source, targetEntity, targetFallback, scale, duration);
            case "eerie_impulse" -> new EerieImpulseFx(source, targetEntity, targetFallback, scale, duration);
            case "electrify" -> new ElectrifyFx(source, targetEntity, targetFallback, scale, duration);
            case "endure" -> new EndureFx(userEntity, u, scale, duration);
            case "entrainment" -> new EntrainmentFx(source, targetEntity, targetFallback, scale, duration);

            case "acupressure" -> new AcupressureFx(userEntity, u, scale, duration);
            case "after_you" -> new AfterYouFx(source, targetEntity, targetFallback, scale, duration);
            case "ally_switch" -> new AllySwitchFx(userEntity, u, scale, duration);
            case "ancient_lunar_blessing" -> new AncientLunarBlessingFx(userEntity, u, scale, duration);
            case "cotton_spore" -> new CottonSporeFx(source, targetEntity, targetFallback, scale, duration);
            case "crafty_shield" -> new CraftyShieldFx(userEntity, u, scale, duration);
            case "decorate" -> new DecorateFx(source, targetEntity, targetFallback, scale, duration);
            case "defend_order" -> new DefendOrderFx(userEntity, u, scale, duration);

            // conversion_2 builds Conversion2Fx, apart from conversion's ConversionFx.
            // shelter_ancient builds AncientShelterFx, apart from shelter's ShelterFx.
            case "celebrate" -> new CelebrateFx(userEntity, u, scale, duration);
            case "confide" -> new ConfideFx(source, targetEntity, targetFallback, scale, duration);
            case "conversion_2" -> new Conversion2Fx(source, targetEntity, targetFallback, scale, duration);
            case "corrosive_gas" -> new CorrosiveGasFx(source, targetEntity, targetFallback, scale, duration);
            case "shelter_ancient" -> new AncientShelterFx(userEntity, u, scale, duration);

            case "aromatic_mist" -> new AromaticMistFx(source, targetEntity, targetFallback, scale, duration);
            case "assist" -> new AssistFx(userEntity, u, scale, duration);
            // This key writes baby-doll_eyes with a hyphen among underscores. The match is exact,
            // so a spelling with only underscores reaches the default branch.
            case "baby-doll_eyes" -> new BabyDollEyesFx(source, targetEntity, targetFallback, scale, duration);
            case "follow_me" -> new FollowMeFx(userEntity, u, scale, duration);
            case "foresight" -> new ForesightFx(source, targetEntity, targetFallback, scale, duration);
            case "gear_up" -> new GearUpFx(userEntity, u, scale, duration);
            case "grass_whistle" -> new GrassWhistleFx(source, targetEntity, targetFallback, scale, duration);
            case "magic_powder" -> new MagicPowderFx(source, targetEntity, targetFallback, scale, duration);

            // magic_room and magnetic_flux are user-and-feet; me_first uses the target shape.
            case "magic_room" -> new MagicRoomFx(userEntity, u, scale, duration);
            case "magnetic_flux" -> new MagneticFluxFx(userEntity, u, scale, duration);
            case "me_first" -> new MeFirstFx(source, targetEntity, targetFallback, scale, duration);

            case "fairy_lock" -> new FairyLockFx(userEntity, u, scale, duration);
            case "fillet_away" -> new FilletAwayFx(userEntity, u, scale, duration);
            case "floral_healing" -> new FloralHealingFx(source, targetEntity, targetFallback, scale, duration);
            case "flower_shield" -> new FlowerShieldFx(userEntity, u, scale, duration);

            // growth, grudge, happy_hour, life_dew, lucky_chant and lunar_blessing are
            // user-and-feet; helping_hand and kinesis use the target shape.
            case "growth" -> new GrowthFx(userEntity, u, scale, duration);
            case "grudge" -> new GrudgeFx(userEntity, u, scale, duration);
            case "happy_hour" -> new HappyHourFx(userEntity, u, scale, duration);
            case "helping_hand" -> new HelpingHandFx(source, targetEntity, targetFallback, scale, duration);
            case "kinesis" -> new KinesisFx(source, targetEntity, targetFallback, scale, duration);
            case "life_dew" -> new LifeDewFx(userEntity, u, scale, duration);
            case "lucky_chant" -> new LuckyChantFx(userEntity, u, scale, duration);
            case "lunar_blessing" -> new LunarBlessingFx(userEntity, u, scale, duration);

            case "hold_hands" -> new HoldHandsFx(source, targetEntity, targetFallback, scale, duration);
            case "howl" -> new HowlFx(userEntity, u, scale, duration);
            case "instruct" -> new InstructFx(source, targetEntity, targetFallback, scale, duration);
            case "ion_deluge" -> new IonDelugeFx(userEntity, u, scale, duration);

            case "poison_gas" -> new PoisonGasFx(source, targetEntity, targetFallback, scale, duration);
            case "powder" -> new PowderFx(source, targetEntity, targetFallback, scale, duration);
            case "power_shift" -> new PowerShiftFx(userEntity, u, scale, duration);

            // All five keys here use the target shape.
            case "dragon_rage" -> new DragonRageFx(source, targetEntity, targetFallback, scale, duration);
            case "electro_ball" -> new ElectroBallFx(source, targetEntity, targetFallback, scale, duration);
            case "odor_sleuth" -> new OdorSleuthFx(source, targetEntity, targetFallback, scale, duration);
            case "parting_shot" -> new PartingShotFx(source, targetEntity, targetFallback, scale, duration);
            case "play_nice" -> new PlayNiceFx(source, targetEntity, targetFallback, scale, duration);

            case "miracle_eye" -> new MiracleEyeFx(source, targetEntity, targetFallback, scale, duration);
            case "mirror_move" -> new MirrorMoveFx(source, targetEntity, targetFallback, scale, duration);
            case "mist" -> new MistFx(userEntity, u, scale, duration);
            case "mud_sport" -> new MudSportFx(userEntity, u, scale, duration);

            // mat_block, quick_guard, rage_powder and recycle are user-and-feet. The other keys
            // here use the target shape.
            case "nature_power" -> new NaturePowerFx(source, targetEntity, targetFallback, scale, duration);
            case "natures_madness" -> new NaturesMadnessFx(source, targetEntity, targetFallback, scale, duration);
            case "final_gambit" -> new FinalGambitFx(source, targetEntity, targetFallback, scale, duration);
            case "mat_block" -> new MatBlockFx(userEntity, u, scale, duration);
            case "mind_reader" -> new MindReaderFx(source, targetEntity, targetFallback, scale, duration);
            case "quick_guard" -> new QuickGuardFx(userEntity, u, scale, duration);
            case "rage_powder" -> new RagePowderFx(userEntity, u, scale, duration);
            case "recycle" -> new RecycleFx(userEntity, u, scale, duration);
            case "psywave" -> new PsywaveFx(source, targetEntity, targetFallback, scale, duration);
            case "purify" -> new PurifyFx(source, targetEntity, targetFallback, scale, duration);

            // quash and sheer_cold use the target shape; the other keys here are user-and-feet.
            case "quash" -> new QuashFx(source, targetEntity, targetFallback, scale, duration);
            case "rock_polish" -> new RockPolishFx(userEntity, u, scale, duration);
            case "rototiller" -> new RototillerFx(userEntity, u, scale, duration);
            case "sharpen" -> new SharpenFx(userEntity, u, scale, duration);
            case "shed_tail" -> new ShedTailFx(userEntity, u, scale, duration);
            case "sheer_cold" -> new SheerColdFx(source, targetEntity, targetFallback, scale, duration);
            case "shore_up" -> new ShoreUpFx(userEntity, u, scale, duration);

            case "reflect_type" -> new ReflectTypeFx(source, targetEntity, targetFallback, scale, duration);
            case "refresh" -> new RefreshFx(userEntity, u, scale, duration);
            case "revival_blessing" -> new RevivalBlessingFx(userEntity, u, scale, duration);

            case "power_trick" -> new PowerTrickFx(userEntity, u, scale, duration);
            case "psych_up" -> new PsychUpFx(source, targetEntity, targetFallback, scale, duration);
            case "psycho_shift" -> new PsychoShiftFx(source, targetEntity, targetFallback, scale, duration);
            case "splash" -> new SplashFx(userEntity, u, scale, duration);
            case "spotlight" -> new SpotlightFx(source, targetEntity, targetFallback, scale, duration);
            case "stored_power" -> new StoredPowerFx(source, targetEntity, targetFallback, scale, duration);

            // sleep_talk, soft_boiled, stuff_cheeks and slack_off are user-and-feet; the rest use
            // the target shape.
            case "sleep_talk" -> new SleepTalkFx(userEntity, u, scale, duration);
            case "soft_boiled" -> new SoftBoiledFx(userEntity, u, scale, duration);
            case "sonic_boom" -> new SonicBoomFx(source, targetEntity, targetFallback, scale, duration);
            case "stuff_cheeks" -> new StuffCheeksFx(userEntity, u, scale, duration);
            case "sweet_kiss" -> new SweetKissFx(source, targetEntity, targetFallback, scale, duration);
            case "switcheroo" -> new SwitcherooFx(source, targetEntity, targetFallback, scale, duration);
            case "sing" -> new SingFx(source, targetEntity, targetFallback, scale, duration);
            case "sketch" -> new SketchFx(source, targetEntity, targetFallback, scale, duration);
            case "slack_off" -> new SlackOffFx(userEntity, u, scale, duration);
            case "spicy_extract" -> new SpicyExtractFx(source, targetEntity, targetFallback, scale, duration);
            case "spider_web" -> new SpiderWebFx(source, targetEntity, targetFallback, scale, duration);

            case "synthesis" -> new SynthesisFx(userEntity, u, scale, duration);
            case "tail_glow" -> new TailGlowFx(userEntity, u, scale, duration);
            case "tearful_look" -> new TearfulLookFx(source, targetEntity, targetFallback, scale, duration);

            case "yawn" -> new YawnFx(source, targetEntity, targetFallback, scale, duration);
            case "victory_dance" -> new VictoryDanceFx(userEntity, u, scale, duration);
            case "water_shuriken" -> new WaterShurikenFx(source, targetEntity, targetFallback, scale, duration);
            case "water_sport" -> new WaterSportFx(userEntity, u, scale, duration);
            case "topsy_turvy" -> new TopsyTurvyFx(source, targetEntity, targetFallback, scale, duration);
            case "toxic_thread" -> new ToxicThreadFx(source, targetEntity, targetFallback, scale, duration);
            case "venom_drench" -> new VenomDrenchFx(source, targetEntity, targetFallback, scale, duration);

            case "teatime" -> new TeatimeFx(userEntity, u, scale, duration);
            case "telekinesis" -> new TelekinesisFx(source, targetEntity, targetFallback, scale, duration);
            case "tidy_up" -> new TidyUpFx(userEntity, u, scale, duration);

            // Every key in this last block is user-and-feet.
            case "wide_guard" -> new WideGuardFx(userEntity, u, scale, duration);
            case "withdraw" -> new WithdrawFx(userEntity, u, scale, duration);
            case "wonder_room" -> new WonderRoomFx(userEntity, u, scale, duration);
            // Unknown keys yield null, which build returns as null. begin turns that into NONE,
            // and fromBroadcast draws nothing.
            default -> null;
        };
        // Nothing is added to the renderer or to LIVE for an unknown key, so no later lookup can
        // find such a cast.
        if (fx == null) {
            return null;
        }
        // Effects built on AbstractMoveFx get the caster's entity id. This is skipped when the
        // user entity is null, which can only happen on begin's path.
        if (fx instanceof AbstractMoveFx amf && userEntity != null) {
            amf.attacker(userEntity.getId());
        }

        // flame_cone's FlamethrowerFx gets the attacker id through this separate instanceof check.
        if (fx instanceof FlamethrowerFx ft && userEntity != null) {
            ft.attacker(userEntity.getId());
        }
        // A fresh token for each build. The surge and the move are both added under it, it is
        // stored on the playback, and begin later passes it to markOwn.
        Object cast = new Object();
        if (!own) {
            // Only the broadcast path calls replaceBattle. It runs before the new effect is added,
            // with the key from battleOf, or null outside an arena.
            MoveFxRenderer.replaceBattle(battle);
        }
        // Max moves open with a Dynamax surge; the move itself starts once the surge ends.
        if (maxMove && !fxKey.equals("dynamax_surge")) {
            // The surge uses the user-and-feet shape with exactly SURGE_TICKS ticks, regardless of
            // the caller's duration, and uses the caller's scale.
            DynamaxSurgeFx surge = new DynamaxSurgeFx(userEntity, u, scale, SURGE_TICKS);
            // The surge gets the attacker id only when there is a user entity, as the main effect
            // does.
            if (userEntity != null) {
                surge.attacker(userEntity.getId());
            }
            // The surge is added first, under the same cast token, ownership flag and battle key
            // as the move that follows.
            MoveFxRenderer.add(surge, cast, own, battle);
            // The move is wrapped so it starts SURGE_TICKS later. From here on fx is the wrapper,
            // so that is what the renderer, the playback and isFinished see.
            fx = new DelayedMoveFx(fx, SURGE_TICKS);
        }
        // Registered under the same cast as the surge, so for max moves both renderer entries
        // share one token.
        MoveFxRenderer.add(fx, cast, own, battle);
        // The playback records the unreduced durationTicks, -1 for any missing entity id, the feet
        // position u, and whether the caster is a giant.
        PrimeFxPlayback playback = new PrimeFxPlayback(fx, durationTicks, fxKey,
                userEntity != null ? userEntity.getId() : -1,
                targetEntity != null ? targetEntity.getId() : -1,
                u, WorldBossGiant.isGiant(userEntity), cast);
        // Finished playbacks are pruned before the insert, so LIVE does not grow with stale
        // entries between lookups.
        LIVE.removeIf(PrimeFxPlayback::isFinished);
        LIVE.add(playback);
        // The playback is already in LIVE when MoveMisses.claim receives it, so find and findAll
        // can return it from then on.
        MoveMisses.claim(playback);
        return playback;
    }

    /**
     * Asks the context for the subject's entity and falls back to proxiedGiant when the answer is
     * null. Any Throwable from either call yields null, which callers treat as no entity.
     */
    private static Entity entity(ClientBattleAnimationContext ctx, BattleAnimationSubject subject) {
        try {
            Entity e = ctx.entity(subject);
            return e != null ? e : proxiedGiant(ctx, subject);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns WorldBossGiant.current() when the subject's Pokémon UUID appears in the battle
     * manager's displayedEnemyPokemon, and null otherwise. Only that enemy list is checked, so a
     * subject outside it never resolves to the giant.
     */
    private static Entity proxiedGiant(ClientBattleAnimationContext ctx, BattleAnimationSubject subject) {
        // No Pokémon UUID for the subject means there is nothing to match against the enemy list.
        Optional<UUID> id = pokemonId(ctx, subject);
        if (id.isEmpty()) {
            return null;
        }
        // With no battle manager, or no displayed enemy list, no giant can be matched.
        ClientBattleManager battle = ClientProxy.battleManager;
        if (battle == null || battle.displayedEnemyPokemon == null) {
            return null;
        }
        for (PixelmonClientData data : battle.displayedEnemyPokemon) {
            // Null slots are skipped. The first UUID match ends the search, and which slot matched
            // does not change the result.
            if (data != null && id.get().equals(data.pokemonUUID)) {
                return WorldBossGiant.current();
            }
        }
        return null;
    }

    /**
     * Wraps the context call: a null Optional or any Throwable from it both become
     * Optional.empty(), so callers can call isPresent directly.
     */
    private static Optional<UUID> pokemonId(ClientBattleAnimationContext ctx, BattleAnimationSubject subject) {
        try {
            Optional<UUID> id = ctx.pokemonId(subject);
            return id != null ? id : Optional.empty();
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    /**
     * First non-missed playback matching castBy, in insertion order, with no age limit. Finished
     * entries are pruned first.
     */
    static PrimeFxPlayback find(int attackerId, int targetId, double x, double y, double z, String fx) {
        LIVE.removeIf(PrimeFxPlayback::isFinished);
        for (PrimeFxPlayback p : LIVE) {
            if (!p.missed && p.castBy(attackerId, targetId, x, y, z, fx)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Like find, but collects every non-missed match in insertion order. An empty list means no
     * live cast matched.
     */
    static List<PrimeFxPlayback> findAll(int attackerId, int targetId, double x, double y, double z, String fx) {
        LIVE.removeIf(PrimeFxPlayback::isFinished);
        List<PrimeFxPlayback> out = new ArrayList<>();
        for (PrimeFxPlayback p : LIVE) {
            if (!p.missed && p.castBy(attackerId, targetId, x, y, z, fx)) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Matches only playbacks born within SAME_CAST_TICKS, which lets a broadcast and an animation
     * request for the same cast find each other. Missed playbacks can still match here. Example:
     * bornAt 1000 matches at game times up to 1010 but not at 1011.
     */
    static PrimeFxPlayback findRecent(int attackerId, int targetId, double x, double y, double z, String fx) {
        LIVE.removeIf(PrimeFxPlayback::isFinished);
        long now = now();
        for (PrimeFxPlayback p : LIVE) {
            // The age test comes first, so castBy runs only for playbacks young enough to count as
            // the same cast.
            if (now - p.bornAt <= SAME_CAST_TICKS && p.castBy(attackerId, targetId, x, y, z, fx)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Decides whether this playback belongs to the described cast, in order. The key must match. A
     * giant caster with both target ids known needs the same target. With both caster ids known,
     * the ids decide. Otherwise the query point must be within one block of userPos. Example:
     * userId 7 matches attackerId 7 even far from userPos.
     */
    boolean castBy(int attackerId, int otherTargetId, double x, double y, double z, String fx) {
        if (!fxKey.equals(fx)) {
            return false;
        }
        // Without this test, every cast by the same giant with the same key would match, because
        // the giant's caster id is the same whatever its target.
        if (giantCaster && targetId >= 0 && otherTargetId >= 0 && targetId != otherTargetId) {
            return false;
        }
        // When both caster ids are known they decide the result, true or false, and position is
        // never consulted.
        if (userId >= 0 && attackerId >= 0) {
            return userId == attackerId;
        }
        // Reached only when at least one caster id is -1. The comparison is squared, so no square
        // root is taken.
        return userPos.distanceToSqr(x, y, z) <= CAST_POINT_SLOP_SQ;
    }

    /**
     * True unless both target ids are known and differ; a negative id on either side matches any
     * target. Example: 12 and 12 give true, 12 and 15 give false, -1 and 15 give true.
     */
    boolean aimedAt(int missedTargetId) {
        return missedTargetId < 0 || targetId < 0 || targetId == missedTargetId;
    }

    /**
     * Marks the cast as missed once and tells the effect, passing whether it was dodged. Later
     * calls return early, so the effect's miss runs at most once per playback. From then on find
     * and findAll skip it.
     */
    void markMissed(boolean dodged) {
        if (missed) {
            return;
        }
        // The flag is set before the call into the effect, so a second markMissed made from inside
        // fx.miss would already return early.
        missed = true;
        fx.miss(dodged);
    }

    /**
     * Empties the registry only. Running effects and their renderer entries are left alone, and
     * existing playbacks keep their own state.
     */
    static void clearAll() {
        LIVE.clear();
    }

    /**
     * Interface tick hook, and the only place ticks grows; isFinished compares that count with
     * durationTicks.
     */
    @Override
    public void tick() {
        ticks++;
    }

    /**
     * Stops the playback, fades out its effect (the wrapper for max moves), and removes the entry
     * from LIVE at once rather than waiting for the next prune.
     */
    @Override
    public void stop() {
        stopped = true;
        fx.fadeOut();
        LIVE.remove(this);
    }

    /**
     * Finished once stopped, once the tick count reaches the unreduced duration, or once the
     * renderer no longer reports the effect as live. Example: with durationTicks 40 it finishes on
     * the 40th tick call even if the effect is still drawing.
     */
    @Override
    public boolean isFinished() {
        return stopped || ticks >= durationTicks || !MoveFxRenderer.isLive(fx);
    }
}
