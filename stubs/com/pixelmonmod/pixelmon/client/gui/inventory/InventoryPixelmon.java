// Stand-in for Pixelmon's InventoryPixelmon: the party sidebar beside an inventory screen. Its six
// slots show the party; a left click selects a slot and a second one swaps the two, a right click
// opens the Pokémon's menu, and clicking a held item onto a slot takes the click cooldown.
package com.pixelmonmod.pixelmon.client.gui.inventory;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.client.gui.widgets.ContextMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;

public class InventoryPixelmon<T> {
    public static final int SLOT_LEFT = 0;
    public static final int SLOT_TOP = 10;
    public static final int SLOT_WIDTH = 60;
    public static final int SLOT_HEIGHT = 25;

    private EffectRenderingInventoryScreen<?> gui;
    private final PlayerPartyStorage party;
    private ContextMenu pokeChecker;
    private StoragePosition selected;
    private int ticksTillClick;
    /** The Pokémon each slot shows, as last reloaded. */
    public final Pokemon[] slots = new Pokemon[6];
    /** The slot a held item was last put to, or -1. */
    public int heldItemSlot = -1;

    public InventoryPixelmon(EffectRenderingInventoryScreen<?> gui, PlayerPartyStorage party) {
        this.gui = gui;
        this.party = party;
        reloadSlots();
    }

    /** The party slot under the mouse that holds a Pokémon, or -1. */
    public int getSlotClicked(double mouseX, double mouseY) {
        if (mouseX < SLOT_LEFT || mouseX >= SLOT_LEFT + SLOT_WIDTH || mouseY < SLOT_TOP) return -1;
        int slot = (int) (mouseY - SLOT_TOP) / SLOT_HEIGHT;
        if (slot >= 6) return -1;
        return party.get(new StoragePosition(-1, slot)) == null ? -1 : slot;
    }

    private void reloadSlots() {
        for (int i = 0; i < slots.length; i++) slots[i] = party.get(i);
    }

    public boolean handleSelectingPokemonSlots(double mouseX, double mouseY, int mouseButton) {
        int slot = getSlotClicked(mouseX, mouseY);
        if (slot < 0 || ticksTillClick > 0) return false;
        if (mouseButton == 1) {
            Pokemon pokemon = party.get(new StoragePosition(-1, slot));
            InventoryPixelmonBase<?> screen = (InventoryPixelmonBase<?>) gui;
            screen.getButtonList().remove(pokeChecker);
            pokeChecker = new ContextMenu((int) mouseX, (int) mouseY, pokemon.getDisplayName());
            screen.getButtonList().add(pokeChecker);
        } else if (mouseButton == 0) {
            if (selected == null) {
                selected = new StoragePosition(-1, slot);
            } else {
                StoragePosition other = new StoragePosition(-1, slot);
                Pokemon moved = party.get(selected);
                party.set(selected, party.get(other));
                party.set(other, moved);
                selected = null;
                reloadSlots();
            }
        }
        return true;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (ticksTillClick > 0) ticksTillClick--;
        handleDrawingPokemonSlots(graphics);
        int hovered = getSlotClicked(mouseX, mouseY);
        if (hovered >= 0 && !Minecraft.getInstance().player.inventoryMenu.getCarried().isEmpty()) {
            StoragePosition position = new StoragePosition(-1, hovered);
            handlePokemonHeldItems(position, party.get(position));
        }
    }

    public void handleDrawingPokemonSlots(GuiGraphics graphics) {
        for (int i = 0; i < 6; i++) {
            Pokemon pokemon = party.get(new StoragePosition(-1, i));
            if (pokemon != null) {
                graphics.drawString(Minecraft.getInstance().font, pokemon.getDisplayName(), SLOT_LEFT + 2, SLOT_TOP + i * SLOT_HEIGHT + 8, 0xFFFFFF);
            }
        }
    }

    /** The held item is put to the hovered Pokémon; clicks wait ten ticks after. */
    public void handlePokemonHeldItems(StoragePosition hovered, Pokemon held) {
        // This stub ignores the Pokémon passed and moves no item; it only records the slot and
        // starts the cooldown, unlike Pixelmon, which gives the item.
        heldItemSlot = hovered.order;
        ticksTillClick = 10;
    }

    public StoragePosition getSelected() { return selected; }
}
