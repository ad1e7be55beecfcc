// Stand-in for Pixelmon's PokeCheckerScreen: the summary of one Pokemon of a storage; Esc goes
// back to the screen it was opened from.
package com.pixelmonmod.pixelmon.client.gui.pokechecker;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PokeCheckerScreen extends Screen {
    protected final PlayerPartyStorage storage;
    protected final StoragePosition position;
    protected final Screen parent;
    private Pokemon pokemon;

    public PokeCheckerScreen(PlayerPartyStorage storage, StoragePosition position, Screen parent) {
        super(Component.literal("Summary"));
        this.storage = storage;
        this.position = position;
        this.parent = parent;
        this.pokemon = storage.get(position);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /** The Pokémon shown. */
    public Pokemon getPokemon() { return pokemon; }
}
