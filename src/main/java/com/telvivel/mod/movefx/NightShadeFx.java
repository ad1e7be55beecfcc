package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Night Shade: a shadow rises beside the caster, walks up to the foe's doorstep and steps INSIDE them
 * while a black column fills their hull, then walks back the way it came, leaving footprints behind.
 */
final class NightShadeFx extends AbstractMoveFx {
    private static final int VOID_BLACK = 0xFF06060A;
    private static final int MURK = 0xFF14121B;
    private static final int BONE = 0xFFEDE7D6;

    private static final int NOMINAL = 48;
    private static final int RISE_END_N = 16;
    private static final int ENTER_N = 30;
    private static final int LEAVE_N = 40;
    private static final int STEPS = 6;        // footsteps walking in
    private static final int FILL_STEPS = 6;   // the darkness filling his box
    private static final int HOLD_TICKS = 4;
    private static final int DRAIN_STEPS = 3;  // the darkness draining back out
    private static final int MAX_PRINTS = 12;  // oldest prints drop off

    private static final int TRUNK_SIDES = 8;
    private static final int HEAD_RINGS = 2;
    private static final int HEAD_SIDES = 10;
    private static final int POOL_SIDES = 14;
    private static final int SHELL_SIDES = 12;

    private static final float HALF_PI = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final double groundY;
    private final double figureH;
    private final int riseEnd;
    private final int enterAt;
    private final int leaveAt;
    private final int holdEnd;

    /** Where the caster stands before he walks in. */
    private Vec3 startAt;
    /** The doorstep we arrive at (just outside the target's hull). */
    private Vec3 arriveAt;

    private final List<Print> prints = new ArrayList<>();
    private int stepsTaken;
    private int filled;
    private boolean entered;

    NightShadeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        // The figure's height follows how high the cast point sits above the foe's feet, with a
        // floor of 1.2. A source 1.62 above the ground gives 2.025.
        figureH = Math.max(1.2, Math.abs(source.y - groundY) * 1.25);

        // Scale the beats to however long this cast runs.
        enterAt = Math.min(duration - 10, Math.max(8, beat(ENTER_N)));
        riseEnd = Math.min(enterAt - 6, Math.max(3, beat(RISE_END_N)));
        leaveAt = Math.max(enterAt + 6, Math.min(duration - 6, Math.max(enterAt + 6 + HOLD_TICKS, beat(LEAVE_N))));
        // The hold ends exactly when the leave begins. darkness() holds until holdEnd and onTick()
        // fills until it.
        holdEnd = leaveAt;

        startAt = besidePoint();
        arriveAt = doorstep();
    }

    private int beat(int baseTick) {
        // The product is taken in ints and divided as a float, so at the nominal 48 ticks beat(30)
        // is exactly 30. The result is never below 1.
        return Math.max(1, Math.round(baseTick * duration / (float) NOMINAL));
    }

    @Override
    protected void onMissed() {
        // Re-aim at the foe's current doorstep unless he is already inside.
        if (!entered) arriveAt = doorstep();
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** The caster flat on the ground, where the shape starts. */
    private Vec3 casterFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    /** The caster's horizontal heading; falls back to +X when there is none. */
    private Vec3 flat() {
        Vec3 h = new Vec3(dir.x, 0.0, dir.z);
        // A near-zero horizontal heading, such as a straight up or down cast, would normalize to
        // NaN, so it falls back to +X.
        return h.lengthSqr() > 1.0e-6 ? h.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 side() {
        Vec3 f = flat();
        // The heading turned 90 degrees in the horizontal plane. Every sideways offset (rise
        // point, print stagger, eye) uses it.
        return new Vec3(-f.z, 0, f.x);
    }

    /** Where he rises: on the ground off to the side of the caster. */
    private Vec3 besidePoint() {
        return casterFeet().add(side().scale(figureH * 0.55));
    }

    /** Just OUTSIDE the foe, on the side facing the caster, backed off by half the box's width. */
    private Vec3 doorstep() {
        // The stand-off is half the wider horizontal side, never under 0.5. A 0.6-wide box gives
        // 0.5.
        double stand = Math.max(0.5, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
        return new Vec3(targetCenter.x, targetBox.minY, targetCenter.z).subtract(flat().scale(stand));
    }

    private float risen(float t) {
        if (t >= riseEnd) return 1;
        float k = clamp01(t / riseEnd);
        // Smoothstep, so k = 0.5 gives 0.5, with zero slope at both ends.
        return k * k * (3 - 2 * k); // ease out of the floor
    }

    /** 0 until the rise ends, 1 having crossed to the doorstep. */
    private float crossed(float t) {
        if (t <= riseEnd) return 0;
        return clamp01((t - riseEnd) / Math.max(1, enterAt - riseEnd));
    }

    /** 0 while he is out in the world, 1 once he is back on the spot he started from. Spread over the ticks from {@code leaveAt} to the final sink, so he is home before he sinks. */
    private float returned(float t) {
        if (t <= leaveAt) return 0;
        // The lower bound keeps the division finite when no ticks remain before the sink.
        float walkTicks = Math.max(1, duration - 2 - leaveAt);
        return clamp01((t - leaveAt) / walkTicks);
    }

    /** 0 until the last two ticks, 1 once he has sunk through the floor. */
    private float sink(float t) {
        // He sinks over the final two ticks only, whatever the duration.
        float from = duration - 2;
        if (t <= from) return 0;
        return clamp01((t - from) / 2f);
    }

    /**
     * How tall he stands: grows during the rise and shrinks as he sinks at the very end. Kept separate
     * from {@link #figure}, which handles how visible he is.
     */
    private float figureHeight(float t) {
        return (float) (figureH * (t < riseEnd ? risen(t) : 1) * (1 - sink(t)));
    }

    /** The feet: beside the cast point, at the doorstep, and back beside it again — so he recrosses exactly the ground he came in on. */
    private Vec3 feetAt(float t) {
        if (t <= enterAt) {
            return startAt.lerp(arriveAt, crossed(t));
        }
        if (t <= leaveAt) {
            return arriveAt;
        }
        // The walk out runs from the doorstep back to startAt, so the return path matches the
        // approach.
        return arriveAt.lerp(startAt, returned(t));
    }

    /** Walk phase: six half-strides on the way in, held while he is inside, six more on the way out. */
    private double stride(float t) {
        if (t <= riseEnd) {
            return 0;
        }
        if (t <= enterAt) {
            return crossed(t) * (STEPS * Math.PI);
        }
        if (t <= leaveAt) {
            return STEPS * Math.PI;
        }
        // After leaveAt the phase keeps counting up from the six half-strides already taken, so
        // the legs carry on without a jump.
        return STEPS * Math.PI + returned(t) * (FILL_STEPS * Math.PI);
    }

    private Vec3 facing(float t) {
        return t > leaveAt ? flat().scale(-1) : flat();
    }

    /**
     * How much of him is on screen. He forms during the rise, walks up, fades as he steps INSIDE and is
     * gone for the hold, then fades back in as he leaves and walks away.
     */
    private float figure(float t) {
        if (t < riseEnd) {
            return risen(t);
        }
        if (t <= enterAt - 1) {
            return 1;
        }
        if (t <= enterAt + 1) {
            // Fades from 1 to 0 across the two ticks from enterAt - 1 to enterAt + 1.
            return Math.max(0, 1 - (t - (enterAt - 1)) / 2f);
        }
        if (t < leaveAt) {
            return 0;
        }
        if (t < leaveAt + 2) {
            // Fades back in over the first two ticks after leaveAt.
            return clamp01((t - leaveAt) / 2f);
        }
        return 1;
    }

    /** The black figure inside filling the box: 0 none, 1 full. Holds while the cast holds, then the
     *  drain brings it back out step by step. */
    private float darkness(float t) {
        if (t < enterAt) {
            return 0;
        }
        if (t <= holdEnd) {
            // filled rises once per tick in onTick(), so a full column takes FILL_STEPS ticks
            // inside the hold.
            return Math.min(1, filled / (float) FILL_STEPS);
        }
        // Drains over six ticks after holdEnd. left is floored, so the column drops in three
        // notches, reaching 0 when k reaches 1.
        float k = clamp01((t - holdEnd) / 6f);
        // Steps down rather than sliding — the box gives him back up a notch at a time.
        int left = (int) (k * DRAIN_STEPS);
        return Math.max(0, 1 - left / (float) DRAIN_STEPS);
    }

    @Override
    protected void onTick() {
        if (age <= riseEnd) {
            if (age == 1) {
                // Age 1 re-aims both ends, so the walk uses positions from the tick the effect
                // starts, not from construction.
                standUp();
            }
            channelSelf(riseEnd + 2f);
            // Quiet steps and murk while he rises.
            if (age % 5 == 0) {
                sound(startAt, SoundEvents.SOUL_SAND_STEP, 0.30f, 0.50f);
            }
            if (age % 3 == 0) {
                puff(startAt.add(jitter(figureH * 0.22)).add(0, 0.05, 0),
                        new Vec3(0, 0.02, 0), 18 + rnd.nextInt(8), (float) (figureH * 0.13),
                        0.020f, MURK, 0.28f);
            }
            return;
        }
        if (age <= enterAt) {
            // One footfall per half-stride reached. At crossed = 0.5 the stride is 3π, so three
            // prints are down. The while loop catches up if a tick skips more than one.
            int want = Math.min(STEPS, (int) (stride(age) / Math.PI));
            while (stepsTaken < want) {
                stepsTaken++;
                footfall();
            }
            return;
        }
        if (age <= holdEnd) {
            // enter() fires once, on the first hold tick. The flag also stops onMissed() from
            // moving the doorstep afterwards.
            if (!entered) {
                enter();
            }
            if (filled < FILL_STEPS) {
                filled++;
                // The box filling out with darkness, one step a tick.
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 0.70f);
                puff(inBox(targetBox), new Vec3(0, 0.015, 0), 20 + rnd.nextInt(8),
                        (float) (Math.max(0.9, targetBox.getSize()) * 0.14), 0.020f, MURK, 0.30f);
            } else if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.20f, 0.55f);
            }
            return;
        }
        if (age == leaveAt + 1) {
            leave();
        }
        if (age > leaveAt) {
            // Counts the walk-out steps on top of the first six. Both legs are capped at STEPS, so
            // the total never passes 12, which equals MAX_PRINTS.
            int total = STEPS + Math.min(STEPS, (int) ((stride(age) - STEPS * Math.PI) / Math.PI));
            while (stepsTaken < total) {
                stepsTaken++;
                footfall();
            }
        }
    }

    // -- beats ------------------------------------------------------------

    private void standUp() {
        // Re-aim from where everything stands now, then the rise's sound.
        startAt = besidePoint();
        arriveAt = doorstep();
        sound(startAt, SoundEvents.SOUL_ESCAPE.value(), 0.70f, 0.50f);
        sound(startAt, SoundEvents.SCULK_CATALYST_BLOOM, 0.50f, 0.55f);
        sound(startAt, SoundEvents.NOTE_BLOCK_BASS.value(), 0.35f, 0.50f);
        traumaNear(0.06f, 14);
    }

    private void footfall() {
        Vec3 at = feetAt(age);
        // Drop the oldest print first, so the list never holds more than MAX_PRINTS.
        if (prints.size() >= MAX_PRINTS) {
            prints.remove(0);
        }
        Print p = new Print();
        // Alternate feet so the row staggers like a walk rather than skating down the middle of the floor.
        p.at = new Vec3(at.x, groundY + 0.02, at.z)
                .add(side().scale((stepsTaken % 2 == 0 ? 1 : -1) * figureH * 0.11));
        // He turns at the doorstep, so the prints BEYOND it point the other way.
        Vec3 fw = facing(age);
        // Kept as a yaw and rebuilt with cos and sin in footprints(), which gives back the same
        // horizontal direction.
        p.yaw = Math.atan2(fw.z, fw.x);
        p.born = age;
        prints.add(p);

        sound(p.at, SoundEvents.SOUL_SAND_STEP, 0.40f, 0.60f);
        puff(p.at.add(0, 0.05, 0), new Vec3(0, 0.015, 0), 16 + rnd.nextInt(6),
                (float) (figureH * 0.10), 0.020f, MURK, 0.22f);
    }

    private void enter() {
        entered = true;
        strikeTarget(1.4f, React.COWER);
        traumaNear(0.75f, 30);
        sound(targetCenter, SoundEvents.SCULK_BLOCK_BREAK, 0.85f, 0.50f);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.75f, 0.50f);
        // The body being taken — chain and corruption.
        sound(targetCenter, SoundEvents.CHAIN_HIT, 0.45f, 0.60f);
        // Corruption out through the whole hull at once.
        for (int i = 0; i < 12; i++) {
            puff(inBox(targetBox), new Vec3(0, 0.02, 0).add(jitter(0.02)),
                    22 + rnd.nextInt(10), (float) (Math.max(0.9, targetBox.getSize()) * 0.22),
                    0.030f, MURK, 0.34f);
        }
    }

    /** The box giving him back. */
    private void leave() {
        sound(targetCenter, SoundEvents.SCULK_VEIN_BREAK, 0.55f, 0.60f);
        sound(targetCenter, SoundEvents.SOUL_SAND_PLACE, 0.45f, 1.00f);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.50f, 0.55f);
    }

    // -- rendering --------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float f = figure(t);
        // Below these thresholds the figure is too faint or too short to draw. This also skips
        // rendering during the hold.
        if (f <= 0.05f) {
            return;
        }
        float h = figureHeight(t);
        if (h <= 0.05f) {
            return;
        }
        Vec3 eye = eyeAt(t, h);
        Vec3 face = facing(t);

        // The bone-white eye, the only part of him drawn on the lit pass.
        FxGeometry.sphereBand(buffer, cam, eye, face, h * 0.045f, -HALF_PI, HALF_PI, HEAD_RINGS, HEAD_SIDES,
                BONE, BONE, 0.95f * f * fade, 0.95f * f * fade);

        // A camera-facing ring of the same bone around the eye.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, eye, h * 0.075f, h * 0.012f, BONE,
                0.80f * f * fade, 18);
        // A faint glow around the eye.
        FxGeometry.puff(buffer, cam, camLeft, camUp, eye.x, eye.y, eye.z, h * 0.055f * f,
                BONE, MURK, 0.12f * f * fade, 8);
    }

    /** Near the top of the head, pushed forward and a little to the side. */
    private Vec3 eyeAt(float t, float h) {
        Vec3 top = feetAt(t).add(0, h * 0.86 + bob(t) * h, 0);
        // Same offsets as the face tube in walker(): 0.86 up plus bob, 0.10 forward and 0.035 to
        // the side. That keeps the lit eye on the dark face.
        return top.add(facing(t).scale(h * 0.10)).add(side().scale(h * 0.035));
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        footprints(fog, cam, t);
        walker(fog, cam, t);
        insideTheBody(fog, cam, t);
    }

    /** One step: two soles laid along the way he was FACING. Stored as a yaw because he TURNS at the
     *  doorstep — a print has to go the way the shadow went. */
    private void footprints(VertexConsumer fog, Vec3 cam, float t) {
        for (Print p : prints) {
            // Each print grows to full size over the two ticks after it is laid.
            float in = clamp01((t - p.born) / 2f);
            if (in <= 0.01f) {
                continue;
            }
            // Full strength while fresh, then slightly dimmer.
            float a = (t - p.born <= 2 ? 1f : 0.9f) * fade;
            Vec3 fwd = new Vec3(Math.cos(p.yaw), 0, Math.sin(p.yaw));
            Vec3 across = new Vec3(-fwd.z, 0, fwd.x);
            sole(fog, cam, p.at, fwd, across, figureH * 0.13 * in, figureH * 0.06 * in, a);
            // The heel, a step behind the sole.
            sole(fog, cam, p.at.subtract(fwd.scale(figureH * 0.09)), fwd, across,
                    figureH * 0.06 * in, figureH * 0.05 * in, a);
        }
    }

    private static void sole(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 fwd, Vec3 across,
                             double len, double wid, float alpha) {
        Vec3 f = fwd.scale(len * 0.5);
        Vec3 w = across.scale(wid * 0.5);
        Vec3 p0 = at.subtract(f).subtract(w);
        Vec3 p1 = at.add(f).subtract(w);
        Vec3 p2 = at.add(f).add(w);
        Vec3 p3 = at.subtract(f).add(w);
        FxGeometry.quadFace(fog, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                p3.x, p3.y, p3.z, VOID_BLACK, alpha);
    }

    /**
     * The shadow proper: a standing figure built from tapered tubes — a torso, a head, legs that scissor
     * and arms that swing against them — drawn pure black.
     */
    private void walker(VertexConsumer fog, Vec3 cam, float t) {
        float f = figure(t);
        if (f <= 0.03f) {
            return;
        }
        float h = figureHeight(t);
        if (h <= 0.05f) {
            return;
        }
        Vec3 feet = feetAt(t);
        Vec3 face = facing(t);
        Vec3 right = new Vec3(-face.z, 0, face.x); // his right-hand side
        double phase = stride(t);
        // Sine of the walk phase. Its sign picks which leg and arm pair leads.
        double swing = Math.sin(phase);            // +1 carries the right leg and left arm forward
        double swingY = Math.sin(phase + Math.PI); // the other pair, opposed as a real walk has them
        float a = 0.92f * f * fade;
        double bob = bob(t) * h;

        Vec3 hipAt = feet.add(0, h * 0.48 + bob, 0);
        Vec3 shoulderAt = feet.add(0, h * 0.78 + bob, 0);

        // Torso: slightly tapered, so it is a body rather than a column.
        FxGeometry.cylinder(fog, cam, hipAt, shoulderAt, h * 0.15f, h * 0.12f,
                TRUNK_SIDES, VOID_BLACK, MURK, a, a);
        // The head.
        Vec3 headAt = feet.add(0, h * 0.88 + bob, 0);
        FxGeometry.sphereBand(fog, cam, headAt, UP, h * 0.105f, -HALF_PI, HALF_PI, HEAD_RINGS,
                HEAD_SIDES, VOID_BLACK, MURK, a, a);

        // Legs scissor out of phase with each other, and each arm swings against the leg on its side.
        for (int side = -1; side <= 1; side += 2) {
            // The right leg goes with swing and the left arm goes with swing, so each arm swings
            // against the leg on its side.
            double leg = side > 0 ? swing : swingY;
            double arm = side > 0 ? swingY : swing;
            Vec3 hip = hipAt.add(right.scale(side * h * 0.075));
            Vec3 foot = new Vec3(hip.x, feet.y + 0.02, hip.z)
                    .add(face.scale(leg * h * 0.22))
                    // The foot lifts when it comes forward, as a real foot does.
                    .add(0, Math.max(0, leg) * h * 0.060, 0);
            FxGeometry.cylinder(fog, cam, hip, foot, h * 0.065f, h * 0.045f,
                    TRUNK_SIDES / 2 + 2, VOID_BLACK, VOID_BLACK, a, a);
            Vec3 shoulder = shoulderAt.add(right.scale(side * h * 0.115));
            Vec3 hand = shoulder.add(face.scale(arm * h * 0.18)).subtract(0, h * 0.30, 0)
                    .add(right.scale(side * h * 0.020));
            FxGeometry.cylinder(fog, cam, shoulder, hand, h * 0.05f, h * 0.035f,
                    TRUNK_SIDES / 2 + 2, VOID_BLACK, MURK, a, a);
        }

        // The face: a short tube from the head out to where the eye sits.
        Vec3 faceRoot = feet.add(0, h * 0.86 + bob, 0);
        Vec3 eye = faceRoot.add(face.scale(h * 0.1)).add(side().scale(h * 0.035));
        FxGeometry.cylinder(fog, cam, eye, faceRoot, h * 0.05f, h * 0.03f, TRUNK_SIDES,
                VOID_BLACK, VOID_BLACK, a, a);

        // A dark pool where he meets the ground.
        FxGeometry.disc(fog, cam, new Vec3(feet.x, groundY + 0.015, feet.z), UP,
                h * 0.16f * f, POOL_SIDES, VOID_BLACK, MURK, 0.80f * f * fade, 0.25f * f * fade);
    }

    private double bob(float t) {
        // Two small rises per stride cycle, peaking at each mid-step. bob is 0 while he stands
        // still, since stride is then a multiple of π.
        return 0.012 * Math.abs(Math.sin(stride(t)));
    }

    /**
     * The body being TAKEN: a dark column rising through the foe's hull from their feet, capped by a
     * disc, and sinking back as the darkness drains.
     */
    private void insideTheBody(VertexConsumer fog, Vec3 cam, float t) {
        float d = darkness(t);
        if (d <= 0.02f) {
            return;
        }
        // Slightly wider than the hull, at least 0.4. A 0.6-wide box gives 0.4, and a 1.0-wide box
        // gives 0.6.
        double radius = Math.max(0.4, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.6);
        double height = Math.max(0.5, targetBox.getYsize());
        Vec3 feet = new Vec3(targetCenter.x, targetBox.minY + 0.02, targetCenter.z);
        // Rises from the feet as it fills and falls back toward them as it drains.
        Vec3 top = feet.add(0, height * d, 0);
        float a = 0.88f * fade;
        FxGeometry.cylinder(fog, cam, feet, top, (float) radius, (float) (radius * 0.92), SHELL_SIDES,
                VOID_BLACK, MURK, a, a);
        FxGeometry.disc(fog, cam, top, UP, (float) (radius * 0.92), SHELL_SIDES, VOID_BLACK, MURK,
                a, a * 0.6f);
    }

    private static final class Print {
        Vec3 at;
        double yaw;
        int born;
    }
}
