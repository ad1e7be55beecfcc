package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Boss and per-ability visual effects drawn into a caller-supplied vertex consumer. Every method
 * shares the same inputs: p is a progress fraction fed through ease, age drives looping motion,
 * fade multiplies every alpha, and yaw in degrees orients forward effects.
 */
final class FxAbilities {

    /** BOSS: streaks drawn inward toward the boss. */
    private static void bossInwardDrag(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // Converging streaks collapsing inward.
        for (int i = 0; i < 10; i++) {
            // Adding i / 10 staggers the ten streaks evenly around the loop, so each one restarts
            // at the outer edge at a different moment instead of all collapsing together.
            float t = (age * 0.06f + i / 10f) % 1f; // radius shrinks as t grows
            double a = i * 0.63;
            // At t = 0 the streak starts 9 blocks out and reaches the centre as t nears 1; alpha
            // rises with t, so streaks brighten as they close in.
            double r = 9.0 * (1f - t);
            Vec3 from = new Vec3(at.x + Math.cos(a) * r, at.y + 0.4 + (i % 3) * 0.5, at.z + Math.sin(a) * r);
            // The inner end is held at least 0.5 from the centre, so a streak near the end of its
            // cycle still has length instead of folding onto the boss.
            Vec3 to = new Vec3(at.x + Math.cos(a) * Math.max(0.5, r - 1.6), from.y,
                    at.z + Math.sin(a) * Math.max(0.5, r - 1.6));
            FxGeometry.segment(b, cam, L, U, from, to, 0.12f, s.glow(), (0.3f + 0.6f * t) * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, 1.4f, 0.22f, s.core(), 0.7f * fade, 28);
    }

    /** BOSS: stones raining down around the boss. */
    private static void bossAvalanche(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 7; i++) {
            // Each stone falls from 7 blocks above at its own phase; the 1.3 factor makes the
            // fastest stones wrap once during the effect, so some fall twice.
            float t = (g * 1.3f + i * 0.14f) % 1f;
            double a = i * 0.9;
            // i * 53 % 100 scatters radii without a random source, keeping the pattern identical
            // every frame; for i = 2 this gives 6 % 100 = 6, so r = 1.21.
            double r = 1.0 + (i * 53 % 100) / 100.0 * 3.5;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 7.0 * (1f - t),
                    at.z + Math.sin(a) * r, 0.34f, s.core(), s.accent(), (0.4f + t * 0.5f) * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.07, at.z, 0.8f + g * 4.5f, 0.35f, s.glow(), (0.7f - g * 0.4f) * fade, 30);
    }

    /** BOSS: a mortar arc hurled forward. */
    private static void bossBoulderArc(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float yr = (float) Math.toRadians(yaw);
        // Forward vector for Minecraft yaw: yaw 0 faces +Z, and yaw 90 faces -X.
        Vec3 fwd = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
        double d = p * 12.0;
        // The rock rises 4 blocks above a 3-block base at p = 0.5 and lands back at base height
        // when p reaches 1, having travelled 12 blocks forward.
        double y = at.y + 3.0 + Math.sin(p * Math.PI) * 4.0;
        Vec3 rock = new Vec3(at.x + fwd.x * d, y, at.z + fwd.z * d);
        FxGeometry.spark(b, cam, L, U, rock.x, rock.y, rock.z, 0.55f, s.core(), s.accent(), fade);
        for (int i = 1; i <= 4; i++) {
            // Trail puffs sit 0.8 blocks apart behind the rock, using slightly earlier progress
            // for a small height lag; size and alpha shrink by 20% and 0.12 per step, so the
            // fourth puff is at 0.16 size and 0.12 alpha.
            Vec3 tp = new Vec3(at.x + fwd.x * (d - i * 0.8), y + Math.sin((p - i * 0.05) * Math.PI) * 0.4,
                    at.z + fwd.z * (d - i * 0.8));
            FxGeometry.spark(b, cam, L, U, tp.x, tp.y, tp.z, 0.2f * (1f - i * 0.2f), s.accent(), s.glow(), (0.6f - i * 0.12f) * fade);
        }
    }

    /** BOSS: a sweeping cone of erupting rubble. */
    private static void bossRubbleCone(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        float yr = (float) Math.toRadians(yaw);
        for (int i = 0; i < 12; i++) {
            // Spreads twelve spikes over about ±0.9 radians, roughly ±52°, either side of yaw; i *
            // 41 % 100 shuffles their order so neighbouring spikes do not sit side by side.
            float a = yr + (-0.9f + 1.8f * (i * 41 % 100) / 100f);
            double d = 1.5 + g * (6.5 + (i * 29 % 100) / 100.0 * 2.5);
            double y = at.y + 0.3 + Math.abs(Math.sin(age * 0.4 + i)) * 0.8;
            // The -sin/+cos pattern matches the forward vector used elsewhere, so the cone opens
            // in the facing direction.
            Vec3 base = new Vec3(at.x - Math.sin(a) * d, y, at.z + Math.cos(a) * d);
            FxGeometry.spike(b, cam, L, U, base, base.add(0, 0.5, 0), 0.2f, s.core(), s.glow(), (0.8f - g * 0.4f) * fade);
        }
    }

    /** BOSS: a protective shell of rotating stone. */
    private static void bossStoneShell(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        for (int band = 0; band < 3; band++) {
            FxGeometry.glyph(b, cam, at.x, at.y + 1.0 + band * 1.4, at.z, 3.2f - band * 0.5f, 5,
                    0.18f, age * 0.015 * (band % 2 == 0 ? 1 : -1) + band, s.glow(), 0.5f * fade, false);
        }
        for (int i = 0; i < 6; i++) {
            // Six stones spaced 60° apart orbit at radius 3 and a height of 2.
            double a = age * 0.03 + i * (Math.PI * 2 / 6);
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 3.0, at.y + 2.0, at.z + Math.sin(a) * 3.0,
                    0.24f, s.core(), s.accent(), 0.65f * fade);
        }
    }

    /** BOSS: spikes thrusting up across a wide area. */
    private static void bossSpireField(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 9; i++) {
            double a = i * 0.7 + 0.3;
            // Spires land between 2.5 and 9.5 blocks out; i * 37 % 100 gives fixed
            // pseudo-scattered radii, so i = 3 yields 0.11 and r = 3.27.
            double r = 2.5 + (i * 37 % 100) / 100.0 * 7.0;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y - 0.1, at.z + Math.sin(a) * r);
            FxGeometry.spike(b, cam, L, U, base, base.add(0, 0.4 + g * 1.2, 0), 0.16f, s.glow(), s.core(), (0.5f + g * 0.4f) * fade);
        }
    }

    /** BOSS: a falling pillar of light (verdict). */
    private static void bossVerdict(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // The pillar top drops from 7 blocks to 2.8 as g goes from 0 to 1, while its width shrinks
        // to 60%.
        Vec3 top = new Vec3(at.x, at.y + 7.0 * (1f - g * 0.6f), at.z);
        FxGeometry.segment(b, cam, L, U, new Vec3(at.x, at.y + 0.2, at.z), top, 0.5f * (1f - g * 0.4f), s.core(), (1f - g * 0.5f) * fade);
        FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, 0.5f + g * 4.5f, 0.3f, s.glow(), (0.85f - g * 0.6f) * fade, 32);
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 0.6, at.z, 1.4f * g, 0.4f, 4, 0xFFFFFF, s.core(), (1f - g) * fade, 0.78f);
    }

    /** BOSS: a widening arc of light sweeping ahead. */
    private static void bossGavelArc(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        float yr = (float) Math.toRadians(yaw);
        // Two stacked arcs whose left edge moves from -0.9 toward -0.5 as g grows, so the sweep
        // narrows on one side while the radius widens from 2.5 to 8.
        FxGeometry.arc(b, cam, at.x, at.y + 1.2, at.z, yr, -0.9f + g * 0.4f, 0.9f,
                2.5f + g * 5.5f, 0.6f, 0xFFFFFF, (0.9f - g * 0.6f) * fade, 24);
        FxGeometry.arc(b, cam, at.x, at.y + 1.15, at.z, yr, -0.85f + g * 0.4f, 0.85f,
                2.3f + g * 5.0f, 0.4f, s.glow(), (0.7f - g * 0.5f) * fade, 22);
    }

    /** BOSS: rising judgement rings under a spinning star burst (tribunal). */
    private static void bossTribunal(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float sc, float p, float fade, float age) {
        for (int i = 0; i < 4; i++) {
            // Four rings spaced a quarter cycle apart rise 5.5 blocks, shrinking to half radius
            // and fading as they climb.
            float t = (age * 0.03f + i / 4f) % 1f;
            FxGeometry.ring(b, cam, at.x, at.y + 0.5 + t * 5.5, at.z, 3.4f * (1f - t * 0.5f), 0.16f, s.glow(), (0.6f - t * 0.45f) * fade, 34);
        }
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 6.2, at.z, 1.2f, 0.4f, 4, s.core(), 0xFFFFFF, 0.85f * fade, age * 0.04f);
    }

    /** BOSS: a heavy shockwave landing impact. */
    private static void bossLandImpact(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // Impact radius grows from 0.6 to 3.0; the spurs sit at 70% of that radius and shrink to
        // zero height as g reaches 1.
        float r = 0.6f + 2.4f * g;
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, r, 0.5f, s.accent(), fade, 28);
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, r * 0.6f, 0.35f, s.core(), fade, 24);
        int spurs = 7;
        for (int i = 0; i < spurs; i++) {
            double a = (Math.PI * 2 / spurs) * i;
            double sx = at.x + Math.cos(a) * r * 0.7, sz = at.z + Math.sin(a) * r * 0.7;
            FxGeometry.spike(b, cam, L, U, new Vec3(sx, at.y, sz),
                    new Vec3(sx, at.y + 1.2f * (1f - g), sz), 0.25f, s.core(), s.accent(), fade);
        }
        FxGeometry.flameTongue(b, cam, L, U, at.x, at.y, at.z, 2.4f * (1f - g * 0.5f), 0.7f, s.core(), s.accent(), fade, age);
    }

    // ============================================================
    //  BOSS — fire
    // ============================================================

    /** BOSS: a wide wave of magma across the floor. */
    private static void bossMagmaWave(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        // sc scales the wave: at sc = 0 the radius is halved, and at sc = 6.25 it is unchanged.
        float r = (1.5f + 5.5f * g) * (0.5f + 0.08f * sc);
        float yr = (float) Math.toRadians(yaw);
        FxGeometry.arc(b, cam, at.x, at.y + 0.6, at.z, yr, -1.2f, 1.2f, r, 1.8f, s.glow(), fade * 0.5f, 26);
        FxGeometry.arc(b, cam, at.x, at.y + 0.5, at.z, yr, -1.0f, 1.0f, r * 0.9f, 1.1f, s.core(), fade, 22);
        int tongues = 9;
        for (int i = 0; i < tongues; i++) {
            // Nine tongues span yaw ±1 radian in equal steps; the divisor tongues - 1 puts the
            // first and last exactly on the edges.
            float a = yr + (-1f + 2f * i / (tongues - 1));
            double tx = at.x - Math.sin(a) * r, tz = at.z + Math.cos(a) * r;
            // i * 1.3 offsets each tongue's age so their flicker does not run in step.
            FxGeometry.flameTongue(b, cam, L, U, tx, at.y, tz, 1.6f + 1.2f * g, 0.5f, s.core(), s.accent(), fade, age + i * 1.3f);
        }
        // The floor ring fades to nothing as the wave finishes.
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, r, 0.5f, s.accent(), fade * (1f - g), 32);
    }

    /** BOSS: a meteor gathers, rising above the boss. */
    private static void bossMeteorGather(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // The meteor climbs from 3 to 9 blocks above the boss, and the feeding strands always end
        // at its centre.
        double sky = at.y + 3.0 + 6.0 * g;
        // Growing meteor overhead.
        FxGeometry.spark(b, cam, L, U, at.x, sky, at.z, 1.2f + 1.5f * g, s.core(), s.glow(), fade);
        FxGeometry.starBurst(b, cam, L, U, at.x, sky, at.z, 2.5f + 1.5f * g, 0.8f, 8, s.accent(), s.core(), fade, age * 0.05f);
        // Rotating strands feeding the meteor from the ground.
        int strands = 6;
        for (int i = 0; i < strands; i++) {
            double a = (Math.PI * 2 / strands) * i + age * 0.06;
            Vec3 from = new Vec3(at.x + Math.cos(a) * 1.5, at.y + 0.5, at.z + Math.sin(a) * 1.5);
            FxGeometry.segment(b, cam, L, U, from, new Vec3(at.x, sky, at.z), 0.18f, s.glow(), fade * 0.6f);
        }
    }

    /** BOSS: a line of fire running ahead. */
    private static void bossCinderRush(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float yr = (float) Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
        int steps = 8;
        for (int i = 0; i < steps; i++) {
            // t runs 0..7/8, never reaching 1, so even the farthest flame keeps 1/8 of the alpha;
            // the line runs 0.5 to 4.875 blocks ahead.
            float t = (float) i / steps;
            Vec3 pt = new Vec3(at.x + fwd.x * (0.5 + t * 5.0), at.y + 0.6, at.z + fwd.z * (0.5 + t * 5.0));
            // The flame is drawn at ground level (0.6 below the spark) so it rises under the
            // spark.
            FxGeometry.flameTongue(b, cam, L, U, pt.x, pt.y - 0.6, pt.z, 1.4f * (1f - t * 0.6f), 0.4f, s.core(), s.accent(), fade * (1 - t), age + i);
            FxGeometry.spark(b, cam, L, U, pt.x, pt.y, pt.z, 0.5f * (1f - t * 0.5f), s.core(), s.glow(), fade * (1 - t));
        }
    }

    /** BOSS: a wall of flame held around the body. */
    private static void bossForgeGuard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // The guard radius grows with sc and breathes ±0.2 over time.
        float r = 1.6f + 0.06f * sc + 0.2f * (float) Math.sin(age * 0.2f);
        int tongues = 14;
        for (int i = 0; i < tongues; i++) {
            double a = (Math.PI * 2 / tongues) * i + age * 0.03;
            double tx = at.x + Math.cos(a) * r, tz = at.z + Math.sin(a) * r;
            FxGeometry.flameTongue(b, cam, L, U, tx, at.y, tz, 1.8f, 0.4f, s.core(), s.accent(), fade, age + i * 2f);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, r, 0.4f, s.glow(), fade, 32);
        FxGeometry.ring(b, cam, at.x, at.y + 1.6, at.z, r * 0.7f, 0.3f, s.accent(), fade * 0.6f, 28);
    }

    /** BOSS: a precursor rumble before a ground detonation (windup). */
    private static void bossEruptionWindup(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                           Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 2.5, at.z, 1.0f + 1.4f * g, s.core(), s.glow(), fade);
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, 1.5f + 3.0f * g, 0.4f, s.accent(), fade * (1f - g), 28);
    }

    /** BOSS: embers spiralling into a flaring core. */
    private static void bossResurgence(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.4, at.z, 1.2f + 1.0f * g, s.core(), s.glow(), fade);
        int embers = 10;
        for (int i = 0; i < embers; i++) {
            // Embers spiral in from a radius of 4 while rising 1 block, brightening as they reach
            // the core; the i / embers phase keeps them evenly staggered.
            float t = (age * 0.05f + (float) i / embers) % 1f;
            // The 2.4-radian step between embers spreads successive ones around the circle rather
            // than bunching them.
            double a = i * 2.4 + age * 0.1;
            double rr = 4.0 * (1f - t);
            Vec3 e = new Vec3(at.x + Math.cos(a) * rr, at.y + 0.5 + t * 1.0, at.z + Math.sin(a) * rr);
            FxGeometry.spark(b, cam, L, U, e.x, e.y, e.z, 0.35f, s.accent(), s.core(), fade * (0.4f + 0.6f * t));
        }
    }

    /** Routes a fired per-ability key to its bespoke effect. Returns false when
     *  no effect matches the key. */
    private static boolean perAbility(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L,
                                      Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        if (perAbilityA(key, s, b, cam, L, U, at, yaw, sc, p, fade, age)) return true;
        return perAbilityB(key, s, b, cam, L, U, at, yaw, sc, p, fade, age);
    }

    private static boolean perAbilityA(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L,
                                      Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Keys are matched exactly and are case-sensitive; an unknown key falls through to default
        // and returns false. A null key throws NullPointerException from the string switch.
        switch (key) {
            // --- Fire ---
            case "fire.cinder_jab": fireJab(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "fire.flame_burst": fireErupt(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "fire.heat_shroud": heatShroud(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "fire.blazing_dash": blazingDash(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "fire.eternal_pyre": eternalPyre(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Water ---
            case "water.tidal_blessing": tidalBlessingFx(s, b, cam, L, U, at, p, fade, age); return true;
            case "water.oceans_embrace": oceansEmbraceFx(s, b, cam, L, U, at, p, fade, age); return true;
            // --- Bug ---
            case "bug.royal_jelly": royalJellyFx(s, b, cam, L, U, at, p, fade, age); return true;
            // --- Electric ---
            case "electric.energize": energizeFx(s, b, cam, L, U, at, p, fade, age); return true;
            // --- Fire / Grass / Poison / Fairy / Psychic ---
            case "fire.warmth": warmthFx(s, b, cam, L, U, at, p, fade, age); return true;
            case "grass.regrowth": regrowthFx(s, b, cam, L, U, at, p, fade, age); return true;
            case "poison.antidote": antidoteFx(s, b, cam, L, U, at, p, fade, age); return true;
            case "fairy.fae_blessing": faeBlessingRingFx(s, b, cam, L, U, at, p, fade, age); return true;
            case "psychic.empathic_bond": empathicBondRingFx(s, b, cam, L, U, at, p, fade, age); return true;
            // --- Water ---
            case "water.tide_lash": waterLash(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "water.tsunami": tsunami(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Electric ---
            case "electric.spark_bolt": sparkBolt(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.volt_lash": voltLash(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.arc_surge": arcSurge(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.capacitor_shell": capacitorShell(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.lightning_step": lightningStep(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.chain_reaction": chainReaction(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.gigavolt_lance": gigavoltLance(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Electric (Tesla) ---
            case "electric.tesla_overdrive": teslaIgnite(s, b, cam, L, U, at, sc, p, fade, age); return true;
            case "electric.tesla_arc": teslaArc(s, b, cam, L, U, at, sc, p, fade, age); return true;
            // --- Ice ---
            case "ice.frost_jab": frostJab(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "ice.ice_shard": iceShardFx(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "ice.crystal_slide": crystalSlide(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Grass ---
            case "grass.vine_surge": vineSurge(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Poison ---
            case "poison.venom_strike": venomStrike(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "poison.pestilent_lunge": pestilentLunge(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "poison.venom_overload": venomOverload(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Fighting ---
            case "fighting.slip_step": slipStep(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // A false result means no bespoke effect applies to this key.
            default: return false;
        }
    }

}
