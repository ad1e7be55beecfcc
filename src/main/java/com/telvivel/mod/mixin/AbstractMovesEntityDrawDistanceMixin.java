package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractMovesEntity;
import com.telvivel.mod.client.UltraOptimizer;
import com.telvivel.mod.client.perf.PokemonSeen;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the {@code shouldRenderAtSqrDistance} check for non-exempt Pokémon: the draw reach is the
 * bounding-box size (at least 1.0) times {@link UltraOptimizer#pokemonDrawDistance()} times the
 * game's entity-distance-scaling slider.
 */
@Mixin(value = AbstractMovesEntity.class, remap = false)
public abstract class AbstractMovesEntityDrawDistanceMixin {

    @Inject(method = "shouldRenderAtSqrDistance(D)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$drawDistance(double distSqr, CallbackInfoReturnable<Boolean> cir) {
        AbstractMovesEntity self = (AbstractMovesEntity) (Object) this;
        // Exempt Pokémon return without a value and keep the stock check.
        if (PokemonSeen.exempt(self)) return;
        double size = self.getBoundingBox().getSize();
        // NaN or sub-block boxes count as 1.0, so small Pokémon still get the base reach. For
        // example, size 0.4, a draw distance of 48 and slider 1.0 give reach 48, and the entity is
        // drawn while distSqr < 2304.
        if (Double.isNaN(size) || size < 1.0) size = 1.0;
        double slider = Minecraft.getInstance().options.entityDistanceScaling().get();
        double reach = size * UltraOptimizer.pokemonDrawDistance() * slider;
        // The comparison is done squared because distSqr is already squared, so no sqrt is needed.
        cir.setReturnValue(distSqr < reach * reach);
    }
}
