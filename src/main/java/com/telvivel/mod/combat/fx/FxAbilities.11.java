package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Random;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FxAbilities {

    /** Swarm of insects circling the target plus a widening ground ring. */
    private static void swarmNest(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                  Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int insects = 42;
        for (int i = 0; i < insects; i++) {
            // The orbit speed cycles through five values by i%5, so insects drift apart rather
            // than turning as one ring.
            double ang = age * (0.3 + i % 5 * 0.05) + i * (Math.PI * 2.0 / insects);
            // i*53 % 100 gives each insect a fixed, scattered fraction 0..0.99 that sets its orbit
            // radius; e.g. i=1 gives 0.53, i=2 gives 0.06.
            double r = (0.6 + i * 53 % 100 / 100.0 * (5.2 + g * 0.9)) * sc;
            double y = at.y + 0.9 * sc + Math.sin(age * 0.4 + i) * 0.8 * sc;
            FxGeometry.spark(b, c, L, U, at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r, 0.08f * sc, s.core(),
                    s.glow(), 0.7f * fade);
        }
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (0.7f + g * 5.0f) * sc, 0.22f * sc, s.accent(),
                (0.45f - g * 0.25f) * fade, 48);
    }

    /** Ring of rising pillars with a halo and an expanding ground ring. */
    private static void bastion(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int pillars = 12;
        // Pillar height saturates at g=2/3, reaching full 3*sc before the ring stops widening.
        float ph = Math.min(1.0f, g * 1.5f);
        for (int i = 0; i < pillars; i++) {
            double ang = i * (Math.PI * 2.0 / pillars);
            double r = (4.5 + g * 6.0) * sc;
            double h = (1.0 + ph * 2.0) * sc;
            Vec3 base = new Vec3(at.x + Math.cos(ang) * r, at.y - 0.2, at.z + Math.sin(ang) * r);
            FxGeometry.spike(b, c, L, U, base, base.add(0.0, h, 0.0), 0.36f * sc, s.core(), s.glow(), 0.7f * fade);
        }
        FxGeometry.ring(b, c, at.x, at.y + (1.8f + g * 0.7f) * sc, at.z, (3.0f + g * 2.6f) * sc, 0.2f * sc, s.glow(),
                (0.4f - g * 0.2f) * fade, 44);
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (1.0f + g * 8.5f) * sc, 0.26f * sc, s.accent(),
                (0.5f - g * 0.3f) * fade, 52);
    }

    /** Shards spiralling outward from the center, fading as they travel. */
    private static void magnetize(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                  Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int shards = 30;
        for (int i = 0; i < shards; i++) {
            // Each shard travels the radius on a repeating 0..1 cycle; the 0.07 offset staggers
            // the 30 shards along it, and alpha falls as t grows so shards fade as they reach the
            // edge.
            float t = (float) ((age * 0.05f + i * 0.07f) % 1.0);
            double ang = age * 0.3 + i * (Math.PI * 2.0 / shards) + t * 4.0;
            double r = t * (7.0 + g * 1.2) * sc;
            double y = at.y + 0.6 * sc + Math.sin(age * 0.2 + i) * 0.35 * sc;
            FxGeometry.spark(b, c, L, U, at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r, 0.12f * sc, s.core(),
                    s.glow(), (0.4f + (1.0f - t) * 0.4f) * fade);
        }
        FxGeometry.ring(b, c, at.x, at.y + 0.6 * sc, at.z, (3.0f + g * 2.6f) * sc, 0.15f * sc, s.glow(), 0.5f * fade,
                48);
        // Ground ring grows from 1.0*sc to 9.5*sc while its alpha falls from 0.5 to 0.2 of fade,
        // so the widest ring is also the faintest.
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (1.0f + g * 8.5f) * sc, 0.24f * sc, s.accent(),
                (0.5f - g * 0.3f) * fade, 52);
    }

    /** Rings contract onto a growing core, then burst outward for the last 30% of progress. */
    private static void eclipse(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                Vec3 at, float sc, float p, float fade, float age) {
        double cy = at.y + 1.4 * sc;
        // 0.7 splits the effect into a contraction phase and a burst phase; gp and bp below each
        // rescale their phase to 0..1.
        if (p < 0.7f) {
            float gp = p / 0.7f;
            for (int i = 0; i < 4; i++) {
                // Rings shrink from 2.6*sc to 0.6*sc as gp goes 0..1, and each inner ring is 12%
                // smaller than the last, so at gp=0 the four radii are 2.6, 2.288, 1.976 and 1.664
                // times sc.
                float r = (float) ((2.6 - gp * 2.0) * sc * (1.0 - i * 0.12));
                FxGeometry.ring(b, c, at.x, cy, at.z, r, 0.14f * sc, s.core(), 0.6f * fade, 40);
            }
            FxGeometry.spark(b, c, L, U, at.x, cy, at.z, (0.3f + gp * 0.9f) * sc, s.accent(), s.glow(), 0.8f * fade);
        } else {
            // bp reaches 1 exactly at p=1, driving alpha (1-bp) to zero, so the burst has fully
            // faded by the end of progress.
            float bp = (p - 0.7f) / 0.3f;
            FxGeometry.ring(b, c, at.x, cy, at.z, (0.5f + bp * 6.0f) * sc, 0.4f * sc * (1.0f - bp * 0.5f), s.glow(),
                    (1.0f - bp) * fade, 48);
            FxGeometry.spark(b, c, L, U, at.x, cy, at.z, (1.2f - bp * 0.8f) * sc, s.core(), s.accent(),
                    (1.0f - bp) * fade);
        }
    }

    /** Spinning blades and rising souls while charging, then a radial slash burst. */
    private static void reaping(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        double cy = at.y + 1.2 * sc;
        // Same 0.7 split as eclipse: blades and souls while charging, slashes only in the last
        // 30%.
        if (p < 0.7f) {
            for (int i = 0; i < 3; i++) {
                double a = age * 0.3 + i * (Math.PI * 2.0 / 3);
                Vec3 c1 = new Vec3(at.x + Math.cos(a) * 1.4 * sc, cy, at.z + Math.sin(a) * 1.4 * sc);
                Vec3 c2 = new Vec3(at.x + Math.cos(a + 0.6) * 1.4 * sc, cy + 0.8 * sc,
                        at.z + Math.sin(a + 0.6) * 1.4 * sc);
                FxGeometry.segment(b, c, L, U, c1, c2, 0.08f * sc, s.glow(), 0.6f * fade);
            }
            for (int i = 0; i < 6; i++) {
                // Offsets of 0.16 stagger the six souls along the 0..1 rise cycle; each drifts
                // inward as it climbs (radius (1-t)*sc) and fades from 0.7 to 0.2.
                float t = (float) ((age * 0.05f + i * 0.16f) % 1.0);
                double a = i * (Math.PI / 3);
                FxGeometry.spark(b, c, L, U, at.x + Math.cos(a) * (1.0 - t) * sc, at.y + t * 2.0 * sc,
                        at.z + Math.sin(a) * (1.0 - t) * sc, 0.1f * sc, s.core(), s.glow(), (0.7f - t * 0.5f) * fade);
            }
        } else {
            float bp = (p - 0.7f) / 0.3f;
            for (int i = 0; i < 10; i++) {
                double a = i * (Math.PI / 5);
                double r = bp * (4.0 + g) * sc;
                // sin(bp*3.14) arcs the slash tips up and back down over the burst, peaking 0.5*sc
                // above centre at bp=0.5.
                Vec3 to = new Vec3(at.x + Math.cos(a) * r, cy + Math.sin(bp * 3.14) * 0.5 * sc, at.z + Math.sin(a) * r);
                FxGeometry.segment(b, c, L, U, new Vec3(at.x, cy, at.z), to, 0.06f * sc, s.core(), (1.0f - bp) * fade);
            }
            FxGeometry.ring(b, c, at.x, cy, at.z, (0.5f + bp * 5.0f) * sc, 0.3f * sc, s.glow(), (1.0f - bp) * fade,
                    44);
        }
    }

    /** Alternating punches in front of the caster with a spinning impact mark. */
    private static void comboFists(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Forward is (-sin yaw, cos yaw) and the lateral axis (cos yaw, sin yaw) is perpendicular
        // to it, so offsets along l move sideways relative to facing.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        for (int i = 0; i < 2; i++) {
            // Offsetting the second fist by PI puts it half a cycle behind, so the punches
            // alternate.
            double phase = age * 0.7 + i * Math.PI;
            // Negative half of the sine is clamped to 0, so each fist rests at 0.8*sc reach for
            // half a cycle and extends up to 2.3*sc in the other.
            float punch = (float) Math.max(0.0, Math.sin(phase));
            double side = (i == 0 ? 0.35 : -0.35) * sc;
            double reach = (0.8 + punch * 1.5) * sc;
            double hx = at.x + fx * reach + lx * side;
            double hz = at.z + fz * reach + lz * side;
            FxGeometry.spark(b, c, L, U, hx, cy, hz, (0.16f + punch * 0.16f) * sc, s.core(), s.glow(),
                    (0.45f + punch * 0.45f) * fade);
            Vec3 back = new Vec3(at.x + fx * 0.4 * sc + lx * side, cy, at.z + fz * 0.4 * sc + lz * side);
            FxGeometry.segment(b, c, L, U, back, new Vec3(hx, cy, hz), 0.07f * sc, s.glow(), 0.4f * punch * fade);
        }
        double px = at.x + fx * 2.0 * sc, pz = at.z + fz * 2.0 * sc;
        for (int i = 0; i < 3; i++) {
            // Phase steps of 2.1 rad spread the three crossed strokes roughly a third of a turn
            // apart.
            double a = age * 0.5 + i * 2.1;
            double ca = Math.cos(a) * 0.55 * sc;
            double sa = Math.sin(a) * 0.55 * sc;
            Vec3 p1 = new Vec3(px + lx * ca, cy + sa, pz + lz * ca);
            Vec3 p2 = new Vec3(px - lx * ca, cy - sa, pz - lz * ca);
            FxGeometry.segment(b, c, L, U, p1, p2, 0.06f * sc, s.accent(), 0.5f * fade);
        }
    }

    /** Three claw marks raking back and forth in front of the caster. */
    private static void clawRake(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        double px = at.x + fx * 2.0 * sc, pz = at.z + fz * 2.0 * sc;
        // Triangle wave 0..1..0 driving the swipe.
        float swipe = (float) (age * 0.6 % 2.0);
        float t = swipe > 1.0f ? 2.0f - swipe : swipe;
        for (int i = 0; i < 3; i++) {
            // Offsets of -0.35, 0 and 0.35 times sc space the three claws evenly about the centre
            // line.
            double off = (i - 1) * 0.35 * sc;
            Vec3 top = new Vec3(px + lx * (off + 0.5 * sc), cy + 0.7 * sc - t * 0.2 * sc, pz + lz * (off + 0.5 * sc));
            Vec3 bot = new Vec3(px + lx * (off - 0.5 * sc) - fx * 0.2 * sc, cy - 0.7 * sc - t * 0.2 * sc,
                    pz + lz * (off - 0.5 * sc) - fz * 0.2 * sc);
            FxGeometry.segment(b, c, L, U, top, bot, 0.07f * sc, s.glow(), (0.4f + t * 0.4f) * fade);
        }
        FxGeometry.spark(b, c, L, U, px, cy, pz, (0.25f + t * 0.2f) * sc, s.accent(), s.glow(),
                (0.4f + t * 0.4f) * fade);
    }

    /** Rising alternating slashes ahead of the caster with a lifting ring. */
    private static void aerialSlash(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double px = at.x + fx * 1.8 * sc, pz = at.z + fz * 1.8 * sc;
        int slashes = 4;
        for (int i = 0; i < slashes; i++) {
            // Quarter-cycle offsets keep the four slashes evenly spread through their climb so one
            // is always near each height.
            float ph = (float) ((age * 0.09f + i * 0.25f) % 1.0);
            double y0 = at.y + 0.3 * sc + ph * 1.8 * sc;
            // Sign alternates by index so neighbouring slashes lean to opposite sides; sin(ph*PI)
            // is zero at both ends of the climb.
            double side = Math.sin(ph * Math.PI) * 0.7 * sc * (i % 2 == 0 ? 1 : -1);
            Vec3 a1 = new Vec3(px + lx * side - fx * 0.3 * sc, y0, pz + lz * side - fz * 0.3 * sc);
            Vec3 a2 = new Vec3(px + lx * (side * 0.3) + fx * 0.4 * sc, y0 + 0.5 * sc,
                    pz + lz * (side * 0.3) + fz * 0.4 * sc);
            FxGeometry.segment(b, c, L, U, a1, a2, 0.06f * sc, s.glow(), (0.7f - ph * 0.5f) * fade);
            FxGeometry.spark(b, c, L, U, a2.x, a2.y, a2.z, 0.12f * sc, s.core(), s.glow(), (0.6f - ph * 0.4f) * fade);
        }
        float g = ease(p);
        FxGeometry.ring(b, c, px, at.y + 0.4 * sc + g * 1.0 * sc, pz, (0.4f + g * 0.5f) * sc, 0.14f * sc, s.accent(),
                (0.5f - g * 0.3f) * fade, 32);
    }

    /** Circling ice spikes with snowflakes falling in a counter-rotating spiral. */
    private static void blizzard(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                 Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int shards = 16;
        for (int i = 0; i < shards; i++) {
            double ang = age * 0.12 + i * (Math.PI * 2.0 / shards);
            double r = (3.0 + g * 4.4) * sc;
            double h = (0.7 + i % 3 * 0.45) * sc;
            Vec3 base = new Vec3(at.x + Math.cos(ang) * r, at.y + 0.05, at.z + Math.sin(ang) * r);
            Vec3 tip = base.add(0.0, h, 0.0);
            FxGeometry.spike(b, c, L, U, base, tip, 0.14f * sc, s.glow(), s.core(), 0.7f * fade);
        }
        int flakes = 34;
        for (int i = 0; i < flakes; i++) {
            // Flakes fall from 2.6*sc to the ground on a repeating cycle while the negative angle
            // turns them opposite to the spikes.
            float t = (float) ((age * 0.04f + i * 0.083f) % 1.0);
            double ang = -age * 0.2 + i * (Math.PI * 2.0 / flakes);
            // Same scatter trick as the insects with multiplier 37: e.g. i=1 gives 0.37, i=3 gives
            // 0.11 of the radius span.
            double r = (0.6 + i * 37 % 100 / 100.0 * (5.2 + g * 0.8)) * sc;
            double y = at.y + (2.6 - t * 2.6) * sc;
            FxGeometry.spark(b, c, L, U, at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r, 0.11f * sc, s.core(),
                    s.glow(), (0.7f - t * 0.4f) * fade);
        }
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (1.0f + g * 6.5f) * sc, 0.24f * sc, s.accent(),
                (0.55f - g * 0.3f) * fade, 52);
    }

    /** A large star overhead with small stars drifting down around the target. */
    private static void faeBlessing(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        FxGeometry.starBurst(b, c, L, U, at.x, at.y + 2.2 * sc, at.z, (0.5f + g * 0.9f) * sc, (0.2f + g * 0.35f) * sc,
                5, s.glow(), s.core(), 0.85f * fade, age * 0.05f);
        int stars = 12;
        for (int i = 0; i < stars; i++) {
            // Stars drop from 2.4*sc to the ground on a repeating cycle, fading from 0.85 to 0.3;
            // the 0.137 offset staggers them.
            float t = (float) ((age * 0.05f + i * 0.137f) % 1.0);
            double ang = i * (Math.PI * 2.0 / stars) + age * 0.06;
            double r = (0.6 + i % 3 * 0.5) * sc;
            double y = at.y + (2.4 - t * 2.4) * sc;
            FxGeometry.starBurst(b, c, L, U, at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r, 0.16f * sc,
                    0.07f * sc, 4, s.accent(), s.glow(), (0.85f - t * 0.55f) * fade, age * 0.2f + i);
        }
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (0.4f + g * 2.2f) * sc, 0.22f * sc, s.glow(),
                (0.5f - g * 0.3f) * fade, 40);
    }

    /** Central glyph with pulsing tethers ending in small glyphs, plus orbiting motes. */
    private static void empathicBond(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                     Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        double cy = at.y + 1.3 * sc;
        FxGeometry.glyph(b, c, at.x, cy, at.z, (0.8f + g * 0.5f) * sc, 6, 0.1f * sc, age * 0.04, s.glow(),
                0.8f * fade, true);
        int tethers = 6;
        // pulse runs 0..1 and drives tether length and alpha together, so tethers brighten as they
        // stretch.
        float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.3);
        for (int i = 0; i < tethers; i++) {
            double ang = age * 0.05 + i * (Math.PI * 2.0 / tethers);
            double reach = (1.0 + g * (2.4 + pulse * 0.6)) * sc;
            Vec3 from = new Vec3(at.x + Math.cos(ang) * 0.4 * sc, cy, at.z + Math.sin(ang) * 0.4 * sc);
            Vec3 to = new Vec3(at.x + Math.cos(ang) * reach, cy, at.z + Math.sin(ang) * reach);
            FxGeometry.segment(b, c, L, U, from, to, 0.05f * sc, s.core(), (0.6f * pulse + 0.2f) * fade);
            FxGeometry.glyph(b, c, to.x, to.y, to.z, 0.22f * sc, 3, 0.06f * sc, -age * 0.1 + i, s.accent(),
                    0.7f * fade, false);
        }
        for (int i = 0; i < 5; i++) {
            double a = -age * 0.2 + i * (Math.PI * 2.0 / 5);
            // Mote heights add 0.2 plus 0.12 per index without sc, so the stack keeps the same
            // spacing at any scale.
            FxGeometry.spark(b, c, L, U, at.x + Math.cos(a) * 0.5 * sc, cy + 0.2 + i * 0.12,
                    at.z + Math.sin(a) * 0.5 * sc, 0.13f * sc, s.core(), s.glow(), 0.7f * fade);
        }
    }

    /** Staggered shout rings with a crown of spikes leaning inward. */
    private static void rallyingCry(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // Three rings one third apart in the 0..1 cycle; each expands and fades as phase
            // grows, wrapping back to small and bright.
            float phase = (g + i * 0.33f) % 1.0f;
            float r = (0.3f + phase * 3.0f) * sc;
            FxGeometry.ring(b, c, at.x, at.y + 0.9 * sc, at.z, r, 0.16f * sc, s.glow(), (0.8f - phase * 0.7f) * fade,
                    36);
        }
        int beams = 8;
        for (int i = 0; i < beams; i++) {
            double ang = i * (Math.PI * 2.0 / beams) + age * 0.02;
            double r = 0.9 * sc;
            Vec3 baseP = new Vec3(at.x + Math.cos(ang) * r, at.y + 0.2, at.z + Math.sin(ang) * r);
            // Tip sits at half the base radius, which leans each spike inward toward the target.
            Vec3 tipP = new Vec3(at.x + Math.cos(ang) * r * 0.5, at.y + (1.6f + g * 0.8f) * sc,
                    at.z + Math.sin(ang) * r * 0.5);
            FxGeometry.spike(b, c, L, U, baseP, tipP, 0.1f * sc, s.core(), s.accent(), 0.7f * fade);
        }
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (0.4f + g * 1.6f) * sc, 0.25f * sc, s.accent(),
                (0.6f - g * 0.35f) * fade, 40);
    }

    /** Charging lightning: bolts reaching skyward, a growing core and a tightening ground ring. */
    private static void windup(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                               Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // Seed changes a few times per tick unit so the bolts flicker.
        long seed = (long) (age * 3.0f) * 4211L;
        for (int i = 0; i < 4; i++) {
            double a = age * 0.25 + i * (Math.PI / 2);
            Vec3 base = at.add(Math.cos(a) * 0.6 * sc, 0.4 * sc, Math.sin(a) * 0.6 * sc);
            Vec3 sky = at.add(Math.cos(a) * 1.4 * sc, (3.5f + g * 2.0f) * sc, Math.sin(a) * 1.4 * sc);
            // Each of the four bolts gets its own seed offset so they do not share one jagged
            // shape.
            FxGeometry.bolt(b, c, L, U, base, sky, seed + i * 19, 0.05f * sc, s.accent(), 0.85f * fade, 6);
        }
        FxGeometry.spark(b, c, L, U, at.x, at.y + (1.5f + g * 1.5f) * sc, at.z, (0.5f + g * 1.2f) * sc, s.glow(),
                s.accent(), 0.9f * fade);
        float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.8);
        // Ring tightens from 2.4*sc to 1.2*sc as g grows, and the pulse adds a 0.8..1.0 breathing
        // factor on top.
        FxGeometry.ring(b, c, at.x, at.y + 0.06, at.z, (2.4f - g * 1.2f) * sc * (0.8f + pulse * 0.2f), 0.35f * sc,
                s.core(), 0.6f * fade, 36);
        for (int i = 0; i < 6; i++) {
            double a = -age * 0.3 + i * (Math.PI / 3);
            double r = (2.0 - g * 1.4) * sc;
            FxGeometry.spark(b, c, L, U, at.x + Math.cos(a) * r, at.y + 0.8 + i * 0.15, at.z + Math.sin(a) * r,
                    0.16f * sc, s.core(), s.glow(), 0.7f * fade);
        }
    }

    /** Lightning strikes at pseudo-random spots around the target, each with an impact ring. */
    private static void thunderfall(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        // Truncating age*3 keeps the seed, and so every strike position, fixed for a third of an
        // age unit; a new Random is built each call so the same age always gives the same strikes
        // across frames.
        long seed = (long) (age * 3.0f) * 6971L;
        Random r = new Random(seed);
        int strikes = 6;
        float g = ease(p);
        for (int i = 0; i < strikes; i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            // Radius scales with g, so at p=0 every strike lands on the target's own x/z and the
            // spread only opens as the effect eases in; at g=1 strikes fall 1.5..5.0*sc out.
            double rad = (1.5 + r.nextDouble() * 3.5) * sc * g;
            double x = at.x + Math.cos(a) * rad;
            double z = at.z + Math.sin(a) * rad;
            Vec3 top = new Vec3(x, at.y + 6.5 * sc, z);
            Vec3 ground = new Vec3(x, at.y + 0.1, z);
            // Bolt seed is offset per strike so each bolt's jitter differs while staying stable
            // for the same quantized age.
            FxGeometry.bolt(b, c, L, U, top, ground, seed + i * 47, 0.09f * sc, s.core(), 0.95f * fade, 8);
            // Unlike the other sizes, 0.3 is not multiplied by sc, so at sc=2 and g=1 the radius
            // is 0.3+1.8=2.1 rather than 2.4.
            FxGeometry.ring(b, c, x, at.y + 0.06, z, 0.3f + g * 0.9f * sc, 0.25f * sc, s.accent(), 0.7f * fade, 20);
        }
    }
}
