/*
 * Lists the client's emote definitions filtered by one of ten category tabs, sorted by name and
 * split into pages of 24 cells. Clicking a cell selects an emote by id; Play, the eight favorite
 * slots and the prompt toggle then act on that selection, with favorite and prompt changes sent as
 * requests through EmoteClient instead of being changed here. The screen keeps only the category
 * index, page, selected id and filtered list, while ownership, favorites and the prompt flag are
 * read from EmoteStateClient on every frame, so they show up as soon as that state changes. Any
 * change of category must be followed by refresh so the list and page agree.
 */
package com.telvivel.mod.emote.ui;

import com.telvivel.mod.emote.EmoteClient;
import com.telvivel.mod.emote.EmoteClip;
import com.telvivel.mod.emote.EmoteDefsClient;
import com.telvivel.mod.emote.EmoteStateClient;
import com.telvivel.mod.emote.net.C2S_EmoteRequestPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Emote library with category tabs, paging, play, wheel favorites and a prompt toggle. */
public final class EmoteMenuScreen extends Screen {
	/**
	 * CATEGORIES and LABELS are parallel by index, and the same index picks a tab rect, so both
	 * must hold exactly as many entries as the layout's ten tabs.
	 */
	private static final String[] CATEGORIES = {"greetings", "paired", "group", "trainer",
		"partner", "signature", "prestige", "dance", "reaction", "seasonal"};
	private static final String[] LABELS = {"Greetings", "Paired", "Group", "Trainer", "Partner",
		"Signatures", "Prestige", "Dances", "Reactions", "Seasonal"};
	private static final int PANEL = 0xD0141822, EDGE = 0xFF5A6278, HOT = 0xFFFFD36B;

	private EmoteLayouts.Menu layout;
	private int category, page;
	/**
	 * Holds an id rather than a definition, so the selection survives refresh and category changes
	 * even when the emote is not in the current list.
	 */
	private String selected;
	private List<EmoteClip.Emote> list = List.of();

	public EmoteMenuScreen() {
		super(Component.literal("Emotes"));
	}

	@Override
	protected void init() {
		// init runs again on resize, so the layout is rebuilt for the new size before the list is
		// refreshed.
		layout = EmoteLayouts.menu(width, height);
		refresh();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	public void refresh() {
		List<EmoteClip.Emote> out = new ArrayList<>();
		for (EmoteClip.Emote e : EmoteDefsClient.all())
			if (CATEGORIES[category].equals(e.category())) out.add(e);
		out.sort(Comparator.comparing(EmoteClip.Emote::name));
		list = out;
		// Keeps the current page but clamps it: with 30 entries there are 2 pages, so a page of 3
		// becomes 1.
		page = Math.max(0, Math.min(page, pages() - 1));
	}

	private int pages() {
		// Ceiling division with a floor of 1: 25 entries give (25+23)/24 = 2, and an empty list
		// still gives 1, so the clamp in refresh never goes negative.
		return Math.max(1, (list.size() + EmoteLayouts.PAGE - 1) / EmoteLayouts.PAGE);
	}

	private EmoteClip.Emote selectedDef() {
		// Looks the id up again each time, so this returns null once the definition is no longer
		// known.
		return selected == null ? null : EmoteDefsClient.get(selected);
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (button != 0) return super.mouseClicked(mx, my, button);
		// Checks run in a fixed order, tabs, cells, pager, play, favorites, prompts, and the first
		// hit consumes the click.
		for (int i = 0; i < layout.tabs().length; i++)
			if (layout.tabs()[i].contains(mx, my)) {
				category = i;
				page = 0;
				refresh();
				return true;
			}
		for (int i = 0; i < EmoteLayouts.PAGE; i++) {
			int index = page * EmoteLayouts.PAGE + i;
			// Empty cells on the last page ignore clicks.
			if (index < list.size() && layout.cells()[i].contains(mx, my)) {
				selected = list.get(index).id();
				return true;
			}
		}
		// A pager click at the first or last page is not consumed here and falls through to the
		// later checks.
		if (layout.prev().contains(mx, my) && page > 0) {
			page--;
			return true;
		}
		if (layout.next().contains(mx, my) && page < pages() - 1) {
			page++;
			return true;
		}
		EmoteClip.Emote def = selectedDef();
		if (layout.play().contains(mx, my)) {
			// The click on Play is consumed even with no selection or an unowned emote; when it
			// does act, the screen closes before the emote starts.
			if (def != null && EmoteStateClient.owns(def.id())) {
				onClose();
				EmoteClient.start(def.id());
			}
			return true;
		}
		for (int i = 0; i < EmoteLayouts.FAVORITE_SLOTS; i++)
			if (layout.favorites()[i].contains(mx, my)) {
				if (def != null) {
					// Clicking the slot that already holds the selected emote sends an empty id to
					// clear it; any other slot is assigned the selection. Without a selection the
					// click is only consumed.
					boolean clear = def.id().equals(EmoteStateClient.favorite(i));
					EmoteClient.request(C2S_EmoteRequestPacket.FAVORITE, clear ? "" : def.id(), i);
				}
				return true;
			}
		if (layout.prompts().contains(mx, my)) {
			// Sends the opposite of the current hide flag as 1 or 0; the flag is not changed here,
			// so the button label flips only once the client state updates.
			EmoteClient.request(C2S_EmoteRequestPacket.PREFS, "",
				EmoteStateClient.hidePrompts() ? 0 : 1);
			return true;
		}
		return super.mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
		// Scrolling down (negative) moves forward a page; the scroll is consumed even at either
		// end.
		if (scrollY < 0 && page < pages() - 1) page++;
		else if (scrollY > 0 && page > 0) page--;
		return true;
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float partialTick) {
		super.render(g, mx, my, partialTick);
		g.drawCenteredString(font, title, width / 2, layout.title().y(), 0xFFFFFFFF);
		for (int i = 0; i < layout.tabs().length; i++) {
			EmoteLayouts.Rect r = layout.tabs()[i];
			boolean on = i == category, hot = r.contains(mx, my);
			EmoteUi.pill(g, r, on ? 0xE0303A52 : PANEL, on || hot ? HOT : EDGE);
			g.drawCenteredString(font, LABELS[i], r.centerX(), r.y() + 3,
				on ? 0xFFFFFFFF : 0xFFC8CDD8);
		}
		for (int i = 0; i < EmoteLayouts.PAGE; i++) {
			int index = page * EmoteLayouts.PAGE + i;
			// Break rather than continue, because every later index on this page is also past the
			// end of the list.
			if (index >= list.size()) break;
			EmoteClip.Emote e = list.get(index);
			EmoteLayouts.Rect r = layout.cells()[i];
			boolean owned = EmoteStateClient.owns(e.id()), sel = e.id().equals(selected),
				hot = r.contains(mx, my);
			EmoteUi.pill(g, r, sel ? 0xE0303A52 : PANEL, sel || hot ? HOT : EDGE);
			// A 2-pixel stripe on the cell's left edge shows the tier color.
			g.fill(r.x() + 2, r.y() + 3, r.x() + 4, r.y() + r.h() - 3, EmoteUi.tierColor(e.tier()));
			// Unowned cells leave 8 more pixels on the right for the lock glyph drawn at the right
			// edge minus 10.
			int room = r.w() - (owned ? 12 : 20);
			g.drawString(font, EmoteUi.fit(font, e.name(), room), r.x() + 7, r.y() + 6,
				owned ? 0xFFFFFFFF : 0xFF8A8F9C, false);
			if (!owned) EmoteUi.lock(g, r.x() + r.w() - 10, r.y() + 6, 0xFF8A8F9C);
		}
		if (list.isEmpty())
			g.drawCenteredString(font, "Nothing here yet.", width / 2, layout.cells()[0].y() + 40,
				0xFF8A8F9C);
		drawSmallButton(g, layout.prev(), "<", page > 0, mx, my);
		drawSmallButton(g, layout.next(), ">", page < pages() - 1, mx, my);
		g.drawCenteredString(font, "Page " + (page + 1) + " of " + pages(), width / 2,
			layout.pageText().y(), 0xFFB8BDC9);
		EmoteClip.Emote def = selectedDef();
		if (def != null) {
			boolean owned = EmoteStateClient.owns(def.id());
			// A null howToGet counts as empty, so only the name is shown.
			String how = owned ? "Owned" : def.howToGet() == null ? "" : def.howToGet();
			String full = how.isEmpty() ? def.name() : def.name() + "    " + how;
			String shown = EmoteUi.fit(font, full, layout.detail().w());
			g.drawCenteredString(font, shown, width / 2, layout.detail().y(),
				owned ? 0xFFFFFFFF : 0xFFFFD36B);
			// The full text is shown, wrapped at 220 pixels, only when the detail line was
			// truncated and the cursor is over it.
			if (!shown.equals(full) && layout.detail().contains(mx, my)) {
				List<FormattedCharSequence> lines =
					font.split(Component.literal(full), 220);
				g.renderTooltip(font, lines, mx, my);
			}
		} else g.drawCenteredString(font, "Pick an emote.", width / 2, layout.detail().y(),
			0xFF8A8F9C);
		boolean canPlay = def != null && EmoteStateClient.owns(def.id());
		drawSmallButton(g, layout.play(), "Play", canPlay, mx, my);
		for (int i = 0; i < EmoteLayouts.FAVORITE_SLOTS; i++) {
			EmoteLayouts.Rect r = layout.favorites()[i];
			String fav = EmoteStateClient.favorite(i);
			// A favorite slot is highlighted when it holds the current selection; its number is
			// dimmed when the slot is empty.
			boolean holds = def != null && def.id().equals(fav), hot = r.contains(mx, my);
			EmoteUi.pill(g, r, holds ? 0xE0574A1E : PANEL, holds || hot ? HOT : EDGE);
			g.drawCenteredString(font, String.valueOf(i + 1), r.centerX(), r.y() + 3,
				fav.isEmpty() ? 0xFF8A8F9C : 0xFFFFFFFF);
			if (hot) {
				EmoteClip.Emote in = fav.isEmpty() ? null : EmoteDefsClient.get(fav);
				g.renderTooltip(font, Component.literal(in == null
					? "Wheel slot " + (i + 1) + ": empty"
					: "Wheel slot " + (i + 1) + ": " + in.name()), mx, my);
			}
		}
		drawSmallButton(g, layout.prompts(),
			EmoteStateClient.hidePrompts() ? "Prompts: Off" : "Prompts: On", true, mx, my);
	}

	private void drawSmallButton(GuiGraphics g, EmoteLayouts.Rect r, String label,
			boolean enabled, int mx, int my) {
		// The enabled flag changes only the look; mouseClicked checks its own conditions for each
		// button.
		boolean hot = enabled && r.contains(mx, my);
		EmoteUi.pill(g, r, PANEL, hot ? HOT : EDGE);
		g.drawCenteredString(font, label, r.centerX(), r.y() + 3,
			enabled ? 0xFFFFFFFF : 0xFF5A6070);
	}
}
