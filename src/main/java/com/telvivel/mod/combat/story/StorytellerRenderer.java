/*
 * Renders the storyteller entity with GeckoLib, letting the cutscene theater set body facing and
 * head look while a scene plays and falling back to the entity's own yaw and look otherwise. The
 * nameplate is replaced by two stacked tags built from StoryClientState. One is a name that
 * depends on whether the true name is known, and the other is the felled count or, from 18 on, a
 * closing line. Nameplates are hidden while the theater is active or when the viewer is 40 or more
 * blocks away.
 */
package com.telvivel.mod.combat.story;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.mod.cutscene.theater.WickTheater;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public final class StorytellerRenderer extends GeoEntityRenderer<StorytellerClientEntity> {

    public StorytellerRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        // Adds GeckoLib's auto-glowing layer on top of the base model.
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public RenderType getRenderType(StorytellerClientEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // Cutout without backface culling, so transparent texels are dropped and back faces still
        // draw.
        return RenderType.entityCutoutNoCull(texture);
    }

    /** Mid-scene the theater dictates which way the body faces. */
    @Override
    protected void applyRotations(StorytellerClientEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // A null facing means no scene controls this entity, and the entity's own yaw is passed
        // through.
        Float scene = WickTheater.wickFacing(animatable);
        super.applyRotations(animatable, poseStack, ageInTicks,
                scene != null ? scene : rotationYaw, partialTick, nativeScale);
    }

    /** The nameplate is hidden mid-scene and beyond 40 blocks. */
    @Override
    public boolean shouldShowName(StorytellerClientEntity entity) {
        // Squared distance is compared with 40 squared, 1600, to avoid a square root; at exactly
        // 40 blocks the name is hidden.
        return !WickTheater.isActive()
                && entityRenderDispatcher.distanceToSqr(entity) < 40.0 * 40.0;
    }

    @Override
    protected void renderNameTag(StorytellerClientEntity entity, Component displayName,
                                 PoseStack poseStack, MultiBufferSource buffer,
                                 int packedLight, float partialTick) {
        // The displayName passed in is ignored; both lines are built here from the synced client
        // state.
        Component name = StoryClientState.trueNameKnown
                ? net.minecraft.network.chat.Component.literal("§5Warden Wickham Vale")
                : net.minecraft.network.chat.Component.literal("§8Mad Old Wick");
        Component tally = StoryClientState.sovereignsFelled >= 18
                ? net.minecraft.network.chat.Component.literal("§4The Vigil is all that remains")
                : net.minecraft.network.chat.Component.literal(
                "§d(" + StoryClientState.sovereignsFelled + "/18) §7Sovereigns Felled");
        // Two lines over the square: name above, score below.
        poseStack.pushPose();
        // Each tag gets its own push and pop so the two offsets stay independent: the name is
        // raised 0.34 and the tally 0.06 above the base tag position.
        poseStack.translate(0, 0.34, 0);
        super.renderNameTag(entity, name, poseStack, buffer, packedLight, partialTick);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(0, 0.06, 0);
        super.renderNameTag(entity, tally, poseStack, buffer, packedLight, partialTick);
        poseStack.popPose();
    }

    /** Turns the head bone to the scene's look, or the entity's own look outside scenes. */
    private static final class Model extends GeoModel<StorytellerClientEntity> {
        @Override
        public void setCustomAnimations(StorytellerClientEntity entity, long instanceId,
                                        AnimationState<StorytellerClientEntity> animationState) {
            GeoBone head = getAnimationProcessor().getBone("head");
            if (head != null) {
                // Mid-scene the recorded look drives the stare.
                float[] look = WickTheater.wickHeadLook(entity);
                // look[0] drives yaw about Y and look[1] drives pitch about X. Both are in degrees
                // and negated, e.g. a look of {30, 10} sets rotY to about -0.524 and rotX to about
                // -0.175 radians.
                if (look == null) {
                    look = entity.look(animationState.getPartialTick());
                }
                head.setRotX(-look[1] * Mth.DEG_TO_RAD);
                head.setRotY(-look[0] * Mth.DEG_TO_RAD);
            }
        }

        @Override
        public ResourceLocation getModelResource(StorytellerClientEntity entity) {
            return rl("geo/storyteller.geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(StorytellerClientEntity entity) {
            return rl("textures/entity/storyteller.png");
        }

        @Override
        public ResourceLocation getAnimationResource(StorytellerClientEntity entity) {
            return rl("animations/storyteller.animation.json");
        }

        /**
         * All three resources are looked up in the telvivel namespace.
         */
        private static ResourceLocation rl(String path) {
            return ResourceLocation.fromNamespaceAndPath("telvivel", path);
        }
    }
}
