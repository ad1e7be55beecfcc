package com.telvivel.mod.party;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.telvivel.mod.client.SelfView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renders a player's six party balls on diagonal straps across the torso:
 * three on the front strap and three on the back strap, or on a backpack
 * row when the player wears one.
 *
 * <p>Coordinates are model pixels (16 px = one block) in the body part's
 * space after {@code body.translateAndRotate(stack)}.
 */
public final class PartyBallsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    // ── Tunables (model pixels; 16 px = 1 block) ──────────────────
    /** Start of the ball row along the strap (x). */
    private static final float SASH_X0 = -3.4F;
    /** Start of the ball row along the strap (y). */
    private static final float SASH_Y0 = 1.2F;
    /** End of the ball row along the strap (x). */
    private static final float SASH_X1 = 3.4F;
    /** End of the ball row along the strap (y). */
    private static final float SASH_Y1 = 11.4F;
    /** Balls per side; slots >= this go on the back. */
    private static final int PER_SIDE = 3;
    /** Max draw distance from the camera, in blocks. */
    private static final double DRAW_RANGE = 32D;
    /** Backpack row placement: height, depth and spacing between balls. */
    private static final float PACK_BALL_Y = 6.35F, PACK_BALL_Z = 7.5F, PACK_BALL_SPREAD = 3.2F;
    /** Half the strap's thickness. */
    private static final float STRAP_HALF_DEPTH = 0.35F;
    /** Pointed strap ends: length (share of the half-length), width (share of
     *  the half-width) and depth offset of the tip. */
    private static final float TIP_RUN = 0.42F, TIP_WIDTH = 0.34F, TIP_TUCK = 0.0F;
    /** Scale applied to the ball item model. */
    private static final float BALL_SCALE = 1.67F;
    /**
     * A scale factor that nothing in this class reads.
     */
    private static final float BALL_UNITS_PER_SCALE = 2.0958F;
    /** Rendered ball radius, used to keep balls clear of the strap. */
    private static final float BALL_RADIUS = 1.7499928F;
    /** Downward shift so the ball's centre sits on the row. */
    private static final float BALL_CENTER_DROP = 3.34F;
    private static final ResourceLocation STRAP_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    /**
     * Negative z is the chest side in body space; the back strap uses the mirrored +3.55.
     */
    private static final float STRAP_Z = -3.55F;
    private static final float STRAP_MID_X = 0.0F;
    private static final float STRAP_MID_Y = 6.3F;
    private static final float STRAP_WIDTH = 2.6F;
    private static final float STRAP_LENGTH = 11.5F;
    /**
     * A slope of about 2:3, since atan(2/3) is roughly 33.69 degrees.
     */
    private static final float STRAP_ANGLE_DEG = -33.69F;
    /** Dark leather brown. */
    private static final int STRAP_R = 34, STRAP_G = 26, STRAP_B = 20;

    public PartyBallsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** Register the layer on every player skin renderer (normal + slim). */
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            if (renderer instanceof PlayerRenderer player) {
                player.addLayer(new PartyBallsLayer(player));
            }
        }
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Visibility is checked before any cache or camera work, and a null array means nothing to
        // draw.
        if (player.isInvisible() || player.isSpectator()) return;
        ItemStack[] balls = PartyBallState.of(player.getId());
        if (balls == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Skip the local player while their body isn't being shown.
        if (player == mc.player && SelfView.bodyHidden(mc)) return;
        // Squared distances avoid a square root: 32 blocks compares against 1024.
        if (player.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > DRAW_RANGE * DRAW_RANGE) return;

        // Every push here is matched by a pop, even when no ball is drawn, so the parent's pose is
        // left unchanged.
        poseStack.pushPose();
        // Work in the torso's space so the straps follow the body.
        this.getParentModel().body.translateAndRotate(poseStack);
        boolean packed = PartyBallState.wearsBackpack(player.getId());
        renderStrap(poseStack, buffer, packedLight, false);
        // With a backpack the back strap is left out, and the back balls move onto the pack row.
        if (!packed) renderStrap(poseStack, buffer, packedLight, true);

        for (int i = 0; i < PartyBallState.SLOTS; i++) {
            ItemStack stack = balls[i];
            if (stack == null || stack.isEmpty()) continue;
            boolean onBack = i >= PER_SIDE;
            // Slots 0-2 map to the front and slots 3-5 to the back, each with onSide 0-2.
            int onSide = onBack ? i - PER_SIDE : i;
            float side = onSide + 0.5F;
            // Slot centres along the strap: t is 1/6, 1/2 and 5/6, so the front x values are about
            // -2.27, 0 and 2.27.
            float t = side / PER_SIDE;
            float cx;
            float cy;
            float cz;
            if (onBack && packed) {
                // Back balls sit in a level row on the backpack.
                cx = (onSide - 1) * PACK_BALL_SPREAD;
                cy = PACK_BALL_Y;
                // The ball centre sits one radius behind the pack face at z 7.5, giving 9.25.
                cz = PACK_BALL_Z + BALL_RADIUS;
            } else {
                // Spread along the strap, just clear of its surface.
                cx = SASH_X0 + (SASH_X1 - SASH_X0) * t;
                cy = SASH_Y0 + (SASH_Y1 - SASH_Y0) * t;
                // The ball is pushed out past the strap's outer face by its radius: -3.55 - 0.35 -
                // 1.75 = -5.65.
                cz = STRAP_Z - STRAP_HALF_DEPTH - BALL_RADIUS;
                if (onBack) cz = -cz; // mirrored onto the back strap
            }

            poseStack.pushPose();
            // Pixels to block units; flip the item upright, and turn back balls
            // to face outward.
            poseStack.translate(
                    cx / 16F,
                    (cy - BALL_CENTER_DROP) / 16F,
                    cz / 16F);
            // Body space has y pointing down, so without this flip the ball renders upside down.
            poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
            if (onBack) poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            poseStack.scale(BALL_SCALE, BALL_SCALE, BALL_SCALE);
            mc.getItemRenderer().renderStatic(null, stack,
                    ItemDisplayContext.GROUND, false, poseStack, buffer,
                    player.level(), packedLight, OverlayTexture.NO_OVERLAY,
                    player.getId() + i);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /** Renders one strap as a thin angled prism with pointed ends. Only the
     *  outward face and the two sides are drawn. */
    private static void renderStrap(PoseStack poseStack, MultiBufferSource buffer,
                                    int packedLight, boolean back) {
        poseStack.pushPose();
        // Pixels are divided by 16 to get block units; the back strap mirrors z onto the other
        // side.
        poseStack.translate(STRAP_MID_X / 16F, STRAP_MID_Y / 16F,
                (back ? -STRAP_Z : STRAP_Z) / 16F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(STRAP_ANGLE_DEG));

        // Dividing the full width and length by 32 gives half-sizes in blocks in one step, for
        // example 2.6/32 = 0.08125.
        float hw = STRAP_WIDTH / 32F, hl = STRAP_LENGTH / 32F, hd = STRAP_HALF_DEPTH / 16F;
        PoseStack.Pose pose = poseStack.last();
        // The no-cull type keeps the open inner face from exposing culled gaps, and vertex colour
        // tints the white texture.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(STRAP_TEXTURE));
        float tipHalf = hw * TIP_WIDTH;
        float tipRun = hl * TIP_RUN;
        // Both tip z values are offset by TIP_TUCK; at 0 the tip is as thick as the strap.
        float tipZ0 = -hd + TIP_TUCK;
        float tipZ1 = hd + TIP_TUCK;

        // Body: outward face plus both sides.
        strapQuad(vc, pose, -hw, -hl, -hd, -hw, hl, -hd, hw, hl, -hd, hw, -hl, -hd, 0, 0, -1, packedLight);
        strapQuad(vc, pose, -hw, -hl, hd, -hw, -hl, -hd, -hw, hl, -hd, -hw, hl, hd, -1, 0, 0, packedLight);
        strapQuad(vc, pose, hw, -hl, -hd, hw, -hl, hd, hw, hl, hd, hw, hl, -hd, 1, 0, 0, packedLight);
        // Tapered tips at both ends.
        for (int end = 0; end < 2; end++) {
            // s is +1 or -1, which mirrors the tip to either end of the strap along local y.
            float s = end == 0 ? 1F : -1F;
            float y0 = s * hl;
            // The tip runs 42% of the half-length past each end, narrowing to 34% of the
            // half-width.
            float y1 = s * (hl + tipRun);
            strapQuad(vc, pose, -hw, y0, -hd, -tipHalf, y1, tipZ0, tipHalf, y1, tipZ0, hw, y0, -hd,
                    0, 0, -1, packedLight);
            strapQuad(vc, pose, -hw, y0, hd, -hw, y0, -hd, -tipHalf, y1, tipZ0, -tipHalf, y1, tipZ1,
                    -1, 0, 0, packedLight);
            strapQuad(vc, pose, hw, y0, -hd, hw, y0, hd, tipHalf, y1, tipZ1, tipHalf, y1, tipZ0,
                    1, 0, 0, packedLight);
        }
        poseStack.popPose();
    }

    /**
     * The four corners are taken in order and given UV corners (0,0), (0,1), (1,1) and (1,0), so
     * the whole texture spans each quad.
     */
    private static void strapQuad(VertexConsumer vc, PoseStack.Pose pose,
                                  float x0, float y0, float z0, float x1, float y1, float z1,
                                  float x2, float y2, float z2, float x3, float y3, float z3,
                                  float nx, float ny, float nz, int packedLight) {
        strapVertex(vc, pose, x0, y0, z0, 0, 0, nx, ny, nz, packedLight);
        strapVertex(vc, pose, x1, y1, z1, 0, 1, nx, ny, nz, packedLight);
        strapVertex(vc, pose, x2, y2, z2, 1, 1, nx, ny, nz, packedLight);
        strapVertex(vc, pose, x3, y3, z3, 1, 0, nx, ny, nz, packedLight);
    }

    private static void strapVertex(VertexConsumer vc, PoseStack.Pose pose,
                                    float x, float y, float z, float u, float v,
                                    float nx, float ny, float nz, int packedLight) {
        vc.addVertex(pose, x, y, z)
                .setColor(STRAP_R, STRAP_G, STRAP_B, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }
}
