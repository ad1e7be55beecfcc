package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteBodyStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The body itself turns to solid gold: gilding writes over the skin, a puddle
 * spreads and cools at the feet, glints rake across the new metal, and near
 * the end the statue sheds its own surface - gold leaves peel off the
 * re-animating body.
 */
final class GoldStatue extends Showpiece {

    private static final int GOLD = 0xFFFFD36B;
    private static final int DEEP = 0xFFFFB000;

    private static final int SPARKLES = 8;
    private static final int STARS = 3;
    private static final int LEAVES = 16;
    private static final float GILD = 8;
    private static final int LINGER = 14;

    private final long seed;

    GoldStatue(EmoteCueContext ctx) {
        super(ctx, 60);
        seed = Kit.seed(ctx, 1549);
    }

    @Override
    int linger() {
        return LINGER;
    }

    /** How far the gilding has crept over the body: spreads, holds, flakes off. */
    private float gilded(float t) {
        // The gilding reaches full in GILD ticks. After release the smaller of rise and fall wins,
        // so it comes off over the last GILD ticks of span.
        float on = Kit.smooth(t / GILD);
        return held ? on : Math.min(on, Kit.smooth((span - t) / GILD));
    }

    /** Tints the body gold, with a deeper gold shell, while it is gilded. */
    @Override
    void update(EmoteCueContext ctx) {
        // windDown scales the tint along with the visuals so the body color does not stay after
        // the effect ends.
        float g = gilded(life) * windDown(0.0f);
        if (g <= 0.0f) {
            return;
        }
        ctx.body().request(EmoteBodyStyle.SURGE, GOLD, g);
        ctx.body().request(EmoteBodyStyle.SHELL, DEEP, 0.35f * g);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Body body = new Body(ctx, pt);
        if (!Kit.onScreen(body.center(), 1.8)) {
            return;
        }
        float t = time(pt);
        double height = body.height();
        Vec3 side = Kit.flat(new Vec3(left.x, 0, left.z), body.right);
        Vec3 axis = new Vec3(body.waist.x, body.ground.y, body.waist.z);
        float g = gilded(t) * fade;

        // Puddle of molten gold spreading and cooling at the feet
        FxGeometry.disc(out, cam, body.ground.add(0, 0.02, 0), Kit.UP, 0.8f, 16, GOLD, DEEP, 0.32f * g, 0);

        // A bright band sweeps up the body as it gilds, and back down as the
        // gilding comes off
        double front = -1;
        // The band runs one tick past GILD so it can fade out at the top instead of cutting off.
        if (t < GILD + 1) {
            front = Kit.smooth(t / GILD) * (height + 0.1);
        } else if (!held && t > span - GILD) {
            // This mirrors the rise: the band starts at height plus 0.1 at span minus GILD and
            // reaches the feet at span.
            front = height + 0.1 - Kit.smooth((t - (span - GILD)) / GILD) * (height + 0.1);
        }
        if (front >= 0) {
            // The band is pushed 0.25 toward the camera, flattened against body.fwd, so it stays
            // in front of the body from any view.
            Vec3 c = axis.add(Kit.flat(cam.subtract(axis), body.fwd).scale(0.25)).add(0, front, 0);
            float a = fade * (t < GILD + 1
                    ? 1 - Kit.ramp(t, GILD, GILD + 1) : Kit.smooth((span + 1 - t) / 2));
            FxGeometry.segment(out, cam, left, up, c.subtract(side.scale(0.5)), c.add(side.scale(0.5)),
                    0.24f, DEEP, 0.30f * a);
            FxGeometry.segment(out, cam, left, up, c.subtract(side.scale(0.46)), c.add(side.scale(0.46)),
                    0.06f, -1, 0.85f * a);
            for (int k = 0; k < SPARKLES; k++) {
                // The hash key jumps by 16 each whole tick, so sparkle positions re-roll every
                // tick; the +3 offset separates the vertical jitter from the sideways one.
                double off = Kit.signed(seed, k + (long) t * 16) * 0.4;
                Vec3 p = c.add(side.scale(off)).add(0, Kit.signed(seed, k + 3 + (long) t * 16) * 0.06, 0);
                Kit.twinkle(out, cam, left, up, p, 0.10f, -1, GOLD, 0.90f * a, k);
            }
        }

        // A rake of glints sweeps the metal while it holds
        float hold = Kit.smooth((t - GILD - 2) / 3.0f)
                * (held ? 1.0f : Kit.smooth((span - GILD - t) / 3.0f)) * fade;
        if (hold > 0.01f) {
            // Glints repeat every 16 ticks: the sweep uses the first 7 (u below 1) and the rest is
            // a pause.
            float u = (t - GILD) % 16 / 7.0f;
            if (u < 1) {
                Vec3 toCam = Kit.flat(cam.subtract(body.chest), body.fwd);
                Vec3 dir = side.scale(0.75).add(0, 0.66, 0).normalize();
                Vec3 c = axis.add(toCam.scale(0.22)).add(0, 0.25 + (height - 0.2) * u, 0);
                float a = Kit.bump(u, 0.25f, 0.4f) * hold;
                FxGeometry.segment(out, cam, left, up, c.subtract(dir.scale(0.3)), c.add(dir.scale(0.3)),
                        0.13f, GOLD, 0.25f * a);
                FxGeometry.segment(out, cam, left, up, c.subtract(dir.scale(0.27)), c.add(dir.scale(0.27)),
                        0.035f, -1, 0.8f * a);
            }

            // Stars twinkling at spots across the surface, moving every six ticks
            int epoch = (int) t / 6;
            float tw = Kit.bump((t % 6) / 6.0f, 0.3f, 0.5f);
            // A one-element array lets surface() pass back the normal; it is allocated once and
            // reused in the loop.
            Vec3[] n = new Vec3[1];
            for (int s = 0; s < STARS; s++) {
                long key = epoch * 8L + s;
                Vec3 p = body.surface(Body.limbFor(Kit.hash(seed, key + 100)),
                        0.2 + 0.6 * Kit.hash(seed, key + 101), Kit.hash(seed, key + 102) * (2 * Math.PI),
                        0.05, n);
                Kit.twinkle(out, cam, left, up, p, 0.12f, -1, GOLD, 0.9f * tw * hold, key);
            }
        }

        // The sloughing: leaves peel off the gold as it begins to re-animate
        if (!held) {
            float peel = span - GILD;
            Vec3[] n = new Vec3[1];
            for (int k = 0; k < LEAVES; k++) {
                // Each leaf starts at a random moment in the last GILD ticks and lives 14 ticks,
                // so some are still falling into the linger.
                float age = t - (peel + (float) Kit.hash(seed, k + 200) * GILD);
                if (age < 0 || age > 14) {
                    continue;
                }
                float u = age / 14.0f;
                Vec3 from = body.surface(Body.limbFor(Kit.hash(seed, k + 210)),
                        0.2 + 0.7 * Kit.hash(seed, k + 211), Kit.hash(seed, k + 212) * (2 * Math.PI), 0.03, n);
                // Leaves drift out along the surface normal, sink 0.012 per tick and sway
                // sideways.
                Vec3 p = from.add(n[0].scale(0.03 * age))
                        .add(Math.sin(age * 0.4 + k) * 0.05, -0.012 * age, Math.cos(age * 0.35 + k) * 0.05);
                double roll = age * 0.4 + k;
                Vec3 dir = new Vec3(Math.cos(roll), Math.sin(roll * 0.8) * 0.5, Math.sin(roll)).normalize();
                Vec3 leafSide = Kit.unit(dir.cross(Kit.UP), body.right);
                Kit.petal(out, cam, p, p.add(dir.scale(0.08)), leafSide, 0.040f, DEEP, GOLD, 0.85f * (1 - u) * fade);
            }
        }
    }
}
