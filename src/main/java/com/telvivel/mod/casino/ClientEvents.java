package com.telvivel.mod.casino;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.util.TriState;

/** Client-side game-bus event handlers. */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {}

    /** Per-frame updates for each client feature. */
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        // Tipsy is updated first each frame, ahead of the seat camera, stance and game features.
        Tipsy.frame();
        SeatCamera.frame();
        StanceClient.frame();
        DartsClient.frame();
        PoolClient.frame();
        HoopsClient.frame();
        AlleyClient.frame();
        // Shuffleboard and bar updates share one line but still run in order, shuffleboard first.
        ShuffleClient.frame(); BarClient.frame();
        TableSlam.frame();
    }

    /** Lets the seat camera and the stance adjust the field of view. */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // The seat camera adjusts the field of view before the stance, so the stance sees the seat
        // camera's value.
        SeatCamera.fov(event);
        StanceClient.fov(event);
    }

    /** Lets the stance handle the player's view turn. */
    @SubscribeEvent
    public static void onTurn(CalculatePlayerTurnEvent event) {
        StanceClient.turn(event);
    }

    /** Runs last, so the bar pose sees the field of view everything else has settled on. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFovSettled(ViewportEvent.ComputeFov event) {
        // At LOWEST priority this runs after onFov and after any other handler at higher priority
        // on the same event.
        BarPose.fov(event);
    }

    /** Lets tipsiness and table slams adjust the camera angles. */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        // Tipsiness is applied before the table slam, so the slam adds to the already swayed
        // angles.
        Tipsy.view(event);
        TableSlam.view(event);
    }

    /** Hides every HUD layer except chat while seated, at the bar or in a stance. */
    @SubscribeEvent
    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        // Only the chat layer survives; every other layer, including hotbar and crosshair, is
        // cancelled while any of the three modes is on.
        if ((SeatCamera.on() || BarClient.atBar() || StanceClient.on()) && !event.getName().equals(VanillaGuiLayers.CHAT))
            event.setCanceled(true);
    }

    /** Draws each feature's HUD overlay. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        BarHud.draw(event.getGuiGraphics());
        DartsClient.draw(event.getGuiGraphics());
        HockeyClient.draw(event.getGuiGraphics());
        PoolClient.draw(event.getGuiGraphics());
        HoopsClient.draw(event.getGuiGraphics());
        AlleyClient.draw(event.getGuiGraphics());
        ShuffleClient.draw(event.getGuiGraphics());
        PhotoClient.draw(event.getGuiGraphics());
    }

    /** Lets the held game draw the first-person hand; hides it while seated or in another stance. */
    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        // Only one game may draw the hand; the held game's id picks it, and the chain stops at the
        // first match.
        if (StanceClient.ownEyes() && StanceClient.held().game().equals("dart_board"))
            DartsClient.hand(event);
        else if (StanceClient.ownEyes() && StanceClient.held().game().equals("arcade_hoops"))
            HoopsClient.hand(event);
        else if (StanceClient.ownEyes() && StanceClient.held().game().equals("alley_roller"))
            AlleyClient.hand(event);
        else if (SeatCamera.on() || StanceClient.on()) event.setCanceled(true);
        else BarPose.hand(event);
    }

    /** Turns riders toward their seat, and hides our own body when the stance or seat camera asks. */
    @SubscribeEvent
    public static void onPlayer(RenderPlayerEvent.Pre event) {
        // The table slam only turns a player toward a seat when FerrisRiders did not already face
        // them.
        if (!FerrisRiders.face(event.getEntity())) TableSlam.faceSeat(event.getEntity());
        // Hiding the body for the stance returns early, so the seat camera's own-arm drawing is
        // skipped.
        if (event.getEntity() == Minecraft.getInstance().player && StanceClient.hidesOwnBody()) {
            event.setCanceled(true); return;
        }
        if (event.getEntity() == Minecraft.getInstance().player && SeatCamera.hidesBody()) {
            // The body is cancelled but the table slam may still draw our own arm.
            event.setCanceled(true);
            TableSlam.ownArm(event);
        }
    }

    /** Runs at LOWEST, after other handlers, so each pose is applied to the model as it finally stands. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerPosed(RenderPlayerEvent.Pre event) {
        // Each pose is applied in this order; onPlayerDrawn only undoes the bar and telescope
        // poses.
        TelescopePose.before(event); BarPose.before(event); DartsPose.before(event);
        TablePose.before(event);
    }

    /** Undoes the bar and telescope poses once the player has been drawn. */
    @SubscribeEvent
    public static void onPlayerDrawn(RenderPlayerEvent.Post event) {
        // Runs after drawing to restore the model that BarPose.before and TelescopePose.before
        // changed.
        BarPose.after(event);
        TelescopePose.after(event);
    }

    /** Hides our own name tag in a stance or seated, and the tags of seated players when asked to. */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // BarPose sees the event before the stance or seat rules may turn the tag off.
        BarPose.beforeName(event);
        if (StanceClient.on() && event.getEntity() == Minecraft.getInstance().player)
            event.setCanRender(TriState.FALSE);
        // The rules below apply only while the seat camera is on.
        if (!SeatCamera.on()) return;
        boolean own = event.getEntity() == Minecraft.getInstance().player;
        // Players riding a seat display.
        boolean atSeat = event.getEntity() instanceof Player
                && event.getEntity().getVehicle() instanceof Display.BlockDisplay;
        // Other seated players' tags are hidden only when CasinoClient.namesSeats() says so.
        if (own || (atSeat && CasinoClient.namesSeats())) event.setCanRender(TriState.FALSE);
    }

    /** Lets tipsiness and the stance alter the movement input. */
    @SubscribeEvent
    public static void onMove(MovementInputUpdateEvent event) {
        // Tipsiness alters the input first, and the stance then sees the altered input.
        Tipsy.move(event);
        StanceClient.move(event);
    }

    /** Offers a use or attack key press to each game in turn, stopping once one cancels it. */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Each handler may cancel the event; once cancelled, later games are not offered it.
        DartsClient.onInteraction(event);
        if (event.isCanceled()) return;
        HockeyClient.onInteraction(event);
        if (event.isCanceled()) return;
        PoolClient.onInteraction(event);
        if (event.isCanceled()) return;
        HoopsClient.onInteraction(event);
        // Hoops and alley both see the event with no check between them, so both can act on one
        // press.
        AlleyClient.onInteraction(event);
        if (event.isCanceled()) return;
        ShuffleClient.onInteraction(event);
        if (event.isCanceled()) return;
        // Ferris rides and then the bar only get the press when no game claimed it.
        FerrisRiders.onUse(event);
        if (!event.isCanceled()) BarClient.onInteraction(event);
    }

    /** Ticks every client feature once per client tick. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // CasinoClient ticks first, ahead of every feature below it.
        CasinoClient.tick();
        BarClient.tick();
        Tipsy.tick(Minecraft.getInstance());
        TelescopePose.tick(Minecraft.getInstance());
        FerrisRiders.tick(Minecraft.getInstance());
        ClockChimes.tick(Minecraft.getInstance());
        DjClient.tick(Minecraft.getInstance());
        DartsClient.tick();
        HockeyClient.tick(Minecraft.getInstance());
        PoolClient.tick();
        HoopsClient.tick();
        AlleyClient.tick();
        // Shuffleboard and photo ticks share one line but still run in order.
        ShuffleClient.tick(); PhotoClient.tick(Minecraft.getInstance());
    }

    /** Lets the photo feature work on the finished frame. */
    @SubscribeEvent
    public static void onFrameDrawn(RenderFrameEvent.Post event) {
        PhotoClient.frame(Minecraft.getInstance());
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) { DjClient.onPlaySound(event); }

    /** Draws the ferris wheel glow, the disco show and the darts aim line after the weather stage. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only one stage is drawn; without this check every level stage would draw the effects
        // again.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.getInstance();
        // All three draw into the shared buffer source with the current pose matrix.
        FerrisGlow.render(mc.renderBuffers().bufferSource(), event.getPoseStack().last().pose(),
                event.getCamera(), mc.getTimer().getGameTimeDeltaPartialTick(true));
        DiscoShow.render(mc.renderBuffers().bufferSource(), event.getPoseStack().last().pose(),
                event.getCamera(), mc.getTimer().getGameTimeDeltaPartialTick(true));
        DartsPainter.renderAim(mc.renderBuffers().bufferSource(), event.getPoseStack().last().pose(),
                event.getCamera());
    }

    /** Clears client state when disconnecting. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Each listed client feature is reset on logout, so no state carries into the next server
        // or world.
        CasinoClient.reset(); StanceClient.reset(); ClockChimes.reset();
        DjClient.reset();
        DartsClient.reset();
        HockeyClient.reset();
        PoolClient.reset();
        HoopsClient.reset();
        AlleyClient.reset();
        ShuffleClient.reset();
        PhotoClient.reset();
        PhotoStrips.reset();
    }
}
