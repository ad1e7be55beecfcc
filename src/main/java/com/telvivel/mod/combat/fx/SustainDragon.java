/*
 * Draws the held visuals of the dragon line and the dragon mon skills. Each static method takes a
 * SustainFrame, computes its fade with life, returns below 0.01, and then issues FxGeometry calls
 * into f.b(). Sizes come from the body's bounding box through tall and girth, motion from
 * f.clock(), pulse flashes from flare, and scattered positions from hash seeded with the body's
 * entity id. trueDragon draws through the wings helper, and ascend and dragonsBoon through motes;
 * the helpers below match those in SustainDark, except that motes trail DRAKE_DEEP instead of
 * UMBRA.
 */
package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Held looks of the dragon line and the dragon mon skills: scales, helices, the true dragon,
 * judgment from above, boons and covenants.
 */
final class SustainDragon {
    private SustainDragon() {}

    /**
     * Colors are 32-bit ints with a top byte of 0xFF; opacity travels separately in each call's
     * alpha arguments.
     */
    private static final int DRAKE = 0xFF8F6AF7;
    private static final int DRAKE_DEEP = 0xFF3A1E8C;
    private static final int EMBER = 0xFFFF7A3A;
    private static final int MAGMA = 0xFFFFC070;
    private static final int SCALE = 0xFF5028C8;
    private static final int GOLD = 0xFFFFD86A;
    private static final int PALE = 0xFFE8E0FF;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Molten scales: rows of glowing scale plates ring the body, cracks of magma pulsing between them. */
    static void moltenScales(SustainFrame f) {
        float a = life(f);
        // Besides the fade check, drawing is skipped when the frame reports the body as not shown.
        if (a < 0.01f || !f.bodyShown()) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        // Heat swings between 0 and 1 at 0.2 radians per clock unit and drives only the magma
        // rings' opacity.
        float heat = 0.5f + 0.5f * (float) Math.sin(f.clock() * 0.2);
        for (int row = 0; row < 3; row++) {
            // Rows sit at 0.25, 0.5 and 0.75 of body height.
            double y = at.y + h * (0.25 + 0.25 * row);
            for (int i = 0; i < 8; i++) {
                // Each row is shifted half a slot (22.5 degrees) from the one below; row 2 shifts
                // a full slot, so its plates line up with row 0.
                double ang = Math.PI * 2 * (i + 0.5 * row) / 8;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Plates sit at 0.6 girth, each facing outward along its own angle.
                Vec3 c = new Vec3(at.x, y, at.z).add(out.scale(g * 0.6));
                FxGeometry.plate(f.b(), f.cam(), c, out, UP, 0.16f, 0.04f, 0.02f, 5, EMBER, SCALE, 0.8f * a);
            }
            // The ring sits 0.12 body heights below its plate row, at 0.62 girth, just outside the
            // plates at 0.6.
            FxGeometry.ring(f.b(), f.cam(), at.x, y - h * 0.12, at.z, g * 0.62f, 0.03f, MAGMA, heat * 0.7f * a, 24);
        }
    }

    /** True dragon: two draconic helices coil the body and great wings unfold from the back. */
    static void trueDragon(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        // Two spirals with phases 3.14 apart, about half a turn, one DRAKE and one EMBER.
        for (int k = 0; k < 2; k++)
            FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, g * 1.2f, h * 1.3f, 2.0f, f.clock() * 0.1f + k * 3.14f,
                    0.12f, k == 0 ? DRAKE : EMBER, 0.7f * a, 36, 1.0f);
        // Wings are rooted at three quarters of body height, with a span of three girths.
        wings(f, at.add(0, h * 0.75, 0), g * 3.0, DRAKE_DEEP, DRAKE, a);
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.03, 0), UP, g * 2.5f, 24, DRAKE, DRAKE_DEEP, 0.35f * a, 0.0f);
    }

    /** Eternal ascendance: a helix of light climbs high above the caster, stars streaming up its core. */
    static void eternalAscendance(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        // The spiral and the core cylinder both reach h + 5.0, five blocks above the top of the
        // body.
        FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, g * 1.4f, h + 5.0f, 3.0f, f.clock() * 0.15f, 0.18f, GOLD, 0.6f * a, 48, 1.0f);
        FxGeometry.cylinder(f.b(), f.cam(), at, at.add(0, h + 5.0, 0), g * 0.5f, g * 0.1f, 10, PALE, DRAKE, 0.3f * a, 0.0f);
        for (int i = 0; i < 12; i++) {
            // Each spark climbs the core once every 25 clock units, starting from its hash phase,
            // and fades by (1 - q) as it rises.
            float q = frac(f.clock() / 25.0f + hash(f, i, 1));
            // Math.cos(i) and Math.sin(i) use the integer index directly as radians, scattering
            // the twelve sparks around a 0.3 girth circle.
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(i) * g * 0.3, at.y + q * (h + 5.0), at.z + Math.sin(i) * g * 0.3,
                    0.08f, PALE, GOLD, 0.8f * a * (1 - q));
        }
    }

    /** Draconic judgment: a dragon's eye opens in the sky and a lance of light falls on each nearby foe. */
    static void draconicJudgment(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        // The eye hangs 4.0 above the top of the body.
        Vec3 eye = f.at().add(0, tall(f) + 4.0, 0);
        Vec3 face = f.cam().subtract(eye);
        // Turned toward the camera; when the camera is within 0.001 of the eye, UP is used instead
        // of normalizing a near-zero vector.
        face = face.lengthSqr() < 1e-6 ? UP : face.normalize();
        FxGeometry.disc(f.b(), f.cam(), eye, face, 1.4f, 24, GOLD, DRAKE, 0.7f * a, 0.2f * a);
        FxGeometry.ringDir(f.b(), f.cam(), eye.x, eye.y, eye.z, face, 1.5f, 0.1f, EMBER, 0.8f * a, 28);
        // A vertical bar 1.8 tall through the eye's centre.
        FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), eye.add(0, -0.9, 0), eye.add(0, 0.9, 0), 0.2f, DRAKE_DEEP, a);
        float flash = flare(f);
        // One lance and one ground ring for each entity that SustainKit.foesNear returns for this
        // level, body, position and the values 10.0 and 12.0-distinct arguments 12.0 and 5.
        for (LivingEntity foe : SustainKit.foesNear(f.level(), f.body(), f.at(), 12.0, 5)) {
            Vec3 p = foe.getPosition(f.partialTick());
            // With flash = flare, lance width runs from 0.3 at a pulse down toward 0.1, and its
            // opacity from 0.9 of a down toward 0.3 of a.
            FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), eye, p, 0.1f + 0.2f * flash, GOLD, (0.3f + 0.6f * flash) * a);
            FxGeometry.ring(f.b(), f.cam(), p.x, p.y + 0.05, p.z, 0.8f, 0.1f, EMBER, 0.7f * a, 18);
        }
    }

    /** Dragon ascend (mon skill): a single violet helix rises around the mon with embers flicking off. */
    static void ascend(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, g * 0.9f, h * 1.6f, 2.5f, f.clock() * 0.2f, 0.14f, DRAKE, 0.75f * a, 36, 1.0f);
        // Motes rise over the same 1.6 body heights as the spiral, at a radius of one girth.
        motes(f, at, g, h * 1.6, 8, EMBER, a);
    }

    /** Dragon guard (mon skill): a shell of scale plates hangs about the mon and brightens on each pulse. */
    static void guard(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 mid = f.at().add(0, tall(f) * 0.5, 0);
        // The shell radius grows with both size measures: girth 0.6 and height 1.8 give 0.78 +
        // 0.54 = 1.32.
        float r = girth(f) * 1.3f + tall(f) * 0.3f;
        // The band runs from -0.9 to 1.0 rather than -1 to 1; its second alpha goes from 0.5 of a
        // at a pulse down toward 0.2 of a.
        FxGeometry.sphereBand(f.b(), f.cam(), mid, UP, r, -0.9f, 1.0f, 5, 18, SCALE, DRAKE, 0.25f * a, (0.2f + 0.3f * flare(f)) * a);
        for (int i = 0; i < 6; i++) {
            double ang = Math.PI * 2 * i / 6 + f.clock() * 0.03;
            // Tilted 0.2 upward and normalized, so each plate sits on the shell slightly above its
            // equator.
            Vec3 out = new Vec3(Math.cos(ang), 0.2, Math.sin(ang)).normalize();
            FxGeometry.plate(f.b(), f.cam(), mid.add(out.scale(r)), out, UP, 0.3f, 0.06f, 0.03f, 6, DRAKE, PALE, 0.6f * a);
        }
    }

    /** Dragon's boon: draconic runes turn at the feet and a warm glow rises through the body. */
    static void dragonsBoon(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float g = girth(f);
        FxGeometry.glyph(f.b(), f.cam(), at.x, at.y + 0.04, at.z, g * 2.0f, 8, 0.1f, f.clock() * 0.03, GOLD, 0.7f * a, true);
        // The second glyph is 0.01 higher than the first and turns the other way, and its last
        // argument is false where the first's is true.
        FxGeometry.glyph(f.b(), f.cam(), at.x, at.y + 0.05, at.z, g * 1.3f, 4, 0.08f, -f.clock() * 0.05, EMBER, 0.6f * a, false);
        motes(f, at, g * 0.8, tall(f) * 1.2, 10, GOLD, a);
        // The puff's alpha is driven only by flare, so it shows after a pulse and fades to nearly
        // nothing between pulses.
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), at.x, at.y + tall(f) * 0.5, at.z, g, MAGMA, EMBER, 0.2f * flare(f) * a, 12);
    }

    /** Dragon covenant (mon skill): two helices, violet and ember, braid up and close into a crest ring. */
    static void dragonCovenant(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, g * 1.1f, h * 1.2f, 2.0f, f.clock() * 0.12f, 0.1f, DRAKE, 0.7f * a, 32, 1.0f);
        // The same spiral as the line above with the phase negated, so the two helices turn in
        // opposite senses and cross as they rise.
        FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, g * 1.1f, h * 1.2f, 2.0f, -f.clock() * 0.12f, 0.1f, EMBER, 0.7f * a, 32, 1.0f);
        // The crest sits at 1.25 body heights, just above the spirals' 1.2 height argument.
        Vec3 crest = at.add(0, h * 1.25, 0);
        FxGeometry.ring(f.b(), f.cam(), crest.x, crest.y, crest.z, g * 1.1f, 0.08f, GOLD, 0.8f * a, 24);
        // Its alpha is scaled by flare, so the burst flashes on each pulse.
        FxGeometry.starBurst(f.b(), f.cam(), f.L(), f.U(), crest.x, crest.y, crest.z, 0.6f, 0.2f, 6, GOLD, PALE, 0.6f * flare(f) * a, f.clock() * 0.05f);
    }

    /**
     * Builds a pair of wings from two horizontal vectors: side, perpendicular to the body's
     * facing, and behind, opposite to the facing (a Minecraft body faces (-sin yaw, 0, cos yaw)).
     */
    private static void wings(SustainFrame f, Vec3 back, double span, int deep, int edge, float a) {
        float yaw = (float) Math.toRadians(f.body().getYRot());
        Vec3 side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 behind = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
        // Beat moves both tips up and down by up to 0.4.
        double beat = Math.sin(f.clock() * 0.12) * 0.4;
        for (int k = -1; k <= 1; k += 2) {
            Vec3 root = back.add(behind.scale(0.25));
            // Each tip lies span to its side, 0.6 further back and 0.8 + beat up; k = -1 and 1
            // mirror the pair.
            Vec3 tip = root.add(side.scale(k * span)).add(behind.scale(0.6)).add(0, 0.8 + beat, 0);
            // A wide deep-colored fang first, then a thinner edge-colored one over it on the same
            // root and tip.
            FxGeometry.fang(f.b(), f.cam(), root, tip, new Vec3(0, -0.7, 0), 0.9f, deep, 0.7f * a);
            FxGeometry.fang(f.b(), f.cam(), root, tip, new Vec3(0, -0.7, 0), 0.25f, edge, 0.8f * a);
        }
    }

    /**
     * Same rise-and-fade scheme as in SustainDark: q = frac(clock / 30 + hash phase) lifts each
     * mote to q * h and fades it by (1 - q).
     */
    private static void motes(SustainFrame f, Vec3 at, double r, double h, int n, int color, float a) {
        for (int i = 0; i < n; i++) {
            float q = frac(f.clock() / 30.0f + hash(f, i, 9));
            double ang = hash(f, i, 10) * Math.PI * 2;
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * r, at.y + q * h, at.z + Math.sin(ang) * r,
                    0.06f, color, DRAKE_DEEP, 0.7f * a * (1 - q));
        }
    }

    private static float life(SustainFrame f) {
        // Ending 1 leaves 0.6 of strength, ending 0.5 leaves 0.8.
        return f.strength() * (1f - 0.4f * f.ending());
    }

    private static float flare(SustainFrame f) {
        // 1 right on a pulse, about 0.37 six clock units later and about 0.14 after twelve.
        return (float) Math.exp(-f.sincePulse() / 6.0);
    }

    private static float tall(SustainFrame f) {
        return f.body().getBbHeight();
    }

    private static float girth(SustainFrame f) {
        // Floored at 0.6 so that every radius derived from girth keeps a minimum size.
        return Math.max(0.6f, f.body().getBbWidth());
    }

    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    private static float hash(SustainFrame f, int i, int salt) {
        return SustainKit.hash(i, f.body().getId(), salt);
    }
}
