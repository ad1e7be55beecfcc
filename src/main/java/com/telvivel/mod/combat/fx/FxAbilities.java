package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Dispatcher that draws the look for a cast's ability key. */
final class FxAbilities {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private FxAbilities() {}

    /** Live target id; -1 when there is none. */
    static int TARGET_ID_LIVE = -1;

    /** Live target ids; empty by default. */
    static int[] TARGET_IDS_LIVE = new int[0];

    /**
     * Unlike TARGET_ID_LIVE, this has no -1 sentinel: Java gives it 0 until something assigns it.
     */
    static int ANCHOR_ID_LIVE;
    /**
     * These live fields are static and mutable, so every render call shares the same values until
     * they are reassigned.
     */
    static float ANCHOR_YAW_LIVE = 0f;
    static float ANCHOR_PITCH_LIVE = 0f;

    // Palette colours (0xRRGGBB as decimal ints).
    private static final int ANOM_VIOLET = 11684851;
    /**
     * The palette values are written as decimal, so convert one to hex to read its channels; the
     * 0x prefix is not used here.
     */
    private static final int ANOM_GLOW = 14721279;
    private static final int VOLC_MAGMA = 16738840;
    private static final int VOLC_EMBER = 16757575;
    private static final int VOLC_SULFUR = 16767050;
    private static final int VOLC_OBSIDIAN = 1708054;
    private static final int VOLC_ASH = 7236198;
    private static final int PHANT_CYAN = 10482943;
    private static final int PHANT_VIOLET = 10976255;
    private static final int PHANT_WHITE = 15659775;
    private static final int PHANT_VEIL = 2760517;
    private static final float TESLA_PULSE_SHARE = 0.3846154F;

    /**
     * Draws the look for {@code key}; the first match wins, so the order of the checks matters.
     * Returns false when the key is null, empty or matches nothing.
     */
    static boolean render(java.lang.String key, java.lang.String verb, FxStyle s, FxSignatures.Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Guarding here lets every later contains/startsWith check assume a non-null key. An empty
        // key could never match a specific look anyway.
        if (key == null || key.isEmpty()) return false;
        // Dedicated per-key looks go first, so a key handled here never reaches the substring
        // fallbacks below, which would also match it.
        if (CastLooks.draw(key, s, b, cam, L, U, at, yaw, sc, p, fade, age)) return true;
        if (perAbility(key, s, b, cam, L, U, at, yaw, sc, p, fade, age)) return true;
        // Both conditions must hold to stop here. A "sovereign." key that bossAbility does not
        // recognise returns false and keeps falling through, so it can still land on a keyword
        // fallback such as "wall" or "storm".
        if (key.startsWith("sovereign.") && bossAbility(key, s, b, cam, L, U, at, yaw, sc, p, fade, age)) {
            return true;
        }
        // Revive looks take no yaw, so they cannot face a direction.
        if (key.startsWith("revive.") && reviveAbility(key, s, b, cam, L, U, at, sc, p, fade, age)) return true;
        // The two aura handlers are tried in turn. AuraProcFx gets the first chance, and auraMove
        // draws only the keys it declines.
        if (key.contains(".aura_") && AuraProcFx.render(key, s, b, cam, L, U, at, yaw, sc, p, fade, age)) return true;
        if (key.contains(".aura_") && auraMove(key, s, b, cam, L, U, at, yaw, sc, p, fade, age)) return true;
        // This is the only check driven by verb rather than key, so it can match whatever the key
        // holds. It sits ahead of the group handlers and every keyword fallback.
        if (pokemonMove(verb, s, b, cam, L, U, at, yaw, sc, p, fade, age)) return true;
        // The tests for odult_, uni_ and npc_ are substring tests, not prefix tests, so the marker
        // may appear anywhere in the key. Unison and NPC looks are not passed p.
        if (key.contains("odult_") && OverdriveFx.render(key, s, b, cam, L, U, at, yaw, sc, p, fade, age)) return true;
        if (key.contains("uni_") && UnisonFx.render(key, s, b, cam, L, U, at, yaw, sc, fade, age)) return true;
        if (key.contains("npc_") && NpcFx.render(key, s, b, cam, L, U, at, yaw, sc, fade, age)) return true;
        // Keyword fallbacks.
        if (key.contains("wall")) { wall(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true; }
        // From here on the first keyword found wins, so a key holding several keywords gets the
        // earliest branch. For example, "sanctuary_wall" draws wall, not faeBlessing.
        if (key.contains("empath") || key.contains("bond")) { empathicBond(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        if (key.contains("rally")) { rallyingCry(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        if (key.contains("bless") || key.contains("grace") || key.contains("sanctuary")
                || key.contains("prayer") || key.contains("mend")) {
            faeBlessing(s, b, cam, L, U, at, sc, p, fade, age);
            return true;
        }
        // This branch must stay ahead of the thunderfall branch, whose "storm" test would
        // otherwise also take "storm_lord" and "stormcall" keys.
        if (key.contains("storm_lord") || key.contains("windup") || key.contains("stormcall")
                || key.contains("gather")) {
            windup(s, b, cam, L, U, at, sc, p, fade, age);
            return true;
        }
        if (key.contains("whirlpool") || key.contains("maelstrom")) { whirlpool(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        if (key.contains("blizzard")) { blizzard(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        if (key.contains("tremor")) { tremor(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        // "barrage" also contains "ray", so it has to be tested before the beam branch or it would
        // draw as a beam.
        if (key.contains("barrage")) { comboFists(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true; }
        if (key.contains("onslaught")) { clawRake(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true; }
        if (key.contains("aerial")) { aerialSlash(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true; }
        if (key.contains("bramble") || key.contains("snare")) { brambles(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        if (key.contains("bog")) { toxicBog(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        if (key.contains("nest")) { swarmNest(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        if (key.contains("bastion")) { bastion(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        if (key.contains("magnet")) { magnetize(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        if (key.contains("eclipse")) { eclipse(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        if (key.contains("reap")) { reaping(s, b, cam, L, U, at, sc, p, fade, age); return true; }
        // "sun" is a short fragment that also matches inside longer words. Any such key that
        // reaches this point draws the sun look, ahead of thunderfall, beam and meteor.
        if (key.contains("solar") || key.contains("sun") || key.contains("flare")) {
            sun(s, b, cam, L, U, at, sc, p, fade, age);
            return true;
        }
        // "strike" and "storm" are broad matches. Keys containing them only reach this point when
        // no earlier keyword matched.
        if (key.contains("thunder") || key.contains("storm") || key.contains("tempest")
                || key.contains("cataclysm") || key.contains("strike")) {
            thunderfall(s, b, cam, L, U, at, sc, p, fade, age);
            return true;
        }
        // "ray" and "bolt" are likewise short fragments that catch any remaining key containing
        // them. That is why beam comes near the end.
        if (key.contains("beam") || key.contains("lance") || key.contains("ray") || key.contains("bolt")) {
            beam(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            return true;
        }
        if (key.contains("meteor") || key.contains("comet")) { meteor(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true; }
        // False means nothing was drawn for this key, and the caller should not assume any
        // vertices were written.
        return false;
    }

    /**
     * This is a cubic ease-out, fast at first and settling at the end: 0 maps to 0, 1 maps to 1,
     * and 0.5 maps to 1 - 0.5^3 = 0.875. Inputs outside 0..1 are not clamped.
     */
    private static float ease(float t) {
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    // ── Sovereign (boss) abilities ────────────────────────────────────────────

    private static boolean bossAbility(java.lang.String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 o, float yaw, float sc, float p, float fade, float age) {
        // Every Sovereign key ending in "_land" shares the landing impact.
        if (key.endsWith("_land")) { bossLandImpact(s, b, cam, L, U, o, sc, p, fade, age); return true; }
        // Many keys share one drawing routine: bossChargeTrail serves six dashes, and
        // bossRoarRings serves five roars. Editing a shared routine therefore changes every key
        // mapped to it.
        return switch (key) {
            case "sovereign.fire.magmawave" -> { bossMagmaWave(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.fire.meteorrain" -> { bossMeteorGather(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fire.cinderrush" -> { bossCinderRush(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.fire.forgeguard" -> { bossForgeGuard(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fire.eruption" -> { bossEruptionWindup(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fire.resurgence" -> { bossResurgence(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.normal.trample" -> { bossDustCone(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.normal.stampede" -> { bossChargeTrail(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.normal.bellow" -> { bossRoarRings(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.normal.gorehook" -> { bossGoreToss(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.normal.wildheart" -> { bossWildheart(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.normal.guardherd" -> { bossHerdWard(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fighting.flurryrush" -> { bossChargeTrail(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.fighting.quadbreaker" -> { bossQuadBreaker(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fighting.kiai" -> { bossKiai(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fighting.ironstance" -> { bossSquareGuard(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fighting.risingfury" -> { bossRisingFury(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fighting.sweepingfists" -> { bossFistSweep(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.ground.burrowambush" -> { bossBurrowDive(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.ground.fissure" -> { bossFissure(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.ground.dustveil" -> { bossDustVeil(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.ground.quakestomp" -> { bossQuakeStomp(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.ground.sandblast" -> { bossDustCone(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.ground.tectonicgrip" -> { bossInwardDrag(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.rock.avalanche" -> { bossAvalanche(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.rock.boulderhurl" -> { bossBoulderArc(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.rock.landslide" -> { bossRubbleCone(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.rock.stoneskin" -> { bossStoneShell(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.rock.spirefield" -> { bossSpireField(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.rock.mountainroar" -> { bossRoarRings(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.steel.verdict" -> { bossVerdict(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.steel.sentence" -> { bossChargeTrail(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.steel.gavelshock" -> { bossGavelArc(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.steel.shieldwall" -> { bossSquareGuard(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.steel.magnetgrip" -> { bossInwardDrag(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.steel.tribunal" -> { bossTribunal(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.water.riptide" -> { bossSpiralPull(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.water.depthsurge" -> { bossEruptionWindup(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.water.tidalrush" -> { bossChargeTrail(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.water.brinemist" -> { bossDustVeil(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.water.crushwave" -> { bossWaveCone(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.water.drownedgrip" -> { bossGripHold(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.grass.rootlash" -> { bossLashCone(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.grass.thorncage" -> { bossEruptionWindup(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.grass.siphonbloom" -> { bossWildheart(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.grass.barkshell" -> { bossStoneShell(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.grass.seedvolley" -> { bossMeteorGather(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.grass.vinehaul" -> { bossHookPull(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.flying.divebomb" -> { bossChargeTrail(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.flying.cyclonecage" -> { bossSpiralPull(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.flying.tempestcall" -> { bossMeteorGather(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.flying.galewall" -> { bossWindWall(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.flying.wingscythe" -> { bossGavelArc(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.flying.skyshriek" -> { bossRoarRings(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.dragon.wyrmbreath" -> { bossMagmaWave(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.dragon.skyfall" -> { bossMeteorGather(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.dragon.tailquake" -> { bossQuakeStomp(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.dragon.dragonsnatch" -> { bossChargeTrail(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.dragon.ancientscale" -> { bossStoneShell(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.dragon.doomroar" -> { bossRoarRings(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.bug.broodcall" -> { bossHerdWard(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.bug.acidspray" -> { bossToxicCone(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.bug.cocoonsnare" -> { bossEruptionWindup(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.bug.chitinshell" -> { bossStoneShell(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.bug.swarmfeast" -> { bossWildheart(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.bug.skitterlunge" -> { bossChargeTrail(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.poison.plaguebreath" -> { bossToxicCone(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.poison.blightpool" -> { bossEruptionWindup(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.poison.miasmashroud" -> { bossDustVeil(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.poison.venomlash" -> { bossHookPull(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.poison.pandemicwail" -> { bossRoarRings(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.poison.leechrot" -> { bossWildheart(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.electric.stormlash" -> { bossChainArc(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.electric.ionfield" -> { bossStormRing(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.electric.thundercall" -> { bossSkyCall(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.electric.staticveil" -> { bossStaticVeil(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.electric.overcharge" -> { bossOvercharge(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.electric.railburst" -> { bossRailLine(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.ice.wintersedict" -> { bossFrostCrown(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.ice.glacialtomb" -> { bossTombBloom(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.ice.hoarfrostmarch" -> { bossFrostMarch(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.ice.mirrorshell" -> { bossMirrorShell(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.ice.permafrost" -> { bossPermafrost(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.ice.coldsnap" -> { bossShatterNova(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.psychic.mindspike" -> { bossMindSpike(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.psychic.gravitywell" -> { bossMindWell(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.psychic.psywave" -> { bossPsyRing(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.psychic.dronesurge" -> { bossDroneDarts(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.psychic.nullfield" -> { bossNullDome(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.psychic.thoughtsteal" -> { bossMindSwap(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.ghost.spectralgrasp" -> { bossPhantomHands(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.ghost.soulflay" -> { bossGraveBloom(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.ghost.hauntwave" -> { bossWailCone(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.ghost.crownveil" -> { bossVeilShroud(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.ghost.dreadmarch" -> { bossRadialRays(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.ghost.gravecall" -> { bossHerdWard(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.dark.crossslash" -> { bossCrossSlash(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.dark.shadowstep" -> { bossBlinkStep(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.dark.executionersmark" -> { bossExecutionMark(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.dark.nightfall" -> { bossNightField(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.dark.duskveil" -> { bossVeilShroud(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.dark.terrorwail" -> { bossRoarRings(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fairy.starfall" -> { bossStarRain(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fairy.charmweave" -> { bossCharmCone(s, b, cam, L, U, o, yaw, sc, p, fade, age); yield true; }
            case "sovereign.fairy.pixieburst" -> { bossPixieBlink(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fairy.gossamershield" -> { bossGossamer(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fairy.dreamdust" -> { bossDreamDust(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            case "sovereign.fairy.radiantdecree" -> { bossDecreeHalo(s, b, cam, L, U, o, sc, p, fade, age); yield true; }
            // Returning false for an unlisted key lets render continue to its later checks instead
            // of drawing nothing.
            default -> false;
        };
    }
}
