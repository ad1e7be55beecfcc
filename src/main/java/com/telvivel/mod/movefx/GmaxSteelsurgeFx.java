/*
 * Plays a timed steel-plate surge driven by the inherited tick counter: onTick stomps at
 * STOMP_TICK, raises one row of plates every ROW_GAP ticks from SURGE_START, crashes into the
 * target once at impactTick, morphs the plates from morphStart, and hums until hazardEnd. The
 * plates, floor rings and loose plates it records are the only state the two render passes read.
 * renderCore draws bright outlines and shock effects, while renderDark draws solid copper faces
 * from the same flip, heaveLift, edgeVector and spikeAxis math at the partial tick t. The
 * constructor derives every timing once from the horizontal distance to the target.
 */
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
 * Steelsurge: rows of copper plates tip up one after another from the user's
 * feet toward the target, the surge crashes into it, and afterwards the far
 * plates morph into leaning spikes while the near ones sink away.
 */
final class GmaxSteelsurgeFx extends AbstractMoveFx {

    /**
     * Packed ARGB colours with full alpha; COPPER and COPPER_DARK fill the solid faces, the
     * brighter ones are for outlines, sparks and glints.
     */
    private static final int COPPER = 0xFFD2702C;
    private static final int COPPER_DARK = 0xFF7A3A13;
    private static final int COPPER_HOT = 0xFFFFA24A;
    private static final int CHROME = 0xFFE8ECF0;
    private static final int SILVER = 0xFFB8BEC6;
    private static final int GLINT = 0xFFFFFFFF;
    private static final int SPARK = 0xFFFFE9A8;
    private static final int SOOT = 0xFF3A3630;

    private static final int STOMP_TICK = 1;
    private static final int STOMP_RING_TICKS = 10;
    private static final int SURGE_START = 8;
    /**
     * Rows are raised on ticks SURGE_START, SURGE_START + ROW_GAP, …, so the last row (15) appears
     * at tick 38.
     */
    private static final int ROWS = 16;
    private static final int ROW_GAP = 2;
    private static final int PLATE_RISE = 4;
    private static final int HEAVE_TICKS = 8;
    private static final int MORPH_TICKS = 12;

    /** Plates farther than this share of the run morph into spikes; nearer ones sink away. */
    private static final double FAR_SHARE = 0.55;
    private static final int PLATES_MIN = 5;
    private static final int PLATES_MAX = 9;
    /**
     * Rows hold 5 + row/4 plates, which gives 4×5 + 4×6 + 4×7 + 4×8 = 104 over 16 rows, exactly
     * this cap.
     */
    private static final int MAX_PLATES = 104;
    /**
     * Half-width in radians of the fan of plates in each row, centred on the direction to the
     * target.
     */
    private static final double ARC_HALF = 0.95;
    /** How far a plate tips up, in radians: a little short of vertical. */
    private static final double FLIP_MAX = 1.34;
    private static final double SPIKE_LEAN = 0.34;
    private static final float SPIKE_STRETCH = 1.55F;
    private static final int HUM_EVERY = 8;

    private static final double GLEAM_LEN = 0.30;
    private static final float GLINT_R = 0.28F;
    private static final float GLINT_A = 0.28F;
    private static final int LOOSE_PLATES = 8;
    private static final int LOOSE_TICKS = 16;
    private static final double LOOSE_GRAVITY = 0.075;
    private static final int SHOCK_SHELLS = 3;
    private static final int SHOCK_SIDES = 26;
    private static final int SPALL_BURRS = 8;

    /**
     * One raised plate: base is its foot on the floor line, out the horizontal unit direction away
     * from the user, and side the horizontal perpendicular used for its width and for the spike
     * twist. born is the tick it started tipping, heave is set only at the crash, and far picks
     * spike versus sinking.
     */
    private static final class Plate {
        Vec3 base;
        Vec3 out;
        Vec3 side;
        double halfWidth;
        double height;
        double twist;
        int row;
        int born;
        long seed;
        float heave;
        boolean far;
    }

    /**
     * A plate flung from the crash; its position comes from loosePos, and spin and phase turn it
     * about its own axes while it flies.
     */
    private static final class Loose {
        Vec3 pos;
        Vec3 vel;
        double spin;
        double phase;
        float halfWidth;
        float halfHeight;
        int born;
    }

    /**
     * A floor ring lasting life ticks from born; expand selects a growing, fading ring instead of
     * a fixed glinting one.
     */
    private static final class FloorRing {
        Vec3 at;
        int born;
        int life;
        float radius;
        float width;
        int color;
        boolean expand;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<FloorRing> rings = new ArrayList<>();
    private final List<Loose> loose = new ArrayList<>();
    private final Vec3 userFeet;
    private final Vec3 axis;
    private final Vec3 lateral;
    private final double runLength;
    private final double rowStep;
    private final double plateHeight;
    private final int impactTick;
    private final int morphStart;
    private final int hazardEnd;
    private float shock;
    private float impact;
    private boolean crashed;

    /**
     * Example with runLength 12 and duration 80: rowStep is 16/16 = 1.0, arrivalRow is
     * ceil(16×12/16) − 1 = 11, impactTick is max(14, min(54, 8 + 22)) = 30, morphStart is 38 and
     * hazardEnd is max(56, 80) = 80.
     */
    GmaxSteelsurgeFx(Vec3 source, Entity target,
                     Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The feet height is taken from the target's box floor, so the whole run lies on the
        // target's ground level.
        this.userFeet = new Vec3(source.x, this.targetBox.minY, source.z);
        Vec3 run = new Vec3(this.targetCenter.x - source.x, 0.0, this.targetCenter.z - source.z);
        // If the target is straight above or at the source, the run falls back to the +X axis so
        // normalize never divides by zero.
        this.axis = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1, 0, 0);
        this.lateral = new Vec3(-this.axis.z, 0.0, this.axis.x);
        // Runs shorter than 8 blocks are stretched to 8, so near targets still get the full sweep
        // of rows.
        this.runLength = Math.max(8.0, run.length());
        // Row r sits at radius rowStep × (r + 1), so the last row reaches 4 blocks past the
        // target.
        this.rowStep = (this.runLength + 4.0) / ROWS;
        this.plateHeight = Math.max(1.5, this.targetBox.getYsize() * 0.42);
        // This is the first row whose radius reaches runLength, clamped to 0..15. With the minimum
        // run of 8: ceil(16×8/12) − 1 = 10, and row 10 has radius 11 × 0.75 = 8.25.
        int arrivalRow = Math.max(0, Math.min(ROWS - 1,
                (int) Math.ceil(ROWS * this.runLength / (this.runLength + 4.0)) - 1));
        // Impact follows the surge front but never comes before tick 14. For short durations the
        // floor of 14 wins over duration − 26.
        this.impactTick = Math.max(14, Math.min(this.duration - 26,
                SURGE_START + ROW_GAP * arrivalRow));
        this.morphStart = this.impactTick + 8;
        // hazardEnd is never below duration, and it is also pushed past the morph plus six ticks.
        this.hazardEnd = Math.max(this.morphStart + MORPH_TICKS + 6, this.duration);
    }

    private double bodyWidth() {
        return Math.max(1.2, this.targetBox.getSize());
    }

    /**
     * Cubic ease-out: 0.5 maps to 1 − 0.125 = 0.875, so motion is fast early and settles at 1.
     */
    private static float easeOut(float f) {
        return 1.0F - (1.0F - f) * (1.0F - f) * (1.0F - f);
    }

    /** How far a plate has tipped up: 0 lying flat, 1 fully raised. */
    private float flip(Plate p, float t) {
        // A plate reaches full tilt PLATE_RISE ticks after it is born; two ticks in gives
        // easeOut(0.5) = 0.875.
        float f = easeOut(Math.max(0.0F, Math.min(1.0F, (t - p.born) / PLATE_RISE)));
        // Near plates are scaled down by the morph, so they lie flat again once morph reaches 1
        // and the renderers then skip them.
        return p.far ? f : f * (1.0F - morph(t));
    }

    /** 0 while going up, 1 once the plates have welded into spikes. */
    private float morph(float t) {
        // The morph is linear over MORPH_TICKS; six ticks after morphStart it is 0.5.
        return Math.max(0.0F, Math.min(1.0F, (t - this.morphStart) / (float) MORPH_TICKS));
    }

    /** Extra lift of a plate heaved by the crash, bouncing and dying out. */
    private float heaveLift(Plate p, float t) {
        // Plates without heave are skipped, and so are plates raised after the crash, which keep
        // heave 0.
        if (p.heave <= 0.0F || t < this.impactTick) return 0.0F;
        float k = Math.max(0.0F, 1.0F - (t - this.impactTick) / (float) HEAVE_TICKS);
        // The bounce is an absolute sine under a squared linear decay over HEAVE_TICKS. For heave
        // 1.1, one tick after impact: 1.1 × 0.875² × |sin 0.9| ≈ 0.66 blocks.
        return p.heave * k * k * (float) Math.abs(Math.sin((t - this.impactTick) * 0.9));
    }

    private Vec3 loosePos(Loose l, float t) {
        // A ballistic path whose drop grows with the square of elapsed time. With an upward speed
        // of 1.0, the plate peaks about 6.7 ticks after launch.
        double dt = Math.max(0.0, t - l.born);
        return l.pos.add(l.vel.scale(dt)).subtract(0.0, LOOSE_GRAVITY * dt * dt, 0.0);
    }

    /** The plate's edge vector while tipping up, from its base line to its top edge. */
    private Vec3 edgeVector(Plate p, float flip) {
        // At full flip the angle is 1.34 rad, so the edge is cos ≈ 0.23 outward and sin ≈ 0.97
        // upward times the plate height; at flip 0 it lies flat along out.
        double a = FLIP_MAX * flip;
        return p.out.scale(Math.cos(a) * p.height).add(0.0, Math.sin(a) * p.height, 0.0);
    }

    /** A plate's spike axis: leaning outward, twisting sideways as the morph goes on. */
    private Vec3 spikeAxis(Plate p, float morph) {
        // The twist grows with the morph, swinging the lean from straight outward toward side by
        // up to ±0.75 rad.
        double tw = p.twist * morph;
        Vec3 tipped = p.out.scale(Math.cos(tw)).add(p.side.scale(Math.sin(tw)));
        // Adding a 0.34 horizontal lean to straight up tilts the spike about 19° from vertical
        // before normalising to unit length.
        return new Vec3(0.0, 1.0, 0.0).add(tipped.scale(SPIKE_LEAN)).normalize();
    }

    private void raiseRow(int row) {
        double radius = this.rowStep * (row + 1);
        // Rows 0–3 get 5 plates and rows 12–15 get 8; PLATES_MAX is never the limiting value for
        // rows below 16.
        int count = Math.min(PLATES_MAX, PLATES_MIN + row / 4);
        double span = ARC_HALF * 2.0;
        double heading = Math.atan2(this.axis.z, this.axis.x);
        for (int i = 0; i < count && this.plates.size() < MAX_PLATES; i++) {
            // Plates are spread evenly across the arc from heading − ARC_HALF to heading +
            // ARC_HALF; a single plate would sit at the centre.
            double a = heading - ARC_HALF + span * (count == 1 ? 0.5 : i / (double) (count - 1));
            Plate p = new Plate();
            p.out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            p.side = new Vec3(-p.out.z, 0.0, p.out.x);
            // Each plate takes 44% of its share of the arc length, capped at 1.7. Row 0 with
            // rowStep 1: 1 × 1.9 / 5 × 0.44 ≈ 0.17; row 15: 16 × 1.9 / 8 × 0.44 ≈ 1.67.
            p.halfWidth = Math.min(1.7, radius * span / count * 0.44);
            p.height = this.plateHeight * (0.85 + this.rnd.nextDouble() * 0.3);
            p.twist = (this.rnd.nextDouble() - 0.5) * 1.5;
            p.row = row;
            p.born = this.age;
            p.seed = this.rnd.nextLong();
            // The small lift keeps the base line just above the floor.
            p.base = this.userFeet.add(p.out.scale(radius)).add(0.0, 0.02, 0.0);
            // With runLength 12 and rowStep 1, the cutoff is 6.6, so rows from index 6 (radius 7)
            // onward become spikes.
            p.far = p.base.distanceTo(this.userFeet) > this.runLength * FAR_SHARE;
            this.plates.add(p);
        }
        Vec3 at = this.userFeet.add(this.axis.scale(radius));
        // Pitch climbs with each row, from 0.62 at row 0 to about 1.15 at row 15, so the surge
        // rises in tone as it nears the target.
        float pitch = 0.62F + row * 0.035F;
        sound(at, SoundEvents.COPPER_PLACE, 0.85F, pitch);
        sound(at, SoundEvents.ANVIL_PLACE, 0.6F, pitch * 0.9F);
        // The heavier clang plays on rows 0, 3, 6, 9, 12 and 15.
        if (row % 3 == 0) {
            sound(at, SoundEvents.IRON_GOLEM_ATTACK, 0.45F, 0.8F + row * 0.03F);
        }
        traumaNear(0.05F, 30);

        for (int i = 0; i < 4; i++) {
            // Sparks scatter sideways across roughly the width of the row's arc at that radius.
            Vec3 spark = at.add(this.lateral.scale((this.rnd.nextDouble() - 0.5) * radius
                    * ARC_HALF * 1.6)).add(0.0, 0.20, 0.0);
            mote(spark, jitter(0.11).add(0.0, 0.14, 0.0), 10 + this.rnd.nextInt(6),
                    0.05F, this.rnd.nextBoolean() ? SPARK : GLINT, COPPER, 0.030F, 0.93F);
        }
        puff(at.add(0.0, 0.15, 0.0), new Vec3(0.0, 0.05, 0.0).add(jitter(0.03)),
                16 + this.rnd.nextInt(8), 0.34F, 0.04F, SOOT, 0.26F);
    }

    private void floorRing(Vec3 at, int color, float width, float radius, int life,
                           boolean expand) {
        FloorRing r = new FloorRing();
        // The raise keeps rings just above the floor, under the plate faces drawn at 0.02.
        r.at = at.add(0.0, 0.09, 0.0);
        r.born = this.age;
        r.life = life;
        r.radius = radius;
        r.width = width;
        r.color = color;
        r.expand = expand;
        this.rings.add(r);
    }

    private void throwLoose() {
        for (int i = 0; i < LOOSE_PLATES; i++) {
            // Eight evenly spaced headings, each pushed up to 0.5 rad further, so the plates burst
            // all around the target.
            double a = i * (Math.PI * 2.0 / LOOSE_PLATES) + this.rnd.nextDouble() * 0.5;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Loose l = new Loose();
            l.pos = ground().add(out.scale(bodyWidth() * (0.6 + this.rnd.nextDouble() * 0.8)))
                    .add(0.0, 0.2, 0.0);
            l.vel = out.scale(0.10 + this.rnd.nextDouble() * 0.14)
                    .add(0.0, 1.0 + this.rnd.nextDouble() * 0.4, 0.0);
            l.spin = (this.rnd.nextDouble() - 0.5) * 0.9;
            l.phase = this.rnd.nextDouble() * Math.PI * 2.0;
            l.halfWidth = (float) (0.65 + this.rnd.nextDouble() * 0.15);
            l.halfHeight = (float) (1.0 + this.rnd.nextDouble() * 0.25);
            l.born = this.age;
            this.loose.add(l);
        }
    }

    @Override
    protected void onTick() {
        // Decay runs before the triggers below, so a value set to 1 this tick is drawn at full
        // strength until the next tick. shock falls below the 0.03 draw threshold after about 26
        // ticks and impact after about 28.
        this.shock *= 0.87F;
        this.impact *= 0.88F;

        if (age == STOMP_TICK) {
            stompSelf(0.0F);
            this.shock = 1.0F;
            floorRing(this.userFeet, CHROME, 0.5F, 6.0F, STOMP_RING_TICKS, true);
            sound(this.userFeet, SoundEvents.ANVIL_LAND, 1.0F, 0.55F);
            sound(this.userFeet, SoundEvents.NETHERITE_BLOCK_BREAK, 0.9F, 0.5F);
            sound(this.userFeet, SoundEvents.COPPER_BULB_TURN_ON, 0.7F, 0.7F);
            traumaNear(0.22F, 34);
            for (int i = 0; i < 14; i++) {
                double a = this.rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                mote(this.userFeet.add(out.scale(0.6)).add(0.0, 0.15, 0.0),
                        out.scale(0.20 + this.rnd.nextDouble() * 0.2).add(0.0, 0.10, 0.0),
                        12 + this.rnd.nextInt(8), 0.06F, SPARK, COPPER, 0.030F, 0.94F);
                puff(this.userFeet.add(out.scale(0.8)).add(0.0, 0.12, 0.0),
                        out.scale(0.05).add(0.0, 0.03, 0.0), 20 + this.rnd.nextInt(8),
                        0.40F, 0.05F, SOOT, 0.30F);
            }
        }

        int since = this.age - SURGE_START;
        // Rows fire only on even offsets inside the 32-tick window, giving row indices 0 to 15 in
        // order.
        if (since >= 0 && since < ROWS * ROW_GAP && since % ROW_GAP == 0) {
            raiseRow(since / ROW_GAP);
        }

        if (this.age > SURGE_START && this.age < impactTick) {
            braceSelf(0.55F);
        }

        // The crashed flag makes the crash happen once even if age were to hold at impactTick.
        if (this.age == impactTick && !this.crashed) {
            this.crashed = true;
            this.impact = 1.0F;
            strikeTarget(1.5F, React.RATTLE);
            liftTarget(8.0F);
            throwLoose();
            // Plates within 3.2 rows of the target's ground get heave from 1.1 at distance 0 down
            // to 0.2 at the edge; only plates raised by now can be chosen.
            double near = this.rowStep * 3.2;
            for (Plate p : this.plates) {
                double d = p.base.distanceTo(ground());
                if (d < near) p.heave = (float) (0.9 * (1.0 - d / near)) + 0.2F;
            }
            // The non-expanding ring is drawn at a fixed radius, 2.6 times the target box size.
            floorRing(ground(), CHROME, 0.6F, (float) (targetBox.getSize() * 2.6), 14, false);
            sound(this.targetCenter, SoundEvents.ANVIL_LAND, 1.0F, 0.5F);
            sound(this.targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.95F, 0.6F);
            sound(this.targetCenter, SoundEvents.COPPER_BREAK, 1.0F, 0.55F);
            sound(this.targetCenter, SoundEvents.IRON_GOLEM_DAMAGE, 0.8F, 0.55F);
            traumaNear(0.80F, 40);
            for (int i = 0; i < 46; i++) {
                double a = this.rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a)).add(jitter(0.4)).normalize();
                mote(ground().add(0.0, 0.3 + this.rnd.nextDouble() * this.targetBox.getYsize() * 0.6, 0.0),
                        out.scale(0.20 + this.rnd.nextDouble() * 0.36).add(0.0, 0.18 + this.rnd.nextDouble() * 0.24, 0.0),
                        16 + this.rnd.nextInt(14), 0.07F, this.rnd.nextInt(3) == 0 ? GLINT : SPARK,
                        COPPER, 0.035F, 0.95F);
            }
            for (int i = 0; i < 10; i++) {
                puff(ground().add(jitter(1.2)).add(0.0, 0.2, 0.0),
                        new Vec3(0.0, 0.07, 0.0).add(jitter(0.04)), 26 + this.rnd.nextInt(12),
                        0.48F, 0.05F, SOOT, 0.32F);
            }
        }

        // During the eight ticks between impact and morphStart, the target is held down while
        // copper hits sound every third tick.
        if (this.crashed && this.age > impactTick && this.age < morphStart) {
            pressTarget(0.4F);
            if (age % 3 == 0) {
                sound(this.ground(), SoundEvents.COPPER_HIT, 0.6F, 0.7F + this.rnd.nextFloat() * 0.3F);
            }
        }

        if (this.age == morphStart) {
            slamTarget();
            faceplantTarget(2.0F);
            sound(this.ground(), SoundEvents.ANVIL_USE, 0.8F, 0.6F);
            traumaNear(0.30F, 32);
        }

        if (this.age == morphStart) {
            // The morph itself: grinding and welding sounds.
            sound(this.ground(), SoundEvents.GRINDSTONE_USE, 1.0F, 0.5F);
            sound(this.ground(), SoundEvents.SMITHING_TABLE_USE, 0.9F, 0.6F);
            sound(this.userFeet, SoundEvents.CHAIN_PLACE, 0.7F, 0.8F);
        }
        // A low hit marks the moment, PLATE_RISE ticks into the morph, when near plates have
        // visibly sunk.
        if (this.age == morphStart + PLATE_RISE) {
            sound(this.userFeet, SoundEvents.COPPER_HIT, 0.85F, 0.45F);
        }
        if (this.age > morphStart && this.age <= morphStart + MORPH_TICKS) {
            // k runs from 1/12 to 1 across the morph and drives both the rising pitch and the
            // spike length used for the sparks.
            float k = (this.age - morphStart) / (float) MORPH_TICKS;
            if (this.age % 2 == 0) {
                sound(this.ground(), SoundEvents.GRINDSTONE_USE, 0.6F, 0.7F + k * 0.9F);
                sound(this.ground(), SoundEvents.LODESTONE_PLACE, 0.5F, 0.8F + k * 0.7F);
            }
            // Up to three random plates are sampled each tick; only far ones throw tip sparks, so
            // fewer sparks appear when many near plates are drawn.
            for (int i = 0; i < 3 && !this.plates.isEmpty(); i++) {
                Plate p = this.plates.get(this.rnd.nextInt(this.plates.size()));
                if (p.far) {
                    Vec3 tip = p.base.add(spikeAxis(p, k).scale(p.height * SPIKE_STRETCH));
                    mote(tip, jitter(0.08).add(0.0, 0.05, 0.0),
                            10 + this.rnd.nextInt(6), 0.05F, GLINT, SILVER, 0.020F, 0.94F);
                }
            }
            traumaNear(0.01F, 26);
        }

        // The tail lasts from the end of the morph until hazardEnd.
        if (this.age > morphStart + MORPH_TICKS && this.age < hazardEnd) {
            if (age % HUM_EVERY == 0) {
                sound(this.ground(), SoundEvents.VAULT_AMBIENT, 0.35F, 0.5F);
                sound(this.userFeet, SoundEvents.BEACON_AMBIENT, 0.28F, 0.45F);
            }
            if (age % 5 == 0 && !this.plates.isEmpty()) {
                Plate p = this.plates.get(this.rnd.nextInt(this.plates.size()));
                if (p.far) {
                    sound(p.base, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3F,
                            1.6F + this.rnd.nextFloat() * 0.5F);
                }
            }
        }

        // Pruning happens after this tick's spawns; loose plates survive one tick longer than
        // LOOSE_TICKS, but renderLoose already hides them once k passes 1.
        this.rings.removeIf(r -> this.age - r.born >= r.life);
        this.loose.removeIf(l -> this.age - l.born > LOOSE_TICKS);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float m = morph(t);
        for (Plate p : this.plates) {
            float f = flip(p, t);
            // Plates not yet tipped, and near plates that have fully sunk, are skipped.
            if (f <= 0.02F) continue;
            float lift = heaveLift(p, t);
            if (!p.far) {
                renderPlateEdges(buffer, cam, camLeft, camUp, p, f, lift, this.fade);
                continue;
            }
            // Far plates: the plate outline fades out while the spike grows in.
            if (m < 1.0F) {
                renderPlateEdges(buffer, cam, camLeft, camUp, p, f, lift, (1.0F - m) * this.fade);
            }
            if (m > 0.0F) {
                renderSpikeCore(buffer, cam, camLeft, camUp, p, m, lift, t);
            }
        }
        renderLoose(buffer, cam, camLeft, camUp, t, false);
        renderRings(buffer, cam, t);
        renderShock(buffer, cam, camLeft, camUp, t);
    }

    private void renderShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        if (this.impact <= 0.03F) return;
        // spread starts at 0 on the impact tick and rises toward 1 as impact decays.
        float spread = 1.0F - this.impact;
        Vec3 at = ground();
        // The disc grows from 1.2 body widths toward a 9-block radius. With a body width of 1.2
        // and spread 0.5: 1.44 + 0.5 × 7.56 ≈ 5.22.
        float r = (float) (bodyWidth() * 1.2 + spread * (9.0 - bodyWidth() * 1.2));
        FxGeometry.disc(buffer, cam, at.add(0.0, 0.08, 0.0),
                new Vec3(0.0, 1.0, 0.0), r, SHOCK_SIDES, CHROME, COPPER_HOT,
                0.8F * this.impact * this.fade, 0.25F * this.impact * this.fade);
        for (int i = 0; i < SHOCK_SHELLS; i++) {
            // Each further shell trails by 0.14 of spread, so three rings ripple outward one
            // behind another.
            float lag = Math.max(0.0F, spread - i * 0.14F);
            FxGeometry.ring(buffer, cam, at.x, at.y + 0.06 + i * 0.02,
                    at.z, (float) (bodyWidth() * 0.9 + lag * 14.0),
                    0.7F - i * 0.15F, i == 1 ? CHROME : COPPER_HOT,
                    0.6F * this.impact * this.fade, 38);
        }
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.targetCenter,
                (float) (targetBox.getSize() * 0.5 + spread * 6.0), 0.22F, CHROME,
                0.45F * this.impact * this.fade, 32);
        // Bent burrs around the shock front; the last few fold flatter as it spreads.
        for (int i = 0; i < SPALL_BURRS; i++) {
            // Burrs sit evenly around the disc edge and drift slowly around it as t advances.
            double a = i * (Math.PI * 2.0 / SPALL_BURRS) + t * 0.05;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 seat = at.add(out.scale(r * 0.94)).add(0.0, 0.10, 0.0);
            // Only indices 5 to 7 fold: their knee height drops by up to 65% once spread reaches
            // 0.5.
            float sown = i >= 5 ? Math.min(1.0F, spread * 2.0F) : 0.0F;
            Vec3 knee = seat.add(out.scale(bodyWidth() * (0.22 + 0.34 * spread)))
                    .add(0.0, bodyWidth() * (0.26 + 0.34 * spread) * (1.0F - sown * 0.65F), 0.0);
            Vec3 barb = knee.add(out.scale(bodyWidth() * (0.16 + 0.22 * spread)))
                    .subtract(0.0, bodyWidth() * (0.20 + 0.26 * spread) * (1.0F - sown * 0.35F), 0.0);
            // The barb is clamped to 0.05 above the ground so folded burrs never dip below the
            // floor.
            if (barb.y < at.y + 0.05) barb = new Vec3(barb.x, at.y + 0.05, barb.z);
            FxGeometry.shard(buffer, cam, seat, knee, (float) (bodyWidth() * 0.09),
                    COPPER_HOT, GLINT, 0.8F * this.impact * this.fade);
            FxGeometry.shard(buffer, cam, knee, barb, (float) (bodyWidth() * 0.06),
                    GLINT, COPPER_HOT, 0.75F * this.impact * this.fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, seat, knee,
                    (float) (bodyWidth() * 0.04), CHROME, 0.55F * this.impact * this.fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, knee, barb,
                    (float) (bodyWidth() * 0.03), CHROME, 0.50F * this.impact * this.fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, seat.x, seat.y, seat.z,
                    0.16800001F, 0.050400004F, 4, CHROME, GLINT,
                    GLINT_A * this.impact * this.fade, t * 0.24F + i);
        }
    }

    private void renderLoose(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t, boolean dark) {
        for (Loose l : this.loose) {
            // k is the loose plate's life fraction; outside 0..1 it is not drawn.
            float k = (t - l.born) / (float) LOOSE_TICKS;
            if (k < 0.0F || k > 1.0F) continue;
            Vec3 at = loosePos(l, t);
            double turn = l.phase + l.spin * (t - l.born);
            double tilt = l.spin * (t - l.born) * 1.4;
            Vec3 side = new Vec3(Math.cos(turn), 0.0, Math.sin(turn)).scale(l.halfWidth);
            // up is perpendicular to side and of unit length before scaling, so the four corners
            // always form a true rectangle as it tumbles.
            Vec3 up = new Vec3(-Math.sin(turn) * Math.sin(tilt), Math.cos(tilt),
                    Math.cos(turn) * Math.sin(tilt)).scale(l.halfHeight);
            Vec3 c0 = at.subtract(side).subtract(up);
            Vec3 c1 = at.add(side).subtract(up);
            Vec3 c2 = at.add(side).add(up);
            Vec3 c3 = at.subtract(side).add(up);
            // The dark pass draws a solid copper quad, while the core pass draws a glowing outline
            // that fades to half alpha over the plate's life.
            if (dark) {
                FxGeometry.quadFace(buffer, cam, c0.x, c0.y, c0.z, c1.x, c1.y, c1.z,
                        c2.x, c2.y, c2.z, c3.x, c3.y, c3.z, COPPER, 0.92F * this.fade);
            } else {
                float a = (1.0F - k * 0.5F) * this.fade;
                FxGeometry.segment(buffer, cam, camLeft, camUp, c0, c1,
                        0.08F, COPPER_HOT, 0.80F * a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, c1, c2,
                        0.08F, CHROME, 0.90F * a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, c2, c3,
                        0.08F, CHROME, 0.90F * a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, c3, c0,
                        0.08F, COPPER_HOT, 0.80F * a);
            }
        }
    }

    /** A plate's outline: four edge segments, the base line hot, the rest chrome. */
    private void renderPlateEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                  Vector3f camUp, Plate p, float f, float lift,
                                  float alpha) {
        if (alpha <= 0.02F) return;
        Vec3 e = edgeVector(p, f);
        // The base corners sit halfWidth to each side of the base, raised by the heave lift; the
        // top corners add the edge vector.
        Vec3 h0 = p.base.subtract(p.side.scale(p.halfWidth)).add(0.0, lift, 0.0);
        Vec3 h1 = p.base.add(p.side.scale(p.halfWidth)).add(0.0, lift, 0.0);
        Vec3 t0 = h0.add(e);
        Vec3 t1 = h1.add(e);
        FxGeometry.segment(buffer, cam, camLeft, camUp, h0, h1, 0.07F, COPPER_HOT, 0.55F * alpha);
        FxGeometry.segment(buffer, cam, camLeft, camUp, h1, t1, 0.07F, CHROME, 0.80F * alpha);
        // The top edge is drawn thickest and brightest so the rim of the plate stands out.
        FxGeometry.segment(buffer, cam, camLeft, camUp, t1, t0, 0.09F, CHROME, 0.95F * alpha);
        FxGeometry.segment(buffer, cam, camLeft, camUp, t0, h0, 0.07F, CHROME, 0.80F * alpha);
    }

    /** A spike mid-welding: a narrowing bevelled sliver, like the plate drawn out. */
    private void renderSpikeCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                 Vector3f camUp, Plate p, float m, float lift,
                                 float t) {
        Vec3 up = spikeAxis(p, m);
        Vec3 base = p.base.add(0.0, lift + 0.05, 0.0);
        // The spike grows from nothing to 1.55 times the plate height as m goes from 0 to 1.
        Vec3 tip = base.add(up.scale(p.height * SPIKE_STRETCH * m));
        Vec3 bevel = p.side.scale(p.halfWidth * 0.5);
        // The two rails start half a plate-width apart and narrow to 15% of that at the tip,
        // giving the tapered sliver.
        FxGeometry.segment(buffer, cam, camLeft, camUp, base.add(bevel), tip.add(bevel.scale(0.15)),
                0.06F, CHROME, 0.9F * m * this.fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, base.subtract(bevel), tip.subtract(bevel.scale(0.15)),
                0.06F, CHROME, 0.9F * m * this.fade);
        // The term in t changes every two ticks; the row and the low three bits of the seed offset
        // the phase, so each spike glints in about one window of 11 and neighbouring spikes glint
        // at different times.
        if (((int) (t * 0.5F) + p.row * 3 + (int) (p.seed & 7L)) % 11 == 0) {
            Vec3 flat = p.side.scale(GLEAM_LEN);
            Vec3 face = p.out.scale(0.21);
            // Occasional glint at the tip: two crossed shards and a small star.
            FxGeometry.shard(buffer, cam, tip.subtract(flat), tip.add(flat), 0.05F, CHROME, GLINT, 0.9F * m * this.fade);
            FxGeometry.shard(buffer, cam, tip.subtract(face), tip.add(face), 0.04F, SILVER, GLINT, 0.75F * m * this.fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                    GLINT_R, GLINT_R * 0.3F, 4, CHROME, GLINT, GLINT_A * m * this.fade,
                    t * 0.20F);
        }
    }

    private void renderRings(VertexConsumer buffer, Vec3 cam, float t) {
        for (FloorRing r : this.rings) {
            float k = Math.max(0.0F, Math.min(1.0F, (t - r.born) / r.life));
            if (r.expand) {
                // Expanding rings ease out to their full radius while their alpha falls linearly
                // to 0 at the end of life.
                FxGeometry.ring(buffer, cam, r.at.x, r.at.y, r.at.z,
                        r.radius * easeOut(k), r.width, r.color,
                        0.8F * (1.0F - k) * this.fade, 34);
            } else {
                // Fixed rings ignore their stored colour and draw in GLINT, fading with 1 − k²,
                // which holds bright early and drops late.
                FxGeometry.ring(buffer, cam, r.at.x, r.at.y, r.at.z, r.radius,
                        r.width * 0.6F, GLINT, 0.7F * (1.0F - k * k) * this.fade, 16);
            }
        }
        if (this.shock > 0.03F) {
            // The stomp shockwave grows from 0.8 to 8.8 blocks as shock decays after the stomp.
            FxGeometry.ring(buffer, cam, this.userFeet.x, this.userFeet.y + 0.07,
                    this.userFeet.z, (float) (0.8 + (1.0F - this.shock) * 8.0),
                    0.55F, COPPER_HOT, 0.6F * this.shock * this.fade, 36);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float m = morph(t);
        // Loose plates go first in the fog pass as solid quads.
        renderLoose(fog, cam, camLeft, camUp, t, true);
        for (Plate p : this.plates) {
            float f = flip(p, t);
            if (f <= 0.02F) continue;
            float lift = heaveLift(p, t);
            if (!p.far) {
                // Solid face of a near plate.
                Vec3 e = edgeVector(p, f);
                Vec3 n0 = p.base.subtract(p.side.scale(p.halfWidth)).add(0.0, lift, 0.0);
                Vec3 n1 = p.base.add(p.side.scale(p.halfWidth)).add(0.0, lift, 0.0);
                Vec3 f0 = n0.add(e);
                Vec3 f1 = n1.add(e);
                FxGeometry.quadFace(fog, cam, n0.x, n0.y, n0.z, n1.x, n1.y, n1.z,
                        f1.x, f1.y, f1.z, f0.x, f0.y, f0.z, COPPER, 0.94F * this.fade);
                continue;
            }
            // The far plate's solid face fades out with 1 − m while the spike shard below fades
            // in.
            if (m < 1.0F) {
                Vec3 e = edgeVector(p, f);
                Vec3 h0 = p.base.subtract(p.side.scale(p.halfWidth)).add(0.0, lift, 0.0);
                Vec3 h1 = p.base.add(p.side.scale(p.halfWidth)).add(0.0, lift, 0.0);
                Vec3 t0 = h0.add(e);
                Vec3 t1 = h1.add(e);
                FxGeometry.quadFace(fog, cam, h0.x, h0.y, h0.z, h1.x, h1.y, h1.z,
                        t1.x, t1.y, t1.z, t0.x, t0.y, t0.z, COPPER, 0.94F * (1.0F - m) * this.fade);
            }
            if (m > 0.0F) {
                Vec3 up = spikeAxis(p, m);
                Vec3 base = p.base.add(0.0, lift, 0.0);
                Vec3 tip = base.add(up.scale(p.height * SPIKE_STRETCH * m));
                // The shard thins as it welds, from 0.9 to 0.45 times the plate's half-width at
                // full morph.
                FxGeometry.shard(fog, cam, base, tip, (float) p.halfWidth * (0.9F - 0.45F * m),
                        COPPER, COPPER_DARK, 0.95F * m * this.fade);
            }
        }
    }
}
