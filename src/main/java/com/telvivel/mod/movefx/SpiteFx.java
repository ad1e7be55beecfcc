/*
 * Draws and sounds a four-phase spell effect between a caster and a victim, on a 52-tick reference
 * timeline that the constructor rescales to the real duration. Each tick, onTick refreshes the
 * cached caster and victim boxes and the ground stain path, then runs one phase. A knot gathers in
 * front of the caster, a dark stain crawls along the ground to the victim, four marks are torn
 * from the victim's body and dragged into the knot, and then everything fades. The tick methods
 * set the shared intensities, the mark list and the eaten count, which the render methods read
 * each frame at a partial tick t.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class SpiteFx extends AbstractMoveFx {

    /**
     * One torn mark: the horizontal yaw around the victim it comes from, its height as a fraction
     * of the victim's box height, and the tick it was torn on. Its whole animation is derived from
     * these values and the current time.
     */
    private record Mark(double yaw, double heightF, int born) {}

    private static final int VOID_CORE = 0xFF150C1E;
    private static final int MURK = 0xFF241A2E;
    private static final int VIOLET = 0xFF9A4DFF;
    private static final int MAGENTA = 0xFFD46BFF;
    private static final int PALE = 0xFFE7CCFF;

    /**
     * Phase ends are given on a reference timeline of NOMINAL ticks, and beat scales each one to
     * the real duration.
     */
    private static final int NOMINAL = 52;
    private static final int GRUDGE_END_N = 10;
    private static final int CREEP_END_N = 22;
    private static final int TAKE_END_N = 42;
    private static final int MARKS = 4;
    /**
     * A mark rises for TEAR_TICKS and is then dragged to the knot over DRAG_TICKS. It shrinks away
     * over the last EAT_TICKS of that drag, so each mark lives 7 ticks.
     */
    private static final int TEAR_TICKS = 3;
    private static final int DRAG_TICKS = 4;
    private static final int EAT_TICKS = 2;

    private static final double KNOT_CLEAR = 1.25;
    private static final double KNOT_R = 0.22;
    private static final int KNOT_RINGS = 3;
    private static final int KNOT_SIDES = 12;
    private static final int HOOP_SEGS = 14;

    private static final int STAIN_STEPS = 16;
    private static final double STAIN_W = 0.34;
    private static final double STAIN_LIFT = 0.035;

    private static final int POOL_ARCS = 12;
    private static final int WISPS = 5;
    private static final int WISP_SEGS = 6;
    private static final double SKIN_CLEAR = 1.05;

    private static final int PROFILE_YAWS = 12;
    private static final double PROFILE_MIN = 0.45;
    private static final double PROFILE_MAX = 1.6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Marks are kept in tearing order, and swallow relies on this because it stops at the first
     * mark that is not yet finished.
     */
    private final List<Mark> marks = new ArrayList<>(MARKS);
    private final int grudgeEnd;
    private final int creepEnd;
    private final int takeEnd;
    /**
     * Ticks between successive tears, never fewer than 2.
     */
    private final int markStep;
    private final Vec3[] stain = new Vec3[STAIN_STEPS + 1];
    /**
     * Cached victim radius in PROFILE_YAWS directions 30 degrees apart. profiled records which
     * directions ever got a body-shape measurement, so a later failed measurement keeps the last
     * good value instead of dropping back to the box radius.
     */
    private final double[] profile = new double[PROFILE_YAWS];
    private final boolean[] profiled = new boolean[PROFILE_YAWS];
    /**
     * Tick on which the profile was last measured; starting at the minimum int makes the first
     * call always measure.
     */
    private int profileTick = Integer.MIN_VALUE;

    /**
     * Boxes measured at the start of each tick. They are null until the first tick, and until then
     * caster() and victim() measure on demand.
     */
    private AABB casterNow;
    private AABB victimNow;

    /**
     * One-shot flags, so each phase's opening sounds play only once.
     */
    private boolean wound;
    private boolean crept;
    private boolean drained;
    private int eaten;

    /**
     * Effect intensities from 0 to 1: knot scales and shows the knot, shroud shows the victim's
     * wisps and pool, and pulse drives the expanding ring after each swallow.
     */
    private float knot;
    private float shroud;
    private float pulse;

    SpiteFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // With duration 52 this gives grudgeEnd 10, creepEnd 22, takeEnd 42 and markStep
        // (42-22-7)/4 = 3, so tears fall at ticks 23, 26, 29 and 32 and the last mark is eaten at
        // 39. With duration 26 it gives 5, 11, 22 and markStep 2, tears at 12 to 18, and the last
        // mark finishes at 25, after takeEnd, which is why debt also calls swallow.
        this.grudgeEnd = beat(GRUDGE_END_N);
        // The max keeps the creep window at least 6 ticks, and the min caps it 14 ticks before the
        // end; the cap wins on short durations.
        this.creepEnd = Math.min(duration - 14, Math.max(grudgeEnd + 6, beat(CREEP_END_N)));
        // The floor leaves room for the first tear plus one full tear-and-drag after the creep
        // ends, and the cap stops takeEnd within 4 ticks of the duration.
        this.takeEnd = Math.min(duration - 4, Math.max(creepEnd + 8 + TEAR_TICKS + DRAG_TICKS, beat(TAKE_END_N)));
        this.markStep = Math.max(2, (takeEnd - creepEnd - 7) / MARKS);
    }

    /**
     * Rounds nominal*duration/52 and never returns less than 1; for example, nominal 22 at
     * duration 40 gives round(16.92) = 17.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Mark i is torn one tick after the creep ends plus i*markStep.
     */
    private int tearTick(int i) {
        return creepEnd + 1 + i * markStep;
    }

    /**
     * Prefers the posed box, then the entity's drawn box. With neither, it builds a one-block-wide
     * box from 1.0 below to 0.4 above the source point.
     */
    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        Entity user = userEntity();
        return user != null ? drawnBox(user) : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.4, 0.5));
    }

    private AABB caster() {
        return casterNow != null ? casterNow : measureCaster();
    }

    private AABB measureVictim() {
        // On a miss the posed target box is ignored and targetBox is used.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() {
        return victimNow != null ? victimNow : measureVictim();
    }

    /**
     * Half of the wider horizontal side of a box, never under 0.14; most offsets in the effect are
     * scaled by it.
     */
    private static double half(AABB b) {
        return Math.max(0.14, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    /**
     * Distance from the victim box's centre to its side along a horizontal yaw, taking whichever
     * vertical face the ray reaches first; the 1e9 keeps a face the ray runs parallel to from
     * being chosen. For example, half sizes of 0.3 by 0.3 give 0.3/0.707 = 0.42 at 45 degrees and
     * 0.3 at yaw 0.
     */
    private double hullR(double yaw) {
        AABB v = victim();
        double c = Math.abs(Math.cos(yaw));
        double s = Math.abs(Math.sin(yaw));
        double hx = Math.max(0.14, v.getXsize() * 0.5);
        double hz = Math.max(0.14, v.getZsize() * 0.5);
        double byX = c > 1.0e-4 ? hx / c : 1.0e9;
        double byZ = s > 1.0e-4 ? hz / s : 1.0e9;
        return Math.min(byX, byZ);
    }

    // Victim radius along a horizontal yaw, interpolated between the sampled profile directions.
    private double hideR(double yaw) {
        measureProfile();
        // at counts 30-degree sectors, and floorMod wraps negative or large yaws. For example, yaw
        // -0.2 gives at = -0.38, so a = 11, b = 0 and f = 0.62, blending the last and first
        // samples.
        double at = yaw / (2.0 * Math.PI / PROFILE_YAWS);
        double floor = Math.floor(at);
        double f = at - floor;
        int a = Math.floorMod((int) floor, PROFILE_YAWS);
        int b = a + 1 == PROFILE_YAWS ? 0 : a + 1;
        return profile[a] * (1.0 - f) + profile[b] * f;
    }

    private void measureProfile() {
        // Measures at most once per tick, because hideR is called for every mark and wisp on every
        // frame.
        if (profileTick == age) {
            return;
        }
        profileTick = age;
        BodyVolume.Shape shape = bodyShape();
        Vec3 c = victim().getCenter();
        for (int i = 0; i < PROFILE_YAWS; i++) {
            double yaw = 2.0 * Math.PI * i / PROFILE_YAWS;
            double hull = hullR(yaw);
            // A missing shape gives -1, which is handled like a failed measurement.
            double r = shape == null ? -1.0 : shape.extent(c.x, c.y, c.z, Math.cos(yaw), 0.0, Math.sin(yaw), null);
            if (r > 0.0) {
                // Clamps the shape's extent to between 0.45 and 1.6 times the box radius in that
                // direction.
                profile[i] = Math.max(hull * PROFILE_MIN, Math.min(hull * PROFILE_MAX, r));
                profiled[i] = true;
            } else if (!profiled[i]) {
                profile[i] = hull;
            }
        }
    }

    /**
     * Smoothstep on k clamped to 0..1: slow at both ends, with 0.5 mapping to 0.5.
     */
    private static float ease(float k) {
        float c = k < 0 ? 0 : k > 1 ? 1 : k;
        return c * c * (3.0F - 2.0F * c);
    }

    private static Vec3 outward(double yaw) {
        return new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
    }

    /**
     * A vertical or zero dir falls back to +X, so the knot placement and sideways offsets still
     * have a direction.
     */
    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    }

    /**
     * The knot sits at 60% of the caster's height, pushed out along flatDir so that its near
     * surface lies at 1.25 times half the caster's width from the centre.
     */
    private Vec3 knotAt() {
        AABB b = caster();
        Vec3 c = b.getCenter();
        double clear = half(b) * KNOT_CLEAR + knotR();
        return new Vec3(c.x, b.minY + b.getYsize() * 0.60, c.z).add(flatDir().scale(clear));
    }

    private float knotR() {
        // Grows from 45% to full size as knot goes from 0 to 1, plus 9% per swallowed mark; half
        // 0.3, knot 1 and four eaten give 0.3*0.22*1.36 = 0.09.
        return (float) (half(caster()) * KNOT_R * (0.45 + 0.55 * knot) * (1.0 + 0.09 * eaten));
    }

    /**
     * Stain progress stays 0 through grudgeEnd, then eases to 1 at creepEnd; the divisor is at
     * least 1.
     */
    private float creep(float t) {
        if (t <= grudgeEnd) {
            return 0.0F;
        }
        return ease((t - grudgeEnd) / Math.max(1, creepEnd - grudgeEnd));
    }

    /**
     * Samples STAIN_STEPS+1 ground points on the straight line from the caster's ground spot to
     * the ground under the target. This is redone every tick, so the path follows both ends and
     * the terrain.
     */
    private void layStain() {
        Vec3 a = casterGround();
        Vec3 b = groundAt(targetCenter.x, targetCenter.z);
        for (int i = 0; i <= STAIN_STEPS; i++) {
            double u = i / (double) STAIN_STEPS;
            double x = a.x + (b.x - a.x) * u;
            double z = a.z + (b.z - a.z) * u;
            stain[i] = groundAt(x, z);
        }
    }

    /**
     * Before the first tick has laid the stain, this falls back to the ground under the target.
     */
    private Vec3 stainAt(int i) {
        return stain[i] != null ? stain[i] : groundAt(targetCenter.x, targetCenter.z);
    }

    /**
     * Width widens from 0.45 to 1.3 times the base along the path, so the stain flares toward the
     * victim.
     */
    private double stainWidth(int i) {
        double u = i / (double) STAIN_STEPS;
        return half(victim()) * STAIN_W * (0.45 + 0.85 * u);
    }

    /**
     * The root lies on the victim's skin at the mark's height, 5% beyond the profiled radius along
     * its yaw.
     */
    private Vec3 rootOf(Mark m) {
        AABB v = victim();
        Vec3 c = v.getCenter();
        return new Vec3(c.x, v.minY + v.getYsize() * m.heightF(), c.z)
                .add(outward(m.yaw()).scale(hideR(m.yaw()) * 1.05));
    }

    private float lifeOf(Mark m, float t) {
        return t - m.born();
    }

    /**
     * For the first TEAR_TICKS the mark rises from its root by 14% of the victim's height. It then
     * eases to the knot while bowing sideways and upward, both peaking at mid-drag through
     * sin(PI*k). The sideways direction follows the sign of sin(yaw), so marks with opposite signs
     * bow to opposite sides.
     */
    private Vec3 markAt(Mark m, float t) {
        Vec3 root = rootOf(m);
        AABB v = victim();
        float life = lifeOf(m, t);
        Vec3 lifted = root.add(0.0, v.getYsize() * 0.14, 0.0);
        if (life <= TEAR_TICKS) {
            return root.lerp(lifted, ease(life / (float) TEAR_TICKS));
        }
        float k = ease((life - TEAR_TICKS) / (float) DRAG_TICKS);
        Vec3 to = knotAt();
        Vec3 side = flatDir().cross(UP).normalize();
        return lifted.lerp(to, k)
                .add(side.scale(Math.sin(Math.PI * k) * half(v) * 0.35 * Math.signum(Math.sin(m.yaw()))))
                .add(0.0, Math.sin(Math.PI * k) * v.getYsize() * 0.1, 0.0);
    }

    /**
     * Full size until life 5, then falling linearly to 0 at life 7; for example, life 6 gives 0.5.
     */
    private float bodyOf(Mark m, float t) {
        float life = lifeOf(m, t);
        float end = TEAR_TICKS + DRAG_TICKS;
        if (life <= end - EAT_TICKS) {
            return 1.0F;
        }
        return Math.max(0.0F, 1.0F - (life - (end - EAT_TICKS)) / (float) EAT_TICKS);
    }

    private boolean alive(Mark m, float t) {
        return lifeOf(m, t) <= TEAR_TICKS + DRAG_TICKS;
    }

    @Override
    protected void onTick() {
        // Boxes and stain are refreshed first, so every phase method and the following frames use
        // this tick's values.
        casterNow = measureCaster();
        victimNow = measureVictim();
        layStain();
        // Exactly one phase method runs per tick, chosen by comparing age with the three phase
        // ends.
        if (age <= grudgeEnd) {
            wind();
            return;
        }
        if (age <= creepEnd) {
            crawl();
            return;
        }
        if (age <= takeEnd) {
            take();
            return;
        }
        debt();
    }

    private void wind() {
        if (!wound) {
            wound = true;
            // On the first call only, channelSelf is given takeEnd - 2 and the opening sounds play
            // at the knot.
            channelSelf(takeEnd - 2.0F);
            Vec3 at = knotAt();
            sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.34F, 0.65F);
            sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.24F, 0.55F);
        }
        // knot grows by 1/grudgeEnd per tick and so reaches 1 at grudgeEnd; with grudgeEnd 10 it
        // adds 0.1 a tick.
        knot = Math.min(1.0F, knot + 1.0F / Math.max(1.0F, grudgeEnd));
        if (age % 4 == 0) {
            sound(knotAt(), SoundEvents.SCULK_BLOCK_CHARGE, 0.14F, 0.7F);
        }
        Vec3 on = onCasterBody();
        Vec3 k = knotAt();
        // Motes start near the caster's body and drift toward the knot.
        mote(on.add(jitter(half(caster()) * 0.55)), k.subtract(on).normalize().scale(0.05), 12 + rnd.nextInt(6),
                0.028F * scale, VIOLET, MAGENTA, 0.0F, 0.94F);
        if (age % 2 == 0) {
            puff(on, jitter(0.012), 26 + rnd.nextInt(12), 0.20F, 0.016F, MURK, 0.22F);
        }
    }

    private void crawl() {
        knot = 1.0F;
        // Every fourth tick a step sound plays at the stain's current leading point.
        if (age % 4 == 0) {
            int i = Math.min(STAIN_STEPS, (int) (creep(age) * STAIN_STEPS));
            sound(stainAt(i), SoundEvents.SOUL_SAND_STEP, 0.13F, 0.7F);
        }
        int head = Math.min(STAIN_STEPS, (int) (creep(age) * STAIN_STEPS));
        Vec3 at = stainAt(head);
        puff(at.add(jitter(stainWidth(head) * 0.6)).add(0.0, 0.05, 0.0),
                jitter(0.006).add(0.0, 0.008, 0.0), 24 + rnd.nextInt(12), 0.22F, 0.02F, MURK, 0.26F);
        // Once the stain has nearly arrived (0.92), the arrival sounds play once and the victim's
        // shroud builds by 0.12 a tick.
        if (creep(age) >= 0.92F) {
            if (!crept) {
                crept = true;
                Vec3 feet = groundAt(targetCenter.x, targetCenter.z);
                sound(feet, SoundEvents.SOUL_SAND_PLACE, 0.30F, 0.6F);
                sound(feet, SoundEvents.SCULK_CATALYST_BLOOM, 0.22F, 0.75F);
            }
            shroud = Math.min(1.0F, shroud + 0.12F);
            mote(onTargetBody(), new Vec3(0, 0.014 + rnd.nextDouble() * 0.01, 0).add(jitter(0.006)),
                    18 + rnd.nextInt(8), 0.026F * scale, VIOLET, PALE, 0.0F, 0.98F);
        }
    }

    private void take() {
        knot = 1.0F;
        shroud = Math.min(1.0F, shroud + 0.05F);
        pressTarget(0.28F);
        // Adds every mark whose tear tick has passed, so it catches up if more than one is due;
        // each new mark is stamped with the current age.
        while (marks.size() < MARKS && age >= tearTick(marks.size())) {
            int i = marks.size();
            // The yaw faces back along -dir, alternating 0.80 rad either side and drifting 0.35
            // rad per mark. For i = 0 to 3 this gives +0.80, -1.15, +0.10 and -1.85 relative to
            // that direction, at heights of 0.32, 0.46, 0.60 and 0.74 of the victim.
            double yaw = Math.atan2(-dir.z, -dir.x) + (i % 2 == 0 ? 0.80 : -0.80) - i * 0.35;
            marks.add(new Mark(yaw, 0.32 + i * 0.14, age));
            Vec3 root = rootOf(marks.get(i));
            sound(root, SoundEvents.SCULK_VEIN_BREAK, 0.24F, 1.05F - i * 0.06F);
            sound(root, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12F, 0.95F - i * 0.1F);
            for (int p = 0; p < 10; p++) {
                mote(root.add(jitter(0.10)), jitter(0.02).add(0.0, 0.03, 0.0), 16 + rnd.nextInt(8),
                        0.028F * scale, PALE, MAGENTA, 0.004F, 0.95F);
            }
        }
        swallow();
        if (age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.012, 0).add(jitter(0.006)), 16 + rnd.nextInt(8),
                    0.024F * scale, VIOLET, PALE, 0.0F, 0.98F);
        }
    }

    private void swallow() {
        // pulse decays by 12% per call and is reset to 1 on each swallow.
        pulse *= 0.88F;
        // Eats finished marks in order from eaten onward and stops at the first unfinished one,
        // since later marks are born later.
        for (int i = eaten; i < marks.size(); i++) {
            if (age - marks.get(i).born() < TEAR_TICKS + DRAG_TICKS) {
                break;
            }
            eaten++;
            pulse = 1.0F;
            Vec3 k = knotAt();
            sound(k, SoundEvents.SCULK_BLOCK_CHARGE, 0.26F, 1.0F - eaten * 0.09F);
            sound(k, SoundEvents.NOTE_BLOCK_BASS.value(), 0.20F, 0.85F - eaten * 0.08F);
            for (int p = 0; p < 8; p++) {
                mote(k.add(jitter(knotR() * 1.4)), jitter(0.02), 12 + rnd.nextInt(6),
                        0.026F * scale, MAGENTA, VIOLET, 0.0F, 0.93F);
            }
            // eaten reaches MARKS in only one iteration, because the loop then has no marks left
            // to visit, so the final strike and trauma happen once.
            if (eaten >= MARKS) {
                strikeTarget(0.50F, React.WOOZY);
                traumaNear(0.07F, 14.0);
            }
        }
    }

    private void debt() {
        // On the first call only.
        if (!drained) {
            drained = true;
            sound(victim().getCenter(), SoundEvents.SOUL_SAND_PLACE, 0.22F, 0.6F);
            sound(knotAt(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.18F, 0.5F);
        }
        // Keeps swallowing while marks are still in flight after takeEnd, as happens with short
        // durations.
        swallow();
        // From full, knot fades to 0 in 20 ticks and shroud in about 17.
        knot = Math.max(0.0F, knot - 0.05F);
        shroud = Math.max(0.0F, shroud - 0.06F);
        if (age % 2 == 0) {
            puff(onTargetBody(), new Vec3(0, -0.012, 0).add(jitter(0.006)), 34 + rnd.nextInt(14),
                    0.20F, 0.014F, MURK, 0.24F, 0.004F, 0.95F);
        }
        if (age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.010, 0), 40 + rnd.nextInt(16),
                    0.024F * scale, VIOLET, MURK, 0.022F, 0.975F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Marks are passed on every frame, and drawMarks itself skips any that are finished.
        AABB v = victim();
        Vec3 k = knotAt();
        float r = knotR();
        if (knot > 0.02F) {
            drawKnot(buffer, cam, camLeft, camUp, k, r, t);
        }
        if (shroud > 0.03F) {
            drawWisps(buffer, cam, camLeft, camUp, v, t);
        }
        drawMarks(buffer, cam, camLeft, camUp, k, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing dark is drawn once the effect is dying.
        if (dying) {
            return;
        }
        drawStain(fog, cam, t);
        if (knot > 0.02F) {
            Vec3 k = knotAt();
            float r = knotR();
            // A dark core at 82% of the knot radius; latitudes from -PI/2 to PI/2 cover the whole
            // sphere.
            FxGeometry.sphereBand(fog, cam, k, flatDir(), r * 0.82F, -1.5707964F, 1.5707964F,
                    KNOT_RINGS, KNOT_SIDES, VOID_CORE, MURK, 0.72F * knot * fade, 0.55F * knot * fade);
        }
    }

    private void drawKnot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 k, float r, float t) {
        float alpha = 0.62F * knot * fade;
        Vec3 axis = flatDir();
        FxGeometry.sphereBand(buffer, cam, k, axis, r, -1.5707964F, 1.5707964F,
                KNOT_RINGS, KNOT_SIDES, MURK, VIOLET, alpha * 0.55F, alpha);
        FxGeometry.puff(buffer, cam, camLeft, camUp, k.x, k.y, k.z, r * 2.2F,
                VIOLET, MURK, 0.26F * knot * fade, 10);
        if (pulse > 0.03F) {
            // The ring widens as pulse decays, from 1.4r at pulse 1 toward 3.6r, while fading with
            // pulse.
            FxGeometry.ringDir(buffer, cam, k.x, k.y, k.z, axis, r * (1.4F + (1.0F - pulse) * 2.2F),
                    r * 0.28F, MAGENTA, 0.45F * pulse * fade, HOOP_SEGS);
        }
        // One hoop per swallowed mark, each tilted a further 45 degrees toward vertical.
        for (int i = 0; i < eaten; i++) {
            // i = 3 tilts 135 degrees, past vertical. Each hoop's radius grows by 0.14r, and its
            // alpha shimmers between 0.3 and 0.5 of knot*fade.
            double tilt = i * (Math.PI / 4.0);
            Vec3 hoopAxis = axis.scale(Math.cos(tilt)).add(UP.scale(Math.sin(tilt))).normalize();
            FxGeometry.ringDir(buffer, cam, k.x, k.y, k.z, hoopAxis, r * (1.25F + i * 0.14F),
                    r * 0.16F, PALE, (0.4F + 0.1F * (float) Math.sin(t * 0.18 + i)) * knot * fade, HOOP_SEGS);
        }
    }

    private void drawMarks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 k, float t) {
        AABB v = victim();
        // Bar length is 16% of the victim's height, treating any victim shorter than 0.30 as 0.30.
        float bar = (float) (Math.max(0.30, v.getYsize()) * 0.16);
        for (Mark m : marks) {
            if (!alive(m, t)) {
                continue;
            }
            float body = bodyOf(m, t);
            if (body <= 0.01F) {
                continue;
            }
            float life = lifeOf(m, t);
            // drag is 0 while tearing and rises to 1 across the drag.
            float drag = Math.max(0.0F, Math.min(1.0F, (life - TEAR_TICKS) / (float) DRAG_TICKS));
            Vec3 at = markAt(m, t);
            float alpha = 0.80F * fade;
            // The bar is centred on the mark and shrinks in length and thickness with body.
            Vec3 foot = at.subtract(0.0, bar * 0.5 * body, 0.0);
            Vec3 head = at.add(0.0, bar * 0.5 * body, 0.0);
            // Colour shifts from PALE to VIOLET as the mark is dragged.
            int hot = FxGeometry.lerpColor(PALE, VIOLET, drag);
            FxGeometry.cylinder(buffer, cam, foot, head, bar * 0.14F * body, bar * 0.14F * body,
                    4, hot, PALE, alpha, alpha);
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, bar * 0.55F * body,
                    hot, MURK, 0.30F * body * fade, 8);
            // Once dragging starts, a thin tapered tether joins the mark to the knot.
            if (drag > 0.0F) {
                FxGeometry.cylinder(buffer, cam, at, k, bar * 0.05F, bar * 0.02F,
                        3, VIOLET, MURK, alpha * 0.55F * body, alpha * 0.35F * body);
            }
        }
    }

    private void drawWisps(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           AABB v, float t) {
        float alpha = 0.34F * shroud * fade;
        Vec3 c = v.getCenter();
        double hr = half(v);
        double rise = Math.max(0.35, v.getYsize()) * 0.5;
        for (int i = 0; i < WISPS; i++) {
            // Five wisps are evenly spaced and rotate 0.01 rad per tick.
            double a = 2.0 * Math.PI * i / WISPS + t * 0.01;
            // Each foot sits at 10% of the victim's height, 5% outside the profiled radius in its
            // direction.
            Vec3 foot = new Vec3(c.x, v.minY + v.getYsize() * 0.10, c.z)
                    .add(outward(a).scale(hideR(a) * SKIN_CLEAR));
            FxGeometry.tendrilDir(buffer, cam, camLeft, camUp, foot.x, foot.y, foot.z, UP,
                    (float) rise, (float) (hr * 0.18), t * 0.11F + i * 1.9F, 0.055F * scale,
                    VIOLET, PALE, alpha, WISP_SEGS);
        }
    }

    private void drawStain(VertexConsumer fog, Vec3 cam, float t) {
        float run = creep(t);
        // No stain is drawn until creeping begins.
        if (run <= 0.0F) {
            return;
        }
        // Full until takeEnd, then fading linearly to 0 at the end of the duration.
        float out = t <= takeEnd ? 1.0F
                : Math.max(0.0F, 1.0F - (t - takeEnd) / Math.max(1, duration - takeEnd));
        float alpha = 0.58F * out * fade;
        if (alpha <= 0.02F) {
            return;
        }
        // Segments are drawn up to the head, always at least one.
        int head = Math.max(1, Math.min(STAIN_STEPS, Math.round(run * STAIN_STEPS)));
        for (int i = 0; i < head; i++) {
            Vec3 a = stainAt(i);
            Vec3 b = stainAt(i + 1);
            Vec3 along = b.subtract(a);
            Vec3 side = along.cross(UP);
            // side is horizontal and perpendicular to the segment, falling back to +X when the
            // segment is vertical or has zero length.
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            double wa = stainWidth(i);
            double wb = stainWidth(i + 1);
            Vec3 al = a.add(side.scale(wa));
            Vec3 ar = a.subtract(side.scale(wa));
            Vec3 bl = b.add(side.scale(wb));
            Vec3 br = b.subtract(side.scale(wb));
            double lift = STAIN_LIFT;
            // Two quads per segment are dark and opaque on the centre line and transparent at the
            // edges, which gives a soft-edged strip; the lift keeps it just above the ground.
            FxGeometry.quadShaded(fog, cam,
                    a.x, a.y + lift, a.z, VOID_CORE, alpha,
                    b.x, b.y + lift, b.z, VOID_CORE, alpha,
                    bl.x, bl.y + lift, bl.z, MURK, 0.0F,
                    al.x, al.y + lift, al.z, MURK, 0.0F);
            FxGeometry.quadShaded(fog, cam,
                    a.x, a.y + lift, a.z, VOID_CORE, alpha,
                    ar.x, ar.y + lift, ar.z, MURK, 0.0F,
                    br.x, br.y + lift, br.z, MURK, 0.0F,
                    b.x, b.y + lift, b.z, VOID_CORE, alpha);
        }
        // Once the stain arrives, a pool rings the victim's feet at 1.35 times its half width,
        // with each of the 12 arcs set at the ground height under its midpoint.
        if (run >= 0.92F) {
            AABB v = victim();
            double r = half(v) * 1.35;
            // The +0.25 lets the pool show before the shroud has built up.
            float pool = 0.50F * out * fade * Math.min(1.0F, shroud + 0.25F);
            for (int i = 0; i < POOL_ARCS; i++) {
                double a0 = 2.0 * Math.PI * i / POOL_ARCS;
                double a1 = 2.0 * Math.PI * (i + 1) / POOL_ARCS;
                double mid = (a0 + a1) * 0.5;
                Vec3 on = groundAt(targetCenter.x + Math.cos(mid) * r, targetCenter.z + Math.sin(mid) * r);
                FxGeometry.ringArc(fog, cam, targetCenter.x, on.y + STAIN_LIFT, targetCenter.z,
                        (float) r, (float) (r * 0.55), a0, a1, VOID_CORE, pool, 3);
            }
        }
    }
}
