/*
 * Shows one trainer type's role, tagline, tags, wrapped lore and signature move in a panel that
 * fades and slides in, with Back and Confirm buttons under it. render recomputes the whole layout
 * every frame and stores buttonY and maxScroll. mouseClicked, backRect, confirmRect and
 * mouseScrolled read those values, so they rely on at least one frame having been drawn. Back
 * returns to TrainerTypeSelectScreen with the same second flag. commit either picks the second
 * tree through TrainerActions and opens the skill tree, or sends a choose packet for the main type
 * and closes.
 */
package com.telvivel.mod.combat.ui;

import com.telvivel.mod.combat.CombatClientState;
import com.telvivel.mod.network.C2S_ChooseTrainerTypePacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Detail screen for one trainer type: its role, tagline, play-style tags,
 * multi-paragraph lore and signature move. Opened by clicking a card on
 * {@link TrainerTypeSelectScreen}; long lore scrolls with the mouse wheel, and
 * nothing is chosen until the player hits Confirm (or Enter).
 */
public class TrainerTypeDetailScreen extends Screen {

    /**
     * Length of the open animation in milliseconds; once this much time has passed since openedAt,
     * reveal is 1.
     */
    private static final int REVEAL_MS = 300;
    private static final int BTN_W = 118;
    private static final int BTN_H = 22;
    /**
     * Pixel height of one wrapped lore line; bodyBlock and the paragraph loop must both use it so
     * the measured height matches what is drawn.
     */
    private static final int LINE = 11;

    private final CombatClientState.TreeDef tree;
    private final int accent;
    private final TypeLore.Lore lore;
    private AnimatedTreeBackground background;
    /**
     * Set in init, so the reveal and paragraph fade-ins restart whenever init runs.
     */
    private long openedAt;

    /**
     * Written by render and read by the button rectangles; it stays 0 until the first frame.
     */
    private int buttonY;
    /**
     * Pixel offset of the content; render clamps it to 0..maxScroll every frame.
     */
    private double scroll;
    private int maxScroll;
    /** When set, this screen is picking the player's SECOND trainer-type tree. */
    private final boolean second;

    public TrainerTypeDetailScreen(CombatClientState.TreeDef tree) {
        this(tree, false);
    }

    public TrainerTypeDetailScreen(CombatClientState.TreeDef tree, boolean second) {
        super(Component.literal("Trainer Type — " + tree.displayName));
        this.tree = tree;
        this.second = second;
        this.accent = TypeColors.rgb(tree.id);
        this.lore = TypeLore.get(tree.id);
    }

    @Override
    protected void init() {
        this.background = new AnimatedTreeBackground(accent);
        this.openedAt = System.currentTimeMillis();
    }

    /** This type is already the player's type for the slot being picked. */
    private boolean isCurrent() {
        return tree.id.equals(second ? CombatClientState.sync.secondType : CombatClientState.sync.trainerType);
    }

    /** Switching to this type restores a saved build. */
    private boolean isSaved() {
        return !second && !isCurrent() && CombatClientState.sync.builtTypes.contains(tree.id);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        background.render(g, width, height, partialTick);
        // Eased fraction of the open animation: at 150 ms, t = 0.5 and ease gives 1 - 0.125 =
        // 0.875.
        float reveal = ease(clamp01((System.currentTimeMillis() - openedAt) / (float) REVEAL_MS));
        // Slide-up offset that shrinks from 22 px to 0; at reveal 0.875 it is round(2.75) = 3.
        int lift = Math.round((1f - reveal) * 22f);

        // Panel width is capped at 476 and keeps at least 28 px clear on each side, e.g. a width
        // of 400 gives 344.
        int panelW = Math.min(width - 56, 476);
        int panelX = (width - panelW) / 2;
        int pad = 20;
        int textX = panelX + pad;
        int textW = panelW - pad * 2;

        // ---- wrap the lore ----
        List<List<FormattedCharSequence>> paragraphs = new ArrayList<>();
        int bodyLines = 0;
        for (String para : lore.body()) {
            // Lore is rewrapped every frame to the current text width, so a resize reflows it.
            List<FormattedCharSequence> wrapped = font.split(Component.literal(para), textW);
            paragraphs.add(wrapped);
            bodyLines += wrapped.size();
        }

        // ---- panel geometry (scroll headroom included) ----
        int headBlock = 62;            // title + role + tagline + 2 spaces
        int tagsBlock = 18;
        int dividerBlock = 9;
        // Each line adds LINE and each paragraph adds a 6 px gap, e.g. 2 paragraphs with 5 lines
        // in total give 55 + 12 = 67.
        int bodyBlock = bodyLines * LINE + paragraphs.size() * 6;
        int sigBlock = 24;
        int contentH = 14 + headBlock + tagsBlock + dividerBlock + bodyBlock + sigBlock + 14;
        int panelTop = 42 + lift;
        // Buttons sit 20 px below the content but never closer than 8 px to the bottom of the
        // screen.
        this.buttonY = Math.min(panelTop + contentH + 20, height - BTN_H - 8);
        int statusY = buttonY - 12;
        // The panel ends at the content or 6 px above the status line, whichever is higher, but is
        // always at least 24 px tall.
        int panelBottom = Math.max(panelTop + 24, Math.min(panelTop + contentH, statusY - 6));
        int viewH = panelBottom - panelTop;
        // How far the content overflows the visible panel; 0 disables scrolling and the scrollbar.
        this.maxScroll = Math.max(0, (panelTop + contentH) - panelBottom);
        // Re-clamped because a resize or a taller panel can shrink maxScroll below the stored
        // scroll.
        this.scroll = Mth.clamp(scroll, 0, maxScroll);

        drawCenter(g, "§8◆ §7TRAINER TYPE §8◆", width / 2, 18 + lift / 2, 0xFFFFFF, alpha(reveal));

        // panel: border + translucent fill + accent spine/edge
        int panelFill = TypeColors.withAlpha(TypeColors.darken(accent, 0.80f), (int) (232 * reveal));
        int panelEdge = TypeColors.withAlpha(TypeColors.brighten(accent, 0.15f), (int) (255 * reveal));
        // The border is filled first and the body over it, leaving a 2 px edge; the 4 px spine and
        // 3 px top strip are drawn last.
        g.fill(panelX - 2, panelTop - 2, panelX + panelW + 2, panelBottom + 2, panelEdge);
        g.fill(panelX, panelTop, panelX + panelW, panelBottom, panelFill);
        g.fill(panelX, panelTop, panelX + 4, panelBottom, TypeColors.withAlpha(accent, (int) (255 * reveal)));
        g.fill(panelX, panelTop, panelX + panelW, panelTop + 3, TypeColors.withAlpha(accent, (int) (255 * reveal)));

        // ---- scrolling content, clipped to the panel ----
        g.enableScissor(panelX + 4, panelTop + 3, panelX + panelW, panelBottom);
        int y = panelTop + 14 - (int) scroll;

        g.pose().pushPose();
        // Translating before scaling keeps the 2.1x title anchored at textX, y.
        g.pose().translate(textX, y, 0);
        g.pose().scale(2.1f, 2.1f, 1f);
        g.drawString(font, tree.displayName.toUpperCase(), 0, 0,
                TypeColors.withAlpha(TypeColors.brighten(accent, 0.35f), alpha(reveal)), true);
        g.pose().popPose();

        g.drawString(font, "§l" + lore.role().toUpperCase(), textX, y + 26,
                colorFor(TypeColors.brighten(accent, 0.55f), reveal));
        g.drawString(font, "§o" + lore.tagline(), textX, y + 40, colorFor(0xE8E8F0, reveal));
        // The role at +26 and the tagline at +40 both fall inside the 62 px head block.
        y += headBlock;

        // play-style tags
        int tagX = textX;
        for (String tag : lore.tags()) {
            int tw = font.width(tag) + 12;
            // Tags that would cross the right padding are dropped, not wrapped; the height stays
            // one 18 px row.
            if (tagX + tw > panelX + panelW - pad) break; // stop at the panel's right edge
            g.fill(tagX, y, tagX + tw, y + 12, TypeColors.withAlpha(
                    TypeColors.darken(accent, 0.35f), (int) (235 * reveal)));
            g.fill(tagX, y, tagX + tw, y + 1, TypeColors.withAlpha(accent, (int) (255 * reveal)));
            g.drawString(font, tag, tagX + 6, y + 2, colorFor(0xF0F0F0, reveal));
            tagX += tw + 6;
        }
        y += tagsBlock;

        g.fill(textX, y, textX + textW, y + 1, TypeColors.withAlpha(
                TypeColors.darken(accent, 0.10f), (int) (180 * reveal)));
        y += dividerBlock;

        // lore paragraphs
        long elapsed = System.currentTimeMillis() - openedAt;
        for (int i = 0; i < paragraphs.size(); i++) {
            // each paragraph blooms in a beat after the one above it
            float pr = ease(clamp01((elapsed - 120 - i * 90) / 220f));
            int pLift = Math.round((1f - pr) * 6f);
            for (FormattedCharSequence line : paragraphs.get(i)) {
                // y still advances for lines not yet drawn, so the layout matches bodyBlock from
                // the first frame.
                if (pr > 0.01f) {
                    g.drawString(font, line, textX, y - pLift, colorFor(0xD8D8E4, pr));
                }
                y += LINE;
            }
            y += 6;
        }

        // signature move callout
        g.fill(textX, y, textX + textW, y + 18, TypeColors.withAlpha(
                TypeColors.darken(accent, 0.50f), (int) (235 * reveal)));
        g.fill(textX, y, textX + 3, y + 18, TypeColors.withAlpha(accent, (int) (255 * reveal)));
        g.drawString(font, "§e✦ §f" + lore.signature(), textX + 8, y + 5, colorFor(0xFFFFFF, reveal));

        // Clipping ends here so the scrollbar and the content below the panel are not cut off.
        g.disableScissor();

        // scroll indicator
        if (maxScroll > 0) {
            int trackTop = panelTop + 6;
            int trackBottom = panelBottom - 6;
            // The thumb is proportional to the visible share, with a 12 px minimum: a 188 px
            // track, viewH 200 and maxScroll 100 give 188·200/300 = 125.
            int thumbH = Math.max(12, (trackBottom - trackTop) * viewH / (viewH + maxScroll));
            // The thumb moves over the track space it leaves free, in proportion to
            // scroll/maxScroll.
            int thumbY = trackTop + (int) ((trackBottom - trackTop - thumbH) * (scroll / (double) maxScroll));
            int barX = panelX + panelW - 6;
            g.fill(barX, trackTop, barX + 3, trackBottom, TypeColors.withAlpha(0xFFFFFF, (int) (48 * reveal)));
            g.fill(barX, thumbY, barX + 3, thumbY + thumbH, TypeColors.withAlpha(accent, (int) (220 * reveal)));
        }

        // ---- status line + buttons ----
        if (second) {
            drawCenter(g, isCurrent() ? "§d✔ This is your SECOND tree."
                            : "§dYour second tree stays at Prestige Level "
                            + CombatClientState.sync.prestigeLevel
                            + "§d, and each type keeps its own points.",
                    width / 2, statusY, 0xFFFFFF, alpha(reveal));
        } else if (isCurrent()) {
            drawCenter(g, "§a✔ This is your CURRENT Trainer Type.",
                    width / 2, statusY, 0xFFFFFF, alpha(reveal));
        } else if (isSaved()) {
            drawCenter(g, "§b◈ You have a SAVED build here — confirming restores it.",
                    width / 2, statusY, 0xFFFFFF, alpha(reveal));
        } else if (!CombatClientState.sync.trainerType.isEmpty()) {
            drawCenter(g, "§7Your current build is safely saved when you switch.",
                    width / 2, statusY, 0xFFFFFF, alpha(reveal));
        }

        int[] back = backRect();
        int[] confirm = confirmRect();
        drawButton(g, back, "§7← Back", 0x6A6A78, inside(back, mouseX, mouseY), false, reveal);
        drawButton(g, confirm, confirmLabel(), accent, inside(confirm, mouseX, mouseY), true, reveal);
    }

    private String confirmLabel() {
        // The checks follow the same order as commit: the current type only closes, and the
        // second-tree picker never shows Restore.
        if (isCurrent()) return "§fDone";
        if (second) return "§fUse As Second Tree →";
        if (isSaved()) return "§fRestore Build →";
        return "§fConfirm Type →";
    }

    private void drawButton(GuiGraphics g, int[] r, String label, int base, boolean hover,
                            boolean primary, float reveal) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // The primary button is more opaque and its border alpha pulses between 170 and 255, with
        // a period of about 1.6 s (2π·260 ms).
        int fillA = (int) ((primary ? 235 : 215) * reveal);
        int fill = primary
                ? TypeColors.withAlpha(TypeColors.darken(base, hover ? 0.25f : 0.45f), fillA)
                : TypeColors.withAlpha(0x1A1A22, fillA);
        int pulse = primary
                ? (int) (170 + 85 * (0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 260f)))
                : (hover ? 220 : 150);
        int border = TypeColors.withAlpha(hover ? TypeColors.brighten(base, 0.4f) : base,
                (int) (pulse * reveal));
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, border);
        g.fill(x, y, x + w, y + h, fill);
        // Assumes 8 px glyphs: with BTN_H 22 the label sits 7 px down.
        g.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2, colorFor(0xFFFFFF, reveal));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (inside(backRect(), mouseX, mouseY)) {
                // Keeps the second flag so Back returns to the same kind of picker.
                minecraft.setScreen(new TrainerTypeSelectScreen(second));
                return true;
            }
            if (inside(confirmRect(), mouseX, mouseY)) {
                commit();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        if (maxScroll > 0) {
            // A positive dy (wheel up) lowers scroll; each notch moves 24 px.
            scroll = Mth.clamp(scroll - dy * 24.0, 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, dx, dy);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        switch (keyCode) {
            case 257, 335 -> { // Enter / numpad Enter
                commit();
                return true;
            }
            case 259 -> { // Backspace
                minecraft.setScreen(new TrainerTypeSelectScreen(second));
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * In the second-tree case, a pick is sent only for a different type, but the skill tree screen
     * opens either way. In the main case, a current type just closes, and otherwise the packet is
     * sent and the screen closes without changing local state.
     */
    private void commit() {
        if (second) {
            if (!isCurrent()) TrainerActions.chooseSecond(tree.id);
            minecraft.setScreen(SkillTreeScreen.onSecondTree());
            return;
        }
        if (isCurrent()) {
            onClose();
            return;
        }
        TelviVelNetwork.sendToServer(new C2S_ChooseTrainerTypePacket(tree.id));
        onClose();
    }

    private int[] backRect() {
        return new int[]{width / 2 - BTN_W - 8, buttonY, BTN_W, BTN_H};
    }

    private int[] confirmRect() {
        return new int[]{width / 2 + 8, buttonY, BTN_W, BTN_H};
    }

    private static boolean inside(int[] r, double mx, double my) {
        // Half-open bounds, so a point on the right or bottom edge lies outside.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    private void drawCenter(GuiGraphics g, String text, int cx, int y, int rgb, int a) {
        // Packs the 0–255 alpha into the top byte over the RGB.
        g.drawCenteredString(font, text, cx, y, (a << 24) | (rgb & 0xFFFFFF));
    }

    private static int colorFor(int rgb, float reveal) {
        return (alpha(reveal) << 24) | (rgb & 0xFFFFFF);
    }

    private static int alpha(float reveal) {
        // Alpha never falls below 4, so at reveal 0 the text gets alpha 4 rather than 0.
        return Math.max(4, Math.min(255, (int) (reveal * 255)));
    }

    private static float clamp01(float v) {
        return Mth.clamp(v, 0f, 1f);
    }

    /**
     * ease(0) = 0 and ease(1) = 1, with most of the change early in the interval.
     */
    private static float ease(float t) { // ease-out cubic: snappy open, soft settle
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
