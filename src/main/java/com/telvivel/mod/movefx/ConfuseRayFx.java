/*
 * Animates a confusion effect as a tick-driven sequence of phases. onTick re-measures the target,
 * then picks wander, cross, circle or unravel by comparing age against three boundaries, which are
 * scaled from a 44-tick nominal timeline. The first three phases move one orb position, clamp its
 * height and append it to a bounded path list. renderCore reads the same fields (path, unravel,
 * orb, lit, out), so each frame draws whatever state the latest tick left: the path as a tube from
 * the unravel index on, the bead while lit, and head rings once out is set.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * CONFUSE RAY — a glowing orb wanders around the user, crosses to the target, circles its crown
 * until it dazes it, then leaves spinning rings around the head while its trailed knot unravels.
 */
final class ConfuseRayFx extends AbstractMoveFx {
    private static final int SICK = 0xFFC8E84E;
    private static final int VIOLET = 0xFF7B4BD0;
    private static final int DEEP_VIOLET = 0xFF3C2A66;
    private static final int CORE = 0xFFF4FFE0;
    /**
     * The phase boundaries below are written against this nominal length, and beat() rescales them
     * to the real duration.
     */
    private static final int NOMINAL_TICKS = 44;

    /**
     * For example, with a duration of 88, wanderEnd = beat(14) = round(14 * 88 / 44) = 28.
     */
    private static final int WANDER_END_N = 14;
    private static final int CROSS_END_N = 28;
    private static final int CIRCLE_END_N = 36;

    // The orb's recorded path is drawn as a translucent violet tube that unravels from its
    // oldest end once the daze lands.
    private static final int TRAIL_SIDES = 4;
    /**
     * Tube radii are multiplied by bodySpan when drawn, so they are fractions of the target's
     * size.
     */
    private static final float TRAIL_TUBE = 0.055F;
    private static final float TRAIL_CORE = 0.035F;
    /**
     * This is only the starting value; unravelKnot replaces it on the first tick after the
     * circling.
     */
    private static final int UNRAVEL_RATE = 1;

    // Wander: random kicks, occasional reversals and a rotating swing, leashed to an anchor and
    // capped in speed.
    private static final double WANDER_KICK = 0.055;
    /**
     * SWING is multiplied by bodySpan, and SWING_RATE is the phase advance in radians per tick.
     */
    private static final double SWING = 0.045;
    private static final double SWING_RATE = 0.92;
    private static final double LEASH_PULL = 0.09;
    /**
     * Caps the length of vel, which is the orb's displacement per tick.
     */
    private static final double MAX_SPEED = 0.34;
    private static final float DOUBLE_BACK_CHANCE = 0.18F;
    /**
     * A reversal flips vel and keeps 85% of its length.
     */
    private static final double DOUBLE_BACK = 0.85;

    // Approach: a growing bias along the aim plus a haul toward the entry point above the head.
    private static final double BIAS_MAX = 0.085;
    /**
     * The pull toward entry() is k * k * HAUL, so on the last crossing tick (k = 1) the orb moves
     * 30% of the remaining way.
     */
    private static final double HAUL = 0.3;

    // Circling: orbit the crown this many times on a shrinking, tilting, bobbing path, then
    // leave rings around the target's head.
    private static final int CIRCLES = 3;
    /**
     * Both radii are multiplied by footprint(), and the orbit shrinks linearly from R0 to R1 as
     * the circling progresses.
     */
    private static final double CIRCLE_R0 = 0.80;
    private static final double CIRCLE_R1 = 0.45;
    private static final double CIRCLE_LIFT = 0.16;
    private static final double CIRCLE_BOB = 0.10;
    private static final double CIRCLE_TILT = 0.30;
    private static final int HEAD_RINGS = 3;
    private static final int RING_JOINTS = 12;
    private static final int RING_TUBE_SIDES = 3;
    private static final double RING_TUBE = 0.045;
    private static final double RING_CORE = 0.025;
    private static final double RING_NOTCH = 0.34;
    /**
     * Seeding each ring's Random from this value plus its index gives the same notch pattern every
     * frame, so the rings keep their shape while they spin.
     */
    private static final long RING_SEED = 0xC0FFEEL;

    /**
     * clamp() keeps the orb between floorY + GROUND_CLEAR and floorY + CEILING.
     */
    private static final double GROUND_CLEAR = 0.25;
    private static final double CEILING = 4.2;

    /**
     * Recorded orb positions, oldest first; record() drops from the front once pathMax is
     * exceeded.
     */
    private final List<Vec3> path = new ArrayList<>();
    private final int wanderEnd;
    private final int crossEnd;
    private final int circleEnd;
    private final int pathMax;
    /**
     * The source height at construction, used by measure() to cap the floor.
     */
    private final double spawnSourceY;

    private Vec3 orb;
    private Vec3 vel = Vec3.ZERO;
    private double swingPhase;
    /** Set once the daze lands; the head rings are drawn from then on. */
    private boolean out;
    /**
     * Keeps the strike from being delivered more than once.
     */
    private boolean dazed;
    /** Target size and floor height, re-measured every tick. */
    private double bodySpan = 1;
    private double floorY;
    /** Index of the first path point still drawn; earlier points have unravelled. */
    private int unravel;
    private int unravelPerTick = UNRAVEL_RATE;
    /** Whether the orb bead is drawn. */
    private boolean lit;

    ConfuseRayFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.wanderEnd = beat(WANDER_END_N);
        // The Math.max floors keep each phase a few ticks long on short durations; for example,
        // with duration 10: wanderEnd = 3, crossEnd = max(9, 6) = 9, circleEnd = max(14, 8) = 14.
        this.crossEnd = Math.max(wanderEnd + 6, beat(CROSS_END_N));
        this.circleEnd = Math.max(crossEnd + 5, beat(CIRCLE_END_N));
        this.pathMax = durationTicks + 8;
        this.spawnSourceY = source.y;
        this.floorY = targetFallback.y;
        this.orb = source;
    }

    private int beat(int nominal) {
        // Rounds nominal * duration / 44 and returns at least 1, so no boundary collapses to tick
        // 0; for example, with duration 22, beat(14) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // ----- measurement ---------------------------------------------------------------------

    private void measure() {
        // Raising the size to at least 0.8 keeps sizes derived from bodySpan visible on small
        // targets.
        bodySpan = Math.max(0.8, targetBox.getSize());
        // Floor is the lower of the current ground and just below the spawn height.
        floorY = Math.min(ground().y, spawnSourceY - GROUND_CLEAR);
    }

    private Vec3 head() {
        // Places the head point 14% of the box height below its top, on the target's centre line.
        return new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.14, targetCenter.z);
    }

    private Vec3 crown() {
        // The crown sits 16% of the box height above the head.
        return head().add(0, targetBox.getYsize() * CIRCLE_LIFT, 0);
    }

    private double footprint() {
        // The larger horizontal extent of the box, but never below 0.6.
        return Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize()));
    }

    /** Point above and beside the crown that the orb is hauled toward while crossing. */
    private Vec3 entry() {
        return crown().add(aroundAim(1.0995574287564276).scale(footprint() * CIRCLE_R0));
    }

    // ----- the wander ----------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Measuring first lets every phase and the render use this tick's box and floor.
        measure();
        // Each test is inclusive, so the wander includes age == wanderEnd and the crossing starts
        // at wanderEnd + 1.
        if (age <= wanderEnd) {
            kindle();
            return;
        }
        if (age <= crossEnd) {
            cross();
            return;
        }
        if (age <= circleEnd) {
            circle();
            return;
        }
        unravelKnot();
    }

    private void kindle() {
        if (age == 1) {
            channelSelf(wanderEnd + 4.0F);
            // The orb starts on a random side of the aim at 0.65 bodySpan, nudged 0.25 bodySpan
            // forward along dir.
            orb = source.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(bodySpan * 0.65))
                    .add(dir.scale(bodySpan * 0.25));
            // The initial velocity has a length of 0.12 in the direction of jitter(1).
            vel = jitter(1).normalize().scale(0.12);
            lit = true;
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.30F, 1.42F);
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.24F, 1.90F);
        }
        gatherSelf(0.35F);
        // The orb is leashed to a point 0.4 bodySpan ahead of the source with a slack of 1.5
        // bodySpan, and no bias is applied.
        drift(source.add(dir.scale(bodySpan * 0.4)), bodySpan * 1.50, 0, null);
        record();
        wobbleNote();
    }

    private void cross() {
        if (age == wanderEnd + 1) {
            thrustSelf(0.0F);
        }
        // k goes from 1/(crossEnd - wanderEnd) up to 1; for example, over a 14-tick crossing the
        // first tick gives k = 1/14.
        double k = (age - wanderEnd) / (double) Math.max(1, crossEnd - wanderEnd);
        // lean along the aim, without a leash
        drift(orb, Double.MAX_VALUE, BIAS_MAX * k, dir);
        // and haul toward the entry point above the head
        orb = orb.lerp(entry(), k * k * HAUL);
        // The lerp can carry the orb outside the height band that drift already clamped to.
        clamp();
        record();
        wobbleNote();
    }

    private void circle() {
        if (age == crossEnd + 1) {
            swaySelf(2, 7.0F);
            sound(head(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.30F, 0.95F);
        }
        // Squaring k makes the orbit speed up, and ang reaches 6π, three full turns, when k
        // reaches 1.
        float k = (age - crossEnd) / (float) Math.max(1, circleEnd - crossEnd);
        float eased = k * k;
        double ang = Math.PI * 6 * eased, turn = ang * 0.5;
        // The orbit axis leans CIRCLE_TILT off vertical and the lean itself turns at half the
        // orbit rate.
        Vec3 axis = new Vec3(Math.cos(turn) * CIRCLE_TILT, 1, Math.sin(turn) * CIRCLE_TILT)
                .normalize();
        Vec3[] f = planeOf(axis);
        // For example, with a footprint of 0.6 the radius shrinks from 0.48 to 0.27.
        double r = footprint() * (CIRCLE_R0 + (CIRCLE_R1 - CIRCLE_R0) * k);
        // The (1 - k) factor fades the bob to nothing by the last circling tick.
        double bob = Math.sin(turn) * targetBox.getYsize() * CIRCLE_BOB * (1 - k);
        orb = crown().add(f[0].scale(Math.cos(ang) * r)).add(f[1].scale(Math.sin(ang) * r))
                .add(0, bob, 0);
        clamp();
        record();
        if (age % 2 == 0) {
            sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.13F, 0.8F + k * 1.1F);
        }

        // The strike lands one tick before the rings appear, and the dazed flag stops it from
        // repeating.
        if (!dazed && age >= circleEnd - 1) {
            dazed = true;
            traumaNear(0.10F, 14.0);
            strikeTarget(0.40F, React.WOOZY);
        }
        // On the last circling tick the bead goes dark, the rings switch on and a mote burst marks
        // the daze.
        if (age == circleEnd) {
            out = true;
            lit = false;
            sound(head(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.38F, 0.62F);
            sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.28F, 0.5F);
            // burst of motes as the daze lands
            for (int i = 0; i < 10; i++) {
                mote(orb, aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.04 + rnd.nextDouble() * 0.05),
                        12 + rnd.nextInt(8), 0.04F, SICK, VIOLET, 0.001F, 0.94F);
            }
        }
    }

    /** After the daze, the trailed knot unravels from its oldest end over the remaining ticks. */
    private void unravelKnot() {
        if (age == circleEnd + 1) {
            // Spreads the recorded path over the ticks that remain; for example, 40 points with
            // duration 60 and circleEnd 48 gives ceil(40 / 11) = 4 per tick.
            unravelPerTick = Math.max(1, (int) Math.ceil(
                    path.size() / (float) Math.max(1, duration - circleEnd - 1)));
        }
        unravel += unravelPerTick;
        // Stopping at the path size makes knot() draw nothing once fewer than two points remain.
        if (unravel > path.size()) {
            unravel = path.size();
        }
        if (age % 4 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.09F,
                    0.55F + rnd.nextFloat() * 0.5F);
        }
        // Motes spawn only at the point currently fraying, and only while any points remain.
        if (age % 3 == 0 && unravel < path.size()) {
            Vec3 at = path.get(unravel);
            mote(at, jitter(0.02), 12 + rnd.nextInt(6), 0.035F, VIOLET, SICK, 0, 0.96F);
        }
    }

    /**
     * Integrates one step of the orb's motion: a random kick, a chance of reversal, a swing around
     * the aim, an optional spring toward the anchor, and an optional bias scaled by surfaceDist,
     * all capped to MAX_SPEED before the move.
     */
    private void drift(Vec3 anchor, double leash, double bias, Vec3 toward) {
        vel = vel.add(jitter(1).normalize().scale(WANDER_KICK));
        // The reversal fires on each call with an 18% chance.
        if (rnd.nextFloat() < DOUBLE_BACK_CHANCE) {
            vel = vel.scale(-DOUBLE_BACK);
        }
        swingPhase += SWING_RATE;
        vel = vel.add(aroundAim(swingPhase).scale(SWING * bodySpan));
        if (leash < Double.MAX_VALUE) {
            Vec3 pull = anchor.subtract(orb);
            double d = pull.length();
            if (d > leash) {
                // The pull grows with the overshoot past the leash; for example, d = 2.0 with a
                // leash of 1.5 adds 0.5 * 0.09 = 0.045 toward the anchor.
                vel = vel.add(pull.normalize().scale((d - leash) * LEASH_PULL));
            }
        }
        if (toward != null && bias > 0) {
            vel = vel.add(toward.scale(bias * surfaceDist));
        }
        double sp = vel.length();
        if (sp > MAX_SPEED) {
            // Scales vel down to exactly MAX_SPEED without changing its direction.
            vel = vel.scale(MAX_SPEED / sp);
        }
        orb = orb.add(vel);
        clamp();
    }

    private void clamp() {
        double low = floorY + GROUND_CLEAR, high = floorY + CEILING;
        if (orb.y < low) orb = new Vec3(orb.x, low, orb.z);
        if (orb.y > high) orb = new Vec3(orb.x, high, orb.z);
    }

    private void record() {
        path.add(orb);
        // Removing the oldest point shifts every index down by one, so unravel is decremented to
        // keep pointing at the same point.
        if (path.size() > pathMax) {
            path.remove(0);
            if (unravel > 0) unravel--;
        }
    }

    private Vec3[] planeOf(Vec3 axis) {
        // A near-zero axis falls back to straight up, which avoids normalising a zero vector.
        Vec3 up = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference vector is chosen away from up so that the cross product does not vanish.
        Vec3 ref = Math.abs(up.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = up.cross(ref).normalize();
        // Returns two unit vectors that span the plane perpendicular to up.
        return new Vec3[]{ u, up.cross(u).normalize() };
    }

    /** Every third tick, a wavering note at the orb; the pitch follows two mixed sine waves. */
    private void wobbleNote() {
        if (age % 3 != 0) return;
        // The two sines keep the pitch within 1.15 ± 0.60, and the floor of 0.55 clamps its lowest
        // point.
        float center = 1.15F + (float) (Math.sin(age * 0.71) * 0.38 + Math.sin(age * 0.29) * 0.22);
        sound(orb, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12F, Math.max(0.55F, center));
    }

    // ----- render --------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        // The knot is drawn first, then the bead and the rings over it.
        knot(buffer, cam, camLeft, camUp);
        if (lit && !dying) {
            bead(buffer, cam, camLeft, camUp, t);
        }
        if (out) {
            headRings(buffer, cam, t);
        }
    }

    /** The trailed knot: the orb's path drawn as a violet tube, brighter toward its newest end. */
    private void knot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        int n = path.size();
        // At least two points must remain past the unravel index to form one segment.
        if (n - unravel < 2) {
            return;
        }
        float tube = TRAIL_TUBE * (float) bodySpan;
        float core = TRAIL_CORE * (float) bodySpan;
        for (int i = unravel; i < n - 1; i++) {
            Vec3 a = path.get(i), b = path.get(i + 1);
            // k runs from 0 at the fraying end toward 1 at the newest point, so alpha rises from
            // 0.28 to just under 0.70, times fade.
            float k = (i - unravel) / (float) Math.max(1, n - unravel);
            float alpha = (0.28F + 0.42F * k) * fade;
            FxGeometry.cylinder(buffer, cam, a, b, tube, tube, TRAIL_SIDES, DEEP_VIOLET, VIOLET,
                    0.55F * alpha, 0.75F * alpha);
            FxGeometry.cylinder(buffer, cam, a, b, core, core, TRAIL_SIDES, VIOLET, SICK,
                    alpha, alpha);
            // Only the first remaining segment gets this highlight.
            if (i == unravel) {
                // highlight the fraying end
                FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, core * 2.6F, SICK, 0.35F * fade);
            }
        }
    }

    private void bead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The bead radius is 0.2 bodySpan, and the pulse swings it between 0.82 and 1.18 times
        // that.
        float r = (float) (bodySpan * 0.20);
        float pulse = 1.0F + (float) Math.sin(t * 0.55) * 0.18F;
        // soft outer glow first, then the bright core
        FxGeometry.sphereBand(buffer, cam, orb, new Vec3(0, 1, 0), r * 1.80F * pulse,
                -1.5707964F, 1.5707964F, 2, 8, VIOLET, SICK, 0.16F * fade, 0.22F * fade);
        FxGeometry.sphereBand(buffer, cam, orb, new Vec3(0, 1, 0), r * pulse,
                -1.5707964F, 1.5707964F, 3, 9, SICK, CORE, 0.85F * fade, 1.0F * fade);
        FxGeometry.puff(buffer, cam, camLeft, camUp, orb.x, orb.y, orb.z,
                r * 1.30F, SICK, VIOLET, 0.16F * fade, 12);
    }

    /** Three jittered, spinning rings around the dazed head, fading in after the circling ends. */
    private void headRings(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 h = head();
        // Because t is compared against circleEnd, it counts in ticks; the rings fade in over four
        // ticks, so t = circleEnd + 2 gives in = 0.5.
        float in = Math.min(1.0F, (t - circleEnd) / 4.0F);
        if (in <= 0) return;
        float tube = (float) (bodySpan * RING_TUBE);
        float core = (float) (bodySpan * RING_CORE);
        // The notch array is shared by all rings and refilled for each one.
        double[] notch = new double[RING_JOINTS];
        for (int i = 0; i < HEAD_RINGS; i++) {
            // Each ring tilts 0.42 rad further than the one before, and even and odd rings spin in
            // opposite directions at different rates.
            double tilt = 0.55 + i * 0.42;
            double spin = t * (i % 2 == 0 ? 0.12 : -0.095) + i * 2.1;
            Vec3 axis = new Vec3(Math.sin(tilt) * Math.cos(spin), Math.cos(tilt),
                    Math.sin(tilt) * Math.sin(spin));
            Vec3[] f = planeOf(axis);
            // The ring radii are 0.52, 0.66 and 0.80 times bodySpan.
            double r = bodySpan * (0.52 + i * 0.14);
            Random rr = new Random(RING_SEED + i * 977L);
            for (int j = 0; j < RING_JOINTS; j++) {
                // Each joint's radius factor falls between 0.83 and 1.17.
                notch[j] = 1.0 + (rr.nextDouble() - 0.5) * RING_NOTCH;
            }
            int low = i % 2 == 0 ? SICK : VIOLET;
            int high = i % 2 == 0 ? CORE : SICK;
            for (int j = 0; j < RING_JOINTS; j++) {
                Vec3 p0 = ringJoint(h, f, r * notch[j],
                        (Math.PI * 2.0 / RING_JOINTS) * j);
                // The modulo wraps the last joint back to the first, which closes the ring.
                Vec3 p1 = ringJoint(h, f, r * notch[(j + 1) % RING_JOINTS],
                        (Math.PI * 2.0 / RING_JOINTS) * (j + 1));
                FxGeometry.cylinder(buffer, cam, p0, p1, tube, tube, RING_TUBE_SIDES,
                        DEEP_VIOLET, VIOLET, 0.30F * in * fade, 0.40F * in * fade);
                FxGeometry.cylinder(buffer, cam, p0, p1, core, core, RING_TUBE_SIDES,
                        low, high, 0.55F * in * fade, 0.70F * in * fade);
            }
        }
    }

    private Vec3 ringJoint(Vec3 centre, Vec3[] f, double radius, double angle) {
        // Returns the point at the given angle and radius on the circle around centre, in the
        // plane spanned by f.
        return centre.add(f[0].scale(Math.cos(angle) * radius))
                .add(f[1].scale(Math.sin(angle) * radius));
    }

}
