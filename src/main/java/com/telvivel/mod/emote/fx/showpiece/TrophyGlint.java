package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Trophy: a glint held up in the hand—a bloom at the cup, a burst of rays, staggered pops, a sweeping arc and
 * motes rising along the arm.
 */
final class TrophyGlint extends Showpiece {

    private static final int CORE = 0xFFFFFFFF;
    private static final int GLOW = 0xFFFFC23D;
    private static final int RAYS = 6;
    private static final int POPS = 4;
    private static final int ARC_NODES = 16;
    private static final int MOTES = 6;
    /** Offset along the arm from the anchor point to the cup centre. */
    private static final double CUP = 0.42;

    private final long seed;
    private final boolean rightSide;

    TrophyGlint(EmoteCueContext ctx) {
        super(ctx, 30);
        this.seed = Kit.seed(ctx, 29191L);
        this.rightSide = CrownOfLight.rightHand(ctx);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Vec3 arm = CrownOfLight.axis(ctx, rightSide, pt);
        Vec3 cup = ctx.anchor(pt).add(arm.scale(CUP));
        if (!Kit.onScreen(cup, 1.5)) {
            return;
        }
        float t = time(pt);
        float env = envelope(pt, 2.0f, 6.0f) * fade;
        if (env <= 0.01f) {
            return;
        }
        Vec3 right = ctx.right(pt);
        // Unit vector perpendicular to the arm, found by removing the arm component from the
        // camera-right vector; the second argument is what Kit.unit is given when that leaves
        // nothing usable.
        Vec3 across = Kit.unit(right.subtract(arm.scale(right.dot(arm))), right);

        // Soft bloom around the cup.
        FxGeometry.puff(out, cam, left, up, cup.x, cup.y, cup.z, 0.55f, GLOW, GLOW, 0.30f * env, 16);

        // One early burst: a bright glint with rays cast out of the cup.
        float big = Kit.bump(Kit.ramp(t, 1.0f, 8.0f), 0.25f, 0.60f) * fade;
        if (big > 0.01f) {
            Kit.twinkle(out, cam, left, up, cup, 0.50f * big, CORE, GLOW, 0.95f * big, 0.30);
            for (int k = 0; k < RAYS; k++) {
                // Rays are spaced evenly, 60 degrees apart for six rays, with a 0.25 radian twist
                // so none lines up with the arm.
                double a = 2.0 * Math.PI * k / RAYS + 0.25;
                Vec3 d = across.scale(Math.cos(a)).add(arm.scale(Math.sin(a)));
                // Rays start 0.20 out from the cup and grow longer as the burst brightens,
                // reaching up to 0.85 at full strength.
                FxGeometry.segment(out, cam, left, up, cup.add(d.scale(0.20)), cup.add(d.scale(0.45 + 0.4 * big)), 0.04f, GLOW, 0.7f * big);
            }
        }

        // Staggered pops around the cup.
        for (int k = 0; k < POPS; k++) {
            // Each pop's window starts 5 ticks after the one before, so pop 0 spans ticks 6 to 12
            // and pop 3 spans ticks 21 to 27.
            float g = Kit.bump(Kit.ramp(t, 6.0f + 5.0f * k, 12.0f + 5.0f * k), 0.3f, 0.5f) * fade;
            if (g <= 0.01f) {
                continue;
            }
            // Offsets come from the seed, so each pop keeps the same spot from frame to frame.
            Vec3 p = cup.add(across.scale(Kit.signed(seed, k) * 0.12)).add(arm.scale(Kit.signed(seed, k + 10) * 0.08));
            Kit.twinkle(out, cam, left, up, p, 0.22f * g, CORE, GLOW, 0.95f * g, k);
        }

        // An arc sweeping over the cup, head leading and tail following.
        float head = Kit.easeOut(Kit.ramp(t, 3.0f, 11.0f));
        float tail = Kit.smooth(Kit.ramp(t, 11.0f, 19.0f));
        // The arc is drawn only while the head is more than 0.02 ahead of the tail, so no
        // zero-length beam is emitted once the tail has caught up.
        if (head > tail + 0.02f) {
            Vec3[] pts = new Vec3[ARC_NODES];
            float[] w = new float[ARC_NODES];
            for (int i = 0; i < ARC_NODES; i++) {
                double s = tail + (head - tail) * i / (ARC_NODES - 1.0);
                // s runs from 0 to 1 over a 200-degree sweep centred on the arm, from -100 to +100
                // degrees.
                double a = Math.toRadians(-100.0 + 200.0 * s);
                pts[i] = cup.add(across.scale(Math.sin(a) * 0.5)).add(arm.scale(Math.cos(a) * 0.5));
                // Widths grow from 0.30 at the tail to 1.0 at the head node.
                w[i] = 0.30f + 0.70f * i / (ARC_NODES - 1);
            }
            Kit.beam(out, cam, left, up, pts, w, 0.24f, GLOW, 0.35f * env, 0.07f, CORE, 0.85f * env);
            Kit.twinkle(out, cam, left, up, pts[ARC_NODES - 1], 0.15f, CORE, GLOW, 0.90f * env, t * 0.2);
        }

        // Motes looping up along the arm out of the cup.
        for (int m = 0; m < MOTES; m++) {
            // Each mote loops every 16 ticks, and the m/MOTES offset spreads the motes evenly
            // along the loop.
            double u = ((t / 16.0) + (double) m / MOTES) % 1.0;
            double a = Kit.hash(seed, m + 40) * (2.0 * Math.PI);
            double r = 0.10 + 0.35 * u;
            // The spiral radius widens from 0.10 to 0.45 as the mote climbs the arm.
            Vec3 p = cup.add(across.scale(Math.cos(a) * r)).add(arm.scale(0.10 + 0.90 * u)).add(0, 0, Math.sin(a) * r);
            Kit.twinkle(out, cam, left, up, p, 0.08f, CORE, GLOW, 0.85f * Kit.bump((float) u, 0.2f, 0.3f) * env, m);
        }
    }
}
