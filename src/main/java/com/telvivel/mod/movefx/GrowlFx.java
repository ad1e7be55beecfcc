package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Growl: sinew cords tauten under the caster's muzzle, then a glass lens is
 * loosed along the line to the target. On arrival it presses flat against the
 * target and drains down its sides into stains on the ground.
 *
 * Sizes follow the actors rather than fixed numbers:
 *  - {@code faceSpan} follows the target, so the lens fits whatever it hits.
 *  - {@code userSpan} follows the caster, so the cords fit the caster.
 */
final class GrowlFx extends AbstractMoveFx {

    // Pale glass, sinew, grit and the dark red drain.
    private static final int GLASS = 0xFFD5DAE2;
    private static final int GLASS_RIM = 0xFFF2F5FA;
    private static final int TENDON = 0xFFBCC2CC;
    private static final int GRIT = 0xFF5B554E;
    private static final int DRAIN = 0xFF8E1E1A;
    private static final int DRAIN_DIM = 0xFF3C0E0C;

    private static final int NOMINAL_TICKS = 40;

    private static final int THROAT_END_N = 12;
    private static final int ARRIVE_N = 24;
    private static final int SAG_END_N = 32;

    // Sinew cords: how many, and how they read.
    private static final int CORDS = 4;
    private static final int CORD_JOINTS = 5;
    private static final int CORD_SIDES = 3;
    private static final float CORD_TUBE = 0.017f;
    private static final double CORD_DROP = 0.20;
    private static final double CORD_BACK = 0.18;
    private static final double CORD_BOW = 0.16;

    // The glass itself: a thin oblate disc (one front face, one back face) and
    // the rim ring around it.
    private static final int CAP_RINGS = 2;
    private static final int CAP_SIDES = 14;
    private static final int RIM_SEGMENTS = 16;
    private static final int RIM_SIDES = 3;

    // The bowed chords across the lens; each one unloads a little later than
    // the one before it.
    private static final int CHORDS = 7;
    private static final int CROSS_CHORDS = 3;
    private static final int CHORD_POINTS = 7;
    private static final double CHORD_BOW = 0.48;
    private static final double UNLOAD_STAGGER = 0.12;
    private static final int UNLOAD_TAIL = 6;

    // Lens proportions in body-size units.
    private static final double LENS_RADIUS = 0.62;
    private static final double LENS_THICK = 0.17;

    // Rotation of the lens per tick.
    private static final float LENS_TURN = 0.035f;

    private static final int SHEET_SIDES = 13;

    // Drain runs down the target and the stains they leave on the ground.
    private static final int RUN_POINTS = 6;
    private static final int STAIN_SIDES = 12;
    private static final double STAIN_MAX = 0.42;
    private static final double GROUND_CLEAR = 0.03;

    private final int throatEnd;
    private final int arriveAt;
    private final int sagEnd;

    // Where the eye was when it left, and which way it went.
    private Vec3 launch;
    private Vec3 axis = new Vec3(1, 0, 0);
    private double run = 4.0;

    // Target size (the lens, the chords, the drain spread) and caster size
    // (the throat).
    private double bodySpan = 1.0;
    private double userSpan = 1.0;
    private double floorY;

    private float squeeze, press, drain;
    private boolean released, arrived;

    GrowlFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        throatEnd = beat(THROAT_END_N);
        // Keeps at least 6 ticks of flight after the throat phase, so travel() never divides by
        // zero or a negative span when the duration is short.
        arriveAt = Math.max(throatEnd + 6, beat(ARRIVE_N));
        // Likewise keeps at least 5 ticks of bleed after arrival, so sagEnd is always later than
        // arriveAt.
        sagEnd = Math.max(arriveAt + 5, beat(SAG_END_N));
        launch = source;
        floorY = targetFallback.y;
        aimLens();
    }

    /**
     * Rescales a tick on the nominal 40-tick timeline to the actual duration. For example, with
     * duration 20, ARRIVE_N 24 becomes 12. It never returns less than 1.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** The lens rides the launch-to-impact line, re-read live. */
    private void aimLens() {
        Vec3 ray = impactPoint.subtract(launch);
        // Falls back to the facing direction when launch and impact coincide, because normalizing
        // a zero vector would give NaN.
        axis = ray.lengthSqr() < 1e-6 ? dir : ray.normalize();
        // A floor of 1.5 on the flight length keeps a point-blank shot visibly travelling.
        run = Math.max(1.5, ray.length());
    }

    /** Read the ground from beneath whatever was actually hit, plus the caster. */
    private void measure() {
        // Only ever lowers the floor, so the stains stay at the lowest ground seen under the
        // target.
        floorY = Math.min(ground().y, floorY);
        bodySpan = Math.max(0.8, targetBox.getSize());
        // The caster's height above the floor, padded and clamped to 0.6..3.0, so the cords scale
        // with the caster.
        userSpan = Math.max(0.6, Math.min(3.0, (source.y - floorY) * 1.1 + 0.5));
    }

    private double faceSpan() {
        return Math.max(0.6, Math.min(2.2, bodySpan));
    }

    /** Horizontal across the shot — where the cords spread and the drains fall. */
    private Vec3 flatSide() {
        // This is the horizontal perpendicular to dir. It degenerates when dir is vertical, hence
        // the fixed fallback.
        Vec3 s = new Vec3(-dir.z, 0, dir.x);
        return s.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /** The lens plane's basis: u and v span it, the axis is its normal. */
    private Vec3[] lensPlane() {
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 u = axis.cross(up);
        if (u.lengthSqr() < 1e-6) {
            // The axis is parallel to world up here, so its cross product is zero. Crossing with
            // the X axis gives a usable basis instead.
            u = axis.cross(new Vec3(1, 0, 0)); // aiming at the zenith or the nadir
        }
        u = u.normalize();
        return new Vec3[]{u, axis.cross(u).normalize()};
    }

    /** 0..1 along the shot. Zero while it is still being made, one once it lands. */
    private float travel(float t) {
        if (t <= throatEnd) return 0;
        if (t >= arriveAt) return 1;
        // Both earlier returns rule out t equal to throatEnd or arriveAt here, and the constructor
        // guarantees arriveAt > throatEnd, so the divisor is positive.
        return (t - throatEnd) / (arriveAt - throatEnd);
    }

    private Vec3 lensAt(float t) {
        // Snaps to the live impact point once the lens lands, even if the target has moved off the
        // original ray.
        if (t >= arriveAt) return impactPoint;
        return launch.add(axis.scale(run * travel(t)));
    }

    /** Lens radius, scaled to the target's size. */
    private float lensRadius() {
        return (float) (LENS_RADIUS * faceSpan());
    }

    /** How much of a chord's bow remains: full until arrival, then falling to zero, later for higher chords. */
    private double unload(float t, int chord) {
        // The unload window runs from arrival to UNLOAD_TAIL ticks past sagEnd, with a minimum of
        // one tick.
        double span = Math.max(1.0, sagEnd + UNLOAD_TAIL - arriveAt);
        // Each chord index delays its unload by 12% of the window. With 7 chords the last one
        // starts at 0.72 of the window, so it has not reached zero by the window's end.
        double k = (t - arriveAt) / span - chord * UNLOAD_STAGGER;
        if (k <= 0.0) return 1.0;
        return Math.max(0.0, 1.0 - k);
    }

    // ------------------------------------------------------------------
    // Tick

    @Override
    protected void onTick() {
        // Sizes and floor are re-read every tick, so they follow a target that moves or changes
        // size.
        measure();

        // 1. While the cords tauten the lens builds at the muzzle.
        if (age <= throatEnd) {
            work();
            return;
        }

        // 2. The cords let go and the eye crosses.
        if (!released) {
            // This branch runs exactly once, on the first tick after the throat phase.
            release();
        }

        // 3. In flight.
        if (age < arriveAt) {
            cross();
            return;
        }

        // 4. The front edge meets the target.
        if (age == arriveAt) {
            sag();
        }
        if (age <= sagEnd) {
            bleed();
            return;
        }

        // 5. Settling.
        relax();
    }

    /** Sinew out of the muzzle and tauten. */
    private void work() {
        aimLens();
        // The launch point is re-read from the muzzle each tick, so the start of the lens follows
        // the caster while it charges.
        launch = mouth();
        // Runs from 1/throatEnd up to 1 over the throat phase, and drives both the pose and the
        // didgeridoo pitch.
        squeeze = age / (float) throatEnd;

        gatherSelf(0.18f + squeeze * 0.22f);

        if (age == 1) {
            sound(mouth(), SoundEvents.WOLF_GROWL, 0.55f, 0.8f);
            sound(mouth(), SoundEvents.PLAYER_BREATH, 0.22f, 0.7f);
        }
        if (age % 4 == 0) {
            sound(mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.16f, 0.55f + squeeze * 0.18f);
        }

        // Grit drawn in toward the muzzle.
        if (age % 2 == 0) {
            Vec3 at = mouth().add(dir.scale(0.4 + rnd.nextDouble() * 0.9))
                    .add(flatSide().scale((rnd.nextDouble() - 0.5) * userSpan))
                    .subtract(0, userSpan * (0.2 + rnd.nextDouble() * 0.5), 0);
            // Points the grit back toward the muzzle, with a guard for when the spawn lands on the
            // mouth itself.
            Vec3 pull = mouth().subtract(at);
            pull = pull.lengthSqr() < 1e-6 ? dir : pull.normalize();
            puff(at, pull.scale(0.03), 14 + rnd.nextInt(6), 0.09f, 0.008f, GRIT, 0.16f);
        }
    }

    /** The cords go slack and the eye is loosed at the muzzle. */
    private void release() {
        released = true;
        launch = mouth();
        aimLens();
        thrustSelf(0f);

        sound(launch, SoundEvents.WIND_CHARGE_THROW, 0.3f, 0.55f);
        sound(launch, SoundEvents.NOTE_BLOCK_BASS.value(), 0.22f, 0.52f);
        sound(launch, SoundEvents.WOOL_HIT, 0.24f, 0.6f);
    }

    private void cross() {
        // Re-aim against the live impact point: the crossing is drawn to it at
        // whatever depth the victim currently stands, not to where it stood.
        aimLens();
        // Decays the cords geometrically during flight but never below 0.15, so they stay faintly
        // visible until arriveAt + 2.
        squeeze = Math.max(squeeze * 0.9f, 0.15f);

        if (age % 4 == 0) {
            sound(lensAt(age), SoundEvents.NOTE_BLOCK_BASS.value(), 0.13f, 0.5f);
        }
        // Grit thrown off the rim of the lens in flight.
        Vec3 c = lensAt(age);
        Vec3[] p = lensPlane();
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = p[0].scale(Math.cos(a)).add(p[1].scale(Math.sin(a)));
        puff(c.add(out.scale(lensRadius() * 0.9)), out.scale(0.02).add(axis.scale(0.02)),
                12 + rnd.nextInt(6), 0.10f, 0.02f, GRIT, 0.10f);
    }

    /** The front edge lands. */
    private void sag() {
        arrived = true;
        press = 1f;

        strikeTarget(0.4f, React.COWER);
        sound(impactPoint, SoundEvents.WOOL_HIT, 0.4f, 0.55f);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.28f, 0.5f);
        sound(impactPoint, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2f, 0.6f);

        // Shake for nearby viewers.
        traumaNear(0.05f, 14);
    }

    /** Pressed flat, then drawn off in long runs. */
    private void bleed() {
        // Press decays 14% per tick. After about 8 ticks it is near 0.3, and the sheet then widens
        // as it fades.
        press *= 0.86f;
        // Drain fills linearly and reaches 1 by sagEnd. The divisor is at least 5 by the
        // constructor's guard.
        drain = Math.min(1f, drain + 1f / Math.max(1, sagEnd - arriveAt));

        if (age % 3 == 0) {
            sound(footOf(rnd.nextBoolean() ? 1 : -1), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                    0.16f, 0.75f + rnd.nextFloat() * 0.3f);
        }
        // Drips at the target's feet.
        if (!missed && age % 2 == 0) {
            Vec3 foot = footOf(rnd.nextBoolean() ? 1 : -1);
            mote(foot.add(0, 0.06, 0), new Vec3(0, -0.01, 0).add(jitter(0.01)),
                    12 + rnd.nextInt(6), 0.035f, DRAIN, DRAIN_DIM, 0.002f, 0.94f);
        }
    }

    /** Laid flat, then the flatness goes out of it. */
    private void relax() {
        press *= 0.80f;
        squeeze *= 0.82f;

        if (age % 5 == 0) {
            sound(ground(), SoundEvents.WOOL_PLACE, 0.12f, 0.7f);
        }
    }

    /** A point on the ground in front of the target, to one side, measured against the real floor. */
    private Vec3 footOf(int side) {
        Vec3 front = new Vec3(-dir.x, 0, -dir.z);
        front = front.lengthSqr() < 1e-6 ? flatSide() : front.normalize();
        // Half the widest horizontal extent, padded by 8% and 0.06, places the foot just outside
        // the target's box.
        double out = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 * 1.08 + 0.06;
        // The sideways spread is capped at 0.8 of that offset, so the two feet stay close to the
        // front of the target.
        double lateral = Math.min(bodySpan * 0.22, out * 0.8);
        return new Vec3(targetCenter.x, floorY + GROUND_CLEAR, targetCenter.z)
                .add(front.scale(out)).add(flatSide().scale(side * lateral));
    }

    /** Where a drain run starts, high on the target's body. */
    private Vec3 shoulderOf(int side) {
        Vec3 f = footOf(side);
        return new Vec3(f.x, targetBox.minY + targetBox.getYsize() * 0.72, f.z);
    }

    // ------------------------------------------------------------------
    // Render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The cords draw for two ticks past arrival, so they do not vanish the instant the lens
        // lands.
        if (squeeze > 0.03f && t < arriveAt + 2) {
            throat(buffer, cam, t);
        }
        if (released && t < sagEnd + 6) {
            lens(buffer, cam, camLeft, camUp, t);
        }
        if (press > 0.03f) {
            sheet(buffer, cam, t);
        }
        if (drain > 0.01f && !missed) {
            runs(buffer, cam, camLeft, camUp, t);
        }
    }

    /** The sinew cords, hanging under the muzzle and running back from it. */
    private void throat(VertexConsumer buffer, Vec3 cam, float t) {
        // The cords are dimmer once released. The 1.6 factor keeps them at full strength until
        // squeeze drops below about 0.62.
        float alpha = (t > throatEnd ? 0.3f : 0.62f) * Math.min(1f, squeeze * 1.6f) * fade;
        if (alpha <= 0.02f) return;

        Vec3 back = dir.scale(-1);
        Vec3 side = flatSide();
        double span = userSpan;
        float tube = (float) (CORD_TUBE * span);

        for (int c = 0; c < CORDS; c++) {
            // Spreads the cords evenly from -1 to 1. This needs CORDS > 1, or the division is by
            // zero.
            double u = -1 + 2 * c / (double) (CORDS - 1);
            // Each cord is phase-shifted by 0.9 rad, so they tighten and slacken out of step.
            double pull = 0.5 + 0.5 * Math.sin(t * 0.55 - c * 0.9);
            Vec3 head = mouth().add(side.scale(u * span * 0.12))
                    .subtract(0, span * CORD_DROP, 0);
            Vec3 tail = head.add(back.scale(span * CORD_BACK))
                    .subtract(0, span * CORD_DROP * 0.5, 0);
            Vec3 out = side.scale(u * 0.9).subtract(0, 1, 0).normalize();

            Vec3 prev = head;
            for (int i = 1; i <= CORD_JOINTS; i++) {
                double k = i / (double) CORD_JOINTS;
                double bow = Math.sin(k * Math.PI) * span * CORD_BOW * (0.35 + pull);
                Vec3 p = head.lerp(tail, k).add(out.scale(bow));
                FxGeometry.cylinder(buffer, cam, prev, p, tube, tube, CORD_SIDES,
                        TENDON, GLASS_RIM, alpha, alpha * 0.8f);
                prev = p;
            }
        }
    }

    /** The lens in flight: two shell caps, a turning rim and the bowed chords. */
    private void lens(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Fades in after release and out after arrival.
        float over = (float) Math.max(0, (t - arriveAt) / Math.max(1.0, (sagEnd + 6 - arriveAt)));
        // The lens fades in over 3 ticks after release.
        float fadeIn = Math.min(1f, (t - throatEnd) / 3f);
        float alpha = fadeIn * Math.max(0f, 1f - over) * fade;
        if (alpha <= 0.02f) return;

        Vec3 c = lensAt(t);
        // The lens widens as its chords unload.
        double spread = 1.0 + 0.6 * (1 - unload(t, 0));
        float r = (float) (lensRadius() * spread);
        double h = LENS_THICK * faceSpan();

        // Each face is a cap of the sphere that bulges h over a chord of r.
        double sphere = (r * r + h * h) / (2 * h);
        double back = sphere - h;
        // Elevation of the cap's edge as seen from the sphere's centre. The clamp keeps asin
        // defined when h is tiny, since back/sphere then runs to 1.
        float lat = (float) Math.asin(Math.min(0.999, back / sphere));
        // The front sphere's centre lies behind the lens and the rear one in front, so each cap
        // bulges outward on its own side of the plane.
        Vec3 front = c.subtract(axis.scale(back));
        Vec3 rear = c.add(axis.scale(back));
        FxGeometry.sphereBand(buffer, cam, front, axis, (float) sphere, lat, (float) (Math.PI / 2),
                CAP_RINGS, CAP_SIDES, GLASS, GLASS_RIM, 0.22f * alpha, 0.45f * alpha);
        FxGeometry.sphereBand(buffer, cam, rear, axis.scale(-1), (float) sphere, lat, (float) (Math.PI / 2),
                CAP_RINGS, CAP_SIDES, GLASS, GLASS_RIM, 0.22f * alpha, 0.40f * alpha);

        Vec3[] p = lensPlane();
        double spin = t * LENS_TURN;

        // The rim: a ring of thin cylinders turning with the lens.
        Vec3 prev = onLens(c, p, r, spin);
        float tube = (float) (0.014 * faceSpan());
        for (int i = 1; i <= RIM_SEGMENTS; i++) {
            Vec3 next = onLens(c, p, r, spin + Math.PI * 2 * i / RIM_SEGMENTS);
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, RIM_SIDES,
                    GLASS_RIM, GLASS, 0.22f * alpha, 0.22f * alpha);
            prev = next;
        }

        bowedChords(buffer, cam, camLeft, camUp, c, p, r, spin, alpha, t);
    }

    /** Seven chords across the lens, then three crossing them, all turning with it. */
    private void bowedChords(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             Vec3 c, Vec3[] p, float r, double spin, float alpha, float t) {
        chordRun(buffer, cam, camLeft, camUp, c, p, r, spin, alpha, t, CHORDS, false);
        chordRun(buffer, cam, camLeft, camUp, c, p, r, spin, alpha, t, CROSS_CHORDS, true);
    }

    private void chordRun(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 c, Vec3[] p, float r, double spin, float alpha, float t,
                          int count, boolean across) {
        // The chords ride in front of the lens plane by about the lens depth.
        double lift = LENS_THICK * faceSpan() * 1.05;
        Vec3[] pts = new Vec3[CHORD_POINTS];
        for (int i = 0; i < count; i++) {
            double slack = unload(t, i);
            double bow = CHORD_BOW * slack;
            // Spaces the chords at the centres of equal bands across the unit disc. For example,
            // with count 7 the first is at v ≈ -0.857.
            double v = -1 + 2 * (i + 0.5) / count;
            // Half the chord length at height v on the unit circle. The 0.02 floor keeps the
            // outermost chord from collapsing to a point.
            double half = Math.sqrt(Math.max(0.02, 1 - v * v));
            for (int j = 0; j < CHORD_POINTS; j++) {
                double u = -half + 2 * half * j / (double) (CHORD_POINTS - 1);
                double rad = Math.min(1, Math.sqrt(u * u + v * v));
                double push = 1.0 + bow * (1.0 - rad * rad); // bowed most at the centre, none at the rim
                double a0 = across ? v : u;
                double b0 = across ? u : v;
                // Rotates the chord point by the lens spin in the u,v plane, then pushes it out
                // radially by the bow.
                double su = (a0 * Math.cos(spin) - b0 * Math.sin(spin)) * push;
                double sv = (a0 * Math.sin(spin) + b0 * Math.cos(spin)) * push;
                pts[j] = c.add(p[0].scale(su * r)).add(p[1].scale(sv * r))
                        .subtract(axis.scale(lift * (1 - rad * rad) * slack));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (0.055 * faceSpan()), (float) (0.085 * faceSpan()),
                    GLASS_RIM, GLASS_RIM, 0.35f * alpha, 0.85f * alpha);
        }
    }

    private Vec3 onLens(Vec3 c, Vec3[] p, float r, double angle) {
        return c.add(p[0].scale(Math.cos(angle) * r)).add(p[1].scale(Math.sin(angle) * r));
    }

    /** The lens pressed flat against the target. */
    private void sheet(VertexConsumer buffer, Vec3 cam, float t) {
        float a = 0.40f * press * fade;
        if (a <= 0.02f) return;

        // Pressed out as it settles: widens while flattening.
        float r = (float) (lensRadius() * (1.0 + (1.0f - press) * 1.3));
        // Set slightly in front of the impact point.
        Vec3 at = impactPoint.subtract(axis.scale(lensRadius() * 0.15));

        FxGeometry.disc(buffer, cam, at, axis, r, SHEET_SIDES, GLASS_RIM, GLASS, a * 0.7f, 0f);
        // The shallow dome is set behind the disc, so that only a thin band near its edge shows
        // around the sheet.
        FxGeometry.sphereBand(buffer, cam, at.subtract(axis.scale(r * 1.4)), axis,
                r * 1.5f, 1.2083049f, (float) (Math.PI / 2), 1, SHEET_SIDES,
                GLASS, GLASS_RIM, 0.05f * a, 0.35f * a);
    }

    /** Two drain runs down the target's sides. */
    private void runs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = 0.75f * Math.min(1f, drain * 1.4f) * fade;
        if (a <= 0.02f) return;

        Vec3 side = flatSide();
        Vec3[] pts = new Vec3[RUN_POINTS];

        for (int s = -1; s <= 1; s += 2) {
            Vec3 top = shoulderOf(s);
            Vec3 foot = footOf(s);
            // The runs reach the feet a little before drain hits 1, at drain = 0.8.
            double reach = Math.min(1.0, drain * 1.25);

            for (int i = 0; i < RUN_POINTS; i++) {
                double k = reach * i / (RUN_POINTS - 1);
                // A light wander along the run.
                double wiggle = Math.sin(k * 5.4 + s * 1.3 + t * 0.12) * bodySpan * 0.035;
                // The wiggle is multiplied by s again, so the two runs wander as mirror images.
                pts[i] = top.lerp(foot, k).add(side.scale(wiggle * s));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (0.06 * bodySpan), (float) (0.14 * bodySpan),
                    DRAIN_DIM, DRAIN, 0.35f * a, a);
        }
    }

    /** Stains pooling at the target's feet, drying out after the sag. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (drain <= 0.05f || missed) return;
        // Stains dry out linearly over the 14 ticks after sagEnd.
        float dry = arrived && t > sagEnd ? Math.max(0f, 1f - (t - sagEnd) / 14f) : 1f;
        float a = 0.55f * drain * dry * fade;
        if (a <= 0.02f) return;

        // Scaled to the target's size.
        float r = (float) (STAIN_MAX * bodySpan * drain);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 at = footOf(s);
            FxGeometry.disc(fog, cam, new Vec3(at.x, floorY + GROUND_CLEAR, at.z),
                    new Vec3(0, 1, 0), r, STAIN_SIDES, DRAIN_DIM, DRAIN_DIM, a, a * 0.25f);
        }
    }
}
