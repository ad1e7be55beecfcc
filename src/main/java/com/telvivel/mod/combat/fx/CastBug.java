/*
 * Maps a move's look key to one of eleven bug-themed painters and reports whether the key was one
 * of them. Every painter takes the same arguments: the camera position and billboard axes L and U,
 * the anchor point, a yaw in radians, the scale sc, the progress p, the fade and the age in ticks.
 * Each painter builds its shape from FxGeometry primitives written into the shared vertex
 * consumer, and each returns early once the fade is below 0.01. Timing comes only from age: smooth
 * eases a clamped age ratio, frac loops it, and hash gives each particle index a fixed value, so
 * particles keep their places from frame to frame. Nothing is stored between calls, and every
 * frame rebuilds the whole look from its arguments.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bug move looks: dart swarms, devouring mandibles, chitin plates, infestations, locust
 * columns and nests, and the cast moments of the held bug skills. Mandible bite, skitter, hive
 * ascendant and royal jelly keep their looks in FxAbilities.
 */
final class CastBug {
    private CastBug() {}

    private static final int CHITIN = 0xFF8FA82C;
    private static final int CHITIN_DARK = 0xFF3E4A12;
    private static final int WING = 0xFFE9F7B0;
    private static final int ACID = 0xFFCFF24A;
    private static final int AMBER = 0xFFE8B040;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Returns true when the key names a bug look, even if its painter drew nothing because the
     * fade was too low; for any other key it returns false and draws nothing.
     */
    static boolean draw(String key, FxStyle style, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // A switch on a null String throws, so a null key is answered before the switch.
        if (key == null) return false;
        switch (key) {
            case "bug.dart_swarm" -> dartSwarm(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "bug.devour" -> devour(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "bug.chitin_guard" -> chitinGuard(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "bug.infestation" -> infestation(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "bug.locust_plague" -> locustPlague(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "bug.swarm_nest" -> swarmNest(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "bug.reflex_carapace" -> reflexCarapace(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "bug.broodlord" -> broodlord(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "bug.venom_fang" -> venomFang(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "bug.cocoon" -> cocoon(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "bug.web_shot" -> webShot(style, b, cam, L, U, at, yaw, sc, p, fade, age);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Dart swarm: seven stingers loosed in a ripple from the hand, each with a buzzing wake. */
    private static void dartSwarm(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        // The box passed to FxGeometry.visible spans 10 blocks either side and from 2 below to 4
        // above the anchor, whatever sc is.
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 10, at.y - 2, at.z - 10, at.x + 10, at.y + 4, at.z + 10)) return;
        Vec3 fwd = forward(yaw), side = right(yaw);
        Vec3 hand = at.add(fwd.scale(0.5 * sc)).add(0, 1.2 * sc, 0);
        for (int i = 0; i < 7; i++) {
            // Each dart leaves 0.8 ticks after the last and flies 8 blocks over 5 ticks.
            float k = Mth.clamp((age - i * 0.8f) / 5.0f, 0.0f, 1.0f);
            // A dart whose launch time has not come yet is skipped; at age 3, dart 2 has k = (3 -
            // 1.6) / 5 = 0.28, so its head is 2.24·sc ahead of the hand.
            if (k <= 0.0f) continue;
            // If hash returns 0.75, the dart drifts sideways by (0.75 - 0.5)·1.4 = 0.35 blocks at
            // full flight, scaled by k and sc.
            double spread = (hash(i, 1) - 0.5) * 1.4, lift = (hash(i, 2) - 0.5) * 0.6;
            Vec3 head = hand.add(fwd.scale(8.0 * k * sc)).add(side.scale(spread * k * sc)).add(0, lift * k * sc, 0);
            // The tail sits 0.9/(8k) of the way back from the head, which keeps the streak about
            // 0.9·sc long; early in flight that fraction is clamped, so the tail stays at the
            // hand.
            Vec3 tail = hand.lerp(head, Math.max(0.0, 1.0 - 0.9 / Math.max(0.1, 8.0 * k)));
            // The stinger fades to half its opacity as it reaches the end of its flight.
            FxGeometry.spike(b, cam, L, U, tail, head, 0.05f * sc, CHITIN, ACID, 0.9f * alpha * (1 - k * 0.5f));
            // The wake wobbles side to side like wings beating.
            double buzz = Math.sin(age * 3.1 + i) * 0.12 * sc;
            FxGeometry.segment(b, cam, L, U, tail.add(side.scale(buzz)), head, 0.10f * sc, s.glow(), 0.35f * alpha);
            // A landed dart (k = 1, from age i·0.8 + 5) gets a spark at its tip.
            if (k >= 1.0f) FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z, 0.18f * sc, ACID, s.glow(), 0.7f * alpha);
        }
    }

    /** Devour: two jaws of mandibles close on the spot ahead while the swarm is sucked into the bite. */
    private static void devour(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                               Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 mouth = at.add(forward(yaw).scale(1.8 * sc)).add(0, 0.9 * sc, 0);
        // The jaws close over 6 ticks; at shut 0.5, each jaw stands at 70 - 31 = 39 degrees.
        float shut = smooth(age / 6.0f);
        for (int side = -1; side <= 1; side += 2) {
            // Each jaw opens to 70 degrees and swings shut to 8.
            float open = (float) Math.toRadians(70 - 62 * shut) * side;
            FxGeometry.arc(b, cam, mouth.x, mouth.y, mouth.z, yaw + open, -0.6f, 0.6f, 1.1f * sc, 0.25f * sc,
                    CHITIN, 0.85f * alpha, 10);
            // The tip uses 1.4 times the jaw angle, so when the jaws are shut at 8 degrees the tip
            // stands at 11.2 degrees.
            Vec3 tip = mouth.add(forward(yaw + open * 1.4f).scale(1.1 * sc));
            FxGeometry.fang(b, cam, mouth.add(forward(yaw + open).scale(0.4 * sc)), tip,
                    new Vec3(0, 0.2 * side, 0), 0.18f * sc, CHITIN_DARK, alpha);
        }
        for (int i = 0; i < 14; i++) {
            // Each speck loops every 8 ticks, offset by its hash; its radius (1 - q)·2.4·sc
            // shrinks toward the mouth while its alpha grows with q, so a speck at q = 0.25 is
            // 1.8·sc out.
            float q = frac(age / 8.0f + hash(i, 3));
            double a = hash(i, 4) * Math.PI * 2, r = (1.0 - q) * 2.4 * sc;
            FxGeometry.spark(b, cam, L, U, mouth.x + Math.cos(a) * r, mouth.y + (hash(i, 5) - 0.5) * r,
                    mouth.z + Math.sin(a) * r, 0.07f * sc, s.core(), CHITIN_DARK, 0.8f * alpha * q);
        }
        // The burst appears only once the jaws are almost closed, from about age 5.2, and it fades
        // out as p goes to 1.
        if (shut >= 0.95f) FxGeometry.starBurst(b, cam, L, U, mouth.x, mouth.y, mouth.z, 0.9f * sc, 0.3f * sc, 6,
                ACID, WING, alpha * (1 - p), age * 0.1f);
    }

    /** Chitin guard: six hexagonal plates lock into a ring about the chest and turn slowly. */
    private static void chitinGuard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // Over 5 ticks the plates draw in from 1.6·sc to 0.9·sc and fade in with lock. Alternate
        // plates sit 0.35·sc above or below the chest, and the ring turns 0.05 rad per tick.
        float lock = smooth(age / 5.0f);
        Vec3 chest = at.add(0, 1.0 * sc, 0);
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6 + age * 0.05;
            double r = (1.6 - 0.7 * lock) * sc;
            Vec3 c = chest.add(Math.cos(a) * r, (i % 2 == 0 ? 0.35 : -0.35) * sc, Math.sin(a) * r);
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            FxGeometry.plate(b, cam, c, out, UP, 0.45f * sc, 0.08f * sc, 0.04f * sc, 6, s.glow(), CHITIN,
                    0.75f * alpha * lock);
        }
        FxGeometry.ringDir(b, cam, chest.x, chest.y, chest.z, UP, 0.95f * sc, 0.06f * sc, ACID, 0.5f * alpha, 24);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.03, at.z, 1.1f * sc, 6, 0.08f * sc, age * 0.05, s.core(),
                0.45f * alpha, true);
    }

    /** Infestation: a creeping ring of mites spreads over the ground, nipping the air as it goes. */
    private static void infestation(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // The patch widens over 10 ticks to a radius of 4.5·sc, and the disc and the ring both use
        // that radius.
        float spread = smooth(age / 10.0f);
        double R = 4.5 * sc * spread;
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, (float) R, 24, CHITIN_DARK, s.core(), 0.35f * alpha, 0.1f * alpha);
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (float) R, 0.25f * sc, ACID, 0.6f * alpha, 32);
        for (int i = 0; i < 24; i++) {
            // A mite keeps its hashed angle, swaying up to 0.2 rad each way. Its radius R·(0.3 +
            // 0.7·hash) puts a hash of 0.5 at 0.65·R.
            double a = Math.PI * 2 * hash(i, 6) + Math.sin(age * 0.4 + i) * 0.2;
            double r = R * (0.3 + 0.7 * hash(i, 7));
            // The hop uses the absolute value of a sine, so mites bob upward from the ground and
            // never sink below it.
            double hop = Math.abs(Math.sin(age * 1.3 + i * 1.7)) * 0.2 * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.08 + hop, at.z + Math.sin(a) * r,
                    0.06f * sc, i % 3 == 0 ? AMBER : CHITIN, s.glow(), 0.85f * alpha);
        }
    }

    /** Locust plague: a roaring column of locusts wheels around the caster and spills outward. */
    private static void locustPlague(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        // Culled against a box that spans 6 blocks either side and from 1 below to 7 above the
        // anchor.
        if (alpha < 0.01f || !FxGeometry.visible(at.x - 6, at.y - 1, at.z - 6, at.x + 6, at.y + 7, at.z + 6)) return;
        // The column rises over 8 ticks to 5·sc; the spiral, the locust heights and the top puff
        // all scale with rise.
        float rise = smooth(age / 8.0f);
        FxGeometry.spiral(b, cam, at.x, at.y, at.z, 1.4f * sc, 5.0f * sc * rise, 3.0f, age * 0.3f, 0.3f * sc,
                s.glow(), 0.35f * alpha, 48, 1.0f);
        for (int i = 0; i < 40; i++) {
            double h = hash(i, 8) * 5.0 * sc * rise;
            double a = hash(i, 9) * Math.PI * 2 + age * (0.25 + 0.2 * hash(i, 10));
            // The radius grows by a quarter of the height, so a locust 4 blocks up circles 1 block
            // wider and the column flares as it rises.
            double r = (1.0 + 1.8 * hash(i, 11) + h * 0.25) * sc;
            double x = at.x + Math.cos(a) * r, y = at.y + h, z = at.z + Math.sin(a) * r;
            Vec3 head = new Vec3(x, y, z);
            // The offset (sin a, 0, -cos a) is perpendicular to the radial direction and points
            // against the direction the angle moves, so each streak trails behind its locust along
            // the orbit.
            Vec3 tail = head.add(Math.sin(a) * 0.3 * sc, 0, -Math.cos(a) * 0.3 * sc);
            FxGeometry.segment(b, cam, L, U, tail, head, 0.07f * sc, i % 4 == 0 ? AMBER : CHITIN, 0.8f * alpha);
        }
        FxGeometry.puff(b, cam, L, U, at.x, at.y + 5.2 * sc * rise, at.z, 2.2f * sc, CHITIN_DARK, s.glow(),
                0.3f * alpha, 14);
    }

    /** Swarm nest: a papery hive dome swells ahead, guarded by drones in orbit. */
    private static void swarmNest(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // The hive stands 2.5·sc ahead at ground height and swells over 6 ticks to a radius of
        // 1.3·sc.
        Vec3 nest = at.add(forward(yaw).scale(2.5 * sc));
        float grow = smooth(age / 6.0f);
        float r = 1.3f * sc * grow;
        FxGeometry.sphereBand(b, cam, nest, UP, r, -0.1f, 1.0f, 4, 14, AMBER, CHITIN, 0.55f * alpha, 0.3f * alpha);
        // The three rings sit at heights 0.2r, 0.5r and 0.8r, with radii 0.95r, 0.7r and 0.45r,
        // tapering up the dome.
        for (int ring = 0; ring < 3; ring++)
            FxGeometry.ring(b, cam, nest.x, nest.y + r * (0.2 + 0.3 * ring), nest.z, r * (0.95f - 0.25f * ring),
                    0.06f * sc, CHITIN_DARK, 0.5f * alpha, 18);
        // Eight drones circle at 1.5 times the hive radius and 0.6r up, bobbing by up to 0.3·sc.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8 + age * 0.35;
            double y = nest.y + r * 0.6 + Math.sin(age * 0.7 + i) * 0.3 * sc;
            FxGeometry.spark(b, cam, L, U, nest.x + Math.cos(a) * r * 1.5, y, nest.z + Math.sin(a) * r * 1.5,
                    0.09f * sc, WING, s.glow(), 0.9f * alpha);
        }
    }

    /** Reflex carapace: plates snap shut over the body in one flash, a ring kicking off the feet. */
    private static void reflexCarapace(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // The snap takes only 3 ticks, and the plates travel in from 1.4·sc to 0.6·sc from the
        // chest.
        float snap = smooth(age / 3.0f);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            // Alternate plates tilt up or down by a 0.25 lift before normalizing, which gives the
            // shell a zigzag.
            Vec3 out = new Vec3(Math.cos(a), 0.25 * (i % 2 == 0 ? 1 : -1), Math.sin(a)).normalize();
            Vec3 c = at.add(0, 1.0 * sc, 0).add(out.scale((1.4 - 0.8 * snap) * sc));
            FxGeometry.plate(b, cam, c, out, UP, 0.35f * sc, 0.06f * sc, 0.03f * sc, 6, ACID, CHITIN, 0.8f * alpha);
        }
        // The ring grows from 0.6·sc to 2.6·sc while its alpha falls as 1 - snap, so it is gone by
        // age 3.
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.6f + 2.0f * snap) * sc, 0.2f * sc, s.glow(), (1 - snap) * alpha, 24);
    }

    /** Broodlord: a crown of stalks rises from the back and drones pour out of the ground to orbit it. */
    private static void broodlord(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        float rise = smooth(age / 8.0f);
        // The stalks root 0.3·sc behind the anchor and 1.3·sc up.
        Vec3 back = at.subtract(forward(yaw).scale(0.3 * sc)).add(0, 1.3 * sc, 0);
        for (int i = 0; i < 5; i++) {
            // Five stalks fan across ±0.8 rad around yaw + π; the tip offset (-sin a, cos a) is
            // forward(a), so the stalks lean backward.
            double a = yaw + Math.PI + (i - 2) * 0.4;
            Vec3 tip = back.add(-Math.sin(a) * 0.8 * sc * rise, 1.4 * sc * rise, Math.cos(a) * 0.8 * sc * rise);
            FxGeometry.fang(b, cam, back, tip, new Vec3(0, 0.3 * sc, 0), 0.14f * sc, CHITIN_DARK, 0.9f * alpha);
        }
        for (int i = 0; i < 12; i++) {
            // Each drone loops every 10 ticks, climbing to 2.4·sc while turning q·4 rad around a
            // 1.8·sc circle and fading as it rises.
            float q = frac(age / 10.0f + hash(i, 12));
            double a = Math.PI * 2 * hash(i, 13) + q * 4.0;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 1.8 * sc, at.y + q * 2.4 * sc, at.z + Math.sin(a) * 1.8 * sc,
                    0.07f * sc, CHITIN, s.glow(), 0.8f * alpha * (1 - q));
        }
        FxGeometry.disc(b, cam, at.add(0, 0.03, 0), UP, 2.2f * sc * rise, 20, CHITIN_DARK, s.core(), 0.4f * alpha, 0.0f);
    }

    /** Venom fang: two dripping fangs bite down ahead, venom spraying from the wound. */
    private static void venomFang(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 bite = at.add(forward(yaw).scale(1.4 * sc)).add(0, 1.0 * sc, 0);
        // Over 3 ticks the fang roots move from ±0.7·sc to ±0.2·sc. The upper fang (k = 1) points
        // down and the lower fang points up, each leaning 0.2·sc forward.
        float close = smooth(age / 3.0f);
        for (int k = -1; k <= 1; k += 2) {
            Vec3 root = bite.add(0, k * (0.7 - 0.5 * close) * sc, 0);
            FxGeometry.fang(b, cam, root, root.add(0, -k * 0.6 * sc, 0).add(forward(yaw).scale(0.2 * sc)), forward(yaw).scale(0.15 * sc),
                    0.16f * sc, WING, alpha);
        }
        for (int i = 0; i < 8; i++) {
            // Venom drops fall q·0.8·sc and spread q·0.9·sc over a 7-tick loop. Their alpha is
            // multiplied by close, so no venom shows before the bite.
            float q = frac(age / 7.0f + hash(i, 14));
            double a = Math.PI * 2 * hash(i, 15);
            FxGeometry.spark(b, cam, L, U, bite.x + Math.cos(a) * q * 0.9 * sc, bite.y - q * 0.8 * sc, bite.z + Math.sin(a) * q * 0.9 * sc,
                    0.05f * sc, ACID, s.glow(), 0.8f * alpha * close * (1 - q));
        }
    }

    /** Cocoon: silk strands wind up around the body from the feet, sealing it in a pale shell. */
    private static void cocoon(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                               Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        // Three strands offset by 2.094 rad, a third of a turn, wind around a 0.55·sc radius; wind
        // eases over 8 ticks.
        float wind = smooth(age / 8.0f);
        for (int k = 0; k < 3; k++)
            FxGeometry.spiral(b, cam, at.x, at.y, at.z, 0.55f * sc, 2.0f * sc, 3.0f, k * 2.094f + age * 0.2f, 0.04f * sc, WING,
                    0.8f * alpha, 36, wind);
        // The shell band's upper bound climbs from -1 to 1 as wind goes from 0 to 1.
        FxGeometry.sphereBand(b, cam, at.add(0, 1.0 * sc, 0), UP, 0.8f * sc, -1.0f, -1.0f + 2.0f * wind, 5, 14, WING, s.accent(),
                0.3f * alpha, 0.3f * alpha);
    }

    /** Web shot: a ball of silk flies out and splays into a web where it lands. */
    private static void webShot(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float alpha = fade;
        if (alpha < 0.01f) return;
        Vec3 hand = at.add(forward(yaw).scale(0.5 * sc)).add(0, 1.2 * sc, 0);
        Vec3 land = at.add(forward(yaw).scale(6.0 * sc)).add(0, 0.9 * sc, 0);
        // The ball flies from the hand to a point 6·sc ahead over 4 ticks, and the silk line
        // always runs from the hand to the ball.
        float k = smooth(age / 4.0f);
        Vec3 ball = hand.lerp(land, k);
        FxGeometry.segment(b, cam, L, U, hand, ball, 0.02f * sc, WING, 0.7f * alpha);
        // smooth returns exactly 1 only once age reaches 4, so the web is drawn only after the
        // ball has landed.
        if (k < 1.0f) {
            FxGeometry.puff(b, cam, L, U, ball.x, ball.y, ball.z, 0.2f * sc, WING, s.accent(), 0.9f * alpha, 8);
            return;
        }
        // The web opens over the next 3 ticks, from age 4 to age 7.
        float splay = smooth((age - 4.0f) / 3.0f);
        Vec3 face = forward(yaw);
        // Three rings with radii of 0.35, 0.7 and 1.05 times sc·splay face along forward, so the
        // web stands upright across the path.
        for (int ring = 1; ring <= 3; ring++)
            FxGeometry.ringDir(b, cam, land.x, land.y, land.z, face, 0.35f * ring * sc * splay, 0.02f * sc, WING, 0.8f * alpha, 8);
        Vec3 side = right(yaw);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            // Eight spokes lie in the plane of right and up, each reaching 1.1·sc·splay.
            Vec3 spoke = side.scale(Math.cos(a)).add(0, Math.sin(a), 0).scale(1.1 * sc * splay);
            FxGeometry.segment(b, cam, L, U, land, land.add(spoke), 0.02f * sc, WING, 0.8f * alpha);
        }
    }

    /**
     * Smoothstep on t clamped to 0..1: 0.5 stays 0.5, and 0.25 gives 0.15625, so motion starts and
     * ends gently.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        return c * c * (3.0f - 2.0f * c);
    }

    /**
     * Fractional part, which also wraps negatives upward: -0.25 gives 0.75.
     */
    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Depends only on the index and the salt, so a particle gets the same value every frame;
     * different salts give separate values for different properties of the same particle.
     */
    private static float hash(int i, int salt) {
        return SustainKit.hash(i, FxAbilities.ANCHOR_ID_LIVE, salt);
    }

    /**
     * Yaw 0 gives +Z and yaw π/2 gives -X.
     */
    private static Vec3 forward(float yaw) {
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Perpendicular to forward at the same height; yaw 0 gives -X.
     */
    private static Vec3 right(float yaw) {
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }
}
