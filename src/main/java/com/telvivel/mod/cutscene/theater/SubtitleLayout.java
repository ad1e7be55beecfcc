package com.telvivel.mod.cutscene.theater;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

/**
 * Layout of a subtitle and its backdrop:
 *
 * <ul>
 *   <li>the text scale is snapped to a whole number of pixels per font
 *       unit;</li>
 *   <li>lines wrap at {@link #MAX_WIDTH} of the frame width and are
 *       centred;</li>
 *   <li>the box is the widest line plus 1.4 text heights (0.7 each side),
 *       the lines plus 0.7 text heights tall, its bottom edge at
 *       {@link #BOTTOM} of the frame;</li>
 *   <li>one {@link #FADE} s fade in and out per line window.</li>
 * </ul>
 */
public record SubtitleLayout(float scale, List<String> lines, float textHeight, float lineHeight,
                             float boxX0, float boxY0, float boxX1, float boxY1,
                             float[] lineX, float[] lineY) {
    public static final double SIZE = 0.042;
    public static final double LINE = 1.3;
    public static final double MAX_WIDTH = 0.72;
    public static final double BOTTOM = 0.92;
    /** Box padding in text heights: horizontal and vertical, per side. */
    public static final double PAD_X = 0.7, PAD_Y = 0.35;
    public static final double BACKDROP = 0.55;
    public static final double FADE = 0.25;
    public static final int MAX_LINES = 3;

    /** Subtitle text colour. */
    public static final int TEXT_COLOR = 0xFFF6E6;

    public static SubtitleLayout of(final String text, final float frameW, final float frameH,
                                    final double guiScale, final ToIntFunction<String> width,
                                    final int fontLine, final float glyphMiddle) {
        final double px = frameH * guiScale * SIZE;
        // Snaps to whole pixels per font unit and never below one; e.g. 1080 high, scale 2, line
        // 9: 90.72 px over 9 gives 10.
        final double perUnit = Math.max(1, Math.round(px / fontLine));
        final float scale = (float) (perUnit / guiScale);
        final float textHeight = scale * fontLine;
        final float maxWidth = (float) (frameW * MAX_WIDTH);
        // Widths are measured in font units and scaled to frame units before comparing with the
        // wrap limit.
        final List<String> lines = wrap(text, s -> width.applyAsInt(s) * scale, maxWidth);
        final float lineHeight = (float) (textHeight * LINE);
        float widest = 0;
        for (final String l : lines) widest = Math.max(widest, width.applyAsInt(l) * scale);
        final float bw = (float) (widest + 2 * PAD_X * textHeight);
        final float bh = (float) (lines.size() * lineHeight + 2 * PAD_Y * textHeight);
        // The box's bottom edge sits at BOTTOM of the frame height and grows upward with more
        // lines.
        final float by = (float) (frameH * BOTTOM - bh);
        final float bx = (frameW - bw) / 2f;
        // Each line centred horizontally and vertically in its line slot.
        final float[] lx = new float[lines.size()], ly = new float[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            final float middle = (float) (by + PAD_Y * textHeight + (i + 0.5) * lineHeight);
            lx[i] = frameW / 2f - width.applyAsInt(lines.get(i)) * scale / 2f;
            // glyphMiddle is in font units, so it is scaled to place the glyph's middle on the
            // slot's middle.
            ly[i] = middle - glyphMiddle * scale;
        }
        // The line list is copied; the line position arrays are stored as is.
        return new SubtitleLayout(scale, List.copyOf(lines), textHeight, lineHeight,
                bx, by, bx + bw, by + bh, lx, ly);
    }

    /** Greedy word wrap; single words longer than the width stand alone
     *  rather than break mid-word. Widths are post-scale. */
    public static List<String> wrap(final String text, final ToDoubleFunction<String> width,
                                    final double maxWidth) {
        final List<String> lines = new ArrayList<>();
        // Only spaces split words; runs of spaces collapse, and other whitespace stays inside a
        // word.
        for (final String word : text.trim().split(" +")) {
            if (word.isEmpty()) continue;
            final int last = lines.size() - 1;
            if (last >= 0 && width.applyAsDouble(lines.get(last) + " " + word) <= maxWidth) {
                lines.set(last, lines.get(last) + " " + word);
            } else {
                lines.add(word);
            }
        }
        // Empty or blank text still yields one empty line, so layouts always have at least one
        // line.
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    /** Opacity 0..1 inside [t0, t1), fading in and out over {@link #FADE} s. */
    public static double alpha(final double t0, final double t1, final double t) {
        if (t < t0 || t >= t1) return 0;
        // Windows shorter than twice FADE never reach full opacity: a 0.3 s window peaks at 0.6.
        return Math.max(0, Math.min(1, Math.min((t - t0) / FADE, (t1 - t) / FADE)));
    }
}
