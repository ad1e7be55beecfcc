// Stand-in for Pixelmon's natures.
package com.pixelmonmod.pixelmon.api.pokemon;

/**
 * Carries no raised or lowered stat here.
 */
public enum Nature {
    HARDY, LONELY, BRAVE, ADAMANT, NAUGHTY, BOLD, DOCILE, RELAXED, IMPISH, LAX, TIMID, HASTY, SERIOUS,
    JOLLY, NAIVE, MODEST, MILD, QUIET, BASHFUL, RASH, CALM, GENTLE, SASSY, CAREFUL, QUIRKY;

    public String getTranslationKey() { return "pixelmon.nature." + name().toLowerCase(java.util.Locale.ROOT); }

    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
