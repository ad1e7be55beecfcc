/*
 * Plays a timed eye-and-vortex move effect over a target. onTick advances the effect by the
 * inherited age counter, firing sounds, particles, screen trauma and target/user actions at fixed
 * ticks and writing the progress scalars open, eye, pull, point and shock. renderCore and
 * renderDark read those scalars together with the fractional time t to draw the geometry, so they
 * depend on onTick having run. The constructor lays out the vortex layers and the rune terrain
 * once, using fixed-seed Random instances so the random offsets repeat identically for every
 * instance. Rough timeline: the vortex opens over ticks 1–10, the eye forms over 6–16, the target
 * is lifted from 16, the fold runs 36–40, detonation happens at 40, and the terrain glows from 42
 * to 88.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Mindstorm. An eye opens in a vortex above the target, lifts it, folds to a point and detonates, then blinks out to reveal a sealed rune terrain. */
final class MaxMindstormFx extends AbstractMoveFx {
    /**
     * Packed colour values handed to the particle and geometry calls.
     */
    private static final int WHITE = 0xFFFFF2FF;
    private static final int MAGENTA = 0xFFFF3FD8;
    private static final int PINK = 0xFFFF8AE6;
    private static final int BLUE = 0xFF3F8BFF;
    private static final int ELECTRIC = 0xFF7CC4FF;
    private static final int IRIS = 0xFFA43BFF;
    private static final int DEEP = 0xFF2A105A;
    private static final int PUPIL = 0xFF07030D;
    private static final int HAZE = 0xFF1E1230;

    /**
     * Tick marks for the target action: the lift fires at 16, the pull branch stays active while
     * age is below 36, and the fold cues fire at 36.
     */
    private static final int ACTION_LIFT_START = 16;
    private static final int ACTION_LIFT_END = 34;
    private static final int ACTION_HOLD_END = 36;
    private static final int ACTION_SMASH_END = 40;

    /**
     * The opening ramp divides age by this value, so at age 5 open is 0.5.
     */
    private static final int OPEN_TICKS = 10;
    /**
     * The eye grows from 0 to 1 between these ticks, so at age 11 eye is 0.5; after tick 16 it
     * keeps its last value.
     */
    private static final int EYE_START = 6;
    private static final int EYE_FORMED = 16;
    private static final int PULL = 16;
    /**
     * Passed to liftTarget as the lift duration.
     */
    private static final int LIFT_TICKS = 18;
    /**
     * crushAt ramps from 0 at COLLAPSE to 1 at DETONATE, so t = 38 gives 0.5.
     */
    private static final int COLLAPSE = 36;
    private static final int DETONATE = 40;
    /**
     * The shock fades linearly over 14 ticks after detonation, and the blink closes over 4 ticks.
     */
    private static final int SHOCK_TICKS = 14;
    private static final int BLINK_TICKS = 4;

    // Sealed eye-terrain after the blast.
    private static final int TERRAIN_START = 42;
    /**
     * terrainGlow fades in over TERRAIN_RISE ticks from 42, holds until 76, then fades over
     * TERRAIN_FADE ticks to zero at 88.
     */
    private static final int TERRAIN_END = 88;
    private static final int TERRAIN_RISE = 6;
    private static final int TERRAIN_FADE = 12;

    /**
     * Vortex shape: the crown sits 14 blocks above the floor with radius 6, and the shock ring
     * grows out to 1 + 26 blocks.
     */
    private static final double VORTEX_HEIGHT = 14.0;
    private static final float TOP_RADIUS = 6.0f;
    private static final int LAYERS = 7;
    private static final int SPIRALS = 4;
    private static final int SPIRAL_POINTS = 18;
    private static final float SHOCK_REACH = 26.0f;

    /**
     * Number of camera-facing arcs that orbit the target in drawPull.
     */
    private static final int ORBIT_ARCS = 3;
    private static final int CRUSH_PLATES = 3;

    /**
     * TERRAIN_STEP is the spacing between rune rows along the user-to-target axis; TERRAIN_LATERAL
     * is both the sideways column offset and the extra length past the target.
     */
    private static final double TERRAIN_STEP = 3.2;
    private static final double TERRAIN_LATERAL = 3.0;

    /**
     * One stacked band of the vortex, filled once by buildVortex and read every frame by
     * drawVortex and the mid-vortex motes.
     */
    private static final class Layer {
        float height;
        float radius;
        double speed;
        double phase;
        int sides;
        int color;
    }

    /**
     * One terrain glyph; only the x and z of at are used for drawing, while the height comes from
     * fieldY.
     */
    private static final class Rune {
        Vec3 at;
        float radius;
        double speed;
        double phase;
        int sides;
        int color;
    }

    /**
     * fieldY is fixed at construction, while floorY is re-read from the target box when the lift
     * starts, so the terrain stays put while the vortex and eye follow the target's base.
     */
    private final List<Layer> layers = new ArrayList<>();
    private final List<Rune> runes = new ArrayList<>();
    private final double fieldY;

    /**
     * Source x/z at field height; the terrain row starts here.
     */
    private final Vec3 userFeet;
    private double floorY;

    /**
     * Progress scalars in 0..1 that onTick writes and the render methods read.
     */
    private float open;
    private float eye;
    private float pull;
    private float shock;
    private float point;

    /**
     * One-shot latches, so the lift and the detonation each fire once even if age repeats a mark.
     */
    private boolean pulled;
    private boolean detonated;

    /**
     * floorY and userFeet must be set before buildTerrain, because it calls floor() and measures
     * from userFeet.
     */
    MaxMindstormFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        this.fieldY = targetBox.minY;
        this.userFeet = new Vec3(source.x, fieldY, source.z);

        buildVortex();
        buildTerrain();
    }

    /**
     * Clamped to at least 1 so small targets still get visible geometry sizes.
     */
    private double size() {
        return Math.max(1.0, targetBox.getSize());
    }

    /**
     * Uses the target's current x/z with the stored floorY, so everything anchored here tracks the
     * target horizontally every call.
     */
    private Vec3 floor() {
        return new Vec3(targetCenter.x, floorY, targetCenter.z);
    }

    /**
     * The eye sits at a fixed offset above the floor, lower than the vortex crown at
     * VORTEX_HEIGHT.
     */
    private Vec3 eyeCenter() {
        return floor().add(0.0, 7.700000000000001, 0.0);
    }

    /**
     * Never below 2; a box size of 4 gives 2.8.
     */
    private float eyeRadius() {
        return (float) Math.max(2.0, size() * 0.7);
    }

    /**
     * Returns 0 until the detonation latch is set, then ramps over BLINK_TICKS; t = 42 gives 0.5,
     * and the result is clamped to 0..1.
     */
    private float blink(float t) {
        if (!detonated) {
            return 0.0f;
        }
        return Math.min(1.0f, Math.max(0.0f, (t - (float) DETONATE) / BLINK_TICKS));
    }

    /**
     * f runs from 0 for the top layer to 1 for the bottom one, so layer 0 sits at height 14 with
     * radius 6 and layer 6 at height 3.5 with radius about 1.32. Spin direction alternates by
     * layer, side count cycles 8, 7, 6, and the colour alternates.
     */
    private void buildVortex() {
        Random seeded = new Random(4411L);
        for (int k = 0; k < LAYERS; k++) {
            float f = k / (float) (LAYERS - 1);
            Layer l = new Layer();
            l.height = (float) (VORTEX_HEIGHT * (1.0 - f * 0.75));
            l.radius = TOP_RADIUS * (1.0f - f * 0.78f);
            l.speed = (0.06 + seeded.nextDouble() * 0.10) * (k % 2 == 0 ? 1 : -1);
            l.phase = seeded.nextDouble() * Math.PI * 2.0;
            l.sides = 8 - (k % 3);
            l.color = (k % 2 == 0) ? MAGENTA : BLUE;
            layers.add(l);
        }
    }

    /**
     * Lays a three-wide row of runes from the user's feet along the horizontal direction to the
     * target floor. The axis falls back to +x when the two points coincide, and lateral is the
     * axis turned a quarter turn in the horizontal plane. With a distance of 10, length is 13, so
     * rows fall at -1.5, 1.7, 4.9, 8.1 and 11.3, giving 15 runes. Length is at least 9, so the
     * list always holds at least 12 runes, and the random picks in onTick never see an empty list.
     */
    private void buildTerrain() {
        Random seeded = new Random(9083L);
        Vec3 run = floor().subtract(userFeet);
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        Vec3 axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        Vec3 lateral = new Vec3(-axis.z, 0.0, axis.x);
        double length = Math.max(6.0, flat.length()) + TERRAIN_LATERAL;

        int n = 0;
        for (double along = -1.5; along <= length; along += TERRAIN_STEP) {
            for (int c = -1; c <= 1; c++) {
                Rune r = new Rune();
                double jx = (seeded.nextDouble() - 0.5) * 0.8;
                double jz = (seeded.nextDouble() - 0.5) * 0.8;
                r.at = userFeet.add(axis.scale(along + jx)).add(lateral.scale(c * TERRAIN_LATERAL + jz));
                r.radius = 1.1f + seeded.nextFloat() * 0.5f;
                r.speed = (0.03 + seeded.nextDouble() * 0.04) * (n % 2 == 0 ? 1 : -1);
                r.phase = seeded.nextDouble() * Math.PI * 2.0;
                r.sides = 5 + seeded.nextInt(3);
                // Colour and spin sign come from the running index n across the whole list, not
                // from the column.
                r.color = (n % 3 == 0) ? BLUE : (n % 3 == 1) ? MAGENTA : ELECTRIC;
                runes.add(r);
                n++;
            }
        }
    }

    /**
     * Product of a fade-in and a fade-out; t = 45 gives in 0.5, and t = 82 gives out 0.5.
     */
    private float terrainGlow(float t) {
        if (t < TERRAIN_START) {
            return 0.0f;
        }
        float in = Math.min(1.0f, (t - TERRAIN_START) / (float) TERRAIN_RISE);
        float out = (t > TERRAIN_END - TERRAIN_FADE)
                ? Math.max(0.0f, (TERRAIN_END - t) / TERRAIN_FADE)
                : 1.0f;
        return in * out;
    }

    /**
     * Not clamped below because of the early return; it stays at 1 from DETONATE onward.
     */
    private float crushAt(float t) {
        if (t < COLLAPSE) {
            return 0.0f;
        }
        return Math.min(1.0f, (t - COLLAPSE) / (float) (DETONATE - COLLAPSE));
    }

    @Override
    protected void onTick() {
        // One-time opening cues on the first tick.
        if (age == 1) {
            channelSelf(40.0f);
            sound(eyeCenter(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1.0f, 0.6f);
            sound(eyeCenter(), SoundEvents.BEACON_ACTIVATE, 1.0f, 1.5f);
            sound(eyeCenter(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.7f, 1.3f);
            traumaNear(0.10f, 34.0);
        }

        // The sky tears open around the focus.
        if (age <= OPEN_TICKS) {
            open = age / (float) OPEN_TICKS;
            if (age % 3 == 0) {
                sound(eyeCenter(), net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 0.8f + open * 0.8f);
            }
            // Four motes per tick on the widening crown rim, each moving tangentially and slightly
            // downward.
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                float r = TOP_RADIUS * open;
                Vec3 at = floor().add(Math.cos(a) * r, VORTEX_HEIGHT, Math.sin(a) * r);
                mote(at, new Vec3(-Math.sin(a), -0.08, Math.cos(a)).scale(0.12), 12, 0.09f,
                        rnd.nextBoolean() ? MAGENTA : ELECTRIC, WHITE, 0.0f, 0.95f);
            }
        } else {
            open = 1.0f;
        }

        // The eye rends into the sky.
        if (age >= EYE_START && age <= EYE_FORMED) {
            // Once age passes EYE_FORMED this branch stops, so eye holds at 1.
            eye = (age - EYE_START) / (float) (EYE_FORMED - EYE_START);
            if (age == EYE_FORMED) {
                sound(eyeCenter(), net.minecraft.sounds.SoundEvents.ENDER_EYE_DEATH, 0.9f, 0.7f);
                sound(eyeCenter(), net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.4f);
                traumaNear(0.12f, 30.0);
            }
        }

        // The vortex roars and thins toward the eye.
        if (age > OPEN_TICKS && age < COLLAPSE) {
            if (age % 6 == 0) {
                sound(eyeCenter(), SoundEvents.BEACON_AMBIENT, 0.5f, 1.6f);
            }
            if (age % 2 == 0) {
                Layer l = layers.get(rnd.nextInt(LAYERS));
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = floor().add(Math.cos(a) * l.radius, l.height, Math.sin(a) * l.radius);
                // The tangent velocity takes the layer's spin direction through the sign of its
                // speed.
                mote(at, new Vec3(-Math.sin(a), 0.0, Math.cos(a)).scale(0.14 * Math.signum(l.speed)), 8, 0.08f,
                        l.color, WHITE, 0.0f, 0.94f);
            }
            if (age % 3 == 0) {
                puff(eyeCenter().add(jitter(2.5)).subtract(0.0, 2.0, 0.0), new Vec3(0.0, 0.02, 0.0).add(jitter(0.02)), 20, 0.5f, 0.04f, HAZE, 0.22f);
            }
        }

        // The seizure: dragged overhead to the eye and lifted into a floating lock.
        if (age == ACTION_LIFT_START && !pulled) {
            pulled = true;
            floorY = targetBox.minY;
            liftTarget(LIFT_TICKS);
            sound(targetCenter, net.minecraft.sounds.SoundEvents.EVOKER_PREPARE_ATTACK, 1.0f, 1.2f);
            sound(targetCenter, net.minecraft.sounds.SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.8f, 1.4f);
            sound(targetCenter, net.minecraft.sounds.SoundEvents.CONDUIT_ATTACK_TARGET, 0.8f, 0.8f);
            traumaNear(0.15f, 30.0);
        }
        if (pulled && age < ACTION_HOLD_END) {
            // The pull branch covers ages 16 to 35; pull reaches 1 at age 24, eight ticks after
            // the lift.
            pull = Math.min(1.0f, (age - ACTION_LIFT_START) / 8.0f);
            traumaNear(0.04f, 26.0);
            if (age % 4 == 0) {
                sound(targetCenter, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 0.9f + pull * 0.6f);
            }
            for (int i = 0; i < 3; i++) {
                // Three motes spaced 2.09 rad apart, roughly a third of a turn, circle the target
                // at random heights inside its box.
                double a = age * 0.4 + i * 2.09;
                double r = size() * 0.8;
                Vec3 at = new Vec3(targetCenter.x + Math.cos(a) * r,
                        targetBox.minY + rnd.nextDouble() * targetBox.getYsize(), targetCenter.z + Math.sin(a) * r);
                mote(at, new Vec3(-Math.sin(a), 0.06, Math.cos(a)).scale(0.08), 8, 0.07f,
                        rnd.nextBoolean() ? PINK : ELECTRIC, WHITE, 0.0f, 0.95f);
            }
            for (int i = 0; i < 2; i++) {
                // Motes rise from the floor near the target with slight negative drag.
                Vec3 f = floor().add(jitter(size() * 0.4));
                mote(new Vec3(f.x, floorY + 0.05, f.z), new Vec3(0.0, 0.16, 0.0).add(jitter(0.01)), 12, 0.06f,
                        BLUE, WHITE, -0.006f, 0.96f);
            }
        }

        // The fold: the trapped mind collapses to a single point of noise.
        if (age == ACTION_HOLD_END) {
            sound(eyeCenter(), net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, 1.0f, 0.5f);
            sound(eyeCenter(), net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0f, 1.6f);
            sound(eyeCenter(), net.minecraft.sounds.SoundEvents.WARDEN_SONIC_CHARGE, 1.0f, 1.2f);
            traumaNear(0.15f, 30.0);
        }
        // Fold window is ages 36 to 39, since COLLAPSE + 4 equals DETONATE; point follows crushAt,
        // so 36 gives 0 and 38 gives 0.5.
        if (age >= ACTION_HOLD_END && age < COLLAPSE + 4) {
            point = crushAt(age);
            for (int i = 0; i < 6; i++) {
                // Motes start on a sphere around the eye whose radius shrinks from 3.5 to 0.5 as
                // point rises, and they fly inward toward it.
                Vec3 out = jitter(1.0).normalize().scale(3.0 * (1.0f - point) + 0.5);
                mote(eyeCenter().add(out), out.normalize().scale(-0.35), 6, 0.09f, WHITE, MAGENTA, 0.0f, 0.9f);
            }
        }

        // DETONATE.
        if (age == DETONATE && !detonated) {
            // Sets shock and point to full; the end-of-tick update then recomputes shock, which
            // still yields 1 at age 40.
            detonated = true;
            shock = 1.0f;
            point = 1.0f;
            Vec3 f = floor();
            sound(f, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.1f);
            sound(f, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.7f);
            sound(f, net.minecraft.sounds.SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1.0f, 1.6f);
            sound(f, net.minecraft.sounds.SoundEvents.ANVIL_LAND, 0.7f, 0.6f);
            traumaNear(0.85f, 40.0);
            strikeTarget(1.6f, React.KNOCKDOWN);
            slamTarget();
            faceplantTarget(4.0f);
            crushSelf();
            // 44 radial ground motes plus 16 haze puffs ring out from the floor.
            for (int i = 0; i < 44; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                mote(f.add(0.0, 0.3, 0.0), out.scale(0.45 + rnd.nextDouble() * 0.5)
                                .add(0.0, 0.1 + rnd.nextDouble() * 0.2, 0.0), 18 + rnd.nextInt(12), 0.09f,
                        rnd.nextBoolean() ? MAGENTA : ELECTRIC, WHITE, 0.02f, 0.95f);
            }
            for (int i = 0; i < 16; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                puff(f.add(Math.cos(a) * 0.6, 0.1, Math.sin(a) * 0.6),
                        new Vec3(Math.cos(a) * 0.08, 0.05, Math.sin(a) * 0.08), 28 + rnd.nextInt(12), 0.5f, 0.06f, HAZE, 0.36f);
            }
        }

        // The sealed eye-terrain murmurs faint light beneath the smoke.
        float glow = terrainGlow(age);
        if (glow > 0.05f) {
            if (age % 8 == 0) {
                Rune r = runes.get(rnd.nextInt(runes.size()));
                sound(r.at, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f * glow, 0.8f + rnd.nextFloat() * 0.4f);
            }
            if (age % 12 == 6) {
                sound(floor(), SoundEvents.BEACON_AMBIENT, 0.3f * glow, 1.3f);
            }
            if (age % 2 == 0) {
                Rune r = runes.get(rnd.nextInt(runes.size()));
                mote(r.at.add(jitter(r.radius * 0.6)).add(0.0, 0.1, 0.0), new Vec3(0.0, 0.05, 0.0), 12, 0.06f,
                        r.color, WHITE, -0.003f, 0.96f);
            }
        }

        // Shock falls linearly from 1 at age 40 to 0 at age 54. After detonation point is
        // multiplied by 0.75 each tick, so it drops below the 0.03 render threshold after 13 ticks
        // (0.75^13 ≈ 0.024), and pull decays by 0.8 per tick.
        shock = detonated ? Math.max(0.0f, 1.0f - (age - DETONATE) / (float) SHOCK_TICKS) : 0.0f;
        point *= (age > DETONATE) ? 0.75f : 1.0f;
        if (detonated) {
            pull *= 0.8f;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Uses fractional t for a smooth crush before detonation, then pins it at 1 so the vortex
        // and eye stay collapsed.
        float crushNow = detonated ? 1.0f : crushAt(t);

        // The vortex is skipped once the crush is nearly complete and while dying; the folding
        // point and the shock still draw while dying.
        if (open > 0.02f && crushNow < 0.995f && !dying) {
            drawVortex(buffer, cam, camLeft, camUp, t, crushNow);
        }
        if (eye > 0.02f && !dying) {
            drawEye(buffer, cam, camLeft, camUp, t, crushNow);
        }
        if (pull > 0.03f && !dying) {
            drawPull(buffer, cam, camLeft, camUp, t);
        }
        if (point > 0.03f) {
            // Folding point: a star-spiked singularity before the burst.
            Vec3 e = eyeCenter();
            // The singularity sphere grows from 0.2 to 0.2 + 0.35 × eye radius as point reaches 1.
            FxGeometry.sphereBand(buffer, cam, e, new Vec3(0, 1, 0), eyeRadius() * 0.35f * point + 0.2f,
                    -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 4, 12, WHITE, WHITE, 0.95f * point * fade, 0.95f * point * fade);
            // A fractal column of geometry folding inward at the point.
            float close = 1.0f - point;
            // Six glyphs stacked at k = ±1..±3 around the eye. As point approaches 1, close
            // approaches 0, shrinking both the spacing factor (from 1.65 down to 0.25) and the
            // radius factor (from 1.3 down to 0.2), so the column folds into the point.
            for (int k = -3; k <= 3; k++) {
                if (k == 0) {
                    continue;
                }
                float away = Math.abs(k) / 3.0f;
                double y = e.y + k * eyeRadius() * 0.55 * (0.25 + close * 1.4);
                float r = eyeRadius() * (0.25f + 0.95f * away) * (0.2f + close * 1.1f);
                FxGeometry.glyph(buffer, cam, e.x, y, e.z, Math.max(0.3f, r), 8, 0.3f,
                        t * 0.22 * (k % 2 == 0 ? 1 : -1), k % 2 == 0 ? MAGENTA : ELECTRIC,
                        0.8f * point * (1.0f - away * 0.45f) * fade, k % 2 == 0);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, e.x, e.y, e.z, 0.3f, 0.08f, 8,
                    WHITE, WHITE, 0.3f * point * fade, t * 0.4f);
        }

        drawShock(buffer, cam, camLeft, camUp, t);
        drawTerrain(buffer, cam, t);
    }

    private void drawVortex(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float crushNow) {
        Vec3 f = floor();
        // shrink takes everything to zero as crush completes; pull can tighten it by up to 15%
        // beforehand. spinUp peaks at 1 + 1.2 + 4 = 6.2.
        float tighten = pulled ? (1.0f - 0.15f * pull) : 1.0f;
        float shrink = (1.0f - crushNow) * tighten;
        double spinUp = 1.0 + pull * 1.2 + crushNow * 4.0;

        // The crown of the vortex, sinking toward the eye as it collapses.
        Vec3 e = eyeCenter();
        float crownR = Math.max(0.35f, TOP_RADIUS * open * shrink);
        // Interpolates the crown from the vortex top down to the eye height as crushNow goes from
        // 0 to 1.
        double crownY = f.y + VORTEX_HEIGHT + (e.y - f.y - VORTEX_HEIGHT) * crushNow;
        FxGeometry.glyph(buffer, cam, f.x, crownY, f.z, crownR, 8, 0.6f, t * 0.05 * spinUp, MAGENTA, 0.75f * open * fade, true);
        FxGeometry.glyph(buffer, cam, f.x, crownY + 0.15, f.z, crownR * 0.82f, 8, 0.25f, -t * 0.08 * spinUp, WHITE, 0.6f * open * fade, false);
        FxGeometry.ring(buffer, cam, f.x, crownY - 0.1, f.z, crownR * 1.05f, 0.5f, BLUE, 0.45f * open * fade, 40);

        // The churning bands — stacked layers of the vortex.
        for (int k = 0; k < LAYERS; k++) {
            Layer l = layers.get(k);
            // Layers appear in sequence: layer k starts once open exceeds k/9. At open 0.5, layers
            // 0–3 are full, layer 4 is at 0.5, and layers 5–6 are hidden; at open 1, all seven are
            // full.
            float reveal = Math.min(1.0f, Math.max(0.0f, open * 9.0f - k));
            if (reveal <= 0.02f) {
                continue;
            }
            float r = Math.max(0.2f, l.radius * reveal * shrink);
            double y = f.y + l.height + (e.y - f.y - (l.height)) * crushNow;
            double rot = l.phase + t * l.speed * spinUp;
            float pulse = 0.8f + 0.2f * (float) Math.sin(t * 0.5 + l.phase);
            double cx = f.x;
            double cz = f.z;
            // Funnel only while pulled and before any crush. sleeve is 1 at the target's centre
            // height and falls to 0 two blocks away, so a layer one block off gets 0.5; its radius
            // blends toward size() × 0.8 by sleeve × pull.
            if (pull > 0.03f && crushNow < 0.02f) {
                // Funnel: layers near the target's height bend toward it and hug it.
                double sleeve = 1.0 - Math.min(1.0, Math.abs(y - targetCenter.y) / 2.0);
                if (sleeve > 0.0) {
                    cx = f.x + (targetCenter.x - f.x) * sleeve * pull;
                    cz = f.z + (targetCenter.z - f.z) * sleeve * pull;
                    r = (float) (r + (size() * 0.8 - r) * sleeve * pull);
                }
            }
            // Even layers draw a glyph, with the final flag true for k = 0 and k = 4; odd layers
            // draw a ring plus a counter-rotating white glyph.
            if (k % 2 == 0) {
                FxGeometry.glyph(buffer, cam, cx, y, cz, r, l.sides, 0.35f, rot, l.color, 0.7f * pulse * reveal * fade, k % 4 == 0);
            } else {
                FxGeometry.ring(buffer, cam, cx, y, cz, r, 0.45f, l.color, 0.6f * pulse * reveal * fade, 32);
                FxGeometry.glyph(buffer, cam, cx, y + 0.08, cz, r * 0.9f, l.sides, 0.12f, -rot, WHITE, 0.4f * reveal * fade, false);
            }
        }

        // Spiral ribbons winding down through the vortex.
        for (int s = 0; s < SPIRALS; s++) {
            Vec3[] pts = new Vec3[SPIRAL_POINTS];
            for (int i = 0; i < SPIRAL_POINTS; i++) {
                float k = i / (float) (SPIRAL_POINTS - 1);
                double a = t * 0.12 * spinUp + s * (Math.PI / 2.0) + k * Math.PI * 2.0 * 1.5;
                float r = (TOP_RADIUS * (1.0f - k * 0.8f) + 0.3f) * open * shrink;
                double y = f.y + VORTEX_HEIGHT * (1.0 - k * 0.45) + (e.y - f.y - VORTEX_HEIGHT * (1.0 - k * 0.45)) * crushNow;
                pts[i] = new Vec3(f.x + Math.cos(a) * r, y, f.z + Math.sin(a) * r);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.5f, 0.12f,
                    s % 2 == 0 ? MAGENTA : BLUE, WHITE, 0.5f * open * fade, 0.85f * open * fade);
        }
    }

    private void drawEye(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float crushNow) {
        // Stops drawing once the blink is complete.
        float b = blink(t);
        if (b >= 1.0f) {
            return;
        }
        Vec3 e = eyeCenter();
        // Before the blink, the radius shrinks to 15% as crush completes; once the blink starts it
        // uses the full eye radius while lit fades with 1 − b.
        float r = eyeRadius() * eye * (b > 0.0f ? 1.0f : (1.0f - crushNow * 0.85f));
        if (r < 0.05f) {
            return;
        }
        float lit = (1.0f - b) * eye * fade;
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 0.7);

        // The sclera.
        FxGeometry.sphereBand(buffer, cam, e, new Vec3(0, 1, 0), r, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0),
                6, 16, MAGENTA, WHITE, 0.45f * lit, 0.8f * pulse * lit);
        // Outer halo and iris rings.
        FxGeometry.sphereBand(buffer, cam, e, new Vec3(0, 1, 0), r * 1.35f, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0),
                4, 14, DEEP, IRIS, 0.12f * lit, 0.28f * lit);
        // This ring's alpha ignores the blink, so it disappears through its radius scaling by 1 −
        // b rather than by fading.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, e, r * 1.55f * (1.0f - b), r * 0.28f * (1.0f - b), IRIS, 0.8f * eye * fade, 32);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, e, r * 1.95f * (1.0f - b * 0.7f), r * 0.10f, BLUE, 0.5f * pulse * lit, 32);
        // A fan of arcs spinning around the iris.
        for (int i = 0; i < 6; i++) {
            double a = t * 0.15 + i * (Math.PI / 3.0);
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, e, r * 2.3f, r * 0.08f, ELECTRIC, 0.45f * lit, 6, a, a + 0.6);
        }
    }

    /**
     * Draws only while pull is visible: two counter-rotating spirals around the target box, each
     * 1.2 times the box height, then orbiting arcs and a leash to the eye.
     */
    private void drawPull(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double s = size();
        double spin = t * 0.30;

        // Force-field columns braiding the target.
        FxGeometry.spiral(buffer, cam, targetCenter.x, targetBox.minY, targetCenter.z, (float) (s * 0.75), (float) targetBox.getYsize() * 1.2f,
                1.5f, (float) spin, 0.30f, PINK, 0.6f * pull * fade, 30, 1.0f);
        FxGeometry.spiral(buffer, cam, targetCenter.x, targetBox.minY, targetCenter.z, (float) (s * 0.62), (float) targetBox.getYsize() * 1.2f,
                -1.5f, (float) (-spin * 2.0), 0.22f, ELECTRIC, 0.5f * pull * fade, 30, 1.0f);

        // Orbiting arcs of light.
        for (int k = 0; k < ORBIT_ARCS; k++) {
            // Arc radius grows with k, giving 2.5, 3.3 and 4.1 times the target size, and
            // alternate arcs spin in opposite directions.
            float radius = (float) (s * (2.5 + 0.8 * k));
            double a = spin * (k % 2 == 0 ? 1 : -1) + k * 2.1;
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, targetCenter, radius, 0.16f + 0.06f * k,
                    k % 2 == 0 ? BLUE : MAGENTA, 0.55f * pull * fade, 18, a, a + 3.6128315516282616);
        }

        // The leash up to the eye.
        Vec3 e = eyeCenter();
        // A wide faint segment under a thin bright one forms the leash from the eye to the target.
        FxGeometry.segment(buffer, cam, camLeft, camUp, e, targetCenter, 0.35f, IRIS, 0.22f * pull * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, e, targetCenter, 0.12f, WHITE, 0.5f * pull * fade);
    }

    /**
     * The shock field gates on tick state, while p is derived from fractional t; the method
     * returns once p reaches 0.98. reach grows from 1 to 27 blocks over the 14 ticks.
     */
    private void drawShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shock <= 0.0f) {
            return;
        }
        float p = Math.min(1.0f, Math.max(0.0f, (t - DETONATE) / (float) SHOCK_TICKS));
        float wave = 1.0f - p;
        if (wave <= 0.02f) {
            return;
        }
        Vec3 f = floor();
        float reach = 1.0f + SHOCK_REACH * p;

        // Thought-shockwave: fast fractal rings racing the ground.
        FxGeometry.glyph(buffer, cam, f.x, f.y + 0.07, f.z, reach, 8, 1.4f, t * 0.03, MAGENTA, 0.8f * wave * fade, false);
        FxGeometry.glyph(buffer, cam, f.x, f.y + 0.09, f.z, reach * 0.8f, 8, 0.6f, -t * 0.03, WHITE, 0.7f * wave * fade, false);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, reach * 0.55f, 1.0f, BLUE, 0.55f * wave * fade, 40);

        // An expanding glyph where the eye was.
        Vec3 e = eyeCenter();
        FxGeometry.glyph(buffer, cam, e.x, e.y, e.z, reach * 0.7f, 8, 0.8f, t * 0.05, ELECTRIC, 0.6f * wave * fade, true);

        // A ring spreading from the target.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, (float) (size() * 0.6 + p * 8.0), 0.3f, PINK, 0.5f * wave * fade, 32);

        // The blast column widening as it rises.
        Vec3 base = f.add(0.0, 0.05, 0.0);
        // The blast column rises from 1.2 to 4.6 times the target size, and its top radius widens
        // faster than its base.
        Vec3 top = base.add(0.0, (float) (size() * (1.2 + 3.4 * p)), 0.0);
        float rLow = (float) (size() * (0.45 + p * 0.7));
        float rHigh = (float) (size() * (0.8 + p * 3.2));
        FxGeometry.cylinder(buffer, cam, base, top, rLow, rHigh, 8, MAGENTA, WHITE, 0.75f * wave * fade, 0f);
        FxGeometry.cylinder(buffer, cam, base, top, rLow * 0.45f, rHigh * 0.45f, 8, WHITE, ELECTRIC, 0.85f * wave * fade, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, f.x, f.y + 0.8, f.z, 0.3f, 0.08f, 8,
                PINK, WHITE, 0.3f * wave * fade, t * 0.2f);
        // Eight rays reaching out from the quake.
        for (int i = 0; i < 8; i++) {
            // Eight rays at 45° steps, offset by 0.3 rad, run along the ground out to the current
            // reach.
            double a = i * (Math.PI / 4.0) + 0.3;
            Vec3 tip = f.add(Math.cos(a) * reach, 0.1, Math.sin(a) * reach);
            FxGeometry.segment(buffer, cam, camLeft, camUp, f.add(0.0, 0.1, 0.0), tip, 0.35f, MAGENTA, 0.35f * wave * fade);
        }
    }

    private void drawTerrain(VertexConsumer buffer, Vec3 cam, float t) {
        // Runes are drawn at fieldY, the construction-time height, regardless of the y stored in
        // Rune.at.
        float glow = terrainGlow(t) * fade;
        if (glow <= 0.02f) {
            return;
        }
        for (Rune r : runes) {
            float pulse = 0.65f + 0.35f * (float) Math.sin(t * 0.25 + r.phase);
            FxGeometry.glyph(buffer, cam, r.at.x, fieldY + 0.06, r.at.z, r.radius, r.sides, 0.16f,
                    r.phase + t * r.speed, r.color, 0.6f * pulse * glow, true);
            FxGeometry.ring(buffer, cam, r.at.x, fieldY + 0.05, r.at.z, r.radius * 1.25f, 0.12f, WHITE, 0.25f * pulse * glow, 20);
        }
        Vec3 f = floor();
        // The floor eye's radius is at least 2.4; the minimum eye radius of 2 gives 3.1.
        float irisR = (float) Math.max(2.4, eyeRadius() * 1.55);
        // The sealed power-eye in the floor.
        FxGeometry.glyph(buffer, cam, f.x, fieldY + 0.07, f.z, irisR, 8, 0.4f, t * 0.04, IRIS, 0.7f * glow, false);
        FxGeometry.glyph(buffer, cam, f.x, fieldY + 0.08, f.z, irisR * 0.72f, 8, 0.2f, -t * 0.06, ELECTRIC, 0.5f * glow, false);
        FxGeometry.ring(buffer, cam, f.x, fieldY + 0.09, f.z, irisR * 1.3f, 0.3f, MAGENTA, 0.45f * glow, 40);
    }

    /**
     * Draws into the fog buffer: the terrain's dark pupil while the glow lasts, and the eye's
     * pupil using the same blink, crush and radius gating as drawEye so it matches the eye's size.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) {
            return;
        }
        float glow = terrainGlow(t) * fade;
        if (glow > 0.02f) {
            // The dark pupil of the sealed eye-terrain.
            Vec3 gf = floor();
            float irisR = (float) Math.max(2.4, eyeRadius() * 1.55);
            FxGeometry.disc(fog, cam, new Vec3(gf.x, fieldY + 0.04, gf.z), new Vec3(0, 1, 0), irisR * 0.62f, 24, PUPIL, HAZE, 0.9f * glow, 0.5f * glow);
        }
        if (eye <= 0.05f) {
            return;
        }
        float b = blink(t);
        if (b >= 1.0f) {
            return;
        }
        float crushNow = detonated ? 1.0f : crushAt(t);
        float r = eyeRadius() * eye * (b > 0.0f ? 1.0f : (1.0f - crushNow * 0.85f));
        if (r < 0.05f) {
            return;
        }
        Vec3 e = eyeCenter();
        // The pupil sits on the eye's surface facing the viewer, drifting
        // toward the target while it is pulled.
        Vec3 toViewer = cam.subtract(e);
        // Each direction falls back to a fixed axis when its vector is near zero, which avoids
        // normalizing a zero vector.
        toViewer = toViewer.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : toViewer.normalize();
        Vec3 look = targetCenter.subtract(e);
        look = look.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : look.normalize();
        // The pupil sits 0.75r toward the camera, then shifts along the part of the target
        // direction perpendicular to the view, scaled by 0.3r × pull × (1 − b), so it glances at
        // the target only while it is pulled.
        Vec3 pupil = e.add(toViewer.scale(r * 0.75)).add(look.subtract(toViewer.scale(look.dot(toViewer)))
                .scale(r * 0.30 * pull * (1.0f - b)));
        // The disc widens from 0.42r to 1.1r as the blink completes, so the pupil swallows the
        // eye.
        FxGeometry.disc(fog, cam, pupil, toViewer, r * (0.42f + 0.68f * b), 18, PUPIL, PUPIL, 0.96f * eye * fade, 0.85f * eye * fade);
    }
}
