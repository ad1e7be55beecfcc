package com.telvivel.mod.combat.story;

import java.util.ArrayList;
import java.util.List;

// Pure layout for a BigNotice: the panel's geometry, the text scales and the choice buttons,
// measured through a small text interface.
final class BigNoticeLayout {
    // Minecraft's 9px font row, drawn at scale 1.
    static final int LINE_HEIGHT = 9;

    // The panel's share of the window; also scales the layout unit.
    static final float SHARE = 0.7f;

    // Extra leading between body rows, at scale 1.
    private static final int ROW_GAP = 2;

    // The designed window size; larger windows grow the layout unit.
    private static final int BASE_WIDTH = 426;
    /**
     * Layout sizes in designed pixels, all multiplied by the unit.
     */
    private static final int BASE_HEIGHT = 240;
    private static final int PAD = 12;
    private static final int GAP = 10;
    private static final int FRAME = 3;
    private static final int BUTTON_HEIGHT = 24;
    private static final int BUTTON_WIDTH = 170;
    // Cap on how far button height grows relative to the window's fill factor.
    private static final float TALLEST_BUTTON = 1.5f;
    // Horizontal padding on each side of a button label.
    private static final int LABEL_INSET = 6;
    // A label stays at most this share of its button's height.
    private static final float LABEL_SHARE = 0.5f;
    // Caps the title scale so short titles don't blow up into billboards.
    private static final float TITLE_MAX = 4.0f;
    // Body scale bounds, and how much it shrinks per step when it doesn't fit.
    private static final float BODY_MAX = 1.75f;
    private static final float BODY_MIN = 1.0f;
    private static final float BODY_STEP = 0.25f;
    // Cap for the banner scale.
    private static final float BANNER_MAX = 6.0f;
    // With a banner, the body scale follows this share of the banner's.
    private static final float BODY_UNDER_BANNER = 0.6f;

    // The subset of Font the layout needs.
    interface Text {
        int width(String line);

        int rows(String line, int wrap);
    }

    // A rectangle in screen pixels.
    record Box(int x, int y, int width, int height) {
        int bottom() {
            return y + height;
        }
    }

    record Plan(Box panel, int frame, float titleScale, int titleY,
                float bodyScale, int bodyWrap, int bodyY, int bodyStep, int bodyHeight,
                float bannerScale, int bannerY, List<Box> buttons) {
    }

    private BigNoticeLayout() {
    }

    // Build the whole plan. The title is scaled to fit on one line; the body flows in the band
    // between the title and the banner (or the buttons), shrinking a step at a time until it fits
    // or reaches its minimum scale.
    static Plan plan(int width, int height, String title, List<String> lines, String banner,
                     int buttonCount, Text text) {
        // The window's growth over the designed size, floored at 1; the layout unit adds the share.
        float fill = Math.max(1f, Math.min(width / (float) BASE_WIDTH, height / (float) BASE_HEIGHT));
        float unit = fill * SHARE;
        int pad = size(PAD, unit);
        int gap = size(GAP, unit);
        // Button height follows the window's height, capped at TALLEST_BUTTON times the fill.
        float tall = Math.min(fill * TALLEST_BUTTON, Math.max(1f, height / (float) BASE_HEIGHT)) * SHARE;
        // No buttons means a zero-height row, so the band reaches down to the padding.
        int buttonHeight = buttonCount > 0 ? size(BUTTON_HEIGHT, tall) : 0;

        // 70 percent of the window, centered.
        int panelWidth = Math.round(width * SHARE);
        int panelHeight = Math.round(height * SHARE);
        Box panel = new Box((width - panelWidth) / 2, (height - panelHeight) / 2, panelWidth, panelHeight);

        int inner = panel.width() - 2 * pad;

        float titleScale = fit(title, inner, TITLE_MAX * unit, text);
        int titleY = panel.y() + pad;
        int top = titleY + height(titleScale) + gap;

        int buttonRowY = panel.bottom() - pad - buttonHeight;
        boolean hasBanner = banner != null && !banner.isEmpty();
        float bannerScale = hasBanner ? fit(banner, inner, BANNER_MAX * unit, text) : 0f;
        // With no banner the scale is 0, its height is 0, and bannerY is only a gap above the
        // button row.
        int bannerY = buttonRowY - gap - height(bannerScale);
        // The centered band runs from under the title to the banner (or the button row); with
        // no banner, the body fills down to the buttons.
        int bottom = hasBanner ? bannerY - gap : buttonRowY - gap;

        // With a banner, the body follows the banner's scale, kept between BODY_MIN and the body cap.
        float bodyMax = unit * BODY_MAX;
        float bodyScale = hasBanner ? Math.max(BODY_MIN, Math.min(bodyMax, bannerScale * BODY_UNDER_BANNER)) : bodyMax;
        int bodyWrap = (int) (inner / bodyScale);
        int bodyStep = step(bodyScale);
        int bodyHeight = rows(lines, bodyWrap, text) * bodyStep;
        // Stops at BODY_MIN even when the body still overflows, so the text may then run past the
        // band.
        while (bodyScale > BODY_MIN && bodyHeight > bottom - top) {
            bodyScale = Math.max(BODY_MIN, bodyScale - BODY_STEP);
            bodyWrap = (int) (inner / bodyScale);
            bodyStep = step(bodyScale);
            bodyHeight = rows(lines, bodyWrap, text) * bodyStep;
        }
        // Overflowing text is not shifted up; the offset clamps at 0 and the body starts at the
        // top.
        int bodyY = top + Math.max(0, (bottom - top - bodyHeight) / 2);

        List<Box> buttons = row(panel, inner, buttonRowY, buttonCount, buttonHeight,
                gap, size(BUTTON_WIDTH, unit));
        return new Plan(panel, size(FRAME, unit), titleScale, titleY, bodyScale, bodyWrap,
                bodyY, bodyStep, bodyHeight, bannerScale, bannerY, buttons);
    }

    // A button's label scale: at most LABEL_SHARE of the button's height, and narrow enough to
    // fit inside the button's insets.
    static float labelScale(Box button, int labelWidth) {
        float height = LABEL_SHARE * button.height() / LINE_HEIGHT;
        // Max(1) guards against dividing by zero for an empty label.
        float width = (button.width() - 2f * LABEL_INSET) / Math.max(1, labelWidth);
        return Math.min(height, width);
    }

    // The choice row, centered in the panel, with one gap per seam between buttons.
    private static List<Box> row(Box panel, int inner, int rowY, int count, int height,
                                 int gap, int buttonWidth) {
        List<Box> row = new ArrayList<>();
        if (count <= 0) {
            return row;
        }
        // Buttons shrink evenly when the row would be wider than the inner width; the integer
        // division can leave a few pixels unused.
        int width = Math.min(buttonWidth, (inner - gap * (count - 1)) / count);
        int total = width * count + gap * (count - 1);
        int x = panel.x() + (panel.width() - total) / 2;
        for (int i = 0; i < count; i++) {
            row.add(new Box(x + i * (width + gap), rowY, width, height));
        }
        return row;
    }

    // A designed pixel size at the layout's unit, rounded to whole pixels.
    private static int size(int px, float unit) {
        return Math.round(px * unit);
    }

    // The largest scale (capped) that lets one line fit the width.
    private static float fit(String line, int width, float cap, Text text) {
        int natural = text.width(line);
        // Empty text of zero width gets the cap rather than dividing by zero.
        return natural <= 0 ? cap : Math.min(cap, width / (float) natural);
    }

    // A scaled line's draw height: the row rounds up so stacked bands never overlap.
    private static int height(float scale) {
        return (int) Math.ceil(LINE_HEIGHT * scale);
    }

    // A scaled line's advance, including ROW_GAP of leading.
    private static int step(float scale) {
        return (int) Math.ceil((LINE_HEIGHT + ROW_GAP) * scale);
    }

    private static int rows(List<String> lines, int wrap, Text text) {
        int rows = 0;
        for (String line : lines) {
            rows += text.rows(line, wrap);
        }
        return rows;
    }
}
