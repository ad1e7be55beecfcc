package com.telvivel.mod.client;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * The card shown when a story beat is met: a dark plate with a solid frame and accent rail in
 * the speaker colour, a coloured speaker line, and the wrapped story text below it.
 */
public class StoryToast implements Toast {
    /**
     * Six and a half seconds after the toast first becomes visible, render returns HIDE.
     */
    private static final long DURATION_MS = 6_500L;
    private static final int BODY_WIDTH = 236;

    private final Component speaker;
    private final List<FormattedCharSequence> body;
    private final int color;

    public StoryToast(String speaker, String line, int color) {
        this.speaker = Component.literal(speaker);
        // The top byte is forced to opaque and only the low 24 bits of the given colour are kept,
        // so 0x3366CC becomes 0xFF3366CC.
        this.color = 0xFF000000 | (color & 0xFFFFFF);
        Font font = Minecraft.getInstance().font;
        // {{key}} renders as the player's own bound key
        body = font.split(expandKeybinds(line), BODY_WIDTH);
    }

    /** Splits {{key}} spans into live keybind components and the surrounding literal text. */
    public static Component expandKeybinds(String line) {
        MutableComponent out = Component.literal("");
        int at = 0;
        while (true) {
            int open = line.indexOf("{{", at);
            if (open < 0) break;
            int close = line.indexOf("}}", open);
            // An unclosed "{{" ends the scan, and everything from the last consumed position
            // onward is kept as plain text.
            if (close < 0) break;
            // Literal text before a span is appended only when it is non-empty. A line that starts
            // with "{{" therefore adds no empty literal.
            if (open > at) out.append(Component.literal(line.substring(at, open)));
            // keybinds are tinted yellow so they stand out from the surrounding text
            out.append(Component.keybind(line.substring(open + 2, close))
                    .withStyle((UnaryOperator<Style>) style -> style.withColor(0xFFD966)));
            at = close + 2;
        }
        // The tail is always appended, even when it is empty, so a line with no spans becomes one
        // literal.
        out.append(Component.literal(line.substring(at)));
        return out;
    }

    @Override
    public Toast.Visibility render(GuiGraphics graphics, ToastComponent toastComponent, long timeSinceLastVisible) {
        int w = width();
        int h = height();

        graphics.fill(0, 0, w, h, 0xF20B0712);                  // near-solid dark plate
        graphics.fill(0, 0, 3, h, this.color);                  // solid accent rail draws the eye
        graphics.fill(0, 0, w, 1, this.color);                  // top rim in the speaker colour
        graphics.fill(0, h - 1, w, h, this.color);
        graphics.fill(w - 1, 0, w, h, this.color);

        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, this.speaker, 12, 7, this.color, true);
        int y = 19;
        for (FormattedCharSequence line : this.body) {
            // story text in a pale off-white
            graphics.drawString(font, line, 12, y, 0xFFDDD6E8, false);
            // The 11 px line step must match the per-line term in height(), or the text will
            // overflow the plate.
            y += 11;
        }
        return timeSinceLastVisible >= DURATION_MS ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
    }

    @Override
    public int width() {
        // This gives 12 px of padding on each side of the wrapped body: 12 + 236 + 12 = 260.
        return 24 + BODY_WIDTH;
    }

    @Override
    public int height() {
        // The height keeps room for one line even when the body is empty. Three lines give 24 + 33
        // = 57.
        return 24 + Math.max(1, this.body.size()) * 11;
    }
}
