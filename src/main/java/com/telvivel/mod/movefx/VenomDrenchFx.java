package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Venom drench: a bolus of venom swells at the caster's hand, is thrown in a
 *  high arc over the target, bursts into a canopy above it and rains down in
 *  surges and falling curtains, then runs off into puddles on the ground.
 *
 *  Beats:
 *   - draw: the bolus gathers and swells at the hand.
 *   - throw: the bolus flies along a quadratic arc to the canopy point and bursts.
 *   - rain: the target is struck, drops and curtains fall in three surges.
 *   - run-off (`act_runOff`): dripping and settling puddles after the rain.
 */
final class VenomDrenchFx extends AbstractMoveFx {
    private static final int VENOM      = -6606880;
    private static final int DEEP_VIOLET= -12842402;
    private static final int BILE       = -15400160;
    private static final int TOXIC_GREEN= -7933894;
    private static final int SLICK      = -2065409;

    private static final int NOMINAL = 52;
    private static final int DRAW_N = 12, ARC_N = 26, RAIN_N = 42;
    private static final int SURGES = 3;
    private static final int CURTAINS = 7;
    private static final int CURTAIN_SEGS = 8;
    private static final float CURTAIN_FALL = 7f;
    private static final int ARC_SEGS = 14;
    private static final double ARC_RISE = 0.55;   // arc height relative to throw distance
    private static final double CANOPY_LIFT = 0.55;
    private static final double DRENCH_R = 2.3;
    private static final double BOLUS_R = 0.20;
    private static final int BOLUS_RINGS = 4, BOLUS_SIDES = 12, BED_SEGS = 20;
    private static final double BED_LIFT = 0.04;
    private static final float DROP_FALL = 0.020f, DROP_DRAG = 0.975f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int drawEnd, arcEnd, rainEnd;

    private final int[] surgeTick = new int[SURGES];
    private final int[] curtainTick = new int[CURTAINS];

    // ---- geometry memoised per frame time ----
    private float memoT = -1f;
    private double userReach, casterFloor;
    private double victimHalf, victimBase, victimSpan, victimFloor;

    private final boolean[] curtainLanded = new boolean[CURTAINS];

    // ---- one-shot flags ----
    private boolean broke, struck, emptied;
    private int surgesDone;

    VenomDrenchFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        drawEnd = Math.max(4, beat(DRAW_N));
        // The throw lasts at least 8 ticks, so arcRun never divides a near-zero span on short
        // moves.
        arcEnd = Math.max(drawEnd + 8, beat(ARC_N));
        // The rain window ends at least 10 ticks after the throw and, where possible, 5 ticks
        // before the end. On short durations the floor of arcEnd + 10 wins, even when it passes
        // duration - 5.
        rainEnd = Math.max(arcEnd + 10, Math.min(duration - 5, beat(RAIN_N)));

        // surges spread evenly across the rain window
        int span = Math.max(3, (rainEnd - arcEnd) / SURGES);
        // Surge starts are spaced by a third of the rain window, at least 3 ticks apart. With
        // arcEnd 26 and rainEnd 42, span is 5 and surges start at 26, 31 and 36.
        for (int i = 0; i < SURGES; i++) surgeTick[i] = arcEnd + i * span;

        // curtains start one after another, the last one still able to land before the end
        int gap = Math.max(1, (rainEnd - arcEnd) / (CURTAINS + 1));
        // This is the latest start from which a 7-tick fall still lands before duration. It never
        // goes earlier than arcEnd.
        int last = Math.max(arcEnd, duration - Math.round(CURTAIN_FALL) - 1);
        for (int i = 0; i < CURTAINS; i++) {
            // Clamping to `last` can stack several curtains on the same start tick when the window
            // is short.
            curtainTick[i] = Math.min(arcEnd + i * gap, last);
        }
    }

    private int beat(int nominal) {
        // Scales a nominal tick count, measured against a 52-tick move, to the real duration,
        // never below 1. At duration 26, beat(12) = round(12 * 26 / 52) = 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0 ? 0f : Math.min(1f, v); }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    // ================= PER-FRAME GEOMETRY =================

    /** Geometry for the given frame time. The user's and target's boxes are re-read
     *  from their posed state when available, shared by the core and dark passes. */
    private void frameAt(float t) {
        // Ticks and both render passes call this with the same t, and equal times reuse the cached
        // values. memoT starts at -1 so the first call always computes.
        if (t == memoT) return;
        memoT = t;

        AABB b = posedUserBox();
        if (b != null) {
            userReach = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        } else if (userReach <= 0) {
            userReach = Math.max(targetBox.getYsize(), targetBox.getXsize());
        }
        casterFloor = casterGround().y;

        AABB tb = posedTargetBox();
        AABB tv = tb != null ? tb : targetBox;
        victimHalf = Math.max(0.25, Math.max(tv.getXsize(), tv.getZsize()) * 0.5);
        victimFloor = groundAt(targetCenter.x, targetCenter.z).y;
        // The base never sits below the ground under the target, so a target that is sunk or lying
        // down still gets a span measured from the floor.
        victimBase = Math.max(victimFloor, tv.minY);
        // The span is at least 0.5 and the half-width at least 0.25, so small targets still get a
        // visible drench.
        victimSpan = Math.max(0.5, tv.maxY - victimBase);
    }

    /** The user's reach at a given time, used for distances and sizes. */
    private double reach(float t) { frameAt(t); return Math.max(0.6, userReach); }

    /** The bolus size follows the user's reach. */
    private double bolusR(float t) { return reach(t) * BOLUS_R; }

    /** Radius of the drenched area, based on the target's current width. */
    private double drenchR(float t) {
        frameAt(t);
        return victimHalf * DRENCH_R;
    }

    // ================= GEOMETRY READS =================

    private Vec3 flatDir() {
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        // With a vertical or zero direction the flat part vanishes, so +X is used instead of
        // normalising a near-zero vector.
        return d.lengthSqr() > 1e-6 ? d.normalize() : new Vec3(1, 0, 0);
    }

    /** The bolus position at the hand; it is pushed further out as it swells. */
    private Vec3 bolusAt(float t) {
        double r = bolusR(t);
        // The swell runs from 0.55 to 1 over the draw, which pushes the bolus out from r * 1.33 to
        // r * 1.6.
        double swell = 0.55 + 0.45 * ease(t / Math.max(1f, drawEnd));
        return mouth().add(flatDir().scale(r * (1.0 + swell * 0.6)));
    }

    /** The burst point above the target where the canopy hangs. */
    private Vec3 canopy(float t) {
        frameAt(t);
        // The canopy sits above whichever is higher, the target's top or the caster's head height.
        // This keeps the arc from dipping into a tall target.
        double top = Math.max(victimBase + victimSpan, casterFloor + userReach);
        return new Vec3(targetCenter.x, top + userReach * CANOPY_LIFT, targetCenter.z);
    }

    /** Quadratic Bezier from the hand to the canopy, lifted by the throw distance. */
    private Vec3 arcPoint(float t, double u, Vec3 a, Vec3 b) {
        // The control point rises with the throw distance, so long throws arc higher. A 4-block
        // throw lifts the midpoint 2.2 blocks, and the curve reaches half that at u = 0.5.
        double rise = a.distanceTo(b) * ARC_RISE;
        Vec3 mid = a.lerp(b, 0.5).add(0, rise, 0);
        double v = 1.0 - u;
        return a.scale(v * v).add(mid.scale(2 * v * u)).add(b.scale(u * u));
    }

    private float arcRun(float t) { return clamp01((t - drawEnd) / Math.max(1f, arcEnd - drawEnd)); }

    /** A curtain's foot: a deterministic scatter inside the drench radius based on its index. */
    private Vec3 curtainFoot(int i, float t) {
        double a = i * (Math.PI * 2 / CURTAINS) + 0.4;  // even spread around the circle
        // The fractional pattern (i * 0.37 + 0.21) mod 1 puts the feet between 28% and 94% of the
        // drench radius. It is the same every frame, so each curtain's foot stays fixed.
        double rho = drenchR(t) * (0.28 + 0.66 * ((i * 0.37 + 0.21) % 1.0));
        double x = targetCenter.x + Math.cos(a) * rho, z = targetCenter.z + Math.sin(a) * rho;
        return new Vec3(x, surfaceUnder(x, z, victimFloor) + BED_LIFT, z);
    }

    private float curtainRun(int i, float t) {
        return clamp01((t - curtainTick[i]) / CURTAIN_FALL);
    }

    /** Surge intensity 0..1: a sine pulse of 8 ticks starting at each surge tick. */
    private float surge(float t) {
        float s = 0;
        for (int i = 0; i < SURGES; i++) {
            // Each surge is a half-sine of 8 ticks. Overlapping surges take the maximum, not the
            // sum, so s stays within 0..1.
            float k = (t - surgeTick[i]) / 8f;
            if (k < 0 || k > 1) continue;
            s = Math.max(s, (float) Math.sin(k * Math.PI));
        }
        return s;
    }

    // ================= COSMETIC ACT =================

    @Override protected void onTick() {
        frameAt(age);

        // At age 1 this plays once, since age moves by one per tick.
        if (age == 1) sound(mouth(), SoundEvents.BOTTLE_FILL, 0.30f, 0.7f);

        if (age <= drawEnd)                act_draw();
        else if (age <= arcEnd)            act_arc();
        // This test is separate from the draw/arc chain, so the first rain tick is arcEnd + 1, the
        // tick after the burst.
        if (age > arcEnd && age <= rainEnd)act_rain();
        if (age > rainEnd)                 act_runOff();

        // Curtains can still land after rainEnd, because the last start is bounded by duration,
        // not by the rain window.
        if (broke)                         landCurtains();
    }

    // ---- THE DRAW ----
    private void act_draw() {
        float k = age / (float) drawEnd;
        braceSelf(0.35f + k * 0.45f);
        if (age % 4 == 0) sound(mouth(), SoundEvents.BREWING_STAND_BREW, 0.20f, 0.8f + k * 0.3f);

        // motes and haze gathering at the hand
        Vec3 c = bolusAt(age);
        double r = bolusR(age) * (0.5 + 0.5 * k);
        mote(c.add(jitter(r)), jitter(0.01), 9 + rnd.nextInt(5), 0.030f * scale, TOXIC_GREEN, SLICK, 0.0f, 0.95f);
        if (age % 2 == 0) {
            puff(c.add(jitter(r * 1.2)), jitter(0.008).add(0, 0.01, 0), 16 + rnd.nextInt(6),
                    (float) (r * 0.9), 0.010f, DEEP_VIOLET, 0.22f);
        }
    }

    // ---- THE THROW ----
    private void act_arc() {
        braceSelf(0.6f);
        float k = arcRun(age);

        // The throw sounds play once, on the first tick of the arc beat.
        if (age == drawEnd + 1) {
            sound(mouth(), SoundEvents.SPLASH_POTION_THROW, 0.42f, 0.85f);
            sound(mouth(), SoundEvents.GENERIC_SPLASH, 0.30f, 0.7f);
        }

        // drips shed along the part of the arc already travelled
        Vec3 a = bolusAt(age), b = canopy(age);
        for (int i = 0; i < 2; i++) {
            // Drips are only sampled on the part of the curve the trail already covers.
            double u = rnd.nextDouble() * k;
            Vec3 p = arcPoint(age, u, a, b);
            mote(p.add(jitter(bolusR(age) * 0.6)), new Vec3(0, -0.01, 0).add(jitter(0.02)),
                    22 + rnd.nextInt(10), 0.034f * scale, TOXIC_GREEN, VENOM, 0.016f, 0.97f);
        }

        // The burst fires once, on the tick arcRun reaches 1. From then on, broke gates the
        // canopy, the curtains and the landings.
        if (k >= 1 && !broke) {
            broke = true;
            Vec3 burst = b;
            sound(burst, SoundEvents.SPLASH_POTION_BREAK, 0.44f, 0.8f);
            sound(burst, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.30f, 0.7f);
            for (int i = 0; i < 12; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                double rr = drenchR(age) * rnd.nextDouble();
                mote(burst.add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr),
                        new Vec3(Math.cos(ang) * 0.05, 0.02, Math.sin(ang) * 0.05),
                        24 + rnd.nextInt(12), 0.036f * scale, SLICK, VENOM, DROP_FALL, DROP_DRAG);
            }
        }
    }

    // ---- THE RAIN ----
    private void act_rain() {
        braceSelf(0.45f);

        if (!struck) {
            struck = true;
            strikeTarget(0.5f, React.WOOZY);
            traumaNear(0.09f, 15.0);
            sound(targetCenter, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.4f, 0.7f);
        }

        // A while loop, so a surge whose tick was skipped is still counted. The first surge starts
        // at arcEnd and is not reached until rain begins at arcEnd + 1, so it is counted then and
        // its sound is skipped.
        while (surgesDone < SURGES && age >= surgeTick[surgesDone]) {
            surgesDone++;
            if (surgesDone > 1) {                      // later surges sound lower
                // Pitch falls by 0.1 per surge, floored at 0.55. Surge 2 gets 0.65 and surge 3
                // gets 0.55.
                sound(targetCenter, SoundEvents.GENERIC_SPLASH, 0.32f, Math.max(0.55f, 0.85f - surgesDone * 0.1f));
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.26f, 0.6f);
            }
        }

        // the target is pressed down harder during a surge
        float s = surge(age);
        pressTarget(0.30f + 0.35f * s);

        // falling drops from the canopy
        float burst = 0.45f + 0.55f * s;
        int drops = 1 + Math.round(burst * 2);
        double reach2 = drenchR(age);
        for (int i = 0; i < drops; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            // The square root gives an even spread over the disc area instead of crowding the
            // centre.
            double rr = reach2 * Math.sqrt(rnd.nextDouble());
            Vec3 c = canopy(age);
            mote(new Vec3(c.x + Math.cos(ang) * rr, c.y - rnd.nextDouble() * userReach * 0.4,
                            c.z + Math.sin(ang) * rr),
                    new Vec3(0, -(0.07 + rnd.nextDouble() * 0.05), 0),
                    30 + rnd.nextInt(14), 0.032f * scale, TOXIC_GREEN, VENOM, DROP_FALL, DROP_DRAG);
        }
        // venom running down the target's body
        if (age % 2 == 0) {
            Vec3 c = onTargetBody();
            mote(c, new Vec3(0, -0.04, 0).add(jitter(0.01)),
                    18 + rnd.nextInt(8), 0.028f * scale, SLICK, VENOM, DROP_FALL, DROP_DRAG);
        }
        // fumes rising off the target
        if (age % 3 == 0) {
            puff(onTargetBody(), new Vec3(0, 0.012, 0).add(jitter(0.01)), 22 + rnd.nextInt(10),
                    (float) (victimHalf * 0.3), 0.014f, DEEP_VIOLET, 0.26f);
        }

    }

    private void landCurtains() {
        for (int i = 0; i < CURTAINS; i++) {
            // Each curtain lands once, and only after its full 7-tick fall.
            if (curtainLanded[i] || curtainRun(i, age) < 1f) continue;
            curtainLanded[i] = true;
            landCurtain(i);
        }
    }

    /** A curtain hitting the ground: a ring of splashing motes and a plume of fumes. */
    private void landCurtain(int i) {
        Vec3 foot = curtainFoot(i, age);
        sound(foot, SoundEvents.GENERIC_SPLASH, 0.22f, 1.05f + rnd.nextFloat() * 0.3f);

        for (int k = 0; k < 6; k++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            mote(foot.add(0, 0.03, 0),
                    new Vec3(Math.cos(ang) * 0.055, 0.055 + rnd.nextDouble() * 0.03, Math.sin(ang) * 0.055),
                    10 + rnd.nextInt(6), 0.026f * scale, TOXIC_GREEN, SLICK, 0.012f, 0.93f);
        }
        puff(foot.add(0, 0.05, 0), new Vec3(0, 0.014, 0).add(jitter(0.01)),
                26 + rnd.nextInt(10), (float) (victimHalf * 0.34), 0.016f, DEEP_VIOLET, 0.24f);
    }

    // ---- THE RUN-OFF ----
    private void act_runOff() {
        if (!emptied) {
            emptied = true;
            sound(targetCenter, SoundEvents.HONEY_BLOCK_SLIDE, 0.28f, 0.65f);
        }
        int since = age - rainEnd;
        // The drip sound plays every 5 ticks counted from rainEnd, not from spawn.
        if (since % 5 == 0) sound(targetCenter, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.16f, 0.95f);

        if (age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.03, 0).add(jitter(0.008)),
                    20 + rnd.nextInt(8), 0.026f * scale, SLICK, VENOM, DROP_FALL, DROP_DRAG);
        }
        if (age % 4 == 0) {
            // fumes rising from a random spot of the puddle
            double ang = rnd.nextDouble() * Math.PI * 2;
            double rr = drenchR(age) * Math.sqrt(rnd.nextDouble());
            double fx = targetCenter.x + Math.cos(ang) * rr, fz = targetCenter.z + Math.sin(ang) * rr;
            puff(new Vec3(fx, surfaceUnder(fx, fz, victimFloor) + BED_LIFT, fz),
                    new Vec3(0, 0.01, 0).add(jitter(0.006)), 28 + rnd.nextInt(12),
                    (float) (victimHalf * 0.36), 0.014f, DEEP_VIOLET, 0.22f);
        }
    }

    // ================= RENDER =================

    @Override protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        drawBolus(buf, cam, camLeft, camUp, t);
        drawArc(buf, cam, t);
        drawCanopy(buf, cam, t);
        drawCurtains(buf, cam, t);
    }

    @Override protected void renderDark(VertexConsumer dark, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        // The dark pass only draws after the burst tick.
        if (t <= arcEnd) return;

        float wet = ease((t - arcEnd) / Math.max(1f, rainEnd - arcEnd));
        float a = 0.34f * wet * fade;
        // Below this alpha nothing is drawn, which skips both the start of the rain and a faded
        // effect.
        if (a <= 0.02f) return;

        double reach = drenchR(t) * (0.55 + 0.45 * wet);
        double step = Math.PI * 2 / BED_SEGS;
        // the dark puddle spreading under the target, laid out in segments that follow the ground
        for (int s = 0; s < BED_SEGS; s++) {
            double a0 = step * s, mid = a0 + step * 0.5;
            double x = targetCenter.x + Math.cos(mid) * reach * 0.6, z = targetCenter.z + Math.sin(mid) * reach * 0.6;
            // Each segment takes its own ground height, sampled at 60% of the radius, so the
            // puddle follows steps and slopes.
            double y = surfaceUnder(x, z, victimFloor) + 0.02;
            FxGeometry.ringArc(dark, cam, targetCenter.x, y, targetCenter.z, (float) (reach * 0.6),
                    (float) (reach * 0.9), a0, a0 + step, BILE, a, 2);
            FxGeometry.ringArc(dark, cam, targetCenter.x, y, targetCenter.z, (float) reach,
                    (float) (reach * 0.5), a0, a0 + step, DEEP_VIOLET, a * 0.5f, 2);
        }
    }

    // ---- the bolus swelling at the hand ----
    private void drawBolus(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t > arcEnd) return;
        float k = ease(t / Math.max(1f, drawEnd));
        // After the draw the bolus fades over 4 ticks, so it is gone near the start of the throw.
        float shown = t <= drawEnd ? 1f : Math.max(0f, 1f - (t - drawEnd) / 4f);
        float a = 0.7f * shown * fade;
        if (a <= 0.02f) return;

        Vec3 c = bolusAt(t);
        float r = (float) (bolusR(t) * (0.35 + 0.65 * k));

        // the bolus sphere
        FxGeometry.sphereBand(buf, cam, c, UP, r, -(float) (Math.PI / 2), (float) (Math.PI / 2),
                BOLUS_RINGS, BOLUS_SIDES, VENOM, TOXIC_GREEN, a * 0.55f, a);
        // a ring facing the throw direction
        FxGeometry.ringDir(buf, cam, c.x, c.y, c.z, flatDir(), r * 1.15f, r * 0.22f,
                TOXIC_GREEN, a * 0.55f, 14);
        FxGeometry.starBurst(buf, cam, camLeft, camUp, c.x, c.y, c.z, r * 1.9f, r * 0.5f, 5,
                SLICK, TOXIC_GREEN, 0.20f * a, t * 0.07f);
    }

    // ---- the throw: a thinning trail from hand to canopy ----
    private void drawArc(VertexConsumer buf, Vec3 cam, float t) {
        float k = arcRun(t);
        if (k <= 0) return;
        // The trail stays fully shown for 6 ticks after the burst, then fades over 8.
        float shown = t <= arcEnd + 6 ? 1f : Math.max(0f, 1f - (t - arcEnd - 6f) / 8f);
        float a = 0.62f * shown * fade;
        if (a <= 0.02f) return;

        Vec3 from = bolusAt(t), to = canopy(t);
        float r = (float) (bolusR(t) * 0.55);
        Vec3 prev = from;
        for (int s = 1; s <= ARC_SEGS; s++) {
            double u = s / (double) ARC_SEGS;
            // Segments appear as the travel fraction grows, and the trail ends at the last whole
            // segment reached.
            if (u > k) break;
            Vec3 p = arcPoint(t, u, from, to);
            float w = r * (1.0f - (float) u * 0.55f);
            FxGeometry.cylinder(buf, cam, prev, p, w, w * 0.92f, 7, VENOM, TOXIC_GREEN, a, a * 0.9f);
            prev = p;
        }
    }

    // ---- the canopy: opening after the burst, pulsing with the surges ----
    private void drawCanopy(VertexConsumer buf, Vec3 cam, float t) {
        if (!broke) return;
        // Before the burst t is below arcEnd, but broke already returns early, so open grows from
        // 0 at the burst.
        float open = ease((t - arcEnd) / 8f);
        float shown = t <= rainEnd ? 1f : Math.max(0f, 1f - (t - rainEnd) / 8f);
        float s = surge(t);
        float a = 0.34f * shown * fade * (0.55f + 0.45f * s); // brighter during a surge
        if (a <= 0.02f) return;

        Vec3 c = canopy(t);
        float r = (float) (drenchR(t) * (0.45 + 0.55 * open));

        FxGeometry.disc(buf, cam, c, UP, r, 22, VENOM, DEEP_VIOLET, a * 0.5f, a * 0.15f);
        FxGeometry.ringDir(buf, cam, c.x, c.y, c.z, UP, r, r * 0.14f, TOXIC_GREEN, a, 22);
        // a shallow dome hanging beneath the disc
        FxGeometry.sphereBand(buf, cam, c, UP, r * 0.85f, -(float) (Math.PI / 3), 0,
                2, 18, DEEP_VIOLET, VENOM, a * 0.3f, a * 0.1f);
    }

    // ---- the curtains: streams falling from the canopy to the ground one after another ----
    private void drawCurtains(VertexConsumer buf, Vec3 cam, float t) {
        if (!broke) return;
        Vec3 c = canopy(t);
        for (int i = 0; i < CURTAINS; i++) {
            float k = curtainRun(i, t);
            if (k <= 0) continue;
            float shown = t <= rainEnd ? 1f : Math.max(0f, 1f - (t - rainEnd) / 10f);
            float a = 0.40f * shown * fade * (0.55f + 0.45f * surge(t));
            if (a <= 0.02f) continue;

            Vec3 foot = curtainFoot(i, t);
            // Curtains fall straight down, not from the canopy centre, so each one keeps its own
            // foot.
            Vec3 top = new Vec3(foot.x, c.y, foot.z);          // straight above the foot at canopy height
            float w = (float) (victimHalf * 0.16);
            double reach = ease(k);

            Vec3 prev = top;
            for (int s = 1; s <= CURTAIN_SEGS; s++) {
                double u = s / (double) CURTAIN_SEGS;
                if (u > reach) break;
                Vec3 p = top.lerp(foot, u);
                float taper = 1.0f - (float) u * 0.35f;        // thinning as it falls
                FxGeometry.cylinder(buf, cam, prev, p, w * taper, w * taper * 0.94f, 6,
                        FxGeometry.lerpColor(VENOM, TOXIC_GREEN, (float) u),
                        VENOM, a * 0.85f, a * 0.70f);
                prev = p;
            }

            if (k >= 1f) {                                      // splash ring spreading at the foot
                // The splash ring widens over the 10 ticks after landing and fades to 30% alpha.
                float wet = clamp01((t - curtainTick[i] - CURTAIN_FALL) / 10f);
                FxGeometry.ringDir(buf, cam, foot.x, foot.y + 0.01, foot.z, UP,
                        (float) (victimHalf * (0.3 + 0.55 * wet)), (float) (victimHalf * 0.12),
                        TOXIC_GREEN, a * (1f - wet * 0.7f), 14);
            }
        }
    }
}
