/*
 * Draws the held visuals of the fairy line: static methods that each take a SustainFrame, fade by
 * life, return below 0.01, and then emit FxGeometry shapes into f.b(). Positions are built from
 * the body's bounding box (tall, girth) and yaw, animated by f.clock(), and pulses show through
 * flare or sincePulse directly. Falling petals take their scatter from hash, seeded with the
 * body's entity id. The helpers match those in the dark and dragon classes.
 */
package com.telvivel.mod.combat.fx;

import net.minecraft.world.phys.Vec3;

/**
 * Held looks of the fairy line: the glamour shield, the fae sovereign, love's ruin and the
 * dazzling gleam.
 */
final class SustainFairy {
    private SustainFairy() {}

    /**
     * Colors are ints with a top byte of 0xFF; every fade goes through the float alpha arguments
     * instead.
     */
    private static final int PINK = 0xFFFFB9D0;
    private static final int ROSE = 0xFFE87AA8;
    private static final int CREAM = 0xFFFFFFE0;
    private static final int GOLD = 0xFFFFD86A;
    private static final int WINE = 0xFF8A1E4A;
    private static final int WHITE = 0xFFFFFFFF;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Glamour shield: a faceted pink bubble shimmers about the body; a pulse runs a bright band up it. */
    static void glamourShield(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 mid = f.at().add(0, tall(f) * 0.5, 0);
        // The bubble radius mixes width and height: girth 0.6 and height 1.8 give 0.72 + 0.63 =
        // 1.35.
        float r = girth(f) * 1.2f + tall(f) * 0.35f;
        FxGeometry.sphereBand(f.b(), f.cam(), mid, UP, r, -1.0f, 1.0f, 6, 20, ROSE, PINK, 0.2f * a, 0.3f * a);
        // The band cycles every 20 units of sincePulse: sincePulse 5 gives band 0.25, so lat is
        // -0.5, and at 20 it wraps back to -1.
        float band = (f.sincePulse() % 20.0f) / 20.0f;
        float lat = -1.0f + 2.0f * band;
        // A thin slice from lat - 0.1 to lat + 0.1, drawn at 1.01 times the radius so that it sits
        // just outside the base bubble.
        FxGeometry.sphereBand(f.b(), f.cam(), mid, UP, r * 1.01f, lat - 0.1f, lat + 0.1f, 1, 20, WHITE, CREAM, 0.6f * a, 0.6f * a);
        for (int i = 0; i < 6; i++) {
            double ang = Math.PI * 2 * i / 6 + f.clock() * 0.05;
            // The height term sin(2 * ang) * 0.4 * r makes each star bob up and down twice per lap
            // around the bubble.
            FxGeometry.star(f.b(), f.cam(), f.L(), f.U(), mid.add(Math.cos(ang) * r, Math.sin(ang * 2) * r * 0.4, Math.sin(ang) * r),
                    UP, 0.25f, 0.05f, GOLD, WHITE, 0.8f * a, 4, 0.4f);
        }
    }

    /** Fae sovereign: a tiara of stars above the head, gossamer wings, and a fairy ring of glints. */
    static void faeSovereign(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        Vec3 crown = at.add(0, h + 0.3, 0);
        for (int i = 0; i < 5; i++) {
            double ang = Math.PI * 2 * i / 5 + f.clock() * 0.03;
            // Odd stars sit 0.1 higher than even ones, giving the tiara an uneven edge.
            Vec3 s = crown.add(Math.cos(ang) * g * 0.5, 0.1 * (i % 2), Math.sin(ang) * g * 0.5);
            FxGeometry.starBurst(f.b(), f.cam(), f.L(), f.U(), s.x, s.y, s.z, 0.14f, 0.05f, 5, GOLD, WHITE, a, f.clock() * 0.05f);
        }
        float yaw = (float) Math.toRadians(f.body().getYRot());
        // The wing root sits 0.4 girth behind the body (which faces (-sin yaw, 0, cos yaw)) at 0.7
        // of its height.
        Vec3 back = at.add(Math.sin(yaw) * g * 0.4, h * 0.7, -Math.cos(yaw) * g * 0.4);
        double flutter = Math.sin(f.clock() * 0.5) * 0.3;
        for (int k = -1; k <= 1; k += 2) {
            // Flutter is added with sign k, so both wings swing forward and back together by up to
            // 0.3 radians, at a fixed 1.4 span and 0.6 lift.
            Vec3 tip = back.add(-Math.cos(yaw + k * flutter) * k * 1.4, 0.6, -Math.sin(yaw + k * flutter) * k * 1.4);
            FxGeometry.fang(f.b(), f.cam(), back, tip, new Vec3(0, 0.5, 0), 0.6f, PINK, 0.45f * a);
        }
        for (int i = 0; i < 12; i++) {
            double ang = Math.PI * 2 * i / 12;
            // Twelve glints on a fixed 2.2-block ring just above the feet, each twinkling with a
            // phase offset of i.
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * 2.2, at.y + 0.1, at.z + Math.sin(ang) * 2.2,
                    0.07f, CREAM, ROSE, (0.5f + 0.5f * (float) Math.sin(f.clock() * 0.3 + i)) * a);
        }
    }

    /** Love's ruin: a heart of thorns beats before the chest, its petals falling black on each beat. */
    static void lovesRuin(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float yaw = (float) Math.toRadians(f.body().getYRot());
        // The heart floats 0.8 girth in front of the body, along its facing (-sin yaw, 0, cos
        // yaw), at 0.65 of its height.
        Vec3 heart = at.add(-Math.sin(yaw) * girth(f) * 0.8, tall(f) * 0.65, Math.cos(yaw) * girth(f) * 0.8);
        float beat = flare(f);
        // Its size grows from 0.25 to 0.37 right on a beat and settles back as flare decays.
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), heart.x, heart.y, heart.z, 0.25f + 0.12f * beat, ROSE, WINE, 0.9f * a, 12);
        // The ring's normal is the facing direction, so it stands upright in front of the chest.
        FxGeometry.ringDir(f.b(), f.cam(), heart.x, heart.y, heart.z, new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)), 0.4f, 0.05f, WINE, 0.8f * a, 16);
        for (int i = 0; i < 8; i++) {
            // Each petal cycles every 20 clock units from its hash phase; over one cycle it drops
            // 0.6 body heights, spreads out to 0.6, shifts from PINK toward WINE and fades by (1 -
            // q).
            float q = frac(f.clock() / 20.0f + hash(f, i, 1));
            double ang = hash(f, i, 2) * Math.PI * 2;
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), heart.x + Math.cos(ang) * 0.6 * q, heart.y - q * tall(f) * 0.6,
                    heart.z + Math.sin(ang) * 0.6 * q, 0.07f, FxGeometry.lerpColor(PINK, WINE, q), ROSE, 0.8f * a * (1 - q));
        }
    }

    /** Dazzling gleam: rays of light fan from the body and sparkles burst each pulse. */
    static void dazzlingGleam(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 mid = f.at().add(0, tall(f) * 0.55, 0);
        Vec3 face = f.cam().subtract(mid);
        // Faces the camera, falling back to UP when the camera is within 0.001 of the centre.
        face = face.lengthSqr() < 1e-6 ? UP : face.normalize();
        FxGeometry.star(f.b(), f.cam(), f.L(), f.U(), mid, face, 1.6f + 0.4f * (float) Math.sin(f.clock() * 0.2), 0.12f, CREAM, WHITE,
                0.6f * a, 8, 0.3f);
        float pop = flare(f);
        // The burst size is 1.2 * (1.5 - pop): 0.6 at a pulse, about 1.36 six units later and up
        // to 1.8 as pop fades, so it widens while it dims.
        FxGeometry.starBurst(f.b(), f.cam(), f.L(), f.U(), mid.x, mid.y, mid.z, 1.2f * (1.5f - pop), 0.3f, 6, PINK, WHITE, pop * a, f.clock() * 0.02f);
        FxGeometry.ring(f.b(), f.cam(), f.at().x, f.at().y + 0.04, f.at().z, girth(f) * 2.0f, 0.08f, GOLD, 0.4f * a, 24);
    }

    private static float life(SustainFrame f) {
        // Ending 1 leaves 0.6 of strength; the effects skip drawing below 0.01.
        return f.strength() * (1f - 0.4f * f.ending());
    }

    private static float flare(SustainFrame f) {
        // 1 on a pulse, about 0.37 six clock units later and about 0.14 after twelve.
        return (float) Math.exp(-f.sincePulse() / 6.0);
    }

    private static float tall(SustainFrame f) {
        return f.body().getBbHeight();
    }

    private static float girth(SustainFrame f) {
        return Math.max(0.6f, f.body().getBbWidth());
    }

    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    private static float hash(SustainFrame f, int i, int salt) {
        return SustainKit.hash(i, f.body().getId(), salt);
    }
}
