package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FxAbilities {

    // ==================== bosses ====================

    /** Shrinking ring with orbiting sparks, then an expanding ring of star bursts. */
    private static void bossPixieBlink(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p, float s,
            float tt, float fade, float age) {
        // The first 45% of the lifetime is the contracting phase; the ring radius goes from 3.2·s
        // at tt = 0 down to 0.4·s at tt = 0.45.
        if (tt < 0.45F) {
            float u1 = tt / 0.45F;
            float rr = (3.2F - u1 * 2.8F) * s;
            FxGeometry.ring(c, cam, p.x, p.y + 1.2 * s, p.z, rr, 0.3F * s, style.glow(), 0.7F * fade, 28);
            for (int i = 0; i < 5; i++) {
                // 1.256 is roughly 2π/5, spacing the five sparks evenly around the ring.
                double a = i * 1.256 + age * 0.2;
                FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * rr, p.y + 1.2 * s + Math.sin(a * 2) * 0.4 * s,
                        p.z + Math.sin(a) * rr, 0.3F * s, style.core(), style.glow(), 0.8F * fade);
            }
        } else {
            // Rescales the remaining 55% to 0..1 so the burst phase starts at radius 0 exactly
            // when the shrink ends.
            float u1 = (tt - 0.45F) / 0.55F;
            float rr = ease(u1) * 5.0F * s;
            // This ring sits at a fixed 0.2 above p rather than scaling by s, unlike the other
            // heights here.
            FxGeometry.ring(c, cam, p.x, p.y + 0.2, p.z, rr, 0.5F * s, style.core(),
                    (1 - u1 * 0.5F) * 0.85F * fade, 36);
            for (int i = 0; i < 8; i++) {
                double a = i * (float) Math.PI / 4 + 0.3;
                FxGeometry.starBurst(c, cam, l, u, p.x + Math.cos(a) * rr * 0.8, p.y + (0.8 + ease(u1) * 2.2) * s,
                        p.z + Math.sin(a) * rr * 0.8, 0.7F * s, 0.22F * s, 5, style.accent(), style.core(),
                        (1 - u1) * fade, age * 0.3F + i);
            }
        }
    }

    /** Rotating arcs that wrap open, with orbiting star bursts. */
    private static void bossGossamer(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p, float s,
            float tt, float fade, float age) {
        // The factor 1.5 makes the arcs finish opening by tt = 2/3 and then hold fully open; min
        // keeps ease's input at or below 1.
        float ease = ease(Math.min(1, tt * 1.5F));
        for (int i = 0; i < 4; i++) {
            float bank = age * 0.06F + i * (float) (Math.PI / 2);
            FxGeometry.arc(c, cam, p.x, p.y + (1.0F + i * 0.9F) * s, p.z, bank, -ease * 1.3F,
                    ease * 1.3F, (3.0F - i * 0.3F) * s, 0.8F * s, (i % 2 == 0) ? style.core() : style.glow(),
                    0.55F * fade, 12);
        }
        for (int i = 0; i < 6; i++) {
            double a = i * 1.047 + age * 0.12;
            double r = (2.4 + Math.sin(age * 0.2 + i) * 0.5) * s;
            FxGeometry.starBurst(c, cam, l, u, p.x + Math.cos(a) * r, p.y + (1.2 + i % 3 * 1.1) * s,
                    p.z + Math.sin(a) * r, 0.5F * s, 0.16F * s, 5, style.accent(), style.glow(), 0.7F * fade,
                    age * 0.25F + i);
        }
    }

    /** Breathing ground ring and glyph with star bursts drifting down. */
    private static void bossDreamDust(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p, float s,
            float tt, float fade, float age) {
        float r = 6.0F * s;
        float pulse = 1.0F + Mth.sin(age * 0.18F) * 0.08F;
        FxGeometry.ring(c, cam, p.x, p.y + 0.1, p.z, r * pulse, 0.45F * s, style.glow(), 0.5F * fade, 40);
        FxGeometry.glyph(c, cam, p.x, p.y + 0.14, p.z, r * 0.55F, 6, 0.3F * s, age * 0.02,
                style.accent(), 0.4F * fade, false);
        for (int i = 0; i < 12; i++) {
            // Each burst cycles 0..1 on its own offset (i · 0.083 spreads twelve of them over one
            // cycle); sin(fall·π) fades it in at the top and out at the bottom, so the wrap back
            // to the top is invisible.
            double fall = (age * 0.02 + i * 0.083) % 1.0;
            // 2.399963 is the golden angle in radians, which scatters the bursts around the circle
            // without lining up.
            double a = i * 2.399963 + age * 0.03;
            // (i · 0.47) % 1 gives a fixed per-index radius between 0.8·r and 1.65·r, so bursts
            // also fall just outside the ring.
            double rr = (0.8 + ((i * 0.47) % 1.0) * 0.85) * r;
            FxGeometry.starBurst(c, cam, l, u, p.x + Math.cos(a) * rr,
                    p.y + (3.6 - fall * 3.3) * s, p.z + Math.sin(a) * rr, 0.42F * s, 0.14F * s, 5,
                    style.core(), style.glow(), (float) Math.sin(fall * Math.PI) * 0.75F * fade,
                    age * 0.1F + i);
        }
    }

    // ==================== revive ====================

    /** Dispatches "revive.ring&lt;NN&gt;" and "revive.burst" keys; returns false for unknown keys. */
    private static boolean reviveAbility(String key, FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u,
            Vec3 p, float s, float tt, float fade, float age) {
        // Assumes the key already starts with "revive."; a shorter key throws
        // StringIndexOutOfBoundsException rather than returning false.
        String id = key.substring("revive.".length());
        if (id.startsWith("ring")) {
            float t = 0;
            // Only the two characters right after "ring" are read, so "ring50" gives 50/99 and
            // "ring5" (too short) stays at t = 0; any longer tail such as "ring50x" is ignored.
            if (id.length() >= 6) {
                try {
                    // A non-numeric pair like "ringab" throws here and leaves t at 0; digits above
                    // 99 cannot occur in two places, but a sign is allowed, so "ring-5" parses to
                    // -5 and gives a small negative t.
                    t = Integer.parseInt(id.substring(4, 6)) / 99.0F;
                } catch (NumberFormatException ignored) {
                }
            }
            reviveRing(t, style, c, cam, l, u, p, fade, age);
            return true;
        }
        if (id.startsWith("burst")) {
            reviveBurst(style, c, cam, l, u, p, tt, fade, age);
            return true;
        }
        return false;
    }

    /** Hue (0..1, wraps) -> saturated RGB colour. */
    private static int hueColor(float h) {
        // Double modulo folds negative hues into 0..1 first, since Java's % keeps the sign of the
        // dividend: h = -0.25 gives (-0.25 + 1) % 1 = 0.75, then 4.5 sextants.
        float hh = ((h % 1.0F) + 1.0F) % 1.0F * 6.0F;
        int i = (int) hh;
        // f ramps 0..255 within one sextant, e.g. hh = 4.5 gives i = 4, f = 127, t = 128, so case
        // 4 yields 0x7F00FF, halfway from blue to magenta.
        int f = (int) (255 * (hh - i));
        int t = 255 - f;
        // The i % 6 guards the rare case where float rounding makes hh reach exactly 6.0; that
        // lands on case 0 (pure red), matching hue 0.
        return switch (i % 6) {
            case 0 -> (255 << 16) | (f << 8);
            case 1 -> (t << 16) | (255 << 8);
            case 2 -> (255 << 8) | f;
            case 3 -> (t << 8) | 255;
            case 4 -> (f << 16) | 255;
            default -> (255 << 16) | t;
        };
    }

    /**
     * Revive charge ring. {@code t} (0..1) speeds up the spin and makes the
     * arcs, sparks and spiral bolder; above t=0.05 a strand of light rises
     * from the centre, taller and wider as t grows.
     */
    private static void reviveRing(float t, FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u,
            Vec3 p, float fade, float age) {
        // Spin rate grows with charge: from 0.1 per age unit at t = 0 to 0.65 at t = 1.
        float spin = age * (0.1F + 0.55F * t);
        float pulse = 0.55F + 0.45F * t;
        float r = 2.4F;
        // three bright petition arcs
        for (int i = 0; i < 3; i++) {
            float b = spin + i * (float) (Math.PI * 2 / 3);
            FxGeometry.arc(c, cam, p.x, p.y + 0.15 + i * 0.06, p.z, b, -0.85F, 0.85F,
                    r, 0.5F + t * 0.5F, i == 0 ? style.core() : (i == 1 ? style.glow() : style.accent()),
                    (0.5F + 0.4F * t) * fade, 14);
        }
        FxGeometry.ring(c, cam, p.x, p.y + 0.06, p.z, r, 0.3F, style.glow(), 0.45F * pulse * fade, 36);
        // eight orbiting sparks in slowly shifting hues
        for (int i = 0; i < 8; i++) {
            double a = spin * 1.4 + i * Math.PI / 4;
            float h = (age * 0.012F + i / 8.0F) % 1.0F;
            int col = hueColor(h);
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * (r - 0.25), p.y + 0.35 + Math.sin(spin + i * 1.7F) * 0.15,
                    p.z + Math.sin(a) * (r - 0.25), 0.16F + 0.1F * t, col, style.glow(),
                    (0.55F + 0.4F * t) * fade);
        }
        // rising plea spiral
        FxGeometry.spiral(c, cam, p.x, p.y + 0.1, p.z, r * 0.7F, 2.0F + t * 1.2F, 2.0F, -spin * 1.2F, 0.22F,
                style.accent(), (0.35F + 0.4F * t) * fade, 32, 1);
        // more motes, rising faster, as t climbs
        int rising = 3 + (int) (t * 5);
        for (int i = 0; i < rising; i++) {
            // The i · 0.31 offset staggers the motes along the climb so they don't rise in
            // lockstep; alpha falls linearly with progress.
            double prog = (age * (0.02 + 0.035 * t) + i * 0.31) % 1.0;
            double a = i * 2.399963 + spin * 0.5;
            float h = (i * 0.17F + age * 0.01F) % 1.0F;
            int col = hueColor(h);
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * r * 0.45, p.y + 0.2 + prog * (2.6),
                    p.z + Math.sin(a) * r * 0.45, 0.14F, col, style.glow(), (1 - (float) prog) * 0.7F * fade);
        }
        // strand of light rising from the centre, scaled by t
        if (t > 0.05F) {
            Vec3 base = new Vec3(p.x, p.y + 0.1, p.z);
            // Strand height runs from 0.4 at t ≈ 0 up to 3.6 at t = 1 above p.
            Vec3 top = new Vec3(p.x, p.y + 0.4 + t * 3.2, p.z);
            // Drawn twice on the same line: a wide, faint glow pass first, then a narrow, brighter
            // core pass on top.
            FxGeometry.segment(c, cam, l, u, base, top, 0.5F * t, style.glow(), 0.35F * t * fade);
            FxGeometry.segment(c, cam, l, u, base, top, 0.2F * t, style.core(), 0.7F * t * fade);
        }
        // anchor heart
        FxGeometry.spark(c, cam, l, u, p.x, p.y + 0.5, p.z, 0.5F + t * 0.5F, style.core(), style.glow(),
                pulse * 0.8F * fade);
    }

    // ==================== heal rings ====================

    /** Shared ground ring: three rotating arcs, a ring and rising sparks at the rim. */
    private static void healRing(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float radius, float fade, float age) {
        float spin = age * 0.09F;
        for (int i = 0; i < 3; i++) {
            FxGeometry.arc(c, cam, p.x, p.y + 0.15 + i * 0.05, p.z, spin + i * (float) (Math.PI * 2 / 3), -0.7F, 0.7F,
                    radius, 0.65F, i == 1 ? style.glow() : style.core(), 0.55F * fade, 16);
        }
        FxGeometry.ring(c, cam, p.x, p.y + 0.06, p.z, radius, 0.22F, style.glow(), 0.5F * fade, 44);
        for (int i = 0; i < 10; i++) {
            // 0.6283185307179586 is 2π/10, one step per spark; the negative spin makes sparks
            // orbit against the arcs.
            double a = -spin * 1.3 + i * 0.6283185307179586;
            // Each spark rises 1.8 over one cycle, offset by 0.1 per index so the ten rims are
            // evenly staggered; alpha drops to 0 just before it wraps to the bottom.
            double rise = (age * 0.025 + i * 0.1) % 1.0;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * radius, p.y + 0.2 + rise * 1.8,
                    p.z + Math.sin(a) * radius, 0.16F, style.accent(), style.glow(), (1 - (float) rise) * 0.6F * fade);
        }
    }

    /** Heal ring with inward-closing rings and rising sparks near the centre. */
    private static void tidalBlessingFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        for (int i = 0; i < 2; i++) {
            // Two rings half a cycle apart close from radius 6 to 0 while alpha grows with t, so
            // each is brightest just before it vanishes and resets at full size invisibly.
            float t = (age * 0.05F + i * 0.5F) % 1.0F;
            FxGeometry.ring(c, cam, p.x, p.y + 0.3 + t * 0.4, p.z, 6.0F * (1 - t), 0.35F, style.core(),
                    t * 0.7F * fade, 36);
        }
        for (int i = 0; i < 6; i++) {
            double a = i * 1.047 + age * 0.06;
            double rise = (age * 0.04 + i * 0.167) % 1.0;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * 1.5, p.y + rise * 2.4, p.z + Math.sin(a) * 1.5, 0.2F,
                    style.core(), style.glow(), (1 - (float) rise) * 0.8F * fade);
        }
    }

    /** Heal ring with a breathing inner ring, a spiral and drifting sparks. */
    private static void oceansEmbraceFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        // The inner ring breathes between radius 3.4 and 5.0.
        float pulse = 4.2F + Mth.sin(age * 0.12F) * 0.8F;
        FxGeometry.ring(c, cam, p.x, p.y + 0.5, p.z, pulse, 0.3F, style.core(), 0.5F * fade, 36);
        FxGeometry.spiral(c, cam, p.x, p.y + 0.1, p.z, 5.0F, 2.2F, 1.5F, -age * 0.06F, 0.25F, style.accent(),
                0.4F * fade, 32, 1);
        for (int i = 0; i < 7; i++) {
            double rise = (age * 0.02 + i * 0.143) % 1.0;
            double a = i * 0.897 + age * 0.05;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * (2.0 + i % 3), p.y + rise * 3.0,
                    p.z + Math.sin(a) * (2.0 + i % 3), 0.18F, style.glow(), style.glow(),
                    (float) Math.sin(rise * Math.PI) * 0.6F * fade);
        }
    }

    /** Heal ring with a golden glyph and dripping amber sparks. */
    private static void royalJellyFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        FxGeometry.glyph(c, cam, p.x, p.y + 0.15, p.z, 3.2F, 6, 0.4F, age * 0.03, 0xFFB833, 0.7F * fade, true);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.047 + 0.4;
            double drop = (age * 0.03 + i * 0.167) % 1.0;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * 2.2, p.y + 2.2 - drop * 2.0, p.z + Math.sin(a) * 2.2,
                    0.26F, 0xFFC14D, style.glow(), (float) Math.sin(drop * Math.PI) * 0.85F * fade);
        }
    }

    /** Heal ring with four rising bolts and fast orbiting sparks. */
    private static void energizeFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        for (int i = 0; i < 4; i++) {
            double a = i * (float) (Math.PI / 2) + age * 0.05;
            Vec3 base = new Vec3(p.x + Math.cos(a) * 3.0, p.y + 0.15, p.z + Math.sin(a) * 3.0);
            // The seed changes with age · 0.6 truncated, so each bolt's jagged shape rerolls about
            // every 1.7 age units; i · 19 keeps the four bolts from matching.
            FxGeometry.bolt(c, cam, l, u, base, base.add(0.0, 1.6, 0.0), i * 19L + (long) (age * 0.6F), 0.1F,
                    style.core(), 0.6F * fade, 4);
        }
        for (int i = 0; i < 3; i++) {
            double a = age * 0.28 + i * 2.094;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * 4.2, p.y + 0.8, p.z + Math.sin(a) * 4.2, 0.3F,
                    style.accent(), style.glow(), 0.9F * fade);
        }
    }

    /** Heal ring with a circle of flame tongues and rising embers. */
    private static void warmthFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        for (int i = 0; i < 8; i++) {
            double a = i * 0.785 + 0.2;
            FxGeometry.flameTongue(c, cam, l, u, p.x + Math.cos(a) * 3.4, p.y + 0.1, p.z + Math.sin(a) * 3.4,
                    0.9F + i % 3 * 0.25F, 0.32F, style.core(), style.accent(), 0.55F * fade, age * 0.25F + i);
        }
        for (int i = 0; i < 5; i++) {
            double rise = (age * 0.02 + i * 0.2) % 1.0;
            double a = i * 1.256 + age * 0.03;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * 2.0, p.y + rise * 2.6, p.z + Math.sin(a) * 2.0, 0.14F,
                    style.accent(), style.glow(), (1 - (float) rise) * 0.6F * fade);
        }
    }

    /** Heal ring with swaying tendrils at the rim and sparks drifting outward. */
    private static void regrowthFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.047;
            FxGeometry.tendril(c, cam, l, u, p.x + Math.cos(a) * 5.4, p.y, p.z + Math.sin(a) * 5.4,
                    1.8F + Mth.sin(age * 0.1F + i) * 0.3F, 0.3F, age * 0.15F + i, 0.13F, style.core(),
                    style.accent(), 0.6F * fade, 5);
        }
        for (int i = 0; i < 8; i++) {
            double drift = (age * 0.015 + i * 0.125) % 1.0;
            double a = i * 0.785 + age * 0.02;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * (1.5 + drift * 3.5),
                    p.y + 0.5 + Mth.sin((float) (age * 0.1 + i)) * 0.4, p.z + Math.sin(a) * (1.5 + drift * 3.5),
                    0.12F, style.accent(), style.glow(), (float) Math.sin(drift * Math.PI) * 0.55F * fade);
        }
    }

    /** Heal ring with rising sparks that pop into small bursts near the top. */
    private static void antidoteFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        for (int i = 0; i < 6; i++) {
            double rise = (age * 0.035 + i * 0.167) % 1.0;
            double a = i * 1.047 + age * 0.05;
            double x = p.x + Math.cos(a) * 2.4;
            double z = p.z + Math.sin(a) * 2.4;
            // A spark rises for the first 80% of its cycle, reaching 0.2 + 0.8 · 2.5 = 2.2, the
            // height where the burst then appears.
            if (rise < 0.8) {
                FxGeometry.spark(c, cam, l, u, x, p.y + 0.2 + rise * 2.5, z, 0.2F, style.core(), style.glow(),
                        0.8F * fade);
            } else {
                // last fifth of the rise: burst fading out over that span
                FxGeometry.starBurst(c, cam, l, u, x, p.y + 2.2, z, 0.6F, 0.2F, 4, 0xCCFFCC, style.accent(),
                        (1 - (float) rise) * 5.0F * 0.8F * fade, (float) a);
            }
        }
        FxGeometry.ring(c, cam, p.x, p.y + 1.0, p.z, 2.6F + Mth.sin(age * 0.2F) * 0.3F, 0.2F, style.accent(),
                0.4F * fade, 28);
    }

    /** Wide heal ring with orbiting star bursts and rising sparks. */
    private static void faeBlessingRingFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 7.0F, fade, age);
        for (int i = 0; i < 6; i++) {
            double a = age * 0.09 + i * 1.047;
            FxGeometry.starBurst(c, cam, l, u, p.x + Math.cos(a) * 5.6,
                    p.y + 1.0 + Mth.sin((float) (age * 0.15 + i * 1.3)) * 0.5, p.z + Math.sin(a) * 5.6, 0.8F, 0.25F,
                    5, style.core(), style.accent(), 0.85F * fade, (float) a);
        }
        for (int i = 0; i < 8; i++) {
            double drift = (age * 0.02 + i * 0.125) % 1.0;
            double a = i * 0.785 - age * 0.03;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * 3.0, p.y + drift * 2.8, p.z + Math.sin(a) * 3.0,
                    0.13F, style.accent(), style.glow(), (1 - (float) drift) * 0.6F * fade);
        }
    }

    /** Wide heal ring with a glyph and four beams linking a central heart to the rim. */
    private static void empathicBondRingFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 7.0F, fade, age);
        FxGeometry.glyph(c, cam, p.x, p.y + 0.15, p.z, 3.0F, 5, 0.3F, age * 0.04, style.accent(), 0.6F * fade, true);
        Vec3 heart = new Vec3(p.x, p.y + 1.4, p.z);
        for (int i = 0; i < 4; i++) {
            // The π/2 step is cast to float before adding to the double age term, so the four
            // beams are spaced by a float-rounded quarter turn.
            double a = age * 0.06 + i * (float) (Math.PI / 2);
            // Beam ends sit at radius 6.4, just inside the 7.0 heal ring.
            Vec3 rim = new Vec3(p.x + Math.cos(a) * 6.4, p.y + 0.8, p.z + Math.sin(a) * 6.4);
            FxGeometry.segment(c, cam, l, u, heart, rim, 0.1F, style.glow(), 0.5F * fade);
            FxGeometry.spark(c, cam, l, u, rim.x, rim.y, rim.z, 0.22F, style.core(), style.glow(), 0.8F * fade);
        }
        FxGeometry.spark(c, cam, l, u, heart.x, heart.y, heart.z, 0.5F, style.core(), style.glow(), 0.9F * fade);
    }

    /** Revive burst: expanding rings, a flaring star and a fading pillar. */
    private static void reviveBurst(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        // Every element of the burst is driven by the eased progress; at e = 1 the upper ring,
        // sparks and pillar reach alpha 0, while the ground ring and star remain at half and 0.4
        // strength.
        float e = ease(tt);
        // expanding rings
        FxGeometry.ring(c, cam, p.x, p.y + 0.1, p.z, e * 4.5F, 0.5F, style.core(),
                (1 - e * 0.5F) * fade, 40);
        FxGeometry.ring(c, cam, p.x, p.y + 0.9, p.z, e * 3.2F, 0.35F, style.glow(),
                (1 - e) * 0.8F * fade, 32);
        // central star flaring and fading
        FxGeometry.starBurst(c, cam, l, u, p.x, p.y + 1.4, p.z, 1.2F + e * 1.6F, 0.5F, 5,
                style.accent(), style.core(), (1 - e * 0.6F) * fade, age * 0.25F);
        for (int i = 0; i < 10; i++) {
            double a = i * 0.6283185307179586 + 0.3;
            // Ten sparks take evenly spaced hues, so the burst shows one full colour wheel.
            float h = i / 10.0F;
            int col = hueColor(h);
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * e * 2.2, p.y + 0.4 + e * (2 + i % 3 * 0.5),
                    p.z + Math.sin(a) * e * 2.2, 0.28F, col, style.glow(), (1 - e) * fade);
        }
        // light pillar thinning and fading
        Vec3 base = new Vec3(p.x, p.y, p.z);
        // The pillar grows from 1.0 to 5.0 tall while its width halves and it fades out.
        Vec3 top = new Vec3(p.x, p.y + 1.0 + e * 4.0, p.z);
        FxGeometry.segment(c, cam, l, u, base, top, 0.45F * (1 - e * 0.5F), style.core(), (1 - e) * fade);
    }

}
