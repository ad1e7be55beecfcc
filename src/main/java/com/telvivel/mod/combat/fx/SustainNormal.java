package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/**
 * Held looks of the normal line and the rally and guard mon skills: parries, overdrive, focus,
 * the ascendant, encouragement and disarming strikes. Also holds the sword blade that the
 * normal casts share.
 */
final class SustainNormal {
    private SustainNormal() {}

    private static final int IVORY = 0xFFF2F2E0;
    private static final int SILVER = 0xFFD8DCE6;
    private static final int SLATE = 0xFF5A5E6A;
    private static final int GOLD = 0xFFFFD86A;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int HEAT = 0xFFFF9A4A;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A sword blade from hilt to tip, its flat facing {@code face}: a two-tone faceted body, a
     * bright edge ridge and a short crossguard at the hilt.
     */
    static void blade(VertexConsumer b, Vec3 cam, Vec3 hilt, Vec3 tip, Vec3 face, float width, int color, int dark, float alpha) {
        // Below alpha 0.01 nothing is drawn, not even the blade body.
        if (alpha < 0.01f) return;
        FxGeometry.shard(b, cam, hilt, tip, width, face, dark, color, alpha);
        Vec3 axis = tip.subtract(hilt);
        double len = axis.length();
        // The body is already drawn, but a blade shorter than 1e-4 gets no crossguard, since the
        // steps below divide by its length.
        if (len < 1e-4) return;
        Vec3 across = axis.cross(face);
        // When the blade runs along face, the cross product vanishes and the guard collapses onto
        // the axis. Otherwise it reaches width*1.6 to each side, e.g. 0.16 for a width of 0.1.
        across = across.lengthSqr() < 1e-8 ? Vec3.ZERO : across.normalize().scale(width * 1.6);
        // Dividing by len turns these into distances: the guard sits 0.06 up the blade from the
        // hilt and is 0.03 thick.
        Vec3 g = hilt.add(axis.scale(0.06 / len));
        Vec3 up = axis.scale(0.03 / len);
        FxGeometry.quadFace(b, cam, g.x - across.x, g.y - across.y, g.z - across.z, g.x + across.x, g.y + across.y, g.z + across.z,
                g.x + across.x + up.x, g.y + across.y + up.y, g.z + across.z + up.z,
                g.x - across.x + up.x, g.y - across.y + up.y, g.z - across.z + up.z, dark, alpha);
    }

    /** Parry: a blade held across the front, a ring flashing bright each time a blow is turned. */
    static void parry(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        float yaw = yaw(f);
        Vec3 fwd = forward(yaw), side = right(yaw);
        Vec3 hand = f.at().add(fwd.scale(girth(f) * 0.7)).add(0, tall(f) * 0.6, 0);
        // The blade crosses in front of the hand, from below on its left to above on its right.
        blade(f.b(), f.cam(), hand.add(side.scale(-0.5)).add(0, -0.2, 0), hand.add(side.scale(0.6)).add(0, 0.5, 0), fwd, 0.1f, SILVER, SLATE, 0.9f * a);
        float hit = flare(f);
        // As the flare fades, the ring widens from 0.4 to 1.0 and dims to nothing, and the spark
        // shrinks with it.
        FxGeometry.ringDir(f.b(), f.cam(), hand.x, hand.y, hand.z, fwd, 0.4f + 0.6f * (1 - hit), 0.08f, WHITE, hit * a, 20);
        FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), hand.x, hand.y, hand.z, 0.2f * hit, WHITE, GOLD, hit * a);
    }

    /** Overdrive: heat lines stream up the body and a fast-spinning ring hums at the waist. */
    static void overdrive(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + h * 0.5, at.z, g * 1.0f, 0.06f, HEAT, 0.7f * a, 24);
        // A 2-radian arc sweeps round at 0.8 radians per clock unit, over the steady ring.
        FxGeometry.ringArc(f.b(), f.cam(), at.x, at.y + h * 0.5, at.z, g * 1.1f, 0.1f, f.clock() * 0.8, f.clock() * 0.8 + 2.0, WHITE, 0.8f * a, 10);
        for (int i = 0; i < 10; i++) {
            // Each heat line has its own phase and angle. It climbs to 1.3 heights every 8 units,
            // fading as it rises.
            float q = frac(f.clock() / 8.0f + hash(f, i, 1));
            double ang = hash(f, i, 2) * Math.PI * 2;
            Vec3 p = at.add(Math.cos(ang) * g * 0.6, q * h * 1.3, Math.sin(ang) * g * 0.6);
            FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), p, p.add(0, 0.35, 0), 0.03f, HEAT, 0.7f * a * (1 - q));
        }
    }

    /** Perfect focus: a still, thin halo rings the head and a quiet circle lies at the feet. */
    static void perfectFocus(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        // Breath swings between 0.6 and 1.0 and scales both the halo and the spark.
        float breath = 0.8f + 0.2f * (float) Math.sin(f.clock() * 0.08);
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + h + 0.15, at.z, g * 0.45f * breath, 0.03f, GOLD, 0.8f * a, 24);
        // A rotation of 0 keeps the circle still.
        FxGeometry.glyph(f.b(), f.cam(), at.x, at.y + 0.04, at.z, g * 1.6f, 24, 0.03f, 0.0, IVORY, 0.5f * a, false);
        FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x, at.y + h * 0.85, at.z, 0.1f, WHITE, GOLD, 0.5f * breath * a);
    }

    /** Ascendant: the body rises in a column of warm light, three rings climbing it in turn. */
    static void ascendant(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        FxGeometry.cylinder(f.b(), f.cam(), at, at.add(0, h * 2.0, 0), g * 0.9f, g * 0.6f, 12, GOLD, IVORY, 0.3f * a, 0.0f);
        for (int k = 0; k < 3; k++) {
            float q = frac(f.clock() / 24.0f + k / 3.0f);
            // The rings narrow from 1 to 0.6 girth as they climb to twice the height.
            FxGeometry.ring(f.b(), f.cam(), at.x, at.y + q * h * 2.0, at.z, g * (1.0f - 0.4f * q), 0.07f, GOLD, (1 - q) * 0.8f * a, 24);
        }
        FxGeometry.starBurst(f.b(), f.cam(), f.L(), f.U(), at.x, at.y + h + 0.4, at.z, 0.5f, 0.15f, 4, WHITE, GOLD, 0.6f * a, f.clock() * 0.03f);
    }

    /** Rally (mon skill): a banner-like chevron rises over the mon and rings of resolve spread out. */
    static void rally(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        Vec3 top = at.add(0, h + 0.5, 0);
        // The chevron offsets are in world x, so it does not turn with the mon.
        FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), top.add(-0.3, -0.2, 0), top, 0.06f, GOLD, 0.9f * a);
        FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), top, top.add(0.3, -0.2, 0), 0.06f, GOLD, 0.9f * a);
        for (int k = 0; k < 2; k++) {
            float q = frac(f.clock() / 20.0f + k * 0.5f);
            FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.05, at.z, g * (0.8f + 3.0f * q), 0.1f, IVORY, (1 - q) * 0.6f * a, 28);
        }
    }

    /** Guard (mon skill): a round shield of light faces out in front of the mon. */
    static void guard(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        float yaw = yaw(f);
        Vec3 fwd = forward(yaw);
        Vec3 c = f.at().add(fwd.scale(girth(f) * 0.9)).add(0, tall(f) * 0.5, 0);
        // The radius follows height, e.g. a body 1.8 tall gets about 1.01.
        float r = tall(f) * 0.45f + 0.2f;
        FxGeometry.disc(f.b(), f.cam(), c, fwd, r, 20, IVORY, SILVER, 0.25f * a, 0.5f * a);
        // flare stays above 0.3 for about 7.2 units after a pulse (6 times ln(1/0.3)), keeping the
        // rim white for that long.
        FxGeometry.ringDir(f.b(), f.cam(), c.x, c.y, c.z, fwd, r, 0.06f, (flare(f) > 0.3f) ? WHITE : GOLD, 0.8f * a, 24);
    }

    /** Encourage: little motes of warmth rise around the caster and a soft ring glows under them. */
    static void encourage(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        for (int i = 0; i < 10; i++) {
            float q = frac(f.clock() / 26.0f + hash(f, i, 3));
            double ang = hash(f, i, 4) * Math.PI * 2 + q;
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * g * 1.4, at.y + q * h * 1.3, at.z + Math.sin(ang) * g * 1.4,
                    0.07f, GOLD, IVORY, 0.7f * a * (1 - q));
        }
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.03, 0), UP, g * 2.0f, 20, GOLD, IVORY, 0.3f * a, 0.0f);
    }

    /** Disarming strike: a poised blade circles the hand, its edge flaring when the strike lands. */
    static void disarmingStrike(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        float yaw = yaw(f);
        Vec3 hand = f.at().add(forward(yaw).scale(girth(f) * 0.6)).add(0, tall(f) * 0.55, 0);
        // Same formula as forward(), so the blade starts pointing ahead and turns 0.25 radians per
        // clock unit.
        double ang = yaw + f.clock() * 0.25;
        Vec3 dir = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
        blade(f.b(), f.cam(), hand, hand.add(dir.scale(0.9)), UP, 0.08f, SILVER, SLATE, 0.8f * a);
        float hit = flare(f);
        // The arc brightness is 0.9 when a strike lands and 0.2 at rest.
        FxGeometry.arc(f.b(), f.cam(), hand.x, hand.y, hand.z, (float) ang, -0.8f, 0.2f, 0.9f, 0.1f, WHITE, (0.2f + 0.7f * hit) * a, 10);
    }

    private static float life(SustainFrame f) {
        // Strength, reduced by 40% of ending. For example, strength 1 with ending 1 gives 0.6.
        return f.strength() * (1f - 0.4f * f.ending());
    }

    private static float flare(SustainFrame f) {
        // This is 1 at a pulse and about 0.37 six units later.
        return (float) Math.exp(-f.sincePulse() / 6.0);
    }

    private static float yaw(SustainFrame f) {
        return (float) Math.toRadians(f.body().getYRot());
    }

    private static float tall(SustainFrame f) {
        return f.body().getBbHeight();
    }

    private static float girth(SustainFrame f) {
        // Width is floored at 0.6 so that thin bodies still get visible shapes.
        return Math.max(0.6f, f.body().getBbWidth());
    }

    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    private static float hash(SustainFrame f, int i, int salt) {
        return SustainKit.hash(i, f.body().getId(), salt);
    }

    private static Vec3 forward(float yaw) {
        // Takes yaw in radians. At yaw 0 it faces +z.
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    private static Vec3 right(float yaw) {
        // This is forward turned a quarter to the right, so at yaw 0 it points to -x.
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }
}
