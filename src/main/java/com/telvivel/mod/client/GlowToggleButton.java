package com.telvivel.mod.client;

import com.telvivel.mod.combat.fx.AmbientAuras;
import com.telvivel.mod.network.C2S_GlowTogglePacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Glow on/off button on the player inventory screen, placed to the right of the inventory GUI.
 * It is highlighted gold while the glow is shown and dimmed while hidden; clicking it asks the
 * server to toggle the glow.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class GlowToggleButton {

    /** The vanilla inventory UI's fixed footprint (176x166), for anchoring next to it. */
    private static final int GUI_WIDTH = 176;
    private static final int GUI_HEIGHT = 166;
    /** How far the GUI centers shift right while the recipe book is open (vanilla constant). */
    private static final int RECIPE_BOOK_SHIFT = 77;

    private static final int SIZE = 22;
    private static final int GAP = 6;
    /** Extra vertical offset of the button below y = 72 inside the GUI. */
    private static final int ROW_OFFSET = 28;
    /** Button label, drawn at {@link #LABEL_SCALE}. */
    private static final String LABEL = "GLOW";
    private static final float LABEL_SCALE = 0.75F;

    private static final List<Component> TOOLTIP_ON = List.of(
            Component.literal("\u00a76\u2726 \u00a7eGLOW \u00a76\u2726"),
            Component.literal("\u00a77Your Trainer Type's glow on your"),
            Component.literal("\u00a77gear, seen by everyone around you."),
            Component.literal(" "),
            Component.literal("\u00a7aShowing \u00a77\u2014 click to hide it."));
    private static final List<Component> TOOLTIP_OFF = List.of(
            Component.literal("\u00a78\u2726 \u00a77GLOW \u00a78\u2726"),
            Component.literal("\u00a77Your Trainer Type's glow on your"),
            Component.literal("\u00a77gear, seen by everyone around you."),
            Component.literal(" "),
            Component.literal("\u00a7cHidden \u00a77\u2014 click to show it."));

    private GlowToggleButton() {}

    /** {@code {x, y, SIZE, SIZE}} for the button, computed from the screen's own placement. */
    private static int[] bounds(InventoryScreen screen) {
        // This mirrors how vanilla centres the inventory, so the button follows the GUI when the
        // window is resized.
        int left = (screen.width - GUI_WIDTH) / 2;
        // While the recipe book is open, the GUI moves right, and the button moves with it.
        if (screen.getRecipeBookComponent().isVisible()) left += RECIPE_BOOK_SHIFT;
        int top = (screen.height - GUI_HEIGHT) / 2;

        int x = left + GUI_WIDTH + GAP;
        // The button sits 100 px below the GUI's top edge and 6 px to the right of its right edge.
        int y = top + 72 + ROW_OFFSET;
        return new int[] { x, y, SIZE, SIZE };
    }

    /** Whether the local player's glow is shown; true when there is no player. */
    private static boolean shown() {
        Minecraft mc = Minecraft.getInstance();
        // With no player the button draws as "on". The real state is kept by AmbientAuras, keyed
        // by entity id.
        return mc.player == null || AmbientAuras.glowShown(mc.player.getId());
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        int[] b = bounds(screen);
        int x = b[0];
        int y = b[1];
        int w = b[2];
        int h = b[3];
        int mx = event.getMouseX();
        int my = event.getMouseY();
        // The hit test treats the right and bottom edges as exclusive, the same rule onClick uses,
        // so hover and click always agree.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        boolean on = shown();

        GuiGraphics g = event.getGuiGraphics();
        // The shadow extends 2 px past the right and bottom edges, then the frame is drawn over
        // it.
        g.fill(x + 1, y + 1, x + w + 2, y + h + 2, 0x80000000); // drop shadow
        // Gold border while showing, gray while hidden.
        int frame = on
                ? (hover ? 0xFFFFE58A : 0xFFD4A017)
                : (hover ? 0xFF9A9A9A : 0xFF5E5E5E);
        g.fill(x, y, x + w, y + h, frame);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hover ? 0xFF3B3524 : 0xFF241F16);

        Font font = Minecraft.getInstance().font;
        // Warm gold when showing, flat gray when hidden.
        int labelColor = on ? (hover ? 0xFFFFF0A0 : 0xFFF6D860) : 0xFF6E6E6E;

        // Draw the label scaled down, centred on the button.
        var pose = g.pose();
        pose.pushPose();
        // The origin is moved to the button centre before scaling, so the label shrinks around the
        // centre rather than drifting toward a corner.
        pose.translate(x + w / 2f, y + h / 2f, 0f);
        pose.scale(LABEL_SCALE, LABEL_SCALE, 1f);
        g.drawString(font, LABEL, -font.width(LABEL) / 2, -font.lineHeight / 2 + 1, labelColor, false);
        pose.popPose();

        if (hover) {
            g.renderComponentTooltip(font, on ? TOOLTIP_ON : TOOLTIP_OFF, mx, my);
        }
    }

    @SubscribeEvent
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        if (event.getButton() != 0) return; // left click only

        int[] b = bounds(screen);
        double mx = event.getMouseX();
        double my = event.getMouseY();
        // Clicks outside the button's bounds are ignored. The edge rule matches the hover test in
        // onRender.
        if (mx < b[0] || mx >= b[0] + b[2] || my < b[1] || my >= b[1] + b[3]) return;

        Minecraft mc = Minecraft.getInstance();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));

        // The client only sends a request. The displayed state changes once AmbientAuras reports a
        // new value.
        TelviVelNetwork.sendToServer(new C2S_GlowTogglePacket());
        event.setCanceled(true); // consume the click
    }
}
