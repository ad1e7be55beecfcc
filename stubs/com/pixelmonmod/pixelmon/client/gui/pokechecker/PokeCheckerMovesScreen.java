// Stand-in for Pixelmon's PokeCheckerMovesScreen: the moves page of the summary.
package com.pixelmonmod.pixelmon.client.gui.pokechecker;

import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import net.minecraft.client.gui.screens.Screen;

public class PokeCheckerMovesScreen extends PokeCheckerScreen {
    public PokeCheckerMovesScreen(PlayerPartyStorage storage, StoragePosition position, Screen parent) {
        super(storage, position, parent);
    }

    /** The move picked first for a swap, or -1. */
    private int selectedNumber = -1;

    /** Picks a move: the first pick is held, the second swaps the two. */
    public void selectMove(int number) {
        if (selectedNumber == -1) selectedNumber = number;
        else switchMoves(number);
    }

    public void switchMoves(int number) {
        getPokemon().getMoveset().swap(selectedNumber, number);
        selectedNumber = -1;
    }

    public int selectedNumber() { return selectedNumber; }
}
