/*
 * Holds fixed explainer text for each elemental type and returns it by string id. There is one
 * guide for the trainer's own kit and one for the companion creature. Both tables are filled once
 * in the static initializer and only read afterwards, because no method adds or removes entries.
 * trainer looks its id up directly, while pokemon first strips one trailing "_mon", so a tree id
 * and a plain type id reach the same entry. An unknown or null id yields null rather than an
 * error, so callers must check the result before rendering it.
 */
package com.telvivel.mod.combat.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mechanics explainers: how each type's trainer kit fights, and how each companion Pokémon
 * fights. Pure data — looked up by type/tree id.
 */
public final class TypeMechanics {

    /** Title + body lines for one explainer. */
    public record Guide(String title, List<String> lines) {}

    /**
     * Trainer guides keyed by lowercase type id. Lookups are exact and case-sensitive, so "Fire"
     * finds nothing. The map is written only during class initialization, which the JVM finishes
     * before trainer() can run, so any reader sees all 18 entries.
     */
    private static final Map<String, Guide> TRAINER = new HashMap<>();
    /**
     * Companion guides keyed by the same 18 lowercase type ids as TRAINER. A new type needs a put
     * in both maps, or one of the two lookups returns null for it. Keys never carry the "_mon"
     * suffix, because pokemon() removes it before reading.
     */
    private static final Map<String, Guide> POKEMON = new HashMap<>();

    static {
        // Every trainer guide has exactly five lines, and the last one opens with the "§a▶ HOW TO
        // PLAY" marker. The § sequences stay inside the strings, and nothing in this class strips
        // or interprets them. List.of makes each line list unmodifiable and rejects null elements.
        // A stray null line would therefore throw during class initialization, and after that the
        // class could no longer be used at all.
        TRAINER.put("fire", new Guide("HOW FIRE FIGHTS — BURN", List.of(
                "§6BURN §7— a fire stack on enemies (base cap 5). Burning targets tick damage every second, and nearly every Fire ability applies more.",
                "§eSearing Focus §7makes ALL your Fire damage hit harder against burning targets — keep everything lit.",
                "§cDETONATE §7— Pyre Chain and Supernova Seed CONSUME every Burn on the victim for a burst that grows per stack. Solar Flare's nova adds damage per stack, then re-ignites.",
                "§bSUSTAIN §7— Kindled Spirit lengthens Burns, Stoked Flames raises the cap, Eternal Pyre adds +1 Burn to everything you apply.",
                "§a▶ HOW TO PLAY: §7spread Burn fast, then choose — detonate a fat stack for burst, or keep the whole pack lit and let the fire do the killing.")));

        // Figures such as the Soak cap of 6 and the ×1.5 Riptide factor are plain text. No code in
        // this class parses or checks them, so they change only when the string itself is edited.
        TRAINER.put("water", new Guide("HOW WATER FIGHTS — THE TIDE", List.of(
                "§9SOAK §7— a water stack on enemies (cap 6). Soak-reading hits (Riptide Crash, Maelstrom, Geyser, Tsunami) gain damage per stack; §fPressure Burst §9CONSUMES §7all Soak for a spike.",
                "§bFLOW / EBB §7— every Water ability is one of two kinds: FLOW (movement, pulls, wards) or EBB (damage). The kind is named in its tooltip.",
                "§dRIPTIDE §7— cast a DIFFERENT kind than your last cast (inside the Flow State window) and that cast is empowered ×1.5 and Soaks deeper. Repeating a kind wastes the tide.",
                "§5King Tide §7makes every cast count as Riptide while it lasts.",
                "§a▶ HOW TO PLAY: §7alternate FLOW → EBB → FLOW…, soak the pack as you weave, then crush them with Pressure Burst or Tsunami.")));

        // Reached as trainer("electric"). Like every trainer title, it follows the "HOW <TYPE>
        // FIGHTS — <MECHANIC>" pattern, with the type in capitals even though the key stays
        // lowercase.
        TRAINER.put("electric", new Guide("HOW ELECTRIC FIGHTS — OVERCHARGE", List.of(
                "§eCHARGE §7— builds on a target when you hit it with a DIFFERENT Electric ability than the one that last tagged it. Spamming one ability builds nothing.",
                "§6DISCHARGE §7— at 3 Charge the target erupts on its own: bonus damage plus an arc that chains to nearby enemies.",
                "§bSPENDERS §7— Gigavolt Lance and EMP Detonation consume Charge for heavy bonus damage per stack; Chain Reaction force-Discharges every charged enemy at once.",
                "§5Storm Lord §7makes every hit count as rotation — Discharges cascade freely while it lasts.",
                "§a▶ HOW TO PLAY: §7cycle your abilities in a loop — never the same one twice in a row — and the field detonates around you.")));

        // HashMap.put keeps the last value written for a key, so a second put under "grass" would
        // silently replace this guide. In both maps, each type id is put exactly once.
        TRAINER.put("grass", new Guide("HOW GRASS FIGHTS — ROOTED GROWTH", List.of(
                "§2SEEDS §7— planted on enemies by most Grass abilities. Seeds GESTATE: the longer they live (up to ~10s), the bigger their payoff — up to ×3.",
                "§aBLOOM §7— Bloom and World Tree CONSUME Seeds for damage scaled by how long they grew. §fPhotosynthesis §7heals you for a share of every bloom.",
                "§eNO-SPEND READS §7— Sap Leech and Strangling Roots deal bonus damage per Seed WITHOUT harvesting, so the garden keeps growing.",
                "§5Gaia Communion §7auto-blooms Seeds the moment they ripen; Overgrowth ages the whole field instantly.",
                "§a▶ HOW TO PLAY: §7plant early, root them in place, and harvest late — patience is damage.")));

        // The Brittle threshold of 5 Chill and the doubled Glacial Spike damage are prose only.
        // The guide stores just the title and these five strings.
        TRAINER.put("ice", new Guide("HOW ICE FIGHTS — BRITTLE", List.of(
                "§bCHILL §7— an ice stack that SLOWS instead of damaging. Nearly every Ice ability applies it, and it stacks deep.",
                "§3BRITTLE §7— at 5 Chill (fewer with Winter's Grasp) the target flash-freezes solid: hard-slowed and primed.",
                "§fSHATTER §7— the NEXT hit on a Brittle target from ANY source deals heavy bonus damage and refunds your cooldowns. Glacial Spike and Ice Lance hit DOUBLE against the Brittle.",
                "§5Cryoclasm / Fimbulwinter §7freeze and shatter whole packs at once; Eternal Winter deepens every Chill.",
                "§a▶ HOW TO PLAY: §7chill relentlessly until they freeze, then land your biggest hit on the statue.")));

        // Fighting is one of the entries whose stack builds on the player rather than on enemies.
        // That difference exists only in the wording, because every Guide has the same shape.
        TRAINER.put("fighting", new Guide("HOW FIGHTING FIGHTS — MOMENTUM", List.of(
                "§6COMBO §7— builds on YOU: consecutive DIFFERENT strikes inside the rhythm window chain +1 each. Repeating the same strike stalls the chain.",
                "§cBREAKS §7— taking a hit SHATTERS your Combo. Iron Guard and Counter Stance absorb blows without breaking it; Unbreakable shrugs one hit periodically.",
                "§eRelentless §7adds damage to everything you do per Combo held.",
                "§fFINISHERS §7— Haymaker, Rising Dragon and Final Bell SPEND the whole chain for one massive scaling blow. §5Eye of the Storm §7makes the chain unbreakable.",
                "§a▶ HOW TO PLAY: §7weave different strikes, guard the chain with your defensives, then cash the whole thing into a finisher.")));

        // The Contagion figure of 70% and the threshold of 4+ Venom appear again in the companion
        // poison guide below. Keep both texts in step if the numbers are edited.
        TRAINER.put("poison", new Guide("HOW POISON FIGHTS — CONTAGION", List.of(
                "§2VENOM §7— a poison stack that ticks damage over time (cap 10). Most Poison abilities apply it.",
                "§aCONTAGION §7— when a venomed enemy DIES, its stacks JUMP to nearby untouched enemies at 70% strength. The plague spreads itself.",
                "§5Festering Wounds §7— targets holding 4+ Venom take extra damage from ALL your abilities.",
                "§cSPEND OR DEEPEN §7— Toxic Burst consumes Venom for a spike; Necrosis and Plaguestorm pile it deeper without spending.",
                "§a▶ HOW TO PLAY: §7seed the whole pack, kill the weakest first, and let every death carry your poison onward.")));

        // The count of "about 4" faultlines is descriptive text only. Nothing in this table limits
        // or counts anything.
        TRAINER.put("ground", new Guide("HOW GROUND FIGHTS — TREMOR", List.of(
                "§6FAULTLINES §7— your abilities CARVE zones into the battlefield (about 4 at once — the oldest collapses). Enemies standing on one take amplified Ground damage.",
                "§eAftershocks §7makes every faultline pulse damage on its own while it lasts.",
                "§cRESONANCE §7— Resonance Slam erupts EVERY faultline at once; Cataclysm carves fresh ones under every foe as it hammers them.",
                "§bHOLD THE LINE §7— Tremor Field, Bastion and Unshakable anchor you with resistance and absorption on your own ground.",
                "§a▶ HOW TO PLAY: §7carve a web of faultlines, herd enemies onto it, then resonate the whole field at once.")));

        // The Skyhunter bonus named here is echoed by the companion flying guide, which refers
        // back to it. Renaming it in one string leaves the other string out of step.
        TRAINER.put("flying", new Guide("HOW FLYING FIGHTS — THE GALE", List.of(
                "§bALOFT §7— enemies you launch are briefly Aloft. Your hits on Aloft targets deal heavily increased damage (Skyhunter).",
                "§fAIRBORNE §7— YOUR casts while off the ground are empowered (Eye of the Gale). Swoop, Sky Dive and Barrel Roll get you into the air.",
                "§eJUGGLE §7— Cyclone Uppercut, Gust Shot, Sky Lance and Hurricane launch them; Talon Snatch SPIKES an Aloft target into the dirt for a huge bonus.",
                "§5Wind Walker §7— giant leaps, no fall damage, and every cast counts as airborne.",
                "§a▶ HOW TO PLAY: §7throw them skyward, stay airborne yourself, and strike at the top of the arc.")));

        // Psychic's five lines follow the same order as the other trainer entries: the core
        // mechanic first, then its amplifiers and spenders, then the closing play line.
        TRAINER.put("psychic", new Guide("HOW PSYCHIC FIGHTS — RESONANCE", List.of(
                "§dECHO §7— every ability leaves an Echo on its target: the hit REPEATS on its own moments later at partial power.",
                "§5Echo Chamber §7— pending Echoes on one mind amplify each other; at depth every Echo re-echoes again.",
                "§cCALL THE DEBT §7— Cascade detonates every pending Echo around you INSTANTLY; Mind Crush consumes one target's entire Echo debt in a single blow.",
                "§bTranscendence §7makes your Echoes strike at FULL power.",
                "§a▶ HOW TO PLAY: §7damage now is a promise of damage later — layer Echoes across the fight, then call everything due at once.")));

        // The trainer bug guide names the Hive charge, and the companion bug guide's BROOD line
        // depends on that term. The two entries share vocabulary across the maps.
        TRAINER.put("bug", new Guide("HOW BUG FIGHTS — THE SWARM", List.of(
                "§2SWARM §7— insect stacks that gnaw ticking damage. When the host DIES, the swarm MIGRATES to the nearest enemy — it never stops eating.",
                "§6HIVE §7— every Swarm tick banks a Hive charge on YOU. Infestation SPENDS every charge to blanket the field in fresh Swarm.",
                "§aDevour §7consumes a target's Swarm for burst and banks it as Hive; §5Hive Ascendant §7double-banks and stops your spenders consuming.",
                "§ePIN THE FEAST §7— Web Shot and Cocoon lock targets down so the swarm eats uninterrupted.",
                "§a▶ HOW TO PLAY: §7infest everything, harvest the Hive, and let every death feed the next infestation.")));

        // Rock is reached with trainer("rock"). Its companion counterpart is reached with either
        // pokemon("rock") or pokemon("rock_mon").
        TRAINER.put("rock", new Guide("HOW ROCK FIGHTS — FORTIFY", List.of(
                "§6PLATES §7— landing hits QUARRIES Plates onto YOU. Every Plate is real armor (Sediment adds more per Plate).",
                "§eKEEP THEM §7— Living Rock regenerates you at 3+ Plates; Stonewall and Tectonic Plates quarry MORE from the blows you take.",
                "§cSPEND THEM §7— Plate Crash, Avalanche and Seismic Slam CONSUME every Plate for damage per Plate spent. Your armor IS your ammunition.",
                "§5Mountain Heart §7fills your Plates instantly and refunds half of everything you spend; Landslide reads them WITHOUT spending.",
                "§a▶ HOW TO PLAY: §7build the wall, pick your moment, then throw the wall at them.")));

        // The Terrified threshold of 4 Dread is stated here. The companion ghost guide speaks of
        // Terror without a number, so only this string carries the figure.
        TRAINER.put("ghost", new Guide("HOW GHOST FIGHTS — DREAD", List.of(
                "§5DREAD §7— fear stacks from your abilities. At 4 the target is TERRIFIED: it flees, weakened and broken.",
                "§dBACKSTAB §7— strikes from BEHIND a Terrified target are massively amplified (Horror). Where you stand is the mechanic.",
                "§eEXECUTE §7— Soul Rend more than doubles against the Terrified or dying; Nightmare Feast heals you when Terrified prey falls.",
                "§bPoltergeist §7makes EVERY hit count as a backstab; Wraithwalk and Spirit Veil put you behind them unseen.",
                "§a▶ HOW TO PLAY: §7stack Dread until their nerve breaks, slip behind the rout, and harvest.")));

        // The "0–10" range in the first line is part of the displayed text. It is not a bound that
        // any code in this class enforces.
        TRAINER.put("dragon", new Guide("HOW DRAGON FIGHTS — ASCENDANCE", List.of(
                "§cFURY (0–10) §7— builds from dealing AND taking damage, and decays if you disengage. Inner Furnace scales ALL your damage per point.",
                "§6ASCENDANT §7— at high Fury you transcend: bonus damage (Primal Awakening), and your Pokémon's kindred moves empower too.",
                "§eSPIKE OR RIDE §7— Wrath Incarnate DUMPS all Fury into one nova (+damage per point); Eternal Ascendance and True Dragon LOCK Fury at maximum instead.",
                "§bFINISH THE WOUNDED §7— Crushing Bite and Draconic Onslaught execute dying prey.",
                "§a▶ HOW TO PLAY: §7stay in the fight — trade blows to feed the Fury, then hold apotheosis or dump it all at once.")));

        // The "3+ marks" rule is repeated in the companion dark guide's CONDEMNED line. Both
        // strings must be edited together to stay consistent.
        TRAINER.put("dark", new Guide("HOW DARK FIGHTS — DOOM", List.of(
                "§5DOOM §7— marks that amplify your damage per mark. At 3+ marks — or against dying prey below ~a third health — the target is DOOMED.",
                "§cEXECUTES §7— Death Sentence hits DOUBLE on the Doomed; Executioner's Call strikes every Doomed enemy around you; Annihilate is lethal on the dying.",
                "§eReaper's Due §7— killing a Doomed target REFUNDS your cooldowns; Harbinger spreads the mark to the next victim on death.",
                "§bNightmare Brand §7brands a foe straight to 3 marks — instantly Doomed.",
                "§a▶ HOW TO PLAY: §7mark to three, execute, and let every kill wind your cooldowns back for the next.")));

        // The first line starts with the same §7 code that also precedes the body text. Unlike the
        // other entries, its heading therefore shares the body's formatting code.
        TRAINER.put("steel", new Guide("HOW STEEL FIGHTS — TEMPER", List.of(
                "§7HEAT §7— builds with every landed hit and scales your damage as it climbs.",
                "§fQUENCH → TEMPERED §7— at the threshold (lower with Industrial Grade) your Heat QUENCHES into a timed TEMPERED state: bonus damage AND attackers take reflected damage.",
                "§eTEMPERED RIDERS §7— Hammerfall shockwaves everything nearby, Guillotine hits much harder, Blast Furnace CONSUMES the state for double.",
                "§5Perfect Alloy and Sovereign Bastion §7grant long, flawless Tempered states on demand.",
                "§a▶ HOW TO PLAY: §7hammer to the quench, then unload everything inside the Tempered window — and let them break their hands on you.")));

        // The figures of 5 Charm, or 4 with Fae Bargain, reappear as the plain 5-Charm threshold
        // in the companion fairy guide, which omits the reduced case.
        TRAINER.put("fairy", new Guide("HOW FAIRY FIGHTS — CHARM", List.of(
                "§dCHARM §7— glamour stacks on enemies. Charmed attackers BACKLASH: a share of the damage they deal you wounds THEM and HEALS you (Beguilement).",
                "§5BEGUILED §7— at 5 Charm (4 with Fae Bargain) the target is lost entirely: slowed, weakened, staggering.",
                "§cHeartbreak §7consumes all Charm for damage plus healing per stack; §eEnthrall §7beguiles one foe outright.",
                "§bMoonlit Skin §7turns overhealing into absorption — their violence becomes your shield.",
                "§a▶ HOW TO PLAY: §7charm the pack, let their own blows feed you, and beguile whatever threatens you most.")));

        // This is the last trainer entry, which brings TRAINER to 18 keys. The same 18 ids are
        // then put into POKEMON in the same order.
        TRAINER.put("normal", new Guide("HOW NORMAL FIGHTS — FOCUS", List.of(
                "§fFOCUS §7— builds on YOU while you go UNHIT in Combat Mode. Being struck shatters it (Toughened Body and Adaptability preserve part).",
                "§eHIGH FOCUS (3+) §7— every ability gains a DIFFERENT bonus: Precise Strike finds weak points, Swift Throw pierces, Sweeping Strike hurls, Quickstep resets, Extreme Speed adds strikes.",
                "§cSPEND IT §7— Flurry and Limit Break consume all Focus for scaling bursts; Parry turns the enemy's blow INTO Focus and a riposte.",
                "§5Perfect Focus and Overdrive §7lock Focus at maximum.",
                "§a▶ HOW TO PLAY: §7fight clean — dodge, parry, stay untouched — and spend perfection when it peaks.")));

        // Companion guides have three or four lines, not five, so a caller that lays them out must
        // not assume a fixed count. Each one still ends with a line that opens "§a▶ §7".
        POKEMON.put("fire", new Guide("YOUR FIRE POKÉMON — BURN & DETONATE", List.of(
                "§6BURN §7— its strikes stack Burn, and hard hits lick heat onto a second nearby foe.",
                "§cDETONATE §7— its Burst, Rampage and Predation moves CONSUME all Burn on victims for scaled explosions.",
                "§eIt shares your Burn §7— trainer and Pokémon stack the same fire, so you detonate each other's work.",
                "§a▶ §7Let it bite to build stacks, keep its finishers in the loadout, and time your own detonators around its blasts.")));

        // Returned for both pokemon("water") and pokemon("water_mon"). The title uses "YOUR <TYPE>
        // POKÉMON — <THEME>" rather than the trainer pattern.
        POKEMON.put("water", new Guide("YOUR WATER POKÉMON — THE CRUSHING TIDE", List.of(
                "§9SOAK §7— every strike Soaks its prey, and its damage GROWS per Soak already on the target.",
                "§bTIDE §7— its hits shove and drag enemies with the current, breaking their footing.",
                "§eIt shares your Soak §7— your stacks amplify its hits and vice versa.",
                "§a▶ §7Soak first, crush after — the wetter the pack, the harder every wave lands.")));

        // This is one of the four-line companion entries: three mechanic lines followed by the
        // closing advice line.
        POKEMON.put("electric", new Guide("YOUR ELECTRIC POKÉMON — THE LIVING ARC", List.of(
                "§eCHARGE §7— its strikes build Charge toward automatic Discharges, exactly like yours.",
                "§6ARCS §7— every hit leaps to a second foe, stunning it — it is never fighting one enemy.",
                "§bDischarge chains §7— at the threshold its victims erupt and chain to the pack.",
                "§a▶ §7Fight beside it and rotate your own casts — you build the same Charge on the same targets.")));

        // This grass entry has only three lines. Grass, fighting and fairy are the three companion
        // guides with three lines, and the other fifteen have four.
        POKEMON.put("grass", new Guide("YOUR GRASS POKÉMON — THE LEECHING GARDEN", List.of(
                "§2SEEDS §7— its strikes plant Seeds and root prey while it LEECHES health back to itself.",
                "§aBLOOM §7— its Burst, Rampage and Predation moves consume Seeds for gestation-scaled payoffs.",
                "§a▶ §7Plant together, let the garden age, and stay near it when your health runs low — it is the healer of the pair.")));

        // The ×2.5 shatter multiplier is stated only in this string. The trainer ice guide
        // describes its shatter bonus without a figure.
        POKEMON.put("ice", new Guide("YOUR ICE POKÉMON — THE PATIENT FREEZE", List.of(
                "§bCHILL §7— its jabs are soft but every one stacks Chill toward the freeze.",
                "§3BRITTLE → SHATTER §7— once prey freezes Brittle, its next strike hits ×2.5. Weak jab, devastating icicle.",
                "§eIt shares your Chill §7— trainer and Pokémon freeze the same targets together.",
                "§a▶ §7Don't judge its small hits — chill as a pair and let it shatter the statues you make.")));

        // This is a three-line companion entry with two mechanic lines before the advice line.
        POKEMON.put("fighting", new Guide("YOUR FIGHTING POKÉMON — THE BRAWLER", List.of(
                "§6NO TRICKS §7— the hardest base hits of any companion, and every blow staggers its prey.",
                "§cMOMENTUM §7— fighting feeds it: it snowballs Strength and Speed the longer it brawls.",
                "§a▶ §7Point it at the biggest threat and keep it swinging — it only gets stronger.")));

        // This repeats the trainer poison guide's 4+ Venom threshold for the companion's FESTER
        // bonus.
        POKEMON.put("poison", new Guide("YOUR POISON POKÉMON — ATTRITION", List.of(
                "§2VENOM §7— soft bites that stack ticking poison; the stacks JUMP to new prey when victims die.",
                "§5FESTER §7— against targets holding 4+ Venom its hits amplify.",
                "§cPOP §7— its Rampage and Predation consume Venom for spikes.",
                "§a▶ §7Let it seed the pack and finish the weak — the plague does the rest.")));

        // The ×1.35 multiplier against slowed targets is displayed text. Nothing here applies it.
        POKEMON.put("ground", new Guide("YOUR GROUND POKÉMON — THE LOCKDOWN", List.of(
                "§6ROOTS §7— its blows drag prey to a heavy crawl and pin them in place.",
                "§cCRUSH §7— it hits ×1.35 against anything slowed — its own control feeds its damage.",
                "§eANTI-AIR §7— its slams smash flyers out of the sky, and its wards are the sturdiest of any companion.",
                "§a▶ §7Let it hold the ground; anything it roots is yours to break.")));

        // The ×1.4 figure here matches the one in the companion psychic guide. Each number lives
        // only in its own string.
        POKEMON.put("flying", new Guide("YOUR FLYING POKÉMON — THE JUGGLER", List.of(
                "§bALOFT §7— its strikes pop prey into the air, and it hits ×1.4 against anything airborne.",
                "§fSKY DANCER §7— it repositions on the wind and rides its own tailwind for speed.",
                "§eIt shares your Aloft §7— your launches feed its juggles and its launches feed your Skyhunter bonuses.",
                "§a▶ §7Launch together — anything in the air belongs to the two of you.")));

        // This is a four-line companion entry, looked up by "psychic" or "psychic_mon".
        POKEMON.put("psychic", new Guide("YOUR PSYCHIC POKÉMON — THE UNRAVELLER", List.of(
                "§dCONFUSION §7— its strikes unravel minds, and it DOMINATES the confused for ×1.4.",
                "§5SINGULARITY §7— it drags scattered enemies into one cluster for you both.",
                "§bWARP §7— it blinks to its prey; distance means nothing.",
                "§a▶ §7Let it gather and scramble the pack, then land your area damage on the pile it makes.")));

        // The BROOD line refers to the trainer's banked Hive, a term defined in the trainer bug
        // guide above.
        POKEMON.put("bug", new Guide("YOUR BUG POKÉMON — THE INFESTATION", List.of(
                "§2SWARM §7— its strikes infest prey with stacks that migrate on death, same as yours.",
                "§6DEVOUR §7— its finishers consume the Swarm to feast, healing itself.",
                "§eBROOD §7— its Predation scales with YOUR banked Hive — the nest fights as one.",
                "§a▶ §7Infest everything together and never let the swarm starve.")));

        // Four lines long. The key "rock" is shared with the trainer table, so the same id selects
        // both explainers.
        POKEMON.put("rock", new Guide("YOUR ROCK POKÉMON — THE FORTRESS", List.of(
                "§6PLATES §7— it fortifies Plates onto ITSELF: real absorption that hardens as it fights.",
                "§cCRUMBLE §7— its Beam, Rampage and Predation spend those Plates as boulders — armor into violence.",
                "§eSHRED §7— its blows weaken enemy attack; a fortress that disarms.",
                "§a▶ §7Let it anchor the front and time your push for when it crumbles the wall onto them.")));

        // The ×1.5 against the Terrified is given here in prose. The trainer ghost guide supplies
        // the threshold of 4 Dread that defines Terrified.
        POKEMON.put("ghost", new Guide("YOUR GHOST POKÉMON — THE HAUNT", List.of(
                "§5DREAD §7— its strikes stack fear toward TERROR, routing prey — and it hits ×1.5 against the Terrified.",
                "§dTHE VEIL §7— it phases invisible and pounces from nowhere; its gaze blinds and breaks aggression.",
                "§eIt shares your Dread §7— you terrify together, and both feast on the broken.",
                "§a▶ §7Let it spread the fear, then you take the backstabs on whatever flees.")));

        // The ×1.8 figure against dying prey is displayed text. This entry's KINDRED line ties it
        // to the trainer dragon guide's Ascendant state.
        POKEMON.put("dragon", new Guide("YOUR DRAGON POKÉMON — THE APEX", List.of(
                "§cREND §7— its damage RAMPS as prey weakens — ×1.8 against the dying. It always smells blood.",
                "§6ASCEND §7— it rages itself stronger mid-fight, snowballing damage.",
                "§5KINDRED §7— while YOU are Ascendant, its Sovereign moves empower — the bloodline fights as one.",
                "§a▶ §7Wound the pack and let the wyrm finish; keep your own Fury high to feed it.")));

        // This restates the 3+ marks rule from the trainer dark guide as the condition for the
        // doubled hits.
        POKEMON.put("dark", new Guide("YOUR DARK POKÉMON — THE EXECUTIONER", List.of(
                "§5DOOM §7— its strikes brand marks that spread on death, same as yours.",
                "§cCONDEMNED §7— against targets at 3+ marks or dying prey, its hits DOUBLE.",
                "§eSELF-SENTENCE §7— its Predation brands prey Doomed first, THEN strikes the doubled blow.",
                "§a▶ §7Mark together — everything at three marks dies to whichever of you reaches it first.")));

        // The steel companion entry's first line also starts with §7, so its heading uses the same
        // formatting code as its body, matching the trainer steel entry.
        POKEMON.put("steel", new Guide("YOUR STEEL POKÉMON — THE JUGGERNAUT", List.of(
                "§7TEMPER §7— it layers absorption onto itself with every exchange.",
                "§fBODY PRESS §7— its heavy blows add damage per point of armor it carries — plating IS power, never spent.",
                "§eRETALIATE §7— it thorns back at everything that strikes it, and empowers while YOU are Tempered.",
                "§a▶ §7The longer it fights, the harder it hits — quench yourself and stand beside it.")));

        // This is the third and last three-line companion guide. Its BEGUILE line states the
        // 5-Charm threshold without the Fae Bargain reduction.
        POKEMON.put("fairy", new Guide("YOUR FAIRY POKÉMON — THE COURT", List.of(
                "§dCHARM §7— its strikes charm toward the Beguile threshold, and it DAZZLES the charmed for ×1.3.",
                "§5BEGUILE §7— at 5 Charm its prey is lost: slowed, weakened, helpless.",
                "§a▶ §7Charm as a pair, let it disarm the pack, and trust its light when you're hurt.")));

        // This is the final companion entry, which brings POKEMON to 18 keys, matching TRAINER one
        // for one.
        POKEMON.put("normal", new Guide("YOUR NORMAL POKÉMON — THE TECHNICIAN", List.of(
                "§fFOCUS §7— it builds its own combo as it fights, spending it on its finishers for scaled bursts.",
                "§eEXPLOIT §7— its blows inflict Weakness, then it punishes weakened prey ×1.25 — it creates its own openings.",
                "§6RALLY §7— it emboldens both itself AND you with strength.",
                "§a▶ §7The team's backbone: keep it swinging and fight inside its rally.")));
    }

    /**
     * The private constructor keeps the class from being instantiated, so all access goes through
     * the two static lookups.
     */
    private TypeMechanics() {}

    /** Trainer-kit explainer for a type id ({@code "fire"} etc.), or {@code null}. */
    public static Guide trainer(String typeId) {
        // HashMap.get returns null both for an unknown id and for a null id. So trainer(null),
        // trainer("Fire") and trainer("fire_mon") all return null without throwing.
        return TRAINER.get(typeId);
    }

    /** Companion explainer for a type or tree id ({@code "fire"}, {@code "fire_mon"} etc.), or {@code null}. */
    public static Guide pokemon(String treeOrTypeId) {
        // Only a lowercase "_mon" at the very end is removed, and only once. "fire_mon" has length
        // 8, so substring(0, 4) gives "fire". "fire" passes through unchanged, while
        // "fire_mon_mon" becomes "fire_mon", which is not a key. The null test runs first and
        // short-circuits, so endsWith is never called on null.
        String id = treeOrTypeId != null && treeOrTypeId.endsWith("_mon")
                ? treeOrTypeId.substring(0, treeOrTypeId.length() - 4) : treeOrTypeId;
        // A bare "_mon" strips to the empty string, and a null id stays null. Neither is a key, so
        // both return null, as does "Fire_mon", because the lookup is case-sensitive.
        return POKEMON.get(id);
    }
}
