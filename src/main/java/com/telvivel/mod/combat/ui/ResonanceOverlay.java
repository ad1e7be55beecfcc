package com.telvivel.mod.combat.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The Aura Resonance buttons and cards: clicking a type BUTTON toggles its detail
 * card, laid out in a row below the buttons. Multiple cards can be open at once,
 * and each card can also be closed by clicking it.
 */
public final class ResonanceOverlay {

    public record Entry(String name, int auraColor, String comboName, List<String> lines, String footer) { }

    // Card open/closed state persists for the session (static).
    private static final int MAX_CARDS = 2;
    /**
     * This is static, so the open or closed state is shared by every overlay instance for the
     * whole session. Both cards start open.
     */
    private static final boolean[] OPEN = { true, true };
    private final int[][] buttons = new int[MAX_CARDS][4];
    private final int[][] panels = new int[MAX_CARDS][4];
    private final boolean[] panelValid = new boolean[MAX_CARDS];
    private int count, anchorLeft, anchorY;

    /** Where the type-button row starts. */
    public void layoutButton(int x, int y) {
        this.anchorLeft = x;
        this.anchorY = y;
    }

    /** X where the next button would start, so other controls can be laid out to
     *  the right of the type buttons. */
    public int rowEnd() {
        // This returns the right edge of the last button plus the same 6 px gap used between
        // buttons. It depends on the button rectangles from the latest render.
        return count == 0 ? anchorLeft : buttons[count - 1][0] + buttons[count - 1][2] + 6;
    }

    /** True while the cursor is over an open detail card. */
    public boolean shieldsHover(int mouseX, int mouseY) {
        for (int i = 0; i < count; i++) if (OPEN[i] && panelValid[i] && inside(panels[i], mouseX, mouseY)) return true;
        return false;
    }

    /** Draw the buttons and any open cards, raised to z 300 so they float above the
     *  rest of the screen. */
    public void render(GuiGraphics g, Font font, int screenWidth, int screenHeight, List<Entry> entries, int mouseX, int mouseY) {
        // Only the first MAX_CARDS entries are shown. Later entries are ignored.
        count = Math.min(MAX_CARDS, entries.size());
        // Rectangles from the previous frame are invalidated first, so a card closed or dropped
        // since then no longer takes hover or clicks.
        for (int i = 0; i < MAX_CARDS; i++) panelValid[i] = false;
        if (count == 0) return;

        // --- buttons (always visible, side by side; toggle on click) ---
        g.pose().pushPose();
        // This raises the buttons to z 300 so they draw above everything else on the screen.
        g.pose().translate(0, 0, 300);
        int bx = anchorLeft;
        for (int i = 0; i < count; i++) {
            Entry e = entries.get(i);
            String label = buttonLabel(e, OPEN[i]);
            int wBtn = font.width(label) + 12;
            buttons[i][0] = bx; buttons[i][1] = anchorY; buttons[i][2] = wBtn; buttons[i][3] = 11;
            bx += wBtn + 6;
            boolean hover = inside(buttons[i], mouseX, mouseY);
            // Border: bright when hovered; glowing pulse when its card is closed (so
            // players know there is something to open); darker tint otherwise.
            int border = hover ? (0xFF000000 | TypeColors.brighten(e.auraColor(), 0.4f))
                    : (0xFF000000 | TypeColors.darken(e.auraColor(), 0.25f));
            if (!OPEN[i]) {
                float pulse = 0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 350.0f);
                border = TypeColors.withAlpha(TypeColors.brighten(e.auraColor(), 0.3f), 150 + (int) (105 * pulse));
            }
            g.fill(buttons[i][0] - 1, buttons[i][1] - 1, buttons[i][0] + buttons[i][2] + 1,
                    buttons[i][1] + buttons[i][3] + 1, border);
            g.fill(buttons[i][0], buttons[i][1], buttons[i][0] + buttons[i][2], buttons[i][1] + buttons[i][3],
                    TypeColors.withAlpha(TypeColors.darken(e.auraColor(), 0.6f), 235));
            g.drawString(font, (OPEN[i] || hover ? "§f" : "§7") + label, buttons[i][0] + 6, buttons[i][1] + 2, 0xFFFFFF);
        }
        g.pose().popPose();

        // --- open cards laid out in a row below the buttons ---
        int openCount = 0;
        for (int i = 0; i < count; i++) if (OPEN[i]) openCount++;
        if (openCount == 0) return;
        // With two cards each gets half of the width minus 36 px of margins. Either way the width
        // is capped at 202, so a 400 px screen gives 182 each.
        int wEach = openCount == 2 ? Math.min(202, (screenWidth - 36) / 2) : Math.min(202, screenWidth / 2 - 18);
        int left = anchorLeft;
        // The cards start 8 px below the 11 px tall button row.
        int y = anchorY + 11 + 8;
        for (int i = 0; i < count; i++) {
            if (!OPEN[i]) continue;
            renderPanel(g, font, i, entries.get(i), left, y, wEach, screenHeight);
            left += wEach + 8;
        }
    }

    private static String buttonLabel(Entry e, boolean open) {
        return "◈ " + e.name() + (open ? " ✕" : "");
    }

    private void renderPanel(GuiGraphics g, Font font, int slot, Entry e, int x, int y, int w, int screenHeight) {
        int accent = e.auraColor();
        int textW = w - 12;
        List<FormattedCharSequence> titleRows = font.split(Component.literal("§l" + e.comboName()), textW);
        List<FormattedCharSequence> body = new ArrayList<>();
        for (String line : e.lines()) body.addAll(font.split(Component.literal(line), textW));
        List<FormattedCharSequence> footRows = font.split(Component.literal(e.footer()), textW);
        // The height adds a 15 px header, 10 px per title row, 9 px per body and footer row, and
        // fixed gaps of 3, 5 and 5.
        int h = 15 + titleRows.size() * 10 + 3 + body.size() * 9 + 5 + footRows.size() * 9 + 5;
        // The card is clipped so it ends 8 px above the screen bottom. The loops below stop
        // drawing rows that no longer fit.
        int maxH = screenHeight - y - 8;
        h = Math.min(h, maxH);

        panels[slot][0] = x;
        panels[slot][1] = y;
        panels[slot][2] = w;
        panels[slot][3] = h;
        panelValid[slot] = true;

        g.pose().pushPose();
        g.pose().translate(0, 0, 300);
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000 | TypeColors.darken(accent, 0.15f)); // border
        g.fill(x, y, x + w, y + h, 0xFF0D0D14);                       // panel
        g.fill(x, y, x + w, y + 1, 0xFF000000 | accent);              // accent top bar

        int ty = y + 5;
        g.drawString(font, "◈ AURA RESONANCE", x + 6, ty, 0xFF000000 | accent);
        ty += 10;
        for (var tr : titleRows) {
            if (ty + 10 > y + h - 4) break;
            g.drawString(font, tr, x + 6, ty, 0xFFFFFFFF);
            ty += 10;
        }
        ty += 3;
        for (var row : body) {
            if (ty + 9 > y + h - 4) break;
            g.drawString(font, row, x + 6, ty, 0xFFB8B8C8);
            ty += 9;
        }
        ty += 5;
        for (var row : footRows) {
            if (ty + 9 > y + h - 2) break;
            g.drawString(font, row, x + 6, ty, 0xFF7C7C8C);
            ty += 9;
        }
        g.pose().popPose();
    }

    /** A click landed: toggle its button if hit, or close an open card under it. */
    public boolean mouseClicked(double mouseX, double mouseY) {
        // Buttons are tested first, so a click on a button is never also taken as a click on a
        // card.
        for (int i = 0; i < count; i++) {
            // The hit test uses rectangles recorded in render, so clicks before the first render
            // hit nothing.
            if (inside(buttons[i], (int) mouseX, (int) mouseY)) { OPEN[i] = !OPEN[i]; return true; }
        }
        for (int i = 0; i < count; i++) {
            if (OPEN[i] && panelValid[i] && inside(panels[i], (int) mouseX, (int) mouseY)) { OPEN[i] = false; return true; }
        }
        return false;
    }

    private static boolean inside(int[] rect, int mouseX, int mouseY) {
        // The right and bottom edges are exclusive.
        return mouseX >= rect[0] && mouseX < rect[0] + rect[2] && mouseY >= rect[1] && mouseY < rect[1] + rect[3];
    }
}
