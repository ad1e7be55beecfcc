/*
 * Plays a self-cast effect in which strands of light spiral down from the caster into a pile ahead
 * of them, the pile grows into a doll whose body, arms and head swell in one after another, and
 * the doll then slides forward, rocks and settles. The constructor turns the span into beat ticks.
 * onTick fires sounds, motes and dust once at those ticks, and both render passes place the doll
 * from the same timing helpers. settleFlash is set by settle, decays in onTick and is read by both
 * render passes.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Substitute: light pours from the caster into a heap in front of them, which builds up into a cream doll
 * (body, arms, head), then slides a step forward, rocks and settles with a puff of dust.
 */

final class SubstituteFx extends AbstractSelfFx {

    private static final int CREAM = 0xFFEFE3C4;
    private static final int CREAM_DEEP = 0xFFC9BC97;
    private static final int OUTLINE = 0xFF6E6858;
    private static final int LIGHT = 0xFFFFF6DC;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int DUST = 0xFF6B6250;

    // Beat positions as fractions of the span; the build stages are authored against NOMINAL_TICKS and
    // squeezed or stretched to the actual span.
    private static final float BUILD_AT = 0.25f;
    private static final float STEP_AT = 0.71f;
    private static final float SLIDE_AT = 0.17f;
    private static final int MIN_SPAN = 24;
    private static final float NOMINAL_TICKS = 48f;
    private static final int COST_RIBBONS = 4;
    private static final int COST_POINTS = 13;
    private static final double COST_TURNS = 1.35;
    private static final int COST_CARRY = 3;

    /**
     * Stage starts in ticks after buildStart on the nominal 48-tick span, one per part: body,
     * arms, head.
     */
    private static final int[] STAGE_AT = {0, 8, 14};
    private static final float[] STAGE_RAMP = {8f, 6f, 7f};

    private static final int PART_BODY = 0;
    private static final int PART_ARMS = 1;
    private static final int PART_HEAD = 2;

    private static final int BODY_SIDES = 10;
    private static final int ARM_SIDES = 6;
    private static final int HEAD_RINGS = 6;
    private static final int HEAD_SIDES = 12;

    private static final float OUTLINE_SWELL = 1.09f;
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /**
     * Unit horizontal direction the caster faces; the doll stands and slides along it.
     */
    private final Vec3 forward;
    private final int buildStart;
    private final int stepStart;
    private final int settleTick;
    private final int slideTicks;
    private final int[] stageAt = new int[STAGE_AT.length];
    private final float[] stageRamp = new float[STAGE_RAMP.length];

    private float settleFlash;

    /**
     * With a 48-tick duration, squeeze is 1, buildStart 12, stepStart 34, settleTick 42 and
     * slideTicks 8. With 20 ticks the span is raised to 24 (squeeze 0.5), giving buildStart 6,
     * stepStart 17, settleTick 18 and stage starts 0, 4, 7.
     */
    SubstituteFx(Entity user, Vec3 feet, float radius, int spanTicks) {
        super(user, feet, radius, spanTicks);
        this.forward = facingOf(user);
        int span = Math.max(MIN_SPAN, this.duration);
        float squeeze = span / NOMINAL_TICKS;
        this.buildStart = Math.round(span * BUILD_AT);
        this.stepStart = Math.round(span * STEP_AT);
        // Capped at two ticks before the end so the settle beat and its flash still fit in the
        // duration.
        this.settleTick = Math.min(this.duration - 2, this.stepStart + Math.max(4, Math.round(span * SLIDE_AT)));
        // At least 1 so slide never divides by zero when the cap pulls settleTick down to
        // stepStart.
        this.slideTicks = Math.max(1, this.settleTick - this.stepStart);
        for (int i = 0; i < STAGE_AT.length; i++) {
            this.stageAt[i] = Math.round(STAGE_AT[i] * squeeze);
            // Ramps never drop below 2 ticks, so a squeezed part still grows over more than one
            // frame.
            this.stageRamp[i] = Math.max(2f, STAGE_RAMP[i] * squeeze);
        }
    }

    /**
     * A yaw of 0 gives (0, 0, 1). A null user or a near-zero vector falls back to +X, so forward
     * is always unit length.
     */
    private static Vec3 facingOf(Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** The doll stands a little shorter than the caster. */
    private double dollHeight() {
        return height() * 0.85;
    }

    private double bodyRadius() {
        return Math.max(0.22, size() * 0.2);
    }

    private double stepDistance() {
        return Math.max(0.8, Math.max(body().getXsize(), body().getZsize()));
    }

    /** How far in front of the caster's feet the doll first stands. */
    private double standoff() {
        return Math.max(body().getXsize(), body().getZsize()) * 0.5 + bodyRadius() + 0.35;
    }

    // ── procedural animation ──

    private float slide(float t) {
        if (t <= stepStart) return 0f;
        float k = Math.min(1f, (t - stepStart) / slideTicks);
        return k * k * (3f - 2f * k);
    }

    /** Damped forward rocking once the step begins. */
    private float wobble(float t) {
        if (t <= stepStart) return 0f;
        float k = t - stepStart;
        // The angle is 0 at stepStart and its envelope shrinks by exp(-0.11) each tick, to about a
        // third after 10 ticks.
        return (float) (Math.sin(k * 0.72) * 0.19 * Math.exp(-k * 0.11));
    }

    /** How far along its growing beat a part is, overshooting a touch before it settles. */
    private float part(float t, int which) {
        // s runs 0 to 1 over the part's ramp, starting stageAt ticks after buildStart. At s = 0.5
        // the ease is 0.5, times 1.16, giving 0.58. At s = 1 the sine term is zero, so the
        // overshoot ends exactly at 1.
        float s = (t - buildStart - stageAt[which]) / stageRamp[which];
        if (s <= 0f) return 0f;
        if (s >= 1f) return 1f;
        float ease = s * s * (3f - 2f * s);
        return ease * (1f + 0.16f * (float) Math.sin(s * Math.PI));
    }

    private Vec3 dollBase(float t) {
        double out = standoff() + slide(t) * stepDistance();
        // The small lift keeps the doll's base just off the ground plane.
        return feet().add(forward.scale(out)).add(0, 0.02, 0);
    }

    private Vec3 dollUp(float t) {
        float w = wobble(t);
        // Tilts straight up toward forward by the wobble angle; the result stays unit length
        // because forward is horizontal and unit.
        return new Vec3(0, Math.cos(w), 0).add(forward.scale(Math.sin(w)));
    }

    @Override
    protected void onTick() {
        // Decays before settle can reset it, so the settle tick's frames see the full 1. At 0.86
        // per tick it falls under the 0.03 draw threshold after 24 ticks.
        settleFlash *= 0.86f;
        if (age == 1) beginCost();
        if (age <= buildStart) {
            gatherSelf(0.9f);
            pourLight();
        }
        if (age == buildStart) beginBuild();
        // stageAt[0] is 0, so the body rustle fires on the same tick as beginBuild.
        for (int i = 0; i < stageAt.length; i++) if (age == buildStart + stageAt[i]) stageRustle(i);
        if (age == stepStart) beginStep();
        if (age == settleTick) settle();
    }

    // ── beat: cost ──

    private void beginCost() {
        Vec3 c = center();
        sound(c, SoundEvents.SOUL_ESCAPE.value(), 0.65f, 1.45f);
        sound(c, SoundEvents.ALLAY_ITEM_GIVEN, 0.6f, 0.75f);
        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 0.7f);
        traumaNear(0.06f, 14);
    }

    private void pourLight() {
        // buildStart is at least 6 (24 × 0.25), so this never divides by zero. k climbs to 1 at
        // the start of the build.
        float k = (float) age / buildStart;
        Vec3 f = feet();
        Vec3 pile = dollBase(age);
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // The spawn ring shrinks from half the size to a quarter as k grows, drawing the light
            // inward.
            double r = size() * 0.5 * (1 - k * 0.5);
            Vec3 at = f.add(Math.cos(a) * r, height() * (0.25 + rnd.nextDouble() * 0.7), Math.sin(a) * r);
            // Each mote aims at the pile, with a small downward bias so it falls as it travels.
            mote(at, pile.subtract(at).normalize().scale(0.07 + rnd.nextDouble() * 0.05).add(0, -0.04, 0),
                    12 + rnd.nextInt(6), 0.05f, LIGHT, WHITE, 0.004f, 0.94f);
        }
        if (age % 3 == 0) {
            // Every third tick; the pitch rises from 0.8 to 1.3 as the pour nears the build.
            sound(pile, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 0.8f + k * 0.5f);
            sound(pile, SoundEvents.HONEY_BLOCK_SLIDE, 0.22f, 1.3f);
        }
    }

    private void beginBuild() {
        thrustSelf(0f);
        Vec3 f = feet();
        sound(f, SoundEvents.SLIME_SQUISH, 0.55f, 0.65f);
    }

    /** A part taking shape, once, each time. */
    private void stageRustle(int part) {
        Vec3 f = dollBase(age);
        float pitch = 0.85f + part * 0.22f;
        sound(f, SoundEvents.MOSS_BREAK, 0.7f, pitch);
        sound(f, SoundEvents.GRASS_PLACE, 0.55f, pitch + 0.1f);
        sound(f, SoundEvents.HANGING_ROOTS_BREAK, 0.5f, pitch - 0.1f);
        traumaNear(part == PART_HEAD ? 0.09f : 0.05f, 14);
        double r = bodyRadius();
        // Dust rises at 0.2, 0.48 and 0.72 of the doll height for body, arms and head.
        double y = part == PART_HEAD ? dollHeight() * 0.72 : dollHeight() * (0.2 + part * 0.28);
        for (int i = 0; i < 6; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(f.add(out.scale(r * 1.1)).add(0, y, 0),
                    out.scale(0.02 + rnd.nextDouble() * 0.02).add(0, 0.015, 0),
                    16 + rnd.nextInt(8), 0.18f, 0.02f, DUST, 0.26f);
        }
    }

    // ── beat: the walk ──

    private void beginStep() {
        swaySelf(2, 9f);
        Vec3 f = dollBase(age);
        sound(f, SoundEvents.SAND_PLACE, 0.6f, 0.85f);
        sound(f, SoundEvents.SLIME_SQUISH, 0.45f, 0.8f);
    }

    private void settle() {
        settleFlash = 1f;
        Vec3 f = dollBase(age);
        sound(f, SoundEvents.GRAVEL_BREAK, 0.7f, 0.9f);
        sound(f, SoundEvents.SAND_FALL, 0.5f, 1.1f);
        sound(f, SoundEvents.SLIME_SQUISH, 0.5f, 0.7f);
        traumaNear(0.14f, 18);
        double r = bodyRadius() * 1.4;
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Ten puffs start in a ring at about the body radius and drift outward.
            puff(f.add(out.scale(r * 0.7)).add(0, 0.06, 0),
                    out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.012, 0),
                    18 + rnd.nextInt(8), 0.24f, 0.035f, DUST, 0.3f);
        }
    }

    // ── drawing ──

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // cost ramps to 1 at buildStart. bleed then fades the ribbons and disc out over 8 ticks,
        // so at buildStart + 4 it is 0.5.
        float cost = Math.min(1f, t / buildStart);
        float bleed = Math.max(0f, 1f - Math.max(0f, t - buildStart) / 8f);
        if (bleed > 0.02f) {
            for (int i = 0; i < COST_RIBBONS; i++) {
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, costRibbon(i, t, cost),
                        0.22f, 0.05f, LIGHT, WHITE, 0.55f * bleed * fade, 0.05f * bleed * fade);
            }
            Vec3 f = dollBase(t);
            FxGeometry.disc(buffer, cam, new Vec3(f.x, f.y + 0.05, f.z), new Vec3(0, 1, 0),
                    (float) (bodyRadius() * 1.8 * cost), 16, WHITE, LIGHT, 0.3f * bleed * fade, 0.02f * bleed * fade);
        }
        if (settleFlash > 0.03f) {
            Vec3 f = dollBase(t);
            // Expanding ground ring as the doll settles.
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.04, f.z,
                    (float) (bodyRadius() * (1.4 + 2.2 * (1f - settleFlash))), 0.2f, LIGHT, 0.45f * settleFlash * fade, 26);
        }
    }

    /**
     * One strand of light spiralling down from the caster; its last points bend over into the pile.
     */
    private Vec3[] costRibbon(int which, float t, float cost) {
        Vec3 f = feet();
        Vec3 pile = dollBase(t).add(0, 0.1, 0);
        Vec3[] pts = new Vec3[COST_POINTS];
        // The four strands are a quarter turn apart and all rotate 0.11 radians per tick.
        double base = which * Math.PI / 2.0 + t * 0.11;
        double top = height() * 0.95;
        // With 13 points and a carry of 3, this is 9, so points 10, 11 and 12 are pulled toward
        // the pile.
        int carryFrom = COST_POINTS - 1 - COST_CARRY;
        for (int i = 0; i < COST_POINTS; i++) {
            double s = i / (double) (COST_POINTS - 1);
            // reach 0 is the top of the spiral and 1 its foot. Dividing by cost packs most points
            // at the foot early on, so the strand lengthens downward as cost grows. The 0.1 floor
            // avoids dividing by zero at t = 0.
            double reach = Math.min(1.0, s / Math.max(0.1, cost));
            double a = base + reach * COST_TURNS * Math.PI * 2.0;
            double r = size() * (0.62 - 0.44 * reach);
            double y = top * (1.0 - reach) + 0.08;
            Vec3 on = f.add(Math.cos(a) * r, y, Math.sin(a) * r);
            if (i > carryFrom) {
                double c = (i - carryFrom) / (double) COST_CARRY;
                // The smoothstep weights are about 0.26, 0.74 and 1, so the last point lands on
                // the pile exactly.
                on = on.lerp(pile, c * c * (3.0 - 2.0 * c));
            }
            pts[i] = on;
        }
        return pts;
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float bodyK = part(t, PART_BODY);
        float armK = part(t, PART_ARMS);
        float headK = part(t, PART_HEAD);
        // The heap rises with the pour and shrinks away as the body grows, reaching zero once
        // bodyK is 1.
        float heap = Math.min(1f, t / buildStart) * (1f - Math.min(1f, bodyK));
        Vec3 base = dollBase(t);
        Vec3 up = dollUp(t);
        float alpha = fade;

        if (heap > 0.02f) heap(fog, cam, base, heap, alpha);

        // Nothing but the heap draws until the body starts growing.
        if (bodyK <= 0.02f) return;
        double h = dollHeight();
        double br = bodyRadius();
        // The body reaches 0.58 of the doll height and can briefly overshoot it while part()
        // peaks.
        double bodyH = h * 0.58 * bodyK;
        Vec3 shoulder = base.add(up.scale(bodyH));

        // Outline shell first: slightly larger, darker and fainter.
        drawDoll(fog, cam, base, up, br * OUTLINE_SWELL, bodyH * OUTLINE_SWELL,
                armK, headK, h * OUTLINE_SWELL, OUTLINE, OUTLINE, 0.34f * alpha);

        // Then the doll itself over it.
        drawDoll(fog, cam, base, up, br, bodyH,
                armK, headK, h, CREAM, CREAM_DEEP, 0.92f * alpha);
        // A collar disc at the shoulder is drawn only once the head starts, under where the head
        // sits.
        if (headK > 0.02f) FxGeometry.disc(fog, cam, shoulder, up, (float) (br * 0.98), 10, CREAM_DEEP, OUTLINE, 0.7f * alpha, 0.5f * alpha);

        if (settleFlash > 0.03f) FxGeometry.ring(fog, cam, base.x, base.y + 0.03, base.z,
                (float) (br * (1.6 + 2.4 * (1f - settleFlash))), 0.35f, DUST, 0.4f * settleFlash * alpha, 24);
    }

    private void heap(VertexConsumer fog, Vec3 cam, Vec3 base, float k, float alpha) {
        // The heap is a short cylinder tapering to 0.8 of its radius, capped by a dome of that
        // same radius.
        double r = bodyRadius() * 1.5 * k;
        double hgt = dollHeight() * 0.17 * k;
        Vec3 up = new Vec3(0, 1, 0);
        FxGeometry.cylinder(fog, cam, base, base.add(0, hgt, 0), (float) r, (float) (r * 0.8), 10,
                CREAM_DEEP, CREAM, 0.85f * alpha, 0.85f * alpha);
        FxGeometry.sphereBand(fog, cam, base.add(0, hgt, 0), up, (float) (r * 0.8), 0, HALF_PI,
                3, 10, CREAM, CREAM, 0.85f * alpha, 0.85f * alpha);
    }

    /** The doll's solids at one scale: a tapered body, two arms, the head. */
    private void drawDoll(VertexConsumer fog, Vec3 cam, Vec3 base, Vec3 up,
                          double br, double bodyH, float armK, float headK,
                          double h, int color, int deep, float alpha) {
        Vec3 top = base.add(up.scale(bodyH));
        FxGeometry.cylinder(fog, cam, base, top, (float) br, (float) (br * 0.86), BODY_SIDES, deep, color, alpha, alpha);
        FxGeometry.disc(fog, cam, base.add(up.scale(0.01)), up, (float) br, BODY_SIDES, deep, deep, alpha, alpha);
        if (armK > 0.02f) {
            // Horizontal vector at right angles to forward; with forward (0, 0, 1) it is (1, 0,
            // 0). The loop uses it at -1 and +1 for the two arms.
            Vec3 side = new Vec3(forward.z, 0, -forward.x);
            Vec3 arm = up.scale(bodyH * 0.8);
            // Arms leave at 0.8 of the body height and reach 1.55 body radii at full armK,
            // dropping by 0.3 of that reach at the hand.
            double reach = br * 1.55 * armK;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 shoulder = base.add(arm).add(side.scale(s * br * 0.82));
                Vec3 hand = shoulder.add(side.scale(s * reach)).subtract(up.scale(reach * 0.3));
                FxGeometry.cylinder(fog, cam, shoulder, hand, (float) (br * 0.34), (float) (br * 0.28), ARM_SIDES, color, deep, alpha, alpha);
                FxGeometry.sphereBand(fog, cam, hand, up, (float) (br * 0.28), -HALF_PI, HALF_PI,
                        3, ARM_SIDES, deep, color, alpha, alpha);
            }
        }
        if (headK > 0.02f) {
            // The head radius comes from the full doll height, not from bodyH. Its centre rises
            // 0.92 radii as headK grows, so it sits on the top of the body.
            double hr = h * 0.19;
            Vec3 headAt = top.add(up.scale(hr * 0.92 * headK));
            FxGeometry.sphereBand(fog, cam, headAt, up, (float) (hr * headK), -HALF_PI, HALF_PI,
                    HEAD_RINGS, HEAD_SIDES, deep, color, alpha, alpha);
        }
    }
}
