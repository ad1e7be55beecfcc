/*
 * Draws the cast effects for ground abilities. draw matches a string key to one of eleven private
 * renderers. Each renderer emits rings, discs, boulders, puffs, sparks and walls through
 * FxGeometry into the given VertexConsumer. Every renderer scales its sizes by sc and places
 * shapes relative to the anchor at and the facing yaw. Each drives its animation from age through
 * smooth, frac and clamped ramps. Scatter for each element comes from hash, which mixes the loop
 * index and a salt with FxAbilities.ANCHOR_ID_LIVE. The only fields are colour and direction
 * constants.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ground move looks: sand shots, ground pounds, earthen walls, resonance slams, the continental
 * rift, the epicenter, tremor fields and the cast moments of the held ground skills. Stone fist and
 * burrow dash keep their looks in FxAbilities.
 */
final class CastGround {
    /**
     * Blocks instantiation, since the class offers only static drawing.
     */
    private CastGround() {}

    private static final int SAND = 0xFFE0C068;
    private static final int SAND_PALE = 0xFFF7E9C2;
    private static final int EARTH = 0xFF8A6A3A;
    private static final int EARTH_DARK = 0xFF4A3620;
    private static final int CLAY = 0xFFB07A48;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Returns true when key matched and a renderer ran, and false for a null or unknown key, so
     * the caller can tell whether this table handled it. Arguments pass through unchanged: fade
     * becomes each renderer's alpha and age drives its timing, while p appears only in sandShot's
     * trailing puff.
     */
    static boolean draw(String key, FxStyle style, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // A switch on a null String throws NullPointerException, so null is turned away first.
        if (key == null) return false;
        switch (key) {
            case "ground.sand_shot" -> sandShot(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ground.ground_pound" -> groundPound(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ground.earthen_wall" -> earthenWall(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ground.resonance_slam" -> resonanceSlam(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ground.continental_rift" -> continentalRift(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ground.epicenter" -> epicenter(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ground.tremor_field" -> tremorField(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ground.unshakable" -> unshakable(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ground.sandstorm" -> sandstorm(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ground.bastion" -> bastion(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ground.fault_collapse" -> faultCollapse(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Sand shot: a packed ball of sand flies out, shedding a cone of grit behind it. */
    private static void sandShot(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Below 0.01 the effect would not show, so nothing is drawn; every renderer in this class
        // opens with the same cutoff.
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 fwd = forward(yaw);
        // The launch point sits half a block ahead of the anchor and 1.1 up, both scaled by sc.
        Vec3 hand = at.add(fwd.scale(0.5 * sc)).add(0, 1.1 * sc, 0);
        // k eases from 0 to 1 over the first 5 age units and holds at 1 after that. For example,
        // age 2.5 gives smooth(0.5) = 0.5, which puts the ball 4*sc ahead of the hand.
        float k = smooth(age / 5.0f);
        Vec3 ball = hand.add(fwd.scale(8.0 * k * sc));
        for (int i = 0; i < 10; i++) {
            // Each grain sits a hashed share of the way back along the path. That distance is
            // capped both at 3*sc and at the ball's own travel of 8*k*sc, so the trail never
            // reaches behind the hand.
            double back = hash(i, 1) * Math.min(3.0, 8.0 * k) * sc;
            // Sideways and vertical spread are proportional to back, so the grains fan into a cone
            // that widens away from the ball.
            double off = (hash(i, 2) - 0.5) * 0.3 * back;
            Vec3 g = ball.subtract(fwd.scale(back)).add(right(yaw).scale(off)).add(0, (hash(i, 3) - 0.5) * 0.3 * back, 0);
            FxGeometry.spark(b, cam, L, U, g.x, g.y, g.z, 0.06f * sc, SAND, EARTH, 0.7f * alpha);
        }
        FxGeometry.puff(b, cam, L, U, ball.x, ball.y, ball.z, 0.3f * sc, SAND_PALE, SAND, 0.9f * alpha, 10);
        // Once the ball has arrived, at age 5 and later, a wider burst puff is added that fades as
        // p climbs to 1.
        if (k >= 1.0f) FxGeometry.puff(b, cam, L, U, ball.x, ball.y, ball.z, 1.2f * sc, SAND, EARTH, 0.5f * alpha * (1 - p), 12);
    }

    /** Ground pound: the fists hit, a shock ring rolls out and clods of earth jump from the ring. */
    private static void groundPound(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // One ease over 8 age units drives the whole effect: the ring radius grows from 0.5 to 4.0
        // times sc while its alpha falls as 1 - k.
        float k = smooth(age / 8.0f);
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.5f + 3.5f * k) * sc, 0.4f * sc, SAND, (1 - k) * alpha, 32);
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, 1.4f * sc, 18, EARTH_DARK, EARTH, 0.6f * alpha, 0.1f * alpha);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8 + hash(i, 4) * 0.5;
            double r = (0.8 + 2.5 * k) * sc;
            // 4k(1-k) is a parabola that is 0 at both ends and 1 at k = 0.5, so each clod jumps
            // and lands; the hashed factor varies the jump height per clod.
            double hop = 4.0 * k * (1 - k) * (0.6 + 0.6 * hash(i, 5)) * sc;
            Vec3 c = at.add(Math.cos(a) * r, 0.15 * sc + hop, Math.sin(a) * r);
            // The boulder seed combines ANCHOR_ID_LIVE with the clod index, giving each clod its
            // own seed, while the angle term turns with age.
            FxGeometry.boulder(b, cam, c, 0.16f * sc, 0.12f * sc, 0.14f * sc, 0.3f, FxAbilities.ANCHOR_ID_LIVE * 31L + i,
                    a + age * 0.3, CLAY, EARTH_DARK, 0.9f * alpha);
        }
        FxGeometry.puff(b, cam, L, U, at.x, at.y + 0.4 * sc, at.z, (0.8f + 1.6f * k) * sc, SAND_PALE, SAND, 0.4f * (1 - k) * alpha, 14);
    }

    /** Earthen wall: a slab of packed earth rises across the caster's front, crumbs falling off its lip. */
    private static void earthenWall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // The wall is centred 1.4*sc ahead along the facing; the next lines spread it 1.6*sc to
        // each side along right(yaw), 3.2*sc in all.
        Vec3 front = at.add(forward(yaw).scale(1.4 * sc));
        Vec3 side = right(yaw);
        float rise = smooth(age / 5.0f);
        // Height eases to 2.4*sc by age 5, and the top-edge segment follows it.
        float tall = 2.4f * sc * rise;
        Vec3 a = front.add(side.scale(-1.6 * sc)), c = front.add(side.scale(1.6 * sc));
        FxGeometry.wall(b, cam, a, c, tall, EARTH_DARK, EARTH, 0.9f * alpha, 0.8f * alpha);
        FxGeometry.segment(b, cam, L, U, a.add(0, tall, 0), c.add(0, tall, 0), 0.12f * sc, SAND, 0.8f * alpha);
        for (int i = 0; i < 6; i++) {
            // q repeats from 0 to 1 every 6 age units, with each crumb's phase offset by its hash
            // so the crumbs do not fall in step.
            float q = frac(age / 6.0f + hash(i, 6));
            // A crumb starts at the wall's top when q is 0, at a hashed point along its length,
            // and reaches the ground as q nears 1.
            Vec3 lip = a.lerp(c, hash(i, 7)).add(0, tall * (1 - q), 0);
            // Scaling by rise keeps the crumbs faint while the wall is still low.
            FxGeometry.spark(b, cam, L, U, lip.x, lip.y, lip.z, 0.06f * sc, CLAY, EARTH, 0.8f * alpha * rise);
        }
    }

    /** Resonance slam: three rings pulse out one after another, each lifting a ridge of earth. */
    private static void resonanceSlam(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        for (int w = 0; w < 3; w++) {
            // Wave w starts at age 4w and lasts 8 units. At age 6, wave 0 has k = 0.75, wave 1 has
            // k = 0.25, and wave 2 is still negative, so it clamps to 0 and is skipped by the next
            // line.
            float k = Mth.clamp((age - w * 4.0f) / 8.0f, 0.0f, 1.0f);
            if (k <= 0.0f) continue;
            float r = (0.6f + 4.5f * smooth(k)) * sc;
            // Only the middle wave takes the style's glow colour; the other two use SAND.
            FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, r, 0.3f * sc, w == 1 ? s.glow() : SAND, (1 - k) * alpha, 36);
            for (int i = 0; i < 12; i++) {
                // Twelve chords approximate the circle of radius r, and each chord becomes one
                // ridge span.
                double a0 = Math.PI * 2 * i / 12, a1 = Math.PI * 2 * (i + 1) / 12;
                Vec3 from = at.add(Math.cos(a0) * r, 0, Math.sin(a0) * r), to = at.add(Math.cos(a1) * r, 0, Math.sin(a1) * r);
                float lift = 0.35f * sc * (1 - k);
                // The ridge's outer edge is pushed 0.3*sc outward along each end's radial
                // direction and raised by lift, which sinks to zero as the wave finishes.
                FxGeometry.ridgeSpan(b, cam, from, to, new Vec3(Math.cos(a0), 0, Math.sin(a0)).scale(0.3 * sc),
                        new Vec3(Math.cos(a1), 0, Math.sin(a1)).scale(0.3 * sc), new Vec3(0, lift, 0), new Vec3(0, lift, 0),
                        SAND_PALE, EARTH, 0.7f * (1 - k) * alpha, 0.7f * (1 - k) * alpha);
            }
        }
    }

    /** Continental rift: a crack tears forward from the caster's feet and the two sides heave apart. */
    private static void continentalRift(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        // Drawing is skipped when the box around the rift fails FxGeometry.visible; the box
        // reaches 14 to each side, 3 below and 5 above the anchor.
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 14, at.y - 3, at.z - 14, at.x + 14, at.y + 5, at.z + 14)) return;
        Vec3 fwd = forward(yaw), side = right(yaw);
        // run reaches 1 by age 10. The crack has 10 points spaced 1.2*sc apart along the facing,
        // reaching up to 12*sc.
        float run = smooth(age / 10.0f);
        int n = 10;
        Vec3 prev = at;
        for (int i = 1; i <= n; i++) {
            double t = i / (double) n;
            // Points past run are not drawn yet, so the crack grows point by point; at run = 0.35
            // only points 1 to 3 exist.
            if (t > run) break;
            // Each point is shifted sideways by a hashed amount, which makes the line jagged.
            Vec3 pt = at.add(fwd.scale(12.0 * t * sc)).add(side.scale((hash(i, 8) - 0.5) * 0.8 * sc));
            // Heave falls off with distance: 0.7*sc*(1 - t/2) gives 0.665*sc at the first point
            // and 0.35*sc at the tip.
            float heave = 0.7f * sc * (float) (1 - t * 0.5);
            for (int k = -1; k <= 1; k += 2) {
                // k = -1 and k = 1 mirror the two ridges about the crack. Their offset widens from
                // 0.3*sc to 0.8*sc as run reaches 1, so the sides part.
                Vec3 off = side.scale(k * (0.3 + 0.5 * run) * sc);
                FxGeometry.ridgeSpan(b, cam, prev.add(off), pt.add(off), side.scale(k * 0.6 * sc), side.scale(k * 0.6 * sc),
                        new Vec3(0, heave, 0), new Vec3(0, heave, 0), CLAY, EARTH_DARK, 0.85f * alpha, 0.85f * alpha);
            }
            FxGeometry.segment(b, cam, L, U, prev.add(0, 0.05, 0), pt.add(0, 0.05, 0), 0.25f * sc, s.glow(), 0.8f * alpha);
            // Boulders at points 3, 6 and 9 hover up to 0.8*sc higher while run is small, then
            // settle 0.4*sc above the crack at run = 1.
            if (i % 3 == 0) FxGeometry.boulder(b, cam, pt.add(0, 0.4 * sc + 0.8 * sc * (1 - run), 0), 0.3f * sc, 0.25f * sc,
                    0.3f * sc, 0.35f, FxAbilities.ANCHOR_ID_LIVE * 17L + i, i, EARTH, EARTH_DARK, 0.9f * alpha);
            // prev carries the last point forward, so each span and segment joins the one before
            // it.
            prev = pt;
        }
    }

    /** Epicenter: the ground pulses in rings about the caster under a rising column of dust. */
    private static void epicenter(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        for (int i = 0; i < 3; i++) {
            // The i/3 offsets spread the three rings evenly. Each ring repeats every 9 age units,
            // growing from 0.5 to 4.0 times sc while its alpha falls to zero.
            float q = frac(age / 9.0f + i / 3.0f);
            FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.5f + 3.5f * q) * sc, 0.25f * sc, SAND, (1 - q) * alpha, 32);
        }
        // The dust column climbs to 3*sc by age 6.
        FxGeometry.cylinder(b, cam, at, at.add(0, 3.0 * sc * smooth(age / 6.0f), 0), 0.9f * sc, 1.4f * sc, 12,
                SAND, SAND_PALE, 0.35f * alpha, 0.0f);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.04, at.z, 1.2f * sc, 8, 0.12f * sc, age * 0.03, s.glow(), 0.6f * alpha, true);
    }

    /** Tremor field: a wide disc of ground trembles, its cracks flickering from the centre outward. */
    private static void tremorField(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float spread = smooth(age / 6.0f);
        // The radius eases to 5*sc by age 6, and the disc, the crack ends and the rim ring all use
        // it.
        float R = 5.0f * sc * spread;
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, R, 28, EARTH, SAND, 0.25f * alpha, 0.05f * alpha);
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * 2 * i / 10 + hash(i, 9) * 0.5;
            // Each crack reseeds every two ticks, so it shivers instead of sliding.
            long seed = FxAbilities.ANCHOR_ID_LIVE * 101L + i * 7L + (long) (age / 2);
            // Each crack runs from the centre to the current rim, so the cracks lengthen as the
            // field spreads.
            Vec3 end = at.add(Math.cos(a) * R, 0.04, Math.sin(a) * R);
            FxGeometry.bolt(b, cam, L, U, at.add(0, 0.04, 0), end, seed, 0.07f * sc, s.glow(), 0.8f * alpha, 6);
        }
        // Only the rim ring is shifted along x, by up to 0.05*sc on a sine of age, which makes it
        // shake against the still disc.
        double jolt = Math.sin(age * 2.7) * 0.05 * sc;
        FxGeometry.ring(b, cam, at.x + jolt, at.y + 0.05, at.z, R, 0.2f * sc, SAND_PALE, 0.5f * alpha, 36);
    }

    /** Unshakable: the caster roots into the ground, stone rings clamping the feet and shins. */
    private static void unshakable(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // clamp eases to 1 by age 5 and lifts the three rings from the ground to heights of 0.1,
        // 0.35 and 0.6 times sc.
        float clamp = smooth(age / 5.0f);
        // The radii narrow going up, at 0.9, 0.75 and 0.6 times sc, and only the lowest ring uses
        // EARTH.
        for (int k = 0; k < 3; k++)
            FxGeometry.ring(b, cam, at.x, at.y + (0.1 + 0.25 * k) * sc * clamp, at.z, (0.9f - 0.15f * k) * sc, 0.12f * sc, k == 0 ? EARTH : CLAY,
                    0.85f * alpha, 20);
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, 1.6f * sc, 18, EARTH_DARK, EARTH, 0.6f * alpha, 0.1f * alpha);
        // The glyph gets yaw where epicenter passes an age-driven value, so it follows the
        // caster's facing rather than turning over time.
        FxGeometry.glyph(b, cam, at.x, at.y + 0.04, at.z, 1.4f * sc, 4, 0.1f * sc, yaw, s.glow(), 0.6f * alpha, true);
    }

    /** Sandstorm: a wall of sand whirls up around the caster, grit streaking through it. */
    private static void sandstorm(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 6, at.y - 1, at.z - 6, at.x + 6, at.y + 5, at.z + 6)) return;
        // whirl eases to 1 by age 8. It sets the cylinder height, up to 3.5*sc, and also caps the
        // heights of the streaks.
        float whirl = smooth(age / 8.0f);
        FxGeometry.cylinder(b, cam, at, at.add(0, 3.5 * sc * whirl, 0), 3.5f * sc, 4.2f * sc, 18, SAND, SAND_PALE, 0.3f * alpha, 0.05f * alpha);
        for (int i = 0; i < 20; i++) {
            // Each streak keeps a hashed start angle and radius and orbits at 0.35 radians per age
            // unit.
            double a = Math.PI * 2 * hash(i, 10) + age * 0.35;
            double r = (2.0 + 2.0 * hash(i, 11)) * sc, y = at.y + hash(i, 12) * 3.2 * sc * whirl;
            Vec3 head = new Vec3(at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r);
            // The tail points along (sin a, 0, -cos a), opposite to the direction in which a
            // increases, so each streak trails behind its own motion.
            FxGeometry.segment(b, cam, L, U, head, head.add(Math.sin(a) * 0.5 * sc, 0, -Math.cos(a) * 0.5 * sc), 0.04f * sc, SAND, 0.7f * alpha);
        }
    }

    /** Bastion: four earthen ramparts heave up around the caster in a square. */
    private static void bastion(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float rise = smooth(age / 6.0f);
        for (int i = 0; i < 4; i++) {
            // Corners sit 2.4*sc out at yaw plus 45 degrees plus quarter turns. Joining
            // neighbouring corners gives a square that turns with yaw, each side about 3.39*sc
            // (2.4*sc times the square root of 2).
            double a0 = yaw + Math.PI / 4 + i * Math.PI / 2, a1 = a0 + Math.PI / 2;
            Vec3 c0 = at.add(Math.cos(a0) * 2.4 * sc, 0, Math.sin(a0) * 2.4 * sc), c1 = at.add(Math.cos(a1) * 2.4 * sc, 0, Math.sin(a1) * 2.4 * sc);
            FxGeometry.wall(b, cam, c0, c1, 1.6f * sc * rise, EARTH_DARK, CLAY, 0.9f * alpha, 0.8f * alpha);
        }
        // The puff widens with rise while its alpha falls as 1 - rise, so the dust clears once the
        // ramparts stand.
        FxGeometry.puff(b, cam, L, U, at.x, at.y + 0.4 * sc, at.z, 2.4f * sc * rise, SAND, EARTH, 0.3f * (1 - rise) * alpha, 14);
    }

    /** Fault collapse: the ground ahead caves into a pit, slabs tipping in around its rim. */
    private static void faultCollapse(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // The pit is centred 3.5*sc ahead along the facing.
        Vec3 pit = at.add(forward(yaw).scale(3.5 * sc));
        float cave = smooth(age / 8.0f);
        FxGeometry.disc(b, cam, pit.add(0, 0.03, 0), UP, 2.6f * sc * cave, 20, EARTH_DARK, EARTH, 0.85f * alpha, 0.3f * alpha);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            // Eight slabs sit on the full 2.6*sc rim from the start and sink 0.4*sc as cave goes
            // to 1, while the disc inside grows out to meet them. The angle term a + cave tips
            // them as they sink.
            Vec3 slab = pit.add(Math.cos(a) * 2.6 * sc, -0.4 * sc * cave, Math.sin(a) * 2.6 * sc);
            FxGeometry.boulder(b, cam, slab, 0.5f * sc, 0.15f * sc, 0.4f * sc, 0.15f, FxAbilities.ANCHOR_ID_LIVE * 23L + i, a + cave,
                    CLAY, EARTH_DARK, 0.9f * alpha);
        }
        // cave*(1-cave)*4 is 0 at both ends and 1 at cave = 0.5, so the dust is densest
        // mid-collapse, at 0.4*alpha.
        FxGeometry.puff(b, cam, L, U, pit.x, pit.y + 0.8 * sc, pit.z, 2.0f * sc, SAND, EARTH, 0.4f * cave * (1 - cave) * 4 * alpha, 14);
    }

    /**
     * Smoothstep: t is clamped to [0,1], then 3c² - 2c³ is returned. For example, 0.25 gives
     * 0.15625 and 0.5 gives 0.5. Inputs past either end hold at 0 or 1, so every ramp stops at its
     * end value.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        return c * c * (3.0f - 2.0f * c);
    }

    /**
     * Fractional part, rounded toward negative infinity, so the result stays in [0,1) even for
     * negative x: frac(1.25) = 0.25 and frac(-0.25) = 0.75. Renderers use it for looping phases.
     */
    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Mixes the index and salt with FxAbilities.ANCHOR_ID_LIVE, and distinct salts give each use
     * its own scatter for the same index. No age goes in, so any motion comes from the caller's
     * own age terms.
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

    /**
     * Unit horizontal vector at right angles to forward(yaw), since their dot product is zero; yaw
     * 0 gives (-1, 0, 0).
     */
    private static Vec3 right(float yaw) {
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }
}
