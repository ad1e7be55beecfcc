/*
 * Renders a timed move effect: a glowing wave rises behind the caster, sweeps along a
 * ground-following lane toward the target, breaks over it, and then pins it with arcs. onTick
 * drives the timeline. On the first tick, survey() measures both bodies and samples a terrain
 * grid; later ticks spawn particles and sounds, and fill lists of short-lived ground strikes,
 * scorch marks and body arcs that the render methods read. Every phase boundary is a nominal tick
 * rescaled by beat(), so one schedule stretches to any duration. The renderers recompute the
 * wave's position and height from the partial tick t, and draw nothing until survey has run.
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

final class StokedSparksurferFx extends AbstractMoveFx {

    private static final int WHITE   = 0xFFFFFFFF;
    private static final int CORE    = 0xFFFFFDE0;
    private static final int YELLOW  = 0xFFFFE13A;
    private static final int AMBER   = 0xFFFFA81C;
    private static final int DEEP    = 0xFF3A7BE0;
    private static final int SCORCH  = 0xFF2A2418;

    /**
     * Timing constants are ticks on an 88-tick nominal timeline, mapped to the real duration by
     * beat(). With a 44-tick duration the swell ends at tick 9 and the break lands on tick 27.
     */
    private static final int NOMINAL = 88;
    private static final int SWELL = 18;
    private static final int BREAK = 54;
    private static final int BARREL_TICKS = 10;
    private static final int LOCK_START = 62;
    /**
     * Each stutter beat strikes the target again and adds a spike to lockStrength that fades over
     * STUTTER_TICKS scaled ticks.
     */
    private static final int[] STUTTER = { 64, 72, 80 };
    private static final int STUTTER_TICKS = 4;

    /**
     * The lane grid has PANELS + 1 columns across its width and RUN_STEPS + 1 rows along the axis.
     */
    private static final int PANELS = 12;
    private static final int RUN_STEPS = 12;
    private static final int MAX_MARKS = 40;
    private static final int MAX_EARTHS = 12;
    private static final int EARTH_LIFE = 3;
    private static final int BODY_ARCS = 11;
    private static final int ARC_RESEED = 2;
    private static final int PINS = 4;
    private static final int BARREL_HOOPS = 4;
    private static final int GRID_JOINTS = 4;
    private static final int FACE_BOLTS = 5;

    /**
     * These size factors are multiples of stage, the larger of the two bodies' greatest box
     * extents. The crest is the exception: it takes the larger of its user-based and target-based
     * heights.
     */
    private static final double CREST_OF_USER = 1.9;
    private static final double CREST_OF_TARGET = 1.1;
    private static final double WIDTH_OF_STAGE = 2.2;
    private static final double BACK_OF_STAGE = 1.3;
    private static final double OVERRUN_OF_STAGE = 0.9;
    private static final double LIP_REACH = 0.55;
    private static final double FLOOR_LIFT = 0.05;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * A bolt from the wave's crest down to the ground beside the lane.
     */
    private static final class Earth {
        Vec3 from; Vec3 to; long seed; int born;
    }

    /**
     * A scorch patch left behind the wave front. Its heat decays every tick and gates both its
     * ring and its dark disc.
     */
    private static final class Mark {
        Vec3 at; float radius; float heat;
    }

    /**
     * Endpoints are offsets from targetCenter, so the arcs follow the target as it moves.
     */
    private static final class BodyArc {
        Vec3 from; Vec3 to; long seed;
    }

    private final List<Earth> earths = new ArrayList<>();
    private final List<Mark> marks = new ArrayList<>();
    private final List<BodyArc> bodyArcs = new ArrayList<>();
    /**
     * Terrain samples lifted by FLOOR_LIFT and filled by survey. Until then the entries are null,
     * and floorAt falls back to the caster's ground.
     */
    private final Vec3[][] lane = new Vec3[PANELS + 1][RUN_STEPS + 1];
    /**
     * Filled by takeHold; null entries are skipped when drawing.
     */
    private final Vec3[] pinFoot = new Vec3[PINS];
    /**
     * Horizontal unit direction of travel; lateral is its perpendicular. Both defaults hold only
     * until survey runs.
     */
    private Vec3 axis = new Vec3(1.0, 0.0, 0.0);
    private Vec3 lateral = new Vec3(0.0, 0.0, 1.0);
    private double stage;
    private double crestHeight;
    private double halfWidth;
    private long faceSeed;
    private float flash;
    private float wash;
    /**
     * built gates all ticking and rendering. struck and locked make the break and the pin
     * placement happen once each.
     */
    private boolean built;
    private boolean struck;
    private boolean locked;

    StokedSparksurferFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    // Scales a tick given for the nominal length to the actual duration.
    private int beat(int nominal) {
        // Tiny durations are floored to 1, so later divisions by a beat never see zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        // Vectors with squared length at or below 1e-9 cannot be normalized meaningfully, so the
        // fallback direction is returned instead.
        return v.lengthSqr() > 1e-9 ? v.normalize() : fallback;
    }

    private static float ease(float f) {
        // Smoothstep: 0 at 0 and 1 at 1, with zero slope at both ends. For example, 0.5 maps to
        // 0.5 and 0.25 maps to 0.15625.
        return f * f * (3f - 2f * f);
    }

    private static double reachOf(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double targetReach() {
        AABB b = posedTargetBox();
        // Uses the posed box when there is one, otherwise the stored targetBox.
        return reachOf(b == null ? targetBox : b);
    }

    private double userReach() {
        AABB b = posedUserBox();
        // Without a posed user box, the user is sized at 80% of the target.
        return b == null ? targetReach() * 0.8 : reachOf(b);
    }

    /**
     * Sizes the effect from both bodies and builds the lane grid. Setting built first lets onTick
     * and the renderers proceed from then on.
     */
    private void survey() {
        built = true;
        double ur = userReach();
        double tr = targetReach();
        stage = Math.max(ur, tr);
        crestHeight = Math.max(ur * CREST_OF_USER, tr * CREST_OF_TARGET);
        halfWidth = stage * WIDTH_OF_STAGE;

        Vec3 from = casterGround();
        Vec3 to = groundAt(targetCenter.x, targetCenter.z);
        // Only the horizontal offset counts, so a target above or below the caster does not tilt
        // the lane. If caster and target share x and z, unit falls back to +X.
        Vec3 flat = new Vec3(to.x - from.x, 0.0, to.z - from.z);
        axis = unit(flat, new Vec3(1, 0, 0));
        // Rotating axis by 90 degrees in the horizontal plane gives the across-lane direction.
        lateral = new Vec3(-axis.z, 0.0, axis.x);
        Vec3 start = from.subtract(axis.scale(stage * BACK_OF_STAGE));
        // Example: stage 2 and a 10-block gap give a length of 14.4 from a start 2.6 behind the
        // caster, so the lane ends 1.8 past the target. Short gaps still get at least three
        // stages.
        double length = Math.max(stage * 3.0, flat.length()) + stage * 2.2;
        for (int j = 0; j <= PANELS; j++) {
            // Columns span -halfWidth to +halfWidth evenly; with halfWidth 4.4 they are about 0.73
            // apart.
            double side = -halfWidth + (2.0 * halfWidth * j / PANELS);
            for (int k = 0; k <= RUN_STEPS; k++) {
                double along = length * k / RUN_STEPS;
                double x = start.x + axis.x * along + lateral.x * side;
                double z = start.z + axis.z * along + lateral.z * side;
                lane[j][k] = groundAt(x, z).add(0.0, FLOOR_LIFT, 0.0);
            }
        }
        // faceSeed shapes the wave-face and pin bolts. It is reseeded every ARC_RESEED ticks,
        // which makes them flicker.
        faceSeed = rnd.nextLong();
    }

    // Ground point of lane column j at run fraction u, interpolated between grid rows.
    private Vec3 floorAt(int j, double u) {
        // The clamp keeps k + 1 within RUN_STEPS. At u = 1, f sits just under 12, so row 11 is
        // blended almost fully into row 12.
        double f = Math.max(0.0, Math.min(RUN_STEPS - 0.0001, u * RUN_STEPS));
        int k = (int) f;
        Vec3 a = lane[j][k], b = lane[j][k + 1];
        return a != null && b != null ? a.lerp(b, f - k) : casterGround();
    }

    /**
     * Wave front progress, from 0 at the swell to 1 at the break; the quadratic term makes it
     * accelerate. Halfway through in time gives 0.18 + 0.14 = 0.32 of the lane. The max(1, ...)
     * guard covers durations short enough that swell and break round to the same tick.
     */
    private float run(float t) {
        int swell = beat(SWELL), hit = beat(BREAK);
        if (t <= swell) return 0f;
        float k = Math.min(1f, (t - swell) / Math.max(1, hit - swell));
        return k * k * 0.72f + k * 0.28f;
    }

    /**
     * Rises from 0.25 to 1 with smoothstep over the swell, holds at 1 until the break, then falls
     * linearly to 0 over the scaled barrel ticks.
     */
    private float height(float t) {
        int swell = beat(SWELL);
        if (t < swell) return 0.25f + 0.75f * ease(Math.min(1f, t / swell));
        int hit = beat(BREAK);
        if (t <= hit) return 1f;
        return Math.max(0f, 1f - (t - hit) / beat(BARREL_TICKS));
    }

    /**
     * Zero before the lock. After it, a base falls linearly from 1 to 0 by the end and is weighted
     * 0.55, then the strongest fading stutter spike is added. At nominal duration, t = 64 gives
     * base 0.923 (0.51 after weighting) plus a spike of 1, clamped to 1.
     */
    private float lockStrength(float t) {
        if (t < beat(LOCK_START)) return 0f;
        float base = Math.max(0f, 1f - (t - beat(LOCK_START)) / Math.max(1, duration - beat(LOCK_START)));
        float jerk = 0f;
        for (int s : STUTTER) {
            float since = t - beat(s);
            if (since >= 0f && since < beat(STUTTER_TICKS)) jerk = Math.max(jerk, 1f - since / beat(STUTTER_TICKS));
        }
        return Math.min(1f, base * 0.55f + jerk);
    }

    private AABB victimShell() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /**
     * nx, ny and nz are fractions of the box's size measured from its minimum corner, so 0.5 is
     * the centre on that axis.
     */
    private Vec3 boxPoint(AABB b, double nx, double ny, double nz) {
        return new Vec3(b.minX + nx * b.getXsize(), b.minY + ny * b.getYsize(), b.minZ + nz * b.getZsize());
    }

    @Override
    protected void onTick() {
        // Setup runs on age 1 only, and every later tick is skipped unless survey has set built.
        if (age == 1) {
            survey();
            sound(casterGround(), SoundEvents.BEACON_ACTIVATE, 0.9f, 1.6f);
            sound(casterGround(), SoundEvents.CONDUIT_ACTIVATE, 0.7f, 1.3f);
            traumaNear(0.12f, 34);
        }
        if (!built) return;
        int swell = beat(SWELL);
        int hit = beat(BREAK);
        // Bracing ramps to full over the swell and stops once the wave breaks.
        if (age <= hit) braceSelf(Math.min(1f, (float) age / swell));
        if (age % ARC_RESEED == 0) faceSeed = rnd.nextLong();
        // The swell runs up to and including its beat, the run strictly after it through hit, and
        // the drain after hit. With very short durations swell and hit can both be 1, which leaves
        // no run ticks.
        if (age <= swell) swellTick(swell);
        if (age == swell) {
            sound(floorAt(PANELS / 2, 0.0), SoundEvents.BREEZE_IDLE_GROUND, 0.9f, 1.2f);
            sound(floorAt(PANELS / 2, 0.0), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 1.3f);
            traumaNear(0.20f, 34);
        }
        if (age > swell && age <= hit) runTick();
        if (age == hit && !struck) breakOver();
        if (age > hit) drainTick();

        // Decays run after the phase work, so anything created this tick is reduced once before it
        // is drawn. A mark drops below the ring threshold of 0.03 after about 57 ticks and below
        // the disc threshold of 0.08 after about 41.
        for (Mark m : marks) m.heat *= 0.94f;
        // An earth is present for four ticks, born through born + 3, which matches the four-tick
        // fade in renderEarths.
        earths.removeIf(e -> age - e.born > EARTH_LIFE);
        while (marks.size() > MAX_MARKS) marks.remove(0);
        // Flash stays above its 0.03 draw threshold for about 20 ticks, wash for about 33.
        flash *= 0.84f;
        wash *= 0.90f;
    }

    private void swellTick(int swell) {
        // k lies in (0, 1] and raises the charging sound's pitch from about 0.9 toward 1.8.
        float k = (float) age / swell;
        int station = rnd.nextInt(PANELS + 1);
        // Swell sparks rise from the first quarter of the lane.
        Vec3 at = floorAt(station, rnd.nextDouble() * 0.25);
        mote(at, new Vec3(0, 0.10 + rnd.nextDouble() * 0.10, 0).add(jitter(0.04)),
                12, 0.06f, CORE, YELLOW, -0.003f, 0.95f);
        if (age % 2 == 0)
            mote(onCasterBody(), jitter(0.05).add(0, 0.04, 0), 10, 0.05f, WHITE, AMBER, -0.002f, 0.94f);
        if (age % 4 == 0) sound(at, SoundEvents.BEACON_POWER_SELECT, 0.30f, 0.9f + k * 0.9f);
        if (age % 3 == 0) sound(at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.22f, 1.7f + rnd.nextFloat() * 0.3f);
    }

    private void runTick() {
        float u = run(age);
        float h = height(age);
        Vec3 mid = floorAt(PANELS / 2, u);
        for (int i = 0; i < 3; i++) {
            int j = rnd.nextInt(PANELS + 1);
            Vec3 top = floorAt(j, u).add(0, crestHeight * h * (0.70 + rnd.nextDouble() * 0.35), 0);
            mote(top, axis.scale(0.06 + rnd.nextDouble() * 0.10)
                    .add(0, 0.12 + rnd.nextDouble() * 0.12, 0).add(jitter(0.05)),
                    14 + rnd.nextInt(8), 0.07f, rnd.nextBoolean() ? WHITE : YELLOW, AMBER, 0.016f, 0.96f);
        }
        Mark m = new Mark();
        // Subtracting 0.05 places the mark a twentieth of the lane behind the front, clamped to
        // the lane start.
        m.at = floorAt(rnd.nextInt(PANELS + 1), Math.max(0.0, u - 0.05));
        m.radius = (float) (stage * (0.35 + rnd.nextDouble() * 0.35));
        m.heat = 1f;
        marks.add(m);
        if (age % 2 == 0) puff(m.at.add(0, 0.12, 0), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                22 + rnd.nextInt(10), 0.34f, 0.05f, SCORCH, 0.26f);
        if (age % 2 == 0 && earths.size() < MAX_EARTHS) {
            // Strikes start from one of the three outermost columns on either side: 0 to 2 or 10
            // to 12.
            int j = rnd.nextBoolean() ? rnd.nextInt(3) : PANELS - rnd.nextInt(3);
            Earth e = new Earth();
            e.from = floorAt(j, u).add(0, crestHeight * h * 0.85, 0);
            // Columns past the centre are pushed along +lateral and the rest along -lateral, by
            // 25% to 85% of halfWidth, so strikes land beside the lane.
            double out = (j > PANELS / 2 ? 1 : -1) * halfWidth * (0.25 + rnd.nextDouble() * 0.60);
            // The along-axis offset lies in [-0.6, 0.9) stages, biased forward.
            double along = (rnd.nextDouble() - 0.4) * stage * 1.5;
            double x = e.from.x + lateral.x * out + axis.x * along;
            double z = e.from.z + lateral.z * out + axis.z * along;
            // The landing height comes from surfaceUnder, which is given the centre column's floor
            // height.
            e.to = new Vec3(x, surfaceUnder(x, z, mid.y), z).add(0, FLOOR_LIFT, 0);
            e.seed = rnd.nextLong();
            e.born = age;
            earths.add(e);
            sound(e.to, SoundEvents.FIREWORK_ROCKET_BLAST, 0.30f, 1.6f + rnd.nextFloat() * 0.4f);
        }
        if (age % 5 == 0) sound(mid, SoundEvents.FIREWORK_ROCKET_BLAST, 0.35f, 1.4f + u * 0.5f);
        if (age % 12 == 0) sound(mid, SoundEvents.BREEZE_WHIRL, 0.40f, 1.2f);
        traumaNear(0.05f, 30);
    }

    /**
     * Sets flash and wash to full, calls strikeTarget, resets the body arcs, and sprays sparks and
     * smoke around the target's ground point.
     */
    private void breakOver() {
        struck = true;
        flash = 1f;
        wash = 1f;
        Vec3 at = groundAt(targetCenter.x, targetCenter.z);
        sound(at, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 0.6f);
        sound(at, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.7f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.6f);
        sound(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8f, 0.8f);
        traumaNear(0.9f, 42);
        strikeTarget(1.7f, React.CONVULSE);
        reseedBodyArcs();
        for (int i = 0; i < 36; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // If the jittered direction nearly cancels out, the lane axis is used instead.
            Vec3 out = unit(new Vec3(Math.cos(a), 0, Math.sin(a)).add(jitter(0.5)), axis);
            mote(at.add(0, targetReach() * 0.40, 0), out.scale(0.22 + rnd.nextDouble() * 0.30)
                    .add(0, 0.14 + rnd.nextDouble() * 0.20, 0), 16 + rnd.nextInt(12),
                    0.09f, rnd.nextBoolean() ? WHITE : YELLOW, AMBER, 0.020f, 0.95f);
        }
        for (int i = 0; i < 10; i++) {
            puff(at.add(jitter(stage * 0.5)).add(0, 0.20, 0),
                    new Vec3(0, 0.07, 0).add(jitter(0.03)), 28 + rnd.nextInt(12),
                    0.46f, 0.06f, SCORCH, 0.32f);
        }
    }

    private void drainTick() {
        // Runs on the first drain tick at or after the lock beat. If that beat rounds to the break
        // or earlier, the pins appear the tick after the break.
        if (!locked && age >= beat(LOCK_START)) takeHold();
        float strength = lockStrength(age);
        if (strength > 0.05f) {
            if (age % 2 == 0) reseedBodyArcs();
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.07), 7, 0.06f, CORE, YELLOW, 0f, 0.90f);
            }
        }
        // A stutter beat that rounds to the break tick or earlier never matches, since drainTick
        // only runs after the break.
        for (int s : STUTTER) {
            if (age == beat(s)) {
                strikeTarget(0.35f, React.CONVULSE);
                Vec3 at = groundAt(targetCenter.x, targetCenter.z);
                sound(at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.45f, 1.8f);
                sound(at, SoundEvents.BEACON_POWER_SELECT, 0.30f, 1.9f);
                traumaNear(0.10f, 26);
            }
        }
        // marks stays empty when there were no run ticks.
        if (age % 3 == 0 && !marks.isEmpty()) {
            Mark m = marks.get(rnd.nextInt(marks.size()));
            mote(m.at.add(0, 0.12, 0), jitter(0.05).add(0, 0.05, 0), 12,
                    0.05f, YELLOW, AMBER, 0.004f, 0.95f);
        }
    }

    /**
     * Places PINS ground anchors on a circle at angles 0.4 + i·90° radians. renderLock uses the
     * same angles, so each bolt leaves the body on its anchor's side.
     */
    private void takeHold() {
        locked = true;
        Vec3 centre = groundAt(targetCenter.x, targetCenter.z);
        // The radius is at least half a stage, so the anchors clear small targets.
        double r = Math.max(targetReach() * 0.7, stage * 0.5);
        for (int i = 0; i < PINS; i++) {
            double a = Math.PI / 2 * i + 0.4;
            double x = centre.x + Math.cos(a) * r;
            double z = centre.z + Math.sin(a) * r;
            pinFoot[i] = new Vec3(x, surfaceUnder(x, z, centre.y), z).add(0, FLOOR_LIFT, 0);
        }
        sound(centre, SoundEvents.CONDUIT_ACTIVATE, 0.6f, 1.5f);
        sound(centre, SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.7f);
    }

    /**
     * Replaces every arc with BODY_ARCS new ones between random body points.
     */
    private void reseedBodyArcs() {
        bodyArcs.clear();
        for (int i = 0; i < BODY_ARCS; i++) {
            BodyArc a = new BodyArc();
            a.from = onTargetBody().subtract(targetCenter);
            a.to = onTargetBody().subtract(targetCenter);
            a.seed = rnd.nextLong();
            bodyArcs.add(a);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!built) return;
        renderLane(buffer, cam, t);
        renderWave(buffer, cam, camLeft, camUp, t);
        renderEarths(buffer, cam, camLeft, camUp, t);
        renderBarrel(buffer, cam, camLeft, camUp, t);
        renderBreak(buffer, cam, camLeft, camUp);
        renderLock(buffer, cam, camLeft, camUp, t);
    }

    private void renderLane(VertexConsumer buffer, Vec3 cam, float t) {
        float u = run(t), h = height(t);
        if (h > 0.02f) {
            for (int j = 0; j < PANELS; j++) {
                // Draws a low strip along the current wave front, fading with the wave height.
                Vec3 a = floorAt(j, u), b = floorAt(j + 1, u);
                FxGeometry.wall(buffer, cam, a, b, (float) (stage * 0.10), CORE, YELLOW, 0.55f * h * fade, 0);
            }
        }
        for (Mark m : marks) {
            if (m.heat <= 0.03f) continue;
            FxGeometry.ring(buffer, cam, m.at.x, m.at.y + 0.02, m.at.z,
                    m.radius, m.radius * 0.35f, YELLOW, 0.35f * m.heat * fade, 14);
        }
    }

    private void renderWave(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float h = height(t);
        if (h <= 0.02f) return;
        float u = run(t);
        double top = crestHeight * h;
        // lip scales with h twice over, so the forward curl retracts faster than the wave drops.
        // At h = 0.5 it is 0.1375 of crestHeight.
        double lip = top * LIP_REACH * h;
        Vec3[] crest = new Vec3[PANELS + 1];
        for (int j = 0; j <= PANELS; j++) {
            // bow is 0 at the edge columns and 1 at the centre, so the crest is 72% of top at the
            // sides and full height in the middle.
            double bow = Math.sin(Math.PI * j / PANELS);
            crest[j] = floorAt(j, u).add(0, top * (0.72 + 0.28 * bow), 0);
        }
        for (int j = 0; j < PANELS; j++) {
            Vec3 a = floorAt(j, u), b = floorAt(j + 1, u);
            float ha = (float) (crest[j].y - a.y);
            FxGeometry.wall(buffer, cam, a, b, ha, AMBER, YELLOW, 0.34f * fade, 0.55f * fade);
            // A second, lower wall sits 0.045 of the lane behind the front to give the wave depth.
            Vec3 ba = floorAt(j, Math.max(0, u - 0.045));
            Vec3 bb = floorAt(j + 1, Math.max(0, u - 0.045));
            FxGeometry.wall(buffer, cam, ba, bb, ha * 0.72f, DEEP, AMBER, 0.22f * fade, 0.34f * fade);
        }
        Vec3[] curl = new Vec3[PANELS + 1];
        for (int j = 0; j <= PANELS; j++) curl[j] = crest[j].add(axis.scale(lip)).add(0, top * 0.08, 0);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, curl,
                (float) (stage * 0.16), (float) (stage * 0.16), WHITE, CORE, 0.85f * fade, 0.85f * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, crest,
                (float) (stage * 0.09), (float) (stage * 0.09), CORE, WHITE, 0.95f * fade, 0.95f * fade);
        for (int i = 0; i < FACE_BOLTS; i++) {
            // Places the five bolts at columns 1, 3, 6, 8 and 10, each running from crest to
            // floor.
            int j = (int) ((i + 0.5) / FACE_BOLTS * PANELS);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, crest[j], floorAt(j, u),
                    faceSeed + i * 811L, (float) (stage * 0.05), WHITE, 0.70f * fade, 4);
            // Sharing the white bolt's seed keeps the wider yellow glow on the same path.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, crest[j], floorAt(j, u),
                    faceSeed + i * 811L, (float) (stage * 0.12), YELLOW, 0.30f * fade, 4);
        }
    }

    private void renderEarths(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Earth e : earths) {
            // l fades from 1 to 0 over four ticks, while the landing ring widens from 0.12 to 0.42
            // stages.
            float l = 1f - (t - e.born) / 4.0f;
            if (l <= 0f) continue;
            FxGeometry.bolt(buffer, cam, camLeft, camUp, e.from, e.to, e.seed,
                    (float) (stage * 0.09), AMBER, 0.28f * l * fade, 6);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, e.from, e.to, e.seed,
                    (float) (stage * 0.035), WHITE, 0.90f * l * fade, 6);
            FxGeometry.ring(buffer, cam, e.to.x, e.to.y + 0.02, e.to.z,
                    (float) (stage * 0.30 * (1.4f - l)), (float) (stage * 0.09), YELLOW, 0.45f * l * fade, 14);
        }
    }

    private void renderBarrel(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!struck) return;
        // k runs from 0 to 1 over the scaled barrel ticks after the break; outside that window
        // nothing is drawn.
        float k = (t - beat(BREAK)) / beat(BARREL_TICKS);
        if (k < 0f || k > 1f) return;
        float close = 1f - k;
        // The radius starts at 1.3 times the base and shrinks to 0.55 times, closing the tube in
        // on the target.
        double r = Math.max(targetReach() * 0.95, stage * 0.6) * (0.55 + 0.75 * close);
        Vec3 mid = targetCenter;
        // The tube runs along the axis from 1.1 stages behind the target to 0.9 stages ahead.
        Vec3 back = mid.subtract(axis.scale(stage * 1.1));
        Vec3 out = mid.add(axis.scale(stage * 0.9));
        FxGeometry.cylinder(buffer, cam, back, out, (float) r, (float) (r * 0.75), 18,
                AMBER, YELLOW, 0.26f * close * fade, 0.10f * close * fade);
        FxGeometry.cylinder(buffer, cam, back, out, (float) (r * 0.40), (float) (r * 0.25), 12,
                CORE, WHITE, 0.45f * close * fade, 0.20f * close * fade);
        for (int i = 0; i < BARREL_HOOPS; i++) {
            // Hoops sit at 1/8, 3/8, 5/8 and 7/8 of the tube, with radii growing from 0.8r to
            // 1.025r.
            Vec3 at = back.lerp(out, (i + 0.5) / BARREL_HOOPS);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis,
                    (float) (r * (0.80 + 0.30 * i / BARREL_HOOPS)), (float) (r * 0.14),
                    WHITE, 0.60f * close * fade, 22);
        }
    }

    private void renderBreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (flash > 0.03f) {
            Vec3 floor = groundAt(targetCenter.x, targetCenter.z);
            // As flash decays from 1, the ground ring expands from 1 to 4.4 stages.
            float ring = (float) (stage * (1.0 + 3.4 * (1f - flash)));
            FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.06, floor.z,
                    ring, (float) (stage * 0.28), YELLOW, 0.70f * flash * fade, 30);
            FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.07, floor.z,
                    ring * 0.6f, (float) (stage * 0.14), WHITE, 0.60f * flash * fade, 22);
        }
        if (wash > 0.03f) {
            // The camera-facing ring grows from 0.8 to 3.8 stages as wash decays.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (stage * (0.8 + 3.0 * (1f - wash))), (float) (stage * 0.10),
                    CORE, 0.50f * wash * fade, 30);
        }
    }

    private void renderLock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float strength = lockStrength(t);
        // Nothing is drawn while dying is set.
        if (strength <= 0.03f || dying) return;
        AABB b = victimShell();
        for (int i = 0; i < PINS; i++) {
            // A partial tick can reach the lock beat before takeHold has run, so the anchors may
            // still be null.
            if (pinFoot[i] == null) continue;
            double a = Math.PI / 2 * i + 0.4;
            // Bolts start at 55% of the body's height, offset by 35% of its size toward their
            // anchor's angle.
            Vec3 from = boxPoint(b, 0.5 + Math.cos(a) * 0.35, 0.55, 0.5 + Math.sin(a) * 0.35);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, pinFoot[i],
                    faceSeed + 4100L + i * 37L, (float) (stage * 0.07), AMBER, 0.30f * strength * fade, 6);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, pinFoot[i],
                    faceSeed + 4100L + i * 37L, (float) (stage * 0.028), WHITE, 0.85f * strength * fade, 6);
            FxGeometry.ring(buffer, cam, pinFoot[i].x, pinFoot[i].y + 0.02, pinFoot[i].z,
                    (float) (stage * 0.22), (float) (stage * 0.08), YELLOW, 0.40f * strength * fade, 12);
        }

        for (BodyArc a : bodyArcs) {
            FxGeometry.bolt(buffer, cam, camLeft, camUp, targetCenter.add(a.from), targetCenter.add(a.to),
                    a.seed, (float) (stage * 0.030), CORE, 0.80f * strength * fade, 5);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!built) return;
        // Warm marks also darken the ground with a scorch disc until their heat drops to 0.08.
        for (Mark m : marks) {
            if (m.heat <= 0.08f) continue;
            FxGeometry.disc(fog, cam, m.at.add(0, 0.015, 0), UP,
                    m.radius * 0.8f, 12, SCORCH, SCORCH, 0.30f * m.heat * fade, 0f);
        }
    }
}
