/*
 * Maps a combat type id to three effect colors and a Motif, and separately to an opaque tint for
 * item models. Neither lookup returns null: unknown or null ids get the "normal" style and an
 * opaque white tint. PHANTOM is a fixed style kept outside the id map.
 */
package com.telvivel.mod.combat.fx;

import java.util.Map;

/** Effect colors per type id, and the motif each type draws with. */
public record FxStyle(int core, int glow, int accent, Motif motif) {
    /** Opaque item-model tints per type id. */
    private static final Map<String, Integer> MODEL_TINTS = Map.ofEntries(
            Map.entry("normal", 0xFFEDE6D8), Map.entry("fire", 0xFFD98A66),
            Map.entry("water", 0xFF7FA6C8), Map.entry("electric", 0xFFD8D89A),
            Map.entry("grass", 0xFF9DBF7E), Map.entry("ice", 0xFFA8CBDD),
            Map.entry("fighting", 0xFFC48A72), Map.entry("poison", 0xFF9A7FB0),
            Map.entry("ground", 0xFFC2A878), Map.entry("flying", 0xFFBFC2DD),
            Map.entry("psychic", 0xFFD09AB8), Map.entry("bug", 0xFFAEB878),
            Map.entry("rock", 0xFFB0A488), Map.entry("ghost", 0xFF9C93B8),
            Map.entry("dragon", 0xFF9A88C8), Map.entry("dark", 0xFF7A7284),
            Map.entry("steel", 0xFFC4C8D2), Map.entry("fairy", 0xFFE8C2D2));

    /** Item-model tint for a type id; unknown ids get opaque white, i.e. no tint. */
    public static int modelTint(String typeId) {
        // The null check has to come first, because maps built by Map.ofEntries throw
        // NullPointerException on a null key; matching is case-sensitive, so "Fire" also gets
        // white.
        return typeId == null ? 0xFFFFFFFF : MODEL_TINTS.getOrDefault(typeId, 0xFFFFFFFF);
    }

    /**
     * Each of these 18 motifs is used by exactly one STYLES entry; PHANTOM reuses WISPS.
     */
    public enum Motif {
        EMBERS, FLOW, VOLTAGE, PETALS, SHARDS, IMPACT, VENOM, DUST, GUSTS,
        RUNES, SWARM, STONES, WISPS, HELIX, VOID, GLINTS, STARS, SHOCK
    }

    /**
     * Colors are ARGB ints with alpha 0xFF, for example fire's core 0xFFF2A33C.
     */
    private static final Map<String, FxStyle> STYLES = Map.ofEntries(
            Map.entry("fire", new FxStyle(0xFFF2A33C, 0xFFE24242, 0xFFFFE9B0, Motif.EMBERS)),
            Map.entry("water", new FxStyle(0xFF6FB9FF, 0xFF2E6BD8, 0xFFCFF2FF, Motif.FLOW)),
            Map.entry("electric", new FxStyle(0xFFFFF06A, 0xFFE8B028, 0xFFFFFFFF, Motif.VOLTAGE)),
            Map.entry("grass", new FxStyle(0xFF8FE06A, 0xFF3F9E3F, 0xFFE4FFC9, Motif.PETALS)),
            Map.entry("ice", new FxStyle(0xFFBFEFFF, 0xFF6FCBE8, 0xFFFFFFFF, Motif.SHARDS)),
            Map.entry("fighting", new FxStyle(0xFFE86A4A, 0xFFB03028, 0xFFFFD9C2, Motif.IMPACT)),
            Map.entry("poison", new FxStyle(0xFFC66AE0, 0xFF7E2E9E, 0xFFEFC9FF, Motif.VENOM)),
            Map.entry("ground", new FxStyle(0xFFE0C068, 0xFFA8823E, 0xFFF7E9C2, Motif.DUST)),
            Map.entry("flying", new FxStyle(0xFFC9C2F7, 0xFF8F82E0, 0xFFFFFFFF, Motif.GUSTS)),
            Map.entry("psychic", new FxStyle(0xFFFF8FB9, 0xFFD84A8F, 0xFFFFE0EF, Motif.RUNES)),
            Map.entry("bug", new FxStyle(0xFFC9D84A, 0xFF8F9E28, 0xFFF2FFC2, Motif.SWARM)),
            Map.entry("rock", new FxStyle(0xFFCBB068, 0xFF8F7A3E, 0xFFE9DDBB, Motif.STONES)),
            Map.entry("ghost", new FxStyle(0xFF9E82D8, 0xFF5E4A8F, 0xFFD9CFFF, Motif.WISPS)),
            Map.entry("dragon", new FxStyle(0xFF8F6AF7, 0xFF5028C8, 0xFFD0BFFF, Motif.HELIX)),
            Map.entry("dark", new FxStyle(0xFF3E3244, 0xFF7E4AB0, 0xFFB08FD8, Motif.VOID)),
            Map.entry("steel", new FxStyle(0xFFD8D8E8, 0xFF8F8FA8, 0xFFFFFFFF, Motif.GLINTS)),
            Map.entry("fairy", new FxStyle(0xFFFFB9D0, 0xFFE87AA8, 0xFFFFFFE0, Motif.STARS)),
            Map.entry("normal", new FxStyle(0xFFF2F2E0, 0xFFBFBFA8, 0xFFFFFFFF, Motif.SHOCK)));

    /**
     * Not in STYLES, so of never returns it; it is only reachable through this field.
     */
    public static final FxStyle PHANTOM = new FxStyle(0xFF9FF4FF, 0xFFA77BFF, 0xFFEEF2FF, Motif.WISPS);

    public static FxStyle of(String typeId) {
        // Same null guard as modelTint; any other unknown id, for example "shadow", gets the
        // normal style with Motif.SHOCK.
        return typeId == null ? STYLES.get("normal") : STYLES.getOrDefault(typeId, STYLES.get("normal"));
    }
}
