// Stand-in for Pixelmon's PlayerPartyStorage: a player's six party places.
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import java.util.UUID;

public class PlayerPartyStorage {
    private final UUID uuid;
    private final Pokemon[] party = new Pokemon[6];

    /**
     * The sendsUpdates argument is ignored, and changes here are never sent to any client.
     */
    public PlayerPartyStorage(UUID uuid, boolean sendsUpdates) {
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }

    public Pokemon get(int slot) {
        return slot >= 0 && slot < party.length ? party[slot] : null;
    }

    public Pokemon get(StoragePosition position) { return get(position.order); }

    public void set(StoragePosition position, Pokemon pokemon) {
        if (position.order >= 0 && position.order < party.length) party[position.order] = pokemon;
    }

    public Pokemon[] getAll() { return party.clone(); }

    private int selectedSlot;
    private final com.pixelmonmod.pixelmon.api.storage.breeding.PlayerDayCare dayCare = new com.pixelmonmod.pixelmon.api.storage.breeding.PlayerDayCare();

    /** The party slot the HUD has selected. */
    public int getSelectedSlot() { return selectedSlot; }

    public void setSelectedSlot(int slot) { selectedSlot = slot; }

    /** How many party places hold a Pokémon. */
    public int countPokemon() {
        int n = 0;
        for (Pokemon p : party) if (p != null) n++;
        return n;
    }

    public com.pixelmonmod.pixelmon.api.storage.breeding.PlayerDayCare getDayCare() { return dayCare; }

    /** The Pokémon in the party, in party order. */
    public java.util.List<Pokemon> getTeam() {
        java.util.List<Pokemon> team = new java.util.ArrayList<>();
        for (Pokemon p : party) if (p != null) team.add(p);
        return team;
    }
}
