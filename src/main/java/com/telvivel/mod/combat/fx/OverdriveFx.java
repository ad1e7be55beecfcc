/*
 * Draws animated effects for a set of keys: render looks for a substring in the key, in a fixed
 * order, and hands the shared inputs to one private drawing method. Each drawing method combines
 * FxGeometry primitives (rings, sparks, spikes, bolts, puffs, tendrils, spirals, arcs, star
 * bursts) into the same buffer. They place them around `at`, size them by `scale`, take colours
 * from FxStyle and multiply every alpha by `fade`. Motion over time comes from `age`, mostly
 * through phases taken modulo 1 so elements loop, and through growth factors clamped at 1. The
 * class holds no fields, so each frame is recomputed entirely from the arguments.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class OverdriveFx {
    private OverdriveFx() {}

    /**
     * The first matching substring wins, so a key containing two of these names draws only the
     * earlier one. Only meteorRush, continental and cataclysm receive yaw. Returning false tells
     * the caller that nothing was drawn for this key.
     */
    static boolean render(String key, FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float yaw, float scale, float life, float fade, float age) {
        String id = key;
        if (id.contains("odult_supernova")) { supernova(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_maelstrom")) { maelstrom(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_worldtree")) { worldTree(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_judgment")) { judgment(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_glacialtomb")) { glacialTomb(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_meteorrush")) { meteorRush(style, buffer, cam, left, up, at, yaw, scale, fade, age); return true; }
        if (id.contains("odult_pandemic")) { pandemic(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_continental")) { continental(style, buffer, cam, left, up, at, yaw, scale, fade, age); return true; }
        if (id.contains("odult_cyclone")) { cyclone(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_singularity")) { singularity(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_swarm")) { swarm(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_stonefall")) { stonefall(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_soulharvest")) { soulHarvest(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_cataclysm")) { cataclysm(style, buffer, cam, left, up, at, yaw, scale, fade, age); return true; }
        if (id.contains("odult_eventide")) { eventide(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_orbitallance")) { orbitalLance(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_reverie")) { reverie(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        if (id.contains("odult_gambit")) { gambit(style, buffer, cam, left, up, at, scale, fade, age); return true; }
        return false;
    }

    private static void supernova(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        double core = at.y + 1.4 * scale;
        // Pulse swings between 0.4 and 1.0, which makes the burst and the flame lengths breathe
        // together.
        float pulse = 0.7F + 0.3F * (float) Math.sin(age * 0.6);
        FxGeometry.starBurst(buffer, cam, left, up, at.x, core, at.z, (2.6F + pulse) * scale, 0.8F * scale, 9, style.glow(), 0xFFFFFFF0, fade, age * 0.15F);
        // Twelve tongues sit 30 degrees apart and turn by 0.06 radians per unit of age. Each one
        // starts 1.2 * scale out from the centre and points outward and upward, because the
        // direction has a 0.5 upward component before normalising.
        for (int ci = 0; ci < 12; ci++) {
            double a = ci * Math.PI / 6.0 + age * 0.06;
            Vec3 dir = (new Vec3(Math.cos(a), 0.5, Math.sin(a))).normalize();
            FxGeometry.flameTongueDir(buffer, cam, left, up, at.x + Math.cos(a) * 1.2 * scale, core, at.z + Math.sin(a) * 1.2 * scale,
                    dir, (2.2F + pulse) * scale, 0.5F * scale, style.core(), style.glow(), fade * 0.9F, age * 0.4F + ci);
        }
        for (int r = 0; r < 3; r++) {
            // The three rings are offset by about a third of a cycle so they stagger, and progress
            // stays in [0, 1) for non-negative age.
            float progress = (float) ((age * 0.05F + r * 0.33F) % 1.0);
            // Radius shrinks from 4.5 to 0.7 times scale as progress rises, while alpha rises from
            // 0.2 to 0.8, so the rings collapse inward and brighten. At progress 0.5 the radius is
            // 2.6 * scale and alpha is 0.5 * fade.
            float radius = (4.5F - progress * 3.8F) * scale;
            FxGeometry.ring(buffer, cam, at.x, core, at.z, radius, 0.25F * scale, style.accent(), (0.2F + progress * 0.6F) * fade, 40);
        }
    }

    private static void maelstrom(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        int levels = 8;
        for (int l = 0; l < levels; l++) {
            // t runs from 0 to 1 because it divides by levels - 1, so the top level (l = 7) lands
            // at height 4.6 * scale with diameter 6.0 * scale. Lower levels are narrower and more
            // opaque, which forms a funnel.
            float t = (float) l / (levels - 1);
            double height = at.y + (0.2 + t * 4.4) * scale;
            float diam = (0.6F + t * 5.4F) * scale;
            FxGeometry.ring(buffer, cam, at.x, height, at.z, diam, 0.22F * scale, style.glow(), (0.75F - t * 0.35F) * fade, 44);
        }
        for (int p = 0; p < 26; p++) {
            float phase = (float) ((age * 0.05F + p * 0.09F) % 1.0);
            double ang = age * 0.22 + p * Math.PI * 2.0 / 26.0 + phase * 7.0;
            // As phase grows, the radius widens from 0.4 to 6.0 times scale while the height drops
            // from 4.4 to 0.2 times scale. The phase * 7 term in the angle adds extra twist, so
            // each spark spirals outward and down.
            double rad = (5.6 * phase + 0.4) * scale;
            double y = at.y + (0.2 + (1.0F - phase) * 4.2) * scale;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(ang) * rad, y, at.z + Math.sin(ang) * rad, 0.16F * scale, style.core(), style.glow(), (0.85F - phase * 0.5F) * fade);
        }
        for (int s = 0; s < 6; s++) {
            // The minus sign makes these six spikes, 60 degrees apart, turn against the spark
            // swirl.
            double a = s * Math.PI / 3.0 - age * 0.1;
            Vec3 b = new Vec3(at.x + Math.cos(a) * 0.6 * scale, at.y, at.z + Math.sin(a) * 0.6 * scale);
            FxGeometry.spike(buffer, cam, left, up, b, b.add(0, 3.2 * scale, 0), 0.3F * scale, style.glow(), style.core(), fade * 0.8F);
        }
    }

    private static void worldTree(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        // Grow reaches 1 at age 20 and then holds, so the trunk, the canopy rings and their radii
        // all rise from zero during the first 20 units of age.
        float grow = Math.min(1.0F, age * 0.05F);
        FxGeometry.spike(buffer, cam, left, up, new Vec3(at.x, at.y, at.z),
                new Vec3(at.x, at.y + 5.0 * scale * grow, at.z), 0.6F * scale, style.core(), style.glow(), fade);
        for (int b = 0; b < 4; b++) {
            double h = at.y + (3.2 + b * 0.6) * scale * grow;
            // The canopy rings stack from 3.2 to 5.0 times scale. They widen from 1.5 to 5.4 times
            // scale while alpha drops from 0.7 to 0.34.
            FxGeometry.ring(buffer, cam, at.x, h, at.z, (1.5F + b * 1.3F) * scale * grow, 0.3F * scale, style.glow(), (0.7F - b * 0.12F) * fade, 40);
        }
        for (int r = 0; r < 10; r++) {
            double a = r * Math.PI / 5.0 + age * 0.03;
            FxGeometry.tendril(buffer, cam, left, up, at.x, at.y + 0.1, at.z, 2.4F * scale, 0.8F, (float) a, 0.14F * scale, style.accent(), style.glow(), fade * 0.7F, 6);
        }
        for (int l = 0; l < 16; l++) {
            // Sparks climb from the ground to 5.5 * scale on a radius of 3 * scale and fade out as
            // they rise.
            float phase = (float) ((age * 0.04F + l * 0.06F) % 1.0);
            double a = l * 0.9 + age * 0.05;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 3.0 * scale, at.y + phase * 5.5 * scale, at.z + Math.sin(a) * 3.0 * scale, 0.12F * scale, 0xFFDFFFC0, style.glow(), (1.0F - phase) * fade);
        }
    }

    private static void judgment(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        for (int b = 0; b < 7; b++) {
            // Seven strike points sit evenly on a circle of radius 5 * scale, each with a bolt
            // dropping from 9 * scale above.
            double a = b * Math.PI * 2.0 / 7.0;
            double rad = 5.0 * scale;
            Vec3 top = new Vec3(at.x + Math.cos(a) * rad, at.y + 0.1, at.z + Math.sin(a) * rad);
            Vec3 sky = top.add(0, 9.0 * scale, 0);
            // The int argument differs for each bolt and steps every third of a unit of age, so
            // the seven bolts never share a value and change from frame to frame.
            FxGeometry.bolt(buffer, cam, left, up, sky, top, b * 31 + (int) (age * 3.0F), 0.18F * scale, style.core(), fade, 8);
            FxGeometry.spark(buffer, cam, left, up, top.x, top.y + 0.2, top.z, 0.3F * scale, style.glow(), 0xFFFFFFF0, fade);
        }
        // The ground ring grows from 1 to just under 7 times scale and then snaps back. Its alpha
        // is 0.7 minus the radius over 6 * scale, clamped at 0. At age 10 the radius is 3 * scale
        // and alpha is 0.2 * fade; from 4.2 * scale outward the ring is invisible.
        float ring = (1.0F + (age * 0.2F % 6.0F)) * scale;
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.06, at.z, ring, 0.3F * scale, style.glow(), Math.max(0.0F, 0.7F - ring / (6.0F * scale)) * fade, 44);
    }

    private static void glacialTomb(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        // Full height is reached at about age 16.7.
        float grow = Math.min(1.0F, age * 0.06F);
        for (int s = 0; s < 14; s++) {
            // The s * 0.13 term breaks up the even 14-way spacing. Radius cycles through 2.0, 3.2
            // and 4.4 times scale by s % 3, and height through four steps by s % 4.
            double a = s * Math.PI * 2.0 / 14.0 + s * 0.13;
            double rad = (2.0 + (s % 3) * 1.2) * scale;
            Vec3 base = new Vec3(at.x + Math.cos(a) * rad, at.y, at.z + Math.sin(a) * rad);
            double h = (2.2 + (s % 4) * 0.8) * scale * grow;
            // Each tip leans 0.3 blocks outward along its own angle; this lean is not scaled.
            FxGeometry.spike(buffer, cam, left, up, base, base.add(Math.cos(a) * 0.3, h, Math.sin(a) * 0.3), 0.28F * scale, style.core(), 0xFFFFFFFF, fade);
        }
        FxGeometry.puff(buffer, cam, left, up, at.x, at.y + 2.6 * scale, at.z, 4.6F * scale * grow, style.glow(), style.accent(), fade * 0.25F, 24);
        for (int l = 0; l < 18; l++) {
            double a = l * 0.8 + age * 0.04;
            float phase = (float) ((age * 0.05F + l * 0.07F) % 1.0);
            // Flakes fall from 5 * scale to the ground on a radius of 4 * scale, fading as they
            // fall.
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 4.0 * scale, at.y + (5.0F - phase * 5.0F) * scale, at.z + Math.sin(a) * 4.0 * scale, 0.1F * scale, 0xFFFFFFFF, style.glow(), (1.0F - phase) * fade * 0.8F);
        }
    }

    private static void meteorRush(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float yaw, float scale, float fade, float age) {
        for (int m = 0; m < 9; m++) {
            // The 1.7-radian step scatters the nine meteors unevenly around the circle instead of
            // spacing them evenly.
            double a = m * 1.7 + age * 0.2;
            double r = 5.0 * scale;
            Vec3 top = new Vec3(at.x + Math.cos(a) * r, at.y + 1.0 * scale, at.z + Math.sin(a) * r);
            // The end point sits on the opposite side at 0.3 of the radius and slightly higher, so
            // every streak crosses over the centre.
            Vec3 bot = new Vec3(at.x - Math.cos(a) * r * 0.3, at.y + 1.2 * scale, at.z - Math.sin(a) * r * 0.3);
            FxGeometry.bolt(buffer, cam, left, up, top, bot, m * 17 + (int) (age * 4.0F), 0.16F * scale, style.core(), fade * 0.9F, 5);
            FxGeometry.starBurst(buffer, cam, left, up, top.x, top.y, top.z, 0.8F * scale, 0.2F * scale, 4, style.glow(), 0xFFFFFFF0, fade, (float) a);
        }
        FxGeometry.starBurst(buffer, cam, left, up, at.x, at.y + 1.2 * scale, at.z, 1.6F * scale, 0.4F * scale, 6, style.glow(), style.core(), fade, age * 0.3F);
    }

    private static void pandemic(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        for (int c = 0; c < 20; c++) {
            double a = c * 0.9 + age * 0.02;
            // Cloud distance cycles through five radii from 1.5 to 5.1 times scale, and size
            // through three steps. The vertical wobble of 0.4 is not scaled.
            double rad = (1.5 + (c % 5) * 0.9) * scale;
            float wob = 0.4F * (float) Math.sin(age * 0.1 + c);
            FxGeometry.puff(buffer, cam, left, up, at.x + Math.cos(a) * rad, at.y + 0.5 * scale + wob, at.z + Math.sin(a) * rad, (0.7F + (c % 3) * 0.3F) * scale, style.glow(), style.accent(), fade * 0.35F, 12);
        }
        for (int t = 0; t < 6; t++) {
            double a = t * Math.PI / 3.0 + age * 0.05;
            FxGeometry.tendril(buffer, cam, left, up, at.x + Math.cos(a) * 2.0 * scale, at.y + 0.5 * scale, at.z + Math.sin(a) * 2.0 * scale, 1.6F * scale, 1.2F, (float) (age * 0.2 + t), 0.12F * scale, style.core(), style.glow(), fade * 0.7F, 6);
        }
    }

    private static void continental(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float yaw, float scale, float fade, float age) {
        // (fx, fz) is the horizontal facing direction for this yaw, and the spikes march along it.
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // Len reaches 1 at about age 16.7, extending the line out to about 10.1 * scale (11/12 of
        // 11).
        float len = Math.min(1.0F, age * 0.06F);
        for (int s = 0; s < 12; s++) {
            double d = (s / 12.0) * 11.0 * scale * len;
            double px = at.x + fx * d;
            double pz = at.z + fz * d;
            // Height shrinks with distance through the (1 - s / 14) factor. For s = 0 it is 2.4 *
            // scale; for s = 11 it is 4.4 * 3/14, about 0.94 * scale.
            double h = (2.4 + (s % 3) * 1.0) * scale * (1.0F - (float) (s / 14.0));
            // The 0.6 offset changes sign with s, so the spikes zigzag about the line; the offset
            // is not scaled.
            Vec3 base = new Vec3(px + (s % 2 == 0 ? 0.6 : -0.6) * fz, at.y, pz + (s % 2 == 0 ? 0.6 : -0.6) * fx);
            FxGeometry.spike(buffer, cam, left, up, base, base.add(0, h, 0), 0.34F * scale, style.core(), style.glow(), fade);
            FxGeometry.puff(buffer, cam, left, up, px, at.y + 0.3, pz, 1.0F * scale, style.accent(), style.glow(), fade * 0.3F, 10);
        }
    }

    private static void cyclone(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        // The two spirals use opposite signs for their twist and phase, so they counter-rotate at
        // different radii.
        FxGeometry.spiral(buffer, cam, at.x, at.y, at.z, 3.4F * scale, 6.0F * scale, 3.5F, age * 0.3F, 0.3F * scale, style.glow(), fade * 0.8F, 60, 1.0F);
        FxGeometry.spiral(buffer, cam, at.x, at.y, at.z, 2.2F * scale, 6.0F * scale, -3.0F, -age * 0.25F, 0.24F * scale, style.core(), fade * 0.7F, 60, 1.0F);
        // The ring grows from 1 to 7 times scale over each 24 units of age. It fades by the same
        // rule as the judgment ring and disappears from 4.2 * scale outward.
        float ring = (1.0F + (age * 0.25F % 6.0F)) * scale;
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.06, at.z, ring, 0.34F * scale, style.accent(), Math.max(0.0F, 0.7F - ring / (6.0F * scale)) * fade, 44);
        for (int d = 0; d < 12; d++) {
            double a = d * Math.PI / 6.0 + age * 0.3;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 3.2 * scale, at.y + (2.0F * scale) + (float) Math.sin(age * 0.1 + d) * scale, at.z + Math.sin(a) * 3.2 * scale, 0.14F * scale, style.core(), style.glow(), fade);
        }
    }

    private static void singularity(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        double core = at.y + 2.0 * scale;
        // The core puff uses a fixed near-black colour, not a style colour.
        FxGeometry.puff(buffer, cam, left, up, at.x, core, at.z, 1.2F * scale, 0xFF100018, style.accent(), fade, 20);
        for (int r = 0; r < 4; r++) {
            float phase = (float) ((age * 0.06F + r * 0.25F) % 1.0);
            // Here rings contract from 6.5 to 0.5 times scale while alpha equals phase, so they
            // brighten as they close in. This is the reverse of the expanding, fading rings
            // elsewhere.
            float rad = (6.0F * (1.0F - phase) + 0.5F) * scale;
            FxGeometry.ring(buffer, cam, at.x, core, at.z, rad, 0.2F * scale, style.glow(), phase * fade, 44);
        }
        for (int s = 0; s < 22; s++) {
            float phase = (float) ((age * 0.045F + s * 0.05F) % 1.0);
            double a = s * 0.9 - age * 0.15;
            // Sparks spiral inward to the core. Their vertical scatter of 1.5 * scale also shrinks
            // with (1 - phase), so they converge on a point.
            double rad = 6.0 * (1.0F - phase) * scale;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * rad, core + Math.sin(s + age * 0.1) * 1.5 * scale * (1.0F - phase), at.z + Math.sin(a) * rad, 0.13F * scale, style.core(), style.glow(), (1.0F - phase) * fade);
        }
    }

    private static void swarm(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        for (int b = 0; b < 46; b++) {
            double a = b * 0.7 + age * 0.25;
            // The radius swings between -0.5 and 4.5 times scale; below zero the spark lands on
            // the opposite side of the centre.
            double rad = (2.0 + 2.5 * Math.sin(age * 0.08 + b)) * scale;
            double yawly = at.y + 1.5 * scale + Math.sin(age * 0.12 + b * 1.3) * 1.4 * scale;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * rad, yawly, at.z + Math.sin(a) * rad, 0.1F * scale, style.core(), style.glow(), fade * 0.9F);
        }
        for (int g = 0; g < 8; g++) {
            double a = g * Math.PI / 4.0 + age * 0.05;
            FxGeometry.tendril(buffer, cam, left, up, at.x + Math.cos(a) * 4.0 * scale, at.y + 1.5 * scale, at.z + Math.sin(a) * 4.0 * scale, 3.5F * scale, 0.6F, (float) (age * 0.2), 0.08F * scale, style.accent(), style.glow(), fade * 0.5F, 6);
        }
    }

    private static void stonefall(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        for (int s = 0; s < 10; s++) {
            float phase = (float) ((age * 0.06F + s * 0.1F) % 1.0);
            // The angle does not depend on age, so each rock falls at a fixed spot.
            double a = s * 1.9;
            double rad = (2.0 + (s % 4)) * scale;
            double px = at.x + Math.cos(a) * rad;
            double pz = at.z + Math.sin(a) * rad;
            // Rocks drop from 8 * scale to the ground once per cycle of about 16.7 units of age.
            double y = at.y + 8.0 * (1.0F - phase) * scale;
            FxGeometry.puff(buffer, cam, left, up, px, y, pz, (0.7F + (s % 3) * 0.25F) * scale, style.core(), style.glow(), fade, 8);
            // The impact ring appears only in the last tenth of the fall. Its radius grows from 1
            // to 3 times scale and its alpha drops from 1 to 0. At phase 0.95 the radius is 2 *
            // scale and alpha is 0.5 * fade.
            if (phase > 0.9F) {
                FxGeometry.ring(buffer, cam, px, at.y + 0.06, pz, (1.0F + (phase - 0.9F) * 20.0F) * scale, 0.2F * scale, style.accent(), (1.0F - (phase - 0.9F) * 10.0F) * fade, 24);
            }
        }
    }

    private static void soulHarvest(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        // The arc spans -1.6 to 1.6 about a centre angle of age * 0.3, so the sweep turns
        // continuously.
        FxGeometry.arc(buffer, cam, at.x, at.y + 1.2 * scale, at.z, age * 0.3F, -1.6F, 1.6F, 4.5F * scale, 0.7F * scale, style.glow(), fade * 0.8F, 24);
        for (int s = 0; s < 10; s++) {
            double a = s * Math.PI / 5.0 + age * 0.04;
            FxGeometry.tendril(buffer, cam, left, up, at.x + Math.cos(a) * 4.5 * scale, at.y + 0.6 * scale, at.z + Math.sin(a) * 4.5 * scale, 2.6F * scale, 1.0F, (float) (age * 0.15 + s), 0.1F * scale, 0xFFC8B0FF, style.glow(), fade * 0.7F, 6);
        }
        for (int r = 0; r < 18; r++) {
            float phase = (float) ((age * 0.05F + r * 0.06F) % 1.0);
            double a = r * 0.9;
            // Wisps drift outward from the centre to 4.5 * scale and fade as they go. The sin(r) *
            // 0.6 height offset is fixed for each wisp and is not scaled.
            double rad = 4.5 * phase * scale;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * rad, at.y + 1.0 * scale + Math.sin(r) * 0.6, at.z + Math.sin(a) * rad, 0.12F * scale, 0xFFE0D0FF, style.glow(), (1.0F - phase) * fade);
        }
    }

    private static void cataclysm(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float yaw, float scale, float fade, float age) {
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        for (int b = 0; b < 14; b++) {
            // Spread runs from -0.7 to 0.7 across the 14 tongues, which makes a fan 1.4 radians
            // wide centred on the facing direction.
            double spread = (b / 13.0 - 0.5) * 1.4;
            // This rotates (fx, fz) by spread in the horizontal plane, so each tongue keeps unit
            // horizontal length before the small 0.15 lift is added.
            double fxd = fx * Math.cos(spread) - fz * Math.sin(spread);
            double fzd = fx * Math.sin(spread) + fz * Math.cos(spread);
            Vec3 dir = new Vec3(fxd, 0.15, fzd).normalize();
            FxGeometry.flameTongueDir(buffer, cam, left, up, at.x + fxd * 1.5 * scale, at.y + 1.4 * scale, at.z + fzd * 1.5 * scale, dir, (5.5F + (float) Math.sin(age * 0.2 + b)) * scale, 0.6F * scale, style.core(), style.glow(), fade, age * 0.5F + b);
        }
        // The arc shares the fan's yaw, and its alpha pulses with the absolute value of sin(age *
        // 0.2).
        FxGeometry.arc(buffer, cam, at.x, at.y + 1.4 * scale, at.z, yaw, -1.2F, 1.2F, 6.0F * scale, 1.0F * scale, style.accent(), fade * 0.5F * (float) Math.abs(Math.sin(age * 0.2)), 26);
    }

    private static void eventide(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        // Grow reaches 1 at age 20, and the dome, the ground ring and the spark circle all widen
        // with it.
        float grow = Math.min(1.0F, age * 0.05F);
        FxGeometry.puff(buffer, cam, left, up, at.x, at.y + 2.0 * scale, at.z, 6.0F * scale * grow, 0xFF0A0810, style.accent(), fade * 0.4F, 28);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.06, at.z, 6.0F * scale * grow, 0.4F * scale, style.glow(), fade * 0.6F, 48);
        // The negative rotation turns the burst against the sparks' direction as well.
        FxGeometry.starBurst(buffer, cam, left, up, at.x, at.y + 0.1, at.z, 3.0F * scale, 1.0F * scale, 5, style.glow(), 0xFF200030, fade * 0.7F, -age * 0.1F);
        for (int s = 0; s < 14; s++) {
            double a = s * Math.PI * 2.0 / 14.0 - age * 0.08;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 5.6 * scale * grow, at.y + 0.5 * scale, at.z + Math.sin(a) * 5.6 * scale * grow, 0.16F * scale, style.core(), style.glow(), fade);
        }
    }

    private static void orbitalLance(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        for (int l = 0; l < 6; l++) {
            // Six lances sit 60 degrees apart on a circle of radius 4 * scale and drift slowly.
            // Each one rises 11 * scale and has its own small ring at the base.
            double a = l * Math.PI / 3.0 + age * 0.02;
            double rad = 4.0 * scale;
            double px = at.x + Math.cos(a) * rad;
            double pz = at.z + Math.sin(a) * rad;
            Vec3 base = new Vec3(px, at.y, pz);
            FxGeometry.spike(buffer, cam, left, up, base, base.add(0, 11.0 * scale, 0), 0.16F * scale, 0xFFFFFFFF, style.glow(), fade * 0.9F);
            FxGeometry.ring(buffer, cam, px, at.y + 0.06, pz, 1.2F * scale, 0.12F * scale, style.core(), fade, 20);
        }
        // The two concentric ground rings do not use age and stay still.
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.06, at.z, 4.0F * scale, 0.1F * scale, style.accent(), fade * 0.6F, 48);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.06, at.z, 2.2F * scale, 0.1F * scale, style.accent(), fade * 0.6F, 40);
    }

    private static void reverie(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        FxGeometry.starBurst(buffer, cam, left, up, at.x, at.y + 5.0 * scale, at.z, 2.0F * scale, 0.7F * scale, 8, 0xFFFFF0FF, style.glow(), fade, age * 0.1F);
        for (int r = 0; r < 3; r++) {
            float phase = (float) ((age * 0.04F + r * 0.33F) % 1.0);
            // Each ring rises by 4 * scale over its cycle while its radius shrinks from 3 to 1.5
            // times scale and it fades out.
            float radius = (3.0F - phase * 1.5F) * scale;
            FxGeometry.ring(buffer, cam, at.x, at.y + 0.2 + phase * 4.0 * scale, at.z, radius, 0.24F * scale, style.glow(), (1.0F - phase) * fade, 40);
        }
        for (int s = 0; s < 20; s++) {
            float phase = (float) ((age * 0.035F + s * 0.05F) % 1.0);
            double a = s * 0.9 + age * 0.03;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 3.0 * scale, at.y + phase * 5.0 * scale, at.z + Math.sin(a) * 3.0 * scale, 0.12F * scale, 0xFFFFE8FF, style.glow(), (1.0F - phase) * fade);
        }
    }

    private static void gambit(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 at, float scale, float fade, float age) {
        // The burst radius grows from 2 to just under 7 times scale and resets every 50 units of
        // age.
        FxGeometry.starBurst(buffer, cam, left, up, at.x, at.y + 1.4 * scale, at.z, (2.0F + (age * 0.1F % 5.0F)) * scale, 0.6F * scale, 10, 0xFFFFFFFF, style.glow(), fade, age * 0.12F);
        for (int r = 0; r < 3; r++) {
            // The three rings are 2.2 * scale apart and wrap at 7 * scale. Alpha reaches 0 at 5.6
            // * scale and is clamped there. At age 10 the first ring has a radius of 2.2 * scale
            // and alpha of about 0.49 * fade.
            float radius = ((age * 0.22F + r * 2.2F) % 7.0F) * scale;
            FxGeometry.ring(buffer, cam, at.x, at.y + 0.06, at.z, radius, 0.3F * scale, style.core(), Math.max(0.0F, 0.8F - radius / (7.0F * scale)) * fade, 48);
        }
    }
}
