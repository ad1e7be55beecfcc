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

/**
 * Amnesia: memory fragments lift out of the head one by one, tumble upward
 * and wink out.
 *
 * <p>Buckled contour rings surround the body while fragments are still
 * present. They are uneven around each ring and settle toward a smooth, even
 * shape as more fragments go out. Once the calm phase starts, soft shells
 * breathe around the crown and small rings mark the sockets the fragments
 * were lifted from.</p>
 */
final class AmnesiaFx extends AbstractSelfFx {

    private static final int MEMORY = 0xFFFFE6A3;
    private static final int MEMORY_HOT = 0xFFFFF8DE;
    private static final int CALM = 0xFF8FC6FF;
    private static final int CALM_DEEP = 0xFF2F5C96;
    private static final int CALM_PALE = 0xFFDFF3FF;
    private static final int CALM_VOID = 0xFF10161F;

    private static final int FRAGMENTS = 9;
    private static final float LIFT_START = 1.0f;
    private static final float LIFT_STEP = 1.7f;
    private static final float OUT_START = 16.0f;
    private static final float OUT_STEP = 1.6f;
    /** Ticks an erased fragment takes to lose its shape. */
    private static final int POP_TICKS = 6;
    private static final int CALM_TICK = 30;
    private static final float CALM_GROW = 10.0f;
    private static final int HOLD_TICK = 40;

    /** Latitude of every contour ring, bottom to top. */
    private static final float[] CONTOUR_LAT = {-0.85f, -0.42f, 0.0f, 0.42f, 0.85f};
    private static final int CONTOUR_POINTS = 18;
    /** How far a ring buckles in and out of its base radius. */
    private static final double BUCKLE = 0.20;
    /** Past positions kept per fragment for its trail ribbon. */
    private static final int TRAIL = 7;
    /** Rings are kept at least this far above the feet. */
    private static final double GROUND_CLEAR = 0.05;

    private static final class Fragment {
        /** Current position of the fragment. */
        Vec3 pos;
        Vec3 vel;
        /** Where it was lifted from, relative to the crown. */
        Vec3 socket;
        final Vec3[] trail = new Vec3[TRAIL];
        double spin;
        double spinRate;
        double tiltB;
        int outAt;
        int wentOut = -1;
    }

    private final List<Fragment> fragments = new ArrayList<>();
    private int lifted;
    private int goneOut;
    private float settleFlash;

    AmnesiaFx(Entity user, Vec3 feet, float size, int durationTicks) {
        super(user, feet, size, durationTicks);
    }

    private Vec3 crown() {
        return head().subtract(0.0, height() * 0.14, 0.0);
    }

    private float crownRadius() {
        AABB b = body();
        return (float) Math.max(0.28, Math.max(b.getXsize(), b.getZsize()) * 0.34);
    }

    private float chipLen() {
        return (float) Math.max(0.17, size() * 0.14);
    }

    private float chipWide() {
        return chipLen() * 0.32f;
    }

    private float emptied() {
        return goneOut / (float) FRAGMENTS;
    }

    /**
     * Smoothstep over ticks 30 to 40: 0 at tick 30 and earlier, 0.5 at tick 35, 1 from tick 40 on.
     */
    private float calmIn(float t) {
        if (t <= CALM_TICK) {
            return 0.0f;
        }
        float k = Math.min(1.0f, (t - CALM_TICK) / CALM_GROW);
        return k * k * (3.0f - 2.0f * k);
    }

    /** A several-harmonic readout in −1..1 for the ring trouble, so nothing is even. */
    private static double buckleAt(int ring, int i) {
        // The amplitudes sum to 1 (0.62 + 0.38), so the result stays within -1..1.
        return Math.sin(i * 2.31 + ring * 1.77) * 0.62
                + Math.sin(i * 5.07 + ring * 3.41) * 0.38;
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            begin();
        }
        // Fragments lift on a 1.7-tick cadence from tick 1, at most one per tick: fragment 0 at
        // tick 1, 1 at 2.7 (so tick 3), and the ninth at 14.6 (so tick 15).
        if (lifted < FRAGMENTS && age >= LIFT_START + lifted * LIFT_STEP) {
            lift();
        }

        for (Fragment f : fragments) {
            // The trail shifts back before the position advances, so trail[0] always holds the
            // position from one tick ago and the ribbon never starts on the chip itself.
            for (int i = TRAIL - 1; i > 0; i--) {
                f.trail[i] = f.trail[i - 1];
            }
            f.trail[0] = f.pos;
            f.pos = f.pos.add(f.vel);
            // Sideways drift is damped while the climb keeps a small upward
            // pull, capped so it never speeds up too much.
            f.vel = new Vec3(f.vel.x * 0.94,
                    Math.min(GROUND_CLEAR, f.vel.y * 0.98 + 0.001),
                    f.vel.z * 0.94);
            f.spin += f.spinRate;

            // wentOut stays -1 until the fragment goes out, so each fragment goes out once and
            // renders either as a chip or as a pop.
            if (f.wentOut < 0 && age >= f.outAt) {
                goOut(f);
            }
        }

        // settle runs at tick 30. The last fragment goes out at tick 29 (16 + 8 * 1.6 = 28.8,
        // rounded), so the head is already empty when the rings calm.
        if (age == CALM_TICK) {
            settle();
        }
        if (age == HOLD_TICK) {
            untroubled();
        }

        // The flash loses 14% per tick, about 0.22 of its start after ten ticks.
        settleFlash *= 0.86f;
    }

    private void begin() {
        channelSelf(CALM_TICK);
        Vec3 c = crown();
        sound(c, SoundEvents.BEACON_AMBIENT, 0.30f, 1.4f);
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.40f, 1.5f);
    }

    /** One memory lets go of the head: it spawns at a socket, a rising note plays and a mote follows it. */
    private void lift() {
        Fragment f = new Fragment();
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double crownR = crownRadius();
        // Sockets sit between 0.2 and 0.7 of the crown radius from the centre. The vertical offset
        // is biased upward, from -0.15 to +0.35 of the radius.
        double r = crownR * (0.2 + rnd.nextDouble() * 0.5);
        f.socket = new Vec3(Math.cos(a) * r,
                (rnd.nextDouble() - 0.3) * crownR * 0.5,
                Math.sin(a) * r);
        f.pos = crown().add(f.socket);
        // The sideways push points along the socket angle, so each fragment drifts outward from
        // where it left.
        f.vel = new Vec3(Math.cos(a) * 0.012, 0.030 + rnd.nextDouble() * 0.016, Math.sin(a) * 0.012);
        // Every trail slot starts at the spawn point, so the ribbon is collapsed until the
        // fragment has moved.
        for (int i = 0; i < TRAIL; i++) {
            f.trail[i] = f.pos;
        }
        f.spin = rnd.nextDouble() * Math.PI;
        f.spinRate = 0.16 + rnd.nextDouble() * 0.12;
        f.tiltB = 0.4 + rnd.nextDouble() * 0.9;
        // Go-out times are spaced 1.6 ticks apart from tick 16, in lift order, so fragments vanish
        // in the order they rose.
        f.outAt = Math.round(OUT_START + lifted * OUT_STEP);
        fragments.add(f);

        // step runs 0 to 1 across the nine lifts, so the note climbs from pitch 1.15 to 1.75.
        float step = lifted / (float) (FRAGMENTS - 1);
        sound(f.pos, SoundEvents.NOTE_BLOCK_BIT.value(), 0.20f, 1.15f + step * 0.6f);
        mote(f.pos, f.vel.scale(0.6), 12, 0.04f * scale, MEMORY_HOT, MEMORY, -0.001f, 0.96f);
        ++lifted;
    }

    /** A memory winks out into a soft cloud, each one a little lower in pitch. */
    private void goOut(Fragment f) {
        f.wentOut = age;
        ++goneOut;
        // goneOut is already counted, so the first fragment to go out gets step 0. The bell falls
        // from 1.75 to 1.2 by the ninth.
        float step = (goneOut - 1) / (float) (FRAGMENTS - 1);
        sound(f.pos, SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, 1.75f - step * 0.55f);
        sound(f.pos, SoundEvents.AMETHYST_BLOCK_STEP, 0.16f, 0.90f - step * 0.2f);
        // The cloud it turns into: a few small settled puffs where it was.
        for (int i = 0; i < 4; ++i) {
            mote(f.pos.add(jitter(0.05)), jitter(0.020), 10 + rnd.nextInt(5),
                    0.04f * scale, MEMORY, CALM, 0.001f, 0.93f);
        }
    }

    /** The last memory is gone: the rings calm to a steady even breathing. */
    private void settle() {
        settleFlash = 1.0f;
        Vec3 c = crown();
        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.50f, 0.90f);
        sound(c, SoundEvents.BEACON_POWER_SELECT, 0.35f, 0.75f);
        for (int i = 0; i < 10; ++i) {
            Vec3 at = c.add(jitter(crownRadius() * 0.9));
            mote(at, c.subtract(at).normalize().scale(0.020), 18 + rnd.nextInt(8),
                    0.04f * scale, CALM, CALM_DEEP, 0.0f, 0.97f);
        }
    }

    private void untroubled() {
        swaySelf(2, 16.0f);
        sound(crown(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.28f, 0.80f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U, float t) {
        contours(buffer, cam, L, U, t);

        for (Fragment f : fragments) {
            if (f.wentOut < 0) {
                chip(buffer, cam, L, U, f, t);
            } else if (t - f.wentOut < POP_TICKS) {
                pop(buffer, cam, L, U, f, t);
            }
        }
        calm(buffer, cam, L, U, t);
    }

    /** Rings of trouble around the body, smoothing out as the head empties. */
    private void contours(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Rings fade in over the first three lifts and are fully shown from the third fragment
        // onward.
        float shown = Math.min(1.0f, lifted / 3.0f);
        if (shown <= 0.01f) {
            return;
        }
        Vec3 c = center();
        AABB b = body();
        double wide = Math.max(b.getXsize(), b.getZsize());
        double rx = Math.max(0.32, wide * 0.58);
        double ry = height() * 0.52;
        double floor = feet().y + GROUND_CLEAR;
        /*
         * Held off the silhouette, not just above the ground. An overlay drawn
         * flush with the shell is swallowed somewhere along the silhouette and
         * reads as a fringe with holes in it, so every ring floats a clear
         * margin off the body.
         */
        double clear = Math.max(0.12, wide * 0.10);
        double minR = wide * 0.5 + clear;

        // trouble goes from 1 with no fragment gone out to 0 with all nine gone out. even is its
        // complement and drives colour and alpha.
        float trouble = 1.0f - emptied();
        float even = 1.0f - trouble;
        /*
         * The rings are solid throughout. The bar is thickest while all
         * memories are still present and thins to its base width as they go.
         */
        float bar = 0.022f * (float) Math.max(0.8, size()) * (1.0f + trouble * 0.5f);

        for (int ring = 0; ring < CONTOUR_LAT.length; ring++) {
            double lat = CONTOUR_LAT[ring];
            // Latitudes are radians. The outer rings at ±0.85 get about 0.66 of rx, which tapers
            // the stack toward top and bottom.
            double baseR = Math.cos(lat) * rx;
            double y = c.y + Math.sin(lat) * ry;
            // Low rings are clamped to the floor height rather than skipped, so all five always
            // draw.
            if (y <= floor) {
                y = floor;
            }

            int color = FxGeometry.lerpColor(CALM_DEEP, CALM, 0.35f + 0.5f * even);
            float alpha = (0.22f + 0.28f * even + 0.20f * settleFlash) * shown * fade;

            // The loop runs from point 0 to point CONTOUR_POINTS. The last point is at angle 2π,
            // so the ring comes back round to its start.
            Vec3 prev = contourPoint(c, baseR, minR, y, ring, CONTOUR_POINTS, trouble, t);
            for (int i = 1; i <= CONTOUR_POINTS; i++) {
                Vec3 next = contourPoint(c, baseR, minR, y, ring, i, trouble, t);
                // Every segment stays solid, no gap for the trouble to live in.
                FxGeometry.segment(buffer, cam, L, U, prev, next, bar, color, alpha);
                prev = next;
            }
        }
    }


    private Vec3 contourPoint(Vec3 c, double baseR, double minR, double y, int ring, int i,
            float trouble, float t) {
        double a = i * (Math.PI * 2.0 / CONTOUR_POINTS);
        // The index wraps, so the final point takes the same buckle as point 0. swell ranges from
        // 0 to BUCKLE * trouble and is 0 once the head is empty.
        double swell = (0.5 + 0.5 * buckleAt(ring, i % CONTOUR_POINTS)) * BUCKLE * trouble;
        double breathe = trouble * 0.02 * Math.sin(t * 0.22 + i);
        // minR keeps every point at least the body half-width plus the clear margin from the
        // centre, however far the ring buckles inward.
        double r = Math.max(minR, baseR * (1.04 + swell + breathe));
        // The midpoint of swell is subtracted so rings tilt up and down around their height
        // instead of only rising. With full trouble the lift spans ±0.1 * baseR * 0.35.
        double lift = (swell - BUCKLE * trouble * 0.5) * baseR * 0.35;

        return new Vec3(c.x + Math.cos(a) * r, y + lift, c.z + Math.sin(a) * r);
    }

    /** A memory that has not gone out yet: a spinning chip with a trail behind it. */
    private void chip(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U,
            Fragment f, float t) {
        Vec3 at = f.pos;
        // t - age is the partial tick, so the spin advances smoothly between ticks.
        double spin = f.spin + (t - age) * f.spinRate;
        // tiltB is kept in 0.4..1.3 radians, so the axis leans off vertical and precesses with
        // spin.
        Vec3 axis = new Vec3(Math.cos(spin) * Math.sin(f.tiltB), Math.cos(f.tiltB),
                Math.sin(spin) * Math.sin(f.tiltB));
        // The axis has unit length by construction. This guard keeps normalize from ever seeing a
        // zero vector.
        if (axis.lengthSqr() < 1.0e-9) {
            axis = new Vec3(0, 1, 0);
        }
        axis = axis.normalize();
        float len = chipLen() * scale;
        float wide = chipWide() * scale;
        float alpha = 0.90f * fade;

        // Two shards, one each way along the tumbling axis.
        FxGeometry.shard(buffer, cam, at, at.add(axis.scale(len)), wide, MEMORY, MEMORY_HOT, alpha);
        FxGeometry.shard(buffer, cam, at, at.subtract(axis.scale(len)), wide, MEMORY, MEMORY_HOT, alpha);

        FxGeometry.ribbon(buffer, cam, L, U, f.trail, wide * 1.4f, wide * 0.2f,
                MEMORY_HOT, MEMORY, 0.5f * fade, 0.0f);
        FxGeometry.spark(buffer, cam, L, U, at.x, at.y, at.z, wide * 0.35f, MEMORY_HOT, MEMORY, 0.25f * fade);
    }

    /** An erased fragment losing its shape, a small bright bloom going cool. */
    private void pop(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U, Fragment f, float t) {
        // k goes from 0 to 1 over POP_TICKS. The ring grows from 0.08 to 0.38 of scale while its
        // alpha drops to zero.
        float k = (t - f.wentOut) / (float) POP_TICKS;
        float r = (0.08f + 0.30f * k) * scale;
        MoveFxDraw.camRing(buffer, cam, L, U, f.pos, r, 0.035f * scale,
                FxGeometry.lerpColor(MEMORY, CALM, k), 0.7f * (1.0f - k) * fade, 16);
    }

    /** The settled calm: breathing shells around the crown and the empty sockets. */
    private void calm(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float k = calmIn(t);
        if (k <= 0.02f) {
            return;
        }
        // One breath cycle lasts about 70 ticks (2π / 0.09).
        float breath = 0.5f + 0.5f * (float) Math.sin(t * 0.09);
        Vec3 c = crown();
        Vec3 up = new Vec3(0, 1, 0);
        float r = crownRadius();

        // Three nested shells, each wider, coarser and fainter than the one inside it.
        FxGeometry.sphereBand(buffer, cam, c, up, r * (1.20f + 0.04f * breath),
                -1.4f, 1.4f, 4, 16, CALM, CALM_PALE, 0.50f * k * fade, 0.62f * k * fade);
        FxGeometry.sphereBand(buffer, cam, c, up, r * (1.70f + 0.07f * breath),
                -1.4f, 1.4f, 3, 14, CALM, CALM_PALE, 0.26f * k * fade, 0.34f * k * fade);
        FxGeometry.sphereBand(buffer, cam, c, up, r * (2.30f + 0.10f * breath),
                -1.4f, 1.4f, 2, 12, CALM, CALM_PALE, 0.12f * k * fade, 0.16f * k * fade);

        sockets(buffer, cam, L, U, k);
    }

    /** Small settled rings where the memories came from. */
    private void sockets(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U, float k) {
        AABB b = body();
        float wide = (float) Math.max(b.getXsize(), b.getZsize());
        // Socket rings scale with body width, not with size(), so they track the entity's box.
        float r = 0.035f * wide;
        float bar = 0.012f * wide;
        Vec3 c = crown();

        for (Fragment f : fragments) {
            if (f.socket == null) {
                continue;
            }
            MoveFxDraw.camRing(buffer, cam, L, U, c.add(f.socket), r, bar, CALM, 0.40f * k * fade, 10);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // This uses the same calm ramp as calm, so the dark core appears together with the shells.
        float k = calmIn(t);
        if (k <= 0.02f) {
            return;
        }
        FxGeometry.sphereBand(fog, cam, crown(), new Vec3(0, 1, 0), crownRadius() * 0.85f,
                -1.5f, 1.5f, 3, 14, CALM_VOID, CALM_VOID, 0.35f * k * fade, 0.35f * k * fade);
    }
}
