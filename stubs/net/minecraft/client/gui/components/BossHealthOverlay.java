// Stand-in for Minecraft's boss bar overlay: it holds no bars here and counts the times it was drawn.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public class BossHealthOverlay {
    public int renders;

    /**
     * Draws nothing in this stub and only counts calls, unlike Minecraft, which draws each boss
     * bar.
     */
    public void render(GuiGraphics guiGraphics) { renders++; }
}
