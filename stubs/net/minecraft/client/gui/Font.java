// Stand-in for Minecraft's Font: a fixed-width font (6 px a glyph, section codes take no room)
// that measures and wraps text. It draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    /** Every string drawn into the world (drawInBatch), in order. */
    public final List<String> drawnInWorld = new ArrayList<>();

    /** The render type the glyphs are drawn in. */
    private static final net.minecraft.client.renderer.RenderType GLYPHS =
            net.minecraft.client.renderer.RenderType.text(net.minecraft.resources.ResourceLocation.withDefaultNamespace("default/0"));

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        buffers.getBuffer(GLYPHS);
        drawnInWorld.add(text);
        return (int) x + width(text);
    }

    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
            org.joml.Matrix4f pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        buffers.getBuffer(GLYPHS);
        drawnInWorld.add(text.text());
    }

    public net.minecraft.client.StringSplitter getSplitter() { return new net.minecraft.client.StringSplitter(this); }

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else w += GLYPH_WIDTH;
        }
        return w;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /** Wraps at spaces where it can, else mid-word; the style of the whole text goes on each line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            while (width(rest) > maxWidth && maxWidth > 0) {
                String fit = plainSubstrByWidth(rest, maxWidth);
                int space = fit.lastIndexOf(' ');
                int cut = space > 0 ? space : Math.max(1, fit.length());
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), style));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest, style));
        }
        return lines;
    }

    public int drawInBatch(net.minecraft.network.chat.Component text, float x, float y, int color, boolean shadow,
            org.joml.Matrix4f pose, net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode,
            int background, int light) {
        return drawInBatch(text.getString(), x, y, color, shadow, pose, buffers, mode, background, light);
    }

    /** Takes a string's characters one by one, each with its style, and lays them out along the
     *  line from x (the stand-in keeps each character's colour, or the default colour). */
    public class StringRenderOutput {
        float x;
        final float y;
        private final int defaultColor;
        public final StringBuilder text = new StringBuilder();
        public final List<Integer> colors = new ArrayList<>();

        public StringRenderOutput(float x, float y, int defaultColor) {
            this.x = x;
            this.y = y;
            this.defaultColor = defaultColor;
        }

        public boolean accept(int index, net.minecraft.network.chat.Style style, int codePoint) {
            net.minecraft.network.chat.TextColor color = style.getColor();
            colors.add(color == null ? defaultColor : color.getValue());
            text.appendCodePoint(codePoint);
            x += GLYPH_WIDTH;
            return true;
        }

        public float x() { return x; }
    }
}
