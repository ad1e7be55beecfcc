// Stand-in for GeckoLib's GeoEntityRenderer: draws an entity's geo model at its place and turn,
// then its name tag as the entity renderer does.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Matrix4f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected float yaw;
    protected final Matrix4f entityRenderTranslations = new Matrix4f();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    @Override
    public T getAnimatable() { return animatable; }

    @Override
    public long getInstanceId(T animatable) { return animatable.getId(); }

    @Override
    public ResourceLocation getTextureLocation(T animatable) { return model.getTextureResource(animatable); }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) { return withScale(scale, scale); }

    public GeoEntityRenderer<T> withScale(float width, float height) {
        scaleWidth = width;
        scaleHeight = height;
        return this;
    }

    @Override
    public int getPackedOverlay(T animatable, float u, float partialTick) {
        return animatable instanceof LivingEntity living
                ? OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(living.hurtTime > 0 || living.deathTime > 0))
                : OverlayTexture.NO_OVERLAY;
    }

    /** The entity's look for this frame: head yaw relative to the body, and pitch, in degrees. */
    @Override
    public void addAdditionalStateData(T animatable, software.bernie.geckolib.animation.AnimationState<T> state, float partialTick) {
        float netHeadYaw = 0;
        boolean child = false;
        if (animatable instanceof LivingEntity living) {
            netHeadYaw = net.minecraft.util.Mth.wrapDegrees(net.minecraft.util.Mth.rotLerp(partialTick, living.yHeadRotO, living.yHeadRot)
                    - net.minecraft.util.Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot));
            child = living.isBaby();
        }
        float headPitch = net.minecraft.util.Mth.lerp(partialTick, animatable.xRotO, animatable.getXRot());
        // isSitting is always false here; GeckoLib sets it while the entity rides a vehicle it
        // sits on.
        state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
                new software.bernie.geckolib.model.data.EntityModelData(false, child, netHeadYaw, headPitch));
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        animatable = entity;
        yaw = entityYaw;
        defaultRender(poseStack, entity, bufferSource, null, null, entityYaw, partialTick, packedLight);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color) {
        if (!isReRender) entityRenderTranslations.set(poseStack.last().pose());
        scaleModelForRender(scaleWidth, scaleHeight, poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource,
                               VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color) {
        poseStack.pushPose();
        float nativeScale = animatable instanceof LivingEntity living ? living.getScale() : 1;
        applyRotations(animatable, poseStack, animatable.tickCount + partialTick, yaw, partialTick, nativeScale);
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, color);
        poseStack.popPose();
    }

    /** Tracked bones get their matrix relative to the entity's render origin, placed at the entity. */
    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color) {
        GeoRenderer.super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, color);
        // Here the tracked matrix is built from the bone's stored world matrix, after the bone and
        // its children are drawn. GeckoLib builds it from the top of the pose stack before drawing
        // them, and also fills the bone's model-space and local-space matrices.
        if (bone.isTrackingMatrices()) {
            Matrix4f local = new Matrix4f(entityRenderTranslations).invert().mul(bone.getWorldSpaceMatrix());
            bone.setWorldSpaceMatrix(new Matrix4f().translation((float) animatable.getX(), (float) animatable.getY(),
                    (float) animatable.getZ()).mul(local));
        }
    }

    /** Turns the model to the body's yaw, and tips it over while dying. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Only the yaw turn and the death tip are applied here; GeckoLib also turns the model for
        // sleeping, spin attacks, upside-down names and freeze shaking.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - rotationYaw));
        if (animatable instanceof LivingEntity living && living.deathTime > 0) {
            float death = Math.min(1f, (float) Math.sqrt((living.deathTime + partialTick - 1f) / 20f * 1.6f));
            poseStack.mulPose(Axis.ZP.rotationDegrees(death * getDeathMaxRotation(animatable)));
        }
    }

    protected float getDeathMaxRotation(T animatable) { return 90f; }
}
