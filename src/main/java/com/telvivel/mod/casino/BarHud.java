package com.telvivel.mod.casino;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Key hints along the bottom of the screen while seated at the bar, with a spoken line or the
 * drinking hint on the row above.
 */
final class BarHud {
    private static final int KEY = 0xFFFFD23A;
    private static final int WORDS = 0xFFF4F0E6;
    /** Colour of a spoken line. */
    private static final int SAID = 0xFFFF8A8F;
    /** Rows above the bottom edge: the key hints, and the line over them. */
    private static final int KEYS_UP = 16;
    private static final int OVER_UP = 28;

    private BarHud() {}

    static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        if (!BarClient.atBar() || mc.screen != null || !BarClient.settled() || mc.options.hideGui) {
            return;
        }
        Font font = mc.font;
        int width = g.guiWidth();
        int height = g.guiHeight();
        g.pose().pushPose();
        // The z offset of 300 draws the hints in front of the hotbar.
        g.pose().translate(0, 0, 300F); // over the hotbar
        String open = "[" + mc.options.keyUse.getTranslatedKeyMessage().getString() + "]";
        String pour = "[" + mc.options.keyShift.getTranslatedKeyMessage().getString() + "]";
        String wordMenu = " Bar Menu";
        String wordPour = " Stand up";
        String gap = "      ";
        // The whole hint row is measured in one piece so that it can be centred before drawing;
        // each drawString returns the x where the next part starts.
        int x = (width - font.width(open + wordMenu + gap + pour + wordPour)) / 2;
        int y = height - KEYS_UP;
        x = g.drawString(font, open, x, y, KEY, true);
        x = g.drawString(font, wordMenu + gap, x, y, WORDS, true);
        x = g.drawString(font, pour, x, y, KEY, true);
        g.drawString(font, wordPour, x, y, WORDS, true);
        // The row above shows a spoken line if there is one, otherwise the drinking hint.
        BarView view = BarClient.own();
        String said = BarScreen.spoken();
        // A spoken line takes the upper row in place of the drinking hint.
        if (!said.isEmpty()) {
            g.drawString(font, said, (width - font.width(said)) / 2, height - OVER_UP, SAID, true);
        } else if (view != null && view.state != null && view.state.phase() == 3) {
            String key = "[" + mc.options.keyAttack.getTranslatedKeyMessage().getString() + "]";
            String does = " Hold to drink";
            int at = (width - font.width(key + does)) / 2;
            at = g.drawString(font, key, at, height - OVER_UP, KEY, true);
            g.drawString(font, does, at, height - OVER_UP, WORDS, true);
        }
        g.pose().popPose();
    }
}
