package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Mountain Gale. A block of ice rises out of the ground behind the user, is thrown in a
 * tumbling arc at the target, and shatters on landing: a few pieces are held at stations
 * around the target, the rest fly out, fall and settle while a frost ring spreads.
 */
final class MountainGaleFx extends AbstractMoveFx {

    private static final int GLACIER       = 0xFF57A0D8;
    private static final int ICE_DEEP      = 0xFF1A4C84;
    private static final int SHADOW        = 0xFF10283F;
    private static final int FRACTURE      = 0xFFEAF8FF;
    private static final int PALE_BLUE     = 0xFFA6DCFF;
    private static final int RIME          = 0xFFD8F1FF;
    /** A frozen fragment. */
    private static final int DULL          = 0xFF5D6B77;
    /** Mist shed by the berg. */
    private static final int MIST          = 0xFF7D8C96;

    // ── The clock ──
    private static final int THROW_TICK  = 19;
    private static final int FLIGHT_TICKS = 12;
    /**
     * Fixed clock for the longest case; per-instance landing uses the landTick field set in the
     * constructor instead.
     */
    private static final int LAND_TICK   = THROW_TICK + FLIGHT_TICKS;   // 31
    /**
     * End of the fade-outs for the rime ring and chunk dulling, whatever the actual landing tick.
     */
    private static final int MOVE_END    = LAND_TICK + 25;               // 56

    // ── The flight ──
    private static final double TUMBLE_TURNS = 1.0;
    /**
     * Peak height of the arc as a fraction of the straight launch-to-land distance; a 10-block
     * throw peaks 3 blocks above the line.
     */
    private static final double ARC_LIFT     = 0.3;   // fraction of launch→land, at mid-flight

    // ── The break ──
    private static final int CHUNKS       = 9;
    private static final int ANCHORS      = 3;
    private static final int CHUNK_LIFE   = 34;
    private static final int SEAMS        = 4;
    private static final int EDGE_SIDES   = 4;
    private static final int STREAMERS    = 4;
    private static final int TRAIL_POINTS = 5;
    private static final int RIM_SEGMENTS = 14;    // segments of the broken rim

    private static final float BERG_CHIP  = 0.28f;
    private static final float CHUNK_CHIP = 0.34f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Corner index pairs and quads of a box from {@link #corners}. */
    private static final int[][] EDGES = {
        {0,1},{2,3},{4,5},{6,7},
        {0,2},{1,3},{4,6},{5,7},
        {0,4},{1,5},{2,6},{3,7}
    };
    private static final int[][] FACES = {
        {0,1,3,2},{4,6,7,5},
        {0,2,6,4},{1,5,7,3},
        {2,3,7,6},{0,4,5,1}
    };
    /** Per-face shade between the dark and light body colour. */
    private static final float[] SHADE = {
        0.55f, 0.30f, 0.85f, 0.45f, 1.0f, 0.18f
    };

    private static final class Chunk {
        Vec3 pos, prev;
        Vec3 vel;
        Vec3 spinAxis;
        double angle, spin;
        float hx, hy, hz;         // this fragment's half extents
        int born;
        boolean resting;          // settled on the ground
        boolean anchored;         // held at a station around the target
        int mode;                 // 0 behind · 1 ahead · 2 beside
    }

    private final List<Chunk> chunks = new ArrayList<>();

    /** Half extents of the berg; re-sized to the user on the first tick. */
    private double bergX, bergY, bergZ;
    private boolean bergSized;
    private final int throwTick, landTick, shatterEnd, dullStart;

    private Vec3     launchAt, landAt;
    private Vec3     flightFlat;

    /** Ground height under the user, captured on the first tick. */
    private double   feetY;
    private Vec3     feetAnchor;   // (x, z) of the user at capture

    /** The user's size estimate, captured on the first tick; the berg is sized to it. */
    private double   userSpan;
    private boolean  thrown, broke;
    private float    shock;

    MountainGaleFx(Vec3 src, Entity target, Vec3 snap, float scale, int durationTicks) {
        super(src, target, snap, scale, durationTicks);
        double size = Math.max(1.4, targetBox.getSize());
        // Initial size from the target; re-sized to the user on the first tick.
        bergX = Math.max(1.6, size * 1.05) * scale;
        bergY = Math.max(1.1, size * 0.72) * scale;
        bergZ = Math.max(1.4, size * 0.92) * scale;
        flightFlat = new Vec3(dir.x, 0, dir.z);
        flightFlat = flightFlat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flightFlat.normalize();
        // Landing is held between ticks 18 and 31, so a duration of 40 lands at 24 and one of 60
        // lands at 31; the throw always leads the landing by FLIGHT_TICKS.
        landTick  = Math.min(31, Math.max(18, duration - 16));
        throwTick = landTick - FLIGHT_TICKS;
        // The shatter window and the start of dulling are counted from the landing tick; the
        // fade-outs still run to the fixed MOVE_END, so with a landing at 18 dulling starts at 32
        // and runs 24 ticks to 56.
        shatterEnd = landTick + 10;
        dullStart  = landTick + 14;
    }

    // ── Ground and size ──

    /**
     * Ground level under the user: the target's floor, kept at least 0.4 below the source
     * and no deeper than a depth scaled by the target's size.
     */
    private double fieldY() {
        // The floor is at least 1.0 below the source, deeper for big targets: a target of size 2
        // allows down to 2.8 below.
        double floor = source.y - Math.max(1.0, targetBox.getSize() * 1.4);
        // The target's minY is used only if it lies between that floor and 0.4 below the source.
        return Math.max(floor, Math.min(targetBox.minY, source.y - 0.4));
    }

    /** Estimated size of the user, from the source down to the ground. */
    private double userSpan() {
        // Uses the captured value once it is set.
        return userSpan > 0 ? userSpan : Math.max(1.0, (source.y - fieldY()) * 1.6);
    }

    /** The user's feet: the captured anchor, or a live estimate before capture. */
    private Vec3 userFeet() {
        return feetAnchor == null ? new Vec3(source.x, fieldY(), source.z)
                                  : new Vec3(feetAnchor.x, feetY, feetAnchor.z);
    }

    /** How far the shock wave spreads. */
    private double fieldReach() {
        // At least 8 blocks; otherwise five times the larger of target size and user span.
        return Math.max(8.0, Math.max(targetBox.getSize(), userSpan()) * 5.0);
    }

    // ── Motion ──

    /** Where the berg hovers before the throw: above and behind the user. */
    private Vec3 calveAnchor() {
        Vec3 back = flightFlat.scale(-1);
        // Pushed back by half the user and half the berg, so the berg hovers clear of the user's
        // back before the throw.
        return userFeet().add(back.scale(userSpan() * 0.55 + bergX * 0.55))
                .add(0, userSpan() * 0.85 + bergY, 0);
    }

    /** 0→1, smoothed, as the berg rises out of the ground before the throw. */
    private float calved(float t) {
        // Rise finishes four ticks before the throw; the divisor is kept at least 1 so a very
        // early throw does not divide by zero or go negative.
        float k = Math.max(0, Math.min(1, t / Math.max(1, throwTick - 4)));
        // Smoothstep: k=0.5 gives 0.5, k=0.25 gives about 0.16.
        return k * k * (3f - 2f * k);
    }

    private Vec3 calvePos(float t) {
        float k = calved(t);
        Vec3 anchor = calveAnchor();
        // Start point is buried below and slightly ahead of the anchor, so the berg appears to
        // heave up and back out of the ground.
        Vec3 buried = anchor.add(flightFlat.scale(bergX * 0.9)).subtract(0, bergY * 1.1, 0);
        Vec3 at = buried.lerp(anchor, k);
        // The rocking scales with k, so it is zero while fully buried and strongest at full rise.
        double rock = Math.sin(t * 0.22) * bergY * 0.1 * k;   // breaking free
        return at.add(0, rock, 0);
    }

    private float flightK(float t) {
        if (t < throwTick) return 0;
        return Math.min(1, (t - throwTick) / (float) FLIGHT_TICKS);
    }

    private Vec3 bergPos(float t) {
        // Until the throw records launchAt, the berg follows the rising path even past throwTick.
        if (t < throwTick || launchAt == null) return calvePos(t);
        float k = flightK(t);
        Vec3 on = launchAt.lerp(landAt, k);
        // sin(k·π) is zero at both ends, so the arc starts at launchAt and ends exactly on landAt.
        double lift = launchAt.distanceTo(landAt) * ARC_LIFT * Math.sin(k * Math.PI);
        return on.add(0, lift, 0);
    }

    private double tumble(float t) {
        if (t < throwTick) return Math.sin(t * 0.16) * 0.05;
        // One full turn over the flight, ending upright at landing.
        return flightK(t) * TUMBLE_TURNS * Math.PI * 2;
    }

    /** The berg's axes turned by the tumble about the side axis: {length, up, side}. */
    private Vec3[] bergAxes(double angle, double hx, double hy, double hz) {
        // Flight direction is always horizontal here, so the cross with UP only degenerates if
        // flightFlat is zero.
        Vec3 side = flightFlat.cross(UP);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : side.normalize();
        double c = Math.cos(angle), s = Math.sin(angle);
        // Rotation in the flight/up plane about the side axis; u and v stay orthonormal.
        Vec3 u = flightFlat.scale(c).add(UP.scale(s));
        Vec3 v = UP.scale(c).subtract(flightFlat.scale(s));
        return new Vec3[] { u.scale(hx), v.scale(hy), side.scale(hz) };
    }

    /**
     * A fragment's axes with its own spin axis: {@code angle} turns the fragment about
     * {@code axis}, falling back to straight up for a missing or degenerate axis.
     */
    private static Vec3[] bergAxes(Vec3 axis, double angle, double hx, double hy, double hz) {
        Vec3 a = (axis == null || axis.lengthSqr() < 1.0e-9) ? UP : axis.normalize();
        // Reference axis swaps to X when the spin axis is near vertical, so the cross product
        // never vanishes.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u0 = a.cross(ref).normalize();
        Vec3 v0 = a.cross(u0).normalize();
        double c = Math.cos(angle), s = Math.sin(angle);
        Vec3 u = u0.scale(c).add(v0.scale(s));
        Vec3 v = v0.scale(c).subtract(u0.scale(s));
        return new Vec3[] { u.scale(hx), v.scale(hy), a.scale(hz) };
    }

    /** Eight corners of a box; the +u end is narrowed by {@code chip}. */
    private static Vec3[] corners(Vec3 c, Vec3 hu, Vec3 hv, Vec3 hw, float chip) {
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 picks the u sign, bit 1 the v sign, bit 2 the w sign; EDGES and FACES rely on
            // this numbering.
            double su = (i & 1) == 0 ? -1 : 1;
            double sv = (i & 2) == 0 ? -1 : 1;
            double sw = (i & 4) == 0 ? -1 : 1;
            // Only the +u end shrinks; with chip 0.28 its v and w extents become 72% of full,
            // giving a wedge.
            double draw = su > 0 ? 1.0 - chip : 1.0;
            p[i] = c.add(hu.scale(su)).add(hv.scale(sv * draw)).add(hw.scale(sw * draw));
        }
        return p;
    }

    // ── Geometry ──

    private static void iceBody(VertexConsumer fog, Vec3 cam, Vec3[] p,
                                 int light, int dark, float alpha) {
        for (int f = 0; f < FACES.length; f++) {
            // Each face takes a fixed shade so the box reads as lit from one side without any
            // lighting.
            int c = FxGeometry.lerpColor(dark, light, SHADE[f]);
            Vec3 a = p[FACES[f][0]], b = p[FACES[f][1]], d = p[FACES[f][2]], e = p[FACES[f][3]];
            FxGeometry.quadShaded(fog, cam,
                    a.x, a.y, a.z, c, alpha,
                    b.x, b.y, b.z, c, alpha,
                    d.x, d.y, d.z, c, alpha,
                    e.x, e.y, e.z, c, alpha);
        }
    }

    private static void iceEdges(VertexConsumer b, Vec3 cam, Vec3[] p, int count, float w,
                                  int color, int tip, float alpha) {
        // Count is capped at 12 so callers may ask for fewer edges; chunks not held draw only the
        // first 6.
        for (int e = 0; e < Math.min(count, EDGES.length); e++) {
            Vec3 a = p[EDGES[e][0]], c = p[EDGES[e][1]];
            // Four-sided tube per edge, tapering colour from the base to the tip colour.
            FxGeometry.cylinder(b, cam, a, c, w, w, 4, color, tip, alpha, alpha);
        }
    }

    // ── Tick ──

    @Override
    protected void onTick() {
        // Ground height, user size and footprint are captured on the first tick.
        if (feetAnchor == null) {
            // Captured once; later ticks reuse feetY even if the source moves.
            feetY = fieldY();
            userSpan = Math.max(1.0, (source.y - feetY) * 1.6);
            feetAnchor = new Vec3(source.x, feetY, source.z);
        }
        // Sizing runs after capture so userSpan() returns the stored span.
        if (!bergSized) {
            // Re-size the berg to the user, never smaller than the target.
            bergSized = true;
            // Berg width is at least the user's span and at least the target's size; height and
            // depth follow fixed ratios.
            bergX = Math.max(userSpan() * 0.95, targetBox.getSize() * 1.05) * scale;
            bergY = bergX * 0.68;
            bergZ = bergX * 0.88;
        }
        // Shock decays each tick: after 10 ticks it is about 0.28, and drawing stops below 0.03
        // after roughly 28 ticks.
        shock *= 0.88f;

        if (age < throwTick) {
            calveAct();
            return;
        }

        if (!thrown) {
            thrown = true;
            // Launch from exactly where the rise ended, so the berg does not jump at the throw.
            launchAt = calvePos(throwTick);
            landAt   = landing();
            // Aim the flight at the landing point.
            Vec3 flat = new Vec3(landAt.x - launchAt.x, 0, landAt.z - launchAt.z);
            // A launch directly above the landing keeps the earlier direction instead of
            // normalising a zero vector.
            if (flat.lengthSqr() > 1.0e-6) flightFlat = flat.normalize();
            thrustSelf(0f);
            sound(launchAt, SoundEvents.BREEZE_SHOOT, 1.0f, 0.5f);
            sound(launchAt, SoundEvents.BREEZE_WHIRL, 0.85f, 1.2f);
            sound(launchAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.5f);
            sound(launchAt, SoundEvents.ANVIL_LAND, 0.55f, 1.9f);
            traumaNear(0.20f, 28);
        }

        if (age < landTick) {
            flightAct();
            return;
        }

        // The shatter fires once, on the first tick after landing.
        if (!broke) {
            shatter();
            return;
        }

        if (age < shatterEnd) {
            // Frost spreading out from the impact with the shock front.
            if (age % 3 == 0) {
                sound(landAt.add(jitter(3.0)), SoundEvents.POWDER_SNOW_STEP,
                        0.45f, 0.55f + rnd.nextFloat() * 0.3f);
            }
            if (age % 4 == 0) traumaNear(0.08f, 28);
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Radius grows linearly from the landing to full reach across the shatter window.
                double r = (double) (age - landTick) / (shatterEnd - landTick) * fieldReach();
                Vec3 at = MoveFxDraw.onFlatRing(new Vec3(landAt.x, feetY, landAt.z), (float) r, a);
                mote(at.add(0, 0.15, 0), new Vec3(0, 0.05, 0).add(jitter(0.020)),
                        14 + rnd.nextInt(8), 0.05f * scale, PALE_BLUE, RIME, -0.002f, 0.97f);
            }
            advanceChunks();
            return;
        }

        // Dwell: drips, creaks and rising rime until the effect ends.
        if (age % 6 == 0 && !chunks.isEmpty()) {
            Chunk c = chunks.get(rnd.nextInt(chunks.size()));
            sound(c.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.38f, 1.2f + rnd.nextFloat() * 0.5f);
        }
        if (age % 7 == 0) {
            sound(new Vec3(landAt.x, feetY, landAt.z), SoundEvents.GLASS_HIT, 0.30f, 0.7f + rnd.nextFloat() * 0.3f);
        }
        if (age % 5 == 0) {
            Vec3 at = MoveFxDraw.onFlatRing(new Vec3(landAt.x, feetY, landAt.z), (float)(1.5 + rnd.nextDouble() * 5.0), rnd.nextDouble() * Math.PI * 2);
            mote(at.add(0, 0.2, 0), new Vec3(0, 0.025, 0).add(jitter(0.012)), 20 + rnd.nextInt(10), 0.045f * scale, RIME, PALE_BLUE, 0.005f, 0.97f);
        }

        advanceChunks();
    }

    private Vec3 landing() {
        // Aims a little above the target's base rather than at its feet.
        Vec3 on = impactPoint.add(0, targetBox.getYsize() * 0.15, 0);
        // Keep the berg's centre above the ground by most of its height.
        return new Vec3(on.x, Math.max(feetY + bergY * 0.85, on.y), on.z);
    }

    /** Re-aims the landing at the current impact point until the berg has shattered. */
    @Override
    protected void onMissed() {
        // Once shattered, landAt is frozen so chunks, rings and the rim stay where the impact was.
        if (!broke) landAt = landing();
    }

    /** The berg rising out of the ground behind the user. */
    private void calveAct() {
        gatherSelf(0.85f);
        if (age == 1) {
            // Hold the user until just after the throw.
            channelSelf(throwTick + 3);
            sound(source, SoundEvents.DEEPSLATE_BREAK, 0.85f, 0.5f);
            sound(source, SoundEvents.PISTON_EXTEND, 0.7f, 0.5f);
            sound(source, SoundEvents.POWDER_SNOW_BREAK, 0.6f, 0.55f);
            traumaNear(0.10f, 26);
        }
        Vec3 at = calvePos(age);
        if (age % 3 == 0) {
            sound(at, SoundEvents.GLASS_HIT, 0.4f, 0.5f + age * 0.02f);
            sound(at, SoundEvents.STONE_FALL, 0.35f, 0.5f);
        }
        if (age % 5 == 0) traumaNear(0.05f, 24);
        if (age == throwTick - 3) {
            sound(at, SoundEvents.GLASS_BREAK, 0.7f, 0.5f);
            sound(at, SoundEvents.SNOW_BREAK, 0.6f, 0.6f);
        }
        // The rising berg spills dust and ice downward.
        for (int i = 0; i < 2; i++) {
            puff(at.add(jitter(bergX * 0.8)).subtract(0, bergY * 0.8, 0),
                    new Vec3(0, -0.04 - rnd.nextDouble() * 0.02, 0).add(jitter(0.015)),
                    26 + rnd.nextInt(10), 0.40f, 0.04f, MIST, 0.26f);
        }
        mote(at.add(jitter(bergX)), new Vec3(0, -0.05, 0).add(jitter(0.02)),
                14, 0.050f * scale, RIME, PALE_BLUE, 0.005f, 0.97f);
    }

    private void flightAct() {
        Vec3 at = bergPos(age);
        if (age % 3 == 0) {
            sound(at, SoundEvents.BREEZE_WHIRL, 0.45f, 0.55f + rnd.nextFloat() * 0.2f);
        }
        // Ice shed behind the berg in flight.
        for (int i = 0; i < 4; i++) {
            mote(at.add(jitter(bergX * 1.1)),
                    flightFlat.scale(-0.10).add(jitter(0.05)),
                    10 + rnd.nextInt(6), 0.060f * scale,
                    rnd.nextBoolean() ? FRACTURE : PALE_BLUE, GLACIER, 0.008f, 0.96f);
        }
        for (int i = 0; i < 2; i++) {
            puff(at.subtract(flightFlat.scale(bergX * 0.9)).add(jitter(0.5)),
                    flightFlat.scale(-0.04).add(0, -0.02, 0),
                    22 + rnd.nextInt(8), 0.40f, 0.05f, MIST, 0.24f);
        }
    }

    private void shatter() {
        broke = true;
        shock = 1.0f;
        // Covers a shatter reached without the throw step having set landAt.
        if (landAt == null) landAt = landing();

        strikeTarget(1.6f, React.RATTLE);
        traumaNear(0.75f, 42);

        sound(landAt, SoundEvents.GLASS_BREAK, 1.0f, 0.5f);
        sound(landAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
        sound(landAt, SoundEvents.ANVIL_LAND, 0.9f, 0.52f);
        sound(landAt, SoundEvents.DEEPSLATE_BREAK, 0.75f, 0.55f);
        sound(targetCenter, SoundEvents.PLAYER_HURT_FREEZE, 0.95f, 0.5f);
        sound(landAt, SoundEvents.SNOW_BREAK, 0.8f, 0.6f);

        for (int i = 0; i < CHUNKS; i++) {
            // Chunks are spread evenly around a circle with up to 0.4 rad of jitter, so they never
            // all fly one way.
            double a = i * (Math.PI * 2 / CHUNKS) + rnd.nextDouble() * 0.4;
            Chunk c = new Chunk();
            c.pos      = landAt.add(jitter(bergX * 0.4));
            c.prev     = c.pos;
            c.spinAxis = jitter(1.0).normalize();
            c.angle    = rnd.nextDouble() * Math.PI * 2;
            c.spin     = (rnd.nextDouble() - 0.5) * 0.34;
            c.born     = age;
            // The first ANCHORS chunks are held; mode takes 0, 1, 2 in order, one per station.
            if (i < ANCHORS) {
                // The first few are held at stations around the target.
                c.anchored = true;
                c.mode     = i;
                // Held chunks drift gently and are then pulled to their station each tick.
                c.vel      = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.04).add(0, 0.06 + rnd.nextDouble() * 0.05, 0);
                c.hx = (float)(bergX * (0.45 + rnd.nextDouble() * 0.10));
                c.hy = (float)(bergY * (0.45 + rnd.nextDouble() * 0.10));
                c.hz = (float)(bergZ * (0.45 + rnd.nextDouble() * 0.10));
            } else {
                // The rest fly outward, fall, land and settle.
                c.vel = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.22 + rnd.nextDouble() * 0.30)
                        .add(0, 0.18 + rnd.nextDouble() * 0.22, 0);
                c.hx = (float)(bergX * (0.22 + rnd.nextDouble() * 0.20));
                c.hy = (float)(bergY * (0.24 + rnd.nextDouble() * 0.22));
                c.hz = (float)(bergZ * (0.22 + rnd.nextDouble() * 0.20));
            }
            chunks.add(c);
        }

        // Burst of ice from the impact.
        for (int i = 0; i < 38; i++) {
            Vec3 out = jitter(1.0).normalize();
            mote(landAt, out.scale(0.26 + rnd.nextDouble() * 0.44).add(0, 0.20, 0),
                    18 + rnd.nextInt(14), 0.080f * scale,
                    rnd.nextBoolean() ? FRACTURE : PALE_BLUE, ICE_DEEP, 0.032f, 0.95f);
        }
        for (int i = 0; i < 14; i++) {
            puff(new Vec3(landAt.x, feetY, landAt.z).add(jitter(1.1)).add(0, 0.2, 0),
                    new Vec3(0, 0.07, 0).add(jitter(0.04)),
                    30 + rnd.nextInt(14), 0.52f, 0.07f, MIST, 0.34f);
        }
    }

    // ── Chunks ──

    /** Station for a held chunk around the target: behind it, ahead of it, or to its side. */
    private Vec3 anchorRest(Chunk c) {
        // Uses the original aim direction, not the corrected flight direction, so stations are
        // placed relative to the target's facing.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
        Vec3 side = flat.cross(UP);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : side.normalize();
        double x = targetCenter.x, z = targetCenter.z;
        if (c.mode == 0) {
            // Behind the target, resting on its floor.
            return new Vec3(x, targetBox.minY + c.hy, z).subtract(flat.scale(targetBox.getXsize() * 0.6));
        }
        if (c.mode == 1) {
            // Ahead of the target, at about two thirds of its height.
            return new Vec3(x, targetBox.minY + targetBox.getYsize() * 0.62, z).add(flat.scale(targetBox.getZsize() * 0.45));
        }
        // Low, to the target's side.
        return new Vec3(x, targetBox.minY + c.hy * 0.6, z).add(side.scale(targetBox.getXsize() * 0.3));
    }

    private void advanceChunks() {
        for (Chunk c : chunks) {
            c.prev = c.pos;
            if (c.anchored) {
                // Held chunks ease toward their station while their spin dies down.
                c.pos = c.pos.lerp(anchorRest(c), 0.30);
                c.angle += c.spin;
                c.spin  *= 0.82;
                continue;
            }
            if (c.resting) continue;

            // Gravity then drag each tick.
            c.vel = c.vel.add(0, -0.045, 0).scale(0.972);
            c.pos = c.pos.add(c.vel);
            c.angle += c.spin;
            // Loose chunks settle with their centre most of a half-height above the ground.
            double rest = feetY + c.hy * 0.9;
            if (c.pos.y <= rest) {
                c.pos = new Vec3(c.pos.x, rest, c.pos.z);
                // Slow enough: stop dead; otherwise bounce.
                if (c.vel.y > -0.10) {
                    c.resting = true;
                    c.vel = Vec3.ZERO;
                    c.spin = 0;
                    continue;
                }
                c.vel = new Vec3(c.vel.x * 0.5, -c.vel.y * 0.24, c.vel.z * 0.5);
                c.spin *= 0.45;
            }
        }
    }

    // ── Rendering ──

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawBergRim(b, cam, camLeft, camUp, t);
        drawChunkRims(b, cam, t);
        drawShock(b, cam, camLeft, camUp, t);
    }

    /** The berg's edges and trail until it lands, plus the shards tying it to the user while it rises. */
    private void drawBergRim(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (broke || t >= landTick) return;
        // Drawn at 15% size even while buried, so the berg is visible from the first tick.
        float grow = Math.max(0.15f, calved(t));   // never drawn below 15% size
        Vec3 at = bergPos(t);
        Vec3[] axes = bergAxes(tumble(t), bergX * grow, bergY * grow, bergZ * grow);
        Vec3[] p = corners(at, axes[0], axes[1], axes[2], BERG_CHIP);
        iceEdges(b, cam, p, EDGES.length, (float) (bergY * 0.055), PALE_BLUE, FRACTURE, 0.85f * fade);
        drawBergTrail(b, cam, camLeft, camUp, t);
        drawCage(b, cam, p, t);
    }

    /** Shards from the berg back to the user, thinning as the berg rises; gone before the throw. */
    private void drawCage(VertexConsumer b, Vec3 cam, Vec3[] p, float t) {
        // Stops a tick before the throw, just as the trail begins.
        if (t >= throwTick - 1) return;
        float left = 1.0f - calved(t);
        Vec3 root = userFeet().add(0, userSpan() * 0.75, 0);
        for (int i = 0; i < STREAMERS; i++) {
            // Even indices have bit 0 clear, so these are corners on the -u end.
            Vec3 from = p[i * 2];                       // corners on the berg's -u end
            Vec3 to   = root.add(aroundAim(i * 1.6).scale(userSpan() * 0.25));
            FxGeometry.shard(b, cam, to, from.lerp(to, 0.25 + 0.5 * left),
                    (float) (bergY * 0.10 * left), FRACTURE, PALE_BLUE, 0.80f * left * fade);
        }
    }

    /** Streamers following the berg from just before the throw onward. */
    private void drawBergTrail(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < throwTick - 1) return;
        Vec3 side = flightFlat.cross(UP);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : side.normalize();
        Vec3[] pts = new Vec3[TRAIL_POINTS];
        for (int s = 0; s < STREAMERS; s++) {
            double a = s * (Math.PI / 2.0) + t * 0.05;   // each offset around the berg, twisting over time
            Vec3 off = side.scale(Math.cos(a) * bergX * 0.5).add(UP.scale(Math.sin(a) * bergY * 0.7));
            for (int i = 0; i < TRAIL_POINTS; i++) {
                // Trail samples are clamped to the throw start so none reach back into the rise.
                float ts = Math.max(throwTick - 1f, t - i * 1.2f);
                pts[i] = bergPos(ts).add(off);
            }
            FxGeometry.ribbon(b, cam, camLeft, camUp, pts, (float) (bergY * 0.35), 0.05f,
                    PALE_BLUE, FRACTURE, 0.45f * fade, 0.0f);
        }
    }

    private void drawChunkRims(VertexConsumer b, Vec3 cam, float t) {
        if (chunks.isEmpty()) return;
        // Fraction of the tick between the last update and now; used to interpolate chunk motion.
        float partial = Math.max(0f, Math.min(1f, t - age));
        // 1 until dullStart, falling linearly to 0 at MOVE_END.
        float dull = Math.max(0f, 1f - Math.max(0f, t - dullStart) / (MOVE_END - dullStart));
        for (Chunk c : chunks) {
            // Chunks fade in over their first two ticks.
            float in = Math.min(1f, (t - c.born) / 2f);
            if (in <= 0f) continue;
            // Held chunks keep at least 75% of their colour.
            float lit = c.anchored ? Math.max(0.75f, dull) : dull;
            Vec3 at = c.prev.lerp(c.pos, partial);
            Vec3[] axes = bergAxes(c.spinAxis, c.angle + c.spin * partial, c.hx, c.hy, c.hz);
            Vec3[] p = corners(at, axes[0], axes[1], axes[2], CHUNK_CHIP);
            iceEdges(b, cam, p, c.anchored ? EDGES.length : 6, c.hy * 0.10f,
                    FxGeometry.lerpColor(DULL, PALE_BLUE, lit), FRACTURE,
                    (0.25f + 0.6f * lit) * in * fade);
        }
    }

    private void drawShock(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!broke || landAt == null) return;
        float k = Math.min(1f, Math.max(0f, (t - landTick) / (float) (shatterEnd - landTick)));

        // Ground rings expanding out to the shock reach.
        Vec3 g = new Vec3(landAt.x, feetY + 0.05, landAt.z);
        if (k < 1f) {
            float front = (float) (fieldReach() * k);
            FxGeometry.ring(b, cam, g.x, g.y + 0.02, g.z, Math.max(0.4f, front),
                    0.95f - 0.45f * k, FRACTURE, 0.7f * (1f - k) * fade, 44);
            FxGeometry.ring(b, cam, g.x, g.y, g.z, Math.max(0.3f, front * 0.75f), 0.5f,
                    PALE_BLUE, 0.52f * (1f - k) * fade, 36);
        }

        if (shock > 0.03f) {
            MoveFxDraw.camRing(b, cam, camLeft, camUp, landAt, (float) (bergX * (0.9 + (1f - shock) * 5.0)),
                    0.35f, FRACTURE, 0.6f * shock * fade, 32);
            // A ghost of the berg swelling out from the impact as the shock fades.
            float burst = 1f + (1f - shock) * 1.9f;
            // Continues from the landing orientation and turns further as the shock fades.
            Vec3[] axes = bergAxes(tumble(landTick) + (1f - shock) * 0.8, bergX * burst, bergY * burst, bergZ * burst);
            Vec3[] p = corners(landAt, axes[0], axes[1], axes[2], BERG_CHIP);
            iceEdges(b, cam, p, EDGES.length, (float) (bergY * 0.08 * shock), FRACTURE, PALE_BLUE, 0.7f * shock * fade);

            FxGeometry.starBurst(b, cam, camLeft, camUp, landAt.x, landAt.y, landAt.z, 0.28f,
                    0.09f, 7, PALE_BLUE, FRACTURE, 0.28f * shock * fade, t * 0.2f);
        }

        // Lingering rime ring, fading out by the end of the move.
        float cool = Math.max(0f, 1f - Math.max(0f, t - shatterEnd) / (MOVE_END - shatterEnd));
        if (cool > 0.02f) {
            // Ring covers at least a quarter of the reach, and is skipped under half a block.
            float band = (float) (fieldReach() * Math.max(k, 0.25f));
            if (band >= 0.5f)
                FxGeometry.ring(b, cam, g.x, g.y - 0.02, g.z, band, 1.4f, RIME, 0.30f * cool * fade, 40);
        }
    }

    // ── The dark pass ──

    /** Solid ice bodies: the berg until it lands, the broken rim, and the chunks. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skips the whole pass once the effect has all but faded.
        if (fade <= 0.02f) return;
        // The berg's body until it lands.
        if (!broke && t < landTick) {
            float grow = Math.max(0.15f, calved(t));
            Vec3 at = bergPos(t);
            Vec3[] axes = bergAxes(tumble(t), bergX * grow, bergY * grow, bergZ * grow);
            iceBody(fog, cam, corners(at, axes[0], axes[1], axes[2], BERG_CHIP),
                    GLACIER, SHADOW, 0.95f * fade);
        }

        drawBrokenRim(fog, cam, t);

        if (chunks.isEmpty()) return;

        float partial = Math.max(0f, Math.min(1f, t - age));
        float dull = Math.max(0f, 1f - Math.max(0f, t - dullStart) / (MOVE_END - dullStart));
        int light = FxGeometry.lerpColor(DULL, GLACIER, dull);
        int anchorLight = FxGeometry.lerpColor(DULL, GLACIER, Math.max(0.75f, dull));

        for (Chunk c : chunks) {
            float in = Math.min(1f, (t - c.born) / 2f);
            if (in <= 0f) continue;
            // Loose and held chunks alike stop drawing 58 ticks after they are born.
            if (t - c.born > CHUNK_LIFE + 24) continue;   // stop drawing chunks long past their life

            Vec3 at = c.prev.lerp(c.pos, partial);
            Vec3[] axes = bergAxes(c.spinAxis, c.angle + c.spin * partial, c.hx, c.hy, c.hz);
            iceBody(fog, cam, corners(at, axes[0], axes[1], axes[2], CHUNK_CHIP),
                    c.anchored ? anchorLight : light, SHADOW, 0.92f * in * fade);
        }
    }

    /** A jagged ring of ice rising around the impact point after the shatter. */
    private void drawBrokenRim(VertexConsumer fog, Vec3 cam, float t) {
        if (!broke || landAt == null) return;
        // Teeth rise over the four ticks after landing.
        float open = Math.min(1f, (t - landTick) / 4f);
        if (open <= 0f) return;
        float dull = Math.max(0f, 1f - Math.max(0f, t - dullStart) / (MOVE_END - dullStart));
        // Rim keeps at least 20% of its opacity when fully dulled.
        float a = 0.9f * Math.max(0.2f, dull) * fade;
        Vec3 c = new Vec3(landAt.x, feetY, landAt.z);
        float r = (float) (bergX * 2.2);
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            double a0 = i * (Math.PI * 2 / RIM_SEGMENTS);
            double a1 = (i + 1) * (Math.PI * 2 / RIM_SEGMENTS);
            Vec3 rim0 = MoveFxDraw.onFlatRing(c, r, a0), rim1 = MoveFxDraw.onFlatRing(c, r, a1);
            float h = (i % 2 == 0 ? 0.6f : 0.25f) * open;   // alternating tall and short teeth
            // Tips lean outward by 45% of their height, so the teeth flare away from the impact.
            Vec3 o0 = new Vec3(Math.cos(a0), 0, Math.sin(a0)).scale(h * 0.45);
            Vec3 o1 = new Vec3(Math.cos(a1), 0, Math.sin(a1)).scale(h * 0.45);
            Vec3 t0 = rim0.add(o0).add(0, h, 0), t1 = rim1.add(o1).add(0, h, 0);
            FxGeometry.quadShaded(fog, cam,
                    rim0.x, rim0.y, rim0.z, SHADOW, a,
                    rim1.x, rim1.y, rim1.z, SHADOW, a,
                    t1.x, t1.y, t1.z, GLACIER, a * 0.85f,
                    t0.x, t0.y, t0.z, GLACIER, a * 0.85f);
        }
    }

}
