package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A fan of gold light rays blooming from behind the player, like a backlit halo. **/
final class GoldBacklight extends Showpiece {

    private static final int CORE  = 0xFFFFF6D1;   // near-white gold
    private static final int GLOW  = 0xFFFFC23D;
    private static final int RAYS = 11;
    private static final int RAY_NODES = 6;
    private static final int MOTES = 10;

    GoldBacklight(EmoteCueContext ctx) {
        super(ctx, 40);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        // Placed a little behind the anchor and a touch above it.
        Vec3 fwd = ctx.forward(pt);
        Vec3 right = ctx.right(pt);
        Vec3 c = ctx.anchor(pt).subtract(fwd.scale(0.25)).add(0, 0.15, 0);
        if (!Kit.onScreen(c, 2.5)) {
            return;
        }
        float t = time(pt);
        float env = envelope(pt, 3F, 10F) * fade;
        if (env <= 0.01F) {
            return;
        }
        // The back-out easing lets the rays overshoot slightly while growing over 8 ticks.
        float grow = Kit.backOut(t / 8F);
        // This is a slow rocking of the fan, of about ±0.06 radians.
        double rock = 0.06 * Math.sin(t * 0.05);
        // Soft heart of the fan.
        FxGeometry.puff(out, cam, left, up, c.x, c.y, c.z, 0.9F, GLOW, GLOW, 0.16F * env, 18);
        double[] len = new double[RAYS];
        Vec3[] dirs = new Vec3[RAYS];
        for (int k = 0; k < RAYS; k++) {
            // The 11 rays fan from -10° to 190° in 20° steps, sweeping from the right side, over
            // the top, to the left.
            double a = Math.toRadians(-10 + 20 * k) + rock;
            Vec3 d = right.scale(Math.cos(a)).add(0, Math.sin(a), 0);
            // Each ray's sheet lies across the ray and square to the facing direction, so it faces
            // backward and forward.
            Vec3 side = Kit.unit(fwd.cross(d), Kit.UP);
            // Alternate long/short and breathe each ray at its own pace.
            double l = (k % 2 == 0 ? 2.1 : 1.3) * grow * (1 + 0.08 * Math.sin(t * 0.2 + k));
            dirs[k] = d;
            len[k] = l;
            Vec3[] pts = new Vec3[RAY_NODES];
            Vec3[] sides = new Vec3[RAY_NODES];
            float[] hw = new float[RAY_NODES];
            float[] ramp = new float[RAY_NODES];
            float[] hot = new float[RAY_NODES];
            for (int i = 0; i < RAY_NODES; i++) {
                double f = i / (double) (RAY_NODES - 1);
                pts[i] = c.add(d.scale(0.35 + (l - 0.35) * f));
                sides[i] = side;
                hw[i] = (float) (0.14 * (1 - f) + 0.01);
                // The opacity climbs from 0.2 at the source to full by 40% of the length.
                ramp[i] = (float) (0.2 + 0.8 * Math.min(1, f * 2.5));
                // Zero near the source, full from about two-thirds out.
                hot[i] = (float) Math.max(0, Math.min(1, f * 2.0 - 0.3));
            }
            // Three stacked ribbons: a wide glow, the core, and a thin white center.
            FxGeometry.sheet(out, cam, pts, sides, Kit.scaled(hw, 2.0F), Kit.fill(RAY_NODES, GLOW), Kit.scaled(ramp, 0.28F * env));
            FxGeometry.sheet(out, cam, pts, sides, hw, Kit.fill(RAY_NODES, CORE), Kit.scaled(ramp, 0.75F * env));
            FxGeometry.sheet(out, cam, pts, sides, Kit.scaled(hw, 0.3F), Kit.fill(RAY_NODES, 0xFFFFFFFF), Kit.scaled(hot, 0.5F * env));
        }
        // Motes drift out along the rays like dust in the beams.
        for (int m = 0; m < MOTES; m++) {
            // Stepping by 7 mod 11 spreads the 10 motes over different rays, since 7 and 11 share
            // no factor.
            int k = (m * 7) % RAYS;
            double u = (t / 20.0 + m / (double) MOTES) % 1.0;
            Vec3 p = c.add(dirs[k].scale(0.3 + u * len[k]));
            Kit.twinkle(out, cam, left, up, p, 0.07F, 0xFFFFFFFF, GLOW,
                    0.9F * Kit.bump((float) u, 0.15F, 0.3F) * env, m);
        }
    }

}
