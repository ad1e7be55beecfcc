package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Static effect painters; each one turns a progress value p into geometry for one ability and
 * writes it to the given VertexConsumer. Shared arguments are the camera position, the L and U
 * vectors, the anchor point, scale sc, progress p, an alpha multiplier fade and an age in ticks.
 */
final class FxAbilities {

    // ---- Abilities ---------------------------------------------------------

    private static void beam(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float reach = (4f + ease(p) * 6f) * sc;
        // Converts yaw in radians into a forward direction on the XZ plane: (-sin, cos). Yaw 0
        // points toward +Z.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        Vec3 from = new Vec3(at.x, at.y + 1.1 * sc, at.z);
        Vec3 to = new Vec3(at.x + fx * reach, at.y + 1.1 * sc, at.z + fz * reach);
        // Wide glow pass first, then a narrower and brighter core over it along the same line.
        FxGeometry.segment(b, cam, L, U, from, to, 0.5f * sc, s.glow(), 0.5f * fade);
        FxGeometry.segment(b, cam, L, U, from, to, 0.22f * sc, s.core(), 0.9f * fade);
        FxGeometry.spark(b, cam, L, U, to.x, to.y, to.z, 0.9f * sc, s.accent(), s.glow(), 0.85f * fade);
    }

    private static void meteor(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                               Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float fall = ease(p);
        Vec3 impact = new Vec3(at.x + fx * 2.5 * sc, at.y + 0.1, at.z + fz * 2.5 * sc);
        // The head starts 6*sc back along the facing and 8*sc up, then slides in a straight line
        // to the impact point as fall goes from 0 to 1.
        Vec3 head = new Vec3(impact.x - fx * (1f - fall) * 6.0 * sc,
                impact.y + (1f - fall) * 8f * sc,
                impact.z - fz * (1f - fall) * 6.0 * sc);
        FxGeometry.segment(b, cam, L, U, head, head.add(fx * 3 * sc, -4f * sc, fz * 3 * sc),
                0.35f * sc, s.glow(), 0.7f * fade);
        FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z, 1.0f * sc, s.accent(), s.glow(), 0.9f * fade);
        // The impact ring starts only in the last 15% of the fall and grows from 0 to 3*sc; at
        // fall = 0.925 the radius is 1.5*sc.
        if (fall > 0.85f) {
            FxGeometry.ring(b, cam, impact.x, impact.y, impact.z,
                    (fall - 0.85f) / 0.15f * 3f * sc, 0.5f * sc, s.core(), 0.8f * fade, 32);
        }
    }

    private static void bossChainArc(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Vec3 from = new Vec3(at.x, at.y + 2.2 * sc, at.z);
        float reach = (5f + ease(p) * 6f) * sc;
        for (int i = 0; i < 3; i++) {
            // Three arcs fan out at -0.55, 0 and +0.55 radians from the facing, each with a small
            // sine wobble.
            float a = yaw + (i - 1) * 0.55f + Mth.sin(age * 0.4f + i) * 0.1f;
            Vec3 to = new Vec3(at.x - Math.sin(a) * reach, at.y + 0.8, at.z + Math.cos(a) * reach);
            // Seeds use the age in steps of two ticks, so the bolt's jagged shape changes every
            // other tick and not every frame.
            FxGeometry.bolt(b, cam, L, U, from, to, i * 7L + (long) (age * 0.5f),
                    0.22f * sc, s.core(), 0.85f * fade, 6);
            FxGeometry.spark(b, cam, L, U, to.x, to.y, to.z, 0.7f * sc, s.accent(), s.glow(), 0.9f * fade);
        }
        FxGeometry.spark(b, cam, L, U, from.x, from.y, from.z, 1.1f * sc, s.core(), s.glow(), fade);
    }

    private static void bossStormRing(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        float r = (1f + ease(p) * 4f) * sc;
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, r, 0.6f * sc, s.core(), 0.85f * fade, 40);
        FxGeometry.ring(b, cam, at.x, at.y + 0.15, at.z, r * 0.6f, 0.3f * sc, s.glow(), 0.5f * fade, 32);
        for (int i = 0; i < 8; i++) {
            // Eight bolts a quarter-pi apart, turning slowly with age.
            double a = i * 3.1415927f / 4f + age * 0.1;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y + 0.1, at.z + Math.sin(a) * r);
            FxGeometry.bolt(b, cam, L, U, base, base.add(0, 1.6 + Mth.sin(age * 0.9f + i) * 0.5, 0),
                    i * 13L + (long) (age * 0.7f), 0.12f * sc, s.accent(), 0.7f * fade, 4);
        }
    }

    private static void bossSkyCall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        double hy = at.y + 9.0 * sc;
        FxGeometry.ring(b, cam, at.x, hy, at.z, 4.5f * sc, 0.7f * sc, s.glow(), 0.7f * fade, 40);
        FxGeometry.glyph(b, cam, at.x, hy + 0.2, at.z, 3.0f * sc, 5, 0.3f * sc,
                age * 0.12, s.accent(), 0.6f * fade, false);
        // From one bolt at p = 0 up to six near p = 1; the count changes in whole steps.
        int drops = (int) (ease(p) * 5f) + 1;
        for (int i = 0; i < drops; i++) {
            // 2.399963 is the golden angle, which spreads successive drops evenly around the
            // circle. The floor(age / 8) term moves the whole pattern every eight ticks.
            double a = i * 2.399963 + Mth.floor(age / 8f) * 0.7;
            // The radius cycles over 2.5, 3.5 and 4.5 times sc.
            double r = (2.5 + i % 3) * sc;
            Vec3 top = new Vec3(at.x + Math.cos(a) * r, hy, at.z + Math.sin(a) * r);
            Vec3 ground = new Vec3(top.x, at.y + 0.1, top.z);
            FxGeometry.bolt(b, cam, L, U, top, ground, i * 31L + (long) (age * 0.6f),
                    0.18f * sc, s.core(), 0.8f * fade, 7);
            FxGeometry.spark(b, cam, L, U, ground.x, ground.y + 0.2, ground.z,
                    0.8f * sc, s.accent(), s.glow(), 0.85f * fade);
        }
    }

    private static void bossStaticVeil(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float r = 3.2f * sc;
        for (int i = 0; i < 8; i++) {
            double a = i * 3.1415927f / 4f + age * 0.16;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y + 0.2, at.z + Math.sin(a) * r);
            FxGeometry.bolt(b, cam, L, U, base, base.add(0, 4.2 * sc, 0),
                    i * 17L + (long) (age * 0.8f), 0.14f * sc, s.core(), 0.75f * fade, 5);
        }
        float pulse = 1f + Mth.sin(age * 0.5f) * 0.15f;
        FxGeometry.ring(b, cam, at.x, at.y + 0.15, at.z, r * pulse, 0.4f * sc, s.glow(), 0.6f * fade, 36);
        FxGeometry.ring(b, cam, at.x, at.y + 4.2 * sc, at.z, r * 0.8f * pulse, 0.3f * sc, s.accent(), 0.5f * fade, 32);
    }

    private static void bossOvercharge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // Progress is sped up by 1.3 and clamped to 1, so the squeeze is complete near p = 0.77,
        // just as the burst starts at 0.75; the rings then sit at a quarter of their size.
        float squeeze = 1f - ease(Math.min(1f, p * 1.3f)) * 0.75f;
        for (int h = 0; h < 3; h++) {
            FxGeometry.ring(b, cam, at.x, at.y + (0.5 + h * 1.6) * sc, at.z,
                    (5.5f - h * 1.0f) * squeeze * sc, 0.45f * sc, s.glow(), (0.5f + 0.1f * h) * fade, 36);
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 2.0 * sc, at.z,
                (0.8f + (1f - squeeze) * 1.6f) * sc, s.core(), s.glow(), fade);
        if (p > 0.75f) {
            // The burst runs from 0 at p = 0.75 to 1 at p = 1, so the bolts reach 8*sc and fade
            // out at the same time.
            float burst = (p - 0.75f) / 0.25f;
            for (int i = 0; i < 6; i++) {
                double a = i * 3.1415927f / 3f;
                Vec3 from = new Vec3(at.x, at.y + 2.0 * sc, at.z);
                Vec3 to = from.add(Math.cos(a) * burst * 8 * sc, -1.2, Math.sin(a) * burst * 8 * sc);
                // The seed depends only on i, not on age, so each bolt keeps a fixed shape while
                // it grows.
                FxGeometry.bolt(b, cam, L, U, from, to, i * 11L, 0.2f * sc, s.accent(), (1f - burst) * fade, 6);
            }
        }
    }

    private static void bossRailLine(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float reach = (3f + ease(p) * 14f) * sc;
        Vec3 from = new Vec3(at.x, at.y + 1.8 * sc, at.z);
        Vec3 to = new Vec3(at.x + fx * reach, at.y + 1.4 * sc, at.z + fz * reach);
        FxGeometry.segment(b, cam, L, U, from, to, 0.6f * sc, s.glow(), 0.45f * fade);
        FxGeometry.segment(b, cam, L, U, from, to, 0.25f * sc, s.core(), 0.95f * fade);
        for (int i = 0; i < 4; i++) {
            // Each ring's position wraps with % 1, so the four rings, spaced a quarter apart, run
            // the beam twice over one full p; a ring fades as it moves toward the far end.
            float t = (p * 2f + i * 0.25f) % 1f;
            Vec3 ringAt = from.lerp(to, t);
            FxGeometry.ring(b, cam, ringAt.x, ringAt.y, ringAt.z, 0.9f * sc, 0.25f * sc,
                    s.accent(), (1f - t) * 0.7f * fade, 20);
        }
        FxGeometry.starBurst(b, cam, L, U, to.x, to.y, to.z, 1.6f * sc, 0.5f * sc,
                4, s.accent(), s.core(), 0.9f * fade, age * 0.3f);
    }

    private static void bossFrostCrown(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // The glyph drops from 8*sc above the target down to 0.4*sc as p goes to 1.
        double gy = at.y + (8.0 - ease(p) * 7.6) * sc;
        FxGeometry.glyph(b, cam, at.x, gy, at.z, 4.2f * sc, 6, 0.4f * sc,
                age * 0.06, s.core(), 0.8f * fade, true);
        FxGeometry.ring(b, cam, at.x, gy + 0.3, at.z, 2.6f * sc, 0.3f * sc, s.glow(), 0.5f * fade, 32);
        for (int i = 0; i < 10; i++) {
            double a = i * 2.399963 + age * 0.05;
            double r = (1.5 + i % 4) * sc;
            // Each spark falls from 7*sc to 0.5*sc and loops; its alpha fades to zero as it
            // reaches the bottom, so the reset is not seen.
            double fall = (age * 0.04 + i * 0.13) % 1.0;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    at.y + (7.0 - fall * 6.5) * sc, at.z + Math.sin(a) * r,
                    0.28f * sc, s.accent(), s.glow(), (1f - (float) fall) * 0.7f * fade);
        }
        // A shock ring over the last 10% of progress, growing from 0 to 6*sc.
        if (p > 0.9f) {
            FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (p - 0.9f) / 0.1f * 6f * sc,
                    0.5f * sc, s.core(), 0.9f * fade, 40);
        }
    }

    private static void bossTombBloom(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        float close = ease(p);
        // The petals close from a radius of 4*sc to 1.8*sc while their tips pull inward by up to
        // 70% and rise.
        float r = (4.0f - close * 2.2f) * sc;
        for (int i = 0; i < 10; i++) {
            double a = i * 3.1415927f / 5f + age * 0.02;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y, at.z + Math.sin(a) * r);
            Vec3 tip = new Vec3(at.x + Math.cos(a) * r * (1f - close * 0.7f),
                    at.y + (2.2 + close * 2.2) * sc,
                    at.z + Math.sin(a) * r * (1f - close * 0.7f));
            FxGeometry.spike(b, cam, L, U, base, tip, 0.35f * sc, s.core(), s.accent(), 0.85f * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, r + 0.5f * sc, 0.4f * sc, s.glow(), 0.7f * fade, 36);
    }

    private static void bossFrostMarch(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Side vector at right angles to the facing, used to spread the five spikes of each rank.
        double sx = Math.cos(yaw), sz = Math.sin(yaw);
        // A wall of ice walking forward, three ranks deep.
        float front = (2f + p * 13f) * sc;
        for (int rank = 0; rank < 3; rank++) {
            float d = front - rank * 2.4f * sc;
            // Ranks that would sit closer than one block are skipped; while p is low only the
            // front rank is drawn.
            if (d < 1.0f) continue;
            float rankFade = 1f - rank * 0.28f;
            for (int i = -2; i <= 2; i++) {
                double bx = at.x + fx * d + sx * i * 1.15 * sc;
                double bz = at.z + fz * d + sz * i * 1.15 * sc;
                float h = (1.6f + Mth.sin(i * 1.7f + rank) * 0.4f) * sc;
                FxGeometry.spike(b, cam, L, U, new Vec3(bx, at.y, bz),
                        new Vec3(bx, at.y + h, bz), 0.3f * sc, s.core(), s.accent(), rankFade * 0.85f * fade);
            }
            FxGeometry.ring(b, cam, at.x + fx * d, at.y + 0.08, at.z + fz * d,
                    2.8f * sc, 0.35f * sc, s.glow(), rankFade * 0.5f * fade, 28);
        }
    }

    private static void bossMirrorShell(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 at, float sc, float p, float fade, float age) {
        float r = 3.4f * sc;
        for (int i = 0; i < 6; i++) {
            double a = i * 3.1415927f / 3f + age * 0.08;
            double y = at.y + (1.2 + (i % 3) * 1.3) * sc;
            Vec3 c0 = new Vec3(at.x + Math.cos(a - 0.22) * r, y - 0.7 * sc,
                    at.z + Math.sin(a - 0.22) * r);
            Vec3 c1 = new Vec3(at.x + Math.cos(a + 0.22) * r, y + 0.7 * sc,
                    at.z + Math.sin(a + 0.22) * r);
            FxGeometry.segment(b, cam, L, U, c0, c1, 0.55f * sc, s.core(), 0.7f * fade);
            // Only one facet in three shows a star at a time, and the choice moves along every
            // five ticks.
            if ((i + (int) (age * 0.2f)) % 3 == 0) {
                Vec3 mid = c0.lerp(c1, 0.5);
                FxGeometry.starBurst(b, cam, L, U, mid.x, mid.y, mid.z, 0.9f * sc, 0.3f * sc,
                        4, s.accent(), s.glow(), 0.8f * fade, age * 0.25f);
            }
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.12, at.z, r, 0.35f * sc, s.glow(), 0.55f * fade, 36);
    }

    private static void bossPermafrost(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // Frost spreads across the ground during the first half, then holds its size.
        float r = (2f + ease(Math.min(1f, p * 2f)) * 5f) * sc;
        FxGeometry.glyph(b, cam, at.x, at.y + 0.08, at.z, r, 6, 0.45f * sc,
                age * 0.03, s.core(), 0.7f * fade, false);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.12, at.z, r * 0.62f, 6, 0.3f * sc,
                -age * 0.05, s.glow(), 0.5f * fade, false);
        for (int i = 0; i < 12; i++) {
            double a = i * 2.399963;
            // i * 0.53 % 1 gives a spread of fractions that looks random but stays the same every
            // frame, so spike positions lie between 0.8 and r.
            double rr = 0.8 + (i * 0.53 % 1.0) * (r - 1.0);
            double bx = at.x + Math.cos(a) * rr;
            double bz = at.z + Math.sin(a) * rr;
            float h = (0.5f + (i % 3) * 0.25f) * sc;
            FxGeometry.spike(b, cam, L, U, new Vec3(bx, at.y, bz),
                    new Vec3(bx, at.y + h, bz), 0.16f * sc, s.core(), s.accent(), 0.6f * fade);
        }
        for (int i = 0; i < 8; i++) {
            // The eight flakes are offset by an eighth of a cycle, so they fall one after another
            // in an even stream.
            double fall = (age * 0.03 + i * 0.125) % 1.0;
            double a = i * 0.785 + age * 0.04;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r * 0.7,
                    at.y + (3.0 - fall * 2.8) * sc, at.z + Math.sin(a) * r * 0.7,
                    0.2f * sc, s.accent(), s.glow(), (1f - (float) fall) * 0.5f * fade);
        }
    }

    private static void bossShatterNova(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 at, float sc, float p, float fade, float age) {
        float r = ease(p) * 9f * sc;
        for (int i = 0; i < 14; i++) {
            // Odd spikes are turned an extra 0.2 radians, which breaks up the even spacing.
            double a = i * 3.1415927f * 2f / 14f + (i % 2) * 0.2;
            double y = at.y + 0.6 + (i % 4) * 0.5 * sc;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r * 0.8, y, at.z + Math.sin(a) * r * 0.8);
            Vec3 tip = new Vec3(at.x + Math.cos(a) * (r * 0.8 + 1.6 * sc), y + 0.4 * sc,
                    at.z + Math.sin(a) * (r * 0.8 + 1.6 * sc));
            // Spikes fade out on a straight line with p, while the ground ring keeps 40% of its
            // alpha at the end.
            FxGeometry.spike(b, cam, L, U, base, tip, 0.24f * sc, s.core(), s.accent(), (1f - p) * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.15, at.z, r, 0.6f * sc, s.glow(), (1f - p * 0.6f) * 0.8f * fade, 40);
        FxGeometry.ring(b, cam, at.x, at.y + 1.4 * sc, at.z, r * 0.7f, 0.35f * sc, s.core(), (1f - p) * 0.6f * fade, 32);
    }

    private static void bossMindSpike(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        // Strands orbit and converge on a point above the target, then burst there.
        Vec3 focus = new Vec3(at.x, at.y + 2.4 * sc, at.z);
        float draw = ease(p);
        for (int i = 0; i < 5; i++) {
            double a = i * 3.1415927f * 2f / 5f + age * 0.07;
            // Strand roots pull in to half their orbit radius while the tips travel from the roots
            // to the focus point.
            Vec3 from = new Vec3(at.x + Math.cos(a) * 5.5 * sc * (1.0 - draw * 0.5),
                    at.y + (4.5 + Mth.sin((float) a) * 1.0) * sc,
                    at.z + Math.sin(a) * 5.5 * sc * (1.0 - draw * 0.5));
            Vec3 tip = from.lerp(focus, draw);
            FxGeometry.segment(b, cam, L, U, from, tip, 0.2f * sc, s.glow(), 0.55f * fade);
            FxGeometry.spark(b, cam, L, U, tip.x, tip.y, tip.z, 0.5f * sc, s.core(), s.glow(), 0.8f * fade);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.15, at.z, 2.4f * sc, 3, 0.3f * sc,
                age * 0.1, s.accent(), 0.6f * fade, true);
        // The burst starts at p = 0.7 and grows to 2.4*sc at p = 1.
        if (p > 0.7f) {
            FxGeometry.starBurst(b, cam, L, U, focus.x, focus.y, focus.z,
                    (p - 0.7f) / 0.3f * 2.4f * sc, 0.6f * sc, 4, s.core(), s.accent(), fade, age * 0.2f);
        }
    }

    private static void bossMindWell(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float sc, float p, float fade, float age) {
        // Stacked rings contract inward, growing brighter as they shrink.
        for (int i = 0; i < 4; i++) {
            // The % 1 wraps each ring back to the outer edge; t = 0 gives radius 9*sc at zero
            // alpha and t near 1 gives 1.5*sc at full strength, so a ring shrinks and brightens
            // before it jumps out again.
            float t = (p * 1.6f + i * 0.25f) % 1f;
            float r = (9f - t * 7.5f) * sc;
            FxGeometry.ring(b, cam, at.x, at.y + (0.3 + i * 1.1) * sc, at.z, r, 0.4f * sc,
                    i % 2 == 0 ? s.core() : s.glow(), t * 0.75f * fade, 36);
        }
        FxGeometry.spiral(b, cam, at.x, at.y + 0.2, at.z, 7f * sc, 2.5f * sc, 2.0f,
                -age * 0.14f, 0.3f * sc, s.accent(), 0.5f * fade, 40, 1.0f);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.1, at.z, 3.2f * sc, 4, 0.35f * sc,
                -age * 0.08, s.glow(), 0.65f * fade, true);
    }

    private static void bossPsyRing(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        // Three staggered rings expand outward at different heights.
        for (int i = 0; i < 3; i++) {
            // Each ring starts 0.18 later in progress; a ring whose start time has not come yet is
            // not drawn.
            float t = p - i * 0.18f;
            if (t <= 0f) continue;
            // The clamp keeps the radius at 12*sc once a ring is done, while its width still
            // depends on t.
            float r = ease(Math.min(1f, t)) * 12f * sc;
            FxGeometry.ring(b, cam, at.x, at.y + (1.2 + i * 0.6) * sc, at.z, r,
                    (0.4f + t * 0.5f) * sc, i == 0 ? s.core() : s.glow(), (0.9f - i * 0.2f) * fade, 44);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.15, at.z, 2.8f * sc, 5, 0.3f * sc,
                age * 0.15, s.accent(), 0.7f * fade, true);
    }
}
