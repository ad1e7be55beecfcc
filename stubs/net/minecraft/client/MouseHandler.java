// Stand-in for Minecraft's mouse handler: the cursor position and left button, as the start or a test sets them.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean leftPressed;

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    /**
     * Always false here, since nothing sets it; Minecraft's follows the real left button.
     */
    public boolean isLeftPressed() { return leftPressed; }

    public void setPosition(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
