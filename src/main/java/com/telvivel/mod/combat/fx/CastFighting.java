/*
 * Draws the Fighting bundle's casts as camera-facing world geometry on the client, and paints the
 * held Iron Guard and Eye of the Storm effects. draw maps a cast key to one routine. Each routine
 * builds a Scene for the live caster, turns progress and fade into an alpha with glare, and culls
 * against a box with FxGeometry.visible. It then lays out ribbons, cylinders, puffs and plates,
 * timed by age through ease and smooth. State that must outlast one frame sits in two static maps:
 * MARKS freezes a position, flag or size at a cast's first frame, and HOLDS keeps target ids that
 * the hold painters and a later rushingBarrage read back. The helpers at the end supply the shared
 * fist, dent and spray shapes, direction math, floor lookup and that memory.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.CombatClientState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * The Fighting bundle's casts, each drawn as world geometry and picked by its key in {@link #draw}.
 * Target-facing effects draw only where they are visible around the caster and the target.
 */
final class CastFighting {
    /**
     * The palette: packed colour ints handed to FxGeometry primitives and to FxGeometry.lerpColor
     * as start and end colours; every shape below draws from these.
     */
    private static final int BONE = -4382;
    private static final int PEACH = -9790;
    private static final int CORAL = -1545654;
    private static final int CRIMSON = -5230552;
    private static final int BLOOD = -8777708;
    private static final int OCHRE = -3896718;
    private static final int IRON = -4932410;
    private static final int IRON_DEEP = -11643294;
    private static final int BRASS_HI = -6488;
    private static final int BRASS = -1527730;
    private static final int BRASS_DEEP = -7579108;
    private static final int AIR = -854280;
    private static final int MIST = -3548960;
    private static final int STORM = -6646614;
    private static final int STORM_DEEP = -11778208;
    /**
     * Unit vectors used as disc and plane axes, as fist directions and, scaled, as ridge heights.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Only skyfallFist, skyfallImpact and the bell use this; the bell mixes it with the horizontal
     * strike direction to tilt its mouth as it swings.
     */
    private static final Vec3 DOWN = new Vec3(0.0, -1.0, 0.0);
    private static final float CLEAR_OF_OWN_EYES = 1.5F;
    /**
     * foe() drops any target farther than this from the given point, compared squared, so 24
     * blocks means 576 on distanceToSqr.
     */
    private static final double REACH = 24.0;
    /**
     * jabCross dents at most this many of the struck foes, however long the AuraProcFx target list
     * is.
     */
    private static final int MAX_STRUCK = 8;
    private static final double ROUNDHOUSE_REACH = 3.0;
    private static final float SWEEP_TICKS = 4.5F;
    private static final double SPIN = 1.0;
    private static final float HAY_SWING = 2.2F;
    private static final double HAY_ARC = 2.5;
    /**
     * Angle by which the haymaker arc leans up out of the horizontal; its cosine weights the
     * sideways part of the arc plane and its sine the upward part.
     */
    private static final double HAY_TILT = Math.toRadians(35.0);
    private static final float GUARD_SLAM = 2.5F;
    /**
     * Ticks after an Iron Guard cast during which ironGuardHold keeps drawing tethers. It is also
     * the age assumed when no hold is stored, so that case never counts as held.
     */
    private static final double HAUL_MEMORY = 170.0;
    /**
     * Longest distance at which ironGuardHold keeps a tether, and the cap on each foe's share of
     * its cull radius.
     */
    private static final double TETHER_REACH = 18.0;
    private static final int BLUR_ARMS = 14;
    private static final float ARM_GAP = 0.65F;
    private static final float HIT_GAP = 4.0F;
    /**
     * rushingBarrage hooks a remembered foe only if that foe was stored more than 0.5 and less
     * than this many ticks before the current cast began.
     */
    private static final double LOCK_MEMORY = 90.0;
    private static final int ECHO_FISTS = 4;
    private static final float STROKE = 1.2F;
    private static final double AIRBORNE = 0.45;
    /**
     * Radius of the cube and sphere searched for allies in secondWind, in blocks.
     */
    private static final double BREATH_RADIUS = 6.0;
    /**
     * At most this many allies, nearest first, get a breath jet.
     */
    private static final int MAX_BREATHED = 8;
    private static final int INHALE_STREAKS = 7;
    private static final float BREATH_TURN = 9.0F;
    private static final float BREATH_TRAVEL = 4.0F;
    /**
     * Half-width of each row of the sole print from heel to toe. The length of this array fixes
     * the print's row count, so adding a value adds a row.
     */
    private static final float[] SOLE_SHAPE = {0.62F, 0.8F, 0.5F, 0.85F, 1.0F, 0.7F};
    /**
     * Number of points along the dragon's helix; both the glow strand and the core strand use the
     * same spine.
     */
    private static final int COIL_NODES = 30;
    private static final double BELL_SPLASH = 7.0;
    private static final float BELL_STRIKE = 2.0F;
    private static final float SHELL_TICKS = 5.5F;
    private static final double EYE_WALL = 2.3;
    private static final int FLOOR_ARMS = 4;
    private static final int WALL_FISTS = 5;
    private static final String SKYFALL_NODE = "fighting.ultimate.skyfall_fist";
    /**
     * Skyfall blast radius before the rank is added: 8 plus the rank, or plus UNKNOWN_RANK.
     */
    private static final double SKYFALL_BASE = 8.0;
    private static final float SKYFALL_FIST = 2.1F;
    private static final float FIST_REST = 0.55F;
    /**
     * Used by skyfallRadius whenever the rank is unknown or zero, so another caster's Skyfall is
     * sized as if it had this rank.
     */
    private static final int UNKNOWN_RANK = 4;
    private static final float SLAM_AT = 30.0F;
    private static final float DIVE = 3.0F;
    private static final int PEBBLES = 12;
    /**
     * Salt for risingKnee's mark. The other marks take salts 2 to 10 as literals, and the holds
     * take 1 to 3. Each salt must stay distinct per map, or two casts on the same entity would
     * share one entry.
     */
    private static final int HAUL = 1;
    private static final int LOCK = 2;
    private static final int EYE = 3;
    /**
     * Ticks after the Eye of the Storm cast after which eyeOfTheStormHold stops fading the ridges
     * in. It is also the age assumed when no hold exists, so the ridges then draw at full
     * strength.
     */
    private static final double STORM_FORMED = 40.0;

    /**
     * A value frozen at a cast's first frame: a position, the tick it was stored, a flag
     * (pistonPunch stores whether the target was airborne), and a height and width (finalBell
     * stores the target's size).
     */
    private record Mark(Vec3 pos, double born, boolean flag, float tall, float wide) {
    }

    // Foe ids remembered for an anchor, and the tick they were remembered at.
    private record Hold(int[] ids, double born) {
    }

    /**
     * Per-frame context for one cast: the client level, the caster's height (1.8 times the scale
     * when the caster is not loaded), the partial tick, the tick the cast began (now minus age),
     * and whether the local player is the caster seen with the body hidden.
     */
    private record Scene(ClientLevel level, float tall, float sub, double born, boolean own) {
    }

    /**
     * Keyed by the live anchor id, the entity id and a salt (see mark); entries are reused within
     * SAME_CAST ticks and pruned in bulk when the map reaches MEMORY_CAP.
     */
    private static final Map<Long, Mark> MARKS = new HashMap<>();
    /**
     * Keyed by anchor times 8 plus a salt; read by held() from the hold painters and from
     * rushingBarrage.
     */
    private static final Map<Long, Hold> HOLDS = new HashMap<>();
    /**
     * When either map holds this many entries, entries older than MEMORY_TICKS are dropped first;
     * if it is still full, the whole map is cleared.
     */
    private static final int MEMORY_CAP = 96;
    private static final double MEMORY_TICKS = 400.0;
    /**
     * Two stored births within this many ticks count as the same cast, so small frame-to-frame
     * jitter in the computed birth tick never restarts a mark or hold.
     */
    private static final double SAME_CAST = 3.0;

    /**
     * Static-only holder; never instantiated.
     */
    private CastFighting() {}

    /**
     * Returns true when the key names a Fighting cast and false for any other key, drawing nothing
     * in that case. p and fade feed glare; age is in game ticks, because scene subtracts it from
     * the game time to find the cast's birth.
     */
    static boolean draw(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                        float yaw, float sc, float p, float fade, float age) {
        switch (key) {
            case "fighting.jab_cross" -> jabCross(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.rising_knee" -> risingKnee(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.roundhouse" -> roundhouse(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.haymaker" -> haymaker(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.iron_guard" -> ironGuard(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.hundred_fists" -> hundredFists(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.rushing_barrage" -> rushingBarrage(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.rush_finisher" -> rushFinisher(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.piston_punch" -> pistonPunch(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.second_wind" -> secondWind(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.flying_kick" -> flyingKick(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.rising_dragon" -> risingDragon(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.final_bell" -> finalBell(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.eye_of_the_storm" -> eyeOfTheStorm(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.skyfall_fist" -> skyfallFist(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.skyfall_impact" -> skyfallImpact(b, cam, L, U, at, yaw, sc, p, fade, age);
            default -> { return false; }
        }
        return true;
    }

    /* Jab-cross ═══════════════════════════════════════════════════════════════════════════════════*/

    /** Age at which the jab lands, the cross sets off, and the cross lands. */
    private static final float JAB_LAND = 1.6F;
    /**
     * The cross sets off at 2.0 and lands at 3.8, so it travels for 1.8 ticks, against 1.6 for the
     * jab.
     */
    private static final float CROSS_FROM = 2.0F;
    private static final float CROSS_LAND = 3.8F;

    private static void jabCross(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                 float yaw, float sc, float p, float fade, float age) {
        // A null scene means there is no client level, so nothing can be resolved or drawn.
        Scene sJab = scene(sc, age);
        if (sJab == null) return;
        // Below 0.01 the whole cast is invisible, so the routine returns before any lookup.
        float alphaJ = glare(p, fade);
        if (alphaJ < 0.01F) return;

        // The first entry in AuraProcFx.targets() is treated as the lead: the fists aim at it and
        // only it takes the jab's dent and the spray.
        List<Entity> struckFoes = AuraProcFx.targets();
        Entity lead = struckFoes.isEmpty() ? null : struckFoes.get(0);
        Vec3 facingJ = forward(yaw);
        // Turns the facing toward the lead's feet, flattened to the ground plane; flat keeps the
        // yaw facing when the lead stands straight above or below.
        if (lead != null) facingJ = flat(lead.getPosition(sJab.sub()).subtract(at), facingJ);
        Vec3 sideJ = leftOf(facingJ);
        // The caster's chest is taken at 74% of the caster's height; with no lead the fists aim
        // 2.3 times the scale beyond it.
        Vec3 casterChest = at.add(0.0, sJab.tall() * 0.74, 0.0);
        Vec3 aim = lead != null ? chest(lead, sJab.sub()) : casterChest.add(facingJ.scale(2.3 * sc));
        // Culls on a box around the caster and the aim point, padded 3 blocks and with the
        // caster's height plus 2 above, before any geometry is built.
        if (!visibleAround(at, aim, 3.0, sJab.tall() + 2.0)) return;
        // The seed comes from the anchor id, so a given caster's fists keep the same random turn
        // on every frame.
        long seedJ = FxAbilities.ANCHOR_ID_LIVE * 31L;

        /* Hand 0 is the jab, hand 1 the cross that follows it. */
        for (int hand = 0; hand < 2; hand++) {
            // Hand 0 starts at once and lands at 1.6; hand 1 starts at 2.0 and lands at 3.8.
            boolean cross = hand == 1;
            float from = cross ? CROSS_FROM : 0.0F;
            float travel = (cross ? CROSS_LAND : JAB_LAND) - from;
            // t is the time since this hand set off; before that the hand is skipped entirely.
            float t = age - from;
            if (t < 0.0F) continue;
            // after counts from a hold past landing: 0.8 ticks for the jab and 1.6 for the cross.
            // During the next 2.5 ticks the fist pulls back to 55% of its reach and fades out. For
            // the cross at age 5.0: t = 3.0 and after = 3.0 − 1.8 − 1.6 = −0.4, so the fist is
            // fully out and fully lit. By age 8.4 after reaches 3.0, so out is 0.55 and the alpha
            // is 0.
            float after = t - travel - (cross ? 1.6F : 0.8F);
            float out = t < travel ? ease(t / travel) : 1.0F - 0.45F * smooth(after / 2.5F);
            float handAlpha = alphaJ * (1.0F - smooth(after / 2.5F));
            double side = cross ? -1.0 : 1.0;
            // In the own view the shoulder is pushed 1.35 ahead and 0.3 lower so that the arm
            // shows in front of the camera. Others see it at the caster's side. side is +1 (left)
            // for the jab and −1 for the cross.
            Vec3 shoulder = sJab.own()
                    ? casterChest.add(facingJ.scale(1.35)).add(sideJ.scale(side * 0.25)).add(0.0, -0.3, 0.0)
                    : casterChest.add(sideJ.scale(side * 0.28 * sc)).add(facingJ.scale(0.1 * sc));
            // With a lead the target point is its chest pulled toward the shoulder by up to half
            // its width, so the fist stops on the body's surface rather than its axis.
            Vec3 target = lead != null ? face(lead, shoulder, sJab.sub()) : shoulder.add(facingJ.scale(2.0 * sc));
            Vec3 armReach = target.subtract(shoulder);
            double length = armReach.length();
            // A shoulder within 0.3 of the target gives no usable arm direction, so that hand is
            // skipped.
            if (length < 0.3) continue;
            Vec3 dir = armReach.scale(1.0 / length);
            float fistSize = (cross ? 0.28F : 0.21F) * sc;
            // The fist starts up to 0.3 out from the shoulder. It stops 0.8 fist-sizes short of
            // the target, so it touches the surface instead of sinking in.
            Vec3 rest = shoulder.add(dir.scale(Math.min(0.3, length * 0.3)));
            Vec3 stop = target.subtract(dir.scale(fistSize * 0.8));
            punch(b, cam, L, U, shoulder, rest.add(stop.subtract(rest).scale(out)), sideJ,
                    (cross ? 0.13F : 0.1F) * sc, fistSize, seedJ + hand, handAlpha);
        }

        /* Every struck foe takes the cross's dent; the lead also takes the jab's and the spray. */
        int struck = Math.min(struckFoes.size(), MAX_STRUCK);
        // Each struck foe gets the cross's dent; i == 0 is the lead.
        for (int i = 0; i < struck; i++) {
            Entity hit = struckFoes.get(i);
            Vec3 heart = chest(hit, sJab.sub());
            Vec3 line = heart.subtract(casterChest);
            // A foe whose chest is at the caster's chest has no direction to dent along, so it is
            // skipped.
            if (line.lengthSqr() < 1.0E-4) continue;
            Vec3 dir = line.normalize();
            // Impact shapes scale with the foe's width against 0.6, never below 1: a foe 1.2 wide
            // gets shapes twice as large.
            float big = Math.max(1.0F, hit.getBbWidth() / 0.6F);
            // The dent sits on the near face of the foe, half its width back from its chest toward
            // the caster.
            Vec3 hitFace = heart.subtract(dir.scale(hit.getBbWidth() * 0.5));
            // The jab dent runs from age 1.6 over 3 ticks; the cross dent runs from 3.8 over 4.5
            // ticks and is larger on the lead (0.75) than on the others (0.55).
            if (i == 0) dent(b, cam, L, U, hitFace, dir, (age - JAB_LAND) / 3.0F, 0.5F * big, alphaJ);
            dent(b, cam, L, U, hitFace, dir, (age - CROSS_LAND) / 4.5F, (i == 0 ? 0.75F : 0.55F) * big, alphaJ);
            if (i == 0) {
                // The spray bursts from the far side of the lead, half its width beyond its chest,
                // along the punch line.
                spray(b, cam, L, U, heart.add(dir.scale(hit.getBbWidth() * 0.5)), dir, 5, 1.4F * big,
                        (age - CROSS_LAND) / 4.0F, (int) seedJ, alphaJ);
            }
        }
    }

    /* Rising knee ═════════════════════════════════════════════════════════════════════════════════*/

    private static void risingKnee(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float yaw, float sc, float p, float fade, float age) {
        // Cast alpha and scene as in jabCross; without a scene or with a faint alpha nothing is
        // drawn.
        Scene sKnee = scene(sc, age);
        if (sKnee == null) return;
        float alphaK = glare(p, fade);
        if (alphaK < 0.01F) return;

        // foe() yields null for no target, for the caster itself, or for one that is removed or
        // beyond REACH; the knee then aims 1.3 times the scale ahead.
        Entity rider = foe(sKnee.level(), FxAbilities.TARGET_ID_LIVE, at);
        Vec3 facingK = forward(yaw);
        Vec3 shin = rider != null ? rider.getPosition(sKnee.sub()) : at.add(facingK.scale(1.3 * sc));
        // The facing is turned toward the rider's feet only when there is a rider, which keeps the
        // knee and its contact point on one line.
        if (rider != null) facingK = flat(shin.subtract(at), facingK);
        Vec3 sideK = leftOf(facingK);
        // Without a rider a 1.6 by 0.6 body is assumed for the contact height and the dent size.
        float riderTall = rider != null ? rider.getBbHeight() : 1.6F;
        float riderWide = rider != null ? rider.getBbWidth() : 0.6F;
        // Where the rider stood at the cast's first frame, frozen under the HAUL salt; airColumn
        // draws from the floor there up to the rider's current height.
        Vec3 stand = rider != null ? mark(rider.getId(), HAUL, sKnee.born(), shin).pos() : shin;
        // The contact point is 38% up the rider and half its width back toward the caster.
        Vec3 kneeReach = shin.add(0.0, riderTall * 0.38, 0.0).subtract(facingK.scale(riderWide * 0.5));
        // Culls around the caster and the rider's feet, with head room for the taller of the two
        // plus 2.5.
        if (!visibleAround(at, shin, 2.5, Math.max(sKnee.tall(), riderTall) + 2.5)) return;
        int seedK = FxAbilities.ANCHOR_ID_LIVE * 17;

        /* The knee drives from below the hip to the contact point on the target. */
        float kneePhase = ease(age / 2.0F);
        // The knee reaches the contact point over 2 ticks (kneePhase) and the leg fades out
        // between ages 3.5 and 6.5.
        float kneeRise = alphaK * (1.0F - smooth((age - 3.5F) / 3.0F));
        if (kneeRise > 0.01F) {
            // The hip sits at 52% of the caster's height, a little forward and to the right
            // (negative left).
            Vec3 hip = at.add(facingK.scale(0.1 * sc)).add(sideK.scale(-0.12 * sc))
                    .add(0.0, sKnee.tall() * 0.52, 0.0);
            // kneeTop is where the knee starts, tucked 0.3 ahead of and 0.4 below the hip; kneeAt
            // eases from there to the contact point.
            Vec3 kneeTop = hip.add(facingK.scale(0.3 * sc)).add(0.0, -0.4 * sc, 0.0);
            Vec3 kneeAt = kneeTop.add(kneeReach.subtract(kneeTop).scale(kneePhase));
            Vec3 thighDir = kneeAt.subtract(hip);
            // When the knee sits exactly on the hip, the thigh has no direction, so the facing is
            // used for the kneecap plate.
            Vec3 kneeFacing = thighDir.lengthSqr() < 1.0E-4 ? facingK : thighDir.normalize();
            // The middle point of the swoosh is set back a little from the midpoint, so the ribbon
            // bows instead of running straight.
            Vec3 crescentK = kneeTop.add(kneeAt.subtract(kneeTop).scale(0.5))
                    .subtract(facingK.scale(0.08 * sc));
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{kneeTop, crescentK, kneeAt},
                    0.12F * sc, 0.6F * sc, CRIMSON, CORAL, 0.05F * kneeRise, 0.55F * kneeRise);
            if (!sKnee.own()) { // the leg itself is drawn only outside the caster's own view
                Vec3 boot = kneeAt.subtract(facingK.scale(0.2 * sc)).add(0.0, -sKnee.tall() * 0.3, 0.0);
                FxGeometry.cylinder(b, cam, hip, kneeAt, 0.14F * sc, 0.12F * sc, 7,
                        CRIMSON, CORAL, 0.55F * kneeRise, 0.8F * kneeRise);
                FxGeometry.cylinder(b, cam, kneeAt, boot, 0.11F * sc, 0.07F * sc, 7,
                        CORAL, CRIMSON, 0.8F * kneeRise, 0.5F * kneeRise);
            }
            FxGeometry.puff(b, cam, L, U, kneeAt.x, kneeAt.y, kneeAt.z, 0.42F * sc,
                    CORAL, CRIMSON, 0.4F * kneeRise, 14);
            // The kneecap plate faces along the thigh, just ahead of the knee, so it leads into
            // the contact.
            FxGeometry.plate(b, cam, kneeAt.add(kneeFacing.scale(0.06 * sc)), kneeFacing, facingK,
                    0.19F * sc, 0.16F * sc, 0.05F * sc, 6, CORAL, BONE, 0.95F * kneeRise);
        }

        /* The impact at the contact point, pushed up and forward. */
        float dentK = (age - 1.6F) / 4.5F;
        // The impact pushes up and slightly forward: (0.35 along the facing, 1 up), normalised.
        Vec3 pop = UP.add(facingK.scale(0.35)).normalize();
        // The dent runs from age 1.6 over 4.5 ticks and scales with the rider's width; the spray
        // shares the same window.
        dent(b, cam, L, U, kneeReach, pop, dentK, 0.6F * Math.max(1.0F, riderWide / 0.6F), alphaK);
        spray(b, cam, L, U, kneeReach, pop, 5, 1.5F, dentK, seedK, alphaK);

        /* A column of air under the target, from the floor where it first stood up to its feet now. */
        if (rider != null) airColumn(b, cam, L, U, sKnee.level(), stand, shin, riderWide, age, alphaK);
    }

    /** Streaks rising from the floor under {@code from} up to the height of {@code shin}, with a puff at the floor. */
    private static void airColumn(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level,
                                  Vec3 from, Vec3 shin, float wide, float age, float a) {
        // The column fades in over 1.5 ticks and out between ages 5 and 8.5.
        float bright = a * smooth(age / 1.5F) * (1.0F - smooth((age - 5.0F) / 3.5F));
        if (bright < 0.01F) return;
        // The floor is found under the frozen standing spot, not under the rider's current feet,
        // so the column still starts where the rider was lifted from.
        double floor = floorUnder(level, from.x, from.y, from.z);
        /* The column is at least 0.6 tall even when the target has not left the floor. */
        double climb = Math.max(shin.y, floor + 0.6);
        // span is the column height. Because of the 0.6 minimum the streaks still show while the
        // rider is on the ground.
        double span = climb - floor;
        // Four streaks at 0.6, 2.3, 4.0 and 5.7 radians around the rider's current position, at
        // 45% of its width but never closer than 0.25.
        for (int i = 0; i < 4; i++) {
            double ang = i * 1.7 + 0.6;
            double rr = Math.max(0.25, wide * 0.45);
            double x = shin.x + Math.cos(ang) * rr;
            double z = shin.z + Math.sin(ang) * rr;
            /* Each streak climbs the column on a repeating cycle, offset from the others. */
            float run = (age * 0.32F + i * 0.27F) % 1.0F;
            // run climbs 0.32 of the column per tick, and each streak is offset by 0.27. At age 2,
            // streak 1 has run = (0.64 + 0.27) mod 1 = 0.91, so its head is at 91% of the span
            // plus 0.25 and its tail at 46%. The tail lags 0.45 behind and is held at the floor.
            Vec3 low = new Vec3(x, floor + span * Math.max(0.0F, run - 0.45F), z);
            Vec3 high = new Vec3(x, floor + span * run + 0.25, z);
            /* Faint at the tail, bright at the head. */
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{low, high}, 0.04F, 0.16F,
                    CRIMSON, BONE, 0.10F * bright, 0.85F * bright);
        }
        // The dust puff sits 0.2 above the floor, below the rider's current position.
        FxGeometry.puff(b, cam, L, U, shin.x, floor + 0.2, shin.z, 0.7F,
                PEACH, OCHRE, 0.45F * bright, 14);
    }

    /*
     * == ROUNDHOUSE ====================================================
     * A crescent blade sweeps one full turn around the caster, trailed by
     * a kicking leg (seen by others only), a scar on the ground under the
     * pivot, and a slash on each target at the moment the sweep reaches it.
     */
    private static void roundhouse(VertexConsumer B, Vec3 cam, Vector3f dL, Vector3f dU, Vec3 a,
                                   float yaw0, float sc, float prog, float e0, float age) {
        // Cast alpha and scene as in jabCross.
        Scene w = scene(sc, age);
        if (w == null) return;
        float e = glare(prog, e0);
        if (e < 0.01f) return;
        // The floor under the caster anchors the cull box and the pivot scar.
        double gy = floorUnder(w.level(), a.x, a.y, a.z);
        double R = 3.3;                           // arc outer edge
        // Culls a box reaching one block past the arc's outer edge on every side.
        if (!FxGeometry.visible(a.x - R - 1, gy - 1, a.z - R - 1, a.x + R + 1,
            a.y + w.tall() + 1.5, a.z + R + 1)) return;

        Vec3 fwd = forward(yaw0);
        // base is the facing as an angle in the X–Z plane. The sweep begins a quarter turn round
        // from it (begin = base + π/2).
        double base = Math.atan2(fwd.z, fwd.x);
        double begin = base + Math.PI / 2;
        float du = 4.5f;                          // sweep time (s)
        // L is the leading edge's angle: one full turn eased over du ticks (4.5), so it covers
        // 87.5% of the turn by half time.
        double L = begin + Math.PI * 2 * ease(age / du);
        // sweepA is the blade's angular length, following the lead but capped at 1.5π, so the tail
        // never closes on the head.
        double sweepA = Math.min(Math.PI * 2 * ease(age / du), Math.PI * 1.5);
        // The blade fades out over 3.5 ticks after the sweep ends.
        float lw = e * (1f - smooth((age - du) / 3.5f));
        // Inner radius: a fixed 1.35 in the own view, so the blade stays clear of the camera, and
        // 0.45 times the scale for others.
        double r1 = w.own() ? 1.35 : 0.45 * sc;
        // The blade sits lower in the own view (32% of height) than for others (50%).
        double base2 = a.y + w.tall() * (w.own() ? 0.32 : 0.5);
        double rise = 0.45 * sc;                  // the blade tilts up toward the facing

        // The blade is skipped in the first instants, while it is shorter than 0.05 radians.
        if (lw > 0.01f && sweepA > 0.05) {
            // Crescent blade — one continuous sheet, head brightest.
            int N = 26;
            // Parallel arrays for FxGeometry.sheet: a centre point, a sideways direction, a
            // half-width, a colour and an alpha at each of the 26 stations.
            Vec3[] pts = new Vec3[N];
            Vec3[] side = new Vec3[N];
            float[] width = new float[N];
            int[] cc = new int[N];
            float[] aa = new float[N];
            // rc is the midline radius and each half-width is half the ring, so the sheet spans r1
            // to R. With r1 = 0.45 and R = 3.3: rc = 1.875 and the half-width is 1.425.
            double rc = (r1 + R) * 0.5;
            for (int i = 0; i < N; i++) {
                float u = i / (float) (N - 1);
                // u = 0 is the leading edge and u = 1 the tail, sweepA radians back.
                double ang = L - sweepA * u;
                double cs = Math.cos(ang), sn = Math.sin(ang);
                pts[i] = new Vec3(a.x + cs * rc,
                    base2 + rise * Math.cos(ang - base), a.z + sn * rc);
                side[i] = new Vec3(cs, 0, sn);
                width[i] = (float) ((R - r1) * 0.5);
                // u · 1.3 shifts the colour toward crimson before the tail.
                cc[i] = FxGeometry.lerpColor(BONE, CRIMSON, u * 1.3f);
                // The alpha is 0.85 times the cast alpha at the head and falls to 0 at the tail.
                aa[i] = lw * 0.85f * (1f - u) * (1f - 0.3f * u);
            }
            FxGeometry.sheet(B, cam, pts, side, width, cc, aa);
            // Trail of the kicking foot behind the leading edge.
            double pr = w.own() ? 1.6 : 1.2 * sc;
            // The foot trail runs at radius pr, behind the leading edge, for at most 1.2π of the
            // sweep, and tapers from 0.42 to 0.04 wide.
            int N2 = 16;
            double maxA = Math.min(sweepA, Math.PI * 1.2);
            Vec3[] trail = new Vec3[N2];
            for (int i = 0; i < N2; i++) {
                double ang = L - maxA * i / (N2 - 1);
                trail[i] = new Vec3(a.x + Math.cos(ang) * pr, base2 + rise * Math.cos(ang - base),
                    a.z + Math.sin(ang) * pr);
            }
            FxGeometry.ribbon(B, cam, dL, dU, trail, 0.42f * sc, 0.04f * sc,
                BONE, CRIMSON, 0.9f * lw, 0f);
            // Leading edge of the blade, from inner to outer radius.
            Vec3 out = new Vec3(Math.cos(L), 0, Math.sin(L));
            // The leading edge's height uses the same tilt formula as the sheet, so the edge
            // ribbon meets the blade's head.
            double edgeY = base2 + rise * Math.cos(L - base);
            Vec3 near = new Vec3(a.x + out.x * r1, edgeY, a.z + out.z * r1);
            Vec3 far = new Vec3(a.x + out.x * R, edgeY, a.z + out.z * R);
            FxGeometry.ribbon(B, cam, dL, dU, new Vec3[]{near, far}, 0.28f * sc, 0.12f * sc,
                BONE, CORAL, 0.9f * lw, 0.6f * lw);
            // The leg is drawn only when the caster is not seen from inside; it follows the
            // leading edge out to 1.15 times the scale.
            if (!w.own()) {
                // The kicking leg: hip to knee to foot along the leading edge.
                Vec3 hip = a.add(0, w.tall() * 0.52, 0);
                // The knee sits 0.05 below the edge height, halfway out; the foot sits on the edge
                // at 1.15 times the scale.
                Vec3 knee = new Vec3(a.x + out.x * 0.55 * sc, edgeY - 0.05, a.z + out.z * 0.55 * sc);
                Vec3 foot = new Vec3(a.x + out.x * 1.15 * sc, edgeY, a.z + out.z * 1.15 * sc);
                FxGeometry.cylinder(B, cam, hip, knee, 0.14f * sc, 0.12f * sc, 7, CRIMSON, CORAL,
                    0.6f * lw, 0.8f * lw);
                FxGeometry.cylinder(B, cam, knee, foot, 0.12f * sc, 0.09f * sc, 7, CORAL, PEACH,
                    0.8f * lw, 0.9f * lw);
                FxGeometry.boulder(B, cam, foot, 0.2f * sc, 0.1f * sc, 0.13f * sc, 0.15f,
                    FxAbilities.ANCHOR_ID_LIVE * 7L, L, PEACH, CRIMSON, 0.9f * lw);
            }
        }
        // PIVOT SCUFF — the ground records how far the feet have turned.
        pivotScuff(B, cam, a, gy, begin, L, sc, e * (1f - smooth((age - 5f) / 4f)));

        // STRIKE — chest-level slash cuts for targets the arc reaches.
        for (Entity o : AuraProcFx.targets()) {
            // Each target is slashed once the leading edge reaches its bearing from the caster.
            Vec3 c = chest(o, w.sub());
            double to = Math.atan2(c.z - a.z, c.x - a.x);
            // delta is the target's angle past begin, as a fraction of the turn; wrap keeps it in
            // 0..1.
            double delta = wrap(to - begin) / (Math.PI * 2);   // fraction of the turn at which the sweep reaches it
            // The sweep angle follows ease(age/du) = 1 − (1 − x)³, so the edge reaches fraction
            // delta at x = 1 − ∛(1 − delta). For delta = 0.5: x = 0.206, so the onset is 0.93
            // ticks. The 0.999 clamp keeps the cube-root argument positive.
            float onset = (float) (du * (1.0 - Math.cbrt(1.0 - Math.min(0.999, delta))));
            // Each slash plays for 4 ticks from its onset and is skipped outside that window.
            float ko = (age - onset) / 4f;
            if (ko < 0f || ko > 1f) continue;
            // The outward direction from caster to target, flattened; across is that direction
            // turned a quarter turn in the ground plane.
            Vec3 outDir = flat(c.subtract(a), fwd);
            Vec3 across = new Vec3(-outDir.z, 0, outDir.x);
            float big = Math.max(1f, o.getBbWidth() / 0.6f);
            double half = 0.9 * big;
            // The slash and dent sit on the near face of the target, half its width in from its
            // chest.
            Vec3 mid = c.subtract(outDir.scale(o.getBbWidth() * 0.5));
            dent(B, cam, dL, dU, mid, outDir, ko, 0.5f * big, e);
            Vec3 L0 = mid.subtract(across.scale(half));
            // The slash extends from L0 through mid to L2 within the first half of its window,
            // then fades as ko reaches 1.
            Vec3 L2 = mid.add(across.scale(half * ease(ko * 2f)));
            FxGeometry.ribbon(B, cam, dL, dU, new Vec3[]{L0, mid, L2}, 0.08f * big, 0.32f * big,
                CRIMSON, BONE, 0.2f * (1f - ko) * e, 0.9f * (1f - ko) * e);
        }
    }

    /** A short scar on the ground spiralling out under the pivoting feet,
     *  from the sweep's start angle to its leading angle. */
    private static void pivotScuff(VertexConsumer B, Vec3 cam, Vec3 a, double gy,
                                   double begin, double L, float sc, float e) {
        // Skipped when faint; the caller fades it out between ages 5 and 9.
        if (e < 0.01f) return;
        // Eight points give seven ridge spans from the start angle to the current leading angle.
        int N = 7;
        Vec3 prev = null;
        for (int i = 0; i <= N; i++) {
            float u = i / (float) N;
            double ang = begin + (L - begin) * u;
            // The scar spirals outward from 0.25 to 0.55 times the scale from the first point to
            // the last.
            double rr = (0.25 + 0.3 * u) * sc;
            Vec3 p = new Vec3(a.x + Math.cos(ang) * rr, gy + 0.02, a.z + Math.sin(ang) * rr);
            if (prev != null) {
                // Each span of the scar is a low ridge laid on the ground.
                Vec3 rr1 = new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(0.1 * sc);
                // rr1 is the outward radial direction at the span's end, scaled to 0.1 times the
                // scale; it sets the ridge's half-width on both ends.
                FxGeometry.ridgeSpan(B, cam, prev, p, rr1, rr1, UP.scale(0.06 * sc), UP.scale(0.09 * sc),
                    PEACH, OCHRE, 0.7f * e, 0.8f * e);
            }
            prev = p;
        }
    }

    /*
     * == HAYMAKER ======================================================
     * A fist swung on a wide tilted arc into the strike point, with beads
     * gathering into the hand, a shock ring and dent where it lands, and
     * a streak following the target if it is knocked away.
     */
    private static void haymaker(VertexConsumer B, Vec3 cam, Vector3f dL, Vector3f dU, Vec3 a,
                                 float yaw0, float sc, float prog, float e0, float age) {
        // Cast alpha and scene as in jabCross.
        Scene w = scene(sc, age);
        if (w == null) return;
        float e = glare(prog, e0);
        if (e < 0.01f) return;
        Entity target = foe(w.level(), FxAbilities.TARGET_ID_LIVE, a);
        Vec3 fwd = forward(yaw0);
        Vec3 left = leftOf(fwd);
        Vec3 chest = a.add(0, w.tall() * 0.74, 0);
        // S is the target's chest at the cast's first frame, frozen under salt 2, so the blow
        // lands where the target was even if it has since been knocked away. With no target it is
        // 2.2 times the scale ahead.
        Vec3 S = target != null ? mark(target.getId(), 2, w.born(), chest(target, w.sub())).pos()
            : chest.add(fwd.scale(2.2 * sc));   // where the blow lands
        // finalPos is the target's chest now; it drives the cull box and the knock-back streak.
        Vec3 finalPos = target != null ? chest(target, w.sub()) : S;
        if (!visibleAround(a, finalPos, 4.0, w.tall() + 3.0)) return;

        long seed = FxAbilities.ANCHOR_ID_LIVE * 13L;
        // Ring and dent sizes scale with the target's width against 0.6, at least 1.
        float sizeMul = target != null ? Math.max(1f, target.getBbWidth() / 0.6f) : 1f;
        // The fist reaches the strike point at age 2.2.
        float impactAge = 2.2f;

        // The swing: an arc around a pivot near the chest, tilted up out of
        // the horizontal, whose head reaches the strike point at impact.
        Vec3 anchor = w.own() ? chest.add(fwd.scale(0.9)).add(0, -0.25, 0)
            : chest.add(left.scale(-0.12 * sc));
        // The arc pivots around anchor. In the own view the pivot is moved 0.9 ahead and down into
        // the camera's view; for others it sits slightly right of the chest.
        Vec3 toS = S.subtract(anchor);
        // The arc radius stops 0.25 times the scale short of the strike point but is never below
        // 1.
        double dist = Math.max(1.0, toS.length() - 0.25 * sc);
        Vec3 aimF = toS.lengthSqr() < 1e-4 ? fwd : toS.normalize();
        // The arc's second axis is the caster's right side lifted by HAY_TILT. It is made
        // orthogonal to the aim by removing its component along aimF, and it falls back to UP if
        // nothing is left.
        Vec3 aimR = left.scale(-Math.cos(HAY_TILT)).add(0, Math.sin(HAY_TILT), 0);
        aimR = aimR.subtract(aimF.scale(aimR.dot(aimF)));
        aimR = aimR.lengthSqr() < 1e-4 ? UP : aimR.normalize();
        // trail is the head's angle back from the aim: 2.5 radians at age 0, closing to 0 at
        // impact. The points run from trail to trail + 1.5, so center[0] is the head, and at
        // impact it lies on the aim at radius dist.
        float aim = ease(age / impactAge);
        double trail = 2.5 * (1f - aim);
        // The arc ribbons fade out over 6 ticks after impact.
        float charge = e * (1f - smooth((age - impactAge) / 6f));
        int N = 12;
        Vec3[] center = new Vec3[N];
        for (int i = 0; i < N; i++) {
            double ang = trail + 1.5 * i / (N - 1);
            center[i] = anchor.add(aimF.scale(Math.cos(ang) * dist))
                .add(aimR.scale(Math.sin(ang) * dist));
        }
        if (charge > 0.01f) {
            FxGeometry.ribbon(B, cam, dL, dU, center, 1.1f * sc, 0.1f * sc,
                CORAL, CRIMSON, 0.4f * charge, 0f);
            FxGeometry.ribbon(B, cam, dL, dU, center, 0.42f * sc, 0.04f * sc,
                BONE, CORAL, 0.9f * charge, 0f);
        }
        Vec3 fist = center[0];
        // Before impact the fist points along the swing, from the second point to the head; after
        // impact it points along the aim.
        Vec3 fistDir = age >= impactAge ? aimF : fist.subtract(center[1]);
        fistDir = fistDir.lengthSqr() < 1e-6 ? aimF : fistDir.normalize();
        // The fist holds for 2 ticks after impact, then fades over 3.
        float fistA = e * (1f - smooth((age - impactAge - 2.0f) / 3f));
        fist(B, cam, dL, dU, fist, fistDir, aimR, 0.36f * sc, seed, fistA);
        // Beads drawn from around the chest into the swinging fist.
        for (int i = 0; i < 3; i++) {
            // Three beads leave the chest and run into the fist. Bead i travels while age/2.2 +
            // 0.12·i − 0.24 is strictly between 0 and 1: bead 0 from age 0.53 to 2.73, bead 2 from
            // 0 to 2.2.
            float born = Mth.clamp(age / impactAge + i * 0.12f - 0.24f, 0f, 1f);
            if (born <= 0f || born >= 1f) continue;
            double ang = i * 2.1 + age * 0.9;
            Vec3 from = chest.add(Math.cos(ang) * 0.45 * sc, (i - 1) * 0.2 * sc, Math.sin(ang) * 0.45 * sc);
            Vec3 p = from.add(fist.subtract(from).scale(ease(born)));
            // A bead dims as the square of its progress, so it is nearly gone when it reaches the
            // fist.
            float f = e * (1f - born * born);
            FxGeometry.puff(B, cam, dL, dU, p.x, p.y, p.z, 0.3f * sc,
                BONE, CORAL, 0.6f * f, 12);
            FxGeometry.boulder(B, cam, p, 0.1f * sc, 0.1f * sc, 0.1f * sc,
                0.2f, seed + 40L + i, ang, BONE, CORAL, 0.9f * f);
        }

        // RELEASE — a widening shock ring and a dent at the strike point.
        float k = (age - impactAge + 0.3f) / 7f;
        // The release window opens 0.3 ticks before impact and lasts 7 ticks.
        if (k >= 0f && k <= 1f) {
            float alpha = 1f - k;
            // The shock ring's axis is the facing tilted up by 0.35.
            Vec3 axis = fwd.add(0, 0.35, 0).normalize();
            FxGeometry.sphereBand(B, cam, S, axis, (0.5f + 2.2f * ease(k)) * sizeMul, 0.75f,
                (float) (Math.PI / 2), 3, 18,
                CORAL, BONE, 0.75f * alpha * e, 0.15f * alpha * e);
            dent(B, cam, dL, dU, S.subtract(toS.scale(0.2 * sizeMul)), toS, k, 0.9f * sizeMul, e);
        }

        // BACK — a streak from the strike point to where the target was knocked.
        if (target != null) {
            // back is how far the target has moved from the frozen strike point.
            Vec3 back = finalPos.subtract(S);
            double len = back.length();
            // The streak brightens with that distance, full at 0.6, and fades out between ages 9
            // and 15; under 0.3 of movement there is no streak.
            float ra = e * smooth((float) len / 0.6f) * (1f - smooth((age - 9f) / 6f));
            if (len > 0.3 && ra > 0.01f) {
                Vec3 mid = S.add(back.scale(0.5)).add(0, 0.1, 0);
                FxGeometry.ribbon(B, cam, dL, dU, new Vec3[]{S, mid, finalPos},
                    0.15f * sizeMul, 0.65f * sizeMul, CRIMSON, CORAL, 0.2f * ra, 0.75f * ra);
                FxGeometry.ribbon(B, cam, dL, dU, new Vec3[]{S, mid, finalPos},
                    0.05f * sizeMul, 0.22f * sizeMul, CORAL, BONE, 0.3f * ra, 0.9f * ra);
            }
        }
    }

    /** Iron GUARD — two vambraces close crossed in front of the chest (seen
     *  by others only), clang with a flash and sparks where they meet, and
     *  each target is hauled in on a tether. */
    private static void ironGuard(VertexConsumer B, Vec3 cam, Vector3f dL, Vector3f dU, Vec3 a,
                                  float yaw0, float sc, float prog, float e0, float age) {
        // Cast alpha and scene as in jabCross.
        Scene w = scene(sc, age);
        if (w == null) return;
        float e = glare(prog, e0);
        if (e < 0.01f) return;

        // The anchor id doubles as the caster id for the hold key, so ironGuardHold finds this
        // record through its own body id.
        int anchor = FxAbilities.ANCHOR_ID_LIVE;

        // Record this cast's target ids against the anchor.
        remember(anchor, 1, FxAbilities.TARGET_IDS_LIVE, w.born());
        // Storing salt 1 happens before the cull, so the hold is recorded even when the caster is
        // off screen. Only the first call of a cast stores; see remember.
        List<Entity> rung = AuraProcFx.targets();
        // The cull half-size is at least 3 and grows to cover each struck target plus 2 blocks.
        double span = 3.0;
        for (Entity o : rung) span = Math.max(span, Math.sqrt(o.distanceToSqr(a)) + 2.0);
        if (!FxGeometry.visible(a.x - span, a.y - 2, a.z - span,
            a.x + span, a.y + w.tall() + 2.5, a.z + span)) return;

        // The facing comes from the cast's stored anchor yaw rather than the yaw parameter, so the
        // crossed arms face where the caster faced when casting.
        Vec3 fwd = forward(FxAbilities.ANCHOR_YAW_LIVE);
        Vec3 left = leftOf(fwd);
        Vec3 chest = a.add(0, w.tall() * 0.72, 0);
        long seed = anchor * 11L;
        float dT = 2.5f;                              // convergence time (s)
        float e2 = ease(age / dT);                    // eased convergence 0→1
        // The guard fades out between ages 16 and 24, while ironGuardHold's settle fades in over
        // the same ticks, so the cast hands over to the hold.
        float guard = e * (1f - smooth((age - 16f) / 8f));
        Vec3 cross = chest.add(fwd.scale(0.42 * sc)).add(0, 0.24 * sc, 0);   // where the forearms cross
        if (!w.own()) {   // only others see the arms
            for (int arm = 0; arm < 2; arm++) {
                double side = arm == 0 ? 1.0 : -1.0;
                // Each arm swings from its own side (open) across to the other side (shut). Arm 1
                // sits 0.05 further forward, so the two forearms cross instead of overlapping.
                Vec3 elbow = chest.add(left.scale(side * 0.36 * sc)).add(fwd.scale((0.18 + 0.05 * arm) * sc))
                    .add(0, -0.18 * sc, 0);
                Vec3 open = chest.add(left.scale(side * 0.75 * sc)).add(fwd.scale(0.35 * sc)).add(0, 0.25 * sc, 0);
                Vec3 shut = chest.add(left.scale(-side * 0.16 * sc)).add(fwd.scale((0.5 + 0.05 * arm) * sc))
                    .add(0, 0.42 * sc, 0);
                // The hand eases from open to shut over the convergence time.
                vambrace(B, cam, dL, dU, elbow, open.add(shut.subtract(open).scale(e2)), fwd, sc, seed + arm, guard);
            }
            // The clang where the plates meet: a flash disc and four sparks.
            float clang = (age - dT) / 5f;
            // The clang starts when the arms close at age 2.5 and plays over 5 ticks, its disc
            // widening as it fades.
            if (clang >= 0f && clang <= 1f) {
                float ka = e * (1f - clang);
                FxGeometry.disc(B, cam, cross, fwd, (0.25f + 0.8f * ease(clang)) * sc, 14,
                    BONE, CORAL, 0.9f * ka, 0f);
                for (int i = 0; i < 4; i++) {
                    // The four sparks fly up-left, up-right, down-left and down-right from the
                    // crossing: i's low bit picks the side, and i < 2 picks upward.
                    double side = (i & 1) == 0 ? 1.0 : -1.0;
                    double up = i < 2 ? 1.0 : -1.0;
                    Vec3 d = left.scale(side * 0.62).add(0, up * 0.78, 0).normalize();
                    Vec3 from = cross.add(d.scale(0.2 * sc));
                    // Each spark's length is scaled by a hash between 0.8 and 1.2, so the burst is
                    // uneven but the same on every frame.
                    Vec3 to = cross.add(d.scale((0.35 + 0.9 * ease(clang)) * sc * (0.8 + 0.4 * hash(i, anchor, 3))));
                    FxGeometry.ribbon(B, cam, dL, dU, new Vec3[]{from, to}, 0.12f * sc, 0.02f * sc,
                        BONE, CORAL, 0.9f * ka, 0.3f * ka);
                }
            }
        }
        // At most 8 targets are hauled.
        int hauled = Math.min(rung.size(), 8);
        for (int i = 0; i < hauled; i++) {
            Entity o = rung.get(i);
            Vec3 heart = chest(o, w.sub());
            // In the own view each tether starts 1.6 out toward its target at 55% of the caster's
            // height; otherwise it starts at the crossed fists.
            Vec3 source = w.own() ? a.add(0, w.tall() * 0.55, 0).add(flat(heart.subtract(a), fwd).scale(1.6))
                : cross;
            // Where each target stood at the first frame (salt 3); the furrows run from there to
            // where it is dragged.
            Vec3 stood = mark(o.getId(), 3, w.born(), o.getPosition(w.sub())).pos();
            haul(B, cam, dL, dU, w, source, o, stood, age, i, e, sc);
        }
    }

    /** One tether: thrown out to the target, sagging until it pulls taut,
     *  then gripping it with beads running back along the line. */
    private static void haul(VertexConsumer B, Vec3 cam, Vector3f dL, Vector3f dU, Scene w, Vec3 source,
                             Entity foe, Vec3 stood, float age, int i, float e, float sc) {
        // Tethers go out one after another: tether i starts at 0.8 + 0.25·i ticks.
        float t = age - (0.8f + 0.25f * i);   // tethers go out one after another
        if (t < 0f) return;
        // Each tether fades out between ages 15 and 22.
        float alpha = e * (1f - smooth((age - 15f) / 7f));
        if (alpha < 0.01f) return;
        Vec3 heart = chest(foe, w.sub());
        Vec3 line = heart.subtract(source);
        double len = line.length();
        // A source within 0.3 of the target's chest gives no line to draw.
        if (len < 0.3) return;
        Vec3 d = line.scale(1.0 / len);
        float wide = Math.max(0.5f, foe.getBbWidth());
        Vec3 face = heart.subtract(d.scale(wide * 0.5));
        // The line reaches the target over 2.5 ticks (reach) and then pulls taut over the next 2
        // (taut).
        float reach = ease(t / 2.5f);
        float taut = smooth((t - 2.5f) / 2f);
        Vec3 end = source.add(face.subtract(source).scale(reach));
        Vec3 run = end.subtract(source);
        // The sag is up to 18% of the length, capped at 1.2, and disappears as the line goes taut.
        // The curve is a parabola 4u(1 − u), so the full sag is at the midpoint: a 5-block line
        // sags 0.9 there.
        double sag = (1f - taut) * Math.min(1.2, len * 0.18);
        int N = 10;
        Vec3[] rope = new Vec3[N];
        for (int j = 0; j < N; j++) {
            float u = j / (N - 1f);
            rope[j] = source.add(run.scale(u)).add(0, -sag * 4.0 * u * (1f - u), 0);
        }
        FxGeometry.ribbon(B, cam, dL, dU, rope, 0.42f * sc, 0.32f * sc,
            CRIMSON, CRIMSON, 0.22f * alpha, 0.22f * alpha);
        FxGeometry.ribbon(B, cam, dL, dU, rope, 0.13f * sc, 0.1f * sc,
            IRON, PEACH, 0.85f * alpha, 0.9f * alpha);
        // The grip and running beads appear only once the line has fully reached the target.
        if (reach >= 1f) {
            grip(B, cam, face, d, wide, sc, alpha);
            for (int k = 0; k < 2; k++) {
                // Two beads half a cycle apart run from the target back to the source, one pass
                // every 4 ticks.
                float along = (t * 0.25f + k * 0.5f) % 1f;
                Vec3 bead = end.add(source.subtract(end).scale(along));
                FxGeometry.puff(B, cam, dL, dU, bead.x, bead.y, bead.z, 0.24f * sc,
                    BONE, CORAL, 0.8f * taut * alpha, 12);
            }
        }
        // The furrows follow the target from its frozen standing spot to its current feet.
        furrows(B, cam, w.level(), stood, foe.getPosition(w.sub()), alpha);
    }

    /** Three fangs closing on the target's face where the tether holds it. */
    private static void grip(VertexConsumer B, Vec3 cam, Vec3 face, Vec3 d, float wide, float sc, float alpha) {
        // across is horizontal to the line and lift is square to both; the fangs are laid out in
        // that frame.
        Vec3 across = perpendicular(d);
        Vec3 lift = d.cross(across);
        Vec3 base = face.subtract(d.scale(0.1 * sc));
        for (int f = -1; f <= 1; f++) {
            // The middle fang (f = 0) points along lift. The two outer ones splay sideways and
            // tilt the opposite way by half.
            Vec3 spread = across.scale(f * 0.9).add(lift.scale(f == 0 ? 1.0 : -0.5)).normalize();
            Vec3 tip = face.add(spread.scale(wide * 0.55 + 0.1)).add(d.scale(wide * 0.45));
            FxGeometry.fang(B, cam, base, tip, spread.scale(0.15 * sc), 0.075f * sc, IRON, 0.9f * alpha);
        }
    }

    /** Two ground ridges along the run between two points, drawn only where both ends have floor. */
    private static void furrows(VertexConsumer b, Vec3 cam, ClientLevel level, Vec3 a, Vec3 c, float alpha) {
        double dx = c.x - a.x, dz = c.z - a.z;
        double run = Math.sqrt(dx * dx + dz * dz);
        // Under 0.8 blocks of horizontal travel there is nothing worth marking.
        if (run < 0.8 || alpha < 0.01F) return;
        double ya = SustainKit.groundNear(level, a.x, a.y, a.z);
        double yc = SustainKit.groundNear(level, c.x, c.y, c.z);
        // A NaN from SustainKit.groundNear means no floor was found; furrows are also skipped
        // across a height change of more than 1.2.
        if (Double.isNaN(ya) || Double.isNaN(yc) || Math.abs(ya - yc) > 1.2) return;
        // The two ridges run 0.22 to either side of the path, each 0.12 wide at the start and 0.16
        // at the end.
        Vec3 perp = new Vec3(-dz / run, 0.0, dx / run);
        for (int s = -1; s <= 1; s += 2)
            FxGeometry.ridgeSpan(b, cam, new Vec3(a.x, ya + 0.02, a.z).add(perp.scale(s * 0.22)),
                    new Vec3(c.x, yc + 0.02, c.z).add(perp.scale(s * 0.22)), perp.scale(0.12), perp.scale(0.16),
                    UP.scale(0.05), UP.scale(0.13), PEACH, OCHRE, 0.35F * alpha, 0.8F * alpha);
    }

    /** Plated bracer from elbow to hand, ending in a fist. */
    private static void vambrace(VertexConsumer b, Vec3 cam, Vector3f camRight, Vector3f camUp,
                                 Vec3 elbow, Vec3 hand, Vec3 fwd, float S, long seed, float alpha) {
        if (alpha < 0.01F) return;
        // An arm shorter than 0.05 has no direction, so it is skipped.
        Vec3 arm = hand.subtract(elbow);
        double len = arm.length();
        if (len < 0.05) return;
        Vec3 ua = arm.scale(1.0 / len);
        FxGeometry.cylinder(b, cam, elbow, hand, 0.11F * S, 0.10F * S, 7, IRON_DEEP, IRON, 0.7F * alpha, 0.85F * alpha);
        // Two plate bands sit at 30% and 62% of the way from elbow to hand.
        for (int i = 0; i < 2; i++) {    // the forearm split into plate bands
            Vec3 c = elbow.add(arm.scale(0.30 + i * 0.32));
            FxGeometry.plate(b, cam, c, ua, fwd, 0.17F * S, 0.12F * S, 0.030F * S, 6,
                    IRON, BONE, 0.9F * alpha);
        }
        // The fist sits 0.12 times the scale past the hand, along the forearm.
        fist(b, cam, camRight, camUp, hand.add(ua.scale(0.12 * S)), ua, fwd, 0.17F * S, seed, alpha);
    }

    // =========================== Iron Guard ===========================

    /**
     * Iron Guard while held: two vambraces crossed before the chest, sparks glancing off when the
     * body is struck, and, for a while after the cast, a tether to each foe it hauled.
     */
    static void ironGuardHold(SustainFrame f) {
        // Runs every frame while the guard is held, reading the cast's stored target ids through
        // the body's own id.
        Entity body = f.body();
        Vec3 anchor = f.at();
        float h = body.getBbHeight();
        // The scale follows the body's width against 0.6, at least 1.
        float S = Math.max(0.6F, body.getBbWidth()) / 0.6F;
        // Reads the hold stored by ironGuard under salt 1.
        Hold h1 = held(body.getId(), 1);
        // Ticks since the cast. With no hold it is HAUL_MEMORY, which makes held false below.
        double age = h1 == null ? HAUL_MEMORY : f.level().getGameTime() + f.partialTick() - h1.born();
        // Held is true from 3 ticks before the stored birth until HAUL_MEMORY ticks after it.
        boolean held = age > -3.0 && age < HAUL_MEMORY;
        // The cull radius is at least 3 and grows to reach each held foe, at most TETHER_REACH
        // away, plus 2.
        double r = 3.0;
        if (held) for (int id : h1.ids()) {
            Entity ent = f.level().getEntity(id);
            if (ent != null && ent != body) r = Math.max(r, Math.min(TETHER_REACH, ent.distanceTo(body)) + 2.0);
        }
        if (!FxGeometry.visible(anchor.x - r, anchor.y - 2, anchor.z - r, anchor.x + r, anchor.y + h + 2.5, anchor.z + r)) return;
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        float s = f.strength();
        float e = f.ending();
        float t = f.clock();
        // While held, the hold's arms fade in between 16 and 24 ticks after the cast, as
        // ironGuard's own arms fade out. After that, or with no hold, they show at full strength.
        float settle = held ? smooth((float) (age - 16.0) / 8.0F) : 1.0F;
        // The ending dims the whole guard by up to 60%.
        float A = s * (1.0F - 0.6F * e) * settle;
        // hit is 1 at the moment the body is hurt and eases to 0; see struck.
        float hit = struck(body, f.partialTick());
        Vec3 fwd = forward(bodyYaw(body, f.partialTick()));
        Vec3 side = leftOf(fwd);
        Vec3 waist = anchor.add(0.0, h * 0.72, 0.0);
        // The arms droop 0.3 times the scale as the ending grows, and bob gently with the clock.
        double droop = 0.30 * e * S;
        double breathe = 0.020 * Mth.sin(t * 0.15F) * S;
        Vec3 gripPoint = waist.add(fwd.scale(0.42 * S)).add(0.0, 0.24 * S - droop + breathe, 0.0);
        if (f.bodyShown()) {
            // A blow brightens the vambraces by up to half the strength, capped at 1.
            float worn = Math.min(1.0F, A + 0.5F * hit * s * settle);
            for (int arm = 0; arm < 2; arm++) {
                double out = arm == 0 ? 1.0 : -1.0;
                Vec3 elbow = waist.add(side.scale(out * 0.36 * S)).add(fwd.scale((0.18 + 0.05 * arm) * S))
                        .add(0.0, -0.18 * S - droop * 0.5, 0.0);
                // As the guard ends the fists spread apart, from 0.16 to 0.36 times the scale
                // across.
                Vec3 fist = waist.add(side.scale(-out * (0.16 + 0.20 * e) * S))
                        .add(fwd.scale((0.50 + 0.05 * arm) * S)).add(0.0, 0.42 * S - droop + breathe, 0.0);
                vambrace(b, cam, f.L(), f.U(), elbow, fist, fwd, S, body.getId() * 2L + arm, worn);
            }
        }
        if (hit > 0.0F) {
            Vec3 off = gripPoint;
            // With the body hidden, the glance is placed 1.9 ahead at 30% height, where the camera
            // can see it.
            if (!f.bodyShown()) off = anchor.add(0.0, h * 0.30, 0.0).add(fwd.scale(1.9));
            glanceOff(f, off, fwd, body, S, hit * s);
        }
        // Tethers only last while held, so nothing past this point runs once HAUL_MEMORY ticks
        // have passed.
        if (!held) return;
        // Tethered to the foes it hauled.
        for (int id : h1.ids()) {
            // The body never tethers itself, even if its own id was stored.
            if (id == body.getId()) continue;
            Entity foe = f.level().getEntity(id);
            // A foe that is missing, not living, dead or beyond TETHER_REACH gets no tether.
            if (!(foe instanceof LivingEntity) || !foe.isAlive() || foe.distanceTo(body) > TETHER_REACH) continue;
            Vec3 target = chest(foe, f.partialTick());
            // The tether leaves from the crossed fists when the body is shown; otherwise it leaves
            // from 1.6 out toward the foe at 55% height.
            Vec3 hand = f.bodyShown() ? gripPoint : anchor.add(0.0, h * 0.55, 0.0).add(flat(target.subtract(anchor), fwd).scale(1.6));
            tether(f, hand, target, id, A, e, t, S);
        }
    }

    /** A sagging line out to one hauled foe, flickering as the guard ends, with a mote along it. */
    private static void tether(SustainFrame f, Vec3 hand, Vec3 target, int id, float A, float e, float t, float S) {
        // The ending makes the line flicker, down to 55% at full ending. Each foe's id shifts the
        // phase so that the lines do not pulse together.
        float flicker = 1.0F - 0.45F * e * (0.5F + 0.5F * Mth.sin(t * 2.3F + id));
        // A line dimmer than 0.02 is skipped.
        float line = 0.75F * A * flicker;
        if (line < 0.02F) return;
        Vec3 seg = target.subtract(hand);
        double len = seg.length();
        if (len < 0.4) return;
        // With no ending the dip is 3% of the length, rising to 13% at full ending, capped at 1: a
        // 10-block cord dips 0.3, then 1.0.
        double dip = Math.min(1.0, len * (0.030 + 0.10 * e));  // the cord sags more as the guard ends
        int n = 8;
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            float u = i / (float) (n - 1);
            // The parabola 4u(1 − u) puts the full dip at the cord's midpoint and none at its
            // ends.
            pts[i] = hand.add(seg.scale(u)).add(0.0, -dip * 4.0 * u * (1.0F - u), 0.0);
        }
        FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), pts, 0.30F * S, 0.24F * S, CRIMSON, CRIMSON, 0.25F * line, 0.25F * line); // haze
        FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), pts, 0.09F * S, 0.07F * S, IRON, CORAL, line, line); // the cord
        // The mote makes one pass every 20 ticks, offset by 7 ticks per id.
        float u = 1.0F - ((t + id * 7) % 20.0F) / 20.0F;        // the mote runs from the foe back to the hand
        // The mote snaps to the nearest of the eight cord points.
        Vec3 mote = pts[Mth.clamp(Math.round(u * (n - 1)), 0, n - 1)];
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), mote.x, mote.y, mote.z, 0.20F * S, BONE, CORAL, 0.8F * line, 12);
    }

    /** A flash and two skidding streaks facing where the last blow came from. */
    private static void glanceOff(SustainFrame f, Vec3 from, Vec3 fwd, Entity body, float S, float a) {
        Vec3 out = fwd;
        Vec3 src = blowFrom(body, f.partialTick());
        // The flash faces the attacker horizontally when blowFrom finds it; otherwise it faces the
        // body's forward.
        if (src != null) out = flat(src.subtract(from), fwd);
        // power is the square root of the blow's strength, and q grows as the blow fades, so the
        // disc and streaks widen while dimming.
        float power = Mth.sqrt(Mth.clamp(a, 0.0F, 1.0F));
        float q = 1.0F - a;
        Vec3 spark = from.add(out.scale(0.12 * S));
        FxGeometry.disc(f.b(), f.cam(), spark, out, (0.30F + 0.50F * q) * S, 14, BONE, IRON, 0.85F * power, 0.0F);
        Vec3 across = leftOf(out);
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            // Two streaks glance off to opposite sides, one rising and one falling.
            Vec3 ray = across.scale(sgn).add(out.scale(0.45)).add(0.0, 0.25 * sgn, 0.0).normalize();
            Vec3 end = spark.add(ray.scale((0.35 + 0.80 * q) * S));
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{ spark, end }, 0.16F * S, 0.03F * S,
                    BONE, CORAL, 0.9F * power, 0.2F * power);
        }
    }

    /** Where the last blow came from, or null when unknown. */
    private static Vec3 blowFrom(Entity body, float pt) {
        if (!(body instanceof LivingEntity living)) return null;
        DamageSource src = living.getLastDamageSource();
        if (src == null) return null;
        // A direct attacker other than the body gives its interpolated position; otherwise the
        // damage source's own position is returned.
        Entity who = src.getDirectEntity();
        if (who != null && who != body) return who.getPosition(pt);
        return src.getSourcePosition();
    }

    /** 1 at the instant of impact, easing to 0 as the hurt flash fades. */
    private static float struck(Entity body, float pt) {
        // Zero unless the body is living and hurtTime is still counting down.
        if (!(body instanceof LivingEntity living) || living.hurtTime <= 0) return 0.0F;
        // hurtTime less the partial tick, over hurtDuration: at hurtTime 10 of 10 with a partial
        // tick of 0.5, the result is 0.95. The max(1, …) guards against a zero duration.
        return Mth.clamp((living.hurtTime - pt) / Math.max(1, living.hurtDuration), 0.0F, 1.0F);
    }

    /** Interpolated facing of the body, in radians. */
    private static float bodyYaw(Entity body, float pt) {
        // Living bodies use their body rotation and others their yaw. rotLerp interpolates the
        // short way across the ±180° seam.
        float yaw = body instanceof LivingEntity living
                ? Mth.rotLerp(pt, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(pt, body.yRotO, body.getYRot());
        // forward expects radians, so the degrees are converted here.
        return (float) Math.toRadians(yaw);
    }

    /**
     * A barrage of fists: translucent sheets from the caster toward up to four targets, and
     * fourteen staggered punches landing on them, each leaving a dent.
     */
    private static void hundredFists(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 anchor, float yaw, float S, float tap, float e, float t) {
        // Cast alpha and scene as in jabCross.
        Scene sc = scene(S, t);
        if (sc == null) return;
        float A = glare(tap, e);
        if (A < 0.01F) return;
        List<Entity> ents = AuraProcFx.targets();
        // As in jabCross, the first target leads: the facing and the fallback aim point are taken
        // from it.
        Entity first = ents.isEmpty() ? null : ents.get(0);
        Vec3 fwd = forward(yaw);
        if (first != null) fwd = flat(first.getPosition(sc.sub()).subtract(anchor), fwd); // face the first target
        Vec3 side = leftOf(fwd);
        // The hub sits at 72% of the caster's height; with no targets every punch aims 2.6 times
        // the scale ahead of it.
        Vec3 hub = anchor.add(0.0, sc.tall() * 0.72, 0.0);
        Vec3 tip = first != null ? chest(first, sc.sub()) : hub.add(fwd.scale(2.6 * S));
        if (!visibleAround(anchor, tip, 3.5, sc.tall() + 2.0)) return;
        // A per-caster seed keeps each punch's timing, offset and fist turn fixed between frames.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 23;
        // One to four lanes. With no targets there is still one lane, aimed at the fallback point.
        int lanes = Math.max(1, Math.min(ents.size(), 4));
        // In the own view the streaks start 1.3 ahead and a little low, in sight of the camera.
        Vec3 open = sc.own() ? hub.add(fwd.scale(1.3)).add(0.0, -0.25, 0.0) : hub.add(fwd.scale(0.25 * S));
        // --- Streaks from the caster toward each target, widening toward the target.
        float wind = A * smooth(t / 1.5F) * (1.0F - smooth((t - 9.5F) / 3.0F));
        // The streaks fade in over 1.5 ticks and out between ages 9.5 and 12.5.
        if (wind > 0.01F) {
            for (int i = 0; i < lanes; i++) {
                // With no targets the list is never indexed, and the single lane uses tip.
                Entity foe = ents.isEmpty() ? null : ents.get(i);
                Vec3 strike = foe != null ? face(foe, open, sc.sub()) : tip;
                float fh = foe != null ? foe.getBbHeight() : 1.6F;
                Vec3 path = strike.subtract(open);
                // perp is the horizontal side direction used as the level sheet's spread.
                Vec3 perp = perpendicular(path);
                int n = 6;
                Vec3[] pts = new Vec3[n], nz = new Vec3[n], ns = new Vec3[n];
                float[] hz = new float[n], hx = new float[n];
                int[] cols = new int[n];
                float[] as = new float[n];
                for (int j = 0; j < n; j++) {
                    float u = j / (float) (n - 1);
                    pts[j] = open.add(path.scale(u));
                    nz[j] = UP; ns[j] = perp;
                    // The upright sheet's half-height grows from 0.12 at the caster to 42% of the
                    // foe's height at the foe; the level sheet spreads to 70% of that.
                    hz[j] = (0.12F + (fh * 0.42F - 0.12F) * u) * S;
                    hx[j] = hz[j] * 0.7F;
                    cols[j] = FxGeometry.lerpColor(CRIMSON, CORAL, u);
                    // A small per-station shimmer of ±15% keeps the streaks alive.
                    as[j] = wind * (0.25F + 0.25F * u) * (0.85F + 0.15F * Mth.sin(t * 3.1F + j * 1.3F));
                }
                FxGeometry.sheet(b, cam, pts, nz, hz, cols, as);   // one upright sheet and one level sheet
                FxGeometry.sheet(b, cam, pts, ns, hx, cols, as);
            }
        }
        // --- Fourteen punches, staggered in time, alternating sides.
        for (int i = 0; i < 14; i++) {
            // Punch i sets off at 0.65·i ticks plus up to 0.3 of jitter, and lives for 3.4 ticks.
            // Punch 13 therefore starts between 8.45 and 8.75.
            float volley = i * 0.65F + 0.3F * hash(i, seed, 1);
            float age = t - volley;
            if (age < 0.0F || age > 3.4F) continue;
            // Punches cycle over the lanes with i % lanes, so four targets each take every fourth
            // punch.
            Entity foe = ents.isEmpty() ? null : ents.get(i % lanes);
            Vec3 target = foe != null ? chest(foe, sc.sub()) : tip;
            float th = foe != null ? foe.getBbHeight() : 1.6F;
            float tw = foe != null ? foe.getBbWidth() : 0.6F;
            double fingerSide = (i & 1) == 0 ? 1.0 : -1.0;       // alternate left and right
            double spread = (hash(i, seed, 2) - 0.5) * 0.25;
            Vec3 knuckle = sc.own() ? open.add(side.scale(fingerSide * 0.30)).add(0.0, spread - 0.05, 0.0)
                    : hub.add(side.scale(fingerSide * 0.28 * S)).add(0.0, spread * S, 0.0);
            Vec3 line = leftOf(flat(target.subtract(knuckle), fwd));
            // Each punch lands at a hashed spot across up to ±45% of the foe's width and ±27.5% of
            // its height around the chest.
            Vec3 struck = target.add(line.scale((hash(i, seed, 3) - 0.5) * tw * 0.9))
                    .add(0.0, (hash(i, seed, 4) - 0.5) * th * 0.55, 0.0);
            Vec3 straight = struck.subtract(knuckle);
            // A knuckle within 0.2 of its landing spot has no usable direction.
            if (straight.lengthSqr() < 0.04) continue;
            straight = straight.normalize();
            // stop is the foe's surface along the punch line, 45% of its width in from the struck
            // point.
            Vec3 stop = struck.subtract(straight.scale(tw * 0.45));
            float size = 0.17F * S;
            // Each fist stays fully lit for 1.5 ticks and then fades linearly to 0 at 3.4.
            float alpha = 0.75F * A * (age < 1.5F ? 1.0F : 1.0F - (age - 1.5F) / 1.9F);
            Vec3 flyTo = knuckle.add(straight.scale(0.25));
            Vec3 landAt = stop.subtract(straight.scale(size * 0.8));
            // The fist flies from 0.25 out of the knuckle to 0.8 fist-sizes short of the surface
            // over 0.9 ticks.
            Vec3 at = flyTo.add(landAt.subtract(flyTo).scale(ease(age / 0.9F)));
            punch(b, cam, L, U, knuckle, at, line, 0.08F * S, size, seed + i, alpha);
            // Each dent runs from 0.9 to 3.3 ticks after its punch sets off.
            dent(b, cam, L, U, stop, straight, (age - 0.9F) / 2.4F, 0.32F * Math.max(1.0F, tw / 0.6F), 0.9F * A);
        }
    }

    /**
     * With a live target: remembers it and draws the rush lane toward it. Without one: hooks the
     * foe remembered from an earlier cast, if that was recent enough.
     */
    private static void rushingBarrage(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 anchor, float yaw, float S, float tap, float e, float t) {
        // Cast alpha and scene as in jabCross.
        Scene sc = scene(S, t);
        if (sc == null) return;
        float A = glare(tap, e);
        if (A < 0.01F) return;
        int id = FxAbilities.ANCHOR_ID_LIVE;
        // A live target id (not negative) means this cast has its own target, so it draws the
        // lane.
        if (FxAbilities.TARGET_ID_LIVE >= 0) {
            // Remember the target for the hook, then draw the lane.
            remember(id, 2, new int[]{ FxAbilities.TARGET_ID_LIVE }, sc.born());
            // The remember call stores only the first frame of each cast, so a later cast can find
            // this target even after the live id is gone.
            rushLane(b, cam, L, U, sc, anchor, yaw, S, t, A);
            return;
        }
        // Without a live target, the hold stored by an earlier barrage on this anchor supplies the
        // foe.
        Hold h2 = held(id, 2);
        Entity tgt = null;
        int orderly = 1;
        if (h2 != null) {   // a target remembered by an earlier cast
            double age = sc.born() - h2.born();
            // The stored foe is used only when the earlier cast began more than 0.5 and less than
            // LOCK_MEMORY ticks before this one.
            if (age > 0.5 && age < LOCK_MEMORY) {
                tgt = foe(sc.level(), h2.ids()[0], anchor);
                // The combo number rises by one for every 4 ticks since the earlier cast, at least
                // 1: an 18-tick gap rounds 4.5 up to 5.
                orderly = Math.max(1, (int) Math.round(age / 4.0));
            }
        }
        // The hook is drawn even without a foe; it then strikes at a point ahead of the caster.
        hook(b, cam, L, U, sc, anchor, yaw, S, t, A, tgt, orderly);
    }

    /**
     * The rush toward the live target: a ground lane narrowing toward it, six streaks sliding
     * along the lane, and fading afterimages when the target is far enough.
     */
    private static void rushLane(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Scene sc,
                                 Vec3 anchor, float yaw, float S, float t, float A) {
        // The lane needs the live target itself; a missing or distant target draws nothing.
        Entity tgt = foe(sc.level(), FxAbilities.TARGET_ID_LIVE, anchor);
        if (tgt == null) return;
        Vec3 tp = tgt.getPosition(sc.sub());
        if (!visibleAround(anchor, tp, 2.0, sc.tall() + 1.5)) return;
        // The lane runs on the ground plane, so only the horizontal offset counts.
        Vec3 diff = new Vec3(tp.x - anchor.x, 0.0, tp.z - anchor.z);
        double range = diff.length();
        Vec3 dir = range > 0.001 ? diff.scale(1.0 / range) : forward(yaw);
        Vec3 side = leftOf(dir);
        // The floor is taken under the caster, and the whole strip lies 0.06 above it.
        double floorY = floorUnder(sc.level(), anchor.x, anchor.y, anchor.z);  // the lane runs at ground height
        // The lane stops 0.9 short of the target but is never shorter than 1.2.
        double lane = Math.max(1.2, range - 0.9);
        // Everything in the lane fades out between ages 8 and 14.
        float alpha = A * (1.0F - smooth((t - 8.0F) / 6.0F));
        if (alpha < 0.01F) return;
        int seed = FxAbilities.ANCHOR_ID_LIVE * 29;
        // The lane: a flat strip along the ground, narrowing toward the target.
        int n = 8;
        // Sheet arrays as in the roundhouse blade: a centre, a spread direction, a half-width, a
        // colour and an alpha at each station.
        Vec3[] pts = new Vec3[n];
        Vec3[] nz = new Vec3[n];
        float[] hx = new float[n];
        int[] cols = new int[n];
        float[] as = new float[n];
        for (int i = 0; i < n; i++) {
            float u = i / (float) (n - 1);
            pts[i] = new Vec3(anchor.x + dir.x * lane * u, floorY + 0.06, anchor.z + dir.z * lane * u);
            // Spreading each station along the side vector keeps the sheet flat on the ground.
            nz[i] = side;
            // The half-width narrows from 0.65 at the caster to 0.35 at the far end.
            hx[i] = (0.65F - 0.30F * u) * S;
            cols[i] = FxGeometry.lerpColor(CRIMSON, CORAL, u);
            // The alpha fades in over the first quarter of the lane, so the strip does not start
            // under the caster's feet.
            as[i] = 0.75F * alpha * smooth(u * 4.0F);
        }
        FxGeometry.sheet(b, cam, pts, nz, hx, cols, as);
        // Streaks at rising heights, sliding along the lane toward the target.
        for (int i = 0; i < 6; i++) {
            // Six streaks at heights from 0.35 to 1.75 above the caster, each with a hashed side
            // offset of up to ±0.45 times the scale.
            double offY = 0.35 + 0.28 * i;
            double offS = (hash(i, seed, 1) - 0.5) * 0.9 * S;
            // Each streak head starts 35% down the lane and eases to the end over 3 ticks,
            // staggered by up to 0.3 of the ease.
            double travel = lane * Math.min(1.0, 0.35 + 0.65 * ease(t / 3.0F + hash(i, seed, 2) * 0.3F));
            double tail = (0.8 + 0.8 * hash(i, seed, 3)) * S;
            Vec3 base = new Vec3(anchor.x + side.x * offS, anchor.y + offY * S, anchor.z + side.z * offS);
            Vec3 front = base.add(dir.scale(travel));
            // The tail trails the head by 0.8 to 1.6 times the scale and stops at the caster.
            Vec3 back = base.add(dir.scale(Math.max(0.0, travel - tail)));
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{ back, front }, 0.03F * S, 0.12F * S,
                    CORAL, BONE, 0.1F * alpha, 0.8F * alpha);
        }
        // Afterimages spaced along the lane, fading one after another.
        if (range > 2.0 && !sc.own()) {
            for (int i = 0; i < 3; i++) {
                // The images stand at 25%, 50% and 75% of the lane; each fades one tick after the
                // one before it, and the later ones start brighter.
                float peel = alpha * (0.35F + 0.15F * i) * (1.0F - smooth((t - 2.0F - i) / 4.0F));
                Vec3 station = anchor.add(dir.scale(lane * (0.25 + 0.25 * i)));
                ghost(b, cam, station, dir, side, sc.tall(), S, peel);
            }
        }
    }

    // ---------- shared beat shapes ------------------------------------------

    /** Stylized fighter: a body, a head and two legs, all leaning along the given direction. */
    private static void ghost(VertexConsumer c, Vec3 cam, Vec3 feet, Vec3 lean, Vec3 side, float h,
            float flash, float a) {
        // Nothing is drawn for an alpha below 0.01.
        if (a < 0.01f) {
            return;
        }
        // The pelvis, chest and head lean progressively further along the lean direction, which
        // gives the figure its forward pitch.
        Vec3 pelvis = feet.add(0.0, h * 0.42, 0.0).add(lean.scale(0.05 * flash));
        Vec3 chest = feet.add(0.0, h * 0.78, 0.0).add(lean.scale(0.28 * flash));
        Vec3 head = chest.add(0.0, h * 0.11, 0.0).add(lean.scale(0.06 * flash));
        FxGeometry.cylinder(c, cam, pelvis, chest, 0.20f * flash, 0.25f * flash, 8,
                CRIMSON, CORAL, a * 0.6f, a * 0.75f);
        FxGeometry.sphereBand(c, cam, head, UP, 0.19f * flash, -Mth.HALF_PI, Mth.HALF_PI, 3, 10,
                CORAL, PEACH, a * 0.7f, a * 0.7f);
        // s = −1 puts a leg back and s = +1 a leg forward, each also set 0.10 to its own side.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 foot = feet.add(lean.scale(s * 0.42 * flash))
                    .add(side.scale(s * 0.10 * flash)).add(0.0, 0.08, 0.0);
            FxGeometry.cylinder(c, cam, pelvis.add(side.scale(s * 0.10 * flash)), foot, 0.10f * flash,
                    0.07f * flash, 6, CRIMSON, CORAL, a * 0.6f, a * 0.4f);
        }
    }

    // ---------- combo punch ---------------------------------------------------

    /**
     * One combo hit: an arm whips along a curve from the shoulder into the target,
     * then a dent at the point of contact and a spray out of the far side.
     */
    private static void hook(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Scene s, Vec3 eye,
            float yaw, float flash, float t, float a, Entity victim, int id) {
        // Every part of the hit has faded by 6.5 ticks, so nothing is computed after that.
        if (t > 6.5f) {
            return;
        }
        Vec3 look = forward(yaw);
        Vec3 hit = eye.add(0.0, s.tall() * 0.72, 0.0);
        // With no victim the hit lands 1.8 times the scale ahead of the chest.
        Vec3 chest = victim != null ? chest(victim, s.sub()) : hit.add(look.scale(1.8 * flash));
        if (victim != null) {
            look = flat(chest.subtract(eye), look); // track the body on screen, not the feet
        }
        Vec3 side = leftOf(look);
        if (!visibleAround(eye, chest, 2.5, s.tall() + 1.5)) {
            return;
        }
        // Without a victim a 1.6 by 0.6 body is assumed for the hit height and sizes.
        float th = victim != null ? victim.getBbHeight() : 1.6f;
        float tw = victim != null ? victim.getBbWidth() : 0.6f;
        float scale = Math.max(1f, tw / 0.6f);
        // The punching side follows the parity of the combo number, so consecutive hits alternate.
        double dir = (id & 1) == 0 ? 1 : -1;                     // every punch mirrors off
        // The trail's head colour moves from coral toward bone as the combo number rises, reaching
        // bone at 10.
        float dmg = Math.min(1f, id / 10f);
        // The hit height shifts with every combo hit.
        Vec3 impact = chest.add(0, (id * 0.37f % 1f - 0.5f) * th * 0.35, 0);
        // The punch throws across the body -- never out of the middle of it.
        Vec3 shoulder = s.own()
                ? hit.add(look.scale(1.2)).add(side.scale(dir * 0.35)).add(0, -0.3, 0)
                : hit.add(side.scale(dir * 0.30 * flash));
        // The hit height is (0.37·id mod 1 − 0.5) · 35% of the height. Hit 1 lands 4.6% of the
        // height below the chest and hit 2 lands 8.4% above it. A shoulder within 0.2 of that
        // point gives no swing to draw.
        Vec3 span0 = impact.subtract(shoulder);
        double span = span0.length();
        if (span < 0.2) {
            return;
        }
        Vec3 toward = span0.scale(1 / span);
        // The contact point sits half the victim's width in from the impact point, toward the
        // shoulder.
        Vec3 contact = impact.subtract(toward.scale(tw * 0.5)); // the skin, not the axis
        // The quadratic curve's control point is the midpoint bowed out to the punching side, by
        // up to 45% of the span (never more than 1), and raised 0.12.
        Vec3 apex = shoulder.add(contact).scale(0.5)
                .add(side.scale(dir * Math.min(1.0, span * 0.45))).add(0, 0.12, 0); // the swing bows out sideways
        // The arm reaches contact over 1.3 ticks and fades between 2.2 and 5.2.
        float reach = ease(t / 1.3f);
        float arm = a * (1f - smooth((t - 2.2f) / 3.0f));
        long seed = FxAbilities.ANCHOR_ID_LIVE * 37L + id;
        if (arm > 0.01f) {
            int steps = 9; // whip-blur: trailing ribbon along the swing's bezier
            Vec3[] pts = new Vec3[steps];
            // The blur covers the last 0.65 of the curve behind the fist, so it shortens to
            // nothing at the shoulder end only early in the swing.
            float tail = Math.max(0f, reach - 0.65f);
            for (int i = 0; i < steps; i++) {
                pts[i] = bezier(shoulder, apex, contact, tail + (reach - tail) * i / (steps - 1f));
            }
            FxGeometry.ribbon(c, cam, cl, cu, pts, 0.05f * flash, 0.48f * flash, CRIMSON,
                    FxGeometry.lerpColor(CORAL, BONE, dmg), 0.05f * arm, 0.65f * arm);
            // The fist points along the curve's tangent at the current reach; a zero tangent falls
            // back to the straight line.
            Vec3 vel = bezierTangent(shoulder, apex, contact, reach);
            vel = vel.lengthSqr() < 1.0e-6 ? toward : vel.normalize();
            // The fist grows from 0.2 to 0.28 times the scale over the first 10 combo hits.
            float fist = (0.2f + 0.008f * Math.min(id, 10)) * flash; // a bigger fist with every combo hit
            // The fist is set back 0.8 of its size from the blur's head, so at contact it rests on
            // the surface.
            Vec3 center = pts[steps - 1].subtract(vel.scale(fist * 0.8)); // the strike at contact, not out front
            fist(c, cam, cl, cu, center, vel, side, fist, seed, arm);
        }
        // The dent runs from 1.3 to 4.8 ticks and grows with the combo number up to 10.
        float land = (t - 1.3f) / 3.5f;
        dent(c, cam, cl, cu, contact, toward, land, (0.42f + 0.03f * Math.min(id, 10)) * scale, a);
        // The spray leaves the far side of the victim, bent 0.6 away from the punching side.
        Vec3 deck = toward.add(side.scale(-dir * 0.6)).normalize();
        spray(c, cam, cl, cu, impact.add(toward.scale(tw * 0.5)), deck, 3, 1.0f * scale, land,
                (int) seed, a);
    }

    // ---------- Rush finisher -------------------------------------------------

    /**
     * Rush finisher: a driving blow into the target, a plinth rising under its feet,
     * then three chains dragging it down to the floor.
     */
    private static void rushFinisher(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Vec3 eye,
            float yaw, float flash, float life, float fade, float t) {
        // Cast alpha and scene as in jabCross.
        Scene s = scene(flash, t);
        if (s == null) {
            return;
        }
        float intensity = glare(life, fade);
        if (intensity < 0.01f) {
            return;
        }
        Entity v = foe(s.level(), FxAbilities.TARGET_ID_LIVE, eye);
        // Without a target nothing is drawn at all.
        if (v == null) {
            return; // no living target: nothing to render
        }
        Vec3 at = v.getPosition(s.sub());
        // Where the target stood at the first frame (salt 8); the blow and plinth aim there while
        // the chains follow the current feet.
        Vec3 foot0 = mark(v.getId(), 8, s.born(), at).pos();
        float th = v.getBbHeight();
        // Width is at least 0.5; sizes scale with width against 0.6, at least 1.
        float tw = Math.max(0.5f, v.getBbWidth());
        float scale = Math.max(1f, tw / 0.6f);
        // Horizontal direction from caster to target, falling back to the yaw facing.
        Vec3 face = flat(at.subtract(eye), forward(yaw));
        Vec3 side = leftOf(face);
        if (!visibleAround(eye, at, 2.5, th + 3.0)) {
            return;
        }
        long seed = FxAbilities.ANCHOR_ID_LIVE * 41L;

        drivingBlow(c, cam, cl, cu, s, eye, foot0, face, side, th, tw, scale, t, intensity,
                flash, seed);

        // === the hold: a plinth beneath the body ===========================================
        double gy = floorUnder(s.level(), foot0.x, foot0.y, foot0.z);
        // The plinth fades in over 1.2 ticks and out between ages 4.5 and 8.
        float bind = intensity * smooth(t / 1.2f) * (1f - smooth((t - 4.5f) / 3.5f));
        if (bind > 0.01f) {
            // the plinth rises from the floor up to the feet
            Vec3 plinthFoot = new Vec3(at.x, gy + 0.05, at.z);
            // The plinth rises from the floor to the target's feet, but always at least 0.8 tall.
            Vec3 plinthHead = new Vec3(at.x, Math.max(at.y, gy + 0.8), at.z);
            FxGeometry.cylinder(c, cam, plinthFoot, plinthHead, 0.65f * tw, 0.18f * tw, 12,
                    CORAL, BONE, 0.6f * bind, 0.15f * bind);
            FxGeometry.puff(c, cam, cl, cu, plinthFoot.x, plinthFoot.y + 0.15, plinthFoot.z, 0.9f * tw,
                    PEACH, OCHRE, 0.5f * bind, 14);
        }
        // === the tension: chains drag the body down to the floor ===========================
        float tension = intensity * smooth((t - 1.5f) / 2.5f)
                * (1f - smooth((t - 7.0f) / 2.0f));
        // The chains fade in between ages 1.5 and 4 and out between 7 and 9.
        if (tension < 0.01f) {
            return;
        }
        int spikes = 3;
        for (int i = 0; i < spikes; i++) {
            // Three chains at about 0.4, 2.5 and 4.6 radians, each shifted by up to 0.5 by a hash.
            double ang = i * 2.1 + 0.4 + hash(i, (int) seed, 5) * 0.5; // 3 staggered, asymmetric
            double ca = Math.cos(ang);
            double sa = Math.sin(ang);
            // Each chain hooks onto the body 30% of its width out from the centre, 0.05 above the
            // feet, and ends 0.25 further out at 0.12 above the floor.
            Vec3 anchor = at.add(ca * tw * 0.30, 0.05, sa * tw * 0.30);
            Vec3 drop = new Vec3(anchor.x + ca * 0.25, gy + 0.12, anchor.z + sa * 0.25);
            // A chain needs a drop of at least 0.25, so the chains only show once the feet are at
            // least 0.32 above the floor.
            if (anchor.y - drop.y < 0.25) {
                continue; // too close to the floor to draw a chain
            }
            // a bowed strand from the body down to the floor
            Vec3 bow = anchor.add(drop).scale(0.5).add(ca * 0.12, 0.0, sa * 0.12);
            // The strand bows outward by 0.12 at its middle and is widest at the floor end.
            FxGeometry.strand(c, cam, cl, cu, new Vec3[] { anchor, bow, drop },
                    new float[] { 0.16f, 0.12f, 0.20f },
                    new int[] { CRIMSON, BLOOD, CRIMSON },
                    new float[] { 0.75f * tension, 0.6f * tension, 0.8f * tension });
            // a rock where the chain meets the floor
            FxGeometry.boulder(c, cam, drop, 0.16f, 0.12f, 0.15f, 0.35f, seed + i, ang,
                    OCHRE, BLOOD, 0.85f * tension);
        }
    }

    /**
     * The finisher's opening blow: a fist drives from the fighter into the target with
     * a fading flurry of after-images behind it, then a dent and a burst out of the far side.
     */
    private static void drivingBlow(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Scene s, Vec3 eye,
            Vec3 foot0, Vec3 face, Vec3 side, float th, float tw, float scale, float t, float intensity,
            float flash, long seed) {
        // The contact point is 42% up the frozen standing spot, half the width in from it toward
        // the caster.
        Vec3 contact = foot0.add(0.0, th * 0.42, 0.0).subtract(face.scale(tw * 0.5));
        // In the own view the fist comes from low in front of the camera; others see it from the
        // caster's hip, off to the right.
        Vec3 origin = s.own()
                ? eye.add(0.0, s.tall() * 0.72, 0.0).add(face.scale(1.2)).add(side.scale(-0.3)).add(0.0, -0.45, 0.0)
                : eye.add(0.0, s.tall() * 0.38, 0.0).add(side.scale(-0.22 * flash)).add(face.scale(0.15 * flash));
        Vec3 span0 = contact.subtract(origin);
        double span = span0.length();
        // Origin and contact closer than 0.4 give no blow to draw.
        if (span < 0.4) {
            return;
        }
        Vec3 toward = span0.scale(1.0 / span);
        float fistSize = 0.34f * flash;
        // The fist stops 0.8 of its size short of the contact point.
        Vec3 stop = contact.subtract(toward.scale(fistSize * 0.8));
        // The lead fist eases from origin to stop over 1.1 ticks; the arm fades between ages 3 and
        // 6.
        Vec3 lead = origin.add(stop.subtract(origin).scale(ease(t / 1.1f)));
        float arm = intensity * (1f - smooth((t - 3.0f) / 3.0f));
        if (arm > 0.01f) {
            punch(c, cam, cl, cu, origin, lead, side, 0.13f * flash, fistSize, seed, arm);
            // How far the fist has travelled along the blow line.
            double travelled = lead.subtract(origin).dot(toward);
            // fold pulls the afterimages in behind the fist between ages 0.9 and 2.5.
            float fold = 1f - smooth((t - 0.9f) / 1.6f);
            // The images fade in until the fist has travelled 1.5 times the scale.
            float spread = (float) Math.min(1.0, travelled / (1.5 * flash));
            // Their spacing is a fifth of the travel, capped at half the scale.
            double gap = Math.min(0.5 * flash, travelled / 5.0);
            // after-images trailing the lead fist, smaller and fainter the further back
            for (int i = 1; i <= 4; i++) {
                // Image i trails i gaps behind the fist. It is 10% smaller per step, and its alpha
                // weight runs 0.63, 0.51, 0.39 and 0.27. A glow factor of 1.3 keeps its halo
                // smaller than the lead fist's.
                fist(c, cam, cl, cu, lead.subtract(toward.scale(gap * fold * i)), toward, side,
                        fistSize * (1f - 0.1f * i), seed + i, arm * fold * spread * (0.75f - 0.12f * i), 1.3f);
            }
        }
        // The landing dent and burst run from age 1.1 over 4.5 ticks; outside that window only the
        // dent call is made, which draws nothing itself.
        float land = (t - 1.1f) / 4.5f;
        dent(c, cam, cl, cu, contact, toward, land, 0.75f * scale, intensity);
        if (land < 0f || land > 1f) {
            return;
        }
        float burst = intensity * (1f - land);
        float out = ease(land);
        // The burst leaves the far side, a full width beyond the contact point, angled upward by
        // 0.6.
        Vec3 exit = contact.add(toward.scale(tw));
        Vec3 wake = toward.add(0.0, 0.6, 0.0).normalize();
        // Two cones flare out as the burst eases open, the inner one brighter and narrower.
        FxGeometry.cylinder(c, cam, exit, exit.add(wake.scale((0.5 + 1.8 * out) * scale)), 0.22f * scale,
                (0.35f + 0.85f * out) * scale, 14, BONE, CORAL, 0.8f * burst, 0.0f);
        FxGeometry.cylinder(c, cam, exit, exit.add(wake.scale((0.4 + 1.2 * out) * scale)), 0.1f * scale,
                (0.15f + 0.3f * out) * scale, 8, BONE, PEACH, 0.9f * burst, 0.1f * burst);
    }

    // ---------- piston punch --------------------------------------------------

    /**
     * Piston punch: a housing at the shoulder drives a rod and plate into the target,
     * venting steam; a target already in the air is slammed down to the floor.
     */
    private static void pistonPunch(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Vec3 eye,
            float yaw, float flash, float life, float fade, float t) {
        // Cast alpha and scene as in jabCross.
        Scene s = scene(flash, t);
        if (s == null) {
            return;
        }
        float intensity = glare(life, fade);
        if (intensity < 0.01f) {
            return;
        }
        Entity v = foe(s.level(), FxAbilities.TARGET_ID_LIVE, eye);
        Vec3 look = forward(yaw);
        if (v != null) {
            // The facing turns toward the target's feet, flattened.
            look = flat(v.getPosition(s.sub()).subtract(eye), look);
        }
        Vec3 side = leftOf(look);
        Vec3 body = eye.add(0.0, s.tall() * 0.72, 0.0);
        // With no target the punch aims 2.4 times the scale ahead of the chest.
        Vec3 heart = v != null ? chest(v, s.sub()) : body.add(look.scale(2.4 * flash));
        boolean aloft = false;
        Vec3 target = heart;
        if (v != null) {
            Vec3 feet = v.getPosition(s.sub());
            // Used only for the airborne test, measured at the first frame.
            double gy = floorUnder(s.level(), feet.x, feet.y, feet.z);
            // remembered at the first frame: where the blow landed and whether the target was airborne
            Mark seen = mark(v.getId(), 4, s.born(), heart, feet.y - gy > 0.45, 0.0f, 0.0f);
            // The mark (salt 4) freezes the chest position and whether the feet were more than
            // 0.45 above the floor. Both then hold for the whole cast, so the rod keeps driving at
            // the spot first hit.
            aloft = seen.flag();
            target = seen.pos();
        }
        // The cull uses the current chest, so a target that has been knocked away still keeps the
        // effect on screen.
        if (!visibleAround(eye, heart, 3.0, s.tall() + 2.0)) {
            return;
        }
        float tw = v != null ? v.getBbWidth() : 0.6f;
        float scale = Math.max(1f, tw / 0.6f);
        long seed = FxAbilities.ANCHOR_ID_LIVE * 43L;
        // In the own view the housing is set 1.1 ahead and down to the right; others see it at the
        // caster's right side.
        Vec3 shoulder = s.own() ? body.add(look.scale(1.1)).add(side.scale(-0.3)).add(0.0, -0.3, 0.0)
                : body.add(side.scale(-0.3 * flash));
        Vec3 span0 = target.subtract(shoulder);
        double span = span0.length();
        // A target within 0.4 of the shoulder gives no direction for the rod.
        if (span < 0.4) {
            return;
        }
        Vec3 toward = span0.scale(1.0 / span);
        // The stroke extends as (t/1.2)², accelerating to full extension at 1.2 ticks.
        float stroke = t < 1.2f ? t / 1.2f * (t / 1.2f) : 1f;
        // Between ages 4.5 and 7.5 the rod draws back to 25% of its stroke.
        float ext = stroke * (1f - 0.75f * smooth((t - 4.5f) / 3.0f));
        // The housing, rod and plate fade between ages 8 and 12.
        float arm = intensity * (1f - smooth((t - 8.0f) / 4.0f));
        // The housing runs from 0.2 behind to 0.55 ahead of the shoulder, along the punch line.
        Vec3 back = shoulder.subtract(toward.scale(0.2 * flash));
        Vec3 front = shoulder.add(toward.scale(0.55 * flash));
        // The rod length is the span minus the housing, half the target's width and a margin for
        // the plate, at least 0.2. With a span of 3, scale 1 and width 0.6, that is 3 − 0.55 − 0.3
        // − 0.12 = 2.03.
        double rod = Math.max(0.2, span - 0.55 * flash - tw * 0.5 - 0.12 * flash);
        Vec3 head = front.add(toward.scale(rod * ext));
        if (arm > 0.01f) {
            FxGeometry.cylinder(c, cam, back, front, 0.21f * flash, 0.19f * flash, 8, CRIMSON, OCHRE,
                    0.75f * arm, 0.8f * arm);
            FxGeometry.cylinder(c, cam, front.subtract(toward.scale(0.1 * flash)), front, 0.25f * flash,
                    0.25f * flash, 8, OCHRE, PEACH, 0.85f * arm, 0.85f * arm);
            FxGeometry.cylinder(c, cam, front, head, 0.085f * flash, 0.085f * flash, 6, PEACH, BONE,
                    0.9f * arm, 0.95f * arm);
            FxGeometry.puff(c, cam, cl, cu, head.x, head.y, head.z, 0.5f * flash, CORAL, CRIMSON,
                    0.35f * arm, 14);
            FxGeometry.plate(c, cam, head, toward, UP, 0.33f * flash, 0.07f * flash, 0.13f * flash, 10,
                    CORAL, BONE, 0.95f * arm);
        }
        // Steam is drawn only when the cast is not seen from inside.
        if (!s.own()) {
            steam(c, cam, cl, cu, back, toward, side, t, arm, flash);
        }
        // The dent lands on the frozen hit point's near face, from age 1.2 over 5 ticks.
        dent(c, cam, cl, cu, target.subtract(toward.scale(tw * 0.5)), toward, (t - 1.2f) / 5.0f,
                0.7f * scale, intensity);
        // Only a target that was airborne at the first frame gets the slam.
        if (aloft && v != null) {
            slam(c, cam, cl, cu, s, target, v, t, intensity, scale, (int) seed);
        }
    }

    /** Two steam jets venting back and out from the piston housing once the stroke lands. */
    private static void steam(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Vec3 vent, Vec3 toward,
            Vec3 side, float t, float arm, float flash) {
        // The jets start when the stroke lands at 1.2 ticks.
        float since = t - 1.2f;
        if (since < 0f) {
            return;
        }
        // The jets fade between 3 and 8 ticks after landing.
        float a = arm * (1f - smooth((since - 3.0f) / 5.0f));
        if (a < 0.01f) {
            return;
        }
        // The jets lengthen from 0.5 to 1.6 times the scale over 4 ticks.
        double reach = (0.5 + 1.1 * ease(since / 4.0f)) * flash;
        for (int j = 0; j < 2; j++) {
            double dir = j == 0 ? 1.0 : -1.0;
            // Each jet points back, out to one side and up.
            Vec3 jet = toward.scale(-0.55).add(side.scale(dir * 0.75)).add(0.0, 0.45, 0.0).normalize();
            int steps = 6;
            Vec3[] pts = new Vec3[steps];
            float[] widths = new float[steps];
            int[] colors = new int[steps];
            float[] alphas = new float[steps];
            for (int i = 0; i < steps; i++) {
                float u = i / (steps - 1f);
                // The jets curl upward by 0.25 times the scale at their ends and widen from 0.12
                // to 0.67; the alpha falls to 0 at the tip.
                pts[i] = vent.add(jet.scale(reach * u)).add(0.0, 0.25 * u * u * flash, 0.0);
                widths[i] = (0.12f + 0.55f * u) * flash;
                colors[i] = FxGeometry.lerpColor(BONE, PEACH, u);
                alphas[i] = 0.75f * a * (1f - u);
            }
            FxGeometry.softStrand(c, cam, cl, cu, pts, widths, colors, alphas);
        }
    }

    /**
     * An airborne target is driven down: a streak from where it was hit to where it is,
     * then, once it has had time to fall, a shockwave, cracks and flying rocks on the floor.
     */
    private static void slam(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Scene s, Vec3 target,
            Entity v, float t, float intensity, float scale, int seed) {
        // heart is the target's chest now, and target is where it was first hit.
        Vec3 heart = chest(v, s.sub());
        double gy = floorUnder(s.level(), target.x, target.y, target.z);
        float drop = intensity * (1f - smooth((t - 6.0f) / 4.0f));
        // The fall streak shows only once the target is more than 0.3 below where it was hit; it
        // fades between ages 6 and 10.
        if (target.y - heart.y > 0.3 && drop > 0.01f) {
            FxGeometry.ribbon(c, cam, cl, cu, new Vec3[] { target, heart }, 0.15f * scale, 0.55f * scale,
                    CRIMSON, CORAL, 0.25f * drop, 0.75f * drop);
        }
        // the impact waits longer the higher the target was hit
        double fall = 1.0 + Math.max(0.0, target.y - gy - v.getBbHeight() * 0.55) / 0.65;
        // The impact waits 1 tick plus one more for every 0.65 of height above 55% of the body.
        // Hit 2.0 above the floor with a body 1.0 tall: 1 + 1.45/0.65 = 3.23 ticks. The shock then
        // plays over 6 ticks.
        float land = (float) ((t - fall) / 6.0);
        if (land < 0f || land > 1f) {
            return;
        }
        float a = intensity * (1f - land);
        // The shock is centred on the floor below the target's current chest.
        Vec3 center = new Vec3(heart.x, gy, heart.z);
        float out = ease(land);
        FxGeometry.disc(c, cam, center.add(0.0, 0.04, 0.0), UP, (0.5f + 0.9f * out) * scale, 16, BONE,
                CRIMSON, 0.8f * a, 0.0f);
        for (int i = 0; i < 5; i++) {
            // Five cracks at hashed angles, lengthening as the shock eases open.
            double ang = hash(i, seed, 51) * Math.PI * 2.0;
            Vec3 dir = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
            Vec3 across = new Vec3(-dir.z, 0.0, dir.x);
            double reach = (0.9 + 0.5 * hash(i, seed, 52)) * scale * (0.4 + 0.6 * out);
            FxGeometry.ridgeSpan(c, cam, center.add(dir.scale(0.3 * scale)).add(0.0, 0.03, 0.0),
                    center.add(dir.scale(reach)).add(0.0, 0.03, 0.0), across.scale(0.18 * scale),
                    across.scale(0.1 * scale), UP.scale(0.28 * scale), UP.scale(0.06 * scale), PEACH, OCHRE,
                    0.85f * a, 0.4f * a);
        }
        // Four rocks fly out and back on a parabola: 4·land(1 − land) peaks at 1.2 times the scale
        // halfway through.
        for (int i = 0; i < 4; i++) {
            double ang = i * 1.7 + hash(i, seed, 53) * 1.2;
            double dist = (0.5 + 0.9 * hash(i, seed, 54)) * scale * out;
            double up = 1.2 * scale * 4.0 * land * (1f - land);
            float chunk = (0.09f + 0.06f * hash(i, seed, 55)) * scale;
            FxGeometry.boulder(c, cam, center.add(Math.cos(ang) * dist, 0.1 + up, Math.sin(ang) * dist), chunk,
                    chunk * 0.8f, chunk, 0.4f, seed * 3L + i, ang + land * 4.0, PEACH, CRIMSON, 0.9f * a);
        }
        FxGeometry.puff(c, cam, cl, cu, center.x, center.y + 0.3, center.z, (0.8f + 0.8f * out) * scale,
                OCHRE, PEACH, 0.45f * a, 14);
    }

    /**
     * Second Wind: the caster draws breath in, breathes it out, sends a jet to each nearby ally
     * and lights a ring on the ground around the cast.
     */
    private static void secondWind(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
            float scale, float intensity, float fadeOut, float age) {
        // Cast alpha and scene as in jabCross.
        Scene w = scene(scale, age);
        if (w == null) return;

        float caster = glare(intensity, fadeOut);
        if (caster < 0.01F) return;

        double ground = floorUnder(w.level(), at.x, at.y, at.z);
        // The cull box reaches 6.5 from the caster, wide enough for the 6-block ground ring.
        double caseR = 6.5;
        if (!FxGeometry.visible(at.x - caseR, ground - 1, at.z - caseR,
                at.x + caseR, at.y + w.tall() + 3, at.z + caseR)) return;

        // the cast's frozen anchor decides who breathes and which way they face
        Entity self = w.level().getEntity(FxAbilities.ANCHOR_ID_LIVE);
        // The facing comes from the stored anchor yaw; the self entity is read from the anchor id.
        Vec3 fwd = forward(FxAbilities.ANCHOR_YAW_LIVE), left = leftOf(fwd);
        // When the caster is not loaded, the eye height is taken as 90% of the scene height.
        double eye = self != null ? self.getEyeHeight() : w.tall() * 0.9;

        Vec3 rest = at.add(0, eye - 0.12 * scale, 0).add(fwd.scale(0.3 * scale));
        // in first person the breath is pulled out in front of the camera
        Vec3 breath = w.own() ? at.add(0, eye - 0.45, 0).add(fwd.scale(1.5)) : rest;

        // The seed is per caster, so the strand layout and the ally delays stay fixed between
        // frames.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 47;

        // The inhale fades in over 1.5 ticks and out between ages 8 and 10, just as the exhale
        // starts at age 8.
        float pIn = caster * smooth(age / 1.5F)
                * (1 - smooth((age - 9.0F + 1.0F) / 2.0F));
        if (pIn > 0.01F) inhale(b, cam, L, U, breath, fwd, left, age, pIn, scale, seed);

        // The exhale is drawn only for others; in the own view it would fill the camera.
        if (!w.own()) exhale(b, cam, L, U, rest, fwd, left, age, caster, scale);

        // Every nearby ally gets a jet from the breath point, which in the own view is the point
        // moved out in front.
        for (LivingEntity ally : alliesNear(w.level(), self, at, BREATH_RADIUS, MAX_BREATHED))
            breathTo(b, cam, L, U, w.sub(), breath, ally, age, caster, scale, seed);

        // The ground ring brightens in two stages, 0.35 between ages 1 and 4 and another 0.4
        // between 9 and 12, then fades between 20 and 25.
        float rim = caster * (0.35F * smooth((age - 1.0F) / 3.0F) + 0.4F * smooth((age - 9.0F) / 3.0F))
                * (1 - smooth((age - 20.0F) / 5.0F));
        if (rim > 0.01F) {
            FxGeometry.ring(b, cam, at.x, ground + 0.06, at.z, 6.0F, 0.3F, MIST, rim, 64);
        }
    }

    /** A gathering funnel in front of the mouth, with strands of air drawn into it. */
    private static void inhale(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 mouth, Vec3 fwd, Vec3 left, float age, float intensity, float scale, int seed) {
        // The funnel is 0.95 times the scale wide 2.6 ahead of the mouth and narrows to 0.06 at
        // the mouth.
        Vec3 throat = mouth.add(fwd.scale(2.6 * scale));
        FxGeometry.cylinder(b, cam, throat, mouth, 0.95F * scale, 0.06F * scale, 14,
                MIST, AIR, 0.1F * intensity, 0.45F * intensity);

        int n = 6;
        int strands = 7;
        for (int i = 0; i < strands; i++) {
            // evenly spaced around the funnel mouth, with a little jitter
            double ang = i * 0.8975979010256552 + hash(i, seed, 1) * 0.6;
            // Each strand starts on an ellipse around the funnel's far end, 0.65 to 0.95 times the
            // scale out, flattened to 80% vertically.
            double tilt = (0.65 + 0.3 * hash(i, seed, 2)) * scale;
            Vec3 start = throat.add(left.scale(Math.cos(ang) * tilt))
                    .add(0, Math.sin(ang) * tilt * 0.8, 0);
            // paced per strand so they reach the mouth a touch out of step
            float cycle = (age / 3.2F + hash(i, seed, 3)) % 1.0F;
            // cycle repeats every 3.2 ticks, offset per strand. The head runs as cycle², so each
            // strand speeds up as it nears the mouth.
            float head = cycle * cycle;
            // a trailing window, the strand's length, sliding into the mouth
            float tail = Math.max(0.0F, head - 0.4F);
            // Each strand has a trailing window 0.4 long. It fades in over the first 20% of its
            // cycle and out over the last 20%.
            float fuse = intensity * smooth(cycle / 0.2F) * (1 - smooth((cycle - 0.8F) / 0.2F));
            if (fuse < 0.01F) continue;
            Vec3[] c = new Vec3[n]; float[] w = new float[n], wi = new float[n];
            int[] fc = new int[n]; float[] al = new float[n];
            for (int k = 0; k < n; k++) {
                float t = k / (float) (n - 1);
                float pos = tail + (head - tail) * t;
                c[k] = start.add(mouth.subtract(start).scale(pos));
                // The strand thins from 0.42 to 0.10 times the scale as it nears the mouth; the
                // core strand is 30% of that.
                w[k] = (0.42F - 0.32F * pos) * scale;
                wi[k] = w[k] * 0.3F;
                fc[k] = FxGeometry.lerpColor(MIST, AIR, t);
                al[k] = fuse * (0.2F + 0.7F * t);
            }
            FxGeometry.softStrand(b, cam, L, U, c, w, fc, al);
            FxGeometry.strand(b, cam, L, U, c, wi, fc, al);
        }
        FxGeometry.puff(b, cam, L, U, mouth.x, mouth.y, mouth.z, 0.32F * scale,
                AIR, MIST, 0.55F * intensity, 12);
    }

    /** The long plume: four fanned strands of breath rising and widening as they go. */
    private static void exhale(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 mouth, Vec3 fwd, Vec3 left, float age, float intensity, float scale) {
        // The exhale clock starts at age 8 and the plume fades in over 2 ticks, then out between
        // local ages 8 and 14.
        float local = age - 9.0F + 1.0F;
        float pOut = intensity * smooth(local / 2.0F) * (1 - smooth((local - 8.0F) / 6.0F));
        if (pOut < 0.01F) return;
        // The plume grows over 9 ticks: its reach from 0.25 to 1.95 and its rise from 0.2 to 1.1
        // times the scale.
        float grow = ease(local / 9.0F);
        double reach = (0.25 + 1.7 * grow) * scale;
        double rise = (0.2 + 0.9 * grow) * scale;
        int n = 8;
        for (int s = 0; s < 4; s++) {
            // Four strands fanned at −0.525, −0.175, 0.175 and 0.525 radians around the facing.
            double fan = (s - 1.5) * 0.35;
            Vec3 along = fwd.scale(Math.cos(fan)).add(left.scale(Math.sin(fan)));
            Vec3[] c = new Vec3[n]; float[] w = new float[n];
            int[] fc = new int[n]; float[] al = new float[n];
            for (int k = 0; k < n; k++) {
                float t = k / (float) (n - 1);
                // The sideways wobble grows along the strand and is zero at the mouth.
                double wob = Math.sin(age * 0.25 + s * 1.9 + t * 4) * 0.22 * t * scale;
                c[k] = mouth.add(along.scale(reach * t))
                        .add(left.scale(wob)).add(0, rise * t * t, 0);
                w[k] = (0.2F + (0.55F + 0.75F * grow) * t) * scale;
                fc[k] = FxGeometry.lerpColor(AIR, MIST, t);
                al[k] = 0.8F * pOut * (1 - 0.75F * t);
            }
            FxGeometry.softStrand(b, cam, L, U, c, w, fc, al);
        }
        Vec3 tip = mouth.add(fwd.scale(reach)).add(0, rise, 0);
        FxGeometry.puff(b, cam, L, U, tip.x, tip.y, tip.z, (0.45F + 0.6F * grow) * scale,
                AIR, MIST, 0.4F * pOut, 16);
    }

    /** A breath jet from the caster's mouth to one ally's chest, then the ally's own breath out. */
    private static void breathTo(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            float sub, Vec3 mouth, LivingEntity ally, float age, float intensity, float scale, int seed) {
        // Each ally's jet starts between 9 and 9.8 ticks after the cast, by a hash of its id, so
        // the jets do not leave together.
        float local = age - (9.0F + 0.8F * hash(ally.getId(), seed, 5));
        if (local < 0.0F) return;

        Vec3 pos = ally.getPosition(sub);
        float tall = ally.getBbHeight();
        float wide = Math.max(0.5F, ally.getBbWidth());
        // Plume sizes scale with width against 0.6, capped at 2.5.
        float bulk = Math.min(2.5F, wide / 0.6F);

        Vec3 start = mouth;
        // when the ally is the viewer, the jet lands in front of them instead of inside the camera
        boolean behind = seenFromInside(ally);
        // Normally the jet lands at 60% of the ally's height. When the ally is the viewer with the
        // body hidden, it lands at 35% height, 1.5 out toward the caster, inside the camera's
        // view.
        Vec3 chest = pos.add(0, tall * 0.6, 0);
        if (behind) {
            chest = pos.add(0, tall * 0.35, 0)
                    .add(flat(start.subtract(pos), forward(0)).scale(1.5));
        }
        Vec3 delta = chest.subtract(start);
        double dist = delta.length();
        // A target under 0.4 away gives no arc to draw.
        if (dist < 0.4) return;

        // The arc's control point is raised 0.5 plus 12% of the distance above the midpoint.
        Vec3 ctrl = start.add(delta.scale(0.5)).add(0, 0.5 + 0.12 * dist, 0);
        // The head reaches the chest over 4 ticks while the tail lags half a curve behind. From 4
        // to 6.5 ticks the tail catches up, and the jet shrinks away into the chest.
        float launch = ease(local / 4.0F);
        float tail = Math.max(0.0F, launch - 0.5F);
        tail += (launch - tail) * smooth((local - 4.0F) / 2.5F);
        // Once head and tail meet, the jet is skipped.
        if (launch - tail > 0.02F) {
            int n = 9;
            Vec3[] c = new Vec3[n]; float[] w = new float[n], wi = new float[n];
            int[] fc = new int[n]; float[] al = new float[n];
            for (int k = 0; k < n; k++) {
                float t = k / (float) (n - 1);
                float u = tail + (launch - tail) * t;
                c[k] = bezier(start, ctrl, chest, u);
                w[k] = (0.3F + 0.45F * u) * scale;
                wi[k] = w[k] * 0.3F;
                fc[k] = FxGeometry.lerpColor(MIST, AIR, t);
                al[k] = intensity * 0.8F * (0.3F + 0.7F * t);
            }
            FxGeometry.softStrand(b, cam, L, U, c, w, fc, al);
            FxGeometry.strand(b, cam, L, U, c, wi, fc, al);
        }

        // The ally's response runs from 4 to 14 ticks after its jet starts.
        float arrive = (local - 4.0F) / 10.0F;
        if (arrive < 0.0F || arrive > 1.0F) return;

        // It brightens over the first 20% and fades out from 45% to the end.
        float light = intensity * smooth(arrive * 5.0F) * (1 - smooth((arrive - 0.45F) / 0.55F));
        if (light < 0.01F) return;

        FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, (0.4F + 0.4F * arrive) * wide,
                AIR, MIST, 0.5F * light, 14);

        // A viewer with the body hidden gets no plumes of its own, which would sit inside the
        // camera.
        if (behind) return;

        // one plume out of the ally's mouth and two rising from the shoulders
        Vec3 facing = forward((float) Math.toRadians(
                Mth.rotLerp(sub, ally.yHeadRotO, ally.yHeadRot)));
        // The plumes use the ally's interpolated head yaw rather than its body.
        Vec3 flank = leftOf(facing);
        Vec3 face = pos.add(0, ally.getEyeHeight() * 0.95, 0).add(facing.scale(wide * 0.5));
        int rings = 6;
        // arm 0 is the breath out of the mouth. arms 1 and 2 rise from the left and right
        // shoulders at 85% height, 38% of the width out.
        for (int arm = 0; arm < 3; arm++) {
            Vec3 hip = pos.add(0, tall * 0.85, 0)
                    .add(flank.scale((arm == 1 ? 1 : -1) * wide * 0.38));
            Vec3[] c = new Vec3[rings]; float[] w = new float[rings];
            int[] fc = new int[rings]; float[] al = new float[rings];
            for (int k = 0; k < rings; k++) {
                float t = k / (float) (rings - 1);
                if (arm == 0) {
                    // The mouth plume reaches further as the response progresses and curves up by
                    // 0.35 of the bulk.
                    c[k] = face.add(facing.scale((0.15 + 0.6 * arrive) * t * bulk))
                            .add(0, 0.35 * t * t * bulk, 0);
                    w[k] = (0.12F + 0.45F * t) * bulk;
                } else {
                    double wob = Math.sin(age * 0.3 + arm * 2.0 + t * 3.5) * 0.15 * t * bulk;
                    // The shoulder plumes climb 0.3 plus up to 1.0 of the bulk, reaching full
                    // height two thirds of the way through, and sway side to side.
                    c[k] = hip.add(flank.scale(wob)).add(0, (0.3 + 1.0 * ease(arrive * 1.5F)) * t * bulk, 0);
                    w[k] = (0.15F + 0.4F * t) * bulk;
                }
                fc[k] = FxGeometry.lerpColor(AIR, MIST, t);
                al[k] = 0.8F * light * (1 - t);
            }
            FxGeometry.softStrand(b, cam, L, U, c, w, fc, al);
        }
    }

    /**
     * Flying Kick: an extended leg toward the target, a spear of force from the sole,
     * a print and spray on impact, and dust kicked up at the takeoff spot.
     */
    private static void flyingKick(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
            float scale, float intensity, float fadeOut, float age) {
        // Cast alpha and scene as in jabCross.
        Scene w = scene(scale, age);
        if (w == null) return;

        float strength = glare(intensity, fadeOut);
        if (strength < 0.01F) return;

        Entity foe = foe(w.level(), FxAbilities.TARGET_ID_LIVE, at);
        // The takeoff spot is the caster's position at the first frame (salt 5, keyed by the
        // caster); the dust stays there while the caster flies.
        Vec3 takeoff = mark(FxAbilities.ANCHOR_ID_LIVE, 5, w.born(), at).pos();
        Vec3 hip = at.add(0, w.tall() * 0.5, 0);
        Vec3 heart = foe != null ? chest(foe, w.sub()) : hip.add(forward(yaw).scale(4.0 * scale));
        Vec3 line = heart.subtract(hip);
        // d is the full direction from hip to target, used for the leg and spear. dirH is its flat
        // part, used for the side and the dust.
        Vec3 d = line.lengthSqr() < 0.0001 ? forward(yaw) : line.normalize();
        Vec3 dirH = flat(line, forward(yaw));
        Vec3 left = leftOf(dirH);
        // The cull half-size covers both the takeoff spot and the caster's distance to the target,
        // plus 2, at least 3.
        double span = Math.max(3.0, Math.max(takeoff.distanceTo(heart), at.distanceTo(heart)) + 2.0);
        if (!FxGeometry.visible(at.x - span, at.y - 2.0, at.z - span,
                at.x + span, at.y + w.tall() + 2.5, at.z + span)) return;

        int seed = FxAbilities.ANCHOR_ID_LIVE * 53;
        float big = foe != null ? Math.max(1.0F, foe.getBbWidth() / 0.6F) : 1.0F;
        // The legs fade out between ages 7 and 11 and are drawn only for others.
        float alpha = strength * (1 - smooth((age - 7.0F) / 4.0F));
        if (alpha > 0.01F && !w.own()) {
            // the kicking leg, straight along the kick
            Vec3 knee = hip.add(d.scale(0.5 * scale));
            // The kicking leg runs straight along d: knee at 0.5 and foot at 1.05 times the scale.
            Vec3 foot = hip.add(d.scale(1.05 * scale));
            FxGeometry.cylinder(b, cam, hip, knee, 0.14F * scale, 0.12F * scale, 7, CRIMSON, CORAL,
                    0.6F * alpha, 0.8F * alpha);
            FxGeometry.cylinder(b, cam, knee, foot, 0.12F * scale, 0.09F * scale, 7, CORAL, PEACH,
                    0.8F * alpha, 0.9F * alpha);
            FxGeometry.plate(b, cam, foot.add(d.scale(0.05 * scale)), d, UP, 0.2F * scale, 0.05F * scale,
                    0.1F * scale, 8, CORAL, BONE, 0.95F * alpha);
            // the trailing leg, tucked under
            Vec3 tuck = hip.add(d.scale(0.3 * scale)).add(left.scale(0.12 * scale)).add(0, -0.3 * scale, 0);
            // The trailing leg tucks under, 0.3 down and slightly left, with the heel back along
            // the kick.
            Vec3 heel = tuck.subtract(d.scale(0.35 * scale)).add(0, -0.12 * scale, 0);
            FxGeometry.cylinder(b, cam, hip.add(left.scale(0.1 * scale)), tuck, 0.13F * scale, 0.11F * scale, 7,
                    CRIMSON, CORAL, 0.5F * alpha, 0.65F * alpha);
            FxGeometry.cylinder(b, cam, tuck, heel, 0.1F * scale, 0.07F * scale, 7, CORAL, CRIMSON,
                    0.65F * alpha, 0.45F * alpha);
        }

        // In the own view the sole is 1.5 ahead and 0.4 up from the hip, so the spear starts in
        // sight.
        Vec3 sole = w.own() ? hip.add(0, 0.4, 0).add(d.scale(1.5)) : hip.add(d.scale(1.12 * scale));
        // The spear ends on the target's near surface, half its width in from its chest.
        Vec3 face = foe != null ? heart.subtract(d.scale(foe.getBbWidth() * 0.5)) : heart;
        // The spear eases out over 2 ticks and fades between ages 3 and 7; under 0.2 long it is
        // not drawn.
        float spearA = strength * (1 - smooth((age - 3.0F) / 4.0F));
        Vec3 point = sole.add(face.subtract(sole).scale(ease(age / 2.0F)));
        if (spearA > 0.01F && sole.distanceTo(point) > 0.2) {
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{sole, point}, 0.9F * scale, 0.1F * scale, CRIMSON,
                    CORAL, 0.25F * spearA, 0.1F * spearA);
            FxGeometry.cylinder(b, cam, sole, point, 0.3F * scale, 0.04F * scale, 8, CORAL, BONE,
                    0.55F * spearA, 0.85F * spearA);
        }
        if (foe != null) {
            // The print runs from age 1.6 over 5 ticks and the spray from 1.6 over 4.
            solePrint(b, cam, face, d, (age - 1.6F) / 5.0F, big, strength);
            spray(b, cam, L, U, heart.add(d.scale(foe.getBbWidth() * 0.5)), d, 3, 2.0F * big,
                    (age - 1.6F) / 4.0F, seed, strength);
        }
        // The takeoff dust is drawn whether or not there is a foe.
        kickoff(b, cam, L, U, w.level(), takeoff, dirH, age, strength, seed);
    }

    /** A glowing sole print pressed onto the target's facing side; k runs 0..1 over its life. */
    private static void solePrint(VertexConsumer b, Vec3 cam, Vec3 face, Vec3 d, float k, float big, float strength) {
        // Outside its 0..1 life the print is not drawn.
        if (k < 0.0F || k > 1.0F) return;

        Vec3 across = perpendicular(d);
        // upOn is UP with its part along the kick removed, so the print stands upright on the
        // struck face. A vertical kick falls back to the side vector crossed with d.
        Vec3 upOn = UP.subtract(d.scale(d.y));
        upOn = upOn.lengthSqr() < 0.0001 ? across.cross(d) : upOn.normalize();
        // The print fades as 1 − k² and swells 25% as it ages.
        float a = strength * (1 - k * k);
        float press = 1 + 0.25F * ease(k);
        Vec3 c = face.subtract(d.scale(0.04));
        int n = SOLE_SHAPE.length;
        Vec3[] pts = new Vec3[n];
        Vec3[] sides = new Vec3[n];
        float[] half = new float[n];
        float[] glow = new float[n];
        int[] colors = new int[n];
        int[] halo = new int[n];
        float[] alphas = new float[n];
        float[] faint = new float[n];
        for (int i = 0; i < n; i++) {
            float u = i / (float) (n - 1);
            // Rows run along upOn from −42% to +58% of the print length around the centre, from
            // heel to toe.
            pts[i] = c.add(upOn.scale((u - 0.42F) * 0.62F * big * press));
            sides[i] = across;
            // Each row's half-width is 0.17 times the size times its entry in SOLE_SHAPE; the halo
            // is 1.8 times that.
            half[i] = 0.17F * big * press * SOLE_SHAPE[i];
            glow[i] = half[i] * 1.8F;
            // Rows nearest u = 0.6 are brightest, shading toward coral at both ends.
            colors[i] = FxGeometry.lerpColor(BONE, CORAL, Math.abs(u - 0.6F));
            halo[i] = CRIMSON;
            alphas[i] = a * (0.55F + 0.4F * SOLE_SHAPE[i]);
            faint[i] = alphas[i] * 0.35F;
        }
        // The faint halo sheet is drawn first and the solid print over it.
        FxGeometry.sheet(b, cam, pts, sides, glow, halo, faint);
        FxGeometry.sheet(b, cam, pts, sides, half, colors, alphas);
    }

    /** Dust, flung pebbles and scuff marks at the spot the kick pushed off from. */
    private static void kickoff(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level, Vec3 spot,
            Vec3 dir, float age, float strength, int seed) {
        // The takeoff burst is over by age 9, as the fade to 0 finishes then.
        if (age > 9.0F) return;
        float a = strength * (1 - smooth((age - 5.0F) / 4.0F));
        if (a < 0.01F) return;

        double ground = floorUnder(level, spot.x, spot.y, spot.z);
        // t runs from 0 to 1 over 9 ticks and drives the dust size and the pebble arcs.
        float t = age / 9.0F;
        Vec3 left = leftOf(dir);
        FxGeometry.puff(b, cam, L, U, spot.x, ground + 0.25, spot.z, 0.5F + 0.6F * t, OCHRE, PEACH,
                0.5F * a, 14);
        for (int c = 0; c < 5; c++) {
            // pebbles fly backwards from the kick, in a ballistic arc
            double fan = (hash(c, seed, 31) - 0.5) * 1.6;
            // Pebbles fan up to ±0.8 radians around straight back from the kick.
            Vec3 away = dir.scale(-Math.cos(fan)).add(left.scale(Math.sin(fan)));
            double out = (0.3 + 1.2 * hash(c, seed, 32)) * t * 2.0;
            // Each pebble flies out up to 3 blocks and up on a 5.6·t(1 − t) arc, peaking at 1.4
            // halfway, scaled by 0.6 to 1.2.
            double up = 5.6 * t * (1.0F - t) * (0.6 + 0.6 * hash(c, seed, 33));
            float size = 0.08F + 0.06F * hash(c, seed, 34);
            FxGeometry.boulder(b, cam, new Vec3(spot.x + away.x * out, ground + 0.08 + up, spot.z + away.z * out),
                    size, size * 0.8F, size, 0.35F, seed * 13L + c, age * 0.5 + c, PEACH, CRIMSON, 0.9F * a);
        }
        for (int s = -1; s <= 1; s += 2) {
            Vec3 from = new Vec3(spot.x, ground + 0.02, spot.z).add(left.scale(s * 0.15));
            // Two scuffs run 0.7 back from the spot, 0.15 to either side.
            Vec3 to = from.subtract(dir.scale(0.7));
            FxGeometry.ridgeSpan(b, cam, from, to, left.scale(0.1), left.scale(0.06), UP.scale(0.12),
                    UP.scale(0.04), PEACH, OCHRE, 0.8F * a, 0.3F * a);
        }
    }
    // =====================  Rising Dragon  =====================
    // A rising crescent cut with a fist climbing behind the target, a dragon of
    // light coiling up around it, and dust and stones thrown up at its feet.
    private static void risingDragon(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        // Cast alpha and scene as in jabCross.
        Scene view = scene(sc, age);
        if (view == null) return;
        float glow = glare(p, fade);
        if (glow < 0.01f) return;
        Entity foe = foe(view.level(), FxAbilities.TARGET_ID_LIVE, origin);
        Vec3 look = forward(yaw);
        // ground is the target's feet now, or 1.5 times the scale ahead; the facing turns toward
        // it.
        Vec3 ground = foe != null ? foe.getPosition(view.sub()) : origin.add(look.scale(1.5 * sc));
        if (foe != null) { Vec3 d = ground.subtract(origin); look = flat(d, look); }
        Vec3 side = leftOf(look);
        // standAt is the target's feet at the first frame (salt 6); the cut, dragon and dust stay
        // there.
        Vec3 standAt = foe != null ? mark(foe.getId(), 6, view.born(), ground).pos() : ground;
        float tall = foe != null ? foe.getBbHeight() : 1.6f;
        // Width is at least 0.5 and sizes scale with width against 0.6, at least 1.
        float wide = foe != null ? Math.max(0.5f, foe.getBbWidth()) : 0.6f;
        float grow = Math.max(1f, wide / 0.6f);
        Vec3 height = ground.add(0, tall * 0.6, 0);
        // The cull pads only 3 around the standing spot and the head point.
        if (!visibleAround(standAt, height, 3, 3)) return;
        long rolls = FxAbilities.ANCHOR_ID_LIVE * 59L;

        // The blade of light: a broad faint wash, a brighter body and a thin hot
        // edge, with the fist riding up from low to head height behind the target.
        float bl = glow * smooth(age / 0.8f) * (1f - smooth((age - 3f) / 3f));
        // The blade fades in over 0.8 ticks and out between ages 3 and 6.
        if (bl > 0.01f) {
            // The blade sits at half height, just outside the target on the caster's side.
            Vec3 tip = standAt.add(0, tall * 0.5, 0).subtract(look.scale(wide * 0.5 + 0.45 * sc));
            // The blade's axis leans up and forward.
            Vec3 spin = UP.scale(0.9).add(look.scale(0.4)).normalize();
            float reach = (1f + 0.15f * grow) * sc;
            // Three layered blades: a wide faint wash, a brighter body and a thin bone edge set
            // slightly further out.
            FxGeometry.crescentBlade(b, cam, tip, side, spin, reach, 0.9f * sc * grow, 165, CRIMSON, 0.35f * bl);
            FxGeometry.crescentBlade(b, cam, tip, side, spin, reach, 0.42f * sc * grow, 155, CORAL, 0.85f * bl);
            FxGeometry.crescentBlade(b, cam, tip, side, spin, reach + 0.12f * sc, 0.14f * sc, 140, BONE, 0.95f * bl);
            // The fist rises from 0.35 above the feet to 60% height over 2 ticks, pointing up.
            Vec3 fistLow = standAt.add(0, 0.35, 0).subtract(look.scale(wide * 0.5 + 0.2));
            Vec3 fistHigh = height.subtract(look.scale(wide * 0.5 + 0.15));
            float ride = ease(age / 2f);
            fist(b, cam, L, U, fistLow.add(fistHigh.subtract(fistLow).scale(ride)), UP, side, 0.27f * sc, rolls, bl);
        }

        dragon(b, cam, L, U, standAt, height, look, wide, age, glow, sc, rolls);

        // Dust at the feet and a few stones thrown up and falling back.
        float swirl = glow * (1f - smooth((age - 3f) / 4f));
        // Dust and stones fade out between ages 3 and 7.
        if (swirl > 0.01f) {
            double floor = floorUnder(view.level(), standAt.x, standAt.y, standAt.z);
            // ring grows to 1 over 7 ticks. The stones lift as 6.4·ring(1 − ring), peaking at 1.6
            // at 3.5 ticks.
            float ring = Math.min(1f, age / 7f);
            FxGeometry.puff(b, cam, L, U, standAt.x, floor + 0.3, standAt.z, (0.7f + 0.8f * ring) * grow, OCHRE, PEACH, 0.5f * swirl, 14);
            for (int i = 0; i < 4; i++) {
                double a = i * 1.6 + hash(i, (int) rolls, 61) * 1.1;
                double dist = (0.4 + 0.8 * hash(i, (int) rolls, 62)) * ring * grow;
                double lift = 6.4 * ring * (1f - ring);
                float size = (0.08f + 0.05f * hash(i, (int) rolls, 63)) * grow;
                FxGeometry.boulder(b, cam, new Vec3(standAt.x + Math.cos(a) * dist, floor + 0.08 + lift, standAt.z + Math.sin(a) * dist),
                        size, size * 0.8f, size, 0.35f, rolls + i, a + age, PEACH, CRIMSON, 0.9f * swirl);
            }
        }
    }

    // The spring of light: a helix from the feet up to head height, with a
    // head, fangs and whiskers at its top.
    private static void dragon(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 standAt, Vec3 height, Vec3 look,
            float wide, float age, float glow, float sc, long rolls) {
        // The dragon fades in over 2 ticks from age 0.6 and out between ages 11 and 15.5.
        float dragon = glow * smooth((age - 0.6f) / 2f) * (1f - smooth((age - 11f) / 4.5f));
        if (dragon < 0.01f) return;
        float grip = ease((age - 0.6f) / 3f);
        // The coil's top climbs from 0.3 above the feet to the head point over 3 ticks.
        Vec3 top = standAt.add(0, 0.3, 0).add(height.subtract(standAt.add(0, 0.3, 0)).scale(grip));
        // The coil is at least 0.6 tall, and its turns grow by 0.3 for every block of height.
        double rise = Math.max(0.6, top.y - standAt.y);
        int segs = COIL_NODES;
        double turns = 1.4 + rise * 0.3;
        double spin = age * 0.22;
        double spread = (0.75 + 0.35 * wide) * sc;
        Vec3[] spine = new Vec3[segs];
        float[] core = new float[segs];
        float[] bloom = new float[segs];
        int[] tone = new int[segs];
        int[] deep = new int[segs];
        float[] lit = new float[segs];
        float[] soft = new float[segs];
        for (int i = 0; i < segs; i++) {
            float u = i / (float) (segs - 1);
            double a = spin + u * turns * Math.PI * 2;
            // The helix narrows to 45% of its radius at the top; its centre moves from the frozen
            // feet toward the top point.
            double r = spread * (1.0 - 0.55 * u);
            double cx = standAt.x + (top.x - standAt.x) * u;
            double cz = standAt.z + (top.z - standAt.z) * u;
            spine[i] = new Vec3(cx + Math.cos(a) * r, standAt.y + rise * u, cz + Math.sin(a) * r);
            // The body swells along a sine to full width at 45% of the way up, then tapers to 70%
            // at the head.
            float swell = u < 0.45f ? Mth.sin((float) (Math.PI / 2) * u / 0.45f) : 1f - 0.3f * (u - 0.45f) / 0.55f;
            core[i] = (0.06f + 0.32f * swell) * sc;
            bloom[i] = core[i] * 2.4f;
            // The colour runs crimson to coral up to 85% of the way, then coral to bone at the
            // head.
            tone[i] = u > 0.85f ? FxGeometry.lerpColor(CORAL, BONE, (u - 0.85f) / 0.15f)
                    : FxGeometry.lerpColor(CRIMSON, CORAL, u / 0.85f);
            deep[i] = CRIMSON;
            lit[i] = dragon * (0.45f + 0.5f * u);
            soft[i] = lit[i] * 0.3f;
        }
        // The wide faint strand is drawn first and the bright core over it.
        FxGeometry.strand(b, cam, L, U, spine, bloom, deep, soft);
        FxGeometry.strand(b, cam, L, U, spine, core, tone, lit);

        // The head at the top of the coil: a snout, fangs and whiskers.
        Vec3 snout = spine[segs - 1];
        // The head's aim is taken from two nodes back, which steadies it against the last short
        // segment.
        Vec3 aim = snout.subtract(spine[segs - 3]);
        aim = aim.lengthSqr() < 1e-6 ? look : aim.normalize();
        Vec3 skew = perpendicular(aim);
        // nap is square to the aim and the sideways direction, with UP as the fallback.
        Vec3 nap = aim.cross(skew);
        nap = nap.lengthSqr() < 1e-6 ? UP : nap.normalize();
        FxGeometry.plate(b, cam, snout, aim, nap, 0.2f * sc, 0.38f * sc, 0.08f * sc, 6, CORAL, BONE, 0.95f * dragon);
        // A fang and a whisker on each side; s flips them across the snout.
        for (int s : new int[]{-1, 1}) {
            Vec3 fangBase = snout.add(nap.scale(s * 0.1 * sc));
            Vec3 fangTip = snout.add(aim.scale(0.5 * sc)).add(nap.scale(s * 0.04 * sc));
            FxGeometry.fang(b, cam, fangBase, fangTip, nap.scale(-s * 0.08 * sc), 0.06f * sc, BONE, 0.9f * dragon);
            Vec3[] whisker = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                // Each whisker point sways more the further it is from the snout.
                double lift = Math.sin(age * 0.6 + i * 1.3 + s) * 0.08 * i * sc;
                whisker[i] = snout.add(aim.scale(0.1 * sc - 0.22 * i * sc))
                        .add(skew.scale(s * (0.1 + 0.12 * i) * sc))
                        .add(nap.scale(lift));
            }
            FxGeometry.ribbon(b, cam, L, U, whisker, 0.06f * sc, 0.01f * sc, CORAL, PEACH, 0.8f * dragon, 0.1f * dragon);
        }
    }

    // =====================  Final Bell  =====================
    // A bell drops over the target and swings; a strike hits its side, it rings,
    // and a shock spreads over the ground, rattling whatever stands in it.
    private static void finalBell(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        // Cast alpha and scene as in jabCross.
        Scene view = scene(sc, age);
        if (view == null) return;
        float glow = glare(p, fade);
        if (glow < 0.01f) return;
        int target = FxAbilities.TARGET_ID_LIVE;
        Entity foe = foe(view.level(), target, origin);
        Mark struck = foe != null
                ? mark(target, 9, view.born(), foe.getPosition(view.sub()), false, foe.getBbHeight(), foe.getBbWidth())
                : mark(target, 9, view.born(), origin.add(forward(yaw).scale(1.8 * sc)), false, 1.8f, 0.6f);
        Vec3 strikeAt = struck.pos();
        float srcTall = struck.tall();
        // Width is at least 0.6, so grow is at least 1.
        float srcWide = Math.max(0.6f, struck.wide());
        float grow = srcWide / 0.6f;
        double ground = floorUnder(view.level(), strikeAt.x, strikeAt.y, strikeAt.z);
        // The shock reaches 7 plus half the target's width; the cull box covers that radius plus
        // one.
        double stroke = 7.0 + srcWide * 0.5;
        if (!FxGeometry.visible(strikeAt.x - stroke - 1, ground - 1, strikeAt.z - stroke - 1, strikeAt.x + stroke + 1, strikeAt.y + srcTall + 4.0 * grow, strikeAt.z + stroke + 1)) return;
        // The horizontal direction from caster to strike; the bell swings along it.
        Vec3 how = flat(strikeAt.subtract(origin), forward(yaw));
        Vec3 side = leftOf(how);
        // The bell fades in over 1 tick and out between ages 24 and 34.
        float peak = glow * smooth(age / 1f) * (1f - smooth((age - 24f) / 10f));

        // The bell drops into place above the target and swings on its pivot
        // once struck, the swing dying away.
        double drop = 2.5 * (1f - ease(age / 2f));
        // The bell drops from 2.5 above its rest to 1.75·grow over the target's head over 2 ticks.
        Vec3 mount = strikeAt.add(0, srcTall + 1.75 * grow + drop, 0);
        // left counts the ticks since the strike at age 2.
        float left = age - 2f;
        // A damped swing: 0.42·e^(−0.11·left)·sin(0.6·left). At left = 2.6, sin is about 1 and the
        // decay about 0.75, giving 0.315 radians.
        double swayA = left > 0 ? 0.42 * Math.exp(-left * 0.11) * Math.sin(left * 0.6) : 0.0;
        // The mouth points down, tilted toward the strike direction by the swing angle.
        Vec3 face = DOWN.scale(Math.cos(swayA)).add(how.scale(Math.sin(swayA)));
        if (peak > 0.01f) {
            bell(b, cam, mount, face, how, side, grow, swayA, peak, FxAbilities.ANCHOR_ID_LIVE * 61L);
        }

        // The strike: a streak from the caster to the side of the bell.
        Vec3 rim = mount.add(face.scale(0.95 * grow)).subtract(how.scale(0.75 * grow));
        // The strike point is on the bell's caster side near its mouth. The streak fades out
        // between ages 3 and 6.
        float blow = glow * (1f - smooth((left - 1f) / 3f));
        if (blow > 0.01f) {
            // In the own view the streak starts 1.5 ahead at 55% height.
            Vec3 armStart = view.own() ? origin.add(0, view.tall() * 0.55, 0).add(how.scale(1.5))
                    : origin.add(0, view.tall() * 0.74, 0);
            // The streak's head reaches the rim at age 2, when the strike lands; its tail trails
            // 0.6 behind.
            float reach = ease(age / 2f);
            Vec3 head = armStart.add(rim.subtract(armStart).scale(reach));
            Vec3 tail = armStart.add(rim.subtract(armStart).scale(Math.max(0f, reach - 0.6f)));
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{tail, head}, 0.1f * sc, 0.55f * sc, CRIMSON, BONE, 0.1f * blow, 0.9f * blow);
        }
        // The strike flash widens and fades over 4 ticks after the hit.
        float impact = left / 4f;
        if (impact >= 0 && impact <= 1) {
            float f = glow * (1f - impact);
            FxGeometry.disc(b, cam, rim, how.scale(-1), (0.3f + 1.0f * ease(impact)) * grow, 16, BONE, BRASS, 0.9f * f, 0);
            FxGeometry.puff(b, cam, L, U, rim.x, rim.y, rim.z, (0.6f + 0.8f * impact) * grow, BRASS_HI, BRASS, 0.5f * f, 14);
        }
        // Ringing lines on both sides of the bell after the strike.
        if (left > 0 && peak > 0.01f) {
            // The ringing lines centre on the bell's mouth.
            ringLines(b, cam, L, U, mount.add(face.scale(1.0 * grow)), face, side, grow, left, peak);
        }

        // Two shock shells spreading over the ground, then a ring at their edge.
        Vec3 under = new Vec3(strikeAt.x, ground, strikeAt.z);
        // Two shells leave 2.5 ticks apart, each spreading over 5.5 ticks; the second is fainter.
        for (int k = 0; k < 2; k++) {
            float front = (left - k * 2.5f) / 5.5f;
            if (front < 0 || front > 1) continue;
            float a = glow * (k == 0 ? 0.55f : 0.35f) * (1f - front);
            // Each shell's radius eases out to the full shock radius.
            float spread = (float) (stroke * ease(front));
            FxGeometry.sphereBand(b, cam, under, UP, spread, 0f, 1.4451327f, 6, 30, BRASS, BRASS_HI, a, a * 0.2f);
        }
        // The ground ring appears after the first shell has nearly spread (left 4.4 to 5.9) and
        // fades between ages 16 and 24.
        float crack = glow * smooth((left - 4.4f) / 1.5f) * (1f - smooth((age - 16f) / 8f));
        if (crack > 0.01f) {
            FxGeometry.ring(b, cam, under.x, ground + 0.06, under.z, (float) stroke, 0.35f, BRASS, 0.75f * crack, 72);
        }

        // Every other target is rattled when the shock reaches it: the farther
        // out it stands, the later the hit.
        for (Entity near : AuraProcFx.targets()) {
            // The struck target itself is not rattled.
            if (near.getId() == target) continue;
            Vec3 at = near.getPosition(view.sub());
            double dist = Math.sqrt((at.x - strikeAt.x) * (at.x - strikeAt.x) + (at.z - strikeAt.z) * (at.z - strikeAt.z));
            // Distance to the entity's near edge, not its centre.
            dist -= near.getBbWidth() * 0.5;
            double frac = Mth.clamp(dist / stroke, 0.0, 0.999);
            // The first shell reaches fraction frac of its radius when ease(front) = frac, that is
            // at front = 1 − ∛(1 − frac). That gives age 2 + 5.5·(1 − ∛(1 − frac)); at half
            // radius, about age 3.13.
            float hit = 2.0f + (float) ((1.0 - Math.cbrt(1.0 - frac)) * 5.5);
            // Each rattle plays over 6 ticks from the moment the shell reaches it.
            rattle(b, cam, L, U, near, (age - hit) / 6.0f, glow, age, view.sub());
        }
    }

    // The bell: yoke, crown, barrel, lip and a clapper that trails its swing.
    private static void bell(VertexConsumer b, Vec3 cam, Vec3 mount, Vec3 face, Vec3 how, Vec3 side, float grow, double swayA, float peak, long seed) {
        // The crown's axis points away from the mouth.
        Vec3 top = face.scale(-1);
        // The crown sits 0.5 and the mouth 1.4 along the face direction from the mount; the lip
        // adds 0.12.
        Vec3 shoulder = mount.add(face.scale(0.5 * grow));
        Vec3 rim = mount.add(face.scale(1.4 * grow));
        // A short yoke across the mount, along the side direction.
        FxGeometry.cylinder(b, cam, mount.subtract(side.scale(0.25 * grow)), mount.add(side.scale(0.25 * grow)), 0.07f * grow, 0.07f * grow, 6, BRASS_DEEP, BRASS, 0.8f * peak, 0.8f * peak);
        FxGeometry.sphereBand(b, cam, shoulder, top, 0.5f * grow, 0f, (float) (Math.PI / 2), 3, 14, BRASS, BRASS_HI, 0.75f * peak, 0.85f * peak);
        FxGeometry.cylinder(b, cam, shoulder, rim, 0.5f * grow, 0.98f * grow, 16, BRASS_HI, BRASS, 0.55f * peak, 0.75f * peak);
        FxGeometry.cylinder(b, cam, rim, rim.add(face.scale(0.12 * grow)), 0.98f * grow, 1.08f * grow, 16, BRASS, BRASS_DEEP, 0.85f * peak, 0.85f * peak);
        // The clapper swings opposite the bell at 60% of its angle, so it trails the swing.
        double tongueA = -swayA * 0.6;
        Vec3 tongueDir = DOWN.scale(Math.cos(tongueA)).add(how.scale(Math.sin(tongueA)));
        Vec3 ball = shoulder.add(tongueDir.scale(0.85 * grow));
        FxGeometry.cylinder(b, cam, shoulder, ball, 0.04f * grow, 0.04f * grow, 5, BRASS_DEEP, BRASS, 0.7f * peak, 0.7f * peak);
        FxGeometry.boulder(b, cam, ball, 0.16f * grow, 0.16f * grow, 0.16f * grow, 0.2f, seed, 0, BRASS_HI, BRASS_DEEP, 0.9f * peak);
    }

    // The ringing: on each side of the bell, two curved lines that move outward
    // and fade, repeating, while the whole dies away over time.
    private static void ringLines(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 center, Vec3 face, Vec3 side, float grow, float left, float peak) {
        // The ringing dies away as e^(−0.08·left).
        float decay = (float) Math.exp(-left * 0.08);
        for (int s : new int[]{-1, 1}) {
            for (int k = 0; k < 2; k++) {
                // Two lines per side, half a cycle apart on a 3-tick cycle, each fading as it
                // moves out.
                float f = (left / 3f + k * 0.5f) % 1f;
                float f1 = peak * decay * (1f - f);
                if (f1 < 0.02f) continue;
                // Each line moves out from 1.25 to 1.85 times grow from the centre.
                double reach = (1.25 + 0.6 * f) * grow;
                Vec3[] pts = new Vec3[5];
                for (int i = 0; i < 5; i++) {
                    // Five points from −1 to 1 along the face; the middle bows out 0.18·grow
                    // further, giving the curve.
                    double ang = ((i - 2) / 2.0);
                    pts[i] = center.add(side.scale(s * (reach + 0.18 * grow * (1 - ang * ang)))).add(face.scale(ang * 0.45 * grow));
                }
                FxGeometry.ribbon(b, cam, L, U, pts, 0.14f * grow, 0.14f * grow, BRASS_HI, BRASS, 0.85f * f1, 0.85f * f1);
            }
        }
    }

    // The shock reaching an entity: shaking streaks around it and a puff at its
    // chest, fading over k from 0 to 1.
    private static void rattle(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity e, float k, float glow, float age, float sub) {
        // Outside its 0..1 window the rattle is not drawn.
        if (k < 0 || k > 1) return;
        float a = glow * (1f - k);
        Vec3 fe = e.getPosition(sub);
        float foeTall = e.getBbHeight();
        float foeWide = Math.max(0.5f, e.getBbWidth());
        for (int i = 0; i < 3; i++) {
            // Three streaks about 120° apart around the entity, jittered by its id.
            double a2 = i * 2.094 + hash(i, e.getId(), 71) * 0.8;
            // The shake swings ±0.12 and dies away as k runs to 1.
            double jit = Math.sin(age * 5.5 + i * 1.7) * 0.12 * (1f - k);
            Vec3 bot = fe.add(Math.cos(a2) * (foeWide * 0.75 + jit), foeTall * 0.1, Math.sin(a2) * (foeWide * 0.75 + jit));
            Vec3 mid = fe.add(Math.cos(a2) * (foeWide * 0.75 - jit), foeTall * 0.5, Math.sin(a2) * (foeWide * 0.75 - jit));
            Vec3 top = fe.add(Math.cos(a2) * (foeWide * 0.75 + jit), foeTall * 0.95, Math.sin(a2) * (foeWide * 0.75 + jit));
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{bot, mid, top}, 0.18f, 0.08f, BRASS, BRASS_HI, 0.85f * a, 0.45f * a);
        }
        Vec3 chest = chest(e, sub);
        FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, (0.5f + 0.5f * k) * foeWide, BRASS_HI, BRASS, 0.6f * a, 14);
    }

    // =====================  Eye of the Storm  =====================
    // Spiral arms of wind gathering in toward the caster, then, when not seen
    // from the caster's own view, a calm column narrowing over them.
    private static void eyeOfTheStorm(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        // Cast alpha and scene as in jabCross.
        Scene view = scene(sc, age);
        if (view == null) return;
        float glow = glare(p, fade);
        if (glow < 0.01f) return;
        double ground = floorUnder(view.level(), origin.x, origin.y, origin.z);
        // Stores an empty hold under salt 3 so that eyeOfTheStormHold can read when the cast
        // began. It is stored before the cull.
        remember(FxAbilities.ANCHOR_ID_LIVE, 3, new int[0], view.born());
        // The cull box is a fixed 9 out and 5.5 up from the floor.
        if (!FxGeometry.visible(origin.x - 9, ground - 1, origin.z - 9, origin.x + 9, ground + 5.5, origin.z + 9)) return;

        int rolls = FxAbilities.ANCHOR_ID_LIVE * 67;
        double spread = 8.0;
        double wall = 2.3 * sc;
        // The arms draw in over 14 ticks.
        float pull = ease(age / 14f);

        // Seven spiral arms, drawn in from the outer radius to the wall.
        float arena = glow * smooth(age / 2f) * (1f - smooth((age - 14f) / 8f));
        // The arms fade in over 2 ticks and out between ages 14 and 22.
        if (arena > 0.01f) {
            // The arms' outer end shrinks from 8 blocks in to the wall radius.
            double in = wall + (spread - wall) * (1f - pull);
            int segs = 10;
            for (int i = 0; i < 7; i++) {
                // Seven arms evenly spaced, hashed a little apart and turning 0.09 radians per
                // tick.
                double ang = i * (Math.PI * 2 / 7) + hash(i, rolls, 1) * 0.4 + age * 0.09;
                Vec3[] cloud = new Vec3[segs];
                float[] widths = new float[segs];
                int[] cols = new int[segs];
                float[] alph = new float[segs];
                for (int j = 0; j < segs; j++) {
                    float fr = j / (float) (segs - 1);
                    double r = wall + (in - wall) * fr;
                    // Each arm twists 2.2 radians from wall to outer end. It sits highest at the
                    // wall and rises more as the pull completes.
                    double a = ang + fr * 2.2;
                    double y = ground + 0.25 + (1.4 - 1.1 * fr) * (0.6 + 0.4 * pull) * sc;
                    cloud[j] = new Vec3(origin.x + Math.cos(a) * r, y, origin.z + Math.sin(a) * r);
                    widths[j] = (0.55f - 0.4f * fr) * sc;
                    cols[j] = FxGeometry.lerpColor(PEACH, STORM, fr);
                    alph[j] = arena * 0.8f * (1f - 0.7f * fr);
                }
                FxGeometry.softStrand(b, cam, L, U, cloud, widths, cols, alph);
                // The core strand is 22% as wide as the soft one.
                FxGeometry.strand(b, cam, L, U, cloud, scaled(widths, 0.22f), cols, alph);
            }
        }

        // The calm column, shrinking from the wall radius down to a narrow core.
        float charge = glow * smooth((age - 6f) / 4f) * (1f - smooth((age - 24f) / 10f));
        // The column fades in between ages 6 and 10 and out between 24 and 34. Its radius narrows
        // from the wall to 0.6 times the scale between ages 6 and 20, and it is drawn only for
        // others.
        float clear = (float) (wall - (wall - 0.6 * sc) * ease((age - 6f) / 14f));
        if (charge > 0.01f && !view.own()) {
            FxGeometry.cylinder(b, cam, new Vec3(origin.x, ground + 0.05, origin.z), new Vec3(origin.x, ground + 4.6 * sc, origin.z), clear, clear * 0.9f, 20, BONE, MIST, 0.45f * charge, 0f);
        }
    }

    /**
     * The Eye of the Storm being held, painted once per frame: four ridges spiralling out over the ground
     * around the caster, five fists riding trails that climb from the floor, and, with the body shown, a
     * soft column at the centre. The ridges form over the first moments of the hold and flicker as it ends.
     */
    static void eyeOfTheStormHold(SustainFrame f) {
        Entity e = f.body();
        Vec3 at = f.at();
        float h = e.getBbHeight();
        // Sizes scale with width against 0.6, at least 1.
        float w = Math.max(0.6f, e.getBbWidth()) / 0.6f;
        // the outer curtain edge, in blocks
        double rOuter = 3.9 * w;
        // The cull box reaches one past the outer radius.
        if (!FxGeometry.visible(at.x - rOuter - 1, at.y - 2.0, at.z - rOuter - 1,
                at.x + rOuter + 1, at.y + h + 1.5, at.z + rOuter + 1)) return;
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        float charge = f.strength();
        float wind = f.ending();
        float t = f.clock();
        // A pulse brightens everything by up to 35%, which dies away as e^(−sincePulse/2.5).
        float surge = 1f + 0.35f * (float) Math.exp(-f.sincePulse() / 2.5f);
        // As the hold ends, the strength flickers down to as little as 50%.
        float spin = charge * (1f - 0.5f * wind * (0.5f + 0.5f * Mth.sin(t * 1.9f)));
        Hold hold = held(e.getId(), 3);
        // Ticks since the cast's hold was stored; with no hold it is STORM_FORMED.
        double held = hold == null ? STORM_FORMED : f.level().getGameTime() + f.partialTick() - hold.born();
        // The ridges form between 8 and 16 ticks after the cast. Outside the held window they are
        // at full strength.
        float form = held > -3.0 && held < STORM_FORMED ? smooth((float) (held - 8.0) / 8.0f) : 1f;
        float amount = spin * form;
        if (amount < 0.01f) return;
        double ground = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        // With no floor found, the caster's own height is used.
        if (Double.isNaN(ground)) ground = at.y;
        // with the body shown the curtain starts a block out; otherwise it clears the body at the floor
        double rInner = f.bodyShown() ? 1.0 * w : clearAtFloor(h) + 0.35;
        // four ridges spiralling from the inner to the outer radius; the twist loosens as the hold ends
        int zs = 11;
        // Each ridge twists 2 radians outward, loosening to 0.8 at full ending.
        double sway = 2.0 - 1.2 * wind;
        for (int tier = 0; tier < 4; tier++) {
            // Four ridges a quarter turn apart, drifting 0.03 radians per tick.
            double base = tier * (Math.PI / 2) + t * 0.03;
            Vec3 A = null;
            float au = 0f;
            for (int i = 0; i < zs; i++) {
                float u = i / (zs - 1f);
                // the ridge thins and fades as it spirals outward
                double rr = rInner + (rOuter - rInner) * u;
                // The angle falls behind the base as the radius grows, which gives the spiral.
                double ang = base - sway * u;
                double x = at.x + Math.cos(ang) * rr;
                double z = at.z + Math.sin(ang) * rr;
                // Each point follows the terrain; a missing floor breaks the ridge there.
                double y = SustainKit.groundNear(f.level(), x, ground, z);
                Vec3 B = Double.isNaN(y) ? null : new Vec3(x, y + 0.02, z);
                // A span is drawn only between two found floor points less than 0.6 apart in
                // height, so ridges do not climb walls.
                if (A != null && B != null && Math.abs(B.y - A.y) < 0.6) {
                    Vec3 side = perpendicular(B.subtract(A));
                    // Each end's alpha fades by 55% toward the outer radius, capped at 1.
                    float a0 = Math.min(1f, 0.8f * amount * surge * (1f - 0.55f * au));
                    float a1 = Math.min(1f, 0.8f * amount * surge * (1f - 0.55f * u));
                    FxGeometry.ridgeSpan(b, cam, A, B, side.scale((0.34 - 0.16 * au) * w),
                            side.scale((0.34 - 0.16 * u) * w), UP.scale((0.15 - 0.06 * au) * w),
                            UP.scale((0.15 - 0.06 * u) * w), PEACH, STORM_DEEP, a0, a1);
                }
                A = B;
                au = u;
            }
        }
        // five fists circling the caster, each at the head of a trail that climbs from the floor
        double stoneRing = 2.3 * w;
        float stoneIn = amount * (1f - 0.6f * wind);
        int stoneTrail = 8;
        for (int stone = 0; stone < 5; stone++) {
            // Each fist's angle is evenly spaced, hashed by the body id and circling at 0.12
            // radians per tick.
            double seed = stone * (Math.PI * 2 / 5) + hash(stone, e.getId(), 131) * 0.7 + t * 0.12;
            // The ring radius wobbles by 0.15·w.
            double reach = stoneRing + 0.15 * w * Math.sin(t * 0.21 + stone * 1.3);
            // how far up the body the fists ride
            double line = f.bodyShown() ? 0.55 : 0.28;
            // The fist height bobs by 12% of the height and drops by half the ride line at full
            // ending.
            double headY = at.y + h * (line + 0.12 * Math.sin(t * 0.17 + stone * 2.1) - 0.5 * line * wind);
            Vec3[] pts = new Vec3[stoneTrail];
            float[] w0 = new float[stoneTrail];
            float[] w1 = new float[stoneTrail];
            int[] c0 = new int[stoneTrail];
            int[] c1 = new int[stoneTrail];
            float[] a0 = new float[stoneTrail];
            float[] a1 = new float[stoneTrail];
            for (int i = 0; i < stoneTrail; i++) {
                float u = i / (stoneTrail - 1f);
                // The trail sweeps 1.1 radians back along the circle behind its fist.
                double ang = seed - (1f - u) * 1.1;
                // the trail climbs from the floor up to the fist
                double y = ground + 0.15 + (headY - ground - 0.15) * u;
                // The trail climbs from 0.15 above the floor to the fist.
                pts[i] = new Vec3(at.x + Math.cos(ang) * reach, y, at.z + Math.sin(ang) * reach);
                // The trail widens toward the fist; the soft strand is 2.6 times the core.
                w0[i] = (0.05f + 0.30f * u) * w;
                w1[i] = w0[i] * 2.6f;
                c0[i] = FxGeometry.lerpColor(STORM, CORAL, u);
                c1[i] = STORM;
                a0[i] = Math.min(1f, stoneIn * surge * 0.75f * u);
                a1[i] = a0[i] * 0.3f;
            }
            FxGeometry.strand(b, cam, f.L(), f.U(), pts, w1, c1, a1);
            FxGeometry.strand(b, cam, f.L(), f.U(), pts, w0, c0, a0);
            // The fist points along the circle's tangent and faces outward.
            Vec3 along = new Vec3(-Math.sin(seed), 0, Math.cos(seed));
            Vec3 side = new Vec3(Math.cos(seed), 0, Math.sin(seed));
            fist(b, cam, f.L(), f.U(), pts[stoneTrail - 1], along, side, 0.18f * w,
                    e.getId() * 5L + stone, Math.min(1f, stoneIn * 0.95f));
        }
        // a soft column at the eye, from the floor to above the head
        if (f.bodyShown()) {
            // Four points from 0.1 above the floor to 1.2 above the head, narrowing and fading to
            // 0 at the top.
            Vec3[] col = new Vec3[4];
            for (int i = 0; i < col.length; i++) {
                col[i] = new Vec3(at.x, ground + 0.1 + (h + 1.2) * i / (col.length - 1), at.z);
            }
            float ca = 0.25f * amount;
            FxGeometry.softStrand(b, cam, f.L(), f.U(), col,
                    new float[]{1.1f * w, 1.0f * w, 0.9f * w, 0.6f * w},
                    new int[]{MIST, BONE, BONE, MIST},
                    new float[]{ca, ca, ca * 0.8f, 0f});
        }
    }

    /**
     * The Skyfall fist: the launch at the takeoff spot, the fist swelling above the caster (ahead of them
     * for the own cast) and its dive to the ground, with loose stones lifting around as it charges.
     */
    private static void skyfallFist(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 ctr, float yaw, float w, float edge, float cool, float held) {
        // Cast alpha and scene as in jabCross.
        Scene scene = scene(w, held);
        if (scene == null) return;
        float charge = glare(edge, cool);
        if (charge < 0.01f) return;
        // The takeoff spot is the caster's position at the first frame (salt 7, keyed by the
        // caster).
        Vec3 over = mark(FxAbilities.ANCHOR_ID_LIVE, 7, scene.born(), ctr).pos();
        double floor = floorUnder(scene.level(), over.x, over.y, over.z);
        // The cull and stone radius is the blast radius capped at 7.
        double rim = Math.min(skyfallRadius(), 7.0);
        // The cull box reaches 7 above the caster's head to include the raised fist.
        if (!FxGeometry.visible(over.x - rim - 2, floor - 1.0, over.z - rim - 2,
                over.x + rim + 2, ctr.y + scene.tall() + 7.0, over.z + rim + 2)) return;
        int fSeed = FxAbilities.ANCHOR_ID_LIVE * 71;
        Vec3 facing = forward(FxAbilities.ANCHOR_YAW_LIVE);
        Vec3 left = leftOf(facing);
        // the launch burst at the takeoff spot
        launch(b, cam, L, U, over, floor, held, charge, fSeed);
        // the trail from the takeoff up to the caster while rising
        float climb = charge * smooth(held / 2f) * (1f - smooth((held - 6f) / 6f));
        // The trail fades in over 2 ticks and out between ages 6 and 12. It is drawn only while
        // the caster is more than 0.5 above the floor.
        if (climb > 0.01f && ctr.y - floor > 0.5) {
            Vec3 haloTop = new Vec3(over.x, floor + 0.20, over.z);
            Vec3 ctrClear = ctr.add(0, 0.10, 0);
            Vec3[] tail = new Vec3[]{haloTop,
                    haloTop.add(ctrClear.subtract(haloTop).scale(0.5)), ctrClear};
            FxGeometry.softStrand(b, cam, L, U, tail,
                    new float[]{0.90f * w, 0.60f * w, 0.30f * w},
                    new int[]{OCHRE, CORAL, BONE},
                    new float[]{0.50f * climb, 0.60f * climb, 0.30f * climb});
        }
        // The fist gathers between ages 5 and 25.
        float gather = ease((held - 5f) / 20f);
        // Its size grows from 0.5 to 2.1 times w.
        float size = (0.50f + 1.5999999f * gather) * w;
        // The fist hangs above the head, clear of it by 0.4·w plus 1.05 of its size.
        Vec3 hand = ctr.add(0, scene.tall() + 0.40 * w + size * 1.05, 0);
        // the own cast holds the fist ahead of the caster, out of the way of the view
        if (scene.own()) hand = hand.add(facing.scale(1.7 + size * 1.2));
        // In the own view the fist is held ahead of the caster. The floor is searched under the
        // fist's column near the caster's height.
        double floorY = floorUnder(scene.level(), hand.x, ctr.y, hand.z);
        // wrist is the landing point, resting 0.55 of the fist's size above that floor.
        Vec3 wrist = new Vec3(hand.x, floorY + 0.55f * size, hand.z);
        // The dive eases from the hanging point to the floor between ages 27 and 30.
        float drop = ease((held - 27f) / 3f);
        Vec3 fist = hand.add(wrist.subtract(hand).scale(drop));
        // The fist fades in between ages 5 and 8 and out between 30 and 31.5.
        float fa = charge * smooth((held - 5f) / 3f) * (1f - smooth((held - 30f) / 1.5f));
        // While still hanging, wind coils in; once the dive starts, a column replaces it.
        if (drop <= 0f) {
            // aloft: four wind streams coil in toward the fist
            float windA = fa * (1f - smooth((held - 30f + 3f + 1f) / 2f));
            // The wind fades out between ages 26 and 28, before the dive.
            for (int s = 0; s < 4; s++) {
                int zs = 7;
                Vec3[] pts = new Vec3[zs];
                for (int i = 0; i < zs; i++) {
                    float u = i / (zs - 1f);
                    // Four streams turn at 0.35 radians per tick. Each spirals in by 2.4 radians
                    // from 2.4·w outside the fist and 1.2·w above it.
                    double ang = held * 0.35 + s * (Math.PI / 2) + u * 2.4;
                    double rr = size * 1.05 + 2.4 * (1f - u) * w;
                    pts[i] = fist.add(Math.cos(ang) * rr, (1f - u) * 1.2 * w,
                            Math.sin(ang) * rr);
                }
                FxGeometry.ribbon(b, cam, L, U, pts, 0.08f * w, 0.45f * w, CRIMSON,
                        BONE, 0.15f * windA, 0.80f * windA);
            }
        } else {
            // diving: a broad column from where the fist hung down to where it is now
            float bw = charge * (1f - smooth((held - 30f) / 4f));
            // The column fades between ages 30 and 34 and is drawn only once the fist has moved
            // more than 0.2.
            if (bw > 0.01f && hand.distanceTo(fist) > 0.2) {
                FxGeometry.ribbon(b, cam, L, U, new Vec3[]{hand, fist}, 4.2f * w, 5.4f * w,
                        CRIMSON, BONE, 0.12f * bw, 0.35f * bw);
                FxGeometry.cylinder(b, cam, hand, fist, 1.5f * w, 0.85f * size, 16,
                        CRIMSON, CORAL, 0.5f * bw, 0.75f * bw);
            }
        }
        // The fist always points down, with a tighter glow factor of 1.2.
        fist(b, cam, L, U, fist, DOWN, left, size, fSeed, fa, 1.2f);
        // loose stones lifting off the ground around the caster while the fist gathers
        float sa = charge * smooth((held - 8f) / 12f) * (1f - smooth((held - 30f) / 2f));
        // The stones lift between ages 8 and 20 and settle between 30 and 32.
        if (sa > 0.01f) {
            for (int i = 0; i < 12; i++) {
                double ang = hash(i, fSeed, 81) * Math.PI * 2;
                // The square root of the hash spreads the stones evenly by area between 1.2 and
                // the rim.
                double rr = 1.2 + (rim - 1.2) * Math.sqrt(hash(i, fSeed, 82));
                double x = ctr.x + Math.cos(ang) * rr;
                double z = ctr.z + Math.sin(ang) * rr;
                // Each stone sits on the floor found at its spot and is skipped where there is
                // none.
                double y = SustainKit.groundNear(scene.level(), x, floor, z);
                if (Double.isNaN(y)) continue;
                // each stone rises with the charge and bobs slightly
                double heave = (0.10 + 0.35 * hash(i, fSeed, 83)) * sa
                        + 0.03 * Math.sin(held * 4.7 + i);
                // Each stone rises 0.10 to 0.45 with the charge and bobs by 0.03.
                float sz = 0.09f + 0.07f * hash(i, fSeed, 84);
                FxGeometry.boulder(b, cam, new Vec3(x, y + sz + heave, z), sz, sz * 0.8f, sz, 0.35f, fSeed * 3L + i, ang + held * 0.2, PEACH, CRIMSON, 0.85f * sa);
            }
        }
    }

    /**
     * The takeoff burst: dust jets shooting up, rock chips thrown out in a short arc and a puff of dust.
     */
    private static void launch(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 spot, double floor,
                               float held, float charge, int seed) {
        // The burst fades out between ages 5 and 10.
        float a = charge * (1f - smooth((held - 5f) / 5f));
        if (a < 0.01f) return;
        // The jets shoot up over 4 ticks to 1.4 to 2.6 blocks; each spans from 40% of its height
        // to the top.
        float rise = ease(held / 4f);
        for (int i = 0; i < 6; i++) {
            double ang = hash(i, seed, 91) * Math.PI * 2;
            // The square root spreads the jet roots evenly by area within 0.65.
            double rr = 0.65 * Math.sqrt(hash(i, seed, 92));
            Vec3 foot = new Vec3(spot.x + Math.cos(ang) * rr, floor + 0.05, spot.z + Math.sin(ang) * rr);
            double up = (1.4 + 1.2 * hash(i, seed, 93)) * rise;
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{foot.add(0, up * 0.4, 0), foot.add(0, up, 0)},
                    0.22f, 0.05f, BONE, CRIMSON, 0.85f * a, 0.2f * a);
        }
        // t runs to 1 over 9 ticks and drives the chips and the dust.
        float t = Math.min(1f, held / 9f);
        for (int c = 0; c < 5; c++) {
            double ang = c * 1.3 + hash(c, seed, 94) * 1.1;
            double out = (0.5 + 1.0 * hash(c, seed, 95)) * t * 2.0;
            // The chips fly out 1 to 3 blocks on a 7.2·t(1 − t) arc, peaking at 1.8 at 4.5 ticks.
            double up = 7.2 * t * (1f - t);
            float sz = 0.09f + 0.06f * hash(c, seed, 96);
            FxGeometry.boulder(b, cam,
                    new Vec3(spot.x + Math.cos(ang) * out, floor + 0.08 + up, spot.z + Math.sin(ang) * out), sz,
                    sz * 0.8f, sz, 0.35f, seed * 7L + c, ang + held, PEACH, CRIMSON, 0.9f * a);
        }
        FxGeometry.puff(b, cam, L, U, spot.x, floor + 0.3, spot.z, 0.8f + 0.7f * t, OCHRE, PEACH,
                0.5f * a, 14);
    }

    /**
     * The Skyfall impact: the fist planted in the ground, slabs heaved around it, debris thrown out,
     * fissures, a shockwave ring racing across the ground and a geyser under each target.
     */
    private static void skyfallImpact(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 ctr, float yaw, float w, float edge, float cool, float held) {
        // Cast alpha and scene as in jabCross.
        Scene scene = scene(w, held);
        if (scene == null) return;
        float charge = glare(edge, cool);
        if (charge < 0.01f) return;
        double floor = floorUnder(scene.level(), ctr.x, ctr.y, ctr.z);
        // culled on the blast's reach at ground level
        double rim = skyfallRadius();
        // The blast is treated as a sphere of radius rim around the impact point. At floor level
        // its reach is √(rim² − rise²), at least 1: with rim 12 and rise 5, about 10.9.
        double centreRise = Math.max(0.0, ctr.y - floor);
        double r = Math.sqrt(Math.max(1.0, rim * rim - centreRise * centreRise));
        if (!FxGeometry.visible(ctr.x - r - 1, floor - 1.0, ctr.z - r - 1,
                ctr.x + r + 1, ctr.y + 3.0, ctr.z + r + 1)) return;
        // one seed for the whole crater, taken from its position
        Vec3 center = new Vec3(ctr.x, floor, ctr.z);
        // The seed comes from the impact position in eighths of a block, so each frame of the same
        // impact draws the same crater.
        int cSeed = Mth.floor(ctr.x * 8) * 73856093 ^ Mth.floor(ctr.y * 8) * 19349663
                ^ Mth.floor(ctr.z * 8) * 83492791;
        // k runs from 0 to 1 over the strike archetype's duration and drives the crater's growth
        // and fade.
        float k = Math.min(1f, held / Fx.Archetype.STRIKE.duration);
        float slow = 1f - k;
        // the fist planted in the ground; for the own cast it lands ahead of the caster
        float fsc = 2.1f * w;
        // In the own view the fist lands 1.7 plus 1.2 of its size ahead, on the floor there.
        Vec3 fc = center;
        if (scene.own()) {
            Vec3 fh = center.add(forward(yaw).scale(1.7 + fsc * 1.2));
            double fg = floorUnder(scene.level(), fh.x, ctr.y, fh.z);
            fc = new Vec3(fh.x, fg, fh.z);
        }
        // The planted fist fades between ages 2 and 5.
        float sclk = charge * (1f - smooth((held - 2f) / 3f));
        fist(b, cam, L, U, fc.add(0, 0.55f * fsc, 0), DOWN, leftOf(forward(yaw)),
                    fsc, cSeed, sclk, 1.2f);
        // The impact disc widens around the fist as k eases to 1.
        FxGeometry.disc(b, cam, fc.add(0, 0.05, 0), UP, fsc * 1.1f + 1.2f * ease(k) * w, 20,
                    BONE, CRIMSON, 0.85f * slow * charge, 0f);
        // slabs heaved up in a ring around the fist
        for (int g = 0; g < 7; g++) {
            // Seven slabs at hashed angles just outside the fist, each on the floor at its spot.
            double ang = hash(g, cSeed, 101) * Math.PI * 2;
            double rr = fsc * 0.95 + (0.3 + 1.6 * hash(g, cSeed, 102)) * w;
            double x = center.x + Math.cos(ang) * rr, z = center.z + Math.sin(ang) * rr;
            double y = SustainKit.groundNear(scene.level(), x, floor, z);
            if (Double.isNaN(y)) continue;
            // Each slab heaves 0.10 to 0.40 over 1.5 ticks.
            double heave = (0.10 + 0.30 * hash(g, cSeed, 103)) * Math.min(1f, held / 1.5f);
            FxGeometry.boulder(b, cam, new Vec3(x, y + heave, z), 0.50f*w, 0.13f*w, 0.35f*w,
                    0.3f, cSeed * 5L + g, ang + hash(g, cSeed, 104), OCHRE,
                    BLOOD, 0.9f * slow * charge);
        }
        // the flying debris, each chunk arcing outward then back down
        for (int d = 0; d < 8; d++) {
            // Eight chunks fly out with k on an 8.8·k(1 − k) arc, scaled by 0.6 to 1.2.
            double ang = hash(d, cSeed, 105) * Math.PI * 2;
            double rr = fsc * 0.8 + (0.5 + 2.5 * k) * (0.6 + 0.6 * hash(d, cSeed, 106)) * w;
            double up = 8.8 * k * slow * (0.6 + 0.6 * hash(d, cSeed, 107));
            float sz = (0.12f + 0.10f * hash(d, cSeed, 108)) * w;
            FxGeometry.boulder(b, cam, center.add(Math.cos(ang) * rr, 0.1 + up,
                    Math.sin(ang) * rr), sz, sz * 0.8f, sz, 0.4f, cSeed * 9L + d,
                    ang + held * 0.6, PEACH, CRIMSON, 0.9f * slow * charge);
        }
        // the cracks across the crater floor
        fissures(b, cam, L, U, scene.level(), center, r, held, charge, cSeed);
        // the shockwave: a ridge of ground racing outward and settling as it goes
        float keT = (held - 0.5f) / 3.5f;
        // The shock ridge travels between ages 0.5 and 4 and fades out between 4 and 8.5.
        float keA = charge * (1f - smooth((held - 4f) / 4.5f));
        if (keT >= 0f && keA > 0.01f) {
            // The ridge eases from 1.5 out to the floor reach. Its height starts at 0.5 and halves
            // by the end.
            double ring = 1.5 + (r - 1.5) * ease(keT);
            double lift = 0.5 * (1f - 0.5f * Math.min(1f, keT));
            int zs = 40;
            Vec3 A = null, Ad = null;
            // 41 points close the ring, the last one repeating the first angle.
            for (int i = 0; i <= zs; i++) {
                double ang = Math.PI * 2 * i / zs;
                Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                double x = center.x + dir.x * ring, z = center.z + dir.z * ring;
                double y = SustainKit.groundNear(scene.level(), x, floor, z);
                Vec3 B = Double.isNaN(y) ? null : new Vec3(x, y + 0.02, z);
                // Spans are skipped across missing floor or steps of more than 0.8.
                if (A != null && B != null && Math.abs(B.y - A.y) < 0.8) {
                    FxGeometry.ridgeSpan(b, cam, A, B, Ad.scale(0.55), dir.scale(0.55),
                            UP.scale(lift), UP.scale(lift), PEACH, OCHRE,
                            0.8f * keA, 0.8f * keA);
                }
                A = B;
                Ad = dir;
            }
        }
        // a geyser under each target, rooted on the ground below its marked spot
        for (Entity P : AuraProcFx.targets()) {
            Vec3 foot = P.getPosition(scene.sub());
            // Each target's feet at the first frame are frozen under salt 10. The geyser roots on
            // the floor under that spot and climbs to the current feet.
            Vec3 at = mark(P.getId(), 10, scene.born(), foot).pos();
            double bottom = floorUnder(scene.level(), at.x, at.y, at.z);
            geyser(b, cam, L, U, new Vec3(at.x, bottom, at.z), foot, P.getBbWidth(),
                    held, charge, cSeed + P.getId());
        }
    }

    /**
     * Seven cracks run out from the centre over the ground, growing over 3 ticks and fading
     * between ages 5 and 9.
     */
    private static void fissures(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                                 ClientLevel level, Vec3 caster, double reach, float age, float alpha, int seedIx) {
        float a = alpha * (1f - smooth((age - 5f) / 4f));
        if (a < 0.01f) return;
        float grow = ease(age / 3f);
        int segments = 9;
        for (int c = 0; c < 7; c++) {
            double azimuth = hash(c, seedIx, 111) * Math.PI * 2;
            // Each crack reaches 55% to 100% of the floor reach.
            double full = reach * (0.55 + 0.45 * hash(c, seedIx, 112)) * grow;
            double ux = Math.cos(azimuth);
            double uz = Math.sin(azimuth);

            Vec3[] path = new Vec3[segments];
            int count = 0;
            // The ground search starts at the centre's height and follows each point found.
            double lastGround = caster.y;
            for (int s = 0; s < segments; s++) {
                float norm = s / (segments - 1f);
                // Points start 0.6 from the centre; after the first, each zigzags sideways by up
                // to ±0.3.
                double along = 0.6 + (full - 0.6) * norm;
                double jag = s == 0 ? 0 : (hash(c * 16 + s, seedIx, 113) - 0.5) * 0.6;
                double gx = caster.x + ux * along - uz * jag;
                double gz = caster.z + uz * along + ux * jag;
                double gy = SustainKit.groundNear(level, gx, lastGround, gz);
                // A missing floor or a step of more than 1.1 ends the crack at the points found so
                // far.
                if (Double.isNaN(gy) || Math.abs(gy - lastGround) > 1.1) break; // fissures stop at cliffs
                lastGround = gy;
                path[count++] = new Vec3(gx, gy + 0.05, gz);
            }
            // A crack needs at least two points.
            if (count < 2) continue;
            // The array is trimmed to the points actually found before it is handed to the
            // strands.
            Vec3[] immutable = Arrays.copyOf(path, count);
            float[] broad = new float[count], glow = new float[count];
            int[] deep = new int[count], hot = new int[count];
            float[] defined = new float[count], hollow = new float[count];
            for (int i = 0; i < count; i++) {
                float t = (float) i / Math.max(1, count - 1);
                // Each crack narrows from 0.34 to 0.06 along its length; the glow strand is 2.6
                // times as wide.
                broad[i] = 0.34f - 0.28f * t;
                glow[i] = broad[i] * 2.6f;
                deep[i] = FxGeometry.lerpColor(BONE, CRIMSON, t);
                hot[i] = CRIMSON;
                defined[i] = a * (0.95f - 0.5f * t);
                hollow[i] = defined[i] * 0.3f;
            }
            FxGeometry.strand(buf, cam, right, up, immutable, glow, hot, hollow);
            FxGeometry.strand(buf, cam, right, up, immutable, broad, deep, defined);
        }
    }

    /**
     * A geyser under one target: three ground spokes, four boulders thrown up and a dust bloom,
     * fading between ages 5 and 9.
     */
    private static void geyser(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                               Vec3 pit, Vec3 eye, float reach, float age, float alpha, int seedIx) {
        float a = alpha * (1f - smooth((age - 5f) / 4f));
        if (a < 0.01f) return;
        // Sizes follow the target's width, at least 0.5.
        float r = Math.max(0.5f, reach);
        float rise = Math.min(1f, age / 7f);
        // Spokes.
        for (int sp = 0; sp < 3; sp++) {
            // Three spokes about 2.1 radians apart, jittered, reaching out 60% to 90% of the size.
            double ang = sp * 2.1 + hash(sp, seedIx, 121) * 0.9;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 perp = new Vec3(-dir.z, 0, dir.x);
            Vec3 from = pit.add(dir.scale(0.15 * r)).add(0, 0.03, 0);
            Vec3 to = pit.add(dir.scale((0.6 + 0.3 * hash(sp, seedIx, 122)) * r)).add(0, 0.03, 0);
            FxGeometry.ridgeSpan(buf, cam, from, to, perp.scale(0.22 * r), perp.scale(0.1 * r), UP.scale(0.35 * r), UP.scale(0.08 * r), PEACH, OCHRE, 0.85f * a, 0.4f * a);
        }
        // Boulders punched upward.
        double top = Math.max(eye.y, pit.y + 0.6);
        // The boulders climb toward the target's current feet, or at least 0.6 above the pit.
        // ease(rise·1.4) reaches full height by 5 ticks, and each boulder stops at 50% to 100% of
        // it.
        for (int ej = 0; ej < 4; ej++) {
            double ang = ej * 1.6 + hash(ej, seedIx, 123) * 1.2;
            double ring = (0.3 + 0.25 * hash(ej, seedIx, 124)) * r;
            double lift = pit.y + 0.1 + (top - pit.y) * ease(rise * 1.4f) * (0.5 + 0.5 * hash(ej, seedIx, 125));
            float size = (0.1f + 0.07f * hash(ej, seedIx, 126)) * r;
            FxGeometry.boulder(buf, cam,
                    new Vec3(pit.x + Math.cos(ang) * ring, lift, pit.z + Math.sin(ang) * ring),
                    size, size * 0.85f, size, 0.4f, seedIx * 11L + ej, ang + age * 0.7, PEACH, CRIMSON, 0.9f * a);
        }
        // Dust bloom at the vent.
        FxGeometry.puff(buf, cam, right, up, pit.x, pit.y + 0.35, pit.z, (0.7f + 0.6f * rise) * r, OCHRE, PEACH, 0.5f * a, 14);
    }

    /**
     * The blast radius is 8 plus a rank.
     */
    private static double skyfallRadius() {
        Minecraft mc = Minecraft.getInstance();
        int rank = 0;
        // Only when the local player is the caster are both of its ranks for the skyfall node
        // read, and the larger one is used. Otherwise, or at rank 0, UNKNOWN_RANK is used: rank 2
        // gives 10, unknown gives 12.
        if (mc.player != null && mc.player.getId() == FxAbilities.ANCHOR_ID_LIVE)
            rank = Math.max(CombatClientState.rank("fighting.ultimate.skyfall_fist"),
                    CombatClientState.secondRank("fighting.ultimate.skyfall_fist"));
        return SKYFALL_BASE + (rank > 0 ? rank : UNKNOWN_RANK);
    }

    /**
     * Horizontal radius of a 1.5-block sphere at half the given body height; 0 when the body is taller than that.
     */
    private static double clearAtFloor(float bodyTall) {
        // A 1.5 sphere centred at half the body height: a body 1.8 tall gives √(2.25 − 0.81) =
        // 1.2, and a body over 3 tall gives 0.
        double dip = bodyTall * 0.5;
        return Math.sqrt(Math.max(0, 2.25 - dip * dip));
    }

    /**
     * Returns a new array, so the caller's widths stay unchanged.
     */
    private static float[] scaled(float[] in, float by) {
        float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) out[i] = in[i] * by;
        return out;
    }

    /**
     * Quadratic Bézier: (1 − t)²·p0 + 2t(1 − t)·p1 + t²·p2.
     */
    private static Vec3 bezier(Vec3 p0, Vec3 p1, Vec3 p2, float t) {
        float inv = 1f - t;
        return p0.scale(inv * inv).add(p1.scale(2 * t * inv)).add(p2.scale(t * t));
    }

    /**
     * Derivative of the same quadratic, used for the fist's direction along the swing.
     */
    private static Vec3 bezierTangent(Vec3 p0, Vec3 p1, Vec3 p2, float t) {
        return p1.subtract(p0).scale(2 * (1 - t)).add(p2.subtract(p1).scale(2 * t));
    }

    /** A jab: a glowing trail down the arm, the forearm and a fist at the hand. */
    private static void punch(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                              Vec3 shoulder, Vec3 fist, Vec3 fwd, float width, float fistSize, long seed, float a) {
        // Skipped when faint, or when the arm is shorter than 0.05.
        if (a < 0.01f) return;
        Vec3 arm = fist.subtract(shoulder);
        double full = arm.length();
        if (full < 0.05) return;
        Vec3 out = arm.scale(1 / full);
        // A tapered red trail back down the punching arm.
        FxGeometry.ribbon(buf, cam, right, up,
                new Vec3[]{shoulder, shoulder.add(arm.scale(0.55)), fist},
                width * 1.6f, width * 4.2f, CRIMSON, CORAL, 0.08f * a, 0.4f * a);
        // The forearm ending at the wrist.
        Vec3 wrist = fist.subtract(out.scale(fistSize * 0.6));
        FxGeometry.cylinder(buf, cam, shoulder.add(arm.scale(0.4)), wrist, width * 0.75f, width, 6, CRIMSON, CORAL, 0.5f * a, 0.8f * a);
        fist(buf, cam, right, up, fist, out, fwd, fistSize, seed, a);
    }

    /** A fist: a glowing palm with four knuckles and a thumb, turned per seed. */
    private static void fist(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                             Vec3 center, Vec3 out, Vec3 fwd, float size, long seed, float a) {
        // The default glow factor is 2.0; callers pass their own to shrink the halo.
        fist(buf, cam, right, up, center, out, fwd, size, seed, a, 2.0f);
    }

    private static void fist(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                             Vec3 center, Vec3 out, Vec3 fwd, float size, long seed, float a, float charge) {
        // Skipped when faint or when the fist is smaller than 0.01.
        if (a < 0.01f || size < 0.01f) return;
        // r is fwd with its part along the punch removed, giving the knuckles' row direction; a
        // fwd along the punch falls back to a horizontal perpendicular.
        Vec3 r = fwd.subtract(out.scale(fwd.dot(out)));
        if (r.lengthSqr() < 1e-6) r = perpendicular(out); else r = r.normalize();
        Vec3 upv = out.cross(r);
        // The boulder turn angle is taken from that row direction.
        double yaw = Math.atan2(r.z, r.x);
        FxGeometry.puff(buf, cam, right, up, center.x, center.y, center.z, size * charge, CORAL, CRIMSON, 0.35f * a, 14); // glow around the fist
        FxGeometry.boulder(buf, cam, center, size, size * 0.8f, size * 0.8f, 0.12f, seed, yaw, CORAL, BLOOD, 0.85f * a); // palm
        for (int j = 0; j < 4; j++) { // four knuckles across the front
            // Four knuckles across the front at −1.5 to +1.5 steps of 0.46 size, 0.78 size forward
            // and slightly up; the two outer ones are smaller.
            Vec3 knuckle = center.add(out.scale(size * 0.78)).add(r.scale((j - 1.5) * size * 0.46)).add(upv.scale(size * 0.28));
            float kn = size * (j == 0 || j == 3 ? 0.2f : 0.24f);
            FxGeometry.boulder(buf, cam, knuckle, kn, kn, kn, 0.25f, seed * 7 + j, yaw, BONE, CORAL, 0.95f * a);
        }
        // Thumb tucked at the side.
        Vec3 thumb0 = center.add(out.scale(size * 0.6)).add(upv.scale(-size * 0.35)).add(r.scale(size * 0.7));
        // The thumb runs from the outer side under the knuckles, toward the middle.
        Vec3 thumb1 = center.add(out.scale(size * 0.82)).add(upv.scale(-size * 0.3)).add(r.scale(-size * 0.15));
        FxGeometry.cylinder(buf, cam, thumb0, thumb1, size * 0.2f, size * 0.17f, 6, PEACH, CORAL, 0.85f * a, 0.85f * a);
    }

    /** A wall dent: a bright flash and a widening disc, both fading as age runs to 1. */
    private static void dent(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                             Vec3 wall, Vec3 normal, float age, float dentSize, float a) {
        // age is a 0..1 fraction, so callers pass (now − start)/duration; outside that range
        // nothing is drawn.
        if (age < 0f || age > 1f || a < 0.01f) return;
        float fade = 1f - age;
        FxGeometry.puff(buf, cam, right, up, wall.x, wall.y, wall.z,
                dentSize * (0.6f + 0.8f * age), BONE, CORAL, 0.55f * fade * a, 14); // impact flash
        // The disc widens as the age eases out and fades linearly.
        FxGeometry.disc(buf, cam, wall, normal, dentSize * (0.35f + 1.1f * ease(age)), 16,
                BONE, CRIMSON, 0.9f * fade * a, 0.15f * fade * a); // punched hole, brighter at its center than its rim
    }

    /** A ragged spray of streaks flying out from a point, thinning as it goes. */
    private static void spray(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                              Vec3 from, Vec3 fwd, int cnt, float reach, float age, int seedIx, float a) {
        // Skipped outside the 0..1 age or when faint.
        if (age < 0f || age > 1f || a < 0.01f) return;
        // A frame square to the spray direction, used to scatter each streak.
        Vec3 r = perpendicular(fwd);
        Vec3 u = fwd.cross(r);
        float eased = ease(age);
        float fade = 1f - age;
        for (int i = 0; i < cnt; i++) {
            double h1 = hash(i, seedIx, 21) - 0.5, h2 = hash(i, seedIx, 22) - 0.5;
            // Each streak is bent by up to ±0.45 sideways and ±0.35 in the other axis, by hash.
            Vec3 dir = fwd.add(r.scale(h1 * 0.9)).add(u.scale(h2 * 0.7)).normalize();
            // Each streak runs 60% to 100% of the reach. Its tail lags 0.35 of the ease behind its
            // head and starts at the source.
            double len = reach * (0.6 + 0.4 * hash(i, seedIx, 23));
            Vec3 tailP = from.add(dir.scale(len * Math.max(0f, eased - 0.35f)));
            Vec3 headP = from.add(dir.scale(len * eased));
            FxGeometry.ribbon(buf, cam, right, up, new Vec3[]{tailP, headP},
                    0.05f, 0.16f, CORAL, BONE, 0.2f * a * fade, 0.9f * a * fade);
        }
    }

    // --- Renderer glue: resolve the live caster and remember per-cast state between frames. ---

    private static Scene scene(float f, float age) {
        // Returns null when there is no client level.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return null;
        // The caster is looked up by the live anchor id; when it is not loaded, the scene height
        // falls back to 1.8 times the scale.
        Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        float pt = FxClock.subTick();
        // now is the interpolated game time. born = now − age: at game time 1000 with a partial
        // tick of 0.25 and age 12.25, born is 988.0.
        double now = level.getGameTime() + pt;
        // own is true only when the local player is the caster and its body is hidden.
        boolean inFp = mc.player != null && mc.player.getId() == FxAbilities.ANCHOR_ID_LIVE && SelfView.bodyHidden(mc);
        return new Scene(level, caster != null ? caster.getBbHeight() : 1.8f * f, pt, now - age, inFp);
    }

    private static Mark mark(int anchor, int salt, double now, Vec3 at) {
        // Stores no flag and zero size.
        return mark(anchor, salt, now, at, false, 0f, 0f);
    }

    private static Mark mark(int anchor, int salt, double now, Vec3 at, boolean flip, float tall, float half) {
        // The live anchor id fills the high 32 bits and the entity id the low 32 bits, then the
        // key is times 31 plus the salt. The same entity marked by two casters therefore gets two
        // entries.
        long key = (((long) FxAbilities.ANCHOR_ID_LIVE << 32) | (anchor & 0xffffffffL)) * 31L + salt;
        Mark m = MARKS.get(key);
        // A stored mark whose birth is within SAME_CAST of this cast's is reused, so only the
        // first frame's arguments are ever kept. A later cast replaces it.
        if (m != null && Math.abs(m.born() - now) <= SAME_CAST) return m;
        // At the cap, entries born more than MEMORY_TICKS from now are dropped; if the map is
        // still full, it is cleared.
        if (MARKS.size() >= MEMORY_CAP) {
            MARKS.values().removeIf(v -> Math.abs(now - v.born()) > MEMORY_TICKS);
            if (MARKS.size() >= MEMORY_CAP) MARKS.clear();
        }
        Mark fresh = new Mark(at, now, flip, tall, half);
        MARKS.put(key, fresh);
        return fresh;
    }

    /** Keep a resolved target list available to a later effect of the same cast. */
    private static void remember(int anchor, int salt, int[] ids, double now) {
        // The salt must stay below 8 to keep keys apart; the salts used are 1 to 3.
        long key = anchor * 8L + salt;
        Hold h = HOLDS.get(key);
        // The first store of a cast wins; later frames of the same cast leave it untouched.
        if (h != null && Math.abs(h.born() - now) <= SAME_CAST) return;
        if (HOLDS.size() >= MEMORY_CAP) {
            HOLDS.values().removeIf(v -> Math.abs(now - v.born()) > MEMORY_TICKS);
            if (HOLDS.size() >= MEMORY_CAP) HOLDS.clear();
        }
        // The ids are copied, so later changes to the caller's array do not reach the stored hold.
        HOLDS.put(key, new Hold(ids.clone(), now));
    }

    private static Hold held(int anchor, int salt) {
        // Returns whatever was last stored, however old; each caller checks the birth against its
        // own window.
        return HOLDS.get(anchor * 8L + salt);
    }

    /** The locked target, but only while it is within 24 blocks of the given point. */
    private static Entity foe(ClientLevel level, int targetId, Vec3 center) {
        // A negative id, or the caster's own id, gives no foe.
        if (targetId < 0 || targetId == FxAbilities.ANCHOR_ID_LIVE) return null;
        Entity e = level.getEntity(targetId);
        // Missing, removed or farther than REACH from the given point all give null.
        if (e == null || e.isRemoved() || e.distanceToSqr(center) > REACH * REACH) return null;
        return e;
    }

    /** Living allies within {@code reach}, nearest first, at most {@code cap} of them. */
    private static List<LivingEntity> alliesNear(ClientLevel level, Entity caster, Vec3 at, double reach, int cap) {
        // A cube query is narrowed to a sphere of the given reach by the filter, which also drops
        // the caster, dead entities and non-allies.
        AABB box = new AABB(at.x - reach, at.y - reach, at.z - reach, at.x + reach, at.y + reach, at.z + reach);
        List<LivingEntity> out = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != caster && e.isAlive() && isAlly(e) && e.position().distanceToSqr(at) <= reach * reach));
        // Sorted nearest first; the returned list is cut to at most cap entries.
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        return out.size() > cap ? out.subList(0, cap) : out;
    }

    /** A player, or a Pokémon that has an owner. */
    private static boolean isAlly(Entity e) {
        // A player, or an AbstractClientEntity with an owner, counts as an ally.
        return e instanceof Player
                || e instanceof AbstractClientEntity p && p.getOwnerUUID() != null;
    }

    /** Whether the entity is the local player seen with its own body hidden. */
    private static boolean seenFromInside(Entity caster) {
        Minecraft mc = Minecraft.getInstance();
        // True only for the local player with its body hidden.
        return mc.player != null && mc.player.getId() == caster.getId() && SelfView.bodyHidden(mc);
    }

    /**
     * The chest point is 55% of the way up the bounding box at the partial tick.
     */
    private static Vec3 chest(Entity e, float pt) {
        return e.getPosition(pt).add(0, e.getBbHeight() * 0.55, 0);
    }

    /** A target's hit surface seen from {@code eye}: its chest pulled toward the viewer by up to half its width. */
    private static Vec3 face(Entity target, Vec3 eye, float pt) {
        // The chest is pulled toward the viewer by half its width, but by no more than half the
        // distance: a 0.6-wide target 3 away is pulled 0.3 toward it.
        Vec3 mid = chest(target, pt);
        Vec3 toEye = mid.subtract(eye);
        double d = toEye.length();
        if (d < 1e-3) return mid;
        double back = Math.min(d * 0.5, target.getBbWidth() * 0.5);
        return mid.subtract(toEye.scale(back / d));
    }

    /**
     * Yaw in radians to a horizontal unit vector: 0 gives +Z and π/2 gives −X.
     */
    private static Vec3 forward(float bodyYawRad) {
        return new Vec3(-Math.sin(bodyYawRad), 0, Math.cos(bodyYawRad));
    }

    /** The horizontal direction to the left of {@code fwd}. */
    private static Vec3 leftOf(Vec3 fwd) {
        // A quarter turn in the ground plane: (0, 0, 1) gives (1, 0, 0). The length matches fwd's
        // horizontal length.
        return new Vec3(fwd.z, 0, -fwd.x);
    }

    /** A horizontal direction; falls back when {@code v} has no horizontal part. */
    private static Vec3 flat(Vec3 v, Vec3 fallback) {
        // Drops the vertical part and renormalises; a nearly vertical vector returns the fallback
        // as given.
        double len = Math.sqrt(v.x * v.x + v.z * v.z);
        return len < 1e-4 ? fallback : new Vec3(v.x / len, 0, v.z / len);
    }

    /**
     * Like leftOf but normalised, with +X as the fallback for a vertical input.
     */
    private static Vec3 perpendicular(Vec3 fwd) {
        double len = Math.sqrt(fwd.x * fwd.x + fwd.z * fwd.z);
        return len < 1e-4 ? new Vec3(1, 0, 0) : new Vec3(fwd.z / len, 0, -fwd.x / len);
    }

    private static boolean visibleAround(Vec3 a, Vec3 b, double feet, double head) {
        // The box around both points is padded by feet on every side except the top, which is
        // padded by head.
        return FxGeometry.visible(
                Math.min(a.x, b.x) - feet, Math.min(a.y, b.y) - feet, Math.min(a.z, b.z) - feet,
                Math.max(a.x, b.x) + feet, Math.max(a.y, b.y) + head, Math.max(a.z, b.z) + feet);
    }

    // --- Shared cast helpers ---------------------------------------------------------------

    private static double wrap(double ang) {
        // Maps any angle into [0, 2π): −π/2 becomes 3π/2.
        double period = Math.PI * 2;
        return ((ang % period) + period) % period;
    }

    /**
     * The alpha is sky/(1 − facing²), capped at 1, and 0 once 1 − facing² is 0.02 or less. With
     * 0.5 and 0.6 the result is 0.6/0.75 = 0.8.
     */
    private static float glare(float facing, float sky) {
        float onAxis = 1f - facing * facing;
        return onAxis > 0.02f ? Math.min(1f, sky / onAxis) : 0f;
    }

    /**
     * Cubic ease-out on a clamped input: ease(0.5) = 0.875.
     */
    private static float ease(float x) {
        float t = Mth.clamp(x, 0f, 1f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /**
     * Smoothstep on a clamped input: smooth(0.25) = 0.15625, smooth(0.5) = 0.5.
     */
    private static float smooth(float x) {
        float t = Mth.clamp(x, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** The floor under an XZ column near {@code nearY}, also searched 5 below and 5 above; {@code nearY} when none is found. */
    private static double floorUnder(ClientLevel level, double x, double nearY, double z) {
        // SustainKit.groundNear gives NaN when it finds nothing, so the search tries the given
        // height, then 5 lower, then 5 higher.
        double y = SustainKit.groundNear(level, x, nearY, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY - 5, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY + 5, z);
        return Double.isNaN(y) ? nearY : y;
    }

    /** Stable per-(index, seed, salt) value. */
    private static float hash(int i, int seed, int salt) {
        // Delegates to SustainKit.hash, so the same index, seed and salt give the same value on
        // every frame.
        return SustainKit.hash(i, seed, salt);
    }
}
