/*
 * Replaces the rotation that Pixelmon's healer renderer reads. At the start of each renderPokeball
 * call, the healer block entity's rotation field is overwritten with HealerSpin's angle for that
 * entity.
 */
package com.telvivel.mod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.blocks.tileentity.HealerTileEntity;
import com.pixelmonmod.pixelmon.client.render.tileEntities.RenderTileEntityHealer;
import com.telvivel.mod.combat.fx.HealerSpin;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RenderTileEntityHealer.class, remap = false)
public abstract class HealerBallSpinMixin {

    /**
     * With require = 0, the mod still loads if renderPokeball is not found, and the injection is
     * simply skipped.
     */
    @Inject(method = "renderPokeball", at = @At("HEAD"), require = 0)
    private void prime$smoothSpin(PoseStack matrix, MultiBufferSource buffer, int light, int overlay,
                                  int type, HealerTileEntity tile, CallbackInfo ci) {
        tile.rotation = HealerSpin.angle(tile);
    }
}
