/*
 * Adds a 22-pixel square button beside the vanilla inventory screen through two client event
 * handlers. onRender draws the button after the screen renders and shows a tooltip while the mouse
 * is over it. onClick catches left clicks inside the same square, plays the UI click sound, sends
 * the "relics" command and cancels the event. Both handlers take their square from bounds, so the
 * drawn button and the clickable area stay aligned.
 */
package com.telvivel.mod.client;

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
 * Draws a button to the right of the vanilla inventory screen that runs /relics
 * when clicked.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class RelicLoadoutButton {
    /**
     * Size of the vanilla inventory panel, used to find its centered top-left corner.
     */
    private static final int GUI_WIDTH = 176;
    private static final int GUI_HEIGHT = 166;
    /** InventoryScreen draws 77px to the right when the recipe book is open. */
    private static final int RECIPE_BOOK_SHIFT = 77;
    /**
     * Side length of the square button; GAP is the space between the panel's right edge and the
     * button.
     */
    private static final int SIZE = 22;
    private static final int GAP = 6;
    /** Vertical shift of the button from y 72 inside the inventory panel. */
    private static final int ROW_OFFSET = -28;

    private static final List<Component> TOOLTIP = List.of(
        Component.literal("§5✦ §dRelic Loadout §5✦"),
        Component.literal("§7Equip Shards, Relics & Ancestral"),
        Component.literal("§7Relics to empower your whole team."),
        Component.literal(" "),
        Component.literal("§eClick to open."));

    private RelicLoadoutButton() {
    }

    /** Shared geometry for draw + hit-test, in absolute screen space. */
    private static int[] bounds(InventoryScreen screen) {
        // Example: on a 480x270 scaled screen with the recipe book closed, left is 152 and top is
        // 52. The button then lands at x 334 (152 + 176 + 6) and y 96 (52 + 72 - 28).
        int left = (screen.width - GUI_WIDTH) / 2;
        if (screen.getRecipeBookComponent().isVisible()) {
            left += RECIPE_BOOK_SHIFT;
        }
        int top = (screen.height - GUI_HEIGHT) / 2;
        int x = left + GUI_WIDTH + GAP;
        int y = top + 72 + ROW_OFFSET;
        // Returned as {x, y, width, height}.
        return new int[]{x, y, SIZE, SIZE};
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) {
            return;
        }
        int[] b = bounds(screen);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        int mx = event.getMouseX(), my = event.getMouseY();
        // The right and bottom edges are exclusive, the same test onClick uses, so hover and click
        // agree on the border pixels.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;

        GuiGraphics g = event.getGuiGraphics();
        // Drop shadow, border, then face.
        g.fill(x + 1, y + 1, x + w + 2, y + h + 2, 0x80000000); // shadow
        g.fill(x, y, x + w, y + h, hover ? 0xFFFFE58A : 0xFFD4A017); // border
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hover ? 0xFF3B3524 : 0xFF241F16); // face
        Font font = Minecraft.getInstance().font;
        // Centers a 9-pixel-high glyph vertically, nudged down one pixel; for h 22 the text starts
        // at y + 7.
        g.drawCenteredString(font, "⚜", x + w / 2, y + (h - 9) / 2 + 1, hover ? 0xFFFFF0A0 : 0xFFF6D860);
        if (hover) {
            // Drawn last so the tooltip covers the button and the screen beneath.
            g.renderComponentTooltip(font, TOOLTIP, mx, my);
        }
    }

    @SubscribeEvent
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) {
            return;
        }
        // Only the primary button (0) acts; other buttons pass through to the screen untouched.
        if (event.getButton() != 0) {
            return;
        }
        int[] b = bounds(screen);
        double mx = event.getMouseX(), my = event.getMouseY();
        // The same exclusive-edge hit test as in onRender, using the shared bounds.
        if (mx < b[0] || mx >= b[0] + b[2] || my < b[1] || my >= b[1] + b[3]) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        // The command goes out only when a player and connection exist. The sound and the cancel
        // still happen either way.
        if (mc.player != null && mc.player.connection != null) {
            mc.player.connection.sendCommand("relics");
        }
        // Canceling the Pre event keeps the inventory screen from handling this click as well.
        event.setCanceled(true);
    }
}
