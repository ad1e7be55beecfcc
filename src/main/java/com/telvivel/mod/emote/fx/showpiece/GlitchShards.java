package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Glitch shards flickering around the body in the glitch palette, with torn horizontal lines. **/
final class GlitchShards extends Showpiece {

    private static final int FRAGMENTS = 20;
    private static final int TEARS = 2;
    private static final float TEAR_CHANCE = 0.3F;

    private final long seed;
    private final float[] hold = new float[FRAGMENTS];
    private final float[] phase = new float[FRAGMENTS];

    GlitchShards(EmoteCueContext ctx) {
        super(ctx, 50);
        this.seed = Kit.seed(ctx, 0x6118L);
        for (int k = 0; k < FRAGMENTS; k++) {
            // Each shard lives for a cycle of 2 to 5 ticks, and the phase staggers the cycles.
            hold[k] = 2F + 3F * (float) Kit.hash(seed, k);
            phase[k] = (float) Kit.hash(seed, k + 50) * hold[k];
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        Vec3 g = Kit.ground(ctx, pt);
        if (!Kit.onScreen(g.add(0, 1, 0), 2.0)) {
            return;
        }
        float t = time(pt);
        float env = envelope(pt, 3F, 4F) * fade;
        if (env <= 0.01F) {
            return;
        }
        Vec3 side = GlitchBody.across(left);
        double height = Math.max(1, ctx.anchor("head_top", pt).y - g.y);
        // Shards in a ring around the body, each flipping hue every cycle.
        for (int k = 0; k < FRAGMENTS; k++) {
            if (t < k * 0.3F) {
                continue; // the shards ripple in, not all at once
            }
            // Each epoch gives the shard a new position, direction and hue.
            float cycle = (t + phase[k]) / hold[k];
            long epoch = (long) Math.floor(cycle);
            if (cycle - epoch > 0.7F) {
                continue; // hidden for the last part of each cycle
            }
            // The key stays unique as long as the epoch stays under 1000 cycles.
            long key = k * 1000L + epoch;
            double a = Kit.hash(seed, key) * Math.PI * 2;
            double r = 0.35 + 0.55 * Kit.hash(seed, key + 1);
            Vec3 p = g.add(Math.cos(a) * r,
                    0.2 + Kit.hash(seed, key + 2) * (height - 0.1),
                    Math.sin(a) * r);
            Vec3 d = new Vec3(Kit.signed(seed, key + 3), Kit.signed(seed, key + 4) * 0.6, Kit.signed(seed, key + 5));
            d = Kit.unit(d, Kit.UP);
            double len = 0.15 + 0.17 * Kit.hash(seed, key + 6);
            float w = 0.05F + 0.04F * (float) Kit.hash(seed, key + 7);
            // The change is discrete, so the hue flips instead of smearing.
            int c0 = GlitchBody.PALETTE[(int) ((k + epoch) % GlitchBody.PALETTE.length)];
            int c1 = GlitchBody.PALETTE[(int) ((k + epoch + 1) % GlitchBody.PALETTE.length)];
            int c2 = GlitchBody.PALETTE[(int) ((k + epoch + 2) % GlitchBody.PALETTE.length)];
            Vec3 base = p.subtract(d.scale(len * 0.5));
            Vec3 tip = p.add(d.scale(len * 0.5));
            FxGeometry.shard(out, cam, base, tip, w, c0, FxGeometry.lerpColor(c0, 0xFFFFFFFF, 0.35F), 0.85F * env);
            // RGB tear: the other two hues offset to either side at lower opacity.
            Vec3 split = side.scale(0.05);
            FxGeometry.shard(out, cam, base.add(split), tip.add(split), w, c1, c1, 0.4F * env);
            FxGeometry.shard(out, cam, base.subtract(split), tip.subtract(split), w, c2, c2, 0.4F * env);
        }
        // Up to two horizontal tear lines per tick.
        int tick = (int) t;
        for (int i = 0; i < TEARS; i++) {
            long key = tick * 8L + i + 5000;
            // Each slot draws a tear with a chance of about 30%, re-rolled every whole tick.
            if (!(Kit.hash(seed, key) > TEAR_CHANCE)) {
                Vec3 c = g.add(0, 0.1 + Kit.hash(seed, key + 1) * height, 0);
                FxGeometry.segment(out, cam, left, up,
                        c.subtract(side.scale(0.6)), c.add(side.scale(0.6)),
                        0.025F, GlitchBody.PALETTE[(int) (key % GlitchBody.PALETTE.length)], 0.6F * env);
            }
        }
    }

}
