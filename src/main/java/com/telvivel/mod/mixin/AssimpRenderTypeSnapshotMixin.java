/*
 * Hooks the end of the AssimpRenderType constructor and hands the stored render context and pose
 * matrix to PokemonRig.snapshot. This reports each newly built render type exactly once.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render.AssimpRenderType;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderContext;
import com.telvivel.mod.rig.PokemonRig;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes each {@link AssimpRenderType}'s {@link RenderContext} and pose to {@link PokemonRig} once it has been
 * constructed.
 */
@Mixin(value = AssimpRenderType.class, remap = false)
public abstract class AssimpRenderTypeSnapshotMixin {

    @Shadow
    @Final
    private RenderContext context;

    @Shadow
    @Final
    private Matrix4f pose;

    /**
     * TAIL is used so the shadowed final fields are already assigned. The stored fields are read
     * rather than the constructor parameter, so the values passed are the ones the instance kept.
     */
    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void prime$snapshot(RenderContext context, Scene scene, CallbackInfo ci) {
        PokemonRig.snapshot(this.context, this.pose);
    }
}
