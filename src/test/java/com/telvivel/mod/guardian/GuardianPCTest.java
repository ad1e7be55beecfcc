/*
 * Checks the Guardian PC screen and party state on the client as packets arrive and clicks are
 * made. page() builds a PC packet for one box. The first packet opens the screen, and later ones
 * update that same screen, which shows in the drawn "Guardians n / 3" header. The click test aims
 * at fixed offsets inside the screen's centred panel and reads back the action packets sent.
 */
package com.telvivel.mod.guardian;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuardianPCTest {
    /**
     * A fresh random id per run; the tests only compare it with itself.
     */
    private static final UUID EEVEE = UUID.randomUUID();

    @BeforeEach
    void join() {
        TestClient.join();
    }

    static CompoundTag mon(String species, int level) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Species", species);
        tag.putInt("Level", level);
        return tag;
    }

    static S2C_GuardianPCPacket page(int box, List<S2C_GuardianPCPacket.Entry> entries) {
        // The entry count comes first, then the box index, 3, "Level", -1, an empty tag and an
        // empty string. With 3 in that slot the header reads box + 1 of 3, so box 0 shows "1 / 3".
        return new S2C_GuardianPCPacket(entries.size(), box, 3, "Level", -1, new CompoundTag(), "", entries);
    }

    @Test
    void packetOpensThePcAndAnOpenOneUpdatesInPlace() {
        TestClient.receive(page(0, List.of(new S2C_GuardianPCPacket.Entry(0, EEVEE, mon("Eevee", 12), "Rare"))));
        GuardianPCScreen screen = assertInstanceOf(GuardianPCScreen.class, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("Guardians 1 / 3"));

        TestClient.receive(page(1, List.of()));
        assertSame(screen, TestClient.MC.screen, "an open PC is updated, not replaced");
        assertTrue(TestClient.draw().text().contains("Guardians 2 / 3"));
    }

    @Test
    void arrowsAndSortSendActionsAndTheFirstBoxDoesNotWrap() {
        TestClient.receive(page(0, List.of(new S2C_GuardianPCPacket.Entry(0, EEVEE, mon("Eevee", 12), "Rare"))));
        GuardianPCScreen screen = (GuardianPCScreen) TestClient.MC.screen;
        // The panel is 150 + 8 + 206 + 8 + 44 = 416 wide and 213 tall, centred in the screen. The
        // box area starts 158 to the right of the panel's left edge.
        int left = (screen.width - (150 + 8 + 206 + 8 + 44)) / 2;
        int top = (screen.height - 213) / 2;
        int boxLeft = left + 150 + 8;
        // This works out to top + 185.
        int sortY = top + 213 - 16 - 16 + 4;
        // Cleared so the list holds only what the four clicks below send.
        TestClient.MC.getConnection().sent.clear();
        screen.mouseClicked(left + 20, sortY, 0);
        // The same sort button sends SORT_NEXT on the left button and SORT_PREVIOUS on the right.
        screen.mouseClicked(left + 20, sortY, 1);
        screen.mouseClicked(boxLeft + 2 + 4, top + 186 + 4, 0);   // left arrow on the first box: nothing
        screen.mouseClicked(boxLeft + 144 + 4, top + 186 + 4, 0); // right arrow: box 1
        List<C2S_GuardianPCActionPacket> sent = TestClient.sent(C2S_GuardianPCActionPacket.class);
        assertEquals(List.of(C2S_GuardianPCActionPacket.SORT_NEXT, C2S_GuardianPCActionPacket.SORT_PREVIOUS,
                C2S_GuardianPCActionPacket.OPEN_BOX), sent.stream().map(C2S_GuardianPCActionPacket::action).toList());
        assertEquals(1, sent.get(2).box());
    }

    @Test
    void partySyncUpdatesTheState() {
        TestClient.receive(new S2C_GuardianPartyPacket(List.of(EEVEE), List.of(mon("Eevee", 12)), "Saved"));
        assertEquals(1, GuardianPartyState.size());
        assertTrue(GuardianPartyState.holds(EEVEE));
        assertEquals("Eevee", GuardianPartyState.pokemon(0).getSpecies().getName());
        assertEquals("Saved", GuardianPartyState.note());
    }
}
