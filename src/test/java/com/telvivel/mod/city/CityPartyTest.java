/*
 * Checks how S2C_CityPartyPacket fills CityPartyState and shows CityInventory, and how edits go
 * back as C2S_CityPartyEditPacket. An entry without a species is skipped and an empty list clears
 * the state. A swap is sent and applied locally only if the connection carries the edit channel. A
 * new connection drops the party, and HELD carries the held item's id only in creative.
 */
package com.telvivel.mod.city;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import java.util.List;
import java.util.Set;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CityPartyTest {
    @BeforeEach
    void join() {
        CityGameBus.join(Level.OVERWORLD);
    }

    /**
     * A tag holding just a species and level 20 is enough to count as a party member.
     */
    static CompoundTag mon(String species) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Species", species);
        tag.putInt("Level", 20);
        return tag;
    }

    @Test
    void partyPacketFillsTheStateAndABadEntryIsSkipped() {
        // The middle tag has no Species key.
        TestClient.receive(new S2C_CityPartyPacket(List.of(mon("Eevee"), new CompoundTag(), mon("Pikachu"))));
        assertEquals(2, CityPartyState.partyOrNull().length, "the entry without a species is skipped");
        // The skipped entry leaves no gap: index 1 is the third tag sent.
        assertEquals("Pikachu", CityPartyState.storageOrNull().get(1).getSpecies().getName());
        assertTrue(CityInventory.shown());

        TestClient.receive(new S2C_CityPartyPacket(List.of()));
        assertNull(CityPartyState.partyOrNull(), "an empty party clears the state");
    }

    @Test
    void swapSendsTheEditAndReordersOnlyWhenTheServerHasTheChannel() {
        TestClient.receive(new S2C_CityPartyPacket(List.of(mon("Eevee"), mon("Pikachu"))));
        CityInventory.swap(0, 1);
        assertEquals(List.of(new C2S_CityPartyEditPacket(C2S_CityPartyEditPacket.SWAP, 0, 1, 0, "")),
                TestClient.sent(C2S_CityPartyEditPacket.class));
        // The local order changes as soon as the edit is sent: Pikachu moves to slot 0.
        assertEquals("Pikachu", CityInventory.all(null)[0].getSpecies().getName());

        // The party stays tied to the connection it came on: a new connection drops it.
        TestClient.MC.setConnection(new ClientPacketListener(Set.of()));
        assertNull(CityPartyState.partyOrNull());
        assertFalse(CityInventory.shown());
    }

    @Test
    void swapWithoutTheChannelChangesNothing() {
        // This connection lists only the party packet's channel, not the edit packet's, so swap
        // must not send.
        TestClient.MC.setConnection(new ClientPacketListener(Set.of(S2C_CityPartyPacket.TYPE.id())));
        TestClient.receive(new S2C_CityPartyPacket(List.of(mon("Eevee"), mon("Pikachu"))));
        CityInventory.swap(0, 1);
        assertTrue(TestClient.sent(C2S_CityPartyEditPacket.class).isEmpty());
        // The party keeps the server's order when nothing was sent.
        assertEquals("Eevee", CityPartyState.partyOrNull()[0].getSpecies().getName());
    }

    @Test
    void heldSendsTheCarriedItemOnlyInCreative() {
        TestClient.receive(new S2C_CityPartyPacket(List.of(mon("Eevee"))));
        TestClient.MC.player.inventoryMenu.setCarried(new ItemStack(Items.BARRIER, 1));
        // Outside creative, the first HELD goes out with an empty item.
        CityInventory.held(0);
        TestClient.MC.player.creative = true;
        // The same call in creative sends the carried barrier's registry id.
        CityInventory.held(0);
        List<C2S_CityPartyEditPacket> sent = TestClient.sent(C2S_CityPartyEditPacket.class);
        assertEquals(C2S_CityPartyEditPacket.HELD, sent.get(0).action());
        assertEquals("", sent.get(0).item());
        assertEquals(BuiltInRegistries.ITEM.getKey(Items.BARRIER).toString(), sent.get(1).item());
    }
}
