/*
 * Draws five animated auras around a living entity by combining FxGeometry primitives (spirals,
 * rings, glyphs, sparks, bolts, arcs and more) into one shared VertexConsumer. Every public method
 * takes the same arguments: the buffer, the camera position, the L and U vectors handed on to the
 * camera-facing primitives, an anchor point, the entity, an age value, a detail flag and the
 * partial tick. No state is kept between calls, so each position is a function of age, the
 * entity's bounding-box height, its UUID and its body yaw. The private beat helper supplies
 * periodic pulses, and Random instances seeded per time window give stable per-entity choices.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ConclaveAuras {

    /**
     * One full turn in radians; TAU / n spaces n elements evenly around a circle.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    private ConclaveAuras() {}

    // Zero for most of the period, then a half-sine pulse over the last 20%.
    private static float beat(float age, float period) {
        // Fraction of the current period in [0, 1). Example with period 120: age 108 gives t =
        // 0.9, (0.9 - 0.8) / 0.2 = 0.5 and sin(π/2) = 1, the peak; age 120 wraps to t = 0 and
        // returns 0. Callers draw their pulse only while the result is above zero.
        float t = (age % period) / period;
        return t < 0.8f ? 0.0f : Mth.sin((t - 0.8f) / 0.2f * (float) Math.PI);
    }

    private static float bodyYawRad(LivingEntity body, float pt) {
        // Mth.rotLerp blends the previous and current body yaw in degrees along the shortest way
        // around the wrap, then the result is converted to radians for the arcs.
        return Mth.rotLerp(pt, body.yBodyRotO, body.yBodyRot) * ((float) Math.PI / 180.0f);
    }

    public static void stormheart(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, LivingEntity npc, float age, float motion, boolean detail, float pt) {
        int deep = 0xFF2E6BD8;
        int core = 0xFF6FB9FF;
        int crest = 0xFFCFF2FF;
        int white = 0xFFFFFFFF;
        float h = npc.getBbHeight();

        // Three spiral strands offset by a third of a turn; strand 0 uses the lighter crest
        // colour.
        for (int i = 0; i < 3; i++) {
            float phase = age * 0.11f + i * (TAU / 3.0f);
            FxGeometry.spiral(b, cam, at.x, at.y + 0.05, at.z, 0.85f, h * 0.55f, 1.6f, phase,
                    0.12f, i == 0 ? crest : core, 0.30f, 22, 1.0f);
        }

        // Cloud crown floats 0.55 above the top of the bounding box.
        double crownY = at.y + h + 0.55;
        // Four puffs orbit at radius 0.42; the + i in the bob phase keeps them from rising and
        // falling together.
        for (int i = 0; i < 4; i++) {
            double a = age * 0.045 + i * (TAU / 4.0f);
            FxGeometry.puff(b, cam, L, U, at.x + Math.cos(a) * 0.42,
                    crownY + Math.sin(age * 0.13 + i) * 0.06, at.z + Math.sin(a) * 0.42,
                    0.30f, 0xFF46527A, deep, 0.40f, 6);
        }

        if (detail) {
            // Index of the current 22-age-unit window. The seed mixes that index with the UUID
            // hash, so one entity gets the same roll for every frame of a window while different
            // entities differ. About 75% of windows show a bolt.
            long strike = (long) (age / 22.0f);
            Random pick = new Random(strike * 7919L + npc.getUUID().hashCode());
            if (pick.nextFloat() < 0.75f) {
                double sa = pick.nextDouble() * TAU;
                // Starts at puff 0's orbit position, which uses the same angle with i = 0, but at
                // crownY without the bob.
                Vec3 from = new Vec3(at.x + Math.cos(age * 0.045) * 0.42,
                        crownY, at.z + Math.sin(age * 0.045) * 0.42);
                Vec3 to = new Vec3(at.x + Math.cos(sa) * 0.45, at.y + h * 0.72, at.z + Math.sin(sa) * 0.45);
                // The age * 0.8 term in the seed changes the bolt's shape roughly every 1.25 age
                // units inside a window.
                FxGeometry.bolt(b, cam, L, U, from, to, strike * 31L + (long) (age * 0.8f),
                        0.030f, white, 0.75f, 5);
            }
        }

        int drops = detail ? 10 : 5;
        for (int i = 0; i < drops; i++) {
            // Even spacing plus i * 0.618 spreads the drops unevenly around the radius-1.25
            // circle.
            double a = i * (TAU / drops) + i * 0.618;
            // Each drop cycles every 1 / 0.09 ≈ 11.1 age units. Its top falls from h + 0.4 to -0.2
            // relative to the feet, and its alpha drops to half by the bottom.
            float fall = (age * 0.09f + i * 0.173f) % 1.0f;
            double ry = at.y + h + 0.4 - fall * (h + 0.6);
            double rx = at.x + Math.cos(a) * 1.25;
            double rz = at.z + Math.sin(a) * 1.25;
            FxGeometry.segment(b, cam, L, U, new Vec3(rx, ry, rz), new Vec3(rx, ry - 0.28, rz),
                    0.015f, core, 0.35f * (1.0f - fall * 0.5f));
        }

        // Every 120 age units two rings expand and fade together; at surge 1 the outer ring
        // reaches radius 2.8 with alpha 0.
        float surge = beat(age, 120.0f);
        if (surge > 0.0f) {
            FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, 0.6f + surge * 2.2f,
                    0.30f, crest, 0.55f * (1.0f - surge), 26);
            FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, 0.4f + surge * 1.6f,
                    0.18f, white, 0.4f * (1.0f - surge), 22);
        }
    }

    public static void worldbreaker(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, LivingEntity npc, float age, float motion, boolean detail, float pt) {
        int magma = 0xFFF07E1E;
        int ember = 0xFFFFD34E;
        int rock = 0xFF6B4A32;
        int bloodfire = 0xFFC93A12;
        float h = npc.getBbHeight();

        // Scales both ground glyphs' alpha between 0.3 and 1.0.
        float breathe = 0.65f + 0.35f * Mth.sin(age * 0.09f);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.05, at.z, 1.45f, 6, 0.16f, age * 0.02,
                magma, 0.40f * breathe, true);
        // Negative rotation makes the inner glyph turn against the outer one.
        FxGeometry.glyph(b, cam, at.x, at.y + 0.09, at.z, 0.95f, 6, 0.10f, -age * 0.03,
                bloodfire, 0.30f * breathe, false);

        // During the slam pulse the stone orbit shrinks from 1.35 to 0.6 at the peak and then
        // returns, so the stones are pulled inward in step with the shock rings further down.
        float slam = beat(age, 100.0f);
        float orbitR = 1.35f - slam * 0.75f;
        for (int i = 0; i < 5; i++) {
            double a = age * 0.055 + i * (TAU / 5.0f);
            double sx = at.x + Math.cos(a) * orbitR;
            double sz = at.z + Math.sin(a) * orbitR;
            double sy = at.y + h * 0.45 + Math.sin(age * 0.11f + i * 1.7f) * 0.12;
            // Spike runs from 0.16 below to 0.30 above the bobbing centre; the spark sits near its
            // base.
            Vec3 base = new Vec3(sx, sy - 0.16, sz);
            Vec3 tip = new Vec3(sx, sy + 0.30, sz);
            FxGeometry.spike(b, cam, L, U, base, tip, 0.11f, rock, ember, 0.85f);
            FxGeometry.spark(b, cam, L, U, sx, sy - 0.10, sz, 0.05f, magma, bloodfire, 0.60f);
        }

        if (detail) {
            for (int i = 0; i < 4; i++) {
                // Four flames drift slowly around radius 1.45, the outer glyph's radius, offset
                // 0.4 rad from the axes.
                double a = age * 0.020 + i * (TAU / 4.0f) + 0.4;
                FxGeometry.flameLick(b, cam, L, U, at.x + Math.cos(a) * 1.45, at.y + 0.05,
                        at.z + Math.sin(a) * 1.45, 0.55f, 0.16f, 0.0f, 0.0f, bloodfire, magma, ember,
                        0.55f, age * 0.31f + i * 2.1f, 5);
            }
        }

        int embers = detail ? 7 : 4;
        for (int i = 0; i < embers; i++) {
            // Rise cycles every 20 age units. Stepping 2.399 rad per index (about 137°) scatters
            // the embers around the radius-0.7 circle.
            float rise = (age * 0.05f + i * 0.143f) % 1.0f;
            double a = i * 2.399;
            float twinkle = 0.6f + 0.4f * Mth.sin(age * 1.9f + i * 2.1f);
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.7,
                    at.y + rise * (h + 0.5), at.z + Math.sin(a) * 0.7,
                    0.045f * twinkle, ember, magma, 0.80f * (1.0f - rise));
        }

        // Same pulse as the orbit shrink, so the rings go out while the stones are pulled in.
        if (slam > 0.0f) {
            FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, 0.5f + slam * 2.4f,
                    0.34f, magma, 0.60f * (1.0f - slam), 26);
            FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, 0.3f + slam * 1.5f,
                    0.20f, ember, 0.45f * (1.0f - slam), 20);
        }
    }

    public static void voidcall(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 at, LivingEntity npc, float age, float motion, boolean detail, float pt) {
        int violet = 0xFF7E4AB0;
        int pale = 0xFFB08FD8;
        int hot = 0xFFE0CFFF;
        float h = npc.getBbHeight();

        double chestY = at.y + h * 0.55;
        int streams = detail ? 9 : 5;
        for (int i = 0; i < streams; i++) {
            // t runs 0 to 1. rr = 2.2 * (1 - t²) pulls each stream inward, slowly at first and
            // then faster; at t = 0.5, rr = 1.65.
            float t = (age * 0.055f + i * 0.111f) % 1.0f;
            float rr = 2.2f * (1.0f - t * t);
            double a = i * (TAU / streams) + i * 0.618 + age * 0.008;
            // Vertical spread around chest height shrinks to zero as the stream reaches the
            // centre.
            double yy = chestY + Math.sin(i * 1.3) * 0.5 * (1.0f - t);
            Vec3 head = new Vec3(at.x + Math.cos(a) * rr, yy, at.z + Math.sin(a) * rr);
            float trail = 0.35f * (1.0f - t * 0.6f);
            // The tail lies farther out and slightly higher than the head, so each streak trails
            // away from the centre it is falling toward.
            Vec3 tail = new Vec3(at.x + Math.cos(a) * (rr + trail), yy + trail * 0.2,
                    at.z + Math.sin(a) * (rr + trail));
            // Turns hot past t = 0.7 while alpha rises from 0.165 to 0.55.
            FxGeometry.segment(b, cam, L, U, head, tail, 0.020f, t > 0.7f ? hot : violet,
                    0.55f * (0.3f + t * 0.7f));
        }

        FxGeometry.glyph(b, cam, at.x, at.y + 0.05, at.z, 1.3f, 3, 0.10f, age * 0.035,
                violet, 0.35f, false);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.08, at.z, 0.9f, 6, 0.08f, -age * 0.05,
                pale, 0.28f, false);

        float presence = Mth.sin(age * 0.23f + 1.7f);
        // The eye shows while presence > -0.3, so open = presence + 0.3 lies in (0, 1], fully open
        // from presence 0.7 up.
        if (presence > -0.3f) {
            double a = age * 0.07;
            double ex = at.x + Math.cos(a) * 1.15;
            double ez = at.z + Math.sin(a) * 1.15;
            double ey = at.y + h * 0.85;
            float open = Math.min(1.0f, presence + 0.3f);
            FxGeometry.starBurst(b, cam, L, U, ex, ey, ez, 0.16f, 0.05f, 4, pale, hot,
                    0.80f * open, age * 0.02f);
            FxGeometry.spark(b, cam, L, U, ex, ey, ez, 0.04f, hot, violet, 0.90f * open);
        }

        if (detail) {
            for (int i = 0; i < 5; i++) {
                float rise = (age * 0.04f + i * 0.2f) % 1.0f;
                double a = i * 2.1 + age * 0.01;
                FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.55, at.y + rise * h,
                        at.z + Math.sin(a) * 0.55, 0.035f, violet, pale, 0.50f * (1.0f - rise));
            }
        }

        float night = beat(age, 140.0f);
        if (night > 0.0f) {
            // Unlike the other auras' rings, this one contracts: near the pulse's start r ≈ 2.85,
            // at the peak r = 0.25. Alpha grows with night rather than fading.
            float r = 2.6f * (1.0f - night) + 0.25f;
            FxGeometry.ring(b, cam, at.x, chestY, at.z, r, 0.30f, violet, 0.60f * night, 26);
            FxGeometry.starBurst(b, cam, L, U, at.x, chestY, at.z, 0.50f * night, 0.12f, 6,
                    pale, hot, 0.80f * night, age * 0.05f);
        }
    }

    public static void dawnhalo(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 at, LivingEntity npc, float age, float motion, boolean detail, float pt) {
        int gold = 0xFFFFD97A;
        int white = 0xFFFFFFF0;
        int rose = 0xFFFFC2D8;
        float h = npc.getBbHeight();

        // Halo bobs 0.05 above and below a point 0.42 over the head; its radius breathes between
        // 0.32 and 0.36.
        double haloY = at.y + h + 0.42 + Math.sin(age * 0.08f) * 0.05;
        float haloR = 0.34f + 0.02f * Mth.sin(age * 0.12f);
        FxGeometry.glyph(b, cam, at.x, haloY, at.z, haloR, 12, 0.05f, age * 0.02,
                gold, 0.75f, false);
        for (int i = 0; i < 3; i++) {
            double a = age * 0.02 + i * (TAU / 3.0f);
            // The three star bursts sit on the halo rim because they use haloR as their orbit
            // radius.
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * haloR, haloY,
                    at.z + Math.sin(a) * haloR, 0.10f, 0.03f, 4, white, gold, 0.90f, age * 0.03f + i);
        }

        float yaw = bodyYawRad(npc, pt);
        // Includes the same 130-period beat as the dawn pulse below, so the wings spread wider
        // during that pulse.
        float flare = 0.12f + 0.10f * Mth.sin(age * 0.055f) + beat(age, 130.0f) * 0.5f;
        for (int side = -1; side <= 1; side += 2) {
            for (int f = 0; f < 3; f++) {
                float r = 0.65f + f * 0.32f;
                float lift = h * (0.78f - f * 0.13f);
                // side = -1 and +1 mirror each feather pair around π; each outer feather starts
                // farther out, spans wider and is fainter.
                float from = (float) Math.PI + side * (0.18f + f * 0.06f);
                float to = from + side * (0.55f + flare + f * 0.12f);
                int color = f == 0 ? white : f == 1 ? gold : rose;
                // For side -1, to is below from (f = 0, flare 0.12: from = π - 0.18, to = from -
                // 0.67), so min and max keep the range ascending.
                FxGeometry.arc(b, cam, at.x, at.y + lift, at.z, yaw, Math.min(from, to),
                        Math.max(from, to), r, 0.16f + f * 0.05f, color, 0.45f - f * 0.09f, 7);
            }
        }

        int motes = detail ? 8 : 4;
        // Motes alternate white and gold by index and fade only to 40% of their alpha at the top.
        for (int i = 0; i < motes; i++) {
            float rise = (age * 0.045f + i * 0.125f) % 1.0f;
            double a = i * 2.399 + age * 0.012;
            float twinkle = 0.7f + 0.3f * Mth.sin(age * 1.6f + i * 2.3f);
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.75,
                    at.y + rise * (h + 0.4), at.z + Math.sin(a) * 0.75,
                    0.04f * twinkle, (i % 2 == 0) ? white : gold, rose, 0.70f * (1.0f - rise * 0.6f));
        }

        float dawn = beat(age, 130.0f);
        if (dawn > 0.0f) {
            FxGeometry.starBurst(b, cam, L, U, at.x, at.y + h * 0.6, at.z, 0.55f * dawn + 0.10f,
                    0.10f, 8, gold, white, 0.85f * (1.0f - dawn * 0.4f), age * 0.02f);
            FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, 0.5f + dawn * 1.9f,
                    0.22f, gold, 0.50f * (1.0f - dawn), 24);
        }
    }

    public static void apexRadiance(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, LivingEntity npc, float age, float motion, boolean detail, float pt) {
        int royal = 0xFFFFC94A;
        int white = 0xFFFFFFFF;
        int dragonfire = 0xFF8F6AF7;
        int deepGold = 0xFFE8A020;
        float h = npc.getBbHeight();

        double crownY = at.y + h + 0.50 + Math.sin(age * 0.07f) * 0.04;
        FxGeometry.glyph(b, cam, at.x, crownY, at.z, 0.42f, 8, 0.06f, age * 0.03,
                royal, 0.85f, true);
        for (int i = 0; i < 5; i++) {
            double a = age * 0.03 + i * (TAU / 5.0f);
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * 0.42, crownY + 0.03,
                    at.z + Math.sin(a) * 0.42, 0.12f, 0.035f, 4, white, royal, 0.95f, age * 0.04f + i);
        }

        // One colour per spiral strand; the strands rise h + 0.35, above the head.
        int[] strands = {royal, white, dragonfire};
        for (int i = 0; i < 3; i++) {
            float phase = age * 0.13f + i * (TAU / 3.0f);
            FxGeometry.spiral(b, cam, at.x, at.y + 0.05, at.z, 0.72f, h + 0.35f, 2.1f, phase,
                    0.10f, strands[i], 0.34f, 30, 1.0f);
        }

        // Two blade arcs half a turn apart sweep around at chest height; each has a narrower,
        // brighter white arc layered inside it.
        for (int i = 0; i < 2; i++) {
            float sweep = age * 0.06f + i * (float) Math.PI;
            FxGeometry.arc(b, cam, at.x, at.y + h * 0.55, at.z, sweep, -0.45f, 0.45f, 1.55f,
                    0.30f, i == 0 ? royal : white, 0.50f, 9);
            FxGeometry.arc(b, cam, at.x, at.y + h * 0.55, at.z, sweep, -0.30f, 0.30f, 1.55f,
                    0.14f, white, 0.65f, 7);
        }

        FxGeometry.glyph(b, cam, at.x, at.y + 0.05, at.z, 1.55f, 8, 0.13f, age * 0.025,
                royal, 0.45f, true);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.09, at.z, 1.05f, 4, 0.09f, -age * 0.04,
                dragonfire, 0.35f, false);

        if (detail) {
            // 50-age-unit windows seeded per entity. Half of them fire a vertical bolt from the
            // feet to the crown, drawn only during the first 8 age units. The seed charge * 17
            // keeps the bolt's shape fixed for that time.
            long charge = (long) (age / 50.0f);
            Random pick = new Random(charge * 6151L + npc.getUUID().hashCode());
            if (pick.nextFloat() < 0.5f && (age % 50.0f) < 8.0f) {
                FxGeometry.bolt(b, cam, L, U, new Vec3(at.x, at.y + 0.10, at.z),
                        new Vec3(at.x, crownY - 0.05, at.z), charge * 17L, 0.035f, white, 0.80f, 6);
            }
        }

        int stars = detail ? 9 : 5;
        // Every third star (i = 0, 3, 6) uses the dragonfire colour; alpha fades to half at the
        // top.
        for (int i = 0; i < stars; i++) {
            float rise = (age * 0.05f + i * 0.111f) % 1.0f;
            double a = i * 2.399 + age * 0.015;
            float twinkle = 0.65f + 0.35f * Mth.sin(age * 1.9f + i * 2.1f);
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.95,
                    at.y + rise * (h + 0.6), at.z + Math.sin(a) * 0.95,
                    0.05f * twinkle, (i % 3 == 0) ? dragonfire : royal, deepGold,
                    0.80f * (1.0f - rise * 0.5f));
        }

        float apex = beat(age, 100.0f);
        if (apex > 0.0f) {
            FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, 0.6f + apex * 3.0f,
                    0.36f, royal, 0.65f * (1.0f - apex), 30);
            FxGeometry.ring(b, cam, at.x, at.y + 0.10, at.z, 0.4f + apex * 2.1f,
                    0.20f, white, 0.50f * (1.0f - apex), 26);
            FxGeometry.starBurst(b, cam, L, U, at.x, at.y + h * 0.6, at.z, 0.80f * apex + 0.10f,
                    0.14f, 8, royal, white, 0.90f * (1.0f - apex * 0.3f), age * 0.03f);
            // Two overlapping segments, wide and faint plus narrow and bright, form a beam from
            // the feet to 3.4 above the head that fades out as the pulse runs.
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x, at.y, at.z),
                    new Vec3(at.x, at.y + h + 3.4, at.z), 0.30f, royal, 0.22f * (1.0f - apex));
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x, at.y, at.z),
                    new Vec3(at.x, at.y + h + 3.4, at.z), 0.12f, white, 0.40f * (1.0f - apex));
        }
    }
}
