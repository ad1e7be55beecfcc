// Stand-in for Pixelmon's DayCareScreen: the party sidebar and a day-care box with two places.
// A selected party Pokémon goes to a box place (setSlot); the background shows the box's breeding
// time. In temporary mode (a box being viewed, not edited) nothing can be placed.
package com.pixelmonmod.pixelmon.client.gui.daycare;

import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.api.storage.breeding.DayCareBox;
import com.pixelmonmod.pixelmon.client.gui.inventory.InventoryPixelmon;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DayCareScreen extends Screen {
    private InventoryPixelmon<?> inventory;
    private PlayerPartyStorage party;
    private DayCareBox box;
    /** The party slot placed in each box place, or -1 for a free place. */
    private int[] slots = {-1, -1};
    private boolean temporary;

    public DayCareScreen(InventoryPixelmon<?> inventory, PlayerPartyStorage party, DayCareBox box, boolean temporary) {
        super(Component.translatable("gui.daycare.title"));
        this.inventory = inventory;
        this.party = party;
        this.box = box;
        this.temporary = temporary;
    }

    /** Places the Pokémon selected in the sidebar into that box place. */
    private void setSlot(int slot) {
        StoragePosition selected = inventory.getSelected();
        slots[slot] = selected == null ? -1 : selected.order;
    }

    private boolean isTemporaryMode() { return temporary; }

    /** The party slot in each box place, -1 where free. */
    public int[] slots() { return slots.clone(); }

    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        long seconds = box.getTotalDuration() / 1000L;
        graphics.drawString(font, String.format("%d:%02d", seconds / 60, seconds % 60), width / 2, 20, 0xFFFFFF);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBg(graphics, partialTick, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        return inventory.handleSelectingPokemonSlots(mouseX, mouseY, mouseButton)
                || super.mouseClicked(mouseX, mouseY, mouseButton);
    }
}
