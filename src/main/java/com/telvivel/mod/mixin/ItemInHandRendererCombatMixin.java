/*
 * Moves the first-person hand with the same animation clip that poses the third-person model.
 * Right after the first pushPose in renderArmWithItem, the clip's arm channels for that hand and
 * its body pitch are sampled. They are then turned into one translation and three rotations on the
 * pose stack.
 */
package com.telvivel.mod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.telvivel.mod.combat.anim.AnimationClip;
import com.telvivel.mod.combat.anim.ClientAnimState;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** First-person skin of the same clip, so the hand tracks the body. */
@Mixin(ItemInHandRenderer.class)
public class ItemInHandRendererCombatMixin {
    private static final float[] prime$time = new float[1];

    /**
     * Injecting after the first pushPose keeps these offsets inside the renderer's pushed pose for
     * this arm.
     */
    @Inject(method = "renderArmWithItem(Lnet/minecraft/client/player/AbstractClientPlayer;"
            + "FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V",
                    ordinal = 0, shift = At.Shift.AFTER), require = 0)
    private void prime$firstPersonCast(AbstractClientPlayer player, float partialTick, float pitch,
                                       InteractionHand hand, float swingProgress, ItemStack item,
                                       float equipProgress, PoseStack pose, MultiBufferSource buffers,
                                       int light, CallbackInfo ci) {
        // Using tickCount + partialTick as the age matches the ageInTicks the body model receives,
        // so both views sample the clip at the same moment.
        AnimationClip clip = ClientAnimState.clipFor(player, player.tickCount + partialTick, prime$time);
        if (clip == null) return;
        float time = prime$time[0];
        // The main hand reads the right-arm channels, and the off hand reads the left-arm
        // channels.
        boolean right = hand == InteractionHand.MAIN_HAND;
        AnimationClip.Channel armx = right ? AnimationClip.Channel.RIGHT_ARM_X : AnimationClip.Channel.LEFT_ARM_X;
        AnimationClip.Channel army = right ? AnimationClip.Channel.RIGHT_ARM_Y : AnimationClip.Channel.LEFT_ARM_Y;
        AnimationClip.Channel armz = right ? AnimationClip.Channel.RIGHT_ARM_Z : AnimationClip.Channel.LEFT_ARM_Z;
        float px = clip.sample(armx, time);
        float py = clip.sample(army, time);
        float pz = clip.sample(armz, time);
        float bx = clip.sample(AnimationClip.Channel.BODY_X, time);
        // The hand rides out with the arm AND heaves with the torso.
        pose.translate(0, px * 0.22f, px * 0.18f + bx * 0.1f);
        pose.mulPose(Axis.XP.rotation(-px * 0.55f - bx * 0.3f));
        // Yaw and roll flip sign for the left hand so the two hands mirror each other.
        pose.mulPose(Axis.YP.rotation(-py * 0.4f * (right ? 1f : -1f)));
        pose.mulPose(Axis.ZP.rotation(pz * 0.35f * (right ? 1f : -1f)));
    }
}
