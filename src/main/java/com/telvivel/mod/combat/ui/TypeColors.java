package com.telvivel.mod.combat.ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Client-side color table for Combat Arena types, as 0xRRGGBB values keyed by type id,
 * plus small helpers for alpha, darkening and brightening.
 */
public final class TypeColors {
    /**
     * Keys must be lowercase because rgb lowercases its lookup.
     */
    private static final Map<String, Integer> TYPE_RGB = new HashMap<>();

    static {
        TYPE_RGB.put("normal",   0xA8A878);
        TYPE_RGB.put("fire",     0xE24242);
        TYPE_RGB.put("water",    0x4A90E2);
        TYPE_RGB.put("grass",    0x78C850);
        TYPE_RGB.put("electric", 0xFFD700);
        TYPE_RGB.put("ice",      0x98D8D8);
        TYPE_RGB.put("fighting", 0xC03028);
        TYPE_RGB.put("poison",   0xA040A0);
        TYPE_RGB.put("ground",   0xE0C068);
        TYPE_RGB.put("flying",   0xA890F0);
        TYPE_RGB.put("psychic",  0xF85888);
        TYPE_RGB.put("bug",      0xA8B820);
        TYPE_RGB.put("rock",     0xB8A038);
        TYPE_RGB.put("ghost",   0x705898);
        TYPE_RGB.put("dragon",  0x7038F8);
        TYPE_RGB.put("dark",    0x705848);
        TYPE_RGB.put("steel",   0xB8B8D0);
        TYPE_RGB.put("fairy",   0xEE99AC);
        TYPE_RGB.put("arena_champ", 0xFFC83D);
    }

    private TypeColors() {}

    /** Full-opacity RGB for a type id. Unknown ids come back white. */
    public static int rgb(String type) {
        // Lookup ignores case. type must not be null, because toLowerCase would throw.
        return TYPE_RGB.getOrDefault(type.toLowerCase(Locale.ROOT), 0xFFFFFF);
    }

    /** rgb with an explicit alpha byte: alpha << 24 | rgb. */
    public static int withAlpha(int rgb, int alpha) {
        // Any bits of rgb above 24 are masked off so they cannot bleed into the alpha byte. For
        // example, withAlpha(0xE24242, 0x80) gives 0x80E24242.
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /** Subtract a fraction of brightness from each channel (factor 0..1). */
    public static int darken(int color, float factor) {
        // The factor is not clamped. Above 1 the multiplier goes negative and Math.max clamps each
        // channel to 0. Alpha is always dropped from the result.
        float f = 1f - factor;
        int r = Math.max(0, (int) (((color >> 16) & 0xFF) * f));
        int g = Math.max(0, (int) (((color >> 8) & 0xFF) * f));
        int b = Math.max(0, (int) ((color & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    /** Add a fraction of brightness to each channel, clamped at 255 (factor 0..1). */
    public static int brighten(int color, float factor) {
        // For example, a channel of 200 with factor 0.5 gives 300, clamped to 255. Alpha is
        // dropped here too.
        int r = Math.min(255, (int) (((color >> 16) & 0xFF) * (1f + factor)));
        int g = Math.min(255, (int) (((color >> 8) & 0xFF) * (1f + factor)));
        int b = Math.min(255, (int) ((color & 0xFF) * (1f + factor)));
        return (r << 16) | (g << 8) | b;
    }
}
