// Stand-in for Minecraft's container screen that also shows the player's effects.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public abstract class EffectRenderingInventoryScreen<T> extends AbstractContainerScreen<T> {
    protected EffectRenderingInventoryScreen(T menu, Component title) {
        super(menu, title);
    }
}
