/*
 * Exercises a mixed set of client packet handlers, each by receiving one packet through TestClient
 * and checking the static client store, screen, toast or outgoing packet it affects. Login and
 * logout are driven by posting NeoForge ClientPlayerNetworkEvent instances directly on the event
 * bus. The pack version check swaps in ClientPacketListener instances built with different channel
 * sets and reads their sent lists. Screens are checked both by type and by the text that
 * TestClient.draw or a GuiGraphics captured.
 */
package com.telvivel.mod.network;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.client.AuraToast;
import com.telvivel.mod.client.ClientAuraVisualData;
import com.telvivel.mod.client.ClientClanData;
import com.telvivel.mod.client.ClientClimbFlips;
import com.telvivel.mod.client.ClientRankData;
import com.telvivel.mod.combat.fx.AnomalyAuraClient;
import com.telvivel.mod.combat.fx.PokeAuraPieces;
import com.telvivel.mod.combat.tactics.TacticsScreen;
import com.telvivel.mod.combat.ui.ShowcaseViewScreen;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NetworkJobsTest {
    @BeforeEach
    void join() {
        TestClient.join();
    }

    @Test
    void climbFlipsAreStoredByPositionAndAnOutOfRangeDirectionClearsThem() {
        BlockPos pos = new BlockPos(4, 70, -9);
        // The direction travels as its 3D data value; get3DDataValue of UP is a valid index, so
        // the flip is stored.
        TestClient.receive(new S2C_ClimbFlipPacket(pos, Direction.UP.get3DDataValue()));
        assertTrue(ClientClimbFlips.any());
        assertEquals(Direction.UP, ClientClimbFlips.get(pos.asLong()));
        // Entries are keyed by the exact packed position, so the block above has no flip.
        assertNull(ClientClimbFlips.get(pos.above().asLong()));

        // -1 is outside the range of direction indices, so the entry for that position is removed,
        // and any() turns false because it was the only one.
        TestClient.receive(new S2C_ClimbFlipPacket(pos, -1));
        assertNull(ClientClimbFlips.get(pos.asLong()));
        assertFalse(ClientClimbFlips.any());
    }

    @Test
    void packVersionIsSentOnLoginOnlyWhenTheServerOffersTheChannel() throws IOException {
        // The listener offers only the pack version channel, so the login handler finds the
        // channel and sends one packet.
        ClientPacketListener offering = new ClientPacketListener(Set.of(C2S_PackVersionPacket.TYPE.id()));
        TestClient.MC.player.connection = offering;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(TestClient.MC.player));
        assertEquals(1, offering.sent.size());
        // (?m) lets ^ match at each line start; find takes the first line of the form version =
        // "...", and group 1 is the text between the quotes.
        Matcher version = Pattern.compile("(?m)^version\\s*=\\s*\"([^\"]*)\"")
                .matcher(Files.readString(Path.of("src/main/resources/META-INF/neoforge.mods.toml")));
        assertTrue(version.find());
        assertEquals(version.group(1), assertInstanceOf(C2S_PackVersionPacket.class, offering.sent.get(0)).version(),
                "the version the mod's metadata states");

        // An empty channel set models a server without the channel, and the assertion below
        // expects nothing to be sent.
        ClientPacketListener bare = new ClientPacketListener(Set.of());
        TestClient.MC.player.connection = bare;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(TestClient.MC.player));
        assertTrue(bare.sent.isEmpty(), "no channel, no packet");
    }

    @Test
    void auraToastIsQueuedAndDrawsItsLines() {
        // The count is taken first because toasts from earlier tests stay in the list.
        int before = TestClient.MC.getToasts().added.size();
        TestClient.receive(new S2C_AuraToastPacket("Aura unlocked", "Ember Halo", 0xFF5500));
        List<Toast> toasts = TestClient.MC.getToasts().added;
        assertEquals(before + 1, toasts.size());
        AuraToast toast = assertInstanceOf(AuraToast.class, toasts.get(toasts.size() - 1));
        GuiGraphics g = new GuiGraphics();
        // At time 0 the toast is shown and draws both its title and its name; at 4000 it reports
        // HIDE, so its display time ends by then.
        assertEquals(Toast.Visibility.SHOW, toast.render(g, TestClient.MC.getToasts(), 0));
        assertTrue(g.text().contains("Aura unlocked") && g.text().contains("Ember Halo"));
        assertEquals(Toast.Visibility.HIDE, toast.render(g, TestClient.MC.getToasts(), 4000));
    }

    @Test
    void clanRankAndAuraUpdatesAreKeptPerPlayer() {
        var me = TestClient.MC.player;
        // The colour is given by name: "aqua" maps to ChatFormatting.AQUA, an unknown name falls
        // back to GRAY, and an empty clan tag clears the clan name to null.
        TestClient.receive(new S2C_ClanUpdatePacket(me.getUUID(), "WOLF", "aqua"));
        assertEquals("WOLF", ClientClanData.getClanName(me));
        assertEquals(ChatFormatting.AQUA, ClientClanData.getClanColor(me));
        TestClient.receive(new S2C_ClanUpdatePacket(me.getUUID(), "FOX", "no-such-colour"));
        assertEquals(ChatFormatting.GRAY, ClientClanData.getClanColor(me), "unknown colours fall back to gray");
        TestClient.receive(new S2C_ClanUpdatePacket(me.getUUID(), "", "aqua"));
        assertNull(ClientClanData.getClanName(me), "an empty tag leaves the clan");

        TestClient.receive(new S2C_RankUpdatePacket(me.getUUID(), "champion", 3));
        assertNotNull(ClientRankData.getRank(me));
        TestClient.receive(new S2C_AuraVisualPacket(me.getUUID(), "Ember"));
        // The aura arrives as "Ember" and matches "ember", so the lookup ignores case.
        assertTrue(ClientAuraVisualData.is(me.getUUID(), "ember"));
    }

    @Test
    void showcasePacketOpensTheShowcaseView() {
        // Only the title is checked; the other fields are filled just enough for the screen to
        // open and draw.
        TestClient.receive(new S2C_ShowcaseViewPacket("Eevee's Showcase", List.of(new S2C_ShowcaseViewPacket.Row("Nature", "Hardy")),
                "Stats", List.of(new S2C_ShowcaseViewPacket.StatBar("HP", "55", 55, 31, 0)), 255, 31, 252, "31/186", "0/510",
                "Moves", List.of("Tackle"), "", "Close", "eevee", 133, "", "", "male", false, false, false, 0, new CompoundTag()));
        assertInstanceOf(ShowcaseViewScreen.class, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("Eevee's Showcase"));
    }

    @Test
    void tacticsPagesOpenUpdateCloseAndButtonsSendTheirActions() {
        // A version-1 page with one enabled button whose action string is what a click should send
        // back.
        String page = "{\"v\":1,\"page\":\"main\",\"title\":\"Build Tactics\",\"buttons\":[{\"label\":\"Equip\",\"action\":\"equip:ember\",\"enabled\":true}]}";
        TestClient.receive(new S2C_TacticsPagePacket(page));
        TacticsScreen screen = assertInstanceOf(TacticsScreen.class, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("Build Tactics"));

        // Earlier traffic is cleared so only packets from the clicks below are counted.
        TestClient.MC.getConnection().sent.clear();
        // The button's position is not fixed by the test, so the loop clicks at the horizontal
        // centre from the bottom edge upward, one row at a time, and stops at the first row that
        // sends an action; a button spanning rows 100 to 120 would be hit at 120.
        for (int y = screen.height; y > 0 && TestClient.sent(C2S_TacticsActionPacket.class).isEmpty(); y--) {
            screen.mouseClicked(screen.width / 2.0, y, 0);
        }
        assertEquals(List.of("equip:ember"), TestClient.sent(C2S_TacticsActionPacket.class).stream().map(C2S_TacticsActionPacket::action).toList());

        // The same page with a new title must refresh the open screen and keep the same instance.
        TestClient.receive(new S2C_TacticsPagePacket(page.replace("Build Tactics", "Updated")));
        assertSame(screen, TestClient.MC.screen, "an open wizard updates in place");
        // The server's close page shuts the screen, and the check below confirms that the client
        // sends no "close" action in reply.
        TestClient.receive(new S2C_TacticsPagePacket("{\"page\":\"close\"}"));
        assertNull(TestClient.MC.screen);
        assertTrue(TestClient.sent(C2S_TacticsActionPacket.class).stream().noneMatch(a -> a.action().equals("close")),
                "a close the server asked for is not echoed back");
    }

    @Test
    void anomalyAndPokemonAuraFlagsAreKeptUntilLogout() {
        TestClient.receive(new S2C_AnomalyAuraPacket(42, true));
        // The bit mask 0b101 is stored unchanged for entity 42 and read back by hidden.
        TestClient.receive(new S2C_PokeAuraPacket(42, 0b101));
        assertTrue(AnomalyAuraClient.contains(42));
        assertEquals(0b101, PokeAuraPieces.hidden(42));
        TestClient.receive(new S2C_AnomalyAuraPacket(42, false));
        assertFalse(AnomalyAuraClient.contains(42));

        TestClient.receive(new S2C_AnomalyAuraPacket(7, true));
        // Logging out clears both stores: entity 7's anomaly flag and entity 42's mask, which
        // reads back as 0.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
        assertFalse(AnomalyAuraClient.contains(7));
        assertEquals(0, PokeAuraPieces.hidden(42));
    }

    @Test
    void aStormSyncPutsTheStormWhereItIsAndAnInactiveOneRemovesIt() {
        net.minecraft.world.phys.Vec3 at = TestClient.MC.player.position();
        // The storm is placed at the player's position; only its position and the final active
        // flag are asserted on.
        TestClient.receive(new S2C_StormSyncPacket(7, 1, at.x, at.y, at.z, 30, 40, 0, 0, 1, true));
        assertNotNull(com.telvivel.mod.combat.fx.StormFx.stormAt(at));
        // A point 100 blocks along x finds no storm, so the lookup depends on distance from the
        // storm.
        assertNull(com.telvivel.mod.combat.fx.StormFx.stormAt(at.add(100, 0, 0)));
        // The same id with the active flag false removes the storm.
        TestClient.receive(new S2C_StormSyncPacket(7, 1, at.x, at.y, at.z, 30, 40, 0, 0, 1, false));
        assertNull(com.telvivel.mod.combat.fx.StormFx.stormAt(at));
    }
}
