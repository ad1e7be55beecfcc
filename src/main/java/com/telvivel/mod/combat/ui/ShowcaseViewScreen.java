/*
 * Shows a server-sent showcase as a screen that does not pause the game. The constructor rebuilds
 * a Pokemon from the packet's data, used only for its sprite. init measures the label columns and
 * sizes the card from whichever column runs longest. render then draws everything in a fixed
 * 470-wide design space, translated and uniformly scaled to the window. overClose maps the mouse
 * back through the same origin and scale, so the close button's hit area matches what is drawn.
 * Card height, label widths and the close position are set in init, which must run before render
 * or mouseClicked.
 */
package com.telvivel.mod.combat.ui;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.telvivel.mod.network.S2C_ShowcaseViewPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Showcase viewer, scaled to fit the window. A portrait card with the footer note on the
 * left; a details card on the right with identity rows and moves in one column and
 * base/IV/EV stat bars in the other; a close button beneath the cards.
 */
public class ShowcaseViewScreen extends Screen {

    /**
     * Accent colour for the background, the card borders and the close button border.
     */
    private static final int ACCENT = 0xD4AF37;
    private static final int PANEL = 0xE0100E14;

    /** Portrait sprite size. */
    private static final int PORTRAIT = 128;
    private static final int LEFT_W = 148;
    private static final int GAP = 8;
    private static final int RIGHT_W = 310;
    private static final int PAD = 10;
    /**
     * COL_A + COL_GAP + COL_B = 290, which is exactly RIGHT_W minus PAD on both sides.
     */
    private static final int COL_A = 140;
    private static final int COL_GAP = 8;
    private static final int COL_B = 142;
    /**
     * The left card starts at 2, so 2 + 148 + 8 + 310 = 468, and the 2px card border brings the
     * design to 470.
     */
    private static final int DESIGN_W = 470;

    /**
     * Leaves room above the cards for the title.
     */
    private static final int CARD_Y = 24;
    private static final int ROW_H = 12;   // identity rows
    private static final int STAT_H = 21;  // label + bars, then value
    /**
     * Footer line height, also used in the card-height calculation.
     */
    private static final int LINE_H = 10;
    private static final int FOOTER_LINES = 2;
    private static final int CLOSE_W = 100;
    private static final int CLOSE_H = 18;
    /** Text only shrinks (to this floor) when a column is too narrow for it. */
    private static final float MIN_TEXT = 0.75f;

    private final S2C_ShowcaseViewPacket view;
    private final Pokemon pokemon;
    /**
     * Created on the first init only, so it is kept when the screen is re-initialised on resize.
     */
    private AnimatedTreeBackground background;

    /**
     * Computed in init from the packet's row, move and stat counts; shared by both cards so they
     * match in height.
     */
    private int cardH;
    private int designH;
    private int closeY;
    private int rowLabelW;
    private int statLabelW;

    public ShowcaseViewScreen(S2C_ShowcaseViewPacket view) {
        super(Component.literal("Showcase"));
        this.view = view;
        this.pokemon = rebuild(view);
    }

    /**
     * Returns null without a client level, on empty data, or if the factory throws anything;
     * renderPortrait then simply skips the sprite.
     */
    private static Pokemon rebuild(S2C_ShowcaseViewPacket view) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || view.pokemon().isEmpty()) return null;
        try {
            return PokemonFactory.create(view.pokemon().copy(), mc.level.registryAccess());
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    protected void init() {
        if (background == null) {
            background = new AnimatedTreeBackground(ACCENT);
        }
        // Label columns auto-fit to the longest label; the stat label column is capped
        // so its bars keep some width.
        rowLabelW = 0;
        for (S2C_ShowcaseViewPacket.Row row : view.rows()) {
            rowLabelW = Math.max(rowLabelW, font.width(row.label()));
        }
        // Adds a 6px gap between label and value; the label is drawn 4px narrower than this
        // column.
        rowLabelW += 6;
        statLabelW = 0;
        for (S2C_ShowcaseViewPacket.StatBar stat : view.stats()) {
            statLabelW = Math.max(statLabelW, font.width(stat.label()));
        }
        // The cap of COL_B - 40 = 102 keeps at least 40px for the bars.
        statLabelW = Math.min(statLabelW + 6, COL_B - 40);

        // Card-relative bottoms of the moves column, the stats column plus two total lines, and
        // the portrait plus footer. For 5 rows, 4 moves and 6 stats: endA = 92 + 48 = 140, endB =
        // 154 + 24 = 178, endL = 168, so cardH = 184.
        int endA = movesTop() + view.moves().size() * ROW_H;
        int endB = totalsTop() + 2 * ROW_H;
        int endL = PAD + PORTRAIT + PAD + LINE_H * FOOTER_LINES;
        cardH = Math.max(Math.max(endA, endB), endL) + 6;

        // With cardH 184, closeY = 218 and designH = 236.
        closeY = CARD_Y + cardH + 10;
        designH = closeY + CLOSE_H;
    }

    /** Moves label: top of the move column (below the identity rows), room for its header. */
    private int movesHeaderTop() {
        // The 6px gap separates the identity rows from the moves header.
        return PAD + view.rows().size() * ROW_H + 6;
    }

    private int movesTop() {
        // 16px clears the header text and the underline that header() draws at +11.
        return movesHeaderTop() + 16;
    }

    /** Stat bars start below their column header. */
    private int statsTop() {
        return PAD + 16;
    }

    private int totalsTop() {
        return statsTop() + view.stats().size() * STAT_H + 2;
    }

    private float fitScale() {
        // Keeps a 4px margin on each side. For a 400x300 window and designH 236, 392/470 = 0.834
        // beats 292/236, so s = 0.834; below 0.5 the clamp lets the design overflow.
        float s = Math.min((width - 8) / (float) DESIGN_W, (height - 8) / (float) designH);
        return Math.min(1f, Math.max(0.5f, s));
    }

    private int originX() {
        // Centres the scaled design; the result goes negative when the 0.5 floor overflows the
        // window.
        return (int) ((width - DESIGN_W * fitScale()) / 2f);
    }

    private int originY() {
        return (int) ((height - designH * fitScale()) / 2f);
    }

    private int[] closeBox() {
        // Horizontally centred in design coordinates: (470 - 100) / 2 = 185.
        int x = (DESIGN_W - CLOSE_W) / 2;
        return new int[]{x, closeY, x + CLOSE_W, closeY + CLOSE_H};
    }

    private boolean overClose(double mouseX, double mouseY) {
        float s = fitScale();
        // Inverts render's translate then scale, turning screen pixels into design coordinates.
        double dx = (mouseX - originX()) / s;
        double dy = (mouseY - originY()) / s;
        int[] box = closeBox();
        return dx >= box[0] && dx < box[2] && dy >= box[1] && dy < box[3];
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn before the pose is pushed, so it fills the window unscaled.
        background.render(g, width, height, partialTick);
        float s = fitScale();
        g.pose().pushPose();
        g.pose().translate(originX(), originY(), 0);
        g.pose().scale(s, s, 1f);

        renderTitle(g);
        int leftX = 2;
        int rightX = leftX + LEFT_W + GAP;
        renderPortrait(g, leftX, CARD_Y);
        renderDetails(g, rightX, CARD_Y);
        // Passes raw mouse coordinates because overClose does its own inverse transform.
        renderClose(g, overClose(mouseX, mouseY));

        g.pose().popPose();
    }

    /**
     * The title rides large above the card, scaled to fit the design width within
     * fixed bounds.
     */
    private void renderTitle(GuiGraphics g) {
        int w = Math.max(1, font.width(view.title()));
        // Scales so the title spans the design width, clamped to 0.6–1.5. A 200px title gives 462
        // / 200 = 2.31, which clamps to 1.5.
        float k = Math.min(1.5f, Math.max(0.6f, (float) (DESIGN_W - 8) / w));
        g.pose().pushPose();
        g.pose().translate(DESIGN_W / 2f, 2, 0);
        g.pose().scale(k, k, 1f);
        // Drawn at -w/2 after translating to the centre, so it is centred at any scale.
        g.drawString(font, view.title(), -w / 2, 0, 0xFFFFFF);
        g.pose().popPose();
    }

    private void renderPortrait(GuiGraphics g, int x, int y) {
        card(g, x, y, LEFT_W);
        // Centres the 128px sprite in the 148px card, leaving 10px on each side.
        int pkmnX = x + (LEFT_W - PORTRAIT) / 2;
        if (pokemon != null) {
            ResourceLocation sprite = null;
            try {
                sprite = pokemon.getSprite();
            } catch (Throwable ignored) {
            }
            if (sprite != null) {
                // Passing 128 as the texture size too draws the whole texture at 128x128.
                g.blit(sprite, pkmnX, y + PAD + 2, 0, 0, PORTRAIT, PORTRAIT, PORTRAIT, PORTRAIT);
            }
        }
        // Wraps the footer to the card's inner width, keeps at most two lines and anchors them 6px
        // above the card bottom.
        List<FormattedCharSequence> lines = font.split(Component.literal(view.footer()), LEFT_W - PAD * 2);
        int drawn = Math.min(lines.size(), FOOTER_LINES);
        int top = y + cardH - 6 - drawn * LINE_H;
        for (int i = 0; i < drawn; i++) {
            FormattedCharSequence line = lines.get(i);
            g.drawString(font, line, x + (LEFT_W - font.width(line)) / 2, top + i * LINE_H, 0xFFFFFF);
        }
    }

    private void renderDetails(GuiGraphics g, int x, int y) {
        card(g, x, y, RIGHT_W);
        int colA = x + PAD;
        int colB = colA + COL_A + COL_GAP;

        // A gentle rule between the two columns.
        g.fill(colA + COL_A + COL_GAP / 2, y + PAD - 2, colA + COL_A + COL_GAP / 2 + 1, y + cardH - PAD + 2, 0x30FFFFFF);

        // Left: identity rows, then the moves list.
        int rowY = y + PAD;
        for (S2C_ShowcaseViewPacket.Row row : view.rows()) {
            // The label gets rowLabelW - 4 and the value the rest of COL_A, so long values shrink
            // or trim rather than overlap.
            fit(g, "§7" + row.label(), colA, rowY, rowLabelW - 4);
            fit(g, row.value(), colA + rowLabelW, rowY, COL_A - rowLabelW);
            rowY += ROW_H;
        }
        header(g, view.movesHeader(), colA, y + movesHeaderTop(), COL_A);
        int moveY = y + movesTop();
        for (String move : view.moves()) {
            // Dark strip behind each move, starting 2px above the text.
            g.fill(colA, moveY - 2, colA + COL_A, moveY + ROW_H - 3, 0x50000000);
            fit(g, move, colA + 4, moveY, COL_A - 8);
            moveY += ROW_H;
        }

        // Right: stat bars in one column — label / base·iv·ev bars / value.
        header(g, view.statsHeader(), colB, y + PAD, COL_B);
        int statY = y + statsTop();
        for (S2C_ShowcaseViewPacket.StatBar stat : view.stats()) {
            fit(g, "§7" + stat.label(), colB, statY, statLabelW - 4);
            statBar(g, stat, colB + statLabelW, statY, COL_B - statLabelW);
            // The value sits 10px below the label line, inside the 21px STAT_H.
            fit(g, stat.value(), colB, statY + 10, COL_B);
            statY += STAT_H;
        }
        int totalY = y + totalsTop();
        // These two lines are the 2 * ROW_H that init adds to the stats column height.
        fit(g, view.ivTotal(), colB, totalY, COL_B);
        fit(g, view.evTotal(), colB, totalY + ROW_H, COL_B);
    }

    /** One stat's bars over a dark backing: base (coloured by band), then IV, then EV. */
    private void statBar(GuiGraphics g, S2C_ShowcaseViewPacket.StatBar stat, int x, int y, int w) {
        // A 10px-high backing with three 2px bars at offsets 0, 3 and 6.
        g.fill(x, y - 1, x + w, y + 9, 0x60000000);
        g.fill(x, y, x + span(stat.base(), view.baseMax(), w), y + 2, 0xFF000000 | baseColor(stat.base()));
        g.fill(x, y + 3, x + span(stat.iv(), view.ivMax(), w), y + 5, 0xFF55FFFF);
        g.fill(x, y + 6, x + span(stat.ev(), view.evMax(), w), y + 8, 0xFF55FF55);
    }

    private static int span(int value, int max, int w) {
        // Proportional length clamped to w, or zero when max or value is not positive. For base
        // 100, baseMax 255 and w 60: round(23.53) = 24.
        return max > 0 && value > 0 ? Math.min(w, Math.round(w * (value / (float) max))) : 0;
    }

    /** Base-stat band colouring. */
    private static int baseColor(int base) {
        // Each band's upper bound is exclusive, so 50 falls in the second band and 150 and above
        // in the last.
        if (base < 50) return 0xF34444;
        if (base < 80) return 0xFF7F0F;
        if (base < 100) return 0xFFDD57;
        if (base < 120) return 0xA0E515;
        if (base < 150) return 0x23CD5E;
        return 0x00C2B8;
    }

    private void header(GuiGraphics g, String text, int x, int y, int w) {
        fit(g, text, x, y, w);
        // A 1px underline just below the text line.
        g.fill(x, y + 11, x + w, y + 12, 0x40FFFFFF);
    }

    private void renderClose(GuiGraphics g, boolean hovered) {
        int[] box = closeBox();
        // A 1px border outside the box whose colour switches with hover.
        g.fill(box[0] - 1, box[1] - 1, box[2] + 1, box[3] + 1,
                0xFF000000 | (hovered ? ACCENT : TypeColors.darken(ACCENT, 0.55f)));
        g.fill(box[0], box[1], box[2], box[3], hovered ? 0xE0242018 : PANEL);
        int w = font.width(view.closeLabel());
        int room = CLOSE_W - 8;
        // Centred when it fits in 92px; otherwise shrunk or trimmed from 4px inside the left edge.
        if (w <= room) {
            g.drawString(font, view.closeLabel(), (box[0] + box[2] - w) / 2, box[1] + 5, hovered ? 0xFFFFFF : 0xDDDDDD);
        } else {
            fit(g, view.closeLabel(), box[0] + 4, box[1] + 5, room);
        }
    }

    private void card(GuiGraphics g, int x, int y, int w) {
        // A 2px border frame under the panel fill.
        g.fill(x - 2, y - 2, x + w + 2, y + cardH + 2, 0xFF000000 | TypeColors.darken(ACCENT, 0.5f));
        g.fill(x, y, x + w, y + cardH, PANEL);
    }

    /**
     * Draws single-line text into a max width. Shrinks only to {@link #MIN_TEXT} and
     * never grows past full size; text still too wide at that scale is trimmed.
     */
    private void fit(GuiGraphics g, String text, int x, int y, int maxW) {
        // Draws nothing for null or empty text or a non-positive width.
        if (text == null || text.isEmpty() || maxW <= 0) return;
        int w = font.width(text);
        if (w <= maxW) {
            g.drawString(font, text, x, y, 0xFFFFFF);
            return;
        }
        // For maxW 90 and w 100, k = 0.9 and the text fits. For w 150, k clamps to 0.75; 112.5 >
        // 90, so the text is trimmed to 120 unscaled pixels.
        float k = Math.max(MIN_TEXT, maxW / (float) w);
        String shown = w * k > maxW ? trim(text, (int) (maxW / k)) : text;
        g.pose().pushPose();
        // Shifts shrunk text down by (1 - k) * 4, 1px at k = 0.75, to keep it vertically centred
        // against full-size lines.
        g.pose().translate(x, y + (1 - k) * 4f, 0);
        g.pose().scale(k, k, 1f);
        g.drawString(font, shown, 0, 0, 0xFFFFFF);
        g.pose().popPose();
    }

    /** Trims a string to a room width, never leaving a dangling colour code, ending in "…". */
    private String trim(String text, int room) {
        final String ellipsis = "…";
        String t = text;
        // Drops one character at a time until text plus ellipsis fits. A trailing § is also
        // removed so it cannot pair with the ellipsis; if nothing fits, only the ellipsis is
        // returned.
        while (!t.isEmpty() && font.width(t + ellipsis) > room) {
            t = t.substring(0, t.length() - 1);
            while (t.endsWith("§")) t = t.substring(0, t.length() - 1);
        }
        return t + ellipsis;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button closes the screen.
        if (button == 0 && overClose(mouseX, mouseY)) {
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the showcase is open.
        return false;
    }
}
