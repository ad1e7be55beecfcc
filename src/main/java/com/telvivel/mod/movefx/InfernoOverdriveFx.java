/*
 * Plays a timed fire effect in phases scaled to the cast's duration: a charging bead fed by
 * embers, a lance crossing to the impact point, a detonation flash, and a rising column over a
 * scorched floor. onTick runs once per tick. It first refreshes the caster box, reach, target box,
 * crater point and floor heights into per-tick caches, then calls the phase acts whose tick
 * windows match age. Those acts flip the fired and blown flags that gate the later phases. The
 * render methods only read that state plus the partial tick t: renderCore draws the bead, lance,
 * wakes, flash, stem, cap and surge, and renderDark draws the cap smoke, scorch ring and gutters
 * into the fog buffer.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Inferno Overdrive. A molten bead gathers in front of the caster while embers are drawn in from
 * across the field, then fires as a lance at the target, laying wake rings behind it. On impact it
 * detonates into a fireball, an expanding ground surge and a mushroom column over a scorched crater.
 */
final class InfernoOverdriveFx extends AbstractMoveFx {
    // The molten ramp: white-hot → gold → orange → crimson → ember, plus soot tones.
    private static final int WHITE_HOT = 0xFFFFF6DC;
    private static final int GOLD = 0xFFFFC23A;
    private static final int ORANGE = 0xFFFF7A18;
    private static final int CRIMSON = 0xFFD02408;
    private static final int EMBER = 0xFF7C1203;
    private static final int SOOT = 0xFF221C18;
    private static final int SOOT_PALE = 0xFF4A4038;
    /**
     * CHAR is drawn only by renderDark, for the scorch ring and the gutter walls.
     */
    private static final int CHAR = 0xFF130E0B;

    /** Nominal 104t; phases scale by duration/nominal. */
    private static final int NOMINAL = 104;
    /**
     * The constructor rescales each mark with beat() and pushes it at least a few ticks past the
     * previous one, so the phase order holds even for very short casts.
     */
    private static final int INTAKE_END = 22;     // charge peak / release
    private static final int BLAST = 54;          // lance lands, detonation
    private static final int SURGE_END = 70;      // ground surge finishes sweeping out
    private static final int CAP_END = 88;        // mushroom cap fully risen

    // Feed lines reeling embers in toward the bead during the intake.
    private static final int FEEDS = 16;
    /**
     * Each feed line is drawn as FEED_POINTS segments between its moving near end and the bead.
     */
    private static final int FEED_POINTS = 7;
    /**
     * Feed anchors and intake embers spawn at up to this share of fieldSpan from the crater.
     */
    private static final double FEED_REACH = 0.85;
    /**
     * Intake embers get velocity (bead - spawn) / FEED_TICKS, so without drag they would cover the
     * distance in 16 ticks; the 0.97 drag makes them fall short of that pace.
     */
    private static final double FEED_TICKS = 16.0;

    // The bead tightens from BEAD_OPEN to BEAD_TIGHT (caster-reach relative) as it charges.
    private static final double BEAD_OPEN = 0.55, BEAD_TIGHT = 0.13;
    private static final int BEAD_SIDES = 14;

    /**
     * Multiples of reach(): the core and sheath radii, and the tail length drawn behind the head.
     */
    private static final double LANCE_CORE = 0.11, LANCE_SHEATH = 0.24, LANCE_LONG = 1.2;
    /**
     * The spiral wraps the lance this many times over 1.1 times the lance length.
     */
    private static final float WIND_TURNS = 3f;
    private static final int WIND_SEGS = 16;
    /**
     * With a wake pushed every 3 ticks during the crossing, a slot is 18 ticks old when it is
     * reused, which is past the 10-tick life.
     */
    private static final int LANCE_SIDES = 12, WAKE_HOOPS = 6, WAKE_LIFE = 10;

    // Detonation scale: the larger of the target's body and a share of the field span.
    private static final double BALL_OF_BODY = 1.9, BALL_OF_FIELD = 0.26;
    /**
     * The surge ring grows from 0.4 to 0.4 + SURGE_REACH = 3.0 ball radii.
     */
    private static final double SURGE_REACH = 2.6;
    /**
     * The stem radius is STEM_OF_BALL ball radii, scaled by 1.5 at the base and 0.75 at the top.
     */
    private static final double CAP_OF_BALL = 1.55, STEM_OF_BALL = 0.28;
    /**
     * Cap height above the crater at full rise, in ball radii.
     */
    private static final double CLIMB_OF_BALL = 2.8;

    private static final int CAP_SIDES = 18;       // cap dome facets
    private static final int CAP_RINGS = 4;        // cap dome latitude rings
    private static final int CAP_TONGUES = 18;     // rim flames around the cap
    private static final int STEM_SLICES = 5;
    private static final int FLOOR_ARCS = 24;      // floor-decal ring: 15° a segment
    private static final double FLOOR_LIFT = 0.04; // floor decals sit just above the ground
    private static final int GUTTER = 14;          // scorched channels around the crater
    /**
     * Fall and drag pairs handed to mote and puff: debris arcs down quickly, while smoke barely
     * sinks.
     */
    private static final float DEBRIS_FALL = 0.0055f, DEBRIS_DRAG = 0.95f;
    private static final float SMOKE_FALL = 0.0004f, SMOKE_DRAG = 0.96f;
    /**
     * Applied to blast every tick; starting from 1 it stays above the 0.03 render cut for 23 ticks
     * (0.86^23 ≈ 0.031, 0.86^24 ≈ 0.027).
     */
    private static final float BLAST_DECAY = 0.86f;
    /**
     * About π/2 radians, the upper latitude bound in each sphereBand call; the bead and flash
     * spheres use -POLE as the lower bound, and the cap uses -0.2.
     */
    private static final float POLE = 1.5708f;
    /**
     * World up, the axis for the flash spheres, the cap dome and the soot dome.
     */
    private static final Vec3 UPRIGHT = new Vec3(0.0, 1.0, 0.0);

    // Sound cadences.
    private static final int BED_EVERY = 11;
    /**
     * CRACKLE_EVERY is shared by the intake and column crackles; INTAKE_EVERY paces both the
     * intake smoke and the rising charge sound.
     */
    private static final int CRACKLE_EVERY = 5;
    private static final int INTAKE_EVERY = 3;

    /**
     * One expanding ring left behind the lance, stored with its birth tick so renderWakes can
     * derive its growth and fade.
     */
    private static final class Wake {
        Vec3 at;
        int born;
        float radius;
    }

    /**
     * Fixed ring buffer; wakeNext is the slot the next pushWake overwrites, so the oldest ring is
     * always the one replaced.
     */
    private final Wake[] wakes = new Wake[WAKE_HOOPS];
    private int wakeNext;
    /**
     * Set once: the larger of four times the target's widest side and the horizontal
     * caster-to-target distance; e.g. a 0.6-wide target 10 blocks away gives max(2.4, 10) = 10.
     */
    private final double fieldSpan;       // feed radius / detonation scale reference (blocks)

    /**
     * Phase ticks for this cast, fixed in the constructor and compared against age, or against the
     * partial tick t when rendering.
     */
    private final int intakeEnd, blastTick, surgeEnd, capEnd;

    /**
     * Updated every tick until fired, so the bead tracks the caster while charging; renderBead
     * draws nothing while it is null.
     */
    private Vec3 bead;                // null before the first tick
    private Vec3 launch;              // bead position at the moment of release
    private Vec3 crater;              // ground point under the target; re-terrained each tick
                                      //   until the blast holds it
    private boolean craterHeld;       // the lance landed: stop re-terraining
    /**
     * beadRadius, the grip rings and the feed-line alpha all scale with it.
     */
    private float charge;             // 0→1 through the intake
    /**
     * renderBlast uses it for both the flash radius and the alpha, and to stagger the shock rings.
     */
    private float blast;              // 1→0 decay of the detonation flash
    /**
     * Each of these only ever goes from false to true: fired at release, blown at detonation.
     */
    private boolean fired, blown;

    // Per-tick caches, measured once in onTick and read by rendering.
    private AABB casterNow;
    /**
     * The null or 0 defaults make the accessors below measure on demand, which covers rendering
     * before the first onTick.
     */
    private double reachNow;
    private AABB victimNow;
    private final double[] surgeY = new double[FLOOR_ARCS]; // ground y under each floor-arc point
    /**
     * Ground y under each scorch-ring arc, sampled at 1.15 ball radii.
     */
    private final double[] scorchY = new double[FLOOR_ARCS];
    /**
     * Endpoints of the gutter segments; they stay null until the blast, and renderDark skips null
     * slots.
     */
    private final Vec3[] gutterFrom = new Vec3[GUTTER], gutterTo = new Vec3[GUTTER];
    /**
     * Filled only while the lance hasn't fired; renderBead skips null slots.
     */
    private final Vec3[] feedFar = new Vec3[FEEDS];

    /**
     * Fixes fieldSpan and an initial crater, then rescales the phase marks with each one floored
     * past the previous. E.g. at duration 52: intakeEnd = max(6, 11) = 11, blastTick = max(19, 27)
     * = 27, surgeEnd = max(33, 35) = 35, capEnd = max(41, 44) = 44. At duration 10 the floors win
     * instead, giving 6, 14, 20 and 26.
     */
    InfernoOverdriveFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        double dx = targetCenter.x - source.x, dz = targetCenter.z - source.z;
        fieldSpan = Math.max(Math.max(targetBox.getXsize(), targetBox.getZsize()) * 4.0,
            Math.sqrt(dx * dx + dz * dz));
        crater = groundAt(targetCenter.x, targetCenter.z);
        intakeEnd = Math.max(6, beat(INTAKE_END));
        blastTick = Math.max(intakeEnd + 8, beat(BLAST));
        surgeEnd = Math.max(blastTick + 6, beat(SURGE_END));
        capEnd = Math.max(surgeEnd + 6, beat(CAP_END));
    }

    /** Rescales a nominal tick to this cast's duration. */
    private int beat(int nominal) {
        // Rounds to the nearest tick, e.g. beat(22) at duration 60 is round(12.69) = 13; the
        // result is at least 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Cubic ease-out with a fast start and a flat finish: ease(0.5) = 1 - 0.5³ = 0.875, and
     * ease(1) = 1.
     */
    private static float ease(float x) { return 1f - (1f - x) * (1f - x) * (1f - x); }

    /**
     * Prefers the posed user box, then the user entity's drawn box; with no user it falls back to
     * a 1.2-wide box reaching from 1.2 below to 0.4 above the source.
     */
    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity user = userEntity();
        return user != null ? drawnBox(user)
            : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB casterBox() {
        // Reads the per-tick cache; before the first onTick it measures fresh.
        return casterNow != null ? casterNow : measureCaster();
    }

    private double measureReach() {
        AABB b = casterBox();
        // The longest side of the caster box is the unit that the bead, lance and intake sizes are
        // multiplied by; a degenerate box (≤ 0.001) yields 1.
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        return longest > 0.001 ? longest : 1d;
    }

    private double reach() {
        // reachNow stays 0 until the first tick, so callers before then get a fresh measurement.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    private AABB measureVictim() {
        // On a miss the posed target box is ignored and the stored targetBox is used.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() {
        return victimNow != null ? victimNow : measureVictim();
    }

    /** Widest horizontal body dimension of the target. */
    private double victimWide() {
        AABB v = victim();
        // Floored at 0.2, so a thin box still gives the detonation and the body embers a size.
        return Math.max(0.2, Math.max(v.getXsize(), v.getZsize()));
    }

    private Vec3 beadPoint() {
        AABB b = casterBox();
        // Sits 0.9 reach ahead of the caster's center along dir and 0.15 reach above it; e.g.
        // reach 2 puts it 1.8 out and 0.3 up.
        return b.getCenter().add(dir.scale(reach() * 0.9)).add(0, reach() * 0.15, 0);
    }

    private double beadRadius() {
        // Linear in charge: 0.55 reach at charge 0 and 0.13 reach at charge 1, so with reach 2 the
        // radius goes from 1.1 down to 0.26.
        return reach() * (BEAD_OPEN - (BEAD_OPEN - BEAD_TIGHT) * charge);   // tightens into a ball
    }

    private double ballRadius() {
        // E.g. width 0.6 and span 10 give max(1.14, 2.6) = 2.6, so for distant targets the field
        // term usually sets the size.
        return Math.max(victimWide() * BALL_OF_BODY, fieldSpan * BALL_OF_FIELD);
    }

    private double capRadius(float t) {
        // Goes from 0.55 to 1.0 of CAP_OF_BALL ball radii as the cap rises, so with ball 2.6 it
        // runs from about 2.22 to 4.03.
        return ballRadius() * CAP_OF_BALL * (0.55 + 0.45 * capRise(t));
    }

    /** The cap's height above the crater. */
    private double capHeight(float t) {
        // Zero until blastTick, then up to 2.8 ball radii; a ball of 2.6 tops out near 7.28.
        return ballRadius() * CLIMB_OF_BALL * capRise(t);
    }

    /** 0→1 rise of the cap over the cap window. */
    private float capRise(float t) {
        if (t < blastTick) return 0f;
        // The elapsed fraction of the blastTick..capEnd window, clamped to 0..1 and eased; halfway
        // through the window this gives 0.875.
        return ease(clamp01((t - blastTick) / Math.max(1, capEnd - blastTick)));
    }

    /** The surge ring's radius: grows from the blast until surgeEnd. */
    private double surgeRadius(float t) {
        // Before the blast it reports 0.4 ball, the starting size. After the blast, run goes from
        // 0 to 1 across blastTick..surgeEnd and the radius reaches 3.0 ball.
        if (!blown) return ballRadius() * 0.4;
        float run = clamp01((t - blastTick) / Math.max(1, surgeEnd - blastTick));
        return ballRadius() * (0.4 + run * SURGE_REACH);
    }

    /** Lance head position: launch point → impact point over the crossing. */
    private Vec3 lanceAt(float t) {
        if (launch == null) return beadPoint();
        // k is the fraction of the crossing from intakeEnd to blastTick; clamping holds the head
        // at impactPoint from blastTick on.
        float k = clamp01((t - intakeEnd) / Math.max(1, (float) (blastTick - intakeEnd)));
        return launch.lerp(impactPoint, k);
    }

    /** Ground point at an angle and radius around the crater, lifted just above the surface. */
    private Vec3 floorAt(double angle, double radius) {
        double x = crater.x + Math.cos(angle) * radius, z = crater.z + Math.sin(angle) * radius;
        // The height comes from surfaceUnder, seeded with crater.y; this y is what the floor rings
        // and gutters are drawn at.
        return new Vec3(x, surfaceUnder(x, z, crater.y) + FLOOR_LIFT, z);
    }

    /** Samples ground heights for the surge and scorch rings, plus the feeds and gutters. */
    private void sampleFloorArcs() {
        // Heights are sampled at each arc's midpoint angle, (i + 0.5) × 15°, while renderSurge and
        // renderDark draw arc i from i × 15° to (i + 1) × 15° at that height.
        double step = Math.PI * 2 / FLOOR_ARCS;
        double surge = surgeRadius(age), scorch = ballRadius() * 1.15;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a = (i + 0.5) * step;
            surgeY[i] = floorAt(a, surge).y;
            scorchY[i] = floorAt(a, scorch).y;
        }
        // The feeds are needed only before release, and the gutters only after detonation.
        if (!fired) sampleFeeds();
        if (blown) sampleGutter();
    }

    /** Far anchors of the feed lines, spread around the crater at the field's edge. */
    private void sampleFeeds() {
        double out = fieldSpan * FEED_REACH;
        for (int i = 0; i < FEEDS; i++) {
            // The anchors turn slowly, 0.02 rad per tick of age.
            double a = i * (Math.PI * 2 / FEEDS) + age * 0.02;
            // (i*7) % 5 visits 0, 2, 4, 1, 3 in turn, so anchor heights step between 0.3 and 1.4
            // reach.
            double lift = reach() * (0.3 + 1.1 * ((i * 7) % 5) / 4.0);
            double x = crater.x + Math.cos(a) * out, z = crater.z + Math.sin(a) * out;
            feedFar[i] = new Vec3(x, surfaceUnder(x, z, crater.y) + lift, z);
        }
    }

    /** Short scorched floor segments around the crater. */
    private void sampleGutter() {
        double ball = ballRadius();
        for (int i = 0; i < GUTTER; i++) {
            double a = i * (Math.PI * 2 / GUTTER) + age * 0.01;
            // (i*5) % 4 cycles through 0, 1, 2, 3, placing the segment starts at 0.25, 0.45, 0.65
            // and 0.85 ball radii.
            double rr = ball * (0.25 + 0.6 * ((i * 5) % 4) / 3.0);
            Vec3 from = floorAt(a, rr);
            // Each segment runs 0.18 ball from its start, turned 0.4 rad off the radial direction;
            // its end is grounded using the start's height as the seed.
            double x = from.x + Math.cos(a + 0.4) * ball * 0.18;
            double z = from.z + Math.sin(a + 0.4) * ball * 0.18;
            gutterFrom[i] = from;
            gutterTo[i] = new Vec3(x, surfaceUnder(x, z, from.y) + FLOOR_LIFT, z);
        }
    }

    // === Tick ===

    @Override
    protected void onTick() {
        // Caches come first because the crater, the floor samples and every act below read reach
        // and the boxes; rendering then reads the same values until the next tick.
        casterNow = measureCaster();
        reachNow = measureReach();
        victimNow = measureVictim();
        // Until detonation the crater follows the target's ground point; blastAct moves it to the
        // impact point and pins it there.
        if (!craterHeld) crater = groundAt(targetCenter.x, targetCenter.z);
        sampleFloorArcs();
        // Refreshed before intakeAct because the intake motes aim at the bead.
        if (!fired) bead = beadPoint();

        // When age equals intakeEnd, intakeAct runs first and releaseAct follows on the same tick;
        // crossAct starts on the next tick because it needs age > intakeEnd.
        if (age <= intakeEnd) intakeAct();
        if (age == intakeEnd && !fired) releaseAct();
        if (fired && !blown && age > intakeEnd) crossAct();
        // blastAct runs only once, since it sets blown, and cloudAct starts on that same tick.
        if (age >= blastTick && !blown) blastAct();
        if (blown) cloudAct();

        // The decay runs after blastAct, so blast is already 0.86 by the first frame that draws
        // it.
        blast *= BLAST_DECAY;
    }

    /** INTAKE: the bead charges while embers are drawn in from across the field. */
    private void intakeAct() {
        // The eased fraction of the intake window; e.g. intakeEnd 11 at age 5 gives x ≈ 0.455 and
        // charge ≈ 0.838.
        charge = ease(clamp01((float) age / Math.max(1, intakeEnd)));
        gatherSelf(0.3f + 0.65f * charge);
        // The opening sounds and shake play only when age is 1.
        if (age == 1) {
            sound(bead, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.85f, 0.65f);
            sound(bead, SoundEvents.FIRE_AMBIENT, 0.8f, 0.55f);
            traumaNear(0.1f, 30.0);
        }
        double feedOut = fieldSpan * FEED_REACH;
        // (int)(charge × 3.99) ranges over 0..3, giving 2 motes per tick at the start and 5 at
        // full charge.
        int n = 2 + (int) (charge * 3.99f);
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = feedOut * (0.35 + rnd.nextDouble() * 0.65);
            double lift = rnd.nextDouble() * reach() * 1.4;
            // Spawn points ring the crater between 35% and 100% of feedOut, up to 1.4 reach above
            // it.
            Vec3 from = new Vec3(crater.x + Math.cos(a) * r, crater.y + lift, crater.z + Math.sin(a) * r);
            Vec3 go = bead.subtract(from).scale(1.0 / FEED_TICKS);
            mote(from, go, 19, (float) (reach() * 0.032), rnd.nextBoolean() ? GOLD : ORANGE, WHITE_HOT, 0f, 0.97f);
        }
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 p = floorAt(a, ballRadius() * (0.3 + rnd.nextDouble() * 1.2));
            // Floor embers start 0.3 to 1.5 ball radii from the crater and drift toward the bead
            // at speed 0.1, plus a 0.05 upward kick.
            mote(p, bead.subtract(p).normalize().scale(0.1).add(0, 0.05, 0), 16 + rnd.nextInt(10),
                (float) (reach() * 0.026), EMBER, GOLD, 0f, 0.96f);
        }
        if (age % INTAKE_EVERY == 0) {
            puff(bead.add(jitter(reach() * 0.3)), new Vec3(0, 0.05, 0).add(jitter(0.02)), 18 + rnd.nextInt(10),
                (float) (reach() * 0.18), 0.02f, SOOT_PALE, 0.22f, SMOKE_FALL, SMOKE_DRAG);
        }
        if (age % INTAKE_EVERY == 0) {
            sound(bead, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.35f + 0.35f * charge, 0.75f + 0.55f * charge);
        }
        if (age % CRACKLE_EVERY == 0) {
            sound(bead, SoundEvents.CAMPFIRE_CRACKLE, 0.45f, 0.7f + 0.4f * charge);
        }
        // The continuous shake grows with charge, from 0.04 to 0.14.
        traumaNear(0.04f + 0.1f * charge, 26.0);
    }

    /** RELEASE: the charged bead fires as the lance. */
    private void releaseAct() {
        // Setting fired stops the bead updates, the feed sampling and the bead rendering from this
        // tick on.
        fired = true;
        charge = 1f;
        // launch freezes the lance's start point; lanceAt interpolates from it to impactPoint.
        launch = beadPoint();
        sound(launch, SoundEvents.BLAZE_SHOOT, 1f, 0.55f);
        sound(launch, SoundEvents.FIRECHARGE_USE, 0.85f, 0.5f);
        sound(launch, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.7f, 0.55f);
        traumaNear(0.35f, 30.0);
        for (int i = 0; i < 24; i++) {
            // 24 sparks burst radially around the aim axis from 0.13 reach out, pushed slightly
            // back against dir and upward.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(launch.add(out.scale(reach() * 0.13)),
                out.scale(0.1 + rnd.nextDouble() * 0.12).add(dir.scale(-0.05))
                    .add(0, 0.04 + rnd.nextDouble() * 0.06, 0), 22 + rnd.nextInt(14), (float) (reach() * 0.034),
                WHITE_HOT, GOLD, DEBRIS_FALL, DEBRIS_DRAG);
        }
        // The first wake ring, sized 0.385 reach (0.7 × BEAD_OPEN).
        pushWake(launch, (float) (reach() * BEAD_OPEN * 0.7));
    }

    /** CROSSING: the lance travels to the impact point, shedding sparks and smoke and laying wake rings. */
    private void crossAct() {
        // This tick's head position; sparks, smoke and wakes are placed relative to it and to dir.
        Vec3 at = lanceAt(age);
        // Sparks shed off the sheath.
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(at.add(out.scale(reach() * LANCE_SHEATH * 0.9)).add(jitter(reach() * 0.05)),
                out.scale(0.035 + rnd.nextDouble() * 0.035).add(dir.scale(-0.04)),
                20 + rnd.nextInt(14), (float) (reach() * 0.03), rnd.nextBoolean() ? GOLD : ORANGE,
                CRIMSON, DEBRIS_FALL, DEBRIS_DRAG);
        }
        // Exhaust smoke behind the lance.
        if (age % 2 == 0) {
            puff(at.subtract(dir.scale(reach() * LANCE_LONG * 0.5)).add(jitter(reach() * 0.12)),
                dir.scale(-0.04).add(0, 0.03, 0), 20 + rnd.nextInt(10),
                (float) (reach() * 0.22), 0.03f, SOOT, 0.26f, SMOKE_FALL, SMOKE_DRAG);
        }

        // Wakes drop 0.6 lance lengths behind the head every third tick.
        if (age % 3 == 0) {
            pushWake(at.subtract(dir.scale(reach() * LANCE_LONG * 0.6)), (float) (reach() * 0.45));
        }
        // age % 4 == 1 limits this hum to one tick in four.
        if (age % 4 == 1) {
            sound(at, SoundEvents.FIRE_AMBIENT, 0.55f, 0.6f + rnd.nextFloat() * 0.25f);
        }
    }

    /** DETONATION: strike, flash, debris and smoke; the crater is fixed at the impact point. */
    private void blastAct() {
        blown = true;
        craterHeld = true;
        blast = 1f;
        // The crater is re-grounded under impactPoint, and craterHeld (set just above) stops
        // onTick from moving it back to the target.
        crater = groundAt(impactPoint.x, impactPoint.z);

        Vec3 at = impactPoint;
        strikeTarget(1.8f, React.SCORCH);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.5f);
        sound(at, SoundEvents.BLAZE_SHOOT, 1f, 0.5f);
        sound(at, SoundEvents.RAVAGER_ROAR, 0.8f, 0.5f);
        sound(crater, SoundEvents.LAVA_AMBIENT, 0.9f, 0.55f);
        traumaNear(1f, 44.0);
        double ball = ballRadius();
        // 52 debris motes burst outward, mostly horizontally (jitter of 0.5 before normalizing),
        // with an upward kick of 0.16 to 0.42.
        for (int i = 0; i < 52; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).add(jitter(0.5)).normalize();
            mote(at.add(jitter(ball * 0.25)),
                out.scale(0.24 + rnd.nextDouble() * 0.4).add(0, 0.16 + rnd.nextDouble() * 0.26, 0),
                30 + rnd.nextInt(22), (float) (ball * 0.055), rnd.nextBoolean() ? WHITE_HOT : GOLD, ORANGE,
                DEBRIS_FALL, DEBRIS_DRAG);
        }
        // 16 soot puffs start on the floor 0.4 to 1.0 ball out and roll outward.
        for (int i = 0; i < 16; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(floorAt(a, ball * (0.4 + rnd.nextDouble() * 0.6)).add(0, 0.2, 0),
                out.scale(0.14 + rnd.nextDouble() * 0.1).add(0, 0.05, 0), 32 + rnd.nextInt(16),
                (float) (ball * 0.3), 0.06f, SOOT, 0.38f, SMOKE_FALL, SMOKE_DRAG);
        }
        // Body embers appear only when the strike hit.
        if (!missed) {
            for (int i = 0; i < 20; i++) {
                mote(onTargetBody(), jitter(0.06).add(0, 0.04, 0), 24 + rnd.nextInt(14),
                    (float) (victimWide() * 0.05), GOLD, CRIMSON, 0f, 0.95f);
            }
        }
    }

    /** COLUMN: embers and smoke rise through the stem, the cap billows, ash falls after the surge. */
    private void cloudAct() {
        float rise = capRise(age);
        double ball = ballRadius();
        Vec3 cap = crater.add(0, capHeight(age), 0);

        // Even ticks emit stem embers and odd ticks stem smoke, each at a random height up to the
        // current cap height, since ball × CLIMB_OF_BALL × rise equals capHeight.
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(ball * STEM_OF_BALL * 0.8);
            mote(crater.add(out).add(0, ball * rnd.nextDouble() * CLIMB_OF_BALL * rise, 0),
                out.normalize().scale(0.02).add(0, 0.12 + rnd.nextDouble() * 0.08, 0), 16 + rnd.nextInt(10),
                (float) (ball * 0.045), GOLD, ORANGE, 0f, 0.96f);
        }
        if (age % 2 == 1) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(ball * STEM_OF_BALL);
            puff(crater.add(out).add(0, ball * rnd.nextDouble() * CLIMB_OF_BALL * rise, 0),
                out.normalize().scale(0.03).add(0, 0.09, 0), 34 + rnd.nextInt(18),
                (float) (ball * 0.22), 0.05f, SOOT, 0.34f, SMOKE_FALL, SMOKE_DRAG);
        }
        // Cap smoke begins once rise passes 0.15, and switches from pale to dark soot above 0.6.
        if (rise > 0.15f) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(cap.add(out.scale(capRadius(age) * 0.92)).add(0, ball * 0.1, 0),
                out.scale(0.07).add(0, 0.05, 0), 36 + rnd.nextInt(20),
                (float) (ball * 0.34), 0.05f, rise > 0.6f ? SOOT : SOOT_PALE, 0.34f, SMOKE_FALL, SMOKE_DRAG);
        }
        if (age > surgeEnd && age % 2 == 0) {
            // Embers falling from above the cap across the surge's reach.
            double a = rnd.nextDouble() * Math.PI * 2;
            // The radius spans 0.5 to 2.58 ball radii, so the falling embers cover most of the
            // 3.0-ball surge.
            double r = ball * (0.5 + rnd.nextDouble() * SURGE_REACH * 0.8);
            Vec3 high = new Vec3(crater.x + Math.cos(a) * r, cap.y + ball * 0.3, crater.z + Math.sin(a) * r);
            mote(high, new Vec3(0, -0.10, 0).add(jitter(0.03)), 40 + rnd.nextInt(24), (float) (ball * 0.04),
                ORANGE, CRIMSON, DEBRIS_FALL, DEBRIS_DRAG);
        }
        if (age % 3 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 p = floorAt(a, ball * rnd.nextDouble() * 0.9);
            mote(p, new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)), 18 + rnd.nextInt(12),
                (float) (ball * 0.035), EMBER, ORANGE, 0f, 0.96f);
        }
        if (age % BED_EVERY == 0) {
            sound(crater, SoundEvents.FIRE_AMBIENT, 0.55f, 0.55f);
        }
        if (age % CRACKLE_EVERY == 0) {
            sound(floorAt(rnd.nextDouble() * Math.PI * 2, ball * 0.7), SoundEvents.CAMPFIRE_CRACKLE, 0.55f,
                0.6f + rnd.nextFloat() * 0.4f);
        }
        if (age % 7 == 0) {
            sound(crater, SoundEvents.LAVA_POP, 0.5f, 0.6f + rnd.nextFloat() * 0.4f);
        }
        // cloudAct runs on every tick from blastTick on, so this sound plays exactly once, two
        // ticks after the blast.
        if (age == blastTick + 2) {
            sound(crater, SoundEvents.BREEZE_SHOOT, 0.8f, 0.5f);
        }
        if (age % 3 == 0) {
            // The shake fades to nothing as the cap finishes rising.
            traumaNear(0.06f * (1f - rise), 36.0);
        }
    }

    /** Records a wake ring at a point; the oldest slot is reused. */
    private void pushWake(Vec3 at, float radius) {
        Wake w = new Wake();
        w.at = at;
        w.born = age;
        w.radius = radius;
        // Replaces whatever sits in the slot, live or not; with six slots the seventh push
        // overwrites the first.
        wakes[wakeNext] = w;
        wakeNext = (wakeNext + 1) % WAKE_HOOPS;
    }

    // === Render ===

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once fade drops to 0.03 or below.
        if (fade <= 0.03f) return;
        // The bead (before release) and the lance (during the crossing) never draw together; wakes
        // draw in every phase and age out on their own.
        if (!fired) renderBead(buffer, cam, camLeft, camUp, t);
        if (fired && !blown) renderLance(buffer, cam, camLeft, camUp, t);
        renderWakes(buffer, cam, t);
        // The flash draws while its decaying value is above 0.03, independently of the stem, cap
        // and surge that blown gates.
        if (blast > 0.03f) renderBlast(buffer, cam, camLeft, camUp);
        if (blown) {
            renderStem(buffer, cam, t);
            renderCap(buffer, cam, camLeft, camUp, t);
            renderSurge(buffer, cam, t);
        }
    }

    private void renderBead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skipped before the first tick, while bead is null, and while charge is still near zero.
        if (bead == null || charge <= 0.01f) return;
        float r = (float) beadRadius();
        FxGeometry.sphereBand(buffer, cam, bead, dir, r, -POLE, POLE, 3, BEAD_SIDES, CRIMSON, ORANGE,
            0.22f * fade, 0.34f * fade);
        FxGeometry.sphereBand(buffer, cam, bead, dir, r * 0.55f, -POLE, POLE, 3, BEAD_SIDES, GOLD, WHITE_HOT,
            0.55f * fade, 0.8f * fade);
        // grip shrinks with charge from 0.6875 to 0.208 reach; the second ring sits 0.55 grip
        // ahead along dir at 0.7 of the size.
        float grip = (float) (reach() * (0.6875 - 0.4795 * charge));
        FxGeometry.ringDir(buffer, cam, bead.x, bead.y, bead.z, dir, grip, grip * 0.12f, GOLD, 0.4f * fade, BEAD_SIDES);
        FxGeometry.ringDir(buffer, cam, bead.x + dir.x * grip * 0.55, bead.y + dir.y * grip * 0.55,
            bead.z + dir.z * grip * 0.55, dir, grip * 0.7f, grip * 0.08f, WHITE_HOT, 0.3f * fade, BEAD_SIDES);
        // Feed lines from the far anchors into the bead, brightening toward it.
        float run = clamp01(t / Math.max(1f, intakeEnd));
        // run moves each line's near end from 20% to 95% of the way from its anchor to the bead
        // over the intake; the line then spans near to bead in FEED_POINTS segments.
        for (int i = 0; i < FEEDS; i++) {
            Vec3 far = feedFar[i];
            if (far == null) continue;
            Vec3 near = far.lerp(bead, 0.2 + 0.75 * run);
            Vec3 prev = near;
            for (int k = 1; k <= FEED_POINTS; k++) {
                double u = k / (double) FEED_POINTS;
                Vec3 next = near.lerp(bead, u);
                // Width and alpha grow with u, and the last three of seven segments (u > 0.7) turn
                // white-hot; the alpha also scales with charge.
                float k0 = (float) u;
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                    (float) (reach() * (0.012 + 0.026 * k0)), k0 > 0.7f ? WHITE_HOT : GOLD,
                    (0.2f + 0.45f * k0) * charge * fade);
                prev = next;
            }
        }
    }

    private void renderLance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The head moves along launch to impactPoint, and the tail trails LANCE_LONG reach behind
        // it along -dir.
        Vec3 head = lanceAt(t);
        double len = reach() * LANCE_LONG;
        Vec3 tail = head.subtract(dir.scale(len));
        float core = (float) (reach() * LANCE_CORE);
        float sheath = (float) (reach() * LANCE_SHEATH);
        // The sheath and the core are tapered cylinders, narrower at the tail at 0.6 of their
        // radius.
        FxGeometry.cylinder(buffer, cam, tail, head, sheath * 0.6f, sheath, LANCE_SIDES, CRIMSON, ORANGE,
            0.28f * fade, 0.42f * fade);
        FxGeometry.cylinder(buffer, cam, tail, head, core * 0.6f, core, LANCE_SIDES, GOLD, WHITE_HOT,
            0.75f * fade, 0.95f * fade);
        FxGeometry.spiralDir(buffer, cam, tail.x, tail.y, tail.z, dir, sheath * 1.25f, (float) (len * 1.1), WIND_TURNS,
            t * 0.26f, sheath * 0.3f, GOLD, 0.45f * fade, WIND_SEGS, 1f);
        // A nose cone 1.6 sheath radii ahead of the head, tapering to 0.02 and fading to zero
        // alpha at its tip.
        Vec3 nose = head.add(dir.scale(sheath * 1.6));
        FxGeometry.cylinder(buffer, cam, head, nose, sheath * 0.9f, 0.02f, LANCE_SIDES, WHITE_HOT, WHITE_HOT,
            0.8f * fade, 0f);
        // The flame tongue points backward from the tail along -dir.
        FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, tail.x, tail.y, tail.z, dir.scale(-1.0),
            (float) (len * 0.9), sheath * 0.9f, ORANGE, CRIMSON, 0.55f * fade, 0.5f);
    }

    private void renderWakes(VertexConsumer buffer, Vec3 cam, float t) {
        for (Wake w : wakes) {
            if (w == null) continue;
            // k runs from 1 to 0 over WAKE_LIFE ticks from birth; a ring with k ≤ 0 is skipped but
            // stays in its slot.
            float k = 1f - (t - w.born) / (float) WAKE_LIFE;
            if (k <= 0f) continue;
            // The radius grows to 2.9 times its start as k falls to 0, while the alpha falls with
            // k.
            float r = w.radius * (1f + 1.9f * (1f - k));
            FxGeometry.ringDir(buffer, cam, w.at.x, w.at.y, w.at.z, dir, r, r * 0.14f, ORANGE, 0.4f * k * fade, 16);
            FxGeometry.ringDir(buffer, cam, w.at.x, w.at.y, w.at.z, dir, r * 0.72f, r * 0.07f, GOLD,
                0.3f * k * fade, 14);
        }
    }

    private void renderBlast(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        double ball = ballRadius();
        // The radius grows from 0.45 ball at blast 1 toward 1.3 ball as blast decays.
        float r = (float) (ball * (0.45 + 0.85 * (1f - blast)));
        FxGeometry.sphereBand(buffer, cam, impactPoint, UPRIGHT, r, -POLE, POLE, CAP_RINGS, CAP_SIDES, ORANGE, GOLD,
            0.35f * blast * fade, 0.55f * blast * fade);
        FxGeometry.sphereBand(buffer, cam, impactPoint, UPRIGHT, r * 0.55f, -POLE, POLE, 3, CAP_SIDES, WHITE_HOT,
            WHITE_HOT, 0.9f * blast * fade, 0.95f * blast * fade);
        // Staggered shock rings facing the camera.
        for (int i = 0; i < 3; i++) {
            // Ring i lags by 0.18, so ring 2 disappears once blast falls below 0.36. A lower k
            // means a larger radius, from 0.6 ball at k 1 up to 3.2 ball at k 0.
            float k = blast - i * 0.18f;
            if (k <= 0f) continue;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (float) (ball * (0.6 + 2.6 * (1f - k))),
                (float) (ball * 0.09), i == 0 ? WHITE_HOT : GOLD, 0.6f * k * fade, 34);
        }
    }

    private void renderStem(VertexConsumer buffer, Vec3 cam, float t) {
        float rise = capRise(t);
        // No stem is drawn until the cap has risen past 3%.
        if (rise <= 0.03f) return;
        double ball = ballRadius();
        double top = capHeight(t);
        float baseR = (float) (ball * STEM_OF_BALL * 1.5);
        float topR = (float) (ball * STEM_OF_BALL * 0.75);
        // Five stacked slices taper linearly from 1.5 to 0.75 stem radii and shade from orange at
        // the base to gold at the top. Each slice also has a hot inner core at 0.45 of the radius.
        for (int s = 0; s < STEM_SLICES; s++) {
            float k0 = s / (float) STEM_SLICES;
            float k1 = (s + 1) / (float) STEM_SLICES;
            Vec3 a = crater.add(0, top * k0, 0);
            Vec3 b = crater.add(0, top * k1, 0);
            float r0 = baseR + (topR - baseR) * k0;
            float r1 = baseR + (topR - baseR) * k1;
            int c0 = FxGeometry.lerpColor(ORANGE, GOLD, k0);
            int c1 = FxGeometry.lerpColor(ORANGE, GOLD, k1);
            FxGeometry.cylinder(buffer, cam, a, b, r0, r1, 18, c0, c1, 0.3f * rise * fade, 0.3f * rise * fade);
            FxGeometry.cylinder(buffer, cam, a, b, r0 * 0.45f, r1 * 0.45f, 10, GOLD, WHITE_HOT, 0.55f * rise * fade,
                0.55f * rise * fade);
        }
        // A spiral winds 2.6 turns around the stem, from just above the crater up to the cap
        // height.
        FxGeometry.spiral(buffer, cam, crater.x, crater.y + FLOOR_LIFT, crater.z, baseR * 1.6f, (float) top, 2.6f,
            t * 0.05f, baseR * 0.3f, ORANGE, 0.28f * rise * fade, 22, 1f);
    }

    private void renderCap(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float rise = capRise(t);
        // The cap waits for rise above 0.05, slightly later than the stem.
        if (rise <= 0.05f) return;
        double ball = ballRadius();
        double r = capRadius(t);
        Vec3 cap = crater.add(0, capHeight(t), 0);
        // The colors cool with rise: the hot tone goes from white-hot to crimson and the rim from
        // gold to ember, while the alpha drops to 65%.
        int hot = FxGeometry.lerpColor(WHITE_HOT, CRIMSON, rise);
        int rim = FxGeometry.lerpColor(GOLD, EMBER, rise);
        float alpha = (1f - 0.35f * rise) * fade;
        FxGeometry.sphereBand(buffer, cam, cap, UPRIGHT, (float) r, -0.2f, POLE, CAP_RINGS, CAP_SIDES, rim, hot,
            0.4f * alpha, 0.62f * alpha);
        FxGeometry.cylinder(buffer, cam, cap.add(0, r * 0.18, 0), cap.subtract(0, r * 0.42, 0),
            (float) (r * 0.98), (float) (r * 0.58), CAP_SIDES, hot, EMBER, 0.45f * alpha, 0.1f * alpha);
        // A ring rolling outward under the cap, repeating.
        double rollPhase = (t - blastTick) * 0.06;
        // The fractional part of the phase makes the ring repeat every 1/0.06 ≈ 16.7 ticks,
        // growing from 0.92 to 1.14 cap radii as it fades.
        double roll = rollPhase - Math.floor(rollPhase);
        FxGeometry.ring(buffer, cam, cap.x, cap.y - r * 0.1, cap.z, (float) (r * (0.92 + 0.22 * roll)),
            (float) (r * 0.13), rim, 0.55f * (1f - (float) roll) * alpha, 26);
        for (int i = 0; i < CAP_TONGUES; i++) {
            // The tongues are spaced 20° apart, turn 0.03 rad per tick, and lean outward at a 0.55
            // slope.
            double a = i * (Math.PI * 2 / CAP_TONGUES) + t * 0.03;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = cap.add(out.scale(r * 0.88)).subtract(0, r * 0.12, 0);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, out.scale(0.55).add(0, 1, 0),
                (float) (ball * 0.55), (float) (ball * 0.14), hot, rim, 0.5f * alpha, 0.6f);
        }
    }

    private void renderSurge(VertexConsumer buffer, Vec3 cam, float t) {
        float run = clamp01((t - blastTick) / Math.max(1, surgeEnd - blastTick));
        // Stops drawing once the surge window ends; the alpha fades with run.
        if (run >= 1f) return;
        double r = surgeRadius(t);
        double step = Math.PI * 2 / FLOOR_ARCS;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = i * step;
            // Each arc uses the ground height sampled at its midpoint, so the ring follows uneven
            // floor in 24 flat steps.
            FxGeometry.ringArc(buffer, cam, crater.x, surgeY[i], crater.z, (float) r, (float) (r * 0.12), a0, a0 + step,
                GOLD, 0.7f * (1f - run) * fade, 2);
            FxGeometry.ringArc(buffer, cam, crater.x, surgeY[i], crater.z, (float) (r * 0.84), (float) (r * 0.08), a0,
                a0 + step, ORANGE, 0.5f * (1f - run) * fade, 2);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark pass runs only after detonation.
        if (!blown || fade <= 0.03f) return;
        float rise = capRise(t);
        double ball = ballRadius();
        double r = capRadius(t);
        Vec3 cap = crater.add(0, capHeight(t), 0);
        if (rise > 0.1f) {
            // A soot dome offset 0.22 cap radii upward, drawn once rise passes 0.1.
            FxGeometry.sphereBand(fog, cam, cap.add(0, r * 0.22, 0), UPRIGHT, (float) (r * 0.92), 0.15f,
                POLE, CAP_RINGS, CAP_SIDES, SOOT_PALE, SOOT, 0.3f * rise * fade, 0.55f * rise * fade);
        }
        // Scorch ring on the floor, darkening as the cap rises.
        double step = Math.PI * 2 / FLOOR_ARCS;
        // The scorch opacity factor is 0.35 at the blast and reaches 0.9 at full rise.
        float dark = Math.min(1f, 0.35f + 0.55f * rise);
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = i * step;
            FxGeometry.ringArc(fog, cam, crater.x, scorchY[i], crater.z, (float) (ball * 1.15),
                (float) (ball * 0.55), a0, a0 + step, CHAR, 0.6f * dark * fade, 2);
        }
        for (int i = 0; i < GUTTER; i++) {
            if (gutterFrom[i] == null) continue;
            // The wall height pulses between 0.2 and 1.0 of 0.16 ball, with each gutter
            // phase-shifted by its index i.
            float h = (float) (ball * 0.16 * (0.6 + 0.4 * Math.sin(t * 0.3 + i)));
            FxGeometry.wall(fog, cam, gutterFrom[i], gutterTo[i], h, CHAR, SOOT, 0.45f * fade, 0f);
        }
    }

    private static float clamp01(float v) {
        // Clamps to [0, 1]; NaN fails both comparisons and passes through unchanged.
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
