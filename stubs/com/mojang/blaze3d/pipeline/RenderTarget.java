// Stand-in for Blaze3D's render target: a framebuffer's id and size.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int frameBufferId;
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
