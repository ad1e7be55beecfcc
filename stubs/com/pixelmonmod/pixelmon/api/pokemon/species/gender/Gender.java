// Stand-in for Pixelmon's Gender.
package com.pixelmonmod.pixelmon.api.pokemon.species.gender;

public enum Gender {
    MALE, FEMALE, NONE;

    public String getTranslationKey() { return "gender." + name().toLowerCase(java.util.Locale.ROOT); }
}
