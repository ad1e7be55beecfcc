/*
 * Runs a bloom, beam and recoil sequence on a 50-tick nominal timeline rescaled by beat; bloomEnd
 * and beamEnd are shared between the tick logic and the drawing. onTick spirals petal motes toward
 * the source until bloomEnd, fires there, strikes the target two ticks later, scatters motes along
 * the beam until beamEnd, then recoils. renderCore draws the opening flower and sizes every beam
 * layer from beamWidth, so the drawn beam and its motes share one width.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Light of Ruin: petals of pale light spiral in to a flower that opens at the mouth, a vast
 * pink-white beam tears across to the target and bursts there, and the recoil throws the user
 * back while the beam gutters into drifting petals.
 */
final class LightOfRuinFx extends AbstractMoveFx {

    private static final int PINK = 0xFFFF8FC8;
    private static final int PINK_DEEP = 0xFFD0357E;
    private static final int PALE = 0xFFFFE6F3;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GOLD = 0xFFFFE39A;

    /**
     * The phase ticks below are written against this nominal length and rescaled by beat.
     */
    private static final int NOMINAL = 50;
    private static final int BLOOM_END = 16;
    private static final int BEAM_END = 36;
    private static final int PETALS = 5;

    private final int bloomEnd;
    private final int beamEnd;

    LightOfRuinFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.bloomEnd = beat(BLOOM_END);
        // The beam always lasts at least 6 ticks, which keeps the strike at bloomEnd + 2 inside
        // the beam window. For duration 25 the phases end at 8 and 18.
        this.beamEnd = Math.max(bloomEnd + 6, beat(BEAM_END));
    }

    private int beat(int nominal) {
        // Rounds the nominal tick scaled by duration/50 and never returns less than 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /**
     * Zero until bloomEnd, reaches full width 3 ticks later, and narrows to zero over the 6 ticks
     * after beamEnd; at bloomEnd + 1.5 it is half of 0.55 times scale.
     */
    private float beamWidth(float t) {
        float in = clamp01((t - bloomEnd) / 3f);
        float out = 1f - clamp01((t - beamEnd) / 6f);
        return 0.55f * scale * in * out;
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            channelSelf(bloomEnd);
            sound(source, SoundEvents.BEACON_POWER_SELECT, 0.9f, 0.8f);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.2f);
        }
        if (age < bloomEnd) {
            // Petal motes spiral in from a wide ring to the mouth.
            double a = age * 0.7 + rnd.nextDouble();
            Vec3 from = source.add(aroundAim(a).scale(1.6 * scale));
            // Velocity is 14% of the gap to the source, so each mote closes in on the mouth.
            mote(from, source.subtract(from).scale(0.14), 8, 0.06f, PALE, PINK, 0f, 0.92f);
        }
        if (age == bloomEnd) {
            thrustSelf(0f);
            sound(source, SoundEvents.WARDEN_SONIC_BOOM, 0.9f, 1.5f);
            sound(source, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.4f);
            traumaNear(0.45f, 28.0);
        }
        if (age > bloomEnd && age <= beamEnd) {
            // Nested inside the beam window, so the strike lands two ticks into the beam.
            if (age == bloomEnd + 2) {
                strikeTarget(1.0f, React.KNOCKDOWN);
                sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.2f);
            }
            for (int i = 0; i < 2; i++) {
                // A random point along the beam, pushed out from its axis by up to the current
                // beam width.
                Vec3 p = source.lerp(impactPoint, rnd.nextDouble()).add(aroundAim(rnd.nextDouble() * 6.28).scale(beamWidth(age)));
                mote(p, dir.scale(0.1).add(jitter(0.03)), 10, 0.05f, WHITE, PINK, 0f, 0.93f);
            }
            Vec3 burst = impactPoint.add(jitter(0.3));
            mote(burst, jitter(0.15), 12, 0.07f, PALE, PINK_DEEP, 0.004f, 0.92f);
        }
        if (age == beamEnd) {
            recoilSelf(0.8f, 0f);
            sound(source, SoundEvents.PLAYER_HURT, 0.6f, 1.4f);
            // Ten petals scattered within 0.6 of the impact point, rising slowly.
            for (int i = 0; i < 10; i++) {
                mote(impactPoint.add(jitter(0.6)), new Vec3(0, 0.03, 0).add(jitter(0.03)), 24, 0.06f, PINK, PALE, -0.001f, 0.97f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // open grows over the bloom; gone keeps the flower up until beamEnd, then fades it over 8
        // ticks.
        float open = clamp01(t / bloomEnd);
        float gone = 1f - clamp01((t - beamEnd) / 8f);
        if (gone > 0) {
            // The flower at the mouth: petals opening around the aim axis, spinning slowly.
            for (int i = 0; i < PETALS; i++) {
                // Five petals spaced 72 degrees around the aim, turning 0.05 radians per tick.
                Vec3 out = aroundAim(i * (Math.PI * 2 / PETALS) + t * 0.05);
                // The tip is also pulled 0.1 back along dir, so the petals cup behind the mouth.
                Vec3 tip = source.add(out.scale(0.7 * scale * open)).add(dir.scale(-0.1));
                FxGeometry.spike(buffer, cam, left, up, source, tip, 0.22f * scale * open, PINK, PALE, 0.7f * gone * fade);
            }
            // The core glow grows from 0.4 to 1.4 times its base size as the flower opens.
            FxGeometry.spark(buffer, cam, left, up, source.x, source.y, source.z, 0.25f * scale * (0.4f + open), WHITE, PINK, 0.9f * gone * fade);
        }
        float w = beamWidth(t);
        // Skipped whenever beamWidth is near zero, which covers everything before bloomEnd and the
        // tail of the fade-out.
        if (w > 0.01f) {
            // Three nested cylinders (deep halo, body, white core), each a little wider at the
            // impact end.
            FxGeometry.cylinder(buffer, cam, source, impactPoint, w * 1.8f, w * 2.2f, 10, PINK_DEEP, PINK, 0.25f * fade, 0.2f * fade);
            FxGeometry.cylinder(buffer, cam, source, impactPoint, w, w * 1.2f, 10, PINK, PALE, 0.55f * fade, 0.5f * fade);
            FxGeometry.cylinder(buffer, cam, source, impactPoint, w * 0.4f, w * 0.45f, 8, WHITE, WHITE, 0.9f * fade, 0.9f * fade);
            FxGeometry.starBurst(buffer, cam, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                    w * 4f, w * 1.5f, 8, PINK, GOLD, 0.8f * fade, t * 0.1f);
            // A ring around the source, 2.6 times the beam width, marks where the beam leaves the
            // mouth.
            FxGeometry.ringDir(buffer, cam, source.x, source.y, source.z, dir, w * 2.6f, 0.1f, PALE, 0.6f * fade, 24);
        }
    }
}
