/*
 * Static lookup from a lowercase type id to a bundle of flavor text, with one generic bundle for
 * anything unmatched. Every entry is built once, when the class loads, into an immutable map, and
 * get is the only read path. get normalises the id and returns either a stored entry or the shared
 * fallback. Adding a type means adding one map entry under a lowercase key.
 */
package com.telvivel.mod.combat.ui;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Flavor text for each combat type: role, tagline, body paragraphs, tags and a signature line.
 * Unknown or null type ids fall back to a generic entry.
 */
public final class TypeLore {

    /**
     * Immutable carrier for one type's text: a short role title, a one-line tagline, body
     * paragraphs, display tags and a signature line. A record does not copy its components, so the
     * lists stay exactly as passed in; every instance in this class passes List.of lists, which
     * reject modification. Each stored entry has two body paragraphs and three tags, while the
     * fallback has one of each, so callers laying out the body or tags should not assume a fixed
     * count.
     */
    public record Lore(String role, String tagline, List<String> body, List<String> tags, String signature) {}

    /**
     * Shared instance returned for null ids and for any id without a map entry, including
     * "arena_champ", which TypeColors gives a color but this table has no text for. The same
     * object comes back every time, so all unmatched ids yield identical references.
     */
    private static final Lore FALLBACK = new Lore(
            "Trainer",
            "A balanced path.",
            List.of("Every type reshapes how you fight. Invest, adapt, and make it your own."),
            List.of("VERSATILE"),
            "Signature: the tree you build."
    );

    /**
     * Map.ofEntries builds an unmodifiable map that rejects null keys and values and throws
     * IllegalArgumentException on a duplicate key. A repeated type id would therefore make class
     * initialisation fail, and with it every later use of TypeLore, rather than silently
     * overwriting an entry. Keys must be lowercase because get lowercases its argument before the
     * lookup, so a key containing capitals could never match. The map holds eighteen entries and
     * its iteration order is unspecified, so nothing should rely on the order written here.
     */
    private static final Map<String, Lore> LORE = Map.ofEntries(
            Map.entry("fire", new Lore(
                    "The Pyroclast",
                    "Set the enemy alight, then make the fire answer.",
                    List.of(
                            "You do not simply deal damage — you plant it. Every strike sinks Burn stacks that smoulder and tick, turning the battlefield into a slow-building furnace only you can read.",
                            "Then you DETONATE. Your finishers consume every stack you've laid, converting patience into an eruption. The longer a foe burns, the more catastrophic their end — the aggressor who is always one ignition away from a kill."
                    ),
                    List.of("BURST", "AGGRESSION", "DAMAGE-OVER-TIME"),
                    "Signature — Burn: stack the fire, then detonate it for explosive payoff.")),

            Map.entry("water", new Lore(
                    "The Tidecaller",
                    "Command the current — nothing stands where you don't allow.",
                    List.of(
                            "Water is control made fluid. You Soak your enemies, and every soaked target takes more from every blow — a debuff that quietly amplifies your entire kit the longer a fight drags.",
                            "You bend the flow of the fight itself, shoving foes off their footing or dragging the whole pack into a crushing whirlpool. A patient bruiser who wins by making the enemy fight on your terms, in your current."
                    ),
                    List.of("CONTROL", "AMPLIFY", "BRUISER"),
                    "Signature — Soak: mark foes to amplify all damage, and steer the tide.")),

            Map.entry("grass", new Lore(
                    "The Cultivator",
                    "Sow the seeds of ruin — and drink the harvest.",
                    List.of(
                            "Grass is the long game made lethal. You plant Seeds that root and drain, siphoning your enemies' vitality back into your own while they wither in place.",
                            "When the field is sown thick, you BLOOM — bursting every seed at once for a devastating reap and a flood of healing. The premier sustain path: outlast, out-heal, and overgrow anything that stands against you."
                    ),
                    List.of("SUSTAIN", "ATTRITION", "HEALER"),
                    "Signature — Seeds: root and leech, then bloom the harvest for a burst.")),

            Map.entry("electric", new Lore(
                    "The Stormcaller",
                    "One strike is never one strike.",
                    List.of(
                            "Electric is tempo and reach. You Charge your targets and every blow FORKS — arcing off the struck foe into everything around them, jolting the whole cluster stiff in a single cast.",
                            "Charged enemies feed your heaviest hits, and your storm only grows as the mob tightens. A high-speed chain-caster who turns a crowd into a conductor and lights the entire circuit at once."
                    ),
                    List.of("CHAIN", "TEMPO", "AoE"),
                    "Signature — Charge: mark and arc, forking lightning across the pack.")),

            Map.entry("ice", new Lore(
                    "The Cryomancer",
                    "First they slow. Then they freeze. Then they shatter.",
                    List.of(
                            "Ice is a lockdown built in stages. You layer Chill on your prey, dragging them to a crawl until — at the threshold — they FREEZE solid, helpless and brittle.",
                            "And the frozen shatter. Your blows land for crushing bonus damage against a brittle target, turning a patient freeze into a single devastating break. Control that ends not with a whimper, but with a killing crack."
                    ),
                    List.of("LOCKDOWN", "CONTROL", "BURST-FINISH"),
                    "Signature — Chill → Freeze → Shatter: lock them down, then break them.")),

            Map.entry("fighting", new Lore(
                    "The Champion",
                    "Press the attack. Never let them breathe.",
                    List.of(
                            "Fighting is pure, honest force refined into relentlessness. No gimmicks, no stacks to babysit — just the hardest sustained blows in the game and a stagger that keeps foes reeling.",
                            "And you snowball. Every exchange builds your Momentum — surging strength and speed the longer you stay on the offensive. The duelist who wins by simply never stopping, each hit setting up the next."
                    ),
                    List.of("BRAWLER", "MOMENTUM", "DUELIST"),
                    "Signature — Momentum: raw impact and stagger that snowball as you press.")),

            Map.entry("poison", new Lore(
                    "The Plaguebearer",
                    "Death you can't outrun, only delay.",
                    List.of(
                            "Poison is inevitability. Your bites are the softest opening in the game — but every one injects Venom that ticks relentlessly and, when its host dies, LEAPS to the next living enemy. The plague never truly ends.",
                            "Stack it deep and the wound FESTERS, amplifying your strikes; pop it for a contagion spike. An attrition master who doesn't out-damage the enemy so much as out-live them, one spreading dose at a time."
                    ),
                    List.of("ATTRITION", "CONTAGION", "DAMAGE-OVER-TIME"),
                    "Signature — Venom: a spreading poison that festers and never dies.")),

            Map.entry("ground", new Lore(
                    "The Earthshaper",
                    "The ground itself holds them down for you.",
                    List.of(
                            "Ground is dominion over the field. Every quake roots your enemies in place, and what is already pinned takes a CRUSHING bonus — the earth grips them while you bring the mountain down.",
                            "You slam fliers out of the sky and shackle whole packs to the dirt, then grind them where they stand. A zone-control bruiser who decides where the fight happens — and makes sure no one leaves."
                    ),
                    List.of("ZONE-CONTROL", "BRUISER", "ANTI-MOBILITY"),
                    "Signature — Quake & Root: pin the enemy, then crush what can't move.")),

            Map.entry("flying", new Lore(
                    "The Skydancer",
                    "Own the air, and the ground is just where they land.",
                    List.of(
                            "Flying is the art of never being where the counter-attack expects. You launch enemies skyward — marking them Aloft — and everything Aloft takes a heavy JUGGLE bonus while they hang, helpless, in the air.",
                            "You reposition at will, buffet the field with gusts, and keep a target airborne and bleeding under sustained pressure. A hit-and-run skirmisher who controls the fight from above and never stops moving."
                    ),
                    List.of("SKIRMISHER", "MOBILITY", "JUGGLE"),
                    "Signature — Aloft: launch and juggle — airborne foes take bonus damage.")),

            Map.entry("psychic", new Lore(
                    "The Mentalist",
                    "Unmake the mind, then break what remains.",
                    List.of(
                            "Psychic is control at the highest order. Your power frays the enemy's mind with Confusion, and against a mind already unravelling your strikes DOMINATE for punishing bonus damage.",
                            "You bend space itself — collapsing scattered foes into a single telekinetic singularity so the whole cluster can be dominated at once. A caster who wins the fight before it's fought, then executes the controlled."
                    ),
                    List.of("CONTROL", "CASTER", "EXECUTE"),
                    "Signature — Confusion: unravel minds, then dominate the broken.")),

            Map.entry("bug", new Lore(
                    "The Broodlord",
                    "One becomes many. Many become endless.",
                    List.of(
                            "Bug is the snowball made flesh. You infest your enemies with a Swarm that gnaws them down and, on their death, MIGRATES to the nearest victim — a plague of vermin that only grows as the fight goes on.",
                            "Then you DEVOUR — consuming the swarm for a feast that heals you and feeds your hive, and the larger your brood the deadlier your bite. A relentless skirmisher who turns a long fight into an unstoppable avalanche of hunger."
                    ),
                    List.of("SWARM", "SNOWBALL", "SUSTAIN"),
                    "Signature — Swarm: infest, spread on death, then devour the brood.")),

            Map.entry("rock", new Lore(
                    "The Bulwark",
                    "An immovable wall — that fires back like a cannon.",
                    List.of(
                            "Rock is the trade at the heart of every fortress: armor and artillery are the same resource. You quarry Plates that harden you into a wall, stacking real defense with every blow you land or take.",
                            "Then you CRUMBLE them — spending the whole hoard at once for a boulder-blow scaled by everything you'd banked, all while shredding the enemy's guard. Turtle up, weather the storm, and answer with an avalanche."
                    ),
                    List.of("TANK", "ARTILLERY", "ARMOR-SHRED"),
                    "Signature — Plates: fortify into armor, then crumble it for a burst.")),

            Map.entry("ghost", new Lore(
                    "The Revenant",
                    "Fear is a weapon, and you are its master.",
                    List.of(
                            "Ghost is dread made manifest. Every touch piles fear onto your prey and, at the threshold, TERRIFIES them — sending them fleeing, slowed and weakened, while your haunt bites far harder into the frightened.",
                            "You phase between strikes, slipping out of sight and reappearing atop your quarry, routing its aggression and reaping the terrified. An elusive fear-assassin who is never quite where the blade falls."
                    ),
                    List.of("FEAR", "ASSASSIN", "EVASION"),
                    "Signature — Dread → Terror: build fear, then execute the terrified.")),

            Map.entry("dragon", new Lore(
                    "The Sovereign",
                    "The wounded do not escape an apex predator.",
                    List.of(
                            "Dragon is old blood and rising fury. The hardest sustained hitter of all, your blows REND ever deeper the more wounded your prey becomes — scaling toward an outright execution as they falter.",
                            "And every clash stokes your Ascendant rage, your strength swelling the longer the battle rages. A scaling duelist who starts strong and ends unstoppable, annihilating anything that dares show weakness."
                    ),
                    List.of("DUELIST", "EXECUTE", "SCALING"),
                    "Signature — Rend & Ascend: hit the wounded harder as your fury rises.")),

            Map.entry("dark", new Lore(
                    "The Reaper",
                    "Mark them for death, then collect.",
                    List.of(
                            "Dark is the executioner's craft. Every strike brands your foe with Doom, and each mark amplifies your damage against them — a sentence that grows heavier the longer they're stalked.",
                            "At the threshold they are CONDEMNED, struck for double, and Doom leaps from the fallen to the next marked soul. Softer up front than the great bruisers, but no type deletes a marked target so surely — mark, amplify, execute."
                    ),
                    List.of("EXECUTE", "ASSASSIN", "DAMAGE-AMP"),
                    "Signature — Doom: mark and amplify, then condemn for the kill.")),

            Map.entry("steel", new Lore(
                    "The Vanguard",
                    "The heavier the armor, the harder the blow.",
                    List.of(
                            "Steel is the juggernaut's paradox: your defense is your offense. You accrue plating with every exchange, and your strikes scale directly with how armored you are — the more you can take, the more you dish out.",
                            "You never spend that armor away; you simply grow into an immovable, ever-harder-hitting wall, shredding enemy guards and punishing anyone who dares strike your hull. The bruiser who wins by refusing to break."
                    ),
                    List.of("JUGGERNAUT", "TANK", "ARMOR-SHRED"),
                    "Signature — Plating: armor that defends AND drives every blow.")),

            Map.entry("fairy", new Lore(
                    "The Enchanter",
                    "Defang the enemy, then outlast them in comfort.",
                    List.of(
                            "Fairy is glamour and grace turned lethal. Your touch lays Charm, and at the threshold BEGUILES — leaving your prey slowed, weakened and all but harmless while the charmed take extra from every hit.",
                            "And you are the finest healer beside Grass, pouring restoration and wards across yourself and your team. A disarming support who wins not by out-hitting the enemy, but by rendering them powerless and simply not losing."
                    ),
                    List.of("SUPPORT", "DISARM", "HEALER"),
                    "Signature — Charm → Beguile: pacify the enemy, mend your own.")),

            Map.entry("normal", new Lore(
                    "The Adept",
                    "No element. No gimmick. Just mastery.",
                    List.of(
                            "Normal is pure technique. Where others lean on a signature element, you lean on precision — every strike builds Focus, a combo you wind tighter with each clean blow, and you exploit the very openings your hits create.",
                            "Then you spend it: unleashing the whole combo in one perfectly-timed precision finisher. Versatile, self-sufficient, and endlessly adaptable — and you rally your team while you do it. The all-rounder who is a master of the fundamentals."
                    ),
                    List.of("ALL-ROUNDER", "COMBO", "PRECISION"),
                    "Signature — Focus: build a combo, then spend it on a precision strike."))
    );

    /**
     * Private constructor, because the class only holds the static table and get.
     */
    private TypeLore() {}

    /**
     * Returns the lore for a type id, matching without regard to case. It never returns null,
     * because every path ends in a stored entry or FALLBACK.
     */
    public static Lore get(String typeId) {
        return LORE.getOrDefault(typeId == null ? "" : typeId.toLowerCase(Locale.ROOT), FALLBACK);
    }
}
