/*
 * Draws a timed "knock-off" effect: a spectral hand reaches out beside the user, drives toward the
 * target, sweeps in an arc around it, swats it, and knocks a tumbling cube loose that falls to the
 * floor while the fingers dissolve one by one. The constructor turns nominal tick marks into phase
 * ticks scaled to the real duration. onTick compares age with those ticks to fire each phase's
 * sounds, particles and the one-time swat, then steps the thrown object and chip particles.
 * renderCore and renderDark draw the lit and fog layers from that shared state. Hand positions are
 * recomputed from the render time t, so rendering between ticks follows the same path.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class KnockOffFx extends AbstractMoveFx {
    /**
     * Opaque ARGB colours (alpha byte 0xFF) shared by the particles and both render layers.
     */
    private static final int VOID = 0xFF07050C;
    private static final int MURK = 0xFF191026;
    private static final int VIOLET = 0xFF7A2FD2;
    private static final int VIOLET_LIT = 0xFFBE86FF;
    private static final int KNUCKLE_WHITE = 0xFFEFE6FF;
    private static final int DULL_GOLD = 0xFFB99042;
    private static final int GOLD_LIT = 0xFFF0D188;
    private static final int GRIT = 0xFF3A342C;

    /**
     * The tick constants below are set against a 46-tick move; beat() rescales each one to the
     * actual duration, so a 23-tick move reaches REACH_END at round(12*23/46) = 6.
     */
    private static final int NOMINAL_TICKS = 46;
    private static final int REACH_END = 12;
    private static final int DRIVE_END = 22;
    private static final int SWAT_TICKS = 8;
    private static final int SWAT_BITE = 26;
    private static final float SWAT_POWER = 1.2f;
    private static final float SWAT_TRAUMA = 0.60f;
    private static final int DISSOLVE_START = 30;
    /**
     * Finger i starts fading FINGER_DROP*i ticks after dissolveStart and is gone FINGER_FADE ticks
     * later; the palm fades out after the last finger.
     */
    private static final int FINGER_DROP = 3;
    private static final int FINGER_FADE = 4;

    /**
     * Radian offsets from the approach angle: the swat runs from +1.15 to -1.55, a 2.7 rad sweep
     * toward decreasing angle.
     */
    private static final double SWEEP_FROM = 1.15;
    private static final double SWEEP_TO = -1.55;

    private static final int FINGERS = 5;
    /**
     * Per-finger fan angle in radians, turning from the palm's forward axis toward its width axis
     * and scaled by spread(); index 0 sits widest. Lengths are relative to the longest finger,
     * index 2.
     */
    private static final float[] FINGER_FAN = {-1.08f, -0.30f, -0.09f, 0.12f, 0.33f};
    private static final float[] FINGER_LENGTH = {0.62f, 0.88f, 1.00f, 0.92f, 0.74f};
    private static final int FINGER_LINKS = 3;
    /**
     * Launch values for the knocked-off cube: upward and along-swing speed per tick, tumble
     * radians per tick, trail length, and ticks it takes to fade after landing.
     */
    private static final double OBJECT_RISE = 0.36;
    private static final double OBJECT_THROW = 0.42;
    private static final float OBJECT_SPIN = 0.26f;
    private static final int OBJECT_TRAIL = 18;
    private static final int OBJECT_SETTLE = 8;
    /**
     * Cap on live chips; addChip evicts the oldest one when the cap is reached.
     */
    private static final int MAX_CHIPS = 28;
    private static final int ARC_SEGS = 18;
    private static final int PATH_POINTS = 16;
    private static final int GRIT_PANELS = 5;

    /**
     * Dark shard particle simulated here. prev is kept for interpolation between ticks, and along
     * is its drawing axis, which spin rotates each tick. age and life count ticks.
     */
    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 along;
        float size;
        double spin;
        int age;
        int life;
    }

    /**
     * May be null or removed; body() then substitutes a box around source.
     */
    private final Entity user;
    /**
     * Fixed at construction; every floor clamp and landing test uses this height even if the
     * target moves.
     */
    private final double floorY;

    private final List<Chip> chips = new ArrayList<>();
    private final List<Vec3> handPath = new ArrayList<>();
    private final List<Vec3> objectTrail = new ArrayList<>();

    /**
     * Phase ticks, each forced a minimum gap after the one before so the phases keep their order
     * even for very short durations.
     */
    private final int reachEnd;
    private final int driveEnd;
    private final int swatStart;
    private final int swatTicks;
    private final int swatBite;
    private final int dissolveStart;
    private final int moveEnd;

    /**
     * swatted makes the swat fire once. bite is set to 1 by the swat and multiplied by 0.84 every
     * tick; it drives the impact rings and floor grit.
     */
    private boolean swatted;
    private float bite;
    private Vec3 objectPos;
    private Vec3 objectPrev;
    private Vec3 objectVel;
    private double objectGravity;
    private boolean objectLanded;
    /**
     * Stays -1 until the object lands; the landing checks compare against it.
     */
    private int objectLandTick = -1;

    /**
     * Example for duration 46: reachEnd 12, driveEnd 22, swatBite 26, dissolveStart 30, and
     * moveEnd max(30+5*3+4, 46) = 49. For duration 10, the minimum gaps take over: reachEnd 3,
     * driveEnd 5, swatTicks 3, swatBite 7, dissolveStart 9, moveEnd 28. moveEnd can therefore
     * exceed duration.
     */
    KnockOffFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        this.reachEnd = beat(REACH_END);
        this.driveEnd = Math.max(reachEnd + 2, beat(DRIVE_END));
        this.swatStart = driveEnd;
        this.swatTicks = Math.max(3, beat(SWAT_TICKS));
        this.swatBite = Math.max(swatStart + 2, beat(SWAT_BITE));
        this.dissolveStart = Math.max(swatBite + 2, beat(DISSOLVE_START));
        this.moveEnd = Math.max(dissolveStart + FINGERS * FINGER_DROP + FINGER_FADE, duration);
    }

    /**
     * Float division, then rounding, floored at 1. For example, 12 at duration 20 gives
     * round(5.22) = 5.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /**
     * The fallback box is 1.2 wide and runs from 1.2 below source to 0.6 above it.
     */
    private AABB body() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6))
                : drawnBox(user);
    }

    /**
     * Horizontal unit vector perpendicular to dir. When dir is vertical, the cross product
     * vanishes and +X is used instead.
     */
    private Vec3 lateral() {
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        return side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
    }

    /**
     * AABB.getSize averages the three edge lengths; the 0.9 floor keeps small targets from
     * shrinking the effect.
     */
    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    private double userSpan() {
        return Math.max(0.9, body().getSize());
    }

    /**
     * Raises a point to at least 0.12 above floorY and leaves higher points unchanged.
     */
    private Vec3 above(Vec3 p) {
        return p.y >= floorY + 0.12 ? p : new Vec3(p.x, floorY + 0.12, p.z);
    }

    private float sweepRadius() {
        return (float) Math.max(0.85, bodySpan() * 0.9);
    }

    /**
     * Inverse of sweepPoint's angle convention: sweepPoint(angleOf(off), r) lies in off's
     * horizontal direction at distance r from the target centre.
     */
    private double angleOf(Vec3 offset) {
        return Math.atan2(-offset.x, offset.z);
    }

    /**
     * Point on a horizontal circle around the target centre, at impactPoint's height.
     */
    private Vec3 sweepPoint(double angle, float radius) {
        return new Vec3(targetCenter.x - Math.sin(angle) * radius, impactPoint.y,
                targetCenter.z + Math.cos(angle) * radius);
    }

    /**
     * If source is straight above or below the target, the horizontal offset is zero, so the angle
     * opposite dir is used instead.
     */
    private double approachAngle() {
        Vec3 off = source.subtract(targetCenter);
        return off.horizontalDistanceSqr() < 1.0E-6 ? angleOf(dir.scale(-1.0)) : angleOf(off);
    }

    /**
     * Smoothstep of progress through the swat window. It is 0 before swatStart and 1 after
     * swatStart+swatTicks. Halfway through, k = 0.5 gives 0.5.
     */
    private float stroke(float t) {
        float k = Math.max(0f, Math.min(1f, (t - swatStart) / (float) swatTicks));
        return k * k * (3f - 2f * k);
    }

    /**
     * At stroke 0.5 this is approach + 1.15 - 1.35, or approach - 0.2 rad.
     */
    private double sweepAngle(float t) {
        return approachAngle() + SWEEP_FROM + (SWEEP_TO - SWEEP_FROM) * stroke(t);
    }

    /**
     * During the reach, the hand sits beside the user's box: 0.62 box widths forward, 0.55 to 0.85
     * widths to the side as it opens, and slightly raised. That point is passed through orbAnchor.
     * After reachEnd, it lerps toward the sweep's entry angle at 1.18 times the sweep radius,
     * arriving there at driveEnd.
     */
    private Vec3 handRest(float t) {
        AABB box = body();
        double open = Math.min(1.0, t / (double) reachEnd);
        Vec3 fallback = box.getCenter().add(dir.scale(box.getXsize() * 0.62))
                .add(lateral().scale(box.getXsize() * (0.55 + 0.30 * open)))
                .add(0.0, box.getYsize() * 0.18, 0.0);
        Vec3 held = orbAnchor(fallback);
        if (t <= reachEnd) return above(held);
        float k = Math.max(0f, Math.min(1f, (t - reachEnd) / (float) (driveEnd - reachEnd)));
        Vec3 entry = sweepPoint(approachAngle() + SWEEP_FROM, sweepRadius() * 1.18f);
        return above(held.lerp(entry, k));
    }

    /**
     * Before the swat, the hand follows the rest path. From swatStart on, it rides the sweep
     * circle with a sine lift that peaks at mid-stroke at 0.16 body spans, for example 0.16 for a
     * span of 1.0.
     */
    private Vec3 handPoint(float t) {
        if (t < swatStart) return handRest(t);
        double a = sweepAngle(t);
        float rise = (float) (Math.sin(stroke(t) * Math.PI) * bodySpan() * 0.16);
        return above(sweepPoint(a, sweepRadius()).add(0.0, rise, 0.0));
    }

    /**
     * Central-difference tangent taken from a-0.06 toward a-... points from the larger angle to
     * the smaller, matching the sweep's decreasing angle.
     */
    private Vec3 handTravel(float t) {
        if (t < swatStart) return dir;
        double a = sweepAngle(t);
        Vec3 run = sweepPoint(a - 0.06, sweepRadius()).subtract(sweepPoint(a + 0.06, sweepRadius()));
        return run.lengthSqr() < 1.0E-6 ? dir : run.normalize();
    }

    /**
     * Returns an orthonormal {n, w, f}: n faces the motion, w is the palm width and f is the
     * finger axis. Before the swat, f leans mostly up with some dir. During the swat, f points
     * radially out from the target's vertical axis. w = n×f and then f = w×n re-orthogonalise the
     * frame.
     */
    private Vec3[] handBasis(float t) {
        Vec3 n;
        Vec3 f;
        if (t < swatStart) {
            n = dir;
            f = new Vec3(0.0, 1.0, 0.0).scale(0.78).add(dir.scale(0.22));
        } else {
            n = handTravel(t);
            f = handPoint(t).subtract(new Vec3(targetCenter.x, handPoint(t).y, targetCenter.z));
            if (f.lengthSqr() < 1.0E-6) f = lateral();
        }
        n = n.lengthSqr() < 1.0E-6 ? dir : n.normalize();
        f = f.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : f.normalize();
        Vec3 w = n.cross(f);
        if (w.lengthSqr() < 1.0E-6) w = lateral();
        w = w.normalize();
        f = w.cross(n).normalize();
        return new Vec3[] {n, w, f};
    }

    /**
     * Palm half-size, 0.24 of the user's span with a 0.2 floor; finger lengths and widths scale
     * from it.
     */
    private float palmSize() {
        return (float) Math.max(0.2, userSpan() * 0.24);
    }

    /**
     * Ramps in over the reach and starts fading once every finger has dropped. With dissolveStart
     * 30 that is tick 45, and the palm is gone at 49.
     */
    private float palmAlive(float t) {
        float in = Math.max(0f, Math.min(1f, t / (float) reachEnd));
        int palmGo = dissolveStart + FINGERS * FINGER_DROP;
        float out = 1f - Math.max(0f, t - palmGo) / (float) FINGER_FADE;
        return Math.max(0f, Math.min(1f, in * out));
    }

    /**
     * Each finger's entry is staggered by 0.6 ticks per index, and its exit is timed by its drop
     * tick.
     */
    private float fingerAlive(int i, float t) {
        float in = Math.max(0f, Math.min(1f, (t - i * 0.6f) / (float) reachEnd));
        float out = 1f - Math.max(0f, t - (dissolveStart + i * FINGER_DROP)) / (float) FINGER_FADE;
        return Math.max(0f, Math.min(1f, in * out));
    }

    /**
     * The fan opens from 25% to full angle over the reach.
     */
    private float spread(float t) {
        return 0.25f + 0.75f * Math.max(0f, Math.min(1f, t / (float) reachEnd));
    }

    /**
     * The phase blocks are separate ifs, so neighbouring phases can run on the same tick. bite
     * decays first so the swat's reset to 1 survives into this tick's render.
     */
    @Override
    protected void onTick() {
        bite *= 0.84f;
        AABB box = body();

        // Opening sounds and gather on the first tick only.
        if (age == 1) {
            gatherSelf(0.80f);
            sound(box.getCenter(), SoundEvents.AMETHYST_BLOCK_STEP, 0.75f, 0.45f);
            sound(box.getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.55f);
            sound(box.getCenter(), SoundEvents.ITEM_PICKUP, 0.55f, 0.4f);
        }

        if (age < reachEnd) {
            gatherSelf(0.55f);
            Vec3 hand = handPoint(age);
            // Extra violet motes are scattered in the palm's frame, ahead along f and across w,
            // only when hasHands() is false.
            if (!hasHands()) {
                Vec3[] basis = handBasis(age);
                for (int i = 0; i < 3; i++) {
                    Vec3 at = hand.add(basis[2].scale(palmSize() * (1.0 + rnd.nextDouble() * 2.2)))
                            .add(basis[1].scale((rnd.nextDouble() - 0.5) * palmSize() * 2.4));
                    mote(above(at.add(jitter(0.12))), jitter(0.03).subtract(0.0, 0.02, 0.0),
                            9 + rnd.nextInt(5), 0.05f * scale, VIOLET, MURK, 0.002f, 0.95f);
                }
            }
            puff(hand.add(jitter(0.28)), jitter(0.02), 15, 0.27f, 0.03f, MURK, 0.30f);
            // The chain sound plays every third tick, its pitch rising 0.03 per tick of age.
            if (age % 3 == 0) sound(hand, SoundEvents.CHAIN_PLACE, 0.42f, 0.55f + age * 0.03f);
        }

        // Drive phase: motes and puffs trail opposite dir.
        if (age >= reachEnd && age < driveEnd) {
            braceSelf(0.6f);
            if (age == reachEnd) {
                sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.65f, 0.55f);
                sound(box.getCenter(), SoundEvents.AMETHYST_BLOCK_STEP, 0.55f, 0.7f);
            }
            Vec3 hand = handPoint(age);
            Vec3 back = dir.scale(-1.0);
            for (int i = 0; i < 2; i++) {
                mote(above(hand.add(jitter(palmSize() * 2.0))),
                        back.scale(0.09).add(jitter(0.03)), 8 + rnd.nextInt(5),
                        0.05f * scale, VIOLET_LIT, VIOLET, 0.003f, 0.95f);
            }
            if (age % 2 == 0)
                puff(hand.add(jitter(0.3)), back.scale(0.06).add(jitter(0.02)),
                        18 + rnd.nextInt(8), 0.29f, 0.035f, MURK, 0.32f);
        }

        if (age == swatStart) {
            thrustSelf(0.0f);
            sound(handPoint(age), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.5f);
            sound(handPoint(age), SoundEvents.CHAIN_PLACE, 0.6f, 0.55f);
        }

        // The upper bound is inclusive. handPath keeps the last PATH_POINTS hand positions for the
        // swipe ribbon.
        if (age >= swatStart && age <= swatStart + swatTicks) {
            Vec3 hand = handPoint(age);
            handPath.add(hand);
            while (handPath.size() > PATH_POINTS) handPath.remove(0);
            for (int i = 0; i < 2; i++) {
                mote(above(hand.add(jitter(palmSize() * 1.6))),
                        jitter(0.05).subtract(0.0, 0.02, 0.0), 9,
                        0.055f * scale, VIOLET, MURK, 0.006f, 0.94f);
            }
            if (age % 2 == 0)
                puff(hand.add(jitter(0.26)), jitter(0.03), 15, 0.28f, 0.04f, MURK, 0.34f);
        }

        // Using >= together with the swatted flag runs the swat once, on the first tick at or
        // after swatBite.
        if (age >= swatBite && !swatted) swat();

        if (age == dissolveStart)
            sound(handPoint(age), SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.42f);
        // A finger sheds only on exact multiples of FINGER_DROP. Age dissolveStart+6 sheds finger
        // 2, and ages past the fifth finger are ignored.
        if (age >= dissolveStart) {
            int i = (age - dissolveStart) / FINGER_DROP;
            if (i < FINGERS && (age - dissolveStart) % FINGER_DROP == 0) shedFinger(i);
        }

        // Runs every tick. Both calls are no-ops until the swat has spawned an object or chips.
        advanceObject();
        advanceChips();
    }

    /**
     * Strikes the target, then sets up the thrown cube and the burst particles from the hand's
     * travel direction at this tick.
     */
    private void swat() {
        swatted = true;
        bite = 1.0f;
        Vec3 travel = handTravel(age);
        strikeTarget(SWAT_POWER, React.SPIN);
        traumaNear(SWAT_TRAUMA, 30);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 1.0f, 1.45f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.7f);
        sound(impactPoint, SoundEvents.SHIELD_BLOCK, 0.9f, 0.6f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1.8f);
        sound(impactPoint, SoundEvents.CHAIN_BREAK, 0.6f, 1.6f);

        // The cube appears 0.30 spans past the impact point along the swing and 0.10 spans up.
        objectPos = above(impactPoint.add(travel.scale(bodySpan() * 0.30))
                .add(0.0, bodySpan() * 0.10, 0.0));
        objectPrev = objectPos;
        objectVel = travel.scale(OBJECT_THROW).add(dir.scale(0.1)).add(0.0, OBJECT_RISE, 0.0);
        objectTrail.add(objectPos);
        // gravity picked so the knocked-off object reaches the floor just before the move ends
        int flight = Math.max(6, moveEnd - age - OBJECT_SETTLE - 1);
        // Measured to the same rest height that advanceObject uses for its landing test.
        double drop = Math.max(0.2, objectPos.y - (floorY + objectSize() * 0.9));
        objectGravity = 2.0 * (drop + OBJECT_RISE * flight) / (flight * flight);

        // Fourteen chips leave the target's body, biased along the swing by the 0.7 weighting
        // before normalising.
        for (int i = 0; i < 14; i++) {
            Chip c = new Chip();
            Vec3 out = travel.scale(0.7).add(jitter(0.7)).normalize();
            c.pos = above(onTargetBody());
            c.prev = c.pos;
            c.vel = out.scale(0.15 + rnd.nextDouble() * 0.24).add(0.0, 0.09 + rnd.nextDouble() * 0.1, 0.0);
            c.along = jitter(1.0).normalize();
            c.size = (float) (0.18 + rnd.nextDouble() * 0.16);
            c.spin = (rnd.nextDouble() - 0.5) * 0.32;
            c.life = 24 + rnd.nextInt(8);
            addChip(c);
        }

        // A random half of these motes go forward along the swing (0.9) and the rest backward
        // (-0.3); about a third are white.
        for (int i = 0; i < 24; i++) {
            Vec3 out = travel.scale(rnd.nextBoolean() ? 0.9 : -0.3)
                    .add(jitter(0.7)).add(0.0, 0.22, 0.0).normalize();
            mote(above(onTargetBody()), out.scale(0.16 + rnd.nextDouble() * 0.28),
                    13 + rnd.nextInt(10), 0.06f * scale,
                    rnd.nextInt(3) == 0 ? KNUCKLE_WHITE : GOLD_LIT, DULL_GOLD, 0.008f, 0.95f);
        }
        for (int i = 0; i < 9; i++)
            puff(targetCenter.add(jitter(0.6)), jitter(0.04),
                    20 + rnd.nextInt(10), 0.32f, 0.04f, MURK, 0.38f);
    }

    /**
     * The sound always plays. When hasHands() is false, chips spawn at 30%, 60% and 90% of the
     * finger's length, plus a few motes along it.
     */
    private void shedFinger(int i) {
        Vec3[] basis = handBasis(age);
        Vec3 hand = handPoint(age);
        double len = fingerLength(i);
        sound(hand, SoundEvents.ENDER_EYE_DEATH, 0.35f, 0.7f + i * 0.12f);
        if (hasHands()) return;
        for (int k = 0; k < FINGER_LINKS; k++) {
            Chip c = new Chip();
            double along = len * (0.30 + k * 0.30);
            c.pos = above(hand.add(fingerDir(basis, i, age).scale(along)));
            c.prev = c.pos;
            c.vel = jitter(0.05).subtract(0.0, 0.02 + rnd.nextDouble() * 0.03, 0.0);
            c.along = fingerDir(basis, i, age);
            c.size = (float) (0.14 + rnd.nextDouble() * 0.10);
            c.spin = (rnd.nextDouble() - 0.5) * 0.24;
            c.life = 18 + rnd.nextInt(8);
            addChip(c);
        }
        for (int k = 0; k < 4; k++)
            mote(above(hand.add(fingerDir(basis, i, age).scale(len * rnd.nextDouble()))),
                    jitter(0.03).subtract(0.0, 0.03, 0.0), 12 + rnd.nextInt(6),
                    0.045f * scale, VIOLET, MURK, 0.006f, 0.95f);
    }

    /**
     * 2.6 palm sizes times the relative length.
     */
    private double fingerLength(int i) {
        return palmSize() * 2.6 * FINGER_LENGTH[i];
    }

    /**
     * Rotates the forward axis toward the width axis by the fan angle times the current spread.
     */
    private Vec3 fingerDir(Vec3[] basis, int i, float t) {
        double a = FINGER_FAN[i] * spread(t);
        return basis[2].scale(Math.cos(a)).add(basis[1].scale(Math.sin(a))).normalize();
    }

    /**
     * Evicts the oldest chip first, so a full list keeps the newest MAX_CHIPS.
     */
    private void addChip(Chip c) {
        if (chips.size() >= MAX_CHIPS) chips.remove(0);
        chips.add(c);
    }

    /**
     * Each tick applies gravity of 0.02, then drag of 0.94. along is turned about Y by spin while
     * its y is damped by 0.97, so shards level out. The floor clamp moves only the position and
     * leaves velocity as is. A chip is removed once age reaches life.
     */
    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            c.vel = c.vel.add(0.0, -0.02, 0.0).scale(0.94);
            c.pos = c.pos.add(c.vel);
            double co = Math.cos(c.spin);
            double si = Math.sin(c.spin);
            c.along = new Vec3(c.along.x * co - c.along.z * si, c.along.y * 0.97,
                    c.along.x * si + c.along.z * co).normalize();
            if (c.pos.y < floorY + 0.06) c.pos = new Vec3(c.pos.x, floorY + 0.06, c.pos.z);
            if (++c.age >= c.life) it.remove();
        }
    }

    /**
     * Half-size of the cube, 0.15 of the target span with a 0.16 floor.
     */
    private float objectSize() {
        return (float) Math.max(0.16, bodySpan() * 0.15);
    }

    /**
     * Applies gravity, then 0.995 drag. The first step that would pass the rest height snaps to
     * it, records the landing tick and fires the grit ring and gold motes once.
     */
    private void advanceObject() {
        if (objectPos == null) return;
        // Once landed the object stops moving; objectPrev is pinned to the resting spot, so
        // rendering holds still there.
        if (objectLanded) {
            objectPrev = objectPos;
            return;
        }
        objectPrev = objectPos;
        objectVel = objectVel.add(0.0, -objectGravity, 0.0).scale(0.995);
        Vec3 next = objectPos.add(objectVel);
        double rest = floorY + objectSize() * 0.9;
        if (next.y <= rest) {
            next = new Vec3(next.x, rest, next.z);
            objectLanded = true;
            objectLandTick = age;
            sound(next, SoundEvents.WOOD_BREAK, 0.8f, 0.7f);
            sound(next, SoundEvents.ANVIL_PLACE, 0.6f, 1.5f);
            sound(next, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.4f, 0.8f);
            for (int i = 0; i < 8; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                puff(next.add(out.scale(0.18)).subtract(0.0, objectSize() * 0.6, 0.0),
                        out.scale(0.035 + rnd.nextDouble() * 0.03).add(0.0, 0.02, 0.0),
                        20 + rnd.nextInt(8), 0.24f, 0.035f, GRIT, 0.26f);
            }
            for (int i = 0; i < 10; i++) {
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.6, rnd.nextDouble() - 0.5).normalize();
                mote(next, out.scale(0.10 + rnd.nextDouble() * 0.12), 12 + rnd.nextInt(8),
                        0.05f * scale, GOLD_LIT, DULL_GOLD, 0.014f, 0.94f);
            }
        }
        objectPos = next;
        objectTrail.add(objectPos);
        while (objectTrail.size() > OBJECT_TRAIL) objectTrail.remove(0);
    }

    /**
     * 0 before the swat and 1 in flight. After landing it falls linearly to 0 over OBJECT_SETTLE
     * ticks, for example 0.5 four ticks after landing.
     */
    private float objectHold(float t) {
        if (objectPos == null) return 0f;
        if (objectLanded && objectLandTick >= 0)
            return Math.max(0f, 1f - (t - objectLandTick) / (float) OBJECT_SETTLE);
        return 1f;
    }

    /**
     * The spin angle counts from swatBite. When the main axis is nearly vertical, the reference
     * switches to X so the cross products never vanish.
     */
    private Vec3[] tumble(float t) {
        double s = (t - swatBite) * OBJECT_SPIN;
        Vec3 a = new Vec3(Math.cos(s), Math.sin(s * 0.73), Math.sin(s)).normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 b = a.cross(ref).normalize();
        Vec3 c = a.cross(b).normalize();
        return new Vec3[] {a, b, c};
    }

    /**
     * Lit layer: hand, sweep arc, impact rings, cube edges and trail, then the landing ring.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderHandLight(buffer, cam, camLeft, camUp, t);
        renderSweep(buffer, cam, camLeft, camUp, t);
        renderBite(buffer, cam, camLeft, camUp, t);
        renderObjectLight(buffer, cam, camLeft, camUp, t);
        renderRestRing(buffer, cam, t);
    }

    /**
     * Fog layer: solid hand, floor grit, cube body and chips.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderHandDark(fog, cam, t);
        renderGrit(fog, cam, t);
        renderObjectDark(fog, cam, t);
        renderChips(fog, cam, t);
    }

    /**
     * Draws the palm as a slab and a wrist cylinder running from 0.9 to 3.0 palm sizes back along
     * -f, both shrinking with palmAlive.
     */
    private void renderHandDark(VertexConsumer fog, Vec3 cam, float t) {
        if (hasHands()) return;
        float palm = palmAlive(t);
        Vec3[] basis = handBasis(t);
        Vec3 hand = handPoint(t);
        float s = palmSize();
        if (palm > 0.02f) {
            slab(fog, cam, hand, basis[1], basis[0], basis[2],
                    s * 1.05f * palm, s * 0.26f * palm, s * 1.15f * palm,
                    MURK, VOID, 0.95f * palm * fade);
            FxGeometry.cylinder(fog, cam, hand.subtract(basis[2].scale(s * 3.0)),
                    hand.subtract(basis[2].scale(s * 0.9)), s * 0.55f * palm, s * 0.82f * palm,
                    8, VOID, MURK, 0.85f * palm * fade, 0.95f * palm * fade);
        }
        for (int i = 0; i < FINGERS; i++) {
            float alive = fingerAlive(i, t);
            if (alive <= 0.02f) continue;
            finger(fog, cam, hand, basis, i, t, alive, false);
        }
    }

    /**
     * With hasHands() set, it tries edgeFlow with 1 and, if that call returns false, with -1, then
     * stops. Otherwise it draws a knuckle bar across the palm width plus the lit fingers.
     */
    private void renderHandLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float palm = palmAlive(t);
        if (hasHands()) {
            float w = palmSize() * 0.45f;
            if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, w, VIOLET, VIOLET_LIT, 0.90f * palm * fade))
                edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, w, VIOLET, VIOLET_LIT, 0.90f * palm * fade);
            return;
        }
        Vec3[] basis = handBasis(t);
        Vec3 hand = handPoint(t);
        float s = palmSize();
        if (palm > 0.02f) {
            Vec3 knuckle = hand.add(basis[2].scale(s * 1.05f)).add(basis[0].scale(s * 0.26f));
            FxGeometry.cylinder(buffer, cam, knuckle.subtract(basis[1].scale(s * 1.02)),
                    knuckle.add(basis[1].scale(s * 1.02)), s * 0.10f, s * 0.10f, 6,
                    VIOLET, VIOLET_LIT, 0.70f * palm * fade, 0.80f * palm * fade);
        }
        for (int i = 0; i < FINGERS; i++) {
            float alive = fingerAlive(i, t);
            if (alive <= 0.02f) continue;
            finger(buffer, cam, hand, basis, i, t, alive, true);
        }
    }

    /**
     * Finger roots are spaced along w by (i-2) gaps, with index 0 pulled in to 0.6. Each of the
     * three links curls toward -n by 0.12*len*s². The lit pass skips the first link (s1 = 0.33 ≤
     * 0.55) and tips the last in white. Width tapers with s0, to 63% on the last link.
     */
    private void finger(VertexConsumer buffer, Vec3 cam, Vec3 hand, Vec3[] basis, int i, float t, float alive, boolean lit) {
        Vec3 aim = fingerDir(basis, i, t);
        Vec3 set = basis[0].scale(-1.0);
        double len = fingerLength(i) * alive;
        double gap = palmSize() * 0.52;
        Vec3 root = hand.add(basis[2].scale(palmSize() * 1.05))
                .add(basis[1].scale((i - 2) * gap * (i == 0 ? 0.6 : 1.0)));
        float w = palmSize() * (i == 0 ? 0.30f : 0.24f);
        Vec3 prev = above(root);
        for (int k = 1; k <= FINGER_LINKS; k++) {
            double s0 = (k - 1) / (double) FINGER_LINKS;
            double s1 = k / (double) FINGER_LINKS;
            Vec3 next = above(root.add(aim.scale(len * s1)).add(set.scale(len * 0.12 * s1 * s1)));
            float w0 = w * (float) (1.0 - s0 * 0.55);
            if (lit) {
                if (s1 > 0.55)
                    FxGeometry.shard(buffer, cam, prev, next, w0 * 0.30f, VIOLET,
                            s1 > 0.95 ? KNUCKLE_WHITE : VIOLET_LIT, 0.80f * alive * fade);
            } else {
                FxGeometry.shard(buffer, cam, prev, next, w0, VOID, MURK, 0.95f * alive * fade);
            }
            prev = next;
        }
    }

    /**
     * The arc runs from the entry angle to the current sweep angle. After the swat window it fades
     * over 8 ticks.
     */
    private void renderSweep(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < swatStart) return;
        float open = Math.max(0f, 1f - Math.max(0f, t - (swatStart + swatTicks)) / 8f) * fade;
        if (open <= 0.02f) return;
        float from = (float) (approachAngle() + SWEEP_FROM);
        float to = (float) sweepAngle(t);
        float r = sweepRadius();
        float blade = (float) Math.max(0.35, bodySpan() * 0.30);
        double y = Math.max(floorY + 0.20, impactPoint.y);
        FxGeometry.arc(buffer, cam, targetCenter.x, y, targetCenter.z, 0f, from, to,
                r, blade, VIOLET, 0.55f * open, ARC_SEGS);
        FxGeometry.arc(buffer, cam, targetCenter.x, y, targetCenter.z, 0f, from, to,
                r, blade * 0.34f, VIOLET_LIT, 0.75f * open, ARC_SEGS);
        if (handPath.size() > 1) {
            Vec3[] pts = handPath.toArray(new Vec3[0]);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    palmSize() * 0.30f, palmSize() * 1.30f,
                    VIOLET, VIOLET_LIT, 0.05f * open, 0.45f * open);
        }
    }

    /**
     * The rings expand as bite decays: one tick after the swat, bite is 0.84 and the outer radius
     * grows by 0.16*2.6 ≈ 0.42. They span ±2.2 rad around the approach angle and vanish after
     * about 19 ticks, when bite drops to 0.04 or below.
     */
    private void renderBite(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bite <= 0.04f) return;
        float k = 1.0f - bite;
        double y = Math.max(floorY + 0.20, impactPoint.y);
        FxGeometry.ringArc(buffer, cam, targetCenter.x, y, targetCenter.z,
                (float) (bodySpan() * 0.50 + k * 2.6), 0.35f,
                approachAngle() - 2.2, approachAngle() + 2.2, GOLD_LIT,
                0.65f * bite * fade, 24);
        FxGeometry.ringArc(buffer, cam, targetCenter.x, y, targetCenter.z,
                (float) (bodySpan() * 0.50 + k * 2.6) * 0.72f, 0.16f,
                approachAngle() - 2.2, approachAngle() + 2.2, DULL_GOLD,
                0.50f * bite * fade, 24);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (float) (bodySpan() * 0.28 + k * 2.2),
                0.09f, KNUCKLE_WHITE, 0.45f * bite * fade, 20);
    }

    /**
     * The direction is frozen at the swing's travel at swatBite. The panels start half a span
     * behind the target centre and stretch farther as bite decays.
     */
    private void renderGrit(VertexConsumer fog, Vec3 cam, float t) {
        if (bite <= 0.04f) return;
        Vec3 run = handTravel(swatBite);
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        if (flat.lengthSqr() < 1.0E-6) return;
        flat = flat.normalize();
        float span = (float) (bodySpan() * 0.60 + (1f - bite) * 3.0);
        Vec3 start = new Vec3(targetCenter.x, floorY + 0.03, targetCenter.z).subtract(flat.scale(bodySpan() * 0.5));
        Vec3 prev = start;
        for (int i = 1; i <= GRIT_PANELS; i++) {
            Vec3 next = start.add(flat.scale(span * i / (double) GRIT_PANELS));
            FxGeometry.wall(fog, cam, prev, next, 0.25f * bite, GRIT, MURK, 0.55f * bite * fade, 0f);
            prev = next;
        }
    }

    /**
     * The cube shrinks to 60% of its size as hold reaches 0.
     */
    private void renderObjectDark(VertexConsumer fog, Vec3 cam, float t) {
        float hold = objectHold(t);
        if (hold <= 0.02f) return;
        Vec3 at = objectAt(t);
        Vec3[] ax = tumble(t);
        float s = objectSize() * (0.6f + 0.4f * hold);
        slab(fog, cam, at, ax[0], ax[1], ax[2], s, s, s, MURK, VOID, 0.92f * hold * fade);
    }

    /**
     * Draws the cube's edges; the trail ribbon is drawn only while the cube is in flight.
     */
    private void renderObjectLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float hold = objectHold(t);
        if (hold <= 0.02f) return;
        Vec3 at = objectAt(t);
        Vec3[] ax = tumble(t);
        float s = objectSize() * (0.6f + 0.4f * hold);
        Vec3[] p = corners(at, ax[0], ax[1], ax[2], s, s, s);
        edges(buffer, cam, p, s * 0.10f, DULL_GOLD, GOLD_LIT, 0.75f * hold * fade);
        if (objectTrail.size() > 1 && !objectLanded) {
            Vec3[] pts = objectTrail.toArray(new Vec3[0]);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    objectSize() * 0.12f, objectSize() * 1.05f,
                    VIOLET, VIOLET_LIT, 0f, 0.50f * fade);
        }
    }

    /**
     * t - age is used as the partial tick, clamped to [0,1], to interpolate between the last two
     * tick positions.
     */
    private Vec3 objectAt(float t) {
        if (objectPos == null) return targetCenter;
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        return objectPrev == null ? objectPos : objectPrev.lerp(objectPos, pt);
    }

    /**
     * open = sin(min(1,1.6k)π) rises and then falls to zero at k = 0.625, after which the rings
     * stay hidden. The radius shrinks from 2.2 cube sizes plus 0.9 spans down to 2.2 cube sizes.
     */
    private void renderRestRing(VertexConsumer buffer, Vec3 cam, float t) {
        if (!objectLanded || objectLandTick < 0) return;
        float k = Math.max(0f, Math.min(1f, (t - objectLandTick) / (float) Math.max(2, moveEnd - objectLandTick)));
        float open = (float) Math.sin(Math.min(1.0, k * 1.6) * Math.PI);
        if (open <= 0.02f) return;
        double y = floorY + 0.05;
        float r = (float) (objectSize() * 2.2 + (1.0 - k) * bodySpan() * 0.9);
        FxGeometry.ring(buffer, cam, objectPos.x, y, objectPos.z, r, 0.26f,
                VIOLET, 0.55f * open * fade, 26);
        FxGeometry.ring(buffer, cam, objectPos.x, y, objectPos.z, r * 0.52f, 0.12f,
                VIOLET_LIT, 0.65f * open * fade, 20);
    }

    /**
     * Alpha stays full until less than about 45% of a chip's life remains, then falls to zero.
     */
    private void renderChips(VertexConsumer fog, Vec3 cam, float t) {
        if (chips.isEmpty()) return;
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Chip c : chips) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            float life = 1f - (float) c.age / c.life;
            FxGeometry.shard(fog, cam, at.subtract(c.along.scale(c.size * 0.45)),
                    at.add(c.along.scale(c.size * 0.55)), c.size * 0.28f,
                    VOID, MURK, 0.90f * Math.min(1f, life * 2.2f) * fade);
        }
    }

    /**
     * Bit 0 of the index picks ±w, bit 1 picks ±n and bit 2 picks ±f, so index 0 is all negative
     * and 7 all positive.
     */
    private static Vec3[] corners(Vec3 center, Vec3 w, Vec3 n, Vec3 f, float hw, float hn, float hf) {
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++)
            p[i] = center.add(w.scale((i & 1) == 0 ? -hw : hw))
                    .add(n.scale((i & 2) == 0 ? -hn : hn))
                    .add(f.scale((i & 4) == 0 ? -hf : hf));
        return p;
    }

    /**
     * Six quads over the corner indices, each with a fixed shade between darkColor and color to
     * fake lighting.
     */
    private static void slab(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 w, Vec3 n, Vec3 f,
                             float hw, float hn, float hf, int color, int darkColor, float alpha) {
        Vec3[] p = corners(center, w, n, f, hw, hn, hf);
        int[][] faces = {
                {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4},
                {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}
        };
        float[] shade = {0.55f, 0.30f, 0.80f, 0.45f, 1.00f, 0.20f};
        for (int i = 0; i < 6; i++) {
            int c = FxGeometry.lerpColor(darkColor, color, shade[i]);
            Vec3 a = p[faces[i][0]];
            Vec3 b = p[faces[i][1]];
            Vec3 d = p[faces[i][2]];
            Vec3 e = p[faces[i][3]];
            FxGeometry.quadFace(buffer, cam, a.x, a.y, a.z, b.x, b.y, b.z, d.x, d.y, d.z, e.x, e.y, e.z, c, alpha);
        }
    }

    /**
     * The twelve pairs are exactly the corner indices that differ in one bit, which are the box's
     * edges.
     */
    private static void edges(VertexConsumer buffer, Vec3 cam, Vec3[] p, float r,
                              int color, int litColor, float alpha) {
        int[][] pairs = {
                {0, 1}, {2, 3}, {4, 5}, {6, 7},
                {0, 2}, {1, 3}, {4, 6}, {5, 7},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        for (int[] e : pairs)
            FxGeometry.cylinder(buffer, cam, p[e[0]], p[e[1]], r, r, 4, color, litColor, alpha, alpha);
    }
}
