// Stand-in for Pixelmon's client-side data of a Pokémon shown in a battle.
package com.pixelmonmod.pixelmon.client.gui.battles;

import java.util.UUID;

public class PixelmonClientData {
    public UUID pokemonUUID;
    public int level;
    /** The status condition's index, or -1 for none. */
    public int status = -1;
    private com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender gender = com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender.NONE;

    public com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender getGender() { return gender; }

    public PixelmonClientData(UUID pokemonUUID) {
        this.pokemonUUID = pokemonUUID;
    }

    public com.pixelmonmod.pixelmon.api.pokemon.species.Species species;
    public String form = "";
    /** Whether this Pokémon holds its mega stone (the stand-in's mega rule). */
    public boolean holdsMegaItem;
}
