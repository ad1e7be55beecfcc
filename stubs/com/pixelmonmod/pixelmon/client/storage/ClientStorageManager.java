// Stand-in for Pixelmon's client storage: the local player's party as the server last sent it.
package com.pixelmonmod.pixelmon.client.storage;

import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import java.util.UUID;

public class ClientStorageManager {
    /** The party shown on this client; a test replaces it. */
    public static PlayerPartyStorage party = new PlayerPartyStorage(new UUID(0L, 0L), false);

    public static PlayerPartyStorage party() { return party; }
}
