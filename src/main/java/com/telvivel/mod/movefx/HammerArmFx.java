/*
 * Builds the hammer-arm smash effect, with the whole timeline derived from one rig gesture. The
 * constructor places fixed phase ticks (run-in, haul, held, fall, impact, buried, recover) around
 * the landing tick. onTick then advances the shared state: it eases load and ache, records the
 * fist wake, throws the divot chips, and plays one-shot sounds guarded by flags. renderCore and
 * renderDark only read that state, plus the partial tick t. The impact branch of onTick must run
 * before anything after it, because it freezes the mark, the floors and the divots, and it creates
 * the chips.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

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
 * Hammer-arm smash: the user hauls the fist up over the body, then drives it
 * down onto the target. The impact raises a shock dome, sends a ring of air
 * blades outward and throws ground chips out of divots at the user's feet.
 */
final class HammerArmFx extends AbstractMoveFx {
    /**
     * ARGB colours, all fully opaque; the BONE and AMBER shades are used for lit geometry, and the
     * GRIT and SOIL shades for dust and fog-layer geometry.
     */
    private static final int BONE = 0xFFFFF7E6;
    private static final int AMBER = 0xFFFFB347;
    private static final int AMBER_DEEP = 0xFF8E3F0C;
    private static final int GRIT = 0xFF6F6152;
    private static final int GRIT_DARK = 0xFF2B241C;
    private static final int SOIL = 0xFF574636;
    private static final int SOIL_DARK = 0xFF231B13;

    /**
     * Gesture segment lengths in ticks; SMASH_CLIMB_SHARE is the fraction of the haul spent
     * climbing before the arm locks overhead.
     */
    private static final float SMASH_HAUL = 10f;
    private static final float SMASH_CLIMB_SHARE = 0.62f;
    private static final float SMASH_FALL = 3f;
    private static final float SMASH_BURIED = 4f;
    private static final float SMASH_RECOVER = 22f;
    private static final int SMASH_TO_IMPACT = RigGestures.SMASH_TO_IMPACT;
    private static final float LUNGE_ARRIVE = 0.46f;
    private static final int DOME_TICKS = 18;
    private static final float RUNIN_LOAD = 0.25f;
    private static final int STACK_RIMS = 3;
    private static final int STRANDS = 3;
    private static final int STRAND_POINTS = 7;
    private static final int BLADES = 6;
    private static final int BLADE_SEGMENTS = 4;
    private static final int BLADE_TICKS = 9;
    private static final int DIVOT_CHIPS = 20;
    private static final int CHIP_SETTLE = 12;
    private static final int WAKE_POINTS = 8;
    private static final int GRIND_EVERY = 3;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A thrown ground chunk; prev holds last tick's position so renderDark can interpolate, and
     * resting stops all motion once a chip has settled.
     */
    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float hx;
        float hy;
        float hz;
        double yaw;
        double spin;
        long seed;
        boolean resting;
    }

    private final Entity user;
    /**
     * Filled only on the impact tick, then stepped by advanceChips on every later tick.
     */
    private final List<Chip> chips = new ArrayList<>();
    /**
     * Recent fist positions, newest first, capped at WAKE_POINTS; nothing is recorded during the
     * run-in.
     */
    private final Deque<Vec3> wake = new ArrayDeque<>();

    /** Phase ticks of the smash gesture. */
    private final int gestureStart;
    private final int haulTop;
    private final int heldEnd;
    private final int impactTick;
    private final int buriedEnd;
    private final int homeTick;

    /**
     * load rises from 0 to 1 through run-in and haul, then decays after impact; ache ramps 0 to 1
     * from buriedEnd to homeTick.
     */
    private float load;
    private float ache;
    /**
     * One-shot guards so each phase's entry sounds play once, however many ticks the phase lasts.
     */
    private boolean hauling;
    private boolean locked;
    private boolean falling;
    private boolean struck;

    private Vec3 aim;
    private Vec3 markOffset;
    private Vec3 divotL;
    private Vec3 divotR;
    /**
     * Ground heights of the user and the target, tracked every tick until the strike and frozen
     * after it.
     */
    private double userFloor;
    private double contactFloor;

    HammerArmFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.aim = targetFallback;
        this.userFloor = targetFallback.y;
        this.contactFloor = targetFallback.y;
        // Pose-locked: everything runs off the one committed rig gesture.
        int land = Math.max(SMASH_TO_IMPACT + 2, Math.round(duration * LUNGE_ARRIVE));
        this.gestureStart = Math.max(1, land - SMASH_TO_IMPACT);
        this.haulTop = gestureStart + Math.round(SMASH_HAUL * SMASH_CLIMB_SHARE);
        this.heldEnd = gestureStart + Math.round(SMASH_HAUL);
        this.impactTick = land;
        this.buriedEnd = gestureStart + Math.round(SMASH_HAUL + SMASH_FALL + SMASH_BURIED);
        this.homeTick = Math.min(duration - 1,
                gestureStart + Math.round(SMASH_HAUL + SMASH_FALL + SMASH_BURIED + SMASH_RECOVER));
    }

    /**
     * Uses the user's drawn box while the user exists; otherwise a 1-wide box spanning 1 below to
     * 0.5 above the source.
     */
    private AABB body() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * The floors of 0.5 and 0.6 keep offsets and widths scaled from these sizes visible on tiny
     * bodies.
     */
    private double width() {
        return Math.max(0.5, body().getXsize());
    }

    private double height() {
        return Math.max(0.6, body().getYsize());
    }

    /**
     * Horizontal part of dir; falls back to +X when dir is nearly vertical, so later cross
     * products have a heading.
     */
    private Vec3 fwd() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 lateral() {
        Vec3 s = fwd().cross(UP);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** Arm position along the smash gesture: a negative arc raises it, a positive arc drives it to the aim. */
    private Vec3 pose(float t) {
        AABB box = body();
        Vec3 c = box.getCenter();
        double w = width();
        double h = height();
        Vec3 f = fwd();
        boolean armed = hasHands();
        Vec3 rest = c.add(f.scale(w * 0.45)).add(0, h * 0.1, 0);
        float arc = RigGestures.smashArc(t - gestureStart);
        if (arc <= 0f) {
            Vec3 over = armed
                    ? c.add(0, h * 1.0, 0).subtract(f.scale(w * 0.55))
                    : c.add(0, h * 0.35, 0).add(f.scale(w * 0.12));
            return rest.lerp(over, -arc);
        }
        // The strike target sits 0.2 width past the aim along dir, so at arc 1 the fist reaches
        // slightly through the aim point.
        return rest.lerp(aim.add(dir.scale(w * 0.2)), arc);
    }

    /** The orb anchored at the fist. */
    private Vec3 fist(float t) {
        return orbAnchor(pose(t));
    }

    private Vec3 shoulder() {
        AABB box = body();
        return box.getCenter().add(0, height() * 0.30, 0)
                .subtract(fwd().scale(width() * 0.12));
    }

    /** Smoothed direction of travel, taken from the recent wake when there is one. */
    private Vec3 travel() {
        // Newest minus the fourth point back (or the oldest, if fewer are stored). This spans
        // about three ticks of motion, which smooths single-tick jitter.
        if (wake.size() >= 3) {
            Vec3[] p = wake.toArray(new Vec3[0]);
            Vec3 d = p[0].subtract(p[Math.min(3, p.length - 1)]);
            if (d.lengthSqr() > 1.0E-5) return d.normalize();
        }
        // With too short a wake, a two-tick difference of the pose is used instead, and dir when
        // that is zero.
        Vec3 d = pose(age).subtract(pose(age - 2f));
        return d.lengthSqr() > 1.0E-5 ? d.normalize() : dir;
    }

    /** Fall direction, eased from straight-down to the travel heading over the fall. */
    private Vec3 stackAxis(float t) {
        float k = fallK(t);
        Vec3 hang = UP.scale(-1);
        if (k <= 0f) return hang;
        Vec3 blended = hang.scale(1f - k).add(travel().scale(k));
        return blended.lengthSqr() < 1.0E-6 ? hang : blended.normalize();
    }

    /** 0 until the fall begins, 1 at impact. */
    private float fallK(float t) {
        // Example: heldEnd 20 and impactTick 24 give k = 0.5 at t 22. The divisor is kept at least
        // 1 so equal ticks do not divide by zero.
        float k = (t - heldEnd) / Math.max(1f, impactTick - heldEnd);
        return k <= 0f ? 0f : Math.min(1f, k);
    }

    /** Impact mark: the aim point until contact, then held relative to the target's center. */
    private Vec3 mark() {
        // Before contact the mark follows the eased aim; afterwards it rides with the target, so
        // effects stay on a target that moves after the strike.
        return markOffset == null ? aim : targetCenter.add(markOffset);
    }

    /**
     * Each foot sits at floor level, 0.36 width to the side given by side (-1 or 1) and 0.10 width
     * behind the center.
     */
    private Vec3 foot(int side) {
        AABB box = body();
        return new Vec3(box.getCenter().x, userFloor, box.getCenter().z)
                .add(lateral().scale(side * width() * 0.36))
                .subtract(fwd().scale(width() * 0.10));
    }

    /**
     * Live foot positions until the impact tick stores them, after which the divots stay put even
     * if the user walks away.
     */
    private Vec3 divot(int side) {
        Vec3 live = foot(side);
        return side < 0
                ? (divotL == null ? live : divotL)
                : (divotR == null ? live : divotR);
    }

    @Override
    protected void onTick() {
        AABB box = body();
        // Eases the aim 35% of the remaining distance toward impactPoint on every tick, so a
        // moving target is tracked smoothly rather than snapped to.
        aim = aim.lerp(impactPoint, 0.35);
        // The floors keep following the bodies only until the strike; after it, the chips and
        // rings use the heights captured at contact.
        if (!struck) {
            userFloor = box.minY;
            contactFloor = targetBox.minY;
        }

        if (age == 1) {
            smashSelf(gestureStart - 1);
            sound(box.getCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45f, 0.90f);
        }

        // Run-in: load climbs linearly to RUNIN_LOAD, e.g. gestureStart 8 and age 4 give 0.125.
        // The early return skips wake recording and every later phase.
        if (age < gestureStart) {
            load = RUNIN_LOAD * (float) age / Math.max(1f, gestureStart);
            if (age % 2 == 0) {
                puff(foot(rnd.nextBoolean() ? 1 : -1).add(jitter(0.2)).add(0, 0.05, 0),
                        fwd().scale(-0.04).add(0, 0.02, 0).add(jitter(0.015)),
                        16 + rnd.nextInt(8), 0.24f, 0.03f, GRIT, 0.22f);
            }
            if (age % 3 == 0) {
                Vec3 tip = fist(age);
                Vec3 along = shoulder().lerp(tip, rnd.nextDouble());
                Vec3 run = tip.subtract(along);
                // Motes drift from a random point on the shoulder-to-fist line toward the fist at
                // 0.035 per tick.
                run = run.lengthSqr() < 1.0E-6 ? UP : run.normalize().scale(0.035);
                mote(along.add(jitter(width() * 0.1)), run, 10 + rnd.nextInt(5),
                        0.045f, AMBER_DEEP, AMBER, 0f, 0.93f);
            }
            return;
        }

        wake.addFirst(fist(age));
        while (wake.size() > WAKE_POINTS) wake.removeLast();

        // Haul and hold: load rises from 0.25 to 1 by haulTop and stays at 1 until heldEnd. For
        // example, 3 ticks into a 6-tick climb gives 0.25 + 0.75 × 0.5 = 0.625.
        if (age <= heldEnd) {
            load = RUNIN_LOAD
                    + (1f - RUNIN_LOAD) * Math.min(1f,
                    (age - gestureStart) / Math.max(1f, (float) haulTop - gestureStart));
            if (!hauling) {
                hauling = true;
                sound(box.getCenter(), SoundEvents.PISTON_CONTRACT, 0.7f, 0.5f);
                sound(box.getCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.55f);
                sound(box.getCenter(), SoundEvents.CHAIN_HIT, 0.5f, 0.60f);
            }
            if (age % 3 == 0) {
                sound(foot(1), SoundEvents.TUFF_BREAK, 0.42f,
                        0.55f + rnd.nextFloat() * 0.18f);
            }
            // The locked flag makes the lock-in sounds play once, on the first tick at or past
            // haulTop.
            if (age >= haulTop && !locked) {
                locked = true;
                sound(box.getCenter(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.85f, 0.50f);
                sound(box.getCenter(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.55f, 0.56f);
            }
            Vec3 tip = fist(age);
            // Two dust puffs per tick start on a ring 0.7 to 1.5 widths around the user's feet and
            // are drawn toward the fist. Their speed and opacity grow with load.
            for (int i = 0; i < 2; i++) {
                Vec3 at = MoveFxDraw.onFlatRing(new Vec3(box.getCenter().x, userFloor + 0.05, box.getCenter().z),
                        (float) (width() * (0.7 + rnd.nextDouble() * 0.8)), rnd.nextDouble() * Math.PI * 2);
                Vec3 pull = tip.subtract(at);
                pull = pull.lengthSqr() < 1.0E-6 ? UP : pull.normalize().scale(0.05 + 0.05 * load);
                puff(at, pull, 20 + rnd.nextInt(10), 0.28f, 0.035f, GRIT, 0.26f * load);
            }
            if (age % 2 == 0) {
                Vec3 along = shoulder().lerp(tip, rnd.nextDouble());
                Vec3 run = tip.subtract(along);
                run = run.lengthSqr() < 1.0E-6 ? UP : run.normalize().scale(0.05 + 0.06 * load);
                mote(along.add(jitter(width() * 0.1)), run, 10 + rnd.nextInt(5),
                        0.055f, AMBER, BONE, 0f, 0.93f);
            }
            traumaNear(0.05f, 22);
            return;
        }

        // Fall: from heldEnd to just before impact, load is held at 1, and motes and dust stream
        // behind the fist against its travel direction.
        if (age < impactTick) {
            load = 1f;
            if (!falling) {
                falling = true;
                sound(box.getCenter(), SoundEvents.WIND_CHARGE_THROW, 1.0f, 0.55f);
                sound(box.getCenter(), SoundEvents.BREEZE_WHIRL, 0.85f, 0.50f);
            }
            Vec3 tip = fist(age);
            for (int i = 0; i < 3; i++) {
                mote(tip.add(jitter(width() * 0.22)),
                        travel().scale(-0.06).add(jitter(0.035)), 8 + rnd.nextInt(5),
                        0.07f, BONE, AMBER, 0.006f, 0.92f);
            }
            puff(tip.add(jitter(width() * 0.3)), travel().scale(-0.05).add(jitter(0.02)),
                    16 + rnd.nextInt(8), 0.30f, 0.045f, GRIT, 0.24f);
            traumaNear(0.12f, 26);
            return;
        }

        // The single impact tick. It freezes the mark, the contact floor and the divots, strikes
        // the target, spawns the chips, and returns, so the chips are first stepped on the next
        // tick.
        if (age == impactTick) {
            struck = true;
            // The offset is measured from the target center to a point 0.06 back along dir from
            // the impact, so mark() tracks the target from now on.
            markOffset = impactPoint.subtract(dir.scale(0.06)).subtract(targetCenter);
            contactFloor = targetBox.minY;
            Vec3 at = mark();
            sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.62f);
            sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.50f);
            sound(at, SoundEvents.NETHERITE_BLOCK_BREAK, 0.85f, 0.58f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.66f);
            traumaNear(0.72f, 34);
            strikeTarget(1.5f, React.KNOCKDOWN);

            divotL = foot(-1);
            divotR = foot(1);
            driveDivots();

            // Spray directions around the aim with jitter added before normalising; each mote also
            // gets a small upward kick of 0.06.
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(at.add(jitter(width() * 0.35)),
                        out.scale(0.16 + rnd.nextDouble() * 0.34).add(0, 0.06, 0),
                        14 + rnd.nextInt(10), 0.07f, rnd.nextInt(3) == 0 ? AMBER : BONE,
                        AMBER_DEEP, 0.022f, 0.94f);
            }
            for (int i = 0; i < 14; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
                puff(new Vec3(at.x, contactFloor + 0.08, at.z).add(jitter(0.6)),
                        out.scale(0.12 + rnd.nextDouble() * 0.10).add(0, 0.04, 0),
                        30 + rnd.nextInt(14), 0.44f, 0.07f, GRIT, 0.40f);
            }
            return;
        }

        // Ache ramps from 0 at buriedEnd to 1 at homeTick and is clamped to 0 before that. For
        // example, buriedEnd 25 and homeTick 47 give 0.5 at age 36.
        ache = Math.max(0f, Math.min(1f, (age - buriedEnd) / Math.max(1f, (float) homeTick - buriedEnd)));
        advanceChips();

        // Follow-up sounds at fixed delays of 5, 13 and 21 ticks after impact.
        if (age == impactTick + 5) {
            sound(mark(), SoundEvents.STONE_FALL, 0.70f, 0.62f);
        }
        if (age == impactTick + 13) {
            sound(divot(-1), SoundEvents.GRAVEL_BREAK, 0.55f, 0.55f);
        }
        if (age == impactTick + 21) {
            sound(box.getCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45f, 0.50f);
        }
        if (age % GRIND_EVERY == 0) {
            for (int s = -1; s <= 1; s += 2) {
                // Grinding dust from both divots every GRIND_EVERY ticks; it thins to 30% opacity
                // as ache reaches 1.
                puff(divot(s).add(jitter(0.28)).add(0, 0.06, 0),
                        new Vec3(0, 0.025, 0).add(jitter(0.012)), 26 + rnd.nextInt(12),
                        0.26f, 0.04f, GRIT, 0.22f * (1f - ache * 0.7f));
            }
        }
        if (age < buriedEnd + 9 && age % 2 == 0) {
            Vec3 at = mark();
            puff(new Vec3(at.x, contactFloor + 0.06, at.z).add(jitter(width() * 1.0)),
                    new Vec3(0, 0.03, 0).add(jitter(0.02)), 24 + rnd.nextInt(10),
                    0.34f, 0.045f, GRIT, 0.20f);
        }
        // Post-impact load decay of 10% per tick; after ten ticks, 1.0 has dropped to about 0.35.
        load *= 0.90f;
    }

    private void driveDivots() {
        // Runs for side -1 and then side 1, so the chips of both divots share one list.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 at = divot(s);
            // Half of the chips go to each divot.
            for (int i = 0; i < DIVOT_CHIPS / 2; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
                Chip c = new Chip();
                // Chips start within 0.18 width of the divot, 0.06 up. Their outward speed is 0.07
                // to 0.17 and their upward speed is 0.14 to 0.30.
                c.pos = at.add(out.scale(width() * 0.18 * rnd.nextDouble())).add(0, 0.06, 0);
                // Setting prev equal to pos keeps the first interpolated frame from streaking in
                // from the origin.
                c.prev = c.pos;
                c.vel = out.scale(0.07 + rnd.nextDouble() * 0.10)
                        .add(0, 0.14 + rnd.nextDouble() * 0.16, 0);
                // The half-extents vary independently, so each boulder gets its own shape; hy also
                // lifts the chip's resting height above the floor.
                c.hx = 0.09f + rnd.nextFloat() * 0.09f;
                c.hy = 0.05f + rnd.nextFloat() * 0.05f;
                c.hz = 0.08f + rnd.nextFloat() * 0.08f;
                c.yaw = rnd.nextDouble() * Math.PI;
                c.spin = (rnd.nextDouble() - 0.5) * 0.45;
                c.seed = rnd.nextLong();
                chips.add(c);
            }
            for (int i = 0; i < 6; i++) {
                puff(at.add(jitter(0.25)).add(0, 0.05, 0),
                        MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2)
                                .scale(0.09 + rnd.nextDouble() * 0.07).add(0, 0.05, 0),
                        28 + rnd.nextInt(12), 0.34f, 0.055f, GRIT_DARK, 0.42f);
            }
        }
    }

    private void advanceChips() {
        for (Chip c : chips) {
            // prev is updated even for resting chips, so interpolation between ticks holds them
            // still rather than sliding them.
            c.prev = c.pos;
            if (c.resting) continue;
            // Gravity of 0.05 per tick, then 1.5% drag on all axes.
            c.vel = c.vel.add(0, -0.05, 0).scale(0.985);
            Vec3 next = c.pos.add(c.vel);
            // The floor is offset by the chip's half-height so it sits on the ground instead of
            // sinking into it.
            double floor = userFloor + c.hy;
            if (next.y <= floor) {
                next = new Vec3(next.x, floor, next.z);
                // Chips landing faster than 0.11 downward bounce: horizontal speed becomes 48% and
                // vertical speed is reversed at 32%. For example, vy -0.3 rebounds at 0.096.
                // Slower landings stop the chip for good.
                if (c.vel.y < -0.11) {
                    c.vel = new Vec3(c.vel.x * 0.48, -c.vel.y * 0.32, c.vel.z * 0.48);
                    c.spin *= 0.5;
                } else {
                    c.resting = true;
                    c.vel = Vec3.ZERO;
                    c.spin = 0;
                }
            }
            c.pos = next;
            c.yaw += c.spin;
        }
    }

    /** Chip visibility, fading to 0 over the CHIP_SETTLE ticks up to homeTick + 4. */
    private float chipTail(float t) {
        // Example with homeTick 40: fully visible until t 32, 0.5 at t 38 and 0 from t 44.
        return Math.max(0f, Math.min(1f, (homeTick + 4 - t) / (float) CHIP_SETTLE));
    }

    private Vec3[] strandPoints(Vec3 from, Vec3 to, int index, float t) {
        // The length is floored at 0.1 so the axis normalisation never divides by zero when
        // shoulder and fist coincide.
        Vec3 axis = to.subtract(from);
        double len = Math.max(0.1, axis.length());
        Vec3 n = axis.scale(1.0 / len);
        Vec3 a = n.cross(UP);
        // If the axis is vertical, its cross product with UP vanishes, so the forward heading, and
        // then +X, supply the perpendicular frame.
        if (a.lengthSqr() < 1.0E-6) a = n.cross(fwd());
        a = a.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : a.normalize();
        Vec3 b = n.cross(a).normalize();
        // Strands are spread 120 degrees apart around the axis, twist 2.2 radians along their
        // length and turn 0.1 radian per tick.
        double phase = index * (Math.PI * 2 / STRANDS);
        // The bow grows from 5.5% of the length to 35.5% at full ache. sin(kπ) makes it zero at
        // both ends, so every strand meets the shoulder and the fist.
        double bow = len * (0.055 + 0.30 * ache);
        Vec3[] pts = new Vec3[STRAND_POINTS];
        for (int i = 0; i < STRAND_POINTS; i++) {
            double k = i / (double) (STRAND_POINTS - 1);
            double ang = phase + k * 2.2 + t * 0.1;
            double swell = bow * Math.sin(k * Math.PI);
            Vec3 off = a.scale(Math.cos(ang)).add(b.scale(Math.sin(ang))).scale(swell);
            // Ache also drops the swollen middle downward, by up to 90% of the swell, so a tired
            // arm sags.
            pts[i] = from.lerp(to, k).add(off).subtract(0, swell * ache * 0.9, 0);
        }
        return pts;
    }

    /** One air-blade: a flat tapered wall standing on the ground plane. */
    private static void airBlade(VertexConsumer buffer, Vec3 cam, Vec3 from, Vec3 to,
                                 float height, float alpha) {
        // Over the four segments, height falls from full to 41.5% at the last segment's start, and
        // alpha steps through 1, 0.75, 0.5 and 0.25 toward the outer end.
        for (int i = 0; i < BLADE_SEGMENTS; i++) {
            double k0 = i / (double) BLADE_SEGMENTS;
            double k1 = (i + 1) / (double) BLADE_SEGMENTS;
            Vec3 a = from.lerp(to, k0);
            Vec3 b = from.lerp(to, k1);
            float h = height * (float) (1.0 - k0 * 0.78);
            float taper = (float) (1.0 - k0);
            FxGeometry.wall(buffer, cam, a, b, h, BONE, AMBER, alpha * taper, alpha * taper * 0.25f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 tip = fist(t);
        Vec3 sh = shoulder();
        float w = (float) width();

        // ── Arm strands from shoulder to fist, brightening with load and dimming as the arm aches. ──
        float lead = Math.min(1f, t / Math.max(1f, gestureStart * 0.5f));
        float bright = (0.3f + 0.7f * load) * lead * (1f - ache * 0.85f);
        if (bright * fade > 0.03f) {
            for (int s = 0; s < STRANDS; s++) {
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, strandPoints(sh, tip, s, t),
                        w * 0.10f, w * 0.045f, AMBER, BONE, 0.72f * bright * fade,
                        0.18f * bright * fade);
            }
            FxGeometry.disc(buffer, cam, tip, travel(), w * (0.16f + 0.10f * load),
                    10, BONE, AMBER, 0.45f * bright * fade, 0.05f * bright * fade);
        }

        // ── Raised mass: stacked rims over the fist that tilt into the fall. ──
        if (load > 0.05f && !struck && t >= gestureStart) {
            Vec3 axis = stackAxis(t);
            float k = fallK(t);
            // The stack shortens and narrows as the fall progresses; at k = 1, span is 0.5 width
            // and rim is 0.43 width.
            float span = w * (1.55f - 1.05f * k);
            float rim = w * (0.85f - 0.42f * k);
            Vec3 col = tip.add(fwd().scale(w * 0.75));
            // While the axis still hangs straight down, the span is capped at the fist's height
            // above the head plus 0.15, with a floor of 0.25, so the lowest rim stays above the
            // body.
            if (k <= 0f) {
                AABB box = body();
                span = (float) Math.min(span, Math.max(0.25, tip.y - (box.maxY + 0.15)));
            }
            for (int i = 0; i < STACK_RIMS; i++) {
                float d = (i + 1) / (float) STACK_RIMS;
                Vec3 at = col.add(axis.scale(span * d));
                // Rims narrow toward the end of the stack, and more steeply once falling: at k = 1
                // the last rim is only 20% of rim.
                float r = rim * (1f - d * (0.25f + 0.55f * k));
                float a = (0.20f + 0.55f * load) * (1f - d * 0.35f) * fade;
                FxGeometry.disc(buffer, cam, at, axis, r, 16, BONE, AMBER, a * 0.30f, 0f);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r,
                        w * 0.055f, FxGeometry.lerpColor(AMBER, BONE, k), a * 0.85f, 20);
            }
            if (k > 0.05f) { // column trailing the fist during the fall
                FxGeometry.cylinder(buffer, cam, tip, tip.add(axis.scale(span * 1.65)),
                        rim * 1.05f, 0f, 14, BONE, AMBER, 0.42f * k * fade, 0f);
            }
        }

        // ── Wake: the path the orb cut through the air. ──
        if (wake.size() > 2 && t < buriedEnd + 3) {
            // Before the strike, the wake's opacity follows the fall progress; after it, the wake
            // fades out over 3 ticks.
            float a = struck ? Math.max(0f, 1f - (t - impactTick) / 3f) : fallK(t);
            if (a > 0.02f) {
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, wake.toArray(new Vec3[0]),
                        w * 0.40f, w * 0.05f, BONE, AMBER_DEEP, 0.55f * a * fade, 0f);
            }
        }

        if (!struck) return;
        Vec3 at = mark();
        Vec3 pad = new Vec3(at.x, contactFloor + 0.05, at.z);
        // Effect size is scaled by the target box size, with a floor of 1.
        float reach = (float) Math.max(1.0, targetBox.getSize());

        // ── Shock dome expanding from the impact pad. ──
        float domeK = Math.max(0f, 1f - (t - impactTick) / (float) DOME_TICKS);
        if (domeK > 0.04f) {
            float open = 1f - domeK;
            float r = 0.4f + reach * (0.6f + open * 2.9f);
            FxGeometry.sphereBand(buffer, cam, pad, UP, r,
                    -0.12f, 1.35f, 4, 22, AMBER, BONE, 0.4f * domeK * fade, 0.05f * domeK * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                    r * 0.55f, 0.10f + 0.14f * domeK, BONE, 0.6f * domeK * fade, 26);
        }

        // ── Outward air-blade wave. ──
        float blade = Math.max(0f, 1f - (t - impactTick) / (float) BLADE_TICKS);
        if (blade > 0.02f) {
            // Six blades spaced 60 degrees apart, offset 0.18 radian from the forward heading.
            // Each one spans from 18% of the run out to the full run, and the run grows from reach
            // to 4.4 × reach over 9 ticks.
            double base = Math.atan2(fwd().z, fwd().x);
            float run = reach * (1f + (1f - blade) * 3.4f);
            for (int i = 0; i < BLADES; i++) {
                double a = base + i * (Math.PI * 2 / BLADES) + 0.18;
                airBlade(buffer, cam, MoveFxDraw.onFlatRing(pad, run * 0.18f, a), MoveFxDraw.onFlatRing(pad, run, a),
                        (float) (height() * 0.42 * blade), 0.55f * blade * fade);
            }
            FxGeometry.ring(buffer, cam, pad.x, pad.y + 0.02, pad.z,
                    run * 0.85f, 0.16f + 0.22f * blade, BONE, 0.45f * blade * fade, 28);
        }

        // ── Divot rims at the user's feet, fading as the arm recovers. ──
        float divot = (1f - ache * 0.72f) * fade;
        if (divot > 0.04f) {
            for (int s = -1; s <= 1; s += 2) {
                Vec3 f = divot(s);
                FxGeometry.ring(buffer, cam, f.x, f.y + 0.03, f.z,
                        w * 0.34f, w * 0.10f, AMBER_DEEP, 0.4f * divot, 18);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!struck) return;
        // The fraction of the current tick, used to interpolate the chips between their last two
        // positions.
        float partial = t - age;

        // Thrown chunks, interpolated between ticks.
        float tail = chipTail(t);
        if (tail > 0f) {
            for (Chip c : chips) {
                Vec3 at = c.prev.lerp(c.pos, partial);
                FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.34f,
                        c.seed, c.yaw + c.spin * partial, SOIL, SOIL_DARK, 0.92f * tail * fade);
            }
        }
        // Dark pits under the divots.
        float w = (float) width();
        // The dark pits fade less with ache than the lit rims do, keeping 55% at full ache.
        float divot = (1f - ache * 0.45f) * fade;
        for (int s = -1; s <= 1; s += 2) {
            Vec3 f = divot(s);
            FxGeometry.ring(fog, cam, f.x, f.y + 0.02, f.z,
                    w * 0.26f, w * 0.16f, SOIL_DARK, 0.7f * divot, 16);
        }
        // Dark ground ring under the blade wave.
        float blade = Math.max(0f, 1f - (t - impactTick) / (float) BLADE_TICKS);
        if (blade > 0.02f) {
            Vec3 at = mark();
            float run = (float) Math.max(1.0, targetBox.getSize()) * (1f + (1f - blade) * 3.4f);
            FxGeometry.ring(fog, cam, at.x, contactFloor + 0.015, at.z,
                    run * 0.6f, run * 0.22f, GRIT_DARK, 0.34f * blade * fade, 24);
        }
    }
}
