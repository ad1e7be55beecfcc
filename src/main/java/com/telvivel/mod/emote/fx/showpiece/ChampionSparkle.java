/*
 * Draws a golden fan behind the performer, a curtain of falling stars around them and an opening
 * burst at the default anchor. The ground point, forward, right and apex are sampled once at
 * construction, so the display stays fixed in the world if the performer moves. Each frame, draw
 * derives every shape from the elapsed time and a seeded hash per star. env scales most alpha
 * values, while the burst uses fade alone.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A golden crescent fan opening behind the performer, with stars raining
 * down around it and a brief burst at the apex.
 */
final class ChampionSparkle extends Showpiece {
    private static final int GOLD = 0xFFFFC23D;
    private static final int PALE = 0xFFFFE9A8;
    private static final int STARS = 40;
    private static final int RAYS = 8;
    private static final double TOP = 3.0;
    /**
     * Stars fall from TOP and wrap after FALL, so their height stays above 0.15 and at most 3.0.
     */
    private static final double FALL = 2.85;

    private final FxStyle style = FxStyle.of("normal");
    private final long seed;
    private final Vec3 origin;
    private final Vec3 fwd;
    private final Vec3 right;
    private final Vec3 apex;

    ChampionSparkle(EmoteCueContext ctx) {
        super(ctx, 40);
        seed = Kit.seed(ctx, 81L);
        origin = Kit.ground(ctx, 1.0f);
        fwd = ctx.forward(1.0f);
        right = ctx.right(1.0f);
        apex = ctx.anchor(1.0f);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        // The cull centre is 1.5 up with a reach of 3.5, which covers the star tops at 3.0.
        if (!Kit.onScreen(origin.add(0.0, 1.5, 0.0), TOP + 0.5)) {
            return;
        }
        float t = time(pt);
        float env = envelope(pt, 3.0f, 10.0f) * fade;

        /* The fan sits just behind the performer and widens over time. */
        Vec3 center = origin.add(0.0, 1.2, 0.0).subtract(fwd.scale(0.55));
        // The fan starts from a 30-degree base and adds 180 degrees times the eased t / 9.
        float open = 30.0f + 180.0f * Kit.easeOut(t / 9.0f);
        /* A wide soft gold halo with a narrow bright core over it. */
        FxGeometry.crescentBlade(out, cam, center, fwd, Kit.UP, 1.08f,
                0.46f, open, GOLD, 0.26f * env);
        FxGeometry.crescentBlade(out, cam, center, fwd, Kit.UP, 1.08f,
                0.10f, open, PALE, 0.85f * env);
        /* The trim is slightly shorter and narrower than the gold. */
        FxGeometry.crescentBlade(out, cam, center, fwd, Kit.UP, 0.97f,
                0.035f, open * 0.92f, style.accent(), 0.55f * env);
        // half is measured from straight up toward right, so the two twinkles mark the blade ends
        // at the blade's 1.08 radius.
        double half = Math.toRadians(open / 2.0f);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 dir = Kit.UP.scale(Math.cos(half)).add(right.scale(side * Math.sin(half)));
            Kit.twinkle(out, cam, left, up, center.add(dir.scale(1.08)), 0.20f,
                    0xFFFFFFFF, GOLD, 0.9f * env, t * 0.08);
        }

        for (int k = 0; k < STARS; k++) {
            // Stars appear up to 8 units late; skipping until then keeps t - delay non-negative,
            // so the modulo below never goes negative.
            float delay = (float) (Kit.hash(seed, k) * 8.0);
            if (t < delay) {
                continue;
            }
            /* Stars fall on a half ring around the performer, looping from the top. */
            double theta = Math.toRadians(-115.0 + 230.0 * ((k + Kit.hash(seed, k + 100) * 0.8) / STARS));
            double radius = 1.1 + Kit.hash(seed, k + 200) * 0.35;
            double speed = 0.070 + Kit.hash(seed, k + 300) * 0.050;
            // Example: a speed of 0.1 and 32 units since appearing give 3.2 % 2.85 = 0.35, so y =
            // 2.65 and drop is about 0.12.
            double fallen = ((t - delay) * speed) % FALL;
            double y = TOP - fallen;
            float drop = (float) (fallen / FALL);
            float a = Kit.bump(drop, 0.12f, 0.25f) * env;
            if (a <= 0.01f) {
                continue;
            }
            double sway = Math.sin(t * 0.15 + k) * 0.06;
            Vec3 p = origin
                    .add(fwd.scale(Math.cos(theta) * radius))
                    .add(right.scale(Math.sin(theta) * radius + sway))
                    .add(0.0, y, 0.0);
            // Colours cycle by index through the style core, gold and pale.
            int c = k % 3 == 0 ? style.core() : (k % 3 == 1 ? GOLD : PALE);
            float len = (float) (0.07 + Kit.hash(seed, k + 400) * 0.07)
                    * (0.65f + 0.35f * (float) Math.sin(t * 0.55 + k * 1.7));
            /* A short gold trail above each star. */
            FxGeometry.ribbon(out, cam, left, up, new Vec3[]{p, p.add(0.0, 0.30, 0.0), p.add(0.0, 0.60, 0.0)},
                    0.035f, 0.004f, GOLD, GOLD, 0.45f * a, 0.0f);
            Kit.twinkle(out, cam, left, up, p, len, 0xFFFFFFFF, c, 0.95f * a, k * 0.4);
        }

        /* A brief star burst with rays at the apex as the effect begins. */
        float burst = Kit.ramp(t, 0.0f, 11.0f);
        // The burst block is skipped once burst reaches 1. b fades linearly toward zero, while
        // grow rises faster because of the 1.6 factor.
        if (burst < 1.0f) {
            float b = (1.0f - burst) * fade;
            float grow = Kit.easeOut(burst * 1.6f);
            FxGeometry.star(out, cam, left, up, apex, Kit.camLeft(left), 0.25f + 0.40f * grow,
                    0.035f, 0xFFFFFFFF, GOLD, 0.85f * b, 8, 0.45f);
            for (int i = 0; i < RAYS; i++) {
                // Eight rays lie in the up-right plane, offset by 0.2 radians. As grow goes from 0
                // to 1, each ray moves outward from 0.20 to 0.45 out to 0.90 to 1.55.
                double a = 2.0 * Math.PI * i / RAYS + 0.2;
                Vec3 d = Kit.UP.scale(Math.cos(a)).add(right.scale(Math.sin(a)));
                Vec3 from = apex.add(d.scale(0.20 + 0.70 * grow));
                Vec3 to = apex.add(d.scale(0.45 + 1.10 * grow));
                FxGeometry.segment(out, cam, left, up, from, to, 0.03f, GOLD, 0.6f * b);
            }
        }
    }
}
