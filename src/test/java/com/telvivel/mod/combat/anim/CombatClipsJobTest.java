/*
 * Checks that an ability animation packet for the player starts its clip in ClientAnimState.
 * ClientAnimState then reports the clip and its elapsed ticks for a given tick until the clip runs
 * out. Ids missing from CombatAnimations play nothing.
 */
package com.telvivel.mod.combat.anim;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.network.S2C_AbilityAnimPacket;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Player combat clips: an ability packet plays its CombatAnimations clip through ClientAnimState. */
class CombatClipsJobTest {
    private LocalPlayer player;

    @BeforeEach
    void join() {
        TestClient.join();
        // Clip state is held statically across tests, so it is cleared first.
        ClientAnimState.clearAll();
        player = TestClient.MC.player;
    }

    @Test
    void anAbilityPacketPlaysItsClipUntilItsEnd() {
        TestClient.receive(new S2C_AbilityAnimPacket(player.getId(), "type.npc_strike", new int[0]));
        float[] time = new float[1];
        // clipFor writes the elapsed ticks into time[0]; three ticks after the start, it gives 3.
        AnimationClip clip = ClientAnimState.clipFor(player, player.tickCount + 3, time);
        assertSame(CombatAnimations.get("type.npc_strike"), clip);
        assertEquals(3F, time[0]);
        assertNull(ClientAnimState.clipFor(player, player.tickCount + clip.durationTicks() + 1, time), "a clip ends on its own");
        // Once a clip has been found ended, it is not played again, even when asked for its
        // starting tick.
        assertNull(ClientAnimState.clipFor(player, player.tickCount, time), "and stays ended");
    }

    @Test
    void theClipsOfEveryPieceStandInOneRegistryAndUnmappedIdsPlayNothing() {
        // One clip from each of the registry's authoring blocks.
        for (String id : new String[]{"aura.rock.sturdy", "overdrive.grow", "type.npc_strike", "type.uni_fighting"}) {
            assertNotNull(CombatAnimations.get(id), id);
        }
        TestClient.receive(new S2C_AbilityAnimPacket(player.getId(), "no.such.clip", new int[0]));
        assertNull(ClientAnimState.clipFor(player, player.tickCount + 1, new float[1]));
    }
}
