// Stand-in for Pixelmon's PlayerPartyStorage: a player's six party places.
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import java.util.UUID;

public class PlayerPartyStorage {
    private final UUID uuid;
    private final Pokemon[] party = new Pokemon[6];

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
}
