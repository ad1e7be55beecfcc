// Stand-in for Pixelmon's CreativeInventoryExtendedScreen: the creative inventory with the party sidebar. The summary key
// (S) opens the summary of the Pokémon selected in the sidebar.
package com.pixelmonmod.pixelmon.client.gui.inventory;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.client.gui.pokechecker.PokeCheckerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.lwjgl.glfw.GLFW;

public class CreativeInventoryExtendedScreen extends InventoryPixelmonBase<InventoryMenu> {
    /** The Pokémon whose summary the key last opened. */
    public Pokemon summaryShown;

    public CreativeInventoryExtendedScreen(Player player, PlayerPartyStorage party) {
        super(player.inventoryMenu, Component.translatable("itemGroup.inventory"), party);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        StoragePosition selected = sidebar.getSelected();
        if (keyCode == GLFW.GLFW_KEY_S && selected != null) {
            Pokemon pokemon = party.get(selected);
            if (pokemon != null) {
                summaryShown = pokemon;
                minecraft.setScreen(new PokeCheckerScreen(party, selected, this));
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
