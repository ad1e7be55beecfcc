/*
 * Draws a fixed 32-pixel-high toast with a dark background, a coloured frame and left bar, a
 * coloured title and a grey subtitle. It hides itself once it has been visible for four seconds.
 */
package com.telvivel.mod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;

public class AuraToast implements Toast {

    private static final long DURATION_MS = 4000;

    private final Component title;
    private final Component subtitle;
    private final int color;

    public AuraToast(Component title, Component subtitle, int color) {
        this.title = title;
        this.subtitle = subtitle;
        // Forces the colour fully opaque and discards any alpha bits passed in. For example,
        // 0x00FF00 becomes 0xFF00FF00.
        this.color = 0xFF000000 | (color & 0xFFFFFF);
    }

    @Override
    public Visibility render(GuiGraphics graphics, ToastComponent toastComponent, long timeSinceLastVisible) {
        int w = width();
        int h = height();

        // Paints the background first, then the frame strips over it: a 3-pixel left bar and
        // 1-pixel top, bottom and right edges.
        graphics.fill(0, 0, w, h, 0xF0120016);
        graphics.fill(0, 0, 3, h, color);
        graphics.fill(0, 0, w, 1, color);
        graphics.fill(0, h - 1, w, h, color);
        graphics.fill(w - 1, 0, w, h, color);

        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, title, 12, 7, color, true);
        graphics.drawString(font, subtitle, 12, 19, 0xFFCCCCCC, false);

        return timeSinceLastVisible >= DURATION_MS ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override
    public int width() {
        Font font = Minecraft.getInstance().font;
        int textW = Math.max(font.width(title), font.width(subtitle));
        // The text width plus 24 pixels of padding is clamped to 180..320. For example, text 100
        // wide gives 124, which rises to 180.
        return Math.min(320, Math.max(180, textW + 24));
    }

    @Override
    public int height() {
        return 32;
    }
}
