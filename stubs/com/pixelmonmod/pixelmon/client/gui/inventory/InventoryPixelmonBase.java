// Stand-in for Pixelmon's InventoryPixelmonBase: an inventory screen with the party sidebar and the
// extra buttons (menus) it shows; clicks go to the sidebar first.
package com.pixelmonmod.pixelmon.client.gui.inventory;

import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.network.chat.Component;

public abstract class InventoryPixelmonBase<T> extends EffectRenderingInventoryScreen<T> {
    protected final PlayerPartyStorage party;
    protected final InventoryPixelmon<T> sidebar;
    private final List<AbstractWidget> buttonList = new ArrayList<>();

    protected InventoryPixelmonBase(T menu, Component title, PlayerPartyStorage party) {
        super(menu, title);
        this.party = party;
        this.sidebar = new InventoryPixelmon<>(this, party);
    }

    public List<AbstractWidget> getButtonList() { return buttonList; }

    public InventoryPixelmon<T> getSidebar() { return sidebar; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        sidebar.render(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget button : buttonList) button.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (sidebar.handleSelectingPokemonSlots(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
