/*
 * Renders a toast for chat speakers that begin with "Quest Completed: ". It shows a scaled gold
 * title, the quest name cut from the speaker, and a hint line. Callers check handles before
 * constructing, because the constructor strips the prefix by its length. render layers a dark
 * panel, a pulsing gold wash, a left stripe and three nested frames. It keeps the toast shown
 * until 9 seconds have passed since it became visible.
 */
package com.telvivel.mod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;

/**
 * Gold-framed toast shown for "Quest Completed: " messages, with a pulsing
 * rim and a large title.
 */
public class QuestCompleteToast implements Toast {
    private static final String PREFIX = "Quest Completed: ";
    private static final String TITLE = "QUEST COMPLETED";
    private static final long DURATION_MS = 9_000L;
    private static final long PULSE_MS = 900L;
    private static final int WIDTH = 270;
    private static final int HEIGHT = 62;

    private static final int PANEL = 0xF5140D04;
    private static final int GOLD = 0xFFFFD966;
    private static final int GOLD_DEEP = 0xFFB8862B;
    private static final int TEXT = 0xFFF4EFE2;
    private static final float TITLE_SCALE = 1.7F;

    private final Component quest;
    private final Component hint;

    public QuestCompleteToast(String speaker, String line) {
        Font font = Minecraft.getInstance().font;
        // substring(PREFIX.length()) relies on handles(speaker) being true. The name is then cut
        // to fit WIDTH - 24 = 246 pixels, which leaves room for the 14 px left text margin.
        this.quest = Component.literal(font.plainSubstrByWidth(speaker.substring(PREFIX.length()), WIDTH - 24));
        this.hint = Component.literal(line);
    }

    public static boolean handles(String speaker) {
        return speaker.startsWith(PREFIX);
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        return HEIGHT;
    }

    @Override
    public Toast.Visibility render(GuiGraphics graphics, ToastComponent toastComponent, long timeSinceLastVisible) {
        // pulse swings between 0 and 1 once every 900 ms; for example, at 225 ms sin(π/2) = 1
        // gives pulse 1.
        double pulse = 0.5 + 0.5 * Math.sin(timeSinceLastVisible * Math.PI * 2.0 / PULSE_MS);
        // Only the alpha byte pulses over the gold RGB. The rim runs from 0x30 up to 0xC0 at pulse
        // 1, and the wash below runs from 0x08 to 0x28.
        int rim = ((int) (0x30 + (0x90 * pulse))) << 24 | 0xFFD966;
        int wash = ((int) (0x08 + (0x20 * pulse))) << 24 | 0xFFD966;

        // The panel goes down first and the translucent wash on top, then the stripe and frames,
        // so the edges stay solid over the tinted fill.
        graphics.fill(0, 0, WIDTH, HEIGHT, PANEL);
        graphics.fill(0, 0, WIDTH, HEIGHT, wash);
        graphics.fill(0, 0, 6, HEIGHT, GOLD);
        // The outer frame is 2 px thick at inset 0. Next comes a 1 px deep-gold frame at inset 2,
        // then the pulsing 1 px rim at inset 3 just inside it.
        frame(graphics, 0, GOLD);
        frame(graphics, 2, GOLD_DEEP);
        frame(graphics, 3, rim);

        Font font = Minecraft.getInstance().font;
        // Push and pop confine the translate and 1.7x scale to the title, so the quest and hint
        // lines draw at normal size.
        graphics.pose().pushPose();
        graphics.pose().translate(14, 9, 0);
        graphics.pose().scale(TITLE_SCALE, TITLE_SCALE, 1.0F);
        graphics.drawString(font, TITLE, 0, 0, GOLD, true);
        graphics.pose().popPose();
        graphics.drawString(font, quest, 14, 29, TEXT, true);
        graphics.drawString(font, hint, 14, 43, GOLD, false);

        // Once 9000 ms have passed since the toast became visible, returning HIDE lets the toast
        // component take it away.
        return timeSinceLastVisible >= DURATION_MS ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
    }

    /**
     * Outlines the toast inset pixels in from each edge as four filled strips: top, bottom, left,
     * right. Inset 0 gets a 2 px stroke and any other inset gets 1 px.
     */
    private static void frame(GuiGraphics graphics, int inset, int color) {
        int thick = inset == 0 ? 2 : 1;
        graphics.fill(inset, inset, WIDTH - inset, inset + thick, color);
        graphics.fill(inset, HEIGHT - inset - thick, WIDTH - inset, HEIGHT - inset, color);
        graphics.fill(inset, inset, inset + thick, HEIGHT - inset, color);
        graphics.fill(WIDTH - inset - thick, inset, WIDTH - inset, HEIGHT - inset, color);
    }
}
