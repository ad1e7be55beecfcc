/*
 * Plays a source-to-target effect in beats scaled from a 46-tick nominal timeline. Until runEnd,
 * dust puffs travel along the ground from below the source to ground(). From runEnd to throwTick,
 * a funnel of motes and rings spins over that ground point. At lift the target is handed to
 * liftTarget for the ticks left until throwTick, where it is struck with React.SPIN and the funnel
 * tears away over six ticks. funnelHeight and funnelRadius define the shape used for both
 * particles and rings.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Whirlwind: the user whips up a gust that runs along the ground to the target and winds up
 * into a funnel around it; the funnel lifts the target off its feet, spins it, and throws it
 * back out of the fight as the wind tears away.
 */
final class WhirlwindFx extends AbstractMoveFx {

    private static final int WIND = 0xFFDDEEF2;
    private static final int WIND_DEEP = 0xFF9DB7C2;
    private static final int DUST = 0xFF9A8F7E;
    private static final int WHITE = 0xFFFFFFFF;

    private static final int NOMINAL = 46;
    private static final int RUN_END = 10;
    private static final int LIFT = 18;
    private static final int THROW = 34;
    private static final int BANDS = 7;

    private final int runEnd;
    private final int lift;
    private final int throwTick;

    WhirlwindFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.runEnd = beat(RUN_END);
        // Each beat keeps a minimum gap after the one before, so the lift lasts at least 6 ticks.
        // Duration 23 gives runEnd 5, lift max(8, 9) = 9 and throwTick max(15, 17) = 17.
        this.lift = Math.max(runEnd + 3, beat(LIFT));
        this.throwTick = Math.max(lift + 6, beat(THROW));
    }

    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    private double funnelHeight() { return Math.max(2.5, targetBox.getYsize() * 2.2) * scale; }

    /**
     * The funnel widens with height, from 0.6 of the base radius at the ground to 1.7 at
     * funnelHeight. A base of 0.6 gives 0.36 at the bottom and 1.02 at the top, and h above
     * funnelHeight widens it further.
     */
    private double funnelRadius(double h) {
        double base = Math.max(0.6, targetBox.getXsize() * 0.7) * scale;
        return base * (0.6 + 1.1 * h / funnelHeight());
    }

    @Override
    protected void onTick() {
        Vec3 floor = ground();
        if (age == 1) {
            swaySelf(1, 6f);
            sound(source, SoundEvents.BREEZE_INHALE, 0.8f, 0.9f);
        }
        if (age < runEnd) {
            // The run point starts at the source's x and z but at the floor's height, and reaches
            // the floor point at runEnd; at age runEnd/2 it is halfway.
            Vec3 at = new Vec3(source.x, floor.y, source.z).lerp(floor, age / (double) runEnd);
            puff(at.add(jitter(0.3)).add(0, 0.1, 0), dir.scale(0.08).add(0, 0.03, 0), 14, 0.25f, 0.03f, DUST, 0.3f);
        }
        if (age == runEnd) sound(floor, SoundEvents.BREEZE_WHIRL, 1.0f, 0.8f);
        if (age >= runEnd && age < throwTick) {
            double h = rnd.nextDouble() * funnelHeight();
            // The angle advances 0.5 rad per tick plus a random full-turn offset, so motes land
            // anywhere on the ring at a random height. Their velocity is tangent to the ring with
            // a slight rise.
            double a = age * 0.5 + rnd.nextDouble() * Math.PI * 2;
            double r = funnelRadius(h);
            Vec3 p = floor.add(Math.cos(a) * r, h, Math.sin(a) * r);
            mote(p, new Vec3(-Math.sin(a) * 0.15, 0.05, Math.cos(a) * 0.15), 10, 0.05f, WHITE, WIND, 0f, 0.9f);
            if (age % 5 == 0) sound(floor, SoundEvents.BREEZE_IDLE_AIR, 0.5f, 1.2f);
        }
        // The lift length passed in is the gap to throwTick, which the constructor keeps at 6
        // ticks or more.
        if (age == lift) liftTarget(throwTick - lift);
        if (age == throwTick) {
            strikeTarget(0.9f, React.SPIN);
            sound(targetCenter, SoundEvents.BREEZE_SHOOT, 1.0f, 0.7f);
            traumaNear(0.2f, 18.0);
            for (int i = 0; i < 12; i++) {
                puff(floor.add(jitter(0.6)).add(0, 0.3, 0), dir.scale(0.15).add(jitter(0.05)), 18, 0.3f, 0.04f, DUST, 0.35f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        Vec3 floor = ground();
        // build ramps over six ticks from runEnd and tear falls over six ticks from throwTick.
        // Their product with fade is the funnel alpha, and near-zero values skip drawing. While
        // building, the funnel also grows from 40% to full height.
        float build = clamp01((t - runEnd) / 6f);
        float tear = 1f - clamp01((t - throwTick) / 6f);
        float a = build * tear * fade;
        if (a <= 0.01f) return;
        double height = funnelHeight() * (0.4 + 0.6 * build);
        for (int i = 0; i < BANDS; i++) {
            double h = height * i / (BANDS - 1);
            float r = (float) funnelRadius(h);
            // Higher bands spin slower, from 0.45 rad per tick at the bottom to 0.27 at the
            // seventh band. They are also thicker and fainter, and each is drawn as a 4.2-radian
            // arc.
            double spin = t * (0.45 - i * 0.03);
            FxGeometry.ringArc(buffer, cam, floor.x, floor.y + h, floor.z, r, 0.12f + 0.03f * i,
                    spin, spin + 4.2, i % 2 == 0 ? WIND : WIND_DEEP, (0.45f - i * 0.03f) * a, 20);
        }
        // The spiral starts at the funnel's base radius, rises through the current height and
        // turns with t, fading with the same alpha as the bands.
        FxGeometry.spiral(buffer, cam, floor.x, floor.y, floor.z, (float) funnelRadius(0), (float) height,
                2.5f, t * 0.5f, 0.1f, WHITE, 0.35f * a, 40, 1f);
    }
}
