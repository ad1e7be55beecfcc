// Stand-in for Pixelmon's palette of a shown Pokémon: whether its model fell back to the default.
package com.pixelmonmod.pixelmon.api.pokemon.species.palette;

public class PaletteProperties {
    public boolean fallback;

    public boolean usingFallback() { return fallback; }

    /** The palette's name ("none" for the default). */
    public String name = "none";

    public String getName() { return name; }
}
