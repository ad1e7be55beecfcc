package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * After You. A lane lights up on the ground between the caster and the target, the caster
 * yields, and a small warm token lifts, arcs along the lane and is planted at the target's
 * feet with a bell, a ring of light and a burst of motes. Afterwards the lane is eaten away
 * from the caster's end and the token fades.
 */
final class AfterYouFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int CREAM = 0xFFFFF8E4;
    private static final int PALE_GOLD = 0xFFFFEFB4;
    private static final int GOLD = 0xFFFFD866;
    private static final int SPENT = 0xFF8B93A6;

    /** Nominal beats, all scaled to the duration this instance draws. */
    private static final int NOMINAL = 44;

    /** End of the phase in which the lane is drawn out. */
    private static final int ORDER_END = 10;

    private static final int YIELD_END = 22;
    private static final int PLANT_AT = 32;
    private static final int END_AT = 44;

    /** The "lane" between the two fighters, sampled as a ground-hugging trail. */
    private static final int LANE_POINTS = 16;
    private static final double LANE_LIFT = 0.05;

    private static final int MARKER_SIDES = 6;
    private static final double LANE_INSET = 0.85;

    /** The token itself, a flat warm disc, as a fraction of the caster gauge. */
    private static final double TOKEN_R = 0.20;
    private static final double TOKEN_T = 0.035;
    private static final int TOKEN_SIDES = 14;

    /** The arc height the token carries, as a multiple of the token radius. */
    private static final double TOKEN_ARC = 3.2;

    /** How many trail points ride behind the token in flight. */
    private static final int TRAIL_POINTS = 7;

    private static final int RING_SEGS = 22;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int orderEnd;
    private final int yieldEnd;
    private final int plantAt;
    private final int endAt;

    private Vec3[] lane;
    private Vec3[] nearMark;
    private Vec3[] farMark;
    private Vec3 nearAt;
    private Vec3 farAt;
    private Vec3 heading = new Vec3(1, 0, 0);
    private float memoT = Float.NaN;

    /** Boxes of the user and the target, cached for the last frame time. */
    private AABB memoUser;
    private AABB memoTarget;
    private float plantFlash;
    private boolean opened;
    private boolean yielded;
    private boolean planted;
    private int laneLit;

    AfterYouFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each phase end is pushed at least a few ticks past the previous one, so on very short
        // durations the phases still run in order and never collapse; endAt is also held below
        // duration where the phases allow it.
        this.orderEnd = Math.max(4, beat(ORDER_END));
        this.yieldEnd = Math.max(orderEnd + 4, beat(YIELD_END));
        this.plantAt = Math.max(yieldEnd + 5, beat(PLANT_AT));
        this.endAt = Math.max(plantAt + 4, Math.min(duration - 1, beat(NOMINAL)));
    }

    /** A beat on the fixture clock, scaled to this instance's duration and never below a tick. */
    private int beat(int nominal) {
        // Integer multiply before the float divide; for example a 22-tick duration gives beat(32)
        // = round(32 * 22 / 44.0) = 16.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /**
     * Caches the user and target boxes for frame time {@code t}, preferring the posed boxes and
     * falling back to the drawn entity box or a box around the source point.
     */
    private void frameAt(float t) {
        // The boxes are re-read only when the frame time changes, so the several gauge and shell
        // calls within one frame all see the same boxes.
        if (t == memoT && memoUser != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        if (posed != null) {
            memoUser = posed;
        } else {
            Entity user = userEntity();
            // With neither a posed box nor a user entity, a box is built around the source point,
            // reaching 1.4 below it and 0.3 above it.
            memoUser = user != null ? drawnBox(user) : new AABB(source.subtract(0.6, 1.4, 0.6), source.add(0.6, 0.3, 0.6));
        }
        AABB aimed = posedTargetBox();
        memoTarget = aimed != null ? aimed : targetBox;
    }

    private AABB userShell() {
        if (memoUser == null) frameAt(age);
        return memoUser;
    }

    private AABB targetShell() {
        if (memoTarget == null) frameAt(age);
        return memoTarget;
    }

    private double gauge() {
        AABB b = userShell();
        // The gauge is the largest side of the user box, floored at 0.1 so that the token and
        // marker sizes never drop to zero.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private Vec3 nearFoot() {
        return nearAt != null ? nearAt : casterGround();
    }

    private Vec3 farFoot() {
        return farAt != null ? farAt : groundAt(targetCenter.x, targetCenter.z);
    }

    /** The lane direction, from the user to the target, on the ground plane. */
    private Vec3 lay() {
        return heading;
    }

    private void survey() {
        nearAt = casterGround();
        farAt = groundAt(targetCenter.x, targetCenter.z);
        Vec3 flat = new Vec3(farAt.x - nearAt.x, 0, farAt.z - nearAt.z);
        // When caster and target stand at almost the same spot, the facing direction is used
        // instead, and +X is the last fallback, so heading is always a unit vector.
        if (flat.lengthSqr() <= 1.0E-6) {
            flat = new Vec3(dir.x, 0, dir.z);
        }
        heading = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);

        // The lane is inset by each box's half-width so it runs from the caster's edge to the
        // target's near edge; if that leaves almost nothing, it runs between the two centres.
        Vec3 a = nearAt;
        Vec3 b = farAt;
        Vec3 run = heading;
        double nearIn = Math.max(userShell().getXsize(), userShell().getZsize()) * 0.5 * LANE_INSET;
        double farIn = Math.max(targetShell().getXsize(), targetShell().getZsize()) * 0.5 * LANE_INSET;
        Vec3 from = a.add(run.scale(nearIn));
        Vec3 to = b.subtract(run.scale(farIn));
        // 0.04 is a squared distance, so the insets are dropped once they would leave less than
        // 0.2 blocks of lane.
        if (to.subtract(from).horizontalDistanceSqr() < 0.04) {
            from = a;
            to = b;
        }

        Vec3[] pts = new Vec3[LANE_POINTS];
        for (int i = 0; i < LANE_POINTS; i++) {
            // k runs from 0 to 1 inclusive, so the first and last lane points sit exactly on the
            // from and to ends.
            double k = i / (double) (LANE_POINTS - 1);
            double x = from.x + (to.x - from.x) * k;
            double z = from.z + (to.z - from.z) * k;
            pts[i] = groundAt(x, z).add(0, LANE_LIFT, 0);
        }
        lane = pts;

        nearMark = marker(a, gauge() * 0.42);
        // The far marker is at least as wide as the near one, and it grows with a target box that
        // is wider than the caster gauge.
        farMark = marker(b, Math.max(gauge(), Math.max(targetShell().getXsize(), targetShell().getZsize())) * 0.42);
    }

    private Vec3[] marker(Vec3 at, double radius) {
        Vec3[] pts = new Vec3[MARKER_SIDES + 1];
        for (int i = 0; i <= MARKER_SIDES; i++) {
            // The half-step offset turns the hexagon so a flat edge faces the axes; the point at i
            // = MARKER_SIDES repeats the first, closing the loop for the ribbon.
            double ang = (Math.PI * 2.0 / MARKER_SIDES) * i + Math.PI / MARKER_SIDES;
            pts[i] = groundAt(at.x + Math.cos(ang) * radius, at.z + Math.sin(ang) * radius).add(0, LANE_LIFT, 0);
        }
        return pts;
    }

    /** Lane point {@code k ∈ [0,1]} between the two feet. */
    private Vec3 onLane(double k) {
        if (lane == null) return nearFoot();
        // Clamping keeps i inside the array; at k = 1 the last point is returned directly, so
        // lane[i + 1] is never read out of range.
        double f = clamp01((float) k) * (LANE_POINTS - 1);
        int i = (int) f;
        if (i >= LANE_POINTS - 1) return lane[LANE_POINTS - 1];
        double frac = f - i;
        return lane[i].add(lane[i + 1].subtract(lane[i]).scale(frac));
    }

    /** Base token radius, scaled from the caster gauge. */
    private float tokenRadius() {
        return (float) (gauge() * TOKEN_R) * scale;
    }

    /** 0 while held, 1 once landed; eased over the flight window. */
    private double tokenRun(float t) {
        if (t <= yieldEnd) return 0;
        // The divisor is held at 1 or more so that a zero-length flight window cannot divide by
        // zero.
        return ease((t - yieldEnd) / Math.max(1, plantAt - yieldEnd));
    }

    private Vec3 tokenAt(float t) {
        double k = tokenRun(t);
        float r = tokenRadius();
        // rise reaches 1 by yieldEnd, so the token hovers at r * 2.8 while held; over the 5 ticks
        // after planting it sinks back to r * 1.2.
        float rise = ease((t - orderEnd) / Math.max(1, yieldEnd - orderEnd));
        // The sine arc is 0 at both ends of the flight and peaks at mid-lane at r * TOKEN_ARC
        // above the stand height.
        double hop = Math.sin(k * Math.PI) * r * TOKEN_ARC;
        // Lifted while held and in flight; lowered back towards the lane after planting.
        double stand = t <= plantAt ? r * (1.2 + 1.6 * rise) : r * (1.2 + 1.6 * (1f - ease((t - plantAt) / 5f)));
        return onLane(k).add(0, stand + hop, 0);
    }

    /** Direction the token faces in flight, so its disc rolls along the lane. */
    private Vec3 tokenAxis(float t) {
        // Once the token has landed, the forward difference would be near zero, so the lane
        // heading is used directly.
        if (tokenRun(t) >= 0.999) return lay();
        Vec3 d = tokenAt(t + 1).subtract(tokenAt(t));
        return d.lengthSqr() > 1.0E-6 ? d.normalize() : lay();
    }

    @Override
    protected void onTick() {
        frameAt(age);
        // The lane and markers are rebuilt every tick, so they follow both fighters as they move.
        survey();

        if (!opened) {
            opened = true;
            sound(nearFoot(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.34f, 1.55f);
            sound(nearFoot(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.32f, 1.30f);
        }

        // The lane lights outward over the order phase, a few points at a time.
        if (age <= orderEnd) {
            // For example, with orderEnd = 10 at age 5, want = 8, and the loop lights points 0 to
            // 7 that have not yet been lit, so no point is lit twice.
            int want = Math.round(LANE_POINTS * (age / (float) orderEnd));
            while (laneLit < want && laneLit < LANE_POINTS) {
                Vec3 at = lane[laneLit];
                // A rising bit note plays on every third lit point, each a little higher than the
                // last.
                if (laneLit % 3 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.10f, 1.1f + laneLit * 0.045f);
                mote(at.add(jitter(0.06)), new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0), 12 + rnd.nextInt(6), 0.035f * scale, CREAM, PALE_GOLD, 0.0010f, 0.94f);
                laneLit++;
            }
        }

        // The yield: the caster sways and the sounds soften.
        if (age >= orderEnd && !yielded) {
            yielded = true;
            swaySelf(1, Math.max(4f, (plantAt - orderEnd) / 1.25f));
            sound(nearFoot(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.38f, 0.86f);
            sound(source, SoundEvents.WOOL_PLACE, 0.26f, 1.05f);
        }

        if (age > yieldEnd && age < plantAt) {
            Vec3 at = tokenAt(age);
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(tokenRadius() * 0.5)), lay().scale(-0.02).add(0, -0.01 - rnd.nextDouble() * 0.012, 0),
                        10 + rnd.nextInt(6), 0.038f * scale, PALE_GOLD, CREAM, 0.0016f, 0.93f);
            }
            if (age % 4 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.09f, 1.6f + rnd.nextFloat() * 0.2f);
        }

        if (age >= plantAt && !planted) {
            planted = true;
            plantFlash = 1f;
            Vec3 at = farFoot();
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.58f, 1.15f);
            sound(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.42f, 1.00f);
            sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.34f, 1.35f);
            // A light camera shake near the landing.
            traumaNear(0.05f, 20.0);

            // Motes burst outward and upward from around the landing point.
            for (int k = 0; k < 20; k++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 from = at.add(out.scale(gauge() * 0.12)).add(0, LANE_LIFT, 0);
                mote(from, out.scale(0.045 + rnd.nextDouble() * 0.045).add(0, 0.045 + rnd.nextDouble() * 0.030, 0), 18 + rnd.nextInt(10), 0.045f * scale, GOLD, WHITE, 0.0022f, 0.93f);
            }
        }

        if (age == endAt) sound(nearFoot(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.26f, 1.75f);

        // The flash decays by 14% a tick after it is set to 1, reaching about 0.03 in roughly 23
        // ticks, which ends the landing rings.
        plantFlash *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn until the first tick has surveyed the lane.
        if (lane == null) return;
        frameAt(t);
        drawLane(buffer, cam, camLeft, camUp, t);
        drawMarkers(buffer, cam, camLeft, camUp, t);
        drawToken(buffer, cam, camLeft, camUp, t);
    }

    /** The lane itself: a line that fills between the fighters, then is eaten away from the caster's end. */
    private void drawLane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The lane fills from the caster end over the order phase, and after planting its start
        // index climbs until from meets to and nothing is drawn.
        float drawn = clamp01(t / orderEnd);
        float eaten = t <= plantAt ? 0f : ease((t - plantAt) / Math.max(1, endAt - plantAt));
        int from = (int) Math.floor(eaten * (LANE_POINTS - 1));
        int to = (int) Math.ceil(drawn * (LANE_POINTS - 1));
        if (to - from < 1) return;
        float alpha = 0.38f * fade;
        float w = 0.11f * scale;
        // Each segment i joins lane[i] to lane[i + 1], so i stops one short of the last point.
        for (int i = from; i < to && i < LANE_POINTS - 1; i++) {
            float k = i / (float) (LANE_POINTS - 1);
            int tone = FxGeometry.lerpColor(CREAM, GOLD, k);
            float a = alpha * (0.55f + 0.45f * k);
            FxGeometry.segment(buffer, cam, camLeft, camUp, lane[i], lane[i + 1], w, tone, a);
        }
    }

    /** The two ground markers at either end of the lane, plus the landing rings. */
    private void drawMarkers(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float in = ease(t / Math.max(1, orderEnd));
        float given = t <= orderEnd ? 0f : ease((t - orderEnd) / Math.max(1, plantAt - orderEnd));
        float out = t <= plantAt ? 0f : ease((t - plantAt) / Math.max(1, endAt - plantAt));

        // Near marker: dims and greys as the token is given away, and fades after planting.
        float nearA = (0.5f - 0.38f * given) * in * (1f - out) * fade;
        if (nearA > 0.02f && nearMark != null) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, nearMark, 0.09f * scale, 0.09f * scale,
                    FxGeometry.lerpColor(PALE_GOLD, SPENT, given), FxGeometry.lerpColor(PALE_GOLD, SPENT, given), nearA, nearA * 0.6f);
        }

        // Far marker brightens into the landing and stays lit after.
        float farA = (0.26f + 0.46f * Math.max(given, plantFlash)) * in * fade;
        if (farA > 0.02f && farMark != null) {
            int tone = FxGeometry.lerpColor(CREAM, GOLD, Math.max(given, plantFlash));
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, farMark, (0.09f + 0.06f * plantFlash) * scale, (0.09f + 0.06f * plantFlash) * scale, tone, tone, farA, farA * 0.6f);
        }
        if (plantFlash > 0.03f) {
            Vec3 at = farFoot().add(0, LANE_LIFT, 0);
            // The ring widens from 0.35 gauge as the flash decays, reaching about 1.85 gauge when
            // the flash is near zero.
            float r = (float) (gauge() * (0.35 + (1f - plantFlash) * 1.5));
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r, 0.13f * scale, GOLD, 0.48f * plantFlash * fade, RING_SEGS);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r * 0.55f, 0.07f * scale, WHITE, 0.34f * plantFlash * fade, RING_SEGS);
        }
    }

    /** The token: a small warm coin rolling the lane, carrying its own tail. */
    private void drawToken(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The token eases in over ticks 1 to 4 of the fixture.
        float born = ease((t - 1f) / 3f);
        if (born <= 0.03f) return;
        // It fades out over the last few ticks before the end.
        float gone = t <= endAt - 4 ? 0f : clamp01((t - (endAt - 4)) / 4f);
        float alpha = born * (1f - gone) * fade;
        if (alpha <= 0.02f) return;

        Vec3 at = tokenAt(t);
        Vec3 axis = tokenAxis(t);
        float r = plantedRadius(t);
        float half = (float) (gauge() * TOKEN_T) * scale;

        // A flat coin: a short cylinder, two faces and a gold rim.
        FxGeometry.cylinder(buffer, cam, at.subtract(axis.scale(half)), at.add(axis.scale(half)),
                r, r, TOKEN_SIDES, PALE_GOLD, PALE_GOLD, 0.30f * alpha, 0.30f * alpha);
        FxGeometry.disc(buffer, cam, at.add(axis.scale(half)), axis, r, TOKEN_SIDES, WHITE, GOLD, 0.58f * alpha, 0.34f * alpha);
        FxGeometry.disc(buffer, cam, at.subtract(axis.scale(half)), axis, r, TOKEN_SIDES, WHITE, GOLD, 0.58f * alpha, 0.34f * alpha);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * 1.04f, 0.045f * scale, GOLD, 0.62f * alpha, TOKEN_SIDES);
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.45f, WHITE, PALE_GOLD, 0.45f * alpha);

        // The tail belongs to the flight, not the rest.
        double run = tokenRun(t);
        if (run > 0.02 && run < 1.0) {
            Vec3[] trail = new Vec3[TRAIL_POINTS];
            for (int i = 0; i < TRAIL_POINTS; i++) {
                // Trail samples step back 1.2 ticks each but are clamped to yieldEnd, so the tail
                // never reaches back to before the flight began.
                float back = t - (i * 1.2f);
                trail[i] = tokenAt(Math.max(yieldEnd, back));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail, r * 0.9f, 0.01f, PALE_GOLD, CREAM, 0.30f * alpha, 0f);
        }
    }

    /** The base token radius, swelling with the plant flash once planted. */
    private float plantedRadius(float t) {
        float r = tokenRadius();
        if (t < plantAt) return r;
        return r * (1f + 0.45f * plantFlash);
    }
}
