package com.telvivel.mod.combat.fx;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Per species and form correction between a size derived from the hitbox and the size of the
 * rendered model.
 */
public final class ModelSpan {

    private ModelSpan() {
    }

    /** Bounds applied to table values. */
    private static final float MIN = 1.0f;
    private static final float MAX = 2.0f;

    /** Corrections keyed by "species/form"; "species/base" is the fallback for a species. */
    private static final Map<String, Float> SPAN = Map.of(
            "zygarde/fifty_percent", 1.35f,
            "zygarde/complete", 1.80f);

    /** Correction factor for the given Pokemon, 1 when none is known. */
    public static float correction(Pokemon pokemon) {
        if (pokemon == null) {
            return 1f;
        }
        String species;
        String form;
        // Any failure reading the species or form counts as having no correction.
        try {
            species = pokemon.getSpecies().getName().toLowerCase(Locale.ROOT);
            form = pokemon.getForm().getName().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return 1f;
        }
        // An exact species/form key wins, then the species/base entry.
        Float exact = SPAN.get(species + "/" + form);
        if (exact == null) {
            exact = SPAN.get(species + "/base");
        }
        if (exact == null) {
            return 1f;
        }
        // Table values are clamped to [1, 2], so a correction never shrinks the size.
        return Mth.clamp(exact, MIN, MAX);
    }
}
