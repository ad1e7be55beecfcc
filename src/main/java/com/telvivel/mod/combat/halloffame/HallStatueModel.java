/*
 * A player model locked into a fixed statue pose. It ignores all animation inputs, sets every limb
 * to a constant angle (head tilted by `CHIN_UP`, arms flared out, legs spread), then copies each
 * pose onto its outer skin layer.
 */
package com.telvivel.mod.combat.halloffame;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class HallStatueModel extends PlayerModel<HallStatueClientEntity> {
    private static final float CHIN_UP = -0.12f;
    private static final float ARM_FLARE = 0.1f;
    private static final float STANCE = 0.05f;

    public HallStatueModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void setupAnim(HallStatueClientEntity statue, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Zeros run the base setup with no swing, age or look, and the fixed angles below then
        // overwrite the parts it set.
        super.setupAnim(statue, 0f, 0f, 0f, 0f, 0f);
        head.xRot = CHIN_UP;
        head.yRot = 0f;
        head.zRot = 0f;
        body.xRot = 0f;
        body.yRot = 0f;
        body.zRot = 0f;
        rightArm.xRot = 0f;
        rightArm.yRot = 0f;
        rightArm.zRot = ARM_FLARE;
        leftArm.xRot = 0f;
        leftArm.yRot = 0f;
        leftArm.zRot = -ARM_FLARE;
        rightLeg.xRot = 0f;
        rightLeg.yRot = 0f;
        rightLeg.zRot = STANCE;
        leftLeg.xRot = 0f;
        leftLeg.yRot = 0f;
        leftLeg.zRot = -STANCE;
        // The outer layers must follow their base parts, or the hat, jacket, sleeves and pants
        // would hang at the base model's angles.
        hat.copyFrom(head);
        jacket.copyFrom(body);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
        rightPants.copyFrom(rightLeg);
        leftPants.copyFrom(leftLeg);
    }
}
