// Stand-in for Minecraft's player inventory screen: its recipe book toggle, and the entity
// portrait helper, which draws the entity (here: records which entity was drawn).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
    private final RecipeBookComponent recipeBookComponent = new RecipeBookComponent();

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, net.minecraft.network.chat.Component.translatable("container.crafting"));
    }

    public RecipeBookComponent getRecipeBookComponent() { return recipeBookComponent; }

    /**
     * Every argument but the entity is ignored in this stub.
     */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
            float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        g.entitiesDrawn.add(entity);
    }
}
