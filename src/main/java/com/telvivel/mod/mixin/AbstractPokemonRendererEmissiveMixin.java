package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.AbstractPokemonRenderer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.perf.EmissiveBudget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The budget applies at RETURN, so it can only turn a stock "true" into "false" and never turns
 * glow on.
 */
@Mixin(value = AbstractPokemonRenderer.class, remap = false)
public abstract class AbstractPokemonRendererEmissiveMixin {

    @Inject(method = "shouldRenderEmissive(Lcom/pixelmonmod/pixelmon/entities/pixelmon/AbstractClientEntity;" +
            "Lcom/pixelmonmod/pixelmon/api/pokemon/species/palette/locator/ModelData;D)Z",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void prime$budgetGlow(AbstractClientEntity entity, ModelData model, double distance, CallbackInfoReturnable<Boolean> cir) {
        // admit is consulted only when the stock answer was true, so entities without glow never
        // use up the budget.
        if (cir.getReturnValueZ() && !EmissiveBudget.admit(entity, distance)) {
            cir.setReturnValue(false);
        }
    }
}
