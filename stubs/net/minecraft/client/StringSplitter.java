// Stand-in for Minecraft's string splitter: wraps text to a width with the font's measure.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (FormattedCharSequence line : font.split(Component.literal(text).setStyle(style), maxWidth)) {
            // Each line comes back as plain text without the style, which the game's splitter
            // keeps.
            lines.add(FormattedText.of(line.text()));
        }
        return lines;
    }
}
