package com.telvivel.mod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.AbstractPokemonRenderer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.perf.PokemonSeen;
import com.telvivel.mod.emote.partner.EmotePartnerGestures;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each Pokémon draw to {@link PokemonSeen}, and moves a partner Pokémon by its emote's
 * transform while one plays.
 */
@Mixin(value = AbstractPokemonRenderer.class, remap = false)
public abstract class AbstractPokemonRendererDrawMixin {

    /** Runs right after the draw pushes its pose, so the partner transform ends with the draw. */
    @Inject(method = "render(Lcom/pixelmonmod/pixelmon/entities/pixelmon/AbstractClientEntity;FF" +
            "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V",
                    shift = At.Shift.AFTER, ordinal = 0), require = 0)
    private void prime$reportDraw(AbstractClientEntity entity, float entityYaw, float partialTicks, PoseStack matrix,
                                  MultiBufferSource buffer, int light, CallbackInfo ci) {
        // Every draw is reported, whether or not a partner emote is playing.
        PokemonSeen.markRendered(entity);
        EmotePartnerGestures.PartnerTransform t = EmotePartnerGestures.partnerTransform(entity.getId(), partialTicks);
        // A null transform means no emote is playing for this entity. A non-null one is applied to
        // the pose just pushed, so the renderer's matching pop undoes it.
        if (t != null) EmotePartnerGestures.applyTransform(matrix, entity, t, partialTicks);
    }
}
