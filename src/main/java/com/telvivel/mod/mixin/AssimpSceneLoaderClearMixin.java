/*
 * Injects at the head of clearCache so that both scene caches are handed to ModelGpuLedger.release
 * while they still hold their scenes. These are the ModelData-keyed Pokémon cache and the
 * ResourceLocation-keyed cache.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.AssimpSceneLoader;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.telvivel.mod.client.perf.ModelGpuLedger;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Releases the GPU buffers of every cached scene through {@link ModelGpuLedger} before the loader clears its caches.
 */
@Mixin(value = AssimpSceneLoader.class, remap = false)
public abstract class AssimpSceneLoaderClearMixin {

    @Shadow
    @Final
    private Map<ModelData, Scene> pokemonCache;

    @Shadow
    @Final
    private Map<ResourceLocation, Scene> nonPokemonCache;

    /**
     * Running at HEAD passes the scenes before the original clearCache body runs.
     */
    @Inject(method = "clearCache()V", at = @At("HEAD"), require = 0)
    private void prime$deleteModelBuffers(CallbackInfo ci) {
        // The values() views of the maps are passed as they stand at the moment of the call.
        ModelGpuLedger.release(pokemonCache.values());
        ModelGpuLedger.release(nonPokemonCache.values());
    }
}
