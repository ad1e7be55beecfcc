/*
 * Draws the telescope's moving parts for each seat after the first, driven by one extension value
 * per seat from the sky view, or 0 when there is no view. That value runs three eased phases. Up
 * to PORT the prism slides from its port to its prism anchor. From PORT to REACH an elbow travels
 * out along the viewing axis, trailing a three-section tube and lowering an eyepiece cup. From
 * REACH to 1 a stool moves from under the extra eyepiece down to its seat. Prism, elbow and cup
 * are drawn in a frame turned so local +Z points from the eyepiece anchor toward the lens; the
 * tube uses its own rotation and the stool the caller's unrotated pose.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.station.StationBlockEntity;
import com.primeapi.mod.casino.station.StationKind;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Quaternionf;

/**
 * World-model drawing for the telescope: the prisms sliding out of their
 * ports, the tubes reaching to each extra eyepiece, and the stools rising
 * under the extra seats.
 */
final class ScopePainter {

    /**
     * Half-extents of the prism, elbow and neck boxes and the cup's half-width, in the same units
     * as the anchors; CUP_LONG is the cup's length along the axis.
     */
    private static final float PRISM = 1.6f, ELBOW = 1.45f, NECK = 1.10f, CUP = 1.30f;
    private static final float CUP_LONG = 1.20f;
    /**
     * Extension thresholds that split 0..1 into the slide, fold and lift phases: 0 to 0.25, 0.25
     * to 0.8, and 0.8 to 1.
     */
    private static final double PORT = 0.25, REACH = 0.80;

    private ScopePainter() {
    }

    static void draw(final StationBlockEntity be, final PoseStack pose,
                     final MultiBufferSource buffers, final int light) {
        final StationKind kind = be.kind();
        final SkyView view = Views.sky(be.getBlockPos());
        final double now = SlotView.clock();

        final double[] eye = kind.anchor("eyepiece");
        final double[] lens = kind.anchor("lens");
        // unit() divides by the distance between the eyepiece and lens anchors, so the two must
        // differ for the axis to be finite.
        final double[] look = unit(lens[0] - eye[0], lens[1] - eye[1], lens[2] - eye[2]);
        final Quaternionf axis = new Quaternionf().rotationTo(0, 0, 1,
                (float) look[0], (float) look[1], (float) look[2]);

        final VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(
                TextureAtlas.LOCATION_BLOCKS));
        final TextureAtlasSprite brass = Draw.sprite("brass");
        final TextureAtlasSprite copper = Draw.sprite("telescope_copper");
        final TextureAtlasSprite glass = Draw.sprite("telescope_lens");
        final TextureAtlasSprite pier = Draw.sprite("telescope_pier");
        final TextureAtlasSprite cushion = Draw.sprite("velvet_cushion");

        // Seat 0 gets no moving parts; each later index picks its port, prism and eyepiece anchors
        // by name suffix.
        for (int seat = 1; seat < kind.seats().size(); seat++) {
            final double out = view == null ? 0.0 : view.extended(seat, now);
            final double[] port = kind.anchor("port" + seat);
            final double[] prismAt = kind.anchor("prism" + seat);
            final double[] ghost = kind.anchor("eyepiece" + seat);
            // Each phase is clamped to 0..1 before easing. With out = 0.5, sled is 1, fold is
            // ease(0.25 / 0.55) ≈ 0.43 and lift is 0.
            final double sled = ease(out / PORT);
            final double fold = ease((out - PORT) / (REACH - PORT));
            final double lift = ease((out - REACH) / (1.0 - REACH));

            final double[] at = mix(port, prismAt, sled);
            // Target of the fold: 6 units past the extra eyepiece anchor along the viewing axis.
            final double[] stand = {ghost[0] + 6 * look[0], ghost[1] + 6 * look[1], ghost[2] + 6 * look[2]};
            final double[] elbow = mix(at, stand, fold);

            // Glass is drawn at full brightness once the stool is more than halfway down.
            final int shine = lift > 0.5 ? LightTexture.FULL_BRIGHT : light;

            // Prism at the port, glass face on the side it slides toward.
            pose.pushPose();
            pose.translate(at[0], at[1], at[2]);
            pose.mulPose(axis);
            Draw.box(pose, solid, -PRISM, -PRISM, -PRISM, PRISM, PRISM, PRISM, brass, light);
            // The x of the two anchors decides which face gets the glass; the -X slab sits just
            // outside the box, from -1.7 to -1.6.
            final float glassX = prismAt[0] > port[0] ? PRISM : -PRISM - 0.1f;
            Draw.box(pose, solid, glassX, -1.2f, -1.2f, glassX + 0.1f, 1.2f, 1.2f, glass, shine);
            pose.popPose();

            // Written as !(fold > 0) so a NaN fold also skips. With no fold there is no tube,
            // elbow, cup or stool, which also covers lift, since lift is only positive once fold
            // is 1.
            if (!(fold > 0)) {
                continue;
            }

            // The tube from the prism to the elbow.
            ray(pose, solid, brass, copper, at, elbow, light);

            // Elbow with its glass outlook.
            pose.pushPose();
            pose.translate(elbow[0], elbow[1], elbow[2]);
            pose.mulPose(axis);
            Draw.box(pose, solid, -ELBOW, -ELBOW, -ELBOW, ELBOW, ELBOW, ELBOW, brass, light);
            Draw.box(pose, solid, -ELBOW + 0.4f, ELBOW, -ELBOW + 0.4f,
                    ELBOW - 0.4f, ELBOW + 0.10f, ELBOW - 0.4f, glass, shine);

            // Eyepiece cup for the extra seat, dropping out of the elbow.
            final float rise = (float) (6 * fold);
            final float height = CUP_LONG;
            final float neck = NECK;
            // The neck bridges the cup's top to the elbow's underside only once a gap opens, when
            // rise is above 2.65. At fold 1 the cup spans -6 to -4.8 and the neck spans -4.8 to
            // -1.45.
            if (-rise + height < -ELBOW) {
                Draw.box(pose, solid, -neck, -neck, -rise + height, neck, neck, -ELBOW, brass, light);
            }
            Draw.box(pose, solid, -CUP, -CUP, -rise, CUP, CUP, -rise + height, pier, light);
            pose.popPose();

            // Stool moving from under the eyepiece down to its seat.
            if (lift > 0) {
                // The seat position and the extra eyepiece anchor are the two ends the stool
                // travels between.
                stool(pose, solid, brass, cushion, kind.seats().get(seat), ghost, lift, light);
            }
        }
    }

    /** Three telescoping sections from one point to another. */
    private static void ray(final PoseStack pose, final VertexConsumer solid,
                            final TextureAtlasSprite brass, final TextureAtlasSprite copper,
                            final double[] from, final double[] to, final int light) {
        final double[] d = {to[0] - from[0], to[1] - from[1], to[2] - from[2]};
        final double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        // Skips tubes too short to give a stable direction, which also avoids dividing by a
        // near-zero length.
        if (len < 0.5) {
            return;
        }
        pose.pushPose();
        pose.translate(from[0], from[1], from[2]);
        pose.mulPose(new Quaternionf().rotationTo(0, 0, 1,
                (float) (d[0] / len), (float) (d[1] / len), (float) (d[2] / len)));
        final float section = (float) (len / 3.0);
        final float[] radius = {1.45f, 1.30f, 1.15f};
        // Sections narrow outward, and each starts 0.4 before the previous one ends, clamped at 0,
        // with a brass collar at each joint. For len 9 the copper spans 0–3, 2.6–6 and 5.6–9, and
        // the collars cover 2.6–3.4 and 5.6–6.4.
        for (int i = 0; i < 3; i++) {
            final float z0 = i * section - 0.4f;
            final float r = radius[i];
            Draw.box(pose, solid, -r, -r, Math.max(0f, z0), r, r, ((i + 1) * section), copper, light);
            if (i > 0) {
                final float ring = radius[i - 1] + 0.15f;
                Draw.box(pose, solid, -ring, -ring, Math.max(0f, z0), ring, ring, Math.max(0f, z0) + 0.8f, brass, light);
            }
        }
        pose.popPose();
    }

    /** A brass post and cushioned seat that grows as it settles onto the seat position. */
    private static void stool(final PoseStack pose, final VertexConsumer solid,
                              final TextureAtlasSprite brass, final TextureAtlasSprite cushion,
                              final double[] seat, final double[] ghost, final double lift, final int light) {
        // Seat coordinates are scaled by 16 to the pose's units, and the stool is drawn in the
        // caller's unrotated frame.
        final float wx = (float) (seat[0] * 16), wz = (float) (seat[2] * 16), bx = (float) (seat[1] * 16);
        final float top = (float) mix(ghost[1] - 3.0, bx, lift);
        // At lift 0, base equals top - 4, so no post is drawn; by lift 1 the post runs from 1 up
        // to top - 4.
        final float base = (float) mix(top - 4.0, 1.0, lift);
        // Width starts at 0.4 of full size and reaches full size at lift 0.5.
        final float growth = (float) (0.4 + 0.6 * ease(lift / 0.5));
        final float half = 5f * growth, topHalf = 4f * growth;

        if (base < top - 4.01f) {
            Draw.box(pose, solid, wx - 1f, base, wz - 1f, wx + 1f, top - 4f, wz + 1f, brass, light);
        }
        Draw.box(pose, solid, wx - half, top - 4f, wz - half, wx + half, top - 3f, wz + half, brass, light);
        Draw.box(pose, solid, wx - half, top - 3f, wz - half, wx + half, top - 1f, wz + half, cushion, light);
        Draw.box(pose, solid, wx - topHalf, top - 1f, wz - topHalf, wx + topHalf, top, wz + topHalf, cushion, light);

        // Floor plate spreads over the last stretch of the move.
        if (lift > 0.8) {
            // Flare grows from 0 at lift 0.8 to 4 at lift 1.
            final float flare = (float) (4.0 * (lift - 0.8) / 0.2);
            Draw.box(pose, solid, wx - flare, 0f, wz - flare, wx + flare, 1f, wz + flare, brass, light);
        }
    }

    private static double ease(final double x) {
        final double t = Math.min(1.0, Math.max(0.0, x));
        // Smoothstep: it gives 0 and 1 at the ends with a flat slope there, and 0.5 at 0.5.
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Linear blend: c = 0 gives a and c = 1 gives b; c is not clamped.
     */
    private static double mix(final double a, final double b, final double c) {
        return a + (b - a) * c;
    }

    private static double[] mix(final double[] a, final double[] b, final double c) {
        return new double[]{mix(a[0], b[0], c), mix(a[1], b[1], c), mix(a[2], b[2], c)};
    }

    private static double[] unit(final double x, final double y, final double z) {
        final double l = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / l, y / l, z / l};
    }
}
