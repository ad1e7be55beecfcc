/*
 * Hooks the healer block entity's static tick so that HealerSpin.tick runs once per healer tick,
 * on the client only. The render-time mixin in this package then draws the ball at
 * HealerSpin.angle for the same entity.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.blocks.tileentity.HealerTileEntity;
import com.telvivel.mod.combat.fx.HealerSpin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Advances the client-side healer spin from the healer block entity's own
 * tick, before the original tick runs.
 */
@Mixin(value = HealerTileEntity.class, remap = false)
public abstract class HealerTileEntityClientMixin {

    /**
     * The full descriptor pins the static four-argument tick overload. With require = 0, the game
     * keeps running if that descriptor does not match.
     */
    @Inject(method = "tick(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lcom/pixelmonmod/pixelmon/blocks/tileentity/HealerTileEntity;)V",
            at = @At("HEAD"), require = 0)
    private static void prime$followUse(Level level, BlockPos pos, BlockState state,
                                        HealerTileEntity healer, CallbackInfo ci) {
        // Server-side ticks skip the update, because the spin only matters for rendering.
        if (level.isClientSide) {
            HealerSpin.tick(healer);
        }
    }
}
