/*
 * Draws and sounds a sagging cord between the caster and a target, over a timeline scaled from a
 * nominal 44 ticks. Each tick, onTick refreshes the cached boxes and cord ends, measures how far
 * the cord may sag before it reaches the ground, and fires one-shot events through boolean
 * latches: the opening sound, the lean, the answering end, and the catch. Ticks past the catch
 * also run a few pulses and rebuild the ground rings. Rendering calls frameAt with the partial
 * tick first, so every draw in a frame reads the same boxes and ends. The cord, its beads and the
 * rings are all drawn from the shared cord(k, t) curve and the tick marks set up in the
 * constructor.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "Hold hands": a sagging cord offered from the caster's hand, answered from the
 * target's end, caught in the middle, then run by a few pulses while rings grow
 * on the ground under both.
 */
final class HoldHandsFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF, CREAM = 0xFFFFF8E4, PALE_GOLD = 0xFFFFEFB4, GOLD = 0xFFFFD866, UNTAKEN = 0xFF8B93A6;

    private static final int NOMINAL = 44;
    private static final int OFFER_END = 10;
    private static final int REACH_END = 22;
    private static final int CATCH_AT = 28;
    private static final int END_AT = 44;

    private static final int CORD_POINTS = 17;
    private static final double SAG = 0.13;     // the held line's belly, vs. span distance
    private static final double SLACK = 0.07;   // extra belly eased in after the catch
    private static final double BEAD_R = 0.14;
    private static final double BEAD_CLEAR = 1.6;
    private static final int PULSES = 3, PULSE_RUN = 5, PULSE_GAP = 4;
    private static final int RING_SIDES = 16;
    private static final double RING_LIFT = 0.05;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int offerEnd, reachEnd, catchAt, endAt, pulseRun, pulseGap;
    private Vec3[] nearRing, farRing;
    private float catchFlash;
    private boolean opened, leaned, answered, caught;
    /**
     * Starts at -1 so the first pulse index, 0, differs from it and plays its sound.
     */
    private int pulsesRun = -1;
    /**
     * Stays unlimited until the first onTick measures the ground, so cord points asked for before
     * then are not capped.
     */
    private double sagRoom = Double.MAX_VALUE;

    /**
     * The cache key is the time value; NaN never equals anything, so the first call always
     * recomputes.
     */
    private float memoT = Float.NaN;
    private AABB memoUser, memoTarget;
    private Vec3 memoNear, memoFar;

    HoldHandsFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each mark is scaled from its nominal tick and kept a minimum number of ticks after the
        // one before. For duration 22 this gives offerEnd 5, reachEnd 11, catchAt 14, endAt 21,
        // pulseRun 3 and pulseGap 2.
        this.offerEnd = Math.max(4, beat(OFFER_END));
        this.reachEnd = Math.max(offerEnd + 5, beat(REACH_END));
        this.catchAt = Math.max(reachEnd + 3, beat(CATCH_AT));
        // endAt is kept below duration where that still leaves at least 6 ticks after the catch.
        this.endAt = Math.max(catchAt + 6, Math.min(duration - 1, beat(END_AT)));
        this.pulseRun = Math.max(3, beat(PULSE_RUN));
        this.pulseGap = Math.max(2, beat(PULSE_GAP));
    }

    private int beat(int nominal) {
        // Rescales a nominal tick to this effect's duration, never below 1; for example beat(10)
        // with duration 22 is round(5.0) = 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        k = clamp01(k);
        // Smoothstep: 0 and 1 at the ends and 0.5 at k = 0.5, with zero slope at both ends.
        return k * k * (3 - 2 * k);
    }

    private void frameAt(float t) {
        // Skips the work when called again for the same time, such as the several calls made
        // during one render frame.
        if (t == memoT && memoUser != null) return;
        memoT = t;
        AABB u = posedUserBox();
        // With no posed box, uses a 1.2-wide box reaching from 1.4 below the source to 0.3 above
        // it.
        memoUser = u != null ? u : new AABB(source.subtract(0.6, 1.4, 0.6), source.add(0.6, 0.3, 0.6));
        AABB v = posedTargetBox();
        memoTarget = v != null ? v : targetBox;
        // The cached ends are cleared because they depend on the boxes that were just replaced.
        memoNear = null;
        memoFar = null;
    }

    private AABB userShell() {
        // Fills the cache with the current tick if nothing has set it yet.
        if (memoUser == null) frameAt(age);
        return memoUser;
    }

    private AABB allyShell() {
        if (memoTarget == null) frameAt(age);
        return memoTarget;
    }

    private double gauge() {
        AABB b = userShell();
        // The largest side of the box, floored at 0.1, is the size unit for beads, widths and ring
        // radii.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double allyGauge() {
        AABB b = allyShell();
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Bead size for both ends, measured from the caster's own box. */
    private float beadRadius() {
        return (float) (gauge() * BEAD_R) * scale;
    }

    /** Horizontal direction from the caster toward the target. */
    private Vec3 lay() {
        Vec3 d = new Vec3(targetCenter.x - userShell().getCenter().x, 0, targetCenter.z - userShell().getCenter().z);
        // If caster and target stand at the same horizontal spot, falls back to the horizontal
        // part of the effect's direction.
        return d.lengthSqr() > 1.0e-6 ? d.normalize() : new Vec3(dir.x, 0, dir.z).normalize();
    }

    private Vec3 nearEnd() {
        if (memoNear != null) return memoNear;
        AABB b = userShell();
        Vec3 c = b.getCenter();
        // Pushes the point out past half the box's wider side plus 1.6 bead radii, so the bead
        // sits clear of the body.
        double out = Math.max(b.getXsize(), b.getZsize()) * 0.5 + beadRadius() * BEAD_CLEAR;
        // Taken at 58% of the box height, then passed through mainHand.
        Vec3 chestFront = new Vec3(c.x, b.minY + b.getYsize() * 0.58, c.z).add(lay().scale(out));
        memoNear = mainHand(chestFront);
        return memoNear;
    }

    private Vec3 farEnd() {
        if (memoFar != null) return memoFar;
        AABB b = allyShell();
        Vec3 c = b.getCenter();
        double out = Math.max(b.getXsize(), b.getZsize()) * 0.5 + beadRadius() * BEAD_CLEAR;
        // Same height rule on the target's box, but moved back toward the caster.
        memoFar = new Vec3(c.x, b.minY + b.getYsize() * 0.58, c.z).subtract(lay().scale(out));
        return memoFar;
    }

    private double sagAt(float t) {
        // Sag factor is 0.13 until the catch, then eases up to 0.20 by endAt.
        double extra = t <= catchAt ? 0 : SLACK * ease((t - catchAt) / Math.max(1, endAt - catchAt));
        return SAG + extra;
    }

    /** Point at fraction k along the line, sagging by its span times sagAt, capped by the room above the ground. */
    private Vec3 cord(double k, float t) {
        Vec3 a = nearEnd(), b = farEnd();
        double hang = Math.min(a.distanceTo(b) * sagAt(t), sagRoom);
        // A sine belly: zero at both ends and deepest at the middle. With a span of 4 and factor
        // 0.13, the hang is 0.52, so k = 0.5 drops 0.52 and k = 0.25 drops about 0.37.
        double drop = hang * Math.sin(Math.PI * clamp01((float) k));
        return a.add(b.subtract(a).scale(k)).subtract(0, drop, 0);
    }

    /** Fraction of the line drawn out from the caster's end. */
    private double nearRun(float t) {
        // Starts at t = 2 and reaches half the line by t = 2 + offerEnd.
        return 0.5 * ease((t - 2) / Math.max(1, offerEnd));
    }

    /** Fraction of the line drawn in from the target's end; each side covers at most half. */
    private double farRun(float t) {
        if (t < offerEnd) return 0;
        // Reaches half exactly at catchAt, so the two halves meet in the middle at the catch.
        return 0.5 * ease((t - offerEnd) / Math.max(1, catchAt - offerEnd));
    }

    /**
     * Position of the travelling pulse along the line, alternating direction with
     * each pulse. -1 when no pulse is running.
     */
    private double pulseK(float t) {
        if (t < catchAt) return -1;
        float since = t - catchAt;
        // Each pulse takes pulseRun ticks and is followed by pulseGap quiet ticks. With run 3 and
        // gap 2, since = 6 gives index 1 and within 0.33, which eases to 0.26 and, reversed for an
        // odd index, gives 0.74.
        int step = pulseRun + pulseGap;
        int index = (int) (since / step);
        if (index >= PULSES) return -1;
        float within = (since - index * step) / pulseRun;
        // Inside the gap after a pulse, so none is shown.
        if (within > 1) return -1;
        double k = ease(within);
        return index % 2 == 0 ? k : 1 - k;
    }

    private Vec3[] ring(Vec3 at, double radius) {
        Vec3[] pts = new Vec3[CORD_POINTS];
        // Runs RING_SIDES + 1 times so the last point comes back to the first angle and closes the
        // loop. The array length CORD_POINTS equals that count of 17.
        for (int i = 0; i <= RING_SIDES; i++) {
            // The half-step offset turns the polygon so that no vertex sits on the axis.
            double a = (Math.PI * 2 / RING_SIDES) * i + Math.PI / RING_SIDES;
            pts[i] = groundAt(at.x + Math.cos(a) * radius, at.z + Math.sin(a) * radius).add(0, RING_LIFT, 0);
        }
        return pts;
    }

    @Override
    protected void onTick() {
        frameAt(age);
        // how far the cord may sag before it would dip into the ground between the ends
        Vec3 held = nearEnd(), taken = farEnd();
        // Lowest end height minus the ground under the midpoint minus a bead radius, floored at 0,
        // so the belly stays above the ground.
        sagRoom = Math.max(0, Math.min(held.y, taken.y)
                - groundAt((held.x + taken.x) * 0.5, (held.z + taken.z) * 0.5).y - beadRadius());

        if (!opened) {
            opened = true;
            sound(nearEnd(), SoundEvents.WOOL_PLACE, 0.26f, 1.15f);
            sound(nearEnd(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.3f, 1.3f);
        }

        // ---- the offered end, until the target answers
        if (age <= offerEnd) {
            Vec3 at = nearEnd();
            mote(at.add(jitter(beadRadius() * 0.7)),
                    new Vec3(0, 0.014 + rnd.nextDouble() * 0.012, 0).add(jitter(0.008)),
                    12 + rnd.nextInt(6), 0.034f * scale, CREAM, PALE_GOLD, 0.0f, 0.95f);
            // Sounds every third tick, and the pitch rises 0.035 per tick.
            if (age % 3 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.09f, 1.2f + age * 0.035f);
        }

        // ---- lean in once, spread over the wait for the catch
        if (age >= offerEnd && !leaned) {
            leaned = true;
            // The sway lasts the gap to the catch divided by 1.2, at least 4 ticks.
            swaySelf(1, Math.max(4f, (catchAt - offerEnd) / 1.2f));
        }

        // ---- the target's end answers
        if (age >= offerEnd && !answered) {
            answered = true;
            Vec3 at = farEnd();
            sound(at, SoundEvents.NOTE_BLOCK_HARP.value(), 0.28f, 1.05f);
            sound(at, SoundEvents.WOOL_PLACE, 0.22f, 1.35f);
            for (int k = 0; k < 8; k++) {
                mote(at.add(jitter(beadRadius() * 0.8)),
                        jitter(0.02).add(0, 0.016, 0),
                        14 + rnd.nextInt(8), 0.036f * scale, CREAM, PALE_GOLD, 0.0f, 0.95f);
            }
        }

        // ---- their end travels to meet it
        if (age > offerEnd && age < catchAt) {
            // The far bead rides the cord at the front of the target's drawn half.
            Vec3 at = cord(1 - farRun(age), age);
            mote(at.add(jitter(beadRadius() * 0.5)),
                    new Vec3(0, -0.008 - rnd.nextDouble() * 0.008, 0).add(jitter(0.01)),
                    10 + rnd.nextInt(6), 0.032f * scale, PALE_GOLD, CREAM, 0.0006f, 0.94f);
        }

        // ---- the catch: hands closed on it
        if (age >= catchAt && !caught) {
            caught = true;
            catchFlash = 1.0f;
            Vec3 mid = cord(0.5, age);
            sound(mid, SoundEvents.ALLAY_ITEM_GIVEN, 0.45f, 1.2f);
            sound(mid, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 1.45f);
            sound(mid, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.3f, 1.1f);
            for (int k = 0; k < 18; k++) {
                Vec3 out = jitter(1);
                // A zero jitter cannot be normalized, so it is replaced with straight up.
                if (out.lengthSqr() < 1.0e-6) out = UP;
                out = out.normalize();
                mote(mid.add(out.scale(beadRadius() * 0.5)),
                        out.scale(0.03 + rnd.nextDouble() * 0.035).add(0, 0.012, 0),
                        16 + rnd.nextInt(10), 0.042f * scale, GOLD, WHITE, 0.001f, 0.94f);
            }
        }

        // ---- pulses running along the line
        double pk = pulseK(age);
        if (pk >= 0) {
            Vec3 at = cord(pk, age);
            for (int k = 0; k < 2; k++) {
                mote(at.add(jitter(beadRadius() * 0.4)),
                        new Vec3(0, -0.01 - rnd.nextDouble() * 0.01, 0).add(jitter(0.012)),
                        10 + rnd.nextInt(6), 0.038f * scale, WHITE, GOLD, 0.0008f, 0.93f);
            }
            // The index is worked out again here only for the sound. It is capped at PULSES - 1,
            // and the sound plays once per new index, with pitch rising 0.18 per pulse.
            int index = Math.min(PULSES - 1, (int) ((float) (age - catchAt) / (pulseRun + pulseGap)));
            if (index != pulsesRun) {
                pulsesRun = index;
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.3f + index * 0.18f);
            }
        }

        // ---- ground rings under caster and target, growing after the catch
        if (age >= catchAt) {
            // Ring radius grows from 0.28 to 0.52 of the matching box's largest side between
            // catchAt and endAt.
            double grow = ease((float) (age - catchAt) / Math.max(1, endAt - catchAt));
            Vec3 a = casterGround(), b = groundAt(targetCenter.x, targetCenter.z);
            nearRing = ring(a, gauge() * (0.28 + 0.24 * grow));
            farRing = ring(b, allyGauge() * (0.28 + 0.24 * grow));
        }

        if (age == endAt) sound(casterGround(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.22f, 1.75f);

        // Decays by 0.86 each tick, starting on the catch tick itself. It falls under the 0.03
        // draw threshold about 24 ticks later.
        catchFlash *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        drawCord(buf, cam, camLeft, camUp, t);
        drawBeads(buf, cam, camLeft, camUp, t);
        drawRings(buf, cam, camLeft, camUp, t);
    }

    private void drawCord(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Ramps from 0 to 1 over the five ticks before endAt; it fades the cord and narrows it to
        // 45% of its width.
        float gone = t <= endAt - 5 ? 0f : clamp01((t - (endAt - 5)) / 5f);
        float alpha = (1 - gone) * fade;
        if (alpha <= 0.02f) return;
        float w = (float) (gauge() * 0.045) * scale * (1 - 0.55f * gone);

        if (t < catchAt) {
            // before the catch: each end drawn out along its own half of the line
            double near = nearRun(t);
            if (near > 0.01) drawRun(buf, cam, camLeft, camUp, t, 0, near, w, CREAM, PALE_GOLD, 0.48f * alpha);
            double far = farRun(t);
            // The target's half is drawn from 1 - far to 1, narrower, dimmer and untaken-grey.
            if (far > 0.01) drawRun(buf, cam, camLeft, camUp, t, 1 - far, 1, w * 0.85f, UNTAKEN, CREAM, 0.34f * alpha);
            return;
        }

        // after the catch: the whole cord, warming to gold with a white core
        float held = ease((t - catchAt) / 4f);
        int tone = FxGeometry.lerpColor(CREAM, GOLD, 0.35f + 0.35f * held);
        drawRun(buf, cam, camLeft, camUp, t, 0, 1, w * (1 + 0.35f * held), tone, WHITE, 0.55f * alpha);
        Vec3[] core = new Vec3[CORD_POINTS];
        // A thin white core is laid over the same curve, sampled at 17 even fractions.
        for (int i = 0; i < CORD_POINTS; i++) core[i] = cord(i / (double) (CORD_POINTS - 1), t);
        FxGeometry.ribbon(buf, cam, camLeft, camUp, core, w * 0.4f, w * 0.4f, WHITE, WHITE, 0.42f * alpha * held, 0.42f * alpha * held);

        // the travelling pulse, a bright bead and its wake
        double pk = pulseK(t);
        if (pk >= 0) {
            Vec3 at = cord(pk, t);
            FxGeometry.spark(buf, cam, camLeft, camUp, at.x, at.y, at.z, beadRadius() * 0.75f, WHITE, GOLD, 0.7f * alpha);
            // The wake covers 0.1 either side of the pulse, clamped to the line.
            double back = Math.max(0, Math.min(1, pk - 0.1)), fwd = Math.max(0, Math.min(1, pk + 0.1));
            drawRun(buf, cam, camLeft, camUp, t, Math.min(back, fwd), Math.max(back, fwd), w * 1.5f, WHITE, GOLD, 0.45f * alpha);
        }
    }

    /** Draws the stretch of the line between fractions k0 and k1, following the cord's sag. */
    private void drawRun(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t, double k0, double k1, float width, int glow, int core, float alpha) {
        // Stretches that are almost empty are skipped, because they would give no visible ribbon.
        if (k1 - k0 < 1.0e-4) return;
        Vec3[] pts = new Vec3[CORD_POINTS];
        for (int i = 0; i < CORD_POINTS; i++) {
            // The 17 samples are spread evenly across [k0, k1], so the run always follows the
            // current sag.
            pts[i] = cord(k0 + (k1 - k0) * (i / (double) (CORD_POINTS - 1)), t);
        }
        FxGeometry.ribbon(buf, cam, camLeft, camUp, pts, width, width, glow, core, alpha, alpha * 0.7f);
    }

    private void drawBeads(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float gone = t <= endAt - 5 ? 0f : clamp01((t - (endAt - 5)) / 5f);
        float r = beadRadius();

        // the caster's offered end
        float nearA = ease((t - 1) / 3f) * (1 - gone) * fade;
        if (nearA > 0.02f) {
            Vec3 a = nearEnd();
            FxGeometry.spark(buf, cam, camLeft, camUp, a.x, a.y, a.z, r, WHITE, PALE_GOLD, 0.65f * nearA);
            FxGeometry.ringDir(buf, cam, a.x, a.y, a.z, lay(), r * 1.25f, 0.04f * scale, GOLD, 0.45f * nearA, 14);
        }

        // their end — untaken until taken
        float farA = ease((t - offerEnd) / 4f) * (1 - gone) * fade;
        if (farA > 0.02f) {
            Vec3 b = farEnd();
            // The ring around the target's bead stays grey until catchAt and then turns gold.
            int tone = t < catchAt ? UNTAKEN : GOLD;
            FxGeometry.spark(buf, cam, camLeft, camUp, b.x, b.y, b.z, r, WHITE, PALE_GOLD, 0.6f * farA);
            FxGeometry.ringDir(buf, cam, b.x, b.y, b.z, lay(), r * 1.25f, 0.04f * scale, tone, 0.42f * farA, 14);
        }

        // the catch: a ring and glints spreading from the middle of the cord
        if (catchFlash > 0.03f) {
            Vec3 mid = cord(0.5, t);
            // As the flash decays, the burst spreads from 1.8 to 4.4 bead radii and fades with it.
            FxGeometry.starBurst(buf, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                    r * (1.8f + (1 - catchFlash) * 2.6f), r * 0.45f, 6, GOLD, WHITE,
                    0.32f * catchFlash * fade, t * 0.18f);
            FxGeometry.ringDir(buf, cam, mid.x, mid.y, mid.z, lay(), r * (1.1f + (1 - catchFlash) * 2.8f),
                    0.05f * scale, PALE_GOLD, 0.4f * catchFlash * fade, 18);
        }
    }

    private void drawRings(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The rings are built only from the catch on, and stay null before the first tick after
        // it.
        if (t < catchAt) return;
        float k = clamp01((t - catchAt) / Math.max(1, endAt - catchAt));
        // Alpha falls from 0.5 to 0.2 and width from 0.13 to 0.08 (times scale) between catchAt
        // and endAt.
        float alpha = (0.2f + 0.3f * (1 - k)) * fade;
        if (alpha <= 0.02f) return;
        float w = (0.08f + 0.05f * (1 - k)) * scale;
        if (nearRing != null) FxGeometry.ribbon(buf, cam, camLeft, camUp, nearRing, w, w, PALE_GOLD, GOLD, alpha, alpha * 0.6f);
        if (farRing != null) FxGeometry.ribbon(buf, cam, camLeft, camUp, farRing, w, w, PALE_GOLD, GOLD, alpha, alpha * 0.6f);
    }
}
