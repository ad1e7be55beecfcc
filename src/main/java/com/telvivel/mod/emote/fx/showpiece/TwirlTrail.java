/*
 * Animates two opposed points that spiral around and rise above a ground point, drawing each as a
 * tapering ribbon and twinkle. Each update while the spin lasts, the heads drop sparkles into a
 * fixed ring buffer, and once the spin ends a ring of pops expands outward. The head path is
 * recomputed from time, so update and draw agree on positions. Update moves the axis and fills the
 * buffer, which draw only reads.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Twirl: two heads spiral up around the feet trailing ribbons and shedding sparkles; when the spin ends they
 * burst into a ring of pops.
 */
final class TwirlTrail extends Showpiece {

    private static final int HEADS = 2;
    private static final int TRAIL = 22;
    private static final int SHED = 28;
    private static final int POP = 10;

    private final FxStyle style = FxStyle.of("fairy");
    private final long seed;
    private final Vec3[] shedAt = new Vec3[SHED];
    private final int[] shedBorn = new int[SHED];
    private int shedNext;
    private Vec3 axis;

    TwirlTrail(EmoteCueContext ctx) {
        super(ctx, 40);
        this.seed = Kit.seed(ctx, 4001L);
        this.axis = Kit.ground(ctx, 1.0f);
        // Starts every slot far in the past, so unwritten slots count as expired in draw.
        Arrays.fill(shedBorn, -1000);
    }

    @Override
    int linger() {
        return 6;
    }

    private float spinEnd() {
        // The spin, rise and shedding all end at this fraction of the span.
        return span * 0.65f;
    }

    private Vec3 head(int k, double t) {
        // Adding k times pi puts the two heads on opposite sides of the circle.
        double a = Kit.hash(seed, 1L) * (2.0 * Math.PI) + t * 0.55 + k * Math.PI;
        double r = 0.70 + 0.08 * Math.sin(t * 0.3);
        // Height climbs from 0.30 by up to 1.50 over the spin, with a small bob of 0.10 on top.
        double h = 0.30 + 1.50 * Kit.smooth((float) (t / spinEnd())) + 0.10 * Math.sin(t * 0.4 + k * Math.PI);
        return axis.add(Math.cos(a) * r, h, Math.sin(a) * r);
    }

    @Override
    void update(EmoteCueContext ctx) {
        // The axis is refreshed even after shedding stops, so sparkles and pops follow the ground
        // point.
        axis = Kit.ground(ctx, 1.0f);
        if (stopped() || life > spinEnd()) {
            return;
        }
        for (int k = 0; k < HEADS; k++) {
            shedAt[shedNext] = head(k, life);
            shedBorn[shedNext] = life;
            // Two heads per tick fill the 28 slots in 14 ticks, after which the oldest slots are
            // overwritten.
            shedNext = (shedNext + 1) % SHED;
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(axis.add(0, 1.0, 0), 2.2)) {
            return;
        }
        float t = time(pt);
        // Fades the ribbons in over about 3 ticks and out by spinEnd plus 4.
        float ribbon = Kit.smooth(t / 3.0f) * Kit.smooth((spinEnd() + 4.0f - t) / 6.0f) * fade;
        int core = style.core(), deep = style.glow(), pale = style.accent();
        if (ribbon > 0.01f) {
            for (int k = 0; k < HEADS; k++) {
                Vec3[] pts = new Vec3[TRAIL];
                float[] w = new float[TRAIL];
                for (int j = 0; j < TRAIL; j++) {
                    // Samples lie 0.40 ticks apart going back in time, clamped at zero, so early
                    // in the spin the tail bunches at the start point.
                    pts[j] = head(k, Math.max(0.0, t - j * 0.40));
                    w[j] = 1.0f - j / (float) TRAIL;
                }
                Kit.beam(out, cam, left, up, pts, w, 0.42f, deep, 0.30f * ribbon, 0.15f, core, 0.85f * ribbon);
                // A zero-width glow pass leaves only a thin bright core line.
                Kit.beam(out, cam, left, up, pts, w, 0.0f, deep, 0.0f, 0.04f, -1, 0.85f * ribbon);
                Kit.twinkle(out, cam, left, up, pts[0], 0.18f, -1, core, 0.95f * ribbon, t * 0.2);
            }
        }
        // Sparkles shed by the heads drift outward and sink as they fade.
        for (int s = 0; s < SHED; s++) {
            float age = t - shedBorn[s];
            // Lifetimes differ per slot, between 12 and 18 ticks.
            float hang = 12.0f + 6.0f * (float) Kit.hash(seed, s + 10);
            if (age < 0 || age >= hang || shedAt[s] == null) {
                continue;
            }
            float u = age / hang;
            Vec3 drift = Kit.flat(shedAt[s].subtract(axis), new Vec3(1, 0, 0));
            Vec3 p = shedAt[s].add(drift.scale(0.005 * age)).add(0.0, -0.004 * age, 0.0);
            float len = (0.08f + 0.06f * (float) Kit.hash(seed, s + 20)) * (0.55f + 0.45f * (float) Math.sin(age * 0.7 + s));
            // Fully opaque for the first 70% of life, then linear to zero.
            float a = (u < 0.7f ? 1.0f : 1.0f - (u - 0.7f) / 0.3f) * fade;
            Kit.twinkle(out, cam, left, up, p, len, -1, (s % 2 == 0) ? core : pale, 0.90f * a, s);
        }
        // Once the spin ends, a ring of pops expands outward and fades.
        float pop = t - spinEnd();
        if (pop >= 0 && pop < 12.0f) {
            float u = pop / 12.0f;
            for (int k = 0; k < POP; k++) {
                double a = 2.0 * Math.PI * k / POP + Kit.hash(seed, k + 40) * 0.4;
                double h = 1.0 + 0.6 * Kit.hash(seed, k + 50);
                // Radius eases from 0.3 to 1.3 while height arches up by 0.2 at mid-burst.
                Vec3 p = axis.add(Math.cos(a) * (0.3 + 1.0 * Kit.easeOut(u)), h + 0.2 * Math.sin(Math.PI * u),
                        Math.sin(a) * (0.3 + 1.0 * Kit.easeOut(u)));
                Kit.twinkle(out, cam, left, up, p, 0.15f * (1.0f - u * 0.5f), -1, (k % 2 == 0) ? core : deep,
                        0.95f * (1.0f - u) * fade, k);
            }
        }
    }
}
