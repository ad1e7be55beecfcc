// Stand-in for Minecraft's player face drawer: blits the skin's face.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) {
        // Draws only the face, not the hat layer Minecraft draws over it.
        g.blit(skin.texture(), x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
    }
}
