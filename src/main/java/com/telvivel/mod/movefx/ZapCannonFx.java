/*
 * Plays a source-to-target effect on a 44-tick nominal timeline. A ball grows at source until
 * chargeEnd, then eases to impactPoint by hit. After that, a cage of bolts and a star burst play
 * over the target for about sixteen ticks. ball(t) and ballRadius(t) are shared by onTick's motes
 * and sounds and by renderCore's drawing. A per-instance seed, stepped every two ticks, drives the
 * arc directions and bolt seeds, so frames within one step draw the same crackle.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Zap Cannon: a heavy ball of electricity charges at the mouth, crackling with arcs, then rolls
 * slowly through the air to the target and bursts over it in a cage of bolts that leaves the
 * body twitching with paralysis.
 */
final class ZapCannonFx extends AbstractMoveFx {

    private static final int YELLOW = 0xFFFFE84A;
    private static final int PALE = 0xFFFFFBD0;
    private static final int BLUE = 0xFF7FB8FF;
    private static final int WHITE = 0xFFFFFFFF;

    private static final int NOMINAL = 44;
    private static final int CHARGE_END = 14;
    private static final int HIT = 30;
    private static final int ARCS = 5;

    private final int chargeEnd;
    private final int hit;
    private final long seed;

    ZapCannonFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.chargeEnd = beat(CHARGE_END);
        // hit trails chargeEnd by at least six ticks, so the divisor in ball() stays positive.
        // Duration 22 gives chargeEnd 7 and hit max(13, 15) = 15.
        this.hit = Math.max(chargeEnd + 6, beat(HIT));
        this.seed = rnd.nextLong();
    }

    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /** The ball's centre: held at the mouth while charging, then eased out to the impact. */
    private Vec3 ball(float t) {
        float k = clamp01((t - chargeEnd) / (float) (hit - chargeEnd));
        // Squaring k makes the ball start slowly and speed up: halfway through the travel time it
        // has covered a quarter of the distance.
        return source.lerp(impactPoint, k * k);
    }

    private float ballRadius(float t) {
        // The radius grows from 0.15 to 0.5, times scale, over the charge and holds at 0.5
        // afterwards. chargeEnd is at least 1, so the division is defined.
        return (0.15f + 0.35f * clamp01(t / chargeEnd)) * scale;
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            cupSelf(0.8f);
            sound(source, SoundEvents.BEACON_POWER_SELECT, 0.7f, 1.8f);
        }
        if (age < hit) {
            Vec3 b = ball(age);
            // Before the hit, each tick starts a mote 2.2 ball radii out in a direction from
            // jitter(1). The mote moves a quarter of the way back per tick, so sparks are drawn
            // inward as the ball travels.
            Vec3 from = b.add(jitter(1).normalize().scale(ballRadius(age) * 2.2));
            mote(from, b.subtract(from).scale(0.25), 5, 0.04f, PALE, YELLOW, 0f, 0.9f);
            if (age % 4 == 0) sound(b, SoundEvents.FIREWORK_ROCKET_BLAST, 0.25f, 2.0f);
        }
        if (age == chargeEnd) {
            thrustSelf(0f);
            sound(source, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6f, 1.6f);
        }
        if (age == hit) {
            strikeTarget(1.0f, React.CONVULSE);
            strikeTarget(0.4f, 6f, React.CONVULSE);
            sound(impactPoint, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 1.8f);
            sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 1.2f);
            traumaNear(0.35f, 20.0);
            // On the hit tick, 16 motes burst outward from impactPoint at speed 0.18, each with a
            // random third argument between 10 and 15.
            for (int i = 0; i < 16; i++) {
                mote(impactPoint, jitter(1).normalize().scale(0.18), 10 + rnd.nextInt(6), 0.06f, WHITE, YELLOW, 0.005f, 0.9f);
            }
        }
        // After the hit, every third tick puts a small spark mote on a point of the target's body.
        if (age > hit && age % 3 == 0) {
            Vec3 p = onTargetBody();
            mote(p, jitter(0.05), 6, 0.05f, PALE, YELLOW, 0f, 0.85f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (t < hit) {
            Vec3 b = ball(t);
            float r = ballRadius(t);
            FxGeometry.spark(buffer, cam, left, up, b.x, b.y, b.z, r * 1.4f, WHITE, YELLOW, 0.9f * fade);
            FxGeometry.sphereBand(buffer, cam, b, new Vec3(0, 1, 0), r * 1.6f, -1.3f, 1.3f, 3, 12, BLUE, YELLOW, 0.2f * fade, 0.3f * fade);
            // Short arcs jump off the ball's skin, reseeded every two ticks.
            long flick = seed + (long) (t / 2);
            for (int i = 0; i < ARCS; i++) {
                // Arc directions come from sines and cosines of the step number, so they hold
                // within a two-tick step and jump at the next. Each arc gets its own bolt seed.
                Vec3 out = new Vec3(Math.sin(flick * 31 + i * 7), Math.cos(flick * 17 + i * 3), Math.sin(flick * 13 + i * 5)).normalize();
                FxGeometry.bolt(buffer, cam, left, up, b, b.add(out.scale(r * 2.5)), flick * 7 + i, 0.05f * scale, YELLOW, 0.8f * fade, 4);
            }
        }
        // Cage envelope: it is full two ticks after hit, holds until hit+10 and has faded out by
        // hit+16. For example, t = hit+13 gives 1 × 0.5 = 0.5.
        float cage = clamp01((t - hit) / 2f) * (1f - clamp01((t - hit - 10) / 6f));
        if (cage > 0.01f) {
            long flick = seed + (long) (t / 2);
            double r = Math.max(0.6, targetBox.getXsize() * 0.8);
            // Six bolts start from points 60° apart on a circle at the box's floor, rotating 0.1
            // rad per tick. They all meet 0.3 above the box top over its centre.
            for (int i = 0; i < 6; i++) {
                double a = i * Math.PI / 3 + t * 0.1;
                Vec3 lo = new Vec3(targetCenter.x + Math.cos(a) * r, targetBox.minY, targetCenter.z + Math.sin(a) * r);
                Vec3 hi = new Vec3(targetCenter.x, targetBox.maxY + 0.3, targetCenter.z);
                FxGeometry.bolt(buffer, cam, left, up, lo, hi, flick * 11 + i, 0.07f * scale, YELLOW, 0.8f * cage * fade, 6);
            }
            FxGeometry.starBurst(buffer, cam, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                    1.2f * scale * cage, 0.4f * scale, 8, YELLOW, WHITE, 0.7f * cage * fade, t * 0.3f);
        }
    }
}
