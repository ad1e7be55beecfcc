// Stand-in for Blaze3D's NativeImage: an image's pixels in memory, read from PNG bytes (javax.imageio).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] abgr;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.abgr = new int[width * height];
    }

    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }

    /** Read as the given format; this stand-in always holds RGBA. */
    public static NativeImage read(Format format, InputStream in) throws IOException { return read(in); }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                int argb = image.getRGB(x, y);
                out.abgr[y * out.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
            }
        }
        return out;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** The pixel as ABGR, as the game stores it. */
    public int getPixelRGBA(int x, int y) { return abgr[y * width + x]; }

    /**
     * Neither pixel method checks bounds here: x = width with y = 0 lands on pixel (0, 1), where
     * the game's NativeImage throws IllegalArgumentException.
     */
    public void setPixelRGBA(int x, int y, int abgr) { this.abgr[y * width + x] = abgr; }

    /**
     * Closing frees nothing here; the game's NativeImage frees its native pixel memory.
     */
    @Override
    public void close() {}

    public NativeImage(Format format, int width, int height, boolean clear) {
        this(width, height, clear);
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int yy = y; yy < y + h; yy++) {
            for (int xx = x; xx < x + w; xx++) setPixelRGBA(xx, yy, abgr);
        }
    }

    /** The image as PNG bytes. */
    public byte[] asByteArray() throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = abgr[y * width + x];
                image.setRGB(x, y, p & 0xFF00FF00 | (p & 0xFF) << 16 | p >> 16 & 0xFF);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** How many times this image was uploaded (the GL upload itself is not done here). */
    public int uploads;

    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width, int height,
                       boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        uploads++;
    }
}
