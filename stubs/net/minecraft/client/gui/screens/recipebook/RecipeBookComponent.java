// Stand-in for Minecraft's recipe book panel: whether it is open.
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent {
    private boolean visible;

    /**
     * Always false in this stub, as nothing can open the book.
     */
    public boolean isVisible() { return visible; }
}
