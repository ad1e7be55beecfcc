/*
 * Runs the hold-to-pick emote wheel: while the wheel key is held, the cursor's angle picks one of
 * eight favorite slots, and letting go plays that favorite if owned, or stops a running emote when
 * the cursor is on the center. Letting go is detected three ways, by keyReleased, by mouseReleased
 * for mouse binds, and by polling the key state each tick, and all of them lead to release(). A
 * quick tap on the center while no emote runs switches to click mode, where the wheel stays open,
 * left clicks choose, and a second press of the wheel key closes it. hovered is rewritten on every
 * frame and read when the key is let go.
 */
package com.telvivel.mod.emote.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.telvivel.mod.emote.EmoteClient;
import com.telvivel.mod.emote.EmoteClip;
import com.telvivel.mod.emote.EmoteDefsClient;
import com.telvivel.mod.emote.EmoteKeybinds;
import com.telvivel.mod.emote.EmotePlayback;
import com.telvivel.mod.emote.EmoteStateClient;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Emote wheel shown while the wheel key is held; releasing it plays the hovered favorite. */
public final class EmoteWheelScreen extends Screen {
	// A release within this many ticks on the center, while idle, keeps the
	// wheel open for clicking instead.
	private static final int TAP_TICKS = 5;

	private EmoteLayouts.Wheel layout;
	/**
	 * hovered uses -1 for the center; age counts ticks since the screen was created.
	 */
	private int hovered = -1, age;
	/**
	 * Once set it is never cleared, and it turns off every release path, so only clicks or the
	 * wheel key can close the wheel after that.
	 */
	private boolean clickMode;

	public EmoteWheelScreen() {
		super(Component.literal("Emotes"));
	}

	@Override
	protected void init() {
		layout = EmoteLayouts.wheel(width, height);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void tick() {
		age++;
		Minecraft mc = Minecraft.getInstance();
		// Losing window focus closes the wheel without playing anything.
		if (!mc.isWindowActive()) {
			onClose();
			return;
		}
		// Poll the actual Minecraft binding, including mouse-button binds.
		if (!clickMode && !held()) release();
	}

	private boolean held() {
		KeyMapping key = EmoteKeybinds.WHEEL;
		// A missing or unbound key counts as not held, so the next tick treats the wheel as let
		// go.
		if (key == null || key.isUnbound()) return false;
		InputConstants.Key k = key.getKey();
		long window = Minecraft.getInstance().getWindow().getWindow();
		// Mouse binds are queried through GLFW's button state and keyboard binds through
		// InputConstants, both against the current window.
		return k.getType() == InputConstants.Type.MOUSE
			? GLFW.glfwGetMouseButton(window, k.getValue())
				== GLFW.GLFW_PRESS
			: InputConstants.isKeyDown(window, k.getValue());
	}

	private boolean inSession() {
		return EmotePlayback.local() != null;
	}

	private void release() {
		// Example: opened and let go within 5 ticks on the center with no emote running sets click
		// mode; the same release at tick 6 goes to choose(-1, false), which just closes.
		if (hovered == -1 && age <= TAP_TICKS && !inSession()) {
			// A quick press-release leaves the wheel open for a normal click.
			clickMode = true;
			return;
		}
		choose(hovered, false);
	}

	private void choose(int slot, boolean click) {
		// For the center the outcome depends on context: stop a running emote, open the library on
		// a click, and otherwise just close.
		if (slot == -1) {
			// Mid-emote the center stops it; otherwise a click on it opens
			// the library.
			boolean stop = inSession();
			onClose();
			if (stop) EmoteClient.stop();
			else if (click) openMenu();
			return;
		}
		String id = EmoteStateClient.favorite(slot);
		onClose();
		// An empty or unowned favorite closes the wheel with no further effect.
		if (!id.isEmpty() && EmoteStateClient.owns(id)) EmoteClient.start(id);
	}

	private static void openMenu() {
		Minecraft mc = Minecraft.getInstance();
		mc.setScreen(new EmoteMenuScreen());
		// Opening the library also sends the emotes command, but only when a player exists.
		if (mc.player != null) mc.player.connection.sendCommand("emotes");
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// In click mode a second press of the wheel key closes the wheel instead of reaching the
		// screen's default handling.
		if (clickMode && EmoteKeybinds.WHEEL != null && EmoteKeybinds.WHEEL.matches(keyCode, scanCode)) {
			onClose();
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
		// The tick-poll is the fallback; this reacts immediately.
		if (!clickMode && EmoteKeybinds.WHEEL != null && EmoteKeybinds.WHEEL.matches(keyCode, scanCode)) {
			release();
			return true;
		}
		return super.keyReleased(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// Mouse-button binds arrive here; the tick-poll is the fallback.
		if (!clickMode && EmoteKeybinds.WHEEL != null
				&& EmoteKeybinds.WHEEL.matchesMouse(button)) {
			// Recomputed from the release position, since the last render may have seen an older
			// cursor position.
			hovered = EmoteLayouts.hover(layout, mouseX, mouseY);
			release();
			return true;
		}
		return super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
		int slot = EmoteLayouts.hover(layout, mouseX, mouseY);
		// The center needs both the 20-pixel circle and the 40x40 disc rect; a slot needs its
		// sector and its card. Clicks that miss are swallowed without closing.
		if (slot == -1 && !layout.center().contains(mouseX, mouseY)) return true;
		if (slot >= 0 && !layout.slots()[slot].contains(mouseX, mouseY)) return true;
		choose(slot, true);
		return true;
	}

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// A translucent dark gradient replaces the default background.
		g.fillGradient(0, 0, width, height, 0x50000000, 0x70000000);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		super.render(g, mouseX, mouseY, partialTick);
		// Stored every frame so a release seen by the tick poll or keyReleased uses the latest
		// hover.
		hovered = EmoteLayouts.hover(layout, mouseX, mouseY);
		String line = null;
		for (int i = 0; i < EmoteLayouts.SLOTS; i++) {
			EmoteLayouts.Rect r = layout.slots()[i];
			String id = EmoteStateClient.favorite(i);
			EmoteClip.Emote def = id.isEmpty() ? null : EmoteDefsClient.get(id);
			boolean owned = def != null && EmoteStateClient.owns(id), hot = i == hovered;
			int fill = hot ? 0xE0303A52 : 0xC0181C28;
			int border = hot ? 0xFFFFD36B : 0xFF5A6278;
			EmoteUi.pill(g, r, fill, border);
			if (def == null) {
				g.drawCenteredString(font, "+", r.centerX(), r.y() + 7, 0x60FFFFFF);
				continue;
			}
			int color = owned ? EmoteUi.FREE : 0xFF8A8F9C;
			// Unowned names get 8 fewer pixels; the lock plus its gap takes 7, and the text starts
			// 7 pixels after it.
			int room = owned ? EmoteLayouts.PILL_W - 4 : EmoteLayouts.PILL_W - 12;
			String name = EmoteUi.fit(font, def.name(), room);
			int textW = font.width(name) + (owned ? 0 : 7);
			int x = r.centerX() - textW / 2;
			if (!owned) {
				EmoteUi.lock(g, x, r.y() + 7, 0xFF8A8F9C);
				x += 7;
			}
			g.drawString(font, name, x, r.y() + 7, color, false);
			// Owned favorites show their name; unowned ones show how to get them, or the name when
			// that is null.
			if (hot) line = owned ? def.name() : def.howToGet() == null ? def.name() : def.howToGet();
		}
		EmoteLayouts.Rect c = layout.center();
		boolean hotCenter = hovered == -1;
		EmoteUi.pill(g, c, hotCenter ? 0xE0303A52 : 0xC0181C28, hotCenter ? 0xFFFFD36B : 0xFF5A6278);
		// The label matches what choose does for the center: Stop while an emote is running,
		// otherwise All.
		String center = inSession() ? "Stop" : "All";
		g.drawCenteredString(font, center, c.centerX(), c.y() + 16, EmoteUi.FREE);
		if (line != null)
			g.drawCenteredString(font, EmoteUi.fit(font, line, layout.nameLine().w()), width / 2,
				layout.nameLine().y(), EmoteUi.FREE);
		// The hint is hidden in click mode because letting go of the key no longer does anything
		// there.
		if (EmoteKeybinds.WHEEL != null && !clickMode) {
			Component hint = Component.literal("Release ").append(EmoteKeybinds.WHEEL.getTranslatedKeyMessage())
				.append(" to play");
			g.drawCenteredString(font, hint, width / 2, layout.hintLine().y(), 0xFFB8BDC9);
		}
	}
}
