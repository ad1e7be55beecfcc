/*
 * Builds the client side of the mod in three stages driven by the loader. The constructor receives
 * the mod event bus, registers the entity types held by TelviVelEntities, and hooks mod-bus
 * listeners for attributes, renderers, GUI layers, keys, skies, model baking, creative tabs and
 * reload listeners. When client setup fires, onClientSetup adds the runtime listeners to the game
 * bus and plugs two static hooks, CasinoHooks.CLIENT and PastureView.OPENER. onRegisterRenderers
 * then maps each of those entity types to a renderer factory, relying on the entries registered in
 * the constructor.
 */
package com.telvivel.mod;

import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.pasture.PastureView;
import com.telvivel.mod.casino.CasinoClient;
import com.telvivel.mod.casino.PhotoStrips;
import com.telvivel.mod.city.GymSkyFigures;
import com.telvivel.mod.city.atlas.AtlasClient;
import com.telvivel.mod.city.atlas.AtlasRenderer;
import com.telvivel.mod.client.FarsightLeeway;
import com.telvivel.mod.client.TelviVelNameTags;
import com.telvivel.mod.client.ShaderKeys;
import com.telvivel.mod.client.title.PrimeTitleHook;
import com.telvivel.mod.combat.AttributeUncap;
import com.telvivel.mod.combat.CombatKeybinds;
import com.telvivel.mod.combat.PhantomEssenceStack;
import com.telvivel.mod.combat.WarbandPositions;
import com.telvivel.mod.combat.WarbandState;
import com.telvivel.mod.combat.boss.KingEyes;
import com.telvivel.mod.combat.boss.KingHeld;
import com.telvivel.mod.combat.boss.MonarchModel;
import com.telvivel.mod.combat.boss.PlayerFloor;
import com.telvivel.mod.combat.boss.geo.TelviVelEntities;
import com.telvivel.mod.combat.boss.geo.RipperRenderer;
import com.telvivel.mod.combat.boss.geo.SiegeRenderer;
import com.telvivel.mod.combat.boss.geo.SovereignEntityRenderer;
import com.telvivel.mod.combat.fx.AnomalySky;
import com.telvivel.mod.combat.fx.BossArenaSky;
import com.telvivel.mod.combat.fx.RipperBleedVignette;
import com.telvivel.mod.combat.fx.SpiritSky;
import com.telvivel.mod.combat.halloffame.HallStatueRenderer;
import com.telvivel.mod.combat.story.BigNoticeScreen;
import com.telvivel.mod.combat.story.StorytellerRenderer;
import com.telvivel.mod.combat.story.TownsfolkRenderer;
import com.telvivel.mod.combat.ui.PastureDrawScreen;
import com.telvivel.mod.combat.ui.PastureScreen;
import com.telvivel.mod.cutscene.AscensionCutscene;
import com.telvivel.mod.cutscene.DuelCutscene;
import com.telvivel.mod.cutscene.theater.TaleMusic;
import com.telvivel.mod.cutscene.theater.TheaterCast;
import com.telvivel.mod.cutscene.theater.TheaterKeys;
import com.telvivel.mod.cutscene.theater.WickTheater;
import com.telvivel.mod.expedition.ExpeditionHudClientListener;
import com.telvivel.mod.item.RarityLine;
import com.telvivel.mod.movefx.PrimeFxActions;
import com.telvivel.mod.party.PartyBallState;
import com.telvivel.mod.party.PartyBallsLayer;
import com.telvivel.mod.rig.GlobalPlans;
import com.telvivel.mod.rig.PokemonRig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * TelviVel — the client half of the Prime project: wires its entity renderers, sky effects,
 * cutscenes, GUI layers, keybinds and client event listeners.
 */
@Mod(TelviVel.MODID)
public final class TelviVel
{
    public static final String MODID = "telvivel";

    /**
     * The loader passes in this mod's own event bus; each addListener here takes the event type
     * from the listener's parameter, so the method reference alone decides which lifecycle event
     * it receives.
     */
    public TelviVel(IEventBus modBus)
    {
        // Vanilla attribute limits are widened first — see AttributeUncap.
        AttributeUncap.apply();

        // Entity types go onto the mod bus before the listeners that use them, because
        // onAttributes and onRegisterRenderers reach into TelviVelEntities and expect its entries
        // to exist when those events fire.
        TelviVelEntities.ENTITIES.register(modBus);
        modBus.addListener(TelviVelEntities::onAttributes);
        // Game-bus listeners are not added here but inside onClientSetup, so none of them runs
        // until client setup has fired.
        modBus.addListener(this::onClientSetup);
        modBus.addListener(PhantomEssenceStack::onModifyComponents);
        modBus.addListener(this::onRegisterRenderers);
        modBus.addListener(PrimeFxActions::onRegister);
        modBus.addListener(AscensionCutscene::onRegisterLayers);
        modBus.addListener(DuelCutscene::onRegisterLayers);
        modBus.addListener(PhotoStrips::onClientExtensions);
        modBus.addListener(TheaterKeys::onRegisterKeys);
        modBus.addListener(KingHeld::onRegisterLayers);
        modBus.addListener(RipperBleedVignette::onRegisterLayers);
        modBus.addListener(MonarchModel::onModifyBakingResult);
        modBus.addListener(PartyBallsLayer::onAddLayers);
        modBus.addListener(SpiritSky::onRegister);
        // See RemovedEnchantmentBooks.
        modBus.addListener(RemovedEnchantmentBooks::onBuildTabs);
        modBus.addListener(BossArenaSky::onRegister);
        modBus.addListener(AnomalySky::onRegister);
        modBus.addListener(GlobalPlans::onRegisterReloadListeners);
        modBus.addListener(PrimeTitleHook::onRegisterReloadListeners);
        modBus.addListener(TelviVelNameTags::onRegisterReloadListeners);
    }

    /**
     * Runs once at client setup and switches from the mod bus to NeoForge.EVENT_BUS, where the
     * per-tick, per-frame and logout listeners below are registered.
     */
    private void onClientSetup(FMLClientSetupEvent event)
    {
        NeoForge.EVENT_BUS.addListener(CombatKeybinds::onClientTick);
        NeoForge.EVENT_BUS.addListener(ShaderKeys::onClientTick);
        NeoForge.EVENT_BUS.addListener(BigNoticeScreen::onClientTick);
        NeoForge.EVENT_BUS.addListener(FarsightLeeway::onClientTick);
        NeoForge.EVENT_BUS.addListener(GymSkyFigures::onClientTick);
        NeoForge.EVENT_BUS.addListener(AtlasClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(AtlasClient::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(AtlasClient::onGuiLayer);
        NeoForge.EVENT_BUS.addListener(AtlasClient::onHand);
        NeoForge.EVENT_BUS.addListener(AtlasRenderer::onRenderLevel);
        // See RarityLine.
        NeoForge.EVENT_BUS.addListener(RarityLine::onTooltip);
        NeoForge.EVENT_BUS.addListener(AscensionCutscene::onClientTick);
        NeoForge.EVENT_BUS.addListener(AscensionCutscene::onGuiLayer);
        // a cutscene dies with its world — a dropped client ends its show.
        NeoForge.EVENT_BUS.addListener(AscensionCutscene::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(DuelCutscene::onClientTick);
        NeoForge.EVENT_BUS.addListener(DuelCutscene::onGuiLayer);
        NeoForge.EVENT_BUS.addListener(DuelCutscene::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(DuelCutscene::onComputeFov);
        NeoForge.EVENT_BUS.addListener(DuelCutscene::onRenderLiving);
        NeoForge.EVENT_BUS.addListener(WickTheater::onClientTick);
        // HIGHEST priority puts this listener ahead of default-priority listeners for the same
        // event, so the theater acts on each GUI render before they do; lowering it changes that
        // order.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, WickTheater::onGuiRender);
        NeoForge.EVENT_BUS.addListener(WickTheater::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(TaleMusic::onSelectMusic);
        NeoForge.EVENT_BUS.addListener(TaleMusic::onPlaySound);
        NeoForge.EVENT_BUS.addListener(WickTheater::onComputeFov);
        NeoForge.EVENT_BUS.addListener(WickTheater::onRenderStage);
        // The player-render listener is raised to HIGHEST for the same reason, running before
        // default-priority listeners of that event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, WickTheater::onRenderPlayer);
        NeoForge.EVENT_BUS.addListener(TheaterCast::onNameTag);
        NeoForge.EVENT_BUS.addListener(KingHeld::onMount);
        NeoForge.EVENT_BUS.addListener(KingEyes::onRenderPre);
        // MonarchModel listens both before and after rendering, on top of its baking-result
        // listener on the mod bus; the pre and post registrations belong together.
        NeoForge.EVENT_BUS.addListener(MonarchModel::onRenderPre);
        NeoForge.EVENT_BUS.addListener(MonarchModel::onRenderPost);
        NeoForge.EVENT_BUS.addListener(KingHeld::onClientTick);
        NeoForge.EVENT_BUS.addListener(RipperBleedVignette::onClientTick);
        NeoForge.EVENT_BUS.addListener(PlayerFloor::onClientTick);
        NeoForge.EVENT_BUS.addListener(PlayerFloor::onCameraAngles);
        NeoForge.EVENT_BUS.addListener(PokemonRig::onRenderFrame);
        NeoForge.EVENT_BUS.addListener(PlayerFloor::onRenderHand);
        NeoForge.EVENT_BUS.addListener(BossArenaSky::onRenderFog);
        NeoForge.EVENT_BUS.addListener(AnomalySky::onComputeFogColor);
        NeoForge.EVENT_BUS.addListener(AnomalySky::onRenderFog);
        // Per-world client state is cleared when the world goes away.
        NeoForge.EVENT_BUS.addListener(PartyBallState::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(PartyBallState::onEntityLeave);
        NeoForge.EVENT_BUS.addListener(WarbandState::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(WarbandPositions::onLoggingOut);
        // The expedition HUD is handed the game bus itself rather than a method reference, so the
        // listeners it adds are chosen inside that class.
        ExpeditionHudClientListener.registerLifecycle(NeoForge.EVENT_BUS);
        // A plain static assignment made during client setup; until this line runs,
        // CasinoHooks.CLIENT keeps whatever value it held before.
        CasinoHooks.CLIENT = CasinoClient.SCREENS;
        // A pasture view arrives server-authored: what's already open repaints, anything else opens.
        PastureView.OPENER = view -> {
            // The open screen is read on each call, so the branch follows whatever is showing when
            // the view arrives: PastureScreen is tested first, then PastureDrawScreen, and a new
            // PastureScreen is opened only when neither matches.
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen instanceof PastureScreen open) open.update(view);
            // The drawing screen keeps its canvas and repaints with the new view.
            else if (mc.screen instanceof PastureDrawScreen drawing) drawing.update(view);
            else mc.setScreen(new PastureScreen(view));
        };
    }

    /**
     * Binds each entity type to a renderer constructor; the game calls that factory later with a
     * renderer context, and get() resolves the type registered through TelviVelEntities.ENTITIES
     * in the constructor.
     */
    private void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event)
    {
        event.registerEntityRenderer(TelviVelEntities.SOVEREIGN.get(), SovereignEntityRenderer::new);
        event.registerEntityRenderer(TelviVelEntities.RIPPER.get(), RipperRenderer::new);
        event.registerEntityRenderer(TelviVelEntities.SIEGE.get(), SiegeRenderer::new);
        // SIEGE_SHOT gets NoopRenderer, which draws nothing, so the entity stays invisible while
        // still having a renderer registered.
        event.registerEntityRenderer(TelviVelEntities.SIEGE_SHOT.get(), NoopRenderer::new);
        event.registerEntityRenderer(TelviVelEntities.STORYTELLER.get(), StorytellerRenderer::new);
        event.registerEntityRenderer(TelviVelEntities.TOWNSFOLK.get(), TownsfolkRenderer::new);
        event.registerEntityRenderer(TelviVelEntities.HALL_STATUE.get(), HallStatueRenderer::new);
    }

}
