/*
 * Renders the grass-element ability looks through FxGeometry calls. draw maps a string key to one
 * of eleven private routines. Each routine returns early when fade is under 0.01, and the world
 * tree and primordial grove routines also return early when FxGeometry.visible rejects a box
 * around the anchor. Growth phases come from age through smooth. Looping particles such as petals,
 * motes and blossoms cycle through frac and get their per-index scatter from hash, so the class
 * holds only constants.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Grass move looks: whips, seed darts, blooms, bramble guards and snares, overgrowth, the world
 * tree, Gaia's communion and the cast moments of the held grass skills. Vine surge and regrowth
 * keep their looks in FxAbilities.
 */
final class CastGrass {
    private CastGrass() {}

    /**
     * Fixed palette; the style-dependent tints come from the FxStyle glow() and core() calls
     * instead.
     */
    private static final int VINE = 0xFF3F9E3F;
    private static final int VINE_DEEP = 0xFF1F5A22;
    private static final int LEAF = 0xFF8FE06A;
    private static final int THORN = 0xFFE4F2A8;
    private static final int PETAL = 0xFFFF9CCF;
    private static final int PETAL_LIGHT = 0xFFFFE4F1;
    private static final int BARK = 0xFF7A5A2E;
    private static final int SAP = 0xFFD8FF8A;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Returns false for a null or unknown key, and true whenever a key matched, even if the
     * routine then drew nothing. The null check must precede the switch, since switching on a null
     * String throws.
     */
    static boolean draw(String key, FxStyle style, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        if (key == null) return false;
        switch (key) {
            case "grass.thorn_whip" -> thornWhip(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "grass.seed_dart" -> seedDart(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "grass.bloom" -> bloom(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "grass.bramble_guard" -> brambleGuard(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "grass.overgrowth" -> overgrowth(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "grass.world_tree" -> worldTree(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "grass.gaia_communion" -> gaiaCommunion(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "grass.bramble_snare" -> brambleSnare(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "grass.thornmail" -> thornmail(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "grass.primordial_grove" -> primordialGrove(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "grass.grove_blessing" -> groveBlessing(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Thorn whip: a vine lashes out in a curling arc, thorns standing off its length. */
    private static void thornWhip(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float lash = smooth(age / 4.0f);
        Vec3 hand = at.add(forward(yaw).scale(0.4 * sc)).add(0, 1.2 * sc, 0);
        Vec3[] pts = new Vec3[10];
        for (int i = 0; i < pts.length; i++) {
            double t = i / 9.0;
            // The whip sweeps from the right flank to straight ahead as it lashes.
            double a = yaw - 1.2 * (1 - lash) * t;
            // Point i sits at t = i/9 along a 3.6·sc reach. Its height combines a sine bulge of up
            // to 0.4·sc with a linear drop, so the tip at t = 1 ends 0.5·sc below the hand. At
            // lash 0 the tip is turned 1.2 rad off yaw, and once lash reaches 1 all ten points
            // line up along yaw.
            pts[i] = hand.add(forward((float) a).scale(3.6 * t * sc)).add(0, Math.sin(t * Math.PI) * 0.4 * sc - 0.5 * t * sc, 0);
        }
        FxGeometry.ribbon(b, cam, L, U, pts, 0.16f * sc, 0.04f * sc, VINE_DEEP, VINE, 0.9f * alpha, 0.7f * alpha);
        // Thorns sit on points 2, 4, 6 and 8. Crossing each segment direction with UP gives a
        // horizontal sideways vector, so each thorn juts 0.25·sc to the side of the vine and
        // 0.1·sc up.
        for (int i = 2; i < pts.length; i += 2) {
            Vec3 d = pts[i].subtract(pts[i - 1]);
            FxGeometry.spike(b, cam, L, U, pts[i], pts[i].add(d.cross(UP).normalize().scale(0.25 * sc)).add(0, 0.1 * sc, 0),
                    0.04f * sc, VINE, THORN, 0.9f * alpha);
        }
        // The tip spark appears once the lash has settled, on pts[9], the last of the ten points,
        // with alpha scaled by 1 − p.
        if (lash >= 0.99f) FxGeometry.spark(b, cam, L, U, pts[9].x, pts[9].y, pts[9].z, 0.3f * sc, SAP, s.glow(), alpha * (1 - p));
    }

    /** Seed dart: three seeds arc out in a fan and burst into green sparks where they land. */
    private static void seedDart(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 hand = at.add(forward(yaw).scale(0.5 * sc)).add(0, 1.2 * sc, 0);
        for (int i = -1; i <= 1; i++) {
            // The seeds for i = −1, 0 and 1 fan out at ±0.18 rad, and the two side seeds start one
            // age unit late. Each advances linearly in k over five units rather than through
            // smooth. All three land 8·sc ahead of and 1.2·sc below the hand.
            float k = Mth.clamp((age - Math.abs(i)) / 5.0f, 0.0f, 1.0f);
            Vec3 dir = forward(yaw + i * 0.18f);
            Vec3 land = hand.add(dir.scale(8.0 * sc)).add(0, -1.2 * sc, 0);
            Vec3 seed = arc(hand, land, k, 1.0 * sc);
            // The trail joins each seed to where it was 0.12 of the flight earlier. The Math.max
            // clamps that to the start, so the trail never reaches behind the hand.
            Vec3 trail = arc(hand, land, Math.max(0, k - 0.12f), 1.0 * sc);
            FxGeometry.segment(b, cam, L, U, trail, seed, 0.08f * sc, s.glow(), 0.5f * alpha);
            FxGeometry.puff(b, cam, L, U, seed.x, seed.y, seed.z, 0.12f * sc, BARK, LEAF, 0.95f * alpha, 8);
            // Each landing burst waits for its own seed to arrive, so the centre seed bursts one
            // unit before the side ones. The seed index i is passed as the burst's final argument.
            if (k >= 1.0f) FxGeometry.starBurst(b, cam, L, U, land.x, land.y, land.z, 0.7f * sc, 0.2f * sc, 5,
                    LEAF, SAP, alpha * (1 - p), i);
        }
    }

    /** Bloom: a flower of six petals opens at the caster's feet, shedding petals upward. */
    private static void bloom(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float open = smooth(age / 6.0f);
        Vec3 base = at.add(0, 0.05, 0);
        FxGeometry.star(b, cam, L, U, base, UP, 2.4f * sc * open, 0.5f * sc, PETAL, PETAL_LIGHT, 0.75f * alpha, 6, 0.35f);
        FxGeometry.disc(b, cam, base.add(0, 0.02, 0), UP, 0.5f * sc * open, 12, SAP, LEAF, 0.9f * alpha, 0.4f * alpha);
        for (int i = 0; i < 12; i++) {
            // Each of the twelve petals loops on a ten-unit cycle offset by hash(i, 1). As q runs
            // from 0 to 1, the petal rises 2.5·sc, its circle widens from 0.5·sc to 2.3·sc, it
            // turns 2 rad and it fades out. Then q wraps and the petal starts again at the ground.
            float q = frac(age / 10.0f + hash(i, 1));
            double a = hash(i, 2) * Math.PI * 2 + q * 2.0;
            double r = (0.5 + 1.8 * q) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + q * 2.5 * sc, at.z + Math.sin(a) * r,
                    0.08f * sc, PETAL, s.glow(), 0.8f * alpha * (1 - q));
        }
    }

    /** Bramble guard: three thorned canes spiral up around the body and lock overhead. */
    private static void brambleGuard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float grow = smooth(age / 6.0f);
        for (int k = 0; k < 3; k++) {
            // Three canes sit 2.094 rad apart (about a third of a turn) and all rotate 0.04 rad
            // per age unit. Each spirals at a 0.8·sc radius up to 2.2·sc in 1.5 turns, and the
            // middle one takes the darker vine colour.
            FxGeometry.spiral(b, cam, at.x, at.y, at.z, 0.8f * sc, 2.2f * sc, 1.5f, k * 2.094f + age * 0.04f,
                    0.1f * sc, k == 1 ? VINE_DEEP : VINE, 0.85f * alpha, 24, grow);
            for (int j = 1; j <= 4; j++) {
                // Thorn j sits at fraction (j/5)·grow along the cane, so the four thorns move up
                // as the cane grows. The angle repeats the cane's own phase plus 1.5 turns times
                // t, and each thorn points outward with a slight upward tilt.
                double t = j / 5.0 * grow;
                double a = k * 2.094 + age * 0.04 + t * 1.5 * Math.PI * 2;
                Vec3 on = at.add(Math.cos(a) * 0.8 * sc, 2.2 * t * sc, Math.sin(a) * 0.8 * sc);
                Vec3 out = new Vec3(Math.cos(a), 0.2, Math.sin(a));
                FxGeometry.spike(b, cam, L, U, on, on.add(out.scale(0.22 * sc)), 0.04f * sc, VINE, THORN, 0.9f * alpha);
            }
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, 1.0f * sc, 0.15f * sc, s.glow(), 0.5f * alpha, 20);
    }

    /** Overgrowth: vines erupt from the ground in a widening ring, leaves bursting at their tips. */
    private static void overgrowth(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float spread = smooth(age / 8.0f);
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2 * i / 12 + hash(i, 3) * 0.4;
            // Vine angles are jittered by hash(i, 3)·0.4 rad. The radius starts at 1·sc and pushes
            // out by 3.5·sc·spread times a per-vine factor; at full spread with hash 0.5 that
            // gives 1 + 3.5·0.8 = 3.8·sc. Vine height also scales with spread, and a leaf puff
            // caps each tip.
            double r = (1.0 + 3.5 * spread * (0.6 + 0.4 * hash(i, 4))) * sc;
            double x = at.x + Math.cos(a) * r, z = at.z + Math.sin(a) * r;
            float tall = (0.8f + 1.2f * hash(i, 5)) * sc * spread;
            FxGeometry.tendril(b, cam, L, U, x, at.y, z, tall, 0.25f * sc, age * 0.2f + i, 0.12f * sc, VINE_DEEP,
                    LEAF, 0.85f * alpha, 8);
            FxGeometry.puff(b, cam, L, U, x, at.y + tall, z, 0.25f * sc, LEAF, VINE, 0.6f * alpha, 8);
        }
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, (1.0f + 3.5f * spread) * sc, 24, VINE, VINE_DEEP, 0.3f * alpha, 0.05f * alpha);
    }

    /** World tree: a trunk climbs behind the caster, boughs spread and a canopy of light hangs over all. */
    private static void worldTree(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 7, at.y - 1, at.z - 7, at.x + 7, at.y + 9, at.z + 7)) return;
        // The trunk is rooted 1.2·sc behind the caster and grows to 6.5·sc over fourteen age
        // units.
        Vec3 root = at.subtract(forward(yaw).scale(1.2 * sc));
        float grow = smooth(age / 14.0f);
        double tall = 6.5 * sc * grow;
        Vec3 crown = root.add(0, tall, 0);
        FxGeometry.cylinder(b, cam, root, crown, 0.55f * sc, 0.2f * sc, 10, BARK, VINE_DEEP, 0.9f * alpha, 0.7f * alpha);
        for (int i = 0; i < 7; i++) {
            double a = Math.PI * 2 * i / 7 + hash(i, 6);
            // Seven boughs leave the trunk at 0.55 + 0.4·hash of its current height. Each reaches
            // 2.2·sc out and 0.9·sc up as grow completes, and its leaf puff grows with it.
            double h = tall * (0.55 + 0.4 * hash(i, 7));
            Vec3 from = root.add(0, h, 0);
            Vec3 to = from.add(Math.cos(a) * 2.2 * sc * grow, 0.9 * sc * grow, Math.sin(a) * 2.2 * sc * grow);
            FxGeometry.segment(b, cam, L, U, from, to, 0.12f * sc, BARK, 0.85f * alpha);
            FxGeometry.puff(b, cam, L, U, to.x, to.y, to.z, 0.9f * sc * grow, LEAF, VINE, 0.5f * alpha, 10);
        }
        // The canopy band is centred on the trunk top, so it climbs with the trunk while widening
        // to 3.0·sc.
        FxGeometry.sphereBand(b, cam, crown, UP, 3.0f * sc * grow, -0.3f, 0.9f, 3, 16, VINE, LEAF, 0.35f * alpha, 0.2f * alpha);
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, 4.0f * sc * grow, 28, s.core(), VINE_DEEP, 0.35f * alpha, 0.0f);
    }

    /** Gaia's communion: root veins of light run in from the ground and sap motes rise into the caster. */
    private static void gaiaCommunion(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float reach = smooth(age / 8.0f);
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6 + 0.3;
            Vec3[] pts = new Vec3[6];
            for (int j = 0; j < pts.length; j++) {
                double t = j / 5.0;
                double bend = Math.sin(t * Math.PI * 2 + i) * 0.3;
                // Six veins start on a 3.8·sc circle. Point j lies at distance 3.8·sc·(1 −
                // t·reach) with t = j/5, so at reach 0 every point sits on the rim, and at reach 1
                // the last point reaches the centre. The sine bend sways each point's angle by up
                // to 0.3 rad, phased by i.
                pts[j] = at.add(Math.cos(a + bend) * 3.8 * sc * (1 - t * reach), 0.05, Math.sin(a + bend) * 3.8 * sc * (1 - t * reach));
            }
            FxGeometry.ribbon(b, cam, L, U, pts, 0.12f * sc, 0.04f * sc, VINE_DEEP, SAP, 0.4f * alpha, 0.9f * alpha);
        }
        for (int i = 0; i < 10; i++) {
            float q = frac(age / 12.0f + hash(i, 8));
            double a = hash(i, 9) * Math.PI * 2;
            // Motes loop on a twelve-unit cycle. As q goes from 0 to 1, each mote rises 1.8·sc
            // while its radius shrinks from 1.6·sc to 0, converging on the caster.
            double r = (1 - q) * 1.6 * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + q * 1.8 * sc, at.z + Math.sin(a) * r,
                    0.08f * sc, SAP, s.glow(), 0.8f * alpha);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.04, at.z, 1.4f * sc, 12, 0.08f * sc, age * 0.02, LEAF, 0.5f * alpha, false);
    }

    /** Bramble snare: thorned canes burst from the ground ahead and close into a cage. */
    private static void brambleSnare(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 mark = at.add(forward(yaw).scale(3.0 * sc));
        float close = smooth(age / 6.0f);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            Vec3 base = mark.add(Math.cos(a) * 1.6 * sc, 0, Math.sin(a) * 1.6 * sc);
            // Eight canes stand on a 1.6·sc circle around a mark 3·sc ahead. A tip's horizontal
            // offset is (0.4·close + 1.6·(1 − close))·sc, so it starts straight over its base and
            // ends 0.4·sc from the centre. Its height is 2.2·sc·max(0.2, close), so the canes are
            // already 0.44·sc tall at age 0. Even and odd canes alternate vine shades.
            Vec3 tip = mark.add(Math.cos(a) * 0.4 * sc * close + Math.cos(a) * (1 - close) * 1.6 * sc,
                    2.2 * sc * Math.max(0.2, close), Math.sin(a) * 0.4 * sc * close + Math.sin(a) * (1 - close) * 1.6 * sc);
            FxGeometry.fang(b, cam, base, tip, new Vec3(0, 0.5 * sc, 0), 0.22f * sc, i % 2 == 0 ? VINE : VINE_DEEP, 0.9f * alpha);
        }
        FxGeometry.ring(b, cam, mark.x, mark.y + 0.04, mark.z, 1.6f * sc, 0.2f * sc, THORN, 0.5f * alpha * close, 20);
    }

    /** Thornmail: thorns burst outward from the whole body in one bristling flash. */
    private static void thornmail(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float out = smooth(age / 3.0f);
        for (int i = 0; i < 14; i++) {
            // Fourteen thorns each get a hashed angle and a height of (0.2 + 1.5·hash)·sc on a
            // 0.35·sc body radius. They extend 0.6·sc outward as out completes over three age
            // units.
            double a = Math.PI * 2 * hash(i, 10), y = (0.2 + 1.5 * hash(i, 11)) * sc;
            Vec3 base = at.add(Math.cos(a) * 0.35 * sc, y, Math.sin(a) * 0.35 * sc);
            FxGeometry.spike(b, cam, L, U, base, base.add(Math.cos(a) * 0.6 * sc * out, 0.1 * sc, Math.sin(a) * 0.6 * sc * out),
                    0.05f * sc, VINE, THORN, 0.9f * alpha);
        }
        // The pulse ring widens from 0.5·sc to 2.0·sc and fades out while the thorns extend.
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.5f + 1.5f * out) * sc, 0.2f * sc, s.glow(), (1 - out) * alpha, 20);
    }

    /** Primordial grove: saplings shoot up in a ring and the ground greens beneath them. */
    private static void primordialGrove(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 7, at.y - 1, at.z - 7, at.x + 7, at.y + 6, at.z + 7)) return;
        float grow = smooth(age / 10.0f);
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6 + 0.3;
            // Six saplings stand on a 4·sc circle starting at 0.3 rad and grow 3·sc tall over ten
            // units. The ground disc reaches 4.6·sc, so it extends past their roots.
            Vec3 root = at.add(Math.cos(a) * 4.0 * sc, 0, Math.sin(a) * 4.0 * sc);
            Vec3 top = root.add(0, 3.0 * sc * grow, 0);
            FxGeometry.cylinder(b, cam, root, top, 0.18f * sc, 0.06f * sc, 6, BARK, VINE_DEEP, 0.9f * alpha, 0.8f * alpha);
            FxGeometry.puff(b, cam, L, U, top.x, top.y, top.z, 0.9f * sc * grow, LEAF, VINE, 0.55f * alpha, 10);
        }
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, 4.6f * sc * grow, 28, LEAF, VINE_DEEP, 0.35f * alpha, 0.05f * alpha);
    }

    /** Grove blessing: an arbor of light arches over the caster and blossoms drift down from it. */
    private static void groveBlessing(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float arch = smooth(age / 8.0f);
        for (int k = 0; k < 3; k++) {
            double a = k * Math.PI / 3;
            Vec3 side = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(2.0 * sc);
            // Each arch runs through five points: a foot at +side, a shoulder 3.4·sc up halfway
            // in, the apex 4.0·sc over the caster, the opposite shoulder, and the foot at −side.
            // With a = 0, π/3 and 2π/3, the three arches share the apex and place six feet 60°
            // apart on a 2·sc circle. While arch is 0, the raised points lie on the ground.
            Vec3[] bough = {at.add(side), at.add(side.scale(0.5)).add(0, 3.4 * sc * arch, 0), at.add(0, 4.0 * sc * arch, 0),
                    at.subtract(side.scale(0.5)).add(0, 3.4 * sc * arch, 0), at.subtract(side)};
            FxGeometry.ribbon(b, cam, L, U, bough, 0.15f * sc, 0.15f * sc, BARK, LEAF, 0.8f * alpha, 0.8f * alpha);
        }
        for (int i = 0; i < 10; i++) {
            // Blossoms loop on a fourteen-unit cycle and fall from 4·sc to the ground on a 1.5·sc
            // circle. Their height is also scaled by arch, so they stay under the arbor while it
            // rises.
            float q = frac(age / 14.0f + hash(i, 12));
            double a = Math.PI * 2 * hash(i, 13);
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 1.5 * sc, at.y + (4.0 - 4.0 * q) * sc * arch, at.z + Math.sin(a) * 1.5 * sc,
                    0.08f * sc, PETAL, PETAL_LIGHT, 0.8f * alpha);
        }
    }

    /**
     * A straight lerp from a to b plus a parabolic lift of 4t(1 − t)·bow, which is zero at both
     * ends and equals bow at t = 0.5. seedDart passes bow = 1·sc, so its seeds peak 1·sc above the
     * straight line.
     */
    private static Vec3 arc(Vec3 a, Vec3 b, float t, double bow) {
        Vec3 lin = a.lerp(b, t);
        return lin.add(0, 4.0 * t * (1 - t) * bow, 0);
    }

    /**
     * Smoothstep on the input clamped to [0, 1], e.g. smooth(0.5) = 0.5 and smooth(0.25) ≈ 0.156;
     * input below 0 yields 0.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        return c * c * (3.0f - 2.0f * c);
    }

    /**
     * Fractional part, in [0, 1) for negative input too: frac(2.3) ≈ 0.3 and frac(−0.25) = 0.75.
     * This is what makes q wrap so the looping particles restart.
     */
    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Each call site in this class passes a distinct salt, 1 through 13, together with the index.
     */
    private static float hash(int i, int salt) {
        return SustainKit.hash(i, FxAbilities.ANCHOR_ID_LIVE, salt);
    }

    /**
     * Horizontal unit vector for a yaw in radians; yaw 0 gives (0, 0, 1). thornWhip and seedDart
     * also pass offset yaws to bend or fan their paths.
     */
    private static Vec3 forward(float yaw) {
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }
}
