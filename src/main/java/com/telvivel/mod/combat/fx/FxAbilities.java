package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import java.util.Random;
import java.util.Arrays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.Util;
import net.minecraft.util.Mth;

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

    /** Ground spiral with sparks spiralling inward and upward. */
    private static void bossSpiralPull(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 e, float d, float p, float a, float life) {
        // The spiral's rotation argument grows with life, so it keeps turning for as long as the
        // effect lives, independent of progress p.
        FxGeometry.spiral(b, cam, e.x, e.y + 0.1, e.z, 7.5f, 3.5f, 2.2f, life * 0.12f, 0.35f, s.glow(), 0.55f * a, 40, 1.0f);
        for (int i = 0; i < 10; i++) {
            // Each of the 10 sparks is offset by i/10 of a cycle, so the sparks rise at even
            // intervals rather than together. The modulo wraps a spark from the top back to the
            // ground, e.g. 0.95 + 0.1 becomes 0.05.
            float h = ((life * 0.06f) + i / 10f) % 1.0f;
            // The -h * 5.0 term adds turn as a spark climbs, which makes its path a spiral instead
            // of a straight inward line.
            double ang = -life * 0.18 + i * 0.63 - h * 5.0;
            // The radius falls from 8 at h = 0 to 0 at h = 1, so a spark reaches the centre just
            // as it reaches its top height of 2.0 above the base.
            double r = 8.0 * (1 - h);
            double px = e.x + Math.cos(ang) * r, pz = e.z + Math.sin(ang) * r;
            FxGeometry.spark(b, cam, L, U, px, e.y + 0.5 + h * 2.0, pz, 0.18f, s.core(), s.glow(), (0.35f + 0.55f * h) * a);
        }
    }

    /** Three stacked arcs expanding forward, with sparks across the cone. */
    private static void bossWaveCone(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        // Yaw is given in degrees, but the arc helper and the sin/cos below take radians.
        float hd = (float) Math.toRadians(yaw);
        double reach = 2.0 + g * 7.5;
        for (int band = 0; band < 3; band++) {
            // The bands sit 0.8 apart in height and each is 0.6 shorter than the one below. The
            // middle band takes the core colour so it stands out between the two glow bands.
            FxGeometry.arc(b, cam, e.x, e.y + 0.5 + band * 0.8, e.z, hd, -0.95f, 0.95f,
                    (float) (reach - band * 0.6), 1.0f - band * 0.2f, (band == 1 ? s.core() : s.glow()),
                    (0.8f - band * 0.2f) * (1 - g * 0.4f) * a, 24);
        }
        for (int i = 0; i < 8; i++) {
            // (i * 37) % 100 / 100 gives each index a fixed fraction in 0..0.99, so sparks scatter
            // without a Random and stay put from frame to frame. For example, i = 3 gives 111 %
            // 100 = 11, which is 0.11, giving an angle offset of -0.8 + 0.176.
            float ang = hd + (-0.8f + 1.6f * ((i * 37) % 100) / 100f);
            double dist = 2.0 + g * (7 + (((i * 53) % 100) / 100.0) * 2.0);
            // The forward direction for a yaw is (-sin, 0, cos), so yaw 0 points toward +z and yaw
            // 90 toward -x. Every forward offset in this class follows the same convention.
            double px = e.x - Math.sin(ang) * dist, pz = e.z + Math.cos(ang) * dist;
            FxGeometry.spark(b, cam, L, U, px, e.y + 1.2 + (((i * 29) % 100) / 100.0) * 1.5, pz, 0.2f, 0xffffff, s.core(), (0.7f - g * 0.4f) * a);
        }
    }

    /** Two arcs closing on a point ahead, over a ground ring. */
    private static void bossGripHold(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(hd), 0, Math.cos(hd));
        Vec3 grip = e.add(fwd.scale(3.5));
        // The gap starts at 2.6 when g = 0 and ends at 0.4 when g = 1. The two arcs therefore
        // close to within 0.8 of each other but never cross.
        float close = 2.2f * (1 - g) + 0.4f;
        FxGeometry.arc(b, cam, grip.x, e.y + 1.2 + close, grip.z, hd, -1.4f, 1.4f, 1.6f, 0.5f, s.core(), a * 0.85f, 18);
        FxGeometry.arc(b, cam, grip.x, e.y + 1.2 - close, grip.z, hd, -1.4f, 1.4f, 1.6f, 0.5f, s.core(), a * 0.85f, 18);
        FxGeometry.ring(b, cam, grip.x, e.y + 0.08, grip.z, 1.8f, 0.2f, s.glow(), 0.5f * a, 26);
    }

    /** Tendrils fanning out forward under a low arc. */
    private static void bossLashCone(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        for (int i = 0; i < 7; i++) {
            // i / 6f spreads the 7 tendrils evenly from -0.85 to +0.85 rad, with both edges
            // included.
            float ang = hd + (-0.85f + 1.7f * i / 6f);
            double dist = 1.5 + g * 6.5;
            double px = e.x - Math.sin(ang) * dist, pz = e.z + Math.cos(ang) * dist;
            FxGeometry.tendril(b, cam, L, U, px, e.y + 0.2, pz, 1.6f + g * 0.8f, 0.4f,
                    life * 0.3f + i * 1.4f, 0.11f, s.glow(), s.accent(), (0.9f - g * 0.4f) * a, 5);
        }
        FxGeometry.arc(b, cam, e.x, e.y + 0.3, e.z, hd, -0.85f, 0.85f,
                (float) (1.5 + g * 6.0), 0.5f, s.core(), (0.6f - g * 0.3f) * a, 20);
    }

    /** A line shooting forward and drawing back, with sparks along it. */
    private static void bossHookPull(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float hd = (float) Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(hd), 0, Math.cos(hd));
        // For the first third of p the line extends (phase 0 to 1). For the rest it draws back to
        // 0.3 rather than to 0, so at p = 1 the reach is 1 + 3 = 4.
        float phase = p < 0.33f ? p / 0.33f : 1f - ((p - 0.33f) / 0.67f) * 0.7f;
        double reach = 1.0 + phase * 10.0;
        Vec3 tip = e.add(fwd.scale(reach)).add(0, 1.2, 0);
        FxGeometry.segment(b, cam, L, U, new Vec3(e.x, e.y + 1.4, e.z), tip, 0.12f, s.glow(), 0.85f * a);
        FxGeometry.spark(b, cam, L, U, tip.x, tip.y, tip.z, 0.3f, s.core(), s.accent(), a);
        for (int i = 1; i <= 3; i++) {
            // Sparks sit at 82%, 64% and 46% of the extended length. Note that the constant 1.0 is
            // not scaled by these fractions.
            Vec3 seg = e.add(fwd.scale(1.0 + phase * 10.0 * (1 - i * 0.18))).add(0, 1.2, 0);
            FxGeometry.spark(b, cam, L, U, seg.x, seg.y, seg.z, 0.12f, s.accent(), s.glow(), (0.6f - i * 0.15f) * a);
        }
    }

    /** Rotating bands of segments on a ring around the caster. */
    private static void bossWindWall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float d, float p, float a, float life) {
        for (int band = 0; band < 3; band++) {
            double y = e.y + 0.8 + band * 1.2;
            for (int i = 0; i < 5; i++) {
                // Adding band gives each band a 1 rad starting offset, and the 0.06 step makes the
                // upper bands spin faster, so the bands never line up.
                double ang = life * (0.3 + band * 0.06) + i * (Math.PI * 2 / 5) + band;
                Vec3 p0 = new Vec3(e.x + Math.cos(ang) * 4.5, y, e.z + Math.sin(ang) * 4.5);
                // Each segment spans 0.7 rad of the 4.5 radius circle and rises 0.15, which gives
                // it a slight slant.
                Vec3 p1 = new Vec3(e.x + Math.cos(ang + 0.7) * 4.5, y + 0.15, e.z + Math.sin(ang + 0.7) * 4.5);
                FxGeometry.segment(b, cam, L, U, p0, p1, 0.1f, s.core(), 0.6f * a);
            }
        }
        FxGeometry.ring(b, cam, e.x, e.y + 0.1, e.z, 4.5f, 0.15f, s.glow(), 0.4f * a, 36);
    }

    /** Sparks arcing forward in a cone. */
    private static void bossToxicCone(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        for (int i = 0; i < 12; i++) {
            float ang = hd + (-0.75f + 1.5f * ((i * 41) % 100) / 100f);
            double dist = 1.5 + g * (7.5 + (((i * 53) % 100) / 100.0) * 2.5);
            // sin(g * PI) rises and then falls back to 0, while -g * 0.6 lowers the end point.
            // Together they make the sparks arc up and land 0.6 lower than where they started.
            double py = e.y + 1.4 + Math.sin(g * Math.PI) * 1.2 - g * 0.6
                + (((i * 29) % 100) / 100.0) * 0.8;
            FxGeometry.spark(b, cam, L, U, e.x - Math.sin(ang) * dist, py,
                    e.z + Math.cos(ang) * dist, 0.22f + (i % 3) * 0.05f, s.core(), s.glow(),
                    (0.8f - g * 0.45f) * a);
        }
        FxGeometry.arc(b, cam, e.x, e.y + 0.25, e.z, hd, -0.75f, 0.75f,
            (float) (1.5 + g * 7.0), 0.4f, s.accent(), (0.5f - g * 0.3f) * a, 20);
    }

    /** Low sparks spreading forward in a cone. */
    private static void bossDustCone(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        for (int i = 0; i < 14; i++) {
            float ang = hd + (-0.8f + 1.6f * ((i * 37) % 100) / 100f);
            double dist = 1.5 + g * (7 + (((i * 53) % 100) / 100.0) * 3.0);
            FxGeometry.spark(b, cam, L, U, e.x - Math.sin(ang) * dist,
                e.y + 0.3 + (((i * 29) % 100) / 100.0) * 1.2 * g, e.z + Math.cos(ang) * dist,
                0.22f, s.core(), s.accent(), (0.7f - g * 0.4f) * a);
        }
        FxGeometry.arc(b, cam, e.x, e.y + 0.4, e.z, hd, -0.8f, 0.8f, (float) (2.0 + g * 7.0), 0.9f, s.glow(), a * 0.5f, 20);
    }

    /** A stroke trail along the facing direction. */
    private static void bossChargeTrail(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 e, float yaw, float d, float p, float a, float life) {
        float hd = (float) Math.toRadians(yaw);
        Vec3 r = new Vec3(-Math.sin(hd), 0, Math.cos(hd));
        for (int i = 0; i < 8; i++) {
            // t stays in 0..7/8, so the last stroke never reaches the full 4.5 step.
            float t = i / 8f;
            Vec3 sp = e.add(r.scale(0.5 + t * 4.5));
            FxGeometry.segment(b, cam, L, U,
                new Vec3(sp.x, e.y + 0.5 + t * 1.0, sp.z),
                new Vec3(sp.x + r.x, e.y + 0.5 + t * 0.6, sp.z + r.z),
                0.14f * (1 - t * 0.5f), s.core(), (0.8f - t * 0.6f) * a);
            // This spark trails two units behind its stroke, opposite the facing direction.
            FxGeometry.spark(b, cam, L, U, sp.x - r.x * 2, e.y + 0.4, sp.z - r.z * 2,
                0.18f, s.accent(), s.glow(), (0.5f - t * 0.3f) * a);
        }
    }

    /** Staggered rings expanding outward around a central glow. */
    private static void bossRoarRings(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // Each later ring starts 0.18 of scaled progress behind the previous one. Ring 2 only
            // appears once g > 0.36 / 1.3 ≈ 0.28, and skipping ph <= 0 stops a ring from drawing
            // at a negative size. The min caps the radius at 9.5.
            float ph = Math.min(1f, g * 1.3f - i * 0.18f);
            if (ph <= 0) continue;
            float r = 1.0f + ph * 8.5f;
            FxGeometry.ring(b, cam, e.x, e.y + 1.6 + i * 0.5, e.z, r, 0.35f,
                s.glow(), (0.75f - ph * 0.55f) * a, 36);
        }
        FxGeometry.spark(b, cam, L, U, e.x, e.y + 2.4, e.z, 0.9f * (1 - g * 0.4f),
            s.core(), s.glow(), a);
    }

    /** Arcs and sparks thrown upward ahead of the caster. */
    private static void bossGoreToss(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(hd), 0, Math.cos(hd));
        Vec3 c = e.add(fwd.scale(2.5));
        for (int i = 0; i < 2; i++) {
            FxGeometry.arc(b, cam, c.x, e.y + 0.8 + g * 3.0 + i * 0.5, c.z, hd,
                -0.7f + i * 0.3f, 0.7f - i * 0.3f, 1.2f + i * 0.4f, 0.5f, s.core(), (1 - g) * a, 14);
        }
        for (int i = 0; i < 6; i++) {
            FxGeometry.spark(b, cam, L, U,
                c.x + (((i * 37) % 100) / 100.0 - 0.5) * 2, e.y + 1.0 + g * (2.5 + (((i * 53) % 100) / 100.0) * 2),
                c.z + (((i * 29) % 100) / 100.0 - 0.5) * 2, 0.16f, s.core(), s.glow(), (1 - g * 0.6f) * a);
        }
    }

    /** Sparks spiralling inward and upward over a pulsing ring. */
    private static void bossWildheart(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 e, float d, float p, float a, float life) {
        for (int i = 0; i < 12; i++) {
            float h = ((life * 0.05f) + i / 12f) % 1.0f;
            double ang = i * 2.2 + life * 0.08;
            double r = 6.0 * (1 - h);
            FxGeometry.spark(b, cam, L, U, e.x + Math.cos(ang) * r,
                e.y + 0.4 + h * 2.2, e.z + Math.sin(ang) * r, 0.17f, s.core(), s.glow(),
                (0.35f + 0.6f * h) * a);
        }
        FxGeometry.ring(b, cam, e.x, e.y + 0.1, e.z, 2f + (float) Math.sin(life * 0.2) * 0.4f,
            0.2f, s.accent(), 0.5f * a, 30);
    }

    /** Repeating expanding rings under a star burst. */
    private static void bossHerdWard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // Phases offset by 0.33 and wrapped by the modulo make the rings repeat: each ring
            // jumps back to radius 1 after reaching 15, so one is always expanding.
            float ph = (g + i * 0.33f) % 1.0f;
            FxGeometry.ring(b, cam, e.x, e.y + 0.3 + i * 0.15, e.z, 1.0f + ph * 14.0f,
                0.22f, s.glow(), (0.6f - ph * 0.5f) * a, 40);
        }
        FxGeometry.starBurst(b, cam, L, U, e.x, e.y + 3.4, e.z, 1.0f + g * 0.4f, 0.35f, 6,
            s.core(), 0xffffff, 0.8f * a, life * 0.06f);
    }

    /** Four diagonal cracks running outward over an expanding ring. */
    private static void bossQuadBreaker(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        for (int i = 0; i < 4; i++) {
            // 0.78 rad is about 45 degrees, which puts the four cracks on the diagonals rather
            // than the axes.
            double ang = i * Math.PI / 2 + 0.78;
            double r = 1.0 + g * 5.0;
            Vec3 fx = new Vec3(e.x + Math.cos(ang) * r, e.y + 0.15, e.z + Math.sin(ang) * r);
            FxGeometry.segment(b, cam, L, U, new Vec3(e.x, e.y + 0.15, e.z), fx,
                0.3f, s.core(), (1f - g * 0.5f) * a);
            FxGeometry.spark(b, cam, L, U, fx.x, fx.y + 0.2, fx.z, 0.25f, s.core(), s.glow(), (1 - g) * a);
        }
        FxGeometry.ring(b, cam, e.x, e.y + 0.08, e.z, 0.6f + g * 5.5f, 0.4f,
            s.glow(), (0.8f - g * 0.6f) * a, 32);
    }

    /** Expanding rings with a square glyph on the ground. */
    private static void bossKiai(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        FxGeometry.ring(b, cam, e.x, e.y + 1.8, e.z, 0.5f + g * 9.0f, 0.14f,
            s.core(), (1f - g * 0.7f) * a, 44);
        FxGeometry.ring(b, cam, e.x, e.y + 1.8, e.z, 0.4f + g * 7.0f, 0.1f,
            0xffffff, (0.7f - g * 0.6f) * a, 40);
        FxGeometry.glyph(b, cam, e.x, e.y + 0.1, e.z, 0.5f + g * 6.0f, 4, 0.12f,
            0.78, s.glow(), (0.6f - g * 0.45f) * a, false);
    }

    /** Two counter-rotating square glyphs with orbiting sparks. */
    private static void bossSquareGuard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 e, float d, float p, float a, float life) {
        for (int i = 0; i < 2; i++) {
            float r = 2.6f - i * 0.3f;
            FxGeometry.glyph(b, cam, e.x, e.y + 1.0 + i * 1.6, e.z, r, 4, 0.16f,
                life * 0.02 * (i == 0 ? 1 : -1) + 0.78, s.glow(), 0.55f * a, false);
        }
        for (int i = 0; i < 4; i++) {
            double ang = life * 0.05 + i * Math.PI / 2;
            FxGeometry.spark(b, cam, L, U, e.x + Math.cos(ang) * 2.6, e.y + 1.8,
                e.z + Math.sin(ang) * 2.6, 0.2f, s.core(), s.glow(), 0.7f * a);
        }
    }

    /** Rising streaks around a pulsing central glow. */
    private static void bossRisingFury(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 e, float d, float p, float a, float life) {
        for (int i = 0; i < 6; i++) {
            // The sine wobble moves each streak up to ±0.15 rad around its even 60-degree slot.
            double ang = i * (Math.PI * 2 / 6) + Math.sin(life * 0.3 + i) * 0.15;
            float h = ((life * 0.06f) + i / 6f) % 1.0f;
            Vec3 base = new Vec3(e.x + Math.cos(ang) * 1.8, e.y + h * 3.5, e.z + Math.sin(ang) * 1.8);
            FxGeometry.segment(b, cam, L, U, base, base.add(0, 0.9, 0), 0.14f, s.core(),
                (1 - h) * 0.8f * a);
        }
        FxGeometry.spark(b, cam, L, U, e.x, e.y + 2.2, e.z, 1.1f + 0.3f * (float) Math.sin(life * 0.5),
            s.core(), s.glow(), a);
    }

    /** Two widening arcs sweeping in front of the caster. */
    private static void bossFistSweep(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        float hd = (float) Math.toRadians(yaw);
        // The first arc's start angle moves forward with g, and the second arc's end angle moves
        // back with g. As a result the two arcs shrink from opposite sides while widening.
        FxGeometry.arc(b, cam, e.x, e.y + 1.4, e.z, hd, -1.1f + g * 0.5f, 1.1f,
            2.5f + g * 5.0f, 0.9f, s.core(), (1f - g * 0.5f) * a, 24);
        FxGeometry.arc(b, cam, e.x, e.y + 2.4, e.z, hd, -1.1f, 1.1f - g * 0.5f,
            2.2f + g * 4.5f, 0.7f, s.glow(), (0.8f - g * 0.5f) * a, 22);
    }

    /** Rings sinking and narrowing, with sparks rising around them. */
    private static void bossBurrowDive(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // These rings are staggered the same way as the roar rings, but with a steeper 1.4
            // slope and a 0.2 gap. Each ring drops from 1.5 to the ground and shrinks to half its
            // 3.0 radius.
            float ph = Math.min(1f, g * 1.4f - i * 0.2f);
            if (ph <= 0) continue;
            float r = 3.0f * (1f - ph * 0.5f);
            FxGeometry.ring(b, cam, e.x, e.y + 1.5 * (1 - ph), e.z, r, 0.25f,
                s.glow(), (0.7f - ph * 0.4f) * a, 30);
        }
        for (int i = 0; i < 8; i++) {
            // 8 * 0.78 = 6.24 rad, just short of a full turn, so the sparks are spaced about
            // evenly around the circle.
            double ang = i * 0.78;
            double ri = 1.6;
            FxGeometry.spark(b, cam, L, U, e.x + Math.cos(ang) * ri,
                e.y + g * 2.2 * (i * 37 % 100 / 100.0), e.z + Math.sin(ang) * ri,
                0.2f, s.core(), s.accent(), (1 - g * 0.6f) * a);
        }
    }

    /** Cracks radiating from the caster in fixed pseudo-random directions. */
    private static void bossFissure(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 e, float yaw, float d, float p, float a, float life) {
        float g = ease(p);
        // A new Random with a fixed seed is created on every call, so the five crack directions
        // are the same on every frame and only their length grows. Passing seed + i gives each
        // bolt its own jitter, and that jitter is also stable.
        long seed = 4242;
        Random rng = new Random(seed);
        for (int i = 0; i < 5; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            Vec3 from = new Vec3(e.x, e.y + 0.1, e.z);
            Vec3 to = new Vec3(e.x + Math.cos(ang) * (1.0 + g * 6.0), e.y + 0.1, e.z + Math.sin(ang) * (1.0 + g * 6.0));
            FxGeometry.bolt(b, cam, L, U, from, to, seed + i, 0.09f, s.glow(), (0.9f - g * 0.4f) * a, 5);
        }
        FxGeometry.ring(b, cam, e.x, e.y + 0.06, e.z, 0.5f + g * 5, 0.3f, s.accent(), (0.7f - g * 0.5f) * a, 32);
    }

    /** Dust sparks orbiting the caster at varying heights. */
    private static void bossDustVeil(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 e, float d, float p, float a, float life) {
        for (int i = 0; i < 16; i++) {
            double ang = life * 0.04 + i * (Math.PI * 2 / 16);
            double r = 4.5 + Math.sin(life * 0.15 + i * 1.3) * 0.8;
            double y = e.y + 0.5 + ((i * 37) % 100) / 100.0 * 3.0;
            FxGeometry.spark(b, cam, L, U, e.x + Math.cos(ang) * r, y, e.z + Math.sin(ang) * r,
                0.35f, s.accent(), s.core(), 0.4f * a);
        }
    }

    /** A ring of spikes moving outward and sinking, over a ground ring. */
    private static void bossQuakeStomp(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 e, float d, float p, float a, float life) {
        float g = ease(p);
        int n = 12;
        for (int i = 0; i < n; i++) {
            double ang = i * (Math.PI * 2 / n);
            double r = 1.5 + g * 4.5;
            Vec3 base = new Vec3(e.x + Math.cos(ang) * r, e.y - 0.1, e.z + Math.sin(ang) * r);
            // The spikes shrink from 1.6 tall at g = 0 to 0.3 at g = 1 as they move outward. Their
            // base at -0.1 keeps them rooted slightly below the surface.
            FxGeometry.spike(b, cam, L, U, base, base.add(0, 0.3 + (1 - g) * 1.3, 0),
                0.22f, s.core(), s.glow(), (1 - g * 0.5f) * a);
        }
        FxGeometry.ring(b, cam, e.x, e.y + 0.06, e.z, 0.8f + g * 6.0f, 0.4f, s.glow(), (0.8f - g * 0.6f) * a, 36);
    }

    /**
     * Boss and per-ability visual effects drawn into a caller-supplied vertex consumer. Every method
     * shares the same inputs: p is a progress fraction fed through ease, age drives looping motion,
     * fade multiplies every alpha, and yaw in degrees orients forward effects.
     */
    /** BOSS: streaks drawn inward toward the boss. */
    private static void bossInwardDrag(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // Converging streaks collapsing inward.
        for (int i = 0; i < 10; i++) {
            // Adding i / 10 staggers the ten streaks evenly around the loop, so each one restarts
            // at the outer edge at a different moment instead of all collapsing together.
            float t = (age * 0.06f + i / 10f) % 1f; // radius shrinks as t grows
            double a = i * 0.63;
            // At t = 0 the streak starts 9 blocks out and reaches the centre as t nears 1; alpha
            // rises with t, so streaks brighten as they close in.
            double r = 9.0 * (1f - t);
            Vec3 from = new Vec3(at.x + Math.cos(a) * r, at.y + 0.4 + (i % 3) * 0.5, at.z + Math.sin(a) * r);
            // The inner end is held at least 0.5 from the centre, so a streak near the end of its
            // cycle still has length instead of folding onto the boss.
            Vec3 to = new Vec3(at.x + Math.cos(a) * Math.max(0.5, r - 1.6), from.y,
                    at.z + Math.sin(a) * Math.max(0.5, r - 1.6));
            FxGeometry.segment(b, cam, L, U, from, to, 0.12f, s.glow(), (0.3f + 0.6f * t) * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, 1.4f, 0.22f, s.core(), 0.7f * fade, 28);
    }

    /** BOSS: stones raining down around the boss. */
    private static void bossAvalanche(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 7; i++) {
            // Each stone falls from 7 blocks above at its own phase; the 1.3 factor makes the
            // fastest stones wrap once during the effect, so some fall twice.
            float t = (g * 1.3f + i * 0.14f) % 1f;
            double a = i * 0.9;
            // i * 53 % 100 scatters radii without a random source, keeping the pattern identical
            // every frame; for i = 2 this gives 6 % 100 = 6, so r = 1.21.
            double r = 1.0 + (i * 53 % 100) / 100.0 * 3.5;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 7.0 * (1f - t),
                    at.z + Math.sin(a) * r, 0.34f, s.core(), s.accent(), (0.4f + t * 0.5f) * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.07, at.z, 0.8f + g * 4.5f, 0.35f, s.glow(), (0.7f - g * 0.4f) * fade, 30);
    }

    /** BOSS: a mortar arc hurled forward. */
    private static void bossBoulderArc(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float yr = (float) Math.toRadians(yaw);
        // Forward vector for Minecraft yaw: yaw 0 faces +Z, and yaw 90 faces -X.
        Vec3 fwd = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
        double d = p * 12.0;
        // The rock rises 4 blocks above a 3-block base at p = 0.5 and lands back at base height
        // when p reaches 1, having travelled 12 blocks forward.
        double y = at.y + 3.0 + Math.sin(p * Math.PI) * 4.0;
        Vec3 rock = new Vec3(at.x + fwd.x * d, y, at.z + fwd.z * d);
        FxGeometry.spark(b, cam, L, U, rock.x, rock.y, rock.z, 0.55f, s.core(), s.accent(), fade);
        for (int i = 1; i <= 4; i++) {
            // Trail puffs sit 0.8 blocks apart behind the rock, using slightly earlier progress
            // for a small height lag; size and alpha shrink by 20% and 0.12 per step, so the
            // fourth puff is at 0.16 size and 0.12 alpha.
            Vec3 tp = new Vec3(at.x + fwd.x * (d - i * 0.8), y + Math.sin((p - i * 0.05) * Math.PI) * 0.4,
                    at.z + fwd.z * (d - i * 0.8));
            FxGeometry.spark(b, cam, L, U, tp.x, tp.y, tp.z, 0.2f * (1f - i * 0.2f), s.accent(), s.glow(), (0.6f - i * 0.12f) * fade);
        }
    }

    /** BOSS: a sweeping cone of erupting rubble. */
    private static void bossRubbleCone(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        float yr = (float) Math.toRadians(yaw);
        for (int i = 0; i < 12; i++) {
            // Spreads twelve spikes over about ±0.9 radians, roughly ±52°, either side of yaw; i *
            // 41 % 100 shuffles their order so neighbouring spikes do not sit side by side.
            float a = yr + (-0.9f + 1.8f * (i * 41 % 100) / 100f);
            double d = 1.5 + g * (6.5 + (i * 29 % 100) / 100.0 * 2.5);
            double y = at.y + 0.3 + Math.abs(Math.sin(age * 0.4 + i)) * 0.8;
            // The -sin/+cos pattern matches the forward vector used elsewhere, so the cone opens
            // in the facing direction.
            Vec3 base = new Vec3(at.x - Math.sin(a) * d, y, at.z + Math.cos(a) * d);
            FxGeometry.spike(b, cam, L, U, base, base.add(0, 0.5, 0), 0.2f, s.core(), s.glow(), (0.8f - g * 0.4f) * fade);
        }
    }

    /** BOSS: a protective shell of rotating stone. */
    private static void bossStoneShell(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        for (int band = 0; band < 3; band++) {
            FxGeometry.glyph(b, cam, at.x, at.y + 1.0 + band * 1.4, at.z, 3.2f - band * 0.5f, 5,
                    0.18f, age * 0.015 * (band % 2 == 0 ? 1 : -1) + band, s.glow(), 0.5f * fade, false);
        }
        for (int i = 0; i < 6; i++) {
            // Six stones spaced 60° apart orbit at radius 3 and a height of 2.
            double a = age * 0.03 + i * (Math.PI * 2 / 6);
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 3.0, at.y + 2.0, at.z + Math.sin(a) * 3.0,
                    0.24f, s.core(), s.accent(), 0.65f * fade);
        }
    }

    /** BOSS: spikes thrusting up across a wide area. */
    private static void bossSpireField(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 9; i++) {
            double a = i * 0.7 + 0.3;
            // Spires land between 2.5 and 9.5 blocks out; i * 37 % 100 gives fixed
            // pseudo-scattered radii, so i = 3 yields 0.11 and r = 3.27.
            double r = 2.5 + (i * 37 % 100) / 100.0 * 7.0;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y - 0.1, at.z + Math.sin(a) * r);
            FxGeometry.spike(b, cam, L, U, base, base.add(0, 0.4 + g * 1.2, 0), 0.16f, s.glow(), s.core(), (0.5f + g * 0.4f) * fade);
        }
    }

    /** BOSS: a falling pillar of light (verdict). */
    private static void bossVerdict(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // The pillar top drops from 7 blocks to 2.8 as g goes from 0 to 1, while its width shrinks
        // to 60%.
        Vec3 top = new Vec3(at.x, at.y + 7.0 * (1f - g * 0.6f), at.z);
        FxGeometry.segment(b, cam, L, U, new Vec3(at.x, at.y + 0.2, at.z), top, 0.5f * (1f - g * 0.4f), s.core(), (1f - g * 0.5f) * fade);
        FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, 0.5f + g * 4.5f, 0.3f, s.glow(), (0.85f - g * 0.6f) * fade, 32);
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 0.6, at.z, 1.4f * g, 0.4f, 4, 0xFFFFFF, s.core(), (1f - g) * fade, 0.78f);
    }

    /** BOSS: a widening arc of light sweeping ahead. */
    private static void bossGavelArc(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        float yr = (float) Math.toRadians(yaw);
        // Two stacked arcs whose left edge moves from -0.9 toward -0.5 as g grows, so the sweep
        // narrows on one side while the radius widens from 2.5 to 8.
        FxGeometry.arc(b, cam, at.x, at.y + 1.2, at.z, yr, -0.9f + g * 0.4f, 0.9f,
                2.5f + g * 5.5f, 0.6f, 0xFFFFFF, (0.9f - g * 0.6f) * fade, 24);
        FxGeometry.arc(b, cam, at.x, at.y + 1.15, at.z, yr, -0.85f + g * 0.4f, 0.85f,
                2.3f + g * 5.0f, 0.4f, s.glow(), (0.7f - g * 0.5f) * fade, 22);
    }

    /** BOSS: rising judgement rings under a spinning star burst (tribunal). */
    private static void bossTribunal(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float sc, float p, float fade, float age) {
        for (int i = 0; i < 4; i++) {
            // Four rings spaced a quarter cycle apart rise 5.5 blocks, shrinking to half radius
            // and fading as they climb.
            float t = (age * 0.03f + i / 4f) % 1f;
            FxGeometry.ring(b, cam, at.x, at.y + 0.5 + t * 5.5, at.z, 3.4f * (1f - t * 0.5f), 0.16f, s.glow(), (0.6f - t * 0.45f) * fade, 34);
        }
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 6.2, at.z, 1.2f, 0.4f, 4, s.core(), 0xFFFFFF, 0.85f * fade, age * 0.04f);
    }

    /** BOSS: a heavy shockwave landing impact. */
    private static void bossLandImpact(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // Impact radius grows from 0.6 to 3.0; the spurs sit at 70% of that radius and shrink to
        // zero height as g reaches 1.
        float r = 0.6f + 2.4f * g;
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, r, 0.5f, s.accent(), fade, 28);
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, r * 0.6f, 0.35f, s.core(), fade, 24);
        int spurs = 7;
        for (int i = 0; i < spurs; i++) {
            double a = (Math.PI * 2 / spurs) * i;
            double sx = at.x + Math.cos(a) * r * 0.7, sz = at.z + Math.sin(a) * r * 0.7;
            FxGeometry.spike(b, cam, L, U, new Vec3(sx, at.y, sz),
                    new Vec3(sx, at.y + 1.2f * (1f - g), sz), 0.25f, s.core(), s.accent(), fade);
        }
        FxGeometry.flameTongue(b, cam, L, U, at.x, at.y, at.z, 2.4f * (1f - g * 0.5f), 0.7f, s.core(), s.accent(), fade, age);
    }

    // ============================================================
    //  BOSS — fire
    // ============================================================

    /** BOSS: a wide wave of magma across the floor. */
    private static void bossMagmaWave(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        // sc scales the wave: at sc = 0 the radius is halved, and at sc = 6.25 it is unchanged.
        float r = (1.5f + 5.5f * g) * (0.5f + 0.08f * sc);
        float yr = (float) Math.toRadians(yaw);
        FxGeometry.arc(b, cam, at.x, at.y + 0.6, at.z, yr, -1.2f, 1.2f, r, 1.8f, s.glow(), fade * 0.5f, 26);
        FxGeometry.arc(b, cam, at.x, at.y + 0.5, at.z, yr, -1.0f, 1.0f, r * 0.9f, 1.1f, s.core(), fade, 22);
        int tongues = 9;
        for (int i = 0; i < tongues; i++) {
            // Nine tongues span yaw ±1 radian in equal steps; the divisor tongues - 1 puts the
            // first and last exactly on the edges.
            float a = yr + (-1f + 2f * i / (tongues - 1));
            double tx = at.x - Math.sin(a) * r, tz = at.z + Math.cos(a) * r;
            // i * 1.3 offsets each tongue's age so their flicker does not run in step.
            FxGeometry.flameTongue(b, cam, L, U, tx, at.y, tz, 1.6f + 1.2f * g, 0.5f, s.core(), s.accent(), fade, age + i * 1.3f);
        }
        // The floor ring fades to nothing as the wave finishes.
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, r, 0.5f, s.accent(), fade * (1f - g), 32);
    }

    /** BOSS: a meteor gathers, rising above the boss. */
    private static void bossMeteorGather(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // The meteor climbs from 3 to 9 blocks above the boss, and the feeding strands always end
        // at its centre.
        double sky = at.y + 3.0 + 6.0 * g;
        // Growing meteor overhead.
        FxGeometry.spark(b, cam, L, U, at.x, sky, at.z, 1.2f + 1.5f * g, s.core(), s.glow(), fade);
        FxGeometry.starBurst(b, cam, L, U, at.x, sky, at.z, 2.5f + 1.5f * g, 0.8f, 8, s.accent(), s.core(), fade, age * 0.05f);
        // Rotating strands feeding the meteor from the ground.
        int strands = 6;
        for (int i = 0; i < strands; i++) {
            double a = (Math.PI * 2 / strands) * i + age * 0.06;
            Vec3 from = new Vec3(at.x + Math.cos(a) * 1.5, at.y + 0.5, at.z + Math.sin(a) * 1.5);
            FxGeometry.segment(b, cam, L, U, from, new Vec3(at.x, sky, at.z), 0.18f, s.glow(), fade * 0.6f);
        }
    }

    /** BOSS: a line of fire running ahead. */
    private static void bossCinderRush(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float yr = (float) Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
        int steps = 8;
        for (int i = 0; i < steps; i++) {
            // t runs 0..7/8, never reaching 1, so even the farthest flame keeps 1/8 of the alpha;
            // the line runs 0.5 to 4.875 blocks ahead.
            float t = (float) i / steps;
            Vec3 pt = new Vec3(at.x + fwd.x * (0.5 + t * 5.0), at.y + 0.6, at.z + fwd.z * (0.5 + t * 5.0));
            // The flame is drawn at ground level (0.6 below the spark) so it rises under the
            // spark.
            FxGeometry.flameTongue(b, cam, L, U, pt.x, pt.y - 0.6, pt.z, 1.4f * (1f - t * 0.6f), 0.4f, s.core(), s.accent(), fade * (1 - t), age + i);
            FxGeometry.spark(b, cam, L, U, pt.x, pt.y, pt.z, 0.5f * (1f - t * 0.5f), s.core(), s.glow(), fade * (1 - t));
        }
    }

    /** BOSS: a wall of flame held around the body. */
    private static void bossForgeGuard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // The guard radius grows with sc and breathes ±0.2 over time.
        float r = 1.6f + 0.06f * sc + 0.2f * (float) Math.sin(age * 0.2f);
        int tongues = 14;
        for (int i = 0; i < tongues; i++) {
            double a = (Math.PI * 2 / tongues) * i + age * 0.03;
            double tx = at.x + Math.cos(a) * r, tz = at.z + Math.sin(a) * r;
            FxGeometry.flameTongue(b, cam, L, U, tx, at.y, tz, 1.8f, 0.4f, s.core(), s.accent(), fade, age + i * 2f);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, r, 0.4f, s.glow(), fade, 32);
        FxGeometry.ring(b, cam, at.x, at.y + 1.6, at.z, r * 0.7f, 0.3f, s.accent(), fade * 0.6f, 28);
    }

    /** BOSS: a precursor rumble before a ground detonation (windup). */
    private static void bossEruptionWindup(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                           Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 2.5, at.z, 1.0f + 1.4f * g, s.core(), s.glow(), fade);
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, 1.5f + 3.0f * g, 0.4f, s.accent(), fade * (1f - g), 28);
    }

    /** BOSS: embers spiralling into a flaring core. */
    private static void bossResurgence(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.4, at.z, 1.2f + 1.0f * g, s.core(), s.glow(), fade);
        int embers = 10;
        for (int i = 0; i < embers; i++) {
            // Embers spiral in from a radius of 4 while rising 1 block, brightening as they reach
            // the core; the i / embers phase keeps them evenly staggered.
            float t = (age * 0.05f + (float) i / embers) % 1f;
            // The 2.4-radian step between embers spreads successive ones around the circle rather
            // than bunching them.
            double a = i * 2.4 + age * 0.1;
            double rr = 4.0 * (1f - t);
            Vec3 e = new Vec3(at.x + Math.cos(a) * rr, at.y + 0.5 + t * 1.0, at.z + Math.sin(a) * rr);
            FxGeometry.spark(b, cam, L, U, e.x, e.y, e.z, 0.35f, s.accent(), s.core(), fade * (0.4f + 0.6f * t));
        }
    }

    /** Routes a fired per-ability key to its bespoke effect. Returns false when
     *  no effect matches the key. */
    private static boolean perAbility(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L,
                                      Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        if (perAbilityA(key, s, b, cam, L, U, at, yaw, sc, p, fade, age)) return true;
        return perAbilityB(key, s, b, cam, L, U, at, yaw, sc, p, fade, age);
    }

    private static boolean perAbilityA(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L,
                                      Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Keys are matched exactly and are case-sensitive; an unknown key falls through to default
        // and returns false. A null key throws NullPointerException from the string switch.
        switch (key) {
            // --- Fire ---
            case "fire.cinder_jab": fireJab(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "fire.flame_burst": fireErupt(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "fire.heat_shroud": heatShroud(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "fire.blazing_dash": blazingDash(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "fire.eternal_pyre": eternalPyre(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Water ---
            case "water.tidal_blessing": tidalBlessingFx(s, b, cam, L, U, at, p, fade, age); return true;
            case "water.oceans_embrace": oceansEmbraceFx(s, b, cam, L, U, at, p, fade, age); return true;
            // --- Bug ---
            case "bug.royal_jelly": royalJellyFx(s, b, cam, L, U, at, p, fade, age); return true;
            // --- Electric ---
            case "electric.energize": energizeFx(s, b, cam, L, U, at, p, fade, age); return true;
            // --- Fire / Grass / Poison / Fairy / Psychic ---
            case "fire.warmth": warmthFx(s, b, cam, L, U, at, p, fade, age); return true;
            case "grass.regrowth": regrowthFx(s, b, cam, L, U, at, p, fade, age); return true;
            case "poison.antidote": antidoteFx(s, b, cam, L, U, at, p, fade, age); return true;
            case "fairy.fae_blessing": faeBlessingRingFx(s, b, cam, L, U, at, p, fade, age); return true;
            case "psychic.empathic_bond": empathicBondRingFx(s, b, cam, L, U, at, p, fade, age); return true;
            // --- Water ---
            case "water.tide_lash": waterLash(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "water.tsunami": tsunami(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Electric ---
            case "electric.spark_bolt": sparkBolt(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.volt_lash": voltLash(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.arc_surge": arcSurge(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.capacitor_shell": capacitorShell(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.lightning_step": lightningStep(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.chain_reaction": chainReaction(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "electric.gigavolt_lance": gigavoltLance(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Electric (Tesla) ---
            case "electric.tesla_overdrive": teslaIgnite(s, b, cam, L, U, at, sc, p, fade, age); return true;
            case "electric.tesla_arc": teslaArc(s, b, cam, L, U, at, sc, p, fade, age); return true;
            // --- Ice ---
            case "ice.frost_jab": frostJab(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "ice.ice_shard": iceShardFx(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "ice.crystal_slide": crystalSlide(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Grass ---
            case "grass.vine_surge": vineSurge(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Poison ---
            case "poison.venom_strike": venomStrike(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "poison.pestilent_lunge": pestilentLunge(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            case "poison.venom_overload": venomOverload(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // --- Fighting ---
            case "fighting.slip_step": slipStep(s, b, cam, L, U, at, yaw, sc, p, fade, age); return true;
            // A false result means no bespoke effect applies to this key.
            default: return false;
        }
    }

    /**
     * Per-ability signature effects and generic Pokémon move effects.
     */
    // === Per-ability effects ===

    private static boolean perAbilityB(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float a) {
        // Returns true when the key names a known ability effect and it was drawn; false means the
        // key is unknown and nothing was emitted.
        switch (key) {
            case "dragon.breath_lash": breathLash(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "dragon.rampage": rampage(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "dragon.wing_rush": wingRush(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "flying.wing_slash": wingSlash(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flying.gust_shot": gustShot(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flying.cyclone_uppercut": cycloneUppercut(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flying.feather_guard": featherGuard(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flying.swoop": swoop(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flying.wind_walker": windWalker(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "ground.stone_fist": stoneFist(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "ground.burrow_dash": burrowDash(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "rock.stone_jab": stoneJab(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "rock.bulwark_stance": bulwarkStance(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "rock.mountain_heart": mountainHeart(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "steel.iron_strike": ironStrike(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "steel.rivet_shot": rivetShot(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "steel.polished_guard": polishedGuard(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "steel.piston_lunge": pistonLunge(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "steel.perfect_alloy": perfectAlloy(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "dark.shadow_slash": shadowSlash(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "dark.veil_of_night": veilOfNight(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "dark.shadowstep": shadowstep(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "dark.midnight_reign": midnightReign(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "psychic.transcendence": transcendence(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "fairy.glitter_strike": glitterStrike(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "fairy.flutter_dance": flutterDance(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "fairy.loves_ruin": lovesRuin(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "bug.mandible_bite": mandibleBite(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "bug.skitter": skitter(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "bug.hive_ascendant": hiveAscendant(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;

            case "normal.swift_throw": swiftThrow(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "normal.quickstep": quickstep(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "normal.flurry": flurry(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
        }
        // Unknown keys fall through here without drawing anything.
        return false;
    }

    // === Pokémon-style move effects ===

    private static boolean pokemonMove(String verb, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float a) {
        // Returns false for an unknown verb; several anomalous verbs accept both a short and a
        // long alias for the same effect.
        switch (verb) {
            case "bite": pkBite(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volley": pkVolley(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "burst": pkBurst(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "stance": pkStance(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "flurry": pkFlurry(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "pulse": pkPulse(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "pounce": pkPounce(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "bellow": pkBellow(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "beam": pkBeam(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "rampage": pkRampage(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "warden": pkWarden(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "predation": pkPredation(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            // Both aliases share the same case so either spelling renders the same effect.
            case "anom_strike": case "anomalous_basic": pkAnomalousBasic(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_bloom": case "anomalous_core": pkAnomalousCore(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_dome": case "anomalous_defensive": pkAnomalousDefensive(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_motes": case "anomalous_healing": pkAnomalousHealing(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_cone": pkAnomCone(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_vortex": pkAnomVortex(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_chain": pkAnomChain(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_tether": pkAnomTether(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_dash": pkAnomDash(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_launch": pkAnomLaunch(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_drain": pkAnomDrain(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_teamward": pkAnomTeamward(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_suspend": pkAnomSuspend(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anom_wish": pkAnomWish(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "anomalous": pkAnomalous(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volc_lob": pkVolcLob(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volc_front": pkVolcFront(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volc_glass": pkVolcGlass(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volc_vent": pkVolcVent(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "volcanic": pkVolcanic(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "phant_shoulder": pkPhantShoulder(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "phant_possess": pkPhantPossess(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "phant_unfinished": pkPhantUnfinished(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "phant_remember": pkPhantRemember(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
            case "phant_danse": pkPhantDanse(s, b, cam, R, U, at, yaw, sc, p, fade, a); return true;
        }
        return false;
    }

    /** bite: twin crescent maw snapping shut, a flash at the closing center. */
    private static void pkBite(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                               Vec3 at, float yaw, float sc, float p, float fade, float a) {
        // Forward is (-sin yaw, cos yaw) and the lateral axis (cos yaw, sin yaw) is perpendicular
        // to it; the strike point sits 1.2*sc ahead of at.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        // Every move shapes its progress through ease(p); p is expected to run from 0 to 1.
        float g = ease(p);
        double y = at.y + 0.8 * sc;
        double px = at.x + fx * 1.2 * sc, pz = at.z + fz * 1.2 * sc;
        // Jaw gap closes as g goes 0 to 1 but never below 0.15*sc: spread is 0.75*sc at p=0 and
        // 0.15*sc at p=1, so the spikes never fully meet.
        double spread = (1 - g) * 0.6 * sc + 0.15 * sc;
        Vec3 center = new Vec3(px, y, pz);
        for (int side = 0; side < 2; side++) {
            double s2 = side == 0 ? 1 : -1;
            // The two tips are mirrored above and below the strike point by s2 and both converge
            // on the same center.
            Vec3 tip = new Vec3(px + lx * 0.35 * sc, y + s2 * (0.6 * sc + spread), pz + lz * 0.35 * sc);
            FxGeometry.spike(b, cam, R, U, tip, center, 0.14f * sc, s.core(), s.glow(), 0.85f * fade);
        }
        FxGeometry.spark(b, cam, R, U, px, y, pz, (0.15f + g * 0.15f) * sc, s.accent(), s.glow(), 0.7f * fade);
    }

    /** volley: a seed slug launching from the muzzle and streaking forward. */
    private static void pkVolley(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float t = ease(p);
        double y = at.y + 0.9 * sc;
        // Slug travels from 0.5*sc to 5.5*sc ahead and drops 0.3*sc over the flight, giving a
        // slight arc.
        double dist = (0.5 + t * 5.0) * sc;
        Vec3 slug = new Vec3(at.x + fx * dist, y - t * 0.3 * sc, at.z + fz * dist);
        FxGeometry.spark(b, cam, R, U, slug.x, slug.y, slug.z, 0.2f * sc, s.core(), s.accent(), 0.85f * fade);
        for (int i = 0; i < 3; i++) {
            // Phase is a modulo 1 of a*0.1 plus 0.3 per trail mote, so the three trail motes stay
            // spaced a third apart and wrap back to the slug instead of drifting off; at a=5 they
            // sit 0.5, 0.8 and 0.1 of 1.2*sc behind it.
            float back = (a * 0.1f + i * 0.3f) % 1f;
            FxGeometry.spark(b, cam, R, U,
                at.x + fx * (dist - back * 1.2 * sc), y, at.z + fz * (dist - back * 1.2 * sc),
                0.08f * sc, s.glow(), s.core(), (0.5f - back * 0.3f) * fade);
        }
    }

    /** burst: star of radiating spikes popping outward. */
    private static void pkBurst(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                Vec3 at, float yaw, float sc, float p, float fade, float a) {
        float g = ease(p);
        for (int i = 0; i < 8; i++) {
            double ang = i * (Math.PI / 4);
            // Eight spikes at 45-degree steps; reach and ring radius grow together so the star
            // tips stay near the ring edge.
            double reach = (0.4 + g * 2.2) * sc;
            Vec3 tip = new Vec3(at.x + Math.cos(ang) * reach, at.y + 0.3 * sc, at.z + Math.sin(ang) * reach);
            FxGeometry.spike(b, cam, R, U, tip,
                tip.add(Math.cos(ang) * 0.3 * sc, 0.3 * sc, Math.sin(ang) * 0.3 * sc),
                0.12f * sc, s.core(), s.glow(), (0.7f - g * 0.4f) * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.3 * sc, at.z, (0.4f + g * 2.4f) * sc, 0.2f * sc, s.accent(), (0.6f - g * 0.4f) * fade, 40);
    }

    /** stance: two rings and orbiting motes. */
    private static void pkStance(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 1.2 * sc, at.z, (0.9f + g * 0.3f) * sc, 0.12f * sc, s.glow(), (0.6f - g * 0.2f) * fade, 36);
        // The ground ring uses a fixed 0.05 lift, not scaled by sc, so it stays just above the
        // floor at any scale.
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, 0.9f * sc, 0.14f * sc, s.accent(), 0.5f * fade, 36);
        for (int i = 0; i < 6; i++) {
            // Six motes 60 degrees apart orbit with a, independent of p, so the orbit keeps
            // turning while the stance holds.
            double ang = a * 0.1 + i * (Math.PI / 3);
            FxGeometry.spark(b, cam, R, U, at.x + Math.cos(ang) * 0.9 * sc, at.y + 0.6 * sc, at.z + Math.sin(ang) * 0.9 * sc,
                0.1f * sc, s.glow(), s.core(), 0.5f * fade);
        }
    }

    /** flurry: three slices flashing around the strike point. */
    private static void pkFlurry(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double y = at.y + 0.8 * sc;
        double px = at.x + fx * 1.2 * sc, pz = at.z + fz * 1.2 * sc;
        for (int i = 0; i < 3; i++) {
            // Slice angles step by 2.1 radians, close to a third of a turn, and spin quickly with
            // a; each slice is drawn through the strike point in the plane of the lateral axis and
            // vertical.
            double ang = a * 0.6 + i * 2.1;
            double dx = Math.cos(ang) * 0.6 * sc, dy = Math.sin(ang) * 0.6 * sc;
            FxGeometry.segment(b, cam, R, U,
                new Vec3(px + lx * dx, y + dy, pz + lz * dx),
                new Vec3(px - lx * dx, y - dy, pz - lz * dx),
                0.06f * sc, s.core(), 0.7f * fade);
        }
    }

    /** pulse: an expanding ring and rising motes. */
    private static void pkPulse(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                Vec3 at, float yaw, float sc, float p, float fade, float a) {
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 0.5 * sc, at.z, (0.4f + g * 2.0f) * sc, 0.16f * sc, s.glow(), (0.6f - g * 0.4f) * fade, 36);
        for (int i = 0; i < 8; i++) {
            double ang = i * (Math.PI / 4);
            // Rise wraps through 0..1 on a and a per-mote phase, so motes loop upward forever and
            // fade as they climb; the result depends only on a, not on p.
            float rise = (a * 0.05f + i * 0.12f) % 1f;
            FxGeometry.spark(b, cam, R, U, at.x + Math.cos(ang) * (1.0 - rise * 0.5) * sc, at.y + 0.4 * sc + rise * 1.2 * sc,
                at.z + Math.sin(ang) * (1.0 - rise * 0.5) * sc, 0.1f * sc, s.core(), s.glow(), (0.6f - rise * 0.4f) * fade);
        }
    }

    /** pounce: committed leap along the strike line with a trailing segment. */
    private static void pkPounce(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        // The leap starts 1.0*sc behind at and the head travels to 2.0*sc ahead; sin(g*pi) peaks
        // 1.2*sc up at g=0.5 and lands back at the start height.
        Vec3 start = new Vec3(at.x - fx * 1.0 * sc, at.y + 0.5 * sc, at.z - fz * 1.0 * sc);
        Vec3 mid = new Vec3(at.x + fx * (g * 2.0) * sc, at.y + 0.5 * sc + Math.sin(g * Math.PI) * 1.2 * sc, at.z + fz * (g * 2.0) * sc);
        FxGeometry.segment(b, cam, R, U, start, mid, 0.08f * sc, s.glow(), 0.7f * fade);
        FxGeometry.spark(b, cam, R, U, mid.x, mid.y, mid.z, 0.2f * sc, s.core(), s.accent(), 0.8f * fade);
    }

    /** bellow: expanding sound rings travelling forward. */
    private static void pkBellow(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double y = at.y + 0.9 * sc;
        // Rings start from a point 0.5*sc ahead, the mouth, and travel up to 3.0*sc further out
        // while growing from 0.4*sc to 2.0*sc radius.
        double px = at.x + fx * 0.5 * sc, pz = at.z + fz * 0.5 * sc;
        for (int i = 0; i < 3; i++) {
            // Each ring is offset by a third of the cycle and wrapped with modulo 1, so one ring
            // is always restarting near the mouth while the others are further out; at g=0.8 the
            // offsets are 0.8, 0.13 and 0.46.
            float t = (g + i * 0.33f) % 1f;
            double reach = t * 3.0 * sc;
            FxGeometry.ring(b, cam, px + fx * reach, y, pz + fz * reach, (0.4f + t * 1.6f) * sc, 0.16f * sc, s.glow(), (0.8f - t * 0.7f) * fade, 28);
        }
        FxGeometry.spark(b, cam, R, U, px, y, pz, (0.25f + g * 0.2f) * sc, s.accent(), s.core(), 0.6f * fade);
    }

    /** beam: a hot core ray projecting forward with a bloom envelope. */
    private static void pkBeam(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                               Vec3 at, float yaw, float sc, float p, float fade, float a) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double y = at.y + 0.9 * sc;
        // Beam length grows from 2*sc to 8*sc as the move eases in.
        double reach = (2.0 + g * 6.0) * sc;
        Vec3 mouth = new Vec3(at.x, y, at.z);
        Vec3 tip = new Vec3(at.x + fx * reach, y, at.z + fz * reach);
        // The wide dim glow is drawn first and the thin bright core second along the same line, so
        // the core sits visibly inside the glow.
        FxGeometry.segment(b, cam, R, U, mouth, tip, 0.16f * sc, s.glow(), 0.5f * fade);
        FxGeometry.segment(b, cam, R, U, mouth, tip, 0.07f * sc, s.core(), 0.9f * fade);
        FxGeometry.spark(b, cam, R, U, tip.x, tip.y, tip.z, 0.35f * sc, s.accent(), s.glow(), 0.85f * fade);
    }

    /** rampage: an outward stomp ring with rising debris spikes. */
    private static void pkRampage(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float a) {
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.4f + g * 3.0f) * sc, 0.26f * sc, s.core(), (0.7f - g * 0.5f) * fade, 44);
        for (int i = 0; i < 10; i++) {
            // Ten spikes, 36 degrees apart, slowly rotating with a; the base circle grows from
            // 0.6*sc to 1.8*sc and spike height from 0.5*sc to 1.0*sc.
            double ang = i * (2 * Math.PI / 10) + a * 0.05;
            double rad = (0.6 + g * 1.2) * sc;
            Vec3 base = new Vec3(at.x + Math.cos(ang) * rad, at.y, at.z + Math.sin(ang) * rad);
            FxGeometry.spike(b, cam, R, U, base, base.add(0, (0.5 + g * 0.5) * sc, 0), 0.12f * sc, s.accent(), s.glow(), (0.7f - g * 0.4f) * fade);
        }
    }

    /** warden: an aura ring above plus a ground seal and rising glyph motes. */
    private static void pkWarden(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f R, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float a) {
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 1.6 * sc, at.z, (0.6f + g * 0.5f) * sc, 0.14f * sc, s.glow(), (0.7f - g * 0.3f) * fade, 36);
        // The ground seal expands from 0.5*sc to 3.0*sc while the upper aura ring at 1.6*sc only
        // grows by 0.5*sc.
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.5f + g * 2.5f) * sc, 0.18f * sc, s.accent(), (0.6f - g * 0.4f) * fade, 44);
        for (int i = 0; i < 12; i++) {
            double ang = a * 0.08 + i * (2 * Math.PI / 12);
            // Same looping rise as pulse, but 12 motes climb to 2.0*sc and pull in from 1.2*sc to
            // 0.8*sc as they rise.
            float rise = (a * 0.04f + i * 0.09f) % 1f;
            FxGeometry.spark(b, cam, R, U, at.x + Math.cos(ang) * (1.2 - rise * 0.4) * sc,
                at.y + 0.3 * sc + rise * 2.0 * sc, at.z + Math.sin(ang) * (1.2 - rise * 0.4) * sc,
                0.09f * sc, s.core(), s.glow(), (0.6f - rise * 0.4f) * fade);
        }
    }

    /**
     * Per-ability particle painters. Each takes progress p (0..1), a fade multiplier, a free-running
     * age and a scale sc, and builds geometry from ring, spike, spark, segment and puff primitives in
     * fixed call order.
     */
    // PREDATION ult: a ring of outward-pointing spikes expanding from the anchor, with a ground ring
    // and a central spark.
    private static void pkPredation(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
                                    float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 12; i++) {
            // Twelve spikes at 30 degree steps. Their base radius grows with g from 0.5 to 3.7 *
            // sc, matching the ground ring radius drawn after the loop.
            double a = i * (Math.PI / 6.0);
            double r = (0.5 + g * 3.2) * sc;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y + 0.5 * sc, at.z + Math.sin(a) * r);
            FxGeometry.spike(b, cam, L, U, base, base.add(Math.cos(a) * 0.5 * sc, 0, Math.sin(a) * 0.5 * sc),
                    0.12f * sc, s.core(), s.glow(), (0.8f - g * 0.5f) * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.5 * sc, at.z, (0.5f + g * 3.2f) * sc, 0.24f * sc,
                s.accent(), (0.6f - g * 0.4f) * fade, 48);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 0.8 * sc, at.z, (0.5f + g * 0.7f) * sc, s.glow(), s.accent(),
                (0.7f - g * 0.4f) * fade);
    }

    // ANOMALOUS ult: expanding ground rings, a pulsing central column with debris spiralling up
    // around it, a ring at the column top, and spikes fanning outward.
    private static void pkAnomalous(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
                                    float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.STORM, b, cam, L, U, at, yaw, sc, p, fade, age, "anomalous_ult");
        final int VIOLET = 0xB24BF3, VIOLET_GLOW = 0xE0A0FF;
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, (0.5f + g * 3.6f) * sc, 0.3f * sc,
                s.accent(), (0.75f - g * 0.5f) * fade, 52);
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, (0.3f + g * 3.9f) * sc, 0.12f * sc,
                VIOLET, (0.6f - g * 0.45f) * fade, 52);
        // Central column, growing taller as the effect progresses.
        double colTop = at.y + (1.5 + g * 3.2) * sc;
        Vec3 base = new Vec3(at.x, at.y + 0.1, at.z), top = new Vec3(at.x, colTop, at.z);
        // The outer glow width pulses with age, between 0.12 and 0.32 * sc. The thin core is drawn
        // after it at a fixed width.
        FxGeometry.segment(b, cam, L, U, base, top, (0.22f + 0.1f * (float) Math.sin(age * 0.3)) * sc, VIOLET_GLOW,
                (0.7f - g * 0.3f) * fade);
        FxGeometry.segment(b, cam, L, U, base, top, 0.1f * sc, s.core(), (0.8f - g * 0.3f) * fade);
        // Debris spiralling upward, drawing closer to the column as it rises.
        for (int i = 0; i < 16; i++) {
            // With a pi/4 step, 16 debris cover two full turns, so pairs i and i + 8 share an
            // angle and differ only by their t offset of 0.48.
            double a = age * 0.16 + i * (Math.PI / 4.0);
            // Height fraction t wraps at 1, so each mote loops from ground to top. Radius narrows
            // from 1.4 to 0.7 * sc as it climbs, and alpha falls with t to soften the wrap.
            float t = (float) ((age * 0.03f + i * 0.06f) % 1.0);
            double r = (1.4 - t * 0.7) * sc;
            double hy = at.y + 0.2 * sc + t * (3.4 * sc);
            // The flag is true for even i, despite its name. It alternates the two color pairs.
            boolean odd = (i % 2) == 0;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, hy, at.z + Math.sin(a) * r,
                    (0.11f + 0.04f * (float) Math.sin(age + i)) * sc, odd ? VIOLET : s.core(),
                    odd ? VIOLET_GLOW : s.glow(), (0.7f - t * 0.45f) * fade);
        }
        // Ring at the column top, a central flash, and a corona of radial spikes fanning outward.
        FxGeometry.ring(b, cam, at.x, colTop, at.z, (0.5f + g * 0.6f) * sc, 0.1f * sc,
                VIOLET, (0.7f - g * 0.35f) * fade, 40);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.0 * sc, at.z, (0.5f + g * 0.9f) * sc, VIOLET_GLOW,
                s.accent(), (0.75f - g * 0.4f) * fade);
        for (int i = 0; i < 10; i++) {
            double a = i * (Math.PI / 5.0);
            double r = (0.6 + g * 2.8) * sc;
            Vec3 sp = new Vec3(at.x + Math.cos(a) * r, at.y + 0.5 * sc, at.z + Math.sin(a) * r);
            FxGeometry.spike(b, cam, L, U, sp, sp.add(Math.cos(a) * 0.6 * sc, 0.4 * sc, Math.sin(a) * 0.6 * sc),
                    0.13f * sc, s.core(), VIOLET, (0.75f - g * 0.5f) * fade);
        }
    }

    // ANOMALOUS basic: a lance thrust along the facing, crossed at the tip, with sparks circling along it.
    private static void pkAnomalousBasic(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                         float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.FORWARD, b, cam, L, U, at, yaw, sc, p, fade, age, "anomalous_basic");
        final int VIOLET = 0xB24BF3, VIOLET_GLOW = 0xE0A0FF;
        // This is the facing direction for a yaw in radians. The next line gives the perpendicular
        // sideways axis used for the tip cross.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        float g = ease(p);
        double cy = at.y + 1.05 * sc;
        double reach = (1.0 + g * 2.3) * sc;
        Vec3 origin = new Vec3(at.x, cy, at.z);
        Vec3 tip = new Vec3(at.x + fx * reach, cy, at.z + fz * reach);
        FxGeometry.spike(b, cam, L, U, origin, tip, 0.2f * sc, s.core(), VIOLET, (0.9f - g * 0.4f) * fade);
        FxGeometry.segment(b, cam, L, U, origin, tip, 0.09f * sc, VIOLET_GLOW, (0.85f - g * 0.35f) * fade);
        // The tip cross runs diagonally, sideways and upward on one end and the mirror on the
        // other, 0.55 * sc each way from the tip.
        Vec3 c1 = new Vec3(tip.x + lx * 0.55 * sc, tip.y + 0.55 * sc, tip.z + lz * 0.55 * sc);
        Vec3 c2 = new Vec3(tip.x - lx * 0.55 * sc, tip.y - 0.55 * sc, tip.z - lz * 0.55 * sc);
        FxGeometry.segment(b, cam, L, U, c1, c2, 0.11f * sc, VIOLET, (0.8f - g * 0.4f) * fade);
        for (int i = 0; i < 6; i++) {
            // Sparks sit at t = 0..5/6, so none reaches the tip itself. Their offset circles in
            // the x/y plane only, so it does not follow yaw.
            double t = i / 6.0, a = age * 0.4 + i * 1.7;
            Vec3 on = origin.lerp(tip, t);
            FxGeometry.spark(b, cam, L, U, on.x + Math.cos(a) * 0.22 * sc, on.y + Math.sin(a) * 0.22 * sc, on.z,
                    (0.09f + 0.03f * (float) Math.sin(age + i)) * sc, i % 2 == 0 ? VIOLET_GLOW : s.accent(), s.glow(),
                    (0.7f - g * 0.35f) * fade);
        }
    }

    // ANOMALOUS core: expanding rings and a slowly turning fan of spikes bursting out around the caster.
    private static void pkAnomalousCore(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                        float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.BURST, b, cam, L, U, at, yaw, sc, p, fade, age, "anomalous_core");
        final int VIOLET = 0xB24BF3, VIOLET_GLOW = 0xE0A0FF;
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.4f + g * 3.4f) * sc, 0.26f * sc,
                s.accent(), (0.8f - g * 0.55f) * fade, 48);
        FxGeometry.ring(b, cam, at.x, at.y + 0.5 * sc, at.z, (0.3f + g * 2.6f) * sc, 0.12f * sc, VIOLET,
                (0.7f - g * 0.5f) * fade, 48);
        int n = 10;
        for (int i = 0; i < n; i++) {
            // The age term turns the whole fan slowly. n sets both the spike count and their even
            // spacing.
            double a = i * (2 * Math.PI / n) + age * 0.05;
            double r = (0.4 + g * 2.6) * sc;
            Vec3 root = new Vec3(at.x + Math.cos(a) * 0.3 * sc, at.y + 0.7 * sc, at.z + Math.sin(a) * 0.3 * sc);
            Vec3 point = new Vec3(at.x + Math.cos(a) * r, at.y + 1.0 * sc, at.z + Math.sin(a) * r);
            FxGeometry.spike(b, cam, L, U, root, point, 0.11f * sc, s.core(), VIOLET, (0.8f - g * 0.5f) * fade);
        }
        // The core rises over g 0..0.4, peaking at 0.56, then drops from 0.8 at g = 0.4 to 0.2 at
        // g = 1. The jump at g = 0.4 is a visible size pop.
        float core = g < 0.4f ? g * 1.4f : Math.max(0f, 1.2f - g);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 0.7 * sc, at.z, (0.4f + core * 0.9f) * sc, VIOLET_GLOW,
                s.accent(), (0.85f - g * 0.3f) * fade);
    }

    // ANOMALOUS defensive: counter-rotating shards bobbing around the caster, a pulsing ground ring,
    // and struts slanting inward from the ground into a cage.
    private static void pkAnomalousDefensive(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                             float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.AURA, b, cam, L, U, at, yaw, sc, p, fade, age, "anomalous_defensive");
        final int VIOLET = 0xB24BF3, VIOLET_GLOW = 0xE0A0FF;
        double cy = at.y + 1.0 * sc;
        for (int i = 0; i < 14; i++) {
            double band = (i % 2 == 0) ? 1.0 : -1.0;
            // Even shards orbit one way and odd shards the other. The 2pi/7 step places each
            // direction's seven shards on the same seven angles at age 0.
            double a = age * 0.12 * band + i * (2 * Math.PI / 7);
            double rr = 1.5 * sc;
            double hy = cy + Math.sin(age * 0.1 + i) * 0.6 * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * rr, hy, at.z + Math.sin(a) * rr, 0.12f * sc,
                    i % 2 == 0 ? VIOLET : s.core(), i % 2 == 0 ? VIOLET_GLOW : s.glow(), 0.7f * fade);
        }
        float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.35);
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, (1.4f + pulse * 0.5f) * sc, 0.18f * sc, VIOLET,
                0.6f * fade, 44);
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, 1.2f * sc, 0.1f * sc, s.accent(), 0.5f * fade, 44);
        for (int i = 0; i < 6; i++) {
            double a = i * (Math.PI / 3.0) + age * 0.03;
            // Struts lean from a 1.5 * sc ground radius up to 0.5 * sc above the center, forming
            // the cage. The ground end's y offset does not scale with sc.
            Vec3 lo = new Vec3(at.x + Math.cos(a) * 1.5 * sc, at.y + 0.1, at.z + Math.sin(a) * 1.5 * sc);
            Vec3 hi = new Vec3(at.x + Math.cos(a) * 0.5 * sc, cy + 0.9 * sc, at.z + Math.sin(a) * 0.5 * sc);
            FxGeometry.segment(b, cam, L, U, lo, hi, 0.06f * sc, VIOLET_GLOW, 0.42f * fade);
        }
    }

    // ANOMALOUS healing: motes spiralling up around the caster, a halo overhead, a pulsing central
    // glow, and an expanding ground ring.
    private static void pkAnomalousHealing(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                           float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.TRAIL, b, cam, L, U, at, yaw, sc, p, fade, age, "anomalous_healing");
        final int VIOLET_GLOW = 0xE0A0FF;
        float g = ease(p);
        for (int i = 0; i < 14; i++) {
            // The 2pi/7 step gives fourteen motes two turns, and i % 3 picks out the brighter
            // ones.
            double a = age * 0.10 + i * (2 * Math.PI / 7);
            // Height wraps each cycle, and alpha fades with t so the reset at the top is less
            // visible.
            float t = (float) ((age * 0.025f + i * 0.07f) % 1.0);
            double r = (0.9 - t * 0.4) * sc, hy = at.y + 0.2 * sc + t * 2.6 * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, hy, at.z + Math.sin(a) * r,
                    (0.1f + 0.03f * (float) Math.sin(age + i)) * sc, i % 3 == 0 ? VIOLET_GLOW : s.glow(), s.accent(),
                    (0.75f - t * 0.5f) * fade);
        }
        // a soft halo holds over the caster
        double halo = at.y + 2.4 * sc;
        FxGeometry.ring(b, cam, at.x, halo, at.z, (0.7f + 0.1f * (float) Math.sin(age * 0.3)) * sc,
                0.09f * sc, VIOLET_GLOW, 0.7f * fade, 40);
        FxGeometry.ring(b, cam, at.x, halo, at.z, 0.5f * sc, 0.06f * sc, s.core(), 0.6f * fade, 40);
        float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.4);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.0 * sc, at.z, (0.35f + pulse * 0.35f) * sc, VIOLET_GLOW,
                s.glow(), 0.7f * fade);
        FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, (0.5f + g * 1.6f) * sc, 0.14f * sc, s.accent(),
                (0.5f - g * 0.35f) * fade, 40);
    }

    // VOLCANIC basic: a staggered salvo of magma lobs arcing along the facing, each trailing smoke
    // and leaving a ring where it lands.
    private static void pkVolcLob(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                  float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.FORWARD, b, cam, L, U, at, yaw, sc, p, fade, age, "volc_lob");
        final int GLOW = 0xFFD84A, CORE = 0xFF6A18, CRUST = 0x1A1016, SMOKE = 0x6E6A66;
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        float g = ease(p);
        double muzzleY = at.y + 1.15 * sc;
        for (int i = 0; i < 4; i++) {                       // a salvo of four lobs, staggered in launch
            // Lob i starts when g reaches i * 0.17/1.35. Example at g = 0.5: lob 0 is at 0.675,
            // lob 1 at 0.505, lob 2 at 0.335, lob 3 at 0.165. Lob 3 ends when g = 1.0, at 1.35 -
            // 0.51 = 0.84, so it never fully lands.
            float lead = g * 1.35f - i * 0.17f;             // this lob's own flight (0..1), fired in sequence
            // Lobs outside their own 0..1 flight are skipped, so one not yet fired or already
            // landed draws nothing, not even a smoke trail or landing ring.
            if (lead <= 0f || lead >= 1f) continue;
            double range = (3.1 + i * 0.55) * sc;
            double side = (i % 2 == 0 ? 1 : -1) * (0.16 + i * 0.07) * sc;
            double px = at.x + fx * range * lead + lx * side;
            double pz = at.z + fz * range * lead + lz * side;
            // The sine arc comes back to muzzle height at lead = 1, and the linear term drops the
            // landing point 0.35 * sc below the muzzle.
            double py = muzzleY + Math.sin(lead * Math.PI) * (1.25 + i * 0.16) * sc - lead * 0.35 * sc;
            float shrink = 1f - lead * 0.25f;
            FxGeometry.spark(b, cam, L, U, px, py, pz, 0.2f * shrink * sc, GLOW, CORE, (0.95f - lead * 0.25f) * fade);
            for (int t = 1; t <= 3; t++) {                  // fading smoke trail behind this lump
                double back = lead - t * 0.055;
                // Trail samples stop at the launch point and never extend behind the muzzle. Each
                // later sample is smaller and dimmer.
                if (back <= 0) break;
                double bx = at.x + fx * range * back + lx * side, bz = at.z + fz * range * back + lz * side;
                double by = muzzleY + Math.sin(back * Math.PI) * (1.25 + i * 0.16) * sc - back * 0.35 * sc;
                FxGeometry.puff(b, cam, L, U, bx, by, bz, (0.13f - t * 0.02f) * sc, SMOKE, CRUST, (0.3f - t * 0.07f) * fade, 6);
            }
            if (lead > 0.55f) { // ring blooming at the landing point
                double mx = at.x + fx * range + lx * side, mz = at.z + fz * range + lz * side;
                // This maps lead 0.55..1 onto bloom 0..1. Since lead stays below 1, the ring never
                // quite reaches zero alpha.
                float bloom = (lead - 0.55f) / 0.45f;
                FxGeometry.ring(b, cam, mx, at.y + 0.05, mz, (0.3f + bloom * 0.55f) * sc, 0.1f * sc, CORE,
                        0.75f * (1f - bloom) * fade, 20);
            }
        }
    }

    // VOLCANIC core: an expanding ring of fire with smoke rolling behind its edge and flame tongues along it.
    private static void pkVolcFront(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.BURST, b, cam, L, U, at, yaw, sc, p, fade, age, "volc_front");
        final int GLOW = 0xFFD84A, CORE = 0xFF6A18, CRUST = 0x1A1016, SMOKE = 0x6E6A66;
        float g = ease(p);
        double edge = (0.7 + g * 4.6) * sc;
        float out = 1f - g;
        // The out factor ties every element's alpha to 1 - g, so the whole front is transparent
        // once g reaches 1.
        FxGeometry.ring(b, cam, at.x, at.y + 0.07, at.z, (float) edge, 0.26f * sc, CORE, 0.95f * out * fade, 52);
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (float) edge * 0.97f, 0.1f * sc, GLOW, 0.8f * out * fade, 52);
        for (int i = 0; i < 22; i++) {                     // smoke rolling behind the edge
            double a = (2 * Math.PI / 22) * i + age * 0.05;
            // Smoke radius wobbles between 32% and 88% of the edge, so it always stays behind the
            // wavefront.
            double trail = edge * (0.6 + 0.28 * Math.sin(age * 0.9 + i));
            double rise = (0.25 + 0.75 * Math.abs(Math.sin(age * 0.7 + i * 0.9))) * sc;
            FxGeometry.puff(b, cam, L, U, at.x + Math.cos(a) * trail, at.y + rise, at.z + Math.sin(a) * trail,
                    (0.3f + 0.14f * (float) Math.sin(age + i)) * sc, SMOKE, CRUST, 0.42f * out * fade, 7);
        }
        for (int i = 0; i < 10; i++) {                     // flame tongues just inside the wave
            double a = (2 * Math.PI / 10) * i + age * 0.11;
            // Tongues sit at 93% of the edge, just inside the rings, and each gets a distinct
            // phase from age + i.
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * edge * 0.93, at.y + 0.05,
                    at.z + Math.sin(a) * edge * 0.93, (0.55f + 0.2f * (float) Math.sin(age * 2f + i)) * sc, 0.2f * sc,
                    CORE, GLOW, 0.65f * out * fade, age + i);
        }
    }

    // VOLCANIC defensive: a shell of magma plates closing in around the caster that bursts outward
    // into shards and a ring late in the effect.
    private static void pkVolcGlass(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.AURA, b, cam, L, U, at, yaw, sc, p, fade, age, "volc_glass");
        final int GLOW = 0xFFD84A, CORE = 0xFF6A18, CRUST = 0x1A1016;
        float g = ease(p);
        double cy = at.y + 1.0 * sc;
        // The burst threshold is checked on raw p, not the eased g, so the burst always takes the
        // last 34% of the timeline.
        boolean bursting = p > 0.66f;                      // shell bursts near the end
        float burst = bursting ? (p - 0.66f) / 0.34f : 0f;
        // The shell closes from 1.75 to 1.75 - 0.85 * g(0.66) before bursting, then restarts at
        // 0.95 and grows by up to 2.6. Any jump at the switch depends on ease().
        double shell = bursting ? (0.95 + burst * 2.6) * sc : (1.75 - g * 0.85) * sc;
        float plateAlpha = bursting ? (1f - burst) : 1f;
        for (int i = 0; i < 8; i++) {                      // shell plates circling the caster
            double a = (2 * Math.PI / 8) * i + age * 0.06, tilt = Math.sin(i * 1.7) * 0.45;
            Vec3 base = new Vec3(at.x + Math.cos(a) * shell, cy + tilt * sc - 0.35 * sc, at.z + Math.sin(a) * shell);
            Vec3 tip = new Vec3(at.x + Math.cos(a) * shell * 1.02, cy + tilt * sc + 0.62 * sc, at.z + Math.sin(a) * shell * 1.02);
            FxGeometry.spike(b, cam, L, U, base, tip, 0.3f * sc, CRUST, CORE, 0.88f * plateAlpha * fade);
            // Before the burst the plate edges brighten with g. During the burst they stay at full
            // brightness and fade only through plateAlpha.
            FxGeometry.segment(b, cam, L, U, base, tip, 0.055f * sc, CORE, (bursting ? 1f : 0.45f + 0.55f * g) * plateAlpha * fade);
        }
        // The spark grows with g, then shrinks back to base size as the burst runs.
        FxGeometry.spark(b, cam, L, U, at.x, cy, at.z, (0.34f + 0.3f * (bursting ? 1f - burst : g)) * sc, GLOW, CORE,
                0.72f * plateAlpha * fade);
        if (bursting) { // shards and a ground ring as the shell bursts
            for (int i = 0; i < 14; i++) {
                // The fixed +0.3 offset and 14 even angles place the shards off the 8 plate
                // directions.
                double a = (2 * Math.PI / 14) * i + 0.3, d = shell * (1.0 + burst * 0.55);
                double sy = cy + Math.sin(i * 2.3) * 0.55 * sc - burst * 0.35 * sc;
                FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * d, sy, at.z + Math.sin(a) * d,
                        0.15f * (1f - burst * 0.4f) * sc, CRUST, VOLC_EMBER, 0.9f * (1f - burst) * fade);
            }
            FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, (float) (shell * 1.1), 0.16f * sc, VOLC_EMBER,
                    0.7f * (1f - burst) * fade, 40);
        }
    }

    // VOLCANIC vent: glowing fissures spreading along the ground, flame tongues with rising embers,
    // a ground ring and a turning glyph, all fading out near the end.
    private static void pkVolcVent(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float yaw, float sc, float p, float fade, float age) {
        FxSignatures.render(s, FxSignatures.Mode.TRAIL, b, cam, L, U, at, yaw, sc, p, fade, age, "volc_vent");
        final int GLOW = 0xFFD84A, CORE = 0xFF6A18;
        float g = ease(p);
        // Hold stays at 1 until p = 0.7, then falls linearly to 0 at p = 1. Example: p = 0.85
        // gives 0.5. Every vent element scales by it.
        float hold = 1f - Math.max(0f, (p - 0.7f) / 0.3f);
        for (int i = 0; i < 6; i++) {                      // fissures radiating along the ground
            double a = (Math.PI / 3.0) * i + 0.4, len = (0.6 + g * 2.5) * sc;
            Vec3 inner = new Vec3(at.x + Math.cos(a) * 0.35 * sc, at.y + 0.04, at.z + Math.sin(a) * 0.35 * sc);
            Vec3 outer = new Vec3(at.x + Math.cos(a) * len, at.y + 0.04, at.z + Math.sin(a) * len);
            FxGeometry.segment(b, cam, L, U, inner, outer, 0.13f * sc, CORE, 0.9f * hold * fade);
            FxGeometry.segment(b, cam, L, U, inner, outer, 0.05f * sc, GLOW, 0.75f * hold * fade);
        }
        for (int i = 0; i < 6; i++) { // tall flame tongues with embers rising above them
            double a = (Math.PI / 3.0) * i + 0.4, d = (1.1 + 0.5 * Math.sin(age * 0.6 + i)) * sc;
            double bx = at.x + Math.cos(a) * d, bz = at.z + Math.sin(a) * d;
            FxGeometry.flameTongue(b, cam, L, U, bx, at.y + 0.06, bz,
                    (1.15f + 0.45f * (float) Math.sin(age * 1.6 + i * 1.3)) * sc, 0.24f * sc, CORE, VOLC_EMBER,
                    0.7f * hold * fade, age * 1.4f + i);
            for (int m = 0; m < 2; m++) { // embers climb, shrink and fade
                // Each ember climbs on a 0..1 cycle, offset by tongue and by a half period per
                // pair, so two embers per tongue are always staggered. Size and alpha shrink to
                // zero at the top, which hides the wrap back to the base.
                double climb = ((age * 0.10 + i * 0.19 + m * 0.5) % 1.0);
                FxGeometry.spark(b, cam, L, U, bx, at.y + climb * 2.6 * sc, bz, 0.085f * (1f - (float) climb) * sc,
                        VOLC_EMBER, GLOW, 0.6f * (1f - (float) climb) * hold * fade);
            }
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.03, at.z, (0.8f + g * 2.5f) * sc, 0.11f * sc, VOLC_EMBER, 0.55f * hold * fade, 44);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.05, at.z, (0.55f + g * 1.1f) * sc, 6, 0.07f * sc, age * 0.22, GLOW,
                0.4f * hold * fade, false);
    }
    // VOLCANIC SLAM
    // ================================================================

    private static void pkVolcanic(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
            float yaw, float sc, float p, float fade, float age) {
        // The shared storm signature is drawn first, so the slam layers below sit on top of it in
        // the same buffer.
        FxSignatures.render(s, FxSignatures.Mode.STORM, b, cam, L, U, at, yaw, sc, p, fade, age, "volcanic_ult");

        float g = ease(p);
        // ACT 1 (0-.34): lava cracks race outward along the ground.
        float act1 = 1f - Math.min(1f, p / 0.34f);
        if (act1 > 0f) {
            for (int i = 0; i < 9; i++) {
                // Nine cracks spaced 40° apart, with a 0.2 rad offset so none lines up exactly
                // with an axis.
                double a = (Math.PI * 2 * i / 9) + 0.2;
                // At act1=1 the crack is 1.0*sc long; as act1 reaches 0 it grows to 6.5*sc.
                double len = (1.0 + (1f - act1) * 5.5) * sc;
                Vec3 r1 = new Vec3(at.x + Math.cos(a) * 0.5 * sc, at.y + 0.04, at.z + Math.sin(a) * 0.5 * sc);
                Vec3 r2 = new Vec3(at.x + Math.cos(a) * len, at.y + 0.04, at.z + Math.sin(a) * len);
                FxGeometry.spike(b, cam, L, U, r1, r2, 0.22f * sc, VOLC_MAGMA, VOLC_SULFUR, 0.95f * act1 * fade);
            }
            FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (1.2f + (1f - act1) * 5.0f) * sc, 0.22f * sc, VOLC_EMBER, 0.8f * act1 * fade, 48);
        }

        // ACT 2 (.21-.69): the eruption column blasts up.
        float act2 = 1f - Math.abs(p - 0.45f) / 0.24f;
        if (act2 > 0f) {
            act2 = Math.min(1f, act2);
            for (int h = 0; h < 16; h++) {
                // Column height scales with act2, so the puffs collapse back to the ground as the
                // act fades.
                double y = at.y + h * 0.62 * sc * act2;
                double flare = (1.05 - h * 0.035) * sc * (0.75 + 0.35 * Math.sin(age * 2.1 + h));
                // The lowest six puffs use lava colours and the rest use smoke colours.
                FxGeometry.puff(b, cam, L, U, at.x, y, at.z, (float) flare, h < 6 ? VOLC_MAGMA : VOLC_ASH, h < 6 ? VOLC_SULFUR : VOLC_OBSIDIAN, 0.72f * act2 * fade, 9);
            }
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x, at.y + 0.1, at.z), new Vec3(at.x, at.y + 8.5 * sc * act2, at.z), 0.42f * sc, VOLC_SULFUR, 0.85f * act2 * fade);
            FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 0.9 * sc, at.z, 2.3f * sc * act2, 0.8f * sc, 9,
                VOLC_MAGMA, VOLC_SULFUR, 0.8f * act2 * fade, age * 0.4f);
        }

        // ACT 3 (.55-1.0): molten impact rings + ember rain pouring down.
        float act3 = Math.max(0f, (p - 0.55f) / 0.45f);
        if (act3 > 0f) {
            for (int i = 0; i < 18; i++) {
                // 2.399 rad is about the golden angle, which spreads the 18 embers around the
                // point without lining them up in spokes.
                double a = i * 2.399 + age * 0.05;
                double d = (0.8 + (i % 6) * 0.75) * sc;
                // Each ember loops from top to bottom with its own phase offset. Alpha drops to
                // half by the bottom of the fall.
                double phase = (age * 0.075 + i * 0.13) % 1.0;
                double y = at.y + (6.5 - phase * 6.2) * sc;
                FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * d, y, at.z + Math.sin(a) * d, (0.13f + 0.05f * (float) Math.sin(age + i)) * sc, VOLC_EMBER, VOLC_MAGMA, 0.7f * act3 * (float) (1.0 - phase * 0.5) * fade);
                FxGeometry.puff(b, cam, L, U, at.x + Math.cos(a) * d, y - 0.28 * sc, at.z + Math.sin(a) * d, 0.17f * sc, VOLC_ASH, VOLC_OBSIDIAN, 0.34f * act3 * fade, 6);
            }
            // The ring grows with ease(p), computed once above, rather than with act3.
            FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, (2.0f + g * 3.2f) * sc, 0.14f * sc, VOLC_MAGMA, 0.45f * act3 * fade, 44);
        }
    }

    /** Trainer = the anchored pet's OWNER, so the dash visibly lifts off them. */
    private static Vec3 phantTrainer(Vec3 at, float yaw, float sc) {
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl != null && lvl.getEntity(ANCHOR_ID_LIVE) instanceof OwnableEntity pet) {
            Entity owner = pet.getOwner();
            if (owner != null && owner.distanceToSqr(at) < 24.0 * 24.0) {
                return owner.position();
            }
        }
        return new Vec3(at.x + Math.sin(yaw) * 1.6 * sc, at.y, at.z - Math.cos(yaw) * 1.6 * sc);
    }

    /**
     * Returns null when nothing is tracked, or when the target is dead, missing, or more than 16
     * blocks from the trainer. Callers must supply their own fallback point.
     */
    private static Vec3 phantFoe(Vec3 trainer) {
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl != null && TARGET_ID_LIVE >= 0) {
            Entity target = lvl.getEntity(TARGET_ID_LIVE);
            if (target != null && target.isAlive() && !(target.distanceToSqr(trainer) > 16.0 * 16.0)) {
                // Aims at the middle of the target's bounding box rather than its feet.
                return target.position().add(0, target.getBbHeight() * 0.5, 0);
            }
            return null; // severed — no stray shadow thread
        }
        return null; // no target tracked
    }

    private static void pkPhantShoulder(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
            float yaw, float sc, float p, float fade, float age) {
        // Forward is (-sin yaw, cos yaw) and right is (cos yaw, sin yaw); the lash's sideways whip
        // is applied along the right axis.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        Vec3 trainer = phantTrainer(at, yaw, sc);
        Vec3 root = new Vec3(trainer.x - fx * 0.55 * sc, trainer.y + 0.06, trainer.z - fz * 0.55 * sc);
        Vec3 foe = phantFoe(trainer);
        // With no live foe the lash still aims at a point 3.4*sc ahead of the trainer and 1*sc up,
        // so the animation always plays.
        if (foe == null) foe = new Vec3(trainer.x + fx * 3.4 * sc, trainer.y + 1.0 * sc, trainer.z + fz * 3.4 * sc);

        // 1) The shadow pools at your feet
        float pool = Math.min(1f, p * 3f) * (1f - Math.max(0f, (p - 0.75f) / 0.25f));
        for (int i = 0; i < 5; i++) {
            double a = i * 1.2566 + 0.4;
            double d = (i == 0 ? 0.0 : 0.38) * sc;
            FxGeometry.puff(b, cam, L, U, root.x + Math.cos(a) * d, trainer.y + 0.08, root.z + Math.sin(a) * d,
                    (i == 0 ? 0.48f : 0.32f) * sc, PHANT_VEIL, PHANT_VIOLET, 0.6f * pool * fade, 8);
        }

        // 2) The lash erupts from it, sheath + core, whipping as it travels
        float out = Math.min(1f, p / 0.42f);                 // outbound
        // The lash reaches out until p=0.58, then retracts over the remaining 0.42.
        float back = Math.max(0f, (p - 0.58f) / 0.42f);      // inbound retract
        float reach = p < 0.58f ? ease(out) : 1f - ease(back);
        if (reach > 0.01f) {
            int n = 18;
            // There are n+1 points for n segments, and every per-point array uses the same length.
            Vec3[] pts = new Vec3[n + 1];
            float[] sheathW = new float[n + 1], coreW = new float[n + 1];
            float[] sheathA = new float[n + 1], coreA = new float[n + 1];
            int[] sheathC = new int[n + 1], coreC = new int[n + 1];
            float whip = 0.55f * (1f - out * 0.45f);          // wild on the way out, settles in
            for (int k = 0; k <= n; k++) {
                float u = (float) k / n;
                // t runs from 0 to reach, so the points only ever cover the extended part of the
                // path to the foe.
                double t = u * reach;                         // grows toward foe
                // The sideways wave shrinks to 60% at the tip, keeping the end near the foe line.
                double side = Math.sin(t * Math.PI * 2 - age * 1.4) * whip * sc * (1.0 - t * 0.4);
                double lift = Math.sin(t * Math.PI) * 0.6 * sc;
                pts[k] = new Vec3(root.x + (foe.x - root.x) * t + rx * side,
                        root.y + (foe.y - root.y) * t + lift,
                        root.z + (foe.z - root.z) * t + rz * side);
                // thicker at the origin, point stays fine
                float taper = 0.55f + 0.45f * (1f - u);
                sheathW[k] = 0.24f * sc * taper;
                coreW[k] = 0.085f * sc * taper;
                sheathC[k] = PHANT_CYAN;
                coreC[k] = PHANT_WHITE;
                // both layers brighten toward the tip
                sheathA[k] = (0.5f + 0.2f * u) * fade;
                coreA[k] = (0.75f + 0.25f * u) * fade;
            }
            FxGeometry.softStrand(b, cam, L, U, pts, sheathW, sheathC, sheathA); // outer sheath
            FxGeometry.softStrand(b, cam, L, U, pts, coreW, coreC, coreA);       // inner filament
            Vec3 tip = pts[n];
            FxGeometry.spark(b, cam, L, U, tip.x, tip.y, tip.z, 0.17f * sc, PHANT_WHITE, PHANT_CYAN, 0.95f * fade);
        }

        // 3) Impact on the foe when it lands (out phase)
        float impact = 1f - Math.abs(p - 0.5f) / 0.14f;
        if (impact > 0f) {
            for (int i = 0; i < 6; i++) {
                double a = i * 1.0472 + age * 0.3;
                double d = (0.25 + (1f - impact) * 0.6) * sc;
                FxGeometry.puff(b, cam, L, U, foe.x + Math.cos(a) * d, foe.y + Math.sin(a * 1.7) * 0.2 * sc,
                        foe.z + Math.sin(a) * d, 0.3f * sc, PHANT_VIOLET, PHANT_CYAN, 0.55f * impact * fade, 8);
            }
            FxGeometry.spark(b, cam, L, U, foe.x, foe.y, foe.z, 0.45f * impact * sc, PHANT_WHITE, PHANT_VIOLET, 0.9f * impact * fade);
        }
    }

    private static void pkPhantPossess(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
            float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        Vec3 chest = new Vec3(at.x, at.y + 1.0 * sc, at.z);
        Vec3 host = new Vec3(at.x + fx * 3.0 * sc, at.y + 1.0 * sc, at.z + fz * 3.0 * sc);
        // g completes at p=0.68, just before the tear phase starts at 0.7, so the strands are
        // fully locked before the ghost rips out.
        float g = ease(Math.min(1f, p / 0.68f));
        float tear = Math.max(0f, (p - 0.7f) / 0.3f);   // ghost ripping OUT of the host
        if (tear < 1f) {
            float hold = 1f - tear;
            // 1) Ghost strands spiral down onto the host and coil as they lock on
            int n = 22;
            for (int j = 0; j < 3; j++) {
                Vec3[] pts = new Vec3[n + 1];
                float[] wS = new float[n + 1], wC = new float[n + 1];
                float[] aS = new float[n + 1], aC = new float[n + 1];
                int[] cS = new int[n + 1], cC = new int[n + 1];
                for (int k = 0; k <= n; k++) {
                    // The floor of 0.05 keeps the strands from collapsing to a single point at
                    // p=0.
                    float u = (float) k / n * Math.max(0.05f, g);     // progressive reveal = arcing in
                    double r = (2.4 * (1.0 - u) * (1.0 - g * 0.45) + 0.14) * sc; // coils tighten as they lock
                    double ang = j * (Math.PI * 2 / 3) + u * Math.PI * 3.5 + age * 0.25;
                    double h = (1.6 * (1.0 - u)) * sc;
                    pts[k] = new Vec3(host.x + Math.cos(ang) * r, host.y + h, host.z + Math.sin(ang) * r);
                    wS[k] = 0.17f * sc;
                    wC[k] = 0.055f * sc;
                    cS[k] = PHANT_VIOLET;
                    cC[k] = PHANT_WHITE;
                    float lead = (float) k / n;
                    aS[k] = (0.45f + 0.4f * lead) * hold * fade;      // brighter toward the lead end
                    aC[k] = (0.55f + 0.4f * lead) * hold * fade;
                }
                FxGeometry.softStrand(b, cam, L, U, pts, wS, cS, aS);
                FxGeometry.softStrand(b, cam, L, U, pts, wC, cC, aC);
            }
            // 2) The ghost SOUL stream along the dash line between your chest and the host
            int m = 16;
            Vec3[] line = new Vec3[m + 1];
            float[] lw = new float[m + 1], la = new float[m + 1];
            int[] lc = new int[m + 1];
            boolean[] dash = new boolean[m];
            for (int k = 0; k <= m; k++) {
                float u = (float) k / m;
                line[k] = new Vec3(chest.x + (host.x - chest.x) * u,
                        chest.y + (host.y - chest.y) * u + Math.sin(u * Math.PI) * 0.35 * sc,   // slight arch
                        chest.z + (host.z - chest.z) * u);
                lw[k] = 0.12f * sc;
                la[k] = 0.7f * hold * fade;
                lc[k] = PHANT_CYAN;
                // dashed STROKES read as directional motion (you -> host) at a glance
                if (k < m) dash[k] = Math.floorMod((int) Math.floor(k - age * 0.6), 3) != 0;
            }
            FxGeometry.softStrandSpans(b, cam, L, U, line, lw, lc, la, dash);  // dashed = it's a moving soul, not a laser
            // 3) On lock the host seizes — tight shell flickers around them
            if (g > 0.55f) {
                // The flicker fades in over g from 0.55 to 0.80.
                float flick = (0.45f + 0.55f * Math.abs((float) Math.sin(age * 3.1))) * Math.min(1f, (g - 0.55f) / 0.25f);
                int q = 24;
                Vec3[] shell = new Vec3[q + 1];
                float[] sw2 = new float[q + 1], sa = new float[q + 1];
                int[] scol = new int[q + 1];
                for (int k = 0; k <= q; k++) {
                    // Offsets use the camera's L and U axes, so the ellipse (0.62 wide, 1.0 tall)
                    // always faces the viewer.
                    double a = Math.PI * 2 / q * k;             // a camera-facing ring, not a sphere
                    double ox = Math.cos(a) * 0.62 * sc, oy = Math.sin(a) * 1.0 * sc;
                    shell[k] = new Vec3(host.x + L.x * ox + U.x * oy,
                            host.y + L.y * ox + U.y * oy,
                            host.z + L.z * ox + U.z * oy);
                    sw2[k] = 0.1f * sc;
                    sa[k] = 0.8f * flick * hold * fade;
                    scol[k] = PHANT_CYAN;
                }
                FxGeometry.softStrand(b, cam, L, U, shell, sw2, scol, sa);  // membrane body
            }
            FxGeometry.spark(b, cam, L, U, host.x, host.y, host.z, (0.2f + 0.25f * g) * sc, PHANT_VIOLET, PHANT_VEIL, 0.85f * hold * fade);
        }
        // 4) The ghost rips up out of the host in a rising column
        if (tear > 0f) {
            float rip = ease(tear);
            float left = 1f - tear;
            double top = host.y + rip * 4.6 * sc;
            Vec3 base = new Vec3(host.x, host.y - 0.6 * sc, host.z);
            Vec3 crown = new Vec3(host.x, top, host.z);
            FxGeometry.segment(b, cam, L, U, base, crown, 0.55f * sc, PHANT_CYAN, 0.45f * left * fade);  // wide sheath
            FxGeometry.segment(b, cam, L, U, base, crown, 0.2f * sc, PHANT_WHITE, 0.95f * left * fade);   // bright core
            for (int h = 0; h < 9; h++) {
                double y = base.y + (top - base.y) * (h / 8.0);
                double jx = Math.sin(h * 2.1 + age * 1.3) * 0.32 * sc, jz = Math.cos(h * 1.7 + age * 1.1) * 0.32 * sc;
                FxGeometry.puff(b, cam, L, U, host.x + jx, y, host.z + jz, (0.36f - h * 0.02f) * sc, PHANT_VIOLET, PHANT_WHITE, 0.45f * left * fade, 8);
            }
            FxGeometry.spark(b, cam, L, U, crown.x, crown.y, crown.z, 0.3f * sc, PHANT_WHITE, PHANT_CYAN, 0.9f * left * fade);
            FxGeometry.spark(b, cam, L, U, host.x, host.y, host.z, 0.7f * left * sc, PHANT_WHITE, PHANT_VIOLET, 0.85f * left * fade);
        }
    }

    private static void pkPhantUnfinished(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
            float yaw, float sc, float p, float fade, float age) {
        // The stakes' reveal completes at p=0.3. The fade-out (hold) begins at p=0.82.
        float drop = ease(Math.min(1f, p / 0.3f));        // slams DOWN fast
        float hold = 1f - Math.max(0f, (p - 0.82f) / 0.18f);
        int n = 16;
        for (int i = 0; i < 4; i++) {
            // Four lines at 45° plus multiples of 90°, rotated with yaw.
            double a = Math.PI / 4 + Math.PI / 2 * i + yaw; // four stakes
            double ca = Math.cos(a), sa = Math.sin(a);
            double sway = Math.sin(age * 0.35 + i * 1.7) * 0.14 * sc; // arrested fall: slow invisible pendulum
            Vec3 sky = new Vec3(at.x + ca * 0.7 * sc + sway, at.y + 4.2 * sc, at.z + sa * 0.7 * sc - sway);
            Vec3 waist = new Vec3(at.x + ca * 0.42 * sc, at.y + 0.9 * sc, at.z + sa * 0.42 * sc);
            Vec3 stake = new Vec3(at.x + ca * 1.5 * sc, at.y + 0.04, at.z + sa * 1.5 * sc);
            // bowed line: outward bow from sky to waist, then a sag down to the stake
            double tug = 0.18 + 0.1 * Math.sin(age * 0.5 + i);
            Vec3[] pts = new Vec3[n + 1];
            for (int k = 0; k <= n; k++) {
                float u = (float) k / n;
                // The first 55% of the points bow outward from sky to waist; the rest sag from
                // waist to stake.
                if (u <= 0.55f) {
                    double t = u / 0.55;                                 // sky -> waist
                    Vec3 pnt = sky.lerp(waist, t);                       // bowed outward between sky and waist
                    pts[k] = pnt.add(ca * Math.sin(t * Math.PI) * tug * sc, 0, sa * Math.sin(t * Math.PI) * tug * sc);
                } else {
                    double t = (u - 0.55) / 0.45;                        // waist -> stake (the casting line)
                    Vec3 pnt = waist.lerp(stake, t);
                    pnt = pnt.add(0, -Math.sin(t * Math.PI) * tug * 0.8 * sc, 0); // fishing-line sag over open air
                    pts[k] = pnt;
                }
            }
            // At least one segment is always shown. With drop at most 1, shown is at most n, so
            // copyOf stays within pts and pts[shown] is valid.
            int shown = Math.max(1, Math.round(n * drop));
            Vec3[] vis = Arrays.copyOf(pts, shown + 1);
            float[] w = new float[shown + 1], al = new float[shown + 1];
            int[] c = new int[shown + 1];
            for (int k = 0; k <= shown; k++) { w[k] = 0.16f * sc; al[k] = 0.55f * hold * fade; c[k] = PHANT_VIOLET; }
            FxGeometry.softStrand(b, cam, L, U, vis, w, c, al);
            // merged bead string: connected like the ghost lash, but chunked so it reads "chain"
            for (int k = 0; k < shown; k++) {
                // One bead per visible segment, placed at its midpoint. Alternating colours make
                // it read as chain links.
                Vec3 mid = pts[k].lerp(pts[k + 1], 0.5);
                FxGeometry.spark(b, cam, L, U, mid.x, mid.y, mid.z, 0.085f * sc, (k % 2 == 0) ? PHANT_WHITE : PHANT_VIOLET, PHANT_VIOLET, 0.85f * hold * fade);
            }
            Vec3 lead = pts[shown];                                  // white-hot cast head
            FxGeometry.spark(b, cam, L, U, lead.x, lead.y, lead.z, 0.16f * sc, PHANT_WHITE, PHANT_CYAN, 0.9f * hold * fade);
            // The 0.999 threshold allows for drop not landing exactly on 1.
            if (drop >= 0.999f) {
                // bead travelling along the whole line once it has fully dropped
                float pulse = (float) ((age * 0.07 + i * 0.25) % 1.0);
                // Capping at n-1 keeps idx+1 inside pts. With n=16 and pulse=0.5, idx=8 and the
                // bead sits at the start of segment 8.
                int idx = Math.min(n - 1, (int) (pulse * n));
                Vec3 bead = pts[idx].lerp(pts[idx + 1], pulse * n - idx);
                FxGeometry.spark(b, cam, L, U, bead.x, bead.y, bead.z, 0.22f * sc, PHANT_CYAN, PHANT_WHITE, 0.9f * hold * fade);
                FxGeometry.puff(b, cam, L, U, stake.x, stake.y + 0.08, stake.z, 0.3f * sc, PHANT_VEIL, PHANT_VIOLET, 0.6f * hold * fade, 8);
                FxGeometry.spark(b, cam, L, U, stake.x, stake.y + 0.12, stake.z, 0.18f * sc, PHANT_VIOLET, PHANT_CYAN, 0.85f * hold * fade);
            }
        }
    }

    private static void pkPhantRemember(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
            float yaw, float sc, float p, float fade, float age) {
        // The sigil finishes settling from 0.6*sc above the ground by p=0.25.
        float settle = ease(Math.min(1f, p / 0.25f));
        float hold = 1f - Math.max(0f, (p - 0.82f) / 0.18f);
        double y0 = at.y + 0.05 + (1f - settle) * 0.6 * sc;  // sigil settles down onto the ground
        float r = 2.3f * sc;
        FxGeometry.ring(b, cam, at.x, y0, at.z, r, 0.14f * sc, PHANT_WHITE, 0.8f * settle * hold * fade, 64);      // outer ring
        FxGeometry.ring(b, cam, at.x, y0 + 0.01, at.z, r, 0.4f * sc, PHANT_CYAN, 0.22f * settle * hold * fade, 64);
        // answer-hand sweeps once + comes to rest
        double turn = ease(Math.min(1f, p / 0.85f));
        // The hand starts a quarter turn behind yaw and sweeps one full turn, finishing by p=0.85
        // before the fade.
        double hand = yaw - Math.PI / 2 - turn * Math.PI * 2;
        FxGeometry.ringArc(b, cam, at.x, y0 + 0.015, at.z, r * 0.5f, r * 0.8f, hand, hand + 0.9, PHANT_CYAN, 0.24f * settle * hold * fade, 14);
        Vec3 hub = new Vec3(at.x, y0 + 0.03, at.z);
        Vec3 tip = new Vec3(at.x + Math.cos(hand) * r * 0.9, y0 + 0.03, at.z + Math.sin(hand) * r * 0.9);
        FxGeometry.segment(b, cam, L, U, hub, tip, 0.3f * sc, PHANT_CYAN, 0.4f * settle * hold * fade);          // sword-hand blade (sheath)
        FxGeometry.segment(b, cam, L, U, hub, tip, 0.12f * sc, PHANT_WHITE, 0.95f * settle * hold * fade);        // blade core
        FxGeometry.spark(b, cam, L, U, hub.x, hub.y + 0.05, hub.z, 0.24f * sc, PHANT_WHITE, PHANT_VIOLET, 0.9f * settle * hold * fade);
        // phrases (burst particles) lift off the ring and dissolve
        for (int i = 0; i < 14; i++) {
            double a = i * 2.399 + 0.6;
            double d = (0.5 + (i % 5) * 0.38) * sc;
            double t = (age * 0.05 + i * 0.137) % 1.0;
            // Ease-out rise: fast at first, then slowing near the top. At t=0.5 it has already
            // covered 75% of the 2.6*sc climb.
            double rise = 1.0 - (1.0 - t) * (1.0 - t);
            double mx = at.x + Math.cos(a) * d, mz = at.z + Math.sin(a) * d;
            double my = y0 + rise * 2.6 * sc;
            // Brightness runs from 1 at the start of the rise to 0.4 at the top, so the particles
            // dim but never fully vanish before they wrap.
            float life = (float) (1.0 - t) * 0.6f + 0.4f;
            FxGeometry.segment(b, cam, L, U, new Vec3(mx, my - (1.0 - t) * 0.35 * sc, mz), new Vec3(mx, my, mz),
                    0.06f * sc, PHANT_CYAN, 0.5f * life * hold * fade);
            FxGeometry.spark(b, cam, L, U, mx, my, mz, 0.11f * sc, PHANT_WHITE, PHANT_CYAN, 0.85f * life * hold * fade);
        }
    }

    /**
     * Phantom Danse. Six phantoms circle the caster on their own bobbing beats,
     * linked at the waist by sagging, shivering strands. A bell flash marks the
     * start and the end of the cast. Cyan and lavender against pale white.
     */
    private static void pkPhantDanse(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        final double twoPi = Math.PI * 2;
        // Fade-in ramp. It reaches full at p = 0.20, so p = 0.10 passes 0.5 to ease.
        float rise = ease(Math.min(1.0f, p / 0.20f));                            // fade in
        // Stays at 1 until p = 0.82, then falls linearly to 0 at p = 1.0 (p = 0.91 gives 0.5). A p
        // above 1 would turn it negative, so it assumes p stays within 0..1.
        float reset = 1.0f - Math.max(0.0f, (p - 0.82f) / 0.18f);                // fade out near the end
        int swarm = 6;
        Vec3[] orb = new Vec3[swarm];
        // Neighbouring phantoms are 60 degrees apart. The slow spin and the lean move all six
        // together, so the spacing never changes.
        for (int i = 0; i < swarm; i++) {
            // Shared slow rotation plus a sinusoidal lean.
            double ang = twoPi / swarm * i + phase * 0.045 + 0.12 * Math.sin(phase * 0.42);
            // Each phantom's radius breathes in its own phase.
            double r = (3.1 + 0.30 * Math.sin(phase * 0.14 + i * Math.PI)) * sc * (0.60 + 0.40 * rise);
            double px = ctr.x + Math.cos(ang) * r;
            double pz = ctr.z + Math.sin(ang) * r;
            // Each phantom bobs on its own beat.
            double bob = Math.max(0.0, Math.sin(phase * 0.42 + i * 1.05));
            double py = ctr.y + 0.10 + bob * bob * 0.22 * sc;
            // With an even swarm the colours alternate all the way round, including the wrap from
            // the last phantom back to the first.
            int dark = (i % 2 == 0) ? PHANT_CYAN : PHANT_VIOLET;                       // cyan / lavender
            int light = PHANT_WHITE;
            FxGeometry.tendril(buf, cam, L, U, px, py, pz, 1.7f * sc, 0.12f * sc,
                    phase * 0.3f + i, 0.34f * sc, dark, light, 0.62f * rise * reset * fade, 8);
            FxGeometry.spark(buf, cam, L, U, px, py + 1.85 * sc, pz, 0.20f * sc, light, PHANT_CYAN,
                    0.90f * rise * reset * fade);
            orb[i] = new Vec3(px, py + 1.0 * sc, pz);   // waist point the strands hang from
        }

        // Sagging strands between neighbouring phantoms, with an occasional sharp shiver.
        int n = 8;
        for (int i = 0; i < swarm; i++) {
            // The modulo joins the last phantom to the first, closing the ring of strands.
            Vec3 a = orb[i], b = orb[(i + 1) % swarm];
            // Raising the clamped sine to the 8th power keeps the shiver near its 0.04 * sc floor
            // and spikes it toward 0.24 * sc only near the sine's peak.
            double shiver = (0.04 + 0.20 * Math.pow(Math.max(0.0, Math.sin(phase * 0.37 + i * 1.3)), 8.0)) * sc;
            // Eight segments need n + 1 = 9 points.
            Vec3[] chain = new Vec3[n + 1];
            float[] cw = new float[n + 1], cc = new float[n + 1];
            float[] ca = new float[n + 1], ck = new float[n + 1];
            int[] cd = new int[n + 1], cb = new int[n + 1];
            for (int k = 0; k <= n; k++) {
                float v = (float) k / n;
                double droop = Math.sin(v * Math.PI) * 0.28 * sc;
                // Endpoints get no jitter. The droop sine is also 0 there, so each strand stays
                // pinned to both waist points.
                double jit = (k == 0 || k == n) ? 0 : Math.sin(phase * 2.3 + k * 1.7 + i) * shiver;
                chain[k] = new Vec3(a.x + (b.x - a.x) * v,
                        a.y + (b.y - a.y) * v - droop + jit,
                        a.z + (b.z - a.z) * v);
                cw[k] = 0.11f * sc;
                cc[k] = 0.04f * sc;
                cd[k] = PHANT_VIOLET;
                cb[k] = PHANT_WHITE;
                ca[k] = 0.60f * rise * reset * fade;
                ck[k] = 0.70f * rise * reset * fade;
            }
            // The wide, dimmer pass is drawn first and the narrow bright core over it. Swapping
            // the two would bury the core.
            FxGeometry.softStrand(buf, cam, L, U, chain, cw, cd, ca);
            FxGeometry.softStrand(buf, cam, L, U, chain, cc, cb, ck);
        }

        // Bell flash at the start and the end of the cast: a bright top point, a beam
        // down to the ground and puffs spreading out and sinking as it fades.
        float bell = Math.max(1.0f - p / 0.14f, (p - 0.86f) / 0.14f);
        if (bell > 0.0f) {
            double top = ctr.y + 3.4 * sc;
            FxGeometry.spark(buf, cam, L, U, ctr.x, top, ctr.z, 0.9f * bell * sc, PHANT_WHITE, PHANT_CYAN, 0.95f * bell * fade);
            FxGeometry.segment(buf, cam, L, U, new Vec3(ctr.x, top, ctr.z), new Vec3(ctr.x, ctr.y + 0.1, ctr.z), 0.22f * sc,
                    PHANT_WHITE, 0.7f * bell * fade);
            for (int i = 0; i < 8; i++) {
                // A step of 0.785 is close to a quarter of PI, so the 8 puffs nearly close a full
                // circle.
                double a = i * 0.785 + 0.3;
                // The puffs spread from 0.6 to 2.2 times sc and sink 1.2 * sc as the bell dims.
                double d = (0.6 + (1.0f - bell) * 1.6) * sc;
                FxGeometry.puff(buf, cam, L, U, ctr.x + Math.cos(a) * d, top - (1.0f - bell) * 1.2 * sc,
                        ctr.z + Math.sin(a) * d, 0.34f * sc, PHANT_VEIL, PHANT_VIOLET, 0.5f * bell * fade, 8);
            }
        }
    }

    /**
     * Anomaly Chain. Chain-lightning to three points around the caster - jagged forks
     * arc out from a focal node, with a spark at each end. Pink and purple bolts.
     */
    private static void pkAnomChain(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.FORWARD, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_chain");
        float g = ease(p);
        Vec3 start = new Vec3(ctr.x, ctr.y + 1.0 * sc, ctr.z);
        for (int b = 0; b < 3; b++) {
            // The three branches sit 120 degrees apart and turn slowly with phase.
            double a = phase * 0.2 + b * (Math.PI * 2.0 / 3.0);
            // Branch lengths are 2.0, 3.2 and 4.4 times sc at full extent. Each grows from 40 % as
            // the cast eases in.
            double d = (2.0 + b * 1.2) * sc * (0.4 + g * 0.6);
            Vec3 endPt = new Vec3(ctr.x + Math.cos(a) * d, ctr.y + (1.0 + Math.sin(phase * 0.3 + b) * 0.4) * sc,
                    ctr.z + Math.sin(a) * d);
            Vec3 prev = start;
            for (int step = 1; step <= 3; step++) {
                double t = step / 3.0;
                // Intermediate joints are pushed off the straight line by phase-driven offsets,
                // which gives the bolt its jagged shape.
                Vec3 point = start.lerp(endPt, t).add(
                        Math.sin(phase * 0.5 + b * 3 + step * 7) * 0.4 * sc, Math.cos(phase * 0.5 + b * 2 + step * 5) * 0.4 * sc,
                        Math.sin(b + step) * 0.3 * sc);
                // The last joint snaps back onto endPt, so the bolt ends exactly where its spark
                // is drawn.
                if (step == 3) point = endPt;
                // Both passes share the same joints. The wide tinted pass goes first and the thin
                // core over it.
                FxGeometry.segment(buf, cam, L, U, prev, point, 0.10f * sc, ANOM_GLOW, (0.85f - g * 0.4f) * fade);
                FxGeometry.segment(buf, cam, L, U, prev, point, 0.05f * sc, st.core(), (0.9f - g * 0.4f) * fade);
                prev = point;
            }
            FxGeometry.spark(buf, cam, L, U, endPt.x, endPt.y, endPt.z, 0.16f * sc, ANOM_VIOLET, st.glow(), (0.8f - g * 0.4f) * fade);
        }
    }

    /**
     * Anomaly Vortex. A towering tornado - stacked rings opening upward
     * and orbiting debris spiraling inward as it rises.
     */
    private static void pkAnomVortex(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.STORM, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_vortex");
        float g = ease(p);
        int rings = 4;
        for (int i = 0; i < rings; i++) {
            // Ring radii run 3.0, 2.45, 1.9 and 1.35 times sc at heights 3.0, 2.3, 1.6 and 0.9
            // times sc. The widest ring sits highest, so the funnel opens upward.
            float frac = i / (float) rings;
            double rr = (3.0 - frac * 2.2) * sc;
            double rh = ctr.y + 0.2 + (3.0 - i * 0.7) * sc;
            FxGeometry.ring(buf, cam, ctr.x, rh, ctr.z, (float) rr, 0.10f * sc, i % 2 == 0 ? ANOM_VIOLET : st.accent(), (0.7f - g * 0.3f) * fade, 40);
        }
        for (int k = 0; k < 16; k++) {
            // Steps of a quarter of PI repeat every 8 motes. The 16 motes share angles in pairs,
            // split by a rise offset of 0.48.
            double a = phase * 0.22 + k * (Math.PI / 4.0);
            // Wraps rise back into 0..1, so each mote restarts at the outer edge. Java's % keeps
            // the sign of a negative phase, which would make rise negative.
            float rise = (float) ((phase * 0.03f + k * 0.06f) % 1.0);
            // The radius shrinks to 0 as rise reaches 1, drawing debris inward as it climbs.
            double rr = 3.2 * (1.0f - rise) * sc;
            double ry = ctr.y + 0.2 + rise * 2.6 * sc;
            FxGeometry.spark(buf, cam, L, U, ctr.x + Math.cos(a) * rr, ry, ctr.z + Math.sin(a) * rr, 0.10f * sc,
                    k % 2 == 0 ? ANOM_GLOW : st.core(), st.glow(), (0.75f - rise * 0.4f) * fade);
        }
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.05, ctr.z, (0.4f + g * 2.0f) * sc, 0.14f * sc, ANOM_VIOLET, (0.6f - g * 0.4f) * fade, 44);
    }

    /**
     * Anomaly Cone. A forward cone of spikes fanning out ahead,
     * with a growing spark at the cone's origin.
     */
    private static void pkAnomCone(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.FORWARD, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_cone");
        float g = ease(p);
        // Forward unit vector on the ground plane, with yaw taken in radians.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double cy = ctr.y + 1.0 * sc;
        Vec3 base = new Vec3(ctr.x, cy, ctr.z);
        for (int s = -3; s <= 3; s++) {
            double spread = s * 0.26;
            // Each step off the centre line shortens a spike by 6 %, so the outermost spikes are
            // 18 % shorter.
            double rr = (2.5 + g * 2.5) * sc * (1.0 - Math.abs(s) * 0.06);
            // Rotates the forward vector by spread radians around the vertical. Seven spikes fan
            // across plus or minus 0.78 rad.
            double ca = fx * Math.cos(spread) - fz * Math.sin(spread);
            double cb = fx * Math.sin(spread) + fz * Math.cos(spread);
            Vec3 tip = new Vec3(base.x + ca * rr, cy + Math.sin(phase * 0.3 + s) * 0.2, base.z + cb * rr);
            FxGeometry.spike(buf, cam, L, U, base, tip, 0.10f * sc, st.core(), ANOM_VIOLET, (0.8f - g * 0.45f) * fade);
        }
        FxGeometry.spark(buf, cam, L, U, base.x, base.y, base.z, (0.3f + g * 0.5f) * sc, ANOM_GLOW, st.accent(), (0.8f - g * 0.4f) * fade);
    }

    /**
     * Anomaly Tether. A long tether reaching straight forward from the caster,
     * with motes running along it.
     */
    private static void pkAnomTether(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.FORWARD, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_tether");
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double cy = ctr.y + 1.0 * sc;
        double reach = 5.0 * sc;
        Vec3 origin = new Vec3(ctr.x, cy, ctr.z);
        Vec3 tip = new Vec3(ctr.x + fx * reach, cy, ctr.z + fz * reach);
        FxGeometry.segment(buf, cam, L, U, origin, tip, 0.09f * sc, ANOM_VIOLET, 0.7f * fade);
        FxGeometry.segment(buf, cam, L, U, origin, tip, 0.04f * sc, st.core(), 0.85f * fade);
        // Motes traveling along the tether from its far end back toward the caster.
        for (int k = 0; k < 4; k++) {
            // tt runs from 0 at the tip to 1 at the caster, then wraps. The quarter offsets keep
            // the four motes evenly spaced.
            float tt = (float) ((phase * 0.05f + k * 0.25f) % 1.0);
            Vec3 pt = tip.lerp(origin, tt);
            FxGeometry.spark(buf, cam, L, U, pt.x, pt.y, pt.z, 0.13f * sc, st.glow(), ANOM_GLOW, 0.8f * fade);
        }
    }

    /**
     * Anomaly Dash. A surging lunge - a streak from behind the caster to a head
     * racing forward, with sparks along it.
     */
    private static void pkAnomDash(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.TRAIL, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_dash");
        float g = ease(p);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double cy = ctr.y + 1.0 * sc;
        // The head starts at the caster and reaches 3 * sc ahead. The tail stays fixed 1.5 * sc
        // behind.
        Vec3 leadPos = new Vec3(ctr.x + fx * (g * 3.0) * sc, cy, ctr.z + fz * (g * 3.0) * sc);
        Vec3 tail = new Vec3(ctr.x - fx * 1.5 * sc, cy, ctr.z - fz * 1.5 * sc);
        FxGeometry.segment(buf, cam, L, U, tail, leadPos, 0.22f * sc, ANOM_VIOLET, (0.7f - g * 0.4f) * fade);
        FxGeometry.segment(buf, cam, L, U, tail, leadPos, 0.10f * sc, st.glow(), (0.85f - g * 0.4f) * fade);
        for (int k = 0; k < 5; k++) {
            // t reaches only 0.8, so no spark sits right on the head.
            double t = k / 5.0;
            Vec3 d = tail.lerp(leadPos, t);
            FxGeometry.spark(buf, cam, L, U, d.x, d.y + Math.sin(phase + k) * 0.2, d.z, 0.10f * sc,
                    k % 2 == 0 ? ANOM_GLOW : st.accent(), st.glow(), (0.7f - g * 0.4f) * fade);
        }
    }

    /**
     * Anomaly Launch. A rising vertical beam, sparks corkscrewing up the column,
     * and a launch wave rolling out at the ground.
     */
    private static void pkAnomLaunch(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.BURST, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_launch");
        float g = ease(p);
        double riseTop = ctr.y + (1.0 + g * 4.0) * sc;
        // Vertical launch beam.
        Vec3 bot = new Vec3(ctr.x, ctr.y + 0.1, ctr.z);
        Vec3 top = new Vec3(ctr.x, riseTop, ctr.z);
        FxGeometry.segment(buf, cam, L, U, bot, top, 0.18f * sc, ANOM_VIOLET, (0.7f - g * 0.3f) * fade);
        FxGeometry.segment(buf, cam, L, U, bot, top, 0.08f * sc, st.glow(), (0.8f - g * 0.3f) * fade);
        // Corkscrewing sparks rising the launch column.
        for (int k = 0; k < 12; k++) {
            // Steps of a third of PI repeat every 6 sparks, so each angle holds two sparks at
            // different heights.
            double a = phase * 0.2 + k * (Math.PI / 3.0);
            // Wraps into 0..1. A spark reaching the top restarts at the base on a narrower radius
            // of 0.8 * sc.
            float rise = (float) ((phase * 0.04f + k * 0.08f) % 1.0);
            double rr = (0.8 - rise * 0.5) * sc;
            FxGeometry.spark(buf, cam, L, U, ctr.x + Math.cos(a) * rr, ctr.y + 0.2 + rise * 4.0 * sc,
                    ctr.z + Math.sin(a) * rr, 0.10f * sc, k % 2 == 0 ? ANOM_GLOW : st.accent(), st.glow(), (0.75f - rise * 0.4f) * fade);
        }
        // Launch wave rolling out below.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.05, ctr.z, (0.4f + g * 2.4f) * sc, 0.16f * sc, ANOM_VIOLET, (0.65f - g * 0.45f) * fade, 44);
    }

    /**
     * Anomaly Drain. Motes spiraling inward and down to a pulsing core,
     * over a shrinking ground ring.
     */
    private static void pkAnomDrain(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.AURA, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_drain");
        float g = ease(p);
        double cy = ctr.y + 1.0 * sc;
        // Motes converging inward from every side.
        for (int k = 0; k < 14; k++) {
            // The negative phase term turns this swirl the opposite way from the other spirals.
            // Its 7 angles are each shared by two motes.
            double a = -phase * 0.2 + k * (Math.PI * 2.0 / 7);
            float t = (float) ((phase * 0.035f + k * 0.07f) % 1.0);
            double rr = 3.0 * (1.0f - t) * sc;
            // Motes start 0.6 + 1.2 * sc above the ground at the rim and descend to 0.6 at the
            // centre.
            FxGeometry.spark(buf, cam, L, U, ctr.x + Math.cos(a) * rr, ctr.y + 0.6 + (1.0 - t) * 1.2 * sc,
                    ctr.z + Math.sin(a) * rr, 0.11f * sc, k % 3 == 0 ? ANOM_VIOLET : st.glow(), ANOM_GLOW, (0.8f - t * 0.4f) * fade);
        }
        // Pulsing core.
        float pulse = 0.5f + 0.5f * (float) Math.sin(phase * 0.4);
        FxGeometry.spark(buf, cam, L, U, ctr.x, cy, ctr.z, (0.3f + pulse * 0.4f) * sc, ANOM_GLOW, st.glow(), 0.75f * fade);
        // The ring shrinks from 2.6 to 0.8 times sc over the cast.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.04, ctr.z, (2.6f - g * 1.8f) * sc, 0.10f * sc, ANOM_VIOLET, 0.5f * fade, 40);
    }

    /**
     * Anomaly Teamward. Two expanding protective rings at the ground and
     * slanted strokes leaning in over the target.
     */
    private static void pkAnomTeamward(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.AURA, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_teamward");
        float g = ease(p);
        // Expanding protective rings at ground level.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.05, ctr.z, (0.6f + g * 5.0f) * sc, 0.20f * sc, st.accent(), (0.7f - g * 0.5f) * fade, 56);
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.05, ctr.z, (0.4f + g * 4.4f) * sc, 0.10f * sc, ANOM_VIOLET, (0.6f - g * 0.45f) * fade, 56);
        // Strokes from the ground circle leaning inward and up over the target.
        int pillars = 10;
        for (int i = 0; i < pillars; i++) {
            double a = i * (Math.PI * 2.0 / pillars);
            double rr = 2.2 * sc;
            Vec3 base = new Vec3(ctr.x + Math.cos(a) * rr, ctr.y + 0.1, ctr.z + Math.sin(a) * rr);
            // Tips sit at half the base radius, 1.6 * sc up, so the strokes lean inward over the
            // target.
            Vec3 tip = new Vec3(ctr.x + Math.cos(a) * rr * 0.5, ctr.y + 1.6 * sc, ctr.z + Math.sin(a) * rr * 0.5);
            FxGeometry.segment(buf, cam, L, U, base, tip, 0.06f * sc, ANOM_GLOW, 0.4f * fade);
        }
    }

    /**
     * Anomaly Suspend. Rings rising and fading over a suspension field,
     * ringed by hovering motes.
     */
    private static void pkAnomSuspend(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.AURA, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_suspend");
        // Four rings rising and fading over the suspension field.
        for (int s = 0; s < 4; s++) {
            // The rings are staggered a quarter cycle apart. Alpha reaches 0 at the top, so the
            // wrap back to the bottom does not pop.
            float frac = (float) ((phase * 0.03f + s * 0.25f) % 1.0);
            double ry = ctr.y + 0.2 + frac * 3.0 * sc;
            FxGeometry.ring(buf, cam, ctr.x, ry, ctr.z, 2.2f * sc, 0.10f * sc, s % 2 == 0 ? ANOM_VIOLET : st.core(), 0.7f * (1.0f - frac) * fade, 40);
        }
        // Suspended field motes.
        for (int k = 0; k < 10; k++) {
            // With 5 angle steps, the 10 motes pair up on each angle. Their separate bob phases
            // keep each pair apart vertically.
            double a = phase * 0.1 + k * (Math.PI * 2.0 / 5);
            double rr = 2.0 * sc;
            FxGeometry.spark(buf, cam, L, U, ctr.x + Math.cos(a) * rr, ctr.y + 1.2 * sc + Math.sin(phase * 0.2 + k) * 0.6 * sc,
                    ctr.z + Math.sin(a) * rr, 0.11f * sc, ANOM_GLOW, st.glow(), 0.7f * fade);
        }
    }

    /**
     * Anomaly Wish. A star point descending from overhead with short rays
     * around it, and a ring at chest height.
     */
    private static void pkAnomWish(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.TRAIL, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_wish");
        float g = ease(p);
        // Star point overhead, sinking and shrinking as the cast proceeds.
        double starY = ctr.y + (4.0 - g * 3.0) * sc;
        FxGeometry.spark(buf, cam, L, U, ctr.x, starY, ctr.z, (0.4f + (1.0f - g) * 0.4f) * sc, ANOM_GLOW, st.accent(), 0.85f * fade);
        // Short horizontal rays radiating from the star.
        for (int k = 0; k < 6; k++) {
            double a = phase * 0.1 + k * (Math.PI / 3.0);
            Vec3 inner = new Vec3(ctr.x, starY, ctr.z);
            Vec3 outer = inner.add(Math.cos(a) * 0.7 * sc, 0.0, Math.sin(a) * 0.7 * sc);
            FxGeometry.segment(buf, cam, L, U, inner, outer, 0.06f * sc, ANOM_VIOLET, 0.7f * fade);
        }
        // Ring around the caster at chest height.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 1.0 * sc, ctr.z, (0.6f + g * 0.3f) * sc, 0.08f * sc, ANOM_GLOW, 0.6f * fade, 36);
    }

    /**
     * Flame Field - Jab. A forward thrust of flame - a beam of heat from the
     * caster to a flame tongue at the tip, with sparks kicking off it.
     */
    private static void fireJab(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        // Forward axis from the yaw.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double up = ctr.y + 1.1 * sc;
        // Flame tongue at the tip, reaching further as the cast eases in.
        double reach = (1.0 + g * 1.3) * sc;
        Vec3 tip = new Vec3(ctr.x + fx * reach, up, ctr.z + fz * reach);
        // The tongue's base sits a fixed 0.30 below the beam height, unscaled by sc.
        FxGeometry.flameTongue(buf, cam, L, U, tip.x, up - 0.30, tip.z, 0.9f * sc, 0.35f * sc, st.glow(), st.accent(), 0.85f * fade, phase * 0.6f);
        // The beam of heat itself, caster to tip.
        FxGeometry.segment(buf, cam, L, U, new Vec3(ctr.x, up, ctr.z), tip, 0.14f * sc, st.core(), 0.7f * fade);
        // Sparks kicking off the leading edge.
        for (int i = 0; i < 5; i++) {
            double a = phase * 0.5 + i * 1.3;
            // The sideways radius of 0.2 against 0.3 makes the spark orbit an ellipse rather than
            // a circle.
            FxGeometry.spark(buf, cam, L, U, tip.x + Math.cos(a) * 0.3 * sc, up + Math.sin(a) * 0.3 * sc,
                    tip.z + Math.sin(a) * 0.2 * sc, 0.1f * sc, st.accent(), st.glow(), (0.6f - g * 0.3f) * fade);
        }
    }

    /**
     * Flame Field - Erupt. Flame tongues tearing up from the ground around the
     * caster, growing as the cast proceeds, over a spreading scorch ring.
     */
    private static void fireErupt(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        float g = ease(p);
        int tongues = 5;
        for (int i = 0; i < tongues; i++) {
            double a = (Math.PI * 2.0 / tongues) * i + phase * 0.1;
            // Tongues sit close at 0.3 * sc. Only their height grows, from 1.4 to 2.4 times sc.
            double r = 0.3 * sc;
            FxGeometry.flameTongue(buf, cam, L, U, ctr.x + Math.cos(a) * r, ctr.y + 0.1,
                    ctr.z + Math.sin(a) * r, (1.4f + g * 1.0f) * sc, 0.4f * sc, st.glow(), st.accent(), 0.85f * fade, phase * 0.7f + i);
        }
        // Scorch ring spreading at the roots.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.05, ctr.z, (0.4f + g * 3.0f) * sc, 0.3f * sc, st.core(), (0.7f - g * 0.5f) * fade, 40);
    }

    /**
     * Flame Field - Shroud of Flame. Tongues of flame circling the caster at
     * two heights, with a breathing ring around the body.
     */
    private static void heatShroud(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        int tongues = 8;
        for (int i = 0; i < tongues; i++) {
            double a = (Math.PI * 2.0 / tongues) * i + phase * 0.15;
            double r = 0.8 * sc;
            // Odd tongues are lifted 0.5 * sc, giving two alternating tiers.
            double y = ctr.y + 0.3 * sc + ((i % 2 != 0) ? 0.5 * sc : 0.0);
            FxGeometry.flameTongue(buf, cam, L, U, ctr.x + Math.cos(a) * r, y, ctr.z + Math.sin(a) * r,
                    0.8f * sc, 0.28f * sc, st.glow(), st.accent(), 0.7f * fade, phase * 0.6f + i);
        }
        // Breathing corona.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 1.0 * sc, ctr.z, (0.8f + 0.1f * (float) Math.sin(phase * 0.3)) * sc, 0.14f * sc, st.core(), 0.5f * fade, 32);
    }

    /** Blazing dash: six staggered flame tongues trailing behind the player. */
    private static void blazingDash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Forward unit vector on the ground plane for this yaw in radians: yaw 0 gives (0, 1), so
        // +Z is straight ahead; (cos, sin) is the sideways axis.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // trail = 6 tongues strung out along the forward axis, receding behind you
        double cy = at.y + 1.0 * sc;
        for (int i = 0; i < 6; i++) {
            // Negative distance puts each tongue behind the player: tongue 0 sits 0.3·sc back,
            // tongue 5 sits 2.3·sc back, spaced 0.4·sc apart.
            double d = -(0.3 + i * 0.4) * sc;
            // Later tongues sit lower, shorter, wider and fainter; at i = 5 the height is 0.4·sc,
            // the width 0.70·sc and the alpha 0.3·fade, so every tongue stays visible.
            FxGeometry.flameTongue(b, cam, L, U, at.x + fx * d, cy - i * 0.05, at.z + fz * d,
                    (0.9f - i * 0.10f) * sc, (0.30f + i * 0.08f) * sc, s.glow(), s.accent(), (0.7f - i * 0.08f) * fade, age * 0.7f + i);
        }
        // Spark at chest height on the player marks the start of the trail.
        FxGeometry.spark(b, cam, L, U, at.x, cy, at.z, 0.4f * sc, s.accent(), s.glow(), 0.8f * fade);
    }

    /** Eternal pyre: a column of flame rising around the player. */
    private static void eternalPyre(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The eased progress drives both rings; the flame column itself does not grow with p.
        float g = ease(p);
        // column of flames rising
        for (int layer = 0; layer < 5; layer++) {
            double y = at.y + layer * 0.7 * sc;
            for (int i = 0; i < 4; i++) {
                // Four tongues per layer sit a quarter turn apart, and each layer is turned 0.4
                // rad further so the column spirals instead of stacking in straight lines.
                double a = age * 0.12 + i * (Math.PI / 2) + layer * 0.4;
                // Radius narrows as the column rises, from 0.5·sc at the bottom layer to 0.26·sc
                // at layer 4; alpha drops from 0.8 to 0.4 along with it.
                double r = (0.5 - layer * 0.06) * sc;
                FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r,
                        1.0f * sc, 0.35f * sc, s.glow(), s.accent(), (0.8f - layer * 0.10f) * fade, age * 0.6f + i + layer);
            }
        }
        // crown ring
        FxGeometry.ring(b, cam, at.x, at.y + 3.4 * sc, at.z, (0.5f + g * 0.4f) * sc, 0.16f * sc, s.core(), 0.6f * fade, 32);
        // horizon ring racing out
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.6f + g * 1.4f) * sc, 0.24f * sc, s.accent(), (0.5f - g * 0.3f) * fade, 40);
    }

    /**
     * Inferno wall: a sheet of flame tongues rising ahead of the player, with a
     * bright line drawn along its base.
     */
    private static void wall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The tongues' height scales with g, so at p = 0 the wall starts with no height and rises
        // as the cast goes on.
        float g = ease(p);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Sideways axis, at right angles to the forward vector, used to spread the wall across.
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double dist = 3.4 * sc;
        // Seventeen tongues spaced 0.64·sc apart give a wall about 10.2·sc wide, centred 3.4·sc
        // ahead.
        for (int i = -8; i <= 8; i++) {
            double bx = at.x + fx * dist + lx * (i * 0.64 * sc);
            double bz = at.z + fz * dist + lz * (i * 0.64 * sc);
            // Outer tongues are slightly lower: the end ones at |i| = 8 reach 1.8·sc against
            // 2.2·sc in the middle, before scaling by g.
            float h = (2.2f - Math.abs(i) * 0.05f) * sc * g;
            FxGeometry.flameTongue(b, cam, L, U, bx, at.y + 0.1, bz, h, 0.42f * sc,
                    s.glow(), s.accent(), 0.85f * fade, age * 0.55f + i * 1.3f);
        }
        // The base line runs 5.4·sc out to each side, just past the outermost tongues at 5.12·sc.
        Vec3 lEnd = new Vec3(at.x + fx * dist + lx * 5.4 * sc, at.y + 0.08, at.z + fz * dist + lz * 5.4 * sc);
        Vec3 rEnd = new Vec3(at.x + fx * dist - lx * 5.4 * sc, at.y + 0.08, at.z + fz * dist - lz * 5.4 * sc);
        FxGeometry.segment(b, cam, L, U, lEnd, rEnd, 0.34f * sc, s.core(), 0.7f * fade);
    }

    /**
     * Astral Sun: a bright radiant star over the player with a circle of flame
     * rays and an expanding shockwave.
     */
    private static void sun(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);   // ripen: the core and rays grow with the cast
        double cy = at.y + 1.6 * sc;
        // the star core
        FxGeometry.spark(b, cam, L, U, at.x, cy, at.z, (0.8f + g * 2.0f) * sc, s.accent(), s.glow(), 0.9f * fade);
        // slowly turning rays
        int rays = 12;
        for (int i = 0; i < rays; i++) {
            double a = age * 0.14 + i * (2 * Math.PI / rays);
            // The rays' circle opens from 1.4·sc to 2.8·sc as g goes from 0 to 1.
            double r = (1.4f + g * 1.4f) * sc;
            double bx = at.x + Math.cos(a) * r, bz = at.z + Math.sin(a) * r;
            // each ray is a flame tongue on the circle around the core
            FxGeometry.flameTongue(b, cam, L, U, bx, cy - 0.6, bz, 1.2f * sc, 0.28f * sc,
                    s.glow(), s.accent(), 0.75f * fade, age * 0.6f + i);
        }
        // expanding shockwave
        FxGeometry.ring(b, cam, at.x, cy, at.z, (1.0f + g * 2.6f) * sc, 0.5f * sc, s.glow(), 0.5f * fade, 40);
    }

    /**
     * Whirlpool: a funnel of concentric rings narrowing to a drain at the
     * feet, motes riding the current down.
     */
    private static void whirlpool(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);   // grow: the funnel opens with the cast
        // funnel rings: a stack of wide-to-narrow bands, slowly tightening
        int rings = 7;
        for (int i = 0; i < rings; i++) {
            // rings must stay above 1 or this divides by zero; with 7 rings, t steps by 1/6.
            float t = (float) i / (rings - 1);          // 0 at top (wide) → 1 at drain (narrow)
            double y = at.y + (2.4 - t * 2.4) * sc;
            // The top ring has radius (6.1 + 0.8·g)·sc and the drain ring keeps 0.5·sc whatever g
            // is.
            float r = (0.5f + (1.0f - t) * (5.6f + g * 0.8f)) * sc;
            FxGeometry.ring(b, cam, at.x, y, at.z, r, 0.20f * sc, s.glow(), (0.7f - t * 0.3f) * fade, 48);
        }
        // motes spiralling down the funnel walls
        int motes = 22;
        for (int i = 0; i < motes; i++) {
            // Each mote loops its fall every 1/0.06 ≈ 16.7 age units; the i·0.11 offset staggers
            // the motes so they don't all fall together.
            float t = (float) ((age * 0.06f + i * 0.11f) % 1.0);
            // Subtracting t·6 winds each mote about one turn as it falls; the -age term turns the
            // whole swarm.
            double ang = -age * 0.25 + i * (2 * Math.PI / motes) - t * 6.0;   // spiral inward as it falls
            // Radius and height follow the same t, so motes run from 6.2·sc at the top down to
            // 0.4·sc at the drain, roughly along the funnel walls.
            double r = (5.8 * (1.0f - t) + 0.4) * sc;
            double y = at.y + (2.4 - t * 2.4) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r,
                    0.18f * sc, s.core(), s.glow(), (0.8f - t * 0.5f) * fade);
        }
        // pull indicator: ground ring
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (1.0f + g * 1.6f) * sc, 0.34f * sc, s.accent(), 0.5f * fade, 40);
    }

    /**
     * Tremor: spike shards jutting up from the ground around the player, and
     * concentric impact waves.
     */
    private static void tremor(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // slabs: spikes scattered on a ring around the epicentre
        int slabs = 20;
        for (int i = 0; i < slabs; i++) {
            // Even spacing plus a ±0.2 rad wobble that changes over time keeps the ring of spikes
            // from looking too regular.
            double ang = i * (2 * Math.PI / slabs) + 0.2 * Math.sin(age * 0.1 + i);
            // (i·53 % 100) gives each slab a fixed scatter in [0, 0.99]; for example i = 3 gives
            // 59, so that slab sits at 0.877 of the base radius.
            double r = (5.0 + g * 6.5) * sc * (0.7 + 0.3 * ((i * 53 % 100) / 100.0));
            float ph = (float) ((age * 0.05f + i * 0.09f) % 1.0);
            // sin(ph·π) rises from 0 to 1 and back to 0 over each cycle, so every spike juts up
            // and sinks again, out of phase with its neighbours.
            float lift = (float) Math.sin(ph * Math.PI);
            double h = (0.5 + lift * 1.4) * sc;
            // each slab is a spike: base on the ground, tip lifting and leaning outward
            Vec3 base = new Vec3(at.x + Math.cos(ang) * r, at.y - 0.2, at.z + Math.sin(ang) * r);
            Vec3 tip = base.add(Math.cos(ang) * 0.15 * sc, h, Math.sin(ang) * 0.15 * sc);
            FxGeometry.spike(b, cam, L, U, base, tip, 0.24f * sc, s.core(), s.glow(), (0.5f + lift * 0.4f) * fade);
        }
        // expanding impact waves
        for (int i = 0; i < 3; i++) {
            // Three waves a third apart in phase; the modulo wraps each one back to the centre
            // once it passes full size. With g = 0.8 they sit at phases 0.8, 0.13 and 0.46.
            float phase = (g + i * 0.33f) % 1.0f;
            FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.6f + phase * (6.5f + 2f * g)) * sc,
                    0.26f * sc, s.glow(), (0.7f - phase * 0.6f) * fade, 48);
        }
        // central boss
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 0.3 * sc, at.z, (0.4f + g * 0.5f) * sc, s.accent(), s.glow(), 0.5f * fade);
    }

    /**
     * Water whip: a swaying whip of water arcing out ahead of the player,
     * with trailing droplets.
     */
    private static void waterLash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        double px = at.x + fx * 1.8 * sc, pz = at.z + fz * 1.8 * sc;
        // whip: a jointed curve swaying up and down
        float sweep = (float) Math.sin(age * 0.8) * 0.9f;
        Vec3 prev = null;
        for (int i = -3; i <= 3; i++) {
            // t runs from -1 to 1 across seven joints, which give six segments.
            double t = i / 3.0;
            // The height term peaks at 0.4·sc in the middle and drops to -0.2·sc at the ends, so
            // the whip arches; sweep lifts or drops the whole whip by up to 0.18·sc.
            Vec3 cur = new Vec3(px + lx * t * 1.4 * sc, cy + (0.4 - t * t * 0.6) * sc + sweep * 0.2 * sc, pz + lz * t * 1.4 * sc);
            // The first joint has nothing to join back to, so a segment is drawn only from the
            // second joint on.
            if (prev != null) FxGeometry.segment(b, cam, L, U, prev, cur, 0.10f * sc, s.glow(), 0.8f * fade);
            prev = cur;
        }
        // trailing droplets
        for (int i = 0; i < 5; i++) {
            double a = age * 0.5 + i * 1.3;
            // cos(a) only moves droplets back and forth along the sideways axis, within ±0.8·sc of
            // the whip's centre.
            FxGeometry.spark(b, cam, L, U, px + lx * Math.cos(a) * 0.8 * sc, cy + 0.3 * sc, pz + lz * Math.cos(a) * 0.8 * sc,
                    0.09f * sc, s.core(), s.glow(), 0.5f * fade);
        }
    }

    /**
     * Tsunami: a towering wall of crested water sweeping forward from the
     * player — layered faces, a glowing frontal lip that curls over the top,
     * spray kicked up ahead and a wake carried behind.
     */
    private static void tsunami(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        // the wall rolls in: distance sweeps out and the height rises with the cast
        double dist = 1.0 + p * 18.0;
        // The wall is at full height by p = 1/6 and stays there.
        float rise = Math.min(1.0f, p * 6.0f);
        double baseY = at.y + 0.05;

        // the face: stacked translucent sheets across the wall front…
        for (int i = -9; i <= 9; i++) {
            double off = i * 0.6;
            double bx = at.x + fx * dist + lx * off;
            double bz = at.z + fz * dist + lz * off;
            float h = (3.4f - Math.abs(i) * 0.09f) * rise;
            Vec3 base = new Vec3(bx, baseY, bz);
            // The top sits 0.5 further forward than the base, so the face leans into its travel.
            Vec3 top = new Vec3(bx + fx * 0.5, baseY + h, bz + fz * 0.5);   // leaning forward
            FxGeometry.segment(b, cam, L, U, base, top, 0.34f, s.glow(), 0.55f * fade);
            // A wide faint sheet and a narrow bright one are drawn over the same line, which gives
            // a glowing edge around a core.
            FxGeometry.segment(b, cam, L, U, base, top, 0.16f, s.core(), 0.85f * fade);
            // …curling over the lip
            Vec3 curl = new Vec3(top.x + fx * 0.9, top.y - 0.45, top.z + fz * 0.9);
            FxGeometry.segment(b, cam, L, U, top, curl, 0.14f, s.core(), 0.8f * fade);
            // churning white at the crest
            double boil = Math.sin(age * 0.9 + i * 1.7) * 0.18;
            FxGeometry.spark(b, cam, L, U, top.x, top.y + 0.15 + boil, top.z, 0.22f, 0xFFFFFF, s.glow(), 0.75f * fade);
        }
        // spray flying ahead of the wall
        for (int i = 0; i < 10; i++) {
            // (i·37 % 19) - 9 gives fixed side offsets from -9 to 9 steps of 0.55; for example i =
            // 1 gives 28 → 9·0.55 = 4.95.
            double off = ((i * 37 % 19) - 9) * 0.55;
            double lead = 1.0 + ((i * 53 % 100) / 100.0) * 2.2;
            double sy = baseY + 0.6 + ((i * 29 % 100) / 100.0) * 2.6 * rise;
            FxGeometry.spark(b, cam, L, U, at.x + fx * (dist + lead) + lx * off, sy, at.z + fz * (dist + lead) + lz * off,
                    0.13f, 0xFFFFFF, s.core(), 0.5f * fade);
        }
        // churning wake spreading behind the wall
        for (int i = 0; i < 12; i++) {
            double off = ((i * 41 % 19) - 9) * 0.55;
            double back = ((i * 61 % 100) / 100.0) * 3.5;
            double wy = baseY + 0.15 + ((i * 17 % 100) / 100.0) * 0.5;
            // The clamp keeps the wake at least 0.5 in front of the player early in the cast, when
            // dist - back would be behind them.
            FxGeometry.spark(b, cam, L, U, at.x + fx * Math.max(0.5, dist - back) + lx * off, wy,
                    at.z + fz * Math.max(0.5, dist - back) + lz * off,
                    0.16f, s.accent(), s.glow(), 0.4f * fade);
        }
        // line across the foot of the wave front
        Vec3 lEnd = new Vec3(at.x + fx * dist + lx * 5.5, baseY + 0.1, at.z + fz * dist + lz * 5.5);
        // The foot line is 11 wide, slightly wider than the face, whose outer sheets sit ±5.4 out.
        Vec3 rEnd = new Vec3(at.x + fx * dist - lx * 5.5, baseY + 0.1, at.z + fz * dist - lz * 5.5);
        FxGeometry.segment(b, cam, L, U, lEnd, rEnd, 0.4f, s.accent(), 0.55f * fade);
    }

    /**
     * Spark bolt: flickering jagged arcs flashing from the player toward the
     * aim — strobing core, bright forking branch, impact spark.
     */
    private static void sparkBolt(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        // jaggedness re-rolls on a coarse clock
        long seed = (long) (age * 4.0f) * 7331L;
        double cy = at.y + 1.2 * sc;
        float g = ease(p);   // reach: the strike races out to full length
        // main strike toward the aim
        Vec3 from = new Vec3(at.x, cy, at.z);
        Vec3 to = new Vec3(at.x + fx * (3.0 + g * 3.0) * sc, cy, at.z + fz * (3.0 + g * 3.0) * sc);
        FxGeometry.bolt(b, cam, L, U, from, to, seed, 0.08f * sc, s.core(), 0.85f * fade, 7);
        // forking branch
        Vec3 fork = new Vec3(to.x + lx * 1.2 * sc, cy - 0.3 * sc, to.z + lz * 1.2 * sc);
        // seed + 13 gives the fork a different jag pattern from the main strike in the same beat.
        FxGeometry.bolt(b, cam, L, U, to, fork, seed + 13L, 0.06f * sc, s.accent(), 0.7f * fade, 4);
        FxGeometry.spark(b, cam, L, U, to.x, to.y, to.z, 0.2f * sc, s.accent(), s.glow(), 0.8f * fade);
    }

    /**
     * Volt lash: a live whip of jagged arcs fanning out ahead of the player —
     * staccato, re-striking from the hand.
     */
    private static void voltLash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        long seed = (long) (age * 4.0f) * 4111L;   // coarse clock re-strike: the whip flickers
        double cy = at.y + 1.1 * sc;
        Vec3 origin = new Vec3(at.x + fx * 0.4 * sc, cy, at.z + fz * 0.4 * sc);
        // the whip: one jagged arc per lane, middle lane straight ahead and highest
        for (int i = -2; i <= 2; i++) {
            // The end point rises by 0.3·sc for the middle lane, 0.15·sc for lanes ±1 and 0 for
            // lanes ±2.
            Vec3 end = new Vec3(at.x + fx * 2.0 * sc + lx * (i * 0.5) * sc,
                    cy + (2 - Math.abs(i)) * 0.15 * sc,
                    at.z + fz * 2.0 * sc + lz * (i * 0.5) * sc);
            // seed + i·7 gives each lane its own shape within a beat; negative i just moves the
            // seed down.
            FxGeometry.bolt(b, cam, L, U, origin, end, seed + i * 7, 0.06f * sc, s.core(), 0.75f * fade, 4);
        }
    }

    /**
     * Arc surge: forked lightning spearing out to a ring around the player.
     */
    private static void arcSurge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        long seed = (long) (age * 4.0f) * 9173L;
        float g = ease(p);   // surge: the ring races out to full radius
        double cy = at.y + 1.0 * sc;
        Vec3 c = new Vec3(at.x, cy, at.z);
        // 6 forks from the player out around, re-striking each beat
        for (int i = 0; i < 6; i++) {
            double a = i * (Math.PI / 3) + age * 0.1;
            double r = (1.0 + g * 2.5) * sc;
            FxGeometry.bolt(b, cam, L, U, c, new Vec3(at.x + Math.cos(a) * r, cy, at.z + Math.sin(a) * r),
                    seed + i * 11, 0.07f * sc, s.core(), 0.8f * fade, 5);
        }
        FxGeometry.ring(b, cam, at.x, cy, at.z, (0.4f + g * 2.5f) * sc, 0.12f * sc, s.accent(), (0.5f - g * 0.3f) * fade, 32);
    }

    /**
     * Tesla ignition: eight arcs racing in from around the player and
     * converging on him, with a crackling corona on the body.
     */
    private static void teslaIgnite(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        Vec3 body = at.add(0, 1.0 * sc, 0);
        // This beat comes from wall-clock time, not age, so the corona re-strikes every 500 ms
        // whatever the effect's own time does.
        long beat = Util.getMillis() / 500L;   // re-strike 2×/s — the cloud arcs
        teslaCorona(s, b, cam, L, U, body, sc, fade, age, beat);
        for (int i = 0; i < 8; i++) {
            // The eight feet are spaced π/4 apart on a ring of radius 2.6·sc.
            double a = i * Mth.PI / 4.0f + age * 0.05;
            Vec3 foot = new Vec3(at.x + Math.cos(a) * 2.6 * sc, at.y + 0.05, at.z + Math.sin(a) * 2.6 * sc);
            // staggered by index so the converging charge shimmers
            FxGeometry.bolt(b, cam, L, U, foot, body, i * 19L + (long) (age * 0.5f), 0.09f * sc, s.core(), 0.9f * fade, 6);
        }
    }

    /**
     * Tesla arc: a crackling arc cloud around the player's chest — short
     * jagged forks flickering around the body.
     */
    private static void teslaArc(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        Vec3 body = at.add(0, 1.0 * sc, 0);   // chest height
        // the corona is only drawn during the early part of the cast
        if (p < 5.0f / 13.0f) {
            long beat = Util.getMillis() / 500L;   // re-strike 2×/s: a live cloud, not a steady aura
            teslaCorona(s, b, cam, L, U, body, sc, fade, age, beat);
        }
    }

    /** Shared crackling corona: forked arcs flickering between body and surrounding points. */
    private static void teslaCorona(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 body, float sc, float fade, float age, long beat) {
        for (int i = 0; i < 6; i++) {
            // 2.399963 rad is the golden angle, so six points spread around the body without
            // lining up.
            double a = i * 2.399963 + age * 0.35;   // golden-angle scatter, slowly turning
            double h = Mth.sin(age * 0.6f + i * 1.7f) * 0.8;   // height jitters → crackling, not orbiting
            Vec3 from = body.add(Math.cos(a) * 0.3 * sc, h * sc, Math.sin(a) * 0.3 * sc);
            // Each arc ends 1.2 rad further round, further out (0.3 → 0.9·sc) and 0.45·sc higher
            // than where it starts.
            Vec3 to = body.add(Math.cos(a + 1.2) * 0.9 * sc, (h + 0.45) * sc, Math.sin(a + 1.2) * 0.9 * sc);
            // The seed mixes the 500 ms beat, the index and age/2, so an arc changes pattern when
            // either clock ticks.
            FxGeometry.bolt(b, cam, L, U, from, to, beat * 37L + i * 13L + (long) (age * 0.5f), 0.05f * sc, s.accent(), 0.85f * fade, 3);
        }
    }

    /**
     * Capacitor shell: a pulsing shell of arcs cycling around the player.
     */
    private static void capacitorShell(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        long seed = (long) (age * 4.0f) * 2237L;   // re-strike on the coarse clock
        double cy = at.y + 1.0 * sc;
        // 6 arcing brackets around the body that re-strike on the coarse clock
        for (int i = 0; i < 6; i++) {
            double a1 = age * 0.2 + i * (Math.PI / 3);
            // Each bracket spans 1 rad, less than the π/3 gap between brackets, so the shell is
            // broken into pieces.
            double a2 = a1 + 1.0;
            Vec3 p1 = new Vec3(at.x + Math.cos(a1) * sc, cy + Math.sin(age * 0.3 + i) * 0.5 * sc, at.z + Math.sin(a1) * sc);
            Vec3 p2 = new Vec3(at.x + Math.cos(a2) * sc, cy + Math.sin(age * 0.3 + i + 1.0) * 0.5 * sc, at.z + Math.sin(a2) * sc);
            FxGeometry.bolt(b, cam, L, U, p1, p2, seed + i * 5, 0.05f * sc, s.core(), 0.6f * fade, 4);
        }
        FxGeometry.ring(b, cam, at.x, cy, at.z, 1.0f * sc, 0.1f * sc, s.glow(), 0.4f * fade, 32);
    }

    /**
     * Lightning step: a horizontal bolt trailing from behind the player to
     * where the blink ends, with a spark at the landing point.
     */
    private static void lightningStep(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double cy = at.y + 1.1 * sc;
        // the strike stretches back as the dash completes: from behind to the landing point
        long seed = (long) (age * 4.0f) * 6619L;
        // As g goes from 0 to 1 the start point slides back to 4·sc behind the player, while the
        // bolt fades from 0.85 to 0.3.
        Vec3 from = new Vec3(at.x - fx * (g * 4.0) * sc, cy, at.z - fz * (g * 4.0) * sc);
        Vec3 to = new Vec3(at.x, cy, at.z);
        FxGeometry.bolt(b, cam, L, U, from, to, seed, 0.10f * sc, s.core(), (0.3f + 0.55f * (1f - g)) * fade, 8);
        FxGeometry.spark(b, cam, L, U, to.x, to.y, to.z, (0.4f - g * 0.2f) * sc, s.accent(), s.glow(), 0.8f * fade);
    }

    /**
     * Chain reaction: six points ringing the player, each bolt leaping to
     * the next — charge racing around you.
     */
    private static void chainReaction(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        long seed = (long) (age * 4.0f) * 3391L;   // coarse clock re-strike: the charge flickers
        float g = ease(p);
        double cy = at.y + 1.0 * sc;
        Vec3[] pts = new Vec3[6];
        for (int i = 0; i < 6; i++) {
            double a = i * (Math.PI / 3) + age * 0.05;
            double r = (2.0 + g * 1.5) * sc;
            // Each point bobs on its own phase, so the loop of bolts is not flat.
            pts[i] = new Vec3(at.x + Math.cos(a) * r, cy + Math.sin(age * 0.2 + i) * 0.4 * sc, at.z + Math.sin(a) * r);
        }
        for (int i = 0; i < 6; i++) {
            // The modulo closes the loop: point 5 links back to point 0.
            FxGeometry.bolt(b, cam, L, U, pts[i], pts[(i + 1) % 6], seed + i * 9, 0.06f * sc, s.core(), 0.7f * fade, 5);
            FxGeometry.spark(b, cam, L, U, pts[i].x, pts[i].y, pts[i].z, 0.15f * sc, s.accent(), s.glow(), 0.6f * fade);
        }
    }

    /** Custom ability visuals. */
    /** Gigavolt Lance: a long straight piercing beam with a forked bolt. */
    private static void gigavoltLance(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        // Forward unit vector on the XZ plane for a yaw in radians: yaw 0 gives (0, 1), +Z; yaw
        // PI/2 gives (-1, 0). Scaled by k, every offset below is in blocks relative to this
        // heading.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float ext = ease(p);
        double y = at.y + 1.2 * k;
        // The seed only changes when t*4 crosses a whole number, so the bolt keeps one jagged
        // shape for four units of t and then jumps; with a seed per frame it would flicker every
        // frame.
        long seed = (long) (t * 4f) * 5501L;
        Vec3 from = new Vec3(at.x, y, at.z);
        // The beam length runs from 5k at p=0 to 10k at full ease, so it always starts at least
        // five blocks long.
        Vec3 to = new Vec3(at.x + fx * (5.0 + ext * 5.0) * k, y, at.z + fz * (5.0 + ext * 5.0) * k);
        // The wide glow segment goes first and the thin bolt is drawn over it along the same
        // from-to line.
        FxGeometry.segment(c, cam, r, u, from, to, 0.20f * k, s.glow(), 0.5f * fade);
        FxGeometry.bolt(c, cam, r, u, from, to, seed, 0.12f * k, s.core(), 0.95f * fade, 10);
        FxGeometry.spark(c, cam, r, u, to.x, to.y, to.z, 0.5f * k, s.accent(), s.glow(), 0.9f * fade);
    }

    /** Frost Jab: a sharp lance thrust outward. */
    private static void frostJab(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float ext = ease(p);
        double y = at.y + 1.1 * k;
        // The length grows from 1.0k to 2.2k as ease(p) goes from 0 to 1.
        double len = (1.0 + ext * 1.2) * k;
        Vec3 tip = new Vec3(at.x + fx * len, y, at.z + fz * len);
        FxGeometry.spike(c, cam, r, u, new Vec3(at.x, y, at.z), tip, 0.18f * k, s.core(), s.glow(), 0.85f * fade);
        for (int i = 0; i < 4; i++) {
            double a = t * 0.4 + i * 1.5;
            // The four sparks circle the tip in the vertical plane through x and y only; z stays
            // at tip.z, so the circle does not turn with yaw.
            FxGeometry.spark(c, cam, r, u, tip.x + Math.cos(a) * 0.25 * k, y + Math.sin(a) * 0.25 * k, tip.z, 0.08f * k, s.accent(), s.glow(), 0.5f * fade);
        }
    }

    /** Ice Shard: a shard fired forward. */
    private static void iceShardFx(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float ext = ease(p);
        double y = at.y + 1.2 * k;
        // The tip travels from 0.5k to 5.5k ahead; the shard is a fixed 0.8k long and trails
        // behind the tip.
        double len = (0.5 + ext * 5.0) * k;
        Vec3 tip = new Vec3(at.x + fx * len, y, at.z + fz * len);
        // At p=0, len - 0.8k is -0.3k, so the back of the shard starts slightly behind the user.
        Vec3 back = new Vec3(at.x + fx * (len - 0.8 * k), y, at.z + fz * (len - 0.8 * k));
        FxGeometry.spike(c, cam, r, u, back, tip, 0.12f * k, s.core(), s.glow(), 0.85f * fade);
        FxGeometry.spark(c, cam, r, u, tip.x, tip.y, tip.z, 0.14f * k, s.accent(), s.glow(), 0.7f * fade);
    }

    /** Crystal Slide: a line of rising crystals along the path. */
    private static void crystalSlide(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 6; i++) {
            // A negative distance puts the crystals behind the user: at -0.3k, -0.7k and so on
            // down to -2.3k for i=5.
            double dist = -(0.3 + i * 0.4) * k;
            Vec3 base = new Vec3(at.x + fx * dist, at.y, at.z + fz * dist);
            // Height drops from 0.5k to 0.25k and alpha from 0.7 to 0.3 over the six crystals, so
            // they taper away from the user.
            FxGeometry.spike(c, cam, r, u, base, base.add(0, (0.5 - i * 0.05) * k, 0), 0.12f * k, s.core(), s.glow(), (0.7f - i * 0.08f) * fade);
            FxGeometry.spark(c, cam, r, u, base.x, at.y + 0.6 * k, base.z, 0.07f * k, s.accent(), s.glow(), (0.5f - i * 0.06f) * fade);
        }
    }

    /** Vine Surge: a trail of whipping tendrils behind the user. */
    private static void vineSurge(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 5; i++) {
            // The same trailing spacing as the other trails: 0.3k to 1.9k behind. Each tendril
            // gets phase t*0.3+i so they do not whip in step.
            double dist = -(0.3 + i * 0.4) * k;
            FxGeometry.tendril(c, cam, r, u, at.x + fx * dist, at.y, at.z + fz * dist, (0.8f - i * 0.1f) * k, 0.5f, t * 0.3f + i, 0.08f * k, s.glow(), s.accent(), (0.7f - i * 0.1f) * fade, 5);
        }
    }

    /** Venom Strike: a quick slash in front with dripping sparks. */
    private static void venomStrike(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Right-hand unit vector, the forward vector turned a quarter turn: the dot product with
        // (fx, fz) is zero.
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        double y = at.y + 1.1 * k;
        double cx = at.x + fx * 1.6 * k, cz = at.z + fz * 1.6 * k;
        Vec3 prev = null;
        for (int i = -3; i <= 3; i++) {
            double t1 = i / 3.0;
            // t1 runs over -1..1 in seven steps. The arc sits 0.3k above y in the middle and drops
            // to -0.1k at both ends, a downward-opening curve 2.4k wide.
            Vec3 cur = new Vec3(cx + rx * t1 * 1.2 * k, y + (0.3 - t1 * t1 * 0.4) * k, cz + rz * t1 * 1.2 * k);
            // Six segments join the seven points; the first point only seeds prev.
            if (prev != null) FxGeometry.segment(c, cam, r, u, prev, cur, 0.09f * k, s.glow(), 0.8f * fade);
            prev = cur;
        }
        for (int i = 0; i < 4; i++) {
            // Each drip cycles 0..1 with a quarter-cycle stagger, so the four sparks fall 0.6k at
            // different moments and restart. For negative t the remainder is negative, and the
            // drips then rise instead of falling.
            float dr = (float) ((t * 0.06f + i * 0.25f) % 1.0);
            FxGeometry.spark(c, cam, r, u, cx + rx * (i - 2) * 0.4 * k, y - dr * 0.6 * k, cz + rz * (i - 2) * 0.4 * k, 0.08f * k, s.accent(), s.core(), (0.6f - dr * 0.4f) * fade);
        }
    }

    /** Pestilent Lunge: a low bobbing trail of sparks behind the user. */
    private static void pestilentLunge(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 6; i++) {
            double dist = -(0.3 + i * 0.4) * k;
            double y = at.y + 0.5 * k + Math.sin(t * 0.3 + i) * 0.2 * k;
            FxGeometry.spark(c, cam, r, u, at.x + fx * dist, y, at.z + fz * dist, (0.13f - i * 0.01f) * k, s.core(), s.glow(), (0.6f - i * 0.08f) * fade);
        }
    }

    /** Venom Overload: rising sparks all around with a pulsing ground ring. */
    private static void venomOverload(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        for (int i = 0; i < 16; i++) {
            double a = t * 0.12 + i * (Math.PI * 2 / 16);
            // life wraps in 0..1. It lifts each spark up to 2k and shrinks and dims it, so the
            // sparks appear to be reborn at the ground.
            float life = (float) ((t * 0.05f + i * 0.08f) % 1.0);
            // i % 3 spreads the sparks over three radii: 0.6k, 0.9k and 1.2k.
            double r0 = (0.6 + (i % 3) * 0.3) * k;
            FxGeometry.spark(c, cam, r, u, at.x + Math.cos(a) * r0, at.y + life * 2.0 * k,
                    at.z + Math.sin(a) * r0, (0.11f - life * 0.04f) * k, s.core(), s.glow(), (0.7f - life * 0.5f) * fade);
        }
        // The ring floats 0.05 above the feet, not scaled by k, and its radius pulses
        // 0.65k..0.95k.
        FxGeometry.ring(c, cam, at.x, at.y + 0.05, at.z, (0.8f + 0.15f * (float) Math.sin(t * 0.3)) * k, 0.16f * k, s.accent(), 0.5f * fade, 36);
    }

    /** Slip Step: speed trails left behind a short step. */
    private static void slipStep(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        float s1 = ease(p);
        for (int i = 0; i < 5; i++) {
            double off = (i - 2) * 0.3 * k;
            // The streaks slide back up to 2k as ease(p) rises. Five lanes sit 0.3k apart
            // sideways, centred on the user.
            Vec3 from = new Vec3(at.x + rx * off - fx * s1 * 2.0 * k, at.y + 1.0 * k, at.z + rz * off - fz * s1 * 2.0 * k);
            FxGeometry.segment(c, cam, r, u, from, from.add(fx * 0.8 * k, 0, fz * 0.8 * k), 0.06f * k, s.glow(), (0.6f - s1 * 0.3f) * fade);
        }
    }

    /** Breath Lash: a fan of flame tongues sweeping forward. */
    private static void breathLash(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        // The heading as a math angle in the XZ plane, so that cos and sin of centre give back
        // (-sin yaw, cos yaw).
        double centre = Math.atan2(Math.cos(yaw), -Math.sin(yaw));
        float sweep = ease(p);
        for (int i = -3; i <= 3; i++) {
            // Seven tongues spaced 0.18 rad apart make a fan about 1.08 rad (about 62 degrees)
            // wide.
            double a = centre + i * 0.18;
            double fx = Math.cos(a), fz = Math.sin(a);
            double len = (1.5 + sweep * 2.0) * k;
            FxGeometry.flameTongue(c, cam, r, u, at.x + fx * len, at.y + 1.0 * k, at.z + fz * len,
                    0.8f * k, 0.30f * k, s.glow(), s.accent(), 0.7f * fade, t * 0.6f + i);
        }
    }

    /** Rampage: an expanding burst of flames from every angle. */
    private static void rampage(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        float burst = ease(p);
        for (int i = 0; i < 8; i++) {
            double a = i * (Math.PI * 2 / 8) + t * 0.1;
            // The ring of tongues pushes out from 0.5k to 3k. The ground ring below grows from
            // 0.4k to 3.2k, and both dim as the burst grows.
            double dist = (0.5 + burst * 2.5) * k;
            FxGeometry.flameTongue(c, cam, r, u, at.x + Math.cos(a) * dist, at.y + 0.3 * k,
                    at.z + Math.sin(a) * dist, (1.0f + burst * 0.5f) * k, 0.35f * k,
                    s.glow(), s.accent(), (0.7f - burst * 0.4f) * fade, t * 0.6f + i);
        }
        FxGeometry.ring(c, cam, at.x, at.y + 0.05, at.z, (0.4f + burst * 2.8f) * k, 0.24f * k, s.core(), (0.6f - burst * 0.4f) * fade, 40);
    }

    /** Wing Rush: a pair of wing-arcs spreading to both sides. */
    private static void wingRush(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        float s1 = ease(p);
        for (int side = 0; side < 2; side++) {
            // dir mirrors the arc to the right (+1) and the left (-1).
            double dir = side == 0 ? 1 : -1;
            Vec3 prev = new Vec3(at.x, at.y + 1.1 * k, at.z);
            for (int i = 1; i <= 4; i++) {
                double t1 = i / 4.0;
                // Each wing spreads 1.4k to the side and swings 0.6k back. Math.sin(t1 * 3.14)
                // bows it up to 0.6k, back to near 0 at the tip.
                Vec3 cur = new Vec3(at.x + rx * dir * t1 * 1.4 * k - fx * t1 * 0.6 * k,
                        at.y + 1.1 * k + Math.sin(t1 * 3.14) * 0.6 * k,
                        at.z + rz * dir * t1 * 1.4 * k - fz * t1 * 0.6 * k);
                FxGeometry.segment(c, cam, r, u, prev, cur, 0.05f * k, s.glow(), (0.6f - s1 * 0.3f) * fade);
                prev = cur;
            }
        }
    }

    /** Wing Slash: an arcing slash in front. */
    private static void wingSlash(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        double y = at.y + 1.1 * k;
        double cx = at.x + fx * 1.7 * k, cz = at.z + fz * 1.7 * k;
        Vec3 prev = null;
        for (int i = -3; i <= 3; i++) {
            double t1 = i / 3.0;
            Vec3 cur = new Vec3(cx + rx * t1 * 1.3 * k, y + (0.4 - t1 * t1 * 0.5) * k, cz + rz * t1 * 1.3 * k);
            if (prev != null) FxGeometry.segment(c, cam, r, u, prev, cur, 0.09f * k, s.glow(), 0.8f * fade);
            prev = cur;
        }
        for (int i = 0; i < 4; i++) {
            // The four sparks sit at -1.5..1.5 times 0.4k, centred on the arc.
            FxGeometry.spark(c, cam, r, u, cx + rx * (i - 1.5) * 0.4 * k, y + 0.3 * k, cz + rz * (i - 1.5) * 0.4 * k, 0.08f * k, s.core(), s.glow(), 0.5f * fade);
        }
    }

    /** Gust Shot: a swirl of sparks travelling forward. */
    private static void gustShot(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float ext = ease(p);
        double y = at.y + 1.2 * k;
        double len = (0.5 + ext * 5.0) * k;
        Vec3 tip = new Vec3(at.x + fx * len, y, at.z + fz * len);
        for (int i = 0; i < 5; i++) {
            double a = t * 0.4 + i * (Math.PI * 2 / 5);
            // z uses sin like y, so the swirl leans diagonally instead of lying in a plane facing
            // the camera.
            FxGeometry.spark(c, cam, r, u, tip.x + Math.cos(a) * 0.25 * k, y + Math.sin(a) * 0.25 * k, tip.z + Math.sin(a) * 0.2 * k, 0.09f * k, s.core(), s.glow(), 0.8f * fade);
        }
    }

    /** Cyclone Uppercut: a rising vortex column of sparks. */
    private static void cycloneUppercut(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        float rise = ease(p);
        for (int i = 0; i < 14; i++) {
            float life = (float) ((t * 0.06f + i * 0.10f) % 1.0);
            // Adding life*6 twists each spark about one full turn as it climbs, and the radius
            // tightens from 0.8k to 0.3k, making a vortex.
            double a = t * 0.5 + i * (Math.PI * 2 / 14) + life * 6.0;
            double rad = (0.8 - life * 0.5) * k;
            // The height reaches 2k at p=0 and up to 2.8k at full ease.
            FxGeometry.spark(c, cam, r, u, at.x + Math.cos(a) * rad, at.y + life * (2.0 + rise * 0.8) * k,
                    at.z + Math.sin(a) * rad, 0.10f * k, s.core(), s.glow(), (0.7f - life * 0.4f) * fade);
        }
    }

    /** Feather Guard: orbiting sparks with a guard ring. */
    private static void featherGuard(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        for (int i = 0; i < 8; i++) {
            double a = t * 0.15 + i * (Math.PI / 4);
            // Each spark bobs up and down by ±0.5k around 0.4k, with its own phase i.
            double y = at.y + 0.4 * k + Math.sin(t * 0.2 + i) * 0.5 * k;
            FxGeometry.spark(c, cam, r, u, at.x + Math.cos(a) * 0.9 * k, y, at.z + Math.sin(a) * 0.9 * k, 0.10f * k, s.glow(), s.core(), 0.6f * fade);
        }
        FxGeometry.ring(c, cam, at.x, at.y + 0.9 * k, at.z, (0.9f + 0.1f * (float) Math.sin(t * 0.25)) * k, 0.10f * k, s.accent(), 0.5f * fade, 32);
    }

    /** Swoop: a short rising drift trail behind the user. */
    private static void swoop(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 5; i++) {
            // age is 0, 0.2 ... 0.8: older streaks sit farther back, up to 1.2k back and 1.2k up,
            // and are fainter.
            float age = i / 5f;
            Vec3 from = new Vec3(at.x - fx * age * 1.5 * k, at.y + age * 1.5 * k, at.z - fz * age * 1.5 * k);
            FxGeometry.segment(c, cam, r, u, from, from.add(fx * 0.6 * k, 0.2 * k, fz * 0.6 * k), 0.06f * k, s.glow(), (0.6f - age * 0.3f) * fade);
        }
    }

    /** Wind Walker: orbiting sparks rising around the user. */
    private static void windWalker(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        for (int i = 0; i < 12; i++) {
            double a = t * 0.12 + i * (Math.PI * 2 / 12);
            float life = (float) ((t * 0.04f + i * 0.09f) % 1.0);
            double rad = (0.9 - life * 0.3) * k;
            FxGeometry.spark(c, cam, r, u, at.x + Math.cos(a) * rad, at.y + 0.3 * k + life * 1.8 * k, at.z + Math.sin(a) * rad, 0.08f * k, s.glow(), s.core(), (0.6f - life * 0.4f) * fade);
        }
        FxGeometry.ring(c, cam, at.x, at.y + 1.0 * k, at.z, (0.8f + 0.15f * (float) Math.sin(t * 0.2)) * k, 0.10f * k, s.accent(), 0.4f * fade, 32);
    }

    /** Stone Fist: a short forward spike with sparks at its tip. */
    private static void stoneFist(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float ext = ease(p);
        double y = at.y + 1.0 * k;
        double len = (1.0 + ext * 1.0) * k;
        // The base is fixed 0.5k ahead, while the tip goes from 1k to 2k, so the spike is 0.5k to
        // 1.5k long.
        Vec3 base = new Vec3(at.x + fx * 0.5 * k, y, at.z + fz * 0.5 * k);
        Vec3 tip = new Vec3(at.x + fx * len, y, at.z + fz * len);
        FxGeometry.spike(c, cam, r, u, base, tip, 0.20f * k, s.core(), s.glow(), 0.85f * fade);
        for (int i = 0; i < 4; i++) {
            double a = t * 0.3 + i * 1.5;
            FxGeometry.spark(c, cam, r, u, tip.x + Math.cos(a) * 0.3 * k, y - 0.2 * k, tip.z + Math.sin(a) * 0.2 * k, 0.08f * k, s.accent(), s.glow(), 0.5f * fade);
        }
    }

    /** Burrow Dash: a line of spikes along the path behind the user. */
    private static void burrowDash(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 6; i++) {
            double dist = -(0.3 + i * 0.4) * k;
            Vec3 base = new Vec3(at.x + fx * dist, at.y, at.z + fz * dist);
            FxGeometry.spike(c, cam, r, u, base, base.add(0, (0.4 - i * 0.04) * k, 0), 0.12f * k, s.core(), s.glow(), (0.7f - i * 0.08f) * fade);
            FxGeometry.spark(c, cam, r, u, base.x, at.y + 0.3 * k, base.z, 0.07f * k, s.accent(), s.glow(), (0.5f - i * 0.06f) * fade);
        }
    }

    /** Stone Jab: three spikes thrust up in front. */
    private static void stoneJab(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        float ext = ease(p);
        double y = at.y + 1.0 * k;
        double len = (0.9 + ext * 0.9) * k;
        double cx = at.x + fx * len, cz = at.z + fz * len;
        for (int i = -1; i <= 1; i++) {
            // Three spikes 0.2k apart sideways, 0.25k below the strike height, each leaning
            // forward 0.4k and up 0.5k.
            Vec3 base = new Vec3(cx + rx * i * 0.2 * k, y - 0.25 * k, cz + rz * i * 0.2 * k);
            FxGeometry.spike(c, cam, r, u, base, base.add(fx * 0.4 * k, 0.5 * k, fz * 0.4 * k), 0.16f * k, s.core(), s.glow(), 0.85f * fade);
        }
    }

    /** Bulwark Stance: a circle of rising spikes with a ground ring. */
    private static void bulwarkStance(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        float rise = ease(p);
        for (int i = 0; i < 8; i++) {
            double a = i * (Math.PI / 4);
            Vec3 base = new Vec3(at.x + Math.cos(a) * 1.0 * k, at.y, at.z + Math.sin(a) * 1.0 * k);
            FxGeometry.spike(c, cam, r, u, base, base.add(0, (0.9 + rise * 0.5) * k, 0), 0.20f * k, s.core(), s.glow(), 0.8f * fade);
        }
        FxGeometry.ring(c, cam, at.x, at.y + 0.05, at.z, 1.0f * k, 0.16f * k, s.accent(), 0.5f * fade, 32);
    }

    /** Mountain Heart: slowly turning towers of alternating height with a pulsing ring. */
    private static void mountainHeart(FxStyle s, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 at, float yaw, float k, float p, float fade, float t) {
        float rise = ease(p);
        for (int i = 0; i < 6; i++) {
            double a = i * (Math.PI / 3) + t * 0.03;
            // Odd towers stand farther out (1.2k against 0.8k) and taller (times 1.0 against 0.7).
            // Heights range from 0.84k up to 2.2k at full rise.
            double r0 = (0.8 + (i % 2) * 0.4) * k;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r0, at.y, at.z + Math.sin(a) * r0);
            FxGeometry.spike(c, cam, r, u, base, base.add(0, (1.2 + rise * 1.0) * k * (0.7 + (i % 2) * 0.3), 0), 0.22f * k, s.core(), s.glow(), 0.75f * fade);
        }
        FxGeometry.ring(c, cam, at.x, at.y + 0.05, at.z, (0.9f + 0.1f * (float) Math.sin(t * 0.2)) * k, 0.16f * k, s.accent(), 0.5f * fade, 36);
    }

    /** A tilted guard bar ahead of you, circled by a few sparks. */
    private static void ironStrike(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                           Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Forward and left are unit vectors at right angles (their dot product is zero), so every
        // offset built from them is in blocks times sc, whatever the yaw.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);                 // forward
        double lx = Math.cos(yaw), lz = Math.sin(yaw);                  // left
        double cy = at.y + 1.1 * sc;
        // The bar is centred 1.7*sc ahead at 1.1*sc height. Its two ends sit ±0.9*sc to the side
        // and ±0.4*sc up and down, which gives the tilt.
        double px = at.x + fx * 1.7 * sc, pz = at.z + fz * 1.7 * sc;
        FxGeometry.segment(b, cam, L, U,
            new Vec3(px + lx * .9 * sc, cy + .4 * sc, pz + lz * .9 * sc),
            new Vec3(px - lx * .9 * sc, cy - .4 * sc, pz - lz * .9 * sc), 0.12f * sc, s.glow(), .85f * fade);
        for (int i = 0; i < 5; i++) {
            // Five sparks 1.3 rad apart turn together at 0.5 rad per unit of age. They trace a
            // 0.4*sc by 0.3*sc ellipse that varies only x and y, so it does not turn with yaw.
            double a = age * .5 + i * 1.3;
            FxGeometry.spark(b, cam, L, U, px + Math.cos(a) * .4 * sc, cy + Math.sin(a) * .3 * sc, pz, .08f * sc, s.accent(), s.core(), .6f * fade);
        }
    }

    /** A short streak with a bright head travelling out along your aim. */
    private static void rivetShot(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                          Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float travel = ease(p);
        double cy = at.y + 1.2 * sc;
        // Head distance runs from 0.5*sc at travel 0 to 6.0*sc at travel 1.
        double dist = (0.5 + travel * 5.5) * sc;                        // rides along your aim
        Vec3 head = new Vec3(at.x + fx * dist, cy, at.z + fz * dist);
        // The tail trails 0.9*sc behind the head, so at travel 0 it starts 0.4*sc behind the
        // origin.
        FxGeometry.segment(b, cam, L, U, new Vec3(at.x + fx * (dist - 0.9 * sc), cy, at.z + fz * (dist - 0.9 * sc)), head, 0.10f * sc, s.glow(), .7f * fade);
        FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z, .18f * sc, s.core(), s.accent(), .85f * fade);
    }

    /** Three stacked guard bars ahead of you plus a slowly widening ring. */
    private static void polishedGuard(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        float g = ease(p);
        double cy = at.y + 1.0 * sc;
        double px = at.x + fx * 0.9 * sc, pz = at.z + fz * 0.9 * sc;
        // With i = -1, 0 and 1 the bars stack 0.4*sc apart. The middle bar gets alpha 0.7 and the
        // outer two get 0.5.
        for (int i = -1; i <= 1; i++)
            FxGeometry.segment(b, cam, L, U, new Vec3(px + lx * .6 * sc, cy + i * .4 * sc, pz + lz * .6 * sc), new Vec3(px - lx * .6 * sc, cy + i * .4 * sc, pz - lz * .6 * sc), 0.08f * sc, s.glow(), (.7f - Math.abs(i) * .2f) * fade);
        FxGeometry.ring(b, cam, at.x, cy, at.z, (0.7f + g * .2f) * sc, .10f * sc, s.accent(), .5f * fade, 32);
    }

    /**
     * A stack of three forward shafts sliding back as the effect progresses, plus a spark at the point.
     */
    private static void pistonLunge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // The offsets are -0.3, 0 and +0.3 times sc, spreading the three shafts sideways.
            double off = (i - 1) * 0.30 * sc;
            // The shaft bases slide back by g*1.5*sc. Each shaft is 1.0*sc long, so at g = 0 the
            // tips are 1.0*sc ahead and at g = 1 they end 0.5*sc behind.
            Vec3 a = new Vec3(at.x + lx * off - fx * g * 1.5 * sc, at.y + 1.0 * sc, at.z + lz * off - fz * g * 1.5 * sc);
            FxGeometry.segment(b, cam, L, U, a, a.add(fx * 1.0 * sc, 0, fz * 1.0 * sc), 0.08f * sc, s.glow(), .8f * fade);
        }
        // The spark stays fixed 1.5*sc ahead, so the shafts pull away from it as g grows.
        FxGeometry.spark(b, cam, L, U, at.x + fx * 1.5 * sc, at.y + 1.0 * sc, at.z + fz * 1.5 * sc, .2f * sc, s.core(), s.accent(), .7f * fade);
    }

    /** Sparks spiralling upward around you plus a pulsing ring. */
    private static void perfectAlloy(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int i = 0; i < 12; i++) {
            // Twelve sparks are spaced PI/6 (30°) apart, one full circle.
            double a = age * .12 + i * (Math.PI / 6);
            // For non-negative age, % 1.0 wraps t into [0, 1), so each spark climbs and restarts.
            // The 0.09 step staggers the sparks along the climb.
            float t = (float) ((age * .05f + i * .09f) % 1.0);
            // As t goes from 0 to 1, the radius narrows from 0.8*sc to 0.5*sc, the height rises
            // from 0.3*sc to 2.1*sc and alpha drops from 0.7 to 0.2.
            double r = (0.8 - t * 0.3) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 1.8 * sc, at.z + Math.sin(a) * r, 0.09f * sc, s.core(), s.accent(), (0.7f - t * 0.5f) * fade);
        }
        // The ring radius swings between 0.68*sc and 0.92*sc.
        FxGeometry.ring(b, cam, at.x, at.y + 1.0 * sc, at.z, (0.8f + 0.12f * (float) Math.sin(age * .25)) * sc, 0.10f * sc, s.glow(), .5f * fade, 32);
    }

    /** A curved slash arc ahead of you with a row of sparks beneath it. */
    private static void shadowSlash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        double px = at.x + fx * 1.6 * sc, pz = at.z + fz * 1.6 * sc;
        // A null prev skips the first point, so seven points make six segments.
        Vec3 prev = null;
        for (int i = -3; i <= 3; i++) {
            double t = i / 3.0;
            // t runs from -1 to 1 in thirds. Height follows 0.5 - 0.7t², so the arc peaks at
            // 0.5*sc in the middle and dips to -0.2*sc at both ends, which are ±1.3*sc to the
            // side.
            Vec3 cur = new Vec3(px + lx * t * 1.3 * sc, cy + (0.5 - t * t * .7) * sc, pz + lz * t * 1.3 * sc);
            if (prev != null) FxGeometry.segment(b, cam, L, U, prev, cur, 0.11f * sc, s.core(), .85f * fade);
            prev = cur;
        }
        for (int i = 0; i < 4; i++) {
            double a = age * .4 + i * 1.5;
            // The four sparks sit at side offsets -0.6, -0.2, 0.2 and 0.6 times sc.
            FxGeometry.spark(b, cam, L, U, px + lx * (i - 1.5) * .4 * sc, cy - .2 * sc, pz + lz * (i - 1.5) * .4 * sc, .09f * sc, s.glow(), s.accent(), .5f * fade);
        }
    }

    /** Shadow tendrils circling you plus a ring at chest height. */
    private static void veilOfNight(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Shadow tendrils wreathe you, slowly turning.
        for (int i = 0; i < 7; i++) {
            // Seven tendrils are spaced 2π/7 apart on a 0.9*sc circle.
            double a = age * .12 + i * (Math.PI * 2 / 7);
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * .9 * sc, at.y + .3 * sc, at.z + Math.sin(a) * .9 * sc,
                (.8f + .2f * (float) Math.sin(age * .2 + i)) * sc, .5f, age * .2f + i, .07f * sc, s.core(), s.glow(), .6f * fade, 5);
        }
        FxGeometry.ring(b, cam, at.x, at.y + .9 * sc, at.z, .9f * sc, .12f * sc, s.accent(), .4f * fade, 32);
    }

    /** A line of fading tendrils trailing behind you. */
    private static void shadowstep(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                           Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);                                       // afterimage trails backward as you blink
        for (int i = 0; i < 5; i++) {
            // Offsets grow backward as 0, -0.5, -1.0, -1.5 and -2.0 times g*sc, so at p = 0 all
            // five overlap.
            double d = -(i * .5) * g * sc;
            // Farther tendrils are shorter, 0.9*sc down to 0.42*sc, and fainter, alpha 0.6 down to
            // 0.2.
            FxGeometry.tendril(b, cam, L, U, at.x + fx * d, at.y + .4 * sc, at.z + fz * d,
                (.9f - i * .12f) * sc, .5f, age * .3f + i, .06f * sc, s.core(), s.glow(), (.6f - i * .1f) * fade, 4);
        }
    }

    /** Sparks spiralling upward with a glyph hovering overhead. */
    private static void midnightReign(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int i = 0; i < 12; i++) {                           // sparks rise and fade
            double a = age * .1 + i * (Math.PI / 6);
            // The step of 0.1 spreads the twelve spark phases over a full climb plus 0.1. Sparks 0
            // and 10 differ by 1.0 and so share a height.
            float t = (float) ((age * .045f + i * .1f) % 1.0);
            double r = (0.8 - t * 0.3) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 2.0 * sc, at.z + Math.sin(a) * r, 0.09f * sc, s.core(), s.glow(), (0.6f - t * 0.4f) * fade);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 2.3 * sc, at.z, 0.5f * sc, 6, 0.08f * sc, age * .04, s.accent(), .6f * fade, false);
    }

    /** Sparks spiralling upward with a glyph hovering overhead. */
    private static void transcendence(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int i = 0; i < 10; i++) {                           // ascending sparks
            double a = age * .1 + i * (Math.PI / 5);
            // With ten sparks and a step of 0.1, each spark holds its own evenly spaced place in
            // the climb.
            float t = (float) ((age * .045f + i * .1f) % 1.0);
            double r = (0.8 - t * 0.3) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 2.2 * sc, at.z + Math.sin(a) * r, 0.09f * sc, s.core(), s.glow(), (0.6f - t * 0.4f) * fade);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 2.4 * sc, at.z, 0.5f * sc, 6, 0.07f * sc, age * .05, s.accent(), .6f * fade, true);
    }

    /** A fan of small spinning star bursts ahead of you. */
    private static void glitterStrike(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        double px = at.x + fx * 1.6 * sc, pz = at.z + fz * 1.6 * sc;
        for (int i = -2; i <= 2; i++) {
            // Five bursts sit 0.4*sc apart. The height 0.3 - 0.1|i| lifts the middle burst to
            // 0.3*sc and drops the ends to 0.1*sc.
            double sx = px + lx * i * 0.4 * sc, sz = pz + lz * i * 0.4 * sc;
            FxGeometry.starBurst(b, cam, L, U, sx, cy + (0.3 - Math.abs(i) * 0.1) * sc, sz,
                0.16f * sc, 0.06f * sc, 4, s.glow(), s.core(), 0.8f * fade, age * 0.2f + i);
        }
    }

    /** Sparks whirling upward around you along twisting spirals. */
    private static void flutterDance(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ease(p);
        for (int i = 0; i < 12; i++) {
            // The 0.083 step is about 1/12, so the twelve sparks spread over nearly one climb
            // cycle.
            float t = (float) ((age * .07f + i * .083f) % 1.0);
            // The t*5 term adds about 5 rad of twist over one climb, on top of the shared spin.
            double a = age * .5 + i * (Math.PI / 6) + t * 5;     // riding a twisting spiral
            double r = (0.8 - t * 0.4) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 2.0 * sc, at.z + Math.sin(a) * r, 0.09f * sc, s.glow(), s.core(), (0.7f - t * 0.4f) * fade);
        }
    }

    /** Sparks spiralling upward with a star burst overhead. */
    private static void lovesRuin(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                          Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int i = 0; i < 10; i++) {
            double a = age * .1 + i * (Math.PI / 5);
            float t = (float) ((age * .045f + i * .1f) % 1.0);
            double r = (0.8 - t * 0.3) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 2.2 * sc, at.z + Math.sin(a) * r, 0.09f * sc, s.accent(), s.glow(), (0.6f - t * 0.4f) * fade);
        }
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 2.3 * sc, at.z, 0.45f * sc, 0.15f * sc, 5, s.glow(), s.core(), 0.6f * fade, age * 0.06f);
    }

    /** Two fangs closing on a point ahead of you, with a few sparks around it. */
    private static void mandibleBite(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        double px = at.x + fx * 1.4 * sc, pz = at.z + fz * 1.4 * sc;
        for (int i = 0; i < 2; i++) {
            // s2 is +1 for one fang and -1 for the other, mirroring base positions to the side and
            // in height.
            double s2 = (i == 0 ? 1 : -1);
            Vec3 base = new Vec3(px + lx * .5 * sc * s2, cy + .3 * sc * s2, pz + lz * .5 * sc * s2);
            // Both fangs end on the same point, 1.4*sc ahead at 1.1*sc height.
            FxGeometry.spike(b, cam, L, U, base, new Vec3(px, cy, pz), 0.10f * sc, s.core(), s.glow(), .85f * fade);
        }
        for (int i = 0; i < 4; i++) {
            double a = age * .5 + i * 1.5;
            FxGeometry.spark(b, cam, L, U, px + Math.cos(a) * .3 * sc, cy + Math.sin(a) * .3 * sc, pz, .07f * sc, s.accent(), s.glow(), .5f * fade);
        }
    }

    /** A wobbling line of shrinking sparks behind you. */
    private static void skitter(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        for (int i = 0; i < 6; i++) {
            // The sparks run back from 0.3*sc to 2.05*sc, with size 0.10*sc to 0.05*sc and alpha
            // 0.6 to 0.2.
            double d = -(0.3 + i * 0.35) * sc;
            double side = Math.sin(age * .5 + i) * 0.2 * sc;
            FxGeometry.spark(b, cam, L, U, at.x + fx * d + lx * side, at.y + 0.5 * sc, at.z + fz * d + lz * side, (0.10f - i * 0.01f) * sc, s.core(), s.glow(), (0.6f - i * 0.08f) * fade);
        }
    }

    /** Sparks spiralling upward around a pulsing glyph at chest height. */
    private static void hiveAscendant(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int i = 0; i < 12; i++) {
            double a = age * .15 + i * (Math.PI / 6);
            float t = (float) ((age * .05f + i * .09f) % 1.0);
            double r = (0.7 - t * 0.2) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.3 * sc + t * 1.8 * sc, at.z + Math.sin(a) * r, 0.08f * sc, s.core(), s.glow(), (0.6f - t * 0.4f) * fade);
        }
        // The glyph radius pulses between 0.7*sc and 0.9*sc.
        FxGeometry.glyph(b, cam, at.x, at.y + 1.0 * sc, at.z, (0.8f + 0.1f * (float) Math.sin(age * .2)) * sc, 6, 0.09f * sc, age * .05, s.accent(), .5f * fade, false);
    }

    /** A thin streak with a bright head travelling out along your aim. */
    private static void swiftThrow(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                           Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float travel = ease(p);
        double cy = at.y + 1.2 * sc;
        double dist = (0.5 + travel * 5.5) * sc;                 // rides along your aim
        Vec3 head = new Vec3(at.x + fx * dist, cy, at.z + fz * dist);
        // The tail is 1.0*sc behind the head, so at travel 0 it starts 0.5*sc behind the origin.
        FxGeometry.segment(b, cam, L, U, new Vec3(at.x + fx * (dist - 1.0 * sc), cy, at.z + fz * (dist - 1.0 * sc)), head, 0.08f * sc, s.glow(), .7f * fade);
        FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z, 0.16f * sc, s.core(), s.accent(), .85f * fade);
    }

    /** A series of fading dash streaks spreading out behind you. */
    private static void quickstep(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                          Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);                                       // dash streaks chase you back
        for (int i = 0; i < 5; i++) {
            // Streak 0 always runs from the origin to 0.7*sc ahead. The others move back 0.4*sc
            // per index, scaled by g.
            double d = -(i * 0.4) * g * sc;
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x + fx * d, at.y + 0.9 * sc, at.z + fz * d), new Vec3(at.x + fx * (d + 0.7 * sc), at.y + 0.9 * sc, at.z + fz * (d + 0.7 * sc)), 0.06f * sc, s.glow(), (.6f - i * 0.1f) * fade);
        }
    }

    /** A forward fan of five blades that snap out and pull back. */
    private static void flurry(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        int n = 5;
        for (int i = 0; i < n; i++) {
            // Spreads are -0.7, -0.35, 0, 0.35 and 0.7 rad around the forward direction.
            double spread = (i - (n - 1) / 2.0) * 0.35;
            // This rotates the forward vector toward the left vector by the spread. Because the
            // two are orthonormal, the result stays unit length.
            double ex = fx * Math.cos(spread) + lx * Math.sin(spread), ez = fz * Math.cos(spread) + lz * Math.sin(spread);
            // Clamping negative sine to 0 makes each blade rest at 1.0*sc for half its cycle. At
            // full extension it reaches 2.2*sc with alpha 0.8.
            float ext = (float) Math.max(0, Math.sin(age * 1.5 + i * 1.2)); // blades snap out and pull back
            Vec3 tip = new Vec3(at.x + ex * (1.0 + ext * 1.2) * sc, cy, at.z + ez * (1.0 + ext * 1.2) * sc);
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x, cy, at.z), tip, 0.06f * sc, s.core(), (0.4f + ext * 0.4f) * fade);
        }
    }

    /** A ring of thorn tendrils spreading outward, plus an expanding ground ring. */
    private static void brambles(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                         Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int vines = 16;
        for (int i = 0; i < vines; i++) {
            // The 0.3 rad sway keeps neighbours from crossing, since the spacing is about 0.39
            // rad.
            double ang = i * (Math.PI * 2 / vines) + 0.3 * Math.sin(age * .1 + i);
            // (i*41)%100 gives each vine a fixed scatter factor from 0.7 to 0.997; for example, i
            // = 1 gives 0.823. The base radius grows from 2.4*sc to 7.0*sc.
            double r = (2.4 + g * 4.6) * sc * (0.7 + 0.3 * ((i * 41) % 100 / 100.0));
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(ang) * r, at.y, at.z + Math.sin(ang) * r,
                (1.0f + g * 1.0f) * sc, .30f, age * .08f + i, .10f * sc, s.glow(), s.accent(), .7f * fade, 6);
        }
        // The y lift of 0.05 is not scaled by sc. The ring grows from 0.6*sc to 6.0*sc while alpha
        // falls from 0.5 to 0.2.
        FxGeometry.ring(b, cam, at.x, at.y + .05, at.z, (0.6f + g * 5.4f) * sc, .24f * sc, s.core(), (.5f - g * .3f) * fade, 48);
    }

    /** A bog pool with rising bubbles and two expanding ground rings. */
    private static void toxicBog(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                         Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int bubbles = 28;
        for (int i = 0; i < bubbles; i++) {
            // The bubbles cycle slowly, and the 0.10 step makes every tenth bubble share a phase.
            float t = (float) ((age * .03f + i * .10f) % 1.0);
            double ang = i * (Math.PI * 2 / bubbles) + age * .02;
            // (i*29)%100 gives each bubble a fixed radial spread; for example, i = 2 gives 0.58.
            // At g = 0 this puts it at (0.6 + 0.58*4.8)*sc, about 3.38*sc.
            double r = (0.6 + ((i * 29) % 100 / 100.0) * (4.8 + g * 0.9)) * sc;
            // Bubbles shrink as they rise, from 0.21*sc at the bottom to 0.14*sc at the top.
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(ang) * r, at.y + t * 1.4 * sc, at.z + Math.sin(ang) * r,
                (0.14f + (1 - t) * 0.07f) * sc, s.core(), s.glow(), (.6f - t * .4f) * fade);
        }
        // Both rings share a fixed, unscaled 0.04 lift. The outer ring reaches 6.2*sc and the
        // inner one reaches 4.1*sc at g = 1.
        FxGeometry.ring(b, cam, at.x, at.y + .04, at.z, (0.8f + g * 5.4f) * sc, .34f * sc, s.accent(), (.5f - g * .3f) * fade, 48);
        FxGeometry.ring(b, cam, at.x, at.y + .04, at.z, (0.5f + g * 3.6f) * sc, .24f * sc, s.glow(), (.4f - g * .2f) * fade, 44);
    }

    /** Swarm of insects circling the target plus a widening ground ring. */
    private static void swarmNest(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                  Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int insects = 42;
        for (int i = 0; i < insects; i++) {
            // The orbit speed cycles through five values by i%5, so insects drift apart rather
            // than turning as one ring.
            double ang = age * (0.3 + i % 5 * 0.05) + i * (Math.PI * 2.0 / insects);
            // i*53 % 100 gives each insect a fixed, scattered fraction 0..0.99 that sets its orbit
            // radius; e.g. i=1 gives 0.53, i=2 gives 0.06.
            double r = (0.6 + i * 53 % 100 / 100.0 * (5.2 + g * 0.9)) * sc;
            double y = at.y + 0.9 * sc + Math.sin(age * 0.4 + i) * 0.8 * sc;
            FxGeometry.spark(b, c, L, U, at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r, 0.08f * sc, s.core(),
                    s.glow(), 0.7f * fade);
        }
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (0.7f + g * 5.0f) * sc, 0.22f * sc, s.accent(),
                (0.45f - g * 0.25f) * fade, 48);
    }

    /** Ring of rising pillars with a halo and an expanding ground ring. */
    private static void bastion(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int pillars = 12;
        // Pillar height saturates at g=2/3, reaching full 3*sc before the ring stops widening.
        float ph = Math.min(1.0f, g * 1.5f);
        for (int i = 0; i < pillars; i++) {
            double ang = i * (Math.PI * 2.0 / pillars);
            double r = (4.5 + g * 6.0) * sc;
            double h = (1.0 + ph * 2.0) * sc;
            Vec3 base = new Vec3(at.x + Math.cos(ang) * r, at.y - 0.2, at.z + Math.sin(ang) * r);
            FxGeometry.spike(b, c, L, U, base, base.add(0.0, h, 0.0), 0.36f * sc, s.core(), s.glow(), 0.7f * fade);
        }
        FxGeometry.ring(b, c, at.x, at.y + (1.8f + g * 0.7f) * sc, at.z, (3.0f + g * 2.6f) * sc, 0.2f * sc, s.glow(),
                (0.4f - g * 0.2f) * fade, 44);
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (1.0f + g * 8.5f) * sc, 0.26f * sc, s.accent(),
                (0.5f - g * 0.3f) * fade, 52);
    }

    /** Shards spiralling outward from the center, fading as they travel. */
    private static void magnetize(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                  Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int shards = 30;
        for (int i = 0; i < shards; i++) {
            // Each shard travels the radius on a repeating 0..1 cycle; the 0.07 offset staggers
            // the 30 shards along it, and alpha falls as t grows so shards fade as they reach the
            // edge.
            float t = (float) ((age * 0.05f + i * 0.07f) % 1.0);
            double ang = age * 0.3 + i * (Math.PI * 2.0 / shards) + t * 4.0;
            double r = t * (7.0 + g * 1.2) * sc;
            double y = at.y + 0.6 * sc + Math.sin(age * 0.2 + i) * 0.35 * sc;
            FxGeometry.spark(b, c, L, U, at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r, 0.12f * sc, s.core(),
                    s.glow(), (0.4f + (1.0f - t) * 0.4f) * fade);
        }
        FxGeometry.ring(b, c, at.x, at.y + 0.6 * sc, at.z, (3.0f + g * 2.6f) * sc, 0.15f * sc, s.glow(), 0.5f * fade,
                48);
        // Ground ring grows from 1.0*sc to 9.5*sc while its alpha falls from 0.5 to 0.2 of fade,
        // so the widest ring is also the faintest.
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (1.0f + g * 8.5f) * sc, 0.24f * sc, s.accent(),
                (0.5f - g * 0.3f) * fade, 52);
    }

    /** Rings contract onto a growing core, then burst outward for the last 30% of progress. */
    private static void eclipse(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                Vec3 at, float sc, float p, float fade, float age) {
        double cy = at.y + 1.4 * sc;
        // 0.7 splits the effect into a contraction phase and a burst phase; gp and bp below each
        // rescale their phase to 0..1.
        if (p < 0.7f) {
            float gp = p / 0.7f;
            for (int i = 0; i < 4; i++) {
                // Rings shrink from 2.6*sc to 0.6*sc as gp goes 0..1, and each inner ring is 12%
                // smaller than the last, so at gp=0 the four radii are 2.6, 2.288, 1.976 and 1.664
                // times sc.
                float r = (float) ((2.6 - gp * 2.0) * sc * (1.0 - i * 0.12));
                FxGeometry.ring(b, c, at.x, cy, at.z, r, 0.14f * sc, s.core(), 0.6f * fade, 40);
            }
            FxGeometry.spark(b, c, L, U, at.x, cy, at.z, (0.3f + gp * 0.9f) * sc, s.accent(), s.glow(), 0.8f * fade);
        } else {
            // bp reaches 1 exactly at p=1, driving alpha (1-bp) to zero, so the burst has fully
            // faded by the end of progress.
            float bp = (p - 0.7f) / 0.3f;
            FxGeometry.ring(b, c, at.x, cy, at.z, (0.5f + bp * 6.0f) * sc, 0.4f * sc * (1.0f - bp * 0.5f), s.glow(),
                    (1.0f - bp) * fade, 48);
            FxGeometry.spark(b, c, L, U, at.x, cy, at.z, (1.2f - bp * 0.8f) * sc, s.core(), s.accent(),
                    (1.0f - bp) * fade);
        }
    }

    /** Spinning blades and rising souls while charging, then a radial slash burst. */
    private static void reaping(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        double cy = at.y + 1.2 * sc;
        // Same 0.7 split as eclipse: blades and souls while charging, slashes only in the last
        // 30%.
        if (p < 0.7f) {
            for (int i = 0; i < 3; i++) {
                double a = age * 0.3 + i * (Math.PI * 2.0 / 3);
                Vec3 c1 = new Vec3(at.x + Math.cos(a) * 1.4 * sc, cy, at.z + Math.sin(a) * 1.4 * sc);
                Vec3 c2 = new Vec3(at.x + Math.cos(a + 0.6) * 1.4 * sc, cy + 0.8 * sc,
                        at.z + Math.sin(a + 0.6) * 1.4 * sc);
                FxGeometry.segment(b, c, L, U, c1, c2, 0.08f * sc, s.glow(), 0.6f * fade);
            }
            for (int i = 0; i < 6; i++) {
                // Offsets of 0.16 stagger the six souls along the 0..1 rise cycle; each drifts
                // inward as it climbs (radius (1-t)*sc) and fades from 0.7 to 0.2.
                float t = (float) ((age * 0.05f + i * 0.16f) % 1.0);
                double a = i * (Math.PI / 3);
                FxGeometry.spark(b, c, L, U, at.x + Math.cos(a) * (1.0 - t) * sc, at.y + t * 2.0 * sc,
                        at.z + Math.sin(a) * (1.0 - t) * sc, 0.1f * sc, s.core(), s.glow(), (0.7f - t * 0.5f) * fade);
            }
        } else {
            float bp = (p - 0.7f) / 0.3f;
            for (int i = 0; i < 10; i++) {
                double a = i * (Math.PI / 5);
                double r = bp * (4.0 + g) * sc;
                // sin(bp*3.14) arcs the slash tips up and back down over the burst, peaking 0.5*sc
                // above centre at bp=0.5.
                Vec3 to = new Vec3(at.x + Math.cos(a) * r, cy + Math.sin(bp * 3.14) * 0.5 * sc, at.z + Math.sin(a) * r);
                FxGeometry.segment(b, c, L, U, new Vec3(at.x, cy, at.z), to, 0.06f * sc, s.core(), (1.0f - bp) * fade);
            }
            FxGeometry.ring(b, c, at.x, cy, at.z, (0.5f + bp * 5.0f) * sc, 0.3f * sc, s.glow(), (1.0f - bp) * fade,
                    44);
        }
    }

    /** Alternating punches in front of the caster with a spinning impact mark. */
    private static void comboFists(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Forward is (-sin yaw, cos yaw) and the lateral axis (cos yaw, sin yaw) is perpendicular
        // to it, so offsets along l move sideways relative to facing.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        for (int i = 0; i < 2; i++) {
            // Offsetting the second fist by PI puts it half a cycle behind, so the punches
            // alternate.
            double phase = age * 0.7 + i * Math.PI;
            // Negative half of the sine is clamped to 0, so each fist rests at 0.8*sc reach for
            // half a cycle and extends up to 2.3*sc in the other.
            float punch = (float) Math.max(0.0, Math.sin(phase));
            double side = (i == 0 ? 0.35 : -0.35) * sc;
            double reach = (0.8 + punch * 1.5) * sc;
            double hx = at.x + fx * reach + lx * side;
            double hz = at.z + fz * reach + lz * side;
            FxGeometry.spark(b, c, L, U, hx, cy, hz, (0.16f + punch * 0.16f) * sc, s.core(), s.glow(),
                    (0.45f + punch * 0.45f) * fade);
            Vec3 back = new Vec3(at.x + fx * 0.4 * sc + lx * side, cy, at.z + fz * 0.4 * sc + lz * side);
            FxGeometry.segment(b, c, L, U, back, new Vec3(hx, cy, hz), 0.07f * sc, s.glow(), 0.4f * punch * fade);
        }
        double px = at.x + fx * 2.0 * sc, pz = at.z + fz * 2.0 * sc;
        for (int i = 0; i < 3; i++) {
            // Phase steps of 2.1 rad spread the three crossed strokes roughly a third of a turn
            // apart.
            double a = age * 0.5 + i * 2.1;
            double ca = Math.cos(a) * 0.55 * sc;
            double sa = Math.sin(a) * 0.55 * sc;
            Vec3 p1 = new Vec3(px + lx * ca, cy + sa, pz + lz * ca);
            Vec3 p2 = new Vec3(px - lx * ca, cy - sa, pz - lz * ca);
            FxGeometry.segment(b, c, L, U, p1, p2, 0.06f * sc, s.accent(), 0.5f * fade);
        }
    }

    /** Three claw marks raking back and forth in front of the caster. */
    private static void clawRake(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        double px = at.x + fx * 2.0 * sc, pz = at.z + fz * 2.0 * sc;
        // Triangle wave 0..1..0 driving the swipe.
        float swipe = (float) (age * 0.6 % 2.0);
        float t = swipe > 1.0f ? 2.0f - swipe : swipe;
        for (int i = 0; i < 3; i++) {
            // Offsets of -0.35, 0 and 0.35 times sc space the three claws evenly about the centre
            // line.
            double off = (i - 1) * 0.35 * sc;
            Vec3 top = new Vec3(px + lx * (off + 0.5 * sc), cy + 0.7 * sc - t * 0.2 * sc, pz + lz * (off + 0.5 * sc));
            Vec3 bot = new Vec3(px + lx * (off - 0.5 * sc) - fx * 0.2 * sc, cy - 0.7 * sc - t * 0.2 * sc,
                    pz + lz * (off - 0.5 * sc) - fz * 0.2 * sc);
            FxGeometry.segment(b, c, L, U, top, bot, 0.07f * sc, s.glow(), (0.4f + t * 0.4f) * fade);
        }
        FxGeometry.spark(b, c, L, U, px, cy, pz, (0.25f + t * 0.2f) * sc, s.accent(), s.glow(),
                (0.4f + t * 0.4f) * fade);
    }

    /** Rising alternating slashes ahead of the caster with a lifting ring. */
    private static void aerialSlash(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double px = at.x + fx * 1.8 * sc, pz = at.z + fz * 1.8 * sc;
        int slashes = 4;
        for (int i = 0; i < slashes; i++) {
            // Quarter-cycle offsets keep the four slashes evenly spread through their climb so one
            // is always near each height.
            float ph = (float) ((age * 0.09f + i * 0.25f) % 1.0);
            double y0 = at.y + 0.3 * sc + ph * 1.8 * sc;
            // Sign alternates by index so neighbouring slashes lean to opposite sides; sin(ph*PI)
            // is zero at both ends of the climb.
            double side = Math.sin(ph * Math.PI) * 0.7 * sc * (i % 2 == 0 ? 1 : -1);
            Vec3 a1 = new Vec3(px + lx * side - fx * 0.3 * sc, y0, pz + lz * side - fz * 0.3 * sc);
            Vec3 a2 = new Vec3(px + lx * (side * 0.3) + fx * 0.4 * sc, y0 + 0.5 * sc,
                    pz + lz * (side * 0.3) + fz * 0.4 * sc);
            FxGeometry.segment(b, c, L, U, a1, a2, 0.06f * sc, s.glow(), (0.7f - ph * 0.5f) * fade);
            FxGeometry.spark(b, c, L, U, a2.x, a2.y, a2.z, 0.12f * sc, s.core(), s.glow(), (0.6f - ph * 0.4f) * fade);
        }
        float g = ease(p);
        FxGeometry.ring(b, c, px, at.y + 0.4 * sc + g * 1.0 * sc, pz, (0.4f + g * 0.5f) * sc, 0.14f * sc, s.accent(),
                (0.5f - g * 0.3f) * fade, 32);
    }

    /** Circling ice spikes with snowflakes falling in a counter-rotating spiral. */
    private static void blizzard(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                 Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        int shards = 16;
        for (int i = 0; i < shards; i++) {
            double ang = age * 0.12 + i * (Math.PI * 2.0 / shards);
            double r = (3.0 + g * 4.4) * sc;
            double h = (0.7 + i % 3 * 0.45) * sc;
            Vec3 base = new Vec3(at.x + Math.cos(ang) * r, at.y + 0.05, at.z + Math.sin(ang) * r);
            Vec3 tip = base.add(0.0, h, 0.0);
            FxGeometry.spike(b, c, L, U, base, tip, 0.14f * sc, s.glow(), s.core(), 0.7f * fade);
        }
        int flakes = 34;
        for (int i = 0; i < flakes; i++) {
            // Flakes fall from 2.6*sc to the ground on a repeating cycle while the negative angle
            // turns them opposite to the spikes.
            float t = (float) ((age * 0.04f + i * 0.083f) % 1.0);
            double ang = -age * 0.2 + i * (Math.PI * 2.0 / flakes);
            // Same scatter trick as the insects with multiplier 37: e.g. i=1 gives 0.37, i=3 gives
            // 0.11 of the radius span.
            double r = (0.6 + i * 37 % 100 / 100.0 * (5.2 + g * 0.8)) * sc;
            double y = at.y + (2.6 - t * 2.6) * sc;
            FxGeometry.spark(b, c, L, U, at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r, 0.11f * sc, s.core(),
                    s.glow(), (0.7f - t * 0.4f) * fade);
        }
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (1.0f + g * 6.5f) * sc, 0.24f * sc, s.accent(),
                (0.55f - g * 0.3f) * fade, 52);
    }

    /** A large star overhead with small stars drifting down around the target. */
    private static void faeBlessing(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        FxGeometry.starBurst(b, c, L, U, at.x, at.y + 2.2 * sc, at.z, (0.5f + g * 0.9f) * sc, (0.2f + g * 0.35f) * sc,
                5, s.glow(), s.core(), 0.85f * fade, age * 0.05f);
        int stars = 12;
        for (int i = 0; i < stars; i++) {
            // Stars drop from 2.4*sc to the ground on a repeating cycle, fading from 0.85 to 0.3;
            // the 0.137 offset staggers them.
            float t = (float) ((age * 0.05f + i * 0.137f) % 1.0);
            double ang = i * (Math.PI * 2.0 / stars) + age * 0.06;
            double r = (0.6 + i % 3 * 0.5) * sc;
            double y = at.y + (2.4 - t * 2.4) * sc;
            FxGeometry.starBurst(b, c, L, U, at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r, 0.16f * sc,
                    0.07f * sc, 4, s.accent(), s.glow(), (0.85f - t * 0.55f) * fade, age * 0.2f + i);
        }
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (0.4f + g * 2.2f) * sc, 0.22f * sc, s.glow(),
                (0.5f - g * 0.3f) * fade, 40);
    }

    /** Central glyph with pulsing tethers ending in small glyphs, plus orbiting motes. */
    private static void empathicBond(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                     Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        double cy = at.y + 1.3 * sc;
        FxGeometry.glyph(b, c, at.x, cy, at.z, (0.8f + g * 0.5f) * sc, 6, 0.1f * sc, age * 0.04, s.glow(),
                0.8f * fade, true);
        int tethers = 6;
        // pulse runs 0..1 and drives tether length and alpha together, so tethers brighten as they
        // stretch.
        float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.3);
        for (int i = 0; i < tethers; i++) {
            double ang = age * 0.05 + i * (Math.PI * 2.0 / tethers);
            double reach = (1.0 + g * (2.4 + pulse * 0.6)) * sc;
            Vec3 from = new Vec3(at.x + Math.cos(ang) * 0.4 * sc, cy, at.z + Math.sin(ang) * 0.4 * sc);
            Vec3 to = new Vec3(at.x + Math.cos(ang) * reach, cy, at.z + Math.sin(ang) * reach);
            FxGeometry.segment(b, c, L, U, from, to, 0.05f * sc, s.core(), (0.6f * pulse + 0.2f) * fade);
            FxGeometry.glyph(b, c, to.x, to.y, to.z, 0.22f * sc, 3, 0.06f * sc, -age * 0.1 + i, s.accent(),
                    0.7f * fade, false);
        }
        for (int i = 0; i < 5; i++) {
            double a = -age * 0.2 + i * (Math.PI * 2.0 / 5);
            // Mote heights add 0.2 plus 0.12 per index without sc, so the stack keeps the same
            // spacing at any scale.
            FxGeometry.spark(b, c, L, U, at.x + Math.cos(a) * 0.5 * sc, cy + 0.2 + i * 0.12,
                    at.z + Math.sin(a) * 0.5 * sc, 0.13f * sc, s.core(), s.glow(), 0.7f * fade);
        }
    }

    /** Staggered shout rings with a crown of spikes leaning inward. */
    private static void rallyingCry(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // Three rings one third apart in the 0..1 cycle; each expands and fades as phase
            // grows, wrapping back to small and bright.
            float phase = (g + i * 0.33f) % 1.0f;
            float r = (0.3f + phase * 3.0f) * sc;
            FxGeometry.ring(b, c, at.x, at.y + 0.9 * sc, at.z, r, 0.16f * sc, s.glow(), (0.8f - phase * 0.7f) * fade,
                    36);
        }
        int beams = 8;
        for (int i = 0; i < beams; i++) {
            double ang = i * (Math.PI * 2.0 / beams) + age * 0.02;
            double r = 0.9 * sc;
            Vec3 baseP = new Vec3(at.x + Math.cos(ang) * r, at.y + 0.2, at.z + Math.sin(ang) * r);
            // Tip sits at half the base radius, which leans each spike inward toward the target.
            Vec3 tipP = new Vec3(at.x + Math.cos(ang) * r * 0.5, at.y + (1.6f + g * 0.8f) * sc,
                    at.z + Math.sin(ang) * r * 0.5);
            FxGeometry.spike(b, c, L, U, baseP, tipP, 0.1f * sc, s.core(), s.accent(), 0.7f * fade);
        }
        FxGeometry.ring(b, c, at.x, at.y + 0.05, at.z, (0.4f + g * 1.6f) * sc, 0.25f * sc, s.accent(),
                (0.6f - g * 0.35f) * fade, 40);
    }

    /** Charging lightning: bolts reaching skyward, a growing core and a tightening ground ring. */
    private static void windup(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                               Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // Seed changes a few times per tick unit so the bolts flicker.
        long seed = (long) (age * 3.0f) * 4211L;
        for (int i = 0; i < 4; i++) {
            double a = age * 0.25 + i * (Math.PI / 2);
            Vec3 base = at.add(Math.cos(a) * 0.6 * sc, 0.4 * sc, Math.sin(a) * 0.6 * sc);
            Vec3 sky = at.add(Math.cos(a) * 1.4 * sc, (3.5f + g * 2.0f) * sc, Math.sin(a) * 1.4 * sc);
            // Each of the four bolts gets its own seed offset so they do not share one jagged
            // shape.
            FxGeometry.bolt(b, c, L, U, base, sky, seed + i * 19, 0.05f * sc, s.accent(), 0.85f * fade, 6);
        }
        FxGeometry.spark(b, c, L, U, at.x, at.y + (1.5f + g * 1.5f) * sc, at.z, (0.5f + g * 1.2f) * sc, s.glow(),
                s.accent(), 0.9f * fade);
        float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.8);
        // Ring tightens from 2.4*sc to 1.2*sc as g grows, and the pulse adds a 0.8..1.0 breathing
        // factor on top.
        FxGeometry.ring(b, c, at.x, at.y + 0.06, at.z, (2.4f - g * 1.2f) * sc * (0.8f + pulse * 0.2f), 0.35f * sc,
                s.core(), 0.6f * fade, 36);
        for (int i = 0; i < 6; i++) {
            double a = -age * 0.3 + i * (Math.PI / 3);
            double r = (2.0 - g * 1.4) * sc;
            FxGeometry.spark(b, c, L, U, at.x + Math.cos(a) * r, at.y + 0.8 + i * 0.15, at.z + Math.sin(a) * r,
                    0.16f * sc, s.core(), s.glow(), 0.7f * fade);
        }
    }

    /** Lightning strikes at pseudo-random spots around the target, each with an impact ring. */
    private static void thunderfall(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        // Truncating age*3 keeps the seed, and so every strike position, fixed for a third of an
        // age unit; a new Random is built each call so the same age always gives the same strikes
        // across frames.
        long seed = (long) (age * 3.0f) * 6971L;
        Random r = new Random(seed);
        int strikes = 6;
        float g = ease(p);
        for (int i = 0; i < strikes; i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            // Radius scales with g, so at p=0 every strike lands on the target's own x/z and the
            // spread only opens as the effect eases in; at g=1 strikes fall 1.5..5.0*sc out.
            double rad = (1.5 + r.nextDouble() * 3.5) * sc * g;
            double x = at.x + Math.cos(a) * rad;
            double z = at.z + Math.sin(a) * rad;
            Vec3 top = new Vec3(x, at.y + 6.5 * sc, z);
            Vec3 ground = new Vec3(x, at.y + 0.1, z);
            // Bolt seed is offset per strike so each bolt's jitter differs while staying stable
            // for the same quantized age.
            FxGeometry.bolt(b, c, L, U, top, ground, seed + i * 47, 0.09f * sc, s.core(), 0.95f * fade, 8);
            // Unlike the other sizes, 0.3 is not multiplied by sc, so at sc=2 and g=1 the radius
            // is 0.3+1.8=2.1 rather than 2.4.
            FxGeometry.ring(b, c, x, at.y + 0.06, z, 0.3f + g * 0.9f * sc, 0.25f * sc, s.accent(), 0.7f * fade, 20);
        }
    }

    /**
     * Static effect painters; each one turns a progress value p into geometry for one ability and
     * writes it to the given VertexConsumer. Shared arguments are the camera position, the L and U
     * vectors, the anchor point, scale sc, progress p, an alpha multiplier fade and an age in ticks.
     */
    // ---- Abilities ---------------------------------------------------------

    private static void beam(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float reach = (4f + ease(p) * 6f) * sc;
        // Converts yaw in radians into a forward direction on the XZ plane: (-sin, cos). Yaw 0
        // points toward +Z.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        Vec3 from = new Vec3(at.x, at.y + 1.1 * sc, at.z);
        Vec3 to = new Vec3(at.x + fx * reach, at.y + 1.1 * sc, at.z + fz * reach);
        // Wide glow pass first, then a narrower and brighter core over it along the same line.
        FxGeometry.segment(b, cam, L, U, from, to, 0.5f * sc, s.glow(), 0.5f * fade);
        FxGeometry.segment(b, cam, L, U, from, to, 0.22f * sc, s.core(), 0.9f * fade);
        FxGeometry.spark(b, cam, L, U, to.x, to.y, to.z, 0.9f * sc, s.accent(), s.glow(), 0.85f * fade);
    }

    private static void meteor(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                               Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float fall = ease(p);
        Vec3 impact = new Vec3(at.x + fx * 2.5 * sc, at.y + 0.1, at.z + fz * 2.5 * sc);
        // The head starts 6*sc back along the facing and 8*sc up, then slides in a straight line
        // to the impact point as fall goes from 0 to 1.
        Vec3 head = new Vec3(impact.x - fx * (1f - fall) * 6.0 * sc,
                impact.y + (1f - fall) * 8f * sc,
                impact.z - fz * (1f - fall) * 6.0 * sc);
        FxGeometry.segment(b, cam, L, U, head, head.add(fx * 3 * sc, -4f * sc, fz * 3 * sc),
                0.35f * sc, s.glow(), 0.7f * fade);
        FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z, 1.0f * sc, s.accent(), s.glow(), 0.9f * fade);
        // The impact ring starts only in the last 15% of the fall and grows from 0 to 3*sc; at
        // fall = 0.925 the radius is 1.5*sc.
        if (fall > 0.85f) {
            FxGeometry.ring(b, cam, impact.x, impact.y, impact.z,
                    (fall - 0.85f) / 0.15f * 3f * sc, 0.5f * sc, s.core(), 0.8f * fade, 32);
        }
    }

    private static void bossChainArc(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Vec3 from = new Vec3(at.x, at.y + 2.2 * sc, at.z);
        float reach = (5f + ease(p) * 6f) * sc;
        for (int i = 0; i < 3; i++) {
            // Three arcs fan out at -0.55, 0 and +0.55 radians from the facing, each with a small
            // sine wobble.
            float a = yaw + (i - 1) * 0.55f + Mth.sin(age * 0.4f + i) * 0.1f;
            Vec3 to = new Vec3(at.x - Math.sin(a) * reach, at.y + 0.8, at.z + Math.cos(a) * reach);
            // Seeds use the age in steps of two ticks, so the bolt's jagged shape changes every
            // other tick and not every frame.
            FxGeometry.bolt(b, cam, L, U, from, to, i * 7L + (long) (age * 0.5f),
                    0.22f * sc, s.core(), 0.85f * fade, 6);
            FxGeometry.spark(b, cam, L, U, to.x, to.y, to.z, 0.7f * sc, s.accent(), s.glow(), 0.9f * fade);
        }
        FxGeometry.spark(b, cam, L, U, from.x, from.y, from.z, 1.1f * sc, s.core(), s.glow(), fade);
    }

    private static void bossStormRing(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        float r = (1f + ease(p) * 4f) * sc;
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, r, 0.6f * sc, s.core(), 0.85f * fade, 40);
        FxGeometry.ring(b, cam, at.x, at.y + 0.15, at.z, r * 0.6f, 0.3f * sc, s.glow(), 0.5f * fade, 32);
        for (int i = 0; i < 8; i++) {
            // Eight bolts a quarter-pi apart, turning slowly with age.
            double a = i * Mth.PI / 4f + age * 0.1;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y + 0.1, at.z + Math.sin(a) * r);
            FxGeometry.bolt(b, cam, L, U, base, base.add(0, 1.6 + Mth.sin(age * 0.9f + i) * 0.5, 0),
                    i * 13L + (long) (age * 0.7f), 0.12f * sc, s.accent(), 0.7f * fade, 4);
        }
    }

    private static void bossSkyCall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        double hy = at.y + 9.0 * sc;
        FxGeometry.ring(b, cam, at.x, hy, at.z, 4.5f * sc, 0.7f * sc, s.glow(), 0.7f * fade, 40);
        FxGeometry.glyph(b, cam, at.x, hy + 0.2, at.z, 3.0f * sc, 5, 0.3f * sc,
                age * 0.12, s.accent(), 0.6f * fade, false);
        // From one bolt at p = 0 up to six near p = 1; the count changes in whole steps.
        int drops = (int) (ease(p) * 5f) + 1;
        for (int i = 0; i < drops; i++) {
            // 2.399963 is the golden angle, which spreads successive drops evenly around the
            // circle. The floor(age / 8) term moves the whole pattern every eight ticks.
            double a = i * 2.399963 + Mth.floor(age / 8f) * 0.7;
            // The radius cycles over 2.5, 3.5 and 4.5 times sc.
            double r = (2.5 + i % 3) * sc;
            Vec3 top = new Vec3(at.x + Math.cos(a) * r, hy, at.z + Math.sin(a) * r);
            Vec3 ground = new Vec3(top.x, at.y + 0.1, top.z);
            FxGeometry.bolt(b, cam, L, U, top, ground, i * 31L + (long) (age * 0.6f),
                    0.18f * sc, s.core(), 0.8f * fade, 7);
            FxGeometry.spark(b, cam, L, U, ground.x, ground.y + 0.2, ground.z,
                    0.8f * sc, s.accent(), s.glow(), 0.85f * fade);
        }
    }

    private static void bossStaticVeil(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float r = 3.2f * sc;
        for (int i = 0; i < 8; i++) {
            double a = i * Mth.PI / 4f + age * 0.16;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y + 0.2, at.z + Math.sin(a) * r);
            FxGeometry.bolt(b, cam, L, U, base, base.add(0, 4.2 * sc, 0),
                    i * 17L + (long) (age * 0.8f), 0.14f * sc, s.core(), 0.75f * fade, 5);
        }
        float pulse = 1f + Mth.sin(age * 0.5f) * 0.15f;
        FxGeometry.ring(b, cam, at.x, at.y + 0.15, at.z, r * pulse, 0.4f * sc, s.glow(), 0.6f * fade, 36);
        FxGeometry.ring(b, cam, at.x, at.y + 4.2 * sc, at.z, r * 0.8f * pulse, 0.3f * sc, s.accent(), 0.5f * fade, 32);
    }

    private static void bossOvercharge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // Progress is sped up by 1.3 and clamped to 1, so the squeeze is complete near p = 0.77,
        // just as the burst starts at 0.75; the rings then sit at a quarter of their size.
        float squeeze = 1f - ease(Math.min(1f, p * 1.3f)) * 0.75f;
        for (int h = 0; h < 3; h++) {
            FxGeometry.ring(b, cam, at.x, at.y + (0.5 + h * 1.6) * sc, at.z,
                    (5.5f - h * 1.0f) * squeeze * sc, 0.45f * sc, s.glow(), (0.5f + 0.1f * h) * fade, 36);
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 2.0 * sc, at.z,
                (0.8f + (1f - squeeze) * 1.6f) * sc, s.core(), s.glow(), fade);
        if (p > 0.75f) {
            // The burst runs from 0 at p = 0.75 to 1 at p = 1, so the bolts reach 8*sc and fade
            // out at the same time.
            float burst = (p - 0.75f) / 0.25f;
            for (int i = 0; i < 6; i++) {
                double a = i * Mth.PI / 3f;
                Vec3 from = new Vec3(at.x, at.y + 2.0 * sc, at.z);
                Vec3 to = from.add(Math.cos(a) * burst * 8 * sc, -1.2, Math.sin(a) * burst * 8 * sc);
                // The seed depends only on i, not on age, so each bolt keeps a fixed shape while
                // it grows.
                FxGeometry.bolt(b, cam, L, U, from, to, i * 11L, 0.2f * sc, s.accent(), (1f - burst) * fade, 6);
            }
        }
    }

    private static void bossRailLine(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float reach = (3f + ease(p) * 14f) * sc;
        Vec3 from = new Vec3(at.x, at.y + 1.8 * sc, at.z);
        Vec3 to = new Vec3(at.x + fx * reach, at.y + 1.4 * sc, at.z + fz * reach);
        FxGeometry.segment(b, cam, L, U, from, to, 0.6f * sc, s.glow(), 0.45f * fade);
        FxGeometry.segment(b, cam, L, U, from, to, 0.25f * sc, s.core(), 0.95f * fade);
        for (int i = 0; i < 4; i++) {
            // Each ring's position wraps with % 1, so the four rings, spaced a quarter apart, run
            // the beam twice over one full p; a ring fades as it moves toward the far end.
            float t = (p * 2f + i * 0.25f) % 1f;
            Vec3 ringAt = from.lerp(to, t);
            FxGeometry.ring(b, cam, ringAt.x, ringAt.y, ringAt.z, 0.9f * sc, 0.25f * sc,
                    s.accent(), (1f - t) * 0.7f * fade, 20);
        }
        FxGeometry.starBurst(b, cam, L, U, to.x, to.y, to.z, 1.6f * sc, 0.5f * sc,
                4, s.accent(), s.core(), 0.9f * fade, age * 0.3f);
    }

    private static void bossFrostCrown(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // The glyph drops from 8*sc above the target down to 0.4*sc as p goes to 1.
        double gy = at.y + (8.0 - ease(p) * 7.6) * sc;
        FxGeometry.glyph(b, cam, at.x, gy, at.z, 4.2f * sc, 6, 0.4f * sc,
                age * 0.06, s.core(), 0.8f * fade, true);
        FxGeometry.ring(b, cam, at.x, gy + 0.3, at.z, 2.6f * sc, 0.3f * sc, s.glow(), 0.5f * fade, 32);
        for (int i = 0; i < 10; i++) {
            double a = i * 2.399963 + age * 0.05;
            double r = (1.5 + i % 4) * sc;
            // Each spark falls from 7*sc to 0.5*sc and loops; its alpha fades to zero as it
            // reaches the bottom, so the reset is not seen.
            double fall = (age * 0.04 + i * 0.13) % 1.0;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    at.y + (7.0 - fall * 6.5) * sc, at.z + Math.sin(a) * r,
                    0.28f * sc, s.accent(), s.glow(), (1f - (float) fall) * 0.7f * fade);
        }
        // A shock ring over the last 10% of progress, growing from 0 to 6*sc.
        if (p > 0.9f) {
            FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (p - 0.9f) / 0.1f * 6f * sc,
                    0.5f * sc, s.core(), 0.9f * fade, 40);
        }
    }

    private static void bossTombBloom(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        float close = ease(p);
        // The petals close from a radius of 4*sc to 1.8*sc while their tips pull inward by up to
        // 70% and rise.
        float r = (4.0f - close * 2.2f) * sc;
        for (int i = 0; i < 10; i++) {
            double a = i * Mth.PI / 5f + age * 0.02;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y, at.z + Math.sin(a) * r);
            Vec3 tip = new Vec3(at.x + Math.cos(a) * r * (1f - close * 0.7f),
                    at.y + (2.2 + close * 2.2) * sc,
                    at.z + Math.sin(a) * r * (1f - close * 0.7f));
            FxGeometry.spike(b, cam, L, U, base, tip, 0.35f * sc, s.core(), s.accent(), 0.85f * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, r + 0.5f * sc, 0.4f * sc, s.glow(), 0.7f * fade, 36);
    }

    private static void bossFrostMarch(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Side vector at right angles to the facing, used to spread the five spikes of each rank.
        double sx = Math.cos(yaw), sz = Math.sin(yaw);
        // A wall of ice walking forward, three ranks deep.
        float front = (2f + p * 13f) * sc;
        for (int rank = 0; rank < 3; rank++) {
            float d = front - rank * 2.4f * sc;
            // Ranks that would sit closer than one block are skipped; while p is low only the
            // front rank is drawn.
            if (d < 1.0f) continue;
            float rankFade = 1f - rank * 0.28f;
            for (int i = -2; i <= 2; i++) {
                double bx = at.x + fx * d + sx * i * 1.15 * sc;
                double bz = at.z + fz * d + sz * i * 1.15 * sc;
                float h = (1.6f + Mth.sin(i * 1.7f + rank) * 0.4f) * sc;
                FxGeometry.spike(b, cam, L, U, new Vec3(bx, at.y, bz),
                        new Vec3(bx, at.y + h, bz), 0.3f * sc, s.core(), s.accent(), rankFade * 0.85f * fade);
            }
            FxGeometry.ring(b, cam, at.x + fx * d, at.y + 0.08, at.z + fz * d,
                    2.8f * sc, 0.35f * sc, s.glow(), rankFade * 0.5f * fade, 28);
        }
    }

    private static void bossMirrorShell(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 at, float sc, float p, float fade, float age) {
        float r = 3.4f * sc;
        for (int i = 0; i < 6; i++) {
            double a = i * Mth.PI / 3f + age * 0.08;
            double y = at.y + (1.2 + (i % 3) * 1.3) * sc;
            Vec3 c0 = new Vec3(at.x + Math.cos(a - 0.22) * r, y - 0.7 * sc,
                    at.z + Math.sin(a - 0.22) * r);
            Vec3 c1 = new Vec3(at.x + Math.cos(a + 0.22) * r, y + 0.7 * sc,
                    at.z + Math.sin(a + 0.22) * r);
            FxGeometry.segment(b, cam, L, U, c0, c1, 0.55f * sc, s.core(), 0.7f * fade);
            // Only one facet in three shows a star at a time, and the choice moves along every
            // five ticks.
            if ((i + (int) (age * 0.2f)) % 3 == 0) {
                Vec3 mid = c0.lerp(c1, 0.5);
                FxGeometry.starBurst(b, cam, L, U, mid.x, mid.y, mid.z, 0.9f * sc, 0.3f * sc,
                        4, s.accent(), s.glow(), 0.8f * fade, age * 0.25f);
            }
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.12, at.z, r, 0.35f * sc, s.glow(), 0.55f * fade, 36);
    }

    private static void bossPermafrost(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // Frost spreads across the ground during the first half, then holds its size.
        float r = (2f + ease(Math.min(1f, p * 2f)) * 5f) * sc;
        FxGeometry.glyph(b, cam, at.x, at.y + 0.08, at.z, r, 6, 0.45f * sc,
                age * 0.03, s.core(), 0.7f * fade, false);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.12, at.z, r * 0.62f, 6, 0.3f * sc,
                -age * 0.05, s.glow(), 0.5f * fade, false);
        for (int i = 0; i < 12; i++) {
            double a = i * 2.399963;
            // i * 0.53 % 1 gives a spread of fractions that looks random but stays the same every
            // frame, so spike positions lie between 0.8 and r.
            double rr = 0.8 + (i * 0.53 % 1.0) * (r - 1.0);
            double bx = at.x + Math.cos(a) * rr;
            double bz = at.z + Math.sin(a) * rr;
            float h = (0.5f + (i % 3) * 0.25f) * sc;
            FxGeometry.spike(b, cam, L, U, new Vec3(bx, at.y, bz),
                    new Vec3(bx, at.y + h, bz), 0.16f * sc, s.core(), s.accent(), 0.6f * fade);
        }
        for (int i = 0; i < 8; i++) {
            // The eight flakes are offset by an eighth of a cycle, so they fall one after another
            // in an even stream.
            double fall = (age * 0.03 + i * 0.125) % 1.0;
            double a = i * 0.785 + age * 0.04;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r * 0.7,
                    at.y + (3.0 - fall * 2.8) * sc, at.z + Math.sin(a) * r * 0.7,
                    0.2f * sc, s.accent(), s.glow(), (1f - (float) fall) * 0.5f * fade);
        }
    }

    private static void bossShatterNova(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                        Vec3 at, float sc, float p, float fade, float age) {
        float r = ease(p) * 9f * sc;
        for (int i = 0; i < 14; i++) {
            // Odd spikes are turned an extra 0.2 radians, which breaks up the even spacing.
            double a = i * Mth.PI * 2f / 14f + (i % 2) * 0.2;
            double y = at.y + 0.6 + (i % 4) * 0.5 * sc;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r * 0.8, y, at.z + Math.sin(a) * r * 0.8);
            Vec3 tip = new Vec3(at.x + Math.cos(a) * (r * 0.8 + 1.6 * sc), y + 0.4 * sc,
                    at.z + Math.sin(a) * (r * 0.8 + 1.6 * sc));
            // Spikes fade out on a straight line with p, while the ground ring keeps 40% of its
            // alpha at the end.
            FxGeometry.spike(b, cam, L, U, base, tip, 0.24f * sc, s.core(), s.accent(), (1f - p) * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.15, at.z, r, 0.6f * sc, s.glow(), (1f - p * 0.6f) * 0.8f * fade, 40);
        FxGeometry.ring(b, cam, at.x, at.y + 1.4 * sc, at.z, r * 0.7f, 0.35f * sc, s.core(), (1f - p) * 0.6f * fade, 32);
    }

    private static void bossMindSpike(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        // Strands orbit and converge on a point above the target, then burst there.
        Vec3 focus = new Vec3(at.x, at.y + 2.4 * sc, at.z);
        float draw = ease(p);
        for (int i = 0; i < 5; i++) {
            double a = i * Mth.PI * 2f / 5f + age * 0.07;
            // Strand roots pull in to half their orbit radius while the tips travel from the roots
            // to the focus point.
            Vec3 from = new Vec3(at.x + Math.cos(a) * 5.5 * sc * (1.0 - draw * 0.5),
                    at.y + (4.5 + Mth.sin((float) a) * 1.0) * sc,
                    at.z + Math.sin(a) * 5.5 * sc * (1.0 - draw * 0.5));
            Vec3 tip = from.lerp(focus, draw);
            FxGeometry.segment(b, cam, L, U, from, tip, 0.2f * sc, s.glow(), 0.55f * fade);
            FxGeometry.spark(b, cam, L, U, tip.x, tip.y, tip.z, 0.5f * sc, s.core(), s.glow(), 0.8f * fade);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.15, at.z, 2.4f * sc, 3, 0.3f * sc,
                age * 0.1, s.accent(), 0.6f * fade, true);
        // The burst starts at p = 0.7 and grows to 2.4*sc at p = 1.
        if (p > 0.7f) {
            FxGeometry.starBurst(b, cam, L, U, focus.x, focus.y, focus.z,
                    (p - 0.7f) / 0.3f * 2.4f * sc, 0.6f * sc, 4, s.core(), s.accent(), fade, age * 0.2f);
        }
    }

    private static void bossMindWell(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float sc, float p, float fade, float age) {
        // Stacked rings contract inward, growing brighter as they shrink.
        for (int i = 0; i < 4; i++) {
            // The % 1 wraps each ring back to the outer edge; t = 0 gives radius 9*sc at zero
            // alpha and t near 1 gives 1.5*sc at full strength, so a ring shrinks and brightens
            // before it jumps out again.
            float t = (p * 1.6f + i * 0.25f) % 1f;
            float r = (9f - t * 7.5f) * sc;
            FxGeometry.ring(b, cam, at.x, at.y + (0.3 + i * 1.1) * sc, at.z, r, 0.4f * sc,
                    i % 2 == 0 ? s.core() : s.glow(), t * 0.75f * fade, 36);
        }
        FxGeometry.spiral(b, cam, at.x, at.y + 0.2, at.z, 7f * sc, 2.5f * sc, 2.0f,
                -age * 0.14f, 0.3f * sc, s.accent(), 0.5f * fade, 40, 1.0f);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.1, at.z, 3.2f * sc, 4, 0.35f * sc,
                -age * 0.08, s.glow(), 0.65f * fade, true);
    }

    private static void bossPsyRing(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        // Three staggered rings expand outward at different heights.
        for (int i = 0; i < 3; i++) {
            // Each ring starts 0.18 later in progress; a ring whose start time has not come yet is
            // not drawn.
            float t = p - i * 0.18f;
            if (t <= 0f) continue;
            // The clamp keeps the radius at 12*sc once a ring is done, while its width still
            // depends on t.
            float r = ease(Math.min(1f, t)) * 12f * sc;
            FxGeometry.ring(b, cam, at.x, at.y + (1.2 + i * 0.6) * sc, at.z, r,
                    (0.4f + t * 0.5f) * sc, i == 0 ? s.core() : s.glow(), (0.9f - i * 0.2f) * fade, 44);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.15, at.z, 2.8f * sc, 5, 0.3f * sc,
                age * 0.15, s.accent(), 0.7f * fade, true);
    }
    /** Four darts fly out from above the anchor, each leaving a short trail. */
    private static void bossDroneDarts(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        for (int i = 0; i < 4; i++) {
            // Staggered start: dart i begins once p passes i*0.15/1.6 and reaches t=1 at
            // p=(1+i*0.15)/1.6. Example: dart 3 starts at p≈0.28 and finishes at p≈0.91, so all
            // four land before p=1.
            float t = Mth.clamp(p * 1.6f - i * 0.15f, 0f, 1f);
            if (t <= 0f) continue;
            // 1.5707964 is a quarter turn, which spaces the four darts 90 degrees apart. The 0.6
            // offset and the slow age term rotate the whole cross.
            double a = i * Mth.HALF_PI + 0.6 + age * 0.02;
            float reach = ease(t) * 9.0f * sc;
            Vec3 from = new Vec3(at.x, at.y + 2.6 * sc, at.z);
            Vec3 head = new Vec3(at.x + Math.cos(a) * reach,
                    at.y + (2.6 - t * 1.8) * sc, at.z + Math.sin(a) * reach);
            // The trail's tail trails the head by 0.35 of the path. While t ≤ 0.35 the tail stays
            // at the start point, so the trail grows first and then slides along.
            FxGeometry.segment(b, cam, L, U, from.lerp(head, Math.max(0f, t - 0.35f)), head,
                    0.22f * sc, s.glow(), 0.6f * fade);
            FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z,
                    0.55f * sc, s.core(), s.glow(), 0.9f * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.15, at.z, 2.2f * sc, 0.3f * sc,
                s.accent(), 0.5f * fade, 28);
    }

    /** Stacked rings shape a dome, with starbursts orbiting inside it. */
    private static void bossNullDome(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float dome = 4.2f * sc;
        for (int h = 0; h < 4; h++) {
            float y = (0.4f + h * 1.1f) * sc;
            // The angle runs from 0 to 1.0125 rad as h goes 0 to 3, so the radius shrinks from
            // 4.2*sc to about 2.2*sc and the rings narrow toward the top. The top ring lies below
            // the pole, so the dome never closes.
            float r = dome * Mth.cos(h / 4f * 1.35f);
            FxGeometry.ring(b, cam, at.x, at.y + y, at.z, r, 0.3f * sc,
                    s.glow(), (0.4f + 0.1f * h) * fade, 36);
        }
        for (int i = 0; i < 3; i++) {
            // Phases 2.1 rad apart keep the three bursts roughly evenly spread around the orbit.
            double a = age * 0.11 + i * 2.1;
            double gr = dome * 0.85;
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * gr, at.y + (1.4 + i * 0.9) * sc,
                    at.z + Math.sin(a) * gr, 0.8f * sc, 0.25f * sc, 4, s.accent(), s.core(), 0.7f * fade,
                    age * 0.3f);
        }
    }

    /** Two glyph pads on either side; sparks swap places along an arc between them. */
    private static void bossMindSwap(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The pads sit along the yaw's side axis (cos, sin). The forward axis used elsewhere in
        // this class is (-sin, cos).
        double sx = Math.cos(yaw), sz = Math.sin(yaw);
        Vec3 pa = new Vec3(at.x + sx * 4.5 * sc, at.y, at.z + sz * 4.5 * sc);
        Vec3 pb = new Vec3(at.x - sx * 4.5 * sc, at.y, at.z - sz * 4.5 * sc);
        for (Vec3 base : new Vec3[]{pa, pb}) {
            FxGeometry.glyph(b, cam, base.x, base.y + 0.12, base.z, 1.8f * sc, 4,
                    0.3f * sc, age * 0.12, s.core(), 0.8f * fade, true);
            FxGeometry.ring(b, cam, base.x, base.y + 0.2, base.z, 1.2f * sc, 0.2f * sc,
                    s.glow(), 0.6f * fade, 24);
        }
        // Two sparks arcing across between the pads.
        float t = ease(p);
        // The control point sits 3.5*sc above the midpoint, so each arc peaks about 1.75*sc above
        // the pads' lifted ends.
        Vec3 mid = pa.lerp(pb, 0.5).add(0, 3.5 * sc, 0);
        Vec3 sA = bezier(pa.add(0, 1.0, 0), mid, pb.add(0, 1.0, 0), t);
        // This runs the same curve in reverse at the same t, so the two sparks cross at the top
        // when t=0.5.
        Vec3 sB = bezier(pb.add(0, 1.0, 0), mid, pa.add(0, 1.0, 0), t);
        FxGeometry.spark(b, cam, L, U, sA.x, sA.y, sA.z, 0.7f * sc, s.core(), s.glow(), 0.9f * fade);
        FxGeometry.spark(b, cam, L, U, sB.x, sB.y, sB.z, 0.7f * sc, s.accent(), s.glow(), 0.9f * fade);
        for (int i = 1; i <= 6; i++) {
            // The trail samples the curve of the first spark only, from its start up to its
            // current t. Samples nearer the head fade more, since alpha is 1-tt.
            float tt = t * i / 6f;
            Vec3 a0 = bezier(pa.add(0, 1.0, 0), mid, pb.add(0, 1.0, 0), tt);
            FxGeometry.spark(b, cam, L, U, a0.x, a0.y, a0.z, 0.25f * sc, s.glow(), s.glow(),
                    (1f - tt) * 0.5f * fade);
        }
    }

    /**
     * Quadratic Bezier by repeated lerp (de Casteljau): the result passes through a at t=0 and b2
     * at t=1, and only bends toward c. Example: a=(0,0,0), c=(0,4,0), b2=(4,0,0), t=0.5 gives
     * (1,2,0), so the curve peaks at half the control point's height.
     */
    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b2, float t) {
        Vec3 q0 = a.lerp(c, t);
        Vec3 q1 = c.lerp(b2, t);
        return q0.lerp(q1, t);
    }

    /** Two ghostly arms reach forward from the shoulders. */
    private static void bossPhantomHands(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Forward is (-sin, cos) and side is (cos, sin). These are perpendicular for any yaw, so
        // side=-1 and side=+1 mirror each arm across the facing line.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double sx = Math.cos(yaw), sz = Math.sin(yaw);
        float reach = (2.0f + ease(p) * 9.0f) * sc;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 from = new Vec3(at.x + sx * side * 1.6 * sc,
                    at.y + 2.2 * sc, at.z + sz * side * 1.6 * sc);
            // Adding side to the phase puts the two arms out of step, so their wave is not
            // mirrored.
            double wave = Math.sin(age * 0.35 + side) * 0.6;
            Vec3 tip = new Vec3(at.x + fx * reach + sx * side * (0.8 + wave) * sc,
                    at.y + 1.0 * sc, at.z + fz * reach + sz * side * (0.8 + wave) * sc);
            // The elbow is pushed outward by the side and raised, so each arm bows away from the
            // centre line instead of running straight.
            Vec3 midPt = from.lerp(tip, 0.5).add(sx * side * 0.9 * sc, 0.5 * sc, sz * side * 0.9 * sc);
            FxGeometry.segment(b, cam, L, U, from, midPt, 0.34f * sc, s.glow(), 0.55f * fade);
            FxGeometry.segment(b, cam, L, U, midPt, tip, 0.30f * sc, s.core(), 0.75f * fade);
            for (int f = 0; f < 3; f++) {
                double fa = (f - 1) * 0.5;
                FxGeometry.spark(b, cam, L, U, tip.x + sx * fa * 0.5 * sc, tip.y + 0.25 * sc,
                        tip.z + sz * fa * 0.5 * sc, 0.3f * sc, s.core(), s.glow(), 0.85f * fade);
            }
            FxGeometry.tendril(b, cam, L, U, midPt.x, midPt.y - 0.5, midPt.z,
                    1.6f * sc, 0.3f, age * 0.3f + side, 0.14f * sc, s.accent(), s.glow(), 0.5f * fade, 5);
        }
    }

    /** Tendrils bloom from a widening ring while motes rise. */
    private static void bossGraveBloom(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float r = (1.2f + ease(p) * 2.6f) * sc;
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, r, 0.5f * sc, s.core(), 0.85f * fade, 32);
        for (int i = 0; i < 6; i++) {
            // The six tendrils sit 60 degrees apart, placed at 0.8 of the growing ring radius so
            // they stay inside its edge.
            double a = i * Mth.PI / 3.0f + age * 0.06;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r * 0.8, at.y,
                    at.z + Math.sin(a) * r * 0.8, (2.2f + p * 1.4f) * sc, 0.35f,
                    age * 0.24f + i * 1.3f, 0.16f * sc, s.glow(), s.accent(), 0.65f * fade, 6);
        }
        for (int i = 0; i < 5; i++) {
            // `% 1.0` loops each mote from the ground to 3.2*sc. Offsets of 0.2 spread five motes
            // over the full cycle, and alpha falls to 0 just before the wrap so the jump back is
            // not seen.
            double rise = (age * 0.045 + i * 0.2) % 1.0;
            double a = i * 1.256 + age * 0.09;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r * 0.5,
                    at.y + rise * 3.2 * sc, at.z + Math.sin(a) * r * 0.5,
                    0.30f * sc, s.accent(), s.glow(), (1f - (float) rise) * 0.8f * fade);
        }
    }

    /** A cone of staggered wave arcs sweeps forward. */
    private static void bossWailCone(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 3; i++) {
            // Each later arc starts 0.12 of p later, since 0.18/1.5 = 0.12. Arc 2 only reaches t=1
            // at p≈0.99.
            float t = Mth.clamp(p * 1.5f - i * 0.18f, 0f, 1f);
            if (t <= 0f) continue;
            float d = (1.5f + ease(t) * 8.0f) * sc;
            FxGeometry.arc(b, cam, at.x + fx * d, at.y + (0.8f + i * 0.7f) * sc, at.z + fz * d,
                    yaw, -0.85f, 0.85f, 2.4f * sc, (1.4f - i * 0.3f) * sc,
                    i == 0 ? s.core() : s.glow(), (1f - t * 0.6f) * 0.8f * fade, 14);
        }
        for (int i = 0; i < 4; i++) {
            double drift = (age * 0.05 + i * 0.25) % 1.0;
            // The four motes fan across 1.2 rad, since (i-1.5)*0.4 runs from -0.6 to +0.6 around
            // yaw. They use the same forward mapping (-sin, cos).
            double a = yaw + (i - 1.5) * 0.4;
            double d = 2.0 + drift * 7.0;
            FxGeometry.spark(b, cam, L, U, at.x - Math.sin(a) * d * sc,
                    at.y + (1.2 + Math.sin(age * 0.3 + i) * 0.5) * sc, at.z + Math.cos(a) * d * sc,
                    0.35f * sc, s.accent(), s.glow(), (1f - (float) drift) * 0.6f * fade);
        }
    }

    /** A circle of tendrils with stacked rings that fade away. */
    private static void bossVeilShroud(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float r = 2.6f * sc;
        for (int i = 0; i < 8; i++) {
            double a = i * Mth.PI / 4.0f + age * 0.07;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y,
                    at.z + Math.sin(a) * r, (3.0f + Mth.sin(i * 2.1f) * 0.6f) * sc,
                    0.3f, age * 0.2f + i, 0.15f * sc, s.glow(), s.accent(), 0.55f * fade, 5);
        }
        // The rings reach full fade at p≈0.71 (1/1.4). After that the clamp holds gone at 1, so
        // their alpha stays 0 while the centre spark holds at half strength.
        float gone = ease(Math.min(1f, p * 1.4f));
        for (int h = 0; h < 3; h++) {
            FxGeometry.ring(b, cam, at.x, at.y + (0.6 + h * 1.4) * sc, at.z,
                    r * (1f - h * 0.12f), 0.3f * sc, s.core(),
                    (1f - gone) * (0.6f - h * 0.12f) * fade, 32);
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 2.2 * sc, at.z, (0.8f + gone * 0.8f) * sc,
                s.accent(), s.glow(), (1f - gone * 0.5f) * 0.7f * fade);
    }

    /** Five evenly spaced rays shoot outward. */
    private static void bossRadialRays(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        for (int ray = 0; ray < 5; ray++) {
            float t = Mth.clamp(p * 1.5f - ray * 0.1f, 0f, 1f);
            if (t <= 0f) continue;
            // Five rays 72 degrees apart, with ray 0 along the facing direction. Each starts
            // 0.1/1.5 of p after the one before.
            double a = yaw + ray * (Math.PI * 2 / 5);
            double fx = -Math.sin(a), fz = Math.cos(a);
            float reach = ease(t) * 12.0f * sc;
            Vec3 from = new Vec3(at.x, at.y + 0.6 * sc, at.z);
            Vec3 to = new Vec3(at.x + fx * reach, at.y + 0.6 * sc, at.z + fz * reach);
            FxGeometry.segment(b, cam, L, U, from, to, 0.5f * sc, s.glow(), 0.4f * fade);
            FxGeometry.segment(b, cam, L, U, from, to, 0.2f * sc, s.core(), 0.8f * fade);
            FxGeometry.spark(b, cam, L, U, to.x, to.y + 0.3, to.z, 0.6f * sc, s.accent(), s.glow(), 0.85f * fade);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.12, at.z, 2.0f * sc, 0.35f * sc, s.core(), 0.7f * fade, 28);
    }

    /** Two crescents sweep past each other in opposite directions. */
    private static void bossCrossSlash(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float sweep = ease(p);
        Vec3 c = new Vec3(at.x + fx * 3.5 * sc, at.y + 1.8 * sc, at.z + fz * 3.5 * sc);
        // Both crescents span 0.8 rad. The centre of the first moves from -1.1 to +1.1 rad and
        // rises, while the second mirrors it and falls, so they cross at sweep=0.5.
        FxGeometry.arc(b, cam, c.x, c.y + sweep * 1.2 * sc - 0.6 * sc, c.z, yaw,
                -1.1f + sweep * 2.2f - 0.4f, -1.1f + sweep * 2.2f + 0.4f,
                3.2f * sc, 1.6f * sc, s.core(), 0.9f * fade, 10);
        FxGeometry.arc(b, cam, c.x, c.y - sweep * 1.2 * sc + 0.6 * sc, c.z, yaw,
                1.1f - sweep * 2.2f - 0.4f, 1.1f - sweep * 2.2f + 0.4f,
                3.2f * sc, 1.6f * sc, s.accent(), 0.9f * fade, 10);
        for (int i = 0; i < 4; i++) {
            double a = yaw + (i - 1.5) * 0.5;
            FxGeometry.spark(b, cam, L, U, at.x - Math.sin(a) * (3.0 + sweep * 2.0) * sc,
                    c.y + (i % 2 == 0 ? 0.8 : -0.8) * sweep * sc, at.z + Math.cos(a) * (3.0 + sweep * 2.0) * sc,
                    0.3f * sc, s.glow(), s.glow(), (1f - sweep) * 0.8f * fade);
        }
    }

    /** A ring shrinks behind the caster, then a streak flies to the caster and bursts. */
    private static void bossBlinkStep(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // in reaches 1 at p=0.5. From then the ring keeps its 0.2 minimum radius and is drawn with
        // alpha 0.
        float in = Mth.clamp(p * 2.0f, 0f, 1f);
        FxGeometry.ring(b, cam, at.x - fx * 9.0 * sc, at.y + 0.15, at.z - fz * 9.0 * sc,
                (1f - in) * 2.6f * sc + 0.2f, 0.4f * sc, s.glow(), in < 1f ? 0.8f * fade : 0f, 28);
        if (p > 0.35f) {
            // out remaps p from 0.35 to 1 onto 0 to 1. The streak starts before the ring has
            // finished closing.
            float out = (p - 0.35f) / 0.65f;
            Vec3 from = new Vec3(at.x - fx * 9.0 * sc, at.y + 1.4 * sc, at.z - fz * 9.0 * sc);
            Vec3 to = new Vec3(at.x, at.y + 1.4 * sc, at.z);
            Vec3 head = from.lerp(to, ease(out));
            FxGeometry.segment(b, cam, L, U, from.lerp(head, 0.6), head, 0.3f * sc, s.core(), 0.7f * fade);
            FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z, 0.8f * sc, s.accent(), s.glow(), 0.9f * fade);
            if (out > 0.8f) {
                // The burst only appears for out above 0.8 (p above 0.87), and its radius grows
                // from 0 to 2*sc by p=1.
                FxGeometry.starBurst(b, cam, L, U, to.x, to.y, to.z,
                        (out - 0.8f) / 0.2f * 2.0f * sc, 0.5f * sc, 5, s.core(), s.accent(), fade, age * 0.3f);
            }
        }
    }

    /** An X mark on the ground closes in with a ring, flashing at the end. */
    private static void bossExecutionMark(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float close = ease(p);
        float arm = (4.0f - close * 1.5f) * sc;
        double gy = at.y + 0.25;
        for (int d = 0; d < 2; d++) {
            // Two diagonals at 45 and 135 degrees form the X. The slow age term turns it.
            double a = Math.PI / 4 + d * Math.PI / 2 + age * 0.015;
            Vec3 e0 = new Vec3(at.x + Math.cos(a) * arm, gy, at.z + Math.sin(a) * arm);
            Vec3 e1 = new Vec3(at.x - Math.cos(a) * arm, gy, at.z - Math.sin(a) * arm);
            FxGeometry.segment(b, cam, L, U, e0, e1, 0.5f * sc, s.glow(), 0.5f * fade);
            FxGeometry.segment(b, cam, L, U, e0, e1, 0.22f * sc, s.core(), 0.9f * fade);
        }
        FxGeometry.ring(b, cam, at.x, gy, at.z, (3.0f - close * 1.2f) * sc, 0.4f * sc,
                s.accent(), 0.7f * fade, 32);
        // The flash grows from 0 at p=0.8 to 1.8*sc at p=1.
        if (p > 0.8f) {
            FxGeometry.spark(b, cam, L, U, at.x, gy + 0.6 * sc, at.z,
                    (p - 0.8f) / 0.2f * 1.8f * sc, s.core(), s.glow(), fade);
        }
    }

    /** A wide ring sinks from above, trailing tendrils down over a ground glyph. */
    private static void bossNightField(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float r = 8.0f * sc;
        // The ring drops from 6*sc to 1*sc above the anchor, and is fully lowered by p≈0.77.
        float sink = ease(Math.min(1f, p * 1.3f));
        double top = at.y + (6.0 - sink * 5.0) * sc;
        FxGeometry.ring(b, cam, at.x, top, at.z, r, 0.6f * sc, s.core(), 0.7f * fade, 44);
        for (int i = 0; i < 10; i++) {
            double a = i * Mth.PI / 5.0f + age * 0.03;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, top,
                    at.z + Math.sin(a) * r, -(2.5f + Mth.sin(i * 1.9f) * 0.8f) * sc,
                    0.25f, age * 0.15f + i, 0.18f * sc, s.glow(), s.accent(), 0.5f * fade, 5);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.1, at.z, 3.0f * sc, 4, 0.35f * sc,
                -(age * 0.05), s.accent(), 0.55f * fade, false);
    }

    /** Starbursts rise, then shower down and outward over the area. */
    private static void bossStarRain(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        double hy = at.y + 8.0 * sc;
        FxGeometry.ring(b, cam, at.x, hy, at.z, 3.5f * sc, 0.4f * sc, s.glow(), 0.6f * fade, 36);
        for (int i = 0; i < 5; i++) {
            // Each star has its own staggered t. Below 0.4 it rises near the centre; after that it
            // starts from hy and falls on a quadratic path while drifting outward. Example: t=0.7
            // gives outFall=0.5, so the star is 1.875*sc below hy at radius 3.95*sc.
            float t = Mth.clamp(p * 1.6f - i * 0.12f, 0f, 1f);
            double a = i * 1.256 + 0.4;
            if (t < 0.4f) {
                double rise = t / 0.4f;
                FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * 1.2 * sc,
                        at.y + (2.0 + rise * 5.5) * sc, at.z + Math.sin(a) * 1.2 * sc,
                        0.9f * sc, 0.3f * sc, 5, s.core(), s.accent(), 0.9f * fade, age * 0.2f + i);
            } else {
                double outFall = (t - 0.4f) / 0.6f;
                double r = 1.2 + outFall * 5.5;
                double y = hy - outFall * outFall * 7.5 * sc;
                Vec3 head = new Vec3(at.x + Math.cos(a) * r * sc, y, at.z + Math.sin(a) * r * sc);
                // The tail points up and back toward the centre, so each streak follows the star's
                // own outward, falling motion.
                FxGeometry.segment(b, cam, L, U, head.add(-Math.cos(a) * 0.8 * sc, 1.4 * sc, -Math.sin(a) * 0.8 * sc),
                        head, 0.20f * sc, s.glow(), 0.6f * fade);
                FxGeometry.starBurst(b, cam, L, U, head.x, head.y, head.z,
                        0.8f * sc, 0.28f * sc, 5, s.core(), s.accent(), 0.9f * fade, age * 0.25f + i);
            }
        }
    }

    /** Arcs push forward as a cone of drifting motes. */
    private static void bossCharmCone(
            FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < 2; i++) {
            float t = Mth.clamp(p * 1.4f - i * 0.2f, 0f, 1f);
            if (t <= 0f) continue;
            float d = (1.5f + ease(t) * 7.5f) * sc;
            FxGeometry.arc(b, cam, at.x + fx * d, at.y + (1.2f + i * 0.8f) * sc, at.z + fz * d,
                    yaw, -0.7f, 0.7f, 2.2f * sc, 0.9f * sc, s.glow(), (1f - t * 0.5f) * 0.6f * fade, 12);
        }
        for (int i = 0; i < 7; i++) {
            // 0.143 is about 1/7, which spreads the seven motes evenly over one drift cycle. They
            // fade to 0 at the far end before wrapping back.
            double drift = (age * 0.04 + i * 0.143) % 1.0;
            double a = yaw + Math.sin(i * 2.4 + age * 0.1) * 0.55;
            double d = (1.0 + drift * 8.0) * sc;
            double y = at.y + (1.0 + Math.sin(age * 0.25 + i * 1.7) * 0.8 + drift * 0.6) * sc;
            FxGeometry.starBurst(b, cam, L, U, at.x - Math.sin(a) * d, y, at.z + Math.cos(a) * d,
                    (0.5f + (i % 3) * 0.12f) * sc, 0.16f * sc, 5, s.core(), s.accent(),
                    (1f - (float) drift) * 0.85f * fade, age * 0.2f + i);
        }
    }

    // ==================== bosses ====================

    /** Shrinking ring with orbiting sparks, then an expanding ring of star bursts. */
    private static void bossPixieBlink(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p, float s,
            float tt, float fade, float age) {
        // The first 45% of the lifetime is the contracting phase; the ring radius goes from 3.2·s
        // at tt = 0 down to 0.4·s at tt = 0.45.
        if (tt < 0.45F) {
            float u1 = tt / 0.45F;
            float rr = (3.2F - u1 * 2.8F) * s;
            FxGeometry.ring(c, cam, p.x, p.y + 1.2 * s, p.z, rr, 0.3F * s, style.glow(), 0.7F * fade, 28);
            for (int i = 0; i < 5; i++) {
                // 1.256 is roughly 2π/5, spacing the five sparks evenly around the ring.
                double a = i * 1.256 + age * 0.2;
                FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * rr, p.y + 1.2 * s + Math.sin(a * 2) * 0.4 * s,
                        p.z + Math.sin(a) * rr, 0.3F * s, style.core(), style.glow(), 0.8F * fade);
            }
        } else {
            // Rescales the remaining 55% to 0..1 so the burst phase starts at radius 0 exactly
            // when the shrink ends.
            float u1 = (tt - 0.45F) / 0.55F;
            float rr = ease(u1) * 5.0F * s;
            // This ring sits at a fixed 0.2 above p rather than scaling by s, unlike the other
            // heights here.
            FxGeometry.ring(c, cam, p.x, p.y + 0.2, p.z, rr, 0.5F * s, style.core(),
                    (1 - u1 * 0.5F) * 0.85F * fade, 36);
            for (int i = 0; i < 8; i++) {
                double a = i * (float) Math.PI / 4 + 0.3;
                FxGeometry.starBurst(c, cam, l, u, p.x + Math.cos(a) * rr * 0.8, p.y + (0.8 + ease(u1) * 2.2) * s,
                        p.z + Math.sin(a) * rr * 0.8, 0.7F * s, 0.22F * s, 5, style.accent(), style.core(),
                        (1 - u1) * fade, age * 0.3F + i);
            }
        }
    }

    /** Rotating arcs that wrap open, with orbiting star bursts. */
    private static void bossGossamer(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p, float s,
            float tt, float fade, float age) {
        // The factor 1.5 makes the arcs finish opening by tt = 2/3 and then hold fully open; min
        // keeps ease's input at or below 1.
        float ease = ease(Math.min(1, tt * 1.5F));
        for (int i = 0; i < 4; i++) {
            float bank = age * 0.06F + i * (float) (Math.PI / 2);
            FxGeometry.arc(c, cam, p.x, p.y + (1.0F + i * 0.9F) * s, p.z, bank, -ease * 1.3F,
                    ease * 1.3F, (3.0F - i * 0.3F) * s, 0.8F * s, (i % 2 == 0) ? style.core() : style.glow(),
                    0.55F * fade, 12);
        }
        for (int i = 0; i < 6; i++) {
            double a = i * 1.047 + age * 0.12;
            double r = (2.4 + Math.sin(age * 0.2 + i) * 0.5) * s;
            FxGeometry.starBurst(c, cam, l, u, p.x + Math.cos(a) * r, p.y + (1.2 + i % 3 * 1.1) * s,
                    p.z + Math.sin(a) * r, 0.5F * s, 0.16F * s, 5, style.accent(), style.glow(), 0.7F * fade,
                    age * 0.25F + i);
        }
    }

    /** Breathing ground ring and glyph with star bursts drifting down. */
    private static void bossDreamDust(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p, float s,
            float tt, float fade, float age) {
        float r = 6.0F * s;
        float pulse = 1.0F + Mth.sin(age * 0.18F) * 0.08F;
        FxGeometry.ring(c, cam, p.x, p.y + 0.1, p.z, r * pulse, 0.45F * s, style.glow(), 0.5F * fade, 40);
        FxGeometry.glyph(c, cam, p.x, p.y + 0.14, p.z, r * 0.55F, 6, 0.3F * s, age * 0.02,
                style.accent(), 0.4F * fade, false);
        for (int i = 0; i < 12; i++) {
            // Each burst cycles 0..1 on its own offset (i · 0.083 spreads twelve of them over one
            // cycle); sin(fall·π) fades it in at the top and out at the bottom, so the wrap back
            // to the top is invisible.
            double fall = (age * 0.02 + i * 0.083) % 1.0;
            // 2.399963 is the golden angle in radians, which scatters the bursts around the circle
            // without lining up.
            double a = i * 2.399963 + age * 0.03;
            // (i · 0.47) % 1 gives a fixed per-index radius between 0.8·r and 1.65·r, so bursts
            // also fall just outside the ring.
            double rr = (0.8 + ((i * 0.47) % 1.0) * 0.85) * r;
            FxGeometry.starBurst(c, cam, l, u, p.x + Math.cos(a) * rr,
                    p.y + (3.6 - fall * 3.3) * s, p.z + Math.sin(a) * rr, 0.42F * s, 0.14F * s, 5,
                    style.core(), style.glow(), (float) Math.sin(fall * Math.PI) * 0.75F * fade,
                    age * 0.1F + i);
        }
    }

    // ==================== revive ====================

    /** Dispatches "revive.ring&lt;NN&gt;" and "revive.burst" keys; returns false for unknown keys. */
    private static boolean reviveAbility(String key, FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u,
            Vec3 p, float s, float tt, float fade, float age) {
        // Assumes the key already starts with "revive."; a shorter key throws
        // StringIndexOutOfBoundsException rather than returning false.
        String id = key.substring("revive.".length());
        if (id.startsWith("ring")) {
            float t = 0;
            // Only the two characters right after "ring" are read, so "ring50" gives 50/99 and
            // "ring5" (too short) stays at t = 0; any longer tail such as "ring50x" is ignored.
            if (id.length() >= 6) {
                try {
                    // A non-numeric pair like "ringab" throws here and leaves t at 0; digits above
                    // 99 cannot occur in two places, but a sign is allowed, so "ring-5" parses to
                    // -5 and gives a small negative t.
                    t = Integer.parseInt(id.substring(4, 6)) / 99.0F;
                } catch (NumberFormatException ignored) {
                }
            }
            reviveRing(t, style, c, cam, l, u, p, fade, age);
            return true;
        }
        if (id.startsWith("burst")) {
            reviveBurst(style, c, cam, l, u, p, tt, fade, age);
            return true;
        }
        return false;
    }

    /** Hue (0..1, wraps) -> saturated RGB colour. */
    private static int hueColor(float h) {
        // Double modulo folds negative hues into 0..1 first, since Java's % keeps the sign of the
        // dividend: h = -0.25 gives (-0.25 + 1) % 1 = 0.75, then 4.5 sextants.
        float hh = ((h % 1.0F) + 1.0F) % 1.0F * 6.0F;
        int i = (int) hh;
        // f ramps 0..255 within one sextant, e.g. hh = 4.5 gives i = 4, f = 127, t = 128, so case
        // 4 yields 0x7F00FF, halfway from blue to magenta.
        int f = (int) (255 * (hh - i));
        int t = 255 - f;
        // The i % 6 guards the rare case where float rounding makes hh reach exactly 6.0; that
        // lands on case 0 (pure red), matching hue 0.
        return switch (i % 6) {
            case 0 -> (255 << 16) | (f << 8);
            case 1 -> (t << 16) | (255 << 8);
            case 2 -> (255 << 8) | f;
            case 3 -> (t << 8) | 255;
            case 4 -> (f << 16) | 255;
            default -> (255 << 16) | t;
        };
    }

    /**
     * Revive charge ring. {@code t} (0..1) speeds up the spin and makes the
     * arcs, sparks and spiral bolder; above t=0.05 a strand of light rises
     * from the centre, taller and wider as t grows.
     */
    private static void reviveRing(float t, FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u,
            Vec3 p, float fade, float age) {
        // Spin rate grows with charge: from 0.1 per age unit at t = 0 to 0.65 at t = 1.
        float spin = age * (0.1F + 0.55F * t);
        float pulse = 0.55F + 0.45F * t;
        float r = 2.4F;
        // three bright petition arcs
        for (int i = 0; i < 3; i++) {
            float b = spin + i * (float) (Math.PI * 2 / 3);
            FxGeometry.arc(c, cam, p.x, p.y + 0.15 + i * 0.06, p.z, b, -0.85F, 0.85F,
                    r, 0.5F + t * 0.5F, i == 0 ? style.core() : (i == 1 ? style.glow() : style.accent()),
                    (0.5F + 0.4F * t) * fade, 14);
        }
        FxGeometry.ring(c, cam, p.x, p.y + 0.06, p.z, r, 0.3F, style.glow(), 0.45F * pulse * fade, 36);
        // eight orbiting sparks in slowly shifting hues
        for (int i = 0; i < 8; i++) {
            double a = spin * 1.4 + i * Math.PI / 4;
            float h = (age * 0.012F + i / 8.0F) % 1.0F;
            int col = hueColor(h);
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * (r - 0.25), p.y + 0.35 + Math.sin(spin + i * 1.7F) * 0.15,
                    p.z + Math.sin(a) * (r - 0.25), 0.16F + 0.1F * t, col, style.glow(),
                    (0.55F + 0.4F * t) * fade);
        }
        // rising plea spiral
        FxGeometry.spiral(c, cam, p.x, p.y + 0.1, p.z, r * 0.7F, 2.0F + t * 1.2F, 2.0F, -spin * 1.2F, 0.22F,
                style.accent(), (0.35F + 0.4F * t) * fade, 32, 1);
        // more motes, rising faster, as t climbs
        int rising = 3 + (int) (t * 5);
        for (int i = 0; i < rising; i++) {
            // The i · 0.31 offset staggers the motes along the climb so they don't rise in
            // lockstep; alpha falls linearly with progress.
            double prog = (age * (0.02 + 0.035 * t) + i * 0.31) % 1.0;
            double a = i * 2.399963 + spin * 0.5;
            float h = (i * 0.17F + age * 0.01F) % 1.0F;
            int col = hueColor(h);
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * r * 0.45, p.y + 0.2 + prog * (2.6),
                    p.z + Math.sin(a) * r * 0.45, 0.14F, col, style.glow(), (1 - (float) prog) * 0.7F * fade);
        }
        // strand of light rising from the centre, scaled by t
        if (t > 0.05F) {
            Vec3 base = new Vec3(p.x, p.y + 0.1, p.z);
            // Strand height runs from 0.4 at t ≈ 0 up to 3.6 at t = 1 above p.
            Vec3 top = new Vec3(p.x, p.y + 0.4 + t * 3.2, p.z);
            // Drawn twice on the same line: a wide, faint glow pass first, then a narrow, brighter
            // core pass on top.
            FxGeometry.segment(c, cam, l, u, base, top, 0.5F * t, style.glow(), 0.35F * t * fade);
            FxGeometry.segment(c, cam, l, u, base, top, 0.2F * t, style.core(), 0.7F * t * fade);
        }
        // anchor heart
        FxGeometry.spark(c, cam, l, u, p.x, p.y + 0.5, p.z, 0.5F + t * 0.5F, style.core(), style.glow(),
                pulse * 0.8F * fade);
    }

    // ==================== heal rings ====================

    /** Shared ground ring: three rotating arcs, a ring and rising sparks at the rim. */
    private static void healRing(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float radius, float fade, float age) {
        float spin = age * 0.09F;
        for (int i = 0; i < 3; i++) {
            FxGeometry.arc(c, cam, p.x, p.y + 0.15 + i * 0.05, p.z, spin + i * (float) (Math.PI * 2 / 3), -0.7F, 0.7F,
                    radius, 0.65F, i == 1 ? style.glow() : style.core(), 0.55F * fade, 16);
        }
        FxGeometry.ring(c, cam, p.x, p.y + 0.06, p.z, radius, 0.22F, style.glow(), 0.5F * fade, 44);
        for (int i = 0; i < 10; i++) {
            // 0.6283185307179586 is 2π/10, one step per spark; the negative spin makes sparks
            // orbit against the arcs.
            double a = -spin * 1.3 + i * 0.6283185307179586;
            // Each spark rises 1.8 over one cycle, offset by 0.1 per index so the ten rims are
            // evenly staggered; alpha drops to 0 just before it wraps to the bottom.
            double rise = (age * 0.025 + i * 0.1) % 1.0;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * radius, p.y + 0.2 + rise * 1.8,
                    p.z + Math.sin(a) * radius, 0.16F, style.accent(), style.glow(), (1 - (float) rise) * 0.6F * fade);
        }
    }

    /** Heal ring with inward-closing rings and rising sparks near the centre. */
    private static void tidalBlessingFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        for (int i = 0; i < 2; i++) {
            // Two rings half a cycle apart close from radius 6 to 0 while alpha grows with t, so
            // each is brightest just before it vanishes and resets at full size invisibly.
            float t = (age * 0.05F + i * 0.5F) % 1.0F;
            FxGeometry.ring(c, cam, p.x, p.y + 0.3 + t * 0.4, p.z, 6.0F * (1 - t), 0.35F, style.core(),
                    t * 0.7F * fade, 36);
        }
        for (int i = 0; i < 6; i++) {
            double a = i * 1.047 + age * 0.06;
            double rise = (age * 0.04 + i * 0.167) % 1.0;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * 1.5, p.y + rise * 2.4, p.z + Math.sin(a) * 1.5, 0.2F,
                    style.core(), style.glow(), (1 - (float) rise) * 0.8F * fade);
        }
    }

    /** Heal ring with a breathing inner ring, a spiral and drifting sparks. */
    private static void oceansEmbraceFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        // The inner ring breathes between radius 3.4 and 5.0.
        float pulse = 4.2F + Mth.sin(age * 0.12F) * 0.8F;
        FxGeometry.ring(c, cam, p.x, p.y + 0.5, p.z, pulse, 0.3F, style.core(), 0.5F * fade, 36);
        FxGeometry.spiral(c, cam, p.x, p.y + 0.1, p.z, 5.0F, 2.2F, 1.5F, -age * 0.06F, 0.25F, style.accent(),
                0.4F * fade, 32, 1);
        for (int i = 0; i < 7; i++) {
            double rise = (age * 0.02 + i * 0.143) % 1.0;
            double a = i * 0.897 + age * 0.05;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * (2.0 + i % 3), p.y + rise * 3.0,
                    p.z + Math.sin(a) * (2.0 + i % 3), 0.18F, style.glow(), style.glow(),
                    (float) Math.sin(rise * Math.PI) * 0.6F * fade);
        }
    }

    /** Heal ring with a golden glyph and dripping amber sparks. */
    private static void royalJellyFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        FxGeometry.glyph(c, cam, p.x, p.y + 0.15, p.z, 3.2F, 6, 0.4F, age * 0.03, 0xFFB833, 0.7F * fade, true);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.047 + 0.4;
            double drop = (age * 0.03 + i * 0.167) % 1.0;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * 2.2, p.y + 2.2 - drop * 2.0, p.z + Math.sin(a) * 2.2,
                    0.26F, 0xFFC14D, style.glow(), (float) Math.sin(drop * Math.PI) * 0.85F * fade);
        }
    }

    /** Heal ring with four rising bolts and fast orbiting sparks. */
    private static void energizeFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        for (int i = 0; i < 4; i++) {
            double a = i * (float) (Math.PI / 2) + age * 0.05;
            Vec3 base = new Vec3(p.x + Math.cos(a) * 3.0, p.y + 0.15, p.z + Math.sin(a) * 3.0);
            // The seed changes with age · 0.6 truncated, so each bolt's jagged shape rerolls about
            // every 1.7 age units; i · 19 keeps the four bolts from matching.
            FxGeometry.bolt(c, cam, l, u, base, base.add(0.0, 1.6, 0.0), i * 19L + (long) (age * 0.6F), 0.1F,
                    style.core(), 0.6F * fade, 4);
        }
        for (int i = 0; i < 3; i++) {
            double a = age * 0.28 + i * 2.094;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * 4.2, p.y + 0.8, p.z + Math.sin(a) * 4.2, 0.3F,
                    style.accent(), style.glow(), 0.9F * fade);
        }
    }

    /** Heal ring with a circle of flame tongues and rising embers. */
    private static void warmthFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        for (int i = 0; i < 8; i++) {
            double a = i * 0.785 + 0.2;
            FxGeometry.flameTongue(c, cam, l, u, p.x + Math.cos(a) * 3.4, p.y + 0.1, p.z + Math.sin(a) * 3.4,
                    0.9F + i % 3 * 0.25F, 0.32F, style.core(), style.accent(), 0.55F * fade, age * 0.25F + i);
        }
        for (int i = 0; i < 5; i++) {
            double rise = (age * 0.02 + i * 0.2) % 1.0;
            double a = i * 1.256 + age * 0.03;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * 2.0, p.y + rise * 2.6, p.z + Math.sin(a) * 2.0, 0.14F,
                    style.accent(), style.glow(), (1 - (float) rise) * 0.6F * fade);
        }
    }

    /** Heal ring with swaying tendrils at the rim and sparks drifting outward. */
    private static void regrowthFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.047;
            FxGeometry.tendril(c, cam, l, u, p.x + Math.cos(a) * 5.4, p.y, p.z + Math.sin(a) * 5.4,
                    1.8F + Mth.sin(age * 0.1F + i) * 0.3F, 0.3F, age * 0.15F + i, 0.13F, style.core(),
                    style.accent(), 0.6F * fade, 5);
        }
        for (int i = 0; i < 8; i++) {
            double drift = (age * 0.015 + i * 0.125) % 1.0;
            double a = i * 0.785 + age * 0.02;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * (1.5 + drift * 3.5),
                    p.y + 0.5 + Mth.sin((float) (age * 0.1 + i)) * 0.4, p.z + Math.sin(a) * (1.5 + drift * 3.5),
                    0.12F, style.accent(), style.glow(), (float) Math.sin(drift * Math.PI) * 0.55F * fade);
        }
    }

    /** Heal ring with rising sparks that pop into small bursts near the top. */
    private static void antidoteFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 6.0F, fade, age);
        for (int i = 0; i < 6; i++) {
            double rise = (age * 0.035 + i * 0.167) % 1.0;
            double a = i * 1.047 + age * 0.05;
            double x = p.x + Math.cos(a) * 2.4;
            double z = p.z + Math.sin(a) * 2.4;
            // A spark rises for the first 80% of its cycle, reaching 0.2 + 0.8 · 2.5 = 2.2, the
            // height where the burst then appears.
            if (rise < 0.8) {
                FxGeometry.spark(c, cam, l, u, x, p.y + 0.2 + rise * 2.5, z, 0.2F, style.core(), style.glow(),
                        0.8F * fade);
            } else {
                // last fifth of the rise: burst fading out over that span
                FxGeometry.starBurst(c, cam, l, u, x, p.y + 2.2, z, 0.6F, 0.2F, 4, 0xCCFFCC, style.accent(),
                        (1 - (float) rise) * 5.0F * 0.8F * fade, (float) a);
            }
        }
        FxGeometry.ring(c, cam, p.x, p.y + 1.0, p.z, 2.6F + Mth.sin(age * 0.2F) * 0.3F, 0.2F, style.accent(),
                0.4F * fade, 28);
    }

    /** Wide heal ring with orbiting star bursts and rising sparks. */
    private static void faeBlessingRingFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 7.0F, fade, age);
        for (int i = 0; i < 6; i++) {
            double a = age * 0.09 + i * 1.047;
            FxGeometry.starBurst(c, cam, l, u, p.x + Math.cos(a) * 5.6,
                    p.y + 1.0 + Mth.sin((float) (age * 0.15 + i * 1.3)) * 0.5, p.z + Math.sin(a) * 5.6, 0.8F, 0.25F,
                    5, style.core(), style.accent(), 0.85F * fade, (float) a);
        }
        for (int i = 0; i < 8; i++) {
            double drift = (age * 0.02 + i * 0.125) % 1.0;
            double a = i * 0.785 - age * 0.03;
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * 3.0, p.y + drift * 2.8, p.z + Math.sin(a) * 3.0,
                    0.13F, style.accent(), style.glow(), (1 - (float) drift) * 0.6F * fade);
        }
    }

    /** Wide heal ring with a glyph and four beams linking a central heart to the rim. */
    private static void empathicBondRingFx(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        healRing(style, c, cam, l, u, p, 7.0F, fade, age);
        FxGeometry.glyph(c, cam, p.x, p.y + 0.15, p.z, 3.0F, 5, 0.3F, age * 0.04, style.accent(), 0.6F * fade, true);
        Vec3 heart = new Vec3(p.x, p.y + 1.4, p.z);
        for (int i = 0; i < 4; i++) {
            // The π/2 step is cast to float before adding to the double age term, so the four
            // beams are spaced by a float-rounded quarter turn.
            double a = age * 0.06 + i * (float) (Math.PI / 2);
            // Beam ends sit at radius 6.4, just inside the 7.0 heal ring.
            Vec3 rim = new Vec3(p.x + Math.cos(a) * 6.4, p.y + 0.8, p.z + Math.sin(a) * 6.4);
            FxGeometry.segment(c, cam, l, u, heart, rim, 0.1F, style.glow(), 0.5F * fade);
            FxGeometry.spark(c, cam, l, u, rim.x, rim.y, rim.z, 0.22F, style.core(), style.glow(), 0.8F * fade);
        }
        FxGeometry.spark(c, cam, l, u, heart.x, heart.y, heart.z, 0.5F, style.core(), style.glow(), 0.9F * fade);
    }

    /** Revive burst: expanding rings, a flaring star and a fading pillar. */
    private static void reviveBurst(FxStyle style, VertexConsumer c, Vec3 cam, Vector3f l, Vector3f u, Vec3 p,
            float tt, float fade, float age) {
        // Every element of the burst is driven by the eased progress; at e = 1 the upper ring,
        // sparks and pillar reach alpha 0, while the ground ring and star remain at half and 0.4
        // strength.
        float e = ease(tt);
        // expanding rings
        FxGeometry.ring(c, cam, p.x, p.y + 0.1, p.z, e * 4.5F, 0.5F, style.core(),
                (1 - e * 0.5F) * fade, 40);
        FxGeometry.ring(c, cam, p.x, p.y + 0.9, p.z, e * 3.2F, 0.35F, style.glow(),
                (1 - e) * 0.8F * fade, 32);
        // central star flaring and fading
        FxGeometry.starBurst(c, cam, l, u, p.x, p.y + 1.4, p.z, 1.2F + e * 1.6F, 0.5F, 5,
                style.accent(), style.core(), (1 - e * 0.6F) * fade, age * 0.25F);
        for (int i = 0; i < 10; i++) {
            double a = i * 0.6283185307179586 + 0.3;
            // Ten sparks take evenly spaced hues, so the burst shows one full colour wheel.
            float h = i / 10.0F;
            int col = hueColor(h);
            FxGeometry.spark(c, cam, l, u, p.x + Math.cos(a) * e * 2.2, p.y + 0.4 + e * (2 + i % 3 * 0.5),
                    p.z + Math.sin(a) * e * 2.2, 0.28F, col, style.glow(), (1 - e) * fade);
        }
        // light pillar thinning and fading
        Vec3 base = new Vec3(p.x, p.y, p.z);
        // The pillar grows from 1.0 to 5.0 tall while its width halves and it fades out.
        Vec3 top = new Vec3(p.x, p.y + 1.0 + e * 4.0, p.z);
        FxGeometry.segment(c, cam, l, u, base, top, 0.45F * (1 - e * 0.5F), style.core(), (1 - e) * fade);
    }

    /**
     * Static aura builders. Every builder multiplies its offsets, radii and widths by sc, so one shape
     * scales with the target. It multiplies alpha by fade, so fade 0 hides the shape while the
     * geometry calls still run.
     */
    // ======================= Boss decree halo =======================

    /**
     * A halo descends onto the player: two rings sink from high above and widen, a star
     * burst hangs over the head, and in the last stretch light columns rise around the
     * halo's edge while a ground ring spreads outward. {@code p} runs 0 to 1 across the arc.
     */
    private static void bossDecreeHalo(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float appear = ease(p);
        // The halo sinks from high above and widens as it comes down.
        double crownY = at.y + (7.0 - appear * 6.6) * sc;
        float crownR = (2.5f + appear * 3.5f) * sc;
        FxGeometry.ring(b, cam, at.x, crownY, at.z, crownR, 0.55f * sc, s.core(), 0.85f * fade, 40);
        FxGeometry.ring(b, cam, at.x, crownY + 0.4 * sc, at.z, crownR * 0.75f, 0.3f * sc,
                s.glow(), 0.55f * fade, 32);
        // A star burst hovering above the head.
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 3.2 * sc, at.z, 1.6f * sc, 0.5f * sc, 5,
                s.accent(), s.core(), 0.9f * fade, age * 0.15f);
        // Landing: light columns around the edge and a spreading ground ring.
        if (p > 0.7f) {
            // The landing stage only runs for p above 0.7, and burst rescales that last 30% to
            // 0..1. For example, p = 0.85 gives burst = 0.5. The columns fade to zero alpha at p =
            // 1, and the ground ring keeps 60% of its alpha.
            float burst = (p - 0.7f) / 0.3f;
            for (int i = 0; i < 8; i++) {
                // Eight columns are spaced π/4 apart, with a 0.2 rad offset. They sit on crownR,
                // so at landing they stand on the halo's edge, 6 * sc from the center when appear
                // = 1.
                double a = i * (float) Math.PI / 4f + 0.2;
                double ax = at.x + Math.cos(a) * crownR;
                double az = at.z + Math.sin(a) * crownR;
                FxGeometry.segment(b, cam, L, U,
                        new Vec3(ax, at.y, az), new Vec3(ax, at.y + burst * 3.0 * sc, az),
                        0.22f * sc, s.glow(), (1f - burst) * 0.8f * fade);
            }
            FxGeometry.ring(b, cam, at.x, at.y + 0.12, at.z, crownR + burst * 1.5f * sc,
                    0.5f * sc, s.accent(), (1f - burst * 0.4f) * 0.9f * fade, 44);
        }
    }

    // ======================= Move auras =======================

    /**
     * Resolve {@code moveId} to its aura and draw it. Returns true if a match was found,
     * false for an unknown id (nothing is drawn then).
     */
    private static boolean auraMove(String moveId, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float yaw, float sc, float p, float fade, float age) {
        // Several ids share one builder. A hold id draws the same aura as its cast id, and the
        // ghost anchor snap, the dark matter end flash and the shadowstep all draw auraBlink.
        // "bug.aura_thump" and "steel.aura_metalsense" both draw auraMetalSense. A new id must be
        // added as a case here, or the default returns false and nothing is drawn.
        switch (moveId) {
            // --- Fighting ---
            case "fighting.aura_superjump" -> auraLaunch(s, b, cam, L, U, at, sc, p, fade, age);
            case "fighting.aura_kickdash" -> auraKickDash(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "fighting.aura_doublejump" -> auraDoubleJump(s, b, cam, L, U, at, sc, p, fade, age);
            case "fighting.aura_wallkick" -> auraWallKick(s, b, cam, L, U, at, sc, p, fade, age);
            case "fighting.aura_slamdive" -> auraSlamDive(s, b, cam, L, U, at, sc, p, fade, age);
            case "fighting.aura_groundslam" -> auraGroundSlam(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Dark (hold phases share the cast aura, the end flash reuses the blink) ---
            case "dark.aura_shadowstep" -> auraBlink(s, b, cam, L, U, at, sc, p, fade, age);
            case "dark.aura_darkmatter", "dark.aura_darkmatterhold" ->
                    auraDarkMatter(s, b, cam, L, U, at, sc, p, fade, age);
            case "dark.aura_darkmatterend" -> auraBlink(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Ghost ---
            case "ghost.aura_anchorset" -> auraAnchorSet(s, b, cam, L, U, at, sc, p, fade, age);
            case "ghost.aura_phase" -> auraPhase(s, b, cam, L, U, at, sc, p, fade, age);
            case "ghost.aura_anchorsnap" -> auraBlink(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Dragon ---
            case "dragon.aura_dragonrush" -> auraDragonRush(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.aura_outrage", "dragon.aura_outragehold" ->
                    auraOutrage(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Water ---
            case "water.aura_aquajet" -> auraAquaJet(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            // --- Electric ---
            case "electric.aura_surge" -> auraSurge(s, b, cam, L, U, at, sc, p, fade, age);
            case "electric.aura_dynamo" -> auraDynamo(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Fairy ---
            case "fairy.aura_wish" -> auraWish(s, b, cam, L, U, at, sc, p, fade, age);
            // The 2f and 10f passed into the wish hold and wish grant builders are the only
            // difference between the single and group variants.
            case "fairy.aura_wishhold" -> auraWishHold(s, b, cam, L, U, at, 2f, sc, p, fade, age);
            case "fairy.aura_wishholdgroup" -> auraWishHold(s, b, cam, L, U, at, 10f, sc, p, fade, age);
            case "fairy.aura_wishgrant" -> auraWishGrant(s, b, cam, L, U, at, 2f, sc, p, fade, age);
            case "fairy.aura_wishgrantgroup" -> auraWishGrant(s, b, cam, L, U, at, 10f, sc, p, fade, age);
            // --- Bug ---
            case "bug.aura_spiderclimb" -> auraSpiderClimb(s, b, cam, L, U, at, sc, p, fade, age);
            case "bug.aura_quiverdance", "bug.aura_quiverdancehold" -> auraQuiverDance(s, b, cam, L, U, at, sc, p, fade, age);
            case "bug.aura_thump" -> auraMetalSense(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Fire ---
            case "fire.aura_ignition" -> auraIgnition(s, b, cam, L, U, at, sc, p, fade, age);
            case "fire.aura_ignitiontrail" -> auraIgnitionTrail(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Flying ---
            case "flying.aura_featherfall" -> auraFeatherFall(s, b, cam, L, U, at, sc, p, fade, age);
            case "flying.aura_glide", "flying.aura_glidehold" -> auraGlide(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.aura_hover", "flying.aura_hoverhold" -> auraHover(s, b, cam, L, U, at, sc, p, fade, age);
            case "flying.aura_airdash", "flying.aura_airdashhold" -> auraAirDash(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            // --- Grass ---
            case "grass.aura_sweetscent" -> auraSweetScent(s, b, cam, L, U, at, sc, p, fade, age);
            case "grass.aura_overgrowth" -> auraOvergrowth(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Ground ---
            case "ground.aura_dig" -> auraDig(s, b, cam, L, U, at, sc, p, fade, age);
            case "ground.aura_earthquake", "ground.aura_earthquakehold" -> auraEarthquake(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Ice ---
            case "ice.aura_icesculpt" -> auraIceSculpt(s, b, cam, L, U, at, sc, p, fade, age);
            case "ice.aura_icebridge" -> auraIceBridge(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            // --- Normal ---
            case "normal.aura_extremespeed" -> auraExtremeSpeed(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "normal.aura_metronome" -> auraMetronome(s, b, cam, L, U, at, sc, p, fade, age);
            case "normal.aura_metronomejackpot" -> auraJackpot(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Poison ---
            case "poison.aura_rottouch" -> auraRotTouch(s, b, cam, L, U, at, sc, p, fade, age);
            case "poison.aura_campmaster" -> auraCampMaster(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Psychic ---
            case "psychic.aura_teleport" -> auraTeleportFold(s, b, cam, L, U, at, sc, p, fade, age);
            case "psychic.aura_clairvoyance" -> auraClairvoyance(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Rock ---
            case "rock.aura_stonepath" -> auraStonePath(s, b, cam, L, U, at, sc, p, fade, age);
            case "rock.aura_pillar" -> auraPillarErupt(s, b, cam, L, U, at, sc, p, fade, age);
            // --- Steel ---
            case "steel.aura_metalsense" -> auraMetalSense(s, b, cam, L, U, at, sc, p, fade, age);
            case "steel.aura_magnetrise", "steel.aura_magnetrisehold" -> auraMagnetRise(s, b, cam, L, U, at, sc, p, fade, age);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Launch (fighting.aura_superjump): rings lift off the ground and shrink, a circle of
     * light streaks rises around the body, and a spark glows at the feet, all dimming as
     * {@code p} runs 0 to 1.
     */
    private static void auraLaunch(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float chargeQ = ease(p);
        for (int i = 0; i < 3; i++) {
            // Each higher ring index lifts further, 1.2 + 1.1 * i times sc at full charge, and
            // starts smaller. At chargeQ = 1, ring 2's radius is (1.3 - 0.7 - 0.3) * sc = 0.3 *
            // sc, which is still positive.
            float rise = chargeQ * (1.2f + i * 1.1f) * sc;
            FxGeometry.ring(b, cam, at.x, at.y + 0.08 + rise, at.z,
                    (1.3f - chargeQ * 0.7f - i * 0.15f) * sc, 0.22f * sc,
                    i == 0 ? s.core() : s.glow(), (0.9f - i * 0.22f) * (1f - chargeQ * 0.5f) * fade, 36);
        }
        for (int i = 0; i < 6; i++) {
            // Six streaks are spaced π/3 apart on a 0.55 * sc circle. Their base rises 0.8 * sc
            // with the charge, and their length grows from 1.6 to 3.0 times sc.
            double a = i * (Math.PI / 3) + 0.3;
            double r = 0.55 * sc;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y + chargeQ * 0.8 * sc, at.z + Math.sin(a) * r);
            FxGeometry.segment(b, cam, L, U, base, base.add(0, (1.6 + chargeQ * 1.4) * sc, 0),
                    0.09f * sc, s.accent(), (0.75f - chargeQ * 0.4f) * fade);
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 0.25 * sc, at.z, (0.26f - chargeQ * 0.1f) * sc, s.core(), s.glow(), (1f - chargeQ * 0.5f) * fade);
    }

    /**
     * Kick Dash (fighting.aura_kickdash): a shockwave arc sweeps in front of the player, a
     * wake trails behind, and a spark rides ahead along the dash direction.
     */
    private static void auraKickDash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The forward unit vector for a yaw in radians is (-sin, cos). For example, yaw 0 points
        // along +z. The arc, the wake and the spark all use this one direction, so they stay
        // aligned.
        double sx = -Math.sin(yaw), sz = Math.cos(yaw); // forward from the body yaw
        float ease = ease(p);
        double ky = at.y + 0.9 * sc;
        // shockwave arc that narrows, grows and rushes ahead
        FxGeometry.arc(b, cam, at.x + sx * 0.8 * sc, ky, at.z + sz * 0.8 * sc, yaw,
                -1.1f + ease * 0.5f, 1.1f - ease * 0.5f, (0.9f + ease * 0.9f) * sc, 0.5f * sc,
                s.core(), 0.95f * fade, 14);
        // wake/afterimage trail behind the dash
        for (int i = 1; i <= 4; i++) {
            // A negative d puts each wake segment behind the body, 0.55 * sc further back per
            // step. Each segment points forward by 0.4 * sc, so the gaps stay between the dashes.
            // Alpha falls from 0.57 to 0.18 over i = 1..4.
            double d = -i * 0.55 * sc;
            Vec3 a0 = new Vec3(at.x + sx * d, ky - 0.45 * sc, at.z + sz * d);
            FxGeometry.segment(b, cam, L, U, a0, a0.add(sx * 0.4 * sc, 0.05 * sc, sz * 0.4 * sc),
                    0.11f * sc, s.glow(), (0.7f - i * 0.13f) * fade);
        }
        FxGeometry.spark(b, cam, L, U, at.x + sx * (0.8 + ease * 0.8) * sc, ky,
                at.z + sz * (0.8 + ease * 0.8) * sc, 0.3f * sc, s.accent(), s.glow(), 0.85f * fade);
    }

    /**
     * Double Jump (fighting.aura_doublejump): a spinning glyph and a ring flare below the feet
     * and drop away as the player jumps again, with spikes splaying outward and down.
     */
    private static void auraDoubleJump(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float rise = ease(p);
        // As rise goes from 0 to 1, the pop sinks from 0.15 * sc to 1.05 * sc below the feet. The
        // glyph, the ring and the spike bases all share py, so they drop together.
        double py = at.y - 0.15 * sc - rise * 0.9 * sc;             // the pop sinks below the feet
        // a 6-point glyph flaring under the feet
        FxGeometry.glyph(b, cam, at.x, py, at.z, (0.9f + rise * 0.5f) * sc, 6,
                0.22f * sc, age * 0.2, s.core(), (0.95f - rise * 0.55f) * fade, false);
        // the ring pops wide and fades
        FxGeometry.ring(b, cam, at.x, py, at.z, (0.4f + rise * 1.4f) * sc, 0.16f * sc,
                s.glow(), (0.8f - rise * 0.6f) * fade, 30);
        // spikes splaying outward and downward from the push-off
        for (int i = 0; i < 4; i++) {
            double a = i * (Math.PI / 2) + 0.7;
            Vec3 base = new Vec3(at.x + Math.cos(a) * 0.7 * sc, py, at.z + Math.sin(a) * 0.7 * sc);
            FxGeometry.spike(b, cam, L, U, base,
                    base.add(Math.cos(a) * 0.45 * sc, -0.35 * sc, Math.sin(a) * 0.45 * sc),
                    0.09f * sc, s.accent(), s.glow(), (0.8f - rise * 0.5f) * fade);
        }
    }

    /**
     * Wall Kick (fighting.aura_wallkick): a quick 4-point star pops at the kick point, a small
     * ring blooms and sparks orbit outward, the burst fading as the kick resolves.
     */
    private static void auraWallKick(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float pop = ease(p);
        double cy = at.y + 0.8 * sc;
        // 4-point star pop at the kick point
        FxGeometry.starBurst(b, cam, L, U, at.x, cy, at.z, (0.7f + pop * 0.8f) * sc,
                0.22f * sc, 4, s.core(), s.glow(), (1f - pop * 0.55f) * fade, age * 0.35f);
        // a small ring blooming outward
        FxGeometry.ring(b, cam, at.x, at.y + 0.4 * sc, at.z, (0.3f + pop * 1.1f) * sc,
                0.14f * sc, s.accent(), (0.75f - pop * 0.5f) * fade, 28);
        // sparks kicking off around the point
        for (int i = 0; i < 5; i++) {
            // The spacing 1.26 rad is close to 2π/5, so the five sparks spread roughly evenly
            // around the point. The a * 1.3 term gives each spark its own vertical bob.
            double a = age * 0.4 + i * 1.26;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * (0.3 + pop * 0.9) * sc,
                    cy + Math.sin(a * 1.3) * 0.4 * sc,
                    at.z + Math.sin(a) * (0.3 + pop * 0.9) * sc, 0.12f * sc, s.glow(), s.accent(), (0.8f - pop * 0.5f) * fade);
        }
    }

    /**
     * Slam Dive (fighting.aura_slamdive): spikes point down from above the player, a ring
     * overhead closes in, and a spark glows just under the feet. {@code p} 0 to 1 across the dive.
     */
    private static void auraSlamDive(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float q = ease(p);
        for (int i = 0; i < 3; i++) { // spikes pointing down
            double a = i * (Math.PI * 2 / 3) + age * 0.25;
            Vec3 base = new Vec3(at.x + Math.cos(a) * 0.35 * sc, at.y + 0.6 * sc, at.z + Math.sin(a) * 0.35 * sc);
            FxGeometry.spike(b, cam, L, U, base, base.add(0, -(0.9 + q * 0.7) * sc, 0),
                    0.14f * sc, s.core(), s.accent(), 0.9f * fade);
        }
        // The overhead ring shrinks from 1.5 to 0.5 times sc. Its radius stays positive for every
        // q in 0..1.
        FxGeometry.ring(b, cam, at.x, at.y + 1.6 * sc, at.z, (1.5f - q * 1.0f) * sc, 0.2f * sc,
                s.glow(), 0.8f * fade, 32); // ring overhead shrinking in
        FxGeometry.spark(b, cam, L, U, at.x, at.y - 0.1 * sc, at.z, (0.18f + q * 0.1f) * sc,
                s.accent(), s.glow(), 0.9f * fade);
    }

    /**
     * Ground Slam (fighting.aura_groundslam): a shockwave erupts from under the player: concentric
     * rings expand and fade, lightning bolts fork outward, and sparks kick up in a ring.
     * {@code p} 0 to 1 across the slam.
     */
    private static void auraGroundSlam(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float q = ease(p);
        // The fixed seed, offset by i * 17 per bolt, keeps each bolt's jagged shape the same from
        // frame to frame instead of flickering.
        long seed = 7643L;
        // expanding shockwave ring(s)
        for (int i = 0; i < 3; i++) {
            // Outer rings expand faster. At q = 1 the radii are 2.6, 4.1 and 5.6 times sc. The
            // small height step, 0.05 per ring, separates the overlapping ring quads.
            float r = (0.4f + q * (2.2f + i * 1.5f)) * sc;
            FxGeometry.ring(b, cam, at.x, at.y + 0.06 + i * 0.05, at.z, r, (0.34f - i * 0.08f) * sc,
                    i == 0 ? s.core() : s.glow(), (0.95f - i * 0.25f) * (1f - q * 0.55f) * fade, 44);
        }
        // lightning bolts fanning outward
        for (int i = 0; i < 8; i++) {
            double a = i * (Math.PI / 4) + 0.15;
            Vec3 from = new Vec3(at.x, at.y + 0.1, at.z);
            Vec3 to = new Vec3(at.x + Math.cos(a) * q * 3.4 * sc, at.y + 0.1, at.z + Math.sin(a) * q * 3.4 * sc);
            FxGeometry.bolt(b, cam, L, U, from, to, seed + i * 17, 0.07f * sc, s.accent(), (0.85f - q * 0.4f) * fade, 5);
        }
        // kicked-up sparks
        for (int i = 0; i < 7; i++) {
            double a = i * 0.9 + 0.4;
            double r = (0.5 + q * 1.6) * sc;
            // The spark height drops by 0.3 in a cycle of three (i % 3). So at q = 1 the sparks
            // reach 1.2, 0.9 or 0.6 times sc.
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + q * (1.2 - (i % 3) * 0.3) * sc,
                    at.z + Math.sin(a) * r, 0.13f * sc, s.glow(), s.accent(), (0.85f - q * 0.5f) * fade);
        }
        FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 0.5 * sc, at.z, (0.9f + q * 0.7f) * sc,
                0.3f * sc, 4, s.core(), s.glow(), (1f - q * 0.6f) * fade, 0.4f);
    }

    /**
     * Blink (dark.aura_shadowstep, also the dark matter end flash and the ghost anchor snap):
     * a shrinking ring and glyph, tendrils curling up around the body, and motes drawn inward.
     */
    private static void auraBlink(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float q = ease(p);
        double cy = at.y + 1.0 * sc;
        // shrinking ring and glyph
        FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, (1.9f - q * 1.6f) * sc, 0.2f * sc, s.glow(), 0.85f * fade, 36);
        FxGeometry.glyph(b, cam, at.x, cy, at.z, (1.4f - q * 1.1f) * sc, 5,
                0.14f * sc, -age * 0.45, s.accent(), 0.7f * fade, false);
        // tendrils curling up around the body
        for (int i = 0; i < 5; i++) {
            // The 1.26 rad spacing spreads the five tendrils roughly evenly. Odd-numbered tendrils
            // are 0.4 * sc taller, so the tips don't line up.
            double a = i * 1.26 + age * 0.3;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * 0.5 * sc, at.y + 0.1, at.z + Math.sin(a) * 0.5 * sc,
                    (1.5f + 0.4f * (i % 2)) * sc, 0.24f, age * 0.5f + i, 0.1f * sc, s.core(), s.accent(), (0.8f - q * 0.35f) * fade, 5);
        }
        // motes being drawn inward
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 - age * 0.55;
            // The motes' orbit radius shrinks from 1.5 to 0.3 times sc as q rises, which gives the
            // inward pull. The negative age term spins them against the tendrils.
            double r = (1.5 - q * 1.2) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, cy + Math.sin(a * 0.7) * 0.6 * sc,
                    at.z + Math.sin(a) * r, 0.12f * sc, s.accent(), s.glow(), 0.85f * fade);
        }
    }

    /**
     * Dark Matter (dark.aura_darkmatter and its hold phase): a dark orb forms above the player —
     * a near-black core with two rings, a glyph on the ground, two helices swirling around and
     * orbiting motes. It grows in over the first part of {@code p} (0..1) and pulses with {@code age}.
     */
    private static void auraDarkMatter(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // p * 2.5 reaches 1 at p = 0.4, and the min clamps it there. Every size, the helix alpha
        // and the mote alpha scale by grow, so at p = 0 the orb, rings, glyph, helices and motes
        // have zero size or alpha.
        float grow = ease(Math.min(1f, p * 2.5f));                   // fully grown at 40% of the arc
        float breathe = 0.5f + 0.5f * (float) Math.sin(age * 0.55);   // slow pulse
        double cy = at.y + 1.3 * sc;                                  // orb height

        // the core: near-black sparks with two rings around them
        FxGeometry.spark(b, cam, L, U, at.x, cy, at.z, 0.16f * grow * sc, 0xFF06030C, 0xFF1A0A22, 0.95f * fade);
        FxGeometry.spark(b, cam, L, U, at.x, cy + 0.06 * sc, at.z, 0.10f * grow * sc, 0xFF000000, 0xFF06030C, 0.95f * fade);
        // The inner and outer rings breathe in opposite directions. At breathe = 1 the inner
        // radius is 0.32 and the outer radius is 0.76 times grow * sc.
        FxGeometry.ring(b, cam, at.x, cy, at.z, (0.42f - breathe * 0.10f) * grow * sc, 0.06f * sc,
                s.core(), 0.9f * fade, 20);
        FxGeometry.ring(b, cam, at.x, cy + 0.05 * sc, at.z, (0.62f + breathe * 0.14f) * grow * sc, 0.05f * sc,
                s.accent(), (0.4f + breathe * 0.3f) * fade, 24);
        // a glyph on the ground
        FxGeometry.glyph(b, cam, at.x, at.y + 0.1, at.z, (1.9f + breathe * 0.3f) * grow * sc, 6,
                0.20f * sc, age * 0.22, s.accent(), 0.8f * fade, true);
        // two helices, half a turn apart
        for (int i = 0; i < 2; i++) {
            // A phase of i * π puts the two helices half a turn apart. grow is passed last as well
            // as into alpha, so the helices lengthen as the orb forms.
            FxGeometry.spiral(b, cam, at.x, at.y + 0.05, at.z, 1.5f * sc, 2.6f * sc, 1.6f,
                    (float) (age * 0.3 + i * Math.PI), 0.16f * sc, s.glow(), 0.65f * grow * fade, 26, grow);
        }
        // motes orbiting the orb
        for (int i = 0; i < 4; i++) {
            double a = age * 0.4 + i * (Math.PI / 2);
            // Each mote's orbit radius wobbles ±0.25 * sc, using its own phase i, so the four
            // motes don't move in lockstep.
            double rr = (1.6 + 0.25 * Math.sin(age * 0.5 + i)) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * rr,
                    cy + Math.sin(a * 0.9 + i) * 0.7 * sc, at.z + Math.sin(a) * rr,
                    0.14f * sc, s.core(), s.accent(), 0.85f * grow * fade);
        }
    }

    private static void auraDragonRush(FxStyle s, VertexConsumer b, Vec3 cam,
            Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        for (int i = 0; i < 2; i++) {
            FxGeometry.spiral(b, cam, at.x, at.y + 0.05, at.z, (1.4f - g * 0.5f) * sc,
                    2.2f * sc, 1.8f, (float) (age * 0.6 + i * Math.PI), 0.15f * sc,
                    i == 0 ? s.core() : s.glow(), 0.85f * fade, 24, 1f);
        }
        FxGeometry.arc(b, cam, at.x + fx * 1.1 * sc, at.y + 1.2 * sc, at.z + fz * 1.1 * sc,
                yaw, -0.9f, 0.9f, (0.8f + g * 0.6f) * sc, 0.7f * sc, s.accent(), 0.9f * fade, 12);
        for (int i = 0; i < 4; i++) {
            // Quarter-turn spacing (about 1.57 rad) places four points evenly around the circle.
            // The 1.26 and 1.05 steps used elsewhere do the same for five and six points.
            double a = age * 0.5 + i * 1.57;
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * sc, at.y + (0.5 + 0.4 * (i % 2)) * sc,
                    at.z + Math.sin(a) * sc, 0.22f * sc, 0.08f * sc, 4, s.glow(), s.core(), 0.75f * fade, (float) a);
        }
    }

    private static void auraOutrage(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        // p * 2 with a clamp means g reaches 1 at half progress and stays there. The other auras
        // use factors 1.6 to 3 the same way to set how fast they ramp up.
        float g = ease(Math.min(1f, p * 2f)); // ramps fast into full fury
        // A fixed seed base plus (long)(age / 5f) below changes the bolt shapes only once every 5
        // age units, matching the pulseGate period, so the shape stays still within one crackle.
        long seed = 0x2429;
        // two clashing vortices
        for (int i = 0; i < 2; i++) {
            FxGeometry.spiral(b, cam, at.x, at.y, at.z, 1.7f * sc, 3f * sc, 2.2f,
                    (float) (age * (i == 0 ? 0.7 : -0.55) + i * 2.1), 0.18f * sc,
                    i == 0 ? s.core() : s.accent(), 0.8f * g * fade, 28, g);
        }
        // expanding shockwave rings that fade as they grow
        FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, (0.5f + g * 2.6f) * sc, 0.3f * sc,
                s.glow(), (0.9f - g * 0.45f) * fade, 44);
        FxGeometry.ring(b, cam, at.x, at.y + 0.14, at.z, (0.3f + g * 1.6f) * sc, 0.2f * sc,
                s.core(), (0.8f - g * 0.4f) * fade, 36);
        // periodic lightning crackle around the body
        if (pulseGate(age, 5)) {
            for (int i = 0; i < 4; i++) {
                double a = age * 0.9 + i * 1.57;
                Vec3 from = new Vec3(at.x, at.y + 1.2 * sc, at.z);
                Vec3 to = new Vec3(at.x + Math.cos(a) * 2.6 * sc,
                        at.y + (0.6 + Math.sin(a * 1.3) * 0.8) * sc, at.z + Math.sin(a) * 2.6 * sc);
                // Per-bolt offsets (i * 43) keep the four bolts in one crackle from sharing a
                // shape.
                FxGeometry.bolt(b, cam, L, U, from, to, seed + i * 43 + (long) (age / 5f),
                        0.09f * sc, s.accent(), 0.85f * fade, 5);
            }
        }
        // rising flame tongues
        for (int i = 0; i < 5; i++) {
            double a = age * 0.35 + i * 1.26;
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * 0.8 * sc, at.y + 0.2,
                    at.z + Math.sin(a) * 0.8 * sc, (1.1f + g * 0.5f) * sc, 0.3f * sc,
                    s.core(), s.accent(), 0.75f * g * fade, age * 0.8f + i);
        }
    }

    private static void auraAquaJet(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double cy = at.y + 0.9 * sc;
        // four expanding water rings trailing backward
        for (int i = 0; i < 4; i++) {
            double d = -(0.4 + i * 0.75) * sc;
            float r = (0.5f + i * 0.28f + g * 0.3f) * sc;
            FxGeometry.glyph(b, cam, at.x + fx * d, cy - 0.8 * sc, at.z + fz * d, r, 12,
                    0.14f * sc, age * 0.3 + i, i % 2 == 0 ? s.glow() : s.core(),
                    (0.8f - i * 0.15f) * fade, false);
        }
        // rushing water streaks along the facing direction
        for (int i = 0; i < 6; i++) {
            double off = (i - 2.5) * 0.3 * sc;
            // (-fz, fx) is the facing (fx, fz) turned a quarter turn in the ground plane, so off
            // moves sideways. Each streak starts 1.6 * sc behind the body and runs 1.5 * sc
            // forward.
            Vec3 a0 = new Vec3(at.x - fz * off + fx * -1.6 * sc, cy + (i % 3 - 1) * 0.35 * sc,
                    at.z + fx * off + fz * -1.6 * sc);
            FxGeometry.segment(b, cam, L, U, a0, a0.add(fx * 1.5 * sc, 0, fz * 1.5 * sc),
                    0.08f * sc, s.accent(), (0.7f - Math.abs(i - 2.5f) * 0.12f) * fade);
        }
        FxGeometry.spark(b, cam, L, U, at.x + fx * 0.7 * sc, cy, at.z + fz * 0.7 * sc,
                0.24f * sc, s.core(), s.glow(), 0.9f * fade);
    }

    private static void auraSurge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // The seed steps each half age unit, so the main bolt and its branches re-jag at that
        // rate. Branches add i * 29 so each one differs from the trunk.
        long seed = 3371L + (long) (age * 2f);
        // main lightning bolt striking down from above
        FxGeometry.bolt(b, cam, L, U, new Vec3(at.x, at.y + 5 * sc, at.z), new Vec3(at.x, at.y, at.z),
                seed, 0.16f * sc, s.core(), (1f - g * 0.5f) * fade, 7);
        // forking branches
        for (int i = 0; i < 5; i++) {
            double a = i * 1.26 + 0.5;
            Vec3 to = new Vec3(at.x + Math.cos(a) * (0.8 + g * 2.0) * sc, at.y + 0.1,
                    at.z + Math.sin(a) * (0.8 + g * 2.0) * sc);
            FxGeometry.bolt(b, cam, L, U, new Vec3(at.x, at.y + 0.15, at.z), to, seed + i * 29,
                    0.07f * sc, s.glow(), (0.85f - g * 0.45f) * fade, 4);
        }
        // charging ring on the ground that expands + fades
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (0.3f + g * 1.8f) * sc, 0.18f * sc,
                s.accent(), (0.9f - g * 0.6f) * fade, 32);
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.1 * sc, at.z, (0.28f - g * 0.12f) * sc,
                s.core(), s.glow(), (1f - g * 0.4f) * fade);
    }

    private static void auraDynamo(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        // g reaches 1 at a third of the progress. Both sigil radii and the arc endpoints scale by
        // g, so everything grows out from the centre together.
        float g = ease(Math.min(1f, p * 3f));
        long seed = 5521L;
        // two counter rotating energy sigils, one low and one above the head
        FxGeometry.glyph(b, cam, at.x, at.y + 0.25 * sc, at.z, 1.1f * g * sc, 3, 0.16f * sc,
                age * 0.7, s.glow(), 0.85f * fade, true);
        FxGeometry.glyph(b, cam, at.x, at.y + 1.7 * sc, at.z, 0.9f * g * sc, 3, 0.14f * sc,
                -age * 0.9, s.accent(), 0.85f * fade, true);
        // arcing energy between them
        if (pulseGate(age, 3)) {
            for (int i = 0; i < 3; i++) {
                double a = age * 0.9 + i * 2.09;
                Vec3 from = new Vec3(at.x + Math.cos(a) * 0.9 * g * sc, at.y + 0.25 * sc,
                        at.z + Math.sin(a) * 0.9 * g * sc);
                Vec3 to = new Vec3(at.x + Math.cos(a + 1.5) * 0.75 * g * sc, at.y + 1.7 * sc,
                        at.z + Math.sin(a + 1.5) * 0.75 * g * sc);
                // (long)(age / 3f) holds each arc's shape for one 3-unit pulse window.
                FxGeometry.bolt(b, cam, L, U, from, to, seed + i * 13 + (long) (age / 3f),
                        0.06f * sc, s.core(), 0.9f * fade, 4);
            }
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.0 * sc, at.z,
                (0.2f + 0.06f * (float) Math.sin(age * 0.8)) * sc, s.core(), s.glow(), 0.9f * g * fade);
    }

    private static void auraWish(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        // The star falls from 6.0 * sc to 6.0 - 4.7 = 1.3 * sc above at. The drop finishes at p =
        // 1/1.6, about 0.625, which is after the landing blast starts at 0.55.
        float drop = ease(Math.min(1f, p * 1.6f));
        double sy = at.y + (6.0 - drop * 4.7) * sc;
        FxGeometry.starBurst(b, cam, L, U, at.x, sy, at.z, (0.5f + drop * 0.3f) * sc, 0.16f * sc,
                5, s.core(), s.glow(), 0.95f * fade, age * 0.25f);
        for (int i = 1; i <= 5; i++) {
            double ty = sy + i * 0.55 * sc;
            // Trail sparks sit above the star. Any spark that would be higher than the star's
            // starting height is skipped, so the trail never appears above where the star began.
            if (ty > at.y + 6.0 * sc) continue;
            FxGeometry.spark(b, cam, L, U, at.x + Math.sin(age * 0.4 + i) * 0.2 * sc, ty,
                    at.z + Math.cos(age * 0.5 + i) * 0.2 * sc, (0.14f - i * 0.018f) * sc,
                    s.glow(), s.accent(), (0.75f - i * 0.12f) * fade);
        }
        if (p > 0.55f) { // landing blast
            // Remaps p from 0.55..1 onto 0..1. For example, p = 0.775 gives 0.5 before easing.
            float land = ease((p - 0.55f) / 0.45f);
            FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (0.3f + land * 2.2f) * sc, 0.2f * sc,
                    s.accent(), (0.85f - land * 0.5f) * fade, 36);
            for (int i = 0; i < 6; i++) {
                double a = i * 1.05 + age * 0.2;
                FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * land * 1.3 * sc,
                        at.y + (0.4 + land * 0.9) * sc, at.z + Math.sin(a) * land * 1.3 * sc,
                        0.1f * sc, s.accent(), s.glow(), (0.8f - land * 0.4f) * fade);
            }
        }
    }

    private static void auraSpiderClimb(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2.5f));
        double cy = at.y + 1.0 * sc;
        FxGeometry.glyph(b, cam, at.x, at.y + 0.12, at.z, 1.5f * g * sc, 6, 0.13f * sc,
                age * 0.08, s.glow(), 0.8f * fade, true);
        FxGeometry.glyph(b, cam, at.x, at.y + 0.12, at.z, 0.8f * g * sc, 6, 0.1f * sc,
                age * 0.08 + 0.52, s.core(), 0.7f * fade, false);
        // orbital thread points
        for (int i = 0; i < 6; i++) {
            double a = age * 0.5 + i * 1.05;
            double r = (0.55 + 0.12 * Math.sin(age * 0.9 + i * 2.0)) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    cy + Math.sin(a * 1.4 + i) * 0.75 * sc, at.z + Math.sin(a) * r,
                    0.09f * sc, s.accent(), s.glow(), 0.85f * g * fade);
        }
    }

    private static void auraQuiverDance(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2f));
        // beatA and beatB always sum to 1, so the two stars swap pulses.
        float beatA = 0.5f + 0.5f * (float) Math.sin(age * 0.95), beatB = 1f - beatA;
        double cy = at.y + 1.15 * sc;
        // twin flashing stars at the sides, trading pulses
        FxGeometry.starBurst(b, cam, L, U, at.x - 0.75 * sc, cy, at.z, (0.45f + beatA * 0.4f) * g * sc,
                0.14f * sc, 4, s.glow(), s.core(), (0.6f + beatA * 0.35f) * fade, age * 0.3f);
        FxGeometry.starBurst(b, cam, L, U, at.x + 0.75 * sc, cy, at.z, (0.45f + beatB * 0.4f) * g * sc,
                0.14f * sc, 4, s.glow(), s.core(), (0.6f + beatB * 0.35f) * fade, -age * 0.3f);
        // a swirl connecting them
        FxGeometry.spiral(b, cam, at.x, at.y + 0.1, at.z, 1.1f * sc, 2.3f * sc, 1.4f,
                age * 0.55f, 0.13f * sc, s.accent(), 0.7f * g * fade, 22, g);
        // The ring only shows near the peak of beatA, above 0.92, which is a short flash once per
        // sine period of about 6.6 age units.
        if (beatA > 0.92f) { // periodic expanding dodge wave
            FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (0.5f + beatA * 1.2f) * sc, 0.15f * sc,
                    s.accent(), 0.6f * fade, 30);
        }
    }

    private static void auraIgnition(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2.5f));
        for (int i = 0; i < 5; i++) {
            double a = age * 0.3 + i * 1.26;
            double r = 0.45 * sc;
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.05,
                    at.z + Math.sin(a) * r, (0.7f + g * 0.5f) * sc, 0.26f * sc,
                    s.glow(), s.accent(), 0.85f * fade, age * 0.8f + i);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.07, at.z, (0.3f + g * 1.1f) * sc, 0.2f * sc,
                s.core(), (0.9f - g * 0.4f) * fade, 32);
        // crackling embers
        for (int i = 0; i < 4; i++) {
            double a = age * 0.7 + i * 1.57;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.7 * sc,
                    at.y + 0.2 + 0.3 * Math.abs(Math.sin(age * 0.5 + i)),
                    at.z + Math.sin(a) * 0.7 * sc, 0.1f * sc, s.accent(), s.glow(), 0.8f * fade);
        }
    }

    private static void auraFeatherFall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2.5f));
        // drifting feather glows falling around
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + age * 0.12;
            // The fractional part loops each feather from the top to the bottom about every 28.6
            // age units. The i * 0.4 offset staggers when the feathers fall.
            double fall = (age * 0.035 + i * 0.4) % 1.0;
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * (0.8 + 0.2 * (i % 2)) * sc,
                    at.y + (2.2 - fall * 1.9) * sc, at.z + Math.sin(a) * (0.8 + 0.2 * (i % 2)) * sc,
                    0.16f * sc, 0.06f * sc, 4, s.glow(), s.core(), (float) (0.8f * (1 - fall * 0.5)) * g * fade,
                    (float) (a + age * 0.2));
        }
        FxGeometry.ring(b, cam, at.x, at.y - 0.05, at.z, (1.0f + 0.15f * (float) Math.sin(age * 0.4)) * g * sc,
                0.22f * sc, s.accent(), 0.6f * fade, 32);
    }

    private static void auraGlide(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double cy = at.y + 1.2 * sc;
        // two wide wing bands
        FxGeometry.arc(b, cam, at.x, cy, at.z, yaw, 0.5f, 0.5f + g * 1.7f, 1.5f * sc, 0.34f * sc,
                s.core(), 0.85f * fade, 12);
        FxGeometry.arc(b, cam, at.x, cy, at.z, yaw, -0.5f, -0.5f - g * 1.7f, 1.5f * sc, 0.34f * sc,
                s.core(), 0.85f * fade, 12);
        // trailing feather streaks
        for (int i = 0; i < 5; i++) {
            double off = (i - 2) * 0.55 * sc;
            Vec3 a0 = new Vec3(at.x - fz * off + fx * -0.8 * sc, cy + (i % 2) * 0.4 * sc - 0.2 * sc,
                    at.z + fx * off + fz * -0.8 * sc);
            FxGeometry.segment(b, cam, L, U, a0, a0.add(fx * -1.4 * sc, 0.1 * sc, fz * -1.4 * sc),
                    0.07f * sc, s.glow(), (0.65f - Math.abs(i - 2) * 0.12f) * fade);
        }
        FxGeometry.spark(b, cam, L, U, at.x, cy, at.z, 0.3f * sc, s.accent(), s.glow(), 0.75f * fade);
    }

    private static void auraHover(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2.5f));
        // steady propeller ring below with a slow spiral around it
        FxGeometry.ring(b, cam, at.x, at.y - 0.1, at.z, (0.9f + 0.18f * (float) Math.sin(age * 0.5)) * g * sc,
                0.26f * sc, s.core(), 0.8f * fade, 36);
        FxGeometry.spiral(b, cam, at.x, at.y - 0.1, at.z, 1.0f * sc, 1.2f * sc, 1.0f, -age * 0.4f,
                0.1f * sc, s.glow(), 0.55f * g * fade, 18, 1f);
        for (int i = 0; i < 5; i++) {
            double a = i * 1.26 + age * 0.2;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.85 * sc,
                    at.y + (0.6 + 0.35 * Math.sin(age * 0.35 + i * 1.7)) * sc,
                    at.z + Math.sin(a) * 0.85 * sc, 0.1f * sc, s.accent(), s.glow(), 0.8f * g * fade);
        }
    }

    private static void auraAirDash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The aim direction comes from the live anchor facing, not from the yaw argument.
        float ly = ANCHOR_YAW_LIVE, lp = ANCHOR_PITCH_LIVE;
        // Unit vector from yaw and pitch in radians, with the same -sin / cos yaw convention as fx
        // and fz elsewhere. Positive pitch gives a negative y, so the aim tilts down; at pitch 0
        // this reduces to (-sin(yaw), 0, cos(yaw)).
        Vec3 dir = new Vec3(-Math.sin(ly) * Math.cos(lp), -Math.sin(lp), Math.cos(ly) * Math.cos(lp));
        float g = ease(p);
        Vec3 chest = new Vec3(at.x, at.y + 1.0 * sc, at.z);
        // two crescents curved along the aim direction
        tiltedCrescent(b, cam, L, U, chest, dir, (0.7f + g * 0.6f) * sc, 2.2f - g * 0.8f,
                0.16f * sc, s.core(), 0.9f * fade, 14);
        tiltedCrescent(b, cam, L, U, chest, dir, (0.5f + g * 0.5f) * sc, 1.7f - g * 0.6f,
                0.09f * sc, s.glow(), 0.6f * fade, 12);
        // wind streaks trailing behind you
        for (int i = 0; i < 6; i++) {
            double off = (i - 2.5) * 0.34 * sc;
            // When dir points straight up or down, its cross product with the up axis is zero
            // length. The fallback side axis below keeps the streak frame from collapsing in that
            // case.
            Vec3 side = dir.cross(new Vec3(0, 1, 0)).normalize();
            if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
            // lift is perpendicular to both side and dir, so the streaks spread into a grid across
            // the aim direction rather than along it.
            Vec3 lift = side.cross(dir).normalize();
            Vec3 a0 = chest.add(side.scale(off)).add(lift.scale((i % 3 - 1) * 0.4 * sc))
                    .subtract(dir.scale((0.4 + g * 1.4) * sc));
            FxGeometry.segment(b, cam, L, U, a0, a0.add(dir.scale(1.1 * sc)), 0.07f * sc,
                    s.glow(), (0.75f - g * 0.35f) * fade);
        }
        FxGeometry.ring(b, cam, at.x - dir.x * 0.3 * sc, at.y + 0.15, at.z - dir.z * 0.3 * sc,
                (0.3f + g * 0.9f) * sc, 0.13f * sc, s.accent(), (0.7f - g * 0.5f) * fade, 26);
    }

    /** Circular arc of radius {@code radius} / sweep {@code sweep} along a free 3D direction
     *  {@code dir}, bulging via a sine taper. */
    private static void tiltedCrescent(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 center, Vec3 dir, float radius, float sweep, float width, int color,
            float alpha, int segs) {
        // Same vertical-aim guard as in auraAirDash: a zero cross product is replaced by the x
        // axis, so the arc still has a plane to sweep in.
        Vec3 side = dir.cross(new Vec3(0, 1, 0)).normalize();
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        Vec3 prev = null;
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / (float) segs;
            // ang runs from -sweep/2 to +sweep/2, so the arc is centred on dir at distance radius
            // from center.
            double ang = (t - 0.5) * sweep;
            Vec3 pt = center.add(dir.scale(Math.cos(ang) * radius)).add(side.scale(Math.sin(ang) * radius));
            // A point is only joined once a previous point exists, so segs segments are drawn from
            // segs + 1 points. segs must be positive, because t divides by it.
            if (prev != null) {
                // edge is sin(pi * t): 0 at both ends and 1 at the middle. Width goes from half to
                // full and alpha goes to zero at the tips, which tapers the crescent. For example,
                // at t = 0.25, edge is about 0.71.
                float edge = Mth.sin(t * (float) Math.PI);
                FxGeometry.segment(b, cam, L, U, prev, pt, width * (0.5f + edge * 0.5f), color, alpha * edge);
            }
            prev = pt;
        }
    }

    /** Ignition Trail — flame tongues trailing behind + ember sparks. */
    private static void auraIgnitionTrail(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                          Vec3 at, float sc, float p, float fade, float age) {
        // Reads the shared static yaw once so all flames and sparks in this call use the same
        // heading even if ANCHOR_YAW_LIVE is changed between draws.
        float ly = ANCHOR_YAW_LIVE;
        // (sin, -cos) of the yaw is the backward direction; it is the negation of the (-sin, cos)
        // forward vector used by auraIceBridge and auraExtremeSpeed, so the trail sits behind the
        // anchor.
        double bx = Math.sin(ly), bz = -Math.cos(ly);
        for (int i = 0; i < 4; i++) {
            // Tongues are spaced 0.45 apart starting 0.5 behind: at sc = 1 they sit at 0.5, 0.95,
            // 1.4 and 1.85.
            double d = (0.5 + i * 0.45) * sc;
            double sway = Math.sin(age * 0.4 + i * 1.9) * 0.12;
            // Later tongues get shorter (0.45 down to 0.24) and fainter (0.7 down to 0.31) so the
            // trail tapers away from the anchor.
            FxGeometry.flameTongue(b, cam, L, U, at.x + bx * d + sway, at.y + 0.04,
                    at.z + bz * d, (0.45f - i * 0.07f) * sc, 0.14f * sc,
                    0xFFC93A12, 0xFFFFD34E, (0.7f - i * 0.13f) * fade, age * 0.8f + i * 2.2f);
        }
        for (int i = 0; i < 3; i++) {
            // Each spark cycles from 0 to 1 and wraps; offsets of a third keep the three sparks
            // evenly staggered along the trail.
            float lag = (age * 0.06f + i * 0.33f) % 1f;
            // As lag grows a spark moves from 0.4 to 2.2 behind, rises 0.25 and fades to zero, so
            // the wrap back to the front happens while it is invisible.
            FxGeometry.spark(b, cam, L, U, at.x + bx * (0.4 + lag * 1.8) * sc,
                    at.y + 0.15 + lag * 0.25, at.z + bz * (0.4 + lag * 1.8) * sc,
                    0.08f * sc, 0xFFF07E1E, 0xFFFFD34E, (1 - lag) * 0.8f * fade);
        }
    }

    /** Sweet Scent — rising spirals, drifting sparks and an expanding ring. */
    private static void auraSweetScent(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // g is the eased progress that drives every growth term; the raw p is not used again in
        // this effect.
        float g = ease(p);
        for (int i = 0; i < 3; i++) {
            // Phase steps of 2.09 (about 2π/3) spread the three spirals a third of a turn apart.
            FxGeometry.spiral(b, cam, at.x, at.y + 0.05, at.z, (0.8f + i * 0.25f) * sc,
                    (2.0f + i * 0.4f) * sc, 1.5f, (float) (age * 0.25 + i * 2.09),
                    0.12f * sc, i == 1 ? s.accent() : s.glow(), (0.7f - i * 0.12f) * fade, 24, g);
        }
        for (int i = 0; i < 8; i++) {
            // 0.785 is about π/4, so the eight sparks are evenly spaced around the circle and all
            // rotate together with age.
            double a = i * 0.785 + age * 0.15;
            // i % 3 gives three radius bands (1.2, 1.6, 2.0 times g), so neighbouring sparks do
            // not line up on one circle.
            double r = g * (1.2 + 0.4 * (i % 3)) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    at.y + (0.8 + 0.5 * Math.sin(age * 0.3 + i)) * sc, at.z + Math.sin(a) * r,
                    0.11f * sc, s.accent(), s.core(), (0.85f - g * 0.35f) * fade);
        }
        // The ring grows from 0.4 to 2.4 while its alpha drops from 0.7 to 0.25, so it fades as it
        // widens.
        FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, (0.4f + g * 2f) * sc, 0.18f * sc,
                s.glow(), (0.7f - g * 0.45f) * fade, 36);
    }

    /** Overgrowth — tendrils rising in a circle + bloom burst in the second half. */
    private static void auraOvergrowth(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 7; i++) {
            // 0.897 is about 2π/7, placing the seven tendrils evenly around a fixed circle of
            // radius 1.1.
            double a = i * 0.897 + 0.3;
            double r = 1.1 * sc;
            // Tendril height is scaled by g, so tendrils start at zero height; odd-indexed ones
            // grow 0.5 taller.
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y, at.z + Math.sin(a) * r,
                    g * (1.6f + 0.5f * (i % 2)) * sc, 0.18f, age * 0.3f + i, 0.11f * sc,
                    s.core(), s.accent(), 0.85f * fade, 5);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, (0.4f + g * 1.9f) * sc, 0.24f * sc,
                s.glow(), (0.9f - g * 0.5f) * fade, 40);
        // The bloom only draws in the second half of the progress; before that the burst is
        // skipped entirely.
        if (p > 0.5f) {
            // Remaps p from 0.5..1 onto 0..1 before easing, so the bloom starts from size zero at
            // p = 0.5 instead of popping in.
            float bloom = ease((p - 0.5f) / 0.5f);
            FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 2.3 * sc, at.z, bloom * 1.1f * sc,
                    0.3f * sc, 6, s.accent(), s.core(), (1 - bloom * 0.4f) * fade, age * 0.1f);
        }
    }

    /** Dig — descending drill spiral + expanding ring + sparks. */
    private static void auraDig(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // Negative height and negative phase make the spiral run downward from 1.4 and spin the
        // other way; its final argument is fixed at 1, so it is drawn complete regardless of
        // progress.
        FxGeometry.spiral(b, cam, at.x, at.y + 1.4 * sc, at.z, 1.0f * sc, -1.3f * sc, 1.8f,
                -age * 0.8f, 0.14f * sc, s.glow(), 0.8f * fade, 20, 1f);
        FxGeometry.ring(b, cam, at.x, at.y + 0.08, at.z, (0.5f + g * 1.2f) * sc, 0.28f * sc,
                s.core(), (0.9f - g * 0.4f) * fade, 36);
        for (int i = 0; i < 6; i++) {
            // 1.05 is about π/3, spacing the six sparks 60 degrees apart.
            double a = i * 1.05 + age * 0.5;
            double r = (0.5 + g * 0.8) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    at.y + g * (0.9 - (i % 3) * 0.25) * sc, at.z + Math.sin(a) * r,
                    0.12f * sc, s.accent(), s.glow(), (0.85f - g * 0.45f) * fade);
        }
    }

    /** Earthquake — overlapping shock ripples + bolt fissures + hopping sigils and flames. */
    private static void auraEarthquake(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // A fixed seed makes the bolt jitter identical every frame, so the fissures do not
        // flicker; each bolt adds i * 31 to get its own shape.
        long seed = 6089L;
        for (int i = 0; i < 3; i++) {
            // Offsetting g by a third per ring and wrapping with % 1 staggers the three ripples; a
            // ripple that passes radius 4.7 snaps back to 0.5.
            float r = (0.5f + ((g + i * 0.33f) % 1f) * 4.2f) * sc;
            FxGeometry.ring(b, cam, at.x, at.y + 0.06 + i * 0.04, at.z, r, 0.30f * sc,
                    i == 0 ? s.core() : s.glow(), (0.85f - i * 0.2f) * (1f - g * 0.4f) * fade, 44);
        }
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + 0.35;
            // The fissure end point moves out with g up to 4.0, so bolts start with zero length.
            Vec3 to = new Vec3(at.x + Math.cos(a) * g * 4.0 * sc, at.y + 0.08,
                    at.z + Math.sin(a) * g * 4.0 * sc);
            FxGeometry.bolt(b, cam, L, U, new Vec3(at.x, at.y + 0.08, at.z), to,
                    seed + i * 31, 0.09f * sc, s.accent(), (0.8f - g * 0.35f) * fade, 6);
        }
        for (int i = 0; i < 4; i++) {
            // 1.57 is about π/2, spreading the four sigils a quarter turn apart.
            double a = i * 1.57 + 0.6;
            double r = (1.3 + 0.4 * (i % 2)) * sc;
            // abs(sin) bounces between 0 and 0.35 and never goes below the base height, giving a
            // hopping rather than swinging motion.
            double hop = Math.abs(Math.sin(age * 0.7 + i * 1.3)) * 0.35 * sc;
            FxGeometry.glyph(b, cam, at.x + Math.cos(a) * r, at.y + 0.1 + hop, at.z + Math.sin(a) * r,
                    0.5f * sc, 4, 0.16f * sc, a + age * 0.05, s.glow(), 0.75f * fade, false);
            // Flames sit 1.4 times further out than their sigil on the same angle.
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * r * 1.4, at.y + 0.05,
                    at.z + Math.sin(a) * r * 1.4, (0.9f + g * 0.5f) * sc, 0.32f * sc,
                    s.accent(), s.glow(), 0.5f * fade, age * 0.4f + i);
        }
    }

    /** Ice Sculpt — spikes thrust up + ground sigil + orbiting star bursts. */
    private static void auraIceSculpt(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 8; i++) {
            double a = i * 0.785 + 0.2;
            double r = (1.0 + 0.3 * (i % 2)) * sc;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y, at.z + Math.sin(a) * r);
            // Spike tips rise with g from flat, in three height bands chosen by i % 3.
            FxGeometry.spike(b, cam, L, U, base, base.add(0, g * (0.8 + 0.5 * (i % 3)) * sc, 0),
                    0.11f * sc, s.core(), s.accent(), 0.9f * fade);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.1, at.z, (0.6f + g * 1f) * sc, 6, 0.14f * sc,
                age * 0.1, s.glow(), (0.85f - g * 0.35f) * fade, true);
        for (int i = 0; i < 5; i++) {
            // 1.26 is about 2π/5, spacing the five bursts evenly as they orbit.
            double a = age * 0.3 + i * 1.26;
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * 0.9 * sc,
                    at.y + (0.7 + 0.5 * (i % 2)) * sc, at.z + Math.sin(a) * 0.9 * sc,
                    0.14f * sc, 0.05f * sc, 4, s.accent(), s.core(), 0.8f * fade, (float) a);
        }
    }

    /** Ice Bridge — sigil plates extending forward + side spikes. */
    private static void auraIceBridge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // (-sin, cos) of the yaw is the forward direction the bridge extends along.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        int plates = 5;
        for (int i = 0; i < plates; i++) {
            // Plate i unlocks at progress (i + 1) / 5 minus 0.18, so the first plate shows from g
            // = 0.02 and the last from g = 0.82.
            float reach = (float) (i + 1) / plates;
            // Plates whose threshold g has not reached are skipped, so the bridge builds outward
            // one plate at a time.
            if (g < reach - 0.18f) continue;
            double d = (0.8 + i * 1.1) * sc;
            // aIn ramps from 0 to 1 over 0.18 of progress after the threshold and then clamps,
            // scaling the plate's size and alpha so it grows in.
            float aIn = Math.min(1f, (g - (reach - 0.18f)) / 0.18f);
            FxGeometry.glyph(b, cam, at.x + fx * d, at.y + 0.1, at.z + fz * d, 0.55f * aIn * sc,
                    4, 0.15f * sc, yaw + 0.785, i % 2 == 0 ? s.core() : s.glow(),
                    0.85f * aIn * fade, false);
            if (i % 2 == 0) {
                // Adding (-fz, fx) offsets sideways, perpendicular to the forward direction,
                // putting spikes 0.5 to one side of every even plate.
                Vec3 base = new Vec3(at.x + fx * d - fz * 0.5 * sc, at.y + 0.05,
                        at.z + fz * d + fx * 0.5 * sc);
                FxGeometry.spike(b, cam, L, U, base, base.add(0, 0.4 * aIn * sc, 0),
                        0.07f * sc, s.accent(), s.core(), 0.75f * aIn * fade);
            }
        }
        // This small ring sits 0.6 ahead at the start of the bridge.
        FxGeometry.ring(b, cam, at.x + fx * 0.6 * sc, at.y + 0.08, at.z + fz * 0.6 * sc,
                (0.3f + g * 0.8f) * sc, 0.14f * sc, s.accent(), (0.7f - g * 0.45f) * fade, 26);
    }

    /** Extreme Speed — afterimage sparks behind + streak lanes + ring behind. */
    private static void auraExtremeSpeed(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double cy = at.y + 1.0 * sc;
        for (int i = 0; i < 3; i++) {
            // Negative distance places the afterimages behind the anchor, each smaller and fainter
            // than the one before.
            double d = -(0.5 + i * 0.8) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + fx * d, cy, at.z + fz * d,
                    (0.26f - i * 0.05f) * sc, s.glow(), s.accent(), (0.7f - i * 0.18f) * (1f - g * 0.4f) * fade);
        }
        for (int i = 0; i < 7; i++) {
            // Seven lanes are centred on the middle one, from -0.9 to +0.9 sideways; (-fz, fx) is
            // the sideways axis.
            double off = (i - 3) * 0.30 * sc;
            // Lane starts slide further back as g grows, and i % 3 puts the lanes at three
            // heights.
            Vec3 a0 = new Vec3(at.x - fz * off - fx * (0.3 + g * 2.2) * sc,
                    cy + ((i % 3) - 1) * 0.45 * sc, at.z + fx * off - fz * (0.3 + g * 2.2) * sc);
            FxGeometry.segment(b, cam, L, U, a0,
                    a0.add(fx * (1.6 + g * 0.8) * sc, 0, fz * (1.6 + g * 0.8) * sc),
                    0.06f * sc, s.core(), (0.8f - Math.abs(i - 3) * 0.11f) * fade);
        }
        // The ring is offset 0.4 behind, against the forward direction.
        FxGeometry.ring(b, cam, at.x - fx * 0.4 * sc, at.y + 0.12, at.z - fz * 0.4 * sc,
                (0.3f + g * 1f) * sc, 0.12f * sc, s.accent(), (0.65f - g * 0.45f) * fade, 26);
    }

    /** Metronome — spinning triangle sigil + converging sparks + burst near the end. */
    private static void auraMetronome(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        double cy = at.y + 1.3 * sc;
        FxGeometry.glyph(b, cam, at.x, cy, at.z, (1f - g * 0.35f) * sc, 3, 0.13f * sc,
                age * (1.1 - g * 0.8), s.glow(), 0.9f * fade, false);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 - age * 0.4;
            // The orbit radius shrinks from 1.5 to 0.4, so the sparks converge on the sigil.
            double r = (1.5 - g * 1.1) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    cy + Math.sin(a * 1.2) * (0.6 - g * 0.4) * sc, at.z + Math.sin(a) * r,
                    0.11f * sc, s.accent(), s.glow(), 0.8f * fade);
        }
        // The burst only appears in the last 40% of progress, remapped to 0..1 before easing.
        if (p > 0.6f) {
            float win = ease((p - 0.6f) / 0.4f);
            FxGeometry.starBurst(b, cam, L, U, at.x, cy, at.z, win * 0.9f * sc, 0.26f * sc,
                    5, s.core(), s.glow(), (1 - win * 0.4f) * fade, age * 0.2f);
        }
    }

    /** Jackpot — rising light pillars, pulse rings, falling star bursts + central spark. */
    private static void auraJackpot(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float sc, float p, float fade, float age) {
        // Progress is doubled and clamped so the pillars and ring growth finish by p = 0.5; the
        // fades below still use the raw p.
        float g = ease(Math.min(1f, p * 2f));
        for (int i = 0; i < 4; i++) {
            double a = i * 1.57 + age * 0.15;
            double r = 0.35 * sc;
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x + Math.cos(a) * r, at.y, at.z + Math.sin(a) * r),
                    new Vec3(at.x + Math.cos(a) * r, at.y + g * 4.2 * sc, at.z + Math.sin(a) * r),
                    0.14f * sc, s.core(), (0.9f - p * 0.4f) * fade);
        }
        for (int i = 0; i < 3; i++) {
            FxGeometry.ring(b, cam, at.x, at.y + 0.08 + i * 0.05, at.z,
                    (0.4f + ((g + i * 0.33f) % 1f) * 2.8f) * sc, 0.24f * sc,
                    i == 1 ? s.accent() : s.glow(), (0.85f - i * 0.18f) * (1f - p * 0.35f) * fade, 40);
        }
        for (int i = 0; i < 8; i++) {
            double a = i * 0.785 + age * 0.25;
            // Each star falls from 3.6 to 0.6 over one cycle and wraps back to the top, with
            // per-index offsets staggering them.
            double drop = ((age * 0.05 + i * 0.35) % 1f);
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * (1.0 + 0.5 * (i % 2)) * sc,
                    at.y + (3.6 - drop * 3.0) * sc, at.z + Math.sin(a) * (1.0 + 0.5 * (i % 2)) * sc,
                    0.20f * sc, 0.07f * sc, 5, s.accent(), s.core(), (float) (0.9 * (1 - drop * 0.4)) * g * fade,
                    (float) (a * 2));
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.4 * sc, at.z,
                (0.28f + 0.08f * (float) Math.sin(age * 0.7)) * sc, s.core(), s.glow(), 0.95f * g * fade);
    }

    /** Rot Touch — drooping tendrils + spreading ring + rising sparks. */
    private static void auraRotTouch(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 5; i++) {
            double a = i * 1.26 + 0.4;
            double r = (0.8 + g * 0.5) * sc;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 1.1 * sc,
                    at.z + Math.sin(a) * r, -0.9f * sc, 0.3f, age * 0.25f + i, 0.10f * sc,
                    s.glow(), s.accent(), 0.75f * fade, 4);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.07, at.z, (0.4f + g * 1.6f) * sc, 0.22f * sc,
                s.core(), (0.8f - g * 0.5f) * fade, 34);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + age * 0.2;
            double rise = ((age * 0.04 + i * 0.3) % 1f);
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * (0.7 + rise * 0.5) * sc,
                    at.y + rise * 1.1 * sc, at.z + Math.sin(a) * (0.7 + rise * 0.5) * sc,
                    (0.13f - (float) rise * 0.06f) * sc, s.accent(), s.glow(), (float) (0.8 * (1 - rise * 0.6)) * fade);
        }
    }

    /** Camp Master — central flames, ring of sparks around + hovering core spark. */
    private static void auraCampMaster(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float sc, float p, float fade, float age) {
        // Multiplying by 2.5 and clamping makes the build-up finish by p = 0.4, after which the
        // effect holds at full size.
        float g = ease(Math.min(1f, p * 2.5f));
        for (int i = 0; i < 4; i++) {
            double a = i * 1.57 + age * 0.1;
            FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * 0.25 * sc,
                    at.y + 0.05, at.z + Math.sin(a) * 0.25 * sc,
                    (1.0f + 0.15f * (float) Math.sin(age * 0.6 + i)) * sc, 0.30f * sc,
                    s.glow(), s.accent(), 0.85f * g * fade, age * 0.7f + i);
        }
        // The ring radius is proportional to g, so it starts from a point.
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, 2.2f * g * sc, 0.2f * sc,
                s.core(), 0.6f * fade, 40);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + 0.5;
            double r = 2.1 * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r,
                    at.y + (0.4 + 0.1 * Math.sin(age * 0.5 + i * 2)) * sc, at.z + Math.sin(a) * r,
                    0.14f * sc, s.accent(), s.glow(), 0.75f * g * fade);
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + (1.1 + 0.1 * Math.sin(age * 0.4)) * sc, at.z,
                0.24f * sc, s.core(), s.glow(), 0.9f * g * fade);
    }

    /** Teleport Fold — two square sigils folding toward each other + central burst. */
    private static void auraTeleportFold(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        double eye = at.y + 1.5 * sc;
        // The lower sigil rises by 1.3 while the upper one drops by 1.0 from 2.6, and both shrink,
        // so they fold toward the eye height.
        FxGeometry.glyph(b, cam, at.x, at.y + 0.1 + g * 1.3 * sc, at.z, (1.5f - g * 1f) * sc, 4,
                0.15f * sc, age * 0.4, s.glow(), 0.85f * fade, true);
        FxGeometry.glyph(b, cam, at.x, at.y + 2.6 * sc - g * 1.0 * sc, at.z, (1.2f - g * 0.8f) * sc,
                4, 0.13f * sc, -age * 0.5, s.accent(), 0.8f * fade, false);
        FxGeometry.starBurst(b, cam, L, U, at.x, eye, at.z, (0.35f + g * 0.5f) * sc, 0.12f * sc,
                4, s.core(), s.glow(), 0.95f * fade, age * 0.3f);
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (0.3f + g * 1.5f) * sc, 0.14f * sc,
                s.accent(), (0.7f - g * 0.5f) * fade, 30);
    }

    /** Clairvoyance — expanding sigil waves + eye burst + orbiting sparks. */
    private static void auraClairvoyance(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float sc, float p, float fade, float age) {
        // The build-up finishes at p ≈ 0.67 and then holds, but the waves keep their offsets.
        float g = ease(Math.min(1f, p * 1.5f));
        for (int i = 0; i < 3; i++) {
            // The three waves are a third apart and wrap at 1, so each expanding sigil restarts
            // small as another one widens.
            float wave = (g * 0.7f + i * 0.33f) % 1f;
            FxGeometry.glyph(b, cam, at.x, at.y + 0.12, at.z, (0.5f + wave * 3.6f) * sc, 6,
                    0.16f * sc, age * 0.12 + i * 1.0, s.glow(), (0.8f - wave * 0.55f) * fade, false);
        }
        double eye = at.y + 1.55 * sc;
        FxGeometry.starBurst(b, cam, L, U, at.x, eye, at.z,
                (0.4f + 0.12f * (float) Math.sin(age * 0.5)) * sc, 0.14f * sc,
                4, s.core(), s.accent(), 0.95f * g * fade, 0.785f);
        for (int i = 0; i < 4; i++) {
            double a = age * 0.35 + i * 1.57;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 1.1 * sc,
                    eye + Math.sin(age * 0.4 + i) * 0.25 * sc, at.z + Math.sin(a) * 1.1 * sc,
                    0.10f * sc, s.accent(), s.glow(), 0.8f * g * fade);
        }
    }

    /** Stonepath — runestones set around the caster pulse to life, with sparks circling low. */
    private static void auraStonePath(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        // Growth finishes at p=0.4 (0.4*2.5=1) and holds at full size for the rest of the effect.
        float g = ease(Math.min(1f, p * 2.5f));
        for (int i = 0; i < 5; i++) {
            // A step of 1.26 rad is about 2π/5, which spaces the five stones evenly around the
            // circle. Their radii alternate between 0.9 and 1.2 times sc.
            double a = i * 1.26 + 0.3, r = (0.9 + 0.3 * (i % 2)) * sc;
            // Clamping sin at zero means the stones only ever rise, and each one rests on the
            // ground for half of its cycle.
            double lift = Math.max(0, Math.sin(age * 0.5 + i * 1.9)) * 0.3 * sc;
            FxGeometry.glyph(b, cam, at.x + Math.cos(a) * r, at.y + 0.08 + lift, at.z + Math.sin(a) * r,
                    0.45f * g * sc, 4, 0.15f * sc, a, i % 2 == 0 ? s.core() : s.glow(), 0.85f * fade, false);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, 1.5f * g * sc, 0.16f * sc, s.accent(), 0.55f * fade, 32);
        for (int i = 0; i < 4; i++) {
            double a = age * 0.4 + i * 1.57;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 0.8 * sc, at.y + 0.25 * sc,
                    at.z + Math.sin(a) * 0.8 * sc, 0.09f * sc, s.glow(), s.accent(), 0.7f * g * fade);
        }
    }

    /** Pillar's Erupt — stone columns thrust up around the caster with sparks flung upward. */
    private static void auraPillarErupt(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        for (int i = 0; i < 5; i++) {
            double a = i * 1.26 + 0.5, r = 0.4 * sc;
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y - 0.2 * sc, at.z + Math.sin(a) * r);
            FxGeometry.spike(b, cam, L, U, base,
                    base.add(Math.cos(a) * 0.2 * sc, g * (1.8 + 0.5 * (i % 2)) * sc, Math.sin(a) * 0.2 * sc),
                    0.16f * sc, s.core(), s.glow(), (0.95f - g * 0.35f) * fade);
        }
        // The ring widens from 0.4*sc to 2.6*sc while its alpha drops from 0.9 to 0.4.
        FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, (0.4f + g * 2.2f) * sc, 0.3f * sc, s.glow(),
                (0.9f - g * 0.5f) * fade, 40);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + 0.2, r = (0.6 + g * 1.5) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, at.y + g * (1.5 - (i % 3) * 0.4) * sc,
                    at.z + Math.sin(a) * r, 0.13f * sc, s.accent(), s.glow(), (0.85f - g * 0.5f) * fade);
        }
    }

    /** Metal Sense — expanding sonar rings from a ground glyph, with orbiting star bursts. */
    private static void auraMetalSense(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float sc, float p, float fade, float age) {
        // The rings reach full strength at p≈0.71 (1/1.4).
        float g = ease(Math.min(1f, p * 1.4f));
        for (int i = 0; i < 3; i++) {
            // Each ring's radius is a sawtooth offset by a third of a cycle, so the three rings
            // stay evenly staggered and each snaps back to the inner radius once it passes 1. For
            // example, at g=1 and i=2, wave = (0.8+0.66)%1 = 0.46, which gives a radius of
            // (0.4+1.84)*sc = 2.24*sc.
            float wave = (g * 0.8f + i * 0.33f) % 1f;
            FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, (0.4f + wave * 4f) * sc, 0.14f * sc,
                    i == 0 ? s.core() : s.glow(), (0.85f - wave * 0.6f) * fade, 44);
        }
        FxGeometry.glyph(b, cam, at.x, at.y + 0.14, at.z, 1.0f * sc, 4, 0.12f * sc, age * 0.18, s.accent(),
                0.7f * g * fade, true);
        for (int i = 0; i < 4; i++) {
            double a = i * 1.57 + age * 0.18;
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * 1.6 * sc, at.y + 0.5 * sc,
                    at.z + Math.sin(a) * 1.6 * sc, 0.2f * sc, 0.07f * sc, 4, s.core(), s.glow(), 0.8f * g * fade, (float) a);
        }
    }

    /** Magnet of Steel — a ground ring, two counter-rotating spark belts and rising filaments. */
    private static void auraMagnetRise(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(Math.min(1f, p * 2.5f));
        FxGeometry.ring(b, cam, at.x, at.y - 0.12, at.z, (0.9f + 0.12f * (float) Math.sin(age * 0.6)) * g * sc, 0.24f * sc, s.core(), 0.85f * fade, 36);
        for (int belt = 0; belt < 2; belt++) {
            double by = at.y + (0.55 + belt * 0.9) * sc;
            for (int i = 0; i < 5; i++) {
                // The opposite signs make the two belts counter-rotate, and the upper belt turns
                // more slowly.
                double a = age * (belt == 0 ? 0.55 : -0.4) + i * 1.26, r = (0.75 + belt * 0.2) * sc;
                FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r, by + Math.sin(a * 2) * 0.08 * sc,
                        at.z + Math.sin(a) * r, 0.08f * sc, s.glow(), s.accent(), 0.85f * g * fade);
            }
        }
        for (int i = 0; i < 3; i++) { // rising focus filaments
            double a = i * 2.09 + age * 0.12, r = 0.55 * sc;
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x + Math.cos(a) * r, at.y - 0.05, at.z + Math.sin(a) * r),
                    new Vec3(at.x + Math.cos(a) * r * 0.7, at.y + 1.8 * sc, at.z + Math.sin(a) * r * 0.7), 0.06f * sc, s.accent(), 0.6f * g * fade);
        }
    }

    /** Lead Anchor — a sigil sinks down over the caster while tendrils rise at four corners. */
    private static void auraAnchorSet(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // The sigil sinks from 1.6*sc above the caster at g=0 to 0.1*sc at g=1.
        double gy = at.y + (1.6 - g * 1.5) * sc;
        FxGeometry.glyph(b, cam, at.x, gy, at.z, (1.4f - g * 0.3f) * sc, 5, 0.16f * sc, age * 0.15, s.core(), 0.9f * fade, true);
        FxGeometry.glyph(b, cam, at.x, gy + 0.05, at.z, 0.6f * sc, 5, 0.1f * sc, -age * 0.2, s.accent(), 0.75f * fade, false);
        for (int i = 0; i < 4; i++) {
            // The 0.785 offset (about π/4) puts the four tendrils on the diagonals instead of the
            // axes.
            double a = i * 1.57 + 0.785, r = 1.35 * sc;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.05, at.z + Math.sin(a) * r,
                    g * 0.9f * sc, 0.1f, age * 0.4f + i, 0.08f * sc, s.glow(), s.accent(), 0.8f * fade, 4);
        }
    }

    /** Phase Shift — a swaying cage of tendrils, a halo ring overhead and bobbing sparks. */
    private static void auraPhase(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        // The cage is fully grown at p=0.5.
        float g = ease(Math.min(1f, p * 2f));
        for (int i = 0; i < 7; i++) {
            // A step of 0.897 rad is about 2π/7, which spaces the seven tendrils evenly.
            double a = i * 0.897 + age * 0.18, r = (0.75 + 0.1 * Math.sin(age * 0.4 + i * 2.2)) * sc;
            FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y + 0.05, at.z + Math.sin(a) * r,
                    (1.7f + 0.4f * (i % 2)) * sc, 0.2f, age * 0.35f + i * 1.5f, 0.09f * sc, s.core(), s.accent(), 0.7f * g * fade, 5);
        }
        FxGeometry.ring(b, cam, at.x, at.y + 1.85 * sc, at.z, (0.7f + 0.1f * (float) Math.sin(age * 0.5)) * sc,
                0.13f * sc, s.glow(), 0.65f * g * fade, 30);
        for (int i = 0; i < 4; i++) {
            double a = -age * 0.3 + i * 1.57;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * 1.0 * sc, at.y + (0.9 + 0.55 * Math.sin(age * 0.3 + i * 1.8)) * sc,
                    at.z + Math.sin(a) * 1.0 * sc, 0.11f * sc, s.accent(), s.core(), 0.75f * g * fade);
        }
    }

    /** Genie's Wish — a standing energy field: the circle holds steady, motes drift around its edge,
     *  and a single bright mote pulses above the centre. */
    private static void auraWishHold(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float radius, float sc, float p, float fade, float age) {
        // radius is used as given, not multiplied by sc, so the caller must pass it already in
        // world units. The same applies to the unscaled 0.3 offset in the grant rings.
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, radius, 0.16f * sc, s.glow(), 0.7f * fade, 48);
        for (int i = 0; i < 3; i++) { // motes drift slowly through the field
            double a = age * 0.25 + i * 2.094;
            double px = at.x + Math.cos(a) * radius, pz = at.z + Math.sin(a) * radius;
            FxGeometry.starBurst(b, cam, L, U, px, at.y + 0.4 * sc, pz, 0.22f * sc, 0.08f * sc, 5, s.core(), s.accent(), 0.9f * fade, (float) a);
            // This height is a sawtooth running from 0.7 to 1.2 times sc that jumps back to the
            // bottom on each wrap. The wisps are offset by a third of a cycle so they don't rise
            // in step.
            FxGeometry.spark(b, cam, L, U, px, at.y + (0.7 + 0.5 * ((age * 0.05 + i * 0.33) % 1)) * sc, pz, 0.1f * sc, s.accent(), s.glow(), 0.7f * fade); // a slow rising wisp off each mote
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.3 * sc, at.z, (0.3f + 0.08f * (float) Math.sin(age * 0.6)) * sc, s.core(), s.glow(), 0.85f * fade);
    }

    /** The moment a wish resolves — expanding rings and a radiant scatter of star bursts. */
    private static void auraWishGrant(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float radius, float sc, float p, float fade, float age) {
        float g = ease(p);
        FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, 0.3f + g * radius, 0.24f * sc, s.core(), (0.95f - g * 0.4f) * fade, 48);
        FxGeometry.ring(b, cam, at.x, at.y + 0.16, at.z, (0.3f + g * radius) * 0.65f, 0.15f * sc, s.glow(), (0.8f - g * 0.4f) * fade, 40);
        for (int i = 0; i < 10; i++) {
            // (i*37)%10 gives a fixed but scrambled spread per index: i=1→7, i=2→4, i=3→1. The
            // radius factor therefore falls between 0.35 and 0.89 without any randomness, so the
            // bursts don't jitter from frame to frame.
            double a = i * 0.628 + 0.3, r = g * radius * (0.35 + 0.6 * ((i * 37) % 10) / 10.0);
            FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * r, at.y + (0.5 + g * (0.8 + (i % 3) * 0.5)) * sc,
                    at.z + Math.sin(a) * r, 0.18f * sc, 0.06f * sc, 5, s.accent(), s.core(), (0.9f - g * 0.45f) * fade, (float) (a + age * 0.2));
        }
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 1.2 * sc, at.z, (0.5f + g * 0.3f) * sc, s.core(), s.glow(), (1f - g * 0.5f) * fade);
    }

    /** True during the first two whole ticks of every period. */
    private static boolean pulseGate(float age, int frames) { return ((int) age % frames) < 2; }
}
