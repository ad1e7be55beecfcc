package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FxAbilities {

    /** Stonepath — runestones set around the caster pulse to life, with sparks circling low. */
    private static void auraStonePath(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        // Growth finishes at p=0.4 (0.4*2.5=1) and holds at full size for the rest of the effect.
        float g = ease(Math.min(1f, p * 2.5f));
        for (int i = 0; i < 5; i++) {
            // A step of 1.26 rad is about 2π/5, which spaces the five stones evenly around the
            // circle. Their radii alternate between 0.9 and 1.2 times sc.
            double a = i * 1.26 + 0.3, r = (0.9 + 0.3 * (i % 2)) * sc;
            // Clamping sin at zero means the stones only ever rise, and each one rests on the
            // ground for half of its cycle.
            double lift = Math.max(0, Math.sin(age * 0.5 + i * 1.9)) * 0.3 * sc;
            FxGeometry.glyph(b, cam, at.x + Math.cos(a) * r, at.y + 0.08 + lift, at.z + Math.sin(a) * r,
                    0.45f * g * sc, 4, 0.15f * sc, a, i % 2 == 0 ? s.core() : s.glow(), 0.85f * fade, false);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, 1.5f * g * sc, 0.16f * sc, s.accent(), 0.55f * fade, 32);
        for (int i = 0; i < 4; i++) {
            double a = age * 0.4 + i * 1.57;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.8 * sc, at.y + 0.25 * sc,
                    at.z + Math.sin(a) * 0.8 * sc, 0.09f * sc, s.glow(), s.accent(), 0.7f * g * fade);
        }
    }

    /** Pillar's Erupt — stone columns thrust up around the caster with sparks flung upward. */
    private static void auraPillarErupt(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 5; i++) {
            double a = i * 1.26 + 0.5, r = 0.4 * sc;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y - 0.2 * sc, at.z + Math.sin(a) * r);
            FxGeometry.spike(b, cam, L, U, base,
                    base.add(Math.cos(a) * 0.2 * sc, g * (1.8 + 0.5 * (i % 2)) * sc, Math.sin(a) * 0.2 * sc),
                    0.16f * sc, s.core(), s.glow(), (0.95f - g * 0.35f) * fade);
        }
        // The ring widens from 0.4*sc to 2.6*sc while its alpha drops from 0.9 to 0.4.
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, (0.4f + g * 2.2f) * sc, 0.3f * sc, s.glow(),
                (0.9f - g * 0.5f) * fade, 40);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + 0.2, r = (0.6 + g * 1.5) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + g * (1.5 - (i % 3) * 0.4) * sc,
                    at.z + Math.sin(a) * r, 0.13f * sc, s.accent(), s.glow(), (0.85f - g * 0.5f) * fade);
        }
    }

    /** Metal Sense — expanding sonar rings from a ground glyph, with orbiting star bursts. */
    private static void auraMetalSense(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        // The rings reach full strength at p≈0.71 (1/1.4).
        float g = ease(Math.min(1f, p * 1.4f));
        for (int i = 0; i < 3; i++) {
            // Each ring's radius is a sawtooth offset by a third of a cycle, so the three rings
            // stay evenly staggered and each snaps back to the inner radius once it passes 1. For
            // example, at g=1 and i=2, wave = (0.8+0.66)%1 = 0.46, which gives a radius of
            // (0.4+1.84)*sc = 2.24*sc.
            float wave = (g * 0.8f + i * 0.33f) % 1f;
            FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (0.4f + wave * 4f) * sc, 0.14f * sc,
                    i == 0 ? s.core() : s.glow(), (0.85f - wave * 0.6f) * fade, 44);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.14, at.z, 1.0f * sc, 4, 0.12f * sc, age * 0.18, s.accent(),
                0.7f * g * fade, true);
        for (int i = 0; i < 4; i++) {
            double a = i * 1.57 + age * 0.18;
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * 1.6 * sc, at.y + 0.5 * sc,
                    at.z + Math.sin(a) * 1.6 * sc, 0.2f * sc, 0.07f * sc, 4, s.core(), s.glow(), 0.8f * g * fade, (float) a);
        }
    }

    /** Magnet of Steel — a ground ring, two counter-rotating spark belts and rising filaments. */
    private static void auraMagnetRise(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2.5f));
        FxGeometry.ring(b, cam, at.x, at.y - 0.12, at.z, (0.9f + 0.12f * (float) Math.sin(age * 0.6)) * g * sc, 0.24f * sc, s.core(), 0.85f * fade, 36);
        for (int belt = 0; belt < 2; belt++) {
            double by = at.y + (0.55 + belt * 0.9) * sc;
            for (int i = 0; i < 5; i++) {
                // The opposite signs make the two belts counter-rotate, and the upper belt turns
                // more slowly.
                double a = age * (belt == 0 ? 0.55 : -0.4) + i * 1.26, r = (0.75 + belt * 0.2) * sc;
                FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, by + Math.sin(a * 2) * 0.08 * sc,
                        at.z + Math.sin(a) * r, 0.08f * sc, s.glow(), s.accent(), 0.85f * g * fade);
            }
        }
        for (int i = 0; i < 3; i++) { // rising focus filaments
            double a = i * 2.09 + age * 0.12, r = 0.55 * sc;
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x + Math.cos(a) * r, at.y - 0.05, at.z + Math.sin(a) * r),
                    new Vec3(at.x + Math.cos(a) * r * 0.7, at.y + 1.8 * sc, at.z + Math.sin(a) * r * 0.7), 0.06f * sc, s.accent(), 0.6f * g * fade);
        }
    }

    /** Lead Anchor — a sigil sinks down over the caster while tendrils rise at four corners. */
    private static void auraAnchorSet(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // The sigil sinks from 1.6*sc above the caster at g=0 to 0.1*sc at g=1.
        double gy = at.y + (1.6 - g * 1.5) * sc;
        FxGeometry.glyph(b, cam, at.x, gy, at.z, (1.4f - g * 0.3f) * sc, 5, 0.16f * sc, age * 0.15, s.core(), 0.9f * fade, true);
        FxGeometry.glyph(b, cam, at.x, gy + 0.05, at.z, 0.6f * sc, 5, 0.1f * sc, -age * 0.2, s.accent(), 0.75f * fade, false);
        for (int i = 0; i < 4; i++) {
            // The 0.785 offset (about π/4) puts the four tendrils on the diagonals instead of the
            // axes.
            double a = i * 1.57 + 0.785, r = 1.35 * sc;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.05, at.z + Math.sin(a) * r,
                    g * 0.9f * sc, 0.1f, age * 0.4f + i, 0.08f * sc, s.glow(), s.accent(), 0.8f * fade, 4);
        }
    }

    /** Phase Shift — a swaying cage of tendrils, a halo ring overhead and bobbing sparks. */
    private static void auraPhase(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        // The cage is fully grown at p=0.5.
        float g = ease(Math.min(1f, p * 2f));
        for (int i = 0; i < 7; i++) {
            // A step of 0.897 rad is about 2π/7, which spaces the seven tendrils evenly.
            double a = i * 0.897 + age * 0.18, r = (0.75 + 0.1 * Math.sin(age * 0.4 + i * 2.2)) * sc;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.05, at.z + Math.sin(a) * r,
                    (1.7f + 0.4f * (i % 2)) * sc, 0.2f, age * 0.35f + i * 1.5f, 0.09f * sc, s.core(), s.accent(), 0.7f * g * fade, 5);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 1.85 * sc, at.z, (0.7f + 0.1f * (float) Math.sin(age * 0.5)) * sc,
                0.13f * sc, s.glow(), 0.65f * g * fade, 30);
        for (int i = 0; i < 4; i++) {
            double a = -age * 0.3 + i * 1.57;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 1.0 * sc, at.y + (0.9 + 0.55 * Math.sin(age * 0.3 + i * 1.8)) * sc,
                    at.z + Math.sin(a) * 1.0 * sc, 0.11f * sc, s.accent(), s.core(), 0.75f * g * fade);
        }
    }

    /** Genie's Wish — a standing energy field: the circle holds steady, motes drift around its edge,
     *  and a single bright mote pulses above the centre. */
    private static void auraWishHold(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float radius, float sc, float p, float fade, float age) {
        // radius is used as given, not multiplied by sc, so the caller must pass it already in
        // world units. The same applies to the unscaled 0.3 offset in the grant rings.
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, radius, 0.16f * sc, s.glow(), 0.7f * fade, 48);
        for (int i = 0; i < 3; i++) { // motes drift slowly through the field
            double a = age * 0.25 + i * 2.094;
            double px = at.x + Math.cos(a) * radius, pz = at.z + Math.sin(a) * radius;
            FxGeometry.starBurst(b, cam, L, U, px, at.y + 0.4 * sc, pz, 0.22f * sc, 0.08f * sc, 5, s.core(), s.accent(), 0.9f * fade, (float) a);
            // This height is a sawtooth running from 0.7 to 1.2 times sc that jumps back to the
            // bottom on each wrap. The wisps are offset by a third of a cycle so they don't rise
            // in step.
            FxGeometry.spark(b, cam, L, U, px, at.y + (0.7 + 0.5 * ((age * 0.05 + i * 0.33) % 1)) * sc, pz, 0.1f * sc, s.accent(), s.glow(), 0.7f * fade); // a slow rising wisp off each mote
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.3 * sc, at.z, (0.3f + 0.08f * (float) Math.sin(age * 0.6)) * sc, s.core(), s.glow(), 0.85f * fade);
    }

    /** The moment a wish resolves — expanding rings and a radiant scatter of star bursts. */
    private static void auraWishGrant(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float radius, float sc, float p, float fade, float age) {
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, 0.3f + g * radius, 0.24f * sc, s.core(), (0.95f - g * 0.4f) * fade, 48);
        FxGeometry.ring(b, cam, at.x, at.y + 0.16, at.z, (0.3f + g * radius) * 0.65f, 0.15f * sc, s.glow(), (0.8f - g * 0.4f) * fade, 40);
        for (int i = 0; i < 10; i++) {
            // (i*37)%10 gives a fixed but scrambled spread per index: i=1→7, i=2→4, i=3→1. The
            // radius factor therefore falls between 0.35 and 0.89 without any randomness, so the
            // bursts don't jitter from frame to frame.
            double a = i * 0.628 + 0.3, r = g * radius * (0.35 + 0.6 * ((i * 37) % 10) / 10.0);
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * r, at.y + (0.5 + g * (0.8 + (i % 3) * 0.5)) * sc,
                    at.z + Math.sin(a) * r, 0.18f * sc, 0.06f * sc, 5, s.accent(), s.core(), (0.9f - g * 0.45f) * fade, (float) (a + age * 0.2));
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.2 * sc, at.z, (0.5f + g * 0.3f) * sc, s.core(), s.glow(), (1f - g * 0.5f) * fade);
    }

    /** True during the first two whole ticks of every period. */
    private static boolean pulseGate(float age, int frames) { return ((int) age % frames) < 2; }
}
