/*
 * Draws the wrestling tug-of-war bar on the HUD after the rest of the GUI each frame, but only
 * while EmoteInput reports a mash session at the current time and EmoteSessionsClient still holds
 * it. The bar is split into a starter-coloured left half and a joiner-coloured right half. A white
 * marker shows the session's bar value, and a prompt names whatever key is bound to use.
 */
package com.telvivel.mod.emote.ui;

import com.telvivel.mod.emote.EmoteClient;
import com.telvivel.mod.emote.EmoteInput;
import com.telvivel.mod.emote.EmoteSessionsClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Wrestle mash bar. Only renders while a mash session is live for the local player.
 * {@code RenderGuiEvent.Post} (NeoForge).
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class WrestleHud {
    private WrestleHud() {}

    private static final int STARTER = 0xFF4FC3FF;
    private static final int JOINER = 0xFFFF6B6B;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a loaded level or while the GUI is hidden.
        if (mc.level == null || mc.options.hideGui) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The partial tick is added so the time passed to mashSession and s.bar changes smoothly
        // between ticks.
        double now = EmoteClient.now() + partialTick;

        int sessionId = EmoteInput.mashSession(now);
        // A negative id means there is no mash session at this time.
        if (sessionId < 0) return;
        EmoteSessionsClient.Session s = EmoteSessionsClient.get(sessionId);
        if (s == null) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        EmoteLayouts.Wrestle layout = EmoteLayouts.wrestle(w, h);
        EmoteLayouts.Rect bar = layout.bar();
        int barX = bar.x();
        int barY = bar.y();
        int barW = bar.w();
        int barH = bar.h();
        int mid = barX + barW / 2;

        // Frame + half fills.
        g.fill(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xC0000000);
        g.fill(barX, barY, mid, barY + barH, STARTER);
        g.fill(mid, barY, barX + barW, barY + barH, JOINER);

        // Value marker.
        double value = s.bar(now);
        // A value of 0 sits at the midpoint, positive values move the marker left toward the
        // starter half, and negative values move it right; with barW 200 and value 0.5, the marker
        // lands 50 pixels left of mid.
        int marker = (int) Math.round(mid - value * (barW / 2.0));
        // The marker is three pixels wide and sticks out three pixels above and below the bar.
        g.fill(marker - 1, barY - 3, marker + 2, barY + barH + 3, 0xFFFFFFFF);

        // Prompt naming the bound use key.
        Component use = mc.options.keyUse.getTranslatedKeyMessage();
        Component text = Component.literal("Mash ").append(use).append("!");
        g.drawCenteredString(mc.font, text, w / 2, layout.text().y(), 0xFFFFFFFF);
    }
}
