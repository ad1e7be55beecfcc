package com.telvivel.mod.combat.fx;

import net.minecraft.world.phys.Vec3;

/**
 * Held looks of the flying line and the tailwind mon skill: cyclones, gale guardians, the sky
 * sovereign, wind walking, feather guards and updrafts.
 */
final class SustainFlying {
    private SustainFlying() {}

    private static final int GUST = 0xFFC9C2F7;
    private static final int GUST_DEEP = 0xFF8F82E0;
    private static final int SKY = 0xFFB8E4FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int FEATHER = 0xFFF2F0FF;
    private static final int GOLD = 0xFFFFE08A;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Cyclone shield: three wind bands whirl about the body at different heights and speeds. */
    static void cycloneShield(SustainFrame f) {
        // Every look starts here. The result is strength dimmed while the look ends, and nothing
        // is drawn below 0.01.
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        // There are three bands, at 0.2, 0.55 and 0.9 of the height. They spin at 0.3, 0.4 and 0.5
        // radians per clock unit, with radii of 1.2, 1.35 and 1.5 girth. The middle band is white.
        for (int k = 0; k < 3; k++) {
            double y = at.y + h * (0.2 + 0.35 * k);
            double spin = f.clock() * (0.3 + 0.1 * k);
            // Each band spans 4 radians rather than a full turn, so a gap travels round with it.
            FxGeometry.ringArc(f.b(), f.cam(), at.x, y, at.z, g * (1.2f + 0.15f * k), 0.15f, spin, spin + 4.0, k == 1 ? WHITE : GUST,
                    0.6f * a, 20);
        }
        FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, g * 1.3f, h * 1.1f, 2.0f, f.clock() * 0.4f, 0.06f, SKY, 0.35f * a, 30, 1.0f);
    }

    /** Gale guardian: a tall spirit of wind stands behind the caster, arms of gust wrapping forward. */
    static void galeGuardian(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        float yaw = (float) Math.toRadians(f.body().getYRot());
        // This points opposite to the facing (-sin, 0, cos), so the spirit stands at the caster's
        // back.
        Vec3 behind = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
        Vec3 root = at.add(behind.scale(g * 1.2));
        FxGeometry.cylinder(f.b(), f.cam(), root, root.add(0, h * 1.8, 0), g * 0.4f, g * 0.9f, 10, GUST_DEEP, GUST, 0.15f * a, 0.35f * a);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), root.x, root.y + h * 1.9, root.z, g * 0.7f, WHITE, GUST, 0.45f * a, 12);
        // k is -1 and then 1, which mirrors one arm to each side.
        for (int k = -1; k <= 1; k += 2) {
            Vec3 side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)).scale(k * g * 1.4);
            // Each arm runs from the spirit's shoulder out to the side. It ends in front of the
            // caster at 0.8 of that sideways reach.
            Vec3[] arm = {root.add(0, h * 1.5, 0), root.add(side).add(0, h * 1.2, 0), at.add(side.scale(0.8)).add(0, h * 0.7, 0)};
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), arm, 0.35f, 0.1f, GUST, WHITE, 0.4f * a, 0.7f * a);
        }
    }

    /** Sky sovereign: a halo of wind blades turns high above, and a bright pillar of air holds the caster. */
    static void skySovereign(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        Vec3 halo = at.add(0, h + 0.6, 0);
        for (int i = 0; i < 6; i++) {
            // There are six blades 60 degrees apart, each spanning 0.6 radians about its own
            // angle.
            double ang = Math.PI * 2 * i / 6 + f.clock() * 0.15;
            FxGeometry.arc(f.b(), f.cam(), halo.x, halo.y, halo.z, (float) ang, -0.3f, 0.3f, g * 1.2f, 0.12f, GOLD, 0.8f * a, 6);
        }
        // The top alpha is 0, so the pillar fades out 3 blocks above the head.
        FxGeometry.cylinder(f.b(), f.cam(), at, at.add(0, h + 3.0, 0), g * 0.8f, g * 0.6f, 12, SKY, WHITE, 0.3f * a, 0.0f);
        // The ring brightness is 0.8 at a pulse and settles back to 0.3.
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.05, at.z, g * 2.4f, 0.15f, GUST, (0.3f + 0.5f * flare(f)) * a, 28);
    }

    /** Tailwind (mon skill): streaks of wind stream past the mon from behind, pushing it on. */
    static void tailwind(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        float yaw = (float) Math.toRadians(f.body().getYRot());
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)), side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        for (int i = 0; i < 8; i++) {
            // Salt 1 staggers each streak's cycle. Salt 2 sets its sideways offset within 1.2
            // girth, and salt 3 its height between 0.15 and 0.95 of the body. All three stay fixed
            // for a given body.
            float q = frac(f.clock() / 10.0f + hash(f, i, 1));
            double off = (hash(f, i, 2) - 0.5) * 2.4 * g, y = at.y + h * (0.15 + 0.8 * hash(f, i, 3));
            // Over each 10-unit cycle the head slides from 2 girth behind the middle to 2 girth
            // ahead, fading as it goes. The tail trails 1.2 girth back.
            Vec3 head = new Vec3(at.x, y, at.z).add(side.scale(off)).add(fwd.scale((q - 0.5) * 4.0 * g));
            FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), head.subtract(fwd.scale(1.2 * g)), head, 0.05f, WHITE, 0.6f * a * (1 - q));
        }
    }

    /** Wind walker: little cushions of air puff under each step, and a light trail follows the feet. */
    static void windWalker(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float g = girth(f);
        for (int i = 0; i < 3; i++) {
            // The phases are a third apart, so one ring is always spreading. Its radius grows from
            // 0.4 to 1.6 girth.
            float q = frac(f.clock() / 12.0f + i / 3.0f);
            FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.05, at.z, g * (0.4f + 1.2f * q), 0.08f, GUST, (1 - q) * 0.6f * a, 20);
        }
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), at.x, at.y + 0.1, at.z, g * 0.6f, WHITE, SKY, 0.3f * a, 10);
        FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, g * 0.7f, 0.5f, 1.5f, f.clock() * 0.5f, 0.05f, SKY, 0.5f * a, 16, 1.0f);
    }

    /** Feather guard: feathers circle the body in a slow fan, turning their edges to any blow. */
    static void featherGuard(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        for (int i = 0; i < 9; i++) {
            double ang = Math.PI * 2 * i / 9 + f.clock() * 0.05;
            // i % 3 sets three tiers, at 0.3, 0.5 and 0.7 of the height.
            double y = at.y + h * (0.3 + 0.4 * ((i % 3) / 2.0));
            Vec3 base = new Vec3(at.x + Math.cos(ang) * g * 1.2, y, at.z + Math.sin(ang) * g * 1.2);
            // The tip follows the circle's tangent, so each feather lies along its direction of
            // travel.
            Vec3 tip = base.add(-Math.sin(ang) * 0.5, 0.15, Math.cos(ang) * 0.5);
            FxGeometry.fang(f.b(), f.cam(), base, tip, new Vec3(Math.cos(ang) * 0.1, 0.05, Math.sin(ang) * 0.1), 0.14f, FEATHER, 0.85f * a);
            FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), base, tip, 0.015f, GUST_DEEP, 0.8f * a);
        }
    }

    /** Updraft: a column of rising air lifts leaves of light from the ground around the caster. */
    static void updraft(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        FxGeometry.cylinder(f.b(), f.cam(), at, at.add(0, h * 2.5, 0), g * 1.4f, g * 1.0f, 14, SKY, WHITE, 0.25f * a, 0.0f);
        for (int i = 0; i < 14; i++) {
            float q = frac(f.clock() / 18.0f + hash(f, i, 4));
            // The sparks twist up to 3 radians round the column as they climb to its top at 2.5
            // heights.
            double ang = hash(f, i, 5) * Math.PI * 2 + q * 3.0;
            double r = g * (0.4 + 0.9 * hash(f, i, 6));
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * r, at.y + q * h * 2.5, at.z + Math.sin(ang) * r,
                    0.06f, WHITE, GUST, 0.8f * a * (1 - q));
        }
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.05, at.z, g * 1.4f, 0.12f, GUST, 0.5f * a, 24);
    }

    /**
     * Strength, reduced by 40% of ending. For example, strength 1 with ending 1 gives 0.6.
     */
    private static float life(SustainFrame f) {
        return f.strength() * (1f - 0.4f * f.ending());
    }

    /**
     * This is 1 at a pulse, about 0.37 six units later and about 0.05 after eighteen.
     */
    private static float flare(SustainFrame f) {
        return (float) Math.exp(-f.sincePulse() / 6.0);
    }

    private static float tall(SustainFrame f) {
        return f.body().getBbHeight();
    }

    private static float girth(SustainFrame f) {
        // Width is floored at 0.6 so that slim bodies still get rings wide enough to see.
        return Math.max(0.6f, f.body().getBbWidth());
    }

    private static float frac(float x) {
        // Returns the fractional part, always in [0, 1). For example, -0.25 gives 0.75, so cycles
        // keep running for negative input.
        return x - (float) Math.floor(x);
    }

    private static float hash(SustainFrame f, int i, int salt) {
        // Keyed on the entity id, so each body keeps its own fixed scatter from frame to frame.
        // The salt gives separate values for the same index.
        return SustainKit.hash(i, f.body().getId(), salt);
    }
}
