/*
 * Draws hall statues as players. A wide and a slim statue model are held, and each frame the one
 * matching the statue's skin is swapped in before the shared living-entity render runs. The
 * texture comes from the same skin, the statue is scaled to player size, and armor, head-item and
 * elytra layers are attached. A name tag appears only for statues that have a custom name.
 */
package com.telvivel.mod.combat.halloffame;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public final class HallStatueRenderer extends LivingEntityRenderer<HallStatueClientEntity, PlayerModel<HallStatueClientEntity>> {
    /**
     * 0.9375 is the shrink the vanilla player renderer applies, so statues match real players in
     * size.
     */
    private static final float PLAYER_SCALE = 0.9375f;

    private final PlayerModel<HallStatueClientEntity> wide;
    private final PlayerModel<HallStatueClientEntity> slim;

    public HallStatueRenderer(EntityRendererProvider.Context context) {
        super(context, new HallStatueModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        // The wide model is the one passed to the superclass, kept here so `render` can switch
        // back after drawing a slim statue.
        wide = model;
        slim = new HallStatueModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        addLayer(new CustomHeadLayer<>(this, context.getModelSet(), context.getItemInHandRenderer()));
        addLayer(new ElytraLayer<>(this, context.getModelSet()));
    }

    @Override
    public void render(HallStatueClientEntity statue, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // The swap must happen before `super.render`, which draws with whatever the `model` field
        // holds at that moment.
        model = statue.skin().model() == PlayerSkin.Model.SLIM ? slim : wide;
        super.render(statue, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(HallStatueClientEntity statue) {
        return statue.skin().texture();
    }

    @Override
    protected void scale(HallStatueClientEntity statue, PoseStack poseStack, float partialTick) {
        poseStack.scale(PLAYER_SCALE, PLAYER_SCALE, PLAYER_SCALE);
    }

    @Override
    protected boolean shouldShowName(HallStatueClientEntity statue) {
        // Both conditions must hold; an unnamed statue never shows a tag even when the base
        // renderer would allow it.
        return statue.hasCustomName() && super.shouldShowName(statue);
    }
}
