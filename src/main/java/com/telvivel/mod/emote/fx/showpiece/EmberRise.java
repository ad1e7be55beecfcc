/*
 * Draws embers that rise from points on a magma layout at the player's ground position and cool
 * from a bright core through orange to deep red as they climb. The constructor fixes each ember's
 * cycle length and phase. Draw derives each ember's current cycle (epoch) and age from the effect
 * time alone, so nothing per ember is stored between frames. Every third ember is drawn as a flame
 * lick; the others are drawn as a shard with a trail below.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Embers rising from the ground magma, cooling as they climb. **/
final class EmberRise extends Showpiece {

    private static final int EMBERS = 32;
    private static final int CORE = 0xFFFFD27A;
    private static final int GLOW = 0xFFFF5A1F;
    private static final int DEEP = 0xFF7A1A08;

    private final long seed;
    private final MagmaLayout layout;
    private final Vec3 origin;
    private final float[] period = new float[EMBERS];
    private final float[] phase = new float[EMBERS];

    EmberRise(EmoteCueContext ctx) {
        super(ctx, 60);
        long shared = Kit.seed(ctx, 0x3A63L);
        this.layout = new MagmaLayout(shared);
        // Its own column offsets and ascent rates — not the crust embers.
        this.seed = shared ^ 0x5EED5EEDL;
        origin = Kit.ground(ctx, 1F).add(0, 0.03, 0);
        for (int k = 0; k < EMBERS; k++) {
            // Periods fall between 14 and 24 ticks, and each phase falls between 0 and its period,
            // so a hash of 0.5 gives a 19-tick cycle.
            period[k] = 14F + 10F * (float) Kit.hash(seed, k);
            phase[k] = (float) Kit.hash(seed, k + 50) * period[k];
        }
    }

    /**
     * Below u 0.4 the colour blends from CORE to GLOW; above it, from GLOW to DEEP over the
     * remaining 0.6, so u 0.7 sits halfway between GLOW and DEEP.
     */
    private static int cooling(float u) {
        return u < 0.4F
                ? FxGeometry.lerpColor(CORE, GLOW, u / 0.4F)
                : FxGeometry.lerpColor(GLOW, DEEP, (u - 0.4F) / 0.6F);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(origin.add(0, 1.0, 0), 2.5)) {
            return;
        }
        float t = time(pt);
        for (int k = 0; k < EMBERS; k++) {
            float clock = t + phase[k];
            // For example, t 30, phase 5 and period 19 give clock 35, epoch 1, age 16 and birth at
            // 14; ember 20 needs a birth of 8 or later, so it shows at u of about 0.84.
            long epoch = (long) Math.floor(clock / period[k]);
            float age = clock - epoch * period[k];
            float born = t - age;
            if (born < k * 0.4F) {
                continue;
            }
            if (!held && born > span - 8) {
                // Winding down: stop birthing; the last few flicker out.
                continue;
            }
            float u = age / period[k];
            // The key changes with each epoch, so every rebirth picks a new start point, ascent
            // rate and drift.
            long key = k * 997L + epoch;
            Vec3 from = layout.pointOn(origin,
                    Kit.hash(seed, key + 1), Kit.hash(seed, key + 2));
            double rise = 0.055 + 0.05 * Kit.hash(seed, key + 3);
            // It rises from the magma's own column, drifting as it goes.
            Vec3 p = from.add(Math.sin(age * 0.35 + k) * 0.06 + Kit.signed(seed, key + 4) * 0.01 * age,
                    rise * age,
                    Math.cos(age * 0.3 + k) * 0.06 + Kit.signed(seed, key + 5) * 0.01 * age);
            // Alpha falls as the ember cools and ramps in over its first 1.5 ticks, so a reborn
            // ember doesn't pop in.
            float a = (float) Math.pow(1F - u, 0.7) * Kit.smooth(age / 1.5F) * fade;
            int c = cooling(u);
            if (k % 3 == 0) {
                float h = (0.2F + 0.14F * (float) Kit.hash(seed, key + 6)) * (1F - u);
                FxGeometry.flameLick(out, cam, left, up, p.x, p.y, p.z, h, 0.09F, 0, 0,
                        CORE, c, GLOW, 0.85F * a, age * 0.8F + k, 5);
            } else {
                Vec3 v = new Vec3(0, rise, 0);
                FxGeometry.shard(out, cam, p.subtract(v.scale(0.9)), p.add(v.scale(0.7)),
                        0.032F, c, CORE, 0.9F * a);
                // A trail of charred air below the rising ember.
                FxGeometry.segment(out, cam, left, up, p.subtract(v.scale(3.5)), p.subtract(v.scale(0.7)),
                        0.024F, c, 0.45F * a);
            }
        }
    }

}
