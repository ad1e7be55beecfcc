/*
 * Tests changes to Pixelmon's screens and HUD, each as a nested runnable handed to
 * InMixinLoader.run after TestClient.join. It covers the day care timer and shift-click, compacted
 * battle names, the challenge toggle panel, the city party standing in for Pixelmon's party in the
 * inventory, team pick, send-out key and HUD, XP bars, the battle camera, and the mega evolution
 * rule. Shared helpers build Pokémon and parties from NBT tags. City party state arrives through
 * S2C_CityPartyPacket, and outgoing packets are read back with TestClient.sent. Some checks set
 * static client state such as ClientStorageManager.party, ClientProxy.camera and
 * ExpeditionHudState; camera and expedition state are cleared afterwards, the party is not.
 */
package com.telvivel.mod.mixinjobs;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.api.storage.breeding.DayCareBox;
import com.pixelmonmod.pixelmon.client.ClientProxy;
import com.pixelmonmod.pixelmon.client.camera.CameraEntity;
import com.pixelmonmod.pixelmon.client.camera.CameraMode;
import com.pixelmonmod.pixelmon.client.camera.target.CameraTarget;
import com.pixelmonmod.pixelmon.client.gui.PixelmonOverlayScreen;
import com.pixelmonmod.pixelmon.client.gui.battles.AcceptDenyScreen;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;
import com.pixelmonmod.pixelmon.client.gui.battles.PixelmonClientData;
import com.pixelmonmod.pixelmon.client.gui.battles.battleScreens.PokemonMenuButton;
import com.pixelmonmod.pixelmon.client.gui.battles.pokemonOverlays.AllyElement;
import com.pixelmonmod.pixelmon.client.gui.battles.rules.TeamSelectScreen;
import com.pixelmonmod.pixelmon.client.gui.daycare.DayCareScreen;
import com.pixelmonmod.pixelmon.client.gui.inventory.InventoryPixelmon;
import com.pixelmonmod.pixelmon.client.gui.inventory.InventoryPixelmonExtendedScreen;
import com.pixelmonmod.pixelmon.client.gui.pokechecker.PokeCheckerMovesScreen;
import com.pixelmonmod.pixelmon.client.gui.pokechecker.PokeCheckerWarningDeleteMoveScreen;
import com.pixelmonmod.pixelmon.client.keybindings.SendPokemonKey;
import com.pixelmonmod.pixelmon.client.storage.ClientStorageManager;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.TestClient;
import com.telvivel.mod.city.C2S_CityPartyEditPacket;
import com.telvivel.mod.city.C2S_CitySendOutPacket;
import com.telvivel.mod.city.CityPartyState;
import com.telvivel.mod.city.S2C_CityPartyPacket;
import com.telvivel.mod.combat.challenge.ChallengePanelLayout;
import com.telvivel.mod.expedition.ExpeditionHudState;
import com.telvivel.mod.mixin.VersusScreenAccessor;
import com.telvivel.mod.network.C2S_ChallengeTogglesPacket;
import com.telvivel.mod.network.S2C_ChallengeTogglesPacket;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The mixins on Pixelmon's screens and HUD, each applied by the start's loader and run as Pixelmon calls its target. */
class PixelmonScreensMixinsTest {
    /**
     * Builds a level-5 Pokémon of the given species with the given experience, through
     * PokemonFactory.create from an NBT tag.
     */
    static Pokemon mon(String species, int exp) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Species", species);
        tag.putInt("Level", 5);
        tag.putInt("EXP", exp);
        return PokemonFactory.create(tag, null);
    }

    /**
     * Returns a level-20 species tag rather than a Pokémon, in the form S2C_CityPartyPacket
     * carries.
     */
    static CompoundTag tag(String species) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Species", species);
        tag.putInt("Level", 20);
        return tag;
    }

    /**
     * Places the species in slots 0, 1, 2 and so on of a new party with a random owner, each built
     * by mon with zero experience.
     */
    static PlayerPartyStorage party(String... species) {
        PlayerPartyStorage party = new PlayerPartyStorage(UUID.randomUUID(), false);
        for (int i = 0; i < species.length; i++) party.set(new StoragePosition(-1, i), mon(species[i], 0));
        return party;
    }

    /**
     * Empty slots are dropped, so comparisons see only the species present, in slot order.
     */
    static List<String> names(Pokemon[] team) {
        return Arrays.stream(team).filter(p -> p != null).map(p -> p.getSpecies().getName()).toList();
    }

    @Test
    void theDayCareShowsTheTimeLeftAndShiftClickPutsThePokemonInTheBox() throws Exception {
        InMixinLoader.run(DayCare.class);
    }

    static final class DayCare implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            PlayerPartyStorage party = party("Ditto", "Eevee", "Onix");
            DayCareBox box = new DayCareBox();
            // With a total of 600000 and 25 percent done, three quarters remain: 450000 ms, or 450
            // seconds, which shows as 7:30.
            box.totalDuration = 600_000;
            box.percentComplete = 25;
            DayCareScreen screen = new DayCareScreen(new InventoryPixelmon<>(null, party), party, box, false);
            TestClient.MC.setScreen(screen);
            assertTrue(TestClient.draw().text().contains("7:30"), "three quarters of ten minutes left");

            // Shift is held only around the click, so later input is not shift-modified.
            InputConstants.setHeld(GLFW.GLFW_KEY_LEFT_SHIFT, true);
            // The point is 5 pixels into the first slot column and 5 pixels into the second slot
            // row, which is Eevee, party index 1.
            screen.mouseClicked(InventoryPixelmon.SLOT_LEFT + 5, InventoryPixelmon.SLOT_TOP + InventoryPixelmon.SLOT_HEIGHT + 5, 0);
            InputConstants.setHeld(GLFW.GLFW_KEY_LEFT_SHIFT, false);
            // The first box place holds party index 1 and the second stays empty, marked -1.
            assertArrayEquals(new int[] {1, -1}, screen.slots(), "the shift-clicked Eevee goes to the first free place");
        }
    }

    @Test
    void longBattleNamesAreCompactedAndWhatFollowsThemIsPlacedAfterTheDrawnName() throws Exception {
        InMixinLoader.run(BattleNames.class);
    }

    static final class BattleNames implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            // The colour and bold codes plus the leading word are long enough to be compacted. The
            // expected drawn text is "✦ Typhlosion".
            Component name = Component.literal("§c§lVolcanic Typhlosion");
            PixelmonClientData data = new PixelmonClientData(UUID.randomUUID());
            data.level = 50;
            AllyElement ally = new AllyElement(data, name);
            GuiGraphics g = new GuiGraphics();
            ally.renderNameGenderLevel(g, 10, 10);
            ally.renderStatus(g, 10, 10);
            assertEquals("✦ Typhlosion", g.text().lines().findFirst().orElseThrow());
            // x = 10 plus 12 characters ("✦ Typhlosion") at 6 pixels each plus a 4-pixel gap,
            // which is 86. The test takes 6 pixels per character.
            assertEquals(10 + 12 * 6 + 4, ally.statusX, 1e-3F, "the status follows the compacted name");

            PokemonMenuButton button = new PokemonMenuButton(0, 0, name, 50);
            g = new GuiGraphics();
            button.render(g, 0, 0, 1.0F);
            assertTrue(g.text().startsWith("✦ Typhlosion\n"));
            // The menu button places its level after the compacted name: 8 + 12 × 6 = 80.
            assertEquals(8 + 12 * 6, button.levelX);
        }
    }

    @Test
    void theChallengePanelSitsUnderTheVersusBoxAndAClickTogglesARule() throws Exception {
        InMixinLoader.run(Challenge.class);
    }

    static final class Challenge implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            UUID query = UUID.randomUUID();
            // The toggle packet arrives before the screen opens. It carries the panel's labels and
            // two rules, and its query id matches the AcceptDenyScreen below.
            TestClient.receive(new S2C_ChallengeTogglesPacket(query, 0, 0, true, false,
                    "{\"title\":\"Prime rules\",\"note\":\"Host\",\"allOff\":\"All off\",\"allOn\":\"All on\",\"on\":\"On\",\"off\":\"Off\","
                            + "\"toggles\":[{\"label\":\"No items\"},{\"label\":\"No megas\"}]}"));
            AcceptDenyScreen screen = new AcceptDenyScreen(query);
            TestClient.MC.setScreen(screen);
            VersusScreenAccessor anchors = (VersusScreenAccessor) screen;
            // The versus box top is the screen height, less the panel space and the box height,
            // halved. For example, a height of 240 with SPACE 40 and BOX_H 100 gives 50.
            assertEquals((screen.height - ChallengePanelLayout.SPACE - ChallengePanelLayout.BOX_H) / 2, anchors.telvivel$topY(),
                    "the versus box moves up to make room");
            assertTrue(TestClient.draw().text().contains("No megas"));

            // Cell index 1 is the second toggle, "No megas". Clicking one pixel inside its
            // top-left corner must be handled and send a single toggle packet.
            ChallengePanelLayout.Rect cell = ChallengePanelLayout.cell(anchors.telvivel$leftX(),
                    ChallengePanelLayout.gridTop(anchors.telvivel$topY(), screen.height), 1);
            assertTrue(screen.mouseClicked(cell.x() + 1, cell.y() + 1, 0));
            assertEquals(List.of(new C2S_ChallengeTogglesPacket(query, 2, 0)), TestClient.sent(C2S_ChallengeTogglesPacket.class));
        }
    }

    @Test
    void theCityPartyStandsInPixelmonsInventorySidebarAndSummary() throws Exception {
        InMixinLoader.run(CityInventory.class);
    }

    static final class CityInventory implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            // The city party arrives before the screen opens, so the sidebar lists Eevee and
            // Pikachu instead of the Magikarp party the screen is built with.
            TestClient.receive(new S2C_CityPartyPacket(List.of(tag("Eevee"), tag("Pikachu"))));
            InventoryPixelmonExtendedScreen screen = new InventoryPixelmonExtendedScreen(TestClient.MC.player, party("Magikarp"));
            TestClient.MC.setScreen(screen);
            assertEquals(List.of("Eevee", "Pikachu"), names(screen.getSidebar().slots));
            assertTrue(TestClient.draw().text().contains("Pikachu"));

            int top = InventoryPixelmon.SLOT_TOP + 5;
            // Clicking slot 0 and then slot 1 swaps them. One edit packet goes out, and the local
            // city party order becomes Pikachu, Eevee.
            screen.mouseClicked(5, top, 0);
            screen.mouseClicked(5, top + InventoryPixelmon.SLOT_HEIGHT, 0);
            assertEquals(List.of(new C2S_CityPartyEditPacket(0, 0, 1, 0, "")), TestClient.sent(C2S_CityPartyEditPacket.class));
            assertEquals(List.of("Pikachu", "Eevee"), names(CityPartyState.partyOrNull()));

            // Slot 0 now holds Pikachu, so the summary key opens Pikachu's summary.
            screen.mouseClicked(5, top, 0);
            screen.keyPressed(GLFW.GLFW_KEY_S, 0, 0);
            assertEquals("Pikachu", screen.summaryShown.getSpecies().getName(), "the summary key opens the guardian's");

            // The move checker is opened over the city's storage at party slot 0, not Pixelmon's
            // client storage.
            PokeCheckerMovesScreen moves = new PokeCheckerMovesScreen(CityPartyState.storageOrNull(), new StoragePosition(-1, 0), screen);
            moves.selectMove(0);
            assertDoesNotThrow(() -> moves.selectMove(1), "a guardian's moves are the city's, not Pixelmon's storage");
            // After the second pick the selection is back to -1.
            assertEquals(-1, moves.selectedNumber());
            assertDoesNotThrow(() -> new PokeCheckerWarningDeleteMoveScreen(moves, moves.getPokemon(), 0).confirmAction());
        }
    }

    @Test
    void theCityPartyIsTheTeamToPickTheOneSentOutAndTheOneOnTheHud() throws Exception {
        InMixinLoader.run(CityTeam.class);
    }

    static final class CityTeam implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            PlayerPartyStorage own = party("Magikarp");
            // The player's own Pixelmon party is set as the client party, so the checks below can
            // show it is left alone.
            ClientStorageManager.party = own;
            TestClient.receive(new S2C_CityPartyPacket(List.of(tag("Eevee"), tag("Pikachu"))));
            TeamSelectScreen pick = new TeamSelectScreen(own);
            TestClient.MC.setScreen(pick);
            assertEquals(List.of("Eevee", "Pikachu"), names(pick.listed));

            // Selecting the next Pokémon moves the city selection from 0 to 1, while Pixelmon's
            // own selected slot stays 0.
            PixelmonOverlayScreen.selectNextPixelmon();
            assertEquals(1, CityPartyState.selected());
            assertEquals(0, own.getSelectedSlot(), "Pixelmon's own selection stays");
            GuiGraphics g = new GuiGraphics();
            new PixelmonOverlayScreen().renderPartyOnLeftSideOfScreen(g, TestClient.MC);
            // The HUD lists the city party, and "> " marks the selected entry.
            assertEquals(List.of("Eevee", "> Pikachu"), g.drawn);

            // sentOut is cleared so the empty check below refers only to this key press.
            SendPokemonKey.sentOut.clear();
            SendPokemonKey.sendPokemon();
            assertEquals(List.of(new C2S_CitySendOutPacket(1)), TestClient.sent(C2S_CitySendOutPacket.class));
            // The send-out goes to the city as a C2S_CitySendOutPacket for slot 1, and nothing is
            // added to Pixelmon's own sentOut.
            assertEquals(List.of(), SendPokemonKey.sentOut);

            // An expedition team takes the HUD ahead of the city party. It is cleared at the end
            // so later tests see the city party again.
            ExpeditionHudState.set(new Pokemon[] {mon("Onix", 0)});
            g = new GuiGraphics();
            new PixelmonOverlayScreen().renderPartyOnLeftSideOfScreen(g, TestClient.MC);
            assertEquals(List.of("> Onix"), g.drawn, "an expedition team goes before the city party");
            ExpeditionHudState.clear();
        }
    }

    @Test
    void thePartyHudDrawsAnXpBarUnderEachName() throws Exception {
        InMixinLoader.run(XpBars.class);
    }

    static final class XpBars implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            ClientStorageManager.party = new PlayerPartyStorage(UUID.randomUUID(), false);
            // Eevee has 45 experience and Onix none.
            ClientStorageManager.party.set(new StoragePosition(-1, 0), mon("Eevee", 45));
            ClientStorageManager.party.set(new StoragePosition(-1, 1), mon("Onix", 0));
            GuiGraphics g = new GuiGraphics();
            new PixelmonOverlayScreen().renderPartyOnLeftSideOfScreen(g, TestClient.MC);
            // Eevee's bar has a track, fill and sheen (3 fills); Onix's has only an empty track (1
            // fill).
            assertEquals(3 + 1, g.fills, "a track, fill and sheen under Eevee; an empty track under Onix");
        }
    }

    @Test
    void theBattleCameraStaysOnTheOwnPokemonAndAMegaCannotMegaEvolveAgain() throws Exception {
        InMixinLoader.run(BattleRules.class);
    }

    static final class BattleRules implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            ClientBattleManager battle = new ClientBattleManager();
            battle.userPokemon = new PixelmonEntity(TestClient.MC.level, mon("Eevee", 0));
            CameraEntity camera = new CameraEntity(CameraEntity.TYPE, TestClient.MC.level);
            // The camera is already in battle mode and aimed at the user's Pokémon, so picking
            // needs no camera move.
            camera.mode = CameraMode.Battle;
            camera.setTarget(new CameraTarget(battle.userPokemon));
            ClientProxy.camera = camera;
            battle.startPicking(true);
            assertFalse(battle.cameraOnPlayer);
            assertEquals(0, battle.ticksSincePicked(), "no wait when the camera is already there");
            // With spectating set, the same call moves the camera back to the player as before.
            battle.isSpectating = true;
            battle.startPicking(true);
            assertTrue(battle.cameraOnPlayer, "a spectator's camera goes back as before");
            ClientProxy.camera = null;

            // Charizard gets a base form "" and a "mega-x" form.
            Species charizard = new Species("Charizard");
            charizard.forms.put("", new Stats(""));
            charizard.forms.put("mega-x", new Stats("mega-x"));
            PixelmonClientData data = new PixelmonClientData(UUID.randomUUID());
            data.species = charizard;
            data.holdsMegaItem = true;
            // Holding a mega item in the base form allows mega evolution; once the form is
            // "mega-x", it is refused.
            assertTrue(battle.canMegaEvolve(data));
            data.form = "mega-x";
            assertFalse(battle.canMegaEvolve(data));
        }
    }
}
