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
 * A wall of petals sweeps from the figure toward the target. First petals SHED up out of a
 * front laid along the path ahead of the figure; then the gust carries a flow of billboarded
 * two-tone BLOSSOMS along a shared flow field, with drawn-out STREAMERS through the gap; the
 * petals fall, settle one by one and PILE into low DRIFTS. Then the SHRED bursts petals off
 * the target and strikes it, with rings and a ground shock, before the settled petals and
 * drifts fade out.
 */
final class PetalBlizzardFx extends AbstractMoveFx {

    /** Petal tints (packed ARGB). */
    private static final int BLOSSOM      = 0xFFFF7FB4;   // pink bloom
    private static final int BLOSSOM_DEEP = 0xFFC33A73;   // deep blush
    private static final int CREAM        = 0xFFFFF0F6;   // bright heart
    private static final int STEM_GREEN   = 0xFF63C24E;   // leaf spray
    private static final int PETAL_DUST   = 0xFFD8B8C4;   // spent petal dust / drift shadow

    /** Nominal beat timings at 58 ticks (scaled proportionally by {@link #beat}). */
    private static final int NOMINAL   = 58;
    private static final int SHED_END_N     = 16;   // shedding: front blooms ahead of the figure
    private static final int BLIZZARD_END_N = 40;   // full storm: flow + streamers
    private static final int SHRED_N        = 44;   // the shred burst
    private static final int SHRED_END_N    = 48;
    private static final int MOVE_END_N     = 58;

    /** Volume. */
    private static final int MAX_PETALS = 240;
    private static final int SHED_PER_TICK = 9;
    private static final int BLIZZARD_PER_TICK = 14;
    private static final int GREEN_EVERY = 6;
    private static final int GREEN_EDGE_EVERY = 3;
    private static final int STREAMERS = 6;
    private static final int STREAM_POINTS = 13;
    private static final int DRIFTS = 6;

    /** Petal lifecycle modes. */
    private static final int MODE_RISING  = 0;   // blooming up out of the shed
    private static final int MODE_FLOWING = 1;   // carried by the field
    private static final int MODE_FALLING = 2;   // dropping toward the grass
    private static final int MODE_SETTLED = 3;   // laying in the grass

    /** World up axis. */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Petal {
        int mode;
        Vec3 pos, prev, vel;
        Vec3 spine;        // unit: base→tip direction
        Vec3 face;         // unit: blossom normal
        double phase;      // flow field phase offset
        double spin;       // roll speed per tick while airborne
        double roll;       // in-air roll angle
        float len;         // render length in blocks
        boolean green;     // leaf-spray flower
        int settled;       // age it hit the ground
    }

    private static final class Drift {
        Vec3 at;
        long seed;
        int count;
    }

    private final List<Petal> petals = new ArrayList<>();
    private final Drift[] drifts = new Drift[DRIFTS];

    // ---- beats (in this move's own ticks) ----
    private final int shedEnd;
    private final int blizzardEnd;
    private final int shredTick;
    private final int shredEnd;
    private final int moveEnd;

    // ---- the gap frame: everything marches source→target along this planar line,
    // starting just behind the source ---- //
    private final double floorY;
    private final double gap, halfWidth, ceiling;
    private final Vec3 march;      // planar unit source→target
    private final Vec3 lateral;    // planar unit, 90° left of march
    private final Vec3 origin;     // march origin: three blocks behind the source

    // ---- beat latches ----
    private float shredFlash;
    private boolean shedding;
    private boolean blowing;
    private boolean shredded;
    private boolean thinning;

    PetalBlizzardFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        floorY = targetBox.minY;
        Vec3 feet = new Vec3(source.x, floorY, source.z);
        Vec3 flat = new Vec3(targetCenter.x - feet.x, 0, targetCenter.z - feet.z);
        // The gap is never under six blocks, which keeps the field, drifts and streamers laid out
        // even for a target standing next to the source.
        gap = Math.max(6.0, flat.length()); // at least six blocks
        // When the target is almost directly above or below the source the planar direction is
        // undefined, so march falls back to +X.
        march = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
        lateral = new Vec3(-march.z, 0, march.x);
        origin = feet.subtract(march.scale(3.0));
        // Half width is 0.75 of the gap kept between 8 and 20 blocks; a 12-block gap gives 9.
        halfWidth = Math.min(20.0, Math.max(8.0, gap * 0.75));
        ceiling = Math.max(5.0, targetBox.getYsize() * 3.2);

        shedEnd     = beat(SHED_END_N);
        // Each later beat is forced a few ticks past the one before, so short durations cannot
        // collapse two phases together; this also keeps the divisors in gust() above zero.
        blizzardEnd = Math.max(shedEnd + 6, beat(BLIZZARD_END_N));
        shredTick   = Math.max(blizzardEnd + 2, beat(SHRED_N));
        shredEnd    = Math.max(shredTick + 3, beat(SHRED_END_N));
        moveEnd     = Math.max(shredEnd + 6, beat(MOVE_END_N));

        for (int i = 0; i < DRIFTS; i++) {
            Drift d = new Drift();
            // Drifts are spread from 45% of the gap to about 99% of it (i = 5 gives 0.45 + 0.65 *
            // 5/6), just short of the target line.
            double along = gap * (0.45 + 0.65 * (i / (double) DRIFTS)); // spread the drift wall
            double off = (rnd.nextDouble() - 0.5) * halfWidth * 0.9;
            d.at = origin.add(march.scale(along)).add(lateral.scale(off));
            // Drifts rest just above the floor so their discs do not z-fight with the ground.
            d.at = new Vec3(d.at.x, floorY + 0.04, d.at.z);
            d.seed = rnd.nextLong();
            drifts[i] = d;
        }
    }

    /** Beat tick, scaled to this move's duration. */
    private int beat(int nominal) {
        // Integer beats are scaled by the move's duration and rounded, never below 1; at duration
        // 29, SHED_END_N 16 gives round(16*29/58) = 8, and BLIZZARD_END_N 40 gives 20.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /** The gust front's strength over this move's life: builds while shedding, peaks with the
     *  storm, tops out at the shred, then dies away by the end of the move. */
    private float gust(float t) {
        if (t <= shedEnd) {
            // shedEnd is at least 1 because beat() never returns less, so this division cannot be
            // by zero.
            return 0.25f * clamp01(t / shedEnd);
        }
        if (t <= blizzardEnd) {
            return 0.25f + 0.55f * clamp01((t - shedEnd) / (blizzardEnd - shedEnd));
        }
        if (t <= shredTick) {
            return 0.80f + 0.20f * clamp01((t - blizzardEnd) / (shredTick - blizzardEnd));
        }
        // After the shred the gust falls linearly to zero at moveEnd; the max(1, ...) guards the
        // divisor, though the constructor already keeps moveEnd at least nine ticks past
        // shredTick.
        return Math.max(0.0f, 1.0f - (t - shredTick) / (float) Math.max(1, moveEnd - shredTick));
    }

    /**
     * The storm's wind at a point: pushed march-ward harder as the gust builds, curling left
     * and right in slow rolls, with a wavering lift that is a little stronger near the ground.
     */
    private Vec3 flowAt(Vec3 p, double phase, float t) {
        double along = p.subtract(origin).dot(march);
        // Height is normalized by ceiling and clamped, so the extra ground lift (0.02 at the
        // floor) fades to zero at the ceiling.
        double high = clamp01((float) ((p.y - floorY) / ceiling));
        double swirl = Math.sin(along * 0.34 - t * 0.19 + phase) * 0.20
                + Math.sin(p.y * 0.55 + t * 0.11 + phase * 1.7) * 0.10;
        double lift = 0.055 * Math.sin(along * 0.21 + t * 0.09 + phase) + 0.02 * (1.0 - high);
        float g = gust(t);
        // Forward push runs from 0.10 at no gust to 0.44 blocks per tick at full gust; swirl and
        // lift also scale up with the gust but never vanish.
        return march.scale(0.10 + 0.34 * g).add(lateral.scale(swirl * (0.35 + 0.65 * g)))
                .add(0, lift * (0.4 + 0.6 * g), 0);
    }

    /** Point clamped vertically inside the storm box. */
    private Vec3 inAir(Vec3 p) {
        double y = p.y;
        if (y < floorY + 0.08) {
            y = floorY + 0.08;
        } else if (y > floorY + ceiling) {
            y = floorY + ceiling;
        }
        // The same instance is returned when no clamp was needed, avoiding a new vector for most
        // points.
        return y == p.y ? p : new Vec3(p.x, y, p.z);
    }

    @Override
    protected void onTick() {
        // The flash decays every tick from 1.0, dropping below renderShred's 0.04 cutoff after
        // about 21 ticks.
        shredFlash *= 0.86f;
        if (age <= shedEnd) {
            shedTick();
        } else if (age <= blizzardEnd) {
            blizzardTick();
        } else if (age <= shredEnd) {
            shreddingTick();
        } else {
            driftTick();
        }
        advancePetals();
    }

    /** SHEDDING — petals bloom up along the path ahead of the figure. */
    private void shedTick() {
        if (!shedding) {
            shedding = true;
            sound(source, SoundEvents.SPORE_BLOSSOM_BREAK, 0.9f, 1.0f);
            sound(source, SoundEvents.GRASS_BREAK, 0.8f, 0.8f);
            sound(source, SoundEvents.BREEZE_INHALE, 0.7f, 0.8f);
        }
        float f = (float) age / shedEnd;
        gatherSelf(0.4f + 0.5f * f);
        int want = Math.round(SHED_PER_TICK * (0.4f + 0.6f * f));
        for (int i = 0; i < want; i++) {
            shedOne(f);
        }
        if (age % 3 == 0) {
            sound(source, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.3f, 1.45f + rnd.nextFloat() * 0.35f);
        }
        if (age % 4 == 0) { // petal dust rolls along the first half of the path
            Vec3 at = origin.add(march.scale(rnd.nextDouble() * gap * 0.5))
                    .add(lateral.scale((rnd.nextDouble() - 0.5) * halfWidth));
            puff(new Vec3(at.x, floorY + 0.3, at.z),
                    new Vec3(0, 0.05, 0).add(jitter(0.02)), 26 + rnd.nextInt(12),
                    0.30f, 0.045f, PETAL_DUST, 0.16f);
        }
        traumaNear(0.020f * f, 22);
    }

    /** GUST — the whole stock comes off at once and rides the wind. */
    private void blizzardTick() {
        if (!blowing) {
            blowing = true;
            thrustSelf(0);
            sound(origin, SoundEvents.BREEZE_SHOOT, 0.95f, 0.6f);
            sound(origin, SoundEvents.AZALEA_LEAVES_BREAK, 1.0f, 0.7f);
            sound(origin, SoundEvents.WIND_CHARGE_BURST.value(), 0.85f, 0.8f);
            sound(origin, SoundEvents.ELYTRA_FLYING, 0.55f, 0.55f);
            traumaNear(0.18f, 30);
        }
        braceSelf(0.55f);
        for (int i = 0; i < BLIZZARD_PER_TICK; i++) {
            shedOne(1.0f);
        }
        if (age % 2 == 0) { // gusts ahead of the figure, along the sweep
            Vec3 at = origin.add(march.scale(gap * (0.2 + rnd.nextDouble() * 0.7)))
                    .add(0, 1.0 + rnd.nextDouble() * 2.0, 0);
            sound(at, SoundEvents.WIND_CHARGE_THROW, 0.30f, 1.20f + rnd.nextFloat() * 0.6f);
        }
        if (age % 4 == 0) { // and battering the target
            sound(targetCenter, SoundEvents.MOSS_BREAK, 0.35f, 1.3f + rnd.nextFloat() * 0.4f);
            puff(onTargetBody().add(0, targetBox.getYsize() * 0.3, 0),
                    march.scale(0.05).add(0, 0.03, 0), 26 + rnd.nextInt(12),
                    0.34f, 0.05f, PETAL_DUST, 0.18f);
        }
        traumaNear(0.050f * gust(age), 30);
    }

    /**
     * SHRED — the burst: the target is struck and spun, petal shreds and loose petals fly off
     * it in a ring, and the air over the target flashes.
     */
    private void shreddingTick() {
        // The age check lets the shred phase begin before shredTick, with only the ongoing
        // shedding until the burst fires once.
        if (!shredded && age >= shredTick) {
            shredded = true;
            shredFlash = 1.0f;
            strikeTarget(1.5f, React.SPIN);
            traumaNear(0.80f, 34);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.8f);
            sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 1.0f, 0.6f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 0.9f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.55f);
            // the burst: a ring of trailing petal shreds off the target
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.35)).normalize();
                mote(onTargetBody(), out.scale(0.20 + rnd.nextDouble() * 0.28).add(march.scale(0.10)),
                        16 + rnd.nextInt(12), 0.075f, rnd.nextBoolean() ? CREAM : BLOSSOM,
                        BLOSSOM_DEEP, 0.01f, 0.95f);
            }
            // ...and loose petals born ON the target, flung outward and falling
            for (int i = 0; i < 24; i++) {
                Petal p = spawn(onTargetBody(), true);
                if (p == null) {
                    break;
                }
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                p.spine = out;
                // Shred petals are born falling, so this outward kick plus small upward speed is
                // damped by the 0.88 drag in MODE_FALLING.
                p.vel = out.scale(0.22 + rnd.nextDouble() * 0.20).add(0, 0.09, 0);
            }
        }
        // the storm keeps shedding through the shred
        for (int i = 0; i < 18; i++) {
            shedOne(1.0f);
        }
        pressTarget(0.5f);
        if (age % 2 == 0) {
            sound(impactPoint, SoundEvents.CROP_BREAK, 0.45f, 1.3f + rnd.nextFloat() * 0.4f);
        }
        traumaNear(0.10f, 28);
    }

    /** SETTLING — the petals come down and the drifts dust out. */
    private void driftTick() {
        if (!thinning) {
            thinning = true;
            sound(origin, SoundEvents.GRASS_PLACE, 0.55f, 0.75f);
            sound(targetCenter, SoundEvents.MOSS_BREAK, 0.45f, 0.7f);
        }
        if (age % 4 == 0) { // the last petals sigh into the settled pile
            Drift d = drifts[rnd.nextInt(DRIFTS)];
            sound(d.at, SoundEvents.CROP_BREAK, 0.30f, 0.95f + rnd.nextFloat() * 0.4f);
        }
        if (age % 6 == 0) {
            Drift d = drifts[rnd.nextInt(DRIFTS)];
            puff(d.at.add(jitter(0.5)).add(0, 0.2, 0),
                    new Vec3(0, 0.03, 0).add(jitter(0.015)), 26 + rnd.nextInt(12),
                    0.28f, 0.04f, PETAL_DUST, 0.16f);
        }
        if (age == moveEnd - 3) {
            sound(origin, SoundEvents.SPORE_BLOSSOM_BREAK, 0.5f, 0.7f);
        }
    }

    /**
     * One petal born into the storm. {@code spread} 0→1 controls how far along and how high
     * the front it blooms: shedding petals start low along the near part of the path; gust
     * petals fill the whole field.
     */
    private void shedOne(float spread) {
        boolean offBody = rnd.nextInt(4) == 0; // a quarter shed straight off the figure
        Vec3 at;
        if (offBody) {
            at = source.add(jitter(0.8)).subtract(0, rnd.nextDouble() * 0.9, 0);
        } else if (age <= shedEnd) {
            // During shedding, along starts two blocks behind origin and reaches just over half
            // the gap, so petals bloom low along the near half of the path.
            double along = -2.0 + rnd.nextDouble() * gap * 0.55;
            double off = (rnd.nextDouble() - 0.5) * 2.0 * halfWidth * 0.55;
            at = origin.add(march.scale(along)).add(lateral.scale(off))
                    .add(0, 0.05 + rnd.nextDouble() * 0.3, 0);
        } else {
            double along = -2.0 + rnd.nextDouble() * gap * (0.35 + 0.65 * spread);
            double off = (rnd.nextDouble() - 0.5) * 2.0 * halfWidth * (0.45 + 0.55 * spread);
            at = origin.add(march.scale(along)).add(lateral.scale(off))
                    .add(0, 0.05 + rnd.nextDouble() * ceiling * (0.15 + 0.75 * spread), 0);
        }
        Petal p = spawn(inAir(at), false);
        if (p == null) {
            return;
        }
        // Overrides spawn()'s default so petals born after shedding skip rising and enter the flow
        // directly.
        p.mode = age <= shedEnd ? MODE_RISING : MODE_FLOWING;
    }

    /** Birth a petal, or null at the volume cap. {@code loose} starts it falling (shred). */
    private Petal spawn(Vec3 at, boolean loose) {
        // At MAX_PETALS no petal is born; callers treat null as a stop signal, and the shred loop
        // breaks early rather than spawning more.
        if (petals.size() >= MAX_PETALS) {
            return null;
        }
        Petal p = new Petal();
        p.pos = inAir(at);
        p.prev = p.pos;
        p.vel = Vec3.ZERO;
        p.len = (0.26f + rnd.nextFloat() * 0.2f) * scale;
        p.phase = rnd.nextDouble() * Math.PI * 2;
        p.spin = (0.18 + rnd.nextDouble() * 0.28) * (rnd.nextBoolean() ? 1 : -1);
        p.roll = rnd.nextDouble() * Math.PI * 2;
        double edge = Math.abs(p.pos.subtract(origin).dot(lateral));
        // Green is picked by list size, not by chance: one in GREEN_EVERY petals near the middle,
        // one in GREEN_EDGE_EVERY past 55% of the half width, so the edges read leafier.
        p.green = petals.size() % (edge > halfWidth * 0.55 ? GREEN_EDGE_EVERY : GREEN_EVERY) == 0;
        p.spine = march;
        p.face = UP;
        p.mode = loose ? MODE_FALLING : MODE_RISING;
        petals.add(p);
        return p;
    }

    /** Move every petal one step: rise, be carried, drop, settle, be banked, expire. */
    private void advancePetals() {
        float g = gust(age);
        boolean grounding = age > shredEnd;
        Iterator<Petal> it = petals.iterator();
        while (it.hasNext()) {
            Petal p = it.next();
            // prev is set before any move, so the render lerp between prev and pos covers exactly
            // this tick's step, including the snap to the ground on settling.
            p.prev = p.pos;
            p.roll += p.spin;
            switch (p.mode) {
                case MODE_RISING -> {
                    p.vel = new Vec3(0, 0.075 + rnd.nextDouble() * 0.04, 0)
                            .add(march.scale(0.02))
                            .add(lateral.scale(Math.sin(p.phase + age * 0.20) * 0.02));
                    p.pos = inAir(p.pos.add(p.vel));
                    if (age > shedEnd) {
                        p.mode = MODE_FLOWING;
                    }
                }
                case MODE_FLOWING -> {
                    p.vel = flowAt(p.pos, p.phase, age);
                    p.pos = inAir(p.pos.add(p.vel));
                    double along = p.pos.subtract(origin).dot(march);
                    // A flowing petal drops out of the wind once the move is past the shred, once
                    // the gust weakens below 0.22 (only true early in shedding or late in the
                    // fade), or once it has blown nine blocks past the target line.
                    if (grounding || g < 0.22 || along > gap + 9.0) {
                        p.mode = MODE_FALLING;
                    }
                }
                case MODE_FALLING -> {
                    p.vel = p.vel.scale(0.88).add(0, -0.02, 0)
                            .add(lateral.scale(Math.sin(p.roll) * 0.018))
                            .add(march.scale(0.01 * g));
                    Vec3 next = p.pos.add(p.vel);
                    // The rest height lifts the petal by a little of its length so the cupped
                    // blade sits on the floor rather than clipping into it.
                    double rest = floorY + p.len * 0.12 + 0.03;
                    if (next.y <= rest) {
                        p.pos = new Vec3(next.x, rest, next.z);
                        p.mode = MODE_SETTLED;
                        p.settled = age;
                        p.spin = 0;
                        Vec3 flat = new Vec3(p.spine.x, 0, p.spine.z);
                        // A settled petal lies flat with its spine along the ground; a
                        // near-vertical spine has no planar part to normalize, so lateral is used
                        // instead.
                        p.spine = flat.lengthSqr() < 1.0E-6 ? lateral : flat.normalize();
                        p.face = UP;
                        // Only petals landing within six blocks of a drift are counted; farther
                        // ones settle but leave every drift unchanged.
                        bank(p.pos); // count it toward the nearest drift
                    } else {
                        p.pos = next;
                    }
                }
                default -> {
                    // Settled petals are removed after the same span petalAlpha() uses to fade
                    // them to zero, so a petal is only dropped once it has become invisible.
                    if (age - p.settled > Math.max(14, moveEnd - shredEnd) + 14) {
                        it.remove();
                    }
                }
            }
            // Airborne spines ease 40% toward the direction of travel each tick and the face rolls
            // around the march axis; settled petals keep the pose fixed at landing.
            if (p.mode != MODE_SETTLED) {
                Vec3 move = p.pos.subtract(p.prev);
                if (move.lengthSqr() > 1.0E-6) {
                    p.spine = p.spine.scale(0.6).add(move.normalize().scale(0.4)).normalize();
                }
                p.face = lateral.scale(Math.cos(p.roll)).add(UP.scale(Math.sin(p.roll)));
            }
        }
    }

    /** A flower settled: nearest drift claims one more. */
    private void bank(Vec3 at) {
        Drift best = null;
        // This holds a squared distance, so 36 means a six-block radius.
        double near = 36.0; // 6-block banking radius
        for (Drift d : drifts) {
            double s = d.at.distanceToSqr(at);
            if (s < near) {
                near = s;
                best = d;
            }
        }
        if (best != null) {
            best.count++;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderStreamers(buffer, cam, camLeft, camUp, t);
        renderPetals(buffer, cam, t);
        renderShred(buffer, cam, camLeft, camUp, t);
    }

    /** The drawn-out petal streamers whipping through the gap, traced along the flow field and
     *  as strong as the gust. */
    private void renderStreamers(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < shedEnd - 2 || dying) {
            return;
        }
        float g = gust(t);
        float alpha = g * fade;
        if (alpha <= 0.03f) {
            return;
        }
        Vec3[] pts = new Vec3[STREAM_POINTS];
        for (int s = 0; s < STREAMERS; s++) {
            double phase = s * 1.9;
            // Streamers are spaced evenly across 65% of the half width on each side; STREAMERS
            // must be above 1 or this divides by zero.
            double off = ((s / (double) (STREAMERS - 1)) * 2 - 1) * halfWidth * 0.65;
            Vec3 at = origin.add(lateral.scale(off))
                    .add(0, ceiling * (0.18 + 0.52 * ((s * 7 % 5) / 4.0)), 0);
            for (int i = 0; i < STREAM_POINTS; i++) {
                pts[i] = inAir(at);
                // Each streamer point is three and a half ticks of flow ahead of the last, so the
                // ribbon traces the field rather than a petal's real path.
                at = at.add(flowAt(at, phase, t).scale(3.4));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    0.30f, 0.05f,
                    CREAM, BLOSSOM, 0.2f * alpha, 0.0f);
        }
    }

    /** The flower field itself: every petal as a two-tone blossom, interpolated between ticks. */
    private void renderPetals(VertexConsumer buffer, Vec3 cam, float t) {
        // Partial-tick fraction for interpolation, clamped so a render ahead or behind the tick
        // never extrapolates.
        float pt = Math.max(0, Math.min(1, t - age));
        for (Petal p : petals) {
            float alpha = petalAlpha(p);
            if (alpha <= 0.02f) {
                continue;
            }
            Vec3 at = p.prev.lerp(p.pos, pt);
            drawBlossom(buffer, cam, at, p.spine, p.face, p.len, CREAM,
                    p.green ? STEM_GREEN : BLOSSOM, alpha);
        }
    }

    /** A petal's render strength: full while airborne, then lower once settled and fading to
     *  nothing over a while after it lands. */
    private float petalAlpha(Petal p) {
        if (p.mode != MODE_SETTLED) {
            return 0.85f * fade;
        }
        // The hold is the settle-phase length but never under 14 ticks; adding 14 gives the full
        // fade span, e.g. moveEnd - shredEnd = 10 gives 14 + 14 = 28 ticks to fade.
        float held = Math.max(14.0f, (float) (moveEnd - shredEnd));
        return Math.max(0.0f, 1.0f - (age - p.settled) / (held + 14.0f)) * 0.70f * fade;
    }

    /**
     * One flower, drawn as a two-lobe petal: a notched, cupped blade whose heart colour reads
     * at the base and notch and whose rim colour reads at the shoulders and tips.
     * Spine = tip direction, face = the blade normal.
     */
    private static void drawBlossom(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 spine, Vec3 face,
                                    float len, int heart, int rim, float alpha) {
        // Degenerate spine or face vectors fall back to fixed axes, and the side axis falls back
        // twice when spine and normal are parallel, so the cross product always gives a usable
        // width.
        Vec3 axis = spine.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : spine.normalize();
        Vec3 normal = face.lengthSqr() < 1.0E-6 ? UP : face.normalize();
        Vec3 side = axis.cross(normal);
        if (side.lengthSqr() < 1.0E-6) {
            side = axis.cross(UP);
        }
        if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(0, 0, 1);
        }
        side = side.normalize();

        // Shoulders are raised along the normal by the cup depth and the notch by under half of
        // it, giving a cupped blade rather than a flat quad.
        Vec3 upV = normal.scale(len * 0.28); // cup depth
        Vec3 base = at.subtract(axis.scale(len * 0.46));
        Vec3 shoulderL = at.add(side.scale(len * 0.40)).add(upV);
        Vec3 shoulderR = at.subtract(side.scale(len * 0.40)).add(upV);
        Vec3 tipL = at.add(axis.scale(len * 0.54)).add(side.scale(len * 0.38));
        Vec3 tipR = at.add(axis.scale(len * 0.54)).subtract(side.scale(len * 0.38));
        Vec3 notch = at.add(axis.scale(len * 0.10)).add(upV.scale(0.45));

        // cup blades, rim colour out at the tips, heart colour deep at the notch
        FxGeometry.quadShaded(buffer, cam, base.x, base.y, base.z, heart, alpha * 0.72f,
                shoulderL.x, shoulderL.y, shoulderL.z, rim, alpha,
                tipL.x, tipL.y, tipL.z, rim, alpha * 0.9f,
                notch.x, notch.y, notch.z, heart, alpha);
        // The second blade lists its corners in mirror order to the first, so both halves wind the
        // same way around the notch.
        FxGeometry.quadShaded(buffer, cam, base.x, base.y, base.z, heart, alpha * 0.72f,
                notch.x, notch.y, notch.z, heart, alpha,
                tipR.x, tipR.y, tipR.z, rim, alpha * 0.9f,
                shoulderR.x, shoulderR.y, shoulderR.z, rim, alpha);
    }

    /** The shred flash: rings over the target, a petal dome and the ground shock, all
     *  widening as the flash fades. */
    private void renderShred(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shredFlash <= 0.04f) {
            return;
        }
        float p = shredFlash;
        float grow = 1.0f - p;
        float span = (float) Math.max(1.0, targetBox.getSize());
        // the flash over the target — bright cream first, then blossom
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                span * 0.6f + grow * 4.6f, 0.24f, CREAM, 0.7f * p * fade, 28);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                span * 0.4f + grow * 2.8f, 0.14f, BLOSSOM, 0.55f * p * fade, 22);
        // the petal dome along the march
        FxGeometry.sphereBand(buffer, cam, targetCenter, march,
                span * (0.5f + 1.3f * grow), -0.9f, 0.9f, 2, 14,
                BLOSSOM_DEEP, CREAM, 0.10f * p * fade, 0.26f * p * fade);
        // the ground shock
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, floorY + 0.05, g.z,
                span * 0.8f + grow * 5.2f, 0.36f, BLOSSOM, 0.36f * p * fade, 30);
    }

    /**
     * The dark layer: once shedding is done, every drift holding at least three settled petals
     * shows as a low blossom heap on a soft disc, growing with its count.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < shedEnd) {
            return;
        }
        for (Drift d : drifts) {
            // Drifts holding fewer than three petals are not drawn; heaps grow up to full size at
            // 26 petals.
            if (d.count < 3) {
                continue;
            }
            float k = Math.min(1.0f, d.count / 26.0f);
            float hx = 0.55f + 1.55f * k;
            float hy = 0.07f + 0.20f * k;
            FxGeometry.boulder(fog, cam, new Vec3(d.at.x, floorY + hy * 0.7, d.at.z),
                    hx, hy, hx * 0.8f, 0.42f, d.seed, d.seed * 0.0001,
                    BLOSSOM, BLOSSOM_DEEP, 0.72f * fade);
            FxGeometry.disc(fog, cam, new Vec3(d.at.x, floorY + 0.03, d.at.z),
                    UP, hx * 1.35f, 14, BLOSSOM, PETAL_DUST, 0.40f * fade, 0.05f * fade);
        }
    }

}
