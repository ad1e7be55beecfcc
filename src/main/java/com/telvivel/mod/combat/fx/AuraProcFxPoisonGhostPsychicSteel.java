package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

/**
 * Proc aura effects: corrosion, cursed body, psywave and magnet pull, registered through
 * {@link AuraProcFx.Register}.
 *
 * <p>All geometry is laid out around {@code at} (the caster's feet) with +Y up; body sizes
 * come from {@link AuraProcFx#anchor()} when there is one, otherwise from the scale.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class AuraProcFxPoisonGhostPsychicSteel {

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Red used for the negative pole so it reads as a magnet. */
    private static final int MAGNET_RED = 0xFFE83A3A;

    /** Blocks scanned downward when looking for the ground. */
    private static final int GROUND_SCAN = 5;

    /**
     * This class only holds static handlers and helpers, so it has no instances.
     */
    private AuraProcFxPoisonGhostPsychicSteel() {
    }

    @SubscribeEvent
    public static void onRegister(AuraProcFx.Register event) {
        // --- Corrosion: venom drips down the body and pools at the feet ---
        event.add("poison.aura_corrosion", Fx.Archetype.WARD,
                (s, b, cam, L, U, at, yaw, sc, p, amb, t) -> corrosion(s, b, cam, L, U, at, sc, p, amb, t, false));
        event.add("poison.aura_corrosionhold", Fx.Archetype.WARD,
                (s, b, cam, L, U, at, yaw, sc, p, amb, t) -> corrosion(s, b, cam, L, U, at, sc, p, amb, t, true));

        // --- Cursed body: spectral hands grasp the caster, a soul mark floats overhead ---
        event.add("ghost.aura_cursedbody", Fx.Archetype.WARD,
                (s, b, cam, L, U, at, yaw, sc, p, amb, t) -> cursedBody(s, b, cam, L, U, at, sc, p, amb, t, false));
        event.add("ghost.aura_cursedbodyhold", Fx.Archetype.WARD,
                (s, b, cam, L, U, at, yaw, sc, p, amb, t) -> cursedBody(s, b, cam, L, U, at, sc, p, amb, t, true));

        // --- Psywave: spiral bands rise around the caster, a third eye opens above ---
        event.add("psychic.aura_psywave", Fx.Archetype.WARD,
                (s, b, cam, L, U, at, yaw, sc, p, amb, t) -> psywave(s, b, cam, L, U, at, sc, p, amb, t, false));
        event.add("psychic.aura_psywavehold", Fx.Archetype.WARD,
                (s, b, cam, L, U, at, yaw, sc, p, amb, t) -> psywave(s, b, cam, L, U, at, sc, p, amb, t, true));

        // --- Magnet pull: a horseshoe magnet forms overhead, field lines reach the targets ---
        event.add("steel.aura_magnetpull", Fx.Archetype.NOVA, AuraProcFxPoisonGhostPsychicSteel::magnetPull);
    }

    // ------------------------------------------------------------------
    // 1. poison.aura_corrosion / aura_corrosionhold: corrosive venom runs
    //    down the body and pools at the feet.
    // ------------------------------------------------------------------

    private static void corrosion(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                  float sc, float p, float amb, float t, boolean drip) {
        // Line widths never shrink below 0.3 of their base, so the effect stays visible at small
        // scales. Positions still use sc itself.
        float m = Math.max(sc, 0.3f);
        Entity caster = AuraProcFx.anchor();
        // Without an anchor, a default body of 1.9 by 0.6 times the scale is assumed.
        double h = caster != null ? caster.getBbHeight() : 1.9 * sc;
        double half = caster != null ? caster.getBbWidth() * 0.5 : 0.3 * sc;
        // The drips run 0.05 outside the half-width, so they trace just outside the body's box.
        double flank = half + 0.05;
        // The seed comes from the live anchor id, so each caster gets its own drip layout. The
        // hold variant adds 7 so its layout differs from the surge's.
        long seed = FxAbilities.ANCHOR_ID_LIVE * 31L + (drip ? 7L : 0L);

        // Six drips run down around the body.
        int spines = 6;
        // Hold drips fall more slowly and start closer together. In the surge, drip 0 falls over p
        // 0..0.5 and its pool then spreads until p = 0.725.
        float life = drip ? 0.8f : 0.5f;
        float stagger = drip ? 0.03f : 0.08f;
        double top = h * 0.92;
        for (int i = 0; i < spines; i++) {
            // The drips are spaced 60 degrees apart. Each gets up to 0.6 rad of extra turn from
            // the hash, so the six do not line up in a perfect star.
            double angle = i * (Math.PI * 2 / spines) + hash01(seed, i) * 0.6;
            // Drip i starts i * stagger later. prog runs 0..1 while the drop falls, and past 1 it
            // drives the pool; at or below 0 the drip has not started yet.
            float prog = (p - i * stagger) / life;
            if (prog <= 0) continue;
            if (prog <= 1) {
                drip(s, b, cam, L, U, at, angle, flank, top, prog, m, sc, i, amb);
                continue;
            }
            // The drop lands: a pool seeps across the ground.
            float pool = (prog - 1f) / 0.45f;
            if (pool >= 1) continue;
            // The pool sits 0.06 outside the drip's line and 0.03 above the feet, so it lies just
            // over the ground plane.
            Vec3 c = at.add(Math.cos(angle) * (flank + 0.06), 0.03, Math.sin(angle) * (flank + 0.06));
            // The pool radius grows from 0.08 * sc to 0.28 * sc while its alpha falls to zero, so
            // it spreads out as it fades.
            FxGeometry.disc(b, cam, c, UP, (float) ((0.08 + 0.2 * ease(pool)) * sc),
                    12, s.core(), s.glow(), 0.75f * (1 - pool) * amb, 0f);
        }

        if (drip) {
            // The hold has no blisters. Its vapor stays at full height and fades in to 0.55 * amb
            // by p = 0.15.
            vapor(s, b, cam, L, U, at, flank, h, sc, m, 1f, 0.55f * clamp01(p / 0.15f) * amb);
            return;
        }
        // The surge itself: four blisters swell up the body, burst, and spatter drops outward.
        double[] blebAt = {0.5, 0.64, 0.56, 0.72};
        for (int i = 0; i < blebAt.length; i++) {
            // Blister i starts at p = 0.04 + 0.13 i and swells over 0.22 of p. The last one starts
            // at 0.43 and bursts at 0.65.
            float prog = (p - (0.04f + i * 0.13f)) / 0.22f;
            if (prog <= 0) continue;
            // The blisters sit a quarter turn apart, plus up to 1.2 rad of seeded offset, so each
            // one faces a different side.
            double orbit = i * (Math.PI * 0.5) + hash01(seed, 20 + i) * 1.2;
            Vec3 out = new Vec3(Math.cos(orbit), 0, Math.sin(orbit));
            // Each blister sits on the body surface (0.85 of the half-width out), at its own
            // fraction of the body height.
            Vec3 at2 = at.add(out.scale(half * 0.85)).add(0, blebAt[i] * h, 0);
            if (prog < 1f) {
                // Swelling: a half shell with a bright core.
                float r = (float) (0.11 * sc * ease(prog) * (1 + 0.08 * Math.sin(t * 1.3 + i)));
                // The band spans -π/2..π/2 around out, which gives a half shell bulging away from
                // the body.
                FxGeometry.sphereBand(b, cam, at2, out, r, -Mth.HALF_PI, Mth.HALF_PI,
                        3, 10, s.glow(), s.core(), 0.35f * amb, 0.6f * amb);
                Vec3 c = at2.add(out.scale(r * 0.35));
                FxGeometry.puff(b, cam, L, U, c.x, c.y, c.z, r * 0.6f, s.accent(), s.core(), 0.85f * amb, 10);
            } else {
                // Burst: a fan of viscous drops, pulled down by gravity as they fly.
                float bp = (prog - 1f) * 2.75f;
                if (bp >= 1) continue;
                float fade = (1 - bp) * amb;
                for (int d = 0; d < 4; d++) {
                    // The spray direction is out plus a random sideways spread of ±0.65 and an
                    // upward kick of 0.25..1.05, normalized to unit length.
                    Vec3 dir = out.add((hash01(seed, 100 + i * 8 + d) - 0.5) * 1.3,
                            0.25 + hash01(seed, 200 + i * 8 + d) * 0.8,
                            (hash01(seed, 300 + i * 8 + d) - 0.5) * 1.3).normalize();
                    double reach = (0.06 + 0.22 * ease(bp)) * sc;
                    // Each streak covers only the outer 55% of the reach, so the drops leave a gap
                    // at the blister instead of starting inside it.
                    Vec3 q = at2.add(dir.scale(reach * 0.45));
                    // The downward drop grows with bp squared, which reads as gravity pulling the
                    // spatter down. At bp = 1 it sinks 0.08 * sc.
                    Vec3 r2 = at2.add(dir.scale(reach)).add(0, -0.08 * bp * bp * sc, 0);
                    FxGeometry.segment(b, cam, L, U, q, r2, 0.07f * m, s.glow(), 0.4f * fade);
                    FxGeometry.segment(b, cam, L, U, q, r2, 0.03f * m, s.accent(), fade);
                }
            }
        }
        // In the surge the vapor builds from p = 0.08 and reaches full height by p = 0.63. In the
        // hold it is always at full level and only its alpha ramps in.
        vapor(s, b, cam, L, U, at, flank, h, sc, m, ease(clamp01((p - 0.08f) / 0.55f)), amb);
    }

    /** Corrosive vapor coiling up off the shoulder — shared by the surge and the ward hold. */
    private static void vapor(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                              double flank, double h, float sc, float m, float level, float amb) {
        // Skips the strand once it is too short or too faint to see, which saves the 12-point
        // build.
        if (level <= 0.02f || amb <= 0.002f) return;
        // Uses the same base seed as corrosion with no hold offset, so the vapor starts from the
        // same side of the shoulder in both variants.
        double phase = hash01(FxAbilities.ANCHOR_ID_LIVE * 31L, 400) * Math.PI * 2;
        double t = FxClock.ticks();
        // The vapor leaves the body at 0.88 of its height, 0.8 of the way out to the flank.
        Vec3 seep = at.add(Math.cos(phase) * flank * 0.8, h * 0.88, Math.sin(phase) * flank * 0.8);
        double rise = 0.95 * sc * level;
        int seg = 12;
        Vec3[] pts = new Vec3[seg];
        float[] w = new float[seg];
        int[] cl = new int[seg];
        float[] al = new float[seg];
        for (int i = 0; i < seg; i++) {
            // Dividing by seg - 1 puts the first point at u = 0 and the last at exactly u = 1.
            float u = (float) i / (seg - 1);
            // The strand turns 3.6 rad from base to tip and keeps rotating slowly, by 0.12 rad per
            // tick.
            double ang = phase + u * 3.6 + t * 0.12;
            double drift = (0.04 + 0.2 * u) * sc;
            pts[i] = seep.add(Math.cos(ang) * drift, u * rise, Math.sin(ang) * drift);
            w[i] = (0.06f + 0.22f * u) * m;
            cl[i] = FxGeometry.lerpColor(s.core(), s.accent(), u * 0.7f);
            // At u = 1, (1 - u) is 0, so the top point is fully transparent and the strand fades
            // into nothing.
            al[i] = 0.6f * (float) Math.pow(1 - u, 0.6) * amb;
        }
        FxGeometry.softStrand(b, cam, L, U, pts, w, cl, al);
    }

    /** One viscous drip: the bright head falls ease-in, the rest of the strand hangs above it, ending in a bead. */
    private static void drip(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                             double angle, double flank, double top, float prog, float m, float sc, int seed, float amb) {
        // At prog 0 the head sits at top, and at prog 1 it reaches 0.05 above the feet. Because
        // prog is squared, the first half of the fall covers only a quarter of the drop.
        double headY = top - (top - 0.05) * prog * prog;     // gravity: slow at the start, fast near the ground
        // The tail trails the head by the distance fallen plus 0.06, capped at 0.55 * sc, so a
        // fresh drip starts as a short bead.
        double hang = Math.min(0.55 * sc, 0.06 + (top - headY));
        int seg = 8;
        Vec3[] pts = new Vec3[seg];
        float[] w = new float[seg], al = new float[seg], gw = new float[seg], gal = new float[seg];
        int[] cl = new int[seg], gcl = new int[seg];
        for (int i = 0; i < seg; i++) {
            float u = (float) i / (seg - 1);               // 0 = tail, 1 = head
            // Point 0 (the tail) is hang above the head, and the last point is the head itself.
            double y = headY + hang * (1 - u);
            // The wobble depends on height, so the strand wiggles along its length. The drip index
            // shifts its phase, so no two drips wiggle alike.
            double wander = angle + 0.12 * Math.sin(y * 5 + seed);
            pts[i] = at.add(Math.cos(wander) * flank, y, Math.sin(wander) * flank);
            w[i] = (0.025f + 0.05f * u) * m;
            cl[i] = u < 0.5f ? s.glow() : s.core();
            // Alpha is zero at the tail, so the strand fades in toward the bead.
            al[i] = (float) Math.pow(u, 0.7) * 0.95f * amb;
            gw[i] = (0.18f + 0.04f * u) * m;
            gcl[i] = s.glow();
            gal[i] = 0.4f * (float) Math.pow(u, 0.7) * amb;
        }
        // The head point is overridden after the loop so the bead end is fully opaque, thicker and
        // in the accent color, whatever the loop set.
        al[seg - 1] = amb;
        w[seg - 1] = 0.1f * m;
        cl[seg - 1] = s.accent();                          // the viscous bead
        FxGeometry.softStrand(b, cam, L, U, pts, gw, gcl, gal);
        FxGeometry.strand(b, cam, L, U, pts, w, cl, al);
        Vec3 bead = pts[seg - 1];
        FxGeometry.puff(b, cam, L, U, bead.x, bead.y, bead.z, 0.13f * m, s.accent(), s.core(), 0.85f * amb, 12);
    }

    // ------------------------------------------------------------------
    // 2. ghost.aura_cursedbody / aura_cursedbodyhold: spectral hands grasp
    //    the caster, then a soul mark appears above the head.
    // ------------------------------------------------------------------

    private static void cursedBody(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float sc, float p, float amb, float t, boolean held) {
        float m = Math.max(sc, 0.3f);
        Entity caster = AuraProcFx.anchor();
        double h = caster != null ? caster.getBbHeight() : 1.9 * sc;
        // The hands close on a ring 0.06 outside the body's half-width.
        double flank = (caster != null ? caster.getBbWidth() * 0.5 : 0.3 * sc) + 0.06;
        long seed = FxAbilities.ANCHOR_ID_LIVE * 31L;
        float reach = held ? 1f : ease(clamp01(p / 0.32f));   // hands rise from the ground around the caster
        // The grip starts at p = 0.26, before reach finishes at 0.32, so the claws start closing
        // as the arms arrive.
        float grip = held ? 1f : ease(clamp01((p - 0.26f) / 0.18f));
        // The product of the two sines stays in [-1, 1], so flick stays between 0.72 and 1.0 and
        // the hands never fully vanish.
        float flick = 0.86f + 0.14f * (float) (Math.sin(t * 1.9) * Math.sin(t * 0.53 + 1.3));  // unsteady flicker
        float a = amb * flick;
        // The first hand's direction is seeded per anchor, so the layout stays fixed from frame to
        // frame.
        double base0 = hash01(seed, 1) * Math.PI * 2;
        double[] grabY = {0.26, 0.34, 0.58};                  // claws rake up the legs and ribs
        for (int i = 0; i < grabY.length; i++) {
            double az = base0 + i * (Math.PI * 2 / grabY.length);
            // Hands are 120 degrees apart, and bend runs +1, -1, +1 for hands 0, 1 and 2.
            hand(s, b, cam, L, U, at, az, flank, grabY[i] * h, reach, grip, i % 2 == 0 ? 1 : -1, m, sc, t, i, a);
        }
        soulMark(s, b, cam, L, U, at, h, sc, m, p, amb, t, held);
    }

    /** One spectral forearm: a trailing arm that snaps shut into a claw gripping the silhouette. */
    private static void hand(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                             double az, double flank, double gy, float reach, float grip,
                             int bend, float m, float sc, float t, int idx, float a) {
        Vec3 out = new Vec3(Math.cos(az), 0, Math.sin(az));
        Vec3 side = new Vec3(-Math.sin(az), 0, Math.cos(az));
        // The arm rises from a ground point 0.5 * sc beyond the ring. The 0.02 lift keeps its base
        // just over the ground.
        Vec3 shoulder = at.add(out.scale(flank + 0.5 * sc)).add(0, 0.02, 0);
        Vec3 wrist = at.add(out.scale(flank + 0.03)).add(0, gy, 0);       // it stops ON the silhouette
        // The control point sits 0.3 * sc above the grip height and slightly inward, so the arm
        // arcs up and over before coming down onto the body.
        Vec3 elbow = shoulder.add(out.scale(-0.05 * sc)).add(0, gy + 0.3 * sc, 0);
        // A dark disc on the ground where the arm rises.
        FxGeometry.disc(b, cam, shoulder.add(0, 0.01, 0), UP, (float) (0.22 * sc),
                14, s.core(), s.glow(), 0.5f * a, 0f);
        // The arm itself: a glow ribbon over a core ribbon.
        int seg = 12;
        Vec3[] arm = new Vec3[seg];
        // The sway has amplitude 0.06 * sc, and the idx term gives each hand its own phase.
        double sway = 0.06 * sc * Math.sin(t * 0.3 + idx * 2.1);
        for (int i = 0; i < seg; i++) {
            // Only the first reach fraction of the Bézier is sampled, so the arm grows from the
            // shoulder. The sway term is zero at both ends and largest at the middle of the drawn
            // part.
            double u = (double) (reach * i) / (seg - 1);
            arm[i] = bezier(shoulder, elbow, wrist, u).add(side.scale(sway * Math.sin(Math.PI * u)));
        }
        FxGeometry.ribbon(b, cam, L, U, arm, 0.24f * m, 0.14f * m, s.glow(), s.glow(), 0.35f * a, 0.5f * a);
        FxGeometry.ribbon(b, cam, L, U, arm, 0.1f * m, 0.07f * m, s.core(), s.core(), 0.85f * a, 0.95f * a);
        // Below this reach the arm is still a stub near the ground, so no fingers or wrist puff
        // are drawn yet.
        if (reach < 0.08f) return;
        // The tip is the last sampled point of the partial curve, so it reaches the wrist only
        // when reach is 1. Until then the fingers hang off a point partway along the arm.
        Vec3 tip = arm[seg - 1];
        // The tangent is taken at reach, the arm's current tip, so open fingers point along the
        // arm's direction of growth.
        Vec3 along = tangent(shoulder, elbow, wrist, reach).normalize();
        double r0 = flank + 0.03;
        // Four fingers fan open, then curl shut around the body.
        for (int f = 0; f < 4; f++) {
            // span runs from -1.5 to 1.5 times 0.055 * sc, which is about ±0.08 * sc between the
            // outer fingers.
            double span = (f - 1.5) * 0.055 * sc;
            // As grip goes from 0 to 1, the knuckles move from a sideways fan into a vertical
            // stack spaced by span.
            Vec3 knuckle = tip.add(side.scale((f - 1.5) * 0.045 * sc * (1 - grip))).add(0, span * grip, 0);
            Vec3 prev = knuckle;
            for (int i = 1; i <= 3; i++) {
                double u = i / 3.0;
                Vec3 open = knuckle.add(along.scale(0.2 * sc * u)).add(side.scale((f - 1.5) * 0.06 * sc * u));
                // Alternating bend (+1 or -1) makes neighbouring hands curl around the body in
                // opposite directions, up to 80 degrees at the fingertip.
                double curl = az + bend * u * Math.toRadians(80);
                // The radius shrinks by 10% toward the fingertip, so closed fingers press slightly
                // into the silhouette instead of floating on it.
                double r = r0 * (1 - 0.1 * u);
                // Each closed finger keeps its knuckle height plus span, so the four fingers stack
                // at different heights around the body instead of piling onto one ring.
                Vec3 shut = new Vec3(at.x + Math.cos(curl) * r, tip.y + span, at.z + Math.sin(curl) * r);
                // grip blends each finger joint from its open position to its closed position on a
                // circle of radius r0 around the caster.
                Vec3 node = open.lerp(shut, grip);
                FxGeometry.segment(b, cam, L, U, prev, node, 0.075f * m, s.glow(), 0.45f * a);
                FxGeometry.segment(b, cam, L, U, prev, node, 0.032f * m, s.core(), 0.95f * a);
                // A knuckle bead is drawn only at the first joint of each finger.
                if (i == 1) FxGeometry.puff(b, cam, L, U, node.x, node.y, node.z, 0.035f * m, s.accent(), s.core(), 0.9f * a, 8);
                prev = node;
            }
        }
        FxGeometry.puff(b, cam, L, U, tip.x, tip.y, tip.z, 0.08f * m, s.core(), s.glow(), 0.7f * a, 10);
    }

    /** The mark over the caster's head: a soul outline, a zig-zag sigil and a glowing core. */
    private static void soulMark(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                 double h, float sc, float m, float p, float amb, float t, boolean held) {
        // The mark starts at p = 0.22 and is fully shown by 0.40.
        float show = held ? 1f : ease(clamp01((p - 0.22f) / 0.18f));   // opens when the hands reach the body
        if (show <= 0) return;
        // While held, the mark's strength drifts between 0.5 and 1.0. In the surge it stays at 1.
        float life = held ? 0.75f + 0.25f * (float) Math.sin(t * 0.5) : 1f;
        // The mark dims to 0.4 whenever sin exceeds 0.9, which gives short flickers about once per
        // 2π/7.3 of t.
        float flick = Math.sin(t * 7.3) > 0.9 ? 0.4f : 1f;   // a spectral mark flickering out
        float a = amb * life * flick;
        // During the reveal the size swells past 0.6 + 0.4 * show by up to 0.15, with a peak at
        // show 0.5, before settling at 1. The held mark stays at full size.
        double sz = 0.42 * sc * (held ? 1 : 0.6 + 0.4 * show + 0.15 * Math.sin(show * Math.PI));
        // The mark floats 0.38 * sc above the head with its bottom edge clear of it, and bobs by
        // ±0.04.
        Vec3 eye = at.add(0, h + 0.38 * sc + sz * 0.5 + 0.04 * Math.sin(t * 0.2), 0);
        // The mark is built on the camera's left and up axes, so it always faces the viewer.
        Vec3 right = vec(L), up = vec(U);
        // The soul outline — a closed curve drawn as a double ribbon.
        int n = 33;
        Vec3[] lid = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // The divisor n - 1 makes the last point repeat the first (angle 2π), which closes the
            // outline.
            double ang = Math.PI * 2 * i / (n - 1);
            // The |sin(ang/2)| factor is zero at ang 0 and 2π, which pinches the outline to a
            // point at the top. That gives the soul shape.
            double u = 0.36 * Math.sin(ang) * Math.pow(Math.abs(Math.sin(ang / 2)), 1.6);
            // v is 0.5 at angle 0, where the outline is pinched, and -0.5 at angle π, where the
            // bottom is rounded.
            double v = 0.5 * Math.cos(ang);
            lid[i] = eye.add(right.scale(u * sz)).add(up.scale(v * sz));
        }
        FxGeometry.ribbon(b, cam, L, U, lid, 0.11f * m, 0.11f * m, s.glow(), s.glow(), 0.45f * a, 0.45f * a);
        FxGeometry.ribbon(b, cam, L, U, lid, 0.045f * m, 0.045f * m, s.accent(), s.accent(), 0.95f * a, 0.95f * a);
        // A zig-zag sigil runs down through the middle of the outline.
        double[] row = {0, 0.07, -0.06, 0.05, 0};
        Vec3 prev = null;
        for (int i = 0; i < row.length; i++) {
            Vec3 g = eye.add(right.scale(row[i] * sz)).add(up.scale((0.3 - i * 0.15) * sz));
            if (prev != null) {
                FxGeometry.segment(b, cam, L, U, prev, g, 0.07f * m, s.core(), 0.45f * a);
                FxGeometry.segment(b, cam, L, U, prev, g, 0.03f * m, s.accent(), 0.95f * a);
            }
            prev = g;
        }
        // A glowing core just below the center.
        Vec3 pupil = eye.add(up.scale(-0.18 * sz));
        FxGeometry.puff(b, cam, L, U, pupil.x, pupil.y, pupil.z, (float) (0.16 * sz),
                s.core(), s.glow(), 0.55f * a, 12);
    }

    // ------------------------------------------------------------------
    // 3. psychic.aura_psywave / aura_psywavehold: spiral bands rise from
    //    the ground around the caster, and a third eye opens above.
    // ------------------------------------------------------------------

    private static void psywave(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                float sc, float p, float amb, float t, boolean held) {
        float m = Math.max(sc, 0.3f);
        Entity caster = AuraProcFx.anchor();
        double h = caster != null ? caster.getBbHeight() : 1.9 * sc;
        double width = caster != null ? caster.getBbWidth() * 0.5 : 0.3 * sc;
        double ground = groundBelow(at);
        // A caster above the ground gets taller spirals: the gap to the ground plus half the body
        // height. For example, standing 1.0 above the ground with h = 1.8 gives a span of 1.9. A
        // negative gap is clamped to zero.
        double span = Math.max(0.0, at.y - ground) + h * 0.5;
        float open = held ? 1f : ease(clamp01(p / 0.3f));     // the spirals reveal from the ground up
        // The spiral radius is 0.55 * sc beyond the body's half-width.
        float r0 = (float) (width + 0.55 * sc);

        // The hypnotic wrap: three phased spiral bands wheeling up around one axis.
        for (int a = 0; a < 3; a++) {
            // The three bands are 120 degrees apart and turn together at 0.22 rad per tick.
            float rot = (float) (a * (Math.PI * 2 / 3) + t * 0.22);
            FxGeometry.spiralDir(b, cam, at.x, ground + 0.03, at.z, UP, r0, (float) span, 1.15f,
                    rot, 0.24f * m, s.glow(), 0.45f * amb, 32, open);
            FxGeometry.spiralDir(b, cam, at.x, ground + 0.03 + 0.075f * m, at.z, UP, r0, (float) span, 1.15f,
                    rot, 0.09f * m, s.core(), 0.95f * amb, 32, open);
        }
        // On the burst, a crest band races up the coil and narrows as it goes.
        if (!held && p < 0.35f) {
            float k = p / 0.35f;
            Vec3 crest = new Vec3(at.x, ground + 0.1 + span * ease(k), at.z);
            // The crest shrinks to 65% of the spiral radius and fades fully out when it reaches
            // the top.
            FxGeometry.sphereBand(b, cam, crest, UP, (float) (r0 * (1 - 0.35 * k)), -0.22f, 0.22f,
                    2, 22, s.core(), s.accent(), 0.6f * (1 - k) * amb, 0.8f * (1 - k) * amb);
        }
        // A breathing shell around the torso.
        float breathe = 1 + 0.07f * (float) Math.sin(t * 0.55);
        FxGeometry.sphereBand(b, cam, at.add(0, h * 0.5, 0), UP, (float) ((width + 0.28 * sc) * breathe),
                -0.32f, 0.32f, 2, 20, s.glow(), s.core(), 0.22f * amb, 0.34f * amb);

        // The third eye above the head.
        float eyeOpen = held ? 1f : ease(clamp01((p - 0.08f) / 0.22f));
        thirdEye(s, b, cam, L, U, at.add(0, h + 0.55 * sc, 0), sc, m, eyeOpen, amb, t);
    }

    /** The third eye: an almond that opens onto a bright pupil, inside a diamond frame. */
    private static void thirdEye(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                 float sc, float m, float open, float amb, float t) {
        Vec3 right = vec(L), up = vec(U);
        double breathe = 1 + 0.04 * Math.sin(t * 0.4);
        double halfW = 0.3 * sc * breathe;
        // The lids never fully meet: the height is kept at 8% or more so the closed eye still
        // draws as a slit.
        double halfH = 0.14 * sc * breathe * Math.max(0.08, open);     // it draws open, like lids parting
        int n = 17;
        Vec3[] top = new Vec3[n], bot = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double u = -1 + 2.0 * i / (n - 1);
            // The max keeps the base from going negative, since Math.pow of a negative base with a
            // fractional exponent is NaN. At u = ±1 the base is exactly 0, so both lids meet at
            // the corners.
            double v = Math.pow(Math.max(0, 1 - u * u), 0.85);         // an almond profile
            top[i] = at.add(right.scale(u * halfW)).add(up.scale(v * halfH));
            bot[i] = at.add(right.scale(u * halfW)).add(up.scale(-v * halfH));
        }
        for (Vec3[] lid : new Vec3[][]{top, bot}) {
            FxGeometry.ribbon(b, cam, L, U, lid, 0.12f * m, 0.12f * m, s.glow(), s.glow(), 0.45f * amb, 0.45f * amb);
            FxGeometry.ribbon(b, cam, L, U, lid, 0.045f * m, 0.045f * m, s.core(), s.core(), amb, amb);
        }
        // The pupil only appears once the lids are a quarter open, and it grows from 0 to full
        // size as open goes from 0.25 to 1.
        if (open > 0.25f) {
            float k = (open - 0.25f) / 0.75f;
            // For example, open 0.625 gives k 0.5 and a pupil of radius 0.05 * sc.
            FxGeometry.puff(b, cam, L, U, at.x, at.y, at.z, (float) (0.1 * sc * k), s.core(), s.glow(), 0.9f * amb, 14);
            // The vertical slit spans 70% of the current lid height, so it shrinks as the lids
            // close.
            FxGeometry.segment(b, cam, L, U, at.add(up.scale(-halfH * 0.7)), at.add(up.scale(halfH * 0.7)),
                    0.035f * m, s.accent(), amb);
        }
        // A diamond frame around the eye, wider than the lids.
        double reach = halfW * 1.35, drop = halfW * 0.95;
        Vec3[] corner = {at.add(right.scale(reach)), at.add(up.scale(drop)),
                at.add(right.scale(-reach)), at.add(up.scale(-drop))};
        // The frame shows at 0.4 strength while the eye is closed and reaches full strength once
        // open is 0.6.
        float pin = 0.6f * amb * Math.min(1f, 0.4f + open);
        for (int i = 0; i < 4; i++) {
            // The modulo joins corner 3 back to corner 0, which closes the frame.
            Vec3 q = corner[i], r = corner[(i + 1) % 4];
            FxGeometry.segment(b, cam, L, U, q, r, 0.08f * m, s.glow(), 0.4f * pin);
            FxGeometry.segment(b, cam, L, U, q, r, 0.03f * m, s.accent(), pin);
        }
    }

    // ------------------------------------------------------------------
    // 4. steel.aura_magnetpull: a horseshoe magnet forms above the caster
    //    and casts field lines to every target.
    // ------------------------------------------------------------------

    private static void magnetPull(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float yaw, float sc, float p, float amb, float t) {
        float m = Math.max(sc, 0.3f);
        Entity caster = AuraProcFx.anchor();
        double h = caster != null ? caster.getBbHeight() : 1.9 * sc;
        // The magnet forms over the first 0.15 of p.
        float form = clamp01(p / 0.15f);
        // The sine term adds up to 0.18 of overshoot around form 0.5, so the magnet grows past
        // full size. Sizes use inflate, while widths use mf, which is capped at 1.
        double inflate = ease(form) + 0.18 * Math.sin(form * Math.PI);   // overshoots, then settles
        if (inflate <= 0.01) return;
        float mf = (float) Math.min(1, inflate);
        // For example, punch is 1 at p = 0, 0.5 at p = 0.125 and 0 from p = 0.25 on.
        float punch = Math.max(0f, 1f - p / 0.25f);                      // flash fading over the first quarter
        double w = 0.3 * sc * inflate;      // half-width of the U
        double d = 0.26 * sc * inflate;     // leg length
        double r = 0.1 * sc * inflate;      // length of the pole tips
        Vec3 core = at.add(0, h + 0.42 * sc, 0);
        // Side axis: horizontal and across the camera's view.
        Vec3 toCam = new Vec3(cam.x - core.x, 0, cam.z - core.z);
        // When the camera is straight above or below the core, the horizontal offset to it is near
        // zero. A fixed X axis is used then so the normalize never gets a zero vector.
        Vec3 side = toCam.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : UP.cross(toCam).normalize();
        // One strip traces the whole U, from one leg to the other.
        List<Vec3> path = new ArrayList<>();
        int leg = 4, bend = 14;
        // The left leg runs from height d - r down to just above 0, and the bend adds its start
        // point at i = 0. That avoids a duplicate vertex where the two meet.
        for (int i = 0; i < leg; i++) path.add(onMagnet(core, side, -w, (d - r) * (1 - (double) i / leg)));
        for (int i = 0; i <= bend; i++) {
            // Angles π..2π trace the lower half circle, so the bend hangs down to -w below the
            // core.
            double ang = Math.PI + Math.PI * i / bend;
            path.add(onMagnet(core, side, Math.cos(ang) * w, Math.sin(ang) * w));
        }
        // Starting at 1 skips the point the bend already ended on.
        for (int i = 1; i <= leg; i++) path.add(onMagnet(core, side, w, (d - r) * i / leg));
        Vec3[] strip = path.toArray(new Vec3[0]);
        // Ribbon widths start at 0.4 of full while the magnet forms, so the thin shape stays
        // visible before it reaches size.
        float rim = 0.4f + 0.6f * mf;
        // During the punch the outer glow is up to twice as wide, and it narrows back to its
        // resting width by p = 0.25.
        float ribbon = 0.3f * m * rim * (1 + punch);
        FxGeometry.ribbon(b, cam, L, U, strip, ribbon, ribbon, s.glow(), s.glow(), 0.45f * amb, 0.45f * amb);
        FxGeometry.ribbon(b, cam, L, U, strip, 0.17f * m * rim, 0.17f * m * rim, s.core(), s.core(), 0.9f * amb, 0.9f * amb);
        FxGeometry.ribbon(b, cam, L, U, strip, 0.05f * m * rim, 0.05f * m * rim, s.accent(), s.accent(), amb, amb);
        // The poles: one red, one in the accent color.
        Vec3 lowTip = onMagnet(core, side, -w, d), highTip = onMagnet(core, side, w, d);
        pole(b, cam, L, U, onMagnet(core, side, -w, d - r), lowTip, MAGNET_RED, m * rim, amb);
        pole(b, cam, L, U, onMagnet(core, side, w, d - r), highTip, s.accent(), m * rim, amb);
        // At the start the poles flash stars.
        if (punch > 0) {
            FxGeometry.star(b, cam, L, U, lowTip.add(0, 0.05 * sc, 0), UP, 0.22f * sc * punch, 0.03f * m,
                    MAGNET_RED, s.accent(), punch * amb, 4, 0.55f);
            FxGeometry.star(b, cam, L, U, highTip.add(0, 0.05 * sc, 0), UP, 0.22f * sc * punch, 0.03f * m,
                    s.accent(), s.accent(), punch * amb, 4, 0.55f);
        }
        // Field lines: from both pole tips and the bottom of the bend to every target.
        Vec3[] feet = {lowTip, onMagnet(core, side, 0, -w), highTip};
        float rise = ease(clamp01((p - 0.04f) / 0.22f));
        // The field lines appear from p = 0.04 and take 0.22 of p to reach the targets.
        if (rise <= 0) return;
        List<Entity> targets = AuraProcFx.targets();
        for (int j = 0; j < targets.size(); j++) {
            Vec3 hit = AuraProcFx.chest(targets.get(j));
            for (int i = 0; i < feet.length; i++) {
                // Each target gets three lines. Pole and target indices desync their flicker and
                // grains.
                fieldLine(s, b, cam, L, U, core, feet[i], hit, rise, m, sc, amb, t, i, j);
            }
        }
    }

    /** One line of force: a curved arc from its pole, with charged grains rolling along it. */
    private static void fieldLine(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 core, Vec3 pole,
                                  Vec3 target, float rise, float m, float sc, float amb, float t, int seed, int ti) {
        double gap = target.distanceTo(pole);
        // Targets within 0.3 of a pole get no line, since the arc would collapse.
        if (gap < 0.3) return;
        Vec3 outward = pole.subtract(core);
        // The bottom of the bend could sit on the core at zero size. Straight up is used then, so
        // normalize never sees a zero vector.
        if (outward.lengthSqr() < 1e-6) outward = UP; else outward = outward.normalize();
        // Bow out from the pole, then fall in over the target.
        Vec3 bow = pole.add(target).scale(0.5).add(outward.scale(0.3 * gap)).add(0, 0.12 * gap, 0);
        // The point count scales with rise, at least 2 so (seg - 1) is never zero. The arc is
        // sampled only up to rise.
        int seg = Math.max(2, (int) Math.ceil(18 * rise));
        Vec3[] pts = new Vec3[seg];
        for (int i = 0; i < seg; i++) pts[i] = bezier(pole, bow, target, (double) (rise * i) / (seg - 1));
        // The flicker stays between 0.7 and 1.0 of amb. Pole and target indices shift its phase,
        // so lines do not pulse together.
        float flick = amb * (0.85f + 0.15f * (float) Math.sin(t * 2.1 + seed * 1.7 + ti));
        FxGeometry.ribbon(b, cam, L, U, pts, 0.11f * m, 0.08f * m, s.glow(), s.glow(), 0.4f * flick, 0.3f * flick);
        FxGeometry.ribbon(b, cam, L, U, pts, 0.04f * m, 0.03f * m, s.accent(), s.core(), 0.95f * flick, 0.8f * flick);
        // Charged grains climb toward the poles.
        for (int k = 0; k < 4; k++) {
            // The grains move at 0.075 per tick from the target end (u = 1) toward the pole (u =
            // 0). Their offsets are spread by k, the pole and the target, so lines do not march in
            // step.
            double u = 1 - frac(t * 0.075 + k * 0.25 + seed * 0.13 + ti * 0.37);
            // Grains past the drawn part of the arc, or right at the pole, are hidden.
            if (u > rise || u < 0.04) continue;
            Vec3 q = bezier(pole, bow, target, u);
            Vec3 tan = tangent(pole, bow, target, u);
            // A near-zero tangent cannot be normalized into a direction, so that grain is skipped
            // rather than drawn along a NaN axis.
            if (tan.lengthSqr() < 1e-8) continue;
            tan = tan.normalize().scale(0.075 * sc);
            // The grains fade to zero at both ends of the arc.
            float g = flick * (float) Math.sqrt(Math.sin(Math.PI * u));
            FxGeometry.segment(b, cam, L, U, q.subtract(tan), q.add(tan), 0.075f * m, s.glow(), 0.35f * g);
            FxGeometry.segment(b, cam, L, U, q.subtract(tan), q.add(tan), 0.03f * m, s.accent(), g);
        }
    }

    /** A pole tip: a faint wide segment under a solid narrow one, both in one color. */
    private static void pole(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 from, Vec3 to,
                             int color, float m, float a) {
        FxGeometry.segment(b, cam, L, U, from, to, 0.3f * m, color, 0.4f * a);
        FxGeometry.segment(b, cam, L, U, from, to, 0.17f * m, color, a);
    }

    private static Vec3 onMagnet(Vec3 core, Vec3 side, double along, double up) {
        return core.add(side.scale(along)).add(0, up, 0);
    }

    /** Ground under {@code at} for the spiral's foot, via the world's block shapes. */
    private static double groundBelow(Vec3 at) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, the ground is taken to be the feet themselves, so span reduces to
        // half the body height.
        if (level == null) return at.y;
        // The start is nudged up by 0.01 so a caster standing exactly on a block face still
        // samples the block they stand in first, not the one below it.
        BlockPos.MutableBlockPos pos = BlockPos.containing(at.x, at.y + 0.01, at.z).mutable();
        // The scan covers GROUND_SCAN + 1 block positions, from the feet block down to five below
        // it.
        for (int i = 0; i <= GROUND_SCAN; i++) {
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // The top is the block's Y plus the height of its collision shape. For example, a
                // bottom slab at Y 63 has its top at 63.5.
                double top = pos.getY() + shape.max(Direction.Axis.Y);
                // Only a top at or just under the feet counts as ground; a shape whose top rises
                // above at.y + 0.05 (the caster standing inside a taller block, or a ceiling) is
                // skipped and the scan keeps going down.
                if (top <= at.y + 0.05) return top;
            }
            // The scan steps down one block position at a time, reusing the same mutable position.
            pos.move(Direction.DOWN);
        }
        // When no collision top is found within GROUND_SCAN+1 blocks (or every top found lies
        // above at.y + 0.05), the spiral's foot falls back to a fixed distance below the caster,
        // so span grows by that amount.
        return at.y - AuraProcFxPoisonGhostPsychicSteel.LIFT_FALLBACK;
    }

    /**
     * The fallback puts the spiral's foot 2.5 below the caster's feet, which adds 2.5 to the span.
     */
    private static final double LIFT_FALLBACK = 2.5;

    /** Quadratic Bézier point. */
    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double u) {
        double v = 1 - u;
        // At u = 0 this returns a, and at u = 1 it returns b. The middle point c pulls the curve
        // toward it but is not passed through.
        return a.scale(v * v).add(c.scale(2 * v * u)).add(b.scale(u * u));
    }

    /** Tangent (first derivative) of the same Bézier. */
    private static Vec3 tangent(Vec3 a, Vec3 c, Vec3 b, double u) {
        // At u = 0 the tangent is 2(c - a), and at u = 1 it is 2(b - c).
        return c.subtract(a).scale(2 * (1 - u)).add(b.subtract(c).scale(2 * u));
    }

    /** Murmur3-style 64-bit mix → stable value in [0,1) per (seed, salt). */
    private static double hash01(long seed, int salt) {
        // The result depends only on (seed, salt), so the same anchor always gets the same offsets
        // from frame to frame, and nothing jitters.
        long x = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 33;
        x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33;
        x *= 0xC4CEB9FE1A85EC53L;
        x ^= x >>> 33;
        // Keeps the top 53 bits and scales them by 2^-53, so the result always lies in [0,1) and
        // fits a double's mantissa exactly.
        return (x >>> 11) * 0x1.0p-53;
    }

    /**
     * This copies a float camera axis into a double Vec3 for the geometry math.
     */
    private static Vec3 vec(Vector3f v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    private static double frac(double x) {
        // The result always lies in [0, 1), also for negative input. For example, frac(-0.25) is
        // 0.75.
        return x - Math.floor(x);
    }

    private static float clamp01(float t) {
        // A NaN input fails the < 0 test and comes back from Math.min as NaN.
        return t < 0 ? 0 : Math.min(1, t);
    }

    /**
     * This is a cubic ease-out: 0 maps to 0, 1 maps to 1, and 0.5 maps to 0.875. Inputs outside
     * [0,1] are not clamped here.
     */
    private static float ease(float t) {
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }
}
