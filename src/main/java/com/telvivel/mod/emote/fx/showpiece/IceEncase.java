/*
 * Freezes the player in place. update tints the body with the ice style, draw grows a shell of
 * shards from the feet upward plus a burst of ground shards, and drawFog spreads a slowly widening
 * mist ring. The shard layout comes from an IceShell built from the per-cue seed. That shell is
 * queried each frame against the current body pose, so the plates follow the body. Growth, glints
 * and mist all come from elapsed time, so no per-frame state is kept.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteBodyStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Freezing over in place: a shell of ice plates climbs the body from the feet
 * up, ground shards burst outward at the feet, the body is flushed ice-blue,
 * and a ring of mist drifts slowly outward around the base.
 */
final class IceEncase extends Showpiece {

    // Tuning for the freeze
    private static final int GROUND = 8;
    private static final int MIST = 8;
    /**
     * Ticks for the frost line to climb the body.
     */
    private static final float CLIMB = 14.0f;

    private final FxStyle style = FxStyle.of("ice");
    private final long seed;
    private final IceShell shell;

    IceEncase(EmoteCueContext ctx) {
        super(ctx, 50);
        seed = Kit.seed(ctx, 462);
        shell = new IceShell(seed);
    }

    @Override
    void update(EmoteCueContext ctx) {
        float env = envelope(0, 0, 2) * windDown(0);
        if (env <= 0) {
            return;
        }
        // Ice tint surges over the body as it freezes
        float freeze = Kit.smooth(life / 12.0f);
        // freeze ramps up over the first 12 ticks. The shell layer gets about a quarter of the
        // surge weight.
        ctx.body().request(EmoteBodyStyle.SURGE, style.core(), 0.85f * freeze * env);
        ctx.body().request(EmoteBodyStyle.SHELL, style.accent(), 0.22f * freeze * env);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Body body = new Body(ctx, pt);
        if (!Kit.onScreen(body.center(), 1.8)) {
            return;
        }
        float t = time(pt);
        float env = envelope(pt, 0, 2) * fade;
        if (env <= 0.01f) {
            return;
        }
        // front is the frost line as a fraction of body height. It eases out to 1.15, so plates
        // near the top still fall below it.
        double front = Kit.easeOut(t / CLIMB) * 1.15;

        // The cocooning: each plate pops out as the frost-line climbs past it
        double height = body.height();
        Vec3[] dir = new Vec3[1];
        for (int k = 0; k < 44; k++) {
            Vec3 root = shell.root(body, k, dir);
            double h = (root.y - body.ground.y) / height;
            // A plate starts growing once front passes its height h and grows over the next sixth
            // of the height. For example, h 0.5 starts at front 0.5 and reaches argument 1 at
            // 0.667, with backOut adding an overshoot pop.
            float grow = Kit.backOut((float) ((front - h) * 6.0));
            if (grow <= 0.01f) {
                continue;
            }
            // The base sits 0.02 inside the root, so the plate seems embedded in the body.
            Vec3 base = root.subtract(dir[0].scale(0.02));
            Vec3 tip = root.add(dir[0].scale(shell.length[k] * grow));
            // Width stops at 1, so backOut's overshoot lengthens a plate but never widens it.
            FxGeometry.shard(out, cam, base, tip, (float) shell.width[k] * Math.min(1, grow), style.glow(), style.core(), 0.72f * env);
        }

        // Once fully encased, glints cycle across the plate tips
        if (front > 1) {
            int epoch = (int) t / 3;
            for (int g = 0; g < 2; g++) {
                // Every three ticks, hashing the epoch picks two plates, and their tips twinkle
                // through that window.
                int k = (int) (Kit.hash(seed, epoch * 4L + g) * 44.0);
                Vec3 root = shell.root(body, k, dir);
                Vec3 tip = root.add(dir[0].scale(shell.length[k]));
                float tw = Kit.bump((t % 3) / 3.0f, 0.3f, 0.5f);
                Kit.twinkle(out, cam, left, up, tip, 0.11f, -1, style.core(), 0.9f * tw * env, k);
            }
        }

        // Ground shards bursting up and outward around the feet
        float spread = Kit.easeOut(t / 7.0f);
        for (int g = 0; g < GROUND; g++) {
            // Angles are evenly spaced with signed jitter scaled by 0.3. Radius, outward lean,
            // height and width all scale with spread, which eases out over seven ticks.
            double a = 2 * Math.PI * g / GROUND + Kit.signed(seed, g + 700) * 0.3;
            double r = (0.30 + 0.30 * Kit.hash(seed, g + 710)) * spread;
            double h = 0.25 + 0.25 * Kit.hash(seed, g + 720);
            Vec3 outward = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = new Vec3(body.ground.x, body.ground.y + 0.01, body.ground.z).add(outward.scale(r));
            Vec3 tip = p.add(outward.scale(0.18 * spread)).add(0, h * spread, 0);
            FxGeometry.shard(out, cam, p, tip, 0.08f * spread, style.glow(), style.core(), 0.65f * env);
        }
    }

    @Override
    void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Vec3 g = Kit.ground(ctx, pt);
        if (!Kit.onScreen(g, 1.5)) {
            return;
        }
        float t = time(pt);
        float env = envelope(pt, 3, 2) * fade;
        for (int m = 0; m < MIST; m++) {
            double a = 2 * Math.PI * m / MIST + t * 0.01 + Kit.hash(seed, m + 800);
            // The ring widens 0.008 per tick, for example 0.4 further out after 50 ticks, while
            // drifting round at 0.01 radians per tick.
            double r = 0.35 + 0.25 * Kit.hash(seed, m + 810) + t * 0.008;
            float size = 0.28f + 0.08f * (float) Math.sin(t * 0.1 + m);
            FxGeometry.puff(fog, cam, left, up, g.x + Math.cos(a) * r, g.y + 0.12, g.z + Math.sin(a) * r, size, 0xFFE6F7FF, 0xFFBFEFFF, 0.20f * env, 12);
        }
    }
}
