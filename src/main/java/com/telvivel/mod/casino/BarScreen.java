package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Bar;
import com.primeapi.mod.casino.net.BarState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * The bar's drink menu: a cream card listing each shelf's drinks, with a VIP
 * band above it for VIP guests and a single column at the soda fountain.
 */
final class BarScreen extends PlayScreen {

	private static final int CARD_W = 392;
	private static final int CARD_H = 168;
	/** Width of one column of drinks. */
	private static final int COLUMN = 178;
	private static final int ROW = 14;
	/** Height of the VIP band drawn above the card. */
	private static final int VIP_BAND = 64;
	/** Card height at the soda fountain. */
	private static final int SODA_H = 124;
	/** Room left for the glass icon before the drink's name. */
	private static final int GLASS_ROOM = 22;
	private static final float GLASS_TALL = 12.5F;
	private static final float GLASS_SIZE = 1.9F;

	private static final int CREAM = 0xF6EEDA;
	private static final int CREAM_LOW = 0xEADFC6;
	private static final int RULE = 0xC9A227;
	private static final int WORDS = 0x2A0B4A;
	private static final int HEAD = 0x8A6A12;
	private static final int PINK = 0xFF4F9A;
	private static final int PRIME = 0x6A1FB0;

	/** A menu index and its hit box, in screen coordinates. */
	private record Row(int drink, int x, int y, int w) {
		boolean holds(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + ROW;
		}
	}

	private final List<Row> rows = new ArrayList<>();
	private final double opened = SlotView.clock();

	/** How far the menu has faded in, 0 to 1. */
	private float there;
	private long last = System.nanoTime();

	private int left, top;

	/** Fades in once the bar has settled; until then follows the seat camera. */
	@Override
	float shown() {
		long now = System.nanoTime();
		// Elapsed time comes from the last call, so the fade rate does not depend on the frame
		// rate.
		float dt = (now - last) / 1_000_000_000F;
		last = now;
		there = BarClient.settled()
				? Math.min(1F, there + dt * 5F)
				: Mth.clamp((SeatCamera.weight() - 0.45F) / 0.5F, 0F, 1F);
		return there;
	}

	@Override
	boolean leaves() {
		return false;
	}

	/** The line above the menu. */
	@Override
	String said() {
		return spoken();
	}

	/** Whoever is talking, and what they are saying. */
	static String spoken() {
		String note = CasinoClient.note();
		String name = BarClient.tender();
		return !note.isEmpty() && !name.isEmpty() ? name + ": " + note : note;
	}

	/** What a drink does, shown while the cursor is over it. */
	static String does(Bar.Drink drink) {
		String what = switch (drink.effect()) {
			case "smoke" -> "Smoke curls from your head, and each footstep leaves an ember.";
			case "ember" -> "A puff of flame leaves your mouth each time you jump.";
			case "stars" -> "Star motes drift round you, and a comet's tail follows when you run.";
			case "coins" -> "Gold coins burst round you each time you win at a game.";
			case "feather" -> "In the City you jump twice as high and come down slowly.";
			case "mist" -> "Cold mist pours off you and pools round your feet.";
			case "crown" -> "A crown of gold light floats over your head.";
			case "clear" -> "One glass and you are sober.";
			default -> "";
		};
		return !what.isEmpty() && drink.minutes() > 0 ? what + " Lasts " + drink.minutes() + " minutes." : what;
	}

	/** Whether the VIP band shows: the guest is VIP and this is not the soda fountain. */
	private static boolean vip() {
		BarView view = BarClient.own();
		return view != null && view.state != null && view.state.vip() && !view.state.soda();
	}

	/** Whether this bar is the soda fountain. */
	private static boolean soda() {
		BarView view = BarClient.own();
		return view != null && view.state != null && view.state.soda();
	}

	private static int cardHeight() {
		return soda() ? SODA_H : CARD_H;
	}

	@Override
	void lay() {
		int extra = vip() ? VIP_BAND : 0;
		left = (width - CARD_W) / 2;
		// The band is drawn above top, so top is pushed down by its height; the floor of 4 plus
		// the band keeps the band's upper edge on screen, and the 30 leaves room for the Hide
		// button and the balance line below.
		top = Math.max(4 + extra, (height - cardHeight() - extra - 30) / 2 + extra);
		button(width / 2 - 30, top + cardHeight() + 8, 60, 16, "Hide", BarClient::hideMenu);
	}

	/** Text in our palette, at paint()'s eased alpha. */
	private void ink(GuiGraphics g, String text, int x, int y, int rgb, float much) {
		int alpha = Mth.clamp((int) (255F * there * much), 0, 255);
		// Near-transparent text is skipped rather than drawn at a tiny alpha.
		if (alpha > 8) {
			g.drawString(font, text, x, y, (alpha << 24) | rgb, false);
		}
	}

	@Override
	void paint(GuiGraphics g, int mx, int my) {
		BarView view = BarClient.own();
		BarState state = view == null ? null : view.state;
		long balance = state == null ? 0L : Math.max(0L, state.balance());
		boolean cutOff = state != null && state.cutOff();
		int middle = width / 2;
		boolean soda = soda();
		int tall = cardHeight();
		int band = vip() ? VIP_BAND : 0;

		// The card: a border, a cream gradient and an inner rule.
		g.fill(left - 2, top - band - 2, left + CARD_W + 2, top + tall + 2, tint(RULE, 255));
		g.fillGradient(left, top - band, left + CARD_W, top + tall, tint(CREAM, 252), tint(CREAM_LOW, 252));
		outline(g, left + 4, top - band + 4, left + CARD_W - 4, top + tall - 4, tint(RULE, 200));
		// Rows are rebuilt every frame by the layout methods below; clicks test against whatever
		// the last paint left here.
		rows.clear();

		// The reserve band adds its rows first, so they are tested and drawn like any other row.
		if (band > 0) {
			reserve(g, top - band, middle);
		}

		// The title, at double scale.
		String title = soda ? "SODA FOUNTAIN" : "LOUNGE";
		if (there > 0.05F) {
			g.pose().pushPose();
			g.pose().translate(middle, top + 9, 0);
			g.pose().scale(2F, 2F, 1F);
			g.drawString(font, title, -font.width(title) / 2, 0, tint(PINK, 255), false);
			g.pose().popPose();
		}

		List<Bar.Drink> menu = BarClient.menu();

		if (soda) {
			sodas(g, menu, middle);
		} else {
			lounge(g, menu, middle);
		}

		Row over = null;
		for (Row row : rows) {
			Bar.Drink drink = menu.get(row.drink());
			// A row is dimmed when the balance cannot cover it, or when the guest is cut off and
			// the drink has strength and does not clear; clearing and zero-strength drinks stay
			// pourable while cut off.
			boolean poured = balance >= drink.price() && !(cutOff && !drink.clears() && drink.strength() > 0);
			float much = poured ? 1F : 0.36F;
			boolean hot = row.holds(mx, my);
			if (hot) {
				over = row;
			}
			if (hot && poured) {
				g.fill(row.x() - 2, row.y(), row.x() + row.w() + 2, row.y() + ROW - 1, tint(RULE, 46));
			}
			// The drink's glass, left of its name.
			Glasses.Shape glass = Glasses.of(drink.glass());
			// The glass is scaled to fit GLASS_TALL pixels of height, but never above GLASS_SIZE,
			// so short glasses are not blown up.
			Glasses.icon(g, glass, row.x() + 11F - 1F, row.y() + ROW - 1,
					Math.min(GLASS_SIZE, GLASS_TALL / Glasses.tall(glass)), there * much);
			int name = row.x() + 12 + 10;
			int price = row.x() + row.w() - font.width(money(drink.price()));
			ink(g, drink.name(), name, row.y() + 3, drink.shelf() == 2 ? PRIME : WORDS, much);
			ink(g, money(drink.price()), price, row.y() + 3, WORDS, much);
			// Dotted leader between the name and the price.
			for (int x = name + font.width(drink.name()) + 4; x < price - 3; x += 3) {
				g.fill(x, row.y() + 9, x + 1, row.y() + 9 + 1, tint(WORDS, (int) (110F * much)));
			}
		}

		String held = "Balance " + money(balance);
		words(g, held, middle - 40 - font.width(held), top + tall + 12, 0xFFF0B0);
		if (state != null && !soda) {
			words(g, "Tolerance " + state.tolerance() + " of 10", middle + 40, top + tall + 12, 0xFFF0B0);
		}

		// What this one is for, drawn after everything it might sit on.
		if (over != null) {
			String what = does(menu.get(over.drink()));
			if (!what.isEmpty() && there > 0.6F) {
				int w = font.width(what) + 10;
				// Clamped so the tooltip stays at least 4 pixels inside the screen edges.
				int x = Mth.clamp(mx + 10, 4, width - w - 4);
				int y = Mth.clamp(my + 14, 4, height - 22);
				g.fill(x - 1, y - 1, x + w + 1, y + 17, tint(RULE, 255));
				g.fill(x, y, x + w, y + 16, tint(WORDS, 250));
				g.drawString(font, what, x + 5, y + 4, tint(0xFFF0B0, 255), false);
			}
		}
	}

	/**
	 * The lounge: classics and prime drinks in two columns, the crowned drink
	 * alone above them and the spring drink alone below.
	 */
	private void lounge(GuiGraphics g, List<Bar.Drink> menu, int middle) {
		List<Integer> classics = new ArrayList<>();
		List<Integer> primes = new ArrayList<>();
		int crowned = -1;
		int spring = -1;
		// Every classic and prime drink is collected, but only the first drink of shelf 2 and of
		// shelf 3 is kept; later ones are not shown.
		for (int i = 0; i < menu.size(); i++) {
			int shelf = menu.get(i).shelf();
			if (shelf == 0) {
				classics.add(i);
			} else if (shelf == 1) {
				primes.add(i);
			} else if (shelf == 2 && crowned < 0) {
				crowned = i;
			} else if (shelf == 3 && spring < 0) {
				spring = i;
			}
		}

		// Two columns with a hairline between.
		int gutter = 12;
		int leftX = left + gutter;
		int rightX = left + CARD_W - gutter - COLUMN;
		int middleLine = middle;

		// The crowned drink sits alone above the columns.
		if (crowned >= 0) {
			// 89 is half of COLUMN, centring the row on the card.
			rows.add(new Row(crowned, middleLine - 89, top + 30, COLUMN));
		}

		g.fill(left + 16, top + 47, left + CARD_W - 16, top + 48, tint(RULE, 220));

		String l = "CLASSICS";
		String r = "PRIME DRINKS";
		ink(g, l, leftX + (COLUMN - font.width(l)) / 2, top + 51, HEAD, 1F);
		ink(g, r, rightX + (COLUMN - font.width(r)) / 2, top + 51, HEAD, 1F);

		// Each column shows at most six drinks, matching the hairline's length of six rows.
		for (int i = 0; i < classics.size() && i < 6; i++) {
			rows.add(new Row(classics.get(i), leftX, top + 63 + i * ROW, COLUMN));
		}
		for (int i = 0; i < primes.size() && i < 6; i++) {
			rows.add(new Row(primes.get(i), rightX, top + 63 + i * ROW, COLUMN));
		}
		g.fill(middleLine, top + 62, middleLine + 1, top + 63 + 6 * ROW, tint(RULE, 160));

		// The spring drink sits alone below the columns.
		g.fill(left + 16, top + CARD_H - 21, left + CARD_W - 16, top + CARD_H - 20, tint(RULE, 220));
		if (spring >= 0) {
			rows.add(new Row(spring, middleLine - 89, top + CARD_H - 18, COLUMN));
		}
	}

	/** The soda fountain: one column of up to six drinks. */
	private void sodas(GuiGraphics g, List<Bar.Drink> menu, int middle) {
		g.fill(left + 16, top + 29, left + CARD_W - 16, top + 30, tint(RULE, 220));
		int k = 0;
		// Only shelf 5 drinks are listed, at most six, in menu order.
		for (int i = 0; i < menu.size() && k < 6; i++) {
			if (menu.get(i).shelf() == 5) {
				rows.add(new Row(i, middle - COLUMN / 2, top + 34 + k * ROW, COLUMN));
				k++;
			}
		}
	}

	/** The VIP Reserve band above the card: up to three drinks. */
	private void reserve(GuiGraphics g, int bandTop, int middle) {
		if (there > 0.05F) {
			g.pose().pushPose();
			g.pose().translate(middle, bandTop + 8, 0);
			g.pose().scale(1.5F, 1.5F, 1F);
			g.drawString(font, "VIP RESERVE", -font.width("VIP RESERVE") / 2, 0, tint(PINK, 255), false);
			g.pose().popPose();
		}
		List<Bar.Drink> menu = BarClient.menu();
		int k = 0;
		// Only shelf 4 drinks, at most three, which fit in the band's 64 pixels below its title.
		for (int i = 0; i < menu.size() && k < 3; i++) {
			if (menu.get(i).shelf() == 4) {
				rows.add(new Row(i, middle - COLUMN / 2, bandTop + 22 + k * ROW, COLUMN));
				k++;
			}
		}
		g.fill(left + 16, bandTop + VIP_BAND - 2, left + CARD_W - 16, bandTop + VIP_BAND - 1, tint(RULE, 220));
	}

	private static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int argb) {
		g.fill(x0, y0, x1, y0 + 1, argb);
		g.fill(x0, y1 - 1, x1, y1, argb);
		g.fill(x0, y0, x0 + 1, y1, argb);
		g.fill(x1 - 1, y0, x1, y1, argb);
	}

	@Override
	public boolean mouseClicked(double mx, double my, int which) {
		// The use key closes the menu.
		if (minecraft != null && minecraft.options.keyUse.matchesMouse(which)) {
			BarClient.hideMenu();
			return true;
		}
		// Orders are only taken once the menu is mostly faded in, matching when tooltips show.
		if (which == 0 && there > 0.6F) {
			for (Row row : rows) {
				if (row.holds(mx, my)) {
					if (minecraft != null) {
						minecraft.getSoundManager()
								.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1F));
					}
					// The row stores the index into BarClient.menu(), so the order refers to the
					// same list the rows were built from.
					BarClient.order(row.drink());
					return true;
				}
			}
		}
		return super.mouseClicked(mx, my, which);
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		// Escape closes it, and so does the use key once the menu has been open
		// a moment, so the press that opened it cannot close it again.
		boolean use = minecraft != null
				&& minecraft.options.keyUse.matches(key, scan)
				&& SlotView.clock() - opened >= 0.35;
		if (key == GLFW.GLFW_KEY_ESCAPE || use) {
			BarClient.hideMenu();
			return true;
		}
		return super.keyPressed(key, scan, modifiers);
	}

}
