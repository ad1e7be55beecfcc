// Stand-in for Pixelmon's SendPokemonKey: the key that throws out the selected party Pokémon (the
// send-out goes to Pixelmon's server, which is not rebuilt; the stand-in counts them).
package com.pixelmonmod.pixelmon.client.keybindings;

import com.pixelmonmod.pixelmon.client.storage.ClientStorageManager;

public class SendPokemonKey {
    /** The party slots sent out, in order. */
    public static final java.util.List<Integer> sentOut = new java.util.ArrayList<>();

    public static void sendPokemon() {
        sentOut.add(ClientStorageManager.party().getSelectedSlot());
    }
}
