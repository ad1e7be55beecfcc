// Stand-in for Pixelmon's AllyElement: an ally's row on the battle HUD, its name (with gender and
// level) and, after the name, its status.
package com.pixelmonmod.pixelmon.client.gui.battles.pokemonOverlays;

import com.pixelmonmod.pixelmon.client.gui.ScreenHelper;
import com.pixelmonmod.pixelmon.client.gui.battles.PixelmonClientData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class AllyElement {
    private final PixelmonClientData ally;
    private final Component name;
    /** Where the status was last placed. */
    public float statusX;

    public AllyElement(PixelmonClientData ally, Component name) {
        this.ally = ally;
        this.name = name;
    }

    public void renderNameGenderLevel(GuiGraphics graphics, float x, float y) {
        ScreenHelper.drawScaledString(graphics, name, x, y, 0xFFFFFF, 1.0F);
    }

    public void renderStatus(GuiGraphics graphics, float x, float y) {
        statusX = x + ScreenHelper.getStringWidth(name) + 4;
        if (ally.status >= 0) graphics.drawString(net.minecraft.client.Minecraft.getInstance().font, "status " + ally.status, (int) statusX, (int) y, 0xFFFFFF);
    }
}
