/*
 * Exercises the client event handlers by posting screen, render and network events on the NeoForge
 * bus and checking what each sends, draws or changes. It covers the buttons beside the inventory,
 * boss bars and log scrolling on the battle screen, story and quest toasts, clan and rank name
 * tags, and the spider climb key. Each test starts joined with the GUI shown.
 */
package com.telvivel.mod.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.pixelmonmod.pixelmon.client.gui.battles.BattleScreen;
import com.pixelmonmod.pixelmon.client.gui.battles.battleScreens.BattleLogElement;
import com.primeapi.mod.network.msg.C2S_SpiderClimbPacket;
import com.telvivel.TestClient;
import com.telvivel.mod.TelviVelSetup;
import com.telvivel.mod.network.C2S_GlowTogglePacket;
import com.telvivel.mod.network.C2S_SashTogglePacket;
import com.telvivel.mod.network.S2C_AuraHintPacket;
import com.telvivel.mod.network.S2C_ClanUpdatePacket;
import com.telvivel.mod.network.S2C_RankUpdatePacket;
import com.telvivel.mod.network.S2C_StoryToastPacket;
import java.util.List;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client package's jobs: inventory buttons, battle screen helpers, toasts, name tags, spider climb. */
class ClientJobsTest {
    @BeforeEach
    void join() {
        TestClient.join();
        // The battle screen test sets hideGui to true, so each test puts it back before running.
        TestClient.MC.options.hideGui = false;
    }

    /** Clicks at the centre of the button in the column right of the inventory, the given rows below y 72. */
    static boolean click(InventoryScreen screen, int rowOffset, int button) {
        // The inventory panel is 176 by 166 and centred; the button column starts 6 pixels right
        // of it, and the extra 11 in x and y moves the click off the button's corner toward its
        // middle.
        int x = (screen.width - 176) / 2 + 176 + 6 + 11;
        int y = (screen.height - 166) / 2 + 72 + rowOffset + 11;
        // A canceled event means the handler took the click; an uncanceled one reaches the screen
        // as usual.
        return NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled();
    }

    @Test
    void inventoryButtonsSendTheirRequestsAndDraw() {
        InventoryScreen screen = new InventoryScreen(TestClient.MC.player);
        TestClient.MC.setScreen(screen);
        TestClient.MC.getConnection().sent.clear();
        // Row offsets step by 28: 28 is the glow toggle, 0 the sash toggle, -28 runs the relics
        // command, and 60 lies below the last button.
        assertFalse(click(screen, 28, 1), "right clicks pass through");
        assertTrue(click(screen, 28, 0));
        assertEquals(1, TestClient.sent(C2S_GlowTogglePacket.class).size());
        assertTrue(click(screen, 0, 0));
        assertEquals(1, TestClient.sent(C2S_SashTogglePacket.class).size());
        assertTrue(click(screen, -28, 0));
        assertEquals(List.of("relics"), TestClient.MC.getConnection().commands);
        assertFalse(click(screen, 60, 0), "below the buttons: nothing");

        GuiGraphics g = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, 0, 0, 1F));
        assertTrue(g.text().contains("GLOW"));
        assertTrue(g.text().contains("◉") && g.text().contains("⚜"));
    }

    @Test
    void battleScreensGetBossBarsWithTheHudHiddenAndTheirLogScrolls() {
        BattleScreen battle = new BattleScreen();
        battle.battleLog = new BattleLogElement(10, 10, 100, 50);
        TestClient.MC.setScreen(battle);
        var bars = TestClient.MC.gui.getBossOverlay();
        // renders counts how often the boss bar overlay has been drawn, so its change shows
        // whether the screen handler drew the bars.
        int drawn = bars.renders;
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(battle, new GuiGraphics(), 0, 0, 1F));
        assertEquals(drawn, bars.renders, "the HUD draws them itself");
        // With the HUD hidden, the HUD no longer draws the bars, so the handler draws them once
        // over the screen.
        TestClient.MC.options.hideGui = true;
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(battle, new GuiGraphics(), 0, 0, 1F));
        assertEquals(drawn + 1, bars.renders);

        // The log is built at 10,10 with 100 and 50 as its size; the point 20,20 is inside it and
        // 200,20 is not.
        assertTrue(NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(battle, 20, 20, 0, 1)).isCanceled());
        NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(battle, 20, 20, 0, 1));
        NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(battle, 20, 20, 0, -1));
        // Up, up, down at the same point nets one step: 1 + 1 - 1 gives a scroll of 1.
        assertEquals(1, battle.battleLog.scroll);
        assertFalse(NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(battle, 200, 20, 0, 1)).isCanceled(),
                "outside the log the battle screen scrolls");
        assertFalse(NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(battle, 20, 20, 0, 0)).isCanceled());
    }

    @Test
    void storyLinesShowAsToastsAndQuestEndsGetTheirOwn() {
        List<Toast> toasts = TestClient.MC.getToasts().added;
        TestClient.receive(new S2C_StoryToastPacket("Wick", "The lantern waits for you.", 0xFFAA00));
        Toast story = toasts.get(toasts.size() - 1);
        assertInstanceOf(StoryToast.class, story);
        GuiGraphics g = new GuiGraphics();
        // The third argument is the time the toast has been shown; the same story toast is hidden
        // by 6500.
        assertEquals(Toast.Visibility.SHOW, story.render(g, TestClient.MC.getToasts(), 0));
        assertTrue(g.text().contains("Wick") && g.text().contains("The lantern waits"), g.text());
        assertEquals(Toast.Visibility.HIDE, story.render(new GuiGraphics(), TestClient.MC.getToasts(), 6_500));

        // A title starting with "Quest Completed:" picks the quest toast, which shows the quest
        // name and the second line.
        TestClient.receive(new S2C_StoryToastPacket("Quest Completed: Light the Lantern", "Return to Wick", 0));
        Toast quest = toasts.get(toasts.size() - 1);
        assertInstanceOf(QuestCompleteToast.class, quest);
        g = new GuiGraphics();
        quest.render(g, TestClient.MC.getToasts(), 0);
        assertTrue(g.text().contains("Light the Lantern") && g.text().contains("Return to Wick"), g.text());
    }

    @Test
    void nameTagsCarryClanAndRankForListedPlayersOnly() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Mate");
        RemotePlayer mate = new RemotePlayer(TestClient.MC.level, profile);
        TestClient.MC.level.addEntity(mate);
        List<String> drawn = TestClient.MC.font.drawnInWorld;
        int before = drawn.size();
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(mate, null));
        assertEquals(before, drawn.size(), "not in the server's player list: no tag");

        TestClient.MC.getConnection().addPlayer(new PlayerInfo(profile));
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(mate, null));
        // Before any clan or rank packet, a listed player shows the defaults; formatting codes are
        // stripped so only the text is compared.
        assertEquals("[Clanless] | [New Player]", ChatFormatting.stripFormatting(drawn.get(drawn.size() - 1)));

        TestClient.receive(new S2C_ClanUpdatePacket(profile.getId(), "Embers", "gold"));
        TestClient.receive(new S2C_RankUpdatePacket(profile.getId(), "champion", 2));
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(mate, null));
        String tag = ChatFormatting.stripFormatting(drawn.get(drawn.size() - 1));
        // Rank tier 2 shows as the numeral II at the end of the rank part; the rank's own name is
        // left unchecked.
        assertTrue(tag.startsWith("[Embers] | [") && tag.endsWith(" II]"), tag);
    }

    @Test
    void theSpiderClimbKeyClimbsTheWallBesideAndLetsGo() {
        var player = TestClient.MC.player;
        // A block east of the player is the wall to climb, and the bug aura hint is received
        // before the key is pressed.
        TestClient.MC.level.setBlock(player.blockPosition().east(), new Block().defaultBlockState(), 3);
        TestClient.receive(new S2C_AuraHintPacket("bug", 2, true));
        KeyMapping.click(TelviVelSetup.BUG_SPIDERCLIMB_KEY.getKey());
        TestClient.MC.runTick();
        TestClient.MC.runTick();
        assertEquals(1, TestClient.sent(C2S_SpiderClimbPacket.class).size(), "the press reaches the server");
        assertTrue(SpiderClimbRenderHandler.isClimbingModel(player));
        // gravityUp is set while on a wall and cleared on letting go, and the player's gravity is
        // off for that time.
        assertNotNull(SpiderClimbRenderHandler.gravityUp, "on the wall");
        assertTrue(player.isNoGravity());

        KeyMapping.click(TelviVelSetup.BUG_SPIDERCLIMB_KEY.getKey());
        TestClient.MC.runTick();
        TestClient.MC.runTick();
        assertFalse(SpiderClimbRenderHandler.isClimbingModel(player));
        assertNull(SpiderClimbRenderHandler.gravityUp);
        assertFalse(player.isNoGravity(), "gravity is given back");
    }

    @Test
    void climbingToTheTopOfAWallStepsOntoIt() {
        var player = TestClient.MC.player;
        BlockPos feet = player.blockPosition();
        TestClient.MC.level.setBlock(feet.east(), new Block().defaultBlockState(), 3);
        // The wall is two blocks tall, so climbing it for eight ticks with forward held and then
        // letting go should leave the player standing on its top, two blocks above the feet.
        TestClient.MC.level.setBlock(feet.east().above(), new Block().defaultBlockState(), 3);
        TestClient.receive(new S2C_AuraHintPacket("bug", 2, true));
        KeyMapping.click(TelviVelSetup.BUG_SPIDERCLIMB_KEY.getKey());
        TestClient.MC.options.keyUp.setDown(true);
        for (int i = 0; i < 8; i++) TestClient.MC.runTick();
        TestClient.MC.options.keyUp.setDown(false);
        KeyMapping.click(TelviVelSetup.BUG_SPIDERCLIMB_KEY.getKey());
        TestClient.MC.runTick();
        assertEquals(feet.east().above(2), player.blockPosition(), "on top of the wall");
    }
}
