// Stand-in for Minecraft's overlay (drawn over everything, e.g. while loading).
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
