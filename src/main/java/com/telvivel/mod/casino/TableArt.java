package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.game.Cards;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The 3D pieces of the tabletop games: playing cards, chip towers and the dealer figure, drawn
 * as textured quads.
 */
final class TableArt {
    private TableArt() {}

    /**
     * Both sheets are looked up once, by the names given to Draw.game.
     */
    private static final ResourceLocation CARDS = Draw.game("cards");
    private static final ResourceLocation CHIPS = Draw.game("chips");

    /** A card's full width. */
    static final float CARD_WIDE = 3.0F;
    /** A card's full height. */
    static final float CARD_TALL = 4.2F;

    private static final float CHIP_ACROSS = 1.2F;
    private static final float CHIP_THICK = 0.3F;
    /**
     * The chip sheet has six columns, one per kind, and every denomination is folded into that
     * range.
     */
    private static final int CHIP_KINDS = 6;
    /** How tall a stack gets before the next one starts beside it. */
    private static final int MOST_CHIPS = 14;

    /** Cards index into a sheet of 13 columns (ranks) and 5 rows: the suits, then the back. */
    static void card(PoseStack pose, MultiBufferSource bufs, double x, double y, double z,
                     float[] across, float[] up, int card, float flip, int light) {
        pose.pushPose();
        // Lays the card in the plane spanned by across and up.
        Draw.surface(pose, x, y, z, across, up, new float[]{0, 1, 0});

        // The card narrows to nothing at flip 0.5 and shows its face past that point.
        boolean shown = card != -1 && flip >= 0.5f;
        // The drawn half-width follows |2·flip−1|: flip 0 gives 1.5, flip 0.25 gives 0.75, flip
        // 0.5 gives 0, and flip 1 gives 1.5 again.
        float half = CARD_WIDE / 2 * Math.abs(flip * 2 - 1);

        int col = shown ? Cards.rank(card) : 0;
        // Row 4 is the back, below the four suit rows.
        int suit = shown ? Cards.suit(card) : 4;
        // For example, rank 2 of suit 1 takes u from 2/13 to 3/13 and v from 0.2 to 0.4.
        float u1 = col / 13f, v1 = suit / 5f;
        float u2 = (col + 1) / 13f, v2 = (suit + 1) / 5f;

        VertexConsumer vc = bufs.getBuffer(RenderType.entityCutoutNoCull(CARDS));
        PoseStack.Pose m = pose.last();
        float t = CARD_TALL / 2;
        vc.addVertex(m, -half, -t, 0).setColor(-1).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m, 0, 0, 1);
        vc.addVertex(m, -half, t, 0).setColor(-1).setUv(u1, v2)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m, 0, 0, 1);
        vc.addVertex(m, half, t, 0).setColor(-1).setUv(u2, v2)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m, 0, 0, 1);
        vc.addVertex(m, half, -t, 0).setColor(-1).setUv(u2, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m, 0, 0, 1);

        pose.popPose();
    }

    /** An amount shown as towers of chips side by side, centred on x, at most 42 chips. */
    static void chips(PoseStack pose, MultiBufferSource bufs, double x, double y, double z,
                      long amount, long[] mult, int light) {
        // Nothing is drawn for a zero or negative amount, or with no denominations given.
        if (amount <= 0 || mult.length == 0) return;
        // Largest denominations first, then as many of each as fit. Capped, so a huge amount
        // doesn't draw an endless tower.
        int[] stack = new int[42];
        int used = 0;
        long left = amount;
        outer:
        for (int d = mult.length - 1; d >= 0; d--) {
            while (left >= mult[d]) {
                // At 42 chips the rest of the amount is left unshown.
                if (used >= stack.length) break outer;
                left -= mult[d];
                // Spreads the denominations over the six chip kinds. With 12 denominations, d=7
                // gives 7·6/12 = 3; with 6 or fewer, kind d is used as is.
                stack[used++] = Math.min(CHIP_KINDS - 1, d * CHIP_KINDS / Math.max(CHIP_KINDS, mult.length));
            }
        }

        VertexConsumer vc = bufs.getBuffer(RenderType.entityCutoutNoCull(CHIPS));
        // This is a ceiling division: 15 chips make 2 towers.
        int towers = (used + MOST_CHIPS - 1) / MOST_CHIPS;
        for (int i = 0; i < used; i++) {
            int tower = i / MOST_CHIPS, level = i % MOST_CHIPS;
            pose.pushPose();
            // Towers are spaced 2.7 apart and centred on x; two towers sit at x−1.35 and x+1.35.
            pose.translate(x + (tower - (towers - 1) / 2.0) * 2.7000000953674315, y + level * CHIP_THICK, z);
            // Only the top chip of each tower gets a top face.
            boolean top = level == MOST_CHIPS - 1 || i == used - 1;
            chip(pose, vc, stack[i], top, light);
            pose.popPose();
        }
    }

    /** A single tower of {@code count} chips of one kind. */
    static void stack(PoseStack pose, MultiBufferSource bufs, double x, double y, double z,
                      int denom, int count, int light) {
        VertexConsumer vc = bufs.getBuffer(RenderType.entityCutoutNoCull(CHIPS));
        for (int i = 0; i < count; i++) {
            pose.pushPose();
            pose.translate(x, y + i * CHIP_THICK, z);
            // floorMod keeps a negative denom within the six kinds; −1 becomes 5.
            chip(pose, vc, Math.floorMod(denom, CHIP_KINDS), i == count - 1, light);
            pose.popPose();
        }
    }

    /** One chip: a low octagon wall, plus the top face when {@code top} is set. */
    private static void chip(PoseStack pose, VertexConsumer vc, int denom, boolean top, int light) {
        PoseStack.Pose m = pose.last();
        // r is used as the corner distance, so the sides come out slightly narrower than
        // CHIP_ACROSS.
        float u0 = denom / (float) CHIP_KINDS, u1 = (denom + 1) / (float) CHIP_KINDS, r = CHIP_ACROSS;
        // Each of the eight sides takes an eighth of this kind's texture column.
        for (int i = 0; i < 8; i++) {
            // The eight sides are offset by π/8 so that one flat side faces each axis direction.
            double a1 = i * Math.PI / 4 - Math.PI / 8, a2 = a1 + Math.PI / 4;
            float x1 = (float) Math.cos(a1) * r, z1 = (float) Math.sin(a1) * r;
            float x2 = (float) Math.cos(a2) * r, z2 = (float) Math.sin(a2) * r;
            // The normal points out through the middle of each side.
            float nx = (float) Math.cos((a1 + a2) / 2), nz = (float) Math.sin((a1 + a2) / 2);
            float su0 = u0 + (u1 - u0) * i / 8, su1 = u0 + (u1 - u0) * (i + 1) / 8;
            vc.addVertex(m, x1, 0, z1).setColor(-1).setUv(su0, 1).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(m, nx, 0, nz);
            vc.addVertex(m, x1, CHIP_THICK, z1).setColor(-1).setUv(su0, 0.6666667F)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m, nx, 0, nz);
            vc.addVertex(m, x2, CHIP_THICK, z2).setColor(-1).setUv(su1, 0.6666667F)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m, nx, 0, nz);
            vc.addVertex(m, x2, 0, z2).setColor(-1).setUv(su1, 1).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(m, nx, 0, nz);
        }
        // Chips stacked under another skip their top face, which would be hidden anyway.
        if (!top) return;
        // The top face, from the upper two thirds of this kind's texture column.
        float v = 0.6666667F;
        vc.addVertex(m, -r, CHIP_THICK, -r).setColor(-1).setUv(u0, 0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(m, 0, 1, 0);
        vc.addVertex(m, -r, CHIP_THICK, r).setColor(-1).setUv(u0, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m, 0, 1, 0);
        vc.addVertex(m, r, CHIP_THICK, r).setColor(-1).setUv(u1, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m, 0, 1, 0);
        vc.addVertex(m, r, CHIP_THICK, -r).setColor(-1).setUv(u1, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m, 0, 1, 0);
    }

    // ── the dealer ──────────────────────────────────────────────────────────────

    private static PlayerModel<AbstractClientPlayer> figure;

    /**
     * The dealer as a player figure wearing the given skin. {@code reach} moves the right hand
     * from resting (0) to dealing (1), and {@code look} turns the head.
     */
    static void dealer(PoseStack pose, MultiBufferSource bufs, double x, double y, double z,
                       String face, float reach, float look, int light) {
        // The model is baked once, on first use, and shared by every later call.
        if (figure == null) {
            var models = Minecraft.getInstance().getEntityModels();
            figure = new PlayerModel<>(models.bakeLayer(ModelLayers.PLAYER), false);
        }
        // The parts are reset on every call, so the pose never carries over from the last draw.
        PlayerModel<AbstractClientPlayer> m = figure;
        m.setAllVisible(true);
        m.young = false;

        // Head slightly down and turned by look, body and legs straight, both arms raised
        // forward; the right one reaches further as reach grows.
        m.head.xRot = 0.18F;
        m.head.yRot = look;
        m.head.zRot = 0;
        m.body.xRot = m.body.yRot = m.body.zRot = 0;
        m.rightArm.xRot = -0.95F - 0.55F * reach;
        m.rightArm.yRot = -0.15F + 0.35F * reach;
        m.rightArm.zRot = 0;
        m.leftArm.xRot = -0.95F;
        m.leftArm.yRot = 0.15F;
        m.leftArm.zRot = 0;
        m.rightLeg.xRot = m.rightLeg.yRot = m.rightLeg.zRot = 0;
        m.leftLeg.xRot = m.leftLeg.yRot = m.leftLeg.zRot = 0;

        // The outer layers follow their base parts.
        m.hat.copyFrom(m.head);
        m.jacket.copyFrom(m.body);
        m.rightSleeve.copyFrom(m.rightArm);
        m.leftSleeve.copyFrom(m.leftArm);
        m.rightPants.copyFrom(m.rightLeg);
        m.leftPants.copyFrom(m.leftLeg);

        // Same flip, player scale and foot offset as vanilla's living-entity renderer, scaled up 16x.
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(16, 16, 16);
        // A rotation of zero degrees, so the figure faces its default direction.
        pose.mulPose(Axis.YP.rotationDegrees(0));
        // The model is built y-down; flipping x and y stands it upright.
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.scale(0.9375F, 0.9375F, 0.9375F);
        pose.translate(0.0F, -1.501F, 0.0F);
        m.renderToBuffer(pose, bufs.getBuffer(RenderType.entityCutoutNoCull(Draw.game(face))),
                light, OverlayTexture.NO_OVERLAY, -1);
        pose.popPose();
    }
}
