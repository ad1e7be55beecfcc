package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Helping Hand: the caster gathers a knot of gold light at the main hand,
 * sends it across to the ally, where two bands rise up the ally's body and
 * a ground ring widens and fades. Authored as 44 nominal beats, retimed by
 * {@link #beat} to the actual duration.
 */
final class HelpingHandFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CREAM = 0xFFFFF8E4;
    private static final int PALE_GOLD = 0xFFFFEFB4;
    private static final int GOLD = 0xFFFFD866;

    private static final int NOMINAL = 44;
    private static final int OFFER_END = 12;
    private static final int CROSS_END = 24;
    private static final int LIFT_END = 36;
    private static final int END_AT = 44;
    /** Ticks before the send at which the caster's thrust pose starts. */
    private static final int THRUST_LAG = 4;

    /** Rising bands on the ally after the knot lands. */
    private static final int BANDS = 2;
    /** Delay in ticks between successive bands. */
    private static final int BAND_STAGGER = 2;
    private static final int BAND_SEGS = 22;
    /** How far beyond the top of the ally's box each band climbs before dissolving. */
    private static final double BAND_OVER = 1.16;

    /** The lane: the ribbon of light from the launch point to the knot. */
    private static final int LANE_HOOPS = 3;
    private static final int LANE_SEGS = 12;
    private static final int LANE_POINTS = 10;

    /** Flank radius at the ally's feet and head, as a fraction of the full width. */
    private static final double TAPER = 0.42;
    /** Extra margin so the bands stand off the ally's box. */
    private static final double PROUD = 1.06;
    /** How far behind the ally's flank the knot lands, in flank radii. */
    private static final double CLEAR = 1.45;

    private static final int GROUND_SEGS = 24;
    private static final double GROUND_LIFT = 0.04;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int offerEnd;
    private final int crossEnd;
    private final int liftEnd;
    private final int endAt;
    private final int thrustAt;
    private final float bandClimb;

    private Vec3 launch;
    private boolean sent;
    private boolean landed;
    private float sendFlash;
    private float landFlash;
    /** Per-band latches so each band's crowning chime plays once. */
    private final boolean[] crowned = new boolean[BANDS];
    /** Ground ring points, rebuilt each tick while the ring is active. */
    private Vec3[] ringPts;
    /** Latched once the ground ring starts, for its one-shot sound. */
    private boolean set;

    /** Pose memo invalidation key: the time of the cached frame. */
    private float memoT = Float.NaN;
    private AABB memoUser, memoAlly;

    HelpingHandFx(Vec3 source, Entity target, Vec3 targetFallback,
                  float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        offerEnd = Math.max(5, beat(OFFER_END));
        // Each phase floor leaves room for what follows: the crossing gets at least 6 ticks, and
        // the lift covers every band's stagger plus 6, so on short durations the phases can run
        // past their nominal beats.
        crossEnd = Math.max(offerEnd + 6, beat(CROSS_END));
        liftEnd = Math.max(crossEnd + (BANDS - 1) * BAND_STAGGER + 6, beat(LIFT_END));
        // endAt is capped at duration - 1 so the ring finishes inside the effect, but the liftEnd
        // + 3 floor wins, so a very short duration can push endAt past the last tick.
        endAt = Math.max(liftEnd + 3, Math.min(duration - 1, beat(END_AT)));
        // The thrust starts THRUST_LAG ticks before the first tick after the offer, never before
        // tick 2. With offerEnd 12 that is tick 9.
        thrustAt = Math.max(2, offerEnd + 1 - THRUST_LAG);
        // Climb time is what is left of the lift after the last band's stagger, never below 5
        // ticks. With crossEnd 24 and liftEnd 36 that is 36 - 24 - 2 = 10 ticks.
        bandClimb = Math.max(5f, liftEnd - crossEnd - (BANDS - 1) * BAND_STAGGER);
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the real duration and never returns below 1. With duration 22,
        // beat(12) = round(12 * 22 / 44) = 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    private static float ease(float k) {
        float e = clamp01(k); return e * e * (3 - 2 * e);
    }

    // --- per-frame poses ---------------------------------------------------

    private void frameAt(float t) {
        // One pose per time value: onTick and renderCore ask for the same boxes several times per
        // frame. The null check forces a first build even when t happens to equal memoT.
        if (t == memoT && memoAlly != null) return;
        memoT = t;
        AABB u = posedUserBox();
        // If there is no posed box, a fallback box hangs around the source, 1.2 below and 0.4
        // above it, so self() never returns null.
        memoUser = u != null ? u : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        AABB a = posedTargetBox();
        // Falls back to targetBox when no posed target box exists. ally() can only be non-null if
        // targetBox is non-null in that case.
        memoAlly = a != null ? a : targetBox;
    }

    private AABB ally() { if (memoAlly == null) frameAt(age); return memoAlly; }
    private AABB self() { if (memoUser == null) frameAt(age); return memoUser; }

    private static double longest(AABB b) {
        // Floored at 0.1 so radii built from it never collapse to zero for a degenerate box.
        return Math.max(0.1, Math.max(b.getYsize(),
                Math.max(b.getXsize(), b.getZsize())));
    }

    /** Band radius at height fraction u: narrow at feet and head, widest mid-body. */
    private double allyFlank(double u) {
        AABB b = ally();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // At u = 0 or 1 the band radius is TAPER of the half-width. At u = 0.5 it is the full
        // half-width. Both are widened by PROUD and floored at 0.1.
        return Math.max(0.1,
                wide * (TAPER + (1 - TAPER) * Math.sin(Math.PI * clamp01((float) u))) * PROUD);
    }

    private Vec3 allyAxis(double u) {
        AABB b = ally();
        return new Vec3(b.getCenter().x,
                b.minY + b.getYsize() * clamp01((float) u), b.getCenter().z);
    }

    private Vec3 offerAt() {
        // slightly ahead of and below the source, at the main hand
        double s = longest(self());
        return mainHand(source.add(dir.scale(s * 0.22)).subtract(0, s * 0.1, 0));
    }

    private Vec3 seat() {
        Vec3 back = dir.scale(-1);
        // The knot lands behind the ally relative to the cast direction, at 58% of its height and
        // CLEAR flank radii out from the axis.
        return allyAxis(0.58).add(back.scale(allyFlank(0.58) * CLEAR));
    }

    private float knotRadius() { return (float) (longest(self()) * 0.10) * scale; }

    private float gathered(float t) { return ease(t / offerEnd); }

    private float crossing(float t) {
        if (t <= offerEnd) return 0f;
        return ease((t - offerEnd) / Math.max(1, crossEnd - offerEnd));
    }

    private Vec3 headAt(float t) {
        // Before the send, or if the launch point was never latched, the head stays at the hand.
        if (t <= offerEnd || launch == null) return offerAt();
        return launch.lerp(seat(), crossing(t));
    }

    /** Height fraction of band i at time t: -1 before it starts, above 1 once past the top. */
    private double bandU(int i, float t) {
        // Band i starts i * BAND_STAGGER ticks after the landing. The ease clamps k, so u stops at
        // BAND_OVER once the climb ends.
        float k = (t - crossEnd - i * BAND_STAGGER) / bandClimb;
        if (k <= 0) return -1;
        return BAND_OVER * ease(k);
    }

    // ======================================================================
    // simulation
    // ======================================================================

    @Override
    protected void onTick() {
        // Refreshes the pose memo at the tick time, so the poses used below match this tick.
        frameAt(age);
        if (age == 1) {
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.40f, 1.35f);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.1f);
        }

        if (age <= offerEnd) {
            // Gathering stops short of the thrust tick, so the two poses never apply on the same
            // tick.
            if (age < thrustAt) gatherSelf(0.30f + 0.50f * gathered(age));
            Vec3 at = offerAt();
            for (int k = 0; k < 2; k++) {
                Vec3 from = onCasterBody();
                mote(from, at.subtract(from).normalize().scale(0.05 + rnd.nextDouble() * 0.04),
                        9 + rnd.nextInt(5), 0.038f * scale, CREAM, PALE_GOLD, 0f, 0.95f);
            }
            if (age % 3 == 0)
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.2f + gathered(age) * 0.55f);
        }

        if (age == thrustAt) thrustSelf(0f);

        // Latched once. The launch point is frozen here, so the lane and knot travel from where
        // the hand was at the send, not where it moves later.
        if (age > offerEnd && !sent) {
            sent = true;
            sendFlash = 1f;
            launch = offerAt();
            sound(launch, SoundEvents.WIND_CHARGE_THROW, 0.42f, 1.45f);
            sound(launch, SoundEvents.NOTE_BLOCK_BELL.value(), 0.38f, 1.55f);
            for (int k = 0; k < 14; k++) {
                mote(launch.add(jitter(knotRadius() * 0.8)),
                        dir.scale(0.05 + rnd.nextDouble() * 0.05).add(jitter(0.03)),
                        12 + rnd.nextInt(6), 0.044f * scale, GOLD, WHITE, 0.001f, 0.95f);
            }
        }

        if (sent && age <= crossEnd) {
            Vec3 at = headAt(age);
            for (int k = 0; k < 2; k++) {
                mote(at.add(jitter(knotRadius() * 0.6)), dir.scale(-0.02)
                                .add(jitter(0.014)), 8 + rnd.nextInt(4),
                        0.040f * scale, PALE_GOLD, CREAM, 0f, 0.95f);
            }
            if (age % 3 == 0)
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.13f, 1.35f + crossing(age) * 0.45f);
        }

        // The landing uses >= so it fires on crossEnd itself. The crossing motes above also run on
        // that tick.
        if (age >= crossEnd && !landed) {
            landed = true;
            landFlash = 1f;
            Vec3 at = seat();
            sound(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.45f, 1.25f);
            sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.36f, 1.4f);
            for (int k = 0; k < 18; k++) {
                mote(at.add(jitter(knotRadius())), jitter(0.05).add(0, 0.03, 0),
                        16 + rnd.nextInt(10), 0.046f * scale, WHITE, GOLD, 0.001f, 0.95f);
            }
        }

        // motes shed from each band while it climbs the ally
        if (age > crossEnd && age <= liftEnd) {
            for (int i = 0; i < BANDS; i++) {
                double u = bandU(i, age);
                // Only bands still on the body shed motes. The overshoot above the top fades
                // visually but emits nothing.
                if (u < 0 || u > 1) continue;
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(allyAxis(u).add(out.scale(allyFlank(u))),
                        out.scale(0.014).add(0, 0.05 + rnd.nextDouble() * 0.03, 0),
                        14 + rnd.nextInt(8), 0.042f * scale, PALE_GOLD, WHITE, -0.0008f, 0.96f);
            }
        }
        for (int i = 0; i < BANDS; i++) {
            // Checked outside the lift window, because a band may only reach the top after liftEnd
            // when floors stretch the timing. The latch keeps each chime to one play.
            if (!crowned[i] && bandU(i, age) >= 1.0) {
                crowned[i] = true;
                sound(allyAxis(1.0), i == 0
                                ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BELL.value(),
                        0.42f, i == 0 ? 1.3f : 1.6f);
            }
        }

        // ground ring around the ally, widening from liftEnd to endAt
        if (age >= liftEnd && age <= endAt) {
            AABB b = ally();
            double cx = b.getCenter().x, cz = b.getCenter().z;
            // The radius widens from 0.55 to 1.60 of the ally's longest side over liftEnd to
            // endAt.
            double r = longest(b) * 0.55
                    + longest(b) * 1.05
                    * ease((float) (age - liftEnd) / Math.max(1, endAt - liftEnd));
            // GROUND_SEGS + 1 points so the last point repeats the first and the ribbon closes.
            Vec3[] pts = new Vec3[GROUND_SEGS + 1];
            for (int i = 0; i <= GROUND_SEGS; i++) {
                double a = (2 * Math.PI / GROUND_SEGS) * i;
                pts[i] = groundAt(cx + Math.cos(a) * r, cz + Math.sin(a) * r)
                        .add(0, GROUND_LIFT, 0);
            }
            // After endAt the last ring stays in ringPts. Drawing then relies on its alpha
            // reaching zero.
            ringPts = pts;
        }
        // Plays once at the start of the ring, even if liftEnd is later than endAt.
        if (age >= liftEnd && !set) {
            set = true;
            sound(allyAxis(1.0), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.44f, 1.5f);
        }

        // Flashes decay per tick, not per frame. With 0.84 the send flash drops below the 0.03
        // draw cutoff in about 20 ticks.
        sendFlash *= 0.84f;
        landFlash *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Rendering uses the partial-tick time t. This rebuilds the pose memo, which the next
        // onTick overwrites with the tick time.
        frameAt(t);
        drawKnot(buffer, cam, camLeft, camUp, t);
        drawLane(buffer, cam, camLeft, camUp, t);
        drawBands(buffer, cam, t);
        drawGroundRing(buffer, cam, camLeft, camUp, t);
    }

    /** The knot: disc, ring and spark growing at the hand, shrinking as it
     * crosses to the ally, with a star burst on the send. */
    private void drawKnot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        // The knot grows during the offer and then shrinks as it crosses. It vanishes just before
        // the seat is reached.
        float grow = t <= offerEnd ? gathered(t) : 1f - crossing(t);
        if (grow <= 0.03f) return;
        Vec3 at = t <= offerEnd ? offerAt() : headAt(t);
        float r = knotRadius() * (0.45f + 0.55f * grow);
        float alpha = (0.55f + 0.35f * sendFlash) * fade;
        FxGeometry.disc(buffer, cam, at, dir, r, 12, WHITE, GOLD, alpha, 0f);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.35f,
                0.035f * scale, PALE_GOLD, alpha * 0.8f, 12);
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * 0.8f, WHITE, PALE_GOLD, alpha);
        if (sendFlash > 0.03f) {
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    r * (2.0f + (1f - sendFlash) * 4f), r * 0.4f, 6, GOLD, WHITE,
                    0.3f * sendFlash * fade, t * 0.2f);
        }
    }

    /** The lane: a ribbon from the launch point to the knot with three hoops
     * around it; after liftEnd its tail retracts toward the head. */
    private void drawLane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        if (!sent || launch == null) return;
        // The lane holds full length until liftEnd, then its tail slides to the head until endAt.
        float out = t <= liftEnd ? 1f
                : 1f - clamp01((t - liftEnd) / Math.max(1, endAt - liftEnd));
        float alpha = 0.42f * out * fade;
        if (alpha <= 0.02f) return;
        Vec3 head = headAt(t);
        Vec3 axis = head.subtract(launch);
        // Skips drawing when the head has not moved off the launch point, since normalizing a zero
        // vector would give no direction.
        if (axis.lengthSqr() < 1.0e-6) return;
        Vec3 unit = axis.normalize();
        Vec3 tail = launch.lerp(head, 1f - out);

        Vec3[] pts = new Vec3[LANE_POINTS + 1];
        for (int i = 0; i <= LANE_POINTS; i++)
            pts[i] = tail.lerp(head, i / (double) LANE_POINTS);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                knotRadius() * 0.45f, knotRadius() * 0.9f, CREAM, WHITE,
                alpha * 0.7f, alpha);
        for (int i = 0; i < LANE_HOOPS; i++) {
            double k = (i + 1) / (LANE_HOOPS + 1.0);
            Vec3 at = tail.lerp(head, k);
            float r = knotRadius() * (0.55f + 0.45f * (float) k);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, unit, r,
                    0.03f * scale, PALE_GOLD, alpha * 0.85f, LANE_SEGS);
        }
    }

    /** The rising horizontal bands around the ally, core then glow, each
     * fading as it climbs past the top; plus the landing ring at the seat. */
    private void drawBands(VertexConsumer buffer, Vec3 cam, float t) {
        AABB b = ally();
        double cx = b.getCenter().x, cz = b.getCenter().z;
        for (int i = 0; i < BANDS; i++) {
            double u = bandU(i, t);
            if (u < 0) continue;
            // The band fades only while above the top, from full at u = 1 to zero at BAND_OVER.
            // The flank radius is held at the head value there.
            float out = 1f - clamp01((float) ((u - 1.0) / (BAND_OVER - 1.0)));
            float alpha = (0.58f - i * 0.12f) * out * fade;
            if (alpha <= 0.02f) continue;
            double y = b.minY + b.getYsize() * u;
            float r = (float) allyFlank(Math.min(1.0, u));
            FxGeometry.ringDir(buffer, cam, cx, y, cz, UP, r,
                    (0.07f - i * 0.018f) * scale, WHITE, alpha, BAND_SEGS);
            FxGeometry.ringDir(buffer, cam, cx, y - longest(b) * 0.05, cz, UP,
                    r * 1.05f, 0.032f * scale, GOLD, alpha * 0.45f, BAND_SEGS);
        }
        // expanding ring where the knot landed
        if (landFlash > 0.03f) {
            Vec3 at = seat();
            float r = knotRadius();
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir,
                    r * (1.4f + (1f - landFlash) * 4.5f), 0.045f * scale,
                    GOLD, 0.4f * landFlash * fade, BAND_SEGS);
        }
    }

    /** The ground ring around the ally, thinning and fading from liftEnd to endAt. */
    private void drawGroundRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                Vector3f camUp, float t) {
        if (ringPts == null || t < liftEnd) return;
        float k = clamp01((t - liftEnd) / Math.max(1, endAt - liftEnd));
        // Quadratic fade: at the halfway point alpha is still 75% of full, then it drops quickly
        // near endAt.
        float alpha = (1f - k * k) * 0.48f * fade;
        if (alpha <= 0.02f) return;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, ringPts,
                (0.17f + 0.11f * (1f - k)) * scale,
                (0.17f + 0.11f * (1f - k)) * scale,
                GOLD, PALE_GOLD, alpha, alpha * 0.55f);
    }
}
