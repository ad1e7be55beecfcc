/*
 * Shows a non-pausing pick screen for one rock-paper-scissors session. init builds the button and
 * timer layout, and each click on a pill sends that pill's index through EmoteClient.input. tick
 * checks the shared client session table and closes the screen once the session is gone, has ended
 * or has an outcome, or once the deadline has passed. The opens/closes window also drives the
 * shrinking timer bar drawn in render.
 */
package com.telvivel.mod.emote.ui;

import com.telvivel.mod.emote.EmoteClient;
import com.telvivel.mod.emote.EmoteSessionsClient;
import com.telvivel.mod.emote.net.C2S_EmoteInputPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Modal RPS pick screen (three pill buttons) with a countdown bar that drains until
 * {@code closes}. Clicking submits via {@link EmoteClient#input} and closes immediately.
 * Closes on its own when the session ends, the outcome arrives or the timer hits zero.
 */
public final class RpsPickScreen extends Screen {

    /**
     * The array index is the value sent as the pick, so 0, 1 and 2 stand for these labels; render
     * and mouseClicked pair entry i with layout.buttons()[i].
     */
    private static final String[] PICKS = {"Rock", "Paper", "Scissors"};

    private final int sessionId;
    /**
     * opens and closes are on the same clock as EmoteClient.now(); closes is the deadline checked
     * in tick, and closes minus opens is the span the timer bar drains over.
     */
    private final double opens;
    private final double closes;

    private EmoteLayouts.Rps layout;

    public RpsPickScreen(int sessionId, double opens, double closes) {
        super(Component.literal("Pick one"));
        this.sessionId = sessionId;
        this.opens = opens;
        this.closes = closes;
    }

    @Override
    protected void init() {
        // Rebuilt whenever init runs, including after a window resize, so hit testing and drawing
        // use the current size; mouseClicked and render both read it.
        this.layout = EmoteLayouts.rps(this.width, this.height);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void tick() {
        EmoteSessionsClient.Session s = EmoteSessionsClient.get(this.sessionId);
        // A non-negative outcomeTime means the result is already known, so the screen closes
        // instead of waiting for the deadline.
        boolean outcomeArrived = s != null && !s.ended && s.outcomeTime >= 0;
        if (s == null || s.ended || outcomeArrived || EmoteClient.now() >= this.closes) {
            this.onClose();
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            for (int i = 0; i < PICKS.length; i++) {
                // Only a left click inside a pill counts; the first matching pill sends its index
                // and the click is consumed by returning true, while any other click falls through
                // to the default handler.
                if (this.layout.buttons()[i].contains(mx, my)) { this.pick(i); return true; }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private void pick(int value) {
        // Closing right after sending takes the screen away, so later clicks are not routed here.
        EmoteClient.input(this.sessionId, C2S_EmoteInputPacket.RPS_PICK, value);
        this.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No blur, no tint.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        super.render(g, mx, my, partialTick);
        g.drawCenteredString(this.font, this.title, this.width / 2, this.layout.title().y(), 0xFFFFFFFF);

        for (int i = 0; i < PICKS.length; i++) {
            EmoteLayouts.Rect r = this.layout.buttons()[i];
            // Hovering swaps both the fill and the border colour of that pill.
            boolean hot = r.contains(mx, my);
            EmoteUi.pill(g, r, hot ? 0xE0303A52 : 0xD0141822,
                             hot ? 0xFFFFD36B : 0xFF5A6278);
            g.drawCenteredString(this.font, PICKS[i], r.centerX(), r.y() + 6, 0xFFFFFFFF);
        }

        // Timer bar: full at the top of the window, drains to empty at closes.
        EmoteLayouts.Rect bar = this.layout.timer();
        // The partial tick is added so the bar moves smoothly between ticks rather than in steps.
        double now = EmoteClient.now() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // The span is floored at 1 so a window with closes at or before opens cannot divide by
        // zero or flip sign, and left is clamped to 0..1; for example, opens 100, closes 160 and
        // now 130 give span 60 and left 0.5.
        double span = Math.max(1.0, this.closes - this.opens);
        double left = Math.max(0.0, Math.min(1.0, (this.closes - now) / span));
        int fill = (int) Math.round(bar.w() * left);
        // The fill is centred, so it shrinks from both ends toward the middle: a bar 200 wide with
        // left 0.5 gives fill 100, starting 50 in from bar.x().
        int x0 = bar.x() + (bar.w() - fill) / 2;
        g.fill(bar.x(), bar.y(), bar.x() + bar.w(), bar.y() + bar.h(), 0x80000000);
        g.fill(x0, bar.y(), x0 + fill, bar.y() + bar.h(), 0xFFFFD36B);
    }
}
