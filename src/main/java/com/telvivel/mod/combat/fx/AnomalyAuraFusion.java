/*
 * Turns a pair of type names into a fused aura: each lowercased name maps to a Nature, `resolve`
 * picks an Archetype from the two Natures, and `palette` builds primary, secondary and accent ARGB
 * colors. Those colors come from fixed constants blended with the colors `TypeColors.rgb` gives
 * for each name. `profile` is the entry point and runs these steps in order, packing the results
 * into a `Profile`. All members are static and share only the immutable `NATURE` table, so calls
 * need no setup or ordering.
 */
package com.telvivel.mod.combat.fx;

import com.telvivel.mod.combat.ui.TypeColors;

import java.util.Locale;
import java.util.Map;

public final class AnomalyAuraFusion {
    private AnomalyAuraFusion() {}

    /**
     * Each known type name maps to exactly one Nature. PLAIN doubles as the fallback for any name
     * missing from `NATURE`.
     */
    public enum Nature {HOT, WET, CHARGED, VERDANT, COLD, KINETIC, TOXIC, EARTHEN, AERIAL, PSIONIC, SWARM, MINERAL, SPECTRAL, PRIMAL, UMBRAL, METALLIC, RADIANT, PLAIN}

    /**
     * PURE is the archetype for a same-name pair, and also for a pair whose Natures match no rule
     * in `resolve`.
     */
    public enum Archetype {STEAM, PLASMA, MAGMA, WILDFIRE, THERMAL, WILLOWISP, FORGE, TEMPEST, FROSTMIST, BOG, TIDEPOOL, VERDANT, CRYSTALLINE, MAGNETIC, VENOM, HAUNT, PRIMAL, TWILIGHT, PSIONIC, TECTONIC, SWARM, GALE, AEGIS, RADIANT, PURE}

    /**
     * Keys are lowercase, so lookups must lowercase first. `Map.ofEntries` builds an immutable map
     * and would fail at class load on a duplicate key.
     */
    private static final Map<String, Nature> NATURE = Map.ofEntries(
            Map.entry("fire", Nature.HOT),
            Map.entry("water", Nature.WET),
            Map.entry("electric", Nature.CHARGED),
            Map.entry("grass", Nature.VERDANT),
            Map.entry("ice", Nature.COLD),
            Map.entry("fighting", Nature.KINETIC),
            Map.entry("poison", Nature.TOXIC),
            Map.entry("ground", Nature.EARTHEN),
            Map.entry("flying", Nature.AERIAL),
            Map.entry("psychic", Nature.PSIONIC),
            Map.entry("bug", Nature.SWARM),
            Map.entry("rock", Nature.MINERAL),
            Map.entry("ghost", Nature.SPECTRAL),
            Map.entry("dragon", Nature.PRIMAL),
            Map.entry("dark", Nature.UMBRAL),
            Map.entry("steel", Nature.METALLIC),
            Map.entry("fairy", Nature.RADIANT),
            Map.entry("normal", Nature.PLAIN));

    /**
     * Lowercasing with `Locale.ROOT` keeps lookups the same under any default locale. Unknown
     * names fall back to PLAIN. A null type throws from `toLowerCase`.
     */
    public static Nature natureOf(String type) {
        return NATURE.getOrDefault(type.toLowerCase(Locale.ROOT), Nature.PLAIN);
    }

    /**
     * `primary`, `secondary` and `accent` are the fused ARGB palette. `typeA` and `typeB` are the
     * unblended per-type colors. The names are stored lowercased, and `dual` is false when both
     * names match after lowercasing.
     */
    public record Profile(Archetype archetype, int primary, int secondary, int accent, int typeA, int typeB, String nameA, String nameB, boolean dual) {
    }

    /**
     * Argument order matters even though `resolve` is symmetric. `palette` blends some slots with
     * the first type's color and others with the second's, so swapping the arguments can change
     * the colors but not the archetype.
     */
    public static Profile profile(String typeA, String typeB) {
        String na = typeA.toLowerCase(Locale.ROOT);
        String nb = typeB.toLowerCase(Locale.ROOT);
        int ca = TypeColors.rgb(na);
        int cb = TypeColors.rgb(nb);
        // Names are compared after lowercasing, so ("Fire", "fire") is single-typed and goes
        // straight to PURE. Two different unknown names count as dual, yet both map to PLAIN, and
        // `resolve` then returns PURE as well.
        boolean dual = !na.equals(nb);
        Archetype arch = dual ? resolve(natureOf(na), natureOf(nb)) : Archetype.PURE;
        int[] pal = palette(arch, ca, cb);
        return new Profile(arch, pal[0], pal[1], pal[2], ca, cb, na, nb, dual);
    }

    // Natures checked earlier take precedence when picking the fused archetype.
    private static Archetype resolve(Nature x, Nature y) {
        // Two distinct known names always have distinct Natures, so each pair holds two different
        // Natures or PLAIN twice. The outer branch order therefore decides which branch owns a
        // pair. For example, ghost+dragon lands here as HAUNT before the SPECTRAL branch could
        // make it anything else.
        if (has(x, y, Nature.PRIMAL)) {
            if (has(x, y, Nature.SPECTRAL) || has(x, y, Nature.UMBRAL)) {
                return Archetype.HAUNT;
            }
            return Archetype.PRIMAL;
        }
        // Reached only when neither side is PRIMAL. Fire+ghost gives WILLOWISP here, even though
        // the HOT branch below also has rules.
        if (has(x, y, Nature.SPECTRAL)) {
            if (has(x, y, Nature.HOT)) {
                return Archetype.WILLOWISP;
            }
            if (has(x, y, Nature.RADIANT)) {
                return Archetype.TWILIGHT;
            }
            return Archetype.HAUNT;
        }
        // Only one partner Nature can sit beside HOT, so the inner order affects no result. PRIMAL
        // and SPECTRAL partners were already taken above. The final WILDFIRE is what fire paired
        // with a PLAIN partner returns.
        if (has(x, y, Nature.HOT)) {
            if (has(x, y, Nature.WET)) {
                return Archetype.STEAM;
            }
            if (has(x, y, Nature.COLD)) {
                return Archetype.THERMAL;
            }
            if (has(x, y, Nature.CHARGED)) {
                return Archetype.PLASMA;
            }
            if (has(x, y, Nature.EARTHEN) || has(x, y, Nature.MINERAL)) {
                return Archetype.MAGMA;
            }
            if (has(x, y, Nature.METALLIC)) {
                return Archetype.FORGE;
            }
            if (has(x, y, Nature.VERDANT) || has(x, y, Nature.SWARM) || has(x, y, Nature.AERIAL)) {
                return Archetype.WILDFIRE;
            }
            if (has(x, y, Nature.TOXIC)) {
                return Archetype.VENOM;
            }
            if (has(x, y, Nature.UMBRAL)) {
                return Archetype.WILLOWISP;
            }
            if (has(x, y, Nature.PSIONIC)) {
                return Archetype.PLASMA;
            }
            if (has(x, y, Nature.RADIANT)) {
                return Archetype.RADIANT;
            }
            if (has(x, y, Nature.KINETIC)) {
                return Archetype.FORGE;
            }
            return Archetype.WILDFIRE;
        }
        // HOT partners were handled above, so water+fire never gets here. Water paired with a
        // PLAIN partner reaches the final TIDEPOOL.
        if (has(x, y, Nature.WET)) {
            if (has(x, y, Nature.CHARGED) || has(x, y, Nature.AERIAL)) {
                return Archetype.TEMPEST;
            }
            if (has(x, y, Nature.COLD)) {
                return Archetype.FROSTMIST;
            }
            if (has(x, y, Nature.VERDANT) || has(x, y, Nature.TOXIC)) {
                return Archetype.BOG;
            }
            if (has(x, y, Nature.EARTHEN) || has(x, y, Nature.MINERAL) || has(x, y, Nature.METALLIC)) {
                return Archetype.TIDEPOOL;
            }
            if (has(x, y, Nature.PSIONIC)) {
                return Archetype.PSIONIC;
            }
            if (has(x, y, Nature.RADIANT)) {
                return Archetype.RADIANT;
            }
            if (has(x, y, Nature.KINETIC)) {
                return Archetype.TIDEPOOL;
            }
            return Archetype.TIDEPOOL;
        }
        // A WET partner was claimed by the branch above: water+electric is TEMPEST from there. The
        // closing MAGNETIC covers electric with a PLAIN partner.
        if (has(x, y, Nature.CHARGED)) {
            if (has(x, y, Nature.METALLIC) || has(x, y, Nature.MINERAL) || has(x, y, Nature.EARTHEN)) {
                return Archetype.MAGNETIC;
            }
            if (has(x, y, Nature.COLD) || has(x, y, Nature.AERIAL)) {
                return Archetype.TEMPEST;
            }
            if (has(x, y, Nature.TOXIC)) {
                return Archetype.VENOM;
            }
            if (has(x, y, Nature.KINETIC)) {
                return Archetype.PLASMA;
            }
            if (has(x, y, Nature.PSIONIC)) {
                return Archetype.PSIONIC;
            }
            if (has(x, y, Nature.RADIANT)) {
                return Archetype.RADIANT;
            }
            if (has(x, y, Nature.VERDANT)) {
                return Archetype.TEMPEST;
            }
            return Archetype.MAGNETIC;
        }
        // Partners from earlier branches never reach this point. Ice+poison returns FROSTMIST
        // here, because COLD is tested before TOXIC, and the same goes for ice with a KINETIC or
        // PLAIN partner.
        if (has(x, y, Nature.COLD)) {
            if (has(x, y, Nature.MINERAL) || has(x, y, Nature.METALLIC)) {
                return Archetype.CRYSTALLINE;
            }
            if (has(x, y, Nature.RADIANT) || has(x, y, Nature.EARTHEN)) {
                return Archetype.CRYSTALLINE;
            }
            if (has(x, y, Nature.PSIONIC)) {
                return Archetype.PSIONIC;
            }
            return Archetype.FROSTMIST;
        }
        // From here down, each branch handles only partners whose Natures come later in this
        // chain. For example, poison+ground falls through to VENOM because TOXIC is tested before
        // EARTHEN.
        if (has(x, y, Nature.TOXIC)) {
            if (has(x, y, Nature.VERDANT)) {
                return Archetype.BOG;
            }
            if (has(x, y, Nature.PSIONIC)) {
                return Archetype.PSIONIC;
            }
            if (has(x, y, Nature.RADIANT)) {
                return Archetype.RADIANT;
            }
            return Archetype.VENOM;
        }
        if (has(x, y, Nature.VERDANT)) {
            if (has(x, y, Nature.PSIONIC)) {
                return Archetype.PSIONIC;
            }
            if (has(x, y, Nature.RADIANT)) {
                return Archetype.RADIANT;
            }
            if (has(x, y, Nature.SWARM)) {
                return Archetype.SWARM;
            }
            return Archetype.VERDANT;
        }
        // Grass and poison partners were handled above, so ground+grass never reaches this branch.
        // Ground paired with a METALLIC or PLAIN partner ends at TECTONIC.
        if (has(x, y, Nature.EARTHEN)) {
            if (has(x, y, Nature.AERIAL)) {
                return Archetype.GALE;
            }
            if (has(x, y, Nature.PSIONIC)) {
                return Archetype.PSIONIC;
            }
            if (has(x, y, Nature.SWARM)) {
                return Archetype.SWARM;
            }
            if (has(x, y, Nature.RADIANT)) {
                return Archetype.RADIANT;
            }
            return Archetype.TECTONIC;
        }
        if (has(x, y, Nature.MINERAL)) {
            if (has(x, y, Nature.KINETIC) || has(x, y, Nature.METALLIC)) {
                return Archetype.AEGIS;
            }
            if (has(x, y, Nature.AERIAL)) {
                return Archetype.GALE;
            }
            if (has(x, y, Nature.PSIONIC)) {
                return Archetype.PSIONIC;
            }
            if (has(x, y, Nature.RADIANT)) {
                return Archetype.CRYSTALLINE;
            }
            if (has(x, y, Nature.SWARM)) {
                return Archetype.SWARM;
            }
            return Archetype.TECTONIC;
        }
        // KINETIC with a MINERAL partner was already handled as AEGIS in the branch above. Pairs
        // with an UMBRAL or PLAIN partner fall through to the final AEGIS.
        if (has(x, y, Nature.KINETIC)) {
            if (has(x, y, Nature.METALLIC)) {
                return Archetype.AEGIS;
            }
            if (has(x, y, Nature.PSIONIC)) {
                return Archetype.PSIONIC;
            }
            if (has(x, y, Nature.RADIANT)) {
                return Archetype.RADIANT;
            }
            if (has(x, y, Nature.AERIAL)) {
                return Archetype.GALE;
            }
            if (has(x, y, Nature.SWARM)) {
                return Archetype.SWARM;
            }
            return Archetype.AEGIS;
        }
        // UMBRAL pairs with HOT or PRIMAL were resolved earlier, as WILLOWISP and HAUNT.
        if (has(x, y, Nature.UMBRAL)) {
            if (has(x, y, Nature.RADIANT) || has(x, y, Nature.PSIONIC)) {
                return Archetype.TWILIGHT;
            }
            return Archetype.HAUNT;
        }
        // These single checks cover the remaining partners. For example, bug+flying returns SWARM
        // because SWARM is tested before AERIAL.
        if (has(x, y, Nature.PSIONIC)) {
            return Archetype.PSIONIC;
        }
        if (has(x, y, Nature.SWARM)) {
            return Archetype.SWARM;
        }
        if (has(x, y, Nature.AERIAL)) {
            return Archetype.GALE;
        }
        if (has(x, y, Nature.METALLIC)) {
            if (has(x, y, Nature.RADIANT)) {
                return Archetype.RADIANT;
            }
            return Archetype.FORGE;
        }
        if (has(x, y, Nature.RADIANT)) {
            return Archetype.RADIANT;
        }
        // Reached only when both sides are PLAIN, as with normal paired with an unknown name.
        return Archetype.PURE;
    }

    /**
     * Checks both sides, which is what makes `resolve` ignore argument order.
     */
    private static boolean has(Nature x, Nature y, Nature target) {
        return x == target || y == target;
    }

    /**
     * Returns a new array of {primary, secondary, accent}. Each archetype uses fixed colors,
     * colors blended toward one type's color via `mix`, or both. The switch expression covers
     * every Archetype, so adding one requires a new case here.
     */
    private static int[] palette(Archetype arch, int ca, int cb) {
        return switch (arch) {
            case STEAM -> new int[]{0xFFD8531E, 0xFFEDEDF2, mix(ca, 0xFFFFC24A, 0.5f)};
            case PLASMA -> new int[]{0xFFBFA6FF, 0xFFF2F6FF, mix(cb, 0xFF7EC8FF, 0.5f)};
            case MAGMA -> new int[]{0xFFCB3610, 0xFF3A2016, mix(ca, 0xFFFF7A1E, 0.5f)};
            case WILDFIRE -> new int[]{0xFFE8541C, mix(cb, 0xFF8FC24A, 0.5f), 0xFFFFD24E};
            // Both type colors appear here: the first is blended into primary and the second into
            // secondary, each halfway toward a fixed tint.
            case THERMAL -> new int[]{mix(ca, 0xFFF07A2A, 0.5f), mix(cb, 0xFF9FE8F0, 0.5f), 0xFFFFFFFF};
            case WILLOWISP -> new int[]{0xFF6FE0C8, 0xFF184038, mix(ca, 0xFFBFFFF0, 0.4f)};
            case FORGE -> new int[]{0xFFFF8A2A, mix(cb, 0xFFC8CDE0, 0.5f), 0xFFFFE6A0};
            case TEMPEST -> new int[]{mix(ca, 0xFF4A78E2, 0.5f), 0xFFEDF2FF, mix(cb, 0xFFFFF04A, 0.4f)};
            case FROSTMIST -> new int[]{mix(ca, 0xFFBFE6F2, 0.5f), 0xFFEFFBFF, mix(cb, 0xFF9FD8E8, 0.5f)};
            case BOG -> new int[]{mix(ca, 0xFF4C6B34, 0.5f), 0xFF8FB24A, mix(cb, 0xFFB25AC0, 0.4f)};
            case TIDEPOOL -> new int[]{mix(ca, 0xFF3E7EA8, 0.5f), mix(cb, 0xFF9FC8B0, 0.5f), 0xFFDDEFF2};
            case VERDANT -> new int[]{mix(ca, 0xFF5FB03A, 0.5f), mix(cb, 0xFF9FD86A, 0.5f), 0xFFEFFFC0};
            case CRYSTALLINE -> new int[]{mix(ca, 0xFFAFE0EE, 0.5f), mix(cb, 0xFFDCE8F2, 0.5f), 0xFFFFFFFF};
            case MAGNETIC -> new int[]{mix(cb, 0xFFC8CDE0, 0.5f), 0xFFFFF04A, mix(ca, 0xFF9FB0FF, 0.5f)};
            case VENOM -> new int[]{mix(ca, 0xFF9A38C0, 0.5f), 0xFFB6F03A, mix(cb, 0xFFD86AE8, 0.4f)};
            case HAUNT -> new int[]{mix(ca, 0xFF6A4C9A, 0.5f), 0xFFCFC0E8, mix(cb, 0xFF9F7ED0, 0.5f)};
            // The 0.55 weight pulls primary slightly further toward the fixed violet than the 0.5
            // blends used in most slots.
            case PRIMAL -> new int[]{mix(cb, 0xFF7038F8, 0.55f), mix(ca, 0xFFC0A0FF, 0.5f), 0xFFFFE6C0};
            case TWILIGHT -> new int[]{mix(ca, 0xFF4A2A6A, 0.5f), mix(cb, 0xFFF0C0E0, 0.5f), 0xFFFFF0FF};
            case PSIONIC -> new int[]{mix(ca, 0xFFF05898, 0.5f), mix(cb, 0xFFC090F0, 0.5f), 0xFFFFF0FA};
            case TECTONIC -> new int[]{mix(ca, 0xFF9A7A48, 0.5f), mix(cb, 0xFFC8B078, 0.5f), 0xFFEAD8A8};
            case SWARM -> new int[]{mix(ca, 0xFFA8B820, 0.5f), mix(cb, 0xFFC8D84A, 0.5f), 0xFFF0FFA0};
            case GALE -> new int[]{mix(ca, 0xFFBFD8F0, 0.5f), mix(cb, 0xFFEFF6FF, 0.5f), 0xFFFFFFFF};
            case AEGIS -> new int[]{mix(ca, 0xFFB0A038, 0.5f), mix(cb, 0xFFC8CDE0, 0.5f), 0xFFFFE6A0};
            case RADIANT -> new int[]{mix(ca, 0xFFFFC0E0, 0.5f), mix(cb, 0xFFFFF0C0, 0.5f), 0xFFFFFFFF};
            // The single-type and no-match case keeps the unblended colors and uses their midpoint
            // as the accent. For a same-name pair, ca equals cb, so all three slots hold the same
            // color.
            case PURE -> new int[]{ca, cb, mix(ca, cb, 0.5f)};
        };
    }

    /**
     * Linearly interpolates each RGB channel separately: t=0 gives `from`, and t=1 gives `to`.
     * Keeping t within 0..1 keeps each channel within 0..255. Input alpha is ignored and the
     * result is always opaque. For example, mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0 + 255*0.5 =
     * 127.5 per channel, which rounds to 128, yielding 0xFF808080.
     */
    public static int mix(int from, int to, float t) {
        int ar = (from >> 16) & 0xFF, ag = (from >> 8) & 0xFF, ab = from & 0xFF;
        int br = (to >> 16) & 0xFF, bg = (to >> 8) & 0xFF, bb = to & 0xFF;
        int r = Math.round(ar + (br - ar) * t);
        int g = Math.round(ag + (bg - ag) * t);
        int b = Math.round(ab + (bb - ab) * t);
        // Each channel is shifted back into place under a forced 0xFF alpha.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

}
