package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Harpa - a dark cloud gathers above the anchor, flickers with lightning
 * between its lobes, then scatters and fades unless the cue is held.
 */
final class StormCloud extends Showpiece {
    private static final int LOBES = 24;
    private static final int BELLY = 6;

    private static final int CLOUD_DARK = 0xFF2B2F3A;
    private static final int CLOUD_LIGHT = 0xFF4A5060;
    private static final int FLICKER = 0xFFBFE3FF;

    private static final float FLICKER_CHANCE = 0.35f;

    private final long seed;
    private final Vec3 center;
    private final double[] ox = new double[LOBES];
    private final double[] oy = new double[LOBES];
    private final double[] oz = new double[LOBES];
    private final double[] size = new double[LOBES];

    StormCloud(EmoteCueContext ctx) {
        super(ctx, 60);
        this.seed = Kit.seed(ctx, 0x5707);
        this.center = ctx.anchor(1f).add(0, 0.6, 0);
        // Lobes spread over a disc around the centre, flatter towards the rim
        for (int k = 0; k < LOBES; k++) {
            double a = Kit.hash(seed, k) * Math.PI * 2;
            // The square root of a uniform value spreads the lobes evenly over the disc's area
            // instead of crowding the centre.
            double r = Math.sqrt(Kit.hash(seed, k + 30));
            ox[k] = Math.cos(a) * r * 1.4;
            oz[k] = Math.sin(a) * r * 1.4;
            // Vertical offset shrinks to half at the rim, so the cloud is flatter towards its
            // edge.
            oy[k] = Kit.signed(seed, k + 60) * 0.35 * (1.0 - 0.5 * r);
            size[k] = 0.45 + 0.3 * Kit.hash(seed, k + 90);
        }
    }

    private float gather(float t) { return Kit.easeOut(t / 16f); }

    private float spread(float t) {
        // Zero while held, so the cloud never scatters. Otherwise it ramps over the final 10 ticks
        // of the span.
        return held ? 0f : Kit.smooth((t - (span - 10)) / 10f);
    }

    // Wide while gathering, drawn in to the centre, then pushed out by the scatter
    private Vec3 lobe(int k, float t) {
        float g = gather(t);
        float s = spread(t);
        // Starts at 2.3 times its radius, settles to 1.0 by t = 16, and grows to 1.6 as the
        // scatter completes.
        double scale = 1.0 + 1.3 * (1f - g) + 0.6 * s;
        double a = t * 0.012; // a slow turn so the mass has weight
        double x = ox[k] * Math.cos(a) - oz[k] * Math.sin(a);
        double z = ox[k] * Math.sin(a) + oz[k] * Math.cos(a);
        return center.add(x * scale, oy[k] * (0.6 + 0.4 * g), z * scale);
    }

    @Override
    void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up,
                 float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(center, 3.0)) return;
        float t = time(pt);
        float a = 0.78f * Kit.smooth(t / 10f) * (1f - spread(t)) * fade;
        if (a <= 0.01f) return;

        for (int k = 0; k < LOBES; k++) {
            Vec3 p = lobe(k, t);
            float s = (float) size[k] * (1f + 0.08f * (float) Math.sin(t * 0.1 + k))
                    * (0.7f + 0.3f * gather(t));
            // Maps oy from [-0.35, 0.35] to [0, 1], so higher lobes are lighter.
            int c = FxGeometry.lerpColor(CLOUD_DARK, CLOUD_LIGHT, (float) ((oy[k] / 0.35 + 1.0) * 0.5));
            FxGeometry.puff(fog, cam, left, up, p.x, p.y, p.z, s, c, c, a, 14);
        }
        // A dark belly under the mass sells the storm's base
        for (int k = 0; k < BELLY; k++) {
            double ang = Math.PI * 2 * k / BELLY + t * 0.012;
            double r = 0.55 * (1.0 + 1.3 * (1f - gather(t)));
            FxGeometry.puff(fog, cam, left, up, center.x + Math.cos(ang) * r, center.y - 0.25,
                    center.z + Math.sin(ang) * r, 0.6f, CLOUD_DARK, CLOUD_DARK, a * 0.9f, 14);
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(center, 3.0)) return;
        float t = time(pt);
        float a = Kit.smooth((t - 6f) / 8f) * (1f - spread(t)) * fade;
        if (a <= 0.01f) return;

        // Each of the last two whole ticks may fire a flicker that fades over two ticks
        int now = (int) t;
        for (int tick = now - 1; tick <= now; tick++) {
            // Each tick independently fires with 35% chance, decided only by the hash. Flickers
            // stay deterministic across frames and re-renders.
            if (tick < 0 || Kit.hash(seed, tick * 13L + 1) > FLICKER_CHANCE) continue;
            float age = t - tick;
            // A flicker fires at full strength and reaches zero two ticks later. Looking back one
            // tick covers that whole lifetime.
            float f = (1f - age / 2f) * a;
            if (f <= 0f) continue;
            int i = (int) (Kit.hash(seed, tick * 13L + 2) * LOBES);
            int j = (int) (Kit.hash(seed, tick * 13L + 3) * LOBES);
            Vec3 p = lobe(i, t), q = lobe(j, t);

            FxGeometry.puff(out, cam, left, up, p.x, p.y, p.z, 0.8f, FLICKER, FLICKER, 0.30f * f, 14);
            // Sometimes the crack stays inside the mass and only the bloom shows
            if (i != j) {
                FxGeometry.bolt(out, cam, left, up, p, q, seed ^ tick, 0.05f, FLICKER, 0.6f * f, 5, 0.15, 1.5);
                FxGeometry.bolt(out, cam, left, up, p, q, seed ^ tick, 0.018f, 0xFFFFFFFF, 0.95f * f, 5, 0.15, 1.5);
            }
        }
    }
}
