// Stand-in for Minecraft's text Style: colour and the bold/italic flags.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic) {
    public static final Style EMPTY = new Style(null, false, false);

    public Style withColor(int rgb) { return new Style(rgb, bold, italic); }

    public Style withColor(ChatFormatting format) { return applyFormat(format); }

    public Style withBold(Boolean b) { return new Style(color, b != null && b, italic); }

    public Style withItalic(Boolean i) { return new Style(color, bold, i != null && i); }

    public TextColor getColor() { return color == null ? null : TextColor.fromRgb(color); }

    public Style applyFormat(ChatFormatting f) {
        if (f == ChatFormatting.BOLD) return withBold(true);
        if (f == ChatFormatting.ITALIC) return withItalic(true);
        if (f == ChatFormatting.RESET) return EMPTY;
        return f.getColor() != null ? withColor(f.getColor()) : this;
    }

    public Style withColor(TextColor color) { return withColor(color.getValue()); }
}
