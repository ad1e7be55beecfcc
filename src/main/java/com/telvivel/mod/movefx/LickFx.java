/*
 * Schedules a three-leg tongue stroke on a timeline written for 36 ticks and rescaled to the
 * actual duration by beat. tip is the single path both halves follow. onTick hits the target when
 * the tip reaches the foot and again at the top, shedding shine along the way. renderCore draws
 * the arched tongue out to the same tip, plus a fading trail up the body.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Lick: a long ghostly tongue unrolls from the user's mouth, curls up the target's body in one
 * slow wet stroke and snaps back, leaving a glistening violet trail that sparks with a
 * paralysing shiver.
 */
final class LickFx extends AbstractMoveFx {

    private static final int TONGUE = 0xFFB05AE0;
    private static final int TONGUE_PALE = 0xFFE6B8FF;
    private static final int GHOST = 0xFF6B3FA0;
    private static final int SHINE = 0xFFFFFFFF;
    private static final int SPARK = 0xFFFFF07A;

    /**
     * The phase ticks below are written against this nominal length and rescaled by beat.
     */
    private static final int NOMINAL = 36;
    private static final int REACH_END = 10;
    private static final int STROKE_END = 20;
    private static final int BACK_END = 26;
    private static final int POINTS = 9;

    private final int reachEnd;
    private final int strokeEnd;
    private final int backEnd;

    LickFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        contactMove();
        // The max guards keep the stroke at least 3 ticks and the return at least 2, so tip never
        // divides by zero. For duration 18 the phases end at 5, 10 and 13; for duration 6 at 2, 5
        // and 7.
        this.reachEnd = beat(REACH_END);
        this.strokeEnd = Math.max(reachEnd + 3, beat(STROKE_END));
        this.backEnd = Math.max(strokeEnd + 2, beat(BACK_END));
    }

    private int beat(int nominal) {
        // Rounds the nominal tick scaled by duration/36 and never returns less than 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /** The tongue's tip: out to the body's foot, up the front during the stroke, then home. */
    private Vec3 tip(float t) {
        // The stroke runs from 0.3 of the target box's height below the impact point to 0.35 above
        // it.
        Vec3 low = impactPoint.subtract(0, targetBox.getYsize() * 0.3, 0);
        Vec3 high = impactPoint.add(0, targetBox.getYsize() * 0.35, 0);
        // Leg one runs from mouth to low; reachEnd is at least 1, so this ratio is defined.
        if (t <= reachEnd) return mouth().lerp(low, clamp01(t / reachEnd));
        if (t <= strokeEnd) return low.lerp(high, clamp01((t - reachEnd) / (float) (strokeEnd - reachEnd)));
        return high.lerp(mouth(), clamp01((t - strokeEnd) / (float) (backEnd - strokeEnd)));
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            headbuttSelf(0f);
            sound(source, SoundEvents.SLIME_SQUISH, 0.7f, 0.7f);
        }
        if (age == reachEnd) {
            strikeTarget(0.5f, React.CONVULSE);
            sound(impactPoint, SoundEvents.HONEY_BLOCK_SLIDE, 0.9f, 0.8f);
            sound(impactPoint, SoundEvents.PHANTOM_AMBIENT, 0.4f, 1.6f);
        }
        // During the stroke, each tick drops a shine mote at the tip with a slight downward drift.
        if (age > reachEnd && age <= strokeEnd) {
            mote(tip(age), jitter(0.03).add(0, -0.02, 0), 14, 0.04f, SHINE, TONGUE_PALE, 0.01f, 0.95f);
        }
        if (age == strokeEnd) {
            strikeTarget(0.3f, 4f, React.CONVULSE);
            sound(impactPoint, SoundEvents.SLIME_JUMP, 0.6f, 1.3f);
        }
        // After the stroke, sparks appear every other tick until 8 ticks past backEnd, lasting
        // beyond the tongue itself.
        if (age > strokeEnd && age < backEnd + 8 && age % 2 == 0) {
            mote(onTargetBody(), jitter(0.06), 6, 0.04f, SPARK, TONGUE, 0f, 0.85f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (t < backEnd) {
            Vec3 from = mouth();
            Vec3 to = tip(t);
            // Crossing the tongue's direction with up gives a horizontal sideways axis; for a
            // straight vertical tongue it is zero, so the bow is dropped.
            Vec3 bow = to.subtract(from).cross(new Vec3(0, 1, 0));
            // The sideways sway swings through plus and minus 0.25 as sin(0.4 t) cycles.
            bow = bow.lengthSqr() > 1e-6 ? bow.normalize().scale(0.25 * Math.sin(t * 0.4)) : Vec3.ZERO;
            Vec3 prev = from;
            for (int i = 1; i <= POINTS; i++) {
                double k = i / (double) POINTS;
                // sin(k pi) is 0 at both ends and 1 midway, so mouth and tip stay put while the
                // middle bows sideways and lifts by up to 0.2.
                Vec3 p = from.lerp(to, k).add(bow.scale(Math.sin(k * Math.PI))).add(0, 0.2 * Math.sin(k * Math.PI), 0);
                // Tapers from 0.16 at the mouth to 0.10 at the tip, before scale.
                float w = (0.16f - 0.06f * (float) k) * scale;
                // Three passes per segment: a wide faint halo, the body, then a thin bright core.
                FxGeometry.segment(buffer, cam, left, up, prev, p, w * 1.6f, GHOST, 0.3f * fade);
                FxGeometry.segment(buffer, cam, left, up, prev, p, w, TONGUE, 0.8f * fade);
                FxGeometry.segment(buffer, cam, left, up, prev, p, w * 0.3f, TONGUE_PALE, 0.8f * fade);
                prev = p;
            }
        }
        if (t > reachEnd) {
            // The wet trail up the body, glistening and drying off.
            float dry = 1f - clamp01((t - strokeEnd) / 14f);
            Vec3 low = impactPoint.subtract(0, targetBox.getYsize() * 0.3, 0);
            // Clamping t to strokeEnd holds the trail's top at high once the tongue starts back.
            Vec3 top = tip(Math.min(t, strokeEnd));
            FxGeometry.segment(buffer, cam, left, up, low, top, 0.2f * scale, TONGUE_PALE, 0.35f * dry * fade);
            FxGeometry.segment(buffer, cam, left, up, low, top, 0.05f * scale, SHINE, 0.6f * dry * fade);
        }
    }
}
