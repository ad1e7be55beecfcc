// Stand-in for Minecraft's LivingEntityRenderer: a model with its layers. render draws the layers
// on the pose it is given, turned by setupRotations (the model itself draws nothing).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    public final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        // shadowRadius is ignored here; Minecraft stores it in the field.
        this.model = model;
    }

    /** Sizes the model before it is drawn. */
    protected void scale(T entity, PoseStack pose, float partialTick) {}

    @Override
    public M getModel() { return model; }

    public boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.tickCount + partialTick;
        // Unlike Minecraft's, scale is never called and no name tag is drawn.
        pose.pushPose();
        setupRotations(entity, pose, age, net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot), partialTick, entity.getScale());
        for (RenderLayer<T, M> layer : layers) layer.render(pose, buffers, light, entity, 0, 0, partialTick, age, 0, 0);
        pose.popPose();
    }

    /** Turns the body to face its yaw (a dead entity would also tip over; none die here). */
    protected void setupRotations(T entity, PoseStack pose, float bob, float bodyYaw, float partialTick, float scale) {
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180.0F - bodyYaw));
    }
}
