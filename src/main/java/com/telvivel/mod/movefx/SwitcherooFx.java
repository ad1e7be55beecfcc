/*
 * Plays a timed swap effect between a user and a target: a dark cord grows from a point in front
 * of the user to a point on the target, draws taut, sends two swells from its ends to its middle,
 * flashes and strikes there, then shows each side's knot resting at the other side's pocket. The
 * constructor scales a 44-tick nominal schedule to the real duration, and `onTick` and both render
 * passes branch on the same phase ticks. `onTick` fires one-shot events by `age`, freezes the cord
 * ends at `cordEnd`, re-measures the user each tick and decays `passFlash`, which the renderers
 * then read with the partial tick `t`.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class SwitcherooFx extends AbstractMoveFx {

    private static final int INK = 0xFF0B0710;
    private static final int MURK = 0xFF1C1226;
    private static final int VIOLET = 0xFF6E2BD9;
    private static final int PALE = 0xFFE3C8FF;
    private static final int FLASH = 0xFFFFFFFF;

    private static final int NOMINAL = 44;
    private static final int N_VEIL_END = 10;
    private static final int N_CORD_END = 18;
    private static final int N_PASS = 25;
    private static final int N_SETTLE = 32;
    private static final int N_END = 44;

    private static final double POCKET_SEAT = 0.58;
    private static final double POCKET_CLEAR = 0.10;

    private static final int CORD_JOINTS = 18;
    private static final double CORD_SAG = 0.13;
    private static final float CORD_SHEATH = 0.085f;
    private static final float CORD_THREAD = 0.032f;

    private static final double KNOT_SHARE = 0.11;
    private static final double KNOT_SPIN = 0.10;
    private static final int KNOT_SIDES = 9;
    private static final int KNOT_RINGS = 2;

    private static final int VEIL_PER_TICK = 3;
    private static final double VEIL_SPREAD = 0.28;

    private static final float RING_TICKS = 6f;
    private static final int RING_LAG = 4;
    private static final int RING_SEGS = 18;

    private final int veilEnd;
    private final int cordEnd;
    private final int passTick;
    private final int settleTick;
    private final int endTick;
    private Vec3 heldUser;
    private Vec3 heldTarget;
    private float sizeFromUser;
    private float sizeFromTarget;

    private double userSpan = 1.0;
    private float passFlash;
    private boolean opened;
    private boolean corded;
    private boolean passed;

    /**
     * Each phase tick is forced at least three ticks after the one before, so short durations keep
     * every phase visible. For duration 22 it gives veil 5, cord 9, pass 13, settle 16, end 21.
     * End is also capped at duration minus one.
     */
    SwitcherooFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        veilEnd = Math.max(3, beat(N_VEIL_END));
        cordEnd = Math.max(veilEnd + 3, beat(N_CORD_END));
        passTick = Math.max(cordEnd + 3, beat(N_PASS));
        settleTick = Math.max(passTick + 3, beat(N_SETTLE));
        endTick = Math.max(settleTick + 2, Math.min(duration - 1, beat(N_END)));
    }

    /**
     * Maps a tick on the 44-tick schedule onto the real duration, rounded and never below 1. For
     * duration 22, `beat(25)` is round(12.5) = 13.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    /**
     * Smoothstep on the clamped input, so inputs outside 0..1 hold at 0 or 1; `ease(0.5)` is 0.5.
     */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /**
     * Largest side of the posed user box, floored at 0.1. If no box is available, the previous
     * value is kept, starting from 1.0.
     */
    private void measure() {
        AABB box = posedUserBox();
        if (box != null) {
            userSpan = Math.max(0.1, Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())));
        }
    }

    /**
     * Horizontal part of `dir`, with +X as fallback when `dir` is nearly vertical, so the
     * normalize never acts on a zero vector.
     */
    private Vec3 flat() {
        Vec3 flatDir = new Vec3(dir.x, 0, dir.z);
        if (flatDir.lengthSqr() < 1.0e-6) {
            return new Vec3(1, 0, 0);
        }
        return flatDir.normalize();
    }

    /**
     * Seats the pocket at 58% of box height and pushes it out along `flat()` past half the wider
     * horizontal side plus a margin of 10% of the span.
     */
    private Vec3 chestFront() {
        AABB box = posedUserBox();
        if (box == null) {
            return source.add(flat().scale(0.35));
        }
        Vec3 center = box.getCenter();
        double out = Math.max(box.getXsize(), box.getZsize()) * 0.5 + userSpan * POCKET_CLEAR;
        return new Vec3(center.x, box.minY + box.getYsize() * POCKET_SEAT, center.z).add(flat().scale(out));
    }

    private Vec3 userPocket() {
        return mainHand(chestFront());
    }

    /**
     * Same seat rule as the user pocket, but offset the opposite way along `flat()`. It uses the
     * unposed `targetBox` when the move missed or no posed box exists.
     */
    private Vec3 targetPocket() {
        AABB posed = posedTargetBox();
        AABB box = (missed || posed == null) ? targetBox : posed;
        Vec3 center = box.getCenter();
        double out = Math.max(box.getXsize(), box.getZsize()) * 0.5 + targetSpan() * POCKET_CLEAR;
        return new Vec3(center.x, box.minY + box.getYsize() * POCKET_SEAT, center.z).subtract(flat().scale(out));
    }

    private double targetSpan() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        return Math.max(0.1, Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())));
    }

    /**
     * Before the cord is fixed at `cordEnd`, the ends follow the live pockets. Afterwards they
     * stay at the positions captured then.
     */
    private Vec3 userEnd() {
        return heldUser == null ? userPocket() : heldUser;
    }

    private Vec3 targetEnd() {
        return heldTarget == null ? targetPocket() : heldTarget;
    }

    /**
     * Grows the cord from tick 1 to `cordEnd`. With `cordEnd` 9, t = 5 gives ease(4/8) = 0.5.
     */
    private float reach(float t) {
        if (t <= 1f) {
            return 0f;
        }
        return ease((t - 1f) / Math.max(1, cordEnd - 1));
    }

    /**
     * Tightening progress from `cordEnd` to `passTick`; it lowers the sag and raises the cord
     * alpha.
     */
    private float taut(float t) {
        if (t <= cordEnd) {
            return 0f;
        }
        return ease((t - cordEnd) / Math.max(1, passTick - cordEnd));
    }

    /**
     * The sag follows a sine over u, deepest at the middle, at 13% of the end-to-end distance, and
     * shrinks to a quarter when fully taut. With ends 4 apart, the middle hangs 0.52 below the
     * straight line when slack and 0.13 when taut.
     */
    private Vec3 cordPoint(float t, double u) {
        Vec3 userAt = userEnd();
        Vec3 targetAt = targetEnd();
        Vec3 at = userAt.lerp(targetAt, u);
        double sag = Math.sin(u * Math.PI) * userAt.distanceTo(targetAt) * CORD_SAG * (1.0 - taut(t) * 0.75);
        return at.subtract(0, sag, 0);
    }

    /**
     * Returns `CORD_JOINTS + 1` points spaced evenly between the cord fractions `from` and `to`.
     */
    private Vec3[] cordPath(float t, double from, double to) {
        Vec3[] pts = new Vec3[CORD_JOINTS + 1];
        for (int i = 0; i <= CORD_JOINTS; i++) {
            pts[i] = cordPoint(t, from + (to - from) * (i / (double) CORD_JOINTS));
        }
        return pts;
    }

    /**
     * Swell travel over the same window as `taut`. At 0 the swells sit at the cord ends, and at 1
     * both reach the middle.
     */
    private float run(float t) {
        if (t <= cordEnd) {
            return 0f;
        }
        return ease((t - cordEnd) / Math.max(1, passTick - cordEnd));
    }

    /**
     * Ring close-in progress over six ticks from `settleTick`, with the target's ring starting
     * `RING_LAG` ticks later.
     */
    private float closing(float t, boolean mark) {
        float from = settleTick + (mark ? RING_LAG : 0);
        return clamp01((t - from) / RING_TICKS);
    }

    /**
     * The base sizes are captured on the first tick, so later changes in span only affect them
     * through `scale`.
     */
    private float knotSize(boolean fromUser) {
        return (fromUser ? sizeFromUser : sizeFromTarget) * scale;
    }

    @Override
    protected void onTick() {
        // Runs before the first-tick block so that `sizeFromUser` uses the measured span rather
        // than the default 1.0.
        measure();

        if (!opened) {
            opened = true;
            sizeFromUser = (float) (userSpan * KNOT_SHARE);
            sizeFromTarget = (float) (targetSpan() * KNOT_SHARE);
            sound(source, SoundEvents.WOOL_PLACE, 0.30f, 0.80f);
            sound(source, SoundEvents.SCULK_CLICKING, 0.22f, 0.70f);
            sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.26f, 0.65f);
        }

        // During the veil phase, each tick scatters ink puffs at random points along the ground
        // between the caster and the target. They are spread sideways by up to 28% of that
        // distance and drift forward along `flat()`.
        if (age <= veilEnd) {
            Vec3 casterPt = casterGround();
            Vec3 groundPt = ground();
            for (int i = 0; i < VEIL_PER_TICK; i++) {
                double u = rnd.nextDouble();
                double x = casterPt.x + (groundPt.x - casterPt.x) * u;
                double z = casterPt.z + (groundPt.z - casterPt.z) * u;
                double spread = casterPt.distanceTo(groundPt) * VEIL_SPREAD;
                Vec3 side = new Vec3(-flat().z, 0, flat().x).scale((rnd.nextDouble() - 0.5) * 2.0 * spread);
                Vec3 at = groundAt(x + side.x, z + side.z);
                puff(at.add(0, 0.06, 0),
                        flat().scale(0.010 + rnd.nextDouble() * 0.012).add(0, 0.006, 0),
                        26 + rnd.nextInt(14), 0.30f * scale, 0.045f, INK, 0.34f, 0.0008f, 0.94f);
            }
        }

        // Fixes both cord ends once, so from here on the cord, knots and sag use these positions
        // even if the entities move.
        if (age >= cordEnd && !corded) {
            corded = true;
            heldUser = userPocket();
            heldTarget = targetPocket();
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.42f, 1.20f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.28f, 0.70f);
        }

        // On even ticks while the cord grows, a mote marks its tip, placed at 95% of the current
        // reach.
        if (age > veilEnd && age < cordEnd && age % 2 == 0) {
            Vec3 at = cordPoint(age, reach(age) * 0.95);
            mote(at.add(jitter(userSpan * 0.05)), jitter(0.010),
                    10 + rnd.nextInt(6), 0.035f * scale, PALE, VIOLET, 0f, 0.93f);
        }

        // Between the cord locking and the pass, the user braces on every tick. On even ticks a
        // tone rises from pitch 0.9 to 1.6 with swell progress, and a mote follows each swell.
        if (age > cordEnd && age <= passTick) {
            braceSelf(0.45f);
            if (age % 2 == 0) {
                float k = run(age);
                sound(cordPoint(age, 0.5),
                        SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 0.90f + k * 0.70f);
                Vec3 at = cordPoint(age, 0.5 * k);
                mote(at, jitter(0.012), 8 + rnd.nextInt(5),
                        0.032f * scale, VIOLET, MURK, 0f, 0.92f);
                Vec3 bt = cordPoint(age, 1.0 - 0.5 * k);
                mote(bt, jitter(0.012), 8 + rnd.nextInt(5),
                        0.032f * scale, VIOLET, MURK, 0f, 0.92f);
            }
        }

        // Runs once on the first tick at or after `passTick`, even if ticks were skipped past it.
        if (age >= passTick && !passed) {
            passed = true;
            passFlash = 1.0f;
            strikeTarget(0.25f, React.SNAP);
            Vec3 mid = cordPoint(age, 0.5);
            sound(mid, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.65f);
            sound(mid, SoundEvents.ITEM_PICKUP, 0.55f, 0.85f);
            sound(mid, SoundEvents.GLASS_HIT, 0.34f, 1.75f);
            traumaNear(0.08f, 16);
            for (int i = 0; i < 20; i++) {
                // If the jitter comes out zero, normalizing gives a zero vector, so the burst
                // direction falls back to `flat()`.
                Vec3 out = jitter(1.0).normalize();
                if (out.lengthSqr() < 1.0e-6) {
                    out = flat();
                }
                mote(mid.add(jitter(userSpan * 0.10)),
                        out.scale(0.055 + rnd.nextDouble() * 0.070).add(0, 0.020, 0),
                        18 + rnd.nextInt(12), 0.042f * scale, PALE, VIOLET, 0.006f, 0.93f);
            }
        }

        if (age == settleTick) {
            sound(source, SoundEvents.NOTE_BLOCK_BASS.value(), 0.30f, 0.75f);
        }
        if (age == settleTick + RING_LAG) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.26f, 0.60f);
            sound(targetCenter, SoundEvents.SCULK_CLICKING, 0.20f, 0.85f);
        }

        // After settling, every fourth tick drifts a mote up from each pocket. The jitter radius
        // uses the knot now resting there, which is the other side's knot.
        if (age > settleTick && age % 4 == 0) {
            mote(userPocket().add(jitter(knotSize(false) * 1.4f)), new Vec3(0, 0.010, 0),
                    12 + rnd.nextInt(6), 0.032f * scale, VIOLET, MURK, 0f, 0.95f);
            mote(targetPocket().add(jitter(knotSize(true) * 1.4f)), new Vec3(0, 0.010, 0),
                    12 + rnd.nextInt(6), 0.032f * scale, VIOLET, MURK, 0f, 0.95f);
        }

        if (age == endTick) {
            sound(source, SoundEvents.WOOL_PLACE, 0.24f, 0.70f);
        }

        // Decays geometrically and also on the pass tick itself. About 18 decays bring it under
        // the 0.03 cutoff that `drawPass` uses.
        passFlash *= 0.82f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawThread(buffer, cam, camLeft, camUp, t);
        drawKnotRims(buffer, cam, t);
        drawPass(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The thread is hidden from `passTick` on. Its alpha rises from 0.45 to 0.85 as it tightens.
     */
    private void drawThread(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t >= passTick) {
            return;
        }
        float grown = t < cordEnd ? reach(t) : 1f;
        if (grown <= 0.03f) {
            return;
        }

        float alpha = (0.45f + 0.40f * taut(t)) * fade;
        Vec3[] pts = cordPath(t, 0, grown);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                CORD_THREAD * scale, CORD_THREAD * scale, VIOLET, PALE, alpha, alpha * 0.70f);

        float k = run(t);
        if (k > 0.02f) {
            drawSwell(buffer, cam, camLeft, camUp, t, 0.5 * k, knotSize(true), k);
            drawSwell(buffer, cam, camLeft, camUp, t, 1.0 - 0.5 * k, knotSize(false), k);
        }
    }

    /**
     * A short ribbon spans ±0.045 of cord length around u, clamped to the cord's ends, with a
     * spark at its center. Both scale their alpha by swell progress k.
     */
    private void drawSwell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t, double u, float size, float k) {
        float alpha = 0.85f * k * fade;
        if (alpha <= 0.02f) {
            return;
        }

        double half = 0.045;
        Vec3[] pts = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            double uu = Math.max(0.0, Math.min(1.0, u - half + half * 2.0 * (i / 4.0)));
            pts[i] = cordPoint(t, uu);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                size * 0.50f, size * 0.50f, PALE, VIOLET, alpha * 0.40f, alpha * 0.40f);
        Vec3 at = cordPoint(t, u);
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                size * 0.70f, PALE, VIOLET, alpha);
    }

    /**
     * Held rims fade in over the three ticks before `cordEnd` and out over the three after. With
     * `cordEnd` 9 they are absent at t = 6, full at 9 and gone at 12.
     */
    private void drawKnotRims(VertexConsumer buffer, Vec3 cam, float t) {
        float held = heldAlpha(t);
        if (held > 0.02f) {
            rim(buffer, cam, userEnd(), knotSize(true), t, held);
            rim(buffer, cam, targetEnd(), knotSize(false), t, held);
        }

        float home = homeAlpha(t);
        if (home <= 0.02f) {
            return;
        }

        Vec3 atUser = userPocket();
        Vec3 atMark = targetPocket();

        // After the pass each pocket carries the other side's knot.
        rim(buffer, cam, atUser, knotSize(false), t, home);
        rim(buffer, cam, atMark, knotSize(true), t, home);

        // The closing rings draw only while progress is strictly between 0 and 1, so each appears
        // for its six-tick window and then stops.
        float ru = closing(t, false);
        if (ru > 0f && ru < 1f) {
            ringOnto(buffer, cam, atUser, knotSize(false), t, ru);
        }
        float rm = closing(t, true);
        if (rm > 0f && rm < 1f) {
            ringOnto(buffer, cam, atMark, knotSize(true), t, rm);
        }
    }

    private void rim(VertexConsumer buffer, Vec3 cam, Vec3 at, float r, float t, float alpha) {
        Vec3 axis = knotAxis(t);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis,
                r * 1.18f, r * 0.30f, VIOLET, 0.80f * alpha * fade, 12);
    }

    /**
     * The ring radius shrinks from 3.4r to 1.2r as k goes from 0 to 1, while its alpha fades to
     * zero.
     */
    private void ringOnto(VertexConsumer buffer, Vec3 cam, Vec3 at, float r, float t, float k) {
        float rr = r * (3.4f - 2.2f * k);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, knotAxis(t),
                rr, 0.05f * scale, PALE, 0.50f * (1f - k) * fade, RING_SEGS);
    }

    /**
     * As `passFlash` decays, the ring widens from 0.25 to 1.65 of the user span and the star burst
     * shrinks. The two cord halves retract from the middle toward their ends, each tapering to a
     * thin inner tip.
     */
    private void drawPass(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (passFlash <= 0.03f) {
            return;
        }
        Vec3 mid = cordPoint(t, 0.5);

        float open = 1f - passFlash;
        FxGeometry.ringDir(buffer, cam, mid.x, mid.y, mid.z, flat(),
                (float) (userSpan * (0.25 + open * 1.40)), 0.09f * scale, FLASH,
                0.55f * passFlash * fade, 18);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                (float) (userSpan * 0.42) * passFlash, 0.060f * scale, 6,
                PALE, FLASH, 0.40f * passFlash * fade, t * 0.30f);

        double half = 0.5 * passFlash;
        Vec3[] left = cordPath(t, 0, half);
        Vec3[] right = cordPath(t, 1.0 - half, 1.0);
        float edgeAlpha = 0.45f * passFlash * fade;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, left,
                CORD_THREAD * scale, 0.010f, VIOLET, FLASH, edgeAlpha, 0f);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, right,
                0.010f, CORD_THREAD * scale, FLASH, VIOLET, 0f, edgeAlpha);
    }

    private float heldAlpha(float t) {
        if (t >= passTick) {
            return 0f;
        }
        // The `up` term ramps over the three ticks before `cordEnd`, and the `gone` term removes
        // the rim linearly over the three ticks after it.
        float up = ease((t - (cordEnd - 3)) / 3f);
        float gone = clamp01((t - cordEnd) / 3f);
        return up * (1f - gone);
    }

    private float homeAlpha(float t) {
        // Starts three ticks after the pass, ramps in over four ticks, and eases out over the four
        // ticks after `endTick`.
        return ease((t - (passTick + 3)) / 4f) * (1f - ease((t - endTick) / 4f));
    }

    /**
     * The axis stays near vertical and tilts about 19 degrees (atan 0.35) toward a direction that
     * turns 0.1 radians per tick.
     */
    private Vec3 knotAxis(float t) {
        double spin = t * KNOT_SPIN;
        return new Vec3(Math.sin(spin) * 0.35, 1.0, Math.cos(spin) * 0.35).normalize();
    }

    /**
     * Uses the same visibility windows as `renderCore`: the sheath grows with the thread, and the
     * knots swap pockets after the pass. Here they are drawn in the fog buffer as dark solids.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < passTick) {
            float grown = t < cordEnd ? reach(t) : 1f;
            if (grown > 0.03f) {
                Vec3[] pts = cordPath(t, 0, grown);
                float alpha = (0.55f + 0.25f * taut(t)) * fade;
                // One cylinder is drawn per pair of adjacent path points, which gives
                // `CORD_JOINTS` segments.
                for (int i = 0; i + 1 < pts.length; i++) {
                    FxGeometry.cylinder(fog, cam, pts[i], pts[i + 1],
                            CORD_SHEATH * scale, CORD_SHEATH * scale, 6,
                            INK, MURK, alpha, alpha);
                }
            }
        }

        float held = heldAlpha(t);
        if (held > 0.02f) {
            knot(fog, cam, userEnd(), knotSize(true), t, held);
            knot(fog, cam, targetEnd(), knotSize(false), t, held);
        }

        float home = homeAlpha(t);
        if (home > 0.02f) {
            knot(fog, cam, userPocket(), knotSize(false), t, home);
            knot(fog, cam, targetPocket(), knotSize(true), t, home);
        }
    }

    /**
     * Skips knots that are nearly invisible or tiny. Otherwise it draws a band about the spinning
     * axis over latitudes from -π/2 to π/2.
     */
    private void knot(VertexConsumer fog, Vec3 cam, Vec3 at, float r, float t, float alpha) {
        if (alpha <= 0.02f || r <= 0.01f) {
            return;
        }
        FxGeometry.sphereBand(fog, cam, at, knotAxis(t), r, -(float) Math.PI / 2f, (float) Math.PI / 2f,
                KNOT_RINGS, KNOT_SIDES, INK, MURK, 0.85f * alpha * fade, 0.70f * alpha * fade);
    }
}
