/*
 * Draws an NPC attack effect for a key by testing substrings in a fixed order and running the
 * first match; the boolean result tells the caller whether any effect was drawn. Each effect is
 * placed relative to an anchor point, turned by the yaw-derived forward direction, sized by the
 * scale, dimmed by the fade, and animated by age in ticks.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** NPC attack effects, chosen by key. */
final class NpcFx {

    private NpcFx() {
    }

    /**
     * A key that contains several of these names gets the first one in the order strike, bolt, gap
     * close, ward, ultimate.
     */
    static boolean render(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u,
                          Vec3 at, float yaw, float sc, float fade, float age) {
        // Forward direction on the ground plane: yaw 0 gives (0, 1), facing +z, and yaw π/2 gives
        // (-1, 0).
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        if (key.contains("npc_strike")) {
            strike(s, b, cam, l, u, at, yaw, fx, fz, sc, fade);
            return true;
        }
        if (key.contains("npc_bolt")) {
            bolt(s, b, cam, l, u, at, fx, fz, sc, fade, age);
            return true;
        }
        if (key.contains("npc_gap_close")) {
            gap(s, b, cam, l, u, at, fx, fz, sc, fade, age);
            return true;
        }
        if (key.contains("npc_ward")) {
            ward(s, b, cam, l, u, at, sc, fade, age);
            return true;
        }
        if (key.contains("npc_ultimate")) {
            ultimate(s, b, cam, l, u, at, sc, fade, age);
            return true;
        }
        return false;
    }

    private static void strike(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u,
                               Vec3 at, float yaw, double fx, double fz, float sc, float fade) {
        FxGeometry.arc(b, cam, at.x + fx * 1.2 * sc, at.y + 1.2 * sc, at.z + fz * 1.2 * sc,
                yaw, -0.9f, 0.9f, 2.0f * sc, 0.7f * sc, s.core(), fade, 18);
        // The spark sits twice as far ahead as the arc centre, at 2.4 scaled blocks.
        FxGeometry.spark(b, cam, l, u, at.x + fx * 2.4 * sc, at.y + 1.2 * sc,
                at.z + fz * 2.4 * sc, 0.4f * sc, s.glow(), 0xFFFFFFF0, fade);
    }

    private static void bolt(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u,
                             Vec3 at, double fx, double fz, float sc, float fade, float age) {
        Vec3 a = new Vec3(at.x + fx * 0.8 * sc, at.y + 1.2 * sc, at.z + fz * 0.8 * sc);
        // The bolt runs 7 scaled blocks forward from a start 0.8 ahead of the anchor.
        Vec3 c = a.add(fx * 7.0 * sc, 0, fz * 7.0 * sc);
        FxGeometry.bolt(b, cam, l, u, a, c, (long) (age * 4), 0.13f * sc, s.core(), fade, 6);
        FxGeometry.starBurst(b, cam, l, u, a.x, a.y, a.z, 0.7f * sc, 0.2f * sc, 5, s.glow(),
                0xFFFFFFF0, fade, age * 0.3f);
    }

    private static void gap(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u,
                            Vec3 at, double fx, double fz, float sc, float fade, float age) {
        // Runs from 4 scaled blocks behind the anchor up to it, trailing the dash.
        Vec3 a = new Vec3(at.x - fx * 4.0 * sc, at.y + 1.0 * sc, at.z - fz * 4.0 * sc);
        Vec3 c = new Vec3(at.x, at.y + 1.0 * sc, at.z);
        FxGeometry.bolt(b, cam, l, u, a, c, (long) (age * 3), 0.16f * sc, s.glow(), fade * 0.8f, 5);
        // The modulo binds before the addition, so the radius cycles from 0.6 to 3.1 times scale
        // every 12.5 ticks.
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, (0.6f + age * 0.2f % 2.5f) * sc,
                0.20f * sc, s.core(), fade * 0.7f, 28);
    }

    private static void ward(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u,
                             Vec3 at, float sc, float fade, float age) {
        double y = at.y + 1.1 * sc;
        FxGeometry.puff(b, cam, l, u, at.x, y, at.z, 1.8f * sc, s.glow(), s.accent(),
                fade * 0.25f, 20);
        FxGeometry.ring(b, cam, at.x, y, at.z, 1.6f * sc, 0.16f * sc, s.core(), fade * 0.7f, 32);
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, 1.7f * sc, 0.14f * sc, s.glow(),
                fade * 0.6f, 32);
    }

    private static void ultimate(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u,
                                 Vec3 at, float sc, float fade, float age) {
        FxGeometry.starBurst(b, cam, l, u, at.x, at.y + 1.1 * sc, at.z, (1.6f + age * 0.12f % 2.5f) * sc,
                0.50f * sc, 8, s.glow(), 0xFFFFFFF0, fade, age * 0.2f);
        // Eight upright spikes spaced a quarter of π apart on a circle of radius 1.5.
        for (int i = 0; i < 8; i++) {
            double a = i * (Math.PI / 4.0);
            Vec3 base = new Vec3(at.x + Math.cos(a) * 1.5 * sc, at.y, at.z + Math.sin(a) * 1.5 * sc);
            FxGeometry.spike(b, cam, l, u, base, base.add(0, 1.6 * sc, 0), 0.16f * sc,
                    s.core(), s.glow(), fade);
        }
        // Expands from 1 to 6 times scale every about 22.7 ticks; opacity 0.7 - rr / (5 * sc)
        // falls from 0.5 at radius 1 to zero at 3.5, clamped there.
        float rr = (1.0f + age * 0.22f % 5.0f) * sc;
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, rr, 0.24f * sc, s.accent(),
                Math.max(0, 0.7f - rr / (5.0f * sc)) * fade, 40);
    }
}
