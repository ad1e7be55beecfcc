package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FxAbilities {
    /** Four darts fly out from above the anchor, each leaving a short trail. */
    private static void bossDroneDarts(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        for (int i = 0; i < 4; i++) {
            // Staggered start: dart i begins once p passes i*0.15/1.6 and reaches t=1 at
            // p=(1+i*0.15)/1.6. Example: dart 3 starts at p≈0.28 and finishes at p≈0.91, so all
            // four land before p=1.
            float t = Mth.clamp(p * 1.6f - i * 0.15f, 0f, 1f);
            if (t <= 0f) continue;
            // 1.5707964 is a quarter turn, which spaces the four darts 90 degrees apart. The 0.6
            // offset and the slow age term rotate the whole cross.
            double a = i * 1.5707964f + 0.6 + age * 0.02;
            float reach = ease(t) * 9.0f * sc;
            Vec3 from = new Vec3(at.x, at.y + 2.6 * sc, at.z);
            Vec3 head = new Vec3(at.x + Math.cos(a) * reach,
                    at.y + (2.6 - t * 1.8) * sc, at.z + Math.sin(a) * reach);
            // The trail's tail trails the head by 0.35 of the path. While t ≤ 0.35 the tail stays
            // at the start point, so the trail grows first and then slides along.
            FxGeometry.segment(b, cam, L, U, from.lerp(head, Math.max(0f, t - 0.35f)), head,
                    0.22f * sc, s.glow(), 0.6f * fade);
            FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z,
                    0.55f * sc, s.core(), s.glow(), 0.9f * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.15, at.z, 2.2f * sc, 0.3f * sc,
                s.accent(), 0.5f * fade, 28);
    }

    /** Stacked rings shape a dome, with starbursts orbiting inside it. */
    private static void bossNullDome(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float dome = 4.2f * sc;
        for (int h = 0; h < 4; h++) {
            float y = (0.4f + h * 1.1f) * sc;
            // The angle runs from 0 to 1.0125 rad as h goes 0 to 3, so the radius shrinks from
            // 4.2*sc to about 2.2*sc and the rings narrow toward the top. The top ring lies below
            // the pole, so the dome never closes.
            float r = dome * Mth.cos(h / 4f * 1.35f);
            FxGeometry.ring(b, cam, at.x, at.y + y, at.z, r, 0.3f * sc,
                    s.glow(), (0.4f + 0.1f * h) * fade, 36);
        }
        for (int i = 0; i < 3; i++) {
            // Phases 2.1 rad apart keep the three bursts roughly evenly spread around the orbit.
            double a = age * 0.11 + i * 2.1;
            double gr = dome * 0.85;
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * gr, at.y + (1.4 + i * 0.9) * sc,
                    at.z + Math.sin(a) * gr, 0.8f * sc, 0.25f * sc, 4, s.accent(), s.core(), 0.7f * fade,
                    age * 0.3f);
        }
    }

    /** Two glyph pads on either side; sparks swap places along an arc between them. */
    private static void bossMindSwap(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The pads sit along the yaw's side axis (cos, sin). The forward axis used elsewhere in
        // this class is (-sin, cos).
        double sx = Math.cos(yaw), sz = Math.sin(yaw);
        Vec3 pa = new Vec3(at.x + sx * 4.5 * sc, at.y, at.z + sz * 4.5 * sc);
        Vec3 pb = new Vec3(at.x - sx * 4.5 * sc, at.y, at.z - sz * 4.5 * sc);
        for (Vec3 base : new Vec3[]{pa, pb}) {
            FxGeometry.glyph(b, cam, base.x, base.y + 0.12, base.z, 1.8f * sc, 4,
                    0.3f * sc, age * 0.12, s.core(), 0.8f * fade, true);
            FxGeometry.ring(b, cam, base.x, base.y + 0.2, base.z, 1.2f * sc, 0.2f * sc,
                    s.glow(), 0.6f * fade, 24);
        }
        // Two sparks arcing across between the pads.
        float t = ease(p);
        // The control point sits 3.5*sc above the midpoint, so each arc peaks about 1.75*sc above
        // the pads' lifted ends.
        Vec3 mid = pa.lerp(pb, 0.5).add(0, 3.5 * sc, 0);
        Vec3 sA = bezier(pa.add(0, 1.0, 0), mid, pb.add(0, 1.0, 0), t);
        // This runs the same curve in reverse at the same t, so the two sparks cross at the top
        // when t=0.5.
        Vec3 sB = bezier(pb.add(0, 1.0, 0), mid, pa.add(0, 1.0, 0), t);
        FxGeometry.spark(b, cam, L, U, sA.x, sA.y, sA.z, 0.7f * sc, s.core(), s.glow(), 0.9f * fade);
        FxGeometry.spark(b, cam, L, U, sB.x, sB.y, sB.z, 0.7f * sc, s.accent(), s.glow(), 0.9f * fade);
        for (int i = 1; i <= 6; i++) {
            // The trail samples the curve of the first spark only, from its start up to its
            // current t. Samples nearer the head fade more, since alpha is 1-tt.
            float tt = t * i / 6f;
            Vec3 a0 = bezier(pa.add(0, 1.0, 0), mid, pb.add(0, 1.0, 0), tt);
            FxGeometry.spark(b, cam, L, U, a0.x, a0.y, a0.z, 0.25f * sc, s.glow(), s.glow(),
                    (1f - tt) * 0.5f * fade);
        }
    }

    /**
     * Quadratic Bezier by repeated lerp (de Casteljau): the result passes through a at t=0 and b2
     * at t=1, and only bends toward c. Example: a=(0,0,0), c=(0,4,0), b2=(4,0,0), t=0.5 gives
     * (1,2,0), so the curve peaks at half the control point's height.
     */
    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b2, float t) {
        Vec3 q0 = a.lerp(c, t);
        Vec3 q1 = c.lerp(b2, t);
        return q0.lerp(q1, t);
    }

    /** Two ghostly arms reach forward from the shoulders. */
    private static void bossPhantomHands(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Forward is (-sin, cos) and side is (cos, sin). These are perpendicular for any yaw, so
        // side=-1 and side=+1 mirror each arm across the facing line.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double sx = Math.cos(yaw), sz = Math.sin(yaw);
        float reach = (2.0f + ease(p) * 9.0f) * sc;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 from = new Vec3(at.x + sx * side * 1.6 * sc,
                    at.y + 2.2 * sc, at.z + sz * side * 1.6 * sc);
            // Adding side to the phase puts the two arms out of step, so their wave is not
            // mirrored.
            double wave = Math.sin(age * 0.35 + side) * 0.6;
            Vec3 tip = new Vec3(at.x + fx * reach + sx * side * (0.8 + wave) * sc,
                    at.y + 1.0 * sc, at.z + fz * reach + sz * side * (0.8 + wave) * sc);
            // The elbow is pushed outward by the side and raised, so each arm bows away from the
            // centre line instead of running straight.
            Vec3 midPt = from.lerp(tip, 0.5).add(sx * side * 0.9 * sc, 0.5 * sc, sz * side * 0.9 * sc);
            FxGeometry.segment(b, cam, L, U, from, midPt, 0.34f * sc, s.glow(), 0.55f * fade);
            FxGeometry.segment(b, cam, L, U, midPt, tip, 0.30f * sc, s.core(), 0.75f * fade);
            for (int f = 0; f < 3; f++) {
                double fa = (f - 1) * 0.5;
                FxGeometry.spark(b, cam, L, U, tip.x + sx * fa * 0.5 * sc, tip.y + 0.25 * sc,
                        tip.z + sz * fa * 0.5 * sc, 0.3f * sc, s.core(), s.glow(), 0.85f * fade);
            }
            FxGeometry.tendril(b, cam, L, U, midPt.x, midPt.y - 0.5, midPt.z,
                    1.6f * sc, 0.3f, age * 0.3f + side, 0.14f * sc, s.accent(), s.glow(), 0.5f * fade, 5);
        }
    }

    /** Tendrils bloom from a widening ring while motes rise. */
    private static void bossGraveBloom(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float r = (1.2f + ease(p) * 2.6f) * sc;
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, r, 0.5f * sc, s.core(), 0.85f * fade, 32);
        for (int i = 0; i < 6; i++) {
            // The six tendrils sit 60 degrees apart, placed at 0.8 of the growing ring radius so
            // they stay inside its edge.
            double a = i * 3.1415927f / 3.0f + age * 0.06;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r * 0.8, at.y,
                    at.z + Math.sin(a) * r * 0.8, (2.2f + p * 1.4f) * sc, 0.35f,
                    age * 0.24f + i * 1.3f, 0.16f * sc, s.glow(), s.accent(), 0.65f * fade, 6);
        }
        for (int i = 0; i < 5; i++) {
            // `% 1.0` loops each mote from the ground to 3.2*sc. Offsets of 0.2 spread five motes
            // over the full cycle, and alpha falls to 0 just before the wrap so the jump back is
            // not seen.
            double rise = (age * 0.045 + i * 0.2) % 1.0;
            double a = i * 1.256 + age * 0.09;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r * 0.5,
                    at.y + rise * 3.2 * sc, at.z + Math.sin(a) * r * 0.5,
                    0.30f * sc, s.accent(), s.glow(), (1f - (float) rise) * 0.8f * fade);
        }
    }

    /** A cone of staggered wave arcs sweeps forward. */
    private static void bossWailCone(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 3; i++) {
            // Each later arc starts 0.12 of p later, since 0.18/1.5 = 0.12. Arc 2 only reaches t=1
            // at p≈0.99.
            float t = Mth.clamp(p * 1.5f - i * 0.18f, 0f, 1f);
            if (t <= 0f) continue;
            float d = (1.5f + ease(t) * 8.0f) * sc;
            FxGeometry.arc(b, cam, at.x + fx * d, at.y + (0.8f + i * 0.7f) * sc, at.z + fz * d,
                    yaw, -0.85f, 0.85f, 2.4f * sc, (1.4f - i * 0.3f) * sc,
                    i == 0 ? s.core() : s.glow(), (1f - t * 0.6f) * 0.8f * fade, 14);
        }
        for (int i = 0; i < 4; i++) {
            double drift = (age * 0.05 + i * 0.25) % 1.0;
            // The four motes fan across 1.2 rad, since (i-1.5)*0.4 runs from -0.6 to +0.6 around
            // yaw. They use the same forward mapping (-sin, cos).
            double a = yaw + (i - 1.5) * 0.4;
            double d = 2.0 + drift * 7.0;
            FxGeometry.spark(b, cam, L, U, at.x - Math.sin(a) * d * sc,
                    at.y + (1.2 + Math.sin(age * 0.3 + i) * 0.5) * sc, at.z + Math.cos(a) * d * sc,
                    0.35f * sc, s.accent(), s.glow(), (1f - (float) drift) * 0.6f * fade);
        }
    }

    /** A circle of tendrils with stacked rings that fade away. */
    private static void bossVeilShroud(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float r = 2.6f * sc;
        for (int i = 0; i < 8; i++) {
            double a = i * 3.1415927f / 4.0f + age * 0.07;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y,
                    at.z + Math.sin(a) * r, (3.0f + Mth.sin(i * 2.1f) * 0.6f) * sc,
                    0.3f, age * 0.2f + i, 0.15f * sc, s.glow(), s.accent(), 0.55f * fade, 5);
        }
        // The rings reach full fade at p≈0.71 (1/1.4). After that the clamp holds gone at 1, so
        // their alpha stays 0 while the centre spark holds at half strength.
        float gone = ease(Math.min(1f, p * 1.4f));
        for (int h = 0; h < 3; h++) {
            FxGeometry.ring(b, cam, at.x, at.y + (0.6 + h * 1.4) * sc, at.z,
                    r * (1f - h * 0.12f), 0.3f * sc, s.core(),
                    (1f - gone) * (0.6f - h * 0.12f) * fade, 32);
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 2.2 * sc, at.z, (0.8f + gone * 0.8f) * sc,
                s.accent(), s.glow(), (1f - gone * 0.5f) * 0.7f * fade);
    }

    /** Five evenly spaced rays shoot outward. */
    private static void bossRadialRays(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int ray = 0; ray < 5; ray++) {
            float t = Mth.clamp(p * 1.5f - ray * 0.1f, 0f, 1f);
            if (t <= 0f) continue;
            // Five rays 72 degrees apart, with ray 0 along the facing direction. Each starts
            // 0.1/1.5 of p after the one before.
            double a = yaw + ray * (Math.PI * 2 / 5);
            double fx = -Math.sin(a), fz = Math.cos(a);
            float reach = ease(t) * 12.0f * sc;
            Vec3 from = new Vec3(at.x, at.y + 0.6 * sc, at.z);
            Vec3 to = new Vec3(at.x + fx * reach, at.y + 0.6 * sc, at.z + fz * reach);
            FxGeometry.segment(b, cam, L, U, from, to, 0.5f * sc, s.glow(), 0.4f * fade);
            FxGeometry.segment(b, cam, L, U, from, to, 0.2f * sc, s.core(), 0.8f * fade);
            FxGeometry.spark(b, cam, L, U, to.x, to.y + 0.3, to.z, 0.6f * sc, s.accent(), s.glow(), 0.85f * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.12, at.z, 2.0f * sc, 0.35f * sc, s.core(), 0.7f * fade, 28);
    }

    /** Two crescents sweep past each other in opposite directions. */
    private static void bossCrossSlash(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float sweep = ease(p);
        Vec3 c = new Vec3(at.x + fx * 3.5 * sc, at.y + 1.8 * sc, at.z + fz * 3.5 * sc);
        // Both crescents span 0.8 rad. The centre of the first moves from -1.1 to +1.1 rad and
        // rises, while the second mirrors it and falls, so they cross at sweep=0.5.
        FxGeometry.arc(b, cam, c.x, c.y + sweep * 1.2 * sc - 0.6 * sc, c.z, yaw,
                -1.1f + sweep * 2.2f - 0.4f, -1.1f + sweep * 2.2f + 0.4f,
                3.2f * sc, 1.6f * sc, s.core(), 0.9f * fade, 10);
        FxGeometry.arc(b, cam, c.x, c.y - sweep * 1.2 * sc + 0.6 * sc, c.z, yaw,
                1.1f - sweep * 2.2f - 0.4f, 1.1f - sweep * 2.2f + 0.4f,
                3.2f * sc, 1.6f * sc, s.accent(), 0.9f * fade, 10);
        for (int i = 0; i < 4; i++) {
            double a = yaw + (i - 1.5) * 0.5;
            FxGeometry.spark(b, cam, L, U, at.x - Math.sin(a) * (3.0 + sweep * 2.0) * sc,
                    c.y + (i % 2 == 0 ? 0.8 : -0.8) * sweep * sc, at.z + Math.cos(a) * (3.0 + sweep * 2.0) * sc,
                    0.3f * sc, s.glow(), s.glow(), (1f - sweep) * 0.8f * fade);
        }
    }

    /** A ring shrinks behind the caster, then a streak flies to the caster and bursts. */
    private static void bossBlinkStep(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // in reaches 1 at p=0.5. From then the ring keeps its 0.2 minimum radius and is drawn with
        // alpha 0.
        float in = Mth.clamp(p * 2.0f, 0f, 1f);
        FxGeometry.ring(b, cam, at.x - fx * 9.0 * sc, at.y + 0.15, at.z - fz * 9.0 * sc,
                (1f - in) * 2.6f * sc + 0.2f, 0.4f * sc, s.glow(), in < 1f ? 0.8f * fade : 0f, 28);
        if (p > 0.35f) {
            // out remaps p from 0.35 to 1 onto 0 to 1. The streak starts before the ring has
            // finished closing.
            float out = (p - 0.35f) / 0.65f;
            Vec3 from = new Vec3(at.x - fx * 9.0 * sc, at.y + 1.4 * sc, at.z - fz * 9.0 * sc);
            Vec3 to = new Vec3(at.x, at.y + 1.4 * sc, at.z);
            Vec3 head = from.lerp(to, ease(out));
            FxGeometry.segment(b, cam, L, U, from.lerp(head, 0.6), head, 0.3f * sc, s.core(), 0.7f * fade);
            FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z, 0.8f * sc, s.accent(), s.glow(), 0.9f * fade);
            if (out > 0.8f) {
                // The burst only appears for out above 0.8 (p above 0.87), and its radius grows
                // from 0 to 2*sc by p=1.
                FxGeometry.starBurst(b, cam, L, U, to.x, to.y, to.z,
                        (out - 0.8f) / 0.2f * 2.0f * sc, 0.5f * sc, 5, s.core(), s.accent(), fade, age * 0.3f);
            }
        }
    }

    /** An X mark on the ground closes in with a ring, flashing at the end. */
    private static void bossExecutionMark(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float close = ease(p);
        float arm = (4.0f - close * 1.5f) * sc;
        double gy = at.y + 0.25;
        for (int d = 0; d < 2; d++) {
            // Two diagonals at 45 and 135 degrees form the X. The slow age term turns it.
            double a = Math.PI / 4 + d * Math.PI / 2 + age * 0.015;
            Vec3 e0 = new Vec3(at.x + Math.cos(a) * arm, gy, at.z + Math.sin(a) * arm);
            Vec3 e1 = new Vec3(at.x - Math.cos(a) * arm, gy, at.z - Math.sin(a) * arm);
            FxGeometry.segment(b, cam, L, U, e0, e1, 0.5f * sc, s.glow(), 0.5f * fade);
            FxGeometry.segment(b, cam, L, U, e0, e1, 0.22f * sc, s.core(), 0.9f * fade);
        }
        FxGeometry.ring(b, cam, at.x, gy, at.z, (3.0f - close * 1.2f) * sc, 0.4f * sc,
                s.accent(), 0.7f * fade, 32);
        // The flash grows from 0 at p=0.8 to 1.8*sc at p=1.
        if (p > 0.8f) {
            FxGeometry.spark(b, cam, L, U, at.x, gy + 0.6 * sc, at.z,
                    (p - 0.8f) / 0.2f * 1.8f * sc, s.core(), s.glow(), fade);
        }
    }

    /** A wide ring sinks from above, trailing tendrils down over a ground glyph. */
    private static void bossNightField(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float r = 8.0f * sc;
        // The ring drops from 6*sc to 1*sc above the anchor, and is fully lowered by p≈0.77.
        float sink = ease(Math.min(1f, p * 1.3f));
        double top = at.y + (6.0 - sink * 5.0) * sc;
        FxGeometry.ring(b, cam, at.x, top, at.z, r, 0.6f * sc, s.core(), 0.7f * fade, 44);
        for (int i = 0; i < 10; i++) {
            double a = i * 3.1415927f / 5.0f + age * 0.03;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, top,
                    at.z + Math.sin(a) * r, -(2.5f + Mth.sin(i * 1.9f) * 0.8f) * sc,
                    0.25f, age * 0.15f + i, 0.18f * sc, s.glow(), s.accent(), 0.5f * fade, 5);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.1, at.z, 3.0f * sc, 4, 0.35f * sc,
                -(age * 0.05), s.accent(), 0.55f * fade, false);
    }

    /** Starbursts rise, then shower down and outward over the area. */
    private static void bossStarRain(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        double hy = at.y + 8.0 * sc;
        FxGeometry.ring(b, cam, at.x, hy, at.z, 3.5f * sc, 0.4f * sc, s.glow(), 0.6f * fade, 36);
        for (int i = 0; i < 5; i++) {
            // Each star has its own staggered t. Below 0.4 it rises near the centre; after that it
            // starts from hy and falls on a quadratic path while drifting outward. Example: t=0.7
            // gives outFall=0.5, so the star is 1.875*sc below hy at radius 3.95*sc.
            float t = Mth.clamp(p * 1.6f - i * 0.12f, 0f, 1f);
            double a = i * 1.256 + 0.4;
            if (t < 0.4f) {
                double rise = t / 0.4f;
                FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * 1.2 * sc,
                        at.y + (2.0 + rise * 5.5) * sc, at.z + Math.sin(a) * 1.2 * sc,
                        0.9f * sc, 0.3f * sc, 5, s.core(), s.accent(), 0.9f * fade, age * 0.2f + i);
            } else {
                double outFall = (t - 0.4f) / 0.6f;
                double r = 1.2 + outFall * 5.5;
                double y = hy - outFall * outFall * 7.5 * sc;
                Vec3 head = new Vec3(at.x + Math.cos(a) * r * sc, y, at.z + Math.sin(a) * r * sc);
                // The tail points up and back toward the centre, so each streak follows the star's
                // own outward, falling motion.
                FxGeometry.segment(b, cam, L, U, head.add(-Math.cos(a) * 0.8 * sc, 1.4 * sc, -Math.sin(a) * 0.8 * sc),
                        head, 0.20f * sc, s.glow(), 0.6f * fade);
                FxGeometry.starBurst(b, cam, L, U, head.x, head.y, head.z,
                        0.8f * sc, 0.28f * sc, 5, s.core(), s.accent(), 0.9f * fade, age * 0.25f + i);
            }
        }
    }

    /** Arcs push forward as a cone of drifting motes. */
    private static void bossCharmCone(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 2; i++) {
            float t = Mth.clamp(p * 1.4f - i * 0.2f, 0f, 1f);
            if (t <= 0f) continue;
            float d = (1.5f + ease(t) * 7.5f) * sc;
            FxGeometry.arc(b, cam, at.x + fx * d, at.y + (1.2f + i * 0.8f) * sc, at.z + fz * d,
                    yaw, -0.7f, 0.7f, 2.2f * sc, 0.9f * sc, s.glow(), (1f - t * 0.5f) * 0.6f * fade, 12);
        }
        for (int i = 0; i < 7; i++) {
            // 0.143 is about 1/7, which spreads the seven motes evenly over one drift cycle. They
            // fade to 0 at the far end before wrapping back.
            double drift = (age * 0.04 + i * 0.143) % 1.0;
            double a = yaw + Math.sin(i * 2.4 + age * 0.1) * 0.55;
            double d = (1.0 + drift * 8.0) * sc;
            double y = at.y + (1.0 + Math.sin(age * 0.25 + i * 1.7) * 0.8 + drift * 0.6) * sc;
            FxGeometry.starBurst(b, cam, L, U, at.x - Math.sin(a) * d, y, at.z + Math.cos(a) * d,
                    (0.5f + (i % 3) * 0.12f) * sc, 0.16f * sc, 5, s.core(), s.accent(),
                    (1f - (float) drift) * 0.85f * fade, age * 0.2f + i);
        }
    }
}
