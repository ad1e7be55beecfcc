/*
 * Drives the client's combat keybinds and combat-related server packets through TestClient and
 * checks what the client sends back or stores. Each test joins and then receives a combat-mode
 * sync set to off, so every test starts outside combat mode. Key presses queue a click and then
 * run one client tick, after which the packets the tick produced are read from TestClient.sent.
 * Packets received from the server are checked against static client holders such as
 * CombatClientState, WarbandState, StoryClientState and PartyBallState, and against the open
 * screen and the toast list.
 */
package com.telvivel.mod.network;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBallRegistry;
import com.telvivel.TestClient;
import com.telvivel.mod.client.StoryToast;
import com.telvivel.mod.combat.CombatClientState;
import com.telvivel.mod.combat.CombatKeybinds;
import com.telvivel.mod.combat.WarbandPositions;
import com.telvivel.mod.combat.WarbandState;
import com.telvivel.mod.combat.story.StoryClientState;
import com.telvivel.mod.combat.ui.ArenaSelectScreen;
import com.telvivel.mod.combat.ui.ArenaTeamScreen;
import com.telvivel.mod.party.PartyBallState;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs whose payloads CombatClientListener registers; it reaches the fx cycle, so these run once the cycle is built. */
class CombatListenerJobsTest {
    @BeforeEach
    void join() {
        TestClient.join();
        // CombatClientState.combatMode is read statically, so an earlier test that turned combat
        // mode on would otherwise leak into this one.
        TestClient.receive(new S2C_CombatModeSyncPacket(false));
    }

    /**
     * Queues one click on the key's current binding and runs one client tick, so the tick's key
     * handling sees the click before the caller asserts on sent packets.
     */
    private static void press(KeyMapping key) {
        KeyMapping.click(key.getKey());
        TestClient.MC.runTick();
    }

    @Test
    void combatModeKeysSendTheirPacketsAndSlotsSharingAttackAreSkipped() throws ReflectiveOperationException {
        // The toggle key is pressed while combat mode is still off and must still send its packet.
        press(CombatKeybinds.COMBAT_TOGGLE_KEY);
        assertEquals(1, TestClient.sent(C2S_CombatTogglePacket.class).size());

        press(CombatKeybinds.SLOT_KEYS[0]);
        assertTrue(TestClient.sent(C2S_UseAbilityPacket.class).isEmpty(), "no abilities outside combat mode");
        // Without this reset, a slot 0 press left from the off state could add to the count
        // asserted further down.
        KeyMapping.releaseAll(); // outside combat mode the click was drained without effect

        TestClient.receive(new S2C_CombatModeSyncPacket(true));
        assertTrue(CombatClientState.combatMode);
        press(CombatKeybinds.SLOT_KEYS[0]);
        press(CombatKeybinds.OVERDRIVE_KEY);
        press(CombatKeybinds.UNISON_KEY);
        press(CombatKeybinds.FREE_ROAM_KEY);
        press(CombatKeybinds.LINK_KEY);
        // Five presses yield exactly one ability packet, for slot 0; the other four keys each send
        // only their own packet type.
        assertEquals(List.of(0), TestClient.sent(C2S_UseAbilityPacket.class).stream().map(C2S_UseAbilityPacket::slot).toList());
        assertEquals(1, TestClient.sent(C2S_OverdrivePacket.class).size());
        assertEquals(1, TestClient.sent(C2S_UnisonPacket.class).size());
        assertEquals(1, TestClient.sent(C2S_FreeRoamPacket.class).size());
        assertEquals(1, TestClient.sent(C2S_SupportLinkPacket.class).size());

        // SLOT_KEYS[1] is ability 2; binding it to the attack key creates the conflict that makes
        // the press be skipped.
        KeyMapping slot2 = CombatKeybinds.SLOT_KEYS[1];
        InputConstants.Key old = slot2.getKey();
        slot2.setKey(TestClient.MC.options.keyAttack.getKey());
        try {
            // The warning shows at most once in 10 s across the run; start this press outside that window.
            var lastWarn = com.telvivel.mod.combat.CombatModeEvents.class.getDeclaredField("lastBindWarn");
            lastWarn.setAccessible(true);
            // The field is static, so the set uses a null target; 0 puts the last warning far
            // outside the 10 s window.
            lastWarn.setLong(null, 0L);
            press(slot2);
            // The count is still the 1 from the slot 0 press above, so the conflicting press added
            // no ability packet.
            assertEquals(1, TestClient.sent(C2S_UseAbilityPacket.class).size(), "a slot on the attack key is skipped");
            // Formatting codes are stripped first so colour markup inside the warning text cannot
            // break the contains check.
            assertTrue(TestClient.MC.player.sentMessages.stream().anyMatch(m -> net.minecraft.ChatFormatting.stripFormatting(m.getString()).contains("Ability 2")));
        } finally {
            // Restoring the binding in finally keeps the attack-key conflict from leaking into
            // later tests, even if an assertion fails.
            slot2.setKey(old);
        }
    }

    @Test
    void slotPressesOutsideCombatModeDoNotFireOnceItTurnsOn() {
        // The press and its tick happen while combat mode is off; the sync packet then turns it on
        // without another tick.
        press(CombatKeybinds.SLOT_KEYS[0]);
        TestClient.receive(new S2C_CombatModeSyncPacket(true));
        assertTrue(TestClient.sent(C2S_UseAbilityPacket.class).isEmpty(), "a press made outside combat mode is not saved up");
    }

    @Test
    void meterPacketsFeedTheCombatHud() {
        // The assertions cover only the first and third arguments: 0.75 is read back as
        // overdriveMeter and 12 as overdriveLockSeconds.
        TestClient.receive(new S2C_OverdriveMeterPacket(0.75f, 1, 12));
        // The true flag is what sets bondReady; the 0.5 meter value is not asserted.
        TestClient.receive(new S2C_BondMeterPacket(0.5f, true));
        assertEquals(0.75f, CombatClientState.overdriveMeter);
        assertEquals(12, CombatClientState.overdriveLockSeconds);
        assertTrue(CombatClientState.bondReady);
    }

    @Test
    void arenaLobbyOpensTheSelectOrTeamScreenAndSwapsOnTeamChange() {
        // The lobby packet picks the screen from its JSON: inTeam false opens ArenaSelectScreen,
        // inTeam true swaps to ArenaTeamScreen, and a RUNNING state closes the screen.
        TestClient.receive(new S2C_ArenaLobbyPacket(true, "{\"inTeam\":false}"));
        assertInstanceOf(ArenaSelectScreen.class, TestClient.MC.screen);
        TestClient.receive(new S2C_ArenaLobbyPacket(false, "{\"inTeam\":true}"));
        assertInstanceOf(ArenaTeamScreen.class, TestClient.MC.screen);
        TestClient.receive(new S2C_ArenaLobbyPacket(false, "{\"inTeam\":true,\"state\":\"RUNNING\"}"));
        assertNull(TestClient.MC.screen);
    }

    @Test
    void warbandRowsPositionsStoryAndToastsFollowTheirPackets() {
        UUID mate = UUID.randomUUID();
        // One mate row is sent, and the stored row keeps the UUID it arrived with.
        TestClient.receive(new S2C_WarbandPacket(List.of(new S2C_WarbandPacket.Mate(mate, "Ash", 80, 0, false,
                ResourceLocation.withDefaultNamespace("empty"), 0, 0)), 0));
        assertEquals(mate, WarbandState.rows().get(0).id());
        // A positions packet for the same mate leaves exactly one tracked position entry.
        TestClient.receive(new S2C_WarbandPositionsPacket(List.of(new S2C_WarbandPositionsPacket.Mate(mate, 1, 64, 2,
                "minecraft:overworld", false, 0, 0, 0))));
        assertEquals(1, WarbandPositions.mates().size());

        // The sync sets trueNameKnown from its first flag and sovereignsFelled from its count, 5.
        TestClient.receive(new S2C_StorySyncPacket(true, 5, true));
        assertTrue(StoryClientState.trueNameKnown);
        assertEquals(5, StoryClientState.sovereignsFelled);

        // The toast list may already hold toasts from earlier tests, so the index of the new toast
        // is taken as the size before receiving.
        int toasts = TestClient.MC.getToasts().added.size();
        TestClient.receive(new S2C_StoryToastPacket("Wick", "The vigil begins.", 0xAA66FF));
        assertInstanceOf(StoryToast.class, TestClient.MC.getToasts().added.get(toasts));
    }

    @Test
    void partyBallsAreKeptPerPlayerUnlessTheSashIsHidden() {
        // The ball's display stack is registered as a gold nugget, so the stored stack can be
        // identified by its item.
        PokeBallRegistry.register(new PokeBall("poke_ball", new ItemStack(Items.GOLD_NUGGET)));
        int id = TestClient.MC.player.getId();
        // With the last flag true the client keeps the player's ball stacks; with it false the
        // entry is removed and sashShown reports false.
        TestClient.receive(new S2C_PartyBallsPacket(id, List.of(ResourceLocation.fromNamespaceAndPath("pixelmon", "poke_ball")), false, true));
        assertTrue(PartyBallState.of(id)[0].is(Items.GOLD_NUGGET));
        TestClient.receive(new S2C_PartyBallsPacket(id, List.of(ResourceLocation.fromNamespaceAndPath("pixelmon", "poke_ball")), false, false));
        assertNull(PartyBallState.of(id));
        assertFalse(PartyBallState.sashShown(id));
    }
}
