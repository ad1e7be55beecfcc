// Stand-in for Pixelmon's config access: the graphics settings.
package com.pixelmonmod.pixelmon.api.config;

public class PixelmonConfigProxy {
    /** The client's graphics settings, at their defaults; a test may change them. */
    public static final Graphics GRAPHICS = new Graphics();

    public static class Graphics {
        public boolean scaleModelsUp;

        public boolean isScaleModelsUp() { return scaleModelsUp; }
    }

    public static Graphics getGraphics() { return GRAPHICS; }
}
