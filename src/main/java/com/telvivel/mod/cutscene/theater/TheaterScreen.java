package com.telvivel.mod.cutscene.theater;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The screen Wick's Tale plays inside: it draws only what {@link WickTheater#renderScreen} draws,
 * and routes the skip key, held or let go, to {@link WickTheater#skipKey}.
 */
final class TheaterScreen extends Screen {

    TheaterScreen() {
        super(Component.translatable("telvivel.wicktale"));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render is not called, so no widgets or background are drawn.
        WickTheater.renderScreen(g);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The tale draws its own picture: no dimming over it.
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The press is consumed here. Even if skip is rebound to a key the screen would otherwise
        // handle, it only skips.
        if (isSkip(keyCode, scanCode)) {
            WickTheater.skipKey(true);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // The release is routed as well, so a held skip ends when the key comes up.
        if (isSkip(keyCode, scanCode)) {
            WickTheater.skipKey(false);
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // SKIP is null before key registration, and a skip bound to a mouse button is matched
        // here.
        if (TheaterKeys.SKIP != null && TheaterKeys.SKIP.matchesMouse(button)) {
            WickTheater.skipKey(true);
            return true;
        }
        // Other clicks do nothing on this screen.
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (TheaterKeys.SKIP != null && TheaterKeys.SKIP.matchesMouse(button)) {
            WickTheater.skipKey(false);
            return true;
        }
        return false;
    }

    /** The tale keeps its own clock, so the game is not paused under it. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static boolean isSkip(int keyCode, int scanCode) {
        // Without a registered mapping, no key counts as skip.
        return TheaterKeys.SKIP != null && TheaterKeys.SKIP.matches(keyCode, scanCode);
    }
}
