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

// Barb Barrage: the caster swells, then sheds barbs off his own body in three volleys. Some stick
// in the target, the rest scatter to the floor around it, and a venom slick spreads under a
// grounded target.
final class BarbBarrageFx extends AbstractMoveFx {

    private static final int VENOM = 0xFFB44BFF;
    private static final int DEEP_VIOLET = 0xFF4A1070;
    private static final int TOXIC = 0xFF7CE84A;
    private static final int PALE_LILAC = 0xFFE8D0FF;
    private static final int BILE = 0xFF2A1038;

    // Tick timings below are nominal for a cast of NOMINAL ticks and get scaled by beat().
    private static final int NOMINAL = 52;
    private static final int SWELL_END = 11;      // build-up on the caster's body
    private static final int PULSE_FIRST = 12;    // first volley
    private static final int PULSE_SPACING = 8;
    private static final int PULSES = 3;          // volleys
    private static final int[] PULSE_COUNT = {9, 9, 12};  // barbs per volley
    private static final int FLIGHT = 5;          // ticks of flight
    private static final int FLIGHT_LAST = 6;     // ticks of flight for the last volley
    private static final int SLICK_NOMINAL = 44;  // the slick's end
    private static final int THRUST_LAG = 4;      // the caster's thrust ends this many ticks before the first volley

    private static final double SHED_REACH = 0.85; // waypoint distance off the body, × caster reach
    private static final double BARB_LEN = 0.42;   // barb length, × caster reach
    private static final float BARB_W = 0.086f;
    private static final float HOOK_LEN = 0.30f;   // the hook at the butt

    private static final int SLICK_RINGS = 4;
    private static final int SLICK_SIDES = 26;
    private static final float SLICK_OPEN = 12f;   // ticks the slick takes to spread
    private static final double FLOOR_LIFT = 0.05; // keeps the slick off the floor's plane
    private static final double STICK_LIFT = 0.02; // scattered barbs stand just above the floor

    private static final double GROUND_CLEAR = 0.6; // minimum gap to the floor that still counts as grounded
    private static final double TWO_PI = Math.PI * 2;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float HALF_PI = (float) (Math.PI / 2);

    private final int swellEnd;
    private final int pulseFirst;
    private final int pulseSpacing;
    private final int slickEnd;

    private static final class Barb {
        int pulse;             // which volley it rides
        int launch;            // tick it leaves the caster
        int land;              // tick it lands in the body or on the floor
        boolean inBody;        // aims at a spot in the body; otherwise it scatters to the floor
        double ex, ey, ez;     // the spot in the body, as fractions of the box
        Vec3 floorPoint;       // landing point of a scattered barb, frozen at launch
        double scatterAngle;
        double scatterK;       // how far past the victim a scattered barb lands
        double wobblePhase;    // the sideways weave off the straight line
        double wobbleRate;
        Vec3 shed = UP;        // direction it leaves the caster's body along
        Vec3 waypoint;         // point off the caster's body it passes through
        Vec3 from;             // where it leaves the caster's body
        float len;             // barb length, scaled to the caster
        Vec3 axis;             // shaft direction once stuck
        Vec3 roll;             // random per barb, so the shafts don't all lie in one plane
        int stuckAt = -1;
        boolean fired;
        boolean landed;
    }

    private final List<Barb> barbs = new ArrayList<>();
    private final boolean[] pulseFired = new boolean[PULSES];
    private final boolean[] pulseLanded = new boolean[PULSES];
    private float swell;   // the glow on the caster, eased in and out
    private float burst;   // the volley shockwave — full at each volley, decays between
    private int firstLandAt = -1;
    private Vec3 slickAt;

    // Caster and victim measurements, sampled once per tick.
    private AABB casterNow;
    private double casterReachNow;
    private double victimSpanNow;

    BarbBarrageFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        swellEnd = Math.max(3, beat(SWELL_END));
        // The first volley always comes at least one tick after the swell ends, so swellAct never
        // runs on a launch tick.
        pulseFirst = Math.max(swellEnd + 1, beat(PULSE_FIRST));
        // Spacing has no floor from beat(): it keeps a 3-tick minimum so volleys stay apart, e.g.
        // a 26-tick cast gives round(8*26/52)=4 ticks.
        pulseSpacing = Math.max(3, Math.round(PULSE_SPACING * duration / (float) NOMINAL));
        // The slick lasts at least until the last volley has landed, and ends before the cast does.
        slickEnd = Math.min(duration - 2,
            Math.max(pulseFirst + (PULSES - 1) * pulseSpacing + FLIGHT_LAST + 2,
                beat(SLICK_NOMINAL)));

        for (int p = 0; p < PULSES; p++) {
            boolean last = p == PULSES - 1;
            for (int i = 0; i < PULSE_COUNT[p]; i++) {
                Barb b = new Barb();
                b.pulse = p;
                b.launch = pulseFirst + p * pulseSpacing;
                b.land = b.launch + (last ? FLIGHT_LAST : FLIGHT);
                // A third of the early volleys hit the body; two thirds of the last one do.
                b.inBody = last ? (i % 3 != 0) : (i % 3 == 0);
                b.ex = 0.25 + rnd.nextDouble() * 0.5;
                b.ey = 0.25 + rnd.nextDouble() * 0.5;
                b.ez = 0.25 + rnd.nextDouble() * 0.5;
                b.scatterAngle = rnd.nextDouble() * TWO_PI;
                b.scatterK = rnd.nextDouble();
                b.wobblePhase = rnd.nextDouble() * TWO_PI;
                b.wobbleRate = 0.5 + rnd.nextDouble() * 0.5;
                Vec3 seed = jitter(1);
                // jitter can come back near zero. UP is used then so normalize is never called on
                // a zero vector.
                b.roll = seed.lengthSqr() > 1.0e-6 ? seed.normalize() : UP;
                barbs.add(b);
            }
        }
    }

    /** Scales a nominal tick count to this cast's duration. */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private static float clamp01(float k) { return k < 0 ? 0 : (k > 1 ? 1 : k); }

    /** The caster's current box: the posed one if there is one, else his drawn box, else a box around the source. */
    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        Entity u = userEntity();
        if (u != null) {
            return drawnBox(u);
        }
        // With no posed box and no entity, a box is built around the source point: 1.2 wide and
        // 1.5 tall, mostly below it.
        return new AABB(source.subtract(0.6, 1.1, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double measureCasterReach() {
        AABB box = casterBox();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box falls back to a reach of 1 so every reach-scaled size stays positive.
        return longest > 0.001 ? longest : 1.0;
    }

    /** The victim's longest extent, off the posed box when there is one. */
    private double measureVictimSpan() {
        AABB v = posedTargetBox();
        AABB box = v != null ? v : targetBox;
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        return longest > 0.001 ? longest : 1.0;
    }

    private AABB casterBox() { return casterNow != null ? casterNow : measureCaster(); }

    private double casterReach() { return casterReachNow > 0 ? casterReachNow : measureCasterReach(); }

    private double victimSpan() { return victimSpanNow > 0 ? victimSpanNow : measureVictimSpan(); }

    /** Whether the target is close enough to the surface below it for a slick to be drawn there. */
    private boolean targetGrounded() {
        // The target counts as grounded if the floor is within 0.6 blocks or 40% of its height,
        // whichever is larger. For a 1.8-tall box that is 0.72.
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        return targetBox.minY - floor <= Math.max(GROUND_CLEAR, targetBox.getYsize() * 0.4);
    }

    private static Vec3 perpOf(Vec3 axis) {
        // The reference is switched to X when the axis is nearly vertical, so the cross product
        // never collapses.
        Vec3 ref = Math.abs(axis.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 p = axis.cross(ref);
        return p.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : p.normalize();
    }

    private static Vec3 perpOf(Vec3 axis, Vec3 ref) {
        Vec3 p = axis.cross(ref);
        // If the axis is parallel to the roll, this falls back to the single-argument form so the
        // hook still gets a direction.
        return p.lengthSqr() < 1.0e-6 ? perpOf(axis) : p.normalize();
    }

    private Vec3 innerOf(Barb b) {
        return new Vec3(targetBox.minX + b.ex * targetBox.getXsize(),
            targetBox.minY + b.ey * targetBox.getYsize(),
            targetBox.minZ + b.ez * targetBox.getZsize());
    }

    /** Where a barb enters the body: on the box's surface along its line in, or its frozen spot once stuck. */
    private Vec3 entryOf(Barb b) {
        if (b.stuckAt >= 0) {
            return innerOf(b);
        }
        Vec3 inner = innerOf(b);
        Vec3 from = b.waypoint != null ? b.waypoint : source;
        // The box is inflated slightly so a line that ends inside it still finds a surface hit. If
        // it finds none, the barb aims at the inner point itself.
        return targetBox.inflate(0.05).clip(from, inner).orElse(inner);
    }

    /** A floor point on a ring around the victim, for a barb that misses the body. */
    private Vec3 scatterFloor(Barb b) {
        double r = victimSpan() * (0.55 + 1.25 * b.scatterK);
        Vec3 on = MoveFxDraw.onFlatRing(targetCenter, (float) r, b.scatterAngle);
        double y = surfaceUnder(on.x, on.z, targetBox.minY);
        return new Vec3(on.x, y + STICK_LIFT, on.z);
    }

    /** Where a barb lands: in the body, or on its floor point. */
    private Vec3 targetOf(Barb b) {
        if (b.inBody) {
            return entryOf(b);
        }
        return b.floorPoint != null ? b.floorPoint : scatterFloor(b);
    }

    /** A barb's position in flight: a curve from the body through the waypoint to its target, with a sideways weave. */
    private Vec3 flightAt(Barb b, float t) {
        // k runs 0..1 over the flight. b.land always exceeds b.launch by FLIGHT or FLIGHT_LAST, so
        // the divisor is never zero.
        float k = clamp01((t - b.launch) / (b.land - b.launch));
        // Two lerps and a lerp between them make a quadratic Bezier: it leaves from b.from, bends
        // toward the waypoint and ends on the target.
        Vec3 a = b.from.lerp(b.waypoint, k);
        Vec3 c = b.waypoint.lerp(targetOf(b), k);
        Vec3 on = a.lerp(c, k);
        // sin(k*PI) is zero at both ends, so the weave never moves the launch or landing point. It
        // peaks at 10% of the caster's reach mid-flight.
        double amp = casterReach() * 0.1 * Math.sin(k * Math.PI);
        Vec3 perp = perpOf(b.shed);
        return on.add(perp.scale(Math.sin(b.wobblePhase + t * b.wobbleRate) * amp));
    }

    /** Where a barb is now: at its landing point once stuck, in flight once fired, else at the caster. */
    private Vec3 pointAt(Barb b, float t) {
        if (b.stuckAt >= 0) {
            return targetOf(b);
        }
        if (b.fired && b.from != null) {
            return flightAt(b, t);
        }
        return b.from != null ? b.from : source;
    }

    private Vec3 axisAt(Barb b, float t) {
        if (b.stuckAt >= 0) {
            return b.axis;
        }
        if (b.fired && b.from != null) {
            Vec3 ahead = flightAt(b, Math.min(t + 0.5f, b.land));
            Vec3 behind = flightAt(b, Math.max(t - 0.5f, b.launch));
            Vec3 d = ahead.subtract(behind);
            return d.lengthSqr() > 1.0e-6 ? d.normalize() : dir;
        }
        return b.shed;
    }

    @Override
    protected void onMissed() {
        // On a miss, barbs not yet thrown go to the floor instead of the body.
        for (Barb b : barbs) {
            // Fired barbs keep their aim. Only those still on the caster switch to the floor.
            if (!b.fired) {
                b.inBody = false;
            }
        }
    }

    @Override
    protected void onTick() {
        // Measure caster and victim once per tick so everything below reads the same frame.
        casterNow = measureCaster();
        casterReachNow = measureCasterReach();
        victimSpanNow = measureVictimSpan();

        if (age == 1) {
            open();
        }
        if (age <= swellEnd) {
            swellAct();
        }
        launchAct();
        arriveAct();
        if (firstLandAt >= 0) {
            slickAct();
        }
        // Burst decays by 13% per tick. After a volley it takes about 4 ticks to fall under 0.6
        // and let the swell rebuild.
        burst *= 0.87f;
        if (pulseFired[PULSES - 1]) {
            swell *= 0.88f;   // last volley fired — the swell drains off
        } else if (age > swellEnd && burst <= 0.6f) {
            // Rebuild between volleys only once the last burst has mostly decayed.
            swell = Math.min(1f, swell + 0.16f);
        }
    }

    // ---- phases ----

    private void open() {
        Vec3 c = casterBox().getCenter();
        sound(c, SoundEvents.SLIME_SQUISH, 0.7f, 0.55f);
        sound(c, SoundEvents.BREWING_STAND_BREW, 0.55f, 0.7f);
        // The thrust length is chosen so that it ends THRUST_LAG ticks before the first volley. It
        // is clamped at zero for very short casts.
        thrustSelf(Math.max(0f, pulseFirst - 1 - THRUST_LAG));
    }

    private void swellAct() {
        // The increment is spread over the swell phase, so the glow reaches 1 near swellEnd. The
        // divisor is at least 2.
        swell = Math.min(1f, swell + 1f / Math.max(2, swellEnd));
        if (age % 4 == 0) {
            sound(casterBox().getCenter(), SoundEvents.HONEY_BLOCK_SLIDE, 0.4f, 0.6f + 0.06f * (age / 4f));
        }
        for (int i = 0; i < 3; i++) {
            Vec3 on = onCasterBody();
            Vec3 out = on.subtract(casterBox().getCenter());
            Vec3 push = out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
            mote(on, push.scale(0.02 + rnd.nextDouble() * 0.02),
                10 + rnd.nextInt(6), 0.042f * scale, VENOM, PALE_LILAC, -0.001f, 0.94f);
        }
        if (age % 3 == 0) {
            puff(onCasterBody(), jitter(0.012), 16 + rnd.nextInt(8), 0.13f, 0.016f,
                BILE, 0.20f);
        }
    }

    private void launchAct() {
        AABB box = casterBox();
        double r = casterReach();
        for (Barb b : barbs) {
            if (b.fired || age < b.launch) {
                continue;
            }
            b.fired = true;
            Vec3 on = onCasterBody();
            Vec3 out = on.subtract(box.getCenter());
            b.shed = out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
            b.from = on;
            b.waypoint = on.add(b.shed.scale(r * SHED_REACH));
            // The floor point is fixed at launch so a scattered barb's target stops following the
            // victim's box while it flies.
            b.floorPoint = scatterFloor(b);   // frozen the tick it leaves
            b.len = (float) (r * BARB_LEN);
            // firePulse runs once per volley, on the first barb of that volley to launch.
            if (!pulseFired[b.pulse]) {
                pulseFired[b.pulse] = true;
                firePulse(b.pulse);
            }
            for (int i = 0; i < 2; i++) {
                mote(on, b.shed.scale(0.07 + rnd.nextDouble() * 0.05).add(jitter(0.03)),
                    8 + rnd.nextInt(5), 0.045f * scale, TOXIC, VENOM, 0.003f, 0.94f);
            }
        }
        // Drips off the barbs in flight.
        if (age % 2 == 0) {
            for (Barb b : barbs) {
                if (b.fired && !b.landed) {
                    mote(flightAt(b, age).add(jitter(0.05)),
                        new Vec3(0, -0.02, 0).add(jitter(0.015)),
                        12 + rnd.nextInt(6), 0.032f * scale, VENOM, DEEP_VIOLET, 0.006f, 0.96f);
                }
            }
        }
    }

    private void firePulse(int pulse) {
        boolean last = pulse == PULSES - 1;
        Vec3 c = casterBox().getCenter();

        burst = 1f;
        // Firing a volley resets the glow to a fixed low level instead of scaling it.
        swell = 0.18f;   // each volley drops the glow; it rebuilds before the next
        sound(c, SoundEvents.SLIME_JUMP, last ? 1f : 0.8f, last ? 0.6f : 0.8f + 0.1f * pulse);
        sound(c, SoundEvents.SHULKER_SHOOT, last ? 0.95f : 0.7f, 1.2f - 0.15f * pulse);
        sound(c, SoundEvents.SPLASH_POTION_THROW, 0.55f, 1.35f);
        // The last volley strikes hardest.
        if (last) {
            strikeTarget(0.85f, FLIGHT_LAST, AbstractMoveFx.React.WOOZY);
        } else {
            strikeTarget(0.4f, FLIGHT, AbstractMoveFx.React.SNAP);
        }

        double r = casterReach();
        for (int i = 0; i < (last ? 16 : 10); i++) {
            Vec3 out = jitter(1);
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
            mote(c.add(out.scale(r * 0.45)), out.scale(0.1 + rnd.nextDouble() * 0.09),
                10 + rnd.nextInt(6), 0.05f * scale, PALE_LILAC, VENOM, 0.004f, 0.94f);
        }
    }

    private void arriveAct() {
        for (Barb b : barbs) {
            if (!b.fired || b.landed || age < b.land) {
                continue;
            }
            b.landed = true;
            Vec3 point = targetOf(b);
            // Freeze the spot in the body where it landed.
            if (b.inBody) {
                // The landing point is turned back into box fractions so a stuck barb rides the
                // victim as the box moves. A floor of 0.05 on the size keeps a flat box from
                // dividing by zero.
                b.ex = clamp01((float) ((point.x - targetBox.minX) / Math.max(0.05, targetBox.getXsize())));
                b.ey = clamp01((float) ((point.y - targetBox.minY) / Math.max(0.05, targetBox.getYsize())));
                b.ez = clamp01((float) ((point.z - targetBox.minZ) / Math.max(0.05, targetBox.getZsize())));
            }
            b.stuckAt = age;
            Vec3 line = point.subtract(b.waypoint);
            b.axis = line.lengthSqr() > 1.0e-6 ? line.normalize() : dir;
            // The slick position is decided once, on the first landing. If the target is not
            // grounded then, no slick appears for the whole cast.
            if (firstLandAt < 0) {
                firstLandAt = age;
                // Only a grounded target gets a slick.
                if (targetGrounded()) {
                    slickAt = groundAt(targetCenter.x, targetCenter.z);
                }
            }
            stick(b, point);
        }
    }

    private void stick(Barb b, Vec3 point) {
        boolean last = b.pulse == PULSES - 1;
        // pulseLanded makes the heavy sound and camera trauma play once per volley. Later barbs
        // only get a quiet tick one time in three.
        if (!pulseLanded[b.pulse]) {
            pulseLanded[b.pulse] = true;
            // The first barb of each volley to land sounds it and shakes the camera.
            if (last) {
                sound(point, SoundEvents.SPLASH_POTION_BREAK, 0.9f, 0.75f);
                sound(point, SoundEvents.PLAYER_ATTACK_STRONG, 0.65f, 1.1f);
                traumaNear(0.34f, 26.0);
            } else {
                sound(point, SoundEvents.COPPER_HIT, 0.6f, 1.45f + rnd.nextFloat() * 0.25f);
                sound(point, SoundEvents.SLIME_SQUISH, 0.45f, 1.3f);
                traumaNear(0.10f, 20.0);
            }
        } else if (rnd.nextInt(3) == 0) {
            sound(point, b.inBody ? SoundEvents.COPPER_HIT : SoundEvents.GRAVEL_HIT,
                0.3f, 1.45f + rnd.nextFloat() * 0.45f);
        }
        // Splash back off the impact.
        for (int i = 0; i < (last ? 6 : 4); i++) {
            // The splash goes sideways and back against the shaft, with a small lift, so it sprays
            // out of the impact rather than into it.
            Vec3 out = perpOf(b.axis).scale((rnd.nextDouble() - 0.5) * 2)
                .subtract(b.axis.scale(0.25 + rnd.nextDouble() * 0.45))
                .add(jitter(0.3));
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
            mote(point, out.scale(0.08 + rnd.nextDouble() * 0.16).add(0, 0.05, 0),
                14 + rnd.nextInt(10), (0.04f + rnd.nextFloat() * 0.025f) * scale,
                rnd.nextBoolean() ? TOXIC : PALE_LILAC, VENOM, 0.018f, 0.95f);
        }
        if (!b.inBody) {
            puff(point.add(jitter(0.1)), jitter(0.015).add(0, 0.012, 0),
                22 + rnd.nextInt(10), 0.16f, 0.02f,
                BILE, 0.24f, 0.0014f, 0.94f);   // a floor hit kicks up a puff
        }
    }

    /** Drips off the stuck barbs and venom bubbling up from the slick, until the slick ends. */
    private void slickAct() {
        // slickAct still runs after slickEnd, but it returns here, so drips and bubbles stop while
        // the drawn pool keeps fading.
        if (age > slickEnd) {
            return;
        }
        for (Barb b : barbs) {
            if (b.stuckAt >= 0 && rnd.nextInt(6) == 0) {
                Vec3 seep = targetOf(b);
                mote(seep.subtract(b.axis.scale(b.len * 0.4)).add(jitter(0.04)),
                    new Vec3(0, -0.03, 0), 18 + rnd.nextInt(10), 0.03f * scale,
                    VENOM, DEEP_VIOLET, 0.008f, 0.96f);
            }
        }
        if (slickAt != null && age % 2 == 0) {
            double a = rnd.nextDouble() * TWO_PI;
            double r = victimSpan() * (0.25 + rnd.nextDouble() * 1.05);
            Vec3 on = MoveFxDraw.onFlatRing(slickAt, (float) r, a);
            Vec3 at = groundAt(on.x, on.z).add(0, 0.05, 0);
            mote(at, new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0),
                14 + rnd.nextInt(8), 0.034f * scale, TOXIC, VENOM, -0.001f, 0.95f);
            puff(at.add(jitter(0.1)), jitter(0.01).add(0, 0.01, 0),
                24 + rnd.nextInt(12), 0.18f, 0.018f,
                BILE, 0.22f, 0.0012f, 0.95f);
        }
    }

    // ---- rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawSwell(buffer, cam, camLeft, camUp, t);
        drawWet(buffer, cam, camLeft, camUp, t);
        drawCollars(buffer, cam, t);
        drawSlick(buffer, cam, t);
    }

    private void drawSwell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (swell <= 0.04f || dying) {
            return;
        }
        // Anchored to the caster's current centre.
        AABB box = casterBox();
        Vec3 c = box.getCenter();
        double r = casterReach();
        float shell = (float) (r * (0.52 + 0.16 * swell + 0.10 * burst));
        float a = swell * fade;
        FxGeometry.sphereBand(buffer, cam, c, UP, shell, -HALF_PI, HALF_PI, 3, 14,
            DEEP_VIOLET, VENOM, 0.14f * a, 0.30f * a);
        FxGeometry.sphereBand(buffer, cam, c, UP, shell * 0.78f, -HALF_PI, HALF_PI, 2, 12,
            VENOM, PALE_LILAC, 0.10f * a, 0.22f * a);
        if (burst > 0.04f) {
            // A flat shockwave ring and a star at each volley.
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP,
                (float) (r * (0.55 + 1.10 * (1f - burst))), (float) (r * 0.07 * burst),
                PALE_LILAC, 0.48f * burst * fade, 28);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                (float) (r * 0.36 * burst), (float) (r * 0.07), 4, PALE_LILAC, TOXIC,
                0.30f * burst * fade, t * 0.25f);
        }
    }

    /** The bright tips and streaks of barbs in flight. */
    private void drawWet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Barb b : barbs) {
            // A barb still shows for one tick past land, to cover frames between the landing tick
            // and arriveAct marking it stuck.
            if (!b.fired || b.stuckAt >= 0 || t < b.launch || t > b.land + 1) {
                continue;
            }
            Vec3 point = pointAt(b, t);
            Vec3 axis = axisAt(b, t);
            Vec3 butt = point.subtract(axis.scale(b.len));
            float w = b.len * BARB_W;
            FxGeometry.shard(buffer, cam, point.subtract(axis.scale(b.len * 0.30)), point,
                w * 0.8f, VENOM, TOXIC, 0.9f * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, butt, point, w * 1.8f, VENOM, 0.2f * fade);
        }
    }

    /** Rings that spread from each landed barb. */
    private void drawCollars(VertexConsumer buffer, Vec3 cam, float t) {
        for (Barb b : barbs) {
            if (b.stuckAt < 0) {
                continue;
            }
            // Each collar spreads and fades over 8 ticks after the barb sticks.
            float k = (t - b.stuckAt) / 8f;
            if (k < 0 || k > 1) {
                continue;
            }
            Vec3 point = targetOf(b);
            float r = (float) (b.len * (0.22 + 0.80 * k));
            FxGeometry.disc(buffer, cam, point.subtract(b.axis.scale(0.03)), b.axis, r,
                10, TOXIC, VENOM, 0f, 0.55f * (1f - k) * fade);
        }
    }

    /** The venom pool under a grounded target: opens over SLICK_OPEN ticks and fades out by slickEnd. */
    private void drawSlick(VertexConsumer buffer, Vec3 cam, float t) {
        if (slickAt == null || firstLandAt < 0) {
            return;
        }
        float open = clamp01((t - firstLandAt) / SLICK_OPEN);
        // The fade-out window is never shorter than the opening time, so the pool cannot vanish
        // before it has finished opening.
        float life = clamp01((t - firstLandAt) / Math.max(SLICK_OPEN, slickEnd - firstLandAt));
        // The fade is quadratic, so the pool stays bright early and drops late: at half its life,
        // alpha is 0.75.
        float a = (1f - life * life) * fade;
        if (a <= 0.02f) {
            return;
        }
        double span = victimSpan();
        for (int i = 0; i < SLICK_RINGS; i++) {
            double k = (i + 1) / (double) SLICK_RINGS;
            FxGeometry.ring(buffer, cam, slickAt.x, slickAt.y + FLOOR_LIFT, slickAt.z,
                (float) (span * 1.35 * k * open), (float) (span * 0.16),
                i % 2 == 0 ? VENOM : DEEP_VIOLET, 0.24f * a * (1.1f - (float) k), SLICK_SIDES);
        }
        FxGeometry.disc(buffer, cam, slickAt.add(0, 0.025, 0), UP, (float) (span * 0.9 * open),
            SLICK_SIDES, DEEP_VIOLET, VENOM, 0.20f * a, 0f);
    }

    /** The dark shafts and hooks of every thrown barb; stuck ones fade out over the slick's life. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        for (Barb b : barbs) {
            if (!b.fired || t < b.launch) {
                continue;   // not yet thrown
            }
            float a = 0.92f * fade;
            if (b.stuckAt >= 0) {
                // Stuck barbs fade until slickEnd, but over at least 14 ticks, so late landers do
                // not pop away.
                float left = 1f - clamp01((t - b.stuckAt) / Math.max(14f, slickEnd - b.stuckAt));
                if (left <= 0.02f) {
                    continue;
                }
                a *= left;
            }
            Vec3 point = pointAt(b, t);
            Vec3 axis = axisAt(b, t);
            // A stuck barb shows a bit less of its length.
            float len = b.len * (b.stuckAt >= 0 ? 0.85f : 1f);
            Vec3 butt = point.subtract(axis.scale(len));
            float w = len * BARB_W;
            FxGeometry.shard(fog, cam, butt, point, w, b.roll, BILE, DEEP_VIOLET, a);
            // The hook near the butt, angled off the shaft in the barb's roll plane.
            Vec3 p = perpOf(axis, b.roll);
            float hook = len * HOOK_LEN;
            FxGeometry.shard(fog, cam, butt.add(axis.scale(hook * 1.1)), butt.add(p.scale(hook * 0.6)),
                w * 0.6f, b.roll, DEEP_VIOLET, BILE, a * 0.9f);
        }
    }
}
