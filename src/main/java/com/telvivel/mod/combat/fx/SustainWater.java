/*
 * Draws three client-side, world-space effect loops around a body: a risen tide with circling
 * currents, a healing sea with waves, a water jet, falling drops and splashes on allies, and a
 * mist veil with dew and wisps. Each public entry reads the body, clock and fade values from the
 * SustainFrame it is given. It culls against a box through FxGeometry.visible, then sends quads,
 * strands, sparks and puffs through FxGeometry into the frame's buffer. Per-element randomness
 * comes from SustainKit.hash keyed on an index and a cycle or pulse number, so the pattern holds
 * steady within one cycle. The only shared state is the GROUND map of floor-height grids per
 * entity id, which the sea, caustics, shoreline and rain all read through floorAt.
 */
package com.telvivel.mod.combat.fx;

import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pixelmon/sustain/water-type loops: kingTide, oceansEmbrace, mistVeil. World space. */
final class SustainWater {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private SustainWater() {
    }

    // TIDE
    private static final int TIDE_DEEP = 0xFF2A5FE0;
    private static final int TIDE = 0xFF4C9BFF;
    private static final int CREST = 0xFFE4F3FF;
    /**
     * The fraction of body height the tide wall reaches when flood is 1.
     */
    private static final float TIDE_LINE = 0.64F;
    /**
     * The crest uses TIDE_SIDES + 1 nodes so that the last node, at angle 2π, lands on the first
     * and closes the ring.
     */
    private static final int TIDE_SIDES = 22;
    private static final int BUBBLES = 7;
    private static final int RIP_NODES = 14;
    /**
     * The four RIP_ arrays are indexed by current number and must stay the same length, because
     * ripCurrents loops over RIP_RADIUS.length and indexes the other three arrays with the same
     * counter.
     */
    private static final float[] RIP_RADIUS = {1.15F, 1.45F, 1.75F};
    private static final float[] RIP_HEIGHT = {0.28F, 0.46F, 0.64F};
    private static final float[] RIP_SPEED = {0.17F, 0.13F, 0.15F};
    private static final float[] RIP_ARC = {2.1F, 1.7F, 1.9F};
    private static final int SPRAY = 3;
    private static final float SPRAY_TICKS = 9.0F;
    /**
     * The smallest radius for currents when the body is not shown, so they circle outside the
     * viewpoint instead of through it.
     */
    private static final float OWN_EYES = 1.9F;

    static void kingTide(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        // Girth is floored at 0.6, so scale is never below 1. For example, a width of 1.2 gives
        // scale 2.
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6F;

        // The cull box must hold the outermost current plus its spray. At scale 1 this gives
        // max(1.75, 1.9) * 1.15 + 1 ≈ 3.19; at scale 2, 3.5 * 1.15 + 2 ≈ 6.03.
        double span = Math.max(RIP_RADIUS[RIP_RADIUS.length - 1] * scale, OWN_EYES) * 1.15 + scale;
        if (!FxGeometry.visible(at.x - span, at.y - 1.0, at.z - span,
                at.x + span, at.y + tall + 1.0, at.z + span)) {
            return;
        }

        float strength = f.strength();
        float ebb = f.ending();
        // Flood drops to zero as ebb reaches 1, while life keeps 55% of strength, so the sea wall
        // drains away but the currents only dim. With strength 1 and ebb 0.5, flood is 0.5 and
        // life is 0.775.
        float flood = strength * (1.0F - ebb);
        float life = strength * (1.0F - ebb * 0.45F);

        // The sea is skipped when the body is hidden or when flood is too small to see. The
        // currents are always drawn.
        if (f.bodyShown() && flood > 0.02F) {
            risenSea(f, at, girth, tall, scale, flood, life);
        }
        ripCurrents(f, at, tall, scale, ebb, life);
    }

    private static void risenSea(SustainFrame f, Vec3 at, float girth, float tall, float scale,
                                 float flood, float life) {
        float clock = f.clock();
        double r = girth * 0.8;
        // The water line rises with flood. For a body 2 tall at full flood it sits 2 * 0.64 = 1.28
        // above the feet.
        double line = tall * TIDE_LINE * flood;

        int n = TIDE_SIDES + 1;
        Vec3[] crest = new Vec3[n];
        float[] widths = new float[n];
        int[] colors = new int[n];
        float[] alphas = new float[n];
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2.0 * i / TIDE_SIDES;
            // Two sine swells travel around the ring. They are scaled by flood, so the crest
            // flattens as the tide drains.
            double heave = (0.09 * Math.sin(a * 3.0 - clock * 0.21)
                    + 0.05 * Math.sin(a * 5.0 + clock * 0.13)) * scale * flood;
            // The floor of 0.04 keeps the crest just above the base ring even when heave is
            // negative and the line is near zero.
            crest[i] = new Vec3(at.x + Math.cos(a) * r, at.y + Math.max(0.04, line + heave),
                    at.z + Math.sin(a) * r);
            widths[i] = 0.13F * scale;
            colors[i] = CREST;
            alphas[i] = 0.85F * life;
        }
        for (int i = 0; i < TIDE_SIDES; i++) {
            Vec3 p = crest[i];
            Vec3 q = crest[i + 1];
            // Each quad runs from the base ring at the feet, dark and more opaque, up to two crest
            // nodes, lighter and fainter. Together they form the shaded wall of the water
            // cylinder.
            FxGeometry.quadShaded(f.b(), f.cam(),
                    p.x, at.y, p.z, TIDE_DEEP, 0.55F * life,
                    q.x, at.y, q.z, TIDE_DEEP, 0.55F * life,
                    q.x, q.y, q.z, TIDE, 0.30F * life,
                    p.x, p.y, p.z, TIDE, 0.30F * life);
        }

        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), crest, widths, colors, alphas);

        for (int k = 0; k < BUBBLES; k++) {
            // Each bubble has its own period of 20 + (k * 7) % 11 ticks, for example 27 for k = 1
            // and 23 for k = 2, plus a phase offset. The integer part picks a new hashed angle and
            // radius each cycle, and the fraction t lifts the bubble from the feet to the water
            // line while it fades.
            float turn = (clock + k * 9.1F) / (20.0F + (k * 7) % 11);
            int cycle = Mth.floor(turn);
            float t = turn - cycle;
            double a = SustainKit.hash(k, cycle, 21) * Math.PI * 2;
            double br = r * (0.7 + 0.25 * SustainKit.hash(k, cycle, 22));
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(),
                    at.x + Math.cos(a) * br, at.y + t * line, at.z + Math.sin(a) * br,
                    0.05F * scale, CREST, TIDE, 0.8F * (1.0F - t) * life);
        }
    }

    private static void ripCurrents(SustainFrame f, Vec3 at, float tall, float scale, float ebb, float life) {
        float clock = f.clock();
        // Currents slow to 45% speed at full ebb, rather than stopping.
        float slow = 1.0F - ebb * 0.55F;

        for (int c = 0; c < RIP_RADIUS.length; c++) {
            // When the body is hidden, each current keeps at least OWN_EYES radius. At scale 1,
            // current 0 moves out from 1.15 to 1.9.
            double radius = Math.max(f.bodyShown() ? 0.0 : OWN_EYES, RIP_RADIUS[c] * scale);
            double height = tall * RIP_HEIGHT[c] * (1.0F - ebb * 0.75F);
            if (!f.bodyShown()) {
                // Hidden-body currents are also held below 42% of body height.
                height = Math.min(height, tall * 0.42);
            }
            // The head angle advances with the clock. The c * 2.2 offset spreads the three
            // currents around the circle.
            double head = clock * RIP_SPEED[c] * slow + c * 2.2;

            int n = RIP_NODES + 1;
            Vec3[] pts = new Vec3[n];
            float[] widths = new float[n];
            float[] glowWidths = new float[n];
            int[] colors = new int[n];
            int[] glowColors = new int[n];
            float[] alphas = new float[n];
            float[] glowAlphas = new float[n];
            for (int i = 0; i < n; i++) {
                // t runs from 0 at the head to 1 at the tail, which trails RIP_ARC radians behind.
                // Width falls from 0.42 * scale to 0.05 * scale, and alpha falls to zero at the
                // tail.
                float t = i / (float) RIP_NODES;
                pts[i] = ripPoint(at, head - t * RIP_ARC[c], radius, height, tall, c);
                float taper = 1.0F - t;
                widths[i] = (0.05F + 0.37F * taper * taper) * scale;
                glowWidths[i] = widths[i] * 2.4F;
                // Colour reaches TIDE at t = 1 / 1.8 ≈ 0.56 and stays there along the rest of the
                // tail.
                colors[i] = FxGeometry.lerpColor(CREST, TIDE, Math.min(1.0F, t * 1.8F));
                glowColors[i] = TIDE;
                alphas[i] = 0.90F * life * (1.0F - t * t);
                glowAlphas[i] = alphas[i] * 0.38F;
            }

            // The wide soft glow goes in before the narrow core along the same points.
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts,
                    glowWidths, glowColors, glowAlphas);
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, widths, colors, alphas);

            Vec3 lip = pts[0];
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), lip.x, lip.y, lip.z,
                    0.27F * scale, CREST, TIDE, 0.6F * life, 14);

            for (int d = 0; d < SPRAY; d++) {
                // Each current throws SPRAY droplets on a 9-tick cycle, staggered by d and c. t is
                // how far a droplet is into its cycle.
                float turn = (clock + d * 3.1F + c * 1.7F) / SPRAY_TICKS;
                float t = turn - Mth.floor(turn);
                // Winding the head angle back by t * SPRAY_TICKS ticks finds where the head was
                // when this droplet left, so droplets stay behind the moving head instead of
                // sticking to it.
                double launched = (clock - t * SPRAY_TICKS) * RIP_SPEED[c] * slow + c * 2.2;
                Vec3 from = ripPoint(at, launched, radius, height, tall, c);
                double out = (0.25 + 0.5 * t) * scale;
                // The vertical path 0.45t - 1.1t² peaks near t ≈ 0.2 at about 0.046 * scale. It
                // crosses zero near t ≈ 0.41 and ends 0.65 * scale below the launch point.
                double lift = (0.45 * t - 1.1 * t * t) * scale;
                FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(),
                        from.x + Math.cos(launched) * out, from.y + lift,
                        from.z + Math.sin(launched) * out,
                        0.06F * scale, CREST, TIDE, 0.85F * (1.0F - t) * life);
            }
        }
    }

    private static Vec3 ripPoint(Vec3 at, double a, double radius, double height, float tall, int c) {
        // The radius wobbles by ±8% and the height by ±10% of body height along the angle, and c
        // shifts the phase so the currents do not move in lockstep.
        double r = radius * (1.0 + 0.08 * Math.sin(a * 2 + c));
        double y = at.y + height + tall * 0.1 * Math.sin(a + c * 1.7);
        return new Vec3(at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r);
    }

    /**
     * HEAL_REACH sets the full-strength sea radius, the ally search radius and the outer floor
     * ring. FOE_REACH appears only as a ratio in depthAt.
     */
    private static final float HEAL_REACH = 6.0F;
    private static final float FOE_REACH = 5.0F;

    /**
     * These four timings are measured in ticks since the pulse. Bursts run for the first 7 ticks,
     * and the column and drops start at 1.5. Gouts fly from 1.5 to 10, and each landed drop spurts
     * for 2.5 ticks.
     */
    private static final float PULSE_TICKS = 10.0F;
    private static final float THROW_TICKS = 1.5F;
    private static final float SPLASH_TICKS = 7.0F;
    private static final float JET_TICKS = 2.5F;
    private static final int DROPS = 10;
    private static final int DROP_NODES = 4;
    private static final int GOUT_NODES = 6;
    /**
     * At most this many allies get splashes, picking the nearest.
     */
    private static final int MAX_SPLASHED = 6;
    /**
     * The radius of the hole left in the sea around the viewpoint when the body is not shown.
     */
    private static final float CLEAR_OF_OWN_EYES = 1.5F;
    private static final int SEA_SHALLOW = 0xFF5FE6E0;
    private static final int SEA_DEEP = 0xFF1E8FC8;
    private static final int SHINE = 0xFFC9FFF4;
    private static final int FOAM = 0xFFF2FFFD;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final int SEA_RINGS = 5;
    private static final int SEA_SECTORS = 20;

    private static final int CAUSTIC_LINES = 5;
    private static final int CAUSTIC_NODES = 14;

    private static final int WAVELETS = 7;
    private static final int WAVELET_NODES = 7;
    private static final float WAVELET_ARC = 0.62F;

    private static final int MOUND_BANDS = 3;
    private static final int MOUND_SIDES = 16;

    private static final int COLUMN_SIDES = 12;
    private static final int FLOOR_RINGS = 4;
    private static final int FLOOR_SECTORS = 12;
    /**
     * The cached floor grid is reused while the body stays within 0.5 blocks horizontally, and it
     * is resampled after 10 ticks. An entry unused for 40 ticks is dropped the next time a new id
     * is cached.
     */
    private static final double FLOOR_MOVE = 0.5;
    private static final long FLOOR_REFRESH_TICKS = 10;
    private static final long FLOOR_FORGET_TICKS = 40;

    /** Per-body cache of floor heights: rings 0..4 at r = 0, 1.5, 3, 4.5, 6, twelve sectors each. */
    private static final class Ground {
        /**
         * grid[k][s] holds the floor height at ring k and sector s. Every entry of ring 0 holds
         * the same height, the one under the body.
         */
        final double[][] grid = new double[FLOOR_RINGS + 1][FLOOR_SECTORS];
        /**
         * The dimension, origin and read tick describe where and when the grid was sampled.
         * floorAt measures offsets from this origin, not from the body's current position.
         */
        ResourceKey<Level> dimension;
        double x;
        double y;
        double z;
        long read;
        /**
         * The tick of the last lookup, used only to prune stale entries.
         */
        long used;
    }

    /**
     * Keyed by entity id. Entries are removed only when a new id is added.
     */
    private static final Map<Integer, Ground> GROUND = new HashMap<>();

    static void oceansEmbrace(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6F;
        float ebb = f.ending();
        // The jet rises above the floor by body height plus 1.5 * scale. For height 1 and scale 1
        // that is 2.5, shrinking to 1.125 at full ebb.
        float jet = (tall + 1.5F * scale) * (1.0F - ebb * 0.55F);

        // A fixed span of 7.5 covers the full 6-block sea plus margin. The box reaches 8 below the
        // feet so the cached floor on downward slopes stays inside it.
        double span = 7.5;
        if (!FxGeometry.visible(at.x - span, at.y - 8.0, at.z - span,
                at.x + span, at.y + 6.0 + jet + 2.0, at.z + span)) {
            return;
        }

        boolean shown = f.bodyShown();
        // The sea shrinks to a quarter of its radius at full ebb, from 6 down to 1.5.
        float shore = HEAL_REACH * (1.0F - ebb * 0.75F);
        float life = f.strength() * (1.0F - ebb * 0.4F);
        // A hidden body opens a hole of CLEAR_OF_OWN_EYES at the centre, and every layer below
        // respects it.
        float inner = shown ? 0.0F : CLEAR_OF_OWN_EYES;

        // The grid must be fetched before any layer runs, because each of them samples heights
        // through floorAt.
        Ground ground = ground(f.level(), body.getId(), at);
        double floor = ground.grid[0][0];
        // The top of the jet, measured from the floor height in ring 0 rather than from the body
        // position. Drops and gouts arc out from here.
        Vec3 crest = new Vec3(at.x, floor + jet, at.z);

        sea(f, at, ground, inner, shore, life);
        caustics(f, at, ground, inner, shore, life);
        shoreline(f, at, ground, inner, shore, life);
        if (shown) {
            spring(f, at, floor, girth, scale, jet, life, ebb);
        }
        rain(f, at, ground, crest, inner, shore, life, ebb);
        splashes(f, body, at, crest, inner, life);
    }

    private static void sea(SustainFrame f, Vec3 at, Ground ground, float inner, float shore, float life) {
        float clock = f.clock();

        int nodes = (SEA_RINGS + 1) * SEA_SECTORS;
        double[] xs = new double[nodes];
        double[] ys = new double[nodes];
        double[] zs = new double[nodes];
        int[] colors = new int[nodes];
        float[] alphas = new float[nodes];

        for (int k = 0; k <= SEA_RINGS; k++) {
            // Ring radii are spaced evenly from the inner hole to the shore. With inner 0 and
            // shore 6 they are 0, 1.2, 2.4, 3.6, 4.8 and 6.
            double r = inner + (shore - inner) * k / (float) SEA_RINGS;
            float depth = depthAt(r, shore);
            int water = FxGeometry.lerpColor(SEA_SHALLOW, SEA_DEEP, depth);
            // The shore ring has zero alpha, so the disk fades out at its edge. The inner ring is
            // dimmed to 0.35 only when there is a hole.
            float edge = k == SEA_RINGS ? 0.0F
                    : (k == 0 && inner > 0.0F) ? 0.35F : 1.0F;
            for (int s = 0; s < SEA_SECTORS; s++) {
                double a = Math.PI * 2.0 * s / SEA_SECTORS;
                int i = k * SEA_SECTORS + s;
                xs[i] = at.x + Math.cos(a) * r;
                zs[i] = at.z + Math.sin(a) * r;
                // Each vertex sits 0.06 above the cached floor. The ripple amplitude scales with
                // min(1, r), so the centre stays flat.
                ys[i] = floorAt(ground, xs[i], zs[i]) + 0.06
                        + 0.035 * Math.min(1.0, r)
                        * Math.sin(r * 1.9 - clock * 0.16 + a * 3.0);
                // The product of two sines lies in [-1, 1], so glint stays in [0, 1] and only
                // brightens colour and alpha by bounded amounts.
                float glint = (float) (0.5
                        + 0.5 * Math.sin(r * 2.1 + a * 4.0 - clock * 0.13)
                        * Math.sin(a * 3.0 - r * 1.4 + clock * 0.09));
                colors[i] = FxGeometry.lerpColor(water, SHINE, 0.30F * glint);
                alphas[i] = (0.42F + 0.13F * depth) * (0.9F + 0.2F * glint) * edge * life;
            }
        }

        // Each quad joins sector s and the next sector on ring k to the same pair on ring k + 1.
        // The modulo wraps the last sector back to 0.
        for (int k = 0; k < SEA_RINGS; k++) {
            for (int s = 0; s < SEA_SECTORS; s++) {
                int s1 = (s + 1) % SEA_SECTORS;
                int p = k * SEA_SECTORS + s;
                int q = k * SEA_SECTORS + s1;
                int u = (k + 1) * SEA_SECTORS + s1;
                int v = (k + 1) * SEA_SECTORS + s;
                FxGeometry.quadShaded(f.b(), f.cam(),
                        xs[p], ys[p], zs[p], colors[p], alphas[p],
                        xs[q], ys[q], zs[q], colors[q], alphas[q],
                        xs[u], ys[u], zs[u], colors[u], alphas[u],
                        xs[v], ys[v], zs[v], colors[v], alphas[v]);
            }
        }
    }

    private static void caustics(SustainFrame f, Vec3 at, Ground ground, float inner, float shore, float life) {
        float clock = f.clock();
        int n = CAUSTIC_NODES + 1;

        for (int family = 0; family < 2; family++) {
            // Two families of near-parallel lines, set 1.18 radians apart, cross to form the
            // caustic mesh, and the whole mesh turns slowly with the clock.
            double heading = clock * 0.003 + family * 1.18;
            double dx = Math.cos(heading);
            double dz = Math.sin(heading);
            for (int j = 0; j < CAUSTIC_LINES; j++) {
                // Lines are spread evenly across the diameter. With shore 6 and 5 lines the
                // offsets are -4.8, -2.4, 0, 2.4 and 4.8.
                double offset = -shore + (j + 0.5) * (2.0 * shore / CAUSTIC_LINES);
                Vec3[] pts = new Vec3[n];
                float[] widths = new float[n];
                int[] colors = new int[n];
                float[] alphas = new float[n];
                for (int i = 0; i < n; i++) {
                    double along = -shore + 2.0 * shore * i / CAUSTIC_NODES;
                    double side = offset + 0.32 * Math.sin(along * 1.6 + clock * 0.085 + j * 2.3 + family * 1.1)
                            + 0.14 * Math.sin(along * 3.1 - clock * 0.12 + j);
                    // This rotates the local (along, side) point by the heading into world x and
                    // z.
                    double x = at.x + dx * along - dz * side;
                    double z = at.z + dz * along + dx * side;
                    double r = Math.sqrt((x - at.x) * (x - at.x) + (z - at.z) * (z - at.z));
                    // Lines are fully bright only within shore - 1.3 of the centre and fade to
                    // nothing at shore - 0.4. With a hole they also fade in over 0.6 past the
                    // inner radius.
                    double edge = Mth.clamp((shore - 0.4 - r) / 0.9, 0.0, 1.0);
                    if (inner > 0.0F) {
                        edge *= Mth.clamp((r - inner) / 0.6, 0.0, 1.0);
                    }
                    pts[i] = new Vec3(x, floorAt(ground, x, z) + 0.12, z);
                    widths[i] = 0.20F;
                    colors[i] = SHINE;
                    alphas[i] = 0.55F * (float) edge * life;
                }
                FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, widths, colors, alphas);
            }
        }
    }

    private static void shoreline(SustainFrame f, Vec3 at, Ground ground, float inner, float shore, float life) {
        float clock = f.clock();
        // When a hole leaves less than 1.5 blocks of sea, the wavelets dim in proportion to the
        // space left.
        float room = inner > 0.0F ? Mth.clamp((shore - inner) / 1.5F, 0.0F, 1.0F) : 1.0F;
        int n = WAVELET_NODES + 1;
        Vec3[] lip = new Vec3[n];
        Vec3[] spray = new Vec3[n];
        float[] lipWidths = new float[n];
        float[] sprayWidths = new float[n];
        int[] lipColors = new int[n];
        int[] sprayColors = new int[n];
        float[] lipAlphas = new float[n];
        float[] sprayAlphas = new float[n];
        Arrays.fill(lipColors, FOAM);
        Arrays.fill(sprayColors, SHINE);

        for (int w = 0; w < WAVELETS; w++) {
            // Each wavelet has its own period of 24 + (w * 7) % 13 ticks, for example 31 for w = 1
            // and 25 for w = 2, and a fresh hashed position each cycle.
            float turn = (clock + w * 11.3F) / (24.0F + (w * 7) % 13);
            int cycle = Mth.floor(turn);
            float t = turn - cycle;
            // Alpha fades in over the first 12% of the cycle and out over the last 30%. Nearly
            // invisible wavelets are skipped.
            float alpha = 0.80F
                    * smooth(t / 0.12F)
                    * (1.0F - smooth((t - 0.7F) / 0.3F))
                    * room * life;
            if (alpha < 0.02F) {
                continue;
            }

            // Each wavelet sits centred in its own slice of the circle, jittered by up to 0.3 of a
            // slice either way per cycle.
            double middle = (w + 0.5 + (SustainKit.hash(w, cycle, 31) - 0.5) * 0.6) * Math.PI * 2 / WAVELETS;
            // The wavelet rolls in from shore - 1 to shore - 0.15 by t = 0.6, then creeps out to
            // shore + 0.2 by t = 1.
            double r = shore - 1.0 + 0.85 * smooth(t / 0.6F) + 0.35 * Math.max(0.0F, (t - 0.6F) / 0.4F);
            if (inner > 0.0F) {
                r = Math.max(r, inner + 0.30);
            }
            // Height climbs from 0.14 to 0.64 by mid-cycle, then collapses to 0.06 by t = 0.68.
            float rise = t < 0.5F
                    ? 0.14F + 0.50F * smooth(t / 0.5F)
                    : 0.64F - 0.58F * smooth((t - 0.5F) / 0.18F);
            float half = 0.30F + 0.40F * smooth((t - 0.5F) / 0.5F);
            // The curl is zero outside t between 0.3 and 0.7 and peaks at t = 0.5, just as the
            // rise tops out.
            float curl = (float) Math.sin(Math.PI * Mth.clamp((t - 0.3F) / 0.4F, 0.0F, 1.0F));

            Vec3 prev = null;
            Vec3 prevOff = null;
            Vec3 prevUp = null;
            float prevAlpha = 0.0F;
            for (int i = 0; i < n; i++) {
                float taper = (float) Math.sin(Math.PI * i / WAVELET_NODES);
                double a = middle + (i / (double) WAVELET_NODES - 0.5) * WAVELET_ARC;
                double c = Math.cos(a);
                double s = Math.sin(a);
                double rr = r + 0.12 * Math.sin(a * 7 + clock * 0.09);
                double x = at.x + c * rr;
                double z = at.z + s * rr;
                Vec3 p = new Vec3(x, floorAt(ground, x, z) + 0.04, z);
                Vec3 off = new Vec3(c * half, 0.0, s * half);
                Vec3 up = new Vec3(0.0, rise * (0.25F + 0.75F * taper), 0.0);
                float nodeAlpha = alpha * (float) Math.sqrt(taper);
                // Spans join each node to the one before, so node 0 only seeds prev. The sqrt of
                // the sine taper keeps the ends thin but not cut off.
                if (prev != null) {
                    FxGeometry.ridgeSpan(f.b(), f.cam(), prev, p, prevOff, off, prevUp, up,
                            FOAM, SEA_DEEP, prevAlpha, nodeAlpha);
                }
                Vec3 top = p.add(up);
                // The lip leans outward and drops with the curl, and the spray rises above the
                // top. The arrays are reused, but every node is rewritten for each wavelet before
                // it is drawn.
                lip[i] = top.add(c * 0.30 * curl, -0.12 * curl, s * 0.30 * curl);
                spray[i] = top.add(c * 0.15 * curl, 0.18 + 0.30 * curl, s * 0.15 * curl);
                lipWidths[i] = 0.02F + 0.14F * taper;
                sprayWidths[i] = 0.55F * taper;
                lipAlphas[i] = Math.min(1.0F, 1.15F * alpha) * curl * taper;
                sprayAlphas[i] = 0.50F * alpha * curl * taper;
                prev = p;
                prevOff = off;
                prevUp = up;
                prevAlpha = nodeAlpha;
            }
            // Lip and spray are skipped when the wave is not curling, since their alphas would be
            // near zero anyway.
            if (curl > 0.02F) {
                FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), spray,
                        sprayWidths, sprayColors, sprayAlphas);
                FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), lip,
                        lipWidths, lipColors, lipAlphas);
            }
        }
    }

    private static void spring(SustainFrame f, Vec3 at, double floor, float girth, float scale,
                               float jet, float life, float ebb) {
        float clock = f.clock();
        float since = f.sincePulse();
        // Surge decays by e every 3 ticks after the pulse: 1 at the pulse, about 0.37 at 3 ticks.
        // It briefly swells the mound to 1.05 * scale in radius.
        float surge = (float) Math.exp(-since / 3.0);
        float radius = (0.85F + 0.20F * surge) * scale;
        float height = (0.24F + 0.32F * surge) * scale * (1.0F - ebb * 0.8F);
        double y = floor + 0.03;

        for (int band = 0; band < MOUND_BANDS; band++) {
            // Three bands span latitude 0 at the rim to π/2 at the top. Colour shifts toward SHINE
            // and alpha falls from 0.60 to 0.22 going up.
            float k0 = band / (float) MOUND_BANDS;
            float k1 = (band + 1) / (float) MOUND_BANDS;
            double l0 = k0 * Math.PI / 2;
            double l1 = k1 * Math.PI / 2;
            int c0 = FxGeometry.lerpColor(SEA_SHALLOW, SHINE, k0);
            int c1 = FxGeometry.lerpColor(SEA_SHALLOW, SHINE, k1);
            float a0 = (0.60F - 0.38F * k0) * life;
            float a1 = (0.60F - 0.38F * k1) * life;
            for (int s = 0; s < MOUND_SIDES; s++) {
                double t0 = Math.PI * 2 * s / MOUND_SIDES;
                double t1 = Math.PI * 2 * (s + 1) / MOUND_SIDES;
                Vec3 p00 = moundPoint(at, y, radius, height, l0, t0, clock);
                Vec3 p01 = moundPoint(at, y, radius, height, l0, t1, clock);
                Vec3 p11 = moundPoint(at, y, radius, height, l1, t1, clock);
                Vec3 p10 = moundPoint(at, y, radius, height, l1, t0, clock);
                FxGeometry.quadShaded(f.b(), f.cam(),
                        p00.x, p00.y, p00.z, c0, a0,
                        p01.x, p01.y, p01.z, c0, a0,
                        p11.x, p11.y, p11.z, c1, a1,
                        p10.x, p10.y, p10.z, c1, a1);
            }
        }

        // The column rises over THROW_TICKS, starts falling 1 tick after that, and is gone 3.5
        // ticks later, by tick 6. Before the pulse settles, rising is 0, so nothing is drawn.
        float rising = smooth(since / THROW_TICKS);
        float falling = smooth((since - THROW_TICKS - 1.0F) / 3.5F);
        float column = rising * (1.0F - falling);
        if (column < 0.02F) {
            return;
        }
        float alpha = (1.0F - falling * 0.5F) * life;
        Vec3 base = new Vec3(at.x, y, at.z);
        Vec3 head = new Vec3(at.x, y + jet * column, at.z);
        float rb = girth * 0.62F;
        float rt = girth * 0.48F;
        // A wider, fainter shell goes in before the solid column to give it a halo.
        FxGeometry.cylinder(f.b(), f.cam(), base, head, rb * 1.3F, rt * 1.6F,
                COLUMN_SIDES, SEA_SHALLOW, SEA_SHALLOW, 0.20F * alpha, 0.10F * alpha);
        FxGeometry.cylinder(f.b(), f.cam(), base, head, rb, rt,
                COLUMN_SIDES, SEA_DEEP, SHINE, 0.50F * alpha, 0.35F * alpha);
        // The cap grows as the column rises and swells further as it falls, spreading into a
        // splash at the head.
        float cap = girth * (0.5F + 0.25F * rising + 0.35F * falling);
        FxGeometry.sphereBand(f.b(), f.cam(), head.subtract(0.0, cap * 0.35, 0.0), UP, cap,
                -0.4F, (float) (Math.PI / 2), 2, COLUMN_SIDES,
                SEA_SHALLOW, FOAM, 0.55F * alpha, 0.75F * alpha);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), head.x, head.y, head.z,
                cap * 1.5F, SHINE, SEA_SHALLOW, 0.40F * alpha, 14);
    }

    private static Vec3 moundPoint(Vec3 at, double y, float radius, float height, double lat, double lon, float clock) {
        double cos = Math.cos(lat);
        // Rim wobble is scaled by cos(lat), so it vanishes at the top of the mound.
        double w = cos * radius * (1.0 + 0.09 * cos * Math.sin(lon * 4 + clock * 0.33));
        double h = Math.sin(lat) * height * (1.0 + 0.12 * cos * Math.sin(lon * 3 - clock * 0.27));
        return new Vec3(at.x + Math.cos(lon) * w, y + h, at.z + Math.sin(lon) * w);
    }

    private static void rain(SustainFrame f, Vec3 at, Ground ground, Vec3 crest,
                             float inner, float shore, float life, float ebb) {
        float since = f.sincePulse();
        if (since < THROW_TICKS) {
            return;
        }
        // This reconstructs the pulse tick from game time, partial tick and time since the pulse.
        // It seeds every hash below, so each pulse keeps one fixed drop pattern.
        int pulse = (int) Math.round((double) f.level().getGameTime() + f.partialTick() - since);
        // Ten drops at ebb 0 and four at full ebb, never fewer than one.
        int drops = Math.max(1, Math.round(DROPS * (1.0F - ebb * 0.6F)));
        float near = inner > 0.0F ? inner + 0.4F : 1.2F;
        // Far is held at or above near, so a shrunken sea never reverses the landing band.
        float far = Math.max(near, shore - 0.5F);
        double turn = SustainKit.hash(0, pulse, 45) * Math.PI * 2;

        int n = DROP_NODES + 1;
        Vec3[] pts = new Vec3[n];
        float[] widths = new float[n];
        int[] colors = new int[n];
        float[] alphas = new float[n];
        for (int j = 0; j < drops; j++) {
            // Drops are spread evenly around the circle with jitter of up to 0.4 of a slice, and
            // the whole pattern is turned by a per-pulse angle.
            double a = turn + (j + 0.5 + (SustainKit.hash(j, pulse, 41) - 0.5) * 0.8) * Math.PI * 2 / drops;
            // Taking the square root of the hash pushes landings outward, which evens their
            // density over the band's area.
            double r = near + (far - near) * Math.sqrt(SustainKit.hash(j, pulse, 42));
            float flight = 4.0F + 2.0F * SustainKit.hash(j, pulse, 43);
            float lift = 0.4F + 0.6F * SustainKit.hash(j, pulse, 44);
            double x = at.x + Math.cos(a) * r;
            double z = at.z + Math.sin(a) * r;
            double y = floorAt(ground, x, z) + 0.08;
            float u = (since - THROW_TICKS) / flight;

            if (u < 1.0F) {
                // The streak's tail trails its head by 0.2 of the flight. It is clipped at inner /
                // r so that, with a hole, the part of the arc above the viewpoint is not drawn.
                float tail = Math.max((float) (inner / r), u - 0.2F);
                if (u <= tail) {
                    continue;
                }
                for (int i = 0; i < n; i++) {
                    float k = i / (float) DROP_NODES;
                    // Node 0 is the head at progress u, and later nodes step back toward the tail.
                    pts[i] = arc(crest, x, y, z, lift, u + (tail - u) * k);
                    widths[i] = 0.17F * (1.0F - k * 0.8F);
                    colors[i] = FxGeometry.lerpColor(FOAM, SEA_SHALLOW, k);
                    alphas[i] = 0.85F * (1.0F - k * 0.8F) * life;
                }
                FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, widths, colors, alphas);
                FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), pts[0].x, pts[0].y, pts[0].z,
                        0.07F, FOAM, SEA_SHALLOW, 0.8F * life);
            } else {
                // After landing, each drop spurts a small jet for JET_TICKS ticks. Its height
                // follows a sine bump, and the drop is skipped once the jet has finished.
                float v = (since - THROW_TICKS - flight) / JET_TICKS;
                if (v >= 1.0F) {
                    continue;
                }
                double h = Math.sin(Math.PI * v) * (0.6 + 0.4 * lift);
                float fade = (1.0F - v * 0.5F) * life;
                FxGeometry.cylinder(f.b(), f.cam(),
                        new Vec3(x, y, z), new Vec3(x, y + h, z),
                        0.15F, 0.04F, 6, SEA_SHALLOW, FOAM, 0.75F * fade, 0.60F * fade);
                FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), x, y + h + 0.05, z,
                        0.08F, FOAM, SEA_SHALLOW, 0.9F * fade);
                FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), x, y + 0.12, z,
                        0.34F, SHINE, SEA_SHALLOW, 0.35F * (1.0F - v) * life, 10);
            }
        }
    }

    private static void splashes(SustainFrame f, Entity body, Vec3 at, Vec3 crest, float inner, float life) {
        float since = f.sincePulse();
        // Bursts and gouts overlap from tick 1.5 to 7, and an ally can get both at once.
        boolean bursting = since < SPLASH_TICKS;
        boolean flying = since >= THROW_TICKS && since < PULSE_TICKS;
        if (!bursting && !flying) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        for (LivingEntity ally : allies(f, body, at)) {
            if (SelfView.hidden(mc, ally)) {
                continue;
            }
            Vec3 feet = ally.getPosition(f.partialTick());
            double dx = feet.x - at.x;
            double dz = feet.z - at.z;
            double reach = Math.sqrt(dx * dx + dz * dz);
            // With a hole, allies standing inside or just past it get no splashes.
            if (inner > 0.0F && reach < inner + 0.5) {
                continue;
            }
            float girth = Math.max(0.4F, ally.getBbWidth());
            float tall = ally.getBbHeight();
            if (bursting) {
                burst(f, feet, girth, tall, since / SPLASH_TICKS, life);
            }
            if (flying) {
                // Progress across the flying window: 0 at tick 1.5 and 1 at tick 10.
                gout(f, crest, feet, tall, reach, inner, (since - THROW_TICKS) / (PULSE_TICKS - THROW_TICKS), life);
            }
        }
    }

    private static void gout(SustainFrame f, Vec3 crest, Vec3 feet, float tall, double reach,
                             float inner, float u, float life) {
        // The trail spans 0.22 of the flight. With a hole it is clipped at inner / reach, capped
        // at 1, and the 0.01 floor on reach avoids dividing by zero.
        float tail = Math.max((float) Math.min(1.0, inner / Math.max(reach, 0.01)), u - 0.22F);
        if (u <= tail) {
            return;
        }
        double x = feet.x;
        double y = feet.y + tall + 0.1;
        double z = feet.z;
        // Farther allies get a higher arc. At reach 5, lift is 1.4.
        float lift = (float) (0.8 + 0.12 * reach);

        int n = GOUT_NODES + 1;
        Vec3[] pts = new Vec3[n];
        float[] widths = new float[n];
        float[] glowWidths = new float[n];
        int[] colors = new int[n];
        float[] alphas = new float[n];
        float[] glowAlphas = new float[n];
        for (int i = 0; i < n; i++) {
            float k = i / (float) GOUT_NODES;
            pts[i] = arc(crest, x, y, z, lift, u + (tail - u) * k);
            widths[i] = 0.30F * (1.0F - k * 0.75F);
            glowWidths[i] = widths[i] * 2.2F;
            colors[i] = FxGeometry.lerpColor(FOAM, SEA_SHALLOW, k);
            alphas[i] = 0.90F * (1.0F - k * 0.7F) * life;
            glowAlphas[i] = alphas[i] * 0.35F;
        }

        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, glowWidths, colors, glowAlphas);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, widths, colors, alphas);
        Vec3 head = pts[0];
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), head.x, head.y, head.z,
                0.34F, SHINE, SEA_SHALLOW, 0.45F * life, 12);
    }

    private static void burst(SustainFrame f, Vec3 feet, float girth, float tall, float u, float life) {
        double drop = tall + 0.05;
        double head = feet.y + drop;
        // For the first 35% of the burst a dome of water sits on the ally's head, widening from
        // 0.5 to 0.85 of girth as it fades.
        if (u < 0.35F) {
            float k = u / 0.35F;
            float r = girth * (0.5F + 0.35F * k);
            float a = (1.0F - k) * life;
            FxGeometry.sphereBand(f.b(), f.cam(), new Vec3(feet.x, head - r * 0.3, feet.z),
                    UP, r, -0.4F, (float) (Math.PI / 2), 2, 12,
                    SEA_SHALLOW, FOAM, 0.7F * a, 0.8F * a);
        }
        // Both ends of the falling sheet slide from head to feet. The lower end gets there by u =
        // 0.6, and the upper end starts at u = 0.15 and gets there at u = 1. At u = 0.3 they sit
        // 0.5 and about 0.08 of the drop below the head.
        double low = head - drop * smooth(u / 0.6F);
        double high = head - drop * smooth((u - 0.15F) / 0.85F);
        float fade = (1.0F - u) * life;
        if (high - low > 0.05) {
            FxGeometry.cylinder(f.b(), f.cam(),
                    new Vec3(feet.x, low, feet.z), new Vec3(feet.x, high, feet.z),
                    girth * 0.75F, girth * 0.55F, 10, SEA_SHALLOW, SHINE, 0.7F * fade, 0.35F * fade);
        }
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), feet.x, feet.y + tall * 0.55, feet.z,
                girth * 0.9F, SHINE, SEA_SHALLOW, 0.40F * fade, 14);
    }

    private static List<LivingEntity> allies(SustainFrame f, Entity body, Vec3 at) {
        double pad = HEAL_REACH + 1.0;
        AABB box = new AABB(at.x - pad, at.y - pad, at.z - pad, at.x + pad, at.y + pad, at.z + pad);
        // The box query is narrowed to a 6-block sphere around the body and copied into an
        // ArrayList so it can be sorted here.
        List<LivingEntity> near = new ArrayList<>(f.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != body && e.isAlive() && isAlly(e)
                        && e.position().distanceToSqr(at) <= HEAL_REACH * HEAL_REACH));
        if (near.size() > MAX_SPLASHED) {
            // When more than MAX_SPLASHED allies qualify, the nearest ones are kept and a subList
            // view of the sorted list is returned.
            near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
            return near.subList(0, MAX_SPLASHED);
        }
        return near;
    }

    private static boolean isAlly(Entity e) {
        // Players count as allies, and so do Pixelmon client entities with an owner UUID.
        return e instanceof Player
                || (e instanceof AbstractClientEntity mon && mon.getOwnerUUID() != null);
    }

    // VEIL
    private static final int VEIL_MIST = 0xFFEAF7FB;
    private static final int VEIL_SHADE = 0xFF7FC6D9;
    private static final int DEW = 0xFFF7FFFF;
    private static final int DEW_DEEP = 0xFF4FA3D6;
    private static final int FOLDS = 4;
    private static final int FOLD_NODES = 18;
    /**
     * The base height of each fold as a fraction of body height. Each fold then climbs FOLD_CLIMB
     * further along its length.
     */
    private static final float[] FOLD_START = {0.04F, 0.24F, 0.44F, 0.62F};
    private static final float FOLD_CLIMB = 0.24F;
    private static final float FOLD_ARC = 4.6F;
    /**
     * Speeds alternate in sign, so neighbouring folds wind in opposite directions.
     */
    private static final float[] FOLD_SPEED = {0.034F, -0.026F, 0.030F, -0.022F};
    private static final int DEW_DROPS = 14;
    private static final int DEW_TRAIL = 4;
    private static final int WISPS = 3;
    private static final int WISP_NODES = 8;
    private static final float VEIL_CLEAR = 1.7F;

    static void mistVeil(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6F;
        // Spread grows more slowly than scale: 1 at scale 1 and 1.4 at scale 2.
        float spread = 0.6F + 0.4F * scale;

        // At girth 0.6 the box's horizontal half-size is max(1.8, 0.75) + 2.6 + 0.5 = 4.9.
        double span = Math.max(1.8F, girth * 1.25) + 2.6 * spread + 0.5;
        if (!FxGeometry.visible(at.x - span, at.y - 3.5, at.z - span,
                at.x + span, at.y + tall * 1.2 + 0.8 * spread + 0.5, at.z + span)) {
            return;
        }

        float ending = f.ending();
        float life = f.strength() * (1.0F - ending * 0.3F);
        float hit = 0.0F;
        if (body instanceof LivingEntity living && living.hurtTime > 0) {
            // Hit ramps from 1 down to 0 as hurtTime counts down through the partial tick.
            // Flooring the duration at 1 avoids dividing by zero.
            hit = Mth.clamp((living.hurtTime - f.partialTick()) / Math.max(1, living.hurtDuration), 0.0F, 1.0F);
        }
        boolean shown = f.bodyShown();

        mistFolds(f, at, girth, tall, scale, life, ending, hit, shown);
        dewDrops(f, at, girth, tall, spread, life, ending, hit, shown);
        mistWisps(f, at, girth, tall, spread, life, ending, shown);
    }

    private static void mistFolds(SustainFrame f, Vec3 at, float girth, float tall, float scale,
                                  float life, float ending, float hit, boolean shown) {
        float clock = f.clock();
        // As the veil ends, the folds loosen to up to 1.9 times their radius, lift by 30% of
        // height and shorten their arc.
        float loosen = 1.0F + 0.9F * ending;
        float lift = tall * 0.3F * ending;
        float arc = FOLD_ARC * (1.0F - ending * 0.4F);
        float fade = life * (1.0F - ending * 0.5F);
        float width = 0.62F * scale * (1.0F + hit * 0.35F);

        // A hidden body gets only the two lowest folds.
        int folds = shown ? FOLDS : 2;
        int n = FOLD_NODES + 1;
        Vec3[] pts = new Vec3[n];
        float[] glowWidths = new float[n];
        float[] coreWidths = new float[n];
        int[] glowColors = new int[n];
        int[] coreColors = new int[n];
        float[] glowAlphas = new float[n];
        float[] coreAlphas = new float[n];
        Arrays.fill(glowColors, VEIL_SHADE);
        Arrays.fill(coreColors, FxGeometry.lerpColor(VEIL_MIST, DEW, hit));

        for (int c = 0; c < folds; c++) {
            // A hit tightens the folds by up to 30%, and each fold breathes by ±6% on its own
            // phase.
            double radius = (girth * 0.62 + 0.12 * scale) * loosen * (1.0 - hit * 0.3)
                    * (1.0 + 0.06 * Math.sin(clock * 0.09 + c * 1.9));
            if (!shown) {
                radius = Math.max(radius, 1.8F);
            }
            double head = clock * FOLD_SPEED[c] + c * 1.57;
            // The sign of the trail follows the fold's speed, so the tail always lags behind the
            // direction of motion.
            double trail = Math.signum(FOLD_SPEED[c]) * arc;

            for (int i = 0; i < n; i++) {
                float t = i / (float) FOLD_NODES;
                double a = head - t * trail;
                double y = shown
                        ? tall * (FOLD_START[c] + FOLD_CLIMB * t) + lift
                        : Math.min(tall * (0.04 + 0.10 * c + 0.10 * t) + lift, tall * 0.35);
                double r = radius * (1.0 + 0.07 * Math.sin(a * 3.0 + clock * 0.13 + c));
                pts[i] = new Vec3(at.x + Math.cos(a) * r, at.y + y, at.z + Math.sin(a) * r);

                // Raising the sine to 0.6 keeps the ends at zero but flattens the middle, so the
                // fold looks full across most of its length.
                float profile = (float) Math.pow(Math.sin(Math.PI * t), 0.6);
                float lump = 0.75F + 0.25F * Mth.sin(t * 9.0F + clock * 0.11F + c * 2.0F);
                glowWidths[i] = width * lump;
                coreWidths[i] = width * 0.42F * lump;
                glowAlphas[i] = Math.min(1.0F, 0.42F * profile * fade * (1.0F + hit * 0.4F));
                coreAlphas[i] = Math.min(1.0F, 0.78F * profile * lump * fade * (1.0F + hit * 0.3F));
            }

            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts,
                    glowWidths, glowColors, glowAlphas);
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts,
                    coreWidths, coreColors, coreAlphas);
        }
    }

    private static void dewDrops(SustainFrame f, Vec3 at, float girth, float tall, float spread,
                                 float life, float ending, float hit, boolean shown) {
        float clock = f.clock();
        float bead = 0.085F * spread;
        int m = DEW_TRAIL + 1;
        Vec3[] trail = new Vec3[m];
        float[] widths = new float[m];
        int[] colors = new int[m];
        float[] alphas = new float[m];
        for (int i = 0; i < m; i++) {
            colors[i] = FxGeometry.lerpColor(DEW, VEIL_SHADE, i / (float) DEW_TRAIL);
        }

        for (int k = 0; k < DEW_DROPS; k++) {
            // Even-numbered drops orbit one way and odd-numbered drops the other, each at its own
            // hashed speed.
            float turn = (0.012F + 0.010F * SustainKit.hash(k, 0, 51)) * (k % 2 == 0 ? 1 : -1);
            // A fixed angle step per index scatters the drops around the body without regular
            // clumps.
            double a = k * 2.399963 + clock * turn;
            double out = (0.75 + 0.65 * SustainKit.hash(k, 0, 52)) * spread;
            double home = shown ? girth * 0.5 + out : VEIL_CLEAR + out * 0.7;
            // A hit pulls shown drops 65% of the way toward 0.55 girth. Hidden drops are pulled in
            // by a third of their extra radius, so they stay outside VEIL_CLEAR.
            double r = shown ? home + (girth * 0.55 - home) * 0.65 * hit : home - out * 0.35 * hit;
            double bob = 0.12 * spread * Math.sin(clock * 0.07 + k * 1.3);
            double y = at.y + bob + (shown
                    ? tall * (0.15 + 0.75 * SustainKit.hash(k, 0, 53))
                    : tall * (0.06 + 0.25 * SustainKit.hash(k, 0, 53)));

            double x = at.x + Math.cos(a) * r;
            double z = at.z + Math.sin(a) * r;

            // Each drop starts falling once ending passes its own hashed threshold and takes 0.35
            // of ending to land. It then splashes over the next 0.4 and is skipped after that.
            float drop = (ending - 0.55F * SustainKit.hash(k, 0, 54)) / 0.35F;
            if (drop > 0.0F) {
                double floor = SustainKit.groundNear(f.level(), x, at.y, z);
                if (Double.isNaN(floor)) {
                    // When no ground is found, the body's feet stand in as the floor.
                    floor = at.y;
                }
                if (drop >= 1.0F) {
                    float u = (drop - 1.0F) / 0.4F;
                    if (u < 1.0F) {
                        dewSplash(f, x, floor, z, spread, (1.0F - u) * life, u);
                    }
                    continue;
                }
                // The quadratic ease keeps the drop near its orbit at first, then has it reach the
                // floor plus one bead radius as drop reaches 1.
                y += (floor + bead - y) * drop * drop;
            }

            float glint = 0.5F + 0.5F * Mth.sin(clock * 0.37F + k * 1.7F);
            float alpha = life * (0.75F + 0.25F * glint);

            for (int i = 0; i < m; i++) {
                float t = i / (float) DEW_TRAIL;
                if (drop > 0.0F) {
                    // A falling drop trails a vertical streak above itself. An orbiting drop
                    // trails backward along its path and drifts toward its home radius.
                    trail[i] = new Vec3(x, y + t * 0.4 * spread * drop, z);
                } else {
                    double back = a - Math.signum(turn) * t * 0.16;
                    double rb = r + t * (home - r) * 0.6;
                    trail[i] = new Vec3(at.x + Math.cos(back) * rb, y, at.z + Math.sin(back) * rb);
                }
                widths[i] = bead * 1.5F * (1 - t * 0.85F);
                alphas[i] = 0.7F * alpha * (1 - t);
            }
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), trail, widths, colors, alphas);
            FxGeometry.sphereBand(f.b(), f.cam(), new Vec3(x, y, z), UP,
                    bead, -Mth.HALF_PI, Mth.HALF_PI, 2, 6,
                    DEW_DEEP, DEW, 0.8F * alpha, 0.95F * alpha);
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), x, y, z,
                    bead * 3.5F, DEW, VEIL_SHADE, 0.35F * alpha, 8);
        }
    }

    private static void dewSplash(SustainFrame f, double x, double floor, double z,
                                  float spread, float fade, float u) {
        // The splash column rises and falls as a sine bump and is skipped once shorter than 0.02.
        double h = Math.sin(Math.PI * u) * 0.30 * spread;
        if (h > 0.02) {
            FxGeometry.cylinder(f.b(), f.cam(), new Vec3(x, floor, z),
                    new Vec3(x, floor + h, z), 0.10F * spread, 0.02F * spread, 6,
                    DEW_DEEP, DEW, 0.75F * fade, 0.55F * fade);
        }
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), x, floor + 0.10, z,
                0.30F * spread, DEW, VEIL_SHADE, 0.40F * fade, 8);
    }

    private static void mistWisps(SustainFrame f, Vec3 at, float girth, float tall, float spread,
                                  float life, float ending, boolean shown) {
        // Wisps live only for the first PULSE_TICKS ticks after a pulse.
        float u = f.sincePulse() / PULSE_TICKS;
        if (u >= 1.0F) {
            return;
        }
        // They fade in over the first 20% and out from 35% to the end, and dim further as the veil
        // ends.
        float fade = smooth(u / 0.2F) * (1.0F - smooth((u - 0.35F) / 0.65F))
                * life * (1.0F - ending * 0.6F);
        if (fade < 0.02F) {
            return;
        }
        int pulse = (int) Math.round((double) f.level().getGameTime() + f.partialTick() - f.sincePulse());
        float clock = f.clock();
        // Go eases out: fast at first, flattening by u = 1.
        float go = 1.0F - (1.0F - u) * (1.0F - u);

        int n = WISP_NODES + 1;
        Vec3[] pts = new Vec3[n];
        float[] glowWidths = new float[n];
        float[] coreWidths = new float[n];
        int[] glowColors = new int[n];
        int[] coreColors = new int[n];
        float[] glowAlphas = new float[n];
        float[] coreAlphas = new float[n];
        Arrays.fill(glowColors, VEIL_SHADE);
        Arrays.fill(coreColors, VEIL_MIST);

        for (int j = 0; j < WISPS; j++) {
            // Each wisp takes its own third of the circle, shifted within it by a per-pulse hash.
            double a = (j + SustainKit.hash(j, pulse, 61)) * (Math.PI * 2 / WISPS);
            double ox = Math.cos(a);
            double oz = Math.sin(a);
            // A hash picks the curl direction per pulse. The curl weakens as the wisp ages.
            double curl = (SustainKit.hash(j, pulse, 62) < 0.5 ? -1 : 1) * (0.9 - 0.5 * u) * spread;
            double from = shown ? girth * 0.62 : 1.8F;
            double travel = (0.9 + 0.6 * SustainKit.hash(j, pulse, 63)) * spread * go;
            double y0 = at.y + (shown
                    ? tall * (0.25 + 0.45 * SustainKit.hash(j, pulse, 64))
                    : tall * (0.05 + 0.15 * SustainKit.hash(j, pulse, 64)));
            double rise = (shown ? 0.45 : 0.12) * spread * go;

            for (int i = 0; i < n; i++) {
                float t = i / (float) WISP_NODES;
                // The head, at t = 0, reaches farthest out. The tail sits at 30% of the travel, so
                // each wisp streams outward.
                double r = from + travel * (1.0 - t * 0.7);
                double side = curl * t * t;
                double sway = 0.12 * spread * Math.sin(t * 5 + clock * 0.2 + j);
                pts[i] = new Vec3(
                        at.x + ox * r - oz * side,
                        y0 + rise - 0.15 * spread * t + sway,
                        at.z + oz * r + ox * side);

                float taper = (float) Math.sin(Math.PI * t);
                float w = 0.5F * spread * (0.35F + 0.65F * taper);
                float glow = fade * (float) Math.sqrt(taper);
                glowWidths[i] = w;
                coreWidths[i] = w * 0.4F;
                glowAlphas[i] = 0.4F * glow;
                coreAlphas[i] = 0.72F * glow;
            }

            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts,
                    glowWidths, glowColors, glowAlphas);
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts,
                    coreWidths, coreColors, coreAlphas);
        }
    }

    private static Vec3 arc(Vec3 from, double x, double y, double z, float lift, float v) {
        // This interpolates linearly from the start point to the target and adds a parabola of
        // height lift that peaks at v = 0.5. v = 0 is the start and v = 1 lands on the target.
        return new Vec3(from.x + (x - from.x) * v,
                from.y + (y - from.y) * v + 4.0 * lift * v * (1.0F - v),
                from.z + (z - from.z) * v);
    }

    private static float smooth(float t) {
        // A clamped smoothstep: 0 below 0, 1 above 1 and 0.5 at 0.5.
        float k = Mth.clamp(t, 0.0F, 1.0F);
        return k * k * (3.0F - 2.0F * k);
    }

    private static float depthAt(double r, float shore) {
        // Depth is 0 at the shore and reaches 1 at 5/6 of the shore radius. With shore 6, r = 5.5
        // gives 0.5. The 0.01 floor guards against a zero shore.
        double foe = shore * FOE_REACH / HEAL_REACH;
        return (float) Mth.clamp((shore - r) / Math.max(0.01, shore - foe), 0.0, 1.0);
    }

    private static Ground ground(ClientLevel level, int id, Vec3 at) {
        long now = level.getGameTime();
        ResourceKey<Level> dimension = level.dimension();
        Ground g = GROUND.get(id);
        if (g == null) {
            // Stale entries are pruned only when a new id arrives. An entry also counts as stale
            // when its last use lies in the future, as after the game time goes backward.
            GROUND.values().removeIf(old -> now - old.used > FLOOR_FORGET_TICKS || now < old.used);
            g = new Ground();
            GROUND.put(id, g);
        } else if (dimension.equals(g.dimension) && now >= g.read
                && now - g.read < FLOOR_REFRESH_TICKS
                && Math.abs(at.y - g.y) <= 1.0
                && (at.x - g.x) * (at.x - g.x) + (at.z - g.z) * (at.z - g.z)
                        <= FLOOR_MOVE * FLOOR_MOVE) {
            g.used = now;
            return g;
        }
        // Both a fresh entry and a stale one are resampled into their existing grid array.
        floorGrid(level, at, g.grid);
        g.dimension = dimension;
        g.x = at.x;
        g.y = at.y;
        g.z = at.z;
        g.read = now;
        g.used = now;
        return g;
    }

    private static void floorGrid(ClientLevel level, Vec3 at, double[][] grid) {
        double own = SustainKit.groundNear(level, at.x, at.y, at.z);
        // Ring 0 gets the ground under the body, or the feet height if none is found.
        Arrays.fill(grid[0], Double.isNaN(own) ? at.y : own);
        for (int k = 1; k <= FLOOR_RINGS; k++) {
            double r = HEAL_REACH * k / (float) FLOOR_RINGS;
            for (int s = 0; s < FLOOR_SECTORS; s++) {
                double a = Math.PI * 2.0 * s / FLOOR_SECTORS;
                // Each outer sample searches from the height of the ring just inside it, so the
                // grid follows slopes ring by ring. A missing result copies the inner value. Rings
                // sit at 1.5, 3, 4.5 and 6 blocks.
                double y = SustainKit.groundNear(level,
                        at.x + Math.cos(a) * r, grid[k - 1][s], at.z + Math.sin(a) * r);
                grid[k][s] = Double.isNaN(y) ? grid[k - 1][s] : y;
            }
        }
    }

    private static double floorAt(Ground ground, double x, double z) {
        double[][] grid = ground.grid;
        double dx = x - ground.x;
        double dz = z - ground.z;
        // The distance is capped at HEAL_REACH, so points past 6 blocks read the outer ring.
        // Clamping k to 3 keeps k + 1 inside the grid, and at exactly 6, k = 3 and tr = 1.
        double fr = Math.min(Math.sqrt(dx * dx + dz * dz) / HEAL_REACH, 1.0) * FLOOR_RINGS;
        int k = Math.min((int) fr, FLOOR_RINGS - 1);
        double tr = fr - k;
        // atan2 over 2π plus 1 is always positive, and the modulo wraps sectors. Straight along +z
        // gives (0.25 + 1) * 12 = 15, so s = 3 and ts = 0: sector 3, at 90°.
        double fs = (Math.atan2(dz, dx) / (Math.PI * 2) + 1.0) * FLOOR_SECTORS;
        int s = (int) fs % FLOOR_SECTORS;
        double ts = fs - Math.floor(fs);
        int s1 = (s + 1) % FLOOR_SECTORS;
        // Heights are blended between sectors on the inner and outer rings, then between the two
        // rings, for a bilinear blend in polar coordinates.
        double inner = grid[k][s] + (grid[k][s1] - grid[k][s]) * ts;
        double outer = grid[k + 1][s] + (grid[k + 1][s1] - grid[k + 1][s]) * ts;
        return inner + (outer - inner) * tr;
    }
}
