package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Per-ability signature effects and generic Pokémon move effects.
 */
final class FxAbilities {

    // === Per-ability effects ===

    private static boolean perAbilityB(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float a) {
        // Returns true when the key names a known ability effect and it was drawn; false means the
        // key is unknown and nothing was emitted.
        switch (key) {
            case "dragon.breath_lash": breathLash(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "dragon.rampage": rampage(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "dragon.wing_rush": wingRush(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "flying.wing_slash": wingSlash(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flying.gust_shot": gustShot(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flying.cyclone_uppercut": cycloneUppercut(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flying.feather_guard": featherGuard(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flying.swoop": swoop(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flying.wind_walker": windWalker(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "ground.stone_fist": stoneFist(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "ground.burrow_dash": burrowDash(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "rock.stone_jab": stoneJab(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "rock.bulwark_stance": bulwarkStance(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "rock.mountain_heart": mountainHeart(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "steel.iron_strike": ironStrike(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "steel.rivet_shot": rivetShot(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "steel.polished_guard": polishedGuard(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "steel.piston_lunge": pistonLunge(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "steel.perfect_alloy": perfectAlloy(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "dark.shadow_slash": shadowSlash(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "dark.veil_of_night": veilOfNight(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "dark.shadowstep": shadowstep(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "dark.midnight_reign": midnightReign(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "psychic.transcendence": transcendence(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "fairy.glitter_strike": glitterStrike(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "fairy.flutter_dance": flutterDance(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "fairy.loves_ruin": lovesRuin(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "bug.mandible_bite": mandibleBite(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "bug.skitter": skitter(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "bug.hive_ascendant": hiveAscendant(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "normal.swift_throw": swiftThrow(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "normal.quickstep": quickstep(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "normal.flurry": flurry(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
        }
        // Unknown keys fall through here without drawing anything.
        return false;
    }

    // === Pokémon-style move effects ===

    private static boolean pokemonMove(String verb, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float a) {
        // Returns false for an unknown verb; several anomalous verbs accept both a short and a
        // long alias for the same effect.
        switch (verb) {
            case "bite": pkBite(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volley": pkVolley(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "burst": pkBurst(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "stance": pkStance(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flurry": pkFlurry(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "pulse": pkPulse(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "pounce": pkPounce(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "bellow": pkBellow(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "beam": pkBeam(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "rampage": pkRampage(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "warden": pkWarden(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "predation": pkPredation(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            // Both aliases share the same case so either spelling renders the same effect.
            case "anom_strike": case "anomalous_basic": pkAnomalousBasic(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_bloom": case "anomalous_core": pkAnomalousCore(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_dome": case "anomalous_defensive": pkAnomalousDefensive(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_motes": case "anomalous_healing": pkAnomalousHealing(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_cone": pkAnomCone(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_vortex": pkAnomVortex(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_chain": pkAnomChain(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_tether": pkAnomTether(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_dash": pkAnomDash(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_launch": pkAnomLaunch(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_drain": pkAnomDrain(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_teamward": pkAnomTeamward(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_suspend": pkAnomSuspend(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_wish": pkAnomWish(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anomalous": pkAnomalous(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volc_lob": pkVolcLob(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volc_front": pkVolcFront(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volc_glass": pkVolcGlass(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volc_vent": pkVolcVent(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volcanic": pkVolcanic(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "phant_shoulder": pkPhantShoulder(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "phant_possess": pkPhantPossess(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "phant_unfinished": pkPhantUnfinished(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "phant_remember": pkPhantRemember(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "phant_danse": pkPhantDanse(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
        }
        return false;
    }

    /** bite: twin crescent maw snapping shut, a flash at the closing center. */
    private static void pkBite(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                               Vec3 at, float yaw, float sc, float p, float fade, float a) {
        // Forward is (-sin yaw, cos yaw) and the lateral axis (cos yaw, sin yaw) is perpendicular
        // to it; the strike point sits 1.2*sc ahead of at.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        // Every move shapes its progress through ease(p); p is expected to run from 0 to 1.
        float g = ease(p);
        double y = at.y + 0.8 * sc;
        double px = at.x + fx * 1.2 * sc, pz = at.z + fz * 1.2 * sc;
        // Jaw gap closes as g goes 0 to 1 but never below 0.15*sc: spread is 0.75*sc at p=0 and
        // 0.15*sc at p=1, so the spikes never fully meet.
        double spread = (1 - g) * 0.6 * sc + 0.15 * sc;
        Vec3 center = new Vec3(px, y, pz);
        for (int side = 0; side < 2; side++) {
            double s2 = side == 0 ? 1 : -1;
            // The two tips are mirrored above and below the strike point by s2 and both converge
            // on the same center.
            Vec3 tip = new Vec3(px + lx * 0.35 * sc, y + s2 * (0.6 * sc + spread), pz + lz * 0.35 * sc);
            FxGeometry.spike(b, cam, R, U, tip, center, 0.14f * sc, s.core(), s.glow(), 0.85f * fade);
        }
        FxGeometry.spark(b, cam, R, U, px, y, pz, (0.15f + g * 0.15f) * sc, s.accent(), s.glow(), 0.7f * fade);
    }

    /** volley: a seed slug launching from the muzzle and streaking forward. */
    private static void pkVolley(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float t = ease(p);
        double y = at.y + 0.9 * sc;
        // Slug travels from 0.5*sc to 5.5*sc ahead and drops 0.3*sc over the flight, giving a
        // slight arc.
        double dist = (0.5 + t * 5.0) * sc;
        Vec3 slug = new Vec3(at.x + fx * dist, y - t * 0.3 * sc, at.z + fz * dist);
        FxGeometry.spark(b, cam, R, U, slug.x, slug.y, slug.z, 0.2f * sc, s.core(), s.accent(), 0.85f * fade);
        for (int i = 0; i < 3; i++) {
            // Phase is a modulo 1 of a*0.1 plus 0.3 per trail mote, so the three trail motes stay
            // spaced a third apart and wrap back to the slug instead of drifting off; at a=5 they
            // sit 0.5, 0.8 and 0.1 of 1.2*sc behind it.
            float back = (float) ((a * 0.1f + i * 0.3f) % 1f);
            FxGeometry.spark(b, cam, R, U,
                at.x + fx * (dist - back * 1.2 * sc), y, at.z + fz * (dist - back * 1.2 * sc),
                0.08f * sc, s.glow(), s.core(), (0.5f - back * 0.3f) * fade);
        }
    }

    /** burst: star of radiating spikes popping outward. */
    private static void pkBurst(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                Vec3 at, float yaw, float sc, float p, float fade, float a) {
        float g = ease(p);
        for (int i = 0; i < 8; i++) {
            double ang = i * (Math.PI / 4);
            // Eight spikes at 45-degree steps; reach and ring radius grow together so the star
            // tips stay near the ring edge.
            double reach = (0.4 + g * 2.2) * sc;
            Vec3 tip = new Vec3(at.x + Math.cos(ang) * reach, at.y + 0.3 * sc, at.z + Math.sin(ang) * reach);
            FxGeometry.spike(b, cam, R, U, tip,
                tip.add(Math.cos(ang) * 0.3 * sc, 0.3 * sc, Math.sin(ang) * 0.3 * sc),
                0.12f * sc, s.core(), s.glow(), (0.7f - g * 0.4f) * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.3 * sc, at.z, (0.4f + g * 2.4f) * sc, 0.2f * sc, s.accent(), (0.6f - g * 0.4f) * fade, 40);
    }

    /** stance: two rings and orbiting motes. */
    private static void pkStance(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 1.2 * sc, at.z, (0.9f + g * 0.3f) * sc, 0.12f * sc, s.glow(), (0.6f - g * 0.2f) * fade, 36);
        // The ground ring uses a fixed 0.05 lift, not scaled by sc, so it stays just above the
        // floor at any scale.
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, 0.9f * sc, 0.14f * sc, s.accent(), 0.5f * fade, 36);
        for (int i = 0; i < 6; i++) {
            // Six motes 60 degrees apart orbit with a, independent of p, so the orbit keeps
            // turning while the stance holds.
            double ang = a * 0.1 + i * (Math.PI / 3);
            FxGeometry.spark(b, cam, R, U, at.x + Math.cos(ang) * 0.9 * sc, at.y + 0.6 * sc, at.z + Math.sin(ang) * 0.9 * sc,
                0.1f * sc, s.glow(), s.core(), 0.5f * fade);
        }
    }

    /** flurry: three slices flashing around the strike point. */
    private static void pkFlurry(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double y = at.y + 0.8 * sc;
        double px = at.x + fx * 1.2 * sc, pz = at.z + fz * 1.2 * sc;
        for (int i = 0; i < 3; i++) {
            // Slice angles step by 2.1 radians, close to a third of a turn, and spin quickly with
            // a; each slice is drawn through the strike point in the plane of the lateral axis and
            // vertical.
            double ang = a * 0.6 + i * 2.1;
            double dx = Math.cos(ang) * 0.6 * sc, dy = Math.sin(ang) * 0.6 * sc;
            FxGeometry.segment(b, cam, R, U,
                new Vec3(px + lx * dx, y + dy, pz + lz * dx),
                new Vec3(px - lx * dx, y - dy, pz - lz * dx),
                0.06f * sc, s.core(), 0.7f * fade);
        }
    }

    /** pulse: an expanding ring and rising motes. */
    private static void pkPulse(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                Vec3 at, float yaw, float sc, float p, float fade, float a) {
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 0.5 * sc, at.z, (0.4f + g * 2.0f) * sc, 0.16f * sc, s.glow(), (0.6f - g * 0.4f) * fade, 36);
        for (int i = 0; i < 8; i++) {
            double ang = i * (Math.PI / 4);
            // Rise wraps through 0..1 on a and a per-mote phase, so motes loop upward forever and
            // fade as they climb; the result depends only on a, not on p.
            float rise = (float) ((a * 0.05f + i * 0.12f) % 1f);
            FxGeometry.spark(b, cam, R, U, at.x + Math.cos(ang) * (1.0 - rise * 0.5) * sc, at.y + 0.4 * sc + rise * 1.2 * sc,
                at.z + Math.sin(ang) * (1.0 - rise * 0.5) * sc, 0.1f * sc, s.core(), s.glow(), (0.6f - rise * 0.4f) * fade);
        }
    }

    /** pounce: committed leap along the strike line with a trailing segment. */
    private static void pkPounce(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        // The leap starts 1.0*sc behind at and the head travels to 2.0*sc ahead; sin(g*pi) peaks
        // 1.2*sc up at g=0.5 and lands back at the start height.
        Vec3 start = new Vec3(at.x - fx * 1.0 * sc, at.y + 0.5 * sc, at.z - fz * 1.0 * sc);
        Vec3 mid = new Vec3(at.x + fx * (g * 2.0) * sc, at.y + 0.5 * sc + Math.sin(g * Math.PI) * 1.2 * sc, at.z + fz * (g * 2.0) * sc);
        FxGeometry.segment(b, cam, R, U, start, mid, 0.08f * sc, s.glow(), 0.7f * fade);
        FxGeometry.spark(b, cam, R, U, mid.x, mid.y, mid.z, 0.2f * sc, s.core(), s.accent(), 0.8f * fade);
    }

    /** bellow: expanding sound rings travelling forward. */
    private static void pkBellow(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double y = at.y + 0.9 * sc;
        // Rings start from a point 0.5*sc ahead, the mouth, and travel up to 3.0*sc further out
        // while growing from 0.4*sc to 2.0*sc radius.
        double px = at.x + fx * 0.5 * sc, pz = at.z + fz * 0.5 * sc;
        for (int i = 0; i < 3; i++) {
            // Each ring is offset by a third of the cycle and wrapped with modulo 1, so one ring
            // is always restarting near the mouth while the others are further out; at g=0.8 the
            // offsets are 0.8, 0.13 and 0.46.
            float t = (g + i * 0.33f) % 1f;
            double reach = t * 3.0 * sc;
            FxGeometry.ring(b, cam, px + fx * reach, y, pz + fz * reach, (0.4f + t * 1.6f) * sc, 0.16f * sc, s.glow(), (0.8f - t * 0.7f) * fade, 28);
        }
        FxGeometry.spark(b, cam, R, U, px, y, pz, (0.25f + g * 0.2f) * sc, s.accent(), s.core(), 0.6f * fade);
    }

    /** beam: a hot core ray projecting forward with a bloom envelope. */
    private static void pkBeam(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                               Vec3 at, float yaw, float sc, float p, float fade, float a) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double y = at.y + 0.9 * sc;
        // Beam length grows from 2*sc to 8*sc as the move eases in.
        double reach = (2.0 + g * 6.0) * sc;
        Vec3 mouth = new Vec3(at.x, y, at.z);
        Vec3 tip = new Vec3(at.x + fx * reach, y, at.z + fz * reach);
        // The wide dim glow is drawn first and the thin bright core second along the same line, so
        // the core sits visibly inside the glow.
        FxGeometry.segment(b, cam, R, U, mouth, tip, 0.16f * sc, s.glow(), 0.5f * fade);
        FxGeometry.segment(b, cam, R, U, mouth, tip, 0.07f * sc, s.core(), 0.9f * fade);
        FxGeometry.spark(b, cam, R, U, tip.x, tip.y, tip.z, 0.35f * sc, s.accent(), s.glow(), 0.85f * fade);
    }

    /** rampage: an outward stomp ring with rising debris spikes. */
    private static void pkRampage(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float a) {
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.4f + g * 3.0f) * sc, 0.26f * sc, s.core(), (0.7f - g * 0.5f) * fade, 44);
        for (int i = 0; i < 10; i++) {
            // Ten spikes, 36 degrees apart, slowly rotating with a; the base circle grows from
            // 0.6*sc to 1.8*sc and spike height from 0.5*sc to 1.0*sc.
            double ang = i * (2 * Math.PI / 10) + a * 0.05;
            double rad = (0.6 + g * 1.2) * sc;
            Vec3 base = new Vec3(at.x + Math.cos(ang) * rad, at.y, at.z + Math.sin(ang) * rad);
            FxGeometry.spike(b, cam, R, U, base, base.add(0, (0.5 + g * 0.5) * sc, 0), 0.12f * sc, s.accent(), s.glow(), (0.7f - g * 0.4f) * fade);
        }
    }

    /** warden: an aura ring above plus a ground seal and rising glyph motes. */
    private static void pkWarden(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 1.6 * sc, at.z, (0.6f + g * 0.5f) * sc, 0.14f * sc, s.glow(), (0.7f - g * 0.3f) * fade, 36);
        // The ground seal expands from 0.5*sc to 3.0*sc while the upper aura ring at 1.6*sc only
        // grows by 0.5*sc.
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.5f + g * 2.5f) * sc, 0.18f * sc, s.accent(), (0.6f - g * 0.4f) * fade, 44);
        for (int i = 0; i < 12; i++) {
            double ang = a * 0.08 + i * (2 * Math.PI / 12);
            // Same looping rise as pulse, but 12 motes climb to 2.0*sc and pull in from 1.2*sc to
            // 0.8*sc as they rise.
            float rise = (float) ((a * 0.04f + i * 0.09f) % 1f);
            FxGeometry.spark(b, cam, R, U, at.x + Math.cos(ang) * (1.2 - rise * 0.4) * sc,
                at.y + 0.3 * sc + rise * 2.0 * sc, at.z + Math.sin(ang) * (1.2 - rise * 0.4) * sc,
                0.09f * sc, s.core(), s.glow(), (0.6f - rise * 0.4f) * fade);
        }
    }

}
