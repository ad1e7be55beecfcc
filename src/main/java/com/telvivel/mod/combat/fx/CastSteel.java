/*
 * Draws the cast effects for steel abilities. draw maps a string key to one of eight private
 * renderers. Each renderer scales its shapes by sc about the anchor at, places forward-facing
 * effects with yaw, and times growth, falls and loops from age. The shapes are boulders,
 * cylinders, walls, rings, shards, flame tongues and sparks, emitted through FxGeometry into the
 * VertexConsumer. hammerfall and guillotine run in two phases: a drop, then an impact that appears
 * only once the drop completes. Scatter comes from hash, keyed by loop index and salt with
 * FxAbilities.ANCHOR_ID_LIVE.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Steel move looks: hammerfall, the molten core, the blast furnace, the magnetic field and the cast
 * moments of the held steel skills. Iron
 * strike, rivet shot, polished guard, piston lunge and perfect alloy keep their looks in
 * FxAbilities.
 */
final class CastSteel {
    private CastSteel() {}

    private static final int IRON = 0xFFB8BCC8;
    private static final int IRON_DARK = 0xFF4A4E5A;
    private static final int SHINE = 0xFFFFFFFF;
    private static final int MOLTEN = 0xFFFF8A2A;
    private static final int MOLTEN_HOT = 0xFFFFE08A;
    private static final int SLAG = 0xFF7A2A10;
    private static final int FIELD = 0xFF8FB0FF;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Returns true when a renderer ran, and false for a null or unknown key. Null is checked first
     * because switching on a null String throws.
     */
    static boolean draw(String key, FxStyle style, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        if (key == null) return false;
        switch (key) {
            case "steel.hammerfall" -> hammerfall(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "steel.molten_core" -> moltenCore(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "steel.blast_furnace" -> blastFurnace(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "steel.magnetic_field" -> magneticField(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "steel.riot_shield" -> riotShield(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "steel.sovereign_bastion" -> sovereignBastion(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "steel.reinforce" -> reinforce(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "steel.guillotine" -> guillotine(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Hammerfall: a great iron hammer head drops on the spot ahead, throwing sparks and a shock ring. */
    private static void hammerfall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        // Every renderer in this class skips drawing below 0.01 alpha.
        if (alpha < 0.01f) return;
        // The strike point is 2*sc ahead along the facing.
        Vec3 mark = at.add(forward(yaw).scale(2.0 * sc));
        // drop is linear over 5 age units. At drop 0.5 the head is still 3.375*sc up, with only a
        // quarter of the 4.5*sc fall done.
        float drop = Mth.clamp(age / 5.0f, 0.0f, 1.0f);
        // Falls on a squared curve, so the head gathers speed and lands hard.
        double y = 4.5 * sc * (1 - drop * drop);
        Vec3 head = mark.add(0, 0.5 * sc + y, 0);
        // The head uses a constant seed and the caster's yaw as its angle, so it does not tumble
        // as it falls.
        FxGeometry.boulder(b, cam, head, 0.9f * sc, 0.5f * sc, 0.5f * sc, 0.05f, 7L, yaw, IRON, IRON_DARK, 0.95f * alpha);
        // The handle runs from 0.5*sc to 2.4*sc above the head's centre and falls with it.
        FxGeometry.cylinder(b, cam, head.add(0, 0.5 * sc, 0), head.add(0, 2.4 * sc, 0), 0.1f * sc, 0.1f * sc, 6,
                IRON_DARK, IRON, 0.9f * alpha, 0.6f * alpha);
        // Nothing of the impact is drawn until the head lands.
        if (drop < 1.0f) return;
        // The impact phase eases over 6 units, starting at age 5.
        float k = smooth((age - 5.0f) / 6.0f);
        FxGeometry.ring(b, cam, mark.x, mark.y + 0.05, mark.z, (0.6f + 3.2f * k) * sc, 0.35f * sc, s.glow(), (1 - k) * alpha, 32);
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2 * hash(i, 1);
            Vec3 from = mark.add(0, 0.2 * sc, 0);
            // Spark heights follow (1.5k - 1.8k² + 0.3) times sc while the sparks fly out to 2*sc.
            // That is 0.3*sc at k = 0, about 0.61*sc near k = 0.42 and 0 at k = 1, so they rise
            // and fall.
            Vec3 to = from.add(Math.cos(a) * 2.0 * k * sc, (1.5 * k - 1.8 * k * k + 0.3) * sc, Math.sin(a) * 2.0 * k * sc);
            // Only the last 30% of each path is drawn, which gives a short streak at the spark's
            // leading end.
            FxGeometry.segment(b, cam, L, U, from.lerp(to, 0.7), to, 0.04f * sc, MOLTEN_HOT, (1 - k) * alpha);
        }
    }

    /** Molten core: a white-hot heart glows in the chest, heat rings shimmer off it and slag drips. */
    private static void moltenCore(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 heart = at.add(0, 1.1 * sc, 0);
        // pulse swings between 0 and 1 on a sine of age and grows the heart's radius by up to
        // 0.1*sc.
        float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.8);
        FxGeometry.puff(b, cam, L, U, heart.x, heart.y, heart.z, (0.4f + 0.1f * pulse) * sc, MOLTEN_HOT, MOLTEN, alpha, 14);
        for (int i = 0; i < 3; i++) {
            // Three heat rings, a third of a cycle apart, each expand from 0.5*sc to 1.9*sc over 8
            // units while fading.
            float q = frac(age / 8.0f + i / 3.0f);
            FxGeometry.ringDir(b, cam, heart.x, heart.y, heart.z, UP, (0.5f + 1.4f * q) * sc, 0.08f * sc, MOLTEN,
                    (1 - q) * 0.7f * alpha, 24);
        }
        for (int i = 0; i < 6; i++) {
            float q = frac(age / 7.0f + hash(i, 2));
            double a = Math.PI * 2 * i / 6;
            // Slag drips fall 1.1*sc from the heart per 7-unit cycle, with hashed phases.
            Vec3 d = heart.add(Math.cos(a) * 0.35 * sc, -q * 1.1 * sc, Math.sin(a) * 0.35 * sc);
            FxGeometry.spark(b, cam, L, U, d.x, d.y, d.z, 0.06f * sc, MOLTEN, SLAG, 0.8f * alpha * (1 - q));
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.04, at.z, 1.0f * sc, 6, 0.1f * sc, age * 0.04, s.glow(), 0.5f * alpha, true);
    }

    /** Blast furnace: a ring of flame tongues roars up around the caster over a pool of molten metal. */
    private static void blastFurnace(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        // Drawing is skipped when the box reaching 6 to each side, 1 below and 6 above the anchor
        // fails FxGeometry.visible.
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 6, at.y - 1, at.z - 6, at.x + 6, at.y + 6, at.z + 6)) return;
        float roar = smooth(age / 8.0f);
        // The furnace radius grows from 1.5*sc to 4*sc by age 8. The disc, the flames, the rim and
        // the column width all follow it.
        float R = (1.5f + 2.5f * roar) * sc;
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, R, 28, MOLTEN_HOT, SLAG, 0.7f * alpha, 0.3f * alpha);
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * 2 * i / 10 + age * 0.05;
            // Flame heights vary by hash and grow with roar, and the last argument advances with
            // age and differs per flame.
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * R, at.y, at.z + Math.sin(a) * R,
                    (1.5f + 1.0f * hash(i, 3)) * sc * roar, 0.45f * sc, MOLTEN, MOLTEN_HOT, 0.85f * alpha, age * 0.3f + i);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, R, 0.3f * sc, IRON_DARK, 0.8f * alpha, 32);
        // The column's two radii are 30% and 60% of R.
        FxGeometry.cylinder(b, cam, at, at.add(0, 3.5 * sc * roar, 0), R * 0.3f, R * 0.6f, 12, MOLTEN, s.glow(), 0.3f * alpha, 0.0f);
    }

    /** Magnetic field: field lines loop about the caster in tilted hoops while iron glints orbit. */
    private static void magneticField(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 mid = at.add(0, 1.0 * sc, 0);
        float grow = smooth(age / 6.0f);
        for (int i = 0; i < 4; i++) {
            // The axes step by π/4 over half a turn, from 0 to 3π/4, because a hoop about an axis
            // matches the hoop about its reverse. Adding age*0.03 turns the whole set.
            double a = Math.PI * i / 4 + age * 0.03;
            // Hoops stand upright and turn about the vertical, like lines of a bar magnet.
            Vec3 axis = new Vec3(Math.cos(a), 0, Math.sin(a));
            // The radii step through 1.2, 1.5, 1.8 and 2.1 times sc, all scaled by grow.
            FxGeometry.ringDir(b, cam, mid.x, mid.y, mid.z, axis, (1.2f + 0.3f * i) * sc * grow, 0.05f * sc, FIELD,
                    0.55f * alpha, 28);
        }
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * 2 * i / 10 + age * 0.2;
            // Height bobs up to 0.8*sc on twice the orbit angle, so each glint rises and falls
            // twice per lap.
            double y = mid.y + Math.sin(a * 2 + age * 0.1) * 0.8 * sc;
            Vec3 g = new Vec3(mid.x + Math.cos(a) * 2.0 * sc * grow, y, mid.z + Math.sin(a) * 2.0 * sc * grow);
            // Each shard points 0.3*sc along (-sin a, 0, cos a), the direction in which a
            // increases, so it leads its own orbit.
            FxGeometry.shard(b, cam, g, g.add(-Math.sin(a) * 0.3 * sc, 0, Math.cos(a) * 0.3 * sc), 0.06f * sc, IRON_DARK, SHINE, 0.9f * alpha);
        }
        FxGeometry.spark(b, cam, L, U, mid.x, mid.y, mid.z, 0.3f * sc, SHINE, s.glow(), 0.6f * alpha);
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, 2.2f * sc * grow, 0.12f * sc, IRON, 0.4f * alpha, 32);
    }

    /** Riot shield: a tall steel shield slams down in front of the caster with a spray of sparks. */
    private static void riotShield(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 fwd = forward(yaw);
        // Horizontal unit vector at right angles to forward(yaw), used to spread the shield and
        // its sparks sideways.
        Vec3 side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // The shield drops over 3 age units.
        float drop = smooth(age / 3.0f);
        // The foot starts 1.5*sc above the ground one block ahead and comes down to ground level
        // as drop reaches 1.
        Vec3 foot = at.add(fwd.scale(1.0 * sc)).add(0, (1 - drop) * 1.5 * sc, 0);
        // The shield is 1.4*sc wide and 2*sc tall, and the next call runs a bright segment along
        // its top edge.
        FxGeometry.wall(b, cam, foot.add(side.scale(-0.7 * sc)), foot.add(side.scale(0.7 * sc)), 2.0f * sc, IRON_DARK, IRON, 0.9f * alpha, 0.8f * alpha);
        FxGeometry.segment(b, cam, L, U, foot.add(side.scale(-0.7 * sc)).add(0, 2.0 * sc, 0), foot.add(side.scale(0.7 * sc)).add(0, 2.0 * sc, 0),
                0.05f * sc, SHINE, alpha);
        for (int i = 0; i < 6; i++) {
            // Spark angles use π times the hash, which covers half a circle. Each spark starts at
            // a hashed spot along the base and rises to 0.4*sc with drop.
            double a = Math.PI * hash(i, 3);
            Vec3 from = foot.add(side.scale((hash(i, 4) - 0.5) * 1.4 * sc));
            // Spark alpha grows with drop and fades as p goes to 1.
            FxGeometry.segment(b, cam, L, U, from, from.add(side.scale(Math.cos(a) * 0.5 * sc)).add(0, 0.4 * sc * drop, 0), 0.03f * sc,
                    MOLTEN_HOT, alpha * drop * (1 - p));
        }
    }

    /** Sovereign bastion: steel walls ring the caster and a crest of light crowns the fortress. */
    private static void sovereignBastion(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        // Drawing is skipped when the box reaching 5 to each side, 1 below and 5 above the anchor
        // fails FxGeometry.visible.
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 5, at.y - 1, at.z - 5, at.x + 5, at.y + 5, at.z + 5)) return;
        float rise = smooth(age / 8.0f);
        for (int i = 0; i < 6; i++) {
            // Six walls join the corners of a hexagon of radius 3*sc around the anchor.
            double a0 = Math.PI * 2 * i / 6, a1 = Math.PI * 2 * (i + 1) / 6;
            Vec3 c0 = at.add(Math.cos(a0) * 3.0 * sc, 0, Math.sin(a0) * 3.0 * sc), c1 = at.add(Math.cos(a1) * 3.0 * sc, 0, Math.sin(a1) * 3.0 * sc);
            FxGeometry.wall(b, cam, c0, c1, 2.2f * sc * rise, IRON_DARK, IRON, 0.6f * alpha, 0.4f * alpha);
        }
        // The crest rises to 3.2*sc, 1*sc above the 2.2*sc wall tops, and brightens with rise.
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 3.2 * sc * rise, at.z, 0.8f * sc, 0.25f * sc, 4, SHINE, s.glow(), alpha * rise, age * 0.05f);
    }

    /** Reinforce: rivets of light run up the body and lock a band of plating at each step. */
    private static void reinforce(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float climb = smooth(age / 8.0f);
        for (int k = 0; k < 4; k++) {
            // Band k locks in as climb passes from k/4 to (k+1)/4. At climb 0.6 the locks are 1,
            // 1, 0.4 and 0, so the fourth band is skipped.
            float lock = Mth.clamp(climb * 4 - k, 0.0f, 1.0f);
            if (lock <= 0.0f) continue;
            // The bands sit at 0.3, 0.75, 1.2 and 1.65 times sc above the anchor.
            double y = at.y + (0.3 + 0.45 * k) * sc;
            FxGeometry.ring(b, cam, at.x, y, at.z, 0.55f * sc, 0.08f * sc, IRON, 0.8f * alpha * lock, 20);
            for (int i = 0; i < 4; i++) {
                // Four rivets per band sit at quarter turns, and each band is rotated by k radians
                // so the rivets do not line up vertically.
                double a = Math.PI * 2 * i / 4 + k;
                FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.55 * sc, y, at.z + Math.sin(a) * 0.55 * sc, 0.06f * sc, SHINE, s.glow(),
                        alpha * lock);
            }
        }
    }

    /** Guillotine: a gleaming blade hangs high over the spot ahead, then drops with a shriek of sparks. */
    private static void guillotine(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 mark = at.add(forward(yaw).scale(2.0 * sc));
        Vec3 side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // The blade hangs for 4 age units, then falls over 2.
        float fall = Mth.clamp((age - 4.0f) / 2.0f, 0.0f, 1.0f);
        // This uses the same squared fall as hammerfall: at fall 0.5 the blade is still 3*sc up.
        double y = 4.0 * sc * (1 - fall * fall);
        // The blade spans 1.8*sc across the strike point along the side vector.
        Vec3 l = mark.add(side.scale(-0.9 * sc)).add(0, y, 0), r = mark.add(side.scale(0.9 * sc)).add(0, y, 0);
        // The quad's lower edge slopes up 0.3*sc from l to r while its top edge is level at
        // 0.8*sc, giving a slanted cutting edge that the segment traces.
        FxGeometry.quadFace(b, cam, l.x, l.y, l.z, r.x, r.y + 0.3 * sc, r.z, r.x, r.y + 0.8 * sc, r.z, l.x, l.y + 0.8 * sc, l.z, IRON, 0.9f * alpha);
        FxGeometry.segment(b, cam, L, U, l, r.add(0, 0.3 * sc, 0), 0.05f * sc, SHINE, alpha);
        // The impact ring appears only after the blade lands, and it fades as p reaches 1.
        if (fall >= 1.0f) FxGeometry.ring(b, cam, mark.x, mark.y + 0.05, mark.z, 1.8f * sc, 0.25f * sc, s.glow(), alpha * (1 - p), 24);
    }

    /**
     * Smoothstep: the input is clamped to [0,1] before 3c² - 2c³, so smooth(0.5) = 0.5 and ramps
     * hold at their end values.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        return c * c * (3.0f - 2.0f * c);
    }

    /**
     * Fractional part, rounded toward negative infinity, so looping phases stay in [0,1) even for
     * negative input.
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
