/*
 * Drawing helpers shared by the emote screens: a box with clipped corners, a small padlock glyph,
 * text truncated to a pixel width with an ellipsis, and a mapping from tier strings to colors.
 */
package com.telvivel.mod.emote.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Shared pill drawing plus the tier color key. */
final class EmoteUi {
	static final int FREE = 0xFFFFFFFF, EARNED = 0xFFFFC23D, PAID = 0xFFB98CFF;

	private EmoteUi() {}

	static void pill(GuiGraphics g, EmoteLayouts.Rect r, int fill, int border) {
		int x0 = r.x(), y0 = r.y(), x1 = r.x() + r.w(), y1 = r.y() + r.h();
		// Two overlapping border fills, each one pixel short at the corners, give the clipped
		// corners; the interior fill inset by one pixel leaves a 1-pixel border.
		g.fill(x0 + 1, y0, x1 - 1, y1, border);
		g.fill(x0, y0 + 1, x1, y1 - 1, border);
		g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, fill);
	}

	/**
	 * A 5x7 pixel glyph: the shackle fills rows 0-2 and the body rows 3-6.
	 */
	static void lock(GuiGraphics g, int x, int y, int color) {
		g.fill(x + 1, y, x + 4, y + 1, color);
		g.fill(x + 1, y, x + 2, y + 3, color);
		g.fill(x + 3, y, x + 4, y + 3, color);
		g.fill(x, y + 3, x + 5, y + 7, color);
	}

	/** Width-bounded string truncated with an ellipsis. */
	static String fit(Font font, String text, int width) {
		if (font.width(text) <= width) return text;
		String dots = "...";
		// Clamped at 0, so on very narrow widths the result is just the dots, which can still be
		// wider than width.
		int room = Math.max(0, width - font.width(dots));
		return font.plainSubstrByWidth(text, room) + dots;
	}

	static int tierColor(String tier) {
		// A null tier is mapped to an empty string first because a string switch cannot take null;
		// null and unknown tiers both get FREE.
		return switch (tier == null ? "" : tier) {
			case "earned" -> EARNED;
			case "paid" -> PAID;
			default -> FREE;
		};
	}
}
