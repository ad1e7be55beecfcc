/*
 * Drives a timed fire effect around a user entity and its target, advancing per-tick state through
 * ignition, charge, strike, brand and burn-out phases. The phase end ticks are stretched from a
 * 62-tick reference schedule to the real duration. onTick spawns motes, smoke and sounds, and
 * fills state that renderCore and renderDark read every frame: phase scalars (open, warp, tear,
 * burn, flash), two capped rail point queues and a list of falling plates. The strike tick freezes
 * the impact point, aim, side axis and ground once, so everything drawn afterwards stays anchored
 * there while the user moves.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fire move in four beats: the caster ignites a V of flame arms, charges
 * forward leaving two burning rails, brands the target with a flash and a
 * ploughed furrow, then sheds glowing plates that fall and settle while the
 * burn fades.
 */
final class VCreateFx extends AbstractMoveFx {

    /**
     * Opaque ARGB colours: the flame parts blend between WHITE_HOT, FLAME, EMBER and DEEP_RED,
     * while BRAND colours the dark grooves and plate bodies and SMOKE the smoke puffs.
     */
    private static final int WHITE_HOT = 0xFFFFF7E2;
    private static final int FLAME = 0xFFFF7A22;
    private static final int DEEP_RED = 0xFFC01108;
    private static final int EMBER = 0xFFFF4A10;
    private static final int BRAND = 0xFF1A0705;
    private static final int SMOKE = 0xFF2A1B15;

    /**
     * Phase boundaries on a 62-tick reference schedule, which beat() rescales to the real
     * duration.
     */
    private static final int NOMINAL = 62;
    private static final int IGNITE_END = 16;
    private static final int CHARGE_END = 30;
    private static final int BRAND_END = 42;

    /**
     * Arm angles in radians from vertical: the V opens from ARM_ANGLE toward ARM_TEAR as tear goes
     * from 0 to 1.
     */
    private static final float ARM_ANGLE = 0.6f;
    private static final float ARM_TEAR = 1.18f;
    private static final int ARM_SIDES = 8;
    private static final int ARM_LICKS = 4;
    private static final int WARP_RINGS = 3;
    private static final float WARP_LIFE = 10f;
    /**
     * One rail point is added per charge tick and each rail is capped at LANE_POINTS, so a trail
     * covers at most the last 14 charge ticks.
     */
    private static final int LANE_POINTS = 14;
    private static final int PLATES = 10;
    /**
     * Half widths of the glowing rail strip and of the wider dark groove under it, both as
     * fractions of girth.
     */
    private static final float RAIL_HALF = 0.22f;
    private static final float GROOVE_HALF = 0.30f;
    /**
     * The furrow is FURROW_SEGS wall segments spread over FURROW_SPAN radians (about 132 degrees),
     * centred on the strike direction.
     */
    private static final int FURROW_SEGS = 10;
    private static final double FURROW_SPAN = 2.3;

    private final Entity user;
    /**
     * Newest point at the head; drawRail fades the trail from head to tail.
     */
    private final Deque<Vec3> railLeft = new ArrayDeque<>();
    private final Deque<Vec3> railRight = new ArrayDeque<>();
    private final List<Plate> plates = new ArrayList<>();

    /**
     * Floor height taken from the bottom of the target's box at construction; rails use it as a
     * minimum height and plates settle on it.
     */
    private final double fieldY;
    private final int igniteEnd;
    private final int chargeEnd;
    private final int brandEnd;
    /**
     * Per-tick drop of burn after brandEnd, so that burn reaches zero at the end of the duration;
     * platePeriod spreads the PLATES sheddings over that same tail.
     */
    private final float burnRate;
    private final int platePeriod;

    /** Where the strike lands, captured once on impact. */
    private Vec3 brandAt;
    /**
     * Frozen with brandAt so that the letter, flash and furrow keep the impact frame even if dir
     * or ground() change later.
     */
    private Vec3 brandDir;
    private Vec3 brandLat;
    private Vec3 brandGround;

    /**
     * Phase scalars in 0..1: open grows during ignition, warp follows it and then decays, tear
     * widens the V during the brand phase, burn fades during burn-out, and flash decays from the
     * strike.
     */
    private float open;
    private float warp;
    private float tear;
    private float burn;
    private float flash;
    /**
     * One-shot latches, so the charge start, the strike and the strip-off each run on a single
     * tick.
     */
    private boolean drove;
    private boolean struck;
    private boolean stripped;

    VCreateFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
              float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.igniteEnd = beat(IGNITE_END);
        // The six-tick minimum gaps keep each phase non-empty for short durations. With duration
        // 62 the ends are 16, 30 and 42; with duration 10 the raw beats 3, 5 and 7 are pushed
        // apart to 3, 9 and 15.
        this.chargeEnd = Math.max(igniteEnd + 6, beat(CHARGE_END));
        this.brandEnd = Math.max(chargeEnd + 6, beat(BRAND_END));
        // With duration 62 the tail is 20, giving burnRate 0.05 and platePeriod 2. When brandEnd
        // passes the duration, as with duration 10, the tail is clamped to 1.
        int tail = Math.max(1, duration - brandEnd);
        this.burnRate = 1f / tail;
        this.platePeriod = Math.max(1, tail / PLATES);
    }

    /**
     * Scales a nominal tick to the actual duration, rounded and at least 1; for duration 31,
     * nominal 16 becomes 8.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * When the user is null or removed, a fallback box 1.2 wide, spanning from 1.2 below to 0.4
     * above source, keeps every position defined.
     */
    private AABB body() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    /**
     * Size measure for the whole effect: half of AABB.getSize (the mean edge length), floored at
     * 0.6. The fallback box (1.2, 1.6, 1.2) gives about 0.67.
     */
    private double girth() {
        return Math.max(0.6, body().getSize() * 0.5);
    }

    /**
     * Point a tenth of the box height above source, raised if needed to at least 45% of the way up
     * the box, so the V starts near the upper body.
     */
    private Vec3 brow() {
        AABB box = body();
        Vec3 at = source.add(0, box.getYsize() * 0.1, 0);
        return new Vec3(at.x, Math.max(at.y, box.minY + box.getYsize() * 0.45), at.z);
    }

    /**
     * Horizontal axis perpendicular to dir, made by turning dir's x/z by 90 degrees; it falls back
     * to +x when dir is vertical or zero.
     */
    private Vec3 lateral() {
        Vec3 l = new Vec3(-dir.z, 0, dir.x);
        return l.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : l.normalize();
    }

    /**
     * Anchor of the V: the frozen impact point once struck; during ignition, 0.35 girth ahead of
     * the brow; afterwards, ahead of the box centre by 0.55 of its size plus 0.3 girth, raised by
     * 12% of its height.
     */
    private Vec3 node() {
        if (struck && brandAt != null) return brandAt;
        AABB box = body();
        if (age <= igniteEnd) return brow().add(dir.scale(girth() * 0.35));
        return box.getCenter().add(dir.scale(box.getSize() * 0.55 + girth() * 0.30))
                .add(0, box.getYsize() * 0.12, 0);
    }

    /**
     * The side value (-1 or +1) picks the arm. Lerping the angle by tear opens the V from about 34
     * to about 68 degrees off vertical.
     */
    private Vec3 armDir(int side, Vec3 lat) {
        double a = ARM_ANGLE + (ARM_TEAR - ARM_ANGLE) * tear;
        return lat.scale(Math.sin(a) * side).add(0, Math.cos(a), 0).normalize();
    }

    /**
     * Picks one phase per tick by comparing age with the beat ends. Earlier phases return early,
     * but the strike block falls through into the brand phase on the same tick.
     */
    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 centre = box.getCenter();
        // This runs before the strike block sets flash, so decay starts on the following tick.
        // Because 0.84^n drops below 0.03 after 21 ticks, drawStrike lasts about that long.
        if (struck) flash *= 0.84f;

        if (age <= igniteEnd) {
            // open rises by 1/igniteEnd per tick and reaches 1 by the end of ignition; warp
            // mirrors it.
            open = Math.min(1f, open + 1f / Math.max(1, igniteEnd));
            warp = open;
            gatherSelf(0.5f + 0.5f * open);
            if (age == 1) {
                sound(centre, SoundEvents.FIRECHARGE_USE, 1.0f, 0.55f);
                sound(centre, SoundEvents.BLAZE_SHOOT, 0.9f, 0.7f);
                sound(centre, SoundEvents.BEACON_ACTIVATE, 0.5f, 1.5f);
            }
            // Every third tick adds crackle, and the bell pitch rises as the V opens.
            if (age % 3 == 0) {
                sound(centre, SoundEvents.LAVA_POP, 0.55f, 0.6f + rnd.nextFloat() * 0.3f);
                sound(centre, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 1.4f + open * 0.5f);
            }
            Vec3 lat = lateral();
            Vec3 at = node();
            for (int s = -1; s <= 1; s += 2) {
                Vec3 arm = armDir(s, lat);
                // Embers spawn a random 0.4 to 1.5 girth along each arm, scaled by open, so they
                // stay close while the V is still small.
                mote(at.add(arm.scale(girth() * (0.4 + rnd.nextDouble() * 1.1) * open)),
                        arm.scale(0.05).add(jitter(0.03)), 9 + rnd.nextInt(5),
                        0.060f * scale, rnd.nextBoolean() ? WHITE_HOT : FLAME, EMBER,
                        -0.004f, 0.95f);
            }
            traumaNear(0.06f * open, 24.0);
            return;
        }

        if (age <= chargeEnd) {
            open = 1f;
            // warp shrinks by 0.78 each charge tick, so the heat rings drawn by drawWarp fade out
            // during the charge.
            warp *= 0.78f;
            if (!drove) {
                drove = true;
                thrustSelf(0.0f);
                sound(centre, SoundEvents.BREEZE_SHOOT, 1.0f, 0.55f);
                sound(centre, SoundEvents.FIRECHARGE_USE, 0.9f, 0.45f);
                sound(centre, SoundEvents.RAVAGER_ROAR, 0.7f, 0.85f);
            }
            if (age % 2 == 0) {
                sound(centre, SoundEvents.LAVA_POP, 0.5f, 0.55f + rnd.nextFloat() * 0.25f);
            }
            Vec3 lat = lateral();
            double gap = girth() * 0.55;
            // Rail points lie under the user's centre, at the higher of fieldY and the user's
            // feet, offset 0.55 girth to each side; addFirst plus removeLast keeps each rail
            // capped.
            Vec3 lay = new Vec3(centre.x, Math.max(fieldY, box.minY) + 0.05, centre.z);
            railLeft.addFirst(lay.add(lat.scale(-gap)));
            railRight.addFirst(lay.add(lat.scale(gap)));
            while (railLeft.size() > LANE_POINTS) railLeft.removeLast();
            while (railRight.size() > LANE_POINTS) railRight.removeLast();
            for (int s = -1; s <= 1; s += 2) {
                Vec3 rail = new Vec3(centre.x, Math.max(fieldY, box.minY) + 0.08, centre.z)
                        .add(lat.scale(gap * s));
                mote(rail, new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                        14 + rnd.nextInt(8), 0.060f * scale, FLAME, DEEP_RED, -0.004f, 0.96f);
                puff(rail, dir.scale(-0.04).add(0, 0.035, 0), 24 + rnd.nextInt(10),
                        0.28f, 0.045f, SMOKE, 0.24f);
            }
            traumaNear(0.08f, 26.0);
            return;
        }

        if (!struck) {
            struck = true;
            flash = 1f;
            burn = 1f;
            // Captured once, so node() returns this point from now on and the V stops following
            // the user.
            brandAt = impactPoint;
            brandDir = dir;
            brandLat = lateral();
            brandGround = ground();
            strikeTarget(1.7f, React.SCORCH);
            traumaNear(0.90f, 40.0);
            sound(brandAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.65f);
            sound(brandAt, SoundEvents.FIRECHARGE_USE, 1.0f, 0.4f);
            sound(brandAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 0.6f);
            sound(brandAt, SoundEvents.NETHERITE_BLOCK_BREAK, 0.8f, 0.5f);
            // 34 sparks burst from the target's body in random directions around the aim, with an
            // added upward push.
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.26 + rnd.nextDouble() * 0.42)
                                .add(0, 0.14, 0), 18 + rnd.nextInt(14),
                        0.085f * scale, rnd.nextInt(3) == 0 ? WHITE_HOT : FLAME, DEEP_RED,
                        0.026f, 0.95f);
            }
            for (int i = 0; i < 12; i++) {
                puff(ground().add(jitter(0.8)).add(0, 0.12, 0), jitter(0.05).add(0, 0.05, 0),
                        30 + rnd.nextInt(14), 0.45f, 0.060f, SMOKE, 0.34f);
            }
        }

        if (age <= brandEnd) {
            // tear climbs to 1 over the brand phase, opening the arms and, through grow in
            // drawLetter, lengthening them.
            tear = Math.min(1f, tear + 1f / Math.max(1, brandEnd - chargeEnd));
            if (age % 2 == 0) {
                mote(onTargetBody(), jitter(0.05).add(0, 0.07, 0),
                        14, 0.060f * scale, EMBER, DEEP_RED, -0.004f, 0.96f);
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH,
                        0.35f, 0.75f + rnd.nextFloat() * 0.3f);
            }
            return;
        }

        // Runs once, on the first burn-out tick.
        if (!stripped) {
            stripped = true;
            swaySelf(2, 11f);
            sound(centre, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.9f, 0.55f);
            sound(centre, SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.6f);
            sound(centre, SoundEvents.NETHERITE_BLOCK_BREAK, 0.6f, 0.7f);
        }
        // Burn only starts falling after brandEnd, so the letter stays at full life through the
        // brand phase.
        burn = Math.max(0f, burn - burnRate);

        // Plates shed only on ticks divisible by platePeriod and stop at PLATES. With platePeriod
        // 2 and ticks 43 to 62, exactly ten are shed.
        if (age % platePeriod == 0 && plates.size() < PLATES) {
            shedPlate(box);
            sound(centre, SoundEvents.NETHERITE_BLOCK_BREAK, 0.45f,
                    0.8f + rnd.nextFloat() * 0.4f);
        }
        if (age % 3 == 0) {
            mote(inBox(box), new Vec3(0, 0.06, 0).add(jitter(0.03)),
                    16, 0.050f * scale, DEEP_RED, EMBER, -0.004f, 0.96f);
            puff(inBox(box), new Vec3(0, 0.045, 0).add(jitter(0.02)),
                    26, 0.30f, 0.045f, SMOKE, 0.24f);
        }
        if (brandAt != null && age % 4 == 0) {
            mote(brandAt.add(jitter(0.6)), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                    18, 0.055f * scale, EMBER, DEEP_RED, -0.003f, 0.96f);
        }
        // Plates are only created and moved during burn-out.
        advancePlates();
    }

    /**
     * Starts a plate beside the box centre, 0.32 of the box size to a random side and between 0.14
     * below and 0.26 above the centre in height, moving outward, backward and up. Its half extents
     * scale with girth, and hy is kept thin.
     */
    private void shedPlate(AABB box) {
        Vec3 lat = lateral();
        int s = rnd.nextBoolean() ? 1 : -1;
        Plate p = new Plate();
        p.pos = box.getCenter().add(lat.scale(box.getSize() * 0.32 * s))
                .add(0, (rnd.nextDouble() - 0.35) * box.getYsize() * 0.4, 0);
        p.vel = lat.scale(0.06 * s).add(dir.scale(-0.04)).add(0, 0.05, 0);
        p.hx = (float) (girth() * (0.24 + rnd.nextDouble() * 0.16));
        p.hy = (float) (girth() * 0.07);
        p.hz = (float) (girth() * (0.18 + rnd.nextDouble() * 0.16));
        p.yaw = rnd.nextDouble() * Math.PI * 2;
        p.spin = (rnd.nextDouble() - 0.5) * 0.22;
        p.seed = rnd.nextLong();
        plates.add(p);
    }

    private void advancePlates() {
        for (Plate p : plates) {
            // lived keeps counting after a plate settles, because drawPlateRims cools the rim by
            // age rather than by motion.
            p.lived++;
            if (p.settled) continue;
            // A plate settles only when it is at or below its resting height and not rising, so a
            // plate spawned low still rises first. It is then snapped onto fieldY plus its half
            // height and frozen.
            if (p.pos.y <= fieldY + p.hy + 0.02 && p.vel.y <= 0) {
                p.pos = new Vec3(p.pos.x, fieldY + p.hy + 0.02, p.pos.z);
                p.vel = Vec3.ZERO;
                p.settled = true;
                continue;
            }
            // Gravity of 0.03 followed by 1.5% drag: an initial upward 0.05 becomes about 0.0197
            // after one tick.
            p.vel = p.vel.add(0, -0.03, 0).scale(0.985);
            p.pos = p.pos.add(p.vel);
            p.yaw += p.spin;
        }
    }

    /**
     * All five draws run every frame, and each one checks its own phase state to decide whether to
     * emit anything.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        drawLane(buffer, cam, camLeft, camUp, t);
        drawLetter(buffer, cam, camLeft, camUp, t);
        drawWarp(buffer, cam, camLeft, camUp, t);
        drawStrike(buffer, cam, camLeft, camUp, t);
        drawPlateRims(buffer, cam);
    }

    private void drawLetter(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        // Before the strike the V's visibility follows open; after it, it follows burn.
        float life = struck ? burn : open;
        if (life <= 0.03f) return;
        Vec3 at = node();
        Vec3 lat = struck && brandLat != null ? brandLat : lateral();
        Vec3 face = struck && brandDir != null ? brandDir : dir;
        // After the strike the V is turned to face the camera horizontally, so the brand reads
        // from any side.
        if (struck && brandAt != null) {
            Vec3 toCam = new Vec3(cam.x - brandAt.x, 0, cam.z - brandAt.z);
            if (toCam.lengthSqr() > 1.0e-6) {
                face = toCam.normalize();
                lat = new Vec3(-toCam.z, 0, toCam.x).normalize();
            }
        }
        // Before the strike, open scales the arm length; after it, tear stretches the arms up to
        // 1.7 times.
        float grow = struck ? 1f + tear * 0.7f : open;
        float len = (float) Math.max(1.4, girth() * 2.4) * grow;
        float w = (float) girth() * 0.26f * (0.6f + 0.4f * life);
        float a = life * fade;
        // As burn drops, the arm tips droop by up to 35% of the arm length.
        float sag = (struck ? (1f - burn) * len * 0.35f : 0f);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 arm = armDir(s, lat);
            // Each arm is a hot cylinder from the node to 45% of its length, then a tapering
            // cylinder to the tip, with a shard core along the whole arm.
            Vec3 mid = at.add(arm.scale(len * 0.45));
            Vec3 tip = at.add(arm.scale(len)).subtract(0, sag, 0);
            FxGeometry.cylinder(buffer, cam, at, mid, w * 0.55f, w, ARM_SIDES,
                    WHITE_HOT, FLAME, 0.85f * a, 0.6f * a);
            FxGeometry.cylinder(buffer, cam, mid, tip, w, 0.02f, ARM_SIDES,
                    FLAME, DEEP_RED, 0.6f * a, 0f);
            FxGeometry.shard(buffer, cam, at, tip, w * 0.35f, WHITE_HOT, WHITE_HOT, 0.75f * a);
            Vec3 outward = lat.scale(s).add(0, 0.25, 0).normalize();
            // Tongues sit at 0.18, 0.36, 0.54 and 0.72 of the arm length and shrink toward the
            // tip. Scaling sag by k keeps them on the drooping line.
            for (int i = 0; i < ARM_LICKS; i++) {
                float k = 0.18f + i * 0.18f;
                Vec3 on = at.add(arm.scale(len * k)).subtract(0, sag * k, 0);
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                        on.x, on.y, on.z, outward, len * 0.32f * (1f - k * 0.5f),
                        w * 0.5f, DEEP_RED, WHITE_HOT, 0.7f * a,
                        t * 0.8f + i * 1.7f + s);
            }
        }
        FxGeometry.disc(buffer, cam, at, face, w * 1.5f, 16, WHITE_HOT, FLAME, 0.9f * a, 0.15f * a);
        FxGeometry.sphereBand(buffer, cam, at, face, w * 1.1f, -1.4f, 1.4f, 2, 10,
                FLAME, WHITE_HOT, 0.45f * a, 0.7f * a);
    }

    /**
     * The heat rings and ground glow show only before the strike, while warp is above 0.05 and the
     * effect is not dying.
     */
    private void drawWarp(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        if (struck || warp <= 0.05f || dying) return;
        Vec3 at = node();
        for (int i = 0; i < WARP_RINGS; i++) {
            // Offsetting each ring by i/3 of the cycle staggers the three rings evenly. At t = 5
            // the phases are 0.5, 0.83 and 0.17; each ring grows from 0.5 to 2.9 girth and fades
            // over every ten units of t.
            float k = ((t / WARP_LIFE) + i / (float) WARP_RINGS) % 1f;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                    (float) girth() * (0.5f + k * 2.4f), 0.07f * scale, WHITE_HOT,
                    0.3f * (1f - k) * warp * fade, 26);
        }
        // Glow disc on the floor under the user, with its radius tied to warp.
        Vec3 feet = new Vec3(body().getCenter().x, Math.max(fieldY, body().minY) + 0.05,
                body().getCenter().z);
        FxGeometry.disc(buffer, cam, feet, new Vec3(0, 1, 0), (float) girth() * 1.8f * warp,
                22, FLAME, DEEP_RED, 0.26f * warp * fade, 0f);
    }

    private void drawLane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        // After the strike the rails follow burn but never drop below a quarter of full heat.
        float heat = struck ? Math.max(0.25f, burn) : 1f;
        drawRail(buffer, cam, camLeft, camUp, railLeft, t, heat, 0);
        drawRail(buffer, cam, camLeft, camUp, railRight, t, heat, 1);
    }

    private void drawRail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, Deque<Vec3> rail, float t, float heat, int phase) {
        // At least three points are needed to draw a rail.
        if (rail.size() < 3) return;
        Vec3[] pts = rail.toArray(new Vec3[0]);
        float half = (float) girth() * RAIL_HALF;
        for (int i = 0; i < pts.length - 1; i++) {
            // The head (newest) segment is brightest. With 14 points, k falls from 1 to about 0.14
            // on the last segment.
            float k = 1f - i / (float) pts.length;
            Vec3 a = pts[i];
            Vec3 b = pts[i + 1];
            Vec3 n = sideways(a, b);
            // Segments that have no horizontal direction are skipped, such as identical points
            // laid while the user stood still.
            if (n == null) continue;
            float alpha = 0.8f * k * heat * fade;
            flatStrip(buffer, cam, a, b, n.scale(half), WHITE_HOT, DEEP_RED, alpha);
            flatStrip(buffer, cam, a, b, n.scale(-half), WHITE_HOT, DEEP_RED, alpha);
        }
        // A flame lick goes on every third point; the phase offset keeps the two rails from
        // flickering in step.
        for (int i = 0; i < pts.length; i += 3) {
            float k = 1f - i / (float) pts.length;
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, pts[i].x, pts[i].y, pts[i].z,
                    (float) girth() * 0.75f * k, (float) girth() * 0.24f, 0, 0,
                    DEEP_RED, FLAME, WHITE_HOT, 0.65f * k * heat * fade,
                    t * 0.6f + i + phase * 1.7f, 6);
        }
    }

    /**
     * Horizontal unit normal of a segment, from its cross product with up; returns null when the
     * segment is vertical or of zero length.
     */
    private static Vec3 sideways(Vec3 a, Vec3 b) {
        Vec3 along = b.subtract(a);
        Vec3 n = along.cross(new Vec3(0, 1, 0));
        return n.lengthSqr() < 1.0e-9 ? null : n.normalize();
    }

    /**
     * Quad from edge a-b outward by out, full alpha on the inner edge and a quarter of it on the
     * outer edge, so the strip feathers away from the centreline.
     */
    private static void flatStrip(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b,
                                  Vec3 out, int inner, int outer, float alpha) {
        Vec3 a1 = a.add(out);
        Vec3 b1 = b.add(out);
        FxGeometry.quadShaded(buffer, cam,
                a.x, a.y, a.z, inner, alpha, b.x, b.y, b.z, inner, alpha,
                b1.x, b1.y, b1.z, outer, alpha * 0.25f,
                a1.x, a1.y, a1.z, outer, alpha * 0.25f);
    }

    private void drawStrike(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        if (flash <= 0.03f || brandAt == null) return;
        // As flash decays, spread rises from 0 to 1, so the strike shapes grow while they fade.
        float spread = 1f - flash;
        // Radius is at least 0.9, or 0.6 of the target box size if that is larger.
        float r = (float) Math.max(0.9, targetBox.getSize() * 0.6);
        float a = flash * fade;
        // The disc sits 0.1 back along the strike direction, and the flared cylinder runs from
        // 0.15 behind to 0.5 past the impact point.
        FxGeometry.disc(buffer, cam, brandAt.subtract(brandDir.scale(0.1)), brandDir,
                r * (0.8f + spread * 2.6f), 22, WHITE_HOT, FLAME, 0.75f * a, 0f);
        FxGeometry.cylinder(buffer, cam, brandAt.subtract(brandDir.scale(0.15)),
                brandAt.add(brandDir.scale(0.5)), r * 0.5f, r * (0.7f + spread * 1.6f),
                16, WHITE_HOT, DEEP_RED, 0.55f * a, 0f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, brandAt,
                r * (0.9f + spread * 4.2f), r * 0.16f, FLAME, 0.6f * a, 30);
        Vec3 g = brandGround != null ? brandGround : ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                r * (1.0f + spread * 3.4f), 0.42f * scale, EMBER, 0.5f * a, 30);
        drawFurrow(buffer, cam, r, a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, brandAt.x, brandAt.y, brandAt.z,
                0.28f, 0.10f, 4, WHITE_HOT, FLAME, 0.28f * a, t * 0.2f);
    }

    private void drawFurrow(VertexConsumer buffer, Vec3 cam, float r, float a) {
        Vec3 g = brandGround != null ? brandGround : ground();
        Vec3 lat = brandLat != null ? brandLat : lateral();
        Vec3 fwd = brandDir != null ? brandDir : dir;
        float spread = 1f - flash;
        // The arc widens with spread while lift falls with flash, so the furrow ploughs outward
        // and sinks to nothing.
        double reach = r * (0.9 + spread * 2.4);
        double lift = r * (0.55 + spread * 0.50) * flash;
        Vec3 lip = new Vec3(g.x, g.y + 0.04, g.z);
        for (int s = 0; s < FURROW_SEGS; s++) {
            double a0 = -FURROW_SPAN / 2 + FURROW_SPAN / FURROW_SEGS * s;
            double a1 = a0 + FURROW_SPAN / FURROW_SEGS;
            Vec3 p0 = lip.add(fwd.scale(Math.cos(a0) * reach)).add(lat.scale(Math.sin(a0) * reach));
            Vec3 p1 = lip.add(fwd.scale(Math.cos(a1) * reach)).add(lat.scale(Math.sin(a1) * reach));
            // Height bias peaks at the middle of the arc: k is 0.1 for the end segments and 0.9
            // for segments 4 and 5.
            float k = 1f - Math.abs(s - (FURROW_SEGS - 1) / 2f) / (FURROW_SEGS / 2f);
            FxGeometry.wall(buffer, cam, p0, p1, (float) (lift * (0.45 + k)),
                    FLAME, WHITE_HOT, 0.7f * a, 0f);
            // On even segments, shards lean outward from the centre of the arc; a segment that
            // sits at the centre falls back to the forward direction.
            if (s % 2 == 0) {
                Vec3 out = p0.subtract(lip);
                out = out.lengthSqr() < 1.0e-9 ? fwd : out.normalize();
                FxGeometry.shard(buffer, cam, p0, p0.add(out.scale(r * 0.30))
                        .add(0, lift * 0.9, 0), r * 0.10f, EMBER, WHITE_HOT, 0.8f * a);
            }
        }
    }

    private void drawPlateRims(VertexConsumer buffer, Vec3 cam) {
        for (Plate p : plates) {
            // Rims cool linearly and vanish about 34 ticks after the plate is shed.
            float heat = Math.max(0f, 1f - p.lived / 34f);
            if (heat <= 0.02f) continue;
            // The rim runs along the plate's long axis at its yaw, across the full width of twice
            // hx.
            Vec3 along = new Vec3(Math.cos(p.yaw), 0, Math.sin(p.yaw)).scale(p.hx);
            FxGeometry.shard(buffer, cam, p.pos.subtract(along), p.pos.add(along),
                    p.hy * 0.7f, EMBER, DEEP_RED, 0.65f * heat * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        darkRail(fog, cam, railLeft);
        darkRail(fog, cam, railRight);
        // Plate bodies are drawn whatever the plate's age, so they remain after their rims have
        // cooled.
        for (Plate p : plates) {
            FxGeometry.boulder(fog, cam, p.pos, p.hx, p.hy, p.hz, 0.24f, p.seed,
                    p.yaw, DEEP_RED, BRAND, 0.88f * fade);
        }
    }

    /**
     * Dark grooves sit 0.03 below the rail points and are wider than the glowing strips, so each
     * rail shows inside a dark edge.
     */
    private void darkRail(VertexConsumer fog, Vec3 cam, Deque<Vec3> rail) {
        if (rail.size() < 3) return;
        Vec3[] pts = rail.toArray(new Vec3[0]);
        float half = (float) girth() * GROOVE_HALF;
        for (int i = 0; i < pts.length - 1; i++) {
            Vec3 a = pts[i].subtract(0, 0.03, 0);
            Vec3 b = pts[i + 1].subtract(0, 0.03, 0);
            Vec3 n = sideways(a, b);
            if (n == null) continue;
            flatStrip(fog, cam, a, b, n.scale(half), BRAND, BRAND, 0.85f * fade);
            flatStrip(fog, cam, a, b, n.scale(-half), BRAND, BRAND, 0.85f * fade);
        }
    }

    /**
     * Plate state. hx, hy and hz are half extents, seed fixes the boulder's shape, and lived
     * counts ticks since the plate was shed.
     */
    private static final class Plate {
        Vec3 pos;
        Vec3 vel;
        double yaw;
        double spin;
        float hx;
        float hy;
        float hz;
        long seed;
        int lived;
        boolean settled;
    }
}
