package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.AbstractPokemonRenderer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.UltraOptimizer;
import com.telvivel.mod.client.perf.PokemonSeen;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When far-Pokémon sprites are enabled, renders non-exempt Pokémon beyond the configured distance
 * from the camera as sprites instead of full models.
 *
 * {@code renderSprite()} creates a new {@code RandomSource} on every call; it is redirected to one
 * shared instance.
 */
@Mixin(value = AbstractPokemonRenderer.class, remap = false)
public abstract class AbstractPokemonRendererSpriteMixin {

    @Inject(method = "shouldRenderAsSprite(Lcom/pixelmonmod/pixelmon/entities/pixelmon/AbstractClientEntity;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$farSprite(AbstractClientEntity entity, CallbackInfoReturnable<Boolean> cir) {
        // This hook only ever forces true. Returning without a value leaves the stock decision in
        // place.
        if (!UltraOptimizer.farPokemonSprites()) return;
        // Exempt Pokémon keep their full model at any distance.
        if (PokemonSeen.exempt(entity)) return;
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double blocks = UltraOptimizer.farPokemonSpriteBlocks();
        // The comparison is done squared, so a setting of 48 blocks becomes 2304.
        if (entity.distanceToSqr(cam) > blocks * blocks) {
            cir.setReturnValue(true);
        }
    }

    /**
     * One instance is shared by every renderSprite call on every renderer, and its sequence
     * carries over between calls.
     */
    private static final net.minecraft.util.RandomSource prime$SPRITE_RANDOM = net.minecraft.util.RandomSource.create();

    @Redirect(method = "renderSprite(Lcom/pixelmonmod/pixelmon/entities/pixelmon/AbstractClientEntity;" +
            "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;create()Lnet/minecraft/util/RandomSource;"),
            require = 0)
    private net.minecraft.util.RandomSource prime$spriteRandom() {
        // This stands in for RandomSource.create() inside renderSprite, so no new RandomSource is
        // built per sprite draw.
        return prime$SPRITE_RANDOM;
    }
}
