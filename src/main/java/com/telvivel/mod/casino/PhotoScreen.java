/*
 * Darkens the game behind it and draws one photo strip, fetched by id from the client strip cache,
 * scaled to the screen's height less a margin while keeping the card's 284 by 1114 shape; a cream
 * card reading Developing... fills the same box until the texture arrives.
 */
package com.telvivel.mod.casino;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Shows a photo strip at full height. */
final class PhotoScreen extends Screen {

    private final String id;

    PhotoScreen(String id) {
        super(Component.literal("Photo Strip"));
        this.id = id;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xB0000000);

        int tall = height - 40;
        // Multiplying before dividing keeps the ratio accurate in integers: a 480-high screen
        // gives tall 440 and wide 112.
        int wide = tall * 284 / 1114;
        int x = (width - wide) / 2;
        int y = 16;

        ResourceLocation picture = PhotoStrips.texture(id);
        if (picture == null) {
            g.fill(x, y, x + wide, y + tall, 0xFFF4EEDC);
            g.drawCenteredString(font, "Developing...", width / 2, y + tall / 2, 0xFF6A5A40);
        } else {
            g.blit(picture, x, y, wide, tall, 0f, 0f, 284, 1114, 284, 1114);
        }

        g.drawCenteredString(font, "Esc to put it away", width / 2, height - 16, 0xFFE8E0F0);
    }

    /** Keeps the game running while the strip is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
