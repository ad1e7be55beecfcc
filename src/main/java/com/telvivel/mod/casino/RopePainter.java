package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.station.StationBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

/** Draws the velvet rope barrier: two brass posts and a rope that unhooks as it opens. */
final class RopePainter {
    // All in the piece's 16-pixel coordinates, so changing the look stays an edit of numbers.
    private static final float POST_A = 4f;     // the two posts, along x
    private static final float POST_B = 60f;
    private static final float LINE = 8f;       // the depth the posts and rope stand at
    private static final float TALL = 15f;      // top of the pole, where the finial starts
    private static final float POLE = .8f;
    private static final float BASE = 2.6f;
    private static final float FINIAL = 1.6f;
    private static final float HOOK = 13f;      // height the rope hooks on at the posts
    private static final float THICK = .75f;    // half of the rope
    private static final float LENGTH = 60f;    // the rope's full length
    private static final int PIECES = 24;

    // Where the loose end hangs once the rope is fully open.
    private static final float[] HUNG = {57f, 3f, 11f};
    private static final float CARRY = 4f; // how high the loose end arcs while it moves

    private RopePainter() {
    }

    static void draw(StationBlockEntity station, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        if (station.getLevel() == null) {
            return;
        }
        // The view's opening value is read at game time plus the partial tick, so the motion is
        // smooth between ticks.
        double raw = Views.rope(station.getBlockPos()).open(station.getLevel().getGameTime() + partial);
        // Smoothstep on the raw opening: 0 stays 0, 1 stays 1, 0.5 stays 0.5, with zero slope at
        // both ends so the rope eases off and onto its hooks.
        float t = (float) (raw * raw * (3 - 2 * raw)); // smooth in and out
        VertexConsumer sheet = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite brass = Draw.sprite("brass");
        TextureAtlasSprite velvet = Draw.sprite("vip_velvet_rope");

        post(pose, sheet, POST_A, brass, light);
        post(pose, sheet, POST_B, brass, light);

        // On the last post, where the rope stays fixed.
        float[] fixed = {POST_B - POLE, HOOK, LINE};
        // The loose end: from its hook on the first post to where it hangs, arcing on the way.
        float[] free = {
                Mth.lerp(t, POST_A + POLE, HUNG[0]),
                Mth.lerp(t, HOOK, HUNG[1]) + CARRY * Mth.sin(t * Mth.PI),
                Mth.lerp(t, LINE, HUNG[2])
        };

        rope(pose, sheet, free, fixed, velvet, light);
        // A small brass clip drawn on the loose end, which is the part that moves.
        Draw.box(pose, sheet, free[0] - 0.7F, free[1] - 0.7F, free[2] - 0.7F,
                free[0] + 0.7F, free[1] + 0.7F, free[2] + 0.7F, brass, light);
    }

    /** A stanchion: base, pole, finial — three boxes. */
    private static void post(PoseStack pose, VertexConsumer sheet, float x, TextureAtlasSprite brass, int light) {
        Draw.box(pose, sheet, x - BASE, 0, LINE - BASE, x + BASE, POLE, LINE + BASE, brass, light);
        Draw.box(pose, sheet, x - POLE, POLE, LINE - POLE, x + POLE, TALL, LINE + POLE, brass, light);
        Draw.box(pose, sheet, x - FINIAL, TALL, LINE - FINIAL, x + FINIAL, TALL + FINIAL * 2, LINE + FINIAL,
                brass, light);
    }

    /** Lays the rope from {@code a} to {@code b} in short straight pieces, sagging between them. */
    private static void rope(PoseStack pose, VertexConsumer sheet, float[] a, float[] b,
                             TextureAtlasSprite velvet, int light) {
        // The sag comes from the straight distance between the two ends, so it shrinks as the
        // loose end swings away and the rope pulls tighter.
        float sag = sag(Mth.sqrt(sq(b[0] - a[0]) + sq(b[1] - a[1]) + sq(b[2] - a[2])));
        float[] last = point(a, b, sag, 0);
        for (int i = 1; i <= PIECES; i++) {
            float[] next = point(a, b, sag, i / (float) PIECES);
            piece(pose, sheet, last, next, velvet, light);
            last = next;
        }
    }

    /**
     * How far a rope of the full length sags at its middle when its ends are {@code reach} apart:
     * a parabola for wide spans, blending into half the slack as the ends come close.
     */
    static float sag(float reach) {
        // At or past the full length the rope is taut; a small fixed dip keeps it from looking
        // like a rod.
        if (reach >= LENGTH) {
            return 0.5F;
        }
        // Parabola estimate of the dip: with reach 30 it gives sqrt(3*30*30/8), about 18.4.
        float catenary = Mth.sqrt(3 * reach * (LENGTH - reach) / 8);
        // As the ends meet, the rope folds in half, so it hangs down by half of the slack.
        float legal = (LENGTH - reach) / 2;
        // The blend weight is reach/PIECES clamped to 0..1, so any reach of 24 or more uses the
        // parabola alone; shorter reaches lean toward the half-slack value.
        return Mth.lerp(Mth.clamp(reach / Math.max(1, PIECES), 0, 1), legal, catenary);
    }

    private static float[] point(float[] start, float[] end, float sag, float t) {
        // A parabola that is 0 at both ends and peaks at t = 0.5, where 4*t*(1-t) is 1, so the
        // middle hangs exactly sag below the straight line.
        float y = Mth.lerp(t, start[1], end[1]) - 4 * sag * t * (1 - t);
        return new float[] {
                Mth.lerp(t, start[0], end[0]),
                // the rope never dips below the floor
                Math.max(THICK, y),
                Mth.lerp(t, start[2], end[2])
        };
    }

    /** One straight stretch between two samples, built the way vanilla builds a rotated model. */
    private static void piece(PoseStack pose, VertexConsumer sheet, float[] a, float[] b, TextureAtlasSprite velvet,
                              int light) {
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        float dz = b[2] - a[2];
        // Horizontal length of the stretch; it feeds the pitch angle, so steep pieces tilt the
        // right way.
        float flat = Mth.sqrt(dx * dx + dz * dz);
        float reach = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Two samples at the same point have no direction, so atan2 would give a meaningless
        // angle; nothing is drawn for them.
        if (reach < 1e-4F) {
            return;
        }
        pose.pushPose();
        pose.translate(a[0], a[1], a[2]);
        // Yaw first, then pitch in the turned frame, so the box's x axis lies along the stretch;
        // doing them in the other order would tilt it about the wrong axis.
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(-dz, dx)));
        pose.mulPose(Axis.ZP.rotation((float) Math.atan2(dy, flat)));
        // A touch long so neighbouring pieces meet cleanly.
        Draw.box(pose, sheet, 0, -THICK, -THICK, reach + .15F, THICK, THICK, velvet, light);
        pose.popPose();
    }

    private static float sq(float v) {
        return v * v;
    }
}
