package com.telvivel.mod.client.title;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Main-menu button with the Prime skin (shared rendering: {@link PrimeTitleArt#menuButton},
 * falling back to the vanilla button). A sweep start — hover on OR focus gain — stamps
 * {@code sweepMs}; keyboard focus comes through {@code isHoveredOrFocused()} too.
 */
public class PrimeMenuButton extends Button {

	private static final float HOVER_TAU = 0.07f; // frame-rate-independent easing (s)

	private final String key;
	private final boolean hero;
	private float hoverT;
	private long lastMs = -1L;
	private boolean wasHot;
	private long sweepMs = -1L;

	public PrimeMenuButton(int x, int y, int w, int h, String key, Component msg, OnPress action) {
		super(x, y, w, h, msg, action, DEFAULT_NARRATION);
		this.key = key;
		this.hero = "multiplayer".equals(key);
	}

	@Override
	protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		long now = Util.getMillis();
		// The first frame gets dt 0 so hoverT does not jump; dt is capped at 0.1 s so a stall does
		// not snap the easing.
		float dt = lastMs < 0L ? 0f : Math.min(0.1f, (now - lastMs) / 1000f);
		lastMs = now;

		boolean hot = active && isHoveredOrFocused();
		// Only the rising edge restarts the sweep, so holding hover does not keep resetting it.
		if (hot && !wasHot) {
			sweepMs = now; // restart the glint sweep on hover/focus gain
		}
		wasHot = hot;
		// Exponential easing: each frame closes 1 − e^(−dt/τ) of the gap, e.g. about 21% at 16 ms
		// and τ=0.07 s, the same rate at any frame rate.
		hoverT += ((hot ? 1f : 0f) - hoverT) * (1f - (float) Math.exp(-dt / HOVER_TAU));

		// Pressed needs a real hover, not just keyboard focus.
		boolean pressed = active && isHovered()
			&& Minecraft.getInstance().mouseHandler.isLeftPressed();
		// A negative glint means no sweep is active; the hero button then falls back to its idle
		// glint.
		float glint = sweepMs < 0L
			? -1f : PrimeTitleArt.sweepPhase(now - sweepMs, PrimeTitleArt.HOVER_SWEEP_MS);
		if (glint < 0f && hero) {
			glint = PrimeTitleArt.heroGlint();
		}

		try {
			// A false return means the skin did not draw, so the vanilla button renders instead.
			if (PrimeTitleArt.menuButton(g, key, hero, getX(), getY(), getWidth(), getHeight(),
				hoverT, pressed, active, glint, getMessage())) {
				return;
			}
		} catch (Throwable ignored) {
			// fall back to the vanilla button
		}
		super.renderWidget(g, mouseX, mouseY, partialTick);
	}
}
