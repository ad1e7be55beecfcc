package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Static aura builders. Every builder multiplies its offsets, radii and widths by sc, so one shape
 * scales with the target. It multiplies alpha by fade, so fade 0 hides the shape while the
 * geometry calls still run.
 */
final class FxAbilities {

    // ======================= Boss decree halo =======================

    /**
     * A halo descends onto the player: two rings sink from high above and widen, a star
     * burst hangs over the head, and in the last stretch light columns rise around the
     * halo's edge while a ground ring spreads outward. {@code p} runs 0 to 1 across the arc.
     */
    private static void bossDecreeHalo(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float appear = ease(p);
        // The halo sinks from high above and widens as it comes down.
        double crownY = at.y + (7.0 - appear * 6.6) * sc;
        float crownR = (2.5f + appear * 3.5f) * sc;
        FxGeometry.ring(b, cam, at.x, crownY, at.z, crownR, 0.55f * sc, s.core(), 0.85f * fade, 40);
        FxGeometry.ring(b, cam, at.x, crownY + 0.4 * sc, at.z, crownR * 0.75f, 0.3f * sc,
                s.glow(), 0.55f * fade, 32);
        // A star burst hovering above the head.
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 3.2 * sc, at.z, 1.6f * sc, 0.5f * sc, 5,
                s.accent(), s.core(), 0.9f * fade, age * 0.15f);
        // Landing: light columns around the edge and a spreading ground ring.
        if (p > 0.7f) {
            // The landing stage only runs for p above 0.7, and burst rescales that last 30% to
            // 0..1. For example, p = 0.85 gives burst = 0.5. The columns fade to zero alpha at p =
            // 1, and the ground ring keeps 60% of its alpha.
            float burst = (p - 0.7f) / 0.3f;
            for (int i = 0; i < 8; i++) {
                // Eight columns are spaced π/4 apart, with a 0.2 rad offset. They sit on crownR,
                // so at landing they stand on the halo's edge, 6 * sc from the center when appear
                // = 1.
                double a = i * (float) Math.PI / 4f + 0.2;
                double ax = at.x + Math.cos(a) * crownR;
                double az = at.z + Math.sin(a) * crownR;
                FxGeometry.segment(b, cam, L, U,
                        new Vec3(ax, at.y, az), new Vec3(ax, at.y + burst * 3.0 * sc, az),
                        0.22f * sc, s.glow(), (1f - burst) * 0.8f * fade);
            }
            FxGeometry.ring(b, cam, at.x, at.y + 0.12, at.z, crownR + burst * 1.5f * sc,
                    0.5f * sc, s.accent(), (1f - burst * 0.4f) * 0.9f * fade, 44);
        }
    }

    // ======================= Move auras =======================

    /**
     * Resolve {@code moveId} to its aura and draw it. Returns true if a match was found,
     * false for an unknown id (nothing is drawn then).
     */
    private static boolean auraMove(String moveId, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float yaw, float sc, float p, float fade, float age) {
        // Several ids share one builder. A hold id draws the same aura as its cast id, and the
        // ghost anchor snap, the dark matter end flash and the shadowstep all draw auraBlink.
        // "bug.aura_thump" and "steel.aura_metalsense" both draw auraMetalSense. A new id must be
        // added as a case here, or the default returns false and nothing is drawn.
        switch (moveId) {
            // --- Fighting ---
            case "fighting.aura_superjump" -> auraLaunch(s, b, cam, L, U, at, sc, p, fade, age);
            case "fighting.aura_kickdash" -> auraKickDash(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.aura_doublejump" -> auraDoubleJump(s, b, cam, L, U, at, sc, p, fade, age);
            case "fighting.aura_wallkick" -> auraWallKick(s, b, cam, L, U, at, sc, p, fade, age);
            case "fighting.aura_slamdive" -> auraSlamDive(s, b, cam, L, U, at, sc, p, fade, age);
            case "fighting.aura_groundslam" -> auraGroundSlam(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Dark (hold phases share the cast aura, the end flash reuses the blink) ---
            case "dark.aura_shadowstep" -> auraBlink(s, b, cam, L, U, at, sc, p, fade, age);
            case "dark.aura_darkmatter", "dark.aura_darkmatterhold" ->
                    auraDarkMatter(s, b, cam, L, U, at, sc, p, fade, age);
            case "dark.aura_darkmatterend" -> auraBlink(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Ghost ---
            case "ghost.aura_anchorset" -> auraAnchorSet(s, b, cam, L, U, at, sc, p, fade, age);
            case "ghost.aura_phase" -> auraPhase(s, b, cam, L, U, at, sc, p, fade, age);
            case "ghost.aura_anchorsnap" -> auraBlink(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Dragon ---
            case "dragon.aura_dragonrush" -> auraDragonRush(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.aura_outrage", "dragon.aura_outragehold" ->
                    auraOutrage(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Water ---
            case "water.aura_aquajet" -> auraAquaJet(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            // --- Electric ---
            case "electric.aura_surge" -> auraSurge(s, b, cam, L, U, at, sc, p, fade, age);
            case "electric.aura_dynamo" -> auraDynamo(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Fairy ---
            case "fairy.aura_wish" -> auraWish(s, b, cam, L, U, at, sc, p, fade, age);
            // The 2f and 10f passed into the wish hold and wish grant builders are the only
            // difference between the single and group variants.
            case "fairy.aura_wishhold" -> auraWishHold(s, b, cam, L, U, at, 2f, sc, p, fade, age);
            case "fairy.aura_wishholdgroup" -> auraWishHold(s, b, cam, L, U, at, 10f, sc, p, fade, age);
            case "fairy.aura_wishgrant" -> auraWishGrant(s, b, cam, L, U, at, 2f, sc, p, fade, age);
            case "fairy.aura_wishgrantgroup" -> auraWishGrant(s, b, cam, L, U, at, 10f, sc, p, fade, age);
            // --- Bug ---
            case "bug.aura_spiderclimb" -> auraSpiderClimb(s, b, cam, L, U, at, sc, p, fade, age);
            case "bug.aura_quiverdance", "bug.aura_quiverdancehold" -> auraQuiverDance(s, b, cam, L, U, at, sc, p, fade, age);
            case "bug.aura_thump" -> auraMetalSense(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Fire ---
            case "fire.aura_ignition" -> auraIgnition(s, b, cam, L, U, at, sc, p, fade, age);
            case "fire.aura_ignitiontrail" -> auraIgnitionTrail(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Flying ---
            case "flying.aura_featherfall" -> auraFeatherFall(s, b, cam, L, U, at, sc, p, fade, age);
            case "flying.aura_glide", "flying.aura_glidehold" -> auraGlide(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.aura_hover", "flying.aura_hoverhold" -> auraHover(s, b, cam, L, U, at, sc, p, fade, age);
            case "flying.aura_airdash", "flying.aura_airdashhold" -> auraAirDash(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            // --- Grass ---
            case "grass.aura_sweetscent" -> auraSweetScent(s, b, cam, L, U, at, sc, p, fade, age);
            case "grass.aura_overgrowth" -> auraOvergrowth(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Ground ---
            case "ground.aura_dig" -> auraDig(s, b, cam, L, U, at, sc, p, fade, age);
            case "ground.aura_earthquake", "ground.aura_earthquakehold" -> auraEarthquake(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Ice ---
            case "ice.aura_icesculpt" -> auraIceSculpt(s, b, cam, L, U, at, sc, p, fade, age);
            case "ice.aura_icebridge" -> auraIceBridge(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            // --- Normal ---
            case "normal.aura_extremespeed" -> auraExtremeSpeed(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "normal.aura_metronome" -> auraMetronome(s, b, cam, L, U, at, sc, p, fade, age);
            case "normal.aura_metronomejackpot" -> auraJackpot(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Poison ---
            case "poison.aura_rottouch" -> auraRotTouch(s, b, cam, L, U, at, sc, p, fade, age);
            case "poison.aura_campmaster" -> auraCampMaster(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Psychic ---
            case "psychic.aura_teleport" -> auraTeleportFold(s, b, cam, L, U, at, sc, p, fade, age);
            case "psychic.aura_clairvoyance" -> auraClairvoyance(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Rock ---
            case "rock.aura_stonepath" -> auraStonePath(s, b, cam, L, U, at, sc, p, fade, age);
            case "rock.aura_pillar" -> auraPillarErupt(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Steel ---
            case "steel.aura_metalsense" -> auraMetalSense(s, b, cam, L, U, at, sc, p, fade, age);
            case "steel.aura_magnetrise", "steel.aura_magnetrisehold" -> auraMagnetRise(s, b, cam, L, U, at, sc, p, fade, age);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Launch (fighting.aura_superjump): rings lift off the ground and shrink, a circle of
     * light streaks rises around the body, and a spark glows at the feet, all dimming as
     * {@code p} runs 0 to 1.
     */
    private static void auraLaunch(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float chargeQ = ease(p);
        for (int i = 0; i < 3; i++) {
            // Each higher ring index lifts further, 1.2 + 1.1 * i times sc at full charge, and
            // starts smaller. At chargeQ = 1, ring 2's radius is (1.3 - 0.7 - 0.3) * sc = 0.3 *
            // sc, which is still positive.
            float rise = chargeQ * (1.2f + i * 1.1f) * sc;
            FxGeometry.ring(b, cam, at.x, at.y + 0.08 + rise, at.z,
                    (1.3f - chargeQ * 0.7f - i * 0.15f) * sc, 0.22f * sc,
                    i == 0 ? s.core() : s.glow(), (0.9f - i * 0.22f) * (1f - chargeQ * 0.5f) * fade, 36);
        }
        for (int i = 0; i < 6; i++) {
            // Six streaks are spaced π/3 apart on a 0.55 * sc circle. Their base rises 0.8 * sc
            // with the charge, and their length grows from 1.6 to 3.0 times sc.
            double a = i * (Math.PI / 3) + 0.3;
            double r = 0.55 * sc;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y + chargeQ * 0.8 * sc, at.z + Math.sin(a) * r);
            FxGeometry.segment(b, cam, L, U, base, base.add(0, (1.6 + chargeQ * 1.4) * sc, 0),
                    0.09f * sc, s.accent(), (0.75f - chargeQ * 0.4f) * fade);
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 0.25 * sc, at.z, (0.26f - chargeQ * 0.1f) * sc, s.core(), s.glow(), (1f - chargeQ * 0.5f) * fade);
    }

    /**
     * Kick Dash (fighting.aura_kickdash): a shockwave arc sweeps in front of the player, a
     * wake trails behind, and a spark rides ahead along the dash direction.
     */
    private static void auraKickDash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The forward unit vector for a yaw in radians is (-sin, cos). For example, yaw 0 points
        // along +z. The arc, the wake and the spark all use this one direction, so they stay
        // aligned.
        double sx = -Math.sin(yaw), sz = Math.cos(yaw); // forward from the body yaw
        float ease = ease(p);
        double ky = at.y + 0.9 * sc;
        // shockwave arc that narrows, grows and rushes ahead
        FxGeometry.arc(b, cam, at.x + sx * 0.8 * sc, ky, at.z + sz * 0.8 * sc, yaw,
                -1.1f + ease * 0.5f, 1.1f - ease * 0.5f, (0.9f + ease * 0.9f) * sc, 0.5f * sc,
                s.core(), 0.95f * fade, 14);
        // wake/afterimage trail behind the dash
        for (int i = 1; i <= 4; i++) {
            // A negative d puts each wake segment behind the body, 0.55 * sc further back per
            // step. Each segment points forward by 0.4 * sc, so the gaps stay between the dashes.
            // Alpha falls from 0.57 to 0.18 over i = 1..4.
            double d = -i * 0.55 * sc;
            Vec3 a0 = new Vec3(at.x + sx * d, ky - 0.45 * sc, at.z + sz * d);
            FxGeometry.segment(b, cam, L, U, a0, a0.add(sx * 0.4 * sc, 0.05 * sc, sz * 0.4 * sc),
                    0.11f * sc, s.glow(), (0.7f - i * 0.13f) * fade);
        }
        FxGeometry.spark(b, cam, L, U, at.x + sx * (0.8 + ease * 0.8) * sc, ky,
                at.z + sz * (0.8 + ease * 0.8) * sc, 0.3f * sc, s.accent(), s.glow(), 0.85f * fade);
    }

    /**
     * Double Jump (fighting.aura_doublejump): a spinning glyph and a ring flare below the feet
     * and drop away as the player jumps again, with spikes splaying outward and down.
     */
    private static void auraDoubleJump(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float rise = ease(p);
        // As rise goes from 0 to 1, the pop sinks from 0.15 * sc to 1.05 * sc below the feet. The
        // glyph, the ring and the spike bases all share py, so they drop together.
        double py = at.y - 0.15 * sc - rise * 0.9 * sc;             // the pop sinks below the feet
        // a 6-point glyph flaring under the feet
        FxGeometry.glyph(b, cam, at.x, py, at.z, (0.9f + rise * 0.5f) * sc, 6,
                0.22f * sc, age * 0.2, s.core(), (0.95f - rise * 0.55f) * fade, false);
        // the ring pops wide and fades
        FxGeometry.ring(b, cam, at.x, py, at.z, (0.4f + rise * 1.4f) * sc, 0.16f * sc,
                s.glow(), (0.8f - rise * 0.6f) * fade, 30);
        // spikes splaying outward and downward from the push-off
        for (int i = 0; i < 4; i++) {
            double a = i * (Math.PI / 2) + 0.7;
            Vec3 base = new Vec3(at.x + Math.cos(a) * 0.7 * sc, py, at.z + Math.sin(a) * 0.7 * sc);
            FxGeometry.spike(b, cam, L, U, base,
                    base.add(Math.cos(a) * 0.45 * sc, -0.35 * sc, Math.sin(a) * 0.45 * sc),
                    0.09f * sc, s.accent(), s.glow(), (0.8f - rise * 0.5f) * fade);
        }
    }

    /**
     * Wall Kick (fighting.aura_wallkick): a quick 4-point star pops at the kick point, a small
     * ring blooms and sparks orbit outward, the burst fading as the kick resolves.
     */
    private static void auraWallKick(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float pop = ease(p);
        double cy = at.y + 0.8 * sc;
        // 4-point star pop at the kick point
        FxGeometry.starBurst(b, cam, L, U, at.x, cy, at.z, (0.7f + pop * 0.8f) * sc,
                0.22f * sc, 4, s.core(), s.glow(), (1f - pop * 0.55f) * fade, age * 0.35f);
        // a small ring blooming outward
        FxGeometry.ring(b, cam, at.x, at.y + 0.4 * sc, at.z, (0.3f + pop * 1.1f) * sc,
                0.14f * sc, s.accent(), (0.75f - pop * 0.5f) * fade, 28);
        // sparks kicking off around the point
        for (int i = 0; i < 5; i++) {
            // The spacing 1.26 rad is close to 2π/5, so the five sparks spread roughly evenly
            // around the point. The a * 1.3 term gives each spark its own vertical bob.
            double a = age * 0.4 + i * 1.26;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * (0.3 + pop * 0.9) * sc,
                    cy + Math.sin(a * 1.3) * 0.4 * sc,
                    at.z + Math.sin(a) * (0.3 + pop * 0.9) * sc, 0.12f * sc, s.glow(), s.accent(), (0.8f - pop * 0.5f) * fade);
        }
    }

    /**
     * Slam Dive (fighting.aura_slamdive): spikes point down from above the player, a ring
     * overhead closes in, and a spark glows just under the feet. {@code p} 0 to 1 across the dive.
     */
    private static void auraSlamDive(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float q = ease(p);
        for (int i = 0; i < 3; i++) { // spikes pointing down
            double a = i * (Math.PI * 2 / 3) + age * 0.25;
            Vec3 base = new Vec3(at.x + Math.cos(a) * 0.35 * sc, at.y + 0.6 * sc, at.z + Math.sin(a) * 0.35 * sc);
            FxGeometry.spike(b, cam, L, U, base, base.add(0, -(0.9 + q * 0.7) * sc, 0),
                    0.14f * sc, s.core(), s.accent(), 0.9f * fade);
        }
        // The overhead ring shrinks from 1.5 to 0.5 times sc. Its radius stays positive for every
        // q in 0..1.
        FxGeometry.ring(b, cam, at.x, at.y + 1.6 * sc, at.z, (1.5f - q * 1.0f) * sc, 0.2f * sc,
                s.glow(), 0.8f * fade, 32); // ring overhead shrinking in
        FxGeometry.spark(b, cam, L, U, at.x, at.y - 0.1 * sc, at.z, (0.18f + q * 0.1f) * sc,
                s.accent(), s.glow(), 0.9f * fade);
    }

    /**
     * Ground Slam (fighting.aura_groundslam): a shockwave erupts from under the player: concentric
     * rings expand and fade, lightning bolts fork outward, and sparks kick up in a ring.
     * {@code p} 0 to 1 across the slam.
     */
    private static void auraGroundSlam(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float q = ease(p);
        // The fixed seed, offset by i * 17 per bolt, keeps each bolt's jagged shape the same from
        // frame to frame instead of flickering.
        long seed = 7643L;
        // expanding shockwave ring(s)
        for (int i = 0; i < 3; i++) {
            // Outer rings expand faster. At q = 1 the radii are 2.6, 4.1 and 5.6 times sc. The
            // small height step, 0.05 per ring, separates the overlapping ring quads.
            float r = (0.4f + q * (2.2f + i * 1.5f)) * sc;
            FxGeometry.ring(b, cam, at.x, at.y + 0.06 + i * 0.05, at.z, r, (0.34f - i * 0.08f) * sc,
                    i == 0 ? s.core() : s.glow(), (0.95f - i * 0.25f) * (1f - q * 0.55f) * fade, 44);
        }
        // lightning bolts fanning outward
        for (int i = 0; i < 8; i++) {
            double a = i * (Math.PI / 4) + 0.15;
            Vec3 from = new Vec3(at.x, at.y + 0.1, at.z);
            Vec3 to = new Vec3(at.x + Math.cos(a) * q * 3.4 * sc, at.y + 0.1, at.z + Math.sin(a) * q * 3.4 * sc);
            FxGeometry.bolt(b, cam, L, U, from, to, seed + i * 17, 0.07f * sc, s.accent(), (0.85f - q * 0.4f) * fade, 5);
        }
        // kicked-up sparks
        for (int i = 0; i < 7; i++) {
            double a = i * 0.9 + 0.4;
            double r = (0.5 + q * 1.6) * sc;
            // The spark height drops by 0.3 in a cycle of three (i % 3). So at q = 1 the sparks
            // reach 1.2, 0.9 or 0.6 times sc.
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + q * (1.2 - (i % 3) * 0.3) * sc,
                    at.z + Math.sin(a) * r, 0.13f * sc, s.glow(), s.accent(), (0.85f - q * 0.5f) * fade);
        }
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 0.5 * sc, at.z, (0.9f + q * 0.7f) * sc,
                0.3f * sc, 4, s.core(), s.glow(), (1f - q * 0.6f) * fade, 0.4f);
    }

    /**
     * Blink (dark.aura_shadowstep, also the dark matter end flash and the ghost anchor snap):
     * a shrinking ring and glyph, tendrils curling up around the body, and motes drawn inward.
     */
    private static void auraBlink(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float q = ease(p);
        double cy = at.y + 1.0 * sc;
        // shrinking ring and glyph
        FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, (1.9f - q * 1.6f) * sc, 0.2f * sc, s.glow(), 0.85f * fade, 36);
        FxGeometry.glyph(b, cam, at.x, cy, at.z, (1.4f - q * 1.1f) * sc, 5,
                0.14f * sc, -age * 0.45, s.accent(), 0.7f * fade, false);
        // tendrils curling up around the body
        for (int i = 0; i < 5; i++) {
            // The 1.26 rad spacing spreads the five tendrils roughly evenly. Odd-numbered tendrils
            // are 0.4 * sc taller, so the tips don't line up.
            double a = i * 1.26 + age * 0.3;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * 0.5 * sc, at.y + 0.1, at.z + Math.sin(a) * 0.5 * sc,
                    (1.5f + 0.4f * (i % 2)) * sc, 0.24f, age * 0.5f + i, 0.1f * sc, s.core(), s.accent(), (0.8f - q * 0.35f) * fade, 5);
        }
        // motes being drawn inward
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 - age * 0.55;
            // The motes' orbit radius shrinks from 1.5 to 0.3 times sc as q rises, which gives the
            // inward pull. The negative age term spins them against the tendrils.
            double r = (1.5 - q * 1.2) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, cy + Math.sin(a * 0.7) * 0.6 * sc,
                    at.z + Math.sin(a) * r, 0.12f * sc, s.accent(), s.glow(), 0.85f * fade);
        }
    }

    /**
     * Dark Matter (dark.aura_darkmatter and its hold phase): a dark orb forms above the player —
     * a near-black core with two rings, a glyph on the ground, two helices swirling around and
     * orbiting motes. It grows in over the first part of {@code p} (0..1) and pulses with {@code age}.
     */
    private static void auraDarkMatter(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // p * 2.5 reaches 1 at p = 0.4, and the min clamps it there. Every size, the helix alpha
        // and the mote alpha scale by grow, so at p = 0 the orb, rings, glyph, helices and motes
        // have zero size or alpha.
        float grow = ease(Math.min(1f, p * 2.5f));                   // fully grown at 40% of the arc
        float breathe = 0.5f + 0.5f * (float) Math.sin(age * 0.55);   // slow pulse
        double cy = at.y + 1.3 * sc;                                  // orb height

        // the core: near-black sparks with two rings around them
        FxGeometry.spark(b, cam, L, U, at.x, cy, at.z, 0.16f * grow * sc, 0xFF06030C, 0xFF1A0A22, 0.95f * fade);
        FxGeometry.spark(b, cam, L, U, at.x, cy + 0.06 * sc, at.z, 0.10f * grow * sc, 0xFF000000, 0xFF06030C, 0.95f * fade);
        // The inner and outer rings breathe in opposite directions. At breathe = 1 the inner
        // radius is 0.32 and the outer radius is 0.76 times grow * sc.
        FxGeometry.ring(b, cam, at.x, cy, at.z, (0.42f - breathe * 0.10f) * grow * sc, 0.06f * sc,
                s.core(), 0.9f * fade, 20);
        FxGeometry.ring(b, cam, at.x, cy + 0.05 * sc, at.z, (0.62f + breathe * 0.14f) * grow * sc, 0.05f * sc,
                s.accent(), (0.4f + breathe * 0.3f) * fade, 24);
        // a glyph on the ground
        FxGeometry.glyph(b, cam, at.x, at.y + 0.1, at.z, (1.9f + breathe * 0.3f) * grow * sc, 6,
                0.20f * sc, age * 0.22, s.accent(), 0.8f * fade, true);
        // two helices, half a turn apart
        for (int i = 0; i < 2; i++) {
            // A phase of i * π puts the two helices half a turn apart. grow is passed last as well
            // as into alpha, so the helices lengthen as the orb forms.
            FxGeometry.spiral(b, cam, at.x, at.y + 0.05, at.z, 1.5f * sc, 2.6f * sc, 1.6f,
                    (float) (age * 0.3 + i * Math.PI), 0.16f * sc, s.glow(), 0.65f * grow * fade, 26, grow);
        }
        // motes orbiting the orb
        for (int i = 0; i < 4; i++) {
            double a = age * 0.4 + i * (Math.PI / 2);
            // Each mote's orbit radius wobbles ±0.25 * sc, using its own phase i, so the four
            // motes don't move in lockstep.
            double rr = (1.6 + 0.25 * Math.sin(age * 0.5 + i)) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * rr,
                    cy + Math.sin(a * 0.9 + i) * 0.7 * sc, at.z + Math.sin(a) * rr,
                    0.14f * sc, s.core(), s.accent(), 0.85f * grow * fade);
        }
    }

}
