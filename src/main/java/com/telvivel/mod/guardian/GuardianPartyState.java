package com.telvivel.mod.guardian;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;

/**
 * Client-side snapshot of the player's Guardian party, replaced whenever the
 * server delivers a {@link S2C_GuardianPartyPacket}.
 */
public final class GuardianPartyState {

    public static final int MOST = 6;
    /** How long a server note stays visible before it clears itself. */
    private static final long NOTE_SHOWN = 4000;

    private static List<UUID> ids = List.of();
    private static List<Pokemon> party = List.of();
    private static String note = "";
    private static long noteAt;

    private GuardianPartyState() {}

    /**
     * Builds the party from ids and pokemon in step, so the packet's pokemon list must be at least
     * as long as ids. The new lists are swapped in only after every entry is converted.
     */
    static void accept(S2C_GuardianPartyPacket msg) {
        List<Pokemon> built = new ArrayList<>();
        for (int i = 0; i < msg.ids().size(); i++) {
            built.add(GuardianPCScreen.pokemon(msg.pokemon().get(i)));
        }
        ids = List.copyOf(msg.ids());
        party = built;
        note = msg.note();
        // Starts the note's display window, even when the note is empty.
        noteAt = Util.getMillis();
    }

    /**
     * noteAt is left as it is. The note is now empty, so note() returns "" whatever the time.
     */
    static void clear() {
        ids = List.of();
        party = List.of();
        note = "";
    }

    static int size() {
        return ids.size();
    }

    /**
     * An out-of-range place gives null instead of throwing, so callers can probe past size().
     */
    static UUID id(int place) {
        return place >= 0 && place < ids.size() ? ids.get(place) : null;
    }

    static Pokemon pokemon(int place) {
        return place >= 0 && place < party.size() ? party.get(place) : null;
    }

    /** Whether a given Guardian (by UUID) is currently in the party. */
    static boolean holds(UUID guardian) {
        return ids.contains(guardian);
    }

    /** The last server note, empty once it has lingered long enough. */
    static String note() {
        // With NOTE_SHOWN at 4000, a note received at 10000 ms is returned through 13999 ms and is
        // "" from 14000 ms on.
        return Util.getMillis() - noteAt < NOTE_SHOWN ? note : "";
    }
}
