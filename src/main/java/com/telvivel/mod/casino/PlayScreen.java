package com.telvivel.mod.casino;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * A seated player's controls, faded in as the seat camera settles. Escape
 * asks to stand up rather than opening the menu. Subclasses lay out their
 * controls each frame.
 */
abstract class PlayScreen extends Screen {
    /** Casino gold. */
    static final int GOLD = 0xFFD23A;
    /** Readable gold on dark felt. */
    static final int GOLD_PALE = 0xFFF0B0;
    /**
     * Accent purple, declared alongside the other casino colours.
     */
    static final int VOID = 0x9A4CFF;
    /** The shadow plates sit in. */
    static final int INK = 0x150A22;
    /** Button body. */
    static final int PLUM = 0x2A0B4A;
    /**
     * Seconds, by its name a pause length; not used in this class.
     */
    static final double AUTO_PAUSE = 0.8D;

    /** One click target. */
    final class Button {
        int x;
        int y;
        int w;
        int h;
        String label;
        boolean enabled = true;
        boolean lit;
        Runnable press;

        Button(int x, int y, int w, int h, String label, Runnable press) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.label = label;
            this.press = press;
        }

        boolean holds(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Button> buttons = new ArrayList<>();
    /** 0 standing, 1 seated - the arriving animation's weight. */
    private float fade;
    /** The typing box, made on first use. */
    private EditBox amount;
    /** Whether the amount box was laid out this frame. */
    private boolean amountShown;
    private String amountHint = "";
    private Runnable amountEnter;

    PlayScreen() {
        super(Component.empty());
    }

    static String money(long amount) {
        return "$" + String.format(Locale.US, "%,d", amount);
    }

    /** Lay out this frame's widgets by calling {@link #button}. */
    void lay() {
    }

    /** Draw the game itself, beneath the buttons. */
    void paint(GuiGraphics g, int mx, int my) {
    }

    /** How seated the current frame is, the arriving animation's weight. */
    float shown() {
        // Seat weight 0.45 reads as 0 and 0.95 as 1, so controls appear only once the camera is
        // most of the way down; eg weight 0.7 gives 0.5.
        return Mth.clamp((SeatCamera.weight() - 0.45F) / 0.50F, 0.0F, 1.0F);
    }

    /** Whether the Leave button is offered. */
    boolean leaves() {
        return true;
    }

    /** Whether the Slam button and the turn-around key are offered. */
    boolean slams() {
        return false;
    }

    /** The dealer's latest line, shown above the controls. */
    String said() {
        return CasinoClient.note();
    }

    /**
     * An amount box at the given spot; returns the value typed so far, or 0
     * when empty. Digits only. Enter runs {@code enter} while the box is
     * focused; Escape still stands you up.
     */
    long amount(int x, int y, int w, int h, String hint, Runnable enter) {
        // Created once and reused, so the typed text survives across frames while positions are
        // refreshed below.
        if (amount == null) {
            amount = new EditBox(font, x, y, w, h, Component.empty());
            amount.setMaxLength(16);
            // Rejects any edit that would leave a non-digit, so no sign or separator can be typed.
            amount.setFilter(text -> text.chars().allMatch(Character::isDigit));
            amount.setBordered(false);
        }
        amount.setX(x + 4);
        amount.setY(y + (h - 8) / 2);
        amount.setWidth(w - 8);
        amountShown = true;
        amountHint = hint;
        amountEnter = enter;
        String typed = amount.getValue();
        try {
            // Sixteen digits always fit in a long, but the guard keeps any parse failure at 0 like
            // an empty box.
            return typed.isEmpty() ? 0L : Long.parseLong(typed);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Wipe the typed amount, eg after committing it. */
    void clearAmount() {
        if (amount != null) {
            amount.setValue("");
        }
    }

    /** Queue a click target for this frame; the caller keeps the flags. */
    Button button(int x, int y, int w, int h, String label, Runnable press) {
        Button button = new Button(x, y, w, h, label, press);
        buttons.add(button);
        return button;
    }

    /** ARGB for rgb at alpha, scaled by this frame's fade. */
    int tint(int rgb, int alpha) {
        // Alpha is multiplied by the fade and clamped to 0..255, then placed in the top byte; eg
        // alpha 235 at fade 0.5 gives 117.
        return Mth.clamp((int) (alpha * fade), 0, 255) << 24 | (rgb & 0x00FFFFFF);
    }

    /** Text that fades in with the screen. */
    void words(GuiGraphics g, String text, int x, int y, int rgb) {
        if (fade > 0.05F) {
            g.drawString(font, text, x, y, tint(rgb, 255), true);
        }
    }

    void centered(GuiGraphics g, String text, int x, int y, int rgb) {
        words(g, text, x - font.width(text) / 2, y, rgb);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        // The world stays visible; no blur, no dirt.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Mouse position mapped to -1..1 on each axis, so the centre of the screen leans nowhere.
        SeatCamera.lean((float) mx / width * 2 - 1, (float) my / height * 2 - 1);
        fade = shown();
        // Buttons and the amount box exist for one frame only; everything is laid out again each
        // render.
        buttons.clear();
        amountShown = false;
        if (leaves()) {
            button(width - 58, height - 26, 46, 16, "Leave", CasinoClient::askToStand);
        }
        if (slams()) {
            button(width - 58, height - 46, 46, 16, "Slam",
                    () -> CasinoClient.act(90, 0, 0));
        }
        // Layout runs before painting so subclasses can read their own buttons and typed amounts
        // in the same frame.
        lay();
        paint(g, mx, my);
        for (Button button : buttons) {
            boolean over = button.enabled && button.holds(mx, my);
            int body = button.lit ? GOLD : over ? 0x4A1C7C : PLUM;
            g.fill(button.x, button.y, button.x + button.w, button.y + button.h,
                    tint(button.enabled ? GOLD : 0x6B5A7C, 235));
            g.fill(button.x + 1, button.y + 1, button.x + button.w - 1, button.y + button.h - 1, tint(body, 235));
            int ink = !button.enabled ? 0x8A7A9A : button.lit ? INK : over ? 0xFFFFFF : GOLD_PALE;
            if (fade > 0.05F) {
                g.drawString(font, button.label,
                        button.x + (button.w - font.width(button.label)) / 2,
                        button.y + (button.h - 8) / 2, tint(ink, 255), !button.lit);
            }
        }
        // Only drawn when a subclass asked for the box this frame; the box itself persists,
        // keeping what was typed.
        if (amountShown && fade > 0.05F) {
            int x = amount.getX() - 4;
            // Reverses the offsets set in amount(), giving back the outer frame the caller passed
            // in.
            int y = amount.getY() - (amount.getHeight() - 8) / 2 - 4;
            int w = amount.getWidth() + 8;
            int h = 16;
            g.fill(x, y, x + w, y + h, tint(amount.isFocused() ? GOLD : 0x6B5A7C, 235));
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, tint(INK, 235));
            amount.render(g, mx, my, partialTick);
            if (amount.getValue().isEmpty()) {
                words(g, amountHint, amount.getX() + 1, amount.getY(), 0x8A7A9A);
            }
        }
        String note = said();
        if (!note.isEmpty()) {
            centered(g, note, width / 2, height - 78, 0xFF8A8F);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int which) {
        // The hit area matches the drawn frame: 4 pixels around the box horizontally and 16 high.
        if (amountShown && amount != null) {
            boolean in = mx >= amount.getX() - 4 && mx < amount.getX() + amount.getWidth() + 4
                    && my >= amount.getY() - 4 && my < amount.getY() + 12;
            // A click anywhere else unfocuses the box, handing keys back to the screen.
            amount.setFocused(in);
            if (in) {
                return true;
            }
        }
        // Left button only, and only once the screen is mostly faded in, so stray clicks while
        // sitting down do nothing.
        if (which == 0 && fade > 0.6F) {
            // Iterates a copy since a press may trigger layout changes to the live list.
            for (Button button : List.copyOf(buttons)) {
                if (button.enabled && button.holds(mx, my)) {
                    if (minecraft != null) {
                        minecraft.getSoundManager()
                                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    }
                    button.press.run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, which);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Checked before the amount box so Escape always asks to stand, even while typing.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            CasinoClient.askToStand();
            return true;
        }
        if (amountShown && amount != null && amount.isFocused()) {
            // Enter is taken here before the box sees it; without a callback the key falls through
            // to the box.
            if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && amountEnter != null) {
                amountEnter.run();
                return true;
            }
            if (amount.keyPressed(key, scan, modifiers)) {
                return true;
            }
        }
        if (minecraft != null && minecraft.options.keyChat.matches(key, scan)) {
            // Opened on a later tick rather than inside this key event.
            minecraft.tell(() -> minecraft.setScreen(new ChatScreen("")));
            return true;
        }
        if (minecraft != null && slams() && minecraft.options.keyTogglePerspective.matches(key, scan)) {
            // The perspective key turns the seat camera around.
            SeatCamera.turnAround();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (amountShown && amount != null && amount.isFocused()) {
            return amount.charTyped(c, modifiers);
        }
        return super.charTyped(c, modifiers);
    }

    /**
     * Escape is handled in keyPressed instead, so the default close must stay off.
     */
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /**
     * The game keeps running while seated.
     */
    public boolean isPauseScreen() {
        return false;
    }
}
