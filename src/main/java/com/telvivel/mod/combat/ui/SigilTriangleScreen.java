/*
 * Draws a screen where the player seats owned sigils into three triangle slots and, when the
 * "focus" sigil is owned, picks one loadout ability as its focus target. Each render rebuilds the
 * corner, chip and focus-row hit boxes from the shared CombatClientState.sync snapshot, and
 * mouseClicked tests clicks against the boxes from the last frame. Chip clicks only change the
 * local held id. Corner clicks and focus-chip clicks send equip or focus packets to the server,
 * and the drawn state changes only when a new sync arrives. The measured bottom of the collection
 * row (chipsBottomY) decides where the focus row is placed.
 */
package com.telvivel.mod.combat.ui;

import com.telvivel.mod.combat.CombatClientState;
import com.telvivel.mod.network.C2S_SigilEquipPacket;
import com.telvivel.mod.network.C2S_SigilFocusPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The Sigil Triangle, drawn over an {@link AnimatedTreeBackground}.
 *
 * <p>Flow: click an owned Sigil chip below to hold it, then click a
 * triangle corner to seat it. Right-click a corner to clear. Esc closes.
 */
public class SigilTriangleScreen extends Screen {

    /**
     * RGB only, with no alpha byte; every use either ORs in 0xFF000000 or passes it through
     * TypeColors before filling.
     */
    private static final int ACCENT = 0x9B59B6;
    /**
     * Side length in pixels of each square corner slot, also used as its click box.
     */
    private static final int SLOT = 56;
    private static final int CHIP_W = 104;
    private static final int CHIP_H = 20;
    private static final int CHIP_GAP = 6;

    private AnimatedTreeBackground background;
    /**
     * Cleared after seating, when the same chip is clicked again, and on any left click that hits
     * nothing.
     */
    private String held = ""; // sigil id picked up for placement, "" = none

    /**
     * slot is the equip index (0 apex, 1 left base, 2 right base); x and y are the slot's top-left
     * pixel.
     */
    private record Corner(int slot, int x, int y) {}
    private final List<Corner> corners = new ArrayList<>();
    /**
     * Rebuilt every frame by layoutChips, and mouseClicked reads whatever the last frame left
     * here.
     */
    private final List<int[]> chipBoxes = new ArrayList<>(); // x,y + owned index
    private List<String> ownedList = List.of();

    /**
     * Stays at the row's start when nothing is owned, so the focus heading still has an anchor.
     */
    private int chipsBottomY; // bottom of the Sigil row (measured during layout)

    // Focus row — only when Focus is owned.
    private final List<int[]> focusBoxes = new ArrayList<>(); // x,y + focus list index
    private List<String> focusList = List.of();

    public SigilTriangleScreen() {
        super(Component.literal("Combat Sigils"));
    }

    @Override
    protected void init() {
        background = new AnimatedTreeBackground(ACCENT);
    }

    /**
     * Read fresh on every call, so server updates show without reopening the screen.
     */
    private CombatClientState.TreeSync sync() {
        return CombatClientState.sync;
    }

    /**
     * Returns "" for a null list, an index past the end or a null entry, so callers only test
     * isEmpty; with two entries, equippedAt(2) gives "".
     */
    private String equippedAt(int slot) {
        List<String> eq = sync().sigilsEquipped;
        return eq != null && slot < eq.size() && eq.get(slot) != null ? eq.get(slot) : "";
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn first so the title, slots and chips paint over it.
        background.render(g, width, height, partialTick);
        g.drawCenteredString(font, "\u00a75\u00a7l\u2726 COMBAT SIGILS \u2726", width / 2, 22, 0xFFFFFF);
        g.drawCenteredString(font, held.isEmpty()
                ? "\u00a77Click a Sigil below to hold it, then a corner to seat it."
                : "\u00a77Holding " + SigilCatalog.byId(held).display() + "\u00a77 — click a corner to seat it.",
                width / 2, 36, 0xFFFFFF);

        // ---- Triangle: one apex on top, two base corners.
        layoutCorners();
        // Needs layoutCorners to have run first, because it reads the positions of corners 1 and
        // 2.
        drawTriangleEdges(g);
        for (Corner c : corners) {
            boolean hovered = inBox(mouseX, mouseY, c.x(), c.y(), SLOT, SLOT);
            String id = equippedAt(c.slot());
            drawSlot(g, c, id, hovered);
            // Empty corners get no tooltip.
            if (hovered && !id.isEmpty()) {
                renderSigilTooltip(g, id, mouseX, mouseY);
            }
        }

        // ---- Owned Sigils.
        g.drawCenteredString(font, "\u00A78— YOUR COLLECTION —", width / 2,
                cornerBaseY() + SLOT + 24, 0xFFFFFF);
        // Also refreshes ownedList and chipsBottomY, which ownsFocus and layoutFocusRow read
        // below, so it must run before them.
        layoutChips();
        for (int[] box : chipBoxes) {
            int cx = box[0], cy = box[1], idx = box[2];
            String id = ownedList.get(idx);
            boolean hovered = inBox(mouseX, mouseY, cx, cy, CHIP_W, CHIP_H);
            drawChip(g, cx, cy, id, hovered);
            if (hovered) {
                renderSigilTooltip(g, id, mouseX, mouseY);
            }
        }
        if (ownedList.isEmpty()) {
            g.drawCenteredString(font, "\u00A78Fell Sovereigns and run the Trial to earn Sigils.",
                    width / 2, cornerBaseY() + SLOT + 42, 0xFFFFFF);
        }

        // ---- Focus row: one ability picked as the Sigil of Focus's target.
        focusBoxes.clear();
        if (ownsFocus()) {
            layoutFocusRow();
            g.drawCenteredString(font, "\u00A73— \u00A7b\u00A7lFOCUS\u00A73 TARGET — \u00A77one ability, \u00A7a\u221235%\u00A77 cooldown —",
                    width / 2, chipsBottomY + 10, 0xFFFFFF);
            if (focusList.isEmpty()) {
                g.drawCenteredString(font, "\u00A78Assign abilities to your loadout to choose a Focus target.",
                        width / 2, chipsBottomY + 26, 0xFFFFFF);
            }
            // A null focus becomes "" so the equals checks below cannot throw.
            String focused = sync().sigilFocus == null ? "" : sync().sigilFocus;
            for (int[] box : focusBoxes) {
                int fx = box[0], fy = box[1], idx = box[2];
                String id = focusList.get(idx);
                boolean hovered = inBox(mouseX, mouseY, fx, fy, CHIP_W, CHIP_H);
                drawFocusChip(g, fx, fy, id, hovered, id.equals(focused));
                if (hovered) {
                    renderFocusTooltip(g, id, id.equals(focused), mouseX, mouseY);
                }
            }
        }

        g.drawCenteredString(font, "\u00A78Right-click a corner to clear it  \u00b7  Esc to close",
                width / 2, height - 18, 0xFFFFFF);
    }

    // ----- Layout ------------------------------------------------------

    private int cornerApexY() { return 70; }

    /**
     * Base corners sit 96 px below the apex; with SLOT at 56 this leaves a 40 px gap.
     */
    private int cornerBaseY() { return cornerApexY() + 96; }

    private void layoutCorners() {
        corners.clear();
        // Example at width 320: cx is 160, the apex x is 132, the left base x is 160-92-28=40 and
        // the right base x is 224.
        int cx = width / 2, half = 92;
        corners.add(new Corner(0, cx - SLOT / 2, cornerApexY()));
        corners.add(new Corner(1, cx - half - SLOT / 2, cornerBaseY()));
        corners.add(new Corner(2, cx + half - SLOT / 2, cornerBaseY()));
    }

    private void layoutChips() {
        chipBoxes.clear();
        ownedList = sync().sigilsOwned == null ? List.of() : sync().sigilsOwned;
        final int startY = cornerBaseY() + SLOT + 38;
        chipsBottomY = startY;
        if (ownedList.isEmpty()) {
            return;
        }
        // Fits as many chips as a 20 px margin on each side allows, never fewer than one; width
        // 480 gives 440/110 = 4.
        int perRow = Math.max(1, (width - 40) / (CHIP_W + CHIP_GAP));
        // Capped at the owned count so a short list is centred at its real width.
        perRow = Math.min(perRow, Math.max(1, ownedList.size()));
        // Ceiling division: 6 chips at 4 per row gives 2 rows.
        int rows = (ownedList.size() + perRow - 1) / perRow;
        for (int i = 0; i < ownedList.size(); i++) {
            int row = i / perRow;
            int col = i % perRow;
            int rowCount = Math.min(perRow, ownedList.size() - row * perRow);
            // Each row is centred on its own width; the second row of 2 is 214 px wide and starts
            // at (480-214)/2 = 133.
            int rowW = rowCount * CHIP_W + (rowCount - 1) * CHIP_GAP;
            int x = (width - rowW) / 2 + col * (CHIP_W + CHIP_GAP);
            int y = startY + row * (CHIP_H + 6);
            chipBoxes.add(new int[]{x, y, i});
        }
        // Every row takes CHIP_H + 6 = 26 px.
        chipsBottomY = startY + rows * (CHIP_H + 6);
    }

    /**
     * Matches case-insensitively against the ownedList that layoutChips set this frame.
     */
    private boolean ownsFocus() {
        for (String id : ownedList) {
            if ("focus".equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /** Valid Focus targets: player abilities from the loadout (auras excluded). */
    private void layoutFocusRow() {
        focusBoxes.clear();
        List<String> loadout = sync().loadout == null ? List.of() : sync().loadout;
        java.util.List<String> picks = new java.util.ArrayList<>();
        for (String id : loadout) {
            // Skips null or empty ids, aura ids and duplicates, and keeps the first occurrence in
            // loadout order.
            if (id == null || id.isEmpty() || id.startsWith("aura.") || picks.contains(id)) continue;
            String name = CombatClientState.abilityName(id);
            if (name.isEmpty() || "?".equals(name)) continue; // skip abilities without a known name
            picks.add(id);
        }
        focusList = picks;
        if (focusList.isEmpty()) {
            return;
        }
        int perRow = Math.max(1, (width - 40) / (CHIP_W + CHIP_GAP));
        // focusList is non-empty here, so perRow is at least 1 and the division below is safe.
        perRow = Math.min(perRow, focusList.size());
        // 24 px below the collection row, leaving room for the FOCUS heading drawn at chipsBottomY
        // + 10.
        final int startY = chipsBottomY + 24;
        for (int i = 0; i < focusList.size(); i++) {
            int row = i / perRow;
            int col = i % perRow;
            int rowCount = Math.min(perRow, focusList.size() - row * perRow);
            int rowW = rowCount * CHIP_W + (rowCount - 1) * CHIP_GAP;
            int x = (width - rowW) / 2 + col * (CHIP_W + CHIP_GAP);
            int y = startY + row * (CHIP_H + 6);
            focusBoxes.add(new int[]{x, y, i});
        }
    }

    private void drawTriangleEdges(GuiGraphics g) {
        // Edges join slot centres; width / 2 equals the apex corner's x + SLOT / 2 because SLOT is
        // even.
        int c0x = width / 2, c0y = cornerApexY() + SLOT / 2;
        int c1x = corners.get(1).x() + SLOT / 2, c1y = cornerBaseY() + SLOT / 2;
        int c2x = corners.get(2).x() + SLOT / 2, c2y = cornerBaseY() + SLOT / 2;
        int edge = 0xFF000000 | TypeColors.darken(ACCENT, 0.35f);
        drawLine(g, c0x, c0y, c1x, c1y, edge);
        drawLine(g, c0x, c0y, c2x, c2y, edge);
        drawLine(g, c1x, c1y, c2x, c2y, edge);
    }

    // ----- Rendering helpers --------------------------------------------

    private void drawSlot(GuiGraphics g, Corner c, String id, boolean hovered) {
        int accent = id.isEmpty() ? ACCENT : SigilCatalog.byId(id).accent();
        int border;
        if (hovered) {
            // Pulse the accent on hover.
            float pulse = 0.5F + 0.5F * Mth.sin(System.currentTimeMillis() / 200.0F);
            border = TypeColors.withAlpha(TypeColors.brighten(accent, 0.4f), (int) (170 + 85 * pulse));
        } else {
            border = 0xFF000000 | TypeColors.darken(accent, 0.4f);
        }
        // A larger fill behind the slot leaves a 2 px border around it.
        g.fill(c.x() - 2, c.y() - 2, c.x() + SLOT + 2, c.y() + SLOT + 2, border);
        g.fill(c.x(), c.y(), c.x() + SLOT, c.y() + SLOT, id.isEmpty() ? 0xE00E0C12 : 0xEE14101A);
        g.fill(c.x(), c.y(), c.x() + SLOT, c.y() + 3, 0xFF000000 | accent);
        if (id.isEmpty()) {
            g.drawCenteredString(font, "\u00A78＋", c.x() + SLOT / 2, c.y() + SLOT / 2 - 8, 0xFFFFFF);
            g.drawCenteredString(font, "\u00A78" + (c.slot() + 1), c.x() + SLOT / 2, c.y() + SLOT - 12, 0xFFFFFF);
        } else {
            SigilCatalog.Entry e = SigilCatalog.byId(id);
            List<FormattedCharSequence> name = font.split(Component.literal(e.display()), SLOT - 6);
            // Centres the wrapped name vertically at 10 px per line, so a two-line name starts 10
            // px above the centre.
            int ty = c.y() + SLOT / 2 - name.size() * 5;
            for (FormattedCharSequence line : name) {
                g.drawCenteredString(font, line, c.x() + SLOT / 2, ty, 0xFFFFFF);
                ty += 10;
            }
            g.drawCenteredString(font, "\u00A77slot " + (c.slot() + 1), c.x() + SLOT / 2, c.y() + SLOT - 11, 0xFFFFFF);
        }
    }

    private void drawChip(GuiGraphics g, int x, int y, String id, boolean hovered) {
        SigilCatalog.Entry e = SigilCatalog.byId(id);
        // Equipped status is matched case-insensitively, but held is matched exactly.
        boolean isEquipped = isEquipped(id);
        boolean isHeld = id.equals(held);
        int accent = e.accent();
        int border;
        if (isHeld) {
            border = 0xFFFFFFFF;
        } else if (hovered) {
            border = TypeColors.withAlpha(TypeColors.brighten(accent, 0.4f), 220);
        } else {
            border = 0xFF000000 | TypeColors.darken(accent, 0.45f);
        }
        g.fill(x - 1, y - 1, x + CHIP_W + 1, y + CHIP_H + 1, border);
        // Equipped chips get a different background and a check-mark prefix.
        g.fill(x, y, x + CHIP_W, y + CHIP_H, isEquipped ? 0xE01A1620 : 0xEE100D14);
        g.fill(x, y, x + 3, y + CHIP_H, 0xFF000000 | accent);
        String label = (isEquipped ? "\u00A78✓ " : "") + e.display();
        g.drawString(font, label, x + 8, y + 6, 0xFFFFFF);
    }

    /** One ability as a Focus target chip — click selects, click again to clear. */
    private void drawFocusChip(GuiGraphics g, int x, int y, String abilityId, boolean hovered, boolean focused) {
        int accent = SigilCatalog.byId("focus").accent();
        int border;
        if (focused) {
            border = 0xFFFFFFFF;
        } else if (hovered) {
            border = TypeColors.withAlpha(TypeColors.brighten(accent, 0.4f), 220);
        } else {
            border = 0xFF000000 | TypeColors.darken(accent, 0.45f);
        }
        g.fill(x - 1, y - 1, x + CHIP_W + 1, y + CHIP_H + 1, border);
        g.fill(x, y, x + CHIP_W, y + CHIP_H, focused ? 0xE0102026 : 0xEE0D1114);
        g.fill(x, y, x + 3, y + CHIP_H, 0xFF000000 | accent);
        String name = CombatClientState.abilityName(abilityId);
        // Truncates the name so it fits inside the chip, leaving more width for the focused marker
        // (22 px) than for the plain colour code (14 px).
        String label = (focused ? "\u00A7b◈ " : "\u00A77") + font.plainSubstrByWidth(name, CHIP_W - (focused ? 22 : 14));
        g.drawString(font, label, x + 8, y + 6, 0xFFFFFF);
    }

    private void renderFocusTooltip(GuiGraphics g, String abilityId, boolean focused, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("\u00A7b" + CombatClientState.abilityName(abilityId)));
        lines.add(Component.literal(focused
                ? "\u00A77Your Focus target — \u00A7a\u221235%\u00A77 cooldown while \u00A7b\u00A7lFocus\u00A77 is equipped."
                : "\u00A77Click to make this your Focus target (\u00A7a\u221235%\u00A77 cooldown)."));
        lines.add(Component.literal("\u00A78Your other abilities run \u00A7c+10%\u00A78 while Focus is equipped."));
        if (focused) {
            lines.add(Component.literal("\u00A78Click again to clear."));
        }
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    private void renderSigilTooltip(GuiGraphics g, String id, int mouseX, int mouseY) {
        SigilCatalog.Entry e = SigilCatalog.byId(id);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(e.display()));
        // The lore line is added only when lore is non-null and non-empty.
        if (e.lore() != null && !e.lore().isEmpty()) {
            lines.add(Component.literal("\u00A77" + e.lore()));
        }
        if (isEquipped(id)) {
            lines.add(Component.literal("\u00A78Currently equipped"));
        }
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    private boolean isEquipped(String id) {
        // Checks exactly the three slots the corners show.
        for (int s = 0; s < 3; s++) {
            if (id.equalsIgnoreCase(equippedAt(s))) {
                return true;
            }
        }
        return false;
    }

    // ----- Input -------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Right-clicking a corner is consumed even when the slot is empty, and it sends a packet
        // only if the slot is occupied; right-clicks outside the corners go to super.
        if (button == 1) { // right-click a corner to clear
            for (Corner c : corners) {
                if (inBox((int) mouseX, (int) mouseY, c.x(), c.y(), SLOT, SLOT)) {
                    if (!equippedAt(c.slot()).isEmpty()) {
                        TelviVelNetwork.sendToServer(new C2S_SigilEquipPacket(c.slot(), ""));
                    }
                    return true;
                }
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // Corner: seat the held Sigil there, or clear the slot when nothing is held.
        for (Corner c : corners) {
            if (inBox((int) mouseX, (int) mouseY, c.x(), c.y(), SLOT, SLOT)) {
                if (!held.isEmpty()) {
                    TelviVelNetwork.sendToServer(new C2S_SigilEquipPacket(c.slot(), held));
                    // Cleared at once, without waiting for the server to confirm the equip.
                    held = "";
                } else if (!equippedAt(c.slot()).isEmpty()) {
                    TelviVelNetwork.sendToServer(new C2S_SigilEquipPacket(c.slot(), ""));
                }
                return true;
            }
        }
        // Chip = hold it for placement.
        for (int[] box : chipBoxes) {
            if (inBox((int) mouseX, (int) mouseY, box[0], box[1], CHIP_W, CHIP_H)) {
                String id = ownedList.get(box[2]);
                // Clicking the held chip releases it, and clicking another chip swaps to that one.
                held = id.equals(held) ? "" : id;
                return true;
            }
        }
        // Focus target chip = set it (click again to clear).
        for (int[] box : focusBoxes) {
            if (inBox((int) mouseX, (int) mouseY, box[0], box[1], CHIP_W, CHIP_H)) {
                String id = focusList.get(box[2]);
                String focused = sync().sigilFocus == null ? "" : sync().sigilFocus;
                // An empty id clears the focus when the clicked ability is already the target.
                TelviVelNetwork.sendToServer(new C2S_SigilFocusPacket(id.equals(focused) ? "" : id));
                return true;
            }
        }
        // Only left clicks that hit no box get here.
        held = ""; // clicking empty space drops the held sigil
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * A half-open box: with x=10 and w=56, it covers pixels 10 to 65.
     */
    private static boolean inBox(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static void drawLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        // Steps along the longer axis so dots are at most 1 px apart; with integer division, (0,0)
        // to (4,2) gives dots at (0,0),(1,0),(2,1),(3,1),(4,2).
        int steps = Math.max(dx, dy);
        // A zero-length line draws one dot and avoids dividing by zero.
        if (steps == 0) {
            g.fill(x1, y1, x1 + 2, y1 + 2, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int px = x1 + (x2 - x1) * i / steps, py = y1 + (y2 - y1) * i / steps;
            g.fill(px, py, px + 2, py + 2, color);
        }
    }
}
