// Stand-in for Minecraft's movement Input: the keys held and the impulses made from them.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    /** Reads the keys into the flags and impulses (the plain input has no keys). */
    public void tick(boolean slow, float sneakFactor) {}
}
