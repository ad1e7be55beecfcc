/*
 * Plays a timed rockfall move effect. onTick advances the effect's state once per tick and spawns
 * particles, sounds, camera shake and the target strike through inherited helpers. renderCore and
 * renderDark redraw from that state at a time t that can fall between ticks. The constructor fixes
 * the field geometry once (an axis from caster to target, its lateral, the field midpoint and the
 * rift position), and every later step places things relative to it. On the timeline the rift
 * tears open over ticks 1 to 10, boulders drop every 5 ticks from tick 10 to 45, the finisher
 * lands at tick 53, the storm runs from tick 40 to stormEnd, and the rift closes over ticks 56 to
 * 66.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Rockfall: a rift tears open above the target, boulders hammer the field, and
 * a haboob sweeps across it. The effect yields to a sandstorm already standing
 * over the field.
 */
final class MaxRockfallFx extends AbstractMoveFx {
    private static final int TAN = 0xFFD8B87A;
    private static final int OCHRE = 0xFFC9913C;
    private static final int BROWN = 0xFF6B4826;
    private static final int DARK_BROWN = 0xFF5A4530;
    private static final int DARK_TAN = 0xFF8A6A42;
    private static final int RIFT = 0xFF1A1109;
    private static final int DUST = 0xFFC0A883;
    private static final int GOLD_MOTE = 0xFFFFE3A6;
    private static final int PALE_GOLD = 0xFFFFF2CF;

    /**
     * The rift's opening ramps linearly from 0 to full over these first ticks, and the tremor
     * sounds and shake run for the same span.
     */
    private static final int TEAR_TICKS = 10;
    // The rift flares briefly before it closes.
    private static final int RIFT_FLARE_START = 45;
    /**
     * The flare holds for ticks 45 through 48 and overrides the ramp value; the last boulder drops
     * at tick 45, inside this window.
     */
    private static final int RIFT_FLARE_END = RIFT_FLARE_START + 4;
    private static final float RIFT_FLARE = 1.25f;
    /**
     * Closing starts after tick 56 and reaches zero at tick 66, scaling whatever value riftOpen
     * has already computed.
     */
    private static final int RIFT_CLOSE_START = 56;
    private static final int RIFT_CLOSE_TICKS = 10;

    /**
     * Boulder i drops at tick 10 + 5i, so the eight drops run from tick 10 to tick 45; each falls
     * for FALL_TICKS, which puts the finisher's landing at tick 53.
     */
    private static final int FIRST_FALL = 10;
    private static final int FALL_SPACING = 5;
    private static final int FALL_TICKS = 8;
    private static final int BOULDERS = 8;
    private static final int SINK_TICKS = 3;

    /**
     * The storm envelope rises from tick 40 to full strength at tick 52, then fades to zero at
     * stormEnd.
     */
    private static final int STORM_START = 40;
    private static final int STORM_FULL = 52;
    /**
     * The haboob wall is shown from tick 40 to tick 74.
     */
    private static final int HABOOB_START = 40;
    private static final int HABOOB_TICKS = 34;
    private static final int HABOOB_PANELS = 14;
    private static final float HABOOB_HEIGHT = 9f;
    private static final int MAIN_CURTAIN_TICKS = 10;
    private static final int MAIN_COLUMN_TICKS = 14;

    private static final double RIFT_HEIGHT = 22.0;
    private static final double RIFT_HALF_LENGTH = 6.5;
    private static final int RIFT_POINTS = 9;
    private static final int TRAIL_POINTS = 7;
    private static final int GUSTS = 34;
    private static final int GUST_POINTS = 8;
    private static final float GUST_LENGTH = 0.22f;
    /**
     * Caps the live chips across all impacts; spray stops adding chips once this many are alive.
     */
    private static final int MAX_CHIPS = 70;
    /**
     * Fraction of a landed boulder's hy that it sinks below its resting height.
     */
    private static final float SINK = 0.45f;

    /**
     * One falling rock. from and to are the ends of its fall, with to raised hy above the ground
     * point land, and at is the latest ticked position. landedAt stays -1 while the rock is in
     * flight, then holds the landing tick. trail keeps recent positions, newest first.
     */
    private static final class Boulder {
        Vec3 from, to, land, at;
        int born;
        int landedAt = -1;
        float hx, hy, hz;
        float spin;
        double yaw;
        long seed;
        int color;
        boolean last;
        final List<Vec3> trail = new ArrayList<>();
    }

    /**
     * Ground scar left by a landing; born is the landing tick, used to grow the disc.
     */
    private static final class Crater {
        Vec3 at;
        float radius;
        int born;
    }

    /**
     * Debris particle simulated per tick. prev keeps the last position so rendering can
     * interpolate, and the chip is dropped once age reaches life.
     */
    private static final class Chip {
        Vec3 pos, prev, vel;
        int age, life;
        float size;
    }

    /**
     * Wind streak: along fixes its offset on the field axis and height its lift above fieldMid,
     * while phase and speed set its own travel cycle.
     */
    private static final class Gust {
        double along, height, phase, speed;
    }

    private final List<Boulder> boulders = new ArrayList<>();
    private final List<Crater> craters = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private final List<Gust> gusts = new ArrayList<>();

    /**
     * axis is the horizontal unit direction from the source toward the target's ground point,
     * falling back to +X when the two nearly coincide; lateral is axis turned a quarter turn in
     * the horizontal plane.
     */
    private final Vec3 axis;
    private final Vec3 lateral;
    private final Vec3 fieldMid;
    private final Vec3 riftCenter;
    private final Vec3[] riftJag = new Vec3[RIFT_POINTS];
    private final double fieldLength;
    private final double groundY;
    private final int stormEnd;
    /**
     * Finisher landing point and tick; mainLandedAt stays -1 until the last boulder lands, which
     * gates renderMainImpact.
     */
    private Vec3 mainLand;
    private int mainLandedAt = -1;

    MaxRockfallFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // Taking the source's x and z at the target's foot height keeps the run flat, so axis
        // never tilts.
        Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        this.axis = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        this.lateral = new Vec3(-axis.z, 0.0, axis.x);
        // Field length is floored at 6, so a caster standing on the target still gets a usable
        // field; fieldMid sits halfway along it from the caster's feet.
        this.fieldLength = Math.max(6.0, flat.length());
        this.groundY = targetBox.minY;
        this.fieldMid = feet.add(axis.scale(fieldLength * 0.5));
        // The rift hangs 22 units up, set 1.5 back from the target's ground point toward the
        // caster.
        this.riftCenter = ground().subtract(axis.scale(1.5)).add(0.0, RIFT_HEIGHT, 0.0);
        // The storm lasts at least 60 ticks.
        this.stormEnd = Math.max(60, this.duration);

        // A fixed seed gives the rift the same jagged shape on every cast, unlike the gusts, which
        // draw from rnd. The two end points get only a vertical offset and none along the axis.
        Random seeded = new Random(7731L);
        for (int k = 0; k < RIFT_POINTS; k++) {
            boolean end = k == 0 || k == RIFT_POINTS - 1;
            double jagAlong = end ? 0.0 : (seeded.nextDouble() - 0.5) * 2.6;
            double jagUp = (seeded.nextDouble() - 0.5) * 1.4;
            riftJag[k] = axis.scale(jagAlong).add(0.0, jagUp, 0.0);
        }
        for (int i = 0; i < GUSTS; i++) {
            Gust g = new Gust();
            g.along = (rnd.nextDouble() - 0.5) * (fieldLength + 6.0);
            g.height = 0.3 + rnd.nextDouble() * 4.2;
            g.phase = rnd.nextDouble() * 1.3;
            g.speed = 0.07 + rnd.nextDouble() * 0.05;
            gusts.add(g);
        }
    }

    /**
     * Squares progress so falls start slow and speed up: at f = 0.5 only a quarter of the path is
     * covered.
     */
    private static float easeIn(float f) {
        return f * f;
    }

    /**
     * Example: t = 5 gives 0.5, t = 46 gives 1.25, and t = 61 gives 1 × (1 − 5/10) = 0.5; from t =
     * 66 on the result is 0.
     */
    private float riftOpen(float t) {
        float open = Math.min(1f, t / TEAR_TICKS);
        if (t >= RIFT_FLARE_START && t < RIFT_FLARE_END) {
            open = RIFT_FLARE;
        }
        if (t > RIFT_CLOSE_START) {
            open *= Math.max(0f, 1f - (t - RIFT_CLOSE_START) / RIFT_CLOSE_TICKS);
        }
        return open;
    }

    /**
     * Storm level after yielding to standing weather: the time envelope multiplied by hold().
     */
    private float stormStrength(float t) {
        return stormEnvelope(t) * hold();
    }

    /**
     * stormEnd is at least 60, so the fade divisor is at least 8. With stormEnd 60, t = 46 gives
     * 0.5 on the rise and t = 56 gives 0.5 on the fall.
     */
    private float stormEnvelope(float t) {
        if (t < STORM_START) {
            return 0f;
        }
        if (t < STORM_FULL) {
            return (t - STORM_START) / (STORM_FULL - STORM_START);
        }
        return Math.max(0f, 1f - (t - STORM_FULL) / (stormEnd - STORM_FULL));
    }

    /**
     * u runs from -1 at k = 0 to +1 at k = 8, with k = 4 at the centre. Both the lateral spread
     * and the jag scale with open, so the seam collapses to riftCenter at open 0 and stretches 25%
     * wider during the flare.
     */
    private Vec3 riftPoint(int k, float open) {
        double u = ((double) k / (RIFT_POINTS - 1) * 2.0 - 1.0);
        return riftCenter
                .add(lateral.scale(u * RIFT_HALF_LENGTH * open))
                .add(riftJag[k].scale(open));
    }

    /**
     * Picks a random point in a rectangle around fieldMid, fieldLength + 6 long on the axis and
     * fieldLength × 0.7 + 8 wide across it; for fieldLength 10 that is 16 by 15.
     */
    private Vec3 fieldPoint() {
        return fieldMid
                .add(axis.scale((rnd.nextDouble() - 0.5) * (fieldLength + 6.0)))
                .add(lateral.scale((rnd.nextDouble() - 0.5) * (fieldLength * 0.7 + 8.0)));
    }

    /**
     * Fills {@code pts} with one blowing gust's strip. Each gust runs on its
     * own cycle. Returns false while a gust sits off-field.
     */
    private boolean gustPoints(Gust g, float t, Vec3[] pts) {
        // head cycles through [-0.15, 1.15) for non-negative t, and the strip trails it by
        // GUST_LENGTH, clipped to [0, 1]. Example: head 0.5 gives u0 0.28 and u1 0.5. One cycle
        // lasts 1.3 / speed ticks, about 11 to 19.
        double head = (t * g.speed + g.phase) % 1.3 - 0.15;
        double u1 = Math.min(1.0, head);
        double u0 = Math.max(0.0, head - GUST_LENGTH);
        if (u1 <= 0.0 || u0 >= 1.0 || u1 - u0 < 0.02) {
            return false;
        }
        // u maps across the field along lateral, from -halfWidth to +halfWidth, so each gust blows
        // sideways at a fixed axis offset, with sine sway and bob shaping the strip.
        double halfWidth = fieldLength * 0.5 + 8.0;
        for (int k = 0; k < pts.length; k++) {
            double u = u0 + (u1 - u0) * k / (pts.length - 1);
            double sway = Math.sin(u * 6.0 + g.phase * 5.0) * 0.5;
            double bob = Math.sin(u * 8.5 + g.phase * 7.0) * 0.35;
            pts[k] = fieldMid.add(axis.scale(g.along + sway))
                    .add(lateral.scale(-halfWidth + 2.0 * halfWidth * u))
                    .add(0.0, g.height + bob, 0.0);
        }
        return true;
    }

    /**
     * Yields the rockfall to a sandstorm standing over the field. ceded rises
     * with the weather above the level it had at the start and eases back
     * slowly if the weather stills.
     */
    private float skyFloor = -1f;
    private float ceded;
    /**
     * Largest per-tick drop of ceded, while rises are taken at once; falling from 0.5 back to 0
     * takes seven ticks.
     */
    private static final float UNCEDE = 0.08f;

    private void followSky() {
        // The call's result and the array's fifth entry give the current sandstorm level over
        // fieldMid; with no standing sandstorm the level is 0.
        double[] field = new double[5];
        float now = TerrainFieldFx.standingWeather(fieldMid, "SANDSTORM", field) ? (float) field[4] : 0f;
        // skyFloor starts at -1 so the first call records the weather already present; only
        // weather beyond that baseline is yielded to.
        if (skyFloor < 0f) {
            skyFloor = now;
        }
        // want is the share of the remaining headroom that the weather has taken: floor 0.2 and
        // now 0.6 give (0.6 − 0.2) / 0.8 = 0.5. A floor of 1 or more yields nothing, which also
        // avoids dividing by zero.
        float want = skyFloor >= 1f ? 0f : Math.max(0f, (now - skyFloor) / (1f - skyFloor));
        ceded = want > ceded ? want : Math.max(want, ceded - UNCEDE);
    }

    /** How much of the rockfall this casting still plays; the rest is the sky's. */
    private float hold() {
        return 1f - ceded;
    }

    /**
     * Runs once per tick. followSky goes first so hold() reflects this tick's weather for the
     * storm cue and strength below; rift dust, boulder drops and chip motion follow, then storm
     * sounds and particles.
     */
    @Override
    protected void onTick() {
        followSky();

        if (age == 1) {
            // On the opening tick only: the self channel, the rift sounds and a camera shake out
            // to 36.
            channelSelf(44f);
            sound(riftCenter, SoundEvents.WITHER_BREAK_BLOCK, 1f, 0.4f);
            sound(riftCenter, SoundEvents.STONE_BREAK, 1f, 0.3f);
            sound(riftCenter, SoundEvents.DEEPSLATE_BREAK, 0.8f, 0.35f);
            traumaNear(0.18f, 36.0);
        }

        // Ground tremor while the rift tears.
        if (age <= TEAR_TICKS) {
            // The tremor sound plays on ticks 3, 6 and 9, while the light shake runs on every tick
            // through TEAR_TICKS.
            if (age % 3 == 0) {
                sound(riftCenter, SoundEvents.STONE_BREAK, 0.7f, 0.35f + rnd.nextFloat() * 0.15f);
            }
            traumaNear(0.04f, 30.0);
        }

        float open = riftOpen(age);
        // On even ticks, dust and gold motes fall from across the open part of the seam, scaled by
        // open; they stop once open drops to 0.05 or less.
        if (open > 0.05f) {
            if (age % 2 == 0) {
                for (int i = 0; i < 3; i++) {
                    Vec3 at = riftCenter
                            .add(lateral.scale((rnd.nextDouble() - 0.5) * 2.0 * RIFT_HALF_LENGTH * open))
                            .add(jitter(0.6));
                    puff(at, new Vec3(0, -0.1 - rnd.nextDouble() * 0.06, 0).add(jitter(0.02)),
                            18 + rnd.nextInt(8), 0.8f, 0.05f, DUST, 0.34f * open);
                }
            }
            if ((age % 2) == 0) {
                Vec3 at = riftCenter
                        .add(lateral.scale((rnd.nextDouble() - 0.5) * 2.0 * RIFT_HALF_LENGTH * open));
                mote(at, new Vec3(0, -0.12, 0).add(jitter(0.03)), 24, 0.05f,
                        GOLD_MOTE, OCHRE, 0.006f, 0.98f);
            }
        }

        // Boulders fall in sequence; the last one is the heavy finisher.
        for (int i = 0; i < BOULDERS; i++) {
            // Each drop tick matches exactly one i, so each boulder is created once; it is then
            // advanced in the same tick, starting at its from point.
            if (age == FIRST_FALL + i * FALL_SPACING) {
                dropBoulder(i);
            }
        }
        for (Boulder b : boulders) {
            advance(b);
        }
        advanceChips();

        // The haboob rolls in with the storm.
        float storm = stormStrength(age);
        // The storm cue plays only on its exact start tick, and only if the sky has not
        // already taken the storm.
        if (age == STORM_START && hold() > 0.03f) {
            sound(fieldMid, SoundEvents.BREEZE_IDLE_GROUND, 1f, 0.5f);
            sound(fieldMid, SoundEvents.SAND_FALL, 1f, 0.5f);
            sound(fieldMid, SoundEvents.PHANTOM_FLAP, 0.7f, 0.4f);
        }
        if (storm > 0.03f) {
            if (age % 3 == 0) {
                sound(fieldPoint(), SoundEvents.SAND_BREAK, 0.5f * storm, 0.5f + rnd.nextFloat() * 0.3f);
            }
            if (age % 9 == 0) {
                sound(fieldMid, SoundEvents.BREEZE_WHIRL, 0.55f * storm, 0.6f);
            }
            // Spawns one to three dust puffs per tick: storm 0.5 gives 1 + 1 = 2, full storm gives
            // 3.
            int dust = 1 + (int) (2f * storm);
            for (int i = 0; i < dust; i++) {
                // Dust and motes drift along lateral, the same sideways direction in which the
                // gusts and the haboob travel.
                puff(fieldPoint().add(0.0, 0.2 + rnd.nextDouble() * 2.5, 0.0),
                        lateral.scale(0.14 + rnd.nextDouble() * 0.08).add(jitter(0.02)),
                        14 + rnd.nextInt(8), 0.7f, 0.06f, DUST, 0.3f * storm);
            }
            for (int i = 0; i < 2; i++) {
                mote(fieldPoint().add(0.0, 0.3 + rnd.nextDouble() * 3.0, 0.0),
                        lateral.scale(0.18 + rnd.nextDouble() * 0.1).add(jitter(0.03)),
                        14, 0.045f, GOLD_MOTE, OCHRE, 0.002f, 0.98f);
            }
        }
    }

    /**
     * Builds boulder i with its landing spot, start point under the rift and look, then plays the
     * release sounds and dust at the start point.
     */
    private void dropBoulder(int i) {
        Boulder b = new Boulder();
        b.last = i == BOULDERS - 1;
        // The finisher is size 1.6 and the others 0.75 to 1.45; each extent is then scaled by a
        // factor between 0.8 and 1.15.
        float size = b.last ? 1.6f : (float) (0.75 + rnd.nextDouble() * 0.7);
        b.hx = size * (0.85f + rnd.nextFloat() * 0.3f);
        b.hy = size * (0.8f + rnd.nextFloat() * 0.3f);
        b.hz = size * (0.85f + rnd.nextFloat() * 0.3f);

        if (b.last) {
            // The finisher lands hard just in front of the target.
            b.land = ground().subtract(axis.scale(Math.max(1.2, targetBox.getXsize() * 0.55)));
        } else {
            // Other landings scatter around the target. side spans ±max(3.5, 1.6 × box size) and
            // along runs from −0.6 to +0.4 of max(4, 1.8 × box size), so more land on the caster's
            // side; for box size 1 that is ±3.5 across and −2.4 to +1.6 along.
            double side = (rnd.nextDouble() - 0.5) * 2.0 * Math.max(3.5, targetBox.getSize() * 1.6);
            double along = (rnd.nextDouble() - 0.6) * Math.max(4.0, targetBox.getSize() * 1.8);
            b.land = ground().add(lateral.scale(side)).add(axis.scale(along));
        }
        // to is the ground point raised by hy; boulderAt sinks the boulder from there after
        // landing.
        b.to = b.land.add(0.0, b.hy, 0.0);
        // Each fall starts just under the rift, within 80% of its half-length across.
        b.from = riftCenter.subtract(0.0, 0.9, 0.0)
                .add(lateral.scale((rnd.nextDouble() - 0.5) * 2.0 * RIFT_HALF_LENGTH * 0.8))
                .add(jitter(0.5));
        b.at = b.from;
        b.born = age;
        b.spin = (float) ((rnd.nextDouble() - 0.5) * 0.5);
        b.yaw = rnd.nextDouble() * Math.PI * 2.0;
        b.seed = rnd.nextLong();
        b.color = FxGeometry.lerpColor(OCHRE, TAN, rnd.nextFloat());
        boulders.add(b);

        sound(b.from, SoundEvents.GRAVEL_BREAK, 0.8f, 0.45f);
        sound(b.from, SoundEvents.STONE_FALL, 0.9f, 0.4f);
        for (int k = 0; k < 4; k++) {
            puff(b.from.add(jitter(0.9)), new Vec3(0, -0.05, 0).add(jitter(0.04)),
                    24 + rnd.nextInt(8), 0.9f, 0.06f, DUST, 0.36f);
        }
    }

    /**
     * Landed boulders return at once, so they no longer move, spin or shed dust.
     */
    private void advance(Boulder b) {
        if (b.landedAt >= 0) {
            return;
        }
        float f = Math.min(1f, (age - b.born) / (float) FALL_TICKS);
        b.at = b.from.add(b.to.subtract(b.from).scale(easeIn(f)));
        b.yaw += b.spin;
        // The newest position goes to the front and the oldest is dropped beyond TRAIL_POINTS, so
        // the trail holds at most seven points.
        b.trail.add(0, b.at);
        while (b.trail.size() > TRAIL_POINTS) {
            b.trail.remove(b.trail.size() - 1);
        }
        if (age % 2 == 0) {
            puff(b.at.add(jitter(0.4)), new Vec3(0, -0.02, 0).add(jitter(0.02)),
                    18 + rnd.nextInt(8), 0.5f, 0.05f, DUST, 0.28f);
        }
        // f reaches 1 at born + FALL_TICKS, the landing tick.
        if (f >= 1f) {
            land(b);
        }
    }

    /**
     * Pins the boulder to to, clears its trail and leaves a crater whose radius is the larger
     * horizontal extent times 4.5 for the finisher or 1.9 otherwise, so a finisher with hx 1.7
     * gets 7.65.
     */
    private void land(Boulder b) {
        b.landedAt = age;
        b.at = b.to;
        b.trail.clear();
        Crater c = new Crater();
        c.at = b.land;
        c.radius = Math.max(b.hx, b.hz) * (b.last ? 4.5f : 1.9f);
        c.born = age;
        craters.add(c);

        if (b.last) {
            // mainLand and mainLandedAt feed renderMainImpact. The finisher also strikes the
            // target with a knockdown and throws up to 60 chips, limited by MAX_CHIPS.
            mainLand = b.land;
            mainLandedAt = age;
            sound(b.land, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.5f);
            sound(b.land, SoundEvents.WITHER_BREAK_BLOCK, 1f, 0.45f);
            sound(b.land, SoundEvents.ANVIL_LAND, 0.9f, 0.4f);
            sound(b.land, SoundEvents.STONE_BREAK, 1f, 0.3f);
            traumaNear(0.85f, 40.0);
            strikeTarget(1.6f, React.KNOCKDOWN);
            spray(b.land, 60, 0.7, 0.3, 0.3);
            dustBurst(b.land, 18, 1.0);
            gold(b.land, 16);
        } else {
            sound(b.land, SoundEvents.STONE_BREAK, 1f, 0.4f + rnd.nextFloat() * 0.15f);
            sound(b.land, SoundEvents.ANVIL_LAND, 0.55f, 0.5f);
            sound(b.land, SoundEvents.GRAVEL_BREAK, 0.8f, 0.6f);
            traumaNear(0.24f, 32.0);
            spray(b.land, 10, 0.3, 0.18, 0.2);
            dustBurst(b.land, 9, 0.7);
            gold(b.land, 6);
        }
    }

    /**
     * Each chip starts 0.2 above the impact on a random horizontal heading, moving power × 0.4 to
     * 1.2 outward plus 0.2 to 0.5 upward, and lives 12 to 19 ticks. The loop stops early once
     * MAX_CHIPS are alive, so a burst can add fewer than count.
     */
    private void spray(Vec3 at, int count, double power, double minSize, double sizeRange) {
        for (int i = 0; i < count && chips.size() < MAX_CHIPS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Chip c = new Chip();
            c.pos = at.add(0.0, 0.2, 0.0);
            c.prev = c.pos;
            c.vel = new Vec3(Math.cos(a), 0.0, Math.sin(a))
                    .scale(power * (0.4 + rnd.nextDouble() * 0.8))
                    .add(0.0, 0.2 + rnd.nextDouble() * 0.3, 0.0);
            c.life = 12 + rnd.nextInt(8);
            c.size = (float) (minSize + rnd.nextDouble() * sizeRange);
            chips.add(c);
        }
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            // prev is saved before moving so renderChips can interpolate within the tick; gravity
            // of 0.035 is applied before the 0.96 drag.
            c.prev = c.pos;
            c.vel = c.vel.add(0.0, -0.035, 0.0).scale(0.96);
            c.pos = c.pos.add(c.vel);
            // Removing through the iterator drops expired chips without disturbing the loop.
            if (++c.age >= c.life) {
                it.remove();
            }
        }
    }

    /**
     * Puffs start on a ring 0.4 × spread from the impact and move outward and slightly up.
     */
    private void dustBurst(Vec3 at, int count, double spread) {
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            puff(at.add(out.scale(0.4 * spread)).add(0.0, 0.15, 0.0),
                    out.scale(0.06 + rnd.nextDouble() * 0.07).add(0.0, 0.05 + rnd.nextDouble() * 0.04, 0.0),
                    28 + rnd.nextInt(14), 0.55f, 0.07f, DUST, 0.4f);
        }
    }

    private void gold(Vec3 at, int count) {
        for (int i = 0; i < count; i++) {
            // Motes fly out in random directions with an extra 0.1 of upward speed.
            Vec3 out = jitter(1.0).normalize();
            mote(at.add(0.0, 0.3, 0.0), out.scale(0.08 + rnd.nextDouble() * 0.12).add(0.0, 0.1, 0.0),
                    16 + rnd.nextInt(10), 0.05f, GOLD_MOTE, OCHRE, 0.004f, 0.97f);
        }
    }

    /**
     * Recomputes the position from a render time t that can fall between ticks, rather than
     * reading the ticked at field. After landing the boulder sinks over SINK_TICKS: hy 1 at 1.5
     * ticks after landing gives 1 × 0.45 × 0.5 = 0.225 down.
     */
    private Vec3 boulderAt(Boulder b, float t) {
        if (b.landedAt >= 0) {
            // Sink a touch into the dirt after impact.
            float sink = Math.min(1f, (t - b.landedAt) / (float) SINK_TICKS);
            return b.to.subtract(0.0, b.hy * SINK * sink, 0.0);
        }
        float f = Math.min(1f, (t - b.born) / (float) FALL_TICKS);
        return b.from.add(b.to.subtract(b.from).scale(easeIn(f)));
    }

    /**
     * Bright pass: highlight ribbons on gusts 0, 4, up to 32, nine of the 34, at 0.14 of storm;
     * nothing is drawn when the faded storm is 0.02 or less.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Pale gold highlights along every fourth gust.
        float storm = stormStrength(t) * this.fade;
        if (storm <= 0.02f) {
            return;
        }
        Vec3[] pts = new Vec3[GUST_POINTS];
        for (int i = 0; i < gusts.size(); i += 4) {
            if (!gustPoints(gusts.get(i), t, pts)) {
                continue;
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.02f, 0.16f, GOLD_MOTE, PALE_GOLD,
                    0f, 0.14f * storm);
        }
    }

    /**
     * Draws each layer into the fog buffer in a fixed order: rift, boulders, craters, finisher
     * stamp, chips, then storm.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderRift(fog, cam, camLeft, camUp, t);
        renderBoulders(fog, cam, camLeft, camUp, t);
        renderCraters(fog, cam, t);
        renderMainImpact(fog, cam, t);
        renderChips(fog, cam, t);
        renderStorm(fog, cam, camLeft, camUp, t);
    }

    /** The finisher's stamp: a spreading curtain ring and a dust column upward. */
    private void renderMainImpact(VertexConsumer fog, Vec3 cam, float t) {
        if (mainLandedAt < 0) {
            return;
        }
        float since = t - mainLandedAt;
        if (since < 0f) {
            return;
        }
        // The curtain ring's radius grows from 1 to 6 over 10 ticks as it fades; 5 ticks after
        // landing gives radius 3.5 at 0.35 alpha before fade. Sixteen wall segments of height 3
        // approximate the circle.
        float curtain = since / MAIN_CURTAIN_TICKS;
        if (curtain <= 1f) {
            float r = 1f + 5f * curtain;
            for (int i = 0; i < 16; i++) {
                double a0 = Math.PI * 2 * i / 16;
                double a1 = Math.PI * 2 * (i + 1) / 16;
                Vec3 p0 = mainLand.add(Math.cos(a0) * r, 0.05, Math.sin(a0) * r);
                Vec3 p1 = mainLand.add(Math.cos(a1) * r, 0.05, Math.sin(a1) * r);
                FxGeometry.wall(fog, cam, p0, p1, 3.0f, DARK_BROWN, DUST,
                        0.7f * (1f - curtain) * this.fade, 0f);
            }
        }
        // The dust column rises from 1 to 10 tall and widens its top from 3 to 7 over 14 ticks,
        // fading as it goes.
        float column = since / MAIN_COLUMN_TICKS;
        if (column <= 1f) {
            Vec3 base = mainLand.add(0.0, 0.1, 0.0);
            Vec3 top = mainLand.add(0.0, 1.0 + 9.0 * column, 0.0);
            FxGeometry.cylinder(fog, cam, base, top, 3.0f, 3.0f + 4.0f * column, 20,
                    DUST, TAN, 0.55f * (1f - column) * this.fade, 0f);
        }
    }

    private void renderRift(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Opacity and size both follow riftOpen times fade, so the flare briefly enlarges the disc
        // and the seam.
        float open = riftOpen(t) * this.fade;
        if (open <= 0.02f) {
            return;
        }
        FxGeometry.disc(fog, cam, riftCenter.add(0.0, 0.4, 0.0), new Vec3(0, 1, 0),
                (float) (5.2 * open), 20, RIFT, DARK_BROWN, 0.85f * open, 0f);

        // Each of the eight seam segments is drawn as three stacked bolts, from wide to thin, all
        // passed one seed that depends only on k.
        for (int k = 0; k + 1 < RIFT_POINTS; k++) {
            Vec3 a = riftPoint(k, open);
            Vec3 b = riftPoint(k + 1, open);
            long seed = 4411L + k * 97L;
            FxGeometry.bolt(fog, cam, camLeft, camUp, a, b, seed, 1.3f * open, DARK_TAN, 0.8f * open, 4);
            FxGeometry.bolt(fog, cam, camLeft, camUp, a, b, seed, 0.55f * open, BROWN, 0.9f * open, 4);
            FxGeometry.bolt(fog, cam, camLeft, camUp, a, b, seed, 0.2f * open, RIFT, 0.95f * open, 4);
        }

        // Cracks forking off the torn seam.
        for (int i = 0; i < 4; i++) {
            // Cracks leave seam points 1, 3, 5 and 7 and alternate direction along the axis; the
            // first two head toward −lateral and the last two toward +lateral, each dipping 0.7 ×
            // open.
            Vec3 from = riftPoint(1 + i * 2, open);
            Vec3 to = from
                    .add(axis.scale((i % 2 == 0 ? 1 : -1) * 3.2 * open))
                    .add(lateral.scale((i < 2 ? -1 : 1) * 1.4 * open))
                    .add(0.0, -0.7 * open, 0.0);
            FxGeometry.bolt(fog, cam, camLeft, camUp, from, to, 5533L + i * 31L, 0.32f * open, DARK_TAN, 0.8f * open, 6);
        }
    }

    private void renderBoulders(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Boulder b : boulders) {
            if (t < b.born) {
                continue;
            }
            Vec3 at = boulderAt(b, t);
            // In flight, yaw is extrapolated by spin for the part of a tick past age; once landed
            // it stays at the last ticked yaw.
            double yaw = b.landedAt >= 0 ? b.yaw : b.yaw + b.spin * (t - age);
            FxGeometry.boulder(fog, cam, at, b.hx, b.hy, b.hz, 0.38f, b.seed, yaw,
                    b.color, DARK_BROWN, 0.97f * this.fade);

            // The trail is stored newest first, so it is reversed to run oldest to newest, and its
            // last point is replaced by the interpolated position so the ribbon meets the boulder;
            // a ribbon needs at least two points.
            if (b.landedAt < 0 && b.trail.size() >= 2) {
                Vec3[] pts = new Vec3[b.trail.size()];
                for (int k = 0; k < pts.length; k++) {
                    pts[k] = b.trail.get(pts.length - 1 - k);
                }
                pts[pts.length - 1] = at;
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.15f,
                        Math.max(b.hx, b.hz) * 1.6f, DUST, TAN, 0f, 0.55f * this.fade);
            }
        }
    }

    private void renderCraters(VertexConsumer fog, Vec3 cam, float t) {
        for (Crater c : craters) {
            // Craters grow to full radius over 4 ticks and are skipped until t passes the landing
            // tick.
            float grow = Math.min(1f, (t - c.born) / 4f);
            if (grow <= 0f) {
                continue;
            }
            FxGeometry.disc(fog, cam, c.at.add(0.0, 0.04, 0.0), new Vec3(0, 1, 0),
                    c.radius * grow, 16, DARK_BROWN, BROWN, 0.75f * this.fade, 0.15f * this.fade);
            FxGeometry.ring(fog, cam, c.at.x, c.at.y + 0.05, c.at.z,
                    c.radius * (0.9f + 0.5f * grow), 0.45f, BROWN, 0.7f * this.fade, 20);
        }
    }

    private void renderChips(VertexConsumer fog, Vec3 cam, float t) {
        // partial is how far t sits past the last tick, clamped to [0, 1], for interpolating
        // between prev and pos.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Chip c : chips) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            // Each shard lies along its velocity, centred on the interpolated point; a near-zero
            // velocity falls back to straight up so a zero vector is never normalised.
            Vec3 along = c.vel.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : c.vel.normalize();
            Vec3 base = at.subtract(along.scale(c.size * 0.5));
            Vec3 tip = at.add(along.scale(c.size * 0.5));
            FxGeometry.shard(fog, cam, base, tip, c.size * 0.35f, BROWN, TAN, 0.95f * this.fade);
        }
    }

    /**
     * The haboob is drawn first, on its own schedule and ahead of the storm-strength check; the
     * gust ribbons then cover all 34 gusts, wider and more opaque than the bright pass.
     */
    private void renderStorm(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderHaboob(fog, cam, t);
        float storm = stormStrength(t) * this.fade;
        if (storm <= 0.02f) {
            return;
        }
        Vec3[] pts = new Vec3[GUST_POINTS];
        for (Gust g : gusts) {
            if (!gustPoints(g, t, pts)) {
                continue;
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.06f, 0.7f, DUST, TAN, 0f, 0.6f * storm);
        }
    }

    /**
     * The haboob wall itself - a tall sand curtain sweeping across the field.
     */
    private void renderHaboob(VertexConsumer fog, Vec3 cam, float t) {
        float since = t - HABOOB_START;
        if (since < 0f || since > HABOOB_TICKS) {
            return;
        }
        // Alpha fades in over the first 6 ticks and out over the last 8.
        float alpha = Math.min(1f, since / 6f) * Math.min(1f, (HABOOB_TICKS - since) / 8f) * this.fade;
        if (alpha <= 0.02f) {
            return;
        }

        // The wall's line sweeps across the field along lateral, from −half to +half, as p runs
        // from 0 to 1; at since 17, p is 0.5 and the line crosses fieldMid at alpha 0.55 × fade.
        // The panels together span 2 × span along the axis.
        float p = since / HABOOB_TICKS;
        double half = fieldLength * 0.5 + 12.0;
        double span = fieldLength * 0.5 + 8.0;
        Vec3 line = new Vec3(fieldMid.x, groundY + 0.05, fieldMid.z)
                .add(lateral.scale(-half + 2.0 * half * p));
        for (int i = 0; i < HABOOB_PANELS; i++) {
            Vec3 a = line.add(axis.scale(-span + 2.0 * span * i / HABOOB_PANELS));
            Vec3 b = line.add(axis.scale(-span + 2.0 * span * (i + 1) / HABOOB_PANELS));
            FxGeometry.wall(fog, cam, a, b, HABOOB_HEIGHT, DUST, TAN, 0.55f * alpha, 0f);
        }
    }
}
