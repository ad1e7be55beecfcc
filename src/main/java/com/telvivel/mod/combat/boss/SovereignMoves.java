/*
 * Turns an animation id of the form sovereign.<type>.<move> into one of eight integer move codes
 * through a single stateless static lookup. The id is lowercased, cut at any '#', stripped of one
 * trailing "_land", and split on dots. The second and third segments then choose a code through a
 * switch on the type nested around a switch on the move name. Anything it cannot place comes back
 * as IDLE, so the method never throws on an odd id and never returns a code outside 0 to 7.
 */
package com.telvivel.mod.combat.boss;

import java.util.Locale;

/**
 * Reads the move number a {@code sovereign.<type>.<move>} animation stands for,
 * straight from its name.
 */
public final class SovereignMoves {
    /**
     * IDLE is both the resting move and the fallback for null, malformed or unknown ids, so a
     * caller cannot tell a real idle from an unrecognised name.
     */
    public static final int IDLE = 0;
    /**
     * Codes are shared across types, so differently named moves collapse onto one number: fire
     * "eruption", rock "avalanche" and steel "verdict" all give SLAM (1).
     */
    public static final int SLAM = 1;
    public static final int RAISE = 2;
    public static final int SWEEP = 3;
    public static final int LUNGE = 4;
    public static final int ROAR = 5;
    public static final int CHANNEL = 6;
    /**
     * Not every type uses every code; normal has no RAISE, fire and grass have no ROAR, rock has
     * no LUNGE, flying has no SLAM and dragon has no CHANNEL.
     */
    public static final int GUARD = 7;

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private SovereignMoves() {
    }

    /**
     * {@code sovereign.<type>.<move>} -> the move number above. Anything that is
     * not a move returns {@link #IDLE}.
     */
    public static int moveFor(String animId) {
        // A null id returns early, before toLowerCase would throw.
        if (animId == null) {
            return IDLE;
        }

        // Locale.ROOT keeps lowercasing the same under any default locale, so
        // "Sovereign.Fire.Eruption" matches the lowercase case labels everywhere.
        String id = animId.toLowerCase(Locale.ROOT);
        //  Everything from '#' on is not part of the move name.
        int colon = id.indexOf('#');
        // indexOf gives -1 when there is no '#', which leaves the id whole;
        // "sovereign.fire.eruption#2" becomes "sovereign.fire.eruption".
        if (colon >= 0) {
            id = id.substring(0, colon);
        }

        //  A "_land" animation belongs to the same move as its wind-up.
        if (id.endsWith("_land")) {
            // The suffix is removed after the '#' cut, so "sovereign.rock.avalanche_land#1" still
            // reduces to "sovereign.rock.avalanche". Only one suffix is removed: "x_land_land"
            // keeps one "_land" and later falls through to IDLE.
            id = id.substring(0, id.length() - "_land".length());
        }

        // The dot is escaped because split takes a regex and a bare "." would match every
        // character. Segments past the third are ignored, so "sovereign.fire.eruption.extra" still
        // gives SLAM.
        String[] parts = id.split("\\.");
        // This check must come before parts[1] and parts[2] are read, or an id such as
        // "sovereign.fire" would index past the array.
        if (parts.length < 3 || !parts[0].equals("sovereign")) {
            return IDLE;
        }

        // Trace: "Sovereign.Grass.VineHaul_land" lowercases to "sovereign.grass.vinehaul_land",
        // loses the suffix, splits into sovereign, grass and vinehaul, and returns LUNGE (4).
        return switch (parts[1]) {
            // Case labels must stay lowercase, since the id was lowercased above and a capitalised
            // label could never match. Each inner default catches an unknown move under a known
            // type.
            case "normal" -> switch (parts[2]) {
                case "gorehook" -> SLAM;
                case "trample" -> SWEEP;
                case "wildheart" -> CHANNEL;
                case "bellow" -> ROAR;
                case "stampede" -> LUNGE;
                case "guardherd" -> GUARD;
                default -> IDLE;
            };

            case "fire" -> switch (parts[2]) {
                case "eruption" -> SLAM;
                case "meteorrain" -> RAISE;
                case "magmawave" -> SWEEP;
                case "cinderrush" -> LUNGE;
                case "forgeguard" -> GUARD;
                case "resurgence" -> CHANNEL;
                default -> IDLE;
            };

            case "grass" -> switch (parts[2]) {
                case "rootlash" -> SWEEP;
                case "thorncage" -> SLAM;
                case "vinehaul" -> LUNGE;
                case "seedvolley" -> RAISE;
                case "siphonbloom" -> CHANNEL;
                case "barkshell" -> GUARD;
                default -> IDLE;
            };

            case "rock" -> switch (parts[2]) {
                case "avalanche" -> SLAM;
                case "boulderhurl" -> RAISE;
                case "landslide" -> SWEEP;
                case "stoneskin" -> GUARD;
                case "spirefield" -> CHANNEL;
                case "mountainroar" -> ROAR;
                default -> IDLE;
            };

            case "ground" -> switch (parts[2]) {
                case "fissure" -> SLAM;
                case "quakestomp" -> SWEEP;
                case "sandblast" -> ROAR;
                case "burrowambush" -> LUNGE;
                case "dustveil" -> GUARD;
                case "tectonicgrip" -> CHANNEL;
                default -> IDLE;
            };

            case "water" -> switch (parts[2]) {
                case "depthsurge" -> SLAM;
                case "crushwave" -> SWEEP;
                case "drownedgrip" -> RAISE;
                case "tidalrush" -> LUNGE;
                case "brinemist" -> GUARD;
                case "riptide" -> CHANNEL;
                default -> IDLE;
            };

            case "steel" -> switch (parts[2]) {
                case "verdict" -> SLAM;
                case "gavelshock" -> SWEEP;
                case "tribunal" -> RAISE;
                case "sentence" -> LUNGE;
                case "shieldwall" -> GUARD;
                case "magnetgrip" -> CHANNEL;
                default -> IDLE;
            };

            case "fighting" -> switch (parts[2]) {
                case "quadbreaker" -> SLAM;
                case "sweepingfists" -> SWEEP;
                case "kiai" -> ROAR;
                case "flurryrush" -> LUNGE;
                case "ironstance" -> GUARD;
                case "risingfury" -> CHANNEL;
                default -> IDLE;
            };

            case "electric" -> switch (parts[2]) {
                case "stormlash" -> SWEEP;
                case "ionfield" -> SLAM;
                case "thundercall" -> RAISE;
                case "railburst" -> LUNGE;
                case "staticveil" -> GUARD;
                case "overcharge" -> CHANNEL;
                default -> IDLE;
            };

            case "flying" -> switch (parts[2]) {
                case "wingscythe" -> SWEEP;
                case "divebomb" -> LUNGE;
                case "skyshriek" -> ROAR;
                case "tempestcall" -> RAISE;
                case "galewall" -> GUARD;
                case "cyclonecage" -> CHANNEL;
                default -> IDLE;
            };

            case "dragon" -> switch (parts[2]) {
                case "tailquake" -> SLAM;
                case "wyrmbreath" -> SWEEP;
                case "skyfall" -> RAISE;
                case "dragonsnatch" -> LUNGE;
                case "doomroar" -> ROAR;
                case "ancientscale" -> GUARD;
                default -> IDLE;
            };

            case "bug" -> switch (parts[2]) {
                case "cocoonsnare" -> SLAM;
                case "acidspray" -> SWEEP;
                case "broodcall" -> RAISE;
                case "skitterlunge" -> LUNGE;
                case "chitinshell" -> GUARD;
                case "swarmfeast" -> CHANNEL;
                default -> IDLE;
            };

            case "psychic" -> switch (parts[2]) {
                case "mindspike" -> SLAM;
                case "psywave" -> SWEEP;
                case "gravitywell" -> CHANNEL;
                case "dronesurge" -> LUNGE;
                case "nullfield" -> GUARD;
                case "thoughtsteal" -> RAISE;
                default -> IDLE;
            };

            case "poison" -> switch (parts[2]) {
                case "blightpool" -> SLAM;
                case "plaguebreath" -> SWEEP;
                case "leechrot" -> CHANNEL;
                case "venomlash" -> LUNGE;
                case "pandemicwail" -> ROAR;
                case "miasmashroud" -> GUARD;
                default -> IDLE;
            };

            case "ice" -> switch (parts[2]) {
                case "glacialtomb" -> SLAM;
                case "wintersedict" -> RAISE;
                case "coldsnap" -> ROAR;
                case "hoarfrostmarch" -> LUNGE;
                case "mirrorshell" -> GUARD;
                case "permafrost" -> CHANNEL;
                default -> IDLE;
            };

            case "ghost" -> switch (parts[2]) {
                case "soulflay" -> SLAM;
                case "hauntwave" -> SWEEP;
                case "gravecall" -> ROAR;
                case "spectralgrasp" -> LUNGE;
                case "crownveil" -> GUARD;
                case "dreadmarch" -> CHANNEL;
                default -> IDLE;
            };

            case "dark" -> switch (parts[2]) {
                case "executionersmark" -> SLAM;
                case "crossslash" -> SWEEP;
                case "terrorwail" -> ROAR;
                case "shadowstep" -> LUNGE;
                case "duskveil" -> GUARD;
                case "nightfall" -> CHANNEL;
                default -> IDLE;
            };

            case "fairy" -> switch (parts[2]) {
                case "radiantdecree" -> SLAM;
                case "charmweave" -> SWEEP;
                case "starfall" -> RAISE;
                case "pixieburst" -> LUNGE;
                case "dreamdust" -> CHANNEL;
                case "gossamershield" -> GUARD;
                default -> IDLE;
            };
            // An unknown type returns IDLE without looking at the move segment.
            default -> IDLE;
        };
    }
}
