/*
 * Client-side tests of the mod's startup and gameplay hooks, each run on a test client rejoined
 * before the test with every key mapping released. One test loads the mod and checks the keys,
 * packets, renderers, attributes, GUI layers, reload listeners, sky effects and item extensions
 * its registration events recorded. The others drive behaviour through the same client. An aura
 * hint packet arms the type keys, and clicks or held keys become sent packets as ticks run.
 * Pasture views pass through their stream codec before opening the stall, and a private flag reset
 * by reflection replays the first-launch defaults. A posted creative-tab event then filters
 * enchanted books.
 */
package com.telvivel.mod;

import static org.junit.jupiter.api.Assertions.*;

import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.network.msg.C2S_AquaJetPacket;
import com.primeapi.mod.network.msg.C2S_GhostAnchorPacket;
import com.primeapi.mod.network.msg.C2S_GhostPhasePacket;
import com.primeapi.mod.pasture.PastureFieldShape;
import com.primeapi.mod.pasture.PastureView;
import com.telvivel.TestClient;
import com.telvivel.launch.ClientLaunch;
import com.telvivel.mod.casino.CasinoClient;
import com.telvivel.mod.combat.boss.geo.TelviVelEntities;
import com.telvivel.mod.combat.fx.RipperBleedVignette;
import com.telvivel.mod.combat.fx.SpiritSky;
import com.telvivel.mod.combat.ui.PastureDrawScreen;
import com.telvivel.mod.combat.ui.PastureScreen;
import com.telvivel.mod.network.S2C_AuraHintPacket;
import com.telvivel.mod.party.PartyBallsLayer;
import io.netty.buffer.Unpooled;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class TelviVelTest {
    /**
     * Runs before every test: rejoining the client, then releasing every mapping, keeps a click or
     * held key from an earlier test from reaching this one.
     */
    @BeforeEach
    void join() {
        TestClient.join();
        KeyMapping.releaseAll();
    }

    @Test
    void theModLoadsWithEachPartsRegistrations() {
        // The checks below read what the registration events recorded once this load has run; the
        // loaded mod object must be the TelviVel class itself.
        ClientLaunch launch = ClientLaunch.load();
        assertInstanceOf(TelviVel.class, launch.mod);
        assertTrue(RegisterKeyMappingsEvent.REGISTERED.contains(TelviVelSetup.GHOST_PHASE_KEY));
        // The ghost phase key defaults to the X key and sits in the mod's ghost key category.
        assertEquals(GLFW.GLFW_KEY_X, TelviVelSetup.GHOST_PHASE_KEY.getDefaultKey().getValue());
        assertEquals("key.categories.telvivel.ghost", TelviVelSetup.GHOST_PHASE_KEY.getCategory());
        // The wicktale skip key is found by its translation name, as no field for it is referenced
        // here.
        assertTrue(RegisterKeyMappingsEvent.REGISTERED.stream().anyMatch(k -> k.getName().equals("key.telvivel.wicktale.skip")));
        // The aura hint packet type must appear in the network registry under its own id.
        assertTrue(NetworkRegistry.entries().containsKey(S2C_AuraHintPacket.TYPE.id()));
        // Renderers must be registered for all seven listed entity types; containsAll still passes
        // when further types are registered too.
        assertTrue(EntityRenderersEvent.RegisterRenderers.ENTITY_RENDERERS.keySet().containsAll(List.of(TelviVelEntities.SOVEREIGN.get(),
                TelviVelEntities.RIPPER.get(), TelviVelEntities.SIEGE.get(), TelviVelEntities.SIEGE_SHOT.get(),
                TelviVelEntities.STORYTELLER.get(), TelviVelEntities.TOWNSFOLK.get(), TelviVelEntities.HALL_STATUE.get())));
        assertTrue(EntityAttributeCreationEvent.ATTRIBUTES.containsKey(TelviVelEntities.SOVEREIGN.get()));
        // Every player renderer, one per skin model, must carry a party balls layer among its
        // layers.
        assertTrue(TestClient.MC.getEntityRenderDispatcher().playerRenderers.values().stream()
                .allMatch(r -> r.layers.stream().anyMatch(PartyBallsLayer.class::isInstance)));
        assertTrue(RegisterGuiLayersEvent.GUI_LAYERS.containsKey(RipperBleedVignette.LAYER));
        // Each owner is matched by class-name prefix under the mod package, so a nested or inner
        // class of that owner also counts; the owner string doubles as the failure message.
        for (String owner : List.of("rig.GlobalPlans", "client.title.PrimeTitleHook", "client.TelviVelNameTags")) {
            assertTrue(RegisterClientReloadListenersEvent.LISTENERS.stream()
                    .anyMatch(l -> l.getClass().getName().startsWith("com.telvivel.mod." + owner)), owner);
        }
        // If nothing is registered under SpiritSky.ID, get returns null and instanceof is false,
        // so this also checks that the effect is present.
        assertTrue(RegisterDimensionSpecialEffectsEvent.EFFECTS.get(SpiritSky.ID) instanceof SpiritSky);
        assertFalse(RegisterClientExtensionsEvent.ITEMS.isEmpty());
        // The casino hook's client field must be the very object CasinoClient keeps as its
        // screens.
        assertSame(CasinoClient.SCREENS, CasinoHooks.CLIENT);
    }

    /**
     * Delivers an active aura hint for the given type and level, then clears the sent list so a
     * test judges only the packets its own key presses cause.
     */
    private static void aura(String type, int level) {
        TestClient.receive(new S2C_AuraHintPacket(type, level, true));
        TestClient.MC.getConnection().sent.clear();
    }

    @Test
    void aTypeKeySendsItsPacketOncePerPressAndPlaysItsLocalEffect() {
        aura("ghost", 3);
        // World re-render count before the press; turning phasing on must raise it by exactly one.
        int rescans = TestClient.MC.levelRenderer.allChanged;
        // One click and two ticks must still send only one packet, so the click is used up by the
        // first tick and the second sends nothing.
        KeyMapping.click(TelviVelSetup.GHOST_PHASE_KEY.getKey());
        TestClient.MC.runTick();
        TestClient.MC.runTick();
        assertEquals(1, TestClient.sent(C2S_GhostPhasePacket.class).size());
        assertTrue(TestClient.MC.player.noPhysics, "phasing: no block collision");
        assertEquals(rescans + 1, TestClient.MC.levelRenderer.allChanged);

        // A second click toggles phasing back off: the count of phase packets reaches 2 and block
        // collision returns.
        KeyMapping.click(TelviVelSetup.GHOST_PHASE_KEY.getKey());
        TestClient.MC.runTick();
        assertEquals(2, TestClient.sent(C2S_GhostPhasePacket.class).size());
        assertFalse(TestClient.MC.player.noPhysics, "a second press ends phasing");
    }

    @Test
    void withNoAuraTheKeysSendNothing() {
        // The same hint with its flag false leaves no aura; the sent list is cleared after it so
        // only the key presses below are judged.
        TestClient.receive(new S2C_AuraHintPacket("ghost", 3, false));
        TestClient.MC.getConnection().sent.clear();
        // Both ghost keys are clicked before one tick, and neither may send its packet.
        KeyMapping.click(TelviVelSetup.GHOST_ANCHOR_KEY.getKey());
        KeyMapping.click(TelviVelSetup.GHOST_PHASE_KEY.getKey());
        TestClient.MC.runTick();
        assertTrue(TestClient.sent(C2S_GhostAnchorPacket.class).isEmpty());
        assertTrue(TestClient.sent(C2S_GhostPhasePacket.class).isEmpty());
    }

    @Test
    void aHeldChargeFillsOncePerTickAndLaunchesOnRelease() {
        aura("water", 3);
        TestClient.MC.player.setUnderWater(true);
        TestClient.MC.player.setSwimming(true);
        // Played sounds are cleared so the dolphin attack check below sees only this launch.
        TestClient.MC.getSoundManager().played.clear();
        KeyMapping.set(TelviVelSetup.AQUA_JET_KEY.getKey(), true);
        // Ten ticks with the key down must give a charge of 10, one step per tick.
        for (int i = 0; i < 10; i++) TestClient.MC.runTick();
        assertEquals(10, TelviVelEvents.clientCharge, "the tick listener runs once a tick");
        KeyMapping.set(TelviVelSetup.AQUA_JET_KEY.getKey(), false);
        TestClient.MC.runTick();
        // Exactly two jet packets in order: pressed true when the key went down, false on the tick
        // after release.
        assertEquals(List.of(true, false), TestClient.sent(C2S_AquaJetPacket.class).stream().map(C2S_AquaJetPacket::pressed).toList());
        assertTrue(TestClient.MC.getSoundManager().played.stream()
                .anyMatch(s -> s.getLocation().equals(SoundEvents.DOLPHIN_ATTACK.getLocation())));
    }

    /**
     * Builds a pasture view titled as given with zero or one Eevee occupant, then encodes and
     * decodes it through its stream codec so the screen receives a view exactly as it would off
     * the network.
     */
    private static PastureView stall(String title, int occupants) {
        CompoundTag eevee = new CompoundTag();
        eevee.putString("Species", "Eevee");
        eevee.putInt("Level", 12);
        // Any occupants value other than 0 gives exactly one entry, not that many.
        List<PastureView.Entry> entries = occupants == 0 ? List.of()
                : List.of(new PastureView.Entry(UUID.randomUUID(), eevee, "Ash", true, 0, false, ""));
        PastureView view = new PastureView(new BlockPos(0, 64, 0), title, "A quiet field.", "Ash", 3,
                new PastureFieldShape(PastureFieldShape.CIRCLE, 12, new int[0]), true, true, 500, entries,
                List.of(new PastureView.Member(UUID.randomUUID(), "Ash", true)));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        PastureView.STREAM_CODEC.encode(buf, view);
        return PastureView.STREAM_CODEC.decode(buf);
    }

    @Test
    void aPastureViewOpensTheStallAndAnOpenOneRepaints() {
        // With no stall open, the first view opens a new PastureScreen.
        PastureView.OPENER.accept(stall("Sunny Acres", 0));
        PastureScreen screen = assertInstanceOf(PastureScreen.class, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("Sunny Acres"));

        // A second view while the stall is open repaints the same screen object rather than
        // opening another.
        PastureView.OPENER.accept(stall("Moonlit Acres", 1));
        assertSame(screen, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("Moonlit Acres"));

        // While the field is drawn, a view goes to the stall beneath, which shows it once back.
        TestClient.MC.setScreen(new PastureDrawScreen(screen, stall("Moonlit Acres", 1)));
        // This view arrives while the field draw screen is on top and must not replace it.
        PastureView.OPENER.accept(stall("Starlit Acres", 1));
        PastureDrawScreen drawing = assertInstanceOf(PastureDrawScreen.class, TestClient.MC.screen);
        // Closing the draw screen returns to the stall beneath, which now shows the title that
        // arrived meanwhile.
        drawing.onClose();
        assertSame(screen, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("Starlit Acres"));
    }

    @Test
    void theFieldCardLiesUnderItsOwnButtons() {
        PastureView.OPENER.accept(stall("Sunny Acres", 0));
        PastureScreen screen = assertInstanceOf(PastureScreen.class, TestClient.MC.screen);
        // Children are cast to Button while searching, so this relies on the stall showing only
        // buttons; pressing the one labelled "Field ▶" switches to the field card.
        screen.children().stream().map(Button.class::cast).filter(b -> b.getMessage().getString().equals("Field ▶"))
                .findFirst().orElseThrow().onPress();
        String text = TestClient.draw().text();
        // Recorded text follows draw order, so the card's heading must come before the first shape
        // button's label.
        assertTrue(text.indexOf("GRAZING FIELD") < text.indexOf("Circle"), "the card is drawn before the shape buttons");
    }

    /** A new launch of the game: the defaults are looked at again on its first tick. */
    private static void launchAgain() throws ReflectiveOperationException {
        // Clears the static done flag by reflection, with a null target because the field is
        // static, so the next tick runs the defaults check again.
        var done = TelviVelDefaults.class.getDeclaredField("done");
        done.setAccessible(true);
        done.setBoolean(null, false);
        TestClient.MC.runTick();
    }

    @Test
    void theFirstRunSetsGuiScaleTwoOnce() throws Exception {
        // Deleting the marker makes this run look like a first launch.
        Path marker = FMLPaths.CONFIGDIR.get().resolve("telvivel-defaults.properties");
        Files.deleteIfExists(marker);
        // Scale is set to 0 first so the seeded value of 2 is visibly its doing.
        TestClient.MC.options.guiScale().set(0);
        // Save and resize counts before the run, to check the first run saves once and resizes
        // once.
        int saves = TestClient.MC.options.saves, resizes = TestClient.MC.resizes;
        launchAgain();
        assertEquals(2, TestClient.MC.options.guiScale().get());
        assertEquals(List.of(saves + 1, resizes + 1), List.of(TestClient.MC.options.saves, TestClient.MC.resizes));
        // The marker records the seeded scale as a properties line.
        assertTrue(Files.readString(marker).contains("guiScale=2\n"));

        // With the marker present, the player's later choice of 4 must survive another launch.
        TestClient.MC.options.guiScale().set(4);
        launchAgain();
        assertEquals(4, TestClient.MC.options.guiScale().get(), "the player's own choice stays on later runs");

        // Overwriting the marker with a different game directory makes it count as another game's,
        // so scale 2 is seeded again.
        Files.writeString(marker, "gameDir=/another/game\n");
        launchAgain();
        assertEquals(2, TestClient.MC.options.guiScale().get(), "a marker copied from another game seeds again");
    }

    @Test
    void creativeTabsLoseTheRemovedNamespacesBooks() {
        // A local enchantment registry holding one enchantment in the cierpixels namespace and one
        // in the default namespace.
        Registry<Enchantment> enchantments = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("enchantment")));
        Registry.register(enchantments, ResourceLocation.fromNamespaceAndPath("cierpixels", "frostbite"), new Enchantment());
        Registry.register(enchantments, ResourceLocation.withDefaultNamespace("sharpness"), new Enchantment());
        Holder<Enchantment> removed = enchantments.getHolder(ResourceLocation.fromNamespaceAndPath("cierpixels", "frostbite")).orElseThrow();
        Holder<Enchantment> kept = enchantments.getHolder(ResourceLocation.withDefaultNamespace("sharpness")).orElseThrow();
        // A direct holder belongs to no registry and so has no namespace to match.
        Holder<Enchantment> unregistered = Holder.direct(new Enchantment());
        CreativeModeTab tab = new CreativeModeTab("ingredients");
        // The same five stacks go into both the display list and the search list, and both are
        // checked.
        for (var tabEntries : List.of(tab.getDisplayItems(), tab.getSearchTabDisplayItems())) {
            tabEntries.add(book(Map.of(removed, 1)));
            tabEntries.add(book(Map.of(removed, 2, kept, 1)));
            tabEntries.add(book(Map.of(kept, 3)));
            tabEntries.add(book(Map.of(unregistered, 1)));
            tabEntries.add(new ItemStack(Items.ENCHANTED_BOOK));
        }
        // Posting the build event on the mod bus runs the mod's tab filter over this tab.
        ClientLaunch.load().modBus.post(new BuildCreativeModeTabContentsEvent(tab));
        // Of the five stacks, the two books holding the removed enchantment go, even the one also
        // holding sharpness; the sharpness book, the direct-holder book and the plain book stay,
        // which makes 3.
        assertEquals(3, tab.getDisplayItems().size());
        assertEquals(3, tab.getSearchTabDisplayItems().size());
        // The null guard lets a book with no stored enchantments pass the check.
        assertTrue(tab.getDisplayItems().stream().noneMatch(s -> s.get(DataComponents.STORED_ENCHANTMENTS) != null
                && s.get(DataComponents.STORED_ENCHANTMENTS).keySet().contains(removed)));
    }

    /**
     * An enchanted book whose stored enchantments are exactly the given levels.
     */
    private static ItemStack book(Map<Holder<Enchantment>, Integer> levels) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        book.set(DataComponents.STORED_ENCHANTMENTS, new ItemEnchantments(levels));
        return book;
    }
}
