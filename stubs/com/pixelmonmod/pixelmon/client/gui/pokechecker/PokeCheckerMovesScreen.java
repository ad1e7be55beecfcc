// Stand-in for Pixelmon's PokeCheckerMovesScreen: the moves page of the summary.
package com.pixelmonmod.pixelmon.client.gui.pokechecker;

import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import net.minecraft.client.gui.screens.Screen;

public class PokeCheckerMovesScreen extends PokeCheckerScreen {
    public PokeCheckerMovesScreen(PlayerPartyStorage storage, StoragePosition position, Screen parent) {
        super(storage, position, parent);
    }
}
