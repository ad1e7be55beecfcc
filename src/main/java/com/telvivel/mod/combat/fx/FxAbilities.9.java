package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Custom ability visuals. */
final class FxAbilities {

    /** Gigavolt Lance: a long straight piercing beam with a forked bolt. */
    private static void gigavoltLance(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        // Forward unit vector on the XZ plane for a yaw in radians: yaw 0 gives (0, 1), +Z; yaw
        // PI/2 gives (-1, 0). Scaled by k, every offset below is in blocks relative to this
        // heading.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float ext = ease(p);
        double y = at.y + 1.2 * k;
        // The seed only changes when t*4 crosses a whole number, so the bolt keeps one jagged
        // shape for four units of t and then jumps; with a seed per frame it would flicker every
        // frame.
        long seed = (long) (t * 4f) * 5501L;
        Vec3 from = new Vec3(at.x, y, at.z);
        // The beam length runs from 5k at p=0 to 10k at full ease, so it always starts at least
        // five blocks long.
        Vec3 to = new Vec3(at.x + fx * (5.0 + ext * 5.0) * k, y, at.z + fz * (5.0 + ext * 5.0) * k);
        // The wide glow segment goes first and the thin bolt is drawn over it along the same
        // from-to line.
        FxGeometry.segment(c, cam, r, u, from, to, 0.20f * k, s.glow(), 0.5f * fade);
        FxGeometry.bolt(c, cam, r, u, from, to, seed, 0.12f * k, s.core(), 0.95f * fade, 10);
        FxGeometry.spark(c, cam, r, u, to.x, to.y, to.z, 0.5f * k, s.accent(), s.glow(), 0.9f * fade);
    }

    /** Frost Jab: a sharp lance thrust outward. */
    private static void frostJab(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float ext = ease(p);
        double y = at.y + 1.1 * k;
        // The length grows from 1.0k to 2.2k as ease(p) goes from 0 to 1.
        double len = (1.0 + ext * 1.2) * k;
        Vec3 tip = new Vec3(at.x + fx * len, y, at.z + fz * len);
        FxGeometry.spike(c, cam, r, u, new Vec3(at.x, y, at.z), tip, 0.18f * k, s.core(), s.glow(), 0.85f * fade);
        for (int i = 0; i < 4; i++) {
            double a = t * 0.4 + i * 1.5;
            // The four sparks circle the tip in the vertical plane through x and y only; z stays
            // at tip.z, so the circle does not turn with yaw.
            FxGeometry.spark(c, cam, r, u, tip.x + Math.cos(a) * 0.25 * k, y + Math.sin(a) * 0.25 * k, tip.z, 0.08f * k, s.accent(), s.glow(), 0.5f * fade);
        }
    }

    /** Ice Shard: a shard fired forward. */
    private static void iceShardFx(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float ext = ease(p);
        double y = at.y + 1.2 * k;
        // The tip travels from 0.5k to 5.5k ahead; the shard is a fixed 0.8k long and trails
        // behind the tip.
        double len = (0.5 + ext * 5.0) * k;
        Vec3 tip = new Vec3(at.x + fx * len, y, at.z + fz * len);
        // At p=0, len - 0.8k is -0.3k, so the back of the shard starts slightly behind the user.
        Vec3 back = new Vec3(at.x + fx * (len - 0.8 * k), y, at.z + fz * (len - 0.8 * k));
        FxGeometry.spike(c, cam, r, u, back, tip, 0.12f * k, s.core(), s.glow(), 0.85f * fade);
        FxGeometry.spark(c, cam, r, u, tip.x, tip.y, tip.z, 0.14f * k, s.accent(), s.glow(), 0.7f * fade);
    }

    /** Crystal Slide: a line of rising crystals along the path. */
    private static void crystalSlide(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 6; i++) {
            // A negative distance puts the crystals behind the user: at -0.3k, -0.7k and so on
            // down to -2.3k for i=5.
            double dist = -(0.3 + i * 0.4) * k;
            Vec3 base = new Vec3(at.x + fx * dist, at.y, at.z + fz * dist);
            // Height drops from 0.5k to 0.25k and alpha from 0.7 to 0.3 over the six crystals, so
            // they taper away from the user.
            FxGeometry.spike(c, cam, r, u, base, base.add(0, (0.5 - i * 0.05) * k, 0), 0.12f * k, s.core(), s.glow(), (0.7f - i * 0.08f) * fade);
            FxGeometry.spark(c, cam, r, u, base.x, at.y + 0.6 * k, base.z, 0.07f * k, s.accent(), s.glow(), (0.5f - i * 0.06f) * fade);
        }
    }

    /** Vine Surge: a trail of whipping tendrils behind the user. */
    private static void vineSurge(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 5; i++) {
            // The same trailing spacing as the other trails: 0.3k to 1.9k behind. Each tendril
            // gets phase t*0.3+i so they do not whip in step.
            double dist = -(0.3 + i * 0.4) * k;
            FxGeometry.tendril(c, cam, r, u, at.x + fx * dist, at.y, at.z + fz * dist, (0.8f - i * 0.1f) * k, 0.5f, t * 0.3f + i, 0.08f * k, s.glow(), s.accent(), (0.7f - i * 0.1f) * fade, 5);
        }
    }

    /** Venom Strike: a quick slash in front with dripping sparks. */
    private static void venomStrike(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Right-hand unit vector, the forward vector turned a quarter turn: the dot product with
        // (fx, fz) is zero.
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        double y = at.y + 1.1 * k;
        double cx = at.x + fx * 1.6 * k, cz = at.z + fz * 1.6 * k;
        Vec3 prev = null;
        for (int i = -3; i <= 3; i++) {
            double t1 = i / 3.0;
            // t1 runs over -1..1 in seven steps. The arc sits 0.3k above y in the middle and drops
            // to -0.1k at both ends, a downward-opening curve 2.4k wide.
            Vec3 cur = new Vec3(cx + rx * t1 * 1.2 * k, y + (0.3 - t1 * t1 * 0.4) * k, cz + rz * t1 * 1.2 * k);
            // Six segments join the seven points; the first point only seeds prev.
            if (prev != null) FxGeometry.segment(c, cam, r, u, prev, cur, 0.09f * k, s.glow(), 0.8f * fade);
            prev = cur;
        }
        for (int i = 0; i < 4; i++) {
            // Each drip cycles 0..1 with a quarter-cycle stagger, so the four sparks fall 0.6k at
            // different moments and restart. For negative t the remainder is negative, and the
            // drips then rise instead of falling.
            float dr = (float) ((t * 0.06f + i * 0.25f) % 1.0);
            FxGeometry.spark(c, cam, r, u, cx + rx * (i - 2) * 0.4 * k, y - dr * 0.6 * k, cz + rz * (i - 2) * 0.4 * k, 0.08f * k, s.accent(), s.core(), (0.6f - dr * 0.4f) * fade);
        }
    }

    /** Pestilent Lunge: a low bobbing trail of sparks behind the user. */
    private static void pestilentLunge(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 6; i++) {
            double dist = -(0.3 + i * 0.4) * k;
            double y = at.y + 0.5 * k + Math.sin(t * 0.3 + i) * 0.2 * k;
            FxGeometry.spark(c, cam, r, u, at.x + fx * dist, y, at.z + fz * dist, (0.13f - i * 0.01f) * k, s.core(), s.glow(), (0.6f - i * 0.08f) * fade);
        }
    }

    /** Venom Overload: rising sparks all around with a pulsing ground ring. */
    private static void venomOverload(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        for (int i = 0; i < 16; i++) {
            double a = t * 0.12 + i * (Math.PI * 2 / 16);
            // life wraps in 0..1. It lifts each spark up to 2k and shrinks and dims it, so the
            // sparks appear to be reborn at the ground.
            float life = (float) ((t * 0.05f + i * 0.08f) % 1.0);
            // i % 3 spreads the sparks over three radii: 0.6k, 0.9k and 1.2k.
            double r0 = (0.6 + (i % 3) * 0.3) * k;
            FxGeometry.spark(c, cam, r, u, at.x + Math.cos(a) * r0, at.y + life * 2.0 * k,
                    at.z + Math.sin(a) * r0, (0.11f - life * 0.04f) * k, s.core(), s.glow(), (0.7f - life * 0.5f) * fade);
        }
        // The ring floats 0.05 above the feet, not scaled by k, and its radius pulses
        // 0.65k..0.95k.
        FxGeometry.ring(c, cam, at.x, at.y + 0.05, at.z, (0.8f + 0.15f * (float) Math.sin(t * 0.3)) * k, 0.16f * k, s.accent(), 0.5f * fade, 36);
    }

    /** Slip Step: speed trails left behind a short step. */
    private static void slipStep(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        float s1 = ease(p);
        for (int i = 0; i < 5; i++) {
            double off = (i - 2) * 0.3 * k;
            // The streaks slide back up to 2k as ease(p) rises. Five lanes sit 0.3k apart
            // sideways, centred on the user.
            Vec3 from = new Vec3(at.x + rx * off - fx * s1 * 2.0 * k, at.y + 1.0 * k, at.z + rz * off - fz * s1 * 2.0 * k);
            FxGeometry.segment(c, cam, r, u, from, from.add(fx * 0.8 * k, 0, fz * 0.8 * k), 0.06f * k, s.glow(), (0.6f - s1 * 0.3f) * fade);
        }
    }

    /** Breath Lash: a fan of flame tongues sweeping forward. */
    private static void breathLash(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        // The heading as a math angle in the XZ plane, so that cos and sin of centre give back
        // (-sin yaw, cos yaw).
        double centre = Math.atan2(Math.cos(yaw), -Math.sin(yaw));
        float sweep = ease(p);
        for (int i = -3; i <= 3; i++) {
            // Seven tongues spaced 0.18 rad apart make a fan about 1.08 rad (about 62 degrees)
            // wide.
            double a = centre + i * 0.18;
            double fx = Math.cos(a), fz = Math.sin(a);
            double len = (1.5 + sweep * 2.0) * k;
            FxGeometry.flameTongue(c, cam, r, u, at.x + fx * len, at.y + 1.0 * k, at.z + fz * len,
                    0.8f * k, 0.30f * k, s.glow(), s.accent(), 0.7f * fade, t * 0.6f + i);
        }
    }

    /** Rampage: an expanding burst of flames from every angle. */
    private static void rampage(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        float burst = ease(p);
        for (int i = 0; i < 8; i++) {
            double a = i * (Math.PI * 2 / 8) + t * 0.1;
            // The ring of tongues pushes out from 0.5k to 3k. The ground ring below grows from
            // 0.4k to 3.2k, and both dim as the burst grows.
            double dist = (0.5 + burst * 2.5) * k;
            FxGeometry.flameTongue(c, cam, r, u, at.x + Math.cos(a) * dist, at.y + 0.3 * k,
                    at.z + Math.sin(a) * dist, (1.0f + burst * 0.5f) * k, 0.35f * k,
                    s.glow(), s.accent(), (0.7f - burst * 0.4f) * fade, t * 0.6f + i);
        }
        FxGeometry.ring(c, cam, at.x, at.y + 0.05, at.z, (0.4f + burst * 2.8f) * k, 0.24f * k, s.core(), (0.6f - burst * 0.4f) * fade, 40);
    }

    /** Wing Rush: a pair of wing-arcs spreading to both sides. */
    private static void wingRush(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        float s1 = ease(p);
        for (int side = 0; side < 2; side++) {
            // dir mirrors the arc to the right (+1) and the left (-1).
            double dir = side == 0 ? 1 : -1;
            Vec3 prev = new Vec3(at.x, at.y + 1.1 * k, at.z);
            for (int i = 1; i <= 4; i++) {
                double t1 = i / 4.0;
                // Each wing spreads 1.4k to the side and swings 0.6k back. Math.sin(t1 * 3.14)
                // bows it up to 0.6k, back to near 0 at the tip.
                Vec3 cur = new Vec3(at.x + rx * dir * t1 * 1.4 * k - fx * t1 * 0.6 * k,
                        at.y + 1.1 * k + Math.sin(t1 * 3.14) * 0.6 * k,
                        at.z + rz * dir * t1 * 1.4 * k - fz * t1 * 0.6 * k);
                FxGeometry.segment(c, cam, r, u, prev, cur, 0.05f * k, s.glow(), (0.6f - s1 * 0.3f) * fade);
                prev = cur;
            }
        }
    }

    /** Wing Slash: an arcing slash in front. */
    private static void wingSlash(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        double y = at.y + 1.1 * k;
        double cx = at.x + fx * 1.7 * k, cz = at.z + fz * 1.7 * k;
        Vec3 prev = null;
        for (int i = -3; i <= 3; i++) {
            double t1 = i / 3.0;
            Vec3 cur = new Vec3(cx + rx * t1 * 1.3 * k, y + (0.4 - t1 * t1 * 0.5) * k, cz + rz * t1 * 1.3 * k);
            if (prev != null) FxGeometry.segment(c, cam, r, u, prev, cur, 0.09f * k, s.glow(), 0.8f * fade);
            prev = cur;
        }
        for (int i = 0; i < 4; i++) {
            // The four sparks sit at -1.5..1.5 times 0.4k, centred on the arc.
            FxGeometry.spark(c, cam, r, u, cx + rx * (i - 1.5) * 0.4 * k, y + 0.3 * k, cz + rz * (i - 1.5) * 0.4 * k, 0.08f * k, s.core(), s.glow(), 0.5f * fade);
        }
    }

    /** Gust Shot: a swirl of sparks travelling forward. */
    private static void gustShot(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float ext = ease(p);
        double y = at.y + 1.2 * k;
        double len = (0.5 + ext * 5.0) * k;
        Vec3 tip = new Vec3(at.x + fx * len, y, at.z + fz * len);
        for (int i = 0; i < 5; i++) {
            double a = t * 0.4 + i * (Math.PI * 2 / 5);
            // z uses sin like y, so the swirl leans diagonally instead of lying in a plane facing
            // the camera.
            FxGeometry.spark(c, cam, r, u, tip.x + Math.cos(a) * 0.25 * k, y + Math.sin(a) * 0.25 * k, tip.z + Math.sin(a) * 0.2 * k, 0.09f * k, s.core(), s.glow(), 0.8f * fade);
        }
    }

    /** Cyclone Uppercut: a rising vortex column of sparks. */
    private static void cycloneUppercut(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        float rise = ease(p);
        for (int i = 0; i < 14; i++) {
            float life = (float) ((t * 0.06f + i * 0.10f) % 1.0);
            // Adding life*6 twists each spark about one full turn as it climbs, and the radius
            // tightens from 0.8k to 0.3k, making a vortex.
            double a = t * 0.5 + i * (Math.PI * 2 / 14) + life * 6.0;
            double rad = (0.8 - life * 0.5) * k;
            // The height reaches 2k at p=0 and up to 2.8k at full ease.
            FxGeometry.spark(c, cam, r, u, at.x + Math.cos(a) * rad, at.y + life * (2.0 + rise * 0.8) * k,
                    at.z + Math.sin(a) * rad, 0.10f * k, s.core(), s.glow(), (0.7f - life * 0.4f) * fade);
        }
    }

    /** Feather Guard: orbiting sparks with a guard ring. */
    private static void featherGuard(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        for (int i = 0; i < 8; i++) {
            double a = t * 0.15 + i * (Math.PI / 4);
            // Each spark bobs up and down by ±0.5k around 0.4k, with its own phase i.
            double y = at.y + 0.4 * k + Math.sin(t * 0.2 + i) * 0.5 * k;
            FxGeometry.spark(c, cam, r, u, at.x + Math.cos(a) * 0.9 * k, y, at.z + Math.sin(a) * 0.9 * k, 0.10f * k, s.glow(), s.core(), 0.6f * fade);
        }
        FxGeometry.ring(c, cam, at.x, at.y + 0.9 * k, at.z, (0.9f + 0.1f * (float) Math.sin(t * 0.25)) * k, 0.10f * k, s.accent(), 0.5f * fade, 32);
    }

    /** Swoop: a short rising drift trail behind the user. */
    private static void swoop(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 5; i++) {
            // age is 0, 0.2 ... 0.8: older streaks sit farther back, up to 1.2k back and 1.2k up,
            // and are fainter.
            float age = i / 5f;
            Vec3 from = new Vec3(at.x - fx * age * 1.5 * k, at.y + age * 1.5 * k, at.z - fz * age * 1.5 * k);
            FxGeometry.segment(c, cam, r, u, from, from.add(fx * 0.6 * k, 0.2 * k, fz * 0.6 * k), 0.06f * k, s.glow(), (0.6f - age * 0.3f) * fade);
        }
    }

    /** Wind Walker: orbiting sparks rising around the user. */
    private static void windWalker(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        for (int i = 0; i < 12; i++) {
            double a = t * 0.12 + i * (Math.PI * 2 / 12);
            float life = (float) ((t * 0.04f + i * 0.09f) % 1.0);
            double rad = (0.9 - life * 0.3) * k;
            FxGeometry.spark(c, cam, r, u, at.x + Math.cos(a) * rad, at.y + 0.3 * k + life * 1.8 * k, at.z + Math.sin(a) * rad, 0.08f * k, s.glow(), s.core(), (0.6f - life * 0.4f) * fade);
        }
        FxGeometry.ring(c, cam, at.x, at.y + 1.0 * k, at.z, (0.8f + 0.15f * (float) Math.sin(t * 0.2)) * k, 0.10f * k, s.accent(), 0.4f * fade, 32);
    }

    /** Stone Fist: a short forward spike with sparks at its tip. */
    private static void stoneFist(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float ext = ease(p);
        double y = at.y + 1.0 * k;
        double len = (1.0 + ext * 1.0) * k;
        // The base is fixed 0.5k ahead, while the tip goes from 1k to 2k, so the spike is 0.5k to
        // 1.5k long.
        Vec3 base = new Vec3(at.x + fx * 0.5 * k, y, at.z + fz * 0.5 * k);
        Vec3 tip = new Vec3(at.x + fx * len, y, at.z + fz * len);
        FxGeometry.spike(c, cam, r, u, base, tip, 0.20f * k, s.core(), s.glow(), 0.85f * fade);
        for (int i = 0; i < 4; i++) {
            double a = t * 0.3 + i * 1.5;
            FxGeometry.spark(c, cam, r, u, tip.x + Math.cos(a) * 0.3 * k, y - 0.2 * k, tip.z + Math.sin(a) * 0.2 * k, 0.08f * k, s.accent(), s.glow(), 0.5f * fade);
        }
    }

    /** Burrow Dash: a line of spikes along the path behind the user. */
    private static void burrowDash(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 6; i++) {
            double dist = -(0.3 + i * 0.4) * k;
            Vec3 base = new Vec3(at.x + fx * dist, at.y, at.z + fz * dist);
            FxGeometry.spike(c, cam, r, u, base, base.add(0, (0.4 - i * 0.04) * k, 0), 0.12f * k, s.core(), s.glow(), (0.7f - i * 0.08f) * fade);
            FxGeometry.spark(c, cam, r, u, base.x, at.y + 0.3 * k, base.z, 0.07f * k, s.accent(), s.glow(), (0.5f - i * 0.06f) * fade);
        }
    }

    /** Stone Jab: three spikes thrust up in front. */
    private static void stoneJab(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        float ext = ease(p);
        double y = at.y + 1.0 * k;
        double len = (0.9 + ext * 0.9) * k;
        double cx = at.x + fx * len, cz = at.z + fz * len;
        for (int i = -1; i <= 1; i++) {
            // Three spikes 0.2k apart sideways, 0.25k below the strike height, each leaning
            // forward 0.4k and up 0.5k.
            Vec3 base = new Vec3(cx + rx * i * 0.2 * k, y - 0.25 * k, cz + rz * i * 0.2 * k);
            FxGeometry.spike(c, cam, r, u, base, base.add(fx * 0.4 * k, 0.5 * k, fz * 0.4 * k), 0.16f * k, s.core(), s.glow(), 0.85f * fade);
        }
    }

    /** Bulwark Stance: a circle of rising spikes with a ground ring. */
    private static void bulwarkStance(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        float rise = ease(p);
        for (int i = 0; i < 8; i++) {
            double a = i * (Math.PI / 4);
            Vec3 base = new Vec3(at.x + Math.cos(a) * 1.0 * k, at.y, at.z + Math.sin(a) * 1.0 * k);
            FxGeometry.spike(c, cam, r, u, base, base.add(0, (0.9 + rise * 0.5) * k, 0), 0.20f * k, s.core(), s.glow(), 0.8f * fade);
        }
        FxGeometry.ring(c, cam, at.x, at.y + 0.05, at.z, 1.0f * k, 0.16f * k, s.accent(), 0.5f * fade, 32);
    }

    /** Mountain Heart: slowly turning towers of alternating height with a pulsing ring. */
    private static void mountainHeart(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        float rise = ease(p);
        for (int i = 0; i < 6; i++) {
            double a = i * (Math.PI / 3) + t * 0.03;
            // Odd towers stand farther out (1.2k against 0.8k) and taller (times 1.0 against 0.7).
            // Heights range from 0.84k up to 2.2k at full rise.
            double r0 = (0.8 + (i % 2) * 0.4) * k;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r0, at.y, at.z + Math.sin(a) * r0);
            FxGeometry.spike(c, cam, r, u, base, base.add(0, (1.2 + rise * 1.0) * k * (0.7 + (i % 2) * 0.3), 0), 0.22f * k, s.core(), s.glow(), 0.75f * fade);
        }
        FxGeometry.ring(c, cam, at.x, at.y + 0.05, at.z, (0.9f + 0.1f * (float) Math.sin(t * 0.2)) * k, 0.16f * k, s.accent(), 0.5f * fade, 36);
    }
}
