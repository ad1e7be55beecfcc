/*
 * Plays a wave-then-stones effect between the user and the target: a wall of water runs along the
 * flat line from the user to the target, crashes on it, and is followed by a ring of stones that
 * turn around the target. The constructor fixes the horizontal run axis, its sideways direction,
 * the three beat ticks and a random seed and tilt per stone. front() and stone() compute positions
 * from time alone, so onTick at whole ticks and renderCore at fractional t place the wave and
 * stones at the same spots.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Stonesurge: a wall of water rolls from the user's feet to the target and crashes over it,
 * and as the water drains away a ring of sharp stones is left floating around the target's
 * side, turning slowly.
 */
final class GmaxStonesurgeFx extends AbstractMoveFx {

    private static final int WAVE = 0xFF3C8FD8;
    private static final int WAVE_DEEP = 0xFF163E78;
    private static final int FOAM = 0xFFE6F6FF;
    private static final int STONE = 0xFF8B8175;
    private static final int STONE_DARK = 0xFF3F3830;
    private static final int GLINT = 0xFFFFF3D8;

    private static final int NOMINAL = 60;
    private static final int ROLL_START = 4;
    private static final int CRASH = 24;
    private static final int STONES_UP = 36;
    private static final int STONES = 9;

    private final Vec3 userFeet;
    private final Vec3 axis;
    private final Vec3 lateral;
    private final int rollStart;
    private final int crash;
    private final int stonesUp;
    private final long[] stoneSeed = new long[STONES];
    private final double[] stoneTilt = new double[STONES];

    GmaxStonesurgeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The wave starts below the source but at the height of the target's feet, so it rolls
        // along the target's ground level.
        this.userFeet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // Straight above or below the source the run has no direction, so it falls back to +X.
        this.axis = run.lengthSqr() > 1e-6 ? run.normalize() : new Vec3(1, 0, 0);
        // The run axis turned 90 degrees in the horizontal plane, which gives the direction the
        // wave wall spreads across.
        this.lateral = new Vec3(-axis.z, 0, axis.x);
        this.rollStart = beat(ROLL_START);
        // With duration 30, rollStart is 2, crash is 12 and stonesUp is 18; the floors keep at
        // least 6 ticks of rolling and 4 ticks between the crash and the stones.
        this.crash = Math.max(rollStart + 6, beat(CRASH));
        this.stonesUp = Math.max(crash + 4, beat(STONES_UP));
        for (int i = 0; i < STONES; i++) {
            // Per-stone seed and tilt are drawn once so each stone keeps the same shape and lean
            // on every frame.
            stoneSeed[i] = rnd.nextLong();
            stoneTilt[i] = (rnd.nextDouble() - 0.5) * 0.6;
        }
    }

    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /**
     * The wave spans at least 3 blocks, or 2.5 times the target's width, before scaling.
     */
    private double width() { return Math.max(3.0, targetBox.getXsize() * 2.5) * scale; }

    private double crestHeight() { return Math.max(2.5, targetBox.getYsize() * 1.6) * scale; }

    /** Where the wave front stands at t: from the user's feet to just past the target. */
    private Vec3 front(float t) {
        // k runs 0 to 1 over the roll, and smoothstep k*k*(3-2k) eases the front in and out: at k
        // = 0.25 the front is about 16% of the way, at 0.5 halfway.
        float k = clamp01((t - rollStart) / (float) (crash - rollStart));
        // The front stops half a block past the target's centre, so the wall passes through the
        // target.
        Vec3 end = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z).add(axis.scale(0.5));
        return userFeet.lerp(end, k * k * (3 - 2 * k));
    }

    private double stoneRadius() { return Math.max(1.6, targetBox.getXsize() * 1.4) * scale; }

    private Vec3 stone(int i, float t) {
        // Stones are spaced 40 degrees apart and the ring turns 0.02 radians per tick.
        double a = i * (Math.PI * 2 / STONES) + t * 0.02;
        double r = stoneRadius();
        double bob = Math.sin(t * 0.12 + i) * 0.12;
        // Heights are staggered in three 0.25-block tiers by index, with a bob of up to ±0.12.
        return new Vec3(targetCenter.x + Math.cos(a) * r, targetBox.minY + 0.6 + bob + (i % 3) * 0.25, targetCenter.z + Math.sin(a) * r);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            stompSelf(0f);
            sound(userFeet, SoundEvents.AMBIENT_UNDERWATER_ENTER, 1.0f, 0.6f);
            traumaNear(0.25f, 28.0);
        }
        if (age > rollStart && age < crash) {
            Vec3 f = front(age);
            for (int i = 0; i < 3; i++) {
                Vec3 p = f.add(lateral.scale((rnd.nextDouble() - 0.5) * width())).add(0, crestHeight() * rnd.nextDouble(), 0);
                mote(p, axis.scale(0.08).add(0, 0.1, 0).add(jitter(0.05)), 12, 0.08f, FOAM, WAVE, 0.02f, 0.95f);
            }
            if (age % 4 == 0) sound(f, SoundEvents.BOAT_PADDLE_WATER, 0.8f, 0.6f);
        }
        if (age == crash) {
            strikeTarget(1.0f, React.KNOCKDOWN);
            sound(impactPoint, SoundEvents.GENERIC_SPLASH, 1.4f, 0.55f);
            sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.7f);
            traumaNear(0.6f, 30.0);
            for (int i = 0; i < 24; i++) {
                Vec3 out = jitter(1).add(0, 1, 0).normalize();
                mote(impactPoint, out.scale(0.2 + rnd.nextDouble() * 0.15), 18 + rnd.nextInt(8), 0.1f, FOAM, WAVE, 0.02f, 0.95f);
            }
        }
        if (age == stonesUp) {
            sound(targetCenter, SoundEvents.STONE_PLACE, 1.2f, 0.6f);
            sound(targetCenter, SoundEvents.DEEPSLATE_PLACE, 1.0f, 0.8f);
            for (int i = 0; i < STONES; i++) {
                puff(stone(i, age), new Vec3(0, 0.02, 0), 16, 0.3f, 0.03f, STONE_DARK, 0.3f);
            }
        }
        if (age > stonesUp && age % 9 == 0) {
            Vec3 s = stone(rnd.nextInt(STONES), age);
            mote(s, new Vec3(0, -0.02, 0), 10, 0.04f, GLINT, STONE, 0.005f, 0.95f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (t > rollStart && t < crash + 10) {
            // The wave is a wall across the run: it climbs while it rolls and collapses after the crash.
            float rise = clamp01((t - rollStart) / 6f);
            float fall = 1f - clamp01((t - crash) / 10f);
            // Clamping t to crash freezes the front where it hit while the wall collapses over the
            // next 10 ticks.
            Vec3 f = front(Math.min(t, crash));
            Vec3 a = f.add(lateral.scale(-width() * 0.5));
            Vec3 b = f.add(lateral.scale(width() * 0.5));
            float h = (float) (crestHeight() * rise * fall);
            FxGeometry.wall(buffer, cam, a, b, h, WAVE_DEEP, FOAM, 0.6f * fade, 0.35f * fade);
            // A second, lower wall 0.6 blocks behind the front gives the wave depth.
            FxGeometry.wall(buffer, cam, a.subtract(axis.scale(0.6)), b.subtract(axis.scale(0.6)), h * 0.7f, WAVE_DEEP, WAVE, 0.45f * fade, 0.2f * fade);
            FxGeometry.cylinder(buffer, cam, a.add(0, h, 0), b.add(0, h, 0), 0.18f * scale, 0.18f * scale, 6, FOAM, FOAM, 0.6f * fade, 0.6f * fade);
        }
        if (t > crash) {
            float k = clamp01((t - crash) / 12f);
            // The ring spreads from 0.4 to 1.4 stone radii over 12 ticks while fading out.
            FxGeometry.ring(buffer, cam, targetCenter.x, targetBox.minY + 0.05, targetCenter.z,
                    (float) (stoneRadius() * (0.4 + k)), 0.3f, WAVE, 0.5f * (1 - k) * fade, 32);
        }
        if (t > stonesUp) {
            float up2 = clamp01((t - stonesUp) / 6f);
            for (int i = 0; i < STONES; i++) {
                // Each stone rises from 0.6 blocks below its ring spot over 6 ticks after
                // stonesUp, and its shard lengthens over the same ticks.
                Vec3 base = stone(i, t).subtract(0, 0.6 * (1 - up2), 0);
                Vec3 tip = base.add(new Vec3(stoneTilt[i], 1, -stoneTilt[i]).normalize().scale(0.7 * scale * up2));
                FxGeometry.shard(buffer, cam, base, tip, 0.22f * scale, STONE_DARK, STONE, 0.9f * up2 * fade);
                FxGeometry.boulder(buffer, cam, base, 0.16f * scale, 0.12f * scale, 0.16f * scale, 0.3f, stoneSeed[i], t * 0.03, STONE, STONE_DARK, 0.85f * up2 * fade);
            }
        }
    }
}
