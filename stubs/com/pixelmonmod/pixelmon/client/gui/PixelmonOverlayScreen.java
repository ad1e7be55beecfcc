// Stand-in for Pixelmon's PixelmonOverlayScreen: the party HUD on the left of the screen, drawn
// from the client's party and its selected slot; the scroll keys step the selection.
package com.pixelmonmod.pixelmon.client.gui;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.screens.OverlayScreenState;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.client.storage.ClientStorageManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class PixelmonOverlayScreen {
    public static OverlayScreenState mode = OverlayScreenState.SHOWN;

    public void renderPartyOnLeftSideOfScreen(GuiGraphics graphics, Minecraft mc) {
        PlayerPartyStorage party = ClientStorageManager.party();
        Pokemon[] team = party.getAll();
        mode.renderParty(graphics, mc, party.getSelectedSlot(), team);
    }

    public static void selectNextPixelmon() {
        PlayerPartyStorage party = ClientStorageManager.party();
        party.setSelectedSlot((party.getSelectedSlot() + 1) % 6);
    }

    public static void selectPreviousPixelmon() {
        PlayerPartyStorage party = ClientStorageManager.party();
        party.setSelectedSlot((party.getSelectedSlot() + 5) % 6);
    }
}
