package com.telvivel.mod.client;

import com.telvivel.mod.network.C2S_SashTogglePacket;
import com.telvivel.mod.network.TelviVelNetwork;
import com.telvivel.mod.party.PartyBallState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Adds a "wear your party balls" toggle to the player's inventory screen (both the plain view
 * and the recipe-book variant): a clickable button, styled to match the inventory, sitting just
 * to the right of the inventory panel.
 *
 * <p>Click it to flip whether your party balls ride your chest, via {@link C2S_SashTogglePacket};
 * we read back the live value from {@code PartyBallState.sashShown} so the icon always reflects
 * the current state.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class SashToggleButton {
    // Mirrors InventoryScreen layout constants (private in vanilla).
    private static final int GUI_WIDTH = 176;
    private static final int GUI_HEIGHT = 166;
    private static final int RECIPE_BOOK_SHIFT = 77;
    private static final int SIZE = 22;
    private static final int GAP = 6;
    private static final int ROW_OFFSET = 0;

    private SashToggleButton() {}

    /**
     * @return {@code [x, y, w, h]} for the button, right of the (possibly-shifted) inventory
     *     panel. Computed from the screen's current geometry each frame so it follows the book.
     */
    private static int[] bounds(InventoryScreen screen) {
        // With a 176-wide panel on a 427-wide screen, left = (427 - 176) / 2 = 125 by integer
        // division, so the button sits at x = 125 + 176 + 6 = 307.
        int left = (screen.width - GUI_WIDTH) / 2;
        // The recipe book pushes the panel right by 77, so the button moves with it; without this
        // it would overlap the shifted panel.
        if (screen.getRecipeBookComponent().isVisible()) left += RECIPE_BOOK_SHIFT;
        int top = (screen.height - GUI_HEIGHT) / 2;
        int x = left + GUI_WIDTH + GAP;
        // The 72 drops the button to a fixed height beside the panel; ROW_OFFSET is added on top
        // of it.
        int y = top + 72 + ROW_OFFSET;
        return new int[] {x, y, SIZE, SIZE};
    }

    private static boolean worn() {
        Minecraft mc = Minecraft.getInstance();
        // With no player this reports "worn", so the icon draws as on rather than failing on a
        // null player.
        return mc.player == null || PartyBallState.sashShown(mc.player.getId());
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        Screen base = event.getScreen();
        // Every screen fires this event, so everything but the inventory screen is skipped here.
        if (!(base instanceof InventoryScreen screen)) return;
        int[] b = bounds(screen);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        int mx = event.getMouseX(), my = event.getMouseY();
        // Half-open bounds: the right and bottom edges fall outside, which matches the click test
        // in onClick.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        boolean on = worn();

        GuiGraphics g = event.getGuiGraphics();
        // Inventory-matching chrome: dark slab, lighter border, gold glyph.
        g.fill(x + 1, y + 1, x + w + 2, y + h + 2, 0x80000000); // drop shadow
        // Border picks from four colours: gold when worn, grey when not, each a lighter shade
        // under the cursor.
        int border = on ? (hover ? 0xFFFFE58A : 0xFFD4A017) : (hover ? 0xFF9A9A9A : 0xFF5E5E5E);
        g.fill(x, y, x + w, y + h, border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hover ? 0xFF3B3524 : 0xFF241F16);

        Font font = Minecraft.getInstance().font;
        int glyph = on ? (hover ? 0xFFFFF0A0 : 0xFFF6D860) : 0xFF6E6E6E;
        // The 9 is taken as the glyph height, so (22 - 9) / 2 + 1 = 7 puts the glyph about
        // mid-button.
        g.drawCenteredString(font, "◉", x + w / 2, y + (h - 9) / 2 + 1, glyph);

        if (hover) {
            // The tooltip is drawn last so it stays above the button chrome.
            g.renderComponentTooltip(font, on ? TOOLTIP_ON : TOOLTIP_OFF, mx, my);
        }
    }

    @SubscribeEvent
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        Screen base = event.getScreen();
        if (!(base instanceof InventoryScreen screen)) return;
        // Only button 0 counts; other mouse buttons pass through to the screen.
        if (event.getButton() != 0) return;
        int[] b = bounds(screen);
        double mx = event.getMouseX(), my = event.getMouseY();
        // Same half-open box as the render test, so what is highlighted is exactly what is
        // clickable.
        if (mx < b[0] || mx >= b[0] + b[2] || my < b[1] || my >= b[1] + b[3]) return;

        Minecraft mc = Minecraft.getInstance();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        // Fire-and-forget: the icon re-reads the live state.
        TelviVelNetwork.sendToServer(new C2S_SashTogglePacket());
        // Canceling stops the click from reaching the inventory behind the button.
        event.setCanceled(true);
    }

    /**
     * These lists are only read during events, after class initialisation, so their position after
     * the handlers is harmless.
     */
    private static final List<Component> TOOLTIP_ON = List.of(
            Component.literal("§6◉ §ePARTY SASH §6◉"),
            Component.literal("§7Your party's Poké Balls ride"),
            Component.literal("§7across your chest, in slot order."),
            Component.literal(" "),
            Component.literal("§aShowing §7— click to hide it."));

    private static final List<Component> TOOLTIP_OFF = List.of(
            Component.literal("§8◉ §7PARTY SASH §8◉"),
            Component.literal("§7Your party's Poké Balls ride"),
            Component.literal("§7across your chest, in slot order."),
            Component.literal(" "),
            Component.literal("§cHidden §7— click to wear it."));
}
