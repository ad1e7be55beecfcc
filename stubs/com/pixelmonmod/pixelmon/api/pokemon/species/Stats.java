// Stand-in for Pixelmon's species form stats: name, types and model dimensions, set by a test.
package com.pixelmonmod.pixelmon.api.pokemon.species;

import com.pixelmonmod.pixelmon.api.pokemon.type.Type;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;

public class Stats {
    /** A form's model size in blocks, before any scaling. */
    public record Dimensions(float getHeight, float getWidth) {}

    private final String name;
    private final List<Holder<Type>> types = new ArrayList<>();
    public Dimensions dimensions;

    public Stats() {
        this("");
    }

    public Stats(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public List<Holder<Type>> getTypes() { return types; }

    public Dimensions getDimensions() { return dimensions; }

    /** Whether this is the form of that name (any case). */
    public boolean isForm(String form) { return name.equalsIgnoreCase(form); }

    /** Mega forms are named "mega" or "mega-…". */
    public boolean isMegaForm() { return isForm("mega") || name.toLowerCase(java.util.Locale.ROOT).startsWith("mega-"); }

    /** The form's size spread, or null without one. */
    public com.pixelmonmod.pixelmon.api.pokemon.growth.GrowthData growthData;

    public com.pixelmonmod.pixelmon.api.pokemon.growth.GrowthData getGrowthData() { return growthData; }
}
