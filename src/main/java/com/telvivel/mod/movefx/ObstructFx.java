/*
 * Builds a cosmetic wall in front of a user and voices it through sounds and dust, on a tick
 * schedule worked out once from the effect's duration. The constructor fixes the slam, stand, stop
 * and sink ticks. onTick fires the one-off events at those ticks and steps the plate physics.
 * renderDark draws the opaque slab box and the plates, and renderCore draws the glowing edges,
 * ripples, incoming lance, outgoing hoop and plate highlights. All of these share the height curve
 * from standing and recompute the slab position from the user's feet on each call, so the wall
 * follows the user while stopFlash, crossTick and peeled tell the render methods which stage to
 * draw.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A purely visual wall slab that slams up in front of the user, stops an incoming blow with
 * ripples and a hoop, sheds plates, and then sinks back down.
 */
final class ObstructFx extends AbstractSelfFx {

    /**
     * Colours handed to FxGeometry: SLAB and SLAB_EDGE fill the dark box and plates, the two
     * violets are blended by stopFlash for the glowing lines, and DUST tints every puff.
     */
    private static final int SLAB = 0xFF0B0A0E;
    private static final int SLAB_EDGE = 0xFF1C1A24;
    private static final int VIOLET = 0xFF9B4DFF;
    private static final int VIOLET_PALE = 0xFFD9B4FF;
    private static final int DUST = 0xFF171520;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Fractions of the duration for the end of the slam, the landing of the blow and the start of
     * the sink; the constructor rounds and clamps them into tick numbers.
     */
    private static final float SLAM_AT = 0.30F;
    private static final float STOP_AT = 0.65F;
    private static final float SINK_AT = 0.83F;
    /**
     * HALF_THICK is half the slab depth along forward; STANDOFF is the gap between the edge of the
     * user's box and the slab's near face.
     */
    private static final double HALF_THICK = 0.13;
    private static final double STANDOFF = 0.55;
    private static final float EDGE_BAR = 0.030F;
    private static final int EDGE_SIDES = 4;
    /**
     * OVERSHOOT is the peak extra fraction during the rise; SUNK is the share of height lost over
     * SINK_TICKS ticks once sinking starts.
     */
    private static final float OVERSHOOT = 0.10F;
    private static final float SUNK = 0.50F;
    private static final float SINK_TICKS = 7F;
    /**
     * The contact point as fractions of the half width and of the current height.
     */
    private static final double HIT_ACROSS = 0.28;
    private static final double HIT_UP = 0.55;
    private static final float BLOW_IN = 4F;
    private static final float LANCE_LEN = 1.6F;
    private static final float LANCE_R = 0.10F;
    /**
     * Up to RIPPLES rectangles, each starting RIPPLE_STEP ticks after the one before and living
     * RIPPLE_TICKS ticks.
     */
    private static final int RIPPLES = 4;
    private static final int RIPPLE_STEP = 2;
    private static final float RIPPLE_TICKS = 6F;
    /**
     * The cross fires CROSS_DELAY ticks after the stop and the hoop flies for CROSS_TICKS; past
     * BURST_AT of that flight it grows toward double radius and fades.
     */
    private static final int CROSS_DELAY = 3;
    private static final float CROSS_TICKS = 3F;
    private static final float BURST_AT = 0.75F;
    private static final int HOOP_SIDES = 16;
    /**
     * PLATE_FLOOR is the landing height above the feet, and PLATE_SETTLE is the number of ticks
     * kept free at the end for the plates to land.
     */
    private static final int PLATES = 7;
    private static final float PLATE_HX = 0.17F;
    private static final float PLATE_HY = 0.035F;
    private static final float PLATE_HZ = 0.13F;
    private static final double PLATE_THROW = 0.12;
    private static final double PLATE_FLOOR = 0.14;
    private static final int PLATE_SETTLE = 3;
    private static final double REACH = 3.4;

    /**
     * Taken once from the yaw at construction, so the slab keeps its direction even if the user
     * turns later.
     */
    private final Vec3 forward;
    private final int slamTicks;
    private final int standTick;
    private final int stopTick;
    private final int sinkTick;

    /**
     * Filled by peel; spin and seed are drawn in the constructor so each plate keeps one shape and
     * turn rate.
     */
    private final Vec3[] plateAt = new Vec3[PLATES];
    private final Vec3[] plateVel = new Vec3[PLATES];
    private final double[] plateSpin = new double[PLATES];
    private final long[] plateSeed = new long[PLATES];
    private boolean peeled;
    private double plateGravity;

    private float halfWidth;
    private float fullHeight;
    private float stopFlash;
    /**
     * A negative start value keeps every crossTick > 0 check false until cross records the real
     * tick.
     */
    private int crossTick = -1000;

    ObstructFx(Entity user, Vec3 spot, float size, int durationTicks) {
        super(user, spot, size, durationTicks);
        forward = facingOf(user);
        int fd = duration;
        // With a 40-tick duration: slam 12, stand 13, stop 26, sink 33. With 10 ticks the lower
        // bounds win: slam 5, stop 10, sink 15, which is past the duration.
        slamTicks = beat(Math.round(fd * SLAM_AT), 5, duration - 12);
        standTick = slamTicks + 1;
        stopTick = beat(Math.round(fd * STOP_AT), slamTicks + 5, duration - 8);
        sinkTick = beat(Math.round(fd * SINK_AT), stopTick + 5, duration - 2);
        for (int i = 0; i < PLATES; i++) {
            plateSpin[i] = (rnd.nextDouble() - 0.5) * 0.5;
            plateSeed[i] = rnd.nextLong();
        }
        measure();
    }

    private static int beat(int want, int from, int by) {
        // Clamps want into [from, by], but from wins when by is below it, so each stage lands at
        // least a few ticks after the one before.
        return Math.max(from, Math.min(want, Math.max(from, by)));
    }

    private static Vec3 facingOf(Entity user) {
        if (user == null) {
            return new Vec3(1, 0, 0);
        }
        // Turns yaw into a horizontal unit vector (-sin, 0, cos); with no user the wall faces +X.
        double a = Math.toRadians(user.getYRot());
        Vec3 z = new Vec3(-Math.sin(a), 0, Math.cos(a));
        return z.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : z.normalize();
    }

    private Vec3 right() {
        // A quarter turn of forward in the horizontal plane; this is the slab's width axis, and
        // for forward (0,0,1) it gives (1,0,0).
        return new Vec3(forward.z, 0, -forward.x);
    }

    private void measure() {
        // Floors of 1.15 and 1.7 keep the wall sizeable for small users.
        halfWidth = (float) Math.max(1.15, size() * 1.05);
        fullHeight = (float) Math.max(1.7, height() * 1.3);
    }

    private Vec3 slabFoot() {
        // Half of the wider box side, plus the gap, plus half the depth, puts the slab's centre
        // plane 0.98 ahead for a 0.6-wide box. It is recomputed on every call, so it tracks the
        // user.
        double fw = Math.max(body().getXsize(), body().getZsize()) * 0.5;
        return feet().add(forward.scale(fw + STANDOFF + HALF_THICK));
    }

    // Rises with an overshoot over the slam, then eases down to half height once sinking starts.
    private float standing(float a) {
        // A quartic ease-out over slamTicks; slamTicks is at least 5, so the division is safe. At
        // k = 0.5 the ease is 0.9375, and with the sine overshoot that gives about 1.03 of full
        // height.
        float k = Math.min(1F, Math.max(0F, a) / slamTicks);
        float e = 1F - (1F - k) * (1F - k) * (1F - k) * (1F - k);
        float up = e * (1F + OVERSHOOT * (float) Math.sin(k * Math.PI));
        if (a <= sinkTick) {
            return fullHeight * up;
        }
        float s = Math.min(1F, (a - sinkTick) / SINK_TICKS);
        // A smoothstep over SINK_TICKS: half way (s = 0.5) removes 0.25 of the height, and the end
        // removes SUNK, leaving half.
        return fullHeight * up * (1F - SUNK * s * s * (3F - 2F * s));
    }

    private Vec3 at(Vec3 foot, Vec3 r, double across, double up, double deep) {
        // A positive deep lies on the side away from the user, and a negative deep on the user's
        // side.
        return foot.add(r.scale(across)).add(0, up, 0).add(forward.scale(deep));
    }

    private Vec3 hoopEnd() {
        return feet().add(forward.scale(REACH + size())).add(0, height() * 0.60, 0);
    }

    private float hoopRadius(float k) {
        // Up to k = 1 the radius grows linearly, then the burst factor scales it up to double;
        // with size 1 and k = 1 this gives 0.95 × 2 = 1.9.
        float burst = k <= BURST_AT ? 0F : (k - BURST_AT) / (1F - BURST_AT);
        return (float) (0.25 + size() * 0.7 * Math.min(1F, k)) * (1F + burst);
    }

    private Vec3 contactPoint(float a) {
        // Sits just outside the far face, where the lance stops and where the ripples and hoop
        // start.
        return at(slabFoot(), right(), halfWidth * HIT_ACROSS, standing(a) * HIT_UP, HALF_THICK + 0.01);
    }

    @Override
    protected void onTick() {
        // Decaying before stopDead sets the flash means the stop tick renders at full flash, and
        // it falls to about 0.47 five ticks later.
        stopFlash *= 0.86F;
        if (age == 1) {
            slam();
        }
        if (age == standTick) {
            set();
        }
        if (age > standTick && age < stopTick) {
            braceSelf(0.9F);
        }
        if (age == stopTick) {
            stopDead();
        }
        if (age > stopTick) {
            braceSelf(0.5F);
        }
        if (age == stopTick + CROSS_DELAY) {
            cross();
        }
        // With CROSS_TICKS at 3, the peel comes on the tick the hoop finishes its flight, so
        // plates appear where the hoop ends.
        if (crossTick > 0 && age == crossTick + Math.round(CROSS_TICKS)) {
            peel();
        }
        if (peeled) {
            advancePlates();
        }
        if (age == sinkTick) {
            sink();
        }
    }

    private void slam() {
        stompSelf(0F);
        channelSelf(duration);
        Vec3 foot = slabFoot();
        sound(foot, SoundEvents.PISTON_EXTEND, 0.7F, 0.5F);
        sound(foot, SoundEvents.DEEPSLATE_BREAK, 0.85F, 0.55F);
        sound(foot, SoundEvents.GRAVEL_BREAK, 0.6F, 0.5F);
        traumaNear(0.19F, 24);
        Vec3 r = right();
        for (int i = 0; i < 14; i++) {
            // Spread across the full width and split at random between the two faces; side also
            // pushes each puff away from the face it rises at.
            double across = (rnd.nextDouble() - 0.5) * 2.0 * halfWidth;
            double side = rnd.nextBoolean() ? 1 : -1;
            Vec3 rush = forward.scale(side * (0.03 + rnd.nextDouble() * 0.03));
            puff(at(foot, r, across, 0.05, side * HALF_THICK), rush.add(0, 0.025 + rnd.nextDouble() * 0.02, 0),
                    18 + rnd.nextInt(10), 0.22F, 0.030F, DUST, 0.34F);
        }
    }

    private void set() {
        sound(slabFoot(), SoundEvents.SCULK_BLOCK_CHARGE, 0.22F, 0.55F);
    }

    private void stopDead() {
        stopFlash = 1F;
        // Uses the height at this tick, so the burst sits where the blow meets the wall.
        Vec3 hit = contactPoint(age);
        sound(hit, SoundEvents.ANVIL_LAND, 0.8F, 0.6F);
        sound(hit, SoundEvents.STONE_BREAK, 0.65F, 0.55F);
        sound(hit, SoundEvents.SCULK_BLOCK_CHARGE, 0.3F, 0.7F);
        traumaNear(0.20F, 24);
        for (int i = 0; i < 8; i++) {
            puff(hit.add(jitter(0.1)), forward.scale(0.02 + rnd.nextDouble() * 0.02).add(jitter(0.02)),
                    14 + rnd.nextInt(8), 0.16F, 0.022F, DUST, 0.32F);
        }
    }

    private void cross() {
        // Recording the tick starts the hoop drawing in renderCore and schedules the peel.
        crossTick = age;
        Vec3 hit = contactPoint(age);
        sound(hit, SoundEvents.SOUL_SAND_STEP, 0.35F, 0.55F);
        sound(hit, SoundEvents.SCULK_VEIN_BREAK, 0.28F, 0.65F);
    }

    private void peel() {
        peeled = true;
        Vec3 centre = hoopEnd();
        sound(centre, SoundEvents.METAL_BREAK, 0.45F, 0.75F);
        sound(centre, SoundEvents.AXE_SCRAPE, 0.4F, 0.7F);
        sound(centre, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.35F, 0.6F);
        traumaNear(0.10F, 20);
        double floorY = feet().y + PLATE_FLOOR;
        // The hoop's final radius, so the plates start on the ring the hoop ended with.
        float radius = hoopRadius(1F);
        Vec3 u = right();
        Vec3 v = new Vec3(0, 1, 0);
        double top = 0.2;
        for (int i = 0; i < PLATES; i++) {
            // Evenly spaced around the ring, each shifted by up to 0.3 rad so the ring looks
            // uneven.
            double a = (Math.PI * 2 / PLATES) * i + rnd.nextDouble() * 0.3;
            Vec3 half = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 at = centre.add(half.scale(radius));
            // Plates that would start below the floor are lifted 0.05 above it.
            plateAt[i] = new Vec3(at.x, Math.max(floorY + 0.05, at.y), at.z);
            // Thrown outward from the centre, with the vertical share cut to 40% so the plates
            // mostly fly sideways.
            plateVel[i] = half.scale(PLATE_THROW).multiply(1, 0.4, 1);
            top = Math.max(top, plateAt[i].y - floorY);
        }
        // Gravity chosen so the highest plate lands just before the effect ends.
        int fallTicks = Math.max(4, duration - PLATE_SETTLE - age);
        // From drop = ½gt²: the effect is 40 ticks, the peel comes at age 32 and top is 1.5, so
        // fallTicks = 5 and the gravity is 3/25 = 0.12 per tick².
        plateGravity = 2.0 * top / (fallTicks * fallTicks);
    }

    private void advancePlates() {
        double floorY = feet().y + PLATE_FLOOR;
        for (int i = 0; i < PLATES; i++) {
            if (plateAt[i] == null) {
                continue;
            }
            // Explicit Euler step, with the position moving first and then velocity updated from
            // the old value.
            Vec3 next = plateAt[i].add(plateVel[i]);
            if (next.y <= floorY) {
                plateAt[i] = new Vec3(next.x, floorY, next.z);
                // On the floor the height is pinned, vertical speed is dropped and sideways speed
                // shrinks to 45% each tick, so plates skid to a stop.
                plateVel[i] = plateVel[i].multiply(0.45, 0, 0.45);
            } else {
                plateAt[i] = next;
                plateVel[i] = new Vec3(plateVel[i].x * 0.985, plateVel[i].y - plateGravity, plateVel[i].z * 0.985);
            }
        }
    }

    private void sink() {
        Vec3 foot = slabFoot();
        sound(foot, SoundEvents.PISTON_CONTRACT, 0.6F, 0.5F);
        sound(foot, SoundEvents.GRAVEL_BREAK, 0.45F, 0.6F);
        Vec3 r = right();
        for (int i = 0; i < 10; i++) {
            double across = (rnd.nextDouble() - 0.5) * 2.0 * halfWidth;
            double side = rnd.nextBoolean() ? 1 : -1;
            puff(at(foot, r, across, 0.06, side * HALF_THICK), forward.scale(side * 0.025).add(0, 0.015, 0),
                    18 + rnd.nextInt(8), 0.20F, 0.026F, DUST, 0.28F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float a) {
        // Nothing is drawn before the wall has a width or while it is under 0.05 high; a is in the
        // same ticks as age, with fractions.
        if (halfWidth <= 0) {
            return;
        }
        float g = fade;
        float h = standing(a);
        if (h <= 0.05F) {
            return;
        }
        Vec3 foot = slabFoot();
        Vec3 r = right();
        edges(c, cam, foot, r, h, g);
        ripples(c, cam, foot, r, h, a, g);
        // The lance shows only during the BLOW_IN ticks before the stop.
        if (a >= stopTick - BLOW_IN && a < stopTick) {
            blow(c, cam, a, g);
        }
        if (crossTick > 0 && a >= crossTick) {
            hoopAcross(c, cam, a, g);
        }
        if (peeled) {
            plateEdges(c, cam, left, up, g);
        }
    }

    private void edges(VertexConsumer c, Vec3 cam, Vec3 foot, Vec3 r, float h, float g) {
        // Brightness runs from 0.55 at rest to 1 at a fresh stop, and the colour slides toward the
        // paler violet along with it.
        float str = 0.55F + 0.45F * stopFlash;
        int hot = FxGeometry.lerpColor(VIOLET, VIOLET_PALE, stopFlash);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                // The four vertical corner bars, fading in from 35% strength at the base.
                Vec3 lo = at(foot, r, sx * halfWidth, 0.02, sz * HALF_THICK);
                Vec3 hi = at(foot, r, sx * halfWidth, h, sz * HALF_THICK);
                FxGeometry.cylinder(c, cam, lo, hi, EDGE_BAR, EDGE_BAR, EDGE_SIDES, hot, hot, 0.35F * str * g, str * g);
            }
        }
        // The top rim, joining the four top corners in order.
        Vec3 ba = at(foot, r, -halfWidth, h, -HALF_THICK);
        Vec3 bb = at(foot, r, halfWidth, h, -HALF_THICK);
        Vec3 bf = at(foot, r, halfWidth, h, HALF_THICK);
        Vec3 bl = at(foot, r, -halfWidth, h, HALF_THICK);
        bar(c, cam, ba, bb, hot, str * g);
        bar(c, cam, bb, bf, hot, str * g);
        bar(c, cam, bf, bl, hot, str * g);
        bar(c, cam, bl, ba, hot, str * g);
    }

    private static void bar(VertexConsumer c, Vec3 cam, Vec3 a, Vec3 b, int col, float al) {
        FxGeometry.cylinder(c, cam, a, b, EDGE_BAR, EDGE_BAR, EDGE_SIDES, col, col, al, al);
    }

    private void ripples(VertexConsumer c, Vec3 cam, Vec3 foot, Vec3 r, float h, float a, float g) {
        if (a < stopTick) {
            return;
        }
        double cx = halfWidth * HIT_ACROSS;
        double cy = h * HIT_UP;
        double dp = HALF_THICK + 0.02;
        for (int i = 0; i < RIPPLES; i++) {
            // Ripple i starts 2i ticks after the stop. At stop+3, ripple 0 has k = 0.5, ripple 1
            // has k ≈ 0.17 and the others are skipped.
            float k = (a - stopTick - i * RIPPLE_STEP) / RIPPLE_TICKS;
            if (k <= 0 || k >= 1) {
                continue;
            }
            double rw = halfWidth * 1.15 * k;
            double rh = h * 0.7 * k;
            // Clipped to the face with a 0.04 margin; a rectangle clipped under 0.05 in either
            // direction is skipped.
            double x0 = Math.max(cx - rw, -halfWidth + 0.04);
            double x1 = Math.min(cx + rw, halfWidth - 0.04);
            double y0 = Math.max(cy - rh, 0.05);
            double y1 = Math.min(cy + rh, h - 0.04);
            if (x1 - x0 < 0.05 || y1 - y0 < 0.05) {
                continue;
            }
            float al = (1F - k) * 0.75F * g;
            Vec3 p00 = at(foot, r, x0, y0, dp);
            Vec3 p10 = at(foot, r, x1, y0, dp);
            Vec3 p11 = at(foot, r, x1, y1, dp);
            Vec3 p01 = at(foot, r, x0, y1, dp);
            bar(c, cam, p00, p10, VIOLET, al);
            bar(c, cam, p10, p11, VIOLET, al);
            bar(c, cam, p11, p01, VIOLET, al);
            bar(c, cam, p01, p00, VIOLET, al);
        }
    }

    private void blow(VertexConsumer c, Vec3 cam, float a, float g) {
        Vec3 from = hoopEnd();
        // The lance aims just past the contact point, outside the far face.
        Vec3 stop = contactPoint(a).add(forward.scale(0.05));
        float k = Math.min(1F, (a - (stopTick - BLOW_IN)) / BLOW_IN);
        // k² makes the head speed up toward the wall.
        Vec3 head = from.lerp(stop, k * k);
        // The tail points back along the approach path; if the two points meet, forward is used
        // instead to avoid normalising a zero vector.
        Vec3 lane = from.subtract(stop);
        lane = lane.lengthSqr() < 1.0e-6 ? forward : lane.normalize();
        // A cone running from a LANCE_R-wide tail to a point at the head.
        FxGeometry.cylinder(c, cam, head.add(lane.scale(LANCE_LEN)), head, LANCE_R, 0.0F, 6,
                VIOLET_PALE, WHITE, 0.55F * g, 0.95F * g);
    }

    private void hoopAcross(VertexConsumer c, Vec3 cam, float a, float g) {
        float k = (a - crossTick) / CROSS_TICKS;
        if (k < 0 || k > 1) {
            return;
        }
        Vec3 from = contactPoint(a);
        Vec3 to = hoopEnd();
        // The centre flies from the contact point to hoopEnd while the radius grows through
        // hoopRadius.
        Vec3 center = from.lerp(to, k);
        float radius = hoopRadius(k);
        // Full alpha until BURST_AT, then a linear fade to zero at k = 1.
        float fade = k <= BURST_AT ? 0F : (k - BURST_AT) / (1F - BURST_AT);
        float al = (1F - fade) * 0.70F * g;
        Vec3 u = right();
        Vec3 v = new Vec3(0, 1, 0);
        // A 16-sided ring in the plane of the width axis and vertical, drawn as short cylinders
        // from each point to the next.
        Vec3 prev = center.add(u.scale(radius));
        for (int i = 1; i <= HOOP_SIDES; i++) {
            double th = (Math.PI * 2 / HOOP_SIDES) * i;
            Vec3 p = center.add(u.scale(Math.cos(th) * radius)).add(v.scale(Math.sin(th) * radius));
            FxGeometry.cylinder(c, cam, prev, p, 0.035F, 0.035F, 4, VIOLET, VIOLET_PALE, al, al * 0.6F);
            prev = p;
        }
    }

    private void plateEdges(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float g) {
        float hx = PLATE_HX * 1.1F;
        // The glow runs along the width axis and is 10% longer than the plate.
        Vec3 side = right().scale(hx);
        for (int i = 0; i < PLATES; i++) {
            if (plateAt[i] == null) {
                continue;
            }
            // Sits just above the plate's top face.
            Vec3 m = plateAt[i].add(0, PLATE_HY + 0.02, 0);
            FxGeometry.segment(c, cam, left, up, m.subtract(side), m.add(side), 0.05F, VIOLET, 0.55F * g);
        }
    }

    @Override
    protected void renderDark(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float a) {
        if (halfWidth <= 0) {
            return;
        }
        float h = standing(a);
        if (h <= 0.05F) {
            return;
        }
        // Nearly opaque, and scaled by the effect's fade.
        float da = 0.96F * fade;
        Vec3 foot = slabFoot();
        Vec3 r = right();
        int body = SLAB;
        int edge = SLAB_EDGE;
        // f-corners lie on the far face and b-corners on the near face; the last digit picks
        // bottom (0) or top (1), and the first picks the negative (0) or positive (1) end of the
        // width axis.
        Vec3 f00 = at(foot, r, -halfWidth, 0, HALF_THICK);
        Vec3 f10 = at(foot, r, halfWidth, 0, HALF_THICK);
        Vec3 f11 = at(foot, r, halfWidth, h, HALF_THICK);
        Vec3 f01 = at(foot, r, -halfWidth, h, HALF_THICK);
        Vec3 b00 = at(foot, r, -halfWidth, 0, -HALF_THICK);
        Vec3 b10 = at(foot, r, halfWidth, 0, -HALF_THICK);
        Vec3 b11 = at(foot, r, halfWidth, h, -HALF_THICK);
        Vec3 b01 = at(foot, r, -halfWidth, h, -HALF_THICK);
        quad(c, cam, f00, f10, f11, f01, body, da);
        quad(c, cam, b00, b10, b11, b01, body, da);
        // The two ends and the top take the edge colour; no bottom face is drawn.
        quad(c, cam, f00, b00, b01, f01, edge, da);
        quad(c, cam, f10, b10, b11, f11, edge, da);
        quad(c, cam, f01, f11, b11, b01, edge, da);
        if (!peeled) {
            return;
        }
        for (int i = 0; i < PLATES; i++) {
            if (plateAt[i] != null) {
                // Spin multiplied by a gives each plate a turn angle that grows steadily over
                // time.
                FxGeometry.boulder(c, cam, plateAt[i], PLATE_HX, PLATE_HY, PLATE_HZ, 0.18F,
                        plateSeed[i], plateSpin[i] * a, edge, body, 0.92F * fade);
            }
        }
    }

    private static void quad(VertexConsumer c, Vec3 cam, Vec3 a, Vec3 b, Vec3 d, Vec3 e, int color, float x) {
        FxGeometry.quadFace(c, cam, a.x, a.y, a.z, b.x, b.y, b.z, d.x, d.y, d.z, e.x, e.y, e.z, color, x);
    }
}
