/*
 * Draws the Ripper through a RipperModel at a fixed scale of 1, multiplying the base color by a
 * per-type tint, and adds two layers. EyeGlow redraws only the "eyes" bone with the glowmask.
 * TypeSurge re-renders the whole model into BODY_SURGE with a sheen color. All three
 * type-dependent steps look up the entity id in AmbientAuras on every call. When that lookup
 * returns null, the Ripper renders with its plain texture and no surge.
 */
package com.telvivel.mod.combat.boss.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FastColor;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;

/**
 * The Ripper's GeckoLib renderer at a fixed model scale, with an emissive eye
 * layer and a per-type surge overlay.
 */
public final class RipperRenderer extends GeoEntityRenderer<RipperEntity> {

    /** Model render scale. */
    public static final float RENDER_SCALE = 1.0f;

    public RipperRenderer(EntityRendererProvider.Context context) {
        super(context, new RipperModel());
        // Only the drawn model is scaled; the hitbox comes from the entity type's sized() call.
        // Changing RENDER_SCALE therefore does not move collisions.
        withScale(RENDER_SCALE);
        // Neither layer holds per-entity state, so one instance of each serves every Ripper this
        // renderer draws.
        this.addRenderLayer(new EyeGlow(this));
        this.addRenderLayer(new TypeSurge(this));
    }

    /** When a type is synced, the base render color is multiplied by the
     * type's model tint. */
    @Override
    public Color getRenderColor(RipperEntity ripper, float partialTick, int packedLight) {
        Color base = super.getRenderColor(ripper, partialTick, packedLight);
        // Looked up on each call, so a type that syncs after spawn recolors the body without a new
        // renderer.
        String type = com.telvivel.mod.combat.fx.AmbientAuras.typeOf(ripper.getId());
        if (type == null) return base;
        // ARGB32.multiply scales each channel by the matching tint channel over 255. For example,
        // an opaque white base 0xFFFFFFFF yields exactly the tint, and the tint's alpha also
        // scales the base alpha.
        return new Color(FastColor.ARGB32.multiply(
                base.argbInt(),
                com.telvivel.mod.combat.fx.FxStyle.modelTint(type)));
    }

    /**
     * The body surge: the model re-rendered in
     * {@link com.telvivel.mod.combat.fx.FxRenderTypes#BODY_SURGE} with the
     * type's sheen color (the elite sheen for elite tiers).
     */
    private static final class TypeSurge extends GeoRenderLayer<RipperEntity> {
        TypeSurge(GeoRenderer<RipperEntity> renderer) { super(renderer); }

        @Override
        public void render(PoseStack poseStack, RipperEntity ripper, BakedGeoModel model,
                           RenderType renderType, MultiBufferSource bufferSource,
                           VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // With no base render type there is nothing to overlay, so the surge pass is skipped.
            if (renderType == null) return;
            String type = com.telvivel.mod.combat.fx.AmbientAuras.typeOf(ripper.getId());
            if (type == null) return;
            // A tier of 0 or below selects the plain sheen; any positive tier is also passed to
            // eliteSheenColor.
            int elite = com.telvivel.mod.combat.fx.AmbientAuras.eliteTier(ripper.getId());
            int sheen = elite > 0
                    ? com.telvivel.mod.combat.fx.TypeSheen.eliteSheenColor(type, ripper.getId(), elite)
                    : com.telvivel.mod.combat.fx.TypeSheen.sheenColor(type, ripper.getId());
            // Draws the full baked model again at FULL_BRIGHT with no hurt overlay. The color -1
            // is opaque white, so the only color applied comes from the buffer that
            // TypeSheen.forced wraps.
            getRenderer().reRender(model, poseStack, bufferSource, ripper,
                    com.telvivel.mod.combat.fx.FxRenderTypes.BODY_SURGE,
                    com.telvivel.mod.combat.fx.TypeSheen.forced(
                            bufferSource.getBuffer(com.telvivel.mod.combat.fx.FxRenderTypes.BODY_SURGE), sheen),
                    partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        }
    }

    /** Draws the glowmask over the eyes bone at full brightness; skipped while
     * the entity is invisible. */
    private static final class EyeGlow extends GeoRenderLayer<RipperEntity> {
        private static final String BONE = "eyes";
        /**
         * Built once per class load; the eyes render type draws the glowmask regardless of world
         * light.
         */
        private static final RenderType GLOW = RenderType.eyes(RipperModel.GLOWMASK);

        EyeGlow(GeoRenderer<RipperEntity> renderer) { super(renderer); }

        @Override
        public void renderForBone(PoseStack poseStack, RipperEntity ripper, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // renderForBone runs for every bone, so each bone other than "eyes" returns at once.
            // An invisible Ripper also gets no glow.
            if (!BONE.equals(bone.getName()) || ripper.isInvisible()) return;
            // Only this bone's cubes are drawn; NO_OVERLAY keeps the red hurt flash off the glow.
            getRenderer().renderCubesOfBone(poseStack, bone,
                    bufferSource.getBuffer(GLOW), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        }
    }
}
