package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * SKETCH — paper &amp; ink.
 *
 * <p>A cream line traces a closed loop around the target's posed box, with an ink trail drawn under
 * it. Three hatch strokes then cross the loop. The loop lifts off the target and is carried in to a
 * small page in front of the user's chest, its right axis turning toward {@code dir} on the way, and
 * ends in a gold flash with chimes.</p>
 *
 * <p>Timeline on the move's scaled beat (nominal 54t): gather over the first ~8, trace the loop
 * ~8–28, hatch at ~28, 31 and 34, lift at ~36, taken at the chest by ~47.</p>
 */
final class SketchFx extends AbstractMoveFx {

    // ---- Palette --------------------------------------------------------------------------
    private static final int INK = 0xFF2A2318;        // deep sepia ink — the dark trail + ink puffs
    private static final int CREAM = 0xFFFFE6B4;      // warm cream — the line + soft glows
    private static final int NOTE_GOLD = 0xFFF2A83C;  // the gold of the hatch sparks and the take
    private static final int GOLD_DEEP = 0xFF8C4A12;  // the take's dust bloom
    private static final int WHITE = 0xFFFFFFFF;

    // ---- Timeline (nominal ticks on a 54t duration; every beat scales from these) --------
    private static final int NOMINAL = 54;
    private static final int LOOK_N = 8;     // the gather ramps up over this
    private static final int TRACE_N = 8;    // the line starts to draw
    private static final int OUTLINE_N = 28; // the line has closed the loop
    private static final int[] HATCH_N = {28, 31, 34}; // three hatch strokes
    private static final int LIFT_N = 36;    // the page starts moving to the chest
    private static final int TAKE_N = 47;    // carried in to the chest + the flash

    // ---- Geometry -------------------------------------------------------------------------
    private static final int LOOP_POINTS = 40;   // segments around the closed loop
    private static final double CLEAR = 1.08;    // the loop sits just outside the hitbox
    /** Angle, in radians, by which the loop's right axis turns toward {@code dir} over the carry. */
    private static final double PAGE_TURN = Math.PI;
    /**
     * Chest page radius as a fraction of the smaller of the victim's half-width and half the
     * user's span.
     */
    private static final double PAGE_SHRINK = 0.34;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- Per-instance state ---------------------------------------------------------------
    private final int lookEnd;
    private final int traceTick, outlineTick;
    private final int[] hatchTick = new int[HATCH_N.length];
    private final int liftTick, takeTick;
    private int nextScratch;
    private boolean lifted;
    private boolean taken;
    private float takeFlash;
    private Vec3 takenAt;

    // ---- Per-frame caches of the posed boxes and their sizes ------------------------------
    /** The frame the caches below are loaded for; {@code t} != this re-reads the posed state. */
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoWide, memoTall;
    private AABB memoUser;
    private double memoSpan;

    SketchFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // At least 3 ticks, so the gather ramp in onTick never divides by a tiny or zero lookEnd.
        lookEnd = Math.max(3, beat(LOOK_N));
        traceTick = Math.max(lookEnd, beat(TRACE_N));
        // The loop always gets at least 8 ticks to draw, even when scaling would squeeze OUTLINE_N
        // onto TRACE_N.
        outlineTick = Math.max(traceTick + 8, beat(OUTLINE_N));
        for (int i = 0; i < HATCH_N.length; i++) {
            // Adding i keeps the three hatch ticks distinct and in order when short durations
            // collapse their scaled beats onto the same tick.
            hatchTick[i] = Math.max(outlineTick + i, beat(HATCH_N[i]));
        }
        // The lift waits until at least one tick after the last hatch stroke lands.
        liftTick = Math.max(hatchTick[HATCH_N.length - 1] + 1, beat(LIFT_N));
        // A few ticks of carry before the take, and the take ends at least 4 ticks before the effect does.
        takeTick = Math.min(duration - 4, Math.max(liftTick + 6, beat(TAKE_N)));
        // The first scratch sound may play on the first trace tick.
        nextScratch = traceTick;
    }

    /** A nominal tick scaled from the 54-tick timeline to this duration, floored at 1. */
    private int beat(int nominal) {
        // Integer multiply before the float divide: beat(28) at duration 27 gives round(756 / 54f)
        // = 14, and at duration 100 gives round(2800 / 54f) = 52.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    /** Smoothstep ease-in-out, so the page accelerates off the target and settles into the chest. */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    /**
     * Loads the posed target and user boxes and their derived sizes for frame {@code t}, once per
     * distinct {@code t}; the accessors below read these caches.
     */
    private void frameAt(float t) {
        // Every caller asks for the same t many times per frame, so this skips recomputing the
        // posed boxes; NaN as the start value never equals any t, so the first call always loads.
        if (t == memoT) {
            return;
        }
        memoT = t;
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : targetBox;
        // Half the larger horizontal size, pushed out by CLEAR; a 0.6-wide box gives 0.6 * 0.5 *
        // 1.08 = 0.324, and the 0.3 floor keeps tiny targets from collapsing the loop.
        memoWide = Math.max(0.3, Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5 * CLEAR);
        memoTall = Math.max(0.3, memoBox.getYsize() * 0.5 * CLEAR);
        memoUser = posedUserBox();
        // Without a user box the span falls back to 1, so pageRadius still has a finite bound.
        memoSpan = memoUser != null ? Math.max(memoUser.getYsize(),
                Math.max(memoUser.getXsize(), memoUser.getZsize())) : 1.0;
    }

    /** The target's posed box, falling back to the plain target box (cached per frame). */
    private AABB victimBox(float t) {
        frameAt(t);
        return memoBox;
    }

    private double victimWide(float t) { frameAt(t); return memoWide; }
    private double victimTall(float t) { frameAt(t); return memoTall; }

    /** The user's largest box extent (cached per frame), or 1 without a box. */
    private double userSpan(float t) { frameAt(t); return memoSpan; }

    /**
     * A point at the user's chest height, pushed along {@link #dir} past the user's footprint and a
     * bit more than the page radius, so the page sits in front of the body. Falls back to
     * {@link #source} when the user's box isn't available.
     */
    private Vec3 chestFront(float t) {
        frameAt(t);
        AABB b = memoUser;
        // 0.62 of the box height from its bottom is taken as chest height.
        Vec3 c = b != null ? new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.62, b.getCenter().z)
                : source;
        // Pushing past half the footprint plus 1.1 page radii keeps the page out in front of the
        // body rather than inside it.
        double out = (b != null ? Math.max(b.getXsize(), b.getZsize()) * 0.5 : 0.4)
                + pageRadius(t) * 1.1;
        return c.add(dir.scale(out));
    }

    /** The page's radius at the chest, bounded by both the victim's width and the user's span. */
    private float pageRadius(float t) {
        // With a 0.324 victim half-width and a user span of 1.8, the radius is min(0.324, 0.9) *
        // 0.34 ≈ 0.11.
        return (float) (Math.min(victimWide(t), userSpan(t) * 0.5) * PAGE_SHRINK);
    }

    /** 0 while it lies on the target, 1 once it reaches the user's chest. */
    private float carried(float t) {
        if (t < liftTick) {
            return 0f;
        }
        // The max(1, …) keeps the division finite if takeTick is not after liftTick; then the ease
        // jumps straight to 1.
        return ease((t - liftTick) / Math.max(1f, takeTick - liftTick));
    }

    /** 0 → 1 as the line strokes the full closed loop. */
    private float drawn(float t) {
        // Same guard as carried: the 1-tick floor avoids division by zero when the trace window is
        // empty.
        return clamp01((t - traceTick) / Math.max(1f, outlineTick - traceTick));
    }

    // ---- The loop plane -------------------------------------------------------------------

    /** Horizontal axis perpendicular to {@code dir}, with a fixed fallback when {@code dir} is vertical. */
    private Vec3 baseRight() {
        Vec3 r = UP.cross(dir);
        // When dir is straight up or down, the cross product with UP vanishes, so a fixed world X
        // axis is used instead.
        return r.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : r.normalize();
    }

    private Vec3 baseUp() {
        Vec3 u = dir.cross(baseRight());
        // Falls back to world up if dir and the right axis are parallel.
        return u.lengthSqr() > 1.0E-6 ? u.normalize() : UP;
    }

    /**
     * The loop plane's right axis: {@link #baseRight} until the carry starts, then turned toward
     * {@link #dir} by {@link #carried} times {@link #PAGE_TURN}.
     */
    private Vec3 planeRight(float t) {
        double turn = carried(t) * PAGE_TURN;
        // A rotation in the plane of baseRight and dir; at the full PAGE_TURN of PI, cos = -1 and
        // sin = 0, so the right axis ends flipped.
        return baseRight().scale(Math.cos(turn)).add(dir.scale(Math.sin(turn)));
    }

    /** The loop plane's up axis; it stays fixed while the right axis turns. */
    private Vec3 planeUp(float t) {
        return baseUp();
    }

    // ---- The page itself ------------------------------------------------------------------

    /**
     * A point on the loop at angle {@code theta} at time {@code t}. The centre moves from the
     * victim box's centre to {@link #chestFront} by {@link #carried}; the radii blend from the
     * victim's half-width and half-height to {@link #pageRadius} across and 1.25 times that up.
     */
    private Vec3 loopAt(double theta, float t) {
        float k = carried(t);
        Vec3 c = victimBox(t).getCenter().lerp(chestFront(t), k);
        // At k = 0 the loop hugs the victim box; at k = 1 it is the small chest page, taller than
        // wide by 1.25.
        double w = victimWide(t) * (1f - k) + pageRadius(t) * k;
        double h = victimTall(t) * (1f - k) + pageRadius(t) * 1.25 * k;
        return c.add(planeRight(t).scale(Math.cos(theta) * w))
                .add(planeUp(t).scale(Math.sin(theta) * h));
    }

    /** One end of hatch stroke {@code i}: a point on the loop, the far end diametrically opposite. */
    private Vec3 hatchEnd(int i, boolean far, float t) {
        // Strokes start at 45°, 84.6° and 124.2° (PI/4 plus 0.22·PI steps), so the chords cross
        // the loop at spread angles.
        double a = Math.PI / 4 + i * Math.PI * 0.22;
        return loopAt(far ? a + Math.PI : a, t);
    }

    /** 1 → 0 over 10 ticks after a stroke lands. */
    private float hatchLife(int i, float t) {
        // At 5 ticks after the landing tick, life is 0.5.
        return clamp01(1f - (t - hatchTick[i]) / 10f);
    }

    @Override
    protected void onTick() {
        // Loads the caches for this tick before any geometry is read, so every phase below sees
        // the same posed boxes.
        frameAt(age);
        // Decays the flash by 16% a tick; after 10 ticks it is about 0.17 of the start value.
        takeFlash *= 0.84f;

        if (age == 1) {
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.35F, 1.55F);
        }
        if (age <= takeTick) {
            // The ramp fills over lookEnd ticks and then holds at 1 until the take.
            gatherSelf(Math.min(1f, (float) age / lookEnd));  // held until the page is taken
        }
        if (age == traceTick) {
            sound(targetCenter, SoundEvents.INK_SAC_USE, 0.6F, 1.05F);  // the nib touches down
        }

        // PHASE 1 — trace. The nib runs along the loop, shedding sparks, ink puffs and scratch sounds.
        if (age >= traceTick && age < outlineTick) {
            pressTarget(0.25F);
            // drawn maps the trace window onto a full turn, so the nib reaches 2·PI as the loop
            // closes.
            Vec3 nib = loopAt(drawn(age) * Math.PI * 2, age);
            for (int i = 0; i < 2; i++) {
                mote(nib.add(jitter(0.06 * scale)), jitter(0.018), 8 + rnd.nextInt(5), 0.045F * scale,
                        CREAM, WHITE, 0F, 0.93F);  // warm graphite dust caught in the line
            }
            if (age % 3 == 0) {
                puff(nib, new Vec3(0, -0.02, 0).add(jitter(0.012)), 34 + rnd.nextInt(14), 0.085F * scale,
                        0.004F, INK, 0.55F, 0.0075F, 0.97F);  // ink drifting down from the nib
            }
            // Throttles the scratch sound to at most once every 3 ticks.
            if (age >= nextScratch) {
                sound(nib, SoundEvents.CALCITE_HIT, 0.22F, 1.25F + rnd.nextFloat() * 0.35F);
                nextScratch = age + 3;
            }
        }

        // PHASE 2 — hatch. Each stroke lands with sounds, sparks and ink along its length.
        for (int i = 0; i < hatchTick.length; i++) {
            if (age == hatchTick[i]) {
                sound(targetCenter, SoundEvents.INK_SAC_USE, 0.45F, 1.2F + i * 0.14F);
                sound(targetCenter, SoundEvents.CALCITE_HIT, 0.3F, 1.5F);
                Vec3 a = hatchEnd(i, false, age), b = hatchEnd(i, true, age);
                for (int k = 0; k < 5; k++) {
                    double s = rnd.nextDouble();
                    Vec3 at = a.lerp(b, s);
                    mote(at.add(jitter(0.05 * scale)), jitter(0.03), 10 + rnd.nextInt(6), 0.045F * scale,
                            CREAM, NOTE_GOLD, 0F, 0.94F);
                    puff(at, new Vec3(0, -0.015, 0).add(jitter(0.01)), 30 + rnd.nextInt(12), 0.07F * scale,
                            0.004F, INK, 0.45F, 0.007F, 0.97F);
                }
            }
        }

        // PHASE 3 — lift. The drawn page leaves the target for the user.
        if (!lifted && age >= liftTick) {
            lifted = true;
            sound(targetCenter, SoundEvents.WOOL_HIT, 0.55F, 1.15F);
            sound(targetCenter, SoundEvents.WOOL_PLACE, 0.45F, 1.3F);
        }
        // Carry motes leave the loop heading toward the chest.
        if (age > liftTick && age < takeTick && age % 2 == 0) {
            Vec3 at = loopAt(rnd.nextDouble() * Math.PI * 2, age);
            mote(at, chestFront(age).subtract(at).normalize().scale(0.05 + rnd.nextDouble() * 0.04),
                    12 + rnd.nextInt(6), 0.04F * scale, CREAM, NOTE_GOLD, 0F, 0.95F);
        }

        // PHASE 4 — taken. The page arrives at the chest: chimes and a burst of motes.
        if (!taken && age >= takeTick) {
            taken = true;
            takeFlash = 1f;
            takenAt = chestFront(age);
            sound(takenAt, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.75F, 1.1F);
            sound(takenAt, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55F, 1.35F);
            sound(takenAt, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45F, 1.25F);
            for (int i = 0; i < 20; i++) {
                // Normalising a random jitter gives a random outward direction for the burst.
                Vec3 out = jitter(1.0).normalize();
                mote(takenAt.add(out.scale(pageRadius(age) * 0.5)), out.scale(0.05 + rnd.nextDouble() * 0.07),
                        14 + rnd.nextInt(8), 0.05F * scale, rnd.nextBoolean() ? NOTE_GOLD : CREAM, WHITE, 0F, 0.94F);
            }
        }
    }

    // ---- Rendering ------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawEdge(buffer, cam, camLeft, camUp, t);
        drawHatchEdges(buffer, cam, camLeft, camUp, t);
        drawNib(buffer, cam, camLeft, camUp, t);
        drawTake(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The ink under the line: the drawn part of the loop and the live hatch strokes as sepia
     * segments, following the same {@link #loopAt} as the core line and fading with it.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // After the take, the ink is hidden once the flash has nearly decayed, so the page does
        // not linger at the chest.
        if (taken && takeFlash <= 0.05f) {
            return;
        }
        float end = drawn(t);
        if (end <= 0.01f) {
            return;  // nothing drawn yet
        }
        // Ink fades from 0.85 to 0.3 over the carry and then follows the flash after the take.
        float a = (0.85f - 0.55f * carried(t)) * fade * (taken ? takeFlash : 1f);
        if (a <= 0.02f) {
            return;
        }
        // Wider than the core line, narrowing as the page is carried.
        float w = (0.085f + 0.02f * (1f - carried(t))) * scale;
        Vec3 prev = loopAt(0, t);
        for (int i = 1; i <= LOOP_POINTS; i++) {
            double s = i / (double) LOOP_POINTS;
            // Segments stop at the drawn fraction: with end at 0.5, only the first 20 of 40
            // segments are drawn.
            if (s > end) {
                break;
            }
            Vec3 at = loopAt(s * Math.PI * 2, t);
            FxGeometry.segment(fog, cam, camLeft, camUp, prev, at, w, INK, a);
            prev = at;
        }
        for (int i = 0; i < hatchTick.length; i++) {
            float life = hatchLife(i, t);
            // The t check matters because hatchLife clamps to 1 before the stroke lands, which
            // would otherwise show it early.
            if (life <= 0.02f || t < hatchTick[i]) {
                continue;
            }
            FxGeometry.segment(fog, cam, camLeft, camUp, hatchEnd(i, false, t), hatchEnd(i, true, t),
                    w * 0.8f, INK, a * life);
        }
    }

    /** The drawn part of the loop, shifting from cream to gold as the page is carried. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float end = drawn(t);
        if (end <= 0.01f || (taken && takeFlash <= 0.05f)) {
            return;
        }
        // The line fades from 0.55 to 0.3 alpha during the carry and then follows the flash after
        // the take.
        float a = (0.55f - 0.25f * carried(t)) * fade * (taken ? takeFlash : 1f);
        if (a <= 0.02f) {
            return;
        }
        Vec3 prev = loopAt(0, t);
        for (int i = 1; i <= LOOP_POINTS; i++) {
            double s = i / (double) LOOP_POINTS;
            if (s > end) {
                break;
            }
            Vec3 at = loopAt(s * Math.PI * 2, t);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, 0.035F * scale,
                    FxGeometry.lerpColor(CREAM, NOTE_GOLD, carried(t)), a);
            prev = at;
        }
    }

    /** The three hatch strokes, each a chord across the loop that fades after it lands. */
    private void drawHatchEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < hatchTick.length; i++) {
            float life = hatchLife(i, t);
            if (life <= 0.02f || t < hatchTick[i]) {
                continue;
            }
            float a = 0.6f * life * fade;
            FxGeometry.segment(buffer, cam, camLeft, camUp, hatchEnd(i, false, t), hatchEnd(i, true, t),
                    0.045F * scale, CREAM, a);
        }
    }

    /**
     * The pencil's nib — a white spark with a small star burst at the leading end of the line,
     * shown only while the loop is being traced.
     */
    private void drawNib(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The nib is shown only in the trace window, matching phase 1 in onTick.
        if (t < traceTick || t >= outlineTick) {
            return;
        }
        Vec3 at = loopAt(drawn(t) * Math.PI * 2, t);
        float a = 0.85f * fade;
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.09F * scale, WHITE, CREAM, a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.16F * scale, 0.04F * scale,
                4, CREAM, WHITE, 0.35f * a, t * 0.25f);
    }

    /**
     * The take — two rings widening around {@code dir}, a six-point star burst and a gold dust
     * puff at the chest, all decaying with {@link #takeFlash}.
     */
    private void drawTake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // takenAt is null until the take tick, so nothing draws before then.
        if (takeFlash <= 0.03f || takenAt == null) {
            return;
        }
        float k = takeFlash;
        // The outer ring grows from 0.4 to 2.3 page radii as the flash decays from 1 toward 0.
        float r = pageRadius(t) * (0.4f + 1.9f * (1 - k));
        FxGeometry.ringDir(buffer, cam, takenAt.x, takenAt.y, takenAt.z, dir, r,
                0.09F * scale, NOTE_GOLD, 0.55f * k * fade, 20);
        FxGeometry.ringDir(buffer, cam, takenAt.x, takenAt.y, takenAt.z, dir, r * 0.55f,
                0.04F * scale, CREAM, 0.45f * k * fade, 18);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, takenAt.x, takenAt.y, takenAt.z,
                0.34F * scale * k, 0.07F * scale, 6, NOTE_GOLD, WHITE, 0.4f * k * fade, t * 0.18f);
        FxGeometry.puff(buffer, cam, camLeft, camUp, takenAt.x, takenAt.y, takenAt.z,
                pageRadius(t) * 1.3F * k, NOTE_GOLD, GOLD_DEEP, 0.28f * k * fade, 12);
    }
}
