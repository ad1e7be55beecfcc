package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.combat.fx.EvolutionFx;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports evolving Pokémon to {@link EvolutionFx} and suppresses the stock evolution particles
 * while {@link EvolutionFx} draws its own effect for that entity.
 */
@Mixin(value = AbstractClientEntity.class, remap = false)
public abstract class AbstractClientEntityEvolutionMixin {

    /**
     * This runs at the head of every evolve-animation tick, so EvolutionFx sees the entity on each
     * tick it is evolving.
     */
    @Inject(method = "tickEvolveAnimation()V", at = @At("HEAD"), require = 0)
    private void prime$observeEvolution(CallbackInfo ci) {
        EvolutionFx.observe((AbstractClientEntity) (Object) this);
    }

    /**
     * Spawns the stock per-tick particle only when {@link EvolutionFx} is not drawing this entity.
     */
    @Redirect(method = "tickEvolveAnimation()V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"), require = 0)
    private void prime$evolutionDust(net.minecraft.world.level.Level level, ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        // Particles are dropped only for the entity whose id EvolutionFx is drawing. Other
        // evolving entities keep the stock dust. With require = 0, a missing call site leaves the
        // stock particles as they are.
        if (!EvolutionFx.drawing(((AbstractClientEntity) (Object) this).getId())) {
            level.addParticle(options, x, y, z, dx, dy, dz);
        }
    }
}
