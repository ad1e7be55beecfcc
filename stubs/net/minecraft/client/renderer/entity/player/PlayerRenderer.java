// Stand-in for Minecraft's PlayerRenderer: a player model (wide or slim) and its layers.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Unlike Minecraft's constructor, this adds no layers, so render draws nothing.
     */
    public PlayerRenderer(boolean slim) {
        super(new PlayerModel<>(slim));
    }

    /** Draws the player's right arm (and sleeve) in first person. */
    public void renderRightHand(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light,
            AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, getModel().rightArm, getModel().rightSleeve);
    }

    /** Draws the player's left arm (and sleeve) in first person. */
    public void renderLeftHand(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light,
            AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, getModel().leftArm, getModel().leftSleeve);
    }

    /**
     * Minecraft also resets attack, crouch and swim state and runs setupAnim first; here only xRot
     * is zeroed.
     */
    private void renderHand(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light,
            AbstractClientPlayer player, net.minecraft.client.model.geom.ModelPart arm, net.minecraft.client.model.geom.ModelPart sleeve) {
        net.minecraft.resources.ResourceLocation skin = player.getSkin().texture();
        arm.xRot = 0.0F;
        arm.render(pose, buffers.getBuffer(net.minecraft.client.renderer.RenderType.entitySolid(skin)), light,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        sleeve.xRot = 0.0F;
        sleeve.render(pose, buffers.getBuffer(net.minecraft.client.renderer.RenderType.entityTranslucent(skin)), light,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
    }
}
