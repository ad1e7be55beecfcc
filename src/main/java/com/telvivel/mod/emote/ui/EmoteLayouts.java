/*
 * Computes the pixel rectangles for the emote wheel, the emote library menu and two small overlays
 * (a row of three buttons with a thin strip under it, and a bar with a text line) from the current
 * window size. Rect is the shared value type with hit-testing, overlap and mirroring; each layout
 * record bundles its rects, with interactive() listing the clickable ones and all() adding the
 * text-only ones. The menu is a fixed 426x240 block centered in the window, while the wheel's ring
 * radius shrinks on short windows. hover picks a wheel slot from the cursor's angle, not from the
 * slot rectangles.
 */
package com.telvivel.mod.emote.ui;

import java.util.ArrayList;
import java.util.List;

/** Pure pixel geometry for the emote screens. */
public final class EmoteLayouts {
	public static final int PILL_W = 52, PILL_H = 22, DISC = 40, SLOTS = 8;
	public static final int BASE_W = 426, BASE_H = 240;
	public static final int COLUMNS = 4, ROWS = 6, PAGE = COLUMNS * ROWS;
	public static final int FAVORITE_SLOTS = 8;

	private EmoteLayouts() {}

	public record Rect(int x, int y, int w, int h) {
		public boolean contains(double px, double py) {
			// Half-open on the right and bottom, so Rect(0,0,10,10) contains x=9.9 but not x=10,
			// and two adjacent rects never both claim a point.
			return px >= x && px < x + w && py >= y && py < y + h;
		}

		public int centerX() {
			return x + w / 2;
		}

		public int centerY() {
			return y + h / 2;
		}

		public boolean overlaps(Rect o) {
			// Strict comparisons mean rects that only share an edge do not count as overlapping.
			return x < o.x + o.w && o.x < x + w && y < o.y + o.h && o.y < y + h;
		}

		public Rect mirror(int width) {
			// Reflects across the vertical center of a width-wide area: with width 400, x=300 and
			// w=52 gives x=48, so the left gap equals the original right gap.
			return new Rect(width - x - w, y, w, h);
		}
	}

	public record Wheel(int cx, int cy, int radius, Rect[] slots, Rect center, Rect nameLine, Rect hintLine) {
		public List<Rect> interactive() {
			// Copied into an ArrayList because List.of is immutable and the callers append to the
			// result.
			List<Rect> out = new ArrayList<>(List.of(slots));
			out.add(center);
			return out;
		}

		public List<Rect> all() {
			List<Rect> out = interactive();
			out.add(nameLine);
			out.add(hintLine);
			return out;
		}
	}

	public static Wheel wheel(int w, int h) {
		double cx = w / 2.0, cy = h / 2.0;
		// Largest ring that keeps both text lines clear on short windows.
		int radius = Math.max(0, Math.min(76, h / 2 - 44));
		Rect[] slots = new Rect[SLOTS];
		// Top through the right side to bottom; the top and bottom cards are
		// centered horizontally.
		for (int i = 0; i <= 4; i++) {
			// Screen y grows downward, so i=0 is -90 degrees (straight up), i=2 is 0 (right) and
			// i=4 is 90 (straight down).
			double a = Math.toRadians(-90 + 45 * i);
			double px = cx + radius * Math.cos(a), py = cy + radius * Math.sin(a);
			int x = (int) Math.round(px - PILL_W / 2.0);
			// Uses the same integer formula as the center disc, so on odd widths the top and
			// bottom cards line up with the disc instead of drifting by a rounding pixel.
			if (i == 0 || i == 4) x = (w - PILL_W) / 2;
			slots[i] = new Rect(x, (int) Math.round(py - PILL_H / 2.0), PILL_W, PILL_H);
		}
		// The left side is the exact horizontal mirror of the right side.
		for (int i = 5; i < SLOTS; i++) slots[i] = slots[SLOTS - i].mirror(w);
		Rect center = new Rect((w - DISC) / 2, (int) Math.round(cy - DISC / 2.0), DISC, DISC);
		Rect name = new Rect(20, h - 28, w - 40, 9);
		Rect hint = new Rect(20, h - 16, w - 40, 9);
		// The stored center is the integer half of the size, and hover measures from it.
		return new Wheel(w / 2, h / 2, radius, slots, center, name, hint);
	}

	/** Slot whose 45-degree sector contains the cursor, or -1 for the center. */
	public static int hover(Wheel wheel, double mx, double my) {
		double dx = mx - wheel.cx(), dy = my - wheel.cy();
		// DISC*DISC/4 is 20 squared, so anything within a 20-pixel circle of the center reports
		// the center, however far the angle points.
		if (dx * dx + dy * dy <= DISC * DISC / 4.0) return -1;
		// Adding 90 makes straight up 0 degrees and turns the atan2 range into -90..270; rounding
		// by 45 picks the nearest slot, so each sector spans plus or minus 22.5 degrees.
		double deg = Math.toDegrees(Math.atan2(dy, dx)) + 90.0;
		int slot = (int) Math.round(deg / 45.0);
		// Wraps negative rounding results: a cursor up-left at -135 degrees becomes -45, rounds to
		// -1, and ((-1 % 8) + 8) % 8 gives slot 7.
		return ((slot % SLOTS) + SLOTS) % SLOTS;
	}

	public record Menu(Rect title, Rect[] tabs, Rect[] cells, Rect prev, Rect pageText, Rect next,
			Rect detail, Rect play, Rect[] favorites, Rect prompts) {
		public List<Rect> interactive() {
			List<Rect> out = new ArrayList<>(List.of(tabs));
			out.addAll(List.of(cells));
			out.add(prev);
			out.add(next);
			out.add(play);
			out.addAll(List.of(favorites));
			out.add(prompts);
			return out;
		}

		public List<Rect> all() {
			List<Rect> out = interactive();
			out.add(title);
			out.add(pageText);
			out.add(detail);
			return out;
		}
	}

	public static Menu menu(int w, int h) {
		// On windows smaller than the base size these offsets go negative and the block extends
		// past the edges.
		int ox = (w - BASE_W) / 2, oy = (h - BASE_H) / 2;
		Rect title = new Rect(ox + 173, oy + 6, 80, 9);
		// Two rows of five tabs at an 80-pixel pitch; indices 0-4 form the top row and 5-9 the
		// second.
		Rect[] tabs = new Rect[10];
		for (int i = 0; i < 5; i++) {
			tabs[i] = new Rect(ox + 15 + i * 80, oy + 18, 76, 14);
			tabs[5 + i] = new Rect(ox + 15 + i * 80, oy + 34, 76, 14);
		}
		Rect[] cells = new Rect[PAGE];
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLUMNS; c++)
				cells[r * COLUMNS + c] = new Rect(ox + 15 + c * 100, oy + 54 + r * 23, 96, 20);
		Rect prev = new Rect(ox + 170, oy + 192, 14, 14);
		Rect next = new Rect(ox + 242, oy + 192, 14, 14);
		Rect pageText = new Rect(ox + 188, oy + 195, 50, 9);
		Rect detail = new Rect(ox + 15, oy + 210, 396, 9);
		Rect play = new Rect(ox + 72, oy + 222, 64, 14);
		Rect[] favorites = new Rect[FAVORITE_SLOTS];
		for (int i = 0; i < FAVORITE_SLOTS; i++)
			favorites[i] = new Rect(ox + 142 + i * 18, oy + 222, 16, 14);
		Rect prompts = new Rect(ox + 290, oy + 222, 64, 14);
		return new Menu(title, tabs, cells, prev, pageText, next, detail, play, favorites, prompts);
	}

	public record Rps(Rect title, Rect[] buttons, Rect timer) {
		public List<Rect> all() {
			List<Rect> out = new ArrayList<>(List.of(buttons));
			out.add(title);
			out.add(timer);
			return out;
		}
	}

	public static Rps rps(int w, int h) {
		// Three 72-wide buttons at an 80 pitch span 232 pixels, so starting 116 left of center
		// keeps the row centered.
		int cy = h / 2, x0 = w / 2 - 116;
		Rect[] buttons = {
			new Rect(x0, cy + 30, 72, 20), new Rect(x0 + 80, cy + 30, 72, 20),
			new Rect(x0 + 160, cy + 30, 72, 20)
		};
		return new Rps(new Rect(w / 2 - 40, cy + 14, 80, 9), buttons,
			new Rect(w / 2 - 120, cy + 56, 240, 3));
	}

	public record Wrestle(Rect bar, Rect text) {}

	/**
	 * The bar and the text line share the same centered 160-pixel column.
	 */
	public static Wrestle wrestle(int w, int h) {
		return new Wrestle(new Rect(w / 2 - 80, h / 2 + 30, 160, 8),
			new Rect(w / 2 - 80, h / 2 + 42, 160, 9));
	}
}
