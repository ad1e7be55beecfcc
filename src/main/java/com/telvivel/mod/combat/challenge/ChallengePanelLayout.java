package com.telvivel.mod.combat.challenge;

import java.util.Arrays;

/**
 * Pure layout math for the Challenge panel, kept free of rendering: a fixed-size box with a grid
 * of slots that flow across variable-width rows, and a status line with a centred button under
 * the grid. See reserved, gridTop, slotWidth and button.
 */
public final class ChallengePanelLayout {

    private ChallengePanelLayout() {}

    public static final int BOX_W = 280;
    public static final int BOX_H = 182;

    /** Slots per row. */
    private static final int[] ROW_SIZES = {3, 2, 2};
    public static final int ROWS = ROW_SIZES.length;
    /**
     * SLOTS is derived from ROW_SIZES, so changing the row sizes moves LEVEL_SLOT and shifts every
     * slot index after the changed row.
     */
    public static final int SLOTS = Arrays.stream(ROW_SIZES).sum();
    /** The last slot. */
    public static final int LEVEL_SLOT = SLOTS - 1;
    public static final int GAP = 3;
    public static final int CELL_H = 12;
    public static final int CELL_GAP = 4;
    public static final int ROW_GAP = 2;
    public static final int BAR_GAP = 3;
    public static final int BAR_H = 12;
    public static final int PAD = 3;

    /** Total height taken by the grid and the status line under it. */
    public static final int SPACE =
        PAD + ROWS * CELL_H + (ROWS - 1) * ROW_GAP + BAR_GAP + BAR_H;

    public record Rect(int x, int y, int w, int h) {
        public boolean contains(double mx, double my) {
            // The rectangle is half-open, so a point on the right or bottom edge falls outside it.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }

        public int bottom() {
            return y + h;
        }

        public int right() {
            return x + w;
        }
    }

    /** The band reserved under the box, or 0 when the screen is too short for box and band. */
    public static int reserved(final int screenH) {
        // SPACE works out to 3+36+4+3+12=58, so the band is reserved only when screenH is at least
        // 240.
        return screenH >= BOX_H + SPACE ? SPACE : 0;
    }

    /**
     * Where the grid sits: below the box when there is room, otherwise pinned to the bottom of the
     * screen.
     */
    public static int gridTop(final int topY, final int screenH) {
        // When the screen is too short, the grid is pushed up so the status line ends at the
        // screen bottom, and it is clamped at 0 so it never goes above the top edge.
        return reserved(screenH) > 0 ? topY + BOX_H + PAD : Math.max(0, screenH - (SPACE - PAD));
    }

    /** Every cell in a row shares a width that fills the box less the gaps between cells. */
    public static int cellWidth(final int rowSize) {
        // Integer division floors the result. For example, a row of 3 gives (280-2*4)/3=90, which
        // leaves 2 pixels unused. A rowSize of 0 would divide by zero.
        return (BOX_W - (rowSize - 1) * CELL_GAP) / rowSize;
    }

    /** The width a slot draws at, matching the row it sits in. */
    public static int slotWidth(final int slot) {
        return cellWidth(ROW_SIZES[rowOf(slot)]);
    }

    /**
     * One slot cell under the box, x measured from the panel's left edge. Rows are centred as a
     * whole, so any rounding leftover is split on both sides.
     */
    public static Rect cell(final int leftX, final int gridTop, final int slot) {
        final int row = rowOf(slot);
        final int col = slot - firstOf(row);
        final int n = ROW_SIZES[row];
        final int w = cellWidth(n);
        // Any remainder from the integer division in cellWidth is split across both sides. For
        // example, n=3 gives w=(280-8)/3=90, the cells cover 278, so inset=1.
        final int inset = (BOX_W - (n * w + (n - 1) * CELL_GAP)) / 2;
        return new Rect(leftX + inset + col * (w + CELL_GAP), gridTop + row * (CELL_H + ROW_GAP), w, CELL_H);
    }

    private static int rowOf(final int slot) {
        // Slots outside 0..SLOTS-1 throw, which also protects the ROW_SIZES lookups in slotWidth
        // and cell.
        if (slot < 0 || slot >= SLOTS) {
            throw new IllegalArgumentException("slot " + slot);
        }
        int first = 0;
        for (int r = 0; r < ROWS; r++) {
            if (slot < first + ROW_SIZES[r]) {
                return r;
            }
            first += ROW_SIZES[r];
        }
        // This is unreachable while the bounds check above holds, because the row sizes sum to
        // SLOTS.
        throw new IllegalStateException("slot " + slot);
    }

    private static int firstOf(final int row) {
        int f = 0;
        for (int r = 0; r < row; r++) {
            f += ROW_SIZES[r];
        }
        return f;
    }

    /** The status line stretches across the box under the grid. */
    public static Rect bar(final int leftX, final int gridTop) {
        return new Rect(leftX, gridTop + ROWS * CELL_H + (ROWS - 1) * ROW_GAP + BAR_GAP, BOX_W, BAR_H);
    }

    /** Sized to its label, with a minimum width, centred on the status line. */
    public static Rect button(final int leftX, final int gridTop, final int textW) {
        final Rect bar = bar(leftX, gridTop);
        // The label gets 6 pixels of padding on each side, and the width is at least 56.
        final int w = Math.max(56, textW + 6 + 6);
        return new Rect(leftX + (BOX_W - w) / 2, bar.y(), w, BAR_H);
    }

    /** How much text fits beside a centred button. */
    public static int sideText(final int buttonW) {
        // This is half of the space left beside the button, minus a 6-pixel margin. For example, a
        // 56-wide button leaves (280-56)/2-6=106. The result goes negative once buttonW is above
        // 268.
        return (BOX_W - buttonW) / 2 - 6;
    }
}
