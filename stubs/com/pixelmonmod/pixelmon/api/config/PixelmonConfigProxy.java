// Stand-in for Pixelmon's config access: the graphics settings.
package com.pixelmonmod.pixelmon.api.config;

public class PixelmonConfigProxy {
    /** The client's graphics settings, at their defaults; a test may change them. */
    public static final Graphics GRAPHICS = new Graphics();

    public static class Graphics {
        public boolean scaleModelsUp;

        public boolean isScaleModelsUp() { return scaleModelsUp; }

        /** Every Pokémon drawn as a sprite. */
        public boolean globalSpriteToggle;

        public boolean isGlobalSpriteToggle() { return globalSpriteToggle; }

        public boolean showWildNames;

        public boolean isShowWildNames() { return showWildNames; }
    }

    public static Graphics getGraphics() { return GRAPHICS; }

    /** The general settings, at their defaults; a test may change them. */
    public static final General GENERAL = new General();

    public static class General {
        public boolean allowPokemonNicknames = true;

        public boolean isAllowPokemonNicknames() { return allowPokemonNicknames; }
    }

    public static General getGeneral() { return GENERAL; }
}
