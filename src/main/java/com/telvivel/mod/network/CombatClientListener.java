/*
 * Registers the mod's custom network payloads on the client side. Client-to-server payloads get
 * empty handlers here, since the client only sends them. Each server-to-client payload has its
 * work queued onto the main client thread, where it updates static client stores such as
 * CombatClientState, the aura, stack and party caches, spawns effects or toasts, or opens screens.
 * Animation packets are routed by id prefix either to the boss geo animation state or to the
 * generic animation and effect engine. Arena and incursion lobby packets first refresh their lobby
 * cache, then open, swap or close lobby screens from the cached team flag and state.
 */
package com.telvivel.mod.network;

import com.mojang.logging.LogUtils;
import com.telvivel.mod.client.QuestCompleteToast;
import com.telvivel.mod.client.StoryToast;
import com.telvivel.mod.combat.ArenaLobbyCache;
import com.telvivel.mod.combat.CombatClientState;
import com.telvivel.mod.combat.IncursionLobbyCache;
import com.telvivel.mod.combat.PokemonTreeClientCache;
import com.telvivel.mod.combat.WarbandPositions;
import com.telvivel.mod.combat.WarbandState;
import com.telvivel.mod.combat.anim.ClientAnimState;
import com.telvivel.mod.combat.boss.BossVisuals;
import com.telvivel.mod.combat.boss.geo.SovereignAnimState;
import com.telvivel.mod.combat.boss.geo.SovereignStrikeSync;
import com.telvivel.mod.combat.challenge.ChallengePanel;
import com.telvivel.mod.combat.fx.AmbientAuras;
import com.telvivel.mod.combat.fx.DamageNumbers;
import com.telvivel.mod.combat.fx.EspOverlay;
import com.telvivel.mod.combat.fx.FxEngine;
import com.telvivel.mod.combat.fx.PositionalFx;
import com.telvivel.mod.combat.fx.StackTrackers;
import com.telvivel.mod.combat.fx.SupportStreamFx;
import com.telvivel.mod.combat.oldwoman.OldWomanScreen;
import com.telvivel.mod.combat.story.BigNoticeScreen;
import com.telvivel.mod.combat.story.QuestBoardScreen;
import com.telvivel.mod.combat.story.StoryClientState;
import com.telvivel.mod.combat.ui.ArenaSelectScreen;
import com.telvivel.mod.combat.ui.ArenaTeamScreen;
import com.telvivel.mod.combat.ui.IncursionScreen;
import com.telvivel.mod.combat.ui.PveEventsScreen;
import com.telvivel.mod.combat.ui.TrialTeamScreen;
import com.telvivel.mod.movefx.MoveMisses;
import com.telvivel.mod.party.PartyBallState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Subscribed on the client dist only, so the static register method is picked up automatically and
 * never runs on a dedicated server.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class CombatClientListener {

    public static final int CAST_SLOT_MIN = 16;
    public static final int CAST_SLOT_MAX = 40;

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered through this one registrar and shares the version
        // string passed here.
        PayloadRegistrar reg = event.registrar("prime");
        // Client -> server (no-op handlers on this side)
        reg.playToServer(C2S_CombatTogglePacket.TYPE, C2S_CombatTogglePacket.STREAM_CODEC, (msg, ctx) -> { });
        // The codec still has to be registered on this side so the client can encode what it
        // sends, even though the handler does nothing.
        reg.playToServer(C2S_SashTogglePacket.TYPE, C2S_SashTogglePacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_GlowTogglePacket.TYPE, C2S_GlowTogglePacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_UseAbilityPacket.TYPE, C2S_UseAbilityPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_OverdrivePacket.TYPE, C2S_OverdrivePacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_SigilEquipPacket.TYPE, C2S_SigilEquipPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_SigilFocusPacket.TYPE, C2S_SigilFocusPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_UnisonPacket.TYPE, C2S_UnisonPacket.STREAM_CODEC, (msg, ctx) -> { });
        // Payloads registered through optional() do not make the connection depend on the other
        // side knowing them.
        reg.optional().playToServer(C2S_FreeRoamPacket.TYPE, C2S_FreeRoamPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.optional().playToServer(C2S_SupportLinkPacket.TYPE, C2S_SupportLinkPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.optional().playToServer(C2S_ChallengeTogglesPacket.TYPE, C2S_ChallengeTogglesPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.optional().playToServer(C2S_RequestAurasPacket.TYPE, C2S_RequestAurasPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.optional().playToServer(C2S_TrainerActionPacket.TYPE, C2S_TrainerActionPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.optional().playToServer(C2S_PackVersionPacket.TYPE, C2S_PackVersionPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_SpendPointPacket.TYPE, C2S_SpendPointPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_RefundPointPacket.TYPE, C2S_RefundPointPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_ArenaActionPacket.TYPE, C2S_ArenaActionPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_IncursionActionPacket.TYPE, C2S_IncursionActionPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_SetLoadoutPacket.TYPE, C2S_SetLoadoutPacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_ChooseTrainerTypePacket.TYPE, C2S_ChooseTrainerTypePacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_RequestPokemonTreePacket.TYPE, C2S_RequestPokemonTreePacket.STREAM_CODEC, (msg, ctx) -> { });
        reg.playToServer(C2S_SetPokemonLoadoutPacket.TYPE, C2S_SetPokemonLoadoutPacket.STREAM_CODEC, (msg, ctx) -> { });
        // Server -> client
        reg.playToClient(S2C_TreeDefsPacket.TYPE, S2C_TreeDefsPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> CombatClientState.acceptDefs(msg.json())));
        // The defs and sync packets both carry raw JSON, and CombatClientState does the parsing.
        reg.playToClient(S2C_TreeSyncPacket.TYPE, S2C_TreeSyncPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> CombatClientState.acceptSync(msg.json())));
        reg.playToClient(S2C_CombatModeSyncPacket.TYPE, S2C_CombatModeSyncPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> CombatClientState.combatMode = msg.active()));
        // Bond meter fill and ready flag
        reg.playToClient(S2C_BondMeterPacket.TYPE, S2C_BondMeterPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    // The meter and ready flag are written together in one queued task, so render
                    // code on the main thread sees both from the same packet.
                    CombatClientState.bondMeter = msg.meter();
                    CombatClientState.bondReady = msg.ready();
                }));
        // This sits among the client-bound registrations but is still a client-to-server payload
        // with an empty handler.
        reg.playToServer(C2S_TrialActionPacket.TYPE, C2S_TrialActionPacket.STREAM_CODEC, (msg, ctx) -> { });
        // Trial team menu: refresh the open screen in place, otherwise open a new one
        reg.playToClient(S2C_TrialMenuPacket.TYPE, S2C_TrialMenuPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    Screen screen = mc.screen;
                    // Reusing the open TrialTeamScreen and applying the new JSON to it avoids
                    // replacing the screen instance on each update.
                    if (screen instanceof TrialTeamScreen open) {
                        open.apply(msg.json());
                    } else {
                        mc.setScreen(new TrialTeamScreen(msg.json()));
                    }
                }));
        // Overdrive meter, state and lock time
        reg.playToClient(S2C_OverdriveMeterPacket.TYPE, S2C_OverdriveMeterPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    // All three overdrive fields are overwritten from each packet; nothing is
                    // merged with earlier values.
                    CombatClientState.overdriveMeter = msg.meter();
                    CombatClientState.overdriveState = msg.state();
                    CombatClientState.overdriveLockSeconds = msg.lockSeconds();
                }));
        // Cast/aura animations fired by the server
        reg.playToClient(S2C_AbilityAnimPacket.TYPE, S2C_AbilityAnimPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    // conv.* casts go straight to the geo animation state
                    if (msg.animationId().startsWith("conv.")) {
                        // A conv. cast plays for a fixed 32 ticks, using the clip key that
                        // abilityKeyOf derives from the full id.
                        SovereignAnimState.onCast(msg.entityId(),
                                SovereignAnimState.abilityKeyOf(msg.animationId()), 32);
                        return;
                    }
                    // king.<ability>[_<ticks>]: an optional tick count follows the last underscore
                    if (msg.animationId().startsWith("king.")) {
                        // The part after the prefix becomes the clip key, e.g. "king.slam_60"
                        // gives key "slam_60" before the suffix check.
                        String key = msg.animationId().substring("king.".length());
                        // Only the last underscore is checked, so keys that contain underscores
                        // themselves keep everything before the final one.
                        int dash = key.lastIndexOf('_');
                        // Default length when no numeric suffix parses.
                        int ticks = 40;
                        // dash > 0 rather than >= 0, so "king._5" keeps key "_5" and 40 ticks
                        // instead of producing an empty key.
                        if (dash > 0) {
                            try {
                                // For "slam_60": dash is 4, ticks becomes 60 and key becomes
                                // "slam". For "ground_slam", "slam" fails to parse, so key stays
                                // "ground_slam" and ticks stays 40.
                                ticks = Integer.parseInt(key.substring(dash + 1));
                                // The key is trimmed only after parsing succeeds, so a failed
                                // parse leaves the whole key untouched.
                                key = key.substring(0, dash);
                            } catch (NumberFormatException ignored) { /* not a timing suffix */ }
                        }
                        // Unlike the conv. path, this call passes an extra trailing argument (2
                        // here, 1 for boss intros).
                        SovereignAnimState.onCast(msg.entityId(), key, ticks, 2);
                        LogUtils.getLogger()
                                .info("[KingCast] {} for {} ticks -> live {}", key, ticks,
                                        SovereignAnimState.liveAbility(msg.entityId()));
                        return;
                    }
                    // Boss intro clip
                    if (msg.animationId().startsWith("bossintro.")) {
                        // Intro clips play for a fixed 44 ticks, with 1 as the trailing argument.
                        SovereignAnimState.onCast(msg.entityId(),
                                SovereignAnimState.abilityKeyOf(msg.animationId()), 44, 1);
                        return;
                    }
                    // arena.pveask: the server asks the local player to opt in to or out of PvE events
                    if (msg.animationId().equals("arena.pveask")) {
                        Minecraft mc = Minecraft.getInstance();
                        // The prompt opens only when the packet names the local player's own
                        // entity and a player exists; for anyone else the packet is dropped.
                        if (mc.player != null && msg.entityId() == mc.player.getId()) PveEventsScreen.ask();
                        return;
                    }
                    // Only ids without a conv., king. or bossintro. prefix (nor arena.pveask) get here,
                    // and every one of them starts a generic animation and effect.
                    ClientAnimState.start(msg.entityId(), msg.animationId());
                    // The target ids go along with the cast so the effect engine can aim at the
                    // targets the server picked.
                    FxEngine.spawn(msg.entityId(), msg.animationId(), msg.targetIds());
                    // A '#' in the id marks an ability cast; tier-3 elites get the boss visuals
                    boolean ability = msg.animationId().indexOf('#') >= 0;
                    // A boss.aura. id that also contains '#' counts as an ability for BossVisuals,
                    // but this flag keeps it off the strike rig below.
                    boolean passiveAura = msg.animationId().startsWith("boss.aura.");
                    // Only tier-3 elites, as reported by AmbientAuras, get boss visuals; other
                    // tiers stop after the generic animation and effect.
                    if (ability && AmbientAuras.eliteTier(msg.entityId()) == 3) {
                        BossVisuals.onCast(msg.entityId(), msg.animationId());
                    }
                    // Non-aura casts drive the strike rig directly unless the strike sync latched the cast
                    if (ability && !passiveAura && AmbientAuras.eliteTier(msg.entityId()) == 3) {
                        // The same clip key is used for the latch attempt and for the fallback
                        // cast, so both refer to the same animation.
                        String clip = SovereignAnimState.abilityKeyOf(msg.animationId());
                        // If latchCast returns true, the strike sync has taken the cast and the
                        // direct 26-tick cast is skipped, so the clip is not started twice.
                        if (!SovereignStrikeSync.latchCast(msg.entityId(), clip)) {
                            SovereignAnimState.onCast(msg.entityId(), clip, 26);
                        }
                    }
                }));
        // Highlighted blocks and entities
        reg.playToClient(S2C_EspPacket.TYPE, S2C_EspPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        EspOverlay.accept(msg.group(), msg.durationTicks(),
                                msg.blockPositions(), msg.blockColors(),
                                msg.entityIds(), msg.entityColors())));
        // This path has no prefix routing or elite checks; every id goes straight to the generic
        // animation and effect engine.
        reg.playToClient(S2C_PnAbilityAnimPacket.TYPE, S2C_PnAbilityAnimPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    ClientAnimState.start(msg.entityId(), msg.animationId());
                    FxEngine.spawn(msg.entityId(), msg.animationId(), msg.targetIds());
                }));
        // Tree progress for one owned Pokémon
        reg.playToClient(S2C_PokemonTreeSyncPacket.TYPE, S2C_PokemonTreeSyncPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        PokemonTreeClientCache.accept(msg.pokemonUuid(), msg.json())));
        reg.playToClient(S2C_StoryToastPacket.TYPE, S2C_StoryToastPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        // Speakers handled by the quest-complete toast get it; the rest get a story toast
                        Minecraft.getInstance().getToasts().addToast(
                                QuestCompleteToast.handles(msg.speaker())
                                        ? new QuestCompleteToast(msg.speaker(), msg.line())
                                        : new StoryToast(msg.speaker(), msg.line(), msg.color()))));
        // OldWomanScreen.handle gets the first look at the JSON; only when it returns false does a
        // new QuestBoardScreen replace whatever screen is open.
        reg.playToClient(S2C_QuestBoardPacket.TYPE, S2C_QuestBoardPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    // The old woman screen may take the board; otherwise open the quest board screen
                    if (OldWomanScreen.handle(msg.json())) return;
                    Minecraft.getInstance().setScreen(new QuestBoardScreen(msg.json()));
                }));
        // BigNoticeScreen decides how the notice is shown; the handler just forwards the JSON.
        reg.playToClient(S2C_BigNoticePacket.TYPE, S2C_BigNoticePacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> BigNoticeScreen.show(msg.json())));
        // Story flags
        reg.playToClient(S2C_StorySyncPacket.TYPE, S2C_StorySyncPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        StoryClientState.accept(msg.trueName(), msg.felled(), msg.started())));
        // Lobby handling lives in its own method because it combines a cache update with screen
        // decisions.
        reg.playToClient(S2C_ArenaLobbyPacket.TYPE, S2C_ArenaLobbyPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> handleArenaLobby(msg)));
        reg.playToClient(S2C_IncursionLobbyPacket.TYPE, S2C_IncursionLobbyPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> handleIncursionLobby(msg)));
        // Floating damage number
        reg.playToClient(S2C_HitmarkerPacket.TYPE, S2C_HitmarkerPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        DamageNumbers.spawn(msg.entityId(), msg.amount(), msg.effectiveness())));
        // The party ball state is keyed by entity id, so one packet updates one entity's balls,
        // backpack and visibility.
        reg.playToClient(S2C_PartyBallsPacket.TYPE, S2C_PartyBallsPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        PartyBallState.accept(msg.entityId(), msg.balls(), msg.backpack(), msg.shown())));
        // Mob type and level feed AmbientAuras, which the animation handler above also reads for
        // eliteTier.
        reg.playToClient(S2C_MobTypePacket.TYPE, S2C_MobTypePacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        AmbientAuras.accept(msg.entityId(), msg.typeId(), msg.level())));
        // Glow visibility goes to the same AmbientAuras store as the type data but through its own
        // entry point.
        reg.playToClient(S2C_TypeGlowPacket.TYPE, S2C_TypeGlowPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        AmbientAuras.acceptGlow(msg.entityId(), msg.shown())));
        // Stack counts are replaced per entity from each packet.
        reg.playToClient(S2C_StackSyncPacket.TYPE, S2C_StackSyncPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        StackTrackers.accept(msg.entityId(), msg.stacks())));
        // Positional world effect
        reg.playToClient(S2C_WorldFxPacket.TYPE, S2C_WorldFxPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    // The same coordinates and key go both to the positional effect store and to
                    // the quake hook in FxEngine.
                    PositionalFx.accept(msg.x(), msg.y(), msg.z(), msg.key(), msg.duration());
                    FxEngine.onWorldQuake(msg.x(), msg.y(), msg.z(), msg.key());
                }));
        // A move missed
        reg.playToClient(S2C_MoveMissPacket.TYPE, S2C_MoveMissPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    MoveMisses.accept(
                            msg.attackerId(), msg.targetId(), msg.x(), msg.y(), msg.z(),
                            msg.fx(), msg.dodge());
                }));
        // Ability cooldown for one slot: end tick and total length
        reg.playToClient(S2C_AbilityFeedbackPacket.TYPE, S2C_AbilityFeedbackPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    // Slots outside the cooldown array and packets that arrive with no level
                    // loaded are dropped, e.g. slot -1 or a slot equal to the array length.
                    if (msg.slot() >= 0 && msg.slot() < CombatClientState.slotCooldownEnd.length
                            && Minecraft.getInstance().level != null) {
                        // Cooldowns are stored as absolute game-time ticks, so they keep counting
                        // down without any further packets.
                        long now = Minecraft.getInstance().level.getGameTime();
                        // Example: at game time 1000 with a 60-tick cooldown, the end becomes
                        // 1060.
                        CombatClientState.slotCooldownEnd[msg.slot()] = now + msg.cooldownTicks();
                        // The total is kept next to the end tick so remaining time can be shown as
                        // a fraction, e.g. 30 ticks left of 60 is half.
                        CombatClientState.slotCooldownTotal[msg.slot()] = msg.cooldownTicks();
                    }
                }));
        reg.playToClient(S2C_WarbandPacket.TYPE, S2C_WarbandPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> WarbandState.accept(msg.mates(), msg.hidden())));
        // The optional warband and support packets feed WarbandPositions, WarbandState and
        // SupportStreamFx separately from the required warband packet above.
        reg.optional().playToClient(S2C_WarbandPositionsPacket.TYPE, S2C_WarbandPositionsPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> WarbandPositions.accept(msg.mates())));
        reg.optional().playToClient(S2C_SupportLinkPacket.TYPE, S2C_SupportLinkPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        WarbandState.link(msg.mate(), msg.pet(), msg.canLink(), msg.supporters())));
        reg.optional().playToClient(S2C_SupportStreamPacket.TYPE, S2C_SupportStreamPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> SupportStreamFx.accept(msg)));
        reg.optional().playToClient(S2C_PrestigeTagPacket.TYPE, S2C_PrestigeTagPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                        AmbientAuras.acceptPrestige(msg.entityId(), msg.prestige(), msg.secondType())));
        reg.optional().playToClient(S2C_ChallengeTogglesPacket.TYPE, S2C_ChallengeTogglesPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> ChallengePanel.accept(msg)));
    }

    /**
     * Arena lobby UI flow: {@link ArenaSelectScreen} when solo, {@link ArenaTeamScreen} when in a team.
     * The packet's {@code openUi} flag opens the matching screen; otherwise an open arena screen is
     * swapped when team membership changes, and the team screen closes once the lobby is running.
     */
    private static void handleArenaLobby(S2C_ArenaLobbyPacket msg) {
        // The cache is updated before any screen logic, so screens created below read the new
        // lobby.
        ArenaLobbyCache.accept(msg.json());
        Minecraft mc = Minecraft.getInstance();
        // Team membership comes from the cache after accept, not from the packet itself.
        boolean inTeam = ArenaLobbyCache.lobby.inTeam;
        // When openUi is set, a matching screen always opens and the swap and close rules below
        // are skipped.
        if (msg.openUi()) {
            mc.setScreen(inTeam ? new ArenaTeamScreen() : new ArenaSelectScreen());
            return;
        }
        // Swaps happen only while an arena screen is already open; with any other screen or none,
        // nothing changes.
        if (mc.screen instanceof ArenaSelectScreen && inTeam) {
            mc.setScreen(new ArenaTeamScreen());
        } else if (mc.screen instanceof ArenaTeamScreen && !inTeam) {
            mc.setScreen(new ArenaSelectScreen());
        } else if (mc.screen instanceof ArenaTeamScreen && "RUNNING".equals(ArenaLobbyCache.lobby.state)) {
            // the match is running: close the lobby screen
            mc.setScreen(null);
        }
    }

    /** Incursion lobby UI flow: {@code openUi} opens {@link IncursionScreen} for team members; an open
        incursion screen closes when the player leaves the team or the lobby is launching. */
    private static void handleIncursionLobby(S2C_IncursionLobbyPacket msg) {
        // As with the arena, the cache is refreshed first so IncursionScreen reads current data.
        IncursionLobbyCache.accept(msg.json());
        Minecraft mc = Minecraft.getInstance();
        boolean inTeam = IncursionLobbyCache.lobby.inTeam;
        // The state string is compared with equals against a literal, so a null state simply does
        // not match.
        String state = IncursionLobbyCache.lobby.state;
        if (msg.openUi()) {
            // A player not in a team gets no screen even with openUi set, and the return skips the
            // close check.
            if (inTeam) mc.setScreen(new IncursionScreen());
            return;
        }
        // Only an open IncursionScreen is closed; other screens are left alone, whatever the lobby
        // state.
        if (mc.screen instanceof IncursionScreen && (!inTeam || "LAUNCHING".equals(state))) {
            mc.setScreen(null);
        }
    }
}
