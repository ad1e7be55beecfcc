/*
 * Draws the cast effects for poison abilities. draw sends a string key to one of nine private
 * renderers. Each renderer scales its shapes by sc around the anchor at and uses yaw to place
 * effects that sit ahead of the caster. Each times its growth and loops from age using smooth,
 * frac and the arc helper. The shapes are puffs, rings, discs, sphere bands, tendrils and sparks,
 * emitted through FxGeometry into the VertexConsumer. Scatter values come from hash, keyed by loop
 * index, a salt and FxAbilities.ANCHOR_ID_LIVE. The class holds only constants.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Poison move looks: spat toxin, toxic bursts, the miasma veil and bog, the plague bearer and
 * the pandemic, and the cast moments of the held poison skills. Venom strike, pestilent lunge,
 * venom overload and the antidote keep their looks in FxAbilities.
 */
final class CastPoison {
    private CastPoison() {}

    private static final int VENOM = 0xFFC66AE0;
    private static final int VENOM_DEEP = 0xFF4E1A66;
    private static final int BILE = 0xFF9BE64A;
    private static final int BILE_DEEP = 0xFF3E6A1A;
    private static final int FUME = 0xFF6E4A80;
    private static final int FROTH = 0xFFEFC9FF;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Returns true when a renderer ran, and false for a null or unknown key. Null is checked first
     * because switching on a null String throws.
     */
    static boolean draw(String key, FxStyle style, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        if (key == null) return false;
        switch (key) {
            case "poison.spit_toxin" -> spitToxin(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "poison.toxic_burst" -> toxicBurst(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "poison.miasma_veil" -> miasmaVeil(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "poison.plague_bearer" -> plagueBearer(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "poison.pandemic" -> pandemic(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "poison.miasma_bog" -> miasmaBog(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "poison.noxious_carapace" -> noxiousCarapace(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "poison.plague_incarnate" -> plagueIncarnate(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "poison.corrode" -> corrode(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Spit toxin: a glob arcs from the mouth, dripping as it flies, and splashes where it lands. */
    private static void spitToxin(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        // Every renderer in this class skips drawing below 0.01 alpha.
        if (alpha < 0.01f) return;
        Vec3 fwd = forward(yaw);
        // The glob leaves from 0.4*sc ahead at a height of 1.5*sc and lands on the ground 7*sc
        // ahead.
        Vec3 mouth = at.add(fwd.scale(0.4 * sc)).add(0, 1.5 * sc, 0);
        Vec3 land = at.add(fwd.scale(7.0 * sc));
        // Flight is linear over 6 age units, and the splash branch takes over once k reaches 1.
        float k = Mth.clamp(age / 6.0f, 0.0f, 1.0f);
        if (k < 1.0f) {
            // arc adds a bow of 1.4*sc at mid-flight above the straight line from mouth to landing
            // point.
            Vec3 glob = arc(mouth, land, k, 1.4 * sc);
            FxGeometry.puff(b, cam, L, U, glob.x, glob.y, glob.z, 0.25f * sc, BILE, VENOM, 0.95f * alpha, 10);
            for (int i = 1; i <= 4; i++) {
                // Drip i sits 0.06*i behind the glob on the same path, clamped at the mouth. It is
                // dropped 0.15*i*sc lower and drawn at 1/i of the spark alpha, so four fading
                // drops hang under the trail.
                Vec3 drip = arc(mouth, land, Math.max(0, k - i * 0.06f), 1.4 * sc).add(0, -0.15 * i * sc, 0);
                FxGeometry.spark(b, cam, L, U, drip.x, drip.y, drip.z, 0.05f * sc, BILE, s.glow(), 0.7f * alpha / i);
            }
            // Returning here keeps the splash from drawing while the glob is still in the air.
            return;
        }
        // The splash starts at age 6 and spreads over 5 more units.
        float splash = smooth((age - 6.0f) / 5.0f);
        FxGeometry.disc(b, cam, land.add(0, 0.03, 0), UP, (0.4f + 1.2f * splash) * sc, 16, BILE, BILE_DEEP, 0.7f * alpha, 0.2f * alpha);
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6;
            // Droplets move out to 1.2*sc while their height follows 4s(1-s)*0.6*sc. That peaks at
            // 0.6*sc when splash is 0.5 and returns to the ground at 1.
            Vec3 d = land.add(Math.cos(a) * 1.2 * splash * sc, 4.0 * splash * (1 - splash) * 0.6 * sc, Math.sin(a) * 1.2 * splash * sc);
            FxGeometry.spark(b, cam, L, U, d.x, d.y, d.z, 0.07f * sc, BILE, VENOM, 0.8f * alpha);
        }
    }

    /** Toxic burst: bubbles of venom swell around the caster and pop in a ring of droplets. */
    private static void toxicBurst(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // One ease over 8 units drives the spread, the shrink and the fade.
        float k = smooth(age / 8.0f);
        for (int i = 0; i < 9; i++) {
            // The hash is added in radians with no 2π factor, which nudges each bubble off its
            // even ninth of the circle.
            double a = Math.PI * 2 * i / 9 + hash(i, 1);
            double r = (0.6 + 2.6 * k) * sc;
            // Bubbles shrink to 40% of their size as k reaches 1, while their alpha falls as 1 -
            // k.
            float swell = (0.2f + 0.35f * hash(i, 2)) * sc * (1 - k * 0.6f);
            FxGeometry.puff(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.6 * sc + hash(i, 3) * sc, at.z + Math.sin(a) * r,
                    swell, VENOM, FUME, 0.7f * alpha * (1 - k), 10);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.5f + 3.5f * k) * sc, 0.3f * sc, BILE, (1 - k) * alpha, 30);
        // The central froth puff shrinks to nothing by k = 1.
        FxGeometry.puff(b, cam, L, U, at.x, at.y + 1.0 * sc, at.z, 1.1f * sc * (1 - k), FROTH, s.glow(), 0.6f * alpha, 12);
    }

    /** Miasma veil: a violet haze wraps the caster, slow fumes orbiting inside it. */
    private static void miasmaVeil(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // wrap eases to 1 by age 6 and scales both the haze radius and the fume alpha.
        float wrap = smooth(age / 6.0f);
        Vec3 mid = at.add(0, 1.0 * sc, 0);
        FxGeometry.sphereBand(b, cam, mid, UP, 1.5f * sc * wrap, -0.8f, 0.9f, 4, 16, VENOM_DEEP, FUME,
                0.35f * alpha, 0.15f * alpha);
        for (int i = 0; i < 8; i++) {
            // Even-indexed fumes orbit one way and odd ones the other, at 0.08 radians per age
            // unit.
            double a = Math.PI * 2 * i / 8 + age * 0.08 * (i % 2 == 0 ? 1 : -1);
            // Each fume bobs up to 0.7*sc around mid height, with its phase offset by its index.
            double y = mid.y + Math.sin(age * 0.2 + i) * 0.7 * sc;
            FxGeometry.puff(b, cam, L, U, mid.x + Math.cos(a) * 1.2 * sc, y, mid.z + Math.sin(a) * 1.2 * sc,
                    0.45f * sc, FUME, VENOM, 0.4f * alpha * wrap, 10);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, 1.5f * sc, 0.2f * sc, s.glow(), 0.4f * alpha, 24);
    }

    /** Plague bearer: fume tendrils rise from the caster and spores drift off them in every direction. */
    private static void plagueBearer(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // rise eases to 1 by age 6 and sets the tendril height, up to 2*sc.
        float rise = smooth(age / 6.0f);
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6;
            // Six tendrils start on a 0.5*sc circle at a height of 0.8*sc. The value age*0.25 + i
            // differs per tendril and advances with age.
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * 0.5 * sc, at.y + 0.8 * sc, at.z + Math.sin(a) * 0.5 * sc,
                    2.0f * sc * rise, 0.35f * sc, age * 0.25f + i, 0.14f * sc, VENOM_DEEP, BILE, 0.7f * alpha, 8);
        }
        for (int i = 0; i < 16; i++) {
            // Each spore cycles every 10 age units with a hashed phase. Over one cycle it drifts
            // from 0.6*sc to 3.6*sc out and from 1.2*sc to 2.7*sc up, fading as 1 - q.
            float q = frac(age / 10.0f + hash(i, 4));
            double a = hash(i, 5) * Math.PI * 2;
            double r = (0.6 + 3.0 * q) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + (1.2 + 1.5 * q) * sc, at.z + Math.sin(a) * r,
                    0.07f * sc, BILE, s.glow(), 0.8f * alpha * (1 - q));
        }
    }

    /** Pandemic: a toxic cloud rolls out in great rings, bubbles bursting across the whole spread. */
    private static void pandemic(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        // Drawing is skipped when the box reaching 12 to each side, 2 below and 5 above the anchor
        // fails FxGeometry.visible.
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 12, at.y - 2, at.z - 12, at.x + 12, at.y + 5, at.z + 12)) return;
        // roll eases over 16 age units, the slowest ramp in this class, and the cloud rim R grows
        // to 10*sc.
        float roll = smooth(age / 16.0f);
        float R = 10.0f * sc * roll;
        for (int i = 0; i < 16; i++) {
            // Sixteen rim puffs turn slowly, at 0.02 radians per age unit.
            double a = Math.PI * 2 * i / 16 + age * 0.02;
            FxGeometry.puff(b, cam, L, U, at.x + Math.cos(a) * R, at.y + 0.8 * sc, at.z + Math.sin(a) * R,
                    1.3f * sc, FUME, VENOM, 0.45f * alpha, 10);
        }
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, R, 32, VENOM_DEEP, FUME, 0.35f * alpha, 0.1f * alpha);
        for (int i = 0; i < 20; i++) {
            float q = frac(age / 6.0f + hash(i, 6));
            // Taking the square root of the hashed value pushes bubble positions outward, so they
            // spread across the disc instead of bunching at its centre.
            double a = hash(i, 7) * Math.PI * 2, r = Math.sqrt(hash(i, 8)) * R;
            // Each bubble ring grows from 0 to 0.3*sc and fades as q runs through its 6-unit
            // cycle, so the pop repeats.
            FxGeometry.ring(b, cam, at.x + Math.cos(a) * r, at.y + 0.06, at.z + Math.sin(a) * r, 0.3f * sc * q, 0.05f * sc,
                    BILE, 0.7f * alpha * (1 - q), 10);
        }
    }

    /** Miasma bog: a sucking pool spreads ahead, bubbling and breathing fumes. */
    private static void miasmaBog(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // The bog is centred 3*sc ahead along the facing, and its radius R grows to 2.8*sc by age
        // 6.
        Vec3 pool = at.add(forward(yaw).scale(3.0 * sc));
        float spread = smooth(age / 6.0f);
        float R = 2.8f * sc * spread;
        FxGeometry.disc(b, cam, pool.add(0, 0.03, 0), UP, R, 24, BILE_DEEP, VENOM_DEEP, 0.7f * alpha, 0.3f * alpha);
        FxGeometry.glyph(b, cam, pool.x, pool.y + 0.04, pool.z, R, 20, 0.15f * sc, age * 0.05, BILE, 0.5f * alpha, false);
        for (int i = 0; i < 10; i++) {
            float q = frac(age / 5.0f + hash(i, 9));
            // Bubbles stay within 90% of R, and the square root spreads them over the area.
            double a = hash(i, 10) * Math.PI * 2, r = Math.sqrt(hash(i, 11)) * R * 0.9;
            double x = pool.x + Math.cos(a) * r, z = pool.z + Math.sin(a) * r;
            // The surface bubble grows with q and fades as 1 - q.
            FxGeometry.puff(b, cam, L, U, x, pool.y + 0.1 + q * 0.2 * sc, z, 0.15f * sc * q, BILE, s.glow(), 0.8f * alpha * (1 - q), 8);
            // The fume above rises 1.2*sc per cycle. Its alpha factor 0.25*q(1-q) is zero at both
            // ends and peaks at 0.0625*alpha when q = 0.5.
            FxGeometry.puff(b, cam, L, U, x, pool.y + 0.4 * sc + q * 1.2 * sc, z, 0.35f * sc, FUME, VENOM, 0.25f * alpha * q * (1 - q), 8);
        }
    }

    /** Noxious carapace: venom wells up over the body and hardens into a glossy shell. */
    private static void noxiousCarapace(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // coat eases to 1 by age 6.
        float coat = smooth(age / 6.0f);
        Vec3 mid = at.add(0, 1.0 * sc, 0);
        // The band's second bound climbs from -1.0 to 1.0 as coat goes from 0 to 1, while the
        // first bound stays at -1.0, so the band widens to the full range.
        FxGeometry.sphereBand(b, cam, mid, UP, 0.9f * sc, -1.0f, -1.0f + 2.0f * coat, 5, 14, VENOM_DEEP, VENOM, 0.5f * alpha, 0.35f * alpha);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            // Sparks ride upward from at.y to 2*sc as coat grows; they take x and z from mid but
            // height from at.
            FxGeometry.spark(b, cam, L, U, mid.x + Math.cos(a) * 0.9 * sc, at.y + coat * 2.0 * sc, mid.z + Math.sin(a) * 0.9 * sc,
                    0.06f * sc, BILE, s.glow(), 0.8f * alpha);
        }
    }

    /** Plague incarnate: a towering plague cloud boils up from the caster and spreads overhead. */
    private static void plagueIncarnate(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        // Drawing is skipped when the box reaching 6 to each side, 1 below and 7 above the anchor
        // fails FxGeometry.visible.
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 6, at.y - 1, at.z - 6, at.x + 6, at.y + 7, at.z + 6)) return;
        // boil eases to 1 by age 10. The column climbs to 5*sc, and the crown of puffs rises with
        // it while widening to 2.5*sc.
        float boil = smooth(age / 10.0f);
        FxGeometry.cylinder(b, cam, at, at.add(0, 5.0 * sc * boil, 0), 1.0f * sc, 2.0f * sc, 12, VENOM_DEEP, FUME, 0.45f * alpha, 0.1f * alpha);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8 + age * 0.03;
            FxGeometry.puff(b, cam, L, U, at.x + Math.cos(a) * 2.5 * sc * boil, at.y + 5.0 * sc * boil, at.z + Math.sin(a) * 2.5 * sc * boil,
                    1.2f * sc, FUME, VENOM, 0.45f * alpha, 10);
        }
    }

    /** Corrode: an acid stain eats outward through the ground, hissing bubbles breaking in it. */
    private static void corrode(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // eat eases over 8 units, and the stain disc and its rim ring share R, which reaches up to
        // 2.5*sc.
        float eat = smooth(age / 8.0f);
        float R = 2.5f * sc * eat;
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, R, 24, BILE_DEEP, VENOM_DEEP, 0.6f * alpha, 0.2f * alpha);
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, R, 0.15f * sc, BILE, 0.8f * alpha, 24);
        for (int i = 0; i < 8; i++) {
            float q = frac(age / 6.0f + hash(i, 12));
            // Froth rings are scattered inside the current stain by the square root of a hash.
            // Each grows to 0.2*sc and fades on its own 6-unit cycle.
            double a = Math.PI * 2 * hash(i, 13), r = Math.sqrt(hash(i, 14)) * R;
            FxGeometry.ring(b, cam, at.x + Math.cos(a) * r, at.y + 0.05, at.z + Math.sin(a) * r, 0.2f * sc * q, 0.04f * sc, FROTH,
                    0.7f * alpha * (1 - q), 10);
        }
    }

    /**
     * Straight lerp from a to b plus a lift of 4t(1-t)*bow. The lift is 0 at both ends and equals
     * bow at t = 0.5; at t = 0.25 it is 0.75*bow.
     */
    private static Vec3 arc(Vec3 a, Vec3 b, float t, double bow) {
        return a.lerp(b, t).add(0, 4.0 * t * (1 - t) * bow, 0);
    }

    /**
     * Smoothstep: the input is clamped to [0,1] before 3c² - 2c³, so smooth(0.25) = 0.15625 and
     * ramps hold at their end values.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        return c * c * (3.0f - 2.0f * c);
    }

    /**
     * Fractional part, rounded toward negative infinity, so negative phases stay in [0,1):
     * frac(-0.25) = 0.75.
     */
    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Per-index scatter, with a separate salt for each use; no age goes in, so the motion comes
     * from callers' age terms.
     */
    private static float hash(int i, int salt) {
        return SustainKit.hash(i, FxAbilities.ANCHOR_ID_LIVE, salt);
    }

    /**
     * Unit horizontal facing for a yaw in radians; yaw 0 gives (0, 0, 1).
     */
    private static Vec3 forward(float yaw) {
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }
}
