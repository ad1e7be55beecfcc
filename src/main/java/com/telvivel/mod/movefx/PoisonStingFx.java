package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Poison Sting: a venom bead forms at the mouth (prime, then hold), is flicked out as a needle that crosses to the
 * victim, and bites. The bite leaves a seeping stain on the victim that sheds venom droplets; the droplets fall,
 * land and spread into small pools before fading.
 *
 * <p>All phase timings are given on a 44-tick nominal timeline and scaled onto the actual duration.
 */
final class PoisonStingFx extends AbstractMoveFx {
    private static final int VENOM = 0xFFB44BFF;
    private static final int DEEP_VIOLET = 0xFF4A1070;
    private static final int TOXIC = 0xFF7CE84A;
    private static final int PALE_LILAC = 0xFFE8D0FF;
    private static final int BILE = 0xFF2A1038;   // the post-bite venom
    // Shape clocks on the nominal timeline (bound to real spans below).
    private static final int NOMINAL = 44;
    private static final int PRIME_NOMINAL = 16;   // prime → hold (the bead forms)
    private static final int FLICK_NOMINAL = 21;   // the flick (the commit)
    private static final int BITE_NOMINAL = 24;    // needle reaches / the bite
    private static final int WORK_NOMINAL = 38;    // venom work ends
    // Bite window as a fraction of the duration.
    private static final float CONTACT_MIN = 0.46F, CONTACT_MAX = 0.62F;
    private static final int THRUST_LAG = 4;       // ticks before the flick the thrust engages
    // Bead / needle / stain geometry (fractions of the caster's reach).
    private static final double BEAD_RADIUS = 0.07;
    private static final double BEAD_STANDOFF = 0.34;
    private static final double NEEDLE_LENGTH = 0.30;
    private static final double NEEDLE_RADIUS = 0.022;
    private static final float COLLAR_TICKS = 9F;
    private static final float STAIN_TICKS = 22F;
    private static final int STAIN_SIDES = 20;
    // The venom drip: a droplet that falls under gravity with drag and pools into a ring on landing.
    private static final double DROP_FALL = 0.026;
    private static final double DROP_DRAG = 0.985;
    private static final int DROP_LIFE = 90;
    private static final float POOL_GROW = 16F;
    private static final double POOL_LIFT = 0.035;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float HALF_PI = (float) Math.PI * 0.5F;

    /** A shed venom droplet: falling until it lands, then a pool until it expires. */
    private static final class Drop {
        Vec3 pos, prev, vel;
        double floor = Double.NaN;
        int age, landedAt = -1;
        float size;
    }

    private final List<Drop> drops = new ArrayList<>();

    private final int primeEnd;     // prime → hold (bead steady)
    private final int flickAt;      // the flick: the needle launches
    private final int biteAt;       // needle reaches; the bite frame
    private final int thrustAt;     // the thrust engages ahead of the flick
    private final int workEnd;      // venom work ends

    // Bead and needle state.
    private float bead;
    private Vec3 needleFrom, needlePos, needlePrev;
    private Vec3 needleAlong = new Vec3(1, 0, 0);
    private boolean flown;
    private boolean bitten;
    private Vec3 bitePoint;
    private Vec3 biteAlong = new Vec3(1, 0, 0);
    private AABB bodyNow;
    private double reachNow;

    PoisonStingFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.primeEnd = Math.max(2, beat(PRIME_NOMINAL));
        // The bite is clamped into the contact window [46%, 62%] of the duration, and hitTo is
        // kept at least one past hitFrom so the window is never empty. For example, duration 44
        // gives hitFrom 20, hitTo 27, and the nominal bite at 24 survives unchanged.
        int hitFrom = Math.round(duration * CONTACT_MIN), hitTo = Math.max(hitFrom + 1, Math.round(duration * CONTACT_MAX));
        this.biteAt = Math.max(hitFrom, Math.min(hitTo, beat(BITE_NOMINAL)));
        // The flick is squeezed between primeEnd + 1 and biteAt - 1 so it lands strictly after the
        // prime ends and strictly before the bite, leaving at least one crossing tick. If primeEnd
        // + 1 is not below biteAt, the lower bound wins and the flick falls on or after the bite
        // tick.
        this.flickAt = Math.max(primeEnd + 1, Math.min(biteAt - 1, beat(FLICK_NOMINAL)));
        // Kept at tick 1 or later, since onTick only runs thrustSelf when age equals thrustAt
        // exactly.
        this.thrustAt = Math.max(1, flickAt - THRUST_LAG);
        // Venom work lasts at least six ticks past the bite, but the cap at duration - 1 takes
        // priority and can cut it shorter on very short effects.
        this.workEnd = Math.min(duration - 1, Math.max(biteAt + 6, beat(WORK_NOMINAL)));
    }

    /** A nominal-timeline beat scaled onto this effect's duration (at least 1). */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    private static double span(AABB b) { return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())); }

    private AABB hitbox() {
        Entity self = userEntity();
        // Without an entity, this is a fixed box around the source point, reaching 1.2 below it
        // and 0.4 above it.
        return self != null ? drawnBox(self) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    private AABB body() { return bodyNow != null ? bodyNow : measureBody(); }

    /**
     * A degenerate box (largest side 0.001 or less) falls back to a reach of 1.0, so every size
     * derived from reach stays above zero.
     */
    private double measureReach() { double s = span(body()); return s > 1e-3 ? s : 1.0; }

    /**
     * Reads the value cached at the start of each tick and only measures afresh before the first
     * tick sets it.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private float beadRadius() { return (float) (reach() * BEAD_RADIUS); }

    private Vec3 tip() { return mouth().add(dir.scale(reach() * BEAD_STANDOFF + beadRadius())); }

    private AABB victimBox() { AABB posed = missed ? null : posedTargetBox(); return posed != null ? posed : targetBox; }

    /** Where the needle line from {@code from} meets the victim's box, falling back to the target centre. */
    private Vec3 aimPoint(Vec3 from) {
        AABB box = victimBox();
        // Clips the line from the given point toward the box centre against a slightly inflated
        // box. If the line never meets it, the aim falls back to targetCenter.
        return box.inflate(0.08).clip(from, box.getCenter()).orElse(targetCenter);
    }

    // ===== tick ==================================================================================================

    @Override
    protected void onTick() {
        // Both caches are refreshed before any act runs, so everything in one tick shares one body
        // measure and one reach.
        bodyNow = measureBody();
        reachNow = measureReach();
        if (age == 1) {
            bodyShape();
            casterShape();
            sound(mouth(), SoundEvents.BREWING_STAND_BREW, 0.45F, 1.3F);   // the sac ferment starts
            sound(mouth(), SoundEvents.SLIME_SQUISH, 0.35F, 1.5F);         // venom pooling at the mouth
        }
        // The steps run in a fixed order within a tick. On the flick tick, holdAct is skipped
        // because its bound is strict, flick sets flown, and crossing then runs on that same tick
        // with k = 0.
        if (age <= primeEnd) primeAct();                                   // the bead forms at the mouth
        if (age == thrustAt) thrustSelf(0F);                               // the thrust engages
        if (age > primeEnd && age < flickAt) holdAct();                    // the bead is held
        if (age == flickAt) flick();                                       // the needle launches
        if (flown && !bitten) crossing();                                  // needle crosses; the bite lands at bite time
        if (bitten && age <= workEnd) workAct();                           // the venom works
        advanceDrops();
    }

    /** Segment 1: the bead forms at the mouth, venom drawn in from the caster's body. */
    private void primeAct() {
        // Gathering stops once the thrust engages, even if priming has not finished.
        if (age < thrustAt) gatherSelf(0.65F);
        // The bead fills in about primeEnd steps. The divisor is at least 2, so one step can never
        // fill it outright.
        bead = Math.min(1F, bead + 1F / Math.max(2, primeEnd));
        for (int i = 0; i < 2; i++) {                                      // venom drawn toward the bead
            Vec3 from = onCasterBody();
            mote(from, dir.scale(0.045 + rnd.nextDouble() * 0.03).add(jitter(0.014)),
                    10 + rnd.nextInt(6), 0.038F * scale, VENOM, PALE_LILAC, 0F, 0.96F);
        }
        if (age % 5 == 0) sound(tip(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.35F, 1.65F); // tiny wet clinks
    }

    /** Segment 2: the bead is held full, with motes drawn inward to it. */
    private void holdAct() {
        if (age < thrustAt) gatherSelf(0.85F);
        bead = 1F;
        Vec3 at = tip();
        Vec3 drip = jitter(1.0);
        // A near-zero jitter would normalize poorly, so it is replaced by straight up.
        drip = drip.lengthSqr() > 1e-6 ? drip.normalize() : UP;
        mote(at.add(drip.scale(beadRadius() * (2.2 + rnd.nextDouble() * 1.6))),
                drip.scale(-0.045 - rnd.nextDouble() * 0.025), 8 + rnd.nextInt(4), 0.034F * scale, TOXIC, VENOM, 0F, 0.95F);
    }

    /** The flick: the bead empties and the needle launches from the mouth toward the target. */
    private void flick() {
        flown = true;
        needleFrom = tip();
        needlePos = needleFrom;
        needlePrev = needleFrom;
        Vec3 line = aimPoint(needleFrom).subtract(needleFrom);
        needleAlong = line.lengthSqr() > 1e-6 ? line.normalize() : dir;
        bead = 0F;                                                         // the bead empties into the needle
        sound(needleFrom, SoundEvents.SPLASH_POTION_THROW, 0.7F, 1.75F);   // the wet thwip
        sound(needleFrom, SoundEvents.NOTE_BLOCK_BIT.value(), 0.4F, 1.9F); // the sharp click

        for (int i = 0; i < 8; i++) {                                      // spray leaving the mouth
            Vec3 drip = aroundAim(rnd.nextDouble() * Math.PI * 2).add(needleAlong.scale(0.5));
            drip = drip.lengthSqr() > 1e-6 ? drip.normalize() : needleAlong;
            mote(needleFrom, drip.scale(0.055 + rnd.nextDouble() * 0.07), 8 + rnd.nextInt(5),
                    0.036F * scale, PALE_LILAC, VENOM, 0F, 0.93F);
        }
    }

    /** Crossing: the needle lerps mouth→target box with a trail; the bite lands at {@code biteAt}. */
    private void crossing() {
        needlePrev = needlePos;
        // k runs from 0 at the flick to 1 at the bite. The divisor is at least 1, which guards
        // against biteAt equalling flickAt.
        float k = clamp01((age - flickAt) / (float) Math.max(1, biteAt - flickAt));
        // The aim point is recomputed every tick, so the needle tracks a moving victim and does
        // not fly to a fixed spot.
        needlePos = needleFrom.lerp(aimPoint(needleFrom), k);
        Vec3 step = needlePos.subtract(needlePrev);
        // Steps that are too small keep the previous heading and are not normalized.
        if (step.lengthSqr() > 1e-8) needleAlong = step.normalize();
        if (age % 2 == 0) {
            mote(needlePos.add(jitter(reach() * 0.02)), needleAlong.scale(-0.035).add(jitter(0.012)),
                    6 + rnd.nextInt(4), 0.028F * scale, VENOM, TOXIC, 0F, 0.95F);
        }
        // The bite fires the first time age reaches biteAt or later, and setting bitten there
        // stops crossing from running again.
        if (age >= biteAt) bite();
    }

    /** The bite: the target is struck, venom bursts from its body and the first droplets shed. */
    private void bite() {
        bitten = true;
        // Aims from the needle's previous position, because at k = 1 needlePos may sit on the clip
        // point itself.
        bitePoint = aimPoint(needlePrev);
        biteAlong = needleAlong;
        strikeTarget(0.30F, React.WOOZY);
        traumaNear(0.10F, 18.0);
        sound(bitePoint, SoundEvents.SPLASH_POTION_BREAK, 0.7F, 1.55F);
        sound(bitePoint, SoundEvents.SLIME_ATTACK, 0.5F, 1.3F);
        sound(bitePoint, SoundEvents.HONEY_DRINK, 0.4F, 0.85F);            // the sting eats

        for (int i = 0; i < 12; i++) {                                     // venom bursts from the target's body
            Vec3 drip = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).subtract(biteAlong.scale(0.2));
            drip = drip.lengthSqr() > 1e-6 ? drip.normalize() : new Vec3(0, 1, 0);
            mote(onTargetBody(), drip.scale(0.07 + rnd.nextDouble() * 0.12).add(0, 0.05, 0), 16 + rnd.nextInt(9),
                    0.04F * scale, rnd.nextBoolean() ? VENOM : TOXIC, PALE_LILAC, 0.018F, 0.955F);
        }
        for (int i = 0; i < 3; i++) shedDrop();
    }

    /** Recovery: the venom seeps from the target as rising motes and dark puffs, shedding more droplets. */
    private void workAct() {
        // k is the stain's growth fraction, reaching 1 after STAIN_TICKS ticks past the bite.
        float k = clamp01((age - biteAt) / STAIN_TICKS);
        if (age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.014 + rnd.nextDouble() * 0.012, 0).add(jitter(0.012)),
                    18 + rnd.nextInt(10), 0.032F * scale, VENOM, DEEP_VIOLET, -0.0008F, 0.965F);
        }
        if (age % 3 == 0) {                                                // dark venom puffs
            puff(onTargetBody(), new Vec3(0, 0.02 + rnd.nextDouble() * 0.014, 0).add(jitter(0.014)),
                    24 + rnd.nextInt(12), 0.16F, 0.024F, BILE, 0.22F);
        }
        // Extra drips begin only once the stain passes 35% of its growth, which is just under 8
        // ticks after the bite.
        if (k > 0.35F && age % 4 == 0) shedDrop();   // the stain keeps weeping further drips
        // This evaluates to biteAt + 11.
        if (age == biteAt + Math.max(3, Math.round(11F))) sound(bitePoint, SoundEvents.BREWING_STAND_BREW, 0.4F, 0.95F);
    }

    /** Spawn one venom droplet on the target's body, falling downward. */
    private void shedDrop() {
        Drop d = new Drop();
        d.pos = onTargetBody();
        d.prev = d.pos;
        d.vel = new Vec3(0, -0.02, 0).add(jitter(0.02));
        d.size = (float) (reach() * 0.05 * (0.7 + rnd.nextDouble() * 0.6));
        drops.add(d);
    }

    /** Advance the venom droplets: fall with gravity and drag, settle to a pool, expire after their life. */
    private void advanceDrops() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            d.prev = d.pos;
            if (d.landedAt < 0) {
                // Gravity is added before drag is applied, so falling speed approaches a limit and
                // does not grow without bound.
                d.vel = d.vel.add(0, -DROP_FALL, 0).scale(DROP_DRAG);
                Vec3 next = d.pos.add(d.vel);
                // The floor is only looked up while the drop moves downward, and only once per
                // drop. A drop still rising never lands.
                if (d.vel.y < 0) {
                    // The surface is sampled under the next position, at most up to the drop's
                    // current height.
                    if (Double.isNaN(d.floor)) d.floor = surfaceUnder(next.x, next.z, d.pos.y);
                    if (next.y <= d.floor + POOL_LIFT) {
                        // The drop is snapped to just above the floor so its pool ring does not
                        // sink into the surface.
                        next = new Vec3(next.x, d.floor + POOL_LIFT, next.z);
                        d.landedAt = age;
                        d.vel = Vec3.ZERO;
                        sound(next, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3F, 1.2F + rnd.nextFloat() * 0.35F);
                    }
                }
                d.pos = next;
            }
            // Age counts up whether the drop has landed or not, so every drop is removed DROP_LIFE
            // ticks (90) after it is shed.
            if (++d.age >= DROP_LIFE) it.remove();
        }
    }

    // ===== render ================================================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) return;
        drawBead(buffer, cam, camLeft, camUp, t);
        drawNeedle(buffer, cam, camLeft, camUp, t);
        drawStain(buffer, cam, camLeft, camUp, t);
        drawPools(buffer, cam, t);
    }

    /** The bead held at the mouth: venom sphere band + toxic ring + pale star, gently swelling. */
    private void drawBead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bead <= 0.04F || dying) return;
        Vec3 at = tip();
        float r = beadRadius() * (0.45F + 0.55F * bead);
        float a = bead * fade;
        float swell = 1F + 0.1F * (float) Math.sin(t * 0.3);              // sloshing swell

        FxGeometry.sphereBand(buffer, cam, at, dir, r * swell, -HALF_PI, HALF_PI, 3, 10, DEEP_VIOLET, VENOM, 0.34F * a, 0.68F * a);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * (1.9F - 0.6F * bead), r * 0.2F, TOXIC, 0.42F * a, 16);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.5F, r * 0.3F, 4, PALE_LILAC, VENOM, 0.3F * a, t * 0.26F);
    }

    /** The venom needle in flight: dark shaft + venom trail + lit tip star. */
    private void drawNeedle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!flown || bitten || needlePos == null) return;
        // t - age is the partial-tick fraction, clamped to 0..1 so the interpolation never
        // overshoots.
        Vec3 head = needlePrev.lerp(needlePos, clamp01(t - age));
        double len = reach() * NEEDLE_LENGTH;
        float w = (float) (reach() * NEEDLE_RADIUS);
        Vec3 tail = head.subtract(needleAlong.scale(len));
        float a = fade;

        FxGeometry.cylinder(buffer, cam, tail, head, w * 0.15F, w, 8, DEEP_VIOLET, PALE_LILAC, 0.3F * a, 0.9F * a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, tail.subtract(needleAlong.scale(len * 1.4)), head, w * 0.55F, VENOM, 0.38F * a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, head.x, head.y, head.z, w * 3.2F, w * 0.7F, 4, PALE_LILAC, TOXIC, 0.36F * a, t * 0.5F);
    }

    /** The bite mark: a short collar flash, then a growing stain that holds until after the venom work ends. */
    private void drawStain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!bitten || bitePoint == null || missed) return;
        double r0 = reach();
        // Moves the stain slightly back along the bite line, out of the contact point.
        Vec3 on = bitePoint.subtract(biteAlong.scale(r0 * 0.02));

        // Bite collar: a snap ring + a soft star flash on the contact point.
        float collar = (t - biteAt) / COLLAR_TICKS;
        if (collar >= 0F && collar < 1F) {
            float a = (1F - collar) * fade;
            FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, biteAlong, (float) (r0 * (0.06 + 0.30 * collar)),
                    (float) (r0 * 0.035 * (1F - collar) + 0.005), PALE_LILAC, 0.58F * a, 18);
            FxGeometry.disc(buffer, cam, on, biteAlong, (float) (r0 * (0.05 + 0.10 * collar)), 14, PALE_LILAC, VENOM, 0.44F * a, 0F);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, on.x, on.y, on.z, (float) (r0 * 0.20 * (0.7F + collar)),
                    (float) (r0 * 0.045), 4, PALE_LILAC, TOXIC, 0.32F * (1F - collar) * fade, t * 0.2F);
        }

        // The stain grows over STAIN_TICKS after the bite.
        float k = clamp01((t - biteAt) / STAIN_TICKS);
        if (k <= 0F) return;
        // Fades out over 10 ticks after the venom work ends.
        float hold = 1F - clamp01((t - workEnd) / 10F);
        if (hold <= 0.02F) return;
        float a = hold * fade;
        FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, biteAlong, (float) (r0 * (0.10 + 0.50 * k)),
                (float) (r0 * 0.07 * (1F - 0.4F * k)), VENOM, 0.30F * a, STAIN_SIDES);   // the outer venom rim
        FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, biteAlong, (float) (r0 * (0.06 + 0.30 * k)),
                (float) (r0 * 0.05), TOXIC, 0.22F * a, STAIN_SIDES);                         // the inner toxic ring
        FxGeometry.sphereBand(buffer, cam, on, biteAlong, (float) (r0 * (0.05 + 0.10 * k)),
                -HALF_PI, HALF_PI, 2, 10, DEEP_VIOLET, VENOM, 0.18F * a, 0.34F * a);
    }

    /** Landed droplets: pool rings that spread after landing and fade out near the end of the drop's life. */
    private void drawPools(VertexConsumer buffer, Vec3 cam, float t) {
        for (Drop d : drops) {
            if (d.landedAt < 0) continue;
            float grow = clamp01((t - d.landedAt) / POOL_GROW);
            // Pools fade over the last 24 ticks of the 90-tick life, starting at drop age 66.
            float a = (1F - clamp01((d.age - 66) / 24F)) * fade;
            if (a <= 0.02F) continue;
            float r = d.size * (1.2F + 2.6F * grow);
            FxGeometry.ring(buffer, cam, d.pos.x, d.pos.y, d.pos.z, r, r * 0.55F, VENOM, 0.36F * a, 14);
            FxGeometry.ring(buffer, cam, d.pos.x, d.pos.y + 0.005, d.pos.z, r * 0.45F, r * 0.35F, TOXIC, 0.24F * a, 12);
        }
    }

    /** Dark pass: falling droplets as dark puffs, and a dark disc soaking the bite point. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) return;
        for (Drop d : drops) {
            // Only drops still falling are drawn here, as puffs.
            if (d.landedAt >= 0) continue;                                 // landed drops are drawn as pools in the core pass
            Vec3 at = d.prev.lerp(d.pos, clamp01(t - age));
            FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z, d.size, DEEP_VIOLET, BILE, 0.8F * fade, 8);
        }
        if (!bitten || bitePoint == null || missed) return;
        float hold = 1F - clamp01((t - workEnd) / 10F);
        if (hold <= 0.02F) return;
        // The soaked disc swells with the stain.
        float k = clamp01((t - biteAt) / STAIN_TICKS);
        // The shift along the bite line is slightly smaller than the stain's 0.02, so the dark
        // disc sits just in front of the core stain.
        FxGeometry.disc(fog, cam, bitePoint.subtract(biteAlong.scale(reach() * 0.015)), biteAlong,
                (float) (reach() * (0.07 + 0.26 * k)), 14, BILE, DEEP_VIOLET, 0.42F * hold * fade, 0F);
    }
}
