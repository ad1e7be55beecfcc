// Stand-in for Minecraft's missing texture: the 16x16 magenta and black checkerboard.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public final class MissingTextureAtlasSprite {
    private static DynamicTexture texture;

    private MissingTextureAtlasSprite() {}

    public static DynamicTexture getTexture() {
        if (texture == null) {
            NativeImage image = new NativeImage(16, 16, false);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) image.setPixelRGBA(x, y, ((x < 8) ^ (y < 8)) ? 0xFFF800F8 : 0xFF000000);
            }
            texture = new DynamicTexture(image);
        }
        return texture;
    }
}
