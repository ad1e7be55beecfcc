/*
 * Injects at the head of clearCache, so both shadowed Pixelmon caches still hold every Scene when
 * their values views are handed to the ledger.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.smd.SMDModelLoader;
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
 * Releases the GPU buffers of all cached models through {@link ModelGpuLedger} when
 * Pixelmon's {@code SMDModelLoader.clearCache()} is about to drop its {@code Scene}
 * references.
 */
@Mixin(value = SMDModelLoader.class, remap = false)
public abstract class SMDModelLoaderClearMixin {

    @Shadow @Final private Map<ModelData, Scene> pokemonCache;
    @Shadow @Final private Map<ResourceLocation, Scene> nonPokemonCache;

    /**
     * HEAD is required: the original body runs afterwards and drops the scenes, so injecting later
     * would find nothing left to release.
     */
    @Inject(method = "clearCache()V", at = @At("HEAD"), require = 0)
    private void prime$deleteModelBuffers(CallbackInfo ci) {
        ModelGpuLedger.release(pokemonCache.values());
        ModelGpuLedger.release(nonPokemonCache.values());
    }
}
