package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Inferno: a ring of flame closes around the hearth, a flame column rises
 * out of it, roars once into the target and then collapses, leaving the
 * target burning.
 */
final class InfernoFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int WHITE_HOT = 0xFFFFF7E2;
    private static final int GOLD = 0xFFFFC340;
    private static final int ORANGE = 0xFFFF7614;
    private static final int DEEP_RED = 0xFFC12208;
    private static final int EMBER = 0xFF6E1203;
    private static final int BLUE_SEED = 0xFF9ED6FF;
    private static final int SMOKE = 0xFF201A15;
    private static final int SMOKE_PALE = 0xFF4A4038;

    // ---- timing (in ticks at the nominal duration) ----
    private static final int NOMINAL = 56;
    /** flue-ring congeals here. */
    private static final int RING_END = 16;
    /** the column starts rising here. */
    private static final int CHIMNEY_START = 16;
    private static final int CHIMNEY_RISE = 10;
    /** the roar — the detonation. */
    private static final int ROAR_TICK = 34;
    /** the roar ends and the column collapses. */
    private static final int ROAR_END = 44;
    private static final int MOVE_END = 56;
    /** angular span of one trailing arc of the ring. */
    private static final double HEAD_SPAN = 0.35;

    // ---- composition ----
    private static final int TAIL_ARCS = 6;
    private static final int STAVES = 16;
    private static final int DRAFTS = 9;      // inner-flame draughts climbing the column
    private static final int DRAFT_POINTS = 4;
    private static final int INTAKES = 8;     // intake ribbons drawn in along the ground
    private static final int INTAKE_POINTS = 5;
    private static final int RIM_LICKS = 8;
    private static final int THROAT_LICKS = 4;
    private static final int ROAR_TONGUES = 10;
    private static final int PATCHES = 5;
    private static final int SMOKE_SLICES = 3;
    /** height fraction of the white-hot base of the column. */
    private static final double WHITE_BASE = 0.26;
    /** outer reach of the intake, in flue radii. */
    private static final double INTAKE_REACH = 3.2;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final double groundY;
    private final double bodyH;
    private final double hw;
    /** flue-ring radius — the congealing crater. */
    private final double flueR;
    /** full column height. */
    private final double flueH;

    /** burning spots on the target's body. */
    private final double[] patchAngle = new double[PATCHES];
    private final double[] patchHeight = new double[PATCHES];
    private final float[] patchFlick = new float[PATCHES];

    // ---- beats ----
    private final int ringEnd;
    private final int standAt;
    private final int roarAt;
    private final int roarEnd;
    private final int endTick;

    private Vec3 hearth;
    private float flash;
    private boolean stood;
    private boolean roared;
    private boolean collapsed;

    InfernoFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        this.hw = Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
        this.flueR = Math.max(1.1, hw * 1.3);
        // Column height is at least 3.5 blocks and otherwise 2.6 body heights, so a 1.8-tall
        // target gets a column of about 4.68.
        this.flueH = Math.max(3.5, bodyH * 2.6);               // well above the hitbox
        // Beats are rescaled from the nominal 56-tick timeline and then clamped upward in
        // sequence, so each beat lands on or after the one before even at very short durations.
        // With a 28-tick duration the nominal 16/34/44/56 become 8/17/22/28.
        this.ringEnd = Math.max(4, beat(RING_END));
        this.standAt = Math.max(ringEnd, beat(CHIMNEY_START));
        // The roar never comes before the column has had its full CHIMNEY_RISE ticks to stand. At
        // a 28-tick duration standAt is 8, so the roar moves from the scaled 17 to 18.
        this.roarAt = Math.max(standAt + CHIMNEY_RISE, beat(ROAR_TICK));
        // This keeps at least four ticks of roar so that whiteBase has room to ramp in.
        this.roarEnd = Math.max(roarAt + 4, beat(ROAR_END));
        // This is capped at the real duration, so for very short durations endTick can fall below
        // roarEnd + 6. The collapse and burn phases then get squeezed, but the divisors are
        // clamped to at least 1.
        this.endTick = Math.min(duration, Math.max(roarEnd + 6, beat(MOVE_END)));
        this.hearth = ground();

        // The seed is fixed, so the burning patches sit in the same places on every cast and are
        // independent of the shared rnd.
        Random seedRng = new Random(56081L);
        for (int i = 0; i < PATCHES; i++) {
            // Patches are spread evenly around the body and then nudged by up to 0.7 rad, so
            // adjacent spots never swap order.
            patchAngle[i] = i * (Math.PI * 2 / PATCHES) + seedRng.nextDouble() * 0.7;
            patchHeight[i] = 0.18 + seedRng.nextDouble() * 0.55;
            patchFlick[i] = seedRng.nextFloat() * 6.2f;
        }
    }

    private int beat(int nominal) {
        // The float division avoids integer truncation before rounding, and the result is at least
        // 1 so no beat lands on tick 0. For example, 16 * 40 / 56 = 11.43 rounds to 11.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** 0→1 closing progress of the flue-ring's travelling head. */
    private float ringClose(float t) {
        // Progress starts at tick 1, not 0, and reaches 1 exactly at ringEnd. The denominator is
        // clamped to at least 1 so that a ringEnd near 1 cannot divide by zero.
        return Math.min(1f, Math.max(0, (t - 1) / Math.max(1f, ringEnd - 1f)));
    }

    /** 0→1 collapse progress after the roar. */
    private float collapse(float t) {
        if (t <= roarEnd) {
            return 0;
        }
        // The denominator is kept at least 1 in case endTick is not past roarEnd.
        return Math.min(1f, (t - roarEnd) / Math.max(1, endTick - roarEnd));
    }

    /** column rise factor (0 → 1) with a late collapse fade-out. */
    private float rise(float t) {
        if (t < standAt) {
            return 0;
        }
        // The rise always spans the unscaled CHIMNEY_RISE ticks, whatever the duration. This
        // matches the roarAt clamp, so the column is fully up by the roar.
        float in = Math.min(1f, (t - standAt) / CHIMNEY_RISE);
        // The collapse multiplies the rise down, so height, draughts and rim licks all shrink
        // together after roarEnd.
        return in * (1f - collapse(t));
    }

    private float flueRadius(float t) {
        // The column radius shrinks to 55% of flueR as the collapse completes.
        return (float) (flueR * (1.0 - 0.45 * collapse(t)));
    }

    private float flueHeight(float t) {
        return (float) (flueH * rise(t));
    }

    /** strength of the white-hot base the roar leaves on the column. */
    private float whiteBase(float t) {
        if (t < roarAt) {
            return 0;
        }
        float in = Math.min(1f, (t - roarAt) / 4f);
        // The fade-out spans the same window as the collapse. It starts at roarEnd (out = 1) and
        // reaches 0 at endTick.
        float out = Math.min(1f, Math.max(0, (endTick - t) / Math.max(1, endTick - roarEnd)));
        return in * out;
    }

    /** the foot of the column, on the hearth. */
    private Vec3 foot() {
        // The small lift above groundY keeps ground-level geometry from z-fighting with the block
        // surface.
        return new Vec3(hearth.x, groundY + 0.04, hearth.z);
    }

    /** angle reached by the ring's head, 0 → 2π as the ring closes. */
    private double lead(float t) {
        return ringClose(t) * Math.PI * 2;
    }

    /** the travelling head of the flue-ring. */
    private Vec3 headPoint(float t) {
        return MoveFxDraw.onFlatRing(foot(), flueRadius(t), lead(t));
    }

    /** the column's mouth. */
    private Vec3 flueMouth(float t) {
        return foot().add(0, flueHeight(t), 0);
    }

    @Override
    protected void onTick() {
        // The flash decays by 18% per tick, so a value of 1 set at the roar drops under the 0.03
        // render threshold after about 17 ticks.
        flash *= 0.82f;
        if (age <= ringEnd) {
            // The hearth tracks the ground under the target only while the ring gathers. After
            // ringEnd it is frozen, so the column stays put if the target moves.
            hearth = ground();                     // follows the ground until the ring closes
        }

        // ---- ignition ----
        if (age == 1) {
            // The caster channels until roarEnd, which is when the pressing on the target also
            // stops.
            channelSelf(roarEnd);
            sound(hearth, SoundEvents.FIRECHARGE_USE, 1f, 0.7f);
            sound(hearth, SoundEvents.LAVA_POP, 0.9f, 0.6f);
            sound(hearth, SoundEvents.BLAZE_SHOOT, 0.8f, 0.7f);
            traumaNear(0.14f, 28);
        }

        // ---- THE GATHER: the flue-ring congeals ----
        if (age <= ringEnd) {
            gatherSelf(0.4f + 0.5f * ringClose(age));
            if (age % 3 == 0) {
                sound(hearth, SoundEvents.LAVA_POP, 0.65f, 0.7f + rnd.nextFloat() * 0.4f);
            }
            if (age % 4 == 2) {
                sound(hearth, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.2f + rnd.nextFloat() * 0.4f);
            }
            Vec3 head = headPoint(age);
            for (int i = 0; i < 4; i++) {
                // These are ember motes thrown up off the ring's travelling head. They are a mix
                // of blue and gold.
                mote(head.add(jitter(flueR * 0.12)),
                        new Vec3(0, 0.10 + rnd.nextDouble() * 0.08, 0).add(jitter(0.04)),
                        12 + rnd.nextInt(8), 0.07f,
                        rnd.nextBoolean() ? BLUE_SEED : GOLD, ORANGE, -0.003f, 0.95f);
            }
        }

        // ---- THE RISE: the column stands ----
        if (age == standAt && !stood) {
            stood = true;
            sound(hearth, SoundEvents.FIRE_AMBIENT, 0.95f, 0.5f);
            sound(hearth, SoundEvents.BREEZE_WHIRL, 0.85f, 0.5f);
            sound(hearth, SoundEvents.BLAZE_SHOOT, 0.8f, 0.6f);
            sound(hearth, SoundEvents.ENDER_DRAGON_GROWL, 0.7f, 1.6f);
            traumaNear(0.22f, 30);
            // motes shooting up from the finished ring
            for (int i = 0; i < 20; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 on = MoveFxDraw.onFlatRing(foot(), (float) flueR, a);
                mote(on, new Vec3(0, 0.22 + rnd.nextDouble() * 0.16, 0).add(jitter(0.04)),
                        18 + rnd.nextInt(12), 0.09f,
                        rnd.nextBoolean() ? GOLD : ORANGE, DEEP_RED, -0.005f, 0.97f);
            }
        }

        // ---- THE COLUMN STANDS: it chews the ground, draws in air, vents up ----
        if (age > standAt && age < endTick) {
            if (age <= roarEnd) {
                pressTarget(0.55f);            // keeps pressing the target until the roar ends
            }
            if (age % 3 == 0) {
                sound(foot(), SoundEvents.LAVA_POP, 0.6f, 0.55f + rnd.nextFloat() * 0.3f);
            }
            if (age % 4 == 1) {
                sound(foot(), SoundEvents.FIRE_EXTINGUISH, 0.55f, 0.9f + rnd.nextFloat() * 0.4f);
            }
            if (age % 6 == 3) {
                sound(foot(), SoundEvents.BREEZE_SHOOT, 0.45f, 0.75f + rnd.nextFloat() * 0.25f);
            }
            // draught intake — embers pulled in across the ground
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Embers spawn between 1.4 and 3.0 flue radii out and are given an inward velocity
                // toward the foot.
                Vec3 far = foot().add(out.scale(flueR * (1.4 + rnd.nextDouble() * 1.6))).add(0, 0.12, 0);
                mote(far, out.scale(-(0.12 + rnd.nextDouble() * 0.1)).add(0, 0.02, 0),
                        12 + rnd.nextInt(8), 0.05f, ORANGE, EMBER, -0.001f, 0.96f);
            }
            // sparks rising along the column's rim
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 on = MoveFxDraw.onFlatRing(foot(), flueRadius(age) * 0.9f, a);
                mote(on, new Vec3(0, 0.26 + rnd.nextDouble() * 0.20, 0).add(jitter(0.03)),
                        14 + rnd.nextInt(10), 0.07f,
                        rnd.nextInt(3) == 0 ? WHITE_HOT : GOLD, ORANGE, -0.006f, 0.975f);
            }
            // the flue-mouth vents its smoke to the sky
            if (rise(age) > 0.3f && age % 2 == 0) {
                puff(flueMouth(age).add(jitter(flueR * 0.5)), new Vec3(0, 0.12, 0).add(jitter(0.04)),
                        32 + rnd.nextInt(16), 0.55f, 0.08f, SMOKE, 0.38f);
            }
        }

        // ---- THE ROAR: the column detonates its built pressure ----
        if (age == roarAt && !roared) {
            roared = true;
            flash = 1f;
            strikeTarget(1.5f, React.SCORCH);
            traumaNear(0.8f, 38);
            sound(foot(), SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.5f);
            sound(foot(), SoundEvents.FIRECHARGE_USE, 1f, 0.35f);
            sound(foot(), SoundEvents.BLAZE_SHOOT, 0.9f, 0.45f);
            sound(foot(), SoundEvents.RAVAGER_ROAR, 0.9f, 0.5f);
            // the heat blast fans the motes out and up
            for (int i = 0; i < 40; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(foot().add(out.scale(flueR * 0.7)).add(0, 0.15, 0),
                        out.scale(0.08 + rnd.nextDouble() * 0.10).add(0, 0.34 + rnd.nextDouble() * 0.26, 0),
                        20 + rnd.nextInt(14), 0.10f,
                        rnd.nextInt(3) == 0 ? WHITE_HOT : GOLD, ORANGE, -0.005f, 0.975f);
            }
            // the mouth drives a thick column into the sky
            for (int i = 0; i < 10; i++) {
                puff(flueMouth(age).add(jitter(flueR * 0.7)), new Vec3(0, 0.16, 0).add(jitter(0.06)),
                        34 + rnd.nextInt(16), 0.6f, 0.09f, SMOKE, 0.42f);
            }
        }

        // ---- the blaze tires and goes black ----
        if (age == roarEnd && !collapsed) {
            collapsed = true;
            sound(foot(), SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.55f);
            sound(foot(), SoundEvents.LAVA_EXTINGUISH, 0.8f, 0.7f);
            sound(targetCenter, SoundEvents.CAMPFIRE_CRACKLE, 0.7f, 0.85f);
        }

        // ---- LINGERING BURN: embers over the target's body ----
        if (age > roarEnd && age < endTick) {
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.LAVA_POP, 0.55f, 1f + rnd.nextFloat() * 0.5f);
                mote(onTargetBody(), new Vec3(0, 0.08 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                        16 + rnd.nextInt(10), 0.055f, ORANGE, EMBER, -0.003f, 0.96f);
            }
            if (age % 5 == 0) {
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.3f + rnd.nextFloat() * 0.4f);
                puff(onTargetBody(), new Vec3(0, 0.07, 0).add(jitter(0.03)),
                        28 + rnd.nextInt(14), 0.4f, 0.05f, SMOKE, 0.26f);
            }
        }

        // ---- final hiss ----
        if (age == endTick - 2) {
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.85f, 0.9f);
        }
    }

    // ---------------------------------------------------------------------
    // RENDER
    // ---------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        // The draw order sets overlap: ring, then shaft, then draughts, then flash, then patches.
        renderRing(vc, cam, cl, cu, t);
        renderShaft(vc, cam, cl, cu, t);
        renderDraught(vc, cam, cl, cu, t);
        renderFlash(vc, cam, cl, cu, t);
        renderPatches(vc, cam, cl, cu, t);
    }

    private void renderRing(VertexConsumer vc, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        float close = ringClose(t);
        if (close <= 0.01f) {
            return;
        }
        // Full strength until the column stands, then fades out over the
        // rise; held at 0.55 while the column is up.
        float standing = t <= standAt ? 1f : Math.max(0f, 1f - (t - standAt) / CHIMNEY_RISE);
        // While the column has any rise, the ring never drops below 0.55 alpha. Once the collapse
        // drives rise to 0, the ring disappears with it.
        float a = Math.max(standing, rise(t) > 0 ? 0.55f : 0f) * fade;
        if (a <= 0.02f) {
            return;
        }
        Vec3 at = foot();
        float r = flueRadius(t);
        double head = lead(t);

        // ---- the flue-ring's burning collar — the ring being drawn ----
        // A soft arc over everything closed so far, a trail of fixed-length
        // arcs thinning back behind the head, and a bright arc at the head.
        if (head > 0.05) {
            FxGeometry.ringArc(vc, cam, at.x, at.y, at.z, r, (float) (flueR * 0.22),
                    0, head, FxGeometry.lerpColor(BLUE_SEED, ORANGE, close), 0.4f * a,
                    Math.max(4, (int) (head * 4)));    // ~4 segments per radian
        }
        for (int i = 0; i < TAIL_ARCS; i++) {          // the trailing burn, thinning back
            // Each tail arc steps back one HEAD_SPAN-wide slice, 0.35 rad or about 20 degrees,
            // from the head.
            double a1 = head - i * HEAD_SPAN;
            double a0 = a1 - HEAD_SPAN;                 // one fixed 20° burning span per tail arc
            // Arcs that would start before angle 0 are cut off. Later arcs lie even further back,
            // so the loop can stop here.
            if (a1 <= 0) {
                break;                                  // the trail has reached the ring's start
            }
            float k = i / (float) TAIL_ARCS;
            FxGeometry.ringArc(vc, cam, at.x, at.y + 0.010, at.z, r, (float) (flueR * (0.30 - 0.14 * k)),
                    Math.max(0, a0), a1,
                    FxGeometry.lerpColor(ORANGE, DEEP_RED, k), 0.7f * (1f - k) * a, 4);
        }
        // This is the bright leading arc. Its start is clamped at 0 while the head is still within
        // its first 0.35 rad.
        FxGeometry.ringArc(vc, cam, at.x, at.y + 0.020, at.z, r, (float) (flueR * 0.34),
                Math.max(0, head - HEAD_SPAN), head,
                FxGeometry.lerpColor(BLUE_SEED, WHITE_HOT, close), 0.95f * a, 4);
        FxGeometry.ring(vc, cam, at.x, at.y + 0.030, at.z, r, (float) (flueR * 0.12),
                FxGeometry.lerpColor(BLUE_SEED, GOLD, close), 0.55f * close * close * a, 30);

        // ---- licks, and the leaping head-flame (only while it gathers) ----
        if (t <= standAt) {
            Vec3 on = headPoint(t);                     // the one ring-end, leaping
            FxGeometry.flameLick(vc, cam, cl, cu, on.x, on.y, on.z,
                    (float) (bodyH * (0.25 + 0.45 * close)), 0.30f,
                    (float) (-Math.cos(head) * flueR * 0.18), (float) (-Math.sin(head) * flueR * 0.18),
                    DEEP_RED, ORANGE, FxGeometry.lerpColor(BLUE_SEED, WHITE_HOT, close), 0.95f * a, t * 0.5f, 6);
            // lesser flames sprouting behind the leaping head
            for (int i = 1; i <= 3; i++) {
                double ang = head - i * HEAD_SPAN;
                if (ang <= 0) {
                    break;
                }
                Vec3 back = MoveFxDraw.onFlatRing(at, r, ang);
                FxGeometry.flameLick(vc, cam, cl, cu, back.x, back.y, back.z,
                        (float) (bodyH * (0.25 + 0.45 * close)) * (1f - i * 0.28f), 0.24f,
                        (float) (-Math.cos(ang) * flueR * 0.18), (float) (-Math.sin(ang) * flueR * 0.18),
                        DEEP_RED, ORANGE, GOLD, 0.7f * a, t * 0.5f + i * 1.3f, 4);
            }
            // This early return means no ring licks are drawn once the column stands.
            return;
        }
    }

    private void renderShaft(VertexConsumer vc, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        float up = rise(t);
        if (up <= 0.02f) {
            return;
        }
        float a = fade;
        Vec3 at = foot();
        float r = flueRadius(t);
        float h = flueHeight(t);

        // ---- the column wall: an inner and an outer skin, brightest at the base ----
        Vec3 prevIn = MoveFxDraw.onFlatRing(at, r, 0);
        // The outer skin sits 16% outside the inner one and is drawn 4% taller and dimmer.
        Vec3 prevOut = MoveFxDraw.onFlatRing(at, r * 1.16f, 0);
        for (int i = 1; i <= STAVES; i++) {
            // The loop starts at i = 1 with prev at angle 0 and ends at 2π, so the 16 panels close
            // the circle.
            double ang = i * (Math.PI * 2 / STAVES);
            Vec3 in = MoveFxDraw.onFlatRing(at, r, ang);
            Vec3 out = MoveFxDraw.onFlatRing(at, r * 1.16f, ang);
            // The wall height ripples by ±6% with three waves around the column.
            float lean = 1f + 0.06f * (float) Math.sin(ang * 3 + t * 0.35);
            FxGeometry.wall(vc, cam, prevOut, out, h * lean * 1.04f,
                    EMBER, DEEP_RED, 0.22f * a, 0f);   // outer skin
            FxGeometry.wall(vc, cam, prevIn, in, h * lean,
                    DEEP_RED, ORANGE, 0.62f * a, 0.1f * a);
            prevIn = in;
            prevOut = out;
        }

        // the white-hot base left by the roar
        float white = whiteBase(t);
        if (white > 0.02f) {
            FxGeometry.cylinder(vc, cam, at, at.add(0, h * 0.26, 0), r * 1.04f, r * 0.98f,
                    16, WHITE_HOT, GOLD, 0.75f * white * a, 0f);
            FxGeometry.disc(vc, cam, at.add(0, 0.03, 0), UP, r * 0.95f, 18,
                    WHITE_HOT, GOLD, 0.55f * white * a, 0.05f * white * a);
        }

        // flames vent over the flue-mouth itself
        Vec3 top = at.add(0, h, 0);
        for (int i = 0; i < RIM_LICKS; i++) {
            // RIM_LICKS is 8, so π/4 spaces them evenly around the mouth. Changing the count needs
            // this step to change too.
            double ang = i * (Math.PI / 4) + t * 0.06;
            Vec3 on = MoveFxDraw.onFlatRing(top, r, ang);
            Vec3 outward = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            FxGeometry.flameLick(vc, cam, cl, cu, on.x, on.y, on.z,
                    (float) (bodyH * (0.45 + 0.20 * Math.sin(ang * 2 + t * 0.4))) * up, 0.30f,
                    (float) (outward.x * flueR * 0.30), (float) (outward.z * flueR * 0.30),
                    DEEP_RED, ORANGE, WHITE_HOT, 0.85f * a, t * 0.6f + i * 1.7f, 5);
        }
        for (int i = 0; i < THROAT_LICKS; i++) {        // inward-leaning tongues at the mouth
            // THROAT_LICKS is 4 and the step is π/2. These turn the opposite way to the rim licks.
            double ang = i * (Math.PI / 2) - t * 0.09;
            Vec3 on = MoveFxDraw.onFlatRing(top, r * 0.5f, ang);
            Vec3 inward = new Vec3(-Math.cos(ang), 0, -Math.sin(ang));
            FxGeometry.flameTongueDir(vc, cam, cl, cu, on.x, on.y, on.z,
                    inward.scale(0.35).add(0, 1, 0).normalize(), (float) (bodyH * 0.6) * up, 0.26f,
                    ORANGE, WHITE_HOT, 0.75f * a, t * 0.7f + i * 2.1f);
        }
    }

    private void renderDraught(VertexConsumer vc, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        float up = rise(t);
        if (up <= 0.03f) {
            return;
        }
        Vec3 at = foot();
        float r = flueRadius(t);
        float h = flueHeight(t);

        // ---- inner-flame draughts climbing the column: spiralling ribbons ----
        Vec3[] climb = new Vec3[DRAFT_POINTS];
        for (int i = 0; i < DRAFTS; i++) {
            double base = i * (Math.PI * 2 / DRAFTS);
            // Each draught cycles up the column about every 18 ticks, with the draughts
            // phase-offset evenly so they never climb in step.
            float cycle = (float) ((t * 0.055 + i / (double) DRAFTS) % 1.0);
            float span = h * 0.34f;
            float y0 = cycle * h;
            for (int k = 0; k < DRAFT_POINTS; k++) {
                double u = k / (double) (DRAFT_POINTS - 1);
                double ang = base + u * 0.35;                 // a gentle helix up the column
                // The top of each ribbon is clamped to the mouth, so near the end of a cycle the
                // ribbon squashes flat against the mouth.
                double y = Math.min(h, y0 + span * u);
                climb[k] = MoveFxDraw.onFlatRing(at, r * 0.96f, ang).add(0, y, 0);
            }
            // Ribbons fade as they climb, so a ribbon wrapping from the top back to the base is
            // already invisible when it jumps.
            float tailOff = Math.max(0, 1f - cycle);
            FxGeometry.ribbon(vc, cam, cl, cu, climb, (float) (flueR * 0.22),
                    (float) (flueR * 0.05), ORANGE, WHITE_HOT, 0.55f * tailOff * fade, 0f);
        }

        // ---- the intake: ribbons curling in along the ground ----
        Vec3[] intake = new Vec3[INTAKE_POINTS];
        for (int i = 0; i < INTAKES; i++) {
            double ang = i * (Math.PI * 2 / INTAKES) + t * 0.02;
            float crawl = (float) ((t * 0.05 + i / (double) INTAKES) % 1.0);
            // The start radius slides from 3.2 flue radii down to about 1.05 as crawl goes from 0
            // to 1, which nearly meets the 1.02 end point.
            double startR = flueR * (INTAKE_REACH - 2.1500000000000004 * crawl);   // pulled in toward the foot
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 side = new Vec3(-out.z, 0, out.x);
            for (int k = 0; k < INTAKE_POINTS; k++) {
                double u = k / (double) (INTAKE_POINTS - 1);
                double rr = startR + (flueR * 1.02 - startR) * u;     // ends just outside the column
                // A half-sine sideways curl, zero at both ends, bends each ribbon into a swirl.
                double curl = Math.sin(u * Math.PI) * flueR * 0.30;
                intake[k] = at.add(out.scale(rr)).add(side.scale(curl)).add(0, 0.07 + 0.10 * u, 0);
            }
            FxGeometry.ribbon(vc, cam, cl, cu, intake, (float) (flueR * 0.08),
                    (float) (flueR * 0.26), EMBER, GOLD, 0.12f * fade, 0.6f * crawl * fade);
        }
    }

    private void renderFlash(VertexConsumer vc, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        if (flash <= 0.03f) {
            return;
        }
        // Spread runs from 0 to 1 as the flash decays, so the rings and tongues grow while they
        // fade.
        float spread = 1f - flash;
        Vec3 at = foot();
        // expanding ground ring and a camera-facing ring of the roar
        FxGeometry.ring(vc, cam, at.x, at.y + 0.05, at.z, (float) (flueR * (0.9 + spread * 3.2)),
                0.7f, WHITE_HOT, 0.65f * flash * fade, 36);
        MoveFxDraw.camRing(vc, cam, cl, cu, at.add(0, bodyH * 0.35, 0),
                (float) (flueR * (0.7 + spread * 2.0)), 0.20f, GOLD, 0.5f * flash * fade, 28);
        // a shockwave of flame tongues thrown outward from the foot of the column
        for (int i = 0; i < ROAR_TONGUES; i++) {
            double ang = i * (Math.PI * 2 / ROAR_TONGUES) + t * 0.05;
            Vec3 on = MoveFxDraw.onFlatRing(at, flueRadius(t) * 1.02f, ang);
            Vec3 outward = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            FxGeometry.flameTongueDir(vc, cam, cl, cu, on.x, on.y + 0.05, on.z,
                    outward.scale(0.75 + spread * 1.4).add(0, 1, 0).normalize(),
                    (float) (flueR * (0.9 + spread * 1.5)), 0.26f, ORANGE, WHITE_HOT,
                    0.85f * flash * fade, t * 0.6f + i * 1.7f);
        }
        // a terse glint low in the column the instant of the roar
        FxGeometry.starBurst(vc, cam, cl, cu, at.x, at.y + bodyH * 0.25, at.z,
                0.28f * flash, 0.09f, 6, GOLD, WHITE_HOT, 0.28f * flash * fade, t * 0.12f);
    }

    private void renderPatches(VertexConsumer vc, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        // Patches appear only from the roar on, ramp in over 4 ticks and fade over the last 8
        // ticks before endTick.
        if (t < roarAt) {
            return;
        }
        float in = Math.min(1f, (t - roarAt) / 4f);
        float out = Math.min(1f, Math.max(0, (endTick - t) / 8f));
        float a = in * out * fade;
        if (a <= 0.02f) {
            return;
        }
        for (int i = 0; i < PATCHES; i++) {
            // fixed spots around the body
            Vec3 on = new Vec3(
                    targetCenter.x + Math.cos(patchAngle[i]) * hw * 0.8,
                    targetBox.minY + patchHeight[i] * bodyH,
                    targetCenter.z + Math.sin(patchAngle[i]) * hw * 0.8);
            FxGeometry.flameLick(vc, cam, cl, cu, on.x, on.y, on.z,
                    (float) (bodyH * 0.30 * (0.75 + 0.25 * Math.sin(t * 0.3 + i))), 0.20f,
                    (float) (Math.cos(patchAngle[i]) * hw * 0.20),
                    (float) (Math.sin(patchAngle[i]) * hw * 0.20),
                    EMBER, DEEP_RED, GOLD, 0.85f * a, patchFlick[i] + t * 0.55f, 5);
        }
    }

    // ---------------------------------------------------------------------
    // DARK PASS — a smoke shadow under the gathering ring, then a smoke
    // column above the mouth once the column has risen.
    // ---------------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer dark, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        // smoke shadow under the closed part of the ring
        double head = lead(t);
        // The shadow trails the ring's closed span, in step with the soft collar arc in
        // renderRing.
        if (head > 0.05) {
            Vec3 at = foot();
            FxGeometry.ringArc(dark, cam, at.x, groundY + 0.02, at.z, flueRadius(t),
                    (float) (flueR * 0.4), 0, head, SMOKE, 0.12f * fade, Math.max(4, (int) (head * 4)));
        }
        float up = rise(t);
        if (up <= 0.08f) {
            return;
        }
        Vec3 top = flueMouth(t);
        float r = flueRadius(t);
        // The smoke fades in over 8 ticks after the column starts to stand.
        float a = Math.min(1f, (t - standAt) / 8f) * fade;
        if (a <= 0.02f) {
            return;
        }
        // the smoke column: stacked fattening frusta venting up the flue
        for (int s = 0; s < SMOKE_SLICES; s++) {
            float k0 = s / (float) SMOKE_SLICES;
            float k1 = (s + 1) / (float) SMOKE_SLICES;
            // The stack rises 0.7 of the full column height above the current mouth.
            double lift = flueH * 0.7;
            Vec3 lo = top.add(0, lift * k0, 0);
            Vec3 hi = top.add(0, lift * k1, 0);
            // The sideways drift grows with height, so the base slice stays anchored on the mouth.
            float drift = (float) (Math.sin(t * 0.08 + s) * r * 0.25);   // blown over time
            FxGeometry.cylinder(dark, cam, lo.add(drift * k0, 0, 0), hi.add(drift * k1, 0, 0),
                    r * (0.85f + 0.45f * k0), r * (0.85f + 0.45f * k1), 10,
                    SMOKE, SMOKE_PALE, 0.34f * a * (1f - k0), 0.18f * a * (1f - k1));
        }
    }
}
