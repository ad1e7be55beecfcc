package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderContext;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.perf.PokemonSeen;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds a per-entity draw stamp and a stale flag to AbstractClientEntity, exposed through
 * PokemonSeen.Stamp so PokemonSeen can read and write them.
 */
@Mixin(value = AbstractClientEntity.class, remap = false)
public abstract class AbstractClientEntityAnimationSkipMixin implements PokemonSeen.Stamp {

    /**
     * Integer.MIN_VALUE is the value before any markDrawn call stamps this entity.
     */
    @Unique private int prime$lastDrawn = Integer.MIN_VALUE;
    @Unique private boolean prime$stale;

    @Shadow protected abstract void handleAnimation();

    @Override
    public int prime$lastDrawn() {
        return prime$lastDrawn;
    }

    @Override
    public void prime$lastDrawn(int tick) {
        prime$lastDrawn = tick;
    }

    @Override
    public boolean prime$stale() {
        return prime$stale;
    }

    @Override
    public void prime$stale(boolean v) {
        prime$stale = v;
    }

    /** Skips animation for Pokémon that have not been drawn recently and marks them stale. */
    @Inject(method = "handleAnimation()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$skipUnseen(CallbackInfo ci) {
        AbstractClientEntity self = (AbstractClientEntity) (Object) this;
        // Animation is skipped only when skipping is armed, the entity was not seen recently and
        // it is not exempt. If any of these fails, the animation runs and the stale flag is
        // cleared.
        if (PokemonSeen.skipArmed() && !PokemonSeen.seenRecently(self) && !PokemonSeen.exempt(self)) {
            // Stale means the pose lags behind, so the next bone-transform request replays one
            // animation step before drawing.
            prime$stale = true;
            ci.cancel();
        } else {
            prime$stale = false;
        }
    }

    /** Bone transforms are requested right before this Pokémon is drawn: stamp it and catch up a stale pose. */
    @Inject(method = "boneTransforms(Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/entity/RenderContext;I)[Lorg/joml/Matrix4f;",
            at = @At("HEAD"), require = 0)
    private void prime$poseBeforeDraw(RenderContext ctx, int meshIndex, CallbackInfoReturnable<Matrix4f[]> cir) {
        AbstractClientEntity self = (AbstractClientEntity) (Object) this;
        // Already caught up and still on camera: nothing to do this frame.
        if (!prime$stale && PokemonSeen.seenRecently(self)) return;
        // The stamp comes before handleAnimation because the HEAD hook on handleAnimation checks
        // seenRecently.
        PokemonSeen.markDrawn(self);
        // This calls the shadowed method and re-enters prime$skipUnseen, which clears prime$stale
        // if it lets the step through.
        if (prime$stale) handleAnimation();
    }
}
