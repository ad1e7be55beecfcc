/*
 * Overrides and layers poses on the humanoid model after its own setupAnim, and the order decides
 * which pose wins. A king-held pose returns early. The Monarch carry then adjusts the arms, and a
 * player's floor pose (a flung tumble, or lying and rising) returns early. After that, an ascended
 * stride sets the legs, emotes apply, and any active animation clip adds offsets on top. Each
 * early return copies head to hat itself, because the final copy is skipped.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.combat.anim.AnimationClip;
import com.telvivel.mod.combat.anim.ClientAnimState;
import com.telvivel.mod.combat.boss.KingHeld;
import com.telvivel.mod.combat.boss.MonarchCarry;
import com.telvivel.mod.combat.boss.PlayerFloor;
import com.telvivel.mod.combat.fx.OverdriveClientState;
import com.telvivel.mod.emote.EmotePose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Combat, boss, emote and animation-clip poses applied after the humanoid model's own setup. */
@Mixin(HumanoidModel.class)
public class HumanoidModelCombatMixin {
    // Out-parameter receiving the clip's sample time.
    private static final float[] prime$time = new float[1];
    /**
     * STRIDE_CYCLE scales limbSwing into stride phase. STRIDE_REACH scales limbSwingAmount into
     * leg reach, which is later capped at 1.35.
     */
    private static final float STRIDE_CYCLE = 0.42f, STRIDE_REACH = 1.55f;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void prime$combatPose(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                  float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The cast through Object lets this mixin class, which does not extend HumanoidModel,
        // reach the model's public parts.
        HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
        // Clean any leftover state on the shared model before posing it.
        EmotePose.cleanShared(self, entity);
        // Held by the king: a fixed held pose with a slow sway, applied before
        // emotes so they cannot override it.
        if (KingHeld.isHeld(entity)) {
            // sin(age × 0.09) repeats every 2π/0.09 ≈ 70 ticks with an amplitude of 0.06 rad, and
            // the legs sway 1.5 times as far.
            float sway = Mth.sin(ageInTicks * 0.09f) * 0.06f;
            self.body.xRot = 0.08f;
            self.body.yRot = 0.0f;
            self.rightArm.xRot = 0.35f + sway;
            self.rightArm.yRot = 0.0f;
            self.rightArm.zRot = -0.75f;
            self.leftArm.xRot = 0.30f - sway;
            self.leftArm.yRot = 0.0f;
            self.leftArm.zRot = 0.70f;
            self.rightLeg.xRot = 0.22f + sway * 1.5f;
            self.rightLeg.yRot = 0.0f;
            self.rightLeg.zRot = -0.06f;
            self.leftLeg.xRot = -0.05f - sway * 1.5f;
            self.leftLeg.yRot = 0.0f;
            self.leftLeg.zRot = 0.06f;
            // The hat layer must follow the head, and this early return skips the copy at the end
            // of the method.
            self.hat.copyFrom(self.head);
            return;
        }
        // The Monarch's carry poses the arms.
        MonarchCarry.poseArm(self, entity, ageInTicks, limbSwing, limbSwingAmount);
        // Arena floor beats own the whole body for their duration: a flung
        // tumble, or lying on the floor and pushing back up.
        PlayerFloor.Pose floorPose = entity instanceof AbstractClientPlayer
                ? PlayerFloor.poseOf(entity) : null;
        // Only client players can get a floor pose; other entities get null and fall through to
        // the later poses.
        if (floorPose != null) {
            if (floorPose.flung()) {
                // Limbs flail on unrelated clocks so the tumble doesn't read as a loop.
                float flail = Mth.sin(ageInTicks * 1.3f) * 0.12f
                        + Mth.sin(ageInTicks * 2.9f) * 0.05f;
                // The 2.1 phase offset keeps flail2 out of step with flail, so the two arms do not
                // mirror each other.
                float flail2 = Mth.sin(ageInTicks * 1.3f + 2.1f) * 0.12f
                        + Mth.cos(ageInTicks * 3.3f) * 0.05f;
                self.body.xRot = 0.0f;
                self.rightArm.xRot = -2.45f + flail;
                self.rightArm.yRot = Mth.sin(ageInTicks * 1.7f) * 0.07f;
                self.rightArm.zRot = -1.00f + flail2 * 0.3f;
                self.leftArm.xRot = -2.35f + flail2;
                self.leftArm.yRot = Mth.cos(ageInTicks * 1.5f) * 0.07f;
                self.leftArm.zRot = 1.00f - flail * 0.3f;
                float kick = Mth.sin(ageInTicks * 0.55f) * 0.28f;
                self.rightLeg.xRot = -0.15f + kick;
                self.rightLeg.yRot = 0.0f;
                self.rightLeg.zRot = -0.16f - Mth.sin(ageInTicks * 0.4f) * 0.04f;
                self.leftLeg.xRot = 0.15f - kick;
                self.leftLeg.yRot = 0.0f;
                self.leftLeg.zRot = 0.16f + Mth.sin(ageInTicks * 0.4f) * 0.04f;
                self.hat.copyFrom(self.head);
                return;
            }
            // w is the fractional part of ageInTicks, so 105.25 gives 0.25. PlayerFloor.lie
            // combines it with the pose into the lie factor that scales every limb below.
            float w = ageInTicks - Mth.floor(ageInTicks);
            float lie = PlayerFloor.lie(floorPose, w);
            // spread is sin((1 − lie)·π). It peaks at 1 when lie is 0.5 and is 0 at lie 0 or 1, so
            // the push-up reach happens mid-rise; when the pose is not rising, spread stays 0.
            float spread = floorPose.rising()
                    ? Mth.sin((1.0f - lie) * (float) Math.PI) : 0.0f;
            boolean face = floorPose.landing()
                    == PlayerFloor.Landing.FACE;
            // Limbs laid flat with the lie, pushing up while rising.
            self.body.xRot = 0.0f;
            self.body.yRot = 0.0f;
            // The head is damped rather than replaced, so at lie 1 it keeps 30% of vanilla's look
            // angle.
            self.head.xRot *= (1.0f - 0.7f * lie);
            self.head.yRot *= (1.0f - 0.7f * lie);
            // Face-down landings push the arms harder during the rise: 1.3 for both arms instead
            // of 0.9 right and 0.7 left.
            self.rightArm.xRot = 0.12f * lie - (face ? 1.3f : 0.9f) * spread;
            self.rightArm.yRot = 0.0f;
            self.rightArm.zRot = -0.42f * lie;
            self.leftArm.xRot = 0.08f * lie - (face ? 1.3f : 0.7f) * spread;
            self.leftArm.yRot = 0.0f;
            self.leftArm.zRot = 0.38f * lie;
            self.rightLeg.xRot = 0.05f * lie - 1.15f * spread;
            self.rightLeg.yRot = 0.0f;
            self.rightLeg.zRot = -0.09f * lie;
            self.leftLeg.xRot = -0.03f * lie - 0.55f * spread;
            self.leftLeg.yRot = 0.0f;
            self.leftLeg.zRot = 0.09f * lie;
            self.hat.copyFrom(self.head);
            return;
        }
        // Ascended: legs stride at their own cadence with a capped reach.
        if (OverdriveClientState.isAscended(entity.getId())) {
            // 0.6662 is the factor vanilla's walk cycle multiplies limbSwing by. The extra
            // STRIDE_CYCLE slows the cadence to 42% of that.
            float phase = limbSwing * STRIDE_CYCLE * 0.6662f;
            // For example, limbSwingAmount 1.0 gives 1.55, which is capped to 1.35, so the peak
            // leg swing is 1.4 × 1.35 ≈ 1.89 rad.
            float reach = Math.min(1.35f, limbSwingAmount * STRIDE_REACH);
            self.rightLeg.xRot = Mth.cos(phase) * 1.4f * reach;
            // Adding π puts the left leg half a cycle behind the right.
            self.leftLeg.xRot = Mth.cos(phase + (float) Math.PI) * 1.4f * reach;
        }
        // Emotes come after the stride and before the clip, whose offsets are added on top of
        // whatever the emotes set.
        EmotePose.apply(self, entity, ageInTicks);
        // An active animation clip adds its offsets on top of the pose.
        AnimationClip clip = ClientAnimState.clipFor(entity, ageInTicks, prime$time);
        // clipFor writes the sample time into prime$time[0]. That static array is shared by every
        // model instance, so it is read immediately after the call.
        if (clip != null) {
            float time = prime$time[0];
            self.rightArm.xRot += clip.sample(AnimationClip.Channel.RIGHT_ARM_X, time);
            self.rightArm.yRot += clip.sample(AnimationClip.Channel.RIGHT_ARM_Y, time);
            self.rightArm.zRot += clip.sample(AnimationClip.Channel.RIGHT_ARM_Z, time);
            self.leftArm.xRot += clip.sample(AnimationClip.Channel.LEFT_ARM_X, time);
            self.leftArm.yRot += clip.sample(AnimationClip.Channel.LEFT_ARM_Y, time);
            self.leftArm.zRot += clip.sample(AnimationClip.Channel.LEFT_ARM_Z, time);
            self.rightLeg.xRot += clip.sample(AnimationClip.Channel.RIGHT_LEG_X, time);
            self.leftLeg.xRot += clip.sample(AnimationClip.Channel.LEFT_LEG_X, time);
            self.body.xRot += clip.sample(AnimationClip.Channel.BODY_X, time);
            self.body.yRot += clip.sample(AnimationClip.Channel.BODY_Y, time);
            self.head.xRot += clip.sample(AnimationClip.Channel.HEAD_X, time);
            // head.yRot is left to vanilla's look-around.
        }
        // This copy runs last so that the hat also follows the clip's head offset.
        self.hat.copyFrom(self.head);
    }
}
