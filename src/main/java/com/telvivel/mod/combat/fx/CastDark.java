/*
 * Renders the dark-element ability looks through FxGeometry calls. draw maps a string key to one
 * of ten private routines, and every routine receives the same camera, direction, placement and
 * timing arguments. Each routine returns early when fade is below 0.01. The umbral bolt, oblivion
 * and nightfall routines also return early when FxGeometry.visible rejects a box around the
 * anchor. Animation phases are computed from age through smooth, so the class keeps no state
 * beyond its constants.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Dark move looks: umbral bolts, death sentences, the executioner's blade, oblivion, the eclipse
 * and the cast moments of the held dark skills. Shadow slash, veil of night, shadowstep and midnight reign keep their looks in
 * FxAbilities.
 */
final class CastDark {
    private CastDark() {}

    /**
     * Fixed palette shared by all ten looks; the only style-dependent tints come from the FxStyle
     * glow() and accent() calls.
     */
    private static final int VOID = 0xFF120A1C;
    private static final int UMBRA = 0xFF3A1E5C;
    private static final int VIOLET = 0xFF9E5CFF;
    private static final int BLOOD = 0xFFB0203C;
    private static final int PALE = 0xFFEADCFF;
    private static final int CORONA = 0xFFFFE6B0;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Returns false for a null or unknown key. It returns true whenever a key matched, even if the
     * chosen routine then drew nothing because fade was under 0.01. The null check has to come
     * first because a switch on a null String throws.
     */
    static boolean draw(String key, FxStyle style, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        if (key == null) return false;
        switch (key) {
            case "dark.umbral_bolt" -> umbralBolt(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dark.death_sentence" -> deathSentence(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dark.executioners_call" -> executionersCall(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dark.oblivion" -> oblivion(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dark.eclipse" -> eclipse(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dark.curse_ward" -> curseWard(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dark.umbral_ascension" -> umbralAscension(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dark.nightfall" -> nightfall(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dark.shadow_pact" -> shadowPact(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dark.nightmare_brand" -> nightmareBrand(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Umbral bolt: a black orb ringed in violet flies out, a smoky ribbon dragging behind it. */
    private static void umbralBolt(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 10, at.y - 2, at.z - 10, at.x + 10, at.y + 4, at.z + 10)) return;
        Vec3 fwd = forward(yaw);
        // The hand point sits 0.5·sc ahead of the anchor and 1.2·sc above it. The orb then flies
        // 9·sc forward as k eases from 0 to 1 over six age units; at age 3, k = 0.5 and the orb
        // has travelled 4.5·sc.
        Vec3 hand = at.add(fwd.scale(0.5 * sc)).add(0, 1.2 * sc, 0);
        float k = smooth(age / 6.0f);
        Vec3 orb = hand.add(fwd.scale(9.0 * k * sc));
        Vec3[] wake = new Vec3[6];
        for (int i = 0; i < wake.length; i++) {
            // Each wake point trails i·0.45·sc behind the orb, but never by more than the distance
            // already flown. At age 0 all six points therefore collapse onto the orb, and the
            // ribbon never reaches behind the hand. The sine term adds a small vertical wobble
            // that differs per point.
            double back = Math.min(9.0 * k, i * 0.45) * sc;
            wake[i] = orb.subtract(fwd.scale(back)).add(0, Math.sin(age * 0.9 + i) * 0.08 * sc, 0);
        }
        FxGeometry.ribbon(b, cam, L, U, wake, 0.45f * sc, 0.05f * sc, UMBRA, VOID, 0.8f * alpha, 0.0f);
        FxGeometry.puff(b, cam, L, U, orb.x, orb.y, orb.z, 0.35f * sc, VOID, VIOLET, 0.9f * alpha, 12);
        FxGeometry.ringDir(b, cam, orb.x, orb.y, orb.z, fwd, 0.45f * sc, 0.06f * sc, s.glow(), 0.8f * alpha, 16);
        // The burst shows only after the flight ends (from age 6 on), and its alpha is scaled by 1
        // − p.
        if (k >= 1.0f) FxGeometry.starBurst(b, cam, L, U, orb.x, orb.y, orb.z, 1.1f * sc, 0.3f * sc, 5,
                VIOLET, PALE, alpha * (1 - p), age * 0.15f);
    }

    /** Death sentence: a great crescent scythe drops over the mark ahead and bites into the ground. */
    private static void deathSentence(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 mark = at.add(forward(yaw).scale(2.0 * sc));
        float drop = smooth(age / 5.0f);
        // The blade starts 3.5·sc above the mark and settles 0.5·sc above it once drop reaches 1
        // at age 5. The two crescent calls layer a bright narrow edge over a wider, dimmer one.
        Vec3 blade = mark.add(0, (3.5 - 3.0 * drop) * sc, 0);
        FxGeometry.crescentBlade(b, cam, blade, right(yaw), UP.scale(-1), 1.4f * sc, 0.35f * sc, 150f,
                VIOLET, 0.9f * alpha);
        FxGeometry.crescentBlade(b, cam, blade, right(yaw), UP.scale(-1), 1.5f * sc, 0.6f * sc, 150f,
                UMBRA, 0.5f * alpha);
        // drop passes 0.99 just before age 5, so the ring and glyph appear only after the blade
        // lands. ring stays 0 until age 5, then grows the radius from 0.5·sc to 2.7·sc by age 11
        // while its alpha falls to zero.
        if (drop >= 0.99f) {
            float ring = smooth((age - 5.0f) / 6.0f);
            FxGeometry.ring(b, cam, mark.x, mark.y + 0.04, mark.z, (0.5f + 2.2f * ring) * sc, 0.3f * sc,
                    BLOOD, 0.8f * (1 - ring) * alpha, 28);
            FxGeometry.glyph(b, cam, mark.x, mark.y + 0.03, mark.z, 1.2f * sc, 3, 0.1f * sc, yaw, s.glow(),
                    0.7f * alpha, true);
        }
    }

    /** Executioner's call: two black posts rise, the blade falls between them, and a red seal flares. */
    private static void executionersCall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 mark = at.add(forward(yaw).scale(2.2 * sc));
        Vec3 side = right(yaw);
        // The posts grow to 3.2·sc over four age units, and k = −1 and 1 place them 0.9·sc to each
        // side along right(yaw). The clamp in smooth holds fall at 0 until age 5. The blade
        // therefore rides up with the posts, waits at their tops from age 4 to 5, and reaches the
        // ground by age 8.
        float rise = smooth(age / 4.0f);
        double tall = 3.2 * sc * rise;
        for (int k = -1; k <= 1; k += 2) {
            Vec3 foot = mark.add(side.scale(k * 0.9 * sc));
            FxGeometry.cylinder(b, cam, foot, foot.add(0, tall, 0), 0.12f * sc, 0.1f * sc, 6, VOID, UMBRA,
                    0.9f * alpha, 0.7f * alpha);
        }
        float fall = smooth((age - 5.0f) / 3.0f);
        double y = tall * (1.0 - fall);
        // The blade spans ±0.85·sc, just inside the posts. Its quad is 0.5·sc tall at the right
        // end and 0.3·sc at the left, which slants the edge. The segment traces the bottom edge
        // from l to r.
        Vec3 l = mark.add(side.scale(-0.85 * sc)).add(0, y, 0), r = mark.add(side.scale(0.85 * sc)).add(0, y, 0);
        FxGeometry.quadFace(b, cam, l.x, l.y, l.z, r.x, r.y, r.z, r.x, r.y + 0.5 * sc, r.z, l.x, l.y + 0.3 * sc, l.z,
                PALE, 0.85f * alpha);
        FxGeometry.segment(b, cam, L, U, l, r, 0.06f * sc, s.accent(), alpha);
        if (fall >= 0.99f) FxGeometry.disc(b, cam, mark.add(0, 0.04, 0), UP, 1.6f * sc, 20, BLOOD, UMBRA,
                0.7f * alpha, 0.0f);
    }

    /** Oblivion: a void sphere swallows the light around the caster, then bursts as a violet shockwave. */
    private static void oblivion(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 8, at.y - 2, at.z - 8, at.x + 8, at.y + 8, at.z + 8)) return;
        Vec3 heart = at.add(0, 1.4 * sc, 0);
        float pull = smooth(age / 12.0f);
        float blast = smooth((age - 12.0f) / 8.0f);
        // The radius is 2.6·sc at age 0 and shrinks to 0.8·sc by age 12 as pull completes. It then
        // swells to 5.8·sc by age 20 as blast completes. The (1 − blast) factor on the sphere and
        // streak alphas makes them vanish while the sphere swells.
        float r = (2.6f - 1.8f * pull + 5.0f * blast) * sc;
        FxGeometry.sphereBand(b, cam, heart, UP, r, -1.0f, 1.0f, 6, 18, VOID, UMBRA, 0.7f * alpha * (1 - blast),
                0.5f * alpha * (1 - blast));
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * 2 * i / 16 + age * 0.1;
            // The sixteen streaks start 5.0·sc out and close in to 0.5·sc as pull completes. Each
            // covers 40% of the way to the centre, turns 0.1 rad per age unit, and is spread
            // vertically by up to 0.8·sc through sin(2a).
            double d = (4.5 * (1 - pull) + 0.5) * sc;
            Vec3 from = heart.add(Math.cos(a) * d, Math.sin(a * 2) * 0.8 * sc, Math.sin(a) * d);
            FxGeometry.segment(b, cam, L, U, from, from.lerp(heart, 0.4), 0.05f * sc, VIOLET, 0.6f * alpha * (1 - blast));
        }
        // blast is 0 until age 12, so the shockwave ring and puff show only during the burst, and
        // both fade as blast reaches 1.
        if (blast > 0.0f) {
            FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, 7.0f * blast * sc, 0.6f * sc, s.glow(), (1 - blast) * alpha, 40);
            FxGeometry.puff(b, cam, L, U, heart.x, heart.y, heart.z, 1.2f * sc, PALE, VIOLET, (1 - blast) * alpha, 16);
        }
    }

    /** Eclipse: a black disc slides over a blazing ring above the caster and a corona spikes outward. */
    private static void eclipse(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 sun = at.add(0, 4.0 * sc, 0);
        Vec3 face = cam.subtract(sun);
        // face points from the sun toward the camera, so the discs turn to face the viewer. If the
        // camera sits on the sun point there is no direction to normalise, and UP is used instead.
        face = face.lengthSqr() < 1e-6 ? UP : face.normalize();
        float cover = smooth(age / 10.0f);
        FxGeometry.disc(b, cam, sun, face, 1.3f * sc, 24, CORONA, s.accent(), 0.8f * alpha, 0.3f * alpha);
        // The moon starts 1.6·sc to the side and slides onto the sun by age 10. The 0.05 step
        // along face keeps it slightly nearer the camera than the sun disc.
        Vec3 moon = sun.add(right(yaw).scale((1.0 - cover) * 1.6 * sc)).add(face.scale(0.05));
        FxGeometry.disc(b, cam, moon, face, 1.25f * sc, 24, VOID, VOID, 0.95f * alpha, 0.95f * alpha);
        // The corona spikes grow from 60% to full length with cover, and their alpha rises from
        // zero, so they appear only as the eclipse closes.
        FxGeometry.star(b, cam, L, U, sun, face, 2.4f * sc * (0.6f + 0.4f * cover), 0.18f * sc, CORONA, PALE,
                0.6f * cover * alpha, 12, 0.45f);
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, 3.0f * sc * cover, 28, VOID, UMBRA, 0.5f * alpha, 0.0f);
    }

    /** Curse ward: five hex sigils are drawn in the air around the caster and sink to the waist. */
    private static void curseWard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float sink = smooth(age / 6.0f);
        for (int i = 0; i < 5; i++) {
            // Five sigils sit 72° apart on a 1.3·sc circle and turn 0.05 rad per age unit. Each
            // sinks from 2.2·sc to 1.0·sc over six units, and its own rotation argument is twice
            // its angle.
            double a = Math.PI * 2 * i / 5 + age * 0.05;
            double x = at.x + Math.cos(a) * 1.3 * sc, z = at.z + Math.sin(a) * 1.3 * sc;
            FxGeometry.glyph(b, cam, x, at.y + (2.2 - 1.2 * sink) * sc, z, 0.3f * sc, 3, 0.05f * sc, a * 2, BLOOD, alpha, true);
        }
        // The ring sits at the 1.0·sc height where the sigils come to rest, and it fades in with
        // sink.
        FxGeometry.ring(b, cam, at.x, at.y + 1.0 * sc, at.z, 1.3f * sc, 0.05f * sc, VIOLET, 0.6f * alpha * sink, 30);
    }

    /** Umbral ascension: shadow surges up from the ground in a column and throws out wings of dark. */
    private static void umbralAscension(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float rise = smooth(age / 8.0f);
        FxGeometry.cylinder(b, cam, at, at.add(0, 5.0 * sc * rise, 0), 0.9f * sc, 0.2f * sc, 12, UMBRA, VOID, 0.6f * alpha, 0.0f);
        // Both wing roots share a point 0.3·sc behind and 1.4·sc above the anchor. For k = −1 and
        // 1, the tips reach 2.4·sc to either side and 0.9·sc up as rise completes over eight
        // units. Meanwhile the ground ring widens to 3.0·sc and fades out.
        Vec3 back = at.subtract(forward(yaw).scale(0.3 * sc)).add(0, 1.4 * sc, 0);
        for (int k = -1; k <= 1; k += 2) {
            Vec3 tip = back.add(right(yaw).scale(k * 2.4 * sc * rise)).add(0, 0.9 * sc * rise, 0);
            FxGeometry.fang(b, cam, back, tip, new Vec3(0, -0.6 * sc, 0), 0.7f * sc, VOID, 0.8f * alpha);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.5f + 2.5f * rise) * sc, 0.3f * sc, s.glow(), (1 - rise) * alpha, 24);
    }

    /** Nightfall: dusk sweeps out from the caster in a dome, stars winking on as it passes. */
    private static void nightfall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 6, at.y - 1, at.z - 6, at.x + 6, at.y + 6, at.z + 6)) return;
        float spread = smooth(age / 10.0f);
        // r grows to 5·sc over ten age units. The dome and the ten star points share r, so the
        // stars ride the dome's surface.
        float r = 5.0f * sc * spread;
        FxGeometry.sphereBand(b, cam, at, UP, r, 0.0f, 1.0f, 4, 20, UMBRA, VOID, 0.35f * alpha, 0.5f * alpha);
        for (int i = 0; i < 10; i++) {
            // Star i sits at azimuth 36°·i and an elevation of 0.3 + 0.05·i radians (0.3 up to
            // 0.75), placed on radius r by spherical coordinates.
            double a = Math.PI * 2 * i / 10, el = 0.3 + 0.05 * i;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * Math.cos(el) * r, at.y + Math.sin(el) * r, at.z + Math.sin(a) * Math.cos(el) * r,
                    0.07f * sc, PALE, VIOLET, alpha * spread);
        }
    }

    /** Shadow pact: a pact seal burns into the ground and shadow hands rise from it to clasp the caster. */
    private static void shadowPact(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float grip = smooth(age / 6.0f);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.04, at.z, 1.6f * sc, 5, 0.12f * sc, age * 0.04, BLOOD, 0.8f * alpha, true);
        for (int i = 0; i < 4; i++) {
            // Four tendrils stand on a 1.4·sc circle, starting at an angle of 0.4 rad. Their
            // direction subtracts 0.6 of the outward vector from straight up, so each leans in
            // toward the caster, and their length grows to 1.4·sc with grip.
            double a = Math.PI * 2 * i / 4 + 0.4;
            FxGeometry.tendrilDir(b, cam, L, U, at.x + Math.cos(a) * 1.4 * sc, at.y, at.z + Math.sin(a) * 1.4 * sc,
                    new Vec3(-Math.cos(a) * 0.6, 1, -Math.sin(a) * 0.6), 1.4f * sc * grip, 0.2f * sc, age * 0.2f + i, 0.12f * sc,
                    VOID, VIOLET, 0.8f * alpha, 8);
        }
    }

    /** Nightmare brand: a branding sigil is flung ahead and burns in the air where it strikes. */
    private static void nightmareBrand(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 hand = at.add(forward(yaw).scale(0.5 * sc)).add(0, 1.3 * sc, 0);
        // The brand covers 5·sc from the hand over four age units. The segment joins hand and
        // brand, so it lengthens with the flight.
        float k = smooth(age / 4.0f);
        Vec3 brand = hand.add(forward(yaw).scale(5.0 * k * sc));
        FxGeometry.segment(b, cam, L, U, hand, brand, 0.05f * sc, UMBRA, 0.6f * alpha);
        FxGeometry.ringDir(b, cam, brand.x, brand.y, brand.z, forward(yaw), 0.4f * sc, 0.06f * sc, BLOOD, alpha, 3);
        FxGeometry.spark(b, cam, L, U, brand.x, brand.y, brand.z, 0.2f * sc, BLOOD, VIOLET, alpha * k);
    }

    /**
     * Smoothstep 3c² − 2c³ applied to the input clamped to [0, 1]: smooth(0.5) = 0.5 and
     * smooth(0.25) ≈ 0.156. The clamp also holds delayed phases such as (age − 5)/3 at 0 while
     * their input is negative.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        return c * c * (3.0f - 2.0f * c);
    }

    /**
     * Horizontal unit vector for a yaw in radians: yaw 0 gives (0, 0, 1) and yaw π/2 gives (−1, 0,
     * 0).
     */
    private static Vec3 forward(float yaw) {
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Horizontal unit vector a quarter turn from forward: yaw 0 gives (−1, 0, 0), which is what
     * forward returns at yaw π/2.
     */
    private static Vec3 right(float yaw) {
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }
}
