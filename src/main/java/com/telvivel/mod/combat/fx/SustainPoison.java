/*
 * Draws the held poison visuals for one frame, each drawing method reading a SustainFrame for
 * position, clock, pulse timing and strength and sending shapes through FxGeometry into the
 * frame's buffer. Every method first computes an alpha with life() and returns at once when it is
 * under 0.01, then sizes its shapes from the body's height and clamped width. Moving parts take
 * the fractional part of the clock over a period, offset per index by a hash of the body's id, so
 * each entity's motes keep fixed but distinct phases. Only plagueIncarnate asks SustainKit for
 * nearby foes.
 */
package com.telvivel.mod.combat.fx;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Held looks of the poison line: the noxious carapace, the plague incarnate, venom overload,
 * the antidote and corrosion.
 */
final class SustainPoison {
    private SustainPoison() {}

    private static final int VENOM = 0xFFC66AE0;
    private static final int VENOM_DEEP = 0xFF4E1A66;
    private static final int BILE = 0xFF9BE64A;
    private static final int FUME = 0xFF6E4A80;
    private static final int CLEAN = 0xFFBFFFE8;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RUST = 0xFFB86A2A;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Noxious carapace: a shell of dripping plates covers the body, oozing venom at every seam. */
    static void noxiousCarapace(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        Vec3 mid = at.add(0, h * 0.5, 0);
        FxGeometry.sphereBand(f.b(), f.cam(), mid, UP, g * 0.8f + h * 0.25f, -0.8f, 0.9f, 4, 12, VENOM_DEEP, VENOM, 0.35f * a, 0.2f * a);
        for (int i = 0; i < 8; i++) {
            // q cycles through [0,1) every 15 clock units; each drip slides down from the middle
            // and fades, so at q = 0.5 it sits 0.25h below mid at 0.4a.
            float q = frac(f.clock() / 15.0f + hash(f, i, 1));
            double ang = Math.PI * 2 * i / 8;
            // Same radius as the sphere band above, so the drips sit on the shell's surface.
            double r = g * 0.8 + h * 0.25;
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), mid.x + Math.cos(ang) * r, mid.y - q * h * 0.5, mid.z + Math.sin(ang) * r,
                    0.06f, BILE, VENOM, 0.8f * a * (1 - q));
        }
    }

    /** Plague incarnate: a towering cloud of plague boils around the caster, tendrils reaching for foes. */
    static void plagueIncarnate(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        for (int i = 0; i < 10; i++) {
            double ang = Math.PI * 2 * i / 10 + f.clock() * 0.02;
            double y = at.y + h * (0.3 + 0.9 * hash(f, i, 2));
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * g * 1.8, y, at.z + Math.sin(ang) * g * 1.8,
                    0.8f, FUME, VENOM, 0.35f * a, 10);
        }
        Vec3 mid = at.add(0, h * 0.6, 0);
        // Each foe returned gets a ribbon from the caster's middle to the foe's centre, its
        // midpoint lifted 0.8 plus a sway of up to 0.3.
        for (LivingEntity foe : SustainKit.foesNear(f.level(), f.body(), at, 8.0, 4)) {
            Vec3 p = foe.getPosition(f.partialTick()).add(0, foe.getBbHeight() * 0.5, 0);
            Vec3 bend = mid.lerp(p, 0.5).add(0, 0.8 + Math.sin(f.clock() * 0.2) * 0.3, 0);
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[] {mid, bend, p}, 0.3f, 0.08f, VENOM_DEEP, BILE, 0.5f * a, 0.8f * a);
        }
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.03, 0), UP, g * 3.5f, 24, VENOM_DEEP, FUME, 0.4f * a, 0.05f * a);
    }

    /** Venom overload: the veins glow, venom boils off the shoulders and a toxic ring throbs with each pulse. */
    static void venomOverload(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        for (int i = 0; i < 6; i++) {
            double ang = Math.PI * 2 * i / 6;
            FxGeometry.tendril(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * g * 0.5, at.y + h * 0.8, at.z + Math.sin(ang) * g * 0.5,
                    0.8f, 0.15f, f.clock() * 0.3f + i, 0.08f, VENOM, BILE, 0.7f * a, 6);
        }
        // throb is 1 at the pulse and about 0.37 five units later, so the ring swells from 1.2g
        // toward 2.7g while its alpha drops from 0.9a toward 0.3a.
        float throb = (float) Math.exp(-f.sincePulse() / 5.0);
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.05, at.z, g * (1.2f + 1.5f * (1 - throb)), 0.2f, BILE, (0.3f + 0.6f * throb) * a, 28);
        FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, g * 0.7f, h, 2.5f, f.clock() * 0.25f, 0.05f, VENOM, 0.6f * a, 30, 1.0f);
    }

    /** Antidote: clean green-white rings rise through the body, washing motes of poison up and away. */
    static void antidote(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        for (int k = 0; k < 3; k++) {
            // Three rings spaced a third of the 18-unit cycle apart, so one starts at the feet as
            // another fades out at 1.2h.
            float q = frac(f.clock() / 18.0f + k / 3.0f);
            FxGeometry.ring(f.b(), f.cam(), at.x, at.y + q * h * 1.2, at.z, g * 0.9f, 0.06f, CLEAN, (1 - q) * 0.8f * a, 24);
        }
        for (int i = 0; i < 8; i++) {
            float q = frac(f.clock() / 14.0f + hash(f, i, 3));
            double ang = hash(f, i, 4) * Math.PI * 2;
            // The colour moves from venom to white as q rises, so each mote whitens while climbing
            // from 0.3h to 1.3h.
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * g * 0.5, at.y + h * (0.3 + q), at.z + Math.sin(ang) * g * 0.5,
                    0.05f, FxGeometry.lerpColor(VENOM, WHITE, q), CLEAN, 0.7f * a * (1 - q));
        }
    }

    /** Corrode: the ground under the caster eats away in a rusty stain, bubbles of acid popping in it. */
    static void corrode(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float g = girth(f);
        // R sizes the stain; the glyph spans 0.8R and bubbles land within 0.9R.
        float R = g * 2.6f;
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.03, 0), UP, R, 24, RUST, VENOM_DEEP, 0.5f * a, 0.1f * a);
        FxGeometry.glyph(f.b(), f.cam(), at.x, at.y + 0.04, at.z, R * 0.8f, 9, 0.06f, f.clock() * 0.01, BILE, 0.4f * a, false);
        for (int i = 0; i < 8; i++) {
            float q = frac(f.clock() / 10.0f + hash(f, i, 5));
            // Taking the square root of the hash spreads bubbles evenly over the disc's area
            // instead of crowding them at the centre.
            double ang = hash(f, i, 6) * Math.PI * 2, r = Math.sqrt(hash(f, i, 7)) * R * 0.9;
            // Each bubble grows from nothing to 0.2 while fading, then restarts at its next cycle.
            FxGeometry.ring(f.b(), f.cam(), at.x + Math.cos(ang) * r, at.y + 0.05, at.z + Math.sin(ang) * r, 0.2f * q, 0.04f, BILE,
                    0.8f * a * (1 - q), 10);
        }
    }

    /**
     * ending only trims alpha to 60 percent: strength 1 with ending 1 gives 0.6.
     */
    private static float life(SustainFrame f) {
        return f.strength() * (1f - 0.4f * f.ending());
    }

    private static float tall(SustainFrame f) {
        return f.body().getBbHeight();
    }

    /**
     * Narrow bodies still get visible shapes: a width of 0.3 is raised to 0.6.
     */
    private static float girth(SustainFrame f) {
        return Math.max(0.6f, f.body().getBbWidth());
    }

    /**
     * The result stays in [0,1) for negative input too: -0.25 gives 0.75.
     */
    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Keyed on index, entity id and salt, so one index can draw separate values for phase, angle
     * and radius by changing the salt.
     */
    private static float hash(SustainFrame f, int i, int salt) {
        return SustainKit.hash(i, f.body().getId(), salt);
    }
}
