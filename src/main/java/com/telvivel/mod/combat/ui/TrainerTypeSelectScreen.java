package com.telvivel.mod.combat.ui;

import com.telvivel.mod.combat.CombatClientState;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Grid of trainer-type cards. Reads the current type from
 * {@link CombatClientState#sync}: pulses the equipped card and flags types with
 * a saved build. Every card opens a detail screen — nothing is chosen until the
 * player confirms there. The cards are shown in a scrolling grid.
 */
public class TrainerTypeSelectScreen extends Screen {

    private static final int PANEL_W = 96;
    private static final int PANEL_H = 44;
    private static final int GAP = 10;
    private static final int VIEW_TOP = 58;

    private record Grid(int perRow, int x0, int y0, int maxScroll) {}

    /** Layout of a grid holding {@code count} cards, with its scroll range. */
    private Grid grid(int count) {
        // At least one column even when the window is narrower than one card plus margins.
        int perRow = Math.max(1, (width - 40) / (PANEL_W + GAP));
        // Ceiling division; e.g. 7 cards at 3 per row give 3 rows.
        int rows = (count + perRow - 1) / perRow;
        // Width of the widest row, minus the trailing gap; a single short row is sized to its own
        // cards.
        int gridW = Math.min(count, perRow) * (PANEL_W + GAP) - GAP;
        int x0 = (width - gridW) / 2;
        // Centers the grid vertically, but never above VIEW_TOP so it cannot cover the header.
        int y0 = Math.max(VIEW_TOP, (height - rows * (PANEL_H + GAP)) / 2);
        int gridBottom = y0 + rows * (PANEL_H + GAP) - GAP + 2; // + active card's 2px pulse overhang
        // Scroll range is how far the grid bottom sits past the viewport bottom; 0 when it fits.
        return new Grid(perRow, x0, y0, Math.max(0, gridBottom - viewBottom()));
    }

    /** Bottom edge of the scrollable card area. */
    private int viewBottom() {
        return height - 8;
    }

    /** Row card Y for grid slot {@code i}, including the current wheel scroll. */
    private int cardY(int i, Grid grid) {
        // Row-major layout: slot i lives in row i / perRow, shifted up by the wheel offset.
        return grid.y0() + (i / grid.perRow()) * (PANEL_H + GAP) - (int) scroll;
    }

    private boolean inView(double mouseY) {
        return mouseY >= VIEW_TOP && mouseY < viewBottom();
    }

    private AnimatedTreeBackground background;
    private double scroll;

    /** When set, this screen is picking the player's SECOND trainer-type tree
     *  and never offers the player's current main type. */
    private final boolean second;

    public TrainerTypeSelectScreen() { this(false); }

    public TrainerTypeSelectScreen(boolean second) {
        super(Component.literal(second ? "Choose Your Second Tree" : "Choose Your Trainer Type"));
        this.second = second;
    }

    /** In the second-tree picker, the player's main type can't be picked. */
    private boolean blocked(CombatClientState.TreeDef tree) {
        return second && tree.id.equals(CombatClientState.sync.trainerType);
    }

    @Override
    protected void init() {
        this.background = new AnimatedTreeBackground(0x8899AA);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        background.render(g, width, height, partialTick);

        if (second) {
            g.drawCenteredString(font, "§l§dCHOOSE YOUR SECOND TREE", width / 2, 24, 0xFFFFFF);
            g.drawCenteredString(font, "§7It stays at §dPrestige Level "
                    + CombatClientState.sync.prestigeLevel
                    + "§7 whatever type you pick, and each type keeps its own points.",
                    width / 2, 38, 0xFFFFFF);
        } else {
            g.drawCenteredString(font, "§l§6CHOOSE YOUR TRAINER TYPE", width / 2, 24, 0xFFFFFF);
            g.drawCenteredString(font, "§7Click a type to explore its role — switching is §afree§7, and every build you make is §asaved§7.", width / 2, 38, 0xFFFFFF);
        }

        List<CombatClientState.TreeDef> trees = playerTrees();
        if (trees.isEmpty()) {
            g.drawCenteredString(font, "§cNo skill trees synced — rejoin the server.", width / 2, height / 2, 0xFFFFFF);
            return;
        }

        Grid grid = grid(trees.size());
        // Clamped each frame since a resize or a changed tree list can shrink the range.
        scroll = Mth.clamp(scroll, 0, grid.maxScroll());
        String hoveredTrade = null;

        // Cards are clipped to the scroll viewport — they slide under the
        // intro header instead of printing over it.
        g.enableScissor(0, VIEW_TOP - 3, width, viewBottom());
        for (int i = 0; i < trees.size(); i++) {
            CombatClientState.TreeDef tree = trees.get(i);
            int x = cellX(i, grid.perRow(), trees.size(), grid.x0());
            int y = cardY(i, grid);
            int color = TypeColors.rgb(tree.id);
            boolean blocked = blocked(tree);
            // Hover also requires the pointer inside the viewport, so clipped-off card parts under
            // the header do not react; blocked cards never highlight.
            boolean hovered = !blocked && inView(mouseY)
                    && mouseX >= x && mouseX < x + PANEL_W && mouseY >= y && mouseY < y + PANEL_H;
            boolean current = tree.id.equals(
                    second ? CombatClientState.sync.secondType : CombatClientState.sync.trainerType);
            // A saved build for this (main-tree) type. The second-tree picker
            // never shows saved badges.
            boolean saved = !second && !current
                    && CombatClientState.sync.builtTypes.contains(tree.id);

            int border;
            if (current) {
                // Equipped type: pulsing accent ring = "this is where you are"
                float pulse = 0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 200f);
                border = TypeColors.withAlpha(TypeColors.brighten(color, 0.5f),
                        (int) (170 + 85 * pulse));
            } else if (hovered) {
                border = 0xFF000000 | TypeColors.brighten(color, 0.4f);
            } else {
                border = 0xFF000000 | TypeColors.darken(color, 0.4f);
            }
            g.fill(x - 2, y - 2, x + PANEL_W + 2, y + PANEL_H + 2, border);
            g.fill(x, y, x + PANEL_W, y + PANEL_H, TypeColors.withAlpha(TypeColors.darken(color, 0.72f), 235));
            g.fill(x, y, x + PANEL_W, y + 3, 0xFF000000 | color);

            g.drawCenteredString(font, "§l" + tree.displayName, x + PANEL_W / 2, y + 8, color);
            String verbShort = TrainerTypeSelectScreen.verbKeyword(tree.verb);
            g.drawCenteredString(font, "§7§o" + verbShort, x + PANEL_W / 2, y + 20, 0xFFFFFF);
            String badge;
            if (blocked) {
                badge = "§8MAIN TREE";
            } else {
                badge = current ? "§a✔ CURRENT" : saved ? "§b◈ SAVED" : "§8▸ view";
            }
            g.drawCenteredString(font, badge, x + PANEL_W / 2, y + PANEL_H - 11, 0xFFFFFF);

            if (hovered) hoveredTrade = TrainerTypeSelectScreen.verbTrade(tree.verb);
        }
        g.disableScissor();

        // Thin scroll indicator when the grid overflows
        if (grid.maxScroll() > 0) {
            int top = VIEW_TOP, bottom = viewBottom();
            int viewH = bottom - top;
            int thumbH = Math.max(14, viewH * viewH / (viewH + grid.maxScroll()));
            // scroll is a double, so this division is floating point and the thumb moves smoothly
            // across the track.
            int thumbY = top + (int) ((viewH - thumbH) * (scroll / grid.maxScroll()));
            g.fill(width - 7, top, width - 4, bottom, 0x30FFFFFF);
            g.fill(width - 7, thumbY, width - 4, thumbY + thumbH, 0xC0FFFFFF);
        }

        if (hoveredTrade != null && !hoveredTrade.isEmpty()) {
            int avail = width - 40;
            String line = hoveredTrade;
            if (font.width(line) > avail) {
                // Truncates to fit the width, reserving room for the appended ellipsis.
                line = font.plainSubstrByWidth(line, avail - font.width("...")) + "...";
            }
            g.drawCenteredString(font, "§7" + line, width / 2, 48, 0xFFFFFF);
        }
    }

    /** X of the i-th slot, horizontally centering any partial last row. */
    private int cellX(int i, int perRow, int total, int x0) {
        int row = i / perRow;
        // The last row may hold fewer cards; e.g. 7 cards at 3 per row leaves 1 in row 2, shifted
        // right by (3-1)*106/2=106px.
        int inThisRow = Math.min(perRow, total - row * perRow);
        int fullRowCols = Math.min(total, perRow);
        int centering = (fullRowCols - inThisRow) * (PANEL_W + GAP) / 2;
        return x0 + centering + (i % perRow) * (PANEL_W + GAP);
    }

    /** "Verb keyword" half of a "Verb keyword — trade" string. */
    private static String verbKeyword(String verb) {
        int split = verb.indexOf(" — ");
        // split > 0 keeps a separator at position 0 from yielding an empty keyword; without a
        // separator the whole string is kept.
        return split > 0 ? verb.substring(0, split) : verb;
    }

    /** The trade half of a "Verb keyword — trade" string, or null. */
    private static String verbTrade(String verb) {
        if (verb == null) return null;
        int split = verb.indexOf(" — ");
        // Skips the 3-character " — " separator; null when there is no trade half, which hides the
        // hover line.
        return split > 0 ? verb.substring(split + 3) : null;
    }

    private List<CombatClientState.TreeDef> playerTrees() {
        return CombatClientState.defs.trees.stream()
                .filter(t -> !t.id.endsWith("_mon"))
                .toList();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        List<CombatClientState.TreeDef> trees = playerTrees();
        // Clicks outside the viewport fall through, so cards scrolled under the header cannot be
        // picked.
        if (!inView(mouseY)) return super.mouseClicked(mouseX, mouseY, button);
        Grid grid = grid(trees.size());
        for (int i = 0; i < trees.size(); i++) {
            int x = cellX(i, grid.perRow(), trees.size(), grid.x0());
            int y = cardY(i, grid);
            if (mouseX >= x && mouseX < x + PANEL_W && mouseY >= y && mouseY < y + PANEL_H) {
                // The click is consumed even for a blocked card so nothing underneath handles it.
                if (blocked(trees.get(i))) return true; // already taken by the main tree — nothing happens
                minecraft.setScreen(new TrainerTypeDetailScreen(trees.get(i), second));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        int max = grid(playerTrees().size()).maxScroll();
        if (max > 0) {
            scroll = Mth.clamp(scroll - dy * 24.0, 0, max);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, dx, dy);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
