package com.telvivel.mod.combat.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.ChatOptionsScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Prompt asking the player to opt in to or out of PvE events, drawn as a centred card
 * over the shared animated tree backdrop in its own fixed colours.
 *
 * <p><b>Layout.</b> One centred stack fitted to the viewport in {@link #relayout()}: a
 * title, an optional tagline, a read-only panel explaining the two choices, the
 * {@code /pve on}/{@code /pve off} change-mind strip, then the two answer buttons. If
 * there is not enough room the tagline is dropped, then the title shrinks; if the
 * buttons would still run off-screen, the panel is clipped to fit.
 *
 * <p>Picking a button sends {@code /pve on} or {@code /pve off} as a command. The screen
 * cannot be closed with ESC until an answer was sent ({@link #answered}).
 *
 * <p><b>Hidden chat.</b> While chat visibility is set to Hidden, the answer buttons are
 * disabled and a notice beneath them opens the chat settings screen when clicked.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public class PveEventsScreen extends Screen {

    // The palette: void purple, blood red, gold, slate — fixed, not type-coloured.
    private static final int VOID = 0x6A1FA0;
    private static final int BLOOD = 0xC01530;
    private static final int GOLD = 0xFFC83D;
    private static final int SLATE = 0x6A6A78;

    private static final String TITLE = "\u2620 PvE Events \u2620";
    private static final String TAGLINE = "\u00a77\u00a7oChoose your path.";
    private static final String BULLET = "\u2620"; // bullet glyph for each panel row

    // The panel rows: each row's bullet colour code and its body text, kept separate
    // so the bullet can be drawn on its own.
    private static final String[][] LINES = new String[][]{
            {"\u00a7c", "\u00a7fCount me in\u00a77: take part in PvE events and everything they bring."},
            {"\u00a78", "\u00a7fLeave me out\u00a77: PvE events won't involve you."}
    };

    private static final String CHANGE = "\u00a7e\u2726 Change your mind anytime: "
            + "\u00a7f/pve on \u00a7eor \u00a7f/pve off \u00a7e\u2726";
    private static final String OUT_LABEL = "\u00a7lLEAVE ME OUT";
    private static final String IN_LABEL = "\u00a7l\u2694 COUNT ME IN";

    // Shown beneath the answer buttons whenever chat visibility is Hidden.
    private static final String CHAT_HIDDEN =
            "\u00a7cYour chat is hidden. \u00a7e\u00a7nTurn chat on\u00a7c to choose.";

    // Entry animation + arming grace period.
    private static final long REVEAL_MS = 350L;
    private static final long ARM_MS = 900L;
    private static final int REVEAL_LIFT = 12;

    private static final int EDGE = 8;     // minimum margin to the top and bottom screen edges
    private static final int SIDE_MARGIN = 16;
    private static final int PANEL_MAX_W = 340;
    private static final int PAD_X = 12;
    private static final int PAD_Y = 9;
    private static final int LINE_H = 11;
    // Extra vertical gap between the panel rows.
    private static final int ITEM_GAP = 4;
    // The change-mind strip's text inset.
    private static final int STRIP_PAD = 6;
    private static final int BTN_H = 24;
    private static final int BTN_GAP = 16;
    // Vertical rhythm.
    private static final int TITLE_GAP = 5;   // title glyphs -> its tagline
    private static final int TAG_GAP = 10;    // tagline -> the panel top
    private static final int PANEL_GAP = 10;  // panel -> the change-mind strip
    private static final int STRIP_GAP = 12;  // strip -> the answer buttons
    private static final int NOTICE_GAP = 8;  // buttons -> the chat-hidden notice
    private static final int NOTICE_PAD = 3;  // the notice's hover/click frame

    // Set by ask() until a /pve on|off answer is sent or the player logs out; while set,
    // the prompt is reopened each client tick.
    private static boolean pending;

    // Laid-out geometry, fitted to the viewport in relayout().
    private final long openedAt = System.currentTimeMillis();
    private long wokeAt; // set in init(); answering is gated until ARM_MS after it
    private AnimatedTreeBackground background;
    private boolean answered; // a /pve was sent; only then may ESC close the screen
    private float titleScale;
    private int titleY;
    private int tagY;        // -1 when the tighter fit dropped the tagline
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int textX;
    private int indent;      // gutter reserved for the "☠ " bullet; continuations hang beneath text
    private int bodyFloor;   // the bottom of the panel's text — a line past it is dropped
    private final List<List<FormattedCharSequence>> body = new ArrayList<>(); // each bullet, word-wrapped
    private List<FormattedCharSequence> change = List.of();   // the change-mind strip, word-wrapped
    private int stripY;
    private int stripH;
    private int[] outBox = new int[4];
    private int[] inBox = new int[4];
    // Chat-hidden help: drawn beneath the answer buttons while chat is hidden, and the
    // click target that opens chat settings. notice is empty otherwise.
    private boolean hiddenChat; // the layout in force for the current visibility (see relayout)
    private List<FormattedCharSequence> notice = List.of();
    private int noticeY;
    private int noticeH;
    private int[] noticeBox = new int[4];

    public PveEventsScreen() {
        super(Component.literal("PvE Events"));
    }

    /** Marks the question as pending and opens the prompt if possible. */
    public static void ask() {
        pending = true;
        show();
    }

    /** Clears the pending question once {@code /pve on} or {@code /pve off} is sent. */
    public static void commandSent(String command) {
        // Only the two exact answer commands clear the flag. Any other command, or one sent while
        // nothing is pending, leaves it unchanged.
        if (pending && ("pve on".equals(command) || "pve off".equals(command))) pending = false;
    }

    /** Opens the prompt when a live player is in a world and no other screen is open. */
    private static void show() {
        Minecraft mc = Minecraft.getInstance();
        // The prompt waits while a player is dead, between worlds, or while any other screen is
        // open. The tick retry then opens it once the way is clear.
        if (mc.level == null || mc.player == null || !mc.player.isAlive() || mc.screen != null) return;
        mc.setScreen(new PveEventsScreen());
    }

    /** Keeps trying to open the prompt while a question is pending. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (pending) show();
    }

    /** Drops a pending question on logout. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        pending = false;
    }

    @Override
    protected void init() {
        // The arming delay restarts on every init, so returning from the chat settings screen
        // re-arms the buttons. openedAt is final, so the entry animation plays only once per
        // instance.
        this.wokeAt = System.currentTimeMillis();
        this.background = new AnimatedTreeBackground(VOID);
        relayout();
    }

    private void relayout() {
        // The visibility this layout was built for is recorded, so render and mouseClicked can
        // detect a change and re-fit.
        this.hiddenChat = chatHidden();

        // The panel and change-mind strip share one width, centred as a single column;
        // forced even so both centre exactly.
        this.panelW = Math.min(this.width - SIDE_MARGIN * 2, PANEL_MAX_W) & ~1;
        this.panelX = (this.width - this.panelW) / 2;
        this.textX = this.panelX + PAD_X;
        this.indent = this.font.width(BULLET + " "); // every row's bullet + gap — its wrapped lines hang beneath
        // The minimum of 40 keeps the wrap width positive on very narrow windows.
        int wrapWidth = Math.max(40, this.panelW - PAD_X * 2 - this.indent);
        this.body.clear();
        int wrappedLines = 0;
        for (String[] line : LINES) {
            List<FormattedCharSequence> wrapped = this.font.split(Component.literal(line[1]), wrapWidth);
            this.body.add(wrapped);
            wrappedLines += wrapped.size();
        }
        // Top and bottom padding plus the wrapped lines (minus the last line's trailing
        // leading) and the gaps between rows.
        this.panelH = PAD_Y * 2 + wrappedLines * LINE_H - (LINE_H - this.font.lineHeight)
                + (LINES.length - 1) * ITEM_GAP;
        this.change = this.font.split(Component.literal(CHANGE), Math.max(40, this.panelW - STRIP_PAD * 2));
        this.stripH = STRIP_PAD * 2 + this.change.size() * LINE_H - (LINE_H - this.font.lineHeight);
        this.notice = this.hiddenChat
                ? this.font.split(Component.literal(CHAT_HIDDEN), Math.max(40, this.panelW - NOTICE_PAD * 2))
                : List.of();
        // 0 when chat is visible; otherwise includes the gap above the notice.
        this.noticeH = this.notice.isEmpty() ? 0 : NOTICE_GAP + this.notice.size() * LINE_H
                - (LINE_H - this.font.lineHeight);

        // If the screen is short on room, drop the tagline, then shrink the title.
        this.titleScale = 2.0f;
        boolean showTagline = true;
        int stack = stackHeight(this.titleScale, true);
        // This check uses SIDE_MARGIN rather than EDGE * 2, so the stack is tightened slightly
        // before it would actually touch the edges.
        if (stack > this.height - SIDE_MARGIN) {
            showTagline = false;
            stack = stackHeight(this.titleScale, false);
        }
        if (stack > this.height - SIDE_MARGIN) {
            this.titleScale = 1.0f;
            stack = stackHeight(this.titleScale, false);
        }
        // A stack taller than the screen still starts at EDGE; the bottom-pinning step below deals
        // with the overflow.
        int y = Math.max(EDGE, (this.height - stack) / 2);

        this.titleY = y;
        y += Math.round(this.font.lineHeight * this.titleScale) + TITLE_GAP;
        this.tagY = -1;
        if (showTagline) {
            this.tagY = y;
            y += this.font.lineHeight + TAG_GAP;
        }
        this.panelY = y;
        y += this.panelH + PANEL_GAP;
        this.stripY = y;
        y += this.stripH + STRIP_GAP;

        // If the buttons would run past the bottom edge, pin them there, move the strip
        // up with them and clip the panel to the remaining room.
        int buttonTop = y;
        // The lowest button top that still leaves the notice and EDGE visible below the buttons.
        int floor = this.height - EDGE - this.noticeH - BTN_H;
        if (buttonTop > floor) {
            buttonTop = floor;
            this.stripY = buttonTop - STRIP_GAP - this.stripH;
            // The panel may shrink to 0 but never grows. The title and panel top stay fixed, so on
            // tiny windows the strip can overlap them.
            this.panelH = Math.max(0, Math.min(this.panelH, this.stripY - PANEL_GAP - this.panelY));
        }
        // drawPanel drops any text line whose glyphs would pass this line. This is how a clipped
        // panel hides its overflow.
        this.bodyFloor = this.panelY + this.panelH - PAD_Y;

        // For example, with panelW 340 each button is 162px wide. The right button is aligned to
        // the panel's right edge, so an odd remainder goes to the gap.
        int halfW = (this.panelW - BTN_GAP) / 2;
        this.outBox = new int[]{
                this.panelX, buttonTop, this.panelX + halfW, buttonTop + BTN_H};
        this.inBox = new int[]{
                this.panelX + this.panelW - halfW, buttonTop, this.panelX + this.panelW, buttonTop + BTN_H};

        // The notice sits just beneath the answer buttons, centred as one block; its
        // click frame pads one NOTICE_PAD around the widest line.
        this.noticeY = buttonTop + BTN_H + NOTICE_GAP;
        int blockWidth = 0;
        for (FormattedCharSequence row : this.notice) blockWidth = Math.max(blockWidth, this.font.width(row));
        this.noticeBox = new int[]{
                this.width / 2 - blockWidth / 2 - NOTICE_PAD,
                this.noticeY - NOTICE_PAD,
                this.width / 2 + (blockWidth + 1) / 2 + NOTICE_PAD,
                buttonTop + BTN_H + this.noticeH + NOTICE_PAD};
    }

    /** The stack's full height for a given title scale, with or without the tagline. */
    private int stackHeight(float titleScale, boolean showTagline) {
        int height = Math.round(this.font.lineHeight * titleScale) + TITLE_GAP;
        if (showTagline) height += this.font.lineHeight + TAG_GAP;
        height += this.panelH + PANEL_GAP + this.stripH + STRIP_GAP + BTN_H + this.noticeH;
        return height;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Chat visibility may have changed (e.g. in the chat settings screen); re-fit if so.
        if (chatHidden() != this.hiddenChat) relayout();
        this.background.render(g, this.width, this.height, partialTick);

        long now = System.currentTimeMillis();
        float reveal = ease(Mth.clamp((now - openedAt) / (float) REVEAL_MS, 0.0f, 1.0f));
        // Until ARM_MS has passed since init, the buttons are drawn muted and clicks are ignored,
        // so a click already in progress cannot answer by accident.
        boolean armed = now - wokeAt >= ARM_MS;
        boolean lastChatting = !this.hiddenChat; // buttons are live only while chat is visible
        int ink = alpha(reveal);

        g.pose().pushPose();
        g.pose().translate(0, Math.round((1.0f - reveal) * REVEAL_LIFT), 0);

        float pulse = 0.5f + 0.5f * Mth.sin((now - openedAt) / 240.0f);
        g.pose().pushPose();
        g.pose().translate(this.width / 2.0f, this.titleY, 0);
        g.pose().scale(this.titleScale, this.titleScale, 1.0f);
        g.drawCenteredString(this.font, TITLE, 0, 0, color(0xFF3050, (int) ((170 + 85 * pulse) * reveal)));
        g.pose().popPose();

        if (this.tagY >= 0) {
            g.drawCenteredString(this.font, TAGLINE, this.width / 2, this.tagY, color(0xFFFFFF, ink));
        }

        drawPanel(g, reveal, ink);
        drawStrip(g, reveal, ink, now);
        drawButton(g, this.outBox, OUT_LABEL, SLATE, inside(this.outBox, mouseX, mouseY), armed && lastChatting, reveal);
        drawButton(g, this.inBox, IN_LABEL, BLOOD, inside(this.inBox, mouseX, mouseY), armed && lastChatting, reveal);
        if (this.hiddenChat) {
            // The notice's hover shows only once armed, matching mouseClicked, which ignores
            // notice clicks before then too.
            drawNotice(g, armed && inside(this.noticeBox, mouseX, mouseY), reveal, ink);
        }
        g.pose().popPose(); // reveal lift
    }

    // --- components --------------------------------------------------------

    /**
     * The read-only panel: one bulleted row per choice, framed in a dark red border
     * and capped by a 2px red rule along the top.
     */
    private void drawPanel(GuiGraphics g, float reveal, int ink) {
        int x = this.panelX;
        int y = this.panelY;
        int w = this.panelW;
        int h = this.panelH;
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2,
                TypeColors.withAlpha(TypeColors.darken(BLOOD, 0.25f), (int) (255 * reveal)));
        g.fill(x, y, x + w, y + h, TypeColors.withAlpha(0x1A0008, (int) (224 * reveal)));
        g.fill(x, y, x + w, y + 2, TypeColors.withAlpha(BLOOD, (int) (255 * reveal)));
        int rowY = y + PAD_Y;
        // Lines that would reach past bodyFloor (a clipped panel) are dropped.
        for (int row = 0; row < this.body.size(); row++) {
            // If the first line of a row will not fit, its bullet is skipped as well, so no
            // orphaned bullet is left.
            if (rowY + this.font.lineHeight > this.bodyFloor) break;
            // Every row opens with its own bullet; the hanging indent keeps a wrapped
            // continuation under that row's text, not under its bullet.
            g.drawString(this.font, LINES[row][0] + BULLET, this.textX, rowY, color(0xFFFFFF, ink));
            for (FormattedCharSequence line : this.body.get(row)) {
                if (rowY + this.font.lineHeight > this.bodyFloor) break;
                g.drawString(this.font, line, this.textX + this.indent, rowY, color(0xFFFFFF, ink));
                rowY += LINE_H;
            }
            rowY += ITEM_GAP;
        }
    }

    /**
     * The change-mind strip naming {@code /pve on} / {@code /pve off}, in a gold frame
     * whose brightness pulses.
     */
    private void drawStrip(GuiGraphics g, float reveal, int ink, long now) {
        float beat = 0.5f + 0.5f * Mth.sin((now - openedAt) / 300.0f);
        int x = this.panelX;
        int y = this.stripY;
        int w = this.panelW;
        int h = this.stripH;
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2,
                TypeColors.withAlpha(GOLD, (int) ((150 + 105 * beat) * reveal)));
        g.fill(x, y, x + w, y + h, TypeColors.withAlpha(0x241A04, (int) (235 * reveal)));
        int rowY = y + STRIP_PAD;
        for (FormattedCharSequence line : this.change) {
            g.drawCenteredString(this.font, line, x + w / 2, rowY, color(0xFFFFFF, ink));
            rowY += LINE_H;
        }
    }

    /**
     * A filled button: a darkened fill of its base colour inside a border in the base
     * colour, which brightens and pulses on hover. While not armed the border is faint
     * and the label reads muted.
     */
    private void drawButton(GuiGraphics g, int[] box, String label, int color, boolean hovered,
                            boolean armed, float reveal) {
        boolean hoveredArmed = hovered && armed; // the live "click me" state
        float pulse = 0.5f + 0.5f * Mth.sin((System.currentTimeMillis() - openedAt) / 260.0f);
        int a = !armed ? 110 : hoveredArmed ? (int) (170 + 85 * pulse) : 200;
        int edge = TypeColors.withAlpha(hoveredArmed ? TypeColors.brighten(color, 0.4f) : color,
                (int) (a * reveal));
        int fill = TypeColors.withAlpha(TypeColors.darken(color, hoveredArmed ? 0.55f : 0.75f),
                (int) (232 * reveal));
        g.fill(box[0] - 2, box[1] - 2, box[2] + 2, box[3] + 2, edge);
        g.fill(box[0], box[1], box[2], box[3], fill);
        g.drawCenteredString(this.font, label,
                (box[0] + box[2]) / 2, box[1] + (BTN_H - this.font.lineHeight) / 2 + 1,
                color(armed ? 0xFFFFFF : 0x8A8A96, alpha(reveal)));
    }

    /**
     * The chat-hidden help: an outlined notice under the buttons that brightens on
     * hover; clicking it opens the chat settings screen.
     */
    private void drawNotice(GuiGraphics g, boolean hovered, float reveal, int ink) {
        int[] box = this.noticeBox;
        int edge = hovered ? TypeColors.brighten(BLOOD, 0.4f) : BLOOD;
        g.fill(box[0] - 1, box[1] - 1, box[2] + 1, box[3] + 1,
                TypeColors.withAlpha(edge, (int) ((hovered ? 255 : 150) * reveal)));
        g.fill(box[0], box[1], box[2], box[3], TypeColors.withAlpha(0x1A0008, (int) (232 * reveal)));
        int rowY = this.noticeY;
        for (FormattedCharSequence row : this.notice) {
            g.drawCenteredString(this.font, row, this.width / 2, rowY, color(0xFFFFFF, ink));
            rowY += LINE_H;
        }
    }

    // --- input -------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Re-fit first if chat visibility changed, so clicks hit the current layout.
        if (chatHidden() != this.hiddenChat) relayout();
        // Every click is consumed (true is returned) even when nothing was hit, so clicks never
        // fall through to the superclass.
        if (button == 0 && System.currentTimeMillis() - this.wokeAt >= ARM_MS) {
            if (this.hiddenChat) {
                if (inside(this.noticeBox, mouseX, mouseY)) openChatSettings();
            } else {
                if (inside(this.inBox, mouseX, mouseY)) answer(true);
                else if (inside(this.outBox, mouseX, mouseY)) answer(false);
            }
        }
        return true;
    }

    /** Sends the chosen /pve command, clears the pending flag and closes the screen. */
    private void answer(boolean in) {
        // If there is no player connection, nothing is marked answered and pending stays set, so
        // the prompt will return.
        if (this.minecraft == null || this.minecraft.player == null) return;
        // This must be set before setScreen(null), because closing runs onClose, which only
        // proceeds once answered is true.
        this.answered = true;
        pending = false;
        this.minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        // The command is sent without a leading slash, which is the same form commandSent compares
        // against.
        this.minecraft.player.connection.sendCommand((in ? "pve on" : "pve off"));
        this.minecraft.setScreen(null);
    }

    private void openChatSettings() {
        if (this.minecraft == null) return;
        this.minecraft
                .getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        // This screen is passed as the parent, so leaving the chat settings returns here and init
        // re-arms the prompt.
        this.minecraft.setScreen(new ChatOptionsScreen(this, this.minecraft.options));
    }

    /** Only after answering — a stray ESC can never strand the pending request. */
    @Override
    public void onClose() {
        // Without an answer the close is ignored, so the prompt cannot be dismissed while the
        // question is pending.
        if (this.answered) super.onClose();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // --- helpers -----------------------------------------------------------

    private static boolean inside(int[] box, double x, double y) {
        return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    /** Whether the player's chat visibility option is set to Hidden. */
    private boolean chatHidden() {
        return this.minecraft != null
                && this.minecraft.options.chatVisibility().get() == ChatVisiblity.HIDDEN;
    }

    /** A colour (low 24 bits) at the given alpha, clamped to 4..255. */
    private static int color(int rgb, int alpha) {
        // The alpha floor of 4 stops faded-in text from being drawn with alpha 0, which the text
        // renderer would otherwise treat as fully opaque.
        return (Mth.clamp(alpha, 4, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** The reveal progress (0-1) as an alpha value, clamped to 4..255. */
    private static int alpha(float reveal) {
        return Mth.clamp((int) (reveal * 255), 4, 255);
    }

    /** Ease-out-cubic, clamped to 0..1 by the caller. */
    private static float ease(float t) {
        float inverse = 1.0f - t;
        // For example, t = 0.5 gives 0.875, so most of the motion happens early in the reveal.
        return 1.0f - inverse * inverse * inverse;
    }
}
