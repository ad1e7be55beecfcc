package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * ASSIST — a vertical seam of light opens behind the user, five chevrons
 * drift out of it into a queue, a lit bead is handed down the queue one
 * chevron at a time, and on the catch a bright chevron shunts forward while a
 * chasing ring lights up on the ground around the user's feet.
 */
final class AssistFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BONE = 0xFFF2F6FF;
    private static final int NAIL = 0xFFCBD8EA;
    private static final int DIM = 0xFF7A8296;

    private static final int NOMINAL = 44;      // nominal cast length in ticks
    private static final int SEAM_N = 8;        // the seam opens
    private static final int QUEUE_N = 9;       // then the first chevron drifts out to its station
    private static final int QUEUE_STEP_N = 3;  // a beat between stations
    private static final int PASS_N = 26;       // the bead is handed down the queue, one chevron per step
    private static final int PASS_STEP_N = 2;
    private static final int CATCH_N = 36;      // chevron shunts forward, the ring lights up
    private static final int EMPTY_N = 42;      // the ring fades out
    private static final int MARKS = 5;
    private static final int RING_POINTS = 16;
    private static final double SEAM_HEIGHT = 0.86;
    private static final double SEAM_WIDTH = 0.085;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** Delivery direction: cast-heading horizontal. */
    private Vec3 flow = new Vec3(0, 0, 1);

    /** Ground ring laid flat around the feet at catch. */
    private final Vec3[] ring = new Vec3[RING_POINTS];
    private float catchFlash;

    /** Frame-scoped target geometry (body box + ground). */
    private float memoT = Float.NaN;
    private double memoReach;
    private Vec3 memoCenter, memoGround;

    /**
     * This is a field initialiser, so it runs after super(...) returns but before the constructor
     * body, and it relies on the superclass having already set duration. With duration 44 it gives
     * min(beat(8), 8) = 8.
     */
    private final int seamEnd = Math.max(2, Math.min(beat(SEAM_N), duration / 5));
    /**
     * With duration 44 this gives max(2, min(9, 11)) = 9. The floor of 2 keeps the first chevron
     * from appearing on the first tick.
     */
    private final int queueStart = Math.max(2, Math.min(beat(QUEUE_N), duration / 4));
    private final int queueStep, passStart, passStep, catchTick, emptyTick;

    /**
     * The timings at duration 44 work out to seamEnd 8, queueStart 9, queueStep 2, passStart 26,
     * passStep 2, catchTick 36 and emptyTick 42.
     */
    AssistFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Fit the queue steps, the hand-down and the catch into the cast length.
        int room = Math.max(10, duration - queueStart - 6);
        queueStep = Math.max(1, Math.min(beat(QUEUE_STEP_N), room / 10));
        int queued = queueStart + queueStep * (MARKS - 1);
        // The floor of queued + 1 makes the pass start only after the last chevron has left the
        // seam, even when the cast is short.
        passStart = Math.max(queued + 1, Math.min(beat(PASS_N), duration - 8));
        passStep = Math.max(1, Math.min(beat(PASS_STEP_N), Math.max(1, (duration - passStart - 4) / 5)));
        // catchTick is pushed back until every hand-down step has run, but it always stays at
        // least 3 ticks before the end of the cast.
        catchTick = Math.min(duration - 3, Math.max(passStart + passStep * MARKS, beat(CATCH_N)));
        emptyTick = Math.min(duration - 1, Math.max(catchTick + 2, beat(EMPTY_N)));
    }

    /**
     * This scales a tick count written for the 44-tick nominal cast to the actual duration, and
     * never returns less than 1. For duration 22, beat(8) = round(8 * 22 / 44) = 4.
     */
    private int beat(int fx20) {
        return Math.max(1, Math.round(fx20 * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0.0f ? 0.0f : Math.min(1.0f, v);
    }

    /** Smoothstep over a clamped 0..1 input. */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3.0f - 2.0f * e);
    }

    /** Centre of the seam: behind the body along the flow, at 0.8 of its reach. */
    private Vec3 seamCenter() {
        return new Vec3(memoCenter.x, memoGround.y + memoReach * 0.80, memoCenter.z)
                .subtract(flow.scale(memoReach * 1.15));
    }

    /** Seam opening — eases open until seamEnd, then closes over the first
     *  three pass steps. */
    private float seamOpen(float a) {
        float rise = ease(a / Math.max(1.0f, seamEnd));
        // The seam holds fully open until the pass starts, then closes over three pass steps. It
        // never closes in less than 3 ticks, even when passStep is 1.
        float settle = a < passStart ? 1.0f : clamp01(1.0f - (a - passStart) / Math.max(3.0f, passStep * 3.0f));
        return rise * settle;
    }

    /** Tick at which chevron {@code i} drifts out of the seam. */
    private int markTick(int i) {
        return queueStart + queueStep * i;
    }

    /** Where chevron {@code i} sits now: drifting from the seam to its station
     *  on the line between the seam and a point just behind the body. */
    private Vec3 markAt(int i, float a) {
        // The chevron with index MARKS-1 gets p = 1, so its home is the seam itself. Index 0 gets
        // p = 0.2 and sits nearest the station behind the body.
        double p = (i + 1) / (double) MARKS;
        Vec3 station = new Vec3(memoCenter.x, memoGround.y + memoReach * 0.44, memoCenter.z)
                .subtract(flow.scale(memoReach * 0.34));
        Vec3 home = station.lerp(seamCenter(), p);
        float drift = ease((a - markTick(i)) / Math.max(1.0f, queueStep * 1.4f));
        return seamCenter().lerp(home, drift);
    }

    /** Index of the current hand-down step, or -1 before the pass starts. */
    private int handover(float a) {
        if (a < passStart) return -1;
        // The result is capped at MARKS. A value of MARKS - 1 means the bead is leaving the last
        // chevron for the body, and MARKS means the hand-down is finished.
        return Math.min(MARKS, (int) ((a - passStart) / passStep));
    }

    /** A chevron's brightness: dim while held, full white while the bead is on
     *  it, then a fade to nothing behind it. */
    private float markLit(int i, float a) {
        if (a < markTick(i)) return 0.0f;
        int mine = handover(a);
        // Depth counts from the seam end of the queue. The bead starts on chevron MARKS-1, which
        // has depth 0, so depth d is lit on hand-down step d.
        int depth = (MARKS - 1) - i;
        if (mine < 0) return 0.30f; // still queued, the pass hasn't started
        if (depth > mine) return 0.30f;
        if (depth == mine) return 1.0f; // the bead is on this chevron right now
        // After the bead passes, the chevron fades from 0.30 to 0 over 5 ticks, counted from the
        // end of its step.
        return 0.30f * (1.0f - clamp01((a - passStart - (depth + 1) * passStep) / 5.0f));
    }

    /** The bead handed down the queue — it eases from one chevron to the next
     *  each step, and off the last one to the body. */
    private Vec3 beadAt(float a) {
        int mine = handover(a);
        if (mine < 0) return markAt(MARKS - 1, a);
        // hop is the 0..1 progress through the current step. It is clamped because a can pass the
        // last step's end once mine is capped at MARKS.
        float hop = clamp01((a - passStart - Math.min(MARKS - 1, mine) * passStep) / passStep);
        int rank = (MARKS - 1) - Math.min(MARKS - 1, mine);
        // From the final chevron the bead heads for the same point behind the body that the shunt
        // starts from in drawCatch, so the hand-off reads as one continuous motion.
        return markAt(rank, a).lerp(mine >= MARKS - 1
                        ? new Vec3(memoCenter.x, memoGround.y + memoReach * 0.44, memoCenter.z)
                        : markAt(rank - 1, a),
                ease(hop));
    }

    /** Chevron half-leg {@code side} (-1/+1) pointing back along the line:
     *  its apex toward {@code nose}, ending {@code span} astern. */
    private Vec3 chevronLeg(Vec3 nose, int side, double span) {
        // This is the flow direction turned a quarter turn in the horizontal plane. Each leg
        // trails span behind the nose and sits 0.62 * span to the side.
        Vec3 right = new Vec3(-flow.z, 0, flow.x);
        Vec3 tail = nose.subtract(flow.scale(span)).add(right.scale(side * span * 0.62));
        return tail;
    }

    private void layRing() {
        double r = memoReach * 0.55;
        for (int i = 0; i < RING_POINTS; i++) {
            double ang = i * (Math.PI * 2.0 / RING_POINTS);
            ring[i] = groundAt(memoGround.x + Math.cos(ang) * r, memoGround.z + Math.sin(ang) * r)
                    .add(0, 0.03, 0);
        }
    }

    /** Delivery direction follows the user's current yaw. */
    private void updateFlow() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        // This turns yaw into a horizontal facing vector using Minecraft's convention, where yaw 0
        // faces +Z. flow is only replaced when the vector is non-zero, so the previous direction
        // survives a bad reading.
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0E-6) flow = f.normalize();
    }

    /** Frame the target geometry once per time value — posed box, centre and ground. */
    private void frameAt(float t) {
        // onTick passes an integer age and rendering passes a partial tick, so the body box is
        // recomputed once per distinct time. Because memoT starts as NaN and NaN equals nothing,
        // the first call always computes.
        if (t == memoT) return;
        memoT = t;
        AABB posed = posedUserBox();
        // The posed box is preferred and body() is the fallback. memoReach is the largest side, so
        // every offset in the effect scales with the user's size.
        AABB b = posed != null ? posed : body();
        memoReach = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        memoCenter = b.getCenter();
        memoGround = casterGround();
    }

    @Override
    protected void onTick() {
        updateFlow();
        // frameAt has to run before anything that reads memoCenter, memoGround or memoReach, such
        // as seamCenter.
        frameAt(age);
        if (age == 1) {
            sound(seamCenter(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.4f);
            sound(seamCenter(), SoundEvents.GLASS_PLACE, 0.30f, 1.7f);
        }
        if (age <= seamEnd) {
            // The seam opening — motes of bone light drifting off along its height.
            gatherSelf(0.35f + 0.35f * ((float) age / seamEnd));
            Vec3 s = seamCenter();
            double h = memoReach * SEAM_HEIGHT * 0.5;
            for (int i = 0; i < 2; i++) {
                Vec3 at = s.add(0, ((rnd.nextDouble() - 0.5) * 2.0) * h, 0);
                mote(at, flow.scale(0.02 + rnd.nextDouble() * 0.02).add(jitter(0.01)),
                        10 + rnd.nextInt(6), 0.04f * scale, BONE, WHITE, 0.0f, 0.93f);
            }
            if (age % 3 == 0) sound(s, SoundEvents.GLASS_HIT, 0.22f, 1.55f + rnd.nextFloat() * 0.25f);
        }
        for (int i = 0; i < MARKS; i++) {
            if (age == markTick(i)) {
                // A chevron leaving the seam — a rising bell note and a small burst.
                Vec3 at = seamCenter();
                sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.28f, 0.95f + i * 0.11f);
                for (int k = 0; k < 5; k++) {
                    mote(at.add(jitter(memoReach * 0.05)),
                            flow.scale(0.035 + rnd.nextDouble() * 0.03).add(jitter(0.018)),
                            10 + rnd.nextInt(6), 0.038f * scale, WHITE, BONE, 0.0f, 0.93f);
                }
            }
        }
        // Steady till the pass.
        if (age > seamEnd && age < passStart) gatherSelf(0.7f);
        if (age >= passStart && age < catchTick) {
            // The hand-down: a note and a burst at the bead on each step.
            braceSelf(0.55f);
            int now = handover(age);
            // age is an integer here, so the burst fires only on the first tick of each step. The
            // now < MARKS check skips the capped value once the hand-down is over.
            if (now >= 0 && (age - passStart) % passStep == 0 && now < MARKS) {
                sound(beadAt(age), SoundEvents.NOTE_BLOCK_PLING.value(), 0.26f, 1.05f + now * 0.10f);
                Vec3 at = beadAt(age);
                for (int k = 0; k < 4; k++) {
                    mote(at.add(jitter(memoReach * 0.04)),
                            flow.scale(0.045 + rnd.nextDouble() * 0.035).add(jitter(0.016)),
                            9 + rnd.nextInt(5), 0.04f * scale, WHITE, NAIL, 0.0f, 0.93f);
                }
            }
        }
        if (age == catchTick) {
            // The catch: ring laid, sounds, and a burst of motes rising off the ground.
            catchFlash = 1.0f;
            // The ring is laid only at the catch, which is why drawRing treats a null ring[0] as
            // "not yet".
            layRing();
            braceSelf(1.0f);
            sound(memoCenter, SoundEvents.ALLAY_ITEM_GIVEN, 0.52f, 1.15f);
            sound(memoCenter, SoundEvents.PLAYER_LEVELUP, 0.38f, 1.55f);
            sound(memoGround, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.45f, 1.6f);
            traumaNear(0.07f, 16.0);
            for (int k = 0; k < 20; k++) {
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 at = memoGround.add(out.scale(memoReach * 0.55 * 0.5)).add(0, 0.06, 0);
                mote(at, out.scale(0.035 + rnd.nextDouble() * 0.035)
                                .add(0, 0.075 + rnd.nextDouble() * 0.05, 0),
                        18 + rnd.nextInt(10), 0.044f * scale, WHITE, BONE, 0.0085f, 0.945f);
            }
        }
        if (age > catchTick && age < emptyTick) braceSelf(0.50f);
        if (age == emptyTick) {
            braceSelf(0.35f);
            sound(memoGround, SoundEvents.ITEM_PICKUP, 0.28f, 1.25f);
        }
        if (age > emptyTick) braceSelf(0.25f);
        // catchFlash decays by 15% per tick and drops below the 0.04 draw threshold after about 20
        // ticks, since 0.85^20 ≈ 0.039.
        catchFlash *= 0.85f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Rendering refreshes the geometry at the partial tick so that motion interpolates between
        // ticks.
        frameAt(t);
        drawSeam(buffer, cam, camLeft, camUp, t);
        drawQueue(buffer, cam, camLeft, camUp, t);
        drawBead(buffer, cam, camLeft, camUp, t);
        drawCatch(buffer, cam, camLeft, camUp, t);
        drawRing(buffer, cam, camLeft, camUp, t);
    }

    /** The seam: a vertical pair of white edges with a fainter bone core
     *  between them, plus a spark at the top and bottom. */
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float open = seamOpen(t);
        if (open <= 0.03f) return;
        Vec3 s = seamCenter();
        Vec3 right = new Vec3(-flow.z, 0, flow.x);
        Vec3 reach = right.scale(memoReach * SEAM_WIDTH * open);
        // The seam keeps 35% of its height while closed, so it reads as a line opening rather than
        // a point growing.
        double h = memoReach * SEAM_HEIGHT * 0.5 * (0.35 + 0.65 * open);
        Vec3 lo = s.subtract(0, h, 0), hi = s.add(0, h, 0);
        float alpha = 0.70f * open * fade;
        float core = 0.055f * scale;
        FxGeometry.segment(buffer, cam, camLeft, camUp, lo.add(reach), hi.add(reach), core, WHITE, alpha);
        FxGeometry.segment(buffer, cam, camLeft, camUp, lo.subtract(reach), hi.subtract(reach), core, WHITE, alpha);
        FxGeometry.segment(buffer, cam, camLeft, camUp, lo, hi, 0.03f * scale, BONE, alpha * 0.55f);
        FxGeometry.spark(buffer, cam, camLeft, camUp, hi.x, hi.y, hi.z,
                (float) (memoReach * 0.05) * scale, WHITE, BONE, alpha * 0.5f);
        FxGeometry.spark(buffer, cam, camLeft, camUp, lo.x, lo.y, lo.z,
                (float) (memoReach * 0.05) * scale, WHITE, BONE, alpha * 0.5f);
    }

    /** The queued chevrons, dim until the bead reaches them, then fading. */
    private void drawQueue(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double span = memoReach * 0.26;
        for (int i = 0; i < MARKS; i++) {
            if (t < markTick(i)) continue;
            float lit = markLit(i, t);
            if (lit <= 0.03f) continue;
            Vec3 nose = markAt(i, t);
            Vec3 l = chevronLeg(nose, -1, span);
            Vec3 r = chevronLeg(nose, 1, span);
            int c = FxGeometry.lerpColor(DIM, WHITE, lit);
            float alpha = (0.30f + 0.70f * lit) * fade;
            float w = (0.05f + 0.045f * lit) * scale;
            FxGeometry.segment(buffer, cam, camLeft, camUp, l, nose, w, c, alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, nose, r, w, c, alpha);
            FxGeometry.spark(buffer, cam, camLeft, camUp, nose.x, nose.y, nose.z,
                    (float) (memoReach * 0.045) * scale * (0.6f + 0.6f * lit), WHITE, NAIL, alpha * 0.7f);
        }
    }

    /** The bead on its hop, with a short trail behind it. */
    private void drawBead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        int mine = handover(t);
        if (mine < 0 || t >= catchTick) return;
        Vec3 at = beadAt(t);
        // The trail lags 1.6 ticks but is clamped to passStart, so its tail never reaches back
        // before the bead existed.
        Vec3 tail = beadAt(Math.max(passStart, t - 1.6f));
        FxGeometry.segment(buffer, cam, camLeft, camUp, tail, at, 0.075f * scale, BONE, 0.55f * fade);
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (memoReach * 0.07) * scale, WHITE, BONE, 0.85f * fade);
    }

    /** The shunt: one bright chevron driving forward from the body along the
     *  flow, widening as it goes, with a star burst at its apex and a ground
     *  flash while the catch is fresh. */
    private void drawCatch(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < catchTick) return;
        // The shunt lasts 7 ticks. The sine gives alpha a rise-and-fall that peaks at k = 0.5 and
        // reaches 0 at both ends.
        float k = (t - catchTick) / 7.0f;
        if (k > 1.0f) return;
        float out = ease(k);
        float alpha = (float) Math.sin(clamp01(k) * Math.PI) * 0.90f * fade;
        if (alpha <= 0.02f) return;
        Vec3 from = new Vec3(memoCenter.x, memoGround.y + memoReach * 0.44, memoCenter.z);
        Vec3 nose = from.add(flow.scale(memoReach * 1.30 * out));
        // The span grows up to 3.2 times its starting width as out goes from 0 to 1.
        double span = memoReach * 0.26 * (1.0 + 2.2 * out); // stretches as it covers ground
        Vec3 l = chevronLeg(nose, -1, span);
        Vec3 r = chevronLeg(nose, 1, span);
        FxGeometry.segment(buffer, cam, camLeft, camUp, l, nose, 0.18f * scale, WHITE, alpha);
        FxGeometry.segment(buffer, cam, camLeft, camUp, nose, r, 0.18f * scale, WHITE, alpha);
        // A narrower bone core inside each leg.
        FxGeometry.segment(buffer, cam, camLeft, camUp, l, nose, 0.07f * scale, BONE, alpha * 0.85f);
        FxGeometry.segment(buffer, cam, camLeft, camUp, nose, r, 0.07f * scale, BONE, alpha * 0.85f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, nose.x, nose.y, nose.z,
                (float) (memoReach * 0.22) * scale * (1.0f - out * 0.5f), 0.05f * scale,
                4, WHITE, BONE, alpha * 0.45f, t * 0.18f);
        if (catchFlash > 0.04f) {
            FxGeometry.disc(buffer, cam, new Vec3(memoGround.x, memoGround.y + 0.03, memoGround.z), UP,
                    (float) (memoReach * 0.55 * (0.7 + (1.0f - catchFlash) * 0.9)), 22,
                    WHITE, NAIL, 0.24f * catchFlash * fade, 0.0f);
        }
    }

    /** The ground ring: a bright chase walking around it, fading in after the
     *  catch and out after emptyTick. */
    private void drawRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (ring[0] == null) return;
        float in = clamp01((t - catchTick) / 4.0f);
        // The fade-out lasts the rest of the cast, but never less than 3 ticks, so it still shows
        // when emptyTick falls on the last tick.
        float out = t < emptyTick ? 1.0f : clamp01(1.0f - (t - emptyTick) / Math.max(3.0f, duration - emptyTick));
        float alpha = 0.34f * in * out * fade;
        if (alpha <= 0.02f) return;
        float w = (float) (memoReach * 0.045) * scale;
        // The chase moves 0.55 ring points per tick, so one full lap of 16 points takes about 29
        // ticks.
        double lead = (t - catchTick) * 0.55; // the chase advances over time
        for (int i = 0; i < RING_POINTS; i++) {
            Vec3 a = ring[i];
            Vec3 b = ring[(i + 1) % RING_POINTS];
            // Java's % can return a negative result, so adding RING_POINTS and taking the modulus
            // again keeps d in 0..16. A point is lit when it lies within 3 points of the lead, and
            // brightness falls off linearly over that distance.
            double d = ((i - lead) % RING_POINTS + RING_POINTS) % RING_POINTS;
            float lit = d < 3.0 ? 1.0f - (float) d / 3.0f : 0.0f;
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * (1.0f + lit * 0.8f),
                    FxGeometry.lerpColor(NAIL, WHITE, lit), alpha * (0.6f + 0.7f * lit));
        }
    }
}
