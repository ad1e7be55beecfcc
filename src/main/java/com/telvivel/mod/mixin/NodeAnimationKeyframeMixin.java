/*
 * Each of the three lookups is intercepted at its head and given a return value, which cancels it,
 * so Pixelmon's own body never runs once the hook applies. KeyframeSearch receives only the list
 * size and a function reading the time of keyframe i. That way one routine serves both vector and
 * quaternion keyframes.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.NodeAnimation;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.QuaternionKey;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.VectorKey;
import com.telvivel.mod.client.perf.KeyframeSearch;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces Pixelmon's per-node keyframe lookups in {@code NodeAnimation}: the
 * translation, rotation and scaling keyframe index for a given time is found
 * through {@link KeyframeSearch} instead of the stock lookup.
 */
@Mixin(value = NodeAnimation.class, remap = false)
public abstract class NodeAnimationKeyframeMixin {

    /**
     * Shadows of NodeAnimation's keyframe lists, which are only read here.
     */
    @Shadow @Final private List<VectorKey> translations;
    @Shadow @Final private List<QuaternionKey> rotations;
    @Shadow @Final private List<VectorKey> scaling;

    @Inject(method = "translationAtTime(F)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$translationAtTime(float time, CallbackInfoReturnable<Integer> cir) {
        // Copied into a local so the lambda captures the list rather than this. No bounds are
        // checked here, so an empty list or an out-of-range time yields whatever KeyframeSearch
        // returns.
        List<VectorKey> keys = this.translations;
        cir.setReturnValue(KeyframeSearch.index(keys.size(), i -> keys.get(i).time(), time));
    }

    @Inject(method = "rotationAtTime(F)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$rotationAtTime(float time, CallbackInfoReturnable<Integer> cir) {
        List<QuaternionKey> keys = this.rotations;
        cir.setReturnValue(KeyframeSearch.index(keys.size(), i -> keys.get(i).time(), time));
    }

    @Inject(method = "scalingAtTime(F)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$scalingAtTime(float time, CallbackInfoReturnable<Integer> cir) {
        List<VectorKey> keys = this.scaling;
        cir.setReturnValue(KeyframeSearch.index(keys.size(), i -> keys.get(i).time(), time));
    }
}
