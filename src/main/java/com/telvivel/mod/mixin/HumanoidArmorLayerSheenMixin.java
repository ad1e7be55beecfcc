package com.telvivel.mod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.telvivel.mod.client.UltraOptimizer;
import com.telvivel.mod.combat.fx.AmbientAuras;
import com.telvivel.mod.combat.fx.IrisCompat;
import com.telvivel.mod.combat.fx.OwnBufferArmor;
import com.telvivel.mod.combat.fx.TypeSheen;
import com.telvivel.mod.combat.halloffame.HallStatueClientEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-draws the worn armour in the trainer's type colour with the additive
 * self-lit material ({@link com.telvivel.mod.combat.fx.TypeSheen}).
 */
@Mixin(HumanoidArmorLayer.class)
public class HumanoidArmorLayerSheenMixin {

    // The layer's method signature differs between the vanilla and NeoForge
    // builds, so both are injected by descriptor; the one that does not exist
    // fails soft (require = 0).
    private static boolean prime$armed;
    // Sheen LOD distances in blocks: past NEAR only one sheen pass is drawn,
    // past FAR none at all.
    private static final double prime$FADE_NEAR = 20, prime$FADE_FAR = 48;

    /**
     * Vanilla signature: pose stack, buffers, entity, slot, light and model. Injecting at RETURN
     * draws the sheen over the armour already rendered.
     */
    @Inject(method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;"
            + "Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/world/entity/EquipmentSlot;"
            + "ILnet/minecraft/client/model/HumanoidModel;)V",
            at = @At("RETURN"), require = 0)
    private void prime$armorSheenVanilla(PoseStack poseStack, MultiBufferSource buffers,
                                         LivingEntity entity, EquipmentSlot slot, int light,
                                         HumanoidModel<?> model, CallbackInfo ci) {
        prime$sheen(poseStack, buffers, entity, slot, model);
    }

    /**
     * NeoForge signature with six trailing floats for the animation state; they are unused, and
     * both overloads forward to the same sheen draw.
     */
    @Inject(method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;"
            + "Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/world/entity/EquipmentSlot;"
            + "ILnet/minecraft/client/model/HumanoidModel;FFFFFF)V",
            at = @At("RETURN"), require = 0)
    private void prime$armorSheenNeoForge(PoseStack poseStack, MultiBufferSource buffers,
                                          LivingEntity entity, EquipmentSlot slot, int light,
                                          HumanoidModel<?> model, float limbSwing,
                                          float limbSwingAmount, float partialTick,
                                          float ageInTicks, float netHeadYaw, float headPitch,
                                          CallbackInfo ci) {
        prime$sheen(poseStack, buffers, entity, slot, model);
    }

    /**
     * Early returns run in order, cheapest first: entity kind, empty or self-drawing armour,
     * missing type, shadow pass, then distance fade.
     */
    private static void prime$sheen(PoseStack poseStack, MultiBufferSource buffers,
                                    LivingEntity entity, EquipmentSlot slot,
                                    HumanoidModel<?> model) {
        // Only players and Hall statues get the sheen.
        if (!(entity instanceof Player) && !(entity instanceof HallStatueClientEntity)) return;
        if (entity.getItemBySlot(slot).isEmpty()
                || OwnBufferArmor.is(entity.getItemBySlot(slot))
                // Armoury sets draw their own look and carry no sheen.
                || TypeSheen.isArmorySet(entity.getItemBySlot(slot))) return;
        // Hall statues carry their trainer type; players take the type of an
        // active surge.
        String type = entity instanceof HallStatueClientEntity statue ? statue.trainerType()
                : AmbientAuras.surgeTypeOf(entity.getId());
        // A player with no active surge has no type and gets no sheen.
        if (type == null) return;
        // Keep the additive draw out of Iris's shadow pass.
        if (IrisCompat.shadowPass()) return;
        // Logs once per run, the first time a sheen is actually drawn, to confirm the hook is
        // live.
        if (!prime$armed) { prime$armed = true; LogUtils.getLogger().info("PrimeCombat type sheen armed: worn armor"); }
        int passes = 2;
        if (UltraOptimizer.armorSheenFade()) {
            // Compares squared distances, avoiding a square root; with FAR 48 the cutoff is 2304,
            // and with NEAR 20 it is 400.
            double dist = entity.distanceToSqr(Minecraft.getInstance().gameRenderer
                    .getMainCamera().getPosition());
            if (dist > prime$FADE_FAR * prime$FADE_FAR) return;
            if (dist > prime$FADE_NEAR * prime$FADE_NEAR) passes = 1;
        }
        int color = TypeSheen.armorSheenColor(type, entity.getId());
        // Darkening pass first, then the additive sheen passes on top.
        model.renderToBuffer(poseStack,
                TypeSheen.forced(buffers.getBuffer(TypeSheen.ARMOR_DARKEN), 0xFF262626),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // Each extra additive pass brightens the sheen, so the far LOD drops to one pass.
        for (int i = 0; i < passes; i++)
            model.renderToBuffer(poseStack,
                    TypeSheen.forced(buffers.getBuffer(TypeSheen.ARMOR_SHEEN), color),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }
}
