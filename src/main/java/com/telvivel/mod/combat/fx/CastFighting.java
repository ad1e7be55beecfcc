package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Fighting bundle's casts, each drawn as world geometry and picked by its key in {@link #draw}.
 * Target-facing effects draw only where they are visible around the caster and the target.
 */
final class CastFighting {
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
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 DOWN = new Vec3(0.0, -1.0, 0.0);
    private static final float CLEAR_OF_OWN_EYES = 1.5F;
    private static final double REACH = 24.0;
    private static final int MAX_STRUCK = 8;
    private static final double ROUNDHOUSE_REACH = 3.0;
    private static final float SWEEP_TICKS = 4.5F;
    private static final double SPIN = 1.0;
    private static final float HAY_SWING = 2.2F;
    private static final double HAY_ARC = 2.5;
    private static final double HAY_TILT = Math.toRadians(35.0);
    private static final float GUARD_SLAM = 2.5F;
    private static final double HAUL_MEMORY = 170.0;
    private static final double TETHER_REACH = 18.0;
    private static final int BLUR_ARMS = 14;
    private static final float ARM_GAP = 0.65F;
    private static final float HIT_GAP = 4.0F;
    private static final double LOCK_MEMORY = 90.0;
    private static final int ECHO_FISTS = 4;
    private static final float STROKE = 1.2F;
    private static final double AIRBORNE = 0.45;
    private static final double BREATH_RADIUS = 6.0;
    private static final int MAX_BREATHED = 8;
    private static final int INHALE_STREAKS = 7;
    private static final float BREATH_TURN = 9.0F;
    private static final float BREATH_TRAVEL = 4.0F;
    private static final float[] SOLE_SHAPE = {0.62F, 0.8F, 0.5F, 0.85F, 1.0F, 0.7F};
    private static final int COIL_NODES = 30;
    private static final double BELL_SPLASH = 7.0;
    private static final float BELL_STRIKE = 2.0F;
    private static final float SHELL_TICKS = 5.5F;
    private static final double EYE_WALL = 2.3;
    private static final int FLOOR_ARMS = 4;
    private static final int WALL_FISTS = 5;
    private static final String SKYFALL_NODE = "fighting.ultimate.skyfall_fist";
    private static final double SKYFALL_BASE = 8.0;
    private static final float SKYFALL_FIST = 2.1F;
    private static final float FIST_REST = 0.55F;
    private static final int UNKNOWN_RANK = 4;
    private static final float SLAM_AT = 30.0F;
    private static final float DIVE = 3.0F;
    private static final int PEBBLES = 12;
    private static final int HAUL = 1;
    private static final int LOCK = 2;
    private static final int EYE = 3;
    private static final double STORM_FORMED = 40.0;

    private record Mark(Vec3 pos, double born, boolean flag, float tall, float wide) {}

    private record Hold(int[] ids, double born) {}

    private record Scene(ClientLevel level, float tall, float sub, double born, boolean own) {}

    private static final Map<Long, Mark> MARKS = new HashMap<>();
    private static final Map<Long, Hold> HOLDS = new HashMap<>();
    private static final int MEMORY_CAP = 96;
    private static final double MEMORY_TICKS = 400.0;
    private static final double SAME_CAST = 3.0;

    private CastFighting() {}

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
    private static final float CROSS_FROM = 2.0F;
    private static final float CROSS_LAND = 3.8F;

    private static void jabCross(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                 float yaw, float sc, float p, float fade, float age) {
        Scene sJab = scene(sc, age);
        if (sJab == null) return;
        float alphaJ = glare(p, fade);
        if (alphaJ < 0.01F) return;

        List<Entity> struckFoes = AuraProcFx.targets();
        Entity lead = struckFoes.isEmpty() ? null : struckFoes.get(0);
        Vec3 facingJ = forward(yaw);
        // When there is a lead foe, the facing turns toward it on the flat, with the yaw facing as
        // the fallback.
        if (lead != null) facingJ = flat(lead.getPosition(sJab.sub()).subtract(at), facingJ);
        Vec3 sideJ = leftOf(facingJ);
        Vec3 casterChest = at.add(0.0, sJab.tall() * 0.74, 0.0);
        // With no foe, the fists aim 2.3 blocks times the scale ahead of the caster's chest.
        Vec3 aim = lead != null ? chest(lead, sJab.sub()) : casterChest.add(facingJ.scale(2.3 * sc));
        if (!visibleAround(at, aim, 3.0, sJab.tall() + 2.0)) return;
        // Multiplying the anchor id by 31 gives this cast its own seed; each hand adds its index
        // so the two fists differ.
        long seedJ = FxAbilities.ANCHOR_ID_LIVE * 31L;

        /* Hand 0 is the jab, hand 1 the cross that follows it. */
        for (int hand = 0; hand < 2; hand++) {
            boolean cross = hand == 1;
            float from = cross ? CROSS_FROM : 0.0F;
            // Travel time is the landing age minus the start age, so the jab takes 1.6 ticks and
            // the cross takes 3.8 - 2.0 = 1.8.
            float travel = (cross ? CROSS_LAND : JAB_LAND) - from;
            float t = age - from;
            // The cross is skipped until age reaches CROSS_FROM; before that t is negative.
            if (t < 0.0F) continue;
            // Each hand lingers after it lands before fading, 0.8 ticks for the jab and 1.6 for
            // the cross, so the cross stays out longer even though it starts later.
            float after = t - travel - (cross ? 1.6F : 0.8F);
            // While travelling the fist eases out from rest to the stop point; afterwards it draws
            // back at most 45% of the way as the linger is used up over 2.5 ticks.
            float out = t < travel ? ease(t / travel) : 1.0F - 0.45F * smooth(after / 2.5F);
            float handAlpha = alphaJ * (1.0F - smooth(after / 2.5F));
            double side = cross ? -1.0 : 1.0;
            // In the caster's own view the shoulders are pushed 1.35 forward and 0.3 down, so the
            // arms stay clear of the camera.
            Vec3 shoulder = sJab.own()
                    ? casterChest.add(facingJ.scale(1.35)).add(sideJ.scale(side * 0.25)).add(0.0, -0.3, 0.0)
                    : casterChest.add(sideJ.scale(side * 0.28 * sc)).add(facingJ.scale(0.1 * sc));
            Vec3 target = lead != null ? face(lead, shoulder, sJab.sub()) : shoulder.add(facingJ.scale(2.0 * sc));
            Vec3 armReach = target.subtract(shoulder);
            double length = armReach.length();
            // If a shoulder sits within 0.3 of its target, no arm is drawn; this also keeps the
            // division by length below from blowing up.
            if (length < 0.3) continue;
            Vec3 dir = armReach.scale(1.0 / length);
            float fistSize = (cross ? 0.28F : 0.21F) * sc;
            // The fist starts at most 0.3 out from the shoulder, or 30% of the arm length when the
            // arm is shorter than 1.0.
            Vec3 rest = shoulder.add(dir.scale(Math.min(0.3, length * 0.3)));
            // Stopping short by 80% of the fist size keeps the fist on the target's surface
            // instead of sunk inside it.
            Vec3 stop = target.subtract(dir.scale(fistSize * 0.8));
            punch(b, cam, L, U, shoulder, rest.add(stop.subtract(rest).scale(out)), sideJ,
                    (cross ? 0.13F : 0.1F) * sc, fistSize, seedJ + hand, handAlpha);
        }

        /* Every struck foe takes the cross's dent; the lead also takes the jab's and the spray. */
        int struck = Math.min(struckFoes.size(), MAX_STRUCK);
        for (int i = 0; i < struck; i++) {
            Entity hit = struckFoes.get(i);
            Vec3 heart = chest(hit, sJab.sub());
            Vec3 line = heart.subtract(casterChest);
            // A foe whose chest sits on the caster's chest has no direction to dent along, so it
            // is skipped.
            if (line.lengthSqr() < 1.0E-4) continue;
            Vec3 dir = line.normalize();
            // Dents scale with the foe's width relative to 0.6, and a foe never gets a dent
            // smaller than a 0.6-wide one.
            float big = Math.max(1.0F, hit.getBbWidth() / 0.6F);
            // The dent sits on the near face of the foe's box, half its width back toward the
            // caster from the chest.
            Vec3 hitFace = heart.subtract(dir.scale(hit.getBbWidth() * 0.5));
            if (i == 0) dent(b, cam, L, U, hitFace, dir, (age - JAB_LAND) / 3.0F, 0.5F * big, alphaJ);
            dent(b, cam, L, U, hitFace, dir, (age - CROSS_LAND) / 4.5F, (i == 0 ? 0.75F : 0.55F) * big, alphaJ);
            if (i == 0) {
                // The spray comes out of the far side of the lead foe, along the punch direction.
                spray(b, cam, L, U, heart.add(dir.scale(hit.getBbWidth() * 0.5)), dir, 5, 1.4F * big,
                        (age - CROSS_LAND) / 4.0F, (int) seedJ, alphaJ);
            }
        }
    }

    /* Rising knee ═════════════════════════════════════════════════════════════════════════════════*/

    private static void risingKnee(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float yaw, float sc, float p, float fade, float age) {
        Scene sKnee = scene(sc, age);
        if (sKnee == null) return;
        float alphaK = glare(p, fade);
        if (alphaK < 0.01F) return;

        Entity rider = foe(sKnee.level(), FxAbilities.TARGET_ID_LIVE, at);
        Vec3 facingK = forward(yaw);
        Vec3 shin = rider != null ? rider.getPosition(sKnee.sub()) : at.add(facingK.scale(1.3 * sc));
        if (rider != null) facingK = flat(shin.subtract(at), facingK);
        Vec3 sideK = leftOf(facingK);
        float riderTall = rider != null ? rider.getBbHeight() : 1.6F;
        float riderWide = rider != null ? rider.getBbWidth() : 0.6F;
        // The first remembered position of this foe under HAUL is where it stood when the cast
        // began; the air column rises from there.
        Vec3 stand = rider != null ? mark(rider.getId(), HAUL, sKnee.born(), shin).pos() : shin;
        // The knee meets the target at 38% of its height, on the face turned toward the caster.
        Vec3 kneeReach = shin.add(0.0, riderTall * 0.38, 0.0).subtract(facingK.scale(riderWide * 0.5));
        if (!visibleAround(at, shin, 2.5, Math.max(sKnee.tall(), riderTall) + 2.5)) return;
        int seedK = FxAbilities.ANCHOR_ID_LIVE * 17;

        /* The knee drives from below the hip to the contact point on the target. */
        float kneePhase = ease(age / 2.0F);
        // The knee stays fully bright until age 3.5, then fades out over the next 3 ticks.
        float kneeRise = alphaK * (1.0F - smooth((age - 3.5F) / 3.0F));
        if (kneeRise > 0.01F) {
            Vec3 hip = at.add(facingK.scale(0.1 * sc)).add(sideK.scale(-0.12 * sc))
                    .add(0.0, sKnee.tall() * 0.52, 0.0);
            Vec3 kneeTop = hip.add(facingK.scale(0.3 * sc)).add(0.0, -0.4 * sc, 0.0);
            Vec3 kneeAt = kneeTop.add(kneeReach.subtract(kneeTop).scale(kneePhase));
            Vec3 thighDir = kneeAt.subtract(hip);
            // When the knee sits on the hip the thigh has no direction, so the plate faces along
            // facingK instead.
            Vec3 kneeFacing = thighDir.lengthSqr() < 1.0E-4 ? facingK : thighDir.normalize();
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
            FxGeometry.plate(b, cam, kneeAt.add(kneeFacing.scale(0.06 * sc)), kneeFacing, facingK,
                    0.19F * sc, 0.16F * sc, 0.05F * sc, 6, CORAL, BONE, 0.95F * kneeRise);
        }

        /* The impact at the contact point, pushed up and forward. */
        float dentK = (age - 1.6F) / 4.5F;
        // The knee impact is pushed up, with a forward tilt of 0.35, and normalized to unit
        // length.
        Vec3 pop = UP.add(facingK.scale(0.35)).normalize();
        dent(b, cam, L, U, kneeReach, pop, dentK, 0.6F * Math.max(1.0F, riderWide / 0.6F), alphaK);
        spray(b, cam, L, U, kneeReach, pop, 5, 1.5F, dentK, seedK, alphaK);

        /* A column of air under the target, from the floor where it first stood up to its feet now. */
        if (rider != null) airColumn(b, cam, L, U, sKnee.level(), stand, shin, riderWide, age, alphaK);
    }

    /** Streaks rising from the floor under {@code from} up to the height of {@code shin}, with a puff at the floor. */
    private static void airColumn(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level,
                                  Vec3 from, Vec3 shin, float wide, float age, float a) {
        // The column fades in over 1.5 ticks and starts fading out at age 5 over 3.5 ticks.
        float bright = a * smooth(age / 1.5F) * (1.0F - smooth((age - 5.0F) / 3.5F));
        if (bright < 0.01F) return;
        // The floor is taken under the first stand point, so the column stays anchored there while
        // the target rises.
        double floor = floorUnder(level, from.x, from.y, from.z);
        /* The column is at least 0.6 tall even when the target has not left the floor. */
        double climb = Math.max(shin.y, floor + 0.6);
        double span = climb - floor;
        for (int i = 0; i < 4; i++) {
            double ang = i * 1.7 + 0.6;
            // Streaks ring the target at 45% of its width, but never closer than 0.25.
            double rr = Math.max(0.25, wide * 0.45);
            double x = shin.x + Math.cos(ang) * rr;
            double z = shin.z + Math.sin(ang) * rr;
            /* Each streak climbs the column on a repeating cycle, offset from the others. */
            float run = (age * 0.32F + i * 0.27F) % 1.0F;
            // The tail trails the head by 0.45 of the span and is clamped at the floor while the
            // head is still low.
            Vec3 low = new Vec3(x, floor + span * Math.max(0.0F, run - 0.45F), z);
            Vec3 high = new Vec3(x, floor + span * run + 0.25, z);
            /* Faint at the tail, bright at the head. */
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{low, high}, 0.04F, 0.16F,
                    CRIMSON, BONE, 0.10F * bright, 0.85F * bright);
        }
        FxGeometry.puff(b, cam, L, U, shin.x, floor + 0.2, shin.z, 0.7F,
                PEACH, OCHRE, 0.45F * bright, 14);
    }
}
