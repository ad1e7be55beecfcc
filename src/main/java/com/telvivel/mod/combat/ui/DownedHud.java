/*
 * Shows a full-screen overlay while the local player is downed and turns a long press of the
 * give-up key into a single give-up request to the server. Animation updates reach the overlay
 * through accept, which parses the revive percentage and type and pushes an expiry deadline
 * forward in game ticks. The tick handler counts how long the give-up key is held and sends the
 * request. The render layer draws the overlay and also switches it off once updates stop arriving.
 * All of these share the static fields below, so the overlay state is client-wide.
 */
package com.telvivel.mod.combat.ui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.mod.combat.CombatKeybinds;
import com.telvivel.mod.network.C2S_ArenaActionPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Overlay shown while the local player is downed in the arena.
 *
 * <p>Driven by animation ids of the form {@code arena.downed<pct>#<type>}; {@code arena.downoff}
 * hides it. Holding the give-up key long enough asks the server to give up.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class DownedHud {

    /** How long the overlay stays up without a fresh update. */
    private static final int PULSE_TTL_TICKS = 40;
    /** Ticks the give-up key must be held before the request is sent. */
    private static final int GIVE_UP_HOLD_TICKS = 60; // 3s

    /**
     * Set by accept and cleared by a "downoff" id, by clear, or by render once the deadline
     * passes; the tick handler resets the hold counter whenever this is false.
     */
    private static boolean active;
    /**
     * Absolute game tick after which render treats the overlay as stale; every accepted "downed"
     * update moves it PULSE_TTL_TICKS past the current game time.
     */
    private static long expiresAtTick;
    private static float progress;      // 0..1, the reviver's bar
    private static String type = "";
    /**
     * Counts consecutive client ticks with the give-up key held; render also reads it to show the
     * countdown.
     */
    private static int giveUpHold;
    /**
     * Latches after the request is sent so that holding the key past the threshold does not send
     * it again; it only resets when the key is released or the overlay goes inactive.
     */
    private static boolean giveUpSent;

    private DownedHud() {}

    public static void accept(int entityId, String animationId) {
        Minecraft mc = Minecraft.getInstance();
        // Ignores updates for any entity other than the local player, and any that arrive before a
        // player and level exist.
        if (mc.player == null || mc.level == null || entityId != mc.player.getId()) return;

        if (animationId.startsWith("arena.downoff")) {
            active = false;
            progress = 0f;
            return;
        }

        // arena.downed<pct>#<type>
        String body = animationId.substring("arena.downed".length());
        // For example, "arena.downed50#fire" gives body "50#fire", so pct is "50" and type is
        // "fire". Without a '#', the whole body is the percentage and the type is empty.
        int hash = body.indexOf('#');
        String pct = hash >= 0 ? body.substring(0, hash) : body;
        type = hash >= 0 ? body.substring(hash + 1) : "";
        try {
            // The percentage is scaled so that 99 counts as a full bar, and the result is capped
            // at 1. For example, 50 gives about 0.505, and 150 gives 1.0; text that is not a
            // number resets the bar to empty.
            progress = Math.min(1f, Integer.parseInt(pct) / 99f);
        } catch (NumberFormatException e) {
            progress = 0f;
        }
        active = true;
        expiresAtTick = mc.level.getGameTime() + PULSE_TTL_TICKS;
    }

    /**
     * Resets the give-up state as well as the bar. The type and the deadline are left as they are,
     * because accept rewrites both before the overlay is shown again.
     */
    public static void clear() {
        active = false;
        progress = 0f;
        giveUpHold = 0;
        giveUpSent = false;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) {
            giveUpHold = 0;
            giveUpSent = false;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // When the player or the key binding is missing, this returns without touching the hold
        // counter, so a hold already in progress keeps its count.
        if (mc.player == null || CombatKeybinds.GIVE_UP_KEY == null) return;

        if (CombatKeybinds.GIVE_UP_KEY.isDown()) {
            giveUpHold++;
            // Send once per hold.
            if (giveUpHold >= GIVE_UP_HOLD_TICKS && !giveUpSent) {
                giveUpSent = true;
                TelviVelNetwork.sendToServer(new C2S_ArenaActionPacket("GIVEUP", ""));
            }
        } else {
            giveUpHold = 0;
            giveUpSent = false;
        }
    }

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        // Registers render above every other GUI layer; render draws nothing unless the overlay is
        // active.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("telvivel", "downed_hud"),
                DownedHud::render);
    }

    private static void render(GuiGraphics g, DeltaTracker dt) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Expiry is checked only here, so an overlay that stops receiving updates disappears at
        // the first frame past the deadline.
        if (mc.level.getGameTime() > expiresAtTick) { active = false; return; }

        int w = g.guiWidth();
        int h = g.guiHeight();
        long now = System.currentTimeMillis();
        // Wall-clock time drives the pulse, so it keeps animating at the same rate whatever the
        // tick rate is. The value swings between 0 and 1.
        float pulse = 0.5f + 0.5f * Mth.sin(now / 480f);

        // Blood-tinted wash over the whole screen.
        g.fillGradient(0, 0, w, h / 3, 0x88300505, 0x22180202);
        g.fillGradient(0, h * 2 / 3, w, h, 0x22180202, 0x99300505);
        g.fill(0, 0, w, h, 0x30200404);

        Font font = mc.font;
        int accent = TypeColors.rgb(type);

        // Pulsing title at double scale.
        int titleY = h / 2 - 46;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(w / 2f, titleY, 0);
        pose.scale(2f, 2f, 1f);
        // Keeps red at full and moves green between 48 and 128 with the pulse, giving a
        // red-to-orange flicker.
        int titleColor = 0xFF0000 | ((int) (48 + 80 * pulse) << 8);
        g.drawCenteredString(font, "☠ YOU ARE DOWN ☠", 0, 0, titleColor);
        pose.popPose();

        // Revive progress bar, or hints while nobody is reviving.
        if (progress > 0.01f) {
            int barW = 200;
            int barX = (w - barW) / 2;
            int barY = titleY + 30;
            g.drawCenteredString(font,
                    "§f§lREVIVING §r§7— §e" + (int) (progress * 100) + "%",
                    w / 2, barY - 11, 0xFFFFFF);
            g.fill(barX - 2, barY - 2, barX + barW + 2, barY + 8, 0xC0000000);
            g.fill(barX, barY, barX + barW, barY + 6, 0x60401010);
            // The bar fill scales with progress; at 0.5 the 200-pixel bar is filled 100 pixels.
            int fill = (int) (barW * progress);
            g.fill(barX, barY, barX + fill, barY + 6,
                    0xFF000000 | TypeColors.brighten(accent, 0.25f + 0.35f * pulse));
            g.drawCenteredString(font,
                    "§7Hold the light — you are almost back.",
                    w / 2, barY + 14, 0xFFFFFF);
        } else {
            g.drawCenteredString(font,
                    "§7An ally standing in §fyour light§7 can revive you.",
                    w / 2, titleY + 26, 0xFFFFFF);
            g.drawCenteredString(font,
                    "§8Your ring marks where you fell — 8s alone, faster together.",
                    w / 2, titleY + 38, 0xFFFFFF);
        }

        // Give-up countdown while the key is held.
        String key = CombatKeybinds.GIVE_UP_KEY == null
                ? "G" : CombatKeybinds.GIVE_UP_KEY.getTranslatedKeyMessage().getString().toUpperCase();
        if (giveUpHold > 0) {
            // Turns the remaining hold ticks into whole seconds at 20 ticks per second, rounded up
            // and never below 1. For example, after 1 tick it shows 3, after 41 ticks it shows 1,
            // and at 60 ticks it still shows 1 instead of 0.
            int left = Math.max(1, (int) Math.ceil((GIVE_UP_HOLD_TICKS - giveUpHold) / 20.0));
            float urgency = 0.5f + 0.5f * Mth.sin(now / 120f);
            g.drawCenteredString(font,
                    "§c§lLETTING GO IN " + left + "s §r§7— release §f[" + key + "]§7 to hold on.",
                    w / 2, h - 58,
                    TypeColors.withAlpha(0xFF5544, (int) (170 + 85 * urgency)));
        }
        g.drawCenteredString(font,
                "§8Hold §7[" + key + "]§8 for 3s (or §7/giveup§8) to give up and respawn.",
                w / 2, h - 46, 0xFFFFFF);
        g.drawCenteredString(font,
                "§8Giving up sends you to §7spawn§8, unlinks you from the team, and pays §7only§8 the waves held so far.",
                w / 2, h - 36, 0xFFFFFF);
    }
}
