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

/**
 * <b>Bonemerang</b> &mdash; a spinning bone thrown from the caster's hand.
 *
 * <p>After a windup the bone flies out on a sideways bow and strikes the target, loops
 * around it, strikes a second time on the way back, and returns to the hand on the
 * opposite bow. Each hit on a grounded target throws clods of dirt.</p>
 */
final class BonemerangFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int EARTH        = 0xFF7A5630;
    private static final int DARK_EARTH   = 0xFF3A2A18;
    private static final int STONE        = 0xFF6E655A;
    private static final int DUST         = 0xFF9C8767;
    private static final int PALE_DUST    = 0xFFD8C39B;
    private static final int SEAM         = 0xFFC08A3C;

    // ---- timing ----
    private static final int NOMINAL_DURATION = 54;
    private static final int WIND_NOMINAL     = 12;
    private static final int RELEASE_NOMINAL  = 15;
    private static final int OUT_HIT_NOMINAL  = 26;  // the outbound hit
    private static final int BACK_HIT_NOMINAL = 33;  // the second hit, on the way home
    private static final int CATCH_NOMINAL    = 46;

    // Both hits are kept inside this fraction of the move's duration.
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;

    // ---- flight ----
    private static final int    THRUST_LAG    = 4;     // ticks the body thrust leads the release
    private static final double WHEEL_RADIUS  = 0.34;  // x reach
    private static final double SPIN_RATE     = 0.62;  // rad/tick
    private static final int    WHEEL_SIDES   = 22;
    private static final int    SPOKES        = 3;
    private static final double BOW           = 0.35;  // sideways bow of each leg, x reach
    private static final double LOOP_RADIUS   = 0.95;  // the loop around the target, x its width
    private static final int    TRAIL_POINTS  = 9;
    private static final double SCOUR_CLEAR   = 2.2;   // height above the floor where scouring stops

    /** Dirt out, per hit. */
    private static final int    OUT_CLODS     = 9;
    private static final int    BACK_CLODS    = 7;
    private static final double CLOD_GRAVITY  = 0.036;
    private static final double CLOD_DRAG     = 0.96;
    private static final double CLOD_SKID     = 0.34;  // a clod that lands keeps about a third of its skid
    private static final double CLOD_REST     = 0.05;
    private static final double FLOOR_LIFT    = 0.05;  // dirt sits ON the tile, not in it
    private static final double GROUND_CLEAR  = 0.5;   // minimum height above the floor that still counts as grounded

    /** How long the hit crack and the catch flash stay visible. */
    private static final float CRACK_TICKS = 10f;
    private static final float CATCH_TICKS = 8f;

    private static final Vec3  UP   = new Vec3(0, 1, 0);
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    // ---- in-flight state -------------------------------------------------------------
    private final List<Clod> clods  = new ArrayList<>();
    private final List<Vec3> trail  = new ArrayList<>();   // bone centres, newest first

    private Vec3   pos, prev;
    private Vec3   travel = new Vec3(1, 0, 0);
    private Vec3   launchFrom;           // hand position at release
    private Vec3   loopAt;               // centre of the loop around the target
    private double loopR;
    private Vec3   homeFrom;             // start of the homeward leg

    private boolean thrown, hitOut, hitBack, caught;
    private int     outHitAt = -1, backHitAt = -1, caughtAt = -1;
    private Vec3    outHitPoint, backHitPoint;
    private Vec3    outHitAlong = new Vec3(1, 0, 0), backHitAlong = new Vec3(1, 0, 0);
    private double  reachNow;            // this tick's measured reach

    BonemerangFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Beats scale with the duration; each one is clamped to land after the one before.
        int beatWind = beatAt(WIND_NOMINAL);
        // The windup always lasts at least two ticks and the release follows it by at least one
        // tick, even for very short durations.
        windEnd   = Math.max(2, beatWind);
        releaseAt = Math.max(windEnd + 1, beatAt(RELEASE_NOMINAL));
        int firstStrike = Math.round(duration * CONTACT_MIN);
        // With the default 54-tick duration, firstStrike is round(54*0.46)=25 and lastStrike
        // round(54*0.62)=33, so the outbound hit lands in 25..32 and the back hit no later than
        // 33.
        int lastStrike  = Math.max(firstStrike + 1, Math.round(duration * CONTACT_MAX));
        // The outbound hit is kept at least three ticks after release so the outward leg has
        // frames to draw, then held between firstStrike and one tick before lastStrike so the back
        // hit always has room after it.
        outHit  = Math.max(firstStrike, Math.min(lastStrike - 1, Math.max(releaseAt + 3, beatAt(OUT_HIT_NOMINAL))));
        // The back hit lands at least one tick after the outbound hit and never after lastStrike;
        // when the two clamps disagree, the lastStrike cap wins.
        backHit = Math.min(lastStrike, Math.max(outHit + 1, beatAt(BACK_HIT_NOMINAL)));
        // The catch comes at least four ticks after the back hit for the homeward leg, but no
        // later than two ticks before the end, so the catch flash starts while the move is still
        // running.
        catchAt = Math.min(duration - 2, Math.max(backHit + 4, beatAt(CATCH_NOMINAL)));
        // The body thrust leads the release by THRUST_LAG ticks but never falls before tick 1;
        // with a release at 15 it fires at 11.
        thrustAt  = Math.max(1, releaseAt - THRUST_LAG);
        // Which side the flight bows to, derived from the target and duration.
        loopSide = flankFor();
    }

    private int beatAt(int nominal) {
        // This scales a beat from the 54-tick reference to the real duration, e.g. beat 26 in a
        // 108-tick move lands on 52; the result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_DURATION));
    }

    private int flankFor() {
        Entity t = targetEntity();
        // The side is a fixed function of the target id, the duration and the class name, so every
        // instance of this move against the same target with the same duration bows the same way;
        // with no target entity the id term is 0.
        long k = (t != null ? t.getId() : 0L) * -7046029254386353131L
               + (long) duration * 7146057691288625177L
               ^ getClass().getName().hashCode();
        // Bit 31 of the mix picks the side, giving +1 or -1 and never 0, so every bow and the loop
        // direction are multiplied by a sign.
        return ((k >>> 31) & 1) == 0 ? 1 : -1;
    }
    private final int windEnd, releaseAt, thrustAt, outHit, backHit, catchAt, loopSide;

    private static float clamp01(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    private static double span(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** The caster's box, or a small box around the source when there is no caster entity. */
    private AABB hitbox() {
        Entity user = userEntity();
        return user != null ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB drawnBox() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    private double measureReach() {
        double longest = span(drawnBox());
        // A degenerate box would make every reach-scaled size zero, so it falls back to a reach of
        // 1.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        // Within a tick this reuses the value measured in onTick; it only measures again if
        // reachNow is still zero.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private float wheelRadius() {
        return (float) (reach() * WHEEL_RADIUS);
    }

    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // If the aim is nearly vertical it has no horizontal heading, so +x stands in; callers
        // always get a unit vector.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        // The side is aim x up, which is horizontal and perpendicular to the flat aim; the zero
        // check is a second guard, with +z as fallback.
        return s.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 casterFloor(double x, double z) {
        return new Vec3(x, surfaceUnder(x, z, casterGround().y), z);
    }

    /** The throwing hand, or an estimate in front of and beside the caster's box. */
    private Vec3 throwHand() {
        AABB box = drawnBox();
        Vec3 fallback = box.getCenter().add(flatAim().scale(box.getXsize() * 0.45))
                .add(flatSide().scale(box.getXsize() * 0.22)).add(0, box.getYsize() * 0.1, 0);
        return mainHand(fallback);
    }

    private boolean onLimb() {
        // This only checks whether a real hand position exists; the fallback estimate from
        // throwHand does not count.
        return mainHand(null) != null;
    }

    private AABB victimBox() {
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private boolean targetGrounded() {
        AABB v = victimBox();
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, v.minY);
        // The target counts as grounded when its feet are within 0.5 blocks of the surface, or
        // within 35% of its own height for tall boxes; a 2-high box allows 0.7.
        return v.minY - floor <= Math.max(GROUND_CLEAR, v.getYsize() * 0.35);
    }

    /** Where a line from {@code from} to the target's centre enters its (slightly grown) box. */
    private Vec3 aimPoint(Vec3 from) {
        AABB v = victimBox();
        // The box is grown by 0.1 so the hit lands just outside the body. If the line does not
        // cross it, for example when starting inside, the target centre is used.
        return v.inflate(0.1).clip(from, v.getCenter()).orElse(targetCenter);
    }

    // =========================================================================
    //  Thrown dirt
    // =========================================================================

    private static final class Clod {
        Vec3 pos, prev, vel, roll, lay;
        double len, wide;
        int age, life;
        /**
         * NaN marks that the floor under this clod has not been looked up yet; it is reset
         * whenever the clod rises again.
         */
        double floor = Double.NaN;
        boolean resting;
    }

    @Override protected void onTick() {
        // Measure once per tick; reach() reuses it.
        reachNow = measureReach();
        if (age == 1) {
            bodyShape();
            windSound();
        }
        if (age <= windEnd) {
            windAct();
        }
        if (age == thrustAt)             thrustSelf(0f);
        // The thrown check means the release fires only once even if releaseAt is reached again.
        if (age == releaseAt && !thrown) release();
        if (thrown && !caught)           fly();
        advanceClods();
        // After the catch, every third tick one resting clod may puff; settleAct returns after the
        // first one.
        if (caught && age > caughtAt && age % 3 == 0) settleAct();
    }

    // =========================================================================
    //  The windup
    // =========================================================================

    private void windAct() {
        // The gather pose runs only until the thrust tick, so the two never overlap.
        if (age < thrustAt) gatherSelf(0.85f);
        double reach = reach();
        // Dust kicked up around the caster's feet.
        Vec3 feet = casterGround();
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 on  = casterFloor(feet.x + out.x * reach * 0.35, feet.z + out.z * reach * 0.35);
            puff(on.add(0, FLOOR_LIFT, 0).add(jitter(0.08)),
                    out.scale(0.022 + rnd.nextDouble() * 0.02).add(0, 0.028, 0),
                    18 + rnd.nextInt(8), 0.20f, 0.03f, DUST, 0.24f, 0.0018f, 0.93f);
        }
        // Motes rising at the throwing hand.
        if (age % 2 == 0) {
            mote(throwHand().add(jitter(reach * 0.1)),
                    new Vec3(0, 0.02, 0).add(jitter(0.014)), 10 + rnd.nextInt(6),
                    0.04f * scale, SEAM, PALE_DUST, 0f, 0.94f);
        }
    }

    private void windSound() {
        Vec3 at = hitbox().getCenter();
        sound(at, SoundEvents.ROOTED_DIRT_BREAK, 0.55f, 0.65f);
        sound(at, SoundEvents.GRAVEL_STEP,        0.45f, 0.7f);
    }

    // =========================================================================
    //  Release and flight
    // =========================================================================

    private void release() {
        thrown = true;
        launchFrom = throwHand();
        pos = launchFrom;
        prev = pos;
        trail.add(0, pos);
        // Leave along the hand's sweep direction when one is known.
        Vec3 swept = handSweep(1, 220);
        // If neither sweep direction is known, the bone leaves along the flat aim.
        if (swept == null) swept = handSweep(-1, 220);
        travel = swept != null ? swept : flatAim();
        Vec3 at = pos;
        sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.85f);
        sound(at, SoundEvents.BREEZE_SHOOT,        0.55f, 0.9f);
        sound(at, SoundEvents.ROOTED_DIRT_BREAK,   0.45f, 0.85f);
        // A few specks thrown forward at release.
        for (int i = 0; i < 7; i++) {
            mote(at.add(jitter(wheelRadius() * 0.7)),
                    flatAim().scale(0.06).add(jitter(0.05)), 10 + rnd.nextInt(6),
                    0.045f * scale, SEAM, PALE_DUST, 0.018f, 0.95f);
        }
    }

    private void fly() {
        prev = pos;
        Vec3 next = legPoint();
        Vec3 step = next.subtract(pos);
        // A near-zero step would normalize to noise, so travel keeps its last heading; the spin
        // axis and dust drift depend on it.
        if (step.lengthSqr() > 1e-8) travel = step.normalize();   // keep the last heading on a tiny step
        pos = next;
        trail.add(0, pos);
        while (trail.size() > TRAIL_POINTS) trail.remove(trail.size() - 1);
        scour();
        // The else-if chain allows at most one event per tick, so the back hit and the catch
        // always come on later ticks than the event before them.
        if (!hitOut && age >= outHit) {
            strikeOut();
        } else if (hitOut && !hitBack && age >= backHit) {
            strikeBack();
        } else if (hitBack && !caught && age >= catchAt) {
            catchIt();
        }
        // Whirring while it is out of the hand.
        if (age % 4 == 0 && !caught) sound(pos, SoundEvents.BREEZE_WHIRL, 0.3f, 1.2f);
    }

    /** The flight path for the current tick: out to the target with a sideways bow, a loop
     *  around the target, then home to the hand with the opposite bow. */
    private Vec3 legPoint() {
        if (!hitOut) {
            // k runs 0..1 from release to the outbound hit; the max(1, ...) guards against
            // dividing by zero when the two ticks meet.
            float k = clamp01((float) (age - releaseAt) / Math.max(1, outHit - releaseAt));
            // Toward the target
            Vec3 aim  = aimPoint(launchFrom);
            Vec3 line = launchFrom.lerp(aim, k);
            // sin(pi*k) is zero at both ends, so the bow bends the middle of the leg sideways
            // while it still starts at the hand and ends on the target.
            double bow = Math.sin(Math.PI * k) * reach() * BOW * loopSide;
            return line.add(flatSide().scale(bow));
        }
        if (!hitBack) {
            // Half a loop around the target, widening in the middle and lifting slightly.
            float k = clamp01((float) (age - outHitAt) / Math.max(1, backHit - outHitAt));
            Vec3 from = outHitPoint.subtract(loopAt);
            double a0 = Math.atan2(from.z, from.x);
            // The loop starts at the angle of the outbound hit point around the centre and sweeps
            // pi radians in the direction of loopSide, so it ends on the far side.
            double a = a0 + loopSide * Math.PI * k;
            // The radius is 0.55*loopR at both ends and swells to 1.3*loopR at the midpoint.
            double r = loopR * (0.55 + 0.75 * Math.sin(Math.PI * k));
            double y = outHitPoint.y + Math.sin(Math.PI * k) * loopR * 0.22;
            return new Vec3(loopAt.x + Math.cos(a) * r, y, loopAt.z + Math.sin(a) * r);
        }
        float k = clamp01((float) (age - backHitAt) / Math.max(1, catchAt - backHitAt));
        Vec3 hand = throwHand();
        // The hand is sampled every tick, so the return follows the caster as it moves.
        Vec3 line = homeFrom.lerp(hand, k);
        // The return bow uses the opposite sign from the outbound bow, so the two legs curve to
        // opposite sides, as the class doc describes.
        double bow = Math.sin(Math.PI * k) * reach() * BOW * -loopSide;
        return line.add(flatSide().scale(bow));
    }

    /**
     * Dust kicked off the ground beneath the bone while it flies low enough.
     */
    private void scour() {
        if (age % 2 != 0) return;
        double floor = surfaceUnder(pos.x, pos.z, casterGround().y);
        // Only while it is near the ground.
        if (pos.y - floor > Math.max(SCOUR_CLEAR, reach() * 1.2)) return;
        Vec3 lat = flatSide();
        for (int i = 0; i < 2; i++) {
            double off = (rnd.nextDouble() - 0.5) * reach() * 0.45;
            Vec3 on = new Vec3(pos.x + lat.x * off, 0, pos.z + lat.z * off);
            Vec3 at = new Vec3(on.x, surfaceUnder(on.x, on.z, floor), on.z);
            puff(at.add(0, FLOOR_LIFT, 0).add(jitter(0.07)),
                    travel.scale(0.03).add(jitter(0.016)).add(0, 0.032, 0),
                    18 + rnd.nextInt(10), 0.17f, 0.03f, DUST, 0.24f, 0.002f, 0.93f);
        }
    }

    // =========================================================================
    //  The two hits
    // =========================================================================

    /** The outbound hit. */
    private void strikeOut() {
        hitOut = true;
        outHitAt = age;
        // The hit point is found along the line from the previous position, so it is where this
        // tick's approach entered the box.
        outHitPoint = aimPoint(prev);
        // Snapping to the hit point makes the loop start exactly where the hit was drawn.
        pos = outHitPoint;
        outHitAlong = travel;
        // The loop is centred on the target's box and sized from it.
        AABB vb = victimBox();
        loopAt = vb.getCenter();
        // The loop clears the widest horizontal side of the box plus a quarter reach, so a
        // 0.6-wide target with reach 2 gets 0.57+0.5=1.07.
        loopR  = Math.max(vb.getXsize(), vb.getZsize()) * LOOP_RADIUS + reach() * 0.25;
        strikeTarget(0.8f, AbstractMoveFx.React.RATTLE);
        traumaNear(0.36f, 26);
        hitSound(outHitPoint, 0.92f, 0.8f);
        burst(outHitPoint, outHitAlong, 20);
        // Dirt only when the target is standing on the ground.
        if (targetGrounded()) throwClods(groundAt(targetCenter.x, targetCenter.z), OUT_CLODS);
    }

    /** The second hit, on the way home. */
    private void strikeBack() {
        hitBack = true;
        backHitAt = age;
        backHitPoint = aimPoint(prev);
        pos = backHitPoint;
        backHitAlong = travel;
        // The homeward leg starts from the second hit point, so legPoint has a fixed starting
        // point to lerp from.
        homeFrom = backHitPoint;
        strikeTarget(0.95f, AbstractMoveFx.React.CRUMPLE);
        traumaNear(0.44f, 28);
        hitSound(backHitPoint, 1f, 0.7f);
        burst(backHitPoint, backHitAlong, 24);
        if (targetGrounded()) throwClods(groundAt(targetCenter.x, targetCenter.z), BACK_CLODS);
    }

    /**
     * The catch: the bone back in the hand, a spray of motes and a ring of dust at the
     * caster's feet. The target is not struck here.
     */
    private void catchIt() {
        caught = true;
        caughtAt = age;
        Vec3 hand = throwHand();
        pos = hand;
        sound(hand, SoundEvents.PLAYER_ATTACK_STRONG, 0.65f, 0.95f);
        sound(hand, SoundEvents.ROOTED_DIRT_BREAK,    0.55f, 0.8f);
        for (int i = 0; i < 12; i++) {
            Vec3 out = jitter(1.0);
            out = out.lengthSqr() > 1e-6 ? out.normalize() : flatAim();
            mote(hand.add(out.scale(wheelRadius() * 0.5)),
                    out.scale(0.05 + rnd.nextDouble() * 0.08).add(0, 0.02, 0),
                    14 + rnd.nextInt(10), 0.048f * scale, SEAM, PALE_DUST, 0.024f, 0.94f);
        }
        // Then a ring of dust around the caster's feet
        Vec3 feet = casterGround();
        for (int i = 0; i < 5; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double r = reach() * (0.2 + rnd.nextDouble() * 0.35);
            Vec3 on = casterFloor(feet.x + out.x * r, feet.z + out.z * r);
            puff(on.add(0, FLOOR_LIFT, 0).add(jitter(0.09)),
                    out.scale(0.035 + rnd.nextDouble() * 0.028).add(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.22f, 0.036f, DUST, 0.28f, 0.002f, 0.93f);
        }
    }

    /** After the catch, now and then one resting clod gives off a small puff of dust. */
    private void settleAct() {
        for (Clod c : clods) {
            if (c.resting && rnd.nextInt(5) == 0) {
                puff(c.pos.add(0, FLOOR_LIFT, 0), new Vec3(0, 0.02, 0).add(jitter(0.01)),
                        20 + rnd.nextInt(10), 0.18f, 0.03f, DUST, 0.18f, 0.0012f, 0.95f);
                return;
            }
        }
    }

    private void hitSound(Vec3 at, float volume, float pitch) {
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, volume, pitch);
        sound(at, SoundEvents.GRAVEL_BREAK,         volume * 0.85f, pitch * 0.9f);
        sound(at, SoundEvents.ANVIL_LAND,           volume * 0.5f, 1.35f);
    }

    /**
     * The hit spray: motes off the target's body, and dark dust at the hit point.
     */
    private void burst(Vec3 at, Vec3 along, int motes) {
        for (int i = 0; i < motes; i++) {
            // Centred on the target's body, pushed back against the travel direction
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4))
                .subtract(along.scale(0.18));
            // If the random offset cancels out, the mote goes straight up rather than taking a NaN
            // direction.
            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
            mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.26).add(0, 0.09, 0),
                    16 + rnd.nextInt(12), 0.055f * scale,
                    rnd.nextInt(3) == 0 ? SEAM : PALE_DUST, DUST, 0.028f, 0.94f);
        }
        // Dark dust around the hit point, carried along the travel direction
        for (int i = 0; i < 6; i++) {
            puff(at.add(jitter(reach() * 0.16)),
                    along.scale(0.04).add(jitter(0.03)).add(0, 0.026, 0),
                    22 + rnd.nextInt(10), 0.24f, 0.038f, DARK_EARTH, 0.28f, 0.0016f, 0.94f);
        }
    }

    /** Clods thrown outward and upward in random directions from {@code from}, each with a
     *  random tumble axis, size and lifetime. */
    private void throwClods(Vec3 from, int count) {
        double r = reach();
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Clod c = new Clod();
            c.pos  = from.add(flat.scale(r * 0.12)).add(0, 0.10, 0);
            c.prev = c.pos;
            c.vel  = flat.scale(0.09 + rnd.nextDouble() * 0.10).add(0, 0.11 + rnd.nextDouble() * 0.09, 0);
            Vec3 seed = jitter(1.0);
            c.roll = seed.lengthSqr() > 1e-6 ? seed.normalize() : UP;
            c.len  = r * (0.07 + rnd.nextDouble() * 0.06);
            c.wide = c.len * (0.42 + rnd.nextDouble() * 0.26);
            c.life = 60 + rnd.nextInt(28);
            clods.add(c);
        }
    }

    private void advanceClods() {
        for (Iterator<Clod> it = clods.iterator(); it.hasNext();) {
            Clod c = it.next();
            c.prev = c.pos;
            if (!c.resting) {
                // Gravity is applied before drag, so each tick the velocity shrinks by 4% after
                // the fall is added.
                c.vel = c.vel.add(0, -CLOD_GRAVITY, 0).scale(CLOD_DRAG);
                c.pos = c.pos.add(c.vel);
                if (c.vel.y < 0) {
                    // The floor is looked up once per descent
                    if (Double.isNaN(c.floor)) c.floor = surfaceUnder(c.pos.x, c.pos.z, c.pos.y);
                    if (c.pos.y < c.floor + FLOOR_LIFT) {
                        c.pos = new Vec3(c.pos.x, c.floor + FLOOR_LIFT, c.pos.z);
                        // On landing the vertical speed is dropped and horizontal speed cut to
                        // 34%; repeated landings slow it until it rests.
                        c.vel = new Vec3(c.vel.x * CLOD_SKID, 0, c.vel.z * CLOD_SKID);
                        // Rest starts below a speed of 0.01 blocks per tick.
                        if (c.vel.lengthSqr() < 1e-4) {
                            c.resting = true;
                            c.vel = Vec3.ZERO;
                            // Lie flat on the ground rather than stand on end
                            Vec3 flat = new Vec3(c.roll.x, 0, c.roll.z);
                            c.lay  = flat.lengthSqr() < 1e-6 ? flatAim() : flat.normalize();
                            // Roll is set to UP so a resting shard is drawn with its face up; lay
                            // keeps the flattened heading it had.
                            c.roll = UP;
                        }
                    }
                } else {
                    c.floor = Double.NaN;
                }
            }
            // Every clod is removed once its age reaches its life, resting or not.
            if (++c.age >= c.life) it.remove();
        }
    }

    // =========================================================================
    //  Rendering
    // =========================================================================

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawWheel(buffer, cam, camLeft, camUp, t);
        drawCrack(buffer, cam, camLeft, camUp, t, outHitAt, outHitPoint, outHitAlong);
        drawCrack(buffer, cam, camLeft, camUp, t, backHitAt, backHitPoint, backHitAlong);
        drawCatch(buffer, cam, camLeft, camUp, t);
        drawStreamedEdge(buffer, cam, camLeft, camUp);
    }

    /** A streak along the held limb's edge around the release and just after the catch. */
    private void drawStreamedEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!onLimb() || dying) return;
        boolean throwing = age >= windEnd && age <= releaseAt + 2;
        boolean catching = caughtAt >= 0 && age <= caughtAt + 3;
        if (!throwing && !catching) return;
        float w = wheelRadius() * 0.42f;
        float a = 0.55f * fade;
        // Try one side first, fall back to the other
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 240, w, PALE_DUST, SEAM, a))
            edgeFlow(buffer, cam, camLeft, camUp, -1, 240, w, PALE_DUST, SEAM, a);
    }

    /** The spinning bone while it is in flight. */
    private void drawWheel(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!thrown || caught || pos == null || dying) return;
        // t is a fractional tick, so t - age gives the partial tick between prev and pos, clamped
        // so it never overshoots.
        Vec3 at = prev.lerp(pos, clamp01(t - age));
        Vec3 axis = spinAxis();
        float r = wheelRadius();
        float a = fade;
        double turn = t * SPIN_RATE;
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r, r * 0.16f, SEAM, 0.7f * a, WHEEL_SIDES);
        FxGeometry.disc(buffer, cam, at, axis, r * 0.86f, 14, PALE_DUST, SEAM, 0.16f * a, 0f);
        Vec3[] f = spinFrame(axis);
        for (int i = 0; i < SPOKES; i++) {
            double ang = turn + 2 * Math.PI / SPOKES * i;
            Vec3 arm = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang)));
            FxGeometry.shard(buffer, cam, at.subtract(arm.scale(r * 0.18)), at.add(arm.scale(r * 0.98)),
                    r * 0.13f, axis, SEAM, PALE_DUST, 0.60f * a);
        }
        // The centre, turning with the wheel
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * 0.55f, r * 0.14f, 4, PALE_DUST, SEAM, 0.26f * a, (float) turn);
    }

    /** The spin axis: horizontal and perpendicular to the flat travel direction. */
    private Vec3 spinAxis() {
        Vec3 flat = new Vec3(travel.x, 0, travel.z);
        if (flat.lengthSqr() < 1e-6) return flatSide();
        Vec3 axis = flat.normalize().cross(UP);
        return axis.lengthSqr() < 1e-6 ? flatSide() : axis.normalize();
    }

    private static Vec3[] spinFrame(Vec3 axis) {
        // The reference vector must not be near the axis, or the cross product collapses; +x is
        // used for near-vertical axes.
        Vec3 ref = Math.abs(axis.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = axis.cross(ref);
        u = u.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : u.normalize();
        return new Vec3[] { u, axis.cross(u).normalize() };
    }

    /** One hit's crack, growing and fading over {@link #CRACK_TICKS}. Not drawn on a miss. */
    private void drawCrack(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t, int at, Vec3 where, Vec3 along) {
        // The index is -1 until the hit happens, so this skips cracks that have not occurred.
        if (at < 0 || where == null || missed) return;
        float since = t - at;
        if (since < 0f || since >= CRACK_TICKS) return;
        float k = since / CRACK_TICKS;
        float a = (1f - k) * fade;
        double r = reach();
        // Set back slightly along the approach
        Vec3 face = where.subtract(along.scale(r * 0.05));
        // The crack opening
        FxGeometry.disc(buffer, cam, face, along, (float) (r * (0.16 + 0.30 * k)), 16, PALE_DUST, SEAM, 0.48f * a, 0f);
        FxGeometry.ringDir(buffer, cam, face.x, face.y, face.z, along, (float) (r * (0.20 + 0.62 * k)),
                (float) (r * 0.04 * (1f - k) + 0.01), SEAM, 0.52f * a, 22);
        FxGeometry.sphereBand(buffer, cam, face, along, (float) (r * (0.14 + 0.22 * k)),
                -HALF_PI, HALF_PI, 2, 10, DUST, PALE_DUST, 0.20f * a, 0.4f * a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, face.x, face.y, face.z,
                (float) (r * 0.26 * (0.6f + k)), (float) (r * 0.055), 4, PALE_DUST, SEAM, 0.34f * a, t * 0.14f);
    }

    /** Where it was caught: an expanding ring and a star at the hand. */
    private void drawCatch(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (caughtAt < 0) return;
        float since = t - caughtAt;
        if (since < 0f || since >= CATCH_TICKS) return;
        float k = since / CATCH_TICKS;
        float a = (1f - k) * fade;
        Vec3 hand = throwHand();
        float r = wheelRadius();
        FxGeometry.ringDir(buffer, cam, hand.x, hand.y, hand.z, spinAxis(),
                r * (0.7f + 1.5f * k), r * 0.12f * (1f - k) + 0.01f, SEAM, 0.55f * a, 18);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, hand.x, hand.y, hand.z,
                r * (0.5f + 0.5f * k), r * 0.13f, 4, PALE_DUST, SEAM, 0.40f * a, t * 0.2f);
    }

    /** The dark pass: the trail behind the bone and the thrown clods. */
    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawRope(fog, cam, camLeft, camUp, t);
        drawClods(fog, cam, t);
    }

    /** The dusty trail behind the bone, oldest point first, ending at its interpolated position. */
    private void drawRope(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!thrown || caught || trail.size() < 2 || pos == null) return;
        Vec3[] pts = new Vec3[trail.size()];
        // The trail is newest first, so it is reversed for the ribbon, which runs oldest to
        // newest.
        for (int i = 0; i < pts.length; i++) pts[i] = trail.get(pts.length - 1 - i);
        // The head point is replaced by the interpolated position so the ribbon ends at the drawn
        // bone instead of lagging a tick behind.
        pts[pts.length - 1] = prev.lerp(pos, clamp01(t - age));
        FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, wheelRadius() * 1.5f, 0.06f,
                DARK_EARTH, DUST, 0.44f * fade, 0.08f * fade);
    }

    private void drawClods(VertexConsumer fog, Vec3 cam, float t) {
        if (clods.isEmpty()) return;
        float partial = clamp01(t - age);
        for (Clod c : clods) {
            float k = (float) c.age / c.life;
            // The opacity falls as 1 - k squared, so a clod stays mostly solid and fades fast near
            // the end of its life.
            float a = (1f - k * k) * 0.92f * fade;
            if (a <= 0.02f) continue;
            Vec3 at = c.prev.lerp(c.pos, partial);
            // Lying flat stays flat; only the airborne one tumbles
            Vec3 along = c.resting ? c.lay : (c.vel.lengthSqr() > 1e-6 ? c.vel.normalize() : UP);
            Vec3 half = along.scale(c.len * 0.5);
            FxGeometry.shard(fog, cam, at.subtract(half), at.add(half), (float) c.wide, c.roll,
                    DARK_EARTH, c.resting ? EARTH : STONE, a);
        }
    }
}
