package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FxAbilities {

    /** A tilted guard bar ahead of you, circled by a few sparks. */
    private static void ironStrike(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                           Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Forward and left are unit vectors at right angles (their dot product is zero), so every
        // offset built from them is in blocks times sc, whatever the yaw.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);                 // forward
        double lx = Math.cos(yaw), lz = Math.sin(yaw);                  // left
        double cy = at.y + 1.1 * sc;
        // The bar is centred 1.7*sc ahead at 1.1*sc height. Its two ends sit ±0.9*sc to the side
        // and ±0.4*sc up and down, which gives the tilt.
        double px = at.x + fx * 1.7 * sc, pz = at.z + fz * 1.7 * sc;
        FxGeometry.segment(b, cam, L, U,
            new Vec3(px + lx * .9 * sc, cy + .4 * sc, pz + lz * .9 * sc),
            new Vec3(px - lx * .9 * sc, cy - .4 * sc, pz - lz * .9 * sc), 0.12f * sc, s.glow(), .85f * fade);
        for (int i = 0; i < 5; i++) {
            // Five sparks 1.3 rad apart turn together at 0.5 rad per unit of age. They trace a
            // 0.4*sc by 0.3*sc ellipse that varies only x and y, so it does not turn with yaw.
            double a = age * .5 + i * 1.3;
            FxGeometry.spark(b, cam, L, U, px + Math.cos(a) * .4 * sc, cy + Math.sin(a) * .3 * sc, pz, .08f * sc, s.accent(), s.core(), .6f * fade);
        }
    }

    /** A short streak with a bright head travelling out along your aim. */
    private static void rivetShot(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                          Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float travel = ease(p);
        double cy = at.y + 1.2 * sc;
        // Head distance runs from 0.5*sc at travel 0 to 6.0*sc at travel 1.
        double dist = (0.5 + travel * 5.5) * sc;                        // rides along your aim
        Vec3 head = new Vec3(at.x + fx * dist, cy, at.z + fz * dist);
        // The tail trails 0.9*sc behind the head, so at travel 0 it starts 0.4*sc behind the
        // origin.
        FxGeometry.segment(b, cam, L, U, new Vec3(at.x + fx * (dist - 0.9 * sc), cy, at.z + fz * (dist - 0.9 * sc)), head, 0.10f * sc, s.glow(), .7f * fade);
        FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z, .18f * sc, s.core(), s.accent(), .85f * fade);
    }

    /** Three stacked guard bars ahead of you plus a slowly widening ring. */
    private static void polishedGuard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        float g = ease(p);
        double cy = at.y + 1.0 * sc;
        double px = at.x + fx * 0.9 * sc, pz = at.z + fz * 0.9 * sc;
        // With i = -1, 0 and 1 the bars stack 0.4*sc apart. The middle bar gets alpha 0.7 and the
        // outer two get 0.5.
        for (int i = -1; i <= 1; i++)
            FxGeometry.segment(b, cam, L, U, new Vec3(px + lx * .6 * sc, cy + i * .4 * sc, pz + lz * .6 * sc), new Vec3(px - lx * .6 * sc, cy + i * .4 * sc, pz - lz * .6 * sc), 0.08f * sc, s.glow(), (.7f - Math.abs(i) * .2f) * fade);
        FxGeometry.ring(b, cam, at.x, cy, at.z, (0.7f + g * .2f) * sc, .10f * sc, s.accent(), .5f * fade, 32);
    }

    /**
     * A stack of three forward shafts sliding back as the effect progresses, plus a spark at the point.
     */
    private static void pistonLunge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // The offsets are -0.3, 0 and +0.3 times sc, spreading the three shafts sideways.
            double off = (i - 1) * 0.30 * sc;
            // The shaft bases slide back by g*1.5*sc. Each shaft is 1.0*sc long, so at g = 0 the
            // tips are 1.0*sc ahead and at g = 1 they end 0.5*sc behind.
            Vec3 a = new Vec3(at.x + lx * off - fx * g * 1.5 * sc, at.y + 1.0 * sc, at.z + lz * off - fz * g * 1.5 * sc);
            FxGeometry.segment(b, cam, L, U, a, a.add(fx * 1.0 * sc, 0, fz * 1.0 * sc), 0.08f * sc, s.glow(), .8f * fade);
        }
        // The spark stays fixed 1.5*sc ahead, so the shafts pull away from it as g grows.
        FxGeometry.spark(b, cam, L, U, at.x + fx * 1.5 * sc, at.y + 1.0 * sc, at.z + fz * 1.5 * sc, .2f * sc, s.core(), s.accent(), .7f * fade);
    }

    /** Sparks spiralling upward around you plus a pulsing ring. */
    private static void perfectAlloy(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int i = 0; i < 12; i++) {
            // Twelve sparks are spaced PI/6 (30°) apart, one full circle.
            double a = age * .12 + i * (Math.PI / 6);
            // For non-negative age, % 1.0 wraps t into [0, 1), so each spark climbs and restarts.
            // The 0.09 step staggers the sparks along the climb.
            float t = (float) ((age * .05f + i * .09f) % 1.0);
            // As t goes from 0 to 1, the radius narrows from 0.8*sc to 0.5*sc, the height rises
            // from 0.3*sc to 2.1*sc and alpha drops from 0.7 to 0.2.
            double r = (0.8 - t * 0.3) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 1.8 * sc, at.z + Math.sin(a) * r, 0.09f * sc, s.core(), s.accent(), (0.7f - t * 0.5f) * fade);
        }
        // The ring radius swings between 0.68*sc and 0.92*sc.
        FxGeometry.ring(b, cam, at.x, at.y + 1.0 * sc, at.z, (0.8f + 0.12f * (float) Math.sin(age * .25)) * sc, 0.10f * sc, s.glow(), .5f * fade, 32);
    }

    /** A curved slash arc ahead of you with a row of sparks beneath it. */
    private static void shadowSlash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        double px = at.x + fx * 1.6 * sc, pz = at.z + fz * 1.6 * sc;
        // A null prev skips the first point, so seven points make six segments.
        Vec3 prev = null;
        for (int i = -3; i <= 3; i++) {
            double t = i / 3.0;
            // t runs from -1 to 1 in thirds. Height follows 0.5 - 0.7t², so the arc peaks at
            // 0.5*sc in the middle and dips to -0.2*sc at both ends, which are ±1.3*sc to the
            // side.
            Vec3 cur = new Vec3(px + lx * t * 1.3 * sc, cy + (0.5 - t * t * .7) * sc, pz + lz * t * 1.3 * sc);
            if (prev != null) FxGeometry.segment(b, cam, L, U, prev, cur, 0.11f * sc, s.core(), .85f * fade);
            prev = cur;
        }
        for (int i = 0; i < 4; i++) {
            double a = age * .4 + i * 1.5;
            // The four sparks sit at side offsets -0.6, -0.2, 0.2 and 0.6 times sc.
            FxGeometry.spark(b, cam, L, U, px + lx * (i - 1.5) * .4 * sc, cy - .2 * sc, pz + lz * (i - 1.5) * .4 * sc, .09f * sc, s.glow(), s.accent(), .5f * fade);
        }
    }

    /** Shadow tendrils circling you plus a ring at chest height. */
    private static void veilOfNight(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Shadow tendrils wreathe you, slowly turning.
        for (int i = 0; i < 7; i++) {
            // Seven tendrils are spaced 2π/7 apart on a 0.9*sc circle.
            double a = age * .12 + i * (Math.PI * 2 / 7);
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * .9 * sc, at.y + .3 * sc, at.z + Math.sin(a) * .9 * sc,
                (.8f + .2f * (float) Math.sin(age * .2 + i)) * sc, .5f, age * .2f + i, .07f * sc, s.core(), s.glow(), .6f * fade, 5);
        }
        FxGeometry.ring(b, cam, at.x, at.y + .9 * sc, at.z, .9f * sc, .12f * sc, s.accent(), .4f * fade, 32);
    }

    /** A line of fading tendrils trailing behind you. */
    private static void shadowstep(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                           Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);                                       // afterimage trails backward as you blink
        for (int i = 0; i < 5; i++) {
            // Offsets grow backward as 0, -0.5, -1.0, -1.5 and -2.0 times g*sc, so at p = 0 all
            // five overlap.
            double d = -(i * .5) * g * sc;
            // Farther tendrils are shorter, 0.9*sc down to 0.42*sc, and fainter, alpha 0.6 down to
            // 0.2.
            FxGeometry.tendril(b, cam, L, U, at.x + fx * d, at.y + .4 * sc, at.z + fz * d,
                (.9f - i * .12f) * sc, .5f, age * .3f + i, .06f * sc, s.core(), s.glow(), (.6f - i * .1f) * fade, 4);
        }
    }

    /** Sparks spiralling upward with a glyph hovering overhead. */
    private static void midnightReign(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int i = 0; i < 12; i++) {                           // sparks rise and fade
            double a = age * .1 + i * (Math.PI / 6);
            // The step of 0.1 spreads the twelve spark phases over a full climb plus 0.1. Sparks 0
            // and 10 differ by 1.0 and so share a height.
            float t = (float) ((age * .045f + i * .1f) % 1.0);
            double r = (0.8 - t * 0.3) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 2.0 * sc, at.z + Math.sin(a) * r, 0.09f * sc, s.core(), s.glow(), (0.6f - t * 0.4f) * fade);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 2.3 * sc, at.z, 0.5f * sc, 6, 0.08f * sc, age * .04, s.accent(), .6f * fade, false);
    }

    /** Sparks spiralling upward with a glyph hovering overhead. */
    private static void transcendence(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int i = 0; i < 10; i++) {                           // ascending sparks
            double a = age * .1 + i * (Math.PI / 5);
            // With ten sparks and a step of 0.1, each spark holds its own evenly spaced place in
            // the climb.
            float t = (float) ((age * .045f + i * .1f) % 1.0);
            double r = (0.8 - t * 0.3) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 2.2 * sc, at.z + Math.sin(a) * r, 0.09f * sc, s.core(), s.glow(), (0.6f - t * 0.4f) * fade);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 2.4 * sc, at.z, 0.5f * sc, 6, 0.07f * sc, age * .05, s.accent(), .6f * fade, true);
    }

    /** A fan of small spinning star bursts ahead of you. */
    private static void glitterStrike(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        double px = at.x + fx * 1.6 * sc, pz = at.z + fz * 1.6 * sc;
        for (int i = -2; i <= 2; i++) {
            // Five bursts sit 0.4*sc apart. The height 0.3 - 0.1|i| lifts the middle burst to
            // 0.3*sc and drops the ends to 0.1*sc.
            double sx = px + lx * i * 0.4 * sc, sz = pz + lz * i * 0.4 * sc;
            FxGeometry.starBurst(b, cam, L, U, sx, cy + (0.3 - Math.abs(i) * 0.1) * sc, sz,
                0.16f * sc, 0.06f * sc, 4, s.glow(), s.core(), 0.8f * fade, age * 0.2f + i);
        }
    }

    /** Sparks whirling upward around you along twisting spirals. */
    private static void flutterDance(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ease(p);
        for (int i = 0; i < 12; i++) {
            // The 0.083 step is about 1/12, so the twelve sparks spread over nearly one climb
            // cycle.
            float t = (float) ((age * .07f + i * .083f) % 1.0);
            // The t*5 term adds about 5 rad of twist over one climb, on top of the shared spin.
            double a = age * .5 + i * (Math.PI / 6) + t * 5;     // riding a twisting spiral
            double r = (0.8 - t * 0.4) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 2.0 * sc, at.z + Math.sin(a) * r, 0.09f * sc, s.glow(), s.core(), (0.7f - t * 0.4f) * fade);
        }
    }

    /** Sparks spiralling upward with a star burst overhead. */
    private static void lovesRuin(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                          Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int i = 0; i < 10; i++) {
            double a = age * .1 + i * (Math.PI / 5);
            float t = (float) ((age * .045f + i * .1f) % 1.0);
            double r = (0.8 - t * 0.3) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 2.2 * sc, at.z + Math.sin(a) * r, 0.09f * sc, s.accent(), s.glow(), (0.6f - t * 0.4f) * fade);
        }
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 2.3 * sc, at.z, 0.45f * sc, 0.15f * sc, 5, s.glow(), s.core(), 0.6f * fade, age * 0.06f);
    }

    /** Two fangs closing on a point ahead of you, with a few sparks around it. */
    private static void mandibleBite(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        double px = at.x + fx * 1.4 * sc, pz = at.z + fz * 1.4 * sc;
        for (int i = 0; i < 2; i++) {
            // s2 is +1 for one fang and -1 for the other, mirroring base positions to the side and
            // in height.
            double s2 = (i == 0 ? 1 : -1);
            Vec3 base = new Vec3(px + lx * .5 * sc * s2, cy + .3 * sc * s2, pz + lz * .5 * sc * s2);
            // Both fangs end on the same point, 1.4*sc ahead at 1.1*sc height.
            FxGeometry.spike(b, cam, L, U, base, new Vec3(px, cy, pz), 0.10f * sc, s.core(), s.glow(), .85f * fade);
        }
        for (int i = 0; i < 4; i++) {
            double a = age * .5 + i * 1.5;
            FxGeometry.spark(b, cam, L, U, px + Math.cos(a) * .3 * sc, cy + Math.sin(a) * .3 * sc, pz, .07f * sc, s.accent(), s.glow(), .5f * fade);
        }
    }

    /** A wobbling line of shrinking sparks behind you. */
    private static void skitter(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        for (int i = 0; i < 6; i++) {
            // The sparks run back from 0.3*sc to 2.05*sc, with size 0.10*sc to 0.05*sc and alpha
            // 0.6 to 0.2.
            double d = -(0.3 + i * 0.35) * sc;
            double side = Math.sin(age * .5 + i) * 0.2 * sc;
            FxGeometry.spark(b, cam, L, U, at.x + fx * d + lx * side, at.y + 0.5 * sc, at.z + fz * d + lz * side, (0.10f - i * 0.01f) * sc, s.core(), s.glow(), (0.6f - i * 0.08f) * fade);
        }
    }

    /** Sparks spiralling upward around a pulsing glyph at chest height. */
    private static void hiveAscendant(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int i = 0; i < 12; i++) {
            double a = age * .15 + i * (Math.PI / 6);
            float t = (float) ((age * .05f + i * .09f) % 1.0);
            double r = (0.7 - t * 0.2) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 1.8 * sc, at.z + Math.sin(a) * r, 0.08f * sc, s.core(), s.glow(), (0.6f - t * 0.4f) * fade);
        }
        // The glyph radius pulses between 0.7*sc and 0.9*sc.
        FxGeometry.glyph(b, cam, at.x, at.y + 1.0 * sc, at.z, (0.8f + 0.1f * (float) Math.sin(age * .2)) * sc, 6, 0.09f * sc, age * .05, s.accent(), .5f * fade, false);
    }

    /** A thin streak with a bright head travelling out along your aim. */
    private static void swiftThrow(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                           Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float travel = ease(p);
        double cy = at.y + 1.2 * sc;
        double dist = (0.5 + travel * 5.5) * sc;                 // rides along your aim
        Vec3 head = new Vec3(at.x + fx * dist, cy, at.z + fz * dist);
        // The tail is 1.0*sc behind the head, so at travel 0 it starts 0.5*sc behind the origin.
        FxGeometry.segment(b, cam, L, U, new Vec3(at.x + fx * (dist - 1.0 * sc), cy, at.z + fz * (dist - 1.0 * sc)), head, 0.08f * sc, s.glow(), .7f * fade);
        FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z, 0.16f * sc, s.core(), s.accent(), .85f * fade);
    }

    /** A series of fading dash streaks spreading out behind you. */
    private static void quickstep(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                          Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);                                       // dash streaks chase you back
        for (int i = 0; i < 5; i++) {
            // Streak 0 always runs from the origin to 0.7*sc ahead. The others move back 0.4*sc
            // per index, scaled by g.
            double d = -(i * 0.4) * g * sc;
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x + fx * d, at.y + 0.9 * sc, at.z + fz * d), new Vec3(at.x + fx * (d + 0.7 * sc), at.y + 0.9 * sc, at.z + fz * (d + 0.7 * sc)), 0.06f * sc, s.glow(), (.6f - i * 0.1f) * fade);
        }
    }

    /** A forward fan of five blades that snap out and pull back. */
    private static void flurry(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        int n = 5;
        for (int i = 0; i < n; i++) {
            // Spreads are -0.7, -0.35, 0, 0.35 and 0.7 rad around the forward direction.
            double spread = (i - (n - 1) / 2.0) * 0.35;
            // This rotates the forward vector toward the left vector by the spread. Because the
            // two are orthonormal, the result stays unit length.
            double ex = fx * Math.cos(spread) + lx * Math.sin(spread), ez = fz * Math.cos(spread) + lz * Math.sin(spread);
            // Clamping negative sine to 0 makes each blade rest at 1.0*sc for half its cycle. At
            // full extension it reaches 2.2*sc with alpha 0.8.
            float ext = (float) Math.max(0, Math.sin(age * 1.5 + i * 1.2)); // blades snap out and pull back
            Vec3 tip = new Vec3(at.x + ex * (1.0 + ext * 1.2) * sc, cy, at.z + ez * (1.0 + ext * 1.2) * sc);
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x, cy, at.z), tip, 0.06f * sc, s.core(), (0.4f + ext * 0.4f) * fade);
        }
    }

    /** A ring of thorn tendrils spreading outward, plus an expanding ground ring. */
    private static void brambles(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                         Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int vines = 16;
        for (int i = 0; i < vines; i++) {
            // The 0.3 rad sway keeps neighbours from crossing, since the spacing is about 0.39
            // rad.
            double ang = i * (Math.PI * 2 / vines) + 0.3 * Math.sin(age * .1 + i);
            // (i*41)%100 gives each vine a fixed scatter factor from 0.7 to 0.997; for example, i
            // = 1 gives 0.823. The base radius grows from 2.4*sc to 7.0*sc.
            double r = (2.4 + g * 4.6) * sc * (0.7 + 0.3 * ((i * 41) % 100 / 100.0));
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(ang) * r, at.y, at.z + Math.sin(ang) * r,
                (1.0f + g * 1.0f) * sc, .30f, age * .08f + i, .10f * sc, s.glow(), s.accent(), .7f * fade, 6);
        }
        // The y lift of 0.05 is not scaled by sc. The ring grows from 0.6*sc to 6.0*sc while alpha
        // falls from 0.5 to 0.2.
        FxGeometry.ring(b, cam, at.x, at.y + .05, at.z, (0.6f + g * 5.4f) * sc, .24f * sc, s.core(), (.5f - g * .3f) * fade, 48);
    }

    /** A bog pool with rising bubbles and two expanding ground rings. */
    private static void toxicBog(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                         Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int bubbles = 28;
        for (int i = 0; i < bubbles; i++) {
            // The bubbles cycle slowly, and the 0.10 step makes every tenth bubble share a phase.
            float t = (float) ((age * .03f + i * .10f) % 1.0);
            double ang = i * (Math.PI * 2 / bubbles) + age * .02;
            // (i*29)%100 gives each bubble a fixed radial spread; for example, i = 2 gives 0.58.
            // At g = 0 this puts it at (0.6 + 0.58*4.8)*sc, about 3.38*sc.
            double r = (0.6 + ((i * 29) % 100 / 100.0) * (4.8 + g * 0.9)) * sc;
            // Bubbles shrink as they rise, from 0.21*sc at the bottom to 0.14*sc at the top.
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(ang) * r, at.y + t * 1.4 * sc, at.z + Math.sin(ang) * r,
                (0.14f + (1 - t) * 0.07f) * sc, s.core(), s.glow(), (.6f - t * .4f) * fade);
        }
        // Both rings share a fixed, unscaled 0.04 lift. The outer ring reaches 6.2*sc and the
        // inner one reaches 4.1*sc at g = 1.
        FxGeometry.ring(b, cam, at.x, at.y + .04, at.z, (0.8f + g * 5.4f) * sc, .34f * sc, s.accent(), (.5f - g * .3f) * fade, 48);
        FxGeometry.ring(b, cam, at.x, at.y + .04, at.z, (0.5f + g * 3.6f) * sc, .24f * sc, s.glow(), (.4f - g * .2f) * fade, 44);
    }

}
