// Stand-in for Minecraft's MipmapGenerator: each level half the size of the one before, its pixels
// the average of the four they cover.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public final class MipmapGenerator {
    private MipmapGenerator() {}

    public static NativeImage[] generateMipLevels(NativeImage[] images, int levels) {
        if (levels + 1 <= images.length) return images;
        NativeImage[] out = new NativeImage[levels + 1];
        System.arraycopy(images, 0, out, 0, images.length);
        for (int level = images.length; level <= levels; level++) {
            NativeImage previous = out[level - 1];
            NativeImage next = new NativeImage(Math.max(1, previous.getWidth() >> 1), Math.max(1, previous.getHeight() >> 1), false);
            for (int y = 0; y < next.getHeight(); y++) {
                for (int x = 0; x < next.getWidth(); x++) {
                    next.setPixelRGBA(x, y, average(previous, x * 2, y * 2));
                }
            }
            out[level] = next;
        }
        return out;
    }

    /**
     * Minecraft blends with gamma correction and handles transparent pixels; this takes a plain
     * per-channel mean, clamping to the edge on odd sizes.
     */
    private static int average(NativeImage image, int x, int y) {
        int x1 = Math.min(x + 1, image.getWidth() - 1);
        int y1 = Math.min(y + 1, image.getHeight() - 1);
        int[] pixels = {image.getPixelRGBA(x, y), image.getPixelRGBA(x1, y), image.getPixelRGBA(x, y1), image.getPixelRGBA(x1, y1)};
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int sum = 0;
            for (int p : pixels) sum += (p >>> shift) & 0xFF;
            out |= (sum / 4) << shift;
        }
        return out;
    }
}
