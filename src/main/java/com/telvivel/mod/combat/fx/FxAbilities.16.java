package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FxAbilities {
    /** Live anchor yaw and pitch, in radians, read by the air dash aura. */
    static float ANCHOR_YAW_LIVE, ANCHOR_PITCH_LIVE;

    private static void auraDragonRush(FxStyle s, VertexConsumer b, Vec3 cam,
            Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        for (int i = 0; i < 2; i++) {
            FxGeometry.spiral(b, cam, at.x, at.y + 0.05, at.z, (1.4f - g * 0.5f) * sc,
                    2.2f * sc, 1.8f, (float) (age * 0.6 + i * Math.PI), 0.15f * sc,
                    i == 0 ? s.core() : s.glow(), 0.85f * fade, 24, 1f);
        }
        FxGeometry.arc(b, cam, at.x + fx * 1.1 * sc, at.y + 1.2 * sc, at.z + fz * 1.1 * sc,
                yaw, -0.9f, 0.9f, (0.8f + g * 0.6f) * sc, 0.7f * sc, s.accent(), 0.9f * fade, 12);
        for (int i = 0; i < 4; i++) {
            // Quarter-turn spacing (about 1.57 rad) places four points evenly around the circle.
            // The 1.26 and 1.05 steps used elsewhere do the same for five and six points.
            double a = age * 0.5 + i * 1.57;
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * sc, at.y + (0.5 + 0.4 * (i % 2)) * sc,
                    at.z + Math.sin(a) * sc, 0.22f * sc, 0.08f * sc, 4, s.glow(), s.core(), 0.75f * fade, (float) a);
        }
    }

    private static void auraOutrage(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        // p * 2 with a clamp means g reaches 1 at half progress and stays there. The other auras
        // use factors 1.6 to 3 the same way to set how fast they ramp up.
        float g = ease(Math.min(1f, p * 2f)); // ramps fast into full fury
        // A fixed seed base plus (long)(age / 5f) below changes the bolt shapes only once every 5
        // age units, matching the pulseGate period, so the shape stays still within one crackle.
        long seed = 0x2429;
        // two clashing vortices
        for (int i = 0; i < 2; i++) {
            FxGeometry.spiral(b, cam, at.x, at.y, at.z, 1.7f * sc, 3f * sc, 2.2f,
                    (float) (age * (i == 0 ? 0.7 : -0.55) + i * 2.1), 0.18f * sc,
                    i == 0 ? s.core() : s.accent(), 0.8f * g * fade, 28, g);
        }
        // expanding shockwave rings that fade as they grow
        FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, (0.5f + g * 2.6f) * sc, 0.3f * sc,
                s.glow(), (0.9f - g * 0.45f) * fade, 44);
        FxGeometry.ring(b, cam, at.x, at.y + 0.14, at.z, (0.3f + g * 1.6f) * sc, 0.2f * sc,
                s.core(), (0.8f - g * 0.4f) * fade, 36);
        // periodic lightning crackle around the body
        if (pulseGate(age, 5)) {
            for (int i = 0; i < 4; i++) {
                double a = age * 0.9 + i * 1.57;
                Vec3 from = new Vec3(at.x, at.y + 1.2 * sc, at.z);
                Vec3 to = new Vec3(at.x + Math.cos(a) * 2.6 * sc,
                        at.y + (0.6 + Math.sin(a * 1.3) * 0.8) * sc, at.z + Math.sin(a) * 2.6 * sc);
                // Per-bolt offsets (i * 43) keep the four bolts in one crackle from sharing a
                // shape.
                FxGeometry.bolt(b, cam, L, U, from, to, seed + i * 43 + (long) (age / 5f),
                        0.09f * sc, s.accent(), 0.85f * fade, 5);
            }
        }
        // rising flame tongues
        for (int i = 0; i < 5; i++) {
            double a = age * 0.35 + i * 1.26;
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * 0.8 * sc, at.y + 0.2,
                    at.z + Math.sin(a) * 0.8 * sc, (1.1f + g * 0.5f) * sc, 0.3f * sc,
                    s.core(), s.accent(), 0.75f * g * fade, age * 0.8f + i);
        }
    }

    private static void auraAquaJet(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double cy = at.y + 0.9 * sc;
        // four expanding water rings trailing backward
        for (int i = 0; i < 4; i++) {
            double d = -(0.4 + i * 0.75) * sc;
            float r = (0.5f + i * 0.28f + g * 0.3f) * sc;
            FxGeometry.glyph(b, cam, at.x + fx * d, cy - 0.8 * sc, at.z + fz * d, r, 12,
                    0.14f * sc, age * 0.3 + i, i % 2 == 0 ? s.glow() : s.core(),
                    (0.8f - i * 0.15f) * fade, false);
        }
        // rushing water streaks along the facing direction
        for (int i = 0; i < 6; i++) {
            double off = (i - 2.5) * 0.3 * sc;
            // (-fz, fx) is the facing (fx, fz) turned a quarter turn in the ground plane, so off
            // moves sideways. Each streak starts 1.6 * sc behind the body and runs 1.5 * sc
            // forward.
            Vec3 a0 = new Vec3(at.x - fz * off + fx * -1.6 * sc, cy + (i % 3 - 1) * 0.35 * sc,
                    at.z + fx * off + fz * -1.6 * sc);
            FxGeometry.segment(b, cam, L, U, a0, a0.add(fx * 1.5 * sc, 0, fz * 1.5 * sc),
                    0.08f * sc, s.accent(), (0.7f - Math.abs(i - 2.5f) * 0.12f) * fade);
        }
        FxGeometry.spark(b, cam, L, U, at.x + fx * 0.7 * sc, cy, at.z + fz * 0.7 * sc,
                0.24f * sc, s.core(), s.glow(), 0.9f * fade);
    }

    private static void auraSurge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // The seed steps each half age unit, so the main bolt and its branches re-jag at that
        // rate. Branches add i * 29 so each one differs from the trunk.
        long seed = 3371L + (long) (age * 2f);
        // main lightning bolt striking down from above
        FxGeometry.bolt(b, cam, L, U, new Vec3(at.x, at.y + 5 * sc, at.z), new Vec3(at.x, at.y, at.z),
                seed, 0.16f * sc, s.core(), (1f - g * 0.5f) * fade, 7);
        // forking branches
        for (int i = 0; i < 5; i++) {
            double a = i * 1.26 + 0.5;
            Vec3 to = new Vec3(at.x + Math.cos(a) * (0.8 + g * 2.0) * sc, at.y + 0.1,
                    at.z + Math.sin(a) * (0.8 + g * 2.0) * sc);
            FxGeometry.bolt(b, cam, L, U, new Vec3(at.x, at.y + 0.15, at.z), to, seed + i * 29,
                    0.07f * sc, s.glow(), (0.85f - g * 0.45f) * fade, 4);
        }
        // charging ring on the ground that expands + fades
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (0.3f + g * 1.8f) * sc, 0.18f * sc,
                s.accent(), (0.9f - g * 0.6f) * fade, 32);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.1 * sc, at.z, (0.28f - g * 0.12f) * sc,
                s.core(), s.glow(), (1f - g * 0.4f) * fade);
    }

    private static void auraDynamo(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        // g reaches 1 at a third of the progress. Both sigil radii and the arc endpoints scale by
        // g, so everything grows out from the centre together.
        float g = ease(Math.min(1f, p * 3f));
        long seed = 5521L;
        // two counter rotating energy sigils, one low and one above the head
        FxGeometry.glyph(b, cam, at.x, at.y + 0.25 * sc, at.z, 1.1f * g * sc, 3, 0.16f * sc,
                age * 0.7, s.glow(), 0.85f * fade, true);
        FxGeometry.glyph(b, cam, at.x, at.y + 1.7 * sc, at.z, 0.9f * g * sc, 3, 0.14f * sc,
                -age * 0.9, s.accent(), 0.85f * fade, true);
        // arcing energy between them
        if (pulseGate(age, 3)) {
            for (int i = 0; i < 3; i++) {
                double a = age * 0.9 + i * 2.09;
                Vec3 from = new Vec3(at.x + Math.cos(a) * 0.9 * g * sc, at.y + 0.25 * sc,
                        at.z + Math.sin(a) * 0.9 * g * sc);
                Vec3 to = new Vec3(at.x + Math.cos(a + 1.5) * 0.75 * g * sc, at.y + 1.7 * sc,
                        at.z + Math.sin(a + 1.5) * 0.75 * g * sc);
                // (long)(age / 3f) holds each arc's shape for one 3-unit pulse window.
                FxGeometry.bolt(b, cam, L, U, from, to, seed + i * 13 + (long) (age / 3f),
                        0.06f * sc, s.core(), 0.9f * fade, 4);
            }
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.0 * sc, at.z,
                (0.2f + 0.06f * (float) Math.sin(age * 0.8)) * sc, s.core(), s.glow(), 0.9f * g * fade);
    }

    private static void auraWish(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        // The star falls from 6.0 * sc to 6.0 - 4.7 = 1.3 * sc above at. The drop finishes at p =
        // 1/1.6, about 0.625, which is after the landing blast starts at 0.55.
        float drop = ease(Math.min(1f, p * 1.6f));
        double sy = at.y + (6.0 - drop * 4.7) * sc;
        FxGeometry.starBurst(b, cam, L, U, at.x, sy, at.z, (0.5f + drop * 0.3f) * sc, 0.16f * sc,
                5, s.core(), s.glow(), 0.95f * fade, age * 0.25f);
        for (int i = 1; i <= 5; i++) {
            double ty = sy + i * 0.55 * sc;
            // Trail sparks sit above the star. Any spark that would be higher than the star's
            // starting height is skipped, so the trail never appears above where the star began.
            if (ty > at.y + 6.0 * sc) continue;
            FxGeometry.spark(b, cam, L, U, at.x + Math.sin(age * 0.4 + i) * 0.2 * sc, ty,
                    at.z + Math.cos(age * 0.5 + i) * 0.2 * sc, (0.14f - i * 0.018f) * sc,
                    s.glow(), s.accent(), (0.75f - i * 0.12f) * fade);
        }
        if (p > 0.55f) { // landing blast
            // Remaps p from 0.55..1 onto 0..1. For example, p = 0.775 gives 0.5 before easing.
            float land = ease((p - 0.55f) / 0.45f);
            FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (0.3f + land * 2.2f) * sc, 0.2f * sc,
                    s.accent(), (0.85f - land * 0.5f) * fade, 36);
            for (int i = 0; i < 6; i++) {
                double a = i * 1.05 + age * 0.2;
                FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * land * 1.3 * sc,
                        at.y + (0.4 + land * 0.9) * sc, at.z + Math.sin(a) * land * 1.3 * sc,
                        0.1f * sc, s.accent(), s.glow(), (0.8f - land * 0.4f) * fade);
            }
        }
    }

    private static void auraSpiderClimb(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2.5f));
        double cy = at.y + 1.0 * sc;
        FxGeometry.glyph(b, cam, at.x, at.y + 0.12, at.z, 1.5f * g * sc, 6, 0.13f * sc,
                age * 0.08, s.glow(), 0.8f * fade, true);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.12, at.z, 0.8f * g * sc, 6, 0.1f * sc,
                age * 0.08 + 0.52, s.core(), 0.7f * fade, false);
        // orbital thread points
        for (int i = 0; i < 6; i++) {
            double a = age * 0.5 + i * 1.05;
            double r = (0.55 + 0.12 * Math.sin(age * 0.9 + i * 2.0)) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    cy + Math.sin(a * 1.4 + i) * 0.75 * sc, at.z + Math.sin(a) * r,
                    0.09f * sc, s.accent(), s.glow(), 0.85f * g * fade);
        }
    }

    private static void auraQuiverDance(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2f));
        // beatA and beatB always sum to 1, so the two stars swap pulses.
        float beatA = 0.5f + 0.5f * (float) Math.sin(age * 0.95), beatB = 1f - beatA;
        double cy = at.y + 1.15 * sc;
        // twin flashing stars at the sides, trading pulses
        FxGeometry.starBurst(b, cam, L, U, at.x - 0.75 * sc, cy, at.z, (0.45f + beatA * 0.4f) * g * sc,
                0.14f * sc, 4, s.glow(), s.core(), (0.6f + beatA * 0.35f) * fade, age * 0.3f);
        FxGeometry.starBurst(b, cam, L, U, at.x + 0.75 * sc, cy, at.z, (0.45f + beatB * 0.4f) * g * sc,
                0.14f * sc, 4, s.glow(), s.core(), (0.6f + beatB * 0.35f) * fade, -age * 0.3f);
        // a swirl connecting them
        FxGeometry.spiral(b, cam, at.x, at.y + 0.1, at.z, 1.1f * sc, 2.3f * sc, 1.4f,
                age * 0.55f, 0.13f * sc, s.accent(), 0.7f * g * fade, 22, g);
        // The ring only shows near the peak of beatA, above 0.92, which is a short flash once per
        // sine period of about 6.6 age units.
        if (beatA > 0.92f) { // periodic expanding dodge wave
            FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (0.5f + beatA * 1.2f) * sc, 0.15f * sc,
                    s.accent(), 0.6f * fade, 30);
        }
    }

    private static void auraIgnition(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2.5f));
        for (int i = 0; i < 5; i++) {
            double a = age * 0.3 + i * 1.26;
            double r = 0.45 * sc;
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.05,
                    at.z + Math.sin(a) * r, (0.7f + g * 0.5f) * sc, 0.26f * sc,
                    s.glow(), s.accent(), 0.85f * fade, age * 0.8f + i);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.07, at.z, (0.3f + g * 1.1f) * sc, 0.2f * sc,
                s.core(), (0.9f - g * 0.4f) * fade, 32);
        // crackling embers
        for (int i = 0; i < 4; i++) {
            double a = age * 0.7 + i * 1.57;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.7 * sc,
                    at.y + 0.2 + 0.3 * Math.abs(Math.sin(age * 0.5 + i)),
                    at.z + Math.sin(a) * 0.7 * sc, 0.1f * sc, s.accent(), s.glow(), 0.8f * fade);
        }
    }

    private static void auraFeatherFall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2.5f));
        // drifting feather glows falling around
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + age * 0.12;
            // The fractional part loops each feather from the top to the bottom about every 28.6
            // age units. The i * 0.4 offset staggers when the feathers fall.
            double fall = (age * 0.035 + i * 0.4) % 1.0;
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * (0.8 + 0.2 * (i % 2)) * sc,
                    at.y + (2.2 - fall * 1.9) * sc, at.z + Math.sin(a) * (0.8 + 0.2 * (i % 2)) * sc,
                    0.16f * sc, 0.06f * sc, 4, s.glow(), s.core(), (float) (0.8f * (1 - fall * 0.5)) * g * fade,
                    (float) (a + age * 0.2));
        }
        FxGeometry.ring(b, cam, at.x, at.y - 0.05, at.z, (1.0f + 0.15f * (float) Math.sin(age * 0.4)) * g * sc,
                0.22f * sc, s.accent(), 0.6f * fade, 32);
    }

    private static void auraGlide(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double cy = at.y + 1.2 * sc;
        // two wide wing bands
        FxGeometry.arc(b, cam, at.x, cy, at.z, yaw, 0.5f, 0.5f + g * 1.7f, 1.5f * sc, 0.34f * sc,
                s.core(), 0.85f * fade, 12);
        FxGeometry.arc(b, cam, at.x, cy, at.z, yaw, -0.5f, -0.5f - g * 1.7f, 1.5f * sc, 0.34f * sc,
                s.core(), 0.85f * fade, 12);
        // trailing feather streaks
        for (int i = 0; i < 5; i++) {
            double off = (i - 2) * 0.55 * sc;
            Vec3 a0 = new Vec3(at.x - fz * off + fx * -0.8 * sc, cy + (i % 2) * 0.4 * sc - 0.2 * sc,
                    at.z + fx * off + fz * -0.8 * sc);
            FxGeometry.segment(b, cam, L, U, a0, a0.add(fx * -1.4 * sc, 0.1 * sc, fz * -1.4 * sc),
                    0.07f * sc, s.glow(), (0.65f - Math.abs(i - 2) * 0.12f) * fade);
        }
        FxGeometry.spark(b, cam, L, U, at.x, cy, at.z, 0.3f * sc, s.accent(), s.glow(), 0.75f * fade);
    }

    private static void auraHover(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2.5f));
        // steady propeller ring below with a slow spiral around it
        FxGeometry.ring(b, cam, at.x, at.y - 0.1, at.z, (0.9f + 0.18f * (float) Math.sin(age * 0.5)) * g * sc,
                0.26f * sc, s.core(), 0.8f * fade, 36);
        FxGeometry.spiral(b, cam, at.x, at.y - 0.1, at.z, 1.0f * sc, 1.2f * sc, 1.0f, -age * 0.4f,
                0.1f * sc, s.glow(), 0.55f * g * fade, 18, 1f);
        for (int i = 0; i < 5; i++) {
            double a = i * 1.26 + age * 0.2;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.85 * sc,
                    at.y + (0.6 + 0.35 * Math.sin(age * 0.35 + i * 1.7)) * sc,
                    at.z + Math.sin(a) * 0.85 * sc, 0.1f * sc, s.accent(), s.glow(), 0.8f * g * fade);
        }
    }

    private static void auraAirDash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The aim direction comes from the live anchor facing, not from the yaw argument.
        float ly = ANCHOR_YAW_LIVE, lp = ANCHOR_PITCH_LIVE;
        // Unit vector from yaw and pitch in radians, with the same -sin / cos yaw convention as fx
        // and fz elsewhere. Positive pitch gives a negative y, so the aim tilts down; at pitch 0
        // this reduces to (-sin(yaw), 0, cos(yaw)).
        Vec3 dir = new Vec3(-Math.sin(ly) * Math.cos(lp), -Math.sin(lp), Math.cos(ly) * Math.cos(lp));
        float g = ease(p);
        Vec3 chest = new Vec3(at.x, at.y + 1.0 * sc, at.z);
        // two crescents curved along the aim direction
        tiltedCrescent(b, cam, L, U, chest, dir, (0.7f + g * 0.6f) * sc, 2.2f - g * 0.8f,
                0.16f * sc, s.core(), 0.9f * fade, 14);
        tiltedCrescent(b, cam, L, U, chest, dir, (0.5f + g * 0.5f) * sc, 1.7f - g * 0.6f,
                0.09f * sc, s.glow(), 0.6f * fade, 12);
        // wind streaks trailing behind you
        for (int i = 0; i < 6; i++) {
            double off = (i - 2.5) * 0.34 * sc;
            // When dir points straight up or down, its cross product with the up axis is zero
            // length. The fallback side axis below keeps the streak frame from collapsing in that
            // case.
            Vec3 side = dir.cross(new Vec3(0, 1, 0)).normalize();
            if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
            // lift is perpendicular to both side and dir, so the streaks spread into a grid across
            // the aim direction rather than along it.
            Vec3 lift = side.cross(dir).normalize();
            Vec3 a0 = chest.add(side.scale(off)).add(lift.scale((i % 3 - 1) * 0.4 * sc))
                    .subtract(dir.scale((0.4 + g * 1.4) * sc));
            FxGeometry.segment(b, cam, L, U, a0, a0.add(dir.scale(1.1 * sc)), 0.07f * sc,
                    s.glow(), (0.75f - g * 0.35f) * fade);
        }
        FxGeometry.ring(b, cam, at.x - dir.x * 0.3 * sc, at.y + 0.15, at.z - dir.z * 0.3 * sc,
                (0.3f + g * 0.9f) * sc, 0.13f * sc, s.accent(), (0.7f - g * 0.5f) * fade, 26);
    }

    /** Circular arc of radius {@code radius} / sweep {@code sweep} along a free 3D direction
     *  {@code dir}, bulging via a sine taper. */
    private static void tiltedCrescent(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 center, Vec3 dir, float radius, float sweep, float width, int color,
            float alpha, int segs) {
        // Same vertical-aim guard as in auraAirDash: a zero cross product is replaced by the x
        // axis, so the arc still has a plane to sweep in.
        Vec3 side = dir.cross(new Vec3(0, 1, 0)).normalize();
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        Vec3 prev = null;
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / (float) segs;
            // ang runs from -sweep/2 to +sweep/2, so the arc is centred on dir at distance radius
            // from center.
            double ang = (t - 0.5) * sweep;
            Vec3 pt = center.add(dir.scale(Math.cos(ang) * radius)).add(side.scale(Math.sin(ang) * radius));
            // A point is only joined once a previous point exists, so segs segments are drawn from
            // segs + 1 points. segs must be positive, because t divides by it.
            if (prev != null) {
                // edge is sin(pi * t): 0 at both ends and 1 at the middle. Width goes from half to
                // full and alpha goes to zero at the tips, which tapers the crescent. For example,
                // at t = 0.25, edge is about 0.71.
                float edge = Mth.sin(t * (float) Math.PI);
                FxGeometry.segment(b, cam, L, U, prev, pt, width * (0.5f + edge * 0.5f), color, alpha * edge);
            }
            prev = pt;
        }
    }

}
