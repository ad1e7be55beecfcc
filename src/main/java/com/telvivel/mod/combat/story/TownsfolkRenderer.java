/*
 * Renders townsfolk with GeckoLib, picking the texture from each entity's variant and aiming the
 * head bone from the entity's tracked look every frame. The old_woman variant also gets a stooped
 * pose: extra head pitch, a head lowered and moved forward, and both arms swung forward.
 */
package com.telvivel.mod.combat.story;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class TownsfolkRenderer extends GeoEntityRenderer<TownsfolkClientEntity> {

    public TownsfolkRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
    }

    @Override
    public RenderType getRenderType(TownsfolkClientEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // Cutout without backface culling, so transparent texels are dropped and back faces still
        // draw.
        return RenderType.entityCutoutNoCull(texture);
    }

    /** Head tracking, plus a stooped pose for the old woman variant. */
    private static final class Model extends GeoModel<TownsfolkClientEntity> {
        /** Variant drawn with the stooped standing pose. */
        private static final String STOOPED_VARIANT = "old_woman";
        /** Extra head pitch for the stooped pose, stacked on the tracked look. */
        private static final float STOOP_HEAD_PITCH = (float) Math.toRadians(-12.0);
        /** Head offsets and arm pitch for the stooped pose. */
        private static final float STOOP_HEAD_DROP = -0.4f;
        private static final float STOOP_HEAD_FORWARD = -0.6f;
        /**
         * Eight degrees, about 0.140 radians, added to whatever pitch the arm bone already has.
         */
        private static final float STOOP_ARM_PITCH = (float) Math.toRadians(8.0);

        @Override
        public void setCustomAnimations(TownsfolkClientEntity entity, long instanceId,
                                        AnimationState<TownsfolkClientEntity> animationState) {
            // Comparing from the constant's side means a null variant reads as not stooped.
            boolean stooped = STOOPED_VARIANT.equals(entity.getVariant());
            GeoBone head = getAnimationProcessor().getBone("head");
            if (head != null) {
                EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
                // Head pitch and yaw come from GeckoLib's entity model data in degrees, and the
                // stooped variant adds -12 degrees. A headPitch of 20 gives about -0.349 - 0.209 =
                // -0.558 radians.
                head.setRotX(-data.headPitch() * Mth.DEG_TO_RAD
                        + (stooped ? STOOP_HEAD_PITCH : 0f));
                head.setRotY(-data.netHeadYaw() * Mth.DEG_TO_RAD);
                // Position offsets are written in both cases, zero when not stooped, so the bone
                // always matches this entity's variant.
                head.setPosY(stooped ? STOOP_HEAD_DROP : 0f);
                head.setPosZ(stooped ? STOOP_HEAD_FORWARD : 0f);
            }
            // The stooped variant carries both arms swung slightly forward.
            if (stooped) {
                for (String name : new String[] {"arm_l", "arm_r"}) {
                    GeoBone arm = getAnimationProcessor().getBone(name);
                    if (arm != null) {
                        // Adds to the arm's current rotation instead of replacing it, so any
                        // animated swing is kept and tilted forward.
                        arm.setRotX(arm.getRotX() + STOOP_ARM_PITCH);
                    }
                }
            }
        }

        @Override
        public ResourceLocation getModelResource(TownsfolkClientEntity entity) {
            return rl("geo/townsfolk.geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(TownsfolkClientEntity entity) {
            // The path comes from the variant, e.g. old_woman gives
            // textures/entity/townsfolk/old_woman.png, so each variant needs its own texture file.
            return rl("textures/entity/townsfolk/" + entity.getVariant() + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(TownsfolkClientEntity entity) {
            return rl("animations/townsfolk.animation.json");
        }

        private static ResourceLocation rl(String path) {
            return ResourceLocation.fromNamespaceAndPath("telvivel", path);
        }
    }
}
