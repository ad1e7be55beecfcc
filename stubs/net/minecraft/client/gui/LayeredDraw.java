// Stand-in for Minecraft's LayeredDraw: the HUD's layers, drawn in order.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/**
 * Only the Layer interface; this stub has no layer list or render, unlike Minecraft's LayeredDraw.
 */
public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
