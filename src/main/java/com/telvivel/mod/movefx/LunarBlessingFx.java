/*
 * Plays a timed self effect around the caster, with particles and sounds from onTick and geometry
 * from the render hooks. onTick moves the ground wave front, spawns each phase's particles and
 * fires each beat's one-time sounds. renderCore draws the pool rings, the front, the sheet and the
 * shell. renderDark draws the dark discs. Phase boundaries come from the duration once, in the
 * constructor. Ticks and frames share the double-buffered front arrays, the fixed pool rings and
 * the decaying crest and mendFlash values.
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

/**
 * Self effect in four beats: a dark mark gathers under the caster, a pale wave
 * front rolls outward over the ground while a pool ring settles at the feet,
 * then a rising sheet and a mending shell close in around the caster.
 */
final class LunarBlessingFx extends AbstractSelfFx {
    private static final int COLD = 0xFFBFD9FF;
    private static final int SILVER = 0xFFEAF2FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int VIOLET = 0xFFB49CE8;
    private static final int DUSK = 0xFF6E8CC4;
    private static final int NIGHT = 0xFF1B1430;

    /**
     * Reference length the beat constants were timed for; beat rescales each one by
     * duration/NOMINAL, so a 27-tick effect gets turnEnd round(12*27/54)=6.
     */
    private static final int NOMINAL = 54;
    private static final int TURN_END = 12;
    private static final int RISE_END = 26;
    private static final int TIDE_END = 40;
    private static final int END_AT = 54;

    /**
     * Segment count of the front circle; arrays hold RIM+1 points because index RIM lands at angle
     * 2π, repeating point 0 and closing the loop.
     */
    private static final int RIM = 20;
    private static final double RIM_NEAR = 0.85;
    private static final double RIM_FAR = 3.40;
    private static final double SKIRT = 0.30;
    private static final double LIFT = 0.045;
    private static final double POOL_R = 1.0;
    private static final int POOL_SEGS = 18;
    /**
     * Each entry is one pool ring's radius as a fraction of poolRadius: an inner ring at half and
     * an outer ring at full size.
     */
    private static final double[] POOL_AT = {0.5, 1.0};
    private static final double SHELL_SPAN = 1.18;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * The constructor keeps minimum gaps between beats even for short durations. For duration 20
     * they come out as 4, 10, 18 and 23, so endAt can exceed duration-1.
     */
    private final int turnEnd, riseEnd, tideEnd, endAt;
    /**
     * front holds this tick's ring points and frontPrev last tick's; stepFront swaps them so the
     * render can interpolate between the two.
     */
    private Vec3[] front = new Vec3[RIM + 1];
    private Vec3[] frontPrev = new Vec3[RIM + 1];
    private Vec3[][] poolRings;
    private Vec3 poolCentre;
    /**
     * Pulse strengths set to 1 at a beat and then multiplied down each tick.
     */
    private float crest, mendFlash;
    /**
     * One-shot latches so each beat's sounds and setup run on a single tick only.
     */
    private boolean opened, risen, rolled, mended;

    LunarBlessingFx(Entity user, Vec3 feetAnchor, float scale, int durationTicks) {
        super(user, feetAnchor, scale, durationTicks);
        this.turnEnd = Math.max(4, beat(TURN_END));
        this.riseEnd = Math.max(turnEnd + 6, beat(RISE_END));
        this.tideEnd = Math.max(riseEnd + 8, beat(TIDE_END));
        this.endAt = Math.max(tideEnd + 5, Math.min(duration - 1, beat(END_AT)));
    }

    private int beat(int nominal) {
        // Result is never below 1, so a zero-length beat cannot occur.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep 3e²−2e³ on the clamped input, giving zero slope at both ends; ease(0.5) is
        // 0.5.
        return e * e * (3f - 2f * e);
    }

    private AABB shell() {
        AABB posed = posedUserBox();
        // Falls back to body() when no posed box is available.
        return posed != null ? posed : body();
    }

    private double gauge() {
        AABB b = shell();
        // Largest box side, floored at 0.1; every radius and height in the effect scales from
        // this.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private Vec3 floorUnder() {
        return casterGround();
    }

    private Vec3 pool() {
        return floorUnder().add(0, LIFT, 0);
    }

    private double poolRadius() {
        return gauge() * POOL_R;
    }

    private float tide(float t) {
        if (t < riseEnd) return 0f;
        // Ramps from 0 at riseEnd to 1 at tideEnd; the divisor is at least 1, so equal beats do
        // not divide by zero.
        return ease((t - riseEnd) / Math.max(1f, tideEnd - riseEnd));
    }

    private float glow(float t) {
        if (t < turnEnd) return 0f;
        return ease((t - turnEnd) / Math.max(1f, riseEnd - turnEnd));
    }

    private float mend(float t) {
        if (t < tideEnd) return 0f;
        return ease((t - tideEnd) / Math.max(1f, endAt - tideEnd));
    }

    private float night(float t) {
        if (t >= riseEnd) return 0f;
        // Before turnEnd the out term is 1 because its input clamps to 0, so night rises over the
        // first beat, then falls to 0 by riseEnd.
        float in = ease(t / Math.max(1f, turnEnd));
        float out = 1f - ease((t - turnEnd) / Math.max(1f, riseEnd - turnEnd));
        return in * out;
    }

    private void stepFront() {
        // No points exist before turnEnd, so front[0] stays null and drawFront draws nothing.
        if (age < turnEnd) return;
        Vec3 c = floorUnder();
        // Radius grows from RIM_NEAR to RIM_FAR times gauge as tide goes 0 to 1; with gauge 1.8
        // that is 1.53 to 6.12.
        double r = gauge() * (RIM_NEAR + (RIM_FAR - RIM_NEAR) * tide(age));
        Vec3[] swap = frontPrev;
        frontPrev = front;
        front = swap;
        for (int i = 0; i <= RIM; i++) {
            double a = Math.PI * 2 * i / RIM;
            front[i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r).add(0, LIFT, 0);
        }
        // On the first step the swapped-in frontPrev is the untouched all-null array, so it gets a
        // copy of front to give interpolation a start.
        if (frontPrev[0] == null) System.arraycopy(front, 0, frontPrev, 0, RIM + 1);
    }

    private void layPool() {
        Vec3 c = pool();
        poolCentre = c;
        // Laid once when the tide begins, so the pool stays where the caster stood at that moment.
        poolRings = new Vec3[POOL_AT.length][POOL_SEGS + 1];
        for (int ring = 0; ring < POOL_AT.length; ring++) {
            double r = poolRadius() * POOL_AT[ring];
            for (int i = 0; i <= POOL_SEGS; i++) {
                double a = Math.PI * 2 * i / POOL_SEGS;
                poolRings[ring][i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r).add(0, LIFT, 0);
            }
        }
    }

    @Override
    protected void onTick() {
        stepFront();

        if (!opened) {
            opened = true;
            channelSelf(Math.max(10f, endAt - 2));
            sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.34f, 0.58f);
            sound(floorUnder(), SoundEvents.POWDER_SNOW_PLACE, 0.30f, 0.72f);
        }

        if (age <= turnEnd) {
            Vec3 c = floorUnder();
            // Two dark puffs per tick until turnEnd, at 0.4 to 1.8 times the near rim radius.
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double r = gauge() * RIM_NEAR * (0.4 + rnd.nextDouble() * 1.4);
                Vec3 at = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r);
                puff(at.add(0, 0.08, 0), new Vec3(0, 0.008, 0).add(jitter(0.006)),
                        26 + rnd.nextInt(12), (float) (gauge() * 0.24) * scale,
                        0.006f, NIGHT, 0.26f, 0.001f, 0.93f);
            }
        }

        if (age > turnEnd && !risen) {
            risen = true;
            sound(floorUnder(), SoundEvents.BEACON_ACTIVATE, 0.44f, 0.95f);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.30f, 1.35f);
        }

        if (age > turnEnd && age <= tideEnd) {
            Vec3 c = floorUnder();
            double reach = gauge() * (RIM_NEAR + (RIM_FAR - RIM_NEAR) * tide(age));
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                // Square root of the random value spreads points evenly by area instead of
                // crowding the centre.
                double r = reach * Math.sqrt(rnd.nextDouble());
                Vec3 at = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r);
                mote(at.add(0, LIFT, 0), new Vec3(0, 0.032 + rnd.nextDouble() * 0.03, 0).add(jitter(0.008)),
                        18 + rnd.nextInt(10), 0.042f * scale, SILVER, COLD, -0.0004f, 0.98f);
            }
        }

        if (age > riseEnd && !rolled) {
            rolled = true;
            // crest starts at 1, is held at 0.55 or more until tideEnd, then only decays.
            crest = 1f;
            layPool();
            sound(floorUnder(), SoundEvents.CONDUIT_ACTIVATE, 0.40f, 1.20f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.32f, 0.88f);
        }

        if (age > riseEnd && age <= tideEnd) {
            crest = Math.max(crest, 0.55f);
            for (int k = 0; k < 3; k++) {
                // nextInt(RIM) skips index RIM, which duplicates point 0.
                Vec3 p = front[rnd.nextInt(RIM)];
                mote(p.add(jitter(0.05 * scale)).add(0, 0.30 * gauge() * rnd.nextDouble(), 0),
                        new Vec3(0, 0.04 + rnd.nextDouble() * 0.03, 0).add(jitter(0.012)),
                        14 + rnd.nextInt(8), 0.042f * scale, WHITE, SILVER, -0.0004f, 0.98f);
            }
            // A chime every sixth tick, its pitch rising from 0.90 to 1.45 as the tide spreads.
            if (age % 6 == 0) {
                sound(front[0], SoundEvents.NOTE_BLOCK_CHIME.value(), 0.26f, 0.90f + tide(age) * 0.55f);
            }
        }

        if (age > tideEnd && !mended) {
            mended = true;
            mendFlash = 1f;
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.48f, 0.90f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.40f, 0.72f);
            traumaNear(0.05f, 16.0);
        }

        if (age > tideEnd) {
            Vec3 c = pool();
            AABB b = shell();
            float m = mend(age);
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double r = poolRadius() * rnd.nextDouble();
                double climb = 0.04 + rnd.nextDouble() * 0.03;
                // Lifetime is roughly the ticks needed to climb from the pool to the box bottom,
                // at least 8: a 0.5 gap at climb 0.05 gives 10, plus up to 5.
                mote(c.add(Math.cos(a) * r, 0.02, Math.sin(a) * r), new Vec3(0, climb, 0).add(jitter(0.008)),
                        (int) Math.max(8, (b.minY - c.y) / climb) + rnd.nextInt(6),
                        0.044f * scale, SILVER, COLD, -0.0004f, 0.99f);
            }
            if (m > 0.35f) {
                for (int i = 0; i < 2; i++) {
                    mote(onBody(), new Vec3(0, 0.02 + rnd.nextDouble() * 0.016, 0).add(jitter(0.01)),
                            15 + rnd.nextInt(8), 0.040f * scale, WHITE, VIOLET, -0.0002f, 0.98f);
                }
            }
        }

        // Per-tick decay; mendFlash falls below the ring's 0.04 cutoff after about 25 ticks.
        crest *= 0.90f;
        mendFlash *= 0.88f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order is fixed: pool first, then front, sheet and shell.
        drawPool(buffer, cam, camLeft, camUp, t);
        drawFront(buffer, cam, camLeft, camUp, t);
        drawSheet(buffer, cam, t);
        drawShell(buffer, cam, t);
    }

    private void drawFront(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (front[0] == null) return;
        float g = glow(t);
        if (g <= 0.02f) return;
        float gone = mend(t);
        // Opacity rises with glow and drops by up to 85% as the mend phase completes.
        float a = (0.28f + 0.42f * g) * (1f - gone * 0.85f) * fade;
        if (a <= 0.02f) return;

        // Fraction of the way from the previous tick's points to the current ones for this frame.
        float part = clamp01(t - age);
        Vec3[] path = new Vec3[RIM + 1];
        for (int i = 0; i <= RIM; i++) {
            path[i] = frontPrev[i] == null ? front[i] : frontPrev[i].lerp(front[i], part);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.15f * scale, 0.15f * scale,
                WHITE, SILVER, a, a * 0.80f);

        float skirtA = a * (0.50f + 0.30f * crest);
        // Skirt height grows from 0.6 to 1.2 times SKIRT·gauge with the tide.
        double h = gauge() * SKIRT * (0.60 + 0.60 * tide(t));
        for (int i = 0; i < RIM; i++) {
            FxGeometry.wall(buffer, cam, path[i], path[i + 1], (float) h, COLD, WHITE, skirtA, 0f);
        }
    }

    private void drawPool(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (poolRings == null) return;
        float a = (0.22f + 0.38f * glow(t)) * fade;
        if (a <= 0.02f) return;
        for (int ring = 0; ring < poolRings.length; ring++) {
            // Ring 0 gets width 0.14 and full alpha, ring 1 width 0.10 and three quarters alpha.
            float w = (0.14f - ring * 0.04f) * scale;
            int tone = ring == 0 ? WHITE : SILVER;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, poolRings[ring], w, w,
                    tone, tone, a * (1f - ring * 0.25f), a * 0.55f);
        }
        FxGeometry.disc(buffer, cam, poolCentre, UP, (float) (poolRadius() * POOL_AT[0]) * 0.90f,
                POOL_SEGS, WHITE, COLD, a * 0.50f, 0f);
    }

    private void drawSheet(VertexConsumer buffer, Vec3 cam, float t) {
        float m = mend(t);
        if (m <= 0.02f) return;
        // Sine of π·m rises and falls, peaking at m = 0.5.
        float a = (float) Math.sin(Math.PI * clamp01(m)) * 0.42f * fade;
        if (a <= 0.02f) return;
        AABB b = shell();
        Vec3 base = pool();
        // Top is kept at least a quarter gauge above the base.
        Vec3 top = new Vec3(b.getCenter().x, Math.max(base.y + gauge() * 0.25, b.minY), b.getCenter().z);
        float rb = (float) poolRadius();
        float rt = (float) (Math.max(b.getXsize(), b.getZsize()) * 0.5 * 0.85);
        FxGeometry.cylinder(buffer, cam, base, top, rb, rt, 16, COLD, SILVER, a, a * 0.7f);
        FxGeometry.cylinder(buffer, cam, base, top.lerp(base, 0.25), rb * 0.45f, rt * 0.55f, 12, SILVER, WHITE, a * 0.8f, 0f);
    }

    private void drawShell(VertexConsumer buffer, Vec3 cam, float t) {
        float m = mend(t);
        if (m <= 0.05f) return;
        // Input rescales so the shell appears from m = 0.25 and peaks at m = 0.625.
        float a = (float) Math.sin(Math.PI * clamp01((m - 0.25f) / 0.75f)) * 0.36f * fade;
        if (a <= 0.02f) return;
        AABB b = shell();
        Vec3 c = b.getCenter();
        float r = (float) (Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())) * 0.5 * SHELL_SPAN);
        FxGeometry.sphereBand(buffer, cam, c, UP, r * (0.94f + 0.12f * m),
                -1.4f, 1.4f, 3, 18, COLD, SILVER, a, a * 0.60f);
        FxGeometry.sphereBand(buffer, cam, c, UP, r * (1.16f + 0.16f * m),
                -1.2f, 1.2f, 2, 16, SILVER, VIOLET, a * 0.45f, a * 0.20f);
        if (mendFlash > 0.04f) {
            // Ring expands from r toward 2.1r as mendFlash decays from 1.
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, r * (1f + 1.10f * (1f - mendFlash)),
                    0.10f * scale, WHITE, 0.35f * mendFlash * fade, 20);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float n = night(t);
        if (n <= 0.02f) return;
        Vec3 c = pool();
        // Dark disc widens from 0.8 to 1.7 times the near rim radius as night strengthens.
        float r = (float) (gauge() * RIM_NEAR * (0.80 + 0.90 * n));
        float a = 0.38f * n * fade;
        FxGeometry.disc(fog, cam, c, UP, r, POOL_SEGS, NIGHT, NIGHT, a, a * 0.35f);
        FxGeometry.disc(fog, cam, c.add(0, 0.01, 0), UP, r * 1.35f, POOL_SEGS, NIGHT, DUSK, a * 0.5f, 0f);
    }
}
