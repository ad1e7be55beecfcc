/*
 * Draws a wind funnel over a ground point fixed at construction. Moving streaks and feathers
 * follow one shared tapered helix, while updrafts and base blades are placed directly. Every frame
 * recomputes everything from elapsed time and a per-cue seed, so nothing is stored between frames.
 * envelope(pt, 4, 8) times fade scales every alpha, and draw returns early when that is near zero
 * or the funnel is off screen.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A tornado of air around the player: tapered streak helices climb the
 * funnel, feathers ride up the column, updrafts lift along its sides, and a
 * whirl of crescent blades closes the base.
 */
final class GustSpiral extends Showpiece {

    private static final int STREAKS = 5;
    private static final int STREAK_NODES = 18;
    private static final int FEATHERS = 12;
    private static final int UPDRAFTS = 6;
    private static final double HEIGHT = 2.7;

    private final FxStyle style = FxStyle.of("flying");
    private final long seed;
    private final Vec3 origin;

    GustSpiral(EmoteCueContext ctx) {
        super(ctx, 40);
        seed = Kit.seed(ctx, 1781);
        origin = Kit.ground(ctx, 1.0f);
    }

    /**
     * Maps a height fraction u to a point. The path makes 2.4 turns from base to top and also
     * spins with t. The radius shrinks to 65% of r0 at the top, with a 0.06 ripple. Height runs
     * from 0.05 to 2.75, and u above 1 keeps climbing past the top.
     */
    private Vec3 helix(double phase, double u, double r0, double t) {
        double a = phase + u * 2.4 * (2 * Math.PI) + t * 0.18;
        double r = r0 * (1.0 - 0.35 * u) + 0.06 * Math.sin(u * 9.0 + t * 0.20);
        return origin.add(Math.cos(a) * r, 0.05 + u * HEIGHT, Math.sin(a) * r);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(origin.add(0, 1.3, 0), 2.6)) {
            return;
        }
        float t = time(pt);
        float env = envelope(pt, 4.0f, 8.0f) * fade;
        if (env <= 0.01f) {
            return;
        }

        // Moving column streaks: a head-to-tail fraction that races the spiral
        // up and dies before the top while restarting behind
        for (int k = 0; k < STREAKS; k++) {
            // head cycles from 0 to 1.35 every 16 ticks, staggered per streak. The extra 0.35
            // equals the tail length, so the tail clears the top before the streak restarts.
            double head = ((t / 16.0 + (double) k / STREAKS) % 1.0) * 1.35;
            double phase = 2 * Math.PI * k / STREAKS;
            double r0 = 0.75 + 0.15 * Kit.hash(seed, k);
            Vec3[] pts = new Vec3[STREAK_NODES];
            float[] w = new float[STREAK_NODES];
            for (int i = 0; i < STREAK_NODES; i++) {
                double f = i / (double) (STREAK_NODES - 1);
                // Nodes trail the head by up to 0.35 in u. Clamping to 0 parks early nodes at the
                // base, and inside gives zero width to any node outside 0 to 1. sin(PI f) tapers
                // both ends of the streak.
                double u = head - 0.35 * (1.0 - f);
                pts[i] = helix(phase, Math.max(0, u), r0, t);
                float inside = u < 0 || u > 1 ? 0 : Kit.bump((float) u, 0.10f, 0.20f);
                w[i] = (float) Math.sin(Math.PI * f) * inside;
            }
            Kit.beam(out, cam, left, up, pts, w, 0.30f, style.glow(), 0.32f * env, 0.07f, style.accent(), 0.8f * env);
        }

        // Feathers riding the spiral up and off the crown
        for (int j = 0; j < FEATHERS; j++) {
            float start = j * 1.2f;
            if (t < start) {
                continue;
            }
            // Each feather climbs 0.045 per tick and wraps at 1.1, about 24 ticks per trip. The
            // last 0.1 carries it up past the funnel top.
            double u = ((t - start) * 0.045) % 1.1;
            double phase = Kit.hash(seed, j + 20) * (2 * Math.PI);
            Vec3 p = helix(phase, u, 0.9, t * 0.7);
            // Repeats the helix angle for this feather. The time term 0.126 is 0.18 times the 0.7
            // scaling passed in as t, so the tangent matches the point.
            double a = phase + u * 2.4 * (2 * Math.PI) + t * 0.126;
            Vec3 tangent = new Vec3(-Math.sin(a), 0.45, Math.cos(a)).normalize();
            Vec3 side = Kit.unit(tangent.cross(Kit.UP), new Vec3(1, 0, 0));
            // Rolls the feather about its path by up to 0.8 radians so it flutters.
            side = Kit.rotate(side, tangent, Math.sin(t * 0.4 + j) * 0.8);
            float alpha = 0.8f * Kit.bump((float) (u / 1.1), 0.08f, 0.25f) * env;
            Vec3 tail = p.subtract(tangent.scale(0.16));
            Vec3 tip = p.add(tangent.scale(0.16));
            Kit.petal(out, cam, tail, tip, side, 0.06f, style.core(), -1, alpha);
            FxGeometry.segment(out, cam, left, up, tail.subtract(tangent.scale(0.04)), tip, 0.008f, -1, alpha);
        }

        // Thin updrafts lifting off the whirl
        for (int k = 0; k < UPDRAFTS; k++) {
            // Each updraft rises from 0.1 to 2.3 over seven ticks, with the six spaced evenly in
            // phase.
            double u = ((t / 7.0 + (double) k / UPDRAFTS) % 1.0);
            double a = 2 * Math.PI * k / UPDRAFTS + Kit.hash(seed, k + 40);
            double r = 0.55 + 0.2 * Kit.hash(seed, k + 50);
            Vec3 p = origin.add(Math.cos(a) * r, 0.1 + u * 2.2, Math.sin(a) * r);
            FxGeometry.segment(out, cam, left, up, p, p.add(0, 0.45, 0),
                    0.020f, style.accent(), 0.5f * Kit.bump((float) u, 0.15f, 0.3f) * env);
        }

        // Base whirl: two crescent blades spinning about the base
        for (int k = 0; k < 2; k++) {
            // The two blades sit half a turn apart and spin 0.3 radians per tick. The second is
            // 0.05 higher with radius 1.0. Each blade is drawn as a wide core-coloured pass under
            // a thinner pass in colour -1.
            double a = t * 0.3 + k * Math.PI;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 c = origin.add(0, 0.08 + 0.05 * k, 0);
            FxGeometry.crescentBlade(out, cam, c, Kit.UP, dir,
                    0.9f + 0.1f * k, 0.18f, 100.0f, style.core(), 0.5f * env);
            FxGeometry.crescentBlade(out, cam, c, Kit.UP, dir,
                    0.9f + 0.1f * k, 0.05f, 90.0f, -1, 0.6f * env);
        }
    }
}
