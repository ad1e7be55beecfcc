/*
 * Exercises the trainer type picker, skill tree, Pokémon roster and tree, and sigil screens by
 * pressing their key mappings and clicking at computed positions, then checks the packets or
 * commands sent. Every test starts from a join, released keys and a tree definition packet holding
 * three trees: fire, water and fire_mon. The press helper clicks a key and ticks so the key's
 * handler opens its screen. hoverAndClick renders at the mouse position before clicking, so any
 * hover state is current. clickUntilSomethingHappens sweeps a grid when the exact target is not
 * known.
 */
package com.telvivel.mod.combat.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.client.storage.ClientStorageManager;
import com.telvivel.TestClient;
import com.telvivel.mod.combat.CombatKeybinds;
import com.telvivel.mod.network.*;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The trainer type, skill tree, Pokémon tree and sigil screens, opened by their keys and fed by their packets. */
class TreeScreensTest {
    /**
     * There is one tier at threshold 0 with two nodes: Ember, an active of 3 ranks, and Inferno, a
     * 1-rank ultimate.
     */
    private static final String FIRE = "{\"id\":\"fire\",\"displayName\":\"Fire\",\"verb\":\"Burn\",\"tiers\":[{\"index\":1,\"threshold\":0,\"nodes\":["
            + "{\"id\":\"fire.ember\",\"name\":\"Ember\",\"category\":\"ACTIVE\",\"maxRank\":3,\"isActive\":true,\"rankLines\":[\"1\",\"2\",\"3\"]},"
            + "{\"id\":\"fire.inferno\",\"name\":\"Inferno\",\"category\":\"ULTIMATE\",\"maxRank\":1,\"isActive\":true,\"rankLines\":[\"1\"]}]}]}";

    @BeforeEach
    void join() {
        TestClient.join();
        KeyMapping.releaseAll();
        // The water tree renames every "fire" to "water", ids included. The third tree replaces
        // only the quoted id "fire", so its node ids stay fire.ember and fire.inferno under the
        // display name Fire Mon.
        TestClient.receive(new S2C_TreeDefsPacket("{\"trees\":[" + FIRE + "," + FIRE.replace("fire", "water").replace("Fire", "Water")
                + "," + FIRE.replace("\"fire\"", "\"fire_mon\"").replace("Fire", "Fire Mon") + "]}"));
    }

    private static Screen press(KeyMapping key) {
        // The click records a press on the key, and the tick lets the client handle it and open
        // the screen.
        KeyMapping.click(key.getKey());
        TestClient.MC.runTick();
        return TestClient.MC.screen;
    }

    /** Left-clicks a grid over the screen until the open screen changes or something is sent. */
    private static void clickUntilSomethingHappens(Screen screen) {
        int sent = TestClient.MC.getConnection().sent.size();
        // The grid steps by 3 pixels and sweeps each row from right to left. It stops on the first
        // click that changes the open screen or grows the sent list.
        for (int y = 0; y < screen.height; y += 3) {
            for (int x = screen.width - 1; x >= 0; x -= 3) {
                screen.mouseClicked(x, y, 0);
                if (TestClient.MC.screen != screen || TestClient.MC.getConnection().sent.size() > sent) return;
            }
        }
    }

    private static void hoverAndClick(Screen screen, int x, int y, int button) {
        screen.render(new GuiGraphics(), x, y, 1.0F);
        screen.mouseClicked(x, y, button);
    }

    @Test
    void withoutATypeTheTreeKeyOpensTheTypePickerAndConfirmSendsTheChoice() {
        // An empty trainer type means none is chosen yet, so the tree key opens the picker instead
        // of a tree.
        TestClient.receive(new S2C_TreeSyncPacket("{\"trainerType\":\"\"}"));
        TrainerTypeSelectScreen select = assertInstanceOf(TrainerTypeSelectScreen.class, press(CombatKeybinds.OPEN_TREE_KEY));
        String drawn = TestClient.draw().text();
        // Water is listed but Fire Mon is not, so the picker leaves out the fire_mon tree.
        assertTrue(drawn.contains("Water") && !drawn.contains("Fire Mon"), "Pokémon trees are not trainer types");

        clickUntilSomethingHappens(select);
        TrainerTypeDetailScreen detail = assertInstanceOf(TrainerTypeDetailScreen.class, TestClient.MC.screen);
        // Whichever type the grid click opened is read from the detail screen, and that type is
        // the one that must be sent.
        String type = TestClient.draw().text().toLowerCase().contains("water") ? "water" : "fire";
        clickUntilSomethingHappens(detail);
        assertEquals(List.of(new C2S_ChooseTrainerTypePacket(type)), TestClient.sent(C2S_ChooseTrainerTypePacket.class));
        assertNull(TestClient.MC.screen);
    }

    @Test
    void theSkillTreeSpendsRefundsBindsPrestigesSwitchesTabsAndBrowsesAuras() {
        TestClient.receive(new S2C_TreeSyncPacket("{\"trainerType\":\"fire\",\"pointsAvailable\":2,\"nodeRanks\":{\"fire.ember\":1},\"canPrestige\":true}"));
        SkillTreeScreen tree = assertInstanceOf(SkillTreeScreen.class, press(CombatKeybinds.OPEN_TREE_KEY));
        // x is the centre of the area left by 20-pixel margins; top centres a 106-pixel block but
        // never sits above 60. For a 400 by 300 screen: x = 20 + 180 = 200, and top = max(60, 97)
        // = 97. The first node row is at top + 13 and the second 40 lower.
        int x = 20 + (tree.width - 40) / 2, top = Math.max(60, (tree.height - 40 - 66) / 2);
        // A left-click on Ember spends, a right-click refunds, and key 2 while Ember is hovered
        // binds it to loadout slot 1.
        hoverAndClick(tree, x, top + 13, 0);
        hoverAndClick(tree, x, top + 13, 1);
        tree.keyPressed(GLFW.GLFW_KEY_2, 0, 0);
        // The first left-click on the Inferno ultimate sends nothing, and only the second sends
        // its spend.
        hoverAndClick(tree, x, top + 40 + 13, 0);
        assertEquals(List.of("fire.ember"), TestClient.sent(C2S_SpendPointPacket.class).stream().map(C2S_SpendPointPacket::nodeId).toList(),
                "an ultimate takes a second press");
        hoverAndClick(tree, x, top + 40 + 13, 0);
        assertEquals(List.of("fire.ember", "fire.inferno"), TestClient.sent(C2S_SpendPointPacket.class).stream().map(C2S_SpendPointPacket::nodeId).toList());
        assertEquals(List.of("fire.ember"), TestClient.sent(C2S_RefundPointPacket.class).stream().map(C2S_RefundPointPacket::nodeId).toList());
        assertEquals(List.of(new C2S_SetLoadoutPacket(1, "fire.ember")), TestClient.sent(C2S_SetLoadoutPacket.class));

        // Prestige also takes two clicks at (150, 37), and only one PRESTIGE action is sent.
        hoverAndClick(tree, 150, 37, 0);
        hoverAndClick(tree, 150, 37, 0);
        assertEquals(List.of(new C2S_TrainerActionPacket("PRESTIGE", "")), TestClient.sent(C2S_TrainerActionPacket.class));

        // After the sync reports prestige with water as the second type, (215, 37) switches to the
        // water tab and (150, 37) switches back.
        TestClient.receive(new S2C_TreeSyncPacket("{\"trainerType\":\"fire\",\"prestiged\":true,\"secondType\":\"water\",\"secondRanks\":{}}"));
        assertFalse(TestClient.draw().text().contains("Water"));
        hoverAndClick(tree, 215, 37, 0);
        assertTrue(TestClient.draw().text().contains("Water"), "the second tab shows the second tree");
        hoverAndClick(tree, 150, 37, 0);
        assertFalse(TestClient.draw().text().contains("Water"));

        // A click at (14, 60) opens the aura browser, which sends exactly one request for owned
        // auras.
        hoverAndClick(tree, 14, 60, 0);
        assertEquals(1, TestClient.sent(C2S_RequestAurasPacket.class).size(), "opening the aura browser asks for the owned auras");
    }

    @Test
    void theRosterRequestsAPokemonsTreeWhichSpendsRefundsConfirmsUltimatesAndSetsItsLoadout() {
        // A level 5 Eevee is put in slot 0 of a fresh client party. The original party is restored
        // in finally, so other tests see it unchanged even if an assertion fails.
        CompoundTag tag = new CompoundTag();
        tag.putString("Species", "Eevee");
        tag.putInt("Level", 5);
        Pokemon eevee = PokemonFactory.create(tag, null);
        PlayerPartyStorage before = ClientStorageManager.party;
        ClientStorageManager.party = new PlayerPartyStorage(UUID.randomUUID(), false);
        ClientStorageManager.party.set(new StoragePosition(-1, 0), eevee);
        try {
            PokemonRosterScreen roster = assertInstanceOf(PokemonRosterScreen.class, press(CombatKeybinds.OPEN_POKEMON_TREE_KEY));
            assertTrue(TestClient.draw().text().contains("Eevee"));
            clickUntilSomethingHappens(roster);
            UUID id = eevee.getUUID();
            assertEquals(List.of(new C2S_RequestPokemonTreePacket(id)), TestClient.sent(C2S_RequestPokemonTreePacket.class));
            PokemonTreeScreen tree = assertInstanceOf(PokemonTreeScreen.class, TestClient.MC.screen);

            // The Eevee's tree is composed from the fire tree, with 2 points, Ember at rank 1 and
            // an empty loadout.
            String sync = "{\"displayName\":\"Eevee\",\"types\":[\"fire\"],\"composedTreeId\":\"fire\",\"pointsAvailable\":2,"
                    + "\"nodeRanks\":{\"fire.ember\":1},\"loadout\":[]}";
            TestClient.receive(new S2C_PokemonTreeSyncPacket(id, sync));
            assertTrue(TestClient.draw().text().contains("EEVEE"));
            // The layout rule is the same as the skill tree's but with a 62-pixel floor, a
            // 117-pixel block and node rows 39 apart. A 300-high screen gives top = max(62, 91) =
            // 91.
            int x = 20 + (tree.width - 40) / 2, top = Math.max(62, (tree.height - 52 - 65) / 2);
            hoverAndClick(tree, x, top + 13, 0);
            hoverAndClick(tree, x, top + 13, 1);
            hoverAndClick(tree, x, top + 39 + 13, 0);
            hoverAndClick(tree, x, top + 39 + 13, 0);
            assertEquals(List.of(new C2S_SpendPointPacket(true, id, "fire.ember"), new C2S_SpendPointPacket(true, id, "fire.inferno")),
                    TestClient.sent(C2S_SpendPointPacket.class));
            assertEquals(List.of(new C2S_RefundPointPacket(true, id, "fire.ember")), TestClient.sent(C2S_RefundPointPacket.class));

            // A shift-click on Ember while the loadout is empty sends a loadout holding it. The
            // held flag is cleared in finally, so later tests never see shift down.
            InputConstants.setHeld(GLFW.GLFW_KEY_LEFT_SHIFT, true);
            try {
                hoverAndClick(tree, x, top + 13, 0);
            } finally {
                InputConstants.setHeld(GLFW.GLFW_KEY_LEFT_SHIFT, false);
            }
            // The sync then reports Ember in the loadout, and clicking the first bar slot sends an
            // empty loadout.
            TestClient.receive(new S2C_PokemonTreeSyncPacket(id, sync.replace("\"loadout\":[]", "\"loadout\":[\"fire.ember\"]")));
            // The bar is 8 slots 50 apart, 396 pixels wide without the last gap, and centred. A
            // width of 400 gives barX = 2, and the click lands 24 pixels above the bottom.
            int barX = (tree.width - (8 * 50 - 4)) / 2;
            hoverAndClick(tree, barX + 2, tree.height - 20 - 6 + 2, 0);
            assertEquals(List.of(new C2S_SetPokemonLoadoutPacket(id, List.of("fire.ember")), new C2S_SetPokemonLoadoutPacket(id, List.of())),
                    TestClient.sent(C2S_SetPokemonLoadoutPacket.class));
        } finally {
            ClientStorageManager.party = before;
        }
    }

    @Test
    void sigilsAreSeatedClearedAndFocused() {
        // Focus is owned but unseated, slot 0 is empty and slot 1 holds siphon.
        TestClient.receive(new S2C_TreeSyncPacket("{\"trainerType\":\"fire\",\"sigilsOwned\":[\"focus\"],\"sigilsEquipped\":[\"\",\"siphon\"],"
                + "\"loadout\":[\"fire.ember\"]}"));
        SigilTriangleScreen sigils = assertInstanceOf(SigilTriangleScreen.class, press(CombatKeybinds.SIGIL_MENU_KEY));
        assertTrue(TestClient.draw().text().contains("Siphon"));
        // chips is the y of the chip row, 70 + 96 + 56 + 38 = 260, and cx is the screen centre.
        int cx = sigils.width / 2, chips = 70 + 96 + 56 + 38;
        // Clicking the focus chip and then the point at y 72 seats it in slot 0, and the
        // right-click at (cx - 92, 168) sends the clear for slot 1.
        hoverAndClick(sigils, cx, chips + 2, 0);
        hoverAndClick(sigils, cx, 72, 0);
        hoverAndClick(sigils, cx - 92, 70 + 96 + 2, 1);
        assertEquals(List.of(new C2S_SigilEquipPacket(0, "focus"), new C2S_SigilEquipPacket(1, "")), TestClient.sent(C2S_SigilEquipPacket.class));

        // The click 52 pixels below the chip row sends a focus on fire.ember, the only ability in
        // the loadout.
        hoverAndClick(sigils, cx, chips + 26 + 24 + 2, 0);
        assertEquals(List.of(new C2S_SigilFocusPacket("fire.ember")), TestClient.sent(C2S_SigilFocusPacket.class));
    }
}
