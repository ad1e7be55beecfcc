/*
 * Draws the held visuals of the dark line, one static method per effect, each taking a
 * SustainFrame and issuing FxGeometry calls into the frame's vertex consumer f.b(). Each effect
 * first computes a fade alpha with life and returns without drawing when it is below 0.01. Sizes
 * come from the body's bounding box through tall and girth, motion comes from f.clock(), and pulse
 * flashes come from flare. Scattered positions come from hash, seeded with the body's entity id
 * and an index, so no state is kept between calls.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Held looks of the dark line: wards, veils, nightfall, pacts, brands and the eclipse.
 */
final class SustainDark {
    private SustainDark() {}

    /**
     * Colors are 32-bit ints whose top byte is 0xFF; fading is done through the separate float
     * alpha arguments, not through these values.
     */
    private static final int VOID = 0xFF120A1C;
    private static final int UMBRA = 0xFF3A1E5C;
    private static final int VIOLET = 0xFF9E5CFF;
    private static final int LILAC = 0xFFD8C0FF;
    private static final int BLOOD = 0xFFB0203C;
    private static final int CORONA = 0xFFFFE6B0;
    private static final int STAR = 0xFFEFF0FF;
    /**
     * Shared normal for ground discs, and the fallback facing when a camera direction cannot be
     * normalized.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Curse ward: five hexing sigils circle the waist; each pulse flares them red. */
    static void curseWard(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        // Sigils orbit at half body height, at 1.6 girth; girth never drops below 0.6, so the
        // orbit is at least 0.96 blocks wide even on thin bodies.
        double waist = at.y + tall(f) * 0.5, r = girth(f) * 1.6;
        float flare = flare(f);
        for (int i = 0; i < 5; i++) {
            // Five slots 72 degrees apart, the whole set turning 0.04 radians per clock unit; the
            // glyph's own angle argument is ang * 2, twice the orbit angle.
            double ang = Math.PI * 2 * i / 5 + f.clock() * 0.04;
            double x = at.x + Math.cos(ang) * r, z = at.z + Math.sin(ang) * r;
            // The lerp weight is flare: 1 right on a pulse, about 0.37 six clock units later and
            // about 0.14 after twelve.
            FxGeometry.glyph(f.b(), f.cam(), x, waist, z, 0.25f, 3, 0.05f, ang * 2, FxGeometry.lerpColor(VIOLET, BLOOD, flare), a, true);
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), x, waist, z, 0.08f, LILAC, VIOLET, 0.6f * a);
        }
        FxGeometry.ring(f.b(), f.cam(), at.x, waist, at.z, (float) r, 0.04f, UMBRA, 0.5f * a, 30);
    }

    /** Umbral ascension: a shadow column lifts around the body and wings of darkness spread behind it. */
    static void umbralAscension(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        // The column runs from the feet to 2.2 body heights up, with the two radius arguments set
        // to 1.1 and 0.3 girth.
        FxGeometry.cylinder(f.b(), f.cam(), at, at.add(0, h * 2.2, 0), g * 1.1f, g * 0.3f, 12, UMBRA, VOID, 0.45f * a, 0.0f);
        // Minecraft yaw is in degrees and a body faces (-sin yaw, 0, cos yaw), so the offset below
        // puts the wing root half a girth behind the body at three quarters of its height.
        float yaw = (float) Math.toRadians(f.body().getYRot());
        Vec3 back = at.add(Math.sin(yaw) * g * 0.5, h * 0.75, -Math.cos(yaw) * g * 0.5);
        float beat = (float) Math.sin(f.clock() * 0.15) * 0.3f;
        // k takes only -1 and 1, sending one wing to each side along (-cos yaw, 0, -sin yaw),
        // which is perpendicular to the facing.
        for (int k = -1; k <= 1; k += 2) {
            // Span is 2.2 * g / 0.6, so a body at the 0.6 girth floor gets 2.2 blocks per wing;
            // beat raises or lowers both tips together by up to 0.3.
            Vec3 tip = back.add(-Math.cos(yaw) * k * 2.2 * g / 0.6, 0.8 + beat, -Math.sin(yaw) * k * 2.2 * g / 0.6);
            // A wide dark fang is drawn first, then a violet one over it on the same root and tip
            // at half the width.
            FxGeometry.fang(f.b(), f.cam(), back, tip, new Vec3(0, -0.6, 0), 0.7f, VOID, 0.8f * a);
            FxGeometry.fang(f.b(), f.cam(), back, tip, new Vec3(0, -0.6, 0), 0.35f, VIOLET, 0.5f * a);
        }
        motes(f, at, g * 1.5, h * 2.0, 10, VIOLET, a);
    }

    /** Nightfall: a dome of dusk settles over the caster and stars flicker inside it. */
    static void nightfall(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        // Radius eases in with strength through smooth: strength 0.25 gives about 0.63 blocks, 0.5
        // gives 2.0, and 1 or more gives 4.0.
        float r = 4.0f * smooth(f.strength());
        FxGeometry.sphereBand(f.b(), f.cam(), at, UP, r, 0.0f, 1.0f, 4, 20, UMBRA, VOID, 0.3f * a, 0.45f * a);
        for (int i = 0; i < 14; i++) {
            // Azimuth and elevation come from hash with salts 1 and 2, so each star's place
            // depends only on its index and the body; if hash stays within 0 to 1, elevation spans
            // 0.2 to 0.9 radians.
            double ang = hash(f, i, 1) * Math.PI * 2, el = 0.2 + 0.7 * hash(f, i, 2);
            // Twinkle runs from 0 to 1, and the phase step of 2.1 per star keeps neighbouring
            // stars from blinking together.
            float tw = 0.5f + 0.5f * (float) Math.sin(f.clock() * 0.3 + i * 2.1);
            // Spherical coordinates at 0.9 of the dome radius place each star just inside the
            // shell.
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * Math.cos(el) * r * 0.9,
                    at.y + Math.sin(el) * r * 0.9, at.z + Math.sin(ang) * Math.cos(el) * r * 0.9, 0.06f, STAR, LILAC, tw * a);
        }
        // Raised 0.03 above the feet so the disc is not drawn exactly in the ground plane.
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.03, 0), UP, r, 28, VOID, UMBRA, 0.4f * a, 0.1f * a);
    }

    /** Midnight reign: a crown of black spikes hovers above the head over a starlit floor of night. */
    static void midnightReign(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        Vec3 crown = at.add(0, h + 0.35, 0);
        for (int i = 0; i < 7; i++) {
            double ang = Math.PI * 2 * i / 7 + f.clock() * 0.02;
            Vec3 base = crown.add(Math.cos(ang) * g * 0.6, 0, Math.sin(ang) * g * 0.6);
            // Even indices get 0.55-high spikes and odd ones 0.35; with seven spikes, slots 0, 2,
            // 4 and 6 are tall, so the last and first tall spikes stand side by side.
            FxGeometry.spike(f.b(), f.cam(), f.L(), f.U(), base, base.add(0, i % 2 == 0 ? 0.55 : 0.35, 0), 0.07f, UMBRA, VIOLET, a);
        }
        FxGeometry.ring(f.b(), f.cam(), crown.x, crown.y, crown.z, g * 0.6f, 0.06f, VIOLET, 0.8f * a, 20);
        // The floor disc and the glyph use fixed sizes of 3.0 and 2.6 rather than scaling with
        // girth.
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.03, 0), UP, 3.0f, 28, VOID, UMBRA, 0.5f * a, 0.05f * a);
        FxGeometry.glyph(f.b(), f.cam(), at.x, at.y + 0.04, at.z, 2.6f, 7, 0.08f, f.clock() * 0.01, LILAC, 0.4f * a, true);
    }

    /** Veil of night: sheer strands hang from a ring above the head and sway around the body. */
    static void veilOfNight(SustainFrame f) {
        float a = life(f);
        // The only dark effect that also skips drawing when the frame reports the body as not
        // shown.
        if (a < 0.01f || !f.bodyShown()) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        for (int i = 0; i < 10; i++) {
            double ang = Math.PI * 2 * i / 10;
            Vec3[] pts = new Vec3[5];
            for (int j = 0; j < pts.length; j++) {
                // Five points per strand at t = 0, 0.25, 0.5, 0.75 and 1, going from the top of
                // the strand to its bottom.
                double t = j / 4.0;
                // Sway is scaled by t, so the top point stays fixed on the ring while the bottom
                // swings by up to 0.15 radians.
                double sway = Math.sin(f.clock() * 0.12 + i + t * 2) * 0.15 * t;
                // Height falls from h + 0.2 at the top to 0.1 above the feet at the bottom, while
                // the radius widens from g to 1.2 g.
                pts[j] = at.add(Math.cos(ang + sway) * g * (1.0 + 0.2 * t), h + 0.2 - (h + 0.1) * t, Math.sin(ang + sway) * g * (1.0 + 0.2 * t));
            }
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), pts, 0.25f, 0.35f, VIOLET, VOID, 0.45f * a, 0.1f * a);
        }
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + h + 0.2, at.z, g, 0.05f, LILAC, 0.6f * a, 20);
    }

    /** Shadow pact: shadow hands reach up from the ground to grip the caster; the pact seal turns below. */
    static void shadowPact(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        for (int i = 0; i < 4; i++) {
            // Four hands 90 degrees apart, rotated 0.4 radians off the world axes.
            double ang = Math.PI * 2 * i / 4 + 0.4;
            // Each tendril starts on the ground at 1.8 girth, with direction (-cos, 1, -sin)
            // leaning back toward the body's axis by half a unit per unit of rise; the clock-based
            // argument differs by i, so each tendril gets its own phase.
            FxGeometry.tendrilDir(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * g * 1.8, at.y, at.z + Math.sin(ang) * g * 1.8,
                    new Vec3(-Math.cos(ang) * 0.5, 1, -Math.sin(ang) * 0.5), h * 0.6f, 0.2f, f.clock() * 0.2f + i, 0.12f,
                    VOID, VIOLET, 0.8f * a, 8);
        }
        // The seal turns with -clock, the opposite sense to the other dark ground glyphs.
        FxGeometry.glyph(f.b(), f.cam(), at.x, at.y + 0.04, at.z, g * 2.4f, 5, 0.1f, -f.clock() * 0.03, BLOOD, 0.6f * a, true);
        // Ring opacity is 0.8 of a right on a pulse and sinks toward 0.3 of a as flare decays.
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.04, at.z, g * 2.8f, 0.06f, VIOLET, (0.3f + 0.5f * flare(f)) * a, 30);
    }

    /** Nightmare brand: each nearby foe carries a burning brand over its head, tied to the caster by a thread. */
    static void nightmareBrand(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        Vec3 hand = at.add(0, tall(f) * 0.6, 0);
        FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), hand.x, hand.y, hand.z, 0.15f, BLOOD, VIOLET, 0.8f * a);
        int i = 0;
        // One brand for each entity that SustainKit.foesNear returns for this level, body,
        // position and the values 10.0 and 4; i counts them, so each glyph gets its own spin
        // offset.
        for (LivingEntity foe : SustainKit.foesNear(f.level(), f.body(), at, 10.0, 4)) {
            // getPosition(partialTick) interpolates between ticks, so the brand follows the foe
            // smoothly; it sits 0.4 above the foe's bounding box.
            Vec3 top = foe.getPosition(f.partialTick()).add(0, foe.getBbHeight() + 0.4, 0);
            FxGeometry.glyph(f.b(), f.cam(), top.x, top.y, top.z, 0.35f, 3, 0.06f, f.clock() * 0.1 + i, BLOOD, a, true);
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), top.x, top.y, top.z, 0.12f, VIOLET, BLOOD, 0.7f * a);
            FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), hand, top, 0.03f, UMBRA, 0.35f * a);
            i++;
        }
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.04, at.z, girth(f) * 1.5f, 0.05f, BLOOD, 0.4f * a, 20);
    }

    /** Eclipse: a black moon holds over a blazing ring above the caster, its corona breathing. */
    static void eclipse(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 sun = f.at().add(0, tall(f) + 2.5, 0);
        Vec3 face = f.cam().subtract(sun);
        // Faces the camera; when the camera is within 0.001 of the sun (squared length under
        // 1e-6), UP is used instead of normalizing a near-zero vector.
        face = face.lengthSqr() < 1e-6 ? UP : face.normalize();
        // Breath swings between 0.6 and 1.0, so the corona star's radius runs from 1.32 to 2.2.
        float breath = 0.8f + 0.2f * (float) Math.sin(f.clock() * 0.1);
        FxGeometry.disc(f.b(), f.cam(), sun, face, 1.1f, 24, CORONA, VIOLET, 0.7f * a, 0.2f * a);
        // The black moon is 0.1 smaller than the corona disc and shifted 0.05 toward the camera,
        // so it covers the centre and leaves the corona's rim showing.
        FxGeometry.disc(f.b(), f.cam(), sun.add(face.scale(0.05)), face, 1.0f, 24, VOID, VOID, 0.95f * a, 0.95f * a);
        FxGeometry.star(f.b(), f.cam(), f.L(), f.U(), sun, face, 2.2f * breath, 0.15f, CORONA, LILAC, 0.5f * a, 12, 0.45f);
        FxGeometry.disc(f.b(), f.cam(), f.at().add(0, 0.03, 0), UP, 2.5f, 24, VOID, UMBRA, 0.4f * a, 0.0f);
    }

    /**
     * Each of n motes has a fixed angle from hash salt 10 and a phase from salt 9; q = frac(clock
     * / 30 + phase) climbs from 0 to 1 every 30 clock units and then wraps, lifting the mote by q
     * * h and fading its alpha by (1 - q), so it vanishes at the top before it restarts at the
     * base.
     */
    private static void motes(SustainFrame f, Vec3 at, double r, double h, int n, int color, float a) {
        VertexConsumer b = f.b();
        for (int i = 0; i < n; i++) {
            float q = frac(f.clock() / 30.0f + hash(f, i, 9));
            double ang = hash(f, i, 10) * Math.PI * 2;
            FxGeometry.spark(b, f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * r, at.y + q * h, at.z + Math.sin(ang) * r,
                    0.06f, color, UMBRA, 0.7f * a * (1 - q));
        }
    }

    /** Strength, dimmed to 60% as the hold ends. */
    private static float life(SustainFrame f) {
        // Ending 0 keeps full strength, 0.5 gives 0.8 of it and 1 gives 0.6; the effects skip
        // drawing when the result is under 0.01.
        return f.strength() * (1f - 0.4f * f.ending());
    }

    /** 1 right on a pulse, easing to 0 over the next six ticks. */
    private static float flare(SustainFrame f) {
        // SincePulse 0 gives 1, 6 gives about 0.37 and 12 about 0.14; the value decays toward 0
        // without reaching it.
        return (float) Math.exp(-f.sincePulse() / 6.0);
    }

    private static float tall(SustainFrame f) {
        return f.body().getBbHeight();
    }

    private static float girth(SustainFrame f) {
        // Floored at 0.6 so that thin bodies still get readable rings and orbits.
        return Math.max(0.6f, f.body().getBbWidth());
    }

    /**
     * Smoothstep on t clamped to 0..1: 0.25 gives 0.15625, 0.5 gives 0.5, and anything at or above
     * 1 gives 1.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        return c * c * (3.0f - 2.0f * c);
    }

    private static float frac(float x) {
        // Fractional part that stays in [0, 1) for negative inputs too: -0.25 gives 0.75.
        return x - (float) Math.floor(x);
    }

    /**
     * Mixes the index and salt with the body's entity id, so different bodies scatter the same
     * effect differently.
     */
    private static float hash(SustainFrame f, int i, int salt) {
        Entity body = f.body();
        return SustainKit.hash(i, body.getId(), salt);
    }
}
