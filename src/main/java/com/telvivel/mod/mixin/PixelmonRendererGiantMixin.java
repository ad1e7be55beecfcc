package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.PixelmonRenderer;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.mod.combat.fx.WorldBossGiant;

import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps selected Pokémon drawn regardless of Pixelmon's culling.
 *
 * <p>{@link WorldBossGiant#alwaysDraw} decides which entities are always rendered;
 * all other Pokémon keep Pixelmon's own culling. Remap-off, and soft-fails to the
 * original culling ({@code require = 0}) if the signature differs.
 */
@Mixin(value = PixelmonRenderer.class, remap = false)
public abstract class PixelmonRendererGiantMixin {

    /**
     * HEAD injection lets a forced true skip Pixelmon's own test entirely; when alwaysDraw is
     * false nothing is set and the original check runs as usual.
     */
    @Inject(method = "shouldRender(Lcom/pixelmonmod/pixelmon/entities/pixelmon/PixelmonEntity;"
            + "Lnet/minecraft/client/renderer/culling/Frustum;DDD)Z", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void prime$drawGiant(PixelmonEntity entity, Frustum frustum,
                                 double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        if (WorldBossGiant.alwaysDraw(entity)) {
            // Setting the return value also cancels the rest of shouldRender, so no later culling
            // step can hide this entity.
            cir.setReturnValue(true);
        }
    }
}
