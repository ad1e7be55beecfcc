package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Telekinesis: three rings close round the target, seize it and lift it off
 * the floor over a glyph and a beam of force.
 */
final class TelekinesisFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFF0FF;
    private static final int PINK = 0xFFFF7ED8;
    private static final int MAGENTA = 0xFFD84BFF;
    private static final int VIOLET = 0xFF8A5CFF;
    private static final int DEEP = 0xFF4A1F8C;
    private static final int GRIT = 0xFF4A4038;

    // beats @ 52
    private static final int NOMINAL = 52;
    private static final int FOCUS_N = 13;
    private static final int GRIP_N = 17;
    private static final int LIFT_N = 23;
    private static final int HOLD_N = 33;
    private static final int END_N = 50;

    private static final int HOOPS = 3;
    private static final double[] HOOP_SEAT = {0.20, 0.52, 0.84};
    private static final double HOOP_OPEN = 2.40;     // open radius as gripped radius ×
    private static final double HOOP_CLEAR = 1.42;    // gripped radius as girth ×
    private static final double HOOP_TILT = 22.0;     // full tilt, degrees
    private static final double HOOP_PRECESS = 0.031; // per tick

    private static final int HOOP_SEGS = 26;
    private static final double GLYPH_SHARE = 0.85;
    private static final int GLYPH_SIDES = 6;
    private static final double GLYPH_TURN = 0.022;
    private static final double DECAL_LIFT = 0.05;

    private static final float LIFT_SWELL = 9f;
    private static final int GRIT_COUNT = 22;
    private static final float GRIT_FALL = 0.0026f;
    private static final float GRIT_DRAG = 0.93f;

    private static final int PULSE_GAP = 7;
    private static final float PULSE_RUN = 6f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 SIDE_REF = new Vec3(1, 0, 0);

    private final int focusEnd;
    private final int gripTick;
    private final int liftTick;
    private final int holdTick;
    private final int endTick;

    private boolean founded;
    private Vec3 anchor = Vec3.ZERO;  // where the glyph stands, pinned once founded
    private int anchorTick = Integer.MIN_VALUE;
    private Vec3 anchorSeat;
    private float gripFlash;
    private float liftFlash;
    private int lastPulse = Integer.MIN_VALUE;

    /** Drawn bounds memoised per frame time. */
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoReach;
    private double memoGirth;

    TelekinesisFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.focusEnd = Math.max(4, beat(FOCUS_N));
        this.gripTick = Math.max(focusEnd + 1, beat(GRIP_N));
        this.liftTick = Math.max(gripTick + 3, beat(LIFT_N));
        this.holdTick = Math.max(liftTick + 4, beat(HOLD_N));
        // The phase ticks are kept strictly increasing even when scaling would collapse them: each
        // is at least a fixed gap past the one before. Only endTick is capped at duration - 1, so
        // for very short durations endTick can fall at or before holdTick and the HOLD window may
        // be empty.
        this.endTick = Math.min(duration - 1, Math.max(holdTick + 4, beat(END_N)));
    }

    private int beat(int nominal) {
        // Scales a tick given on the 52-tick reference timeline to this effect's duration, never
        // below 1. With duration 26, beat(23) is round(11.5) = 12.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static float ease(float k) {
        k = clamp01(k);
        return k * k * (3f - 2f * k);
    }

    /** Memoise the drawn bounds for time t. */
    private void frameAt(float t) {
        // Both the tick layer (integer age) and the render layer (partial t) call this; the cache
        // is keyed on exact t, so several draw helpers in one frame share a single posedTargetBox
        // lookup.
        if (t == memoT && memoBox != null) return;
        memoT = t;
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : targetBox;
        // Reach is the largest box extent and girth half the wider horizontal extent, floored so a
        // tiny or degenerate box still yields visible rings.
        memoReach = Math.max(0.12, Math.max(memoBox.getYsize(),
                Math.max(memoBox.getXsize(), memoBox.getZsize())));
        memoGirth = Math.max(0.06,
                Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5);
    }

    /** The target's box exactly as it is drawn this frame. */
    private AABB drawn(float t) {
        frameAt(t);
        return memoBox;
    }

    private double reach(float t) {
        frameAt(t);
        return memoReach;
    }

    private double girth(float t) {
        frameAt(t);
        return memoGirth;
    }

    // ---------------------------------------------------------------- timeline

    /** 0→1 across GRIP: the hoops closing in to snatch. */
    private float grip(float t) {
        // The divisor is at least 1, so equal focusEnd and gripTick give a hard step rather than a
        // division by zero.
        return ease((t - focusEnd) / Math.max(1, gripTick - focusEnd));
    }

    /** 0→1 across LIFT: the ring swelling taut as it takes the weight. */
    private float lift(float t) {
        // Unlike grip, the swell runs for a fixed 9 ticks from liftTick regardless of duration.
        return ease((t - liftTick) / LIFT_SWELL);
    }

    // ----------------------------------------------------------------- anchors

    private Vec3 anchor(float t) {
        // Once founded, the glyph stays where it was at the grip tick even if the target moves or
        // is lifted.
        if (founded) return anchor;
        int now = (int) t;
        // Before founding, the floor is probed at most once per whole tick, so partial-tick frames
        // reuse the last seat.
        if (anchorSeat == null || now != anchorTick) {
            anchorTick = now;
            AABB b = drawn(t);
            Vec3 c = b.getCenter();
            // DECAL_LIFT raises the glyph slightly off the surface so it does not sit exactly on
            // the floor.
            double y = surfaceUnder(c.x, c.z, b.minY) + DECAL_LIFT;
            anchorSeat = new Vec3(c.x, y, c.z);
        }
        return anchorSeat;
    }

    /** Centre of hoop i: at its seat fraction up the drawn body. */
    private Vec3 hoopAt(int i, float t) {
        AABB b = drawn(t);
        Vec3 c = b.getCenter();
        return new Vec3(c.x, b.minY + b.getYsize() * HOOP_SEAT[i], c.z);
    }

    /** A hoop's axis: tilted away from vertical and precessing slowly round
     *  the target. The tilt is scaled by `lift`, so the hoops stay level
     *  until they are holding it. Precession also makes the depth cueing
     *  move, which keeps three tilted rings reading as three rings. */
    private Vec3 hoopAxis(int i, float t) {
        // Tilt is zero until lift starts, so the hoops stay level through the grip.
        double tilt = Math.toRadians(HOOP_TILT) * lift(t);
        // Each hoop is offset a third of a turn, so the three axes lean in different directions.
        double turn = t * HOOP_PRECESS + i * (2 * Math.PI / HOOPS);
        Vec3 side = new Vec3(Math.cos(turn), 0, Math.sin(turn));
        Vec3 out = UP.scale(Math.cos(tilt)).add(side.scale(Math.sin(tilt)));
        return out.normalize();
    }

    /** Radius of a hoop: open while it reaches out, closed in on the body as
     *  it takes hold; the middle hoop is the widest. */
    private float hoopRadius(int i, float t) {
        // The clearance radius keeps hoops off thin bodies by using a fifth of reach when that
        // exceeds the girth-based radius.
        double clear = Math.max(girth(t) * HOOP_CLEAR, reach(t) * 0.2);
        double open = clear * HOOP_OPEN;
        // Blends from open (2.4× clearance) to clearance as grip goes 0→1.
        double r = open + (clear - open) * grip(t);
        // Seats at 0.20 and 0.84 give about 0.73 × sin(π·seat)-shaped scaling; the middle seat
        // 0.52 gives nearly 1.0, so the middle hoop is widest.
        double waist = 0.72 + 0.28 * Math.sin(Math.PI * HOOP_SEAT[i]);
        return (float) (r * waist);
    }

    private Vec3 underBody(float t) {
        AABB b = drawn(t);
        Vec3 c = b.getCenter();
        return new Vec3(c.x, b.minY, c.z);
    }

    // --------------------------------------------------------------- sim layer

    @Override
    protected void onTick() {
        // Refreshes the memo at the integer age so tick-side geometry uses the box at this tick.
        frameAt(age);

        if (age == 1) {
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.55f, 1.25f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.40f, 0.70f);
        }

        // FOCUS + GRIP: force draws out of the caster and motes gather round the target
        if (age <= gripTick) {
            // gripTick is floored at 1 for the divisor; the caster's gather rises linearly to full
            // by the grip tick.
            gatherSelf(Math.min(1f, (float) age / Math.max(1, gripTick)));
            double r = reach(age);
            for (int i = 0; i < 4; i++) {
                Vec3 to = onTargetBody();
                // drawn in from a shell around the creature, so it visibly closes
                double a = rnd.nextDouble() * Math.PI * 2;
                double out = r * (0.8 + rnd.nextDouble() * 0.6);
                // The vertical offset is biased upward (−0.35 to +0.65 of the range) so more motes
                // come from above than below.
                Vec3 from = to.add(Math.cos(a) * out,
                        (rnd.nextDouble() - 0.35) * r * 0.55, Math.sin(a) * out);
                Vec3 vel = to.subtract(from).scale(0.14).add(jitter(0.01));
                mote(from, vel, 8 + rnd.nextInt(5), 0.042f * scale, WHITE, VIOLET, 0f, 0.94f);
            }
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(),
                        0.22f, 0.90f + age * 0.035f);
            }
        }

        // SEIZE — the hoops close and take hold
        if (age == gripTick) {
            // The anchor must be fixed before founded is set: anchor(age) only probes the floor
            // while founded is false.
            anchor = anchor(age);
            founded = true;
            gripFlash = 1f;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.70f, 0.62f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 0.94f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.42f, 1.25f);
            sound(targetCenter, SoundEvents.BEACON_POWER_SELECT, 0.50f, 1.40f);
            traumaNear(0.06f, 18);

            for (int k = 0; k < 18; k++) {
                Vec3 at = onTargetBody();
                // a burst outward from the body: they have taken hold
                Vec3 vel = at.subtract(drawn(age).getCenter()).normalize()
                        .scale(0.05).add(jitter(0.02));
                mote(at, vel, 12 + rnd.nextInt(8), 0.045f * scale, PINK, MAGENTA, 0f, 0.93f);
            }
        }

        // LIFT — the target is raised
        if (age == liftTick) {
            liftFlash = 1f;
            // The lift runs until endTick but never fewer than 6 ticks.
            liftTarget(Math.max(6, endTick - liftTick));
            // Sounds are played at the glyph anchor, not the target, which has started to rise.
            sound(anchor, SoundEvents.BEACON_ACTIVATE, 0.55f, 1.45f);
            sound(anchor, SoundEvents.AMETHYST_BLOCK_CHIME, 0.42f, 0.90f);
            sound(anchor, SoundEvents.SAND_BREAK, 0.45f, 0.75f);
            sound(anchor, SoundEvents.WIND_CHARGE_BURST.value(), 0.35f, 0.72f);
            traumaNear(0.09f, 20);

            // grit kicked up and outward from the ground round the anchor
            double r = Math.max(girth(age) * 1.5, reach(age) * 0.35);
            for (int k = 0; k < GRIT_COUNT; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double out = r * (0.25 + rnd.nextDouble() * 0.85);
                Vec3 from = groundAt(anchor.x + Math.cos(a) * out, anchor.z + Math.sin(a) * out);
                Vec3 vel = new Vec3(Math.cos(a) * 0.018, 0.075 + rnd.nextDouble() * 0.055,
                        Math.sin(a) * 0.018);
                puff(from.add(0, 0.06, 0), vel, 22 + rnd.nextInt(12), 0.15f * scale,
                        0.016f, GRIT, 0.26f, GRIT_FALL, GRIT_DRAG);
                mote(from.add(0, 0.08, 0),
                        new Vec3(Math.cos(a) * 0.022, 0.09 + rnd.nextDouble() * 0.06, Math.sin(a) * 0.022),
                        20 + rnd.nextInt(12), 0.038f * scale, VIOLET, DEEP, GRIT_FALL, GRIT_DRAG);
            }
        }

        // HOLD — the column stands and pulses at a steady beat
        if (age > liftTick && age < endTick) {
            // lastPulse starts at Integer.MIN_VALUE; age minus it overflows to a negative value,
            // so the subtraction form alone would not fire the first pulse. The unset marker is
            // therefore tested on its own.
            if (lastPulse == Integer.MIN_VALUE || age - lastPulse >= PULSE_GAP) {
                lastPulse = age;
                sound(targetCenter, SoundEvents.NOTE_BLOCK_HARP.value(),
                        0.24f, 1.10f + rnd.nextFloat() * 0.25f);
            }
            if (age % 2 == 0) {
                // sparks running round each hoop
                for (int i = 0; i < HOOPS; i++) {
                    float hr = hoopRadius(i, age);
                    Vec3 c = hoopAt(i, age);
                    Vec3 axis = hoopAxis(i, age);
                    double a = age * 0.22 + i * 2.1;
                    // Each spark is placed on its hoop's tilted plane, so it follows the same ring
                    // that is drawn.
                    Vec3[] frame = planeOf(axis);
                    Vec3 at = c.add(frame[0].scale(Math.cos(a) * hr))
                            .add(frame[1].scale(Math.sin(a) * hr));
                    mote(at, jitter(0.01), 9 + rnd.nextInt(5), 0.036f * scale,
                            WHITE, MAGENTA, 0f, 0.95f);
                }
            }
        }

        if (age == endTick) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.30f, 0.62f);
        }

        gripFlash *= 0.84f;
        liftFlash *= 0.90f;
    }

    /** An orthonormal frame for a plane with the given normal. */
    private static Vec3[] planeOf(Vec3 axis) {
        Vec3 u = axis.cross(SIDE_REF);
        // When the axis is parallel to SIDE_REF the cross product vanishes; any fallback vector
        // keeps the frame defined.
        if (u.lengthSqr() < 1.0E-9) u = SIDE_REF;
        u = u.normalize();
        return new Vec3[]{u, axis.cross(u).normalize()};
    }

    // -------------------------------------------------------------- view layer

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        // Draw order runs floor glyph, column, hoops, then flares.
        drawGlyph(buffer, cam, t);
        drawColumn(buffer, cam, t);
        drawHoops(buffer, cam, t);
        drawGrip(buffer, cam, camLeft, camUp, t);
    }

    private void drawGlyph(VertexConsumer buffer, Vec3 cam, float t) {
        // The glyph fades in across FOCUS, independent of grip.
        float open = ease(t / Math.max(1, focusEnd));
        float alpha = open * (0.45f + 0.30f * lift(t)) * fade;
        if (alpha <= 0.02f) return;
        Vec3 g = anchor(t);
        float r = (float) Math.max(girth(t) * 1.6, reach(t) * GLYPH_SHARE * 0.5) * scale;

        // two hexagrams under the body; the inner one turns faster the other way
        FxGeometry.glyph(buffer, cam, g.x, g.y, g.z, r, GLYPH_SIDES,
                0.10f * scale, t * GLYPH_TURN, VIOLET, alpha, true);
        FxGeometry.glyph(buffer, cam, g.x, g.y, g.z, r * 0.58f, GLYPH_SIDES,
                0.06f * scale, -t * GLYPH_TURN * 1.8, MAGENTA, alpha * 0.8f, false);
        FxGeometry.ring(buffer, cam, g.x, g.y, g.z, r * 1.22f, 0.07f * scale,
                WHITE, alpha * 0.45f, 28);
    }

    /** The hold beam: a shaft of light from the floor up to the body. */
    private void drawColumn(VertexConsumer buffer, Vec3 cam, float t) {
        float k = lift(t);
        // After holdTick the column dims by up to 0.20 over 10 ticks.
        float alpha = k * (0.55f - 0.20f * ease((t - holdTick) / 10f)) * fade;
        if (alpha <= 0.02f) return;
        Vec3 g = anchor(t);
        Vec3 up = underBody(t);
        // No column is drawn until the body has risen at least 0.05 above the glyph.
        if (up.y - g.y < 0.05) return;

        // a tapered column — wide where it meets the floor — rather than a pole
        float rb = (float) (girth(t) * (0.95 - 0.35 * k)) * scale;
        float rt = (float) (girth(t) * (0.55 - 0.20 * k)) * scale;
        FxGeometry.cylinder(buffer, cam, g, up, rb, rt, 18,
                DEEP, MAGENTA, alpha * 0.40f, alpha * 0.65f);
        FxGeometry.cylinder(buffer, cam, g, up, rb * 0.35f, rt * 0.35f, 12,
                VIOLET, WHITE, alpha * 0.55f, alpha * 0.80f);

        // the beat, running up the column
        if (lastPulse != Integer.MIN_VALUE) {
            // Each pulse travels floor-to-body over PULSE_RUN ticks after the sim tick that
            // started it.
            float run = (t - lastPulse) / PULSE_RUN;
            if (run >= 0f && run <= 1f) {
                Vec3 at = g.add(up.subtract(g).scale(ease(run)));
                float pr = (float) (girth(t) * (1.05 - 0.45 * run)) * scale;
                FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, pr,
                        0.08f * scale, PINK, (1f - run) * 0.5f * alpha, 22);
            }
        }
    }

    private void drawHoops(VertexConsumer buffer, Vec3 cam, float t) {
        float g = grip(t);
        float alpha = g * fade;
        if (alpha <= 0.02f) return;
        for (int i = 0; i < HOOPS; i++) {
            Vec3 c = hoopAt(i, t);
            Vec3 axis = hoopAxis(i, t);
            float r = hoopRadius(i, t);

            // brightest right as they take hold
            float hot = alpha * (0.55f + 0.35f * gripFlash);
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis, r,
                    0.095f * scale, VIOLET, hot * 0.75f, HOOP_SEGS);
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis, r,
                    0.035f * scale, WHITE, hot, HOOP_SEGS);
            // a faint outer halo
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis, r * 1.10f,
                    0.03f * scale, MAGENTA, hot * 0.35f, HOOP_SEGS);
        }
    }

    private void drawGrip(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // the seizing flare — they take hold around the body
        if (gripFlash > 0.03f) {
            AABB b = drawn(t);
            Vec3 c = b.getCenter();
            float open = 1f - gripFlash;
            // Uses the same clearance radius as the hoops, so at full flash the flare matches the
            // closed hoops and then widens to about 2.9× as it fades.
            float r = (float) (Math.max(girth(t) * HOOP_CLEAR, reach(t) * 0.2)
                    * (1.0 + 1.9 * open)) * scale;
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, r,
                    0.16f * scale, PINK, 0.50f * gripFlash * fade, 28);

            FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                    c.x, b.maxY + reach(t) * 0.14, c.z,
                    (float) (reach(t) * 0.28) * gripFlash * scale, 0.07f * scale,
                    6, WHITE, MAGENTA, 0.30f * gripFlash * fade, t * 0.18f);
        }

        // the first lift — a ring and disc spreading from the anchor
        if (liftFlash > 0.03f) {
            Vec3 g = anchor(t);
            // open goes 0→1 as liftFlash decays by 0.90 per tick, so the ring and disc expand
            // while fading.
            float open = 1f - liftFlash;
            FxGeometry.ring(buffer, cam, g.x, g.y, g.z,
                    (float) (Math.max(girth(t) * 1.4, reach(t) * 0.35) * (0.7 + 2.4 * open)) * scale,
                    0.20f * scale, MAGENTA, 0.50f * liftFlash * fade, 30);
            FxGeometry.disc(buffer, cam, g, UP,
                    (float) (Math.max(girth(t) * 1.2, reach(t) * 0.3) * (0.5 + 1.2 * open)) * scale,
                    24, WHITE, DEEP, 0.28f * liftFlash * fade, 0f);
        }
    }
}
