package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * BARRAGE: five cream shots gather one by one into a spinning ring around the caster, then are
 * thrown in turn at the victim. One strays past its flank; the rest splat on the victim, glance
 * off and fall. Dust lingers around the victim's feet afterwards.
 */
final class BarrageFx extends AbstractMoveFx {

    // Palette.
    private static final int CREAM = 0xFFF6EFE0;
    private static final int CREAM_SHADE = 0xFFB3A894;
    private static final int PALE_YELLOW = 0xFFFFE9A0;
    private static final int WARM = 0xFFFFC65A;
    private static final int WHITE = 0xFFFFFDF2;
    /** Dust raised by impacts and left after the volley. */
    private static final int DUST = 0xFF5F564A;

    private static final int NOMINAL = 50; // duration the beats are written for
    private static final int CASCADE_NOMINAL = 14; // the shots appearing on the ring
    private static final int THROW_NOMINAL = 20; // the first throw
    private static final int LITTER_NOMINAL = 42; // when the lingering dust ends

    /** The contact band, as fractions of the real duration. */
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    /** Ticks before the first throw that the caster thrusts. */
    private static final int THRUST_LAG = 4;
    /** Number of shots. */
    private static final int SHOTS = 5;
    /** Which shot strays past the victim instead of striking. */
    private static final int STRAY = 2;

    /** World ticks a shot is in the air. */
    private static final int FLIGHT = 4;
    /** Ring radius as a fraction of the caster's size. */
    private static final double ORBIT_RADIUS = 0.62;
    /** Ring height as a fraction of body height - bust level. */
    private static final double ORBIT_LIFT = 0.58;
    /** The ring sits tilted this far toward the aim line. */
    private static final double ORBIT_TILT = 0.22;
    /** Shot radius as a fraction of the caster's size. */
    private static final double SHOT_RADIUS = 0.085;
    /** Spin during the cascade, radians a tick. */
    private static final double SPIN_SLOW = 0.16;
    /** Spin after the cascade, radians a tick. */
    private static final double SPIN_FAST = 0.34;
    /** Arc height of a shot's line, as a fraction of launch-to-target distance. */
    private static final double ARC_LIFT = 0.22;
    /** How far past the victim's flank the stray lands, as a fraction of its width. */
    private static final double STRAY_WIDE = 0.95;

    /** Fall pull per tick, world units. */
    private static final double FALL = 0.038;
    /** Airborne drag per tick. */
    private static final double AIR_DRAG = 0.975;
    /** Speed kept by a shot glancing off the victim. */
    private static final double CAROM_KEEP = 0.55;
    /** Restitution of the one floor bounce. */
    private static final double BOUNCE_KEEP = 0.36;
    /** Roll drag once down. */
    private static final double ROLL_DRAG = 0.9;
    /** Roll speed, b/t, below which it settles. */
    private static final double ROLL_STOP = 0.018;
    /** Lift off the surface so a shot reads as resting on it, not sinking into it. */
    private static final double REST_LIFT = 0.05;
    /** Strike splat lifetime. */
    private static final float SPLAT_TICKS = 9f;
    /** Lingering-shot fade. */
    private static final float DIM_TICKS = 14f;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float HALF_PI = (float) (Math.PI / 2);

    /** Where a shot is. */
    private enum Phase { ORBIT, FLYING, LOOSE, RESTING }

    private static final class Shot {
        final int index;
        /** Angle on the ring. */
        double angle;
        /** Ring lean toward the aim line. */
        double lean;
        /** When this shot enters the ring. */
        int bornAt;
        /** When it was tossed. */
        int thrownAt = -1;
        /** The tick it reaches the victim; rises with the index. */
        int hitTick;
        Phase phase = Phase.ORBIT;
        int hitAt = -1;
        int restAt = -1;
        /** Where it left the ring. */
        Vec3 from;
        /** Where it means to land - re-aimed at the victim's live position each tick. */
        Vec3 to;
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 along = new Vec3(1, 0, 0);
        Vec3 hitPoint;
        Vec3 hitAlong = new Vec3(1, 0, 0);
        /** Floor height under a falling shot, sampled once per fall. */
        double floor = Double.NaN;
        boolean bounced;
        /** Squash on impact, 1 = round. */
        float squash = 1f;

        Shot(int i) { index = i; }
    }

    private final List<Shot> shots = new ArrayList<>();
    /** When the cascade ends. */
    private final int cascadeEnd = Math.max(2, beat(CASCADE_NOMINAL));
    /** When the first shot is thrown. */
    private final int firstThrow;
    /** When the last shot arrives. */
    private final int lastHit;
    /** When the caster thrusts. */
    private final int thrustAt;
    /** When the lingering dust ends. */
    private final int litterAt;

    /** The caster's body box, captured each tick. */
    private AABB bodyNow;
    /** The caster's size, captured each tick. */
    private double reachNow;

    BarrageFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The hits are spread over the contact band, wide enough for one tick per shot.
        int trigger = Math.round(duration * CONTACT_MIN);
        // The band must hold at least one tick per shot, so last is pushed to trigger + 4 when the
        // fractions give a narrower band. With duration 50: trigger 23, last max(27, 31) = 31.
        int last = Math.max(trigger + SHOTS - 1, Math.round(duration * CONTACT_MAX));
        // Uneven offsets across the band, so the hits don't read as metronomic.
        int[] tick = {0, 2, 3, 5, 7};
        // Divisor for the offset scaling; it must stay the largest entry of tick, or hits would
        // overshoot and be clipped to last.
        int finalPos = tick[4];
        for (int i = 0; i < SHOTS; i++) {
            Shot s = new Shot(i);
            // Offsets are scaled so the last one lands exactly on last. With trigger 23 and last
            // 31 the hits fall on 23, 25, 26, 29, 31; the min guards against rounding past the
            // band.
            s.hitTick = Math.min(last, trigger + Math.round((float) (tick[i] * (last - trigger)) / finalPos));
            s.angle = i * (Math.PI * 2.0 / SHOTS);
            // Births are spread over ticks 1 .. cascadeEnd - 1, so every shot is seated before the
            // cascade ends. With cascadeEnd 14: 1, 4, 6, 9, 11.
            s.bornAt = 1 + Math.round((float) i * (cascadeEnd - 1) / SHOTS);
            shots.add(s);
        }
        lastHit = shots.get(SHOTS - 1).hitTick;
        // The first throw never comes before the cascade is over, and aims to leave the first shot
        // one tick of flight before its hit; when those conflict, the cascade bound wins.
        firstThrow = Math.max(cascadeEnd + 1, Math.min(shots.get(0).hitTick - 1, beat(THROW_NOMINAL)));
        // The caster thrusts THRUST_LAG ticks before the first throw.
        thrustAt = Math.max(1, firstThrow - THRUST_LAG);
        // Dust runs at least six ticks past the last hit but never past the final tick of the
        // effect.
        litterAt = Math.min(duration - 1, Math.max(lastHit + 6, beat(LITTER_NOMINAL)));
    }

    private int beat(int nominal) {
        // Rescales a beat written for a 50-tick run to the real duration, never below tick 1. For
        // duration 100, beat(14) = 28.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    /** The longest side of a box. */
    private static double span(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** The caster's drawn hitbox, or a box around the source when the caster is gone. */
    private AABB hitbox() {
        Entity user = userEntity();
        return user != null
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** The caster's posed body box, falling back to the hitbox. */
    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    /** The body this draw must use - captured each tick, measured now before the first one. */
    private AABB body() {
        return bodyNow != null ? bodyNow : measureBody();
    }

    /** The caster's size: the body's longest side, or 1 when the box is degenerate. */
    private double measureReach() {
        double longest = span(body());
        // A degenerate box would make every size-derived radius zero, so 1 block stands in.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        // Falls back to measuring when called before the first tick has captured a size.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Horizontal aim line, unit, falling back to +X when aiming straight up or down. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // The cross product with UP needs a horizontal vector; a vertical aim would yield zero.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** Aim line rotated 90 degrees in the horizontal plane. */
    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** Shot radius in blocks. */
    private float shotRadius() {
        return (float) (reach() * SHOT_RADIUS);
    }

    /** Centre of the ring: bust height on the body, pushed forward along the aim line. */
    private Vec3 stackCenter() {
        AABB box = body();
        Vec3 base = new Vec3(box.getCenter().x, box.minY + box.getYsize() * ORBIT_LIFT,
                box.getCenter().z);
        // Forward push of 0.22 of the caster's size, keeping the ring in front of the body.
        return orbAnchor(base).add(flatAim().scale(reach() * 0.22));
    }

    /** World position of a shot's seat on the ring this tick. */
    private Vec3 seatOf(Shot s) {
        // The ring is at least as wide as the body, so shots never seat inside it.
        double r = Math.max(body().getXsize() * ORBIT_RADIUS, reach() * ORBIT_RADIUS);
        Vec3 side = flatSide().scale(Math.cos(s.angle) * r);
        // The vertical swing is 0.55 of the radius, flattening the ring into an ellipse.
        Vec3 rise = UP.scale(Math.sin(s.angle) * r * 0.55);
        // The ring leans toward the aim line once it has spun up.
        Vec3 fwd = flatAim().scale(Math.sin(s.angle) * r * s.lean);
        return stackCenter().add(side).add(rise).add(fwd);
    }

    /** The victim's posed box, or the plain target box when it is missing or missed. */
    private AABB victimBox() {
        // On a miss the posed box is skipped so shots do not seek the victim's limbs.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Where a shot is going this tick. Strikers aim at the victim's live position so the
     * volley follows motion; the stray aims at a point on the ground past its flank. */
    private Vec3 aimOf(Shot s, Vec3 from) {
        AABB v = victimBox();
        if (s.index == STRAY) {
            // Past the flank and slightly beyond the victim, resting on the ground.
            Vec3 past = v.getCenter()
                    .add(flatSide().scale(v.getXsize() * STRAY_WIDE))
                    .add(flatAim().scale(v.getZsize() * 0.5));
            Vec3 ground = groundAt(past.x, past.z);
            // Lifted by the shot's radius so it lands on the ground rather than half buried.
            return new Vec3(past.x, ground.y + shotRadius(), past.z);
        }
        // Each striker aims at a different patch of the victim; the point is clipped to the
        // box so the splat lands on its surface.
        Vec3 patch = v.getCenter().add(aroundAim(s.index * 1.885).scale(reach() * 0.16));
        // Inflated by 0.1 so the clip hits just outside the skin; when the line misses the box,
        // the raw patch is used.
        return v.inflate(0.1).clip(from, patch).orElse(patch);
    }

    /** The point a shot is at along its arc at flight fraction {@code k}: the chord from launch
     * to target, lifted by a parabola peaking half way, 4k(1-k) times the arc height. */
    private Vec3 arcAt(Shot s, float k) {
        Vec3 on = s.from.lerp(s.to, k);
        double lift = s.from.distanceTo(s.to) * ARC_LIFT;
        // At k = 0.5 the lift is the full ARC_LIFT height; at k = 0 and 1 it is zero, so the ends
        // stay on the chord.
        return on.add(0, 4.0 * k * (1.0 - k) * lift, 0);
    }

    @Override
    protected void onTick() {
        // Re-measure the caster before anything is placed this tick.
        bodyNow = measureBody();
        reachNow = measureReach();
        if (age == 1) {
            bodyShape();
            casterShape();
            sound(stackCenter(), SoundEvents.BONE_MEAL_USE, 0.55f, 0.85f);
            sound(stackCenter(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.35f);
        }
        if (age <= cascadeEnd) cascadeAct();
        if (age == thrustAt) thrustSelf(0.0f);
        if (age > cascadeEnd && age < firstThrow) tiltAct();
        for (Shot s : shots) {
            spin(s);
            // Launch precedes advance, so a shot's first advance sees age == thrownAt and returns
            // without moving.
            if (s.phase == Phase.ORBIT && age >= throwTickOf(s)) launch(s);
            advance(s);
        }
        // Lingering dust settles around the victim after the volley lands.
        if (age > lastHit && age <= litterAt && age % 3 == 0) dustAct();
    }

    /** The tick a shot leaves the ring: its arrival minus the flight, never before the first
     * throw. */
    private int throwTickOf(Shot s) {
        // Shots whose ideal release falls before the first throw all leave together at firstThrow
        // and get a longer flight to keep their hit tick.
        return Math.max(firstThrow, s.hitTick - FLIGHT);
    }

    /** Spins a seated shot round the ring, faster after the cascade, and leans the ring in. */
    private void spin(Shot s) {
        if (s.phase != Phase.ORBIT) return;
        s.angle += age <= cascadeEnd ? SPIN_SLOW : SPIN_FAST;
        // Lean grows 0.05 a tick up to 0.45, reaching full tilt nine ticks after the cascade.
        if (age > cascadeEnd) s.lean = Math.min(0.45, s.lean + 0.05);
    }

    /** The cascade: shots appear on the ring one by one while motes gather into them. */
    private void cascadeAct() {
        // The caster gathers until the thrust.
        if (age < thrustAt) gatherSelf(0.7f);
        // Each shot joins the ring with a bell, pitched up by index.
        for (Shot s : shots) {
            if (s.bornAt != age) continue;
            sound(seatOf(s), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, Math.min(2.0f, 1.1f + 0.14f * s.index));
        }
        // Motes drifting in onto the seated shots.
        for (int i = 0; i < 2; i++) {
            Shot s = shots.get(rnd.nextInt(SHOTS));
            if (age < s.bornAt) continue;
            Vec3 at = seatOf(s);
            Vec3 in = jitter(1.0);
            in = in.lengthSqr() > 1e-6 ? in.normalize() : UP;
            double r = shotRadius() * (2.6 + rnd.nextDouble() * 2.2);
            // Velocity points opposite the offset, so motes drift inward onto the shot.
            Vec3 out = in.scale(-0.05 - rnd.nextDouble() * 0.035 /* gather-flux inward speed */);
            mote(at.add(in.scale(r)), out, 9 + rnd.nextInt(5), 0.04f * scale,
                    PALE_YELLOW, WHITE, 0.0f, 0.95f);
        }
    }

    /** Between the cascade and the first throw: the ring spins up and sheds motes toward the
     * aim line. */
    private void tiltAct() {
        if (age < thrustAt) gatherSelf(0.95f);
        Shot s = shots.get(rnd.nextInt(SHOTS));
        if (s.phase != Phase.ORBIT) return;
        Vec3 at = seatOf(s);
        mote(at.add(jitter(shotRadius() * 0.6)), flatAim().scale(0.05).add(jitter(0.02)),
                8 + rnd.nextInt(4), 0.038f * scale, CREAM, WARM, 0.0f, 0.94f);
        if (age % 3 == 0) sound(stackCenter(), SoundEvents.WOOL_HIT, 0.3f, 1.6f);
    }

    /** Throws {@code s} from its seat toward its aim point. */
    private void launch(Shot s) {
        s.phase = Phase.FLYING;
        s.thrownAt = age;
        s.from = seatOf(s);
        // The first aim is taken from the seat; later ticks re-aim from the same launch point.
        s.to = aimOf(s, s.from); // re-aimed every tick while it flies
        s.pos = s.from;
        s.prev = s.from;
        Vec3 line = s.to.subtract(s.from);
        // A zero-length line would give NaN on normalise, so the aim line stands in.
        s.along = line.lengthSqr() > 1.0E-6 ? line.normalize() : flatAim();
        // The release and the throw swoosh, per shot.
        sound(s.from, SoundEvents.WOOL_BREAK, 0.55f, Math.min(2.0f, 1.2f + 0.1f * s.index));
        sound(s.from, SoundEvents.WIND_CHARGE_THROW, 0.4f, Math.min(2.0f, 1.3f + 0.12f * s.index));
        for (int i = 0; i < 5; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0 /* full circle */)
                    .add(s.along.scale(0.4)); // biased along the flight
            out = out.lengthSqr() > 1e-6 ? out.normalize() : s.along;
            mote(s.from, out.scale(0.05 + rnd.nextDouble() * 0.06), 7 + rnd.nextInt(4),
                    0.038f * scale, WHITE, PALE_YELLOW, 0.0f, 0.93f);
        }
    }

    /** One tick of a shot's phase machine. */
    private void advance(Shot s) {
        switch (s.phase) {
            case FLYING -> {
                // Skips the launch tick so the shot does not move twice in one tick.
                if (age <= s.thrownAt) return;
                s.prev = s.pos;
                // Divisor is at least 1, so a shot thrown on its hit tick lands at k = 1 without
                // dividing by zero.
                float k = clamp01((float) (age - s.thrownAt) / Math.max(1, s.hitTick - s.thrownAt));
                s.to = aimOf(s, s.from); // follow the victim's current position
                s.pos = arcAt(s, k);
                // Face along the actual motion.
                Vec3 step = s.pos.subtract(s.prev);
                // Too short a step keeps the previous heading instead of normalising noise.
                if (step.lengthSqr() > 1.0E-8) s.along = step.normalize();
                if (age >= s.hitTick) {
                    // Every shot resolves here on its hit tick; on a miss even strikers take the
                    // stray path.
                    if (s.index != STRAY && !missed) carom(s); else stray(s);
                }
            }
            case LOOSE -> loose(s);
            default -> { }
        }
        if (s.squash < 1f) s.squash = Math.min(1f, s.squash + 0.09f);
    }

    /** Strike: the shot hits the victim, splashes, and glances off to fall. */
    private void carom(Shot s) {
        s.phase = Phase.LOOSE;
        s.hitAt = age;
        // The hit point is copied out of to because to keeps following the victim.
        s.hitPoint = s.to; // the victim may move on; the splat stays where it struck
        s.hitAlong = s.along;
        s.squash = 0.35f;
        s.pos = s.hitPoint;
        s.prev = s.pos;
        boolean finisher = s.index == SHOTS - 1;
        strikeTarget(finisher ? 0.8f : 0.32f, finisher ? React.CRUMPLE : React.SNAP);
        traumaNear(finisher ? 0.26f : 0.09f, 22);
        // The squish of each hit, pitched up across the volley, plus a heavy thud on the last.
        sound(s.hitPoint, SoundEvents.WOOL_HIT, 0.75f, Math.min(2.0f, 0.95f + 0.09f * s.index));
        sound(s.hitPoint, SoundEvents.SLIME_SQUISH, 0.45f, Math.min(2.0f, 1.15f + 0.1f * s.index));
        if (finisher) sound(s.hitPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.95f);
        Vec3 out = s.hitPoint.subtract(victimBox().getCenter());
        // A hit at the centre has no outward direction, so the reverse of the flight is used.
        Vec3 normal = out.lengthSqr() > 1e-6 ? out.normalize() : s.hitAlong.scale(-1);
        // Reflect the flight direction off the victim's surface and glance away.
        Vec3 bounce = s.hitAlong.subtract(normal.scale(2.0 * s.hitAlong.dot(normal)));
        // Flight straight along the normal reflects to zero, so the shot is pushed straight out
        // instead.
        if (bounce.lengthSqr() < 1.0E-6) bounce = normal;
        // Speed 0.22 × 0.55 ≈ 0.12 blocks a tick, plus a 0.1 upward kick so it pops before
        // falling.
        s.vel = bounce.normalize().scale(0.22 * CAROM_KEEP).add(jitter(0.035)).add(0, 0.1, 0);
        // Spray off the victim's body.
        for (int i = 0; i < 10; i++) {
            Vec3 spray = aroundAim(rnd.nextDouble() * Math.PI * 2.0 /* full circle */)
                    .add(jitter(0.3)).subtract(s.hitAlong.scale(0.3));
            spray = spray.lengthSqr() > 1e-6 ? spray.normalize() : UP;
            mote(onTargetBody(), spray.scale(0.09 + rnd.nextDouble() * 0.16 /* spray speed */).add(0, 0.06, 0),
                    14 + rnd.nextInt(8), 0.044f * scale, rnd.nextBoolean() ? WHITE : PALE_YELLOW,
                    WARM, 0.026f, 0.95f);
        }
        for (int i = 0; i < 3; i++) {
            puff(s.hitPoint.add(jitter(reach() * 0.1 /* impact dust radius */)),
                    s.hitAlong.scale(-0.026 /* impact-dust drift */).add(jitter(0.02)).add(0, 0.016, 0),
                    18 + rnd.nextInt(8), 0.17f, 0.026f, DUST, 0.2f, 0.0012f, 0.94f);
        }
    }

    /** A shot that makes no contact - the stray, or any shot on a miss: it carries on along
     * its flight and falls. */
    private void stray(Shot s) {
        s.phase = Phase.LOOSE;
        s.hitAt = age;
        s.squash = 0.7f;
        // Carry on along the flight, dipping slightly.
        s.vel = s.along.scale(0.18).add(0, -0.02, 0);
        sound(s.pos, SoundEvents.WIND_CHARGE_THROW, 0.35f, 1.55f);
    }

    /** One tick of a loose shot: fall, bounce once, roll, and come to rest. */
    private void loose(Shot s) {
        s.prev = s.pos;
        s.vel = s.vel.add(0, -FALL, 0).scale(AIR_DRAG);
        Vec3 next = s.pos.add(s.vel);
        // The floor under the shot, sampled once per fall.
        if (s.vel.y < 0) {
            // Sampled only while NaN, once per fall, and searched below the shot's current height.
            if (Double.isNaN(s.floor)) s.floor = surfaceUnder(next.x, next.z, s.pos.y);
            // Rest height keeps the shot's centre 0.9 radius plus REST_LIFT above the floor.
            double rest = s.floor + shotRadius() * 0.9 + REST_LIFT;
            if (next.y <= rest) {
                next = new Vec3(next.x, rest, next.z);
                // Only a fall faster than 0.12 bounces, and only once; slower landings go straight
                // to rolling.
                if (!s.bounced && s.vel.y < -0.12) {
                    // One bounce, then it rolls.
                    s.bounced = true;
                    s.squash = 0.55f;
                    s.vel = new Vec3(s.vel.x * 0.72, -s.vel.y * BOUNCE_KEEP, s.vel.z * 0.72);
                    // After the bounce the shot rises, so the floor is sampled again when it
                    // starts to fall.
                    s.floor = Double.NaN; // sample the floor again on the next fall
                    sound(next, SoundEvents.WOOL_FALL, 0.45f, 1.25f + rnd.nextFloat() * 0.25f);
                    puff(next.add(0, 0.04, 0), jitter(0.03).add(0, 0.02, 0),
                            16 + rnd.nextInt(8), 0.16f, 0.024f, DUST, 0.2f, 0.0012f, 0.93f);
                } else {
                    s.vel = new Vec3(s.vel.x * ROLL_DRAG, 0, s.vel.z * ROLL_DRAG);
                    // Compared squared to avoid a square root; below 0.018 blocks a tick the shot
                    // freezes for good.
                    if (s.vel.horizontalDistanceSqr() < ROLL_STOP * ROLL_STOP) {
                        s.phase = Phase.RESTING;
                        s.restAt = age;
                        s.vel = Vec3.ZERO;
                    }
                }
            }
        }
        s.pos = next;
    }

    /** A puff of dust on the ground around the victim. */
    private void dustAct() {
        Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0 /* full circle */);
        Vec3 off = out.scale(reach() * (0.3 + rnd.nextDouble() * 0.7 /* dust distance */));
        Vec3 at = groundAt(targetCenter.x + off.x, targetCenter.z + off.z);
        puff(at.add(0, 0.06, 0), out.scale(0.022 /* dust settle drift */).add(0, 0.014, 0),
                22 + rnd.nextInt(10), 0.2f, 0.026f, DUST, 0.2f, 0.0012f, 0.94f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        for (Shot s : shots) drawGlow(buffer, cam, camLeft, camUp, t, s);
        for (Shot s : shots) drawSplat(buffer, cam, camLeft, camUp, t, s);
    }

    /** Where a shot sits this frame - seated, moving, or at rest. */
    private Vec3 at(Shot s, float t) {
        return switch (s.phase) {
            case ORBIT -> seatOf(s);
            case RESTING -> s.pos; // settled - frozen where it stopped
            // Before a first advance sets prev and pos, the seat is drawn instead of a null
            // position.
            default -> (s.prev == null || s.pos == null) ? seatOf(s)
                    : s.prev.lerp(s.pos, clamp01(t - age));
        };
    }

    /** How much of a shot a frame shows: a seated shot grows in after it is born, a moving
     * shot is whole, a resting shot fades out after the dust ends. */
    private float lifeOf(Shot s, float t) {
        if (s.phase == Phase.ORBIT) {
            // A seated shot scales from nothing to full over four ticks after birth.
            return t < s.bornAt ? 0 : clamp01((t - s.bornAt) / 4f /* ring-seat pop */);
        }
        if (s.phase != Phase.RESTING) return 1f;
        // A resting shot stays whole until the lingering dust ends, then fades over DIM_TICKS.
        float from = Math.max(s.restAt, litterAt);
        return 1f - clamp01((t - from) / DIM_TICKS);
    }

    /** The glow of one shot: a ring around its axis, a star burst, and a streak while it flies. */
    private void drawGlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, Shot s) {
        float live = lifeOf(s, t);
        if (live <= 0.02f) return;
        Vec3 on = at(s, t);
        float r = shotRadius() * live;
        float a = live * fade;
        Vec3 axis = s.phase == Phase.ORBIT ? flatAim() : s.along;
        // The ring widens while the shot is squashed.
        FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, axis,
                r * (1.25f + 0.35f * (1f - s.squash)), r * 0.18f, WARM, 0.42f * a, 14);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                r * 1.8f, r * 0.42f, 4 /* thin wedges */, WHITE, PALE_YELLOW, 0.3f * a, t * 0.25f);
        if (s.phase == Phase.FLYING && s.from != null) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, on.subtract(s.along.scale(r * 3.2)), on,
                    r * 0.45f, CREAM, 0.26f * a);
        }
    }

    /** The strike: a growing disc of cream on the struck part of the victim, ringed by a
     * flash. The stray and shots on a miss draw none. */
    private void drawSplat(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, Shot s) {
        // Strays and shots on a miss have hitPoint unset or must leave no splat.
        if (s.hitAt < 0 || s.hitPoint == null || missed || s.index == STRAY) return;
        float k = (t - s.hitAt) / SPLAT_TICKS;
        // The splat shows only for SPLAT_TICKS after the hit.
        if (k < 0 || k >= 1) return;
        double r0 = reach();
        float a = (1f - k) * fade;
        Vec3 on = s.hitPoint.subtract(s.hitAlong.scale(r0 * 0.02 /* splat sink into the hull */));
        // Disc of cream, radius growing 0.08 -> 0.26 of reach.
        FxGeometry.disc(buffer, cam, on, s.hitAlong, (float) (r0 * (0.08 + 0.18 * k /* splat radius */)),
                16 /* splat segments */, WHITE, WARM, 0.46f * a, 0f);
        // Flash ring.
        FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, s.hitAlong, (float) (r0 * (0.1 + 0.34 * k /* flash radius */)),
                (float) (r0 * 0.04 * (1f - k) + 0.006), PALE_YELLOW, 0.52f * a, 18);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        for (Shot s : shots) {
            float live = lifeOf(s, t);
            if (live <= 0.02f) continue;
            Vec3 on = at(s, t);
            float r = shotRadius() * live;
            Vec3 axis = s.phase == Phase.ORBIT ? flatAim() : s.along;
            // A shell around the shot, widened while squashed.
            float flat = r * s.squash;
            // At squash 0.35 the shell widens to about 1.33 r; at 1 it is exactly r.
            float wide = r * (2f - s.squash) * 0.5f + r * 0.5f;
            FxGeometry.sphereBand(fog, cam, on, axis, wide, -HALF_PI, HALF_PI, 3, 12,
                    CREAM_SHADE, CREAM, 0.8f * live * fade, 0.92f * live * fade);
            // A sheen disc on the shot's leading face.
            FxGeometry.disc(fog, cam, on.add(axis.scale(flat * 0.9)), axis, wide * 0.85f,
                    12 /* sheen segments */, CREAM, CREAM_SHADE,
                    0.7f * live * fade, 0.3f * live * fade);
        }
    }
}
