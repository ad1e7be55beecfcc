package com.telvivel.mod.combat.ui;

import com.telvivel.mod.combat.ArenaLobbyCache;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The Kinship row: a small progress bar plus the tier-coloured tier label for one roster
 * player, and (when they have one) their {@link ArenaLobbyCache.KinEntry#gift} as a second
 * line. Self-entries show a neutral label and no bar. The fill is the entry's percentage,
 * clamped to 0..100, never derived locally.
 */
public final class KinshipBar {

    /** Kinship row height for a given block advance (bar + label). */
    public static final int ROW_H = 24;
    /** Same, when the entry has a gift line. */
    public static final int GIFT_ROW_H = 34;

    /** The gift line sits this far below {@code top} (past the bar + label), within {@link #GIFT_ROW_H}. */
    private static final int GIFT_DROP = 20;
    /** Gift downscale floor: shrink to fit, never below 80%, then ellipsize. */
    private static final float GIFT_MIN_SCALE = 0.8f;
    /** Bar geometry + palette. */
    private static final int BAR_W = 54, BAR_H = 4, BAR_DROP = 12, LABEL_GAP = 5;
    private static final int TRACK = 0xFF3A3A3A, TRACK_EDGE = 0xFF101010, FILL = 0xFF44C044, FILL_TOP = 0xFF63E063;

    private KinshipBar() {}

    /**
     * Draws the bar + tier label for {@code kin} with its top at {@code top}, occupying
     * {@code x .. x + BAR_W + LABEL_GAP + labelWidth}. The single place the bar-and-label
     * styling lives.
     */
    public static void draw(GuiGraphics g, Font font, ArenaLobbyCache.KinEntry kin, int x, int top) {
        if (kin == null) return;
        int by = top + BAR_DROP;
        if (kin.self) {
            // Self rows get no bar and no tier colour; the label is nudged up 2px to line up with
            // the tier label of other rows.
            g.drawString(font, "\u00a78(you)", x, by - 2, 0xFFFFFF);
            return;
        }
        // 1px dark edge, the track, then the fill with a 1px highlight row on top.
        g.fill(x - 1, by - 1, x + BAR_W + 1, by + BAR_H + 1, TRACK_EDGE);
        g.fill(x, by, x + BAR_W, by + BAR_H, TRACK);
        // Clamped here so an out-of-range percentage can never draw the fill past the track or
        // backwards.
        int pct = Math.max(0, Math.min(100, kin.pct));
        // Worked example: at 50% the fill is round(54 * 0.5) = 27 px; at 1% it is round(0.54) = 1
        // px, and at 0% nothing is drawn.
        int filled = Math.round(BAR_W * (pct / 100f));
        if (filled > 0) {
            g.fill(x, by, x + filled, by + BAR_H, FILL);
            g.fill(x, by, x + filled, by + 1, FILL_TOP);
        }
        // A null or empty tier falls back to "Strangers", which also picks the dark grey default
        // colour.
        String tier = kin.tier == null || kin.tier.isEmpty() ? "Strangers" : kin.tier;
        g.drawString(font, color(tier) + tier, x + BAR_W + LABEL_GAP, by - 2, 0xFFFFFF);
    }

    /**
     * {@link #draw} plus the gift line, downscaled to fit {@code maxWidth} (floor
     * {@link #GIFT_MIN_SCALE}) and ellipsized if it still doesn't fit.
     */
    public static void drawWithGift(GuiGraphics g, Font font, ArenaLobbyCache.KinEntry kin,
                                    int x, int top, int maxWidth) {
        draw(g, font, kin, x, top);
        // Repeats draw's null and self checks so a self or missing entry never gets a gift line; a
        // non-positive width draws nothing.
        if (kin == null || kin.self || kin.gift == null || kin.gift.isEmpty() || maxWidth <= 0) return;
        String gift = kin.gift;
        int gw = font.width(gift);
        // Shrink-to-fit, never below GIFT_MIN_SCALE.
        float scale = gw <= maxWidth ? 1f : Math.max(GIFT_MIN_SCALE, (float) maxWidth / gw);
        if (gw * scale > maxWidth) { // still too wide at the floor scale - ellipsize
            // Room is measured in unscaled pixels (maxWidth / scale) because the string is drawn
            // before scaling; it is clamped at 0 so a very narrow width still yields just "...".
            int room = (int) (maxWidth / scale) - font.width("...");
            gift = font.plainSubstrByWidth(gift, Math.max(0, room)) + "...";
        }
        int gy = top + GIFT_DROP;
        if (scale >= 1f) {
            g.drawString(font, gift, x, gy, 0xFFFFFF);
        } else {
            // Downscale about the draw origin, vertically centred within the full line height.
            g.pose().pushPose();
            // Translate before scale so the origin stays at (x, gy) and only the glyphs shrink;
            // the half-line offset keeps the smaller text vertically centred in the line.
            g.pose().translate(x, gy + font.lineHeight * (1f - scale) * 0.5f, 0f);
            g.pose().scale(scale, scale, 1f);
            g.drawString(font, gift, 0, 0, 0xFFFFFF);
            g.pose().popPose();
        }
    }

    /**
     * Match on the exact tier string; any unknown tier falls into the dark grey default.
     */
    private static String color(String tier) {
        return switch (tier) {
            case "Familiar" -> "\u00a77";   // grey
            case "Trusted" -> "\u00a7a";    // green
            case "Sworn" -> "\u00a76";      // gold
            case "Bloodbound" -> "\u00a7d"; // light purple
            default -> "\u00a78";           // Strangers: dark grey
        };
    }
}
