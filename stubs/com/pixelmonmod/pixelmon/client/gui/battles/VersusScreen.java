// Stand-in for Pixelmon's versus screen: the two-sided battle panel, laid out from its anchors.
package com.pixelmonmod.pixelmon.client.gui.battles;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VersusScreen extends Screen {
    public static final int PANEL_WIDTH = 280;
    public static final int PANEL_HEIGHT = 182;

    protected int leftX;
    protected int topY;

    public VersusScreen(Component title) {
        super(title);
    }

    @Override
    protected void init() {
        updateAnchors();
    }

    /** Centres the panel in the screen. */
    protected void updateAnchors() {
        leftX = (this.width - PANEL_WIDTH) / 2;
        topY = (this.height - PANEL_HEIGHT) / 2;
    }
}
