package com.telvivel.mod.combat.fx.sovereign;

import java.util.Map;

/**
 * Per-element colour script for the Sovereign FX kit.
 *
 * <p>Each element gets four colours that every layer of its presets draws from: the
 * <b>core</b> that marks contact, the coloured <b>rim</b> the energy settles into, the
 * pale-to-white <b>hot</b> flash of a forming beam, and the deep <b>body</b> colour.
 * Unknown tags fall back to the Normal entry.
 */
public final class SovereignPalette {
    private SovereignPalette() {}

    public record Pal(int core, int rim, int hot, int body) {}

    private static Pal pal(int core, int rim, int hot, int body) {
        // Inputs are 24-bit RGB; OR-ing in 0xff000000 makes every colour fully opaque ARGB.
        return new Pal(0xff000000 | core, 0xff000000 | rim, 0xff000000 | hot, 0xff000000 | body);
    }

    /**
     * Map.ofEntries gives an immutable map; keys are lowercase, and lookups are case-sensitive.
     */
    private static final Map<String, Pal> PALETTES = Map.ofEntries(
        // name, core, rim, hot, body
        Map.entry("fire",     pal(0xFF6A1A, 0xFFC23A, 0xFFF4C2, 0x3A140A)),
        Map.entry("normal",   pal(0xE0B860, 0xFFF0C8, 0xFFFFFF, 0x5A4528)), // tan/cream
        Map.entry("fighting", pal(0xE8402A, 0xFF9A6A, 0xFFF0E0, 0x4A1008)),
        Map.entry("ground",   pal(0xD9A441, 0xFFE08A, 0xFFF6D8, 0x6B4A22)), // sand
        Map.entry("rock",     pal(0x9C9080, 0xFF9A3C, 0xFFE0B0, 0x3E3630)),
        Map.entry("steel",    pal(0x8FB0E0, 0xE8F4FF, 0xFFFFFF, 0x1E2A3C)),
        Map.entry("water",    pal(0x2E8BFF, 0x7FE0FF, 0xE8FBFF, 0x0A2A5A)),
        Map.entry("grass",    pal(0x3FBF45, 0xB8FF6A, 0xF0FFD0, 0x1E4A1A)),
        Map.entry("flying",   pal(0x7FC4FF, 0xFFFFFF, 0xE8F8FF, 0x2A4A6A)),
        Map.entry("dragon",   pal(0x6A3CFF, 0xFF7A3A, 0xFFE0C8, 0x1A0A40)), // deep violet
        Map.entry("bug",      pal(0xA8D622, 0xF0FF7A, 0xFAFFE0, 0x3A4A0A)),
        Map.entry("poison",   pal(0xC04CFF, 0x8CFF5A, 0xF8E0FF, 0x2A0A3A)),
        Map.entry("electric", pal(0xFFE23A, 0xFFFFFF, 0xC8F4FF, 0x1E2433)),
        Map.entry("ice",      pal(0x7FDFFF, 0xE8FFFF, 0xFFFFFF, 0x1A4A6A)),
        Map.entry("psychic",  pal(0xFF4FA8, 0xFFC0E0, 0xFFFFFF, 0x4A0A2A)),
        Map.entry("ghost",    pal(0x8A5CE8, 0xC8B0FF, 0xF0E8FF, 0x140A2A)), // dim purple
        Map.entry("dark",     pal(0x7A2AC8, 0xD04AFF, 0xFFD0FF, 0x0A0410)),
        Map.entry("fairy",    pal(0xFF9AD8, 0xFFD86A, 0xFFFFFF, 0x4A1A3A)));

    /** True if {@code type} has an authored palette. */
    public static boolean has(String type) {
        return type != null && PALETTES.containsKey(type);
    }

    /** The element's palette, or the neutral Normal entry for an unknown/unsupported tag. */
    public static Pal of(String type) {
        Pal p = type == null ? null : PALETTES.get(type);
        // Unknown or null tags fall back to the normal entry, so of never returns null while that
        // key exists.
        return p != null ? p : PALETTES.get("normal");
    }
}
