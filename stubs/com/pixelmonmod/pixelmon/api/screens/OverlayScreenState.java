// Stand-in for Pixelmon's overlay state: whether the party HUD is shown, and its party draw (each
// Pokémon's name down the left side through ScreenHelper, the selected one marked).
package com.pixelmonmod.pixelmon.api.screens;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public enum OverlayScreenState {
    SHOWN, HIDDEN;

    public void renderParty(GuiGraphics graphics, Minecraft mc, int selected, Pokemon[] team) {
        if (this == HIDDEN) return;
        for (int i = 0; i < team.length; i++) {
            if (team[i] == null) continue;
            String mark = i == selected ? "> " : "";
            com.pixelmonmod.pixelmon.client.gui.ScreenHelper.drawString(graphics, mc.font,
                    net.minecraft.network.chat.Component.literal(mark).append(team[i].getDisplayName()), 4, 40 + i * 24, 0xFFFFFF, false, false);
        }
    }
}
