// Stand-in for Minecraft's resource loading overlay.
package net.minecraft.client.gui.screens;

public class LoadingOverlay extends Overlay {
}
