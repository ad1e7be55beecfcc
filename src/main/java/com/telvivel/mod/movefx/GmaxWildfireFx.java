/*
 * Plays a timed fire attack: per-tick logic in onTick spawns sounds, particles and three lists of
 * live state, and the render methods draw from those lists plus pure functions of time (wings,
 * sweep, lake). Wings open over the first twelve ticks, sweep back from tick 13, and fling runs
 * once at tick 15, filling balls with nine scattered and three body-bound fireballs. Each tick
 * moves the balls and lands any that are due; land turns a ball into a Flash and a Pool. Later a
 * lake of fire grows over hearth and fades out by the end tick. hearth is re-read every tick, so
 * the lake and the later landing spots follow the target.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Wildfire: flame wings unfurl behind the user and fling {@value #FIREBALLS}
 * fireballs along high arcs. Most scatter over the ground around the target;
 * the last {@value #BODY_BALLS} strike the target itself, the final one with a
 * scorch. Landing sites leave burning pools, and a lake of fire later spreads
 * over the target spot until the effect ends.
 */
final class GmaxWildfireFx extends AbstractMoveFx {

    /**
     * Flame shades run from white-hot down to ember; SOOT and SOOT_PALE tint smoke puffs, and CHAR
     * is used only for the dark rings drawn by renderDark.
     */
    private static final int WHITE_HOT = 0xFFFFF6DC;
    private static final int GOLD = 0xFFFFC23A;
    private static final int ORANGE = 0xFFFF7A18;
    private static final int CRIMSON = 0xFFD02408;
    private static final int EMBER = 0xFF7C1203;
    private static final int SOOT = 0xFF221C18;
    private static final int SOOT_PALE = 0xFF4A4038;
    private static final int CHAR = 0xFF130E0B;

    /** Last tick of the wing unfurl wind-up. */
    private static final int UNFURL_END = 12;
    /**
     * Tick 13: the wind ring, thrust and sound burst fire here, and sweep() starts rising from
     * zero.
     */
    private static final int SWEEP_TICK = UNFURL_END + 1;
    /** Ticks the wings take to sweep from dormant into striking pose. */
    private static final int SWEEP_TICKS = 6;
    /** Tick the fireballs are flung. */
    private static final int FLING_TICK = SWEEP_TICK + 2;
    /** Life of the shock ring at unfurl. */
    private static final int WIND_RING_TICKS = 16;

    // ---- the shot ----
    private static final int FIREBALLS = 12;
    /** Landings striking the body itself, not just the floor. */
    private static final int BODY_BALLS = 3;
    /**
     * Scattered ball i is born at FLING_TICK + i, so the nine scattered balls launch on ticks 15
     * to 23.
     */
    private static final int BALL_STAGGER = 1;
    /** Ticks between body-ball launches. */
    private static final int BODY_BALL_SPACING = 6;
    /**
     * Flight time is 6 ticks plus 0.55 per horizontal block, truncated: a 10-block throw takes 6 +
     * 5 = 11 ticks.
     */
    private static final int BALL_FLIGHT_BASE = 6;
    private static final double BALL_FLIGHT_PER_BLOCK = 0.55;
    // ---- impact ----
    private static final int FLASH_LIFE = 12;
    // ---- wings ----
    /** Tick the wings start to fade away. */
    private static final int WING_FADE_START = 44;
    /**
     * Openness falls linearly from 1 at tick 44 to 0 at tick 66.
     */
    private static final int WING_FADE_TICKS = 22;
    // ---- the lake of fire ----
    /** Latest tick the lake of fire starts forming. */
    private static final int LAKE_TICK = 50;
    /**
     * The lake ramps in over 18 ticks from lakeTick and ramps out over the last 10 ticks before
     * endTick; SMOKE_END caps when lake smoke and sound stop.
     */
    private static final int LAKE_GROW = 18;
    private static final int LAKE_OUT = 10;
    private static final int SMOKE_END = 84;

    // ---- wing and ground geometry ----
    private static final int BONE_POINTS = 9;
    /**
     * Counts of sampled points or drawn pieces per wing, ball, pool and lake; changing them alters
     * only mesh density, not timing.
     */
    private static final int WING_TONGUES = 12;
    private static final int WING_INNER_TONGUES = 8;
    private static final int WING_PRIMARIES = 6;
    private static final int VANE_POINTS = 4;
    private static final int CRATER_QUILLS = 6;
    private static final int POOL_SIDES = 8;
    private static final int POOL_LICKS = 2;
    /**
     * At most six pools live at once; land drops the oldest beyond this.
     */
    private static final int LIVE_POOLS = 6;
    private static final int LAKE_SIDES = 26;
    private static final int LAKE_LICKS = 22;
    private static final int POOL_GROW_TICKS = 6;
    private static final int SCORCH_SEGMENTS = 24;

    /**
     * One flung ball: it flies from the wing tip (from) to a ground spot or the impact point (to)
     * between ticks born and lands; strike is 0 for scattered balls, 0.8 for the first two body
     * balls and 1.5 for the last.
     */
    private static final class Fireball {
        Vec3 from;
        Vec3 to;
        int born;
        int lands;
        boolean onBody;
        float radius;
        float flick;
        float strike;
    }

    /**
     * A burning patch left by a landing; its drawn size comes from poolRadius, which grows it in
     * and swells it as the lake forms.
     */
    private static final class Pool {
        Vec3 at;
        float radius;
        int born;
        float flick;
    }

    /**
     * A short-lived impact burst, removed FLASH_LIFE ticks after born; power scales only the
     * ground-splash drawing.
     */
    private static final class Flash {
        Vec3 at;
        int born;
        float power;
        /** Ball heading at landing; body flashes fall back to {@code dir} when null. */
        Vec3 head;
        boolean onBody;
    }

    /**
     * onTick, fling and land change these lists; the render methods only read them.
     */
    private final List<Fireball> balls = new ArrayList<>();
    private final List<Pool> pools = new ArrayList<>();
    private final List<Flash> flashes = new ArrayList<>();

    /**
     * Horizontal unit vector from the user's feet toward the target's ground spot; it falls back
     * to +X when the user stands on that spot and the direction would be undefined.
     */
    private final Vec3 aimFlat;
    /**
     * aimFlat turned a quarter circle in the horizontal plane; side +1 and -1 place the two wings
     * on either side.
     */
    private final Vec3 lateral;
    /**
     * Every floor-level position, including the user's feet, is measured from the bottom of the
     * target's box.
     */
    private final double groundY;
    /**
     * Both are floored at 1 so small targets still get visible feathers, flashes and pools.
     */
    private final double bodyW, bodyH;
    /**
     * Radius the scattered balls land within: bodyW 1 gives 6.2 blocks, bodyW 3 gives 10.6.
     */
    private final double scatterReach;
    /**
     * bodyW 1 gives a 4-block lake, bodyW 2 gives 5.
     */
    private final double lakeRadius;
    /**
     * lakeTick is clamped to 25..50 and smokeEnd to at least 6 ticks after it; duration 100 gives
     * 50 and 84, duration 40 gives 25 and 34.
     */
    private final int lakeTick, smokeEnd, endTick;

    /**
     * Target's ground spot; re-read at the start of each onTick, so the lake and later scatter
     * landings follow a moving target.
     */
    private Vec3 hearth;
    /**
     * Negative until the sweep tick, which keeps renderWindRing silent before then.
     */
    private int windRingBorn = -1;
    /**
     * Keeps fling to a single call.
     */
    private boolean flung;

    GmaxWildfireFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        // Both ends are at groundY, so the run is horizontal apart from rounding.
        Vec3 run = ground().subtract(new Vec3(source.x, groundY, source.z));
        Vec3 flat = new Vec3(run.x, 0, run.z);
        this.aimFlat = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        this.lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        // Scatter reaches well beyond the target's body.
        this.scatterReach = Math.max(5.0, bodyW * 2.2 + 4.0);
        this.lakeRadius = Math.max(4.0, bodyW * 2.5);
        this.endTick = duration;
        this.lakeTick = Math.max(25, Math.min(LAKE_TICK, endTick - 20));
        this.smokeEnd = Math.max(lakeTick + 6, Math.min(SMOKE_END, endTick - 6));
        this.hearth = ground();
    }

    // ---- the wings ----

    private Vec3 userFeet() {
        // The user's position dropped to the target's floor height.
        return new Vec3(source.x, groundY, source.z);
    }

    private double userHeight() {
        // Source height above the floor plus half a block, at least 2: a source 1.6 above the
        // floor gives 2.1.
        return Math.max(2.0, source.y - groundY + 0.5);
    }

    private double wingSpan() {
        // At least 8 blocks; a height of 5 gives 9.5.
        return Math.max(8.0, userHeight() * 1.9);
    }

    /** Wing openness 0..1: unfolds, holds, then fades away. */
    private float wings(float t) {
        if (t < 1) {
            return 0f;
        }
        if (t < UNFURL_END) {
            return (t - 1f) / (UNFURL_END - 1f);
        }
        if (t < WING_FADE_START) {
            return 1f;
        }
        return Math.max(0f, 1f - (t - WING_FADE_START) / WING_FADE_TICKS);
    }

    /** Sweep 0..1: wings swing back and down after the unfurl. */
    private float sweep(float t) {
        if (t < SWEEP_TICK) {
            return 0f;
        }
        return Math.min(1f, (t - SWEEP_TICK) / (float) SWEEP_TICKS);
    }

    /** Bone line one wing follows — shoulder root to outer tip. */
    private Vec3[] bone(int side, float t) {
        float swept = sweep(t);
        float open = Math.max(0.12f, wings(t));
        double uh = userHeight();
        double span = wingSpan() * open;
        Vec3 shoulder = userFeet().add(0, uh * 0.72, 0)
                .add(lateral.scale(side * Math.max(0.6, uh * 0.22)));
        Vec3 back = aimFlat.scale(-1); // swept wings trail away from the target
        Vec3[] pts = new Vec3[BONE_POINTS];
        for (int k = 0; k < BONE_POINTS; k++) {
            // u runs 0..1 along the bone; with 9 points, k = 4 gives u = 0.5.
            double u = k / (double) (BONE_POINTS - 1);
            // Points spread sideways from 15% of the span at the shoulder to the full span at the
            // tip.
            double outward = span * (0.15 + 0.85 * u);
            // Lift peaks near u 0.8; at the tip it is about half the span while unswept, and the
            // factor turns negative past a sweep of about 0.65, so the swept wing droops below the
            // shoulder.
            double rise = span * 0.55 * Math.sin(u * Math.PI * 0.62) * (1.0 - 1.55 * swept);
            // Drift pulls points back away from the target, growing with u squared and with the
            // sweep.
            double drift = span * (0.22 * u * u + 0.45 * swept * u);
            // A gentle 5%-of-span flap that vanishes once the wings are fully swept.
            double flap = Math.sin(t * 0.34 + u * 2.2) * span * 0.05 * (1f - swept);
            Vec3 at = shoulder.add(lateral.scale(side * outward))
                    .add(back.scale(drift))
                    .add(0, rise + flap, 0);
            // Bones never break the floor line.
            pts[k] = at.y < groundY + 0.5 ? new Vec3(at.x, groundY + 0.5, at.z) : at;
        }
        return pts;
    }

    /**
     * Piecewise-linear point along the bone at fraction u, clamped to 0..1; with 9 points u 0.5
     * lands exactly on pts[4] and u 1 on pts[8]. Needs at least two points.
     */
    private static Vec3 onPath(Vec3[] pts, double u) {
        double f = Math.max(0, Math.min(1, u)) * (pts.length - 1);
        int i = Math.min(pts.length - 2, (int) f);
        return pts[i].lerp(pts[i + 1], f - i);
    }

    // ---- ball arcs ----

    private float ballFlight(Fireball f, float t) {
        // Flight fraction clamped to 0..1; lands is always at least 6 ticks after born, so the
        // divisor is never zero.
        return Math.max(0f, Math.min(1f, (t - f.born) / (float) (f.lands - f.born)));
    }

    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * A straight line between the ends, including any height change, plus a sine hump whose peak
     * is 0.8 body heights plus 0.42 per block: bodyH 2 over 10 blocks peaks 5.8 above the line at
     * mid-flight.
     */
    private Vec3 ballAt(Fireball f, float t) {
        float u = ballFlight(f, t);
        double lift = (bodyH * 0.8 + flatDist(f.from, f.to) * 0.42) * Math.sin(u * Math.PI);
        return f.from.lerp(f.to, u).add(0, lift, 0);
    }

    /**
     * Direction by a central difference over 0.6 ticks each way, the early sample clamped at born;
     * once both samples clamp at the landing point the difference is zero and aimFlat is used.
     */
    private Vec3 ballHeading(Fireball f, float t) {
        Vec3 a = ballAt(f, Math.max(f.born, t - 0.6f));
        Vec3 b = ballAt(f, t + 0.6f);
        Vec3 d = b.subtract(a);
        return d.lengthSqr() < 1.0e-6 ? aimFlat : d.normalize();
    }

    /**
     * Unit vector perpendicular to axis; the reference switches to X when axis is nearly vertical
     * so the cross product does not shrink toward zero.
     */
    private static Vec3 perp(Vec3 axis) {
        Vec3 ref = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 p = axis.cross(ref);
        return p.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : p.normalize();
    }

    /**
     * With lakeTick 50 and endTick 100: t 59 gives 0.5 from the ramp-in, t 95 gives 0.5 from the
     * ramp-out, and t 100 or later gives 0.
     */
    private float lake(float t) {
        if (t < lakeTick) {
            return 0f;
        }
        float grown = Math.min(1f, (t - lakeTick) / (float) LAKE_GROW);
        float out = Math.min(1f, Math.max(0f, (endTick - t) / (float) LAKE_OUT));
        return grown * out;
    }

    /**
     * Grows in over six ticks, then swells up to 1.55 times as the lake reaches full; before born
     * it is negative, which callers skip.
     */
    private float poolRadius(Pool p, float t) {
        float grown = Math.min(1f, (t - p.born) / (float) POOL_GROW_TICKS);
        return p.radius * grown * (1f + 0.55f * lake(t));
    }

    @Override
    protected void onTick() {
        // Refreshed first so every step below, including fling, uses this tick's ground spot.
        hearth = ground();
        // Opening cue, played on the first tick only.
        if (age == 1) {
            channelSelf(SWEEP_TICK);
            sound(source, SoundEvents.FIRECHARGE_USE, 1.0f, 0.4f);
            sound(source, SoundEvents.BLAZE_SHOOT, 1.0f, 0.45f);
            sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.9f, 0.4f);
            traumaNear(0.20f, 30f);
        }
        // Runs through tick 12: fire sounds every third tick, a crackle on ticks 2, 7 and 12, four
        // motes each tick and smoke on even ticks.
        if (age <= UNFURL_END) {
            // Wings unfurl: motes rise off the bones, smoke gathers overhead.
            braceSelf(0.6f);
            if (age % 3 == 0) {
                sound(source, SoundEvents.FIRE_AMBIENT, 0.9f, 0.45f + rnd.nextFloat() * 0.2f);
            }
            if (age % 5 == 2) {
                sound(source, SoundEvents.CAMPFIRE_CRACKLE, 0.8f, 0.5f + rnd.nextFloat() * 0.3f);
            }
            for (int i = 0; i < 4; i++) {
                int side = rnd.nextBoolean() ? 1 : -1;
                // Motes start at a random point from 20% to the tip of a random wing, then are
                // dropped by up to a quarter span so they fill the space under the bone.
                Vec3 on = onPath(bone(side, age), 0.2 + rnd.nextDouble() * 0.8);
                mote(on.subtract(0, rnd.nextDouble() * wingSpan() * 0.25, 0),
                        new Vec3(0, 0.16 + rnd.nextDouble() * 0.12, 0).add(jitter(0.05)),
                        16 + rnd.nextInt(10), 0.09f, rnd.nextBoolean() ? GOLD : WHITE_HOT,
                        ORANGE, -0.004f, 0.96f);
            }
            if (age % 2 == 0) {
                puff(userFeet().add(jitter(wingSpan() * 0.2)).add(0, userHeight() * 0.9, 0),
                        new Vec3(0, 0.10, 0).add(jitter(0.04)), 26 + rnd.nextInt(12),
                        0.45f, 0.06f, SOOT, 0.28f);
            }
        }
        if (age == SWEEP_TICK) {
            // The unfurl: wind ring, thrust, and a burst of sparks and smoke
            // at the user's feet.
            windRingBorn = age;
            // windRingBorn set here makes renderWindRing draw for WIND_RING_TICKS from this tick.
            thrustSelf(0.0f);
            sound(userFeet(), SoundEvents.ENDER_DRAGON_FLAP, 1.0f, 0.45f);
            sound(userFeet(), SoundEvents.BREEZE_SHOOT, 1.0f, 0.5f);
            sound(userFeet(), SoundEvents.FIRECHARGE_USE, 1.0f, 0.35f);
            traumaNear(0.35f, 34f);
            // Thirty sparks burst outward in random horizontal directions from a ring at the feet.
            for (int i = 0; i < 30; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(userFeet().add(out.scale(bodyW * 0.6)).add(0, 0.3, 0),
                        out.scale(0.3 + rnd.nextDouble() * 0.3)
                                .add(0, 0.10 + rnd.nextDouble() * 0.14, 0),
                        18 + rnd.nextInt(12), 0.11f, rnd.nextInt(3) == 0 ? WHITE_HOT : GOLD,
                        ORANGE, 0.012f, 0.96f);
            }
            for (int i = 0; i < 8; i++) {
                puff(userFeet().add(jitter(1.2)).add(0, 0.4, 0),
                        jitter(0.07).add(0, 0.05, 0), 30 + rnd.nextInt(14), 0.5f, 0.07f, SOOT, 0.30f);
            }
        }
        // Ball trails and landings below run on this same tick, so the first scattered ball, born
        // at FLING_TICK, already trails now.
        if (age == FLING_TICK && !flung) {
            flung = true;
            fling();
            sound(source, SoundEvents.BLAZE_SHOOT, 1.0f, 0.55f);
            sound(source, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.0f, 0.5f);
            sound(source, SoundEvents.RAVAGER_ROAR, 0.6f, 0.45f);
        }

        // Flight: sparks and smoke trail each ball; landing spawns its flash and pool.
        Iterator<Fireball> it = balls.iterator();
        while (it.hasNext()) {
            Fireball f = it.next();
            // Body balls are created at the fling but stay idle here until their later birth
            // ticks.
            if (age < f.born) {
                continue;
            }
            if (f.onBody) {
                // Only the end point moves; the flight time fixed at launch stays the same.
                f.to = impactPoint; // a moving target drags the strike with it
            }
            Vec3 at = ballAt(f, age);
            // Trails are spawned on even ticks only, pointing back along the heading.
            if (age % 2 == 0) {
                mote(at.add(jitter(f.radius * 0.6)), ballHeading(f, age).scale(-0.14)
                                .add(jitter(0.05)), 12 + rnd.nextInt(8), 0.09f,
                        rnd.nextBoolean() ? GOLD : ORANGE, CRIMSON, 0.006f, 0.96f);
                puff(at.add(jitter(0.3)), ballHeading(f, age).scale(-0.05).add(0, 0.02, 0),
                        20 + rnd.nextInt(10), 0.38f, 0.05f, SOOT, 0.26f);
            }
            // land runs before removal, so each ball produces exactly one flash and one pool.
            if (age >= f.lands) {
                land(f);
                it.remove();
            }
        }

        // A flash born on tick b is dropped on tick b + 13.
        flashes.removeIf(fl -> age - fl.born > FLASH_LIFE);

        // Lake of fire: crackle, embers and smoke across the lake.
        if (age >= lakeTick && age < smokeEnd) {
            if (age == lakeTick) {
                sound(hearth, SoundEvents.LAVA_AMBIENT, 1.0f, 0.4f);
                sound(hearth, SoundEvents.FIRE_AMBIENT, 1.0f, 0.4f);
                sound(hearth, SoundEvents.RAVAGER_ROAR, 0.55f, 0.35f);
            }
            if (age % 3 == 0) {
                sound(lakeSpot(), SoundEvents.FIRE_AMBIENT, 0.8f, 0.4f + rnd.nextFloat() * 0.2f);
            }
            if (age % 7 == 0) {
                sound(lakeSpot(), SoundEvents.CAMPFIRE_CRACKLE, 0.9f,
                        0.6f + rnd.nextFloat() * 0.4f);
            }
            if (age % 11 == 0) {
                sound(hearth, SoundEvents.LAVA_POP, 0.7f, 0.5f + rnd.nextFloat() * 0.3f);
            }
            // Two embers a tick rise from random points spread evenly across the lake disc.
            for (int i = 0; i < 2; i++) {
                Vec3 at = lakeSpot();
                mote(at, new Vec3(0, 0.08 + rnd.nextDouble() * 0.06, 0).add(jitter(0.03)),
                        20 + rnd.nextInt(14), 0.08f, ORANGE, CRIMSON, -0.003f, 0.96f);
            }
            if (age % 2 == 0) {
                puff(lakeSpot().add(0, 0.7, 0), new Vec3(0, 0.09, 0).add(jitter(0.05)),
                        40 + rnd.nextInt(20), 0.75f, 0.08f,
                        FxGeometry.lerpColor(SOOT, SOOT_PALE, rnd.nextFloat()), 0.34f);
            }
        }
        // One closing sound on the tick the lake smoke stops.
        if (age == smokeEnd) {
            sound(hearth, SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.6f);
        }
    }

    /**
     * Launches every fireball from the wing tips, alternating sides. The
     * scattered ones land around the target one tick apart; the last few are
     * launched later and strike the body.
     */
    private void fling() {
        // Aim direction as an angle in the horizontal plane, so landings can fan around it.
        double base = Math.atan2(aimFlat.z, aimFlat.x);
        for (int i = 0; i < FIREBALLS; i++) {
            Fireball f = new Fireball();
            // Even indices launch from the +1 wing and odd ones from the -1 wing.
            int side = (i % 2 == 0) ? 1 : -1;
            // From the bone tip as it stands on the fling tick, scattered by up to half a block.
            f.from = onPath(bone(side, age), 1.0).add(jitter(0.5));
            // The last three strike the body; the final one scorches.
            f.onBody = i >= FIREBALLS - BODY_BALLS;
            // bodyW 1 gives radius 0.5 for body balls and 0.32 for scattered ones; land scales
            // this into pool size.
            f.radius = (float) (bodyW * (f.onBody ? 0.50 : 0.32));
            f.flick = rnd.nextFloat() * 6.2f;
            // Only index 11, the final ball, gets 1.5, which land turns into a scorch.
            f.strike = !f.onBody ? 0f : ((i == FIREBALLS - 1) ? 1.5f : 0.8f);
            if (f.onBody) {
                // Indices 9, 10 and 11 are born on ticks 24, 30 and 36.
                f.born = FLING_TICK + 9 + (i - (FIREBALLS - BODY_BALLS)) * BODY_BALL_SPACING;
                f.to = impactPoint;
            } else {
                f.born = FLING_TICK + i * BALL_STAGGER;
                double a = base + (rnd.nextDouble() - 0.5) * Math.PI; // half-circle fanned around the aim
                // Landing distance runs from 30% to 120% of scatterReach: 1.86 to 7.44 blocks for
                // bodyW 1.
                double r = (0.3 + rnd.nextDouble() * 0.9) * scatterReach;
                // Scattered spots are fixed relative to hearth as it was at the fling and keep
                // hearth's height.
                f.to = hearth.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            }
            // A body ball born on tick 36 that starts 12 blocks away lands on tick 36 + 6 + 6 =
            // 48.
            f.lands = f.born + BALL_FLIGHT_BASE
                    + (int) (flatDist(f.from, f.to) * BALL_FLIGHT_PER_BLOCK);
            balls.add(f);
        }
    }

    /**
     * Lands a fireball: an impact flash, a burning pool, a strike on the target
     * for body balls (the strongest one scorches, the others snap), plus sound,
     * trauma, sparks and smoke.
     */
    private void land(Fireball f) {
        // The landing point dropped to just above the floor.
        Vec3 floor = new Vec3(f.to.x, groundY + 0.06, f.to.z);
        // Body hits burst at the target's impact point; ground hits burst on the floor.
        Vec3 at = f.onBody ? impactPoint : floor;
        Flash fl = new Flash();
        fl.at = at;
        fl.born = age;
        fl.power = f.onBody ? 1.4f : 0.8f;
        // Heading at landing, later used to orient the opening quill arms of a body flash.
        fl.head = ballHeading(f, age);
        fl.onBody = f.onBody;
        flashes.add(fl);
        Pool p = new Pool();
        // Body-ball pools form under the target's ground spot, not at the impact point.
        p.at = f.onBody ? new Vec3(hearth.x, groundY + 0.06, hearth.z) : floor;
        // bodyW 1 gives a 1.6 pool radius for a body ball and 0.832 for a scattered one.
        p.radius = f.radius * (f.onBody ? 3.2f : 2.6f);
        p.born = age;
        p.flick = f.flick;
        pools.add(p);
        // Pools are appended, so index 0 is always the oldest; of the twelve landings only the
        // last six pools remain.
        while (pools.size() > LIVE_POOLS) {
            pools.remove(0);
        }
        if (f.strike > 0) {
            // 1.5 passes the 1.4 threshold and scorches; 0.8 snaps.
            strikeTarget(f.strike, f.strike >= 1.4f ? React.SCORCH : React.SNAP);
            if (f.strike >= 1.4f) {
                traumaNear(0.8f, 42f);
                sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.4f);
                sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.7f);
                sound(at, SoundEvents.FIRECHARGE_USE, 1.0f, 0.3f);
                sound(at, SoundEvents.RAVAGER_ROAR, 0.8f, 0.4f);
            } else {
                traumaNear(0.35f, 34f);
                sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.7f + rnd.nextFloat() * 0.2f);
                sound(at, SoundEvents.FIRECHARGE_USE, 0.8f, 0.45f);
            }
        } else {
            traumaNear(0.16f, 30f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.8f + rnd.nextFloat() * 0.3f);
            sound(at, SoundEvents.FIRECHARGE_USE, 0.7f, 0.5f + rnd.nextFloat() * 0.2f);
            sound(at, SoundEvents.LAVA_POP, 0.7f, 0.6f + rnd.nextFloat() * 0.3f);
        }
        // Sparks start on a ring at 60% of the ball radius and fly out and up; body hits throw 30
        // and ground hits 16.
        int sparks = f.onBody ? 30 : 16;
        for (int i = 0; i < sparks; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(at.add(out.scale(f.radius * 0.6)).add(0, 0.2, 0),
                    out.scale(0.2 + rnd.nextDouble() * 0.35)
                            .add(0, 0.2 + rnd.nextDouble() * 0.25, 0),
                    18 + rnd.nextInt(14), 0.11f, rnd.nextInt(3) == 0 ? WHITE_HOT : GOLD,
                    CRIMSON, 0.03f, 0.96f);
        }
        for (int i = 0; i < (f.onBody ? 10 : 5); i++) {
            puff(at.add(jitter(0.6)).add(0, 0.3, 0), new Vec3(0, 0.10, 0).add(jitter(0.05)),
                    32 + rnd.nextInt(16), 0.55f, 0.07f, SOOT, 0.36f);
        }
    }

    /**
     * Random floor point inside the lake radius; the square root spreads points evenly over the
     * disc's area instead of bunching them at the centre.
     */
    private Vec3 lakeSpot() {
        double a = rnd.nextDouble() * Math.PI * 2;
        double r = Math.sqrt(rnd.nextDouble()) * lakeRadius;
        return new Vec3(hearth.x + Math.cos(a) * r, groundY + 0.07, hearth.z + Math.sin(a) * r);
    }

    // ---- rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Each call reads state or time on its own; none depends on another having drawn first.
        renderWings(buffer, cam, camLeft, camUp, t);
        renderWindRing(buffer, cam, t);
        renderBalls(buffer, cam, camLeft, camUp, t);
        renderFlashes(buffer, cam, camLeft, camUp, t);
        renderPools(buffer, cam, camLeft, camUp, t);
        renderLake(buffer, cam, camLeft, camUp, t);
    }

    /** Flame wings: layered bone ribbons with flame feathers hanging from them. */
    private void renderWings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float open = wings(t);
        // Skips all wing geometry when nearly closed, before the unfurl and after the fade.
        if (open <= 0.02f) {
            return;
        }
        float swept = sweep(t);
        float alpha = open * fade;
        double span = wingSpan();
        // Inner quills and long primaries are drawn only when more than half open, about t 6.5 to
        // t 55.
        boolean full = open > 0.5f;
        for (int side = -1; side <= 1; side += 2) {
            Vec3[] pts = bone(side, t);
            // Wide dim glow along the bone.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (span * 0.13),
                    (float) (span * 0.035), EMBER, CRIMSON, 0.30f * alpha, 0.18f * alpha);
            // Core band.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (span * 0.075),
                    (float) (span * 0.018), CRIMSON, GOLD, 0.75f * alpha, 0.55f * alpha);
            // Thin hot centre line.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (span * 0.022),
                    (float) (span * 0.006), GOLD, WHITE_HOT, 0.9f * alpha, 0.7f * alpha);

            // Flame feathers hanging along the bone.
            Vec3 hang = featherHang(swept);
            for (int i = 0; i < WING_TONGUES; i++) {
                // Twelve feathers spread from 14% of the bone to its tip.
                double u = 0.14 + 0.86 * i / (double) (WING_TONGUES - 1);
                Vec3 at = onPath(pts, u);
                // Feather length is 0.28 span at the ends and peaks at 0.45 span mid-bone; a span
                // of 8 gives 2.24 to 3.6.
                float want = (float) (span * (0.28 + 0.17 * Math.sin(u * Math.PI)));
                feather(buffer, cam, camLeft, camUp, at, hang, want, (float) (span * 0.06),
                        open, alpha, (float) (t * 0.5 + i * 1.7 + side));
            }
            if (full) {
                // Inner quills, offset toward the body...
                for (int i = 0; i < WING_INNER_TONGUES; i++) {
                    double u = 0.18 + 0.78 * i / (double) (WING_INNER_TONGUES - 1);
                    // Shifted back toward the body's centre line along lateral.
                    Vec3 at = onPath(pts, u).subtract(lateral.scale(side * span * 0.08));
                    float want = (float) (span * (0.28 + 0.17 * Math.sin(u * Math.PI)) * 0.55);
                    // The same floor clamp feather() applies, repeated here because these quills
                    // are drawn as shards.
                    float room = (float) Math.max(0.6, at.y - groundY - 0.4);
                    float len = Math.min(want, room) * (0.55f + 0.45f * open);
                    FxGeometry.shard(buffer, cam, at, at.add(hang.scale(len)),
                            (float) (span * 0.05), CRIMSON, GOLD, 0.8f * alpha);
                }
                // ...and long primary feathers trail from the outer bones.
                for (int i = 0; i < WING_PRIMARIES; i++) {
                    // Primaries sit on the outer third of the bone, from 68% to 98%.
                    double u = 0.68 + 0.30 * i / (double) (WING_PRIMARIES - 1);
                    Vec3 at = onPath(pts, u);
                    float want = (float) (span * (0.28 + 0.17 * Math.sin(u * Math.PI)) * 2.0);
                    feather(buffer, cam, camLeft, camUp, at, hang, want, (float) (span * 0.09),
                            open, alpha, (float) (t * 0.36 + i * 1.1 + side * 2));
                }
            }
        }
    }

    /** Direction the feathers hang: down, leaning back more as the wings sweep. */
    private Vec3 featherHang(float swept) {
        // At sweep 0 the feathers hang mostly down with a slight lean back; at sweep 1 the
        // downward part is 0.40 and the backward part 1.15, so they trail mostly backward.
        Vec3 back = aimFlat.scale(-(0.25 + 0.90 * swept));
        return new Vec3(0, -(0.95 - 0.55 * swept), 0).add(back).normalize();
    }

    private void feather(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, Vec3 hang,
                         float want, float width, float open, float alpha, float flick) {
        // Length is capped so tips stop 0.4 above the floor, never under 0.6, then scaled by 0.55
        // to 1 with openness: a root 2 blocks up with want 3 at full openness gives 1.6.
        float room = (float) Math.max(0.6, at.y - groundY - 0.4);
        float len = Math.min(want, room) * (0.55f + 0.45f * open);
        FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, hang, len,
                width, CRIMSON, GOLD, 0.8f * alpha, flick);
    }

    private void renderWindRing(VertexConsumer buffer, Vec3 cam, float t) {
        if (windRingBorn < 0) {
            return;
        }
        // Life fraction 0..1 over 16 ticks from windRingBorn.
        float k = (t - windRingBorn) / (float) WIND_RING_TICKS;
        if (k <= 0 || k >= 1) {
            return;
        }
        Vec3 feet = userFeet();
        // Expands from 0.6 bodyW outward by up to 1.9 scatterReach: with bodyW 1 and reach 6.2,
        // halfway out gives about 6.5.
        float r = (float) (bodyW * 0.6 + k * scatterReach * 1.9);
        float a = (1f - k) * fade;
        FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.07, feet.z, r, 1.0f, ORANGE, 0.65f * a, 42);
        FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.09, feet.z, r * 0.82f, 0.45f, GOLD, 0.5f * a, 34);
    }

    private void renderBalls(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Quill length shared by the body shard, vanes and tail root.
        float quill = (float) (bodyW * 0.9);
        for (Fireball f : balls) {
            if (t < f.born) {
                continue;
            }
            Vec3 at = ballAt(f, t);
            Vec3 head = ballHeading(f, t);
            // Sideways axis across the heading, used to spread the vanes.
            Vec3 flank = perp(head);
            // Quill body with vanes on both flanks.
            FxGeometry.shard(buffer, cam, at.subtract(head.scale(quill * 0.5)),
                    at.add(head.scale(quill * 0.5)), (float) (bodyW * 0.18), CRIMSON,
                    WHITE_HOT, 0.95f * fade);
            for (int s = -1; s <= 1; s += 2) {
                Vec3[] vane = new Vec3[VANE_POINTS];
                for (int k = 0; k < VANE_POINTS; k++) {
                    double u = k / (double) (VANE_POINTS - 1);
                    double peel = Math.sin(u * Math.PI) * bodyW * 0.3;
                    // Vane points run from 0.45 quill ahead of the centre to 0.55 behind it,
                    // bulging sideways up to 0.3 bodyW in the middle.
                    vane[k] = at.add(head.scale(quill * (0.45 - u))).add(flank.scale(s * peel));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, vane, (float) (bodyW * 0.3), 0.05f,
                        GOLD, CRIMSON, 0.85f * fade, 0.25f * fade);
            }
            // Flame tail streaming behind the ball.
            Vec3 tailRoot = at.subtract(head.scale(quill * 0.45));
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, tailRoot.x, tailRoot.y, tailRoot.z,
                    head.scale(-1), (float) (bodyW * 2.6), (float) (bodyW * 0.16), CRIMSON, GOLD,
                    0.85f * fade, f.flick + t * 0.6f);
        }
    }

    /**
     * Impact flashes. A ground hit raises leaning flame spikes, a glint, a
     * ground ring, a camera-facing ring and licks. A body hit opens quill arms
     * at the impact point, with a glint, camera-facing rings and licks around
     * the target.
     */
    private void renderFlashes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Flash fl : flashes) {
            // Life fraction 0..1 over FLASH_LIFE ticks; anything outside is skipped.
            float k = (t - fl.born) / (float) FLASH_LIFE;
            if (k <= 0 || k >= 1) {
                continue;
            }
            float a = (1f - k) * fade;
            float p = fl.power;
            if (fl.onBody) {
                // Quill arms bend open at the impact spot.
                Vec3 shaft = fl.head == null ? dir : fl.head;
                Vec3 flank = perp(shaft);
                // The third axis, perpendicular to both shaft and flank, that the arms bend
                // toward.
                Vec3 pivot = shaft.cross(flank).normalize();
                double quillLen = bodyW * 0.9;
                // Bend grows to 1.15 radians over the flash life; at k 0 the two arms point both
                // ways along the shaft, and as it grows both swing toward pivot into a V.
                double bend = k * 1.15;
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 arm = shaft.scale(s * Math.cos(bend)).add(pivot.scale(Math.sin(bend)))
                            .normalize();
                    // Each arm grows from 0.5 to 1.3 quill lengths, starting a tenth of a quill
                    // out from the impact point.
                    double half = quillLen * (0.5 + k * 0.8);
                    Vec3 root = fl.at.add(arm.scale(quillLen * 0.1));
                    FxGeometry.shard(buffer, cam, root, root.add(arm.scale(half)),
                            (float) (bodyW * 0.18 * (1f - k * 0.45f)), CRIMSON, WHITE_HOT, 0.9f * a);
                    for (int v = -1; v <= 1; v += 2) {
                        Vec3[] vane = new Vec3[VANE_POINTS];
                        for (int q = 0; q < VANE_POINTS; q++) {
                            double u = q / (double) (VANE_POINTS - 1);
                            // Vanes bulge wider as the flash ages, up to twice their starting
                            // width.
                            double peel = Math.sin(u * Math.PI) * bodyW * 0.3 * (1 + k);
                            vane[q] = root.add(arm.scale(half * u)).add(flank.scale(v * peel));
                        }
                        FxGeometry.ribbon(buffer, cam, camLeft, camUp, vane, (float) (bodyW * 0.3),
                                0.05f, GOLD, CRIMSON, 0.85f * a, 0.20f * a);
                    }
                }
                // Glint at the impact, then camera-facing rings and licks around the target.
                float bodyGlint = (float) Math.min(0.30, bodyW * 0.14);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, fl.at.x, fl.at.y, fl.at.z,
                        bodyGlint, bodyGlint * 0.30f, 8, GOLD, WHITE_HOT, 0.28f * a, t * 0.2f);
                for (int i = 0; i < 2; i++) {
                    // Two rings around the target's centre expand from 0.8 bodyW by 3 bodyW over
                    // the flash life, the second 0.3 bodyW wider.
                    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                            (float) (bodyW * (0.8 + k * 3.0) + i * bodyW * 0.3),
                            0.35f - i * 0.1f, i == 0 ? WHITE_HOT : ORANGE, 0.6f * a, 28);
                }
                for (int i = 0; i < 8; i++) {
                    // Eight licks 45 degrees apart, turned by the flash's birth tick so separate
                    // flashes do not line up.
                    double ang = i * (Math.PI / 4) + fl.born * 0.4;
                    Vec3 on = MoveFxDraw.onFlatRing(targetCenter, (float) (bodyW * 0.55), ang);
                    Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                    FxGeometry.flameLick(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                            (float) (bodyH * 1.2 * (1 - 0.4 * k)), 0.45f,
                            (float) (out.x * bodyW * 0.4), (float) (out.z * bodyW * 0.4),
                            CRIMSON, ORANGE, WHITE_HOT, 0.9f * a, t * 0.6f + i * 1.9f, 6);
                }
                // Body flashes skip the ground-splash drawing below.
                continue;
            }
            // Six flame spikes leaning outward.
            for (int i = 0; i < 6; i++) {
                // Six spikes 60 degrees apart; their roots slide out from 0.45 to 0.95 of bodyW
                // times power while their height shrinks from 0.55 to 0.30 of bodyH times power.
                double ang = i * (Math.PI / 3) + fl.born * 0.53;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 r = fl.at.add(out.scale(bodyW * p * (0.45 + k * 0.5)));
                Vec3 lean = out.scale(0.42).add(0, 1, 0).normalize();
                Vec3 tip = r.add(lean.scale(bodyH * p * (0.55 - 0.25 * k)));
                FxGeometry.shard(buffer, cam, r, tip, (float) (bodyW * p * 0.10), CRIMSON,
                        GOLD, 0.8f * a);
            }
            // Glint spines at the splash.
            float glint = (float) Math.min(0.30, bodyW * 0.12 * p);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, fl.at.x, fl.at.y + 0.6, fl.at.z,
                    glint, glint * 0.3f, 7, GOLD, WHITE_HOT, 0.26f * a, t * 0.2f);
            // Ground ring grows from 0.5 to 3.7 of bodyW times power: bodyW 1 and power 0.8 give
            // 0.4 rising to 2.96.
            FxGeometry.ring(buffer, cam, fl.at.x, fl.at.y + 0.05, fl.at.z,
                    (float) (bodyW * p * (0.5 + k * 3.2)), 0.6f * p, ORANGE, 0.7f * a, 30);
            // Camera-facing heat ring at the splash, and 6 standing licks.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, fl.at.add(0, 0.8, 0),
                    (float) (bodyW * p * (0.4 + k * 2.2)), 0.3f * p, WHITE_HOT, 0.45f * a, 26);
            for (int i = 0; i < 6; i++) {
                double ang = i * (Math.PI / 3) + fl.born;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 at = fl.at.add(out.scale(bodyW * p * 0.5));
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        (float) (bodyH * p * (0.9 - 0.5 * k)), 0.4f * p,
                        (float) (out.x * bodyW * 0.7), (float) (out.z * bodyW * 0.7),
                        CRIMSON, ORANGE, WHITE_HOT, 0.85f * a, t * 0.6f + i * 1.9f, 6);
            }
        }
    }

    private void renderPools(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Uses the same threshold as renderDark, so pools and their char rings vanish together
        // once the lake is past 0.35.
        if (lake(t) > 0.35f) {
            return; // the lake takes over once it forms
        }
        for (Pool p : pools) {
            float r = poolRadius(p, t);
            // Also skips pools whose growth fraction is still negative.
            if (r <= 0.05f) {
                continue;
            }
            // Pool alpha ramps in over four ticks after landing.
            float a = fade * Math.min(1f, (t - p.born) / 4f);
            FxGeometry.disc(buffer, cam, p.at, new Vec3(0, 1, 0), r, POOL_SIDES, ORANGE,
                    CRIMSON, 0.55f * a, 0.12f * a);
            FxGeometry.ring(buffer, cam, p.at.x, p.at.y + 0.02, p.at.z, r * 0.9f, 0.35f,
                    GOLD, 0.5f * a, 12);
            // A couple of low licks per pool.
            for (int i = 0; i < POOL_LICKS; i++) {
                // Two licks on opposite sides of the pool, turning slowly, each pool offset by its
                // own flick.
                double ang = i * Math.PI + t * 0.08 + p.flick;
                Vec3 at = MoveFxDraw.onFlatRing(p.at, r * 0.75f, ang);
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        (float) (bodyH * (0.30 + 0.18 * Math.abs(Math.sin(t * 0.3 + i + p.flick)))),
                        0.30f, (float) (out.x * 0.5), (float) (out.z * 0.5), EMBER, CRIMSON, GOLD,
                        0.8f * a, p.flick + t * 0.5f + i, 6);
            }
        }
    }

    /** The lake of fire spreading around the target spot. */
    private void renderLake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float l = lake(t);
        if (l <= 0.02f) {
            return;
        }
        float a = l * fade;
        // Grows from 35% of lakeRadius to full: lakeRadius 4 at lake 0.5 gives 2.7.
        float r = (float) (lakeRadius * (0.35 + 0.65 * l));
        Vec3 at = new Vec3(hearth.x, groundY + 0.04, hearth.z);
        FxGeometry.disc(buffer, cam, at, new Vec3(0, 1, 0), r, LAKE_SIDES, ORANGE,
                EMBER, 0.45f * a, 0.05f * a);
        FxGeometry.disc(buffer, cam, at.add(0, 0.02, 0), new Vec3(0, 1, 0), r * 0.6f,
                LAKE_SIDES, GOLD, ORANGE, 0.35f * a, 0.06f * a);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.05, at.z, r, 0.9f, GOLD, 0.6f * a, 40);
        // Flame licks breathing around the rim.
        for (int i = 0; i < LAKE_LICKS; i++) {
            // Licks are evenly spaced and turn 0.05 radians per tick; each breathes between 64%
            // and 100% of the rim radius.
            double ang = i * (Math.PI * 2 / LAKE_LICKS) + t * 0.05;
            double breathe = 0.82 + 0.18 * Math.sin(t * 0.22 + i * 0.8);
            Vec3 on = MoveFxDraw.onFlatRing(at, (float) (r * breathe), ang);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                    (float) (bodyH * (0.5 + 0.35 * Math.abs(Math.sin(ang * 3 + t * 0.35)))),
                    0.38f, (float) (out.x * bodyW * 0.55), (float) (out.z * bodyW * 0.55),
                    EMBER, CRIMSON, GOLD, 0.8f * a, t * 0.5f + i * 1.3f, 6);
        }
    }

    /**
     * Draws only into the fog buffer, using the same pool and lake sizes as the lit passes so the
     * char sits under them.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Char rings under the pools and under the lake.
        if (lake(t) <= 0.35f) {
            for (Pool p : pools) {
                float r = poolRadius(p, t);
                if (r <= 0.05f) {
                    continue;
                }
                FxGeometry.ring(fog, cam, p.at.x, p.at.y - 0.03, p.at.z, r * 1.35f, r * 0.75f,
                        CHAR, 0.5f * fade, 24);
            }
        }
        float l = lake(t);
        if (l > 0.02f) {
            // Same lake radius formula as renderLake, so the char ring tracks the lit lake.
            float r = (float) (lakeRadius * (0.35 + 0.65 * l));
            FxGeometry.ring(fog, cam, hearth.x, groundY + 0.02, hearth.z, r * 1.25f, r * 0.6f,
                    CHAR, 0.55f * fade, 26);
        }
    }
}
