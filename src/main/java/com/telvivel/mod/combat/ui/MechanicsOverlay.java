package com.telvivel.mod.combat.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * A row of guide buttons plus an info panel per open guide (up to {@link #MAX_GUIDES}).
 * Buttons stack leftward from the anchor; open panels stack leftward from the screen's
 * right edge.
 *
 * <p>Positional toggles: the button and panel of a slot toggle the SAME guide, so panels never
 * fight or duplicate.
 */
public final class MechanicsOverlay {

    /** Max guides stacked side by side. */
    private static final int MAX_GUIDES = 2;

    /** One open-able guide: the button name, its accent, and the content. */
    public record Entry(String name, int accent, TypeMechanics.Guide guide) {}

    /** Open/closed per guide slot (static, so shared across instances); defaults to open. */
    private static final boolean[] OPEN = {true, true};

    private final int[][] btn = new int[MAX_GUIDES][4];   // button hit boxes, per guide slot
    private final int[][] panel = new int[MAX_GUIDES][4]; // panel hit boxes, per guide slot
    private final boolean[] panelValid = new boolean[MAX_GUIDES];
    private int count, anchorRight, anchorY;

    /**
     * Record where the buttons sit: chips stack LEFTWARD from {@code x + w}, with their top at
     * {@code y}; panels start below them.
     */
    public void layoutButton(int x, int y, int w) {
        anchorRight = x + w;
        anchorY = y;
    }

    /** True when the cursor is over an open panel (and should be shielded from surface binds). */
    public boolean shieldsHover(int x, int y) {
        // Only slots drawn in the last render are checked, since panelValid is reset each frame
        // and set only once a panel has been laid out.
        for (int i = 0; i < count; i++) if (OPEN[i] && panelValid[i] && inside(panel[i], x, y)) return true;
        return false;
    }

    /** Single-guide convenience: the type guide alone. */
    public void render(GuiGraphics g, Font font, int sw, int sh,
                       int accent, TypeMechanics.Guide guide, int mouseX, int mouseY) {
        render(g, font, sw, sh,
                guide == null ? List.of() : List.of(new Entry("Type Guide", accent, guide)),
                mouseX, mouseY);
    }

    /**
     * Draw the button row, then each open guide's panel. Panels stack LEFTWARD from the
     * screen's right edge.
     */
    public void render(GuiGraphics g, Font font, int sw, int sh, List<Entry> entries,
                       int mouseX, int mouseY) {
        // Entries past MAX_GUIDES are ignored; OPEN has exactly MAX_GUIDES slots, so count must
        // never go above it.
        count = Math.min(MAX_GUIDES, entries.size());
        // Panel hit boxes from the last frame are invalidated first, so a guide that closed or
        // vanished stops catching clicks and hover.
        for (int i = 0; i < MAX_GUIDES; i++) panelValid[i] = false;
        if (count == 0) return;

        // Buttons stack LEFTWARD from the anchor's right edge.
        g.pose().pushPose();
        // A z offset of 300 lifts the buttons above other GUI elements drawn at lower depth.
        g.pose().translate(0, 0, 300);
        int cx = anchorRight;
        for (int i = count - 1; i >= 0; i--) {   // right-to-left from the anchor
            Entry e = entries.get(i);
            String label = buttonLabel(e, OPEN[i]);
            int bw = font.width(label) + 12, bh = 11;
            cx -= bw;
            btn[i][0] = cx; btn[i][1] = anchorY; btn[i][2] = bw; btn[i][3] = bh;
            // A 6px gap between buttons; the loop runs right to left, so slot 0 ends up leftmost.
            cx -= 6;
            boolean hover = inside(btn[i], mouseX, mouseY);
            // Open state: a solid accent border, brighter on hover. Closed state: the border
            // PULSES in alpha on a brightened accent.
            int border = hover ? (0xFF000000 | TypeColors.brighten(e.accent(), 0.4f))
                    : (0xFF000000 | TypeColors.darken(e.accent(), 0.25f));
            if (!OPEN[i]) {
                // Sine over a 350 ms divisor, mapped to 0..1, so the alpha swings between 150 and
                // 255 about every 2.2 s.
                float pulse = 0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 350f);
                border = TypeColors.withAlpha(TypeColors.brighten(e.accent(), 0.3f),
                        (int) (150f + 105f * pulse));                       // 150..255 alpha
            }
            g.fill(btn[i][0] - 1, btn[i][1] - 1, btn[i][0] + bw + 1, btn[i][1] + bh + 1, border);
            g.fill(btn[i][0], btn[i][1], btn[i][0] + bw, btn[i][1] + bh,
                    TypeColors.withAlpha(TypeColors.darken(e.accent(), 0.6f), 235));
            String shown = (!OPEN[i] && !hover ? "§7" : "§f") + label;
            g.drawString(font, shown, btn[i][0] + 6, btn[i][1] + 2, 0xFFFFFF);
        }
        g.pose().popPose();

        // Each open panel gets an equal share of the width, capped at 236.
        int openCount = 0;
        for (int i = 0; i < count; i++) if (OPEN[i] && entries.get(i).guide() != null) openCount++;
        if (openCount == 0) return;
        // Two panels split the width less 36px of margins and gaps; one panel takes half the
        // screen less 18px. Both are capped at 236.
        int wEach = openCount == 2 ? Math.min(236, (sw - 36) / 2) : Math.min(236, sw / 2 - 18);
        int right = sw - 12;
        // Panels start 8px below the 11px-tall button row.
        int py = anchorY + 11 + 8;
        // First open panel hugs the very right edge; each next sits a gap to its left.
        for (int i = count - 1; i >= 0; i--) {
            if (!OPEN[i] || entries.get(i).guide() == null) continue;
            int px = right - wEach;
            renderPanel(g, font, i, entries.get(i), px, py, wEach, sh);
            // The next panel sits 8px to the left of this one; the highest slot is placed first,
            // at the right edge.
            right = px - 8;
        }
    }

    private static String buttonLabel(Entry e, boolean open) {
        return "✦ " + e.name() + (open ? " ✕" : "");
    }

    private void renderPanel(GuiGraphics g, Font font, int slot, Entry entry,
                             int px, int py, int pw, int sh) {
        var guide = entry.guide(); int accent = entry.accent();
        int inner = pw - 12;
        List<FormattedCharSequence> titleRows = font.split(Component.literal("§l" + guide.title()), inner);
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        List<Integer> afterLine = new ArrayList<>();
        for (String line : guide.lines()) {
            List<FormattedCharSequence> rows = font.split(Component.literal(line), inner);
            wrapped.addAll(rows);
            // Stores the index of each paragraph's last wrapped row, so a 3px gap can follow it
            // when drawing.
            afterLine.add(wrapped.size() - 1);
        }
        // Title rows are 10px, body rows 9px, plus a 2px gap after the title and 3px per
        // paragraph; this must match the draw loop below.
        int contentH = titleRows.size() * 10 + 2 + wrapped.size() * 9 + afterLine.size() * 3;
        int ph = 4 + 4 + contentH + 6;
        // Clamp to the screen bottom.
        ph = Math.min(ph, sh - py - 8);
        panel[slot][0] = px; panel[slot][1] = py; panel[slot][2] = pw; panel[slot][3] = ph;
        panelValid[slot] = true;
        // Accent-tinted border, dark body and a 1px accent strip on top, at the button's depth.
        g.pose().pushPose();
        g.pose().translate(0, 0, 300);
        g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0xFF000000 | TypeColors.darken(accent, 0.15f));
        g.fill(px, py, px + pw, py + ph, 0xFF0D0D14);             // dark fill (card body)
        g.fill(px, py, px + pw, py + 1, 0xFF000000 | accent);     // 1px accent strip (top)
        int yy = py + 5;
        for (FormattedCharSequence row : titleRows) {
            g.drawString(font, row, px + 6, yy, 0xFF000000 | TypeColors.brighten(accent, 0.25f));
            yy += 10;
        }
        yy += 2;
        int line = 0;
        for (FormattedCharSequence row : wrapped) {
            if (yy + 9 > py + ph - 4) break;  // don't draw past the panel bottom
            g.drawString(font, row, px + 6, yy, 0xFFCCCCCC);
            yy += 9;
            // List.contains is linear per row; this is acceptable for short guides.
            if (afterLine.contains(line)) yy += 3;   // gap after each paragraph
            line++;
        }
        g.pose().popPose();
    }

    /** Click the button to toggle its guide; click an open panel to close it. */
    public boolean mouseClicked(double mx, double my) {
        for (int i = 0; i < count; i++) {
            // Buttons are tested before panels, so a click on a button that overlaps a panel
            // toggles it rather than closing the panel.
            if (inside(btn[i], (int) mx, (int) my)) { OPEN[i] = !OPEN[i]; return true; }
        }
        for (int i = 0; i < count; i++) {
            if (OPEN[i] && panelValid[i] && inside(panel[i], (int) mx, (int) my)) { OPEN[i] = false; return true; }
        }
        return false;
    }

    private static boolean inside(int[] b, int x, int y) {
        return x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3];
    }

}
