// Stand-in for Pixelmon's PokeCheckerStatsScreen: the stats page of the summary.
package com.pixelmonmod.pixelmon.client.gui.pokechecker;

import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import net.minecraft.client.gui.screens.Screen;

public class PokeCheckerStatsScreen extends PokeCheckerScreen {
    public PokeCheckerStatsScreen(PlayerPartyStorage storage, StoragePosition position, Screen parent) {
        super(storage, position, parent);
    }
}
