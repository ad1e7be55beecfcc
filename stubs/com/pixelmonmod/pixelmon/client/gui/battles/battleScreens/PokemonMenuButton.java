// Stand-in for Pixelmon's PokemonMenuButton: a party Pokémon's button in the battle menu, its
// name drawn scaled and, after it, the level.
package com.pixelmonmod.pixelmon.client.gui.battles.battleScreens;

import com.pixelmonmod.pixelmon.client.gui.ScreenHelper;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class PokemonMenuButton extends AbstractWidget {
    private final Component name;
    private final int level;
    /** Where the level was last placed. */
    public int levelX;

    public PokemonMenuButton(int x, int y, Component name, int level) {
        super(x, y, 120, 20, name);
        this.name = name;
        this.level = level;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ScreenHelper.drawScaledString(graphics, name, getX() + 4, getY() + 6, 0xFFFFFF, 1.0F);
        levelX = getX() + 8 + ScreenHelper.getStringWidth(name);
        graphics.drawString(net.minecraft.client.Minecraft.getInstance().font, "Lv. " + level, levelX, getY() + 6, 0xFFFFFF);
    }
}
