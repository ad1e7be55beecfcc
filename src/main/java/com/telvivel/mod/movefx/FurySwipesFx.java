package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fury Swipes: the user rakes the target again and again, each swipe a set of three claw
 * streaks slashed from alternating sides, each one faster and a little harder than the last,
 * with the marks lingering on the body until the flurry ends.
 */
final class FurySwipesFx extends AbstractMoveFx {

    private static final int CLAW = 0xFFFFFFFF;
    private static final int STREAK = 0xFFFFD0A8;
    private static final int HEAT = 0xFFFF7A4A;
    private static final int CHIP = 0xFFE8DCCB;

    private static final int NOMINAL = 40;
    private static final int FIRST = 8;
    private static final int LAST = 28;
    private static final int SWIPES = 4;
    private static final int CLAWS = 3;
    private static final float MARK_LIFE = 10f;

    private final int[] swipeAt = new int[SWIPES];
    /** Each swipe's slash direction across the body, fixed at its first tick. */
    private final Vec3[] slash = new Vec3[SWIPES];
    private final Vec3[] seat = new Vec3[SWIPES];

    FurySwipesFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        contactMove();
        int first = beat(FIRST);
        // The last swipe comes at least SWIPES ticks after the first, however short the duration.
        int last = Math.max(first + SWIPES, beat(LAST));
        // The gaps shrink as the flurry speeds up: the first gap is the longest.
        float span = last - first;
        for (int i = 0; i < SWIPES; i++) {
            float k = i / (float) (SWIPES - 1);
            // This is an ease-out, 1-(1-k)^2, giving offsets of 0, 0.56, 0.89 and 1 of the span.
            // At duration 40 (span 20), swipes land at 8, 19, 26 and 28.
            swipeAt[i] = first + Math.round(span * (1f - (1f - k) * (1f - k)));
        }
    }

    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    private double bodyHalf() {
        // The half-length of a streak is 45% of the larger box side, and never under 0.35.
        return Math.max(0.35, Math.max(targetBox.getXsize(), targetBox.getYsize()) * 0.45);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            gatherSelf(0.6f);
            sound(source, SoundEvents.CAT_HISS, 0.5f, 1.3f);
        }
        for (int i = 0; i < SWIPES; i++) {
            // A swipe fires only on its exact tick.
            if (age != swipeAt[i]) continue;
            // Alternate sides: a falling diagonal from the left, then from the right.
            int side = i % 2 == 0 ? 1 : -1;
            Vec3 across = aroundAim(side > 0 ? 0.6 : Math.PI - 0.6);
            slash[i] = across.add(0, -0.8, 0).normalize();
            seat[i] = impactPoint.subtract(dir.scale(0.1));
            thrustSelf(0f);
            // Each swipe hits harder: 0.45, 0.57, 0.69, 0.81.
            strikeTarget(0.45f + 0.12f * i, React.SNAP);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.2f + 0.12f * i);
            sound(impactPoint, SoundEvents.RABBIT_ATTACK, 0.5f, 0.9f + 0.1f * i);
            traumaNear(0.05f + 0.03f * i, 12.0);
            for (int c = 0; c < 5; c++) {
                mote(seat[i].add(jitter(0.2)), slash[i].scale(0.1).add(jitter(0.05)), 8, 0.04f, CHIP, STREAK, 0.01f, 0.92f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        double half = bodyHalf();
        for (int i = 0; i < SWIPES; i++) {
            // A swipe's slash is null until it has fired, so later swipes draw nothing yet.
            if (slash[i] == null) continue;
            float since = t - swipeAt[i];
            // The streak draws in over two ticks, then glows and fades as a mark.
            float draw = clamp01(since / 2f);
            // Each mark fades to nothing MARK_LIFE ticks after its swipe and is then skipped.
            float life = 1f - clamp01(since / MARK_LIFE);
            if (life <= 0f) continue;
            Vec3 s = slash[i];
            Vec3 step = s.cross(dir);
            // The claws are spaced 0.16 apart, across both the slash and the aim. If the slash
            // runs parallel to dir, the cross product vanishes and the spacing falls back to
            // vertical.
            step = step.lengthSqr() > 1e-6 ? step.normalize().scale(0.16 * scale) : new Vec3(0, 0.16 * scale, 0);
            for (int c = 0; c < CLAWS; c++) {
                // c - 1 gives -1, 0, 1, so the middle claw sits on the seat.
                Vec3 off = step.scale(c - 1);
                // The streak is centred on the seat and spans 2 * half once fully drawn.
                Vec3 a = seat[i].add(off).subtract(s.scale(half));
                Vec3 b = a.add(s.scale(2 * half * draw));
                FxGeometry.segment(buffer, cam, left, up, a, b, 0.09f * scale, HEAT, 0.45f * life * fade);
                FxGeometry.segment(buffer, cam, left, up, a, b, 0.035f * scale, CLAW, 0.95f * life * fade);
            }
        }
    }
}
