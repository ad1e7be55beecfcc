/*
 * Draws six metal-themed sustained-ability effects, each from one SustainFrame per frame. Each
 * entry point sizes itself from the body's bounding box and culls against FxGeometry.visible. It
 * fades by f.strength() and f.ending() and then emits quads, strands, ribbons and puffs through
 * FxGeometry. Most entry points branch on f.bodyShown(): when it is false the effect is seen from
 * the caster's own eyes and is pushed out or simplified. Two static maps keyed by entity id,
 * SEEN_ARMOR and SEEN_BOND, carry state across frames for the reinforcement and guillotine
 * effects. Those effects advance that state before culling, so it stays current while off screen.
 */
package com.telvivel.mod.combat.fx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Metal-themed ability effects: metal that is under strain glows, then cools as the ability
 * winds down. Each one is drawn from a {@link SustainFrame}.
 */
final class SustainSteel {

    /**
     * World up; used as the normal for flat plates and discs, as the side vector that stands the
     * ghost sheet upright, and as the rest pole of rotated shapes.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Extra margin added to the riot shield's cull radius beyond the shield or visor surface.
     */
    private static final float CLEAR_OF_OWN_EYES = 1.5F;
    /**
     * hurtTime is divided by this to turn a hit into a 0..1 flinch; glance reuses it to convert
     * flinch progress back into ticks.
     */
    private static final float FLINCH_TICKS = 10.0F;

    // Palette — cool steel family, with a single warm spike family for strain.
    private static final int STEEL_HI = 0xFFE4EDF7;
    /**
     * Colours are packed ints that are only ever mixed through FxGeometry.lerpColor, never split
     * into channels here.
     */
    private static final int STEEL = 0xFFA4B6CA;
    private static final int STEEL_DEEP = 0xFF566C84;
    private static final int VISOR = 0xFF2A4664;
    private static final int WHITE_HOT = 0xFFFFF4D6;
    private static final int ORANGE = 0xFFF2843C;
    private static final int STRAW = 0xFFF4D98E;
    private static final int BRONZE = 0xFFCC8A4C;
    private static final int PURPLE = 0xFF9A64D6;
    private static final int TEMPER_BLUE = 0xFF4C86F0;

    /* ───────────────────────────── 1 — Riot Shield ───────────────────────────── */

    private static final int SHIELD_COLUMNS = 8;
    /**
     * Distance of the visor in front of the body when the body is not shown; it also sets the
     * glance spark radius and the minimum guard ring in that view.
     */
    private static final float VISOR_OWN_EYES = 1.6F;
    /**
     * Drop of the visor seam below eye height before strength and ending lower it further.
     */
    private static final float VISOR_DROP = 0.72F;
    /**
     * Half the visor's angular width in radians, so it spans facing ±0.5.
     */
    private static final float VISOR_HALF = 0.5F;
    /**
     * Number of spark lines sparks() draws per hit.
     */
    private static final int GLANCES = 7;
    /**
     * Node count across the ghost sheet; ghost divides by GHOST_NODES - 1, so it must stay at
     * least 2.
     */
    private static final int GHOST_NODES = 7;

    /**
     * Picks shield or visor from f.bodyShown() and adds glance effects while hurt. The scale s = w
     * / 0.6 grows with width: a 0.6-wide body gives s = 1 and a 1.2-wide one gives s = 2.
     */
    static void riotShield(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        // The width floor of 0.6 keeps s at 1 or more, so small bodies never shrink the shield
        // below player size.
        float w = Math.max(0.6F, body.getBbWidth());
        float h = body.getBbHeight();
        float s = w / 0.6F;

        LivingEntity struck = struckBy(f);
        // Cull radius is the larger of the shield radius and the visor distance, plus a margin.
        // For w = 0.6 and s = 1 that is max(0.6, 1.6) + 1.5 = 3.1.
        double reach = Math.max(w * 0.5 + 0.3 * s, VISOR_OWN_EYES) + CLEAR_OF_OWN_EYES;
        if (struck != null) {
            // With an attacker, the radius widens to the larger of its x and z offsets plus its
            // width plus 1, so the ghost and puff drawn near the attacker are not culled.
            reach = Math.max(reach, Math.max(Math.abs(struck.getX() - at.x), Math.abs(struck.getZ() - at.z))
                    + struck.getBbWidth() + 1.0);
        }
        // The box reaches 3 below and 2 above the body; if none of it is visible nothing is drawn
        // this frame.
        if (!FxGeometry.visible(at.x - reach, at.y - 3, at.z - reach,
                at.x + reach, at.y + h + 2, at.z + reach)) {
            return;
        }

        float grow = f.strength();
        // Ending dims the shield by at most 35%: strength 1 and ending 1 give life 0.65.
        float life = grow * (1.0F - 0.35F * f.ending());
        // With the body shown the shield follows the interpolated body yaw; from the caster's own
        // eyes it follows the view yaw so the visor stays in front of the camera.
        double facing = f.bodyShown() ? bodyFacing(body, f.partialTick()) : eyeFacing(body.getViewYRot(f.partialTick()));
        float flinch = struckFlicker(f);
        // Without a known attacker the hit flash is centred on the facing, so a hit from a player
        // or an unknown source lights the middle of the shield.
        double struckAngle = struck != null ? Math.atan2(struck.getZ() - at.z, struck.getX() - at.x) : facing;

        if (f.bodyShown()) {
            shield(f, at, facing, w, h, s, life, flinch, struckAngle);
        } else {
            visor(f, at, facing, life, flinch, struckAngle);
        }
        // Sparks and the ghost only appear while struckFlicker is above zero, that is while
        // hurtTime is counting down.
        if (flinch > 0.0F) {
            glance(f, at, w, h, s, flinch, struckAngle, struck, grow);
        }
    }

    /** An arc of armour panels at arm's length, sloping to plant itself. */
    private static void shield(SustainFrame f, Vec3 at, double facing, float w, float h, float s,
                               float life, float flinch, double struckAngle) {
        // R is the shield radius and half its angular half-width. For w = 0.6 and s = 1, R = 0.6
        // and half = 0.72 rad, so the arc spans about 82 degrees.
        double R = w * 0.5 + 0.3 * s;
        double half = w * 0.72 / R;
        // The base sinks as the ability ends: at ending 1 it sits 0.24·h below the body's feet.
        double bottom = at.y + h * (0.06 - 0.3 * f.ending());
        double height = h * 0.86;
        // seam and invent split each panel into a lower plate (0–68% of the height), a darker view
        // slit (68–84%) and an upper plate.
        double seam = bottom + height * 0.68;
        double invent = bottom + height * 0.84;

        // Arrays hold n+1 column edges for n panels; column i and i+1 bound panel i.
        int n = SHIELD_COLUMNS;
        double[] cx = new double[n + 1], cz = new double[n + 1];
        double[] lo = new double[n + 1], hi = new double[n + 1];
        int[] tint = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            // t runs −1..1 across the arc and tq = t⁴ bends only the outer columns. At the edges
            // the bottom lifts by 4% of the height and the top drops by 12%.
            double t = -1.0 + 2.0 * i / n;
            double tq = t * t * t * t;
            double yaw = facing + t * half;
            cx[i] = at.x + Math.cos(yaw) * R;
            cz[i] = at.z + Math.sin(yaw) * R;
            lo[i] = bottom + height * 0.04 * tq;
            hi[i] = bottom + height * (1.0 - 0.12 * tq);
            // Gaussian flash on the angle between the column and the attacker, width 0.45 rad. A
            // column 0.45 rad away gets e⁻¹ ≈ 0.37 of the flinch.
            float flash = flinch * (float) Math.exp(-sq((float) (angleGap(yaw, struckAngle) / 0.45)));
            // Brightness falls from 1 at the centre column (t = 0) to 0.5 at the edges, before the
            // flash whitens it.
            float curve = (float) (0.5 + 0.5 * Math.cos(t * Math.PI * 0.5));
            tint[i] = FxGeometry.lerpColor(FxGeometry.lerpColor(STEEL_DEEP, STEEL_HI, curve), WHITE_HOT, flash);
        }

        float face = 0.5F * life;
        float line = 0.3F * life;
        for (int i = 0; i < n; i++) {
            // The panel, brighter toward the lit centre.
            int dimA = tint[i], dimB = tint[i + 1];
            // The view slit keeps only 30% of the panel tint over the dark visor colour.
            int viewA = FxGeometry.lerpColor(VISOR, dimA, 0.3F);
            int viewB = FxGeometry.lerpColor(VISOR, dimB, 0.3F);
            // Lower band, drawn at 80% alpha at its foot rising to full face alpha at the seam.
            FxGeometry.quadShaded(f.b(), f.cam(),
                    cx[i], lo[i], cz[i], dimA, face * 0.8F,
                    cx[i + 1], lo[i + 1], cz[i + 1], dimB, face * 0.8F,
                    cx[i + 1], seam, cz[i + 1], dimB, face,
                    cx[i], seam, cz[i], dimA, face);
            FxGeometry.quadShaded(f.b(), f.cam(),
                    cx[i], seam, cz[i], viewA, line,
                    cx[i + 1], seam, cz[i + 1], viewB, line,
                    cx[i + 1], invent, cz[i + 1], viewB, line,
                    cx[i], invent, cz[i], viewA, line);
            FxGeometry.quadShaded(f.b(), f.cam(),
                    cx[i], invent, cz[i], dimA, face,
                    cx[i + 1], invent, cz[i + 1], dimB, face,
                    cx[i + 1], hi[i + 1], cz[i + 1], dimB, face,
                    cx[i], hi[i], cz[i], dimA, face);
        }

        // A mirror sweep rides the face.
        double out = R + 0.015;
        // sweep cycles through −1.4..1.4 every 2.8 / 0.03 ≈ 93 clock units. It is drawn only while
        // within ±0.9, about 64% of each cycle.
        float sweep = (f.clock() * 0.03F) % 2.8F - 1.4F;
        if (Math.abs(sweep) < 0.9F) {
            // The glint runs diagonally from the seam to the top of the slit, offset ±0.1 in arc
            // position. onFace clamps the position so it never leaves the arc.
            Vec3 s0 = onFace(at, facing, half, out, sweep - 0.1, seam);
            Vec3 s1 = onFace(at, facing, half, out, sweep + 0.1, invent);
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{s0, s1},
                    0.05F * s, 0.05F * s, STEEL_HI, STEEL_HI, 0.75F * life, 0.75F * life);
        }

        // Crisp edge, then a raised spine boss.
        Vec3[] frame = new Vec3[2 * n + 3];
        for (int i = 0; i <= n; i++) {
            double t = -1.0 + 2.0 * i / n;
            frame[i] = onFace(at, facing, half, out, t, lo[i]);
            frame[2 * n + 1 - i] = onFace(at, facing, half, out, t, hi[i]);
        }
        frame[2 * n + 2] = frame[0];
        line(f, frame, 0.05F * s, FxGeometry.lerpColor(STEEL_HI, WHITE_HOT, flinch * 0.6F), 0.9F * life);
        // rim is the outward facing direction; the boss plate sits just outside the arc at 36% of
        // the shield height, facing outward.
        Vec3 rim = new Vec3(Math.cos(facing), 0, Math.sin(facing));
        Vec3 spine = new Vec3(at.x + rim.x * (R + 0.02), bottom + height * 0.36, at.z + rim.z * (R + 0.02));
        FxGeometry.plate(f.b(), f.cam(), spine, rim, UP, 0.12F * s, 0.07F * s, 0.0F, 6,
                STEEL, FxGeometry.lerpColor(STEEL_HI, WHITE_HOT, flinch), 0.85F * life);
    }

    /** Seen from empty air, the shield is the visor alone — a glowing slit carried before the face. */
    private static void visor(SustainFrame f, Vec3 at, double facing, float life, float flinch, double struckAngle) {
        // Visor seam height, shared with glance so sparks start at the same level.
        double seam = visorSeam(f);
        // The visor drifts up to 0.25 further out as the ability ends, while visorSeam lowers it.
        double forward = 0.25 * f.ending();
        int n = SHIELD_COLUMNS;
        Vec3[] topEdge = new Vec3[n + 1];
        Vec3[] inner = new Vec3[n + 1];
        Vec3[] low = new Vec3[n + 1];
        Vec3[] socket = new Vec3[n + 1];
        int[] lit = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            double t = -1.0 + 2.0 * i / n;
            double tq = t * t * t * t;
            double yaw = facing + t * VISOR_HALF;
            double drop = tq * 0.12;
            // Four rows at falling heights: the top edge, inner (0.1 lower), low (0.38 lower) and
            // socket (0.8 lower). Lower rows get less of the forward drift, so the visor leans
            // back as it moves out.
            topEdge[i] = around(at, yaw, VISOR_OWN_EYES + forward, seam - drop);
            inner[i] = around(at, yaw, VISOR_OWN_EYES + forward * 0.9, seam - 0.1 - drop);
            low[i] = around(at, yaw, VISOR_OWN_EYES + forward * 0.6, seam - 0.38 - drop);
            socket[i] = around(at, yaw, VISOR_OWN_EYES, seam - 0.8 - drop);
            float flash = flinch * (float) Math.exp(-sq((float) (angleGap(yaw, struckAngle) / 0.45)));
            float curve = (float) (0.5 + 0.5 * Math.cos(t * Math.PI * 0.5));
            lit[i] = FxGeometry.lerpColor(FxGeometry.lerpColor(STEEL_DEEP, STEEL_HI, curve), WHITE_HOT, flash);
        }
        float metal = 0.8F * life;
        float slit = 0.42F * life;
        float glow = 0.7F * life;
        for (int i = 0; i < n; i++) {
            int dimA = lit[i], dimB = lit[i + 1];
            // Top strip is solid metal. The middle strip is the dark slit. The bottom strip fades
            // from zero alpha at the socket up to the glow alpha, so the visor has no hard lower
            // edge.
            strip(f, inner[i], inner[i + 1], topEdge[i + 1], topEdge[i], dimA, dimB, metal, metal);
            strip(f, low[i], low[i + 1], inner[i + 1], inner[i],
                    FxGeometry.lerpColor(VISOR, dimA, 0.3F), FxGeometry.lerpColor(VISOR, dimB, 0.3F), slit, slit);
            strip(f, socket[i], socket[i + 1], low[i + 1], low[i],
                    dimA, dimB, 0.0F, glow);
        }
        // Mirror sweep and edge.
        float sweep = (f.clock() * 0.03F) % 2.8F - 1.4F;
        if (Math.abs(sweep) < 0.9F) {
            double sweepR = VISOR_OWN_EYES + forward * 0.75 - 0.02;
            Vec3 s0 = onFace(at, facing, VISOR_HALF, sweepR, sweep - 0.1, seam - 0.38);
            Vec3 s1 = onFace(at, facing, VISOR_HALF, sweepR, sweep + 0.1, seam - 0.1);
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{s0, s1},
                    0.04F, 0.04F, STEEL_HI, STEEL_HI, 0.75F * life, 0.75F * life);
        }
        int edge = FxGeometry.lerpColor(STEEL_HI, WHITE_HOT, flinch * 0.6F);
        float tube = 0.9F * life;
        // Silhouette runs socket0, low0, top 0..n, low n, socket n, which is n+5 points tracing
        // the visor's outer outline.
        Vec3[] silhouette = new Vec3[n + 5];
        float[] rimW = new float[n + 5];
        int[] rimCol = new int[n + 5];
        float[] rimA = new float[n + 5];
        silhouette[0] = socket[0];
        silhouette[1] = low[0];
        for (int i = 0; i <= n; i++) {
            silhouette[i + 2] = topEdge[i];
        }
        silhouette[n + 3] = low[n];
        silhouette[n + 4] = socket[n];
        Arrays.fill(rimW, 0.06F);
        Arrays.fill(rimCol, edge);
        Arrays.fill(rimA, tube);
        // Both socket ends get zero alpha so the rim tapers into nothing at the bottom.
        rimA[0] = rimA[n + 4] = 0.0F;
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), silhouette, rimW, rimCol, rimA);
        // Thin seams along the top and bottom of the glass.
        line(f, inner, 0.03F, STEEL, 0.7F * life);
        line(f, low, 0.03F, STEEL, 0.7F * life);
    }

    /** The height the shield carries the eye line at, given everything that nudges it. */
    private static double visorSeam(SustainFrame f) {
        double eyes = f.at().y + f.body().getEyeHeight();
        // Sits 0.72 below the eyes, another 0.4 lower at zero strength, and 0.5 lower at full
        // ending. Strength 1 and ending 0 give eyes − 0.72.
        return eyes - VISOR_DROP - 0.4 * (1.0F - f.strength()) - 0.5 * f.ending();
    }

    /**
     * Quad with colour split left and right (A, B) and alpha split bottom and top (floor, roof).
     */
    private static void strip(SustainFrame f, Vec3 floorA, Vec3 floorB, Vec3 roofB, Vec3 roofA,
                              int tintA, int tintB, float floorAlpha, float roofAlpha) {
        FxGeometry.quadShaded(f.b(), f.cam(),
                floorA.x, floorA.y, floorA.z, tintA, floorAlpha,
                floorB.x, floorB.y, floorB.z, tintB, floorAlpha,
                roofB.x, roofB.y, roofB.z, tintB, roofAlpha,
                roofA.x, roofA.y, roofA.z, tintA, roofAlpha);
    }

    /** The shield glances back: sparks, and the attacker shoved away as a ghost plane. */
    private static void glance(SustainFrame f, Vec3 at, float w, float h, float s,
                               float flinch, double struckAngle, LivingEntity struck, float grow) {
        // u is the progress since the hit, 0 at the hit and 1 when hurtTime runs out.
        float u = 1.0F - flinch;
        // Intensity saturates once flinch ≥ 1/2.2 ≈ 0.45, so the effect stays at full strength for
        // the first half of the flinch before fading.
        float intensity = Math.min(1.0F, flinch * 2.2F) * grow;
        // The spark origin radius matches the surface that was drawn: the shield radius R, or the
        // visor distance in the caster's view.
        double surface = f.bodyShown() ? w * 0.5 + 0.3 * s : VISOR_OWN_EYES;
        double sy = f.bodyShown() ? at.y + h * 0.55 : visorSeam(f);
        Vec3 outward = new Vec3(Math.cos(struckAngle), 0, Math.sin(struckAngle));
        Vec3 spark = new Vec3(at.x + outward.x * surface, sy, at.z + outward.z * surface);
        // Seeding by body id keeps each entity's spark pattern the same from frame to frame.
        sparks(f, spark, outward, s, u, intensity, f.body().getId());

        if (struck == null) {
            return;
        }
        Vec3 foe = struck.getPosition(f.partialTick());
        double reach = Math.hypot(foe.x - at.x, foe.z - at.z);
        // The ghost starts just outside the shield surface and travels out to the attacker.
        double hold = surface + 0.15;
        // When the attacker is within 0.3 of the ghost's start there is no room for the ghost to
        // travel, so only sparks are drawn.
        if (reach <= hold + 0.3) {
            return;
        }
        // creep reaches 1 when u·10/6 ≥ 1, six hurt ticks after the hit. The ghost has arrived
        // before the flinch ends.
        float creep = Math.min(1.0F, u * FLINCH_TICKS / 6.0F);
        // The cubic ease-out carries the ghost most of the way early. Halfway through creep it has
        // covered 87.5% of the gap.
        double distance = hold + (reach - hold) * ease(creep);
        double lo = at.y + h * (f.bodyShown() ? 0.15 : 0.05);
        double hi = at.y + h * (f.bodyShown() ? 0.8 : 0.5);
        // Arc half-angle w·0.8/distance keeps the sheet's width roughly constant as it moves out,
        // capped at 1.1 rad for short distances.
        ghost(f, at, struckAngle, distance, lo, hi, Math.min(1.1, w * 0.8 / distance),
                intensity * (1.0F - 0.6F * creep));
        // Once the ghost is 85% of the way out, a puff marks the attacker at 55% of its height,
        // scaled by its width relative to 0.6 (never below 1).
        if (creep >= 0.85F) {
            float fs = Math.max(1.0F, struck.getBbWidth() / 0.6F);
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), foe.x,
                    foe.y + struck.getBbHeight() * 0.55, foe.z, 0.6F * fs, WHITE_HOT, STEEL, 0.5F * intensity, 12);
        }
    }

    /** A curved plane sheet, thinner toward its ends. */
    private static void ghost(SustainFrame f, Vec3 at, double bearing, double distance,
                              double lo, double hi, double arc, float alpha) {
        // Skips nearly transparent ghosts to save the node arrays and three draw calls.
        if (alpha < 0.01F) {
            return;
        }
        int gn = GHOST_NODES;
        Vec3[] base = new Vec3[gn];
        Vec3[] rideA = new Vec3[gn];
        Vec3[] rideB = new Vec3[gn];
        Vec3[] side = new Vec3[gn];
        float[] half = new float[gn];
        int[] col = new int[gn];
        float[] al = new float[gn];
        float[] rw = new float[gn];
        float[] ra = new float[gn];
        double mid = (lo + hi) * 0.5;
        float halfH = (float) ((hi - lo) * 0.5);
        for (int i = 0; i < gn; i++) {
            // u runs 0..1 across the GHOST_NODES nodes, sweeping yaw from bearing − arc to bearing
            // + arc.
            float u = i / (float) (gn - 1);
            double yaw = bearing - arc + 2.0 * arc * u;
            // thin is 0.35 at both ends and 1 in the middle; it scales height, colour and alpha
            // together so the sheet tapers.
            float thin = 0.35F + 0.65F * (float) Math.sin(Math.PI * u);
            base[i] = around(at, yaw, distance, mid);
            rideA[i] = around(at, yaw, distance, mid + halfH * thin);
            rideB[i] = around(at, yaw, distance, mid - halfH * thin);
            // Using UP as each node's side vector makes the sheet a vertical curtain of
            // half-height half[i].
            side[i] = UP;
            half[i] = halfH * thin;
            col[i] = FxGeometry.lerpColor(STEEL, STEEL_HI, thin);
            al[i] = 0.6F * alpha * thin;
            rw[i] = 0.06F;
            ra[i] = 0.85F * alpha * thin;
        }
        // Body sheet first, then a bright strand along its top edge and one along its bottom.
        FxGeometry.sheet(f.b(), f.cam(), base, side, half, col, al);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), rideA, rw, col, ra);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), rideB, rw, col, ra);
    }

    /* ───────────────────────────── 2 — Sovereign Bastion ───────────────────────────── */

    private static final float REACH = 4.5F;
    /**
     * Base blade radius before the pulse pushes it out.
     */
    private static final float ORBIT = 3.1F;
    private static final float BLADE_DEPTH = 0.6F;
    private static final int BLADES = 3;
    private static final float BLADE_ARC = 50.0F;
    private static final int EDGE_NODES = 9;
    private static final int SMEAR_NODES = 6;
    /**
     * Blade rotation in radians per clock unit.
     */
    private static final float SPIN = 0.17F;
    private static final int RAMPART_SEGMENTS = 28;

    /**
     * Three blades orbit at 120° spacing, stepped in height, and a ground rampart crests under
     * them. Each pulse (f.sincePulse()) flings the blades outward and makes the rampart flare. The
     * hub is drawn only when the body is shown.
     */
    static void sovereignBastion(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float h = body.getBbHeight();
        if (!FxGeometry.visible(at.x - REACH - 1.5, at.y - 3, at.z - REACH - 1.5,
                at.x + REACH + 1.5, at.y + h + 2, at.z + REACH + 1.5)) {
            return;
        }
        float w = Math.max(0.6F, body.getBbWidth());
        float grow = f.strength();
        float life = grow * (1.0F - 0.35F * f.ending());
        // As ending grows the spin winds back by SPIN·12·ending², about 2.04 rad at ending 1, so
        // the blades slow and reverse as they fade.
        double spin = f.clock() * SPIN - SPIN * 12.0 * f.ending() * f.ending();
        float swept = f.sincePulse();
        // pop eases from 0 to 1 over 1.5 units after a pulse, then decays as a Gaussian of width
        // 2.4. At 3.9 units it is e⁻¹ ≈ 0.37.
        float pop = swept < 1.5F ? ease(swept / 1.5F) : (float) Math.exp(-sq((swept - 1.5F) / 2.4F));
        // Pulse throw: at full strength and pop 1 the blades reach 3.1 + 1.1 ≈ 4.2, inside the 4.5
        // rampart; at zero strength only 40% of that throw applies.
        float sweep = ORBIT + 1.0999999F * pop * (0.4F + 0.6F * grow);

        // NaN means no ground was found near the body; its own height is used instead.
        double floor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        if (Double.isNaN(floor)) {
            floor = at.y;
        }
        // The hub sits at mid-body, or half a block above the ground in the caster's view.
        double hubY = f.bodyShown() ? at.y + h * 0.5 : floor + 0.5;
        // With i − 1 running −1, 0 and +1, the three blades are stepped down, level and up by
        // ascend around the hub.
        double ascend = f.bodyShown() ? h * 0.12 : 0.16;
        double sag = f.ending() * (f.bodyShown() ? h * 0.3 : 0.25);

        for (int i = 0; i < BLADES; i++) {
            // Blades are 2π/3 apart, offset by the shared spin.
            double phi = spin + i * (2.0 * Math.PI / BLADES);
            blade(f, at, hubY + (i - 1) * ascend - sag, hubY, phi, sweep, pop, w, life, f.ending());
        }
        rampart(f, at, floor, spin, pop, life, f.ending());
        if (f.bodyShown()) {
            hub(f, at, hubY, w, h, life, f.ending());
        }
    }

    /** One blade: a crescent with a hot edge, a tempered spine, a trailing smear and sparks at the tip. */
    private static void blade(SustainFrame f, Vec3 at, double y, double hubY, double phi,
                              float sweep, float pop, float w, float life, float ending) {
        // Heat glow comes only from the pulse and is gone at ending 1.
        float glow = pop * (1.0F - ending);
        // simmer cools colours toward deep steel by at most 70%, so some warmth stays at the end.
        float simmer = ending * 0.7F;
        Vec3 sector = new Vec3(Math.cos(phi), 0, Math.sin(phi));

        // The blade sheet warms from bronze to straw with the thrust and cools to deep steel as it ends.
        int steelHot = FxGeometry.lerpColor(FxGeometry.lerpColor(BRONZE, STRAW, glow), STEEL_DEEP, simmer);
        FxGeometry.crescentBlade(f.b(), f.cam(), new Vec3(at.x, y, at.z), UP, sector, sweep,
                BLADE_DEPTH, BLADE_ARC, steelHot, Math.min(1.0F, 0.6F + 0.3F * pop) * life);

        // A tapered cutting edge and a tempered spine along the arc.
        double arc = Math.toRadians(BLADE_ARC);
        Vec3[] edge = new Vec3[EDGE_NODES];
        Vec3[] core = new Vec3[EDGE_NODES];
        float[] ew = new float[EDGE_NODES];
        float[] cw = new float[EDGE_NODES];
        int[] ec = new int[EDGE_NODES];
        int[] cc = new int[EDGE_NODES];
        float[] ea = new float[EDGE_NODES];
        float[] ca = new float[EDGE_NODES];
        int edgeHot = FxGeometry.lerpColor(FxGeometry.lerpColor(STRAW, WHITE_HOT, glow), STEEL, simmer);
        for (int i = 0; i < EDGE_NODES; i++) {
            // bulge = sin(πk)^0.7 is zero at both blade tips and 1 mid-arc; the exponent below 1
            // fattens the middle.
            float k = i / (EDGE_NODES - 1.0F);
            double e = phi - arc / 2.0 + arc * k;
            float bulge = (float) Math.pow(Math.sin(Math.PI * k), 0.7);
            // The edge bows outward by up to half the blade depth and the spine bows inward by up
            // to 0.4 of it, giving the crescent's two sides.
            edge[i] = around(at, e, sweep + BLADE_DEPTH * 0.5 * bulge, y);
            core[i] = around(at, e, sweep - BLADE_DEPTH * 0.4 * bulge, y + 0.02);
            ew[i] = 0.04F + 0.05F * bulge;
            cw[i] = 0.03F + 0.08F * bulge;
            ec[i] = edgeHot;
            cc[i] = FxGeometry.lerpColor(FxGeometry.lerpColor(PURPLE, TEMPER_BLUE, k), STEEL_DEEP, simmer);
            // Edge alpha rises toward 1 with glow and falls to 35% at the tips.
            ea[i] = Math.min(1.0F, 0.75F + 0.25F * glow) * (0.35F + 0.65F * bulge) * life;
            ca[i] = 0.85F * (0.35F + 0.65F * bulge) * life;
        }
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), edge, ew, ec, ea);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), core, cw, cc, ca);

        // Motion-blur smear trailing behind the cut.
        Vec3[] smear = new Vec3[SMEAR_NODES];
        float[] sw = new float[SMEAR_NODES];
        int[] sc = new int[SMEAR_NODES];
        float[] sa = new float[SMEAR_NODES];
        for (int i = 0; i < SMEAR_NODES; i++) {
            float k = i / (SMEAR_NODES - 1.0F);
            // The smear starts at the trailing tip (phi − arc/2) and reaches another 0.55 rad
            // back, narrowing and fading toward the end.
            smear[i] = around(at, phi - arc / 2.0 - 0.55 * k, sweep + 0.05, y);
            sw[i] = 0.6F * (1.0F - 0.6F * k);
            sc[i] = FxGeometry.lerpColor(STRAW, BRONZE, k);
            sa[i] = 0.45F * (1.0F - k) * (0.6F + 0.4F * pop) * (1.0F - simmer) * life;
        }
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), smear, sw, sc, sa);

        // The grip arm, seated on the hub.
        double arm = f.bodyShown() ? w * 0.62 : 1.5;
        double tip = sweep - BLADE_DEPTH * 0.4;
        // The arm is drawn only when the blade is at least 0.2 beyond the arm's start, so no
        // inverted or zero-length cylinder appears.
        if (tip > arm + 0.2) {
            FxGeometry.cylinder(f.b(), f.cam(),
                    new Vec3(at.x + sector.x * arm, f.bodyShown() ? hubY : y, at.z + sector.z * arm),
                    new Vec3(at.x + sector.x * tip, y, at.z + sector.z * tip),
                    0.05F, 0.035F, 5,
                    FxGeometry.lerpColor(TEMPER_BLUE, STEEL_DEEP, simmer),
                    FxGeometry.lerpColor(BRONZE, STEEL_DEEP, simmer), 0.75F * life, 0.65F * life);
        }

        // Sparks peeling from the leading tip.
        if (glow > 0.05F) {
            // The leading tip sits 0.3·arc ahead of centre, on the side the blades turn toward as
            // spin increases.
            double lead = phi + arc * 0.3;
            Vec3 leadTip = around(at, lead, sweep + BLADE_DEPTH * 0.45, y);
            // vel is the tangent (−sin, cos), the direction of increasing angle, which is the way
            // the blades move.
            Vec3 vel = new Vec3(-Math.sin(lead), 0, Math.cos(lead));
            Vec3 rad = new Vec3(Math.cos(lead), 0, Math.sin(lead));
            for (int m = 0; m < 2; m++) {
                // Two sparks: m = 0 leans 0.5 outward with 0.25 rise and length 0.7; m = 1 leans
                // 0.9 outward with 0.05 rise and length 1.3.
                Vec3 out = vel.add(rad.scale(0.5 + 0.4 * m)).add(0, 0.25 - 0.2 * m, 0).normalize();
                double len = 0.7 + 0.6 * m;
                FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(),
                        new Vec3[]{leadTip, leadTip.add(out.scale(len))}, 0.08F, 0.015F,
                        WHITE_HOT, ORANGE, 0.9F * glow * life, 0.0F);
            }
        }
    }

    /** A ground ridge around the bastion that crests where the blades pass, drawn in segments. */
    private static void rampart(SustainFrame f, Vec3 at, double floor, double spin,
                                float pop, float life, float ending) {
        // step is the angle of one of the 28 segments.
        double step = Math.PI * 2 / RAMPART_SEGMENTS;
        double[] ground = new double[RAMPART_SEGMENTS];
        for (int i = 0; i < RAMPART_SEGMENTS; i++) {
            double a = i * step;
            // Ground is sampled once per vertex, using the body's floor as the search height, so
            // adjacent segments share end heights.
            ground[i] = SustainKit.groundNear(f.level(), at.x + Math.cos(a) * REACH,
                    floor, at.z + Math.sin(a) * REACH);
        }
        // Height grows from 0.24 to 0.44 with pop, then shrinks to 15% of that as the ability
        // ends.
        float rise = 0.24F + 0.2F * pop;
        rise *= 1.0F - 0.85F * ending;
        for (int i = 0; i < RAMPART_SEGMENTS; i++) {
            // j wraps to 0 so the last segment joins the first and the ring closes.
            int j = (i + 1) % RAMPART_SEGMENTS;
            // A segment is skipped if either end has no ground, leaving a gap rather than a ridge
            // hanging in the air.
            if (Double.isNaN(ground[i]) || Double.isNaN(ground[j])) {
                continue;
            }
            double aLo = i * step;
            double aHi = (i + 1) * step;
            float crest0 = carve(aLo, spin, pop);
            float crest1 = carve(aHi, spin, pop);
            // Each span runs along the ring at 0.02 above ground, 0.32 wide outward, and rises by
            // rise·(1 + crest) at each end.
            FxGeometry.ridgeSpan(f.b(), f.cam(),
                    around(at, aLo, REACH, ground[i] + 0.02),
                    around(at, aHi, REACH, ground[j] + 0.02),
                    new Vec3(Math.cos(aLo) * 0.32, 0, Math.sin(aLo) * 0.32),
                    new Vec3(Math.cos(aHi) * 0.32, 0, Math.sin(aHi) * 0.32),
                    new Vec3(0, rise * (1.0F + crest0), 0),
                    new Vec3(0, rise * (1.0F + crest1), 0),
                    FxGeometry.lerpColor(STEEL, WHITE_HOT, Math.max(crest0, crest1)), STEEL_DEEP,
                    Math.min(1.0F, 0.55F + 0.4F * crest0) * life,
                    Math.min(1.0F, 0.55F + 0.4F * crest1) * life);
        }
    }

    /** Brightness a ridge segment picks up from blade sectors passing its bearing. */
    private static float carve(double a, double spin, float pop) {
        // Takes the strongest blade: each gives a Gaussian of its angular distance, width 0.45
        // rad. A blade directly overhead gives 1·pop and one 0.45 rad away gives 0.37·pop.
        float level = 0.0F;
        for (int i = 0; i < BLADES; i++) {
            double sector = spin + i * (2.0 * Math.PI / BLADES);
            double near = angleGap(a, sector);
            level = Math.max(level, (float) Math.exp(-sq((float) (near / 0.45))));
        }
        return level * pop;
    }

    /** The central hub disc the three arms seat on. */
    private static void hub(SustainFrame f, Vec3 at, double y, float w, float h, float life, float ending) {
        // The disc is 0.14·h thick, centred on y, with its radius equal to the grip arm's start so
        // the arms seat on its rim.
        double half = h * 0.07;
        float arm = w * 0.62F;
        float simmer = ending * 0.7F;
        FxGeometry.cylinder(f.b(), f.cam(), new Vec3(at.x, y - half, at.z), new Vec3(at.x, y + half, at.z),
                arm, arm * 0.92F, 14,
                FxGeometry.lerpColor(TEMPER_BLUE, STEEL_DEEP, simmer),
                FxGeometry.lerpColor(BRONZE, STEEL, simmer), 0.7F * life, 0.8F * life);
    }

    /* ───────────────────────────── 3 — Steel Guard ───────────────────────────── */

    private static final float TAU = (float) (Math.PI * 2);
    /**
     * Rivets per girder, placed at 0.2, 0.5 and 0.8 of its length.
     */
    private static final int RIVETS = 3;
    private static final int COPPER = 0xFFD98A4A;
    private static final int ASH = 0xFFBDB6AF;
    private static final int SLAG_GRAY = 0xFF8A837D;

    /**
     * Raises four or six girders in a ring from the ground, joined by braced hull panels when the
     * body is shown. The ring rocks and flashes when hit and sparks from the hit side. The posts'
     * height grows with strength and collapses as the ability ends.
     */
    static void steelGuard(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float w = Math.max(0.6F, body.getBbWidth());
        float h = Math.max(0.5F, body.getBbHeight());
        float s = w / 0.6F;
        // In the caster's view the ring is pushed out to at least the visor distance so the posts
        // stand clear of the camera.
        float ring = f.bodyShown() ? w * 0.62F : Math.max(w * 0.62F, VISOR_OWN_EYES);
        if (!FxGeometry.visible(at.x - ring - 2, at.y - 2, at.z - ring - 2,
                at.x + ring + 2, at.y + h + 1, at.z + ring + 2)) {
            return;
        }
        float clock = f.clock();
        float grow = f.strength();
        float life = grow * (1.0F - 0.35F * f.ending());
        // Bodies at least 1.6 wide get six posts; smaller ones get four.
        int posts = w >= 1.6F ? 6 : 4;
        // Posts are offset half a spacing from the facing, so with four posts they stand at the
        // diagonals. The default hit angle takes that offset back off.
        double facing = bodyFacing(body, f.partialTick()) + Math.PI / posts;
        float struck = struckFlicker(f);
        LivingEntity foe = struck > 0.0F ? struckBy(f) : null;
        double struckAngle = foe != null ? Math.atan2(foe.getZ() - at.z, foe.getX() - at.x) : facing - Math.PI / posts;
        // Beam radius is 0.07·s (s capped at 4) but never below 0.10: s = 1 gives 0.10, s = 2
        // gives 0.14.
        float beam = Math.max(0.10F, 0.07F * Math.min(s, 4.0F));
        // Post height is 0.92·h when shown, or 0.4 in the caster's view. It starts at 25% at zero
        // strength and drops to 20% at full ending.
        double arm = (f.bodyShown() ? h * 0.92 : VISOR_OWN_EYES / 4.0) * (0.25 + 0.75 * grow) * (1.0 - 0.8 * f.ending());

        double floor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        if (Double.isNaN(floor)) {
            floor = at.y;
        }
        // The square rocks as it soaks the hit, and its beams bend just enough to read as load.
        double rock = struck * Math.sin(clock * 2.6) * 0.05 * Math.min(s, 4.0F);
        // Capstones sit at 92% of the foot radius, so the posts lean slightly inward, only when
        // the body is shown.
        double bend = f.bodyShown() ? 0.92 : 1.0;
        // sheen runs 0..1 up each girder once every 36 clock units.
        float sheen = (clock / 36.0F) % 1.0F;

        Vec3[] foot = new Vec3[posts];
        Vec3[] capstone = new Vec3[posts];
        for (int i = 0; i < posts; i++) {
            double yaw = facing + i * (2.0 * Math.PI / posts);
            double px = at.x + Math.cos(yaw) * ring;
            double pz = at.z + Math.sin(yaw) * ring;
            // Each post samples its own ground so feet follow uneven terrain, falling back to the
            // body's floor.
            double py = SustainKit.groundNear(f.level(), px, floor, pz);
            if (Double.isNaN(py)) {
                py = floor;
            }
            foot[i] = new Vec3(px, py, pz);
            // Capstone radius is scaled by bend, and the rock offset is applied along (−sin, cos),
            // the tangent of the ring.
            capstone[i] = new Vec3(at.x + Math.cos(yaw) * ring * bend - Math.sin(yaw) * rock,
                    py + arm,
                    at.z + Math.sin(yaw) * ring * bend + Math.cos(yaw) * rock);
            anchor(f, foot[i], yaw, beam, life);
            girder(f, foot[i], capstone[i], beam, sheen, life);
        }

        if (f.bodyShown()) {
            for (int i = 0; i < posts; i++) {
                // j wraps so the last hull face joins the last post to the first.
                int j = (i + 1) % posts;
                double aMid = facing + (i + 0.5) * (2.0 * Math.PI / posts);
                // Each face flashes by its mid-angle's distance from the hit, with a wider 0.6 rad
                // Gaussian than the shield uses.
                float flash = struck * (float) Math.exp(-sq((float) (angleGap(aMid, struckAngle) / 0.6)));
                // Braces go on every even face; with four or six posts that is alternate faces
                // around the ring.
                hull(f, foot[i], capstone[i], foot[j], capstone[j], beam, i % 2 == 0, flash, life, f.ending());
            }
        }
        if (struck > 0.0F) {
            Vec3 bearing = new Vec3(Math.cos(struckAngle), 0, Math.sin(struckAngle));
            // Sparks leave just outside the beams at 60% of post height, or 1.6 out and 30% of
            // body height in the caster's view.
            double sr = f.bodyShown() ? ring + beam : 1.6;
            double sy = f.bodyShown() ? floor + arm * 0.6 : at.y + h * 0.3;
            sparks(f, new Vec3(at.x + bearing.x * sr, sy, at.z + bearing.z * sr), bearing, s,
                    1.0F - struck, Math.min(1.0F, struck * 2.2F) * grow, body.getId());
        }
    }

    /** A flat base plate where the post meets the ground. */
    private static void anchor(SustainFrame f, Vec3 foot, double yaw, float beam, float life) {
        // The plate lies flat on the ground (UP normal), oriented along the outward direction,
        // 0.015 up to avoid clipping the ground.
        Vec3 out = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        FxGeometry.plate(f.b(), f.cam(), foot.add(0, 0.015, 0), UP, out, beam * 2.8F, beam * 0.7F,
                0.0F, 6, STEEL, STEEL_HI, 0.8F * life);
    }

    /** One girder: a beam, a sheen climbing it, and rivets along it. */
    private static void girder(SustainFrame f, Vec3 foot, Vec3 head, float beam, float sheen, float life) {
        // Four-sided beam that narrows to 85% at the top.
        FxGeometry.cylinder(f.b(), f.cam(), foot, head,
                beam, beam * 0.85F, 4, STEEL_DEEP, STEEL, 0.75F * life, 0.8F * life);

        // A strand along the beam, brightest where the sheen sits.
        int nodes = 5;
        Vec3[] truss = new Vec3[nodes];
        float[] tw = new float[nodes];
        int[] tc = new int[nodes];
        float[] ta = new float[nodes];
        for (int i = 0; i < nodes; i++) {
            float k = i / (float) (nodes - 1);
            // Node brightness is a Gaussian of width 0.18 around sheen. With only five nodes the
            // highlight steps from node to node as it climbs.
            float lit = (float) Math.exp(-sq((k - sheen) / 0.18F));
            truss[i] = foot.lerp(head, k);
            tw[i] = beam * 0.7F;
            tc[i] = FxGeometry.lerpColor(STEEL, STEEL_HI, lit);
            ta[i] = (0.45F + 0.5F * lit) * life;
        }
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), truss, tw, tc, ta);

        // Rivets at fixed stations.
        for (int i = 0; i < RIVETS; i++) {
            // Stations at 20%, 50% and 80% of the girder's length.
            double k = 0.2 + 0.3 * i;
            Vec3 at = foot.lerp(head, k);
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), at.x, at.y, at.z, beam * 1.1F,
                    STEEL_HI, STEEL, 0.7F * life, 8);
        }
    }

    /** One hull face between two posts: rail, brace, and a toughened panel that catches hits. */
    private static void hull(SustainFrame f, Vec3 footA, Vec3 headA, Vec3 footB, Vec3 headB,
                             float beam, boolean braced, float flash, float life, float ending) {
        // Hull fade uses (1 − ending) on top of life, so hulls are gone at ending 1 while posts
        // still show.
        float fade = life * (1.0F - ending);
        if (fade < 0.01F) {
            return;
        }
        // The lower rail sits at 28% of post height and the top rail at 80%; the panel fills
        // between them.
        Vec3 railA = footA.lerp(headA, 0.28);
        Vec3 railB = footB.lerp(headB, 0.28);
        Vec3 topA = footA.lerp(headA, 0.8);
        Vec3 topB = footB.lerp(headB, 0.8);
        FxGeometry.cylinder(f.b(), f.cam(), railA, railB, beam * 0.6F, beam * 0.6F, 4,
                STEEL, STEEL, 0.65F * fade, 0.65F * fade);
        FxGeometry.cylinder(f.b(), f.cam(), topA, topB, beam * 0.6F, beam * 0.6F, 4,
                STEEL, STEEL, 0.65F * fade, 0.65F * fade);
        if (braced) {
            // An X brace: each diagonal runs from one post's lower rail to the other post's top
            // rail.
            FxGeometry.cylinder(f.b(), f.cam(), railA, topB, beam * 0.45F, beam * 0.45F, 4,
                    STEEL_DEEP, STEEL, 0.55F * fade, 0.55F * fade);
            FxGeometry.cylinder(f.b(), f.cam(), railB, topA, beam * 0.45F, beam * 0.45F, 4,
                    STEEL_DEEP, STEEL, 0.55F * fade, 0.55F * fade);
        }
        // Panel alpha rises from 0.45 to at most 1 with the flash, so a hit face lights up solid.
        float panel = Math.min(1.0F, 0.45F + 0.4F * flash) * fade;
        quad(f, railA, railB, topB, topA,
                FxGeometry.lerpColor(STEEL_DEEP, WHITE_HOT, flash * 0.7F),
                FxGeometry.lerpColor(STEEL, WHITE_HOT, flash), panel, panel);
    }

    /* ───────────────────────────── 4 — Perfect Alloy ───────────────────────────── */

    private static final int[] TEMPER_RUN = {STRAW, BRONZE, PURPLE, TEMPER_BLUE};
    /**
     * One crucible and stream per metal; the aims arrays built in perfectAlloy hold three entries
     * each, matching this length.
     */
    private static final int[] METALS = {COPPER, STEEL_HI, TEMPER_BLUE};
    /**
     * Minimum crucible ring radius in the caster's view.
     */
    private static final float ALLOY_OWN_EYES = 2.2F;
    /**
     * Angle in radians between the facing and each forward crucible in the caster's view.
     */
    private static final double ALLOY_OWN_SPREAD = 0.75;
    private static final float CRUCIBLE_HEIGHT = 0.34F;
    private static final int STREAM_NODES = 12;
    /**
     * A pulse surge covers the stream from base to top over this many clock units.
     */
    private static final float SURGE_TICKS = 6.0F;

    /**
     * Three crucibles pour molten streams that bend up to a bead above the head. In the caster's
     * view the crucibles are fixed relative to the view; around others they turn slowly. The
     * streams meet at the bead, and a surge lobe rises along them after each pulse. Others also
     * show folded temper ribbons over the body.
     */
    static void perfectAlloy(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float w = Math.max(0.6F, body.getBbWidth());
        float h = Math.max(0.9F, body.getBbHeight());
        // Scale is held to 1..3 so very wide bodies do not get oversized crucibles.
        float s = Mth.clamp(w / 0.6F, 1.0F, 3.0F);
        boolean own = !f.bodyShown();
        // For w = 0.6 and s = 1 the ring is 0.3 + 1.25 = 1.55; in the caster's view it is raised
        // to 2.2.
        double ring = w * 0.5 + 1.25 * s;
        if (own) {
            ring = Math.max(ring, ALLOY_OWN_EYES);
        }
        double span = ring + 0.5 * s + 1.0;
        if (!FxGeometry.visible(at.x - span, at.y - 2, at.z - span,
                at.x + span, at.y + h + 2.5 * s, at.z + span)) {
            return;
        }
        float clock = f.clock();
        float grow = f.strength();
        float life = grow * (1.0F - 0.3F * f.ending());
        float swept = f.sincePulse();
        // swell is the surge's position along the stream, sincePulse / 6, and reaches 1 at six
        // units. It runs on to 1.4 so the lobe passes the top, then −1 marks no surge.
        float swell = swept < 8.4F ? (swept / SURGE_TICKS) : -1.0F;

        double floor = groundNear(f, at.x, at.y, at.z);

        // From the caster's own eyes two crucibles stand ahead to either side and one behind;
        // around anyone else the three turn slowly, evenly spaced.
        double[] aims;
        double topBend;
        double sinkY;
        Vec3 brow;
        if (own) {
            double turn = eyeFacing(body.getViewYRot(f.partialTick()));
            // Two crucibles ahead at ±0.75 rad from the view direction and one directly behind.
            aims = new double[]{turn - ALLOY_OWN_SPREAD, turn + ALLOY_OWN_SPREAD, turn + Math.PI};
            topBend = 0.0;
            sinkY = at.y + h + 0.2;
            // The bead sits 0.7 behind the eye and s above head height, so the streams converge
            // out of the way of the view.
            brow = new Vec3(at.x - Math.cos(turn) * 0.7, at.y + h + s, at.z - Math.sin(turn) * 0.7);
        } else {
            // Slow rotation, offset by a hash of the entity id so different bodies' crucibles do
            // not turn in step.
            double turn = clock * 0.004 + SustainKit.hash(body.getId(), 0, 151) * Math.PI * 2;
            aims = new double[]{turn, turn + 2.0 * Math.PI / 3.0, turn + 4.0 * Math.PI / 3.0};
            // topBend twists the upper part of each stream 0.9 rad about the body, which gives the
            // streams a spiral.
            topBend = 0.9;
            sinkY = at.y + h * 0.95 + 0.3 * s;
            brow = new Vec3(at.x, at.y + h + 0.85 * s, at.z);
        }

        for (int c = 0; c < METALS.length; c++) {
            double aim = aims[c];
            double cx = at.x + Math.cos(aim) * ring;
            double cz = at.z + Math.sin(aim) * ring;
            double footY = groundNear(f, cx, floor, cz);
            Vec3 base = new Vec3(cx, footY, cz);
            // The lip rises from the base as strength grows, so crucibles emerge from the ground.
            Vec3 lip = base.add(0, CRUCIBLE_HEIGHT * s * grow, 0);
            crucible(f, base, lip, METALS[c], s, life, f.ending(), swell);

            // sink is the middle control point of each stream's curve, at 95% of the ring radius
            // and about head height.
            Vec3 sink = new Vec3(at.x + Math.cos(aim) * ring * 0.95, sinkY,
                    at.z + Math.sin(aim) * ring * 0.95);
            stream(f, at, lip, sink, brow, topBend, METALS[c], c, s, clock, life, f.ending(), swell);
        }

        alloyBead(f, brow, s, clock, life, f.ending(), swell);
        if (!own) {
            damascus(f, at, bodyFacing(body, f.partialTick()), w, h, s, clock, life, f.ending());
        }
    }

    /** A pad, a low bowl, and the molten dish at its lip. */
    private static void crucible(SustainFrame f, Vec3 base, Vec3 lip, int metal, float s,
                                 float life, float ending, float swell) {
        // Below this life the crucible would be invisible, so its three draw calls are skipped.
        if (life < 0.02F) {
            return;
        }
        // flare is 1 at the pulse and falls to 0 by swell 0.4, 2.4 units later, briefly whitening
        // the dish.
        float flare = swell >= 0.0F && swell < 0.4F ? 1.0F - swell / 0.4F : 0.0F;
        float bowl = 0.3F * s;
        FxGeometry.cylinder(f.b(), f.cam(), base, lip, 0.2F * s, bowl, 8,
                STEEL_DEEP, STEEL, 0.85F * life, 0.9F * life);
        // The dish is mostly white-hot mixed with the metal colour, and cools to deep steel by 85%
        // at full ending.
        int dish = FxGeometry.lerpColor(FxGeometry.lerpColor(metal, WHITE_HOT, 0.4F + 0.5F * flare),
                STEEL_DEEP, 0.85F * ending);
        FxGeometry.disc(f.b(), f.cam(), lip.add(0, -0.02 * s, 0), UP, 0.27F * s, 10,
                dish, metal, 0.95F * life, 0.75F * life);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), lip.x, lip.y + 0.12 * s, lip.z, 0.5F * s,
                metal, metal, 0.4F * life * (1.0F - 0.8F * ending), 10);
    }

    /** One molten stream bending from a crucible up to the bead, with bright beads travelling along it. */
    private static void stream(SustainFrame f, Vec3 at, Vec3 pour, Vec3 bend, Vec3 brow,
                               double topBend, int metal, int column, float s, float clock,
                               float life, float ending, float swell) {
        Vec3[] run = new Vec3[STREAM_NODES];
        float[] cw = new float[STREAM_NODES];
        float[] gw = new float[STREAM_NODES];
        int[] cc = new int[STREAM_NODES];
        float[] ca = new float[STREAM_NODES];
        float[] ga = new float[STREAM_NODES];
        // sealing is the fraction of the stream, from its base, that has drained at this ending.
        float sealing = 0.85F * ending;
        for (int i = 0; i < STREAM_NODES; i++) {
            float k = i / (STREAM_NODES - 1.0F);
            // Quadratic curve from the lip via sink to the bead, then twisted about the body's
            // vertical by topBend·k², so the base stays on its crucible while the top turns most.
            Vec3 spun = turnAbout(at, bezier(pour, bend, brow, k), topBend * k * k);
            run[i] = spun;
            // Bead waves run along the stream; a surge lobe travels along it once.
            float phase = (k * 3.0F - clock * 0.09F + column * 0.33F) * TAU;
            float bead = 0.5F + 0.5F * Mth.sin(phase);
            // Gaussian lobe of width 0.14 centred where the surge is. At swell 0.5 the middle node
            // is fully lit and nodes 0.14 away reach e⁻¹.
            float lobe = swell >= 0.0F ? (float) Math.exp(-sq((k - swell) / 0.14F)) : 0.0F;
            // close is 1 at and above sealing and 0 at or below sealing − 0.12. At ending 1
            // (sealing 0.85) only the top part of the stream remains, so it drains from the
            // crucible upward.
            float close = smooth((k - sealing) / 0.12F + 1.0F);
            // Girth thins by 30% toward the top, by 40% at full ending, and swells by up to 70%
            // under the surge lobe.
            float girth = 0.15F * s * (1.0F - 0.3F * k) * (1.0F - 0.4F * ending) * (1.0F + 0.7F * lobe);
            cw[i] = girth;
            gw[i] = girth * 3.0F;
            int hot = FxGeometry.lerpColor(metal, WHITE_HOT, 0.25F * bead + 0.6F * k * k);
            cc[i] = FxGeometry.lerpColor(hot, WHITE_HOT, lobe);
            ca[i] = Math.min(1.0F, (0.72F + 0.2F * bead + 0.2F * lobe) * life * close);
            ga[i] = 0.3F * life * close;
        }
        // The wide soft glow, three times the core width, is drawn first and the core strand over
        // it.
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), run, gw, cc, ga);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), run, cw, cc, ca);
    }

    /** The alloy bead at the apex: four temper-coloured bands on a slowly tilting sphere. */
    private static void alloyBead(SustainFrame f, Vec3 c, float s, float clock, float life,
                                  float ending, float swell) {
        // The bead swells as the surge arrives.
        float swelled = swell >= 0.0F ? (float) Math.exp(-sq((swell - 1.0F) / 0.3F)) : 0.0F;
        // Radius 0.3·s grows by up to 30% with the surge and shrinks by 45% at full ending.
        float r = 0.3F * s * (1.0F + 0.3F * swelled) * (1.0F - 0.45F * ending);
        // The bands lean over a slow turning axis so temper slides around it.
        Vec3 lean = new Vec3(Math.cos(clock * 0.05) * 0.6, 1.0, Math.sin(clock * 0.05) * 0.6);
        float alpha = 0.9F * life;
        // The temper colours cool toward deep steel as the ability ends.
        float dulled = 0.75F * ending;
        float run = clock * 0.012F;
        // A quarter of π (π/4). Four bands from −π/2 step up to +π/2 and cover the sphere from
        // pole to pole.
        float quarter = 0.7853982F;
        for (int band = 0; band < 4; band++) {
            float lo = -Mth.HALF_PI + band * quarter;
            // Each band's two edges take hues a quarter of the ramp apart, shifted by run so the
            // colours slide across the bands over time.
            int from = FxGeometry.lerpColor(temperHue(Mth.frac(band * 0.25F + run)), STEEL_DEEP, dulled);
            int to = FxGeometry.lerpColor(temperHue(Mth.frac((band + 1) * 0.25F + run)), STEEL_DEEP, dulled);
            FxGeometry.sphereBand(f.b(), f.cam(), c, lean, r, lo, lo + quarter, 2, 12, from, to, alpha, alpha);
        }
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), c.x, c.y, c.z, r * 2.2F,
                WHITE_HOT, STRAW, (0.35F + 0.3F * swelled) * life * (1.0F - ending), 14);
    }

    /** Damascus on the target: folded temper ribbons flickering over the steel. */
    private static void damascus(SustainFrame f, Vec3 at, double facing,
                                 float w, float h, float s, float clock, float life, float ending) {
        // Seven ribbons around the body, each nine nodes from ankle to crown.
        int ribbons = 7;
        int perRibbon = 9;
        double r = w * 0.5 + 0.05;
        // A glint sweeps up the body once every 44 ticks, then rests.
        float cycleClock = clock % 44.0F;
        float fold = cycleClock / 14.0F;
        // glintAt goes from −0.15 to 1.15 so the glint enters below the feet and leaves above the
        // head, not starting part-way up.
        float glintAt = -0.15F + 1.3F * fold;
        // As the ability ends, the ribbons darken to steel from the top down.
        float reading = 1.05F - 1.15F * ending;
        for (int i = 0; i < ribbons; i++) {
            double base = facing + i * (Math.PI * 2 / ribbons);
            Vec3[] spine = new Vec3[perRibbon];
            float[] sw = new float[perRibbon];
            float[] rw = new float[perRibbon];
            int[] sc = new int[perRibbon];
            int[] rc = new int[perRibbon];
            float[] sa = new float[perRibbon];
            float[] ra = new float[perRibbon];
            for (int k = 0; k < perRibbon; k++) {
                float u = k / (float) (perRibbon - 1);
                // Two sines with different frequencies and directions swing each ribbon around the
                // body so the ribbons fold over each other.
                double wave = 0.3 * Math.sin(u * 7.5 + clock * 0.11 + i * 1.7)
                        + 0.12 * Math.sin(u * 13.0 - clock * 0.07 + i * 0.9);
                // The ribbon bows out by up to 12% at mid-height and sits at 90% of the radius at
                // its ends.
                double lift = 0.9 + 0.12 * Math.sin(Math.PI * u);
                // Nodes span 4% to 96% of the body height.
                spine[k] = around(at, base + wave, r * lift, at.y + h * (0.04 + 0.92 * u));
                float shift = 0.5F + 0.5F * Mth.sin(u * 16.0F + i * 2.3F + clock * 0.05F);
                float glint = fold <= 1.0F ? (float) Math.exp(-sq((u - glintAt) / 0.09F)) : 0.0F;
                float dark = smooth((u - reading) / 0.15F);
                int temper = temperHue(Mth.frac(u * 0.6F - clock * 0.01F + i * 0.05F));
                int hot = FxGeometry.lerpColor(FxGeometry.lerpColor(temper, STEEL_HI, 0.3F * shift), WHITE_HOT, glint);
                sc[k] = FxGeometry.lerpColor(hot, STEEL_DEEP, 0.8F * dark);
                rc[k] = FxGeometry.lerpColor(FxGeometry.lerpColor(STEEL_HI, WHITE_HOT, glint), STEEL, dark);
                sw[k] = 0.26F * s;
                rw[k] = 0.045F * s;
                sa[k] = Math.min(1.0F, (0.45F + 0.3F * shift + 0.25F * glint) * life * (1.0F - 0.55F * dark));
                ra[k] = Math.min(1.0F, (0.35F + 0.5F * shift + 0.3F * glint) * life * (1.0F - 0.7F * dark));
            }
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), spine, sw, sc, sa);
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), spine, rw, rc, ra);
        }
    }

    /* ───────────────────────────── 5 — Armor Reinforcement ───────────────────────────── */

    private static final Map<Integer, float[]> SEEN_ARMOR = new HashMap<>();
    /**
     * Age at which the body plates start fading in, after the ties; they take PLATE_FADE_IN more
     * to reach full.
     */
    private static final float PLATE_HANDOFF = 16.0F;
    private static final float PLATE_FADE_IN = 8.0F;
    /** Four plates, ring positions over the torso facing. */
    private static final double[] PLATE_ANGLE = {0.0, Math.PI, Math.PI / 2, -Math.PI / 2};
    private static final double[] PLATE_HEIGHT = {0.55, 0.55, 0.8, 0.8};
    private static final double[] PLATE_TILT = {0.0, 0.0, 0.55, 0.55};
    private static final float PLATE_GLINT_PERIOD = 50.0F;
    private static final int TIES = 4;
    private static final float TIE_OWN_EYES = 2.3F;
    /**
     * Tie i starts driving at age 6 + 1.2·i and takes TIE_SET (8) to seat.
     */
    private static final float TIE_DRIVE = 6.0F;
    private static final float TIE_SET = 8.0F;
    /**
     * Length of the glint that runs along each seated tie after a pulse.
     */
    private static final float TIE_BEAT_TICKS = 5.0F;

    /**
     * Ties are driven into the ground in a staggered sequence, then four plates fade onto the body
     * once the ties have set. Both come apart in staggered order as the ability ends. Age comes
     * from per-entity state in SEEN_ARMOR, so the sequence restarts when a body reappears after a
     * gap.
     */
    static void reinforce(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float w = Math.max(0.5F, body.getBbWidth());
        float h = body.getBbHeight();
        float s = Mth.clamp(w / 0.6F, 1.0F, 3.0F);
        boolean own = !f.bodyShown();
        double ring = w * 0.5 + 0.95 * s;
        if (own) {
            ring = Math.max(ring, TIE_OWN_EYES);
        }
        // armorAge runs before the visibility check so the body's last-seen clock stays fresh
        // while culled; otherwise the sequence would restart when the body came back into view.
        float age = armorAge(f);
        double span = ring + 0.4 * s + 1.0;
        if (!FxGeometry.visible(at.x - span, at.y - 2, at.z - span,
                at.x + span, at.y + h + 1, at.z + span)) {
            return;
        }
        float clock = f.clock();
        // life is plain strength here; ties and plates apply their own staggered ending fades.
        float life = f.strength();
        float ending = f.ending();
        double facing = bodyFacing(body, f.partialTick());
        double floor = groundNear(f, at.x, at.y, at.z);

        ties(f, at, floor, facing, w, s, ring, own, age, life, ending);
        // Only the ties are drawn in the caster's view.
        if (own) {
            // The plates sit on the body, which the caster's own view does not show.
            return;
        }
        // The plates fade in once the ties have set.
        float thick = smooth((age - PLATE_HANDOFF) / PLATE_FADE_IN);
        if (thick <= 0.0F) {
            return;
        }
        float struck = struckFlicker(f);
        LivingEntity foe = struck > 0.0F ? struckBy(f) : null;
        double struckAngle = foe != null ? Math.atan2(foe.getZ() - at.z, foe.getX() - at.x) : facing;
        for (int i = 0; i < PLATE_ANGLE.length; i++) {
            double yaw = facing + PLATE_ANGLE[i];
            // With a known attacker each plate flashes by its angle to the hit; otherwise every
            // plate gets a uniform 45% of the flinch.
            float flash = foe != null
                    ? struck * (float) Math.exp(-sq((float) (angleGap(yaw, struckAngle) / 0.7)))
                    : 0.45F * struck;
            // Fade-in is folded into life so it scales plate alpha, rivets and everything else
            // together.
            armorPlate(f, at, floor, yaw, i, w, h, s, clock, life * thick, ending, flash, body.getId());
        }
    }

    /** One armour plate on the body; it loosens and falls away as the ability ends. */
    private static void armorPlate(SustainFrame f, Vec3 at, double floor, double yaw, int i,
                                   float w, float h, float s, float clock,
                                   float life, float ending, float flash, int id) {
        // recall is staggered by 0.17 per plate: plate 0 loosens over ending 0.15 to 0.45, plate 3
        // over 0.66 to 0.96.
        float recall = smooth((ending - 0.15F - 0.17F * i) / 0.3F);
        float alpha = 0.9F * life * (1.0F - recall);
        if (alpha < 0.01F) {
            return;
        }
        // The rivets pop out just before the plate comes loose.
        float caught = smooth((ending - 0.05F - 0.17F * i) / 0.12F);
        Vec3 aim = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 tangent = new Vec3(-aim.z, 0, aim.x);
        double tilt = PLATE_TILT[i];
        // Face normal is the outward direction tipped up by the plate's tilt angle.
        Vec3 face = aim.scale(Math.cos(tilt)).add(0, Math.sin(tilt), 0);
        if (recall > 0.0F) {
            // A loosening plate turns to face upward as it falls, lying flat once fully recalled.
            face = face.lerp(UP, recall).normalize();
        }
        // The plate hugs the body, gives a little under a hit, and lifts off as it loosens.
        double y = at.y + h * PLATE_HEIGHT[i];
        // The plate sits just off the body surface, lifts up to 0.3·s away as it loosens, and
        // presses in by up to 0.07·s under a hit.
        double ride = w * 0.5 + 0.05 + 0.3 * s * recall - flash * 0.07 * s;
        // A loose plate sinks toward the floor.
        double sink = Math.max(0.0, y - floor - 0.05) * recall * recall;
        Vec3 center = new Vec3(at.x + aim.x * ride, y - sink, at.z + aim.z * ride);
        float size = 0.24F * s * (1.0F + 0.1F * flash);
        // Each plate gleams on its own phase.
        float gleamAt = (clock + i * 6.0F + (id & 63) * 3.7F) % PLATE_GLINT_PERIOD;
        // The glint peaks 10 units into each period, with Gaussian width 3.
        float glint = (float) Math.exp(-sq((gleamAt - 10.0F) / 3.0F));
        FxGeometry.plate(f.b(), f.cam(), center, face, UP, size, 0.05F * s, 0.02F * s, 6,
                STEEL, FxGeometry.lerpColor(STEEL_HI, WHITE_HOT, Math.max(glint, flash)), alpha);
        // Outline traced around the same hexagon as the plate.
        Vec3[] rim = FxGeometry.plateRim(center, face, UP, size, 6);
        line(f, rim, 0.035F * s, FxGeometry.lerpColor(STEEL_HI, WHITE_HOT, flash), 0.85F * alpha);
        // Two rivets, one either side.
        float rivet = 0.95F * life * (1.0F - caught);
        if (rivet < 0.01F) {
            return;
        }
        for (int side = -1; side <= 1; side += 2) {
            // Rivets move sideways and outward as they are caught, popping off the plate.
            Vec3 nail = center.add(tangent.scale(side * (size * 0.65 + 0.2 * s * caught)))
                    .add(face.scale(0.04 * s + 0.45 * s * caught));
            FxGeometry.sphereBand(f.b(), f.cam(), nail, face, 0.05F * s, 0.0F, Mth.HALF_PI,
                    2, 6, STEEL_HI, FxGeometry.lerpColor(WHITE_HOT, ORANGE, flash), rivet, rivet);
        }
    }

    /** Four ties driven into the ground around the body, torn free as the ability ends. */
    private static void ties(SustainFrame f, Vec3 at, double floor, double facing,
                             float w, float s, double ring, boolean own, float age,
                             float life, float ending) {
        // Ties run inward to 1.5 from the centre in the caster's view, or to just outside the body
        // otherwise.
        double from = own ? 1.5 : w * 0.5 + 0.08;
        // When the ring leaves less than 0.25 of tie length, none are drawn.
        if (ring - from < 0.25) {
            return;
        }
        // A glint runs along each set tie just after every pulse.
        float beat = f.sincePulse() / TIE_BEAT_TICKS;
        float size = 0.065F * s;
        for (int i = 0; i < TIES; i++) {
            // Each tie's set progress smoothsteps over TIE_SET, starting 1.2 later than the one
            // before.
            float set = smooth((age - TIE_DRIVE - 1.2F * i) / TIE_SET);
            if (set <= 0.0F) {
                continue;
            }
            // Ties tear loose in order, each over 0.3 of ending, starting at 0.1 and 0.15 apart.
            float melt = smooth((ending - 0.1F - 0.15F * i) / 0.3F);
            float alpha = 0.85F * life * (1.0F - melt);
            if (alpha < 0.01F) {
                continue;
            }
            // Ties sit on the diagonals: 45°, 135°, 225° and 315° from the facing.
            double yaw = facing + Math.PI / 4 + i * (Math.PI / 2);
            Vec3 out = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            double plateX = at.x + out.x * ring;
            double plateZ = at.z + out.z * ring;
            Vec3 plate = new Vec3(plateX, groundNear(f, plateX, floor, plateZ), plateZ);
            // The tie is driven in from the bolt toward the body as it sets.
            double drawTo = ring - (ring - from) * ease(set);
            Vec3 hip = new Vec3(at.x + out.x * drawTo, floor + size, at.z + out.z * drawTo);
            // The outer end lifts off the ground as the tie melts.
            Vec3 rivet = plate.add(0, size + 0.35 * s * melt, 0);
            if (set > 0.01F) {
                FxGeometry.cylinder(f.b(), f.cam(), hip, rivet, size, size, 4, STEEL_DEEP, STEEL, alpha * set, alpha * set);
            }
            // The bolt head spins down as it sets, then spins up and free as the tie tears loose.
            double erect = 0.06 * s + 0.3 * s * (1.0F - set) + 0.3 * s * melt;
            // The head turns 5 rad while seating and another 7 rad while tearing free.
            double swing = yaw + 5.0 * (1.0F - set) + 7.0 * melt;
            FxGeometry.plate(f.b(), f.cam(), plate.add(0, erect, 0), UP, new Vec3(Math.cos(swing), 0, Math.sin(swing)),
                    0.14F * s, 0.06F * s, 0.04F * s, 6, STEEL_DEEP, STEEL_HI, alpha * Math.min(1.0F, set * 3.0F));
            // A glint as the bolt seats.
            float seat = (float) Math.exp(-sq((age - TIE_DRIVE - 1.2F * i - TIE_SET) / 2.0F));
            if (seat > 0.02F) {
                FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), plate.x, plate.y + 0.1 * s, plate.z, 0.4F * s,
                        WHITE_HOT, ORANGE, 0.55F * seat * life, 10);
            }
            // The glint only runs on fully set, intact ties. It slides from the bolt toward the
            // body as beat goes 0→1, a segment up to 0.3 long.
            if (beat < 1.0F && set >= 1.0F && melt <= 0.0F) {
                Vec3 g0 = rivet.lerp(hip, Math.max(0.0, beat - 0.25)).add(0, size, 0);
                Vec3 g1 = rivet.lerp(hip, Math.min(1.0, beat + 0.05)).add(0, size, 0);
                FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{g0, g1}, 0.03F * s, 0.09F * s,
                        STEEL_HI, WHITE_HOT, 0.0F, 0.85F * (1.0F - beat) * life);
            }
        }
    }

    /* ───────────────────────────── 6 — The Guillotine ───────────────────────────── */

    private static final Map<Integer, Shackle> SEEN_BOND = new HashMap<>();
    /**
     * Ball fade-in starts at age 10 and takes SHACKLE_FADE_IN more.
     */
    private static final float SHACKLE_HANDOFF = 10.0F;
    private static final float SHACKLE_FADE_IN = 6.0F;
    private static final int CHAIN_LINKS = 7;
    /**
     * The chain is 15% longer than the straight line from band to rest spot, giving it sag.
     */
    private static final double CHAIN_SLACK = 1.15;
    private static final int BAND_SEGMENTS = 14;
    private static final int DRAG_SPARKS = 4;
    private static final int SCORE_MARKS = 8;
    /**
     * Minimum spacing between ground marks.
     */
    private static final double SCORE_STEP = 0.3;
    /**
     * Clock units a furrow mark takes to fade out.
     */
    private static final float SCORE_LIFE = 30.0F;

    /** Per-body state kept between frames for one ball and chain. */
    private static final class Shackle {
        double ballX;
        double ballZ;
        /** Unit direction from the bearer to the ball's rest spot. */
        double sideX;
        double sideZ;
        double roll;          // rolling angle; dragging advances it
        float born;           // the clock the ball was bound at
        float seen;           // the last clock observed, to spot a re-bind (gap) or a pause
        /**
         * Drag intensity 0..1: it jumps with pull speed and decays by 0.82 per clock unit.
         */
        float drag;
        /**
         * Next slot in the mark ring to write, which once the ring is full is the oldest.
         */
        int next;
        /** Mark ring: [x, y, z, clock] per mark, x NaN when empty so it can never connect. */
        final double[] marks = new double[SCORE_MARKS * 4];

        Shackle() {
            // Every slot starts empty, so the furrow loop sees no marks until score() writes them.
            for (int i = 0; i < marks.length; i++) {
                marks[i] = Double.NaN;
            }
        }
    }

    /**
     * A shackle band on the waist chains an iron ball that rests to one side and is dragged when
     * the body moves beyond the chain's reach. Dragging rolls the ball, throws sparks and leaves
     * fading furrows in the ground. Ball state in SEEN_BOND is updated before culling, so movement
     * while off screen is still accounted for.
     */
    static void guillotine(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float w = Math.max(0.6F, body.getBbWidth());
        float h = body.getBbHeight();
        float s = Mth.clamp(w / 0.6F, 1.0F, 3.0F);
        float clock = f.clock();
        float ending = f.ending();

        double floor = groundNear(f, at.x, at.y, at.z);
        float bandRing = w * 0.55F + 0.06F;
        float ballR = 0.26F * s;
        double waist = at.y + h * 0.45;
        // The band sits on the waist and slides to the ground as the ability ends.
        float drop = smooth((ending - 0.25F) / 0.55F);
        // The band slides from the waist to 0.12·s above the floor; min keeps it no higher than
        // the waist.
        double bandY = Math.min(waist, waist - (waist - (floor + 0.12 * s)) * drop);
        float bandR = bandRing * (1.0F + 0.3F * drop);
        // Where the ball rests and how long its chain is, with some slack over the rest distance.
        double restOut = bandRing + 0.55 * s;
        // The ball rests on the floor unless the waist is more than 2.2·s above it.
        double restY = Math.max(floor + ballR, waist - 2.2 * s);
        // Example w = 0.6, s = 1, h = 1.8, flat floor: band radius 0.39, rest 0.94 out, waist 0.81
        // up, rest centre 0.26 up. That gives hypot(0.55, 0.55) ≈ 0.78, and a chain of about 0.89.
        double chain = CHAIN_SLACK * Math.hypot(restOut - bandRing, waist - restY);

        // bond must run before age is read, since it may start a new Shackle with born = clock.
        Shackle k = bond(f, at, clock);
        float age = clock - k.born;
        // The ball holds its rest spot at first; after that it is free to move.
        if (age < 16.0F) {
            k.ballX = at.x + k.sideX * restOut;
            k.ballZ = at.z + k.sideZ * restOut;
        }
        double px = k.ballX - at.x;
        double pz = k.ballZ - at.z;
        double dist = Math.sqrt(px * px + pz * pz);
        // When the ball sits on the body's axis, its rest side gives a direction instead of
        // dividing by zero.
        Vec3 out = dist < 1.0E-4 ? new Vec3(k.sideX, 0, k.sideZ) : new Vec3(px / dist, 0, pz / dist);

        // The ball can sit no farther out than the chain reaches; past that the body drags it.
        double hangY = bandY - (floor + ballR);
        double hang = chain * chain - hangY * hangY;
        double most = bandR + (hang > 0.0 ? Math.sqrt(hang) : 0.0);
        double pulled = 0.0;
        // Beyond that reach the ball is pulled back onto the limit, and the excess is the distance
        // it was dragged this frame.
        if (dist > most) {
            pulled = dist - most;
            dist = most;
            k.ballX = at.x + out.x * dist;
            k.ballZ = at.z + out.z * dist;
        }

        // The ball rolls as far as it was dragged.
        float dt = Mth.clamp(clock - k.seen, 0.0F, 5.0F);
        k.seen = clock;
        float speed = dt > 0.0F ? (float) (pulled / dt) : 0.0F;
        // drag keeps the larger of the decayed old value and the current speed, which saturates at
        // 0.12 per clock unit.
        k.drag = Math.max(k.drag * (float) Math.pow(0.82, dt), Math.min(1.0F, speed / 0.12F));
        // Rolling without slipping: the angle advances by the dragged distance over the radius.
        k.roll += pulled / ballR;

        double groundY = groundNear(f, k.ballX, floor, k.ballZ);
        // Resting on the local surface, unless the chain holds it up.
        Vec3 ball = new Vec3(k.ballX, Math.max(groundY + ballR, bandY - chain), k.ballZ);
        // A ball within 0.05 of the ground counts as grounded; only a grounded ball scores marks
        // or throws sparks.
        boolean grounded = ball.y - ballR <= groundY + 0.05;
        if (pulled > 0.0 && grounded) {
            // Marks are laid before culling so the furrow trail stays continuous while the effect
            // is off screen.
            score(k, ball.x, groundY, ball.z, clock);
        }

        // Cull box covers the band and the ball, down to the lower of floor and ball, so a ball on
        // a lower ledge still draws.
        double reach = Math.max(dist, bandR) + ballR + 1.0;
        if (!FxGeometry.visible(at.x - reach, Math.min(floor, ball.y) - 1.5, at.z - reach,
                at.x + reach, at.y + h + 1, at.z + reach)) {
            return;
        }

        // The ball fades in after the handoff and thins out near the end.
        float hand = smooth((age - SHACKLE_HANDOFF) / SHACKLE_FADE_IN);
        float life = f.strength() * hand * (1.0F - 0.5F * smooth((ending - 0.7F) / 0.3F));
        if (life < 0.01F) {
            return;
        }
        // Sparks and the glowing bite only show while the grounded ball is still being dragged
        // noticeably.
        boolean loaded = grounded && k.drag > 0.03F;
        Vec3 along = new Vec3(-out.z, 0, out.x);
        // Passing null leaves the furrows as they are; a bite point extends the freshest furrow up
        // to the ball.
        scoring(f, k, loaded ? new Vec3(ball.x, groundY + 0.02, ball.z) : null, s, clock, life);
        if (loaded) {
            dragSparks(f, new Vec3(ball.x, ball.y - ballR * 0.92, ball.z), out, along, s, clock, k.drag * life,
                    body.getId());
        }
        ironBall(f, ball, ballR, out, k.roll, life, loaded ? k.drag : 0.0F);

        // In the caster's own view only a chain along the ground is drawn.
        if (!f.bodyShown()) {
            // In the caster's view the chain runs along the floor from the band's radius to the
            // ball's near side.
            double handY = floor + 0.05;
            Vec3 handAt = new Vec3(at.x + out.x * bandR, handY, at.z + out.z * bandR);
            Vec3 ballHand = new Vec3(ball.x - out.x * ballR * 0.9, handY, ball.z - out.z * ballR * 0.9);
            chainLinks(f, handAt, ballHand, handAt.distanceTo(ballHand), handY, s, life);
            return;
        }

        // The hinged band, locked on the waist and tipping over as the ball pulls.
        double tip = 0.06 + 0.3 * k.drag + 0.35 * drop;
        // normal and aim are UP and out rotated together by tip in their shared plane, so they
        // stay perpendicular.
        Vec3 normal = UP.scale(Math.cos(tip)).add(out.scale(Math.sin(tip)));
        Vec3 aim = out.scale(Math.cos(tip)).subtract(UP.scale(Math.sin(tip)));
        Vec3 center = new Vec3(at.x, bandY, at.z);
        // Half-angle of the gap that opens as the band drops, up to 0.9 rad.
        double open = 0.9 * drop;
        shackleBand(f, center, normal, aim, bandR, 0.1 * s, open, s, life, drop);

        // The chain comes off the edge of the band's gap and sags to the ball.
        Vec3 lip = center.add(aim.scale(Math.cos(open) * bandR)).add(normal.cross(aim).normalize().scale(Math.sin(open) * bandR));
        // The chain ends on the ball's surface facing the lip.
        Vec3 neck = ball.add(lip.subtract(ball).normalize().scale(ballR * 0.9));
        // The chain length drops 0.9·ballR because its end sits on the ball's surface, not its
        // centre.
        chainLinks(f, lip, neck, chain - 0.9 * ballR, floor + 0.04, s, life);
    }

    /** Gets the ball state for this body, starting afresh when it is new or stale. */
    private static Shackle bond(SustainFrame f, Vec3 at, float clock) {
        int id = f.body().getId();
        Shackle k = SEEN_BOND.get(id);
        // State is replaced when missing, when the clock went backward, or when the body was
        // unseen for more than 24 units.
        if (k == null || clock < k.seen || clock - k.seen > 24.0F) {
            // Once over 32 entries, entries unseen for 40 units or from before a clock reset are
            // dropped, bounding the map's growth.
            if (SEEN_BOND.size() > 32) {
                SEEN_BOND.values().removeIf(seen -> clock < seen.seen || clock - seen.seen > 40.0F);
            }
            k = new Shackle();
            Vec3 side = castSide(f, at);
            k.sideX = side.x;
            k.sideZ = side.z;
            // The ball starts at the body's centre; the pin in guillotine moves it to the rest
            // spot on the first frame.
            k.ballX = at.x;
            k.ballZ = at.z;
            k.born = clock;
            k.seen = clock;
            SEEN_BOND.put(id, k);
        }
        return k;
    }

    /** The side the ball rests on: across the line from the nearest other player, else to the body's side. */
    private static Vec3 castSide(SustainFrame f, Vec3 at) {
        Player nearest = null;
        // Only players within 8 blocks count (squared distance 64).
        double best = 8.0 * 8.0;
        for (Player p : f.level().players()) {
            if (p == f.body()) {
                continue;
            }
            double d = p.distanceToSqr(at);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest != null) {
            double sx = at.x - nearest.getX();
            double sz = at.z - nearest.getZ();
            double sl = Math.sqrt(sx * sx + sz * sz);
            if (sl > 0.001) {
                // Rotating the away-from-viewer direction (sx, sz) by 90° puts the ball beside the
                // body as seen from that player, not hidden behind it.
                return new Vec3(-sz / sl, 0, sx / sl);
            }
        }
        // With no nearby player, or one standing on the body, the ball goes to the body's side,
        // 90° from its facing.
        double yaw = bodyFacing(f.body(), f.partialTick()) + Math.PI / 2;
        return new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
    }

    /** The hinged hoop: a thick ring of quads, its two ends parting wider as the band lets go. */
    private static void shackleBand(SustainFrame f, Vec3 c, Vec3 normal, Vec3 u, double r,
                                    double thick, double open, float s, float life, float drop) {
        // w completes a frame with u in the band's plane; the ring is swept in u and w around c.
        Vec3 w = normal.cross(u).normalize();
        Vec3 half = normal.scale(thick);
        double a0 = open;
        // The ring runs from open to 2π − open, leaving a gap of 2·open centred on u, the side
        // facing the ball.
        double span = 2 * Math.PI - 2 * open;
        Vec3 prevLow = null;
        Vec3 prevHigh = null;
        Vec3[] rim = new Vec3[BAND_SEGMENTS + 1];
        for (int i = 0; i <= BAND_SEGMENTS; i++) {
            double a = a0 + span * i / BAND_SEGMENTS;
            Vec3 mid = c.add(u.scale(Math.cos(a) * r)).add(w.scale(Math.sin(a) * r));
            Vec3 low = mid.subtract(half);
            Vec3 high = mid.add(half);
            // Quads start from the second sample, each joining the previous slice to this one.
            if (prevLow != null) {
                quad(f, prevLow, low, high, prevHigh, STEEL_DEEP, STEEL_HI, 0.85F * life, 0.9F * life);
            }
            rim[i] = high;
            prevLow = low;
            prevHigh = high;
        }
        // The bright rim catches the light; while it still grips, a small lock seals the gap.
        line(f, rim, 0.04F * s, STEEL_HI, 0.9F * life);
        float lockLife = life * (1.0F - drop);
        if (lockLife > 0.01F) {
            // The lock sits at angle 0, the middle of the gap, just outside the band, and fades as
            // the band drops.
            FxGeometry.plate(f.b(), f.cam(), c.add(u.scale(r + 0.02)), u, normal, 0.12F * s, 0.06F * s,
                    0.01F * s, 6, STEEL_DEEP, STEEL_HI, 0.9F * lockLife);
        }
    }

    /** A sagging chain of links between two points. */
    private static void chainLinks(SustainFrame f, Vec3 lip, Vec3 neck, double chain, double floor, float s, float life) {
        // The sag follows the chain's slack, but never dips below the given lowest height.
        double horizontal = lip.distanceTo(neck);
        // Shallow-cable sag √(3·d·(L − d)/8) for a chain of length L hung across distance d. With
        // d = 0.8 and L = 0.9 it is √0.03 ≈ 0.17. A taut chain gets none.
        double sag = horizontal < chain ? Math.sqrt(3.0 * horizontal * (chain - horizontal) / 8.0) : 0.0;
        // The midpoint never dips below the given height, so the chain lies on the ground rather
        // than through it.
        sag = Math.min(sag, Math.max(0.0, (lip.y + neck.y) * 0.5 - floor));
        Vec3[] catenary = new Vec3[CHAIN_LINKS + 1];
        for (int i = 0; i <= CHAIN_LINKS; i++) {
            double t = i / (double) CHAIN_LINKS;
            // Parabola offset −4·sag·t·(1 − t) is zero at both ends and −sag at the middle.
            catenary[i] = lip.lerp(neck, t).add(0, -4.0 * sag * t * (1.0 - t), 0);
        }
        // A flat ribbon under the links.
        FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), catenary,
                0.045F * s, 0.045F * s, STEEL_DEEP, STEEL, 0.8F * life, 0.8F * life);
        for (int i = 0; i < CHAIN_LINKS; i++) {
            Vec3 axis = catenary[i + 1].subtract(catenary[i]);
            // Coincident nodes have no direction to orient a link, so that link is skipped.
            if (axis.lengthSqr() < 1.0E-8) {
                continue;
            }
            axis = axis.normalize();
            Vec3 flat = across(axis);
            // Alternate links turn a quarter about the chain.
            Vec3 flip = (i % 2 == 0 ? flat : axis.cross(flat).normalize());
            Vec3 at = catenary[i].lerp(catenary[i + 1], 0.5);
            FxGeometry.plate(f.b(), f.cam(), at, flip, axis, 0.085F * s, 0.0F, 0.0F, 6,
                    STEEL, STEEL_HI, 0.9F * life);
        }
    }

    /** The iron ball, with a glow underneath while it drags. */
    private static void ironBall(SustainFrame f, Vec3 c, float r, Vec3 out, double roll, float life, float drag) {
        // The pole tips forward as the ball rolls.
        Vec3 axis = UP.scale(Math.cos(roll)).subtract(out.scale(Math.sin(roll)));
        // Full sphere pole to pole, five stacks by twelve slices.
        FxGeometry.sphereBand(f.b(), f.cam(), c, axis, r, -Mth.HALF_PI, Mth.HALF_PI,
                5, 12, STEEL_DEEP, STEEL_HI, 0.9F * life, 0.9F * life);
        if (drag > 0.03F) {
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), c.x, c.y - r * 0.8, c.z, r * 1.5F,
                    WHITE_HOT, ORANGE, 0.55F * drag * life, 12);
        }
    }

    /** Sparks jetting from under the ball while it scores ground. */
    private static void dragSparks(SustainFrame f, Vec3 contact, Vec3 out, Vec3 along,
                                   float s, float clock, float life, int id) {
        if (life < 0.02F) {
            return;
        }
        // The spray pattern re-rolls every 2 clock units, not every frame.
        int beat = Mth.floor(clock / 2.0F);
        for (int i = 0; i < DRAG_SPARKS; i++) {
            // Four hashes with distinct salts give each spark its own outward push, sideways
            // spread, rise and length, all stable within a beat.
            double seed = SustainKit.hash(i, beat, id + 61);
            double sideways = (SustainKit.hash(i, beat, id + 62) - 0.5) * 1.6;
            Vec3 fly = out.scale(0.6 + 0.5 * seed).add(along.scale(sideways)).add(0, 0.35 + 0.6 * SustainKit.hash(i, beat, id + 63), 0).normalize();
            double len = 0.3 + 0.45 * SustainKit.hash(i, beat, id + 64);
            // Spark length grows with scale capped at 2; the 0.05 start keeps the root off the
            // contact point.
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{contact.add(fly.scale(0.05)), contact.add(fly.scale(len * Math.min(s, 2.0F)))},
                    0.07F, 0.015F, WHITE_HOT, ORANGE, 0.95F * life, 0.0F);
        }
    }

    /** Lay a ground mark, replacing the oldest; marks closer than a step are ignored. */
    private static void score(Shackle k, double x, double y, double z, float clock) {
        // last is the slot before next, wrapping from 0 to SCORE_MARKS − 1, which holds the newest
        // mark.
        int last = ((k.next + SCORE_MARKS - 1) % SCORE_MARKS) * 4;
        if (!Double.isNaN(k.marks[last])) {
            double dx = x - k.marks[last];
            double dz = z - k.marks[last + 2];
            // A new mark within 0.3 horizontally of the newest one is dropped, so a slow drag does
            // not fill the ring with nearly identical points.
            if (dx * dx + dz * dz < SCORE_STEP * SCORE_STEP) {
                return;
            }
        }
        // Writes into slot next, which once the ring is full overwrites the oldest mark.
        int base = k.next * 4;
        k.marks[base] = x;
        k.marks[base + 1] = y;
        k.marks[base + 2] = z;
        k.marks[base + 3] = clock;
        k.next = (k.next + 1) % SCORE_MARKS;
    }

    /** A furrow between adjacent marks, fading with the mark's age. */
    private static void scoring(SustainFrame f, Shackle k, Vec3 bite, float s, float clock, float life) {
        Vec3 prev = null;
        float prevAge = 0.0F;
        for (int i = 0; i < SCORE_MARKS; i++) {
            // Starting at next walks the ring from oldest to newest, so furrows join consecutive
            // marks in order.
            int base = ((k.next + i) % SCORE_MARKS) * 4;
            // An empty slot ends the current run so no furrow bridges over it.
            if (Double.isNaN(k.marks[base])) {
                prev = null;
                continue;
            }
            float age = clock - (float) k.marks[base + 3];
            Vec3 mark = new Vec3(k.marks[base], k.marks[base + 1] + 0.02, k.marks[base + 2]);
            if (prev != null) {
                furrow(f, prev, mark, prevAge, age, s, life);
            }
            prev = mark;
            prevAge = age;
        }
        // The freshest groove runs up to where the ball is biting.
        if (prev != null && bite != null) {
            // The live segment has age 0 at the ball, so its bite end is freshest.
            furrow(f, prev, bite, prevAge, 0.0F, s, life);
        }
    }

    private static void furrow(SustainFrame f, Vec3 a, Vec3 b, float ageA, float ageB, float s, float life) {
        // Each end fades linearly to nothing over 30 units of age; older ends clamp at 0.
        float fadeA = 1.0F - Mth.clamp(ageA / SCORE_LIFE, 0.0F, 1.0F);
        float fadeB = 1.0F - Mth.clamp(ageB / SCORE_LIFE, 0.0F, 1.0F);
        // A furrow whose both ends have fully faded is not drawn.
        if (fadeA <= 0.0F && fadeB <= 0.0F) {
            return;
        }
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Marks under 0.001 apart have no direction for the furrow's width.
        if (len < 0.001) {
            return;
        }
        // across is the horizontal perpendicular to the furrow, 0.13·s wide.
        Vec3 across = new Vec3(-dz / len * 0.13 * s, 0, dx / len * 0.13 * s);
        Vec3 heap = new Vec3(0, 0.05 * s, 0);
        // The fresh end glows orange and cools to ash with the same fade.
        FxGeometry.ridgeSpan(f.b(), f.cam(), a, b, across, across, heap, heap,
                FxGeometry.lerpColor(ASH, ORANGE, fadeB * fadeB), SLAG_GRAY,
                0.8F * fadeA * life, 0.8F * fadeB * life);
    }

    /** Hot spark lines spraying back from the impact point. */
    private static void sparks(SustainFrame f, Vec3 at, Vec3 outward, float s, float u, float alpha, int id) {
        // Below 0.01 alpha the sparks would be invisible and are skipped.
        if (alpha < 0.01F) {
            return;
        }
        Vec3 side = new Vec3(-outward.z, 0, outward.x);
        // Tails lengthen quickly: spray reaches 1 once u ≥ 0.4.
        float spray = ease(Math.min(1.0F, u * 2.5F));
        int sparks = GLANCES;
        double size = Math.min(s, 3.0F);
        for (int i = 0; i < sparks; i++) {
            // Sparks alternate sides by index, and their lean magnitude is hashed from index and
            // body id.
            double lean = (i % 2 == 0 ? 1.0 : -1.0) * (0.9 + 0.6 * SustainKit.hash(i, id, 31));
            // Each spark leans sideways by sin(lean), outward by 0.6·cos(lean), and rises by a
            // hashed amount before normalising.
            Vec3 fly = side.scale(Math.sin(lean)).add(outward.scale(0.6 * Math.cos(lean)))
                    .add(0, 0.2 + 0.5 * SustainKit.hash(i, id, 32), 0).normalize();
            double len = 0.5 + 0.8 * SustainKit.hash(i, id, 33);
            // Heads fly out as u grows and fall by 0.7·u², so the sparks arc downward late in the
            // flinch.
            Vec3 head = at.add(fly.scale(len * size * (0.3 + 1.3 * u))).add(0, -0.7 * u * u, 0);
            Vec3 tail = head.subtract(fly.scale(len * size * 0.55 * spray));
            // Tail alpha 0 fades each spark from an orange tail to a white-hot head.
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{tail, head},
                    0.015F, 0.07F, ORANGE, WHITE_HOT, 0.0F, 0.95F * alpha);
        }
    }

    /* ───────────────────────────── Shared machinery ───────────────────────────── */

    private static void quad(SustainFrame f, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int colorA, int colorB, float alphaA, float alphaB) {
        // Colour and alpha are split between the a–b edge and the c–d edge.
        FxGeometry.quadShaded(f.b(), f.cam(),
                a.x, a.y, a.z, colorA, alphaA,
                b.x, b.y, b.z, colorA, alphaA,
                c.x, c.y, c.z, colorB, alphaB,
                d.x, d.y, d.z, colorB, alphaB);
    }

    /**
     * Strand with the same width, colour and alpha at every point.
     */
    private static void line(SustainFrame f, Vec3[] pts, float width, int color, float alpha) {
        float[] w = new float[pts.length];
        int[] c = new int[pts.length];
        float[] a = new float[pts.length];
        Arrays.fill(w, width);
        Arrays.fill(c, color);
        Arrays.fill(a, alpha);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, w, c, a);
    }

    /**
     * Point at the given radius and bearing around at's vertical, at an absolute height y.
     */
    private static Vec3 around(Vec3 at, double yaw, double surface, double y) {
        return new Vec3(at.x + Math.cos(yaw) * surface, y, at.z + Math.sin(yaw) * surface);
    }

    /**
     * across is a position −1..1 across an arc of half-width half around facing, clamped so points
     * never leave the arc.
     */
    private static Vec3 onFace(Vec3 at, double facing, double half, double surface, double across, double y) {
        double yaw = facing + Mth.clamp(across, -1.0, 1.0) * half;
        return around(at, yaw, surface, y);
    }

    /** 1 just after a hit, decaying to 0 over {@link #FLINCH_TICKS}. */
    private static float struckFlicker(SustainFrame f) {
        // Zero for non-living bodies and once hurtTime has run out.
        if (!(f.body() instanceof LivingEntity living) || living.hurtTime <= 0) {
            return 0.0F;
        }
        // Subtracting partialTick smooths the countdown between ticks: hurtTime 10 at partial 0
        // gives 1, hurtTime 5 at partial 0.5 gives 0.45.
        return Mth.clamp((living.hurtTime - f.partialTick()) / FLINCH_TICKS, 0.0F, 1.0F);
    }

    /** The living, non-player attacker behind the current hurt, if any. */
    private static LivingEntity struckBy(SustainFrame f) {
        // Only the direct source counts, and only a living, non-player attacker that is alive and
        // not the body itself.
        if (!(f.body() instanceof LivingEntity living) || living.hurtTime <= 0) {
            return null;
        }
        DamageSource source = living.getLastDamageSource();
        if (source != null && source.getDirectEntity() instanceof LivingEntity attacker
                && !(attacker instanceof Player) && attacker != living && attacker.isAlive()) {
            return attacker;
        }
        return null;
    }

    /** The interpolated body yaw as a bearing in the XZ plane. */
    private static double bodyFacing(Entity body, float partialTick) {
        // Living bodies interpolate body yaw with rotLerp, which handles the wrap at ±180°; others
        // use their plain yaw.
        return eyeFacing(body instanceof LivingEntity living
                ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
                : body.getYRot());
    }

    /** Minecraft yaw in degrees to a bearing angle in the XZ plane. */
    private static double eyeFacing(float yaw) {
        double r = Math.toRadians(yaw);
        // Minecraft yaw r points along (−sin r, cos r) in x and z; atan2 of that gives the bearing
        // θ with (cos θ, sin θ) on the same direction. Yaw 0 gives π/2, facing +z.
        return Math.atan2(Math.cos(r), -Math.sin(r));
    }

    private static double angleGap(double a, double b) {
        // IEEEremainder wraps the difference into [−π, π], so abs gives the short way round, 0..π.
        // Angles 0.1 and 2π − 0.1 are 0.2 apart.
        return Math.abs(Math.IEEEremainder(a - b, Math.PI * 2));
    }

    private static float sq(float v) {
        return v * v;
    }

    /**
     * Cubic ease-out: ease(0.5) = 0.875, fast at first and settling at 1.
     */
    private static float ease(float t) {
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    /** Smoothstep of t clamped to [0, 1]. */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0.0F, 1.0F);
        // smooth(0.5) = 0.5 and smooth(0.25) = 0.156; inputs outside 0..1 clamp to 0 or 1.
        return c * c * (3.0F - 2.0F * c);
    }

    /** Ground height near a point, or the given height when none is found. */
    private static double groundNear(SustainFrame f, double x, double near, double z) {
        double ground = SustainKit.groundNear(f.level(), x, near, z);
        // NaN from SustainKit.groundNear means no ground; near is used in its place.
        return Double.isNaN(ground) ? near : ground;
    }

    /** Ticks since this body was first tracked, pruning absent bodies. */
    private static float armorAge(SustainFrame f) {
        float clock = f.clock();
        int id = f.body().getId();
        float[] seen = SEEN_ARMOR.get(id);
        // Tracking restarts when the clock went backward or the body was unseen for over 24 units,
        // so age counts from when it reappeared.
        if (seen == null || clock < seen[1] || clock - seen[1] > 24.0F) {
            // Over 32 tracked ids, entries unseen for 40 units or from before a clock reset are
            // pruned.
            if (SEEN_ARMOR.size() > 32) {
                SEEN_ARMOR.values().removeIf(v -> clock < v[1] || clock - v[1] > 40.0F);
            }
            seen = new float[]{clock, clock};
            SEEN_ARMOR.put(id, seen);
        }
        // The last-seen time is refreshed on every call, which keeps a body's age running while it
        // is drawn each frame.
        seen[1] = clock;
        return clock - seen[0];
    }

    /** A temper hue along the heat ramp, cycling so bands crawl instead of standing still. */
    private static int temperHue(float t) {
        float u = t * 4.0F;
        int i = Mth.floor(u);
        // t·4 picks a step of the four-colour ramp and blends to the next, wrapping with & 3. t =
        // 0.375 gives u = 1.5, halfway from BRONZE to PURPLE.
        return FxGeometry.lerpColor(TEMPER_RUN[i & 3], TEMPER_RUN[(i + 1) & 3], u - i);
    }

    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double t) {
        double u = 1.0 - t;
        // Quadratic curve: a at t = 0 and c at t = 1, pulled toward b between.
        return a.scale(u * u).add(b.scale(2.0 * u * t)).add(c.scale(t * t));
    }

    /** Rotate a point about the vertical through {@code c}. */
    private static Vec3 turnAbout(Vec3 c, Vec3 p, double yaw) {
        // A zero angle returns the same point with no trig.
        if (yaw == 0.0) {
            return p;
        }
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        double rx = p.x - c.x;
        double rz = p.z - c.z;
        // Standard rotation of the horizontal offset by yaw; height is kept.
        return new Vec3(c.x + rx * cos - rz * sin, p.y, c.z + rx * sin + rz * cos);
    }

    private static Vec3 across(Vec3 axis) {
        // For a near-vertical axis the cross with UP vanishes, so the x axis gives the
        // perpendicular instead.
        Vec3 across = axis.cross(UP);
        if (across.lengthSqr() < 1.0E-6) {
            across = axis.cross(new Vec3(1, 0, 0));
        }
        return across.normalize();
    }
}
