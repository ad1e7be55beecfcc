/*
 * Runs a timed rock-slide effect. A leaning wall of slab panels rises beyond the target along the
 * horizontal line from source to target. It sheds boulders that fly on gravity arcs, bounce and
 * come to rest. One large boulder, on its first contact with the ground, knocks the target down
 * and starts the shockwave, crater and dust-collar drawing. onTick runs the schedule by age,
 * spawning rocks through shed and stepping them through advanceRocks, and hitGround reacts to each
 * landing. The render methods read the shared rock list, columnHeight, bigLand and bigLandedAt,
 * and interpolate with the fractional tick t.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Rock Slide: a jagged rock face rises beyond the target, sheds tumbling
 * boulders that land and bounce around it, and finally drops one big boulder
 * that knocks the target down, digging a crater and throwing up a dust collar.
 */
final class RockSlideFx extends AbstractMoveFx {

    private static final int SLATE = 0xFF5D646B;
    private static final int SLATE_DARK = 0xFF33383D;
    private static final int SHADOW = 0xFF17191C;
    private static final int DUST = 0xFFB3A088;
    private static final int DUST_PALE = 0xFFD6C7AC;
    private static final int GRIT = 0xFFE6D8BA;

    // timings in ticks of the cast
    private static final int RISE_TICKS = 12;
    /**
     * SLIDE_START equals RISE_TICKS, so shedding begins on the tick the face reaches full height.
     */
    private static final int SLIDE_START = 12;
    private static final int SLIDE_END = 34;
    /**
     * Consumed in order through aimedFired, and only the next pending entry is compared with age,
     * so entries must ascend and lie within SLIDE_START..SLIDE_END to fire.
     */
    private static final int[] AIMED_AT = {14, 19, 24, 28};
    private static final int BIG_RELEASE = 31;
    /**
     * SETTLE_END is only a floor, because the constructor raises settleEnd to the cast duration
     * when that is longer.
     */
    private static final int SETTLE_START = 42;
    private static final int SETTLE_END = 54;

    /**
     * The wall is split into this many columns, each with its own height in columnHeight.
     */
    private static final int SLOPE_COLUMNS = 12;
    /**
     * Once this many rocks exist, shed returns without spawning. The scheduled spawns total 37 (5
     * + 4 + 23 per-tick + 4 aimed + 1 big), so the cap is not reached.
     */
    private static final int MAX_ROCKS = 48;
    private static final int TRAIL_POINTS = 6;
    /**
     * Flight time in ticks runs from FLIGHT_MIN for central columns to FLIGHT_MIN + FLIGHT_SPREAD
     * at the outer edges.
     */
    private static final int FLIGHT_MIN = 4;
    private static final int FLIGHT_SPREAD = 4;
    private static final int RELEASE_BURST = 5;
    private static final int SECOND_BURST_TICK = 20;
    private static final int SECOND_BURST = 4;
    private static final int COLLAR_SEGMENTS = 20;
    private static final int COLLAR_TICKS = 14;
    private static final int DISH_SLICES = 20;
    private static final int DISH_SLABS = 6;
    private static final float DISH_DEPTH = 0.45f;
    private static final float DISH_TIP = 0.5f;

    /**
     * Gravity is per tick. BOUNCE keeps that fraction of vertical speed on each bounce, FRICTION
     * keeps that fraction of horizontal speed, and SINK and BIG_SINK are the fractions of
     * half-height that a resting rock sinks.
     */
    private static final float GRAVITY = 0.034f;
    private static final float BOUNCE = 0.12f;
    private static final float FRICTION = 0.42f;
    private static final float SINK = 0.35f;
    private static final float BIG_SINK = 0.6f;

    /**
     * One boulder. pos and prev allow render-time interpolation, vel is displacement per tick, and
     * hx, hy and hz are half extents. hy also sets the ground contact height.
     */
    private static final class Rock {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float hx;
        float hy;
        float hz;
        long seed;
        double yaw;
        double spin;
        int born;
        int bounces;
        int column;
        /**
         * Stays -1 until the rock rests, then holds the tick that renderRocks measures the sink
         * from.
         */
        int restAt = -1;
        boolean aimed;
        boolean big;
        boolean resting;
        /**
         * Set on the first reacting landing so that a rock strikes the target at most once.
         */
        boolean struck;
        final List<Vec3> trail = new ArrayList<>();
    }

    private final List<Rock> rocks = new ArrayList<>();
    private final double[] columnHeight = new double[SLOPE_COLUMNS];
    private final Vec3 axis;
    private final Vec3 lateral;
    private final Vec3 slopeFoot;
    private final Vec3 slopeLean;
    private final double halfWidth;
    private final double groundY;
    private final int settleEnd;
    /**
     * Index of the next entry of AIMED_AT still to fire.
     */
    private int aimedFired;
    /**
     * Set by shed when the big rock launches, or by hitGround from its contact point if still
     * null.
     */
    private Vec3 bigLand;
    /**
     * Stays -1 until the big rock first touches the ground, and every crater, collar and ring draw
     * returns early while it does.
     */
    private int bigLandedAt = -1;

    RockSlideFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Uses the source's x and z at the target's foot height, so the run from here to ground()
        // is horizontal.
        Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        // Falls back to +X when source and target share the same x and z.
        this.axis = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        // The axis turned a quarter turn in the horizontal plane, with unit length, so footAt
        // spreads the wall across the slide.
        this.lateral = new Vec3(-axis.z, 0.0, axis.x);
        this.groundY = targetBox.minY;

        // Example: a target of size 0.6 and height 1.8 gives body 1.0, standing max(5.5, 4.32) =
        // 5.5, halfWidth 5.0 and far 4.5.
        double body = Math.max(1.0, targetBox.getSize());
        double standing = Math.max(5.5, targetBox.getYsize() * 2.4);
        this.halfWidth = Math.max(5.0, body * 2.6);
        double far = Math.max(4.5, body * 2.0 + 2.5);
        // The foot line sits far beyond the target along the axis, lifted slightly off the ground
        // plane.
        this.slopeFoot = ground().add(axis.scale(far)).add(0.0, 0.01, 0.0);
        // the face stands beyond the target and leans back toward it
        this.slopeLean = axis.scale(-standing * 0.3);
        // settleEnd is at least 54, so the settle span in faceRise is never zero.
        this.settleEnd = Math.max(SETTLE_END, duration);

        // A fixed seed, separate from rnd, gives the same column profile on every cast.
        Random seeded = new Random(0x2275L);
        for (int i = 0; i < SLOPE_COLUMNS; i++) {
            // Each column stands between 0.72 and 1.2 times the standing height.
            columnHeight[i] = standing * (0.72 + seeded.nextDouble() * 0.48);
        }
    }

    /** Wall height factor: smoothstep up over the rise, full until settling,
     *  then linearly down to nothing by the end of the settle. */
    private float faceRise(float t) {
        // Example: t = 6 gives u = 0.5 and a smoothstep of 0.5. With settleEnd at 54, t = 48 gives
        // 1 - 6/12 = 0.5.
        if (t < RISE_TICKS) {
            // Clamps negative t so the factor never drops below zero during the rise.
            float u = Math.max(0.0f, t) / RISE_TICKS;
            return u * u * (3.0f - 2.0f * u);
        }
        if (t < SETTLE_START) return 1.0f;
        return Math.max(0.0f, 1.0f - (t - SETTLE_START) / (settleEnd - SETTLE_START));
    }

    private Vec3 footAt(double u) {
        // u = 0 maps to the -halfWidth end of the foot line and u = 1 to the +halfWidth end.
        return slopeFoot.add(lateral.scale((u * 2.0 - 1.0) * halfWidth));
    }

    /**
     * Builds a quad from the base edge a–b up to a top edge shifted by lean and raised by ha at a
     * and hb at b, shaded bottom to top.
     */
    private static void facePanel(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, Vec3 lean, double ha, double hb, int bottom, int top, float alpha) {
        FxGeometry.quadShaded(fog, cam,
                a.x, a.y, a.z, bottom, alpha,
                b.x, b.y, b.z, bottom, alpha,
                b.x + lean.x, b.y + hb, b.z + lean.z, top, alpha,
                a.x + lean.x, a.y + ha, a.z + lean.z, top, alpha);
    }

    /** A ring wall whose top edge is pushed radially outward by {@code rake}. */
    private static void rakedRing(VertexConsumer fog, Vec3 cam, Vec3 center, float radius, float height, float rake, int bottom, int top, float alphaBottom, float alphaTop, int segments) {
        // The top edge starts at the same ring point and is then pushed away from center by rake
        // and raised by height.
        Vec3 prev = MoveFxDraw.onFlatRing(center, radius, 0.0);
        Vec3 prevTop = prev.add(prev.subtract(center).normalize().scale(rake)).add(0.0, height, 0.0);
        // The loop ends at i == segments, whose angle of 2π lands back on the start point and
        // closes the ring.
        for (int i = 1; i <= segments; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(center, radius, 2.0 * Math.PI * i / segments);
            Vec3 nextTop = next.add(next.subtract(center).normalize().scale(rake)).add(0.0, height, 0.0);
            FxGeometry.quadShaded(fog, cam,
                    prev.x, prev.y, prev.z, bottom, alphaBottom,
                    next.x, next.y, next.z, bottom, alphaBottom,
                    nextTop.x, nextTop.y, nextTop.z, top, alphaTop,
                    prevTop.x, prevTop.y, prevTop.z, top, alphaTop);
            prev = next;
            prevTop = nextTop;
        }
    }

    @Override
    protected void onTick() {
        // One-time opening cue on the first tick.
        if (age == 1) {
            channelSelf(32.0f);
            sound(slopeFoot, SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.32f);
            sound(slopeFoot, SoundEvents.STONE_BREAK, 0.8f, 0.3f);
            sound(slopeFoot, SoundEvents.RAVAGER_STEP, 0.7f, 0.35f);
            traumaNear(0.12f, 32.0);
        }

        // while the face rises, dust spills down off its lip
        if (age <= SLIDE_START) {
            // lift ramps from 0 to 1 across the rise, growing the tremor and the dust opacity.
            float lift = age / (float) SLIDE_START;
            traumaNear(0.012f + 0.01f * lift, 32.0);
            for (int i = 0; i < 2; i++) {
                // Uses the current age so the dust starts from the crest as it stands now.
                Vec3 at = lipPoint(rnd.nextDouble(), age).add(jitter(0.4));
                puff(at, new Vec3(0.0, -0.04 - rnd.nextDouble() * 0.03, 0.0).add(axis.scale(-0.02)),
                        24 + rnd.nextInt(10), 0.45f, 0.05f, DUST, 0.3f * lift);
            }
            if (age % 3 == 0) {
                sound(slopeFoot, SoundEvents.GRAVEL_BREAK, 0.5f, 0.32f + rnd.nextFloat() * 0.12f);
            }
        }

        if (age == SLIDE_START) {
            sound(slopeFoot, SoundEvents.STONE_FALL, 1.0f, 0.38f);
            sound(slopeFoot, SoundEvents.GRAVEL_BREAK, 0.9f, 0.42f);
            sound(slopeFoot, SoundEvents.DEEPSLATE_BREAK, 0.85f, 0.38f);
            traumaNear(0.25f, 34.0);
            // Integer division spreads the burst over columns 0, 2, 4, 7 and 9.
            for (int i = 0; i < RELEASE_BURST; i++) {
                shed(false, false, i * SLOPE_COLUMNS / RELEASE_BURST);
            }
        }
        if (age == SECOND_BURST_TICK) {
            for (int i = 0; i < SECOND_BURST; i++) {
                // Columns 1, 4, 7 and 10 are offset from the first burst.
                shed(false, false, 1 + i * SLOPE_COLUMNS / SECOND_BURST);
            }
            sound(slopeFoot, SoundEvents.STONE_FALL, 0.8f, 0.34f);
            sound(slopeFoot, SoundEvents.GRAVEL_BREAK, 0.7f, 0.4f);
        }
        // Each tick in this 23-tick window sheds one random-column rock, plus an aimed one on
        // scheduled ticks. On tick 12 this adds to the release burst.
        if (age >= SLIDE_START && age <= SLIDE_END) {
            boolean aimed = aimedFired < AIMED_AT.length && age == AIMED_AT[aimedFired];
            if (aimed) {
                shed(true, false, -1);
                aimedFired++;
            }
            shed(false, false, -1);
            if (age % 3 == 0) {
                sound(footAt(rnd.nextDouble()), SoundEvents.STONE_BREAK, 0.5f, 0.35f + rnd.nextFloat() * 0.25f);
            }
            traumaNear(0.02f, 30.0);
        }
        if (age == BIG_RELEASE) {
            // the big rock leaves from the middle of the crest
            shed(true, true, SLOPE_COLUMNS / 2);
            sound(lipPoint(0.5, age), SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.3f);
            sound(lipPoint(0.5, age), SoundEvents.STONE_FALL, 1.0f, 0.32f);
        }

        // Runs after spawning, so rocks created this tick take their first step at once.
        advanceRocks();

        // Every third tick after the slide, one random rock is picked and only puffs dust if it is
        // resting.
        if (age > SLIDE_END && age % 3 == 0 && !rocks.isEmpty()) {
            Rock r = rocks.get(rnd.nextInt(rocks.size()));
            if (r.resting) {
                puff(r.pos.add(0.0, r.hy, 0.0), new Vec3(0.0, 0.035, 0.0).add(jitter(0.02)),
                        26 + rnd.nextInt(12), 0.34f, 0.05f, DUST, 0.22f);
            }
        }
        if (age >= SETTLE_START && age % 5 == 0) {
            sound(slopeFoot, SoundEvents.GRAVEL_BREAK, 0.4f, 0.35f + rnd.nextFloat() * 0.15f);
        }
    }

    /** A sampled point on the crest line at cast progress t. */
    private Vec3 lipPoint(double u, float t) {
        // Clamps u = 1 into the last column.
        int col = Math.min(SLOPE_COLUMNS - 1, (int) (u * SLOPE_COLUMNS));
        // faceRise scales both lean and height, so the point stays on the crest as renderFace
        // draws it.
        return footAt(u).add(slopeLean.scale(faceRise(t))).add(0.0, columnHeight[col] * faceRise(t), 0.0);
    }

    private void shed(boolean aimed, boolean big, int column) {
        if (rocks.size() >= MAX_ROCKS) return;
        Rock r = new Rock();
        r.aimed = aimed;
        r.big = big;
        r.born = age;
        // A negative column means a random one; any other value is clamped into range.
        r.column = column < 0 ? rnd.nextInt(SLOPE_COLUMNS) : Math.min(SLOPE_COLUMNS - 1, Math.max(0, column));

        double u = (r.column + 0.5) / SLOPE_COLUMNS;
        // Example: column 0 gives u ≈ 0.042, |u*2-1|*4 ≈ 3.67, which rounds to 4, so the flight is
        // 8 ticks. Column 6 gives 0.33, which rounds to 0, so the flight is 4 ticks.
        int flight = FLIGHT_MIN + (int) Math.round(Math.abs(u * 2.0 - 1.0) * FLIGHT_SPREAD);
        r.pos = lipPoint(u, age).add(jitter(0.35));
        r.prev = r.pos;

        float size;
        if (big) {
            // The big rock is at least 1.1 and grows with the target; ordinary rocks range from
            // 0.28 to 0.76.
            size = (float) Math.max(1.1, targetBox.getSize() * 0.6);
        } else {
            size = (float) (0.28 + rnd.nextDouble() * 0.48);
        }
        r.hx = size * (0.85f + rnd.nextFloat() * 0.35f);
        r.hy = size * (0.78f + rnd.nextFloat() * 0.35f);
        r.hz = size * (0.85f + rnd.nextFloat() * 0.35f);
        r.seed = rnd.nextLong();
        r.yaw = rnd.nextDouble() * Math.PI * 2.0;
        r.spin = (rnd.nextDouble() - 0.5) * 0.55;

        // aimed rocks land just short of the target along the slide axis;
        // the rest scatter around it
        Vec3 land;
        if (aimed) {
            // Subtracting along the axis lands the rock on the source side of the target: 0.45 of
            // its x-size short, or 0.2 for the big rock.
            land = ground().subtract(axis.scale(big ? targetBox.getXsize() * 0.2 : targetBox.getXsize() * 0.45));
            if (big) bigLand = new Vec3(land.x, groundY, land.z);
        } else {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // Scatter distance runs from 1.2 up to 1.2 + max(3.5, 2.2 × size) in a random
            // direction.
            double dToPlayer = 1.2 + rnd.nextDouble() * Math.max(3.5, targetBox.getSize() * 2.2);
            land = ground().add(Math.cos(a) * dToPlayer, 0.0, Math.sin(a) * dToPlayer);
        }
        // The arc ends at groundY + hy, the same floor advanceRocks tests, so contact comes at the
        // end of the flight.
        r.vel = launch(r.pos, new Vec3(land.x, groundY + r.hy, land.z), flight);
        // Only scattered rocks get jitter, so aimed rocks keep their exact arc.
        if (!aimed) r.vel = r.vel.add(jitter(0.05));
        rocks.add(r);

        // Erodes the column by 14% but not below twice the rock size. Example: 5.5 with size 0.5
        // gives 4.73.
        columnHeight[r.column] = Math.max(columnHeight[r.column] * 0.86, size * 2.0);
        puff(r.pos.add(jitter(0.3)), new Vec3(0.0, -0.03, 0.0).add(jitter(0.03)),
                20 + rnd.nextInt(10), 0.4f, 0.05f, DUST, 0.32f);
    }

    /** Drag-free launch arc: solves gravity GRAVITY/tick² for the impulse
     *  that carries {@code from} to {@code to} in exactly {@code t} ticks. */
    private static Vec3 launch(Vec3 from, Vec3 to, int t) {
        Vec3 d = to.subtract(from);
        // advanceRocks subtracts gravity before moving, so after t ticks the rise is vy·t −
        // g·t(t+1)/2. Setting that equal to d.y gives this vy. t is at least 4 here, so there is
        // no division by zero.
        double vy = (d.y + GRAVITY * t * (t + 1) * 0.5) / t;
        return new Vec3(d.x / t, vy, d.z / t);
    }

    private void advanceRocks() {
        for (Rock r : rocks) {
            // prev is refreshed even for resting rocks, so interpolation does not slide from a
            // stale position.
            r.prev = r.pos;
            if (r.resting) continue;

            r.vel = r.vel.subtract(0.0, GRAVITY, 0.0);
            r.pos = r.pos.add(r.vel);
            r.yaw += r.spin;
            // Newest point goes first; the trail is trimmed to TRAIL_POINTS.
            r.trail.add(0, r.pos);
            while (r.trail.size() > TRAIL_POINTS) r.trail.remove(r.trail.size() - 1);

            if (age % 2 == 0) {
                puff(r.pos.add(jitter(0.25)), new Vec3(0.0, -0.01, 0.0).add(jitter(0.02)),
                        18 + rnd.nextInt(8), 0.34f, 0.05f, DUST, 0.26f);
            }

            double floor = groundY + r.hy;
            if (r.pos.y > floor) continue;
            // Snaps onto the floor so the rock never draws below ground.
            r.pos = new Vec3(r.pos.x, floor, r.pos.z);
            r.bounces++;
            hitGround(r);

            // Rests after the third bounce or when horizontal speed before damping is under 0.05.
            if (r.bounces >= 3 || r.vel.horizontalDistance() < 0.05) {
                r.resting = true;
                r.restAt = age;
                r.vel = Vec3.ZERO;
                r.trail.clear();
                continue;
            }
            // Example: landing with vy = -0.3 rebounds at 0.036, and horizontal speed keeps 42%.
            r.vel = new Vec3(r.vel.x * FRICTION, -r.vel.y * BOUNCE, r.vel.z * FRICTION);
            r.spin *= 0.6;
        }
    }

    private void hitGround(Rock r) {
        // Only the big rock's first contact knocks down. The early return skips the rattle branch
        // and the closing puff, and later bounces only puff.
        if (r.big && !r.struck) {
            r.struck = true;
            bigLandedAt = age;
            if (bigLand == null) bigLand = new Vec3(r.pos.x, groundY, r.pos.z);
            strikeTarget(1.3f, AbstractMoveFx.React.KNOCKDOWN);
            traumaNear(0.7f, 38.0);
            sound(r.pos, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.4f);
            sound(r.pos, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.3f);
            sound(r.pos, SoundEvents.ANVIL_LAND, 0.9f, 0.35f);
            sound(r.pos, SoundEvents.STONE_FALL, 0.9f, 0.32f);
            grit(r.pos, 24, 0.34);
            for (int i = 0; i < 12; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                puff(r.pos.add(out.scale(0.6)).add(0.0, 0.2, 0.0),
                        out.scale(0.09 + rnd.nextDouble() * 0.07).add(0.0, 0.05, 0.0),
                        30 + rnd.nextInt(14), 0.55f, 0.08f, DUST, 0.42f);
            }
            return;
        }
        // Aimed ordinary rocks rattle on their first landing only. Other rocks give a lighter cue
        // on the first landing only.
        if (r.aimed && r.bounces == 1 && !r.struck) {
            // an aimed rock rattles the target on its first landing
            r.struck = true;
            strikeTarget(0.5f, AbstractMoveFx.React.RATTLE);
            traumaNear(0.16f, 28.0);
            sound(r.pos, SoundEvents.STONE_BREAK, 0.85f, 0.55f + rnd.nextFloat() * 0.2f);
            sound(r.pos, SoundEvents.ANVIL_LAND, 0.4f, 1.1f);
            grit(r.pos, 8, 0.22);
        } else if (r.bounces == 1) {
            sound(r.pos, SoundEvents.GRAVEL_BREAK, 0.55f, 0.5f + rnd.nextFloat() * 0.35f);
            traumaNear(0.05f, 24.0);
            grit(r.pos, 4, 0.16);
        }
        puff(r.pos.add(jitter(0.3)), new Vec3(0.0, 0.06, 0.0).add(jitter(0.03)),
                26 + rnd.nextInt(10), 0.45f, 0.06f, DUST, 0.34f);
    }

    /** A burst of grit motes thrown up and out from an impact point. */
    private void grit(Vec3 at, int count, double power) {
        for (int i = 0; i < count; i++) {
            // Each mote gets a random direction and a speed between power and twice power, with
            // extra lift added.
            Vec3 out = jitter(1.0).normalize();
            mote(at.add(0.0, 0.2, 0.0), out.scale(power + rnd.nextDouble() * power).add(0.0, 0.14, 0.0),
                    14 + rnd.nextInt(10), 0.05f, GRIT, DUST_PALE, 0.028f, 0.96f);
        }
    }

    /** The shockwave ring: expands from the big rock's landing over 8 ticks. */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the big landing or more than 8 ticks after it.
        if (bigLandedAt < 0) return;
        float since = t - bigLandedAt;
        if (since < 0 || since > 8) return;
        // k falls from 1 to 0, so the ring widens by up to 5 blocks as it fades.
        float k = 1.0f - since / 8.0f;
        FxGeometry.ring(buffer, cam, bigLand.x, bigLand.y + 0.06, bigLand.z,
                (float) (Math.max(1.2, targetBox.getSize() * 0.8) + (1.0f - k) * 5.0f), 0.3f,
                DUST_PALE, 0.35f * k * fade, 26);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The face is drawn first, then the crater, the rocks and the collar.
        renderFace(fog, cam, t);
        renderDish(fog, cam, t);
        renderRocks(fog, cam, camLeft, camUp, t);
        renderCollar(fog, cam, t);
    }

    /** The standing wall: a run of slab facets along the slope line, one
     *  per column at that column's height. */
    private void renderFace(VertexConsumer fog, Vec3 cam, float t) {
        float rise = faceRise(t);
        // Skips the wall while it is almost flat at the start of the rise and the end of the
        // settle.
        if (rise <= 0.02f) return;
        float alpha = 0.96f * fade;
        Vec3 lean = slopeLean.scale(rise);
        Vec3 prev = footAt(0.0);
        for (int i = 0; i < SLOPE_COLUMNS; i++) {
            Vec3 next = footAt((i + 1) / (double) SLOPE_COLUMNS);
            double ha = columnHeight[i] * rise;
            // The right edge takes the next column's height, and the last column reuses its own.
            double hb = columnHeight[Math.min(SLOPE_COLUMNS - 1, i + 1)] * rise;
            facePanel(fog, cam, prev, next, lean, ha, hb, SHADOW, SLATE, alpha);

            // a second slab course part way up the face so the wall reads
            // stratified instead of flat
            Vec3 stepA = prev.add(lean.scale(0.55)).add(0.0, ha * 0.45, 0.0);
            Vec3 stepB = next.add(lean.scale(0.55)).add(0.0, hb * 0.45, 0.0);
            facePanel(fog, cam, stepA, stepB, lean.scale(0.4), ha * 0.3, hb * 0.3, SLATE_DARK, SLATE, alpha * 0.9f);
            prev = next;
        }
    }

    /** Flying and resting boulders plus their dust trails. */
    private void renderRocks(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Fraction of the current tick, clamped to 0..1 for interpolation.
        float partial = Math.max(0.0f, Math.min(1.0f, t - age));
        for (Rock r : rocks) {
            Vec3 at = r.prev.lerp(r.pos, partial);
            if (r.resting) {
                // slow settle after impact: the rock visibly sinks into its bed
                float settle = Math.min(1.0f, (t - r.restAt) / 4.0f);
                at = at.subtract(0.0, r.hy * (r.big ? BIG_SINK : SINK) * settle, 0.0);
            }
            FxGeometry.boulder(fog, cam, at, r.hx, r.hy, r.hz, 0.38f, r.seed,
                    r.yaw + r.spin * partial, SLATE, SLATE_DARK, 0.97f * fade);
            if (!r.resting && r.trail.size() >= 2) {
                Vec3[] pts = new Vec3[r.trail.size()];
                // Reverses the trail to oldest-first and ends it at the interpolated position so
                // the ribbon meets the drawn rock.
                for (int k = 0; k < pts.length; k++) pts[k] = r.trail.get(pts.length - 1 - k);
                pts[pts.length - 1] = at;
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, Math.max(r.hx, r.hz) * 1.8f, 0.1f,
                        DUST, DUST_PALE, 0.55f * fade, 0.15f * fade);
            }
        }
    }

    /** The crater under the big rock: a bowl dug into the ground, ringed by
     *  slabs that tip up and outward. */
    private void renderDish(VertexConsumer fog, Vec3 cam, float t) {
        if (bigLandedAt < 0 || bigLand == null) return;
        float since = t - bigLandedAt;
        if (since < 0) return;
        // The bowl deepens from 0 to DISH_DEPTH over 4 ticks after the big landing.
        float dug = Math.min(1.0f, since / 4.0f);
        float alpha = 0.92f * fade;
        float rim = (float) Math.max(1.2, targetBox.getSize() * 0.8);
        Vec3 lip = new Vec3(bigLand.x, bigLand.y + 0.02, bigLand.z);
        Vec3 floor = lip.subtract(0.0, DISH_DEPTH * dug, 0.0);
        for (int i = 0; i < DISH_SLICES; i++) {
            double a0 = 2.0 * Math.PI * i / DISH_SLICES;
            double a1 = 2.0 * Math.PI * (i + 1) / DISH_SLICES;
            Vec3 r0 = MoveFxDraw.onFlatRing(lip, rim, a0);
            Vec3 r1 = MoveFxDraw.onFlatRing(lip, rim, a1);
            // The floor ring is 28% of the rim radius, so each slice slopes down and inward.
            Vec3 f0 = MoveFxDraw.onFlatRing(floor, rim * 0.28f, a0);
            Vec3 f1 = MoveFxDraw.onFlatRing(floor, rim * 0.28f, a1);
            FxGeometry.quadShaded(fog, cam,
                    f0.x, f0.y, f0.z, SHADOW, alpha,
                    f1.x, f1.y, f1.z, SHADOW, alpha,
                    r1.x, r1.y, r1.z, SLATE_DARK, alpha,
                    r0.x, r0.y, r0.z, SLATE_DARK, alpha);
        }
        // slabs hinged on the rim, their outer edges lifting as the bowl is dug
        double slabW = rim * 0.55;
        double slabL = rim * 0.7;
        for (int i = 0; i < DISH_SLABS; i++) {
            // Slabs are evenly spaced with a fixed 0.3 radian offset.
            double a = 2.0 * Math.PI * i / DISH_SLABS + 0.3;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 side = new Vec3(-out.z, 0.0, out.x);
            Vec3 hinge = MoveFxDraw.onFlatRing(lip, rim * 0.95f, a);
            Vec3 hA = hinge.subtract(side.scale(slabW));
            Vec3 hB = hinge.add(side.scale(slabW));
            // The outer edges rise by DISH_TIP × dug while the hinge stays on the rim.
            Vec3 oA = hA.add(out.scale(slabL)).add(0.0, DISH_TIP * dug, 0.0);
            Vec3 oB = hB.add(out.scale(slabL)).add(0.0, DISH_TIP * dug, 0.0);
            FxGeometry.quadShaded(fog, cam,
                    hA.x, hA.y, hA.z, SLATE_DARK, alpha,
                    hB.x, hB.y, hB.z, SLATE_DARK, alpha,
                    oB.x, oB.y, oB.z, SLATE, alpha,
                    oA.x, oA.y, oA.z, SLATE, alpha);
        }
    }

    /** A dust collar around the crater: a raked ring that widens, rises and
     *  fades over the ticks after the big landing. */
    private void renderCollar(VertexConsumer fog, Vec3 cam, float t) {
        if (bigLandedAt < 0) return;
        // Draws only while 0 < k < 1, that is during the COLLAR_TICKS after landing.
        float k = (t - bigLandedAt) / (float) COLLAR_TICKS;
        if (k <= 0 || k >= 1) return;
        float radius = (float) (Math.max(1.2, targetBox.getSize() * 0.8) + k * 6.5);
        // Height climbs to 3 over the first 30% of k, then tapers. Example: k = 0.5 gives a radius
        // of rim + 3.25, a height of 2.175 and an alpha of 0.34 × fade.
        float height = (float) (3.0 * (k < 0.3f ? k / 0.3f : 1.0f) * (1.0f - k * 0.55f));
        float alpha = 0.68f * (1.0f - k) * fade;
        Vec3 base = new Vec3(bigLand.x, bigLand.y + 0.04, bigLand.z);
        rakedRing(fog, cam, base, radius, height, 1.1f + k * 1.8f, DUST, DUST_PALE, alpha, alpha * 0.18f, COLLAR_SEGMENTS);
    }
}
