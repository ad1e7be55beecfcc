// Stand-in for Minecraft's in-game GUI: keeps the overlay message shown over the hotbar.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    public Component overlayMessage;
    public boolean animateOverlayMessageColor;

    public void setOverlayMessage(Component message, boolean animateColor) {
        // Minecraft's also starts the message's display timer; none here.
        overlayMessage = message;
        animateOverlayMessageColor = animateColor;
    }

    private final net.minecraft.client.gui.components.BossHealthOverlay bossOverlay = new net.minecraft.client.gui.components.BossHealthOverlay();

    public net.minecraft.client.gui.components.BossHealthOverlay getBossOverlay() { return bossOverlay; }
}
