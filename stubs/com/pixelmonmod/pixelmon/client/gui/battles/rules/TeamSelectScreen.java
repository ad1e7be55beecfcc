// Stand-in for Pixelmon's TeamSelectScreen: picks the battle team from the party it lists.
package com.pixelmonmod.pixelmon.client.gui.battles.rules;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TeamSelectScreen extends Screen {
    private final PlayerPartyStorage party;
    /** The Pokémon listed to choose from. */
    public Pokemon[] listed = new Pokemon[0];

    public TeamSelectScreen(PlayerPartyStorage party) {
        super(Component.translatable("gui.teamselect.title"));
        this.party = party;
    }

    @Override
    protected void init() {
        listed = party.getAll();
    }
}
