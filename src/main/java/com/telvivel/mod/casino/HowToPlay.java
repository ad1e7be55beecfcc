package com.telvivel.mod.casino;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The how-to-play panel the station HUDs show between games: a title and its lines, wrapped. */
final class HowToPlay {

    private static final int WIDE = 300;
    private static final int GOLD = 0xFFF2D27A;
    private static final int PALE = 0xFFE8E0F0;
    private static final int GLASS = 0xD0120A1E;
    private static final int EDGE = 0xFFC9A227;

    private HowToPlay() {}

    /** Draws the panel in the lower middle of the screen, above the key hints. */
    static void draw(GuiGraphics g, String title, String... lines) {
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> rows = new ArrayList<>();
        // Lines wrap at 288 pixels, which leaves the 6-pixel indent on the left and the same
        // margin on the right.
        for (String line : lines) rows.addAll(font.split(Component.literal(line), WIDE - 12));
        // The title takes 18 pixels, then each wrapped row adds 10, so three rows make a panel 48
        // tall.
        int tall = 18 + rows.size() * 10;
        int x0 = (g.guiWidth() - WIDE) / 2;
        int y0 = g.guiHeight() - 32 - tall;
        // The edge is filled one pixel larger on every side first, so the glass drawn over it
        // leaves a one-pixel frame.
        g.fill(x0 - 1, y0 - 1, x0 + WIDE + 1, y0 + tall + 1, EDGE);
        g.fill(x0, y0, x0 + WIDE, y0 + tall, GLASS);
        g.drawString(font, title, x0 + (WIDE - font.width(title)) / 2, y0 + 5, GOLD, false);
        for (int i = 0; i < rows.size(); i++) {
            g.drawString(font, rows.get(i), x0 + 6, y0 + 17 + i * 10, PALE, false);
        }
    }
}
