/*
 * Drives a timed ice-beam effect in two phases keyed off age: through CHARGE_TICKS, motes converge
 * on the source; after that and up to beamEnd, the lance spawns particles, strikes the target once
 * and buds crystal shards, which shatter in random order after the beam stops. onTick advances the
 * particle, sound and shard state, and renderCore draws the charge glow, layered lance, sparkles,
 * shards and impact glow from those same fields. envelope fades the lance in after the charge and
 * out after beamEnd. Shards are stored as fractions of the target box and placed by fromBox when
 * needed.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ice Beam: cold motes gather at the source during the charge, then a layered
 * cold lance with drifting mist and frost sparkles fires at the target. Crystal
 * shards sprout from the struck target's box while the beam holds and shatter
 * one by one after it ends.
 */
final class IceBeamFx extends AbstractMoveFx {
    private static final int CORE = 0xFFF4FEFF;
    private static final int ICE = 0xFF9FE8FF;
    private static final int DEEP = 0xFF3FA8DE;
    private static final int RIME = 0xFFD8F6FF;
    private static final int MIST = 0xFF3E4A52;
    /**
     * Ticks 1 through 8 are the charge, so the beam first fires on tick 9.
     */
    private static final int CHARGE_TICKS = 8;

    /**
     * nx, ny and nz are fractions in [0,1) along each axis of the target box. born is the tick of
     * creation, which renderCore uses to grow the shard over five ticks.
     */
    private static final class Shard {
        double nx, ny, nz;
        Vec3 out; // fixed growth direction
        int born;
        float length, width;
    }

    private final List<Shard> shards = new ArrayList<>();
    /**
     * Evaluated once during construction, after the superclass constructor has run, so the beam
     * stops sixteen ticks before the effect's duration, leaving time for shattering and fade-out;
     * a duration of 40 gives beamEnd 24.
     */
    private int beamEnd = duration - 16;
    private boolean landed;
    private float impactGlow;

    IceBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    @Override
    protected void onTick() {
        if (age == 1) sound(source, SoundEvents.GLASS_BREAK, 0.35f, 2f);

        if (age <= CHARGE_TICKS) {
            // Charge: cold motes converge on the source as the ring contracts.
            int n = 4;
            for (int i = 0; i < n; i++) {
                // The ring radius shrinks each tick, from 1.3×scale at age 1 to 0.6×scale at age
                // 8, and the mote velocity below is the negated direction, so motes drift inward.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale((1.4 - age * 0.1) * scale);
                Vec3 at = source.add(out).add(jitter(0.10));
                mote(at, out.normalize().scale(-0.09), 6, 0.07f * scale, CORE, ICE, 0.0f, 0.95f);
            }
            return;
        }

        // True from tick 9 through beamEnd inclusive.
        boolean firing = age <= beamEnd;

        if (firing) {
            pressTarget(0.5f);
            braceSelf(0.6f);
            if (age == CHARGE_TICKS + 1) sound(source, SoundEvents.PLAYER_HURT_FREEZE, 0.8f, 0.8f);
            if ((age % 4) == 0) sound(source.add(dir.scale(surfaceDist * 0.5)), SoundEvents.POWDER_SNOW_STEP,
                    0.5f, 0.6f + rnd.nextFloat() * 0.3f);

            // Rime motes swirling along the lance.
            for (int i = 0; i < 2; i++) {
                double along = rnd.nextDouble();
                Vec3 on = source.add(dir.scale(surfaceDist * along));
                Vec3 out = aroundAim(along * 9 + age * 0.4).scale(0.22 * scale);
                mote(on.add(out), dir.scale(0.25).add(out.scale(0.05)), 8, 0.06f * scale, RIME, ICE, 0.004f, 0.96f);
            }
            if ((age % 3) == 0) {
                Vec3 on = source.add(dir.scale(surfaceDist * (0.3 + rnd.nextDouble() * 0.5)));
                puff(on.add(jitter(0.25)), new Vec3(0, -0.02, 0).add(jitter(0.01)),
                        20 + rnd.nextInt(10), 0.28f, 0.03f, MIST, 0.16f);
            }

            // First beam tick: impact flash, shake and freeze reaction.
            if (!landed) {
                // Never reset, so the impact flash, shake and freeze run once per instance.
                landed = true;
                impactGlow = 1f;
                sound(impactPoint, SoundEvents.GLASS_BREAK, 0.9f, 1.5f);
                traumaNear(0.10f, 22);
                strikeTarget(0.7f, React.FREEZE);
            }
            // Shards bud while the beam holds.
            if ((age % 2) == 0 && shards.size() < 26) growShard();
        }

        // After the beam: shards shatter one by one into a frost plume.
        if (!firing && (age % 3) == 0 && !shards.isEmpty()) {
            // Removing a random index scatters the shatter order; at one shard every third tick, a
            // full set of 26 takes up to 78 ticks to clear.
            Shard s = shards.remove(rnd.nextInt(shards.size()));
            Vec3 at = fromBox(s);
            for (int i = 0; i < 3; i++)
                mote(at, jitter(0.09).add(0, -0.02, 0), 12 + rnd.nextInt(8), 0.05f * scale,
                        RIME, ICE, 0.018f, 0.97f);
            if (rnd.nextBoolean()) sound(at, SoundEvents.GLASS_BREAK, 0.35f, 1.8f + rnd.nextFloat() * 0.3f);
        }
        // Decays every tick; starting from 1 it falls below the 0.03 draw threshold after about 34
        // ticks.
        impactGlow *= 0.90f;
    }

    private void growShard() {
        Shard s = new Shard();
        s.nx = rnd.nextDouble();
        s.ny = rnd.nextDouble();
        s.nz = rnd.nextDouble();
        // Stud outward with a gentle bias back toward the shooter.
        Vec3 out = new Vec3(s.nx - 0.5, s.ny - 0.5, s.nz - 0.5);
        // A point near the box centre gives a near-zero vector that cannot be normalized, so it
        // falls back to straight up.
        if (out.lengthSqr() < 1.0E-4) out = new Vec3(0, 1, 0);
        s.out = out.normalize().subtract(dir.scale(0.35)).normalize();
        s.born = age;
        // The length factor tracks box height but never drops below 0.9; a 2-high box gives factor
        // 1.1 and a length between 0.385 and 0.935 before scale.
        s.length = (float) ((0.35 + rnd.nextDouble() * 0.5) * Math.max(0.9, targetBox.getYsize() * 0.55));
        s.width = 0.07f + rnd.nextFloat() * 0.06f;
        shards.add(s);
    }

    /**
     * Reads targetBox on every call rather than storing a position, so the shard base follows the
     * box's current bounds.
     */
    private Vec3 fromBox(Shard s) {
        return new Vec3(targetBox.minX + s.nx * targetBox.getXsize(),
                targetBox.minY + s.ny * targetBox.getYsize(),
                targetBox.minZ + s.nz * targetBox.getZsize());
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam,
                              Vector3f left, Vector3f up, float t) {
        if (age <= CHARGE_TICKS && !dying) {
            // f rises from 0.125 at tick 1 to 1 at tick 8, which widens and brightens the source
            // glow.
            float f = age / (float) CHARGE_TICKS;
            FxGeometry.puff(b, cam, left, up, source.x, source.y, source.z,
                    (0.1f + 0.2f * f) * scale, CORE, ICE, 0.55f * f * fade, 9);
        }

        float env = envelope(t);
        if (env > 0.02f) {
            // Deep halo: a wide cold cylinder, then ice, then the white-hot lance.
            FxGeometry.cylinder(b, cam, source, impactPoint, 0.44f * scale, 0.50f * scale, 10,
                    DEEP, ICE, 0.13f * env * fade, 0.09f * env * fade);
            FxGeometry.segment(b, cam, left, up, source, impactPoint, 0.42f * scale,
                    DEEP, 0.13f * env * fade);
            FxGeometry.segment(b, cam, left, up, source, impactPoint, 0.22f * scale,
                    ICE, 0.34f * env * fade);
            FxGeometry.segment(b, cam, left, up, source, impactPoint, 0.09f * scale,
                    CORE, 0.85f * env * fade);
            // Slow drifting frost sparkles.
            for (int i = 0; i < 3; i++) {
                // Each sparkle's phase wraps to [0,1), which sets its place along the lance; the
                // three are spaced a third apart and each crosses the lance in about 9 ticks.
                double phase = (t * 0.11 + i / 3.0) % 1.0;
                Vec3 at = source.add(dir.scale(surfaceDist * phase));
                FxGeometry.starBurst(b, cam, left, up, at.x, at.y, at.z, 0.30f * scale,
                        0.10f * scale, 6, ICE, CORE, 0.38f * env * fade, (float) (t * 0.3 + i));
            }
        }

        // Crystal shards growing from the struck target and lingering.
        for (Shard s : shards) {
            // With born 10 and t 12.5 this gives 0.5; a shard whose born tick is still ahead of t
            // yields zero or less and is skipped.
            float grown = Math.min(1f, (t - s.born) / 5f);
            if (grown <= 0f) continue;
            Vec3 base = fromBox(s);
            Vec3 tip = base.add(s.out.scale(s.length * grown * scale));
            FxGeometry.shard(b, cam, base, tip, s.width * scale * grown, ICE, CORE, 0.72f * fade);
        }

        if (impactGlow > 0.03f) {
            FxGeometry.puff(b, cam, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.5f * scale * impactGlow, CORE, ICE, 0.5f * impactGlow * fade, 10);
        }
    }

    /**
     * Fades in over 3 ticks and out over 4: t 9 gives 0.33 and t 11 gives 1; with beamEnd 24, t 26
     * gives 0.5 and t 28 gives 0.
     */
    private float envelope(float t) {
        if (dying || t <= CHARGE_TICKS) return 0f;
        float in = Math.min(1f, (t - CHARGE_TICKS) / 3f);
        float out = t >= beamEnd ? Math.max(0f, 1f - (t - beamEnd) / 4f) : 1f;
        return in * out;
    }
}
