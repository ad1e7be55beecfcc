package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Paralysis — the body locks up in static. Short yellow arcs snap between points on its
 * surface in bursts, each burst flashing a faint cage over the body, and sparks spit off and
 * fall; the bursts come further apart as the jolt wears off.
 */
final class ParalysisStatusFx extends AbstractSelfFx {
    private static final int YELLOW = 0xFFFFE84A;
    private static final int PALE = 0xFFFFFBD0;
    private static final int WHITE = 0xFFFFFFFF;

    private static final int ARCS = 4;
    /** Ticks a burst of arcs stays lit. */
    private static final int BURST_TICKS = 3;

    private final Vec3[] from = new Vec3[ARCS];
    private final Vec3[] to = new Vec3[ARCS];
    /**
     * This is far enough back that nothing is lit before the first burst.
     */
    private int burstAt = -100;
    /**
     * The first burst fires on tick 1.
     */
    private int nextBurst = 1;
    private long seed;

    ParalysisStatusFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.seed = rnd.nextLong();
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    @Override
    protected void onTick() {
        if (age >= nextBurst) burst();
    }

    private void burst() {
        burstAt = age;
        // Bursts start 3 ticks apart and spread out to about 8 as the jolt wears off.
        nextBurst = age + 3 + Math.round(5f * age / duration) + rnd.nextInt(2);
        // A fresh seed per burst reshapes the arcs. Keeping it between bursts holds each arc
        // steady across frames, and seed + i gives each arc its own shape.
        seed = rnd.nextLong();
        for (int i = 0; i < ARCS; i++) {
            from[i] = onBody();
            to[i] = onBody();
        }
        sound(center(), SoundEvents.FIREWORK_ROCKET_BLAST, 0.15f, 1.8f + rnd.nextFloat() * 0.2f);
        for (int i = 0; i < 3; i++) {
            Vec3 p = onBody();
            mote(p, jitter(0.06).add(0, 0.03, 0), 8, 0.04f, WHITE, YELLOW, 0.01f, 0.9f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float lit = 1f - clamp01((t - burstAt) / BURST_TICKS);
        // from[] stays empty until the first burst.
        if (lit <= 0f || from[0] == null) return;
        for (int i = 0; i < ARCS; i++) {
            FxGeometry.bolt(buffer, cam, left, up, from[i], to[i], seed + i, 0.05f * scale, YELLOW, 0.9f * lit * fade, 5);
            FxGeometry.bolt(buffer, cam, left, up, from[i], to[i], seed + i, 0.018f * scale, WHITE, lit * fade, 5);
        }
        // The cage radius never falls below 0.4 before scale.
        float r = (float) Math.max(0.4, size() * 0.6) * scale;
        FxGeometry.sphereBand(buffer, cam, center(), new Vec3(0, 1, 0), r, -1.3f, 1.3f, 3, 10, YELLOW, PALE,
                0.08f * lit * fade, 0.14f * lit * fade);
    }
}
