package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Random;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FxAbilities {

    /** Ground spiral with sparks spiralling inward and upward. */
    private static void bossSpiralPull(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 e, float d, float p, float a, float life) {
        // The spiral's rotation argument grows with life, so it keeps turning for as long as the
        // effect lives, independent of progress p.
        FxGeometry.spiral(b, cam, e.x, e.y + 0.1, e.z, 7.5f, 3.5f, 2.2f, life * 0.12f, 0.35f, s.glow(), 0.55f * a, 40, 1.0f);
        for (int i = 0; i < 10; i++) {
            // Each of the 10 sparks is offset by i/10 of a cycle, so the sparks rise at even
            // intervals rather than together. The modulo wraps a spark from the top back to the
            // ground, e.g. 0.95 + 0.1 becomes 0.05.
            float h = ((life * 0.06f) + i / 10f) % 1.0f;
            // The -h * 5.0 term adds turn as a spark climbs, which makes its path a spiral instead
            // of a straight inward line.
            double ang = -life * 0.18 + i * 0.63 - h * 5.0;
            // The radius falls from 8 at h = 0 to 0 at h = 1, so a spark reaches the centre just
            // as it reaches its top height of 2.0 above the base.
            double r = 8.0 * (1 - h);
            double px = e.x + Math.cos(ang) * r, pz = e.z + Math.sin(ang) * r;
            FxGeometry.spark(b, cam, L, U, px, e.y + 0.5 + h * 2.0, pz, 0.18f, s.core(), s.glow(), (0.35f + 0.55f * h) * a);
        }
    }

    /** Three stacked arcs expanding forward, with sparks across the cone. */
    private static void bossWaveCone(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        // Yaw is given in degrees, but the arc helper and the sin/cos below take radians.
        float hd = (float) Math.toRadians(yaw);
        double reach = 2.0 + g * 7.5;
        for (int band = 0; band < 3; band++) {
            // The bands sit 0.8 apart in height and each is 0.6 shorter than the one below. The
            // middle band takes the core colour so it stands out between the two glow bands.
            FxGeometry.arc(b, cam, e.x, e.y + 0.5 + band * 0.8, e.z, hd, -0.95f, 0.95f,
                    (float) (reach - band * 0.6), 1.0f - band * 0.2f, (band == 1 ? s.core() : s.glow()),
                    (0.8f - band * 0.2f) * (1 - g * 0.4f) * a, 24);
        }
        for (int i = 0; i < 8; i++) {
            // (i * 37) % 100 / 100 gives each index a fixed fraction in 0..0.99, so sparks scatter
            // without a Random and stay put from frame to frame. For example, i = 3 gives 111 %
            // 100 = 11, which is 0.11, giving an angle offset of -0.8 + 0.176.
            float ang = hd + (-0.8f + 1.6f * ((i * 37) % 100) / 100f);
            double dist = 2.0 + g * (7 + (((i * 53) % 100) / 100.0) * 2.0);
            // The forward direction for a yaw is (-sin, 0, cos), so yaw 0 points toward +z and yaw
            // 90 toward -x. Every forward offset in this class follows the same convention.
            double px = e.x - Math.sin(ang) * dist, pz = e.z + Math.cos(ang) * dist;
            FxGeometry.spark(b, cam, L, U, px, e.y + 1.2 + (((i * 29) % 100) / 100.0) * 1.5, pz, 0.2f, 0xffffff, s.core(), (0.7f - g * 0.4f) * a);
        }
    }

    /** Two arcs closing on a point ahead, over a ground ring. */
    private static void bossGripHold(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(hd), 0, Math.cos(hd));
        Vec3 grip = e.add(fwd.scale(3.5));
        // The gap starts at 2.6 when g = 0 and ends at 0.4 when g = 1. The two arcs therefore
        // close to within 0.8 of each other but never cross.
        float close = 2.2f * (1 - g) + 0.4f;
        FxGeometry.arc(b, cam, grip.x, e.y + 1.2 + close, grip.z, hd, -1.4f, 1.4f, 1.6f, 0.5f, s.core(), a * 0.85f, 18);
        FxGeometry.arc(b, cam, grip.x, e.y + 1.2 - close, grip.z, hd, -1.4f, 1.4f, 1.6f, 0.5f, s.core(), a * 0.85f, 18);
        FxGeometry.ring(b, cam, grip.x, e.y + 0.08, grip.z, 1.8f, 0.2f, s.glow(), 0.5f * a, 26);
    }

    /** Tendrils fanning out forward under a low arc. */
    private static void bossLashCone(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        for (int i = 0; i < 7; i++) {
            // i / 6f spreads the 7 tendrils evenly from -0.85 to +0.85 rad, with both edges
            // included.
            float ang = hd + (-0.85f + 1.7f * i / 6f);
            double dist = 1.5 + g * 6.5;
            double px = e.x - Math.sin(ang) * dist, pz = e.z + Math.cos(ang) * dist;
            FxGeometry.tendril(b, cam, L, U, px, e.y + 0.2, pz, 1.6f + g * 0.8f, 0.4f,
                    life * 0.3f + i * 1.4f, 0.11f, s.glow(), s.accent(), (0.9f - g * 0.4f) * a, 5);
        }
        FxGeometry.arc(b, cam, e.x, e.y + 0.3, e.z, hd, -0.85f, 0.85f,
                (float) (1.5 + g * 6.0), 0.5f, s.core(), (0.6f - g * 0.3f) * a, 20);
    }

    /** A line shooting forward and drawing back, with sparks along it. */
    private static void bossHookPull(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float hd = (float) Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(hd), 0, Math.cos(hd));
        // For the first third of p the line extends (phase 0 to 1). For the rest it draws back to
        // 0.3 rather than to 0, so at p = 1 the reach is 1 + 3 = 4.
        float phase = p < 0.33f ? p / 0.33f : 1f - ((p - 0.33f) / 0.67f) * 0.7f;
        double reach = 1.0 + phase * 10.0;
        Vec3 tip = e.add(fwd.scale(reach)).add(0, 1.2, 0);
        FxGeometry.segment(b, cam, L, U, new Vec3(e.x, e.y + 1.4, e.z), tip, 0.12f, s.glow(), 0.85f * a);
        FxGeometry.spark(b, cam, L, U, tip.x, tip.y, tip.z, 0.3f, s.core(), s.accent(), a);
        for (int i = 1; i <= 3; i++) {
            // Sparks sit at 82%, 64% and 46% of the extended length. Note that the constant 1.0 is
            // not scaled by these fractions.
            Vec3 seg = e.add(fwd.scale(1.0 + phase * 10.0 * (1 - i * 0.18))).add(0, 1.2, 0);
            FxGeometry.spark(b, cam, L, U, seg.x, seg.y, seg.z, 0.12f, s.accent(), s.glow(), (0.6f - i * 0.15f) * a);
        }
    }

    /** Rotating bands of segments on a ring around the caster. */
    private static void bossWindWall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float d, float p, float a, float life) {
        for (int band = 0; band < 3; band++) {
            double y = e.y + 0.8 + band * 1.2;
            for (int i = 0; i < 5; i++) {
                // Adding band gives each band a 1 rad starting offset, and the 0.06 step makes the
                // upper bands spin faster, so the bands never line up.
                double ang = life * (0.3 + band * 0.06) + i * (Math.PI * 2 / 5) + band;
                Vec3 p0 = new Vec3(e.x + Math.cos(ang) * 4.5, y, e.z + Math.sin(ang) * 4.5);
                // Each segment spans 0.7 rad of the 4.5 radius circle and rises 0.15, which gives
                // it a slight slant.
                Vec3 p1 = new Vec3(e.x + Math.cos(ang + 0.7) * 4.5, y + 0.15, e.z + Math.sin(ang + 0.7) * 4.5);
                FxGeometry.segment(b, cam, L, U, p0, p1, 0.1f, s.core(), 0.6f * a);
            }
        }
        FxGeometry.ring(b, cam, e.x, e.y + 0.1, e.z, 4.5f, 0.15f, s.glow(), 0.4f * a, 36);
    }

    /** Sparks arcing forward in a cone. */
    private static void bossToxicCone(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        for (int i = 0; i < 12; i++) {
            float ang = hd + (-0.75f + 1.5f * ((i * 41) % 100) / 100f);
            double dist = 1.5 + g * (7.5 + (((i * 53) % 100) / 100.0) * 2.5);
            // sin(g * PI) rises and then falls back to 0, while -g * 0.6 lowers the end point.
            // Together they make the sparks arc up and land 0.6 lower than where they started.
            double py = e.y + 1.4 + Math.sin(g * Math.PI) * 1.2 - g * 0.6
                + (((i * 29) % 100) / 100.0) * 0.8;
            FxGeometry.spark(b, cam, L, U, e.x - Math.sin(ang) * dist, py,
                    e.z + Math.cos(ang) * dist, 0.22f + (i % 3) * 0.05f, s.core(), s.glow(),
                    (0.8f - g * 0.45f) * a);
        }
        FxGeometry.arc(b, cam, e.x, e.y + 0.25, e.z, hd, -0.75f, 0.75f,
            (float) (1.5 + g * 7.0), 0.4f, s.accent(), (0.5f - g * 0.3f) * a, 20);
    }

    /** Low sparks spreading forward in a cone. */
    private static void bossDustCone(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        for (int i = 0; i < 14; i++) {
            float ang = hd + (-0.8f + 1.6f * ((i * 37) % 100) / 100f);
            double dist = 1.5 + g * (7 + (((i * 53) % 100) / 100.0) * 3.0);
            FxGeometry.spark(b, cam, L, U, e.x - Math.sin(ang) * dist,
                e.y + 0.3 + (((i * 29) % 100) / 100.0) * 1.2 * g, e.z + Math.cos(ang) * dist,
                0.22f, s.core(), s.accent(), (0.7f - g * 0.4f) * a);
        }
        FxGeometry.arc(b, cam, e.x, e.y + 0.4, e.z, hd, -0.8f, 0.8f, (float) (2.0 + g * 7.0), 0.9f, s.glow(), a * 0.5f, 20);
    }

    /** A stroke trail along the facing direction. */
    private static void bossChargeTrail(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 e, float yaw, float d, float p, float a, float life) {
        float hd = (float) Math.toRadians(yaw);
        Vec3 r = new Vec3(-Math.sin(hd), 0, Math.cos(hd));
        for (int i = 0; i < 8; i++) {
            // t stays in 0..7/8, so the last stroke never reaches the full 4.5 step.
            float t = i / 8f;
            Vec3 sp = e.add(r.scale(0.5 + t * 4.5));
            FxGeometry.segment(b, cam, L, U,
                new Vec3(sp.x, e.y + 0.5 + t * 1.0, sp.z),
                new Vec3(sp.x + r.x, e.y + 0.5 + t * 0.6, sp.z + r.z),
                0.14f * (1 - t * 0.5f), s.core(), (0.8f - t * 0.6f) * a);
            // This spark trails two units behind its stroke, opposite the facing direction.
            FxGeometry.spark(b, cam, L, U, sp.x - r.x * 2, e.y + 0.4, sp.z - r.z * 2,
                0.18f, s.accent(), s.glow(), (0.5f - t * 0.3f) * a);
        }
    }

    /** Staggered rings expanding outward around a central glow. */
    private static void bossRoarRings(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // Each later ring starts 0.18 of scaled progress behind the previous one. Ring 2 only
            // appears once g > 0.36 / 1.3 ≈ 0.28, and skipping ph <= 0 stops a ring from drawing
            // at a negative size. The min caps the radius at 9.5.
            float ph = Math.min(1f, g * 1.3f - i * 0.18f);
            if (ph <= 0) continue;
            float r = 1.0f + ph * 8.5f;
            FxGeometry.ring(b, cam, e.x, e.y + 1.6 + i * 0.5, e.z, r, 0.35f,
                s.glow(), (0.75f - ph * 0.55f) * a, 36);
        }
        FxGeometry.spark(b, cam, L, U, e.x, e.y + 2.4, e.z, 0.9f * (1 - g * 0.4f),
            s.core(), s.glow(), a);
    }

    /** Arcs and sparks thrown upward ahead of the caster. */
    private static void bossGoreToss(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(hd), 0, Math.cos(hd));
        Vec3 c = e.add(fwd.scale(2.5));
        for (int i = 0; i < 2; i++) {
            FxGeometry.arc(b, cam, c.x, e.y + 0.8 + g * 3.0 + i * 0.5, c.z, hd,
                -0.7f + i * 0.3f, 0.7f - i * 0.3f, 1.2f + i * 0.4f, 0.5f, s.core(), (1 - g) * a, 14);
        }
        for (int i = 0; i < 6; i++) {
            FxGeometry.spark(b, cam, L, U,
                c.x + (((i * 37) % 100) / 100.0 - 0.5) * 2, e.y + 1.0 + g * (2.5 + (((i * 53) % 100) / 100.0) * 2),
                c.z + (((i * 29) % 100) / 100.0 - 0.5) * 2, 0.16f, s.core(), s.glow(), (1 - g * 0.6f) * a);
        }
    }

    /** Sparks spiralling inward and upward over a pulsing ring. */
    private static void bossWildheart(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 e, float d, float p, float a, float life) {
        for (int i = 0; i < 12; i++) {
            float h = ((life * 0.05f) + i / 12f) % 1.0f;
            double ang = i * 2.2 + life * 0.08;
            double r = 6.0 * (1 - h);
            FxGeometry.spark(b, cam, L, U, e.x + Math.cos(ang) * r,
                e.y + 0.4 + h * 2.2, e.z + Math.sin(ang) * r, 0.17f, s.core(), s.glow(),
                (0.35f + 0.6f * h) * a);
        }
        FxGeometry.ring(b, cam, e.x, e.y + 0.1, e.z, 2f + (float) Math.sin(life * 0.2) * 0.4f,
            0.2f, s.accent(), 0.5f * a, 30);
    }

    /** Repeating expanding rings under a star burst. */
    private static void bossHerdWard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // Phases offset by 0.33 and wrapped by the modulo make the rings repeat: each ring
            // jumps back to radius 1 after reaching 15, so one is always expanding.
            float ph = (g + i * 0.33f) % 1.0f;
            FxGeometry.ring(b, cam, e.x, e.y + 0.3 + i * 0.15, e.z, 1.0f + ph * 14.0f,
                0.22f, s.glow(), (0.6f - ph * 0.5f) * a, 40);
        }
        FxGeometry.starBurst(b, cam, L, U, e.x, e.y + 3.4, e.z, 1.0f + g * 0.4f, 0.35f, 6,
            s.core(), 0xffffff, 0.8f * a, life * 0.06f);
    }

    /** Four diagonal cracks running outward over an expanding ring. */
    private static void bossQuadBreaker(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        for (int i = 0; i < 4; i++) {
            // 0.78 rad is about 45 degrees, which puts the four cracks on the diagonals rather
            // than the axes.
            double ang = i * Math.PI / 2 + 0.78;
            double r = 1.0 + g * 5.0;
            Vec3 fx = new Vec3(e.x + Math.cos(ang) * r, e.y + 0.15, e.z + Math.sin(ang) * r);
            FxGeometry.segment(b, cam, L, U, new Vec3(e.x, e.y + 0.15, e.z), fx,
                0.3f, s.core(), (1f - g * 0.5f) * a);
            FxGeometry.spark(b, cam, L, U, fx.x, fx.y + 0.2, fx.z, 0.25f, s.core(), s.glow(), (1 - g) * a);
        }
        FxGeometry.ring(b, cam, e.x, e.y + 0.08, e.z, 0.6f + g * 5.5f, 0.4f,
            s.glow(), (0.8f - g * 0.6f) * a, 32);
    }

    /** Expanding rings with a square glyph on the ground. */
    private static void bossKiai(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        FxGeometry.ring(b, cam, e.x, e.y + 1.8, e.z, 0.5f + g * 9.0f, 0.14f,
            s.core(), (1f - g * 0.7f) * a, 44);
        FxGeometry.ring(b, cam, e.x, e.y + 1.8, e.z, 0.4f + g * 7.0f, 0.1f,
            0xffffff, (0.7f - g * 0.6f) * a, 40);
        FxGeometry.glyph(b, cam, e.x, e.y + 0.1, e.z, 0.5f + g * 6.0f, 4, 0.12f,
            0.78, s.glow(), (0.6f - g * 0.45f) * a, false);
    }

    /** Two counter-rotating square glyphs with orbiting sparks. */
    private static void bossSquareGuard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 e, float d, float p, float a, float life) {
        for (int i = 0; i < 2; i++) {
            float r = 2.6f - i * 0.3f;
            FxGeometry.glyph(b, cam, e.x, e.y + 1.0 + i * 1.6, e.z, r, 4, 0.16f,
                life * 0.02 * (i == 0 ? 1 : -1) + 0.78, s.glow(), 0.55f * a, false);
        }
        for (int i = 0; i < 4; i++) {
            double ang = life * 0.05 + i * Math.PI / 2;
            FxGeometry.spark(b, cam, L, U, e.x + Math.cos(ang) * 2.6, e.y + 1.8,
                e.z + Math.sin(ang) * 2.6, 0.2f, s.core(), s.glow(), 0.7f * a);
        }
    }

    /** Rising streaks around a pulsing central glow. */
    private static void bossRisingFury(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 e, float d, float p, float a, float life) {
        for (int i = 0; i < 6; i++) {
            // The sine wobble moves each streak up to ±0.15 rad around its even 60-degree slot.
            double ang = i * (Math.PI * 2 / 6) + Math.sin(life * 0.3 + i) * 0.15;
            float h = ((life * 0.06f) + i / 6f) % 1.0f;
            Vec3 base = new Vec3(e.x + Math.cos(ang) * 1.8, e.y + h * 3.5, e.z + Math.sin(ang) * 1.8);
            FxGeometry.segment(b, cam, L, U, base, base.add(0, 0.9, 0), 0.14f, s.core(),
                (1 - h) * 0.8f * a);
        }
        FxGeometry.spark(b, cam, L, U, e.x, e.y + 2.2, e.z, 1.1f + 0.3f * (float) Math.sin(life * 0.5),
            s.core(), s.glow(), a);
    }

    /** Two widening arcs sweeping in front of the caster. */
    private static void bossFistSweep(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        // The first arc's start angle moves forward with g, and the second arc's end angle moves
        // back with g. As a result the two arcs shrink from opposite sides while widening.
        FxGeometry.arc(b, cam, e.x, e.y + 1.4, e.z, hd, -1.1f + g * 0.5f, 1.1f,
            2.5f + g * 5.0f, 0.9f, s.core(), (1f - g * 0.5f) * a, 24);
        FxGeometry.arc(b, cam, e.x, e.y + 2.4, e.z, hd, -1.1f, 1.1f - g * 0.5f,
            2.2f + g * 4.5f, 0.7f, s.glow(), (0.8f - g * 0.5f) * a, 22);
    }

    /** Rings sinking and narrowing, with sparks rising around them. */
    private static void bossBurrowDive(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // These rings are staggered the same way as the roar rings, but with a steeper 1.4
            // slope and a 0.2 gap. Each ring drops from 1.5 to the ground and shrinks to half its
            // 3.0 radius.
            float ph = Math.min(1f, g * 1.4f - i * 0.2f);
            if (ph <= 0) continue;
            float r = 3.0f * (1f - ph * 0.5f);
            FxGeometry.ring(b, cam, e.x, e.y + 1.5 * (1 - ph), e.z, r, 0.25f,
                s.glow(), (0.7f - ph * 0.4f) * a, 30);
        }
        for (int i = 0; i < 8; i++) {
            // 8 * 0.78 = 6.24 rad, just short of a full turn, so the sparks are spaced about
            // evenly around the circle.
            double ang = i * 0.78;
            double ri = 1.6;
            FxGeometry.spark(b, cam, L, U, e.x + Math.cos(ang) * ri,
                e.y + g * 2.2 * (i * 37 % 100 / 100.0), e.z + Math.sin(ang) * ri,
                0.2f, s.core(), s.accent(), (1 - g * 0.6f) * a);
        }
    }

    /** Cracks radiating from the caster in fixed pseudo-random directions. */
    private static void bossFissure(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        // A new Random with a fixed seed is created on every call, so the five crack directions
        // are the same on every frame and only their length grows. Passing seed + i gives each
        // bolt its own jitter, and that jitter is also stable.
        long seed = 4242;
        Random rng = new Random(seed);
        for (int i = 0; i < 5; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            Vec3 from = new Vec3(e.x, e.y + 0.1, e.z);
            Vec3 to = new Vec3(e.x + Math.cos(ang) * (1.0 + g * 6.0), e.y + 0.1, e.z + Math.sin(ang) * (1.0 + g * 6.0));
            FxGeometry.bolt(b, cam, L, U, from, to, seed + i, 0.09f, s.glow(), (0.9f - g * 0.4f) * a, 5);
        }
        FxGeometry.ring(b, cam, e.x, e.y + 0.06, e.z, 0.5f + g * 5, 0.3f, s.accent(), (0.7f - g * 0.5f) * a, 32);
    }

    /** Dust sparks orbiting the caster at varying heights. */
    private static void bossDustVeil(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float d, float p, float a, float life) {
        for (int i = 0; i < 16; i++) {
            double ang = life * 0.04 + i * (Math.PI * 2 / 16);
            double r = 4.5 + Math.sin(life * 0.15 + i * 1.3) * 0.8;
            double y = e.y + 0.5 + ((i * 37) % 100) / 100.0 * 3.0;
            FxGeometry.spark(b, cam, L, U, e.x + Math.cos(ang) * r, y, e.z + Math.sin(ang) * r,
                0.35f, s.accent(), s.core(), 0.4f * a);
        }
    }

    /** A ring of spikes moving outward and sinking, over a ground ring. */
    private static void bossQuakeStomp(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        int n = 12;
        for (int i = 0; i < n; i++) {
            double ang = i * (Math.PI * 2 / n);
            double r = 1.5 + g * 4.5;
            Vec3 base = new Vec3(e.x + Math.cos(ang) * r, e.y - 0.1, e.z + Math.sin(ang) * r);
            // The spikes shrink from 1.6 tall at g = 0 to 0.3 at g = 1 as they move outward. Their
            // base at -0.1 keeps them rooted slightly below the surface.
            FxGeometry.spike(b, cam, L, U, base, base.add(0, 0.3 + (1 - g) * 1.3, 0),
                0.22f, s.core(), s.glow(), (1 - g * 0.5f) * a);
        }
        FxGeometry.ring(b, cam, e.x, e.y + 0.06, e.z, 0.8f + g * 6.0f, 0.4f, s.glow(), (0.8f - g * 0.6f) * a, 36);
    }
}
