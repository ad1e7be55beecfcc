/*
 * Plays a timed visual and sound effect that moves from the user toward an ally, scaled from a
 * script authored for 50 ticks to the actual duration. onTick runs once per tick: it fires sounds
 * and particle motes, sets one-shot flags and `spent` ticks, rebuilds the ground dial through
 * survey and decays the flash values. renderCore runs per frame with a fractional time and draws
 * geometry from that same shared state, so what it draws depends on what onTick has already set.
 * Both refresh the cached posed boxes through frameAt before reading any position.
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
 * Instruct — a hexagonal sigil is drawn corner by corner before the user's face, launches at the ally and shrinks
 * as it travels; on arrival a collar sinks down the ally's body while three arcs wind around them and a ground dial
 * of twelve ticks is spent one by one, ending in an outward ring and a burst of rising sparks.
 */
final class InstructFx extends AbstractMoveFx {
    private static final int VIOLET = 0xFF9A4CFF, PALE_VIOLET = 0xFFD8B6FF;
    private static final int ROSE = 0xFFFF52D8, STROKE_WHITE = 0xFFFFE9FF;
    private static final int SPENT = 0xFF241A38;

    /**
     * Length in ticks that the beat constants below are written against; beat rescales each of
     * them to the real duration.
     */
    private static final int NOMINAL = 50;
    private static final int READ_END = 12;
    private static final int SEND_AT = 24;
    private static final int ARRIVE_AT = 32;
    private static final int REWIND_END = 42;
    private static final int END_AT = 50;
    /**
     * The self-thrust gesture fires this many ticks before the send.
     */
    private static final int THRUST_LAG = 4;

    private static final int SIGIL_CORNERS = 6;
    private static final double SIGIL_R = 0.26;
    /**
     * Distance of the sigil's resting point in front of the face, in multiples of the sigil
     * radius.
     */
    private static final double SIGIL_CLEAR = 1.70;
    private static final int RIM_SEGS = 4;
    private static final int TRAIL_POINTS = 7;

    /**
     * Collar heights are fractions of the ally box height; a value above 1 starts the collar above
     * the head.
     */
    private static final double COLLAR_TOP = 1.15;
    private static final double COLLAR_BOTTOM = 0.020;
    private static final int COLLAR_SEGS = 22;

    private static final int DIAL_TICKS = 12;
    /**
     * Dial radius as a multiple of allySpan.
     */
    private static final double DIAL_R = 1.05;
    private static final double DIAL_TICK = 0.22;
    private static final double DIAL_LIFT = 0.05;
    private static final int ARCS = 3;
    private static final int ARC_SEGS = 14;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int readEnd;
    private final int sendAt;
    private final int arriveAt;
    private final int rewindEnd;
    private final int endAt;
    private final int gestureAt;

    private Vec3[] dial;
    private Vec3[] dialRing;
    private Vec3[] repeatRing;

    /**
     * Marks dial ticks already spent; onTick only sets entries and drawDial shows set ones in the
     * dark SPENT colour.
     */
    private final boolean[] spent = new boolean[DIAL_TICKS];

    private float sendFlash;
    private float arriveFlash;
    private float repeatFlash;
    private int cornersStruck;

    /**
     * One-shot flags; most events test age with >= so they still fire once if a tick value is
     * skipped.
     */
    private boolean opened, shoved, sent, landed, repeated;

    /**
     * NaN never equals any float, so the first frameAt call always computes the boxes.
     */
    private float memoT = Float.NaN;
    private AABB memoUser;
    private AABB memoTarget;

    InstructFx(Vec3 origin, Entity focus, Vec3 fallback, float scale, int ticks) {
        super(origin, focus, fallback, scale, ticks);
        // Each beat is forced after the previous one with a minimum gap so short durations keep
        // the order. With duration 100: readEnd 24, sendAt 48, arriveAt 64, rewindEnd 84, endAt
        // max(87, min(99, 100)) = 99. With duration 50 every beat equals its constant.
        readEnd = Math.max(5, beat(READ_END));
        sendAt = Math.max(readEnd + 5, beat(SEND_AT));
        arriveAt = Math.max(sendAt + 4, beat(ARRIVE_AT));
        rewindEnd = Math.max(arriveAt + 6, beat(REWIND_END));
        endAt = Math.max(rewindEnd + 3, Math.min(duration - 1, beat(END_AT)));
        // Floored at 1 so a very early send still leaves a valid gesture tick.
        gestureAt = Math.max(1, sendAt - THRUST_LAG);
    }

    private int beat(int nominal) {
        // Float division before rounding keeps fractions; for example nominal 12 with duration 30
        // gives 7.2, rounded to 7, and the result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep 3e² − 2e³ on the clamped input; 0.5 maps to 0.5 and 0.25 to 0.15625.
        return e * e * (3 - 2 * e);
    }

    private void frameAt(float t) {
        // Skips work when asked again for the same time; render calls with fractional t recompute
        // on each new frame time.
        if (t == memoT && memoUser != null) return;
        memoT = t;
        AABB u = posedUserBox();
        // Without a posed user box, a 1.2-wide box from 1.4 below to 0.3 above the source is used.
        memoUser = u != null ? u : new AABB(source.subtract(0.6, 1.4, 0.6), source.add(0.6, 0.3, 0.6));
        AABB v = posedTargetBox();
        // Without a posed ally box, the plain targetBox is used.
        memoTarget = v != null ? v : targetBox;
    }

    private AABB sageShell() {
        // Builds the cached frame on first use if nothing has been posed yet.
        if (memoUser == null) frameAt(age);
        return memoUser;
    }

    private AABB allyShell() {
        if (memoTarget == null) frameAt(age);
        return memoTarget;
    }

    /** Largest extent of the user's posed box. */
    private double gauge() {
        AABB b = sageShell();
        // Floored at 0.1 so the sigil radius derived from it never collapses to zero.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Half the ally's widest horizontal extent. */
    private double allySpan() {
        AABB b = allyShell();
        return Math.max(0.1, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    private Vec3 allyMark() {
        AABB b = allyShell();
        // Aim point at 55% of the ally box height, horizontally centred.
        return new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.55, b.getCenter().z);
    }

    private Vec3 send() {
        Vec3 d = allyMark().subtract(faceAnchor());
        // When the face and the ally mark nearly coincide, the field dir is used so callers never
        // normalise a zero vector.
        return d.lengthSqr() > 1.0e-6 ? d.normalize() : dir;
    }

    private Vec3 faceAnchor() {
        return mouth();
    }

    private float sigilRadius() {
        return (float) (gauge() * SIGIL_R) * scale;
    }

    /** The sigil's position — held before the face until the send, then carried toward the ally. */
    private Vec3 sigilAt(float t) {
        // The resting point is the face anchor pushed along the send direction by 1.7 sigil radii.
        Vec3 home = faceAnchor().add(send().scale(sigilRadius() * SIGIL_CLEAR));
        if (t <= sendAt) return home;
        // Eased progress from send to arrival; for example halfway between sendAt and arriveAt
        // gives k = 0.5, so the sigil is midway between home and stop.
        float k = ease((t - sendAt) / Math.max(1f, arriveAt - (float) sendAt));
        // The stop point sits short of the ally mark by the ally's half-width plus the sigil
        // radius, so the sigil stops at the body's edge instead of inside it.
        Vec3 stop = allyMark().subtract(send().scale(allySpan() + sigilRadius()));
        return home.add(stop.subtract(home).scale(k));
    }

    private static Vec3[] basis(Vec3 axis) {
        // Returns two unit vectors perpendicular to the axis and to each other; a zero axis falls
        // back to +Z.
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 0, 1) : axis.normalize();
        // A near-vertical axis would make the cross product with UP vanish, so X is used as the
        // reference instead.
        Vec3 ref = Math.abs(a.y) > 0.98 ? new Vec3(1, 0, 0) : UP;
        Vec3 u = a.cross(ref);
        u = u.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : u.normalize();
        return new Vec3[]{u, u.cross(a).normalize()};
    }

    private static Vec3 onPlane(Vec3 center, Vec3[] f, double angle, double radius) {
        // Point on the circle of the given radius around center in the plane spanned by the basis
        // pair.
        return center.add(f[0].scale(Math.cos(angle) * radius)).add(f[1].scale(Math.sin(angle) * radius));
    }

    private float wound(float t) {
        if (t < arriveAt) return 0;
        // Rewind progress: 0 until arrival, rising linearly to 1 at rewindEnd.
        return clamp01((t - arriveAt) / Math.max(1f, rewindEnd - (float) arriveAt));
    }

    private void survey() {
        // Dial ticks are placed on the ground around the target at decreasing angles, the opposite
        // direction from the repeat ring below.
        Vec3 c = groundAt(targetCenter.x, targetCenter.z);
        double r = allySpan() * DIAL_R;
        Vec3[] pts = new Vec3[DIAL_TICKS];
        Vec3[] rim = new Vec3[DIAL_TICKS + 1];
        for (int i = 0; i < DIAL_TICKS; i++) {
            double a = -Math.PI * 2 / DIAL_TICKS * i;
            pts[i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r).add(0, DIAL_LIFT, 0);
            rim[i] = pts[i];
        }
        // Repeating the first point closes the rim loop for the ribbon.
        rim[DIAL_TICKS] = pts[0];
        dial = pts;
        dialRing = rim;
        if (age >= rewindEnd) {
            // The outward ring's radius grows from 1.05 to 2.65 ally spans, eased over rewindEnd
            // to endAt.
            double out = allySpan() * (DIAL_R + 1.6 * ease((age - rewindEnd) / Math.max(1f, endAt - (float) rewindEnd)));
            Vec3[] ring = new Vec3[DIAL_TICKS + 1];
            for (int i = 0; i <= DIAL_TICKS; i++) {
                double a = Math.PI * 2 / DIAL_TICKS * i;
                ring[i] = groundAt(c.x + Math.cos(a) * out, c.z + Math.sin(a) * out).add(0, DIAL_LIFT, 0);
            }
            repeatRing = ring;
        }
    }

    @Override
    protected void onTick() {
        // Refresh the cached boxes for this tick before any position helper reads them.
        frameAt(age);

        if (!opened) {
            opened = true;
            sound(faceAnchor(), SoundEvents.EVOKER_PREPARE_ATTACK, 0.55f, 1.1f);
            sound(faceAnchor(), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.28f, 1.3f);
        }

        if (age <= readEnd) {
            // Target corner count grows with progress through the read phase; for example readEnd
            // 12 at age 6 gives 3. The while loop catches up on corners if ticks were skipped,
            // raising the pitch a step per corner.
            int want = Math.round(SIGIL_CORNERS * (age / (float) readEnd));
            Vec3[] f = basis(send());
            Vec3 c = sigilAt(age);
            while (cornersStruck < want && cornersStruck < SIGIL_CORNERS) {
                double a = Math.PI * 2 / SIGIL_CORNERS * cornersStruck;
                Vec3 at = onPlane(c, f, a, sigilRadius());
                sound(at, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.18f, 1.05f + cornersStruck * 0.085f);
                for (int k = 0; k < 2; k++) {
                    mote(at.add(jitter(sigilRadius() * 0.25)), jitter(0.014),
                            12 + rnd.nextInt(6), 0.036f * scale, PALE_VIOLET, VIOLET, 0f, 0.95f);
                }
                cornersStruck++;
            }
        }

        // Exact equality means the gesture plays only if onTick runs on that precise age.
        if (age == gestureAt && !shoved) {
            shoved = true;
            thrustSelf(0f);
        }

        if (age >= sendAt && !sent) {
            sent = true;
            sendFlash = 1f;
            Vec3 c = sigilAt(age);
            sound(c, SoundEvents.ILLUSIONER_CAST_SPELL, 0.55f, 1.15f);
            sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.40f, 1.55f);
            sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.30f, 1.45f);
            for (int k = 0; k < 14; k++) {
                mote(c.add(jitter(sigilRadius() * 0.6)), send().scale(0.055 + rnd.nextDouble() * 0.045).add(jitter(0.022)),
                        14 + rnd.nextInt(8), 0.042f * scale, ROSE, STROKE_WHITE, 0f, 0.94f);
            }
        }

        // Trail motes drift backward along the send direction while the sigil travels.
        if (age > sendAt && age < arriveAt) {
            Vec3 c = sigilAt(age);
            mote(c.add(jitter(sigilRadius() * 0.5)), send().scale(-0.022).add(jitter(0.012)),
                    10 + rnd.nextInt(6), 0.038f * scale, PALE_VIOLET, VIOLET, 0f, 0.93f);
            // A soft blip on every third tick of the flight.
            if (age % 3 == 0) sound(c, SoundEvents.NOTE_BLOCK_BIT.value(), 0.10f, 1.6f + rnd.nextFloat() * 0.18f);
        }

        if (age >= arriveAt && !landed) {
            landed = true;
            arriveFlash = 1f;
            Vec3 at = allyMark();
            sound(at, SoundEvents.SHIELD_BLOCK, 0.45f, 1.25f);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 0.95f);
            // Short camera shake near the ally at impact.
            traumaNear(0.05f, 20);
            for (int k = 0; k < 18; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                // Motes start on a ring at 0.9 ally spans and move inward and downward.
                mote(at.add(out.scale(allySpan() * 0.9)), out.scale(-0.030).add(0, -0.030 - rnd.nextDouble() * 0.02, 0),
                        16 + rnd.nextInt(8), 0.042f * scale, VIOLET, PALE_VIOLET, 0f, 0.94f);
            }
        }

        // Rebuilt every tick from arrival to the end so the dial follows the target and the
        // outward ring keeps growing.
        if (age >= arriveAt && age <= endAt) survey();

        if (age > arriveAt && age <= rewindEnd && dial != null) {
            // Ticks reached so far: wound 0.5 gives 6; at rewindEnd wound is 1 so all 12 are
            // spent. The spent check gives each tick one sound, with pitch falling from 1.6 to
            // 0.775 across the twelve.
            int reached = (int) Math.floor(wound(age) * DIAL_TICKS);
            for (int i = 0; i < DIAL_TICKS && i < reached; i++) {
                if (spent[i]) continue;
                spent[i] = true;
                sound(dial[i], SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, Math.max(0.6f, 1.6f - i * 0.075f));
                mote(dial[i], new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0).add(jitter(0.01)),
                        14 + rnd.nextInt(6), 0.034f * scale, PALE_VIOLET, VIOLET, 0f, 0.95f);
            }
        }

        if (age >= rewindEnd && !repeated) {
            repeated = true;
            repeatFlash = 1f;
            Vec3 at = allyMark();
            sound(at, SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.35f);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.50f, 1.25f);
            sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.32f, 1.5f);
            traumaNear(0.06f, 20);
            for (int k = 0; k < 22; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                Vec3 from = groundAt(at.x + Math.cos(a) * allySpan() * 0.6, at.z + Math.sin(a) * allySpan() * 0.6).add(0, DIAL_LIFT, 0);
                mote(from, out.scale(0.035 + rnd.nextDouble() * 0.035).add(0, 0.060 + rnd.nextDouble() * 0.035, 0),
                        18 + rnd.nextInt(10), 0.046f * scale, ROSE, STROKE_WHITE, 0.0016f, 0.94f);
            }
        }
        // Closing sound on the last scripted tick.
        if (age == endAt) sound(allyMark(), SoundEvents.CONDUIT_DEACTIVATE, 0.30f, 1.4f);

        // Flashes decay geometrically per tick; sendFlash falls to about 0.175 after ten ticks,
        // and the renderers stop using them below 0.03.
        sendFlash *= 0.84f;
        arriveFlash *= 0.86f;
        repeatFlash *= 0.88f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The boxes are refreshed for the frame time before the four layers draw.
        frameAt(t);
        drawSigil(buffer, cam, camLeft, camUp, t);
        drawCollar(buffer, cam, t);
        drawRewind(buffer, cam, t);
        drawDial(buffer, cam, camLeft, camUp, t);
    }

    private void drawSigil(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t > arriveAt) return;
        // Fades the sigil in between t 1 and 4.
        float born = ease((t - 1f) / 3f);
        if (born <= 0.03f) return;
        // Closing progress during flight, 0 before the send and 1 at arrival.
        float shut = t <= sendAt ? 0f : ease((t - sendAt) / Math.max(1f, arriveAt - (float) sendAt));
        float alpha = born * fade;

        Vec3 c = sigilAt(t);
        Vec3 axis = send();
        Vec3[] f = basis(axis);
        // The radius shrinks to 55% by arrival.
        float r = sigilRadius() * (1f - 0.45f * shut); // draws in, closes in
        double spin = t * 0.04;

        // Edges appear in step with the corner sounds in onTick, but are computed from fractional
        // t.
        int drawn = t >= readEnd ? SIGIL_CORNERS : Math.max(0, Math.round(SIGIL_CORNERS * (t / readEnd)));
        for (int i = 0; i < drawn; i++) {
            double a0 = spin + Math.PI * 2 / SIGIL_CORNERS * i;
            double a1 = a0 + Math.PI * 2 / SIGIL_CORNERS;
            Vec3 p0 = onPlane(c, f, a0, r);
            Vec3 p1 = onPlane(c, f, a1, r);
            for (int s = 0; s < RIM_SEGS; s++) {
                // Each hexagon edge is split into RIM_SEGS straight pieces.
                Vec3 q0 = p0.add(p1.subtract(p0).scale(s / (double) RIM_SEGS));
                Vec3 q1 = p0.add(p1.subtract(p0).scale((s + 1) / (double) RIM_SEGS));
                FxGeometry.segment(buffer, cam, camLeft, camUp, q0, q1, 0.045f * scale, i % 2 == 0 ? VIOLET : PALE_VIOLET, 0.58f * alpha);
            }
            FxGeometry.spark(buffer, cam, camLeft, camUp, p0.x, p0.y, p0.z, r * 0.20f, STROKE_WHITE, PALE_VIOLET, 0.55f * alpha);
        }
        // Inner counter-rotating triangle.
        float inner = r * (0.52f + 0.18f * shut);
        for (int i = 0; i < 3; i++) {
            // The inner triangle turns opposite to the hexagon at 1.8 times its rate.
            double a0 = -spin * 1.8 + Math.PI * 2 / 3 * i;
            double a1 = a0 + Math.PI * 2 / 3;
            FxGeometry.segment(buffer, cam, camLeft, camUp, onPlane(c, f, a0, inner), onPlane(c, f, a1, inner),
                    0.035f * scale, ROSE, 0.46f * alpha * (0.4f + 0.6f * born));
        }
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis, r * 1.1f, 0.035f * scale, PALE_VIOLET, 0.34f * alpha, 18);
        FxGeometry.spark(buffer, cam, camLeft, camUp, c.x, c.y, c.z, r * (0.30f + 0.45f * shut), STROKE_WHITE, ROSE, (0.40f + 0.45f * shut) * alpha);
        if (sendFlash > 0.03f)
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z, r * (1.6f + (1f - sendFlash) * 2.4f),
                    r * 0.40f, 6, ROSE, STROKE_WHITE, 0.30f * sendFlash * fade, t * 0.2f);
        if (t > sendAt && t < arriveAt) {
            Vec3[] trail = new Vec3[TRAIL_POINTS];
            for (int i = 0; i < TRAIL_POINTS; i++)
                trail[i] = sigilAt(Math.max(sendAt, t - i * 1.2f));
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail, r * 0.80f, 0.010f, VIOLET, PALE_VIOLET, 0.28f * alpha, 0f);
        }
    }

    private void drawCollar(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < arriveAt) return;
        AABB b = allyShell();
        float k = ease((t - arriveAt) / Math.max(1f, rewindEnd - (float) arriveAt));
        // Collar height fraction slides, eased, from 1.15 down to 0.02 of the ally box.
        double u = COLLAR_TOP + (COLLAR_BOTTOM - COLLAR_TOP) * k;
        double y = b.minY + b.getYsize() * u;
        // Fades out over 5 ticks after rewindEnd.
        float out = 1f - clamp01((t - rewindEnd) / 5f);
        float alpha = (0.42f + 0.30f * arriveFlash + 0.35f * repeatFlash) * out * fade;
        if (alpha <= 0.02f) return;
        // Radius bulges by sin(π·u), widest at mid-body; u = 0.5 gives 1.55 × 1.06 ally spans, and
        // heights above the head clamp to 1, where the bulge is 0.
        float r = (float) (allySpan() * (1.0 + 0.55 * Math.sin(Math.PI * clamp01((float) u))) * 1.06);
        FxGeometry.ringDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP,
                r * (1f + 0.25f * repeatFlash), 0.100f * scale, VIOLET, alpha, COLLAR_SEGS);
        FxGeometry.ringDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP,
                r * 0.82f, 0.050f * scale, STROKE_WHITE, alpha * 0.55f, COLLAR_SEGS);
    }

    private void drawRewind(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < arriveAt) return;
        AABB b = allyShell();
        float out = 1f - clamp01((t - rewindEnd) / 6f);
        float alpha = 0.40f * out * fade;
        if (alpha <= 0.02f) return;
        float w = wound(t);
        // Arcs turn two full turns backward as wound goes from 0 to 1, then swing up to 1.6π
        // forward as repeatFlash decays after the repeat.
        double turn = -w * Math.PI * 4 + (repeated ? (1f - repeatFlash) * Math.PI * 1.6 : 0);
        for (int i = 0; i < 3; i++) {
            // Three arcs at 25%, 53% and 81% of the ally height, each a little wider and thinner
            // than the one below.
            double u = 0.25 + 0.28 * i;
            double y = b.minY + b.getYsize() * u;
            double a0 = turn + i * (Math.PI * 2 / 3);
            float r = (float) (allySpan() * (1.18 + 0.14 * i));
            FxGeometry.ringArcDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP, r,
                    (0.065f - i * 0.012f) * scale, a0, a0 + Math.PI * 0.85, i == 1 ? ROSE : PALE_VIOLET,
                    alpha * (1f - i * 0.18f), ARC_SEGS);
        }
    }

    private void drawDial(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dial == null || t < arriveAt) return;
        // Alpha fades over the 5 ticks before endAt and reaches zero at endAt.
        float out = 1f - clamp01((t - endAt + 5f) / 5f);
        float alpha = 0.46f * out * fade;
        if (alpha <= 0.02f) return;
        Vec3 c = groundAt(targetCenter.x, targetCenter.z).add(0, DIAL_LIFT, 0);
        float len = (float) (allySpan() * DIAL_TICK);
        float w = wound(t);
        // Clamped to 11 because wound 1 would otherwise index past the last tick.
        int hand = Math.min(DIAL_TICKS - 1, (int) Math.floor(w * DIAL_TICKS));
        for (int i = 0; i < DIAL_TICKS; i++) {
            Vec3 at = dial[i];
            Vec3 inward = new Vec3(c.x - at.x, 0, c.z - at.z);
            // A tick at the dial centre has no inward direction, so UP is used.
            inward = inward.lengthSqr() > 1.0e-6 ? inward.normalize() : UP;
            boolean dead = spent[i];
            // Spent ticks are dark, the current hand is white and the rest are violet.
            int tone = dead ? SPENT : i == hand ? STROKE_WHITE : VIOLET;
            float a = alpha * (dead ? 0.35f : i == hand ? 1f : 0.65f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.add(inward.scale(len)), 0.055f * scale, tone, a);
        }
        if (dialRing != null)
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, dialRing, 0.070f * scale, 0.070f * scale,
                    VIOLET, PALE_VIOLET, alpha * 0.45f, alpha * 0.30f);
        // The expanding ring exists only after rewindEnd and shows only while repeatFlash is above
        // 0.03.
        if (repeatRing != null && repeatFlash > 0.03f)
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, repeatRing, 0.13f * scale, 0.13f * scale,
                    ROSE, STROKE_WHITE, 0.45f * repeatFlash * fade, 0.25f * repeatFlash * fade);
    }
}
