package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Air Slash — a spinning disc of compressed air. During the wind-up it forms
 * in front of the caster and spins up; at the throw it flies toward the
 * impact point, and at impact it bursts into a crescent shockwave with
 * radial shards while the slash line remains behind as a sky-seam that
 * closes from both ends.
 */
final class AirSlashFx extends AbstractMoveFx {

    private static final int RIM_WHITE = 0xFFFFFFFF;
    private static final int PALE_SKY = 0xFFBFE4FF;
    private static final int GLASS = 0xFFE4F4FF;
    private static final int SHEAR = 0xFF8CC6F2;
    private static final int DUST = 0xFF6E6252;

    private static final int NOMINAL_TICKS = 46;
    private static final int THROW_NOMINAL = 12;
    private static final int FLIGHT_NOMINAL = 14;
    private static final int SEAM_CLOSE_NOMINAL = 34;
    private static final int SEAM_CLOSE_TICKS_NOMINAL = 10;

    private static final int COIN_SIDES = 20;
    private static final float COIN_THICK = 0.055f;
    private static final float COIN_FACE_ALPHA = 0.16f;

    /** Vanes swept across the coin's face. */
    private static final int VANES = 3;

    private static final float WINDUP_TRAUMA = 0.12f;

    /** Spin idles near-still, climbs through the wind-up to flight speed. */
    private static final double SPIN_IDLE = 0.18;
    private static final double SPIN_GAIN = 0.62;
    private static final double SPIN_FLIGHT = 0.95;

    /** Flight wobble — a slow side-to-side tilt that reads as carried weight. */
    private static final double WOBBLE_ANGLE = 0.24;
    private static final double WOBBLE_RATE = 0.55;

    /** The seam that stays behind: a sampled spline, wave tapered at both ends. */
    private static final int SEAM_POINTS = 20;
    private static final double SEAM_WAVES = 3.0;

    private static final float SEAM_WIDTH = 0.55f;

    /** The burst crescent: an open arc of this span. */
    private static final float CRESCENT_SPAN = 2.1f;
    private static final int CRESCENT_SEGS = 12;

    /** How far the ground ring under the cut grows. */
    private static final float GROUND_RING_MAX = 2.6f;

    /** The caster-side intake ribbons feeding the form. */
    private static final int INTAKE_RIBBONS = 4;
    private static final int INTAKE_POINTS = 8;
    private static final int INTAKE_PER_TICK = 3;

    private static final int GLINTS_PER_TICK = 2;
    private static final int DUST_PER_TICK = 2;
    private static final int SHARDS = 18;
    private static final int BURST_MOTES = 26;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A glowing fragment of the burst: born at the cut, skimming the ground. */
    private static final class Splinter {
        Vec3 pos, prev, vel, axis, spinAxis;
        double spinRate;
        float len, wide;
        int age, life;
    }

    private final List<Splinter> splinters = new ArrayList<>();

    private final double groundY;
    private final float coinRadius;
    private final double wobblePhase;
    private final int throwAt, flightTicks, cutAt, seamCloseAt, seamCloseTicks;

    private Vec3 coinPos;
    private Vec3 launchFrom = Vec3.ZERO;
    private Vec3 heading = new Vec3(1, 0, 0);
    private Vec3 cutPoint = Vec3.ZERO;
    private Vec3 cutAxis = new Vec3(0, 0, 1);
    private double travel, speed;
    private double spin, spinRate = SPIN_IDLE;
    private float spinUp;
    private float burst;
    private boolean thrown, cut;

    AirSlashFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        // The radius follows the target's height, clamped to 0.55–1.85 before scaling. For
        // example, a 1.8-tall box at scale 1 gives 1.8 × 0.45 = 0.81.
        this.coinRadius = (float) Math.min(1.85, Math.max(0.55, targetBox.getYsize() * 0.45)) * scale;
        this.wobblePhase = rnd.nextDouble() * Math.PI * 2.0;
        this.throwAt = beat(THROW_NOMINAL);
        this.flightTicks = beat(FLIGHT_NOMINAL);
        // The cut lands exactly when the scaled flight ends, so the coin has covered its full
        // travel by then.
        this.cutAt = throwAt + flightTicks;
        // This keeps the seam from starting to close until at least two ticks after the cut, even
        // when rounding squeezes the beats together.
        this.seamCloseAt = Math.max(cutAt + 2, beat(SEAM_CLOSE_NOMINAL));
        this.seamCloseTicks = beat(SEAM_CLOSE_TICKS_NOMINAL);
        this.coinPos = source;
    }

    /**
     * Rescales a nominal tick count to this instance's duration, never below 1. For example, a
     * duration of 23 gives round(12 × 23 / 46) = 6 for the throw and 7 for the flight.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /** Floor clearance for the whole form and every ground-drawn cue. */
    private Vec3 above(Vec3 p) {
        // The floor sits 1.1 radii above the ground, so the coin's rim never dips below the ground
        // line.
        double floor = groundY + coinRadius * 1.1;
        return p.y < floor ? new Vec3(p.x, floor, p.z) : p;
    }

    /** Rodrigues' rotation of {@code v} about unit {@code axis} by {@code angle}. */
    private static Vec3 turn(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return v.scale(c)
                .add(axis.cross(v).scale(s))
                .add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    /** Where the coin forms during the wind-up: a short way out along the aim. */
    private Vec3 formPoint() {
        return above(orbAnchor(source.add(dir.scale(0.75 * scale)).add(0, 0.1 * scale, 0)));
    }

    /** The coin's flight position at a fractional tick (splinter birth + render agree). */
    private Vec3 coinPointAt(float t) {
        // Before the throw, the stored wind-up position is used as is.
        if (!thrown) return coinPos;
        // Travel is capped at the full line length, so the coin holds at the impact point rather
        // than overshooting. Fractional ticks before the throw count as zero.
        double travelled = Math.min(travel, speed * Math.max(0f, t - throwAt));
        return above(launchFrom.add(heading.scale(travelled)));
    }

    /** The wobbling plane normal of a spinning coin at a fractional tick. */
    private Vec3 coinAxis(float t) {
        Vec3 fwd = thrown ? heading : dir;
        Vec3 side = fwd.cross(UP);
        // If the aim is nearly vertical, the cross product with up collapses, so a fixed side axis
        // is used instead.
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(fwd).normalize();
        double w = WOBBLE_ANGLE * Math.sin(wobblePhase + t * WOBBLE_RATE);
        return side.scale(Math.cos(w)).add(up.scale(Math.sin(w))).normalize();
    }

    @Override
    protected void onTick() {
        // The burst decays by 0.84 each tick. It drops below the 0.03 draw cutoff after about 21
        // ticks.
        burst *= 0.84f;

        if (age == 1) {
            sound(source, SoundEvents.BREEZE_INHALE, 0.85f, 1.15f);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.95f);
        }

        // Release runs on the first tick at or after throwAt. That same tick then falls through to
        // fly() below, so the coin moves on the throw tick itself.
        if (!thrown && age < throwAt) {
            windUp();
        } else if (!thrown) {
            release();
        }

        if (thrown && !cut) {
            fly();
            // The cut is checked after fly(), so the final flight step is taken before strike()
            // runs.
            if (age >= cutAt) strike();
        }

        if (cut) aftermath();

        advanceSplinters();
    }

    private void windUp() {
        // The step is 1/(throwAt − 1), so spinUp reaches 1 on the last wind-up tick. The max
        // guards against a zero divisor when throwAt is 1.
        spinUp = clamp01(spinUp + 1f / Math.max(1, throwAt - 1));
        spinRate = SPIN_IDLE + SPIN_GAIN * spinUp;
        spin += spinRate;
        coinPos = formPoint();

        gatherSelf(0.3f + 0.55f * spinUp);
        // The max keeps this mid-wind-up cue reachable when throwAt is 1, since age starts at 1.
        if (age == Math.max(1, throwAt / 2)) {
            traumaNear(WINDUP_TRAUMA, 20);
            sound(coinPos, SoundEvents.BREEZE_DEFLECT, 0.55f, 1.35f);
        }

        // The spin's signature: pale air torn off the rim, shredding in.
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
            // Motes start farther out while the spin is slow (2.9 radii) and closer once it is
            // fast (1.4 radii). Their velocity points back inward.
            Vec3 at = coinPos.add(out.scale(coinRadius * (2.9 - 1.5 * spinUp)));
            mote(at, out.scale(-0.13 - 0.05 * spinUp),
                    8 + rnd.nextInt(4), 0.05f * scale, PALE_SKY, GLASS, 0f, 0.95f);
        }
        if (age % 3 == 0) {
            sound(coinPos, SoundEvents.BREEZE_WHIRL, 0.35f, 0.85f + spinUp * 0.85f);
        }
    }

    private void release() {
        thrown = true;
        spinUp = 1f;
        spinRate = SPIN_FLIGHT;
        launchFrom = coinPos;

        Vec3 line = impactPoint.subtract(launchFrom);
        // A zero-length line would normalize to NaN, so the aim direction is used instead.
        heading = line.lengthSqr() > 1.0e-6 ? line.normalize() : dir;
        // The minimum travel of 1 keeps the speed nonzero when the impact point sits on the launch
        // point.
        travel = Math.max(1.0, line.length());
        // Speed is in blocks per tick, so the flight always takes flightTicks, whatever the
        // distance.
        speed = travel / Math.max(1, flightTicks);

        thrustSelf(0f);
        sound(launchFrom, SoundEvents.BREEZE_SHOOT, 1.0f, 1.25f);
        sound(launchFrom, SoundEvents.MACE_SMASH_AIR, 0.7f, 1.5f);

        // The throw abandons the form: bright bursts flung into a fading rim.
        for (int i = 0; i < 10; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.3)).normalize();
            mote(launchFrom.add(out.scale(coinRadius * 0.9)),
                    out.scale(0.14 + rnd.nextDouble() * 0.1).add(heading.scale(0.06)),
                    10 + rnd.nextInt(6), 0.055f * scale, GLASS, PALE_SKY, 0.002f, 0.94f);
        }
    }

    private void fly() {
        spin += spinRate;
        coinPos = coinPointAt(age);

        // Trailing crescent vapour shearing off the rim mid-travel.
        for (int i = 0; i < GLINTS_PER_TICK; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.3)).normalize();
            mote(coinPos.add(out.scale(coinRadius * 0.95)),
                    heading.scale(-0.05).add(jitter(0.03)),
                    8 + rnd.nextInt(5), 0.05f * scale,
                    rnd.nextBoolean() ? RIM_WHITE : PALE_SKY, SHEAR, 0.003f, 0.94f);
        }

        // Churn dust where it skims the floor.
        if (coinPos.y - groundY < 4.5) {
            Vec3 side = heading.cross(UP);
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
            for (int i = 0; i < DUST_PER_TICK; i++) {
                // With two puffs per tick, one leans to each side of the path.
                double lean = i == 0 ? 1 : -1;
                puff(new Vec3(coinPos.x, groundY + 0.06, coinPos.z).add(side.scale(lean * 0.25)),
                        side.scale(lean * 0.05).add(heading.scale(0.03)).add(0, 0.02, 0),
                        16 + rnd.nextInt(8), 0.26f, 0.045f, DUST, 0.24f);
            }
        }

        if (age % 3 == 0) sound(coinPos, SoundEvents.BREEZE_WHIRL, 0.4f, 1.75f);
    }

    private void strike() {
        cut = true;
        burst = 1f;
        // These are evaluated at cutAt rather than at age, so the burst starts exactly where the
        // coin was last drawn, even if age overshot.
        cutPoint = coinPointAt(cutAt);
        cutAxis = coinAxis(cutAt);

        sound(cutPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.5f);
        sound(cutPoint, SoundEvents.WIND_CHARGE_BURST.value(), 1.0f, 0.8f);
        sound(cutPoint, SoundEvents.GLASS_BREAK, 0.5f, 1.75f);
        traumaNear(0.6f, 26);
        strikeTarget(1.2f, React.SPIN);

        // Shockwave shards branch radially in the plane perpendicular to
        // the coin's axis and skim away.
        Vec3 u = heading;
        // Shards and sparks spread in the plane spanned by heading and this vector, so the plane
        // is perpendicular to the coin's axis.
        Vec3 v = cutAxis.cross(u).normalize();
        for (int i = 0; i < SHARDS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a))).normalize();
            Splinter s = new Splinter();
            s.pos = cutPoint.add(out.scale(coinRadius * 0.6));
            s.prev = s.pos;
            s.vel = out.scale(0.16 + rnd.nextDouble() * 0.22).add(heading.scale(0.05)).add(0, 0.04, 0);
            s.axis = out;
            s.spinAxis = cutAxis;
            // Each shard spins randomly one way or the other, at 0.14–0.26 radians per tick.
            s.spinRate = (rnd.nextBoolean() ? 1 : -1) * (0.14 + rnd.nextDouble() * 0.12);
            s.len = coinRadius * (0.3f + rnd.nextFloat() * 0.3f);
            s.wide = s.len * 0.16f;
            s.life = 18 + rnd.nextInt(10);
            splinters.add(s);
        }

        // The burst's sparks, flung along the shockwave plane.
        for (int i = 0; i < BURST_MOTES; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a))).add(jitter(0.25)).normalize();
            mote(cutPoint, out.scale(0.2 + rnd.nextDouble() * 0.34),
                    12 + rnd.nextInt(10), 0.06f * scale,
                    rnd.nextBoolean() ? RIM_WHITE : GLASS, PALE_SKY, 0.004f, 0.95f);
        }

        // Dust kicked up on the ground under the cut.
        for (int i = 0; i < 6; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).normalize();
            puff(new Vec3(cutPoint.x, groundY + 0.08, cutPoint.z).add(out.scale(0.5 + rnd.nextDouble())),
                    out.scale(0.07).add(0, 0.02, 0),
                    24 + rnd.nextInt(10), 0.34f, 0.05f, DUST, 0.26f);
        }
    }

    private void aftermath() {
        if (age == seamCloseAt) sound(cutPoint, SoundEvents.BREEZE_DEFLECT, 0.5f, 0.75f);
        if (age == seamCloseAt + seamCloseTicks / 2) sound(cutPoint, SoundEvents.BREEZE_DEFLECT, 0.35f, 1.15f);

        // Motes spawn every other tick, somewhere in the middle 20–80% of the seam, so none appear
        // at the already-trimmed ends.
        if (age % 2 == 0 && thrown) {
            // The seam keeps bleeding motes along its middle as it closes.
            float f = 0.2f + rnd.nextFloat() * 0.6f;
            Vec3 at = launchFrom.add(cutPoint.subtract(launchFrom).scale(f));
            mote(above(at.add(jitter(coinRadius * 0.4))),
                    jitter(0.02).add(0, 0.02, 0), 10 + rnd.nextInt(6),
                    0.045f * scale, PALE_SKY, GLASS, -0.002f, 0.95f);
        }
    }

    /** On a miss during flight, re-aims the flight at the new impact point. */
    @Override
    protected void onMissed() {
        // The flight is re-aimed only while the coin is in the air. launchFrom stays fixed, so the
        // seam still starts at the release point.
        if (!thrown || cut) return;
        Vec3 line = impactPoint.subtract(launchFrom);
        if (line.lengthSqr() < 1.0e-6) return;
        heading = line.normalize();
        travel = Math.max(1.0, line.length());
        // Speed is recomputed over the full flightTicks, while the cut tick stays at cutAt.
        speed = travel / Math.max(1, flightTicks);
    }

    /** One fixed-step physics pass for the burst's skimming fragments. */
    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            s.prev = s.pos;
            // Each tick applies gravity first, then a 0.94 drag factor.
            s.vel = s.vel.add(0, -0.016, 0).scale(0.94);
            s.pos = s.pos.add(s.vel);
            // Rest on the ground plane.
            double rest = groundY + s.wide + 0.03;
            if (s.pos.y < rest) {
                s.pos = new Vec3(s.pos.x, rest, s.pos.z);
                // Landing removes vertical speed and halves horizontal speed, so shards skid to a
                // stop instead of bouncing.
                s.vel = new Vec3(s.vel.x * 0.5, 0, s.vel.z * 0.5);
            }
            s.axis = turn(s.axis, s.spinAxis, s.spinRate);
            s.age++;
            // Removal goes through the iterator so the list can shrink while it is being walked.
            if (s.age >= s.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Below a spinUp of 0.02 the coin would be invisible. After the cut, only the seam, burst
        // and splinters remain.
        if (!cut && spinUp > 0.02f) {
            Vec3 at = coinPointAt(t);
            drawCoin(buffer, cam, at, t);
            if (!thrown) drawIntake(buffer, cam, camLeft, camUp, at, t);
        }

        drawSeam(buffer, cam, camLeft, camUp, t);

        if (burst > 0.03f) {
            drawBurst(buffer, cam, camLeft, camUp, t);
        }

        drawSplinters(buffer, cam, t);
    }

    /** The spinning profile coin: dim faces, stroked milled rim, vanes. */
    private void drawCoin(VertexConsumer buffer, Vec3 cam, Vec3 at, float t) {
        Vec3 axis = coinAxis(t);
        float r = coinRadius * (0.35f + 0.65f * spinUp);
        float half = Math.max(0.01f, r * COIN_THICK);

        float faceA = COIN_FACE_ALPHA * spinUp * fade;
        float rimA = 0.9f * spinUp * fade;

        // Recessed faces — the dim central shine reads as hollow metal.
        Vec3 front = at.add(axis.scale(half));
        Vec3 back = at.subtract(axis.scale(half));
        FxGeometry.disc(buffer, cam, front, axis, r, COIN_SIDES, GLASS, PALE_SKY, faceA * 0.35f, faceA);
        FxGeometry.disc(buffer, cam, back, axis, r, COIN_SIDES, GLASS, PALE_SKY, faceA * 0.35f, faceA);

        // The milled rim: a recess band then a white mill seam at the edge —
        // the ring pair made of two stroked cylinders.
        FxGeometry.cylinder(buffer, cam, back, front, r, r, COIN_SIDES, PALE_SKY, PALE_SKY, rimA * 0.55f, rimA * 0.55f);
        FxGeometry.cylinder(buffer, cam, back, front, r * 1.04f, r * 1.04f, COIN_SIDES, RIM_WHITE, RIM_WHITE, rimA, rimA);

        // Grip vanes rotating with the spin, each with a counter-scribed hub
        // scratch to sell the rotation.
        Vec3 u = thrown ? heading : dir;
        Vec3 v = axis.cross(u).normalize();
        // The spin is extrapolated by the partial tick, so rotation stays smooth between ticks.
        double phase = spin + spinRate * (t - age);
        for (int i = 0; i < VANES; i++) {
            double a0 = phase + i * (Math.PI * 2.0 / VANES);
            double a1 = a0 + 0.55;
            Vec3 inner = at.add(u.scale(Math.cos(a0) * r * 0.16)).add(v.scale(Math.sin(a0) * r * 0.16));
            Vec3 outer = at.add(u.scale(Math.cos(a1) * r * 0.94)).add(v.scale(Math.sin(a1) * r * 0.94));
            FxGeometry.cylinder(buffer, cam, inner, outer, r * 0.11f, r * 0.03f, 6,
                    SHEAR, RIM_WHITE, 0.45f * spinUp * fade, 0.7f * spinUp * fade);

            // The hub scratches turn against the spin, offset by 60°, which makes the rotation
            // read clearly.
            double b0 = -phase + Math.PI / 3.0 + i * (Math.PI * 2.0 / VANES);
            double b1 = b0 - 0.48;
            Vec3 hubIn = at.add(u.scale(Math.cos(b0) * r * 0.1)).add(v.scale(Math.sin(b0) * r * 0.1));
            Vec3 hubOut = at.add(u.scale(Math.cos(b1) * r * 0.5)).add(v.scale(Math.sin(b1) * r * 0.5));
            FxGeometry.cylinder(buffer, cam, hubIn, hubOut, r * 0.08f, r * 0.025f, 6,
                    RIM_WHITE, SHEAR, 0.55f * spinUp * fade, 0.38f * spinUp * fade);
        }
    }

    /** Caster-side intake ribbons feeding the spin — the form gathering itself. */
    private void drawIntake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, float t) {
        Vec3 axis = coinAxis(t);
        Vec3 u = dir;
        Vec3 v = axis.cross(u).normalize();
        float r = coinRadius * (0.35f + 0.65f * spinUp);
        for (int s = 0; s < INTAKE_RIBBONS; s++) {
            Vec3[] pts = new Vec3[INTAKE_POINTS];
            double base = t * 0.16 + s * (Math.PI / 2.0);
            for (int i = 0; i < INTAKE_POINTS; i++) {
                float f = i / (float) (INTAKE_POINTS - 1);
                double a = base + f * 2.3;
                // Ribbon radius shrinks from 2.9r at the tail to 1.05r at the head, and the axial
                // lean fades to zero at the head. Alternate ribbons lean to opposite faces.
                double rad = r * (2.9 - 1.85 * f);
                double lean = (1f - f) * r * 0.9 * (s % 2 == 0 ? 1 : -1);
                pts[i] = above(at.add(u.scale(Math.cos(a) * rad)).add(v.scale(Math.sin(a) * rad))
                        .add(axis.scale(lean)));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    r * 0.1f, r * 0.24f, SHEAR, PALE_SKY, 0f, 0.4f * spinUp * fade);
        }
    }

    /** The sky-seam: a sampled spline trimmed from both ends as it closes. */
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!thrown) return;
        Vec3 tip = cut ? cutPoint : coinPointAt(t);
        Vec3 along = tip.subtract(launchFrom);
        // A seam shorter than 0.5 blocks is skipped.
        if (along.lengthSqr() < 0.25) return;

        Vec3 side = heading.cross(UP);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(heading).normalize();

        Vec3[] all = new Vec3[SEAM_POINTS];
        for (int i = 0; i < SEAM_POINTS; i++) {
            float f = i / (float) (SEAM_POINTS - 1);
            double ripple = Math.sin(wobblePhase + f * Math.PI * SEAM_WAVES) * coinRadius * 0.12
                    * Math.sin(f * Math.PI);
            all[i] = above(launchFrom.add(along.scale(f)).add(up.scale(ripple)));
        }

        // Close-on-return: after the cut the seam sews itself shut from both
        // ends — trimmed away, wave included, never faded out.
        float close = cut ? clamp01((t - seamCloseAt) / (float) seamCloseTicks) : 0f;
        // Trim counts points taken from each end. For example, close 0.5 gives round(4.5) = 5,
        // leaving 10 points. Close 1 gives 9, leaving 2 points.
        int trim = Math.round(close * (SEAM_POINTS - 2) * 0.5f);
        int n = SEAM_POINTS - trim * 2;
        // The ribbon needs at least two points.
        if (n < 2) return;
        Vec3[] pts = new Vec3[n];
        System.arraycopy(all, trim, pts, 0, n);

        float a = (1f - close * 0.65f) * fade;
        float w = coinRadius * SEAM_WIDTH * (1f - close * 0.5f);
        // Bloomed stack on a sampled spline: soft halo, white line.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w, PALE_SKY, GLASS, 0.14f * a, 0.14f * a);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.22f, w * 0.22f, RIM_WHITE, PALE_SKY, 0.5f * a, 0.34f * a);
    }

    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float g = burst * fade;
        float grow = 1f - burst;
        Vec3 u = heading;
        Vec3 v = cutAxis.cross(u).normalize();

        // The crescent of compressed air reborn as a shockwave: bright outer
        // arc plus a duller trailing arc of the same facing.
        crescent(buffer, cam, camLeft, camUp, cutPoint, u, v,
                coinRadius * (1.15f + 2.0f * grow), coinRadius * 0.34f * burst,
                RIM_WHITE, PALE_SKY, 0.85f * g);
        crescent(buffer, cam, camLeft, camUp, cutPoint, u, v,
                coinRadius * (0.8f + 1.3f * grow), coinRadius * 0.2f * burst,
                PALE_SKY, GLASS, 0.5f * g);

        // Camera-facing rings nested wide, plus the rim wash spreading over
        // the ground.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, cutPoint, coinRadius * (1.0f + 3.4f * grow),
                coinRadius * 0.13f, PALE_SKY, 0.45f * g, 22);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, cutPoint, coinRadius * (0.5f + 2.0f * grow),
                coinRadius * 0.07f, RIM_WHITE, 0.35f * g, 18);
        FxGeometry.ring(buffer, cam, cutPoint.x, groundY + 0.05, cutPoint.z,
                0.6f + GROUND_RING_MAX * grow, 0.3f, PALE_SKY, 0.3f * g, 26);
    }

    /** A stroked arc of the given radius/facing about center, sharp→fine tips. */
    private void crescent(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 center, Vec3 u, Vec3 v, float radius, float width,
                          int color, int tipColor, float alpha) {
        // Split at the arc's middle so the width taper can run outward along
        // each half — two ribbons meeting at full width.
        int half = CRESCENT_SEGS / 2;
        // Both halves share the middle sample, at i = half, so the two ribbons meet without a gap.
        Vec3[] first = new Vec3[half + 1];
        Vec3[] second = new Vec3[half + 1];
        // This offset centres the span on π/2, which puts the middle of the arc along +v.
        double off = Math.PI / 2.0 - CRESCENT_SPAN / 2.0;
        // Facing: middle of the arc toward +v.
        for (int i = 0; i <= CRESCENT_SEGS; i++) {
            float f = i / (float) CRESCENT_SEGS;
            double a = off + CRESCENT_SPAN * f;
            Vec3 p = center.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
            if (i <= half) first[i] = p;
            if (i >= half) second[i - half] = p;
        }
        // The first half widens toward the middle, and the second half narrows away from it.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, first, width * 0.05f, width, tipColor, color, alpha * 0.2f, alpha);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, second, width, width * 0.05f, color, tipColor, alpha, alpha * 0.2f);
    }

    /** Burst shards drawn along their spinning axis, fading with age. */
    private void drawSplinters(VertexConsumer buffer, Vec3 cam, float t) {
        if (splinters.isEmpty()) return;
        // Positions are interpolated within the current tick. The factor is clamped so render
        // times outside that tick do not extrapolate.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Splinter s : splinters) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            Vec3 tip = at.add(s.axis.scale(s.len));
            // Opacity falls linearly to zero at the end of the shard's life.
            float left = 1f - s.age / (float) s.life;
            FxGeometry.shard(buffer, cam, at, tip, s.wide, PALE_SKY, RIM_WHITE, 0.55f * left * fade);
        }
    }
}
