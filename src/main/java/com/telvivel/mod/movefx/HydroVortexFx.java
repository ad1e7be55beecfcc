/*
 * Plays a timed whirlpool around a ground point under the target, driven by onTick and drawn by
 * the render methods. onTick advances shared state (spin, each arm's head phase, burst, wash,
 * drainOut) and fires acts chosen by comparing age with tick thresholds that are rescaled from a
 * 96-tick timeline. The drain point is fixed on the first tick, and the arms are built once from
 * it. Floor-ring heights are resampled every tick into arrays that the collar and wash renderers
 * read. drawAct runs through drawEnd, funnelAct until the clamp, hitAct and clampAct fire once
 * each, and drainAct runs every tick from the clamp on; renderDark adds the dark water in the
 * drain mouth.
 */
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
 * Hydro Vortex: a whirlpool opened on the ground under the target.
 * Nine flow arms spiral in from the rim toward a drain, a churning
 * funnel rises and squeezes the lifted target, then the drain clamps
 * shut with a burst and a wash of water runs back out over the ground.
 * Floor rings follow the local terrain height; a missed cast still
 * plays out around the fallback point.
 */
final class HydroVortexFx extends AbstractMoveFx {

    private static final int DEEP_SEA = 0xFF0E3F7A;
    private static final int SEA      = 0xFF1E6BC4;
    private static final int CYAN     = 0xFF4FD3F0;
    private static final int FOAM     = 0xFFF0FBFF;
    private static final int WHITE    = 0xFFFFFFFF;
    private static final int HAZE     = 0xFF4C6675;
    private static final int GULF     = 0xFF08182E;

    /**
     * The phase constants below are tick positions on a 96-tick timeline, and beat rescales them
     * to the real duration; with a 48-tick duration, DRAW_END 20 becomes 10.
     */
    private static final int NOMINAL = 96;
    private static final int DRAW_END = 20;
    private static final int RISE_END = 42;
    private static final int HIT = 50;
    private static final int CLAMP = 56;
    private static final int BURST_END = 70;

    private static final int ARMS = 9;
    private static final int ARM_POINTS = 16;
    /**
     * Each arm turns through this angle while its radius shrinks from the rim (u = 0) to the
     * throat (u = 1).
     */
    private static final double ARM_SWEEP = 2.6;        // rad from rim to throat
    /**
     * Each tick an arm's lead grows by 1 / ticksPerLoop, where ticksPerLoop slides from 26 to 9 as
     * age goes from 0 to clampTick and stays at 9 after that.
     */
    private static final float HEAD_SLOW = 26f;         // ticks per loop at boil
    private static final float HEAD_FAST = 9f;          // ticks per loop at clamp
    /**
     * An arm segment whose midpoint u lies within 0.22 of the head gets brightness hot = 1 - d /
     * 0.22.
     */
    private static final double HEAD_SPAN = 0.22;       // head bright band width

    private static final int WALL_RINGS = 9;
    private static final int WALL_SIDES = 22;
    /**
     * The wall radius is throat + (rim - throat) * k^1.55, so it stays narrow low down and widens
     * near the lip; at k = 0.5 it is about 34% of the way out.
     */
    private static final double WALL_FLARE = 1.55;      // wall profile exponent
    private static final int WALL_STRANDS = 7;
    private static final int STRAND_POINTS = 9;
    private static final float STRAND_TURNS = 1.35f;

    /**
     * The rim is max(victimWide * 2.2, fieldSpan * 0.30), the throat is 0.30 of the rim, the
     * funnel height is at least 1.15 rim, and the dark bowl is 0.75 throat deep.
     */
    private static final double RIM_OF_BODY = 2.2;
    private static final double RIM_OF_FIELD = 0.30;
    private static final double THROAT_OF_RIM = 0.30;
    private static final double HEIGHT_OF_RIM = 1.15;
    private static final double BOWL_OF_THROAT = 0.75;

    private static final int FLOOR_ARCS = 20;
    /**
     * Lifts every floor point slightly above the sampled surface.
     */
    private static final double FLOOR_LIFT = 0.04;
    /**
     * At burstEnd the wash crest stands at throat + rim * 1.9.
     */
    private static final double WASH_REACH = 1.9;

    /**
     * Fall and drag values handed to mote and puff for water drops and mist.
     */
    private static final float DROP_FALL = 0.0042f;
    private static final float DROP_DRAG = 0.96f;
    private static final float MIST_FALL = 0.0006f;
    private static final float MIST_DRAG = 0.95f;

    private static final double SPIN_SLOW = 0.055;      // rad/tick at boil
    private static final double SPIN_FAST = 0.30;       // rad/tick at clamp
    /**
     * Multiplied into burst every tick; renderBurst stops once burst falls to 0.03, about 28 ticks
     * after the clamp.
     */
    private static final float BURST_DECAY = 0.88f;
    /**
     * Added to drainOut every tick from the clamp on, so it reaches 1 after 17 ticks.
     */
    private static final float DRAIN_RISE = 0.06f;

    private static final Vec3 UPRIGHT = new Vec3(0, 1, 0);

    /**
     * Modulo cadences for the sounds keyed to the tick counter.
     */
    private static final int BED_EVERY = 13;
    private static final int CURRENT_EVERY = 4;
    private static final int DRIP_EVERY = 9;

    /** One flow arm of the churn: a polyline from rim to throat. */
    private static final class Arm {
        /**
         * World positions, fixed when the arms are built.
         */
        Vec3[] pts;
        /**
         * Starts at i / 9 so the nine heads are staggered, then grows without bound; headAt wraps
         * it.
         */
        double lead;                     // leading-thread phase in [0,1)
    }

    /**
     * Empty until the first tick builds the arms, so renderCurrent draws nothing before then.
     */
    private final List<Arm> arms = new ArrayList<>();

    /**
     * The larger of four times the target box's wider horizontal side and the horizontal distance
     * from source to target; with a 0.6-wide box 8 blocks away this is max(2.4, 8) = 8.
     */
    private final double fieldSpan;      // horizontal reach used to size the whirlpool

    /**
     * Phase ticks, computed once in the constructor.
     */
    private final int drawEnd;
    private final int riseEnd;
    private final int hitTick;
    private final int clampTick;
    private final int burstEnd;

    /** Ground point under the target, fixed on the first tick. */
    private Vec3 drain;
    /**
     * Set on the first tick so the drain stops following the target.
     */
    private boolean drainHeld;

    /**
     * Grows by spinRate each tick; it drives the wall wobble, the strand angle, the sound orbit
     * and the foam angle.
     */
    private double spin;                 // accumulated flow angle (rad)
    private float burst;                 // 1 at the clamp, decays after
    private float wash;                 // 0..1 burst travel to full rim
    private float drainOut;             // sheet opening back up
    private boolean struck;
    private boolean clamped;

    /**
     * The victim box measured at the start of each tick, so every size read during that tick and
     * the frames after it uses the same box.
     */
    private AABB victimNow;

    // Ground heights of the floor arcs, sampled each tick.
    private final double[] collarY = new double[FLOOR_ARCS];
    private final double[] crestY = new double[FLOOR_ARCS];
    private final double[] sheetY = new double[FLOOR_ARCS];

    HydroVortexFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        double runX = this.targetCenter.x - source.x;
        double runZ = this.targetCenter.z - source.z;
        // fieldSpan keeps the whirlpool sized to the cast distance even when the target is small.
        fieldSpan = Math.max(Math.max(this.targetBox.getXsize(), this.targetBox.getZsize()) * 4.0,
                Math.sqrt(runX * runX + runZ * runZ));
        // A provisional drain point; onTick resolves it again on the first tick.
        drain = groundAt(this.targetCenter.x, this.targetCenter.z);
        // Each phase is forced a minimum number of ticks after the previous one, so draw < rise <
        // hit < clamp < burstEnd always holds; with a 20-tick duration the ticks come out as 4,
        // 10, 12, 15 and 21.
        drawEnd = Math.max(4, beat(DRAW_END));
        riseEnd = Math.max(drawEnd + 6, beat(RISE_END));
        hitTick = Math.max(riseEnd + 2, beat(HIT));
        clampTick = Math.max(hitTick + 3, beat(CLAMP));
        burstEnd = Math.max(clampTick + 6, beat(BURST_END));
    }

    private int beat(int nominal) {
        // Rounds nominal * duration / 96 to an int, with a minimum of 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : k > 1f ? 1f : k;
    }

    private static float ease(float k) {
        // A cubic ease-out that starts fast and settles; ease(0.5) = 0.875.
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    private AABB measureVictim() {
        // A missed cast skips the posed box, and a null posed box also falls back to targetBox.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() {
        // Uses the box cached for this tick once onTick has set it, and measures fresh otherwise.
        return victimNow != null ? victimNow : measureVictim();
    }

    private double victimWide() {
        AABB v = victim();
        // The 0.2 floor keeps tiny boxes from collapsing every radius that is derived from the
        // victim.
        return Math.max(0.2, Math.max(v.getXsize(), v.getZsize()));
    }

    private double victimTall() {
        return Math.max(0.2, victim().getYsize());
    }

    private double rimRadius() {
        // A 0.6-wide victim gives 1.32 from the body term, but a fieldSpan of 8 raises the rim to
        // 2.4.
        return Math.max(victimWide() * RIM_OF_BODY, fieldSpan * RIM_OF_FIELD);
    }

    private double throatRadius() {
        return rimRadius() * THROAT_OF_RIM;
    }

    private double funnelHeight() {
        // At least 1.8 times the victim's height, so the funnel can cover a tall target.
        return Math.max(victimTall() * 1.8, rimRadius() * HEIGHT_OF_RIM);
    }

    /** Open ramp: closed during the draw, eases open during the rise, full until the clamp, then closes over 3 ticks. */
    private float open(float t) {
        if (t < drawEnd) {
            return 0f;
        }
        if (t < riseEnd) {
            // riseEnd - drawEnd is at least 6, so the division never sees zero.
            return ease(clamp01((t - drawEnd) / (riseEnd - drawEnd)));
        }
        if (t < clampTick) {
            return 1f;
        }
        // After the clamp the ramp falls linearly over 3 ticks; at clampTick + 1.5 it is 0.5.
        return Math.max(0f, 1f - (t - clampTick) / 3f);
    }

    /** Squeeze ramp: 0 before the rise, reaching 1 at the clamp. */
    private float squeeze(float t) {
        if (t < riseEnd) {
            return 0f;
        }
        // Reaches 1 exactly at clampTick and stays clamped there afterward.
        return clamp01((t - riseEnd) / Math.max(1f, clampTick - riseEnd));
    }

    private double spinRate(float t) {
        // The rate slides from 0.055 to 0.30 rad per tick as t goes from 0 to clampTick; halfway
        // it is about 0.18.
        return SPIN_SLOW + (SPIN_FAST - SPIN_SLOW) * clamp01(t / Math.max(1f, clampTick));
    }

    /** Leading head phase of an arm, wrapped to [0,1). */
    private double headAt(Arm a) {
        // Keeps only the fractional part; a lead of 2.3 gives 0.3.
        return a.lead - Math.floor(a.lead);
    }

    // ---- geometry builders (client thread) --------------------------------

    private void buildArms() {
        // Radii come from the victim measured on the build tick, so the arms keep those sizes even
        // if the victim's size changes later.
        double rim = rimRadius();
        double throat = throatRadius();
        for (int i = 0; i < ARMS; i++) {
            Arm a = new Arm();
            a.pts = new Vec3[ARM_POINTS];
            // Staggers the heads evenly so they chase each other around the pool.
            a.lead = i / (double) ARMS;
            double a0 = i * (Math.PI * 2d / ARMS);
            for (int k = 0; k < ARM_POINTS; k++) {
                double u = k / (double) (ARM_POINTS - 1);
                // Moves linearly from the rim at k = 0 to the throat at k = 15.
                double r = rim + (throat - rim) * u;
                double ang = a0 + u * ARM_SWEEP;
                double x = drain.x + Math.cos(ang) * r;
                double z = drain.z + Math.sin(ang) * r;
                // Each point sits on the surface found near the drain's height, plus FLOOR_LIFT.
                a.pts[k] = new Vec3(x, surfaceUnder(x, z, drain.y) + FLOOR_LIFT, z);
            }
            arms.add(a);
        }
    }

    /** Ground point at the given angle and radius around the drain. */
    private Vec3 floorAt(double angle, double radius) {
        double x = drain.x + Math.cos(angle) * radius;
        double z = drain.z + Math.sin(angle) * radius;
        return new Vec3(x, surfaceUnder(x, z, drain.y) + FLOOR_LIFT, z);
    }

    private static Vec3 tangent(double angle) {
        // A horizontal unit vector perpendicular to the radial direction (cos, 0, sin), pointing
        // toward increasing angle; it is used to make motion swirl around the drain.
        return new Vec3(-Math.sin(angle), 0, Math.cos(angle));
    }

    private double collarRadius(float t) {
        // Grows from 0.9 throat while the funnel is closed to 1.4 throat when it is fully open.
        return throatRadius() * (0.9 + 0.5 * open(t));
    }

    private double crestRadius(float t) {
        if (!clamped) {
            return throatRadius();
        }
        // The same run fraction renderWash uses; with a rim of 4 and run 0.5 the crest is 1.2 +
        // 0.5 * 4 * 1.9 = 5.0.
        float run = clamp01((t - clampTick) / Math.max(1, burstEnd - clampTick));
        return throatRadius() + run * rimRadius() * WASH_REACH;
    }

    /** Re-sample the terrain-skinned floor rings this tick (collar, crest, throat sheet). */
    private void sampleFloorArcs() {
        // Samples each arc at its midpoint angle (i + 0.5) * step, while the renderers draw arc i
        // from i * step to (i + 1) * step.
        double step = Math.PI * 2d / FLOOR_ARCS;
        double collar = collarRadius(age);
        double crest = crestRadius(age);
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a = (i + 0.5) * step;
            collarY[i] = floorAt(a, collar).y;
            crestY[i] = floorAt(a, crest).y;
            // The sheet ring sits at 0.6 of the crest radius, matching the radius renderWash uses.
            sheetY[i] = floorAt(a, crest * 0.6).y;
        }
    }

    // ---- sim ---------------------------------------------------------------

    @Override
    protected void onTick() {
        // Measured first so everything in this tick is sized from the same box.
        victimNow = measureVictim();
        // Runs on the first tick only; after that the drain point stays fixed while the target
        // moves.
        if (!drainHeld) {
            drain = groundAt(targetCenter.x, targetCenter.z);
            drainHeld = true;
        }
        // Must run after the drain is fixed, because the arm points are placed around it.
        if (arms.isEmpty()) {
            buildArms();
        }
        sampleFloorArcs();
        spin += spinRate(age);
        for (Arm a : arms) {
            // The speed is shared by all arms, so they keep their stagger as they accelerate.
            a.lead += 1.0
                    / (HEAD_SLOW + (HEAD_FAST - HEAD_SLOW) * clamp01((float) age / Math.max(1, clampTick)));
        }

        if (age == 1) {
            openAct();
        }
        // drawAct runs through drawEnd inclusive; funnelAct then runs strictly between drawEnd and
        // clampTick.
        if (age <= drawEnd) {
            drawAct();
        }
        if (age > drawEnd && age < clampTick) {
            funnelAct();
        }
        // The struck and clamped flags make the hit and the clamp fire at most once each.
        if (age == hitTick && !struck) {
            hitAct();
        }
        if (age == clampTick && !clamped) {
            clampAct();
        }
        // clampAct sets clamped before this check, so drainAct already runs on the clamp tick
        // itself.
        if (clamped) {
            drainAct();
        }
        // Decay runs every tick, including the clamp tick, so burst is already 0.88 by the time it
        // is first drawn.
        burst *= BURST_DECAY;
    }

    private void openAct() {
        channelSelf(clampTick + 2f);
        sound(drain, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.95f, 0.55f);
        sound(drain, SoundEvents.WATER_AMBIENT, 0.85f, 0.50f);
        sound(drain, SoundEvents.BOAT_PADDLE_WATER, 0.60f, 0.55f);
        traumaNear(0.12f, 30);
    }

    private void drawAct() {
        // grown ramps from 0 to 1 across the draw phase and scales the flow speed, the sound and
        // the shake.
        float grown = clamp01(age / (float) drawEnd);
        double rim = rimRadius();
        // Mist lifted off the turning arms.
        for (int i = 0; i < 3; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            // Mist spawns anywhere in the band between the throat and the rim.
            double r = throatRadius() + rnd.nextDouble() * (rim - throatRadius());
            Vec3 at = floorAt(ang, r);
            // The velocity is a swirl along the tangent plus a pull back toward the drain, and
            // both grow with grown.
            Vec3 flow = tangent(ang).scale(0.10 + 0.10 * grown)
                    .add(at.subtract(drain).normalize().scale(-0.05 - 0.05 * grown));
            puff(at.add(jitter(0.12)), flow.add(0, 0.015, 0), 20 + rnd.nextInt(10),
                    (float) (rim * 0.10), 0.02f, HAZE, 0.26f, MIST_FALL, MIST_DRAG);
        }
        if (age % 2 == 0) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = floorAt(ang, rim * (0.55 + rnd.nextDouble() * 0.45));
            mote(at, tangent(ang).scale(0.16).add(0, 0.04, 0), 14 + rnd.nextInt(8),
                    (float) (rim * 0.03), CYAN, FOAM, DROP_FALL, DROP_DRAG);
        }
        if (age % CURRENT_EVERY == 0) {
            // The sound source orbits at 0.8 rim, following the accumulated spin angle.
            sound(floorAt(spin, rim * 0.8), SoundEvents.BOAT_PADDLE_WATER,
                    0.35f + 0.25f * grown, 0.6f + 0.35f * grown);
        }
        traumaNear(0.04f * grown, 26);
    }

    private void funnelAct() {
        float o = open(age);
        float sq = squeeze(age);
        // The squeeze pulls the lip in to 55% of the rim at full squeeze.
        double rim = rimRadius() * (1.0 - 0.45 * sq);
        double h = funnelHeight() * o;
        pressTarget(0.35f + 0.55f * sq);

        // Foam blown off the churning column.
        for (int i = 0; i < 2 + (int) (sq * 3); i++) {
            double ang = spin * 0.6 + rnd.nextDouble() * Math.PI * 2;
            Vec3 lip = drain.add(Math.cos(ang) * rim, h, Math.sin(ang) * rim);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            mote(lip.add(jitter(rim * 0.05)),
                    tangent(ang).scale(0.16 + 0.14 * sq)
                            .add(out.scale(0.05 + rnd.nextDouble() * 0.06))
                            .add(0, 0.04 + rnd.nextDouble() * 0.06, 0),
                    26 + rnd.nextInt(16), (float) (rim * 0.028), FOAM, CYAN,
                    DROP_FALL, DROP_DRAG);
        }
        // Up-drafts inside the column mouth.
        if (age % 2 == 0) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            double k = rnd.nextDouble();
            // Uses the same flare profile as the wall, so a draft at height fraction k sits on the
            // wall's cone.
            double r = throatRadius() + (rim - throatRadius()) * Math.pow(k, WALL_FLARE);
            mote(drain.add(Math.cos(ang) * r, h * k, Math.sin(ang) * r),
                    tangent(ang).scale(0.20).add(0, 0.07, 0), 12 + rnd.nextInt(8),
                    (float) (rim * 0.024), wallColor(k), FOAM, 0f, DROP_DRAG);
        }
        // The mouth of the drain breathes out vapour.
        if (age % 3 == 0) {
            puff(drain.add(jitter(throatRadius() * 0.8)).add(0, throatRadius() * 0.3, 0),
                    new Vec3(0, 0.05, 0).add(jitter(0.02)), 22 + rnd.nextInt(10),
                    (float) (throatRadius() * 0.5), 0.03f, HAZE, 0.28f);
        }

        // riseEnd is always later than drawEnd, so funnelAct reaches this tick and the lift starts
        // exactly once.
        if (age == riseEnd) {
            liftTarget(Math.max(4f, clampTick - riseEnd));
            sound(drain.add(0, h * 0.5, 0), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.85f, 0.55f);
            sound(drain, SoundEvents.DOLPHIN_SPLASH, 0.7f, 0.6f);
        }
        if (age > riseEnd && !missed) {
            if (age % 2 == 0) {
                Vec3 on = onTargetBody();
                Vec3 flat = new Vec3(on.x - drain.x, 0, on.z - drain.z);
                // Sends foam around the drain, perpendicular to the line from the drain to the
                // body; when the body is directly above the drain it falls back to the spin
                // tangent.
                Vec3 go = flat.lengthSqr() > 1e-6
                        ? new Vec3(-flat.z, 0, flat.x).normalize().scale(0.14 + 0.10 * sq)
                        : tangent(spin).scale(0.14);
                mote(on, go.add(0, 0.03, 0), 14 + rnd.nextInt(8),
                        (float) (victimWide() * 0.05), FOAM, CYAN, 0f, 0.95f);
            }
        }
        if (age % 3 == 0) {
            sound(drain.add(0, h * 0.4, 0), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE,
                    0.55f + 0.3f * sq, 0.55f + 0.3f * sq);
        }
        if (age % BED_EVERY == 0) {
            sound(drain, SoundEvents.WATER_AMBIENT, 0.55f, 0.55f + 0.25f * sq);
        }
        traumaNear(0.05f + 0.10f * sq, 30);
    }

    private static int wallColor(double k) {
        return FxGeometry.lerpColor(SEA, CYAN, (float) k);
    }

    /**
     * hitTick lies between riseEnd and clampTick, so the hit lands while the funnel is fully open.
     */
    private void hitAct() {
        struck = true;
        Vec3 at = impactPoint;
        strikeTarget(1.5f, React.SPIN);
        sound(at, SoundEvents.GENERIC_SPLASH, 1.0f, 0.55f);
        sound(at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.95f, 0.50f);
        sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.70f, 0.55f);
        traumaNear(0.45f, 32);
        double rim = rimRadius();
        for (int i = 0; i < 26; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            mote(at.add(jitter(victimWide() * 0.4)),
                    tangent(ang).scale(0.20 + rnd.nextDouble() * 0.20)
                            .add(0, 0.08 + rnd.nextDouble() * 0.12, 0),
                    24 + rnd.nextInt(14), (float) (rim * 0.03), FOAM, wallColor(0.6),
                    DROP_FALL, DROP_DRAG);
        }
    }

    private void clampAct() {
        clamped = true;
        burst = 1f;
        Vec3 at = drain;
        slamTarget();
        strikeTarget(1.7f, React.KNOCKDOWN);
        faceplantTarget(3.0f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.50f);
        sound(at, SoundEvents.GENERIC_SPLASH, 1.0f, 0.50f);
        sound(at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.55f);
        sound(at, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.90f, 0.60f);
        traumaNear(0.85f, 40);
        double rim = rimRadius();
        // Spray erupting out of the drain.
        for (int i = 0; i < 46; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            mote(at.add(out.scale(throatRadius() * 0.6)).add(0, 0.25, 0),
                    out.scale(0.26 + rnd.nextDouble() * 0.34)
                            .add(tangent(ang).scale(0.10))
                            .add(0, 0.10 + rnd.nextDouble() * 0.16, 0),
                    28 + rnd.nextInt(18), (float) (rim * 0.034),
                    rnd.nextBoolean() ? FOAM : CYAN, SEA, DROP_FALL, DROP_DRAG);
        }
        // Mist blasted back out of the choked drain.
        for (int i = 0; i < 12; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            // Mist is scattered between 0.6 and 1.8 throat radii from the drain.
            Vec3 p = floorAt(ang, throatRadius() * (0.6 + rnd.nextDouble() * 1.2));
            puff(p.add(jitter(0.15)), new Vec3(Math.cos(ang), 0, Math.sin(ang))
                            .scale(0.09).add(0, 0.05, 0),
                    26 + rnd.nextInt(12), (float) (rim * 0.16), 0.045f, HAZE, 0.32f, MIST_FALL, MIST_DRAG);
        }
    }

    private void drainAct() {
        // wash runs from 0 at the clamp to 1 at burstEnd; with clampTick 56 and burstEnd 70 it is
        // 0.5 at tick 63.
        wash = clamp01((age - clampTick) / (float) Math.max(1, burstEnd - clampTick));
        drainOut = Math.min(1f, drainOut + DRAIN_RISE);

        // Drips spawn on even ticks and the riptide on odd ticks, so the two alternate.
        if (age % 2 == 0 && !missed) {
            // Water running down off the victim.
            mote(onTargetBody(), new Vec3(0, -0.026, 0).add(jitter(0.012)),
                    30 + rnd.nextInt(16), (float) (victimWide() * 0.05),
                    wallColor(0.8), FOAM, DROP_FALL, DROP_DRAG);
        }
        if (age % 2 == 1) {
            // Residual riptide drifting back toward the drain.
            double ang = rnd.nextDouble() * Math.PI * 2;
            // The radius reaches up to throat + rim, which is 1.3 rim, slightly past the rim.
            double r = throatRadius() + rnd.nextDouble() * rimRadius();
            Vec3 p = floorAt(ang, r);
            Vec3 inward = drain.subtract(p);
            // Flattened so the riptide slides along the ground; the tangent is the fallback when
            // the point coincides with the drain.
            Vec3 go = inward.lengthSqr() > 1e-6 ? new Vec3(inward.x, 0, inward.z).normalize()
                    : tangent(ang);
            mote(p, go.scale(0.07).add(tangent(ang).scale(0.05)),
                    18 + rnd.nextInt(10), (float) (rimRadius() * 0.022), CYAN, FOAM,
                    0f, 0.96f);
        }
        if (age % 3 == 0) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 p = floorAt(ang, rimRadius() * (0.2 + rnd.nextDouble() * 0.9));
            puff(p.add(jitter(0.2)), new Vec3(0, 0.02, 0).add(jitter(0.012)),
                    30 + rnd.nextInt(16), (float) (rimRadius() * 0.12), 0.02f, HAZE, 0.22f, MIST_FALL, MIST_DRAG);
        }
        if (age % BED_EVERY == 0) {
            sound(drain, SoundEvents.WATER_AMBIENT, 0.40f, 0.70f);
        }
        if (age % DRIP_EVERY == 0) {
            sound(victim().getCenter(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                    0.35f, 0.85f + (float) rnd.nextDouble() * 0.5f);
        }
    }

    // ---- render ------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the effect has faded out.
        if (fade <= 0.03f) {
            return;
        }
        // Floor arms first, then the funnel, collar, burst and wash.
        renderCurrent(buffer, cam, camLeft, camUp);
        renderFunnel(buffer, cam, camLeft, camUp, t);
        renderCollar(buffer, cam, t);
        renderBurst(buffer, cam, camLeft, camUp, t);
        renderWash(buffer, cam, t);
    }

    /** The flow arms on the ground, brightened where the moving head passes. */
    private void renderCurrent(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // After the clamp the arms fade as 1 - 1.4 wash and vanish once wash passes about 0.71.
        float alive = clamped ? Math.max(0f, 1f - wash * 1.4f) : 1f;
        if (alive <= 0.02f) {
            return;
        }
        double rim = rimRadius();
        for (Arm a : arms) {
            double head = headAt(a);
            for (int k = 0; k + 1 < ARM_POINTS; k++) {
                // Compares the segment's midpoint u with the head; a head at 0.5 lights the middle
                // segment fully, and one 0.11 away gets half brightness.
                double u = (k + 0.5) / (ARM_POINTS - 1);
                double d = Math.abs(u - head);
                float hot = (float) Math.max(0, 1 - d / HEAD_SPAN);
                float thread = 0.18f + 0.55f * hot;
                float w = (float) (rim * (0.016 + 0.026 * hot));
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        a.pts[k], a.pts[k + 1], w,
                        hot > 0.4f ? FOAM : SEA, thread * alive * fade);
                // Adds a thin white core over the brightest part of the head.
                if (hot > 0.55f) {
                    FxGeometry.segment(buffer, cam, camLeft, camUp,
                            a.pts[k], a.pts[k + 1], w * 0.4f, WHITE, 0.85f * hot * alive * fade);
                }
            }
        }
    }

    /** The churning funnel: a tapered wall, lip rings and spiralling foam strands. */
    private void renderFunnel(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float o = open(t);
        if (o <= 0.02f) {
            return;
        }
        float sq = squeeze(t);
        // The funnel rim is scaled by both squeeze and open, so it grows in with the rise and
        // contracts under the squeeze.
        double rim = rimRadius() * (1.0 - 0.45 * sq) * o;
        // The throat grows from 45% to 100% of throatRadius as the funnel opens.
        double throat = throatRadius() * (0.45 + 0.55 * o);
        double h = funnelHeight() * o;
        float heat = 0.35f + 0.35f * sq;

        // Tapered wall: stacked cylinder slices with a wobbling radius.
        for (int i = 0; i + 1 < WALL_RINGS; i++) {
            float k0 = i / (float) (WALL_RINGS - 1);
            float k1 = (i + 1) / (float) (WALL_RINGS - 1);
            double r0 = throat + (rim - throat) * Math.pow(k0, WALL_FLARE);
            double r1 = throat + (rim - throat) * Math.pow(k1, WALL_FLARE);
            // Wobbles each slice's radius by up to 5.5%, with the phase varying by height and
            // turning with spin.
            double churn0 = 1.0 + 0.055 * Math.sin(spin * 1.4 + k0 * 8.0);
            double churn1 = 1.0 + 0.055 * Math.sin(spin * 1.4 + k1 * 8.0);
            Vec3 a = drain.add(0, h * k0, 0);
            Vec3 b = drain.add(0, h * k1, 0);
            int c0 = wallColor(k0);
            int c1 = wallColor(k1);
            // A faint dark shell 10% wider than the coloured wall sits behind it.
            FxGeometry.cylinder(buffer, cam, a, b,
                    (float) (r0 * churn0 * 1.1), (float) (r1 * churn1 * 1.1),
                    WALL_SIDES, DEEP_SEA, SEA, 0.16f * o * fade, 0.16f * o * fade);
            FxGeometry.cylinder(buffer, cam, a, b,
                    (float) (r0 * churn0), (float) (r1 * churn1),
                    WALL_SIDES, c0, c1, heat * o * fade, heat * o * fade);
            // Wash brushing the wall at each level.
            FxGeometry.ring(buffer, cam, drain.x, drain.y + h * k1, drain.z,
                    (float) (r1 * churn1), (float) (r1 * 0.10), FOAM, 0.28f * o * fade, WALL_SIDES);
        }
        // Lip ring + its foam stroke.
        FxGeometry.ring(buffer, cam, drain.x, drain.y + h, drain.z, (float) rim,
                (float) (rim * 0.16), FOAM, 0.65f * o * fade, 30);
        // A thinner white stroke sits just above the lip at 94% of its radius.
        FxGeometry.ring(buffer, cam, drain.x, drain.y + h + rim * 0.04, drain.z, (float) (rim * 0.94),
                (float) (rim * 0.05), WHITE, 0.55f * o * fade, 30);

        renderStrands(buffer, cam, camLeft, camUp, rim, throat, h, o);
    }

    /** Helical strands winding up the wall. */
    private void renderStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                               double rim, double throat, double h, float o) {
        // One point array is reused; each strand fills it completely before its ribbon is drawn.
        Vec3[] pts = new Vec3[STRAND_POINTS];
        for (int s = 0; s < WALL_STRANDS; s++) {
            // The strands are evenly spaced and turn at 0.8 times the spin.
            double a0 = spin * 0.8 + s * (Math.PI * 2 / WALL_STRANDS);
            for (int k = 0; k < STRAND_POINTS; k++) {
                double u = k / (double) (STRAND_POINTS - 1);
                double r = throat + (rim - throat) * Math.pow(u, WALL_FLARE);
                // Each strand makes 1.35 turns between the throat and the lip.
                double ang = a0 + u * STRAND_TURNS * Math.PI * 2;
                pts[k] = drain.add(Math.cos(ang) * r, h * u, Math.sin(ang) * r);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (rim * 0.045), (float) (rim * 0.015), FOAM, CYAN, 0.55f * o * fade, 0f);
        }
    }

    /** The drain's breathing collar binding the arms into the throat. */
    private void renderCollar(VertexConsumer buffer, Vec3 cam, float t) {
        float o = open(t);
        if (o <= 0.02f) {
            return;
        }
        // Each arc uses the ground height sampled at its midpoint on the last tick.
        double r = collarRadius(t);
        double step = Math.PI * 2d / FLOOR_ARCS;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = i * step;
            FxGeometry.ringArc(buffer, cam, drain.x, collarY[i], drain.z,
                    (float) r, (float) (r * 0.30), a0, a0 + step, CYAN, 0.45f * o * fade, 2);
        }
    }

    /** The clamp flash bursting outward from the drain. */
    private void renderBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst <= 0.03f) {
            return;
        }
        double throat = throatRadius();
        // The flash disc widens from 1.2 to 3.4 throat radii as burst decays toward 0.
        FxGeometry.disc(buffer, cam, drain.add(0, 0.08, 0), UPRIGHT,
                (float) (throat * (1.2 + 2.2 * (1f - burst))), 20, WHITE, CYAN, 0.65f * burst * fade, 0f);
        FxGeometry.cylinder(buffer, cam, drain.add(0, 0.04, 0), drain.add(0, throat * 0.55, 0),
                (float) (throat * 0.85), (float) (throat * 1.5), 16, FOAM, CYAN, 0.45f * burst * fade, 0f);
        // A ring facing the camera expands from 1 to 5 throat radii as burst decays.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, drain.add(0, throat * 0.4, 0),
                (float) (throat * (1.0 + 4.0 * (1f - burst))), (float) (throat * 0.10),
                FOAM, 0.55f * burst * fade, 30);
    }

    /** The water field rushing back out: expanding terrain-skinned rings. */
    private void renderWash(VertexConsumer buffer, Vec3 cam, float t) {
        if (!clamped) {
            return;
        }
        // Computed the same way as in crestRadius, so the ring's alpha matches how far the crest
        // has travelled.
        float run = clamp01((t - clampTick) / Math.max(1, burstEnd - clampTick));
        double crest = crestRadius(t);
        double step = Math.PI * 2d / FLOOR_ARCS;
        // Once the crest reaches its full reach at burstEnd, the crest rings stop.
        if (run < 1f) {
            for (int i = 0; i < FLOOR_ARCS; i++) {
                double a0 = i * step;
                FxGeometry.ringArc(buffer, cam, drain.x, crestY[i], drain.z,
                        (float) crest, (float) (crest * 0.10), a0, a0 + step,
                        FOAM, 0.7f * (1f - run) * fade, 2);
                FxGeometry.ringArc(buffer, cam, drain.x, crestY[i], drain.z,
                        (float) (crest * 0.82), (float) (crest * 0.06), a0, a0 + step,
                        CYAN, 0.55f * (1f - run) * fade, 2);
            }
        }
        // Throat sheet: a fading skin of water behind the crest.
        float sheet = Math.max(0f, 1f - drainOut) * 0.9f + 0.1f * (1f - run);
        if (sheet > 0.03f) {
            double r = crest * 0.6;
            for (int i = 0; i < FLOOR_ARCS; i++) {
                double a0 = i * step;
                FxGeometry.ringArc(buffer, cam, drain.x, sheetY[i], drain.z,
                        (float) r, (float) (r * 1.25), a0, a0 + step,
                        SEA, 0.3f * sheet * fade, 2);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float o = open(t);
        if (o <= 0.02f || fade <= 0.03f) {
            return;
        }
        // Dark water filling the drain mouth.
        double throat = throatRadius() * (0.5 + 0.5 * o);
        double depth = throat * BOWL_OF_THROAT;
        // An opaque-centred disc covers the drain mouth, slightly wider than the throat.
        FxGeometry.disc(fog, cam, drain.add(0, 0.04, 0), UPRIGHT, (float) (throat * 1.15),
                20, GULF, GULF, 0.92f * o * fade, 0.45f * o * fade);
        // The dark bowl widens from 0.35 to 1.15 throat radii up to the depth set by
        // BOWL_OF_THROAT.
        FxGeometry.cylinder(fog, cam, drain.add(0, 0.04, 0), drain.add(0, depth, 0),
                (float) (throat * 0.35), (float) (throat * 1.15), 18,
                GULF, DEEP_SEA, 0.85f * o * fade, 0.30f * o * fade);
    }
}
