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

    /** Binds this target's framebuffer for drawing (and its viewport, when asked). */
    public void bindWrite(boolean setViewport) {
        com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(36160, frameBufferId); // GL_FRAMEBUFFER
        if (setViewport) com.mojang.blaze3d.platform.GlStateManager._viewport(0, 0, width, height);
    }
}
