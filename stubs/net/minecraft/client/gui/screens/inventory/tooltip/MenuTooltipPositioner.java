// Stand-in for Minecraft's positioner that places a tooltip beside a widget's rectangle.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public record MenuTooltipPositioner(ScreenRectangle rectangle) implements ClientTooltipPositioner {}
