/*
 * Plays a timed psychic lift-and-slam effect. onTick advances a phase machine on the inherited age
 * counter, spawning particles, playing sounds and calling hooks on the target and caster. It
 * leaves a few decaying envelope fields that renderCore reads to draw geometry each frame. Ages up
 * to FOCUS_END build a focus at the source, and the next tick starts a lift that ramps until
 * LIFT_END. Three pulses fire in the hold window, and the first tick whose age exceeds SMASH slams
 * once. renderCore draws each layer only while its envelope is above 0.03, with alpha scaled by
 * the inherited fade.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class PsychicFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFF0FF;
    private static final int PINK = 0xFFFF7ED8;
    private static final int MAGENTA = 0xFFD84BFF;
    private static final int VIOLET = 0xFF8A5CFF;
    private static final int DEEP = 0xFF4A1F8C;
    private static final int HAZE = 0xFF2B1A3D;

    /**
     * Phase boundaries in ticks of age: focus covers ages up to 8, lift runs from 9 to 26, and
     * hold from 27 to 32. Nothing new starts from 33 to 35, and the slam fires on the first tick
     * past 35.
     */
    private static final int FOCUS_END = 8;
    private static final int LIFT_END = 26;
    private static final int HOLD_END = 32;
    private static final int SMASH = 35;
    /**
     * Hold-window ages that restart the pulse envelope; each lies inside 27..32, so each can fire
     * once.
     */
    private static final int[] PULSES = {27, 29, 31};
    private static final int BROW_GLYPHS = 3;
    /**
     * VISE is the count argument passed to the foot glyph under the target, and PALISADE is how
     * many walls stand around the slam.
     */
    private static final int VISE = 6;
    private static final int PALISADE = 9;

    /**
     * focus, grip, pulse and smash are 0..1 envelopes set to 1 by an event and multiplied down
     * each tick; renderCore reads them as both size and alpha factors.
     */
    private float focus;
    private float grip;
    private float lift;
    private float pulse;
    private float pulseRadius;
    private float smash;
    private boolean smashed;
    /**
     * Floor height under the target, used as the base of the pillar, the floor motes and the slam
     * rings.
     */
    private double floorY;

    PsychicFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
    }

    /**
     * Floored at 0.8 so that small targets still get rings and glyphs large enough to see.
     */
    private double size() {
        return Math.max(0.8, targetBox.getSize());
    }

    private Vec3 floor() {
        return new Vec3(targetCenter.x, floorY, targetCenter.z);
    }

    @Override
    protected void onTick() {
        // Focus phase: focus ramps linearly, reaching 1 at age 8. The early return skips the
        // end-of-tick decay, which is harmless because pulse and smash are still zero.
        if (age <= FOCUS_END) {
            focus = age / (float) FOCUS_END;
            if (age == 1) {
                sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.8F, 0.7F);
            }
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Motes spawn on a shell whose radius shrinks as focus grows and drift inward. At
                // age 1 the radius is (1.6 - 0.125*1.2)*scale = 1.45*scale, and at age 8 it is
                // 0.4*scale.
                Vec3 out = aroundAim(a).add(jitter(0.3)).normalize().scale((1.6 - focus * 1.2) * scale);
                mote(source.add(out), out.normalize().scale(-0.14), 8, 0.05f * scale, PINK, MAGENTA, 0f, 0.96f);
            }
            if (age % 4 == 0) {
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F, 1.6F + focus * 0.6F);
            }
            return;
        }
        // Runs on every tick after the focus phase. From 1 it falls below the 0.03 draw threshold
        // after 22 ticks, since 0.85^22 is about 0.028.
        focus *= 0.85f;

        if (age == FOCUS_END + 1) {
            liftTarget(30.0f);
            channelSelf(35.0f);
            grip = 1f;
            // Re-read after the lift call so that later floor effects use the box bottom at the
            // moment the lift starts. It then stays fixed while the box may rise, which is what
            // lets the pillar span the gap.
            floorY = targetBox.minY;
            sound(targetCenter, SoundEvents.EVOKER_PREPARE_ATTACK, 0.9F, 1.4F);
            sound(targetCenter, SoundEvents.ELDER_GUARDIAN_CURSE, 0.45F, 1.6F);
        }

        if (age <= LIFT_END) {
            // At age 9 lift is 1/18, about 0.056, and at age 26 it is 18/18 = 1.
            lift = (age - FOCUS_END) / (float) (LIFT_END - FOCUS_END);
            double r = size() * 0.7;
            for (int i = 0; i < 3; i++) {
                // Three motes spaced 2.1 rad apart, about a third of a turn, orbit the target as
                // age advances. Their velocity (-sin a, cos a) is tangent to the circle, so they
                // keep circling.
                double a = age * 0.5 + i * 2.1;
                Vec3 at = new Vec3(targetCenter.x + Math.cos(a) * r,
                        targetBox.minY + rnd.nextDouble() * targetBox.getYsize(),
                        targetCenter.z + Math.sin(a) * r);
                mote(at, new Vec3(-Math.sin(a), 0.02, Math.cos(a)).scale(0.06), 8, 0.05f * scale,
                        MAGENTA, PINK, 0f, 0.95f);
            }
            for (int i = 0; i < 2; i++) {
                Vec3 f = floor().add(jitter(size() * 0.4));
                mote(new Vec3(f.x, floorY + 0.05, f.z), new Vec3(0, 0.12, 0).add(jitter(0.01)), 10,
                        0.045f * scale, VIOLET, PINK, -0.006f, 0.96f);
            }
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4F, 1.0F + lift * 0.8F);
            }
            if (age % 3 == 0) {
                puff(floor().add(jitter(0.3)).add(0, 0.1, 0), new Vec3(0, 0.02, 0), 16,
                        0.28f, 0.02f, HAZE, 0.16f);
            }
            return;
        }

        // Lift is pinned at 1 here, and stays 1 after the slam because no later branch changes it.
        if (age <= HOLD_END) {
            lift = 1f;
            for (int t : PULSES) {
                if (age == t) {
                    pulse = 1f;
                    pulseRadius = 0f;
                    sound(targetCenter, SoundEvents.ENDER_EYE_DEATH, 0.5F, 1.6F);
                    traumaNear(0.08f, 20);
                }
            }
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.06), 5, 0.05f * scale, WHITE, MAGENTA, 0f, 0.9f);
            }
        }

        // The smashed flag makes this block run once even though the age test stays true on every
        // later tick.
        if (age > SMASH && !smashed) {
            smashed = true;
            smash = 1f;
            Vec3 f = floor();
            sound(f, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 1.2F);
            sound(f, SoundEvents.ANVIL_LAND, 0.5F, 0.7F);
            sound(f, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.6F, 1.3F);
            traumaNear(0.55f, 30);
            slamTarget();
            faceplantTarget(4.0f);
            crushSelf();
            for (int i = 0; i < 30; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(f.add(0, 0.15, 0), out.scale(0.2 + rnd.nextDouble() * 0.3)
                        .add(0, 0.12 + rnd.nextDouble() * 0.18, 0), 16 + rnd.nextInt(12),
                        0.07f * scale, rnd.nextBoolean() ? PINK : WHITE, VIOLET, 0.02f, 0.95f);
            }
            for (int i = 0; i < 14; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                puff(f.add(Math.cos(a) * 0.4, 0.1, Math.sin(a) * 0.4),
                        new Vec3(Math.cos(a) * 0.05, 0.05, Math.sin(a) * 0.05),
                        26 + rnd.nextInt(12), 0.42f, 0.05f, HAZE, 0.34f);
            }
        }
        // Grip is only released after the slam, so the grip visuals hold from age 9 until then and
        // fade out afterwards.
        if (smashed) {
            grip *= 0.85f;
            if (age % 3 == 0) {
                mote(onTargetBody(), jitter(0.02).add(0, 0.03, 0), 12, 0.045f * scale,
                        VIOLET, PINK, -0.003f, 0.96f);
            }
        }
        // These decays also run on the tick a pulse or the slam fires. The first frame after a
        // pulse therefore sees pulse at 0.82 and pulseRadius at 0.16*scale, and the first frame
        // after the slam sees smash at 0.86.
        pulse *= 0.82f;
        pulseRadius += 0.16f * scale;
        smash *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double size = size();

        if (focus > 0.03f) {
            FxGeometry.puff(buffer, cam, camLeft, camUp, source.x, source.y, source.z,
                    0.35f * scale * focus, PINK, MAGENTA, 0.5f * focus * fade, 12);
            for (int i = 0; i < BROW_GLYPHS; i++) {
                // Rings widen as focus fades: ring 0 has radius 0.42*scale at full focus and
                // 0.525*scale as focus nears 0. Even and odd rings spin in opposite directions.
                float gr = (0.42f - 0.1f * i) * scale * (1.25f - 0.25f * focus);
                FxGeometry.glyph(buffer, cam, source.x, source.y + i * 0.06 * scale, source.z, gr,
                        3 + i, 0.04f * scale, (i % 2 == 0 ? t : -t) * (0.22 + i * 0.1),
                        i == 0 ? MAGENTA : PINK, 0.55f * focus * fade, i == 0);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, source.x, source.y, source.z,
                    0.3f * scale * focus, 0.05f * scale, 3, MAGENTA, WHITE, 0.3f * focus * fade, t * 0.25f);
        }

        if (grip > 0.03f) {
            // Example: mid-lift gives 0.08 + 0.5*0.14 = 0.15. The hold window gives 0.08 + 0.14 +
            // 0.2 = 0.42, and after the slam it drops back to 0.22.
            double spin = 0.08 + lift * 0.14 + (age > LIFT_END && !smashed ? 0.2 : 0);
            double feetY = targetBox.minY + 0.05;
            double midY = targetCenter.y;
            double headY = targetBox.maxY;
            FxGeometry.glyph(buffer, cam, targetCenter.x, feetY, targetCenter.z,
                    (float) (size * 0.85), VISE, 0.06f * scale, t * spin,
                    VIOLET, 0.5f * grip * fade, true);
            FxGeometry.glyph(buffer, cam, targetCenter.x, midY, targetCenter.z,
                    (float) (size * 0.7), 4, 0.05f * scale, -t * spin * 1.3, MAGENTA, 0.45f * grip * fade, false);
            FxGeometry.glyph(buffer, cam, targetCenter.x, headY, targetCenter.z,
                    (float) (size * 0.5), 3, 0.05f * scale, t * spin * 1.7, PINK, 0.5f * grip * fade, false);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, (float) (size * 0.75),
                    0.06f * scale, VIOLET, 0.32f * grip * fade, 24);
            FxGeometry.puff(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                    (float) (size * 0.6) * grip, DEEP, VIOLET, 0.16f * grip * fade, 12);
            FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0), (float) (size * 0.62),
                    -1.57f, 1.57f, 3, 10, DEEP, VIOLET, 0.10f * grip * fade, 0.18f * grip * fade);
            // Before the slam, a column links the fixed floor point to the current box bottom. If
            // the box has not risen, the column has near-zero height and the puff loop below draws
            // nothing.
            if (!smashed) {
                double top = targetBox.minY;
                FxGeometry.cylinder(buffer, cam, floor().add(0, 0.05, 0),
                        new Vec3(targetCenter.x, top, targetCenter.z),
                        (float) (size * 0.5), (float) (size * 0.34), 10, VIOLET, PINK,
                        0.22f * grip * fade, 0.34f * grip * fade);
                for (double y = floorY + 0.15; y < top; y += 0.3) {
                    // f is the fraction of the way up the column; dividing by at least 0.3 keeps
                    // it finite when the box bottom sits at floorY.
                    float f = (float) ((y - floorY) / Math.max(0.3, top - floorY));
                    FxGeometry.puff(buffer, cam, camLeft, camUp, targetCenter.x, y, targetCenter.z,
                            (float) (size * 0.35) * (1f - f * 0.3f), PINK, VIOLET, 0.14f * grip * fade, 10);
                }
                Vec3 fl = floor();
                FxGeometry.disc(buffer, cam, new Vec3(fl.x, fl.y + 0.03, fl.z), new Vec3(0, 1, 0),
                        (float) (size * 0.8), 18, PINK, VIOLET, 0.28f * grip * fade, 0.04f * grip * fade);
                FxGeometry.ring(buffer, cam, fl.x, fl.y + 0.04, fl.z,
                        (float) (size * 0.8 * (1 + 0.1 * Math.sin(t * 0.3))), 0.2f * scale,
                        PINK, 0.35f * grip * fade, 24);
            }
        }

        if (pulse > 0.03f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (0.4f + pulseRadius) * scale, 0.12f * scale, MAGENTA, 0.6f * pulse * fade, 28);
            // The expanding ring and the six shards all use the same reach, with each shard
            // running from the ring inward to 35% of it.
            float reach = (0.4f + pulseRadius) * scale;
            for (int i = 0; i < 6; i++) {
                Vec3 out = aroundAim(i * (Math.PI / 3) + t * 0.05);
                FxGeometry.shard(buffer, cam, targetCenter.add(out.scale(reach)),
                        targetCenter.add(out.scale(reach * 0.35f)), 0.16f * scale * pulse,
                        VIOLET, WHITE, 0.6f * pulse * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                    0.3f * scale * pulse, 0.06f * scale, 6, PINK, WHITE, 0.3f * pulse * fade, t * 0.2f);
        }

        if (smash > 0.03f) {
            Vec3 fl = floor();
            // Every slam layer grows as smash decays. The disc radius goes from 0.8*scale on the
            // first frame toward 3.4*scale, while its alpha falls with smash.
            FxGeometry.disc(buffer, cam, new Vec3(fl.x, fl.y + 0.05, fl.z), new Vec3(0, 1, 0),
                    (0.8f + (1f - smash) * 2.6f) * scale, 18, WHITE, VIOLET, 0.4f * smash * fade, 0.05f * smash * fade);
            FxGeometry.cylinder(buffer, cam, new Vec3(fl.x, fl.y + 0.05, fl.z),
                    new Vec3(fl.x, fl.y + 1.8 * scale * smash, fl.z),
                    0.35f * scale, 1.5f * scale, 12, MAGENTA, VIOLET, 0.35f * smash * fade, 0f);
            FxGeometry.ring(buffer, cam, fl.x, fl.y + 0.04, fl.z,
                    (1f + (1f - smash) * 3f) * scale, 0.4f * scale, VIOLET, 0.5f * smash * fade, 30);
            FxGeometry.ring(buffer, cam, fl.x, fl.y + 0.04, fl.z,
                    (0.5f + (1f - smash) * 1.6f) * scale, 0.25f * scale, PINK, 0.5f * smash * fade, 24);
            float pr = (0.9f + (1f - smash) * 2.2f) * scale;
            Vec3 lipAt = new Vec3(fl.x, fl.y + 0.04, fl.z);
            for (int i = 0; i < PALISADE; i++) {
                // Walls start every 2*pi/9, about 0.698 rad apart, and each covers a fixed 0.433
                // rad arc, which leaves gaps between them. Their height varies with sin(3*a0)
                // between 0.4 and 1.4 times scale*smash.
                double a0 = i * (Math.PI * 2 / PALISADE), a1 = a0 + 0.4328416544945937;
                FxGeometry.wall(buffer, cam, MoveFxDraw.onFlatRing(lipAt, pr, a0),
                        MoveFxDraw.onFlatRing(lipAt, pr, a1),
                        (0.9f + 0.5f * (float) Math.sin(a0 * 3)) * scale * smash, MAGENTA, PINK, 0.55f * smash * fade, 0f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, fl.x, fl.y + 0.5, fl.z,
                    0.3f * scale * smash, 0.06f * scale, 7, PINK, WHITE, 0.3f * smash * fade, t * 0.2f);
            FxGeometry.puff(buffer, cam, camLeft, camUp, fl.x, fl.y + 0.4, fl.z, 1.4f * scale * smash,
                    MAGENTA, VIOLET, 0.45f * smash * fade, 14);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (0.6f + (1f - smash) * 2.4f) * scale, 0.2f * scale, MAGENTA, 0.45f * smash * fade, 28);
        }
    }
}
