// Stand-in for Pixelmon's battle log: a box on the battle screen, scrolled a line at a time.
package com.pixelmonmod.pixelmon.client.gui.battles.battleScreens;

public class BattleLogElement {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    /** The first line shown, counted from the newest. */
    public int scroll;

    public BattleLogElement(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean withinBounds(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public void scrollBattleLogUp() { scroll++; }

    public void scrollBattleLogDown() { scroll = Math.max(0, scroll - 1); }
}
