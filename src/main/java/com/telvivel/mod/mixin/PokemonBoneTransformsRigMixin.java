package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderContext;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.rig.PokemonRig;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overlay a rig onto a posed Pokémon.
 *
 * <p>The bone matrices returned by {@code AbstractClientEntity.boneTransforms} are
 * passed to {@link PokemonRig#boneTransforms}; if it returns a different array, that
 * array replaces the original result. Remap disabled, and {@code require = 0} so a
 * missing target soft-fails.
 */
@Mixin(value = AbstractClientEntity.class, remap = false)
public abstract class PokemonBoneTransformsRigMixin {

    /**
     * Injected at RETURN so the rig sees the fully posed matrices Pixelmon computed.
     */
    @Inject(method = "boneTransforms",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void prime$rigBoneTransforms(RenderContext ctx, int meshIndex,
                                         CallbackInfoReturnable<Matrix4f[]> cir) {
        // This may be null if the original returns null; it is passed as is to the rig.
        Matrix4f[] base = cir.getReturnValue();
        Matrix4f[] rigged = PokemonRig.boneTransforms(this, ctx, meshIndex, base);
        // Reference comparison: returning the same array, even modified in place, keeps the
        // original result object.
        if (rigged != base) cir.setReturnValue(rigged);
    }
}
