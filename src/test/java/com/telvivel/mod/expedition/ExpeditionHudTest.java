/*
 * Checks the client's expedition HUD state as payloads and connection events reach it. team()
 * builds the payload tag. The tests expect an active payload to set a team, and an inactive
 * payload, a logout or a new connection to clear it. A missing level, or slots that yield no
 * Pokémon, must leave no team at all.
 */
package com.telvivel.mod.expedition;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import java.util.Set;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExpeditionHudTest {
    @BeforeEach
    void join() {
        TestClient.join();
    }

    /**
     * Count is one more than the number of species, and the slots are numbered 0, 2, 3 and on. For
     * "Pikachu" and "Onix" that gives Count 3 with Slot0 and Slot2, and the state then reports two
     * Pokémon, so the gap at Slot1 is passed over.
     */
    private static ExpeditionHudPayload team(boolean active, String... species) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Active", active);
        tag.putInt("Count", species.length + 1);
        for (int i = 0; i < species.length; i++) {
            CompoundTag mon = new CompoundTag();
            mon.putString("Species", species[i]);
            tag.put("Slot" + (i == 0 ? 0 : i + 1), mon); // slot 1 left out: a gap is skipped
        }
        return new ExpeditionHudPayload(tag);
    }

    @Test
    void payloadSetsTheTeamAndAnInactiveOneOrALogoutClearsIt() {
        TestClient.receive(team(true, "Pikachu", "Onix"));
        assertEquals(2, ExpeditionHudState.teamOrNull().length);
        assertEquals("Onix", ExpeditionHudState.teamOrNull()[1].getSpecies().getName());

        TestClient.receive(team(false, "Pikachu"));
        assertNull(ExpeditionHudState.teamOrNull());

        TestClient.receive(team(true, "Pikachu"));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
        assertNull(ExpeditionHudState.teamOrNull());
    }

    @Test
    void aTeamFromAnEarlierConnectionIsDropped() {
        TestClient.receive(team(true, "Pikachu"));
        // Swapping in a new connection is enough to drop the team.
        TestClient.MC.setConnection(new ClientPacketListener(Set.of()));
        assertNull(ExpeditionHudState.teamOrNull());
    }

    @Test
    void withoutALevelOrWithOnlyBadSlotsNoTeamIsKept() {
        CompoundTag bad = new CompoundTag();
        bad.putBoolean("Active", true);
        bad.putInt("Count", 1);
        bad.put("Slot0", new CompoundTag()); // no species: the factory refuses it
        TestClient.receive(new ExpeditionHudPayload(bad));
        assertNull(ExpeditionHudState.teamOrNull());

        // With the level gone, even a well-formed payload leaves no team.
        TestClient.MC.level = null;
        TestClient.receive(team(true, "Pikachu"));
        assertNull(ExpeditionHudState.teamOrNull());
    }
}
