/*
 * Drives an icy overhead smash effect: the constructor fixes one tick schedule from the duration,
 * onTick simulates it tick by tick, and renderCore and renderDark draw it at the partial tick t.
 * onTick handles one phase per call and returns early: mist before the gesture, the haul that
 * builds the sheath, the fall, a single shatter tick that spawns shards and fixes the contact
 * point and floor, then the thaw. The render passes read the state onTick leaves behind (trail,
 * shards, flash, sheath, thaw, shattered) and place plates and crown in a frame running from the
 * shoulder to the fist.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Static fields are tuning constants and a fixed up vector; all per-effect state lives in instance
 * fields.
 */
final class IceHammerFx extends AbstractMoveFx {
    private static final int ICE_PALE = 0xFFEAF8FF, ICE = 0xFF9AD6F4, ICE_DEEP = 0xFF2F79BC;
    private static final int GLACIER = 0xFF7FB6DC, GLACIER_DARK = 0xFF1F425C;
    private static final int RIME = 0xFFC9E8FA, RIME_DARK = 0xFF43647C;

    // Smash phase lengths, in ticks.
    private static final float SMASH_HAUL = 10f;
    /**
     * Share of the haul spent climbing: round(10 * 0.62) = round(6.2) = 6 ticks from gestureStart
     * to haulTop, while the unrounded 6.2 also sets when the last plates are due in plateGrow.
     */
    private static final float SMASH_CLIMB_SHARE = 0.62f;
    private static final float SMASH_FALL = 3f;
    private static final float SMASH_BURIED = 4f;
    private static final float SMASH_RECOVER = 22f;
    /**
     * Ticks from the start of the gesture to the blow; the constructor places gestureStart this
     * far before the impact tick.
     */
    private static final int SMASH_TO_IMPACT = RigGestures.SMASH_TO_IMPACT;
    /**
     * Impact is placed at this fraction of the duration, unless that would come before
     * SMASH_TO_IMPACT + 2.
     */
    private static final float LUNGE_ARRIVE = 0.46f;

    private static final int NEEDLE_TICKS = 14;          // ticks the impact needles last
    private static final int PLATES = 7;                 // stacked glacier plates along the reach
    private static final int CROWN = 5;                  // leading slabs of the point
    private static final double SHEATH_TWIST = 2.39;     // ~137 deg fan of each plate's mantle
    private static final float CROWN_AT = 0.80f;         // the blow gathers in the last of the haul
    private static final float PLATE_GROW = 2.2f;        // ticks a plate takes to overgrow
    private static final int FRAGS = 28;                 // impact shards
    private static final float FRAG_SUBLIME = 14f;       // ticks the shards take to fade out
    private static final int NEEDLES = 14;
    private static final int ROSETTE = 8;
    private static final int ROSETTE_GROW = 6;           // ticks the petals take to split the floor open
    private static final int RIME_RINGS = 3;
    private static final int TRAIL_POINTS = 8;           // positions kept for the trail ribbon
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * One flying shard from the broken sheath, created only at impact by breakSheath and moved by
     * advanceFrags; prev keeps last tick's position so renderDark can interpolate, and spin is
     * radians per tick about spinAxis, counted from the impact tick.
     */
    private static final class Frag {
        Vec3 pos, prev, vel, axis, spinAxis;
        double spin;
        /**
         * len is the shard's length along axis; half is both its drawn thickness and the height it
         * rests above the floor.
         */
        float len, half;
        /**
         * Once set, the shard stops moving and its spin is baked into a flat axis.
         */
        boolean resting;
    }

    private final Entity user;
    /**
     * Filled once at impact and never cleared; every shard stays in the list and they fade
     * together through fragTail.
     */
    private final List<Frag> frags = new ArrayList<>();
    /**
     * Newest fist position first, capped at TRAIL_POINTS, and only filled from gestureStart
     * onward.
     */
    private final List<Vec3> trail = new ArrayList<>();
    /**
     * Tick schedule fixed in the constructor; every phase test in onTick and both render passes
     * compares against these.
     */
    private final int gestureStart, haulTop, heldEnd, impactTick, buriedEnd, homeTick;
    /**
     * sheath runs 0 to 1 over the climb and is zeroed at impact; flash is set to 1 at haulTop and
     * at impact and decays each tick; thaw runs 0 to 1 from buriedEnd to homeTick.
     */
    private float sheath, flash, thaw;
    /**
     * One-shot latches so each phase's opening sounds play once; shattered also switches both
     * render passes to the after-impact shapes and stops contactFloor from tracking the target.
     */
    private boolean freezing, setFast, falling, shattered;
    private Vec3 aim;                // where the fist means to be: eases toward the impact point each tick
    private Vec3 markOffset;         // contact point relative to the target's centre, or null before impact
    private Vec3 rosetteAt;          // where the petals blossom, fixed at impact
    /**
     * Floor height under the target, tracked each tick until impact and then frozen so shards and
     * petals keep landing where the blow fell.
     */
    private double contactFloor;

    /**
     * Worked schedule: with duration 40, round(40 * 0.46) = 18 becomes the impact tick when it is
     * at least SMASH_TO_IMPACT + 2. From gestureStart g the offsets are haulTop g+6, heldEnd g+10,
     * buriedEnd g+17 and homeTick g+39, the last capped at duration - 1.
     */
    IceHammerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The aim starts at the fallback point and is eased toward impactPoint every tick;
        // contactFloor likewise starts at the fallback's height.
        this.aim = targetFallback;
        this.contactFloor = targetFallback.y;
        int land = Math.max(SMASH_TO_IMPACT + 2,
                Math.round(this.duration * LUNGE_ARRIVE));
        // Kept at least 1 so the gesture never starts before tick 1, the tick onTick sets things
        // up on.
        this.gestureStart = Math.max(1, land - SMASH_TO_IMPACT);
        this.haulTop = gestureStart + Math.round(SMASH_HAUL * SMASH_CLIMB_SHARE);
        this.heldEnd = gestureStart + Math.round(SMASH_HAUL);
        this.impactTick = land;
        this.buriedEnd = gestureStart + Math.round(SMASH_HAUL + SMASH_FALL + SMASH_BURIED);
        this.homeTick = Math.min(this.duration - 1,
                gestureStart + Math.round(SMASH_HAUL + SMASH_FALL + SMASH_BURIED + SMASH_RECOVER));
    }

    /**
     * When the user is absent or removed, a box 1 wide around source, from 1 below it to 0.5
     * above, stands in so the pose math still has a body to work from.
     */
    private AABB body() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /**
     * Floors of 0.5 and 0.6 keep very small bodies from collapsing the arm, plate and shard sizes,
     * which all scale by these.
     */
    private double width() { return Math.max(0.5, body().getXsize()); }
    private double height() { return Math.max(0.6, body().getYsize()); }

    /**
     * Horizontal facing taken from dir; when dir is nearly vertical the flattened vector vanishes
     * and +X is used instead.
     */
    private Vec3 fwd() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /**
     * Rodrigues rotation of v by angle radians about axis; axis must be unit length, which is why
     * callers normalise spinAxis.
     */
    private static Vec3 rotateAbout(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    /** Hand position along the smash arc. Unarmed users keep the raise low and forward. */
    private Vec3 pose(float t) {
        AABB box = body();
        Vec3 c = box.getCenter();
        double w = width(), h = height();
        Vec3 f = fwd();
        boolean armed = hasHands();

        Vec3 rest = c.add(f.scale(w * 0.45)).add(0, h * 0.10, 0);
        // smashArc is read relative to gestureStart; values at or below zero are treated as the
        // wind-up and positive ones as the strike, the magnitude serving as the blend factor from
        // the rest point in both cases.
        float arc = RigGestures.smashArc(t - gestureStart);
        if (arc <= 0f) {
            // Armed users raise the hand a full body height above centre and behind it; unarmed
            // ones only lift slightly forward.
            Vec3 over = armed
                    ? c.add(0, h * 1.0, 0).subtract(f.scale(w * 0.55))
                    : c.add(0, h * 0.35, 0).add(f.scale(w * 0.12));
            return rest.lerp(over, -arc);
        }
        // It follows through a little past the aim.
        return rest.lerp(aim.add(dir.scale(w * 0.2)), arc);
    }

    /** Where the hammerhead is. The orb sits at the bare hand, so key the pose there. */
    private Vec3 fist(float t) {
        return orbAnchor(pose(t));
    }

    /**
     * Root of the arm, 30% of the height above centre and slightly behind; the glacier, mist and
     * shards all run from here to the fist.
     */
    private Vec3 shoulder() {
        return body().getCenter().add(0, height() * 0.30, 0)
                .subtract(fwd().scale(width() * 0.12));
    }

    /**
     * Direction the fist is moving: trail holds newest first, so trail[0] - trail[3] spans the
     * last three ticks. With fewer than four points, or a still fist, it samples the pose two
     * ticks back, and finally falls back to dir.
     */
    private Vec3 travel() {
        if (trail.size() >= 4) {
            Vec3 d = trail.get(0).subtract(trail.get(3));
            if (d.lengthSqr() > 1e-5) return d.normalize();
        }
        Vec3 d = pose(age).subtract(pose(age - 2));
        return d.lengthSqr() > 1e-5 ? d.normalize() : dir;
    }

    /** Building the glacier swings the arm, so the growth frame comes from the limb. */
    private Vec3[] limbFrame(Vec3 from, Vec3 to) {
        // Returns {axis, a, b}, three unit vectors at right angles, with a and b spanning the
        // plane around the limb. If the limb points straight up the cross with UP vanishes, so the
        // facing is tried and then +X.
        Vec3 axis = to.subtract(from);
        Vec3 n = axis.lengthSqr() < 1e-6 ? UP : axis.normalize();
        Vec3 a = n.cross(UP);
        if (a.lengthSqr() < 1e-6) a = n.cross(fwd());
        a = a.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : a.normalize();
        return new Vec3[]{n, a, n.cross(a).normalize()};
    }

    /**
     * Unit direction at angle radians around the limb, measured from frame[1] toward frame[2].
     */
    private Vec3 outward(Vec3[] frame, double angle) {
        return frame[1].scale(Math.cos(angle)).add(frame[2].scale(Math.sin(angle)));
    }

    /** Plates grow one after another from the first tick up to the top of the haul. */
    private float plateGrow(int i, float t) {
        // Plate i is due at 1 + (gestureStart + 5.2) * i / 7 and takes PLATE_GROW ticks to reach
        // full size; with gestureStart 5, plate 0 starts at tick 1 and plate 6 at about 9.74, full
        // by about 11.94.
        float due = 1f + (gestureStart - 1f + SMASH_HAUL * SMASH_CLIMB_SHARE) * (i / (float) PLATES);
        return Math.max(0f, Math.min(1f, (t - due) / PLATE_GROW));
    }

    private float crownGrow(float t) {
        // The crown starts 4.96 ticks into the gesture and ramps linearly over 3.52 ticks, so it
        // is complete at gestureStart + 8.48, before heldEnd at gestureStart + 10.
        float due = gestureStart + 4.96f;
        return Math.max(0f, Math.min(1f, (t - due) / 3.5200002f));
    }

    /** Point of contact: the live aim before impact, then held relative to the target's centre. */
    private Vec3 mark() {
        // Holding an offset rather than a world point lets the contact follow a target that moves
        // after the blow.
        return markOffset == null ? aim : targetCenter.add(markOffset);
    }

    /** Floor point under the rosette, fixed at the impact position once it lands. */
    private Vec3 rosetteFloor() {
        // Before impact this uses the live mark; afterwards rosetteAt is fixed, and the height is
        // always contactFloor, itself frozen at impact.
        Vec3 at = rosetteAt == null ? mark() : rosetteAt;
        return new Vec3(at.x, contactFloor, at.z);
    }

    /** Shards fade out over the last ticks before the effect returns home. */
    private float fragTail(float t) {
        // Full strength until homeTick - 11.2, then linear to zero at homeTick + 2.8; with
        // homeTick 39, t = 35 gives (41.8 - 35) / 14 ≈ 0.49.
        return Math.max(0f, Math.min(1f, (homeTick + 2.8f - t) / FRAG_SUBLIME));
    }

    @Override
    protected void onTick() {
        AABB box = body();
        // Closes 35% of the remaining gap each tick, so the gap shrinks as 0.65^n and about 12% is
        // left after five ticks.
        aim = aim.lerp(impactPoint, 0.35);
        // Until the shatter the floor follows the bottom of the target's box; after it, the value
        // taken at impact is kept.
        if (!shattered) contactFloor = targetBox.minY;

        // ---- the haul: building the glacier from the fist outward ------------
        if (age == 1)
            smashSelf(gestureStart - 1);
        if (age == 1)
            sound(box.getCenter(), SoundEvents.SNOW_BREAK, 0.45f, 0.7f);

        // Wind-up: mist only, and an early return so no trail points are recorded before the
        // gesture.
        if (age < gestureStart) {
            // Cold mist off the body and along the arm before the swing starts.
            Vec3 onLimb = shoulder().lerp(fist(age), rnd.nextDouble() * 0.6);
            if (age % 2 == 0)
                mote(box.getCenter().add(jitter(width() * 0.6)),
                        new Vec3(0, -0.02, 0).add(jitter(0.015)), 12 + rnd.nextInt(6), 0.045f,
                        RIME, ICE_PALE, 0.004f, 0.94f);
            puff(onLimb.add(jitter(width() * 0.2)),
                    new Vec3(0, -0.028 - rnd.nextDouble() * 0.02, 0).add(jitter(0.01)),
                    20 + rnd.nextInt(10), 0.2f, 0.026f, RIME, 0.22f);
            return;
        }

        // ---- the overhead split: frost trailing off the cap as the drive gathers ----
        Vec3 tip = fist(age);
        // Inserted at the head with the oldest dropped from the tail, the order travel and the
        // ribbon rely on.
        trail.add(0, tip);
        while (trail.size() > TRAIL_POINTS) trail.remove(trail.size() - 1);

        // Haul phase, from gestureStart through heldEnd.
        if (age <= heldEnd) {
            // Rises linearly to 1 at haulTop and stays there: with haulTop six ticks in, age
            // gestureStart + 3 gives 0.5.
            sheath = Math.min(1f, (age - gestureStart) / (float) Math.max(1, haulTop - gestureStart));
            if (!freezing) {
                freezing = true;
                sound(box.getCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.3f);
                sound(box.getCenter(), SoundEvents.GLASS_PLACE, 0.6f, 0.7f);
            }
            // Every third tick: glass or bubble pop alternating under a note-block bit,
            // pitched up as the sheath gathers.
            if (age % 3 == 0) {
                // Pitch goes from 1.0 at the start to 1.6 at a full sheath; the bubble pop uses
                // 0.85 of that and the bit 1.15, each capped at 2.
                float step = Math.min(2.0f, 1.0f + 0.60f * sheath);
                // age / 3 counts third-ticks, so ages 6, 12 and 18 take the glass and ages 3, 9
                // and 15 the bubble pop.
                if ((age / 3) % 2 == 0) {
                    sound(tip, SoundEvents.GLASS_PLACE, 0.26f, step);
                } else {
                    sound(tip, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.24f, Math.min(2.0f, step * 0.85f));
                }
                sound(tip, SoundEvents.NOTE_BLOCK_BIT.value(), 0.20f, Math.min(2.0f, step * 1.15f));
            }
            // Fires once when the climb tops out; flash is set to 1 but the decay below runs this
            // same tick, so the first drawn value is 0.8.
            if (age >= haulTop && !setFast) {
                setFast = true;
                flash = 1f;
                sound(tip, SoundEvents.AMETHYST_BLOCK_PLACE, 0.9f, 0.6f);
                sound(tip, SoundEvents.GLASS_PLACE, 0.7f, 0.5f);
            }

            Vec3 sh = shoulder();
            for (int i = 0; i < 2; i++) {
                // Mist along the frozen part of the arm, which grows with the sheath.
                Vec3 at = sh.lerp(tip, rnd.nextDouble() * sheath).add(jitter(width() * 0.22));
                puff(at, new Vec3(0, -0.035 - rnd.nextDouble() * 0.03, 0).add(jitter(0.012)),
                        22 + rnd.nextInt(12), 0.24f, 0.03f, RIME, 0.3f);
            }
            mote(sh.lerp(tip, rnd.nextDouble()).add(jitter(width() * 0.26)),
                    new Vec3(0, -0.03, 0).add(jitter(0.02)), 12 + rnd.nextInt(6), 0.055f,
                    ICE_PALE, ICE, 0.006f, 0.93f);
            traumaNear(0.04f, 20);
            // Decays by 20% a tick here; at this rate 0.8^15 ≈ 0.035 drops it under the 0.04 draw
            // threshold about 15 ticks after it was set.
            flash *= 0.8f;
            return;
        }

        // ---- hanging for the frame: bright cap, held haft --------------------
        if (age < impactTick) {
            sheath = 1f;
            if (!falling) {
                falling = true;
                // Low layered crack as the fall begins.
                sound(box.getCenter(), SoundEvents.GLASS_HIT, 0.75f, 0.50f);
                sound(box.getCenter(), SoundEvents.POWDER_SNOW_BREAK, 0.80f, 0.50f);
                sound(box.getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.70f, 0.50f);
            }
            for (int i = 0; i < 4; i++) {
                // Motes stream back against the direction of travel.
                mote(tip.add(jitter(width() * 0.30)), travel().scale(-0.07).add(jitter(0.04)),
                        8 + rnd.nextInt(5), 0.065f, ICE_PALE, ICE, 0.01f, 0.92f);
            }
            puff(tip.add(jitter(width() * 0.30)), travel().scale(-0.04).add(0, -0.02, 0),
                    16 + rnd.nextInt(8), 0.28f, 0.04f, RIME, 0.28f);
            traumaNear(0.12f, 26);
            flash *= 0.8f;
            return;
        }

        // ---- the shatter at the blow ------------------------------------------
        if (age == impactTick) {
            shattered = true;
            flash = 1f;
            // Contact point pulled 0.06 back along dir from impactPoint and stored relative to
            // targetCenter, so mark() follows the target from now on.
            markOffset = impactPoint.subtract(dir.scale(0.06)).subtract(targetCenter);
            // The floor is sampled once more here; it stops updating after this tick because
            // shattered is now set.
            contactFloor = targetBox.minY;
            Vec3 at = mark();
            rosetteAt = at;

            // Layered crack at the point of contact, softened by the bell.
            sound(at, SoundEvents.GLASS_BREAK, 1.0f, 0.62f);
            sound(at, SoundEvents.AMETHYST_BLOCK_BREAK, 0.9f, 0.55f);
            sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.85f, 0.60f);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.70f, 0.50f);
            traumaNear(0.7f, 34);
            strikeTarget(1.5f, React.RATTLE);
            // Runs while the shoulder-to-tip frame still describes the sheathed arm, since shards
            // spawn along it; sheath is zeroed only afterwards.
            breakSheath(tip);

            // The impact shatter: shards scatter from the hit.
            for (int i = 0; i < 26; i++) {
                // A direction from aroundAim, jittered and renormalised, then given a small upward
                // kick.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(at.add(jitter(width() * 0.35)),
                        out.scale(0.14 + rnd.nextDouble() * 0.30).add(0, 0.05, 0),
                        14 + rnd.nextInt(10), 0.065f,
                        rnd.nextInt(3) == 0 ? ICE : ICE_PALE, ICE_DEEP, 0.02f, 0.94f);
            }
            // And the shock heaving the floor.
            for (int i = 0; i < 12; i++)
                puff(new Vec3(at.x, contactFloor + 0.08, at.z).add(jitter(0.7)),
                        MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2)
                                .scale(0.10 + rnd.nextDouble() * 0.08).add(0, 0.03, 0),
                        30 + rnd.nextInt(14), 0.42f, 0.06f, RIME, 0.42f);

            sheath = 0f;
            return;
        }

        // ---- home: the shards fall, the blossom opens, the frost melts ----
        thaw = Math.max(0f, Math.min(1f, (age - buriedEnd) / (float) Math.max(1, homeTick - buriedEnd)));
        // Shards move only from the tick after impact, because the shatter tick returns before
        // reaching this.
        advanceFrags();

        // Follow-up sounds at fixed offsets after impact: when the rosette is fully open, 8 ticks
        // later, and 24 ticks after the blow.
        if (age == impactTick + ROSETTE_GROW)
            sound(mark(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 0.9f);
        if (age == impactTick + ROSETTE_GROW + 8)
            sound(mark(), SoundEvents.SNOW_BREAK, 0.45f, 0.65f);
        if (age == impactTick + 24)
            sound(box.getCenter(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.30f, 0.5f);

        Vec3 sh = shoulder();
        // Arm mist keeps rising, thinned to 30% of its opacity at full thaw.
        if (age % 2 == 0)
            puff(sh.lerp(tip, rnd.nextDouble()).add(jitter(width() * 0.2)),
                    new Vec3(0, -0.03, 0).add(jitter(0.014)), 24 + rnd.nextInt(12),
                    0.26f, 0.038f, RIME, 0.26f * (1f - thaw * 0.7f));
        if (age % 4 == 0)
            mote(sh.lerp(tip, rnd.nextDouble()).add(jitter(width() * 0.22)),
                    new Vec3(0, -0.04, 0).add(jitter(0.02)), 14 + rnd.nextInt(8), 0.05f,
                    ICE_PALE, RIME, 0.012f, 0.94f);
        // Frost curling off the blossom.
        if (age % 3 == 0) {
            Vec3 floor = rosetteFloor();
            puff(new Vec3(floor.x, floor.y + 0.05, floor.z).add(jitter(width() * 0.9)),
                    new Vec3(0, 0.018, 0).add(jitter(0.01)), 26 + rnd.nextInt(12),
                    0.28f, 0.036f, RIME, 0.2f * (1f - thaw * 0.6f));
        }

        // Slower decay after impact: 0.84^19 ≈ 0.036, so the impact flash is drawn for about 19
        // ticks.
        flash *= 0.84f;
    }

    /** The shatter reaches back down the haft: the glacier fans out as flying shards. */
    private void breakSheath(Vec3 tip) {
        // Spawns FRAGS shards along the shoulder-to-tip frame, pushed outward from the arm and
        // forward along the drive.
        Vec3 sh = shoulder();
        Vec3[] frame = limbFrame(sh, tip);
        double w = width();
        Vec3 drive = travel();
        for (int i = 0; i < FRAGS; i++) {
            // Raising to 0.55 pulls samples toward 1, so shards bunch toward the fist: 0.25
            // becomes about 0.47.
            double k = Math.pow(rnd.nextDouble(), 0.55);
            // Follows the same twist the plates use, with i * 1.7 spreading neighbours around the
            // arm.
            double ang = k * SHEATH_TWIST + i * 1.7;
            Vec3 out = outward(frame, ang);
            Frag f = new Frag();
            f.pos = sh.lerp(tip, k).add(out.scale(w * (0.22 + rnd.nextDouble() * 0.16)));
            // prev starts equal to pos so the first interpolated frame does not streak in from
            // elsewhere.
            f.prev = f.pos;
            f.vel = out.scale(0.10 + rnd.nextDouble() * 0.16)
                    .add(drive.scale(0.05 + rnd.nextDouble() * 0.10))
                    .add(0, 0.05 + rnd.nextDouble() * 0.12, 0);
            f.axis = out.add(jitter(0.5)).normalize();
            // Spin axis is perpendicular to the shard and to UP; a shard pointing straight up gets
            // +X so rotateAbout always has a unit axis.
            Vec3 spinAxis = f.axis.cross(UP);
            f.spinAxis = spinAxis.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : spinAxis.normalize();
            f.spin = (rnd.nextDouble() - 0.5) * 0.55;
            f.len = (float) (w * (0.26 + rnd.nextDouble() * 0.34));
            f.half = (float) (w * (0.05 + rnd.nextDouble() * 0.07));
            frags.add(f);
        }
    }

    private void advanceFrags() {
        for (Frag f : frags) {
            // Copied before the resting check so a resting shard interpolates between two equal
            // points and stays still.
            f.prev = f.pos;
            if (f.resting) continue;
            // Gravity of 0.048 per tick, then 1.5% drag on the whole velocity.
            f.vel = f.vel.add(0, -0.048, 0).scale(0.985);
            Vec3 next = f.pos.add(f.vel);
            // Offset by half so the shard's thickness sits on the surface rather than through it.
            double floor = contactFloor + f.half;
            if (next.y <= floor) {
                next = new Vec3(next.x, floor, next.z);
                // A hard landing bounces: falling faster than 0.12 a tick keeps 45% of the
                // horizontal speed and reverses 30% of the vertical, so -0.3 comes back up at
                // 0.09; slower landings settle.
                if (f.vel.y < -0.12) {
                    f.vel = new Vec3(f.vel.x * 0.45, -f.vel.y * 0.3, f.vel.z * 0.45);
                    f.spin *= 0.45;
                } else {
                    f.resting = true;
                    f.vel = Vec3.ZERO;
                    // Keep the orientation the shard landed with, laid flat on the floor.
                    Vec3 landed = rotateAbout(f.axis, f.spinAxis, f.spin * (age - impactTick));
                    // Zero spin tells renderDark to use the stored axis as is.
                    f.spin = 0;
                    Vec3 flat = new Vec3(landed.x, 0, landed.z);
                    // A shard that landed pointing straight up has no horizontal part, so it is
                    // laid along the facing.
                    f.axis = flat.lengthSqr() < 1e-6 ? fwd() : flat.normalize();
                }
            }
            f.pos = next;
        }
    }

    /** One glacier plate along the haft, grown to {@code grow} by frame. */
    private Vec3[] plate(Vec3 sh, Vec3 tip, Vec3[] frame, int i, float grow) {
        // Plates sit at the centres of seven equal spans of the arm and peak mid-arm through
        // sin(kπ): plate 3 at k = 0.5 reaches 0.40 widths, plate 0 at k ≈ 0.071 about 0.29 widths,
        // both times grow.
        double k = (i + 0.5) / PLATES;
        Vec3 base = sh.lerp(tip, k);
        Vec3 out = outward(frame, k * SHEATH_TWIST + i * 0.9);
        double len = width() * (0.26 + 0.14 * Math.sin(k * Math.PI)) * grow;
        // The plate's point leans along the limb axis by 35% of its length.
        Vec3 point = base.add(out.scale(len)).add(frame[0].scale(len * 0.35));
        return new Vec3[]{base, point};
    }

    /** A leading slab of the point: thicker, tilted into the drive. */
    private Vec3[] crownSlab(Vec3 tip, Vec3[] frame, int i, float grow) {
        Vec3 drive = travel();
        // Five slabs 72 degrees apart, turned 0.4 radians off frame[1]; each leans out by 55% of
        // its length and forward along the drive by its full length.
        Vec3 out = outward(frame, i * (Math.PI * 2.0 / CROWN) + 0.4);
        double len = width() * 0.44 * grow;
        Vec3 base = tip.add(out.scale(width() * 0.10));
        Vec3 point = base.add(out.scale(len * 0.55)).add(drive.scale(len));
        return new Vec3[]{base, point};
    }

    /** One rosette petal on the floor, its sides lifted by {@code lift}. */
    private static void rosettePlate(VertexConsumer buffer, Vec3 cam, Vec3 pad, Vec3 out,
                                     Vec3 side, float reach, float lift, int inner, int outer,
                                     float alpha) {
        // A diamond on the floor: p0 near the pad, p2 at full reach and the two side points
        // lifted, with opacity falling from the inner point to 55% at the outer one.
        Vec3 p0 = pad.add(out.scale(reach * 0.14));
        Vec3 p1 = pad.add(out.scale(reach * 0.52)).add(side.scale(reach * 0.24)).add(0, lift, 0);
        Vec3 p2 = pad.add(out.scale(reach));
        Vec3 p3 = pad.add(out.scale(reach * 0.52)).subtract(side.scale(reach * 0.24)).add(0, lift, 0);
        int mid = FxGeometry.lerpColor(inner, outer, 0.5f);
        FxGeometry.quadShaded(buffer, cam,
                p0.x, p0.y, p0.z, inner, alpha,
                p1.x, p1.y, p1.z, mid, alpha * 0.9f,
                p2.x, p2.y, p2.z, outer, alpha * 0.55f,
                p3.x, p3.y, p3.z, mid, alpha * 0.9f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 tip = fist(t);
        Vec3 sh = shoulder();
        Vec3[] frame = limbFrame(sh, tip);
        float w = (float) width();

        // Before impact the glacier and crown are drawn; all of it drops out the moment shattered
        // is set, when the shards take over.
        if (!shattered) {
            // ---- the glacier building along the haft ----
            for (int i = 0; i < PLATES; i++) {
                float g = plateGrow(i, t);
                // Plates under 2% grown are skipped.
                if (g <= 0.02f) continue;
                Vec3[] p = plate(sh, tip, frame, i, g);
                FxGeometry.segment(buffer, cam, camLeft, camUp, p[0], p[1], w * 0.045f, ICE_PALE, 0.7f * g * fade);
                FxGeometry.disc(buffer, cam, p[0], p[1].subtract(p[0]), w * 0.11f * g, 8, ICE_PALE, ICE_DEEP, 0.34f * g * fade, 0f);
            }
            // ---- the crown gathers on the blow ----
            float cg = crownGrow(t);
            if (cg > 0.02f) {
                for (int i = 0; i < CROWN; i++) {
                    Vec3[] p = crownSlab(tip, frame, i, cg);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, p[0], p[1], w * 0.06f, ICE_PALE, 0.8f * cg * fade);
                }
                // Flash at the fist when the sheath sets.
                if (flash > 0.04f)
                    FxGeometry.disc(buffer, cam, tip, travel(), w * (0.55f + 0.45f * (1f - flash)),
                            14, ICE_PALE, ICE, 0.65f * flash * fade, 0f);
                // Quick-freeze line down the drive: the air cracking over it.
                float k = Math.max(0f, Math.min(1f, (t - heldEnd) / Math.max(1f, impactTick - heldEnd)));
                // k ramps from heldEnd to impactTick, so the freeze line grows over the fall; the
                // trail ribbon below uses the same ramp, and this line is only drawn while the
                // crown is up.
                if (k > 0.05f) {
                    FxGeometry.cylinder(buffer, cam, tip, tip.add(travel().scale(w * 1.9 * k)),
                            w * 0.5f, 0f, 14, ICE, ICE_PALE, 0.34f * k * fade, 0f);
                }
            }
        }

        // ---- the swing trail: grows through the fall, fades right after impact ----
        if (trail.size() > 2 && t < buriedEnd + 3) {
            // After impact the ribbon fades over three ticks; before, it ramps in over the fall.
            // Drawing also needs more than two trail points and t before buriedEnd + 3.
            float a = shattered
                    ? Math.max(0f, 1f - (t - impactTick) / 3f)
                    : Math.max(0f, Math.min(1f, (t - heldEnd) / Math.max(1f, impactTick - heldEnd)));
            if (a > 0.02f)
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail.toArray(new Vec3[0]),
                        w * 0.42f, w * 0.05f, ICE_PALE, ICE_DEEP, 0.55f * a * fade, 0f);
        }

        // Everything below belongs to the aftermath.
        if (!shattered) return;
        Vec3 at = mark();
        Vec3 floor = rosetteFloor();
        // Lifted 0.04 off the floor, above renderDark's petals at 0.02.
        Vec3 pad = new Vec3(floor.x, floor.y + 0.04, floor.z);

        // ---- impact flash ----
        if (flash > 0.04f) {
            FxGeometry.disc(buffer, cam, at, dir, w * (0.7f + 0.6f * (1f - flash)), 16,
                    ICE_PALE, ICE, 0.7f * flash * fade, 0f);
        }

        // ---- the needle burst ----
        float needleK = Math.max(0f, 1f - (t - impactTick) / (float) NEEDLE_TICKS);
        // needleK falls from 1 at impact by 1/14 a tick, and the needles vanish once it is under
        // 0.04, after about 13 ticks.
        if (needleK > 0.04f) {
            // The needles lengthen as they fade.
            float run = (float) (Math.max(1.0, targetBox.getSize()) * (0.55 + (1f - needleK) * 1.5));
            for (int i = 0; i < NEEDLES; i++) {
                double a = i * (Math.PI * 2 / NEEDLES);
                // Needles fan around the aim and lean 0.25 along dir before normalising.
                Vec3 out = aroundAim(a).add(dir.scale(0.25)).normalize();
                Vec3 base = at.add(out.scale(run * 0.22));
                FxGeometry.shard(buffer, cam, base, at.add(out.scale(run)),
                        w * 0.10f * needleK, ICE, ICE_PALE, 0.7f * needleK * fade);
            }
            FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(w * 0.4)),
                    at.add(dir.scale(Math.max(0.6, targetBox.getXsize() * 0.8))),
                    w * 0.55f * needleK, 0f, 14, ICE_PALE, ICE_DEEP, 0.45f * needleK * fade, 0f);
        }

        // ---- the glacier blossom ----
        float open = Math.min(1f, (t - impactTick) / (float) ROSETTE_GROW);
        if (open > 0.02f) {
            // Opens over ROSETTE_GROW ticks to 1.55 times the target size, never less than 1.55; a
            // size-2 target reaches 3.1.
            float reach = (float) Math.max(1.0, targetBox.getSize()) * 1.55f * open;
            float dull = (1f - thaw * 0.75f) * fade;
            // Petals start at the facing angle and are spaced 45 degrees apart.
            double base = Math.atan2(fwd().z, fwd().x);
            for (int i = 0; i < ROSETTE; i++) {
                double a = base + i * (Math.PI * 2 / ROSETTE);
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, a);
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        pad.add(out.scale(reach * 0.16)).add(0, 0.03, 0),
                        pad.add(out.scale(reach)).add(0, 0.01, 0), 0.06f, ICE_PALE, 0.42f * dull);
            }
            FxGeometry.ring(buffer, cam, pad.x, pad.y + 0.02, pad.z, reach * 0.30f, 0.1f,
                    ICE, 0.36f * dull, 20);
        }

        // ---- the melt: rime rings sliding along the arm toward the fist ----
        if (thaw > 0.01f && thaw < 1f) {
            for (int i = 0; i < 3; i++) {
                // Three rings a third apart along the arm, each wrapping back to the shoulder
                // after reaching the fist; with thaw 0.5 they sit at 0.5, 0.83 and 0.17.
                double slip = (thaw + i / 3.0) % 1.0;
                Vec3 on = sh.lerp(tip, slip);
                // Fainter near the fist and as the thaw completes; rings under 0.02 are skipped.
                float a = (float) (0.4 * (1.0 - slip) * (1f - thaw)) * fade;
                if (a <= 0.02f) continue;
                FxGeometry.disc(buffer, cam, on, tip.subtract(sh), w * (0.2f - 0.08f * (float) slip),
                        10, RIME, ICE_DEEP, a, 0f);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 tip = fist(t);
        Vec3 sh = shoulder();
        Vec3[] frame = limbFrame(sh, tip);
        float w = (float) width();

        // Same split as renderCore: plate and crown solids before impact with an early return,
        // shards and petals after.
        if (!shattered) {
            // Solid bodies of the plates and the crown.
            for (int i = 0; i < PLATES; i++) {
                float g = plateGrow(i, t);
                if (g <= 0.02f) continue;
                Vec3[] p = plate(sh, tip, frame, i, g);
                FxGeometry.shard(fog, cam, p[0], p[1], w * 0.13f * g, GLACIER, ICE_PALE, 0.9f * fade);
                // A second, darker inner shard runs nearly halfway to the point and is pulled back
                // down the limb axis by a tenth of a width.
                FxGeometry.shard(fog, cam, p[0], p[0].lerp(p[1], 0.45).add(frame[0].scale(-w * 0.1)),
                        w * 0.09f * g, GLACIER_DARK, GLACIER, 0.8f * fade);
            }
            float cg = crownGrow(t);
            for (int i = 0; i < CROWN && cg > 0.02f; i++) {
                Vec3[] p = crownSlab(tip, frame, i, cg);
                FxGeometry.shard(fog, cam, p[0], p[1], w * 0.17f * cg, GLACIER, ICE_PALE, 0.94f * fade);
            }
            return;
        }

        // ---- the flying shards ----
        float partial = t - age;
        float tail = fragTail(t);
        if (tail > 0f) {
            for (Frag f : frags) {
                Vec3 at = f.prev.lerp(f.pos, partial);
                // Spinning shards are rotated live from the impact tick; resting ones have spin 0
                // and keep their baked flat axis.
                Vec3 axis = f.spin == 0.0 ? f.axis : rotateAbout(f.axis, f.spinAxis, f.spin * (t - impactTick));
                Vec3 half = axis.scale(f.len * 0.5);
                // Centred on the interpolated position and thinned by tail as the shards fade.
                FxGeometry.shard(fog, cam, at.subtract(half), at.add(half),
                        f.half * tail, GLACIER, ICE_PALE, 0.9f * tail * fade);
            }
        }

        // ---- the petals ----
        float open = Math.min(1f, (t - impactTick) / (float) ROSETTE_GROW);
        if (open > 0.02f) {
            Vec3 floor = rosetteFloor();
            Vec3 pad = new Vec3(floor.x, floor.y + 0.02, floor.z);
            float reach = (float) Math.max(1.0, targetBox.getSize()) * 1.55f * open;
            // Petal opacity drops to 15% of full at complete thaw.
            float alpha = 0.78f * (1f - thaw * 0.85f) * fade;
            double base = Math.atan2(fwd().z, fwd().x);
            for (int i = 0; i < ROSETTE; i++) {
                double a = base + i * (Math.PI * 2 / ROSETTE);
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, a);
                Vec3 side = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, a + Math.PI / 2.0);
                // Lift is a tenth of reach, so the petal sides rise as the rosette opens.
                rosettePlate(fog, cam, pad, out, side, reach, reach * 0.10f, RIME, RIME_DARK, alpha);
            }
        }
    }
}
