// Stand-in for Minecraft's window (Blaze3D's Window): a fixed size and GUI scale, no real window.
package net.minecraft.client;

public class Window extends com.mojang.blaze3d.platform.Window {
    private final int width;
    private final int height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    public long getWindow() { return 0L; }
}
