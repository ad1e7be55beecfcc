package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shadow Cape — a cloth sheet hung from the shoulders down to the ground,
 * with hem tendrils, glowing hem and side edges, shadow motes drifting in
 * toward the body and eye glints late in the cue. The sheet's yaw follows
 * the body's back axis, so turns set it swinging.
 */
final class ShadowCape extends Showpiece {
    private static final int COLS = 8, ROWS = 6, TATTERS = 8, MOTES = 12;
    private static final int CLOTH_TOP = 0xFF14101A, CLOTH_HEM = 0xFF241A30;
    private final FxStyle style = FxStyle.of("dark");
    private final long seed;

    /** Back axis yaw — the chest-to-back direction flattened and atan2'd
     *  (falls back to the reversed facing). */
    private static double backAngle(EmoteCueContext ctx) {
        // If the chest-to-back offset flattens to nothing, the reversed forward vector serves as
        // the back direction.
        Vec3 d = Kit.flat(ctx.anchor("back", 1f).subtract(ctx.anchor("chest", 1f)),
                ctx.forward(1f).scale(-1));
        return Math.atan2(d.z, d.x);
    }

    /** Continuous back-axis yaw and its value at the previous tick. */
    private double angle, prevAngle;

    ShadowCape(EmoteCueContext ctx) {
        super(ctx, 40);
        seed = Kit.seed(ctx, 0xDA4CL);
        // First tick: no previous frame — prev == cur -> spin 0 at pt 0..1.
        angle = prevAngle = backAngle(ctx);
    }

    /** Accumulates the back-axis yaw by its delta wrapped to +-PI, so the
     *  angle stays continuous through a half-turn and the per-tick spin
     *  stays small. */
    @Override
    void update(EmoteCueContext ctx) {
        prevAngle = angle;
        // IEEEremainder wraps the raw difference into [-PI, PI]. A jump from 179 degrees to -179
        // degrees then adds 2 degrees instead of subtracting 358.
        angle += Math.IEEEremainder(backAngle(ctx) - angle, Math.PI * 2.0);
    }

    /** Builds the COLS+1 x ROWS+1 sheet vertex grid, indexed [c][r]. */
    private Vec3[][] cloth(EmoteCueContext ctx, float pt, float t, double ground) {
        Vec3 rs = ctx.anchor("right_shoulder", pt), ls = ctx.anchor("left_shoulder", pt);
        Vec3 neck = Kit.lerp(rs, ls, 0.5);
        // Per-tick spin, and the yaw interpolated at pt.
        double spin = angle - prevAngle;
        double turn = prevAngle + (angle - prevAngle) * pt;
        float sweep = Kit.bump(t / 18f, 0.25f, 0.6f);
        double flare = 0.6 + 0.7 * sweep + 0.1 * Math.sin(t * 0.2);
        // Half-width of the cape's arc, widening with the sweep.
        double span = Math.toRadians(75 + 45 * sweep);
        double top = neck.y + 0.02;
        Vec3[][] g = new Vec3[COLS + 1][ROWS + 1];
        for (int c = 0; c <= COLS; ++c) {
            // The columns spread evenly from -span to +span around the back yaw. At the full sweep
            // of 120 degrees, the eight columns each cover 30 degrees.
            double phi = -span + 2 * span * c / COLS;
            for (int r = 0; r <= ROWS; ++r) {
                double v = r / (double) ROWS;
                // The drag and the wave both scale with v, so the top row stays fixed at the
                // shoulders.
                double a = turn + phi - spin * 2.2 * v + 0.12 * Math.sin(t * 0.25 + phi * 2 + v * 3) * v;
                double rad = (0.26 + Math.pow(v, 1.4) * flare + 0.06 * Math.sin(t * 0.3 + c) * v)
                        * (0.75 + 0.25 * Math.cos(phi));
                // The rows run evenly from just above the neck down to 0.08 above the ground.
                double y = top - v * (top - ground - 0.08);
                g[c][r] = new Vec3(neck.x + Math.cos(a) * rad, y, neck.z + Math.sin(a) * rad);
            }
        }
        return g;
    }

    @Override
    void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up,
                 float pt, EmoteCueContext ctx, float fade) {
        Vec3 g0 = Kit.ground(ctx, pt);
        if (!Kit.onScreen(g0.add(0, 1, 0), 2.5)) return;
        float t = time(pt);
        float env = envelope(pt, 5, 8) * fade;
        if (env <= 0.01f) return;
        Vec3[][] g = cloth(ctx, pt, t, g0.y);

        for (int c = 0; c < COLS; ++c)
            for (int r = 0; r < ROWS; ++r) {
                float a0 = (0.9f - 0.3f * r / ROWS) * env, a1 = (0.9f - 0.3f * (r + 1) / ROWS) * env;
                int c0 = FxGeometry.lerpColor(CLOTH_TOP, CLOTH_HEM, r / (float) ROWS),
                        c1 = FxGeometry.lerpColor(CLOTH_TOP, CLOTH_HEM, (r + 1) / (float) ROWS);
                Vec3 p00 = g[c][r], p10 = g[c + 1][r], p11 = g[c + 1][r + 1], p01 = g[c][r + 1];
                FxGeometry.quadShaded(fog, cam,
                        p00.x, p00.y, p00.z, c0, a0, p10.x, p10.y, p10.z, c0, a0,
                        p11.x, p11.y, p11.z, c1, a1, p01.x, p01.y, p01.z, c1, a1);
            }

        // Hem tendrils: short strands flared out from the bottom row, swaying.
        for (int k = 0; k < TATTERS; ++k) {
            // The tendrils sit at the middle of eight equal slots across the hem. Rounding can
            // land on COLS, so the index is clamped.
            int c = (int) Math.round((k + 0.5) * COLS / (double) TATTERS);
            Vec3 hem = g[Math.min(COLS, c)][ROWS];
            // The tendrils point outward along the flattened top-to-hem direction of their column.
            // If that direction flattens to nothing, +x is used instead.
            Vec3 out = Kit.flat(hem.subtract(g[Math.min(COLS, c)][0]), new Vec3(1, 0, 0));
            Vec3[] pts = new Vec3[4];
            for (int i = 0; i < 4; ++i) {
                double v = i / 3.0;
                pts[i] = hem.add(out.scale(0.12 * v))
                        .add(0, 0.06 * v + 0.05 * Math.sin(t * 0.4 + k + v * 3) * v,
                                0)
                        .add(Math.sin(t * 0.3 + k * 2.1) * 0.05 * v, 0, 0);
            }
            FxGeometry.strand(fog, cam, left, up, pts, new float[]{0.08f, 0.06f, 0.04f, 0.015f},
                    Kit.fill(4, CLOTH_HEM), new float[]{0.8f * env, 0.6f * env, 0.4f * env, 0f});
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        Vec3 g0 = Kit.ground(ctx, pt);
        if (!Kit.onScreen(g0.add(0, 1, 0), 2.5)) return;
        float t = time(pt);
        float env = envelope(pt, 5, 8) * fade;
        if (env <= 0.01f) return;
        Vec3[][] g = cloth(ctx, pt, t, g0.y);

        // Hem rim and the two side edges glow.
        Vec3[] hem = new Vec3[COLS + 1];
        for (int c = 0; c <= COLS; ++c) hem[c] = g[c][ROWS];
        Kit.beam(out, cam, left, up, hem, null, 0.24f, style.glow(), 0.45f * env,
                0.05f, style.accent(), 0.8f * env);
        // edge takes only the values 0 and COLS, one beam per side edge.
        for (int edge = 0; edge <= COLS; edge += COLS) {
            Vec3[] e = new Vec3[ROWS + 1];
            float[] w = new float[ROWS + 1];
            for (int r = 0; r <= ROWS; ++r) {
                e[r] = g[edge][r];
                // The side glow widens from 0.3 at the shoulders to 1.0 at the hem.
                w[r] = 0.3f + 0.7f * r / ROWS;
            }
            Kit.beam(out, cam, left, up, e, w, 0.18f, style.glow(), 0.35f * env,
                    0.04f, style.accent(), 0.7f * env);
        }

        // Shadow motes drifting in toward the body.
        Vec3 c = new Vec3(g0.x, g0.y + 1.0, g0.z);
        for (int k = 0; k < MOTES; ++k) {
            // Each mote cycles every 14 ticks, with the motes evenly phase-offset. u is that
            // mote's progress through its current cycle.
            double u = ((t + k * 14.0 / MOTES) / 14.0) % 1.0;
            // Each new cycle turns the mote's direction by 1.7 rad, so it returns along a
            // different ray.
            double a = Kit.hash(seed, k) * Math.PI * 2.0 + Math.floor((t + k * 14.0 / MOTES) / 14.0) * 1.7;
            double h = -0.7 + 1.4 * Kit.hash(seed, k + 20);
            Vec3 dir = new Vec3(Math.cos(a), h * 0.4, Math.sin(a)).normalize();
            // The distance shrinks from 1.9 to 0.3 as u goes from 0 to 1, so motes move toward the
            // body and slow as they arrive.
            Vec3 p = c.add(dir.scale(1.6 * Math.pow(1 - u, 1.5) + 0.3));
            FxGeometry.segment(out, cam, left, up, p, p.subtract(dir.scale(0.3)), 0.06f,
                    style.glow(), 0.4f * Kit.bump((float) u, 0.2f, 0.25f) * env);
            FxGeometry.segment(out, cam, left, up, p, p.subtract(dir.scale(0.26)), 0.022f,
                    style.accent(), 0.8f * Kit.bump((float) u, 0.2f, 0.25f) * env);
        }

        // Eye glints between ticks 17 and 31.
        float glint = Kit.bump(Kit.ramp(t, 17, 31), 0.2f, 0.5f) * fade;
        if (glint > 0.01f) {
            Vec3 eyes = ctx.anchor("eyes", pt);
            Vec3 right = ctx.right(pt);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 e = eyes.add(right.scale(s * 0.065));
                FxGeometry.puff(out, cam, left, up, e.x, e.y, e.z, 0.1f, style.accent(),
                        style.glow(), 0.5f * glint, 10);
                FxGeometry.star(out, cam, left, up, e, Kit.camLeft(left),
                        0.22f * glint, 0.022f, -1, style.accent(), 0.95f * glint, 4, 0.45f);
                FxGeometry.segment(out, cam, left, up, e.subtract(right.scale(0.22 * glint)),
                        e.add(right.scale(0.22 * glint)), 0.014f, style.accent(), 0.85f * glint);
            }
        }
    }
}
