// Stand-in for Minecraft's HumanoidModel.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head = part(0, 0, 0);
    public final ModelPart hat = part(0, 0, 0);
    public final ModelPart body = part(0, 0, 0);
    public final ModelPart rightArm = part(-5, 2, 0);
    public final ModelPart leftArm = part(5, 2, 0);
    public final ModelPart rightLeg = part(-1.9F, 12, 0);
    public final ModelPart leftLeg = part(1.9F, 12, 0);

    /** A part resting at a pivot, in model pixels. */
    protected static ModelPart part(float x, float y, float z) {
        ModelPart p = new ModelPart();
        p.x = x;
        p.y = y;
        p.z = z;
        return p;
    }

    /** The parts drawn for the whole model. */
    protected Iterable<ModelPart> parts() {
        return java.util.List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    /**
     * young is ignored in this stub; Minecraft scales the head and body for young models.
     */
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        for (ModelPart p : parts()) p.render(pose, consumer, light, overlay, color);
    }

    /** Moves the pose to the given arm, as held items are drawn from it. */
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        (arm == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(pose);
    }

    /** How an arm is held. */
    public enum ArmPose { EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH }

    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean young;

    public void setAllVisible(boolean visible) {
        for (ModelPart p : parts()) p.visible = visible;
    }

    /** Poses the model for a frame: the head looks, arms and legs swing with the walk. */
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * ((float) Math.PI / 180F);
        head.xRot = headPitch * ((float) Math.PI / 180F);
        body.yRot = 0.0F;
        rightArm.xRot = net.minecraft.util.Mth.cos(limbSwing * 0.6662F + (float) Math.PI) * 2.0F * limbSwingAmount * 0.5F;
        leftArm.xRot = net.minecraft.util.Mth.cos(limbSwing * 0.6662F) * 2.0F * limbSwingAmount * 0.5F;
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightLeg.xRot = net.minecraft.util.Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        leftLeg.xRot = net.minecraft.util.Mth.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        rightLeg.yRot = 0.0F;
        leftLeg.yRot = 0.0F;
        hat.copyFrom(head);
    }
}
