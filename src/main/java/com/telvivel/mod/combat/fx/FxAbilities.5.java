package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Per-ability particle painters. Each takes progress p (0..1), a fade multiplier, a free-running
 * age and a scale sc, and builds geometry from ring, spike, spark, segment and puff primitives in
 * fixed call order.
 */
final class FxAbilities {

    // PREDATION ult: a ring of outward-pointing spikes expanding from the anchor, with a ground ring
    // and a central spark.
    private static void pkPredation(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
                                    float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 12; i++) {
            // Twelve spikes at 30 degree steps. Their base radius grows with g from 0.5 to 3.7 *
            // sc, matching the ground ring radius drawn after the loop.
            double a = i * (Math.PI / 6.0);
            double r = (0.5 + g * 3.2) * sc;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y + 0.5 * sc, at.z + Math.sin(a) * r);
            FxGeometry.spike(b, cam, L, U, base, base.add(Math.cos(a) * 0.5 * sc, 0, Math.sin(a) * 0.5 * sc),
                    0.12f * sc, s.core(), s.glow(), (0.8f - g * 0.5f) * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.5 * sc, at.z, (0.5f + g * 3.2f) * sc, 0.24f * sc,
                s.accent(), (0.6f - g * 0.4f) * fade, 48);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 0.8 * sc, at.z, (0.5f + g * 0.7f) * sc, s.glow(), s.accent(),
                (0.7f - g * 0.4f) * fade);
    }

    // ANOMALOUS ult: expanding ground rings, a pulsing central column with debris spiralling up
    // around it, a ring at the column top, and spikes fanning outward.
    private static void pkAnomalous(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
                                    float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.STORM, b, cam, L, U, at, yaw, sc, p, fade, age, "anomalous_ult");
        final int VIOLET = 0xB24BF3, VIOLET_GLOW = 0xE0A0FF;
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, (0.5f + g * 3.6f) * sc, 0.3f * sc,
                s.accent(), (0.75f - g * 0.5f) * fade, 52);
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, (0.3f + g * 3.9f) * sc, 0.12f * sc,
                VIOLET, (0.6f - g * 0.45f) * fade, 52);
        // Central column, growing taller as the effect progresses.
        double colTop = at.y + (1.5 + g * 3.2) * sc;
        Vec3 base = new Vec3(at.x, at.y + 0.1, at.z), top = new Vec3(at.x, colTop, at.z);
        // The outer glow width pulses with age, between 0.12 and 0.32 * sc. The thin core is drawn
        // after it at a fixed width.
        FxGeometry.segment(b, cam, L, U, base, top, (0.22f + 0.1f * (float) Math.sin(age * 0.3)) * sc, VIOLET_GLOW,
                (0.7f - g * 0.3f) * fade);
        FxGeometry.segment(b, cam, L, U, base, top, 0.1f * sc, s.core(), (0.8f - g * 0.3f) * fade);
        // Debris spiralling upward, drawing closer to the column as it rises.
        for (int i = 0; i < 16; i++) {
            // With a pi/4 step, 16 debris cover two full turns, so pairs i and i + 8 share an
            // angle and differ only by their t offset of 0.48.
            double a = age * 0.16 + i * (Math.PI / 4.0);
            // Height fraction t wraps at 1, so each mote loops from ground to top. Radius narrows
            // from 1.4 to 0.7 * sc as it climbs, and alpha falls with t to soften the wrap.
            float t = (float) ((age * 0.03f + i * 0.06f) % 1.0);
            double r = (1.4 - t * 0.7) * sc;
            double hy = at.y + 0.2 * sc + t * (3.4 * sc);
            // The flag is true for even i, despite its name. It alternates the two color pairs.
            boolean odd = (i % 2) == 0;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, hy, at.z + Math.sin(a) * r,
                    (0.11f + 0.04f * (float) Math.sin(age + i)) * sc, odd ? VIOLET : s.core(),
                    odd ? VIOLET_GLOW : s.glow(), (0.7f - t * 0.45f) * fade);
        }
        // Ring at the column top, a central flash, and a corona of radial spikes fanning outward.
        FxGeometry.ring(b, cam, at.x, colTop, at.z, (0.5f + g * 0.6f) * sc, 0.1f * sc,
                VIOLET, (0.7f - g * 0.35f) * fade, 40);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.0 * sc, at.z, (0.5f + g * 0.9f) * sc, VIOLET_GLOW,
                s.accent(), (0.75f - g * 0.4f) * fade);
        for (int i = 0; i < 10; i++) {
            double a = i * (Math.PI / 5.0);
            double r = (0.6 + g * 2.8) * sc;
            Vec3 sp = new Vec3(at.x + Math.cos(a) * r, at.y + 0.5 * sc, at.z + Math.sin(a) * r);
            FxGeometry.spike(b, cam, L, U, sp, sp.add(Math.cos(a) * 0.6 * sc, 0.4 * sc, Math.sin(a) * 0.6 * sc),
                    0.13f * sc, s.core(), VIOLET, (0.75f - g * 0.5f) * fade);
        }
    }

    // ANOMALOUS basic: a lance thrust along the facing, crossed at the tip, with sparks circling along it.
    private static void pkAnomalousBasic(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                         float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.FORWARD, b, cam, L, U, at, yaw, sc, p, fade, age, "anomalous_basic");
        final int VIOLET = 0xB24BF3, VIOLET_GLOW = 0xE0A0FF;
        // This is the facing direction for a yaw in radians. The next line gives the perpendicular
        // sideways axis used for the tip cross.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        float g = ease(p);
        double cy = at.y + 1.05 * sc;
        double reach = (1.0 + g * 2.3) * sc;
        Vec3 origin = new Vec3(at.x, cy, at.z);
        Vec3 tip = new Vec3(at.x + fx * reach, cy, at.z + fz * reach);
        FxGeometry.spike(b, cam, L, U, origin, tip, 0.2f * sc, s.core(), VIOLET, (0.9f - g * 0.4f) * fade);
        FxGeometry.segment(b, cam, L, U, origin, tip, 0.09f * sc, VIOLET_GLOW, (0.85f - g * 0.35f) * fade);
        // The tip cross runs diagonally, sideways and upward on one end and the mirror on the
        // other, 0.55 * sc each way from the tip.
        Vec3 c1 = new Vec3(tip.x + lx * 0.55 * sc, tip.y + 0.55 * sc, tip.z + lz * 0.55 * sc);
        Vec3 c2 = new Vec3(tip.x - lx * 0.55 * sc, tip.y - 0.55 * sc, tip.z - lz * 0.55 * sc);
        FxGeometry.segment(b, cam, L, U, c1, c2, 0.11f * sc, VIOLET, (0.8f - g * 0.4f) * fade);
        for (int i = 0; i < 6; i++) {
            // Sparks sit at t = 0..5/6, so none reaches the tip itself. Their offset circles in
            // the x/y plane only, so it does not follow yaw.
            double t = i / 6.0, a = age * 0.4 + i * 1.7;
            Vec3 on = origin.lerp(tip, t);
            FxGeometry.spark(b, cam, L, U, on.x + Math.cos(a) * 0.22 * sc, on.y + Math.sin(a) * 0.22 * sc, on.z,
                    (0.09f + 0.03f * (float) Math.sin(age + i)) * sc, i % 2 == 0 ? VIOLET_GLOW : s.accent(), s.glow(),
                    (0.7f - g * 0.35f) * fade);
        }
    }

    // ANOMALOUS core: expanding rings and a slowly turning fan of spikes bursting out around the caster.
    private static void pkAnomalousCore(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                        float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.BURST, b, cam, L, U, at, yaw, sc, p, fade, age, "anomalous_core");
        final int VIOLET = 0xB24BF3, VIOLET_GLOW = 0xE0A0FF;
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.4f + g * 3.4f) * sc, 0.26f * sc,
                s.accent(), (0.8f - g * 0.55f) * fade, 48);
        FxGeometry.ring(b, cam, at.x, at.y + 0.5 * sc, at.z, (0.3f + g * 2.6f) * sc, 0.12f * sc, VIOLET,
                (0.7f - g * 0.5f) * fade, 48);
        int n = 10;
        for (int i = 0; i < n; i++) {
            // The age term turns the whole fan slowly. n sets both the spike count and their even
            // spacing.
            double a = i * (2 * Math.PI / n) + age * 0.05;
            double r = (0.4 + g * 2.6) * sc;
            Vec3 root = new Vec3(at.x + Math.cos(a) * 0.3 * sc, at.y + 0.7 * sc, at.z + Math.sin(a) * 0.3 * sc);
            Vec3 point = new Vec3(at.x + Math.cos(a) * r, at.y + 1.0 * sc, at.z + Math.sin(a) * r);
            FxGeometry.spike(b, cam, L, U, root, point, 0.11f * sc, s.core(), VIOLET, (0.8f - g * 0.5f) * fade);
        }
        // The core rises over g 0..0.4, peaking at 0.56, then drops from 0.8 at g = 0.4 to 0.2 at
        // g = 1. The jump at g = 0.4 is a visible size pop.
        float core = g < 0.4f ? g * 1.4f : Math.max(0f, 1.2f - g);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 0.7 * sc, at.z, (0.4f + core * 0.9f) * sc, VIOLET_GLOW,
                s.accent(), (0.85f - g * 0.3f) * fade);
    }

    // ANOMALOUS defensive: counter-rotating shards bobbing around the caster, a pulsing ground ring,
    // and struts slanting inward from the ground into a cage.
    private static void pkAnomalousDefensive(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                             float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.AURA, b, cam, L, U, at, yaw, sc, p, fade, age, "anomalous_defensive");
        final int VIOLET = 0xB24BF3, VIOLET_GLOW = 0xE0A0FF;
        double cy = at.y + 1.0 * sc;
        for (int i = 0; i < 14; i++) {
            double band = (i % 2 == 0) ? 1.0 : -1.0;
            // Even shards orbit one way and odd shards the other. The 2pi/7 step places each
            // direction's seven shards on the same seven angles at age 0.
            double a = age * 0.12 * band + i * (2 * Math.PI / 7);
            double rr = 1.5 * sc;
            double hy = cy + Math.sin(age * 0.1 + i) * 0.6 * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * rr, hy, at.z + Math.sin(a) * rr, 0.12f * sc,
                    i % 2 == 0 ? VIOLET : s.core(), i % 2 == 0 ? VIOLET_GLOW : s.glow(), 0.7f * fade);
        }
        float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.35);
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, (1.4f + pulse * 0.5f) * sc, 0.18f * sc, VIOLET,
                0.6f * fade, 44);
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, 1.2f * sc, 0.1f * sc, s.accent(), 0.5f * fade, 44);
        for (int i = 0; i < 6; i++) {
            double a = i * (Math.PI / 3.0) + age * 0.03;
            // Struts lean from a 1.5 * sc ground radius up to 0.5 * sc above the center, forming
            // the cage. The ground end's y offset does not scale with sc.
            Vec3 lo = new Vec3(at.x + Math.cos(a) * 1.5 * sc, at.y + 0.1, at.z + Math.sin(a) * 1.5 * sc);
            Vec3 hi = new Vec3(at.x + Math.cos(a) * 0.5 * sc, cy + 0.9 * sc, at.z + Math.sin(a) * 0.5 * sc);
            FxGeometry.segment(b, cam, L, U, lo, hi, 0.06f * sc, VIOLET_GLOW, 0.42f * fade);
        }
    }

    // ANOMALOUS healing: motes spiralling up around the caster, a halo overhead, a pulsing central
    // glow, and an expanding ground ring.
    private static void pkAnomalousHealing(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                           float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.TRAIL, b, cam, L, U, at, yaw, sc, p, fade, age, "anomalous_healing");
        final int VIOLET_GLOW = 0xE0A0FF;
        float g = ease(p);
        for (int i = 0; i < 14; i++) {
            // The 2pi/7 step gives fourteen motes two turns, and i % 3 picks out the brighter
            // ones.
            double a = age * 0.10 + i * (2 * Math.PI / 7);
            // Height wraps each cycle, and alpha fades with t so the reset at the top is less
            // visible.
            float t = (float) ((age * 0.025f + i * 0.07f) % 1.0);
            double r = (0.9 - t * 0.4) * sc, hy = at.y + 0.2 * sc + t * 2.6 * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, hy, at.z + Math.sin(a) * r,
                    (0.1f + 0.03f * (float) Math.sin(age + i)) * sc, i % 3 == 0 ? VIOLET_GLOW : s.glow(), s.accent(),
                    (0.75f - t * 0.5f) * fade);
        }
        // a soft halo holds over the caster
        double halo = at.y + 2.4 * sc;
        FxGeometry.ring(b, cam, at.x, halo, at.z, (0.7f + 0.1f * (float) Math.sin(age * 0.3)) * sc,
                0.09f * sc, VIOLET_GLOW, 0.7f * fade, 40);
        FxGeometry.ring(b, cam, at.x, halo, at.z, 0.5f * sc, 0.06f * sc, s.core(), 0.6f * fade, 40);
        float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.4);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.0 * sc, at.z, (0.35f + pulse * 0.35f) * sc, VIOLET_GLOW,
                s.glow(), 0.7f * fade);
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, (0.5f + g * 1.6f) * sc, 0.14f * sc, s.accent(),
                (0.5f - g * 0.35f) * fade, 40);
    }

    // VOLCANIC basic: a staggered salvo of magma lobs arcing along the facing, each trailing smoke
    // and leaving a ring where it lands.
    private static void pkVolcLob(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                  float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.FORWARD, b, cam, L, U, at, yaw, sc, p, fade, age, "volc_lob");
        final int GLOW = 0xFFD84A, CORE = 0xFF6A18, CRUST = 0x1A1016, SMOKE = 0x6E6A66;
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        float g = ease(p);
        double muzzleY = at.y + 1.15 * sc;
        for (int i = 0; i < 4; i++) {                       // a salvo of four lobs, staggered in launch
            // Lob i starts when g reaches i * 0.17/1.35. Example at g = 0.5: lob 0 is at 0.675,
            // lob 1 at 0.505, lob 2 at 0.335, lob 3 at 0.165. Lob 3 ends when g = 1.0, at 1.35 -
            // 0.51 = 0.84, so it never fully lands.
            float lead = g * 1.35f - i * 0.17f;             // this lob's own flight (0..1), fired in sequence
            // Lobs outside their own 0..1 flight are skipped, so one not yet fired or already
            // landed draws nothing, not even a smoke trail or landing ring.
            if (lead <= 0f || lead >= 1f) continue;
            double range = (3.1 + i * 0.55) * sc;
            double side = (i % 2 == 0 ? 1 : -1) * (0.16 + i * 0.07) * sc;
            double px = at.x + fx * range * lead + lx * side;
            double pz = at.z + fz * range * lead + lz * side;
            // The sine arc comes back to muzzle height at lead = 1, and the linear term drops the
            // landing point 0.35 * sc below the muzzle.
            double py = muzzleY + Math.sin(lead * Math.PI) * (1.25 + i * 0.16) * sc - lead * 0.35 * sc;
            float shrink = 1f - lead * 0.25f;
            FxGeometry.spark(b, cam, L, U, px, py, pz, 0.2f * shrink * sc, GLOW, CORE, (0.95f - lead * 0.25f) * fade);
            for (int t = 1; t <= 3; t++) {                  // fading smoke trail behind this lump
                double back = lead - t * 0.055;
                // Trail samples stop at the launch point and never extend behind the muzzle. Each
                // later sample is smaller and dimmer.
                if (back <= 0) break;
                double bx = at.x + fx * range * back + lx * side, bz = at.z + fz * range * back + lz * side;
                double by = muzzleY + Math.sin(back * Math.PI) * (1.25 + i * 0.16) * sc - back * 0.35 * sc;
                FxGeometry.puff(b, cam, L, U, bx, by, bz, (0.13f - t * 0.02f) * sc, SMOKE, CRUST, (0.3f - t * 0.07f) * fade, 6);
            }
            if (lead > 0.55f) { // ring blooming at the landing point
                double mx = at.x + fx * range + lx * side, mz = at.z + fz * range + lz * side;
                // This maps lead 0.55..1 onto bloom 0..1. Since lead stays below 1, the ring never
                // quite reaches zero alpha.
                float bloom = (lead - 0.55f) / 0.45f;
                FxGeometry.ring(b, cam, mx, at.y + 0.05, mz, (0.3f + bloom * 0.55f) * sc, 0.1f * sc, CORE,
                        0.75f * (1f - bloom) * fade, 20);
            }
        }
    }

    // VOLCANIC core: an expanding ring of fire with smoke rolling behind its edge and flame tongues along it.
    private static void pkVolcFront(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.BURST, b, cam, L, U, at, yaw, sc, p, fade, age, "volc_front");
        final int GLOW = 0xFFD84A, CORE = 0xFF6A18, CRUST = 0x1A1016, SMOKE = 0x6E6A66;
        float g = ease(p);
        double edge = (0.7 + g * 4.6) * sc;
        float out = 1f - g;
        // The out factor ties every element's alpha to 1 - g, so the whole front is transparent
        // once g reaches 1.
        FxGeometry.ring(b, cam, at.x, at.y + 0.07, at.z, (float) edge, 0.26f * sc, CORE, 0.95f * out * fade, 52);
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (float) edge * 0.97f, 0.1f * sc, GLOW, 0.8f * out * fade, 52);
        for (int i = 0; i < 22; i++) {                     // smoke rolling behind the edge
            double a = (2 * Math.PI / 22) * i + age * 0.05;
            // Smoke radius wobbles between 32% and 88% of the edge, so it always stays behind the
            // wavefront.
            double trail = edge * (0.6 + 0.28 * Math.sin(age * 0.9 + i));
            double rise = (0.25 + 0.75 * Math.abs(Math.sin(age * 0.7 + i * 0.9))) * sc;
            FxGeometry.puff(b, cam, L, U, at.x + Math.cos(a) * trail, at.y + rise, at.z + Math.sin(a) * trail,
                    (0.3f + 0.14f * (float) Math.sin(age + i)) * sc, SMOKE, CRUST, 0.42f * out * fade, 7);
        }
        for (int i = 0; i < 10; i++) {                     // flame tongues just inside the wave
            double a = (2 * Math.PI / 10) * i + age * 0.11;
            // Tongues sit at 93% of the edge, just inside the rings, and each gets a distinct
            // phase from age + i.
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * edge * 0.93, at.y + 0.05,
                    at.z + Math.sin(a) * edge * 0.93, (0.55f + 0.2f * (float) Math.sin(age * 2f + i)) * sc, 0.2f * sc,
                    CORE, GLOW, 0.65f * out * fade, age + i);
        }
    }

    // VOLCANIC defensive: a shell of magma plates closing in around the caster that bursts outward
    // into shards and a ring late in the effect.
    private static void pkVolcGlass(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.AURA, b, cam, L, U, at, yaw, sc, p, fade, age, "volc_glass");
        final int GLOW = 0xFFD84A, CORE = 0xFF6A18, CRUST = 0x1A1016;
        float g = ease(p);
        double cy = at.y + 1.0 * sc;
        // The burst threshold is checked on raw p, not the eased g, so the burst always takes the
        // last 34% of the timeline.
        boolean bursting = p > 0.66f;                      // shell bursts near the end
        float burst = bursting ? (p - 0.66f) / 0.34f : 0f;
        // The shell closes from 1.75 to 1.75 - 0.85 * g(0.66) before bursting, then restarts at
        // 0.95 and grows by up to 2.6. Any jump at the switch depends on ease().
        double shell = bursting ? (0.95 + burst * 2.6) * sc : (1.75 - g * 0.85) * sc;
        float plateAlpha = bursting ? (1f - burst) : 1f;
        for (int i = 0; i < 8; i++) {                      // shell plates circling the caster
            double a = (2 * Math.PI / 8) * i + age * 0.06, tilt = Math.sin(i * 1.7) * 0.45;
            Vec3 base = new Vec3(at.x + Math.cos(a) * shell, cy + tilt * sc - 0.35 * sc, at.z + Math.sin(a) * shell);
            Vec3 tip = new Vec3(at.x + Math.cos(a) * shell * 1.02, cy + tilt * sc + 0.62 * sc, at.z + Math.sin(a) * shell * 1.02);
            FxGeometry.spike(b, cam, L, U, base, tip, 0.3f * sc, CRUST, CORE, 0.88f * plateAlpha * fade);
            // Before the burst the plate edges brighten with g. During the burst they stay at full
            // brightness and fade only through plateAlpha.
            FxGeometry.segment(b, cam, L, U, base, tip, 0.055f * sc, CORE, (bursting ? 1f : 0.45f + 0.55f * g) * plateAlpha * fade);
        }
        // The spark grows with g, then shrinks back to base size as the burst runs.
        FxGeometry.spark(b, cam, L, U, at.x, cy, at.z, (0.34f + 0.3f * (bursting ? 1f - burst : g)) * sc, GLOW, CORE,
                0.72f * plateAlpha * fade);
        if (bursting) { // shards and a ground ring as the shell bursts
            for (int i = 0; i < 14; i++) {
                // The fixed +0.3 offset and 14 even angles place the shards off the 8 plate
                // directions.
                double a = (2 * Math.PI / 14) * i + 0.3, d = shell * (1.0 + burst * 0.55);
                double sy = cy + Math.sin(i * 2.3) * 0.55 * sc - burst * 0.35 * sc;
                FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * d, sy, at.z + Math.sin(a) * d,
                        0.15f * (1f - burst * 0.4f) * sc, CRUST, 0xFFB347, 0.9f * (1f - burst) * fade);
            }
            FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, (float) (shell * 1.1), 0.16f * sc, 0xFFB347,
                    0.7f * (1f - burst) * fade, 40);
        }
    }

    // VOLCANIC vent: glowing fissures spreading along the ground, flame tongues with rising embers,
    // a ground ring and a turning glyph, all fading out near the end.
    private static void pkVolcVent(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.TRAIL, b, cam, L, U, at, yaw, sc, p, fade, age, "volc_vent");
        final int GLOW = 0xFFD84A, CORE = 0xFF6A18;
        float g = ease(p);
        // Hold stays at 1 until p = 0.7, then falls linearly to 0 at p = 1. Example: p = 0.85
        // gives 0.5. Every vent element scales by it.
        float hold = 1f - Math.max(0f, (p - 0.7f) / 0.3f);
        for (int i = 0; i < 6; i++) {                      // fissures radiating along the ground
            double a = (Math.PI / 3.0) * i + 0.4, len = (0.6 + g * 2.5) * sc;
            Vec3 inner = new Vec3(at.x + Math.cos(a) * 0.35 * sc, at.y + 0.04, at.z + Math.sin(a) * 0.35 * sc);
            Vec3 outer = new Vec3(at.x + Math.cos(a) * len, at.y + 0.04, at.z + Math.sin(a) * len);
            FxGeometry.segment(b, cam, L, U, inner, outer, 0.13f * sc, CORE, 0.9f * hold * fade);
            FxGeometry.segment(b, cam, L, U, inner, outer, 0.05f * sc, GLOW, 0.75f * hold * fade);
        }
        for (int i = 0; i < 6; i++) { // tall flame tongues with embers rising above them
            double a = (Math.PI / 3.0) * i + 0.4, d = (1.1 + 0.5 * Math.sin(age * 0.6 + i)) * sc;
            double bx = at.x + Math.cos(a) * d, bz = at.z + Math.sin(a) * d;
            FxGeometry.flameTongue(b, cam, L, U, bx, at.y + 0.06, bz,
                    (1.15f + 0.45f * (float) Math.sin(age * 1.6 + i * 1.3)) * sc, 0.24f * sc, CORE, 0xFFB347,
                    0.7f * hold * fade, age * 1.4f + i);
            for (int m = 0; m < 2; m++) { // embers climb, shrink and fade
                // Each ember climbs on a 0..1 cycle, offset by tongue and by a half period per
                // pair, so two embers per tongue are always staggered. Size and alpha shrink to
                // zero at the top, which hides the wrap back to the base.
                double climb = ((age * 0.10 + i * 0.19 + m * 0.5) % 1.0);
                FxGeometry.spark(b, cam, L, U, bx, at.y + climb * 2.6 * sc, bz, 0.085f * (1f - (float) climb) * sc,
                        0xFFB347, GLOW, 0.6f * (1f - (float) climb) * hold * fade);
            }
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.03, at.z, (0.8f + g * 2.5f) * sc, 0.11f * sc, 0xFFB347, 0.55f * hold * fade, 44);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.05, at.z, (0.55f + g * 1.1f) * sc, 6, 0.07f * sc, age * 0.22, GLOW,
                0.4f * hold * fade, false);
    }
}
