/*
 * Routes each held skill's per-frame FX draw to the painter for its key, and holds no state of its
 * own. The key is the lowercase "type.movement" string that SustainTiming.parse builds from a
 * primesustain pulse. SustainedAbilities.render calls draw once per frame for every held channel
 * whose entity is alive, is not hidden (or is seen through its own eyes), and has strength above
 * zero. Painters read a SustainFrame whose fade, ending and first-person flags are already
 * computed before dispatch, so a painter only has to turn those numbers into geometry.
 */
package com.telvivel.mod.combat.fx;

/**
 * Routing for sustained skills: maps a catalog key to its held-FX painter. Each painter is a
 * plain static method over a {@link SustainFrame}.
 */
final class SustainLooks {
    /**
     * Only the static draw method is used, and the private constructor keeps the class from being
     * instantiated.
     */
    private SustainLooks() {}

    /**
     * render skips channels at zero strength and clamps the ending factor, so callers pass a frame
     * with strength above zero and ending within 0..1. The key must not be null, because a String
     * switch without a null case throws NullPointerException. parse lowercases both segments and
     * joins them with one dot, so any label added here must be lowercase with exactly one dot, or
     * it can never match.
     */
    static void draw(String key, SustainFrame f) {
        // The arrow form has no fall-through, so each key runs exactly one painter. Java also
        // rejects a duplicate case label at compile time, which catches a key that is routed twice
        // by mistake.
        switch (key) {
            // This is the only painter here that does not take the frame itself. Its fields are
            // unpacked and passed in the renderer's positional parameter order, so a change to
            // SustainFrame or to that renderer's signature must be mirrored on this line.
            case "fire.living_inferno" -> LivingInfernoFx.render(f.b(), f.cam(), f.L(), f.U(),
                    f.body(), f.partialTick(), f.clock(), f.strength(), f.ending(),
                    f.sincePulse(), f.bodyShown());
            // A few keys route to a hold method on a Cast class instead of a Sustain class.
            // Dispatch works the same way and only the target differs, so moving a painter between
            // classes means editing just its line.
            case "fire.cinder_ward" -> CastFire.cinderWardHold(f);
            case "fire.eternal_pyre" -> SustainFire.eternalPyre(f);
            case "fire.heat_shroud" -> SustainFire.heatShroud(f);
            case "fire.warmth" -> SustainFire.warmth(f);
            case "bug.reflex_carapace" -> SustainBug.reflexCarapace(f);
            case "bug.broodlord" -> SustainBug.broodlord(f);
            // The type segment need not name an element. For example, a pulse of
            // primesustain|MON|Bug_Frenzy|30 parses to mon.bug_frenzy with 30 ticks left and lands
            // here beside the bug painters.
            case "mon.bug_frenzy" -> SustainBug.bugFrenzy(f);
            case "mon.bug_guard" -> SustainBug.bugGuard(f);
            case "bug.hive_ascendant" -> SustainBug.hiveAscendant(f);
            case "bug.royal_jelly" -> SustainBug.royalJelly(f);
            case "bug.venom_fang" -> SustainBug.venomFang(f);
            case "bug.cocoon" -> SustainBug.cocoon(f);
            case "bug.web_shot" -> SustainBug.webShot(f);
            case "mon.bug_covenant" -> SustainBug.bugCovenant(f);
            case "dark.curse_ward" -> SustainDark.curseWard(f);
            case "dark.umbral_ascension" -> SustainDark.umbralAscension(f);
            case "dark.nightfall" -> SustainDark.nightfall(f);
            case "dark.midnight_reign" -> SustainDark.midnightReign(f);
            case "dark.veil_of_night" -> SustainDark.veilOfNight(f);
            case "dark.shadow_pact" -> SustainDark.shadowPact(f);
            case "dark.nightmare_brand" -> SustainDark.nightmareBrand(f);
            case "dark.eclipse" -> SustainDark.eclipse(f);
            case "dragon.molten_scales" -> SustainDragon.moltenScales(f);
            case "dragon.true_dragon" -> SustainDragon.trueDragon(f);
            case "dragon.eternal_ascendance" -> SustainDragon.eternalAscendance(f);
            case "dragon.draconic_judgment" -> SustainDragon.draconicJudgment(f);
            // Method names here drop the type prefix, so mon.dragon_ascend calls ascend. Several
            // classes have a method named guard, so qualify by class when searching for a painter.
            case "mon.dragon_ascend" -> SustainDragon.ascend(f);
            case "mon.dragon_guard" -> SustainDragon.guard(f);
            case "dragon.dragons_boon" -> SustainDragon.dragonsBoon(f);
            case "mon.dragon_covenant" -> SustainDragon.dragonCovenant(f);
            case "electric.lightning_rod" -> SustainElectric.lightningRod(f);
            case "electric.storm_lord" -> SustainElectric.stormLord(f);
            case "electric.tesla_overdrive" -> SustainElectric.teslaOverdrive(f);
            case "electric.energize" -> SustainElectric.energize(f);
            case "electric.voltaic_snare" -> SustainElectric.voltaicSnare(f);
            case "electric.emp_detonation" -> SustainElectric.empDetonation(f);
            case "fairy.glamour_shield" -> SustainFairy.glamourShield(f);
            case "fairy.fae_sovereign" -> SustainFairy.faeSovereign(f);
            case "fairy.loves_ruin" -> SustainFairy.lovesRuin(f);
            case "fairy.dazzling_gleam" -> SustainFairy.dazzlingGleam(f);
            case "fighting.counter_stance" -> SustainFighting.counterStance(f);
            case "fighting.berserkers_fury" -> SustainFighting.berserkersFury(f);
            // Iron guard and eye of the storm use hold methods on CastFighting, while the other
            // fighting keys use SustainFighting.
            case "fighting.iron_guard" -> CastFighting.ironGuardHold(f);
            case "fighting.eye_of_the_storm" -> CastFighting.eyeOfTheStormHold(f);
            case "mon.fighting_momentum" -> SustainFighting.momentum(f);
            case "mon.fighting_guard" -> SustainFighting.guard(f);
            case "fighting.second_wind" -> SustainFighting.secondWind(f);
            case "fighting.rushing_barrage" -> SustainFighting.rushingBarrage(f);
            case "fighting.rising_dragon" -> SustainFighting.risingDragon(f);
            case "flying.cyclone_shield" -> SustainFlying.cycloneShield(f);
            case "flying.gale_guardian" -> SustainFlying.galeGuardian(f);
            case "flying.sky_sovereign" -> SustainFlying.skySovereign(f);
            case "mon.flying_tailwind" -> SustainFlying.tailwind(f);
            case "flying.wind_walker" -> SustainFlying.windWalker(f);
            case "flying.feather_guard" -> SustainFlying.featherGuard(f);
            case "flying.updraft" -> SustainFlying.updraft(f);
            case "ghost.grave_chill" -> SustainGhost.graveChill(f);
            case "ghost.wraith_form" -> SustainGhost.wraithForm(f);
            case "ghost.poltergeist" -> SustainGhost.poltergeist(f);
            case "ghost.soul_harvest" -> SustainGhost.soulHarvest(f);
            // The method names here differ from the keys (reaping calls reaperPoised, spirit_veil
            // calls veilReturn), so searching by key text alone will not find these painters.
            case "ghost.reaping" -> CastGhost.reaperPoised(f);
            case "ghost.spirit_veil" -> CastGhost.veilReturn(f);
            case "mon.ghost_phase" -> SustainGhost.ghostPhase(f);
            case "ghost.shroud" -> SustainGhost.shroud(f);
            case "grass.thornmail" -> SustainGrass.thornmail(f);
            case "grass.primordial_grove" -> SustainGrass.primordialGrove(f);
            case "grass.grove_blessing" -> SustainGrass.groveBlessing(f);
            case "grass.gaia_communion" -> SustainGrass.gaiaCommunion(f);
            case "ground.unshakable" -> SustainGround.unshakable(f);
            case "ground.epicenter" -> SustainGround.epicenter(f);
            case "ground.sandstorm" -> SustainGround.sandstorm(f);
            case "mon.ground_guard" -> SustainGround.groundGuard(f);
            case "ground.bastion" -> SustainGround.bastion(f);
            case "ground.fault_collapse" -> SustainGround.faultCollapse(f);
            case "ice.rimeblood" -> SustainIce.rimeblood(f);
            case "ice.fimbulwinter" -> SustainIce.fimbulwinter(f);
            // Both ice hold keys route to CastIce. Blizzard maps to blizzardStorm and
            // eternal_winter maps to eternalWinterHold.
            case "ice.blizzard" -> CastIce.blizzardStorm(f);
            case "ice.eternal_winter" -> CastIce.eternalWinterHold(f);
            case "ice.frost_aegis" -> SustainIce.frostAegis(f);
            case "normal.parry" -> SustainNormal.parry(f);
            case "normal.overdrive" -> SustainNormal.overdrive(f);
            case "normal.perfect_focus" -> SustainNormal.perfectFocus(f);
            case "normal.ascendant" -> SustainNormal.ascendant(f);
            case "mon.normal_rally" -> SustainNormal.rally(f);
            case "mon.normal_guard" -> SustainNormal.guard(f);
            case "normal.encourage" -> SustainNormal.encourage(f);
            case "normal.disarming_strike" -> SustainNormal.disarmingStrike(f);
            case "poison.noxious_carapace" -> SustainPoison.noxiousCarapace(f);
            case "poison.plague_incarnate" -> SustainPoison.plagueIncarnate(f);
            case "poison.venom_overload" -> SustainPoison.venomOverload(f);
            case "poison.antidote" -> SustainPoison.antidote(f);
            case "poison.corrode" -> SustainPoison.corrode(f);
            case "psychic.precognition" -> SustainPsychic.precognition(f);
            case "psychic.dominate" -> SustainPsychic.dominate(f);
            case "psychic.transcendence" -> SustainPsychic.transcendence(f);
            case "psychic.barrier_field" -> SustainPsychic.barrierField(f);
            case "psychic.mind_fracture" -> SustainPsychic.mindFracture(f);
            case "rock.stonewall" -> SustainRock.stonewall(f);
            case "rock.colossus" -> SustainRock.colossus(f);
            case "rock.stonefall" -> SustainRock.stonefall(f);
            case "mon.rock_guard" -> SustainRock.rockGuard(f);
            case "rock.mountain_heart" -> SustainRock.mountainHeart(f);
            case "rock.aegis_of_stone" -> SustainRock.aegisOfStone(f);
            case "steel.riot_shield" -> SustainSteel.riotShield(f);
            case "steel.sovereign_bastion" -> SustainSteel.sovereignBastion(f);
            case "mon.steel_guard" -> SustainSteel.steelGuard(f);
            case "steel.perfect_alloy" -> SustainSteel.perfectAlloy(f);
            case "steel.reinforce" -> SustainSteel.reinforce(f);
            case "steel.guillotine" -> SustainSteel.guillotine(f);
            case "water.king_tide" -> SustainWater.kingTide(f);
            case "water.oceans_embrace" -> SustainWater.oceansEmbrace(f);
            case "water.mist_veil" -> SustainWater.mistVeil(f);
            // The anomalous group, and the phantom and volcanic groups below, all share one
            // painter class. Their type segment is always mon, so only the movement segment tells
            // them apart, and a new movement in these groups needs a unique name across all three.
            case "mon.anomalous_coronal_mass_ejection" -> SustainPokemonSkills.coronalMassEjection(f);
            case "mon.anomalous_photosphere_mantle" -> SustainPokemonSkills.photosphereMantle(f);
            case "mon.anomalous_deepcurrent_renewal" -> SustainPokemonSkills.deepcurrentRenewal(f);
            case "mon.anomalous_ion_storm_cell" -> SustainPokemonSkills.ionStormCell(f);
            case "mon.anomalous_faraday_shroud" -> SustainPokemonSkills.faradayShroud(f);
            case "mon.anomalous_verdant_detonation" -> SustainPokemonSkills.verdantDetonation(f);
            case "mon.anomalous_bramblewall_aegis" -> SustainPokemonSkills.bramblewallAegis(f);
            case "mon.anomalous_permafrost_carapace" -> SustainPokemonSkills.permafrostCarapace(f);
            case "mon.anomalous_ironwill_stance" -> SustainPokemonSkills.ironwillStance(f);
            case "mon.anomalous_second_breath" -> SustainPokemonSkills.secondBreath(f);
            case "mon.anomalous_venomspit" -> SustainPokemonSkills.venomspit(f);
            case "mon.anomalous_contagion_burst" -> SustainPokemonSkills.contagionBurst(f);
            case "mon.anomalous_bedrock_bastion" -> SustainPokemonSkills.bedrockBastion(f);
            case "mon.anomalous_geothermal_mend" -> SustainPokemonSkills.geothermalMend(f);
            case "mon.anomalous_windshear_veil" -> SustainPokemonSkills.windshearVeil(f);
            case "mon.anomalous_gravity_well" -> SustainPokemonSkills.gravityWell(f);
            case "mon.anomalous_telekinetic_suspension" -> SustainPokemonSkills.telekineticSuspension(f);
            case "mon.anomalous_devouring_swarm" -> SustainPokemonSkills.devouringSwarm(f);
            case "mon.anomalous_hive_reflex" -> SustainPokemonSkills.hiveReflex(f);
            case "mon.anomalous_royal_jelly_font" -> SustainPokemonSkills.royalJellyFont(f);
            case "mon.anomalous_aftershock_guard" -> SustainPokemonSkills.aftershockGuard(f);
            case "mon.anomalous_phase_shroud" -> SustainPokemonSkills.phaseShroud(f);
            case "mon.anomalous_ephemeral_mend" -> SustainPokemonSkills.ephemeralMend(f);
            case "mon.anomalous_drakefang" -> SustainPokemonSkills.drakefang(f);
            case "mon.anomalous_wyrmfear_roar" -> SustainPokemonSkills.wyrmfearRoar(f);
            case "mon.anomalous_shadowmeld" -> SustainPokemonSkills.shadowmeld(f);
            case "mon.anomalous_bastion_protocol" -> SustainPokemonSkills.bastionProtocol(f);
            case "mon.anomalous_nanite_repair" -> SustainPokemonSkills.naniteRepair(f);
            case "mon.anomalous_starwish_reprise" -> SustainPokemonSkills.starwishReprise(f);
            case "mon.anomalous_bulwark_instinct" -> SustainPokemonSkills.bulwarkInstinct(f);
            case "mon.phantom_possession" -> SustainPokemonSkills.possession(f);
            case "mon.phantom_unfinished_business" -> SustainPokemonSkills.unfinishedBusiness(f);
            case "mon.phantom_danse_macabre" -> SustainPokemonSkills.danseMacabre(f);
            case "mon.volcanic_obsidian_vitrification" -> SustainPokemonSkills.obsidianVitrification(f);
            case "mon.volcanic_geothermal_vent" -> SustainPokemonSkills.geothermalVent(f);
            case "mon.volcanic_caldera_genesis" -> SustainPokemonSkills.calderaGenesis(f);
            // An unmatched key throws nothing and draws nothing, yet its channel stays in the held
            // map and still times out through SustainTiming.over. A missing route therefore shows
            // up only as an invisible effect, while render keeps building a frame for it every
            // frame until it expires.
            default -> {} // unknown key: draw nothing
        }
    }
}
