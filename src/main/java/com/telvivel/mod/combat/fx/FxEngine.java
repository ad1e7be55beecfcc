/*
 * Turns an ability key, a caster id and target ids into client-side combat visuals. spawn first
 * hands specially prefixed keys to dedicated handlers; other keys are parsed into an archetype, a
 * style and an effect key, which become an Fx plus FxLink beams in two bounded, oldest-first
 * lists. The client tick advances and prunes those lists, ticks many other effect systems, and
 * decays the shared trauma and fovPunch values, which the viewport handlers turn into camera shake
 * and FOV zoom. Each frame the camera-angle event clears a flag, and the first AFTER_PARTICLES or
 * AFTER_WEATHER stage either draws everything or captures the matrices for paintOverShaders to
 * draw later. A render exception sets a flag that stops all further drawing, and logging out
 * clears every system.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.city.eyes.HollowEyes;
import com.telvivel.mod.combat.fx.sovereign.SovereignFx;
import com.telvivel.mod.combat.fx.sovereign.SovereignWorldFx;
import com.telvivel.mod.combat.ui.ArenaSplash;
import com.telvivel.mod.combat.ui.DownedHud;
import com.telvivel.mod.combat.ui.PastureDrawScreen;
import com.telvivel.mod.combat.ui.RealmTransitionScreen;
import com.telvivel.mod.emote.EmoteFx;
import com.telvivel.mod.movefx.HazardGroundFx;
import com.telvivel.mod.movefx.HazardReactions;
import com.telvivel.mod.movefx.MoveFxCues;
import com.telvivel.mod.movefx.MoveFxRenderer;
import com.telvivel.mod.movefx.PrimeFxPlayback;
import com.telvivel.mod.movefx.ScreenFieldFx;
import com.telvivel.mod.movefx.StatusReactions;
import com.telvivel.mod.movefx.TerrainFieldFx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class FxEngine {

    /**
     * Cap on LIVE: once it is reached, spawn removes index 0, the oldest effect, before adding, so
     * the list never holds more than 60.
     */
    private static final int MAX_LIVE = 60;
    /**
     * Cap on LINKS, enforced the same way by addLink with oldest-first eviction.
     */
    private static final int MAX_LINKS = 40;
    /**
     * Shared empty array for the two-argument spawn; spawn stores a clone of the ids, never this
     * array itself.
     */
    private static final int[] EMPTY_TARGETS = new int[0];

    /**
     * Effects in spawn order, so index 0 is always the oldest; eviction and draw order both depend
     * on this.
     */
    private static final List<Fx> LIVE = new ArrayList<>();
    /**
     * Beam links between entity ids, kept in the same oldest-first order as LIVE.
     */
    private static final List<FxLink> LINKS = new ArrayList<>();
    /**
     * Supplies a fresh seed to each Fx and FxLink.
     */
    private static final Random SEEDS = new Random();

    /**
     * Camera shake amount in the range 0 to 1: addTrauma clamps at 1, each tick multiplies it by
     * 0.86 and snaps it to 0 below 0.01, and onCameraAngles shakes by its square.
     */
    private static float trauma;
    /**
     * Ticks left in the current tremor; while above zero, the tick holds trauma at no less than
     * tremorPeak * tremorTicks / tremorSpan, a straight ramp down to zero.
     */
    private static int tremorTicks;
    /**
     * Tremor length at its start, kept at 1 or more because the tick divides by it.
     */
    private static int tremorSpan;
    private static float tremorPeak;
    /**
     * Length in ticks of both the growth lock and the tremor started by an overdrive.grow cast.
     */
    private static final int GROWTH_TICKS = 50;
    /**
     * Radius in blocks within which a stomp from onWorldQuake adds any trauma.
     */
    private static final double QUAKE_RANGE = 26.0;
    /**
     * Fraction added to the FOV: each own DASH adds 0.06, capped at 0.09, and it decays by 0.82
     * per tick until it snaps to 0 below 0.002.
     */
    private static float fovPunch;

    /**
     * Cleared in onCameraAngles and set by the first drawing stage, which limits drawing to one
     * pass per frame.
     */
    private static boolean renderedThisFrame;
    /**
     * Set only by standDown; while true, both onRenderLevel and paintOverShaders return before
     * drawing.
     */
    private static boolean renderFailed;

    private FxEngine() {
    }

    /**
     * Spawn with no targets.
     */
    public static void spawn(int casterId, String abilityKey) {
        spawn(casterId, abilityKey, EMPTY_TARGETS);
    }

    /**
     * Routing runs top to bottom and the first matching prefix returns, so the order decides which
     * handler claims a key. The checks up to arena.down use the raw, case-sensitive key and need
     * no loaded caster; everything after uses a lowercased copy and needs the caster entity.
     */
    public static void spawn(int casterId, String abilityKey, int[] targetIds) {
        Minecraft mc = Minecraft.getInstance();
        // With no world loaded, or a null or empty key, the call does nothing.
        if (mc.level == null || abilityKey == null || abilityKey.isEmpty()) {
            return;
        }
        if (abilityKey.startsWith("realm.transition")) {
            RealmTransitionScreen.open(abilityKey);
            return;
        }
        // Expects "primemovefx|name|a|b" with a and b integers; b is divided by 100, so
        // "primemovefx|x|3|150" passes 3 and 1.5f. Keys with fewer than four fields, or with
        // non-numeric a or b, are dropped silently, and the key returns either way.
        if (abilityKey.startsWith("primemovefx|")) {
            String[] p = abilityKey.split("\\|");
            if (p.length >= 4) {
                try {
                    PrimeFxPlayback.fromBroadcast(p[1], casterId,
                            targetIds != null && targetIds.length > 0 ? targetIds[0] : -1,
                            Integer.parseInt(p[2]), Integer.parseInt(p[3]) / 100f);
                } catch (NumberFormatException ignored) {
                }
            }
            return;
        }
        // SustainedAbilities decides for itself which keys it claims, and it gets that chance
        // before every prefix below.
        if (SustainedAbilities.handles(abilityKey)) {
            SustainedAbilities.accept(casterId, abilityKey);
            return;
        }
        // Only the text after the prefix is passed on, e.g. "primeevo|abc" passes "abc".
        if (abilityKey.startsWith("primeevo|")) {
            EvolutionFx.kind(casterId, abilityKey.substring("primeevo|".length()));
            return;
        }
        if (abilityKey.startsWith("primehazardbite|")) {
            HazardReactions.play(casterId, abilityKey.substring("primehazardbite|".length()));
            return;
        }
        if (abilityKey.startsWith("prime.status.")) {
            StatusReactions.play(casterId, abilityKey.substring("prime.status.".length()));
            return;
        }
        if (abilityKey.startsWith("prime.recall")) {
            MoveFxCues.recall(casterId, targetIds);
            return;
        }
        if (abilityKey.startsWith("vital.")) {
            VitalAuras.accept(casterId, abilityKey);
            return;
        }
        // The overdrive variant marks the caster as ascended first and is then handed to BossAuras
        // like any other boss aura.
        if (abilityKey.startsWith("boss.aura")) {
            if (abilityKey.startsWith("boss.aura.overdrive")) {
                OverdriveClientState.markAscended(casterId);
            }
            BossAuras.accept(casterId, abilityKey);
            return;
        }
        if (abilityKey.startsWith("arena.splash")) {
            ArenaSplash.accept(casterId, abilityKey);
            return;
        }
        // Handled by ArenaSplash just like arena.splash keys.
        if (abilityKey.startsWith("overdrive.apex")) {
            ArenaSplash.accept(casterId, abilityKey);
            return;
        }
        if (abilityKey.startsWith("arena.down")) {
            DownedHud.accept(casterId, abilityKey);
            return;
        }
        // From here on the caster must be loaded on the client; an unknown id drops the key.
        Entity anchorEntity = mc.level.getEntity(casterId);
        if (anchorEntity == null) {
            return;
        }
        // All matching below is done on this lowercased copy.
        String key = abilityKey.toLowerCase(Locale.ROOT);
        // mon. keys notify CastPokemonSkills but do not return, so they still build a generic Fx,
        // which has its motes turned off further down.
        if (key.startsWith("mon.")) {
            CastPokemonSkills.cue(casterId, key);
        }
        // The local caster gets full strength and a growth lock. Another caster within 28 blocks
        // gives a linear falloff times 0.75: at 14 blocks that is 0.5 * 0.75 = 0.375, a tremor
        // peak of about 0.36. Casters farther away give no tremor.
        if (key.startsWith("overdrive.grow")) {
            float strength = 0f;
            if (mc.player != null && mc.player.getId() == casterId) {
                strength = 1f;
                OverdriveClientState.beginGrowthLock(GROWTH_TICKS);
            } else if (mc.player != null && mc.level != null) {
                Entity maker = mc.level.getEntity(casterId);
                if (maker != null) {
                    double d = maker.distanceTo(mc.player);
                    if (d < 28.0) {
                        strength = (float) (1.0 - d / 28.0) * 0.75f;
                    }
                }
            }
            if (strength > 0f) {
                beginTremor(GROWTH_TICKS, 0.95f * strength);
            }
        }
        // Set only for "aura." keys; when non-null it replaces the archetype, turns off motes and
        // suppresses links.
        Fx.Archetype auraProc = null;
        // The '#' form is "body#type", with the move taken as the text after the last dot of body:
        // "sovereign.ember.flame_rush#fire" gives type "fire", move "flame_rush" and effect key
        // "sovereign.fire.flame_rush".
        int hash = key.indexOf('#');
        String type;
        String move;
        String effectKey;
        Fx.Archetype archetype;
        if (hash >= 0) {
            type = key.substring(hash + 1);
            String body = key.substring(0, hash);
            move = body.substring(body.lastIndexOf('.') + 1);
            // CastPokemonSkills can claim a move, and the shared Fx is then skipped entirely.
            if (CastPokemonSkills.replacesShared(casterId, move)) {
                return;
            }
            // Landings (suffix "_land") go to SovereignFx.land when the landing is remodeled, and
            // other moves go to SovereignFx.cast when the performer is remodeled; duplicates are
            // dropped. A landing that is not remodeled, or a cast that returns false, falls
            // through to a generic Fx.
            if (body.startsWith("sovereign")) {
                if (move.endsWith("_land")) {
                    if (SovereignFx.isRemodeledLanding(type, anchorEntity)) {
                        if (!SovereignFx.isDuplicate(casterId, key)) {
                            SovereignFx.land(type, move, anchorEntity);
                        }
                        return;
                    }
                } else if (SovereignFx.isRemodeledPerformer(anchorEntity)) {
                    if (SovereignFx.isDuplicate(casterId, key)) {
                        return;
                    }
                    if (SovereignFx.cast(anchorEntity, type, move, targetIds)) {
                        return;
                    }
                }
                effectKey = "sovereign." + type + "." + move;
                // The first keyword that matches wins, and the lists overlap: "overcharge"
                // contains "charge" but is caught by the VORTEX list before the DASH check. So
                // "flame_rush" lands on DASH, and anything unmatched becomes NOVA.
                if (move.contains("lash")) {
                    archetype = Fx.Archetype.NOVA;
                } else if (move.contains("guard") || move.contains("ward")
                        || move.contains("resurgence") || move.contains("veil") || move.contains("shell")
                        || move.contains("shield") || move.contains("shroud") || move.contains("mist")
                        || move.contains("skin") || move.contains("scale") || move.contains("stance")
                        || move.contains("wall")) {
                    archetype = Fx.Archetype.WARD;
                } else if (move.contains("rain") || move.contains("storm") || move.contains("channel")
                        || move.contains("overcharge") || move.contains("well") || move.contains("march")
                        || move.contains("fall") || move.contains("dust") || move.contains("perma")
                        || move.contains("call") || move.contains("grip") || move.contains("feast")
                        || move.contains("siphon") || move.contains("leech") || move.contains("fury")
                        || move.contains("heart") || move.contains("spire") || move.contains("cyclone")) {
                    archetype = Fx.Archetype.VORTEX;
                } else if (move.contains("rush") || move.contains("charge")) {
                    archetype = Fx.Archetype.DASH;
                } else {
                    archetype = Fx.Archetype.NOVA;
                }
            } else {
                // A burst from a remodeled performer is skipped when SovereignWorldFx.justSpoke
                // reports true for the caster.
                if ("pokemon.burst".equals(body) && SovereignFx.isRemodeledPerformer(anchorEntity)) {
                    if (SovereignWorldFx.justSpoke(casterId)) {
                        return;
                    }
                }
                // Revive keys ignore the type in their effect key; moves starting with "burst" get
                // NOVA and all others get WARD.
                if (body.startsWith("revive.")) {
                    effectKey = "revive." + move;
                    archetype = move.startsWith("burst") ? Fx.Archetype.NOVA : Fx.Archetype.WARD;
                } else {
                    effectKey = type + "." + move;
                    // Substring tests on the whole body, taken in order. Specific names come
                    // before general ones: "anomalous_defensive" reaches WARD before the catch-all
                    // "anomalous" would give VORTEX, and "volcanic" gives NOVA. A body matching
                    // nothing becomes STRIKE.
                    if (body.contains("phant_possess") || body.contains("phant_danse")) {
                        archetype = Fx.Archetype.VORTEX;
                    } else if (body.contains("phant_unfinished") || body.contains("phant_remember")) {
                        archetype = Fx.Archetype.WARD;
                    } else if (body.contains("phant_shoulder")) {
                        archetype = Fx.Archetype.STRIKE;
                    } else if (body.contains("volc_front") || body.contains("volcanic")) {
                        archetype = Fx.Archetype.NOVA;
                    } else if (body.contains("volc_glass") || body.contains("volc_vent")) {
                        archetype = Fx.Archetype.WARD;
                    } else if (body.contains("volc_lob")) {
                        archetype = Fx.Archetype.STRIKE;
                    } else if (body.contains("anom_dash")) {
                        archetype = Fx.Archetype.DASH;
                    } else if (body.contains("anom_vortex") || body.contains("anom_drain")) {
                        archetype = Fx.Archetype.VORTEX;
                    } else if (body.contains("anom_cone") || body.contains("anom_bloom")
                            || body.contains("anom_launch") || body.contains("anomalous_core")) {
                        archetype = Fx.Archetype.NOVA;
                    } else if (body.contains("anom_dome") || body.contains("anom_teamward")
                            || body.contains("anom_suspend") || body.contains("anom_motes")
                            || body.contains("anom_wish") || body.contains("anomalous_defensive")
                            || body.contains("anomalous_healing")) {
                        archetype = Fx.Archetype.WARD;
                    } else if (body.contains("anom_strike") || body.contains("anom_chain")
                            || body.contains("anom_tether") || body.contains("anomalous_basic")) {
                        archetype = Fx.Archetype.STRIKE;
                    } else if (body.contains("rampage") || body.contains("predation")) {
                        archetype = Fx.Archetype.VORTEX;
                    } else if (body.contains("burst")) {
                        archetype = Fx.Archetype.NOVA;
                    } else if (body.contains("stance") || body.contains("bellow") || body.contains("covenant")) {
                        archetype = Fx.Archetype.WARD;
                    } else if (body.contains("pounce")) {
                        archetype = Fx.Archetype.DASH;
                    } else if (body.contains("anomalous")) {
                        archetype = Fx.Archetype.VORTEX;
                    } else {
                        archetype = Fx.Archetype.STRIKE;
                    }
                }
            }
        } else {
            // The dotted form: "fire.core.blaze" gives type "fire", role "core", move "blaze",
            // effect key "fire.blaze" and archetype NOVA. "fire.blaze" has no role and so gets
            // STRIKE. "aura.fire.hold" gives effect key "fire.aura_hold". A key with no dot is
            // dropped.
            String[] parts = key.split("\\.");
            if (parts.length < 2) {
                return;
            }
            boolean aura = "aura".equals(parts[0]);
            type = aura && parts.length >= 3 ? parts[1] : parts[0];
            String role = parts.length >= 3 && !aura ? parts[1] : "";
            move = parts[parts.length - 1];
            effectKey = type + "." + (aura ? "aura_" + move : move);
            if (aura) {
                // A non-null result here overrides the archetype chosen just below.
                auraProc = AuraProcFx.archetype(effectKey);
            }
            // tesla_arc always gets WARD, and it is also the only move that spawnLinks treats as a
            // chain.
            archetype = aura ? auraMoveArchetype(move)
                    : "tesla_arc".equals(move) ? Fx.Archetype.WARD
                    : switch (role) {
                case "core" -> Fx.Archetype.NOVA;
                case "defensive" -> Fx.Archetype.WARD;
                case "mobility" -> Fx.Archetype.DASH;
                case "ultimate" -> Fx.Archetype.VORTEX;
                default -> Fx.Archetype.STRIKE;
            };
            if (auraProc != null) {
                archetype = auraProc;
            }
        }
        // Scale follows hitbox width against 0.6 and never drops below 1: a width of 1.2 gives 2,
        // and a Dynamax form raises that to 3.
        float scale = Math.max(1f, anchorEntity.getBbWidth() / 0.6f);
        if (anchorEntity instanceof AbstractClientEntity px && px.isDynamaxed()) {
            scale *= 1.5f;
        }
        // Evicts the oldest effect so the new one fits under MAX_LIVE.
        if (LIVE.size() >= MAX_LIVE) {
            LIVE.remove(0);
        }
        // Any key containing "phant_" uses the phantom style whatever its type.
        boolean phantom = key.contains("phant_");
        FxStyle style = phantom ? FxStyle.PHANTOM : FxStyle.of(type);
        Fx fx = new Fx(archetype, style, anchorEntity, scale, SEEDS.nextLong(), effectKey);
        // The primary target is the first id, or -1 when there are none, and the full list is
        // stored as a copy.
        fx.targetId = targetIds != null && targetIds.length > 0 ? targetIds[0] : -1;
        fx.targetIds = targetIds == null ? new int[0] : targetIds.clone();
        if (auraProc != null || "mon".equals(type)) {
            fx.motes = false;
        }
        LIVE.add(fx);
        // No links for aura procs or for phant_shoulder.
        if (auraProc == null && !(phantom && key.contains("phant_shoulder"))) {
            spawnLinks(casterId, archetype, style, targetIds, "tesla_arc".equals(move));
        }
        // Moves prefixed "odult_" skip all camera feedback below.
        boolean ultimateHeard = move.startsWith("odult_");
        if (mc.player != null && !ultimateHeard) {
            boolean mine = casterId == mc.player.getId();
            double d2 = mc.player.distanceToSqr(anchorEntity);
            // A VORTEX within 24 blocks shakes the caster by 0.55 and others by 0.45 * (1 - d/24),
            // so 0.225 at 12 blocks. An own NOVA adds 0.22, and an own DASH widens the FOV; two
            // dashes in a row already reach the 0.09 cap.
            if (archetype == Fx.Archetype.VORTEX && d2 < 24.0 * 24.0) {
                addTrauma(mine ? 0.55f : (float) (0.45f * (1.0 - Math.sqrt(d2) / 24.0)));
            } else if (archetype == Fx.Archetype.NOVA && mine) {
                addTrauma(0.22f);
            } else if (archetype == Fx.Archetype.DASH && mine) {
                fovPunch = Math.min(0.09f, fovPunch + 0.06f);
            }
        }
    }

    /**
     * Keyword tests on the move are checked in order and the first match wins. "hold" is tested
     * first and the suffix "end" second, so "dash_end" becomes NOVA rather than DASH; anything
     * unmatched is NOVA.
     */
    private static Fx.Archetype auraMoveArchetype(String key) {
        if (key.contains("hold")) return Fx.Archetype.WARD;
        if (key.endsWith("end") || key.contains("grant") || key.equals("thump")) return Fx.Archetype.NOVA;
        if (key.contains("jump") || key.contains("dash") || key.contains("kick") || key.contains("step")
                || key.contains("rush") || key.contains("jet") || key.contains("surge") || key.contains("snap")
                || key.contains("glide") || key.contains("speed") || key.contains("teleport") || key.contains("dive")) {
            return Fx.Archetype.DASH;
        }
        if (key.contains("matter") || key.contains("rage") || key.contains("dance") || key.contains("quake")
                || key.contains("jackpot")) {
            return Fx.Archetype.VORTEX;
        }
        if (key.contains("dynamo") || key.contains("wish") || key.contains("climb") || key.contains("anchor")
                || key.contains("phase") || key.contains("ignition") || key.contains("fall") || key.contains("hover")
                || key.contains("clair") || key.contains("path") || key.contains("sense") || key.contains("rise")
                || key.contains("camp")) {
            return Fx.Archetype.WARD;
        }
        return Fx.Archetype.NOVA;
    }

    /**
     * STRIKE and DASH chain the beams caster to t0, then t0 to t1 and onward: targets [5,7,9] give
     * caster to 5, 5 to 7 and 7 to 9. Other archetypes fan out from the caster to at most six
     * targets, or to all of them and with thicker beams when chain is set.
     */
    private static void spawnLinks(int casterId, Fx.Archetype archetype, FxStyle style,
                                   int[] targetIds, boolean chain) {
        if (targetIds == null || targetIds.length == 0) {
            return;
        }
        boolean travelling = archetype == Fx.Archetype.STRIKE || archetype == Fx.Archetype.DASH;
        if (travelling) {
            addLink(casterId, targetIds[0], style, 0.055f);
            for (int i = 1; i < targetIds.length; i++) {
                addLink(targetIds[i - 1], targetIds[i], style, 0.055f);
            }
            return;
        }
        int reach = chain ? targetIds.length : Math.min(targetIds.length, 6);
        for (int i = 0; i < reach; i++) {
            addLink(casterId, targetIds[i], style, chain ? 0.09f : 0.045f);
        }
    }

    /**
     * Skips links from an id to itself, such as the same target listed twice in a row, and evicts
     * the oldest link at the cap.
     */
    private static void addLink(int fromId, int toId, FxStyle style, float thickness) {
        if (fromId == toId) {
            return;
        }
        if (LINKS.size() >= MAX_LINKS) {
            LINKS.remove(0);
        }
        LINKS.add(new FxLink(fromId, null, toId, style, SEEDS.nextLong(), thickness));
    }

    /**
     * Contributions add up but are clamped at 1.
     */
    public static void addTrauma(float amount) {
        trauma = Math.min(1f, trauma + amount);
    }

    /**
     * Raises trauma to at least the floor (capped at 1) and never lowers it; calling it each tick
     * keeps the shake from decaying below the floor.
     */
    public static void holdTrauma(float floor) {
        if (trauma < floor) {
            trauma = Math.min(1f, floor);
        }
    }

    /**
     * Replaces any tremor already running. The span is kept at 1 or more so the tick's division
     * stays safe, and with ticks of 0 or less the tremor never runs.
     */
    public static void beginTremor(int ticks, float peak) {
        tremorTicks = ticks;
        tremorSpan = Math.max(1, ticks);
        tremorPeak = Math.min(1f, peak);
    }

    /**
     * Resets this engine's effect lists, shake and zoom, plus the listed subsystems; the logout
     * handler calls it and then clears many more.
     */
    public static void clearAll() {
        LIVE.clear();
        LINKS.clear();
        SupportStreamFx.clear();
        SovereignFx.clearAll();
        EspOverlay.clear();
        OverdriveClientState.clearAll();
        MoveFxRenderer.clearAll();
        trauma = 0f;
        tremorTicks = 0;
        fovPunch = 0f;
    }

    /**
     * Only overdrive.stomp quakes count, and not when the viewer is the titan. The falloff is
     * quadratic: at 13 of 26 blocks, t = 0.5, which adds 0.42 * 0.25 = 0.105.
     */
    public static void onWorldQuake(double x, double y, double z, String effect) {
        if (effect == null || !effect.startsWith("overdrive.stomp")) {
            return;
        }
        if (OverdriveClientState.viewerIsTitan()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        double d = Math.sqrt(mc.player.distanceToSqr(x, y, z));
        if (d > QUAKE_RANGE) {
            return;
        }
        float t = (float) (1.0 - d / QUAKE_RANGE);
        addTrauma(0.42f * t * t);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The clock advances even while paused; everything after the pause check stands still.
        FxClock.onTick();

        if (Minecraft.getInstance().isPaused()) {
            return;
        }

        WorldBossArenaState.tick();
        WorldBossGiant.tick();

        // An Fx or link whose tick returns false is removed.
        LIVE.removeIf(fx -> !fx.tick());
        LINKS.removeIf(link -> !link.tick());
        SupportStreamFx.tick();
        SovereignFx.tick();
        AmbientAuras.tick();
        PhantomMobs.tick();
        BiomeAmbience.tick();
        PositionalFx.tick();
        InvasionRiftFx.tick();
        AnomalyPortalFx.tick();
        EvolutionFx.tick();
        HealerSpin.sweep();
        SpiritRiftFx.tick();
        SpiritVeilFx.tick();
        PhantomKingFx.tick();
        RipperBleedFx.tick();
        SiegeFx.tick();
        TerrainFieldFx.tick();
        HazardGroundFx.tick();
        ScreenFieldFx.tick();
        BossAuras.tick();
        SustainedAbilities.tick();
        GlobalAttackFx.tick();
        WorldBossConduits.tick();
        VitalAuras.tick();
        FractureFx.tick();
        StackTrackers.tick();
        HeldSurge.tick();
        DamageNumbers.tick();
        OverdriveClientState.tick();
        MoveFxRenderer.tick();
        EmoteFx.tick();

        // With a span of 50 and a peak of 0.95, the tick with 25 ticks left holds trauma at 0.475.
        // The decay just below then brings it to about 0.41, so the visible shake stays under the
        // held value.
        if (tremorTicks > 0) {
            float eased = (float) tremorTicks / (float) tremorSpan;
            float held = tremorPeak * eased;
            if (trauma < held) {
                trauma = held;
            }
            tremorTicks--;
        }

        // Without new input, trauma falls to about 0.22 of its value after 10 ticks (0.86^10).
        trauma *= 0.86f;
        fovPunch *= 0.82f;
        if (trauma < 0.01f) {
            trauma = 0f;
        }
        if (fovPunch < 0.002f) {
            fovPunch = 0f;
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
        WorldBossArenaState.clearAll();
        PhantomKingFx.clearAll();
        WorldBossGiant.clearAll();
        BossArenaSky.clearAll();
        SpiritSky.clearAll();
        AmbientAuras.clearAll();
        PokemonAuras.clearScan();
        PhantomMobs.clearAll();
        BiomeAmbience.clearAll();
        PositionalFx.clearAll();
        InvasionRiftFx.clearAll();
        AnomalyPortalFx.clearAll();
        FractureFx.clearAll();
        HealerSpin.clearAll();
        EvolutionFx.clearAll();
        SpiritRiftFx.clearAll();
        SpiritVeilFx.clearAll();
        RipperBleedFx.clearAll();
        SiegeFx.clearAll();
        TerrainFieldFx.clearAll();
        HazardGroundFx.clearAll();
        ScreenFieldFx.clearAll();
        BossAuras.clearAll();
        SustainedAbilities.clearAll();
        GlobalAttackFx.clearAll();
        WorldBossConduits.clearAll();
        VitalAuras.clearAll();
        StackTrackers.clearAll();
        HeldSurge.clearAll();
        DamageNumbers.clearAll();
        EmoteFx.clearAll();
        StormFx.clearAll();
    }

    /**
     * Counts camera-angle events, one per rendered frame, for the effect classes in this package.
     */
    static int frame() {
        return frame;
    }

    /**
     * Deferred draw state: onRenderLevel writes these fields when PrimeSkies paints over shaders,
     * and paintOverShaders uses them once. SAVED_PROJ only holds the projection that the deferred
     * draw replaces.
     */
    private static final Matrix4f DEFER_POSE = new Matrix4f();
    private static final Matrix4f DEFER_VIEW = new Matrix4f();
    private static final Matrix4f DEFER_PROJ = new Matrix4f();
    private static final Matrix4f SAVED_PROJ = new Matrix4f();
    private static final Vector3f DEFER_LEFT = new Vector3f();
    private static final Vector3f DEFER_UP = new Vector3f();
    private static Vec3 deferCam;
    private static float deferTick;
    private static boolean deferRift;
    private static boolean deferVeil;
    private static boolean deferDoor;
    private static boolean deferred;

    private static int frame;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        FxGeometry.frustum(event.getFrustum());
        PastureDrawScreen.captureView(event.getProjectionMatrix(),
                event.getModelViewMatrix(), event.getCamera().getPosition());
        // This early stage draws only the rift and portal parts meant for it, never the main pass.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            if (!renderFailed) {
                SpiritRiftFx.renderEarly(event.getModelViewMatrix(), event.getCamera().getPosition(),
                        FxClock.subTick());
                AnomalyPortalFx.renderEarly(event.getModelViewMatrix(), event.getCamera().getPosition(),
                        FxClock.subTick());
            }
            return;
        }
        // Whichever of these two stages arrives first in a frame does the drawing; the flag check
        // below makes the other return.
        boolean primary = event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        boolean fallback = event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER;
        if (!primary && !fallback) {
            return;
        }
        // Draw once per frame, and never again after a render error.
        if (renderedThisFrame || renderFailed) {
            return;
        }
        // Set before drawing, so a draw that throws is not retried in the same frame.
        renderedThisFrame = true;
        try {
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        float partialTick = FxClock.subTick();
        Matrix4f pose = event.getPoseStack().last().pose();
        // A true result from any of these makes drawAll skip that system's own passes.
        boolean riftDeferred = SpiritRiftFx.deferUnderShaders(pose, cam, camera.getLeftVector(), camera.getUpVector(), partialTick);
        boolean veilDeferred = SpiritVeilFx.deferUnderShaders(pose, cam, camera.getLeftVector(), camera.getUpVector(), partialTick);
        boolean doorDeferred = AnomalyPortalFx.deferUnderShaders(pose, cam, partialTick);
        // Aura deferral is only attempted when no deferred pass follows; the deferred pass passes
        // false for it, so auras are drawn there instead.
        boolean aurasDeferred = !PrimeSkies.paintsOverShaders()
                && PokemonAuras.deferUnderShaders(pose, cam, camera.getLeftVector(), camera.getUpVector(), partialTick);
        // The values are copied because the drawing happens after this handler has returned.
        if (PrimeSkies.paintsOverShaders()) {
            // Capture this frame's matrices and camera; paintOverShaders draws later.
            DEFER_POSE.set(pose);
            DEFER_VIEW.set(RenderSystem.getModelViewMatrix());
            DEFER_PROJ.set(RenderSystem.getProjectionMatrix());
            deferCam = cam;
            DEFER_LEFT.set(camera.getLeftVector());
            DEFER_UP.set(camera.getUpVector());
            deferTick = partialTick;
            deferRift = riftDeferred;
            deferVeil = veilDeferred;
            deferDoor = doorDeferred;
            deferred = true;
            return;
        }
        drawAll(pose, camera, cam, camera.getLeftVector(), camera.getUpVector(),
                partialTick, riftDeferred, veilDeferred, doorDeferred, aurasDeferred);
        } catch (Exception error) {
            standDown(error);
        }
    }

    /**
     * Draws the FX captured by onRenderLevel when drawing was deferred.
     * A no-op when nothing was deferred this frame.
     */
    public static void paintOverShaders() {
        // The flag is cleared before drawing, so each capture is drawn at most once, even when it
        // fails.
        if (!deferred) {
            return;
        }
        deferred = false;
        if (renderFailed) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        mc.getMainRenderTarget().bindWrite(false);
        // Bind the captured world projection and view, restored afterwards.
        SAVED_PROJ.set(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        RenderSystem.setProjectionMatrix(DEFER_PROJ, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.set(DEFER_VIEW);
        RenderSystem.applyModelViewMatrix();
        Matrix4f previous = FxGeometry.viewMatrix();
        try {
            // The live main camera is passed, but the position, axes and partial tick all come
            // from the capture.
            drawAll(DEFER_POSE, mc.gameRenderer.getMainCamera(), deferCam, DEFER_LEFT, DEFER_UP,
                    deferTick, deferRift, deferVeil, deferDoor, false);
        } catch (Exception error) {
            standDown(error);
        } finally {
            FxGeometry.begin(previous);
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(SAVED_PROJ, sorting);
        }
    }

    /**
     * The draw order is fixed: portal windows, a fog batch, an additive batch, HollowEyes, a
     * second fog batch, ESP lines, then damage numbers and trackers. Each endBatch flushes its
     * render type, so later passes draw over earlier ones.
     */
    private static void drawAll(Matrix4f pose, Camera camera, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                float partialTick, boolean riftDeferred, boolean veilDeferred,
                                boolean doorDeferred, boolean aurasDeferred) {
        // FxGeometry and StormFx get the pose before any system writes geometry.
        FxGeometry.begin(pose);
        StormFx.begin(pose);
        MultiBufferSource.BufferSource source = Minecraft.getInstance().renderBuffers().bufferSource();
        if (!riftDeferred) {
            SpiritRiftFx.renderWindows(source, cam, partialTick);
        }
        if (!doorDeferred) {
            AnomalyPortalFx.renderWindows(source, cam, partialTick);
        }
        // Fog pass, before the additive effects.
        VertexConsumer fog = source.getBuffer(StormRenderTypes.STORM_FOG);
        if (!riftDeferred) {
            SpiritRiftFx.renderFloor(fog, cam, partialTick);
        }
        StormFx.renderFog(fog, cam, camLeft, camUp);
        StormLighting.renderTint(fog, cam, camLeft, camUp);
        VoidVeil.renderFog(fog, cam, camLeft, camUp);
        FractureFx.renderFog(fog, cam, camLeft, camUp);
        InvasionRiftFx.renderFog(fog, cam, camLeft, camUp, partialTick);
        PhantomKingFx.renderFog(fog, cam, camLeft, camUp, partialTick);
        if (!aurasDeferred) {
            PokemonAuras.renderFog(fog, cam, camLeft, camUp, partialTick);
        }
        if (!doorDeferred) {
            AnomalyPortalFx.renderFog(fog, cam, camLeft, camUp, partialTick);
        }
        GlobalAttackFx.renderFogBefore(fog, cam, camLeft, camUp, partialTick);
        WorldBossConduits.renderFog(fog, cam, camLeft, camUp, partialTick);
        WorldBossAura.renderFog(fog, cam, camLeft, camUp, partialTick);
        SovereignFx.renderFog(fog, cam, camLeft, camUp, partialTick);
        EmoteFx.renderFog(fog, cam, camLeft, camUp, partialTick);
        if (!aurasDeferred) {
            SupportStreamFx.renderFog(fog, cam, camLeft, camUp, partialTick);
        }
        SiegeFx.renderFog(fog, cam, camLeft, camUp, partialTick);
        source.endBatch(StormRenderTypes.STORM_FOG);

        // Additive effects.
        VertexConsumer buffer = source.getBuffer(FxRenderTypes.FX_ADDITIVE);
        StormFx.renderEssence(buffer, cam, camLeft, camUp);
        FractureFx.render(buffer, cam, camLeft, camUp);
        // Live effects draw in spawn order, oldest first.
        for (Fx fx : LIVE) {
            fx.render(buffer, cam, camLeft, camUp, partialTick);
        }
        SovereignFx.render(buffer, cam, camLeft, camUp, partialTick);
        for (FxLink link : LINKS) {
            link.render(buffer, cam, camLeft, camUp, partialTick);
        }
        if (!aurasDeferred) {
            SupportStreamFx.render(buffer, cam, camLeft, camUp, partialTick);
        }
        AmbientAuras.render(buffer, cam, camLeft, camUp, partialTick);
        BiomeAmbience.render(buffer, cam, camLeft, camUp, partialTick);
        TerrainFieldFx.render(buffer, cam, camLeft, camUp, partialTick);
        HazardGroundFx.render(buffer, cam, camLeft, camUp, partialTick);
        ScreenFieldFx.render(buffer, cam, camLeft, camUp, partialTick);
        PositionalFx.render(buffer, cam, camLeft, camUp, partialTick);
        SiegeFx.render(buffer, cam, camLeft, camUp, partialTick);
        InvasionRiftFx.render(buffer, cam, camLeft, camUp, partialTick);
        PhantomKingFx.render(buffer, cam, camLeft, camUp, partialTick);
        if (!doorDeferred) {
            AnomalyPortalFx.render(buffer, cam, camLeft, camUp, partialTick);
        }
        if (!riftDeferred) {
            SpiritRiftFx.render(buffer, cam, camLeft, camUp, partialTick);
        }
        if (!veilDeferred) {
            SpiritVeilFx.render(buffer, cam, camLeft, camUp, partialTick);
        }
        MonarchJet.renderSheen(buffer, cam, camLeft, camUp, partialTick);
        VoidVeil.renderVeins(buffer, cam, camLeft, camUp);
        BossAuras.render(buffer, cam, camLeft, camUp, partialTick);
        SustainedAbilities.render(buffer, cam, camLeft, camUp, partialTick);
        GlobalAttackFx.render(buffer, cam, camLeft, camUp, partialTick);
        WorldBossConduits.render(buffer, cam, camLeft, camUp, partialTick);
        VitalAuras.render(buffer, cam, camLeft, camUp, partialTick);
        StackTrackers.renderFrozen(buffer, cam, camLeft, camUp, partialTick);
        HeldSurge.render(buffer, cam, camLeft, camUp, partialTick);
        PlayerAuras.render(buffer, cam, camLeft, camUp, partialTick);
        if (!aurasDeferred) {
            PokemonAuras.render(buffer, cam, camLeft, camUp, partialTick);
            ChampionCrowns.render(buffer, cam, camLeft, camUp, partialTick);
        }
        EvolutionFx.render(buffer, cam, camLeft, camUp, partialTick);
        HealerLightFx.render(buffer, cam, camLeft, camUp, partialTick);
        AuraPreview.render(buffer, cam, camLeft, camUp, partialTick);
        MoveFxRenderer.render(buffer, cam, camLeft, camUp, partialTick);
        EmoteFx.render(buffer, cam, camLeft, camUp, partialTick);
        source.endBatch(FxRenderTypes.FX_ADDITIVE);

        // HollowEyes takes the buffer source itself rather than one of the shared consumers.
        HollowEyes.render(source, cam, camLeft, camUp, partialTick);
        // Second fog pass, after the additive effects and before the ESP lines.
        VertexConsumer moveSmoke = source.getBuffer(StormRenderTypes.STORM_FOG);
        MoveFxRenderer.renderFog(moveSmoke, cam, camLeft, camUp, partialTick);
        TerrainFieldFx.renderFog(moveSmoke, cam, camLeft, camUp, partialTick);
        PositionalFx.renderFog(moveSmoke, cam, camLeft, camUp, partialTick);
        MonarchJet.renderLiquid(moveSmoke, cam, camLeft, camUp, partialTick);
        EvolutionFx.renderSolid(moveSmoke, cam, camLeft, camUp, partialTick);
        RipperBleedFx.renderFog(moveSmoke, cam, camLeft, camUp, partialTick);
        SiegeFx.renderSolid(moveSmoke, cam, camLeft, camUp, partialTick);
        GlobalAttackFx.renderFogAfter(moveSmoke, cam, camLeft, camUp, partialTick);
        WorldBossConduits.renderInk(moveSmoke, cam, camLeft, camUp, partialTick);
        WorldBossAura.renderFogAfter(moveSmoke, cam, camLeft, camUp, partialTick);
        source.endBatch(StormRenderTypes.STORM_FOG);

        // ESP lines.
        VertexConsumer esp = source.getBuffer(FxRenderTypes.FX_ESP);
        EspOverlay.render(esp, cam, camLeft, camUp, partialTick);
        PastureDrawScreen.renderWorld(esp, cam, camLeft, camUp, partialTick);
        source.endBatch(FxRenderTypes.FX_ESP);

        // These take the pose and camera, and the final endBatch flushes any render types they
        // used that are still open.
        DamageNumbers.render(pose, camera, source, partialTick);
        StackTrackers.render(pose, camera, source, partialTick);
        source.endBatch();
    }

    /**
     * Disables FX rendering after a render error and logs it once.
     */
    private static void standDown(Exception error) {
        // After this, no further draw is attempted. LIVE is emptied, while LINKS and the other
        // systems keep their state.
        renderFailed = true;
        LIVE.clear();
        LogUtils.getLogger()
                .error("PrimeCombat FX renderer disabled after pipeline error (mod conflict?)", error);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        renderedThisFrame = false;
        frame++;
        SpiritRiftFx.beginFrame();
        AnomalyPortalFx.beginFrame();
        BossTierGlowFx.beginFrame();
        if (trauma <= 0f) {
            return;
        }
        // Squaring makes low trauma gentle: at 0.5 the shake factor is 0.25. The two sine terms of
        // each axis sum to at most 1, so yaw moves at most 1.5, pitch 1.125 and roll 0.75.
        float shake = trauma * trauma;
        double time = FxClock.ticks();
        // Each axis mixes two sines at different rates and phases, so the three axes do not move
        // in step.
        double yawJitter = Math.sin(time * 2.9) * 0.7 + Math.sin(time * 7.3 + 0.7) * 0.3;
        double pitchJitter = Math.sin(time * 3.7 + 1.3) * 0.7 + Math.sin(time * 8.9 + 2.1) * 0.3;
        double rollJitter = Math.sin(time * 3.1 + 2.6) * 0.7 + Math.sin(time * 6.7 + 1.9) * 0.3;
        event.setYaw((float) (event.getYaw() + yawJitter * shake * 6.0));
        event.setPitch((float) (event.getPitch() + pitchJitter * shake * 4.5));
        event.setRoll((float) (event.getRoll() + rollJitter * shake * 3.0));
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        if (fovPunch > 0f) {
            event.setFOV(event.getFOV() * (1.0f + fovPunch));
        }
    }
}
