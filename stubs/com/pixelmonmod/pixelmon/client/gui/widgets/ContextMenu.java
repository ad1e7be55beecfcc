// Stand-in for Pixelmon's ContextMenu: a titled list of buttons, one a row, at a point.
package com.pixelmonmod.pixelmon.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ContextMenu extends AbstractWidget {
    private static final int ROW = 12;
    private static final int PAD = 4;
    private final List<Button> buttons = new ArrayList<>();

    public ContextMenu(int x, int y, Component title) {
        super(x, y, Minecraft.getInstance().font.width(title) + PAD * 2, ROW, title);
    }

    public ContextMenu addButton(String label, Button.OnPress onPress) {
        buttons.add(Button.builder(Component.literal(label), onPress).build());
        width = Math.max(width, Minecraft.getInstance().font.width(label) + PAD * 2);
        height = ROW * (buttons.size() + 1);
        return this;
    }

    @Override
    public void onClick(double mx, double my) {
        int row = (int) (my - getY()) / ROW - 1;
        if (row >= 0 && row < buttons.size()) buttons.get(row).onPress();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xE0101010);
        g.drawString(Minecraft.getInstance().font, getMessage(), getX() + PAD, getY() + 2, 0xFFFFFF);
        for (int i = 0; i < buttons.size(); i++) {
            g.drawString(Minecraft.getInstance().font, buttons.get(i).getMessage(), getX() + PAD, getY() + 2 + ROW * (i + 1), 0xFFFFFF);
        }
    }
}
