package com.telvivel.mod.emote;

import com.telvivel.mod.emote.net.C2S_EmoteInputPacket;
import com.telvivel.mod.emote.net.EmoteClientNetwork;
import com.telvivel.mod.emote.net.S2C_EmoteMarkPacket;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Client input for emotes, in one place: the wheel key, the RPS pick window,
 * right-click to join or tag another player, arm-wrestle mashing on the use key,
 * and dropping the local emote when an unrelated screen opens.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class EmoteInput {

    /** Set while we cancel the local emote for an opening screen, so closePick()
     *  doesn't close the screen being opened. */
    private static boolean opening;

    private EmoteInput() {}

    // ---- wheel key --------------------------------------------------------------
    /** Opens the wheel on each click of its key when no screen is open. */
    static void tickKeys(net.minecraft.client.Minecraft mc) {
        if (EmoteKeybinds.WHEEL == null) return;
        while (EmoteKeybinds.WHEEL.consumeClick()) {
            if (mc.screen == null && mc.player != null
                    && EmoteClientNetwork.available() && EmoteDefsClient.loaded()) {
                mc.setScreen(new com.telvivel.mod.emote.ui.EmoteWheelScreen());
            }
        }
    }

    /** Opens the RPS pick screen for our own entry once the play phase starts;
     *  the window closes 4 ticks before the reveal. */
    static void tickEntry(EmotePlayback.Entry e, EmoteClip.Emote def, double now) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || e.entityId != mc.player.getId()) return;
        var s = e.session;
        EmoteClip.Minigame game = def.minigame();

        if (game != null && "rps".equals(game.type()) && !e.rpsOpened) {
            // The picker opens only in phase 2 before any outcome, and only after the play start.
            if (s.phase != S2C_EmoteSessionPacket.PHASE_PLAYING || s.outcomeTime >= 0 || now < s.playStart) return;
            // For example, playStart 100 and revealAt 40 close the window at tick 136.
            double closes = s.playStart + game.revealAt() - 4.0;
            if (now >= closes) return; // the window was already missed
            // The flag is set even when a screen blocks the picker, so it is never retried for
            // this entry.
            e.rpsOpened = true;
            // Never stomp an unrelated screen (inventory, another menu).
            if (mc.screen == null || mc.screen instanceof net.minecraft.client.gui.screens.ChatScreen
                    || mc.screen instanceof com.telvivel.mod.emote.ui.EmoteWheelScreen
                    || mc.screen instanceof com.telvivel.mod.emote.ui.EmoteMenuScreen) {
                mc.setScreen(new com.telvivel.mod.emote.ui.RpsPickScreen(s.id, s.playStart, closes));
            }
        }
    }

    // ---- cleanup ----------------------------------------------------------------
    /** Outcome applied: the RPS window is over, close our picker. */
    static void onOutcome(EmoteSessionsClient.Session s) {
        closePick();
    }

    /** The local emote ended: close our picker. */
    static void onLocalEnd() {
        closePick();
    }

    private static void closePick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // closePick runs while cancelLocal is inside the screen-opening hook. Without the guard,
        // an open picker would be closed at the same moment another screen is replacing it.
        if (!opening && mc.screen instanceof com.telvivel.mod.emote.ui.RpsPickScreen) mc.setScreen(null);
    }

    /** Resets the mash clock and closes our picker. */
    static void clear() {
        // -100 is far enough in the past that the first mash after a reset is never throttled.
        lastMash = -100;
        closePick();
    }

    // ---- screens ----------------------------------------------------------------
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        net.minecraft.client.gui.screens.Screen next = event.getNewScreen();
        if (next == null || EmotePlayback.local() == null) return;
        // Chat, the wheel, the emote menu and the RPS picker keep the emote;
        // any other screen drops it.
        if (next instanceof net.minecraft.client.gui.screens.ChatScreen
                || next instanceof com.telvivel.mod.emote.ui.EmoteWheelScreen
                || next instanceof com.telvivel.mod.emote.ui.EmoteMenuScreen
                || next instanceof com.telvivel.mod.emote.ui.RpsPickScreen) return;
        opening = true;
        // The finally block resets the flag even if the cancel throws, so later closes still work.
        try { EmotePlayback.cancelLocal(com.telvivel.mod.emote.EmoteClient.now(), 4); } finally { opening = false; }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!event.getLevel().isClientSide()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Sneak-click keeps the ordinary interaction.
        if (event.getEntity() != mc.player || mc.player.isShiftKeyDown()) return;
        if (!(event.getTarget() instanceof AbstractClientPlayer target)) return;
        // A click on a joinable session, or a tag while we're the mark, is ours:
        // consume it so the ordinary interaction doesn't run.
        if (!joinable(target.getId()) && !tagTarget(target)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** We're the mark, the target isn't in a live session, and we aren't emoting. */
    private static boolean tagTarget(AbstractClientPlayer target) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return com.telvivel.mod.emote.EmoteSessionsClient.mark(mc.player.getId()) == S2C_EmoteMarkPacket.MARK_TAG
            && com.telvivel.mod.emote.EmoteSessionsClient.liveSessionOf(target.getId()) == null
            && EmotePlayback.local() == null;
    }

    /** True when this entity has a live session that can be joined: its owner
     *  during windup, or any participant of a conga in its loop phase. */
    public static boolean joinable(int entityId) {
        var s = com.telvivel.mod.emote.EmoteSessionsClient.liveSessionOf(entityId);
        if (s == null || !s.canJoin) return false;
        int idx = s.indexOf(entityId);
        // Index 0 is the owner, and during phase 0 only the owner's slot is open.
        if (s.phase == S2C_EmoteSessionPacket.PHASE_WAITING && idx == 0) return true; // owner slot open (windup only)
        EmoteClip.Emote def = s.def();
        return def != null && "conga".equals(def.mechanic())
            && s.phase == S2C_EmoteSessionPacket.PHASE_PLAYING; // conga open (loop phase)
    }

    // ---- arm wrestle mashing on the vanilla use key -------------------------------
    /** At most one mash per MASH_GAP ticks client-side. */
    private static final int MASH_GAP = 2;
    private static double lastMash = -100;

    /** The arm-wrestle session our input can mash right now, or −1. Pure read. */
    public static int mashSession(double now) {
        var e = EmotePlayback.local();
        if (e == null) return -1;
        var s = e.session;
        EmoteClip.Emote def = s.def();
        if (def == null || def.minigame() == null) return -1;
        if (!"arm_wrestle".equals(def.minigame().type())) return -1;
        if (s.phase != S2C_EmoteSessionPacket.PHASE_PLAYING || s.outcomeTime >= 0) return -1;             // fight window only
        if (now < s.playStart || now >= s.playStart + def.minigame().mashTicks()) return -1;
        return s.id;
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        double now = com.telvivel.mod.emote.EmoteClient.now();
        int session = mashSession(now);
        if (session < 0) return;
        // The use event is cancelled even when the mash is throttled, so a fast click never falls
        // through to an item use.
        event.setCanceled(true);
        event.setSwingHand(false); // a mash, not a use — no swing anim

        // With MASH_GAP 2, clicks at 10, 11 and 12 send mashes at 10 and 12 only.
        if (now - lastMash < MASH_GAP) return;
        lastMash = now;
        EmoteClient.input(session, C2S_EmoteInputPacket.MASH, 0);
    }

}
