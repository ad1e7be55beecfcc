/*
 * Keeps a fixed, ordered list of sigil display entries and finds them by id. Each entry has an id,
 * a formatted name, a one-line description and an RGB accent.
 */
package com.telvivel.mod.combat.ui;

import java.util.List;

/**
 * Client-side display info for the Sigils, used to render their names and descriptions.
 */
public final class SigilCatalog {

    public record Entry(String id, String display, String lore, int accent) {}

    /**
     * List.of makes the catalogue unmodifiable, so all() can return it directly.
     */
    private static final List<Entry> ALL = List.of(
            new Entry("overload", "§6§lOverload",
                    "Your Ultimate hits +40% — but its cooldown runs +30%.", 0xf2a93b),
            new Entry("siphon", "§2§lSiphon",
                    "Damaging abilities lifesteal 8% — for −10% ability damage.", 0x57a639),
            new Entry("focus", "§b§lFocus",
                    "One chosen ability −35% cooldown; your others +10%.", 0x3fc9e0),
            new Entry("chaining", "§e§lChaining",
                    "Your Basic branches to 2 nearby foes — for −15% Basic damage.", 0xe8d44d),
            new Entry("trailblaze", "§c§lTrailblaze",
                    "Your Mobility abilities leave a burning trail — for +25% Mobility cooldown.", 0xe0552b),
            new Entry("reflective", "§9§lReflective",
                    "Warded, you reflect 30% of blocked damage; unwarded, you take +12%.", 0x4671d6),
            new Entry("momentum", "§d§lMomentum",
                    "Your first ability after a kill is free — for −5% max HP.", 0xd165c9));

    private SigilCatalog() {}

    /** Entry for an id, a neutral placeholder if the id is unknown, or null for a null id. */
    public static Entry byId(String id) {
        if (id == null) return null;
        for (Entry e : ALL) {
            // Case-insensitive linear scan; the first match wins.
            if (e.id().equalsIgnoreCase(id)) return e;
        }
        // Unknown ids get a fresh entry on each call that shows the raw id with a formatting
        // prefix, empty lore and a grey accent, so callers never receive null for a non-null id.
        return new Entry(id, "§7" + id, "", 0x888888);
    }

    public static List<Entry> all() {
        // Callers share this list and cannot modify it.
        return ALL;
    }
}
