package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Drawing routines for aura effects.
final class FxAbilities {

    static float ANCHOR_YAW_LIVE;

    /** Ignition Trail — flame tongues trailing behind + ember sparks. */
    private static void auraIgnitionTrail(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                          Vec3 at, float sc, float p, float fade, float age) {
        // Reads the shared static yaw once so all flames and sparks in this call use the same
        // heading even if ANCHOR_YAW_LIVE is changed between draws.
        float ly = ANCHOR_YAW_LIVE;
        // (sin, -cos) of the yaw is the backward direction; it is the negation of the (-sin, cos)
        // forward vector used by auraIceBridge and auraExtremeSpeed, so the trail sits behind the
        // anchor.
        double bx = Math.sin(ly), bz = -Math.cos(ly);
        for (int i = 0; i < 4; i++) {
            // Tongues are spaced 0.45 apart starting 0.5 behind: at sc = 1 they sit at 0.5, 0.95,
            // 1.4 and 1.85.
            double d = (0.5 + i * 0.45) * sc;
            double sway = Math.sin(age * 0.4 + i * 1.9) * 0.12;
            // Later tongues get shorter (0.45 down to 0.24) and fainter (0.7 down to 0.31) so the
            // trail tapers away from the anchor.
            FxGeometry.flameTongue(b, cam, L, U, at.x + bx * d + sway, at.y + 0.04,
                    at.z + bz * d, (0.45f - i * 0.07f) * sc, 0.14f * sc,
                    0xFFC93A12, 0xFFFFD34E, (0.7f - i * 0.13f) * fade, age * 0.8f + i * 2.2f);
        }
        for (int i = 0; i < 3; i++) {
            // Each spark cycles from 0 to 1 and wraps; offsets of a third keep the three sparks
            // evenly staggered along the trail.
            float lag = (age * 0.06f + i * 0.33f) % 1f;
            // As lag grows a spark moves from 0.4 to 2.2 behind, rises 0.25 and fades to zero, so
            // the wrap back to the front happens while it is invisible.
            FxGeometry.spark(b, cam, L, U, at.x + bx * (0.4 + lag * 1.8) * sc,
                    at.y + 0.15 + lag * 0.25, at.z + bz * (0.4 + lag * 1.8) * sc,
                    0.08f * sc, 0xFFF07E1E, 0xFFFFD34E, (1 - lag) * 0.8f * fade);
        }
    }

    /** Sweet Scent — rising spirals, drifting sparks and an expanding ring. */
    private static void auraSweetScent(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // g is the eased progress that drives every growth term; the raw p is not used again in
        // this effect.
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // Phase steps of 2.09 (about 2π/3) spread the three spirals a third of a turn apart.
            FxGeometry.spiral(b, cam, at.x, at.y + 0.05, at.z, (0.8f + i * 0.25f) * sc,
                    (2.0f + i * 0.4f) * sc, 1.5f, (float) (age * 0.25 + i * 2.09),
                    0.12f * sc, i == 1 ? s.accent() : s.glow(), (0.7f - i * 0.12f) * fade, 24, g);
        }
        for (int i = 0; i < 8; i++) {
            // 0.785 is about π/4, so the eight sparks are evenly spaced around the circle and all
            // rotate together with age.
            double a = i * 0.785 + age * 0.15;
            // i % 3 gives three radius bands (1.2, 1.6, 2.0 times g), so neighbouring sparks do
            // not line up on one circle.
            double r = g * (1.2 + 0.4 * (i % 3)) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    at.y + (0.8 + 0.5 * Math.sin(age * 0.3 + i)) * sc, at.z + Math.sin(a) * r,
                    0.11f * sc, s.accent(), s.core(), (0.85f - g * 0.35f) * fade);
        }
        // The ring grows from 0.4 to 2.4 while its alpha drops from 0.7 to 0.25, so it fades as it
        // widens.
        FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, (0.4f + g * 2f) * sc, 0.18f * sc,
                s.glow(), (0.7f - g * 0.45f) * fade, 36);
    }

    /** Overgrowth — tendrils rising in a circle + bloom burst in the second half. */
    private static void auraOvergrowth(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 7; i++) {
            // 0.897 is about 2π/7, placing the seven tendrils evenly around a fixed circle of
            // radius 1.1.
            double a = i * 0.897 + 0.3;
            double r = 1.1 * sc;
            // Tendril height is scaled by g, so tendrils start at zero height; odd-indexed ones
            // grow 0.5 taller.
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y, at.z + Math.sin(a) * r,
                    g * (1.6f + 0.5f * (i % 2)) * sc, 0.18f, age * 0.3f + i, 0.11f * sc,
                    s.core(), s.accent(), 0.85f * fade, 5);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, (0.4f + g * 1.9f) * sc, 0.24f * sc,
                s.glow(), (0.9f - g * 0.5f) * fade, 40);
        // The bloom only draws in the second half of the progress; before that the burst is
        // skipped entirely.
        if (p > 0.5f) {
            // Remaps p from 0.5..1 onto 0..1 before easing, so the bloom starts from size zero at
            // p = 0.5 instead of popping in.
            float bloom = ease((p - 0.5f) / 0.5f);
            FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 2.3 * sc, at.z, bloom * 1.1f * sc,
                    0.3f * sc, 6, s.accent(), s.core(), (1 - bloom * 0.4f) * fade, age * 0.1f);
        }
    }

    /** Dig — descending drill spiral + expanding ring + sparks. */
    private static void auraDig(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // Negative height and negative phase make the spiral run downward from 1.4 and spin the
        // other way; its final argument is fixed at 1, so it is drawn complete regardless of
        // progress.
        FxGeometry.spiral(b, cam, at.x, at.y + 1.4 * sc, at.z, 1.0f * sc, -1.3f * sc, 1.8f,
                -age * 0.8f, 0.14f * sc, s.glow(), 0.8f * fade, 20, 1f);
        FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, (0.5f + g * 1.2f) * sc, 0.28f * sc,
                s.core(), (0.9f - g * 0.4f) * fade, 36);
        for (int i = 0; i < 6; i++) {
            // 1.05 is about π/3, spacing the six sparks 60 degrees apart.
            double a = i * 1.05 + age * 0.5;
            double r = (0.5 + g * 0.8) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    at.y + g * (0.9 - (i % 3) * 0.25) * sc, at.z + Math.sin(a) * r,
                    0.12f * sc, s.accent(), s.glow(), (0.85f - g * 0.45f) * fade);
        }
    }

    /** Earthquake — overlapping shock ripples + bolt fissures + hopping sigils and flames. */
    private static void auraEarthquake(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // A fixed seed makes the bolt jitter identical every frame, so the fissures do not
        // flicker; each bolt adds i * 31 to get its own shape.
        long seed = 6089L;
        for (int i = 0; i < 3; i++) {
            // Offsetting g by a third per ring and wrapping with % 1 staggers the three ripples; a
            // ripple that passes radius 4.7 snaps back to 0.5.
            float r = (0.5f + ((g + i * 0.33f) % 1f) * 4.2f) * sc;
            FxGeometry.ring(b, cam, at.x, at.y + 0.06 + i * 0.04, at.z, r, 0.30f * sc,
                    i == 0 ? s.core() : s.glow(), (0.85f - i * 0.2f) * (1f - g * 0.4f) * fade, 44);
        }
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + 0.35;
            // The fissure end point moves out with g up to 4.0, so bolts start with zero length.
            Vec3 to = new Vec3(at.x + Math.cos(a) * g * 4.0 * sc, at.y + 0.08,
                    at.z + Math.sin(a) * g * 4.0 * sc);
            FxGeometry.bolt(b, cam, L, U, new Vec3(at.x, at.y + 0.08, at.z), to,
                    seed + i * 31, 0.09f * sc, s.accent(), (0.8f - g * 0.35f) * fade, 6);
        }
        for (int i = 0; i < 4; i++) {
            // 1.57 is about π/2, spreading the four sigils a quarter turn apart.
            double a = i * 1.57 + 0.6;
            double r = (1.3 + 0.4 * (i % 2)) * sc;
            // abs(sin) bounces between 0 and 0.35 and never goes below the base height, giving a
            // hopping rather than swinging motion.
            double hop = Math.abs(Math.sin(age * 0.7 + i * 1.3)) * 0.35 * sc;
            FxGeometry.glyph(b, cam, at.x + Math.cos(a) * r, at.y + 0.1 + hop, at.z + Math.sin(a) * r,
                    0.5f * sc, 4, 0.16f * sc, a + age * 0.05, s.glow(), 0.75f * fade, false);
            // Flames sit 1.4 times further out than their sigil on the same angle.
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * r * 1.4, at.y + 0.05,
                    at.z + Math.sin(a) * r * 1.4, (0.9f + g * 0.5f) * sc, 0.32f * sc,
                    s.accent(), s.glow(), 0.5f * fade, age * 0.4f + i);
        }
    }

    /** Ice Sculpt — spikes thrust up + ground sigil + orbiting star bursts. */
    private static void auraIceSculpt(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 8; i++) {
            double a = i * 0.785 + 0.2;
            double r = (1.0 + 0.3 * (i % 2)) * sc;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y, at.z + Math.sin(a) * r);
            // Spike tips rise with g from flat, in three height bands chosen by i % 3.
            FxGeometry.spike(b, cam, L, U, base, base.add(0, g * (0.8 + 0.5 * (i % 3)) * sc, 0),
                    0.11f * sc, s.core(), s.accent(), 0.9f * fade);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.1, at.z, (0.6f + g * 1f) * sc, 6, 0.14f * sc,
                age * 0.1, s.glow(), (0.85f - g * 0.35f) * fade, true);
        for (int i = 0; i < 5; i++) {
            // 1.26 is about 2π/5, spacing the five bursts evenly as they orbit.
            double a = age * 0.3 + i * 1.26;
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * 0.9 * sc,
                    at.y + (0.7 + 0.5 * (i % 2)) * sc, at.z + Math.sin(a) * 0.9 * sc,
                    0.14f * sc, 0.05f * sc, 4, s.accent(), s.core(), 0.8f * fade, (float) a);
        }
    }

    /** Ice Bridge — sigil plates extending forward + side spikes. */
    private static void auraIceBridge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // (-sin, cos) of the yaw is the forward direction the bridge extends along.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        int plates = 5;
        for (int i = 0; i < plates; i++) {
            // Plate i unlocks at progress (i + 1) / 5 minus 0.18, so the first plate shows from g
            // = 0.02 and the last from g = 0.82.
            float reach = (float) (i + 1) / plates;
            // Plates whose threshold g has not reached are skipped, so the bridge builds outward
            // one plate at a time.
            if (g < reach - 0.18f) continue;
            double d = (0.8 + i * 1.1) * sc;
            // aIn ramps from 0 to 1 over 0.18 of progress after the threshold and then clamps,
            // scaling the plate's size and alpha so it grows in.
            float aIn = Math.min(1f, (g - (reach - 0.18f)) / 0.18f);
            FxGeometry.glyph(b, cam, at.x + fx * d, at.y + 0.1, at.z + fz * d, 0.55f * aIn * sc,
                    4, 0.15f * sc, yaw + 0.785, i % 2 == 0 ? s.core() : s.glow(),
                    0.85f * aIn * fade, false);
            if (i % 2 == 0) {
                // Adding (-fz, fx) offsets sideways, perpendicular to the forward direction,
                // putting spikes 0.5 to one side of every even plate.
                Vec3 base = new Vec3(at.x + fx * d - fz * 0.5 * sc, at.y + 0.05,
                        at.z + fz * d + fx * 0.5 * sc);
                FxGeometry.spike(b, cam, L, U, base, base.add(0, 0.4 * aIn * sc, 0),
                        0.07f * sc, s.accent(), s.core(), 0.75f * aIn * fade);
            }
        }
        // This small ring sits 0.6 ahead at the start of the bridge.
        FxGeometry.ring(b, cam, at.x + fx * 0.6 * sc, at.y + 0.08, at.z + fz * 0.6 * sc,
                (0.3f + g * 0.8f) * sc, 0.14f * sc, s.accent(), (0.7f - g * 0.45f) * fade, 26);
    }

    /** Extreme Speed — afterimage sparks behind + streak lanes + ring behind. */
    private static void auraExtremeSpeed(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double cy = at.y + 1.0 * sc;
        for (int i = 0; i < 3; i++) {
            // Negative distance places the afterimages behind the anchor, each smaller and fainter
            // than the one before.
            double d = -(0.5 + i * 0.8) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + fx * d, cy, at.z + fz * d,
                    (0.26f - i * 0.05f) * sc, s.glow(), s.accent(), (0.7f - i * 0.18f) * (1f - g * 0.4f) * fade);
        }
        for (int i = 0; i < 7; i++) {
            // Seven lanes are centred on the middle one, from -0.9 to +0.9 sideways; (-fz, fx) is
            // the sideways axis.
            double off = (i - 3) * 0.30 * sc;
            // Lane starts slide further back as g grows, and i % 3 puts the lanes at three
            // heights.
            Vec3 a0 = new Vec3(at.x - fz * off - fx * (0.3 + g * 2.2) * sc,
                    cy + ((i % 3) - 1) * 0.45 * sc, at.z + fx * off - fz * (0.3 + g * 2.2) * sc);
            FxGeometry.segment(b, cam, L, U, a0,
                    a0.add(fx * (1.6 + g * 0.8) * sc, 0, fz * (1.6 + g * 0.8) * sc),
                    0.06f * sc, s.core(), (0.8f - Math.abs(i - 3) * 0.11f) * fade);
        }
        // The ring is offset 0.4 behind, against the forward direction.
        FxGeometry.ring(b, cam, at.x - fx * 0.4 * sc, at.y + 0.12, at.z - fz * 0.4 * sc,
                (0.3f + g * 1f) * sc, 0.12f * sc, s.accent(), (0.65f - g * 0.45f) * fade, 26);
    }

    /** Metronome — spinning triangle sigil + converging sparks + burst near the end. */
    private static void auraMetronome(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        double cy = at.y + 1.3 * sc;
        FxGeometry.glyph(b, cam, at.x, cy, at.z, (1f - g * 0.35f) * sc, 3, 0.13f * sc,
                age * (1.1 - g * 0.8), s.glow(), 0.9f * fade, false);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 - age * 0.4;
            // The orbit radius shrinks from 1.5 to 0.4, so the sparks converge on the sigil.
            double r = (1.5 - g * 1.1) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    cy + Math.sin(a * 1.2) * (0.6 - g * 0.4) * sc, at.z + Math.sin(a) * r,
                    0.11f * sc, s.accent(), s.glow(), 0.8f * fade);
        }
        // The burst only appears in the last 40% of progress, remapped to 0..1 before easing.
        if (p > 0.6f) {
            float win = ease((p - 0.6f) / 0.4f);
            FxGeometry.starBurst(b, cam, L, U, at.x, cy, at.z, win * 0.9f * sc, 0.26f * sc,
                    5, s.core(), s.glow(), (1 - win * 0.4f) * fade, age * 0.2f);
        }
    }

    /** Jackpot — rising light pillars, pulse rings, falling star bursts + central spark. */
    private static void auraJackpot(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        // Progress is doubled and clamped so the pillars and ring growth finish by p = 0.5; the
        // fades below still use the raw p.
        float g = ease(Math.min(1f, p * 2f));
        for (int i = 0; i < 4; i++) {
            double a = i * 1.57 + age * 0.15;
            double r = 0.35 * sc;
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x + Math.cos(a) * r, at.y, at.z + Math.sin(a) * r),
                    new Vec3(at.x + Math.cos(a) * r, at.y + g * 4.2 * sc, at.z + Math.sin(a) * r),
                    0.14f * sc, s.core(), (0.9f - p * 0.4f) * fade);
        }
        for (int i = 0; i < 3; i++) {
            FxGeometry.ring(b, cam, at.x, at.y + 0.08 + i * 0.05, at.z,
                    (0.4f + ((g + i * 0.33f) % 1f) * 2.8f) * sc, 0.24f * sc,
                    i == 1 ? s.accent() : s.glow(), (0.85f - i * 0.18f) * (1f - p * 0.35f) * fade, 40);
        }
        for (int i = 0; i < 8; i++) {
            double a = i * 0.785 + age * 0.25;
            // Each star falls from 3.6 to 0.6 over one cycle and wraps back to the top, with
            // per-index offsets staggering them.
            double drop = ((age * 0.05 + i * 0.35) % 1f);
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * (1.0 + 0.5 * (i % 2)) * sc,
                    at.y + (3.6 - drop * 3.0) * sc, at.z + Math.sin(a) * (1.0 + 0.5 * (i % 2)) * sc,
                    0.20f * sc, 0.07f * sc, 5, s.accent(), s.core(), (float) (0.9 * (1 - drop * 0.4)) * g * fade,
                    (float) (a * 2));
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.4 * sc, at.z,
                (0.28f + 0.08f * (float) Math.sin(age * 0.7)) * sc, s.core(), s.glow(), 0.95f * g * fade);
    }

    /** Rot Touch — drooping tendrils + spreading ring + rising sparks. */
    private static void auraRotTouch(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 5; i++) {
            double a = i * 1.26 + 0.4;
            double r = (0.8 + g * 0.5) * sc;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 1.1 * sc,
                    at.z + Math.sin(a) * r, -0.9f * sc, 0.3f, age * 0.25f + i, 0.10f * sc,
                    s.glow(), s.accent(), 0.75f * fade, 4);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.07, at.z, (0.4f + g * 1.6f) * sc, 0.22f * sc,
                s.core(), (0.8f - g * 0.5f) * fade, 34);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + age * 0.2;
            double rise = ((age * 0.04 + i * 0.3) % 1f);
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * (0.7 + rise * 0.5) * sc,
                    at.y + rise * 1.1 * sc, at.z + Math.sin(a) * (0.7 + rise * 0.5) * sc,
                    (0.13f - (float) rise * 0.06f) * sc, s.accent(), s.glow(), (float) (0.8 * (1 - rise * 0.6)) * fade);
        }
    }

    /** Camp Master — central flames, ring of sparks around + hovering core spark. */
    private static void auraCampMaster(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // Multiplying by 2.5 and clamping makes the build-up finish by p = 0.4, after which the
        // effect holds at full size.
        float g = ease(Math.min(1f, p * 2.5f));
        for (int i = 0; i < 4; i++) {
            double a = i * 1.57 + age * 0.1;
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * 0.25 * sc,
                    at.y + 0.05, at.z + Math.sin(a) * 0.25 * sc,
                    (1.0f + 0.15f * (float) Math.sin(age * 0.6 + i)) * sc, 0.30f * sc,
                    s.glow(), s.accent(), 0.85f * g * fade, age * 0.7f + i);
        }
        // The ring radius is proportional to g, so it starts from a point.
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, 2.2f * g * sc, 0.2f * sc,
                s.core(), 0.6f * fade, 40);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + 0.5;
            double r = 2.1 * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    at.y + (0.4 + 0.1 * Math.sin(age * 0.5 + i * 2)) * sc, at.z + Math.sin(a) * r,
                    0.14f * sc, s.accent(), s.glow(), 0.75f * g * fade);
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + (1.1 + 0.1 * Math.sin(age * 0.4)) * sc, at.z,
                0.24f * sc, s.core(), s.glow(), 0.9f * g * fade);
    }

    /** Teleport Fold — two square sigils folding toward each other + central burst. */
    private static void auraTeleportFold(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        double eye = at.y + 1.5 * sc;
        // The lower sigil rises by 1.3 while the upper one drops by 1.0 from 2.6, and both shrink,
        // so they fold toward the eye height.
        FxGeometry.glyph(b, cam, at.x, at.y + 0.1 + g * 1.3 * sc, at.z, (1.5f - g * 1f) * sc, 4,
                0.15f * sc, age * 0.4, s.glow(), 0.85f * fade, true);
        FxGeometry.glyph(b, cam, at.x, at.y + 2.6 * sc - g * 1.0 * sc, at.z, (1.2f - g * 0.8f) * sc,
                4, 0.13f * sc, -age * 0.5, s.accent(), 0.8f * fade, false);
        FxGeometry.starBurst(b, cam, L, U, at.x, eye, at.z, (0.35f + g * 0.5f) * sc, 0.12f * sc,
                4, s.core(), s.glow(), 0.95f * fade, age * 0.3f);
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (0.3f + g * 1.5f) * sc, 0.14f * sc,
                s.accent(), (0.7f - g * 0.5f) * fade, 30);
    }

    /** Clairvoyance — expanding sigil waves + eye burst + orbiting sparks. */
    private static void auraClairvoyance(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float sc, float p, float fade, float age) {
        // The build-up finishes at p ≈ 0.67 and then holds, but the waves keep their offsets.
        float g = ease(Math.min(1f, p * 1.5f));
        for (int i = 0; i < 3; i++) {
            // The three waves are a third apart and wrap at 1, so each expanding sigil restarts
            // small as another one widens.
            float wave = (g * 0.7f + i * 0.33f) % 1f;
            FxGeometry.glyph(b, cam, at.x, at.y + 0.12, at.z, (0.5f + wave * 3.6f) * sc, 6,
                    0.16f * sc, age * 0.12 + i * 1.0, s.glow(), (0.8f - wave * 0.55f) * fade, false);
        }
        double eye = at.y + 1.55 * sc;
        FxGeometry.starBurst(b, cam, L, U, at.x, eye, at.z,
                (0.4f + 0.12f * (float) Math.sin(age * 0.5)) * sc, 0.14f * sc,
                4, s.core(), s.accent(), 0.95f * g * fade, 0.785f);
        for (int i = 0; i < 4; i++) {
            double a = age * 0.35 + i * 1.57;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 1.1 * sc,
                    eye + Math.sin(age * 0.4 + i) * 0.25 * sc, at.z + Math.sin(a) * 1.1 * sc,
                    0.10f * sc, s.accent(), s.glow(), 0.8f * g * fade);
        }
    }
}
