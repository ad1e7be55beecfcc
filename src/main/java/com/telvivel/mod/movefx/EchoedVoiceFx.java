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
 * <h2>Echoed Voice</h2>
 *
 * <p>The caller throws a hoop from its mouth at the victim's ears. When it
 * lands, three bounce points are chosen around the victim, and from each one
 * an answer hoop is thrown back at the ears, each later one larger and
 * heavier than the last.</p>
 *
 * <ul>
 *   <li><b>The call.</b> The first hoop leaves the mouth and eases to the
 *   ears, landing on the strike beat.</li>
 *   <li><b>The scatter.</b> Streaks run out from the ears to three bounce
 *   points spread around the compass ({@link #drawScatter}).</li>
 *   <li><b>The answers.</b> Each bounce point throws a hoop back in, timed to
 *   land on its own beat. Every landing rattles the victim, sounds a bell and
 *   leaves a ring around the ears ({@link #drawRinging}). Hoops near the ground
 *   drag grit along it ({@link #dragGrit}).</li>
 * </ul>
 */
final class EchoedVoiceFx extends AbstractMoveFx {

    // -- tones --
    private static final int WHITE       = 0xFFFFFFFF;
    private static final int PALE_BLUE   = 0xFFCFE6FF;
    private static final int STEEL_BLUE  = 0xFF7FA8D8;
    private static final int GOLD        = 0xFFFFD98A;
    private static final int GRIT        = 0xFF5F564B;  // dust dragged along the ground
    // -- nominal beats, rescaled to the real duration by beat() --
    private static final int NOMINAL     = 58;          // nominal total length
    private static final int CALL_END    = 6;           // end of the call
    private static final int STRIKE      = 30;          // the first hoop lands
    /** Nominal landing ticks of the three answer hoops. */
    private static final int[] ANSWER    = {38, 45, 53};
    private static final int ANSWERS     = 3;
    private static final int HOOP_SIDES  = 26;          // segments per ring
    private static final int MEMBRANE_SIDES = 20;       // segments of the hoop's disc
    private static final double BOUNCE_SPAN = 1.9;      // bounce distance, in mouth-to-ears lengths
    private static final float  ANSWER_GROWTH = 0.42F;  // each ring this much larger
    private static final float[] ANSWER_WEIGHT = {0.50F, 0.70F, 0.95F};
    // -- low and high note pitches --
    private static final float CALL_LOW  = 0.72F;
    private static final float CALL_HIGH = 1.08F;
    /** Shortest flight of an answer hoop, in ticks. */
    private static final int MIN_RETURN  = 6;

    // -- geometry --
    private static final class Hoop {
        Vec3    from;     // where it was thrown from
        Vec3    aim;      // the flight axis — toward the ears at the moment it went
        int     born;     // the tick it leaves
        int     lands;    // the tick it arrives
        float   radius;   // the tube will be radius * 0.2
        float   weight;   // a light one is dimmer and quieter
        boolean rang;     // landed yet
    }

    private final List<Hoop> hoops = new ArrayList<>();
    /** Per answer: the bounce point, the exit clock, and the compass bearing it steps out along. */
    private final double[] bearing  = new double[3];
    private final Vec3[]   home     = new Vec3[3];
    /** Every nominal moment is remapped by {@link #beat} into this instance's own duration. */
    private final int      callEnd;
    private final int      strikeTick;
    private final int[]    answerTick = new int[3];
    private final int[]    leaveTick  = new int[3];

    // -- state --
    /** The caller's reach, cached once per tick for {@link #callerReach()}. */
    private double    reachNow;
    private boolean   called;      // the first hoop was thrown
    private boolean   scattered;   // the bounce points were chosen
    private int       answersOut;  // how many were thrown so far
    /** The ring-out strength of the heaviest recent landing; decays each tick. */
    private float     knock;

    EchoedVoiceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Keep the beats in order and at least a couple of ticks apart.
        this.callEnd    = Math.max(2, beat(CALL_END));
        this.strikeTick = Math.max(callEnd + 6, beat(STRIKE));
        int prev = strikeTick;
        for (int i = 0; i < ANSWERS; i++) {
            // Answer ticks are clamped to at most duration - 2, yet kept at least two after the
            // previous one; on a short duration the floor wins, so a late answer can land after
            // the effect has ended.
            answerTick[i] = Math.max(prev + 2, Math.min(duration - 2, beat(ANSWER[i])));
            prev = answerTick[i];
            // Leave early enough to arrive on the answer tick.
            int flight    = Math.max(MIN_RETURN, Math.round((answerTick[i] - strikeTick) * 0.55F));
            // Never leave at or before the strike, since home[] is only filled by scatterAct once
            // age passes strikeTick.
            leaveTick[i]  = Math.max(strikeTick + 1, answerTick[i] - flight);
        }
        // one bearing per answer, spaced a third around the compass, with
        // some random scatter
        double first = rnd.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < ANSWERS; i++) {
            // Base bearings 120 degrees apart, each moved by up to about 20 degrees either way, so
            // neighbouring points always stay at least about 80 degrees apart.
            bearing[i] = first + i * (Math.PI * 2.0 / ANSWERS) + (rnd.nextDouble() - 0.5) * 0.7;
        }
    }

    /** A nominal tick, rescaled to this instance's total duration. */
    private int beat(int nominalTick) {
        // Float division keeps short durations from collapsing to zero. With duration 29, beat(30)
        // = round(15.0) = 15; the result is at least 1.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private static float ease(float k) {           // smoothstep, clamped to [0, 1]
        k = k < 0 ? 0 : (k > 1 ? 1 : k);
        return k * k * (3 - 2 * k);
    }

    /** The caller's size, measured, not asserted. */
    private double measureReach() {
        AABB box = posedUserBox();
        if (box == null) return targetBox.getYsize() * 0.5;   // no posed caller — half the target's height
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    /** The caller's size as of this frame — which is the reach as of this tick. */
    private double callerReach() {
        // reachNow is 0 until the first tick, so a render before any tick measures directly.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** The victim's measured half-width, from the posed box when there is one. */
    private double victimHalf() {
        AABB box = posedTargetBox();
        if (box == null) {
            box = targetBox;
        }
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    /** A point at about ear height on the victim. */
    private Vec3 earHeight() {
        AABB box = posedTargetBox();
        if (box == null) {
            box = targetBox;
        }
        return new Vec3(targetCenter.x, box.minY + box.getYsize() * 0.55, targetCenter.z);
    }

    // ================================================================
    //   tick
    // ================================================================

    @Override
    protected void onTick() {
        reachNow = measureReach();   // cached once per tick
        // Multiplying by 0.86 each tick takes a full knock of 1.0 below the 0.04 draw cutoff in
        // about 22 ticks.
        knock *= 0.86F;             // the ring-out decays over a few ticks

        if (age <= callEnd)  callAct();
        // This runs on the first tick strictly after the strike. Because of the scattered flag,
        // the bounce points are chosen only once.
        if (age > strikeTick && !scattered) scatterAct();
        releaseAnswers();
        landHoops();

        dragGrit();
    }

    /** The opening call: the first hoop leaves the caller's mouth, with motes spilling forward. */
    private void callAct() {
        braceSelf(0.55F);   // the caller braces while calling

        if (!called) {
            called = true;
            // The first hoop, thrown from the caller's mouth at the victim.
            throwHoop(mouth(), null, strikeTick, (float) (victimHalf() * 0.85), 1.0F);
            sound(mouth(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.85F, CALL_LOW);
            sound(mouth(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.70F, CALL_HIGH);
            sound(mouth(), SoundEvents.BREEZE_SHOOT, 0.45F, 1.05F);
        }

        // A few motes spill forward from the mouth each tick.
        Vec3 gate = mouth();
        double span = callerReach() * 0.18;
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            mote(gate.add(out.scale(span * rnd.nextDouble())),
                    dir.scale(0.10 + rnd.nextDouble() * 0.06).add(out.scale(0.02)),
                    10 + rnd.nextInt(6), 0.05F * scale, PALE_BLUE, WHITE, 0.0F, 0.95F);
        }
    }

    /** Chooses the three bounce points and sprays motes out toward them. */
    private void scatterAct() {
        scattered = true;
        for (int i = 0; i < ANSWERS; i++) {
            home[i] = bouncePoint(bearing[i]);
            Vec3 out = outward(bearing[i]);
            for (int j = 0; j < 6; j++) {
                mote(earHeight().add(out.scale(victimHalf() * (0.60 + rnd.nextDouble() * 0.50))),
                        out.scale(0.22 + rnd.nextDouble() * 0.14).add(0, 0.02, 0),
                        12 + rnd.nextInt(6), 0.055F * scale, WHITE, PALE_BLUE, 0.0F, 0.96F);
            }
        }
    }

    /** Throws each answer hoop back from its bounce point once its leave tick comes. */
    private void releaseAnswers() {
        // Until scatterAct runs, home[] holds nulls, and throwing from one would fail.
        if (!scattered) return;
        // The loop releases in order and can release several hoops in one tick if their leave
        // ticks have already passed.
        while (answersOut < ANSWERS && age >= leaveTick[answersOut]) {
            int    i   = answersOut;
            answersOut++;

            Vec3 from = home[i];
            // Aimed back inward at the ears; each later answer is larger and heavier.
            throwHoop(from, outward(bearing[i]).scale(-1), answerTick[i],
                    (float) (victimHalf() * 0.85 * (1.0F + ANSWER_GROWTH * (i + 1))),
                    ANSWER_WEIGHT[i]);

            // each answer is louder than the last
            sound(from, SoundEvents.NOTE_BLOCK_BASS.value(), 0.35F + 0.18F * i, CALL_LOW);
            sound(from, SoundEvents.NOTE_BLOCK_HARP.value(), 0.28F + 0.16F * i, CALL_HIGH);
        }
    }

    /** Rings each hoop on arrival: strikes the target, sounds, and a burst of motes. */
    private void landHoops() {
        for (Hoop h : hoops) {
            if (h.rang || age < h.lands) continue;
            h.rang = true;
            // Only the heaviest landing sets the ring-out, so a light hoop never weakens a
            // stronger knock still in progress.
            knock = Math.max(knock, h.weight);

            Vec3 at = arrivalOf(h);
            strikeTarget(h.weight * 1.15F, React.RATTLE);   // the victim rattles, harder for heavier hoops
            traumaNear(0.18F + 0.16F * h.weight, 24);
            // the bell — louder for heavier hoops
            sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55F + 0.30F * h.weight, CALL_LOW);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.40F + 0.25F * h.weight, CALL_HIGH);
            sound(at, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.20F + 0.35F * h.weight, 1.15F);

            // 10 motes plus 16 per unit of weight. The first hoop (weight 1.0) gives 26 and the
            // lightest answer gives 18.
            int n = 10 + Math.round(16 * h.weight);
            for (int i = 0; i < n; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.10 + rnd.nextDouble() * 0.18).add(0, 0.05, 0),
                        16 + rnd.nextInt(12), 0.055F * scale,
                        rnd.nextBoolean() ? WHITE : PALE_BLUE, GOLD, 0.006F, 0.955F);
            }
        }
    }

    /**
     * While a hoop is in flight close to the ground, it drags grit along the
     * floor beneath it: two puffs per tick at random spots within its radius.
     */
    private void dragGrit() {
        for (Hoop h : hoops) {
            // Hoops that have landed and hoops not yet thrown drag no grit.
            if (h.rang || age < h.born) continue;

            Vec3 wheel = hoopAt(h, age);
            Vec3 floor = groundAt(wheel.x, wheel.z);
            // A hoop flying well above the ground drags nothing.
            if (wheel.y - floor.y > h.radius * 1.6) continue;

            for (int i = 0; i < 2; i++) {
                Vec3 out = outward(rnd.nextDouble() * Math.PI * 2.0);
                puff(floor.add(out.scale(h.radius * rnd.nextDouble())).add(0, 0.04, 0),
                        out.scale(0.03 + rnd.nextDouble() * 0.03).add(0, 0.035, 0),
                        18 + rnd.nextInt(10), 0.22F, 0.04F, GRIT, 0.2F, 0.0018F, 0.93F);
            }
        }
    }

    /** Queues a hoop that flies from {@code from} to the victim's ears, landing on tick {@code lands}. */
    private void throwHoop(Vec3 from, Vec3 aim, int lands, float radius, float weight) {
        Hoop h  = new Hoop();
        h.from  = from;
        // Without an explicit aim, face along the line to the ears.
        Vec3 straight = earHeight().subtract(from);
        // If the mouth sits on the ear point, the zero-length line cannot be normalized, so the
        // shared dir is used instead.
        h.aim   = aim != null ? aim : (straight.lengthSqr() > 1.0e-6 ? straight.normalize() : dir);
        h.born  = age;
        // Landing at least two ticks after the throw keeps the flight denominator in hoopAt
        // positive and gives a visible flight.
        h.lands = Math.max(age + 2, lands);
        h.radius = radius;
        h.weight = weight;
        hoops.add(h);
    }

    private static Vec3 outward(double angle) {
        // Horizontal unit vector for the given angle.
        return new Vec3(Math.cos(angle), 0, Math.sin(angle));
    }

    /** A compass bearing paced out from the ears, never below ear height. */
    private Vec3 bouncePoint(double angle) {
        Vec3   ears = earHeight();
        // The distance is at least twice the caller's reach, so the points stay out even when
        // mouth and ears are close.
        double span = Math.max(callerReach() * 2.0, mouth().distanceTo(ears) * BOUNCE_SPAN);
        double x    = ears.x + Math.cos(angle) * span;
        double z    = ears.z + Math.sin(angle) * span;
        double foot = surfaceUnder(x, z, targetBox.minY);
        // Never sunk below the ears, and kept clear of the ground below.
        return new Vec3(x, Math.max(ears.y, foot + victimHalf()), z);
    }

    /** Where it is due to ring: just short of the ears along its aim. */
    private Vec3 arrivalOf(Hoop h) {
        // The hoop stops one half-width short of the ears, on the side it came from.
        return earHeight().subtract(h.aim.scale(victimHalf()));
    }

    /**
     * Where a hoop is at time {@code t}: eased from its start point to its
     * arrival point.
     */
    private Vec3 hoopAt(Hoop h, float t) {
        // The hoop is clamped at the arrival point after landing. Any travel past arrival is
        // handled by drawHoops.
        float k = ease((t - h.born) / Math.max(1, h.lands - h.born));
        Vec3 to = arrivalOf(h);
        return h.from.add(to.subtract(h.from).scale(k));
    }

    // ================================================================
    //   render
    // ================================================================

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) return;

        drawHoops(buf, cam, camLeft, camUp, t);
        drawScatter(buf, cam, camLeft, camUp, t);
        drawRinging(buf, cam, t);
    }

    /** The hoops in flight, and briefly past their arrival. */
    private void drawHoops(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Hoop h : hoops) {
            float life = (t - h.born) / Math.max(1, h.lands - h.born);
            // A hoop is drawn for 55% of its flight time after landing, then dropped. It is never
            // removed from the list.
            if (life < 0 || life > 1.55F) continue;

            // carry falls linearly from 1 at arrival to 0 when life reaches 1.55.
            float carry  = life <= 1.0F ? 1.0F : Math.max(0, 1.0F - (life - 1.0F) / 0.55F);
            // after arrival it keeps travelling along its aim, fading out
            Vec3 wheel = life <= 1.0F
                    ? hoopAt(h, t)
                    : arrivalOf(h).add(h.aim.scale(victimHalf() * 2.0 * (life - 1.0F)));
            Vec3 line = h.aim;

            // The radius grows from 0.75x at launch to 1.2x on arrival, and is capped at 1.38x.
            float r = h.radius * (0.75F + 0.45F * Math.min(1.4F, life)) * scale;
            float a = (0.38F + 0.34F * h.weight) * carry * fade;

              FxGeometry.ringDir(buf, cam, wheel.x, wheel.y, wheel.z, line,
                      r, r * 0.20F, WHITE, a, HOOP_SIDES);             // fat body tube
              FxGeometry.ringDir(buf, cam, wheel.x, wheel.y, wheel.z, line,
                      r * 1.10F, r * 0.08F, GOLD, a * 0.75F, HOOP_SIDES); // thin gold outer ring
              // a translucent disc fills the hoop
              FxGeometry.disc(buf, cam, wheel, line, r * 0.92F, MEMBRANE_SIDES, PALE_BLUE, STEEL_BLUE,
                      a * 0.30F, 0);
              // a short cylinder behind the hoop gives it depth
              FxGeometry.cylinder(buf, cam, wheel.subtract(line.scale(r * 0.55)),
                      wheel, r * 0.60F, r, 12, STEEL_BLUE, WHITE, 0, a * 0.45F);
              FxGeometry.spark(buf, cam, camLeft, camUp, wheel.x, wheel.y, wheel.z,
                      r * 0.22F, WHITE, PALE_BLUE, a * 0.7F);           // bright spark at the centre
                }
            }

    /**
     * The streaks from the ears out to each bounce point, drawn between the
     * strike and each answer's departure.
     */
    private void drawScatter(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // home[] entries are null until the scatter, which happens just after strikeTick; those
        // entries are skipped below.
        if (t < strikeTick || t > answerTick[ANSWERS - 1]) return;
        Vec3 ears = earHeight();
        for (int i = 0; i < ANSWERS; i++) {
            if (home[i] == null) continue;
            // Each strand reaches its bounce point exactly at that answer's leave tick (k = 1),
            // then stops drawing.
            float k = (t - strikeTick) / Math.max(1, leaveTick[i] - strikeTick);
            if (k <= 0 || k > 1) continue;
            Vec3 glow = ears.add(home[i].subtract(ears).scale(ease(k)));
            // A thin strand running out from the ears, thinning and fading as it goes.
            float  back = ease(Math.max(0, k - 0.22F));
            Vec3   tail = ears.add(home[i].subtract(ears).scale(back));
            FxGeometry.segment(buf, cam, camLeft, camUp, tail, glow,
                    (float) (victimHalf() * 0.10) * (1.0F - k), WHITE, 0.45F * (1.0F - k) * fade);
        }
    }

    /**
     * Rings around the ears after a landing, tighter and brighter the harder
     * the hoop struck, fading as the knock decays.
     */
    private void drawRinging(VertexConsumer buf, Vec3 cam, float t) {
        if (knock <= 0.04F) return;
        Vec3  ears = earHeight();
        // A heavier knock gives a tighter ring: radius 1.10 half-widths at knock 1, widening
        // toward 1.55 as the knock decays.
        float r = (float) victimHalf() * (1.55F - 0.45F * knock) * scale;
        FxGeometry.ringDir(buf, cam, ears.x, ears.y, ears.z, new Vec3(0, 1, 0),
                r, r * 0.12F, GOLD, 0.45F * knock * fade, HOOP_SIDES);
        FxGeometry.ringDir(buf, cam, ears.x, ears.y, ears.z, dir,
                r * 0.85F, r * 0.10F, WHITE, 0.35F * knock * fade, HOOP_SIDES);
    }
}
