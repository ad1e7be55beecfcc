// Stand-in for Minecraft's TextureUtil: a texture's storage made ready for its levels (here its
// size is kept for the texture's GL name, as GL would report it).
package com.mojang.blaze3d.platform;

public final class TextureUtil {
    private TextureUtil() {}

    public static void prepareImage(int id, int maxLevel, int width, int height) {
        GlStateManager._bindTexture(id);
        GlStateManager.textureSizes.put(id, new int[] {width, height});
    }
}
