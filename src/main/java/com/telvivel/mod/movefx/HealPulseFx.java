package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * HEAL_PULSE: light gathers in the user's cupped hands; on release a hoop travels
 * to the target's feet, then climbs the body, leaving a warm sleeve of light and a
 * halo ring on the ground, and finally widens and fades out.
 */
final class HealPulseFx extends AbstractMoveFx {

    private static final int SPRING = 0xFF7FE6A0; // soft spring green
    private static final int PALE = 0xFFE9FFF2;   // hoop core
    private static final int GOLD = 0xFFFFD98A;   // settled warmth
    private static final int WARM = 0xFFFFF0C8;   // breath flecks
    private static final int DEEP = 0xFF2C7A52;   // edges / shadow green

    /** Nominal moment boundaries in ticks, scaled by duration/NOMINAL in beat(). */
    private static final int NOMINAL = 48;
    private static final int FORM_N = 14;    // cupping at the hands
    private static final int TRAVEL_N = 30;  // launch → arrival at the target
    private static final int PASS_N = 40;    // hoop climbs the body
    private static final int END_N = 48;     // soft bloom fade

    /** Geometry resolution. */
    private static final int HOOP_SIDES = 20;
    private static final int WAKE_SIDES = 12;
    private static final int TUBE_SIDES = 4;
    private static final int WAKE_HOOPS = 2;
    private static final float WAKE_LAG = 2.5F; // ticks behind the live hoop
    private static final int SKIN_RINGS = 3;    // rings in the body sleeve
    private static final int SKIN_SIDES = 16;
    private static final float SKIN_LAT_FROM = -1.5F; // sleeve band start
    private static final float SKIN_LAT_SPAN = 3.0F;   // band extent at full light
    private static final int STRANDS = 4;
    private static final int STRAND_POINTS = 6;
    private static final int TILT_TICKS = 7;  // the axis roll before arrival
    private static final double LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final int formEnd;
    private final int travelEnd;
    private final int passEnd;
    private final int endTick;

    private Vec3 launch;       // hand position at release
    private boolean sent;
    private boolean arrived;
    private boolean cleared;
    private float landFlash;   // decaying bloom at the moment of arrival
    private float clearFlash;  // decaying bloom when the body clears

    HealPulseFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.formEnd = beat(FORM_N);
        // Each later boundary is pushed past the one before, so short durations keep every phase
        // non-empty. travelEnd leaves room for the full TILT_TICKS roll plus 4 ticks after
        // forming, passEnd at least 6 ticks of climb, and endTick at least 4 ticks of fade.
        this.travelEnd = Math.max(formEnd + TILT_TICKS + 4, beat(TRAVEL_N));
        this.passEnd = Math.max(travelEnd + 6, beat(PASS_N));
        this.endTick = Math.max(passEnd + 4, beat(END_N));
    }

    /** A nominal beat, scaled to the effect's duration (at least one tick). */
    private int beat(int nominal) {
        // Rounds the scaled beat and never returns 0. At duration 24, FORM_N 14 gives round(7.0) =
        // 7 and TRAVEL_N 30 gives 15; before the constructor's floors apply, very short durations
        // can collapse several beats to 1.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : Math.min(v, 1F);
    }

    /** Orthonormal (u, v) basis perpendicular to the given axis — the hoop/ring plane. */
    private static Vec3[] frame(Vec3 axis) {
        // A near-zero axis falls back to world up, so normalize never divides by a vanishing
        // length.
        Vec3 w = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        // The cross-product reference switches to +X when the axis is nearly vertical, since
        // crossing with an almost parallel UP would give a degenerate u.
        Vec3 ref = Math.abs(w.y) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = w.cross(ref).normalize();
        return new Vec3[]{u, w.cross(u).normalize()};
    }

    /** The point in front of the user where the light gathers. */
    private Vec3 hands() {
        // The gather point is 0.45 along the aim direction and 0.12 below the source, then passed
        // through orbAnchor.
        return orbAnchor(source.add(dir.scale(0.45)).subtract(0.0, 0.12, 0.0));
    }

    private Vec3 floor() {
        return new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
    }

    /** The body's footprint radius, at least 0.6. */
    private float bodySpan() {
        return (float) Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.62);
    }

    /** Body height, at least 0.9. */
    private double bodyHeight() {
        return Math.max(0.9, targetBox.getYsize());
    }

    /** Travel progress between launch and arrival, smoothstepped. */
    private float travelK(float t) {
        // The divisor is floored at 1 so equal boundaries cannot divide by zero. The result is
        // then smoothstepped (3k² − 2k³), easing in and out of the flight.
        float k = clamp01((t - formEnd) / Math.max(1, travelEnd - formEnd));
        return k * k * (3.0F - 2.0F * k);
    }

    /** Climb up the body, 0 → 1. */
    private float passK(float t) {
        // The climb is linear, unlike travel. Values past passEnd clamp to 1, so the centre stops
        // at the top of the climb and only the thud term keeps it rising.
        return clamp01((t - travelEnd) / Math.max(1, passEnd - travelEnd));
    }

    /** Aim-line → world-up roll, finishing over the last TILT_TICKS before arrival. */
    private float roll(float t) {
        if (t <= travelEnd - TILT_TICKS) {
            return 0.0F;
        }
        // The roll ramps from 0 to 1 across the last TILT_TICKS before travelEnd and stays 1
        // afterwards. The constructor guarantees it starts after formEnd.
        return clamp01((t - (travelEnd - TILT_TICKS)) / TILT_TICKS);
    }

    /** Live hoop axis: along the aim line in flight, rolled to vertical before arrival. */
    private Vec3 axis(float t) {
        float k = roll(t);
        // This blends the aim direction toward +Y. A direction pointing straight down would cancel
        // to zero mid-roll, which is why the length guard falls back to UP.
        Vec3 a = dir.scale(1.0F - k).add(0.0, k, 0.0);
        return a.lengthSqr() < 1.0e-6 ? UP : a.normalize();
    }

    /** The hoop's centre: at the hands, then flying to the target's feet, then climbing the body. */
    private Vec3 hoopAt(float t) {
        // If launch is still null, because no tick has passed formEnd yet, the hoop stays at the
        // hands even when render time has moved past formEnd.
        if (t <= formEnd || launch == null) {
            return hands();
        }
        Vec3 floor = floor();
        if (t <= travelEnd) {
            // Straight path from the release point to just above the target's feet
            return launch.lerp(floor.add(0.0, LIFT + bodyHeight() * 0.04, 0.0), travelK(t));
        }
        // After arrival the centre climbs the body, and keeps drifting upward once the pass ends
        double sink = bodyHeight() * 1.04;
        // The Math.max keeps thud zero until the pass ends. After that it rises 3.5% of body
        // height per tick, so the centre keeps lifting during the fade.
        double thud = Math.max(0.0F, t - passEnd) * bodyHeight() * 0.035;
        return new Vec3(floor.x, floor.y + LIFT + sink * passK(t) + thud, floor.z);
    }

    /** The hoop's radius: swells at the hands, stretches in flight, holds on the body, widens at the end. */
    private float radius(float t) {
        float span = bodySpan();
        if (t <= formEnd) {
            // The hoop grows from 0.18 to 0.18 + 0.40·span at formEnd. That matches the 0.40·span
            // start of the flight branch, apart from the 0.18 offset.
            return 0.18F + span * 0.40F * clamp01(t / formEnd);
        }
        if (t <= travelEnd) {
            return span * (0.40F + 0.85F * travelK(t));
        }
        if (t <= passEnd) {
            return span * 1.25F;
        }
        // Fading: swells as it dissolves into light
        return span * (1.25F + 1.1F * clamp01((t - passEnd) / Math.max(1, endTick - passEnd)));
    }

    /** Tube gauge: thickens while forming, thins in flight, steady on the body, thinner after. */
    private float tube(float t) {
        if (t <= formEnd) {
            // The tube ends the form phase at 0.16, the value the flight branch starts from, so
            // the gauge does not jump at release.
            return 0.07F + 0.09F * clamp01(t / formEnd);
        }
        if (t <= travelEnd) {
            return 0.16F - 0.09F * travelK(t);
        }
        if (t <= passEnd) {
            return 0.07F;
        }
        float f = clamp01((t - passEnd) / Math.max(1, endTick - passEnd));
        // During the fade the tube thins toward 0.02 but is never below 0.015, which keeps it
        // above the 0.004 cutoff in hoop().
        return Math.max(0.015F, 0.07F - 0.05F * f);
    }

    /** Fraction of the body height the hoop has climbed. */
    private float lit(float t) {
        if (t <= travelEnd) {
            return 0.0F;
        }
        // The lit fraction follows the hoop's actual height above the floor, including the
        // post-pass thud, clamped to 1.
        double lift = hoopAt(t).y - floor().y;
        return clamp01((float) (lift / bodyHeight()));
    }

    @Override
    protected void onTick() {
        // The flashes decay every tick regardless of phase. They are set to 1 once each, by the
        // arrived and cleared latches.
        landFlash *= 0.86F;
        clearFlash *= 0.88F;

        if (age <= formEnd) {
            // A blessing forming, not a weapon charging: the gather streams INTO the hands
            cupSelf(0.6F + 0.3F * ((float) age / formEnd));
            // channelSelf is told to run until travelEnd, which covers the forming and the flight.
            if (age == 1) channelSelf(travelEnd);
            if (age == 1) {
                sound(source, SoundEvents.ALLAY_ITEM_GIVEN, 0.55F, 1.35F);
                sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.4F, 1.6F);
            }
            if (age % 4 == 0) {
                float swell = (float) age / formEnd;
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.2F, 1.1F + swell * 0.6F);
            }
            // The breath: motes stream in toward the hands from a shrinking circle
            Vec3 hands = hands();
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            // The spawn circle shrinks from 2.2× to 1.0× the current radius as forming completes.
            double start = radius(age) * (2.2 - 1.2 * ((float) age / formEnd));
            Vec3 from = hands.add(Math.cos(ang) * start,
                    (rnd.nextDouble() - 0.4) * 0.5, Math.sin(ang) * start);
            mote(from, hands.subtract(from).normalize().scale(0.07 + rnd.nextDouble() * 0.04),
                    11 + rnd.nextInt(5), 0.045F, rnd.nextBoolean() ? PALE : SPRING, DEEP, -0.001F, 0.96F);
            return;
        }

        // This latch runs exactly once, on the first tick past formEnd. It captures launch, which
        // fixes the straight flight path's start even if the user moves afterwards.
        if (!sent) {
            sent = true;
            launch = hands();
            thrustSelf(0.0F);
            sound(launch, SoundEvents.AMETHYST_BLOCK_CHIME, 0.35F, 1.0F);
            sound(launch, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.4F, 1.5F);
            sound(launch, SoundEvents.GLASS_PLACE, 0.25F, 1.7F);
        }

        if (age <= travelEnd) {
            // Traveling: motes trail off the hoop's rim
            Vec3 hoop = hoopAt(age);
            float r = radius(age);
            Vec3[] fr = frame(axis(age));
            for (int i = 0; i < 2; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 rim = hoop.add(fr[0].scale(Math.cos(ang) * r)).add(fr[1].scale(Math.sin(ang) * r));
                mote(rim, dir.scale(-0.02).add(jitter(0.012)), 9 + rnd.nextInt(5), 0.042F,
                        PALE, SPRING, -0.001F, 0.95F);
            }
            if (age % 3 == 0) {
                // Pitch falls as the hoop travels
                sound(hoop, SoundEvents.NOTE_BLOCK_BIT.value(), 0.13F, 1.55F - travelK(age) * 0.55F);
            }
            return;
        }

        // This one-shot latch marks arrival on the first tick past travelEnd. Setting landFlash to
        // 1 here is what makes the floor ring in drawHoop appear.
        if (!arrived) {
            arrived = true;
            landFlash = 1.0F;
            sound(floor(), SoundEvents.BEACON_POWER_SELECT, 0.45F, 1.3F);
            sound(floor(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45F, 1.55F);
            sound(floor(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4F, 1.2F);
            traumaNear(0.05F, 16.0); // the hoop meets the floor
        }

        if (age <= passEnd) {
            // The climb: light rises from around the hoop
            float k = passK(age);
            Vec3 hoop = hoopAt(age);
            for (int i = 0; i < 2; i++) {
                Vec3 p = hoop.add(jitter(radius(age) * 0.7));
                mote(p, new Vec3(0.0, 0.035 + rnd.nextDouble() * 0.02, 0.0),
                        14 + rnd.nextInt(6), 0.045F, rnd.nextBoolean() ? GOLD : WARM, SPRING, -0.002F, 0.97F);
            }
            if (age % 3 == 0) {
                sound(hoop, SoundEvents.NOTE_BLOCK_BELL.value(), 0.18F, 1.05F + k * 0.85F);
            }
            return;
        }

        // This one-shot latch fires on the first tick past passEnd and starts the clear bloom.
        if (!cleared) {
            cleared = true;
            clearFlash = 1.0F;
            sound(targetCenter, SoundEvents.PLAYER_LEVELUP, 0.45F, 1.55F);
            sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.4F, 1.35F);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.3F, 1.75F);
        }
        if (age % 4 == 0) {
            // Drift mingling with the dissolving light
            Vec3 p = targetCenter.add(jitter(bodySpan() * 0.9));
            mote(p, new Vec3(0.0, 0.02, 0.0).add(jitter(0.01)), 18 + rnd.nextInt(8), 0.04F,
                    WARM, GOLD, -0.001F, 0.98F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        drawStrands(c, cam, left, up, t);
        drawWake(c, cam, t);
        drawHoop(c, cam, t);
        drawLitBody(c, cam, t);
    }

    // The woven strands: ribbons bowed sideways, pulled in from outside onto the hoop's rim;
    // they fade out shortly after release.
    private void drawStrands(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The strands stay at full strength while forming, then fade linearly to nothing within 5
        // ticks of release.
        float weave = t <= formEnd ? 1F : Math.max(0.0F, 1.0F - (t - formEnd) / 5.0F);
        if (weave <= 0.02F) {
            return;
        }
        Vec3 hoop = hoopAt(t);
        float r = radius(t);
        Vec3[] fr = frame(axis(t));
        for (int i = 0; i < STRANDS; i++) {
            // The strands are offset by 2.25 ticks, a quarter of the 9-tick cycle, so the four
            // strands reach the rim at evenly spaced times.
            float phase = ((t + i * 2.25F) % 9.0F) / 9.0F; // staggered 9-tick cycle per strand
            double ang = (Math.PI / 2.0) * i + t * 0.05;   // quadrants + a slow turn
            Vec3 rim = hoop.add(fr[0].scale(Math.cos(ang) * r)).add(fr[1].scale(Math.sin(ang) * r));
            Vec3 out = rim.add(fr[0].scale(Math.cos(ang) * r * 2.4 * (1.0F - phase)))
                    .add(fr[1].scale(Math.sin(ang) * r * 2.4 * (1.0F - phase)))
                    .add(0.0, (0.5 - phase) * 0.45, 0.0);
            Vec3[] pts = new Vec3[STRAND_POINTS];
            for (int p = 0; p < STRAND_POINTS; p++) {
                double s = p / (double) (STRAND_POINTS - 1);
                double bow = Math.sin(s * Math.PI) * r * 0.55 * (1.0F - phase);
                // Each strand is bowed sideways within the hoop plane, perpendicular to its own
                // radial direction. The bow is zero at both ends (sin 0, sin π) and strongest
                // midway.
                pts[p] = out.lerp(rim, s).add(fr[1].scale(Math.cos(ang) * bow))
                        .subtract(fr[0].scale(Math.sin(ang) * bow));
            }
            float a = (1.0F - phase * 0.6F) * weave * fade;
            FxGeometry.ribbon(c, cam, left, up, pts, 0.1F, 0.025F, SPRING, PALE, 0.35F * a, 0.8F * a);
        }
    }

    // The ghost hoops: thin copies of where the hoop was a few ticks earlier,
    // drawn while it travels and climbs.
    private void drawWake(VertexConsumer c, Vec3 cam, float t) {
        // Wake hoops are skipped during forming, after the pass, and once dying is set.
        if (t <= formEnd || t > passEnd || dying) {
            return;
        }
        for (int i = 1; i <= WAKE_HOOPS; i++) {
            float past = t - i * WAKE_LAG;
            // Wake samples that fall back before release would sit at the hands, so they are
            // dropped.
            if (past <= formEnd) {
                continue;
            }
            hoop(c, cam, hoopAt(past), axis(past), radius(past) * 0.94F,
                    tube(past) * 0.55F, WAKE_SIDES, SPRING, DEEP, (0.28F / i) * fade);
        }
    }

    // The hoop itself: a wide faint outer line, the bright core, and a translucent
    // disc filling it; turns warm after arrival.
    private void drawHoop(VertexConsumer c, Vec3 cam, float t) {
        float r = radius(t);
        // The hoop is fully opaque through the climb, then fades linearly to zero by endTick.
        float a = t <= passEnd ? 1F : Math.max(0.0F, 1.0F - (t - passEnd) / Math.max(1, endTick - passEnd));
        if (a <= 0.02F) {
            return;
        }
        Vec3 hoop = hoopAt(t);
        Vec3 axis = axis(t);
        float breath = 1.0F + 0.05F * (float) Math.sin(t * 0.3); // the breathing weave
        float tube = tube(t);
        // The hoop switches to the warm palette once it has arrived at the feet.
        boolean blessed = t > travelEnd;
        hoop(c, cam, hoop, axis, r * breath * 1.1F, tube * 1.9F, HOOP_SIDES,
                blessed ? GOLD : SPRING, DEEP, 0.22F * a * fade);
        hoop(c, cam, hoop, axis, r * breath, tube, HOOP_SIDES, blessed ? WARM : PALE,
                blessed ? GOLD : SPRING, 0.85F * a * fade);
        FxGeometry.disc(c, cam, hoop, axis, r * 0.94F, 16, blessed ? GOLD : SPRING, PALE,
                0.10F * a * fade, 0.0F);
        if (landFlash > 0.03F) {
            // The landing shockwave spreading on the floor
            Vec3 floor = floor();
            FxGeometry.ring(c, cam, floor.x, floor.y + 0.05, floor.z,
                    r * (1.1F + (1.0F - landFlash) * 1.6F), 0.22F, PALE, 0.55F * landFlash * fade, 28);
        }
    }

    private void drawLitBody(VertexConsumer c, Vec3 cam, float t) {
        float lit = lit(t);
        if (lit <= 0.01F) {
            return;
        }
        Vec3 floor = floor();
        float half = bodySpan() * 1.06F;
        float breath = 0.88F + 0.12F * (float) Math.sin(t * 0.22);
        // The warm sleeve around the body, extending as the hoop climbs
        FxGeometry.sphereBand(c, cam, targetCenter, UP, bodySpan() * 1.05F,
                SKIN_LAT_FROM, SKIN_LAT_FROM + SKIN_LAT_SPAN * lit, SKIN_RINGS, SKIN_SIDES,
                GOLD, WARM, 0.35F * breath * fade, 0.35F * lit * breath * fade);
        // The halo ring on the ground
        FxGeometry.ring(c, cam, floor.x, floor.y + 0.05, floor.z, half * 1.15F, 0.16F, GOLD,
                0.3F * lit * breath * fade, 30);
        if (clearFlash > 0.03F) {
            // The clear bloom expands from 1.1× to 2.5× half as clearFlash decays.
            FxGeometry.sphereBand(c, cam, targetCenter, UP,
                    (float) (half * (1.1 + (1.0F - clearFlash) * 1.4)),
                    -1.25F, 1.25F, 4, 14,
                    GOLD, WARM, 0.22F * clearFlash * fade, 0.12F * clearFlash * fade);
        }
    }

    /** A hoop built from cylinder segments around the given axis. */
    private static void hoop(VertexConsumer c, Vec3 cam, Vec3 center, Vec3 axis,
            float radius, float tube, int sides, int core, int edge, float alpha) {
        // Faint, tiny or hairline hoops are skipped entirely rather than drawn.
        if (alpha <= 0.02F || radius <= 0.03F || tube <= 0.004F) {
            return;
        }
        Vec3[] fr = frame(axis);
        // The loop starts from angle 0 and ends at 2π, so with i running to sides inclusive the
        // last segment closes back onto the first point.
        Vec3 prev = center.add(fr[0].scale(radius));
        for (int i = 1; i <= sides; i++) {
            double ang = 2.0 * Math.PI / sides * i;
            Vec3 cur = center.add(fr[0].scale(Math.cos(ang) * radius)).add(fr[1].scale(Math.sin(ang) * radius));
            FxGeometry.cylinder(c, cam, prev, cur, tube, tube, TUBE_SIDES, core, edge, alpha, alpha * 0.6F);
            prev = cur;
        }
    }
}
