/*
 * Routes emote packets from the server into the client-side state holders and sends emote requests
 * and inputs back. Each client tick advances the emote clock and then drives playback, sessions,
 * motion, partner gestures, sounds and prompts in a fixed order with one shared time value.
 * syncLevel, called from the tick and from session and mark packets, notices when the client level
 * object changes, clears the emote subsystems when a previous level is replaced, and snaps the
 * clock to the new level's game time. Logging out also clears definitions and state.
 */
package com.telvivel.mod.emote;

import com.telvivel.mod.emote.net.C2S_EmoteInputPacket;
import com.telvivel.mod.emote.net.C2S_EmoteRequestPacket;
import com.telvivel.mod.emote.net.EmoteClientNetwork;
import com.telvivel.mod.emote.net.S2C_EmoteDefsPacket;
import com.telvivel.mod.emote.net.S2C_EmoteEventPacket;
import com.telvivel.mod.emote.net.S2C_EmoteMarkPacket;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;
import com.telvivel.mod.emote.net.S2C_EmoteStatePacket;
import com.telvivel.mod.emote.partner.EmotePartnerGestures;
import com.telvivel.mod.emote.ui.EmoteMenuScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/** Client-side emote session and menu controller. */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class EmoteClient {

    /**
     * Callbacks handed to EmoteDefsClient.accept, each answering whether the matching client
     * component knows an id.
     */
    private static final EmoteDefsClient.Known KNOWN = new EmoteDefsClient.Known() {
        @Override public boolean cue(String id) { return EmoteFx.known(id); }
        @Override public boolean prop(String id) { return EmotePropLayer.known(id); }
        @Override public boolean sound(String id) { return EmoteSounds.known(id); }
        @Override public boolean gesture(String id) { return EmotePartnerGestures.known(id); }
        @Override public boolean anchor(String id) { return EmoteAnchors.known(id); }
    };

    /** Level we last saw, so a join or re-join snaps the clock and drops stale sessions. */
    private static ClientLevel lastLevel;

    private EmoteClient() {}

    /** Current emote time; 0 while there is no level. */
    public static double now() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : EmoteClock.now();
    }

    public static void onDefs(S2C_EmoteDefsPacket msg) {
        EmoteDefsClient.accept(msg, KNOWN);
    }

    public static void onState(S2C_EmoteStatePacket msg) {
        EmoteStateClient.accept(msg);
        // Flag 2 asks to open the menu.
        if ((msg.flags() & S2C_EmoteStatePacket.FLAG_OPEN_MENU) != 0) {
            // An open menu is refreshed rather than replaced; a new one opens only when a player
            // exists. Without the flag, an already-open menu still refreshes.
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen instanceof EmoteMenuScreen menu) menu.refresh();
            else if (mc.player != null) mc.setScreen(new EmoteMenuScreen());
        } else if (Minecraft.getInstance().screen instanceof EmoteMenuScreen menu) {
            menu.refresh();
        }
    }

    public static void onSession(S2C_EmoteSessionPacket msg) {
        // Syncing first means a session arriving just after a join is not wiped by the reset the
        // next tick would otherwise trigger, and now() reads a clock snapped to the new level.
        syncLevel();
        EmoteSessionsClient.accept(msg, now());
    }

    public static void onEvent(S2C_EmoteEventPacket msg) {
        EmoteSessionsClient.accept(msg, now());
    }

    public static void onMark(S2C_EmoteMarkPacket msg) {
        syncLevel();
        EmoteSessionsClient.accept(msg);
    }

    public static void request(int action, String emoteId, int arg) {
        // A null id is sent as an empty string.
        EmoteClientNetwork.send(new C2S_EmoteRequestPacket(action, emoteId == null ? "" : emoteId, arg));
    }

    public static void input(int sessionId, int kind, int value) {
        EmoteClientNetwork.send(new C2S_EmoteInputPacket(sessionId, kind, value));
    }

    /** Asks the server to start an emote when local motion allows it. */
    public static void start(String emoteId) {
        // Null or empty ids are dropped without contacting the server.
        if (emoteId == null || emoteId.isEmpty()) return;
        if (!EmoteMotion.mayStartLocally()) return;
        request(C2S_EmoteRequestPacket.START, emoteId, 0);
    }

    public static void stop() {
        EmotePlayback.cancelLocal(now(), 1);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the null checks so leaving a level is still detected and triggers a reset.
        syncLevel();
        if (mc.level == null || mc.player == null) return;
        // Keys tick even while paused.
        EmoteInput.tickKeys(mc);
        // After key handling: while paused the clock stops and no playback advances.
        if (mc.isPaused()) return;
        // The clock advances before now() is read, so every subsystem below sees the same updated
        // time.
        EmoteClock.tick();
        double now = now();
        // A dying local player's emote is ended before playback ticks.
        if (mc.player.isDeadOrDying()) EmotePlayback.endLocalNow(now);
        EmotePlayback.tick(now);
        EmoteSessionsClient.tick(now);
        EmoteMotion.tick(mc, now);
        EmotePartnerGestures.tick(now);
        EmoteSounds.tick(mc, now);
        EmotePrompts.tick(mc, now);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Definitions and state are cleared only here, not on level changes. Nulling lastLevel
        // makes the next level snap the clock without another reset.
        reset();
        EmoteDefsClient.clear();
        EmoteStateClient.clear();
        lastLevel = null;
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // Ends the entry held under the old player's id, then gives back the camera.
        EmotePlayback.Entry old =
                EmotePlayback.get(event.getOldPlayer().getId());
        if (old != null) EmotePlayback.endLocalById(old, now());
        EmoteCamera.release();
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Only client-level leaves of other players matter here.
        if (!event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof AbstractClientPlayer p)) return;
        // The local player's sessions are kept.
        Minecraft mc = Minecraft.getInstance();
        if (p == mc.player) return;
        EmoteSessionsClient.forgetEntity(p.getId());
    }

    /** Detect a join or re-join and reconcile the reference clock. */
    private static void syncLevel() {
        ClientLevel level = Minecraft.getInstance().level;
        // Compared by identity, so only a different level object counts as a change.
        if (level == lastLevel) return;
        // Reset runs only when a previous level is replaced; the first level after logout just
        // snaps the clock.
        if (lastLevel != null) reset();
        lastLevel = level;
        if (level != null) EmoteClock.sync(level.getGameTime(), true);
    }

    private static void reset() {
        // Also clears body overlay requests so no effect carries into the new level.
        EmotePlayback.clear();
        EmoteSessionsClient.clear();
        EmoteFx.clearAll();
        EmotePartnerGestures.clear();
        EmoteInput.clear();
        EmoteBodyLayer.clear();
        EmotePrompts.clear();
    }
}
