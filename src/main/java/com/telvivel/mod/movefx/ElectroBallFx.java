package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Electric Ball.
 *
 *   1. WIND-UP - a ball of crackling energy grows just in front of the
 * caster's chest inside two rolling energy bands, while sparks drain onto it
 * from the caster's body and lightning forks down to the floor around the
 * caster. Near the end of the wind-up the caster thrusts forward.
 * 2. THE THROW - the charged ball flies from its seat to the impact point,
 * rolling its bands and streaming a plasma trail behind it.
 * 3. IMPACT - it bursts on the impact point: expanding rings, a lens, a glint
 * and a fan of bolts, then arcs keep crawling over the struck target's body
 * until the crawl window ends. The ball always throws and always bursts at
 * the impact point, hit or miss.
 */
final class ElectroBallFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFDE8, ARC = 0xFFB483FF, DEEP = 0xFF5F32B8,
            VIOLET = 0xFFC3A4FF, VOLT = 0xFFFFE23A, SCORCH = 0xFF262019, GRIT = 0xFF4C4941;

    private static final int NOMINAL = 46;
    private static final int SPIN_END = 16, FLIGHT_END = 26, CRAWL_END = 40;
    private static final int BAND_SIDES = 20;
    private static final int SURFACE_ARCS = 3, GROUND_ARCS = 4, CRAWL_ARCS = 6;
    private static final int CRAWL_RELAY = 2;
    private static final int TRAIL_KEEP = 8;
    private static final int STRIP_DRAWS = 3;
    private static final int THRUST_TO_RELEASE = 4;
    // ~35 deg tilt for the two energy bands, radians.
    private static final double BAND_TILT = Math.toRadians(35);
    private static final float HALF_PI = (float) (Math.PI / 2);

    private final int spinEnd, thrustAt, flightEnd, crawlEnd;
    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final List<Vec3> crawl = new ArrayList<>();
    private final List<Vec3> groundEnds = new ArrayList<>();
    private final long seed;

    private Vec3 ball, launch;
    private double spin;
    private float wound;
    private boolean thrown, burst;
    private float strike;

    ElectroBallFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.spinEnd = beat(SPIN_END);
        // The thrust lands 4 ticks before release but never earlier than tick 1; with spinEnd 3 it
        // fires on tick 1.
        this.thrustAt = Math.max(1, spinEnd - THRUST_TO_RELEASE);
        // Flight always lasts at least 5 ticks and the crawl at least 6 ticks past landing, so
        // very short durations still show each phase and flight() never divides by zero.
        this.flightEnd = Math.max(spinEnd + 5, beat(FLIGHT_END));
        this.crawlEnd = Math.max(flightEnd + 6, beat(CRAWL_END));
        this.seed = rnd.nextLong();
        this.ball = source;
    }

    private int beat(int nominal) {
        // Scales a tick count authored for a 46-tick move to this instance's duration, never below
        // 1. With duration 23, SPIN_END 16 becomes 8 and CRAWL_END 40 becomes 20.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The caster's posed box, or a box around the source when no pose is available. */
    private AABB userBox() {
        AABB m = posedUserBox();
        return m != null ? m : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private double reach() {
        AABB b = userBox();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Ball radius - radius-bound to the body. */
    private float radius() {
        return (float) (reach() * 0.15 * scale);
    }

    /**
     * Where the ball is cradled: just outside the caster's box, slightly above
     * its centre, in the horizontal aim direction.
     */
    private Vec3 seat(float r) {
        AABB b = userBox();
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the aim is near vertical the horizontal part is degenerate, so the full aim
        // direction is used instead.
        flat = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : dir;
        double half = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        Vec3 chest = b.getCenter().add(0, b.getYsize() * 0.15, 0);
        // Offsets by half the box width plus the ball radius so the ball surface sits just outside
        // the caster's box rather than inside it.
        return orbAnchor(chest.add(flat.scale(half + r)));
    }

    // The target's posed box when it was hit, otherwise the plain target box.
    private AABB victimBox() {
        AABB m = missed ? null : posedTargetBox();
        return m != null ? m : targetBox;
    }

    private double victim() {
        AABB b = victimBox();
        // Never smaller than 30% of the caster's reach, so a tiny or flat target box still gets a
        // visible discharge.
        return Math.max(reach() * 0.3, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /**
     * Band orientation: the aim axis tilted by BAND_TILT, toward the side
     * direction for band 0 and toward the perpendicular direction for band 1.
     */
    private Vec3 bandAxis(int band, double phase) {
        Vec3 up = aroundAim(Math.PI / 2 + phase);
        Vec3 side = aroundAim(phase);
        Vec3 lean = (band == 0) ? side : up;
        return dir.scale(Math.cos(BAND_TILT)).add(lean.scale(Math.sin(BAND_TILT))).normalize();
    }

    /** Normalised flight 0..1 (-1 before it throws, 1 on landing). */
    private float flight() {
        if (!thrown) return -1f;
        // Clamped to 1 so the tick that reaches flightEnd falls through to the burst; thrown is
        // only set after spinEnd, so the numerator is at least 1 here.
        return Math.min(1f, (age - spinEnd) / (float) (flightEnd - spinEnd));
    }

    @Override
    protected void onTick() {
        if (age == 1) sound(source, SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.5f);

        if (age <= spinEnd) {
            // cupping pose until the thrust.
            if (age <= thrustAt) cupSelf(0.8f);
            // thrust forward shortly before the release.
            if (age == thrustAt) thrustSelf(0f);
            // WIND UP: the ball grows from a small seed to its full radius.
            wound = (float) age / spinEnd;
            float r = radius() * (0.35f + 0.65f * wound);
            ball = seat(r);
            spin += 0.1 + wound * 0.55;

            // sparks stream in from points on the caster's body onto the ball.
            for (int i = 0; i < 3; i++) {
                Vec3 sa = onCasterBody();
                Vec3 ab = ball.subtract(sa);
                double ad = ab.length();
                // Skips a spark whose source point lies on the ball, which would otherwise divide
                // by a near-zero length.
                if (ad < 1.0E-3) continue;
                mote(sa, ab.scale(0.16 / ad).add(jitter(0.015)), 6 + rnd.nextInt(4), 0.045f * scale,
                        rnd.nextBoolean() ? ARC : VOLT, WHITE, 0f, 0.97f);
            }
            if (age % 3 == 0) sound(ball, SoundEvents.COPPER_BULB_TURN_ON, 0.55f, 0.9f + wound * 0.9f);

            // GROUNDED: lightning forks down to the floor around the caster; re-strike the ends each tick.
            Vec3 u = casterGround();
            double spread = reach() * 0.55;
            // The ends are re-rolled every tick so the forks jump around; the list always holds
            // GROUND_ARCS entries here, so the random pick below never sees an empty list.
            groundEnds.clear();
            for (int i = 0; i < GROUND_ARCS; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double s = spread * (0.5 + rnd.nextDouble() * 0.5);
                groundEnds.add(groundAt(u.x + Math.cos(a) * s, u.z + Math.sin(a) * s).add(0, 0.04, 0));
            }

            // dust and sparks popping at a struck ground spot.
            if (age % 2 == 0) {
                Vec3 e = groundEnds.get(rnd.nextInt(groundEnds.size()));
                puff(e.add(0, 0.02, 0), jitter(0.02).add(0, 0.04, 0), 12 + rnd.nextInt(6), 0.14f, 0.015f, GRIT, 0.2f, 0.0016f, 0.94f);
                mote(e, new Vec3(0, 0.05, 0).add(jitter(0.02)), 6, 0.04f * scale, ARC, WHITE, 0.004f, 0.95f);
            }
            // Wind-up ends the tick here; throwing and flight logic run only after spinEnd.
            return;
        }

        if (!thrown) {
            thrown = true;
            // The launch point is frozen at the last seat so the flight line does not follow the
            // caster's later movement.
            launch = ball;
            // Clearing the ends hides the ground arcs for the rest of the effect.
            groundEnds.clear(); // mid flight only the ball arcs.
            sound(ball, SoundEvents.WIND_CHARGE_THROW, 0.9f, 1.3f);
            sound(ball, SoundEvents.BREEZE_SHOOT, 0.7f, 1.4f);
        }

        float p = flight();
        if (p < 1f) {
            // in flight the ball spins fast and holds its full radius.
            spin += 0.7;
            wound = 1f;
            // straight line from the launch seat to the impact point.
            ball = launch.add(impactPoint.subtract(launch).scale(p));
            // a streaming plasma trail along its path.
            trail.addFirst(ball);
            while (trail.size() > TRAIL_KEEP) trail.removeLast();
            for (int i = 0; i < CRAWL_RELAY; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(ball.add(out.scale(radius() * 0.8)),
                        out.scale(0.06).add(dir.scale(-0.04)).add(jitter(0.02)),
                        16 + rnd.nextInt(8), 0.04f * scale, VOLT, ARC, 0.006f, 0.96f);
            }
            return;
        }

        // The burst runs once, on the first tick with flight complete.
        if (!burst) {
            burst = true;
            strike = 1f;
            ball = impactPoint;
            // Emptying the trail with burst set stops the trail from drawing after impact.
            trail.clear();
            sound(impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.9f, 1.5f);
            sound(impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.7f, 1.4f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1.3f);
            traumaNear(0.3f, 24);
            strikeTarget(1f, React.CONVULSE);
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).add(dir.scale(0.2)).normalize();
                mote(impactPoint, out.scale(0.14 + rnd.nextDouble() * 0.28).add(0, 0.1, 0), 18 + rnd.nextInt(12),
                        0.07f * scale, rnd.nextBoolean() ? VOLT : ARC, WHITE, 0.03f, 0.93f);
            }
            for (int i = 0; i < 6; i++) {
                puff(impactPoint.add(jitter(0.3)), jitter(0.02).add(0, 0.03, 0), 22 + rnd.nextInt(8), 0.3f, 0.03f,
                        SCORCH, 0.26f, 0.0012f, 0.95f);
            }
        }

        // CRAWL: every other tick after landing, re-aim the crawl arcs at fresh points on the target's body.
        if (age < crawlEnd && (age - flightEnd) % 2 == 0) {
            crawl.clear();
            for (int i = 0; i < CRAWL_ARCS; i++) {
                crawl.add(onTargetBody());
            }
            if (age % 6 == 0) {
                sound(impactPoint, SoundEvents.COPPER_BULB_TURN_ON, 0.4f, 1.4f + rnd.nextFloat() * 0.4f);
            }
        }

        // Once the window closes the list empties, so drawDischarge stops drawing crawl bolts.
        if (age >= crawlEnd) {
            crawl.clear();
        }
        // sparks popping on the target's body.
        if (age < crawlEnd && age % 2 == 0) {
            mote(onTargetBody(), jitter(0.05), 5, 0.05f * scale, ARC, WHITE, 0f, 0.9f);
        }
        // Decays the burst each tick; drawDischarge stops drawing the burst once it falls to 0.03,
        // about 23 ticks after it is set to 1.
        strike *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawGroundArcs(buffer, cam, camLeft, camUp, t);
        drawBall(buffer, cam, camLeft, camUp, t);
        drawTrail(buffer, cam, camLeft, camUp, t);
        drawDischarge(buffer, cam, camLeft, camUp, t);
    }

    // --- Ground arcs (during the wind-up) ---
    private void drawGroundArcs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Only drawn while groundEnds holds points, which is during the wind-up.
        if (groundEnds.isEmpty() || dying) return;
        Vec3 u = casterGround().add(0, 0.04, 0);
        float w = radius() * 0.18f;
        for (int i = 0; i < groundEnds.size(); i++) {
            Vec3 e = groundEnds.get(i);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, u, e, seed + i + age, w, VOLT, 0.55f * wound * fade, 5);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, u, e, seed + i + age, w * 0.4f, WHITE, 0.7f * wound * fade, 5);
        }
        // a ring of stress under the caster
        FxGeometry.ring(buffer, cam, u.x, u.y, u.z, (float) (reach() * 0.45 * scale) * wound, radius() * 0.35f, DEEP,
                0.3f * wound * fade, BAND_SIDES);
    }

    // --- The ball + its rolling energy bands ---
    private void drawBall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Hidden after the burst and while the ball is still a tiny seed, where wound near zero
        // would make it invisible anyway.
        if (burst || dying || wound <= 0.03f) return;
        float r = radius() * (0.35f + 0.65f * wound);
        // the phase advances smoothly between ticks at the current spin rate; bands and plasma arcs share it.
        double phase = spin + (t - age) * (thrown ? 0.7 : 0.1 + wound * 0.55);
        // energy shell around the core.
        FxGeometry.sphereBand(buffer, cam, ball, dir, r * 0.62f, -HALF_PI, HALF_PI, 3, 10, DEEP, VOLT, 0.4f * wound * fade,
                0.7f * wound * fade);
        // outer glow, then a tight bright core.
        FxGeometry.puff(buffer, cam, camLeft, camUp, ball.x, ball.y, ball.z, r * 1.9f, VIOLET, DEEP, 0.35f * wound * fade, 12);
        FxGeometry.puff(buffer, cam, camLeft, camUp, ball.x, ball.y, ball.z, r * 0.8f, WHITE, VOLT, 0.65f * wound * fade, 12);
        // two bright energy bands at different tilts, rolling at different rates.
        for (int b = 0; b < 2; b++) {
            // The second band rolls the other way and 1.3 times faster, so the two bands never
            // move in step.
            Vec3 axis = bandAxis(b, phase * (b == 0 ? 1.0 : -1.3));
            FxGeometry.ringDir(buffer, cam, ball.x, ball.y, ball.z, axis, r, r * 0.22f, b == 0 ? VOLT : ARC, 0.75f * wound * fade,
                    BAND_SIDES);
            FxGeometry.ringDir(buffer, cam, ball.x, ball.y, ball.z, axis, r * 0.92f, r * 0.08f, WHITE, 0.55f * wound * fade,
                    BAND_SIDES);
        }
        // a few plasma arcs flickering over its surface. A chord, not a radius: both ends sit ~0.95*r from
        // the centre so the arc hugs the outside of the shell.
        for (int i = 0; i < SURFACE_ARCS; i++) {
            double a0 = phase * 1.7 + i * 2.1;
            double a1 = a0 + 1.6 + Math.sin(phase + i) * 0.5;
            Vec3 from = ball.add(aroundAim(a0).scale(r * 0.95)).add(dir.scale(Math.sin(a0) * r * 0.5));
            Vec3 to = ball.add(aroundAim(a1).scale(r * 0.95)).subtract(dir.scale(Math.cos(a1) * r * 0.5));
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, seed + i + age, r * 0.1f, ARC, 0.7f * wound * fade, 4);
        }
        // a small four-point glint at the centre.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, ball.x, ball.y, ball.z, r * 1.6f, r * 0.35f, 4, WHITE, VOLT,
                0.25f * wound * fade, (float) phase * 0.5f);
    }

    // --- Streaming plasma trail behind the flying ball ---
    private void drawTrail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The ribbon and sheath need at least two points.
        if (trail.size() < 2 || burst || dying) return;
        float r = radius();
        Vec3[] pts = trail.toArray(new Vec3[0]);
        // a plasma ribbon paying out along the path.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 1.1f, r * 0.15f, ARC, DEEP, 0.22f * fade, 0f);
        // a couple of spiralling sparks threading the stream.
        for (int s = 0; s < 2; s++) {
            Vec3 prev = null;
            for (int i = 0; i < pts.length; i++) {
                // k falls from 1 at the ball to 1/n at the oldest point, so sparks thin and drift
                // outward with age.
                float k = 1f - i / (float) pts.length;
                double a = spin * 0.6 - i * 0.9 + s * Math.PI;
                Vec3 at = pts[i].add(aroundAim(a).scale(r * (0.6 + 0.5 * (1 - k))));
                if (prev != null) {
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, r * 0.22f * k, s == 0 ? VOLT : ARC,
                            0.55f * k * fade);
                }
                prev = at;
            }
        }
        // a faint glowing sheath so the flight reads as a continuous energy stream.
        FxGeometry.cylinder(buffer, cam, pts[0], pts[pts.length - 1], r * 0.5f, r * 0.08f, 8, ARC, DEEP, 0.18f * fade, 0f);
    }

    // The discharge stays at the impact spot, sized to the target.
    // 1. Expanding rings, a lens, a glint, a bolt fan and a ground ring right where it landed, fading with strike.
    // 2. Crawl arcs from the impact point to points on the target's body until the crawl window ends.
    private void drawDischarge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double vR = victim();
        // (1) the burst: two expanding rings about the band axes.
        if (strike > 0.03f) {
            float r = radius();
            for (int b = 0; b < 2; b++) {
                // Uses the tick-level spin without interpolation; spin stops changing after the
                // flight, so the rings keep a fixed orientation.
                Vec3 axis = bandAxis(b, spin * (b == 0 ? 1.0 : -1.3));
                // Starts at the ball radius and grows toward r + 1.4 times the victim size as
                // strike decays.
                float hoop = (float) (r + (1f - strike) * vR * 1.4 * scale);
                FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, axis, hoop, hoop * 0.14f,
                        b == 0 ? VOLT : ARC, 0.6f * strike * fade, BAND_SIDES);
            }
            // a growing lens: a sphere band about the aim axis with a bright disc inside.
            float lens = (float) ((0.3 + (1f - strike) * 1.2) * vR * scale);
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir, lens, (float) -(Math.PI / 3), (float) (Math.PI / 3), 3, 12,
                    DEEP, ARC, 0.22f * strike * fade, 0.4f * strike * fade);
            FxGeometry.disc(buffer, cam, impactPoint, dir, lens * 0.55f, 14, WHITE, VOLT, 0.5f * strike * fade, 0f);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    (float) (0.35 * vR * scale * strike), (float) (0.07 * vR * scale), 4, WHITE, VOLT,
                    0.3f * strike * fade, t * 0.3f);
            // a small fan of bolts radiating from the impact point.
            for (int i = 0; i < 4; i++) {
                Vec3 far = impactPoint.add(aroundAim(i * 1.57 + t * 0.2).scale(vR * 0.9 * scale));
                FxGeometry.bolt(buffer, cam, camLeft, camUp, impactPoint, far, seed + i, 0.07f * scale, ARC, 0.8f * strike * fade, 6);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, impactPoint, far, seed + i, 0.03f * scale, WHITE, 0.9f * strike * fade, 6);
            }
            // a ground ring on the floor under the target.
            Vec3 g = groundAt(targetCenter.x, targetCenter.z);
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (float) ((0.6 + (1f - strike) * 1.6) * vR * scale),
                    (float) (0.25 * vR * scale), DEEP, 0.4f * strike * fade, 24);
        }
        // (2) the crawl bolts arc from the impact point to the body points picked in onTick, fading out
        // over the last ticks of the crawl window.
        if (!crawl.isEmpty() && !dying) {
            float w = (float) (0.05 * vR * scale);
            // Crawl bolts fade linearly over the last 6 ticks before crawlEnd and vanish once it
            // is reached; earlier they stay at full strength.
            float a = age < crawlEnd ? Math.min(1f, (crawlEnd - t) / 6f) : 0f;
            for (int i = 0; i < crawl.size(); i++) {
                Vec3 far = crawl.get(i);
                // The seed only changes every other tick, matching how often onTick re-aims the
                // crawl points, so bolt shapes stay stable between re-aims.
                FxGeometry.bolt(buffer, cam, camLeft, camUp, impactPoint, far, seed + i + age / 2, w, ARC, 0.65f * a * fade, 5);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, impactPoint, far, seed + i + age / 2, w * 0.4f, WHITE, 0.8f * a * fade,
                        5);
            }
        }
    }
}
