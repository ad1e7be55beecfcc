package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.gui.ScreenHelper;
import com.telvivel.mod.client.perf.TexSizeCache;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Pixelmon's {@code drawImageQuad}/{@code drawImageQuadUV} bind the texture and read its
 * size back from the GPU for every quad. Both calls are routed through {@link TexSizeCache},
 * which memoizes the size; the redirects are {@code require = 0} so setup soft-fails to the
 * untouched original path.
 */
@Mixin(value = ScreenHelper.class, remap = false)
public abstract class ScreenHelperTexSizeMixin {

    /**
     * One redirect covers both quad methods; the descriptors must match exactly or that method
     * silently keeps the uncached bind.
     */
    @Redirect(method = {"drawImageQuad(Lnet/minecraft/resources/ResourceLocation;"
                            + "Lnet/minecraft/client/gui/GuiGraphics;FFFFFFFFFFFFF)V",
                        "drawImageQuadUV(Lnet/minecraft/resources/ResourceLocation;"
                            + "Lnet/minecraft/client/gui/GuiGraphics;FFFFFFFFFFFFF)V"},
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/renderer/texture/TextureManager;"
                         + "bindForSetup(Lnet/minecraft/resources/ResourceLocation;)V"),
            require = 0)
    private static void prime$cachedBind(TextureManager manager, ResourceLocation texture) {
        // The cache sees every bind, so it knows which texture the following size query refers to.
        TexSizeCache.bind(manager, texture);
    }

    /**
     * Each _getTexLevelParameter call in these methods goes to the cache instead of querying the
     * GPU.
     */
    @Redirect(method = {"drawImageQuad(Lnet/minecraft/resources/ResourceLocation;"
                            + "Lnet/minecraft/client/gui/GuiGraphics;FFFFFFFFFFFFF)V",
                        "drawImageQuadUV(Lnet/minecraft/resources/ResourceLocation;"
                            + "Lnet/minecraft/client/gui/GuiGraphics;FFFFFFFFFFFFF)V"},
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/blaze3d/platform/GlStateManager;"
                         + "_getTexLevelParameter(III)I"),
            require = 0)
    private static int prime$cachedSize(int texTarget, int level, int pname) {
        // Arguments are passed unchanged so the cache can return the same value the GL query
        // would.
        return TexSizeCache.param(texTarget, level, pname);
    }
}
