/*
 * Plays a timed ground effect centred on the caster. On its first tick it fixes a centre and
 * radius from the caster's body and samples two terrain-hugging rings and eight spokes. After
 * that, the tick side and the render side both read that frozen geometry. onTick follows a
 * schedule computed in the constructor: write, lift, swap window, inversion, then the idle room.
 * Along the way it spawns motes and sounds and raises three flash values that decay each tick.
 * renderCore redraws the rings, the outer curtain and the spoke markers every frame from the
 * partial tick t, so bead positions are computed from time alone and never stored.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Wonder Room: two rings are written around the caster's ground, a curtain
// rises on the outer one, eight bead pairs cross between the rings in a
// staggered wave, and at the end the room inverts (the open and closed rings
// swap). Scales with the caster's body size.
final class WonderRoomFx extends AbstractSelfFx {

    /**
     * Packed colours passed straight to mote and the FxGeometry calls; the solid ring is drawn in
     * STEEL and the gapped one in ROSE both before and after inversion, since only the rings trade
     * roles.
     */
    private static final int VIOLET = 0xFF9A5AE0;
    private static final int ROSE = 0xFFE87FC8;
    private static final int STEEL = 0xFFBBC8E8;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int DUSK = 0xFF3A2A58;

    /** Nominal beats, stretched to the actual duration. */
    private static final int NOMINAL = 56;
    /**
     * Beat positions on the 56-tick nominal timeline; with a 40-tick duration beat() turns them
     * into 10, 14 and 18 before the constructor's ordering and caps apply.
     */
    private static final int WRITE_N = 14;
    private static final int LIFT_N = 19;
    private static final int SWAP_N = 25;

    /**
     * Each spoke is pinned to ring index p * (RING_SEGMENTS / PAIRS), and the gap pattern repeats
     * on that same 5-segment cell, so the spoke bearings line up with ring points only while PAIRS
     * divides RING_SEGMENTS.
     */
    private static final int PAIRS = 8;
    private static final int RING_SEGMENTS = 40;
    /**
     * On the open ring, GAP_WIDTH segments out of each 5-segment cell are skipped, leaving 2 of
     * every 5 dark.
     */
    private static final int GAP_WIDTH = 2;
    private static final int LIFT_TICKS = 5;
    private static final int CROSS_TICKS = 7;
    /** Lag between the eight pairs' departures. */
    private static final float PAIR_LAG = 1.8f;
    /**
     * gapped() shifts the gap pattern by one segment every 1 / TURN_RATE = 4 ticks.
     */
    private static final float TURN_RATE = 0.25f;
    /** Minimum outer radius of the room. */
    private static final double ROOM_RADIUS = 10.5;
    /**
     * outer = max(ROOM_RADIUS, reach * ROOM_PER_BODY): a body 2 units across gives 5.2, so the
     * floor of 10.5 wins; a body 6 across gives 15.6.
     */
    private static final double ROOM_PER_BODY = 2.6;
    /**
     * Inner radius as a share of outer: 7.14 for a 10.5 room.
     */
    private static final double INNER_SHARE = 0.68;
    /**
     * grain() = outer * GRAIN sizes every mote, jitter spread and line width, so the whole effect
     * scales with the room; it is 1.47 for a 10.5 room.
     */
    private static final double GRAIN = 0.14;
    /** Height of the marker field above the highest rim point, as a share of the radius. */
    private static final double MARKER_LIFT = 0.10;
    /**
     * Height of the arch above and the dip below the marker field at mid-crossing, as shares of
     * outer: about 0.90 and 0.45 for a 10.5 room.
     */
    private static final double ARCH_OVER = 0.086;
    private static final double ARCH_UNDER = 0.043;
    private static final double CURTAIN_HEIGHT = 0.085;
    /**
     * Added to surfaceUnder's result for every ring point and rung, so the drawn geometry sits
     * slightly above the sampled height.
     */
    private static final double DECAL_LIFT = 0.05;
    /**
     * Each spoke's floor is sampled at RAIL_RUNGS + 1 evenly spaced radii from inner to outer.
     */
    private static final int RAIL_RUNGS = 4;

    /**
     * Absolute tick marks fixed once in the constructor and read by onTick and the progress
     * helpers; each is clamped to fall after the one before it.
     */
    private final int writeEnd, liftTick, swapStart, swapEnd;

    /** The room's centre, on the caster's ground. */
    private Vec3 hub = Vec3.ZERO;
    /**
     * Filled once by found(): outer and inner are radii, markerY is the shared height the beads
     * climb to, and curtain is the full curtain height.
     */
    private double outer, inner, markerY, curtain;
    /**
     * Holds RING_SEGMENTS + 1 points, so index 40 repeats angle 2π and drawRing can always read
     * ring[i + 1].
     */
    private final Vec3[] outerRing = new Vec3[RING_SEGMENTS + 1];
    private final Vec3[] innerRing = new Vec3[RING_SEGMENTS + 1];
    /**
     * Ring points at each spoke's bearing, used as burst origins in lift().
     */
    private final Vec3[] pairOuter = new Vec3[PAIRS];
    private final Vec3[] pairInner = new Vec3[PAIRS];
    /**
     * Per-spoke marker-track floor ([pair][rung]), rung 0 at the inner
     * station, rung {@code RAIL_RUNGS} at the outer one, each lifted
     * {@link #DECAL_LIFT} over the terrain; interpolating between rungs keeps
     * the climb continuous.
     */
    private final double[][] railY = new double[PAIRS][RAIL_RUNGS + 1];
    /**
     * Set by the first found() call; the geometry stays frozen from then on, even if the caster
     * moves, and renderCore draws nothing before it is set.
     */
    private boolean founded;
    /**
     * Flips once, at swapEnd, and never back.
     */
    private boolean inverted;

    /**
     * Brightness boosts read by the renderer; onTick sets or raises them on events and multiplies
     * them down every tick.
     */
    private float writeFlash, crossFlash, invertFlash;
    /**
     * Count of pairs that have passed their midpoint, so each pair's meeting chime fires at most
     * once.
     */
    private int crossed;
    /**
     * NaN never equals any float, so the first frameAt call always computes.
     */
    private float memoT = Float.NaN;
    private double memoReach;

    WonderRoomFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Beats rescaled to the duration, each kept after the previous one and
        // capped to leave a tail; the swap lasts the slowest pair's lag plus
        // one crossing.
        writeEnd = Math.max(3, Math.min(duration - 20, beat(WRITE_N)));
        liftTick = Math.max(writeEnd + 1, Math.min(duration - 16, beat(LIFT_N)));
        // With duration 40, writeEnd = max(3, min(20, 10)) = 10 and liftTick = 14; swapStart
        // becomes max(19, 18) = 19 because the lift needs LIFT_TICKS first.
        swapStart = Math.max(liftTick + LIFT_TICKS, Math.min(duration - 12, beat(SWAP_N)));
        // Continuing that example: round(7 * 1.8) = 13 plus 7 gives 19 + 20 = 39, capped to 38.
        swapEnd = Math.min(
                duration - 2,
                swapStart + Math.round((PAIRS - 1) * PAIR_LAG) + CROSS_TICKS);
    }

    private int beat(int nominal) {
        // Multiplies before dividing so the result is rounded once, and is at least 1; for
        // duration 40 and nominal 19 it gives round(13.57) = 14.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : Math.min(1f, k);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep of the clamped input: 0.25 maps to 0.156 and 0.5 to 0.5, and inputs outside
        // 0..1 hold at the ends, so every progress value rests at 0 before its window and at 1
        // after it.
        return e * e * (3f - 2f * e);
    }

    /** Largest body extent, memoized per partial tick. */
    private void frameAt(float t) {
        if (t == memoT) {
            return;
        }
        memoT = t;
        // Uses posedTargetBox() when it returns a box, otherwise body().
        AABB posed = posedTargetBox();
        AABB b = posed != null ? posed : body();
        // Keeps the largest of height, width and depth.
        memoReach = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double reach(float t) {
        frameAt(t);
        return memoReach;
    }

    private double grain() {
        return outer * GRAIN;
    }

    private void found() {
        // Runs on every tick but does its work only on the first.
        if (founded) {
            return;
        }
        founded = true;
        hub = casterGround();
        // The body is sampled once, at the founding tick; later size changes do not resize the
        // room.
        outer = Math.max(ROOM_RADIUS, reach(age) * ROOM_PER_BODY);
        inner = outer * INNER_SHARE;
        curtain = outer * CURTAIN_HEIGHT;
        for (int i = 0; i <= RING_SEGMENTS; i++) {
            double a = (Math.PI * 2 / RING_SEGMENTS) * i;
            outerRing[i] = ringPoint(a, outer);
            innerRing[i] = ringPoint(a, inner);
        }
        // markerY starts from the highest of the hub and every outer ring point, then adds 10% of
        // the radius (1.05 for a 10.5 room), so on sloped ground the marker field clears the rim.
        double top = hub.y;
        for (Vec3 p : outerRing) {
            top = Math.max(top, p.y);
        }
        markerY = top + outer * MARKER_LIFT;
        for (int p = 0; p < PAIRS; p++) {
            double a = bearing(p);
            // p * 5 is the ring index whose angle equals bearing(p), so the stations sit on the
            // spokes.
            pairOuter[p] = outerRing[p * (RING_SEGMENTS / PAIRS)];
            pairInner[p] = innerRing[p * (RING_SEGMENTS / PAIRS)];
            double cx = Math.cos(a), cz = Math.sin(a);
            for (int j = 0; j <= RAIL_RUNGS; j++) {
                // Rung j lies at radius inner + (outer - inner) * j / 4; in a 10.5 room, rung 2 is
                // at 8.82.
                double out = inner + (outer - inner) * j / (double) RAIL_RUNGS;
                railY[p][j] = surfaceUnder(hub.x + cx * out, hub.z + cz * out, hub.y) + DECAL_LIFT;
            }
        }
    }

    /** The marker-track floor under spoke {@code p} at fractional rung {@code k}. */
    private double railFloor(int p, float k) {
        // k = 0.6 gives j = 2.4, which blends rungs 2 and 3 at 0.4; k = 1 gives j = 4, and the min
        // keeps j0 at 3 so j0 + 1 stays in bounds and the result is rung 4.
        double j = clamp01(k) * RAIL_RUNGS;
        int j0 = Math.min(RAIL_RUNGS - 1, (int) j);
        return railY[p][j0] + (railY[p][j0 + 1] - railY[p][j0]) * (j - j0);
    }

    private Vec3 ringPoint(double angle, double radius) {
        double x = hub.x + Math.cos(angle) * radius;
        double z = hub.z + Math.sin(angle) * radius;
        // Each point takes its height from the terrain under it rather than from the hub, so the
        // ring follows the ground.
        return new Vec3(x, surfaceUnder(x, z, hub.y) + DECAL_LIFT, z);
    }

    private static double bearing(int p) {
        return Math.PI * 2 / PAIRS * p;
    }

    /** Eased progress of the seam around the rings. */
    private float written(float t) {
        // Reaches 1 at writeEnd and stays there.
        return ease(t / Math.max(1, writeEnd));
    }

    private float lifted(float t) {
        // 0 until liftTick, 1 from liftTick + 5 onward.
        return ease((t - liftTick) / (float) LIFT_TICKS);
    }

    private float crossing(int p, float t) {
        // Pair p starts 1.8 p ticks after swapStart and takes 7 ticks, so pair 7 runs from
        // swapStart + 12.6 to swapStart + 19.6.
        return ease((t - swapStart - p * PAIR_LAG) / (float) CROSS_TICKS);
    }

    /**
     * Caster's bead: travels its spoke from the inner to the outer ring,
     * dipping below the marker field mid-crossing, never below the track.
     */
    private Vec3 outbound(int p, float t) {
        float k = crossing(p, t);
        double r = inner + (outer - inner) * k;
        double a = bearing(p);
        double x = hub.x + Math.cos(a) * r;
        double z = hub.z + Math.sin(a) * r;
        double floor = railFloor(p, k);
        // sin(πk) is 0 at both ends of the crossing and peaks at k = 0.5.
        double dip = outer * ARCH_UNDER * Math.sin(Math.PI * k);
        float up = lifted(t);
        // Blends from track height to markerY as the curtain rises, then subtracts the dip; the
        // max holds the bead at or above the floor, so before the lift, when up is 0, the dip is
        // cut off entirely.
        return new Vec3(x, Math.max(floor, markerY * up + floor * (1 - up) - dip), z);
    }

    /** Target's bead: mirrored, from the outer to the inner ring, arching
     * above the marker field mid-crossing. */
    private Vec3 inbound(int p, float t) {
        float k = crossing(p, t);
        double r = outer + (inner - outer) * k;
        double a = bearing(p);
        double x = hub.x + Math.cos(a) * r;
        double z = hub.z + Math.sin(a) * r;
        // 1 - k reads the rungs in reverse, because this bead runs from outer to inner.
        double floor = railFloor(p, 1 - k);
        double arch = outer * ARCH_OVER * Math.sin(Math.PI * k);
        float up = lifted(t);
        return new Vec3(x, markerY * up + floor * (1 - up) + arch, z);
    }

    /** True in the rotating 2-of-5 interruption window. */
    private boolean gapped(int i, float t) {
        // At t = 0 segments 0, 1, 5, 6 and so on are hidden; at t = 4, march is 1 and segments 0,
        // 4, 5, 9 and so on are hidden.
        int march = (int) (t * TURN_RATE);
        int cell = RING_SEGMENTS / PAIRS;
        return Math.floorMod(i + march, cell) < GAP_WIDTH;
    }

    /** The inner ring stays closed until the room inverts. */
    private boolean closedIsInner() {
        return !inverted;
    }

    // ---- tick ---------------------------------------------------------------

    @Override
    protected void onTick() {
        // Runs first so every later step in the tick sees the geometry.
        found();
        if (age == 1) {
            channelSelf(Math.max(4, swapEnd - 2));
            sound(center(), SoundEvents.BEACON_ACTIVATE, 0.55f, 1.3f);
            sound(hub, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.50f, 0.9f);
        }
        // Every tick from the first up to writeEnd inclusive.
        if (age <= writeEnd) {
            writeAct();
        }
        if (age == liftTick) {
            lift();
        }
        // The window excludes swapStart, where every crossing is still 0, and includes swapEnd, so
        // the last swapAct runs before invert on the same tick.
        if (age > swapStart && age <= swapEnd) {
            swapAct();
        }
        if (age == swapEnd) {
            invert();
        }
        if (age > swapEnd) {
            roomAct();
        }
        // writeFlash is held at 0.5 while writing, then decays to about 0.09 ten ticks later.
        writeFlash *= 0.84f;
        crossFlash *= 0.82f;
        invertFlash *= 0.87f;
    }

    /** SCRIBE: one seam writes both rings, shedding motes. */
    private void writeAct() {
        writeFlash = Math.max(writeFlash, 0.5f);
        float k = written(age);
        double r = grain();
        // The seam head sits at angle 2πk on both rings, with one mote each: rose on the outer
        // ring, steel on the inner.
        double a = Math.PI * 2 * k;
        Vec3 out = ringPoint(a, outer), in = ringPoint(a, inner);
        for (int i = 0; i < 2; i++) {
            Vec3 at = i == 0 ? out : in;
            mote(
                    at.add(jitter(r * 0.05)),
                    new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0).add(jitter(0.01)),
                    12 + rnd.nextInt(6),
                    (float) (r * 0.05) * scale,
                    i == 0 ? ROSE : STEEL,
                    VIOLET,
                    0f,
                    0.95f);
        }
        // Bell on ages 1, 4, 7 and so on, its pitch rising from 0.9 to 1.6 as the writing
        // completes.
        if (age % 3 == 1) {
            sound(hub, SoundEvents.NOTE_BLOCK_BELL.value(), 0.30f, 0.9f + k * 0.7f);
        }
    }

    /** CURTAIN RISE: motes burst up from each pair's stations. */
    private void lift() {
        sound(hub, SoundEvents.BEACON_POWER_SELECT, 0.70f, 1.15f);
        sound(hub, SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 0.95f);
        sound(center(), SoundEvents.CONDUIT_ACTIVATE, 0.35f, 1.4f);
        double r = grain();
        // Three motes at each of the 16 stations, 48 in total.
        for (int p = 0; p < PAIRS; p++) {
            for (int s = 0; s < 2; s++) {
                Vec3 base = s == 0 ? pairOuter[p] : pairInner[p];
                for (int i = 0; i < 3; i++) {
                    mote(
                            base.add(jitter(r * 0.06)),
                            new Vec3(0, 0.055 + rnd.nextDouble() * 0.03, 0).add(jitter(0.012)),
                            14 + rnd.nextInt(6),
                            (float) (r * 0.05) * scale,
                            s == 0 ? ROSE : STEEL,
                            VIOLET,
                            -0.001f,
                            0.95f);
                }
            }
        }
    }

    /** TRANSPOSE: motes trail the crossing beads; each pair chimes where they meet. */
    private void swapAct() {
        double r = grain();
        for (int p = 0; p < PAIRS; p++) {
            float k = crossing(p, age);
            // Skips pairs that have not started or have already finished.
            if (k <= 0 || k >= 1) {
                continue;
            }
            // Pairs reach their midpoints in order, since their lag grows with p, so moving
            // crossed to p + 1 stops this branch from firing again for that pair.
            if (crossed <= p && k >= 0.5f) {
                crossed = p + 1;
                crossFlash = 1f;
                // The meeting point is halfway between the two beads; the chime pitch rises by
                // 0.09 per pair.
                Vec3 meet = inbound(p, age).lerp(outbound(p, age), 0.5);
                sound(meet, SoundEvents.NOTE_BLOCK_BIT.value(), 0.42f, 1.05f + p * 0.09f);
                for (int i = 0; i < 6; i++) {
                    mote(
                            meet.add(jitter(r * 0.10)),
                            jitter(0.05).add(0, 0.02, 0),
                            12 + rnd.nextInt(6),
                            (float) (r * 0.05) * scale,
                            WHITE,
                            VIOLET,
                            0.002f,
                            0.94f);
                }
            }
            // One mote per bead per tick.
            for (int s = 0; s < 2; s++) {
                Vec3 at = s == 0 ? inbound(p, age) : outbound(p, age);
                mote(
                        at.add(jitter(r * 0.04)),
                        jitter(0.012),
                        8 + rnd.nextInt(4),
                        (float) (r * 0.04) * scale,
                        s == 0 ? ROSE : STEEL,
                        VIOLET,
                        0f,
                        0.94f);
            }
        }
    }

    /** INVERSION: the rings swap roles; the cast's hard cut. */
    private void invert() {
        inverted = true;
        invertFlash = 1f;
        sound(hub, SoundEvents.NOTE_BLOCK_BELL.value(), 0.95f, 0.75f);
        sound(hub, SoundEvents.NOTE_BLOCK_BASS.value(), 0.80f, 0.60f);
        sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.70f, 1.25f);
        traumaNear(0.10f, 22);
        double r = grain();
        // Every second ring point, 21 per ring; indices 0 and 40 fall on the same spot.
        for (int i = 0; i <= RING_SEGMENTS; i += 2) {
            Vec3 at = outerRing[i];
            mote(
                    at.add(jitter(r * 0.06)),
                    new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                    16 + rnd.nextInt(8),
                    (float) (r * 0.05) * scale,
                    WHITE,
                    ROSE,
                    0.0025f,
                    0.94f);
            Vec3 in = innerRing[i];
            mote(
                    in.add(jitter(r * 0.06)),
                    new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                    16 + rnd.nextInt(8),
                    (float) (r * 0.05) * scale,
                    WHITE,
                    STEEL,
                    0.0025f,
                    0.94f);
        }
    }

    /** ACTIVE ROOM: occasional motes on the beads, a periodic conduit hum. */
    private void roomAct() {
        double r = grain();
        // First hum on the tick after swapEnd, then every 14 ticks.
        if ((age - swapEnd) % 14 == 1) {
            sound(hub, SoundEvents.CONDUIT_AMBIENT, 0.28f, 1.35f);
        }
        // On every fourth tick, one random pair sheds a slow mote from a random bead; by now both
        // beads have normally finished crossing and rest at the opposite ring.
        if (age % 4 == 0) {
            int p = rnd.nextInt(PAIRS);
            boolean far = rnd.nextBoolean();
            Vec3 at = far ? inbound(p, age) : outbound(p, age);
            mote(
                    at.add(jitter(r * 0.05)),
                    new Vec3(0, -0.01, 0).add(jitter(0.008)),
                    24 + rnd.nextInt(10),
                    (float) (r * 0.045) * scale,
                    far ? ROSE : STEEL,
                    VIOLET,
                    0.006f,
                    0.96f);
        }
    }

    // ---- render -------------------------------------------------------------

    @Override
    protected void renderCore(
            VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draws nothing before found() has run or once fade is at or below 0.03.
        if (!founded || fade <= 0.03f) {
            return;
        }
        // The closed ring is drawn solid, the other one with marching gaps.
        drawRing(
                buffer,
                cam,
                camLeft,
                camUp,
                t,
                innerRing,
                closedIsInner(),
                closedIsInner() ? WonderRoomFx.STEEL : ROSE);
        // The two closed flags are complementary, so one ring is solid and the other gapped.
        drawRing(
                buffer,
                cam,
                camLeft,
                camUp,
                t,
                outerRing,
                !closedIsInner(),
                closedIsInner() ? WonderRoomFx.ROSE : STEEL);
        drawMarkers(buffer, cam, camLeft, camUp, t);
    }

    private void drawRing(
            VertexConsumer buffer,
            Vec3 cam,
            Vector3f camLeft,
            Vector3f camUp,
            float t,
            Vec3[] ring,
            boolean closed,
            int color) {
        // The rings grow with the same seam progress as writeAct, and the partial tick t keeps
        // that growth smooth between ticks.
        float k = written(t);
        if (k <= 0.02f) {
            return;
        }
        double r = grain();
        // Base 0.42 plus the flash boosts; just after inversion, with no write flash left, it is
        // 0.87 times fade.
        float a = (0.42f + 0.28f * writeFlash + 0.45f * invertFlash) * fade;
        // k = 0.5 lays 20 of the 40 segments, a half circle; the max ensures at least one segment
        // once drawing starts.
        int laid = Math.max(1, Math.round(RING_SEGMENTS * k));
        for (int i = 0; i < laid; i++) {
            if (!closed && gapped(i, t)) {
                continue;
            }
            Vec3 p0 = ring[i], p1 = ring[i + 1];
            // Wide tinted glow under a thin white core.
            FxGeometry.segment(
                    buffer,
                    cam,
                    camLeft,
                    camUp,
                    p0,
                    p1,
                    (float) (r * 0.12) * scale,
                    FxGeometry.lerpColor(color, WHITE, invertFlash),
                    a * 0.45f);
            FxGeometry.segment(
                    buffer, cam, camLeft, camUp, p0, p1, (float) (r * 0.05) * scale, WHITE, a * 0.8f);
        }
        // Identity check, so only the outer ring gets the curtain.
        if (ring != outerRing) {
            return;
        }
        // Translucent curtain over the outer ring's laid segments.
        float up = lifted(t);
        if (up <= 0.02f) {
            return;
        }
        // Curtain alpha and height both grow with lifted(); the height reaches curtain, about 0.89
        // in a 10.5 room, and walls cover every laid segment, gapped ones included.
        float wa = (0.20f + 0.35f * invertFlash) * up * fade;
        for (int i = 0; i < laid; i++) {
            FxGeometry.wall(
                    buffer,
                    cam,
                    ring[i],
                    ring[i + 1],
                    (float) (curtain * up),
                    FxGeometry.lerpColor(WonderRoomFx.VIOLET, WHITE, invertFlash),
                    DUSK,
                    wa,
                    0f);
        }
    }

    private void drawMarkers(
            VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float head = written(t);
        if (head <= 0.02f) {
            return;
        }
        // head 0.3 reaches 1.885 rad, so only spokes at bearings 0, 0.785 and 1.571 (pairs 0 to 2)
        // are drawn.
        double reached = head * Math.PI * 2;
        double r = grain();
        for (int p = 0; p < PAIRS; p++) {
            if (bearing(p) > reached) {
                continue; // the seam has not reached this spoke yet
            }
            float k = crossing(p, t);
            // Each pair pulses between 0.3 and 0.8, with its phase offset by 1.3 per pair.
            float lit = 0.55f + 0.25f * (float) Math.sin(t * 0.11 + p * 1.3);
            // Capped at 1 before fade is applied.
            float a = Math.min(1f, lit + 0.45f * crossFlash + 0.40f * invertFlash) * fade;
            Vec3 hard = outbound(p, t), soft = inbound(p, t);
            drawHard(buffer, cam, camLeft, camUp, hard, r, a, t);
            drawSoft(buffer, cam, camLeft, camUp, soft, r, a);
            if (k > 0f && k < 1f) {
                // Thin link between the pair while it crosses, brightest at the midpoint.
                FxGeometry.segment(
                        buffer,
                        cam,
                        camLeft,
                        camUp,
                        hard,
                        soft,
                        (float) (r * 0.03) * scale,
                        WHITE,
                        0.30f * (1f - Math.abs(k - 0.5f) * 2f) * fade);
            }
        }
    }

    /** Hard marker: a white spark with steel rings. */
    private void drawHard(
            VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, double r, float a, float t) {
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, (float) (r * 0.10) * scale, WHITE, STEEL, a);
        // One ring lies flat around the vertical axis.
        FxGeometry.ringDir(
                buffer, cam, at.x, at.y, at.z, new Vec3(0, 1, 0), (float) (r * 0.22), (float) (r * 0.04), STEEL, a * 0.85f, 14);
        // The second ring's axis tilts up by the 0.35 y component and slowly circles the vertical
        // as t advances.
        FxGeometry.ringDir(
                buffer,
                cam,
                at.x,
                at.y,
                at.z,
                new Vec3(Math.cos(t * 0.04), 0.35, Math.sin(t * 0.04)).normalize(),
                (float) (r * 0.15),
                (float) (r * 0.03),
                WHITE,
                a * 0.45f,
                12);
    }

    /** Soft marker: faint rose puffs. */
    private void drawSoft(
            VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, double r, float a) {
        // Two puffs at the same point: a wide, faint rose one and a half-size, brighter one with a
        // white core.
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, (float) (r * 0.30) * scale, ROSE, ROSE, a * 0.35f, 10);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, (float) (r * 0.15) * scale, WHITE, ROSE, a * 0.55f, 10);
    }

}
