package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteBodyStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Glitching body: slice style with random spikes, torn RGB bars and climbing scanlines. **/
final class GlitchBody extends Showpiece {

    static final int VIOLET  = 0xFF8A2BE2;
    static final int MAGENTA = 0xFFFF2BD6;
    static final int CYAN    = 0xFF7CF7FF;
    static final int[] PALETTE = {VIOLET, MAGENTA, CYAN};

    private static final int SCANS = 3;
    private static final float SPIKE_CHANCE = 0.28F;

    private final long seed;

    GlitchBody(EmoteCueContext ctx) {
        super(ctx, 50);
        this.seed = Kit.seed(ctx, 0x6117L);
    }

    // A pure function of the tick, so update and draw agree on the spikes
    // with no shared state between them.
    private boolean spike(int tick) {
        return Kit.hash(seed, tick * 3L) < SPIKE_CHANCE;
    }

    @Override
    void update(EmoteCueContext ctx) {
        float env = envelope(0F, 2F, 4F) * windDown(0F);
        if (env <= 0F) {
            return;
        }
        // A spike tick pushes the slice to 0.95, while other ticks flicker between 0.35 and 0.5.
        float s = spike(life) ? 0.95F : 0.35F + 0.15F * (float) Kit.hash(seed, life * 3L + 1L);
        ctx.body().request(EmoteBodyStyle.SLICE, VIOLET, s * env);
    }

    /** The across-the-player axis (no vertical part, so horizontal even with the camera pitched). */
    static Vec3 across(Vector3f left) {
        // This flattens the camera-left axis; the fallback X axis applies when the flattened
        // vector would be degenerate, such as when looking straight down.
        return Kit.flat(new Vec3(left.x, 0, left.z), new Vec3(1, 0, 0));
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        Vec3 g = Kit.ground(ctx, pt);
        if (!Kit.onScreen(g.add(0, 1, 0), 1.8)) {
            return;
        }
        float t = time(pt);
        float env = envelope(pt, 2F, 4F) * fade;
        if (env <= 0.01F) {
            return;
        }
        Vec3 side = across(left);
        // Pulled a little toward the camera; height is read from the head anchor.
        Vec3 near = g.add(Kit.flat(cam.subtract(g), ctx.forward(pt)).scale(0.3));
        // The height is clamped to at least 1 block, so the bars still spread out when the head
        // sits low or is missing.
        double height = Math.max(1, ctx.anchor("head_top", pt).y - g.y);
        // The bars change only once per whole tick, so a glitch frame holds for the full tick.
        int tick = (int) t;
        if (spike(tick)) {
            // Cut clean glyphs: thin blocks at jagged heights, two layers out
            // of true so each one visibly tears in RGB.
            int bars = 4 + (int) (Kit.hash(seed, tick * 3L + 2) * 3);
            for (int i = 0; i < bars; i++) {
                long key = tick * 16L + i;
                Vec3 c = near.add(0,
                        0.1 + Kit.hash(seed, key + 100) * (height - 0.05),
                        0).add(side.scale(Kit.signed(seed, key + 101) * 0.18));
                double half = 0.3 + 0.25 * Kit.hash(seed, key + 102);
                float w = 0.035F + 0.045F * (float) Kit.hash(seed, key + 103);
                // The key is non-negative here, so the modulus gives a valid index. The offset
                // copy below uses the next hue, so the two always differ.
                int col = PALETTE[(int) (key % PALETTE.length)];
                FxGeometry.segment(out, cam, left, up,
                        c.subtract(side.scale(half)), c.add(side.scale(half)), w, col, 0.75F * env);
                Vec3 ghost = side.scale(0.035);
                FxGeometry.segment(out, cam, left, up,
                        c.subtract(side.scale(half)).add(ghost), c.add(side.scale(half)).add(ghost),
                        w, PALETTE[(int) ((key + 1) % PALETTE.length)], 0.4F * env);
            }
        }
        // Three scanlines climbing the body.
        for (int i = 0; i < SCANS; i++) {
            // Each scanline climbs the body in 10 ticks, and the three are spaced a third of the
            // way apart.
            double u = (t / 10.0 + i / (double) SCANS) % 1.0;
            Vec3 c = near.add(0, u * height, 0);
            FxGeometry.segment(out, cam, left, up,
                    c.subtract(side.scale(0.4)), c.add(side.scale(0.4)),
                    0.018F, CYAN, 0.45F * Kit.bump((float) u, 0.1F, 0.1F) * env);
        }
    }

}
