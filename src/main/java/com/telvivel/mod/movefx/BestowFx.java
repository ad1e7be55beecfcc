package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bestow &mdash; a pale bloom gathers at the caster's hand, a cord pays out
 * to a hook on the near side of the target, and a bead runs along the cord,
 * shedding wool loops that fall to the ground. When the bead arrives a seal
 * ring opens around the hook with a short flash.
 */
final class BestowFx extends AbstractMoveFx {

    private static final int FLASH    = 0xFFFFFFFF;
    private static final int PALE     = 0xFFF0E9DA;
    private static final int BONE     = 0xFFCDC2A8;
    private static final int TAN      = 0xFFB9A688;

    // Beats authored for a nominal 48-tick cast, scaled to the actual duration.
    private static final int NOMINAL = 48;
    private static final int OFFER_N = 14;   // hand fills with the bloom
    private static final int REACH_N = 22;   // cord starts to slacken
    private static final int HAND_N  = 30;   // bead leaves the hand
    private static final int SEAL_N  = 38;   // receipt bell, seal opens

    /** Ticks before the bead leaves the hand at which the caster thrusts. */
    private static final int THRUST_LAG = 4;
    private static final int CORD_POINTS = 15;
    /** Bloom, bead and cord sizes as shares of the reach. */
    private static final double BLOOM_SHARE = 0.20;
    private static final double BEAD_SHARE  = 0.10;
    private static final double CORD_SHARE  = 0.045;
    /** Cord sag as a fraction of its span, while taut and at full slack. */
    private static final double SAG_TIGHT = 0.06;
    private static final double SAG_SLACK = 0.20;
    /** Extra growth of the seal ring, in half-widths of the target. */
    private static final double SEAL_SPREAD = 1.7;
    private static final int SEAL_SEGS = 22;
    private static final float SEAL_TRAVEL = 7f;

    private static final int LOOPS     = 5;
    private static final int LOOP_SEGS = 12;
    private static final double LOOP_FALL = 0.026;
    private static final double LOOP_DRAG = 0.97;
    private static final double LOOP_SKID = 0.35;
    private static final double LOOP_REST = 0.05;
    private static final int LOOP_LIFE    = 34;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A slack loop shed from the cord that falls and rests on the ground. */
    private static final class Loop {
        Vec3 pos, prev;
        Vec3 vel;
        Vec3 axis;
        float radius;
        int born;
        int landedAt = -1;
        double floor = Double.NaN;   // surface height under the loop, found once
    }

    private final List<Loop> loops = new ArrayList<>();

    private final int offerEnd;                  // end of the offer phase
    private final int reachEnd;                  // cord starts to slacken
    private final int handTick;                  // bead leaves the hand
    private final int sealTick;                  // receipt bell, seal opens
    private final int thrustTick;                // handTick - lag, clamped
    private final float runTicks;                // ticks the bead takes to run the cord
    private boolean hooked;
    private boolean handed;
    private boolean sealed;
    private boolean shoved;
    private int shed;                            // loops shed so far
    private float sealFlash;                     // seal flash strength, decays each tick
    private double reachNow;

    BestowFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.offerEnd = beat(OFFER_N);
        // Every phase boundary is forced at least 3 ticks past the one before, so the offer, aim
        // and run phases stay non-empty even on very short casts.
        this.reachEnd = Math.max(offerEnd + 3, beat(REACH_N));
        this.handTick = Math.max(reachEnd + 3, beat(HAND_N));
        // The seal bell is capped at duration - 4 so the seal can begin before the effect ends. On
        // a short cast this cap can land sealTick at or before handTick, which leaves run()
        // unreached.
        this.sealTick = Math.min(duration - 4, Math.max(handTick + 4, beat(SEAL_N)));
        this.thrustTick = Math.max(1, handTick - THRUST_LAG);
        // The floor of 3 ticks keeps the division in beadAt() away from zero when the seal is
        // pushed close to the hand beat.
        this.runTicks = Math.max(3f, sealTick - handTick);
        this.reachNow = measureReach();
    }

    /**
     * Scales a beat authored for 48 ticks to the actual duration. Example: for a 24-tick cast,
     * beat(30) = round(30 * 24 / 48) = 15. The result is never below 1, so the later divisions by
     * offerEnd stay valid.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : Math.min(1, k);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep: 0 at k = 0, 1 at k = 1, with zero slope at both ends. Example: ease(0.5) =
        // 0.25 * 2 = 0.5.
        return e * e * (3 - 2 * e);
    }

    /** Largest axis extent of the posed caster box; half the target's height, at least 0.6, if unposed. */
    private double measureReach() {
        AABB posed = posedUserBox();
        if (posed == null) {
            // With no posed caster box, this falls back to half the target's height, never less
            // than 0.6, so every size derived from the reach stays positive.
            return Math.max(0.6, targetBox.getYsize() * 0.5);
        }
        return Math.max(posed.getYsize(),
                Math.max(posed.getXsize(), posed.getZsize()));
    }

    private double reach() {
        // The reach is refreshed each tick. A non-positive cached value, such as from a zero-sized
        // box, is measured again instead of being used.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private float bloomRadius() {
        return (float) (reach() * BLOOM_SHARE);
    }

    private float beadRadius() {
        return (float) (reach() * BEAD_SHARE);
    }

    private float cordWidth() {
        return (float) (reach() * CORD_SHARE);
    }

    /**
     * The caster's facing flattened to the ground plane. The bloom sits in
     * front of the caster, the hook on the target's near side.
     */
    private Vec3 facing() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When looking straight up or down, the flattened vector nearly vanishes, so +X is used to
        // keep normalize() away from a zero vector.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** Where the palm opens — the main hand, or an estimate in front of the caster. */
    private Vec3 offerPoint() {
        return mainHand(offerFallback());
    }

    private Vec3 offerFallback() {
        AABB posed = posedUserBox();
        if (posed == null) {
            return source.add(facing().scale(bloomRadius()));
        }
        Vec3 c = posed.getCenter();
        // Pushes the palm point past the caster's box by one bloom radius, so the bloom sits
        // outside the body rather than inside it.
        double out = Math.max(posed.getXsize(), posed.getZsize()) * 0.5 + bloomRadius();
        return new Vec3(c.x, posed.minY + posed.getYsize() * 0.62, c.z).add(facing().scale(out));
    }

    /** Where the cord hooks — the near side of the target's box, a little above its middle. */
    private Vec3 hookPoint() {
        AABB posed = posedTargetBox();
        AABB b = posed != null ? posed : targetBox;
        Vec3 c = b.getCenter();
        double out = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // The hook is moved back toward the caster along the facing by half the target's widest
        // extent, which puts it on the near face of the box.
        return new Vec3(c.x, b.minY + b.getYsize() * 0.58, c.z).subtract(facing().scale(out));
    }

    // ---------------------------------------------------------------- the cord

    /** Cord payout: eases out to full by the end of the offer. */
    private double payOut(float t) {
        return t >= offerEnd ? 1.0 : ease(t / offerEnd);
    }

    /** The bead's run along the cord: parked at the hand, in motion from handTick. */
    private double beadAt(float t) {
        if (t < handTick) {
            return 0;
        }
        return ease((t - handTick) / runTicks);
    }

    /**
     * Midpoint sag of a cord spanning a → b: light while the cord is taut,
     * growing as slack builds from reachEnd to sealTick.
     */
    private double sag(Vec3 a, Vec3 b, float t) {
        double slack = t <= reachEnd ? 0.0
                : clamp01((t - reachEnd) / Math.max(1, sealTick - reachEnd));
        // Sag grows linearly from 6% to 20% of the span between reachEnd and sealTick. Example: a
        // 4-block span halfway through the slack gives 4 * (0.06 + 0.14 * 0.5) = 0.52.
        return a.distanceTo(b) * (SAG_TIGHT + (SAG_SLACK - SAG_TIGHT) * slack);
    }

    /** Point f (0–1) along the cord from a to b, dipped by sag at the middle. */
    private static Vec3 cordAt(Vec3 a, Vec3 b, double droop, double f) {
        // sin(PI * f) is 0 at both ends and 1 at f = 0.5, so the endpoints stay pinned and the
        // full droop applies only at the middle.
        return a.lerp(b, f).subtract(0, droop * Math.sin(Math.PI * f), 0);
    }

    private Vec3 cordAt(double f, float t) {
        Vec3 a = offerPoint();
        Vec3 b = hookPoint();
        return cordAt(a, b, sag(a, b, t), f);
    }

    /** The seal's open fraction: closed at the bell, fully open SEAL_TRAVEL ticks later. */
    private float sealOpen(float t) {
        return t < sealTick ? 0f : clamp01((t - sealTick) / SEAL_TRAVEL);
    }

    @Override
    protected void onTick() {
        // Measured before any phase runs, so every size used this tick follows the current pose.
        reachNow = measureReach();
        sealFlash *= 0.86f;

        // The phases are picked by age each tick rather than by stored state. The one-shot flags
        // (hooked, handed, sealed) make each entry sound play once, even though the branch runs
        // again every tick.
        if (age <= offerEnd) {
            offer();
        } else if (age <= handTick) {
            aim();
        } else if (age < sealTick) {
            run();
        } else {
            keep();
        }
        advanceLoops();
    }

    /** Nominal 1–14: the bloom gathers and swells at the offered palm. */
    private void offer() {
        gatherSelf(0.5f);
        if (age == 1) {
            sound(offerPoint(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.32f, 1.05f);
            sound(offerPoint(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.38f, 1.20f);
        }
        if (age % 4 == 0) {
            sound(offerPoint(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.14f,
                    1.20f + age / (float) Math.max(1, offerEnd) * 0.45f);
        }
        // Motes drifting from the caster's body to the palm.
        for (int i = 0; i < 2; i++) {
            Vec3 from = onCasterBody();
            Vec3 to = offerPoint();
            Vec3 vel = to.subtract(from).scale(0.10).add(jitter(0.010));
            mote(from, vel, 10 + rnd.nextInt(5), 0.035f * scale, PALE, FLASH, -0.0012f, 0.95f);
        }
    }

    /** Nominal 15–30: the cord hooks the target and the caster thrusts. */
    private void aim() {
        if (age < thrustTick) {
            gatherSelf(0.7f);
        }
        if (!hooked) {
            hooked = true;
            sound(hookPoint(), SoundEvents.WOOL_PLACE, 0.30f, 1.45f);
            sound(hookPoint(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.26f, 1.55f);
        }
        // The shoved flag guards against calling thrustSelf() twice if the same age is seen again.
        if (age == thrustTick && !shoved) {
            shoved = true;
            thrustSelf(0f);
        }
        // A thin drift of silk falling from the cord.
        if (age % 3 == 0) {
            double f = rnd.nextDouble();
            Vec3 p = cordAt(f, age).add(jitter(cordWidth() * 1.5));
            mote(p, new Vec3(0, -0.012, 0).add(jitter(0.008)),
                    12 + rnd.nextInt(6), 0.030f * scale, PALE, BONE, 0.0018f, 0.96f);
        }
    }

    /** Nominal 31–37: the bead runs along the cord, shedding wool loops. */
    private void run() {
        if (!handed) {
            handed = true;
            sound(offerPoint(), SoundEvents.ALLAY_ITEM_GIVEN, 0.55f, 1.05f);
            sound(offerPoint(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.34f, 1.35f);
            // The bloom releases the bead: a soft flare bursting around the palm.
            for (int i = 0; i < 12; i++) {
                mote(offerPoint().add(jitter(bloomRadius() * 0.8)),
                        jitter(0.8).normalize().scale(0.03 + rnd.nextDouble() * 0.04),
                        14 + rnd.nextInt(8), 0.038f * scale, FLASH, PALE, 0.0022f, 0.95f);
            }
        }
        Vec3 bead = cordAt(beadAt(age), age);
        if (age % 3 == 0) {
            sound(bead, SoundEvents.NOTE_BLOCK_HARP.value(), 0.10f, 1.30f + rnd.nextFloat() * 0.30f);
        }
        mote(bead.add(jitter(beadRadius() * 0.6)), jitter(0.020).add(0, -0.010, 0),
                16 + rnd.nextInt(8), 0.034f * scale, FLASH, PALE, 0.0025f, 0.95f);

        shedSlack();
    }

    /** Nominal 38 on: the seal opens at the hook and pale dust settles from the palm. */
    private void keep() {
        if (!sealed) {
            sealed = true;
            sealFlash = 1f;
            Vec3 at = hookPoint();
            sound(at, SoundEvents.ITEM_PICKUP, 0.60f, 1.10f);
            sound(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.45f, 0.95f);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.40f, 1.55f);
            // Motes fly outward from the hook over the target's body.
            for (int i = 0; i < 16; i++) {
                Vec3 out = onTargetBody();
                Vec3 vel = out.subtract(at).normalize().scale(0.03 + rnd.nextDouble() * 0.05);
                mote(out, vel, 14 + rnd.nextInt(8), 0.038f * scale, FLASH, PALE, 0.0018f, 0.95f);
            }
        }
        shedSlack();
        if (age % 6 == 0) {
            Vec3 o = offerPoint();
            mote(o.add(jitter(bloomRadius() * 0.7)), new Vec3(0, -0.020, 0).add(jitter(0.008)),
                    14 + rnd.nextInt(6), 0.028f * scale, BONE, TAN, 0.0020f, 0.96f);
            sound(o, SoundEvents.NOTE_BLOCK_HARP.value(), 0.09f, 0.85f);
        }
    }

    // ------------------------------------------------------------------- loops

    /** Sheds the next loop(s) each time the bead passes the middle of another fifth of the cord. */
    private void shedSlack() {
        double run = beadAt(age);
        // A while rather than an if, because one tick can carry the bead past several thresholds.
        // Those loops are all shed at once, and never more than LOOPS in total. Loop k spawns at
        // its fifth's start f = k/5 once the run passes (k + 0.5)/5. Example: loop 2 appears at f
        // = 0.4 when the run exceeds 0.5.
        while (shed < LOOPS && run > (shed + 0.5) / LOOPS) {
            double f = shed / (double) LOOPS;
            shed++;
            Loop l = new Loop();
            l.pos = cordAt(f, age);
            l.prev = l.pos;
            l.vel = new Vec3((rnd.nextDouble() - 0.5) * 0.035,
                    -0.02 - rnd.nextDouble() * 0.02,
                    (rnd.nextDouble() - 0.5) * 0.035);
            l.axis = jitter(1.0).normalize();
            // The loop radius is 7% to 12% of the reach, so loops scale with the caster just as
            // the bloom and bead do.
            l.radius = (float) (reach() * (0.07 + rnd.nextDouble() * 0.05));
            l.born = age;
            loops.add(l);
            sound(l.pos, SoundEvents.WOOL_BREAK, 0.22f, 1.15f + rnd.nextFloat() * 0.35f);
        }
    }

    private void advanceLoops() {
        Iterator<Loop> it = loops.iterator();
        while (it.hasNext()) {
            Loop l = it.next();
            if (l.landedAt < 0) {
                // prev is kept so renderCore() can interpolate between the last two physics
                // positions with the partial tick.
                l.prev = l.pos;
                l.vel = l.vel.add(0, -LOOP_FALL, 0).scale(LOOP_DRAG);
                l.pos = l.pos.add(l.vel);
                // The floor is looked up once, at the loop's first position, and kept. A loop that
                // drifts sideways still lands at that first height.
                if (Double.isNaN(l.floor)) {
                    l.floor = surfaceUnder(l.pos.x, l.pos.z, casterGround().y);
                }
                if (l.pos.y <= l.floor + LOOP_REST) {
                    l.landedAt = age;
                    // Snapped to LOOP_REST above the floor so a fast fall cannot leave the loop
                    // below the surface.
                    l.pos = new Vec3(l.pos.x, l.floor + LOOP_REST, l.pos.z);
                    l.prev = l.pos;
                    l.vel = new Vec3(l.vel.x * LOOP_SKID, 0, l.vel.z * LOOP_SKID);
                    // On landing the loop lies flat. The skid velocity is stored, but it is no
                    // longer applied once landedAt is set.
                    l.axis = UP;
                    sound(l.pos, SoundEvents.WOOL_FALL, 0.20f, 1.10f + rnd.nextFloat() * 0.30f);
                }
            } else if (age - l.landedAt >= LOOP_LIFE) {
                it.remove();
            }
        }
    }

    // ----------------------------------------------------------------- render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 a = offerPoint();
        Vec3 b = hookPoint();
        double droop = sag(a, b, t);
        drawCord(buffer, cam, camLeft, camUp, a, b, droop, t);
        drawBloom(buffer, cam, a, t);
        drawBead(buffer, cam, a, b, droop, t);
        drawSeal(buffer, cam, b, t);
        drawLoops(buffer, cam, t);
    }

    private void drawCord(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 a, Vec3 b, double droop, float t) {
        double from = beadAt(t);
        double to = payOut(t);
        // No cord is drawn once the bead has passed nearly all of the paid-out length. The visible
        // cord runs only from the bead to the payout front.
        if (to - from < 0.02) {
            return;
        }
        // The cord dims by up to 35% as the bead advances along it.
        float alpha = 0.80f * fade * (1 - (float) from * 0.35f);
        if (alpha <= 0.02f) {
            return;
        }
        int n = CORD_POINTS;
        Vec3[] path = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // The points are spread evenly between the bead and the payout front, so the whole
            // ribbon always uses CORD_POINTS samples.
            double f = from + (to - from) * i / (double) (n - 1);
            path[i] = cordAt(a, b, droop, f);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, cordWidth(), cordWidth() * 0.45f,
                PALE, BONE, alpha, alpha * 0.55f);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, cordWidth() * 0.35f, cordWidth() * 0.16f,
                FLASH, PALE, alpha * 0.85f, alpha * 0.40f);
    }

    private void drawBloom(VertexConsumer buffer, Vec3 cam, Vec3 at, float t) {
        float r = bloomRadius();
        Vec3 axis = facing();           // rings face along the caster's facing
        if (t < handTick) {
            float grow = ease(t / Math.max(1, offerEnd));
            float alpha = 0.70f * grow * fade;
            if (alpha <= 0.02f) {
                return;
            }
            // Petal sphere growing at the palm.
            FxGeometry.sphereBand(buffer, cam, at, UP, r * grow,
                    -1.45f, 1.45f, 2, 12, PALE, FLASH, alpha, alpha * 0.55f);
            // The palm-ring it opens from, gently pulsing.
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * (1.25f + 0.10f * (float) Math.sin(t * 0.16)),
                    r * 0.14f, FLASH, 0.45f * alpha, 20);
        } else {
            // Spent: the petals are gone, a held ring of pale wool fades in.
            float empty = clamp01((t - handTick) / 5f);
            float alpha = 0.55f * empty * fade;
            if (alpha <= 0.02f) {
                return;
            }
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * 1.05f,
                    r * 0.18f, BONE, alpha, 20);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * 0.62f,
                    r * 0.08f, TAN, alpha * 0.55f, 16);
        }
    }

    private void drawBead(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, double droop, float t) {
        double f = beadAt(t);
        // At the endpoints the bead is hidden, so nothing is drawn while it is parked or after it
        // arrives.
        if (f <= 0.001 || f >= 0.999) {
            return;     // parked at the hand, or arrived at the hook
        }
        Vec3 at = cordAt(a, b, droop, f);
        float r = beadRadius();
        float alpha = 0.95f * fade;
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -1.5708f, 1.5708f, 2, 10,
                PALE, FLASH, alpha, alpha * 0.8f);
        // The comet tail: a tapered tube trailing back along the cord.
        Vec3 back = cordAt(a, b, droop, Math.max(0.0, f - 0.09));
        FxGeometry.cylinder(buffer, cam, back, at, r * 0.18f, r * 0.85f, 8,
                PALE, FLASH, 0f, alpha * 0.7f);
    }

    private void drawSeal(VertexConsumer buffer, Vec3 cam, Vec3 at, float t) {
        float k = sealOpen(t);
        // The seal is drawn only while it is opening. At k = 1 it is fully faded, since alpha = (1
        // - k) * ..., so skipping that case loses nothing.
        if (k <= 0f || k >= 1f) {
            return;
        }
        AABB posed = posedTargetBox();
        AABB b = posed != null ? posed : targetBox;
        double half = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // Widens from inside the target's outline outward while fading.
        float r = (float) (half * (0.35 + SEAL_SPREAD * ease(k)));
        float alpha = (1f - k) * 0.85f * fade;
        Vec3 axis = facing();
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r,
                (float) (half * 0.16), FLASH, alpha, SEAL_SEGS);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * 0.62f,
                (float) (half * 0.09), PALE, alpha * 0.6f, SEAL_SEGS);
        // sealFlash decays by 0.86 per tick from 1, so the disc drops below 0.04 after about 22
        // ticks.
        if (sealFlash > 0.04f) {
            FxGeometry.disc(buffer, cam, at, axis, (float) (half * 0.45 * sealFlash),
                    16, FLASH, PALE, 0.5f * sealFlash * fade, 0f);
        }
    }

    private void drawLoops(VertexConsumer buffer, Vec3 cam, float t) {
        for (Loop l : loops) {
            float in = clamp01((t - l.born) / 3f);
            // Airborne loops stay fully opaque. Landed loops fade linearly over LOOP_LIFE ticks.
            float out = l.landedAt < 0 ? 1f : 1f - clamp01((t - l.landedAt) / (float) LOOP_LIFE);
            float alpha = 0.70f * in * out * fade;
            if (alpha <= 0.02f) {
                continue;
            }
            // t - age is the partial tick. Only airborne loops are interpolated, because landed
            // ones have prev equal to pos and do not move.
            Vec3 at = l.landedAt < 0 ? l.prev.lerp(l.pos, clamp01(t - age)) : l.pos;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, l.axis, l.radius,
                    l.radius * 0.26f, PALE, alpha, LOOP_SEGS);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, l.axis, l.radius * 0.55f,
                    l.radius * 0.12f, BONE, alpha * 0.5f, LOOP_SEGS);
        }
    }
}
