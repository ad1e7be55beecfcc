package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Smack Down: a stone slab is wrenched out of the ground beside the caster,
 * held, thrown at the target and smashed on contact, leaving a dust ring
 * where the target is pinned.
 */
final class SmackDownFx extends AbstractMoveFx {
    private static final int SLATE = 0xFF5F666D;
    private static final int SLATE_DARK = 0xFF31363B;
    private static final int SHADOW = 0xFF15171A;
    private static final int DUST = 0xFFB0A08A;
    private static final int DUST_PALE = 0xFFD9CBB2;
    private static final int LIT_EDGE = 0xFFFFCE96;
    private static final int GRIT = 0xFFF0E2C2;

    /** Nominal phase schedule in ticks; every mark scales with the actual duration. */
    private static final int NOMINAL = 50;
    /** End of the wrench phase. */
    private static final int WRENCH_NOMINAL = 9;
    /** End of the set phase. */
    private static final int SET_NOMINAL = 15;
    /** Preferred release tick. */
    private static final int RELEASE_NOMINAL = 20;
    /** Length of the flight from release to contact. */
    private static final int FLIGHT_NOMINAL = 6;
    /** The seam closes back up. */
    private static final int CLOSE_NOMINAL = 42;
    /** The contact always lands inside this fraction band of the clip. */
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    /** Ticks before release at which the caster thrusts. */
    private static final int THRUST_LAG = 4;
    private static final float FACEPLANT_DELAY = 6.0f;
    /** Slab size as fractions of the reach. */
    private static final double PLATE_WIDE = 0.26;
    private static final double PLATE_THICK = 0.075;
    private static final double PLATE_LONG = 0.21;
    /** Gravity on the flying slab. */
    private static final double GRAVITY = 0.018;
    /** Broken pieces fall harder than the flying slab. */
    private static final double PIECE_GRAVITY = 0.034;
    private static final double PIECE_SKID = 0.6;
    private static final double PIECE_REST = 0.05;
    private static final int TRAIL_POINTS = 8;
    private static final int CHUNKS = 6;
    private static final int CHIPS = 13;
    private static final int WEDGES = 8;
    /** How long the break flash lasts. */
    private static final float BREAK_TICKS = 11.0f;
    private static final float SMACK_POWER = 1.05f;
    /** Camera shake at the break (scaled by proximity). */
    private static final float SMACK_TRAUMA = 0.58f;
    private static final double TRAUMA_RANGE = 30.0;
    private static final int PAN_SIDES = 18;
    private static final double PAN_RADIUS = 0.62;
    private static final double FLOOR_LIFT = 0.05;
    private static final int SEAM_TICKS = 9;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final float HALF_PI = 1.5707964f;

    /** A fragment of the broken slab. */
    private static final class Piece {
        Vec3 pos, prev, vel, axis, roll;
        double len, wide;
        long seed;
        boolean chunk;
        /** Ground height under the piece, found on its first falling tick; NaN until then. */
        double floor = Double.NaN;
        boolean resting;
    }

    private final List<Piece> pieces = new ArrayList<>();
    private final List<Vec3> trail = new ArrayList<>();

    private final int wrenchEnd, setEnd, releaseAt, thrustAt, flightTicks, smackBy, closeAt;
    private final long plateSeed;
    /** Which side of the caster the seam opens on. */
    private final int seamSide;

    /** Crack point, re-resolved every wrench tick and frozen after. */
    private Vec3 seam;
    private Vec3 pos, prev;
    private Vec3 vel = Vec3.ZERO;
    private Vec3 breakAt;
    private Vec3 breakAlong = new Vec3(1.0, 0.0, 0.0);
    /** Grounding ring centre and radius. */
    private Vec3 pinAt;
    private double panR;
    private int brokeAt = -1;
    private boolean thrown;
    private boolean broken;
    private int landsThisTick;
    private double reachNow;

    SmackDownFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        wrenchEnd = Math.max(2, beat(WRENCH_NOMINAL));
        setEnd = Math.max(wrenchEnd + 2, beat(SET_NOMINAL));
        flightTicks = Math.max(3, beat(FLIGHT_NOMINAL));
        int force = Math.max(setEnd + 1, beat(RELEASE_NOMINAL));
        // Contact tick clamped into the CONTACT_MIN..CONTACT_MAX band of the clip. Example:
        // duration 50 gives beats of 9, 15, 6 and 20, so force+flight is 26, which lies inside the
        // band of 23 to 31, and contact lands at 26.
        int natural = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), force + flightTicks));
        // Release backs off the flight from the contact tick but never comes before the set phase
        // ends. On short clips this can push contact past the band, since release wins over the
        // band.
        releaseAt = Math.max(setEnd + 1, natural - flightTicks);
        // Contact deadline: skip() smashes at this tick even if the slab never met the victim box.
        smackBy = releaseAt + flightTicks;
        // Thrust fires THRUST_LAG ticks before release, but no earlier than tick 1.
        thrustAt = Math.max(1, releaseAt - THRUST_LAG);
        // Seam closing waits at least 6 ticks after contact and stays two ticks short of the end,
        // so the close sound can still play.
        closeAt = Math.min(duration - 2, Math.max(smackBy + 6, beat(CLOSE_NOMINAL)));
        plateSeed = rnd.nextLong();
        seamSide = flankFor();
    }

    private int beat(int nominalTicks) {
        // Scales a nominal tick count to the actual duration, never below 1. Example: 9 nominal
        // ticks in a 100-tick clip gives 18.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL));
    }

    /** Side picked from target and duration, so it is stable across ticks and renders. */
    private int flankFor() {
        Entity t = targetEntity();
        // Mixes target id, duration and class name so the side stays the same on every call. With
        // no target entity the id term is zero and only duration and class decide the side.
        long k = (t != null ? t.getId() : 0L) * -7046029254386353131L + duration * 7146057691288625177L ^ getClass().getName().hashCode();
        // A single bit of the mix chooses +1 or -1.
        return (k >>> 29 & 1L) == 0L ? 1 : -1;
    }

    private static float clamp01(float f) {
        return f < 0.0f ? 0.0f : f > 1.0f ? 1.0f : f;
    }

    /** Longest box axis. */
    private static double span(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** A unit vector perpendicular to a (non-zero) axis. */
    private static Vec3 perp(Vec3 a) {
        // Cross with UP unless the axis is nearly vertical, since a near-parallel pair would give
        // a near-zero vector.
        Vec3 r = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(r);
        // Fallback for a degenerate cross product, so the result is always unit length.
        return u.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : u.normalize();
    }

    /** The caster's drawn box, or a default box around the source when there is no caster entity. */
    private AABB hitbox() {
        Entity user = userEntity();
        return user != null ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double measureReach() {
        AABB posed = posedUserBox();
        double longest = span(posed != null ? posed : hitbox());
        // Reach is half the longest box axis, with 0.5 as the floor for an empty box. Example: a
        // 1.8-tall box gives a reach of 0.9.
        return longest > 0.001 ? longest * 0.5 : 0.5;
    }

    /** The reach sampled this tick, measured on demand before the first tick. */
    private double reach() {
        // reachNow stays zero until the first onTick, so render or constructor calls before then
        // measure on demand.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /** The caster's horizontal facing. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Looking straight up or down leaves no horizontal facing, so +X is used instead.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 seam() {
        // Lazily cut on first use; onTick overwrites the seam through the wrench phase, so it is
        // frozen only afterwards.
        if (seam == null) seam = cutSeam();
        return seam;
    }

    private Vec3 cutSeam() {
        Vec3 feet = casterGround();
        // Seam sits 0.7 reach to the chosen flank and 0.3 reach ahead of the caster's feet, then
        // snaps to the ground.
        Vec3 out = feet.add(flatSide().scale(reach() * 0.7 * seamSide)).add(flatAim().scale(reach() * 0.3));
        return groundAt(out.x, out.z);
    }

    private double plateWide() {
        return reach() * PLATE_WIDE;
    }

    private double plateThick() {
        return reach() * PLATE_THICK;
    }

    private double plateLong() {
        return reach() * PLATE_LONG;
    }

    /** Where the slab is held: the live main hand, else a shelf above the seam. */
    private Vec3 carried() {
        Vec3 live = mainHand(null);
        return live != null ? live : shelfLip();
    }

    private Vec3 shelfLip() {
        // Shelf fallback sits about one reach above the seam, nudged forward, for when no live
        // hand is available.
        return seam().add(0, reach() * 0.95 + plateThick(), 0).add(flatAim().scale(plateWide() * 0.35));
    }

    /** True while a limb carries the slab. */
    private boolean onLimb() {
        return mainHand(null) != null;
    }

    /** Smoothstep lift over the wrench phase. */
    private float lift(float t) {
        // Starts at t=1 and reaches full lift at t = wrenchEnd + 1; the max guards against
        // division by zero.
        float k = clamp01((t - 1.0f) / Math.max(1.0f, wrenchEnd));
        return k * k * (3.0f - 2.0f * k);
    }

    /** Where the slab is at time t in any phase. */
    private Vec3 plateAt(float t) {
        if (thrown) {
            // Once thrown, the position is interpolated between the last two flight ticks by the
            // partial tick.
            return prev == null ? pos : prev.lerp(pos, clamp01(t - age));
        }
        float k = lift(t);
        Vec3 held = carried();
        Vec3 lip = seam().add(0, plateThick() * 0.8, 0).add(flatSide().scale(plateWide() * 0.5 * seamSide));
        // Blends from the seam lip to the held point by the lift, plus a bob whose height grows
        // with lift.
        return lip.add(held.subtract(lip).scale(k)).add(0, Math.sin(t * 0.2) * plateThick() * 0.5 * k, 0);
    }

    /** The target's posed box unless the cast missed, else the stored target box. */
    private AABB victimBox() {
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Where the ray from the slab to the victim's centre enters the victim box. */
    private Vec3 aimPoint(Vec3 from) {
        AABB v = victimBox();
        // Inflated box so a ray grazing the edge still hits. If the clip finds nothing, the stored
        // target centre is used.
        return v.inflate(0.1).clip(from, v.getCenter()).orElse(targetCenter);
    }

    @Override
    protected void onTick() {
        // Reach is resampled every tick, so plate size follows the caster's posed box.
        reachNow = measureReach();
        landsThisTick = 0;
        if (age <= wrenchEnd) {
            // Must run before wrenchAct and release so both read this tick's seam.
            seam = cutSeam(); // follows the live geometry, freezes when the wrench ends
        }
        if (age == 1) {
            bodyShape();
            wrenchSound();
        }
        if (age <= wrenchEnd) wrenchAct();
        if (age > wrenchEnd && age < releaseAt) setAct();
        if (age == thrustAt) thrustSelf(0f);
        // The !thrown check stops a second release if this tick is somehow reached twice.
        if (age == releaseAt && !thrown) release();
        // skip() runs on the release tick too, so the first flight step happens in the same tick
        // as the throw.
        if (thrown && !broken) {
            skip();
        }
        advancePieces();
        // Grounding starts the tick after the smash, so it never overlaps the smash's own burst.
        if (broken && age > brokeAt) {
            groundingAct();
        }
        if (age == closeAt) {
            sound(seam(), SoundEvents.GRAVEL_BREAK, 0.5f, 0.65f);
            sound(seam(), SoundEvents.PISTON_CONTRACT, 0.45f, 0.55f);
        }
    }

    /** Splitting the slab: a stone crack over a ground scrape. */
    private void wrenchSound() {
        Vec3 at = seam();
        sound(at, SoundEvents.DEEPSLATE_BREAK, 0.85f, 0.55f);
        sound(at, SoundEvents.GRAVEL_BREAK, 0.7f, 0.6f);
        sound(at, SoundEvents.ROOTED_DIRT_BREAK, 0.55f, 0.55f);
        traumaNear(0.10f, 24.0);
    }

    /** Wrench: dust and grit spill out along the seam. */
    private void wrenchAct() {
        if (age < thrustAt) gatherSelf(1.0f);
        double w = plateWide();
        Vec3 along = flatAim();
        for (int i = 0; i < 4; i++) {
            double k = (rnd.nextDouble() - 0.5) * 2.0;
            Vec3 on = seam().add(along.scale(w * 1.5 * k));
            Vec3 at = groundAt(on.x, on.z);
            Vec3 out = flatSide().scale(seamSide * (0.6 + rnd.nextDouble() * 0.5));
            puff(at.add(0, 0.05, 0).add(jitter(0.09)),
                out.scale(0.03).add(0, 0.03 + rnd.nextDouble() * 0.02, 0),
                20 + rnd.nextInt(10), 0.24f, 0.036f, DUST, 0.28f, 0.002f, 0.93f);
        }
        for (int i = 0; i < 3; i++) {
            mote(seam().add(jitter(w * 0.8)).add(0, 0.12, 0),
                jitter(0.05).add(0, 0.085, 0), 12 + rnd.nextInt(8), 0.042f * scale, GRIT, DUST_PALE, 0.022f, 0.95f);
        }
    }

    /** Set: the slab is held, shedding dust every other tick. */
    private void setAct() {
        if (age < thrustAt) gatherSelf(0.8f);
        if (age == wrenchEnd + 1) {
            sound(seam(), SoundEvents.STONE_BREAK, 0.8f, 0.6f);
            sound(seam(), SoundEvents.GRAVEL_BREAK, 0.55f, 0.75f);
        }
        // Dust falls only on even ticks to halve the particle count.
        if (age % 2 == 0) {
            Vec3 held = plateAt(age);
            puff(held.add(jitter(plateWide() * 0.8)), new Vec3(0, -0.02, 0).add(jitter(0.01)),
                18 + rnd.nextInt(8), (float) plateThick() * 2.0f, 0.02f, DUST, 0.2f, 0.008f, 0.94f);
        }
    }

    /** The throw. */
    private void release() {
        // prev equals pos, so the first frame after release draws no jump.
        pos = plateAt(age);
        prev = pos;
        thrown = true;
        Vec3 aim = aimPoint(pos);
        Vec3 delta = aim.subtract(pos);
        double f = flightTicks;
        // Vertical term adds g·f/2 so the arc meets the aim point after f ticks. Example: f=6 adds
        // 0.054 per tick.
        vel = new Vec3(delta.x / f, delta.y / f + 0.5 * GRAVITY * f, delta.z / f); // velocity that reaches the aim point after flightTicks under gravity
        // Newest trail point sits at index 0.
        trail.add(0, pos);
        sound(pos, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.8f);
        sound(pos, SoundEvents.STONE_BREAK, 0.55f, 0.65f);
        sound(seam(), SoundEvents.GRAVEL_BREAK, 0.45f, 0.8f);
        for (int i = 0; i < 6; i++) {
            mote(pos.add(jitter(plateWide() * 0.7)), flatAim().scale(0.08).add(jitter(0.05)),
                10 + rnd.nextInt(6), 0.045f * scale, GRIT, DUST_PALE, 0.02f, 0.95f);
        }
    }

    /** One flight tick: gravity, trail and a contact test; smashes on contact or when the flight time is up. */
    private void skip() {
        prev = pos;
        // Gravity applies before the move, matching the g·f/2 term set in release.
        vel = vel.subtract(0, GRAVITY, 0);
        Vec3 next = pos.add(vel);
        Optional<Vec3> crossed = victimBox().inflate(0.08).clip(pos, next); // segment test, so a fast slab can't tunnel through
        // The deadline is read before moving, so a late slab smashes where it lands this tick.
        boolean end = age >= smackBy;
        pos = next;
        trail.add(0, pos);
        while (trail.size() > TRAIL_POINTS) trail.remove(trail.size() - 1);
        puff(pos.add(jitter(plateWide() * 0.5)), vel.scale(-0.1).add(jitter(0.02)),
            14 + rnd.nextInt(8), (float) plateThick() * 3.2f, 0.045f, DUST, 0.24f);
        if (age % 3 == 0) sound(pos, SoundEvents.BREEZE_WHIRL, 0.32f, 0.85f);
        // Contact wins over the deadline; the smash point is where the segment entered the box.
        if (crossed.isPresent()) {
            smack(crossed.get());
        } else if (end) {
            smack(pos);
        }
    }

    /** The smash: the slab breaks and the target is knocked down. */
    private void smack(Vec3 at) {
        broken = true;
        brokeAt = age;
        breakAt = at;
        // Zero velocity would make normalize degenerate, so the caster's aim is used as the break
        // direction instead.
        breakAlong = vel.lengthSqr() < 1.0e-6 ? dir : vel.normalize();
        strikeTarget(SMACK_POWER, React.KNOCKDOWN);
        slamTarget();
        faceplantTarget(FACEPLANT_DELAY);
        traumaNear(SMACK_TRAUMA, TRAUMA_RANGE);
        sound(at, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.55f);
        sound(at, SoundEvents.STONE_BREAK, 0.9f, 0.6f);
        sound(at, SoundEvents.ANVIL_LAND, 0.8f, 0.6f);
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.7f);

        double w = plateWide();
        for (int i = 0; i < CHUNKS + CHIPS; i++) { // tumbling pieces: chunks first, then flat chips
            boolean chunk = i < CHUNKS;
            Piece p = new Piece();
            p.chunk = chunk;
            // Pieces spawn slightly behind the contact point, so they fly back from the victim.
            p.pos = at.subtract(breakAlong.scale(w * 0.35)).add(jitter(w * 0.5));
            p.prev = p.pos;
            p.vel = breakAlong.scale(-0.04 - rnd.nextDouble() * 0.05)
                .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale((chunk ? 0.12 : 0.18) * (0.5 + rnd.nextDouble())))
                .add(0, 0.05 + rnd.nextDouble() * 0.09, 0);
            Vec3 axis = jitter(1.0);
            p.axis = axis.lengthSqr() > 1.0e-6 ? axis.normalize() : UP;
            p.roll = perp(p.axis);
            p.len = w * (chunk ? 0.8 : 0.42) * (0.6 + rnd.nextDouble() * 0.7);
            p.wide = p.len * (chunk ? 0.4 : 0.26);
            p.seed = rnd.nextLong();
            pieces.add(p);
        }
        for (int i = 0; i < 24; i++) { // grit burst off the target's body
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.45));
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
            mote(onTargetBody(), out.scale(0.10 + rnd.nextDouble() * 0.26)
                    .subtract(breakAlong.scale(0.05)).subtract(0, 0.04, 0),
                16 + rnd.nextInt(10), 0.055f * scale, rnd.nextInt(3) == 0 ? LIT_EDGE : GRIT, DUST_PALE, 0.03f, 0.94f);
        }
        for (int i = 0; i < 7; i++) { // dust cloud at the point of impact
            puff(at.add(jitter(w * 1.3)), breakAlong.scale(-0.03).add(jitter(0.03)).add(0, 0.02, 0),
                24 + rnd.nextInt(12), (float) w * 1.4f, 0.055f, DUST, 0.34f, 0.012f, 0.94f);
        }
        pinAt = groundAt(targetCenter.x, targetCenter.z);
        AABB v = victimBox();
        // Ring radius follows the victim's width plus a share of the reach.
        panR = Math.max(v.getXsize(), v.getZsize()) * PAN_RADIUS + reach() * 0.3;
        sound(pinAt, SoundEvents.GRAVEL_BREAK, 0.7f, 0.75f);
    }

    /** After the break: a dust ring around the pinned target, then slowly falling motes. */
    private void groundingAct() {
        // Guards against the ring running before smack has set its centre.
        if (pinAt == null) return;
        double r = panR;
        int since = age - brokeAt;
        // Heavy ring burst for the first four ticks after the break, then sparse falling motes
        // every third tick.
        if (since <= 4) {
            for (int i = 0; i < 9; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                double d = r * (0.25 + rnd.nextDouble() * 0.9);
                Vec3 on = groundAt(pinAt.x + out.x * d, pinAt.z + out.z * d);
                puff(on.add(0, 0.05, 0).add(jitter(0.12)),
                    out.scale(0.055 + rnd.nextDouble() * 0.05).add(0, 0.045, 0),
                    26 + rnd.nextInt(12), 0.28f, 0.045f, DUST, 0.32f, 0.0018f, 0.94f);
            }
        } else if (age % 3 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double d = r * rnd.nextDouble();
            Vec3 on = groundAt(pinAt.x + out.x * d, pinAt.z + out.z * d);
            mote(on.add(0, reach() * 1.2 + rnd.nextDouble(), 0), new Vec3(0, -0.035, 0).add(jitter(0.01)),
                26 + rnd.nextInt(12), 0.03f * scale, DUST_PALE, DUST, 0.02f, 0.97f);
        }
    }

    private void advancePieces() {
        for (Piece p : pieces) {
            p.prev = p.pos;
            if (p.resting) continue;
            // 0.982 per tick damps the pieces like air drag.
            p.vel = p.vel.add(0, -PIECE_GRAVITY, 0).scale(0.982); // gravity + air
            if (Double.isNaN(p.floor) && p.vel.y < 0) {
                // Floor is sampled once, on the first falling tick, from the current height. Until
                // then pieces fall unbounded.
                p.floor = surfaceUnder(p.pos.x, p.pos.z, p.pos.y); // first falling tick
            }
            Vec3 next = p.pos.add(p.vel);
            // Resting height lifts a piece by its width plus 0.05 so it lies on the surface, not
            // inside it.
            double rest = Double.isNaN(p.floor) ? Double.NEGATIVE_INFINITY : p.floor + p.wide + PIECE_REST;
            if (next.y <= rest) {
                next = new Vec3(next.x, rest, next.z);
                // Bounces only when falling faster than 0.11, keeping 26% of the vertical speed.
                if (p.vel.y < -0.11) { // bounce
                    p.vel = new Vec3(p.vel.x * 0.45, -p.vel.y * 0.26, p.vel.z * 0.45);
                    // At most two landing sounds per tick, across all pieces; the count resets
                    // each onTick.
                    if (landsThisTick < 2) {
                        landsThisTick++;
                        sound(next, SoundEvents.STONE_HIT, p.chunk ? 0.45f : 0.28f, 0.6f + rnd.nextFloat() * 0.45f);
                    }
                    puff(next.add(0, 0.05, 0), jitter(0.02).add(0, 0.02, 0), 14, 0.19f, 0.03f, DUST, 0.24f, 0.01f, 0.93f);
                } else if (p.vel.horizontalDistanceSqr() > 1.0e-4) { // skid
                    p.vel = new Vec3(p.vel.x * 0.6, 0, p.vel.z * 0.6);
                } else { // settled, lying flat
                    p.resting = true;
                    p.vel = Vec3.ZERO;
                    Vec3 lay = new Vec3(p.axis.x, 0, p.axis.z);
                    p.axis = lay.lengthSqr() < 1.0e-6 ? flatAim() : lay.normalize();
                    p.roll = UP;
                }
            }
            p.pos = next;
            if (!p.resting && p.vel.lengthSqr() > 1.0e-6) {
                // Axis eases 26% toward the travel direction each tick; roll is re-orthogonalised
                // against the new axis.
                p.axis = p.axis.scale(0.74).add(p.vel.normalize().scale(0.26)).normalize();
                Vec3 ref = p.roll.subtract(p.axis.scale(p.roll.dot(p.axis)));
                p.roll = ref.lengthSqr() > 1.0e-6 ? ref.normalize() : perp(p.axis);
            }
        }
    }

    /** How far the seam is open: opens during the wrench, closes after closeAt. */
    private float seamOpen(float t) {
        // Opens fully by 60% of the wrench phase.
        float open = clamp01(t / Math.max(1.0f, wrenchEnd * 0.6f));
        // Closing spans 2 to 9 ticks, limited by the time left after closeAt.
        float span = Math.max(2.0f, Math.min(SEAM_TICKS, duration - closeAt));
        float close = clamp01((t - closeAt) / span);
        return open * (1.0f - close);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawLeadingEdge(buffer, cam, t);
        drawBreak(buffer, cam, camLeft, camUp, t);
        drawGrounding(buffer, cam, t);
        drawStreamedEdge(buffer, cam, camLeft, camUp);
    }

    /** A bright disc on the slab's leading edge. */
    private void drawLeadingEdge(VertexConsumer buffer, Vec3 cam, float t) {
        if (broken || t <= 1.0f) return;
        Vec3 at = plateAt(t);
        Vec3 lead = thrown && vel.lengthSqr() > 1.0e-6 ? vel.normalize() : flatAim();
        float k = lift(t) * (thrown ? 1.0f : 0.5f);
        if (k <= 0.05f) return;
        FxGeometry.disc(buffer, cam, at.add(lead.scale(plateWide() * 1.02)), lead,
            (float) plateLong() * 0.9f, 12, LIT_EDGE, GRIT, 0.22f * k * fade, 0f);
    }

    /** The break flash: an expanding disc, ring, dome and shards, fading over BREAK_TICKS. */
    private void drawBreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // No flash for a missed cast, even though the slab still breaks.
        if (!broken || brokeAt < 0 || missed) return;
        float since = t - brokeAt;
        if (since < 0.0f || since >= BREAK_TICKS) return;
        float k = 1.0f - since / BREAK_TICKS;

        float w = (float) plateWide();
        float r = w * (1.5f + 3.2f * (1.0f - k));
        FxGeometry.disc(buffer, cam, breakAt, breakAlong, r, 14, GRIT, LIT_EDGE, 0.45f * k * k * fade, 0f);
        FxGeometry.ringDir(buffer, cam, breakAt.x, breakAt.y, breakAt.z, breakAlong,
            r * 1.3f, r * 0.15f, LIT_EDGE, 0.55f * k * fade, 24);
        FxGeometry.sphereBand(buffer, cam, breakAt, breakAlong, r * 0.55f, -HALF_PI, HALF_PI, 2, 10,
            DUST_PALE, GRIT, 0.2f * k * fade, 0.42f * k * fade);

        Vec3 u = perp(breakAlong);
        Vec3 v = breakAlong.cross(u).normalize();
        for (int i = 0; i < WEDGES; i++) {
            // The brokeAt offset rotates the shard pattern between casts.
            double a = Math.PI * 0.25 * i + brokeAt * 0.37;
            Vec3 rad = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 root = breakAt.add(rad.scale(r * 0.28));
            Vec3 tip = breakAt.add(rad.scale(r * 0.92)).subtract(breakAlong.scale(r * 0.36));
            FxGeometry.shard(buffer, cam, root, tip, r * 0.1f, LIT_EDGE, GRIT, 0.58f * k * fade);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, breakAt.x, breakAt.y, breakAt.z,
            r * 0.65f, w * 0.2f, 4, GRIT, LIT_EDGE, 0.36f * k * fade, t * 0.12f);
    }

    /** A bright ring spreading out from the pinned target and fading until closeAt. */
    private void drawGrounding(VertexConsumer buffer, Vec3 cam, float t) {
        if (pinAt == null || brokeAt < 0) return;
        float since = t - brokeAt;
        // Ring lives at least 10 ticks even when closeAt comes soon after the break.
        float life = Math.max(10.0f, closeAt - brokeAt);
        if (since < 0.0f || since >= life) return;
        float k = since / life;
        double r = panR;
        // The extra 0.01 lifts the glow ring above the dark ring drawn at the same height,
        // avoiding z-fighting.
        FxGeometry.ring(buffer, cam, pinAt.x, pinAt.y + FLOOR_LIFT + 0.01, pinAt.z,
            (float) (r * (0.6 + 3.0 * k)), (float) (r * 0.22), LIT_EDGE, 0.3f * (1.0f - k) * fade, 26);
    }

    /** A streamed edge along the carrying limb while the slab is held. */
    private void drawStreamedEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!onLimb() || dying || age <= wrenchEnd || age > releaseAt + 2) return;
        float w = (float) plateThick() * 1.6f;
        float a = 0.55f * fade;
        // Tries the +1 limb first and falls back to -1 when that one does not draw.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 240L, w, DUST_PALE, GRIT, a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 240L, w, DUST_PALE, GRIT, a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawSeam(fog, cam, t);
        drawPlate(fog, cam, camLeft, camUp, t);
        drawPan(fog, cam, t);
        drawPieces(fog, cam, t);
    }

    /** The open seam: a dark ridge along it over a dark disc. */
    private void drawSeam(VertexConsumer fog, Vec3 cam, float t) {
        float open = seamOpen(t);
        if (open <= 0.03f) return;
        double w = plateWide();
        Vec3 along = flatAim();
        Vec3 a = seam().subtract(along.scale(w * 1.2)).add(0, FLOOR_LIFT, 0);
        Vec3 b = seam().add(along.scale(w * 1.2)).add(0, FLOOR_LIFT, 0);
        Vec3 off = flatSide().scale(w * 0.3 * open);
        FxGeometry.ridgeSpan(fog, cam, a, b, off, off.scale(0.6),
            new Vec3(0, w * 0.22 * open, 0), new Vec3(0, w * 0.08 * open, 0),
            SLATE_DARK, SHADOW, 0.7f * fade, 0f);
        FxGeometry.disc(fog, cam, seam().add(0, FLOOR_LIFT, 0), UP, (float) (w * 1.5 * open), 12,
            SHADOW, SLATE_DARK, 0.9f * fade, 0.45f * fade);
    }

    /** The slab as a boulder, with a stone column under it while unheld and a dust ribbon once thrown. */
    private void drawPlate(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (broken) return;
        Vec3 at = plateAt(t);
        // Floor of 0.05 keeps the boulder visible before the lift begins.
        float k = Math.max(0.05f, lift(t));
        if (!onLimb() && !thrown) {
            FxGeometry.cylinder(fog, cam, seam().add(0, 0.02, 0),
                at.subtract(0, plateThick() * 1.2, 0), (float) plateWide() * 0.8f, (float) plateWide() * 0.45f,
                9, SLATE_DARK, SLATE, 0.65f * k * fade, 0.82f * k * fade);
        }
        double yaw = t * 0.3 + (plateSeed & 0xFF) * 0.024;
        FxGeometry.boulder(fog, cam, at, (float) (plateWide() * k), (float) (plateThick() * k),
            (float) (plateLong() * k), 0.3f, plateSeed, yaw, SLATE, SLATE_DARK, 0.97f * fade);
        if (thrown && trail.size() >= 2) {
            Vec3[] pts = new Vec3[trail.size()];
            // Reversed into oldest-first order; the last point is replaced by the interpolated
            // position so the ribbon meets the slab.
            for (int i = 0; i < pts.length; i++) pts[i] = trail.get(pts.length - 1 - i);
            pts[pts.length - 1] = at;
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, (float) plateWide() * 1.5f, 0.07f,
                DUST, DUST_PALE, 0.48f * fade, 0.1f * fade);
        }
    }

    /** A dark patch with a dust ring on the ground under the pinned target. */
    private void drawPan(VertexConsumer fog, Vec3 cam, float t) {
        if (pinAt == null || brokeAt < 0) return;
        float since = t - brokeAt;
        float life = Math.max(10.0f, closeAt - brokeAt);
        if (since < 0.0f || since >= life) return;
        float k = clamp01(since / life);
        float a = (1.0f - k * k) * 0.62f * fade;
        double r = panR;
        FxGeometry.disc(fog, cam, pinAt.add(0, FLOOR_LIFT, 0), UP, (float) (r * (0.85 + 0.25 * k)), PAN_SIDES, SHADOW, SLATE, a, 0.35f * a);
        FxGeometry.ring(fog, cam, pinAt.x, pinAt.y + FLOOR_LIFT, pinAt.z, (float) (r * (1.0 + 0.45 * k)),
            (float) (r * 0.2), DUST, 0.4f * a, 24);
    }

    private void drawPieces(VertexConsumer fog, Vec3 cam, float t) {
        if (pieces.isEmpty()) return;
        // Partial tick for interpolating between prev and pos, clamped to 0..1.
        float partial = clamp01(t - age);
        float a = 0.95f * fade;
        for (Piece p : pieces) {
            Vec3 at = p.prev.lerp(p.pos, partial);
            if (p.chunk) {
                FxGeometry.boulder(fog, cam, at, (float) p.len * 0.5f, (float) p.wide, (float) p.len * 0.42f,
                    0.34f, p.seed, Math.atan2(p.axis.z, p.axis.x), SLATE, SLATE_DARK, a);
            } else {
                Vec3 half = p.axis.scale(p.len * 0.5);
                FxGeometry.shard(fog, cam, at.subtract(half), at.add(half), (float) p.wide, p.roll, SLATE_DARK, SLATE, a);
            }
        }
    }
}
