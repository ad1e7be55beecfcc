package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Senses — Detect.
 *
 * A fan of eleven probe rays spreads from the eyes and sweeps its arc end to end. Once the fan is
 * formed, an echo of the body steps out to the side while the centre rays settle into bright,
 * full-reach lances and the outer ones fall back. At the lock the echo snaps back into the body and
 * a spinning belt of teeth rings the braced body for the rest of the cast.
 */
final class DetectFx extends AbstractSelfFx {

    // ---- shared palette ----
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFBFF6FF;
    private static final int CYAN = 0xFF6FE0FF;
    private static final int GHOST = 0xFFA8DCEF;

    // ---- timing ----
    private static final float FAN_AT = 0.28f;     // fan forms + sweeps
    private static final float LOCK_AT = 0.61f;    // the echo snaps back and the belt locks on
    private static final int MIN_SPAN = 24;        // floor for the span the timeline is scaled over

    // ---- the fan ----
    private static final int RAYS = 11;             // 0 = left edge … 10 = right edge
    private static final double FAN_SPREAD = 0.95;  // half-width of the arc, in radians
    private static final double FAN_RISE = 0.22;    // lobe crown bows up from the level base
    private static final float RAY_BAR = 0.022f;
    private static final float RAY_BAR_LOCKED = 0.060f;
    private static final int RAY_SIDES = 5;
    private static final float PROBE_HEAD = 0.075f;
    // ticks for one pass of the sweep from edge to edge
    private static final float SWEEP_PERIOD = 9f;
    private static final int LOCKED_RAYS = 2;       // rays either side of the centre that stay lit
    private static final float EYE_DECAY = 0.78f;
    private static final float EYE_RING_TICKS = 5f;

    // ---- the stepped-out echo ----
    private static final int GHOST_STRANDS = 8;
    private static final int STRAND_SEGS = 6;
    private static final int HOOP_SEGS = 18;
    private static final float[] GHOST_HOOPS = {0.15f, 0.50f, 0.90f};
    private static final float GHOST_ALPHA = 0.50f;
    private static final float STRAND_BAR = 0.070f;
    private static final float HOOP_BAR = 0.100f;
    private static final float GHOST_CLEAR = 0.25f;   // step-out below which the echo is not drawn
    private static final float STEP_RAMP = 7f;        // ticks the echo takes to leave the body
    private static final float SNAP_TICKS = 4f;       // tight: the echo collapses fast

    // ---- the snap onto the quarry ----
    private static final double STEP_LEAN = 0.18;     // how far the echo drifts back behind the facing
    private static final int TEETH = 8;
    private static final float BELT_LAT = 0.05f;
    private static final double BELT_CLEAR = 0.30;    // gap between the body and the belt
    private static final double TOOTH_LEN = 0.35;
    private static final float BELT_SPIN = 0.09f;

    private final Vec3 forward; // unit facing, +y = 0 (captured at construction)
    private final int fanEnd;
    private final int lockTick;
    private float snapFlash;
    private float eyeFlash;
    private int tickStep;

    DetectFx(Entity user, Vec3 feet, float size, int duration) {
        super(user, feet, size, duration);
        forward = facingOf(user);
        // Timing is scaled over at least 24 ticks, so with short casts the fan and lock marks fall
        // later in proportion to the real duration. The fan alone is also floored at tick 5.
        int span = Math.max(MIN_SPAN, this.duration);
        // guard the ordering so tiny durations never invert the timeline
        fanEnd = Math.max(5, Math.round(span * FAN_AT));
        // Keep the lock at least six ticks after the fan, but never later than two ticks before
        // the end. With a duration of 10 the span is 24, so fanEnd is 7 and lockTick is min(8,
        // max(13, 15)) = 8, leaving a single tick between the two.
        lockTick = Math.min(this.duration - 2, Math.max(fanEnd + 6, Math.round(span * LOCK_AT)));
    }

    /** Horizontal facing of the user; +X if there is no user. */
    private static Vec3 facingOf(Entity user) {
        if (user == null) {
            return new Vec3(1, 0, 0);
        }
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 right() {
        // 90° to the side of facing: (x,z) -> (z,-x) keeps it on the ground plane
        return new Vec3(forward.z, 0, -forward.x);
    }

    private Vec3 eyes() {
        return mouth();
    }

    private double reach() {
        return Math.max(2.2, size() * 2.6);
    }

    /** Unit direction of fan ray {@code i}: a level lobe along the facing that crowns ever so slightly. */
    private Vec3 rayDir(int i) {
        // This maps the ray index onto -1..+1. Ray 5 gives 0, and rays 0 and 10 give -1 and +1.
        // With RAYS = 11 the divisor is 5.
        double k = (i - (RAYS - 1) / 2.0) / ((RAYS - 1) / 2.0); // -1 (left edge) .. +1 (right edge)
        double a = k * FAN_SPREAD;
        Vec3 flat = forward.scale(Math.cos(a)).add(right().scale(Math.sin(a)));
        // The lift is FAN_RISE/2 at the centre and -FAN_RISE/2 at the edges, so the middle rays
        // tilt up and the outer ones down. Normalizing after the lift keeps the result a unit
        // vector.
        return flat.add(0, -FAN_RISE * k * k + FAN_RISE / 2, 0).normalize();
    }

    /** The sweep bearing 0..1 (left edge → right edge), bouncing back and forth. */
    private float sweepAt(float t) {
        // Taking the remainder over twice the period gives a triangle wave. At t = 12 the phase is
        // 12/9 ≈ 1.33, which folds back to a bearing of 0.67.
        float phase = (t % (SWEEP_PERIOD * 2f)) / SWEEP_PERIOD; // 0..2 over one there-and-back
        return phase <= 1f ? phase : 2f - phase;
    }

    /** Brightness 0..1 of fan ray {@code i}: a hot spot rides the sweep while searching; after
     *  the fan forms, it fades and only the rays around the centre ramp up to full. */
    private float rayLit(int i, float t) {
        float sweep = sweepAt(t) * (RAYS - 1);
        // The hot spot falls off linearly and reaches zero 1.4 rays away from the sweep position.
        // At most three rays are lit by it at once.
        float ask = Math.max(0f, 1f - Math.abs(i - sweep) / 1.4f);
        if (t < fanEnd) {
            return ask;
        }
        // Rays 3 through 7 are held: the centre ray plus LOCKED_RAYS on each side.
        float hold = Math.abs(i - (RAYS - 1) / 2f) <= LOCKED_RAYS ? 1f : 0f;
        float k = Math.min(1f, (t - fanEnd) / STEP_RAMP);
        // After the fan forms, the sweep hot spot fades while the held rays ramp up over STEP_RAMP
        // ticks. Taking the max means the brighter of the two wins during the crossfade.
        return Math.max(ask * (1f - k), hold * k);
    }

    /** Reach of fan ray {@code i} at time {@code t} — short when dim, full reach when lit. */
    private double rayLength(int i, float t) {
        float lit = rayLit(i, t);
        // A dark ray still reaches 28% of full length, so unlit probes stay visible as short
        // stubs.
        return reach() * (0.28 + 0.72 * lit);
    }

    /** 0..1 sell of the echo stepping out of the body (smoothstep over the ramp; snaps back from the lock). */
    private float stepOut(float t) {
        if (t <= fanEnd) {
            return 0f;
        }
        if (t < lockTick) {
            float k = Math.min(1f, (t - fanEnd) / STEP_RAMP);
            // Smoothstep from 0 to 1 over STEP_RAMP ticks after fanEnd, with zero slope at both
            // ends.
            return k * k * (3f - 2f * k);
        }
        float back = Math.min(1f, (t - lockTick) / SNAP_TICKS);
        // The return is quadratic, so the echo leaves slowly and then collapses. It is fully back
        // in the body SNAP_TICKS after the lock.
        return Math.max(0f, 1f - back * back);
    }

    private double stepDistance() {
        // The step-out is at least 1.2 blocks. For wider bodies it is 1.15 times the widest side
        // plus a 0.3 margin, so the echo clears the body.
        return Math.max(0.9, Math.max(body().getXsize(), body().getZsize()) * 1.15) + 0.3;
    }

    /** Feet of the stepped-out echo at time {@code t} (flush with the feet while fully stepped in). */
    private Vec3 ghostFeet(float t) {
        float k = stepOut(t);
        // The echo moves to the right and slightly behind the facing. Both offsets scale with the
        // step-out, so at k = 0 it sits exactly on the feet.
        return feet().add(right().scale(stepDistance() * k)).subtract(forward.scale(STEP_LEAN * k));
    }

    /** Radius of the echo's hoops at height fraction {@code s} — widest at mid-height. */
    private double hoopRadius(float s) {
        double w = Math.max(0.28, Math.max(body().getXsize(), body().getZsize()) * 0.5);
        // The radius follows a sine over the height. The height is floored at 0.05 so the base
        // hoop never shrinks to 0.45w exactly. The mid-height radius is w.
        return w * (0.45 + 0.55 * Math.sin(Math.max(0.05, s) * Math.PI));
    }

    @Override
    protected void onTick() {
        // These flashes decay geometrically every tick and are re-armed to 1 by look() and
        // snapBack().
        snapFlash *= 0.85f;
        eyeFlash *= EYE_DECAY;

        if (age == 1) {
            look();
        }
        // While the fan is forming, sweep notes play on even ticks only.
        if (age <= fanEnd) {
            gatherSelf(0.5f);
            if (age % 2 == 0) {
                sweepTick();
            }
        }
        // rehearse fires once, on the same tick the fan finishes. stepOut is still 0 on this tick,
        // and the echo starts from the next one.
        if (age == fanEnd) {
            rehearse();
        }
        if (age > fanEnd && age < lockTick && age % 3 == 0) {
            ghostMote();
        }
        if (age == lockTick) {
            snapBack();
        }
        if (age > lockTick) {
            braceSelf(0.8f);
            if (age % 6 == 0) {
                readyTick();
            }
        }
    }

    private void look() {
        channelSelf(duration);
        eyeFlash = 1f;
        Vec3 e = eyes();
        sound(e, SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.65f);
        sound(e, SoundEvents.AMETHYST_BLOCK_PLACE, 0.30f, 1.75f);
        sound(e, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 2.0f);
        traumaNear(0.04f, 12);
        // six probe motes draw every other fan ray out from the eyes
        for (int i = 0; i < RAYS; i += 2) {
            Vec3 d = rayDir(i);
            mote(eyes().add(d.scale(0.25)), d.scale(0.10 + rnd.nextDouble() * 0.05),
                    8 + rnd.nextInt(4), 0.035f, WHITE, CYAN, 0f, 0.93f);
        }
    }

    private void sweepTick() {
        // each sweep step stamps a soft note and a probe spark at its bearing
        int i = Math.round(sweepAt(age) * (RAYS - 1));
        // The spark is placed at the ray's current length, so it lands farther out on brightly lit
        // rays.
        Vec3 at = eyes().add(rayDir(i).scale(rayLength(i, age)));
        sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.20f + i * 0.07f);
        mote(at, rayDir(i).scale(0.05), 6 + rnd.nextInt(3),
                0.030f, WHITE, PALE, 0f, 0.90f);
    }

    private void rehearse() {
        Vec3 c = center();
        sound(c, SoundEvents.WIND_CHARGE_THROW, 0.45f, 1.50f);
        sound(c, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.05f);
        sound(c, SoundEvents.GLASS_PLACE, 0.28f, 1.95f);
        traumaNear(0.05f, 14);
    }

    private void ghostMote() {
        // a mote drifts up from a random point on the echo's outline
        float s = 0.10f + rnd.nextFloat() * 0.85f;
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 at = ghostFeet(age).add(Math.cos(a) * hoopRadius(s), height() * s, Math.sin(a) * hoopRadius(s));
        mote(at, jitter(0.02).add(0, 0.02, 0), 10 + rnd.nextInt(5),
                0.035f, GHOST, PALE, -0.001f, 0.95f);
    }

    private void snapBack() {
        stompSelf(0f);
        snapFlash = 1f;
        Vec3 c = center();
        sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.85f);
        sound(c, SoundEvents.CHAIN_HIT, 0.40f, 1.70f);
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.40f, 1.40f);
        traumaNear(0.09f, 18);
        // a ring of motes pulls inward toward the body as the echo snaps back
        for (int i = 0; i < 8; i++) {
            // The eight motes sit 45° apart on a flat circle. Their velocity points inward,
            // opposite to their offset.
            double a = i * Math.PI / 4;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(center().add(out.scale(size() * 0.55)), out.scale(-0.07).add(0, 0.02, 0),
                    10 + rnd.nextInt(5), 0.045f, WHITE, PALE, 0f, 0.94f);
        }
    }

    private void readyTick() {
        // The ready tick cycles through four rising pitches and then wraps around.
        tickStep = (tickStep + 1) % 4;
        sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 1.75f + tickStep * 0.08f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        eyeGlare(buffer, cam, camLeft, camUp, t);
        fan(buffer, cam, t);
        ghost(buffer, cam, camLeft, camUp, t);
        readiness(buffer, cam, t);
    }

    /** The eyes kindle: two white-over-pale discs swell as they fade, and a ring widens out around them. */
    private void eyeGlare(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (eyeFlash <= 0.02f) {
            return;
        }
        Vec3 e = eyes();
        double s = size();
        float blow = 1f - eyeFlash;
        float a = 0.9f * eyeFlash * fade;
        Vec3 off = right().scale(0.12 * s);
        float r = (float) (0.10 * s * (1f + 1.4f * blow));
        FxGeometry.disc(buffer, cam, e.add(off), forward, r, 12, WHITE, PALE, a, 0);
        FxGeometry.disc(buffer, cam, e.subtract(off), forward, r, 12, WHITE, PALE, a, 0);
        // The ring starts growing after the first tick and reaches full size EYE_RING_TICKS later.
        // It goes from 0.05 up to half the body size.
        float k = Math.min(1f, Math.max(0f, t - 1f) / EYE_RING_TICKS);
        float ringR = (float) (0.05 + (0.5 * s - 0.05) * k);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, e, ringR, 0.03f, WHITE, 0.7f * eyeFlash * fade, 24);
    }

    /** The detection fan: probe rays that chase a hot spot left→right→left while searching,
     *  then the centre rays thicken and reach out in full while the outer ones fall back;
     *  strongly lit rays carry a barb at the tip. */
    private void fan(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 e = eyes();
        // full brightness until a few ticks after the lock, then fading to a steady quarter
        float spent = t <= lockTick + 4f ? 1f : Math.max(0.25f, 1f - (t - lockTick - 4f) / 6f);
        for (int i = 0; i < RAYS; i++) {
            float lit = rayLit(i, t);
            float a = (0.10f + 0.65f * lit) * spent * fade;
            // Skip rays that are too faint to matter. A dark ray has an alpha of 0.10 × spent ×
            // fade, so it is only culled once fade or spent is low.
            if (a <= 0.02f) {
                continue;
            }
            Vec3 d = rayDir(i);
            double len = rayLength(i, t);
            // While searching, every ray keeps the thin bar. Thickening is tied to brightness only
            // after the fan forms.
            float bar = RAY_BAR + (RAY_BAR_LOCKED - RAY_BAR) * (t < fanEnd ? 0f : lit);
            Vec3 tip = e.add(d.scale(len));
            // the probe ray: a thin lance pulled from just in front of the eyes
            FxGeometry.cylinder(buffer, cam, e.add(d.scale(0.12)), tip, bar * 0.4f, bar, RAY_SIDES, CYAN,
                    FxGeometry.lerpColor(PALE, WHITE, lit), a * 0.4f, a);
            // a strongly lit ray also gets a short white barb at its tip
            if (lit > 0.35f) {
                FxGeometry.shard(buffer, cam, tip, tip.add(d.scale(0.24f)),
                        PROBE_HEAD * lit, WHITE, PALE, a);
            }
        }
    }

    /** The echo: vertical strands around the stepped-out feet, shaded from ghost to pale toward the
     *  crown, with a few horizontal hoops suggesting the body's height. */
    private void ghost(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = stepOut(t);
        if (k <= GHOST_CLEAR) {
            return;
        }
        // Alpha is remapped from the 0.25..1 range of the step-out onto 0..1, so the echo fades in
        // from zero instead of popping in at the threshold.
        float clear = (k - GHOST_CLEAR) / (1f - GHOST_CLEAR);
        Vec3 g = ghostFeet(t);
        float a = GHOST_ALPHA * clear * fade;
        double h = height();
        for (int m = 0; m < GHOST_STRANDS; m++) {
            double ang = m * (Math.PI * 2 / GHOST_STRANDS);
            Vec3 prev = strandPoint(g, ang, 0f, h);
            for (int seg = 1; seg <= STRAND_SEGS; seg++) {
                float s = seg / (float) STRAND_SEGS;
                Vec3 next = strandPoint(g, ang, s, h);
                int color = FxGeometry.lerpColor(GHOST, PALE, s);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, STRAND_BAR, color, a);
                prev = next;
            }
        }
        for (int i = 0; i < GHOST_HOOPS.length; i++) {
            float s = GHOST_HOOPS[i];
            FxGeometry.ring(buffer, cam, g.x, g.y + h * s, g.z,
                    (float) hoopRadius(s), HOOP_BAR,
                    i == GHOST_HOOPS.length - 1 ? PALE : GHOST, a * 0.9f, HOOP_SEGS);
        }
    }

    private Vec3 strandPoint(Vec3 g, double ang, float s, double h) {
        double r = hoopRadius(s);
        return new Vec3(g.x + Math.cos(ang) * r, g.y + h * s, g.z + Math.sin(ang) * r);
    }

    /** After the lock: a belt around the body with spinning outward teeth, and a wider ring on the ground. */
    private void readiness(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < lockTick) {
            return;
        }
        // The belt fades in over the same SNAP_TICKS that the echo takes to collapse.
        float in = Math.min(1f, (t - lockTick) / SNAP_TICKS);
        float a = (0.45f + 0.40f * snapFlash) * in * fade;
        if (a <= 0.02f) {
            return;
        }
        Vec3 c = center();
        // The belt sits BELT_CLEAR outside the half-width of the widest side of the body.
        float r = (float) (Math.max(body().getXsize(), body().getZsize()) * 0.5 + BELT_CLEAR);
        FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0), r, -BELT_LAT, BELT_LAT, 1, 20,
                PALE, WHITE, a, a * 0.7f);
        for (int i = 0; i < TEETH; i++) {
            // The teeth advance by BELT_SPIN radians per tick, so at t = 70 the belt has turned by
            // 6.3 radians, about one full revolution.
            double ang = i * (Math.PI * 2 / TEETH) + t * BELT_SPIN;
            Vec3 on = MoveFxDraw.onFlatRing(c, r, ang);
            // Each tooth points radially outward from the centre along the ring.
            Vec3 out = on.subtract(c).normalize();
            FxGeometry.shard(buffer, cam, on, on.add(out.scale(TOOTH_LEN)),
                    0.035f, WHITE, CYAN, a);
        }
        Vec3 f = feet();
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, r * 1.25f, 0.10f, CYAN, a * 0.45f, 26);
    }
}
