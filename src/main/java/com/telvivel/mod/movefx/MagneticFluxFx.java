package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Magnetic Flux: two poles form above and below the caster, field lines arc
 * between them one loop at a time, and iron filings rise from the ground to ride
 * the lines. Two pulses run up the loops and widen them, then the field snaps:
 * the filings are thrown off, a ring races out across the ground and the loops
 * keep breathing until the effect fades.
 */
final class MagneticFluxFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int CORE = 0xFFFFFDE8;
    private static final int VOLT = 0xFFFFE23A;
    private static final int AMBER = 0xFFFFB020;
    private static final int IRON = 0xFF6E7681;

    /** Nominal length in ticks that the beats below are scaled from. */
    private static final int NOMINAL = 48;
    private static final int POLES_N = 8;
    private static final int LINES_N = 20;
    private static final int FILINGS_N = 30;
    private static final int PULSE_TWO_N = 40;
    /** The snap that throws the filings off. */
    private static final int SNAP_N = 43;

    /** Field-line loops spaced around the axis. */
    private static final int LOOPS = 8;
    private static final int LOOP_POINTS = 13;
    private static final int FILINGS = 22;
    private static final int GROUND_SEGMENTS = 36;

    /** How far the north pole sits above the body, as a share of its reach. */
    private static final double POLE_LIFT = 0.42;
    /** How far the line bows out at the waist, as a share of the reach; also sizes the snap rings. */
    private static final double LOOP_BOW = 0.85;
    /** Each pulse widens the bow further. */
    private static final double LOOP_GAIN = 0.16;
    private static final double FIELD_LIFT = 0.06;
    private static final double DECAL_LIFT = 0.05;

    /** Ticks a pulse takes to sweep a loop; also the gap between the two pulses. */
    private static final float PULSE_RUN = 7f;

    private static final float GRIT_FALL = 0.003f;
    private static final float GRIT_DRAG = 0.93f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int polesEnd;
    private final int linesEnd;
    private final int filingsEnd;
    private final int[] pulseAt = new int[2];
    private final int snapAt;

    private final int[] filingLoop = new int[FILINGS];
    private final float[] filingAt = new float[FILINGS];
    private final float[] filingRate = new float[FILINGS];
    /** Set once a filing has been lifted onto a line. */
    private final boolean[] filingUp = new boolean[FILINGS];

    /** Poles and reach measured this tick. */
    private Vec3 southNow, northNow;
    private double reachNow;

    /** Decaying hum, pulse flash and snap strengths. */
    private float hum, pulseFlash, snap;
    private int pulsesDone;
    private boolean snapped;

    MagneticFluxFx(Entity user, Vec3 castPos, float scale, int durationTicks) {
        super(user, castPos, scale, durationTicks);
        // Each stage end is capped to leave room for the later stages and floored to keep order,
        // so even a short duration gives polesEnd < linesEnd < filingsEnd < pulseAt[1] < snapAt.
        // With duration 48 the beats land on 8, 20, 30, 40 and 43.
        polesEnd = Math.max(3, Math.min(duration - 16, beat(POLES_N)));
        linesEnd = Math.max(polesEnd + 8, Math.min(duration - 10, beat(LINES_N)));
        filingsEnd = Math.max(linesEnd + 3, Math.min(duration - 7, beat(FILINGS_N)));
        pulseAt[1] = Math.max(filingsEnd + 3, Math.min(duration - 4, beat(PULSE_TWO_N)));
        // The first pulse sits one PULSE_RUN (7 ticks) before the second, so with duration 48 it
        // fires at 33; on short durations it is pushed to just after the filings stage instead.
        pulseAt[0] = Math.max(filingsEnd + 1, pulseAt[1] - Math.round(PULSE_RUN));
        // The snap must follow the second pulse by at least two ticks so pulsesDone is 2 and the
        // bow has its full gain when the filings are thrown off.
        snapAt = Math.max(pulseAt[1] + 2, Math.min(duration - 2, beat(SNAP_N)));
        for (int i = 0; i < FILINGS; i++) {
            // Filings are dealt round-robin over the loops, so with 22 filings and 8 loops the
            // first six loops carry three and the rest two.
            filingLoop[i] = i % LOOPS;
            // Start positions stay below 0.8 so no filing begins at the north end of its loop.
            filingAt[i] = rnd.nextFloat() * 0.8f;
            filingRate[i] = 0.018f + rnd.nextFloat() * 0.022f;
        }
    }

    /** Scales a nominal tick to the actual duration. */
    private int beat(int nominalTicks) {
        // The multiply happens in int before the float divide, so a huge duration could overflow;
        // for normal values, duration 24 turns nominal tick 40 into 20.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    private AABB drawnBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double measureReach() {
        AABB b = drawnBody();
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate box would give zero reach and collapse every loop, ring and spark size, so
        // 1.0 is used instead.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        // The cached tick values are used once onTick has run; before that, each accessor measures
        // on demand so rendering never sees null or zero.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private Vec3 measureSouth() {
        Vec3 g = casterGround();
        return g.add(0, FIELD_LIFT, 0);
    }

    private Vec3 south() {
        return southNow != null ? southNow : measureSouth();
    }

    private Vec3 measureNorth() {
        AABB b = drawnBody();
        Vec3 s = south();
        // The north pole stays at least 0.6 reach above the south pole even when the body box is
        // low, so the axis never flattens.
        return new Vec3(s.x, Math.max(s.y + reach() * 0.6, b.maxY + reach() * POLE_LIFT), s.z);
    }

    private Vec3 north() {
        return northNow != null ? northNow : measureNorth();
    }

    private double axisHeight() {
        // Keeps the axis at least half a block tall for motes and the mid-height snap ring.
        return Math.max(0.5, north().y - south().y);
    }

    private float loopReveal(int loop, float t) {
        // Loops are born in order across the lines stage; with polesEnd 8 and linesEnd 20, loop 3
        // is born at 12.5 and takes 5.4 ticks to grow in.
        float born = polesEnd + (linesEnd - polesEnd) * (loop / (float) LOOPS);
        float grow = Math.max(2f, (linesEnd - polesEnd) * 0.45f);
        return clamp01((t - born) / grow);
    }

    /** Bow scale after the pulses so far. */
    private double gain() {
        return 1.0 + LOOP_GAIN * pulsesDone;
    }

    /** Point on loop {@code loop} at {@code params} in [0,1] from south to north, kept above the ground. */
    private Vec3 loopPoint(int loop, double params, float t) {
        Vec3 s = south();
        Vec3 n = north();
        // Eight loops at PI/4 steps fill the full circle; the small time term slowly turns the
        // whole field.
        double ang = loop * (Math.PI / 4) + t * 0.006;
        // The bow is zero at both poles and widest at params 0.5; each pulse adds 16% and the snap
        // briefly pulls it in by up to 35%.
        double bow = Math.sin(Math.PI * params) * reach() * LOOP_BOW * gain() * (1 - 0.35 * snap);
        Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(bow);
        Vec3 at = s.lerp(n, params).add(out);
        double floor = surfaceUnder(at.x, at.z, s.y) + DECAL_LIFT;
        // Points that would sink below the terrain are raised to just above it, so the loops hug
        // slopes instead of clipping into them.
        return (at.y < floor) ? new Vec3(at.x, floor, at.z) : at;
    }

    /** Brightness breathing once the field has snapped. */
    private float breath(float t) {
        return snapped ? 0.84f + 0.16f * (float) Math.sin(t * 0.12) : 1f;
    }

    /** Brightness of the pulse bands at loop position {@code params}; 0..1 by distance to the nearest pulse head. */
    private float pulseBand(double params, float t) {
        float best = 0;
        for (int p = 0; p < pulseAt.length; p++) {
            float head = (t - pulseAt[p]) / PULSE_RUN;
            // The head may run past 1 so the band fades off the north end instead of vanishing at
            // the tip.
            if (head < 0 || head > 1.35f) continue;
            float d = Math.abs((float) params - head);
            // A band is 0.16 of the loop on each side of the head and drops linearly, so 0.08 away
            // it is at half brightness.
            if (d < 0.16f) best = Math.max(best, 1f - d / 0.16f);
        }
        return best;
    }

    @Override
    protected void onTick() {
        // Poles and reach are measured once per tick so the render calls all draw against one
        // pose.
        southNow = measureSouth();
        northNow = measureNorth();
        reachNow = measureReach();
        hum *= 0.86f;
        pulseFlash *= 0.84f;
        // Snap strength only starts decaying after the snap, so it stays at its set value until
        // then.
        if (snapped) snap *= 0.90f;

        if (age == 1) {
            // At least six ticks are channelled even if the snap comes earlier.
            channelSelf(Math.max(6f, snapAt));
            sound(center(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.55f, 0.70f);
            sound(south(), SoundEvents.COPPER_BULB_TURN_ON, 0.40f, 0.60f);
        }

        // Only one act runs per tick; pulseAct keeps running after the snap for the rest of the
        // effect.
        if (age <= polesEnd) {
            polesAct();
        } else if (age <= linesEnd) {
            linesAct();
        } else if (age <= filingsEnd) {
            filingsAct();
        } else {
            pulseAct();
        }

        // Runs every tick, so filings keep moving through every stage once lifted.
        advanceFilings();
    }

    /** Poles form: clicking, and motes rising around the axis. */
    private void polesAct() {
        float k = clamp01(age / (float) polesEnd);
        hum = Math.max(hum, 0.4f + 0.5f * k);
        if (age % 2 == 0) {
            sound(center(), SoundEvents.SCULK_CLICKING, 0.16f, 0.85f + k * 0.6f);
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = reach() * (0.25 + rnd.nextDouble() * 0.2);
            Vec3 s = south();
            mote(new Vec3(s.x + Math.cos(a) * r,
                            s.y + rnd.nextDouble() * axisHeight(),
                            s.z + Math.sin(a) * r),
                    new Vec3(0, 0.05, 0), 12, 0.05f * scale, VOLT, AMBER, 0f, 0.96f);
        }
        if (age == polesEnd) {
            sound(north(), SoundEvents.COPPER_BULB_TURN_ON, 0.45f, 1.10f);
            sound(south(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.40f, 0.55f);
        }
    }

    /** The field lines appear one loop at a time, each growing from south to north. */
    private void linesAct() {
        for (int i = 0; i < LOOPS; i++) {
            float r = loopReveal(i, age);
            // Fires only on the first tick a loop becomes visible, which is one sound pair per
            // loop.
            if (r <= 0 || loopReveal(i, age - 1) > 0) continue;
            sound(south(), SoundEvents.COPPER_HIT, 0.28f, 0.75f + i * 0.06f);
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.20f, 0.70f + i * 0.055f);
        }
        if (age % 2 == 0) {
            int i = rnd.nextInt(LOOPS);
            float r = loopReveal(i, age);
            if (r > 0.05f) {
                Vec3 at = loopPoint(i, r * rnd.nextDouble(), age);
                mote(at, jitter(0.012), 12, 0.045f * scale, VOLT, CORE, 0f, 0.95f);
            }
        }
        if (age == linesEnd) {
            hum = 1f;
            sound(center(), SoundEvents.CONDUIT_ACTIVATE, 0.50f, 1.10f);
        }
    }

    /** Filings are drawn up onto the lines and start to scuttle along them. */
    private void filingsAct() {
        int span = Math.max(1, filingsEnd - linesEnd);
        for (int i = 0; i < FILINGS; i++) {
            if (filingUp[i]) continue;
            // Lifts are spread evenly over the filings stage with one filing per slot; the long
            // product avoids overflow.
            if (age != linesEnd + 1 + (int) ((long) span * i / FILINGS)) continue;
            filingUp[i] = true;
            Vec3 s = south();
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = reach() * (0.4 + rnd.nextDouble() * 0.9);
            Vec3 from = groundAt(s.x + Math.cos(a) * r, s.z + Math.sin(a) * r).add(0, DECAL_LIFT, 0);
            sound(from, SoundEvents.SAND_STEP, 0.18f, 1.20f + rnd.nextFloat() * 0.35f);
            for (int m = 0; m < 2; m++) {
                mote(from.add(jitter(0.1)),
                        new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0),
                        10, 0.04f * scale, IRON, VOLT, 0f, 0.95f);
            }
        }
        if (age % 4 == 0) sound(center(), SoundEvents.SCULK_CLICKING, 0.14f, 1.40f);
    }

    /** The two pulses, then the snap that throws the filings off the lines. */
    private void pulseAct() {
        for (int p = 0; p < pulseAt.length; p++) {
            if (age != pulseAt[p]) continue;
            pulsesDone = p + 1;
            pulseFlash = 1f;
            hum = 1f;
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.55f, 0.60f + p * 0.12f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.75f + p * 0.12f);
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.42f, 0.95f + p * 0.15f);
        }
        // Uses >= rather than == so the snap still happens if that exact tick is skipped.
        if (age >= snapAt && !snapped) {
            snapped = true;
            snap = 1f;
            sound(center(), SoundEvents.CONDUIT_ACTIVATE, 0.70f, 0.85f);
            sound(center(), SoundEvents.ANVIL_LAND, 0.55f, 0.90f);
            sound(south(), SoundEvents.WIND_CHARGE_BURST.value(), 0.50f, 1.25f);
            traumaNear(0.14f, 22.0);
            // Thrown filings become falling motes and stop being drawn on the lines.
            for (int i = 0; i < FILINGS; i++) {
                if (!filingUp[i]) continue;
                filingUp[i] = false;
                Vec3 at = loopPoint(filingLoop[i], filingAt[i], age);
                mote(at, jitter(0.05).add(0, 0.02, 0),
                        26 + rnd.nextInt(12), 0.05f * scale, IRON, AMBER, GRIT_FALL, GRIT_DRAG);
            }
        }
        if (snapped) {
            // Decays the ambient loop timer with age, so the hum recurs every 24 ticks after the
            // snap.
            if (age % 24 == 0) sound(center(), SoundEvents.BEACON_AMBIENT, 0.24f, 0.75f);
            if (age % 3 == 0) {
                int i = rnd.nextInt(LOOPS);
                mote(loopPoint(i, rnd.nextDouble(), age), jitter(0.01),
                        12, 0.04f * scale, VOLT, CORE, 0f, 0.96f);
            }
        }
    }

    /** Filings crawl their loop; a pulse sends them along faster. */
    private void advanceFilings() {
        for (int i = 0; i < FILINGS; i++) {
            if (!filingUp[i]) continue;
            // A fresh pulse more than doubles the speed (up to 2.6x), easing back as the flash
            // decays.
            filingAt[i] += filingRate[i] * (1f + 1.6f * pulseFlash);
            // Wraps a filing back to the south pole so it keeps cycling its loop.
            if (filingAt[i] > 1f) filingAt[i] -= 1f;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skips all drawing once the effect is nearly faded out.
        if (fade <= 0.03f) return;
        drawPoles(buffer, cam, camLeft, camUp, t);
        drawLoops(buffer, cam, camLeft, camUp, t);
        drawFilings(buffer, cam, camLeft, camUp, t);
        drawSnap(buffer, cam, camLeft, camUp, t);
    }

    /** A spark at the north pole and a ring at each pole. */
    private void drawPoles(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = (0.35f + 0.35f * hum + 0.4f * pulseFlash) * fade;
        if (a <= 0.02f) return;
        float r = (float) (reach() * 0.10) * scale;
        Vec3 s = south();
        Vec3 n = north();

        FxGeometry.spark(buffer, cam, camLeft, camUp, n.x, n.y, n.z, r, WHITE, VOLT, a);
        FxGeometry.ringDir(buffer, cam, s.x, s.y, s.z, UP, r * 2.2f, r * 0.45f, VOLT, a * 0.8f, 20);
        FxGeometry.ringDir(buffer, cam, n.x, n.y, n.z, UP, r * 1.6f, r * 0.35f, AMBER, a * 0.7f, 18);
    }

    /** Each revealed loop as a ribbon, with the pulse bands running up it. */
    private void drawLoops(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3[] path = new Vec3[LOOP_POINTS];
        float base = (0.30f + 0.22f * hum) * breath(t) * fade;
        for (int i = 0; i < LOOPS; i++) {
            float reveal = loopReveal(i, t);
            if (reveal <= 0.01f) continue;
            for (int j = 0; j < LOOP_POINTS; j++) {
                // Only the revealed share of the loop is sampled, so a loop grows from south to
                // north; at reveal 0.5 the thirteen points reach halfway.
                double k = reveal * j / (double) (LOOP_POINTS - 1);
                path[j] = loopPoint(i, k, t);
            }
            float w = (float) (reach() * 0.03) * scale;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, w, w * 0.7f,
                    VOLT, AMBER, base, base * 0.75f);
            // Bands use the same reveal-scaled positions as the path so they match the drawn
            // segments.
            for (int j = 0; j < LOOP_POINTS - 1; j++) {
                double k = reveal * j / (double) (LOOP_POINTS - 1);
                float band = pulseBand(k, t);
                if (band <= 0.05f) continue;
                FxGeometry.segment(buffer, cam, camLeft, camUp, path[j], path[j + 1],
                        w * (1.4f + 1.2f * band), WHITE, band * 0.75f * fade);
            }
        }
    }

    /** Filings riding the lines. */
    private void drawFilings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = (0.6f + 0.35f * pulseFlash) * fade;
        for (int i = 0; i < FILINGS; i++) {
            if (!filingUp[i]) continue;
            Vec3 at = loopPoint(filingLoop[i], filingAt[i], t);
            float r = (float) (reach() * 0.026) * scale;
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r, IRON, VOLT, a);
            // The short tail is clamped at the north end, so a filing near 1 draws an almost
            // zero-length segment.
            Vec3 ahead = loopPoint(filingLoop[i], Math.min(1.0, filingAt[i] + 0.03f), t);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, ahead, r * 0.9f, IRON, a * 0.8f);
        }
    }

    /** The snap: an expanding ring on the ground and a ring at mid-height. */
    private void drawSnap(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (snap <= 0.04f) return;
        Vec3 s = south();
        // The ground ring starts at 0.8 of the loop width and grows to 3.2 times it as snap decays
        // toward zero.
        double r = reach() * LOOP_BOW * gain() * (0.8 + 2.4 * (1f - snap));
        Vec3 prev = null;
        // Runs to GROUND_SEGMENTS inclusive so the last point meets the first and closes the ring.
        for (int i = 0; i <= GROUND_SEGMENTS; i++) {
            double ang = i * (Math.PI * 2 / GROUND_SEGMENTS);
            Vec3 p = groundAt(s.x + Math.cos(ang) * r, s.z + Math.sin(ang) * r).add(0, DECAL_LIFT, 0);
            if (prev != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p,
                        (float) (reach() * 0.055) * scale, WHITE, 0.45f * snap * fade);
            }
            prev = p;
        }
        Vec3 c = new Vec3(s.x, s.y + axisHeight() * 0.5, s.z);
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP,
                (float) (reach() * LOOP_BOW * gain() * (1.0 + 0.5 * (1f - snap))),
                (float) (reach() * 0.045) * scale, CORE, 0.40f * snap * fade, 28);
    }
}
